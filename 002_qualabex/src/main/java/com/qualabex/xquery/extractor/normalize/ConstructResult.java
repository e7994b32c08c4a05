/*
 * Rebuilds one result expression from a set of pending result expressions found inside an original
 * expression tree. constructResult first marks, for each pending result, its ancestors up to the
 * root that are constructors, FLWORs or calls named by QN_XMLCOL, QN_I2N or QN_XMLQUERY, and then
 * walks the original tree with this visitor. Marked constructors and matching calls or variables
 * are cloned into the current output Expr. A FLWOR's return is collected into a fresh Expr that
 * becomes the return of a cloned FLWOR. Each clone removes its source from the pending set, and
 * variable names are made unique before returning.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Constructs a complete result tree from existing construction exprs and a set of unpushed expression (pe)
 */

class ConstructResult extends AllExpressionVisitor {

    /**
     * Output sequence being filled; visit(FLWORExpr) swaps in a fresh Expr while walking a return
     * and restores the outer one afterwards.
     */
    private Expr             constructResult     = null;
    /**
     * Results still waiting to be placed; this is the caller's own TreeSet, so removals here empty
     * the set the caller passed in.
     */
    private TreeSet          peResults           = null;
    /**
     * Supplies the variable name generator, the nvu helpers, the static context and the cloning
     * used throughout.
     */
    protected NormalizeVisitor normalizeVisitor    = null;
    /**
     * Keys are i2n calls whose clone must have its node constructors turned into text, as done in
     * replaceNodesWithEmptyText.
     */
    private Map              _textOnlyFromI2ns;
    /**
     * Marked ancestors from gatherNodesInResultTree; only marked FLWORs, constructors and i2n
     * calls are entered during the walk.
     */
    private Map               nodesInResultTree = null;
    /**
     * Maps a source expression to the list of xmlquery calls generated for it; entries are removed
     * as they are emitted, so it should be empty at the end.
     */
    private Map _originalXmlcolToGeneratedXmlQueryMapper;

    public ConstructResult(NormalizeVisitor visitor) {
        normalizeVisitor = visitor;
    }

    /**
     * Constructs a complete result tree from an existing result tree and the given result expressions
     *
     */
    public Expression constructResult(VariableContext vContext, Expression origExpr, TreeSet results, Map textOnlyFromI2ns, Map originalXmlcolToGeneratedXmlQueryMapper) throws XQueryException {
        // A new output is started on every call, so one instance can be reused for several
        // constructions.
        constructResult = new Expr();
        _textOnlyFromI2ns = textOnlyFromI2ns;
        _originalXmlcolToGeneratedXmlQueryMapper = originalXmlcolToGeneratedXmlQueryMapper;
        // With no results the walk is skipped and an empty Expr goes through post-processing;
        // because its size is 0 and not 1, the Expr itself is returned.
        if (results.size() != 0) {
            peResults = results;
            // Marking must come before accept, because every visit method checks the marks before
            // doing anything.
            gatherNodesInResultTree(origExpr, results);
            // walk the origExpr tree looking for the nodes in the peResults TreeSet
            origExpr.accept(this);
            // All exprs should be consumed
            assert ( peResults.size() == 0) : peResults;
            // The walk must have emitted something and used every generated xmlquery list.
            assert ( constructResult.getSequence().size() != 0);
            assert ( _originalXmlcolToGeneratedXmlQueryMapper.isEmpty());
        }
        // Post processing: make all var names unique
        UniqueVariableNameVisitor uvn = new UniqueVariableNameVisitor();
        // A null context is replaced by an empty VariableContext, so renaming still works for a
        // top-level call.
        uvn.makeUniqueVariables(constructResult, vContext == null ? new VariableContext() : vContext, normalizeVisitor.vng, false, false);
        
        normalizeVisitor.nvu.renameSortGroups(constructResult);
        
        // A single item is returned unwrapped. For example, one cloned element gives that element
        // rather than a one-item Expr.
        if (constructResult.getSequence().size() == 1)
            return constructResult.getSequence().get(0);
        else
            return constructResult;
    }

    /**
     * Fills nodesInResultTree with the expressions that will appear in the result tree
     */
    private void gatherNodesInResultTree(Expression rootOfResult, TreeSet results) {
        // The map is rebuilt on each call, so marks from an earlier construction do not leak into
        // this one.
        nodesInResultTree = new HashMap();
        for(Iterator it = results.iterator(); it.hasNext();) {
            Expression currRes = (Expression) it.next();
            // Climbs the parent chain from the result itself, so a result that is a constructor or
            // FLWOR is marked too; the climb ends at the root or at a missing parent.
            while(currRes!=null && currRes != rootOfResult) {
            	int currKind = currRes.getExpressionKind();
 	           boolean nodeType = false;
                switch(currKind){
                     case Expression.FUNCTION_CALL:      
                                                    FunctionCall fc = (FunctionCall)currRes;
                                                    // Only these three kinds of call count as
                                                    // result-tree nodes; any other function call on the
                                                    // path is passed through without being marked.
                                                    if(fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL) || fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2N) || fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY))
                                                      nodeType = true; 
                                                    
                                                    break;                                                
                     // constructor and FLWOR expressions
                     case Expression.COMP_ATTR_CONSTRUCTOR: 
                     case Expression.COMP_COMMENT_CONSTRUCTOR:    
                     case Expression.COMP_DOC_CONSTRUCTOR: 
                     case Expression.COMP_ELEM_CONSTRUCTOR:
                     case Expression.COMP_TEXT_CONSTRUCTOR:
                     case Expression.COMP_PI_CONSTRUCTOR:
                     case Expression.FLWOR_EXPR:
                                                 nodeType = true;
                                                 break;
                }                
                if( nodeType ) 
                    nodesInResultTree.put(currRes, currRes); 
                currRes=currRes.getParent();
            } // while
            assert (currRes == rootOfResult);
            // The root is always marked, even when it is not one of the kinds above, so the walk
            // can start from it.
            nodesInResultTree.put(currRes, currRes);// boundary condition when only the root is a construct.                  
        }
    }

    /**
     * Checks if a give expression is used in result tree
     */
    private boolean exprUsedInResultTree(Expression expression) {
        // Membership is a HashMap key lookup, so it depends on how Expression defines equals and
        // hashCode.
        return nodesInResultTree.containsKey(expression);
    }

    /**
     * visitor method for FLWOR. Recurse into the return to see if there are any constructor
     * expressions. If so recreate a new FLWOR with new return constructed expressions. 
     * 
     */
    public void visit(FLWORExpr expression) throws XQueryException {
        if(!exprUsedInResultTree(expression))  
            return;
        
        Expression returnExpr = expression.getReturnExpression();
        // Saves the outer sequence so that results found inside the return go into their own list
        // rather than next to the FLWOR.
        Expr constructResultOnStack = constructResult;
        constructResult = new Expr();
        returnExpr.accept(this);
        // Only the return expression is walked, so results are collected from the return alone and
        // not from the for/let bindings or the where clause.
        ExpressionList  l = constructResult.getSequence();
        // no return expression. do not return
        if (l.size() != 0) {
            Literal placeHolder = new Literal(Literal.STRING, "");// place holder
            // The for/let bindings, where clause and order-by clause are cloned so the new FLWOR
            // keeps the same iteration over its collected return.
            FLWORExpr flwor = new FLWORExpr(cloneExpressionList(expression.getVariables()), cloneExpression(expression.getWhereClause()),(OrderByClause)cloneExpression(
                    expression.getOrderByClause()), placeHolder);
            // For example, a return yielding two cloned constructors gets an Expr of both, while a
            // single one is used directly as the return.
            if (l.size() == 1) flwor.setReturnExpression(l.get(0)); 
            else flwor.setReturnExpression(constructResult);
                
            // The new FLWOR is appended to the outer sequence, so it takes the place of the
            // original FLWOR in the output.
            constructResultOnStack.getSequence().add(flwor);
        }
        // Restored even when nothing was collected, so a FLWOR with no results leaves the outer
        // output unchanged.
        constructResult = constructResultOnStack;
    }
    
    public void visit(CompAttrConstructor expression) throws XQueryException {
    	
    	// Attributes whose QName is in this fixed namespace URI are skipped outright, neither
    	// cloned nor descended into.
    	if(expression.getName().getExpressionKind()==Expression.QNAME && 
    			((QName)expression.getName()).getNamespaceURI()!=null &&
    			((QName)expression.getName()).getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor"))
    		return;
    	
    	if(!exprUsedInResultTree(expression))
    		return;
    	
    	// The clone comes first, so anything reached through the inherited visit is appended after
    	// it in the output.
    	visitNode(expression);
    	super.visit(expression);
    }

    public void visit(CompDocConstructor expression) throws XQueryException {
        if(!exprUsedInResultTree(expression))
            return;
        
        visitNode(expression);
        super.visit(expression);
    }

    public void visit(CompElemConstructor expression) throws XQueryException {
    	if(!exprUsedInResultTree(expression))
    		return;
    	visitNode(expression);
    	super.visit(expression);
    }

    public void visit(CompTextConstructor expression) throws XQueryException {
        if(!exprUsedInResultTree(expression))
            return;
        visitNode(expression);
        super.visit(expression);
    }

    public void visit(CompCommentConstructor expression) throws XQueryException {
        if(!exprUsedInResultTree( expression))
            return;
        visitNode(expression);
        super.visit(expression);
    }

    public void visit(CompPIConstructor expression) throws XQueryException {
        if(!exprUsedInResultTree(expression))
            return;
        visitNode(expression);
        super.visit(expression);
    }

    /**
     * Clones the constructor into the output only when it is itself pending, and removes it so it
     * is emitted only once.
     */
    private void visitNode(Expression expr) throws XQueryException {
        if (peResults.contains(expr)) {
            constructResult.getSequence().add(cloneExpression(expr));
            peResults.remove(expr);
        }
    }

    /*
     * Adds the xmlquery expressions generated for a given xmlcol to the result
     */
    private void replaceXMLQueryForXMLCol(Expression sacol) throws XQueryException{
    	// Removing the entry rather than reading it makes a second visit of the same source a
    	// no-op and empties the mapper for the final assertion.
    	List generatedQueries = (List) _originalXmlcolToGeneratedXmlQueryMapper.remove(sacol);
    	if(generatedQueries == null || generatedQueries.size() ==0)
    		return;
    		
    	// Each generated call must also be pending; it is cloned in list order and then taken off
    	// the pending set.
    	int count = generatedQueries.size();
    	for(int i=0; i < count; i++){
    		FunctionCall currResult = (FunctionCall)generatedQueries.get(i);
    		assert currResult.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY);
    		assert currResult.getNormalizationContext() != null;
    		constructResult.getSequence().add(cloneExpression(currResult));
    		assert peResults.contains(currResult);
    		peResults.remove(currResult);
    	}    	
    }

    public void visit(VarName vn) throws XQueryException {
        
        // Only variables that carry a normalization context can be results or have generated
        // queries.
        if(vn.getNormalizationContext() != null){        
	        if (peResults.contains(vn)) {
	            constructResult.getSequence().add(cloneExpression(vn));
	            peResults.remove(vn);
	        }
	        // Generated queries follow the variable's own clone in the output.
	        replaceXMLQueryForXMLCol(vn);
        }
    }

    public void visit(FunctionCall expression) throws XQueryException {
        FunctionCall fc = expression;
        // These calls are handled without checking the marks, so they are emitted wherever the
        // walk reaches them.
        if (normalizeVisitor.nvu.isXMLValue(fc) || normalizeVisitor.nvu.isXMLQuery(expression)) {               
        	// FunctionCall : xmlquery
            if (peResults.contains(expression)) {
                assert expression.getNormalizationContext() != null;
                constructResult.getSequence().add(cloneExpression(expression));
                // add the xmlquery expressions generated for this expression
	            replaceXMLQueryForXMLCol(expression);
                peResults.remove(expression);
            }
            else {
                // add the xmlquery expressions generated for this expression
            	replaceXMLQueryForXMLCol(expression);
            }
        }
        else if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2N)) {
            // i2n calls outside the marked path are neither emitted nor descended into.
            if (exprUsedInResultTree( expression)) {
                if (peResults.contains(expression)) {
                    Expression clone = cloneExpression(expression);
                    // The clone is flagged for another normalization attempt, while the original
                    // stays unchanged.
                    clone.setTryNormalization(true);
                    // For a text-only i2n the clone is rewritten so that its node constructors
                    // become empty text constructors.
                    if (_textOnlyFromI2ns.containsKey(expression)) {
                        constructResult.getSequence().add(replaceNodesWithEmptyText(clone));
                    }
                    else {
                        constructResult.getSequence().add(clone);
                    }
                    peResults.remove(expression);
                }
                // Descends into the i2n call after emitting it, so results nested inside it are
                // appended after the i2n clone.
                super.visit(expression);
            }
        }
    }

    private Expression replaceNodesWithEmptyText(Expression e) throws XQueryException {
        // Rewrites a copy so that every node constructor becomes an empty text constructor and
        // each xmlquery or xmlcol source yields its self::text() content.
        class ReplaceNodesWithEmptyTextVisitor extends SubstituteVisitor {
            StaticContext staticContext;

            private CompTextConstructor createEmptyText() {
                return new CompTextConstructor(new Literal(Literal.STRING, ""));
            }

            public ReplaceNodesWithEmptyTextVisitor(StaticContext sc) {
                staticContext = sc;
            }

            public void visit(CompDocConstructor expr) {
                setSubstituteExpression(createEmptyText());
            }

            /**
             * Only the FLWOR's return is substituted, in place; its bindings and clauses are left
             * as they are.
             */
            public void visit(FLWORExpr expr) throws XQueryException {
                Expression newRet = substitute(expr.getReturnExpression());
                expr.setReturnExpression(newRet);
            }

            public void visit(CompElemConstructor expr) {
                setSubstituteExpression(createEmptyText());
            }

            public void visit(CompAttrConstructor expr) {
                setSubstituteExpression(createEmptyText());
            }

            public void visit(CompCommentConstructor expr) {
                setSubstituteExpression(createEmptyText());
            }

            public void visit(CompPIConstructor expr) {
                setSubstituteExpression(createEmptyText());
            }

            public void visit(VarName v) throws XQueryException {
                // Only variables whose ExprId marks an xmlquery id are wrapped; other variables
                // stay as they are.
                if (v.getNormalizationContext() != null && ((ExprId) (v.getNormalizationContext())).isXMLQueryId()) {
                    Expression dbxqueryfc = createXMLQuerySelfText(v);
                    setSubstituteExpression(dbxqueryfc);
                }
            }

            public void visit(FunctionCall fc) throws XQueryException {
                if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY)) {
                    FLWORExpr arg = (normalizeVisitor.nvu.getXMLQueryArg(fc));
                    Expression origReturn = arg.getReturnExpression();
                    // A return that is not a path is wrapped as a one-step path so a self::text()
                    // step can be appended. For example, $x/b becomes $x/b/self::text().
                    if (origReturn.getExpressionKind() != Expression.PATH_EXPR) {
                        arg.setReturnExpression(new PathExpr(DefaultExpressionList.create(origReturn)));
                    }
                    ((PathExpr) arg.getReturnExpression()).getSteps().add(new AxisStep(AxisStep.SELF, new TextTest()));
                }
                else if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL)) {
                    // An xmlcol call is replaced by an xmlquery call over the FLWOR built for it,
                    // returning only its text nodes.
                    Expression dbxqueryfc = createXMLQuerySelfText(fc);
                    setSubstituteExpression(dbxqueryfc);
                }
                else {
                    super.visit(fc);
                }
            }

            private Expression createXMLQuerySelfText(Expression expr) throws XQueryException {
                // Takes the FLWOR that nvu.CreateDummyLet builds around the expression and extends
                // its return with a self::text() step.
                FLWORExpr flwor = normalizeVisitor.nvu.CreateDummyLet(expr);
                Expression returnExpr = flwor.getReturnExpression();
                ExpressionList newsteps = DefaultExpressionList.create(returnExpr, new AxisStep(AxisStep.SELF, new TextTest()));
                flwor.setReturnExpression(new PathExpr(newsteps));
                // The xmlquery declaration is looked up in the static context so the new call is
                // built from the declared function.
                FunctionDecl[] decl = staticContext.getFunction(SqlConstants.QN_XMLQUERY);
                Expression dbxqueryfc = FunctionDecl.createFunctionCall(decl, DefaultExpressionList.create(flwor));
                return dbxqueryfc;
            }

        }
        // The visitor gets the normalizer's static context, which it needs to resolve the xmlquery
        // function.
        ReplaceNodesWithEmptyTextVisitor rnwetv = new ReplaceNodesWithEmptyTextVisitor(normalizeVisitor.staticContext);
        return rnwetv.substitute(e);
    }

    /**
     * All copies in the output go through the normalizer's cloning, including the cloned FLWOR
     * clauses.
     */
    private Expression cloneExpression(Expression expression) throws XQueryException {
        return normalizeVisitor.cloneExpression(expression);
    }

    private ExpressionList cloneExpressionList(ExpressionList expressionList) throws XQueryException {
        return normalizeVisitor.cloneExpressionList(expressionList);
    }

}

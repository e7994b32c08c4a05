package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AbortException;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.StepExpr;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.ExtractorConnection;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQNodeType;
import com.qualabex.xquery.typing.XQSchemaType;
import com.qualabex.xquery.typing.XQSingleType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NormalizeVisitorUtil
{
    private final static boolean bCatchTypeVisitorExceptions = true;
    
    /**
     * This variable controls whether the external variable support does support more
     * than one external variable in an xmlquery.
     */
    protected boolean moreThanOneExternalVarInXmlQuery = true;
    
    /**
     * The exception of the last failing typing visitor-invocation.
     */
    protected XQueryException lastTVException = null;
    
    /**
     * Typevisitor
     */
    protected TypeVisitor typeVisitor = null;

    /**
     * Flag indicating whether to retype from the root expression or not.
     * Initialized from the extractor pragma on initial typing.
     */
    private boolean retypeFromRoot;
    
    /**
     * TypeVisitor retyping mode.
     */
    private int tvReTyping = 3;
    /**
     * Modes for resetTryNormAndXQType: YES clears types on the whole path up to stopAt, NO only
     * sets tryNormalization flags, and CHANGED retypes level by level and stops clearing once a
     * type comes out unchanged.
     */
    private static final int FORCERETYPE_YES     = 1;
    private static final int FORCERETYPE_NO      = 2;
    private static final int FORCERETYPE_CHANGED = 3;
    private int forceRetype = FORCERETYPE_YES;
    
    /**
     * Built lazily by dependsOnContext and then reused; its descend flag is set again before every
     * walk.
     */
    private AllExpressionVisitor dependsOnContextItemVisitor = null;
    
    /**
     * Created lazily by setTryNormUnIdentNodes and reused for every later call.
     */
    private SetTryNormUnIdentNodes setTryNormUnIdentNode = null;
    
    /**
     * NormalizeVisitor the utility class belongs to.
     */
    protected NormalizeVisitor _nv;

    /* ********************************************************************** */
    /* *****************        C O N S T R U C T O R S        ************** */
    /* ********************************************************************** */
    public NormalizeVisitorUtil(StaticContext sc, ExtractorConnection conn) throws XQueryException
    {
        // The type visitor resolves types against the session's metadata and the given static
        // context; this single instance serves all later typing calls.
        typeVisitor = new TypeVisitor(conn.getSession().metadata, sc);
        // Row types are allowed in typing results; isBaseCollection later compares a call's type
        // with the SQL row type.
        typeVisitor.setAllowRowtypes(true);
        typeVisitor.setNoRetypeFlag(tvReTyping != 1);
        typeVisitor.setStopIfTypedFlag(tvReTyping == 3);
        // Only database type 1 limits xmlquery calls to a single XML-valued external variable,
        // which mergeXmlqueryExternalVars enforces by returning null.
        moreThanOneExternalVarInXmlQuery = conn.getSession().databaseType != 1;
    }
    
    /* ********************************************************************** */
    /* *****************        I N T E R N A L  U S E         ************** */
    /* ********************************************************************** */
    public void setNormalizeVisitor(NormalizeVisitor nv) throws XQueryException
    {
        // Must run before doInitialTyping, the rewrite helpers and any type predicate whose
        // fallback uses _nv, because all of them dereference it.
        _nv = nv;
    }
    
    /**
     * Reset routine
     */
    public void reset()
    {
        // Drops the type visitor; getExprType, finalRetype and doInitialTyping all call through
        // typeVisitor.
        typeVisitor = null;
    }
    
    /**
     * Type visitor initial invocation.
     * @param expression to type from.
     * @throws XQueryException 
     */
    void doInitialTyping(Expression expression) throws XQueryException
    {
        // activate/de-activate typeVisitor according to pragmas
        retypeFromRoot = _nv.extractorPragma.retypeFromRoot();
        tvReTyping = _nv.extractorPragma.tvRetyping();
        forceRetype = _nv.extractorPragma.forceRetypeValue();
        
        // The XPST0005 option is applied only when the static context defines it; otherwise the
        // visitor keeps its current setting for this first pass.
        if(_nv.staticContext.getOption(StaticContext.OPTION_DETECT_XPST0005) != null)
        {
            typeVisitor.setXP0005Flag(_nv.staticContext.getOption(StaticContext.OPTION_DETECT_XPST0005).getTypedValueAsBoolean());
        }

        typeVisitor.setExtractorFlag(false);
        typeVisitor.setNoRetypeFlag(tvReTyping != 1);
        typeVisitor.setStopIfTypedFlag(tvReTyping == 3);
        
        // The static context is typed before the expression itself.
        typeVisitor.typeStaticContext();        
        // getExprType does not throw on typing errors. It parks them in lastTVException and may
        // fall back to typing from the root, so the check below is what surfaces a failure.
        getExprType(expression);
        
        // The XPST0005 setting applies only to this initial pass; later on-demand typing runs with
        // it switched off.
        typeVisitor.setXP0005Flag(false);
        
        // Thrown when the typing done inside getExprType ended with a recorded failure.
        if(lastTVException != null)
        {
            throw lastTVException;
        }
    }

    /**
     * Returns true for the expression kinds that take part in normalization rules.
     */
    public static boolean isExprWithNormRules(Expression expr)
    {
        // The kinds listed here carry a tryNormalization flag that checkNormalizedFlag verifies
        // and isNormalized consults. Leaves such as variable references, literals and axis steps
        // fall through to false.
        switch(expr.getExpressionKind())
        {
            case Expression.ADDITIVE_EXPR:
            case Expression.AND_EXPR:
            case Expression.CAST_EXPR:
            case Expression.COMP_ATTR_CONSTRUCTOR:
            case Expression.COMP_COMMENT_CONSTRUCTOR:
            case Expression.COMP_DOC_CONSTRUCTOR:
            case Expression.COMP_ELEM_CONSTRUCTOR:
            case Expression.COMP_TEXT_CONSTRUCTOR:
            case Expression.COMP_PI_CONSTRUCTOR:
            case Expression.COMPARISON_EXPR:
            case Expression.DIR_COMMENT_CONSTRUCTOR:
            case Expression.DIR_ELEM_CONSTRUCTOR:
            case Expression.DIR_PI_CONSTRUCTOR:
            case Expression.EXPR:
            case Expression.FLWOR_EXPR:
            case Expression.FILTER_EXPR:
            case Expression.FUNCTION_CALL:
            case Expression.IF_EXPR:
            case Expression.INTERSECT_EXCEPT_EXPR:
            case Expression.MAIN_MODULE:
            case Expression.MULTIPLICATIVE_EXPR:
            case Expression.OR_EXPR:
            case Expression.PATH_EXPR:
            case Expression.QUANTIFIED_EXPR:
            case Expression.TREAT_EXPR:
            case Expression.UNARY_EXPR:
            case Expression.UNION_EXPR:
                return true;
        }
        return false;
    }
    
    /**
     * Retypes <code>expression</code> without stopping at already typed expressions.
     * @throws XQueryException  
     */
    protected void finalRetype(Expression expression) throws XQueryException
    {
        // Unlike doInitialTyping, this pass turns stopIfTyped off so already typed subtrees are
        // typed again, and a failure is logged and propagated instead of being parked in
        // lastTVException.
        try
        {
            typeVisitor.setNoRetypeFlag(tvReTyping != 1);
            typeVisitor.setStopIfTypedFlag(false);
            typeVisitor.setExtractorFlag(false);
    
            typeVisitor.typeExpression(expression);
        }
        catch(XQueryException e)
        {
            _nv.logger.log("Typing of returnExpression failed:" + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns true if the parent of <code>pe</code> is a call to xmlquery,
     * false in all other cases.
     * <code>pe</code> must not be null, otherwise assert() fires.
     */
    public boolean parentisXMLQuery(Expression pe) throws XQueryException
    {
        // Delegates to isXMLQuery, which gives false for a null parent, so a root expression
        // yields false.
        assert pe!=null;
        return isXMLQuery(pe.getParent());
    }
    
    /**
     * Returns true if <code>expression</code> is a reference to a variable
     * of type 2301 bound to an xmlquery call.
     * @throws XQueryException 
     */
    public boolean isVarBoundToXMLQuery(Expression expression) throws XQueryException
    {
        if( expression==null )
            return false;

        if( expression.getExpressionKind() != Expression.VAR_NAME )
            return false;
        
        VarDecl varDeclExpr = ((VarName)expression).getVariableDeclaration();
        // Only a 'for' binding counts; a 'let' bound to the same xmlquery call gives false. The
        // variable declaration is expected to be non-null.
        return varDeclExpr.getType()==VarDecl.FOR && isXMLQuery(varDeclExpr.getExpression());
    }

    /**
     * Checks if the expressions is a ellefen:sql-xmlquery.
     * @param e the Expression
     * @return true if <code>e</code> is a ellefen:sql-xmlquery, false
     *         otherwise.
     */
    public boolean isEllefenSqlXMLQuery(Expression e)
    {
        // All conditions must hold: a function call whose first declaration lies in the
        // sql-function namespace URI compared here, and whose declared result item type is a kind
        // test, that is a node test.
        if (e != null && e.getExpressionKind() == Expression.FUNCTION_CALL &&
            "http://www.datadirect.com/xquery/sql-function".equals(
                ((FunctionCall)e).getFunctionDeclarations()[0].getName().getNamespaceURI()) &&
            ((FunctionCall)e).getFunctionDeclarations()[0].getResultType().getItemType() instanceof KindTest)
        {
            Collection mdFc = null;
            // The metadata is looked up by the call's local name; the call qualifies only when no
            // metadata entry exists, so functions known to the extractor metadata give false.
            mdFc = _nv.extractorMetaData.getFunctionMetaData(((FunctionCall)e).getName().getLocalPart());

            if (mdFc == null || mdFc.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Returns <b>true</b> if <code>expression</code> is a reference to <code>vd</code>,
     * if not, <b>false</b> is returned.
     */
    public static boolean isVarReference(Expression e, VarDecl vd)
    {
        if( (e==null) || (e.getExpressionKind() != Expression.VAR_NAME) )
            return false;
        
        // Declarations are compared by identity, so a different variable with the same name does
        // not match.
        return ((VarName)e).getVariableDeclaration() == vd;
    }

    /**
     * Determines whether <code>e</code> is a xmlquery-function call.
     */
    public boolean isXMLQuery(Expression e) throws XQueryException
    {
        // Names are compared ignoring the prefix, so any prefix bound to the xmlquery namespace
        // matches.
        boolean isXMLQuery = isFunctionCall(e, SqlConstants.QN_XMLQUERY);
        // With assertions enabled, every positive answer also validates the call's argument; that
        // check can recurse back into isXMLQuery through the values of variables.
        assert !isXMLQuery || checkValidXMLQueryArg(e) : "invalid xmlquery-call " + e;
        return isXMLQuery;
    }
    
    /**
     * Returns true if the arguments to the xmlquery call qualify as 
     * a valid argument.
     */
    private boolean checkValidXMLQueryArg(Expression e) throws XQueryException
    {
        // The argument is expected to be a FLWOR whose clauses are all 'let' bindings of
        // acceptable values; a FLWOR without variables passes.
        FLWORExpr arg = (FLWORExpr) ((FunctionCall)e).getArguments().get(0);
        int maxI = arg.getVariables().size(); 
        for(int i = 0; i < maxI; i++)
        {
            VarDecl vd = (VarDecl)arg.getVariables().get(i);
            // A 'for' clause makes the call invalid.
            if(vd.getType() != VarDecl.LET)
                return false;   // invalid xmlquery.
            Expression extVar = vd.getExpression();
            if(!checkValidXMLQueryExtValue(extVar))
                return false; // invalid xmlquery (value of extvar is bad)
        }
        return true;
    }
    
    /**
     * Test if <code>e</code> is a valid external variable-value as an argument
     * to xmlquery
     */
    private boolean checkValidXMLQueryExtValue(Expression e) throws XQueryException
    {
        // Direct calls matching QN_COL, QN_XMLCOL, QN_XMLAGG, QN_EXTVAR or QN_EXTVARINSTANCE, and
        // ellefen:sql-xmlquery calls, are accepted as they are.
        if(isFunctionCall(e, SqlConstants.QN_COL) ||
           isFunctionCall(e, SqlConstants.QN_XMLCOL) ||
           isFunctionCall(e, SqlConstants.QN_XMLAGG) ||
           isFunctionCall(e, SqlConstants.QN_EXTVAR) ||
           isFunctionCall(e, SqlConstants.QN_EXTVARINSTANCE) ||
           isEllefenSqlXMLQuery(e))
        {
            return true;
        }
        // if this is a VarName, then we need to check what value
        // the variable refers to
        if(e.getExpressionKind() == Expression.VAR_NAME)
        {
            // A variable reference passes when its binding is another xmlquery call,
            // fn:distinct-values, or an external-variable call; the kind of binding does not
            // matter here.
            VarDecl vd = ((VarName)e).getVariableDeclaration();

            if(isXMLQuery(vd.getExpression()))
                return true;
            
            if (isBuiltinFunctionCall(vd.getExpression(), BuiltInFunctions.FN_DISTINCT_VALUES))
                return true;
            
            if(isFunctionCall(vd.getExpression(), SqlConstants.QN_EXTVARINSTANCE))
                return true;
            
            if(isFunctionCall(vd.getExpression(), SqlConstants.QN_EXTVAR))
                return true;
        }
        // If constructor function then look if the first arg is OK
        if(e.getExpressionKind() == Expression.FUNCTION_CALL && 
           ((FunctionCall)e).isConstructorFunction())
        {
            // Constructor functions are looked through. For example xs:integer($v), with $v bound
            // to an extvar call, is accepted because the recursion reaches the variable case.
            return checkValidXMLQueryExtValue(((FunctionCall)e).getArguments().get(0));
        }
        // Anything else, such as a literal or an arithmetic expression, is not an acceptable
        // external value.
        return false;
    }
    
    /**
     * Checks whether the given expression is an XML value (variable bound to an XML query,
     * XML column, or ellefen:sql-xmlquery).
     * @param expression an expression
     * @return true if the expression meets one of the conditions described above, false otherwise.
     */
    public boolean isXMLValue(Expression expression) throws XQueryException
    {
        // True for a 'for' variable over xmlquery, an sa:xmlcol call or an ellefen:sql-xmlquery
        // call. A direct xmlquery call is not an XML value here; callers test isXMLQuery
        // separately.
        return isVarBoundToXMLQuery( expression ) ||
            isXMLCol( expression ) ||
            isEllefenSqlXMLQuery( expression );
    }

    /**
     * Returns true if <code>e</code> is a call to sa:xmlcol, false in all other cases.
     */
    public static boolean isXMLCol(Expression e)
    {
        return isFunctionCall(e, SqlConstants.QN_XMLCOL);
    }

    /**
     * Returns true if <code>e</code> is a call to sa:table, false in all other cases.
     */
    public static boolean isSaTable(Expression e)
    {
        return isFunctionCall(e, SqlConstants.QN_TABLE);
    }
    
    /**
     * Returns <b>true</b> if <b>e</b> is a functioncall to buildInFunction <b>builtInFunction</b>.
     */
    public static boolean isBuiltinFunctionCall(Expression e, int builtInFunction)
    {
        if( (e==null) || (e.getExpressionKind()!=Expression.FUNCTION_CALL) )
            return false;
        
        return ((FunctionCall)e).getBuiltInFunction() == builtInFunction;
    }
    
    /**
     * returns true if <code>e</code> is a constructor function
     */
    public static boolean isConstructorFunction(Expression e)
    {
        if( (e==null) || (e.getExpressionKind()!=Expression.FUNCTION_CALL) )
            return false;
        return ((FunctionCall)e).isConstructorFunction();
    }
    
    /**
     * Returns the FLWORExpr that is the argument of this XMLQuery call.
     * Precondition is that the expression passed in is an XMLQuery.
     */
    public FLWORExpr getXMLQueryArg(Expression e) throws XQueryException
    {
        // Both preconditions are checked only when assertions are enabled; otherwise a call that
        // is not an xmlquery call fails on the cast.
        assert isXMLQuery(e);

        assert ((FunctionCall)e).getArguments().size() == 1;
        return (FLWORExpr) ((FunctionCall)e).getArguments().get(0);
    }

    /**
     * recognises "sa:schema-type" compattrconstructor and returns true if cac
     * is detected as "sa:schema-type"
     * 
     * @param cac the compattributeconstructor expression
     * @return true if <code>cac</code> is "sa:schema-type"
     */
    public static boolean IsSaSchemaTypeAttribute(CompAttrConstructor cac)
    {
        Expression thename = cac.getName();
        // Only a literal QName name can match; a computed name expression gives false.
        return thename != null && thename.getExpressionKind() == Expression.QNAME &&    
            SqlConstants.QN_SCHEMATYPE.equalsIgnorePrefix((QName)thename);
    }

    /* xmlunwrap */
    public static boolean isXMLUnwrapAttributes(Expression e) { return isXMLUnwrap(e, 1); }
    public static boolean isXMLUnwrapText(Expression e) { return isXMLUnwrap(e, 2); }
    public static boolean isXMLUnwrapData(Expression e) { return isXMLUnwrap(e, 3); }
    public static boolean isXMLUnwrapQNames(Expression e) { return isXMLUnwrap(e, 4); }

    /**
     * The second argument of sa:xmlunwrap must be a literal holding an integer code, and the four
     * wrappers above test for codes 1 to 4. For example, a code literal "2" makes isXMLUnwrapText
     * true. A non-numeric literal throws NumberFormatException.
     */
    private static boolean isXMLUnwrap(Expression e, int type)
    {
        if (isFunctionCall(e, SqlConstants.QN_XMLUNWRAP))
        {
            return Integer.valueOf(
                ((Literal)((FunctionCall)e).getArguments().get(1)).getCharacters()).intValue() == type;
        }
        return false;
    }

    /**
     * If a "some" expression involves an xmlquery then it is rewritten into
     * an fn:exists() over a FLWOR with the same variables, thus exposing them
     * for more optimisations. Returns null if no xmlquery is involved.
     * @param qe
     * @return Expression
     * @throws XQueryException 
     */
    Expression rewriteSomeXmlqueryIntoExistsFLWOR(QuantifiedExpr qe) throws XQueryException
    {   
        // "some $x in E satisfies C" becomes "fn:exists(for $x in E where C return 1)", which is
        // true exactly when some binding satisfies C.
        ExpressionList v = qe.getVariables();
        Expression retval = null;
        // Only 'some' is handled; 'every' expressions must not be passed in.
        assert qe.getType() == QuantifiedExpr.SOME;

        // The scan stops at the first xmlquery call it finds, either in the satisfies clause or in
        // any binding.
        boolean foundxmlquery = isXMLQuery(qe.getSatisfiesExpression());
        for (int i = 0; i < v.size() && foundxmlquery==false; i++)
        {
            VarDecl vd = (VarDecl)v.get(i);
            foundxmlquery = foundxmlquery || isXMLQuery(vd.getExpression());
        }
        if( foundxmlquery==false )
            return null;        

        for(int varIdx=0; varIdx<v.size(); varIdx++)
        {
            VarDecl varDecl = (VarDecl)v.get(varIdx);
            // Each quantified binding becomes a 'for' clause of the new FLWOR.
            varDecl.setType(VarDecl.FOR);
            // For variables bound to xmlquery, only the tryNormalization flags of their uses are
            // set and no types are cleared, so that evalExistsOnXmlqueryFlwor can act on them
            // later.
            if(isXMLQuery(varDecl.getExpression()))
            {
                // Mark the uses of the variable for renormalization, so that
                // exists-flwor-normalization can take place.
                clearVarReferences(varDecl,false,true);
            }
        }
        // The satisfies expression becomes the where clause and the literal 1 the return, because
        // fn:exists only needs one item per satisfying binding.
        FLWORExpr f = new FLWORExpr(v, qe.getSatisfiesExpression(),
                                    new Literal(Literal.INTEGER,"1"));
        retval = FnExists(f);
        return retval;
    }

    /**
     * Pushes functioncall <code>fc</code> into the xmlquery argument if possible.
     * The assumption is made that the FunctionCall has an argument.
     */
    Expression pushInSaXmlQuery(FunctionCall fc, boolean supportSequence) throws XQueryException
    {
        // Only the first argument of fc is considered.
        Expression arg0 = fc.getArguments().get(0);
        if(arg0 == null)
            return null;
        if(isXMLQuery(arg0))
        {
            // Case 1 is fn:data over an xmlquery call that may return many items, with sequences
            // supported. It becomes "for $v in xmlquery(...) return R". R is fn:data($v) pushed
            // once more with sequences off; since $v is a 'for' variable over xmlquery, that inner
            // push takes the XML-value branch below and yields xmlquery(let $w := $v return
            // fn:data($w)).
            if(supportSequence==true && fc.getBuiltInFunction() == BuiltInFunctions.FN_DATA &&
               Quantifier.unbounded(exprQuantifier(arg0)))
            {
                // Asserted: fc is not itself the argument of an xmlquery call.
                assert !isXMLQuery(fc.getParent());
                VarDecl xqueryfc = newForVar(arg0);
                arg0 = xqueryfc.createVarName();
                Expression fndata = newFc(fc.getBuiltInFunction(), xqueryfc.createVarName());
                Expression newFndata = pushInSaXmlQuery((FunctionCall)fndata, false);
                FLWORExpr xqueryarg = new FLWORExpr(DefaultExpressionList.create(xqueryfc), null, newFndata!=null ? newFndata : fndata);
                return xqueryarg;
            }
            // Case 2 wraps fc around the return expression of the xmlquery's FLWOR and returns the
            // xmlquery call in place of fc. For example fn:data(xmlquery(let $c := sa:xmlcol(...)
            // return $c)) becomes xmlquery(let $c := sa:xmlcol(...) return fn:data($c)).
            FunctionCall innerfn = (FunctionCall) arg0;
            assert innerfn.getArguments().get(0).getExpressionKind() == Expression.FLWOR_EXPR;
            FLWORExpr xqueryargflwor = (FLWORExpr) innerfn.getArguments().get(0);
            Expression r = xqueryargflwor.getReturnExpression();
            // Don't wrap a constructor or fn:data call around the same call again
            if((fc.isConstructorFunction() || fc.getBuiltInFunction() == BuiltInFunctions.FN_DATA) &&
               isBuiltinFunctionCall(r, fc.getBuiltInFunction()) )
            {
                // The inner return already applies the same constructor or fn:data, so wrapping
                // again would change nothing; the xmlquery call replaces fc unchanged.
                return innerfn;
            }
            xqueryargflwor.setReturnExpression(newFc(fc.getBuiltInFunction(), r));
            // The cached types of the call and of its FLWOR no longer match the new return
            // expression, so both are cleared for retyping.
            clearXQType(innerfn);
            clearXQType(xqueryargflwor);
            // The rewritten call is marked as not needing another normalization attempt.
            innerfn.setTryNormalization(false);
            
            return innerfn;
        }
        // Case 3 wraps an XML value that is not itself an xmlquery call into a new xmlquery(let $v
        // := copy of arg0 return fc($v)).
        if(isXMLValue(arg0))
        {
            assert !isXMLQuery(fc.getParent());
            FLWORExpr flwor = newDummyFLWOR(arg0, VarDecl.LET);
            flwor.setReturnExpression(newFc(fc.getBuiltInFunction(), flwor.getReturnExpression()));
            FunctionCall dbxqueryfc =  newFc(SqlConstants.QN_XMLQUERY, flwor);
            // The new call takes over arg0's normalization context.
            dbxqueryfc.setNormalizationContext( arg0.getNormalizationContext() );
            return dbxqueryfc;
        }
        // Any other argument leaves fc as it is.
        return null;
    }


    /**
     * Returns <b>true</b> if <code>e</code> contains a varname denoted by <code>vd</code>.
     * Scanning looks through the complete expression tree of e.
     */
    public static boolean exprContainsVarname(Expression e, final VarDecl vd) throws XQueryException
    {
        if(e==null)
            return false;
        
        // The visitor walks the whole tree, including nested xmlquery arguments, and matches
        // references by declaration identity rather than by name.
        class CheckVarUseVisitor extends AllExpressionVisitor
        {
            public boolean result = false;
            
            public CheckVarUseVisitor()
            {
                result = false;
            }
            
            public void visit(VarName var) throws XQueryException
            {
                if(var.getVariableDeclaration() == vd)
                    result = true;
            }
        }

        CheckVarUseVisitor cvuvisitor = new CheckVarUseVisitor();
        e.accept(cvuvisitor);
        return cvuvisitor.result;
    }

    /**
     * If <code>e</code> is a computed element constructor whose content is a
     * sequence of a name and an sa:xmlcol or ellefen:sql-xmlquery call, returns
     * <code>xmlquery(let $v := call return fn:data($v))</code>.
     * Otherwise null is returned.
     */
    Expression fndataOfXmlcolElem(Expression e) throws XQueryException
    {
        // For example element {n} { (attribute {a} {v}, sa:xmlcol(...)) } becomes xmlquery(let $v
        // := sa:xmlcol(...) return fn:data($v)); the element and the attribute are not part of the
        // result.
        Expression retval = null;
        
        if( e.getExpressionKind() != Expression.COMP_ELEM_CONSTRUCTOR )
            return null;

        CompElemConstructor cec = (CompElemConstructor)e;
        if( cec.getExpression().getExpressionKind() != Expression.EXPR )
            return null;

        ExpressionList el = ((Expr)cec.getExpression()).getSequence();
        // Exactly two items are required: a computed attribute constructor first and the column
        // call second.
        if( el.size() != 2 )
            return null;

        if( el.get(0).getExpressionKind() != Expression.COMP_ATTR_CONSTRUCTOR )
            return null;

        Expression val2 = el.get(1);

        boolean isOkCall = (isXMLCol(val2) || isEllefenSqlXMLQuery(val2));
        if(!isOkCall)
            return null;
        
        // CreateDummyLet copies the call into a 'let' binding, so the original stays in its tree.
        FLWORExpr flwor = CreateDummyLet(val2);
        FunctionCall fnd = newFc(BuiltInFunctions.FN_DATA, flwor.getReturnExpression());
        flwor.setReturnExpression(fnd);
        FunctionDecl[] decl =
            _nv.staticContext.getFunction(SqlConstants.QN_XMLQUERY);
        FunctionCall xmlq = FunctionDecl.createFunctionCall(
            decl, DefaultExpressionList.create(flwor));
        retval = xmlq;
        return retval;
    }

    /**
     * The method pattern-matches for <code>exists(flwor(...,$x:=xmlquery(...)))</code>
     * and moves the last variable's xmlquery into the where clause as an exists() call.
     * The method assumes that <code>fc</code> is pointing to an exists-call with a
     * flwor expression as argument.
     */
    Expression evalExistsOnXmlqueryFlwor(FunctionCall fc) throws XQueryException
    {
        assert fc.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS;
        assert fc.getArguments().size() == 1;
        assert fc.getArguments().get(0).getExpressionKind() == Expression.FLWOR_EXPR;

        FLWORExpr f = (FLWORExpr) fc.getArguments().get(0);
        assert f.getOrderByClause() == null;
        // Only the existence form with a literal return qualifies, since the returned value does
        // not matter to fn:exists there.
        if(f.getReturnExpression().getExpressionKind()!=Expression.LITERAL)
            return null;
        ExpressionList vars = f.getVariables();

        int n = vars.size();
        assert n > 0;
        // Only the last variable is examined, so no later clause can refer to it.
        VarDecl vd = (VarDecl)vars.get(n-1);
        Expression vdexp = vd.getExpression();
        if( !isXMLQuery(vdexp) )
            return null;

        // The where clause must not use the variable, otherwise its binding cannot be dropped.
        if(exprContainsVarname(f.getWhereClause(), vd))
            return null;
        // Example: exists(for $a in A, $x in xmlquery(Q) where C return 1) becomes exists(for $a
        // in A where C and exists(xmlquery(Q)) return 1).
        Expression newExists = FnExists(vdexp);
        if(f.getWhereClause() == null)
            f.setWhereClause(newExists);
        else
        {
            AndExpr ae = new AndExpr(f.getWhereClause(), newExists);
            f.setWhereClause(ae);
        }
        // With a single variable the FLWOR keeps its clause, now bound to the literal 0, which
        // gives exactly one iteration.
        if(n > 1)
            vars.remove(n-1);
        else
            vd.setExpression(new Literal(Literal.INTEGER, "0"));
    
        // Both the FLWOR and the exists() call are marked so that normalization revisits them.
        f.setTryNormalization(true);
        fc.setTryNormalization(true);
        return fc;
    }

    /**
     * Returns external variable declared in <code>wheretolook</code> which
     * has the same expression as <code>whatToLookFor</code> has.
     * Null is returned if the variable cannot be found.
     */
    protected static VarDecl findIdenticalExtvar(
            ExpressionList wheretolook, VarDecl whatToLookFor)
        throws XQueryException
    {
        // Every candidate is asserted to be a 'let'; the first candidate whose expression equals
        // the sought expression is returned.
        Expression whatToLookForExpr = whatToLookFor.getExpression();
        
        for(int i = 0; i < wheretolook.size(); i++)
        {
            VarDecl current = (VarDecl)wheretolook.get(i);
            assert current.isLet();

            Expression e1 = current.getExpression();
            
            if(e1.equalsExpression(whatToLookForExpr, true))
                return current;
        }
        return null;
    }
    
    /**
     * Merges the external variable lists of two xmlquery arguments and returns
     * the merged list:
     * <pre>
     * For each external variable of other:
     *   if an identical variable declaration exists in main,
     *     then map the other variable onto it
     *   else
     *     add it to the resulting list
     * end for
     * </pre>
     * Variable references in the return expression of other are renamed accordingly.
     */
    protected ExpressionList mergeXmlqueryExternalVars(FLWORExpr main, FLWORExpr other) throws XQueryException
    {
        // Same as the five-argument form with no variable to replace.
        return mergeXmlqueryExternalVars(main, other, null, null, null);
    }
    
    /**
     * Does the merge as described above, with the case
     * that if skipExtVar is detected (also matching the expression)
     * it is replaced by newVar.
     */
    protected ExpressionList mergeXmlqueryExternalVars(
            FLWORExpr main, FLWORExpr other,
            VarDecl skipExtVar, VarDecl newVar, Expression newVarDeclExpr)
        throws XQueryException
    {
        // Maps each variable of other to the variable of main that replaces it; renameVars applies
        // the map to other's return expression at the end.
        Map varnamemapping = new HashMap();
        // Variables of other without an identical counterpart in main; copies of them are appended
        // to the result.
        ArrayList movedVarDecls = new ArrayList();

        // A reference to skipExtVar is built once, so each 'let' of other can be compared with it.
        // A 'let' whose value is exactly that reference is mapped to newVar instead of being
        // searched for in main.
        VarName skipvn = skipExtVar!=null ? skipExtVar.createVarName() : null;
        
        ExpressionList mainVars  = main.getVariables();
        ExpressionList otherVars = other.getVariables();
        
        for(int i = 0; i < otherVars.size(); i++)
        {
            VarDecl otherextvar = (VarDecl)otherVars.get(i);
            assert otherextvar.isLet();

            if(skipExtVar!=null && otherextvar.getExpression().equalsExpression(skipvn) )
            {
                varnamemapping.put(otherextvar, newVar);
                continue;
            }
            
            VarDecl mainextvar = findIdenticalExtvar(mainVars, otherextvar);
            // When only one external variable is allowed, an extra variable whose value is an
            // xmlquery call or XML value aborts the merge. This return happens before anything is
            // copied or renamed, so both FLWORs stay unchanged.
            if(mainextvar == null)
            {
                // Don't add another XML value if only one external variable is supported
                if(moreThanOneExternalVarInXmlQuery == false && 
                    (isXMLQuery(otherextvar.getExpression()) ||
                    isXMLValue(otherextvar.getExpression()) ) )
                {
                    return null;
                }
                movedVarDecls.add(otherextvar);
            }
            else
            {
                varnamemapping.put(otherextvar, mainextvar);
            }
        }
            
        // The result starts from cloneExpressionList of main's variables and receives clones of
        // the moved declarations.
        ExpressionList newlist = mainVars.cloneExpressionList();
        // The new list is owned by other.
        newlist.setOwningExpression(other);
        for(int i = 0; i<movedVarDecls.size(); i++)
        {
            newlist.add( ((Expression)movedVarDecls.get(i)).cloneExpression() );
        }
        // newVar gets its own clone of the given value expression.
        if( newVarDeclExpr!=null )
            newVar.setExpression(newVarDeclExpr.cloneExpression());
        
        // Example: main ($a := sa:col(T.X)) and other ($b := sa:col(T.X), $c := sa:col(T.Y)) give
        // ($a, $c), and references to $b in other's return expression are renamed to $a.
        renameVars(other.getReturnExpression(), varnamemapping);

        return newlist;
    }

    /**
     * Unnests fn:exists() calls on FLWORs in <code>predicate</code> by moving
     * their variables into <code>root</code> and replacing the call with the
     * FLWOR's where clause (or fn:true()).
     */
    boolean unnestExistCalls(FLWORExpr root, Expression predicate) throws XQueryException
    {
        if(predicate == null)
            return false;
        switch(predicate.getExpressionKind())
        {
        case Expression.AND_EXPR:
            // Both sides are processed even when the left already changed, so every exists() in an
            // and-chain is unnested in one call.
            boolean leftUnnested = unnestExistCalls(root, ((AndExpr)predicate).getLeftHandSide());
            boolean rightUnnested = unnestExistCalls(root, ((AndExpr)predicate).getRightHandSide());
            boolean changed = leftUnnested || rightUnnested;
            if(changed)
            {
                predicate.setTryNormalization(true);
            }
            return changed;
        case Expression.FUNCTION_CALL:
            if(isBuiltinFunctionCall(predicate, BuiltInFunctions.FN_EXISTS))
            {
                FunctionCall exists = (FunctionCall)predicate;
                if( exists.getArguments().get(0).getExpressionKind() == Expression.FLWOR_EXPR )
                {
                    FLWORExpr arg = (FLWORExpr) exists.getArguments().get(0);
                    // Only exists() over a FLWOR with a literal return qualifies. Example: for $a
                    // in A where exists(for $b in B where $b = $a return 1) and P return R becomes
                    // for $a in A, $b in B where $b = $a and P return R.
                    if( arg.getReturnExpression().getExpressionKind() == Expression.LITERAL )
                    {
                        // The inner variables are appended after root's own, so they can still
                        // refer to root's variables.
                        root.getVariables().addAll(arg.getVariables());
                        root.setTryNormalization(true);

                        // When the exists() call is the entire where clause, it is replaced by the
                        // inner where clause, which may be null.
                        if( root.getWhereClause() == predicate )
                        {
                            root.setWhereClause( arg.getWhereClause() );
                        }
                        else
                        {
                            if (arg.getWhereClause() != null)
                            {
                                hookUpInParent(exists.getParent(), exists, arg.getWhereClause());
                            }
                            else
                            {
                                // With no inner where clause, fn:true() takes the place of the
                                // call inside the larger condition.
                                FunctionCall fnTrue = StaticContext.createBuiltInFunctionCall( BuiltInFunctions.FN_TRUE, new DefaultExpressionList() );
                                hookUpInParent(exists.getParent(), exists, fnTrue);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Pushes a comparison with an xmlquery operand into the xmlquery:
     * <pre>
     *     xmlquery(A) = xmlquery(B)
     * into
     *     xmlquery(merged external variables, A' = B')
     * </pre>
     * Returns null if this is not possible.
     */
    Expression pushComparisonInXmlquery(ComparisonExpr ce) throws XQueryException
    {
        // Node comparisons (is, <<, >>) are never pushed.
        if( ce.isNodeComparison() )
        {
            return null;
        }
        
        // The validated operand may lie below the direct operand: for a constructor function or a
        // unary expression the inner expression is returned, and that inner expression is what
        // later gets replaced.
        Expression origLeft = isValidXMLQueryCompare(ce.getLeftHandSide());
        if(origLeft==null)
            return null;
        
        Expression origRight = isValidXMLQueryCompare(ce.getRightHandSide());
        if(origRight==null)
            return null;
        
        // At least one operand has to be an xmlquery or a variable bound to one.
        if( !(isXMLQuery(origLeft) || isXMLQuery(origRight) || isVarBoundToXMLQuery(origLeft) || isVarBoundToXMLQuery(origRight) ))
        {
            return null;
        }

        // The parents are captured before anything moves, because hookUpInParent needs the
        // original parent of each operand.
        Expression origLParent = origLeft.getParent(); 
        Expression origRParent = origRight.getParent();

        Expression leftToMerge  = origLeft;
        Expression rightToMerge = origRight;
        
        // An xmlquery operand contributes its FLWOR. Literals, fn:true(), fn:false() and
        // fn:QName() stay inline. Anything else, such as a variable over xmlquery, is copied into
        // a one-'let' FLWOR so that it becomes an external variable.
        if(isXMLQuery(leftToMerge))
        {
            leftToMerge = ((FunctionCall)leftToMerge).getArguments().get(0);
        }
        else
        {
            if (leftToMerge.getExpressionKind() != Expression.LITERAL &&
                !isBuiltinFunctionCall(leftToMerge, BuiltInFunctions.FN_TRUE) &&
                !isBuiltinFunctionCall(leftToMerge, BuiltInFunctions.FN_FALSE) &&
                !isBuiltinFunctionCall(leftToMerge, BuiltInFunctions.FN_QNAME))
            {
                leftToMerge = CreateDummyLet(leftToMerge.cloneExpression());
            }
        }

        if(isXMLQuery(rightToMerge))
        {
            rightToMerge = ((FunctionCall)rightToMerge).getArguments().get(0);
        }
        else
        {
            if (rightToMerge.getExpressionKind() != Expression.LITERAL &&
                !isBuiltinFunctionCall(rightToMerge, BuiltInFunctions.FN_TRUE) && 
                !isBuiltinFunctionCall(rightToMerge, BuiltInFunctions.FN_FALSE) &&
                !isBuiltinFunctionCall(rightToMerge, BuiltInFunctions.FN_QNAME))
            {
                rightToMerge = CreateDummyLet(rightToMerge.cloneExpression());
            }
        }

        FLWORExpr finalf = null;
        ExpressionList extVars = null;
        Expression left  = null;
        Expression right = null;
        // Since one operand is an xmlquery call or a variable, at least one side is a FLWOR by
        // now. Two FLWORs have their variables merged; otherwise the single FLWOR's variables
        // become the external variables.
        if( leftToMerge.getExpressionKind() == Expression.FLWOR_EXPR )
        {
            if( rightToMerge.getExpressionKind() == Expression.FLWOR_EXPR )
            {
                // Null means an extra XML-valued external variable is not allowed. The comparison
                // stays as it was, since nothing has been hooked up yet.
                extVars = mergeXmlqueryExternalVars((FLWORExpr) leftToMerge, (FLWORExpr) rightToMerge);
                if( extVars==null )
                    // some external variable is xmlquery, cannot merge
                    return null;

                left  = ((FLWORExpr)leftToMerge).getReturnExpression();
                right = ((FLWORExpr)rightToMerge).getReturnExpression();
            }
            else
            {
                extVars = ((FLWORExpr) leftToMerge).getVariables();
                left  = ((FLWORExpr)leftToMerge).getReturnExpression();
                right = rightToMerge;
            }
        }
        else
        {
            if( rightToMerge.getExpressionKind() == Expression.FLWOR_EXPR )
            {
                extVars = ((FLWORExpr)rightToMerge).getVariables();
                right = ((FLWORExpr)rightToMerge).getReturnExpression();
                left  = leftToMerge;
            }
        }

        // The original operands inside ce, or inside their constructor or unary parent, are
        // replaced by the return expressions; ce then becomes the return of the new FLWOR.
        // Example: xmlquery(let $a := sa:col(T.X) return $a) = 5 becomes xmlquery(let $a :=
        // sa:col(T.X) return $a = 5).
        hookUpInParent(origLParent, origLeft, left);
        hookUpInParent(origRParent, origRight, right);
        finalf = new FLWORExpr(extVars, null, null, ce);
        // The new FLWOR returns the comparison, so it takes over the comparison's type.
        finalf.setXQType(ce.getXQType());
        
        FunctionDecl[] decl =
            _nv.staticContext.getFunction(SqlConstants.QN_XMLQUERY);
        Expression retval = FunctionDecl.createFunctionCall(
            decl, DefaultExpressionList.create(finalf));
        return retval;
    }

    /**
     * Performs the variable renames specified in the map.
     * The map contains pairs of {<code>VarDecl</code>, <code>VarDecl</code>}
     */
    protected void renameVars(Expression e, Map theRenames) throws XQueryException
    {
        if(e==null)
            return;
        // Each map entry runs its own substitution pass over e, renaming references of the key
        // variable to the value variable.
        Set keys = theRenames.keySet();
        Iterator keyit = keys.iterator();
        while(keyit.hasNext())
        {
            VarDecl key = (VarDecl)keyit.next();
            VarName from = key.createVarName();
            VarName to = ((VarDecl)theRenames.get(key)).createVarName();

            SubstituteVarNameVisitor svn =
                new SubstituteVarNameVisitor(from, to, _nv);
            e.accept(svn);
        }
    }

    /**
     * Merges an "or" of two xmlquery calls into a single xmlquery call:
     * <pre>
     * xmlquery(A) or xmlquery(B)
     * =>
     * xmlquery(merged external variables, A' or B')
     * </pre>
     * Returns null if this is not possible.
     */
    Expression mergeXmlQueries(Expression e) throws XQueryException
    {
        // Only an 'or' of two xmlquery calls is merged; any other kind gives null. Example:
        // xmlquery(let $a := sa:col(T.X) return $a > 1) or xmlquery(let $b := sa:col(T.X) return
        // $b < 0) becomes xmlquery(let $a := sa:col(T.X) return $a > 1 or $a < 0).
        Expression retval = null;
        ExpressionList newvarDecls = null;
        
        switch( e.getExpressionKind() )
        {
        case Expression.OR_EXPR:
            OrExpr oe = (OrExpr)e;
            Expression left  = oe.getLeftHandSide();
            Expression right = oe.getRightHandSide();

            if( !isXMLQuery(left) || !isXMLQuery(right) )
                return null;
            {
                FLWORExpr leftparamflwor  = (FLWORExpr) ((FunctionCall)left).getArguments().get(0);
                FLWORExpr rightparamflwor = (FLWORExpr) ((FunctionCall)right).getArguments().get(0);

                // The merge also renames references in the right-hand return expression to the
                // merged variables before it enters the new 'or'.
                newvarDecls = mergeXmlqueryExternalVars(leftparamflwor, rightparamflwor);
                if( newvarDecls == null )
                    return null;
                
                OrExpr neworexp = new OrExpr(leftparamflwor.getReturnExpression(),
                                                   rightparamflwor.getReturnExpression());
                FLWORExpr f = new FLWORExpr( newvarDecls, null, neworexp);
                FunctionDecl[] decl =
                    _nv.staticContext.getFunction( SqlConstants.QN_XMLQUERY );
                retval = FunctionDecl.createFunctionCall(
                    decl, DefaultExpressionList.create(f));
            }
            break;
        }
        return retval;
    }
    
    /**
     * Returns the expression to use when pushing a comparison into an XML query,
     * or null if <code>expr</code> is not suitable. For constructor functions and
     * unary expressions the operand is examined.
     */
    private Expression isValidXMLQueryCompare(Expression expr) throws XQueryException
    {
        // Returns the part of expr that the comparison push replaces: the xmlquery call, an
        // accepted leaf, or the result for the operand of a constructor function or unary
        // expression. For xs:double(xmlquery(...)) the xmlquery call is returned, so the cast
        // stays in the comparison around the pushed return expression.
        if(isXMLQuery(expr))
            return expr;

        switch(expr.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                FunctionCall fc = (FunctionCall)expr;
                if(fc.isConstructorFunction())
                {
                    Expression arg = isValidXMLQueryCompare(fc.getArguments().get(0));
                    return arg;
                }
                if (isBuiltinFunctionCall(fc, BuiltInFunctions.FN_FALSE) ||
                        isBuiltinFunctionCall(fc, BuiltInFunctions.FN_TRUE) ||
                        isFunctionCall(fc, SqlConstants.QN_COL) ||
                        isFunctionCall(fc, SqlConstants.QN_EXTVAR) ||
                        isFunctionCall(fc, SqlConstants.QN_EXTVARINSTANCE))
                    return expr;
                // fn:QName is accepted only when both of its arguments are literals.
                if (isBuiltinFunctionCall(fc, BuiltInFunctions.FN_QNAME) &&
                        fc.getArguments().get(0).getExpressionKind() == Expression.LITERAL &&
                        fc.getArguments().get(1).getExpressionKind() == Expression.LITERAL)
                    return expr;
                break;

            case Expression.UNARY_EXPR:
                return isValidXMLQueryCompare(((UnaryExpr)expr).getExpression());

            case Expression.VAR_NAME:
                Expression varDeclExpr = ((VarName)expr).getVariableDeclaration().getExpression();
                
                // A 'for' variable over an xmlquery call counts only when that call is typed as
                // nodes.
                if (isXMLQuery(varDeclExpr) && isNode(varDeclExpr) &&
                    ((VarName)expr).getVariableDeclaration().getType() == VarDecl.FOR)
                    return expr;
                
                // Variables over external-variable calls or fn:distinct-values are accepted as
                // they are.
                if (isFunctionCall(varDeclExpr, SqlConstants.QN_EXTVAR) ||
                    isFunctionCall(varDeclExpr, SqlConstants.QN_EXTVARINSTANCE) ||
                    isBuiltinFunctionCall( varDeclExpr, BuiltInFunctions.FN_DISTINCT_VALUES ))
                    return expr;
                break;

            case Expression.LITERAL:
                    // Literals take part in the pushed comparison unchanged.
                    return expr;

            default:
                break;
        }
        return null;
    }

    /**
     * Atomizes <code>arg</code> and casts untyped atomic values to <code>targetType</code>.
     * Returns the new expression, or <code>null</code> if nothing changed.
     * @throws XQueryException 
     */
    Expression atomizeAllAndCastUntypedAtomic( Expression arg,
                                               AtomicType   targetType,
                                               boolean isSequence,
                                               boolean force ) throws XQueryException
    {
        // The steps are: atomize, cast untyped values, then descend into if branches and sequence
        // items. Example: $e of type element()* with target xs:double and isSequence set becomes
        // for $v in fn:data($e) return xs:double($v), because a constructor function accepts at
        // most one item.
        Expression castArg = arg;
        boolean changed = false;

        // An empty argument needs no atomization.
        boolean isEmpty = _nv.isEmpty(arg);
        if(isEmpty)
            return null;
        
        // The NormalizeVisitor's own atomization is tried first. Only when it declines is fn:data
        // wrapped around a non-atomic argument that is not already an fn:data call.
        Expression atomized = _nv.atomizeExpression(arg, isSequence);
        if( atomized != null )
        {
            changed = true;
            castArg = atomized;
        }
        else
        {
            if( isAtomic(arg)==false && !isBuiltinFunctionCall(arg, BuiltInFunctions.FN_DATA))
            {
                changed = true;
                castArg = newFc(BuiltInFunctions.FN_DATA, arg);
            }
        }
        
        // xs:anyAtomicType needs no cast; only the atomization change, if any, is reported.
        if(targetType.getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema") &&
           targetType.getName().getLocalPart().equals("anyAtomicType") )
        {
            return changed ? castArg : null;
        }

        // No untyped value can reach the cast, so only atomization matters.
        if(!canBeXdtUntypedAtomic(castArg))
        {
            return changed ? castArg : null;
        }
        
        // force casts even when the value might carry another type.
        if( isXdtUntypedAtomic(castArg) || force )
        {
            changed = true;
            int q = exprQuantifier(castArg);
            // Only unbounded sequences (zero-or-more, one-or-more) get a 'for' around the cast;
            // otherwise the cast applies directly.
            if( isSequence && (q==Quantifier.ZERO_OR_MORE || q==Quantifier.ONE_OR_MORE) )
            {
                VarDecl vd = new VarDecl(VarDecl.FOR, newQName(), castArg);
                Expression retExpr = FunctionDecl.
                   createFunctionCall(
                       _nv.staticContext.getFunction(
                           targetType.getName()),
                           DefaultExpressionList.create(vd.createVarName()));
                castArg = new FLWORExpr(DefaultExpressionList.create(vd),
                                        null, null, retExpr);
            }
            else
            {
                castArg = FunctionDecl.createFunctionCall(
                    _nv.staticContext.getFunction(targetType.getName()),
                    DefaultExpressionList.create(castArg));

            }
        }

        // The branches of a conditional are handled recursively without force, so only branches
        // that may be untyped are cast.
        if(castArg.getExpressionKind() == Expression.IF_EXPR)
        {
            IfExpr ie = (IfExpr) castArg;
            Expression thenExpr = atomizeAllAndCastUntypedAtomic(
                ie.getThenExpression(), targetType, isSequence, false);
            if( thenExpr != null )
            {
                ie.setThenExpression(thenExpr);
                ie.setXQType(null);
                changed = true;
            }
            Expression elseExpr = atomizeAllAndCastUntypedAtomic(
                ie.getElseExpression(), targetType, isSequence, false);
            if( elseExpr != null )
            {
                ie.setElseExpression(elseExpr);
                ie.setXQType(null);
                changed = true;
            }
        }
        
        // Sequence items are handled one by one only if nothing changed at the top level; each
        // changed item is replaced in place.
        if(changed==false && castArg.getExpressionKind() == Expression.EXPR)
        {
            Expr e = (Expr)castArg;
            for(int ix=0; ix<e.getSequence().size(); ix++)
            {
                Expression ei  = e.getSequence().get(ix);
                Expression cei = atomizeAllAndCastUntypedAtomic(ei, targetType, isSequence, false);
                if(cei != null)
                {
                    e.getSequence().set(ix, cei);
                    changed = true;
                }
            }
        }
        
        // Null tells the caller the argument can stay as it is.
        return changed ? castArg : null;
    }
    
    /**
     * Evaluates a sa:i2n call into node expressions, wrapping atomic content into
     * text constructors. Returns null if this is not possible.
     * @param i2nFc a sa:i2n function call to be evaluated
     */
    Expression evali2n(FunctionCall i2nFc, boolean force) throws XQueryException
    {
        // Example: i2n(("a", <b/>, 3)), with both atomics occurring exactly once, gives
        // (text{i2av("a")}, <b/>, text{i2av(3)}). Each run of atomic values becomes one text
        // constructor, and nodes keep their place.
        assert i2nFc.hasArguments() && i2nFc.getArguments().size() == 1;

        Expression nodeContent = i2nFc.getArguments().get(0);
        boolean node = isNode(nodeContent);
        boolean canbeText = canbeText(nodeContent);
        boolean isText = isText(nodeContent);
        
        // Content that is certainly nodes and cannot be text needs no conversion.
        if( node && !canbeText )
            return nodeContent;
        // A single text node, possibly absent, is already in node form.
        if(isText)
        {
            int tq = exprQuantifier(nodeContent);
            if(tq==Quantifier.ZERO_OR_ONE || tq==Quantifier.ONE)
                return nodeContent; 
        }
        
        // An empty sequence stays an empty sequence.
        if(nodeContent.getExpressionKind() == Expression.EXPR)
        {
            Expr e = (Expr)nodeContent;
            if(e.getSequence()==null || e.getSequence().size()==0)
                return new Expr();
        }

        // Wholly atomic or empty content becomes one text constructor around i2av.
        boolean atomic = isAtomic(nodeContent) || _nv.isEmptyFromExpr(nodeContent);
        if( atomic )
        {
            FunctionCall tmp = QnI2av( nodeContent );
            return new CompTextConstructor( tmp );
        }

        // Mixed content can be split item by item only when it is an explicit sequence.
        if( nodeContent.getExpressionKind() != Expression.EXPR )
            return null;

        ExpressionList ncExprList = ((Expr)nodeContent).getSequence();

        int maxI = ncExprList.size();
        // A FLWOR item ordered by sa:sortgroup stops the evaluation.
        for(int i=0; i<maxI; i++)
        {
            Expression currExpr = ncExprList.get(i);
            if( currExpr.getExpressionKind()==Expression.FLWOR_EXPR)
            {
                OrderByClause order = ((FLWORExpr)currExpr).getOrderByClause();
                if( order != null )
                {
                    ExpressionList orderSpecList = order.getOrderSpecList();
                    int maxOrderIdx = orderSpecList.size();
                    for(int orderIdx=0; orderIdx<maxOrderIdx; orderIdx++)
                    {
                        OrderSpec currOrderSpec = (OrderSpec)orderSpecList.get(orderIdx);
                        if( isFunctionCall(currOrderSpec.getExpression(),
                                SqlConstants.QN_SORTGROUP) )
                        {
                            return null;
                        }
                    }
                }
            }
        }
        
        // Finished node items, in output order.
        ExpressionList nodeExprs = new DefaultExpressionList();
        // Atomic items collected since the last boundary; they go into one i2av call.
        ExpressionList activeI2avArgs = null;
        // Text content collected for the next text constructor; pending atomics are merged into it
        // before each node.
        ExpressionList activeTextNodeExprs = null;
        boolean lastMayBeAtomic = false; // is the content still working on atomic values
        Expression lastMayBeAtomicCond = null; // what the atomic values may depend on
        boolean optionalNodeSequence = false; // is a node allowed to follow
        boolean lastCanBeText = false;        // could we be in an optional sequence of text
        boolean lastWasText = false;

        int maxIdx = ncExprList.size();
        for(int i=0; i<maxIdx; i++)
        {
            Expression currExpr = ncExprList.get(i);

            // The quantifier of each item decides whether later items may follow an absent item.
            int quantifier = exprQuantifier(currExpr);

            node     = isNode(     currExpr );
            atomic   = isAtomic(   currExpr ) || _nv.isEmptyFromExpr(currExpr);
            boolean text   = canbeText( currExpr );

            // a text constructor with an empty string literal
            boolean emptyText = (currExpr.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) &&
                (((CompTextConstructor)currExpr).getExpression().getExpressionKind() == Expression.LITERAL) &&
                (((Literal)((CompTextConstructor)currExpr).getExpression()).getCharacters().length() == 0);
            
            // An item is treated as text or atomic when it is not a node or may be text; empty
            // text constructors are handled like nodes.
            if(!emptyText && (!node || text))
            {
                if(text)
                {
                    // Whether this text joins earlier text depends on whether the optional node
                    // sequence before it is empty, which cannot be known statically; without force
                    // the call stays.
                    if(lastCanBeText && optionalNodeSequence && !lastWasText && !force)
                    {
                        assert CheckParentsVisitor.checkExpression(i2nFc);
                        return null;
                    }
                    lastCanBeText = true;
                    lastWasText = true;

                    // Push already active i2av args up as text arguments.
                    activeTextNodeExprs = addActiveAtomicArgs(activeI2avArgs, activeTextNodeExprs);
                    activeI2avArgs = null;

                    if(activeTextNodeExprs == null)
                    {
                        activeTextNodeExprs = new DefaultExpressionList();
                    }
                    else
                    {
                        // The empty text constructor separates earlier content from this text, so
                        // evali2av inserts no separating space between them.
                        activeTextNodeExprs.add(new CompTextConstructor(LiteralString("")));
                    }

                    Expression currTextExpression = null;
                    
                    // The text value comes from the constructor's content, from an xmlquery call
                    // taken whole, or from the NormalizeVisitor's extraction of a nullable column.
                    // If none is found, only leading attributes are pulled out.
                    if(currExpr.getExpressionKind()==Expression.COMP_TEXT_CONSTRUCTOR)
                    {
                        currTextExpression = ((CompTextConstructor)currExpr).getExpression();
                    }
                    else if(isXMLQuery(currExpr))
                    {
                        currTextExpression = currExpr;
                    }
                    else
                    {
                        currTextExpression = _nv.extractNullableColFromText(currExpr);
                    }
                    
                    if(currTextExpression == null)
                    {
                        return pullOutLeadingAttributes(i2nFc);
                    }
                    // Sequence content is flattened into the text list item by item.
                    if(currTextExpression.getExpressionKind()==Expression.EXPR)
                    {
                        activeTextNodeExprs.addAll( ((Expr)_nv.cloneAndMakeUnique
                                                     (currTextExpression)).getSequence() );
                    }
                    else
                    {
                        activeTextNodeExprs.add(_nv.cloneAndMakeUnique(currTextExpression));
                    }

                    // Optional text content means a later atomic may or may not follow text.
                    int quantOfTextContent = exprQuantifier( currTextExpression );
                    if( quantOfTextContent!=Quantifier.ONE && quantOfTextContent!=Quantifier.ONE_OR_MORE )
                    {
                        optionalNodeSequence = true;
                    }
                    else
                    {
                        optionalNodeSequence = false;
                        lastMayBeAtomic = false;
                        lastMayBeAtomicCond = null;
                    }
                }
                else
                {
                    // An item that is neither a node, text nor atomic cannot be converted.
                    if(atomic==false)
                    {
                        assert CheckParentsVisitor.checkExpression(i2nFc);
                        return pullOutLeadingAttributes(i2nFc);
                    }
                    if(activeI2avArgs==null)
                        activeI2avArgs = new DefaultExpressionList();

                    // An atomic after an optional node that itself followed atomics needs a
                    // separating space only if that node is absent. Without force the call stays;
                    // with force a FLWOR is added that yields an empty string only when the last
                    // node is absent and the conditions of earlier optional atomics hold.
                    if( optionalNodeSequence && lastMayBeAtomic )
                    {
                        if(force==false)
                        {
                            assert CheckParentsVisitor.checkExpression(i2nFc);
                            return null;
                        }
                        
                        assert nodeExprs.isEmpty()==false;
                        Expression sepCond = FnNot(FnExists(_nv.cloneAndMakeUnique(nodeExprs.get(nodeExprs.size()-1))));
                        if(lastMayBeAtomicCond != null)
                        {
                            sepCond = new AndExpr(
                                _nv.cloneAndMakeUnique(lastMayBeAtomicCond), sepCond);
                        }
                        Expression e = newDummyFlwor(sepCond, null, LiteralString(""));
                        activeI2avArgs.add(e);
                    }
                    activeI2avArgs.add(_nv.cloneAndMakeUnique(currExpr));
                    
                    // A required atomic closes the optional node sequence.
                    if( quantifier==Quantifier.ONE || quantifier==Quantifier.ONE_OR_MORE )
                    {
                        optionalNodeSequence = false;
                    }
                    lastMayBeAtomic = true;

                    // With force, the existence conditions of the atomics collected so far are
                    // and-ed together for the separator condition above.
                    if(force)
                    {
                        Expression tmpCond = FnExists(_nv.cloneAndMakeUnique(currExpr));
                        if(lastMayBeAtomicCond != null)
                            lastMayBeAtomicCond = new AndExpr(lastMayBeAtomicCond, tmpCond);
                        else
                            lastMayBeAtomicCond = tmpCond;
                    }
                }
            }
            else
            {
                // A node or an empty text constructor closes the current run: pending atomics join
                // the text list, which becomes one text constructor before this node.
                activeTextNodeExprs = addActiveAtomicArgs(activeI2avArgs, activeTextNodeExprs);
                activeI2avArgs = null;
                addActiveTextNodes(activeTextNodeExprs, nodeExprs);
                activeTextNodeExprs = null;
                // An optional node leaves later placement open; a required one, or an empty text
                // constructor, resets the tracking.
                if( quantifier != Quantifier.ONE && quantifier != Quantifier.ONE_OR_MORE && !emptyText )
                {
                    optionalNodeSequence = true;
                }
                else
                {
                    optionalNodeSequence = false;
                    lastMayBeAtomic = false;
                    lastMayBeAtomicCond = null;
                    lastCanBeText = false;
                }
                // Only a real node ends a text run; an empty text constructor leaves lastWasText
                // as it is.
                if(node && !text)
                    lastWasText = false;
                
                nodeExprs.add(currExpr);
            }
        }
        // The trailing run is flushed the same way after the last item.
        activeTextNodeExprs = addActiveAtomicArgs(activeI2avArgs, activeTextNodeExprs);
        activeI2avArgs = null;
        addActiveTextNodes(activeTextNodeExprs, nodeExprs);
        activeTextNodeExprs = null;

        assert nodeExprs.size() > 0;
        Expression result = null;
        // A single result is returned bare; several results form a sequence.
        if( nodeExprs.size() > 1 )
        {
            result = new Expr( nodeExprs );
        }
        else
        {
            result = nodeExprs.get(0);
        }
        assert getExprType( result ) == null ||
            isNode( result );
        return result;
    }

    /**
     * returns the <code>activeTextNodeExprs</code> after adding the <code>activeI2avArgs</code>
     * appropiately.
     * If both parameters are null, then return value is null as well.
     * If both parameters are not-null, then return value is <code>activeTextNodeExprs</code>
     *    with an empty text node and the contents of <code>activeI2avArgs</code> added
     * If <code>activeTextNodeExprs</code> is null, then new ExpressionList is returned with
     *    contents from <code>activeI2avArgs</code>
     * If <code>activeI2avArgs</code> is null, then activeTextNodeExprs is returned unaltered
     */
    private ExpressionList addActiveAtomicArgs(
        ExpressionList activeI2avArgs, ExpressionList activeTextNodeExprs)
        throws XQueryException
    {
        if( activeI2avArgs != null )
        {
            if(activeTextNodeExprs == null)
            {
                activeTextNodeExprs = new DefaultExpressionList();
            }
            else
            {
                // The empty text constructor between the two lists marks a boundary at which
                // evali2av inserts no space.
                activeTextNodeExprs.add(new CompTextConstructor(LiteralString("")));
            }
            activeTextNodeExprs.addAll(activeI2avArgs);
        }
        return activeTextNodeExprs;
    }


    /**
     * Adds the expression <code>activeTextNodeExprs</code> into the
     * nodeExprs list as a text constructor around an i2av call.
     */
    private void addActiveTextNodes(ExpressionList activeTextNodeExprs,
                                    ExpressionList nodeExprs) throws XQueryException
    {
        if( activeTextNodeExprs != null )
        {
            // Several items are wrapped into one sequence so that a single i2av call receives them
            // all.
            if(activeTextNodeExprs.size() > 1)
            {
                FunctionCall tmp = QnI2av(new Expr(activeTextNodeExprs));
                nodeExprs.add(new CompTextConstructor(tmp));
            }
            else
            {
                FunctionCall tmp = QnI2av(activeTextNodeExprs.get(0));
                nodeExprs.add(new CompTextConstructor(tmp));
            }
        }
    }

    /**
     * Moves the leading attributes out of the i2n argument sequence.
     * If there are any, returns a new Expr of the attributes followed by
     * the i2n call. Otherwise returns null.
     */
    private Expression pullOutLeadingAttributes(FunctionCall i2nFc) throws XQueryException
    {
        // The argument sequence of i2nFc is edited in place: leading attributes are removed from
        // it and placed before the call. Example: i2n((@a, @b, "x", @c)) becomes (@a, @b,
        // i2n(("x", @c))).
        assert i2nFc.getArguments().get(0).getExpressionKind() == Expression.EXPR;
        Expr args = (Expr)i2nFc.getArguments().get(0);
        ExpressionList attribs = new DefaultExpressionList();
        for(ExpressionListIterator eli=args.getSequence().listIterator(); eli.hasNext(); )
        {
            Expression curr = eli.next();
            // The loop stops at the first non-attribute, so later attributes stay in the call.
            if(isAttribute(curr)==false)
                break;   // only leading attributes are moved
            attribs.add(curr);
            eli.remove();
        }
        
        // Without leading attributes the call is left unchanged and null is returned.
        if(attribs.size() != 0)
        {
            attribs.add(i2nFc); // last in the sequence
            return new Expr(attribs);
        }
        
        return null;
    }

    /*
     * Evaluates a sa:i2av call.
     * 
     * Literals and atomic values are combined into string literals and fn:concat
     * calls where possible. Returns the replacement expression, <code>i2avFc</code>
     * if it was changed in place, or null if no simplification is possible.
     */
    Expression evali2av( FunctionCall i2avFc, boolean force ) throws XQueryException
    {
        // Example: i2av(("x=", $v)), with $v an xs:integer occurring exactly once, becomes
        // fn:concat("x= ", xs:string($v)). Adjacent literals merge into one string, a space
        // separates adjacent atomic values, and non-strings are wrapped in xs:string.
        assert i2avFc.hasArguments() && i2avFc.getArguments().size() == 1;

        ExpressionList i2avFcArgs = i2avFc.getArguments();
        // The flag is restored on the rebuilt argument when nothing can be reduced.
        boolean tryNorm = i2avFc.getTryNormalization();
        ExpressionList args = new DefaultExpressionList();
        // Nested sequences and nested i2av calls are flattened first, so each item below is a
        // single value.
        expandI2avExps(args, i2avFcArgs);
        if(args.size() == 0)
        {
            return LiteralString("");
        }
        
        // For a single item, QNames, xmlquery calls and FLWORs ending in xmlquery are converted to
        // strings, and an optional single value is returned as it is.
        if( args.size() == 1 )
        {
            Expression arg = args.get(0);
            
            // Only for database type 3 is the argument first moved into an xmlquery call when
            // possible.
            if(_nv._extractorConnection.getSession().databaseType == 3)
            {
                Expression xmlquery = _nv.moveSequenceIntoXMLQuery(arg, true);
                if( xmlquery != null )
                {
                    arg = xmlquery;
                }
            }

            if(isQName(arg))
            {
                return qnameToString(arg);
            }

            if( isXMLQuery(arg) )
            {
                // For an unbounded xmlquery result, databases other than type 1 get
                // fn:data(text{...}) around the return expression, so the items become the value
                // of one text node. The types of both the FLWOR and the call are cleared.
                if(Quantifier.unbounded(exprQuantifier(arg)))
                {
                    FLWORExpr xmlqueryArg = (FLWORExpr) ((FunctionCall)arg).getArguments().get(0);
                    if (_nv._extractorConnection.getSession().databaseType != 1)
                    {
                        xmlqueryArg.setReturnExpression(
                            newFc(BuiltInFunctions.FN_DATA, new CompTextConstructor(
                                xmlqueryArg.getReturnExpression())));
                    }
                    xmlqueryArg.setXQType(null);
                    arg.setXQType(null);
                }
                return XsString(arg);
            }

            // A FLWOR whose return is an at-most-one xmlquery call gets xs:string inside its
            // return; i2avFc itself is returned to report an in-place change.
            if( arg.getExpressionKind()==Expression.FLWOR_EXPR &&
                isXMLQuery( ((FLWORExpr)arg).getReturnExpression() ) &&
                !Quantifier.unbounded( exprQuantifier(((FLWORExpr)arg)
                                                      .getReturnExpression()) ) )
            {
                ((FLWORExpr)arg).
                    setReturnExpression(
                        XsString(((FLWORExpr)arg).getReturnExpression()) );
                arg.setXQType(null);
                arg.setTryNormalization(true);
                return i2avFc;
            }
                    
            // An optional or single value needs no conversion; an empty one becomes the empty
            // string.
            int quant = exprQuantifier( arg );
            if(quant == Quantifier.ONE || quant == Quantifier.ZERO_OR_ONE)
            {
                if( _nv.isEmpty(arg) )
                    return LiteralString("");
                return arg;
            }
            if(isFunctionCall(arg, SqlConstants.QN_I2AV))
            {
                assert false : "already done by expandI2avExps??";
                return ((FunctionCall)arg).getArguments().get(0);
            }
            // A FLWOR returning an i2av call loses that inner call, since the outer i2av already
            // converts the values.
            if(arg.getExpressionKind()==Expression.FLWOR_EXPR && 
                isFunctionCall(((FLWORExpr)arg).getReturnExpression(), SqlConstants.QN_I2AV))
            {
                ((FLWORExpr)arg).
                    setReturnExpression(
                        ((FunctionCall)((FLWORExpr)arg).getReturnExpression()).getArguments().get(0));
                arg.setTryNormalization(true);

                return i2avFc;
            }

            // Any other single item with many values stays under i2av.
            return null;
        }

        // Literal text waiting to be added to concatArgs as one string literal.
        StringBuffer runningString = null;
        // Arguments of the fn:concat call being built.
        List concatArgs = new ArrayList();
        // Finished output items; empty text constructors among them mark boundaries without a
        // separating space.
        ExpressionList result = new DefaultExpressionList();
        // Whether the previous item produced an atomic value, which decides whether a space
        // precedes the next one.
        boolean lastWasAtomic = false;
        // Set when any QName or xmlquery call got an xs:string wrapper, which counts as a
        // reduction even if the item count is unchanged.
        boolean addedXsString = false;
        // condition under which the separating space before the next optional value is needed
        Expression runningCondition = null;
        
        int maxI = args.size();
        // Each item takes one of five branches: literal, forced optional atomic, concatenable
        // atomic, other atomic, or non-atomic.
        for(int i=0; i<maxI; i++)
        {
            Expression currArg = args.get(i);
            int quant = exprQuantifier(currArg);
            boolean string  = isString(currArg);
            
            // Database type 3 again tries to move the item into an xmlquery call.
            if (_nv._extractorConnection.getSession().databaseType == 3)
            {
                Expression xmlquery = _nv.moveSequenceIntoXMLQuery(currArg, true);
                if( xmlquery != null )
                {
                    currArg = xmlquery;
                }
            }
            
            if(isQName(currArg))
            {
                currArg = qnameToString(currArg);
                string = true;
                addedXsString = true;
            }
            else if(isXMLQuery(currArg))
            {
	            // Same handling as in the single-argument case, except that fn:data(text{...}) is
	            // added only for database type 3; afterwards the item counts as an optional
	            // string.
	            if( Quantifier.unbounded(exprQuantifier(currArg)) )
                {
                    FLWORExpr xmlqueryArg = (FLWORExpr) ((FunctionCall)currArg).getArguments().get(0);
                    if (_nv._extractorConnection.getSession().databaseType == 3)
                    {
                        xmlqueryArg.setReturnExpression(
                                newFc(BuiltInFunctions.FN_DATA, new CompTextConstructor(
                                        xmlqueryArg.getReturnExpression())));
                    }

                    xmlqueryArg.setXQType(null);
                    currArg.setXQType(null);
                }
                currArg = XsString(currArg);
                currArg.setParent(i2avFc);
                string = true;
                // xs:string of at most one item gives at most one string.
                quant = Quantifier.ZERO_OR_ONE;
                addedXsString = true;
            }

            boolean literal = currArg.getExpressionKind() == Expression.LITERAL;
            boolean atomicOrEmpty = ( isAtomic(currArg) || _nv.isEmpty(currArg) );
            // A FLWOR with order by or an unbounded result cannot be a concat operand.
            boolean flwor = (currArg.getExpressionKind() == Expression.FLWOR_EXPR) && 
                (((FLWORExpr) currArg).hasOrderByClause() ||
                 (quant == Quantifier.ZERO_OR_MORE) ||
                 (quant == Quantifier.ONE_OR_MORE));

            // An optional atomic can join the concat only when no atomic precedes it and it is
            // last or followed by an empty text node, because then no separator depends on whether
            // it exists.
            boolean zeroOrOneAtomicNotBetweenAtomics = atomicOrEmpty &&
                quant == Quantifier.ZERO_OR_ONE &&
                !lastWasAtomic &&
                (i == maxI - 1 || isEmptyTextNode(args.get(i+1)));

            // Literal branch. Example: i2av(("a", "b")) collects "a b" in runningString and
            // returns the literal "a b".
            if(literal && runningCondition == null)
            {
                // A space separates this literal from a pending preceding atomic.
                if( lastWasAtomic && !(concatArgs.isEmpty() && runningString == null) )
                {
                    runningString = addLiteralStringToStringBuffer(" ", runningString);
                }
                else if(!lastWasAtomic && result.size() > 0)
                {
                    // After a boundary, the pending concat is closed and an empty text constructor
                    // keeps the following items apart.
                    runningString = addLiteralStringToConcatArgs(concatArgs, runningString);
                    addConcatArgsToResult( result, concatArgs );
                    result.add( new CompTextConstructor(LiteralString("")) );
                }
                
                runningString = addLiteralStringToStringBuffer(
                    ((Literal)currArg).getCharacters(), runningString);
                lastWasAtomic = true;
            }
            else
            if(force                             &&
               atomicOrEmpty                     &&
               (quant == Quantifier.ONE || quant == Quantifier.ZERO_OR_ONE) &&
               !flwor                            &&
               result.size() == 0)
            {
                // A forced optional or single atomic while nothing has been emitted yet: the
                // separator before it is built from existence conditions.
                runningString = addLiteralStringToConcatArgs(concatArgs, runningString);

                Expression cond = null;
                // For an optional item a separator is needed if the item exists and an earlier
                // item does; runningCondition collects "some earlier optional item exists".
                if(quant == Quantifier.ZERO_OR_ONE)
                {
                    Expression thisArgCondition = FnExists(_nv.cloneAndMakeUnique(currArg));
                    if(runningCondition != null)
                    {
                        cond = new AndExpr(
                            _nv.cloneExpression(runningCondition), thisArgCondition);
                        runningCondition = new OrExpr( 
                            _nv.cloneExpression(runningCondition),
                            _nv.cloneAndMakeUnique(thisArgCondition));
                    }
                    else
                    {
                        if(lastWasAtomic)
                            cond = thisArgCondition;
                        runningCondition = _nv.cloneAndMakeUnique(thisArgCondition);
                    }
                }
                else
                {
                    // A required item needs a separator if any earlier optional item exists.
                    if(runningCondition != null)
                    {
                        cond = _nv.cloneExpression(runningCondition);
                        runningCondition = null;
                    }
                }
                
                if(cond != null)
                {
                    // for $d in 0 where cond return " " yields the space only when cond holds at
                    // run time.
                    concatArgs.add(newDummyFlwor(cond, null, LiteralString(" ")));
                }
                else
                {
                    if( lastWasAtomic )
                    {
                        concatArgs.add(LiteralString(" "));
                    }
                }
                
                concatArgs.add(currArg);
                
                lastWasAtomic = true;
            }
            else
            if(atomicOrEmpty &&
               (quant == Quantifier.ONE ||
               zeroOrOneAtomicNotBetweenAtomics) && !flwor )
            {
                // Concatenable atomic: non-string values get xs:string.
                if(!string)
                    currArg = XsString(currArg);

                // A space separates it from a pending preceding atomic.
                if(lastWasAtomic && !(concatArgs.isEmpty() && runningString == null))
                {
                    runningString = addLiteralStringToStringBuffer(" ", runningString);
                }
                
                runningString = addLiteralStringToConcatArgs(concatArgs, runningString);

                // After a boundary, the pending concat is closed and a boundary marker added.
                if(!lastWasAtomic && result.size() > 0)
                {
                    addConcatArgsToResult( result, concatArgs );
                    result.add( new CompTextConstructor(LiteralString("")) );
                }

                concatArgs.add(currArg);
                lastWasAtomic = true;
                runningCondition = null;
            }
            else
            if(atomicOrEmpty)
            {
                // An atomic value that cannot be concatenated (optional in the middle, unbounded,
                // or an ordered FLWOR): pending parts are emitted and the item is added on its
                // own.
                runningString = addLiteralStringToConcatArgs(concatArgs, runningString);
                addConcatArgsToResult( result, concatArgs );

                if(!lastWasAtomic && result.size() > 0)
                    result.add( new CompTextConstructor(LiteralString("")) );

                result.add(currArg);
                lastWasAtomic = true;
                runningCondition = null;
            }
            else
            {
                // A non-atomic item other than an empty text constructor makes the reduction
                // impossible; the flattened arguments are put back and null is returned.
                if( !isEmptyTextNode(currArg) )
                {
                    if( args.size() > 1 )
                    {
                        Expression argument = new Expr(args);
                        argument.setTryNormalization(tryNorm);
                        i2avFc.setArguments(DefaultExpressionList.create(argument));
                    }
                    else
                    {
                        i2avFc.setArguments(args);
                        args.setOwningExpression(i2avFc);
                        args.get(0).setTryNormalization(tryNorm);
                    }
                    assert CheckParentsVisitor.checkExpression(i2avFc);
                    return null;
                }
                // An empty text node is dropped but acts as a boundary: no space is inserted
                // before the next atomic.
                lastWasAtomic = false;
                runningCondition = null;
            }
        }
        // Pending pieces are flushed after the last item.
        runningString = addLiteralStringToConcatArgs(concatArgs, runningString);
        addConcatArgsToResult( result, concatArgs );
        
        assert( runningString == null );
        assert( concatArgs.isEmpty() );
        assert( result.size() > 0 );

        // The same number of items and no added xs:string means nothing got shorter; the flattened
        // arguments are still written back into the call.
        if( result.size() == args.size() && addedXsString==false)
        {
            // Nothing reduced
            if( args.size() > 1 )
            {
                Expression argument = new Expr(args);
                argument.setTryNormalization(tryNorm);
                i2avFc.setArguments(DefaultExpressionList.create(argument));
            }
            else
            {
                i2avFc.setArguments(args);
                args.setOwningExpression(i2avFc);
                args.get(0).setTryNormalization(tryNorm);
            }
            assert CheckParentsVisitor.checkExpression(i2avFc);
            return null;
        }
        
        // A single result, a literal or a concat call, replaces the i2av call.
        if( result.size()==1 )
        {
            assert isAtomic(result.get(0));
            assert CheckParentsVisitor.checkExpression(result.get(0));
            return result.get(0);
        }

        // Several results stay under i2av as one sequence; returning the call reports the change.
        i2avFc.setArguments( DefaultExpressionList.create( new Expr(result) ) );
        i2avFc.getArguments().setOwningExpression(i2avFc);
        assert( isAtomic(i2avFc) );
        assert CheckParentsVisitor.checkExpression(i2avFc);
        return i2avFc;
    }

    /**
     * Wraps xs:string() around <code>arg</code>, or, for nested FLWORs,
     * around the innermost return expression.
     */
    private Expression qnameToString(Expression arg) throws XQueryException
    {
        // Example: for $x in X return for $y in Y return $q becomes for $x in X return for $y in Y
        // return xs:string($q). Every FLWOR on the way is marked for retyping and renormalization,
        // and the outermost FLWOR is returned.
        if(arg.getExpressionKind() == Expression.FLWOR_EXPR)
        {
            Expression origArg = arg;
            FLWORExpr lastFLWOR=null;
            while(arg.getExpressionKind() == Expression.FLWOR_EXPR)
            {
                lastFLWOR = (FLWORExpr)arg;
                lastFLWOR.setXQType(null);
                lastFLWOR.setTryNormalization(true);
                arg = lastFLWOR.getReturnExpression();
            }
            arg = XsString(arg);
            lastFLWOR.setReturnExpression(arg); 
            arg = origArg;
        }
        else
        {
            arg = XsString(arg);
        }
        return arg;
    }

    /**
     * returns true if the expression <code>expression</code>
     * is a text constructor without content or with an empty string literal.
     */
    private boolean isEmptyTextNode(Expression expression) throws XQueryException
    {
        // A text constructor with null content counts as empty too.
        return
        expression.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR
        && (((CompTextConstructor)expression).getExpression() == null ||
            (((CompTextConstructor)expression).getExpression().getExpressionKind() == Expression.LITERAL &&
          ((Literal)((CompTextConstructor)expression).getExpression()).getCharacters().length() == 0));
    }

    /**
     * Adds concat-expression if more than one expr in <code>concatArgs</code>.
     * Adds the expression as single node if only one expr in <code>concatArgs</code>.
     * Clears <code>concatArgs</code>.
     * if concatArgs is empty then this method does nothing.
     */
    private void addConcatArgsToResult(ExpressionList result, List concatArgs) throws XQueryException
    {
        if(concatArgs.isEmpty())
            return;
        if( concatArgs.size() > 1 )
        {
            // fn:concat is looked up with the actual number of arguments.
            FunctionDecl[] fd = _nv.staticContext.getFunction(
                new QName("fn","concat","http://www.w3.org/2005/xpath-functions"),
                concatArgs.size() );
            result.add(FunctionDecl.createFunctionCall(
                           fd, new DefaultExpressionList(concatArgs)));
        }
        else
        {
            result.add( (Expression)concatArgs.get(0) );
        }
        // The caller's list is emptied so that the next concat starts fresh.
        concatArgs.clear();
    }

    /**
     * Adds the <code>currString</code> to the list <code>concatArgs</code> as a string literal.
     * Returns null
     */
    private StringBuffer addLiteralStringToConcatArgs(List concatArgs, StringBuffer currString)
        throws XQueryException
    {
        if( currString != null )
            concatArgs.add(LiteralString( currString.toString() ));
        // Always null, so callers reset their buffer in the same assignment.
        return null;
    }

    /**
     * Allocates a StringBuffer if needed and adds <code>value</code> to <code>currString</code>.
     */
    private StringBuffer addLiteralStringToStringBuffer(String value, StringBuffer currString)
        throws XQueryException
    {
        if( currString == null )
            currString = new StringBuffer();
        currString.append(value);
        return currString;
    }
    
    /**
     * Flattens nested sequences and nested i2av calls of <code>el</code>
     * into <code>expEl</code>.
     */
    private void expandI2avExps(ExpressionList expEl, ExpressionList el)
    {
        // Example: i2av((a, (b, sa:i2av(c)))) flattens to [a, b, c]; items are appended to expEl
        // in order.
        ExpressionIterator it = el.iterator();
        while(it.hasNext())
        {
            Expression curr = it.next();
            if(curr.getExpressionKind() == Expression.EXPR)
            {
                expandI2avExps(expEl, ((Expr)curr).getSequence());
            }
            else
            if(isFunctionCall(curr, SqlConstants.QN_I2AV))
            {
                expandI2avExps(expEl, ((FunctionCall)curr).getArguments());
            }
            else
            {
                expEl.add(curr);
            }
        }
        return;
    }

    /**
     * Creates fn:data(<code>arg</code>).
     */
    private FunctionCall FnData(Expression arg) throws XQueryException
    {
        return newFc(BuiltInFunctions.FN_DATA, arg);
    }
    
    /**
     * Creates fn:exists(<code>arg</code>).
     */
    private FunctionCall FnExists(Expression arg) throws XQueryException
    {
        return newFc(BuiltInFunctions.FN_EXISTS, arg);
    }

    /**
     * Creates fn:not(<code>arg</code>).
     */
    private FunctionCall FnNot(Expression arg) throws XQueryException
    {
        return newFc(BuiltInFunctions.FN_NOT, arg);
    }

    /**
     * Creates xs:string(<code>arg</code>).
     */
    private FunctionCall XsString(Expression arg) throws XQueryException
    {
        return newFc(BuiltInFunctions.XS_STRING, arg);
    }

    /**
     * Returns sa:i2av(<code>arg</code>).
     */
    private FunctionCall QnI2av(Expression arg) throws XQueryException
    {
        // Unlike newFc(QName, ...), this looks up all declarations of i2av without giving an
        // arity.
        return FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(
            SqlConstants.QN_I2AV),DefaultExpressionList.create(arg));
    }

    /**
     * Creates a new literal-integer.
     */
    private Literal LiteralInteger(String value) throws XQueryException
    {
        return new Literal(Literal.INTEGER, value);
    }

    /**
     * Creates a new literal-string.
     */
    private Literal LiteralString(String value) throws XQueryException
    {
        return new Literal(Literal.STRING, value);
    }
    
    /**
     * Creates a new "for" VarDecl on <code>expr</code>.
     */
    public VarDecl newForVar(Expression expr) throws XQueryException
    {
        assert expr != null;
        // Each call takes a fresh variable name from the NormalizeVisitor's generator.
        return new VarDecl(VarDecl.FOR, newQName(), expr);
    }

    /**
     * Creates a new call to a built-in function.
     * The assertion is made that <code>arg</code> is != null.
     */
    public static FunctionCall newFc(int builtInFunction, Expression arg) throws XQueryException
    {
        // Static because it needs only the static-context factory; the argument is asserted to be
        // non-null.
        assert arg != null;
        return
            StaticContext.createBuiltInFunctionCall(
            builtInFunction, DefaultExpressionList.create(arg));
    }

    /**
     * Creates a new call to the single-argument function <code>functionName</code>.
     */
    public FunctionCall newFc(QName functionName, Expression arg) throws XQueryException
    {
        assert arg != null;
        assert functionName != null;
        // The first declaration of arity one is used.
        FunctionDecl[] fd = _nv.staticContext.getFunction( functionName, 1 );
        return fd[0].createFunctionCall( DefaultExpressionList.create( arg ),
                _nv.staticContext );
    }
    
    /**
     * Creates a "for" VarDecl of a literal "0".
     */
    public VarDecl newDummyForVar() throws XQueryException
    {
        // Binding to the literal 0 gives exactly one iteration, so a FLWOR built on it evaluates
        // its where clause once and acts as a conditional.
        return newForVar(LiteralInteger("0"));
    }

    /**
     * Returns a FLWOR (with DUMMY for-clause) with <code>where</code>,
     * <code>order</code> and <code>returnExpr</code> inserted.
     */
    public FLWORExpr newDummyFlwor(Expression where, OrderByClause order,
        Expression returnExpr)
        throws XQueryException
    {
        // For example newDummyFlwor(cond, null, " ") yields " " when cond holds and the empty
        // sequence otherwise.
        return new FLWORExpr(DefaultExpressionList.create(newDummyForVar()),
            where, order, returnExpr);
    }

    /**
     * Returns a dummy FLWOR with a variable of type 2302 bound to a copy of <code>e</code>.
     */
    protected FLWORExpr CreateDummyLet(Expression e) throws XQueryException
    {
        return newDummyFLWOR(e, VarDecl.LET);
    }

    
    /**
     * Returns a dummy FLWOR with a "for" variable bound to a copy of <code>e</code>.
     */
    protected FLWORExpr newDummyFor(Expression e) throws XQueryException
    {
        return newDummyFLWOR(e, VarDecl.FOR);
    }
    
    /**
     * Returns a dummy FLWOR
     * <pre>
     *      flwor(varName([[e]]), varName))
     * </pre>
     */
    protected FLWORExpr newDummyFLWOR(Expression e, int varType) throws XQueryException
    {
        // The expression is cloned, so e stays where it is; the new FLWOR returns a reference to
        // its single variable.
        VarDecl var = new VarDecl(varType, newQName(), e.cloneExpression());
        FLWORExpr flwor =new FLWORExpr(DefaultExpressionList.create(var), null, null,
            var.createVarName());
        return flwor;
    }

    /**
     * Returns a QName with a newly generated variable name.
     */
    protected QName newQName() throws XQueryException
    {
        return new QName(_nv.vng.newVarName());
    }

    SubstituteVisitor hookupVisitor = null;
    
    /**
     * Substitutes the old "origExpr" expression in the "parent" with the
     * new expression "newExpr". So this gives:
     * <pre>
     * before:  |parent| -- |origExpr|
     * after:   |parent| -- |newExpr|
     * </pre>
     * no other expressions are changed by this method.
     */
    static void hookUpInParent(Expression parent, final Expression origExpr, final Expression newExpr)
        throws XQueryException
    {
        // Each expression visited below parent is compared by identity with origExpr; the match is
        // given newExpr as its substitute, and every other expression is registered as its own
        // substitute.
        class HookupVisitor extends SubstituteVisitor
            implements AllExpressionVisitor.Functor
        {
            private Expression startExpr = null;
            private Expression origExpr = null;
            private Expression newExpr = null;
            
            public HookupVisitor()
            {
                // The visitor serves as its own pre/post function.
                setPrePostFunction(this);
            }
            
            public Expression substitute(Expression expr) throws XQueryException
            {
                // Remembers the starting expression so that fPre can skip it.
                startExpr = expr;
                return super.substitute(expr);
            }

            public void reset()
            {
                startExpr = null;
                origExpr = null;
                newExpr = null;
            }
            
            public void setOrigExpr(Expression oe)
            {
                origExpr = oe;
            }
            
            public void setNewExpr(Expression ne)
            {
                newExpr = ne;
            }
                        
            public void fPre(Expression expression) throws XQueryException
            {
                if( expression == startExpr )
                    // skip if at start
                    return;
                
                if(expression == origExpr)
                    setSubstituteExpression(newExpr);
                else
                    setSubstituteExpression(expression);
            }
            
            public void fPost(Expression expression) throws XQueryException
            {
            }
        }
        
        HookupVisitor hookupVisitor = new HookupVisitor();
        hookupVisitor.setOrigExpr(origExpr);
        hookupVisitor.setNewExpr(newExpr);

        // The parent itself is never replaced, only its child.
        Expression s = hookupVisitor.substitute(parent);

        assert s==parent;
        // Asserted: newExpr is now a child of parent, which fails if origExpr was not found under
        // it.
        assert newExpr.getParent()==parent;
    }
    
    /**
     * Resets the tryNormalization flag and XQType for all expressions from parent to
     * <code>stopAt</code>.
     * 
     * In the "changed" retyping mode the types are only cleared upwards as long as
     * retyping shows that they change.
     */
    void resetTryNormAndXQType(Expression stopAt,
                               Expression origParent,
                               Expression origExpr,
                               XQType origT,
                               Expression newExpr) throws XQueryException
    {
        // newExpr is hooked into origParent unless it is already there or the replaced expression
        // was the parent itself.
        if (newExpr.getParent() != origParent && origParent != origExpr)
            hookUpInParent(origParent, origExpr, newExpr);
           
        // Changed-only mode: types are cleared upward only as long as retyping shows a different
        // type.
        if(forceRetype!=FORCERETYPE_NO && forceRetype!=FORCERETYPE_YES)
        {
             assert forceRetype==FORCERETYPE_CHANGED;
                        
             resetTryNormalization(newExpr);

             // Local modes for treating the ancestors: never clear, always clear, or clear while
             // the types change.
             final int NEVER=0, ALWAYS=1, CHANGED=2;
             int mode = CHANGED;
                
             XQType t1 = origT;
             XQType t2 = newExpr.getXQType();
             boolean doc = false;
             // An untyped new expression is typed now; a context-dependent one is typed from the
             // root.
             if( t2 == null && TypeVisitor.exprHasXQType(newExpr.getExpressionKind()))
             {
                 doc = dependsOnContext(newExpr, false);
                 t2 = getExprType( newExpr, doc ); // explicit retyping
             }
             // Typing from the root has already retyped every ancestor, so none needs clearing.
             if( doc==true )
             {
                 mode = NEVER;
             }
             else
             if( ( t1 == null && TypeVisitor.exprHasXQType(origExpr.getExpressionKind()) ) ||
                 ( t2 == null && TypeVisitor.exprHasXQType(newExpr.getExpressionKind()))
                 )
             {
                 // A missing type where one is expected means the types cannot be compared, so
                 // every ancestor is cleared.
                 mode = ALWAYS;
             }
             else
             if(t1 != null && t2 != null && compareXQTypes( t1, t2 ))
             {
                 // The same type before and after: ancestors keep their types and only get their
                 // flags set.
                 mode = NEVER;
             }
             else
             {
                 // A different type: ancestors are compared level by level, and a replaced
                 // variable declaration also has its references cleared.
                 mode = CHANGED;
                 if(newExpr.getExpressionKind()==Expression.VAR_DECL)
                  {
                      clearVarReferences((VarDecl)newExpr, true, false);
                  }
             }
             Expression x;
             int typeCount = 0;
             // Walks from origParent up to, but not including, stopAt; each level gets its
             // tryNormalization flag whatever the mode.
             for(x=origParent; x != stopAt && x != null; x=x.getParent())
             {
                 resetTryNormalization(x);
                 // After 5 retyped levels, or at an untyped expression, clear all types upwards.
                 if( mode == CHANGED &&
                     (typeCount >= 5 || ( x.getXQType()==null && 
                             !TypeVisitor.exprHasXQType(x.getExpressionKind()) )))
                 {
                     // After five compared levels, or at an ancestor that has no type and whose
                     // kind carries none, the rest is cleared without comparing.
                     mode = ALWAYS;
                 }
                 if( mode == ALWAYS)
                 {
                     clearXQType(x);
                 }
                 else
                 if(mode == CHANGED)
                 {
                     // The ancestor's type is saved and cleared before the context check, then
                     // retyped; an unchanged type stops the clearing further up.
                     typeCount++;
                     t1 = x.getXQType();
                     clearXQType(x); // needs to be cleared for dependsOnContext() to work.
                     doc = dependsOnContext( x, false );
                     if( doc!=false )
                     {
                         t2 = getExprType( x, true );
                         mode = NEVER;
                     }
                     else
                     {
                         t2 = getExprType(x, false);
                         if( t1!=null && t2!=null && compareXQTypes( t1, t2 ) )
                         {
                             mode = NEVER;
                         }
                         else
                         if( ( t1 == null && TypeVisitor.exprHasXQType(origExpr.getExpressionKind()) ) ||
                             ( t2 == null && TypeVisitor.exprHasXQType(newExpr.getExpressionKind()))
                             )
                         {
                             mode = ALWAYS;
                         }
                     }
                 }
             }
             // stopAt itself is flagged, and its type is cleared unless clearing has already
             // stopped.
             if( x != null )
             {
                 resetTryNormalization(x);
                 if( mode != NEVER)
                     clearXQType(x);
             }
             // Asserted: stopAt is origParent, one of its ancestors, or null.
             assert x == stopAt;
        }
        else
        {
            // YES and NO modes: every level from newExpr up to stopAt is flagged, and types are
            // cleared only in YES mode.
            newExpr.setTryNormalization(true);
            if(forceRetype==FORCERETYPE_YES)
                clearXQType(newExpr);
            
            Expression x;
            for(x=origParent; x != stopAt && x != null; x=x.getParent())
            {
                x.setTryNormalization(true);
                if(forceRetype==FORCERETYPE_YES)
                    clearXQType(x);
            }
    
            if(x != null)
            {
                x.setTryNormalization(true);
                if(forceRetype==FORCERETYPE_YES)
                   clearXQType(x);
            }
            assert x == stopAt;
        }
    }
    
    /**
     * Sets the <code>tryNormalization</code> flag for expr; for "for" variables
     * over a base collection the unidentified nodes of the parent are marked too.
     *@throws XQueryException 
     */
    private void resetTryNormalization(Expression expr) throws XQueryException
    {
        // A 'for' variable over a base collection also marks the unidentified nodes of its parent.
        expr.setTryNormalization(true);
        if( expr.getExpressionKind() == Expression.VAR_DECL &&
            expr.getParent() != null &&
            ((VarDecl)expr).isFor() &&
            isBaseCollection(((VarDecl)expr).getExpression()) )
        {
            setTryNormUnIdentNodes(expr.getParent());
        }
    }
    
    private boolean compareXQTypes( XQType t1, XQType t2 )
    {
        // Types with equal string forms are equal.
        if(t1.toString().equals(t2.toString()))
            return true;
        // Otherwise two concrete atomic simple types count as equal when they share the built-in
        // base type and the occurrence, for example two schema types both derived from xs:string,
        // each occurring exactly once.
        if( t1.isAtomic() && t2.isAtomic() &&
            !t1.isAbstract() && !t2.isAbstract() &&
            t1.isSimpleType() && t2.isSimpleType() &&
            t1.getBaseBuiltInTypeId() == t2.getBaseBuiltInTypeId() &&
            t1.getOccurrence() == t2.getOccurrence() )
        {
            // simple types with the same base type and occurrence are considered equal
            return true;
        }
        return false;
    }
    
    void clearXQType(Expression e) throws XQueryException
    {
        switch(e.getExpressionKind())
        {
        default:
            e.setXQType(null);
        }
        
        // Beyond e itself: a FLWOR clears its return chain recursively, a path clears every step
        // after the first, and a variable declaration clears its references.
        switch(e.getExpressionKind())
        {
        case Expression.FLWOR_EXPR:
            clearXQType(((FLWORExpr)e).getReturnExpression());
            break;
        case Expression.PATH_EXPR:
            { // the first step is left alone
                ExpressionList steps = ((PathExpr)e).getSteps();
                for(int i=1; i<steps.size(); i++)
                {
                    Expression step = steps.get(i);
                    clearXQType(step);
                }
            }
            break;
        case Expression.VAR_DECL:
            clearVarReferences((VarDecl)e, true, false);
            break;
        default:
            break;
        }
    }

    /**
     * Finds variable uses and clears the XQType for each of these and their parents.
     * Also sets tryNormalization flag if required.
     *@throws XQueryException 
     */
    void clearVarReferences(VarDecl curr, final boolean clearXQType, final boolean setRetryNorm) throws XQueryException
    {
        assert clearXQType || setRetryNorm;
        // The search starts at the declaration's parent; for a variable declared in a prolog it
        // starts one level above the prolog.
        Expression cp = curr.getParent();
        if(cp!=null)
        {
            if(cp.getExpressionKind()==Expression.PROLOG)
                cp = cp.getParent();
            assert CheckParentsVisitor.checkExpression(cp);
            {
                // References are matched by name ignoring the prefix, not by declaration, so every
                // same-named reference under the start expression is treated.
                class ClearVarReferenceTypesVisitor extends AllExpressionVisitor
                {
                    private Expression _startAt;
                    private QName _varQName;
                    
                    ClearVarReferenceTypesVisitor(Expression startAt, VarDecl varDecl)
                    {
                        super();
                        _startAt = startAt;
                        _varQName = varDecl.getName();
                    }
                    
                    public void visit(VarName varName) throws XQueryException
                    {
                        if(varName.getName().equalsIgnorePrefix(_varQName))
                        {
                            clear(varName);
                        }
                    }

                    /**
                     * References inside xmlquery calls are not visited.
                     */
                    public void visit(FunctionCall fc) throws XQueryException
                    {
                        // don't descend into xmlquery calls
                        if( NormalizeVisitorUtil.this.isXMLQuery(fc) )
                        {
                            return;
                        }
                        else
                        {
                            super.visit( fc );
                        }
                    }
     
                    /**
                     * From each reference up to, but excluding, the start expression, types are
                     * cleared and flags set as requested.
                     */
                    private void clear(Expression expression) throws XQueryException
                    {
                        if(clearXQType)
                            expression.setXQType(null);

                        if(setRetryNorm)
                            expression.setTryNormalization(true);
                        
                        for(Expression parent=expression.getParent();
                            parent != null && parent != _startAt;
                            parent = parent.getParent())
                        {
                            assert parent != expression : "shouldn't be revisiting the original expression";
                            if(clearXQType)
                                NormalizeVisitorUtil.this.clearXQType(parent);
                            // An enclosing variable declaration not yet flagged is flagged and has
                            // its own references processed; because the flag is set first, a
                            // declaration is not processed twice this way.
                            if( parent.getExpressionKind() == Expression.VAR_DECL &&
                                setRetryNorm && !parent.getTryNormalization() )
                            {
                                parent.setTryNormalization(true);
                                NormalizeVisitorUtil.this.clearVarReferences((VarDecl) parent, clearXQType, setRetryNorm);
                            }
                            if(setRetryNorm)
                                parent.setTryNormalization(true);
                        }
                    }
                }

                ClearVarReferenceTypesVisitor clearVarReferenceTypesVisitor =
                    new ClearVarReferenceTypesVisitor(cp, curr);
                cp.accept(clearVarReferenceTypesVisitor);
            }
        }
    }
    
    /**
     * Removes, and returns, external variable declared in <code>wheretolook</code> whose
     * expression equals <code>whatToLookFor</code>.
     * Null is returned if the variable cannot be found.
     */
    protected static VarDecl RemoveExtvar(
            ExpressionList wheretolook, VarName whatToLookFor)
        throws XQueryException
    {
        // Edits wheretolook: the first 'let' whose value equals the reference is removed and
        // returned.
        for(int i = 0; i < wheretolook.size(); i++)
        {
            VarDecl current = (VarDecl)wheretolook.get(i);
            assert current.isLet();

            Expression e1 = current.getExpression();
            
            if(e1.equalsExpression(whatToLookFor))
            {
                wheretolook.remove(current);
                return current;
            }
        }
        return null;
    }
    
    /*
     * Typing statistics
     */
    private int calls     = 0;
    /**
     * Counted in getExprType(Expression, boolean): attempts when typing is needed, rootFailed and
     * exprFailed per kind of failure, and successes when a type results; logCounters prints them.
     */
    private int attempts  = 0;
    private int rootFailed= 0;
    private int exprFailed= 0;
    private int successes = 0;
    
    /**
     * Logs the typing statistics to the extractor log.
     */
    void logCounters()
    {
        _nv.extractorlogger.log("extractor Typing statistics:\n   Calls:" + calls + "\n   Attempts:" + attempts +
            "\n   Successes:" + successes +
            "\n   rootFailed:" + rootFailed +
            "\n   exprFailed:" + exprFailed);
    }

    
    /**
     * Returns the type of <code>expr</code>, typing it if it has none yet.
     */
    XQType getExprType( Expression expr ) throws XQueryException
    {
    	XQType currType = expr.getXQType();
        // Kinds that never carry a type return their stored value, normally null, without any
        // typing.
        if (currType == null && TypeVisitor.exprHasXQType(expr.getExpressionKind()))
            return getExprType( expr, dependsOnContext(expr, false) );
        return currType;
    }

    /**
     * Returns XQType quantifier for <code>ex</code>.
     * Falls back to analysing the expression if no type is available.
     * @throws XQueryException 
     */
    protected int exprQuantifier(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex);
        // No type, or the 'none' type, falls back to the NormalizeVisitor's structural analysis.
        if (isInvalidType( xqType, ex ))
        {
            _nv.log("exprQuantifier-typing from xqType(" + xqType + ") not possible:expr:",ex);
            return _nv.exprQuantifierFromExpr(ex);
        }
        return xqType.quantifier();
    }

    /**
     * Returns true if xqType returned for <expr> is atomic
     * @throws XQueryException 
     */
    public boolean isAtomic(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex);
        if( isInvalidType( xqType, ex ) )
        {
            _nv.log("isAtomic-typing from xqType (" + xqType + ") not possible:expr:",ex);
            return _nv.isAtomicFromExpr(ex);
        }
        // The function is applied to each leaf (single or node) type, and composite types are
        // walked with forEach2; a leaf counts when it is xs:anySimpleType or atomic.
        XQType.BooleanFunction f = new XQType.BooleanFunction()
        {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                    return type.isXsAnySimpleType() || type.isAtomicType();
                else
                    return type.forEach2(this);
            }
        };
        boolean typeIsAtomic = xqType.forEach2(f);
        return typeIsAtomic ;
    }
    
    /**
     * Checks for null-return or "none" type.
     *@throws XQueryException 
     */
    private boolean isInvalidType( XQType xqType, Expression ex ) throws XQueryException
    {
        return xqType == null || xqType.isNone();
    }
    
    /**
     * Returns xqType of <expr> is text
     *@throws XQueryException 
     */
    public boolean isText(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex);
        if( isInvalidType( xqType, ex ))
        {
            _nv.log("isText-typing from xqType(" + xqType + ") not possible:expr:",ex);
            return _nv.isTextFromExpr(ex);
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    return type.isText();
                }
                else
                    return type.forEach2(this);
            }
        };
        boolean typeIsText = xqType.forEach2(f);
        return typeIsText ;
    }
    
    /**
     * Returns true if the Expression <code>ex</code> can
     * be text-node.
     *@throws XQueryException 
     */
    public boolean canbeText(Expression ex) throws XQueryException
    {
        // Unlike isText, both the top level and nested composites are walked with forSome.
        XQType xqType = getExprType(ex);
        if( isInvalidType( xqType, ex) )
        {
            _nv.log("isNode-typing from xqType(" + xqType + ") not possible:expr:",ex);
            return _nv.canbeTextFromExpr(ex);
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    return type.isText();
                }
                else
                    return type.forSome(this);
            }
        };
        boolean typeIsText = xqType.forSome(f);
        return typeIsText;
    }

    /**
     * Returns xqType of <expr> is node
     *@throws XQueryException 
     */
    public boolean isNode(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex);
        if( isInvalidType( xqType, ex ))
        {
            _nv.log("isNode-typing from xqType(" + xqType + ") not possible:expr:",ex);
            return _nv.isNodeFromExpr(ex);
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    return type.isNode();
                }
                else
                    return type.forEach2(this);
            }
        };
        boolean typeIsNode = xqType.forEach2(f);
        return typeIsNode;
    }

    /**
     * Returns xqType of <expr> is Boolean
     *@throws XQueryException 
     */
    public boolean isBoolean(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex);
        if( isInvalidType( xqType, ex ))
        {
            _nv.log("isBoolean-typing from xqType(" + xqType + ") not possible:expr:",ex);
            return _nv.isBooleanFromExpr(ex);
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    return type.isXsBoolean();
                }
                else
                    return type.forEach2(this);
            }
        };
        boolean typeIsBoolean = xqType.forEach2(f);
        return typeIsBoolean;
    }

    /**
     * Is Number
     * @throws XQueryException 
     */
    public boolean isNumeric(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex);
        if (isInvalidType( xqType, ex ))
        {
            _nv.log("isNumeric-typing from xqType(" + xqType + ") not possible:expr:",ex);
            return _nv.isNumericFromExpr(ex);
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    // A node type does not count even if it reports numeric.
                    return type.isNumeric() && !type.isNode();
                }
                else
                    return type.forEach2(this);
            }
        };
        boolean typeIsNumeric = xqType.forEach2(f);
        return typeIsNumeric;
    }

    /**
     * Is String
     */
    public boolean isString(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex);
        if (isInvalidType( xqType, ex ))
        {
            _nv.log("isString-typing from xqType(" + xqType + ") not possible:expr:",ex);
            return _nv.isStringFromExpr(ex);
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    return type.isXsString() && !type.isNode();
                }
                else
                    return type.forEach2(this);
            }
        };
        boolean typeIsString = xqType.forEach2(f);
        return typeIsString;
    }
    
    /**
     * Is String or untypedatomic
     */
    public boolean isStringOrUntypedAtomic(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex);
        if (isInvalidType( xqType, ex ))
        {
            _nv.log("isString-typing from xqType(" + xqType + ") not possible:expr:",ex);
            return _nv.isStringOrUntypedFromExpr(ex);
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    // Strings and untyped atomic values both count; nodes do not.
                    return (type.isXsString() || type.isXdtUntypedAtomic()) && !type.isNode();
                }
                else
                    return type.forEach2(this);
            }
        };
        boolean typeIsStringOrUntypedAtomic = xqType.forEach2(f);
        return typeIsStringOrUntypedAtomic;
    }

    /**
     * Is UntypedAtomic
     */
    public boolean isXdtUntypedAtomic(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex);
        if (isInvalidType( xqType, ex ) )
        {
            _nv.log("isXdtUntypedAtomic-typing from xqType(" + xqType + ") not possible:expr:",ex);
            return _nv.isXdtUntypedAtomicFromExpr(ex);
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    return type.isXdtUntypedAtomic() && !type.isNode();
                }
                else
                    return type.forEach2(this);
            }
        };
        boolean typeIsXdtUntypedAtomic = xqType.forEach2(f);
        return typeIsXdtUntypedAtomic;
    }

    public boolean isAttribute(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex);
        if (isInvalidType( xqType, ex ) )
        {
            _nv.log("isAttribute-typing from xqType(" + xqType + ") not possible:expr:",ex);
            return _nv.isAttributeFromExpr(ex);
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    return type.isAttribute();
                }
                else
                    return type.forEach2(this);
            }
        };
        boolean typeIsAttribute = xqType.forEach2(f);
        return typeIsAttribute;
    }

    /**
     * Can be UntypedAtomic
     */
    public boolean canBeXdtUntypedAtomic(Expression ex) throws XQueryException
    {
        XQType xqType = getExprType(ex); 
        if (isInvalidType( xqType, ex ) )
        {
            // Falls back without logging, using the same structural test as isXdtUntypedAtomic.
            return _nv.isXdtUntypedAtomicFromExpr(ex);
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    return type.isXdtUntypedAtomic() && !type.isNode();
                }
                else
                    return type.forEach2(this);
            }
        };
        // The top level uses forSome while nested composites use forEach2.
        boolean typeCanBeUntypedAtomic = xqType.forSome(f);
        return typeCanBeUntypedAtomic;
    }

    
    public boolean canBeDocumentNode(Expression ex) throws XQueryException 
    {
        XQType xqType = getExprType(ex);
        if (isInvalidType( xqType, ex))
        {
            _nv.log("isDocument-typing from xqType(" + xqType + ") not possible:expr:",ex);
            // Without a usable type this gives false rather than analysing the expression.
            return false;
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    return type.isDocument();
                }
                else
                    return type.forEach2(this);
            }
        };
        return xqType.forSome(f);

    }

    public boolean isQName(Expression ex) throws XQueryException 
    {
        XQType xqType = getExprType(ex);
        if (isInvalidType( xqType, ex))
        {
            _nv.log("isQName-typing from xqType(" + xqType + ") not possible:expr:",ex);
            // Without a usable type this gives false rather than analysing the expression.
            return false;
        }
        XQType.BooleanFunction f = new XQType.BooleanFunction() {
            public boolean f(XQType type) {
                if( (type instanceof XQSingleType) || (type instanceof XQNodeType) )
                {
                    return type.isXsQName() && !type.isNode();
                }
                else
                    return type.forEach2(this);
            }
        };
        boolean typeIsQName = xqType.forEach2(f);
        return typeIsQName;
    }

    /**
     * Retrieves the XQType of <code>expr</code>. If it is not set yet, the expression
     * is typed by the type visitor; if that fails, or if retyping from the root is
     * requested or the expression depends on the context, the root expression is typed.
     * @param expr Expression to find type to
     * @return Found type or <code>null</code>
     */
    XQType getExprType( Expression expr, boolean exprDependsOnContext ) throws XQueryException
    {
        calls++;
    	XQType currType = expr.getXQType();
        if (currType == null && TypeVisitor.exprHasXQType(expr.getExpressionKind()))
        {
            attempts++;
            // Local typing is tried only when root retyping is not requested and the expression
            // does not depend on the context; otherwise typing goes straight to the root.
            if( retypeFromRoot==false && exprDependsOnContext==false )
            {
                try
                {
                    typeVisitor.typeExpression(expr);
                    lastTVException = null;
                }
                catch(XQueryException typingError)
                {
                    // The failure is remembered for doInitialTyping. Cached types from expr up to
                    // the root are cleared and the root typed again; a failure there is only
                    // counted.
                    lastTVException = typingError;
                    exprFailed++;
                    expr.setXQType(null);
                    Expression rootExpr = null;
                    for(rootExpr=expr; rootExpr.getParent()!= null; rootExpr=rootExpr.getParent())
                    {
                        rootExpr.setXQType(null);
                    }
                    try
                    {
                        typeVisitor.typeExpression(rootExpr);
                    }
                    catch(XQueryException xqe)
                    {
                        rootFailed++;
                    }
                }
            }
            else
            {
                // Clears the types along the whole path from expr to the root and types the root;
                // expr's type is then read back below.
                Expression rootExpr = null;
                for(rootExpr=expr; rootExpr.getParent()!= null; rootExpr=rootExpr.getParent()) {
                    rootExpr.setXQType(null);
                }
                try {
                    typeVisitor.typeExpression(rootExpr);
                    lastTVException = null;
                }
                catch(XQueryException xqe)
                {
                    rootFailed++;
                    lastTVException = xqe;
                }
            }
            // Null if neither attempt produced a type.
            currType = expr.getXQType(); // fetch type from the TypeVisitor
            if (currType != null)
            {
                successes++;
            }
        }
        return currType;
    }
    
    /**
     * Returns the base built-in type id for <code>type</code>, or 0 for null.
     */
    int getBaseBuiltInTypeId(XQType type)
    {
        // Null maps to 0; schema types give their base built-in id, other types their built-in
        // atomic id.
        if( type == null )
            return 0;
        if( type instanceof XQSchemaType )
            return ((XQSchemaType)type).getBaseBuiltInTypeId();
        else
            return type.getBuiltInAtomicTypeId();
    }
    
    /**
     * Returns <code>false</code> for the type ids -3 to 0 and <code>true</code>
     * for the type ids 1 to 44.
     */
    boolean isSimpleAtomic(int type)
    {
        switch(type)
        {
        case -3:
        case -2:
        case -1:
        case  BuiltInType.XDT_ANYATOMICTYPE:
            return false;
        case  BuiltInType.XDT_UNTYPEDATOMIC:
        case  BuiltInType.XS_STRING:
        case  BuiltInType.XS_NORMALIZEDSTRING:
        case  BuiltInType.XS_TOKEN:
        case  BuiltInType.XS_LANGUAGE:
        case  BuiltInType.XS_NMTOKEN:
        case  BuiltInType.XS_NAME:
        case  BuiltInType.XS_NCNAME:
        case  BuiltInType.XS_ID:
        case BuiltInType.XS_IDREF:
        case BuiltInType.XS_ENTITY:
        case BuiltInType.XS_FLOAT:
        case BuiltInType.XS_DOUBLE:
        case BuiltInType.XS_DECIMAL:
        case BuiltInType.XS_INTEGER:
        case BuiltInType.XS_NONPOSITIVEINTEGER:
        case BuiltInType.XS_NEGATIVEINTEGER:
        case BuiltInType.XS_LONG:
        case BuiltInType.XS_INT:
        case BuiltInType.XS_SHORT:
        case BuiltInType.XS_BYTE:
        case BuiltInType.XS_NONNEGATIVEINTEGER:
        case BuiltInType.XS_UNSIGNEDLONG:
        case BuiltInType.XS_UNSIGNEDINT:
        case BuiltInType.XS_UNSIGNEDSHORT:
        case BuiltInType.XS_UNSIGNEDBYTE:
        case BuiltInType.XS_POSITIVEINTEGER:
        case BuiltInType.XS_DURATION:
        case BuiltInType.XDT_YEARMONTHDURATION:
        case BuiltInType.XDT_DAYTIMEDURATION:
        case BuiltInType.XS_DATETIME:
        case BuiltInType.XS_DATE:
        case BuiltInType.XS_TIME:
        case BuiltInType.XS_GYEARMONTH:
        case BuiltInType.XS_GYEAR:
        case BuiltInType.XS_GMONTHDAY:
        case BuiltInType.XS_GDAY:
        case BuiltInType.XS_GMONTH:
        case BuiltInType.XS_BOOLEAN:
        case BuiltInType.XS_BASE64BINARY:
        case BuiltInType.XS_HEXBINARY:
        case BuiltInType.XS_ANYURI:
        case BuiltInType.XS_QNAME:
        case BuiltInType.XS_NOTATION:
            return true;
        // An unknown id trips the assertion when assertions are enabled and otherwise gives false.
        default:
            assert false;
            return false;
        }
    }
    
    /**
     * Returns <b>true</b> if <b>e</b> is a call to <code>functionName</code>,
     * if not, <b>false</b> is returned.
     */
    public static boolean isFunctionCall(Expression e, QName functionName)
    {
        assert functionName != null;
        // Names are compared with equalsIgnorePrefix, so the prefix used in the query does not
        // matter; null or non-call expressions give false.
        if( (e!=null) && (e.getExpressionKind() == Expression.FUNCTION_CALL) )
            return ((FunctionCall)e).getName().equalsIgnorePrefix(functionName);
        else
            return false;
    }
    
    /**
     * Removes the order by clause of every FLWOR in expr, inner ones first because children are
     * visited before the check, and returns expr if any was removed, else null.
     */
    Expression removeOrderBy(Expression expr) throws XQueryException
    {
        class RemoveOrderByVisitor extends AllExpressionVisitor
        {
            private boolean removedOrderBy = false;
            private Expression startAt;
            
            RemoveOrderByVisitor(Expression startAt)
            {
                this.startAt = startAt;
            }
            
            public void visit(FLWORExpr flwor) throws XQueryException
            {
                super.visit(flwor);
                Expression obc = flwor.getOrderByClause();
                if (obc != null)
                {
                    flwor.setOrderByClause(null);
                    removedOrderBy = true;
                    // The walk only feeds the assertion that the FLWOR lies under startAt.
                    Expression current = flwor;
                    while (current != null && current != startAt) {
                        current = current.getParent();
                    }
                    assert current == startAt;
                }
            }

            public boolean getRemovedOrderBy()
            {
                return removedOrderBy;
            }
        }

        RemoveOrderByVisitor robv = new RemoveOrderByVisitor(expr);
        expr.accept(robv);
        return robv.getRemovedOrderBy() ? expr : null;
    }
    
    void setTryNormUnIdentNodes(Expression expr) throws XQueryException
    {
        // One visitor is created lazily and reused; it is configured with expr before it walks
        // expr.
        if( setTryNormUnIdentNode==null)
            setTryNormUnIdentNode = new SetTryNormUnIdentNodes();

        setTryNormUnIdentNode.setTryNormUnIdentNodes(expr);

        expr.accept( setTryNormUnIdentNode );
    }
    
    /**
     * Gives every sort-group name used in <code>expr</code> a newly generated name;
     * equal old names get equal new names.
     * Returns true if any sort-group call was found.
     */
    boolean renameSortGroups(Expression expr) throws XQueryException
    {
        // Example: two calls sa:sortgroup("g") and one call sa:sortgroup("h") receive names n1, n1
        // and n2 from the generator; each call of renameSortGroups starts a fresh mapping.
        class RenameSortGroupVisitor extends AllExpressionVisitor
        {
            private boolean renamed = false;
            private VarNameGenerator vng = null;
            private HashMap newSortGroupNames = new HashMap();
            
            public RenameSortGroupVisitor(VarNameGenerator vng)
            {
                this.vng = vng;
            }
            
            /**
             * visit(FunctionCall) does not call super.visit, so arguments of function calls are
             * not searched; the first argument of a sort-group call is expected to be a literal.
             */
            public void visit(FunctionCall fc)
            {
                if(fc.getName().equalsIgnorePrefix(SqlConstants.QN_SORTGROUP))
                {
                    renamed = true;
                    String oldName = ((Literal)(fc.getArguments().get(0))).getCharacters();
                    String newName = (String)newSortGroupNames.get(oldName);
                    if( newName == null )
                    {
                        newName = vng.newVarName();
                        newSortGroupNames.put(oldName, newName);
                    }
                    ((Literal)(fc.getArguments().get(0))).setCharacters(newName);
                }
            }

            public boolean getRenamed()
            {
                return renamed;
            }
        }

        RenameSortGroupVisitor rsgv = new RenameSortGroupVisitor(_nv.vng);
        expr.accept( rsgv );
        return rsgv.getRenamed();
    }
    
    private SubstituteVisitor clearExprXQTypeVisitor = null;

    /**
     * Clears XQType for <code>expr</code> and its direct sub-expressions.
     */
    public void clearExprXQType(Expression expr) throws XQueryException
    {
        // The visitor is created once and reused for later calls.
        if(clearExprXQTypeVisitor == null)
        {
            class ClearExprXQTypeVisitor extends SubstituteVisitor
                                   implements AllExpressionVisitor.Functor
            {
                private Expression startExpr = null;
                
                public ClearExprXQTypeVisitor()
                {
                    setPrePostFunction(this);
                }
                
                public Expression substitute(Expression expr) throws XQueryException
                {
                    startExpr = expr;
                    return super.substitute(expr);
                }
                            
                /**
                 * Direct children of the start expression get their types cleared; deeper
                 * expressions are registered as their own substitutes.
                 */
                public void fPre(Expression expression) throws XQueryException
                {
                    if( expression == startExpr )
                    {
                        // skip if at start
                        return;
                    }
                    if( expression.getParent()==startExpr )
                    {
                        expression.setXQType(null);
                    }
                    else
                        setSubstituteExpression(expression);
                }
                
                public void fPost(Expression expression) throws XQueryException
                {
                }
            }
            clearExprXQTypeVisitor = new ClearExprXQTypeVisitor();
        }
        expr.setXQType(null);
        clearExprXQTypeVisitor.substitute(expr);
    }

   
    /**
     * Returns true if <code>expr</code> is a "base collection", i.e. a normalized fn:data call
     * or a table, external variable or xmlquery call of the SQL adaptor.
     * @param expr an expression
     * @return true if the expression meets the conditions described above, false otherwise.
     */
    boolean isBaseCollection(Expression expr) throws XQueryException
    {
        // Example: fn:data($t), with $t a 'for' variable over sa:table(...), qualifies, because $t
        // passes isNormalized when its binding is itself a base collection.
        if(expr.getExpressionKind()==Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expr;
            if( fc.getBuiltInFunction() == BuiltInFunctions.FN_DATA )
            {
                // A union type that is not numeric and has no common base type disqualifies
                // fn:data.
                XQType xqt = getExprType(expr);
                if( xqt != null &&
                    xqt.isUnion() &&
                    isNumeric(expr) == false &&
                    XQType.getCommonBaseType(xqt) == null )
                {
                    return false;   // doesn't qualify
                }
                
                assert xqt != null;
                // Otherwise fn:data qualifies exactly when its argument is normalized, ignoring
                // tryNormalization flags.
                return isNormalized(fc.getArguments().get(0), false);
            }
            else
            if( fc.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor") )
            {
                // These local names in the sql-adaptor namespace always qualify.
                if( (fc.getName().getLocalPart().equals("table") ) ||
                    (fc.getName().getLocalPart().equals("extvar") ) ||
                    (fc.getName().getLocalPart().equals("extVarInstance") ) ||
                    (fc.getName().getLocalPart().equals("extVarInstances") ) ||
                    (fc.getName().getLocalPart().equals("xmlquery") ) )
                {
                    return true;
                }
                // Any other sql-adaptor call qualifies when it is typed as zero or more SQL rows.
                if( fc.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor") &&
                    getExprType(fc) != null &&
                    getExprType(fc).equals(XQType.createSQlRowType().setOccurrence(Quantifier.ZERO_OR_MORE)) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines if <code>expr</code> depends on the context (use of context item,
     * axis steps or context-item functions).
     * Will descend into typed expressions if <code>descendIntoTypedExprs</code>
     * is set.
     */
    boolean dependsOnContext(Expression expr, final boolean descendIntoTypedExprs )
    {
        // The walk throws on the first context dependence; any XQueryException during the walk is
        // reported as true.
        class DependsOnContextItemVisitor extends AllExpressionVisitor
        {
            public boolean thisDescendIntoTypedExprs = false;
            
            /**
             * Typed parts are trusted unless descendIntoTypedExprs is set.
             */
            public void visit(ContextItemExpr ci) throws XQueryException
            {
                if(ci.getXQType() == null || thisDescendIntoTypedExprs)
                    throw AbortException.Singleton;
            }
            
            public void visit(AxisStep as) throws XQueryException
            {
                if( as.getXQType() == null || thisDescendIntoTypedExprs )
                    throw AbortException.Singleton;
            }

            /**
             * Only the first step of a path sees the outer context; later steps evaluate against
             * the previous step's result.
             */
            public void visit(PathExpr pe) throws XQueryException
            {
                if( pe.getXQType() == null || thisDescendIntoTypedExprs )
                {
                    // only the first step can depend on the outer context
                    ExpressionList steps = pe.getSteps();
                    Expression firstStep = steps.get(0);
                    firstStep.accept(this);
                }
            }

            /**
             * Predicates evaluate against the filtered items, so only the base expression is
             * checked.
             */
            public void visit(FilterExpr fe) throws XQueryException
            {
                if( fe.getXQType() == null || thisDescendIntoTypedExprs )
                {
                    Expression firstPart = fe.getExpression();
                    firstPart.accept(this);
                }
            }
            
            /**
             * Arguments are checked first; a context-item function then counts itself.
             */
            public void visit(FunctionCall fc) throws XQueryException
            {
                if( fc.getXQType() == null || thisDescendIntoTypedExprs )
                {
                    super.visit(fc);
                    if(fc.isContextItemFunction())
                        throw AbortException.Singleton;
                }
            }
        }
        
        // The visitor is cached, and its flag is set before every walk.
        if(dependsOnContextItemVisitor == null)
        {
            dependsOnContextItemVisitor = new DependsOnContextItemVisitor();
        }
        try
        {
            ((DependsOnContextItemVisitor)dependsOnContextItemVisitor).
                thisDescendIntoTypedExprs = descendIntoTypedExprs;
            expr.accept(dependsOnContextItemVisitor);
            return false;
        }
        catch(XQueryException xqe)
        {
            return true;
        }
    }


    /**
     * Copies the inherited namespaces of <code>parent</code> into the node
     * constructors of <code>expr</code> and resets their node ids.
     * Returns true if this was done.
     *@throws XQueryException 
     */
    boolean copyNodes( Expression parent, Expression expr ) throws XQueryException
    {
        // Atomic values contain no nodes to update.
        if( isAtomic(expr) )
            return false;
        // Nothing happens when parent has no enclosing element constructor.
        Map inheritedNs = getInheritedNamespaces(parent);
        if(inheritedNs != null)
        {
            resetNodeIdAndCopyInheritedNs(expr, inheritedNs);
            return true;
        }
        else
            return false;
    }

    /**
     * Returns the namespace context of the enclosing element constructor of
     * <code>expr</code>, climbing through FLWOR return expressions, sequences
     * and i2n calls. Returns null if there is none.
     *@throws XQueryException 
     */
    Map getInheritedNamespaces( Expression expr ) throws XQueryException
    {
        if( expr==null || expr.getParent()==null )
        {
            return null;
        }
        
        Expression parent = expr.getParent();
        // A FLWOR passes namespaces only to its return expression.
        if( parent.getExpressionKind() == Expression.FLWOR_EXPR )
        {
            // Only the return expression inherits the namespaces
            FLWORExpr flwor = (FLWORExpr) parent;
            if( flwor.getReturnExpression() == expr )
                return getInheritedNamespaces(parent);
            else
                return null;
        }
        if( parent.getExpressionKind() == Expression.EXPR ||
            parent.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR )
        {
            return getInheritedNamespaces(parent);
        }
        if( parent.getExpressionKind() == Expression.FUNCTION_CALL &&
            ((FunctionCall)parent).getName().equalsIgnorePrefix(SqlConstants.QN_I2N) )
        {
            return getInheritedNamespaces(parent);
        }
        if( parent.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR )
        {
            // The constructor's own map is returned as obtained, not copied here.
            return ((CompElemConstructor)parent).getNsContext();
        }
        if( parent.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR )
        {
            return ((DirElemConstructor)parent).getNsContext();
        }
        return null;
    }
    
    /**
     * Resets the normalization context of the constructors in <code>expr</code> and
     * inserts the namespaces from <code>inheritedNs</code> into the namespace context
     * of the element constructors.
     * @param expr the expression to process
     * @param inheritedNs map which carries namespace keys and declarations as values
     */
    void resetNodeIdAndCopyInheritedNs( Expression expr, final Map inheritedNs ) throws XQueryException
    {
        
        // Walks constructors reachable through sequences, FLWOR return expressions and i2n calls;
        // other expressions are not entered.
        class RniCins extends SubstituteVisitor
                          implements AllExpressionVisitor.Functor
        {
            Map inheritedNs;
            
            public RniCins(Map inheritedNs)
            {
                this.inheritedNs = inheritedNs;
                setPrePostFunction(this);
            }
            public void fPre(Expression e) throws XQueryException
            {
                switch( e.getExpressionKind() )
                {
                case Expression.COMP_ATTR_CONSTRUCTOR:
                case Expression.COMP_COMMENT_CONSTRUCTOR:
                case Expression.COMP_DOC_CONSTRUCTOR:
                case Expression.COMP_TEXT_CONSTRUCTOR:
                case Expression.COMP_PI_CONSTRUCTOR:
                    e.setNormalizationContext(null);
                    break;
                // Each element constructor gets a new map: the inherited entries with scope 0
                // turned into 1, then its own entries except those of scope 2. Example: inherited
                // {p:(0,p,u1)} and own {p:(2,p,u2), q:(1,q,u3)} give {p:(1,p,u1), q:(1,q,u3)}.
                // Every nested element constructor reached merges the same inheritedNs.
                case Expression.COMP_ELEM_CONSTRUCTOR:
                case Expression.DIR_ELEM_CONSTRUCTOR:
                    {
                        Map isn = new HashMap();
                        {
                            Set es = this.inheritedNs.entrySet();
                            Iterator it = es.iterator();
                            while( it.hasNext() )
                            {
                                Map.Entry me = (Map.Entry)it.next();
                                int scope = ((NamespaceContext.NamespaceDeclaration)me.getValue()).scope;
                                scope = scope==0 ? 1 : scope;
                                NamespaceContext.NamespaceDeclaration nsd = new NamespaceContext.NamespaceDeclaration(
                                    scope,((NamespaceContext.NamespaceDeclaration)me.getValue()).prefix,
                                    ((NamespaceContext.NamespaceDeclaration)me.getValue()).uri);
                                isn.put(me.getKey(), nsd);
                            }
                        }
                        Map elemNsDecls = null;
                        if( e.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR )
                            elemNsDecls = ((DirElemConstructor)e).getNsContext();
                        else
                            elemNsDecls = ((CompElemConstructor)e).getNsContext();
                        Iterator it = elemNsDecls.entrySet().iterator();
                        // the element's own declarations override the inherited ones, except scope 2
                        while( it.hasNext() )
                        {
                            Map.Entry me = (Map.Entry)it.next();
                            NamespaceContext.NamespaceDeclaration elemNs = (NamespaceContext.NamespaceDeclaration)me.getValue();
                            if( elemNs.scope != 2 )
                                isn.put( me.getKey(), elemNs );
                        }
                        if( e.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR )
                            ((DirElemConstructor)e).setNsContext( isn );
                        else
                            ((CompElemConstructor)e).setNsContext( isn );

                        // The normalization context is reset as well.
                        e.setNormalizationContext( null );
                        break;
                    }
                // simple pass-thru expressions
                case Expression.EXPR:
                case Expression.FLWOR_EXPR:
                    break;
                // i2n calls are entered; other calls are not.
                case Expression.FUNCTION_CALL:
                    if( ((FunctionCall)e).getName().equalsIgnorePrefix(SqlConstants.QN_I2N) )
                    {
                        e.setNormalizationContext(null);
                        break;
                    }
                    setSubstituteExpression(e);
                    break;
                default:
                    // don't descend further
                    setSubstituteExpression(e);
                }
            }
            
            
            public void fPost(Expression e) throws XQueryException
            {
                
            }

            /**
             * Only visits the return expression of a FLWOR.
             */
            public void visit(FLWORExpr flwor) throws XQueryException
            {
                // Only the return expression of a FLWOR is entered, so the constructors in
                // bindings and where clauses keep their state.
                flwor.getReturnExpression().accept(this);
                resetSubstitution();
            }

        }

        RniCins v = new RniCins(inheritedNs);
        expr.accept(v);
    }

    /**
     * Checks that all expressions with normalization rules in <code>expr</code> have
     * the tryNormalization flag <code>tryNormFlag</code>. xmlquery calls are skipped,
     * i2av and i2n calls are checked without descending.
     * @throws XQueryException 
     */
    boolean checkNormalizedFlag(Expression expr, final boolean tryNormFlag) throws XQueryException
    {
        // Verifies an invariant: every expression kind with normalization rules must carry exactly
        // tryNormFlag. The first mismatch trips an assertion when assertions are enabled and makes
        // the result false.
        class CheckIsNormalizedVisitor
                    extends SubstituteVisitor
                    implements AllExpressionVisitor.Functor
        {
            CheckIsNormalizedVisitor()
            {
                setPrePostFunction(this);
            }

            public void fPre(Expression e) throws AbortException, XQueryException
            {
                if(NormalizeVisitorUtil.isExprWithNormRules(e) && e.getTryNormalization()!=tryNormFlag)
                {
                    assert false : "Incorrect tryNormalization flag " + e;
                    throw AbortException.Singleton;
                }
            }
            
            public void fPost(Expression e) throws AbortException, XQueryException
            {
            }
            
            /**
             * xmlquery arguments are not checked; i2av and i2n calls are checked themselves
             * without entering their arguments.
             */
            public void visit( FunctionCall fc ) throws XQueryException
            {
                if( NormalizeVisitorUtil.this.isXMLQuery(fc) )
                    return;
                if (NormalizeVisitorUtil.isFunctionCall(fc, SqlConstants.QN_I2AV) || NormalizeVisitorUtil.isFunctionCall(fc, SqlConstants.QN_I2N))
                {
                    fPre(fc);
                    return;
                }

                super.visit(fc);
            }
       }
    
       CheckIsNormalizedVisitor cnv = new CheckIsNormalizedVisitor();
       try
       {
           expr.accept(cnv);
           return true;
       }
       catch(AbortException ae)
       {
           return false;
       }
   }
    
    /**
     * Determines whether <code>expr</code> is normalized.
     * It is not, if it contains
     * <ul><li>a variable reference whose variable is not a "for" or quantified variable
     *         over a base collection,</li>
     *     <li>a call to a non built-in, non external function, or (if
     *         <code>useTryNormFlag</code> is set) a function call marked for normalization,</li>
     *     <li>a path expression or an expression of kind 20.</li>
     * </ul>
     * xmlquery calls are not descended into.
     */
    boolean isNormalized(Expression expr, final boolean useTryNormFlag) throws XQueryException
    {
        // With useTryNormFlag set, a top expression still marked for normalization is not
        // normalized.
        if( useTryNormFlag==true &&
            isExprWithNormRules(expr)==true &&
            expr.getTryNormalization() )
            return false;
        
        class CheckIsNormalizedVisitor
                    extends SubstituteVisitor
                    implements AllExpressionVisitor.Functor
        {
            CheckIsNormalizedVisitor()
            {
                setPrePostFunction(this);
            }

            public void visit(FunctionCall fc) throws XQueryException
            {
                // don't descend into xmlquery call.
                if( fc.getName().equalsIgnorePrefix( SqlConstants.QN_XMLQUERY ) == true )
                    return;
                super.visit(fc);
            }
            
            public void fPre(Expression expr) throws AbortException, XQueryException
            {
                switch(expr.getExpressionKind())
                {
                    // A variable must be a 'for' or quantified variable over a base collection;
                    // isBaseCollection in turn calls isNormalized for fn:data arguments, so the
                    // two checks recurse into each other.
                    case Expression.VAR_NAME:
                    {
                        VarName vn = (VarName) expr;
                        VarDecl vd = vn.getVariableDeclaration();
                        assert vd!=null;
                        
                        if((vd.isFor()==false && vd.isQuantified()==false) ||
                           !NormalizeVisitorUtil.this.isBaseCollection(vd.getExpression()))
                        {
                            throw
                                AbortException.Singleton;
                        }
                        return;
                    }
                    
                    // Built-in and external functions are allowed; other user functions are not.
                    case Expression.FUNCTION_CALL:
                    {
                        if( useTryNormFlag==true && expr.getTryNormalization() == true)
                        {
                            throw
                                AbortException.Singleton;
                        }
                        else
                        {
                            FunctionCall fc = (FunctionCall) expr;
                            if(fc.isBuiltInFunction())
                                return;
                            FunctionDecl[] fd = fc.getFunctionDeclarations();
                            assert fd.length==1;
                            if( fd[0].isExternal() )
                            {
                                return;
                            }
                            throw
                                AbortException.Singleton;
                        }
                    }
                    
                    case Expression.PATH_EXPR:
                    case Expression.CONTEXT_ITEM_EXPR:
                    throw
                        AbortException.Singleton;
                }
            }
            
            public void fPost(Expression expression)
            {
            }
       }
    
       CheckIsNormalizedVisitor cnv = new CheckIsNormalizedVisitor();
       try
       {
           expr.accept(cnv);
           return true;
       }
       catch(AbortException ae)
       {
           return false;
       }
    }
    
    /**
     * Clears the normalization context (node ids) of constructors and
     * function calls in an expression.
     */
    static void clearNodeIds(Expression e) throws XQueryException
    {
        // Constructors (apart from direct comment and PI constructors) and every function call
        // lose their normalization context; each is cleared after its children.
        AllExpressionVisitor resetNormContext = new AllExpressionVisitor(new AllExpressionVisitor.Functor()
        {
            public void fPost(Expression expr) throws AbortException
            {
                switch(expr.getExpressionKind())
                {
                case Expression.COMP_ATTR_CONSTRUCTOR:
                case Expression.COMP_COMMENT_CONSTRUCTOR:
                case Expression.COMP_DOC_CONSTRUCTOR:
                case Expression.COMP_ELEM_CONSTRUCTOR:
                case Expression.COMP_TEXT_CONSTRUCTOR:
                case Expression.COMP_PI_CONSTRUCTOR:
                case Expression.DIR_ELEM_CONSTRUCTOR:
                    expr.setNormalizationContext(null);
                    break;
                case Expression.FUNCTION_CALL:
                    expr.setNormalizationContext(null);
                    break;
                }
            }
            
            public void fPre(Expression expr) throws AbortException
            {
            }
        });
        e.accept(resetNormContext);
    }
    
    /**
     * Builds a variable context that maps the key variables of <code>origExpr</code>
     * to the corresponding key variables of <code>srcExpr</code>.
     */
    static VariableContext buildRenameVarContext(
            Expression srcExpr, Expression origExpr) throws XQueryException
    {
        // Example: if the keys of srcExpr name $s1 and those of origExpr name $o1, the context
        // maps the name $o1 to the declaration of $s1; pairs that already name the same variable
        // add nothing.
        boolean varsAdded = false;
        ExprId srcExprId = (ExprId)srcExpr.getNormalizationContext();
        ExprId origExprId = (ExprId)origExpr.getNormalizationContext();
        // Without source keys there is nothing to map and null is returned.
        if (srcExprId == null)
        {
            assert origExprId == null;
            return null;
        }
        VariableContext vc = new VariableContext();
        vc.beginVariableScope();
        
        LinkedList srcKeyList = srcExprId.getKeys();
        LinkedList origKeyList = origExprId.getKeys();
        
        // Both key lists are expected to have equal length and are walked in step.
        assert (srcKeyList != null && origKeyList != null) &&
               (srcKeyList.size() == origKeyList.size());
        Iterator srcIt = srcKeyList.iterator();
        Iterator origIt = origKeyList.iterator();
        while (srcIt.hasNext())
        {
            Expression currSrcKeyExpr = (Expression) srcIt.next();
            Expression currOrigKeyExpr = (Expression) origIt.next();
            VarName currSrcVarName = AssignExprId.extractKeyValVarName(currSrcKeyExpr);
            VarName currOrigVarName = AssignExprId.extractKeyValVarName(currOrigKeyExpr);
            
            assert (currSrcVarName == null && currOrigVarName == null) ||
                    (currSrcVarName != null && currOrigVarName != null);
            if (currSrcVarName != null &&
                !currSrcVarName.equalsExpression(currOrigVarName))
            {
                assert !(currOrigVarName.getVariableDeclaration() == null);
                
                vc.addVariable(currOrigVarName.getName(),
                               currSrcVarName.getVariableDeclaration());
                varsAdded = true;
            }
        }

        // With no mapping added, the scope is restored to its defaults before returning.
        if( !varsAdded )
            vc.restoreDefaults();
            
        return vc;
    }
    
    /**
     * Checks that all variable declarations in the expression have distinct names.
     */
    static boolean varNamesAreUnique(Expression returnExpression) throws XQueryException
    {
        // Names are compared by value key across the whole tree, so a variable shadowing another
        // of the same name counts as a duplicate.
        class VarNamesAreUniqueVisitor extends AllExpressionVisitor implements AllExpressionVisitor.Functor
        {
            HashMap vars = new HashMap();
            
            public VarNamesAreUniqueVisitor()
            {
                setPrePostFunction(this);
            }
            public void fPre(Expression expression) throws XQueryException
            {
                if( expression.getExpressionKind()==Expression.VAR_DECL )
                {
                    if( vars.containsKey(((VarDecl)expression).getName().getValueKey()) )
                        throw AbortException.Singleton;
                    vars.put(((VarDecl)expression).getName().getValueKey(),null);
                }
            }

            public void fPost(Expression expression) throws XQueryException
            {
                
            }
        }
        
        VarNamesAreUniqueVisitor v = new VarNamesAreUniqueVisitor();
        try
        {
            returnExpression.accept(v);
            return true;
        }
        catch(AbortException ae)
        {
            return false;
        }
    }

    // Normalizes the fn:doc call <code>fc</code>
    public Expression fnDoc(StaticContext sc, FunctionCall fc) throws XQueryException
    {
      // A new FnDoc is created for each call.
      FnDoc fnd = new FnDoc(sc);
     Expression exprTree = fnd.normalizeFnDoc(fc);
     return exprTree;
    }
    
    /**
     * Denormalizes the return expression of the argument of an xmlquery call:
     * nested FLWORs are merged, where clauses are moved into filter predicates,
     * and trivial for clauses are removed.
     * The session is needed for database type specific behaviour.
     */
    public void denormalizeXMLQueryArg(ExtractorSession session, Expression xmlQueryFc) throws XQueryException
    {
        assert isFunctionCall( xmlQueryFc, SqlConstants.QN_XMLQUERY );
        
        // Only the return expression of the xmlquery argument is rewritten; the result is written
        // back into the FLWOR at the end.
        Expression xquery = ((FLWORExpr)((FunctionCall)xmlQueryFc).getArguments().get(0)).getReturnExpression();
        // The overridden visits call super.visit first, so inner expressions are simplified before
        // their parents.
        class Denormalize extends SubstituteVisitor
        {
            private ExtractorSession _session;
            
            public Denormalize(ExtractorSession session)
            {
                _session = session;
            }
            
            public Expression denormalize(Expression expr) throws XQueryException
            {
                expr.accept(this);
                // A registered substitute replaces the whole expression, for example a FLWOR whose
                // clauses were all removed.
                if(isSubstitutionRegistered())
                {
                    return getSubstituteExpression();
                }
                else
                {
                    return expr;
                }
            }
            
            public void visit(FLWORExpr expr) throws XQueryException
            {
                super.visit(expr);
                
                assert expr.getVariables() != null;
                // Case: flwor (flwor())
                if(expr.getWhereClause() == null && expr.getOrderByClause() == null &&
                    expr.getReturnExpression().getExpressionKind() == Expression.FLWOR_EXPR)
                {
                    // Example: for $a in A return for $b in B where C return R becomes for $a in
                    // A, $b in B where C return R; this is allowed only when the outer FLWOR has
                    // no where or order by.
                    FLWORExpr flworReturn = (FLWORExpr)expr.getReturnExpression();
                    expr.getVariables().addAll(flworReturn.getVariables());
                    expr.setWhereClause(flworReturn.getWhereClause());
                    expr.setOrderByClause(flworReturn.getOrderByClause());
                    expr.setReturnExpression(flworReturn.getReturnExpression());
                }
                
                // Case: exists(flwor) - the return expression only needs to produce an item
                if(expr.getParent().getExpressionKind() == Expression.FUNCTION_CALL &&
                    ((FunctionCall)expr.getParent()).getBuiltInFunction() == BuiltInFunctions.FN_EXISTS)
                {
                    // Order cannot affect exists(), so it is dropped. The return becomes the
                    // literal 1, and unless it was a literal or a 'for' variable of this FLWOR, it
                    // is first bound to a new 'for' variable named d, so empty results still
                    // produce no iteration.
                    expr.setOrderByClause(null);
                    switch(expr.getReturnExpression().getExpressionKind())
                    {
                    case Expression.VAR_NAME:
                    {
                        if(expr.getReturnExpression().getExpressionKind() == Expression.VAR_NAME &&
                            ((VarName)expr.getReturnExpression()).getVariableDeclaration().getType() == VarDecl.FOR &&
                            ((VarName)expr.getReturnExpression()).getVariableDeclaration().getParent() == expr)
                        {
                            expr.setReturnExpression(new Literal(Literal.INTEGER,"1"));
                        }
                        break;
                    }
                    case Expression.LITERAL:
                        break;
                        
                    default:
                    {
                        VarDecl vd = new VarDecl(VarDecl.FOR, new QName("d"), expr.getReturnExpression());
                        expr.getVariables().add(vd);
                        expr.setReturnExpression(new Literal(Literal.INTEGER, "1"));
                    }
                    }
                }
                
                moveWhereClauseToFilterPredicates(expr);
                
                // Remove trailing for clauses that are only used in the return expression
                if(expr.getWhereClause() == null && expr.getOrderByClause() == null)
                {
                    boolean removed = false;
                    do
                    {
                        removed = false;
                        // Example: for $i in E return $i becomes E, and for $i in $c/a return $i/b
                        // becomes $c/a/b when canMergeForForPaths allows it; removal then repeats
                        // on the new last variable.
                        VarDecl var = (VarDecl)expr.getVariables().get(expr.getVariables().size()-1);
                        if( var.getType()==VarDecl.FOR )
                        {
                            // (... for $i in expr return $i)
                            if(expr.getReturnExpression().getExpressionKind() == Expression.VAR_NAME &&
                               ((VarName)expr.getReturnExpression()).getVariableDeclaration() == var)
                            {
                                expr.getVariables().remove(expr.getVariables().size()-1);
                                removed = true;
                                expr.setReturnExpression(var.getExpression());
                            }
                            else if(expr.getReturnExpression().getExpressionKind() == Expression.PATH_EXPR)
                            {
                                // (... for $i in expr return $i/child) : merged into one path
                                PathExpr returnExpr = (PathExpr) expr.getReturnExpression();
                                Expression firstStep = returnExpr.getSteps().get(0);
                                if(firstStep.getExpressionKind() == Expression.VAR_NAME &&
                                   ((VarName)firstStep).getVariableDeclaration() == var &&
                                   canMergeForForPaths(var.getExpression(), returnExpr)==true )
                                {
                                    returnExpr.getSteps().remove(0);
                                    if(var.getExpression().getExpressionKind() == Expression.PATH_EXPR)
                                        returnExpr.getSteps().addAll(0, ((PathExpr)var.getExpression()).getSteps());
                                    else
                                        returnExpr.getSteps().add(0, var.getExpression());
                                    expr.getVariables().remove(expr.getVariables().size()-1);
                                    removed = true;
                                }
                            }
                        }
                    } while(removed && expr.getVariables().isEmpty() == false);
                    
                    // With every variable removed, the FLWOR is replaced by its return expression.
                    if( expr.getVariables().isEmpty() )
                    {
                        setSubstituteExpression(expr.getReturnExpression());
                    }
                }
            }
            
            /**
             * Returns false if a later step of <code>expr2</code> uses an axis that
             * can't be merged; for axes 1101 and 1104 it depends on
             * <code>isOneLevel(expr1)</code>.
             */
            private boolean canMergeForForPaths(Expression expr1, PathExpr expr2) throws XQueryException
            {
                // The first step is the variable being replaced, so only later steps decide.
                // Descendant axes are allowed only if isOneLevel holds for the binding; sibling,
                // following, preceding, parent and ancestor axes forbid the merge.
                ExpressionList steps = expr2.getSteps();
                int maxI = steps.size();
                for(int i=1; i<maxI; i++) // every step except the first
                {
                    Expression step = steps.get(i);
                    if(step.getExpressionKind()==Expression.AXIS_STEP)
                    {
                        switch(((AxisStep)step).getAxis())
                        {
                        case AxisStep.DESCENDANT:
                        case AxisStep.DESCENDANT_OR_SELF:
                            return isOneLevel(expr1);
                            
                        case AxisStep.FOLLOWING_SIBLING:
                        case AxisStep.FOLLOWING:
                        case AxisStep.PARENT:
                        case AxisStep.ANCESTOR:
                        case AxisStep.PRECEDING_SIBLING:
                        case AxisStep.PRECEDING:
                        case AxisStep.ANCESTOR_OR_SELF:
                            return false;

                        default:
                            break;
                        }
                    }
                }
                return true;
            }

            /**
             * Returns true if <code>expr1</code> is a path that, going backwards,
             * reaches an sa:xmlcol call (directly or through a variable) before an
             * axis step with a disallowed axis.
             */
            private boolean isOneLevel(Expression expr1) throws XQueryException
            {
                if(expr1.getExpressionKind()==Expression.PATH_EXPR)
                {
                    ExpressionList steps = ((PathExpr)expr1).getSteps();
                    // Walks the binding's steps from last to first: a descendant, following,
                    // preceding or ancestor axis gives false, other axis steps are skipped, and an
                    // sa:xmlcol call or a variable bound to one gives true. A binding that is not
                    // a path gives false.
                    for(int i=steps.size()-1; i>=0; i--)
                    {
                        Expression step = steps.get(i);
                        switch(step.getExpressionKind())
                        {
                            case Expression.AXIS_STEP:
                                switch(((AxisStep)step).getAxis())
                                {
                                case AxisStep.DESCENDANT:
                                case AxisStep.DESCENDANT_OR_SELF:
                                case AxisStep.FOLLOWING:
                                case AxisStep.ANCESTOR:
                                case AxisStep.PRECEDING:
                                case AxisStep.ANCESTOR_OR_SELF:
                                    return false;

                                default:
                                    continue;
                                }

                            case Expression.FUNCTION_CALL:
                                if(NormalizeVisitorUtil.isXMLCol(step))
                                    return true;
                                break;
                                    
                            case Expression.VAR_NAME:
                                if(NormalizeVisitorUtil.isXMLCol(((VarName)step).getVariableDeclaration().getExpression()))
                                    return true;
                                break;

                            default:
                                break;
                        }
                    }
                }
                return false;
            }
                    
            /**
             * Moves the conjuncts of the where clause that only depend on a "for"
             * variable into filter predicates on that variable's binding expression.
             * @param expr
             * @throws XQueryException 
             */
            private void moveWhereClauseToFilterPredicates(FLWORExpr expr) throws XQueryException
            {
                // Example: for $b in $c/y where $b/@k = 1 and P return R becomes for $b in $c/y[@k
                // = 1] where P return R, when P does not qualify.
                if(expr.getWhereClause()!=null)
                {
                    List processedVars = new ArrayList();
                    ExpressionList andList = new DefaultExpressionList();
                    getAndOperandList(andList, expr.getWhereClause());
                    boolean movedPredicate = false;
                    // Variables are taken from last to first; processedVars holds the names of
                    // those already seen, that is the later variables, which a moved condition
                    // must not mention.
                    for(int i=expr.getVariables().size()-1; i>=0; i--)
                    {
                        VarDecl var = (VarDecl)expr.getVariables().get(i);
                        if(var.getType()==VarDecl.FOR)
                        {
                            // reverse order since we're deleting from the list
                            ExpressionList contextAnds = new DefaultExpressionList();
                            // A condition qualifies if it uses the variable only outside
                            // predicates and later path steps and uses no later variable.
                            for(int a=andList.size()-1; a>=0; a--)
                            {
                                Expression andCondition = andList.get(a);
                                if(isContextualizable(andCondition, var.createVarName(), processedVars))
                                {
                                    andList.remove(a);
                                    contextualize(andCondition, var.getName());
                                    // Conditions keep their original order in the new predicate
                                    // list.
                                    contextAnds.add(0, andCondition);
                                }
                            }

                            if(!contextAnds.isEmpty())
                            {
                                FilterExpr fe = new FilterExpr(var.getExpression(), contextAnds);
                                // The filter is merged into the last path step when possible.
                                Expression newExpr = inlineFilterPredicates(fe);
                                var.setExpression(newExpr!=null ? newExpr : fe);
                                movedPredicate = true;
                            }
                        }
                        processedVars.add(var.getName().getValueKey());
                    }

                    // The remaining conditions are rebuilt as a left-nested 'and', or the where
                    // clause is dropped when none remain.
                    if( movedPredicate )
                    {
                        if( andList.isEmpty()==false )
                        {
                            Expression newWhere = andList.get(0);
                            int maxI = andList.size();
                            for(int i=1; i<maxI; i++)
                            {
                                newWhere = new AndExpr( newWhere, andList.get(i) );
                            }
                            expr.setWhereClause(newWhere);
                        }
                        else
                        {
                            expr.setWhereClause(null);
                        }
                    }
                }
            }
    
            /**
             * Splits an expression into its "and"-separated operands.
             * @param list the list the operands are added to
             * @param expr the expression to split
             * @throws XQueryException 
             */
            public void getAndOperandList(ExpressionList list, Expression expr) throws XQueryException
            {
                // Example: (A and B) and C gives [A, B, C].
                switch(expr.getExpressionKind())
                {
                case Expression.AND_EXPR:
                    getAndOperandList(list, ((AndExpr)expr).getLeftHandSide());
                    getAndOperandList(list, ((AndExpr)expr).getRightHandSide());
                    break;
                default:
                    list.add(expr);
                    break;
                }
            }
    
            public void visit(Expr expr) throws XQueryException
            {
                super.visit(expr);
                unnestExpr(expr);
            }
            
            /**
             * Example: (a, (b, c), d) becomes (a, b, c, d); a new list is created only when a
             * nested sequence occurs.
             */
            private void unnestExpr(Expr expr) throws XQueryException
            {
                ExpressionList sequence = expr.getSequence();
                ExpressionList newSequence = null;
                int maxI = sequence.size();
                for(int i=0; i<maxI; i++)
                {
                    if(sequence.get(i).getExpressionKind() == Expression.EXPR)
                    {
                        if(newSequence == null)
                        {
                            // copy the preceding items into the new sequence
                            newSequence = new DefaultExpressionList();
                            for(int j=0; j<i; j++)
                            {
                                newSequence.add(sequence.get(j));
                            }
                        }
                        // add the contents of the nested sequence
                        newSequence.addAll( ((Expr)sequence.get(i)).getSequence() );
                    }
                    else
                    {
                        if(newSequence != null)
                            newSequence.add( sequence.get(i) );
                    }
                }
                if(newSequence != null)
                {
                    expr.setSequence(newSequence);
                }
            }
            
            public void visit(FilterExpr expr) throws XQueryException
            {
                super.visit(expr);

                Expression newExpr = inlineFilterPredicates(expr);
                if(newExpr != null)
                {
                    setSubstituteExpression(newExpr);
                }
            }
            
            private Expression inlineFilterPredicates(FilterExpr expr) throws XQueryException
            {
                // Without predicates the filter is just its base expression.
                if(expr.getPredicates()==null || expr.getPredicates().isEmpty())
                    return expr.getExpression();

                if(expr.getExpression().getExpressionKind() == Expression.PATH_EXPR)
                {
                    // (path)[predicate] -> predicates on the last step of the path
                    ExpressionList predicates = expr.getPredicates();
                    ExpressionList steps = ((PathExpr)expr.getExpression()).getSteps();
                    Expression lastStep = steps.get(steps.size()-1);
                    
                    if(! (lastStep.getExpressionKind() == Expression.AXIS_STEP ||
                       lastStep.getExpressionKind() == Expression.FILTER_EXPR ))
                    {
                        steps.set(steps.size()-1, new FilterExpr(lastStep, expr.getPredicates()));
                        return expr.getExpression();
                    }
                    else
                    {
                        if( ((StepExpr)lastStep).getPredicates() == null )
                        { 
                            ((StepExpr)lastStep).setPredicates( predicates );
                        }
                        else
                        {
                            ((StepExpr)lastStep).getPredicates().addAll( predicates );
                        }
                        return expr.getExpression();
                    }
                }
                else if(expr.getExpression().getExpressionKind() == Expression.FILTER_EXPR)
                {
                    // (filter[predicate])[predicate2] -> filter[predicate][predicate2]
                    FilterExpr nestedFilter = (FilterExpr) expr.getExpression();
                    
                    // The outer predicates are appended after the nested filter's own.
                    if(nestedFilter.getPredicates() == null)
                    {
                        nestedFilter.setPredicates(expr.getPredicates());
                    }
                    else
                    {
                        nestedFilter.getPredicates().addAll(expr.getPredicates());
                    }
                    return nestedFilter;
                }
                return null;
            }
            
            public void visit(FunctionCall expr) throws XQueryException
            {
                super.visit(expr);

                // fn:data is not needed where the value will be atomized anyway
                if( expr.getBuiltInFunction() == BuiltInFunctions.FN_DATA &&
                    NormalizeVisitorUtil.willBeAtomized(expr, false) )
                {
                    // No types are cleared on this path, since willBeAtomized is called with
                    // false.
                    setSubstituteExpression(expr.getArguments().get(0));
                    return;
                }

                if( expr.getBuiltInFunction()==BuiltInFunctions.FN_EXISTS )
                {
                    Expression arg = expr.getArguments().get(0);
                    if( arg.getExpressionKind()==Expression.PATH_EXPR )
                    {
                        // Example: exists($c/a[@k eq 5]) becomes $c/a/@k = 5.
                        ComparisonExpr comp = pathToGeneralComparison(arg);
                        if(comp!=null)
                        {
                            // The comparison takes over the type of the exists() call.
                            comp.setXQType(expr.getXQType());
                            setSubstituteExpression(comp);
                        }
                    }
                    else if( arg.getExpressionKind() == Expression.FLWOR_EXPR )
                    {
                        // The loop repeatedly turns a trailing variable's path predicate into a
                        // where condition and moves where conditions into predicates, until no
                        // variable can be removed.
                        FLWORExpr flwor = (FLWORExpr) arg;
                        flwor.setOrderByClause(null); // no impact on exists
                        boolean removed = false;
                        do
                        {
                            removed = false;
                            VarDecl var = (VarDecl)
                                flwor.getVariables().get(flwor.getVariables().size()-1);
                            ComparisonExpr comp = pathToGeneralComparison(var.getExpression());
                            if(comp != null)
                            {
                                removed = true;
                                flwor.getVariables().remove(flwor.getVariables().size()-1);
                                if(flwor.getWhereClause() != null)
                                {
                                    flwor.setWhereClause(new AndExpr(flwor.getWhereClause(), comp));
                                }
                                else
                                {
                                    flwor.setWhereClause(comp);
                                }
                            }
                            moveWhereClauseToFilterPredicates((FLWORExpr) arg);
                        } while(flwor.getVariables().size()>0 && removed);
                        // With every variable gone, exists() is replaced by the collected where
                        // clause.
                        if(flwor.getVariables().size()==0)
                        {
                            setSubstituteExpression(flwor.getWhereClause());
                        }
                        return;
                    }
                }
            }

            private void removeUnneededCastsGeneralComparison(ComparisonExpr comparisonExpr) throws XQueryException
            {
                if(comparisonExpr.isGeneralComparison() || comparisonExpr.isValueComparison())
                {
                    removeUnneededCastsComparison(comparisonExpr, comparisonExpr.getLeftHandSide(), comparisonExpr.getRightHandSide());
                    removeUnneededCastsComparison(comparisonExpr, comparisonExpr.getRightHandSide(), comparisonExpr.getLeftHandSide());
                }
            }

            /**
             * Removes a constructor function at the end of the path <code>oprnd1</code>
             * if it is applied to an untyped context item and the comparison doesn't need it.
             */
            private void removeUnneededCastsComparison(final ComparisonExpr comparisonExpr, Expression oprnd1, Expression oprnd2) throws XQueryException
            {
                // Example: $c/a/xs:double(.) = 5, with an untyped context item and a numeric 5,
                // becomes $c/a = 5. A general comparison casts untyped values to xs:double against
                // numbers and to xs:string against strings and untyped values, while a value
                // comparison casts them to xs:string.
                switch(oprnd1.getExpressionKind())
                {
                case Expression.PATH_EXPR:
                    {
                        final PathExpr left = (PathExpr) oprnd1;
                        ExpressionList steps = left.getSteps();
                        Expression lastStep = steps.get(steps.size()-1);
                        if(lastStep.getExpressionKind()==Expression.FUNCTION_CALL &&
                           ((FunctionCall)lastStep).isConstructorFunction() &&
                           ((FunctionCall)lastStep).getArguments().get(0).getExpressionKind()==Expression.CONTEXT_ITEM_EXPR &&
                           getExprType(((FunctionCall)lastStep).getArguments().get(0))!=null)
                        {
                            boolean remove = false;
                            // Only casts applied to an untyped context item are candidates.
                            if(((FunctionCall)lastStep).getArguments().get(0).getXQType().isUntyped())
                            {
                                XQType typeOprnd2 = getExprType(oprnd2);
                                
                                if(comparisonExpr.isValueComparison())
                                {
                                    remove = ((FunctionCall)lastStep).getBuiltInFunction() == BuiltInFunctions.XS_STRING;
                                }
                                else
                                {
                                    if(typeOprnd2==null)
                                    {
                                        // unknown type of the other operand: keep the cast
                                    }
                                    else
                                    if( typeOprnd2.isNumeric() )
                                    {
                                        remove = ((FunctionCall)lastStep).getBuiltInFunction() == BuiltInFunctions.XS_DOUBLE;
                                    }
                                    else
                                    if(typeOprnd2.isXsString() || typeOprnd2.isUntyped())
                                    {
                                        remove = ((FunctionCall)lastStep).getBuiltInFunction() == BuiltInFunctions.XS_STRING;
                                    }
                                    else
                                    {
                                        // For other types, the cast goes when both operands have
                                        // the same built-in base type.
                                        XQType typeOprnd1 = getExprType(oprnd1);
                                        if( typeOprnd1!=null )
                                        {
                                            int bit2 = typeOprnd2.getBaseBuiltInTypeId();
                                            int bit1 = getExprType(oprnd1).getBaseBuiltInTypeId();
                                            remove = bit2==bit1;
                                        }
                                    }
                                }
                            }
                            if(remove==true)
                            {
                                steps.remove(steps.size()-1);
                            }
                        }
                        break;
                    }
                default:
                    break;
                }
            }

            public void visit(ComparisonExpr comparisonExpr) throws XQueryException
            {
                super.visit(comparisonExpr);
                removeUnneededCastsGeneralComparison(comparisonExpr);
            }

            /**
             * If the last step of <code>arg</code> has a comparison as last predicate with one
             * context-insensitive operand, the predicate is turned into a general comparison
             * between that operand and the path. Returns null otherwise.
             */
            public ComparisonExpr pathToGeneralComparison(Expression arg) throws XQueryException
            {
                // Only the last predicate of the last axis step is examined.
                PathExpr path = null;
                Expression lastStep = null;
                switch(arg.getExpressionKind())
                {
                case Expression.AXIS_STEP:
                    lastStep = arg;
                    break;
                case Expression.PATH_EXPR:
                    path = (PathExpr) arg;
                    ExpressionList steps = path.getSteps();
                    lastStep = steps.get(steps.size()-1);
                    break;
                default:
                    break;
                }

                if(lastStep != null && lastStep.getExpressionKind()==Expression.AXIS_STEP &&
                   ((AxisStep)lastStep).getPredicates()!=null)
                {
                    ExpressionList predicates = ((AxisStep)lastStep).getPredicates();
                    Expression lastPredicate = predicates.get(predicates.size()-1);
                    if(lastPredicate.getExpressionKind()==Expression.COMPARISON_EXPR)
                    {
                        ComparisonExpr comp = (ComparisonExpr)lastPredicate;
                        if(comp.isNodeComparison()==false)
                        {
                            // For database type 1, a predicate with a function call on either side
                            // is left alone.
                            if( _session.databaseType == 1 &&
                                  (comp.getLeftHandSide().getExpressionKind() == Expression.FUNCTION_CALL ||
                                   comp.getRightHandSide().getExpressionKind() == Expression.FUNCTION_CALL ))
                            {
                                return null;
                            }
                            
                            boolean contextInsensitiveLeft  = isContextInsensitive(comp.getLeftHandSide());
                            boolean contextInsensitiveRight = isContextInsensitive(comp.getRightHandSide());
                            // Both sides being context-insensitive is not expected here; the
                            // predicate is kept.
                            if (contextInsensitiveLeft && contextInsensitiveRight)
                            {
                                assert false : "shouldn't occur with xmlquery-calls";
                            }
                            else
                            if (contextInsensitiveLeft || contextInsensitiveRight)
                            {
                                // A bare axis step is first wrapped into a new path.
                                if(path == null)
                                {
                                    path = new PathExpr(DefaultExpressionList.create(lastStep.cloneExpression()));
                                }
                                 
                                predicates.remove(lastPredicate);
                                // The context-sensitive side is appended to the path and replaces
                                // that side. For example [@k eq 5] on $c/a gives $c/a/@k eq 5, and
                                // the operator then becomes '='.
                                if(contextInsensitiveLeft)
                                {
                                    addSteps(path, comp.getRightHandSide());
                                    comp.setRightHandSide(path);
                                }
                                else
                                {
                                    assert contextInsensitiveRight;
                                    addSteps(path, comp.getLeftHandSide());
                                    comp.setLeftHandSide(path);
                                }

                                // force the type of the path to be recalculated
                                path.setXQType(null);
                                
                                comp.setOperator(valueToGeneralCompOp(comp.getOperator()));
                                // Cast removal is skipped for database type 2 with major version
                                // 10.
                                if(_session.databaseType != 2 || _session.databaseMajor != 10)
                                {
                                    removeUnneededCastsGeneralComparison(comp);
                                }
                                return comp;
                            }
                        }
                    }
                }
                return null;
            }
            
            /**
             * Example: $p = 1 or $p = 2 becomes $p = (1, 2), and likewise when the right-hand
             * operands match; a general comparison is true if any pair matches, so both forms
             * agree.
             */
            public void visit(OrExpr orExpr) throws XQueryException
            {
                super.visit(orExpr);
                if( orExpr.getLeftHandSide().getExpressionKind()==Expression.COMPARISON_EXPR &&
                    orExpr.getRightHandSide().getExpressionKind()==Expression.COMPARISON_EXPR )
                {
                    ComparisonExpr left  = (ComparisonExpr) orExpr.getLeftHandSide();
                    ComparisonExpr right = (ComparisonExpr) orExpr.getRightHandSide();
                    // Value operators are mapped to general ones, so eq and = combine.
                    int operator = valueToGeneralCompOp(left.getOperator());

                    if( valueToGeneralCompOp(right.getOperator())==
                        operator )
                    {
                        if( left.getLeftHandSide().equalsExpression(
                                right.getLeftHandSide(), true) )
                        {
                            left.setOperator( operator );
                            Expr expr = new Expr( DefaultExpressionList.create(
                                    left.getRightHandSide(),
                                    right.getRightHandSide()) );
                            unnestExpr(expr);
                            left.setRightHandSide( expr );
                            setSubstituteExpression(left);
                        }
                        else
                        if( left.getRightHandSide().equalsExpression(
                                right.getRightHandSide(), true) )
                        {
                            right.setOperator( operator );
                            Expr expr = new Expr( DefaultExpressionList.create(
                                    left.getLeftHandSide(),
                                    right.getLeftHandSide()) );
                            unnestExpr(expr);
                            right.setLeftHandSide( expr );
                            setSubstituteExpression(right);
                        }
                    }
                }
            }
            
            /**
             * Adds the steps of <code>expr</code> to the path, or <code>expr</code> itself
             * if it isn't a path. Expressions of kind 20 are skipped.
             */
            private void addSteps(PathExpr pe, Expression expr) throws XQueryException
            {
                // A context item adds nothing, since the path already yields the items it would
                // denote.
                if(expr.getExpressionKind()!=Expression.CONTEXT_ITEM_EXPR)
                {
                    if( expr.getExpressionKind() == Expression.PATH_EXPR )
                    {
                        pe.getSteps().addAll(((PathExpr)expr).getSteps());
                    }
                    else
                    {
                        pe.getSteps().add(expr);
                    }
                }
            }
            
            /**
             * True when expr uses toBeContextualized at least once and never inside a predicate,
             * never in a later path step, and never together with a blocking variable.
             */
            private boolean isContextualizable(Expression expr, final Expression toBeContextualized, final List blockingVarNames) throws XQueryException
            {
                class CheckContextItem extends AllExpressionVisitor
                {
                    boolean notAllowed, found, foundNotAllowed;

                    public CheckContextItem()
                    {
                        // Each visited expression is compared with toBeContextualized; a hit while
                        // inside a predicate or a later path step marks it as not allowed.
                        class CheckObject extends AllExpressionVisitor.DefaultFunctor
                        {
                            public void fPre(Expression expression) throws XQueryException
                            {
                                if(expression.equalsExpression(toBeContextualized))
                                {
                                    CheckContextItem.this.found = true;
                                    if(CheckContextItem.this.notAllowed)
                                        CheckContextItem.this.foundNotAllowed = true;
                                }
                            }
                        }
                        setPrePostFunction(new CheckObject());
                    }

                    public void visit(VarName vn) throws XQueryException
                    {
                        super.visit(vn);
                        // Compares the reference's value key with the names collected by the
                        // caller.
                        if(blockingVarNames.contains(vn.getValueKey()))
                        {
                            foundNotAllowed = true;
                        }
                    }
                    
                    public void visit(AxisStep e) throws XQueryException
                    {
                        prePostFunction.fPre(e);
                        e.getNodeTest().accept(this);
                        if(e.getPredicates() != null)
                        {
                            boolean oldNotAllowed = notAllowed;
                            notAllowed = true;
                            e.getPredicates().accept(this);
                            notAllowed = oldNotAllowed;
                        }
                    }

                    public void visit(FilterExpr e) throws XQueryException
                    {
                        prePostFunction.fPre(e);
                        e.getExpression().accept(this);
                        if(e.getPredicates() != null)
                        {
                            boolean oldNotAllowed = notAllowed;
                            notAllowed = true;
                            e.getPredicates().accept(this);
                            notAllowed = oldNotAllowed;
                        }
                    }

                    public void visit(PathExpr e) throws XQueryException
                    {
                        prePostFunction.fPre(e);
                        ExpressionList steps = e.getSteps();
                        steps.get(0).accept(this);
                        if(steps.size()>1)
                        {
                            boolean oldNotAllowed = notAllowed;
                            notAllowed = true;
                            int maxI = steps.size();
                            for(int i=1; i<maxI; i++)
                            {
                                steps.get(i).accept(this);
                            }
                            notAllowed = oldNotAllowed;
                        }
                    }
                }

                CheckContextItem check = new CheckContextItem();
                expr.accept(check);
                return check.foundNotAllowed==false && check.found;
            }

            /**
             * Replaces all references to the variable named <code>qname</code>
             * by the context item.
             * @see #isContextualizable(Expression, Expression, List)
             */
            private void contextualize(Expression expr, QName qname) throws XQueryException
            {
                // References named qname become the context item, keeping a clone of the
                // reference's type; context-item steps are then dropped from paths, so $b/@k
                // becomes ./@k and then the single step @k.
                class CheckContextItem extends SubstituteVisitor
                {
                    Object vn_valueKey;
                    boolean notAllowed;

                    public void visit(VarName vn) throws XQueryException
                    {
                        if(vn.getName().getValueKey().equals(vn_valueKey))
                        {
                            // isContextualizable has already ruled out references inside
                            // predicates.
                            assert notAllowed==false;
                            ContextItemExpr newExpr = new ContextItemExpr();
                            if(vn.getXQType() != null)
                                newExpr.setXQType((XQType)vn.getXQType().clone());
                            setSubstituteExpression(newExpr);
                        }
                    }
                    
                    public void visit(AxisStep e) throws XQueryException
                    {
                        e.getNodeTest().accept(this);
                        if(e.getPredicates() != null)
                        {
                            boolean oldNotAllowed = notAllowed;
                            notAllowed = true;
                            e.getPredicates().accept(this);
                            notAllowed = oldNotAllowed;
                        }
                    }

                    public void visit(FilterExpr e) throws XQueryException
                    {
                        e.getExpression().accept(this);
                        if(e.getPredicates() != null)
                        {
                            boolean oldNotAllowed = notAllowed;
                            notAllowed = true;
                            e.getPredicates().accept(this);
                            notAllowed = oldNotAllowed;
                        }
                    }

                    public void visit(PathExpr pe) throws XQueryException
                    {
                        super.visit(pe);
                        ExpressionList steps = pe.getSteps();
                        for(int i=steps.size()-1; i>=0; i--)
                        {
                            Expression step = steps.get(i);
                            if(step.getExpressionKind() == Expression.CONTEXT_ITEM_EXPR)
                            {
                                steps.remove(i);
                            }
                        }
                        if(steps.size() == 1)
                        {
                            setSubstituteExpression(steps.get(0));
                        }
                    }
                }

                CheckContextItem check = new CheckContextItem();
                check.vn_valueKey = qname.getValueKey();
                expr.accept(check);
            }

            /**
             * Returns true if <code>expr</code> uses neither the context item, nor
             * context-item functions, nor axis steps (for paths only the first step
             * is examined).
             */
            private boolean isContextInsensitive( Expression expr ) throws XQueryException
            {
                // Example: $x/a is insensitive because only its first step $x is checked, while @k
                // and . are sensitive.
                class CheckContextItem extends AllExpressionVisitor
                {
                    boolean foundContextItemSensitive;
                    
                    public void visit(ContextItemExpr e) throws XQueryException
                    {
                        foundContextItemSensitive = true;
                    }

                    public void visit(FunctionCall e) throws XQueryException
                    {
                        if(e.isContextItemFunction()==false)
                            super.visit(e);
                        else
                            foundContextItemSensitive = true;
                    }
                    
                    public void visit(AxisStep e) throws XQueryException
                    {
                        foundContextItemSensitive = true;
                    }

                    public void visit(PathExpr e) throws XQueryException
                    {
                        e.getSteps().get(0).accept(this);
                    }
                }

                CheckContextItem check = new CheckContextItem();
                expr.accept(check);
                return check.foundContextItemSensitive==false;
            }
            
            /**
             * General operators map to themselves; any other value trips the assertion and gives
             * -1.
             */
            private int valueToGeneralCompOp(int valueComp)
            {
                switch(valueComp)
                {
                case ComparisonExpr.EQ:
                    return ComparisonExpr.EQUAL;
                case ComparisonExpr.NE:
                    return ComparisonExpr.NOT_EQUAL;
                case ComparisonExpr.LT:
                    return ComparisonExpr.LESS_THAN;
                case ComparisonExpr.LE:
                    return ComparisonExpr.LESS_THAN_OR_EQUAL;
                case ComparisonExpr.GT:
                    return ComparisonExpr.GREATER_THAN;
                case ComparisonExpr.GE:
                    return ComparisonExpr.GREATER_THAN_OR_EQUAL;
                case ComparisonExpr.EQUAL:
                case ComparisonExpr.NOT_EQUAL:
                case ComparisonExpr.LESS_THAN:
                case ComparisonExpr.LESS_THAN_OR_EQUAL:
                case ComparisonExpr.GREATER_THAN:
                case ComparisonExpr.GREATER_THAN_OR_EQUAL:
                    return valueComp; // unchanged
                }
                assert false;
                return -1;
            }
        }
       
        xquery = new Denormalize(session).denormalize(xquery);
        
        ((FLWORExpr)((FunctionCall)xmlQueryFc).getArguments().get(0)).setReturnExpression(xquery);
     }

    /**
     * Tells if the value of the expression is going to be atomized implicitly
     * by its parent expression. Sequences, FLWOR return expressions, xmlquery calls
     * and if branches pass the question on to their parent; if
     * <code>clearXQType</code> is set their types are cleared on the way.
     */
    public static boolean willBeAtomized(Expression expression, boolean clearXQType) throws XQueryException
    {
        // Example: in $x + fn:data($e) the parent is an additive expression, so the fn:data call
        // is redundant.
        assert expression != null;

        Expression parent = expression.getParent();

        if( parent == null )
            return false;
        
        boolean implicitAtomization = false;
        
        switch( parent.getExpressionKind() )
        {
        case Expression.ADDITIVE_EXPR:
        case Expression.CAST_EXPR:
        case Expression.MULTIPLICATIVE_EXPR:
        case Expression.ORDER_SPEC:
        case Expression.UNARY_EXPR:
            implicitAtomization = true;
            break;
                
        case Expression.ATTRIBUTE_VALUE:
        case Expression.COMP_ATTR_CONSTRUCTOR:
        case Expression.COMP_COMMENT_CONSTRUCTOR:
        case Expression.COMP_TEXT_CONSTRUCTOR:
        case Expression.COMP_PI_CONSTRUCTOR:
        case Expression.DIR_COMMENT_CONSTRUCTOR:
        case Expression.DIR_PI_CONSTRUCTOR:
            implicitAtomization = true;
            break;

        // Only the name of an element constructor is atomized; its content keeps its nodes.
        case Expression.COMP_ELEM_CONSTRUCTOR:
            implicitAtomization = ((CompElemConstructor)parent).getName() == expression;
            break;

        // Node comparisons (is, <<, >>) work on the nodes themselves.
        case Expression.COMPARISON_EXPR:
            implicitAtomization = !((ComparisonExpr)parent).isNodeComparison();
            break;

        case Expression.DIR_ELEM_CONSTRUCTOR:
            implicitAtomization = ((DirElemConstructor)parent).getName() == expression;
            ((DirElemConstructor)parent).getAttributes();
            break;
            
        // Sequences, FLWOR return expressions, xmlquery calls and if branches pass the question on
        // to their own parent; with clearXQType, their cached type is cleared when the answer is
        // yes.
        case Expression.EXPR:
        {
            implicitAtomization = willBeAtomized( parent, clearXQType );
            if( implicitAtomization && clearXQType )
                parent.setXQType(null);
            break;
        }
                
        case Expression.FLWOR_EXPR:
        {
            // only the return expression is passed on
            FLWORExpr flwor = (FLWORExpr) parent;
            if( flwor.getReturnExpression() == expression )
            {
                implicitAtomization = willBeAtomized( parent, clearXQType );
                if(implicitAtomization && clearXQType )
                    parent.setXQType( null );
            }
            break;
        }
                
        case Expression.FUNCTION_CALL:
        {
            if(NormalizeVisitorUtil.isFunctionCall(parent,SqlConstants.QN_XMLQUERY))
            {
                implicitAtomization = willBeAtomized( parent, clearXQType );
                if(implicitAtomization && clearXQType )
                    parent.setXQType( null );
                break;
            }
            FunctionCall fc = (FunctionCall) parent;
                    
            // fn:data atomizes its argument itself; the method returns at once without clearing
            // types.
            if( fc.getBuiltInFunction() == BuiltInFunctions.FN_DATA )
                return true;
            
            // Otherwise the answer follows the declared item type of the matching parameter; a
            // call without declarations gives false.
            int argIx = fc.getArguments().indexOf( expression );
            assert argIx != -1;
            FunctionDecl[] fd = fc.getFunctionDeclarations();
            if(fd == null)
            {
               implicitAtomization = false;
               break; 
            }
            Param param = (Param) fd[0].getParameters().get( argIx );
            implicitAtomization = param.getTypeDeclaration()
                                          .getItemType()
                                          .getExpressionKind() == Expression.ATOMIC_TYPE;
            break;
        }

        case Expression.IF_EXPR:
            // The condition of an if expression is not passed on.
            if( ((IfExpr)parent).getIfExpression() != expression )
            {
                implicitAtomization = willBeAtomized( parent, clearXQType );
                if(implicitAtomization && clearXQType)
                    parent.setXQType( null );
            }
            break;

        // Any other parent, for example a path, gives false.
        default:
            break;
        }

        return implicitAtomization;
    }

}

/*
 * Rewrites the parts of an expression that depend on the context item so they refer to a FLWOR for
 * or let variable instead: the context item, leading axis steps, context-item functions,
 * position() and last(). substituteContextItem stores the variable and the order flag, then runs
 * the inherited substitute walk, which dispatches to the visit methods below. position() and
 * last() add let variables to the variable's FLWOR in place. Later calls find those lets again
 * through positionVars and through the count() pattern placed before the variable.
 */
package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.IdentityHashMap;
import java.util.Map;

class SubstituteContextItemVisitor extends SubstituteVisitor {
    private final NormalizeVisitor visitor;
    private final VarNameGenerator vng;
 
    // state variables
    private VarDecl flworVar;
    /**
     * Chooses whether position() comes straight from the positional variable or is counted from
     * the end.
     */
    private boolean forwardDocumentOrder;
    // position variables created by this visitor, keyed by their for variable
    private final Map positionVars = new IdentityHashMap();
    
	SubstituteContextItemVisitor(NormalizeVisitor visitor) {
        assert(visitor != null);
        this.visitor = visitor;
        this.vng = visitor.getVarNameGenerator();
    }

	/**
	 * Both overloads require a for or let clause of a FLWOR, because position() and last() insert
	 * lets into that FLWOR's variable list.
	 */
	public Expression substituteContextItem(Expression expression, VarDecl flworVar, boolean forwardDocumentOrder) throws XQueryException {
		assert(expression != null);
		assert(flworVar != null);
		assert(flworVar.isFor() || flworVar.isLet());
		assert(flworVar.getParent() != null && flworVar.getParent().getExpressionKind() == Expression.FLWOR_EXPR);
		
		this.flworVar = flworVar;
		this.forwardDocumentOrder = forwardDocumentOrder;
		return substitute(expression);
	}
	
    public ExpressionList substituteContextItem(ExpressionList expressionList, VarDecl flworVar, boolean forwardDocumentOrder) throws XQueryException {
        assert(expressionList != null);
        assert(flworVar != null);
        assert(flworVar.isFor() || flworVar.isLet());
        assert(flworVar.getParent() != null && flworVar.getParent().getExpressionKind() == Expression.FLWOR_EXPR);
        
        this.flworVar = flworVar;
        this.forwardDocumentOrder = forwardDocumentOrder;
        return substitute(expressionList);
    }
    
    /**
     * Inside a path the replacement is itself a one-step path, because visit(PathExpr) appends the
     * remaining steps to the substitute path; elsewhere a bare variable reference replaces the
     * dot. Example: ./a with $x gives $x/a.
     */
    public void visit(ContextItemExpr expression) throws XQueryException {
        if (expression.getParent() != null && expression.getParent().getExpressionKind() == Expression.PATH_EXPR) 
        {
            PathExpr newPathExpr = new PathExpr();
            newPathExpr.getSteps().add(flworVar.createVarName());
            visitor.typeExpression(newPathExpr);
            setSubstituteExpression(newPathExpr);
        } else {
            setSubstituteExpression(flworVar.createVarName());
        }
    }

    /**
     * An axis step reached here reads the context item, so it is prefixed with the variable:
     * child::a becomes $x/child::a.
     */
    public void visit(AxisStep expression) throws XQueryException {
        PathExpr newPathExpr = new PathExpr(DefaultExpressionList.create(flworVar.createVarName(), expression));
        visitor.typeExpression(newPathExpr);
        setSubstituteExpression(newPathExpr);
    }

    public void visit(FilterExpr expression) throws XQueryException {
    	// only the filtered expression is substituted, not its predicates
    	expression.getExpression().accept(this);
    }

    /**
     * Only the first step reads the outer context item; later steps use the result of the step
     * before them. Its substitute path receives the remaining steps, so for $x, child::a/b becomes
     * $x/child::a/b.
     */
    public void visit(PathExpr expression) throws XQueryException {
        ExpressionList steps = expression.getSteps();
        Expression firstStep = steps.get(0);

        firstStep.accept(this); 
        if (isSubstitutionRegistered()) { 
        	((PathExpr)getSubstituteExpression()).getSteps().addAll(steps.subList(1,steps.size()));
        }
        // An absolute path is made relative in place, even when no substitute was registered, so
        // it starts from its first step.
        if( expression.isAbsolute() ) { 
            expression.setAbsolute(false);
        }
    }
    
    /**
     * Arguments are substituted first through the inherited visit. position() and last() become
     * references to let variables in the FLWOR. Other functions that read the context item
     * implicitly get the variable as an explicit argument, typed from the variable's bound
     * expression.
     */
    public void visit(FunctionCall fc) throws XQueryException {
        super.visit(fc);
        int bi = fc.getBuiltInFunction();
        VarName newVarName = null;
        switch(bi) {
        case BuiltInFunctions.FN_POSITION:  // position()
            newVarName = createPositionVarName(flworVar);
            visitor.typeExpression(newVarName);
            setSubstituteExpression(newVarName);
            return;
        case BuiltInFunctions.FN_LAST:  // last()
            newVarName = createLastVarName(flworVar);
            visitor.typeExpression(newVarName);
            setSubstituteExpression(newVarName);
            return;
        }
        if (fc.isContextItemFunction()) {
            Expression s = FunctionCall.substituteContextItemFunction(fc,flworVar.createVarName(), flworVar.getExpression().getXQTypeOrNone());
            // as for the context item, a first step of a path becomes a one-step path
            if (fc.getParent() != null && fc.getParent().getExpressionKind() == Expression.PATH_EXPR) {
                s = new PathExpr(DefaultExpressionList.create(s));
            }
            visitor.typeExpression(s); // retype a part of this expression
            setSubstituteExpression(s);
        }
    }

    /**
     * Returns a let variable holding the current position. In forward order it is bound to the
     * positional variable; otherwise it is last minus (ix plus one), built from the count variable
     * and the positional variable. A new let is recorded in positionVars against the variable.
     */
    private VarName createPositionVarName(VarDecl flworVarDecl) {
        FLWORExpr flwor = (FLWORExpr) flworVarDecl.getParent(); 
        assert flwor != null;
        
        VarDecl posVar = null;
        
        ExpressionList variables = flwor.getVariables();
        final int nrOfVars = variables.size();
        final int flworVarDeclIx = variables.indexOf(flworVarDecl);
        assert flworVarDeclIx != -1;
        
        // A position let created earlier for this variable and directly after it is returned;
        // otherwise a new let is appended at the end of the variable list.
        if (flworVarDeclIx < nrOfVars-1) {
            // reuse a following let variable
            VarDecl followingVarDecl = (VarDecl)variables.get(flworVarDeclIx + 1);
            // The identity check keeps an unrelated let that merely follows the variable from
            // being taken as its position.
            if(followingVarDecl.isLet() && followingVarDecl == positionVars.get(flworVarDecl)) {
                posVar = followingVarDecl;
            }
        }
        if (posVar == null) {
            if( forwardDocumentOrder ) { 
                // createPositionalVarName asserts a for clause, so position() requires the target
                // variable to be a for.
                VarName ix = createPositionalVarName(flworVarDecl);
                posVar = new VarDecl(VarDecl.LET, NormalizeVisitor.createUniqueName(vng), ix);
            } else { // reverse document order
                VarName last = createLastVarName(flworVarDecl);
                VarName ix = createPositionalVarName(flworVarDecl);
                Expression one = new Literal(Literal.INTEGER,"1");
                Expression posVarExpr = new AdditiveExpr(last,AdditiveExpr.MINUS, new AdditiveExpr(ix,AdditiveExpr.PLUS,one));
                posVar = new VarDecl(VarDecl.LET, NormalizeVisitor.createUniqueName(vng), posVarExpr);
            }
            variables.add(posVar);
            positionVars.put(flworVarDecl, posVar);
        }
        return posVar.createVarName();
    }

    /**
     * Returns a let bound to count() of the variable's sequence. A built-in count() let directly
     * before the variable is reused. Otherwise the sequence gets its own let, the count let
     * follows it, and the variable is rebound to the sequence let, so the count and the variable
     * read the same let.
     */
    private VarName createLastVarName(VarDecl flworVarDecl) {
        FLWORExpr flwor = (FLWORExpr) flworVarDecl.getParent();
        assert flwor != null;
        
        // search for predecessor let-var with a count() function
        VarDecl lastVar = null;

        ExpressionList variables = flwor.getVariables();
        final int flworVarDeclIx = variables.indexOf(flworVarDecl);
        assert flworVarDeclIx != -1;
        
        // The inserted pattern always leaves the variable at index 2 or later, so a smaller index
        // cannot have it: [for $x in E] becomes [let $s := E, let $c := count($s), for $x in $s].
        if (flworVarDeclIx >= 2) {
            VarDecl precedingVarDecl = (VarDecl)variables.get(flworVarDeclIx - 1);
            if(precedingVarDecl.isLet() && precedingVarDecl.getExpression().getExpressionKind() == Expression.FUNCTION_CALL) {
                FunctionCall fc = (FunctionCall) precedingVarDecl.getExpression();
                if (fc.getBuiltInFunction() == BuiltInFunctions.FN_COUNT) {
                    lastVar = precedingVarDecl;
                }
            }
        }
        if (lastVar == null) {
            // insert a let variable for the sequence and one for its count before the flwor variable
            VarDecl seq = new VarDecl(VarDecl.LET, NormalizeVisitor.createUniqueName(vng), flworVar.getExpression());
            int flworVarIx = flwor.getVariables().indexOf(flworVar);
            assert flworVarIx != -1;

            // Inserting seq at the variable's index moves the variable one place on; the count let
            // then goes between the two.
            flwor.getVariables().add(flworVarIx,seq);
            flworVar.setExpression(seq.createVarName());
            
            ExpressionList args = new DefaultExpressionList();
            args.add(seq.createVarName());
            FunctionCall count = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_COUNT, args);
            count.getName().setPrefix("ellefen-fn");
            
            lastVar = new VarDecl(VarDecl.LET,NormalizeVisitor.createUniqueName(vng), count);
            flwor.getVariables().add(flworVarIx+1,lastVar);
        }
        
        return lastVar.createVarName();
    }

    /**
     * @param flworVarDecl e.g. <code>$index</code> in <code>for $index at $ix in .../ a</code>
     * @return VarName e.g. <code>$ix</code>
     */
    private VarName createPositionalVarName(VarDecl flworVarDecl) {
        assert(flworVarDecl != null);
        assert(flworVarDecl.isFor());
        
        VarDecl pv = flworVarDecl.getPositionalVar();
        // Without an at clause, one is added to the declaration itself, so the for clause gains a
        // positional variable.
        if( pv == null ) {
            pv = new VarDecl(VarDecl.POSITIONAL, NormalizeVisitor.createUniqueName(vng), null, null);
            flworVarDecl.setPositionalVar(pv);
        }
        return pv.createVarName();
    }
}

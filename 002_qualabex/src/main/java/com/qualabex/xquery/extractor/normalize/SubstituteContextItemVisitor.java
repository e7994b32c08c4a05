package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.XQueryException;

/**
 * This class is used to substitute the context item expression (the dot)
 * or an axis step or path expression in which the context item expression
 * is the first step by a var name expression
 * The argument varDecl is a variable declaration of form $col :=
 * SQLdatatype($.).
 * 
 */
public class SubstituteContextItemVisitor extends SubstituteVisitor {

    private VarDecl varDecl;
    /**
     * Root passed to substitute(); it bounds the range where try-normalization flags and types are
     * reset.
     */
    private Expression startAt = null;
    private NormalizeVisitor normalizeVisitor = null;
    

    /**
     * @design every expression in the xquery has an xqtype that corresponds to its sqltype.
     * the xqtype is written as an annotation, so if any intervening expressions are substituted
     * or inserted when substituting context items anywhere within Expression expression then
     * the annotations need to be changed appropriately.
     * 
     * @param varDecl must be of form $col := SQLdatatype($.)
     */
    SubstituteContextItemVisitor(VarDecl varDecl, NormalizeVisitor nv) {
        assert varDecl != null;
        assert nv != null;
        this.varDecl = varDecl;
        this.normalizeVisitor = nv;
    } /* SubstituteContextItemVisitor */

    /*
     * (non-Javadoc)
     * 
     * @see com.qualabex.xquery.expr.SubstituteVisitor#substitute(com.qualabex.xquery.expr.Expression)
     */
    public Expression substitute(Expression expression) throws XQueryException {
        // Set before traversal because every visit method compares against it.
        this.startAt = expression;
        return super.substitute(expression);
    }

    /**
     * Substitutes the context item expression by $col
     * 
     * @param expression context item expression
     */
    public void visit(ContextItemExpr expression) throws XQueryException {
        // Each occurrence gets its own VarName from the declaration.
        setSubstituteExpression(varDecl.createVarName());
        // If the dot is itself the root, the reset starts at the dot; otherwise it starts at its
        // parent. The dot's type is handed over so the replacement keeps the same type annotation.
        normalizeVisitor.nvu.resetTryNormAndXQType(this.startAt, (expression != this.startAt ? expression.getParent() : expression), expression, normalizeVisitor.nvu.getExprType(expression), SubstituteContextItemVisitor.this.getSubstituteExpression());
    } /* visit(ContextItemExpr) */

    /**
     * Substitutes the axis step by $col/axisStep
     * 
     * @param expression axis step
     */
    public void visit(AxisStep expression) throws XQueryException {
        PathExpr newAxisStep = new PathExpr();
        ExpressionList newSteps = newAxisStep.getSteps();
        newSteps.add(varDecl.createVarName());
        // Read before the step is placed in the new path, so it refers to the step's original
        // position.
        Expression origParent = expression.getParent();
        newSteps.add(expression);
        setSubstituteExpression(newAxisStep);
        // Note: if the expression to be substituted is the first step the order of the parent is the order of the expression itself
        if (
                origParent    != null         &&
                origParent    != this.startAt &&
                expression    != this.startAt
        ){
            // Skipped when the step has no parent, the step is the root, or its parent is the
            // root.
            normalizeVisitor.nvu.resetTryNormAndXQType(this.startAt, origParent, expression, normalizeVisitor.nvu.getExprType(expression), SubstituteContextItemVisitor.this.getSubstituteExpression());
        } /* if */
    } /* AxisStep */

    /**
     * Visits the first step of the path expression and substitutes that step
     * if a substitution was registered for it.
     * 
     * @param expression path expression
     */
    public void visit(PathExpr expression) throws XQueryException {
        ExpressionList steps = expression.getSteps();
        // Only the first step is visited, because later steps are relative to the preceding step,
        // not to the context item. A path must have at least one step.
        Expression firstStep = steps.get(0);
        firstStep.accept(this);
        if (isSubstitutionRegistered()) {
            Expression se = getSubstituteExpression();
            steps = expression.getSteps();
            steps.set(0, se);
            // Cleared so the path expression itself is not replaced by its first step's
            // substitute.
            resetSubstitution();
        } /* if */
    } /* visit(PathExpr) */

    /**
     * Supplies $col as the implicit argument of built-in functions called
     * without arguments.
     */
    public void visit(FunctionCall fc) throws XQueryException {
        // Arguments are visited first. A call that already has arguments is then left unchanged.
        super.visit(fc);
        ExpressionList fnArgs = null;
        int func = fc.getBuiltInFunction();

        if (fc.hasArguments()) {
            return;
        }

        // These built-in codes get $col as their single argument; any other zero-argument call is
        // left unchanged.
        switch (func) {
            case BuiltInFunctions.FN_LOCAL_NAME:
            case BuiltInFunctions.FN_NAME:
            case BuiltInFunctions.FN_NAMESPACE_URI:
            case BuiltInFunctions.FN_NORMALIZE_SPACE:
            case BuiltInFunctions.FN_NUMBER:
            case BuiltInFunctions.FN_ROOT:
            case BuiltInFunctions.FN_STRING:
                fnArgs = DefaultExpressionList.create(varDecl.createVarName());
                break;
            case BuiltInFunctions.FN_STRING_LENGTH:
                // For this code, a non-string column is first wrapped in a call to built-in 50169
                // over $col.
                if (! normalizeVisitor.nvu.isString(varDecl) ) {
                    Expression fnString = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_STRING, DefaultExpressionList.create(varDecl.createVarName()));
                    fnArgs = DefaultExpressionList.create(fnString);
                } else {
                    fnArgs = DefaultExpressionList.create(varDecl.createVarName());
                }
                break;
            default:
        } /* switch */
        
        if (fnArgs != null) {
            // The new call is built only to obtain function declarations matching the new argument
            // list. The original node is modified in place and registered as its own substitute.
            FunctionCall fcNew = StaticContext.createBuiltInFunctionCall(func, fnArgs);
            fc.setArguments(fnArgs);
            fc.setFunctionDeclarations(fcNew.getFunctionDeclarations());
            setSubstituteExpression(fc);
            normalizeVisitor.nvu.resetTryNormAndXQType(this.startAt, fc, fc, normalizeVisitor.nvu.getExprType(fc), SubstituteContextItemVisitor.this.getSubstituteExpression());
        } /* if */
    } /* FunctionCall fc */
  
}

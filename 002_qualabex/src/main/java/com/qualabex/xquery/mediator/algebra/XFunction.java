package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.PassThroughInfo;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * The XFunction represents a leaf operator holding function call expressions. 
 */

public class XFunction extends XLeafOperator {

    /**
     * Return the fully qualified name as an object of type QName. This
     * object must not be modified.
     */
    public QName getNameAsQName() {
        return nameAsQName;
    }

    /**
     *Return the fully qualified name. 
     */
    public String getName() {
        return name;
    }

    /**
     * Return a list of argument objects representing constants and variables.
     * A constant is a literal expression (use isConstant(int) to tell it
     * apart). A variable is a String referencing the target variable of an
     * eventually existing binding operator holding the variable of interest
     * as target variable. All objects in this List represent an argument of
     * this function. The objects must not be modified.
     */
    public List getArguments() {
        return arguments;
    }

    /**
     * Return only those objects of the List returned by the getArguments()
     * method which reference variables.
     */
    public List getArgumentVariables() {
        // Returns a fresh list in argument order holding only variable names. Example: f($a, 5,
        // $b) gives ["a", "b"].
        ArrayList arguments = new ArrayList();
        int nrOfArguments = this.arguments.size();
        if (nrOfArguments > 0) {
            for (int i = 0; i < nrOfArguments; i++) {
                if (isVariable(i)) {
                    arguments.add(this.arguments.get(i));
                }
            }
        }
        return arguments;
    }

    /**
     * Return the number of parameters of this function.
     */
    public int nrOfArguments() {
        return arguments.size();
    }

    /**
     * Return if the argument at the given index references a constant
     */
    public boolean isConstant(int index) {
        assert ((index >= 0) && (index < arguments.size()));

        // A set bit marks a literal argument. Example: f($x, 3) sets bit 1 only.
        return bitSet.get(index);
    }

    /**
     * Return if the argument at the given index references a variable
     */
    public boolean isVariable(int index) {
        assert ((index >= 0) && (index < arguments.size()));

        // The complement of isConstant, so every argument is exactly one of the two.
        return !bitSet.get(index);
    }

    /**
     * Returns if this function declaration is recursive.
     */
    public boolean isRecursive() {
        return isRecursive;
    }

    /**
     * Returns if this function declaration is external.
     */
    public boolean isExternal() {
        return isExternal;
    }

    /**
     * Returns if this function call is found to be a SQL Adaptor Extension. 
     */
    public boolean isSqlAdapterExtension() {
        return isSqlAdapterExtension;
    }

    /**
     * Returns if this function call is found to be a sqlUpdate function
     */
    public boolean isSqlUpdate() {
        return isSqlUpdate;
    }

    /**
     * Determine if the implementation of the function is implemented natively
     * (by the engine).
     */
    public boolean isNative() {
        return isNative;
    }

    /**
     * Determine if the implementation of the function is implemented with xqUpdate
     * operations and therefore, its access may have side effects.
     */
    public boolean isUpdating() {
        return isUpdating;
    }

    /**
     * Determines if this operator is a passThrough operator.
     */
    public boolean isPassThrough() {
        // Depends only on whether pass-through info was supplied; it is null for every other
        // function.
        return (passThroughInfo != null);
    }

    /**
     * Returns the passThrough information. 
     */
    public PassThroughInfo getPassThroughInfo() {
        assert passThroughInfo != null;

        return passThroughInfo;
    }

    /**
     * Returns the FunctionDecl referenced by the functionCall
     * expression.
     */
    public FunctionDecl getFunctionDeclaration() {
        return ExprUtil.getFunctionDecl((FunctionCall) getExpression());
    }

    /**
     * Returns the source id of the function. 
     */
    public SourceId getSourceId() {
        // Only a sqlUpdate function carries a source id. Calling this on any other function fails
        // the assertions.
        assert isSqlUpdate;
        assert sourceId != null;
        assert sourceId.isSql();

        return sourceId;
    }

    /**
     * Sets the expression of the leaf operator. See {@link XOperator}
     */
    public void setExpression(Expression expression) throws XQueryException {

        // Kind 32 must hold before the casts to FunctionCall. A pass-through operator accepts only
        // a pass-through call.
        assert (expression != null) && (expression.getExpressionKind() == Expression.FUNCTION_CALL);
        assert (passThroughInfo == null) || ExprUtil.isPassThrough((FunctionCall) expression);

        super.setExpression(expression);

        FunctionCall functionCall = (FunctionCall) expression;
        this.nameAsQName = functionCall.getName();
        assert (this.nameAsQName.getNamespaceURI() != null);
        // The algebra name includes the arity, so calls of different arity get different names.
        this.name = getAlgebraName(functionCall);

        // Save the constant and variable arguments of this function.
        calculateArgumentVariables(functionCall);

        FunctionDecl[] decl = functionCall.getFunctionDeclarations();

        // Reset before the loop so a previously set expression cannot leave them true. Any one
        // recursive or external declaration sets the flag.
        this.isRecursive = false;
        this.isExternal = false;
        for (int ix = 0; ix < decl.length; ix++) {
            if (decl[ix].isRecursive()) {
                this.isRecursive = true;
            }
            if (decl[ix].isExternal()) {
                this.isExternal = true;
            }
        }

        this.isSqlAdapterExtension = functionCall.isSQLAdaptorExtension();
        this.isSqlUpdate = functionCall.isSQLUpdate();
        this.isNative = functionCall.isNative();
        // Only the first declaration decides isUpdating, while the two flags above consider all
        // declarations. At least one declaration is needed.
        this.isUpdating = decl[0].isUpdatingFunction();
        // A pass-through operator takes its expression info from the pass-through info. Any other
        // operator gets a fresh ExprInfo.
        this.exprInfo = (passThroughInfo != null) ? passThroughInfo.getExprInfo() : new ExprInfo();
    }

    /**
     * Accepts an algebra visitor
     */
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Returns the algebra operator kind of this operator for a visitor
     */
    public int getOperatorKind() {
        return XOperator.XFUNCTION;
    }

    /**
     * Returns the name of this algebra operator
     */
    protected String getOperatorName() {
        return "XFunction";
    }

    /**
     * Convenience method to get the algebra revelant name of the function.
     */
    public static String getAlgebraName(FunctionDecl expression) {
        assert expression != null;

        return getAlgebraName(expression.getName(), expression.nrOfParameters());
    }

    /**
     * Convenience method to get the algebra revelant name of the function.
     */
    public static String getAlgebraName(FunctionCall expression) {
        assert expression != null;

        return getAlgebraName(expression.getName(), expression.nrOfArguments());
    }

    /**
     * The expression info for this operator. The expression info is always
     * present. See {@link ExprInfo}
     */
    public ExprInfo getExprInfo() {
        assert (exprInfo != null);

        return exprInfo;
    }

    /**
     * Creates a copy of this operator. The function call, the name and
     * the argument bit set are cloned; the pass through info is shared.
     */
    public XOperator cloneOperator() throws XQueryException {

        String targetVariable = getTargetVariable();
        FunctionCall functionCall = (FunctionCall) getExpression().cloneExpression();
        // The constructor is chosen by sourceId: the sqlUpdate form asserts a source id, and the
        // plain form asserts the call is not sqlUpdate.
        XFunction xfunction = (this.sourceId == null)? 
                new XFunction(functionCall, targetVariable): 
                new XFunction(functionCall, targetVariable, this.sourceId);

        // Fields are copied from this operator after construction, overwriting whatever the
        // constructor set.
        xfunction.name = this.name;
        xfunction.nameAsQName = this.nameAsQName.cloneQName();
        // A new list with the same argument objects. Variable names and literal expressions are
        // shared, not cloned.
        xfunction.arguments = new ArrayList(this.arguments.size());
        xfunction.arguments.addAll(this.arguments);
        xfunction.isExternal = this.isExternal;
        xfunction.isNative = this.isNative;
        xfunction.isSqlAdapterExtension = this.isSqlAdapterExtension;
        xfunction.isSqlUpdate = this.isSqlUpdate;
        xfunction.isRecursive = this.isRecursive;
        // The BitSet is cloned so a later change to one operator's flags does not affect the
        // other.
        xfunction.bitSet = (this.bitSet != null)? (BitSet) this.bitSet.clone(): null;
        // The pass-through info is shared with the clone.
        xfunction.passThroughInfo = this.passThroughInfo;
        if (this.passThroughInfo != null) {
            xfunction.exprInfo = this.passThroughInfo.getExprInfo();
        }

        cloneCommonProperaties(xfunction);
        cloneCommonProperties(xfunction);

        return xfunction;
    }

    /**
     * Convenience method to get the algebra relevant name of a function.
     */
    private static String getAlgebraName(QName name, int arity) {
        assert name != null;

        // Example: namespace "ns", local part "f" and 2 arguments give "{ns}f(2)".
        return '{' + name.getNamespaceURI() + '}' + name.getLocalPart() + '(' + arity + ')';
    }

    /**
     * Package constructor for a new instance of this class. See 
     * XOperator(Expression).
     */
    XFunction(FunctionCall functionCall, String targetVariable) 
            throws XQueryException {
        super(functionCall, targetVariable);

        assert !functionCall.isSQLUpdate();
    }

    /**
     * Package constructor for a new instance of this class. This constructor
     * takes a SourceId as parameter which identifies the sql source
     * of this sqlUpdate function.
     */
    XFunction(FunctionCall functionCall, String targetVariable, SourceId sourceId) 
            throws XQueryException {
        super(functionCall, targetVariable);

        assert functionCall.isSQLUpdate();
        assert sourceId != null;
        assert sourceId.isSql();

        this.sourceId = sourceId;
    }

    /**
     * Package constructor for a new instance of this class describing a passThrough
     * function call.
     */
    XFunction(FunctionCall functionCall, String targetVariable, PassThroughInfo passThroughInfo) 
            throws XQueryException {
        super(functionCall, targetVariable);

        assert !functionCall.isSQLUpdate();
        assert passThroughInfo != null;

        assert !isSqlAdapterExtension && !isExternal && !isUpdating && !isSqlUpdate 
                && !isNative;

        this.passThroughInfo = passThroughInfo;
        this.exprInfo = passThroughInfo.getExprInfo();
        // The pass-through info decides this flag, overriding the value taken from the call.
        isSqlAdapterExtension = this.passThroughInfo.isSqlAdapterExtension();
    }

    /**
     * Calculate the argument variables of the XFunction operator.
     */
    private void calculateArgumentVariables(FunctionCall functionCall) {
        assert functionCall != null;

        if (functionCall.hasArguments()) {
            ExpressionList arguments = functionCall.getArguments();
            this.arguments = new ArrayList(arguments.size());
            // Bit indexes line up with list positions because both advance once per argument.
            bitSet = new BitSet(arguments.size());
            ExpressionIterator iter = arguments.iterator();
            for (int bitIndex = 0; iter.hasNext(); bitIndex++) {
                final Expression argument = iter.next();
                // Every argument must be a variable reference (kind 71) or a literal or sequence
                // of literals.
                assert (argument.getExpressionKind() == Expression.VAR_NAME) 
                        || ExprUtil.isLiteralOrSequenceOfLiterals(argument);
                if (argument.getExpressionKind() == Expression.VAR_NAME) {
                    VarName varName = (VarName) argument;
                    // Only the local part is kept, so variables are listed by their target
                    // variable name.
                    this.arguments.add(varName.getName().getLocalPart());
                } 
                else {
                    // add to the List and mark in the bit set as a constant
                    this.arguments.add(argument);
                    bitSet.set(bitIndex);
                }
            }
        } 
        else {
            // With no arguments, the shared immutable empty list is used, so nothing may be added
            // to it.
            this.arguments = Collections.EMPTY_LIST;
        }
    }

    /**
     * The algebra name of the function.
     */
    private String name;

    /**
     * The fully qualified name of the function.
     */
    private QName nameAsQName;

    /**
     * The arguments of the XFunction. The argument could be a String
     * referencing a variable or a literal expression (use isConstant(int)
     * to tell them apart). The order of the elements corresponds to the
     * arguments of the function call.
     */
    private List arguments;

    /**
     * True if this XFunction represents a recursive function call.
     */
    private boolean isRecursive;

    /**
     * True if this XFunction is a adapter-extension for a SQL table
     */
    private boolean isSqlAdapterExtension;

    /**
     * True if this XFunction is sqlUpdate, i.e. a non select sql command
     */
    private boolean isSqlUpdate;

    /**
     * True if this XFunction represents a function implemented
     * by the engine.
     */
    private boolean isNative;

    /**
     * True if this XFunction is updating, i.e. has a side effect
     */
    private boolean isUpdating;

    /**
     *True if this XFunction represents an externally provided function.
     */
    private boolean isExternal;

    /**
     * A BitSet matching the list of arguments to help determing if an argument
     * represents a constant or variable. A set bit represents a constant
     * in the argument list and an unset bit a variable.
     */
    private BitSet bitSet;

    /**
     * If this function call comes from a sqlUpdate function, then
     * the sourceId is set to reference the writable SourceId.
     */
    private SourceId sourceId;

    /**
     * The pass through info of this XFunction or null if it does not
     * represent a passThrough operator.
     */
    private PassThroughInfo passThroughInfo;

    /**
     * The expression info for this operator 
     */
    private ExprInfo exprInfo;
}

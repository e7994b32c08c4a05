/*
 * Abstract base for built-in function nodes in the algebra expression tree: it stores a function
 * id and an ordered list of argument expressions, and makes this node the father of each argument.
 * The fixed-arity constructors build a list sized to their arity and add each argument through
 * addArgument, while the list constructor and clone go through setArguments instead. Argument
 * counts are checked only by assertions, against the count isValidArgumentNumber gives for the
 * subclass's expression kind, so they are enforced only when assertions are enabled.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;

import java.util.List;
import java.util.Map;

/**
 * A XQuery function.
 */
public abstract class XFunction extends Expression {

    /**
     * Raw list of Expression arguments in call order; stays null when only the function id is
     * given, which getArgumentNumber reports as zero.
     */
    protected List _arguments;
    /**
     * Function id supplied by the subclass; separate from getExpressionKind, which is what the
     * count check switches on.
     */
    protected int _xqueryFunction;

    /**
     * Leaves _arguments null and runs no count check; every other constructor delegates here
     * first.
     */
    public XFunction(int xqueryFunction) {
        setXQueryFunctionId(xqueryFunction);
    }

    public XFunction(int xqueryFunction, Expression argument0) {
        this( xqueryFunction);
        // isValidArgumentNumber calls the subclass's getExpressionKind before the subclass
        // constructor body runs, so that override must return a constant and not read subclass
        // fields.
        assert isValidArgumentNumber(1);

        _arguments = AlgebraTools.CreateList(1);
        addArgument(argument0);
    }

    public XFunction(int xqueryFunction, Expression argument0, Expression argument1) {
        this( xqueryFunction);
        assert isValidArgumentNumber(2);

        _arguments = AlgebraTools.CreateList(2);
        addArgument(argument0);
        addArgument(argument1);
    }

    public XFunction(int xqueryFunction, Expression argument0, Expression argument1, Expression argument2) {
        this( xqueryFunction);
        assert isValidArgumentNumber(3);

        _arguments = AlgebraTools.CreateList(3);
        addArgument(argument0);
        addArgument(argument1);
        addArgument(argument2);
    }

    public XFunction(int xqueryFunction, List arguments) {
        this( xqueryFunction);
        setArguments(arguments);
    }

    /**
     * The hook sees each argument before its father link is set, and arguments are appended in
     * constructor parameter order.
     */
    private void addArgument(Expression arg) {
        assert arg != null;

        _arguments.add(arg);
        setPointersForWhereExpression(arg);
        arg.setFather(this);
    }

    /**
     * Hook called for each argument added by the fixed-arity constructors;
     * does nothing by default.
     * @param	arg			a function argument
     */
    public void setPointersForWhereExpression(Expression arg) {
    }

    abstract public String getFunctionName();

    /**
     * Copies the node, then installs a list of cloned arguments through setArguments so the clones
     * get the copy as their father; clonedExprs is passed along to cloneExprList. A null argument
     * list is not touched.
     */
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        XFunction retVal = (XFunction)super.clone(clonedExprs);
        if (getArguments() != null)
            retVal.setArguments(cloneExprList(getArguments(), clonedExprs));
        return retVal;
    }

    public void setXQueryFunctionId(int xqueryFunction) {
        _xqueryFunction = xqueryFunction;
    }

    public int getXQueryFunctionId() {
        return _xqueryFunction;
    }

    public List getArguments() {
        return _arguments;
    }

    /**
     * A null list counts as zero arguments, so for XF_CURRENT_DATE, which expects zero, null
     * passes. Unlike addArgument, this path does not call setPointersForWhereExpression.
     */
    protected void setArguments(List arguments) {
        assert isValidArgumentNumber(arguments == null ? 0 : arguments.size());

        _arguments = arguments;
        setThisAsFather(_arguments);
    }

    /**
     * The bound is only asserted; the cast assumes each list entry is an Expression.
     */
    public Expression getArgument(int index) {
        assert null!=_arguments && _arguments.size() > index;
        return (Expression)_arguments.get(index);
    }

    /**
     * Only the argument list is searched; the result is whatever replaceChildInList reports.
     */
    public boolean replaceChild(Expression oldChild, Expression newChild) {
        boolean retVal = false;

        // replace old argument with new one
        retVal = replaceChildInList(_arguments, oldChild, newChild);

        return retVal;
    }

    public int getArgumentNumber() {
        return _arguments == null ? 0 : _arguments.size();
    }

    /**
     * Maps the expression kind to an expected count, with -1 meaning any count, then accepts an
     * exact match or -1. For XF_CONTAINS, two arguments give true and three give false; for
     * XF_CONCAT any count, even zero, gives true. A kind missing from the switch trips assert
     * false when assertions are on.
     */
    protected boolean isValidArgumentNumber(int nrOfArugments) {
        int expectedNrOfArguments = -1;
        switch (getExpressionKind()) {
            // no Argument
            case Expression.XF_CURRENT_DATE_TIME:
            case Expression.XF_CURRENT_DATE:
            case Expression.XF_CURRENT_TIME:
                expectedNrOfArguments = 0;
                break;

            // 2 Arguments
            case Expression.XF_CONTAINS:
            case Expression.XF_ENDS_WITH:
            case Expression.XF_STARTS_WITH:
            case Expression.XF_SUBSTRING_BEFORE:
            case Expression.XF_SUBSTRING_AFTER:
                expectedNrOfArguments = 2;
                break;

            // 1 Argument
            case Expression.XF_ABS:
            case Expression.XF_CEILING:
            case Expression.XF_FLOOR:
            case Expression.XF_ROUND:
                expectedNrOfArguments = 1;
                break;

            // 1 Argument
            case Expression.XF_STRING_LENGTH:
            case Expression.XF_LOWER_CASE:
            case Expression.XF_UPPER_CASE:
                expectedNrOfArguments = 1;
                break;

            // any number of Arguments
            case Expression.XF_CONCAT:
            case Expression.DF_SQL_GENERIC_FUNCTION:
            case Expression.DF_XMLQUERY:
                expectedNrOfArguments = -1;
                break;

            // These kinds accept any count here, so their arity is not checked by this method.
            case Expression.XF_SUB_STRING: expectedNrOfArguments = -1; break;
            case Expression.JDBC_ESCAPE: expectedNrOfArguments = -1; break;
            case Expression.XF_EXTRACT_PART_FROM_DATE: expectedNrOfArguments = 1; break;
            case Expression.DF_DECIMAL: expectedNrOfArguments = 3; break;
            case Expression.XF_DATETIME: expectedNrOfArguments = 2; break;
            case Expression.XF_COMPARE: expectedNrOfArguments = 2; break;

            // 1 Argument
            case Expression.DF_RTRIM:
            case Expression.DF_LTRIM:
                expectedNrOfArguments = 1;
                break;

            case Expression.XF_REPLACE: expectedNrOfArguments = 3; break;
            case Expression.XF_TRANSLATE: expectedNrOfArguments = 3; break;
            default: assert false;
        }
        return nrOfArugments == expectedNrOfArguments || expectedNrOfArguments == -1;
    }
}

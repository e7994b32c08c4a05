package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a comparison expression.
 */
public class ComparisonExpr extends LeftRightHandSideExpression {
    /** value comparison EQ */
    public static final int EQ = 200;
    /** value comparison NE */
    public static final int NE = 201;
    /** value comparison LT */
    public static final int LT = 202;
    /** value comparison LE */
    public static final int LE = 203;
    /** value comparison GT */
    public static final int GT = 204;
    /** value comparison GE */
    public static final int GE = 205;
    
    /** general comparison EQUAL */
    public static final int EQUAL = 300;
    /** general comparison NOT_EQUAL */
    public static final int NOT_EQUAL = 301;
    /** general comparison LESS_THAN */
    public static final int LESS_THAN = 302;
    /** general comparison LESS_THAN_OR_EQUAL */
    public static final int LESS_THAN_OR_EQUAL = 303;
    /** general comparison GREATER_THAN */
    public static final int GREATER_THAN = 304;
    /** general comparison GREATER_THAN_OR_EQUAL */
    public static final int GREATER_THAN_OR_EQUAL = 305;
    
    /** node comparison IS */
    public static final int IS = 400;
    /** node comparison BEFORE */
    public static final int BEFORE = 500;
    /** node comparison AFTER */
    public static final int AFTER = 501;
    
    /**
     * Creates a new <code>ComparisonExpr</code> with the specified left-
     * and right-hand side operands and operator.
     * @param leftHandSide  the left-hand side operand (must not be
     * <code>null</code>)
     * @param operator      a constant specifying the operator (must be one of
     *      <code>ComparisonExpr.EQ</code>, <code>ComparisonExpr.NE</code>,
     *      <code>ComparisonExpr.LT</code>, <code>ComparisonExpr.LE</code>,
     *      <code>ComparisonExpr.GT</code>,
     *      <code>ComparisonExpr.GE</code>,
     *      <code>ComparisonExpr.EQUAL</code>,
     *      <code>ComparisonExpr.NOT_EQUAL</code>,
     *      <code>ComparisonExpr.LESS_THAN</code>,
     *      <code>ComparisonExpr.LESS_THAN_OR_EQUAL</code>,
     *      <code>ComparisonExpr.GREATER_THAN</code>,
     *      <code>ComparisonExpr.GREATER_THAN_OR_EQUAL</code>,
     *      <code>ComparisonExpr.IS</code>,
     *      <code>ComparisonExpr.BEFORE</code>, or
     *      <code>ComparisonExpr.AFTER</code>)
     * @param rightHandSide the right-hand side operand (must not be
     * <code>null</code>)
     */
    public ComparisonExpr(Expression leftHandSide, int operator,
        Expression rightHandSide) 
    {
        // Both operands go to the superclass. The operator is checked separately in setOperator.
        super(leftHandSide, rightHandSide);
        setOperator(operator);
    }
    
    /**
     * Returns a constant specifying the operator.
     * @return  the operator
     * @see ComparisonExpr#setOperator
     */
    public int getOperator() {
        return operator;
    }
    
    /**
     * Returns a string representing the operator.
     * @return  the operator
     */
    public String getOperatorAsString() {
        // Maps each code to its XQuery surface syntax. For example, GE prints as "ge" and
        // GREATER_THAN_OR_EQUAL as ">=", while BEFORE and AFTER print as "<<" and ">>".
        switch (getOperator()) {
            case ComparisonExpr.EQ:
                return "eq";
            case ComparisonExpr.NE:
                return "ne";
            case ComparisonExpr.LT:
                return "lt";
            case ComparisonExpr.LE:
                return "le";
            case ComparisonExpr.GT:
                return "gt";
            case ComparisonExpr.GE:
                return "ge";
            case ComparisonExpr.EQUAL:
                return "=";
            case ComparisonExpr.NOT_EQUAL:
                return "!=";
            case ComparisonExpr.LESS_THAN:
                return "<";
            case ComparisonExpr.LESS_THAN_OR_EQUAL:
                return "<=";
            case ComparisonExpr.GREATER_THAN:
                return ">";
            case ComparisonExpr.GREATER_THAN_OR_EQUAL:
                return ">=";
            case ComparisonExpr.IS:
                return "is";
            case ComparisonExpr.BEFORE:
                return "<<";
            case ComparisonExpr.AFTER:
                return ">>";
            default:
                // Reachable only for a code outside the fifteen constants; with assertions
                // disabled it returns "UnknownOperator" instead of failing.
                assert(false);
                return "UnknownOperator";
        }
    }
    
    /**
     * Sets the operator.
     * @param operator      a constant specifying the operator (must be one of
     *      <code>ComparisonExpr.EQ</code>, <code>ComparisonExpr.NE</code>,
     *      <code>ComparisonExpr.LT</code>, <code>ComparisonExpr.LE</code>,
     *      <code>ComparisonExpr.GT</code>,
     *      <code>ComparisonExpr.GE</code>,
     *      <code>ComparisonExpr.EQUAL</code>,
     *      <code>ComparisonExpr.NOT_EQUAL</code>,
     *      <code>ComparisonExpr.LESS_THAN</code>,
     *      <code>ComparisonExpr.LESS_THAN_OR_EQUAL</code>,
     *      <code>ComparisonExpr.GREATER_THAN</code>,
     *      <code>ComparisonExpr.GREATER_THAN_OR_EQUAL</code>,
     *      <code>ComparisonExpr.IS</code>,
     *      <code>ComparisonExpr.BEFORE</code>, or
     *      <code>ComparisonExpr.AFTER</code>)
     * @see ComparisonExpr#getOperator
     */
    public void setOperator(int operator) {
        // The switch only tests membership. Every listed code falls through to the assignment, and
        // any other code fails the assertion when assertions are enabled.
        switch (operator) {
            case ComparisonExpr.EQ:
            case ComparisonExpr.NE:
            case ComparisonExpr.LT:
            case ComparisonExpr.LE:
            case ComparisonExpr.GT:
            case ComparisonExpr.GE:
            case ComparisonExpr.EQUAL:
            case ComparisonExpr.NOT_EQUAL:
            case ComparisonExpr.LESS_THAN:
            case ComparisonExpr.LESS_THAN_OR_EQUAL:
            case ComparisonExpr.GREATER_THAN:
            case ComparisonExpr.GREATER_THAN_OR_EQUAL:
            case ComparisonExpr.IS:
            case ComparisonExpr.BEFORE:
            case ComparisonExpr.AFTER:
                break;
            default:
                assert(false);
                break;
        }
        // The assignment happens whatever the switch found, because the check above exists only as
        // an assertion.
        this.operator = operator;
    }

    public void accept(ExpressionVisitor v) throws XQueryException {
        v.visit(this);
    }
    
    /**
     * Indicates if this <code>ComparisonExpr</code> is a value comparison.
     * @return  <code>true</code> if this <code>ComparisonExpr</code> is a
     * value comparison, otherwise <code>false</code>
     */
    public boolean isValueComparison() {
        // The three category tests are mutually exclusive and together cover every accepted code:
        // 200 to 205 are value comparisons, 300 to 305 general, and 400, 500 and 501 node. They
        // list constants rather than test numeric ranges, so adding a code means adding it here as
        // well.
        switch (operator) {
            case ComparisonExpr.EQ:
            case ComparisonExpr.NE:
            case ComparisonExpr.LT:
            case ComparisonExpr.LE:
            case ComparisonExpr.GT:
            case ComparisonExpr.GE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Indicates if this <code>ComparisonExpr</code> is a general comparison.
     * @return  <code>true</code> if this <code>ComparisonExpr</code> is a
     * general comparison, otherwise <code>false</code>
     */
    public boolean isGeneralComparison() {
        // Matches exactly the six codes from 300 to 305; a code accepted by setOperator but listed
        // in none of the three tests would make all three return false.
        switch (operator) {
            case ComparisonExpr.EQUAL:
            case ComparisonExpr.NOT_EQUAL:
            case ComparisonExpr.LESS_THAN:
            case ComparisonExpr.LESS_THAN_OR_EQUAL:
            case ComparisonExpr.GREATER_THAN:
            case ComparisonExpr.GREATER_THAN_OR_EQUAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Indicates if this <code>ComparisonExpr</code> is a node comparison.
     * @return  <code>true</code> if this <code>ComparisonExpr</code> is a
     * node comparison, otherwise <code>false</code>
     */
    public boolean isNodeComparison() {
        // IS has code 400, but BEFORE and AFTER sit at 500 and 501, so a range test on 400 to 499
        // would miss them.
        switch (operator) {
            case ComparisonExpr.IS:
            case ComparisonExpr.BEFORE:
            case ComparisonExpr.AFTER:
                return true;
            default:
                return false;
        }
    }
    
    public int getExpressionKind() {
        return 18;
    }
    
    public Expression _cloneExpression(CloneContext cx) throws XQueryException {
        // Operands are cloned left before right, and the int operator is copied as is.
        Expression result = new ComparisonExpr(
            getLeftHandSide()._cloneExpression(cx), 
            operator,
            getRightHandSide()._cloneExpression(cx));
        cloneCommonExpressionProperties(cx, this, result);
        return result;
    }
    
    private int operator;
}

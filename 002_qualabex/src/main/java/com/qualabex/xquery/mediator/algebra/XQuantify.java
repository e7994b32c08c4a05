package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * XQuantify is an abstract class for quantified expression operators
 * (some / every).
 */
public abstract class XQuantify extends XMultiAryOperator {

    /*
	 * predicate expression of the XQuantify operator
	 */
    private Expression expression;

    /*
	 * names of the variables used in the predicate expression.
	 */
    private Set /* String */expressionVariables;

    /*
	 * output variable of the quantified expression, bound to its boolean
	 * result.
	 */
    private String targetVariable;

    /*
	 * type of the target variable.
	 */
    private XQType xqtypeTargetVariable = null;

    /**
     * Creates a quantify operator.
     * When evaluating this operator, the boolean result will be bound to the 
     * target variable.
     * @param targetVariable   A non null result variable.
     * @param expression A non null predicate Expression.
     * @pre    |targetVariable|  Parameter <tt>targetVariable</tt> is non null
     * @pre |expression| Parameter <tt>expression</tt> is non null.
     * @exception XQueryException thrown when the variable names of the
     *    expression can not be determined.
     */
    XQuantify(String targetVariable, Expression expression)
        throws XQueryException {
        assert (targetVariable != null);
        assert (expression != null);

        this.targetVariable = targetVariable;
        this.expression = expression;
        // The variable names are derived from the expression. They must be refreshed whenever the
        // expression changes, as setExpression does.
        this.expressionVariables =
            ExprGetAllVariableNames.getVariableNames(expression);
    }

    /*
	 * getters/setters
	 */

    public String getTargetVariable() {
        return this.targetVariable;
    }

    public void setTargetVariable(String targetVariable) {
        assert (targetVariable != null);
        this.targetVariable = targetVariable;
    }

    /**
     * This method returns the quantifier of the target variable, which is
     * always 0 since its result is a single boolean.
     * @return The quantifier of the target variable.
     * @pre the type of the target variable has been calculated by
     *   calculateQuantifiers
     */
    public int getQuantifierTargetVariable() {
        assert (xqtypeTargetVariable != null);
        assert (xqtypeTargetVariable.quantifier() == Quantifier.ONE);
        // The target is always one xs:boolean, so 0 is returned directly. The assert checks it
        // against the type set by calculateQuantifiers.
        return Quantifier.ONE;
    }

    public XQType getXQTypeTargetVariable() {
        assert (xqtypeTargetVariable != null);
        return xqtypeTargetVariable;
    }

    /*
	 * Getter of predicate-expression
	 */

    public Expression getExpression() {
        return expression;
    }

    /*
	 * Setter of predicate-expression -> expressionVariables set will be updated
	 */
    public void setExpression(Expression expression)
        throws XQueryException {
        assert (expression != null);
        this.expression = expression;
        this.expressionVariables = ExprGetAllVariableNames.getVariableNames
            (expression);
    }

    public Set getExpressionVariables() {
        return this.expressionVariables;
    }

    /*
	 * Section 1: get quantifiees / allDeclaredVariables /
	 * allExternalVariables
	 */

    /**
     * Recalculates the variable declarations for this operator when there are
     * new variables added to this operator's subplan.
     * @exception XQueryException If a specialization of this exception is
     *                            thrown, the query must be aborted without a
     *                            result (exception is related to the input
     *                            query that could not be correctly executed).
     */
    @Override
    void calculateVariables() throws XQueryException {
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }

    /**
     * Recalculates the variable declarations for this operator, as selected
     * by the given flags.
     * @exception XQueryException If a specialization of this exception is
     *                            thrown, the query must be aborted without a
     *                            result (exception is related to the input
     *                            query that could not be correctly executed).
     * @param recalculateVariablesFlags: Used to store which
     *   'all...Variables' fields have to be recalculated.
     */
    @Override
    public void calculateVariables(RecalculateVariablesFlags
        recalculateVariablesFlags)
        throws XQueryException {
        assert (recalculateVariablesFlags != null);
        assert (recalculateVariablesFlags.isSet());

        if (recalculateVariablesFlags.isAllDeclaredVariablesFlagSet()) {
            calculateAllDeclaredVariables();
        }
        if (recalculateVariablesFlags.isAllExternalVariablesFlagSet()) {
            calculateAllExternalVariables();
        }
    }

    private void calculateAllDeclaredVariables() throws
        XQueryException {
        // Only the target variable is declared here. Variables declared by the children are not
        // passed upward.
        assert (size() > 0);

        if (allDeclaredVariables == null) {
            allDeclaredVariables = new VarSingleton();
        } else {
            allDeclaredVariables.clear();
        }

        boolean isAdded = allDeclaredVariables.add(targetVariable);
        assert (isAdded);
    }

    private void calculateAllExternalVariables() throws
        XQueryException {
        // A new set is built on each call, so repeated recalculation does not keep stale
        // variables. The external and declared sets of all children must already be calculated.
        allExternalVariables = new VarSet();
        Iterator it = iterator();
        allExternalVariables.addAll(expressionVariables);

        // Put all external variables of the expression and the children 
        // in allExternalVariables:
        while (it.hasNext()) {
            XOperator operator = (XOperator) it.next();
            allExternalVariables.addAll(operator.getAllExternalVariables());
        }

        // Variables declared by the children are not external:
        it = iterator();
        // Removal runs after all additions, so a variable declared by any child is dropped even
        // when the expression or another child uses it. For example, if the expression uses $x and
        // a child declares $x and needs $y, the result is {$y}.
        while (it.hasNext()) {
            XOperator operator = (XOperator) it.next();
            allExternalVariables.removeAll(operator.getAllDeclaredVariables());
        }

    }

    /*
	 * Section 4: calculateQuantifiers
	 */

    /**
     * Gives the target variable the xs:boolean type; this operator gets
     * quantifier 0 and is not void.
     * @param algebra: A valid algebra
     */
    @Override
    void calculateQuantifiers(Algebra algebra) throws XQueryException {
        // This is set regardless of the children, because some and every give one boolean even
        // over an empty input.
        xqtypeTargetVariable = XQType.createXsBoolean();
        this.quantifier = Quantifier.ONE;
        this.isVoid = false;
    }

    /*
	 * Section 5: Clone
	 */

    /**
     * Clones the common properties of XQuantify: the type of the target
     * variable, the expression variables and the children.
     */
    protected void cloneCommonProperties(XQuantify clone)
        throws XQueryException {
        assert (clone != null);

        // Requires calculateQuantifiers to have run, or xqtypeTargetVariable is null here. The
        // expression and target variable are not copied; the clone gets them from its constructor.
        clone.xqtypeTargetVariable = 
            (XQType)this.xqtypeTargetVariable.clone();
        clone.expressionVariables = new HashSet(this.expressionVariables.size());
        clone.expressionVariables.addAll(this.expressionVariables);
        // The cast selects the XMultiAryOperator overload that clones the children; without it
        // this call would recurse into itself.
        cloneCommonProperties((XMultiAryOperator) clone);
    }

}

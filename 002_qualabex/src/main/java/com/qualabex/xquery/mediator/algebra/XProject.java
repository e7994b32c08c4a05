package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.Set;

/**
 * XProject restricts the declared variables of its child's result to a set
 * of variables.
 */
public class XProject extends XUnaryOperator {
    private Set /* String */variables;

    /**
     * Creates an Project operator; the set of variables are specified in
     * variables.<br>
     * @param variables    A non empty set of variables.
     * @param child A non null child of this operator.
     * @pre    |variables|        Variable <code>variables</code> is non empty.
     */
    XProject(Set /* String */variables, XOperator child) {
        super(child);
        assert (!variables.isEmpty());

        // The set is kept by reference, not copied. getVariables and allDeclaredVariables hand out
        // this same instance.
        this.variables = variables;
    }

    /**
     * Returns a non empty set of variables (String's).
     * @return A non empty set of variables (String's).
     */
    public Set getVariables() {
        return this.variables;
    }

    public int getQuantifierVariable(String variable) throws XQueryException {
        assert (variables.contains(variable));
        XQType xqtype = getXQTypeVariable(variable);
        // Comes from the variable's type in the child's subplan, not from this operator's
        // quantifier.
        return xqtype.quantifier();
    }
    
   /**
     * This method returns the XQType of the given variable, as found in the
     * child's subplan.
     * @param variable: The variable for which the type should be delivered.
     * @return The XQType of the given variable.
     * @exception XQueryException: Thrown if the type can not be determined.
     * @pre    The given variable is one of this operator's variables.
     */
    public XQType getXQTypeVariable(String variable) 
        throws XQueryException {
        assert (variables.contains(variable));
        XQType xqtype = 
            AlgebraGetXQTypeVariable.getXQTypeVariable(getChild(), variable);
        return xqtype;
    }

    /*
	 * Section 1: get quantifiees / allDeclaredVariables /
	 * allExternalVariables
	 */

    /**
     * Recalculates the variable declarations for this operator: the declared
     * variables are this operator's variables, the external variables are
     * those of the child.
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
     * Recalculate the variables.
     * @param recalculateVariablesFlags Used to store which 'all...Variables'
     *            fields have to be recalculated.
     */
    @Override
    public void calculateVariables(RecalculateVariablesFlags recalculateVariablesFlags)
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

    private void calculateAllDeclaredVariables() throws XQueryException {
        assert (variables != null);
        assert (!variables.isEmpty());
        // Declared variables are the projected set itself, so a change to one is a change to the
        // other.
        this.allDeclaredVariables = variables;
    }

    private void calculateAllExternalVariables() throws XQueryException {
        assert (getChild().getAllExternalVariables() != null);
        // Shares the child's set instance rather than copying it.
        this.allExternalVariables = getChild().getAllExternalVariables();
        // Allowed to have undeclared variables, must be declared in the ancestor
    }

    /*
	 * Section 4: calculateQuantifiers
	 */

    /**
     * Takes over the quantifier and the void flag of the child.
     * @param a:               A valid algebra
     * @pre    The child must have its quantifier set.
     */
    @Override
    void calculateQuantifiers(Algebra a) throws XQueryException {
        // If the child's quantifier is still unset, QUANTIFIER_NOT_SET is copied here unchecked.
        this.quantifier = getChild().getQuantifier();
        this.isVoid = getChild().isVoid();
    }

    /*
	 * Section 5: Write
	 */

    @Override
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    @Override
    public int getOperatorKind() {
        return XOperator.XPROJECT;
    }

    @Override
    public String toString() {
        return "XProject (" + variables + ")";
    }

    /*
	 * Clone
	 */

    /**
     * Deep clone function.
     * @see com.qualabex.xquery.mediator.algebra.XOperator#cloneOperator()
     */
    @Override
    public XOperator cloneOperator() throws XQueryException {
        XOperator child = getChild().cloneOperator();
        // The variables are copied so the clone does not share this operator's set.
        // cloneCommonProperaties then gives the clone its own copy of the declared variables, so
        // in the clone the two are separate sets until calculateVariables runs.
        Set /* String */variables = AlgebraUtil.getVarSet(this.variables.size());
        variables.addAll(this.variables);
        XProject xproject = new XProject(variables, child);
        cloneCommonProperaties(xproject);
        return xproject;
    }

}

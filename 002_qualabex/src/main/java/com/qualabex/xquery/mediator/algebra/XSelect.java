package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * Operator for a selection.
 *
 */
public class XSelect extends XUnaryOperator {
    private Expression expression;             // The expression of this operator.
    private Set expressionVariables;           // All variables of the expression of this operator.
    private ExprInfo exprInfo;                 // Information about the expression of this operator.
    private boolean isPushAllowed;             // Is pushing of this operator allowed?
    private boolean is01Filter;                // True, if the operator is a filter with at most one result.
    
    /**
     * Creates a XSelect operator for an expression.
     * 
     * @param expression expression of selection
     * @param child      child of the operator
     * @precondition expression != null
     * @precondition child != null
     */
    XSelect(Expression expression, XOperator child) throws XQueryException {
        super(child);

        assert expression != null;
        
        this.expression = expression;
        // expressionVariables is derived from the expression. Every constructor and setter
        // recomputes it so the two stay in step.
        this.expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
        this.isPushAllowed = true;
        // This constructor starts with an empty ExprInfo, so hasExprInfo() is true right after
        // construction.
        exprInfo = new ExprInfo();
    }
    
    /**
     * Creates a XSelect operator for an expression.
     * 
     * @param expression expression of selection
     * @param child      child of the operator
     * @param exprInfo   information about the expression
     * @precondition expression != null
     * @precondition exprInfo != null
     * @precondition child != null
     */
    XSelect(Expression expression, XOperator child, ExprInfo exprInfo) 
        throws XQueryException {
            
        super(child);
        
        assert expression != null;
        assert exprInfo != null;
        
        this.expression = expression;
        this.expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
        this.isPushAllowed = true;
        this.exprInfo = exprInfo;
    }

    /**
     * Returns the expression.
     * 
     * @return the expression
     * @postcondition RET != null
     */
    public Expression getExpression() {
        return expression;
    }

    /**
     * Sets a new expression, updates the set of expression variables and
     * resets the attribute exprInfo.
     * 
     * @param expression     new value for the expression 
     * @precondition expression != null
     * @throws XQueryException
     * @see XSelect#setExpression(Expression, ExprInfo)
     */
    public void setExpression(Expression expression) throws XQueryException {
        assert expression != null;
        this.expression = expression;
        this.expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
        // The previous ExprInfo described the old expression and is replaced with a fresh one.
        this.exprInfo = new ExprInfo(); 
    }    
    
    /**
     * Sets a new expression, updates the set of expression variables and sets
     * the attribute exprInfo.
     * 
     * @param expression     new value for the expression 
     * @param exprInfo       new value for ExprInfo 
     * @precondition expression != null
     * @precondition exprInfo != null
     */
    public void setExpression(Expression expression, ExprInfo exprInfo) 
        throws XQueryException {
            
        assert expression != null;
        assert exprInfo != null;
        this.expression = expression;
        this.expressionVariables = ExprGetAllVariableNames.getVariableNames(expression);
        this.exprInfo = exprInfo; 
    }

    /**
     * Returns all variables of the expression of this operator.
     * 
     * @return all variables of the expression
     * @postcondition RET != null
     */
    public Set getExpressionVariables() {
        // This returns the internal set itself. Changing it changes the external variables
        // computed on the next calculateVariables().
        return expressionVariables;
    }

    /**
     * Sets isPushAllowed of this operator to a new value.

     * @param isPushAllowed new value for isPushAllowed
     */
    public void setPushAllowed(boolean isPushAllowed) {
        this.isPushAllowed = isPushAllowed;
    }

    /**
     * Returns isPushAllowed.
     * 
     * @return the isPushAllowed of this XSelect operator
     */
    public boolean isPushAllowed() {
        return isPushAllowed;
    }
    
    /**
     * Sets is01Filter of this operator to a new value.

     * @param is01Filter new value for is01Filter
     */
    public void set01Filter(boolean is01Filter) {
        this.is01Filter = is01Filter;
    }
    
    /**
     * Returns is01Filter.
     * 
     * @return <code>is01Filter</code>
     */
    public boolean is01Filter() {
        return is01Filter;
    }
    

    /**
     * Returns the value of attribute exprInfo (has to be non-null).
     * 
     * @return exprInfo
     * @postcondition RET != null
     */
    public ExprInfo getExprInfo() {
        assert exprInfo != null;
        return exprInfo;
    }

    /**
     * Sets the value of attribute exprInfo to null (has to be
     * non-null, has to be associated with a non built-in source).
     * 
     * @precondition exprInfo != null
     */    
    public void removeExprInfo() {
        assert exprInfo != null;
        // ExprInfo may be dropped only when sourceInfo is set and is not a built-in source.
        assert sourceInfo != null && !sourceInfo.isSourceIdBuiltin();
        exprInfo = null;
    }

    /**
     * Query, whether the operator contains a non-null value for exprInfo.
     * 
     * @return true, if non-null value for exprInfo
     */
    public boolean hasExprInfo() {
        return exprInfo != null;
    }

    /**
     * @see com.qualabex.xquery.mediator.algebra.XOperator#calculateVariables()
     * @postcondition allDeclaredVariables != null
     * @postcondition allExternalVariables != null
     */
    @Override
    void calculateVariables() throws XQueryException {
        // Calculate attributes needed in getAllDeclaredVariables()
        // and getAllExternalVariables().
        calculateAllDeclaredVariables();
        calculateAllExternalVariables();
    }

    /**
     * See superclass documentation.
     * 
     * @see com.qualabex.xquery.mediator.algebra.XOperator#calculateVariables(RecalculateVariablesFlags)
     */
    @Override
    public void calculateVariables(RecalculateVariablesFlags recalculateVariablesFlags) 
        throws XQueryException {
            
        assert recalculateVariablesFlags != null;
        assert recalculateVariablesFlags.isSet();

        if (recalculateVariablesFlags.isAllDeclaredVariablesFlagSet()) {
            calculateAllDeclaredVariables();
        }
        if (recalculateVariablesFlags.isAllExternalVariablesFlagSet()) {
            calculateAllExternalVariables();
        }
    }
    
    /**
     * Calculates all declared variables.
     * 
     * @postcondition allDeclaredVariables != null
     */
    private void calculateAllDeclaredVariables() throws XQueryException {
        assert getChild().getAllDeclaredVariables() != null;
        // A selection declares no variables of its own, so it shares the child's declared set by
        // reference.
        allDeclaredVariables = getChild().getAllDeclaredVariables(); 
    }
    
    /**
     * Calculates all external variables.
     * 
     * @postcondition allExternalVariables != null 
     */
    private void calculateAllExternalVariables() throws XQueryException {
        assert getChild().getAllDeclaredVariables() != null;
        assert getChild().getAllExternalVariables() != null;

        // External variables of the child and of the expression, minus the
        // variables declared by the child.
        Set allExternalVariablesChild = getChild().getAllExternalVariables();
        // A new set is built so that addAll() and removeAll() do not modify the child's set.
        allExternalVariables = new HashSet();
        allExternalVariables.addAll(allExternalVariablesChild);
        allExternalVariables.addAll(expressionVariables);
        // Removal comes after both additions so that expression variables bound by the child are
        // not external. Example: child declares {x} and has externals {y}, expression uses {x, z};
        // the result is {y, z}.
        allExternalVariables.removeAll(getChild().getAllDeclaredVariables());
    }
    
    /**
     * See superclass documentation.
     */
    @Override
    void calculateQuantifiers(Algebra algebra) 
        throws XQueryException {
            
        // The selection is void if the child is void or the expression's type is empty.
        isVoid = getChild().isVoid() || expression.getXQTypeOrNone().isEmpty();
        if (!isVoid) {
            // The quantifier of this operation is calculated from the
            // quantifier of the input stream.
            if (!is01Filter) {
                int quantifierChild = getChild().getQuantifier();
                // The child's quantifier is mapped: 0 becomes 1, 2 becomes 3, and 1 and 3 stay
                // unchanged.
                switch(quantifierChild) {
                    case Quantifier.ONE:
                        quantifier = Quantifier.ZERO_OR_ONE;
                        break;
                    case Quantifier.ZERO_OR_ONE:
                    case Quantifier.ZERO_OR_MORE:
                        quantifier = quantifierChild;
                        break;
                    case Quantifier.ONE_OR_MORE:
                        quantifier = Quantifier.ZERO_OR_MORE;
                        break;
                    default:
                        // A child quantifier outside 0 to 3 trips the assertion. With assertions
                        // disabled, quantifier keeps its previous value.
                        assert false;    
                        break;
                }
            } else {
                // The operator is a filter with at most one result.
                quantifier = Quantifier.ZERO_OR_ONE;
            }
        } else {
            // A void selection always gets quantifier 1, as the assertion below requires.
            quantifier = Quantifier.ZERO_OR_ONE;
        }
        assert Quantifier.debugCheck(quantifier);
        assert (isVoid && quantifier == Quantifier.ZERO_OR_ONE
                       || !isVoid);
    }

    /**
     * See superclass documentation.
     * @see com.qualabex.xquery.mediator.algebra.XOperator#accept(AlgebraVisitor)
     */
    @Override
    public void accept(AlgebraVisitor visitor) 
        throws XQueryException {

        visitor.visit(this);
    }

    /**
     * See superclass documentation.
     * 
     * @see com.qualabex.xquery.mediator.algebra.XOperator#getOperatorKind()
     */
    @Override
    public int getOperatorKind() {
        return XOperator.XSELECT;
    }

    /**
     * See superclass documentation.
     * 
     * @see com.qualabex.xquery.mediator.algebra.XOperator#toString()
     */
    @Override
    public String toString() {
        return "XSelect (" + expression.toString() + ")";
    }
    
    /**
     * See superclass documentation.
     * 
     * @return See superclass documentation.
     * @postcondition RET != null
     */
    @Override
    public XOperator cloneOperator() 
        throws XQueryException {
            
        XOperator child = getChild().cloneOperator();

        // Create the new XSelect operator with a clone of the expression.
        Expression expression = this.expression.cloneExpression();
        // The constructor computes expressionVariables and a fresh ExprInfo. Both are then
        // overwritten with copies of this operator's state.
        XSelect xselect = new XSelect(expression, child);
        // Clone the expression variables.
        xselect.expressionVariables = new HashSet(expressionVariables.size());
        xselect.expressionVariables.addAll(expressionVariables);
        
        // Clone the expression information.
        xselect.exprInfo = exprInfo != null ? (ExprInfo) exprInfo.clone() : null;
        xselect.isPushAllowed = isPushAllowed;
        xselect.is01Filter = is01Filter;

        // clone the common properties (all DeclaredVariables, allExternalVariables)
        cloneCommonProperaties(xselect);
        return xselect;
    }
}

package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

/**
 * Represents a dependent join operator.
 */

public class XDJoin extends XJoinOperator {

    //------------------------------------------------------------------------------------
    // Package constructor: Creates a new XDJoin with the given expression, left 
    // and right child.

    /* package */
    XDJoin(Expression expression, XOperator leftChild, XOperator rightChild) 
            throws XQueryException {
        super(expression, leftChild, rightChild);

        // A dependent join requires that at least one variable declared by the left child is used
        // externally by the right child.
        assert !SetUtility.intersectIsEmpty(leftChild.getAllDeclaredVariables(), 
                rightChild.getAllExternalVariables());
    }

    /* package */
    XDJoin(XOperator leftChild, XOperator rightChild) 
            throws XQueryException {
        super(leftChild, rightChild);

        // Same dependency rule for a join built without an expression.
        assert !SetUtility.intersectIsEmpty(leftChild.getAllDeclaredVariables(), 
                rightChild.getAllExternalVariables());
    }

    //------------------------------------------------------------------------------------
    // void calculateVariables()
    // Calculates all declared and external variables for this XDJoin.

    public void calculateVariables() throws XQueryException {
        // Checked again here because children can be replaced through the protected setters after
        // construction.
        assert !SetUtility.intersectIsEmpty(getLeftChild().getAllDeclaredVariables(), 
                getRightChild().getAllExternalVariables());

        super.calculateVariables();
    }

    //------------------------------------------------------------------------------------
    // void accept(AlgebraVisitor visitor)
    // Accept an algebra visitor.

    public void accept(AlgebraVisitor visitor) throws XQueryException  {
        visitor.visit(this);
    }

    //------------------------------------------------------------------------------------
    // int getOperatorKind()
    // Get the operator kind of XDJoin.

    public int getOperatorKind() {
        // XDeclare.findXDeclare tests for this kind and casts the operator to XJoinOperator.
        return XOperator.XDJOIN;
    }

    /**
     * Returns compactly but informative String representation of the operator. 
     */
    public String toString() {
        if (getExpression() != null){
            return "XDJoin (" + getExpression().toString() + ")";
        }
        else {
            return "XDJoin ()";
        }
    }

    public XOperator cloneOperator() throws XQueryException {
        // Children are cloned first so the copy owns fresh subtrees. The constructor assertions
        // then run against the cloned children.
        XOperator leftChild = getLeftChild().cloneOperator();
        XOperator rightChild = getRightChild().cloneOperator();

        XDJoin xdjoin = null;
        // The expression is optional. A null expression selects the two-argument constructor, so
        // the clone keeps the same form.
        if (getExpression() != null) {
            Expression expression = getExpression().cloneExpression();
            xdjoin = new XDJoin (expression, leftChild, rightChild);
        }
        else {
            xdjoin = new XDJoin (leftChild, rightChild);
        }

        // Clone the common properties.
        cloneCommonProperties(xdjoin);
        cloneCommonProperaties(xdjoin);

        return xdjoin;
    }
}

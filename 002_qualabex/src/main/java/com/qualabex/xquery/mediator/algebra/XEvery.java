package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.XQueryException;

/**
 Represents the xquery algebra
 operator XEvery.
 */

public class XEvery extends XQuantify {

    //------------------------------------------------------------------------------------
    // Constructs an new XEvery for given targetVariable and expression
    //
    // Parameter:	
    //	targetVariable	- XEvery´s variable (Type: String; not null)
    //	expression - the quantified expression

    /* package */
    XEvery(String targetVariable, Expression expression) throws XQueryException {

        super(targetVariable, expression);
    }	

    //------------------------------------------------------------------------------------
    // void accept(AlgebraVisitor visitor)
    //
    // Accept an algebra visitor

    public void accept(AlgebraVisitor visitor) throws XQueryException {

        visitor.visit(this);
    }

    //------------------------------------------------------------------------------------
    // int getOperatorKind()
    //
    // Get the operator kind of XEvery

    public int getOperatorKind() {

        // Lets callers dispatch on the operator kind without a visitor.
        return XOperator.XEVERY;
    }

    /**
     * Returns compactly but informative String representation of the operator. 
     */
    public String toString() {
        return "XEvery (" + this.getExpression().toString() + ")";
    }

    //------------------------------------------------------------------------------------
    // XOperator cloneOperator() 
    //
    // Creates a copy of the XEvery operator with a cloned expression.
 
    public XOperator cloneOperator() throws XQueryException {

        String targetVariable = getTargetVariable();
        Expression exp = getExpression().cloneExpression();

        // The target variable comes first, then the expression, which is the reverse of
        // XEvaluate's constructor.
        XEvery clone = new XEvery (targetVariable, exp);

        cloneCommonProperties(clone);
        cloneCommonProperaties(clone);

        return clone;
    }
}

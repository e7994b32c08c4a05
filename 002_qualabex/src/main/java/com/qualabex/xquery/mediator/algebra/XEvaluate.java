package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.XQueryException;

/**
 * Represents the xquery algebra
 * operator XEvaluate.
 */

public class XEvaluate extends XLeafOperator {

    //------------------------------------------------------------------------------------
    // Constructs an new XEvaluate for given expression and targetVariable
    //
    // Parameter:	
    //	exp - the expression to evaluate
    //	targetVariable	- XEvaluate´s variable (Type: String; not null)

    /* package */
    XEvaluate(Expression exp, String targetVariable) throws XQueryException {

        super(exp, targetVariable);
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
    // Get the operator kind of XEvaluate

    public int getOperatorKind() {

        // Lets callers dispatch on the operator kind without a visitor.
        return XOperator.XEVALUATE;
    }

    //------------------------------------------------------------------------------------
    // String getOperatorName()
    //
    // Get the operators name.

    protected String getOperatorName() {

        return "XEvaluate";
    }

    //------------------------------------------------------------------------------------
    // XOperator cloneOperator()
    // Creates a copy of the XEvaluate operator with a cloned expression.

    public XOperator cloneOperator() throws XQueryException {

        String targetVariable = getTargetVariable();
        // Only the expression is deep-cloned. The target variable string is reused, which is
        // harmless because strings are immutable.
        Expression exp = getExpression().cloneExpression();

        XEvaluate clone = new XEvaluate (exp, targetVariable);

        cloneCommonProperaties(clone);
        cloneCommonProperties(clone);

        return clone;
    }
}

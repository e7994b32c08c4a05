/*
 * Rebinds every variable reference in an expression tree whose name matches a given name to a new
 * declaration. substituteVarName stores the name and declaration in fields before starting the
 * visit, and visit(VarName) reads them, so a visitor serves one substitution at a time.
 */
package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

/**
 * Replace variable reference with another variable declaration.
 */
class SubstituteVarNameVisitor extends AllExpressionVisitor {

    private QName oldVarName;
    private VarDecl newVarDecl;

    public SubstituteVarNameVisitor() {
	}

    public void substituteVarName(Expression expression, QName oldVarName, VarDecl newVarDecl)
	throws XQueryException {
	assert expression != null;
	assert oldVarName != null;
	assert newVarDecl != null;

	this.oldVarName = oldVarName;
	this.newVarDecl = newVarDecl;

	expression.accept(this);
    }

    public void visit(VarName expression) throws XQueryException {
	super.visit(expression);

	// Children are visited first by the superclass call, and names match by value key.
	if (expression.getName().getValueKey().equals(oldVarName.getValueKey())) {
	    expression.setVariableDeclaration(newVarDecl);
	}
    }
}

package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.ExpressionVisitable;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scan an expression and build a list of VarName references, plus unique occurences such references.
 *
 */
class ExprMakeExternalVars extends AllExpressionVisitor {

	private List externalVars;
	private Set uniqueVars;

	/**
	 * Visit all variable declarations and references within this expression.
	 * After the visit, the list of external variables can be get.
	 */
	void process(ExpressionVisitable expression) throws XQueryException {

		assert expression != null;
		externalVars = new ArrayList();
		uniqueVars = new HashSet();
		// Each call starts with empty collections, so results from an earlier visit are discarded.
		expression.accept(this);
	}

	/**
	 * Return the list of external variables.
	 */
	List getExternalVars() {
		return externalVars;
	}

	/**
	 * Visit a variable declaration.
	 */
	public void visit(VarDecl expression) throws XQueryException {

		// Declared names are recorded so that later references to them are not listed. Matching
		// compares only the local part.
		uniqueVars.add(expression.getName().getLocalPart());
		super.visit(expression);
	}

	/**
	 * Visit a variable reference.
	 */
	public void visit(VarName expression) throws XQueryException {

		String name = expression.getName().getLocalPart();
		// Only the first reference to each undeclared name is listed, in visit order.
		if(!uniqueVars.contains(name)) {
			uniqueVars.add(name);
			externalVars.add(expression);
		}
	}
}

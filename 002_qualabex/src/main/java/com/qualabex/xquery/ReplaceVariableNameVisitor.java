/*
 * Walks an expression tree and rebinds each variable reference whose name key appears in a map,
 * pointing it to the mapped declaration and giving it that declaration's name. The caller learns
 * whether any reference was changed.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

public class ReplaceVariableNameVisitor extends AllExpressionVisitor
{
	// Mapping from VarDecl value key to VarDecl instance.
	private Map oldToNewVarDeclMapping;
	
	/**
	 * isReplaced is set on the first match and is never cleared during a walk.
	 */
	private boolean isReplaced;
	
	// Replace all variable name with new variable name.
	public boolean replaceAllVariableNames(Expression expression, Map oldToNewVarDeclMapping) throws XQueryException
	{
		// The expression and the map must not be null, and the map must not be empty.
		assert expression != null;
		assert oldToNewVarDeclMapping != null;
		assert !oldToNewVarDeclMapping.isEmpty();
		this.oldToNewVarDeclMapping = oldToNewVarDeclMapping;
		// isReplaced is reset here so that one visitor can be reused across calls.
		this.isReplaced = false;
		expression.accept(this);
		return this.isReplaced;
	}

	@Override
	public void visit(VarName expression) throws XQueryException
	{
		// super.visit runs first, so the default traversal handles this node before it is renamed.
		super.visit(expression);
		
		Object key = expression.getName().getValueKey();
		if (oldToNewVarDeclMapping.containsKey(key))
		{
			VarDecl newVarDecl = (VarDecl) oldToNewVarDeclMapping.get(key);
			// The reference gets its own name through cloneQName instead of sharing the
			// declaration's name instance.
			QName newQName = newVarDecl.getName().cloneQName();
			expression.setName(newQName);
			expression.setVariableDeclaration(newVarDecl);
			isReplaced = true;
		}
	}
}

/*
 * Models one case branch: an optional variable name, a required sequence type and a required
 * result expression. Cloning copies the three parts with the same clone context and, when the
 * context carries a uniqueVariableNameContext, places that copy between a pre-visit of this clause
 * and a post-visit of the finished clone.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * A 'CaseClause' expression.
 */
public class CaseClause extends Expression {

	private VarName varName;

	private SequenceType sequenceType;

	private Expression returnExpression;

	public CaseClause(VarName varName, SequenceType sequenceType, Expression returnExpression) {
		setVarName(varName);
		setSequenceType(sequenceType);
		setReturnExpression(returnExpression);
	}

	public VarName getVarName() {
		return varName;
	}

	public boolean hasVarName() {
		return varName != null;
	}

	public void setVarName(VarName varName) {
		expressionPropertyChanged(this.varName, varName);
		this.varName = varName;
	}

	public SequenceType getSequenceType() {
		return sequenceType;
	}

	public void setSequenceType(SequenceType sequenceType) {
		assert sequenceType != null;
		expressionPropertyChanged(this.sequenceType, sequenceType);
		this.sequenceType = sequenceType;
	}

	public Expression getReturnExpression() {
		return returnExpression;
	}

	public void setReturnExpression(Expression returnExpression) {
		assert returnExpression != null;
		expressionPropertyChanged(this.returnExpression, returnExpression);
		this.returnExpression = returnExpression;
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 8;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		if (cloneContext.uniqueVariableNameContext != null) {
			// Runs on the original clause before any of its parts is cloned, so it precedes the
			// copying of the variable name and the result expression.
			cloneContext.uniqueVariableNameContext.preVisitor.visit(this);
		}
		// A clause without a variable keeps a null name in its clone.
		VarName vn = varName == null? null : varName.cloneVarName(cloneContext);
		SequenceType st = sequenceType == null? null : (SequenceType)sequenceType._cloneExpression(cloneContext);
		Expression re = returnExpression._cloneExpression(cloneContext);
		CaseClause clone = new CaseClause(vn, st, re);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		if (cloneContext.uniqueVariableNameContext != null) {
			// Runs after the common properties are copied, so the visitor sees the complete clone.
			cloneContext.uniqueVariableNameContext.postVisitor.visit(clone);
		}
		return clone;
	}
}

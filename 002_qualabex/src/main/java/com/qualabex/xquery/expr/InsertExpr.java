package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An insert expression.
 */
public class InsertExpr
extends Expression {
	
	/** See {@link #getInsertExprTargetChoiceAsString() getInsertTargetChoiceAsString}. */
	public static final int INTO = 2000;
	
	/** See {@link #getInsertExprTargetChoiceAsString() getInsertTargetChoiceAsString}. */
	public static final int AS_FIRST_INTO = 2001;
	
	/** See {@link #getInsertExprTargetChoiceAsString() getInsertTargetChoiceAsString}. */
	public static final int AS_LAST_INTO = 2002;
	
	/** See {@link #getInsertExprTargetChoiceAsString() getInsertTargetChoiceAsString}. */
	public static final int AFTER = 2003;
	
	/** See {@link #getInsertExprTargetChoiceAsString() getInsertTargetChoiceAsString}. */
	public static final int BEFORE = 2004;
	
	/** See {@link #getSourceExpression() getSourceExpression}. */
	private Expression sourceExpression;
	
	/** See {@link #getTargetExpression() getTargetExpression}. */
	private Expression targetExpression;
	
	/** See {@link #getInsertExprTargetChoiceAsString() getInsertTargetChoiceAsString}. */
	private int insertExprTargetChoice;
	
	/**
	 * Create an insert expression.
	 * @param sourceExpr The source expression.
	 * @param insertExprTargetChoice See {@link #getInsertExprTargetChoice() getInsertTargetChoice}.
	 * @param targetExpr The target expression.
	 */
	public InsertExpr(Expression sourceExpr, int insertExprTargetChoice, Expression targetExpr) {
		// The choice is stored between the two children without validation. Any int is accepted.
		setSourceExpression(sourceExpr);
		setInsertExprTargetChoice(insertExprTargetChoice);
		setTargetExpression(targetExpr);		
	}
	
	/**
	 * Set the source expression.
	 * @param sourceExpression The new source expression, may not be null.
	 */
	public void setSourceExpression(Expression sourceExpression) {
		assert (sourceExpression != null);
		// The old source is reported before it is replaced, so the notification sees both
		// children.
		expressionPropertyChanged(this.sourceExpression, sourceExpression);
		this.sourceExpression = sourceExpression;
	}

	/**
	 * Get the source expression.
	 * @return The source expression, never null.
	 */
	public Expression getSourceExpression() {
		return sourceExpression;
	}
	
	/**
	 * Set the target expression.
	 * @param targetExpression The new target expression, may not be null.
	 */
	public void setTargetExpression(Expression targetExpression) {
		assert (targetExpression != null);
		expressionPropertyChanged(this.targetExpression, targetExpression);
		this.targetExpression = targetExpression;
	}
	
	/**
	 * Get the target expression.
	 * @return The target expression.
	 */
	public Expression getTargetExpression() {
		return targetExpression;
	}
	
	/**
	 * Set the target choice.
	 * @param insertExprTargetChoice The new target choice, one of {@link #INTO},
	 * {@link #AS_FIRST_INTO}, {@link #AS_LAST_INTO}, {@link #AFTER} or
	 * {@link #BEFORE}.
	 */
	public void setInsertExprTargetChoice(int insertExprTargetChoice) {
		// No range check is made here. A value outside INTO..BEFORE only shows up as a null from
		// getInsertExprTargetChoiceAsString.
		this.insertExprTargetChoice = insertExprTargetChoice;
	}
	
	/**
	 * Get the insert target choice.
	 * @return The insert target choice, one of {@link #INTO},
	 * {@link #AS_FIRST_INTO}, {@link #AS_LAST_INTO}, {@link #AFTER} or
	 * {@link #BEFORE}.
	 */
	public int getInsertExprTargetChoice() {
		return insertExprTargetChoice;
	}

	/**
	 * Get the target choice as a string, as such as 'into', 'after' or 'as first into'.
	 * @return The insert target choice as a string, or null for an unknown choice.
	 */
	public String getInsertExprTargetChoiceAsString() {
		// Maps each constant to its keyword text, e.g. AS_FIRST_INTO (2001) gives "as first into".
		// Callers must handle null for any other value.
		switch (insertExprTargetChoice) {
			case INTO: return "into";
			case AS_FIRST_INTO: return "as first into";
			case AS_LAST_INTO: return "as last into";
			case AFTER: return "after";
			case BEFORE: return "before";
			default: return null;
		}
	}

	public Expression _cloneExpression(CloneContext cloneContext)
	throws XQueryException {
		// The choice is copied as a plain int, while source and target are deep-cloned with the
		// same context.
		Expression clone =
			new InsertExpr(
				sourceExpression._cloneExpression(cloneContext),
				insertExprTargetChoice,
				targetExpression._cloneExpression(cloneContext));
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
	
	public int getExpressionKind() {
		return 81;
	}

	public void accept(ExpressionVisitor visitor)
	throws XQueryException {
		visitor.visit(this);
	}
}

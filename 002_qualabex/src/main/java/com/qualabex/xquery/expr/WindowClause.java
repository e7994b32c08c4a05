/*
 * Holds the parts of a window clause as an expression node: the window type, the variables bound
 * at the start and end of each window, and the start and end conditions. It is a VarDecl of kind
 * WINDOW, so the window variable's own name, type and bound expression live in the superclass.
 * Every setter for an expression-valued part passes the old and new value to
 * expressionPropertyChanged before storing the new one. _cloneExpression copies the node deeply by
 * cloning each part that is set and storing it through those same setters.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

public class WindowClause extends VarDecl {
	
	/**
	 * The two allowed window kinds; setWindowType asserts that the value is one of them.
	 */
	public static final int TUMBLING = 0;
	public static final int SLIDING = 1;
	
	/**
	 * Left at its default of 0, which equals TUMBLING, until setWindowType is called.
	 */
	private int windowType;
	private VarDecl startItem;
	private VarDecl startItemPosition;
	private VarDecl startPreviousItem;
	private VarDecl startNextItem;
	private Expression startCondition;
	/**
	 * A plain flag: it is copied by the clone, but unlike the expression parts, setting it does
	 * not call expressionPropertyChanged.
	 */
	private boolean onlyEnd;
	private VarDecl endItem;
	private VarDecl endItemPosition;
	private VarDecl endPreviousItem;
	private VarDecl endNextItem;
	private Expression endCondition;

	/**
	 * Only the window variable itself is set here; every start and end part stays null until its
	 * setter runs.
	 */
	public WindowClause(QName name, SequenceType typeDeclaration, Expression expression) {
		super(VarDecl.WINDOW, name, typeDeclaration, expression);
	}

	public int getWindowType() {
		return windowType;
	}
	public void setWindowType(int windowType) {
		// The assert only runs with assertions enabled; without them any int is stored.
		assert windowType == TUMBLING || windowType == SLIDING;
		this.windowType = windowType;
	}

	
	public boolean hasStartItem() {
		return this.startItem != null;
	}
	public VarDecl getStartItem() {
		return startItem;
	}
	public void setStartItem(VarDecl startItem) {
		// Item, previous-item and next-item variables must be window-condition VarDecls, while
		// position variables must be positional ones; null clears the part.
		assert startItem == null || startItem.isWindowCondition();
		// The change is reported while the field still holds the old value, so this call has to
		// come before the assignment.
		expressionPropertyChanged(this.startItem, startItem);
		this.startItem = startItem;
	}

	
	public boolean hasStartItemPosition() {
		return this.startItemPosition != null;
	}
	public VarDecl getStartItemPosition() {
		return startItemPosition;
	}
	public void setStartItemPosition(VarDecl startItemPosition) {
		assert startItemPosition == null || startItemPosition.isPositional();
		expressionPropertyChanged(this.startItemPosition, startItemPosition);
		this.startItemPosition = startItemPosition;
	}

	
	public boolean hasStartPreviousItem() {
		return this.startPreviousItem != null;
	}
	public VarDecl getStartPreviousItem() {
		return startPreviousItem;
	}
	public void setStartPreviousItem(VarDecl startPreviousItem) {
		assert startPreviousItem == null || startPreviousItem.isWindowCondition();
		expressionPropertyChanged(this.startPreviousItem, startPreviousItem);
		this.startPreviousItem = startPreviousItem;
	}

	
	public boolean hasStartNextItem() {
		return this.startNextItem != null;
	}
	public VarDecl getStartNextItem() {
		return startNextItem;
	}
	public void setStartNextItem(VarDecl startNextItem) {
		assert startNextItem == null || startNextItem.isWindowCondition();
		expressionPropertyChanged(this.startNextItem, startNextItem);
		this.startNextItem = startNextItem;
	}

	
	public Expression getStartCondition() {
		return startCondition;
	}
	public void setStartCondition(Expression startCondition) {
		// Unlike the end condition, the start condition may not be cleared; _cloneExpression
		// clones it without a null check, so it must be set before a clone is made.
		assert startCondition != null;
		expressionPropertyChanged(this.startCondition, startCondition);
		this.startCondition = startCondition;
	}

	
	public boolean isOnlyEnd() {
		return onlyEnd;
	}
	public void setOnlyEnd(boolean onlyEnd) {
		this.onlyEnd = onlyEnd;
	}

	
	public boolean hasEndItem() {
		return this.endItem != null;
	}
	public VarDecl getEndItem() {
		return endItem;
	}
	public void setEndItem(VarDecl endItem) {
		assert endItem == null || endItem.isWindowCondition();
		expressionPropertyChanged(this.endItem, endItem);
		this.endItem = endItem;
	}

	
	public boolean hasEndItemPosition() {
		return this.endItemPosition != null;
	}
	public VarDecl getEndItemPosition() {
		return endItemPosition;
	}
	public void setEndItemPosition(VarDecl endItemPosition) {
		assert endItemPosition == null || endItemPosition.isPositional();
		expressionPropertyChanged(this.endItemPosition, endItemPosition);
		this.endItemPosition = endItemPosition;
	}

	
	public boolean hasEndPreviousItem() {
		return this.endPreviousItem != null;
	}
	public VarDecl getEndPreviousItem() {
		return endPreviousItem;
	}
	public void setEndPreviousItem(VarDecl endPreviousItem) {
		assert endPreviousItem == null || endPreviousItem.isWindowCondition();
		expressionPropertyChanged(this.endPreviousItem, endPreviousItem);
		this.endPreviousItem = endPreviousItem;
	}

	
	public boolean hasEndNextItem() {
		return this.endNextItem != null;
	}
	public VarDecl getEndNextItem() {
		return endNextItem;
	}
	public void setEndNextItem(VarDecl endNextItem) {
		assert endNextItem == null || endNextItem.isWindowCondition();
		expressionPropertyChanged(this.endNextItem, endNextItem);
		this.endNextItem = endNextItem;
	}

	
	public boolean hasEndCondition() {
		return this.endCondition != null;
	}
	public Expression getEndCondition() {
		return endCondition;
	}
	public void setEndCondition(Expression endCondition) {
		// Null is accepted here, and hasEndCondition reports whether an end condition is present.
		expressionPropertyChanged(this.endCondition, endCondition);
		this.endCondition = endCondition;
	}

	@Override
	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		// The type declaration is cloned only when one is present, but the bound expression is
		// cloned unconditionally, so it must be non-null.
		WindowClause clone = new WindowClause(getName().cloneQName(cloneContext), hasTypeDeclaration() ? (SequenceType) getTypeDeclaration().cloneExpression() : null, getExpression().cloneExpression());
		clone.setWindowType(windowType);
		if( startItem != null )
			clone.setStartItem((VarDecl)startItem.cloneExpression());
		if( startItemPosition != null )
			clone.setStartItemPosition((VarDecl)startItemPosition.cloneExpression());
		if( startNextItem != null )
			clone.setStartNextItem((VarDecl)startNextItem.cloneExpression());
		if( startPreviousItem != null )
			clone.setStartPreviousItem((VarDecl)startPreviousItem.cloneExpression());
		clone.setStartCondition(startCondition.cloneExpression());
		clone.setOnlyEnd(onlyEnd);
		if( endItem != null )
			clone.setEndItem((VarDecl)endItem.cloneExpression());
		if( endItemPosition != null )
			clone.setEndItemPosition((VarDecl)endItemPosition.cloneExpression());
		if( endNextItem != null )
			clone.setEndNextItem((VarDecl)endNextItem.cloneExpression());
		if( endPreviousItem != null )
			clone.setEndPreviousItem((VarDecl)endPreviousItem.cloneExpression());
		if( endCondition != null )
			clone.setEndCondition(endCondition.cloneExpression());
		
		// Runs after all parts are in place, copying the properties shared by every expression
		// from this node onto the clone.
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
	
	@Override
	public int getExpressionKind() {
		return 88;
	}
	@Override
	public void accept(ExpressionVisitor visitor) throws XQueryException {
		// Passing this with its static type makes overload resolution pick the visitor's visit
		// method for WindowClause, or for its closest supertype.
		visitor.visit(this);
	}
}

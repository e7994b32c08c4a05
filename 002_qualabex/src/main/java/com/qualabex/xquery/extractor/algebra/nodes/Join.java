package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Definition of class Join.
 */

public final class Join extends Expression implements Relation {


	/**
	 * List of predicates that are applied to this join.
	 */
	protected List _predicateList;

	/**
	 * List of operands that are joined in this operator.
	 */
	protected List _operandList;

	/**
	 * List of visible table instances, null if not yet calculated.
	 */
	private Set 	_visibleTableInstance = null;

	/**
	 * Constructor.
	 */
	public Join(List operandList, List predicateList) {
		// Both lists are stored as given and each element is made a child of this join.
		this.setOperandList(operandList);
		this.setPredicateList(predicateList);
	}


	/**
	 * Constructor.
	 */
	public Join() {
		// The predicate list stays null here; addPredicate and addPredicateList create it on first
		// use.
		_operandList = AlgebraTools.CreateList();
	}

	/**
     * 	Clones this join together with its operands and predicates.
     */    
	protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
		Join retVal = (Join) super.clone(clonedExprs);
		// Operands and predicates are cloned through the shared map and attached with the clone as
		// father.
		retVal.setOperandList(cloneExprList( getOperandList(), clonedExprs ));
		retVal.setPredicateList(cloneExprList( getPredicateList(), clonedExprs ));
		// so far the table instances have not been calculated for that one
		retVal._visibleTableInstance = null;
		return retVal;
	}


	/**
	 * Method getPredicateList.
	 * @return List
	 */
	public List getPredicateList() {
		return _predicateList;
	}

	/**
	 * Method setPredicateList.
	 * @param predicateList The predicate list to set
	 */
	public void setPredicateList(List predicateList) {
		_predicateList = predicateList;
		// The list is stored before the check; each predicate must be a non-null boolean
		// expression, and a null or empty list passes.
		assert( isValidParameterList(predicateList) );
		setThisAsFather(_predicateList);
	}

	/**
	 * Method addPredicate.
	 * @param predicate The predicate to add
	 */
	public void addPredicate(Expression predicate) {
		// A null predicate is ignored.
		if( null == predicate ) return;
		if( null == _predicateList ) _predicateList = AlgebraTools.CreateList();
		_predicateList.add(predicate);
		predicate.setFather(this);
		assert( isValidParameter(predicate) );
	}

	/**
	 * Method addPredicateList.
	 * @param predicateList The predicate list to add
	 */
	public void addPredicateList(List predicateList) {
		if( null == predicateList ) return;
		if( null == _predicateList ) _predicateList = AlgebraTools.CreateList();
		// The elements are added, not the list object, so later changes to predicateList do not
		// reach this join.
		_predicateList.addAll(predicateList);
		setThisAsFather(predicateList);
		assert( isValidParameterList(predicateList) );
	}


	/**
	 * Method getOperandList.
	 * @return List
	 */
	public List getOperandList() {
		return _operandList;
	}

	/**
	 * Method setOperandList.
	 * @param aOperandList
	 */
	public void setOperandList(List aOperandList) {
		_operandList = aOperandList;
		assert( isValidOperandList(aOperandList) );
		setThisAsFather(_operandList);
		// Any change to the operands drops the cached set of table instances.
		_visibleTableInstance = null;
	}

	/**
	 * Method addOperandList.
	 * @param aOperandList
	 */
	public void addOperandList(List aOperandList) {
		if( null != aOperandList ) {
			if( null == _operandList )
				_operandList = AlgebraTools.CreateList();
			assert( isValidOperandList(aOperandList) );
			setThisAsFather(aOperandList);
			_operandList.addAll(aOperandList);
		}
		// The cache is dropped even when aOperandList is null.
		_visibleTableInstance = null;
	}

	/**
	 * Method addOperand.
	 * @param relation
	 */
	public void addOperand(Expression relation) {
		if( null == relation ) return;
		if( null == _operandList ) _operandList = AlgebraTools.CreateList();
		// Only operands of expression kind 13 or 33 are accepted; RenameRelation returns 33.
		assert( isValidOperand(relation) ) : "Invalid operand " + relation;
		_operandList.add(relation);
		relation.setFather(this);
		_visibleTableInstance = null;
	}

	/**
	 * Method visibleTableInstances
	 * @return Set
	 */
	public Set visibleTableInstances() {
		// The same set object is reused and refilled from the operands on every call, so a set
		// returned earlier changes with it.
		if( null == _visibleTableInstance ){
			_visibleTableInstance = new HashSet();
		}
		_visibleTableInstance.clear();
		if( _visibleTableInstance.isEmpty() ) {
			Relation operand = null;
			for( int i=0; i<_operandList.size(); i++ ){
				// Every operand must implement Relation or the cast throws ClassCastException.
				operand = (Relation) _operandList.get(i);
				_visibleTableInstance.addAll(operand.visibleTableInstances());
			}
		}
		return _visibleTableInstance;
	}

	/**
	 * Not supported for a join.
	 * @see com.qualabex.xquery.extractor.algebra.nodes.Relation#getFirstAttribute()
	 */
	public Expression getFirstAttribute() {
		assert( false );
		return null;
	}

	/**
	 * Interface method, returns null for a join.
	 */
	public List getAllAttributes() {		
		// A join has no attributes of its own; callers must handle null.
		return null;
	}

	/**
	 * Interface method, returns null for a join.
	 */		
	public Expression getAttribute(String name) {
		return null;
	}
	
	/**
	 * Method replaceChild
	 * @param oldChild
	 * @param newChild
	 * @return boolean
	 */
	public boolean replaceChild(Expression oldChild, Expression newChild) {
		boolean retVal = false;

		// Predicates are searched first; operands are searched only when no predicate matched.
		retVal = replaceChildInList(getPredicateList(), oldChild, newChild);
		if( ! retVal ) {
			retVal = replaceChildInList(getOperandList(), oldChild, newChild);
			// An operand replacement must still be of kind 13 or 33.
			assert(!retVal || isValidOperand(newChild));
		}
		return retVal;
	}

	/**
	 * Method getExpressionKind
	 * @return int
	 */
	public int getExpressionKind() {
		return 16;
	}

	/**
	 * Method accept
	 * @param sql
	 * @param visitor
	 */
	public void accept(SqlFragment sql, GenerateSqlVisitor visitor)
		throws XQueryException {
		visitor.visit(sql, this);
	}

	/**
	 * Method accept
	 * @param visitor
	 */
	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	/**
	 * Method isValidOperandList
	 * @param operandList
	 * @return boolean
	 */
	public boolean isValidOperandList(List operandList) {
		boolean retVal = true;
		if( null != operandList && !operandList.isEmpty() ) {
			// Stops at the first invalid operand; a null or empty list counts as valid.
			for(int i=0, maxI=operandList.size(); i<maxI && retVal; i++) {
				Expression oprnd = (Expression) operandList.get(i);
				retVal = isValidOperand(oprnd);
			}
		}
		return retVal;
	}

	/**
	 * Method isValidOperand
	 * @param operand
	 * @return boolean
	 */
	public boolean isValidOperand(Expression operand) {
		// A null operand throws NullPointerException here instead of returning false.
		switch (operand.getExpressionKind()) {
			case Expression.BIN_OP_OUTERJOIN:
			case Expression.RENAME_RELATION:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Method isValidParameter
	 * @param parameter
	 * @return boolean
	 */
	public boolean isValidParameter(Expression parameter) {
		return parameter != null && IsBooleanExpression(parameter);
	}

	/**
	 * Method isValidParameterList
	 * @param parameterList
	 * @return boolean
	 */
	public boolean isValidParameterList(List parameterList) {
		if(parameterList != null && !parameterList.isEmpty()) {
			int maxI = parameterList.size();
			for(int i=0; i<maxI; i++) {
				if( !isValidParameter((Expression)parameterList.get(i))) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

}

package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

/**
 * Holds an ordered list of expressions; each element is made a child of this node.
 */
public class ExpressionList extends Expression {

	/**
	 * Variable _exprList
	 * List of expressions.
	 */
	private List _exprList = null;

	/**
	 * Constructor ExpressionList
	 */
	public ExpressionList() {
		// Starts with a list from AlgebraTools.CreateList so that addExpression has a list to
		// append to.
		checkExprListExists();
	}

	/**
	 * Constructor
	 * @param size Expected number of elements in expression list.
	 */
	public ExpressionList(int size) {
		// size is passed to AlgebraTools.CreateList as the expected number of elements.
		checkExprListExists(size);
	}

	/**
	 * Constructor ExpressionList
	 * @param exprList
	 */
	public ExpressionList(List exprList) {
		// The caller's list is stored as given, not copied, and each element gets this node as
		// father.
		setExpressionList(exprList);
	}

	/**
	 * Clones this list together with its expressions.
	 */	
	protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
		ExpressionList retVal = (ExpressionList) super.clone(clonedExprs);
		if( null != _exprList ) {
			// Each element is cloned through the shared clonedExprs map, and the new list is
			// attached with the clone as father.
			retVal.setExpressionList(cloneExprList(_exprList, clonedExprs) );
		}
		return retVal;
	}

	/**
	 * Method replaceChild
	 * @param oldChild
	 * @param newChild
	 * @return boolean
	 */
	public boolean replaceChild(Expression oldChild, Expression newChild) {
		return replaceChildInList(_exprList, oldChild, newChild);
	}

	/**
	 * Method setExpressionList
	 * @param exprList
	 */
	private void setExpressionList(List exprList) {
		_exprList = exprList;
		setThisAsFather(_exprList);
	}

	/**
	 * Method addExpression
	 * @param expr
	 */
	public void addExpression(Expression expr) {
		// Null, or anything that is neither an expression nor a one-column query, is rejected only
		// when assertions are enabled.
		assert isValidListItem(expr);
		// Creates the list on demand for instances built from a null list.
		checkExprListExists();
		_exprList.add(expr);
		expr.setFather(this);
	}

	/**
	 * Method getExprList
	 * @return List
	 */
	public List getExprList() {
		// Returns the live list; elements added through it do not get this node as father.
		return _exprList;
	}

	/**
	 * Method checkExprListExists
	 */
	private void checkExprListExists() {
		if( null == _exprList ) {
			_exprList = AlgebraTools.CreateList();
		}
	}

	/**
	 * Method checkExprListExists
	 * @param size
	 */
	private void checkExprListExists(int size) {
		if( null == _exprList ) {
			_exprList = AlgebraTools.CreateList(size);
		}
	}

	/**
	 * Method isValidList
	 * @return boolean
	 */
	public boolean isValidList() {
		if( null != _exprList ) {
			int maxI = _exprList.size();
			for( int i=0; i<maxI; i++) {
				if( !isValidListItem((Expression)_exprList.get(i)) ) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Method isValidListItem
	 * @param expr
	 * @return boolean
	 */
	public boolean isValidListItem(Expression expr) {
		return expr != null && (IsExpression(expr) || IsOneColumnQuery(expr));
	}

	/**
	 * Method getExpressionKind
	 * @return int
	 */
	public int getExpressionKind() {
		// Kind code 51 identifies an expression list to code that switches on getExpressionKind.
		return 51;
	}

	/**
	 * Method accept
	 * @param sql
	 * @param visitor
	 * @throws XQueryException
	 */
	public void accept(SqlFragment sql, GenerateSqlVisitor visitor)
		throws XQueryException {
		visitor.visit(sql, this);
	}

	/**
	 * Method accept
	 * @param visitor
	 * @throws XQueryException
	 */
	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

}

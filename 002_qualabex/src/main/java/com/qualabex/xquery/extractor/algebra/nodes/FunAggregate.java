package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * Aggregate function over one operand, with an operator code and a distinct flag.
 */
public final class FunAggregate extends UnaryOperator {
	/**
	 * Defines if distinct is being used on operand.
	 */
	private boolean _distinct; 

	/**
	 * Defines the operator used in this function.
	 */
	private int _operator;

	public FunAggregate( int operator, Expression operand, boolean distinct){
		super(operand);
		setDistinct(distinct);
		// setOperator asserts the code is 0 to 5; with assertions off, any code is stored.
		setOperator(operator);
	}

	/**
	 * Clones this aggregate and registers the clone.
	 */	
	protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
		FunAggregate retVal = (FunAggregate) super.clone(clonedExprs);
		// register the new expression as the clone of this one
		clonedExprs.put(this,retVal);
		return retVal;
	}

	public boolean getDistinct() {
		return _distinct;
	}

	public void setDistinct(boolean distinct) {
		_distinct = distinct;
	}

	public void setOperator( int operator ) {
		assert( isValidOperator(operator) );
		_operator = operator;
	}

	public int getOperator() {
		return _operator;
	}

	public int getExpressionKind() {
		// Kind code 31 identifies an aggregate to code that switches on getExpressionKind.
		return 31;
	}

	public void accept(SqlFragment sql, GenerateSqlVisitor visitor)
		throws XQueryException {
		visitor.visit(sql, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	protected boolean isValidOperator(int operator) {
		boolean retVal = false;
		// operator codes 0 to 5 are valid aggregates
		switch (operator) {
			case Constants.AVG :
			case Constants.COUNT :
			case Constants.MAX :
			case Constants.MIN :
			case Constants.SUM :
			case Constants.XMLAGG :
				retVal = true;
				break;
		}
		return retVal;
	}

	public boolean isValidOperand(Expression operand) {
		boolean retVal = false;
		// A null operand returns false without calling IsExpression.
		if (operand != null) {
			retVal = IsExpression(operand);
		}
		return retVal;
	}

}

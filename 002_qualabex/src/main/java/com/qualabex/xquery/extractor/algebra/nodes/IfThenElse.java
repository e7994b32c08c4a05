package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 *  Conditional expression with an if, a then and an else operand.
 */
public final class IfThenElse extends Expression {

    /**
     * If operand
     */
    protected Expression _if;

    /**
     * Then operand
     */
    protected Expression _then;

    /**
     * Else operand
     */
    protected Expression _else;

    /**
     * IfThenElse constructor
     * @param iif
     * @param tthen
     * @param eelse
     */
    public IfThenElse(Expression iif, Expression tthen, Expression eelse) {
       // Each setter checks its operand and then calls setFather on it, so a null operand throws
       // NullPointerException even with assertions off.
       setIf(iif);
       setThen(tthen);
       setElse(eelse);
    }

   /**
     * Clones this expression together with its three operands.
     */
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        IfThenElse retval = (IfThenElse) super.clone(clonedExprs) ;
        // Each operand is cloned through the same map and set on the clone, which makes the clone
        // its father.
        retval.setIf((Expression)this.getIf().clone(clonedExprs)) ; 
        retval.setThen((Expression)this.getThen().clone(clonedExprs)) ; 
        retval.setElse((Expression)this.getElse().clone(clonedExprs)) ;
        
        return retval ;
    }

    /**
     * If operand
     * @return Expression
     */
    public Expression getIf() {
        return _if;
    }

    /**
     * If operand
     * @param iif
     */
    public void setIf(Expression iif) {
        // The if operand must be a boolean expression.
        assert( isValidIfExpression(iif) ) : "Not a valid if expression: " + iif;
        _if = iif;
        _if.setFather(this);
    }

    /**
     * Then operand
     * @return Expression
     */
    public Expression getThen() {
        return _then;
    }

    /**
     * Then operand
     * @param tthen
     */
    public void setThen(Expression tthen) {
        // The then and else operands accept an expression or a one-column query.
        assert( isValidThenExpression(tthen) );
        _then = tthen;
        _then.setFather(this);
    }

    /**
     * 	Else operand
     * @return Expression
     */
    public Expression getElse() {
        return _else;
    }

    /**
     * Else operand
     * @param eelse
     */
    public void setElse(Expression eelse) {
        assert( isValidElseExpression(eelse) );
        _else = eelse;
        _else.setFather(this);
    }

    /**
     * Method replaceChild
     * @param oldChild
     * @param newChild
     * @return boolean
     */
    public boolean replaceChild(Expression oldChild, Expression newChild) {
		boolean retVal = false;

        	// The slots are compared in if, then, else order and only the first that equals
        	// oldChild is replaced.
        	if( getIf().equals(oldChild) ) {
				// newChild must pass the check for the slot it lands in, e.g. a non-boolean
				// expression may not replace the if operand.
				setIf(newChild);
				retVal = true;
			}
			else if( getThen().equals(oldChild) ) {
				setThen(newChild);
				retVal = true;
			}
			else if( getElse().equals(oldChild) ) {
				setElse(newChild);
				retVal = true;
			}		
		// False means oldChild equals none of the three operands.
		return retVal;
	}

    /**
     * Method getExpressionKind
     * @return int
     */
    public int getExpressionKind() {
        return 15;
    }

    /**
     * Method accept
     * @param sql
     * @param visitor
     * @throws XQueryException
     */
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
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

    /**
     * Method isValidIfExpression
     * @param operand
     * @return boolean
     */
    public boolean isValidIfExpression(Expression operand) {
        if( operand != null ) {
            return IsBooleanExpression(operand);
        }
        return false;
    }

    /**
     * Method isValidThenExpression
     * @param operand
     * @return boolean
     */
    public boolean isValidThenExpression(Expression operand) {
        if( operand != null ) {
            return IsOneColumnQuery(operand) || IsExpression(operand);
        }
        return false;
    }

    /**
     * Method isValidElseExpression
     * @param operand
     * @return boolean
     */
    public boolean isValidElseExpression(Expression operand) {
        if( operand != null ) {
            return IsOneColumnQuery(operand) || IsExpression(operand);
        }
        return false;
    }
}

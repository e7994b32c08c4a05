/*
 * Tree node that casts one operand to a JDBC target type; unlike the function nodes it keeps its
 * single child in a field rather than an argument list. The constructor sets the operand first,
 * which makes this node its father, then the target type. A boolean flag, false unless set, marks
 * the cast as a boolean-expression cast for code that reads it. Cloning and replaceChild both
 * route through setExpression, so the father link always follows the current operand.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

public final class XfCast extends Expression {
    public XfCast(Expression arg, JdbcType targetType) {
        setExpression(arg);
        setTargetType(targetType);
    }

    protected synchronized Object clone( Map clonedExprs) throws CloneNotSupportedException {
        XfCast retVal = (XfCast)super.clone(clonedExprs);
        // The operand is cloned with clonedExprs passed along, and setExpression makes the copy
        // its father.
        retVal.setExpression(
                getExpression() == null ? null
                                        : (Expression)clone( getExpression(), clonedExprs));
        return retVal;
    }

    public Expression getExpression() {
        return _expression;
    }

    /**
     * Sets this node as the operand's father, so the operand must not be null.
     */
    public void setExpression(Expression expression) {
        _expression = expression;
        _expression.setFather(this);
    }

    public JdbcType getTargetType() {
        return _targetType;
    }

    public void setTargetType(JdbcType targetType) {
        _targetType = targetType;
    }

    public void setCastToBooleanExpression(boolean castToBooleanExpression) {
        _castToBooleanExpression = castToBooleanExpression;
    }

    public boolean castToBooleanExpression() {
        return _castToBooleanExpression;
    }

    public String getName() {
        return null;
    }

    public boolean replaceChild(Expression oldChild, Expression newChild) {
        boolean retVal = false;

        // replace old argument with new one
        if (getExpression().equals(oldChild)) {
            setExpression(newChild);
            retVal = true;
        }

        return retVal;
    }

    private Expression _expression = null;
    private JdbcType _targetType = null;
    private boolean _castToBooleanExpression = false;

    public int getExpressionKind() {
        return 101;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}

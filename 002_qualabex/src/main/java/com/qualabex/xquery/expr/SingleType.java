/*
 * Represents a single type: a required atomic type plus a zeroOrOne flag that defaults to false.
 * The atomic type setter asserts non-null and reports the change, while the flag is a plain field.
 * Cloning deep-copies the atomic type and copies the flag.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * 表示一个<em>SingleType</em>表达式。
 * XQuery规范参见<em>SingleType</em>。
 *
 */
public class SingleType extends Expression {
    
    private AtomicType atomicType;
    private boolean zeroOrOne = false;

    public SingleType(AtomicType atomicType) {
        this(atomicType, false);
    }
    
    public SingleType(AtomicType atomicType, boolean zeroOrOne) {
        setAtomicType(atomicType);
        setZeroOrOne(zeroOrOne);
    }

    public AtomicType getAtomicType() {
        return atomicType;
    }

    public void setAtomicType(AtomicType atomicType) {
        assert atomicType != null;
        // The old type is reported before the field changes; it is null during construction.
        expressionPropertyChanged(this.atomicType, atomicType);
        this.atomicType = atomicType;
    }
    
    public boolean isZeroOrOne() {
        return this.zeroOrOne;
    }
    
    public void setZeroOrOne(boolean zeroOrOne) {
        this.zeroOrOne = zeroOrOne;
    }

    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 62;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The cast relies on cloning an AtomicType yielding an AtomicType; otherwise a
        // ClassCastException is thrown.
        AtomicType at = (AtomicType)this.atomicType._cloneExpression(cloneContext);
        Expression clone = new SingleType(at, this.zeroOrOne);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

}

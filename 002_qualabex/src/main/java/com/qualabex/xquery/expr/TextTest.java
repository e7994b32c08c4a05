/*
 * A kind test for text nodes with no state of its own: getNodeKind returns a fixed code, and
 * cloning makes a new TextTest and copies only the common expression properties.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * 表示Text节点测试，用于表达式。
 *
 */
public class TextTest extends KindTest {
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public byte getNodeKind() {
        return 3;
    }
    
    public int getExpressionKind() {
        return 63;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        Expression clone = new TextTest();
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

}

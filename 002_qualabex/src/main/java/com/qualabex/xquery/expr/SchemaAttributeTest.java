/*
 * Represents a schema-attribute kind test whose only state is a required attribute QName.
 * getNodeKind and getExpressionKind return fixed codes. Cloning deep-copies the name through
 * cloneQName with the same context.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * 表示schema-attribute节点测试。
 *
 */
public class SchemaAttributeTest extends KindTest {
    
    private QName attributeName;
    
    public SchemaAttributeTest(QName attributeName) {
        setAttributeName(attributeName);
    }
    
    public QName getAttributeName() {
        return attributeName;
    }
    
    public void setAttributeName(QName attributeName) {
        assert attributeName != null;
        // The old name is reported before it is replaced; it is null during construction.
        expressionPropertyChanged(this.attributeName, attributeName);
        this.attributeName = attributeName;
    }

    public byte getNodeKind() {
        return 5;
    }
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 58;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The name is copied, not shared, so the clone's QName can change without affecting this
        // one.
        Expression clone = new SchemaAttributeTest(
            this.attributeName.cloneQName(cloneContext)
        );
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

}

/*
 * Represents a schema-element kind test whose only state is a required element QName. getNodeKind
 * and getExpressionKind return fixed codes. Cloning deep-copies the name through cloneQName with
 * the same context.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * 表示schema-element节点测试。
 *
 */
public class SchemaElementTest extends KindTest {
    
    private QName elementName;
    
    public SchemaElementTest(QName elementName) {
        setElementName(elementName);
    }
    
    public QName getElementName() {
        return elementName;
    }
    
    public void setElementName(QName elementName) {
        assert elementName != null;
        // The old name is reported before it is replaced; it is null during construction.
        expressionPropertyChanged(this.elementName, elementName);
        this.elementName = elementName;
    }

    public byte getNodeKind() {
        return 6;
    }
    
    public void accept(ExpressionVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public int getExpressionKind() {
        return 59;
    }

    public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
        // The name is copied, not shared, so the clone's QName can change without affecting this
        // one.
        Expression clone = new SchemaElementTest(
            this.elementName.cloneQName(cloneContext)
        );
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

}

package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>An ElementTest selects instances of an element node.</p>
 */
public class ElementTest
        extends KindTest
{
    private QName elementName;
    private QName typeName;
    private boolean nilled;
    
    /**
     * <p>Construct an ElementTest instance which specifies all 
     * elements.</p>
     */
    public ElementTest()
    {
        // Only nilled is set here. elementName and typeName stay null, so this test is a wildcard
        // with no type.
        setNilled(false);
    }
    
    /**
     * <p>Construct an ElementTest instance.</p>
     * @param elementName the name of the element, or a wildcard if <code>null</code> was used.
     * @param typeName the name of a schema type annotation, or null
     * @param nilled specifies whether to test the nilled property of the element also
     */
    public ElementTest(final QName elementName, 
                       final QName typeName, 
                       final boolean nilled)
    {
        // A null elementName is allowed and means a wildcard. A null typeName means no type
        // annotation is required.
        setElementName(elementName);
        setTypeName(typeName);
        setNilled(nilled);
    }

    /**
     * <p>Retrieve the name for this <code>ElementTest</code>.</p>
     * @return the name of the element to test, or null if 
     *         all elements are to be tested.
     */
    public QName getElementName()
    {
        return this.elementName;
    }
    
    /**
     * <p>Determine if this element test contains a name.</p>
     * @return true if a name was provided, false if <code>null</code> 
     *         (all elements) was provided.
     */
    public boolean hasElementName()
    {
        // This is true for a QName whose local part is "*". That differs from
        // isElementNameWildcard, which treats that case as a wildcard.
        return this.elementName != null; 
    }
    
    /**
     * <p>Determine if the name, which might have been provided as <code>null</code>,
     * represents a wildcard.</p>
     * @return true if this name provided represents a wildcard.
     */
    public boolean isElementNameWildcard()
    { 
        // There are two wildcard forms, null or a local part of "*". For example, a QName with
        // local part "*" gives hasElementName() true and isElementNameWildcard() true.
        return this.elementName == null || this.elementName.getLocalPart().equals("*");
    }
    
    /**
     * <p>Set the element name to test.</p>
     * @param elementName the name of the element.
     */
    public void setElementName(final QName elementName)
    {
        expressionPropertyChanged(this.elementName, elementName);
        this.elementName = elementName;
    }
    
    /**
     * <p>Retrieve the type name of this <code>ElementTest</code>.</p>
     * @return the <code>TypeName</code> of the element to test, or null if 
     *         no specific type was indicated.
     */
    public QName getTypeName()
    {
        return this.typeName;
    }
    
    /**
     * <p>Determine if this <code>ElementTest</code> was configured with a
     * <code>TypeName</code>.</p>
     * @return true if a <code>TypeName</code> was provided.
     */
    public boolean hasTypeName()
    {
        return this.typeName != null;
    }
    
    /**
     * <p>Set the test type which will be used for this <code>ElementTest</code>.</p>
     * @param typeName the name of the type to test for.
     */
    public void setTypeName(final QName typeName)
    {
        expressionPropertyChanged(this.typeName, typeName);
        this.typeName = typeName;
    }
    
    /**
     * <p>Determine if this <code>ElementTest</code> tests the nilled property.</p>
     * @return the nilled state of this test.
     */
    public boolean isNilled()
    {
        return this.nilled;
    }
    
    /**
     * <p>Set the nilled state for this element test.</p>
     * @param nilled the nilled state to test for. If true, the test will
     *        check for nilled elements.
     */
    public void setNilled(final boolean nilled)
    {
        // A plain boolean with no change notification. False unless set.
        this.nilled = nilled;
    }
    
    public void accept(final ExpressionVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }
    
    public byte getNodeKind()
    {
        return 6;
    }
    
    public int getExpressionKind()
    {
        return 27;
    }

    public Expression _cloneExpression(final CloneContext cloneContext) throws XQueryException
    {
        // clone all children of this expression...
        final QName en = this.elementName == null ? null : this.elementName.cloneQName(cloneContext);
        // Null names stay null in the clone, so wildcard and untyped tests keep their meaning.
        final QName tn = this.typeName == null ? null : this.typeName.cloneQName(cloneContext);
        
        final Expression clone = new ElementTest(en, tn, this.nilled);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }
    
}

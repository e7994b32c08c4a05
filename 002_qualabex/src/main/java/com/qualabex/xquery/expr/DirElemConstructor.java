package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * <p>Represents a direct element constructor as specified by the XQuery
 * grammar:</p>
 * 
 * <pre><code> 
 * DirElemConstructor  ::=  "&lt;" QName DirAttributeList ("/&gt;" 
 *      | "&gt;" DirElemContent* "&lt;/" QName S? "&gt;" )
 * DirAttributeList   ::=  (S (QName S? "=" S? DirAttributeValue)?)*
 * </code></pre>
 */
public class DirElemConstructor 
       extends Expression
{
    private QName name;
    private ExpressionList attributes;
    private ExpressionList content;
    /**
     * The namespace context is a raw Map and sits outside the expression tree. Its setter sends no
     * change notification.
     */
    private Map nsContext;
   
    public DirElemConstructor(final QName name)
    {
        // With this constructor, attributes and content start as null. hasAttributes and
        // hasContent treat null and an empty list alike.
        this(name, null, null);
    }
    
    public DirElemConstructor(final QName name,
                              final ExpressionList attributes,
                              final ExpressionList content)
    {
        this(name, attributes, content, null);
    }
    
    public DirElemConstructor(final QName name,
                              final ExpressionList attributes,
                              final ExpressionList content,
                              final Map nsContext)
    {
        setName(name);
        // Attributes and content may be null, unlike the name, which is asserted non-null.
        setAttributes(attributes);
        
        setContent(content);
        
        setNsContext(nsContext);
    }

    /**
     * <p>Retrieve the QName of this <code>DirElemConstructor</code>.</p>
     * @return the name of this element.
     */
    public QName getName()
    {
        return this.name;
    }
    
    /**
     * <p>Set the QName to be used to create this 
     * <code>DirElemConstructor</code>.</p>
     * @param name the name of this element.
     */
    public void setName(final QName name)
    { 
        assert(name != null);
        expressionPropertyChanged(this.name, name);
        this.name = name;
    }
    
    /**
     * <p>Determine if this <code>DirElemConstructor</code> 
     * has attributes.</p>
     * @return true if this element has attributes.
     */
    public boolean hasAttributes()
    {
        // This is false both for a null list and for an empty one.
        return this.attributes != null && this.attributes.size() > 0;
    }
    
    /**
     * <p>Retrieve the attributes for this <code>DirElemConstructor</code>.</p>
     * @return a list of attributes.
     */
    public ExpressionList getAttributes()
    {
        return this.attributes;
    }
    
    /**
     * <p>Set the attributes for this <code>DirElemConstructor</code>.</p>
     * @param attributes a list of attributes.
     */
    public void setAttributes(final ExpressionList attributes)
    {
        // Lists go through expressionListPropertyChanged rather than expressionPropertyChanged.
        // Null is accepted for both the old and new values.
        expressionListPropertyChanged(this.attributes, attributes);
        this.attributes = attributes;
    }
    
    /**
     * <p>Determine if this <code>DirElemConstructor</code>
     * has content.</p>
     * @return true if this element has content.
     */
    public boolean hasContent()
    {
        return this.content != null && this.content.size() > 0;
    }
    
    /**
     * <p>Retrieve the content from this <code>DirElemConstructor</code>.</p>
     * @return a list of content items.
     */
    public ExpressionList getContent()
    {
        return this.content;
    }
    
    /**
     * <p>Set the content for this <code>DirElemConstructor</code>.</p>
     * @param content a list of expressions.
     */
    public void setContent(final ExpressionList content)
    {
        expressionListPropertyChanged(this.content, content);
        this.content = content;
    }
    
    
    /**
     * <p>Retrieve the namespace context (a <code>Map</code> of prefix keys and
     * namespace uri values) of this <code>DirElemConstructor</code>.</p>
     * @return the namespace context; may be <code>null</code> if not set.
     */
    public Map getNsContext()
    {
        return this.nsContext;
    }
    
    /**
     * <p>Set the namespace context for this <code>DirElemConstructor</code>
     * which may be subsequently retrieved.</p>
     * @param nsContext a <code>Map</code> of prefix keys and namespace uri 
     *        values.
     */
    public void setNsContext(final Map nsContext)
    {
        // The map is stored by reference and may be null. Later changes to it are seen through
        // getNsContext.
        this.nsContext = nsContext;
    }
    
    public void accept(final ExpressionVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }
    
    public int getExpressionKind()
    {
        return 25;
    }
    
    public Expression _cloneExpression(final CloneContext cloneContext) throws XQueryException
    {
        // clone all children of this expression...
        final QName n = this.name.cloneQName(cloneContext);
        // A null list stays null in the clone rather than becoming an empty list.
        final ExpressionList a = this.attributes == null ? null : this.attributes.cloneExpressionList(cloneContext);
        final ExpressionList c = this.content == null ? null : this.content.cloneExpressionList(cloneContext);
        
        // The clone receives the same nsContext Map instance, so a change to that map affects both
        // the original and the clone.
        final Expression clone = new DirElemConstructor(n, a, c, this.nsContext);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

}

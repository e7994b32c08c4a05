package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>The element character content of an <i>ElemConstructor</i> 
 * as specified by the XQuery grammar:</p>
 * 
 * <pre><code> 
 * DirElemContent   ::= DirectConstructor | CDataSection | 
 *                      CommonContent | ElementContentChar
 * CommonContent    ::=   PredefinedEntityRef | CharRef | "{{" | "}}" | 
 *                      EnclosedExpr
 * </code></pre>
 * 
 * <p>This expression is composed of unparsed characters and parsed 
 * characters.</p>
 */
public class ElementCharContent 
       extends RequiredCharacters
{   
    /**
     * This may be null and is never asserted. It is kept alongside the parsed characters held by
     * RequiredCharacters.
     */
    private String unparsedCharacters;
    
    /**
     * <p>Create an ElementCharContent with no unparsed characters.</p>
     * 
     * @param characters a <code>String</code> representing 
     *        parsed character content.
     */
    public ElementCharContent(final String characters)
    {
        // With no unparsed characters given, null is stored, not an empty string.
        this(characters, null);
    }
    
    /**
     * <p>Create an ElementCharContent.</p>
     * 
     * @param characters a <code>String</code> representing 
     *        parsed character content.
     * @param unparsedCharacters a <code>String</code>
     *        representing unparsed characters.
     */
    public ElementCharContent(final String characters,
                              final String unparsedCharacters)
    {
        super(characters);
        setUnparsedCharacters(unparsedCharacters);
    }
    
    /**
     * <p>Set the unparsed characters for this expression.</p>
     * 
     * @param unparsedCharacters an unparsed <code>String</code>
     */
    public void setUnparsedCharacters(final String unparsedCharacters) 
    {
        // This is set without change notification, since it is a String and not a child
        // expression.
        this.unparsedCharacters = unparsedCharacters;
    }

    /**
     * <p>Retrieve the unparsed characters set for this expression.</p>
     * 
     * @return a <code>String</code> containing unparsed characters.
     */
    public String getUnparsedCharacters()
    {
        return this.unparsedCharacters;
    }

    public void accept(final ExpressionVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }
    
    public int getExpressionKind()
    {
        return 78;
    }
    
    public Expression _cloneExpression(final CloneContext cloneContext) throws XQueryException
    {
        // Both strings are passed to the clone as they are, including a null for the unparsed
        // characters.
        final Expression clone = new ElementCharContent(this.getCharacters(), this.getUnparsedCharacters());
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

}

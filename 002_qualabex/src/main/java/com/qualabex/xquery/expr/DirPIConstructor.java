package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>Represents a <i>DirPIConstructor</i> as specified by the XQuery 
 * grammar:</p>
 * 
 * <pre><code> 
 * DirPIConstructor  ::=  "&lt;?" PITarget (S DirPIContents)? "?&gt;" 
 * </code></pre>
 */
public class DirPIConstructor 
       extends RequiredCharacters
{
    /**
     * The target is a plain String. It is set without the change notification used for child
     * expressions.
     */
    private String target;
    
    /**
     * <p>Create a DirPIConstructor.</p>
     * 
     * @param target the processing instruction target.
     * @param characters the processing instruction content.
     */
    public DirPIConstructor(final String target,
                            final String characters)
    {
        // The content text is handled by RequiredCharacters. The target is checked separately
        // below.
        super(characters);
        setTarget(target);
    }

    /**
     * <p>Retrieve the processing instruction target.</p>
     * 
     * @return the target name.
     */
    public String getTarget()
    {
        return this.target;
    }
    
    /**
     * <p>Set the processing instruction target.</p>
     * 
     * @param target a <code>String</code> representing the 
     *        target name.
     */
    public void setTarget(final String target)
    {
        // A null target is rejected only when assertions are enabled.
        assert(target != null);
        this.target = target;
    }
    
    public void accept(final ExpressionVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public int getExpressionKind()
    {
        return 26;
    }
    
    public Expression _cloneExpression(final CloneContext cloneContext) throws XQueryException
    {
        // Both target and content are immutable Strings and are passed to the clone as they are.
        final Expression clone = new DirPIConstructor(this.target, this.getCharacters());
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

}

package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>Represents a <i>DirCommentConstructor</i> as specified by the XQuery 
 * grammar:</p>
 * 
 * <pre><code> 
 * DirCommentConstructor  ::=  "&lt;!--" DirCommentContents  "--&gt;"
 * </code></pre>
 */
public class DirCommentConstructor 
       extends RequiredCharacters
{
    /**
     * <p>Create an instance of DirCommentConstructor.</p>
     * 
     * @param characters a <code>String</code> specifying 
     *        the comment content.
     */
    public DirCommentConstructor(final String characters)
    { 
        // Storing and validating the comment text is left to RequiredCharacters.
        super(characters);
    }

    public void accept(final ExpressionVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }
    
    public int getExpressionKind()
    {
        return 24;
    }
    
    public Expression _cloneExpression(final CloneContext cloneContext) throws XQueryException
    {
        // The text is an immutable String, so passing the same instance to the clone is enough.
        final Expression clone = new DirCommentConstructor(this.getCharacters());
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }

}

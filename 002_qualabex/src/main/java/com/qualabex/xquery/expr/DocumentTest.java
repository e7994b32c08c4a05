package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>The content model expressed by a DocumentTest is 
 * element()?, processing-instruction()*, comment()*, i.e., 
 * the children of the test is an element node (with name 
 * E), followed by zero or more PI and comment nodes.</p>
 */
public class DocumentTest 
        extends KindTest
{
    /**
     * A null value means a plain document test with no element test. This is the only optional
     * part.
     */
    private KindTest elementTest;
    
    /**
     * <p>Construct a DocumentTest instance with a null 
     * element test specifying a simple document test.</p>
     */
    public DocumentTest()
    {
        this(null);
    }
    
    /**
     * <p>Construct a DocumentTest instance specifying a 
     * document test with an element test.</p>
     * 
     * @param elementTest a <code>KindTest</code> representing 
     *        the element test.
     */
    public DocumentTest(final KindTest elementTest)
    {
        // Null is accepted here and passed to expressionPropertyChanged as the new value.
        setElementTest(elementTest);
    }

    /**
     * <p>Retrieve the element test for this <code>DocumentTest</code>.</p>
     * 
     * @return an element test, or <code>null</code> if none.
     */
    public KindTest getElementTest()
    {
        return this.elementTest;
    }
    
    /**
     * <p>Determine if this <code>DocumentTest</code> has 
     * an element test.</p>
     * 
     * @return true if this <code>DocumentTest</code> contains 
     *         an element test.
     */
    public boolean hasElementTest()
    {
        // This is false for the no-arg constructor and after setElementTest(null).
        return this.elementTest != null;
    }
    
    /**
     * <p>Set the element test for this <code>DocumentTest</code>.
     * 
     * @param elementTest a <code>KindTest</code>.
     */
    public void setElementTest(final KindTest elementTest)
    {
        expressionPropertyChanged(this.elementTest, elementTest);
        this.elementTest = elementTest;
    }

    public void accept(final ExpressionVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    }

    public byte getNodeKind()
    {
        return 1;
    }
    
    public int getExpressionKind()
    {
        return 23;
    }

    public Expression _cloneExpression(final CloneContext cloneContext) throws XQueryException
    {
        // clone all children of this expression...
        final KindTest et = this.elementTest == null ? null : (KindTest) this.elementTest._cloneExpression(cloneContext);
        
        // The cast above relies on the element test's _cloneExpression returning a KindTest;
        // otherwise it throws ClassCastException. A null element test stays null.
        final Expression clone = new DocumentTest(et);
        cloneCommonExpressionProperties(cloneContext, this, clone);
        return clone;
    }
}

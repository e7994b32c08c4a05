/*
 * Wraps an already computed Value so that it can be used wherever an Expression is expected.
 * Evaluation ignores the dynamic context and simply iterates the wrapped value. The static type
 * reported is the most general item type, and the cardinality is a fixed constant, whatever the
 * value actually holds.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trace.ExpressionPresenter;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.AnyItemType;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.TypeHierarchy;
import com.qualabex.xquery.saxon.value.Value;

import java.io.PrintStream;

public class ValueExpression extends Expression
{
    /**
     * The value handed back on every evaluation; no other state takes part.
     */
    Value v;

    public ValueExpression( Value v )
    {
        this.v = v;
    }

    public SequenceIterator iterate( XPathContext context )
        throws XPathException
    {
        // The context is never consulted, so every evaluation yields the items of the same wrapped
        // value.
        return v.iterate();
    }

    public ItemType getItemType( TypeHierarchy th )
    {
        // The wrapped value is not inspected, so type checking learns nothing narrower than "any
        // item".
        return AnyItemType.getInstance();
    }

    public void display( int level, PrintStream out, Configuration config )
    {
    }

    protected int computeCardinality()
    {
        // zero, one or many items
        return 57344;
    }

    public Expression copy()
    {
        // The copy refers to the same Value object rather than to a duplicate of it.
        return new ValueExpression( v );
    }

    public void explain( ExpressionPresenter out )
    {
        out.startElement( "ValueExpression" );
        // The value appears in the explain output only through its toString form.
        out.emitAttribute( "v", v.toString() );
        out.endElement();
    }
}

package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.expr.MappingFunction;
import com.qualabex.xquery.saxon.expr.MappingIterator;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.XQueryException;

/**
 * Sequence whose value is the delegate's items passed through the atomization mapping function.
 * The value is built only when the sequence is materialized.
 */
public class AtomizingSequence extends Sequence {

    private Sequence delegate;
    private MappingFunction mappingFunction;

    /**
     * Creates an atomizing sequence. Members of <var>s</var> can be nodes or atomic values.
     * @param s input
     */
    public AtomizingSequence(Sequence s, XPathContext xpc) {
        this(s, -1, xpc);
    }

    /**
     * Creates an atomizing sequence. Members of <var>s</var> can be nodes or atomic values.
     * @param s input
     * @param itemTypeId the required item type passed to the atomization mapping function, or -1
     */
    public AtomizingSequence(Sequence s, int itemTypeId, XPathContext xpc) {
        // No value is passed here so that nothing is computed before _materialize. The
        // referenced-once flag comes from the input sequence.
        super(null, s.isReferencedOnce);
        delegate = s;
        mappingFunction = Utils.getAtomizationMappingFunction(itemTypeId, xpc);
    }

    protected void _materialize() throws XQueryException {
        assert delegate != null;
        Value sv = delegate.getValue();
        try {
            value = new SequenceExtent(new MappingIterator(sv.iterate(), mappingFunction));
        }
        finally {
            // The input is released in finally, even when mapping fails. Because of this,
            // _materialize can run only once; the assert above enforces it.
            delegate = null;
        }
    }
}

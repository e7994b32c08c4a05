/*
 * A Sequence whose items come lazily from streaming values of a stream plan instead of from a
 * stored value. nextItem drains the current value, first through trySingleton and otherwise
 * through an SSequence iterator. In a let plan it then pulls further values from the plan until
 * the plan yields null. The same cursor feeds materialization into a Saxon value, per-item stream
 * readers and the SequenceUngrouper view, so each item is handed out once, to whichever of these
 * asks first.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.mediator.xtuple.SaxonToXQueryStreamReader;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SequenceUngrouper;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.AppendXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReaderProducer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;

class SXTupleSequence extends Sequence implements SubXQueryStreamReaderProducer, SequenceUngrouper {
    /**
     * Null only after the protected constructor; nextItem then yields no items.
     */
    SExecutionContext scontext;

    /**
     * Value not yet started. It is cleared once its singleton is taken or its iterator is opened,
     * so at most one of svalue and sseq is set.
     */
    SValueRepresentation svalue;
    SSequence sseq;
    /**
     * Wrapper built lazily by getStreamingValue and reused on later calls.
     */
    SValueRepresentation headerBodySValue;

    SXTupleSequence(SExecutionContext scontext, SValueRepresentation val, boolean isReferencedOnce) throws XQueryException {
        this(val, isReferencedOnce);
        assert scontext != null;
        this.scontext = scontext;
    }

    protected SXTupleSequence(SValueRepresentation val, boolean isReferencedOnce) throws XQueryException {
        super(null, isReferencedOnce);
        assert val != null;
        this.svalue = val;
    }

    SValueRepresentation getStreamingValue() {
        // When the plan asks for header/body values, the raw svalue is not handed out; every
        // caller gets the same HeaderBodySValue wrapping this sequence.
        if (scontext.plan.ensureHeaderBodyValues) {
            if (headerBodySValue == null)
                headerBodySValue = new HeaderBodySValue(this);
            return headerBodySValue;
        } else {
            return svalue;
        }
    }

    MaterializingContext getMaterializingContext() {
        assert scontext.shared.materializingContext != null;
        return scontext.shared.materializingContext;
    }

    SItem nextItem() throws XQueryException {
        SItem sitem = null;
        if (scontext == null) return null;
        // An open iterator is drained first; when it runs dry it is dropped and the next source is
        // tried.
        if (sseq != null) {
            assert svalue == null;
            sitem = sseq.nextItem();
            if (sitem != null)
                return sitem;
            else
                sseq = null;
        }

        assert sseq == null;

        if (svalue != null) {
            // trySingleton avoids opening an iterator for a one-item value. A null answer (zero or
            // several items) falls back to iterate(), and the recursive call then reads from that
            // iterator.
            sitem = svalue.trySingleton();
            if (sitem == null) {
                sseq = svalue.iterate();
                svalue = null;
                return nextItem();
            } else {
                svalue = null;
                return sitem;
            }
        }

        assert svalue == null;
        // Only a let plan supplies more values after the current one. For example, with two values
        // of two items each, calls return items 1 to 4 and then null once nextStreamingValue
        // returns null.
        if (scontext.plan.isLet) {
            svalue = scontext.plan.nextStreamingValue(scontext);
            if (svalue == null)
                return null;
            else
                return nextItem();
        } else {
            return null;
        }
    }

    protected void _materialize() throws XQueryException {
        // Consumes the cursor. No items give the empty sequence, one item gives that item as a
        // value, and more give a SequenceExtent in stream order.
        assert value == null;
        SItem sitem = nextItem();
        if (sitem == null) {
            value = EmptySequence.getInstance();
        } else {
            Item item = materializeSItem(sitem);
            sitem = nextItem();
            if (sitem == null) {
                value = Value.asValue(item);
            } else {
                List list = new ArrayList();
                list.add(item);
                do {
                    item = materializeSItem(sitem);
                    list.add(item);
                    sitem = nextItem();
                } while (sitem != null);
                value = new SequenceExtent(list);
            }
        }
    }

    private Item materializeSItem(SItem sitem) throws XQueryException {
        assert sitem != null;
        // An SItem carries either a Saxon item or a reader, never both. A reader is materialized
        // at its current event, and the materialization is ended at once.
        if (sitem.item != null) {
            assert sitem.xsr == null;
            return sitem.item;
        } else {
            assert sitem.xsr != null;
            Item item = sitem.xsr.startMaterialization(true, null);
            sitem.xsr.endMaterialization(false);
            return item;
        }
    }

    public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
        // Streaming views are offered only while the sequence is referenced once and has not been
        // materialized; otherwise the superclass handles the request.
        if (isReferencedOnce && value == null)
            return this;
        else
            return super.getSequenceUngrouper();
    }

    public XQueryStreamReader getStreamReader() throws XQueryException {
        if (isReferencedOnce && value == null) {
            // svalue is still set only before the first nextItem call, so a second stream reader
            // over the same cursor trips the assertion. The sequence hands itself, as
            // SubXQueryStreamReaderProducer, to an AppendXQueryStreamReader.
            assert svalue != null : "Can be called only once";
            return new AppendXQueryStreamReader(this);
        } else {
            return super.getStreamReader();
        }
    }

    public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException {
        SItem sitem = nextItem();
        if (sitem == null)
            return null;
        else
            return getXQueryStreamReader(sitem);
    }

    /**
     * Saxon items are wrapped in a plain reader. A streaming-subview reader is wrapped in an
     * SItemSubSXQueryStreamReader, and any other reader is returned as it is.
     */
    XQueryStreamReader getXQueryStreamReader(SItem sitem) throws XQueryException {
        if (sitem.item != null) {
            assert sitem.xsr == null;
            return new SaxonToXQueryStreamReader(sitem.item);
        } else {
            assert sitem.xsr != null;
            SXQueryStreamReader xsr = sitem.xsr;
            if (xsr.isStreamingSubview())
                return new SItemSubSXQueryStreamReader(sitem, true);
            else
                return xsr;
        }
    }

    // SequenceUngrouper interface
    private Sequence nextUngroupedSequence;

    public boolean hasNext() throws XQueryException {
        // Buffers one ungrouped Sequence, so repeated hasNext calls consume no further items. next
        // hands that Sequence over and clears the buffer, returning null if hasNext was not called
        // first.
        if (nextUngroupedSequence == null) {
            SItem sitem = nextItem();
            if (sitem == null) {
                return false;
            } else {
                if (sitem.xsr != null) {
                    assert sitem.item == null;
                    nextUngroupedSequence = new SItemXTupleSequence(sitem, isReferencedOnce);
                } else {
                    assert sitem.item != null;
                    nextUngroupedSequence = new Sequence(Value.asValue(sitem.item), isReferencedOnce);
                }
            }
        }
        return true;
    }

    public Sequence next() {
        Sequence seq = nextUngroupedSequence;
        nextUngroupedSequence = null;
        return seq;

    }
}

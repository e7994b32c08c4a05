/*
 * Walks the results of an execution plan whose root binds a single variable, and exposes sequence
 * 0 of each tuple in one of two ways: as a cursor (next plus the kind, type and name getters) or
 * as one continuous XQueryStreamReader. Each step asks the plan for its next XTuple through the
 * shared ExecutionPlanContext. A materialized sequence yields its first Saxon Item, while an
 * unmaterialized one yields a stream reader wrapped in FixNSXQueryStreamReader. next() fills at
 * most one of item and xqsr and recomputes kind, type and name from that source, so getItem and
 * the getters describe the last tuple fetched. The stream views chain per-item readers through
 * AppendXQueryStreamReader and pull further tuples lazily from the same plan context.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.conversion.Converter;
import com.qualabex.xquery.mediator.conversion.ItemConverterFactory;
import com.qualabex.xquery.mediator.conversion.StaticFromSaxon;
import com.qualabex.xquery.mediator.conversion.Utils;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.stream.AppendXQueryStreamReader;
import com.qualabex.xquery.stream.EmptyXQueryStreamReader;
import com.qualabex.xquery.stream.FixNSXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReaderProducer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

public class DefaultPlanIterator implements PlanIterator
{

    /**
     * Shared by all instances; it turns an Item into an XQueryStreamReader for
     * getAsXQueryStreamReader and its Producer, and SequenceToXQueryStreamReader passes it to
     * getItem.
     */
    static final Converter XQRSConverter = ItemConverterFactory.getInstance().getXQueryStreamReaderConverter();

    /**
     * The execution plan context:
     */
    protected ExecutionPlanContext executionPlanContext;

    /**
     * The item:
     */
    protected Item item;

    /**
     * The current XQueryStreamReader:
     */
    protected XQueryStreamReader xqsr;

    /**
     * The item kind:
     */
    protected int kind;

    /**
     * The item type if it is an Attribute or a Element:
     */
    protected int type;

    /**
     * The item name if it is an Attribute or a Element:
     */
    protected Object name;

    /**
     * Constructs a PlanIterator from an ExecutionPlanContext.
     * @param executionPlanContext the ExecutionPlanContext used for
     *        querying the items.
     */
    public DefaultPlanIterator(ExecutionPlanContext executionPlanContext)
    {
        // Only sequence index 0 of each tuple is ever read, so the root must bind exactly one
        // variable; this is checked only when assertions are enabled.
        assert executionPlanContext.getExecutionPlan().getRoot().getVariablesSize() == 1;

        this.executionPlanContext = executionPlanContext;
    }

    /**
     * The null check makes a repeated close do nothing, and the finally drops the plan context
     * even if clearing or closing throws, so no other method may be called afterwards.
     */
    public void close() throws XQueryException
    {
        if (executionPlanContext != null)
        {
            try
            {
                executionPlanContext.getExecutionContext().clear();
                executionPlanContext.close();
            }
            finally
            {
                this.executionPlanContext = null;
            }
        }
    }

    /**
     * One tuple is fetched eagerly here, and its reader is handed to
     * DefaultPlanIteratorToXQueryStreamReader, whose Producer returns it first and then pulls the
     * remaining tuples; an exhausted plan starts the stream with an EmptyXQueryStreamReader.
     */
    public XQueryStreamReader getAsXQueryStreamReader() throws XQueryException
    {
        XTuple xTuple = executionPlanContext.getExecutionPlan().next(executionPlanContext);
        XQueryStreamReader r;
        if (xTuple == null)
        {
            r = new EmptyXQueryStreamReader();
        }
        else
        {
            Sequence s = xTuple.getSequenceAtIndex(0);
            if (s.isMaterialized())
            {
                // Only the first item of a materialized sequence is taken; an empty sequence gives
                // null and becomes an empty reader.
                Item item = s.getValue().iterate().next();
                if (item == null)
                {
                    r = new EmptyXQueryStreamReader();
                }
                else
                {
                    r = (XQueryStreamReader)XQRSConverter.convert(executionPlanContext.getExecutionContext().getDefaultObjectModelFactory(), item);
                }
            }
            else
            {
                // UXR has no fixed nemespaces so we set them here:
                r = new FixNSXQueryStreamReader(s.getStreamReader());
            }
        }

        return new DefaultPlanIteratorToXQueryStreamReader(this, r);

    }

    /**
     * Returns false once the plan yields no tuple; otherwise it caches the tuple's item or reader
     * and recomputes kind, type and name before returning true.
     */
    public boolean next() throws XQueryException
    {
        XTuple xTuple = executionPlanContext.getExecutionPlan().next(executionPlanContext);
        if (xTuple == null)
        {
            return false;
        }
        else
        {
            Sequence s = xTuple.getSequenceAtIndex(0);

            if (s.isMaterialized())
            {
              item = s.getValue().iterate().next();
              // getItem picks its source by testing item, so the stale reader from an earlier
              // stream-backed tuple must be dropped here.
              xqsr = null;
              initTypeAndKindForItem();
            }
            else
            {
                // UXR has no fixed nemespaces so we set them here:
                xqsr = new FixNSXQueryStreamReader(s.getStreamReader());
                // Unlike the stream views, the cursor advances the reader by one event so that it
                // sits on the item's first event, which is what the classification below reads.
                xqsr.next();
                // With item null, getItem converts a SubXQueryStreamReader over xqsr instead of a
                // Saxon item.
                item = null;
                initTypeAndKindForXQueryStreamReader(xqsr);

            }
            return true;
        }
    }

    /**
     * Converts the current position with the caller's converter and the default object model
     * factory; call it only after next() has returned true.
     */
    public Object getItem(Converter converter) throws XQueryException
    {

        if (item == null)
        {
            return converter.convert(executionPlanContext.getExecutionContext().getDefaultObjectModelFactory(), getItemXQueryStreamReader());
        }
        else
        {
            return converter.convert(executionPlanContext.getExecutionContext().getDefaultObjectModelFactory(), item);
        }

    }

    /**
     * These getters return only the values cached by the last next(); they never touch the plan.
     */
    public int getBuiltInAtomicType() throws XQueryException
    {
        return type;
    }

    public int getItemKind() throws XQueryException
    {
        return kind;
    }

    public Object getName() throws XQueryException
    {
        return name;
    }

    /**
     * Derives kind from the Saxon item, then fills name and type according to kind: elements and
     * attributes get a QName and a built-in type, processing instructions get their local part as
     * a plain String, and atomic values get only a type.
     */
    protected void initTypeAndKindForItem()
    {
        kind = StaticFromSaxon.getItemKind(item);

        // items without a type or name must not keep those of the previous item
        type = -1;
        name = null;

        NodeInfo nodeInfo = null;

        switch (kind) 
        {
            case 6 : // element
            {
                nodeInfo = (NodeInfo)item;
                String prefix = nodeInfo.getPrefix();
                String localPart = nodeInfo.getLocalPart();
                String uri = nodeInfo.getURI();

                // An empty prefix or URI is turned into null before the QName is built.
                if ((prefix != null) && (prefix.length() == 0)) prefix = null;
                if ((uri != null) && (uri.length() == 0)) uri = null;

                name = new QName(prefix, localPart, uri);
                type = Utils.convertSaxonTypeAnnotation2BuildInType(nodeInfo.getTypeAnnotation());
            }
            break;
            case 5 : // attribute
            {
                type = -1;

                // An attribute's type comes from the first item of its typed value, not from a
                // type annotation as for elements; it stays -1 if that item is absent or not
                // atomic.
                try
                {
                    SequenceIterator si = item.getTypedValue();
                    Item attributeValueItem = null;
                    if (((attributeValueItem = si.next()) != null) && (attributeValueItem instanceof AtomicValue))
                    {
                        type = Utils.convertSaxonAtomicType2BuildInType((AtomicValue) attributeValueItem);
                    }
                }
                catch (Exception e)
                {
                    // If the typed value can't be read, the assertion fails when assertions are
                    // on; otherwise type silently stays -1.
                    assert false : "We should be able to get the type.";
                }

                nodeInfo = (NodeInfo)item;

                String prefix = nodeInfo.getPrefix();
                String localPart = nodeInfo.getLocalPart();
                String uri = nodeInfo.getURI();

                if ((prefix != null) && (prefix.length() == 0)) prefix = null;
                if ((uri != null) && (uri.length() == 0)) uri = null;

                name = new QName(prefix, localPart, uri);
            }
            break;

            case 4 : // processing instruction
            {
                nodeInfo = (NodeInfo) item;
                name = nodeInfo.getLocalPart();
            }
            break;
        }

        // atomic value
        if (kind == 7)
        {
            // Kind 7 gets its type after the switch, which requires the item to be an AtomicValue
            // for this cast.
            type = Utils.convertSaxonAtomicType2BuildInType((AtomicValue)item);
        }
    }

    /**
     * Maps the reader's current event to the kind codes the item path uses and reads name and type
     * from the reader; for example, start-element event 1 gives kind 6, the QName from
     * getPrefix/getLocalName/getNamespaceURI, and getObjectAtomicType. Any unlisted event fails
     * the assertion and leaves -1, -1 and null.
     */
    protected void initTypeAndKindForXQueryStreamReader(XQueryStreamReader xqsr) throws XQueryException
    {
        switch (xqsr.getEventType())
        {
            // Characters and CDATA share kind 3.
            case 4 : // characters
            case 12 : // CDATA
                kind = 3;
                type = -1;
                name = null;
                break;
            case 7 : // start document
                kind = 1;
                type = -1;
                name = null;
                break;
            case 1 : // start element
                kind = 6;
                type = xqsr.getObjectAtomicType();
                name = new QName(xqsr.getPrefix(), xqsr.getLocalName(), xqsr.getNamespaceURI());
                break;
            case 10 : // attribute
                kind = 5;
                // Only attribute index 0 is read for an attribute event.
                type = xqsr.getAttributeAtomicType(0);
                name = new QName(xqsr.getAttributePrefix(0), xqsr.getAttributeLocalName(0), xqsr.getAttributeNamespace(0));
                break;
            case 5 : // comment
                kind = 2;
                type = -1;
                name = null;
                break;
            case 3 : // processing instruction
                kind = 4;
                type = -1;
                // As in the item path, a processing instruction's name is a String, not a QName.
                name = xqsr.getPITarget();
                break;
            case 11 : // atomic value
                kind = 7;
                type = xqsr.getObjectAtomicType();
                name = null;
                break;
            default :
                assert false;
                kind = -1;
                type = -1;
                name = null;
        }
    }

    /**
     * Each call wraps the shared xqsr in a new SubXQueryStreamReader; this is only meaningful when
     * next() took the stream branch, because otherwise xqsr is null.
     */
    protected XQueryStreamReader getItemXQueryStreamReader()
    {
        return new SubXQueryStreamReader(xqsr, true);
    }

    /**
     * Construct for a PlanIterator a XQueryStreamReader.
     * It answers on next-Calls the next Item as XML-Stream-fragment.
     */
    private static class DefaultPlanIteratorToXQueryStreamReader extends AppendXQueryStreamReader
    {

        /**
         * The reader already fetched by getAsXQueryStreamReader goes to the Producer, so the
         * appended stream begins with it before any further tuple is read.
         */
        public DefaultPlanIteratorToXQueryStreamReader(DefaultPlanIterator pi, XQueryStreamReader r) throws XQueryException
        {
            super(new Producer(pi, r));
        }

        /**
         * Supplies AppendXQueryStreamReader with one sub-reader per tuple: first the preloaded
         * reader, then one for each later tuple of pi's plan, and null once the plan returns no
         * tuple.
         */
        static class Producer implements SubXQueryStreamReaderProducer
        {
            DefaultPlanIterator pi;
            XQueryStreamReader xqsr;

            Producer(DefaultPlanIterator pi, XQueryStreamReader r) throws XQueryException
            {
                assert pi != null;
                this.pi = pi;
                this.xqsr = r;
            }

            public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException
            {
                // The preloaded reader is handed out exactly once; clearing the field makes every
                // later call fetch from the plan.
                if (xqsr != null)
                {
                    XQueryStreamReader tmp = xqsr;
                    xqsr = null;
                    return tmp;
                }
                else
                {
                    // This reads pi's plan context directly, so it shares one cursor with
                    // pi.next(); mixing both calls advances the same plan.
                    XTuple xTuple = pi.executionPlanContext.getExecutionPlan().next(pi.executionPlanContext);
                    XQueryStreamReader r = null;

                    if (xTuple != null)
                    {
                        Sequence s = xTuple.getSequenceAtIndex(0);
                        if (s.isMaterialized())
                        {
                            Item item = s.getValue().iterate().next();
                            if (item != null)
                            {
                                r = (XQueryStreamReader)XQRSConverter.convert(pi.executionPlanContext.getExecutionContext().getDefaultObjectModelFactory(), item);
                            }
                            else
                            {
                                r = new EmptyXQueryStreamReader();
                            }
                        }
                        else
                        {
                            // Unlike next(), the stream reader is not advanced here before it is
                            // returned.
                            r = new FixNSXQueryStreamReader(s.getStreamReader());
                        }
                    }

                    return r;
                }
            }
        }

    }

    /**
     * Construct for a PlanIterator a XQueryStreamReader.
     * It answers on next-Calls the next Item as XML-Stream-fragment.
     */
    public static class SequenceToXQueryStreamReader extends AppendXQueryStreamReader
    {

        /**
         * Works on any PlanIterator through its public next and getItem; the iterator must already
         * sit on an item, because the Producer converts the current item at construction.
         */
        public SequenceToXQueryStreamReader(PlanIterator pi) throws XQueryException
        {
            super(new Producer(pi));
        }

        static class Producer implements SubXQueryStreamReaderProducer
        {
            PlanIterator pi;
            XQueryStreamReader xqsr;

            Producer(PlanIterator pi) throws XQueryException
            {
                assert pi != null;
                this.pi = pi;
                // The current item is converted eagerly, so the stream starts from the iterator's
                // present position rather than from a fresh next().
                this.xqsr = (XQueryStreamReader)pi.getItem(XQRSConverter);
            }

            public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException
            {
                if (xqsr != null)
                {
                    XQueryStreamReader tmp = xqsr;
                    xqsr = null;
                    return tmp;
                }
                else
                {
                    // Each later call advances pi and converts its new current item; returning
                    // null marks the end.
                    if (pi.next())
                    {
                        return (XQueryStreamReader)pi.getItem(XQRSConverter);
                    }
                    else
                    {
                        return null;
                    }
                }
            }
        }

    }

}

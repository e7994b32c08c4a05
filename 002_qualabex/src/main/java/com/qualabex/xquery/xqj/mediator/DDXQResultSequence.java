package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQConnection;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQResultSequence;
import com.qualabex.xquery.mediator.conversion.ItemConverterFactory;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.PlanIterator;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.stream.AppendXQueryStreamReader;
import com.qualabex.xquery.stream.SubXQueryStreamReaderProducer;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.XQueryStreamReaderToXMLStreamReader;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * The result of one execution of an expression. A forward-only sequence reads the items from the
 * plan iterator as the cursor moves; a scrollable one (the connection's scrollability 2) reads
 * them all when the query runs and keeps them. The accessors read the current item through a
 * DDXQResultItem, made when the cursor first reads it and closed when the cursor moves on.
 */
class DDXQResultSequence extends LegacyContext implements XQResultSequence
{
    private static final ItemConverterFactory cf =
        (ItemConverterFactory) ItemConverterFactory.getInstance();

    /** The expression's mutex; the items of this sequence lock it too. */
    final Object mutex;
    private final DDXQAbstractExpression expression;
    private final boolean scrollable;
    private final ObjectModelFactory omFactory;
    /** The query's serialization parameters; caller properties override them. */
    private final Properties serializationParameters;

    /** Forward-only: the running query; null once it is exhausted or the sequence is closed. */
    private PlanIterator pi;
    /** Scrollable: every item of the result. */
    private ArrayList items;
    /** 0 before the first item; for a scrollable sequence, items.size() + 1 after the last. */
    private int position = 0;
    /** Forward-only: set when next has gone past the last item. */
    private boolean atEnd = false;
    /** The item at the position, once read. */
    private DDXQResultItem current;

    /**
     * Runs the expression's prepared query. A scrollable result is read completely here, so that
     * moving the cursor afterwards cannot fail.
     */
    DDXQResultSequence(DDXQAbstractExpression expression) throws XQueryException, XQException
    {
        super(expression.parentConnection);
        this.mutex = expression.mutex;
        this.expression = expression;
        ExecutionContext executionContext = expression.executionContext;
        omFactory = executionContext.getDefaultObjectModelFactory();
        serializationParameters = executionContext.getSerializationParameters();
        scrollable = expression.parentConnection.getScrollability() == 2;
        expression.parentConnection.conn.initQueryExecution();
        pi = executionContext.executeQuery();
        if (scrollable) {
            items = new ArrayList();
            try {
                while (pi.next()) {
                    items.add(pi.getItem(cf.getItemConverter()));
                }
            } finally {
                closePlanIterator();
            }
        }
    }

    /**
     * True once the sequence or its expression is closed.
     */
    public boolean isClosed()
    {
        return isClosed || expression.isClosed();
    }

    protected String getClosedErrorIdentifier()
    {
        return "XQJ0007";
    }

    /**
     * Ends the query and closes the items. A second close does nothing.
     */
    public void close() throws XQException
    {
        synchronized (mutex) {
            if (isClosed) {
                return;
            }
            try {
                closePlanIterator();
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            } finally {
                current = null;
                items = null;
                doClose();
            }
        }
    }

    ObjectModelFactory getOMFactory()
    {
        return omFactory;
    }

    public XQConnection getConnection() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            return expression.parentConnection;
        }
    }

    //
    // Cursor
    //

    public boolean isScrollable() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            return scrollable;
        }
    }

    public boolean next() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            try {
                return moveNext();
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public boolean previous() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            checkScrollable();
            return moveTo(position - 1);
        }
    }

    /**
     * A negative position counts from the end: -1 is the last item.
     */
    public boolean absolute(int itempos) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            checkScrollable();
            return moveTo(itempos < 0 ? items.size() + itempos + 1 : itempos);
        }
    }

    public boolean relative(int itempos) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            checkScrollable();
            return moveTo(position + itempos);
        }
    }

    /**
     * The moves that declare no exception refuse a forward-only sequence with
     * UnsupportedOperationException and do nothing once the sequence is closed.
     */
    public boolean first()
    {
        synchronized (mutex) {
            if (isClosed()) {
                return false;
            }
            checkScrollableUnchecked();
            return moveTo(1);
        }
    }

    public boolean last()
    {
        synchronized (mutex) {
            if (isClosed()) {
                return false;
            }
            checkScrollableUnchecked();
            return moveTo(items.size());
        }
    }

    public void beforeFirst()
    {
        synchronized (mutex) {
            if (isClosed()) {
                return;
            }
            checkScrollableUnchecked();
            moveTo(0);
        }
    }

    public void afterLast()
    {
        synchronized (mutex) {
            if (isClosed()) {
                return;
            }
            checkScrollableUnchecked();
            moveTo(items.size() + 1);
        }
    }

    public boolean isOnItem()
    {
        synchronized (mutex) {
            return !isClosed() && position > 0 && (scrollable ? position <= items.size() : !atEnd);
        }
    }

    public boolean isBeforeFirst()
    {
        synchronized (mutex) {
            if (isClosed()) {
                return false;
            }
            return position == 0 && (scrollable ? items.size() > 0 : !atEnd);
        }
    }

    public boolean isAfterLast()
    {
        synchronized (mutex) {
            if (isClosed()) {
                return false;
            }
            return scrollable ? (items.size() > 0 && position == items.size() + 1) : atEnd;
        }
    }

    public boolean isFirst()
    {
        synchronized (mutex) {
            return isOnItem() && position == 1;
        }
    }

    /**
     * A forward-only sequence does not know its last item before it has gone past it.
     */
    public boolean isLast() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            checkScrollable();
            return items.size() > 0 && position == items.size();
        }
    }

    private void checkScrollable() throws XQException
    {
        if (!scrollable) {
            throw LegacyUtil.XQException("XQJ0022");
        }
    }

    private void checkScrollableUnchecked()
    {
        if (!scrollable) {
            throw LegacyUtil.unsupportedOperation();
        }
    }

    private void checkOnItem() throws XQException
    {
        if (!isOnItem()) {
            throw LegacyUtil.XQException("XQJ0009");
        }
    }

    /**
     * Scrollable: moves to the position, kept between 0 (before the first item) and
     * items.size() + 1 (after the last).
     */
    private boolean moveTo(int newPosition)
    {
        leaveItem();
        if (newPosition < 0) {
            newPosition = 0;
        } else if (newPosition > items.size()) {
            newPosition = items.size() + 1;
        }
        position = newPosition;
        return position > 0 && position <= items.size();
    }

    private boolean moveNext() throws XQueryException
    {
        if (scrollable) {
            return moveTo(position + 1);
        }
        if (atEnd) {
            return false;
        }
        leaveItem();
        position++;
        if (pi.next()) {
            return true;
        }
        atEnd = true;
        closePlanIterator();
        return false;
    }

    /**
     * The item returned by getItem is valid only while the cursor is on it.
     */
    private void leaveItem()
    {
        if (current != null) {
            current.doClose();
            current = null;
        }
    }

    private void closePlanIterator() throws XQueryException
    {
        if (pi != null) {
            PlanIterator it = pi;
            pi = null;
            it.close();
        }
    }

    /**
     * The item at the cursor; refused once the sequence is closed or off an item.
     */
    private DDXQResultItem currentItem() throws XQException
    {
        checkClosed();
        checkOnItem();
        if (current == null) {
            Item item;
            if (scrollable) {
                item = (Item) items.get(position - 1);
            } else {
                try {
                    item = (Item) pi.getItem(cf.getItemConverter());
                } catch (XQueryException e) {
                    throw LegacyUtil.XQException(e);
                }
            }
            current = new DDXQResultItem(this, item);
        }
        return current;
    }

    /**
     * The engine's item at the cursor, for binding it to another query.
     */
    Item getInternalItem() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getInternalItem();
        }
    }

    //
    // Current item
    //

    public XQItem getItem() throws XQException
    {
        synchronized (mutex) {
            return currentItem();
        }
    }

    /**
     * A copy of the current item that stays valid when the cursor moves, until the sequence is
     * closed.
     */
    public XQItem getCachedItem() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            checkOnItem();
            return new DDXQResultItem(this, currentItem().getInternalItem());
        }
    }

    public XQItemType getItemType() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getItemType();
        }
    }

    public Calendar getCalendar() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getCalendar();
        }
    }

    public double getDouble() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getDouble();
        }
    }

    public int getInt() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getInt();
        }
    }

    public long getLong() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getLong();
        }
    }

    public String getLexicalValue() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getLexicalValue();
        }
    }

    public String getString() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getString();
        }
    }

    public Node getNode() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getNode();
        }
    }

    public URI getNodeUri() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getNodeUri();
        }
    }

    public Object getObject() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getObject();
        }
    }

    /**
     * The handler is given this sequence, positioned on the item.
     */
    public Object getObject(XQCommonHandler hdlr) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            checkOnItem();
            LegacyUtil.checkNullParam(hdlr);
            return hdlr.toObject(this);
        }
    }

    public XMLStreamReader getXMLStreamReader() throws XQException
    {
        synchronized (mutex) {
            return currentItem().getXMLStreamReader();
        }
    }

    public boolean instanceOf(XQItemType type) throws XQException
    {
        synchronized (mutex) {
            return currentItem().instanceOf(type);
        }
    }

    public void writeSAX(ContentHandler saxhdlr) throws XQException
    {
        synchronized (mutex) {
            currentItem().writeSAX(saxhdlr);
        }
    }

    public void writeXMLStream(XMLStreamWriter writer) throws XQException
    {
        synchronized (mutex) {
            currentItem().writeXMLStream(writer);
        }
    }

    //
    // Whole sequence, from the current item on; the cursor ends after the last item
    //

    public XMLStreamReader getSequenceAsStream() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            try {
                return new XQueryStreamReaderToXMLStreamReader(getXQueryStreamReader(), this, mutex);
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public String getSequenceAsString() throws XQException
    {
        return getSequenceAsString(null);
    }

    public String getSequenceAsString(Properties props) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            try {
                return Serializer.serialize(getXQueryStreamReader(), getSerializationParameters(props));
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public void writeSequence(OutputStream os, Properties props) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(os);
            try {
                Serializer.serialize(getXQueryStreamReader(), os, getSerializationParameters(props));
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public void writeSequence(Writer ow) throws XQException
    {
        writeSequence(ow, null);
    }

    public void writeSequence(Writer ow, Properties props) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(ow);
            try {
                Serializer.serialize(getXQueryStreamReader(), ow, getSerializationParameters(props));
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(saxhdlr);
            try {
                DDXQResultItem.writeSAX(getXQueryStreamReader(), saxhdlr);
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public void writeSequenceToStream(XMLStreamWriter writer) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(writer);
            DDXQResultItem.writeXMLStream(getSequenceAsStream(), writer);
        }
    }

    /**
     * A forward-only sequence that has not moved yet streams the query's result as it comes; any
     * other sequence streams the current item and the ones after it, moving the cursor along.
     */
    private XQueryStreamReader getXQueryStreamReader() throws XQueryException
    {
        if (!scrollable && position == 0 && !atEnd) {
            atEnd = true;
            return pi.getAsXQueryStreamReader();
        }
        return new AppendXQueryStreamReader(new SubXQueryStreamReaderProducer() {
            private boolean started = false;

            public XQueryStreamReader getNextSubXQueryStreamReader() throws XQueryException
            {
                try {
                    if (!started) {
                        started = true;
                        if (isOnItem()) {
                            return currentItem().getXQueryStreamReader();
                        }
                    }
                    if (isClosed() || !moveNext()) {
                        return null;
                    }
                    return currentItem().getXQueryStreamReader();
                } catch (XQException e) {
                    throw new XQueryException(e);
                }
            }
        });
    }

    /**
     * The caller's properties override the query's serialization parameters.
     */
    private Properties getSerializationParameters(Properties props)
    {
        if (serializationParameters == null) {
            return (props == null) ? new Properties() : props;
        }
        if (props == null || props.isEmpty()) {
            return serializationParameters;
        }
        Properties merged = (Properties) serializationParameters.clone();
        merged.putAll(props);
        return merged;
    }
}

/*
 * Presents the events of an XQueryStreamReader, wrapped in a SerializingXQueryStreamReader,
 * through the StAX XMLStreamReader API. Each call to next passes the wrapped reader's event code
 * to _initEvent, which translates it through XQueryToXMLStreamEvent. _initEvent also keeps a stack
 * of open element names (tags) and a stack of namespace bindings (namespaces, with per-level
 * counts in countNamespaces). Name and namespace getters answer from those stacks, while
 * attribute, text and PI getters first check the event type and then ask the current wrapped
 * reader. The inner NSContext reads the same binding stack, so its answers follow the reader's
 * position. Apart from getEventType, getLocation, isStartElement and isEndElement, public methods
 * lock one object: either the mutex passed in or the reader itself.
 */
package com.qualabex.xquery.stream;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.serialize.SerializingXQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Adapts an XQueryStreamReader to the StAX XMLStreamReader interface.
 */
public class XQueryStreamReaderToXMLStreamReader implements XMLStreamReader {
    /**
     * Lock object for the synchronized blocks here, including those in NSContext; it is the
     * caller's object or, with the one-argument constructor, this reader.
     */
    private Object mutex;

    /**
     * Live NamespaceContext view over the enclosing reader's namespaces stack, so its answers
     * reflect the bindings in scope at the reader's current event and change as the reader
     * advances. A stored prefix of null stands for the default namespace; lookups match it with,
     * and report it as, the empty string.
     */
    class NSContext implements NamespaceContext {
        /**
         * Holds the object given at construction; the lookups below synchronize on the enclosing
         * reader's mutex field.
         */
        Object _mutex;

        /**
         * Walks a fixed array once, from index 0 to length-1, handing out the prefixes found by
         * getPrefixes; removal is rejected.
         */
        class ReadOnlyIterator implements Iterator {
            int _ix = 0;
            Object[] _array;

            public ReadOnlyIterator(Object[] array) {
                _array = array;
            }

            public boolean hasNext() {
                if (_ix < _array.length) {
                    return true;
                } else {
                    return false;
                }
            }

            public Object next() {
                if (_ix >= _array.length) {
                    throw new NoSuchElementException();
                } else {
                    return _array[_ix++];
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

        public NSContext(Object mutex) {
            _mutex = mutex;
        }

        /**
         * Throws IllegalArgumentException with message STX0007 for a null prefix, and returns null
         * when the prefix is not bound.
         */
        public String getNamespaceURI(String prefix) {
            synchronized (mutex) {
                if (prefix == null) {
                    throw createIllegalArgumentException("STX0007");
                }

                // Scanning from the newest binding down lets an inner declaration shadow an outer
                // one. For example, with a bound to u1 on the root and to u2 on a child, a lookup
                // of a inside the child hits u2 first.
                for (int i = totalNamespaces-1; i >= 0; i--) {
                    if (namespaces[i*2] == null) {
                        if (prefix.equals("")) {
                            return namespaces[i*2+1];
                        }
                    } else if (namespaces[i*2].equals(prefix)) {
                        return namespaces[i*2+1];
                    }
                }

                return null;
            }
        }

        /**
         * Returns one prefix currently bound to the URI, preferring the newest binding; it gives
         * "" for the default namespace and null if no binding is in scope.
         */
        public String getPrefix(String namespaceURI) {
            synchronized (mutex) {
                if (namespaceURI == null) {
                    throw createIllegalArgumentException("STX0007");
                }

                for (int i = totalNamespaces-1; i >= 0; i--) {
                    if (namespaces[i*2+1].equals(namespaceURI)) {
                        String prefix = namespaces[i*2];

                        //If the same prefix was duplicated later on, we are out of luck. We have to search the subsequently declared namespaces to ensure that the prefix was not redefined.
                        boolean isLaterRedefined = false;
                        // A binding only counts if no newer binding reuses its prefix, because the
                        // newer one now owns it. Example: a is bound to u1 on the root and rebound
                        // to u2 in a child. Inside the child, getPrefix("u1") finds a at the root
                        // entry, sees the child's a later on, skips it and returns null.
                        for (int j=i+1; j<totalNamespaces; j++) {
                            if (namespaces[j*2] == null) {
                                if (prefix == null) {
                                    isLaterRedefined = true;
                                }
                            } else if (namespaces[j*2].equals(prefix)) {
                                isLaterRedefined = true;
                            }
                        }

                        if (!isLaterRedefined) {
                            return prefix == null? "" : prefix;
                        }
                    }
                }

                return null;
            }
        }

        /**
         * Collects every prefix still bound to the URI, newest first, with "" for the default
         * namespace. A shadowed binding is skipped, so a prefix appears at most once even if it
         * was declared with the same URI at several levels.
         */
        public Iterator getPrefixes(String namespaceURI) {
            synchronized (mutex) {
                if (namespaceURI == null) {
                    throw createIllegalArgumentException("STX0007");
                }

                ArrayList prefixes = new ArrayList();

                for (int i = totalNamespaces-1; i >= 0; i--) {
                    if (namespaces[i*2+1].equals(namespaceURI)) {
                        String prefix = namespaces[i*2];

                        //If the same prefix was duplicated later on, we are out of luck. We have to search the subsequently declared namespaces to ensure that the prefix was not redefined.
                        boolean isLaterRedefined = false;
                        for (int j=i+1; j<totalNamespaces; j++) {
                            if (namespaces[j*2] == null) {
                                if (prefix == null) {
                                    isLaterRedefined = true;
                                }
                            } else if (namespaces[j*2].equals(prefix)) {
                                isLaterRedefined = true;
                            }
                        }

                        if (!isLaterRedefined) {
                            prefixes.add(prefix == null ? "" : prefix);
                        }
                    }
                }

                // toArray copies the list, so the returned iterator is a snapshot that later
                // events do not change.
                return new ReadOnlyIterator(prefixes.toArray());
            }
        }
    }

    /**
     * Set only after the wrapped reader closes without error; once it is set, next, hasNext,
     * nextTag, require and close throw.
     */
    private boolean closed = false; // Is this stream reader closed?
    /**
     * Source of events. It starts as a SerializingXQueryStreamReader around the constructor
     * argument and is replaced by a nested stream when _initEvent meets event code 13.
     */
    private XQueryStreamReader xqsr;
    /**
     * XMLStreamConstants value of the current event, taken from XQueryToXMLStreamEvent. It is -1
     * for the end code 0 or for a code without a StAX counterpart, and 0 only before the first
     * event or while switching streams.
     */
    private int currentEvent = 0;
    /**
     * Raised by each START_ELEMENT before its names are stored and lowered by each END_ELEMENT, so
     * the element-name getters must adjust it by event type.
     */
    private int _level = 0;             // 1 means document level

    // QName parts of the open elements, three entries per level:
    //      tags[_level*3-3]    namespace URI
    //      tags[_level*3-2]    prefix
    //      tags[_level*3-1]    local name
    // when a start tag comes, level+=1 and the entries of that level are filled,
    // when an end tag comes, level-=1
    private String[] tags = new String[30];

    // total namespace counts in each level
    private int[] countNamespaces = new int[10];

    // number of namespace bindings currently in scope
    private int totalNamespaces = 0;

    // namespaces[] contains prefix in even places, and namespaceURI in odd
    // places
    // when a start tag comes, push it to this array
    // when an end element comes for the corresponding start tag, pop it
    private String[] namespaces = new String[20];

    /**
     * One context is shared by every caller of getNamespaceContext; it is built with this reader
     * as its object.
     */
    private NSContext _namespaceContext = new NSContext(this);

    /**
     * True while the current event came from code 12; for such events the wrapped reader can hand
     * over the text as a CharSlice instead of a String.
     */
    private boolean isCharactersArray = false;
    /**
     * Slice for the current event. The text getters fetch it lazily, and _initEvent clears it on
     * every event so it never outlives its event.
     */
    private CharSlice charactersArray = null;

    /**
     * Constructor of XQueryStreamReaderToXMLStreamReader that synchronizes on
     * the given mutex.
     * 
     * @param xqsr
     *            for processing
     * @param mutex
     *            the Object used as scoping Object for synchronizing
     */
    public XQueryStreamReaderToXMLStreamReader(XQueryStreamReader xqsr, Object mutex) throws XQueryException {
        this.mutex = mutex;
        // Events are pulled through the wrapper rather than from the argument directly.
        this.xqsr = new SerializingXQueryStreamReader(xqsr);
        // Namespace state must exist before the first event is read, because _initEvent pushes the
        // first element's bindings on top of the predefined ones.
        initNamespaceContext();
        // Reading the first event here leaves a new reader already positioned on it, so
        // getEventType is meaningful before any call to next.
        _initEvent(this.xqsr.next());
    }

    /**
     * Same setup as the two-argument constructor, but the reader itself serves as the lock.
     */
    public XQueryStreamReaderToXMLStreamReader(final XQueryStreamReader xqsr) throws XQueryException {
        this.mutex = this;
        this.xqsr = new SerializingXQueryStreamReader(xqsr);
        initNamespaceContext();
        _initEvent(this.xqsr.next());
    }

    /**
     * Sets the document level and pushes the fixed xml and xmlns bindings, so the context resolves
     * both prefixes at every depth.
     */
    private void initNamespaceContext() {
        _level = 1; // special level

        // default namespaces
        namespaces[0] = "xml";
        namespaces[1] = "http://www.w3.org/XML/1998/namespace";
        namespaces[2] = "xmlns";
        namespaces[3] = "http://www.w3.org/2000/xmlns/";
        // Level 1 owns these two bindings; they are recorded at countNamespaces[0] by the level-1
        // index rule that _initEvent uses.
        countNamespaces[0] = 2;
        totalNamespaces = 2;
    }

    /**
     * Applies one event code from xqsr to the stacks and sets currentEvent. Order matters: the
     * previous event is inspected first, the stacks change next, and currentEvent is replaced
     * last, so the END_ELEMENT check still sees the old event.
     */
    private void _initEvent(int event) throws XQueryException {
        charactersArray = null;
        isCharactersArray = false;

        // Bindings of an ended element stay on the stack while the reader sits on its END_ELEMENT,
        // so the namespace getters still report them; they are dropped here on the next event.
        // _level was already lowered at that END_ELEMENT, so countNamespaces[_level] is the ended
        // element's count. Example: total 5 including a child's 2 bindings becomes 3 on the event
        // after the child's end.
        if (currentEvent == END_ELEMENT) {
            totalNamespaces -= countNamespaces[_level];
        }

        // At a start tag the element takes level _level after the increment. Its names go to slots
        // _level*3-3 to _level*3-1, and its binding count goes to countNamespaces[_level-1].
        if (event == 1) {
            _level++;

            // Both per-level arrays grow together, keeping tags three times the length of
            // countNamespaces. For example, entering level 11 with lengths 30 and 10 doubles them
            // to 60 and 20, so index 10 and slots 30 to 32 fit.
            if (_level > countNamespaces.length) {
                String[] newTags = new String[tags.length * 2];
                System.arraycopy(tags, 0, newTags, 0, tags.length);
                tags = newTags;

                int[] newCountPrefixes = new int[countNamespaces.length * 2];
                System.arraycopy(countNamespaces, 0, newCountPrefixes, 0, countNamespaces.length);
                countNamespaces = newCountPrefixes;
            }

            tags[_level * 3 - 3] = xqsr.getNamespaceURI();
            tags[_level * 3 - 2] = xqsr.getPrefix();
            tags[_level * 3 - 1] = xqsr.getLocalName();

            // nsMax counts only the bindings declared on this start tag; they are appended after
            // those already in scope.
            int nsMax = xqsr.getNamespaceCount();
            // initialize namespace for this level
            countNamespaces[_level - 1] = nsMax;

            // record nsMax namespaces into the array

            if ((totalNamespaces + nsMax) * 2 >= namespaces.length) {
                // Grows when the new entries would reach the end of the array. With length 20,
                // total 2 and nsMax 9, (2+9)*2 = 22 >= 20 gives a new length of (20+9)*2 = 58.
                // Only the totalNamespaces*2 entries in use are copied.
                String[] newNamespaces = new String[(namespaces.length + nsMax) * 2];
                System.arraycopy(namespaces, 0, newNamespaces, 0, totalNamespaces * 2);
                namespaces = newNamespaces;
            }
            // Each binding takes two slots, prefix then URI, starting at 2*totalNamespaces;
            // NSContext reads a null prefix stored here as the default namespace.
            for (int nsCnt = 0; nsCnt < nsMax; nsCnt++) {
                namespaces[2 * totalNamespaces] = xqsr.getNamespacePrefix(nsCnt);
                namespaces[2 * totalNamespaces + 1] = xqsr.getNamespaceURI(nsCnt);
                totalNamespaces++;
            }
        } else if (event == 2) {
            // Lowered before currentEvent becomes END_ELEMENT. On this event the name getters use
            // _level instead of _level-1, and the bindings are popped on the following event.
            _level--;
        } else if (event == 12) {
            // Code 12 maps to CHARACTERS below; the flag lets the text getters take its content as
            // a CharSlice.
            isCharactersArray = true;
        } else if (event == 13) {
            // switch to the nested stream and continue with its first event
            xqsr = xqsr.getStream();
            // The previous event's pop already ran above, so clearing currentEvent keeps the
            // recursive call from popping the same bindings again after an END_ELEMENT. The nested
            // stream's first event becomes current, and this call returns without looking up code
            // 13 in the table.
            currentEvent = 0;
            _initEvent(xqsr.next());
            return;
        }

        // Code 0 becomes -1, which next turns into NoSuchElementException; codes 1 to 12 index the
        // table directly.
        if (event == 0) {
            currentEvent = -1;
        } else {
            currentEvent = XQueryToXMLStreamEvent[event];
        }
    }

    /**
     * Guard used by close, hasNext, next, nextTag and require; the getters do not call it.
     */
    protected void checkClosed() throws XMLStreamException {
        if (closed) {
            throw createXMLStreamException("STX0010");
        }
    }

    private final void checkParameterForNull(final Object param) throws IllegalArgumentException {
        if (param == null) {
            throw createIllegalArgumentException("STX0007");
        }
    }

    public void close() throws XMLStreamException {
        synchronized (mutex) {
            checkClosed();
            // closed is set only after the wrapped reader closes successfully. A failed close
            // leaves this reader open and reports the XQueryException as an XMLStreamException,
            // while a second close throws message STX0010.
            try {
                xqsr.close();
                closed = true;
            } catch (XQueryException xqe) {
                throw createXMLStreamException(xqe);
            }
        }
    }

    /**
     * Attribute getters accept START_ELEMENT and ATTRIBUTE (code 10) events and read the wrapped
     * reader's attributes for the current event.
     */
    public int getAttributeCount() {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != ATTRIBUTE) {
                throw createIllegalStateException("STX0001");
            }
            return xqsr.getAttributeCount();
        }
    }

    public String getAttributeLocalName(int index) {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != ATTRIBUTE) {
                throw createIllegalStateException("STX0001");
            }
            // index > count - 1 is the same as index >= count; when there are no attributes, every
            // index fails.
            if (index < 0 || index > xqsr.getAttributeCount() - 1) {
                throw createArrayIndexOutOfBoundsException("STX0003");
            }
            return xqsr.getAttributeLocalName(index);
        }
    }

    public QName getAttributeName(int index) {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != ATTRIBUTE) {
                throw createIllegalStateException("STX0001");
            }
            if (index < 0 || index > xqsr.getAttributeCount() - 1) {
                throw createArrayIndexOutOfBoundsException("STX0003");
            }
            // createQName turns a null URI or prefix into "", the forms QName uses for no
            // namespace and no prefix.
            return createQName(xqsr.getAttributeNamespace(index), xqsr.getAttributeLocalName(index), xqsr.getAttributePrefix(index));
        }
    }

    public String getAttributeNamespace(int index) {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != ATTRIBUTE) {
                throw createIllegalStateException("STX0001");
            }
            if (index < 0 || index > xqsr.getAttributeCount() - 1) {
                throw createArrayIndexOutOfBoundsException("STX0003");
            }
            return xqsr.getAttributeNamespace(index);
        }
    }

    public String getAttributePrefix(int index) {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != ATTRIBUTE) {
                throw createIllegalStateException("STX0001");
            }
            if (index < 0 || index > xqsr.getAttributeCount() - 1) {
                throw createArrayIndexOutOfBoundsException("STX0003");
            }
            return xqsr.getAttributePrefix(index);
        }
    }

    public String getAttributeType(int index) {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != ATTRIBUTE) {
                throw createIllegalStateException("STX0001");
            }
            if (index < 0 || index > xqsr.getAttributeCount() - 1) {
                throw createArrayIndexOutOfBoundsException("STX0003");
            }
            /* No DTD information is available, so every attribute is reported as CDATA. */
            return "CDATA";
        }
    }

    public String getAttributeValue(int index) {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != ATTRIBUTE) {
                throw createIllegalStateException("STX0001");
            }
            if (index < 0 || index > xqsr.getAttributeCount() - 1) {
                throw createArrayIndexOutOfBoundsException("STX0003");
            }
            return xqsr.getAttributeValue(index);
        }
    }

    /**
     * A null namespaceURI matches on local name alone. Otherwise the attribute's namespace, with
     * null read as "", must equal it, so "" selects attributes in no namespace. Returns null when
     * nothing matches.
     */
    public String getAttributeValue(String namespaceURI, String localName) {
        synchronized (mutex) {
            checkParameterForNull(localName);
            if (currentEvent != START_ELEMENT && currentEvent != ATTRIBUTE) {
                throw createIllegalStateException("STX0001");
            }
            int attributeCount = xqsr.getAttributeCount();
            String value = null;
            int count = 0;

            for (int i = 0; i < attributeCount; ++i) {
                // These public getters lock mutex again, which Java's reentrant monitors allow,
                // and repeat the index checks, which always pass inside this loop.
                String attributeNamespaceURI = getAttributeNamespace(i);
                String attributeLocalName = getAttributeLocalName(i);
                if (namespaceURI != null) {
                    if (namespaceURI.equals(attributeNamespaceURI == null ? "" : attributeNamespaceURI)
                            && localName.equals(attributeLocalName)) {
                        ++count;
                        value = xqsr.getAttributeValue(i);
                    }
                } else {
                    if (localName.equals(attributeLocalName)) {
                        ++count;
                        value = xqsr.getAttributeValue(i);
                    }

                }
            }

            // More than one match raises message STX0012 rather than picking one. This can happen
            // when namespaceURI is null and two attributes share a local name in different
            // namespaces.
            if (count > 1) {
                throw createIllegalStateException("STX0012");
            }

            return value;
        }
    }

    /**
     * Leaves the reader on the END_ELEMENT. Text events are concatenated, and comments and
     * processing instructions are skipped. An element with no text events yields an empty
     * string. A nested start tag or the end of the document throws XMLStreamException.
     */
    public String getElementText() throws XMLStreamException {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT) {
                throw createXMLStreamException("STX0005");
            }
            // Steps off the START_ELEMENT. elementText stays null until the first text piece,
            // which is taken as is, and later pieces are appended; for example "a", a comment,
            // then "b" gives "ab".
            next();
            String elementText = null;
            while (currentEvent != END_ELEMENT) {
                if (currentEvent == CHARACTERS || currentEvent == CDATA 
                        || currentEvent == SPACE || currentEvent == ENTITY_REFERENCE) {
                    if (elementText == null) {
                        elementText = getText();
                    } else {
                        elementText += getText();
                    }
                } else if (currentEvent == PROCESSING_INSTRUCTION
                        || currentEvent == COMMENT) {
                    // skipping
                } else if (currentEvent == END_DOCUMENT) {
                    throw createXMLStreamException("STX0013");
                } else if (currentEvent == START_ELEMENT) {
                    throw createXMLStreamException("STX0005");
                } else {
                    // Any other event, such as ATTRIBUTE or START_DOCUMENT, ends with message
                    // STX0014.
                    throw createXMLStreamException("STX0014");
                }
                next();
            }
            return (elementText == null) ? "" : elementText;
        }
    }

    /**
     * Reads currentEvent without locking; right after construction it already holds the first
     * event.
     */
    public int getEventType() {
        return currentEvent;
    }

    public String getLocalName() {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != END_ELEMENT) {
                throw createIllegalStateException("STX0004");
            }

            // Finds the slot of the element the event belongs to: at a START_ELEMENT _level was
            // already raised, and at an END_ELEMENT it was already lowered. Example: the root's
            // start tag is seen at _level 2 and its end tag at _level 1, and both give i = 1,
            // which is slots 3 to 5.
            int i = (currentEvent == START_ELEMENT) ? _level - 1 : _level;
            return tags[3 * i + 2];
        }
    }

    public String getPrefix() {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != END_ELEMENT) {
                throw createIllegalStateException("STX0004");
            }

            int i = (currentEvent == START_ELEMENT) ? _level - 1 : _level;
            return tags[3 * i + 1];
        }
    }

    public String getNamespaceURI() {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != END_ELEMENT) {
                throw createIllegalStateException("STX0004");
            }

            int i = (currentEvent == START_ELEMENT) ? _level - 1 : _level;
            return tags[3 * i];
        }
    }

    public QName getName() {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != END_ELEMENT) {
                throw createIllegalStateException("STX0004");
            }

            int i = (currentEvent == START_ELEMENT) ? _level - 1 : _level;
            // tags holds the URI at 3*i, the prefix at 3*i+1 and the local name at 3*i+2;
            // createQName takes them as uri, local, prefix.
            return createQName(tags[3 * i], tags[3 * i + 2], tags[3 * i + 1]);
        }
    }

    /**
     * Builds a new Location on each call, with -1 for every number and null for both ids.
     */
    public Location getLocation() {
        // Location information is not available
        return new Location() {
            public int getLineNumber() {
                return -1;
            }

            public int getColumnNumber() {
                return -1;
            }

            public int getCharacterOffset() {
                return -1;
            }

            public String getPublicId() {
                return null;
            }

            public String getSystemId() {
                return null;
            }
        };
    }

    /**
     * Returns the same live NSContext every time, so a context a caller keeps tracks later events
     * instead of freezing the current scope.
     */
    public NamespaceContext getNamespaceContext() {
        synchronized (mutex) {
            return _namespaceContext;
        }
    }

    public int getNamespaceCount() {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != END_ELEMENT) {
                throw createIllegalStateException("STX0004");
            }

            // Counts only the bindings declared on this element, not all those in scope; the level
            // index follows the same rule as getLocalName.
            final int eventLevel = (currentEvent == START_ELEMENT) ? _level - 1 : _level;

            return countNamespaces[eventLevel];
        }
    }

    public String getNamespacePrefix(int index) {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != END_ELEMENT) {
                throw createIllegalStateException("STX0004");
            }

            final int i = (currentEvent == START_ELEMENT) ? _level - 1 : _level;

            if (index < 0 || index >= countNamespaces[i]) {
                throw createArrayIndexOutOfBoundsException("STX0009");
            }
            // This element's bindings are the top countNamespaces[i] pairs of the stack at both
            // its START_ELEMENT and its END_ELEMENT, because each child's bindings are popped by
            // the event after that child's end. Example: total 5, count 2 and index 1 give pair 4,
            // so namespaces[8].
            return namespaces[(totalNamespaces - countNamespaces[i] + index) * 2];
        }
    }

    public String getNamespaceURI(int index) {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != END_ELEMENT) {
                throw createIllegalStateException("STX0004");
            }

            final int i = (currentEvent == START_ELEMENT) ? _level - 1 : _level;

            if (index < 0 || index >= countNamespaces[i]) {
                throw createArrayIndexOutOfBoundsException("STX0009");
            }
            // Same pair as getNamespacePrefix, one slot on for the URI.
            return namespaces[(totalNamespaces - countNamespaces[i] + index) * 2 + 1];
        }
    }

    public String getNamespaceURI(String prefix) {
        synchronized (mutex) {
            // Resolves through the whole in-scope stack, newest first, rather than only this
            // element's declarations.
            return _namespaceContext.getNamespaceURI(prefix);
        }
    }

    public String getPIData() {
        synchronized (mutex) {
            if (currentEvent != PROCESSING_INSTRUCTION) {
                throw createIllegalStateException("STX0006");
            }
            return xqsr.getPIData();
        }
    }

    public String getPITarget() {
        synchronized (mutex) {
            if (currentEvent != PROCESSING_INSTRUCTION) {
                throw createIllegalStateException("STX0006");
            }
            return xqsr.getPITarget();
        }
    }

    public Object getProperty(String name) throws IllegalArgumentException {
        synchronized (mutex) {
            if (name == null) {
                throw createIllegalArgumentException("STX0007");
            }
        }
        // No properties are supported: a non-null name always yields null, and a null name throws
        // with message STX0007.
        return null;
    }

    /**
     * Accepts only CHARACTERS and COMMENT; code 4, 11 and 12 events all reach here as CHARACTERS
     * through the table.
     */
    public String getText() {
        synchronized (mutex) {
            if (currentEvent != CHARACTERS && currentEvent != COMMENT) {
                throw createIllegalStateException("STX0008");
            }

            return xqsr.getText();
        }
    }


    public char[] getTextCharacters() {
        synchronized (mutex) {
            if (currentEvent != CHARACTERS && currentEvent != COMMENT) {
                throw createIllegalStateException("STX0008");
            }

            // For code-12 events this returns the slice's array, and getTextStart and
            // getTextLength give the offset and length the slice reports. Other events return a
            // fresh array of the String, starting at 0.
            if (isCharactersArray) {
                if (charactersArray == null) 
                    charactersArray = xqsr.getCharactersArray();
                return charactersArray.getArray(); 
            } else 
                return xqsr.getText().toCharArray();
        }
    }

    public int getTextCharacters(final int sourceStart, final char[] target, final int targetStart, final int length) throws XMLStreamException {
        synchronized (mutex) {
            if (currentEvent != CHARACTERS && currentEvent != COMMENT) {
                throw createIllegalStateException("STX0008");
            }
            // Unlike the no-argument form, this always copies from getText, so sourceStart counts
            // from the first character of the text even for code-12 events.
            char[] buffer = xqsr.getText().toCharArray();

            if (target == null) {
                throw createNullPointerException("STX0015");
            }
            // targetStart may equal target.length only when length is 0, and length must fit in
            // target from targetStart.
            if ((targetStart < 0) || (targetStart > target.length)) {
                throw createIndexOutOfBoundsException("STX0015");
            }
            if (length < 0 || targetStart + length > target.length) {
                throw createIndexOutOfBoundsException("STX0015");
            }

            // sourceStart equal to the text length is allowed and copies nothing.
            if (sourceStart < 0 || sourceStart > buffer.length) {
                throw createIndexOutOfBoundsException("STX0015");
            }

            int copyLength = length;

            // Copies at most what remains after sourceStart. Example: text "hello", sourceStart 3
            // and length 10 into a 20-char target give copyLength 2, so "lo" is copied.
            if (copyLength > buffer.length - sourceStart) {
                copyLength = buffer.length - sourceStart;
            }

            System.arraycopy(buffer, sourceStart, target, targetStart, copyLength);
            
            return copyLength;
        }
    }

    public int getTextLength() {
        synchronized (mutex) {
            if (currentEvent != CHARACTERS && currentEvent != COMMENT) {
                throw createIllegalStateException("STX0008");
            }

            // Uses the slice length for code-12 events, so it pairs with getTextStart and the
            // array from getTextCharacters().
            if (isCharactersArray) {
                if (charactersArray == null) 
                    charactersArray = xqsr.getCharactersArray();
                return charactersArray.length(); 
            } else 
                return xqsr.getText().length();
        }
    }

    public int getTextStart() {
        synchronized (mutex) {
            if (currentEvent != CHARACTERS && currentEvent != COMMENT) {
                throw createIllegalStateException("STX0008");
            }

            // Returns 0 unless the text came as a CharSlice, because the String-based array begins
            // at the text's first character.
            if (isCharactersArray) {
                if (charactersArray == null) 
                    charactersArray = xqsr.getCharactersArray();
                return charactersArray.getOffset(); 
            } else
                return 0;
        }
    }

    public boolean hasName() {
        synchronized (mutex) {
            return currentEvent == START_ELEMENT || currentEvent == END_ELEMENT;
        }
    }

    public boolean hasNext() throws XMLStreamException {
        synchronized (mutex) {
            checkClosed();
            // Compares against END_DOCUMENT only, after rejecting a closed reader.
            return currentEvent != END_DOCUMENT;
        }
    }

    public boolean hasText() {
        synchronized (mutex) {
            return currentEvent == CHARACTERS || currentEvent == COMMENT;
        }
    }

    public int next() throws XMLStreamException {
        synchronized (mutex) {
            checkClosed();
            try {
                // XQueryException from the wrapped reader becomes XMLStreamException.
                _initEvent(xqsr.next());
                // _initEvent has already run when the end code is seen, so the
                // NoSuchElementException leaves currentEvent at -1.
                if (currentEvent == -1 || currentEvent == 0) {
                    throw new NoSuchElementException();
                }
                return currentEvent;
            } catch (XQueryException e) {
                throw createXMLStreamException(e);
            }
        }
    }

    public int nextTag() throws XMLStreamException {
        synchronized (mutex) {
            checkClosed();
            next();
            // Skips comments, processing instructions and SPACE events, plus text for which
            // isWhiteSpace reports true; isWhiteSpace here returns false, so any CHARACTERS event
            // stops the loop and reaches message STX0004.
            while ((currentEvent == CHARACTERS && isWhiteSpace())
                    || (currentEvent == CDATA && isWhiteSpace())
                    || currentEvent == SPACE || currentEvent == PROCESSING_INSTRUCTION
                    || currentEvent == COMMENT) {
                next();
            }

            if (currentEvent != START_ELEMENT && currentEvent != END_ELEMENT) {
                throw createXMLStreamException("STX0004");
            }
            return currentEvent;
        }
    }

    public void require(int type, final String namespaceURI, final String localName) throws XMLStreamException {
        synchronized (mutex) {
            checkClosed();
            // When namespaceURI and localName are both null, only the event type is compared, so
            // no name getter runs and any event type can pass.
            if (type != currentEvent) {
                throw createXMLStreamException("STX0011");
            }
            try {
                if ((namespaceURI != null) && !namespaceURI.equals(getNamespaceURI())) {
                    throw createXMLStreamException("STX0011");
                }

                if ((localName != null) && !localName.equals(getLocalName())) {
                    throw createXMLStreamException("STX0011");
                }
            } catch (IllegalStateException e) {
                // The name getters throw an IllegalStateException if the current event
                // is not a START_ELEMENT or END_ELEMENT; report it as an unmet requirement.
                throw createXMLStreamException("STX0011");
            }
        }
    }

    /**
     * Reports every attribute as specified, after the same state and index checks as the other
     * attribute getters.
     */
    public boolean isAttributeSpecified(int index) {
        synchronized (mutex) {
            if (currentEvent != START_ELEMENT && currentEvent != ATTRIBUTE) {
                throw createIllegalStateException("STX0001");
            }
            if (index < 0 || index > xqsr.getAttributeCount() - 1) {
                throw createArrayIndexOutOfBoundsException("STX0003");
            }
            return true;
        }
    }

    public boolean isCharacters() {
        synchronized (mutex) {
            return currentEvent == CHARACTERS;
        }
    }

    public boolean isEndElement() {
        return currentEvent == END_ELEMENT;
    }

    /**
     * Fixed answers that need a START_DOCUMENT event: standalone is reported as true,
     * standaloneSet below as false, and encoding and version as null.
     */
    public boolean isStandalone() {
        synchronized (mutex) {
            if (currentEvent != START_DOCUMENT) {
                throw createIllegalStateException("STX0002");
            }
            return true;
        }
    }

    public boolean isStartElement() {
        return currentEvent == START_ELEMENT;
    }

    /**
     * Returns false whatever the current text is; nextTag's skipping depends on this answer.
     */
    public boolean isWhiteSpace() {
        synchronized (mutex) {
            return false;
        }
    }

    public String getCharacterEncodingScheme() {
        synchronized (mutex) {
            if (currentEvent != START_DOCUMENT) {
                throw createIllegalStateException("STX0002");
            }
            return null;
        }
    }

    public String getEncoding() {
        synchronized (mutex) {
            if (currentEvent != START_DOCUMENT) {
                throw createIllegalStateException("STX0002");
            }
            return null;
        }
    }
    
    public String getVersion() {
        synchronized (mutex) {
            if (currentEvent != START_DOCUMENT) {
                throw createIllegalStateException("STX0002");
            }
            return null;
        }
    }

    public boolean standaloneSet() {
        synchronized (mutex) {
            if (currentEvent != START_DOCUMENT) {
                throw createIllegalStateException("STX0002");
            }
            return false;
        }
    }

    private static XMLStreamException createXMLStreamException(XQueryException e) {
        XMLStreamException xmle = new XMLStreamException(e.getMessage(), e);
        try {
            // initCause sets the standard Throwable cause as well; if the constructor already set
            // one, initCause throws IllegalStateException, which is ignored.
            xmle.initCause(e);
        } catch (IllegalStateException ise) {
        }
        return xmle;
    }

    /**
     * Builds an exception whose text XQXMLMessage looks up by message id; being protected, it is
     * available to subclasses as well.
     */
    protected static XMLStreamException createXMLStreamException(String messageId) {
        return new XMLStreamException(XQXMLMessage.Messages.getMessage(messageId));
    }

    private static IllegalStateException createIllegalStateException(String messageId) {
        return new IllegalStateException(XQXMLMessage.Messages.getMessage(messageId));
    }

    private static IndexOutOfBoundsException createIndexOutOfBoundsException(String messageId) {
        return new IndexOutOfBoundsException(XQXMLMessage.Messages.getMessage(messageId));
    }

    private static ArrayIndexOutOfBoundsException createArrayIndexOutOfBoundsException(String messageId) {
        return new ArrayIndexOutOfBoundsException(XQXMLMessage.Messages.getMessage(messageId));
    }

    private static NullPointerException createNullPointerException(String messageId) {
        return new NullPointerException(XQXMLMessage.Messages.getMessage(messageId));
    }

    private static IllegalArgumentException createIllegalArgumentException(String messageId) {
        return new IllegalArgumentException(XQXMLMessage.Messages.getMessage(messageId));
    }

    private static QName createQName(final String uri, final String local, final String prefix) {
        // Maps a null URI or prefix to "", avoiding the IllegalArgumentException that QName throws
        // for a null prefix.
        return new QName(uri == null ? "" : uri, local, prefix == null ? "" : prefix);
    }

    // Translates XQueryStreamReader event types into XMLStreamReader event types
    static final int[] XQueryToXMLStreamEvent = new int[] {
            -1,
            START_ELEMENT,
            END_ELEMENT,
            PROCESSING_INSTRUCTION,
            CHARACTERS,
            COMMENT,
            -1,
            START_DOCUMENT,
            END_DOCUMENT,
            -1,
            ATTRIBUTE,
            CHARACTERS,
            CHARACTERS
    };

}

/*
 * Exposes the items of an evaluated query to XQJ clients by pulling them from a plan iterator. In
 * forward-only mode, each accessor converts the item the iterator currently sits on, using a
 * converter from the shared ItemConverterFactory, so every call reads the live iterator. In
 * scrollable mode, _retrieve wraps each fetched item in a DDXQResultItem, and the accessors defer
 * to the base class, which reads the cached copies. When the iterator runs dry, the parent
 * expression is told through sequenceAtEnd() and the iterator is closed and set to null. close()
 * and expressionDetach() both end the sequence, but only close() clears the external variable
 * bindings. Every XQueryException raised by the engine is rethrown as an XQException built with
 * the execution context.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.conversion.ItemConverterFactory;
import com.qualabex.xquery.mediator.conversion.XQueryStreamReaderToDOMNode;
import com.qualabex.xquery.mediator.plan.DefaultPlanIterator;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.PlanIterator;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.stream.EmptyXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQResultSequence;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * <code>DDXQResultSequence</code> represents a read-only XQResultSequence whose
 * items are pulled from a plan iterator. A forward-only sequence reads the
 * current item straight from the plan iterator; a scrollable sequence caches
 * every fetched item. Synchronization of calls is handled by the abstract
 * base class.
 */
class DDXQResultSequence extends DDXQAbstractSequence implements XQResultSequence
{
  /**
   * The plan iterator producing the items of this sequence; null once it has
   * been closed.
   */
  private PlanIterator pi;

  /**
   * Serialization parameters of the parent expression, cached at construction
   * and dropped when the sequence is closed.
   */
  private Properties _cachedProperties;

  /**
   * Factory providing the converters used to read items from the plan
   * iterator.
   */
  private ItemConverterFactory cf = (ItemConverterFactory) ItemConverterFactory
      .getInstance();

  /**
   * Package-private constructor; result sequences are only created from within
   * this package.
   */
  DDXQResultSequence(Object mutex, DDXQAbstractExpression parent,
      PlanIterator pi, boolean scrollable)
  {
    // The base class receives the mutex used by every synchronized block here, together with the
    // parent expression and the scrolling mode.
    super(mutex, parent, scrollable);
    this.pi = pi;
    // The parameters are read once here, so getSerializationParameters() can merge per-call
    // properties without going back to the execution context; the parent must be a
    // DDXQAbstractExpression for this cast to succeed.
    this._cachedProperties = ((DDXQAbstractExpression) getParentContext())._executionContext
        .getSerializationParameters();
    // Only scrollable sequences hold a cache; forward-only sequences leave _sequenceCache unset
    // and read every item straight from pi.
    if (scrollable) {
      _sequenceCache = new ArrayList();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#getClosedErrorIdentifier()
   */
  protected String getClosedErrorIdentifier()
  {
    // Handed to the base class as the error identifier for a result sequence that has already been
    // closed.
    return "XQJ0007";
  }

  /*
   * (non-Javadoc)
   *
   * @see com.qualabex.xquery3.XQSequence#close()
   */
  public void close() throws XQException
  {
    // Takes the mutex passed in at construction, so closing cannot interleave with other
    // synchronized calls that share it.
    synchronized (_mutex) {
      try {
        // A second close() returns at once and does nothing.
        if (isClosed()) {
          return;
        }

        // Bindings are cleared before the iterator is closed; a null execution context simply
        // skips this step.
        ExecutionContext ec = ((DDXQAbstractExpression) parent)
            .getExecutionContext();
        if (ec != null) {
          ec.clearExternalVariableBindings();
        }

        // Has no effect when reaching the end has already closed the iterator, because
        // closePlanIterator() does nothing once pi is null.
        closePlanIterator();

        // Once the cached properties are dropped, getSerializationParameters() falls back to the
        // caller's properties or to DEFAULT_PROPERTIES.
        _cachedProperties = null;
        _sequenceCache = null; // if any
        doClose();
      } catch (XQueryException xe) {
        // Engine errors from clearing bindings or closing the iterator surface as XQJ exceptions.
        throw Util.createXQException(xe, getExecutionContext());
      }
    }
  }

  /**
   * Closes this sequence when the parent expression detaches it.
   */
  void expressionDetach() throws XQueryException
  {
    // Takes the same mutex as close(), so detaching and closing cannot run at the same time.
    synchronized (_mutex) {
      if (isClosed()) {
        return; // already closed
      } else {
        closePlanIterator();
        /*
         * doClose() is called directly: unlike close(), it leaves the external
         * variable bindings of the execution context untouched.
         */
        doClose();
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.qualabex.xquery3.XQSequence#getConnection()
   */
  public XQConnection getConnection() throws XQException
  {
    synchronized (_mutex) {
      checkClosed();
      // The connection sits two levels up: this sequence's parent is the expression, and the
      // expression's parent is cast to XQConnection.
      return (XQConnection) getParentContext().getParentContext();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_retrieve()
   */
  protected void _retrieve() throws XQException
  {
    // Only scrollable sequences may call this, since it stores items in _sequenceCache, which
    // forward-only sequences never create.
    assert _isScrollable : "this should never be called from a method that doesn't support scrollable";
    try {
      // Fetches until the length is known. For a three-item result on a first call, three items
      // are cached and _positionFetch reaches 3; the failed fourth next() then sets _length to 3
      // and moves _positionFetch to 4.
      while (_length == LENGTH_UNKNOWN) {
        if (!pi.next()) {
          // The post-increment gives _length the count of fetched items while _positionFetch steps
          // one past it.
          _length = _positionFetch++;
          break;
        }
        // Each fetched item goes through the item converter and is wrapped in a DDXQResultItem
        // that belongs to this sequence.
        DDXQResultItem resultItem = new DDXQResultItem(this, pi
            .getItem(this.cf.getItemConverter()));
        _sequenceCache.add(resultItem);
        _positionFetch++;
        // Cache size and fetch count move together, so cache index i holds the item at fetch
        // position i + 1.
        assert _positionFetch == _sequenceCache.size();
      }
      // Runs whenever the loop ends, even when _length was already known on entry, so the parent
      // is notified and the iterator is closed.
      postFetchCleanup();
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_retrieve(int)
   */
  protected void _retrieve(int pos) throws XQException
  {
    try {
      if (_isScrollable) {
        // Fetches only up to pos, stopping early at the end; as in _retrieve(), reaching the end
        // here closes the plan iterator.
        while (_positionFetch < pos && _length == LENGTH_UNKNOWN) {
          if (!pi.next()) {
            // As in _retrieve(), _length gets the number of fetched items and _positionFetch moves
            // one past it.
            _length = _positionFetch++;
            postFetchCleanup();
            break;
          }
          DDXQResultItem resultItem = new DDXQResultItem(this, pi
              .getItem(this.cf.getItemConverter()));
          _sequenceCache.add(resultItem);
          _positionFetch++;
          assert _positionFetch == _sequenceCache.size();
        }
      } else {
        // Forward-only mode advances pi by exactly one item without caching it; the accessors
        // below then read from wherever pi now stands.
        if (!pi.next()) {
          // _length takes _positionFetch before the increment below: after two items, a failed
          // third next() sets _length to 2 and _positionFetch to 3.
          _length = _positionFetch;
          postFetchCleanup();
        }
        // The step is counted even when no item was found.
        _positionFetch++;
      }
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_position(int)
   */
  protected void _position(int pos) throws XQException
  {
    // An empty sequence has no item to stand on, so every requested position maps to before-first.
    if (_length == 0) {
      _positionCursor = POSITION_BEFORE_FIRST;
    } else if (pos < 0) {
      _positionCursor = POSITION_BEFORE_FIRST;
    } else if (_length != LENGTH_UNKNOWN && pos > _length) {
      // A position beyond a known length is clamped to just after the last item; with _length 3, a
      // request for 7 leaves the cursor at 4.
      _positionCursor = _length + 1;
    } else {
      // This branch covers positions within range and every position while the length is still
      // unknown.
      _positionCursor = pos;
    }
    // This assertion expects items to have been fetched at least up to pos before the cursor is
    // moved.
    assert _positionCursor <= _positionFetch;
    // Might not be valid anymore; force
    // XQJ client to call retrieve() again.
    _isRetrieved = false;
  }

  /**
   * Used to detach self when end of sequence is reached.
   */
  private void postFetchCleanup() throws XQueryException
  {
    ((DDXQAbstractExpression) parent).sequenceAtEnd();
    // After the parent has been notified, the iterator is closed and pi is left null.
    closePlanIterator();
  }

  /**
   * Closes the plan iterator at most once; setting pi to null turns repeated calls from close(),
   * expressionDetach() and postFetchCleanup() into no-ops.
   */
  private void closePlanIterator() throws XQueryException
  {
    if (pi != null) {
      pi.close();
      pi = null;
    }
  }

  // #####################################################################
  // ## XQItemAccessor property overridden from DDXQAbstractSequence
  // #####################################################################

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getDouble()
   */
  protected double _getDouble() throws XQException
  {
    // Scrollable sequences read the cached item through the base class; forward-only ones convert
    // the item at pi's current position, and the cast expects the double converter to return a
    // Double.
    try {
      if (_isScrollable) {
        return super._getDouble();
      }
      return ((Double) pi.getItem(this.cf.getDoubleConverter())).doubleValue();
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getInt()
   */
  protected int _getInt() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getInt();
      }
      // The unboxing cast expects the integer converter to yield an Integer.
      return ((Integer) pi.getItem(this.cf.getIntegerConverter())).intValue();
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getLong()
   */
  protected long _getLong() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getLong();
      }
      // The cast expects the long converter to yield a Long.
      return ((Long) pi.getItem(this.cf.getLongConverter())).longValue();
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getAtomicValue()
   */
  protected String _getAtomicValue() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getAtomicValue();
      }
      // The atomic value converter supplies the item's value as a String.
      return (String) pi.getItem(this.cf.getAtomicValueConverter());
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getNode()
   */
  protected Node _getNode() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getNode();
      }
      // The item is read as an engine stream, then a new XQueryStreamReaderToDOMNode parses that
      // stream into a DOM node.
      XQueryStreamReader r = (XQueryStreamReader) pi.getItem(this.cf
          .getXQueryStreamReaderConverter());
      return (new XQueryStreamReaderToDOMNode()).parse(r);
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getNodeUri()
   */
  protected URI _getNodeUri() throws XQException
  {
    // Only a cached item in a scrollable sequence can report a node URI.
    if (_isScrollable) {
      return super._getNodeUri();
    }
    // Not supported on a forward-only sequence
    throw Util.createXQException("XQJ0019");
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getObject()
   */
  protected Object _getObject() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getObject();
      }
      // The object converter decides which Java type is returned for the current item.
      return pi.getItem(this.cf.getObjectConverter());
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  // #####################################################################
  // ## XQItemAccessor methods overridden from DDXQAbstractSequence
  // #####################################################################

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getBoolean()
   */
  protected boolean _getBoolean() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getBoolean();
      }
      // The cast expects the boolean converter to yield a Boolean.
      return ((Boolean) pi.getItem(this.cf.getBooleanConverter()))
          .booleanValue();
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getByte()
   */
  protected byte _getByte() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getByte();
      }
      // The cast expects the byte converter to yield a Byte.
      return ((Byte) pi.getItem(this.cf.getByteConverter())).byteValue();
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getFloat()
   */
  protected float _getFloat() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getFloat();
      }
      // The cast expects the float converter to yield a Float.
      return ((Float) pi.getItem(this.cf.getFloatConverter())).floatValue();
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getShort()
   */
  protected short _getShort() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getShort();
      }
      // The cast expects the short converter to yield a Short.
      return ((Short) pi.getItem(this.cf.getShortConverter())).shortValue();
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getItemAsString(java.util.Properties)
   */
  protected String _getItemAsString(Properties props) throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getItemAsString(props);
      }
      // The current item's stream is serialized with the cached parameters merged with props.
      return Serializer.serialize((XQueryStreamReader) pi
          .getItem(this.cf.getXQueryStreamReaderConverter()),
          getSerializationParameters(props));
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getItemAsStream()
   */
  protected XMLStreamReader _getItemAsStream() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getItemAsStream();
      }
      // Wraps the item's engine stream as a StAX reader; this sequence and its mutex are passed
      // along to the wrapper.
      return new XQueryStreamReaderToXMLStreamReader((XQueryStreamReader) pi
          .getItem(this.cf.getXQueryStreamReaderConverter()), this, _mutex);
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_writeItem(java.io.OutputStream,
   * java.util.Properties)
   */
  protected void _writeItem(OutputStream os, Properties props)
      throws XQException
  {
    try {
      if (_isScrollable) {
        super._writeItem(os, props);
      } else {
        // Streams the current item to the byte stream using the merged serialization parameters.
        Serializer.serialize((XQueryStreamReader) pi
            .getItem(this.cf.getXQueryStreamReaderConverter()), os,
            getSerializationParameters(props));
      }
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_writeItem(java.io.Writer,
   * java.util.Properties)
   */
  public void _writeItem(Writer ow, Properties props) throws XQException
  {
    try {
      if (_isScrollable) {
        super._writeItem(ow, props);
      } else {
        // Same as the OutputStream variant, but writes characters to the Writer.
        Serializer.serialize((XQueryStreamReader) pi
            .getItem(this.cf.getXQueryStreamReaderConverter()), ow,
            getSerializationParameters(props));
      }
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_writeItemToSAX(org.xml.sax.ContentHandler)
   */
  protected void _writeItemToSAX(ContentHandler saxhdlr) throws XQException
  {
    try {
      if (_isScrollable) {
        super._writeItemToSAX(saxhdlr);
      } else {
        LexicalHandler lhdlr = null;
        // The content handler doubles as the LexicalHandler when it implements that interface;
        // otherwise null is passed in its place.
        if (saxhdlr instanceof LexicalHandler) {
          lhdlr = (LexicalHandler) saxhdlr;
        }
        XQueryStreamReader r = (XQueryStreamReader) pi
            .getItem(this.cf.getXQueryStreamReaderConverter());
        XQueryStreamReaderToSAX.write(r, saxhdlr, lhdlr);
      }
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_writeItemToResult(javax.xml.transform.Result)
   */
  protected void _writeItemToResult(Result result) throws XQException
  {
    try {
      if (_isScrollable) {
        super._writeItemToResult(result);
      } else {
        XQueryStreamReader reader = (XQueryStreamReader) pi
            .getItem(this.cf.getXQueryStreamReaderConverter());
        // No per-call properties exist for a Result, so only the cached parameters, or the
        // defaults, are used.
        DDXQDataFactory.writeXQueryStreamReaderToResult(getExecutionContext(),
            result, reader, getSerializationParameters(null));
      }
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.qualabex.xquery3.XQItemAccessor#getItem()
   */
  public XQItem _getItem() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getItem();
      } else {
        // Forward-only items are wrapped anew on each call rather than cached.
        return new DDXQResultItem(this, pi.getItem(this.cf.getItemConverter()));
      }
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#_getItemType()
   */
  protected XQItemType _getItemType() throws XQException
  {
    try {
      if (_isScrollable) {
        return super._getItemType();
      } else {
        // Maps the engine's numeric item kind to an XQJ item type; only the attribute, element and
        // processing-instruction kinds need the item's name.
        int kind = pi.getItemKind();
        switch (kind) {
          // Attribute and element types also carry the item's built-in atomic type.
          case 5: // attribute
            return DDXQItemType.createAttributeType((QName) pi.getName(), pi
                    .getBuiltInAtomicType());
          case 6: // element
            return DDXQItemType.createElementType((QName) pi.getName(), pi
                .getBuiltInAtomicType());
          case 7: // atomic value
            return DDXQItemType.createAtomicItemTypeFromBuiltInType(pi
                .getBuiltInAtomicType());
          case 8: // any item
            return DDXQItemType.item;
          case 4: // processing instruction
            return DDXQItemType.createProcessingInstructionType((String) pi
                .getName());
          case 3: // text
            return DDXQItemType.text;
          case 2: // comment
            return DDXQItemType.comment;
          case 1: // document node
            return DDXQItemType.document;
          case 0: // node
            return DDXQItemType.node;
          default:
            // Any kind outside 0 to 8 is reported as XQJ0000.
            throw Util.createXQException("XQJ0000");
        }
      }
    } catch (XQueryException xe) {
      throw Util.createXQException(xe, getExecutionContext());
    }
  }

  /**
   * Public entry point that returns the same stream as getXQueryStreamReader().
   */
  public XQueryStreamReader dotnetXQueryStreamReader() throws XQException,
      XQueryException
  {
    return getXQueryStreamReader();
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#getXQueryStreamReader()
   */
  XQueryStreamReader getXQueryStreamReader() throws XQException
  {
    if (_isScrollable) {
      return super.getXQueryStreamReader();
    } else {
      try {
        // Nothing has been fetched yet, so the plan iterator can stream the whole sequence from
        // its start.
        if (_positionFetch == 0) {
          return pi.getAsXQueryStreamReader();
        } else {
          // Stream the rest of the sequence from the current item on, or from
          // the next item of the plan iterator when not positioned on one;
          // an empty stream is returned when no item is left.
          if (isOnItem() || (pi != null && pi.next())) {
            return new DefaultPlanIterator.SequenceToXQueryStreamReader(pi);
          } else {
            return new EmptyXQueryStreamReader();
          }
        }
      } catch (XQueryException xe) {
        throw Util.createXQException(xe, getExecutionContext());
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.qualabex.xquery3.xqj.DDXQAbstractSequence#getSerializationParameters(java.util.Properties)
   */
  protected Properties getSerializationParameters(Properties p)
  {
    // Example: cached {method=xml} with props {indent=yes} yields a copy holding both entries; a
    // key present in both takes the value from props.
    Properties tmp = _cachedProperties;
    if (tmp == null) {
      // No cached parameters, e.g. after the sequence has been closed
      return (p == null) ? DEFAULT_PROPERTIES : p;
    } else {
      // tmp is shared with the expression; copy it before adding the
      // given properties so it is not affected
      if (p != null && !p.isEmpty()) {
        // putAll runs on the clone, so the cached object shared with the expression keeps its
        // original entries.
        tmp = (Properties) tmp.clone();
        tmp.putAll(p);
      }
      // A null or empty props returns the cached object itself, not a copy.
      return tmp;
    }
  }
}

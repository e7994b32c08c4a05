package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.Platform;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.Builder;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.Sender;
import com.qualabex.xquery.saxon.pull.TreeWalker;
import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.stream.SaxonToXQueryStreamReader;
import com.qualabex.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * XMLType event.
 */
public class XMLTypeEventObject extends EventObject {

  /**
   * The variable position to be extracted.
   */
  private final int varPosition;

  protected final String _varName;

  private final XMLReader xmlReader;
  private final Controller controller;
  private final Platform platform;

  private String _forcedDefaultNamespace = null; // relevant only for XMLType (from result set / return keyword)

  private int elementDepth = 0;

  /**
   * Stream reader of the XMLType in Saxon format
   * to be converted to XQueryStreamReader
   */
  protected XQueryStreamReader stream;


  /**
   * true: do not execute doRuntimeStuff the next time.
   * The current event is returned for the next call of XMLTypeEventObject.next. After that bskipNextDoRuntimeStuff
   * is set fo false again
   */
  private boolean bskipNextDoRuntimeStuff = false;

  /**
   * true: skip all text events
   */
  private boolean _skipTextEvents = false;

  /**
   * @param ec the current event chain
   * @param varName the variable name.
   * @throws XQueryException
   */
  public XMLTypeEventObject(final EventChain ec, final String varName) throws XQueryException {
    // -10 marks "no pending event"; getNext and closeAndReturnNext rely on this value.
    super(XMLTYPE_DUMMY);
    assert varName != null;
    assert ec != null;
    _varName = varName;
    varPosition = ec.getVarPosition(varName);
    controller = ec.getSaxonController();
    platform = ec.getPlatform();
    xmlReader = new XMLReader();
  }

  /**
   * Get my next event object. Used by XMLTypeEventObject.
   * @see EventObject#getNext()
   */
  public EventObject getNext() {
    // stay on this object while an event of the XMLType value is pending
    if ((event != 0) && (event != XMLTYPE_DUMMY))
      return this;
    else
      return closeAndReturnNext();
  }

  public void skipNextDoRuntimeStuff() {
    bskipNextDoRuntimeStuff = true;
  }


  public EventObject doRuntimeStuff(final EventGenerator eg) throws XQueryException {
    if (stream == null)
    {
      // suche Objekt in eg.singleRowColumns...
      Object value = eg.getFromSingleRowCache(varPosition);

      // if the current row is the last one for the subgenerator and
      // no new row is available, close the mapping of all rows and return the next event object!
      if (value == null) // keine weitere Row!
        return closeAndReturnNext();


      if (value instanceof Clob)
      {
        Clob clob = (Clob) value;
        try
        {
          this.xmlReader.setReader(clob.getCharacterStream());
        }
        catch (SQLException sqlE)
        {
          throw new XQueryException("EX5402", ExtractorMessage.Messages, sqlE);
        }
      }
      else
      {
        if (value instanceof String)
        {
          String string = (String)value;
          this.xmlReader.setReader(new StringReader(string));
        }
        else
          // XML-Type?? - cannot be a "resultset" ...

          assert false;
      }

      // This clears a flag left over from the previous value, so that the first advance inside the
      // new value is not suppressed.
      this.bskipNextDoRuntimeStuff = false;

      try
      {
        // The reader wraps the value in a synthetic root element. This lets a value with several
        // top-level elements or bare text still parse as one document.
        stream = new XMLStreamReaderToXQueryStreamReader(platform.getXMLInputFactory(null).createXMLStreamReader("XMLValue", xmlReader));
      }
      catch (XMLStreamException e)
      {
        throw new XQueryException(e);
      }

      this.event = streamNext();


      // Event 7 is only expected from the Saxon tree stream. It is stepped over so that the stream
      // sits on the synthetic root's start element.
      if (event == 7)
      {
        assert stream instanceof XMLTypeSaxonToXQueryStream;

        event = streamNext();
      }

      // At this point the current event is the synthetic root's start, at depth 1.
      assert this.event == 1 : "event " + this.event;
      assert getElementDepth() == 1 : " wrong element depth " + getElementDepth();
    }

    // The current event is handed on before advancing. When skipNextDoRuntimeStuff was called, the
    // same event is handed on again instead of advancing.
    do
    {
      super.doRuntimeStuff(eg);

      if (bskipNextDoRuntimeStuff)
        bskipNextDoRuntimeStuff = false;
      else
        this.event = streamNext();

    } while (skipThisEvent());

    // Depth 0 means the synthetic root's end element has been read, so the value is exhausted.
    if (getElementDepth() == 0)
    {
      return closeAndReturnNext();
    }
    else
      return null;
  }


  /**
   * The depth is updated before returning, so callers always see a depth that includes the current
   * event.
   */
  protected int streamNext() throws XQueryException {
    stream.next();
    if (stream.getEventType() == 1) elementDepth++;
    else {
      if (stream.getEventType() == 2) elementDepth--;
    }
    return stream.getEventType();
  }

  protected EventObject closeAndReturnNext() {
    // close the mapping
    if (stream != null) {
      stream = null;
      try {
        xmlReader.close();
      }
      catch (IOException e) {
        // the value has been read completely; nothing more to release
      }
    }
    // Setting the event to XMLTYPE_DUMMY makes getNext move on, and clearing the stream makes the
    // next doRuntimeStuff open a fresh value from the row cache.
    elementDepth = 0;
    event = XMLTYPE_DUMMY;
    return _next;
  }

  /**
   * Filter events: Skip some events in response of an xQuery reuest
   *
   * @return true if the current event should be skipped; false otherwise
   */
  private boolean skipThisEvent() {
    // Event types 4 and 12 are the text events that setSkipTextEvents suppresses.
    if (_skipTextEvents)
      if (stream.getEventType() == 4 || stream.getEventType() == 12)
        return true;

    return false;
  }

  /**
   * Skip all text events
   */
  public void setSkipTextEvents()
  {
    this._skipTextEvents = true;
  }

  public boolean isNull(final EventGenerator eg) throws XQueryException {
    // The row cache is consulted only before a value is opened. While a value is being streamed,
    // this returns false.
    if (stream == null) {
      Object value = eg.getFromSingleRowCache(varPosition);
      // if there is no new value, the result is "NULL"
      if (value == null) {
        return true;
      }
    }
    return false;
  }

  public void assureDefaultNamespace(String newns) {
    this._forcedDefaultNamespace = newns;
  }


  public String toStringShort() {
    return "XMLTYPE_EVENT=" + _varName;
  }

  public int getTextNodeLevel() {
    assert stream != null;
    // Only text events (4 or 12) report level 1; every other event reports 0.
    if (this.event == 4 || this.event == 12)
      return 1;
    else
      return 0;
  }


  public int getAttributeCount() {
    assert stream != null;
    return stream.getAttributeCount();
  }

  public String getAttributeNamespace(int index) {
    assert stream != null;
    return stream.getAttributeNamespace(index);
  }

  public String getAttributeLocalName(int index) {
    assert stream != null;
    return stream.getAttributeLocalName(index);
  }

  public String getAttributePrefix(int index) {
    assert stream != null;
    return stream.getAttributePrefix(index);
  }

  public String getAttributeValue(int index) {
    assert stream != null;
    return stream.getAttributeValue(index);
  }

  public int getAttributeAtomicType(int index) {
    assert stream != null;
    return stream.getAttributeAtomicType(index);
  }

  public Object getAttributeObject(int index) {
    assert stream != null;
    return stream.getAttributeObject(index);
  }

  public int getNamespaceCount() {
    assert stream != null;
    int retval = stream.getNamespaceCount();
    // handling _forcedDefaultNamespace
    if (_forcedDefaultNamespace != null
      && this.isTopLevelElement()
      && !hasDefaultNamespaceDeclaration())
      retval += 1;

    return retval;
  }

  public String getNamespacePrefix(int index) {
    assert stream != null;
    if (_forcedDefaultNamespace != null
      && this.isTopLevelElement()
      && !hasDefaultNamespaceDeclaration())
      return index == 0 ? null : stream.getNamespacePrefix(index-1);
    else
      return stream.getNamespacePrefix(index);
  }


  public String getNamespaceURI(int index) {
    assert stream != null;
    if (_forcedDefaultNamespace != null
      && this.isTopLevelElement()
      && !hasDefaultNamespaceDeclaration())
      return index == 0 ? _forcedDefaultNamespace : stream.getNamespaceURI(index-1);
    else
      return stream.getNamespaceURI(index);
  }

  /**
   * Depth counts the synthetic root element, so the value's own top-level element is at depth 2 on
   * its start. On its end the depth has already been decremented to 1.
   */
  protected boolean isTopLevelElement() {
    if ((stream.getEventType() == 1 && elementDepth == 2)
      || (stream.getEventType() == 2 && elementDepth == 1))
      return true;
    else
      return false;
  }

  /**
   * Only the first declaration is checked for an empty or null prefix.
   */
  protected boolean hasDefaultNamespaceDeclaration() {
    if (stream.getNamespaceCount() == 0)
      return false; // otherwise check the first one
    String firstPrefix = stream.getNamespacePrefix(0);
    return  (firstPrefix == null || firstPrefix.length() == 0);
  }

  protected int getElementDepth(){
    return elementDepth;
  }

  public int getObjectAtomicType() {
    assert stream != null;
    return stream.getObjectAtomicType();
  }

  public Object getObject() {
    assert false;
    assert stream != null;
    return stream.getObject();
  }

  public String getText() {
    assert stream != null;
    return stream.getText();
  }

  public CharSlice getCharactersArray()
  {
    assert stream != null;

    return stream.getCharactersArray();
  }

  public String getLocalName() {
    assert stream != null;
    return stream.getLocalName();
  }

  public String getNamespaceURI() {
    assert stream != null;
    return stream.getNamespaceURI();
  }

  public String getPrefix() {
    assert stream != null;
    return stream.getPrefix();
  }

  public String getPITarget() {
    assert stream != null;
    return stream.getPITarget();
  }

  public String getPIData() {
    assert stream != null;
    return stream.getPIData();
  }


  /**
   * XMLTypeSaxonToXQueryStream is a SaxonToXQueryStreamReader (see superclass) that builds
   * a Saxon tree from an XMLReader and walks it.
   */
  static class XMLTypeSaxonToXQueryStream extends SaxonToXQueryStreamReader {

    public XMLTypeSaxonToXQueryStream(Controller aController, XMLReader xmlStream) throws XQueryException {
      assert aController != null;
      controller = aController;

      setReader(xmlStream);
    }

    /**
     * get AtomicType of the current event. Always -1, as the document is not validated.
     *
     * @return -1
     */
    public int getObjectAtomicType() {
      return -1;
    }


    /**
     * get value for an Object (simple, array, struct) as an Object.
     * Not supported here.
     *
     * @return null
     *
     * @see #getObjectAtomicType
     */
    public Object getObject() {
      // call getObject only on simple types!
      assert false;
      return null;
    }


    private void setReader(Reader xmlStream) throws XQueryException {
      // The whole input is built into an in-memory tree before walking starts. A null reader
      // leaves no tree walker.
      if (xmlStream != null)
      {
        InputSource xmlStream_inputsource = new InputSource(xmlStream);
        SAXSource reader = new SAXSource(xmlStream_inputsource);
        Builder builder = controller.makeBuilder();
        PipelineConfiguration pipeLine = controller.makePipelineConfiguration();

        try
        {
          new Sender(pipeLine).send(reader, builder);
        }
        catch (XPathException e)
        {
          // A parse failure during the build is reported as EX5401, whereas a failure to obtain
          // the CLOB stream is reported as EX5402.
          throw new XQueryException("EX5401", ExtractorMessage.Messages, e);
        }

        treeWalker = TreeWalker.makeTreeWalker(builder.getCurrentRoot());
        treeWalker.setPipelineConfiguration(pipeLine);
        // The walker starts with an empty pending sequence, so iteration begins at the root of the
        // tree.
        iterator = EmptySequence.getInstance().iterate();
        namePool = controller.getNamePool();
      }
      else
        treeWalker = null;
    }


  }

  /**
   * XMLReader is a Reader to be fed into a XMLType instance.
   * It wraps the content in a root element and removes any leading <?xml or <!DOCTYPE tags
   * found in the first chunk read.
   */
  static class XMLReader extends Reader {
    private final String documentRoot;
    private final StringBuffer startBuffer;
    private final int startLength;
    private int startWritten = 0;
    private final StringBuffer endBuffer;
    private final int endLength;
    private int endWritten = 0;
    private Reader reader;
    boolean EOS = false;

    boolean scannedDeclaration = false;

    XMLReader() {
      documentRoot = "root";
      startBuffer = new StringBuffer(100);
      startBuffer.append("<");
      startBuffer.append(documentRoot);
      startBuffer.append(">");
      startLength = startBuffer.length();
      endBuffer = new StringBuffer(100);
      endBuffer.append("</");
      endBuffer.append(documentRoot);
      endBuffer.append(">");
      endLength = endBuffer.length();
      reader = null;
    }

    XMLReader(final Reader reader) {
      this();
      this.reader = reader;
    }

    XMLReader(final String xmlData) {
      this(new StringReader(xmlData));
    }

    private void resetPointers() {
      EOS = false;
      startWritten = 0;
      endWritten = 0;
      scannedDeclaration = false;
    }

    /**
     * Mark is not supported, so reset only works if the inner reader supports it.
     */
    public boolean markSupported() {
      // mark is not supported
      return false;
    }

    public void reset() throws IOException {
      this.resetPointers();
      reader.reset();
    }

    /**
     * A single XMLReader is reused for every row. Resetting the counters here makes each new value
     * get its own root tags and its own declaration scan.
     */
    public void setReader(final Reader reader) {
      this.resetPointers();
      this.reader = reader;
    }

    public void close() throws IOException {
      reader.close();
    }

    /**
     * Output is the synthetic start tag, then the inner reader's content, then the synthetic end
     * tag, then -1. Each tag may span several calls: "<root>" is 6 chars, so with len 4 the first
     * call returns "<roo" and the second returns "t>".
     */
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
      if (!EOS) {
        if (startWritten < startLength) {
          int write = len < (startLength-startWritten)
                      ? len
                      : (startLength-startWritten);
          startBuffer.getChars(startWritten, startWritten + write, cbuf, off);
          startWritten += write;
          return write;
        }
        else {
          int retval = reader.read(cbuf, off, len);
          if (retval != -1) {
            // Only the first chunk the inner reader returns is scanned, so a declaration starting
            // in a later chunk is passed through unchanged.
            if (! scannedDeclaration) {
              scannedDeclaration = true;
              // If not done yet we check the initial content for a _signature_
              // We try to remove potential DECLARATION and DOCTYPE tags
              StringBuffer buffer = new StringBuffer(new String(cbuf, off, retval));
              int start;
              int end;
              int remove_start = -1;
              int remove_stop = -1;
              // First we might have the XML Document declaration
              if ((start=buffer.indexOf("<?xml")) > -1) {
                end = buffer.indexOf("?>", start);
                remove_start = start;
                remove_stop = end + 2;
              }
              // Then a DOCTYPE declaration
              if ((start=buffer.indexOf("<!DOCTYPE")) > -1) {
                end = buffer.indexOf(">", start);
                int subset = buffer.indexOf("[", start);
                if (subset > -1 && subset < end && buffer.indexOf("]", subset) > -1)
                  end = buffer.indexOf(">", buffer.indexOf("]", subset));
                if (remove_start == -1)
                  remove_start = start;
                remove_stop = end + 1;
              }
              // The chunk is shifted left so that it starts at remove_stop, after the last
              // declaration found. Everything before that point in the chunk is dropped, and the
              // count shrinks to match.
              if (remove_start > -1) {
                buffer.getChars(remove_stop, retval, cbuf, off);
                return retval-remove_stop;
              }
            }
            return retval;
          }
          else //RETVAL is -1
            EOS = true;
        }
      }
      // Control gets here ONLY if EOS is true
      if (endWritten < endLength) {
        int write = len < (endLength-endWritten)
                    ? len
                    : (endLength-endWritten);
        endBuffer.getChars(endWritten, endWritten + write, cbuf, off);
        endWritten += write;
        return write;
      }
      else //ENDWRITTEN == ENDLENGTH
        return -1;
    }

  }
}

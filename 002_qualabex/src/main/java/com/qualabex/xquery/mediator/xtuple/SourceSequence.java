/*
 * Turns a collection or iterator of JAXP Sources into a sequence of document nodes, and parses
 * each source only when an iterator first asks for it. A LazySourceSequenceIterator takes the next
 * source from the shared source iterator, builds a node through materializeSource and appends it
 * to the items cache, so other iterators replay cached nodes before pulling new sources.
 * materializeSource picks a SAX parser for each kind of source (stream, SAX or StAX), may wrap it
 * in a projection reader, and feeds its events into a builder; DOM sources are converted and
 * NodeInfo sources are returned as they are. _materialize drains one iterator and then clears the
 * execution context and projection identifier, so both setters must be called before
 * materialization.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.projection.ProjectionFactory;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.Builder;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.event.ReceivingContentHandler;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XMLStreamReaderToXMLReader;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * A Sequence whose items are materialized lazily, one document node per Source.
 */
public final class SourceSequence extends Sequence {
  private boolean fromFileCollection = false;
  /**
   * Supplies the configuration, controller, projection repository and URI resolver; when null,
   * materializeSource makes a fresh configuration and controller for every source.
   */
  private ExecutionContext executionContext;
  /**
   * Projection applies only when this, the execution context and its projection repository are all
   * non-null.
   */
  private String projectionIdentifier;
  /**
   * Nodes built so far, in source order; the array grows by one slot per new node so that every
   * iterator can replay them by position.
   */
  private Item[] items = new Item[0];
  /**
   * Source iterator shared by all LazySourceSequenceIterator instances; set to null once it is
   * exhausted.
   */
  public Iterator iterator;

  public SourceSequence(javax.xml.transform.Source source, boolean isReferencedOnce) {
    // Delegates to the collection constructor, so a single StreamSource also gets the resolving
    // wrapper.
    this(Collections.singleton(source), isReferencedOnce);
  }

  public SourceSequence(Collection sources, boolean isReferencedOnce) {
    super(null, isReferencedOnce);
    assert (sources != null);
    // The wrapper resolves StreamSources that carry only a system id at iteration time, using
    // whatever executionContext holds then, so setExecutionContext should precede the first
    // iteration.
    this.iterator = new StreamSourceAugmentingIterator(sources.iterator());
  }

  public SourceSequence(Iterator iterator, boolean isReferencedOnce) {
    super(null, isReferencedOnce);
    assert (iterator != null);
    // Used as given without the resolving wrapper; each element must be a Source, because next()
    // casts it.
    this.iterator = iterator;
  }

  public void setProjectionIdentifier(String projectionIdentifier) {
    this.projectionIdentifier = projectionIdentifier;
  }

  public void setExecutionContext(ExecutionContext executionContext) {
    assert (executionContext != null);
    this.executionContext = executionContext;
  }

  public LazySourceValue getLazyValue() {
    return new LazySourceValue();
  }

  public Iterator getSourceIterator() {
    return iterator;
  }

  protected void _materialize() throws XQueryException {
    SequenceIterator lazyValueIter = null;
    try {
      // A fresh iterator replays the cache and then pulls the remaining sources, so one full drain
      // leaves items holding a node for every source.
      lazyValueIter = getLazyValue().iterate();
      while (lazyValueIter.next() != null) {
        // Drain the iterator so that every source is materialized into items.
      }
      // No sources gives the shared empty sequence; otherwise the value wraps the cached array.
      if (items.length == 0) {
        value = EmptySequence.getInstance();
      }
      else {
        value = new SequenceExtent(items);
      }
    }
    catch (Throwable e) {
      // Any failure, including unchecked exceptions from the resolving wrapper, is reported as an
      // XQueryException.
      throw new XQueryException(e);
    }
    finally {
      // Cleared whether or not materialization succeeded; a source pulled after this is built with
      // a fresh configuration and without projection.
      this.executionContext = null;
      this.projectionIdentifier = null;
    }
  }

  /**
   * Builds one document node from a Source. Stream, SAX and StAX sources are parsed into a builder
   * and its root is returned; NodeInfo is returned unchanged, DOM is converted, and any other
   * Source type raises ME0511.
   */
  public static NodeInfo materializeSource(javax.xml.transform.Source source, ExecutionContext executionContext, String projectionIdentifier, boolean fromFileCollection) throws XQueryException {
    assert (source != null);
    // Set only when the parser is borrowed from the configuration's pool, so that the finally
    // block returns exactly that parser; it stays null when the parser comes from the source or
    // from projection.
    XMLReader reuseParser = null;
    Configuration configuration;
    Controller controller;
    // Without a context, each call gets its own configuration and controller.
    if (executionContext == null) {
      configuration = ObjectModelFactory.MakeConfiguration(true);
      controller = new Controller(configuration);
    }
    else {
      ExpressionEvaluator expressionEvaluator = executionContext.getExpressionEvaluator();
      configuration = expressionEvaluator.getConfiguration();
      controller = expressionEvaluator.getController();
    }
    assert (configuration != null);
    try {
      boolean applyProjection = ((projectionIdentifier != null) && (executionContext != null) && (executionContext.getProjectionRepository() != null));
      InputSource inputSource = null;
      XMLReader parser = null;
      if (source instanceof StreamSource) {
        StreamSource streamSource = (StreamSource) source;
        inputSource = new InputSource();
        inputSource.setCharacterStream(streamSource.getReader());
        inputSource.setByteStream(streamSource.getInputStream());
        inputSource.setSystemId(streamSource.getSystemId());
        if (applyProjection) {
          // For stream sources parser is still null here, so the projection factory receives no
          // base reader.
          parser = ProjectionFactory.createXMLReader(projectionIdentifier, executionContext, parser, source.getSystemId(), fromFileCollection);
        }
        // Falls back to the pooled parser when there is no projection or the factory returned
        // null.
        if (parser == null) {
          parser = reuseParser = configuration.getSourceParser();
        }
      }
      else if (source instanceof SAXSource) {
        SAXSource saxSource = (SAXSource) source;
        inputSource = saxSource.getInputSource();
        // The SAXSource's own reader may be null, in which case the pooled parser is used below.
        parser = saxSource.getXMLReader();
        if (applyProjection) {
          parser = ProjectionFactory.createXMLReader(projectionIdentifier, executionContext, parser, source.getSystemId(), fromFileCollection);
        }
        if (parser == null) {
          parser = reuseParser = configuration.getSourceParser();
        }
      }
      else if (source instanceof NodeInfo) {
        // Already a node, so nothing is parsed and no pooled parser is taken.
        return (NodeInfo) source;
      }
      else if (source instanceof javax.xml.transform.dom.DOMSource) {
        Node domNode = ((javax.xml.transform.dom.DOMSource) source).getNode();
        ObjectModelFactory omFactory = ObjectModelFactory.createObjectModelFactory(controller);
        omFactory.setSystemId(source.getSystemId());
        return (NodeInfo) StaticToSaxon.convertDOMNode(omFactory, domNode);
      }
      else {
        boolean isStAXSource = DDXQCustomURIResolver.isStAXSource(source);
        if (isStAXSource) {
          XMLStreamReader xmlr;
          try {
            xmlr = DDXQCustomURIResolver.getXMLStreamReaderFromStAXSource(source);
          }
          catch (TransformerException e) {
            throw new XQueryException(e);
          }
          // Adapts the StAX reader to SAX events so that it follows the same builder path as the
          // other parsers.
          parser = new XMLStreamReaderToXMLReader(xmlr);
          if (applyProjection) {
            parser = ProjectionFactory.createXMLReader(projectionIdentifier, executionContext, parser, source.getSystemId(), fromFileCollection);
          }
          inputSource = new InputSource();
          inputSource.setSystemId(source.getSystemId());
        }
        else {
          throw MediatorMessage.createException("ME0511", source.getClass().getName());
        }
      }
      assert (inputSource != null);
      assert (parser != null);
      // The builder and pipeline share the configuration and controller, so the node is built
      // under the controller that the query uses when a context is present.
      Builder b = controller.makeBuilder();
      b.setSystemId(inputSource.getSystemId());
      PipelineConfiguration pipe = new PipelineConfiguration();
      pipe.setConfiguration(configuration);
      pipe.setController(controller);
      b.setPipelineConfiguration(pipe);

      // Reuse the cached parser as content handler when possible instead of creating a new one.
      ReceivingContentHandler ch = (parser == reuseParser && parser instanceof ReceivingContentHandler) ? (ReceivingContentHandler) parser : new ReceivingContentHandler();
      ch.setPipelineConfiguration(pipe);
      ch.setReceiver(b);
      parser.setContentHandler(ch);
      parser.setDTDHandler(ch);
      try {
        // A lexical handler lets comment, CDATA and DTD events reach the builder; readers that
        // reject the property still parse.
        parser.setProperty("http://xml.org/sax/properties/lexical-handler", ch);
      }
      catch (SAXNotSupportedException e) {
        //it is not a catastrophic failure if we cannot turn on lexical event reporting.
      }
      catch (SAXNotRecognizedException e) {
        //it is not a catastrophic failure if we cannot turn on lexical event reporting.
      }
      try {
        parser.parse(inputSource);
      }
      catch (IOException e) {
        throw new XQueryException(e);
      }
      catch (SAXException e) {
        // On a SAX error the input streams are closed as far as possible, and failures while
        // closing are swallowed so that the original SAXException is the one reported.
        try {
          if (inputSource.getByteStream() != null) {
            inputSource.getByteStream().close();
          }
          if (inputSource.getCharacterStream() != null) {
            inputSource.getCharacterStream().close();
          }
        }
        catch (Throwable e1) {
        }
        throw new XQueryException(e);
      }
      return b.getCurrentRoot();
    }
    finally {
      // Returns the borrowed parser to the pool on success and on failure; the DOM and NodeInfo
      // branches never borrow one.
      if (reuseParser != null) {
        configuration.reuseSourceParser(reuseParser);
      }
    }
  }

  /**
   * Value view of the sequence; each iterate() call gives a new iterator at position 0 over the
   * same shared cache and source iterator.
   */
  public final class LazySourceValue extends Value {
    private LazySourceValue() {
    }

    public LazySourceSequenceIterator iterateLazy() throws XPathException {
      return new LazySourceSequenceIterator();
    }

    public SequenceIterator iterate() throws XPathException {
      return iterateLazy();
    }

    public boolean isMultiValued() {
      return true;
    }
  }

  /**
   * position indexes the shared items array. For example, if iterator A has read two sources,
   * items has length 2; a new iterator B returns those two from the cache, and its third next()
   * pulls source 3 into slot 2, which A then reads from the cache.
   */
  public final class LazySourceSequenceIterator implements SequenceIterator {
    private Item current = null;
    private int position = 0;

    private LazySourceSequenceIterator() {
    }

    public Item current() {
      return current;
    }

    /**
     * Starts at position 0, so it replays every cached node before pulling new sources.
     */
    public SequenceIterator getAnother() throws XPathException {
      return new LazySourceSequenceIterator();
    }

    public Iterator getSourceIterator() {
      return iterator;
    }

    public int getProperties() {
      return 0;
    }

    public Item next() throws XPathException {
      current = null;
      if (position < items.length) {
        current = items[position++];
      }
      else if (iterator != null) {
        if (iterator.hasNext()) {
          try {
            // A non-Source element fails here with a ClassCastException.
            javax.xml.transform.Source source = (javax.xml.transform.Source) (iterator.next());
            current = SourceSequence.materializeSource(source, executionContext, projectionIdentifier, fromFileCollection);
            Item[] tmp = items;
            // The cache is copied into an array one slot longer for each new node.
            items = new Item[tmp.length + 1];
            System.arraycopy(tmp, 0, items, 0, tmp.length);
            // position equals the old length here, because this branch runs only once the cache is
            // used up, so the node lands in the new last slot.
            items[position++] = current;
          }
          catch (XQueryException e) {
            // Rethrown as XPathException because SequenceIterator.next declares only that
            // exception.
            throw new XPathException(e.getMessage(), e);
          }
        }
        else {
          // Null marks exhaustion for every iterator; from then on next() returns null once the
          // cache is used up.
          iterator = null;
        }
      }
      return current;
    }

    public int position() {
      return position;
    }

    public void close() {
    }
  }

  /**
   * Passes sources through, except that a StreamSource with neither reader nor input stream is
   * replaced by whatever the document URI resolver returns for its system id and base URI.
   */
  private class StreamSourceAugmentingIterator implements Iterator {
    private Iterator iter;

    public StreamSourceAugmentingIterator(Iterator iter) {
      assert (iter != null);
      this.iter = iter;
    }

    public boolean hasNext() {
      return iter.hasNext();
    }

    public Object next() {
      Object source = iter.next();
      if (source instanceof StreamSource) {
        StreamSource streamSource = (StreamSource) source;
        if (streamSource.getReader() == null && streamSource.getInputStream() == null && executionContext != null) {
          try {
            source = executionContext.getDocumentURIResolver().resolve(streamSource.getSystemId(), executionContext.getBaseURI(), true);
          }
          catch (TransformerException e) {
            // Wrapped as unchecked because Iterator.next cannot throw a checked exception;
            // _materialize's Throwable catch turns it into an XQueryException.
            throw new RuntimeException(e);
          }
        }
      }
      return source;
    }

    public void remove() {
      iter.remove();
    }
  }
}

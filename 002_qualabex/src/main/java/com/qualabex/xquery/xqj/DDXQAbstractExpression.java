/*
 * Base for XQJ expressions that belong to a DDXQConnection. It holds the static context, the
 * variable bindings, the prepared execution context and the current result sequence, and every
 * public method locks the same mutex. The bind methods check the name, create the bindings lazily
 * through createBindings, turn the Java value into an item or a Source and record it with a type.
 * createOrGetExecutionContext takes a parsed plan from the connection's pool or prepares the query
 * anew. startExecution runs the plan and wraps its iterator in a DDXQResultSequence. close
 * detaches that sequence and then either returns the execution context to the pool or closes it.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xquery.StAXSource;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.PlanIterator;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQDynamicContext;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStaticContext;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

abstract class DDXQAbstractExpression
  extends AbstractContext
  implements XQDynamicContext
{
  /** Mutex object to synchronize XQuery statement.
   */
  protected final Object _mutex;
  
  /**
   * Same object as the AbstractContext parent, kept with its concrete type. It is set to null by
   * close, and the bind methods reach it only after checkClosed.
   */
  protected DDXQConnection         _parentConnection;
  /**
   * Null until createOrGetExecutionContext runs, and null again after
   * closeOrCacheExecutionContext, which is what the assert in createOrGetExecutionContext depends
   * on.
   */
  protected ExecutionContext       _executionContext;
  /**
   * closeResultSequence detaches this sequence and clears both the field and the child link.
   */
  protected DDXQResultSequence     _currentResultSequence;
  /**
   * Created on the first bind through createBindings. startExecution calls postExecution on it
   * only when it is non-null.
   */
  protected DDXQBindings           _bindings;
  /**
   * Pool key, set only when pooling is on. closeOrCacheExecutionContext puts a context back into
   * the pool only when this is non-null.
   */
  protected String                 _cachedQuery;
  
  /**
   * Copied into the engine's static context at preparation time, and used together with the query
   * text as the pool lookup key.
   */
  protected DDXQStaticContext      _staticContext;
  
  protected DDXQAbstractExpression(DDXQConnection parent,
                                   DDXQStaticContext staticContext,
                                   Object mutex)
    throws XQException
  {
    // Registers this object as the connection's single child; AbstractContext.addChild asserts
    // that no child is present yet.
    super(parent);
    // The mutex comes from the caller and is passed on to each DDXQResultSequence, so the
    // expression and its results lock the same object.
    _mutex = mutex;
    _parentConnection = parent;
    _staticContext = staticContext;
  }
  
  /**
   * Must assign _bindings, because every bind method dereferences it straight after bindVariable.
   */
  abstract protected void createBindings();
  
  /**
   * {@inheritDoc}
   */
  public void close() 
    throws XQException
  {
    synchronized (_mutex)
    {
      // Makes close idempotent: a second call returns without doing anything.
      if (isClosed) { return; }    
      try
      {
        // The result sequence is detached first, while the execution context it reads from is
        // still in place.
        closeResultSequence();
        closeOrCacheExecutionContext();
      }
      catch (XQueryException e)
      {
        throw Util.createXQException(e,
                                     getExecutionContext());
      }
      finally
      {
        // Runs even when cleanup throws, so the fields are dropped and doClose still marks this
        // object closed and removes it from the connection.
        _bindings          = null;
        _parentConnection  = null;
        _staticContext     = null;
        doClose();
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public final void cancel()
    throws XQException
  {
    synchronized (_mutex)
    {
      // The only effect is to throw when the expression is closed.
      checkClosed();
      // NOOP
    }
  }
   
	public XQStaticContext getStaticContext()
    throws XQException
  {
    // Taken under the mutex. Returning a copy keeps caller changes away from this expression's
    // static context.
    synchronized (_mutex)
    {
      // Each call returns a new DDXQStaticContext built from the current one, so changes a caller
      // makes to it do not reach this expression.
      checkClosed();
      // returns a CLONE of the static context            
      return new DDXQStaticContext(_staticContext);
    }
  }
    
  /**
   * Shared first step of every bind method, and always run inside the caller's lock. It rejects a
   * closed expression and a null name, then creates the bindings if they do not yet exist.
   */
  private void bindVariable(QName varName)
    throws XQException
  {
    checkClosed();
    Util.checkNullParam(varName);
    if (_bindings == null)
    {
      this.createBindings();
    }
  }
  
	public void bindBoolean(QName varName,
                          boolean value,
                          XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      // With a null type, the item is recorded as xs:boolean. The other primitive binds below
      // follow the same pattern with their own default type.
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromBoolean(value, 
                                                            type),
                        (type != null) ? type : DDXQItemType.xsBoolean);   
    }
  }
  
	public void bindByte(QName varName,
                       byte value,
                       XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromByte(value, 
                                                           type),
                        (type != null) ? type : DDXQItemType.xsByte);   
    }
  }
  
	public void bindDouble(QName varName,
                         double value,
                         XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromDouble(value, type),
                        (type != null) ? type : DDXQItemType.xsDouble);   
    }
  }
  
	public void bindFloat(QName varName, 
                        float value,
                        XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromFloat(value, 
                                                            type),
                        (type != null) ? type : DDXQItemType.xsFloat);   
    }
  }
  
	public void bindInt(QName varName,
                      int value,
                      XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromInt(value, 
                                                          type),
                        (type != null) ? type : DDXQItemType.xsInt);   
    }
  }
  
  public void bindLong(QName varName,
                       long value,
                       XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromLong(value, 
                                                           type),
                        (type != null) ? type : DDXQItemType.xsLong);   
    }
  }
  
	public void bindNode(QName varName,
                       Node value,
                       XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(value);
      // The result is null when no type is given, so the conversion check on the next line sees
      // that null before the default is filled in.
      XQItemType ddxqType = DDXQItemType.createDDXQItemType(type);
      DDXQDataFactory.checkConversionRuleForNode(value, ddxqType);
      if (ddxqType == null)
      {// if no type is provided, default is the node itself
        // Without an explicit type, the type is derived from the DOM node itself.
        ddxqType = DDXQItemType.createDDXQItemType(value);
      }
      // The node is bound as a DOMSource rather than as an item.
      _bindings.addSource(Util.createQName(varName),
                          new DOMSource(value),
                          ddxqType);
    }
  }
  
  public final void bindItem(QName varName,
                             XQItem item)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(item);
      // The item is recorded with its own item type; there is no type parameter here.
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromXQItem(_parentConnection.getOMFactory(),
                                                             item),
                        item.getItemType());
    }
  }
  
	public final void bindSequence(QName varName,
                                 XQSequence seq)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(seq);
      if (_bindings == null)
      {
        this.createBindings();
      }
      com.qualabex.xquery.expr.QName varqname = Util.createQName(varName);
      // Sequences are recorded without an item type.
      _bindings.addSequence(varqname,
                            seq);
    }
  }
  
	public void bindAtomicValue(QName varName,
                              String value,
                              XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(value);
      // Here the type is passed through as given, with no default when it is null.
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromAtomicValue(value, 
                                                                  type),
                        type);   
    }
  }
  
	public void bindDocument(QName varName,
                           XMLStreamReader value)
    throws XQException
  {
    // The overloads without a type pass null, and createDDXQItemTypeForDocument decides what that
    // means.
    bindDocument(varName, value, null);
  }
  
	public void bindDocument(QName varName,
                           XMLStreamReader value,
                           XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(value);
      _bindings.addSource(Util.createQName(varName),
                          new StAXSource(value),
                          DDXQItemType.createDDXQItemTypeForDocument(type));
    }
  }
  
	public void bindDocument(QName varName,
                           Source value)
    throws XQException
  {
    bindDocument(varName, value, null);
  }
  
	public void bindDocument(QName varName,
                           Source value,
                           XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      // validateSource may return a different Source, and that returned value is the one bound.
      // This overload has no separate null check.
      value = DDXQDataFactory.validateSource(value);
      _bindings.addSource(Util.createQName(varName),
                          value,
                          DDXQItemType.createDDXQItemTypeForDocument(type));
    }
  }
  
	public void bindDocument(QName varName,
                           String value)
    throws XQException
  {
    bindDocument(varName, value, null, null);
  }	
	
  public void bindDocument(QName varName,
                           String value,
                           String baseURI,
                           XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(value);
      // The string is read through a StringReader. baseURI may be null.
      _bindings.addSource(Util.createQName(varName),
                          new StreamSource(new StringReader(value), baseURI),
                          DDXQItemType.createDDXQItemTypeForDocument(type));
    }
  }
  
	public void bindDocument(QName varName,
                           Reader value)
    throws XQException
  {
    bindDocument(varName, value, null, null);
  }
  
	public void bindDocument(QName varName,
                           Reader value,
                           String baseURI,
                           XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(value);
      _bindings.addSource(Util.createQName(varName), 
                          new StreamSource(value, baseURI),
                          DDXQItemType.createDDXQItemTypeForDocument(type));
    }
  }
	
	public void bindDocument(QName varName, 
                           InputStream value)
    throws XQException
  {
    bindDocument(varName, value, null, null);
  }
  
	public void bindDocument(QName varName,
                           InputStream value,
                           String baseURI,
                           XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(value);
      _bindings.addSource(Util.createQName(varName),
                          new StreamSource(value, baseURI),
                          DDXQItemType.createDDXQItemTypeForDocument(type));
    }
  }
  
  public void bindDocument(QName varName,
                           final XMLReader value)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(value);
      // The anonymous XMLFilterImpl sits between the caller's XMLReader and whoever later parses
      // this SAXSource. Parsing makes the filter register itself on the wrapped reader so that
      // every callback passes through it.
      SAXSource source = new SAXSource(new XMLFilterImpl(value)
      {
        public void parse(String systemId)
          throws IOException,
                 SAXException
        {
          XMLReader parent = getParent();
          // Set this as the entity resolver, DTD handler, content handler,
          // and error handler in order to intercept all callbacks.
          // Doing so allows this SAXSource to participate as the
          // XMLFilter within the SAX Pipeline.
          parent.setEntityResolver(this);
          parent.setDTDHandler(this);
          parent.setContentHandler(this);
          parent.setErrorHandler(this);
          parent.parse(systemId);        
        }
        public void parse(InputSource inputSource)
          throws IOException,
                 SAXException
        {
          XMLReader parent = getParent();
          // Set this as the entity resolver, DTD handler, content handler,
          // and error handler in order to intercept all callbacks.
          // Doing so allows this SAXSource to participate as the
          // XMLFilter within the SAX Pipeline.
          parent.setEntityResolver(this);
          parent.setDTDHandler(this);
          parent.setContentHandler(this);
          parent.setErrorHandler(this);
          // Only the system id of the InputSource is passed on to the wrapped reader.
          parent.parse(inputSource.getSystemId());        
        }
        public void error(SAXParseException exception)
          throws SAXException
        {
          // XMLFilterImpl would otherwise forward a recoverable error to a handler, or drop it
          // when none is set. Throwing here stops the parse at the first error.
          throw exception;
        }

        public void fatalError(SAXParseException exception)
          throws SAXException
        {
          throw exception;
        }
      }, new InputSource(varName.toString()));
      // handle 'incomplete' SAXSource objects
      source.setSystemId(varName.toString());
      // The type is always untyped document-element; this overload takes no type.
      _bindings.addSource(Util.createQName(varName),
                          source, 
                          DDXQItemType.document_element_untyped);
    }
  } 
	
  public void bindObject(QName varName,
                         Object value,
                         XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(value);
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromObject(_parentConnection.getOMFactory(),
                                                             value,
                                                             type),
                        (type != null) ? type : DDXQItemType.createDDXQItemType(value));
    }
  }
  
  public void bindString(QName varName,
                         String value,
                         XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      Util.checkNullParam(value);
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromString(_parentConnection.getOMFactory(), 
                                                             value,
                                                             type),
                        (type != null) ? type : DDXQItemType.xsString);   
    }
  }  
    
  public void bindShort(QName varName,
                        short value,
                        XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      bindVariable(varName);
      _bindings.addItem(Util.createQName(varName),
                        DDXQDataFactory.createItemFromShort(value, 
                                                              type),
                        (type != null) ? type : DDXQItemType.xsShort);   
    }
  }  
  
  public final TimeZone getImplicitTimeZone()
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      // Implicit time zone is unsupported: after the closed check, this always throws an
      // XQException built from identifier XQJ0019, and so does the setter below.
      throw Util.createXQException("XQJ0019");
    }
  }
  
  public final void setImplicitTimeZone(TimeZone implicitTimeZone)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      throw Util.createXQException("XQJ0019");
    }
  }

  //
  // protected methods
  //
  protected void createOrGetExecutionContext(String query)
    throws XQException
  {
    createOrGetExecutionContext(query, false);
  }
  
  /**
   * When the connection's pool size is above zero, the pool is tried first with the query and
   * static context as key. execOnce is then forced to false, so the context can be reused. On a
   * pool miss, or with pooling off, a default static context is built from the connection, the
   * user's settings are copied into it, and the query is prepared. Example: with a pool size of 0
   * and execOnce true, the query is prepared once and _cachedQuery stays null, so close later
   * closes the context. With a pool size of 10 and a miss, the prepared context goes back to the
   * pool on close.
   */
  protected void createOrGetExecutionContext(String query,
                                             boolean execOnce)
    throws XQException
  {
    assert _executionContext == null;
    int maxPooledQueries = _parentConnection.getMaxPooledQueries();
    if (maxPooledQueries > 0)
    {// get a parsed execution context from the pool
      XQueryPool xqueryPool = _parentConnection.getXQueryPool();
      _executionContext = xqueryPool.get(query, _staticContext);
      _cachedQuery = query;
      execOnce = false;
    }
    if (_executionContext == null)
    {
      StaticContext staticContext;
      try
      {
        staticContext = ContextFactory.getDefaultStaticConext(_parentConnection.conn);
        // setting static context
        _staticContext.copyToInternalContext(staticContext);
        _executionContext = ContextFactory.prepareQuery(_parentConnection.conn,
                                                        query,
                                                        execOnce,
                                                        staticContext);
        // The internal static context is kept only for reusable (not execute-once) contexts.
        if (!execOnce)
        {
          _staticContext.setInternalStaticContext(staticContext);
        }
      }
      catch (XQueryException ex)
      {
        // At this point getExecutionContext returns the field, which is still null after a failed
        // prepare.
        throw Util.createXQException(ex, getExecutionContext());
      }
    } 
  }
  
  protected void closeOrCacheExecutionContext()
    throws XQueryException
  {
    if (_executionContext == null)
    {// nothing more to do
      return;
    }
    int maxPooledQueries = _parentConnection.getMaxPooledQueries();
    if (maxPooledQueries > 0)
    {//return execution context to the pool
      // A null key means the context was not prepared through the pooling branch, so nothing is
      // put back into the pool.
      if (_cachedQuery != null)
      {// avoid returning EXECUTE_ONCE
        XQueryPool xqueryPool = _parentConnection.getXQueryPool();
        // Clears this expression's variable values before the next user of the pooled plan gets
        // it.
        _executionContext.clearExternalVariableBindings();
        xqueryPool.add(_cachedQuery,
                       _staticContext,
                       _executionContext);
      }
    }
    else
    {// clean memory
      // Without pooling, the context is released at once.
      _executionContext.close();
    }
    // Reset so a later createOrGetExecutionContext passes its assert.
    _executionContext = null;
  }
  
  protected DDXQResultSequence startExecution()
    throws XQueryException
  {
    // The connection is told about the new run before the plan executes.
    _parentConnection.conn.initQueryExecution();
    // run the query, get cursor into the distributed data
    PlanIterator pi = _executionContext.executeQuery();
    if (_bindings != null)
    {
      // The bindings get their post-execution hook only after executeQuery has returned.
      _bindings.postExecution();      
    }
    // The sequence shares this expression's mutex. It is scrollable only when the static context's
    // scroll type is SCROLLTYPE_SCROLLABLE; otherwise it is forward-only.
    return new DDXQResultSequence(_mutex, this, pi,
                                  _staticContext.getScrollability() == XQConstants.SCROLLTYPE_SCROLLABLE);
  }
  
  protected void closeResultSequence()
    throws XQueryException
  {
    if (_currentResultSequence != null)
    {// cleanup all allocated resources
      _currentResultSequence.expressionDetach();
      _currentResultSequence = null;
      // The child link is cleared directly here, not through removeChild.
      child = null;
    }
  }
  
  /**
   * Hook for subclasses; package-private, like getExecutionContext.
   */
  abstract void sequenceAtEnd()
    throws XQueryException;
  
  @Override
  ExecutionContext getExecutionContext()
  {
    // Returns this expression's own context directly. The AbstractContext version walks up the
    // parent chain to the nearest expression and calls this method.
    return _executionContext;
  }
}

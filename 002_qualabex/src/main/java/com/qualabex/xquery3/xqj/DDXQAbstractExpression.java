package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.StAXSource;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.PlanIterator;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQDynamicContext;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQSequence;
import com.qualabex.xquery3.XQStaticContext;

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

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This is the abstract class for exposing a query as an PreparedExpression or Expression.
 */
abstract class DDXQAbstractExpression extends AbstractContext implements XQDynamicContext {

	/**
	 * The statement mutex that can be shared with the parent connection for synchronization. 
	 */
	protected final Object _mutex;

	/**
	 * This is the parent connection used to obtain an OM factory during method calls.
	 */
	protected DDXQConnection _parentConnection;

	/**
	 * The internal context implementation for execution.
	 */
	protected ExecutionContext _executionContext;
	
	/**
	 * The current XQResultSequence that is open.
	 */
	protected DDXQResultSequence _currentResultSequence;
	
	/**
	 * The bindings container used to temporary store the external variables to bind.
	 */
	protected DDXQBindings _bindings;
	
	/**
	 * When the query is cached, this variable takes the value of the query string.
	 */
	protected String _cachedQuery;
	
	/**
	 * The DDXQ static context (implemented ourself) for the query.
	 */
	protected DDXQStaticContext _staticContext;
	
	/**
	 * This is the constructor for the abstract statement. 
	 * 
	 * @param parent The parent DDXQConnection for this statement.
	 * @param staticContext The static context for the statement created from the parent connection.
	 * @param mutex When possible, use the same mutex object as the connection for synchronization.
	 * @throws XQException
	 */
	protected DDXQAbstractExpression(final DDXQConnection parent, final DDXQStaticContext staticContext, final Object mutex)
	throws XQException {
		super(parent);
		this._mutex = mutex;
		this._parentConnection = parent;
		this._staticContext = staticContext;
	}

	/**
	 * This is a helper method to create the Bindings object for early binding. 
	 */
	protected abstract void createBindings();

	
	/**
	 * {@inheritDoc}
	 */
	public void close() throws XQException {
		// Close runs under the shared mutex and does nothing if already closed.
		synchronized (_mutex) {
			if (isClosed) {
				return;
			}
			
			try {
				closeResultSequence();
				closeOrCacheExecutionContext();
			} catch (final XQueryException e) {
				throw Util.createXQException(e, getExecutionContext());
			} finally {
				// These run even when closing the result sequence or pooling throws, so the
				// expression always ends up closed and detached.
				_bindings = null;
				_parentConnection = null;
				_staticContext = null;
				doClose();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void cancel() throws XQException {
		synchronized (_mutex) {
			checkClosed();
			// We don't implement it, it's a noop
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public XQStaticContext getStaticContext() throws XQException {
		synchronized (_mutex) {
			checkClosed();
			// A new DDXQStaticContext is built on every call from this expression's context, under
			// the shared mutex.
			return new DDXQStaticContext(_staticContext);
		}
	}
	
	/**
	 * Common checks before binding a variable; creates the bindings if needed.
	 */
	private void bindVariable(final QName varName) throws XQException {
		// Callers must hold _mutex; the bindings container is only created on the first bind after
		// construction or close.
		checkClosed();
		Util.checkNullParam(varName);            
		if (_bindings == null)
			createBindings();            
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void bindBoolean(final QName varName, final boolean value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);        
			// With a null type the value is bound as xs:boolean; the other primitive binders fall
			// back to their own xs type the same way.
			_bindings.addItem(Util.createQName(varName), DDXQDataFactory.createItemFromBoolean(value,type), 
					(type != null)?type:DDXQItemType.xsBoolean);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindByte(final QName varName, final byte value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);        
			_bindings.addItem(Util.createQName(varName), DDXQDataFactory.createItemFromByte(value,type), 
					(type != null)?type:DDXQItemType.xsByte);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDouble(final QName varName, final double value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);        
			_bindings.addItem(Util.createQName(varName), DDXQDataFactory.createItemFromDouble(value,type), 
					(type != null)?type:DDXQItemType.xsDouble);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindFloat(final QName varName, final float value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);        
			_bindings.addItem(Util.createQName(varName), DDXQDataFactory.createItemFromFloat(value,type), 
					(type != null)?type:DDXQItemType.xsFloat);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindInt(final QName varName, final int value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);        
			_bindings.addItem(Util.createQName(varName), DDXQDataFactory.createItemFromInt(value,type), 
					(type != null)?type:DDXQItemType.xsInt);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindLong(final QName varName, final long value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);
			_bindings.addItem(Util.createQName(varName), DDXQDataFactory.createItemFromLong(value,type), 
					(type != null)?type:DDXQItemType.xsLong);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindNode(final QName varName, final Node value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);                        
			Util.checkNullParam(value);
			XQItemType ddxqType = DDXQItemType.createDDXQItemType(type);
			// The conversion check runs with the caller's type, which may be null, before falling
			// back to a type derived from the node.
			DDXQDataFactory.checkConversionRuleForNode(value, ddxqType);
			if(ddxqType == null) ddxqType = DDXQItemType.createDDXQItemType(value);
			_bindings.addSource(Util.createQName(varName), new DOMSource(value), ddxqType);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void bindItem(final QName varName, final XQItem item) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);
			Util.checkNullParam(item);  
			// The declared type is always the item's own type, and converting it needs the parent
			// connection's OM factory.
			_bindings.addItem(Util.createQName(varName), 
					DDXQDataFactory.createItemFromXQItem(_parentConnection.getOMFactory(), item), item.getItemType());
		}            
	}

	/**
	 * {@inheritDoc}
	 */
	public final void bindSequence(final QName varName, final XQSequence seq) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);        
			Util.checkNullParam(seq);        
			if (_bindings == null)
				createBindings();            
			final com.qualabex.xquery.expr.QName varqname = Util.createQName(varName); 
			_bindings.addSequence(varqname, seq);
		}            
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindAtomicValue(final QName varName, final String value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);        
			Util.checkNullParam(value);
			// Unlike the other binders, the given type is passed through unchanged, with no
			// default when it is null.
			_bindings.addItem(Util.createQName(varName), DDXQDataFactory.createItemFromAtomicValue(value, type), type);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, final XMLStreamReader value) throws XQException {
		// The short overloads delegate with a null type, and with a null base URI where the longer
		// form takes one.
		bindDocument(varName, value, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, final XMLStreamReader value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);        
			Util.checkNullParam(value);
			_bindings.addSource(Util.createQName(varName), 
					new StAXSource(value),
					DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, Source value) throws XQException {
		bindDocument(varName, value, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, Source value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);        
			// The validated source replaces the argument, so the checked value is the one that
			// gets bound.
			value = DDXQDataFactory.validateSource(value);
			_bindings.addSource(Util.createQName(varName), value, DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, final String value) throws XQException {
		bindDocument(varName, value, null, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, final String value, final String baseURI, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);        
			Util.checkNullParam(value);
			_bindings.addSource(Util.createQName(varName), new StreamSource(new StringReader(value), baseURI), DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, final Reader value) throws XQException {
		bindDocument(varName, value, null, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, final Reader value, final String baseURI, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);
			Util.checkNullParam(value);
			_bindings.addSource(Util.createQName(varName), new StreamSource(value, baseURI), DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, final InputStream value) throws XQException {
		bindDocument(varName, value, null, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, final InputStream value, final String baseURI, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);
			Util.checkNullParam(value);
			_bindings.addSource(Util.createQName(varName), new StreamSource(value, baseURI), DDXQItemType.createDDXQItemTypeForDocument(type));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindDocument(final QName varName, final XMLReader value) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);
			Util.checkNullParam(value);
			
			// The reader is wrapped in a filter that installs itself as every handler on the
			// reader, so all parse events pass through it.
			SAXSource source = new SAXSource(new XMLFilterImpl(value) {
				public void parse(final String systemId) throws IOException, SAXException {
					final XMLReader parent = getParent();
					parent.setEntityResolver(this);
					parent.setDTDHandler(this); 
					parent.setContentHandler(this); 
					parent.setErrorHandler(this); 
					parent.parse(systemId); 
				}
				public void parse(final InputSource input) throws IOException, SAXException {
					final XMLReader parent = getParent();
					parent.setEntityResolver(this);
					parent.setDTDHandler(this); 
					parent.setContentHandler(this); 
					parent.setErrorHandler(this);
					parent.parse(input.getSystemId());
				}
				// Recoverable and fatal parse errors are both rethrown, so a malformed document
				// stops parsing instead of continuing.
				public void error(final SAXParseException exception) throws SAXException { 
					throw exception;  
				} 
				public void fatalError (final SAXParseException exception)throws SAXException { 
					throw exception; 
				} 
			}, new InputSource(varName.toString()));

			// The variable name stands in as the system ID, both on the input source and on the
			// SAX source.
			source.setSystemId(varName.toString());

			// This overload takes no type argument; the binding is always an untyped
			// document-element.
			_bindings.addSource(Util.createQName(varName), source, DDXQItemType.document_element_untyped);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindObject(final QName varName, final Object value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);
			Util.checkNullParam(value);
			_bindings.addItem(Util.createQName(varName), DDXQDataFactory.createItemFromObject(_parentConnection.getOMFactory(), value, type),
					(type != null)?type:DDXQItemType.createDDXQItemType(value));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindString(final QName varName, final String value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);
			Util.checkNullParam(value);
			_bindings.addItem(Util.createQName(varName), DDXQDataFactory.createItemFromString(_parentConnection.getOMFactory(), value, type), 
					(type != null)?type:DDXQItemType.xsString);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindShort(final QName varName, final short value, final XQItemType type) throws XQException {
		synchronized (_mutex) {
			bindVariable(varName);
			_bindings.addItem(Util.createQName(varName), DDXQDataFactory.createItemFromShort(value,type), 
					(type != null)?type:DDXQItemType.xsShort);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final TimeZone getImplicitTimeZone() throws XQException {
		synchronized (_mutex) {
			checkClosed();
			// Not supported: after the closed check this always throws.
			throw Util.createXQException("XQJ0019"); // Not implemented
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setImplicitTimeZone(final TimeZone implicitTimeZone) throws XQException {
		synchronized (_mutex) {
			checkClosed();
			throw Util.createXQException("XQJ0019"); // Not implemented
		}
	}

	/**
	 * This creates a new query executable implementation or takes it from the query pool.
	 * <b>Note: This must be called in the synchronized context of _mutex.</b>
	 * 
	 * @param query The query to prepare.
	 * @throws XQException If an error occurs during query preparing.
	 */
	protected void createOrGetExecutionContext(final String query) throws XQException {
		createOrGetExecutionContext(query, false);
	}

	/**
	 * This creates a new query executable implementation or takes it from the query pool.
	 * <b>Note: This must be called in the synchronized context of _mutex.</b>
	 * 
	 * @param query The query to prepare.
	 * @param execOnce If this execution context will be used only once.
	 * @throws XQException If an error occurs during query preparing.
	 */
	protected void createOrGetExecutionContext(final String query, boolean execOnce) throws XQException {
		// Precondition: no context is held, so callers must close or cache the previous one first.
		assert _executionContext == null;

		final int maxPooledQueries = _parentConnection.getMaxPooledQueries();
		// With pooling on, _cachedQuery is set even on a pool miss, so the freshly prepared
		// context is returned to the pool on close.
		if (maxPooledQueries > 0) {
			final XQueryPool xqueryPool = _parentConnection.getXQueryPool();
			_executionContext = xqueryPool.get(query, _staticContext);
			_cachedQuery = query;
			// A pooled context may be reused by later expressions, so it must not be prepared for
			// a single execution.
			execOnce = false; // It's cached so can be reexecuted many times.
		} 
		
		if (_executionContext == null) {
			try {
				// A fresh internal static context starts from the connection defaults and is then
				// overwritten by this expression's settings.
				final StaticContext staticContext = ContextFactory.getDefaultStaticConext(_parentConnection.conn);
				_staticContext.copyToInternalContext(staticContext);         
				_executionContext = ContextFactory.prepareQuery(_parentConnection.conn, query, execOnce, staticContext);
				// The internal static context is kept only when the prepared query may run more
				// than once.
				if (!execOnce) {
					_staticContext.setInternalStaticContext(staticContext);
				}
			} catch (final XQueryException e) {
				throw Util.createXQException(e, getExecutionContext());            
			}
		}
	}

	/**
	 * This closes the current prepared ExecutionContext or put it back in the cache.
	 * 
	 * <b>Note: This must be called in the synchronized context of _mutex.</b>
	 *  
	 * @throws XQueryException
	 */
	protected void closeOrCacheExecutionContext() throws XQueryException {
		if (_executionContext == null) return;

		final int maxPooledQueries = _parentConnection.getMaxPooledQueries();
		if (maxPooledQueries > 0) {
			if (_cachedQuery != null) {
				final XQueryPool xqueryPool = _parentConnection.getXQueryPool();
				// Bindings are cleared before pooling, so the next expression to take this context
				// does not see these variable values.
				_executionContext.clearExternalVariableBindings();
				xqueryPool.add(_cachedQuery, _staticContext, _executionContext);
			}            
		} else {
			_executionContext.close();
		}
		// Always cleared here, so the precondition of createOrGetExecutionContext holds for the
		// next prepare.
		_executionContext = null;

	}
	
	
	/**
	 * This is a helper method to start the execution of the query and create
	 * the result sequence.
	 *  
	 * @return The result sequence handling the pull interface to consume the query.
	 * @throws XQueryException
	 */
	protected DDXQResultSequence startExecution() throws XQueryException {
		// The connection is set up for execution before the query starts.
		_parentConnection.conn.initQueryExecution();                
		final PlanIterator pi = _executionContext.executeQuery();
		// Bindings are notified only after executeQuery has returned the iterator.
		if (_bindings != null) _bindings.postExecution();
		// scrollability 2 means a scrollable result sequence
		return new DDXQResultSequence(_mutex, this, pi, (_staticContext.getScrollability() == 2));            
	}
	
	/**
	 * This is an helper method to close the current XQResultSequence if it's open.
	 * 
	 * @throws XQueryException
	 */
	protected void closeResultSequence() throws XQueryException {
		if (_currentResultSequence != null) {
			// The child link is dropped here directly rather than through removeChild, because the
			// sequence is detached, not closed.
			_currentResultSequence.expressionDetach();
			_currentResultSequence = null;
			this.child = null;
		}
	}

	/**
	 * Called when the result sequence reaches its end.
	 * @throws XQueryException
	 */
	abstract void sequenceAtEnd() throws XQueryException;
	
	/**
	 * {@inheritDoc}
	 */
	ExecutionContext getExecutionContext() {
		// Unlike the base class, this returns the expression's own context without walking up; it
		// is null before preparing and after close.
		return _executionContext;
	}
}

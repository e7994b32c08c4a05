package com.qualabex.xquery.xqj;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.util.XQueryException;

import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQResultSequence;

/**
 * An XQExpression object is used for executing a single instance of an XQuery expression.
 * An XQExpression object is created by an XQConnection object.
 * 
 * An XQExpression object executes, at most, one XQuery expression at a time.
 */
class DDXQExpression extends DDXQAbstractExpression implements XQExpression, ExtPlanExplain {

	//For explain()
	private Properties planExplainProperties = null;

	/**
	 * Constructor
	 * 
	 * @param xqc	
	 * 
	 * The XQConnection object that creates the XQExpression object 
	 * 
	 * @param staticContext
	 * 
	 * The static context associated with the XQConnection that creates this XQExpression object.
	 * 
	 * @param mutex
	 * 
	 * The object used for synchronization.
	 */
 
	DDXQExpression(DDXQConnection xqc, DDXQStaticContext staticContext, Object mutex) throws XQException {
		super(xqc, staticContext, mutex);
	}

	/*
	 * Creates an instance of DDXQBindings
	 */
	protected void createBindings()
	{
		// Bindings are created per expression from its static context and its connection.
		_bindings = new DDXQBindings(_staticContext, _parentConnection);
	}
	
	/*
	 * Returns the error identifier of exception when the expression is closed 
	 * 
	 * @return	"XQJ0012"
	 */
	@Override
	protected String getClosedErrorIdentifier() {
		return "XQJ0012";
	}

	/**
	 * Commands are not supported; always throws.
	 * 
	 * @param command The String value of the command.
	 * 
	 * @throws XQException Always.
	 */
	public void executeCommand(String command) throws XQException {
		// The closed check comes first, so a closed expression reports its closed error rather
		// than XQJ0057.
		synchronized(_mutex) {
			checkClosed();
			throw Util.createXQException("XQJ0057");
		}	
	}
	
	/**
	 * Commands are not supported; always throws.
	 * 
	 * @param command The Reader value of the command.
	 * 
	 * @throws XQException Always.
	 */
	public void executeCommand(Reader command) throws XQException {
		synchronized(_mutex) {
			checkClosed();
			throw Util.createXQException("XQJ0057");
		}	
	}
	
	/* 
	 * Run the query 
 	 * 
	 * @param query String representation of the query
	 * @return ResultSequence returned by the query 
	 */
	private XQResultSequence _executeQuery(String query) throws XQException{ 

	    // The public callers have already rejected a null query.
	    assert(query!=null); 

	    try {
	        // Always close the "current" result sequence, if there is one 
	    	closeResultSequence();

	        // Close or cache the old execution context, if there is one.  
	    	closeOrCacheExecutionContext();

	        // Create a new execution context or reuse a cached one 
	    	createOrGetExecutionContext(query, true);
	    
	        // Bind the variables to the execution context. 
	        if (_bindings != null) {
	        	_bindings.bindToExecutionContext(_executionContext);
	        } 
	        // The new sequence becomes current, so the next query or explain call closes it first.
	        _currentResultSequence = startExecution(); 
	        return _currentResultSequence; 
	    } 
	    catch (XQueryException e) { 
	    	throw Util.createXQException(e, getExecutionContext());    
	    } 
	} 
	
	/**
	 * Runs the given query. 
	 * @param query String representation of the query
	 * @return ResultSequence returned by the query 
	 * @throws XQException if the query fails
	 */
	public XQResultSequence executeQuery(String query) throws XQException 
	{
		synchronized(_mutex) {
			checkClosed();
			Util.checkNullParam(query);
			return _executeQuery(query);
		}
	}
	
	/**
	 * Runs the given query. 
	 * @param query Reader representation of the query
	 * @return ResultSequence returned by the query 
	 * @throws XQException if the query fails
	 */
	public XQResultSequence executeQuery(Reader query) throws XQException
	{
		synchronized (_mutex) {
			checkClosed();
			Util.checkNullParam(query);
			try {
				// The whole query is read into a string, then follows the same path as a string
				// query. The lock is reentrant, so calling back into _executeQuery is allowed.
				String str =Parser.readExpressionString(query);
				return _executeQuery(str);
			} catch (XQueryException e) {
	    		throw Util.createXQException(e, getExecutionContext());
	    	}
		}
	}
	
	/**
	 * Runs the given query. 
	 * @param query InputStream representation of the query
	 * @return ResultSequence returned by the query 
	 * @throws XQException if the query fails
	 */
	public XQResultSequence executeQuery(InputStream query) throws XQException
	{
		synchronized (_mutex) {
			checkClosed();
			Util.checkNullParam(query);
			try {
				String str =Parser.readExpressionString(query);
				return _executeQuery(str);
	    	} catch (XQueryException e) {
	    		throw Util.createXQException(e, getExecutionContext());
	    	}
		}
	}

	void planIteratorAtEnd() 
	{
        // Nothing to do; the execution context is handled in sequenceAtEnd()
    }

	void sequenceAtEnd() throws XQueryException {
		// When the result sequence is exhausted, its execution context is closed or cached for a
		// later query.
		closeOrCacheExecutionContext();
	}
	

	/**
	 * Unlike executeQuery, this always prepares afresh. The cached query is cleared and a new
	 * static context is built, with the caller's settings copied onto it.
	 */
	public XQResultSequence explain(String queryString) throws XQException {
		synchronized(_mutex) {		
			try {
				checkClosed();
				Util.checkNullParam(queryString);

				// Close the previous result sequence, if there is one. 
				closeResultSequence();
				// Close or cache the old execution context, if there is one.
				closeOrCacheExecutionContext();
		        // Forget the cached query
				_cachedQuery = null;
		
				// Create a default static context, and add to that any settings there were made by the caller.
				StaticContext scontext = ContextFactory.getDefaultStaticConext(_parentConnection.conn);
				_staticContext.copyToInternalContext(scontext);
		
				// Add the option that marks this as a plan-explain query 
				int option = StaticContext.OPTION_PLANEXPLAIN;
				// The same Properties object set through setPlanFormat and setResourceLocation is
				// handed to the explain option.
				if (this.planExplainProperties == null)
		            this.planExplainProperties = new Properties();
				// The option index also gives the option's name within the namespace.
				OptionDecl decl = new OptionDecl(OptionDecl.MEDIATOR, 
						new QName("ellefen", StaticContext.getOptionNameFromIndex(option), "http://www.datadirect.com/xquery"), 
						"", this.planExplainProperties);
				scontext.setOption(option, decl);
				
				// Prepare the query 
		        _executionContext = ContextFactory.prepareQuery(_parentConnection.conn, queryString, false, scontext);

				// Bind the variables to the execution context.
		        if (_bindings != null) { 
		        	_bindings.bindToExecutionContext(_executionContext);
		        }
		
		        _currentResultSequence = startExecution(); 
				return _currentResultSequence;
			} catch (XQueryException e) {
	    		throw Util.createXQException(e, getExecutionContext());
	    	}
		}
	}
	
	public XQResultSequence explain(InputStream query) throws XQException {
		synchronized(_mutex) {		
			checkClosed();
			Util.checkNullParam(query);
			try {
				String str =Parser.readExpressionString(query);
				// Delegates to explain(String) while already holding the reentrant lock.
				return explain(str);
	    	} catch (XQueryException e) {
	    		throw Util.createXQException(e, getExecutionContext());
	    	}
		}
	}
	
	
	public XQResultSequence explain(Reader query) throws XQException
	{
		synchronized (_mutex) {
			checkClosed();
			Util.checkNullParam(query);
			try {
				String str =Parser.readExpressionString(query);
				return explain(str);
			} catch (XQueryException e) {
	    		throw Util.createXQException(e, getExecutionContext());
	    	}
		}
	}

	//
	// Pass the format in the Properties we use to call "explain"
	//
	public void setPlanFormat(String format) throws XQException {
		synchronized(_mutex) {		
			Util.checkNullParam(format);
	        if (this.planExplainProperties == null)
	            this.planExplainProperties = new Properties();
	        // Stored in the properties handed to the explain option; set it before calling
	        // explain.
	        this.planExplainProperties.put("format", format);
		}
	}

	//
	// Pass the location in the Properties we use to call "explain"
	//
	public void setResourceLocation(String resourceLocation) throws XQException {
		synchronized(_mutex) {		
			Util.checkNullParam(resourceLocation);
	        if (this.planExplainProperties == null)
	            this.planExplainProperties = new Properties();
	        this.planExplainProperties.put("resourceLocation", resourceLocation);
		}
	}

}

/*
 * Runs ad hoc XQuery text for a connection. Each executeQuery or explain call holds the shared
 * mutex, closes the previous result, prepares an execution context, applies the current bindings
 * and starts execution, and keeps the returned sequence as the current one. explain differs by
 * building its own static context with a plan-explain option, whose properties come from
 * setPlanFormat and setResourceLocation. executeCommand always raises an error.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.ExtPlanExplain;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQExpression;
import com.qualabex.xquery3.XQResultSequence;

import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;

class DDXQExpression extends DDXQAbstractExpression implements XQExpression, ExtPlanExplain {

    /**
     * Created on first use by explain or either setter; values set here stay for every later
     * explain call on this expression.
     */
    private Properties planExplainProperties = null;

    DDXQExpression(DDXQConnection xqc, DDXQStaticContext staticContext, Object mutex) throws XQException {
        super(xqc, staticContext, mutex);
    }

    protected void createBindings() {
        // Bindings are tied to this expression's static context and parent connection, and are
        // applied to each new execution context before execution starts.
        _bindings = new DDXQBindings(_staticContext, _parentConnection);
    }

    protected String getClosedErrorIdentifier() {
        return "XQJ0012";
    }

    /**
     * Both command overloads run the closed check first, then refuse with XQJ0057 whatever the
     * command is.
     */
    public void executeCommand(String cmd) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            throw Util.createXQException("XQJ0057");
        }
    }

    public void executeCommand(Reader cmd) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            throw Util.createXQException("XQJ0057");
        }
    }


    private XQResultSequence _executeQuery(String query) throws XQException {
        assert(query != null);
        try {
            // Release the previous result before preparing this query.
            closeResultSequence();   
            // Order matters: the previous result sequence is closed before its execution context
            // is closed or cached, and only then is a context obtained for the new query.
            closeOrCacheExecutionContext();
            createOrGetExecutionContext(query, true);
            // Bindings must be applied after the context exists and before startExecution, so that
            // the query runs with the bound values.
            if (_bindings != null) {
                _bindings.bindToExecutionContext(_executionContext);
            }
            _currentResultSequence = startExecution();
            return _currentResultSequence;
        } catch(XQueryException e) {
            throw Util.createXQException(e, getExecutionContext());
        }
    }


    public XQResultSequence executeQuery(String query) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            Util.checkNullParam(query);
            return _executeQuery(query);
        }
    }

    public XQResultSequence executeQuery(Reader query) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            Util.checkNullParam(query);
            try {
                // The whole reader is read into a string first, and then follows the same path as
                // a string query; read errors become XQExceptions.
                return _executeQuery(Parser.readExpressionString(query));
            } catch (XQueryException e) {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    public XQResultSequence executeQuery(InputStream xquery) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            Util.checkNullParam(xquery);
            try {
                return _executeQuery(Parser.readExpressionString(xquery));
            } catch (XQueryException e) {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    // Nothing to do here for an expression.
    void planIteratorAtEnd() {}
    
    
    /**
     * Prepare and execute the query with the plan explain properties set as an option
     * of the static context.
     * @see com.qualabex.xquery3.ExtPlanExplain#explain(java.lang.String)
     */
    public XQResultSequence explain(String query) throws XQException {
        synchronized(_mutex) {
            try {
                checkClosed();
                Util.checkNullParam(query);
                closeResultSequence();
                closeOrCacheExecutionContext();
                _cachedQuery = null;
                // Takes the connection's default static context and copies this expression's
                // settings into it, so the plan option is added to this query's context alone.
                StaticContext staticContext = ContextFactory.getDefaultStaticConext(_parentConnection.conn);
                _staticContext.copyToInternalContext(staticContext);
                int optionIx = StaticContext.OPTION_PLANEXPLAIN;
                if (planExplainProperties == null)
                    planExplainProperties = new Properties();
                // The option carries the plan properties, such as format and resourceLocation,
                // instead of a string value, which is left empty.
                OptionDecl optionDecl = new OptionDecl(OptionDecl.MEDIATOR, new QName("ellefen", StaticContext.getOptionNameFromIndex(optionIx), "http://www.datadirect.com/xquery"), "", planExplainProperties);
                staticContext.setOption(optionIx, optionDecl);
                _executionContext = ContextFactory.prepareQuery(_parentConnection.conn, query, false, staticContext);
                if (_bindings != null) {
                    _bindings.bindToExecutionContext(_executionContext);
                }
                _currentResultSequence =  startExecution();
                return _currentResultSequence;
            } catch (XQueryException e) {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    /**
     * Reads the whole stream into a string and delegates to explain(String); taking the same mutex
     * again there is allowed because Java monitors are re-entrant.
     */
    public XQResultSequence explain(InputStream query) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            Util.checkNullParam(query);
            try {
                return explain(Parser.readExpressionString(query));
            } catch (XQueryException e) {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }

    public XQResultSequence explain(Reader query) throws XQException {
        synchronized(_mutex) {
            checkClosed();
            Util.checkNullParam(query);
            try {
                return explain(Parser.readExpressionString(query));
            } catch (XQueryException e) {
                throw Util.createXQException(e, getExecutionContext());
            }
        }
    }


    /**
     * Neither setter checks for a closed expression; the value is stored under the "format" key
     * and takes effect on the next explain call.
     */
    public void setPlanFormat(String format) throws XQException {
        synchronized(_mutex) {
            Util.checkNullParam(format);
            if (planExplainProperties == null)
                planExplainProperties = new Properties();
            planExplainProperties.put("format", format);
        }
    }

    public void setResourceLocation(String resourceLocation)
            throws XQException {
        synchronized(_mutex) {
            Util.checkNullParam(resourceLocation);
            if (planExplainProperties == null)
                planExplainProperties = new Properties();
            planExplainProperties.put("resourceLocation", resourceLocation);
        }
    }

    
    /**
     * Once the current result has been read to the end, its execution context is closed or cached
     * right away instead of waiting for the next query.
     */
    void sequenceAtEnd() throws XQueryException {
        closeOrCacheExecutionContext();
    }
}

package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQSequence;
import com.qualabex.xquery.XQTypeException;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Abstract base class for the XQPreparedExpression and
 * XQExpression implementations. Provides all of the (real)
 * implementation functionality that is common to both
 * interfaces.
 *
 */
public abstract class DDXQAbstractExpression extends LegacyContext
{
    /**
     * Shared lock. Every public method runs inside it, so calls from different threads are
     * serialized.
     */
    protected Object mutex;
    protected DDXQConnection parentConnection;
    /** Execution context for this query. */
    protected ExecutionContext executionContext;

    /**
     * The result sequence that has been opened from this query
     * execution. It is closed before the execution context is
     * returned to the pool.
     */
    protected DDXQResultSequence currentResultSequence;

    /**
     * Bindings for this abstract expression instance.
     */
    protected DDXQBindings bindings;

    /**
     * Query string for this execution context.
     */
    protected String query;

    /**
     * Protected constructor.
     *
     * @param parent parent XQConnection
     * @param mutex context-wide mutex
     */
    protected DDXQAbstractExpression(final DDXQConnection parent,
                                     final Object mutex)
    {
        super(parent);
        this.mutex = mutex;
        this.parentConnection = parent;
    }

    /**
     * The early return still passes through finally, so doClose runs on every call, including
     * repeat calls.
     */
    public void close() throws XQException
    {
        synchronized (mutex) {
            try {
                if (isClosed) return;
                // Contexts are cached (if caching is enabled), so we
                // don't typically need to do any real work to close
                // them.  Instead, we need to return them to the cache
                // (or close them if there is no cache).
                if (executionContext != null) {
                    // A context is present only after a query has been prepared.
                    closeOrCacheExecutionContext();
                }
                // Dropped so that later binds start from a fresh DDXQBindings.
                bindings = null;
            } catch (XQueryException xqe) {
                // The conversion happens first, but doClose still runs before the exception leaves
                // this method.
                throw LegacyUtil.XQException(xqe);
            } finally {
                doClose();
            }
        }
    }

    public final void cancel() throws XQException
    {
        // Throws if closed, and otherwise does nothing.
        synchronized (mutex) {
            checkClosed();
            // Nothing to cancel.
        }
    }

    public final int getQueryTimeout() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            // No timeout is applied; zero means no limit.
            return 0;
        }
    }

    public final void setQueryTimeout(int seconds) throws XQException
    {
        // Any value is accepted, including negative ones, and it has no effect.
        synchronized (mutex) {
            checkClosed();
            // The timeout is ignored.
        }
    }

    public final void bindBase64Binary(QName varname,
                                       byte[] value)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                LegacyUtil.checkNullParamThrowXQTypeException(value);
                // Bindings are created lazily on the first successful argument check. Each bind
                // method follows the same order: closed check, null checks, then create.
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindBase64Binary(
                    LegacyUtil.createQName(varname), value);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindBoolean(QName varname, boolean value)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindBoolean(
                    LegacyUtil.createQName(varname), value);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindByte(QName varname, byte value)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindByte(
                    LegacyUtil.createQName(varname), value);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindContextItem(XQItem contextitem)
    {
        // Always throws, even when the expression is closed.
        synchronized (mutex) {
            throw LegacyUtil.unsupportedOperation();
        }
    }

    public final void bindDouble(QName varname, double value)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindDouble(
                    LegacyUtil.createQName(varname), value);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindDecimal(QName varname, BigDecimal value)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                LegacyUtil.checkNullParamThrowXQTypeException(value);
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindDecimal(
                    LegacyUtil.createQName(varname), value);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindFloat(QName varname, float value)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindFloat(
                    LegacyUtil.createQName(varname), value);
            }  catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindHexBinary(QName varname, byte[] value)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                LegacyUtil.checkNullParamThrowXQTypeException(value);
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindHexBinary(
                    LegacyUtil.createQName(varname), value);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindInt(QName varname, int value)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindInt(LegacyUtil.createQName(varname), value);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindItem(QName varname, XQItem item)
        throws XQTypeException
    {
        synchronized (mutex) {
            checkClosedThrowXQTypeException();

            // Argument check
            LegacyUtil.checkNullParamThrowXQTypeException(varname);
            LegacyUtil.checkNullParamThrowXQTypeException(item);
            // Only items from this implementation can be bound. Any other XQItem is rejected with
            // XQJ0016.
            if (!(item instanceof DDXQResultItem)) {
                throw LegacyUtil.XQTypeException("XQJ0016");
            }

            if (bindings == null) {
                bindings = new DDXQBindings();
            }
            try {
                // Convert QName and get the item type
                com.qualabex.xquery.expr.QName varqname =
                    LegacyUtil.createQName(varname);
                XQItemType it = item.getItemType();

                // Items of kind 7 are bound with their built-in type,
                // all others with type -2.
                DDXQItemType ours = (DDXQItemType)it;
                bindings.bindItem(
                    varqname, item.getObject(),
                    (ours.getKind() == Constants.ITEMKIND_ATOMIC)?
                    ours.getBuiltInType(): -2);
            } catch (XQException xqe) {
                throw LegacyUtil.XQTypeException("XQJ0015", xqe);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindLexicalValue(
        QName varname, String value, XQItemType type)
        throws XQTypeException
    {
        synchronized (mutex) {
            checkClosedThrowXQTypeException();

            // Argument check
            LegacyUtil.checkNullParamThrowXQTypeException(varname);
            LegacyUtil.checkNullParamThrowXQTypeException(value);
            LegacyUtil.checkNullParamThrowXQTypeException(type);

            // NOTE:  Not yet implemented...
            throw LegacyUtil.unsupportedOperation();
        }
    }

    public final void bindLong(QName varname, long value)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindLong(
                    LegacyUtil.createQName(varname), value);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindNode(QName varname, Node node)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                LegacyUtil.checkNullParamThrowXQTypeException(node);
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindNode(
                    LegacyUtil.createQName(varname), node);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindSequence(QName varname, XQSequence seq)
        throws XQTypeException
    {
        synchronized (mutex) {
            checkClosedThrowXQTypeException();

            // Argument check
            LegacyUtil.checkNullParamThrowXQTypeException(varname);
            LegacyUtil.checkNullParamThrowXQTypeException(seq);

            try {
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                // Convert QName
                com.qualabex.xquery.expr.QName varqname =
                    LegacyUtil.createQName(varname);
                // The variable is registered before any item is added, so an empty sequence binds
                // as an empty value.
                bindings.bindSequence(varqname);
                // Items of kind 7 are bound by their internal item,
                // all others by their object value.

                if (!(seq instanceof DDXQResultSequence)) {
                    while (seq.next()) {
                        DDXQResultItem item;
                        try {
                            item = (DDXQResultItem)seq.getItem();
                        } catch (ClassCastException cce) {
                            throw LegacyUtil.XQTypeException("XQJ0016");
                        }
                        DDXQItemType itemType =
                            (DDXQItemType)item.getItemType();
                        if (itemType.getKind() == Constants.ITEMKIND_ATOMIC) {
                            bindings.addItemToSequence(
                                varqname, item.getInternalItem());
                        } else {
                            bindings.addItem(
                                varqname, item.getObject(), -2);
                        }
                    }
                } else {
                    // A result sequence is read at its current position, without building a
                    // separate item object for each entry.
                    DDXQResultSequence ddxqSeq = (DDXQResultSequence)seq;
                    while (seq.next()) {
                        DDXQItemType itemType =
                            (DDXQItemType)seq.getItemType();
                        if (itemType.getKind() == Constants.ITEMKIND_ATOMIC) {
                            bindings.addItemToSequence(
                                varqname, ddxqSeq.getInternalItem());
                        } else {
                            bindings.addItem(varqname, ddxqSeq.
                                             getObject(), -2);
                        }
                    }
                }
            } catch (XQException xqe) {
                throw LegacyUtil.XQTypeException("XQJ0015", xqe);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindString(QName varname, String value)
        throws XQTypeException
    {
        synchronized (mutex) {
            try {
                checkClosedThrowXQTypeException();

                // Argument check
                LegacyUtil.checkNullParamThrowXQTypeException(varname);
                LegacyUtil.checkNullParamThrowXQTypeException(value);
                if (bindings == null) {
                    bindings = new DDXQBindings();
                }
                bindings.bindString(
                    LegacyUtil.createQName(varname), value);
            } catch (XQueryException xqe) {
                throw LegacyUtil.XQTypeException(xqe);
            }
        }
    }

    public final void bindTime(QName varname, Time value)
        throws XQTypeException
    {
        synchronized (mutex) {
            // Only the closed state is checked. Null arguments are not checked before the
            // unsupported error.
            checkClosedThrowXQTypeException();

            // NOTE:  Not supported.
            throw LegacyUtil.unsupportedOperation();
        }
    }

    public final void bindTimestamp(QName varname, Timestamp value)
        throws XQTypeException
    {
        synchronized (mutex) {
            checkClosedThrowXQTypeException();

            // NOTE:  Not supported.
            throw LegacyUtil.unsupportedOperation();
        }
    }

    public final void bindNotation(QName varname, String value)
        throws XQTypeException
    {
        synchronized (mutex) {
            checkClosedThrowXQTypeException();

            // Notations are not supported.
            throw LegacyUtil.unsupportedOperation();
        }
    }

    public final void bindURI(QName varname, URI value)
        throws XQTypeException
    {
        synchronized (mutex) {
            checkClosedThrowXQTypeException();

            // NOTE:  Not supported.
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * Not supported; always throws.
     */
    public final TimeZone getImplicitTimeZone()
    {
        synchronized (mutex) {
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * Not supported; always throws.
     *
     * @param implicitTimeZone Required implicit timezone
     */
    public final void setImplicitTimeZone(TimeZone implicitTimeZone)
    {
        synchronized (mutex) {
            throw LegacyUtil.unsupportedOperation();
        }
    }

    /**
     * Creates or retrieves from cache an execution context.
     *
     * <P>
     * This method is called whenever we would normally be compiling
     * a new query statement for execution. If caching is enabled, then
     * it is possible that we can extract (checkout) an execution context
     * from the cache for the specified query string.
     * </P>
     *
     * @param query query to be prepared
     * @exception XQueryException in the event anything goes wrong
     *            while preparing the query
     */
    protected void createOrGetExecutionContext(String query)
        throws XQueryException
    {
        createOrGetExecutionContext(query, false);
    }

    /**
     * Creates or retrieves from cache an execution context.
     *
     * @param query query to be prepared
     * @param execOnce flag indicating whether this query should
     *        be compiled for execution once. It is ignored when
     *        query pooling is enabled.
     * @exception XQueryException in the event anything goes wrong
     *            while preparing the query
     */
    protected void createOrGetExecutionContext(String query, boolean execOnce)
        throws XQueryException
    {
        // Only one context per expression at a time. The previous one must go through
        // closeOrCacheExecutionContext first.
        assert this.executionContext == null;

        // Caching enabled?
        int maxPooledQueries = parentConnection.getMaxPooledQueries();
        if (maxPooledQueries > 0) {
            // Yes.. attempt to obtain from pool
            LegacyPool xqueryPool = parentConnection.getXQueryPool();
            // Keyed by the query string. When nothing is pooled, the lookup yields null and the
            // query is prepared below. query is stored only here, because only the pooling path in
            // closeOrCacheExecutionContext needs it.
            this.executionContext = xqueryPool.get(query);
            this.query = query;

            // Pooled contexts are reused with new variable bindings.
            execOnce = false;
        }

        // We have no statement, so create one
        if (this.executionContext == null) {
            // Reached on a pool miss or when pooling is disabled (max pooled queries of 0 or
            // less).
            this.executionContext =
                ContextFactory.prepareQuery(
                    parentConnection.conn, query, execOnce);
        }
    }

    /**
     * Closes and/or caches the execution context associated
     * with the object.
     *
     * <P>
     * This method is called whenever a Context is closed and
     * is responsible for disposing of <tt>this.executionContext</tt>.
     * If caching is enabled, the object is checked back into
     * the cache for reuse.
     * </P>
     *
     * @exception XQueryException in the event anything goes wrong
     *            while closing or caching the context
     * @exception XQException if the result sequence can't be
     *            closed
     */
    protected void closeOrCacheExecutionContext()
        throws XQueryException, XQException
    {
        assert this.executionContext != null;

        // If this query is suitable for caching, then we
        // need to extract state and return it to the pool.
        int maxPooledQueries = parentConnection.getMaxPooledQueries();
        // The check must give the same answer as in createOrGetExecutionContext, or query may be
        // unset when the context is pooled.
        if (maxPooledQueries > 0) {
            // If there is an active output stream from this
            // expression, we have to manually close it.
            if (this.currentResultSequence != null) {
                // The open result stream is closed here before the context goes back to the pool
                // for reuse.
                this.currentResultSequence.close();
                this.currentResultSequence = null;
            }

            assert this.query != null;

            LegacyPool xqueryPool =
                parentConnection.getXQueryPool();
            // Cleared so the next expression that checks out this context does not see these
            // values.
            executionContext.clearExternalVariableBindings();
            xqueryPool.add(query, executionContext);
        } else {
            this.executionContext.close();
        }
        // Reset so the assert in createOrGetExecutionContext holds on the next prepare.
        this.executionContext = null;

    }
}

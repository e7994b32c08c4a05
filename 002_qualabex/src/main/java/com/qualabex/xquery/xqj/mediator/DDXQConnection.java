package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.ExtEmbeddedConnection;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.XQCachedItem;
import com.qualabex.xquery.XQCachedSequence;
import com.qualabex.xquery.XQCommonHandler;
import com.qualabex.xquery.XQConnection;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQExpression;
import com.qualabex.xquery.XQItem;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQMetaData;
import com.qualabex.xquery.XQPreparedExpression;
import com.qualabex.xquery.XQSequence;
import com.qualabex.xquery.XQSequenceType;
import com.qualabex.xquery.XQTypeException;
import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.util.XQueryException;

import java.io.Reader;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * A connection of the early XQJ API. It opens an engine session (MediatorConnection) from a
 * snapshot of the data source's configuration, answers the static context from the engine's
 * default static context, and makes the expressions, which run their queries on the session. The
 * licence is checked by the engine when a query is prepared; unlock passes a key on to it.
 * <p>
 * Like the data source, the connection makes no items, sequences or types, and takes no bindings,
 * handler or implicit time zone of its own: those members throw UnsupportedOperationException.
 */
public class DDXQConnection extends LegacyContext implements XQConnection, ExtEmbeddedConnection
{
    /** The engine session. Expressions prepare and run their queries on it. */
    public MediatorConnection conn;

    /** Shared by the expressions and result sequences of this connection. */
    private final Object mutex = new Object();

    /** 0 turns query pooling off; otherwise the size of the pool. */
    private final int maxPooledQueries;
    private LegacyPool xqueryPool;

    /** The defaults of the engine's static context, as queries are prepared with them. */
    private StaticContext.ModuleProperties moduleDefaults;

    /** The user of the first JDBC connection, or null; reported by the metadata. */
    private final String userName;

    /** 1 hold cursors over commit, 2 close cursors at commit. */
    private int holdability = 1;
    /** 1 forward only, 2 scrollable; result sequences take it when their query runs. */
    private int scrollability = 1;

    /** The open expressions and result sequences; the keys are weak, the values unused. */
    private WeakHashMap children = new WeakHashMap();

    /**
     * Connects the engine session. A session that connected is closed again when the static
     * context can't be built.
     */
    DDXQConnection(MediatorConfig configuration) throws XQException
    {
        super(null);
        maxPooledQueries = configuration.getMaxPooledQueries();
        String user = null;
        for (Iterator it = configuration.getSqlAdaptersConfig().iterator(); it.hasNext();) {
            SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig) it.next();
            if (sqlAdapterConfig != null) {
                user = sqlAdapterConfig.getUser();
                break;
            }
        }
        userName = user;
        boolean connected = false;
        try {
            conn = new MediatorConnection(configuration);
            conn.connect();
            connected = true;
            moduleDefaults = ContextFactory.getDefaultStaticConext(conn).getModuleDefaults();
        } catch (XQueryException e) {
            if (connected) {
                try {
                    conn.close();
                } catch (XQueryException ex) {
                    // the caller is interested in the error that stopped the connection
                }
            }
            throw LegacyUtil.XQException(e);
        }
        if (maxPooledQueries > 0) {
            xqueryPool = new LegacyPool(maxPooledQueries);
        }
    }

    protected String getClosedErrorIdentifier()
    {
        return "XQJ0001";
    }

    int getMaxPooledQueries()
    {
        return maxPooledQueries;
    }

    LegacyPool getXQueryPool()
    {
        return xqueryPool;
    }

    void addChild(LegacyContext child)
    {
        synchronized (mutex) {
            children.put(child, null);
        }
    }

    void removeChild(LegacyContext child)
    {
        synchronized (mutex) {
            children.remove(child);
        }
    }

    /**
     * Closes the expressions and result sequences, then the pooled queries and the engine
     * session. The connection ends up closed even if a step fails; the first error is thrown
     * after. A second close does nothing.
     */
    public void close() throws XQException
    {
        synchronized (mutex) {
            if (isClosed) {
                return;
            }
            XQException error = null;
            // Copied first, because each close removes the child from the map.
            Object[] open = children.keySet().toArray();
            for (int i = 0; i < open.length; i++) {
                try {
                    ((LegacyContext) open[i]).close();
                } catch (XQException e) {
                    if (error == null) {
                        error = e;
                    }
                }
            }
            doClose();
            try {
                if (xqueryPool != null) {
                    xqueryPool.clear();
                }
            } catch (XQueryException e) {
                if (error == null) {
                    error = LegacyUtil.XQException(e);
                }
            }
            try {
                conn.close();
            } catch (XQueryException e) {
                if (error == null) {
                    error = LegacyUtil.XQException(e);
                }
            }
            xqueryPool = null;
            if (error != null) {
                throw error;
            }
        }
    }

    /**
     * Hands the key to the engine session, which gives it to the licence and to every JDBC
     * connection. Ignored once the connection is closed.
     */
    public void unlock(String password)
    {
        synchronized (mutex) {
            if (!isClosed) {
                conn.unlock(password);
            }
        }
    }

    public void commit() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            try {
                conn.commit();
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public void rollback() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            try {
                conn.rollback();
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public XQExpression createExpression() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            return new DDXQExpression(this, mutex);
        }
    }

    /**
     * The query is prepared here, so syntax and static errors are reported by this call.
     */
    public XQPreparedExpression prepareExpression(String xquery) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(xquery);
            try {
                return new DDXQPreparedExpression(this, xquery, mutex);
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public XQPreparedExpression prepareExpression(Reader xquery) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(xquery);
            try {
                return new DDXQPreparedExpression(this, Parser.readExpressionString(xquery), mutex);
            } catch (XQueryException e) {
                throw LegacyUtil.XQException(e);
            }
        }
    }

    public XQMetaData getMetaData() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            return new DDXQMetaData(this, userName);
        }
    }

    /**
     * No metadata properties are defined.
     */
    public String[] getSupportedMetaDataPropertyNames() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            return new String[0];
        }
    }

    /**
     * No metadata properties are defined, so every name is unknown (XQJ0018).
     */
    public String getMetaDataProperty(String key) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            LegacyUtil.checkNullParam(key);
            throw LegacyUtil.XQException("XQJ0018", new String[] { key });
        }
    }

    public int getHoldability() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            return holdability;
        }
    }

    public void setHoldability(int holdability) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            if (holdability != 1 && holdability != 2) {
                throw LegacyUtil.XQException("XQJ0039");
            }
            this.holdability = holdability;
        }
    }

    public int getScrollability() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            return scrollability;
        }
    }

    /**
     * Applies to the queries run afterwards.
     */
    public void setScrollability(int scrollability) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            if (scrollability != 1 && scrollability != 2) {
                throw LegacyUtil.XQException("XQJ0041");
            }
            this.scrollability = scrollability;
        }
    }

    /**
     * Results are read only (1).
     */
    public int getUpdatability() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            return 1;
        }
    }

    /**
     * Only read-only results (1) are made; updatable ones (2) are refused with XQJ0019.
     */
    public void setUpdatability(int updatability) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            if (updatability == 2) {
                throw LegacyUtil.XQException("XQJ0019");
            }
            if (updatability != 1) {
                throw LegacyUtil.XQException("XQJ0042");
            }
        }
    }

    /**
     * The query language is XQuery (1).
     */
    public int getQueryLanguageTypeAndVersion() throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            return 1;
        }
    }

    /**
     * Only XQuery (1) is accepted; XQueryX (2) is refused with XQJ0003.
     */
    public void setQueryLanguageAndVersion(int langType) throws XQException
    {
        synchronized (mutex) {
            checkClosed();
            if (langType == 2) {
                throw LegacyUtil.XQException("XQJ0003");
            }
            if (langType != 1) {
                throw LegacyUtil.XQException("XQJ0040");
            }
        }
    }

    public void setCommonHandler(XQCommonHandler hdlr) throws XQException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    //
    // XQStaticContext: the engine's default static context
    //

    public String getBaseURI()
    {
        return moduleDefaults.getBaseURI();
    }

    /**
     * The engine names collations by URI; the integer code has no counterpart.
     */
    public int getDefaultCollation()
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public String getDefaultElementTypeNamespace()
    {
        String uri = moduleDefaults.getDefaultElementTypeNamespace();
        return (uri == null) ? "" : uri;
    }

    public String getDefaultFunctionNamespace()
    {
        String uri = moduleDefaults.getDefaultFunctionNamespace();
        return (uri == null) ? "" : uri;
    }

    /**
     * The engine's revalidation mode: 2200 lax (1), 2201 strict (2), 2202 skip (3).
     */
    public int getDefaultValidationMode()
    {
        return moduleDefaults.getRevalidationMode() - 2199;
    }

    /**
     * The engine's boundary-space policy: 2000 preserve (1), 2001 strip (2).
     */
    public int getDefaultXMLSpacePolicy()
    {
        return moduleDefaults.getBoundarySpacePolicy() - 1999;
    }

    public String[] getInScopeNamespacePrefixes()
    {
        ArrayList prefixes = new ArrayList();
        for (Iterator it = moduleDefaults.getNamespacePrefixes(true, false); it.hasNext();) {
            prefixes.add(it.next());
        }
        return (String[]) prefixes.toArray(new String[prefixes.size()]);
    }

    public String getNamespaceURI(String prefix)
    {
        return moduleDefaults.getNamespaceURI(prefix);
    }

    /**
     * The default static context declares no variables.
     */
    public QName[] getStaticInScopeVariableNames()
    {
        return new QName[0];
    }

    /**
     * The default static context declares no variables, so no name has a type.
     */
    public XQSequenceType getStaticInScopeVariableType(QName varname)
    {
        return null;
    }

    //
    // XQDataFactory and XQDynamicContext: not supported on the connection, as on the data source
    //

    public XQCachedSequence createCachedSequence()
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedSequence createCachedSequence(XQSequenceType seqtype)
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItem(XQItem item) throws XQException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItemFromByte(byte[] bytes, XQItemType type) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItemFromDate(Calendar date, XQItemType type) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItemFromInt(int intval, XQItemType type) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItemFromLong(long longval, XQItemType type) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQCachedItem createItemFromString(String strval, XQItemType type) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQItemType createItemType(int itemtype, QName nodename, QName[] context_path,
                                     boolean firstQNameIsType, boolean nillable) throws XQException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQItemType createItemType(int itemtype, QName nodename, QName typename,
                                     boolean nillable) throws XQException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQSequenceType createSequenceType(QName name, int occurence)
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public XQSequenceType createSequenceType(XQItemType item, int occurence)
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindBase64Binary(QName varname, byte[] value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindBoolean(QName varname, boolean value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindByte(QName varname, byte value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindContextItem(XQItem contextitem)
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindDecimal(QName varname, BigDecimal value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindDouble(QName varname, double value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindFloat(QName varname, float value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindHexBinary(QName varname, byte[] value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindInt(QName varname, int value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindItem(QName varname, XQItem item) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindLexicalValue(QName varname, String value, XQItemType type) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindLong(QName varname, long value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindNode(QName varname, Node node) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindNotation(QName varname, String value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindSequence(QName varname, XQSequence seq) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindString(QName varname, String value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindTime(QName varname, Time value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindTimestamp(QName varname, Timestamp value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void bindURI(QName varname, URI value) throws XQTypeException
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public TimeZone getImplicitTimeZone()
    {
        throw LegacyUtil.unsupportedOperation();
    }

    public void setImplicitTimeZone(TimeZone implicitTimeZone)
    {
        throw LegacyUtil.unsupportedOperation();
    }
}

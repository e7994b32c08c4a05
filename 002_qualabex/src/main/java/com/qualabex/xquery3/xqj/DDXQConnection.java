package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.mediator.ContextFactory;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.ExtEmbeddedConnection;
import com.qualabex.xquery3.ExtPooledConnection;
import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQExpression;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQMetaData;
import com.qualabex.xquery3.XQPreparedExpression;
import com.qualabex.xquery3.XQSequence;
import com.qualabex.xquery3.XQSequenceType;
import com.qualabex.xquery3.XQStaticContext;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.XMLReader;

/**
 * The connection of the draft XQJ API. It opens an engine session (MediatorConnection) from a
 * snapshot of the data source's configuration and holds the connection's static context, the query
 * pool and the object model factory used for items made outside a query. Expressions and prepared
 * expressions are its children: they share its mutex, and closing the connection closes them. The
 * licence is checked by the engine when a query is prepared; unlock passes a key on to it.
 * Documents are made from their content alone, and a few metadata values can also be read by
 * property name.
 */
public class DDXQConnection
  extends AbstractContext
  implements XQConnection,
             ExtPooledConnection,
             ExtEmbeddedConnection
{
  /** The engine session. Expressions prepare and run their queries on it.
   */
  public MediatorConnection conn;

  /** Shared by every expression and result sequence of this connection, since they all work on
   * the same engine session.
   */
  private final Object _mutex = new Object();

  /** The static context given to new expressions. Expressions get their own copy.
   */
  private DDXQStaticContext _staticContext;

  /** 0 turns query pooling off; otherwise the size of _xqueryPool.
   */
  private final int _maxPooledQueries;

  private XQueryPool _xqueryPool;

  /** Created on first use, for items made through the data factory and for bindings.
   */
  private ObjectModelFactory _omFactory;

  /** The user of the first JDBC connection, or null; reported by the metadata.
   */
  private final String _userName;

  private DDXQMetaData _metaData;

  /** The names getMetaDataProperty answers to, matched without regard to case. Each is the
   * XQMetaData method that reports the value, without its "get".
   */
  private static final String[] METADATA_PROPERTIES = {
    "productName",
    "productVersion",
    "productMajorVersion",
    "productMinorVersion",
    "xqjVersion",
    "xqjMajorVersion",
    "xqjMinorVersion",
    "userName",
    "maxExpressionLength",
    "maxUserNameLength"
  };

  /** Set by a pool; a pooled connection is closed only through closeUnconditionally.
   */
  private boolean _isPooled = false;

  /** The open expressions. The keys are weak, as in DDXQAbstractSequence, so an expression that is
   * dropped without being closed does not stay here; the values are unused.
   */
  private WeakHashMap children;

  /**
   * Connects the engine session. A failure to connect or to build the default static context is
   * reported as an XQException, and a session that did connect is closed again.
   */
  DDXQConnection(MediatorConfig configuration)
    throws XQException
  {
    super(null);
    _maxPooledQueries = configuration.getMaxPooledQueries();
    String userName = null;
    for (Iterator it = configuration.getSqlAdaptersConfig().iterator(); it.hasNext();)
    {
      SqlAdapterConfig sqlAdapterConfig = (SqlAdapterConfig)it.next();
      if (sqlAdapterConfig != null)
      {
        userName = sqlAdapterConfig.getUser();
        break;
      }
    }
    _userName = userName;
    boolean connected = false;
    try
    {
      conn = new MediatorConnection(configuration);
      conn.connect();
      connected = true;
      _staticContext = new DDXQStaticContext(ContextFactory.getDefaultStaticConext(conn));
    }
    catch (XQueryException e)
    {
      if (connected)
      {
        try
        {
          conn.close();
        }
        catch (XQueryException ex)
        {
          // the caller is interested in the error that stopped the connection
        }
      }
      throw Util.createXQException(e, null);
    }
    if (_maxPooledQueries > 0)
    {
      _xqueryPool = new XQueryPool(_maxPooledQueries);
    }
  }

  protected String getClosedErrorIdentifier()
  {
    return "XQJ0001";
  }

  //
  // Members the expressions and bindings use
  //

  int getMaxPooledQueries()
  {
    return _maxPooledQueries;
  }

  XQueryPool getXQueryPool()
  {
    return _xqueryPool;
  }

  /**
   * A factory over a read-only configuration: each item it builds gets a tree of its own.
   */
  ObjectModelFactory getOMFactory()
  {
    synchronized (_mutex)
    {
      if (_omFactory == null)
      {
        _omFactory = ObjectModelFactory.createObjectModelFactory(new Controller(ObjectModelFactory.MakeConfiguration(true)));
      }
      return _omFactory;
    }
  }

  //
  // Children: several expressions may be open at once
  //

  protected void addChild(AbstractContext child)
  {
    if (children == null)
    {
      children = new WeakHashMap();
    }
    children.put(child, null);
  }

  public void removeChild(AbstractContext child)
  {
    if (children != null)
    {
      children.remove(child);
    }
  }

  public void doClose(boolean removeIt)
  {
    if (isClosed)
    {
      return;
    }
    isClosed = true;
    if (children != null)
    {
      Iterator it = children.keySet().iterator();
      while (it.hasNext())
      {
        AbstractContext ctx = (AbstractContext)it.next();
        ctx.doClose(false);
        it.remove();
      }
      children = null;
    }
  }

  //
  // XQConnection
  //

  /**
   * A second close does nothing. A pooled connection refuses with XQJ0035: its pool closes it.
   */
  public void close()
    throws XQException
  {
    synchronized (_mutex)
    {
      if (isClosed)
      {
        return;
      }
      if (_isPooled)
      {
        throw Util.createXQException("XQJ0035");
      }
      closeUnconditionally();
    }
  }

  /**
   * Closes the open expressions, which ends their result sequences, then the engine session. The
   * connection ends up closed even if one of these steps fails; the first error is thrown after.
   */
  public void closeUnconditionally()
    throws XQException
  {
    synchronized (_mutex)
    {
      if (isClosed)
      {
        return;
      }
      XQException error = null;
      if (children != null)
      {
        // Copied first, because each close removes the expression from the map.
        Object[] open = children.keySet().toArray();
        for (int i = 0; i < open.length; i++)
        {
          try
          {
            ((DDXQAbstractExpression)open[i]).close();
          }
          catch (XQException e)
          {
            if (error == null)
            {
              error = e;
            }
          }
        }
      }
      doClose(true);
      try
      {
        conn.close();
      }
      catch (XQueryException e)
      {
        if (error == null)
        {
          error = Util.createXQException(e, null);
        }
      }
      _xqueryPool = null;
      _omFactory = null;
      _metaData = null;
      if (error != null)
      {
        throw error;
      }
    }
  }

  public void setConnectionPooled(boolean isPooled)
  {
    _isPooled = isPooled;
  }

  /**
   * Hands the key to the engine session, which gives it to the licence and to every JDBC
   * connection. Ignored once the connection is closed.
   */
  public void unlock(String resourcePath)
  {
    synchronized (_mutex)
    {
      if (!isClosed)
      {
        conn.unlock(resourcePath);
      }
    }
  }

  public void setAutoCommit(boolean autoCommit)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      try
      {
        conn.setAutoCommit(autoCommit);
      }
      catch (XQueryException e)
      {
        throw Util.createXQException(e, null);
      }
    }
  }

  public boolean getAutoCommit()
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      try
      {
        return conn.getAutoCommit();
      }
      catch (XQueryException e)
      {
        throw Util.createXQException(e, null);
      }
    }
  }

  /**
   * Not allowed in auto-commit mode (XQJ0076).
   */
  public void commit()
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      try
      {
        if (conn.getAutoCommit())
        {
          throw Util.createXQException("XQJ0076");
        }
        conn.commit();
      }
      catch (XQueryException e)
      {
        throw Util.createXQException(e, null);
      }
    }
  }

  /**
   * Not allowed in auto-commit mode (XQJ0076).
   */
  public void rollback()
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      try
      {
        if (conn.getAutoCommit())
        {
          throw Util.createXQException("XQJ0076");
        }
        conn.rollback();
      }
      catch (XQueryException e)
      {
        throw Util.createXQException(e, null);
      }
    }
  }

  public XQExpression createExpression()
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      return new DDXQExpression(this, new DDXQStaticContext(_staticContext), _mutex);
    }
  }

  public XQExpression createExpression(XQStaticContext properties)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(properties);
      return new DDXQExpression(this, new DDXQStaticContext(properties), _mutex);
    }
  }

  public XQMetaData getMetaData()
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      if (_metaData == null)
      {
        _metaData = new DDXQMetaData(this, _userName);
      }
      return _metaData;
    }
  }

  /**
   * Returns the metadata value named by key as a string, or null for a name that is not one of
   * getSupportedMetaDataPropertyNames.
   */
  public String getMetaDataProperty(String key)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(key);
      XQMetaData metaData = getMetaData();
      if (key.equalsIgnoreCase("productName"))
      {
        return metaData.getProductName();
      }
      else if (key.equalsIgnoreCase("productVersion"))
      {
        return metaData.getProductVersion();
      }
      else if (key.equalsIgnoreCase("productMajorVersion"))
      {
        return Integer.toString(metaData.getProductMajorVersion());
      }
      else if (key.equalsIgnoreCase("productMinorVersion"))
      {
        return Integer.toString(metaData.getProductMinorVersion());
      }
      else if (key.equalsIgnoreCase("xqjVersion"))
      {
        return metaData.getXQJVersion();
      }
      else if (key.equalsIgnoreCase("xqjMajorVersion"))
      {
        return Integer.toString(metaData.getXQJMajorVersion());
      }
      else if (key.equalsIgnoreCase("xqjMinorVersion"))
      {
        return Integer.toString(metaData.getXQJMinorVersion());
      }
      else if (key.equalsIgnoreCase("userName"))
      {
        return metaData.getUserName();
      }
      else if (key.equalsIgnoreCase("maxExpressionLength"))
      {
        return Integer.toString(metaData.getMaxExpressionLength());
      }
      else if (key.equalsIgnoreCase("maxUserNameLength"))
      {
        return Integer.toString(metaData.getMaxUserNameLength());
      }
      return null;
    }
  }

  /**
   * A copy, so the caller may change it.
   */
  public String[] getSupportedMetaDataPropertyNames()
    throws XQException
  {
    checkClosed();
    return METADATA_PROPERTIES.clone();
  }

  public XQPreparedExpression prepareExpression(String xquery)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(xquery);
      return prepare(xquery, _staticContext);
    }
  }

  public XQPreparedExpression prepareExpression(String xquery,
                                                XQStaticContext properties)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(xquery);
      Util.checkNullParam(properties);
      return prepare(xquery, properties);
    }
  }

  public XQPreparedExpression prepareExpression(Reader xquery)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(xquery);
      return prepare(readQuery(xquery), _staticContext);
    }
  }

  public XQPreparedExpression prepareExpression(Reader xquery,
                                                XQStaticContext properties)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(xquery);
      Util.checkNullParam(properties);
      return prepare(readQuery(xquery), properties);
    }
  }

  public XQPreparedExpression prepareExpression(InputStream xquery)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(xquery);
      return prepare(readQuery(xquery), _staticContext);
    }
  }

  public XQPreparedExpression prepareExpression(InputStream xquery,
                                                XQStaticContext properties)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(xquery);
      Util.checkNullParam(properties);
      return prepare(readQuery(xquery), properties);
    }
  }

  /**
   * Returns a copy; changes reach the connection only through setStaticContext.
   */
  public XQStaticContext getStaticContext()
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      return new DDXQStaticContext(_staticContext);
    }
  }

  /**
   * Applies to expressions created afterwards; open expressions keep their static context.
   */
  public void setStaticContext(XQStaticContext properties)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(properties);
      _staticContext = new DDXQStaticContext(properties);
    }
  }

  //
  // XQDataFactory: items
  //

  public XQItem createItemFromAtomicValue(String value,
                                          XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(value);
      return new DDXQItem(DDXQDataFactory.createItemFromAtomicValue(value, type));
    }
  }

  public XQItem createItemFromString(String value,
                                     XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(value);
      return new DDXQItem(DDXQDataFactory.createItemFromString(getOMFactory(), value, type));
    }
  }

  /**
   * The string is the document text.
   */
  public XQItem createItemFromDocument(String value)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(value);
      return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), value, documentType()));
    }
  }

  public XQItem createItemFromDocument(Reader value)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(value);
      return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), value, documentType()));
    }
  }

  public XQItem createItemFromDocument(InputStream value)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(value);
      return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), value, documentType()));
    }
  }

  public XQItem createItemFromDocument(XMLStreamReader value)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(value);
      return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), value, documentType()));
    }
  }

  /**
   * The reader is parsed with its own settings.
   */
  public XQItem createItemFromDocument(XMLReader value)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(value);
      return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), value, documentType()));
    }
  }

  public XQItem createItemFromDocument(Source value)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Source source = DDXQDataFactory.validateSource(value);
      return new DDXQItem(DDXQDataFactory.createItemFromDocument(getOMFactory(), source, documentType()));
    }
  }

  public XQItem createItemFromObject(Object value,
                                     XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(value);
      return new DDXQItem(DDXQDataFactory.createItemFromObject(getOMFactory(), value, type));
    }
  }

  public XQItem createItemFromBoolean(boolean value,
                                      XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      return new DDXQItem(DDXQDataFactory.createItemFromBoolean(value, type));
    }
  }

  public XQItem createItemFromByte(byte value,
                                   XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      return new DDXQItem(DDXQDataFactory.createItemFromByte(value, type));
    }
  }

  public XQItem createItemFromDouble(double value,
                                     XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      return new DDXQItem(DDXQDataFactory.createItemFromDouble(value, type));
    }
  }

  public XQItem createItemFromFloat(float value,
                                    XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      return new DDXQItem(DDXQDataFactory.createItemFromFloat(value, type));
    }
  }

  public XQItem createItemFromInt(int value,
                                  XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      return new DDXQItem(DDXQDataFactory.createItemFromInt(value, type));
    }
  }

  public XQItem createItemFromLong(long value,
                                   XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      return new DDXQItem(DDXQDataFactory.createItemFromLong(value, type));
    }
  }

  /**
   * The node is checked against the type first, as bindNode does.
   */
  public XQItem createItemFromNode(Node value,
                                   XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(value);
      DDXQDataFactory.checkConversionRuleForNode(value, type);
      return new DDXQItem(DDXQDataFactory.createItemFromNode(getOMFactory(), value, type));
    }
  }

  public XQItem createItemFromShort(short value,
                                    XQItemType type)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      return new DDXQItem(DDXQDataFactory.createItemFromShort(value, type));
    }
  }

  /**
   * Copies the item; a closed item is refused with XQJ0095.
   */
  public XQItem createItem(XQItem item)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      return new DDXQItem(copyItem(item));
    }
  }

  //
  // XQDataFactory: sequences
  //

  /**
   * Copies the items of s from its current position on, the current item included, into a new
   * scrollable sequence; s ends up after its last item. A closed s is refused with XQJ0023.
   */
  public XQSequence createSequence(XQSequence s)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(s);
      if (s.isClosed())
      {
        throw Util.createXQException("XQJ0023");
      }
      ArrayList items = new ArrayList();
      if (s.isOnItem())
      {
        items.add(new DDXQItem(copyItem(s.getItem())));
      }
      while (s.next())
      {
        items.add(new DDXQItem(copyItem(s.getItem())));
      }
      return new DDXQSequence(items);
    }
  }

  /**
   * XQItems from the iterator are copied; any other object is converted as by
   * createItemFromObject with no type.
   */
  public XQSequence createSequence(Iterator i)
    throws XQException
  {
    synchronized (_mutex)
    {
      checkClosed();
      Util.checkNullParam(i);
      ArrayList items = new ArrayList();
      while (i.hasNext())
      {
        Object value = i.next();
        Util.checkNullParam(value);
        if (value instanceof XQItem)
        {
          items.add(new DDXQItem(copyItem((XQItem)value)));
        }
        else
        {
          items.add(new DDXQItem(DDXQDataFactory.createItemFromObject(getOMFactory(), value, null)));
        }
      }
      return new DDXQSequence(items);
    }
  }

  //
  // XQDataFactory: types
  //

  public XQItemType createAtomicType(int baseType)
    throws XQException
  {
    checkClosed();
    DDXQItemType.checkBaseType(baseType);
    DDXQItemType.checkAtomicType(baseType);
    return DDXQItemType.createAtomicItemType(baseType, null);
  }

  public XQItemType createAttributeType(QName nodeName,
                                        int baseType)
    throws XQException
  {
    return createAttributeType(nodeName, baseType, null, null);
  }

  /**
   * A type name must match the base type (XQJ0034); the schema URI is not used.
   */
  public XQItemType createAttributeType(QName nodeName,
                                        int baseType,
                                        QName typeName,
                                        URI schemaURI)
    throws XQException
  {
    checkClosed();
    DDXQItemType.checkBaseType(baseType);
    DDXQItemType.checkAnySimpleType(baseType);
    return DDXQItemType.createAttributeType(nodeName, baseType, typeName, schemaURI);
  }

  public XQItemType createCommentType()
    throws XQException
  {
    checkClosed();
    return DDXQItemType.comment;
  }

  public XQItemType createDocumentElementType(XQItemType elementType)
    throws XQException
  {
    checkClosed();
    return new DDXQItemType(DDXQItemType.createXQTypeDocumentElementType(elementType));
  }

  public XQItemType createDocumentType()
    throws XQException
  {
    checkClosed();
    return DDXQItemType.document;
  }

  public XQItemType createElementType(QName nodeName,
                                      int baseType)
    throws XQException
  {
    return createElementType(nodeName, baseType, null, null, false);
  }

  public XQItemType createElementType(QName nodeName,
                                      int baseType,
                                      QName typeName,
                                      URI schemaURI,
                                      boolean allowNill)
    throws XQException
  {
    checkClosed();
    DDXQItemType.checkBaseType(baseType);
    return DDXQItemType.createElementType(nodeName, baseType, typeName, schemaURI, allowNill);
  }

  public XQItemType createItemType()
    throws XQException
  {
    checkClosed();
    return DDXQItemType.item;
  }

  public XQItemType createNodeType()
    throws XQException
  {
    checkClosed();
    return DDXQItemType.node;
  }

  public XQItemType createProcessingInstructionType(String piTarget)
    throws XQException
  {
    checkClosed();
    return DDXQItemType.createProcessingInstructionType(piTarget);
  }

  /**
   * The empty occurrence takes no item type (XQJ0069); every other one needs an item type.
   */
  public XQSequenceType createSequenceType(XQItemType item,
                                           int occurrence)
    throws XQException
  {
    checkClosed();
    if (occurrence == XQSequenceType.OCC_EMPTY)
    {
      if (item != null)
      {
        throw Util.createXQException("XQJ0069");
      }
      return DDXQSequenceType.createEmptySequenceType();
    }
    DDXQItemType.checkOccurence(occurrence);
    Util.checkNullParam(item);
    return DDXQSequenceType.createSequenceType(item, occurrence);
  }

  public XQItemType createTextType()
    throws XQException
  {
    checkClosed();
    return DDXQItemType.text;
  }

  //
  // private helpers
  //

  /**
   * The prepared expression gets its own copy of the static context and compiles the query, or
   * takes it from the query pool, when it is built.
   */
  private XQPreparedExpression prepare(String query,
                                       XQStaticContext staticContext)
    throws XQException
  {
    try
    {
      return new DDXQPreparedExpression(this, query, new DDXQStaticContext(staticContext), _mutex);
    }
    catch (XQueryException e)
    {
      throw Util.createXQException(e, null);
    }
  }

  private static String readQuery(Reader query)
    throws XQException
  {
    try
    {
      return Parser.readExpressionString(query);
    }
    catch (XQueryException e)
    {
      throw Util.createXQException(e, null);
    }
  }

  private static String readQuery(InputStream query)
    throws XQException
  {
    try
    {
      return Parser.readExpressionString(query);
    }
    catch (XQueryException e)
    {
      throw Util.createXQException(e, null);
    }
  }

  /**
   * A document is made as a document node holding an untyped element, as bindDocument binds it.
   */
  private static XQItemType documentType()
    throws XQException
  {
    return DDXQItemType.createDDXQItemTypeForDocument(null);
  }

  private com.qualabex.xquery.saxon.om.Item copyItem(XQItem item)
    throws XQException
  {
    Util.checkNullParam(item);
    if (item.isClosed())
    {
      throw Util.createXQException("XQJ0095");
    }
    return DDXQDataFactory.createItemFromXQItem(getOMFactory(), item);
  }
}

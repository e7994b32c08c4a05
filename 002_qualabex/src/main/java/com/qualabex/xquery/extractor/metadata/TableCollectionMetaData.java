/*
 * Holds the extracted metadata for one database table exposed as a collection: its attributes in
 * insertion order, the subset marked as keys, catalog and schema names copied from their parent
 * collection objects, XML names and a target namespace. Attributes come in through
 * appendAttribute, which also files key attributes, while addKey marks an attribute as a key and
 * records it once. Some getters depend on setup order: getElementFormDefault needs
 * setSchemaCollectionMetaData first, and getTargetNamespace and getSchemas need setNamespace
 * first.
 */
package com.qualabex.xquery.extractor.metadata;

import com.qualabex.xquery.metadata.CollectionMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TableCollectionMetaData implements CollectionMetaData
{
	public static final int TABLE = 0;
	public static final int VIEW = 1;
	public static final int SYNONYM = 2;

	private ExtractorMetaData      _metadata;
	
  private ExtractorMetaData.NameSpace _targetNamespace = null;
  
	private int                    _type;
	private String                 _collectionName;
	private String                 _tableName;
	private String                 _catalogName;
	private String                 _schemaName;
	private ArrayList              _keys;
	private ArrayList              _attributes;
	private int                    _id;
	private CatalogCollectionMetaData _catalogCollectionMetaData;

	private SchemaCollectionMetaData _schemaCollectionMetaData;
	
	private String                 _xmlName; // the XML name for this collection
	private String                 _xmlTypeName; // the XML type name
	private String                 _xmlRowName; // the XML row type name
	/**
	 * Stored and returned as the same list reference; this class never reads or fills it itself.
	 */
	private List                   _cachedUniqueIndexInfo;

	public List getCachedUniqueIndexInfo()
	{
	  return _cachedUniqueIndexInfo;
	}
  
	public void setCachedUniqueIndexInfo( List info )
	{
	  _cachedUniqueIndexInfo = info;
	}
	
	/**
	 * Attributes and keys start empty; the namespace, the catalog and schema names and the XML
	 * names stay null until their setters run.
	 */
	public TableCollectionMetaData(ExtractorMetaData metadata,String tableName,String collectionName,int collectionID,String typeName)
	{
		_metadata = metadata;
		_tableName = tableName;
		_collectionName = collectionName;
		_attributes = new ArrayList();
		_keys = new ArrayList();
		_id = collectionID;
		setType(typeName);
	}

	@Override
	public int getCollectionType()
	{
	 // A fixed value, independent of the stored table type.
	 return 1;
	}
	
	/**
	 * Empties both lists together so keys stay a subset of attributes; names, namespace and cached
	 * index info are kept.
	 */
	void clear()
	{
		_attributes.clear();
		_keys.clear();
	}

	/**
	 * There is no duplicate check, so appending the same key attribute twice places it twice in
	 * both lists.
	 */
	void appendAttribute(Attribute attribute)
	{
		_attributes.add(attribute);
		if (attribute.isKey())
		{
			_keys.add(attribute);
		}
	}

	void setType(int type)
	{
		_type = type;
	}

	// every recognised table type is stored as TABLE
	void setType(String type)
	{
		// The type must be non-null because equals is called on it; an unrecognised string leaves
		// _type unchanged, which right after construction is the field default 0, equal to TABLE.
		if (type.equals("TABLE"))
		{
			_type = TABLE;
		}
		else if (type.equals("VIEW"))
		{
			_type = TABLE;
		}
		else if (type.equals("SYNONYM"))
		{
			_type = TABLE;
		}
	}

	public int getType()
	{
		return _type;
	}

	public String getCatalogName()
	{
		return _catalogName;
	}

	public String getSchemaName()
	{
		return _schemaName;
	}	

	public String getTableName()
	{
		return _tableName;
	}	

	public ExtractorMetaData getMetaData()
	{
		return _metadata;
	}
  
  public String getName()
	{
		return _collectionName;
	}

  void setXMLTypeName( String name )
  {
    _xmlTypeName = name;
  }

  public String getXMLTypeName()
  {
    return _xmlTypeName;
  }

  void setXMLRowTypeName( String name )
  {
    _xmlRowName = name;
  }
  
  public String getXMLRowTypeName()
  {
    return _xmlRowName;
  }

  void setXMLName( String name )
  {
    _xmlName = name;
  }
  
  public String getXMLName()
  {
    return _xmlName;
  }
	
	/**
	 * The key flag is set even when the attribute is already listed. The match is by reference, so
	 * a distinct but equal Attribute is added again. The attribute is not added to the attribute
	 * list here.
	 */
	void addKey(Attribute attribute)
	{
		attribute.setKey();
		Iterator iterator = _keys.iterator();
		while (iterator.hasNext())
		{
			Attribute key = (Attribute)iterator.next();
			if (attribute == key)
			{
				return;
			}
		}
		_keys.add(attribute);
	}

	public List getKeys()
	{
		return _keys;
	}

	/**
	 * Throws NullPointerException if no schema collection has been set.
	 */
	public int getElementFormDefault()
	{
		return _schemaCollectionMetaData.getElementFormDefault();
	}
	
  /**
   * getAttribute - Search for an attribute by name.
   *
   * @param name String
   * @return Attribute
   */
  public Attribute getAttribute(String name)
	{
		// Linear, case-sensitive scan where the first match wins; returns null when nothing
		// matches.
		Iterator iterator = _attributes.iterator();
		while (iterator.hasNext())
		{
			Attribute attribute = (Attribute)iterator.next();
			if (attribute.getName().equals(name))
			{
				return attribute;
			}
		}
		return null;
	}

  public Attribute getAttribute(int index)
	{
		// Valid indexes run from 0 to getAttributeCount() minus 1; others throw
		// IndexOutOfBoundsException.
		return (Attribute)_attributes.get(index);
	}

  public int getAttributeCount()
	{
		return _attributes.size();
	}
	
	void setCatalogCollectionMetaData(CatalogCollectionMetaData catCollMetaData)
	{
		_catalogCollectionMetaData = catCollMetaData;
        // The name is copied once, so later renames in the catalog object are not reflected here.
        _catalogName = _catalogCollectionMetaData.getCatalogName();
	}

	public CatalogCollectionMetaData getCatalogCollectionMetaData()
	{
		return _catalogCollectionMetaData;
	}
	
	void setSchemaCollectionMetaData(SchemaCollectionMetaData schemaCollMetaData)
	{
		_schemaCollectionMetaData = schemaCollMetaData;
        _schemaName = _schemaCollectionMetaData.getSchemaName();
	}

	public SchemaCollectionMetaData getSchemaCollectionMetaData()
	{
		return _schemaCollectionMetaData;
	}

  @Override
  public Collection getSchemas()
  {
    // Always a one-element list holding the schema for this collection's target namespace.
    Collection list = new java.util.ArrayList();
    list.add(_metadata.getSchema(getTargetNamespace()));
    return list;
  }
  
	@Override
	public String getSourceName()
	{
		return _metadata.getSourceName();
	}
	
	public int getID()
	{
		return _id;
	}

  ExtractorMetaData.NameSpace getNamespace()
  {
	  return _targetNamespace;
  }

  public String getTargetNamespace()
  {
	  // The assert only runs with assertions enabled; otherwise a null namespace fails on the next
	  // line.
	  assert(_targetNamespace != null);
    
	  return _targetNamespace.getName();
  }

  void setNamespace(ExtractorMetaData.NameSpace targetNamespace)
  {
    _targetNamespace = targetNamespace;
  }
  
  @Override
  public String toString()
	{
		// For collection "c" in catalog "cat", schema "s" and table "t", this gives
		// COLLECTION(NAME:c,TABLE:cat.s.t); unset names print as "null".
		StringBuffer debug = new StringBuffer();
		debug.append("COLLECTION(NAME:");
		debug.append(_collectionName);
		debug.append(",TABLE:");
		debug.append(_catalogName);
		debug.append(".");
		debug.append(_schemaName);
		debug.append(".");
		debug.append(_tableName);
		debug.append(")");
		return debug.toString();
	}
  
  @Override
  public Object getCollectionPropery( int propertyId )
  {
    // Only property id 1 is recognised; any other id yields null.
    switch(propertyId)
    {
      case 1: return _metadata.getOptionMapSQL2Forest();
    }

    return null;
  }
}

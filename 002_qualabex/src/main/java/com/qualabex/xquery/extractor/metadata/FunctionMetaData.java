/*
 * Holds the metadata of one source function exposed as an XML collection: its attributes in append
 * order, the subset marked as keys, its source and XML names, and links to its catalog and schema
 * collections. A load state starts unloaded and is set once to complete or invalid. Schemas and
 * the source name come from the owning ExtractorMetaData, the schema being the one for this
 * function's target namespace, so setNamespace must run before getSchemas or getTargetNamespace.
 */
package com.qualabex.xquery.extractor.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class FunctionMetaData implements com.qualabex.xquery.metadata.FunctionMetaData {

    /**
     * Create a new FunctionMetaData instance
     * 
     * @param metadata the metadata this function belongs to
     * @param functionName name of the function in the source
     * @param collectionName the name of the collection
     */
    public FunctionMetaData(ExtractorMetaData metadata, String functionName, String collectionName) {
    	_metadata = metadata;
        _functionName = functionName;
        _aliasName = collectionName;
        _attributes = new ArrayList();
        _keys = new ArrayList();
    }

    /**
     * Empties only the attributes and keys; names, links and load state stay as they were.
     */
    void clear()
    {
        _attributes.clear();
        _keys.clear();
    }

    /**
     * Key attributes also enter _keys without the duplicate check that addKey makes, so appending
     * one key attribute twice lists it twice.
     */
    void appendAttribute(Attribute attribute) {
        _attributes.add(attribute);
        if (attribute.isKey()) {
            _keys.add(attribute);
        }
    }
    
    public String getCatalogName() { return _catalogName; }
    public String getSchemaName() { return _schemaName; }
    public String getFunctionName() { return _functionName; }
    public String getResultSetName() { return _resultsetName; }
    public void setResultSetName(String rsName) { _resultsetName = rsName; }
    public String getName() { return _aliasName; }

    void setXMLTypeName(String name) { _xmlTypeName = name; }
    public String getXMLTypeName() { return _xmlTypeName; }

    void setXMLRowTypeName(String name) { _xmlRowName = name; }
    public String getXMLRowTypeName() { return _xmlRowName; }

    void setXMLName(String name) { _xmlName = name; }
    public String getXMLName() { return _xmlName; }

    /**
     * Sets the key flag even for an attribute not in the attribute list; the duplicate test
     * compares identity, so an equal but distinct Attribute is added again.
     */
    void addKey(Attribute attribute) {
        attribute.setKey();

        Iterator iterator = _keys.iterator();
        while (iterator.hasNext()) {
            Attribute key = (Attribute)iterator.next();
            if (attribute == key) {
                return;  
            }
        }

        _keys.add(attribute);
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this metadata.
     */
    public List getKeys() {
        return _keys;
    }

    public int getElementFormDefault() {
        // Needs setSchemaCollectionMetaData first; with no schema collection set, this throws
        // NullPointerException.
        return _schemaCollectionMetaData.getElementFormDefault();
    }

    public boolean isComplete() {
        return (_state == STATE_COMPLETE);
    }

    boolean isUnloaded() {
        return (_state == STATE_UNLOADED);
    }

    boolean isInvalid() {
        return (_state == STATE_INVALID);
    }

    /**
     * Assertions restrict both transitions to an unloaded function; without -ea the state is
     * overwritten unchecked.
     */
    void setComplete() {
        assert(_state == STATE_UNLOADED);
        _state = STATE_COMPLETE;
    }

    void setInvalid() {
        assert(_state == STATE_UNLOADED);
        _state = STATE_INVALID;
    }
    
    /**
     * Linear search by XML name, since Attribute.getName returns the XML name and not the column
     * name; it returns the first match, or null when none matches.
     */
    public Attribute getAttribute(String name) {
        Iterator iterator = _attributes.iterator();
        while (iterator.hasNext()) {
            Attribute attribute = (Attribute)iterator.next();
            if (attribute.getName().equals(name)) { return attribute; }
        }
        return null;
    }

    /**
     * An index outside 0 to getAttributeCount()-1 throws IndexOutOfBoundsException.
     */
    public Attribute getAttribute(int index) {
        return (Attribute)_attributes.get(index);
    }

    public int getAttributeCount() {
        return _attributes.size();
    }
    
    /**
     * Also copies the catalog name, which getCatalogName and toString read.
     */
    void setCatalogCollectionMetaData(CatalogCollectionMetaData catalog)
    {
        _catalogCollectionMetaData = catalog;
        _catalogName = catalog.getCatalogName();
    }
    
    public CatalogCollectionMetaData getCatalogCollectionMetaData() {
        return _catalogCollectionMetaData;
    }

    void setSchemaCollectionMetaData(SchemaCollectionMetaData schema)
    {
        _schemaCollectionMetaData = schema;
        _schemaName = schema.getSchemaName();
    }
    
    public SchemaCollectionMetaData getSchemaCollectionMetaData() {
        return _schemaCollectionMetaData;
    }
    @Override
	public Collection getSchemas() {
		// Always a new one-element collection.
		Collection list = new ArrayList();
		list.add(_metadata.getSchema(getTargetNamespace()));
		return list;
	}

    @Override
	public String getSourceName() {
		return _metadata.getSourceName();
	}

    ExtractorMetaData.NameSpace getNamespace(){return _targetNamespace;}
    void setNamespace(ExtractorMetaData.NameSpace namespace){_targetNamespace = namespace;}
    
	public String getTargetNamespace() {
		assert(_targetNamespace != null);
		return _targetNamespace.getName();
	}
	
	/**
	 * E.g. alias a on catalog c, schema s and function f gives "FUNCTION(NAME:a,TABLE:c.s.f)".
	 */
	public String toString()
    {
        // for debugging purposes
        StringBuffer debug = new StringBuffer();
        debug.append("FUNCTION(NAME:");
        debug.append(_aliasName);
        debug.append(",TABLE:");
        debug.append(_catalogName);
        debug.append(".");
        debug.append(_schemaName);
        debug.append(".");
        debug.append(_functionName);
        debug.append(")");
        return debug.toString();
    }
	
	private ExtractorMetaData _metadata;
	private ExtractorMetaData.NameSpace _targetNamespace = null;

    private String _aliasName;

    private String _functionName;
    private String _resultsetName;

    private String _catalogName;
    private String _schemaName;

    private ArrayList _keys;
    private ArrayList _attributes;

    private CatalogCollectionMetaData _catalogCollectionMetaData;
    private SchemaCollectionMetaData _schemaCollectionMetaData;
    
    private String _xmlName;
    private String _xmlTypeName;
    private String _xmlRowName;

    /**
     * Load state, changed only by setComplete and setInvalid.
     */
    private int _state = STATE_UNLOADED;
    private static int STATE_UNLOADED = 0;
    private static int STATE_INVALID = 1;
    private static int STATE_COMPLETE = 2;

}

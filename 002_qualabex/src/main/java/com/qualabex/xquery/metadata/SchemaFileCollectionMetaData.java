/*
 * Describes one schema-typed collection by holding its name, the SchemaManager and the namespace.
 * SchemaFileMetaData creates one of these for each collection name, then reads the name and
 * namespace back to find the element declaration that types the collection.
 */
package com.qualabex.xquery.metadata;

import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;

public class SchemaFileCollectionMetaData implements CollectionMetaData, DocumentMetaData {

    private SchemaManager _manager;
    private String        _collectionURI;
    private String		  _namespaceURI;

    public SchemaFileCollectionMetaData(String collectionURI, SchemaManager manager, String namespaceURI) {
        _collectionURI = collectionURI;
        _manager = manager;
        _namespaceURI = namespaceURI;
    }

    /**
     * Get schemas that are/were used by a collection.
     * @return Set of prepared schemas.
     */
    public Collection getSchemas() throws XQueryException {
        Collection list = new ArrayList();
        // A new one-element list is built on each call from whatever the manager holds for the
        // namespace; SchemaFileMetaData casts that element to PreparedSchema.
        list.add(_manager.getSchema(_namespaceURI));
        return list;
    }

    /**
     * Get source name.
     * @return Source Name.
     */
    public String getSourceName() throws XQueryException {
        return null;
    }    

    public String getNamespace(){
    	return _namespaceURI;
    }
    
    public String getName(){
    	return _collectionURI;
    }
    
	public Object getCollectionPropery(int propertyId) {
		return null;
	}
	public int getCollectionType() {
		return CollectionMetaData.COLLECTION_TYPE_UNSPECIFIED;
	}    
}

/*
 * Groups schema collection metadata under one catalog, keyed by schema name, and keeps the
 * catalog's source name apart from its XML collection name, which getName returns.
 */
package com.qualabex.xquery.extractor.metadata;

import java.util.Collection;
import java.util.HashMap;

class CatalogCollectionMetaData {

    CatalogCollectionMetaData(String name, String collectionName)
    {
        _catalogName = name;
        _xmlName = collectionName;
    }

    String getName()
    {
        return _xmlName;
    }

    String getCatalogName()
    {
        return _catalogName;
    }

    void addSchema(SchemaCollectionMetaData schema)
    {
        if (!_schemas.containsKey(schema.getSchemaName())) { // always the first schema is added
            _schemas.put(schema.getSchemaName(), schema);
        }
    }
    
    Collection getSchemas()
    {
        return _schemas.values();
    }
    
    /**
     * Returns the backing map itself, so changes made through it alter this catalog.
     */
    HashMap getSchemaMapByName()
    {
        return _schemas;
    }
    
    private String _xmlName;
    private String _catalogName;
    private HashMap _schemas = new HashMap();
}

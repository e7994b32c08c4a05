/*
 * Represents one catalog in a filter tree whose children are schema filters. It answers whether a
 * schema-qualified table is filtered out, and it writes the catalog, its includes and its schemas
 * as XML.
 */
package com.qualabex.xquery.config;

import com.qualabex.xquery.util.XMLWriter;

import java.util.Iterator;

public class CatalogConfig extends ConfigFilter {

    public CatalogConfig(String name, String alias, String targetNamespace) {
        super(name, alias);
        setTargetNamespace(targetNamespace);
    }

    /**
     * A schema missing from the catalog's include set excludes all of its tables. Otherwise a
     * known schema decides for the table, and an unknown schema excludes nothing. For includes
     * {"dbo"}, ("sales", "t") is excluded, while ("dbo", "t") is left to the dbo schema.
     */
    public boolean isExluded(String schemaName, String tableName) {
        if (!isExluded(schemaName)) {
            SchemaConfig schema = (SchemaConfig)_childerenByName.get(schemaName);
            if (schema != null) {
                return schema.isExluded(tableName);
            }
        } else
            return true;
        return false;
    }

    public void serialize(XMLWriter xmlw) throws java.io.IOException {
        java.util.Properties attr = new java.util.Properties();
        attr.clear();
        if (_name != null)
            attr.put("name", _name);
        if (_alias != null)
            attr.put("alias", _alias);
        if (_targetNamespace != null)
            attr.put("targetNamespace", _targetNamespace);
        xmlw.writeElementStart("catalog", attr);
        serializeIncludes(xmlw, "schema");
        for (Iterator childIterator = _childerenByName.values().iterator(); childIterator
            .hasNext();) {
            SchemaConfig schema = (SchemaConfig)childIterator.next();

            schema.serialize(xmlw);
        }
        xmlw.writeElementEnd();
    }

}

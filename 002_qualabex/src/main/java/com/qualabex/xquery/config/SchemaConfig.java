/*
 * Writes a schema configuration element as XML. The name, alias and targetNamespace attributes are
 * included only when they are non-null. The element's content is the include entries first, then
 * every child TableConfig, then every child FunctionConfig, and the element is closed last.
 */
package com.qualabex.xquery.config;

import com.qualabex.xquery.util.XMLWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class SchemaConfig extends ConfigFilter {

    public SchemaConfig(String name, String alias, String targetNamespace) {
        super(name, alias);
        setTargetNamespace(targetNamespace);
    }

    public void serialize(XMLWriter xmlw) throws IOException {
        Properties attr = new Properties();
        attr.clear();
        if (_name != null) {
            attr.put("name", _name);
        }
        if (_alias != null) {
            attr.put("alias", _alias);
        }
        if (_targetNamespace != null) {
            attr.put("targetNamespace", _targetNamespace);
        }
        xmlw.writeElementStart("schema", attr);
        serializeIncludes(xmlw, "table");

        Iterator childIterator = _childerenByName.values().iterator();
        while (childIterator.hasNext()) {
            Object child = childIterator.next();
            if (child instanceof TableConfig) {
                TableConfig table = (TableConfig) child;
                table.serialize(xmlw);
            }
        }
        // The children map is walked twice so that every table element comes before every function
        // element, whatever order the map yields. Children of any other type are skipped in both
        // passes.
        childIterator = _childerenByName.values().iterator();
        while (childIterator.hasNext()) {
            Object child = childIterator.next();
            if (child instanceof FunctionConfig) {
                FunctionConfig function = (FunctionConfig) child;
                function.serialize(xmlw);
            }
        }
        xmlw.writeElementEnd();
    }

}

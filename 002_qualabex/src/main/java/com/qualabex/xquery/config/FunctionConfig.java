/*
 * Represents a table function in the filter tree, with a name, alias and namespace, and writes it
 * as a tableFunction element wrapping its result sets.
 */
package com.qualabex.xquery.config;

import com.qualabex.xquery.util.XMLWriter;

import java.util.Iterator;

public class FunctionConfig extends ConfigFilter {


    public FunctionConfig(String name, String alias, String targetNamespace) {
        super(name, alias);
        setTargetNamespace(targetNamespace);
    }

    public void serialize(XMLWriter xmlw) throws java.io.IOException {
        java.util.Properties attr = new java.util.Properties();
        attr.clear();
        attr.put("name", _name);
        attr.put("alias", _alias);
        if (_targetNamespace!= null)
            attr.put("targetNamespace", _targetNamespace);
        xmlw.writeElementStart("tableFunction", attr);
        // Each child must be a TableConfig or the cast fails; children are visited once per
        // distinct name, in insertion order.
        for (Iterator childIterator = _childerenByName.values().iterator(); childIterator
            .hasNext();) {
            TableConfig resultset = (TableConfig)childIterator.next();

            resultset.serializeAsResultSet(xmlw);
        }
        xmlw.writeElementEnd();
    }

}

package com.qualabex.xquery.config;

import com.qualabex.xquery.util.XMLWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * Table node of the configuration tree; its children are the configured columns. The result set
 * of a table function is a TableConfig as well, named by its alias.
 */
public class TableConfig extends ConfigFilter {

    public TableConfig(String name, String alias, String targetNamespace) {
        super(name, alias);
        setTargetNamespace(targetNamespace);
    }

    /**
     * Writes the table element with the included columns, then every column child.
     */
    public void serialize(XMLWriter xmlw) throws IOException {
        Properties attr = new Properties();
        // Properties rejects null values, so unset attributes are left out.
        if (_name != null) {
            attr.put("name", _name);
        }
        if (_alias != null) {
            attr.put("alias", _alias);
        }
        if (_targetNamespace != null) {
            attr.put("targetNamespace", _targetNamespace);
        }
        xmlw.writeElementStart("table", attr);
        serializeIncludes(xmlw, "column");
        serializeColumns(xmlw);
        xmlw.writeElementEnd();
    }

    /**
     * Writes the result set element of a table function, which carries only the alias, with its
     * columns.
     */
    public void serializeAsResultSet(XMLWriter xmlw) throws IOException {
        Properties attr = new Properties();
        if (_alias != null) {
            attr.put("alias", _alias);
        }
        xmlw.writeElementStart("resultSet", attr);
        serializeColumns(xmlw);
        xmlw.writeElementEnd();
    }

    private void serializeColumns(XMLWriter xmlw) throws IOException {
        for (Iterator childIterator = _childerenByName.values().iterator(); childIterator
            .hasNext();) {
            ColumnConfig column = (ColumnConfig)childIterator.next();

            column.serialize(xmlw);
        }
    }

}

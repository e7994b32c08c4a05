/*
 * Holds the filter entry for one table column, with primary-key, pseudo-column and schema-type
 * settings, and writes it as an empty column element.
 */
package com.qualabex.xquery.config;

import com.qualabex.xquery.util.XMLWriter;

public class ColumnConfig extends ConfigFilter {

    public ColumnConfig(String name, String alias) {
        super(name, alias);
    }

    boolean _isPrimaryColumn = false;
    boolean _isPseudoColumn = false;

    String _schemaType = null;

    /**
     * Columns hold no namespace of their own. With assertions enabled, either accessor fails;
     * otherwise the setter drops the value and the getter returns null without asking the parent.
     */
    public void setTargetNamespace(String targetNamespace) {
        assert false;
    }

    public String getTargetNamespace() {
        assert false;
        return null;
    }

    public void setPrimaryKey(boolean pkColumn) {
        _isPrimaryColumn = pkColumn;
    }

    public boolean isPrimaryKey() {
        return _isPrimaryColumn;
    }

    public void setPseudo(boolean isPseudo) {
        _isPseudoColumn = isPseudo;
    }

    public boolean isPseudo() {
        return _isPseudoColumn;
    }

    public void setSchemaType(String schemaType) {
        _schemaType = schemaType;
    }

    public String getSchemaType() {
        return _schemaType;
    }

    public void serialize(XMLWriter xmlw) throws java.io.IOException {
        java.util.Properties attr = new java.util.Properties();
        attr.clear();
        attr.put("name", _name);
        // Because a null alias defaults to the name, an alias that was never set is left out here.
        if (_alias != null && !_alias.equals(_name))
            attr.put("alias", _alias);
        // Flags are written only when true, so the value is always "true" and a false flag shows
        // only by its absence.
        if (_isPrimaryColumn)
            attr.put("isPrimaryKey", _isPrimaryColumn ? "true" : "false");
        if (_isPseudoColumn)
            attr.put("isPseudo", _isPseudoColumn ? "true" : "false");
        if (_schemaType != null)
            attr.put("schemaType", _schemaType);
        xmlw.writeEmptyElement("column", attr);
    }

}

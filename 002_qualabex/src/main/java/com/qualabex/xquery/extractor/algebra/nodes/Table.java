/*
 * Represents a database table in the algebra tree by wrapping its TableCollectionMetaData. Name
 * parts, attributes and keys are all read from that metadata. Attributes and keys become algebra
 * Attribute nodes lazily on first request and are cached in fields, while getAttribute builds a
 * fresh node on each lookup. The Relation methods give other algebra code one view of tables,
 * table functions and temp tables, and the accept methods dispatch to the visitor overloads for
 * Table.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.metadata.TableCollectionMetaData;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class Table extends Expression implements Relation {
    protected TableCollectionMetaData _tableCollectionMetaData;
    protected List _attributes;
    /**
     * Cached algebra key attributes; null until getKeys finds keys in the metadata or setKeys
     * supplies a list.
     */
    protected List _keys = null;

    protected List _usedKeysAttributeList = null;
    
    public Table(TableCollectionMetaData table) {
        setTableCollectionMetaData(table);
    }
    
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        // Adds nothing beyond the superclass clone; no table-specific field is rebuilt here.
        Table retVal = (Table) super.clone(clonedExprs);
        
        return retVal;
    }
    
    public TableCollectionMetaData getTableCollectionMetaData() {
        return _tableCollectionMetaData;
    }
    
    public void setTableCollectionMetaData(TableCollectionMetaData table) {
        // The non-null check runs only when Java assertions are enabled.
        assert(table != null);
        _tableCollectionMetaData = table;
    }
    
    private void checkAttributesList() {
        // Built once; later calls return the same list object.
        if (_attributes != null) {
            return;
        }

        // Creates one algebra Attribute per metadata column, in metadata index order; a count of
        // zero yields an empty list rather than null.
        int attributeCount = _tableCollectionMetaData.getAttributeCount();

        _attributes = AlgebraTools.CreateList(attributeCount);

        for (int c = 0; c < attributeCount; c++) {
            com.qualabex.xquery.extractor.metadata.Attribute attribute= _tableCollectionMetaData.getAttribute(c);
            
            Attribute algebraAttribute= new Attribute(attribute);
            
            _attributes.add(algebraAttribute);
        }

        return;
    }
    
    public int getExpressionKind() {
        return 28;
    }
    
    // Interface Relation
    
    public String getName() {
        return getTableName();
    }
    
    public String getTableName() {
        return _tableCollectionMetaData.getTableName();
    }

    public String getSchemaName() {
        return _tableCollectionMetaData.getSchemaName();
    }

    public String getCatalogName() {
        return _tableCollectionMetaData.getCatalogName();
    }
    
    public Set visibleTableInstances() {
        return null;
    }
    
    public List getKeys() {
        // If the metadata has no keys (a null or empty list), _keys stays null; the method then
        // returns null and consults the metadata again on the next call.
        if (_keys == null) {
            List keysInMetaData = getTableCollectionMetaData().getKeys();
            
            if (keysInMetaData != null && keysInMetaData.size() > 0) {
                _keys = AlgebraTools.CreateList(keysInMetaData.size());
                
                int maxI= keysInMetaData.size();
                for (int i= 0; i < maxI; i++) {
                    com.qualabex.xquery.extractor.metadata.Attribute keyAttributeInMetadata= (com.qualabex.xquery.extractor.metadata.Attribute) keysInMetaData.get(i);
                    
                    _keys.add(new Attribute(keyAttributeInMetadata));
                }
            }
        }
        
        return _keys;
    }
    
    public Expression getFirstAttribute() {
        assert(false);
        
        return null;
    }
    
    public List getAllAttributes() {
        checkAttributesList();
        
        return _attributes;
    }

    public Expression getAttribute(String name) 
    {
        int attributeCount = _tableCollectionMetaData.getAttributeCount();
        
        for (int c = 0; c < attributeCount; c++) {
            com.qualabex.xquery.extractor.metadata.Attribute attribute= _tableCollectionMetaData.getAttribute(c);
            
            // Matching uses String.equals, so it is exact and case-sensitive. Each hit returns a
            // new node, and a name with no matching column gives null.
            if (attribute.getColumnName().equals(name)) {
                return new Attribute(attribute);
            }
        }
        
        return null;
    }

    public String getTableNameErrorLogging() {
        // Builds a dotted name in double quotes, leaving out a null or empty catalog or schema:
        // catalog C, schema S and table T give C.S.T in quotes, while schema S alone gives S.T in
        // quotes.
        String name="\"" ;
        name += ((getCatalogName() == null || getCatalogName().isEmpty()) ? "" : getCatalogName() + "."); 
        name += ((getSchemaName() == null || getSchemaName().isEmpty()) ? "" : getSchemaName() + ".");
        name += (getTableName());
        name += "\"";

        return name;
    }

    public void setKeys(List list)
    {
        // Replaces the cache directly; passing null makes the next getKeys call rebuild the list
        // from metadata.
        _keys = list;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }
    
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}

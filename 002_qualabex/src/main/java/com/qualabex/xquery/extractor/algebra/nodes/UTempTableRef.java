package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Set;

/**
 * A relation that reads an update temporary table. Its columns are named
 * like the items of the projection that fills the table.
 */
public final class UTempTableRef extends Expression implements Relation {

    /**
     * The temporary table read; it is not a child of this node.
     */
    private final UTempTable _uTempTable;

    /**
     * One UTempTableAttribute per column, built on first use.
     */
    private List _attributes = null;

    public UTempTableRef(UTempTable uTempTable) {
        assert uTempTable != null;
        _uTempTable = uTempTable;
    }

    /**
     * The name of the temporary table.
     */
    public String getName() {
        return _uTempTable.getName();
    }

    // Interface Relation

    public Set visibleTableInstances() {
        return null;
    }

    public Expression getFirstAttribute() {
        return (Expression) getAllAttributes().get(0);
    }

    public List getAllAttributes() {
        if (_attributes == null) {
            List items = _uTempTable.getAllAttributes();
            _attributes = AlgebraTools.CreateList(items.size());
            for (int i = 0, maxI = items.size(); i < maxI; i++) {
                _attributes.add(new UTempTableAttribute(((Expression) items.get(i)).getName()));
            }
        }
        return _attributes;
    }

    /**
     * Returns the column with the given name, null if there is none.
     */
    public Expression getAttribute(String name) {
        List attributes = getAllAttributes();
        for (int i = 0, maxI = attributes.size(); i < maxI; i++) {
            Expression attribute = (Expression) attributes.get(i);
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public int getExpressionKind() {
        return 53;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}

package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * A temporary table filled by an update before it runs: the operand is the
 * projection whose rows are inserted into the table, and the name is the
 * table name. The update reads the table through a UTempTableRef. The SQL
 * generators write the create, insert and drop statements of the table
 * themselves, so the node has no SQL form of its own.
 */
public final class UTempTable extends UnaryAlgebra {

    private final String _name;

    public UTempTable(Expression project, String name) {
        super(project);
        assert name != null && !name.equals("");
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public int getExpressionKind() {
        return 52;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * The operand is the projection that fills the table.
     */
    public boolean isValidOperand(Expression operand) {
        return operand != null && (operand.getExpressionKind() == Expression.UN_OP_PROJECT || operand.getExpressionKind() == Expression.UN_OP_AGGREGATE);
    }
}

package com.qualabex.xquery.extractor.sql.db2;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.util.XQueryException;

/**
 * DB2 rewrites of the algebra tree: inserts without subselects in their values, null and
 * trailing-space sort keys, and varchar casts where DB2 would pad fixed-length characters.
 */
public class DB2AlgebraVisitor extends GenericAlgebraVisitor {

    public DB2AlgebraVisitor(ExtractorSession session) {
        super(session);
    }

    @Override
    public void visit(UnOpChange arg) throws XQueryException {
        // Inserts get the rewrite before the generic visit, so that visit already sees values
        // without subselects.
        if (arg.getType() == 1)
            upOpChangeNoSubselectInValues(arg);
        super.visit(arg);
    }

    @Override
    public void visit(BinOpMerge arg) throws XQueryException {
        super.visit(arg);
        addCastsForCharColumns(arg);
    }

    @Override
    public void visit(IfThenElse arg) throws XQueryException {
        super.visit(arg);
        addCastsForCharColumns(arg);
    }

    /**
     * DB2 has no clause for the position of nulls in ORDER BY, so extra sort keys place them.
     */
    @Override
    public void visit(UnOpSort arg) throws XQueryException {
        super.visit(arg);
        addNullSortColumnsToUnOpSort(arg);
        addStringLengthVarCharColsToUnOpSort(arg);
    }

    @Override
    public void visit(RenameRelation arg) throws XQueryException {
        super.visit(arg);
        checkStringTrailingSpaces(arg);
    }

    /**
     * The result of a CASE over two fixed-length character types has the longer length, so the
     * shorter value would be padded. A cast is needed when the lengths differ or are unknown; for
     * example, char(5) with char(10) gives true, and char(10) with char(10) gives false.
     */
    @Override
    protected boolean needCastToVarchartIfThenElse(Expression exprToCast, Expression unionedWithExpr)
            throws XQueryException {
        JdbcType exprToCastType = exprToCast.getJdbcType();
        JdbcType unionedWithExprType = unionedWithExpr.getJdbcType();

        if (exprToCastType.isFixedCharacterLength()
                && unionedWithExprType.isFixedCharacterLength()
                && (exprToCastType.getPrecision() <= 0
                        || exprToCastType.getPrecision() != unionedWithExprType.getPrecision()))
            return true;

        return false;
    }
}

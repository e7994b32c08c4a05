package com.qualabex.xquery.extractor.sql.sybase;

import java.sql.Types;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.util.XQueryException;

public class SybaseAlgebraVisitor extends GenericAlgebraVisitor {

    public SybaseAlgebraVisitor(ExtractorSession session) {
        super(session);
    }

    @Override
    public void visit(IfThenElse arg) throws XQueryException {
        super.visit(arg);
        addCastsForCharColumns(arg);
    }

    @Override
    public void visit(UnOpChange arg) throws XQueryException {

        // Type 1 changes are rewritten before the generic visit, so the generic visit sees values
        // that contain no subselect.
        if (arg.getType() == 1) {
            // Rewrite the change so that its values contain no subselect
            upOpChangeNoSubselectInValues(arg);
        }
        super.visit(arg);
    }

    @Override
    public void visit(BinOpMerge arg) throws XQueryException {
        super.visit(arg);
        addCastsForCharColumns(arg);
    }

    @Override
    public void visit(UnOpSort arg) throws XQueryException {
        super.visit(arg);
        // Removes duplicate sort expressions.
        arg.removeDuplicateSortExpr();

        // Adds columns to the sort for handling NULLs
        addNullSortColumnsToUnOpSort(arg);
    }

    @Override
    public void visit(XFunction function) throws XQueryException {
        switch (function.getExpressionKind()) {
        case Expression.XF_CONTAINS:
        case Expression.XF_ENDS_WITH:
        case Expression.XF_STARTS_WITH:
        case Expression.XF_CONCAT:
        case Expression.XF_LOWER_CASE:
        case Expression.XF_SUB_STRING:
        case Expression.XF_UPPER_CASE:
        case Expression.XF_SUBSTRING_BEFORE:
        case Expression.XF_SUBSTRING_AFTER:
            // Only these function kinds get the three-argument check, and it runs before the
            // generic visit; all other kinds skip it.
            checkArgumentsSupported(function,3);
            break;
        default:
            break;
        }
        super.visit(function);
    }



    @Override
    public void visit(XfCast cast) throws XQueryException {
        super.visit(cast);
        Expression argument = cast.getExpression();
        Expression father = cast.getFather();

        // A date or time cast of a timestamp under a parent of kind 27 is dropped
        if (  (cast.getTargetType().getCode() == Types.DATE || cast.getTargetType().getCode() == Types.TIME )
                      && argument.getJdbcTypeCode() == Types.TIMESTAMP
                      && father.getExpressionKind() == Expression.SORT_SPECIFICATION ) {
            // The cast node is replaced by its own argument, so the parent then holds the
            // timestamp expression directly. The parent is dereferenced unconditionally, so a cast
            // reaching this test must have one.
            cast.getFather().replaceChild(cast, argument);
        }

    }

    /**
     * Decides whether an if-then-else branch has to be cast to varchar.
     * Two fixed length char columns need the cast unless both have the same
     * known length. Untyped values combined with an n-character-set column
     * are cast as well.
     */
    @Override
    protected boolean needCastToVarchartIfThenElse(Expression exprToCast, Expression unionedWithExpr) throws XQueryException {
        JdbcType exprToCastType = exprToCast.getJdbcType();
        JdbcType unionedWithExprType = unionedWithExpr.getJdbcType();
        // Both are fixed char. If both have length computed, the shorter is casted to the larger,
        // otherwise the first is casted to varchar
        if (exprToCastType.isFixedCharacterLength() && unionedWithExprType.isFixedCharacterLength()) {
            // A precision of zero or less is treated as unknown and always forces the cast. For
            // example, char(10) with char(10) is not cast, but char(10) with char(12) is.
            if (exprToCastType.getPrecision() <= 0 ||
                exprToCastType.getPrecision() != unionedWithExprType.getPrecision()) {
                return true;
            }
        }
        // Code 3001 paired with VARCHAR is cast even when neither side is fixed length.
        if (exprToCastType.getCode() == 3001 && unionedWithExprType.getCode() == Types.VARCHAR) {
            return true;
        }
        if (unionedWithExprType.isNCharacterSet() && unionedWithExpr.getExpressionKind() == Expression.LIT_GENERIC) {
            // untyped values combined with an n-character-set column are cast to varchar
            return true;
        }
        return false;
    }


    /* Items without an original name are cast when they are fixed length char
     * or untyped values of an n-character-set type
     */
    @Override
    protected boolean needCastForBinOpMergeItem(RenameItem item, int infoOfItem) throws XQueryException {

        // Only items with no original name and bit 0x10 set in infoOfItem qualify. Every other
        // item returns false.
        if (item.getOriginalIdQName() == null && ((infoOfItem & 0x10) == 16)) {
            if (item.getOperand().getJdbcType().isFixedCharacterLength()) {
                return true;
            } else if (item.getOperand().getJdbcType().isNCharacterSet() &&
                       item.getOperand().getExpressionKind() == Expression.LIT_GENERIC) {
                return true;
            }
        }
        return false;
    }

}

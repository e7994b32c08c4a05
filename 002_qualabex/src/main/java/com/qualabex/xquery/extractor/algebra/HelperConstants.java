/*
 * Translates operator and order-spec codes from the XQuery expression classes into the algebra's
 * Constants values, using one static switch per kind. Each method returns the mapped constant. For
 * any code without a case, it throws an XQueryException with code EX0006 and a message naming the
 * value. Several source codes may share one target, and only the two order-by methods accept -1 as
 * undefined.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.util.XQueryException;

/**
 * <p>Helpclass for conversion of constants to algebra specific contants</p>
 */
class HelperConstants {

    /**
     * xEmpty = if xEmpty is -1 (undefined) then 0 is returned
     *
     * @param xEmpty int
     * @return int
     * @throws XQueryException
     */
    static int TranslateOrderByEmptyPos(int xEmpty) throws XQueryException {
        // The initial 0 is never returned: every case overwrites it and every other value throws.
        int aNulls = 0;
        switch (xEmpty) {
        case -1: //undefined
            aNulls = Constants.EMPTY_DEFAULT;
            break;
        case OrderSpec.GREATEST:
            aNulls = Constants.EMPTY_GREATEST;
            break;
        case OrderSpec.LEAST:
            aNulls = Constants.EMPTY_LEAST;
            break;
        // Any value other than -1, GREATEST or LEAST throws, so callers with no empty-order
        // setting must pass -1.
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Illegal Empty Operator:" + xEmpty);
        }
        return aNulls;
    }

    /**
     * An undefined order (-1) falls through to the ascending case, so omitting the direction sorts
     * ascending.
     */
    static int TranslateOrderByOrder(int xOrder) throws XQueryException {
        int aOrder = 0;
        switch (xOrder) {
        case -1: //undefined
        case OrderSpec.ASCENDING:
            aOrder = Constants.ASCENDING_ORDER;
            break;
        case OrderSpec.DESCENDING:
            aOrder = Constants.DESCENDING_ORDER;
            break;
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Illegal Order Operator:" + xOrder);
        }
        return aOrder;
    }

    /**
     * Only PLUS and MINUS are accepted; any other code throws instead of returning a default.
     */
    static int TranslateAdditiveOperator(int xOperator) throws
            XQueryException {
        int retVal = 0;
        switch (xOperator) {
        case AdditiveExpr.PLUS:
            retVal = Constants.PLUS_ARITHMETICS;
            break;
        case AdditiveExpr.MINUS:
            retVal = Constants.MINUS_ARITHMETICS;
            break;
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Illegal Additive Operator:" + xOperator);
        }
        return retVal;
    }

    /**
     * Both spellings of each comparison map to one operator, for example ComparisonExpr.EQ and
     * ComparisonExpr.EQUAL both become EQ_COMPOP. The result therefore no longer tells them apart.
     */
    static int TranslateComparisonOperator(int xOperator) throws
            XQueryException {
        int retVal = 0;
        switch (xOperator) {
        case ComparisonExpr.EQ:
        case ComparisonExpr.EQUAL:
            retVal = Constants.EQ_COMPOP;
            break;
        case ComparisonExpr.NE:
        case ComparisonExpr.NOT_EQUAL:
            retVal = Constants.NEQ_COMPOP;
            break;
        case ComparisonExpr.LT:
        case ComparisonExpr.LESS_THAN:
            retVal = Constants.LT_COMPOP;
            break;
        case ComparisonExpr.LE:
        case ComparisonExpr.LESS_THAN_OR_EQUAL:
            retVal = Constants.LEQ_COMPOP;
            break;
        case ComparisonExpr.GT:
        case ComparisonExpr.GREATER_THAN:
            retVal = Constants.GT_COMPOP;
            break;
        case ComparisonExpr.GE:
        case ComparisonExpr.GREATER_THAN_OR_EQUAL:
            retVal = Constants.GEQ_COMPOP;
            break;
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Illegal Comparison Operator:" + xOperator);
        }
        return retVal;

    }

    /**
     * DIV and IDIV stay distinct: DIV becomes DIVIDE_ARITHMETICS and IDIV becomes
     * INTEGER_DIVIDE_ARITHMETICS.
     */
    static int TranslateMultiplicativeOperator(int xOperator) throws
            XQueryException {
        int retVal = 0;
        switch (xOperator) {
        case MultiplicativeExpr.MULTIPLY:
            retVal = Constants.MULTIPLY_ARITHMETICS;
            break;
        case MultiplicativeExpr.DIV:
            retVal = Constants.DIVIDE_ARITHMETICS;
            break;
        case MultiplicativeExpr.IDIV:
            retVal = Constants.INTEGER_DIVIDE_ARITHMETICS;
            break;
        case MultiplicativeExpr.MOD:
            retVal = Constants.MODULO_ARITHMETICS;
            break;
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Illegal Multiplicative Operator:" + xOperator);
        }
        return retVal;
    }

}

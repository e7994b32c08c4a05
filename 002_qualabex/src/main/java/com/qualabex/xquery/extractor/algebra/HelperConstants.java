package com.qualabex.xquery.extractor.algebra;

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
        // -1 is the undefined case and yields 0; any other unlisted code throws EX0006.
        int aNulls = 0;
        switch (xEmpty) {
        case -1: //undefined
            aNulls = Constants.EMPTY_DEFAULT;
            break;
        case 1500:
            aNulls = Constants.EMPTY_GREATEST;
            break;
        case 1501:
            aNulls = Constants.EMPTY_LEAST;
            break;
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Illegal Empty Operator:" + xEmpty);
        }
        return aNulls;
    }

    /**
     * -1 and 1400 both yield 0; only 1401 yields 1. Anything else throws EX0006 naming the
     * operator.
     */
    static int TranslateOrderByOrder(int xOrder) throws XQueryException {
        int aOrder = 0;
        switch (xOrder) {
        case -1: //undefined
        case 1400:
            aOrder = Constants.ASCENDING_ORDER;
            break;
        case 1401:
            aOrder = Constants.DESCENDING_ORDER;
            break;
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Illegal Order Operator:" + xOrder);
        }
        return aOrder;
    }

    /**
     * No default value here: every code other than 600 and 601 throws EX0006.
     */
    static int TranslateAdditiveOperator(int xOperator) throws
            XQueryException {
        int retVal = 0;
        switch (xOperator) {
        case 600:
            retVal = Constants.PLUS_ARITHMETICS;
            break;
        case 601:
            retVal = Constants.MINUS_ARITHMETICS;
            break;
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Illegal Additive Operator:" + xOperator);
        }
        return retVal;
    }

    /**
     * The 200 and 300 series map pairwise to the same result, e.g. both 202 and 302 return 4.
     * Codes outside 200–205 and 300–305 throw EX0006.
     */
    static int TranslateComparisonOperator(int xOperator) throws
            XQueryException {
        int retVal = 0;
        switch (xOperator) {
        case 200:
        case 300:
            retVal = Constants.EQ_COMPOP;
            break;
        case 201:
        case 301:
            retVal = Constants.NEQ_COMPOP;
            break;
        case 202:
        case 302:
            retVal = Constants.LT_COMPOP;
            break;
        case 203:
        case 303:
            retVal = Constants.LEQ_COMPOP;
            break;
        case 204:
        case 304:
            retVal = Constants.GT_COMPOP;
            break;
        case 205:
        case 305:
            retVal = Constants.GEQ_COMPOP;
            break;
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Illegal Comparison Operator:" + xOperator);
        }
        return retVal;

    }

    /**
     * The mapping is not in input order: 702 gives 5 and 703 gives 4. Unlisted codes throw EX0006.
     */
    static int TranslateMultiplicativeOperator(int xOperator) throws
            XQueryException {
        int retVal = 0;
        switch (xOperator) {
        case 700:
            retVal = Constants.MULTIPLY_ARITHMETICS;
            break;
        case 701:
            retVal = Constants.DIVIDE_ARITHMETICS;
            break;
        case 702:
            retVal = Constants.INTEGER_DIVIDE_ARITHMETICS;
            break;
        case 703:
            retVal = Constants.MODULO_ARITHMETICS;
            break;
        default:
            throw new XQueryException("EX0006", ExtractorMessage.Messages,
                                      "Illegal Multiplicative Operator:" + xOperator);
        }
        return retVal;
    }

}

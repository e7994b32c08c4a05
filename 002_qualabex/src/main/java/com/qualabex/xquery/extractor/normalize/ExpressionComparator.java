/*
 * Orders expressions so that xmlcol calls and calls in the SQL-function namespace come before all
 * others. Two distinct calls of that kind are ordered by hashCode. All other expressions are
 * ordered by their ExprId normalization contexts through compareTo, that is by tree id, then fixed
 * id, then xmlquery id.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.extractor.util.SqlConstants;

import java.util.Comparator;

class ExpressionComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        if (((Expression)o1).getExpressionKind() == Expression.FUNCTION_CALL &&
                (((FunctionCall)o1).getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL) ||
                        ((FunctionCall)o1).getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function"))) {
            // xmlcol sorts first
            if (o1 == o2)
                return 0;
            if (((Expression)o2).getExpressionKind() == Expression.FUNCTION_CALL &&
                    (((FunctionCall)o2).getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL)
                     || ((FunctionCall)o2).getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function"))) {
                return o1.hashCode() < o2.hashCode() ? -1 : 1;
            }
            else {
                return -1;
            }
        }
        else if (((Expression)o2).getExpressionKind()== Expression.FUNCTION_CALL &&
                (((FunctionCall)o2).getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL) ||
                        ((FunctionCall)o2).getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function"))) {
            return 1;
        }
        // Both operands need an ExprId as normalization context, and compareTo asserts that both
        // denote node expressions.
        ExprId eid1 =  (ExprId)((Expression)o1).getNormalizationContext();
        ExprId eid2 = (ExprId)((Expression)o2).getNormalizationContext();
        
        return eid1.compareTo(eid2);
    }

}

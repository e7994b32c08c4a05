/*
 * Collects the attribute expressions whose table instance is in the given set, storing each one as
 * a key with a null value in the caller's map. The map is filled in place while the visitor walks
 * an expression tree.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;
import java.util.Set;

class FindAttributeExpressions extends DefaultCompleteVisitor {
    private Map _replaceMap = null;
    private Set _tableInstances = null;

    public FindAttributeExpressions(Set ti, Map attExprs)   {

        _tableInstances = ti;
        _replaceMap = attExprs;
    }

    public void visit(AttributeExpression arg) throws XQueryException {

        // Attributes with no table instance, or whose table instance is outside the set, are
        // ignored.
        if (arg.getTableInstance() != null &&
            _tableInstances.contains(arg.getTableInstance()) &&
            !_replaceMap.containsKey(arg))         {

            // The key is a clone of the visited node, not the node itself.
            _replaceMap.put(arg.cloneExpression(), null);
        }
    }
}

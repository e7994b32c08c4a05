package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.ExternalVariable;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.TupleExpression;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * VariableTable is used to store the for and let clauses to enable reference
 * of the variables.
 * 
 */
public final class VariableTable {
    private final VariableTable _defaultVariableTable;

    private final Hashtable _varTable = new Hashtable();

    private final HashMap _mapping;

    private final FlworInfo _flworInfo;

    public VariableTable(VariableTable defaultVariableTable, FlworInfo flworInfo)
            throws XQueryException {
        this(defaultVariableTable, flworInfo, null);
    }

    public VariableTable(VariableTable defaultVariableTable, FlworInfo flworInfo,
                         HashMap mapping) throws XQueryException {
        _defaultVariableTable = defaultVariableTable;
        _flworInfo = flworInfo;
        _mapping = mapping;
    }

    /**
     * Gets the default variable table.
     */
    public VariableTable getDefaultVariableTable() {
        return _defaultVariableTable;
    }

    /**
     * Put a variable name and a variable value (translation).
     */
    public void put(QName xQName, Expression translation) {
        assert null != xQName : "null!=varName";
        assert null != translation : "null!=translation";
        // Entries are keyed by getValueKey(), so QNames with equal keys share an entry. Hashtable
        // rejects null keys and values.
        _varTable.put(xQName.getValueKey(), translation);
    }

    /**
     * Returns the (clone of) Expression corresponding to the variable name.
     * 
     * @param xQName
     *            The variable name.
     * @return The variable value.
     */
    public Expression getClone(QName xQName) throws XQueryException {
        assert (xQName != null);
        
        Expression retVal = (Expression) _varTable.get(xQName.getValueKey());

        // A local hit is always cloned, with _mapping when set, so callers may change the result.
        // A local hit never gets a bind marker.
        if (retVal != null) {
            retVal = (_mapping != null) ? retVal.cloneExpression(_mapping)
                    : retVal.cloneExpression();
        }

        // On a miss the enclosing table is asked. Its result is cloned there and, with _mapping,
        // mapped again here.
        if (null == retVal && _defaultVariableTable != null) {
            retVal = _defaultVariableTable.getClone(xQName);

            if (retVal != null && _mapping != null) {
                retVal = retVal.cloneExpression(_mapping);
            }
            
            // In a nested loop, a variable from an outer scope turns into a bind marker.
            if (retVal != null && _flworInfo.isNestedLoop()) {
                retVal = useBindMarkers(xQName, retVal);
            }
        }
        
        return retVal;
    }

    // Walk up the _flwor info stack and determine the correct nested-loop. The
    // top down algebraic engine
    // needs to know how much binMarkers to set.
    private Expression useBindMarkers(QName xQName, Expression expr)
            throws XQueryException {
        RenameRelation refTable = null;
        // Only kinds 3, cast to AttributeExpression, and 30, cast to TupleExpression, name a
        // table. Other kinds come back unchanged.
        switch (expr.getExpressionKind()) {
        case Expression.ATTRIBUTE_EXPRESSION:
            refTable = ((AttributeExpression) expr).getTableInstance();
            break;
        case Expression.TUPLE_EXPRESSION:
            refTable = ((TupleExpression) expr).getTableInstance();
            break;
        }

        // now determine the enclosing flwor that provides the referenced table
        if (refTable != null) {
            // The search starts at the parent, and the innermost enclosing flwor whose operands
            // include the table wins.
            for (FlworInfo flwor = _flworInfo.getParent(); flwor != null; flwor = flwor
                    .getParent()) {
                if ((flwor.getOperandList() != null)
                        && flwor.getOperandList().contains(refTable)) {
                    Expression newRetVal;
                    switch (expr.getExpressionKind()) {
                    case Expression.ATTRIBUTE_EXPRESSION:
                        // create new uniqueId for this var
                        expr.setOriginalIdQName(
                        		GenerateAlgebraVisitor.UNIQUE_ID_NESTED_LOOP, 
                        		_flworInfo.getUniqueNestedLoopCounter());
                        // add it to flwor expr list
                        expr = GenerateAlgebraVisitor.AddExpression(flwor
                                .getExpression(), expr);
                        // create bindmarker
                        newRetVal = BindMarker.CreateKeyBindMarker(expr, ExternalVariable.INTERNAL_BINDMARKER_NL);
                        newRetVal.copyQdbInfo(expr);
                        expr = newRetVal;

                        // add to variable table
                        VariableTable varTable = this;
                        // The chain of default tables must reach the table of flwor. The bind
                        // marker is stored there so later lookups from inner scopes reuse it
                        // instead of adding the expression again.
                        while (varTable._flworInfo != flwor) {
                            varTable = varTable._defaultVariableTable;
                        }
                        varTable._varTable.put(xQName.getValueKey(), expr);
                        return expr;
                    case Expression.TUPLE_EXPRESSION:
                        // create new bindmarker
                        ((TupleExpression) expr).needsBindMarker(flwor
                                .getExpression());
                        // A tuple is flagged, not cached, and comes back as the same object.
                        return expr;
                    }
                }
            }
        }
        return expr;
    }
}

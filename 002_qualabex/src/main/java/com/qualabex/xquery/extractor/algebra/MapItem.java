/*
 * Describes one column of a generated query result. It records the XQuery name and part the column
 * comes from, an optional id name, the item name, its select-list position and a bitmap of the
 * queries containing it. The constructor derives the value and node-id flags from the QName's
 * parent declaration. freeze later settles the JDBC fetch type and the result array position.
 * Those two values sit in a GlobalInfo object that clone does not copy and setGlobalInfo can
 * share, so copies made by cloneMapItem read and change the same fetch type and position.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * <p>Description: <br>
 * Hält die Ausgabeliste, d.h. die Querybedingungen und der Result Set. </p>
 */
public final class MapItem implements Cloneable {

    // Sortierposition, zeigt auf Platz in der List
    private int _pos = 0;
    /**
     * Stored whole, but getXQName exposes only its local part.
     */
    private QName _xQName = null;
    private int _xQNamePart = 0;
    private String _xIdQName = null;
    private int _idPart = 0;
    /**
     * Both flags are set only in the constructor, and a node-id column is always also a value
     * column.
     */
    private boolean _isValueColumn = false;
    private boolean _isNodeIdColumn = false;
    /**
     * Type of the QName's parent, which freeze uses to choose the fetch type; it stays null for
     * node-id columns.
     */
    private com.qualabex.xquery.typing.XQType _xqType = null;
    private String _itemName = null;

    /* Bitmap, zeigt in welchen Querys das Item enthalten ist */
    private long _partOf = 0;
    //First, where item is appear
    private int _firstQueryNr = 0;
    /**
     * Must be set before freeze, which reads its JDBC type first.
     */
    private Expression _relatedExpression = null;

    /**
     * Shared by reference between an item and its clones. A fetch type of 1111 counts as not yet
     * determined, and a position of -1 as not yet assigned.
     */
    class GlobalInfo {
        int _fetchJdbcType = 1111;
        int _valueArrPos = -1;
    }
    private GlobalInfo _globalInfo = null;

    /**
     * Object.clone copies fields one by one, so the clone shares _globalInfo, _xQName, _xqType and
     * _relatedExpression with this item.
     */
    public Object clone() throws CloneNotSupportedException {
        return (MapItem)super.clone();
    }

    public MapItem cloneMapItem() throws XQueryException {
        MapItem retVal = null;
        try {
            retVal = (MapItem)clone();
        } catch (CloneNotSupportedException ex) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages, ex);
        }
        return retVal;
    }

    public MapItem(QName xQName, int part, String itemName) {

        // A null QName leaves the name, the flags and the type unset; only the item name and
        // GlobalInfo are filled.
        if (xQName != null) {
            setXQName(xQName, part);
            //variables and pk columns are value columns
            if ( (xQName.getParent() != null) ||
                (xQName.getLocalPart().startsWith("pk")))
                _isValueColumn = true;

            // Every QName with a parent takes its type from that parent, whether or not the
            // declaration is a VAR_DECL.
            if (xQName.getParent() != null) {
                _xqType = xQName.getParent().getXQType();
                //TODO Pre-Condition: if variable has prefix 0
                if ( (_isValueColumn) &&
                    (xQName.getParent().getExpressionKind() == com.qualabex.xquery.expr.Expression.VAR_DECL)) {
                    //Get the expression
                    //TODO constant!
                    com.qualabex.xquery.expr.Expression xExpr =
                            ((VarDecl)xQName.getParent()).
                            getExpression();
                    // A call named QN_KEYVAL, compared without prefix, turns the column into a
                    // node-id column and drops its type. freeze then falls back to the related
                    // expression's code.
                    if ( (xExpr.getExpressionKind() == com.qualabex.xquery.expr.Expression.FUNCTION_CALL) &&
                        ( ( (FunctionCall)xExpr).
                         getName().
                         equalsIgnorePrefix(SqlConstants.QN_KEYVAL))) {
                        //TODO Pre-Condition: Clone Map Item?
                        _isNodeIdColumn = true;
                        _xqType = null;
                    }
                }
            }
        }
        setItemName(itemName);
        // Created only here, so clones share this instance unless setGlobalInfo replaces it.
        _globalInfo = new GlobalInfo(); //save reference for clone
    }

    public MapItem(QName xQName, int part, QName xIdQName, int idPart,
                   String itemName) {
        this(xQName, part, itemName);
        // xIdQName must not be null; only its local part is kept.
        setXIdQName(xIdQName.getLocalPart(), idPart);
    }

    public final String getItemName() {
        return _itemName;
    }

    public final void setItemName(String itemName) {
        _itemName = itemName;
    }

    public final long getQueryBitmap() {
        return _partOf;
    }

    public final void setQueryBitmap(long parts) {
        _partOf = parts;
    }

    /**
     * ORs bits in, so a part such as 1L << 3 sets bit 3, and adding it again changes nothing.
     */
    public final void addPart(long newPart) {
        _partOf |= newPart;
    }

    public final int getFirstQuery() {
        return _firstQueryNr;
    }

    public final void setFirstQuery(int firstQueryNr) {
        _firstQueryNr = firstQueryNr;
    }

    protected final void setXQName(QName xQName, int part) {
        _xQName = xQName;
        _xQNamePart = part;
    }

    public final String getXQName() {
        return (_xQName != null) ? _xQName.getLocalPart() : null;
    }

    public final int getXQNamePart() {
        return _xQNamePart;
    }

    protected final void setXIdQName(String xIdQName, int part) {
        _xIdQName = xIdQName;
        _idPart = part;
    }

    public final String getXIdQName() {
        return _xIdQName;
    }

    public final int getIdPart() {
        return _idPart;
    }

    public final void setPos(int pos) {
        _pos = pos;
    }

    public final int getPos() {
        return _pos;
    }

    /**
     * Return the zero-based position in the select list.
     * @return int
     */
    public final int getListPos() {
        // Assumes _pos is one-based: setPos(1) gives index 0.
        return _pos - 1;
    }

    public final Expression getRelatedExpression() {
        return _relatedExpression;
    }

    public final void setRelatedExpression(Expression relatedExpression) {
        _relatedExpression = relatedExpression;
    }

    /**
     * @param freePos int
     * @return int
     * @throws XQueryException
     */
    protected final int freeze(int freePos) throws XQueryException {
        // Determines the fetch type in order of precedence: a related-expression code of 4000,
        // then the built-in atomic type of _xqType or of its common base type, then a mapping of
        // the related expression's code. After that it assigns a result position.
        int type;

        //Sonderfaelle
        if (_relatedExpression.getJdbcType().getCode() == 4000) {
            setFetchJdbcType(4000);
        } else if (_xqType != null) {
            // A value of -1 means no built-in atomic type, so the common base type is tried next.
            // If that fails too, the fetch type keeps its current value.
            int builtInAtomicTypeId = _xqType.getBuiltInAtomicTypeId();
            if (builtInAtomicTypeId != -1) {
                _globalInfo._fetchJdbcType = SqlUtil.MapAtomic2JDBCType(
                        builtInAtomicTypeId);
            } else {
                //if union type and base type other than complex type then try to get Java Type
                XQType commonBaseType = XQType.getCommonBaseType(_xqType);

                if (commonBaseType != null) {
                    int commonBaseTypebuiltInAtomicTypeId =
                            commonBaseType.getBuiltInAtomicTypeId();
                    if (commonBaseTypebuiltInAtomicTypeId != -1) {
                        _globalInfo._fetchJdbcType = SqlUtil.MapAtomic2JDBCType(
                                commonBaseTypebuiltInAtomicTypeId);
                    }
                }
            }
        }

        // Still undetermined, so the related expression's code is translated: for example, 3001
        // gives 1, 3002 gives 12 and 3003 gives -1. Codes without a case pass through unchanged.
        if (getFetchJdbcType() == 1111) {
            type = getRelatedExpression().getJdbcType().getCode();
            //Finde Spaltentype aus dem Typ der Expression
            switch (type) {
            case 3001:
                type = 1;
                break;
            case 3002:
                type = 12;
                break;
            case 3003:
                type = -1;
                break;
            case 3004:
            case 4000:
                type = 2005;
                break;
            default:
            }
            setFetchJdbcType(type);
        }

        //Position im ResultSet speichern
        if (_globalInfo._valueArrPos == -1) {
            // A position is taken only once per shared GlobalInfo. For example, freeze(5) stores 5
            // and returns 6 on first use, but returns 5 if this item or a clone was already
            // frozen.
            _globalInfo._valueArrPos = freePos++;
        }
        return freePos;
    }

    public final int getFetchJdbcType() {
        return _globalInfo._fetchJdbcType;
    }

    public final void setFetchJdbcType(int type) {
        _globalInfo._fetchJdbcType = type;
    }

    public final int getValueArrPos() {
        return _globalInfo._valueArrPos;
    }

    /**
     * Makes this item share the other item's fetch type and position, so freezing either one fixes
     * both.
     */
    protected void setGlobalInfo(MapItem mapItem) {
        _globalInfo = mapItem._globalInfo;
    }

    /**
     * @todo generalize
     * @return boolean
     */
    public boolean isIdColumn() {
        //TODO PRE-CONDITION: Check that a column with pk cannot match this criterion
        return (getXIdQName() != null);
    }

    /**
     * @todo generalize
     * @return boolean
     */
    public boolean isNestedLoopColumn() {
        // True only when the id name equals the local part of
        // GenerateAlgebraVisitor.UNIQUE_ID_NESTED_LOOP.
        return ( (getXIdQName() != null) &&
                (getXIdQName().equals(GenerateAlgebraVisitor.UNIQUE_ID_NESTED_LOOP.
                                      getLocalPart())));
    }

    public boolean isValueColumn() {
        return _isValueColumn;
    }

    public boolean isNodeIdValue() {
        return _isNodeIdColumn;
    }

    /**
     * Column headings laid out to the same widths that toString pads its fields to.
     */
    public static String GetToStringHeader() {
        StringBuffer retVal = new StringBuffer();
        retVal.
                append(
                "Pos |T|QName          |Nr |IdQName        |IdN|Item Name           |Jdbc|Qry|Part    \n");
        retVal.
                append(
                "-------------------------------------------------------------------------------\n");
        return retVal.toString();

    }

    public String toString() {
        // Fields longer than their width are written in full and push the later columns to the
        // right.
        char spaces[] = (new String(
                "                                            ")).toCharArray();
        StringBuffer retVal = new StringBuffer();
        retVal.append(_pos);
        retVal.append(_pos < 10 ? "   " : "  ");
        retVal.append("|");
        // N marks a node-id column, V any other value column, and a blank the rest.
        retVal.append(_isNodeIdColumn ? "N" : _isValueColumn ? "V" : " ");
        retVal.append("|");
        //XQuery expression
        String xVarDeclStr = (getXQName() == null) ? "" : getXQName();
        retVal.append(xVarDeclStr);
        int pathLength = xVarDeclStr.length();
        if (pathLength < 15) {
            retVal.append(spaces, 0, 15 - pathLength);
        }
        retVal.append("|");
        if (getXQName() == null) {
            retVal.append(" ");
        } else {
            retVal.append(_xQNamePart);
        }
        retVal.append("  ");
        retVal.append("|");
        xVarDeclStr = (_xIdQName == null) ? "" : _xIdQName;
        retVal.append(xVarDeclStr);
        pathLength = xVarDeclStr.length();
        if (pathLength < 15) {
            retVal.append(spaces, 0, 15 - pathLength);
        }
        retVal.append("|");
        if (_xIdQName == null) {
            retVal.append(" ");
        } else {
            retVal.append(_idPart);
        }
        retVal.append("  ");
        retVal.append("|");
        if (null != _itemName) {
            retVal.append(_itemName);
            if (_itemName.length() < 20) {
                retVal.append(spaces, 0, 20 - _itemName.length());
            }
        } else {
            retVal.append(spaces, 0, 20);
        }
        retVal.append("|");
        // An undetermined type prints as blanks. Other codes are padded to four characters, for
        // example 12 gets two spaces and 2005 none.
        String fetchType = (_globalInfo._fetchJdbcType == 1111)?"    " :String.valueOf(_globalInfo._fetchJdbcType);
        retVal.append(fetchType);
        retVal.append(spaces, 0, 4-fetchType.length());
        retVal.append("|");
        retVal.append(_firstQueryNr);
        retVal.append("  ");
        retVal.append("|");
        // Prints in binary without leading zeros, so parts at bits 1 and 3 give 1010.
        retVal.append(Long.toBinaryString(_partOf));

        return retVal.toString();
    }

}

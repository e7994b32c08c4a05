package com.qualabex.xquery.extractor.sql.generic;

import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.ExternalVariable;
import com.qualabex.xquery.extractor.sqlprofile.SqlProfile;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds SQL text plus its bind markers in one of two modes, never both. In JDBC mode every marker
 * becomes "?" in _sqlStmt and is listed in _bindMarkerInfoJdbcSetXXX. In inlining mode the text is
 * split into pieces, one before each marker, and _sqlStmt holds only the text after the last
 * marker.
 */
public final class SqlFragment implements SqlProfile.SQLFragment {

    private FastStringBuffer _sqlStmt = null;

    // jdbc setXXX
    private List _bindMarkerInfoJdbcSetXXX = null; // elements: Marker
    
    // inlining
    private List _sqlStmtList=null; // elements: FastStringBuffer, the statement pieces preceding each inlined bind marker
    /**
     * Invariant: _sqlStmtList and _bindMarkerInfoForInlining are both null or have equal size;
     * getSqlStmt pairs them by position.
     */
    private List _bindMarkerInfoForInlining = null; // elements: Marker. There are as many elements as in _sqlStmtList
    
    private Expression _algebraTree = null;
    private ExpressionLocation _expressionLocation = null;

    public static final int PREPARE = 1;
    public static final int EXEC = 2;
    public static final int EXEC_DEFERRED_FETCH = 3;
    public static final int EXEC_DEFERRED_UPDATE = 4;
    public static final int CLEANUP_EXECUTE = 5;
    public static final int CLEANUP_STMT = 6;
    /**
     * Holds one of the constants above; only setExecuteAt changes it.
     */
    private int _executeAt = EXEC;
    
    /**
     * Used by append(Expression) and the newline/indent helpers; prepareDone sets it to null.
     */
    protected GenericSqlVisitor _visitor = null;

    public SqlFragment(GenericSqlVisitor visitor) {
        this._visitor = visitor; 
        _sqlStmt = createStringBuffer();
    }

    public SqlFragment(GenericSqlVisitor visitor, int size) {
        this._visitor = visitor;
        _sqlStmt = createStringBuffer(size);
    }

    public SqlFragment(GenericSqlVisitor visitor, String value) {
        this._visitor = visitor;
        _sqlStmt = createStringBuffer().append(value);
    }

    public SqlProfile.SQLFragment append(String value) {
        // Null strings are ignored rather than appended as "null".
        if (value==null) return this;
        _sqlStmt.append(value); 
        return this;
    }

    public SqlProfile.SQLFragment append(StringBuffer value) {
        if (value==null) return this;
        _sqlStmt.append(value); 
        return this;
    }
    
    public SqlProfile.SQLFragment append(char value) {
        _sqlStmt.append(value);
        return this;
    }

    public SqlProfile.SQLFragment append(int value) {
        // Appends the decimal text, e.g. 42 becomes "42".
        _sqlStmt.append(String.valueOf(value));
        return this;
    }    
    
    /**
     * Append the given sqlPart.
     * Since the sqlPart is an Expression it has to use the visitor.
     * 
     * @param expr   sql part as expression.
     * @return       generated SQLFragment
     */
    public SqlFragment append(Expression expr) throws XQueryException {
        assert (expr != null);
        expr.accept(this, _visitor);
        return this;
    }

    /**
     * Append the given sqlPart.
     * Since the sqlPart is an Expression it has to use the visitor.
     * 
     * @param expr   sql part as expression.
     * @return       generated SQLFragment
     */
    public SqlProfile.SQLFragment append(SqlProfile.SQLExpression expr) throws XQueryException {
        assert (expr != null);
        ((Expression)expr).accept(this, this._visitor);
        return this;
    }

    
    public final void appendNewLine() throws XQueryException {
        _visitor.appendNewLine(this);
    }

    public final void appendNewLineIfPrettySql() throws XQueryException {
        _visitor.appendNewLine(this);
    }

    public final void increaseIndent(String offsetText) throws XQueryException {
        _visitor.increaseIndent(offsetText);
    }
    
    public final void decreaseIndent(String offsetText) throws XQueryException {
        _visitor.decreaseIndent(offsetText);
    }


    /**
     * Append a SQLFragment (which contains statement and bind markers) to the existing SQLfragment. 
     * 
     * @param sql   sql fragment to be appended
     * @return      current sql fragment with the appended sql fragment.
     */
    public SqlProfile.SQLFragment append(SqlProfile.SQLFragment sql) {
        if (sql==null) return this;
        SqlFragment value = (SqlFragment) sql;
        // Plain fragments just concatenate. With markers, this fragment must use the same mode,
        // which the asserts check only when assertions are enabled.
        if ((value.getBindMarkerInfoJdbcSetXXX() == null) && (value.getBindMarkerInfoInlining() == null)) {
            _sqlStmt.append(value._sqlStmt);
        }else if (value.getBindMarkerInfoJdbcSetXXX() != null) {
            assert (_bindMarkerInfoForInlining==null):"Mixing up bindMarkers inlining and using jdbc-bindMarkers is not supported.";
            _sqlStmt.append(value._sqlStmt);
            _bindMarkerInfoJdbcSetXXX = createListIfNotExists(_bindMarkerInfoJdbcSetXXX);
            _bindMarkerInfoJdbcSetXXX.addAll(value.getBindMarkerInfoJdbcSetXXX());
        }else if (value.getBindMarkerInfoInlining()!=null){
            assert (_bindMarkerInfoJdbcSetXXX==null):"Mixing up bindMarkers inlining and using jdbc-bindMarkers is not supported.";
            // Joins two inlined fragments. For example, pieces ["A"], markers [m1] and tail "B",
            // plus pieces ["C","D"], markers [n1,n2] and tail "E", give pieces ["A","BC","D"],
            // markers [m1,n1,n2] and tail "E", rendering A m1 BC n1 D n2 E.
            _sqlStmtList = createListIfNotExists(_sqlStmtList);
            boolean bFirstElem=true;
            assert (value._sqlStmtList!=null && !value._sqlStmtList.isEmpty());
            for (Iterator iter = value._sqlStmtList.iterator(); iter.hasNext();) {
                FastStringBuffer sqlPiece= (FastStringBuffer) iter.next();
                if (bFirstElem){
                    // The other fragment's first piece continues this fragment's tail, so the tail
                    // buffer itself becomes a list entry.
                    _sqlStmt.append(sqlPiece);
                    _sqlStmtList.add(_sqlStmt);
                    bFirstElem=false;                    
                }else{
                    // Later pieces are added as the same buffer objects, so the two fragments
                    // share them.
                    _sqlStmtList.add(sqlPiece);                    
                }
            }
            // A fresh buffer is needed because the old tail is now stored in the list; the other
            // fragment's tail is copied, not shared.
            _sqlStmt = createStringBuffer(value._sqlStmt.toString());
            _bindMarkerInfoForInlining = createListIfNotExists(_bindMarkerInfoForInlining);
            _bindMarkerInfoForInlining.addAll(value.getBindMarkerInfoInlining());
        }
        
        assert((_bindMarkerInfoForInlining==null && _sqlStmtList==null) || 
                (_bindMarkerInfoForInlining.size() == _sqlStmtList.size()));
        return this;
    }

    public SqlFragment append(BindMarker bindMarker, boolean bInline) throws XQueryException {
        assert (bindMarker != null);
        Marker marker = new Marker(bindMarker);
        // Inlining closes the current text as the piece preceding this marker and starts an empty
        // tail.
        if (bInline){
            assert (_bindMarkerInfoJdbcSetXXX==null):"Mixing up bindMarkers inlining and using jdbc-bindMarkers is not supported";
            _sqlStmtList= createListIfNotExists(_sqlStmtList);
            _sqlStmtList.add(_sqlStmt);
            _sqlStmt = createStringBuffer();
            _bindMarkerInfoForInlining = createListIfNotExists(_bindMarkerInfoForInlining);
            _bindMarkerInfoForInlining.add(marker);
        }else{
            assert (_bindMarkerInfoForInlining==null):"Mixing up bindMarkers inlining and using jdbc-bindMarkers is not supported.";
            // JDBC mode writes a "?" and keeps the marker in placeholder order for setXXX.
            _sqlStmt.append("?");
            _bindMarkerInfoJdbcSetXXX = createListIfNotExists(_bindMarkerInfoJdbcSetXXX);
            _bindMarkerInfoJdbcSetXXX.add(marker);
        }

        return this;
    }


    /**
     * Returns true, if the SQLFragment contains 
     * BindMarkerInfo (elements: marker) values. 
     * 
     * @return boolean
     */
    public boolean hasBindMarkers() {
        return (_bindMarkerInfoJdbcSetXXX != null || _bindMarkerInfoForInlining!= null);
    }

    /**
     * Returns the sql statement.
     */
    public FastStringBuffer getSqlStmt() {
        FastStringBuffer sqlStmt = null;
        // With inlined markers this builds a new buffer on every call, so current marker values
        // are substituted each time.
        if (_sqlStmtList!=null){
            sqlStmt = createStringBuffer();
                        
            Iterator iterBindMarkers = _bindMarkerInfoForInlining.iterator();
            assert (_bindMarkerInfoForInlining.size() == _sqlStmtList.size());
            for (Iterator iterStmtPieces = _sqlStmtList.iterator(); iterStmtPieces.hasNext();) {
                FastStringBuffer sqlStmtPiece = (FastStringBuffer) iterStmtPieces.next();
                sqlStmt.append(sqlStmtPiece);
                Marker bindMarker = (Marker) iterBindMarkers.next();
                sqlStmt.append(bindMarker.getValueAsString());
            }
            sqlStmt.append(_sqlStmt);            
        }else{
            // Without inlined markers the internal buffer itself is returned, so changes by the
            // caller alter this fragment.
            sqlStmt = _sqlStmt;
        }                
        return sqlStmt;
    }
    
    /**
     * Prepare has finished. Unless extractor logging is enabled,
     * the sql stmt is freed now.
     */    
    public void prepareDone(){
        if (!(LogManager.getInstance().comEllefenXqueryExtractor.isLoggable())){
            // After this, getSqlStmt returns null for a fragment without inlined markers.
            _sqlStmt = null;
        }
        this._algebraTree = null;
        this._visitor = null;
    }

    /**
     * Returns the sql statement to the calling visitor.
     */
    public String getSqlString() {
        return getSqlStmt().toString();
    }
    

    /**
     * Returns the list of values for bind markers.
     */
    public List getBindMarkerInfoJdbcSetXXX() {
        return _bindMarkerInfoJdbcSetXXX;
    }

    /**
     * Returns the list of values for bind markers.
     */
    public List getBindMarkerInfoInlining() {
        return _bindMarkerInfoForInlining;
    }

    public void clearBindMarkers() {
        // Only inlining markers are reset; values stay stored but read as unset.
        if (_bindMarkerInfoForInlining == null) return;
        Iterator iter = _bindMarkerInfoForInlining.iterator();
        while (iter.hasNext()) {
            Marker marker = (Marker) iter.next();
            marker.clearValue();
        }
    }
    
    /**
     * Indicates if the plan contains a externalvariable (bind marker) with the given name.
     * 
     * @param varName the name of the externalvariable without $ sign
     * @return boolean
     */
    public boolean containsBindMarker(String varName) {
        // Searches only the JDBC marker list, matching names case-insensitively.
        if (_bindMarkerInfoJdbcSetXXX == null) return false;
        int maxI = _bindMarkerInfoJdbcSetXXX.size();
        for (int i = 0; i < maxI; i++) {
            Marker bm = (Marker) _bindMarkerInfoJdbcSetXXX.get(i);
            if (bm.getExternalVariable().getVarName().equalsIgnoreCase(varName)) {
                return true;
            }
        }
        return false; 
    }

    public Expression getAlgebra() {
        return this._algebraTree;
    }

    /**
     * Sets the execute at value
     */
    public void setExecuteAt(int executeAt, Expression algebraTree) {
        assert (algebraTree!=null);
        // Accepts exactly the six constants above; the check runs only with assertions enabled.
        assert (executeAt==PREPARE || executeAt==EXEC || executeAt==EXEC_DEFERRED_FETCH || executeAt==EXEC_DEFERRED_UPDATE || executeAt==CLEANUP_EXECUTE || executeAt==CLEANUP_STMT);
        this._algebraTree = algebraTree;
        this._executeAt = executeAt;
    }

    /**
     * returns the execution at type.
     */
    public int getExecuteAt() {
        return this._executeAt;
    }

    /**
     * returns the expression location of the original expression.
     */
    public ExpressionLocation getExpressionLocation() {
        return this._expressionLocation;
    }

    /**
     * Sets the expression location of the original expression.
     */
    public void setExpressionLocation(ExpressionLocation location) {
        this._expressionLocation = location;
    }
    
    /**
     * The SqlFragment class needs to hold information for bind markers.
     * This inner class is a datastructure to hold the information.
     *
     */
    public static class Marker {

        private final ExternalVariable _externalVariableInfo;
        private final int _jdbcType;
        /**
         * _strValue caches the inlined text of _value; setValue resets it.
         */
        private Object _value = null;
        private String _strValue=null;
        private boolean _bValueIsSet=false;
        
        public Marker(BindMarker bindMarker) throws XQueryException {
            _externalVariableInfo = bindMarker.getExternalVariable();
            _jdbcType = bindMarker.getJdbcTypeCode();
        }

        /**
         * Returns the variable info of the bind marker.
         */
        public ExternalVariable getExternalVariable() {
            return _externalVariableInfo;
        }

        /**
         * Returns the jdbc type code of the bind marker.
         */
        public int getJdbcTypeCode() {
            return _jdbcType;
        }

        /**
         * Sets the value of the bind marker for the SQL strings (which are used for prepare and execute).
         */
        public void setValue(Object value) {
            _bValueIsSet = true;
            _value = value;
            _strValue=null;
        }

        /**
         * Intended to be used as parameter for the jdbc method setXXX.
         */
        public Object getValue() {
            // Returns null after clearValue, even though _value is still held.
            return !_bValueIsSet?null:_value;
        }
        
        /**
         * Intended to insert into the sql for substitution of bind markers.
         */
        public String getValueAsString() {
            // The text is computed and cached even when no value is set, but it is returned only
            // when one is.
            if (_strValue==null) _strValue=convertValueToString(_value);
            return !_bValueIsSet?null:_strValue;
        }        

        /**
         * Returns the variable name of the bind marker.
         */
        public String getVarName() {
            return _externalVariableInfo.getVarName();
        }
        
        /**
         * Returns the variable number of the bind marker.
         */
        public int getKeyPart() {
            return _externalVariableInfo.getPart();
        }
        
        /**
         * Clear the value of the bind marker (setting bValueIsSet == false).
         */
        public void clearValue() {
            // Keeps _value and the cached text; only the set flag is cleared.
            _bValueIsSet = false;
        }

        /**
         * Indicates if a value was already set.
         * 
         * @return boolean 
         */
        public boolean isValueSet() {
            return _bValueIsSet;
        }
        
        /**
         * Convert a value to a string, which is used to inline (substitute) the 
         * bindmarker with the real value.
         * 
         * @param value value as object
         * @return value as string
         */
        private String convertValueToString(Object value) {
            String retVal = null; 
            if (value == null) {
                // Null becomes the unquoted SQL keyword NULL.
                retVal = "NULL";
            } else if (value instanceof String) {
                StringBuffer strBuff = new StringBuffer();
                strBuff.append("'");
                // Embedded quotes are doubled, so O'Brien becomes 'O''Brien'.
                strBuff.append(((String)value).replaceAll("\'", "\'\'"));
                strBuff.append("'");
                retVal = strBuff.toString();
            } else if (value instanceof java.sql.Date) {
                StringBuffer strBuff = new StringBuffer();
                // Dates, times and timestamps are written in JDBC escape syntax, e.g. {d '...'}
                // around the yyyy-mm-dd text of Date.toString.
                strBuff.append("{d '");
                strBuff.append(((java.sql.Date)value).toString());
                strBuff.append("'}");
                retVal = strBuff.toString();
            } else if (value instanceof java.sql.Time) {
                StringBuffer strBuff = new StringBuffer();
                strBuff.append("{t '");
                strBuff.append(((java.sql.Time)value).toString());
                strBuff.append("'}");
                retVal = strBuff.toString();
            } else if (value instanceof java.sql.Timestamp) {
                StringBuffer strBuff = new StringBuffer();
                strBuff.append("{ts '");
                strBuff.append(((java.sql.Timestamp)value).toString());
                strBuff.append("'}");
                retVal = strBuff.toString();
            } else {
                // Any other type, such as a number, is inserted unquoted using its toString.
                retVal = value.toString();
            }
            return retVal; 
        }
        
        public String toString(){
            return getVarName() + " " + (!_bValueIsSet?"Not set":_value);            
        }
    }

    private FastStringBuffer createStringBuffer(){
        return new FastStringBuffer();
    }
    
    private FastStringBuffer createStringBuffer(int size){
        return new FastStringBuffer(size);
    }    
    private FastStringBuffer createStringBuffer(String str){
        return new FastStringBuffer(str);
    }
    /**
     * Lists are created lazily, so a null list means no markers of that kind.
     */
    private List createListIfNotExists(List list){
        if (list==null){
            return new ArrayList(); 
        }
        return list;
    }
    
    public String toString(){
        String sql = "SQL";
        // An unknown _executeAt adds no label, leaving just "SQL".
        switch(this._executeAt) {
        case PREPARE: 
            sql += " PREPARE"; break;
        case EXEC:
            sql += " EXEC";break;
        case EXEC_DEFERRED_FETCH:
            sql += " EXEC_DEFERRED_FETCH";break;
        case EXEC_DEFERRED_UPDATE:
            sql += " EXEC_DEFERRED_UPDATE";break;
        case CLEANUP_EXECUTE:
            sql += " CLEANUP_EXECUTE";break;
        case CLEANUP_STMT:
            sql += " CLEANUP_STMT";break;
        }               
        return sql+ SqlConstants.EOL+ getSqlStmt().toString();
    }    
}

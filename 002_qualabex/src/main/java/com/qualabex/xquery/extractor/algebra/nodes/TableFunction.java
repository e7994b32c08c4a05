package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.metadata.FunctionMetaData;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;
import java.util.Set;

// A TableFunction represents some kind of table valued function.
// Examples of table valued functions includes
// * Table valued Stored Procedures. These can appear in from queries
//   like this:
//    Select *
//    From   procedure ABC(1,2,c)
//
//   Note that this does not mean that a procedure is in the FROM clause. It
//   is only allowed to have *table valued* procedures in the FROM clause.
//
// * SQL table valued functions. These can appear in queries like this:
//    Select *
//    From   table ABC(1,d,3)
//
//      NOTE! There currently is a big difference between a normal function
//      and something described by "table ( ... )". Normal functions are
//      described elsewhere in an algebra tree using a Function node.
//

public class TableFunction extends Expression implements Relation {
    //  The meta data representation of the function.
    private final FunctionMetaData _functionMetadata;

    /**
     * Built lazily by checkAttributesList, with one TableFunctionAttribute per metadata attribute.
     */
    protected List _attributes;

    //  List of key attributes.
    protected List _keys = null;

    //  The arguments to this function.
    protected List _arguments = null;
    
    /**
     * Set only in the constructor. It stays NONE unless both the name and the argument count match
     * a built-in.
     */
    private int _builtInFunctionId = NONE;
    
    public static final int NONE = -1;
    public static final int SQS_NODES = 5;
    public static final int DB2_XMLTABLE = 6;
    public static final int ORA_XMLTABLE = 7;

    /**
     * The built-in id depends on the exact function name and the argument count. "sqs-nodes" needs
     * 2 arguments, and the two xmltable names need 3. For example, "db2-xmltable" with 2 arguments
     * stays NONE. A null or empty argument list also leaves NONE.
     */
    public TableFunction(FunctionMetaData fmd, List arguments) {
        assert(fmd != null);
        
        _functionMetadata = fmd;
        
        // The arguments are stored and adopted before the early return, so an empty list is still
        // kept.
        setArguments(arguments);
        
        if (_arguments == null || _arguments.isEmpty()) {
            return;
        }
        
        int nrOfArgs = _arguments.size();
        
        if (fmd.getFunctionName().equals("sqs-nodes") && nrOfArgs == 2) {
            _builtInFunctionId = SQS_NODES;
        } else if (fmd.getFunctionName().equals("db2-xmltable") && nrOfArgs == 3) {
            _builtInFunctionId = DB2_XMLTABLE;
        } else if (fmd.getFunctionName().equals("ora-xmltable") && nrOfArgs == 3) {
            _builtInFunctionId = ORA_XMLTABLE;
        } else {
            _builtInFunctionId = NONE;
        }
    }

    public int getExpressionKind() {
        return 48;
    }
    
    /**
     * Arguments are cloned only when present. Otherwise the copy keeps what the superclass clone
     * gives it.
     */
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        TableFunction retVal = (TableFunction) super.clone(clonedExprs);
        
        if (_arguments != null) 
        {
            retVal.setArguments(cloneExprList(_arguments, clonedExprs));
        }

        // Force clone to redo key calculations
        retVal._keys = null;

        return retVal;
    }

    /**
     * Private, so after construction the argument list changes only through clone and
     * replaceChild.
     */
    private void setArguments(List arguments) {
        _arguments = arguments;
        
        setThisAsFather(_arguments);
    }
    
    public List getArguments() {
        return _arguments;
    }
    
    public Set visibleTableInstances() {
        return null;
    }
    
    public FunctionMetaData getFunctionMetadata() {
        return _functionMetadata;
    }
    
    /**
     * Cached after the first build. A function whose metadata has no keys returns null, and the
     * metadata is re-read on each call.
     */
    public List getKeys() {
        if (_keys == null) {
            List keysInMetaData = getFunctionMetadata().getKeys();
            
            if (keysInMetaData != null && keysInMetaData.size() > 0) {
                _keys = AlgebraTools.CreateList(keysInMetaData.size());
                
                int maxI= keysInMetaData.size();
                for (int i= 0; i < maxI; i++) {
                    com.qualabex.xquery.extractor.metadata.Attribute keyAttributeInMetadata= (com.qualabex.xquery.extractor.metadata.Attribute) keysInMetaData.get(i);
                    _keys.add(new Attribute(keyAttributeInMetadata));
                }
            }
        }
        
        return _keys;
    }
    
    /**
     * These getters return null instead of throwing when there is no metadata.
     */
    public String getSchemaName()
    {
        return _functionMetadata != null ? _functionMetadata.getSchemaName() : null;  
    }
    
    public String getCatalogName()
    {
        return _functionMetadata != null ? _functionMetadata.getCatalogName() : null;  
    }
    
    public String getFunctionName()
    {
        return _functionMetadata != null ? _functionMetadata.getFunctionName() : null;  
    }
    
    public int getBuiltInFunctionId() {
        return _builtInFunctionId;
    }

    // Interface Relation
    public String getName() {
        return getFunctionName();
    }
    
    
    /**
     * Builds _attributes once, in metadata order. Later calls return the same list.
     */
    private void checkAttributesList() {
        if (_attributes != null) {
            return;
        }

        int attributeCount = _functionMetadata.getAttributeCount();

        _attributes = AlgebraTools.CreateList(attributeCount);

        for (int c = 0; c < attributeCount; c++) {
            com.qualabex.xquery.extractor.metadata.Attribute attribute= _functionMetadata.getAttribute(c);
            
            TableFunctionAttribute algebraAttribute= new TableFunctionAttribute(attribute);
            
            _attributes.add(algebraAttribute);
        }

        return;
    }
    
    public Expression getFirstAttribute() {
        assert(false);
        
        return null;
    }
    
    public List getAllAttributes() {
        checkAttributesList();
        
        return _attributes;
    }
    
    /**
     * Exact, case-sensitive match on the column name. Each hit is a new TableFunctionAttribute,
     * and no match gives null.
     */
    public Expression getAttribute(String name) 
    {
        int attributeCount = _functionMetadata.getAttributeCount();
        
        for (int c = 0; c < attributeCount; c++) {
            com.qualabex.xquery.extractor.metadata.Attribute attribute= _functionMetadata.getAttribute(c);
            
            if (attribute.getColumnName().equals(name)) {
                return new TableFunctionAttribute(attribute);
            }
        }
        
        return null;
    }
    
    /**
     * Only arguments can be replaced. A null argument list is passed straight to
     * replaceChildInList.
     */
    public boolean replaceChild(Expression oldChild, Expression newChild) {
        boolean retVal = false;
        
        retVal = replaceChildInList(_arguments, oldChild, newChild);
        
        return retVal;
    }
    
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }
    
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}

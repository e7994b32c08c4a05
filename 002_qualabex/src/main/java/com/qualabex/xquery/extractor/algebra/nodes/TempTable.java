package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;
import java.util.Set;

//  A TempTable represents an external variable. An external variable
//  is any variable that is not bound to an expression in the query.
//

public class TempTable extends Expression implements Relation {
    /**
     * Holds the variable's name, types, quantifier and varType. A _varType of 5 changes the column
     * layout throughout this class.
     */
    private  ExternalVariable  _externalVariableInfo = null;

    /**
     * When non-null, this is a batch variable: the instance column is added, and every quantifier
     * is allowed.
     */
    private  Expression _tempTableInstancesRef = null;

    private List _keys = null;

    // True if the keys of this temp table is used, false otherwise.
    private boolean _needsKeyEntry = false;

    public TempTable(String varName, int part, int xType, int xQuantifier, int varType)
    {
        _externalVariableInfo = new ExternalVariable(varName, part, xType, xQuantifier, varType);
    }

    /**
     * The ExternalVariable is stored as given, not rebuilt.
     */
    public TempTable(ExternalVariable extVar)
    {
        _externalVariableInfo = extVar;
    }

    // Same as the five argument constructor, but also records the tree id.
    public TempTable(String varName, int part, int xType, int xQuantifier, int varType, int treeId)
    {
        _externalVariableInfo = new ExternalVariable(varName, part, xType, xQuantifier, varType, treeId);
    }

    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        TempTable retVal = (TempTable) super.clone(clonedExprs);

        // Force clone to redo key calculations 
        retVal._keys = null;

        return retVal;
    }

    //  Only for batched loop variables - this is the the view used as
    //  input to the variable. 
    public Expression getTempTableInstancesRef() {
        return _tempTableInstancesRef;
    }

    /**
     * The instances ref decides whether the instance column is a key, so the cached key list is
     * dropped and rebuilt on the next getKeys.
     */
    public void setTempTableInstancesRef(Expression tempTableInstancesRef)
    {
        _tempTableInstancesRef = tempTableInstancesRef;

        _keys = null;
    }

    public int getExpressionKind() {
        return 29;
    }

    // Interface Relation
    public Set visibleTableInstances()
    {
        return null;
    }

    /**
     * Building the keys also marks them as used, so from then on getAllAttributes includes the key
     * column. A batch variable with varType other than 5 gives [instance, key], a plain one gives
     * [key], and varType 5 gives [instance].
     */
    public List getKeys()
    {
        if (_keys == null) {
            //  Setting this boolean to true disallows
            //  further removal of temp table keys by the algebra simplification
            //  code.
            _needsKeyEntry = true;

            // At most two keys: the instance column, then the key column.
            _keys = AlgebraTools.CreateList(2);

            //  Always add the instance key column attribute to the keys
            //  list if there is a tempTableInstancesRef or if this is a local
            //  variable ( varType 5 ).
            if ( getTempTableInstancesRef() != null || _externalVariableInfo._varType == ExternalVariable.INTERNAL_BATCH_ITERATION)
                _keys.add(new TempTableAttribute(this, TempTableAttribute.INSTANCE_COLUMN));

            // Local variable should not have a key as last columns. 
            if ( _externalVariableInfo._varType != ExternalVariable.INTERNAL_BATCH_ITERATION )
                _keys.add(new TempTableAttribute(this, TempTableAttribute.KEY_COLUMN));
        }

        return _keys;
    }

    /**
     * Marks keys as used without building the key list. Nothing in this class clears the flag
     * again.
     */
    public void setNeedsKeyValue()
    {
        _needsKeyEntry = true;
    }

    public boolean keysAreUsed() {
        return _needsKeyEntry;
    }

    public Expression getFirstAttribute() {
        assert(false);

        return null;
    }

    /**
     * Columns always come in the order var, value, instance, key, each only when its condition
     * holds. For example, a plain variable with keys used gives VAR, VALUE, KEY. A new list is
     * built on every call.
     */
    public List getAllAttributes() { 
        List retVal = AlgebraTools.CreateList(4);

        //  The var name column is always added.
        retVal.add(new TempTableAttribute(this, TempTableAttribute.VAR_COLUMN));

        //  Don't add the value column for local variables.
        if (  _externalVariableInfo._varType != ExternalVariable.INTERNAL_BATCH_ITERATION )
            retVal.add(new TempTableAttribute(this, TempTableAttribute.VALUE_COLUMN));

        //  If we have a temp table ref instances ( for which value we get for instance)
        //  or if this is a local variable we need to add the instance column.
        if (isBatchVariable())
            retVal.add(new TempTableAttribute(this, TempTableAttribute.INSTANCE_COLUMN));

        if (keysAreUsed())
            retVal.add(new TempTableAttribute(this, TempTableAttribute.KEY_COLUMN));

        return retVal;
    }

    /**
     * Resolves only columns present for this variable kind. The key column resolves only after
     * keys are used. Other names give null.
     */
    public Expression getAttribute(String name)
    {
        //  The value column. Not for local variables.
        if (  _externalVariableInfo._varType != ExternalVariable.INTERNAL_BATCH_ITERATION )
        {
            if (name.equals(TempTableAttribute.VALUE_COLUMN_NAME))
                return new TempTableAttribute(this, TempTableAttribute.VALUE_COLUMN);
        }

        //  The variable name column (non constant) for all variables.
        if (name.equals(TempTableAttribute.VAR_COLUMN_NAME))
            return new TempTableAttribute(this, TempTableAttribute.VAR_COLUMN);

        // The instance column, for batch variables and local variables.
        if ( ( _tempTableInstancesRef != null ||  _externalVariableInfo._varType == ExternalVariable.INTERNAL_BATCH_ITERATION ) &&
                name.equals(TempTableAttribute.INSTANCE_COLUMN_NAME))
            return new TempTableAttribute(this, TempTableAttribute.INSTANCE_COLUMN);

        //  The key column, for non-local. 
        if (  _externalVariableInfo._varType != ExternalVariable.INTERNAL_BATCH_ITERATION )
        {
            if (keysAreUsed() && 
                    name.equals(TempTableAttribute.KEY_COLUMN_NAME))
                return new TempTableAttribute(this, TempTableAttribute.KEY_COLUMN);
        }

        return null;
    }

    //  Returns true if this temp table has a temp table instances reference
    //  or is a local variable, false otherwise.
    public boolean isBatchVariable() 
    {
        if ( _tempTableInstancesRef != null ||
                _externalVariableInfo._varType == ExternalVariable.INTERNAL_BATCH_ITERATION )
            return true;
        else
            return false;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public ExternalVariable getExternalVariable()
    {
        return _externalVariableInfo;
    }

    /**
     * Without an instances ref, only quantifiers 2 and 3 are accepted. A batch variable accepts
     * any value.
     */
    public boolean isValidQuantifier( int xQuantifier )
    {
        if ( _tempTableInstancesRef == null )
        {
            switch (xQuantifier) {
                case 2:
                case 3:
                    return true;

                default:
                    return false;
            }
        }
        else
        {
            // Allow all types
            return true;
        }
    }
}

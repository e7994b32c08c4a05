package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Definition of class RenameRelation.
 */

public final class RenameRelation extends UnaryAlgebra {

    /**
     * The new name of the relation.
     */
    private String _name;

    /**
     * List of visible table instances, null if not yet calculated.
     */
    private HashSet _visibleTableInstances = null;

    public RenameRelation(Expression relation, String name)
    {
        super(relation);
        setName(name);
    }

    /**
     * Clones this relation and registers the clone.
     */	
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        RenameRelation retVal = (RenameRelation) super.clone(clonedExprs);
        // so far the table instances have not been calculated for that one
        retVal._visibleTableInstances = null;
        // register the new expression as the clone of this one
        clonedExprs.put(this,retVal);
        return retVal;
    }

    /**
     * Method getName.
     * @return String
     */
    public String getName() {
        return _name;
    }

    /**
     * Method setName.
     * @param name The new name to set
     */
    public void setName(String name) {
        assert (( name != null ) && ( !name.equals(""))) ;
        _name = name;
    }


    /**
     * Method visibleTableInstance.
     * @return Set, containing only this relation
     */
    public Set visibleTableInstances()
    {
        // Once built, the set holds exactly this relation and nothing else.
        assert( ( null == _visibleTableInstances ) ||
                ( _visibleTableInstances.size() == 1 && _visibleTableInstances.contains(this))
        );
        // Built on the first call; later calls return the same set object.
        if( null == _visibleTableInstances ){
            _visibleTableInstances = new HashSet();
            _visibleTableInstances.add(this);
        }
        return _visibleTableInstances;
    }

    
    // Kind of update this relation is an operand of, -1 if none.
    private int _updateKind = -1;

    /**
     * The kind is stored without a check; -1 stays until this is called.
     */
    public void setIsOperandOfUpdate(int kind) { _updateKind = kind; }

    public int getUpdateKind() { return _updateKind; }

    /**
     * Method getExpressionKind.
     * @return int
     */
    public int getExpressionKind() {
        // Kind 33 is one of the two operand kinds a Join accepts.
        return 33;
    }

    /**
     * Method accept.
     * @param sql
     * @param visitor
     */
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor)
    throws XQueryException {
        visitor.visit(sql, this);
    }

    /**
     * Method accept.
     * @param visitor
     */
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    /**
     * Checks whether the expression kind of the operand may be renamed.
     */
    public boolean isValidOperand(Expression operand) {
        boolean retVal = false;
        if (operand != null) {
            // The father chain is checked one step at a time, so a node without a father or
            // grandfather falls through to the kind list below.
            if (operand.getExpressionKind() == Expression.UN_OP_PROJECT &&
                getFather() != null &&
                getFather().getFather() != null &&
                getFather().getFather().getExpressionKind() == Expression.UN_OP_EXISTS) {
                // accepted without further checks below a kind 41 grandfather
                retVal = true;
            } else {
                // Kinds that may be renamed; 33 is not among them, so one RenameRelation cannot
                // directly wrap another.
                switch (operand.getExpressionKind()) {
                    case Expression.BIN_OP_MERGE:
                    case Expression.TABLE:
                    case Expression.TEMP_TABLE:
                    case Expression.UN_OP_PROJECT:
                    case Expression.UN_OP_AGGREGATE:
                    case Expression.TABLE_FUNCTION:
                    case Expression.UTEMP_TABLE:
                    case Expression.UTEMP_TABLE_REF:
                    case Expression.XMLQUERYTABLE:
                        retVal = true;
                        break;
                    default:
                        retVal = false;
                }
            }
        } else {
            // A null operand is never valid.
            retVal = false;
        }
        return retVal;
    }
}

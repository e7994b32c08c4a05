/*
 * Wraps one sort key of an ORDER BY as the single operand of a unary operator. Alongside it are an
 * integer direction code, an integer null-placement code and a flag recording whether the key
 * opened a new sort group. The JDBC type is read from the operand, so it follows any later
 * setSortExpression call. Both accept methods pass this node to the visitor's SortSpecification
 * overload, and the SQL generator and algebra visitors choose the behavior from there.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

//  This represents a SORT BY ( sort expression ) that is part of ORDER BY.
public final class SortSpecification extends UnaryOperator {
    //  What kind of positioning of null values does this sort expression use.
    private int _nullsPos;
    
    //  The direction of the order - Ascending or Descending.
    private int _sortDirection;
    
    //  True if this sort specification created a new sort group, false otherwise.
    private boolean _sortgroupCreated = false;
    
    /**
     * Passes the operand to the superclass first, then stores the direction. It falls back to
     * Constants.EMPTY_DEFAULT, so every instance has a null position even when the caller gives
     * none.
     */
    public SortSpecification(Expression sortExpression, int sortDirection) {
        super(sortExpression);
        setSortDirection(sortDirection);
        // Default null position
        setNullsPosition(Constants.EMPTY_DEFAULT);
    }
    
    /**
     * Chains to the two-argument constructor, so the default null position is set first and then
     * overwritten by nullsPos; passing EMPTY_GREATEST, for example, leaves EMPTY_GREATEST stored.
     */
    public SortSpecification(Expression sortExpression, int sortDirection, int nullsPos) {
        this(sortExpression, sortDirection);
        setNullsPosition(nullsPos);
    }
    
    public Expression getSortExpression() {
        return getOperand();
    }
    
    public void setSortExpression(Expression sortExpression) {
        setOperand(sortExpression);
    }
    
    public int getSortDirection() {
        return _sortDirection;
    }
    
    public void setSortDirection(int sortDirection) {
        _sortDirection = sortDirection;
    }
    
    public int getNullsPosition() {
        return _nullsPos;
    }
    
    public void setNullsPosition(int nullsPosition) {
        _nullsPos = nullsPosition;
    }
    
    /**
     * Reads the type from whatever operand is current, so replacing the sort expression changes
     * the reported type.
     */
    public JdbcType getJdbcType() {
        return getOperand().getJdbcType();
    }
    
    public int getExpressionKind() {
        return 27;
    }
    
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }
    
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
    
    /**
     * Null is rejected outright; otherwise an operand passes if it is a plain expression or a
     * query that yields one column, as tested by the static Expression helpers.
     */
    public boolean isValidOperand(Expression operand) {
        boolean retVal = false;
        
        if (operand != null) {
            retVal = Expression.IsExpression(operand) || Expression.IsOneColumnQuery(operand);
        }
        
        return retVal;
    }
    
    /**
     * Accepts only the ascending and descending codes; any other integer returns false.
     */
    protected boolean isValidSortDirection(int operator) {
        switch (operator) {
            case Constants.ASCENDING_ORDER :
            case Constants.DESCENDING_ORDER :
                return true;
                
            default :
                return false;
        }
    }

    /**
     * Accepts the default, least and greatest placements of empty values; every other code returns
     * false.
     */
    protected boolean isValidNullPosition(int operator) {
        switch (operator) {
            case Constants.EMPTY_DEFAULT :
            case Constants.EMPTY_LEAST :
            case Constants.EMPTY_GREATEST :
                return true;
                
            default :
                return false;
        }
    }
    
    /**
     * Reports the flag stored through setSortgroupCreated; it starts false, and nothing in this
     * class sets it on its own.
     */
    public boolean isSortgroupCreated() {
        return _sortgroupCreated;
    }

    public void setSortgroupCreated(boolean sortGroupCreated) {
        _sortgroupCreated = sortGroupCreated;
    }
}

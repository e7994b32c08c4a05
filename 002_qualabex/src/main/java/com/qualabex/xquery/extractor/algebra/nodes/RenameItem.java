/*
 * Pairs one operand expression, which is handed to the UnaryAtomicOp constructor, with a non-empty
 * name, and dispatches itself to the SQL-generating and algebra visitors. Cloning copies through
 * the superclass and then records the clone in the shared map. isValidOperand decides which
 * operands may be wrapped.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.Map;

/**
 * Definition of type RenameItem for renaming a column.
 */
public final class RenameItem extends UnaryAtomicOp {
	
    protected String _name;
    
    public RenameItem( Expression Expr, String name){ 
        super(Expr);
        // The name is set only after the superclass constructor has taken the operand. setName
        // asserts that it is neither null nor empty.
        setName(name);
    }
    
    /**
     * Clones this item and registers the clone.
     */	
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        RenameItem retVal = (RenameItem) super.clone(clonedExprs);
        // register the new expression as the clone of this one
        clonedExprs.put(this,retVal);
        return retVal;
    }
    
    public String getName() { return _name;}
    public void setName(String name){ 
        assert (( name != null ) && ( !name.equals(""))) ;	
        _name = name;
    }
    
    public int getExpressionKind() {
        return 40;
    }
    
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }
    
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
    
    
    public boolean isValidOperand(Expression operand) {
        // This stays false for a null operand, so null is rejected before any kind checks run.
        boolean retVal = false;
        if (operand != null) {
            // a rename item cannot directly rename another rename item
            if ((!IsExpression(operand) && !IsOneColumnQuery(operand)) ||
                (operand.getExpressionKind() == Expression.RENAME_ITEM)) {
                // Either the operand fails both IsExpression and IsOneColumnQuery, or it is itself
                // of the RENAME_ITEM kind.
                retVal = false;
            } else {
                retVal = true;
            }
        }
        return retVal;
    }
}

/*
 * Holds a switch operand and a list of case/value expressions, plus an integer XML type code that
 * is set separately. Both setters make this node the father of the children they store, which
 * keeps parent links consistent when children are replaced or the node is cloned. Cloning copies
 * the operand and each list entry, passing the shared clonedExprs map to every child clone.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Map;

public final class Switch extends Expression {
    //  The switch expression.
    protected Expression _switchExpr;
    
    //  The list of case/value pairs.
    protected List _values;
    
    //  The xml type of this switch expression
    private int _xType;
    
    public Switch(Expression switchExpr, List values) {
        setSwitchExpr(switchExpr);
        setValues(values);
    }
    
    protected synchronized Object clone(Map clonedExprs) throws CloneNotSupportedException {
        Switch retVal = (Switch) super.clone(clonedExprs);
        
        // Deep-copies the children and re-runs the setters, so the copied children take the clone,
        // not the original, as their father.
        retVal.setSwitchExpr((Expression) getSwitchExpr().clone(clonedExprs));
        retVal.setValues(cloneExprList(getValues(), clonedExprs));
        
        return retVal;
    }
    
    public Expression getSwitchExpr() {
        return _switchExpr;
    }
    
    public void setSwitchExpr(Expression expr) {
        // A null operand is stored without any father update.
        if (expr != null)
            expr.setFather(this);
        _switchExpr = expr;
    }
    
    public List getValues() {
        return _values;
    }
    
    public void setValues(List values) {
        setThisAsFather(values);
        _values = values;
    }
    
    public boolean replaceChild(Expression oldChild, Expression newChild) {
        boolean retVal = false;
        
        // The operand is checked first; only if it does not match is the value list searched, and
        // the result says whether any replacement happened.
        if (getSwitchExpr().equals(oldChild))
        {
            setSwitchExpr(newChild);
            retVal = true;
        }
        else
        {
            retVal = replaceChildInList(_values, oldChild, newChild);
        }
        
        return retVal;
    }
    
    public int getExpressionKind() {
        return 55;
    }
    
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }
    
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public void setXType(int xType) {
        _xType = xType;
    }

    public int getXType() {
        return _xType;
    }
}

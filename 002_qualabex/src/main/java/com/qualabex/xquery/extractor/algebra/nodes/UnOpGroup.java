/*
 * Grouping node: its one operand is a relation, and its parameter list, inherited from
 * UnaryAlgebra, holds the grouping expressions in the order addItem appends them. UnOpProject
 * accepts this node as its operand, which is how a projection or aggregate is built over grouped
 * rows.
 */
package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraTools;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Grouping (GROUP BY) of a relation. The parameters are the grouping
 * expressions.
 */
public final class UnOpGroup extends UnaryAlgebra {

    public UnOpGroup(Expression relation) {
        super(relation);
    }

    /**
     * Adds a grouping expression and makes this its father.
     */
    public void addItem(Expression item) {
        assert isValidParameter(item) : "Invalid group item " + item;
        // The one-argument constructor leaves the parameter list null, so the first addItem call
        // creates it.
        if (_parameterList == null) {
            _parameterList = AlgebraTools.CreateList();
        }
        _parameterList.add(item);
        // Setting the father lets replaceChild and cloning reach the new item through this node.
        item.setFather(this);
    }

    public int getExpressionKind() {
        return 34;
    }

    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }

    public boolean isValidOperand(Expression operand) {
        return operand != null && IsRelation(operand);
    }
}

package com.qualabex.xquery.extractor.algebra.nodes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *  The data structures for query algebras.
 *  BinaryAlgebra is a relational operator with two operand relations,
 *  e.g. union, intersection, difference or outer join.
 *               BinaryAlgebra
 *                    /\
 *           ___.___./  \.______
 *          |                    |
 *          +-- left: Expression +-- right: Expression
 */
public abstract class BinaryAlgebra extends BinaryOperator implements Relation
{
    /**
     *  Creates a BinaryAlgebra with the given operand relations.
     */
    public BinaryAlgebra(Expression leftOperand, Expression rightOperand)
    {
        super(leftOperand, rightOperand);
    } // BinaryAlgebra

    // Interface Relation

    /**
     * Returns a new set with the table instances visible through the left and
     * the right operand.
     */
    public Set visibleTableInstances()
    {
        Set retVal = new HashSet();
        addVisibleTableInstances(retVal, getLeftOperand());
        addVisibleTableInstances(retVal, getRightOperand());
        return retVal;
    }

    private static void addVisibleTableInstances(Set set, Expression operand)
    {
        if (operand instanceof Relation) {
            Set visible = ((Relation)operand).visibleTableInstances();
            if (visible != null) {
                set.addAll(visible);
            }
        }
    }

    /**
     * The columns of a set operation are those of its left operand.
     */
    public Expression getFirstAttribute()
    {
        return ((Relation)getLeftOperand()).getFirstAttribute();
    }

    public List getAllAttributes()
    {
        return ((Relation)getLeftOperand()).getAllAttributes();
    }

    public Expression getAttribute(String name)
    {
        return ((Relation)getLeftOperand()).getAttribute(name);
    }
} // BinaryAlgebra

package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.Mapper;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  The data structures for query algebras.
 *  UnaryAlgebra is a relational operator with one operand relation and a
 *  list of parameters, e.g. the items of a projection, the predicates of a
 *  restriction or the sort specifications of a sort.
 *               UnaryAlgebra
 *                    |
 *                    +-- operand: Expression (a relation)
 *                    +-- parameters: List of Expression
 */
public abstract class UnaryAlgebra extends UnaryOperator implements Relation
{
    /**
     * The parameters of this operator; may be null when it has none.
     */
    protected List _parameterList = null;

    /**
     * The mapper of the query whose top node this is; null for inner nodes.
     */
    protected Mapper _mapper = null;

    /**
     *  Creates a UnaryAlgebra with the given operand relation and no parameters.
     */
    public UnaryAlgebra(Expression operand)
    {
        super(operand);
    } // UnaryAlgebra

    /**
     *  Creates a UnaryAlgebra with the given operand relation and parameters.
     */
    public UnaryAlgebra(Expression operand, List parameterList)
    {
        super(operand);
        setParameterList(parameterList);
    } // UnaryAlgebra

    /**
     *  Overridden method of Object.clone().
     *  <p>
     *  The operand is cloned before the parameters, so that parameters which
     *  refer to relations inside the operand find their clones in the map.
     */
    synchronized protected Object clone(Map clonedExprs) throws CloneNotSupportedException
    {
        UnaryAlgebra retVal = (UnaryAlgebra)super.clone(clonedExprs);

        retVal.setParameterList(cloneExprList(getParameterList(), clonedExprs));

        return retVal;
    } // clone

    /**
     *  Returns the live list of parameters, may be null.
     */
    public List getParameterList()
    {
        return _parameterList;
    }

    /**
     *  Sets the list of parameters and makes this the father of each.
     */
    protected void setParameterList(List parameterList)
    {
        _parameterList = parameterList;
        assert isValidParameterList(parameterList) : getClassName() + " Invalid parameter list " + parameterList;
        setThisAsFather(_parameterList);
    }

    /**
     *  Returns the mapper of this query, null if none was set.
     */
    public Mapper getMapper()
    {
        return _mapper;
    }

    /**
     *  Sets the mapper of the query whose top node this is.
     */
    public void setMapper(Mapper mapper)
    {
        _mapper = mapper;
    }

    /**
     * Returns true if the expression is a valid parameter: an item or a
     * query yielding one column.
     */
    public boolean isValidParameter(Expression parameter)
    {
        return parameter != null && (IsExpression(parameter) || IsOneColumnQuery(parameter));
    }

    /**
     * Returns true if every parameter is valid; a null or empty list is valid.
     */
    public boolean isValidParameterList(List parameterList)
    {
        if (parameterList != null) {
            for (int i = 0, maxI = parameterList.size(); i < maxI; i++) {
                if (!isValidParameter((Expression)parameterList.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     *  ref replaceChild in Expresssion. The operand is tried first, then the
     *  parameters.
     */
    public boolean replaceChild(Expression oldChild, Expression newChild)
    {
        assert oldChild != null;
        assert newChild != null;

        boolean retVal = false;

        if ( getOperand() == oldChild ) {
            setOperand(newChild);
            retVal = true;
        }
        else {
            retVal = replaceChildInList(getParameterList(), oldChild, newChild);
        }
        return retVal;
    } // replaceChild

    // Interface Relation

    /**
     * The table instances visible through this operator are those of its
     * operand; null if the operand is not a relation or exposes none.
     */
    public Set visibleTableInstances()
    {
        Expression operand = getOperand();
        if (operand instanceof Relation) {
            return ((Relation)operand).visibleTableInstances();
        }
        return null;
    }

    /**
     * The attributes of this operator are those of its operand.
     */
    public Expression getFirstAttribute()
    {
        return ((Relation)getOperand()).getFirstAttribute();
    }

    public List getAllAttributes()
    {
        return ((Relation)getOperand()).getAllAttributes();
    }

    public Expression getAttribute(String name)
    {
        return ((Relation)getOperand()).getAttribute(name);
    }
} // UnaryAlgebra

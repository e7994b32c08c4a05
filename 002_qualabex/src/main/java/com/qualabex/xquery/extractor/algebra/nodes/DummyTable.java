package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Set;

/**
 *  DummyTable is a special Relation to get around of limitation of generating
 *  SQL for XQueries like the following:
 *
 *    fn:doc("orders.xml")/orders
 */
public final class DummyTable  extends Expression
    implements Relation
{
    /**
     * Returns null, not an empty set, so callers must check for null.
     */
    public Set visibleTableInstances()
    {
        return null;
    }

    /**
     * Null as well; this table has no attributes.
     */
    public List getAllAttributes()
    {
        return null;
    }

    /**
    * Method getAttribute.
    * @param name
    * @return Expression
    */
    public Expression getAttribute(String name)
    {
        // No name matches, so every lookup returns null.
        return null;
    } // getAttribute

    /**
    * Method getFirstAttribute.
    * @return Expression
    */
    public Expression getFirstAttribute()
    {
        // Not expected to be called. It fails with assertions on, and returns null otherwise.
        assert false;
        return null;
    } // getFirstAttribute

    /**
     * Returns the enum representing this expression.
     * @return the enum representing this expression
     */
    public int getExpressionKind()
    {
        return DUMMY_TABLE;
    }  // getExpressionKind

    /**
     * Accept method of the Visitor Pattern.
     * Goes back to the visitor and call the visit()-method for this class.
     * @param sql
     * @param visitor
     */
   public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException
   {
        visitor.visit(sql, this);
   } // accept


    /**
     * Accept method of the Visitor Pattern.
     * Goes back to the visitor and call the visit()-method for this class.
     * @param visitor
     */
    public void accept(AlgebraVisitor visitor) throws XQueryException
    {
        visitor.visit(this);
    } // accept
}

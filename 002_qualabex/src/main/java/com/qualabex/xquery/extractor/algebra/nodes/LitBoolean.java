package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 *  a true or a false
 */

public final class LitBoolean extends Literal {
    /**
     * LitBoolean value
     */
    private boolean _value;

    /**
     * LitBoolean Constructor
     * @param value
     */
    public LitBoolean(boolean value) {
        setValue(value);
    }

    /**
     * Method getValue
     * @return boolean
     */
    public boolean getValue() {
        return _value;
    }

    /**
     * Method setValue
     * @param value
     */
    public void setValue(boolean value) {
        // Any boolean is accepted, and the value can be changed after construction.
        _value = value;
    }

    /**
     * Method getExpressionKind
     * @return int
     */
    public int getExpressionKind() {
        // Kind code 17 identifies a boolean literal to code that switches on getExpressionKind.
        return 17;
    }

    /**
     * Method accept
     * @param sql
     * @param visitor
     * @throws XQueryException
     */
    public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
        visitor.visit(sql, this);
    }

    /**
     * Method accept
     * @param visitor
     * @throws XQueryException
     */
    public void accept(AlgebraVisitor visitor) throws XQueryException {
        visitor.visit(this);
    }
}

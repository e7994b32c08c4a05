package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * Definition of LiteralGeneric Expression.
 * The literal is held as a string representation together with its
 * literal type.
 */
public final class LitGeneric extends Literal {

    /**
     * An integer literal value.
     */
    public static final int INTEGER = 1;

    /**
     * A decimal literal value.
     */
    public static final int DECIMAL = 2;

    /**
     * A double literal value.
     */
    public static final int DOUBLE = 3;

    /**
     * A string literal value.
     */
    public static final int STRING = 4;

    /**
     * A timestamp literal value.
     */
    public static final int TIMESTAMP = 5;

    /**
     * A date literal value.
     */
    public static final int DATE = 6;

    /**
     * A time literal value.
     */
    public static final int TIME = 7;

    /**
     * The literal value.
     */
    private String _value;

    /**
     * The literal type.
     */
    private int _literalType;

    /**
     * Flag indicating whether or not literal String is unicode.
     */
    private boolean _unicodeString;

    /**
     * LitGeneric constructor
     * @param value
     * @param type
     */
    public LitGeneric(String value, int type) {
        // The value is kept as text whatever its type, e.g. ("3.5", DECIMAL) stores "3.5" with
        // type 2.
        setValue(value);
        setLiteralType(type);
    }

    /**
     * LitGeneric constructor
     * @param value
     */
    public LitGeneric(int value) {
        // An int is stored as its decimal string, e.g. 42 becomes "42" with type INTEGER.
        setValue(String.valueOf(value));
        setLiteralType(INTEGER);
    }

    /**
     * LitGeneric constructor
     * @param value
     */
    public LitGeneric(String value) {
        // This form always makes a STRING literal, even for text such as "42".
        setValue(value);
        setLiteralType(STRING);
    }

    /**
     * Method setValue
     * @param value
     */
    public void setValue(String value) {
        // Null is rejected only with assertions enabled; a null value would make isEmptyString
        // throw NullPointerException for a STRING literal.
        assert value != null;
        _value = value;
    }

    /**
     * Method getValue
     * @return String
     */
    public String getValue() {
        return _value;
    }

    /**
     * Method setLiteralType
     * @param literalType
     */
    public void setLiteralType(int literalType) {
        // Only the type codes 1 to 7 declared above are accepted.
        assert isValidType(literalType) : "Invalid type:" + literalType;
        _literalType = literalType;
    }

    /**
     * Method getLiteralType
     * @return int
     */
    public int getLiteralType() {
        return _literalType;
    }

    /**
     * Method setUnicode
     * @param isUnicode
     */
    public void setUnicode(boolean isUnicode) {
        // The flag defaults to false; no constructor sets it.
        _unicodeString = isUnicode;
    }

    /**
     * Method isUnicode
     * @return boolean.
     */
    public boolean isUnicode() {
        return _unicodeString;
    }

    /**Method isEmptyString
     * @return boolean.
     */
    public boolean isEmptyString() {
        // True only for a STRING literal of length zero; a zero-length value of another type gives
        // false.
        return _literalType == STRING && _value.length() == 0;
    }

    /**
     * Method isValidType
     * @param literalType
     * @return boolean
     */
    public boolean isValidType(int literalType) {
        switch (literalType) {
            case INTEGER :
                return true;
            case DECIMAL :
                return true;
            case DOUBLE :
                return true;
            case STRING :
                return true;
            case TIMESTAMP :
                return true;
            case DATE :
                return true;
            case TIME :
                return true;
            default :
                return false;
        }
    }

    /**
     * Method getExpressionKind
     * @return int
     */
    public int getExpressionKind() {
        // Kind code 18 identifies a generic literal to code that switches on getExpressionKind.
        return 18;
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

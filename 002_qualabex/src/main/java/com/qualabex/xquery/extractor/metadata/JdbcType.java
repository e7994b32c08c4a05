package com.qualabex.xquery.extractor.metadata;

import java.sql.Types;

/**
 * JDBC type of a column or algebra expression. The original type is the code the database
 * reported; the mapped type is the code the extractor works with after a TypeMapper has looked at
 * it, and starts out equal to the original type. Besides the java.sql.Types codes the extractor
 * uses its own codes for national character types (3001 NCHAR, 3002 NVARCHAR, 3003 LONG NVARCHAR,
 * 3004 NCLOB) and for XML columns (4000).
 */
public class JdbcType implements Cloneable
{
    private int _originalType;
    private int _mappedType;
    private String _typeName = null;
    private boolean _nullable = true;
    private boolean _sortable = true;
    /**
     * Column size as reported by the database: the length for character, binary and date/time
     * types, the number of digits for numeric types.
     */
    private int _precision = 0;
    private int _scale = 0;

    /**
     * Creates a nullable type for the given code.
     */
    public JdbcType(int sqlType)
    {
        _originalType = sqlType;
        _mappedType = sqlType;
    }

    /**
     * Creates a nullable type for the given code and database type name.
     */
    public JdbcType(int sqlType, String typeName)
    {
        this(sqlType);
        _typeName = typeName;
    }

    public JdbcType(int sqlType, boolean nullable)
    {
        this(sqlType);
        _nullable = nullable;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Returns the code the extractor works with, that is the mapped type.
     */
    public int getCode()
    {
        return _mappedType;
    }

    public int getOriginalType()
    {
        return _originalType;
    }

    public int getMappedType()
    {
        return _mappedType;
    }

    public void setMappedType(int mappedType)
    {
        _mappedType = mappedType;
    }

    public String getMappedTypeName()
    {
        return decodeTypeCode(_mappedType);
    }

    /**
     * Returns the type name given by the database, null if none was given.
     */
    public String getTypeName()
    {
        return _typeName;
    }

    public int getPrecision()
    {
        return _precision;
    }

    public void setPrecision(int precision)
    {
        _precision = precision;
    }

    public int getScale()
    {
        return _scale;
    }

    public void setScale(int scale)
    {
        _scale = scale;
    }

    /**
     * Sets the column size reported by the database metadata.
     */
    public void setSize(int size)
    {
        _precision = size;
    }

    /**
     * Sets the decimal digits reported by the database metadata.
     */
    public void setDigits(int digits)
    {
        _scale = digits;
    }

    /**
     * The display size is the column size, for date and time types the length of their text.
     */
    public int getDisplaySize()
    {
        return _precision;
    }

    public boolean getNullable()
    {
        return _nullable;
    }

    public void setNullable(boolean nullable)
    {
        _nullable = nullable;
    }

    public boolean getSortable()
    {
        return _sortable;
    }

    public void setSortable(boolean sortable)
    {
        _sortable = sortable;
    }

    public boolean isBinary()
    {
        switch (getCode())
        {
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return true;
        }
        return false;
    }

    public boolean isBoolean()
    {
        switch (getCode())
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return true;
        }
        return false;
    }

    public boolean isDateTime()
    {
        switch (getCode())
        {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return true;
        }
        return false;
    }

    public boolean isDecimal()
    {
        switch (getCode())
        {
            case Types.DECIMAL:
            case Types.NUMERIC:
                return true;
        }
        return false;
    }

    public boolean isInteger()
    {
        switch (getCode())
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return true;
        }
        return false;
    }

    public boolean isNumeric()
    {
        switch (getCode())
        {
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return true;
        }
        return isInteger() || isDecimal();
    }

    /**
     * Character types that are compared and converted as strings. Large objects (CLOB, NCLOB)
     * and XML are not among them.
     */
    public boolean isString()
    {
        switch (getCode())
        {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case 3001:
            case 3002:
            case 3003:
                return true;
        }
        return false;
    }

    public boolean isFixedCharacterLength()
    {
        switch (getCode())
        {
            case Types.CHAR:
            case 3001:
                return true;
        }
        return false;
    }

    public boolean isVariableCharacterLength()
    {
        switch (getCode())
        {
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case 3002:
            case 3003:
                return true;
        }
        return false;
    }

    public boolean isNCharacterSet()
    {
        switch (getCode())
        {
            case 3001:
            case 3002:
            case 3003:
            case 3004:
                return true;
        }
        return false;
    }

    public boolean isNull()
    {
        return getCode() == Types.NULL;
    }

    public String toString()
    {
        return decodeTypeCode(getCode());
    }

    /**
     * Returns the name of a type code, e.g. "VARCHAR" for Types.VARCHAR. The names also serve as
     * keys in SQL profiles and as parts of temp table column names.
     */
    public static String decodeTypeCode(int typeCode)
    {
        switch (typeCode)
        {
            case Types.ARRAY:                   return "ARRAY";
            case Types.BIGINT:                  return "BIGINT";
            case Types.BINARY:                  return "BINARY";
            case Types.BIT:                     return "BIT";
            case Types.BLOB:                    return "BLOB";
            case Types.BOOLEAN:                 return "BOOLEAN";
            case Types.CHAR:                    return "CHAR";
            case Types.CLOB:                    return "CLOB";
            case Types.DATALINK:                return "DATALINK";
            case Types.DATE:                    return "DATE";
            case Types.DECIMAL:                 return "DECIMAL";
            case Types.DISTINCT:                return "DISTINCT";
            case Types.DOUBLE:                  return "DOUBLE";
            case Types.FLOAT:                   return "FLOAT";
            case Types.INTEGER:                 return "INTEGER";
            case Types.JAVA_OBJECT:             return "JAVA_OBJECT";
            case Types.LONGNVARCHAR:            return "LONGNVARCHAR";
            case Types.LONGVARBINARY:           return "LONGVARBINARY";
            case Types.LONGVARCHAR:             return "LONGVARCHAR";
            case Types.NCHAR:                   return "NCHAR";
            case Types.NCLOB:                   return "NCLOB";
            case Types.NULL:                    return "NULL";
            case Types.NUMERIC:                 return "NUMERIC";
            case Types.NVARCHAR:                return "NVARCHAR";
            case Types.OTHER:                   return "OTHER";
            case Types.REAL:                    return "REAL";
            case Types.REF:                     return "REF";
            case Types.REF_CURSOR:              return "REF_CURSOR";
            case Types.ROWID:                   return "ROWID";
            case Types.SMALLINT:                return "SMALLINT";
            case Types.SQLXML:                  return "SQLXML";
            case Types.STRUCT:                  return "STRUCT";
            case Types.TIME:                    return "TIME";
            case Types.TIME_WITH_TIMEZONE:      return "TIME_WITH_TIMEZONE";
            case Types.TIMESTAMP:               return "TIMESTAMP";
            case Types.TIMESTAMP_WITH_TIMEZONE: return "TIMESTAMP_WITH_TIMEZONE";
            case Types.TINYINT:                 return "TINYINT";
            case Types.VARBINARY:               return "VARBINARY";
            case Types.VARCHAR:                 return "VARCHAR";
            // the extractor's own codes
            case 3001:                          return "NCHAR";
            case 3002:                          return "NVARCHAR";
            case 3003:                          return "LONGNVARCHAR";
            case 3004:                          return "NCLOB";
            case 4000:                          return "XMLTYPE";
        }
        return "UNKNOWN(" + typeCode + ")";
    }
}

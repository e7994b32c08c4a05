package com.qualabex.xml.schema;

import com.qualabex.xquery.saxon.om.StandardNames;
import com.qualabex.xquery.saxon.type.SchemaType;

/**
 * Primitive type ids. They are numbered independently of BuiltInType, so an id from one class must
 * not be passed to the other.
 */
public abstract class PrimitiveType
{
    public static final int ANYTYPE         = -1;
    public static final int UNTYPEDATOMIC    = 0;
    public static final int STRING          = 1;
    public static final int BOOLEAN         = 2;
    public static final int DECIMAL         = 3;
    public static final int DOUBLE          = 4;
    public static final int FLOAT           = 5;
    public static final int DURATION        = 6;
    public static final int DATE_TIME       = 7;
    public static final int TIME            = 8;
    public static final int DATE            = 9;
    public static final int GYEAR_MONTH     = 10;
    public static final int GYEAR           = 11;
    public static final int GMONTH_DAY      = 12;
    public static final int GDAY            = 13;
    public static final int GMONTH          = 14;
    public static final int HEX_BINARY      = 15;
    public static final int BASE64_BINARY   = 16;
    public static final int ANY_URI         = 17;
    public static final int QNAME           = 18;
    public static final int NOTATION        = 19;
    public static final int ANYSIMPLETYPE   = 20;

    // only primitive Saxon type fingerprints are mapped, everything else gives -1
    public static int type2ddtek(SchemaType schematype)
    {
        int id = schematype.getFingerprint();

        switch (id) 
        {
        case StandardNames.XS_STRING:
        case StandardNames.XS_BOOLEAN:
        case StandardNames.XS_DECIMAL:
        case StandardNames.XS_FLOAT:
        case StandardNames.XS_DOUBLE:
        case StandardNames.XS_DURATION:
        case StandardNames.XS_DATE_TIME:
        case StandardNames.XS_TIME:
        case StandardNames.XS_DATE:
        case StandardNames.XS_G_YEAR_MONTH:
        case StandardNames.XS_G_YEAR:
        case StandardNames.XS_G_MONTH_DAY:
        case StandardNames.XS_G_DAY:
        case StandardNames.XS_G_MONTH:
        case StandardNames.XS_HEX_BINARY:
        case StandardNames.XS_BASE64_BINARY:
        case StandardNames.XS_ANY_URI:
        case StandardNames.XS_QNAME:
        case StandardNames.XS_NOTATION:
        case StandardNames.XS_UNTYPED_ATOMIC:
        case StandardNames.XS_ANY_ATOMIC_TYPE:
            // Only fingerprints that saxon2ddtek has a case for pass the filter, so its assertion
            // cannot fail on this path.
            return saxon2ddtek(id);
        default:
            return -1;
        }
    }

    // maps Saxon type fingerprints to primitive type ids
    public static int saxon2ddtek(int saxonid)
    {
        switch (saxonid) 
        {
        case StandardNames.XS_STRING:
            return PrimitiveType.STRING;
        case StandardNames.XS_BOOLEAN:
            return PrimitiveType.BOOLEAN;
        case StandardNames.XS_DECIMAL:
            return PrimitiveType.DECIMAL;
        case StandardNames.XS_FLOAT:
            return PrimitiveType.FLOAT;
        case StandardNames.XS_DOUBLE:
            return PrimitiveType.DOUBLE;
        case StandardNames.XS_DURATION:
            return PrimitiveType.DURATION;
        case StandardNames.XS_DATE_TIME:
            return PrimitiveType.DATE_TIME;
        case StandardNames.XS_TIME:
            return PrimitiveType.TIME;
        case StandardNames.XS_DATE:
            return PrimitiveType.DATE;
        case StandardNames.XS_G_YEAR_MONTH:
            return PrimitiveType.GYEAR_MONTH;
        case StandardNames.XS_G_YEAR:
            return PrimitiveType.GYEAR;
        case StandardNames.XS_G_MONTH_DAY:
            return PrimitiveType.GMONTH_DAY;
        case StandardNames.XS_G_DAY:
            return PrimitiveType.GDAY;
        case StandardNames.XS_G_MONTH:
            return PrimitiveType.GMONTH;
        case StandardNames.XS_HEX_BINARY:
            return PrimitiveType.HEX_BINARY;
        case StandardNames.XS_BASE64_BINARY:
            return PrimitiveType.BASE64_BINARY;
        case StandardNames.XS_ANY_URI:
            return PrimitiveType.ANY_URI;
        case StandardNames.XS_QNAME:
            return PrimitiveType.QNAME;
        case StandardNames.XS_NOTATION:
            return PrimitiveType.NOTATION;
        case StandardNames.XS_ANY_SIMPLE_TYPE:
            return PrimitiveType.ANYSIMPLETYPE;
        case StandardNames.XS_UNTYPED_ATOMIC:
            return PrimitiveType.UNTYPEDATOMIC;
        // 632 and 573 both map to ANYSIMPLETYPE.
        case StandardNames.XS_ANY_ATOMIC_TYPE:
            return PrimitiveType.ANYSIMPLETYPE;
        // Unlisted fingerprints fail the assertion when assertions are on and give UNTYPEDATOMIC
        // when they are off.
        default:
            assert false;
            break;
        }
        return PrimitiveType.UNTYPEDATOMIC;
    }

    private PrimitiveType() { throw new RuntimeException("Not for instantiation."); }
}

package com.qualabex.xml.schema;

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
        case 513:
        case 514:
        case 515:
        case 516:
        case 517:
        case 518:
        case 519:
        case 520:
        case 521:
        case 522:
        case 523:
        case 524:
        case 525:
        case 526:
        case 527:
        case 528:
        case 529:
        case 530:
        case 531:
        case 631:
        case 632:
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
        case 513:
            return PrimitiveType.STRING;
        case 514:
            return PrimitiveType.BOOLEAN;
        case 515:
            return PrimitiveType.DECIMAL;
        case 516:
            return PrimitiveType.FLOAT;
        case 517:
            return PrimitiveType.DOUBLE;
        case 518:
            return PrimitiveType.DURATION;
        case 519:
            return PrimitiveType.DATE_TIME;
        case 520:
            return PrimitiveType.TIME;
        case 521:
            return PrimitiveType.DATE;
        case 522:
            return PrimitiveType.GYEAR_MONTH;
        case 523:
            return PrimitiveType.GYEAR;
        case 524:
            return PrimitiveType.GMONTH_DAY;
        case 525:
            return PrimitiveType.GDAY;
        case 526:
            return PrimitiveType.GMONTH;
        case 527:
            return PrimitiveType.HEX_BINARY;
        case 528:
            return PrimitiveType.BASE64_BINARY;
        case 529:
            return PrimitiveType.ANY_URI;
        case 530:
            return PrimitiveType.QNAME;
        case 531:
            return PrimitiveType.NOTATION;
        case 573:
            return PrimitiveType.ANYSIMPLETYPE;
        case 631:
            return PrimitiveType.UNTYPEDATOMIC;
        // 632 and 573 both map to ANYSIMPLETYPE.
        case 632:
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

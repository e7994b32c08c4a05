package com.qualabex.xml.schema;

import com.qualabex.xquery.saxon.om.StandardNames;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Static tables that move between the type ids below, XML Schema names and Saxon type
 * fingerprints. The lookups must agree: a fingerprint added to saxon2ddtek needs its reverse in
 * ellefen2saxon, and usually a case in ellefen2saxonatomictype, asString and fromString.
 */
public final class BuiltInType
{
    //
    // type ids
    //
    public static final int XS_ANYTYPE              = -1;
    /**
     * Negative ids are the non-atomic types. XS_ANYTYPE (-1) doubles as the "not recognised"
     * result of fromString and saxon2ddtek, so callers cannot tell anyType from an unknown name.
     */
    public static final int XDT_UNTYPED             = -2;
    public static final int XS_ANYSIMPLETYPE        = -3;
    public static final int XDT_ANYATOMICTYPE       =  0;
    public static final int XDT_UNTYPEDATOMIC       =  1;
    public static final int XS_STRING               =  2;
    public static final int XS_NORMALIZEDSTRING     =  3;
    public static final int XS_TOKEN                =  4;
    public static final int XS_LANGUAGE             =  5;
    public static final int XS_NMTOKEN              =  6;
    public static final int XS_NAME                 =  7;
    public static final int XS_NCNAME               =  8;
    public static final int XS_ID                   =  9;
    public static final int XS_IDREF                = 10;
    public static final int XS_ENTITY               = 11;
    public static final int XS_FLOAT                = 12;
    public static final int XS_DOUBLE               = 13;
    public static final int XS_DECIMAL              = 14;
    public static final int XS_INTEGER              = 15;
    public static final int XS_NONPOSITIVEINTEGER   = 16;
    public static final int XS_NEGATIVEINTEGER      = 17;
    public static final int XS_LONG                 = 18;
    public static final int XS_INT                  = 19;
    public static final int XS_SHORT                = 20;
    public static final int XS_BYTE                 = 21;
    public static final int XS_NONNEGATIVEINTEGER   = 22;
    public static final int XS_UNSIGNEDLONG         = 23;
    public static final int XS_UNSIGNEDINT          = 24;
    public static final int XS_UNSIGNEDSHORT        = 25;
    public static final int XS_UNSIGNEDBYTE         = 26;
    public static final int XS_POSITIVEINTEGER      = 27;
    public static final int XS_DURATION             = 28;
    public static final int XDT_YEARMONTHDURATION   = 29;
    public static final int XDT_DAYTIMEDURATION     = 30;
    public static final int XS_DATETIME             = 31;
    public static final int XS_DATE                 = 32;
    public static final int XS_TIME                 = 33;
    public static final int XS_GYEARMONTH           = 34;
    public static final int XS_GYEAR                = 35;
    public static final int XS_GMONTHDAY            = 36;
    public static final int XS_GDAY                 = 37;
    public static final int XS_GMONTH               = 38;
    public static final int XS_BOOLEAN              = 39;
    public static final int XS_BASE64BINARY         = 40;
    public static final int XS_HEXBINARY            = 41;
    public static final int XS_ANYURI               = 42;
    public static final int XS_QNAME                = 43;
    public static final int XS_NOTATION             = 44;
    /**
     * asString and ellefen2saxonatomictype have no case for this id. ellefen2saxon maps it to 632,
     * which saxon2ddtek turns back into XDT_ANYATOMICTYPE, not into this id.
     */
    public static final int ELLEFEN_JAVAOBJECT        = 45;
    public static final int NUMERIC                 = 46;

    // The same ids under the older names that mediator.conversion.Utils uses. ATOMIC is
    // xs:untypedAtomic, ANY_ATOMIC_TYPE is xs:anyAtomicType, BINARY is xs:base64Binary.
    public static final int STRING = XS_STRING, ATOMIC = XDT_UNTYPEDATOMIC, ANY_ATOMIC_TYPE = XDT_ANYATOMICTYPE,
        JAVA_OBJECT = ELLEFEN_JAVAOBJECT, DATE_TIME = XS_DATETIME, DATE = XS_DATE, TIME = XS_TIME,
        DECIMAL = XS_DECIMAL, INTEGER = XS_INTEGER, FLOAT = XS_FLOAT, DOUBLE = XS_DOUBLE, QNAME = XS_QNAME,
        LONG = XS_LONG, INT = XS_INT, SHORT = XS_SHORT, BYTE = XS_BYTE, BOOLEAN = XS_BOOLEAN,
        BINARY = XS_BASE64BINARY, HEXADECIMAL = XS_HEXBINARY, NORMALIZED_STRING = XS_NORMALIZEDSTRING,
        TOKEN = XS_TOKEN, LANGUAGE = XS_LANGUAGE, NMTOKEN = XS_NMTOKEN, NAME = XS_NAME, NCNAME = XS_NCNAME,
        ID = XS_ID, IDREF = XS_IDREF, ENTITY = XS_ENTITY, DURATION = XS_DURATION,
        DAY_TIME_DURATION = XDT_DAYTIMEDURATION, YEAR_MONTH_DURATION = XDT_YEARMONTHDURATION,
        G_YEAR_MONTH = XS_GYEARMONTH, G_YEAR = XS_GYEAR, G_MONTH_DAY = XS_GMONTHDAY, G_DAY = XS_GDAY,
        G_MONTH = XS_GMONTH, ANY_URI = XS_ANYURI, NOTATION = XS_NOTATION,
        NON_POSITIVE_INTEGER = XS_NONPOSITIVEINTEGER, NEGATIVE_INTEGER = XS_NEGATIVEINTEGER,
        NON_NEGATIVE_INTEGER = XS_NONNEGATIVEINTEGER, POSITIVE_INTEGER = XS_POSITIVEINTEGER,
        UNSIGNED_LONG = XS_UNSIGNEDLONG, UNSIGNED_INT = XS_UNSIGNEDINT, UNSIGNED_SHORT = XS_UNSIGNEDSHORT,
        UNSIGNED_BYTE = XS_UNSIGNEDBYTE;

    /**
     * Looks up a local name within a namespace URI. URI must be non-null, or the first equals call
     * throws. Names match case-sensitively, and any unmatched name or namespace gives XS_ANYTYPE.
     */
    public static int fromString(String name, String URI)
    {
        if(URI.equals("http://www.w3.org/2001/XMLSchema")){
            if (name.equals("string"))
                return XS_STRING;
            if (name.equals("normalizedString"))
                return XS_NORMALIZEDSTRING;
            if (name.equals("token"))
                return XS_TOKEN;
            if (name.equals("language"))
                return XS_LANGUAGE;
            if (name.equals("NMTOKEN"))
                return XS_NMTOKEN;
            if (name.equals("Name"))
                return XS_NAME;
            if (name.equals("NCName"))
                return XS_NCNAME;
            if (name.equals("ID"))
                return XS_ID;
            if (name.equals("IDREF"))
                return XS_IDREF;
            if (name.equals("ENTITY"))
                return XS_ENTITY;
            if (name.equals("float"))
                return XS_FLOAT;
            if (name.equals("double"))
                return XS_DOUBLE;
            if (name.equals("decimal"))
                return XS_DECIMAL;
            if (name.equals("integer"))
                return XS_INTEGER;
            if (name.equals("nonPositiveInteger"))
                return XS_NONPOSITIVEINTEGER;
            if (name.equals("negativeInteger"))
                return XS_NEGATIVEINTEGER;
            if (name.equals("nonNegativeInteger"))
                return XS_NONNEGATIVEINTEGER;
            if (name.equals("unsignedLong"))
                return XS_UNSIGNEDLONG;
            if (name.equals("unsignedInt"))
                return XS_UNSIGNEDINT;
            if (name.equals("unsignedShort"))
                return XS_UNSIGNEDSHORT;
            if (name.equals("unsignedByte"))
                return XS_UNSIGNEDBYTE;
            if (name.equals("positiveInteger"))
                return XS_POSITIVEINTEGER;
            if (name.equals("long"))
                return XS_LONG;
            if (name.equals("int"))
                return XS_INT;
            if (name.equals("short"))
                return XS_SHORT;
            if (name.equals("byte"))
                return XS_BYTE;
            if (name.equals("duration"))
                return XS_DURATION;
            if (name.equals("boolean"))
                return XS_BOOLEAN;
            if (name.equals("dateTime"))
                return XS_DATETIME;
            if (name.equals("time"))
                return XS_TIME;
            if (name.equals("date"))
                return XS_DATE;
            if (name.equals("base64Binary"))
                return XS_BASE64BINARY;
            if (name.equals("hexBinary"))
                return XS_HEXBINARY;
            if (name.equals("gYearMonth"))
                return XS_GYEARMONTH;
            if (name.equals("gYear"))
                return XS_GYEAR;
            if (name.equals("gMonthDay"))
                return XS_GMONTHDAY;
            if (name.equals("gDay"))
                return XS_GDAY;
            if (name.equals("gMonth"))
                return XS_GMONTH;
            if (name.equals("anyURI"))
                return XS_ANYURI;
            if (name.equals("QName"))
                return XS_QNAME;
            if (name.equals("NOTATION"))
                return XS_NOTATION;
            // These three names are accepted under the XML Schema namespace as well as the
            // xpath-datatypes namespace below, and give the same ids in both.
            if (name.equals("untypedAtomic"))
                return XDT_UNTYPEDATOMIC;
            if (name.equals("yearMonthDuration"))
                return XDT_YEARMONTHDURATION;
            if (name.equals("dayTimeDuration"))
                return XDT_DAYTIMEDURATION;
            if (name.equals("anySimpleType"))
                return XS_ANYSIMPLETYPE;
        } else if (URI.equals("http://www.w3.org/2005/xpath-datatypes")) {
            if (name.equals("untypedAtomic"))
                return XDT_UNTYPEDATOMIC;
            if (name.equals("yearMonthDuration"))
                return XDT_YEARMONTHDURATION;
            if (name.equals("dayTimeDuration"))
                return XDT_DAYTIMEDURATION;
        } else { 
            // "numeric" is matched under any namespace other than the two above.
            if (name.equals("numeric")) {
                return NUMERIC;
            }
        }
        return XS_ANYTYPE;
    }


    /**
     * A null prefix leaves the name unqualified; otherwise a colon is appended. For example,
     * asString(XS_INT, "xs", null) gives "xs:int", and asString(XDT_UNTYPEDATOMIC, "xs", null)
     * gives "untypedAtomic".
     */
    static public String asString(int type, String xsprefix, String xdtprefix)
    {
        if (xsprefix == null)
            xsprefix = "";
        else
            xsprefix += ':';
        if (xdtprefix == null)
            xdtprefix = "";
        else
            xdtprefix += ':';
        switch (type)
        {
        case BuiltInType.XS_ANYTYPE:
            return xsprefix + "anyType";
        case BuiltInType.XDT_UNTYPED:
            return xdtprefix + "untyped";
        case BuiltInType.XS_ANYSIMPLETYPE:
            return xsprefix + "anySimpleType";
        case BuiltInType.XDT_ANYATOMICTYPE:
            return xdtprefix + "anyAtomicType";
        case BuiltInType.XDT_UNTYPEDATOMIC:
            return xdtprefix + "untypedAtomic";
        case BuiltInType.XS_STRING:
            return xsprefix + "string";
        case BuiltInType.XS_NORMALIZEDSTRING:
            return xsprefix + "normalizedString";
        case BuiltInType.XS_TOKEN:
            return xsprefix + "token";
        case BuiltInType.XS_LANGUAGE:
            return xsprefix + "language";
        case BuiltInType.XS_NMTOKEN:
            return xsprefix + "NMTOKEN";
        case BuiltInType.XS_NAME:
            return xsprefix + "Name";
        case BuiltInType.XS_NCNAME:
            return xsprefix + "NCName";
        case BuiltInType.XS_ID:
            return xsprefix + "ID";
        case BuiltInType.XS_IDREF:
            return xsprefix + "IDREF";
        case BuiltInType.XS_ENTITY:
            return xsprefix + "ENTITY";
        case BuiltInType.XS_FLOAT:
            return xsprefix + "float";
        case BuiltInType.XS_DOUBLE:
            return xsprefix + "double";
        case BuiltInType.XS_DECIMAL:
            return xsprefix + "decimal";
        case BuiltInType.XS_INTEGER:
            return xsprefix + "integer";
        case BuiltInType.XS_NONPOSITIVEINTEGER:
            return xsprefix + "nonPositiveInteger";
        case BuiltInType.XS_NEGATIVEINTEGER:
            return xsprefix + "negativeInteger";
        case BuiltInType.XS_LONG:
            return xsprefix + "long";
        case BuiltInType.XS_INT:
            return xsprefix + "int";
        case BuiltInType.XS_SHORT:
            return xsprefix + "short";
        case BuiltInType.XS_BYTE:
            return xsprefix + "byte";
        case BuiltInType.XS_NONNEGATIVEINTEGER:                     
            return xsprefix + "nonNegativeInteger";                           
        case BuiltInType.XS_UNSIGNEDLONG:
            return xsprefix + "unsignedLong";
        case BuiltInType.XS_UNSIGNEDINT:
            return xsprefix + "unsignedInt";
        case BuiltInType.XS_UNSIGNEDSHORT:
            return xsprefix + "unsignedShort";
        case BuiltInType.XS_UNSIGNEDBYTE:
            return xsprefix + "unsignedByte";
        case BuiltInType.XS_POSITIVEINTEGER:
            return xsprefix + "positiveInteger";
        case BuiltInType.XS_DURATION:
            return xsprefix + "duration";
        case BuiltInType.XDT_YEARMONTHDURATION:
            return xdtprefix + "yearMonthDuration";
        case BuiltInType.XDT_DAYTIMEDURATION:
            return xdtprefix + "dayTimeDuration";
        case BuiltInType.XS_DATETIME:
            return xsprefix + "dateTime";
        case BuiltInType.XS_DATE:
            return xsprefix + "date";
        case BuiltInType.XS_TIME:
            return xsprefix + "time";
        case BuiltInType.XS_GYEARMONTH:
            return xsprefix + "gYearMonth";
        case BuiltInType.XS_GMONTHDAY:
            return xsprefix + "gMonthDay";
        case BuiltInType.XS_GYEAR:
            return xsprefix + "gYear";
        case BuiltInType.XS_GMONTH:
            return xsprefix + "gMonth";
        case BuiltInType.XS_GDAY:
            return xsprefix + "gDay";
        case BuiltInType.XS_BOOLEAN:
            return xsprefix + "boolean";
        case BuiltInType.XS_BASE64BINARY:
            return xsprefix + "base64Binary";
        case BuiltInType.XS_HEXBINARY:
            return xsprefix + "hexBinary";
        case BuiltInType.XS_ANYURI:
            return xsprefix + "anyURI";
        case BuiltInType.XS_QNAME:
            return xsprefix + "QName";
        case BuiltInType.XS_NOTATION:
            return xsprefix + "NOTATION";
        // NUMERIC ignores both prefixes.
        case BuiltInType.NUMERIC:
            return "numeric";
        // Ids without a case, such as ELLEFEN_JAVAOBJECT, fail the assertion when assertions are on
        // and return null when they are off.
        default:
            assert false;
            return null;
        }
    }

    /**
     * Turns lexical text into a Java value for the given type id. Null or empty text gives null
     * for every type. Text that does not parse throws from the wrapper constructor or valueOf
     * call: NumberFormatException for numbers, IllegalArgumentException for dates and times.
     */
    static public Object ObjectFromString(String sourceString, int targetAtomicType)
    {
        if (sourceString == null || sourceString.length() == 0) 
            return null;

        switch (targetAtomicType)
        {
            case BuiltInType.XS_FLOAT:
                    return new Float(sourceString);
            case BuiltInType.XS_DOUBLE:
                    return new Double(sourceString);
            case BuiltInType.XS_DECIMAL:
                    return new BigDecimal(sourceString);
            // Both ids produce a Long, so xs:integer text outside the long range throws instead of
            // returning a value.
            case BuiltInType.XS_INTEGER:
            case BuiltInType.XS_LONG:
                    return new Long(sourceString);
            case BuiltInType.XS_INT:
                    return new Integer(sourceString);
            case BuiltInType.XS_SHORT:
                    return new Short(sourceString);
            case BuiltInType.XS_BYTE:
                    return new Byte(sourceString);
            case BuiltInType.XS_DATETIME:
                    // xs:dateTime separates date and time with 'T', JDBC expects a space
                    char[] sourcearray = sourceString.toCharArray(); 
                    // Index 10 is the separator position after a yyyy-mm-dd date. For example,
                    // "2004-05-06T07:08:09" becomes "2004-05-06 07:08:09". Text shorter than 11
                    // characters throws ArrayIndexOutOfBoundsException here.
                    if (sourcearray[10] == 'T') 
                      sourcearray[10] = ' ';
                    return  Timestamp.valueOf(new String(sourcearray));
            case BuiltInType.XS_DATE:
                    return Date.valueOf(sourceString); 
            case BuiltInType.XS_TIME:
                    return  Time.valueOf(sourceString);
            case BuiltInType.XS_HEXBINARY:
            case BuiltInType.XS_BASE64BINARY:
                    // binary values are not converted
                    return null;
            // Boolean(String) is true only for "true", ignoring case, so "1" is passed as "true".
            case BuiltInType.XS_BOOLEAN:
                    return new Boolean(sourceString.equals("1") ? "true" : sourceString);
            case BuiltInType.XS_STRING:
            // Unsigned, duration, calendar-fragment, URI, QName and derived string types also land
            // here and come back as the unchanged text.
            default:              
                    return sourceString;
        }
    }


    // maps Saxon type fingerprints to type ids
    static public int saxon2ddtek(int saxonid)
    {
        // Fingerprints without a case, including 572, which ellefen2saxon produces for XS_ANYTYPE,
        // fall to the default. This keeps the XS_ANYTYPE round trip intact.
        switch (saxonid) 
        {
        case StandardNames.XS_STRING:
            return XS_STRING;

        case StandardNames.XS_BOOLEAN:
            return XS_BOOLEAN;

        case StandardNames.XS_DECIMAL:
            return XS_DECIMAL;

        case StandardNames.XS_FLOAT:
            return XS_FLOAT;

        case StandardNames.XS_DOUBLE:
            return XS_DOUBLE;

        case StandardNames.XS_DURATION:
            return XS_DURATION;

        case StandardNames.XS_DATE_TIME:
            return XS_DATETIME;

        case StandardNames.XS_TIME:
            return XS_TIME;

        case StandardNames.XS_DATE:
            return XS_DATE;

        case StandardNames.XS_G_YEAR_MONTH:
            return XS_GYEARMONTH;

        case StandardNames.XS_G_YEAR:
            return XS_GYEAR;

        case StandardNames.XS_G_MONTH_DAY:
            return XS_GMONTHDAY;

        case StandardNames.XS_G_DAY:
            return XS_GDAY;

        case StandardNames.XS_G_MONTH:
            return XS_GMONTH;

        case StandardNames.XS_HEX_BINARY:
            return XS_HEXBINARY;

        case StandardNames.XS_BASE64_BINARY:
            return XS_BASE64BINARY;

        case StandardNames.XS_ANY_URI:
            return XS_ANYURI;

        case StandardNames.XS_QNAME:
            return XS_QNAME;

        case StandardNames.XS_NOTATION:
            return XS_NOTATION;

        case StandardNames.XS_INTEGER:
            return XS_INTEGER;

        case StandardNames.XS_NON_POSITIVE_INTEGER:
            return XS_NONPOSITIVEINTEGER;

        case StandardNames.XS_NEGATIVE_INTEGER:
            return XS_NEGATIVEINTEGER;

        case StandardNames.XS_LONG:
            return XS_LONG;

        case StandardNames.XS_INT:
            return XS_INT;

        case StandardNames.XS_SHORT:
            return XS_SHORT;

        case StandardNames.XS_BYTE:
            return XS_BYTE;

        case StandardNames.XS_NON_NEGATIVE_INTEGER:
            return XS_NONNEGATIVEINTEGER;

        case StandardNames.XS_POSITIVE_INTEGER:
            return XS_POSITIVEINTEGER;

        case StandardNames.XS_UNSIGNED_LONG:
            return XS_UNSIGNEDLONG;

        case StandardNames.XS_UNSIGNED_INT:
            return XS_UNSIGNEDINT;

        case StandardNames.XS_UNSIGNED_SHORT:
            return XS_UNSIGNEDSHORT;

        case StandardNames.XS_UNSIGNED_BYTE:
            return XS_UNSIGNEDBYTE;

        case StandardNames.XS_NORMALIZED_STRING:
            return XS_NORMALIZEDSTRING;

        case StandardNames.XS_TOKEN:
            return XS_TOKEN;

        case StandardNames.XS_LANGUAGE:
            return XS_LANGUAGE;

        case StandardNames.XS_NMTOKEN:
            return XS_NMTOKEN;

        case StandardNames.XS_NAME:
            return XS_NAME;

        case StandardNames.XS_NCNAME:
            return XS_NCNAME;

        case StandardNames.XS_ID:
            return XS_ID;

        case StandardNames.XS_IDREF:
            return XS_IDREF;

        case StandardNames.XS_ENTITY:
            return XS_ENTITY;

        case StandardNames.XS_ANY_SIMPLE_TYPE:
            return XS_ANYSIMPLETYPE;

        case StandardNames.XS_UNTYPED:
            return XDT_UNTYPED;

        case StandardNames.XS_UNTYPED_ATOMIC:
            return XDT_UNTYPEDATOMIC;

        case StandardNames.XS_ANY_ATOMIC_TYPE:
            return XDT_ANYATOMICTYPE;

        case StandardNames.XS_YEAR_MONTH_DURATION:
            return XDT_YEARMONTHDURATION;

        case StandardNames.XS_DAY_TIME_DURATION:
            return XDT_DAYTIMEDURATION;

        case StandardNames.XS_NUMERIC:
            return NUMERIC;

        default:
            return XS_ANYTYPE;
        }
    }


    // maps type ids to Saxon type fingerprints
    static public int ellefen2saxon(int ddtekid)
    {
        // Reverse of saxon2ddtek. It differs in two places: XS_ANYTYPE gives 572, and
        // ELLEFEN_JAVAOBJECT shares 632 with XDT_ANYATOMICTYPE.
        switch (ddtekid) 
        {
        case BuiltInType.XS_ANYSIMPLETYPE:
            return StandardNames.XS_ANY_SIMPLE_TYPE;

        case BuiltInType.XDT_UNTYPED:
            return StandardNames.XS_UNTYPED;

        case BuiltInType.XS_ANYTYPE:
            return StandardNames.XS_ANY_TYPE;

        case BuiltInType.XDT_ANYATOMICTYPE:
            return StandardNames.XS_ANY_ATOMIC_TYPE;

        case BuiltInType.XDT_UNTYPEDATOMIC:
            return StandardNames.XS_UNTYPED_ATOMIC;

        case BuiltInType.XS_STRING:
            return StandardNames.XS_STRING;

        case BuiltInType.XS_NORMALIZEDSTRING:
            return StandardNames.XS_NORMALIZED_STRING;

        case BuiltInType.XS_TOKEN:
            return StandardNames.XS_TOKEN;

        case BuiltInType.XS_LANGUAGE:
            return StandardNames.XS_LANGUAGE;

        case BuiltInType.XS_NMTOKEN:
            return StandardNames.XS_NMTOKEN;

        case BuiltInType.XS_NAME:
            return StandardNames.XS_NAME;

        case BuiltInType.XS_NCNAME:
            return StandardNames.XS_NCNAME;

        case BuiltInType.XS_ID:
            return StandardNames.XS_ID;

        case BuiltInType.XS_IDREF:
            return StandardNames.XS_IDREF;

        case BuiltInType.XS_ENTITY:
            return StandardNames.XS_ENTITY;

        case BuiltInType.XS_FLOAT:
            return StandardNames.XS_FLOAT;

        case BuiltInType.XS_DOUBLE:
            return StandardNames.XS_DOUBLE;

        case BuiltInType.XS_DECIMAL:
            return StandardNames.XS_DECIMAL;

        case BuiltInType.XS_INTEGER:
            return StandardNames.XS_INTEGER;

        case BuiltInType.XS_NONPOSITIVEINTEGER:
            return StandardNames.XS_NON_POSITIVE_INTEGER;

        case BuiltInType.XS_NEGATIVEINTEGER:
            return StandardNames.XS_NEGATIVE_INTEGER;

        case BuiltInType.XS_LONG:
            return StandardNames.XS_LONG;

        case BuiltInType.XS_INT:
            return StandardNames.XS_INT;

        case BuiltInType.XS_SHORT:
            return StandardNames.XS_SHORT;

        case BuiltInType.XS_BYTE:
            return StandardNames.XS_BYTE;

        case BuiltInType.XS_NONNEGATIVEINTEGER:
            return StandardNames.XS_NON_NEGATIVE_INTEGER;

        case BuiltInType.XS_UNSIGNEDLONG:
            return StandardNames.XS_UNSIGNED_LONG;

        case BuiltInType.XS_UNSIGNEDINT:
            return StandardNames.XS_UNSIGNED_INT;

        case BuiltInType.XS_UNSIGNEDSHORT:
            return StandardNames.XS_UNSIGNED_SHORT;

        case BuiltInType.XS_UNSIGNEDBYTE:
            return StandardNames.XS_UNSIGNED_BYTE;

        case BuiltInType.XS_POSITIVEINTEGER:
            return StandardNames.XS_POSITIVE_INTEGER;

        case BuiltInType.XS_DURATION:
            return StandardNames.XS_DURATION;

        case BuiltInType.XDT_YEARMONTHDURATION:
            return StandardNames.XS_YEAR_MONTH_DURATION;

        case BuiltInType.XDT_DAYTIMEDURATION:
            return StandardNames.XS_DAY_TIME_DURATION;

        case BuiltInType.XS_DATETIME:
            return StandardNames.XS_DATE_TIME;

        case BuiltInType.XS_DATE:
            return StandardNames.XS_DATE;

        case BuiltInType.XS_TIME:
            return StandardNames.XS_TIME;

        case BuiltInType.XS_GYEARMONTH:
            return StandardNames.XS_G_YEAR_MONTH;

        case BuiltInType.XS_GYEAR:
            return StandardNames.XS_G_YEAR;

        case BuiltInType.XS_GMONTHDAY:
            return StandardNames.XS_G_MONTH_DAY;

        case BuiltInType.XS_GDAY:
            return StandardNames.XS_G_DAY;

        case BuiltInType.XS_GMONTH:
            return StandardNames.XS_G_MONTH;

        case BuiltInType.XS_BOOLEAN:
            return StandardNames.XS_BOOLEAN;

        case BuiltInType.XS_BASE64BINARY:
            return StandardNames.XS_BASE64_BINARY;

        case BuiltInType.XS_HEXBINARY:
            return StandardNames.XS_HEX_BINARY;

        case BuiltInType.XS_ANYURI:
            return StandardNames.XS_ANY_URI;

        case BuiltInType.XS_QNAME:
            return StandardNames.XS_QNAME;

        case BuiltInType.XS_NOTATION:
            return StandardNames.XS_NOTATION;

        case BuiltInType.ELLEFEN_JAVAOBJECT:
            return StandardNames.XS_ANY_ATOMIC_TYPE;

        case BuiltInType.NUMERIC:
            return StandardNames.XS_NUMERIC;

        // Unknown ids fail the assertion when assertions are on; otherwise they get the same
        // fingerprint as XS_ANYTYPE.
        default:
            assert false;
            return StandardNames.XS_ANY_TYPE;
        }
    }


    /**
     * Only atomic ids have a case. XS_ANYTYPE, XDT_UNTYPED, XS_ANYSIMPLETYPE and ELLEFEN_JAVAOBJECT
     * fall to the default and return null when assertions are off.
     */
    static public com.qualabex.xquery.saxon.type.BuiltInAtomicType ellefen2saxonatomictype(int ddtekid)
    {
        switch (ddtekid) 
        {
        case BuiltInType.XS_STRING:
            return BuiltInAtomicType.STRING;

        case BuiltInType.XS_BOOLEAN:
            return BuiltInAtomicType.BOOLEAN;

        case BuiltInType.XS_DECIMAL:
            return BuiltInAtomicType.DECIMAL;

        case BuiltInType.XS_FLOAT:
            return BuiltInAtomicType.FLOAT;

        case BuiltInType.XS_DOUBLE:
            return BuiltInAtomicType.DOUBLE;

        case BuiltInType.XS_DURATION:
            return BuiltInAtomicType.DURATION;

        case BuiltInType.XS_DATETIME:
            return BuiltInAtomicType.DATE_TIME;

        case BuiltInType.XS_TIME:
            return BuiltInAtomicType.TIME;


        case BuiltInType.XS_DATE:
            return BuiltInAtomicType.DATE;

        case BuiltInType.XS_GYEARMONTH:
            return BuiltInAtomicType.G_YEAR_MONTH;

        case BuiltInType.XS_GYEAR:
            return BuiltInAtomicType.G_YEAR;

        case BuiltInType.XS_GMONTHDAY:
            return BuiltInAtomicType.G_MONTH_DAY;

        case BuiltInType.XS_GDAY:
            return BuiltInAtomicType.G_DAY;

        case BuiltInType.XS_GMONTH:
            return BuiltInAtomicType.G_MONTH;

        case BuiltInType.XS_HEXBINARY:
            return BuiltInAtomicType.HEX_BINARY;

        case BuiltInType.XS_BASE64BINARY:
            return BuiltInAtomicType.BASE64_BINARY;

        case BuiltInType.XS_ANYURI:
            return BuiltInAtomicType.ANY_URI;

        case BuiltInType.XS_QNAME:
            return BuiltInAtomicType.QNAME;

        case BuiltInType.XS_NOTATION:
            return BuiltInAtomicType.NOTATION;


        case BuiltInType.XS_INTEGER:
            return BuiltInAtomicType.INTEGER;

        case BuiltInType.XS_NONPOSITIVEINTEGER:
            return BuiltInAtomicType.NON_POSITIVE_INTEGER;

        case BuiltInType.XS_NONNEGATIVEINTEGER:
            return BuiltInAtomicType.NON_NEGATIVE_INTEGER;

        case BuiltInType.XS_NEGATIVEINTEGER:
            return BuiltInAtomicType.NEGATIVE_INTEGER;

        case BuiltInType.XS_POSITIVEINTEGER:
            return BuiltInAtomicType.POSITIVE_INTEGER;

        case BuiltInType.XS_LONG:
            return BuiltInAtomicType.LONG;

        case BuiltInType.XS_INT:
            return BuiltInAtomicType.INT;

        case BuiltInType.XS_SHORT:
            return BuiltInAtomicType.SHORT;

        case BuiltInType.XS_BYTE:
            return BuiltInAtomicType.BYTE;

        case BuiltInType.XS_UNSIGNEDBYTE:
            return BuiltInAtomicType.UNSIGNED_BYTE;

        case BuiltInType.XS_UNSIGNEDINT:
            return BuiltInAtomicType.UNSIGNED_INT;

        case BuiltInType.XS_UNSIGNEDSHORT:
            return BuiltInAtomicType.UNSIGNED_SHORT;

        case BuiltInType.XS_UNSIGNEDLONG:
            return BuiltInAtomicType.UNSIGNED_LONG;


        case BuiltInType.XS_NORMALIZEDSTRING:
            return BuiltInAtomicType.NORMALIZED_STRING;

        case BuiltInType.XS_TOKEN:
            return BuiltInAtomicType.TOKEN;

        case BuiltInType.XS_LANGUAGE:
            return BuiltInAtomicType.LANGUAGE;

        case BuiltInType.XS_NMTOKEN:
            return BuiltInAtomicType.NMTOKEN;

        case BuiltInType.XS_NAME:
            return BuiltInAtomicType.NAME;

        case BuiltInType.XS_NCNAME:
            return BuiltInAtomicType.NCNAME;

        case BuiltInType.XS_ID:
            return BuiltInAtomicType.ID;

        case BuiltInType.XS_IDREF:
            return BuiltInAtomicType.IDREF;

        case BuiltInType.XS_ENTITY:
            return BuiltInAtomicType.ENTITY;

        case BuiltInType.XDT_ANYATOMICTYPE:
            return  BuiltInAtomicType.ANY_ATOMIC;

        case BuiltInType.XDT_UNTYPEDATOMIC:
            return BuiltInAtomicType.UNTYPED_ATOMIC;

        case BuiltInType.XDT_YEARMONTHDURATION:
            return BuiltInAtomicType.YEAR_MONTH_DURATION;

        case BuiltInType.XDT_DAYTIMEDURATION:
            return BuiltInAtomicType.DAY_TIME_DURATION;

        case BuiltInType.NUMERIC:
            return BuiltInAtomicType.NUMERIC;
        default:
            assert false;
            return null;
        }
    }
    /**
     * Throws even when reached by reflection, so the class can only be used through its static
     * members.
     */
    private BuiltInType() { throw new RuntimeException("Intstantiation not allowed."); }
}

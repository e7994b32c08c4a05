/*
 * Converts values and type codes between three forms used by the mediator: the stream reader's
 * Java objects tagged with integer BuiltInType codes, Saxon AtomicValue objects and type
 * fingerprints, and plain Java objects passed to or returned from external Java code. Saxon values
 * and type annotations are mapped to BuiltInType codes. Those codes then select a Saxon
 * constructor, a Java object form, or a JavaConverter from JavaConverterFactory.
 * checkAssignableExternalType decides whether a Java class can stand for a declared sequence type,
 * with stricter rules for return values than for arguments. All methods are static and keep no
 * state apart from a type hierarchy built once when the class loads, which the Saxon type checks
 * rely on.
 */
package com.qualabex.xquery.mediator.conversion;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.CommentTest;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.saxon.om.StandardNames;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.TypeHierarchy;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.Base64BinaryValue;
import com.qualabex.xquery.saxon.value.BooleanValue;
import com.qualabex.xquery.saxon.value.DateTimeValue;
import com.qualabex.xquery.saxon.value.DateValue;
import com.qualabex.xquery.saxon.value.DecimalValue;
import com.qualabex.xquery.saxon.value.DoubleValue;
import com.qualabex.xquery.saxon.value.FloatValue;
import com.qualabex.xquery.saxon.value.HexBinaryValue;
import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.saxon.value.ObjectValue;
import com.qualabex.xquery.saxon.value.QNameValue;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.TimeValue;
import com.qualabex.xquery.saxon.value.UntypedAtomicValue;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.typing.XQJavaObjectType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.namespace.QName;

public class Utils {

  /**
   * Labels returned by getTypeAsString for non-atomic stream events; they are plain node-kind
   * words with no xs prefix.
   */
  static String ELEMENT = "element";
  static String ATTRIBUTE = "attribute";
  static String DOCUMENT = "document";
  static String PROCESSING_INSTRUCTION = "processing-instruction";
  static String COMMENT = "comment";
  static String TEXT = "text";

  /**
   * Built once at class load from a configuration made with the false flag; the item-type lookup
   * and every relationship check in convertSaxonAtomicType2BuildInType use it. th copies this
   * reference during initialisation, so assigning a new hierarchy here later would leave th
   * pointing at the old one.
   */
  static TypeHierarchy typeHierarchy =  ObjectModelFactory.MakeConfiguration(false).getTypeHierarchy();
  /** The same type hierarchy under the short name other classes of this package use. */
  static TypeHierarchy th = typeHierarchy;
  /**
   * Describes the reader's current event as text. For an atomic event, a Java object gives the
   * debug form of a Java object type built from the value's runtime class, and any other atomic
   * type gives its BuiltInType name with the xs prefix. Node events give one of the labels above.
   */
  static public String getTypeAsString(XQueryStreamReader xqsr) {
    // Atomic events are handled before the switch because their label depends on the value's type,
    // not only on the event code.
    if (xqsr.getEventType() == 11) { // atomic value
      int builtInType = xqsr.getObjectAtomicType();
      if (builtInType == BuiltInType.JAVA_OBJECT)
        return XQType.createJavaObjectType(xqsr.getObject().getClass()).debugToString();
      else
        return BuiltInType.asString(builtInType, "xs", "xs");
    }

    switch (xqsr.getEventType()) {
    case 1 :
      return ELEMENT;
      
    case 10 :
      return ATTRIBUTE;

    case 7 :
      return DOCUMENT;

    case 3 :
      return PROCESSING_INSTRUCTION;

    case 5 :
      return COMMENT;

    // Event codes 4 and 12 both report text, so the label alone cannot tell them apart.
    case 4 :
    case 12 :
      return TEXT;

    default:
      // With assertions disabled, an unrecognised event code leaves the switch and returns the
      // "unknown" label instead of failing.
      assert false;
    }
    return "unknown";
  }

  /**
   * Turns an atomic value read from the stream into the Java object handed out, chosen by its
   * BuiltInType code. Most types are returned unchanged after an assertion on their Java class.
   * Only xs:integer is rebuilt, and the date and time types are refused with error ME1008 naming
   * the type.
   */
  public static Object convertXQueryStreamReaderAtomicValueToXQJObject(Object av, int builtInType) throws XQueryException {


    switch(builtInType) {
    case BuiltInType.STRING :
      assert av instanceof String;
      return av;
      
    // Untyped atomic values are also expected as String and pass through unchanged, like
    // xs:string.
    case BuiltInType.ATOMIC :
      assert av instanceof String;
      return av;
    
    // Date, time and dateTime are not converted here; each throws the ME1008 mediator exception
    // carrying its xs type name, although convertXQueryStreamReaderToSaxonType does accept these
    // three types.
    case BuiltInType.DATE_TIME:
      throw MediatorMessage.createException("ME1008", "xs:dateTime");
      
    case BuiltInType.DATE:
      throw MediatorMessage.createException("ME1008", "xs:date");
      
    case BuiltInType.TIME:
      throw MediatorMessage.createException("ME1008", "xs:time");

    case BuiltInType.DECIMAL :
      assert av instanceof BigDecimal;
      return av;
    
    // The stream carries xs:integer as a Long, but callers receive a BigInteger; for example, Long
    // 42 becomes BigInteger 42. The cast throws ClassCastException if the value is not a Long.
    case BuiltInType.INTEGER :
      assert av instanceof Long;
      return BigInteger.valueOf((Long)av);
    
    case BuiltInType.FLOAT :
      assert av instanceof Float;
      return av;
    
    case BuiltInType.DOUBLE :
      assert av instanceof Double;
      return av;
    
    case BuiltInType.QNAME :
      assert av instanceof QName;
      return av;
    
    case BuiltInType.LONG :
      assert av instanceof Long;
      return av;
      
    case BuiltInType.INT :
      assert av instanceof Integer;
      return av;
      
    case BuiltInType.SHORT :
      assert av instanceof Short;
      return av;
      
    case BuiltInType.BYTE :
      assert av instanceof Byte;
      return av;
      
    case BuiltInType.BOOLEAN :
      assert av instanceof Boolean;
      return av;
      
    // Both binary types arrive as a raw byte array and leave unchanged, so the Java result does
    // not record whether it was base64 or hex.
    case BuiltInType.BINARY :
      assert av instanceof byte[];
      return av;
    
    case BuiltInType.HEXADECIMAL :
      assert av instanceof byte[];
      return av;
    
    }
    // Codes without a case, such as the restricted string and integer subtypes or the durations,
    // reach here and return null when assertions are off.
    assert false;
    return null;
  }

  /**
   * Maps a Saxon atomic value to a BuiltInType code in two stages. The primitive fingerprint picks
   * a family, and families with subtypes then compare the value's exact item type against each
   * known subtype. Only SAME_TYPE counts, so a type derived from a listed type but equal to none
   * of them matches nothing and ends at the assertion and -1.
   */
  public static int convertSaxonAtomicType2BuildInType(AtomicValue av) {

    // The item type is the value's own, possibly derived, type; the switch only sees its primitive
    // fingerprint, so the relationship checks on this item type are what separate subtypes within
    // a family.
    ItemType itemType = av.getItemType(typeHierarchy);
    // Saxon primitive type fingerprints
    switch (itemType.getPrimitiveType()) {
    // In the string family, an xs:NMTOKEN value fails the string, normalizedString, token and
    // language checks and matches on the fifth. The checks test identity, so their order changes
    // only how many of them run.
    case StandardNames.XS_STRING :
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.STRING) == TypeHierarchy.SAME_TYPE)
        return BuiltInType.STRING;
                
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.NORMALIZED_STRING) == TypeHierarchy.SAME_TYPE)
        return BuiltInType.NORMALIZED_STRING;
      
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.TOKEN) == TypeHierarchy.SAME_TYPE)
        return BuiltInType.TOKEN;
 
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.LANGUAGE) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.LANGUAGE;
      
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.NMTOKEN) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.NMTOKEN;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.NAME) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.NAME;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.NCNAME) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.NCNAME;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.ID) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.ID;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.IDREF) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.IDREF;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.ENTITY) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.ENTITY;
      // A string-family type that equals none of the listed subtypes leaves the switch and reaches
      // the assertion.
      break;
      
    case StandardNames.XS_BOOLEAN :
        return BuiltInType.BOOLEAN;
        
    // Any value whose primitive fingerprint is decimal maps to DECIMAL without a subtype check;
    // the integer types are handled by the XS_INTEGER case.
    case StandardNames.XS_DECIMAL :
      return BuiltInType.DECIMAL;
      
    case StandardNames.XS_FLOAT :
      return BuiltInType.FLOAT;
      
    case StandardNames.XS_DOUBLE :
      return BuiltInType.DOUBLE;
      
    // The duration family checks the general type and both of its subtypes. The separate
    // XS_YEAR_MONTH_DURATION and XS_DAY_TIME_DURATION cases below give the same codes when the
    // primitive fingerprint is reported as one of those instead.
    case StandardNames.XS_DURATION : 
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.DURATION) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.DURATION;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.DAY_TIME_DURATION) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.DAY_TIME_DURATION;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.YEAR_MONTH_DURATION) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.YEAR_MONTH_DURATION;
      break;
  
    case StandardNames.XS_DATE_TIME:
      return BuiltInType.DATE_TIME;

    case StandardNames.XS_TIME:
      return BuiltInType.TIME;

    case StandardNames.XS_DATE:
      return BuiltInType.DATE;
      
    case StandardNames.XS_G_YEAR_MONTH:
      return BuiltInType.G_YEAR_MONTH;
      
    case StandardNames.XS_G_YEAR:    
      return BuiltInType.G_YEAR;

    case StandardNames.XS_G_MONTH_DAY:
      return BuiltInType.G_MONTH_DAY;

    case StandardNames.XS_G_DAY:
      return BuiltInType.G_DAY;

    case StandardNames.XS_G_MONTH:
      return BuiltInType.G_MONTH;
    
    case StandardNames.XS_HEX_BINARY:
      return BuiltInType.HEXADECIMAL;
    
    case StandardNames.XS_BASE64_BINARY:
      return BuiltInType.BINARY;

    case StandardNames.XS_ANY_URI:
      return BuiltInType.ANY_URI;

    case StandardNames.XS_QNAME:
      return BuiltInType.QNAME;

    case StandardNames.XS_NOTATION:
      return BuiltInType.NOTATION;

    case StandardNames.XS_INTEGER:
      // The integer family checks xs:integer, then byte, short, int and long, then the
      // sign-restricted and unsigned types. For example, an xs:unsignedInt value fails the first
      // ten checks and matches on the eleventh.
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.INTEGER) ==TypeHierarchy.SAME_TYPE) 
        return BuiltInType.INTEGER;
      
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.BYTE) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.BYTE;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.SHORT) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.SHORT;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.INT) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.INT;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.LONG) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.LONG;
               
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.NON_POSITIVE_INTEGER) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.NON_POSITIVE_INTEGER;
               
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.NEGATIVE_INTEGER) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.NEGATIVE_INTEGER;
      
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.NON_NEGATIVE_INTEGER) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.NON_NEGATIVE_INTEGER;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.POSITIVE_INTEGER) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.POSITIVE_INTEGER;
    
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.UNSIGNED_LONG) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.UNSIGNED_LONG;

      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.UNSIGNED_INT) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.UNSIGNED_INT;
    
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.UNSIGNED_SHORT) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.UNSIGNED_SHORT;
    
      if (typeHierarchy.relationship(itemType, BuiltInAtomicType.UNSIGNED_BYTE) == TypeHierarchy.SAME_TYPE) 
        return BuiltInType.UNSIGNED_BYTE;
      break;
      
    // Untyped atomic maps to the ATOMIC code, the code that convertXQueryStreamReaderToSaxonType
    // turns back into an UntypedAtomicValue.
    case StandardNames.XS_UNTYPED_ATOMIC :
      return BuiltInType.ATOMIC;
    // Wrapped Java objects report the generic atomic type, so the value's class is what separates
    // JAVA_OBJECT from a plain ANY_ATOMIC_TYPE.
    case StandardNames.XS_ANY_ATOMIC_TYPE :
      if (av instanceof ObjectValue) return BuiltInType.JAVA_OBJECT;
      return BuiltInType.ANY_ATOMIC_TYPE;
    case StandardNames.XS_YEAR_MONTH_DURATION :
      return BuiltInType.YEAR_MONTH_DURATION;
    case StandardNames.XS_DAY_TIME_DURATION :
      return BuiltInType.DAY_TIME_DURATION;
      
    default :
      break;
    }
    
    // Reached for a primitive fingerprint with no case, or for a family with no exact match; -1 is
    // returned when assertions are disabled.
    assert false : "Unknown Saxon type : " + itemType.getPrimitiveType();
    
    return -1;
   
  }

  /**
   * Maps a Saxon type-annotation fingerprint straight to a BuiltInType code, one case per built-in
   * type. Unlike convertSaxonAtomicType2BuildInType it needs no type hierarchy, because the
   * annotation already names the exact type.
   */
  static public int convertSaxonTypeAnnotation2BuildInType(int typeAnnotation) {
     switch(typeAnnotation) {
      case StandardNames.XS_STRING:
        return BuiltInType.STRING;
      case StandardNames.XS_BOOLEAN:
        return BuiltInType.BOOLEAN;
      case StandardNames.XS_DECIMAL:
        return BuiltInType.DECIMAL;
      case StandardNames.XS_FLOAT:
        return BuiltInType.FLOAT;
      case StandardNames.XS_DOUBLE:
        return BuiltInType.DOUBLE;
      case StandardNames.XS_DURATION:
        return BuiltInType.DURATION;
      case StandardNames.XS_DATE_TIME:
        return BuiltInType.DATE_TIME;
      case StandardNames.XS_TIME:
        return BuiltInType.TIME;
      case StandardNames.XS_DATE:
        return BuiltInType.DATE;
      case StandardNames.XS_G_YEAR_MONTH:
        return BuiltInType.G_YEAR_MONTH;
      case StandardNames.XS_G_YEAR:
        return BuiltInType.G_YEAR;
      case StandardNames.XS_G_MONTH_DAY:
        return BuiltInType.G_MONTH_DAY;
      case StandardNames.XS_G_DAY:
        return BuiltInType.G_DAY;
      case StandardNames.XS_G_MONTH:
        return BuiltInType.G_MONTH;
      case StandardNames.XS_HEX_BINARY:
        return BuiltInType.HEXADECIMAL;
      case StandardNames.XS_BASE64_BINARY:
        return BuiltInType.BINARY;
      case StandardNames.XS_ANY_URI:
        return BuiltInType.ANY_URI;
      case StandardNames.XS_QNAME:
        return BuiltInType.QNAME;
      case StandardNames.XS_NOTATION:
        return BuiltInType.NOTATION;
      case StandardNames.XS_INTEGER:
        return BuiltInType.INTEGER;
      case StandardNames.XS_NON_POSITIVE_INTEGER:
        return BuiltInType.NON_POSITIVE_INTEGER;
      case StandardNames.XS_NEGATIVE_INTEGER:
        return BuiltInType.NEGATIVE_INTEGER;
      case StandardNames.XS_LONG:
        return BuiltInType.LONG;
      case StandardNames.XS_INT:
        return BuiltInType.INT;
      case StandardNames.XS_SHORT:
        return BuiltInType.SHORT;
      case StandardNames.XS_BYTE:
        return BuiltInType.BYTE;
      case StandardNames.XS_NON_NEGATIVE_INTEGER:
        return BuiltInType.NON_NEGATIVE_INTEGER;
      case StandardNames.XS_POSITIVE_INTEGER:
        return BuiltInType.POSITIVE_INTEGER;
      case StandardNames.XS_UNSIGNED_LONG:
        return BuiltInType.UNSIGNED_LONG;
      case StandardNames.XS_UNSIGNED_INT:
        return BuiltInType.UNSIGNED_INT;
      case StandardNames.XS_UNSIGNED_SHORT:
        return BuiltInType.UNSIGNED_SHORT;
      case StandardNames.XS_UNSIGNED_BYTE:
        return BuiltInType.UNSIGNED_BYTE;
      case StandardNames.XS_NORMALIZED_STRING:
        return BuiltInType.NORMALIZED_STRING;
      case StandardNames.XS_TOKEN:
        return BuiltInType.TOKEN;
      case StandardNames.XS_LANGUAGE:
        return BuiltInType.LANGUAGE;
      case StandardNames.XS_NMTOKEN:
        return BuiltInType.NMTOKEN;
      case StandardNames.XS_NAME:
        return BuiltInType.NAME;
      case StandardNames.XS_NCNAME:
        return BuiltInType.NCNAME;
      case StandardNames.XS_ID:
        return BuiltInType.ID;
      case StandardNames.XS_IDREF:
        return BuiltInType.IDREF;
      case StandardNames.XS_ENTITY:
        return BuiltInType.ENTITY;
      // The three non-atomic annotations anyType, anySimpleType and untyped get the negative
      // values -1, -3 and -2. An unlisted annotation also returns -1 after the assertion when
      // assertions are off.
      case StandardNames.XS_ANY_TYPE:
        return -1;
      case StandardNames.XS_ANY_SIMPLE_TYPE:
        return -3;
      case StandardNames.XS_UNTYPED:
        return -2;
      case StandardNames.XS_UNTYPED_ATOMIC:
        return BuiltInType.ATOMIC;
      case StandardNames.XS_ANY_ATOMIC_TYPE:
        return BuiltInType.ANY_ATOMIC_TYPE;
      case StandardNames.XS_YEAR_MONTH_DURATION:
        return BuiltInType.YEAR_MONTH_DURATION;
      case StandardNames.XS_DAY_TIME_DURATION:
        return BuiltInType.DAY_TIME_DURATION;
    }
     assert false : "Unknown Saxon type : ";
     return -1;
  }

  /**
   * Builds a Saxon AtomicValue from a stream-reader Java object according to its BuiltInType code,
   * casting the object to the class that code expects, so a mismatched object fails with
   * ClassCastException. Durations, the g* calendar types, anyURI and NOTATION are refused with an
   * XQueryException, as are unknown codes.
   */
  static public AtomicValue convertXQueryStreamReaderToSaxonType(Object object, int builtInType) throws XQueryException {

    switch (builtInType) {
    case BuiltInType.STRING :
      return new StringValue((String)object);
      
    case BuiltInType.DATE_TIME: 
    {
      // Calendar fields are read in the JVM's default time zone and locale, because the
      // no-argument GregorianCalendar constructor uses them.
      Timestamp timestamp = (Timestamp)object;
      GregorianCalendar dtcalendar = new GregorianCalendar();
      dtcalendar.setTime(timestamp);
      // GregorianCalendar counts BC years upward from 1, while the year passed on uses numbering
      // with a year zero: 1 BC becomes 0 and 44 BC becomes -43.
      int era = dtcalendar.get(Calendar.ERA);
      int year = dtcalendar.get(Calendar.YEAR);
      if (era == GregorianCalendar.BC) 
        year = -year + 1;
      // Calendar months start at 0, hence month + 1 below; for example, MONTH 11 is December and
      // is passed as 12.
      int month = dtcalendar.get(Calendar.MONTH);
      int day = dtcalendar.get(Calendar.DAY_OF_MONTH);
      int hour = dtcalendar.get(Calendar.HOUR_OF_DAY);
      int minute = dtcalendar.get(Calendar.MINUTE);
      int second = dtcalendar.get(Calendar.SECOND);
      // Fractional seconds come from the Timestamp's nanoseconds divided by 1000, so 123456789 ns
      // becomes 123456 microseconds; the calendar's millisecond field is not read in this case.
      return new DateTimeValue(year, (byte)(month + 1), (byte)day, (byte)hour, (byte)minute, (byte)second, timestamp.getNanos()/1000, Integer.MIN_VALUE);
    }
    case BuiltInType.DATE: {
      // Requires a java.sql.Date; only the year, month and day are read, and any time of day it
      // holds is dropped.
      Date date = (java.sql.Date)object;
      GregorianCalendar dcalendar = new GregorianCalendar();
      dcalendar.setTime(date);
      int era = dcalendar.get(Calendar.ERA);
      int year = dcalendar.get(Calendar.YEAR);
      if (era == GregorianCalendar.BC) 
          year = -year + 1;
      int month = dcalendar.get(Calendar.MONTH);
      int day = dcalendar.get(Calendar.DAY_OF_MONTH);
      return new DateValue(year, (byte)(month + 1), (byte)day, Integer.MIN_VALUE);
    }

    case BuiltInType.TIME:
    {
      java.sql.Time time = (java.sql.Time)object;
      GregorianCalendar tcalendar = new GregorianCalendar();
      tcalendar.setTime(time);
      int hour = tcalendar.get(Calendar.HOUR_OF_DAY);
      int minute = tcalendar.get(Calendar.MINUTE);
      int second = tcalendar.get(Calendar.SECOND);
      // Only the calendar's milliseconds are read, scaled by 1000 to the same microsecond unit as
      // the dateTime case; for example, 250 ms becomes 250000.
      int millis = tcalendar.get(Calendar.MILLISECOND);
      return new TimeValue((byte)hour, (byte)minute, (byte)second, millis * 1000, Integer.MIN_VALUE);
    }
    
    case BuiltInType.DECIMAL :
      return new DecimalValue((BigDecimal)object);

    // xs:integer is expected as a Long here, so a BigInteger object would fail the cast.
    case BuiltInType.INTEGER :
      return new Int64Value(((Long)object).longValue());

    case BuiltInType.FLOAT :
      return new FloatValue(((Float) object).floatValue());

    case BuiltInType.DOUBLE :
      return new DoubleValue(((Double) object).doubleValue());

    case BuiltInType.QNAME :
      return new QNameValue(((QName)object).getPrefix(), ((QName)object).getNamespaceURI(), ((QName)object).getLocalPart(),  BuiltInAtomicType.QNAME);

    case BuiltInType.LONG :
      // The fixed-width integer types become Int64Value tagged with their own built-in atomic
      // type, so the result keeps xs:long, xs:int, xs:short or xs:byte rather than the untagged
      // form used for xs:integer above.
      return new Int64Value(((Long)object).longValue(), BuiltInAtomicType.LONG, false);

    case BuiltInType.INT :
      return new Int64Value(((Integer)object).longValue(), BuiltInAtomicType.INT, false);

    case BuiltInType.SHORT :
      return new Int64Value(((Short)object).longValue(), BuiltInAtomicType.SHORT, false);

    case BuiltInType.BYTE :
      return new Int64Value(((Byte)object).longValue(), BuiltInAtomicType.BYTE, false);

    case BuiltInType.BOOLEAN :
      // Booleans map to the shared TRUE and FALSE instances rather than to new objects.
      return ((Boolean) object).booleanValue() ? BooleanValue.TRUE : BooleanValue.FALSE;
      
    case BuiltInType.BINARY :
      return new Base64BinaryValue((byte[])object);

    case BuiltInType.HEXADECIMAL :
      return new HexBinaryValue((byte[])object);

    case BuiltInType.ATOMIC :
      // Null is accepted only for untyped atomic, where it is passed on as a null string; any
      // other object is stored as its toString text.
      return object == null ? new UntypedAtomicValue(null) : new UntypedAtomicValue(object.toString());
    
    // The sign-restricted and unsigned integer types all expect a Long and go through makeDerived
    // with the target type, unlike the fixed-width types above, which use the constructor.
    case BuiltInType.NON_POSITIVE_INTEGER :
      return Int64Value.makeDerived(((Long)object).longValue(), BuiltInAtomicType.NON_POSITIVE_INTEGER);
  
    case BuiltInType.NEGATIVE_INTEGER :
      return Int64Value.makeDerived(((Long)object).longValue(), BuiltInAtomicType.NEGATIVE_INTEGER);
      
    case BuiltInType.NON_NEGATIVE_INTEGER :
      return Int64Value.makeDerived(((Long)object).longValue(), BuiltInAtomicType.NON_NEGATIVE_INTEGER);
      
    case BuiltInType.UNSIGNED_LONG :
      return Int64Value.makeDerived(((Long)object).longValue(), BuiltInAtomicType.UNSIGNED_LONG);
  
    case BuiltInType.UNSIGNED_INT :
      return Int64Value.makeDerived(((Long)object).longValue(), BuiltInAtomicType.UNSIGNED_INT);

    case BuiltInType.UNSIGNED_SHORT :
      return Int64Value.makeDerived(((Long)object).longValue(), BuiltInAtomicType.UNSIGNED_SHORT);
      
    case BuiltInType.UNSIGNED_BYTE :
      return Int64Value.makeDerived(((Long)object).longValue(), BuiltInAtomicType.UNSIGNED_BYTE);
   
    case BuiltInType.POSITIVE_INTEGER :
      return Int64Value.makeDerived(((Long)object).longValue(), BuiltInAtomicType.POSITIVE_INTEGER);

    // ---- Strings ----
    case BuiltInType.NORMALIZED_STRING:
      // The restricted string types are built by makeRestrictedString with the target type and a
      // null third argument, and asAtomic turns its result into the AtomicValue this method
      // returns.
      return StringValue.makeRestrictedString((String)object, BuiltInAtomicType.NORMALIZED_STRING, null).asAtomic();

    case BuiltInType.TOKEN:
      return StringValue.makeRestrictedString((String)object, BuiltInAtomicType.TOKEN, null).asAtomic();

    case BuiltInType.LANGUAGE :
      return StringValue.makeRestrictedString((String)object, BuiltInAtomicType.LANGUAGE, null).asAtomic();

    case BuiltInType.NMTOKEN:
      return StringValue.makeRestrictedString((String)object, BuiltInAtomicType.NMTOKEN, null).asAtomic();

    case BuiltInType.NAME :
      return StringValue.makeRestrictedString((String)object, BuiltInAtomicType.NAME, null).asAtomic();

    case BuiltInType.NCNAME :
      return StringValue.makeRestrictedString((String)object, BuiltInAtomicType.NCNAME, null).asAtomic();

    case BuiltInType.ID :
      return StringValue.makeRestrictedString((String)object, BuiltInAtomicType.ID, null).asAtomic();

    case BuiltInType.IDREF :
      return StringValue.makeRestrictedString((String)object, BuiltInAtomicType.IDREF, null).asAtomic();

    case BuiltInType.ENTITY :
      return StringValue.makeRestrictedString((String)object, BuiltInAtomicType.ENTITY, null).asAtomic();
      
    // Not supported builtInTypes
    case BuiltInType.DURATION:
    case BuiltInType.DAY_TIME_DURATION:
    case BuiltInType.YEAR_MONTH_DURATION:
    case BuiltInType.G_YEAR_MONTH                :
    case BuiltInType.G_YEAR                     :
    case BuiltInType.G_MONTH_DAY                 :
    case BuiltInType.G_DAY                       :
    case BuiltInType.G_MONTH                     :
    case BuiltInType.ANY_URI                     :
    case BuiltInType.NOTATION                  :
      // These codes are recognised but have no Saxon conversion here; with assertions off they
      // throw an XQueryException with no message, the same as an unknown code below.
      assert false : "Unsupported BuiltInType type : " + builtInType;
      throw new XQueryException();

    default:
      assert false : "Unknown BuiltInType type : " + builtInType;
      throw new XQueryException();
 
    }
  }
  
  /**
   * Chooses the JavaConverter for a declared XQuery type. Array requests are resolved first: Java
   * objects get the hex-binary converter when their class is byte[] and the Java-object converter
   * otherwise, and nodes get the node converter. Anything else gets an array converter wrapping
   * the single-value converter from a recursive call with isArray false.
   */
  static public JavaConverter getJavaConverter(XQType type, boolean isArray) {
   
    if (isArray) {
      if (type.isJavaObject()) {
        XQJavaObjectType javaObjectType = (XQJavaObjectType)type;
        // A byte[] Java object type is treated as binary data rather than as an array of bytes, so
        // it never gets an array converter.
        if (javaObjectType.getJavaClass() == byte[].class)
          return JavaConverterFactory.getHexBinaryConverter();
        
        return JavaConverterFactory.getJavaObjectConverter();
      }
    
      if (type.isNode())
        return JavaConverterFactory.getNodeConverter(); 
    
      // The recursion goes only one level, because the inner call has isArray false and cannot
      // return to this branch; for example, an array of xs:int gets an array converter around the
      // int converter.
      return JavaConverterFactory.getArrayConverter(getJavaConverter(type, false));
    }
    
    // The tests run in this order and the first one that passes decides, so an empty type gets the
    // void converter before any other test is tried.
    if (type.isEmpty()) {
      return JavaConverterFactory.getVoidConverter();
    }
    
    if (type.isJavaObject()) {
      return JavaConverterFactory.getJavaObjectConverter();
    }
    
    if (type.isNode()) { // DOM
      return JavaConverterFactory.getNodeConverter(); 
    }
    
    if (type.isAtomicType()) {
      // Each atomic type with a Java counterpart has its own converter; untyped and generic atomic
      // values fall back to the Java-object converter.
      switch (type.getBuiltInAtomicTypeId()) {
      case BuiltInType.ANY_ATOMIC_TYPE :
      case BuiltInType.ATOMIC :
        return JavaConverterFactory.getJavaObjectConverter();
        
      case BuiltInType.INTEGER :
        return JavaConverterFactory.getIntegerConverter();
        
      case BuiltInType.INT :
        return JavaConverterFactory.getIntConverter();
        
      case BuiltInType.LONG :
        return JavaConverterFactory.getLongConverter();
        
      case BuiltInType.DECIMAL :
        return JavaConverterFactory.getDecimalConverter();
       
      case BuiltInType.STRING :
        return JavaConverterFactory.getStringConverter();
        
      case BuiltInType.SHORT :
        return JavaConverterFactory.getShortConverter();
      
      case BuiltInType.BOOLEAN :
        return JavaConverterFactory.getBooleanConverter();
        
      case BuiltInType.BYTE :
        return JavaConverterFactory.getByteConverter();
       
      case BuiltInType.DOUBLE :
        return JavaConverterFactory.getDoubleConverter();
      
      case BuiltInType.FLOAT :
        return JavaConverterFactory.getFloatConverter();
       
      case BuiltInType.ANY_URI :
        return JavaConverterFactory.getAnyURIConverter();
     
      case BuiltInType.QNAME :
        return JavaConverterFactory.getQNameConverter();
      
      case BuiltInType.BINARY :
        return JavaConverterFactory.getBase64BinaryConverter();

      case BuiltInType.HEXADECIMAL :
        return JavaConverterFactory.getHexBinaryConverter();
        
      // No java date type ?
      case BuiltInType.DATE_TIME :
      case BuiltInType.DATE :
      case BuiltInType.TIME :
      case BuiltInType.DURATION :
      case BuiltInType.G_DAY :
      case BuiltInType.G_MONTH :
      case BuiltInType.G_MONTH_DAY :
      case BuiltInType.G_YEAR :
      case BuiltInType.G_YEAR_MONTH :
      case BuiltInType.DAY_TIME_DURATION :
      case BuiltInType.YEAR_MONTH_DURATION :
      case BuiltInType.NOTATION :
            default:
        // Date, time, duration, g* and NOTATION types have no converter and, like any other
        // unlisted atomic code, return null when assertions are off.
        assert false;
        return null; 
      }
    }
    
    // An item type that is not empty, not a Java object, not a node and not atomic is converted as
    // a plain Java object.
    if (type.isItem()) {
      return JavaConverterFactory.getJavaObjectConverter();
    }
    assert false;
    return null;
  }
  
  
  /**
   * Decides whether Java class jType may be bound to the declared sequence type, as an argument
   * when isReturn is false or as a return type when it is true. The occurrence indicator is
   * checked against the shape of the class first. The item type's BuiltInType code then selects
   * the accepted Java classes, and DOM interfaces are matched against node kind tests.
   */
  static public boolean checkAssignableExternalType(Class jType, SequenceType xqueryType, boolean isReturn) throws XQueryException {
    Class javaType = jType;
    // Arrays are checked by their component type and accept any occurrence indicator; for example,
    // int[] is checked as int.
    if (javaType.isArray()) {
      javaType = jType.getComponentType();
    } else if (javaType.isPrimitive()) {
      int ind = xqueryType.getOccurrenceIndicator();
      if (ind != SequenceType.ONE) {
        if (isReturn && ind == SequenceType.ZERO) {
          return (javaType == Void.TYPE);  
        }else{
          return false;
        }
      }
    } else { // Object
      // A non-array object stands for at most one item, so types with * or + occurrence are
      // rejected and every other indicator goes on to the type check.
      if (xqueryType.getOccurrenceIndicator() == SequenceType.ZERO_OR_MORE || xqueryType.getOccurrenceIndicator() == SequenceType.ONE_OR_MORE)
        return false;
    }
    
    XQType xqType = xqueryType.getXQType();
    switch (xqType.getBuiltInAtomicTypeId()) {
    // For arguments, untyped atomic and the restricted string types fall through to the xs:string
    // rule and accept String; as return types they are rejected outright. The integer cases below
    // follow the same pattern: each restricted type is refused as a return and otherwise falls
    // through to its base case's Java type.
    case BuiltInType.ATOMIC :
    case BuiltInType.NORMALIZED_STRING:
    case BuiltInType.TOKEN:
    case BuiltInType.LANGUAGE :
    case BuiltInType.NMTOKEN:
    case BuiltInType.NAME :
    case BuiltInType.NCNAME :
    case BuiltInType.ID :
    case BuiltInType.IDREF :
    case BuiltInType.ENTITY :
      if (isReturn) return false; 
    case BuiltInType.STRING :
      return (javaType ==   java.lang.String.class);

    case BuiltInType.DECIMAL :
      return javaType ==  java.math.BigDecimal.class;
 
    case BuiltInType.NON_POSITIVE_INTEGER :
    case BuiltInType.NEGATIVE_INTEGER :
    case BuiltInType.NON_NEGATIVE_INTEGER :
    case BuiltInType.UNSIGNED_LONG :
    case BuiltInType.POSITIVE_INTEGER :
      if (isReturn) return false;
    case BuiltInType.INTEGER :
      return  javaType ==   java.math.BigInteger.class;
      
    // For example, xs:unsignedInt as an argument accepts long or Long but is refused as a return,
    // while xs:long as a return still accepts long. Likewise xs:unsignedShort accepts int or
    // Integer and xs:unsignedByte accepts short or Short, for arguments only.
    case BuiltInType.UNSIGNED_INT :
      if (isReturn) return false;
    case BuiltInType.LONG :
      return javaType == Long.TYPE || javaType == Long.class;
      
    case BuiltInType.UNSIGNED_SHORT :
      if (isReturn) return false;
    case BuiltInType.INT :
      return javaType == Integer.TYPE || javaType == Integer.class;
      
    case BuiltInType.UNSIGNED_BYTE :
      if (isReturn) return false;
    case BuiltInType.SHORT :
      return javaType == Short.TYPE || javaType == Short.class;

    case BuiltInType.BYTE :
      return javaType == Byte.TYPE || javaType == Byte.class;

    case BuiltInType.BOOLEAN :
      return  javaType == Boolean.TYPE || javaType == Boolean.class;
      
    case BuiltInType.DOUBLE :
      return javaType == Double.TYPE || javaType == Double.class;

    case BuiltInType.FLOAT :
      return javaType == Float.TYPE || javaType == Float.class;

    // The array step has already reduced javaType to the component type. So byte[] itself passes
    // the first test (its javaType is byte), and byte[][] passes the second (its javaType is
    // byte[]).
    case BuiltInType.BINARY :
      return   jType == byte[].class || javaType == byte[].class;
      
    case BuiltInType.HEXADECIMAL :
      return   jType == byte[].class || javaType == byte[].class;

    case BuiltInType.ANY_URI :
      return javaType == URI.class;

    case BuiltInType.QNAME :
      return javaType ==  javax.xml.namespace.QName.class ;
    
    // Codes without a case reach the DOM checks, where each DOM interface requires the matching
    // kind test; for example, org.w3c.dom.Element requires an ElementTest.
    default:              
      // Check DOM node kind
      
      if (javaType ==  org.w3c.dom.Document.class) {
        return (xqueryType.getItemType() instanceof DocumentTest);

      } else if (javaType ==  org.w3c.dom.Element.class) {
        return (xqueryType.getItemType() instanceof ElementTest);

      } else if (javaType ==  org.w3c.dom.Attr.class) {
        return (xqueryType.getItemType() instanceof AttributeTest);

      } else if (javaType ==  org.w3c.dom.Comment.class) {
        return (xqueryType.getItemType() instanceof CommentTest);

      } else if (javaType ==  org.w3c.dom.ProcessingInstruction.class) {
        return (xqueryType.getItemType() instanceof PITest);

      } else if (javaType ==  org.w3c.dom.Text.class) {
        return (xqueryType.getItemType() instanceof TextTest);

      } else if (javaType ==  org.w3c.dom.Node.class) {
        // The general Node interface accepts any kind test, but only for arguments; a return type
        // must use one of the specific DOM interfaces above.
        return !isReturn && (xqueryType.getItemType() instanceof KindTest);
        
      } else {
        return false;
      }
    }
  }
  
  /**
   * Tells whether a BigDecimal holds a whole number. Scale 0 is integral at once. Otherwise,
   * rescaling to 0 with ROUND_UNNECESSARY succeeds only when no nonzero digit would be lost: 3.00
   * gives 3 and returns true, while 2.50 throws and returns false. A negative scale such as 1E+3
   * rescales exactly to 1000 and also returns true.
   */
  static boolean isBigDecimalIntegral(BigDecimal bd) {
  // Checks whether a BigDecimal has an integral value
      if (bd.scale()==0) return true;
      // Check by conversion
      try {
        bd.setScale(0, BigDecimal.ROUND_UNNECESSARY);    // throws ArithmeticException on rounding
        return true;
      } catch (ArithmeticException ae) { return false;
      }
  }
}

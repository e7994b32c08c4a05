/*
 * Holds the shared settings and helpers for producing an XML Schema from database metadata as a
 * stream of SAX events. Subclasses implement generate(), and the start/end helpers send paired
 * startElement and endElement calls for xsd and sqlxml elements to the ContentHandler in handler,
 * which must be set before any helper runs. Options such as binary encoding, nil use, annotations,
 * table forest, element form default and identifier mapping are kept in fields that subclasses
 * read. The static mapping methods escape SQL identifiers into XML names with _xHHHH_ sequences
 * and decode those sequences back, and mapping mode 0 passes names through unchanged.
 */
package com.qualabex.xquery.extractor.metadata;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.parser.Tokenizer;
import com.qualabex.xquery.util.XQueryException;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Extending SAXSource lets an instance be passed wherever a javax.xml.transform.Source is
 * accepted. Cloneable backs the shallow clone() at the end of the class.
 */
abstract class SQLXMLMappingBase
    extends SAXSource    
    implements Cloneable {

  /**
   * These two codes are the only values setBinaryEncoding accepts. They are static but not final,
   * so the code compares against their current values.
   */
  public static int BINARY_AS_BASE64 = 1;
  public static int BINARY_AS_HEX    = 2;
  /**
   * Hex encoding is the default until setBinaryEncoding changes it.
   */
  int binaryEncoding = BINARY_AS_HEX;
  boolean useNil = true;
  /**
   * Read and written only through setAnnotation and getAnnotation.
   */
  boolean _useAnnotation = false;
  
  /**
   * Set default encoding for binary data in mapped XML schema.
   *
   * @param binaryCoding BINARY_AS_BASE64 or BINARY_AS_HEX
   */
  public void setBinaryEncoding(int binaryCoding) {
    // Any code other than the two constants is rejected, and the current encoding is left
    // unchanged.
    if (binaryCoding != BINARY_AS_BASE64 && binaryCoding != BINARY_AS_HEX) {
      throw new IllegalArgumentException();
    }

    binaryEncoding = binaryCoding;
  }

  public int getBinaryEncoding() {
    return binaryEncoding;
  }

  public void setUseNil(boolean useNil) {
    this.useNil = useNil;
  }

  public boolean getUseNil() {
    return this.useNil;
  }

  /**
   * Specifies target namespace for xsd:schema element to be generated.
   *
   * @param uri a String value that represent namespace of generated schema.
   */
  public void setTargetNamespace(String uri){
    // A null namespace is stored as the empty string, so getTargetNamespace never returns null.
    _targetNamespace = (uri == null) ? EMPTY : uri;
  }

  /**
   * Returns target namespace for xsd:schema element.
   *
   * @return a String value that represent namespace of generated schema.
   */
  public String getTargetNamespace(){
    return _targetNamespace;
  }

  /**
   * Enables mapping for target XML schema form which a row element will be
   * represented as a forest of XML elements, vs single element with possible
   * subelement.
   *
   * @param enable a boolean value
   */
  public void setTableForest(boolean enable){
    _tableForest = enable;
  }  

  /**
   * Returns, mapping can be used for target XML schema form which a row element
   * will be represented as a forest of XML elements, vs single element with
   * possible subelement.
   */
  public boolean getTableForest(){
    return _tableForest;
  }

  /**
   * Sets default value for elementFormDefault attribute in generated
   * schema document.
   *
   * @param option elementFormDefault option value
   */
  public void setElementFormDefault(int option) {
    _elementFormDefault = option;
  }

  /**
   * Returns for elementFormDefault attribute in generated schema document.
   *
   * @return integer value that represent for elementFormDefault attribute
   */
  public int getElementFormDefault() {
    // With assertions enabled this rejects only 0, so the initial -1 still passes when no option
    // was ever set.
    assert(_elementFormDefault != 0);
    return _elementFormDefault;
  }

  /**
   *  Sets mapping to use when QName is getting generated based on
   *  database identifier.
   *  @param option mapping option, a value from 0 to 2
   */
  public void setIdentifierMapping(int option) {
    // The range 0 to 2 is checked only when assertions are enabled, and the value is stored
    // without a check otherwise.
    assert(option >= 0 && option <= 2);
    _identifierMapping = option;
  }

  /**
   * Returns, mapping to use to create XML identifier based on 
   * the database identifier.
   *
   * @return mapping option value
   */
  
  public int getIdentifierMapping() {
    // The field starts at -1, so with assertions enabled this fails until setIdentifierMapping has
    // been called.
    assert(_identifierMapping >= 0 && _identifierMapping <= 2);
    return _identifierMapping;
  }

  /**
   *  Specifies, whether xs:annotation elements should be included in generated
   *  schema document.
   *  @param option boolean value 
   */
  public void setAnnotation(boolean option) {
    _useAnnotation = option;
  }

  /**
   *  Specifies, whether xs:annotation elements should be included in generated
   *  schema document.
   *
   *  @return a boolean value
   */
  public boolean getAnnotation() {
    return _useAnnotation;
  }

  /**
   * Utility method to generate a mapping context to use when schema will
   * be generated.
   */
  abstract void generate() throws XQueryException;

  /**
   * Each start helper sends startElement with the XML Schema namespace, the local name and the
   * "xsd:"-prefixed QName. The caller must call the matching end helper to close the element and
   * keep the SAX stream well nested.
   */
  protected final void startXSSimpleType(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.XSDNS, XSSIMPLETYPE,
                         XSSIMPLETYPE_QNAME, atts);
  }

  protected final void endXSSimpleType() throws SAXException {
    handler.endElement(SQLXMLMappingBase.XSDNS, XSSIMPLETYPE, XSSIMPLETYPE_QNAME);
  }

  protected final void startXSComplexType(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.XSDNS, XSCOMPLEXTYPE,
                         XSCOMPLEXTYPE_QNAME, atts);
  }

  protected final void endXSComplexType() throws SAXException {
    handler.endElement(SQLXMLMappingBase.XSDNS, XSCOMPLEXTYPE,
                       XSCOMPLEXTYPE_QNAME);
  }

  protected final void startXSAll(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.XSDNS, XSALL, XSALL_QNAME, atts);
  }

  protected final void endXSAll() throws SAXException {
    handler.endElement(SQLXMLMappingBase.XSDNS, XSALL, XSALL_QNAME);
  }

  protected final void startXSElement(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.XSDNS, XSELEMENT, XSELEMENT_QNAME,
                         atts);
  }

  protected final void endXSElement() throws SAXException {
    handler.endElement(SQLXMLMappingBase.XSDNS, XSELEMENT, XSELEMENT_QNAME);
  }

  protected final void startXSSequence(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.XSDNS, XSSEQUENCE, XSSEQUENCE_QNAME,
                         atts);
  }

  protected final void endXSSequence() throws SAXException {
    handler.endElement(SQLXMLMappingBase.XSDNS, XSSEQUENCE, XSSEQUENCE_QNAME);
  }

  protected final void startXSRestriction(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.XSDNS, XSRESTRICTION,
                         XSRESTRICTION_QNAME, atts);
  }

  protected final void endXSRestriction() throws SAXException {
    handler.endElement(SQLXMLMappingBase.XSDNS, XSRESTRICTION,
                       XSRESTRICTION_QNAME);
  }

  protected final void startXSPattern(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.XSDNS, XSPATTERN, XSPATTERN_QNAME,
                         atts);
  }

  protected final void endXSPattern() throws SAXException {
    handler.endElement(SQLXMLMappingBase.XSDNS, XSPATTERN, XSPATTERN_QNAME);
  }

  protected final void startXSAnnotation(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.XSDNS, XSANNOTATION,
                         XSANNOTATION_QNAME, atts);
  }

  protected final void endXSAnnotation() throws SAXException {
    handler.endElement(SQLXMLMappingBase.XSDNS, XSANNOTATION,
                       XSANNOTATION_QNAME);
  }

  protected final void startXSAppInfo(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.XSDNS, XSAPPINFO, XSAPPINFO_QNAME,
                         atts);
  }

  protected final void endXSAppInfo() throws SAXException {
    handler.endElement(SQLXMLMappingBase.XSDNS, XSAPPINFO, XSAPPINFO_QNAME);

  }
  /**
   * Unlike the xsd helpers, these two pairs use the sqlxml namespace and the "sqlxml:" prefix.
   */
  protected final void startSQLXMLSqlType(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.SQLXMLNS, SQLXMLSQLTYPE,
                         SQLXMLSQLTYPE_QNAME, atts);
  }
  protected final void endSQLXMLSqlType() throws SAXException{
    handler.endElement(SQLXMLMappingBase.SQLXMLNS, SQLXMLSQLTYPE,
                       SQLXMLSQLTYPE_QNAME);
  }

  protected final void startSQLXMLSqlName(Attributes atts) throws SAXException {
    handler.startElement(SQLXMLMappingBase.SQLXMLNS, SQLXMLSQLNAME,
                         SQLXMLSQLNAME_QNAME, atts);
  }
  protected final void endSQLXMLSqlName() throws SAXException{
    handler.endElement(SQLXMLMappingBase.SQLXMLNS, SQLXMLSQLNAME,
                       SQLXMLSQLNAME_QNAME);
  }

  /**
   * Computes the time precision from the display size of a column.
   * @param columnDisplaySize value of display size report by database metadata
   * @return timePrecision
   */
  int calcTimePrecision(int columnDisplaySize) {
    // The first 20 characters of the display size are treated as fixed width, and only the
    // remainder counts as precision. For example, a display size of 26 gives 6, and any size of 20
    // or less gives 0.
    return (columnDisplaySize > 20) ? (columnDisplaySize - 20) : 0;
  }

  private static void checkValidQName(String xmlName, String sourceName)
      throws XQueryException {
    // On failure the message reports the source SQL name, not the mapped XML name.
    if (! Tokenizer.isValidNCName(xmlName)) {
      throw new XQueryException("EX6023", ExtractorMessage.Messages, sourceName);
    }
  }

  /**
   * Generates QName for Database Identifier that may be represented as multi -
   * part identifier, like database - schema, database - schema - table,
   * database - schema - table - function, and so on. Examples:       
   * catalog.schema.table       schema.table database.schema.table                 
   * schema.table.package
   *
   * 
   * @param catalog String value that represent first part of multi-part name
   * @param schema  String value
   * @param table   String value
   * @param function String value
   * @param suffix  String value
   * @param mapping int value that represents mapping option
   * @return  QName for Database Identifier.
   * @see #mapSQLIdentifier2XMLName(String, int)
   */
  public static String mapMultiSQLName2XMLName(String catalog,
                                               String schema,
                                               String table,
                                               String function,
                                               String suffix,
                                               int mapping) throws
      XQueryException {
    // -1 is the unset default of _identifierMapping, so passing that field before it is set trips
    // this assertion when assertions are enabled.
    assert mapping != -1 :
           "Mapping not set";


    // Each non-empty part is escaped into one shared buffer, and every part after the first is
    // preceded by a '.' separator. Null and empty parts are skipped.
    StringBuffer buffer = new StringBuffer();
    if (catalog != null && catalog.length() > 0) {
      // mapPeriod is true, so under modes 1 and 2 a period inside a part becomes _x002E_ and
      // cannot be confused with the separators. For example, schema "s" and table "a.b" give
      // "s.a_x002E_b". Mode 0 copies the part verbatim, periods included.
      internalMapSQLIdentifier2XMLName(catalog, mapping, true, buffer);
      // The whole buffer built so far is validated, not only the new part. The error names the
      // part just appended, so it points at the part whose addition made the name invalid.
      checkValidQName(buffer.toString(), catalog);
    }

    if (schema != null && schema.length() > 0) {
      // Only the schema part checks whether a separator is needed. It adds the '.' only when a
      // catalog part was written before it.
      if (buffer.length() > 0) buffer.append('.');

      internalMapSQLIdentifier2XMLName(schema, mapping, true, buffer);
      checkValidQName(buffer.toString(), schema);
    }

    if (table != null && table.length() > 0) {
      buffer.append('.');

      internalMapSQLIdentifier2XMLName(table, mapping, true, buffer);
      checkValidQName(buffer.toString(), table);
    }

    if (function != null && function.length() > 0) {
      buffer.append('.');

      internalMapSQLIdentifier2XMLName(function, mapping, true, buffer);
      checkValidQName(buffer.toString(), function);
    }

    if (suffix != null && suffix.length() > 0) {
      buffer.append('.');

      internalMapSQLIdentifier2XMLName(suffix, mapping, true, buffer);
      checkValidQName(buffer.toString(), suffix);
    }

    // If every part is null or empty, the result is the empty string and no validation runs.
    return buffer.toString();
  }

 
  /**
   * Maps a SQL identifier to a valid XML qName.
   *
   * @param dbIdentifier String value that represent database identifier
   * @param nameQualifier int value the specify the policy to map-in a name
   * @return an XML QName that corresponds to SQL Identifier represented by 
   * dbIdentifier
   */
  public static String mapSQLIdentifier2XMLName(String dbIdentifier,
                                                       int nameQualifier) throws
      XQueryException {
    assert nameQualifier != -1 :
           "Mapping not set";

    StringBuffer buffer = new StringBuffer();

    // Periods are escaped here as well, so with modes 1 and 2 a single identifier such as "a.b"
    // becomes "a_x002E_b".
    internalMapSQLIdentifier2XMLName(dbIdentifier, nameQualifier, true, buffer);
    // The escaped result is validated as a whole, and the original identifier is reported if it
    // fails.
    checkValidQName(buffer.toString(), dbIdentifier);
    return buffer.toString();
  }

  /**
   * Maps an XML name back to an SQL Identifier based on the specified mapping
   * setting. Each escape of the form "_x" + 4-digit hex unicode + "_" is
   * replaced with the corresponding Unicode character.
   *
   * @param xmlIdentifier String value of XML Identifier to map-out
   * @param nameQualifier int value the specify the policy to map-out a name
   * @return a String value that represent mapped-out SQL identifier
   */
  public static String mapXMLName2SQLIdentifier(String xmlIdentifier,
                                                       int nameQualifier) {
    assert nameQualifier != -1 :
           "Mapping not set";

    StringBuffer buffer = new StringBuffer();
    // mapPeriod is passed as false, but the decoding routine never reads that flag.
    internalMapXMLName2SQLIdentifier(xmlIdentifier, nameQualifier, false,
                                     buffer);
    return buffer.toString();
  }

  private static void internalMapSQLIdentifier2XMLName(String dbIdentifier,
                                                       int nameQualifier,
                                                       boolean mapPeriod,
                                                       StringBuffer buffer) {
    // Null and empty identifiers append nothing, so the caller's buffer is left as it was.
    if (dbIdentifier == null || dbIdentifier.length() == 0)
      return;

    // 0: identifier is used as is; 2: all characters are mapped
    if (nameQualifier == 0) {
      buffer.append(dbIdentifier);
    }
    else {
      int len = dbIdentifier.length();

      for (int i = 0; i < len; i++) {
        char c = dbIdentifier.charAt(i);

        // A colon is always escaped at the start. Later in the name it is escaped only under mode
        // 2; under mode 1 it falls through to the NCName character check.
        if (c == ':' && (i == 0 || nameQualifier == 2)) {
          buffer.append("_x003A_");
        }
        else if ( (c == '_') && (i <= dbIdentifier.length() - 2) &&
                 (dbIdentifier.charAt(i + 1) == 'x')) {
          // An underscore followed by 'x' is itself escaped, so the reverse mapping cannot read it
          // as the start of an _xHHHH_ sequence. For example, "_xy" becomes "_x005F_xy". The bound
          // i <= length - 2 makes sure charAt(i + 1) exists.
          buffer.append("_x005F_");
        }
        else if (i == 0 && nameQualifier == 2 &&
                 (dbIdentifier.length() >= 3) &&
                 (c == 'x' || c == 'X') && ("Mm".indexOf(dbIdentifier.charAt(i + 1)) !=
                                               -1) &&
                 ("Ll".indexOf(dbIdentifier.charAt(i + 2)) !=
                  -1)) {
          // Under mode 2, a name of at least three characters that starts with x, m, l in any case
          // has only its first character escaped, keeping its case. For example, "XmlData" starts
          // with "_x0058_" and "xml" starts with "_x0078_".
          buffer.append(c == 'x' ? "_x0078_" : "_x0058_");
        }
        else if (mapPeriod && (c == '.')) {
          // Escaping a period here lets dotted multi-part names use '.' purely as a separator.
          buffer.append("_x002E_");

        }
        else {
          // The first character must pass the stricter start-character test, and later characters
          // the general name-character test. A character that fails its test is written as an
          // _xHHHH_ escape.
          if (i == 0 && !Tokenizer.isNCNameStartChar(c)) {
            appendMappedUnicodeChar(c, buffer);
          }
          else if (!Tokenizer.isNCNameChar(c)){
            appendMappedUnicodeChar(c, buffer);
          }
          else{
            buffer.append(c);
          }
        }

      }
    }
  }

  /**
   * Writes c as "_x", four uppercase hex digits and "_", covering the full 16-bit char. For
   * example, 'é' (0xE9) gives "_x00E9_".
   */
  private static void appendMappedUnicodeChar(char c, StringBuffer buf) {
    buf.append("_x");
    // The high byte is taken first so the digits come out most significant first.
    byte b = (byte) ((c & 0xFF00) >> 8);
    // Masking with 0xF0 after widening the signed byte back to int discards any sign extension, so
    // the nibble is always 0 to 15.
    byte n = (byte) (((int)b & 0xF0) >> 4);
    buf.append(n < 10 ? (char) ('0' + n) : (char) ('A' + (n - 10)));
    n = (byte) (b & 0x0F);
    buf.append(n < 10 ? (char) ('0' + n) : (char) ('A' + (n - 10)));

    // The low byte is converted the same way to give the last two hex digits.
    b = (byte) (c & 0xFF);
    n = (byte) (((int)b & 0xF0) >> 4);
    buf.append(n < 10 ? (char) ('0' + n) : (char) ('A' + (n - 10)));
    n = (byte) (b & 0x0F);
    buf.append(n < 10 ? (char) ('0' + n) : (char) ('A' + (n - 10)));

    buf.append('_');
  }

  private static void internalMapXMLName2SQLIdentifier(String xmlIdentifier,
                                                       int nameQualifier,
                                                       boolean mapPeriod,
                                                       StringBuffer buffer) {
    // Null and empty names append nothing to the buffer.
    if (xmlIdentifier == null || xmlIdentifier.length() == 0)
      return;

    // Mode 0 copies the name unchanged, mirroring the encoding side.
    if (nameQualifier == 0) {
      buffer.append(xmlIdentifier);
    }
    else {
      int len = xmlIdentifier.length();

      for (int i = 0; i < len; i++) {

        char c = xmlIdentifier.charAt(i);
        // Needs at least seven characters from i, with '_' at i, 'x' at i + 1 and '_' at i + 6,
        // leaving four characters in between to decode as hex.
        if (c == '_' && i+6 < len &&  (xmlIdentifier.charAt(i + 1) == 'x')
            && (xmlIdentifier.charAt(i + 6) == '_')) {
         
          int x=0;
          int h=0;
          c = 0;
          
          // The four hex digits are shifted into place from most to least significant. For
          // example, "_x002E_" gives 0x0000 | 0x0000 | 0x0020 | 0x000E = 0x2E, which is '.'.
          x= Character.digit(xmlIdentifier.charAt(i+2), 16);
          h |= x << 12; 

          x= Character.digit(xmlIdentifier.charAt(i+3), 16);
          h |= x << 8;

          x= Character.digit(xmlIdentifier.charAt(i+4), 16);
          h |= x << 4;
          
          x= Character.digit(xmlIdentifier.charAt(i+5), 16);
          h |= x;
          
          // Character.digit returns -1 for a non-hex character, and OR-ing a shifted -1 makes h
          // negative. Only the underscore is then emitted, and the remaining characters are copied
          // one at a time on later iterations.
          if (h < 0) {
            buffer.append('_');
            continue;
          }
          buffer.append((char)h);
          // Together with the loop's i++, this skips all seven characters of the escape.
          i += 6;
        }else {
          buffer.append(c);          
        }

      }

    }
  }


  final static  int CATALOG  = 0;
  final static  int SCHEMA   = 1;
  final static  int TABLE    = 2;

  final static  int TABLES   = 12;

  /**
   * The target namespace starts empty rather than null, matching what setTargetNamespace stores
   * for null.
   */
  protected String _targetNamespace = EMPTY;
  protected String _sourceName = "xxx";
  protected boolean _tableForest = false;
  /**
   * -1 marks the option as not set, which getElementFormDefault's assertion does not reject.
   */
  protected int _elementFormDefault = -1;
  /**
   * -1 marks the mapping as not set. The getter and the static mapping methods assert against that
   * value.
   */
  protected int _identifierMapping  = -1;

  /**
   * XSDNS is the namespace the xsd start/end helpers use, and XSINS is the XML Schema instance
   * namespace.
   */
  public final static String XSDNS                               = "http://www.w3.org/2001/XMLSchema";
  public final static String XSINS                               = "http://www.w3.org/2001/XMLSchema-instance";

  final static String SQLXMLNS                            = "http://www.iso-standards.net/9075/2002/03/sqlxml";
  final static String DDTEKNS                             = "http://www.datadirect.com/2005/SQLXML-extension";
  /**
   * Each location is formed by appending ".xsd" to its namespace string.
   */
  final static String SQLXMLXSDURL                        = (SQLXMLNS == null) ? null : SQLXMLNS + ".xsd";
  final static String DDTEKURL                            = (DDTEKNS == null) ? null : DDTEKNS + ".xsd";

  final static String EMPTY                               = "";
  final static String COLON                               = ":";
  final static String XMLNSPREFIX                         = "xmlns";
  final static String XSDPREFIX                           = "xsd";
  final static String XSIPREFIX                           = "xsi";
  final static String SQLXMLPREFIX                        = "sqlxml";
  final static String DDTEKPREFIX                         = "ellefen";
  final static String XSTRUE                              = "true";
  final static String SQLXMLROW                           = "row";

  public final static String CATALOGTYPE                         = "CatalogType";
  public final static String SCHEMATYPE                          = "SchemaType";
  public final static String TABLETYPE                           = "TableType";
  public final static String ROWTYPE                             = "RowType";

  public final static String XSSCHEMA                            = "schema";
  /**
   * Each *_QNAME constant is the prefix, a colon and the local name, for example "xsd:element".
   * The start/end helpers pass it as the SAX qName next to the local name.
   */
  public final static String XSSCHEMA_QNAME                      = XSDPREFIX + COLON + XSSCHEMA;
  public final static String XSIMPORT                            = "import";
  public final static String XSIMPORT_QNAME                      = XSDPREFIX + COLON + XSIMPORT;
  public final static String XSSIMPLETYPE                        = "simpleType";
  public final static String XSSIMPLETYPE_QNAME                  = XSDPREFIX + COLON + XSSIMPLETYPE;
  public final static String XSCOMPLEXTYPE                       = "complexType";
  public final static String XSCOMPLEXTYPE_QNAME                 = XSDPREFIX + COLON + XSCOMPLEXTYPE;
  public final static String XSCOMPLEXCONTENT                    = "complexContent";
  public final static String XSCOMPLEXCONTENT_QNAME              = XSDPREFIX + COLON + XSCOMPLEXCONTENT;
  public final static String XSEXTENSION                         = "extension";
  public final static String XSEXTENSION_QNAME                   = XSDPREFIX + COLON + XSEXTENSION;
  public final static String XSELEMENT                           = "element";
  public final static String XSELEMENT_QNAME                     = XSDPREFIX + COLON + XSELEMENT;
  public final static String XSALL                               = "all";
  public final static String XSALL_QNAME                         = XSDPREFIX + COLON + XSALL;
  public final static String XSNAME                              = "name";
  public final static String XSTYPE                              = "type";
  public final static String XSSEQUENCE                          = "sequence";
  public final static String XSSEQUENCE_QNAME                    = XSDPREFIX + COLON + XSSEQUENCE;
  public final static String XSMINOCCURS                         = "minOccurs";
  public final static String XSMAXOCCURS                         = "maxOccurs";
  public final static String XSNILLABLE                          = "nillable";
  public final static String XSRESTRICTION                       = "restriction";
  public final static String XSRESTRICTION_QNAME                 = XSDPREFIX + COLON + XSRESTRICTION;
  public final static String XSBASE                              = "base";
  public final static String XSVALUE                             = "value";
  public final static String XSLENGTH                            = "length";
  public final static String XSLENGTH_QNAME                      = XSDPREFIX + COLON + XSLENGTH;
  public final static String XSMAXLENGTH                         = "maxLength";
  public final static String XSMAXLENGTH_QNAME                   = XSDPREFIX + COLON + XSMAXLENGTH;
  public final static String XSTOTALDIGITS                       = "totalDigits";
  public final static String XSTOTALDIGITS_QNAME                 = XSDPREFIX + COLON + XSTOTALDIGITS;
  public final static String XSFRACTIONDIGITS                    = "fractionDigits";
  public final static String XSFRACTIONDIGITS_QNAME              = XSDPREFIX + COLON + XSFRACTIONDIGITS;
  public final static String XSMININCLUSIVE                      = "minInclusive";
  public final static String XSMININCLUSIVE_QNAME                = XSDPREFIX + COLON + XSMININCLUSIVE;
  public final static String XSMAXINCLUSIVE                      = "maxInclusive";
  public final static String XSMAXINCLUSIVE_QNAME                = XSDPREFIX + COLON + XSMAXINCLUSIVE;
  public final static String XSPATTERN                           = "pattern";
  public final static String XSPATTERN_QNAME                     = XSDPREFIX + COLON + XSPATTERN;

  public final static String XSSTRING_QNAME                      = XSDPREFIX + COLON + "string";
  public final static String XSBYTE_QNAME                        = XSDPREFIX + COLON + "byte";
  public final static String XSSHORT_QNAME                       = XSDPREFIX + COLON + "short";
  public final static String XSINT_QNAME                         = XSDPREFIX + COLON + "int";
  public final static String XSLONG_QNAME                        = XSDPREFIX + COLON + "long";
  public final static String XSINTEGER_QNAME                     = XSDPREFIX + COLON + "integer";
  public final static String XSDECIMAL_QNAME                     = XSDPREFIX + COLON + "decimal";
  public final static String XSDOUBLE_QNAME                      = XSDPREFIX + COLON + "double";
  public final static String XSFLOAT_QNAME                       = XSDPREFIX + COLON + "float";
  public final static String XSBOOLEAN_QNAME                     = XSDPREFIX + COLON + "boolean";
  public final static String XSDATE_QNAME                        = XSDPREFIX + COLON + "date";
  public final static String XSTIME_QNAME                        = XSDPREFIX + COLON + "time";
  public final static String XSDATETIME_QNAME                    = XSDPREFIX + COLON + "dateTime";
  public final static String XSANYTYPE_QNAME                     = XSDPREFIX + COLON + "anyType";

  public final static String XSANNOTATION                        = "annotation";
  public final static String XSANNOTATION_QNAME                  = XSDPREFIX + COLON + XSANNOTATION;
  public final static String XSAPPINFO                           = "appinfo";
  public final static String XSAPPINFO_QNAME                     = XSDPREFIX + COLON + XSAPPINFO;

  public final static String SQLXMLSQLTYPE                     = "sqltype";
  public final static String SQLXMLSQLTYPE_QNAME               = SQLXMLPREFIX + COLON + SQLXMLSQLTYPE;

  public final static String SQLXMLSQLNAME                     = "sqlname";
  public final static String SQLXMLSQLNAME_QNAME               = SQLXMLPREFIX + COLON + SQLXMLSQLNAME;

  public final static String DDTEKDATATYPE                       = "dataType";
  public final static String DDTEKDATATYPE_QNAME                 = DDTEKPREFIX + COLON + DDTEKDATATYPE;
  public final static String DDTEKCOLUMNINFO                     = "columnInfo";
  public final static String DDTEKCOLUMNINFO_QNAME               = DDTEKPREFIX + COLON + DDTEKCOLUMNINFO;
  public final static String DDTEKCOLUMNNAME                     = "columnName";
  public final static String DDTEKCOLUMNNAME_QNAME               = DDTEKPREFIX + COLON + DDTEKCOLUMNNAME;
  public final static String DDTEKTABLEINFO                      = "tableInfo";
  public final static String DDTEKTABLEINFO_QNAME                = DDTEKPREFIX + COLON + DDTEKTABLEINFO;
  public final static String DDTEKFUNCTIONINFO                   = "functionInfo";
  public final static String DDTEKFUNCTIONINFO_QNAME             = DDTEKPREFIX + COLON + DDTEKFUNCTIONINFO;

  /**
   * The SAX receiver for every start/end helper. It must be assigned before generation emits any
   * element.
   */
  ContentHandler handler;
  /**
   * A single attribute list kept on the instance, so it can be reused for each element that is
   * emitted.
   */
  AttributesImpl attribs = new AttributesImpl();

  String catalog;
  String schemaPattern;
  String tableNamePattern;

  /**
   * Object.clone makes a shallow copy, so the clone shares handler, attribs and the other field
   * references with the original.
   */
  @Override
  public synchronized Object clone() throws CloneNotSupportedException {
    SQLXMLMappingBase retVal = (SQLXMLMappingBase) super.clone();

    return retVal;
  }
}

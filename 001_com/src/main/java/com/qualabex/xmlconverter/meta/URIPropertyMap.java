/*
 * Holds a table of URI property definitions, one string per row, and builds URIProperty objects
 * from it on demand. Each row's text after the first and second '#' lists the protocols and the
 * dialects it applies to. Protocol and dialect names are normalized, the rows are filtered through
 * containsProtocol and containsDialect, and the results are stored in three static synchronized
 * maps that every caller shares. getURIProperty uses the parallel s_propNames array, which the
 * static block fills after the definitions exist; building the definitions also queries Protocol,
 * through getDialectsForUriMap.
 */
package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class URIPropertyMap {
    /**
     * Caches getURIProperty results under the normalized protocol followed directly by the
     * lower-cased name, so "tab" and "collapse" give "tabcollapse"; a miss is not stored, so it
     * rescans the table every time.
     */
    public static Map<String, URIProperty> s_uriProperties = Collections.synchronizedMap(new HashMap<>());
    /**
     * Caches results by normalized protocol; every caller gets the same stored array instance.
     */
    public static Map<String, URIProperty[]> s_protocolProperties = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by the lower-cased dialect alone, so the protocol passed on the first call for a
     * dialect decides the entries stored.
     */
    public static Map<String, URIProperty[]> s_dialectProperties = Collections.synchronizedMap(new HashMap<>());

    public enum PARAMETER_VALIDATION_TYPE {TO_XML, FROM_XML, XSD, XQUERY, XHTML, SAMPLE, MODEL}

    // Each entry: name|...#protocols#dialects, kept sorted by name for getURIProperty
    private static final String[] s_propDefinitions = new String[]  {
            "array|string|json.array|#json#*",
            "arraytoobj|string|json.string|#json#*",
            "attr|string|json.attr|#json#*",

    	"auto|choice|edi.auto|both|both|toXML|fromXML|never#edi#*",

        "base|integer|binary.base|16|2|36#binary#*",

        "blank|choice|edi.blank|||yes|no#edi#eancom,edifact,edigas,generic,hipaa,iata,ncpdp,tradacoms,x12",

        "bom|boolean|edi.bom|no#edi#*",
        "cent|integer|edi.cent|80|0|99#edi#*",
        "cexpand|choice|edi.cexpand|yes|yes|no|override#edi#hl7",
        "chr|choice|edi.chr||#edi#*",
        "clean|choice|edi.clean|both|both|toXML|fromXML|never#edi#*",

        "collapse|boolean|csv.collapse|no#csv#*",
        "collapse|boolean|csv.collapse|yes#tab#*",
        "collapse|choice|csv.collapse|spaces|yes|no|spaces#edi#generic",

        "component|string|edi.component|#edi#*",
        "compress|choice|edi.compress|none|none|rle#edi#al3",
        "continued|string|edi.continued|#edi#*",
        "count|choice|edi.count|yes|yes|no|multi#edi#*",
        "data|choice|edi.data|none|none|minimal|random#edi#*",
        "decimal|string|edi.decimal|#edi#*",
        "decname|string|edi.decname|5SNG#edi#al3",
        "decode|choice|edi.decode|comment|no|comment|attribute|text#edi#*",
        "definition url|url|edi.definitionurl|#converttoxml#*",
        "deleted|boolean|dbase.deleted|no#dbaseii,dbaseiii,dbaseiiiplus,dbaseiv,dbasev#*",
        "delimiter|string|edi.delimiter|#edi#generic",
        "dialect|choice|edi.dialect|||" + getDialectsForUriMap('|') + "#edi#",
        "doc|boolean|edi.doc|yes#edi#*",
        "double|boolean|csv.double|no#csv,tab#*",

        "element|string|edi.element|#edi#*",
        "elementclass|string|edi.elementclass|#dod#*",
        "emit|choice|edi.emit|none|none|segments|elements#edi#*",
        "empty|choice|edi.empty|auto|auto|empty|quotes#edi#hl7",

        "encoding|name|fs.base!11|#edi#*",
        "encoding|name|fs.base!11|ISO-8859-1#javaprops#*",
        "encoding|name|fs.base!11|Windows-1252#csv,tab,winini#*",
        "encoding|name|fs.base!11|cp850#dif,rtf,sdi,sylk#*",
        "encoding|name|fs.base!11|utf-8#base64,binary,dbaseii,dbaseiii,dbaseiiiplus,dbaseiv,dbasev,dod,dotd,html,line,pyx,swift,winwrite#*",

        "eol|string|edi.eol|yes#edi#*",
        "errors|boolean|html.errors|yes#html#*",
        "escape|character|csv.escape|\\#csv,tab#*",
        "field|boolean|edi.field|yes#edi#*",
        "first|boolean|csv.first|no#csv,tab#*",

        "following|string|edi.following|#edi#*",
        "ge|string|edi.ge|#edi#generic",
        "group|choice|edi.group|no|no|always#edi#*",
        "gs|string|edi.gs|#edi#generic",
        "hexpand|boolean|edi.hexpand|no#edi#hl7",
        "hipaa|choice|edi.hipaa|no|yes|no|loop#edi#*",
        "ie|string|edi.ie|#edi#generic",
        "ignore|string|edi.ignore|#json,dod,edi,swift#*",
        "indent|choice|edi.indent|||yes|no#dod,edi,swift#*",
        "indent|integer|json.indent|4|0|8#json#*",
        "inter|boolean|edi.inter|no#edi#*",
        "intra|boolean|edi.intra|no#edi#*",
        "invalid|string|edi.invalid|#edi#*",
        "is|string|edi.is|#edi#generic,al3",
        "iso|boolean|edi.iso|no#edi#*",
        "ldate|choice|edi.ldate|header|header|current|error|pass#edi#hl7",
        "leading|boolean|edi.leading|no#edi#*",
        "len|boolean|edi.len|no#edi#*",
        "length|choice|edi.length|max|max|min|both|none#edi#*",
        "limit|string|csv.limit|#csv,tab#*",
        "line|name|line.line|line#line#*",
        "llnx|integer|edi.llnx|#edi#x12,hipaa",

        "long|choice|edi.long|no|no|elements|segments|all#edi#*",
        "loop-prefix|boolean|edi.loopprefix|no#edi#*",
        "loopnames|boolean|edi.loopnames|no#edi#*",
        "match|boolean|edi.match|no#edi#al3",
        "me|string|edi.me|#edi#generic",
        "message|string|edi.message||#edi,swift#*",
        "ms|string|edi.ms|#edi#generic",
        "multiline|boolean|csv.multiline|yes#csv,tab#*",

        "name|string|json.name|_name_#json#*",
        "nd|choice|edi.nd|sef|sef|yes|no#edi#generic",
        "newline|choice|fs.base!10|crlf|cr|lf|unix|crlf|dos|lfcr|nel|null|lsep|psep|wpsm|platform#base64,binary,csv,dbaseii,dbaseiii,dbaseiiiplus,dbaseiv,dbasev,dif,dotd,edi,html,javaprops,json,line,pyx,rtf,sdi,sylk,tab,winini,winwrite#*",
        "noautofill|string|edi.noautofill||#edi#*",
        "nochange|choice|edi.nochange|single|single|fill#edi#al3",
        "nodata|choice|edi.nodata|drop|keep|drop#edi#generic",
        "number|boolean|csv.number|no#csv,tab#*",
        "numpad|character|edi.numpad| #edi#al3,eancom,edifact,edigas,generic,iata,ncpdp",
        "object|string|json.object|#json#*",
        "opt|boolean|edi.opt|no#edi#*",
        "prefix|name|edi.prefix|#dod,edi,swift#*",
        "quotes|character|csv.quotes|\"'#csv,tab#*",
        "release|string|edi.release|#edi#*",
        "reorder|choice|edi.reorder|as-is|as-is|sort|nest#edi#al3",
        "repeat|string|edi.repeat|#edi#*",
        "root|name|csv.root|table#csv,tab#*",
        "root|name|json.root|#json#*",
        "root|name|line.root|root#line#*",
        "row|name|csv.row|row#csv,tab#*",

        "rtrim|choice|edi.rtrim|no|yes|no|always|pad1|pad2|pad3#edi#*",

        "seg|boolean|edi.seg|yes#edi#*",
        "segment|string|edi.segment|#edi#*",
        "sep|character|csv.sep|,#csv#*",
        "sep|character|csv.sep|TAB#tab#*",
        "setup|choice|edi.setup|default|default|both|toXML|fromXML|never#edi#edifact,edigas,ncpdp,iata,eancom,generic",
        "sign|boolean|edi.sign|no#edi#al3",
        "space|string|binary.space|#binary#*",
        "strict|boolean|edi.strict|no#edi#*",
        "string|string|json.string|#json#*",
        "strip|boolean|edi.strip|no#edi#*",
        "svd|boolean|edi.svd|no#edi#eancom,edifact,edigas,hipaa,iata,ncpdp,x12",
        "syntax|integer|edi.syntax|4|1|4#edi#edifact,edigas,ncpdp,iata,eancom",
        "ta1|choice|edi.ta1|auto|auto|yes|no#edi#x12,hipaa",
        "tbl|boolean|edi.tbl|no#edi#*",
        "terminate|string|edi.terminate|#edi#*",
        "tertiary|string|edi.tertiary|#edi#hl7",
        "toobig|integer|edi.toobig||10|32766#edi#*",
        "typ|boolean|edi.typ|yes#edi#*",
        "unbounded|string|edi.unbounded|unbounded#edi#*",
        "uri|string|edi.uri|#dod,edi,swift#*",
        "user|url|edi.user|#edi,swift#*",
        "val|boolean|edi.val|yes#dod,edi,swift#*",
        "value|choice|edi.value|text|text|attribute#edi#*",
        "version|string|edi.version||#edi,swift#*",
        "warnings|boolean|html.warnings|no#html#*",
        "word2000|boolean|html.word2000|no#html#*",
        "wrap|boolean|binary.wrap|yes#binary#*",

        "xr|choice|edi.xr|997|997|999|997+999#edi#hipaa,x12",
        "zz|choice|edi.zz|none|none|move|delete|all#edi#*",
    };
    /**
     * Index i here matches index i in s_propDefinitions; it must be declared after that array,
     * because its length is read during class initialization.
     */
    public static final String[] s_propNames = new String[s_propDefinitions.length];

    static {
        // The name is the text before the first '|', e.g. "definition url"; names may repeat, as
        // the three "collapse" rows do.
        for (int i = 0; i < s_propNames.length; i++)
            s_propNames[i] = s_propDefinitions[i].substring(0, s_propDefinitions[i].indexOf('|'));
    }

    /**
     * "HTML_Tidy" and "html-tidy" both become "htmltidy", which is then mapped to "html"; a null
     * protocol throws NullPointerException.
     */
    static String normalizeProtocol(String protocol) {
        protocol = protocol.toLowerCase().replaceAll("_", "").replaceAll("-", "");
        if( protocol.equals("htmltidy"))
            protocol = "html";
        return protocol;
    }

    /**
     * Supplies the choices of the "dialect" row while the definitions are being built: the dialect
     * names of the protocol named EDI, case ignored, joined by sep with no trailing separator. If
     * several protocols match, the last one wins; if none does, the result is empty.
     */
    private static String getDialectsForUriMap(char sep) {
        Protocol edi = null;
        for( Protocol item : Protocol.getProtocols())
            if( item.getName().equalsIgnoreCase("EDI"))
        	    edi = item;
        if( edi == null)
            return "";
        StrBuilder sb = new StrBuilder();
    	for( Dialect item : edi.getDialects()) {
    		if( sb.length() > 0)
                sb.append(sep);
            sb.append(item.getName());
        }
        return sb.toString();
    }

    static String normalizeDialect(String dialect) {
		return dialect.toLowerCase();
    }

    /**
     * Each URIProperty appends its own text to the shared builder; the counter advances inside the
     * body, so newlines go only between entries, and a protocol with no rows yields "".
     */
    public static String getProtocolURIPropertiesString(String protocol) {
        URIProperty[] props = getProtocolURIProperties(protocol);
        StrBuilder ret = new StrBuilder();
        for (int i = 0; i < props.length;) {
            props[i].toStylusStudioString( ret);
            if (++i < props.length)
                ret.append('\n');
        }
        return ret.toString();
    }

    /**
     * Keeps, in table order, every row whose protocol list is "*" or names the protocol, so "tab"
     * gets its own collapse and sep rows rather than the csv ones. An empty result is cached as
     * well.
     */
    public static URIProperty[] getProtocolURIProperties(String protocol) {
        URIProperty[] ret;

        protocol = normalizeProtocol(protocol);

        if (s_protocolProperties.containsKey(protocol))
            return s_protocolProperties.get(protocol);
        else {
            Vector<URIProperty> properties = new Vector<URIProperty>( s_propDefinitions.length);
            for ( String propDefinition : s_propDefinitions)
                if (containsProtocol( propDefinition, protocol))
                    properties.add(new URIProperty( propDefinition, protocol));
            ret = properties.toArray( new URIProperty[0]);
            s_protocolProperties.put( protocol, ret);
        }
        return ret;
    }

    /**
     * A row must match both lists, with "*" matching anything: "edi" with "hl7" takes the cexpand
     * row but not the al3-only compress row. Each URIProperty receives the dialect name as its
     * second argument.
     */
    public static URIProperty[] getDialectURIProperties(String protocol, String dialect) {
        URIProperty[] ret;

        dialect = normalizeDialect(dialect);
        // The cache is read before the protocol is even normalized.
        if (s_dialectProperties.containsKey(dialect))
            return s_dialectProperties.get(dialect);
        else {
            protocol = normalizeProtocol(protocol);
            Vector<URIProperty> properties = new Vector<URIProperty>( s_propDefinitions.length);
            for ( String propDefinition : s_propDefinitions)
                if (containsProtocol( propDefinition, protocol) && containsDialect( propDefinition, dialect))
                    properties.add(new URIProperty( propDefinition, dialect));
            ret = properties.toArray(new URIProperty[0]);
            s_dialectProperties.put( dialect, ret);
        }
        return ret;
    }

    /**
     * Returns the first row, in table order, whose name equals the lower-cased propName and whose
     * protocol list matches, or null. For ("TAB", "Collapse") it passes over the csv row and
     * returns the tab row, whose default is yes.
     */
    public static URIProperty getURIProperty( String protocol, String propName) {
    	propName = propName.toLowerCase();
        protocol = normalizeProtocol(protocol);

        String key = protocol + propName;
        URIProperty prop = s_uriProperties.get(key);
        if( prop != null)
            return prop;
        else {
            // names are sorted, so the scan stops once it passes propName
            for ( int i = 0; i < s_propNames.length; i++) {
            	int compare = s_propNames[i].compareTo( propName);
            	if( compare > 0)
                    break;
            	// compare cannot be positive here, so this is an exact name match; a duplicate
            	// name meant for another protocol is skipped, and the scan moves on.
            	if( compare >= 0 && containsProtocol( s_propDefinitions[i], protocol)) {
            		URIProperty ret = new URIProperty( s_propDefinitions[i], protocol);
                    s_uriProperties.put( key, ret);
                    return ret;
                }
            }
            return null;
        }
    }

    /**
     * A non-negative index from Str.lookup counts as a match, e.g. "dbaseiv" is found in the list
     * of the deleted row.
     */
    private static boolean containsProtocol( String propDefinition, String protocol) {
        String protocols = Str.split( propDefinition, '#')[1];
        if( protocols.equals( "*"))
        	return true;
    	if( Str.lookup( protocols, protocol, ',') >= 0)
            return true;
        return false;
    }

    /**
     * Same test against the list after the second '#', e.g. "x12" matches the ta1 row.
     */
    private static boolean containsDialect( String propDefinition, String dialect) {
        String dialects = Str.split( propDefinition, '#')[2];
        if( dialects.equals( "*"))
        	return true;
    	if( Str.lookup( dialects, dialect, ',') >= 0)
            return true;
        return false;
    }
}

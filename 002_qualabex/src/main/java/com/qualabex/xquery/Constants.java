package com.qualabex.xquery;

import com.qualabex.xquery.expr.QName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Collect constants for the XQuery library.
 */
public class Constants
{
    /** XML namespace URI. */
    public static final String XML_URI = "http://www.w3.org/XML/1998/namespace";
    /** XML namespace prefix. */
    public static final String XML_PREFIX = "xml";

    /** XMLNS namespace prefix. */
    public static final String XMLNS_PREFIX = "xmlns";
    /** XMLNS namespace URI. */
    public static final String XMLNS_URI = "http://www.w3.org/TR/REC-xml-names";
    
    /** XML Schema namespace URI. */
    public static final String XS_URI = "http://www.w3.org/2001/XMLSchema";
    /** XML Schema namespace prefix. */
    public static final String XS_PREFIX = "xs";
    
    /** XMLSchema-instance namespace URI. */
    public static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
    /** XMLSchema-instance namespace prefix. */
    public static final String XSI_PREFIX = "xsi";
    
    /** XPath function namespace URI. */
    public static final String FN_URI = "http://www.w3.org/2005/xpath-functions";
    /** XPath function namespace prefix. */
    public static final String FN_PREFIX = "fn";
    
    /** XPath datatypes namespace URI. */
    static final String XDT_URI = "http://www.w3.org/2005/xpath-datatypes";
    /** XPath datatypes namespace prefix. */
    static final String XDT_PREFIX = "xdt";
    
    /** Local function namespace URI. */
    public static final String LOCAL_URI = "http://www.w3.org/2005/xquery-local-functions";
    /** Local function namespace prefix. */
    public static final String LOCAL_PREFIX = "local";
    
    /** Error namespace URI. */
    public static final String ERR_URI = "http://www.w3.org/2005/xqt-errors";
    /** Error namespace prefix. */
    public static final String ERR_PREFIX = "err";
    
    /** W3C Unicode Code Point Collation URI. */
    public static final String UNICODE_CODEPOINT_COLLATION =
            "http://www.w3.org/2005/xpath-functions/collation/codepoint";
    
    /** ELLEFEN collation URI prefix. */
    public static final String ELLEFEN_COLLATION_URI_PREFIX =
            "http://www.datadirect.com/xquery/collation";

    /** XHTML namespace URI. */
    public static final String XHTML_URI = "http://www.w3.org/1999/xhtml";

    /** XQuery language type. */
    public static final int LANGUAGE_XQUERY = 2220;
    /** XQueryX language type. */
    public static final int LANGUAGE_XQUERYX = 2221;

    /** Preserve boundary space settings. */
    public static final int PRESERVE = 2000;
    /** Strip boundary space settings. */
    public static final int STRIP = 2001;

    /** Lax revalidation setting */
    public static final int LAX = 2200;
    /** Strict revalidation setting */
    public static final int STRICT = 2201;
    /** Skip processing setting */
    public static final int SKIP = 2202;
    
    /** Ordering mode settings */
    public static final int ORDERED = 2210;
    public static final int UNORDERED = 2211;

    /** ELLEFEN namespace prefix. */
    public static final String ELLEFEN_PREFIX = "ellefen";
    /** ELLEFEN namespace URI. */
    public static final String ELLEFEN_URI = "http://www.datadirect.com/xquery";
    
    /** ELLEFEN XML Schema prefix. */
    public static final String ELLEFEN_XS_PREFIX = "ellefen-xs";

    /** ELLEFEN XPath functions prefix. */
    public static final String ELLEFEN_FN_PREFIX = "ellefen-fn";

    /** ELLEFEN SQL Adaptor namespace prefix. */
    public static final String ELLEFEN_SA_PREFIX = "ellefen-sa";
    /** ELLEFEN SQL Adaptor namespace URI. */
    public static final String ELLEFEN_SA_URI = ELLEFEN_URI+"/sql-adaptor";

    /** ELLEFEN Mediator namespace prefix. */
    public static final String ELLEFEN_ME_PREFIX = "ellefen-me";
    /** ELLEFEN Mediator namespace URI. */
    public static final String ELLEFEN_ME_URI = ELLEFEN_URI+"/mediator";

    /** ELLEFEN Mediator source parameter namespace prefix. */
    public static final String ELLEFEN_ME_SX_PREFIX = ELLEFEN_ME_PREFIX+"-sx";
    
    /** ELLEFEN SQL Functions namespace URI. */
    public static final String ELLEFEN_SQL_FUNCTIONS_URI = ELLEFEN_URI+"/sql-function";
    /** ELLEFEN SQL Functions prefix. */
    public static final String ELLEFEN_SQL_FUNCTIONS_PREFIX = "ellefen-sql";
    
    /** ELLEFEN SQL JDBC escape functions namespace URI. */
    public static final String ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_URI = ELLEFEN_URI+"/sql-jdbc-escape-function";
    /** ELLEFEN SQL JDBC escape functions prefix. */
    public static final String ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_PREFIX = "ellefen-sql-jdbc";

    /** ELLEFEN context item name. */
    public static final String CONTEXT_ITEM = "ellefen-context-item";
        
    /** QName of ELLEFEN context item. */
    public static final QName CONTEXT_ITEM_QNAME = new QName(CONTEXT_ITEM);

    /**
     *  Helper class to collect namespace info for predefined
     *  namespaces.
     */
    public static final class PredefinedNamespace
    {
        /** Namespace prefix. */
        public final String prefix;
        /** Namespace uri. */
        public final String uri;
        /** Is this a namespace predefined by XQuery? */
        public final boolean isXQuery;
        
        /** Constructor. */
        public PredefinedNamespace(String prefix, String uri, boolean isXQuery) {
            this.prefix = prefix;
            this.uri = uri;
            this.isXQuery = isXQuery;
        }
    }

    /**
     * Keyed by prefix with PredefinedNamespace values. It is built at its declaration because the
     * static block below reads it first.
     */
    static final Map XQueryPredefinedNamespaces = new HashMap();
    /**
     * Prefix to PredefinedNamespace, all with isXQuery false. The xdt prefix is kept here rather
     * than among the XQuery ones.
     */
    static final Map DataDirectPredefinedNamespaces;
    /**
     * Union of the two maps above, keyed by prefix.
     */
    static final Map PredefinedNamespaces; 

    /**
     * Unlike the maps above, values here are plain URI strings, not PredefinedNamespace objects.
     */
    static final Map ReservedNamespaces;

    /**
     * Maps each known URI to itself so internNamespaceUri can hand back one shared String
     * instance. URIs not bound to a predefined or reserved prefix, such as the xmlns or err URIs,
     * are not in it.
     */
    static final Map AllUris;
    
    /**
     * Prefixes a user may not bind; a superset of ReservedNamespaces' keys.
     */
    static final Set ReservedNamespacePrefixes;
    /**
     * URIs a user may not bind; only what remains after the removals below.
     */
    static final Set ReservedNamespaceURIs;
    
    static final Set UnredeclarablePrefixes;
    static final Set UnredeclarableURIs;

    static {
        PredefinedNamespace ns = null;
        // Each entry is keyed by its own prefix, so adding a namespace needs just the one
        // constructor call and put.
        ns = new PredefinedNamespace(XML_PREFIX, XML_URI, true);
        XQueryPredefinedNamespaces.put(ns.prefix, ns);
        ns = new PredefinedNamespace(XS_PREFIX, XS_URI, true);
        XQueryPredefinedNamespaces.put(ns.prefix, ns);
        ns = new PredefinedNamespace(XSI_PREFIX, XSI_URI, true);
        XQueryPredefinedNamespaces.put(ns.prefix, ns);
        ns = new PredefinedNamespace(FN_PREFIX, FN_URI, true);
        XQueryPredefinedNamespaces.put(ns.prefix, ns);
        ns = new PredefinedNamespace(LOCAL_PREFIX, LOCAL_URI, true);
        XQueryPredefinedNamespaces.put(ns.prefix, ns);

        DataDirectPredefinedNamespaces = new HashMap();
        PredefinedNamespace ns1 = null;
        ns1 = new PredefinedNamespace(ELLEFEN_PREFIX, ELLEFEN_URI, false);
        DataDirectPredefinedNamespaces.put(ns1.prefix, ns1);
        ns1 = new PredefinedNamespace(ELLEFEN_SQL_FUNCTIONS_PREFIX, ELLEFEN_SQL_FUNCTIONS_URI, false);
        DataDirectPredefinedNamespaces.put(ns1.prefix, ns1);
        ns1 = new PredefinedNamespace(ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_PREFIX, ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_URI, false);
        DataDirectPredefinedNamespaces.put(ns1.prefix, ns1);
        ns1 = new PredefinedNamespace(XDT_PREFIX, XDT_URI, false);
        DataDirectPredefinedNamespaces.put(ns1.prefix, ns1);

        // Sized to hold both maps. The later putAll wins if a prefix were ever in both; today the
        // two key sets do not overlap.
        PredefinedNamespaces = new 
                HashMap(XQueryPredefinedNamespaces.size() +
                        DataDirectPredefinedNamespaces.size());
        PredefinedNamespaces.putAll(XQueryPredefinedNamespaces);
        PredefinedNamespaces.putAll(DataDirectPredefinedNamespaces);
        
        // ellefen-xs and ellefen-fn point at the standard XS and FN URIs, so they act as fixed second
        // prefixes for those namespaces.
        ReservedNamespaces = new HashMap();
        ReservedNamespaces.put(ELLEFEN_XS_PREFIX, XS_URI);
        ReservedNamespaces.put(ELLEFEN_FN_PREFIX, FN_URI);
        ReservedNamespaces.put(ELLEFEN_ME_PREFIX, ELLEFEN_ME_URI);
        ReservedNamespaces.put(ELLEFEN_SA_PREFIX, ELLEFEN_SA_URI);
        
        AllUris = new HashMap();
        Iterator iter = null;
        for (iter = PredefinedNamespaces.values().iterator();
             iter.hasNext(); ) {
            PredefinedNamespace ns2 = (PredefinedNamespace)iter.next();
            AllUris.put(ns2.uri, ns2.uri);
        }
        // Reserved values are URI strings already, so they are stored as is.
        for (iter = ReservedNamespaces.values().iterator();
             iter.hasNext(); ) {
            Object uri = iter.next();
            AllUris.put(uri, uri);
        }
        
        ReservedNamespacePrefixes = new HashSet(ReservedNamespaces.keySet());
        {
            // This prefix has no URI in ReservedNamespaces; it is reserved as a prefix only.
            ReservedNamespacePrefixes.add(ELLEFEN_ME_SX_PREFIX);
        }
        // After the removals only the mediator and SQL adaptor URIs are left. The XS and FN URIs
        // stay bindable under user prefixes even though ellefen-xs and ellefen-fn are fixed.
        ReservedNamespaceURIs = new HashSet(ReservedNamespaces.values());
        {
            // can be rebound to other prefixes.
            ReservedNamespaceURIs.remove(XS_URI);
            ReservedNamespaceURIs.remove(XDT_URI);
            ReservedNamespaceURIs.remove(FN_URI);
        }

        UnredeclarablePrefixes = new HashSet();
        {
            // Both xml and xmlns are fixed prefixes, but only the xml URI is added below; the
            // xmlns URI is not in the URI set.
            UnredeclarablePrefixes.add(XML_PREFIX);
            UnredeclarablePrefixes.add(XMLNS_PREFIX);
        }
        UnredeclarableURIs = new HashSet();
        {
            UnredeclarableURIs.add(XML_URI);
        }
    }

    /**
     *  Returns true if a prefix is predefined in XQuery.
     */
    public static final boolean isXQueryPredefinedPrefix(String prefix) {
        // A null prefix is never a key, so it gives false.
        return XQueryPredefinedNamespaces.containsKey(prefix);
    }

    /**
     *  Returns true if a prefix is predefined by DataDirect.
     */
    public static final boolean isDataDirectPredefinedPrefix(String prefix) {
        return DataDirectPredefinedNamespaces.containsKey(prefix);
    }

    /**
     * Returns true if a prefix is predefined.
     */
    public static final boolean isPredefinedPrefix(String prefix) {
        return PredefinedNamespaces.containsKey(prefix);
    }
    
    /**
     *  Returns true if a prefix is reserved.
     *  Reserved prefixes are implementation specific
     *  prefixes declared statically to be ELLEFEN 
     *  namespaces.
     */
    public static final boolean isReservedPrefix(String prefix) {
        return ReservedNamespacePrefixes.contains(prefix);
    }

    /**
     *  Returns true if a URI is reserved.
     *  Reserved URIs are implementation specific
     *  URIs whose bindings are not user settable.      
     */
    public static final boolean isReservedUri(String uri) {
        return ReservedNamespaceURIs.contains(uri);
    }

    /**
     *  Returns true if a prefix is unredeclarable by the
     *  user.
     */
    public static final boolean isUnredeclarablePrefix(String prefix) {
        // The assert only runs with assertions enabled; otherwise a null prefix just gives false.
        assert prefix != null;
        return UnredeclarablePrefixes.contains(prefix);
    }

    /**
     *  Returns true if a URI is unredeclarable by the user.
     */
    public static final boolean isUnredeclarableURI(String uri) {
        assert uri != null;
        return UnredeclarableURIs.contains(uri);
    }
    /**
     *  Returns true if a URI is the external function namespace for SQL
     */
	public static final boolean isSQLAdaptorExternalFunctionUri(String uri)
	{
		// Compared case-insensitively, and a null uri gives false.
		return Constants.ELLEFEN_SQL_FUNCTIONS_URI.equalsIgnoreCase(uri)
			   || Constants.ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_URI.equalsIgnoreCase(uri);
	}
    
	/**
     *  Creates a new map containing the default namespace 
     *  bindings in scope in an inscope_namespaces map.
     */
    public static final Map createDefaultNamespacesMap() {
        // A new mutable map on each call, mapping prefix to URI string, so callers may change it.
        // Reserved bindings are added last and would override a predefined one with the same
        // prefix.
        Map map = new HashMap(PredefinedNamespaces.size() +
                              ReservedNamespaces.size());
        for (Iterator iter = PredefinedNamespaces.values().iterator();
             iter.hasNext();) {
            PredefinedNamespace ns = (PredefinedNamespace)iter.next();
            map.put(ns.prefix, ns.uri);
        }
        map.putAll(ReservedNamespaces);
        return map;
    }

    /**
     *  Intern a namespace uri, using an interned URI where available.
     */
    public static final String internNamespaceUri(String uri) {
        assert uri != null;
        // On a hit the stored instance is returned, so known URIs come back as one shared object
        // and may be compared by reference. Unknown URIs come back unchanged.
        Object o = AllUris.get(uri);
        if (o != null) {
            uri = (String)o;
        }
        return uri;
    }

    /**
     *  Default language type is XQuery.
     */
    public static final int DefaultLanguageType = LANGUAGE_XQUERY;

    /**
     *  Default language version is 1.1.
     */
    public static final String DefaultLanguageVersion = "1.1";

    /**
     *  Default boundary space policy is strip.
     */
    public static final int DefaultBoundarySpacePolicy = STRIP;

    /**
     *  Default base URI is null.
     */
    public static final String DefaultBaseURI = null;

    /**
     * The default collation: ELLEFEN collation with strength
     * set to tertiary.
     */
    public static final String DefaultCollation = ELLEFEN_COLLATION_URI_PREFIX + "?;strength=tertiary";
   
    /**
     *  Default element type namespace is null.
     */
    public static final String DefaultElementTypeNamespace = null;


    /**
     * The default function namespace is fn
     */
    public static final String DefaultFunctionNamespace = FN_URI;

    /**
     * The default empty order is least, which is set to -1,
     * greatest is indicated by 1.
     */
    public static final int DefaultEmptyOrder = -1;

    
    /**
     *  Default mode of construction is set to "preserve".
     */
    public static final int DefaultConstructionMode = PRESERVE;
    
    /**
     *  Default setting for copyNamespaces(preserve).
     */
    public static final boolean DefaultCopyNamespacesPreserveMode = true;
    
    /**
     *  Default setting for copyNamespaces(inherit).
     */
    public static final boolean DefaultCopyNamespacesInheritMode = true;

    /**
     *  Default revalidation mode is skip.
     */
    public static final int DefaultRevalidationMode = SKIP;

    /**
     *  Default ordering mode is ordered.
     */
    public static final int DefaultOrderingMode = ORDERED;

    //-------------------------------------------------------------
    // Platform abstraction factory
    //-------------------------------------------------------------
    
    /**
     *  The current platform factory.
     */
    public static PlatformFactory PlatformFactory = JavaPlatform.Factory;

    //-------------------------------------------------------------
    // XMLStreamReader level modifiers
    //-------------------------------------------------------------
    
    /**
     *  Level change for each XMLStreamReader event type, indexed
     *  by event type. Used by skipElement method to skip content
     *  when using an XMLStreamReader.
     */
    public static final int[] XMLStreamReaderLevelModifier =
    {
        0, 1, -1, 0, 0, 0, 0, 1, -1, 0, 0, 0, 0, 0, 0, 0
    };

    //-------------------------------------------------------------
    // XDMite ItemKind constants
    //-------------------------------------------------------------
    
    public static final int ITEMKIND_NODE = 0;
    public static final int ITEMKIND_DOCUMENT = 1;
    public static final int ITEMKIND_COMMENT = 2;
    public static final int ITEMKIND_TEXT = 3;
    public static final int ITEMKIND_PI = 4;
    public static final int ITEMKIND_ATTRIBUTE = 5;
    public static final int ITEMKIND_ELEMENT = 6;
    public static final int ITEMKIND_ATOMIC = 7;
    public static final int ITEMKIND_ITEM = 8;

    /** 
     *  Get the string representation of a language type constant
     */
    public static String getLanguageTypeAsString(int languageType) {
        switch(languageType) {
        case LANGUAGE_XQUERY: {
            return "XQuery";
        }
        case LANGUAGE_XQUERYX: {
            return "XQueryX";
        }
        default: {
            // With assertions disabled an unknown type falls through and returns the placeholder
            // string below.
            assert false;
        }}
        return "UnknownLanguageType";
    }
    
    /**
     *  Block initialization of object.
     */
    private Constants() {
        // Only reachable from inside this class; the class is meant to hold static members only.
        assert false;
    }
}

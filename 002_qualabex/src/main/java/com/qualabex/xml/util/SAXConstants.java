package com.qualabex.xml.util;

/**
 * A collection of SAX constants.
 */
public interface SAXConstants {
    /**
     * SAX namespace feature URL.
     */
    String SAX_NAMESPACE_FEATURE =
            "http://xml.org/sax/features/namespaces";

    /**
     * SAX namespace prefix feature URL.
     */
    String SAX_PREFIX_FEATURE =
            "http://xml.org/sax/features/namespace-prefixes";

    /**
     * SAX validation feature URL.
     */
    String SAX_VALIDATION_FEATURE =
            "http://xml.org/sax/features/validation";

    /**
     * SAX declaration handler property URL.
     */
    String SAX_DECLARATION_PROPERTY =
            "http://xml.org/sax/properties/declaration-handler";

    /**
     * SAX lexical handler property URL.
     */
    String SAX_LEXICAL_PROPERTY =
            "http://xml.org/sax/properties/lexical-handler";

    /**
     * SAX namespaces URI.
     */
    String XMLNS_URI = "http://www.w3.org/2000/xmlns/";

    /**
     * SAX namespaces prefix.
     */
    String XMLNS_PREFIX = "xmlns";

    /**
     * Fragment feature URL.
     */
    String FRAGMENT_FEATURE =
            "http://wwww.e-xmlmedia.com/sax/features/fragment";

    /**
     * Trace feature URL.
     */
    String TRACE_FEATURE =
            "http://wwww.e-xmlmedia.com/sax/features/trace";

}

package com.qualabex.xquery.serialize;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XMLConverters;
import com.qualabex.xquery.util.XQueryException;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Serializes an XQuery stream of events as text, following the XQuery 1.0 and XSLT 2.0
 * serialization. The stream is first normalized by {@link SerializingXQueryStreamReader}: its
 * items become the children of one document, and adjacent atomic values are separated by a space.
 * <p>
 * Serialization parameters (the keys of javax.xml.transform.OutputKeys and the other parameters
 * of the serialization specification), with their defaults:
 * <ul>
 * <li>method: xml, xhtml, html, text or "converter:" and a converter description (xml)</li>
 * <li>version: 1.0 or 1.1 for xml and xhtml (1.0), the HTML version for html (4.0)</li>
 * <li>encoding (UTF-8); characters that the encoding cannot represent are written as character
 * references where markup allows it</li>
 * <li>indent (no), omit-xml-declaration (no), standalone: yes, no or omit (omit)</li>
 * <li>doctype-system, doctype-public</li>
 * <li>cdata-section-elements: element names separated by ';' or white space, as {uri}local,
 * local (no namespace) or prefix:local</li>
 * <li>undeclare-prefixes (no), only with version 1.1</li>
 * <li>escape-uri-attributes (yes), include-content-type (yes), media-type: for html and
 * xhtml</li>
 * <li>byte-order-mark (no): for output to a stream</li>
 * <li>normalization-form: none, NFC, NFD, NFKC or NFKD (none)</li>
 * </ul>
 * Empty values count as not specified; other parameters are ignored. The streams and writers
 * given are flushed but not closed, and neither is the XQueryStreamReader.
 */
public class Serializer {

    private static final int XML = 0;
    private static final int XHTML = 1;
    private static final int HTML = 2;
    private static final int TEXT = 3;

    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
    private static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

    /** HTML elements that have no end tag. */
    private static final HashSet VoidElements = newSet(new String[] {
            "area", "base", "basefont", "br", "col", "frame", "hr", "img", "input",
            "isindex", "link", "meta", "param" });

    /** HTML elements whose white space is significant: no indentation is added inside them. */
    private static final HashSet PreformattedElements = newSet(new String[] {
            "pre", "script", "style", "textarea" });

    /**
     * HTML elements that are part of a line of text: no indentation is added before them or
     * inside them.
     */
    private static final HashSet InlineElements = newSet(new String[] {
            "a", "abbr", "acronym", "applet", "b", "basefont", "bdo", "big", "br", "button",
            "cite", "code", "del", "dfn", "em", "font", "i", "iframe", "img", "input", "ins",
            "kbd", "label", "map", "object", "q", "s", "samp", "select", "small", "span",
            "strike", "strong", "sub", "sup", "textarea", "tt", "u", "var" });

    /** HTML attributes that are written in their minimized form when their value is their name. */
    private static final HashSet BooleanAttributes = newSet(new String[] {
            "checked", "compact", "declare", "defer", "disabled", "ismap", "multiple",
            "nohref", "noresize", "noshade", "nowrap", "readonly", "selected" });

    /** HTML attributes holding URIs, whose non-ASCII characters are %-escaped. */
    private static final HashSet UriAttributes = newSet(new String[] {
            "action", "archive", "background", "cite", "classid", "codebase", "data",
            "datasrc", "href", "longdesc", "profile", "src", "usemap" });

    // serialization parameters
    private int method;
    /** The converter description of a "converter:" method, whose output the XML is turned into. */
    private String converter;
    private String version;
    private boolean xml11;
    private String encoding;
    private Charset charset;
    /** null when the encoding represents every character. */
    private CharsetEncoder encoder;
    private boolean indent;
    private boolean omitXmlDeclaration;
    private String standalone;
    private String doctypeSystem;
    private String doctypePublic;
    private boolean undeclarePrefixes;
    private boolean escapeUriAttributes;
    private boolean includeContentType;
    private String mediaType;
    private boolean byteOrderMark;
    private Normalizer.Form normalizationForm;
    /** cdata-section-elements, as {uri}local and as prefix:local. */
    private HashSet cdataElements = new HashSet();

    // state of the serialization
    private SerializeWriter out;
    /** The open elements, as ElementInfo. */
    private UnsynchronizedStack elements = new UnsynchronizedStack();
    /** The start tag of the innermost element is written without its closing '>'. */
    private boolean openStartTag;
    private boolean afterStartTag;
    private boolean afterEndTag;
    private boolean doctypeWritten;
    /** Text other than white space has been written outside the elements. */
    private boolean documentMixed;
    /** While above 0, the events belong to an element that is not written, and its depth. */
    private int skipDepth;

    // the namespace bindings in scope, innermost last
    private String[] nsPrefixes = new String[16];
    private String[] nsURIs = new String[16];
    private int nsSize;

    private Serializer(Properties props) throws XQueryException {
        if (props == null) {
            props = new Properties();
        }

        String m = getParameter(props, "method", "xml");
        if (m.equalsIgnoreCase("xml")) {
            method = XML;
        } else if (m.equalsIgnoreCase("xhtml")) {
            method = XHTML;
        } else if (m.equalsIgnoreCase("html")) {
            method = HTML;
        } else if (m.equalsIgnoreCase("text")) {
            method = TEXT;
        } else if (isXMLConverterSerialization(props)) {
            converter = m;
        } else {
            throw invalidParameter("method", m);
        }

        encoding = getParameter(props, "encoding", "UTF-8");
        try {
            charset = Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new XQueryException("SER0003", XQXMLMessage.Messages, encoding, e);
        }
        if (!charset.name().startsWith("UTF-")) {
            encoder = charset.newEncoder();
        }

        version = getParameter(props, "version", method == HTML ? "4.0" : "1.0");
        if (method == XML || method == XHTML) {
            if (!version.equals("1.0") && !version.equals("1.1")) {
                throw new XQueryException("SER0006", XQXMLMessage.Messages, version);
            }
            xml11 = version.equals("1.1");
        }

        indent = getBoolean(props, "indent", false);
        omitXmlDeclaration = getBoolean(props, "omit-xml-declaration", false);
        standalone = getParameter(props, "standalone", "omit");
        if (!standalone.equals("yes") && !standalone.equals("no") && !standalone.equals("omit")) {
            throw invalidParameter("standalone", standalone);
        }
        doctypeSystem = getParameter(props, "doctype-system", null);
        doctypePublic = getParameter(props, "doctype-public", null);
        // Without an XML declaration the document can't be declared standalone, nor be XML 1.1
        // and have a document type declaration.
        if ((method == XML || method == XHTML) && omitXmlDeclaration &&
                (!standalone.equals("omit") || (xml11 && doctypeSystem != null))) {
            throw new XQueryException("SER0009", XQXMLMessage.Messages, standalone);
        }

        undeclarePrefixes = getBoolean(props, "undeclare-prefixes", false);
        if (undeclarePrefixes && (method == XML || method == XHTML) && !xml11) {
            throw invalidParameter("undeclare-prefixes", "yes");
        }
        escapeUriAttributes = getBoolean(props, "escape-uri-attributes", true);
        includeContentType = getBoolean(props, "include-content-type", true);
        mediaType = getParameter(props, "media-type", "text/html");
        byteOrderMark = getBoolean(props, "byte-order-mark", false);

        String form = getParameter(props, "normalization-form", "none");
        if (form.equalsIgnoreCase("NFC")) {
            normalizationForm = Normalizer.Form.NFC;
        } else if (form.equalsIgnoreCase("NFD")) {
            normalizationForm = Normalizer.Form.NFD;
        } else if (form.equalsIgnoreCase("NFKC")) {
            normalizationForm = Normalizer.Form.NFKC;
        } else if (form.equalsIgnoreCase("NFKD")) {
            normalizationForm = Normalizer.Form.NFKD;
        } else if (!form.equalsIgnoreCase("none")) {
            throw invalidParameter("normalization-form", form);
        }

        String cdata = getParameter(props, "cdata-section-elements", null);
        if (cdata != null) {
            StringTokenizer names = new StringTokenizer(cdata, "; \t\n\r");
            while (names.hasMoreTokens()) {
                cdataElements.add(parseCDataElementName(names.nextToken()));
            }
        }
    }

    /**
     * Serializes the stream into a string.
     */
    public static String serialize(XQueryStreamReader xqsr, Properties props) throws XQueryException {
        SerializeWriterForString sw = new SerializeWriterForString();
        new Serializer(props).serialize(xqsr, sw);
        return sw.toString();
    }

    /**
     * Serializes the stream into bytes of the encoding parameter.
     */
    public static void serialize(XQueryStreamReader xqsr, OutputStream os, Properties props) throws XQueryException {
        Serializer serializer = new Serializer(props);
        SerializeWriter sw = new SerializeWriterForWriter(
                new BufferedWriter(new OutputStreamWriter(os, serializer.charset)), "SER0001");
        // The UTF-16 encoder writes its byte order mark itself.
        if (serializer.byteOrderMark && serializer.encoder == null && !serializer.charset.name().equals("UTF-16")) {
            sw.write('\uFEFF');
        }
        serializer.serialize(xqsr, sw);
    }

    /**
     * Serializes the stream into characters; the encoding parameter only decides which characters
     * are written as character references, and the encoding the XML declaration names.
     */
    public static void serialize(XQueryStreamReader xqsr, Writer w, Properties props) throws XQueryException {
        Serializer serializer = new Serializer(props);
        serializer.serialize(xqsr, new SerializeWriterForWriter(new BufferedWriter(w), "SER0002"));
    }

    /**
     * Whether the parameters ask for the output to go through an XML converter: the method names
     * a converter, as "converter:" followed by the converter description.
     */
    public static boolean isXMLConverterSerialization(Properties props) {
        if (props == null) {
            return false;
        }
        String m = props.getProperty("method");
        return m != null && m.trim().regionMatches(true, 0, "converter:", 0, 10);
    }

    private void serialize(XQueryStreamReader xqsr, SerializeWriter sw) throws XQueryException {
        if (converter != null) {
            StringWriter text = new StringWriter();
            XMLConverters.invokeConvertFromXMLConvert(converter,
                    new StreamSource(new StringReader(serialize(xqsr, (Properties) null))), new StreamResult(text));
            sw.write(text.toString());
            sw.flush();
            return;
        }
        out = sw;
        XQueryStreamReader reader = new SerializingXQueryStreamReader(xqsr);
        int event;
        while ((event = reader.next()) != 0) {
            switch (event) {
                case 7:
                    startDocument();
                    break;
                case 8:
                    break;
                case 1:
                    startElement(reader);
                    break;
                case 2:
                    endElement();
                    break;
                case 4:
                case 11:
                case 12:
                    characters(reader.getText());
                    break;
                case 5:
                    comment(reader.getText());
                    break;
                case 3:
                    processingInstruction(reader.getPITarget(), reader.getPIData());
                    break;
                default:
                    assert false;
                    break;
            }
        }
        out.flush();
    }

    private void startDocument() throws XQueryException {
        if ((method == XML || method == XHTML) && !omitXmlDeclaration) {
            out.write("<?xml version=\"");
            out.write(version);
            out.write("\" encoding=\"");
            out.write(encoding);
            out.write('"');
            if (!standalone.equals("omit")) {
                out.write(" standalone=\"");
                out.write(standalone);
                out.write('"');
            }
            out.write("?>");
            // the document element starts on a new line
            afterEndTag = true;
        }
    }

    private void startElement(XQueryStreamReader xqsr) throws XQueryException {
        if (skipDepth > 0) {
            skipDepth++;
            return;
        }
        if (method == TEXT) {
            return;
        }

        String prefix = emptyIfNull(xqsr.getPrefix());
        String uri = emptyIfNull(xqsr.getNamespaceURI());
        String localName = xqsr.getLocalName();
        if (uri.length() == 0) {
            // an element in no namespace has no prefix
            prefix = "";
        }
        ElementInfo parent = elements.empty() ? null : (ElementInfo) elements.peek();

        ElementInfo info = new ElementInfo();
        info.qname = prefix.length() == 0 ? localName : prefix + ":" + localName;
        info.prefix = prefix;
        if ((method == HTML && uri.length() == 0) || (method == XHTML && uri.equals(XHTML_NAMESPACE))) {
            info.htmlName = localName.toLowerCase(Locale.ENGLISH);
        }
        // The serializer writes its own content type meta element as first child of head.
        if (info.htmlName != null && info.htmlName.equals("meta") && includeContentType &&
                parent != null && parent.isHead && isContentTypeMeta(xqsr)) {
            skipDepth = 1;
            return;
        }
        info.isHead = info.htmlName != null && includeContentType && info.htmlName.equals("head");
        info.cdata = (method == XML || method == XHTML) &&
                (cdataElements.contains("{" + uri + "}" + localName) ||
                 (prefix.length() > 0 && cdataElements.contains(info.qname)));
        info.inline = info.htmlName != null && InlineElements.contains(info.htmlName);
        info.noIndent = (parent != null && parent.noIndent) || info.inline ||
                (info.htmlName != null && PreformattedElements.contains(info.htmlName));

        closeStartTag();
        if (!doctypeWritten) {
            doctypeWritten = true;
            writeDoctype(info.qname);
        }
        if (!info.inline && (afterStartTag || afterEndTag) && mayIndent()) {
            writeIndent();
        }

        checkEncodable(info.qname, "SER0018");
        out.write('<');
        out.write(info.qname);

        // namespace declarations: those of the stream that change the bindings in scope, then
        // those the names of the element and of its attributes need
        info.nsMark = nsSize;
        int nsCount = xqsr.getNamespaceCount();
        for (int i = 0; i < nsCount; i++) {
            String p = emptyIfNull(xqsr.getNamespacePrefix(i));
            String u = emptyIfNull(xqsr.getNamespaceURI(i));
            if (p.equals("xml") || p.equals("xmlns")) {
                continue;
            }
            // a prefix can only be undeclared in XML 1.1
            if (p.length() > 0 && u.length() == 0 && !undeclarePrefixes) {
                continue;
            }
            if (!u.equals(lookupNamespace(p))) {
                declareNamespace(p, u);
            }
        }
        if (!uri.equals(lookupNamespace(prefix))) {
            declareNamespace(prefix, uri);
        }

        int attCount = xqsr.getAttributeCount();
        String[] attNames = new String[attCount];
        for (int i = 0; i < attCount; i++) {
            String p = emptyIfNull(xqsr.getAttributePrefix(i));
            String u = emptyIfNull(xqsr.getAttributeNamespace(i));
            String local = xqsr.getAttributeLocalName(i);
            if (u.length() == 0) {
                p = "";
            } else if (!u.equals(XML_NAMESPACE) && (p.length() == 0 || !u.equals(lookupNamespace(p)))) {
                // A prefix that is free on this element is bound to the attribute's namespace;
                // otherwise a prefix bound to it is used, or a new one is made up.
                if (p.length() == 0 || p.equals(prefix) || p.equals("xml") || p.equals("xmlns") ||
                        isDeclaredOnElement(p, info.nsMark) || isUsedByAttribute(p, attNames, i)) {
                    p = findPrefix(u);
                    if (p == null) {
                        p = newPrefix();
                        declareNamespace(p, u);
                    }
                } else {
                    declareNamespace(p, u);
                }
            } else if (u.equals(XML_NAMESPACE)) {
                p = "xml";
                if (local.equals("space") && "preserve".equals(xqsr.getAttributeValue(i))) {
                    info.noIndent = true;
                }
            }
            attNames[i] = p.length() == 0 ? local : p + ":" + local;
        }

        for (int i = 0; i < attCount; i++) {
            String name = attNames[i];
            String value = xqsr.getAttributeValue(i);
            String htmlAttName = null;
            if (info.htmlName != null && name.indexOf(':') == -1) {
                htmlAttName = name.toLowerCase(Locale.ENGLISH);
            }
            checkEncodable(name, "SER0018");
            out.write(' ');
            out.write(name);
            if (method == HTML && htmlAttName != null && BooleanAttributes.contains(htmlAttName) &&
                    value.equalsIgnoreCase(name)) {
                continue;
            }
            if (escapeUriAttributes && htmlAttName != null && UriAttributes.contains(htmlAttName)) {
                value = escapeHtmlUri(value);
            }
            out.write("=\"");
            writeEscaped(normalize(value), true);
            out.write('"');
        }

        elements.push(info);
        openStartTag = true;
        if (method == HTML) {
            // HTML start tags are never minimized
            closeStartTag();
        }
        afterStartTag = true;
        afterEndTag = false;

        if (info.isHead) {
            closeStartTag();
            writeContentTypeMeta(info);
        }
    }

    private void endElement() throws XQueryException {
        if (skipDepth > 0) {
            skipDepth--;
            return;
        }
        if (method == TEXT) {
            return;
        }

        ElementInfo info = (ElementInfo) elements.pop();
        boolean isVoid = info.htmlName != null && VoidElements.contains(info.htmlName);
        if (openStartTag) {
            openStartTag = false;
            if (method == XHTML && info.htmlName != null && !isVoid) {
                // XHTML elements that can have content are never minimized
                out.write("></");
                out.write(info.qname);
                out.write('>');
            } else if (method == XHTML && info.htmlName != null) {
                out.write(" />");
            } else {
                out.write("/>");
            }
        } else if (method == HTML && isVoid) {
            // an HTML empty element has no end tag
        } else {
            if (indent && !info.noIndent && !info.mixed && afterEndTag) {
                writeIndent();
            }
            out.write("</");
            out.write(info.qname);
            out.write('>');
        }
        nsSize = info.nsMark;
        afterStartTag = false;
        // an inline element is followed like text, without a new line
        afterEndTag = !info.inline;
    }

    private void characters(String text) throws XQueryException {
        if (skipDepth > 0 || text == null || text.length() == 0) {
            return;
        }
        text = normalize(text);
        if (method == TEXT) {
            checkEncodable(text, "SER0023");
            out.write(text);
            return;
        }

        closeStartTag();
        ElementInfo info = elements.empty() ? null : (ElementInfo) elements.peek();
        if (info != null && info.cdata) {
            writeCData(text);
        } else if (method == HTML && info != null && info.htmlName != null &&
                (info.htmlName.equals("script") || info.htmlName.equals("style"))) {
            // the content of script and style is not escaped
            checkHtmlRawText(text);
            out.write(text);
        } else {
            writeEscaped(text, false);
        }
        // no indentation is added to mixed content
        if (!isWhite(text)) {
            afterStartTag = false;
            afterEndTag = false;
            if (info != null) {
                info.mixed = true;
            } else {
                documentMixed = true;
            }
        }
    }

    private void comment(String text) throws XQueryException {
        if (skipDepth > 0 || method == TEXT) {
            return;
        }
        closeStartTag();
        writeIndentBeforeNode();
        checkCharacters(text, "SER0018");
        out.write("<!--");
        out.write(text);
        out.write("-->");
        afterStartTag = false;
        afterEndTag = true;
    }

    private void processingInstruction(String target, String data) throws XQueryException {
        if (skipDepth > 0 || method == TEXT) {
            return;
        }
        if (data == null) {
            data = "";
        }
        closeStartTag();
        writeIndentBeforeNode();
        checkEncodable(target, "SER0018");
        checkCharacters(data, "SER0018");
        out.write("<?");
        out.write(target);
        if (data.length() > 0) {
            out.write(' ');
            out.write(data);
        }
        if (method == HTML) {
            if (data.indexOf('>') != -1) {
                throw new XQueryException("SER0021", XQXMLMessage.Messages, target);
            }
            out.write('>');
        } else {
            out.write("?>");
        }
        afterStartTag = false;
        afterEndTag = true;
    }

    private void closeStartTag() throws XQueryException {
        if (openStartTag) {
            out.write('>');
            openStartTag = false;
        }
    }

    private void writeIndentBeforeNode() throws XQueryException {
        if ((afterStartTag || afterEndTag) && mayIndent()) {
            writeIndent();
        }
    }

    /**
     * Whether indentation may be added to the content of the innermost open element, or outside
     * the elements.
     */
    private boolean mayIndent() {
        if (!indent) {
            return false;
        }
        if (elements.empty()) {
            return !documentMixed;
        }
        ElementInfo info = (ElementInfo) elements.peek();
        return !info.noIndent && !info.mixed;
    }

    /**
     * A new line, indented by two spaces per open element.
     */
    private void writeIndent() throws XQueryException {
        out.write('\n');
        for (int i = elements.size(); i > 0; i--) {
            out.write("  ");
        }
    }

    /**
     * Written before the first element, when the parameters ask for a document type declaration.
     */
    private void writeDoctype(String rootName) throws XQueryException {
        if (method == HTML) {
            if (doctypeSystem == null && doctypePublic == null) {
                return;
            }
            rootName = "html";
        } else if (method == TEXT || doctypeSystem == null) {
            return;
        }
        if (afterEndTag) {
            out.write('\n');
        }
        out.write("<!DOCTYPE ");
        out.write(rootName);
        if (doctypePublic != null) {
            out.write(" PUBLIC \"");
            out.write(doctypePublic);
            out.write('"');
            if (doctypeSystem != null) {
                out.write(" \"");
                out.write(doctypeSystem);
                out.write('"');
            }
        } else {
            out.write(" SYSTEM \"");
            out.write(doctypeSystem);
            out.write('"');
        }
        out.write('>');
        out.write('\n');
        afterEndTag = false;
    }

    /**
     * The meta element stating the media type and encoding, as first child of head.
     */
    private void writeContentTypeMeta(ElementInfo head) throws XQueryException {
        if (indent && !head.noIndent) {
            writeIndent();
        }
        out.write('<');
        if (head.prefix.length() > 0) {
            out.write(head.prefix);
            out.write(':');
        }
        out.write("meta http-equiv=\"Content-Type\" content=\"");
        writeEscaped(mediaType + "; charset=" + encoding, true);
        out.write(method == HTML ? "\">" : "\" />");
        afterStartTag = false;
        afterEndTag = true;
    }

    private static boolean isContentTypeMeta(XQueryStreamReader xqsr) {
        int attCount = xqsr.getAttributeCount();
        for (int i = 0; i < attCount; i++) {
            if (xqsr.getAttributeNamespace(i) == null &&
                    xqsr.getAttributeLocalName(i).equalsIgnoreCase("http-equiv") &&
                    xqsr.getAttributeValue(i).trim().equalsIgnoreCase("Content-Type")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escapes text or an attribute value. Characters the encoding can't represent become
     * character references.
     */
    private void writeEscaped(String s, boolean inAttribute) throws XQueryException {
        int length = s.length();
        int start = 0;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            int cp = c;
            int charLength = 1;
            if (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(s.charAt(i + 1))) {
                cp = Character.toCodePoint(c, s.charAt(i + 1));
                charLength = 2;
            }
            String replacement = null;
            switch (cp) {
                case '<':
                    // HTML attribute values may hold '<'
                    if (!inAttribute || method != HTML) {
                        replacement = "&lt;";
                    }
                    break;
                case '>':
                    replacement = "&gt;";
                    break;
                case '&':
                    // In HTML attribute values, "&{" starts a script macro and stays as it is.
                    if (!inAttribute || method != HTML || i + 1 >= length || s.charAt(i + 1) != '{') {
                        replacement = "&amp;";
                    }
                    break;
                case '"':
                    if (inAttribute) {
                        replacement = "&quot;";
                    }
                    break;
                case '\t':
                    if (inAttribute) {
                        replacement = "&#x9;";
                    }
                    break;
                case '\n':
                    if (inAttribute) {
                        replacement = "&#xA;";
                    }
                    break;
                case '\r':
                    replacement = "&#xD;";
                    break;
                default:
                    replacement = escapeSpecialCharacter(cp, true);
                    if (replacement == null && encoder != null && !encoder.canEncode(s.substring(i, i + charLength))) {
                        replacement = characterReference(cp);
                    }
                    break;
            }
            if (replacement != null) {
                if (i > start) {
                    out.write(s.substring(start, i));
                }
                out.write(replacement);
                start = i + charLength;
            }
            i += charLength - 1;
        }
        if (start == 0) {
            out.write(s);
        } else if (start < length) {
            out.write(s.substring(start));
        }
    }

    /**
     * Writes text as CDATA sections: "]]>" is split over two sections, and characters the
     * encoding can't represent are written as character references between two sections.
     */
    private void writeCData(String s) throws XQueryException {
        int length = s.length();
        int start = 0;
        boolean open = false;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            int cp = c;
            int charLength = 1;
            if (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(s.charAt(i + 1))) {
                cp = Character.toCodePoint(c, s.charAt(i + 1));
                charLength = 2;
            }
            String reference = null;
            if (c == ']' && s.startsWith("]]>", i)) {
                // "]]" ends this section, the '>' starts the next one
                i += 2;
            } else {
                reference = escapeSpecialCharacter(cp, true);
                if (reference == null && encoder != null && !encoder.canEncode(s.substring(i, i + charLength))) {
                    reference = characterReference(cp);
                }
                if (reference == null) {
                    i += charLength - 1;
                    continue;
                }
            }
            if (i > start) {
                if (!open) {
                    out.write("<![CDATA[");
                }
                out.write(s.substring(start, i));
                open = true;
            }
            if (open) {
                out.write("]]>");
                open = false;
            }
            if (reference != null) {
                out.write(reference);
                start = i + charLength;
                i += charLength - 1;
            } else {
                start = i;
                i--;
            }
        }
        if (start < length) {
            if (!open) {
                out.write("<![CDATA[");
            }
            out.write(s.substring(start));
            open = true;
        }
        if (open) {
            out.write("]]>");
        }
    }

    /**
     * Deals with the characters that the XML version or HTML does not allow as they are: returns
     * the character reference to write instead, null if the character can be written as it is,
     * or fails if the character can't be serialized at all.
     */
    private String escapeSpecialCharacter(int cp, boolean referenceAllowed) throws XQueryException {
        boolean control = cp < 0x20 && cp != '\t' && cp != '\n' && cp != '\r';
        if (cp == 0 || (control && !xml11) || (cp >= 0xD800 && cp <= 0xDFFF) || cp == 0xFFFE || cp == 0xFFFF) {
            throw new XQueryException("SER0017", XQXMLMessage.Messages, hex(cp));
        }
        if (method == HTML && cp >= 0x7F && cp <= 0x9F) {
            throw new XQueryException("SER0020", XQXMLMessage.Messages, hex(cp));
        }
        // XML 1.1 allows these only as character references
        if (xml11 && (control || (cp >= 0x7F && cp <= 0x9F) || cp == 0x2028)) {
            if (!referenceAllowed) {
                throw new XQueryException("SER0018", XQXMLMessage.Messages, hex(cp));
            }
            return characterReference(cp);
        }
        return null;
    }

    /**
     * Checks the content of a comment or processing instruction, where character references are
     * not recognized.
     */
    private void checkCharacters(String s, String errorCode) throws XQueryException {
        for (int i = 0; i < s.length(); i++) {
            int cp = s.codePointAt(i);
            escapeSpecialCharacter(cp, false);
            if (cp > 0xFFFF) {
                i++;
            }
        }
        checkEncodable(s, errorCode);
    }

    /**
     * The content of HTML script and style elements is written as it is.
     */
    private void checkHtmlRawText(String s) throws XQueryException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x7F && c <= 0x9F) {
                throw new XQueryException("SER0020", XQXMLMessage.Messages, hex(c));
            }
        }
        checkEncodable(s, "SER0019");
    }

    /**
     * Fails with the given error on the first character the encoding can't represent.
     */
    private void checkEncodable(String s, String errorCode) throws XQueryException {
        if (encoder == null || encoder.canEncode(s)) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            int cp = s.codePointAt(i);
            int charLength = Character.charCount(cp);
            if (!encoder.canEncode(s.substring(i, i + charLength))) {
                throw new XQueryException(errorCode, XQXMLMessage.Messages, hex(cp));
            }
            i += charLength - 1;
        }
    }

    /**
     * %-escapes the characters outside printable ASCII, as their UTF-8 bytes.
     */
    private static String escapeHtmlUri(String value) {
        StringBuffer sb = null;
        for (int i = 0; i < value.length(); i++) {
            int cp = value.codePointAt(i);
            int charLength = Character.charCount(cp);
            if (cp >= 0x20 && cp <= 0x7E) {
                if (sb != null) {
                    sb.append((char) cp);
                }
            } else {
                if (sb == null) {
                    sb = new StringBuffer(value.substring(0, i));
                }
                byte[] bytes = value.substring(i, i + charLength).getBytes(Charset.forName("UTF-8"));
                for (int j = 0; j < bytes.length; j++) {
                    int b = bytes[j] & 0xFF;
                    sb.append('%');
                    sb.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
                    sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
                }
            }
            i += charLength - 1;
        }
        return sb == null ? value : sb.toString();
    }

    private String normalize(String s) {
        return normalizationForm == null ? s : Normalizer.normalize(s, normalizationForm);
    }

    // namespace bindings

    private String lookupNamespace(String prefix) {
        for (int i = nsSize - 1; i >= 0; i--) {
            if (nsPrefixes[i].equals(prefix)) {
                return nsURIs[i];
            }
        }
        if (prefix.length() == 0) {
            return "";
        }
        return prefix.equals("xml") ? XML_NAMESPACE : null;
    }

    private boolean isDeclaredOnElement(String prefix, int mark) {
        for (int i = nsSize - 1; i >= mark; i--) {
            if (nsPrefixes[i].equals(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether one of the first count attribute names has the prefix.
     */
    private static boolean isUsedByAttribute(String prefix, String[] attNames, int count) {
        for (int i = 0; i < count; i++) {
            if (attNames[i].startsWith(prefix + ":")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-empty prefix bound to the namespace in scope, or null.
     */
    private String findPrefix(String uri) {
        for (int i = nsSize - 1; i >= 0; i--) {
            if (nsURIs[i].equals(uri) && nsPrefixes[i].length() > 0 && uri.equals(lookupNamespace(nsPrefixes[i]))) {
                return nsPrefixes[i];
            }
        }
        return null;
    }

    private String newPrefix() {
        for (int n = 0; ; n++) {
            String prefix = "ns" + n;
            if (lookupNamespace(prefix) == null) {
                return prefix;
            }
        }
    }

    /**
     * Binds the prefix for the current element and writes the declaration.
     */
    private void declareNamespace(String prefix, String uri) throws XQueryException {
        if (nsSize == nsPrefixes.length) {
            String[] prefixes = new String[nsSize * 2];
            String[] uris = new String[nsSize * 2];
            System.arraycopy(nsPrefixes, 0, prefixes, 0, nsSize);
            System.arraycopy(nsURIs, 0, uris, 0, nsSize);
            nsPrefixes = prefixes;
            nsURIs = uris;
        }
        nsPrefixes[nsSize] = prefix;
        nsURIs[nsSize] = uri;
        nsSize++;

        if (prefix.length() == 0) {
            out.write(" xmlns=\"");
        } else {
            checkEncodable(prefix, "SER0018");
            out.write(" xmlns:");
            out.write(prefix);
            out.write("=\"");
        }
        writeEscaped(uri, true);
        out.write('"');
    }

    // parameters

    private static String getParameter(Properties props, String name, String defaultValue) {
        String value = props.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        return value.length() == 0 ? defaultValue : value;
    }

    private static boolean getBoolean(Properties props, String name, boolean defaultValue) throws XQueryException {
        String value = getParameter(props, name, null);
        if (value == null) {
            return defaultValue;
        } else if (value.equals("yes")) {
            return true;
        } else if (value.equals("no")) {
            return false;
        }
        throw invalidParameter(name, value);
    }

    private static XQueryException invalidParameter(String name, String value) {
        return new XQueryException("SER0016", XQXMLMessage.Messages, new Object[] { name, value });
    }

    /**
     * {uri}local and local (no namespace) become {uri}local; prefix:local stays as it is.
     */
    private static String parseCDataElementName(String name) throws XQueryException {
        String local;
        String result;
        if (name.startsWith("{")) {
            int end = name.indexOf('}');
            if (end == -1) {
                throw new XQueryException("SER0022", XQXMLMessage.Messages, name);
            }
            local = name.substring(end + 1);
            result = name;
        } else {
            int colon = name.indexOf(':');
            if (colon == 0 || colon == name.length() - 1) {
                throw new XQueryException("SER0022", XQXMLMessage.Messages, name);
            }
            local = colon == -1 ? name : name.substring(colon + 1);
            result = colon == -1 ? "{}" + name : name;
        }
        if (local.length() == 0 || local.indexOf(':') != -1 || local.indexOf('{') != -1 || local.indexOf('}') != -1) {
            throw new XQueryException("SER0022", XQXMLMessage.Messages, name);
        }
        return result;
    }

    private static String characterReference(int cp) {
        return "&#x" + Integer.toHexString(cp).toUpperCase(Locale.ENGLISH) + ";";
    }

    private static String hex(int cp) {
        return "#x" + Integer.toHexString(cp).toUpperCase(Locale.ENGLISH);
    }

    private static boolean isWhite(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
        }
        return true;
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    private static HashSet newSet(String[] names) {
        HashSet set = new HashSet();
        for (int i = 0; i < names.length; i++) {
            set.add(names[i]);
        }
        return set;
    }

    /**
     * An open element.
     */
    private static final class ElementInfo {
        String qname;
        String prefix;
        /** The lower-case name of an HTML (or XHTML) element, null for other elements. */
        String htmlName;
        /** Its text is written as CDATA sections. */
        boolean cdata;
        /** No indentation is added to its content. */
        boolean noIndent;
        /** An HTML element that is part of a line of text. */
        boolean inline;
        /** Text other than white space has been written in its content. */
        boolean mixed;
        /** The head element that gets the content type meta element. */
        boolean isHead;
        /** The size of the namespace bindings before its declarations. */
        int nsMark;
    }
}

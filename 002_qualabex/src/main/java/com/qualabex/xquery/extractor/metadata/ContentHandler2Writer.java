/*
 * Serializes SAX events as XML text to a Writer. startDocument writes the XML declaration, and
 * startPrefixMapping buffers xmlns strings that the next startElement writes and then discards.
 * Each start tag's closing '>' is held back until the next event, so an element that ends right
 * away becomes "<a />". A newline plus depth copies of the indent string precede a tag only when
 * the previous output was a tag, which keeps text inline: events for an element a holding "x" give
 * "<a>x</a>".
 */
package com.qualabex.xquery.extractor.metadata;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

class ContentHandler2Writer implements ContentHandler {

    /**
     * Read from the line.separator property with "\n" as the fallback, so breaks between tags
     * follow the platform, e.g. "\r\n" on Windows.
     */
    private static final String newLine = System.getProperty("line.separator",
				   "\n");

    /**
     * Pending namespace declarations gathered since the last start tag, each a ready string with
     * its leading space, such as ' xmlns:p="u"'.
     */
    private List nsList = new ArrayList();
    private Writer out;
    private String encoding;
    private String indent;

    /**
     * Number of open elements, used as the count of indent strings written before a tag.
     */
    private int depth;
    /**
     * True when the next tag should begin on a new indented line; character data sets it to false.
     */
    private boolean startNewLine;
    /**
     * True while the current start tag still lacks its closing '>'.
     */
    private boolean writeCloseTag;

    private StringBuffer buf = new StringBuffer();

    /**
     * Create a new instance of ContentHandler2Writer.
     *
     * @param writer a Writer.
     * @param encoding the output encoding (3rd part of processing instruction);
     * may be <code>null</code>.
     * @param indent indentation defined by a <code>String</code>
     * containing white space (space/tab/carriage return/line feed).
     *
     * @exception IllegalArgumentException if <code>writer</code> is
     * <code>null</code>.
     */
    public ContentHandler2Writer(Writer writer, String encoding, String indent) {
	if (writer == null)
	    throw new IllegalArgumentException();

	this.out = writer;
	this.encoding = encoding;

	// A null indent becomes empty, so tags still go on separate lines but without indentation.
	if (indent == null)
	    this.indent = "";
	else
	    this.indent = indent;
    }

    /**
     * Called at both document start and document end, so one instance can serialize several
     * documents in turn.
     */
    private void reset() {
	nsList.clear();
	depth = 0;
	startNewLine = false;
	writeCloseTag = false;
    }

    private void clearBuf() {
	buf.delete(0, buf.length());
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
	reset();

	try {
	    if (encoding != null)
		out.write("<?xml version=\"1.0\" encoding=\""
			  + encoding +"\"?>");
	    else
		out.write("<?xml version=\"1.0\"?>");

	    startNewLine = true;
	} catch (IOException ex) {
	    throw new SAXException(ex);
	}
    }

    public void endDocument() throws SAXException {
	reset();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
	clearBuf();
	buf.append(" xmlns");

	// A null prefix gives the default namespace declaration ' xmlns="u"'.
	if (prefix != null)
	    buf.append(':').append(prefix);
	buf.append("=\"").append(uri).append("\"");
	nsList.add(buf.toString());
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void startElement(String namespaceURI, String localName,
			     String qName, Attributes atts) throws SAXException {
	try {
	    if (writeCloseTag) {
		out.write(">");
		writeCloseTag = false;
	    }

	    if (startNewLine) {
		out.write(newLine);

		if (indent != null) {
		    for (int ix = 0; ix < depth; ix++)
			out.write(indent);

		    startNewLine = true;
		}
	    }

	    out.write("<");

	    // The qualified name is preferred, and the local name is used when no qName was reported.
	    if (qName != null && qName.length() > 0)
		out.write(qName);
	    else
		out.write(localName);

	    // Write namespaces/prefixes.
	    int len = nsList.size();

	    for (int ix = 0; ix < len; ix++) {
		String ns = (String) nsList.get(ix);
		out.write(ns);
	    }

	    String elementURI = namespaceURI;

	    len = atts.getLength();

	    for (int ix = 0; ix < len; ix++) {
		out.write(' ');

		// Attributes in a namespace are written with their qualified name.
		namespaceURI = atts.getURI(ix);

		// Namespaced attributes keep their prefix through the qualified name; the others use the
		// local name, falling back to the qName when the local name is empty.
		if (namespaceURI != null && namespaceURI.length() != 0) {
		    qName = atts.getQName(ix);
		    out.write(qName);
		} else {
		    localName = atts.getLocalName(ix);
		    if (localName == null || localName.length() == 0)
			localName = atts.getQName(ix);
		    out.write(localName);
		}

		String value = atts.getValue(ix);

		out.write("=\"");
		writeEscaped(out, value, true);
		out.write('"');
	    }

	    writeCloseTag = true;
	    startNewLine = true;
	} catch (IOException ex) {
	    throw new SAXException(ex);
	} finally {
	    // Runs even after a write error, so buffered declarations never reach a later element and
	    // depth stays matched with the decrement in endElement.
	    nsList.clear();
	    depth++;
	}
    }

    public void endElement(String namespaceURI, String localName, String qName)
	    throws SAXException {
	// Decremented first so the end tag gets the same indent as its start tag: the root goes from 0
	// to 1 on start and back to 0 here.
	depth--;
	try {
	    if (writeCloseTag) {
		out.write(" />");
		writeCloseTag = false;
	    } else {
		// After character data startNewLine is false, so the end tag follows the text on the same
		// line.
		if (startNewLine) {
		    out.write(newLine);

		    if (indent != null) {
			for (int ix = 0; ix < depth; ix++)
			    out.write(indent);

			startNewLine = true;
		    }
		}

		out.write("</");
		if (qName != null && qName.length() > 0)
		    out.write(qName);
		else
		    out.write(localName);
		out.write(">");

		startNewLine = true;
	    }
	} catch (IOException ex) {
	    throw new SAXException(ex);
	}
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
	try {
	    if (writeCloseTag) {
		out.write(">");
		writeCloseTag = false;
	    }

	    startNewLine = false;

	    writeEscaped(out, ch, start, length, true);
	} catch (IOException ex) {
	    throw new SAXException(ex);
	}
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
	    throws SAXException {
    }

    /**
     * Processing instructions, ignorable whitespace and skipped entities produce no output.
     */
    public void processingInstruction(String target, String data)
	    throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    private void writeEscaped(Writer writer, String s, boolean replaceByStandardEntityRefs)
	    throws IOException {
	int len = s.length();

	for (int ix = 0; ix < len; ix++) {
	    int cp = Character.codePointAt(s, ix);
	    // A supplementary code point is written as one decimal reference, and ix skips its low
	    // surrogate; e.g. U+1F600 becomes "&#128512;".
	    if (cp > 0xffff) {
		writer.write("&#" + Integer.toString(cp) + ";");
		ix++;
	    } else
		writeEscaped(writer, s.charAt(ix), replaceByStandardEntityRefs);
	}
    }

    private void writeEscaped(Writer writer, char[] c, int offset, int length,
		       boolean replaceByStandardEntityRefs) throws IOException {
	int end = offset + length;

	for (int ix = offset; ix < end; ix++) {
	    // The end limit keeps a high surrogate at the slice's last position from pairing with a
	    // char outside the slice.
	    int cp = Character.codePointAt(c, ix, end);
	    if (cp > 0xffff) {
		writer.write("&#" + Integer.toString(cp) + ";");
		ix++;
	    } else
		writeEscaped(writer, c[ix], replaceByStandardEntityRefs);
	}
    }

    /**
     * When enabled, the five standard entities are replaced first. Other characters outside
     * printable ASCII, tab, LF and CR become decimal references, e.g. 'é' is written as "&#233;".
     */
    private void writeEscaped(Writer writer, char c,
	    boolean replaceByStandardEntityRefs) throws IOException {
	if (replaceByStandardEntityRefs && c == '<')
	    writer.write("&lt;");
	else if (replaceByStandardEntityRefs && c == '>')
	    writer.write("&gt;");
	else if (replaceByStandardEntityRefs && c == '"')
	    writer.write("&quot;");
	else if (replaceByStandardEntityRefs && c == '\'')
	    writer.write("&apos;");
	else if (replaceByStandardEntityRefs && c == '&')
	    writer.write("&amp;");

	// Ascii printable characters and whitespace that doesn't need to be escaped.
	else if (c >= 0x20 && c <= 0x7e && c != 0xf7 || c == 0xa || c == 0xd || c == 0x9)
	    writer.write(c);

	// Everything else as a decimal character reference.
	else
	    writer.write("&#" + Integer.toString((int)c) + ";");
    }

}

package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Result;

/**
 *	Write an XML stream as text to a character or byte stream. It is the caller's
 *	responsibility to create a valid XML document:
 *	<ul>
 *	<li>The XML declaration is written before the first output of a document unless
 *	{@link #prolog(boolean) prolog(false)} is given. It declares the
 *	{@code version(String)} (default "1.0") and the encoding, if one is known; a
 *	{@code bom(true)} puts a byte order mark before it</li>
 *	<li>{@code encoding(String)}, {@code version(String)} and {@code bom(boolean)} take
 *	effect only before the document has started</li>
 *	<li>{@link com.qualabex.xmlconverter.interfaces.XWriter#namespace namespace(String,String)}
 *	must precede the associated startElement event. It is declared on that element, and on
 *	every root element, and its prefix qualifies the names given to
 *	{@code startElement(String)}</li>
 *	<li>{@link com.qualabex.xmlconverter.interfaces.XWriter#attribute attribute(String,String)}
 *	must follow one of {@code startElement(...), attribute(String,String)}</li>
 *	<li>{@link com.qualabex.xmlconverter.interfaces.XWriter#notation notation(String,String,String)}
 *	must follow {@code dtd(String,String,String)}; it is written in the internal subset</li>
 *	</ul>
 *
 *	Markup is written as it comes, except that a start tag stays open until the next event,
 *	so that an element without content is written as an empty element. Text and attribute
 *	values are escaped, as are characters the output encoding cannot hold. With indenting on,
 *	each element, comment and processing instruction that does not follow text starts on a new
 *	line, indented by its depth, unless the element it stands in has had text, whose content
 *	indenting must not change.
 */
public class XWriter2Text implements XWriter {
	/**
	 * * Write to a character stream, which is not buffered further so that
	 * other writes to it keep their order. No encoding is declared unless
	 * {@code encoding(String)} names one.
	 *
	 * @param writer Character stream
	 */
	public XWriter2Text(Writer writer) {
		m_writer = writer;
	} // XWriter2Text(Writer)
	
	/**
	 * * Write to a byte stream in the given encoding, which is also declared.
	 *
	 * @param stream Byte stream
	 * @param encoding Output encoding; null for UTF-8
	 * @exception UnsupportedEncodingException Unknown encoding
	 */
	public XWriter2Text(OutputStream stream, String encoding)
	throws UnsupportedEncodingException {
		m_stream = stream;
		encoding(encoding == null ? "UTF-8" : encoding);
	} // XWriter2Text(OutputStream, String)
	
	// Kinds of the last thing written, which decide where indenting goes.

	private static final int NOTHING = 0;

	private static final int START = 1;

	private static final int MARKUP = 2;

	private static final int TEXT = 3;

	// States of a document type declaration.

	private static final int DTD_NONE = 0;

	private static final int DTD_OPEN = 1; // "<!DOCTYPE ..." written, '>' pending

	private static final int DTD_SUBSET = 2; // Internal subset started, "]>" pending

	private Writer m_writer;

	private OutputStream m_stream = null; // Byte stream, if writing bytes

	private String m_encoding = null; // Declared encoding or null

	private CharsetEncoder m_encoder = null; // Tests characters of the encoding

	private String m_version = "1.0";

	private boolean m_xml11 = false; // Version 1.1 document

	private boolean m_prolog = true;

	private boolean m_bom = false;

	private boolean m_lines = true;

	private int m_count = 1;

	private char m_fill = '\t';

	private String m_newline = "\r\n";

	private XNameTable m_nt = null;

	private Result m_userResult = null;

	private String m_uri = null;

	private String m_prefix = null;

	private Map<String, String> m_xmlns = new LinkedHashMap<String, String>(); // Undeclared namespaces

	private Stack<String> m_stack = new Stack<String>(); // Qualified names of open elements

	private BitSet m_text = new BitSet(); // Open elements, by depth, that have had text

	private boolean m_docStarted = false;

	private boolean m_element = false; // Start tag written but not yet closed

	private int m_dtd = DTD_NONE;

	private int m_last = NOTHING;

	private StrBuilder m_sb = new StrBuilder(256); // Text of one event

	/**
	 * * Write the XML declaration or not.
	 *
	 * @param prolog False to leave the declaration out
	 */
	public void prolog(boolean prolog) {
		m_prolog = prolog;
	} // prolog(boolean)
	
	/**
	 * * Attach a result with which the state may recover the instance
	 *
	 * @param userResult Any attached user result
	 */
	public void setUserResult(Result userResult) {
		m_userResult = userResult;
	} // setUserResult(Result)
	
	/**
	 * * Obtain the user result with which the state may recover the instance
	 *
	 * @return Any attached user result
	 */
	public Result getUserResult() {
		return m_userResult;
	} // getUserResult()
	
	/**
	 * * Add an attribute to the started element.
	 *
	 * @param name Qualified attribute name
	 * @param value Attribute value
	 * @exception IOException Complete failure
	 */
	public void attribute(String name, String value) throws IOException {
		if (!m_element)
			throw new InternalConverterError(Translate.format("io.sax!1"));
		m_sb.append(' ');
		m_sb.append(name);
		m_sb.append("=\"");
		escape(value,true);
		m_sb.append('"');
		out();
	} // attribute(String,String)
	
	/**
	 * * Write a byte order mark before the next document.
	 *
	 * @param bom True for a byte order mark
	 */
	public void bom(boolean bom) {
		m_bom = bom;
	} // bom(boolean)
	
	/**
	 * * Write a sequence of characters.
	 *
	 * @param text Sequence of characters
	 * @exception IOException Complete failure
	 */
	public void characters(CharSequence text) throws IOException {
		if (text == null || text.length() == 0) return;
		begin();
		escape(text,false);
		m_text.set(m_stack.size());
		m_last = TEXT;
		out();
	} // characters(CharSequence)
	
	/**
	 * * Write a sequence of characters by an array, offset and length into the
	 * array
	 *
	 * @param text Character array to write
	 * @param offset Start offset into the array
	 * @param length Length from offset
	 * @exception IOException Complete failure
	 */
	public void characters(char[] text, int offset, int length)
	throws IOException {
		if (text == null || length == 0) return;
		characters(CharBuffer.wrap(text,offset,length));
	} // characters(char[], int, int)
	
	/**
	 * * Write a comment. Inner {@code --} delimiters are written with a space,
	 * so a run of hyphens alternates with spaces, and a hyphen as the last
	 * character is written as a space.
	 *
	 * @param text Comment text
	 * @exception IOException Complete failure
	 */
	public void comment(String text) throws IOException {
		begin();
		markupLine();
		m_sb.append("<!--");

		int start = m_sb.length();
		boolean hyphen = false;

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			if (c == '-' && hyphen) {
				c = ' ';
				hyphen = false;
			} else hyphen = c == '-';
			m_sb.append(c);
		}
		if (m_sb.length() > start && m_sb.charAt(m_sb.length() - 1) == '-')
			m_sb.setCharAt(m_sb.length() - 1,' ');
		m_sb.append("-->");
		m_last = MARKUP;
		out();
	} // comment(String)
	
	/**
	 * * Write a document type declaration. Its closing {@code >} waits for a
	 * following {@code notation(...)}.
	 *
	 * @param name DOCTYPE name, qualified like an element name
	 * @param publicId DOCTYPE public id
	 * @param systemId DOCTYPE system id
	 * @exception IOException Complete failure
	 */
	public void dtd(String name, String publicId, String systemId)
	throws IOException {
		begin();
		markupLine();
		m_sb.append("<!DOCTYPE ");
		m_sb.append(qName(name));
		externalId(publicId,systemId);
		m_dtd = DTD_OPEN;
		m_last = MARKUP;
		out();
	} // dtd(String,String,String)
	
	/**
	 * * Write a notation declaration into the internal subset of the
	 * document type declaration just written.
	 *
	 * @param name Notation name
	 * @param publicId Notation public id
	 * @param systemId Notation system id
	 * @exception IOException Complete failure
	 */
	public void notation(String name, String publicId, String systemId)
	throws IOException {
		if (m_dtd == DTD_NONE)
			throw new InternalConverterError(Translate.format("io.stax!14",
															getClass().getName()));
		if (m_dtd == DTD_OPEN) {
			m_sb.append(" [");
			m_dtd = DTD_SUBSET;
		}
		newline(1);
		m_sb.append("<!NOTATION ");
		m_sb.append(name);
		externalId(publicId,systemId);
		m_sb.append('>');
		out();
	} // notation(String,String,String)
	
	/**
	 * A public id alone is written only by notations; a DOCTYPE needs the system id after it.
	 */
	private void externalId(String publicId, String systemId) {
		if (publicId != null && publicId.length() > 0) {
			m_sb.append(" PUBLIC \"");
			m_sb.append(publicId);
			m_sb.append('"');
		}
		if (systemId != null && systemId.length() > 0) {
			// After PUBLIC the system literal follows directly.
			if (publicId == null || publicId.length() == 0)
				m_sb.append(" SYSTEM");
			m_sb.append(" \"");
			m_sb.append(systemId);
			m_sb.append('"');
		}
	} // externalId(String,String)
	
	/**
	 * * Set the output encoding, which is declared and, on a byte stream, used
	 * to encode the characters.
	 *
	 * @param charset Output encoding
	 * @exception UnsupportedEncodingException Unknown encoding
	 */
	public void encoding(String charset) throws UnsupportedEncodingException {
		if (charset == null || m_docStarted) return;
		if (!Charset.isSupported(charset))
			throw new UnsupportedEncodingException(charset);
		// An earlier document was flushed by endStream(), so the writer can be replaced.
		if (m_stream != null)
			m_writer = new BufferedWriter(new OutputStreamWriter(m_stream,charset));
		m_encoding = charset;
		m_encoder = Charset.forName(charset).newEncoder();
	} // encoding(String)
	
	/**
	 * * End the current element, as an empty element if it has no content.
	 *
	 * @exception IOException Complete failure
	 */
	public void endElement() throws IOException {
		// An unmatched call pops an empty Stack, which throws EmptyStackException.
		String name = m_stack.pop();

		if (m_element) {
			m_sb.append("/>");
			m_element = false;
		} else {
			// Only an element that ends after markup, and has had no text, gets its end tag on a
			// line of its own.
			if (m_last == MARKUP && !m_text.get(m_stack.size() + 1)) newline(m_stack.size());
			m_sb.append("</");
			m_sb.append(name);
			m_sb.append('>');
		}
		m_last = MARKUP;
		out();
	} // endElement()
	
	/**
	 * * This method signals the end of the destination stream
	 * and may be invoked when there is no containing context. Open elements
	 * are closed, the text is flushed and a later event starts a new document.
	 *
	 * @exception IOException Complete failure
	 */
	public void endStream() throws IOException {
		leave(0);
		if (m_docStarted) {
			closePending();
			if (m_last != NOTHING) newline(0);
			out();
			m_docStarted = false;
			m_last = NOTHING;
		}
		m_writer.flush();
	} // endStream()
	
	/**
	 * * Flush the text written so far to the stream. A start tag stays open
	 * for more attributes.
	 *
	 * @exception IOException Complete failure
	 */
	public void flush() throws IOException {
		m_writer.flush();
	} // flush()
	
	/**
	 * * Set the layout.
	 *
	 * @param lines Indicate whether or not to indent
	 * @param count Number of indent characters per nesting level
	 * @param character Indent character
	 * @param newline Newline sequence; null for none
	 */
	public void indent(boolean lines, int count, char character, String newline) {
		m_lines = lines;
		m_count = count;
		m_fill = character;
		m_newline = newline;
	} // indent(boolean, int, char, String)
	
	/**
	 * * Close output to the given size.
	 *
	 * @param remain Remaining size in the output
	 * @exception IOException Complete failure
	 */
	public void leave(int remain) throws IOException {
		while (m_stack.size() > remain) endElement();
	} // leave(int)
	
	/**
	 * * Pop the given number of frames from the stack and close any other
	 * open contexts as closures to the stream.
	 *
	 * @param pop Number of elements to pop
	 * @exception IOException Complete failure
	 */
	public void pop(int pop) throws IOException {
		// Stops early when no element is open, so a count larger than size() is not an error.
		for (int i = 0; i < pop && m_stack.size() > 0; i++) endElement();
	} // pop(int)
	
	/**
	 * * Set the namespace used for the following elements and declare it on
	 * the next one. An empty URI clears the namespace; a prefix is kept only
	 * together with a URI.
	 *
	 * @param prefix Prefix mapped to namespace
	 * @param uri Namespace universal resource indicator
	 */
	public void namespace(String prefix, String uri) {
		m_uri = uri == null || uri.length() == 0 ? null : uri;
		m_prefix = prefix == null || prefix.length() == 0
				   || m_uri == null
				   ? null
				   : prefix;
		if (m_uri != null) m_xmlns.put(m_prefix == null ? "" : m_prefix,m_uri);
	} // namespace(String, String)
	
	/**
	 * * Attach the intern pool used for qualified names.
	 *
	 * @param nt NameTable
	 */
	public void nametable(XNameTable nt) {
		m_nt = nt;
	} // nametable(XNameTable)
	
	/**
	 * * Write a Processing Instruction. A {@code ?>} inside the data is
	 * written with a space.
	 *
	 * @param target PI target
	 * @param data PI data
	 * @exception IOException Complete failure
	 */
	public void processingInstruction(String target, String data)
	throws IOException {
		begin();
		markupLine();
		m_sb.append("<?");
		m_sb.append(target);
		if (data != null && data.length() > 0) {
			m_sb.append(' ');
			m_sb.append(data.replace("?>","? >"));
		}
		m_sb.append("?>");
		m_last = MARKUP;
		out();
	} // processingInstruction(String,String)
	
	/**
	 * * Obtain the number of pending output frames.
	 *
	 * @return Number of pending frames
	 */
	public int size() {
		return m_stack.size();
	} // size()
	
	/**
	 * * Write an element start. The name is qualified by the prefix of the
	 * current namespace.
	 *
	 * @param name The element name
	 * @exception IOException Complete failure
	 */
	public void startElement(String name) throws IOException {
		start(qName(name));
	} // startElement(String)
	
	/**
	 * * Write an element start by its qualified name, which is written as
	 * given; namespaces come from {@code namespace(...)}.
	 *
	 * @param uri The element's namespace
	 * @param localName The element's localname
	 * @param qName The element's qualified name
	 * @exception IOException Complete failure
	 */
	public void startElement(String uri, String localName, String qName)
	throws IOException {
		if (qName == null || qName.length() == 0) startElement(localName);
		else start(m_nt == null ? qName : m_nt.internString(qName));
	} // startElement(String, String, String)
	
	/**
	 * * Set the XML version declared when the document is started.
	 *
	 * @param version Output version
	 */
	public void version(String version) {
		if (!m_docStarted) m_version = version;
	} // version(String)
	
	private void start(String qname) throws IOException {
		begin();
		markupLine();
		m_sb.append('<');
		m_sb.append(qname);
		// A root element declares the current namespace again, for a document after the first.
		if (m_stack.isEmpty() && m_uri != null)
			m_xmlns.put(m_prefix == null ? "" : m_prefix,m_uri);

		Iterator<Map.Entry<String, String>> i = m_xmlns.entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry<String, String> entry = i.next();

			m_sb.append(entry.getKey().length() == 0 ? " xmlns" : " xmlns:");
			m_sb.append(entry.getKey());
			m_sb.append("=\"");
			escape(entry.getValue(),true);
			m_sb.append('"');
		} // for each namespace
		m_xmlns.clear();
		m_stack.push(qname);
		m_text.clear(m_stack.size());
		m_element = true;
		m_last = START;
		out();
	} // start(String)
	
	private String qName(String name) {
		if (m_prefix == null) return name;
		String qname = m_prefix + ':' + name;

		return m_nt == null ? qname : m_nt.internString(qname);
	} // qName(String)
	
	/**
	 * Starts the document if needed and closes an open start tag or DOCTYPE, before any content.
	 */
	private void begin() {
		if (!m_docStarted) {
			m_docStarted = true;
			m_xml11 = "1.1".equals(m_version);
			if (m_bom) m_sb.append('\uFEFF');
			if (m_prolog) {
				m_sb.append("<?xml version=\"");
				m_sb.append(m_version);
				m_sb.append('"');
				if (m_encoding != null) {
					m_sb.append(" encoding=\"");
					m_sb.append(m_encoding);
					m_sb.append('"');
				}
				m_sb.append("?>");
				m_last = MARKUP;
			}
		}
		closePending();
	} // begin()
	
	private void closePending() {
		if (m_element) {
			m_sb.append('>');
			m_element = false;
		}
		if (m_dtd == DTD_SUBSET) {
			newline(0);
			m_sb.append("]>");
		} else if (m_dtd == DTD_OPEN) m_sb.append('>');
		m_dtd = DTD_NONE;
	} // closePending()
	
	/**
	 * Markup that does not follow text, nor opens the output, nor stands in an element that has
	 * had text, starts a new line.
	 */
	private void markupLine() {
		if ((m_last == START || m_last == MARKUP) && !m_text.get(m_stack.size())) newline(m_stack.size());
	} // markupLine()
	
	private void newline(int depth) {
		if (!m_lines || m_newline == null) return;
		m_sb.append(m_newline);
		m_sb.appendFill(m_fill,depth * m_count);
	} // newline(int)
	
	/**
	 * Appends text with the markup characters as entities. Carriage returns, other control
	 * characters (and in XML 1.1 the C1 controls) and characters the encoding cannot hold become
	 * character references. In an attribute value quotes, tabs and line feeds do too, so they
	 * survive attribute value normalization.
	 */
	private void escape(CharSequence text, boolean attr) {
		int length = text.length();

		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);

			switch (c) {
			case '&':
				m_sb.append("&amp;");
				continue;
			case '<':
				m_sb.append("&lt;");
				continue;
			case '>':
				m_sb.append("&gt;");
				continue;
			case '"':
				if (attr) {
					m_sb.append("&quot;");
					continue;
				}
				break;
			case '\t':
			case '\n':
				if (attr) {
					reference(c);
					continue;
				}
				break;
			default:
				if (c < 0x20 || (m_xml11 && c >= 0x7F && c <= 0x9F)) {
					reference(c);
					continue;
				}
				if (c >= 0x80 && m_encoder != null) {
					// A surrogate pair is tested, and referenced, as one code point.
					if (Character.isHighSurrogate(c) && i + 1 < length
							&& Character.isLowSurrogate(text.charAt(i + 1))) {
						if (!m_encoder.canEncode(text.subSequence(i,i + 2))) {
							reference(Character.toCodePoint(c,text.charAt(++i)));
							continue;
						}
						m_sb.append(c);
						c = text.charAt(++i);
					} else if (!m_encoder.canEncode(c)) {
						reference(c);
						continue;
					}
				}
			}
			m_sb.append(c);
		}
	} // escape(CharSequence, boolean)
	
	private void reference(int c) {
		m_sb.append("&#");
		m_sb.append(c);
		m_sb.append(';');
	} // reference(int)
	
	/**
	 * Writes the text of the event to the stream.
	 */
	private void out() throws IOException {
		m_writer.write(m_sb.getInternalArray(),0,m_sb.length());
		m_sb.setLength(0);
	} // out()
	
}

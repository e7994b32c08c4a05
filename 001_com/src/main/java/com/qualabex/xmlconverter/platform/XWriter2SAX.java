package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 *	Write an XML stream by raising events to a SAX interface. It is the caller's
 *	responsibility to create a valid XML document:
 *	<ul>
 *	<li>{@link com.qualabex.xmlconverter.interfaces.XWriter#indent indent(boolean, int, char, String)}
 *	is ignored</li>
 *	<li>{@code encoding(String)}, {@code version(String)} and {@code bom(boolean)}
 *	are ignored</li>
 *	<li>{@link com.qualabex.xmlconverter.interfaces.XWriter#namespace namespace(String,String)}
 *	must precede the associated startElement event</li>
 *	<li>{@link com.qualabex.xmlconverter.interfaces.XWriter#attribute attribute(String,String)}
 *	must follow one of {@code startElement(...), attribute(String,String)}</li>
 *	<li>{@code attribute(String,String)} with qualified names
 *	{@code xmlns, xmlns:prefix} results in a SAX {@code startPrefixMapping(String,String)}
 *	for the prefix and uri</li>
 *	</ul>
 *
 *	Events are raised into the SAX handlers as follows.
 *	<ul>
 *	<li>The first {@link com.qualabex.xmlconverter.interfaces.XWriter#startElement startElement(...)}
 *	causes a {@code startDocument()} and {@code startPrefixMapping(String,String)}
 *	if the {@code namespace(...)} had a uri</li>
 *	<li>The SAX {@code startElement(String,String,String,Attributes)} is raised at the
 *	next event other than an attribute</li>
 *	<li>SAX {@code endPrefixMapping(String)} follows the
 *	containing SAX {@code endElement(String,String,String)} and
 *	the closing of the document</li>
 *	</ul>
 */
public class XWriter2SAX implements XWriter {
	/**
	 * * Set up for a sequence of event calls.
	 *
	 * @param ch SAX output handler
	 */
	public XWriter2SAX(ContentHandler ch) {
		// A handler that also implements LexicalHandler or DTDHandler is picked up here, so
		// comments, DTDs and notations reach it without a separate call. lexical(...) may replace
		// the lexical handler later.
		m_ch = ch;
		if (ch instanceof LexicalHandler) m_lh = (LexicalHandler)ch;
		if (ch instanceof DTDHandler) m_dh = (DTDHandler)ch;
	} // XWriter2SAX(ContentHandler)
	
	/**
	 * * Attach the lexical SAX handler.
	 *
	 * @param lh SAX lexical handler
	 */
	public void lexical(LexicalHandler lh) {
		m_lh = lh;
	} // lexical(LexicalHandler)
	
	/**
	 * * Obtain the content handler.
	 *
	 * @return SAX ContentHandler
	 */
	public ContentHandler content() {
		return m_ch;
	} // content()
	
	/**
	 * * Obtain the lexical SAX handler.
	 *
	 * @return SAX LexicalHandler
	 */
	public LexicalHandler lexical() {
		return m_lh;
	} // lexical()
	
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
	 * * Add an attribute to the started element. Namespace declarations are
	 * kept as prefix mappings of the element.
	 *
	 * @param name Qualified attribute name
	 * @param value Attribute value
	 * @exception ConverterException Invalid call
	 */
	public void attribute(
						String name,
						String value)
	throws ConverterException {
		// Attributes are accepted only while a start is pending, that is after startElement(...)
		// and before any other event has raised it.
		if (!m_element)
			throw new InternalConverterError(Translate.format("io.sax!1"));
		// Namespace declarations are not added as attributes. They go into the map of the open
		// element, and element() raises them as startPrefixMapping before its SAX startElement. A
		// repeated prefix keeps the last URI.
		if (name.equals("xmlns")) {
			m_xmlns.peek().put("",value);
		} else if (name.startsWith("xmlns:")) {
			// "xmlns:" is six characters, so "xmlns:p" maps prefix "p".
			m_xmlns.peek().put(name.substring(6),value);
		} else m_attrs.addAttribute(name,value);
	} // attribute(String,String)
	
	/**
	 * * Ignored
	 *
	 * @param bom Characters read to find encoding<br>
	 */
	public void bom(boolean bom) { }
	
	private char[] m_many = null;
	
	/**
	 * * Write a sequence of characters.
	 *
	 * @param text Sequence of characters
	 * @exception SAXException Complete failure
	 */
	public void characters(CharSequence text)
	throws SAXException {
		// The pending start is raised even for empty text, whereas the char[] variant returns
		// before raising it.
		element();
		if (text == null || text.length() == 0) return;
		// The buffer is reused across calls and grows only when too short. A SAX handler must not
		// keep the array after characters(...) returns.
		if (m_many == null || m_many.length < text.length())
			m_many = new char[text.length()];
		for (int i = 0; i < text.length(); i++) m_many[i] = text.charAt(i);
		m_ch.characters(m_many,0,text.length());
	} // characters(CharSequence)
	
	/**
	 * * Write a sequence of characters by an array, offset and length into the
	 * array
	 *
	 * @param text Character array to write
	 * @param offset Start offset into the array
	 * @param length Length from offset
	 * @exception IOException Complete failure
	 * @exception SAXException Complete failure
	 */
	public void characters(
						char[] text,
						int offset,
						int length)
	throws IOException, SAXException {
		if (text == null || length == 0) return;
		element();
		m_ch.characters(text,offset,length);
	} // characters(char[], int, int)
	
	/**
	 * * This method signals the end of the destination stream
	 * and may be invoked when there is no containing context.
	 *
	 * @exception SAXException Complete failure
	 */
	public void endStream() throws SAXException {
		// Closing every open element makes the last endElement() raise endDocument(). With no open
		// element, nothing is raised.
		leave(0);
	} // endStream()
	
	/**
	 * * Write a comment. The writer must produce valid XML by writing inner {@code --}
	 * comment delimiters with a space. Interior single hyphen {@code -} or space characters
	 * are written as is. A hyphen as the last character of a comment is written
	 * as a space.
	 *
	 * @param text Comment text
	 * @exception SAXException Complete failure
	 */
	public void comment(String text) throws SAXException {
		element();
		// Without a lexical handler the comment is dropped, but any pending start has still been
		// raised.
		if (m_lh != null) m_lh.comment(getCommentChars(text),0,text.length());
	} // comment(String)
	
	private char[] getCommentChars(String text) {
		char[] textchars = text.toCharArray();
		if (text.indexOf("--") >= 0) {
			// After a hyphen the next character is skipped, so a run of hyphens alternates. For
			// example, "a---b" becomes "a- -b" and never holds "--".
			for (int i = 0; i < textchars.length - 1; i++) {
				if (textchars[i] == '-') {
					if (textchars[i + 1] == '-') textchars[i + 1] = ' ';
					i++;
				}
			}
		}
		// The final hyphen must be converted to space.
		if (textchars.length > 0 && textchars[textchars.length - 1] == '-')
			textchars[textchars.length - 1] = ' ';
		return textchars;
	} // getCommentChars(String)
	
	/**
	 * * Ignored
	 *
	 * @param charset Output encoding
	 */
	public void encoding(String charset) { }
	
	/**
	 * * End the current open SAX context. Any previous startElement(...) call
	 * is flushed to the output stream.
	 *
	 * @exception SAXException Complete failure
	 */
	public void endElement() throws SAXException {
		element(); // pending {@code startElement(...)} or {@code attribute(...)}

		// An unmatched call pops an empty Stack, which throws EmptyStackException.
		String element = m_stack.pop();
		String[] ns = m_names.pop();
		// The end event uses the namespace and qualified name recorded by startElement(...), so
		// it matches the start even if namespace(...) was changed while the element was open.
		m_ch.endElement(ns[0] == null ? "" : ns[0],element,ns[1]);

		// Close the namespace prefixes declared on this element.

		Iterator<String> i = m_xmlns.pop().keySet().iterator();

		while (i.hasNext()) m_ch.endPrefixMapping(i.next());

		// If there are no nested open elements, end the document.

		if (m_stack.size() == 0) {
			// This mirrors the root mapping raised in startElement(...) when the stack was empty.
			// After endDocument(), a further startElement(...) begins a new document.
			if (ns[0] != null)
			    m_ch.endPrefixMapping(ns[2] == null ? "" : ns[2]);
			m_ch.endDocument();
		} // if there are no open contexts
	} // endElement()
	
	/**
	 * * Ignored
	 */
	public void flush() { }
	
	/**
	 * * Close output to the given size.
	 *
	 * @param remain Remaining size in the output
	 * @exception SAXException Complete failure
	 */
	public void leave(int remain) throws SAXException {
		while (m_stack.size() > remain) endElement();
	} // leave(int)
	
	/**
	 * * The notation is reported to a registered DTDHandler if one is registered.
	 *
	 * @param name Notation name
	 * @param publicId Notation public id
	 * @param systemId Notation system id
	 * @exception SAXException Complete failure
	 */
	public void notation(
						String name,
						String publicId,
						String systemId)
	throws SAXException {
		if (m_dh != null) m_dh.notationDecl(name,publicId,systemId);
	} // notation(String,String,String)
	
	/**
	 * * Pop the given number of frames from the stack and close any other
	 * open contexts as closures to the stream.
	 *
	 * @param pop Number of elements to pop
	 * @exception SAXException Complete failure
	 */
	public void pop(int pop) throws SAXException {
		// Stops early when no element is open, so a count larger than size() is not an error.
		for (int i = 0; i < pop && m_stack.size() > 0; i++) endElement();
	} // pop(int)
	
	/**
	 * * Write a Processing Instruction.
	 *
	 * @param target PI target
	 * @param data PI data
	 * @exception SAXException Complete failure
	 */
	public void processingInstruction(
									String target,
									String data)
	throws SAXException {
		element();
		m_ch.processingInstruction(target,data);
	} // processingInstruction(String,String)
	
	/**
	 * * This property is ignored.
	 *
	 * @param lines Indicate whether or not to indent
	 * @param count Number of indent characters per nesting level
	 * @param character Indent character
	 * @param newline Newline sequence
	 */
	public void indent(
					boolean lines,
					int count,
					char character,
					String newline) { }
	
	/**
	 * * Set the namespace used for the following elements. An empty URI
	 * clears the namespace; a prefix is kept only together with a URI.
	 * Both are interned if a name table is attached.
	 *
	 * @param prefix Prefix mapped to namespace
	 * @param uri Namespace universal resource indicator
	 */
	public void namespace(String prefix, String uri) {
		// An empty or null URI clears the namespace, and a prefix without a URI is dropped.
		// m_prefix is therefore non-null only together with m_uri.
		m_uri = uri == null || uri.length() == 0 ? null : uri;
		m_prefix = prefix == null || prefix.length() == 0
				   || m_uri == null
				   ? null
				   : prefix;
		if (m_nt == null) return;
		if (m_uri != null) m_uri = m_nt.internString(m_uri);
		if (m_prefix != null) m_prefix = m_nt.internString(m_prefix);
	} // namespace(String, String)
	
	/**
	 * * Attach the intern pool used for namespace and qualified names.
	 *
	 * @param nt NameTable
	 */
	public void nametable(XNameTable nt) { m_nt = nt; }
	
	private XNameTable m_nt = null;
	
	private ContentHandler m_ch; // SAX content handler

	private LexicalHandler m_lh = null; // Optional SAX lexical handler

	private DTDHandler m_dh = null; // Optional SAX DTD handler

	private boolean m_element = false; // Element started but not yet raised.

	private Stack<String> m_stack = new Stack<String>(); // Elements

	private Stack<Map<String, String>> m_xmlns = new Stack<Map<String, String>>(); // Namespaces

	private Stack<String[]> m_names = new Stack<String[]>(); // Uri, qualified name and prefix of each element

	private Result m_userResult;

	/**
	 * * Obtain the number of pending output frames.
	 *
	 * @return Number of pending frames
	 */
	public int size() {
		return m_stack.size();
	} // size()
	
	/**
	 * * Report a document type declaration to the lexical handler, if any.
	 *
	 * @param name DOCTYPE name
	 * @param publicId DOCTYPE public id
	 * @param systemId DOCTYPE system id
	 * @exception SAXException
	 */
	public void dtd(
				String name,
				String publicId,
				String systemId)
	throws SAXException {
		if (m_lh != null) {
			// The DOCTYPE name gets the current prefix only when a name table is attached; see
			// qName(String).
			m_lh.startDTD(this.qName(name),publicId,systemId);
			m_lh.endDTD();
		}
	} // dtd(String,String,String)
	
	/**
	 * * Write an element start. The first element raises startDocument().
	 * The SAX startElement() is not raised until the next event other
	 * than an attribute.
	 *
	 * @param name The qualified element name
	 * @exception SAXException Complete failure
	 */
	public void startElement(String name) throws SAXException {
		// Only a root element starts the document and maps the current namespace. Nested elements
		// declare theirs through xmlns attributes.
		if (m_stack.isEmpty()) {
			m_ch.startDocument();
			if (m_uri != null)
			    m_ch.startPrefixMapping(m_prefix == null ? "" : m_prefix,m_uri);
		} // if the first element

		// This must run before m_attrs and the stack top are replaced, because element() reads
		// both for the parent.
		element(); // If there was a pending element to close.
		m_element = true;
		// Attributes of this element are bound to the namespace current at this call.
		m_attrs = new AttributeSet(m_prefix,m_uri,m_nt);
		m_stack.push(name);
		m_names.push(new String[] {m_uri,qName(name),m_prefix});
		m_xmlns.push(new HashMap<String, String>());
	} // startElement(String)
	
	/**
	 * * Write an element start by its qualified name; see
	 * {@link #startElement(String)}.
	 *
	 * @param uri The element's namespace
	 * @param localName The element's localname
	 * @param qName The element's qualified name
	 * @exception SAXException Complete failure
	 */
	public void startElement(
							String uri,
							String localName,
							String qName)
	throws SAXException {
		// uri and localName are not used here; the element's namespace comes from namespace(...).
		startElement(qName);
	} // startElement(String, String, String)
	
	private AttributeSet m_attrs = null;

	private String m_uri = null;

	private String m_prefix = null;

	/**
	 * * Ignored
	 *
	 * @param version Output version
	 */
	public void version(String version) { }
	
	/**
	 * The pending start is raised at most once. m_element is cleared afterwards, and every
	 * non-attribute event calls this first.
	 */
	private void element() throws SAXException {
		if (!m_element) return;
		Map<String, String> m = m_xmlns.peek();

		Iterator<Map.Entry<String, String>> i = m.entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry<String,String> entry = i.next();
			String p = entry.getKey();

			// Prefix mappings must precede the startElement of the element that declares them.
			// HashMap order means mappings of one element arrive in no set order.
			m_ch.startPrefixMapping(p,entry.getValue());
		} // for each uri

		String[] ns = m_names.peek();
		m_ch.startElement(ns[0] == null ? "" : ns[0],
						m_stack.peek(),
						ns[1],
						m_attrs);
		m_element = false;
		m_attrs = null;
	} // element()
	
	private String qName(String element) {
		// Without a name table the prefix is never applied, even when set. With prefix "p", "item"
		// gives "p:item", interned so equal names share one instance.
		if (m_prefix == null || m_nt == null) return element;
		String qname = m_prefix + ':' + element;

		return m_nt.internString(qname);
	} // qName(String)
	
}

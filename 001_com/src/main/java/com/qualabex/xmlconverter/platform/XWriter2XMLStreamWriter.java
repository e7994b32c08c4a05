package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

/**
 * Adapt the XWriter to produce XML events in a XMLStreamWriter.
 * <ul>
 * <li>{@link com.qualabex.xmlconverter.interfaces.XWriter#indent indent(boolean,int,char,String)}
 * is ignored.
 * <li>{@link com.qualabex.xmlconverter.interfaces.XWriter#bom bom(boolean)} and
 * {@link com.qualabex.xmlconverter.interfaces.XWriter#notation notation(String,String,String)}
 * are not supported.
 * <li>By default, the XML version will be written as "1.0" unless a
 * {@link com.qualabex.xmlconverter.interfaces.XWriter#version version(String)} is
 * given before the document is started.
 * </ul>
 */
public class XWriter2XMLStreamWriter implements XWriter {
	/**
	 * Create the converter
	 *
	 * @param xmlWriter XMLStreamWriter to write
	 */
	public XWriter2XMLStreamWriter(XMLStreamWriter xmlWriter) {
		m_writer = xmlWriter;
	} // XWriter2XMLStreamWriter(XMLStreamWriter)
	
	/**
	 * This method always throws. The return type lets callers write "throw unimplemented(...)" as
	 * a statement that ends their method.
	 */
	private RuntimeException unimplemented(String method) {
		throw new RuntimeException(Translate.format("conv.MethodNotSupported",
														method,
														this.getClass().getName()));
	} // unimplemented(method)
	
	private XMLStreamWriter m_writer;

	private int m_depth;

	private String m_version = "1.0"; // Default XML version

	private String m_encoding; // Encoding or null see {@code startDocument(...)}

	private boolean m_docStarted = false;

	/**
	 * Ignored
	 *
	 * @param userResult Any attached user result
	 */
	public void setUserResult(javax.xml.transform.Result userResult) { }
	
	/**
	 * * No user result is kept.
	 *
	 * @return Always null
	 */
	public javax.xml.transform.Result getUserResult() { return null; }
	
	private void startDocument() throws XMLStreamException {
		// This runs once per document, so encoding(...) and version(...) take effect only if
		// called before the first event that starts it.
		if (m_docStarted) return;
		m_docStarted = true;
		if (m_encoding != null) {
			m_writer.writeStartDocument(m_encoding,m_version);
		} else m_writer.writeStartDocument(m_version);
	} // startDocument()
	
	/**
	 * This property is ignored.
	 *
	 * @param lines Indicate whether or not to indent
	 * @param count Number of indent characters per nesting level
	 * @param character Indent character
	 * @param newline Newline sequence
	 */
	public void indent(boolean lines, int count, char character, String newline) { }
	
	/**
	 * This method signals the end of the destination stream and may be invoked
	 * when there is no containing context.
	 *
	 * @exception XMLStreamException Complete failure
	 */
	public void endStream() throws XMLStreamException {
		// A pending start is written first so it is not lost. Elements still open are left to
		// writeEndDocument(), which closes remaining start tags.
		flushPending();
		if (m_docStarted) {
			// The flag is cleared so that a later event can start a new document.
			m_docStarted = false;
			m_writer.writeEndDocument();
			m_depth = 0;
		}
	} // endStream()
	
	private String m_pendingElement = null;

	private Map<String, String> m_pendingAttrs = null;

	/**
	 * Flush any pending data written to the output stream.
	 *
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void flush() throws XMLStreamException {
		flushPending();
		m_writer.flush();
	} // flush()
	
	/**
	 * Write a comment.
	 *
	 * @param text Comment text
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void comment(String text) throws XMLStreamException {
		startDocument();
		flushPending();
		m_writer.writeComment(text);
	} // comment(String)
	
	/**
	 * This feature has no analog on the XMLStreamWriter
	 *
	 * @param name Notation name
	 * @param publicId Notation public id
	 * @param systemId Notation system id
	 * @exception RuntimeException Method not supported
	 */
	public void notation(String name, String publicId, String systemId) {
		throw unimplemented("notation"); //$NON-NLS-1$
	} // notation(String,String,String)
	
	/**
	 * Add an attribute. All user added attributes are kept in a sorted map
	 * until the element start is written. Namespace attributes are
	 * written immediately unless an element start is pending.
	 *
	 * @param name Attribute name
	 * @param value Attribute value
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void attribute(String name, String value) throws XMLStreamException {
		// Only "xmlns" itself, or "xmlns:" followed by a prefix, is a declaration; a name such as
		// "xmlnsfoo" stays an ordinary attribute. Ordinary attributes need a preceding
		// startElement(...), since m_pendingAttrs is null otherwise. The TreeMap writes them
		// sorted by name, and a repeated name keeps its last value.
		if (m_pendingElement == null && name.startsWith("xmlns") //$NON-NLS-1$
				&& (name.length() == 5 || name.charAt(5) == ':')) {
			// Exactly "xmlns" declares the default namespace; otherwise the prefix follows the
			// colon at index 5.
			if (name.length() == 5) m_writer.writeNamespace(null,value);
			else m_writer.writeNamespace(name.substring(6),value);
		} else m_pendingAttrs.put(name,value);
	} // attribute(String,String)
	
	/**
	 * Bind the default namespace to the URI and, if a prefix is given, the
	 * prefix to the URI as well. The document is started if needed.
	 *
	 * @param prefix Namespace prefix
	 * @param uri Namespace URI
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void namespace(String prefix, String uri) throws XMLStreamException {
		startDocument();
		// The URI becomes the default namespace even when a prefix is given as well.
		m_writer.setDefaultNamespace(uri);
		// An empty prefix counts as none.
		if (prefix != null && prefix.length() > 0)
		    m_writer.setPrefix(prefix,uri);
	} // namespace(String, String)
	
	/**
	 * Write a DOCTYPE declaration.
	 *
	 * @param name DOCTYPE name
	 * @param publicId Public Id
	 * @param systemId System Id
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void dtd(
					String name,
					String publicId,
					String systemId)
	throws XMLStreamException {
		// This is a capacity estimate: "<!DOCTYPE " plus ">" is 11 characters, and each quoted id
		// adds 10. For name "html" and system id "a.dtd", 4+11 plus 5+10 gives 30, exactly the
		// length of <!DOCTYPE html SYSTEM "a.dtd">.
		int size = name.length() + 11;

		if (publicId != null && publicId.length() > 0)
		    size += publicId.length() + 10;
		if (systemId != null && systemId.length() > 0)
		    size += systemId.length() + 10;

		StrBuilder sb = new StrBuilder(size);

		sb.append("<!DOCTYPE "); //$NON-NLS-1$
		sb.append(name);
		if (publicId != null && publicId.length() > 0) {
			sb.append(" PUBLIC \""); //$NON-NLS-1$
			sb.append(publicId);
			sb.append('"');
		}
		if (systemId != null && systemId.length() > 0) {
			// The SYSTEM keyword is written only without a public id, because after PUBLIC the
			// system literal follows directly.
			if (publicId == null || publicId.length() == 0)
			    sb.append(" SYSTEM"); //$NON-NLS-1$
			sb.append(" \""); //$NON-NLS-1$
			sb.append(systemId);
			sb.append('"');
		}
		sb.append('>');
		startDocument();
		m_writer.writeDTD(sb.toString());
	} // dtd(String,String,String)
	
	/**
	 * Write an element.
	 *
	 * @param name XML element name
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void startElement(String name) throws XMLStreamException {
		flushPending();
		// Depth counts the element while it is still pending, so size() already includes it.
		m_depth++;
		m_pendingElement = name;
		// Each element gets a fresh map, which attribute(...) fills until the start is written.
		m_pendingAttrs = new TreeMap<String, String>();
	} // startElement(String)
	
	/**
	 * Write an element.
	 *
	 * @param uri Element's namespace URI
	 * @param localName Element's localname
	 * @param qName Element's qualified name
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void startElement(
							String uri,
							String localName,
							String qName)
	throws XMLStreamException {
		flushPending();
		m_depth++;
		// Only the qualified name is used; uri and localName are ignored.
		m_pendingElement = qName;
		m_pendingAttrs = new TreeMap<String, String>();
	} // startElement(String, String, String)
	
	private void flushPending() throws XMLStreamException {
		if (m_pendingElement == null) return;

		// The document declaration must come before the first start tag.
		startDocument();
		m_writer.writeStartElement(m_pendingElement);

		Iterator<Map.Entry<String, String>> t = m_pendingAttrs.entrySet().iterator();

		while (t.hasNext()) {
			Map.Entry<String,String> attrEntry = t.next();
			String p = attrEntry.getKey();
			String n = attrEntry.getValue();

			if (p.startsWith("xmlns") && (p.length() == 5 || p.charAt(5) == ':')) //$NON-NLS-1$
			    m_writer.writeNamespace(p.length() == 5 ? null : p.substring(6),n);
			else m_writer.writeAttribute(p,n);
		} // for each attribute

		// Clearing both makes a second call a no-op until the next startElement(...).
		m_pendingElement = null;
		m_pendingAttrs = null;
	} // flushPending()
	
	/**
	 * Close an open element. If any element was pending its name was queued. The
	 * element is opened and closed now. Otherwise, the current element is closed.
	 *
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void endElement() throws XMLStreamException {
		flushPending();
		// A pending start is written just before this, so an element with no content is opened and
		// closed here.
		m_writer.writeEndElement();
		m_depth--;
	} // endElement()
	
	/**
	 * Obtain the number of pending output frames.
	 *
	 * @return Number of pending frames
	 */
	public int size() {
		return m_depth;
	} // size()
	
	/**
	 * Close the output by the specified number of elements (a pop).
	 *
	 * @param pop Number of frames to pop
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void pop(int pop) throws XMLStreamException {
		while (pop-- > 0) endElement();
	} // pop(int)
	
	/**
	 * Close the output to an indicated frame.
	 *
	 * @param remain Number of remaining frames to leave open
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void leave(int remain) throws XMLStreamException {
		while (m_depth > remain) endElement();
	} // leave(int)
	
	/**
	 * Write a sequence of characters. Any pending element start is written
	 * first.
	 *
	 * @param text Character sequence
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void characters(CharSequence text) throws XMLStreamException {
		flushPending();
		// This covers text written before any element, when flushPending() had nothing to write
		// and so did not start the document.
		startDocument();
		m_writer.writeCharacters(text.toString());
	} // characters(CharSequence)
	
	/**
	 * Write a sequence of characters. Any pending element start is written
	 * first.
	 *
	 * @param text Character sequence
	 * @param offset Starting offset in the sequence
	 * @param length Length from offset to write
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void characters(
						char[] text,
						int offset,
						int length)
	throws XMLStreamException {
		flushPending();
		startDocument();
		m_writer.writeCharacters(text,offset,length);
	} // characters(char[], int, int)
	
	/**
	 * Write a processing instruction.
	 *
	 * @param target Target name
	 * @param data PI data
	 * @exception XMLStreamException Pass-through exception or complete failure
	 */
	public void processingInstruction(
									String target,
									String data)
	throws XMLStreamException {
		flushPending();
		startDocument();
		m_writer.writeProcessingInstruction(target,data);
	} // processingInstruction(String,String)
	
	/**
	 * Set the encoding declared when the document is started.
	 *
	 * @param charset Output encoding
	 */
	public void encoding(String charset) {
		// The encoding is used only if set before the document starts. Null keeps the version-only
		// declaration.
		m_encoding = charset;
	} // encoding(String)
	
	/**
	 * Set the XML version declared when the document is started.
	 *
	 * @param version Output version
	 */
	public void version(String version) { m_version = version; }
	
	/**
	 * Not supported
	 *
	 * @param bom Characters read to find encoding
	 * @exception RuntimeException Method not supported
	 */
	public void bom(boolean bom) { throw unimplemented("bom"); }
	
	/**
	 * Ignored
	 *
	 * @param nt NameTable
	 */
	public void nametable(XNameTable nt) { }
	
}

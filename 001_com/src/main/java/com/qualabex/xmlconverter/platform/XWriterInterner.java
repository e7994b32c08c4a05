package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.interfaces.XWriter;

import javax.xml.transform.Result;

/**
 * Intern the names passed to a subordinate XWriter when a
 * nametable is attached. All calls are passed through.
 */
public class XWriterInterner implements XWriter {
	/**
	 * Attach an XWriterInterner to an XWriter instance whose
	 * downstream strings are interned to the same nametable.
	 *
	 * @param xw Subordinate writer
	 * @param nt Attached nametable
	 */
	public XWriterInterner(XWriter xw, XNameTable nt) {
		// A null nt makes every call a plain pass-through until nametable(...) is called. The
		// constructor does not attach nt to xw; only nametable(...) does.
		m_xw = xw;
		m_nt = nt;
	} // XWriterInterner(XWriter, XNameTable)
	
	private XNameTable m_nt;

	private XWriter m_xw;

	/**
	 * Pass an attribute with its name interned.
	 *
	 * @param name Attribute name
	 * @param value Attribute value
	 * @exception Exception Pass-through failure
	 */
	public void attribute(String name, String value) throws Exception {
		// Only names are interned. Attribute values, character data and PI data pass unchanged.
		if (m_nt == null) m_xw.attribute(name,value);
		else m_xw.attribute(m_nt.internString(name),value);
	} // attribute(String,String)
	
	/**
	 * * Pass through
	 *
	 * @param bom Characters read to find encoding<br>
	 */
	public void bom(boolean bom) { m_xw.bom(bom); }
	
	/**
	 * * Pass a sequence of characters through.
	 *
	 * @param text Character array
	 * @param offset Start offset into the array
	 * @param length Length from offset
	 * @exception Exception Pass-through failure
	 */
	public void characters(char[] text, int offset, int length)
	throws Exception {
		m_xw.characters(text,offset,length);
	} // characters(char[], int, int)
	
	/**
	 * * Pass a sequence of characters through.
	 *
	 * @param text Character sequence
	 * @exception Exception Pass-through failure
	 */
	public void characters(CharSequence text) throws Exception {
		m_xw.characters(text);
	} // characters(CharSequence)
	
	/**
	 * * Pass a comment through.
	 *
	 * @param text Comment text
	 * @exception Exception Pass-through failure
	 */
	public void comment(String text) throws Exception {
		m_xw.comment(text);
	} // comment(String)
	
	/**
	 * * Pass a document type declaration with its name and identifiers
	 * interned.
	 *
	 * @param name DTD name
	 * @param publicId Full or partial public identifier
	 * @param systemId System identifier
	 * @exception Exception Pass-through failure
	 */
	public void dtd(String name, String publicId, String systemId)
	throws Exception {
		// All three strings are interned here, including the public and system ids.
		if (m_nt == null) {
			m_xw.dtd(name,publicId,systemId);
		} else m_xw.dtd(m_nt.internString(name),
					m_nt.internString(publicId),
					m_nt.internString(systemId));
	} // dtd(String,String,String)
	
	/**
	 * * Pass the output encoding through.
	 *
	 * @param charset Output encoding
	 * @exception Exception Pass-through failure
	 */
	public void encoding(String charset) throws Exception {
		m_xw.encoding(charset);
	} // encoding(String)
	
	/**
	 * * End the current element.
	 *
	 * @exception Exception Pass-through failure
	 */
	public void endElement() throws Exception {
		m_xw.endElement();
	} // endElement()
	
	/**
	 * * This method signals the end of the destination stream
	 * and may be invoked when there is no containing context.
	 *
	 * @exception Exception Pass-through failure
	 */
	public void endStream() throws Exception {
		m_xw.endStream();
	} // endStream()
	
	/**
	 * * Flush any pending data written to the output stream.
	 */
	public void flush() throws Exception {
		m_xw.flush();
	} // flush()
	
	/**
	 * * Obtain the opaque user result with which the state may recover
	 * the instance.
	 *
	 * @return Any attached user result
	 */
	public Result getUserResult() {
		return m_xw.getUserResult();
	} // getUserResult()
	
	/**
	 * * Pass the indent property through.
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
					String newline) {
		m_xw.indent(lines,count,character,newline);
	} // indent(boolean, int, char, String)
	
	/**
	 * * Close output to the given size.
	 *
	 * @param remain Remaining size in the output
	 * @exception Exception Pass-through failure
	 */
	public void leave(int remain) throws Exception {
		m_xw.leave(remain);
	} // leave(int)
	
	/**
	 * * Pass a namespace context with its prefix and URI interned.
	 *
	 * @param prefix Prefix mapped to namespace
	 * @param uri Namespace universal resource indicator
	 */
	public void namespace(String prefix, String uri) throws Exception {
		// The prefix and URI are interned into the same table the subordinate writer uses, so
		// equal strings are shared with the names it interns.
		if (m_nt == null) {
			m_xw.namespace(prefix,uri);
		} else m_xw.namespace(m_nt.internString(prefix),m_nt.internString(uri));
	} // namespace(String,String)
	
	/**
	 * * Attach the intern pool to store common Strings, here and in the
	 * subordinate writer.
	 *
	 * @param nt NameTable
	 */
	public void nametable(XNameTable nt) {
		// The table is set here and downstream, so both layers intern into one table and equal
		// names resolve to one instance.
		m_nt = nt;
		m_xw.nametable(nt);
	} // nametable(XNameTable)
	
	/**
	 * * Pass a notation declaration through.
	 *
	 * @param name Notation name
	 * @param publicId Notation public id
	 * @param systemId Notation system id
	 * @exception Exception Pass-through failure
	 */
	public void notation(String name, String publicId, String systemId)
	throws Exception {
		m_xw.notation(name,publicId,systemId);
	} // notation(String,String,String)
	
	/**
	 * * Pop the given number of frames from the stack and close any other
	 * open contexts as closures to the stream.
	 *
	 * @param pop Number of elements to pop
	 * @exception Exception Pass-through failure
	 */
	public void pop(int pop) throws Exception {
		m_xw.pop(pop);
	} // pop(int)
	
	/**
	 * * Write a Processing Instruction.
	 *
	 * @param target PI target
	 * @param data PI data
	 * @exception Exception Pass-through failure
	 */
	public void processingInstruction(String target, String data)
	throws Exception {
		// Only the target is interned; data is passed as given.
		if (m_nt == null) {
			m_xw.processingInstruction(target,data);
		} else m_xw.processingInstruction(m_nt.internString(target),data);
	} // processingInstruction(String,String)
	
	/**
	 * * Attach a result with which the state may recover the instance
	 *
	 * @param userResult Any attached user result
	 */
	public void setUserResult(Result userResult) {
		m_xw.setUserResult(userResult);
	} // setUserResult(Result)
	
	/**
	 * * Obtain the number of pending output frames.
	 *
	 * @return Number of pending frames
	 */
	public int size() {
		return m_xw.size();
	} // size()
	
	/**
	 * * Write an element start with its names interned.
	 *
	 * @param uri The element's namespace
	 * @param localName The element's localname
	 * @param qName The element's qualified name
	 * @exception Exception Pass-through failure
	 */
	public void startElement(String uri, String localName, String qName)
	throws Exception {
		// With a table attached, all three names are interned, not only the qualified name.
		if (m_nt == null) {
			m_xw.startElement(uri,localName,qName);
		} else m_xw.startElement(m_nt.internString(uri),
					m_nt.internString(localName),
					m_nt.internString(qName));
	} // startElement(String,String,String)
	
	/**
	 * * Write an element start with its name interned.
	 *
	 * @param name The qualified element name
	 * @exception Exception Pass-through failure
	 */
	public void startElement(String name) throws Exception {
		if (m_nt == null) m_xw.startElement(name);
		else m_xw.startElement(m_nt.internString(name));
	} // startElement(String)
	
	/**
	 * * Pass the output version through.
	 *
	 * @param version Output version
	 */
	public void version(String version) throws Exception {
		m_xw.version(version);
	} // version(String)
	
}

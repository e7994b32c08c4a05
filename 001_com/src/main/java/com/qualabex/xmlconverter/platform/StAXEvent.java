package com.qualabex.xmlconverter.platform;

import java.util.ArrayList;
import java.util.Map;

/**
 * One StAX event as queued by {@link XWriter2XMLStreamReader} and as a stack frame of
 * {@link XMLStreamWriter2XHandler}: its type from XMLStreamConstants, a name (element name or PI
 * target), a value (text or PI data), the attributes of a start element in write order, and the
 * namespace declarations made on it.
 */
public class StAXEvent {
	/**
	 * * Create an event without a name.
	 *
	 * @param type Event type
	 */
	public StAXEvent(int type) {
		m_type = type;
	} // StAXEvent(int)
	
	/**
	 * * Create a named event.
	 *
	 * @param type Event type
	 * @param name Element name or PI target
	 */
	public StAXEvent(int type, String name) {
		m_type = type;
		m_name = name;
	} // StAXEvent(int, String)
	
	private int m_type;

	private String m_name = null;

	private String m_value = null;

	private Map<String, String> m_attrs = null; // Attributes by qualified name, or null

	private ArrayList<String> m_prefixes = null; // Declared prefixes, or null

	private ArrayList<String> m_uris = null; // URIs of the declared prefixes

	/**
	 * Whitespace classification of the value: 0 until tested, then
	 * XWriter2XMLStreamReader.CHARS_WHITESPACE or CHARS_NONSPACE.
	 */
	private int m_space = XWriter2XMLStreamReader.CHARS_UNTESTED;

	/**
	 * Failure carried by an event of the reader's EXCEPTION type. No present writer queues such
	 * an event, so it stays null.
	 */
	private Throwable m_exception = null;

	/**
	 * * Obtain the event type.
	 *
	 * @return Event type
	 */
	public int type() {
		return m_type;
	} // type()
	
	/**
	 * * Obtain the name.
	 *
	 * @return Element name, PI target or null
	 */
	public String name() {
		return m_name;
	} // name()
	
	/**
	 * * Obtain the value.
	 *
	 * @return Text, PI data or null
	 */
	public String value() {
		return m_value;
	} // value()
	
	/**
	 * * Set the value. A text that changes must be classified again.
	 *
	 * @param value Text or PI data
	 */
	public void value(String value) {
		m_value = value;
		m_space = XWriter2XMLStreamReader.CHARS_UNTESTED;
	} // value(String)
	
	/**
	 * * Obtain the attributes.
	 *
	 * @return Attribute values by qualified name, or null when none were set
	 */
	public Map<String, String> attrs() {
		return m_attrs;
	} // attrs()
	
	/**
	 * * Attach the attribute map, which the caller then fills.
	 *
	 * @param attrs Attribute values by qualified name
	 */
	public void attrs(Map<String, String> attrs) {
		m_attrs = attrs;
	} // attrs(Map)
	
	/**
	 * * Declare a namespace prefix on this event. Declaring a prefix again
	 * rebinds it in place.
	 *
	 * @param prefix Prefix, "" for the default namespace
	 * @param uri Namespace URI
	 */
	public void addNamespace(String prefix, String uri) {
		if (m_prefixes == null) {
			m_prefixes = new ArrayList<String>(2);
			m_uris = new ArrayList<String>(2);
		}
		int i = m_prefixes.indexOf(prefix);

		if (i >= 0) {
			m_uris.set(i,uri);
		} else {
			m_prefixes.add(prefix);
			m_uris.add(uri);
		}
	} // addNamespace(String, String)
	
	/**
	 * * Obtain the number of namespace declarations.
	 *
	 * @return Number of declared prefixes
	 */
	public int getNamespaceCount() {
		return m_prefixes == null ? 0 : m_prefixes.size();
	} // getNamespaceCount()
	
	/**
	 * * Obtain a declared prefix.
	 *
	 * @param index Declaration index
	 * @return Prefix, "" for the default namespace
	 */
	public String getNamespacePrefix(int index) {
		return m_prefixes.get(index);
	} // getNamespacePrefix(int)
	
	/**
	 * * Obtain the URI of a declared prefix.
	 *
	 * @param index Declaration index
	 * @return Namespace URI
	 */
	public String getNamespaceURI(int index) {
		return m_uris.get(index);
	} // getNamespaceURI(int)
	
	/**
	 * * Obtain the whitespace classification of the value.
	 *
	 * @return 0 if untested, else CHARS_WHITESPACE or CHARS_NONSPACE
	 */
	public int space() {
		return m_space;
	} // space()
	
	/**
	 * * Classify the value as whitespace only or not.
	 */
	public void testForWhitespace() {
		m_space = m_value == null || XWriter2XMLStreamReader.hasWhitespace(m_value)
				  ? XWriter2XMLStreamReader.CHARS_WHITESPACE
				  : XWriter2XMLStreamReader.CHARS_NONSPACE;
	} // testForWhitespace()
	
	/**
	 * * Obtain the failure carried by the event.
	 *
	 * @return Failure or null
	 */
	public Throwable exception() {
		return m_exception;
	} // exception()
	
}

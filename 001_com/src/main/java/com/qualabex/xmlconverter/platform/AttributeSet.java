package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.utilities.Is;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

/**
 * Implementation of the <code>org.xml.sax.Attributes</code> interface.
 * 
 *
 */
public class AttributeSet implements Attributes{

	private XNameTable m_nt;
	private String m_pre;
	private String m_uri;
	
	/**
	 * All attributes constructor.
	 * @param prefix The attributes namespace prefix.
	 * @param nsUri The attributes namespace URI.
	 * @param nt The string name table.
	 */
	public AttributeSet(String prefix, String nsUri, XNameTable nt){
		m_uri   = (nsUri == null ||  nsUri.length() == 0) ? "": nsUri;
		// An absent or empty prefix is stored as "", so later code can test its length without a
		// null check.
		m_pre   = (m_uri == null || prefix == null || prefix.length() == 0) ?  "": prefix;
		m_nt    = nt;
	}
	
	private static final String XSD_NAMESPACE   = "http://www.w3.org/2001/XMLSchema";
	private static final String XSI_NAMESPACE   = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XML_NAMESPACE   = "http://www.w3.org/XML/1998/namespace";
	private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
	
	
	/**
	 * These five lists run in parallel: index i in each describes the same attribute, so every add
	 * and clear must touch all five or the getters fall out of step.
	 */
	private ArrayList<String> m_local  = new ArrayList<String>(10);
	private ArrayList<String> m_qname  = new ArrayList<String>(10);
	private ArrayList<String> m_value  = new ArrayList<String>(10);
	private ArrayList<String> m_ns     = new ArrayList<String>(10);
	private ArrayList<String> m_prefix = new ArrayList<String>(10);
	
	/**
	 * Adds an attribute to the set.
	 * @param name The qualified name of the attribute.
	 * @param value The value of the attribute.

	 */
	public void addAttribute(String name, String value){
		addAttribute(name, value, "");
	}
	
	/**
	 * Adds an attribute to the set.
	 * @param name The qualified name of the attribute.
	 * @param value The vale of the attribute.
	 * @param ns The namespace of the attribute.
	 */
	public void addAttribute(final String name, final String value, String ns){
		int colon = name.indexOf(':');
		m_value.add(value);
		// An unprefixed name takes the set's own prefix in its qualified name and prefix entry,
		// e.g. set prefix "p" and name "id" give "p:id".
		if (colon == -1){
			m_local.add(name);
			if(m_pre.length() == 0){
				m_qname.add(name);
			}else{
				String newly=m_pre + ':'+name;
				if (m_nt != null) newly=m_nt.internString(newly);
				m_qname.add(newly);
			}
			m_prefix.add(m_pre);
						
		}else{
			String newly=name.substring(colon+1);
			if (m_nt != null) newly=m_nt.internString(newly);
			m_local.add(newly);
			m_qname.add(name);
			String prefix=name.substring(0,colon);
			if (m_nt != null) prefix=m_nt.internString(prefix);
			m_prefix.add(prefix);
			// The "xml" prefix always maps to the XML namespace, even when a different ns was
			// passed in.
			if (prefix.equals("xml")){
				ns = XML_NAMESPACE;
			}else if(ns == null || ns.length() == 0){
				// An empty ns becomes null so that a well-known prefix can supply its namespace;
				// any other prefix falls back to the set's URI below.
				ns = null;
				if (prefix.equals("xs") || prefix.equals("xsd")){
					ns = XSD_NAMESPACE;
				}else if(prefix.equals("xsi")){
					ns = XSI_NAMESPACE;
				}else if(prefix.equals("xmlns")){
					ns = XMLNS_NAMESPACE;
				}
			}
		}
		// Only null falls back to the set's URI; an unprefixed name added with ns "" keeps "" as
		// its namespace.
		m_ns.add(ns == null ? this.m_uri: ns);
	}
	
	
	/**
	 * Clear and reset the attributes set.
	 */
	public void reset(){
		m_qname.clear();
		m_value.clear();
		m_prefix.clear();
		m_local.clear();
		m_ns.clear();
	}

	/**
	 * Get the number of attributes in the list.
	 * see org.xml.sax.Attributes#getLength()
	 */
	@Override
	public int getLength() {
		return m_qname.size();
	}

	/**
	 * see org.xml.sax.Attributes#getURI(int)
	 */
	@Override
	public String getURI(int index) {
		// Out-of-range indexes return null rather than throwing, as the SAX Attributes contract
		// expects.
		if(index < 0 || index >= m_qname.size())return null;
		return m_ns.get(index);

	}

	/**
	 * see org.xml.sax.Attributes#getLocalName(int)
	 */
	@Override
	public String getLocalName(int index) {
		if(index < 0 || index >= m_qname.size())return null;
		return m_local.get(index);
	}

	/**
	 * see org.xml.sax.Attributes#getQName(int)
	 */
	@Override
	public String getQName(int index) {
		if(index < 0 || index >= m_qname.size())return null;
		return m_qname.get(index);
	}

	/**
	 * Get the attribute as an instance of <code>javax.xml.namespace.QName</code>.
	 * @param index of the attribute to get.
	 * @return The qualified name of the attribute.
	 */
	public QName getAsQName(int index) {

		// Unlike the SAX getters, this has no range check, so a bad index throws
		// IndexOutOfBoundsException.
		return new QName(m_ns.get(index), m_local.get(index), m_prefix.get(index));
	}
	
	/**
	 * Get the prefix of the attribute.
	 * @param index of the attribute.
	 * @return the attribute prefix.
	 */
	public String getPrefix(int index){
		return m_prefix.get(index);
	}

	/**
	 * see org.xml.sax.Attributes#getType(int)
	 */
	@Override
	public String getType(int index) {
		if(index < 0 || index >= m_qname.size())return null;
		// Every attribute is reported with type CDATA.
		return "CDATA"; //$NON-NLS-1$
	}

	/**
	 * see org.xml.sax.Attributes#getValue(int)
	 */
	@Override
	public String getValue(int index) {
		if(index < 0 || index >= m_qname.size())return null;
		return m_value.get(index);
	}

	/**
	 * see org.xml.sax.Attributes#getIndex(java.lang.String, java.lang.String)
	 */
	@Override
	public int getIndex(String uri, String localName) {
	
		// A null URI, and a null stored namespace, are both matched as the empty namespace.
		if(uri == null)uri="";
		for (int i = 0; i < m_qname.size(); i++) {
			// The first match wins, so with duplicate names the lowest index is returned.
			if (m_local.get(i).equals(localName)){
				String ns=m_ns.get(i) == null? "": m_ns.get(i);
				if ( ns.equals(uri)){
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * see org.xml.sax.Attributes#getIndex(java.lang.String)
	 */
	@Override
	public int getIndex(String qName) {

		for (int i = 0; i < m_qname.size(); i++) {
			if (m_qname.get(i).equals(qName)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * see org.xml.sax.Attributes#getType(java.lang.String, java.lang.String)
	 */
	@Override
	public String getType(String uri, String localName) {
		return getIndex(uri, localName) == -1 ? null : "CDATA"; //$NON-NLS-1$
	}

	/**
	 * see org.xml.sax.Attributes#getType(java.lang.String)
	 */
	@Override
	public String getType(String qName) {
		return getIndex(qName) == -1 ? null : "CDATA";  //$NON-NLS-1$
	}

	/**
	 * see org.xml.sax.Attributes#getValue(java.lang.String, java.lang.String)
	 */
	@Override
	public String getValue(String uri, String localName) {
		int i=getIndex(uri, localName);
		return i == -1 ? null : m_value.get(i);
	}

	/**
	 * see org.xml.sax.Attributes#getValue(java.lang.String)
	 */
	@Override
	public String getValue(String qName) {
		int i=getIndex(qName);
		return i == -1 ? null : m_value.get(i);
	}

	/**
	 * Return a string representation of the attributes.
	 * @return The string representation of the attributes.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		for (int i = 0; i < m_local.size(); i++) {

			if(i > 0)sb.append(", ");
			if (!Is.isEmpty(m_prefix.get(i))){
				sb.append(m_prefix.get(i)).append(':');
			}
			sb.append(m_local.get(i)).append('=');
			if(m_value.get(i)!=null){
				// "&" is escaped before the quote so the "&" in "&quot;" is not escaped again,
				// e.g. a"b&c becomes "a&quot;b&amp;c". A null value prints as a bare name=.
				sb.append('"').append(m_value.get(i).replace("&", "&amp;").replace("\"", "&quot;")).append('"');
			}
		}
		sb.append('}');
		return sb.toString();
	}
}

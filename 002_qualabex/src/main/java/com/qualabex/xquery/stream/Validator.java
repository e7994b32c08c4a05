/*
 * Static checks on a reader's current start-element, attribute, PI or comment event, each throwing
 * an XQueryException with a message code when a name or content breaks XML rules. Each method
 * asserts the event type and reads through the reader's getters, which report no namespace and no
 * prefix as null. Names and prefixes are checked as NCNames by the shared XML 1.0 name checker.
 */
package com.qualabex.xquery.stream;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.saxon.om.Name10Checker;
import com.qualabex.xquery.saxon.om.NameChecker;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;

public class Validator {

	/**
	 * One shared checker instance serves every validation call.
	 */
	private static NameChecker nameChecker = Name10Checker.getInstance();

	private Validator() {
	}
	
	public static void validateStartElement (XQueryStreamReader xqsr) throws XQueryException {

		assert xqsr.getEventType() == 1;

		String ns = xqsr.getNamespaceURI();
		String ln = xqsr.getLocalName();
		String pr = xqsr.getPrefix();

		// A null prefix (default namespace) passes, as checkNCName skips null.
		checkNCName(ln, "STR0002"); 
		checkNCName(pr, "STR0003"); 

		// A prefix is only allowed when the name has a namespace.
		if (pr != null && ns == null)
			throw new XQueryException("STR0010", XQXMLMessage.Messages, new String[] { pr });

		int attributeCount = xqsr.getAttributeCount();
		// Keys of attributes already seen on this element, used to find duplicates.
		HashSet hs = new HashSet();
		
		for( int i=0; i<attributeCount; i++) {

			ns = xqsr.getAttributeNamespace(i);
			ln = xqsr.getAttributeLocalName(i);
			pr = xqsr.getAttributePrefix(i);

			checkNCName(ln, "STR0002"); 
			checkNCName(pr, "STR0003"); 

			if (pr != null && ns == null)
				throw new XQueryException("STR0010", XQXMLMessage.Messages, new String[] { pr });

			// An unqualified attribute named xmlns, or any attribute in the xmlns namespace, is a
			// namespace declaration and is rejected.
			if (ns == null) {
				if ("xmlns".equals(ln)) 
				throw new XQueryException("STR0005", XQXMLMessage.Messages, tripleToString(ln, pr, ns));
			}
			else {
				if ("http://www.w3.org/2000/xmlns/".equals(ns)) 
					throw new XQueryException("STR0005", XQXMLMessage.Messages, tripleToString(ln, pr, ns));
			}

			// Duplicates are found by namespace plus local name, with no-namespace names keyed by
			// local name alone; {urn:x}b is keyed as "{urn:x}b".
			if (ns == null) {
				if (hs.add(ln) == false) 
					throw new XQueryException("STR0001", XQXMLMessage.Messages, tripleToString(ln, pr, ns));
			}
			else {
				if (hs.add("{" + ns + "}" + ln) == false) 
					throw new XQueryException("STR0001", XQXMLMessage.Messages, tripleToString(ln, pr, ns));
			}
		}
	}

	public static void validateAttribute (XQueryStreamReader xqsr) throws XQueryException {

		assert xqsr.getEventType() == 10;

		String ns = xqsr.getAttributeNamespace(0);
		String ln = xqsr.getAttributeLocalName(0);
		String pr = xqsr.getAttributePrefix(0);

		checkNCName(ln, "STR0002"); 
		checkNCName(pr, "STR0003"); 

		if (pr != null && ns == null)
			throw new XQueryException("STR0010", XQXMLMessage.Messages, new String[] { pr });

		if (ns == null) {
			if ("xmlns".equals(ln)) 
			throw new XQueryException("STR0005", XQXMLMessage.Messages, tripleToString(ln, pr, ns));
		}
		else {
			if ("http://www.w3.org/2000/xmlns/".equals(ns)) 
				throw new XQueryException("STR0005", XQXMLMessage.Messages, tripleToString(ln, pr, ns));
		}
	}

	public static void validateProcessingInstruction (XQueryStreamReader xqsr) throws XQueryException {
		
		assert xqsr.getEventType() == 3;

		String target = xqsr.getPITarget();
		String data = xqsr.getPIData();
		
		checkNCName(target, "STR0007");

		// The target is compared case-insensitively, so "xml", "Xml" and "XML" are all rejected.
		if (target.equalsIgnoreCase("XML"))
			throw new XQueryException("STR0008", XQXMLMessage.Messages);
		
		// Data containing "?>" would end the instruction early.
		if (data != null && (data.indexOf("?>") != -1))
			throw new XQueryException("STR0009", XQXMLMessage.Messages, new String[] { data });
	}

	public static void validateComment (XQueryStreamReader xqsr) throws XQueryException {

		assert xqsr.getEventType() == 5;

		String value = xqsr.getText();
		
		// Comment text may not hold "--"; a trailing '-' is also rejected, since "a-" followed by
		// the closing "-->" would give "a--->".
		if (value.indexOf("--") != -1)
			throw new XQueryException("STR0011", XQXMLMessage.Messages, new String[] { value });

		if (value.length() > 0 && value.charAt(value.length() - 1) == '-')
			throw new XQueryException("STR0011", XQXMLMessage.Messages, new String[] { value });
	}

	/**
	 * A null name passes unchecked.
	 */
	private static void checkNCName(String ncName, String errorMsg) throws XQueryException {
		if (ncName != null && !nameChecker.isValidNCName(ncName))
			throw new XQueryException(errorMsg, XQXMLMessage.Messages, new String[] { ncName });
	}

	/**
	 * Builds a readable name, e.g. local "b", prefix "p", URI "urn:x" gives "{urn:x}p:b".
	 */
	private static String tripleToString(String localName, String prefix, String uri) {
		assert localName != null;
		StringBuffer result = new StringBuffer();
		if (uri != null) { result.append("{"); result.append(uri); result.append("}"); }
		if (prefix != null) { result.append(prefix); result.append(":"); }
		result.append(localName);
		return result.toString();
	}
}

/*
 * Builds a streaming XML view of LDAP search results. The document has one root element "ldap"
 * that carries the search URL in a "url" attribute. Its content is produced lazily from the naming
 * enumeration rather than collected up front. createEllefenStAXSource wraps the reader from
 * createXMLStreamReader in a StAXSource and also stores the system id on that source.
 */
package com.qualabex.xquery.ldap;

import com.qualabex.xquery.StAXSource;
import com.qualabex.xquery.vstax.DocumentContext;
import com.qualabex.xquery.vstax.EndDocument;
import com.qualabex.xquery.vstax.EndElement;
import com.qualabex.xquery.vstax.IteratingXMLStreamReader;
import com.qualabex.xquery.vstax.LocationImpl;
import com.qualabex.xquery.vstax.StartDocument;
import com.qualabex.xquery.vstax.StartElement;
import com.qualabex.xquery.vstax.XMLStreamReaderIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class LDAPFactory {		

	/**
	 * Takes the results of an LDAP search and creates a {@link StAXSource}
	 * wrapping them. 
	 */
	public static StAXSource createEllefenStAXSource(
			String systemId, 
			NamingEnumeration items,
			Map nameInterning)
			throws XMLStreamException 
	{				
		StAXSource source = new StAXSource(createXMLStreamReader(
				systemId,
				items,
				nameInterning));
		// The system id is set on the source as well as inside the reader's location, so consumers
		// of either one see the same URL.
		source.setSystemId(systemId);
		return source;
	}	
			
	/**
	 * Takes the results of an LDAP search and creates a {@link XMLStreamReader}
	 * wrapping them in an "ldap" root element.
	 */
	public static XMLStreamReader createXMLStreamReader(
			String systemId,			
			NamingEnumeration items,
			Map nameInterning)
			throws XMLStreamException
	{
		// Every event in the document shares this one context, whose location reports systemId.
		DocumentContext context = new DocumentContext(new LocationImpl(systemId));
		List events = new ArrayList();
		events.add(new StartDocument(context));
		StartElement rootElement = new StartElement(context, "ldap",
			new StartElement.AttributeContextImpl(Arrays.asList(new Object[] {"url", null, null, systemId})));
		events.add(rootElement);				
		// The whole result set sits in the event list as one nested reader. Its events are pulled
		// from the iterator one search result at a time, between the root's start and end.
		events.add(new IteratingXMLStreamReader(context, 
		    new NamingEnumerationObjectIterator(context, items, nameInterning)));
		events.add(new EndElement(rootElement));		
		events.add(new EndDocument(context));
		IteratingXMLStreamReader namingEnumerationObjectReader = 
			new IteratingXMLStreamReader(context, 
			    XMLStreamReaderIterator.iterator(events));
		// The reader is advanced one event before it is handed out.
		namingEnumerationObjectReader.next();
		return namingEnumerationObjectReader;
	}	

	/**
	 * No instances are made; only the static factories are used.
	 */
	private LDAPFactory() {}
}

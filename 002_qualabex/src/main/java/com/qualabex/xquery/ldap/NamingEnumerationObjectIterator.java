/*
 * Turns each entry of an LDAP search result into a small XML fragment, one fragment per call to
 * next. Each entry becomes an "item" element. Inside it, every attribute value gets its own child
 * element, named by the attribute id and holding the value's toString as text. Attribute ids are
 * interned through a map that the caller supplies and shares. All events are built against the
 * document context passed in.
 */
package com.qualabex.xquery.ldap;

import com.qualabex.xquery.vstax.DocumentContext;
import com.qualabex.xquery.vstax.EndElement;
import com.qualabex.xquery.vstax.IteratingXMLStreamReader;
import com.qualabex.xquery.vstax.StartElement;
import com.qualabex.xquery.vstax.Text;
import com.qualabex.xquery.vstax.XMLStreamReaderIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class NamingEnumerationObjectIterator extends XMLStreamReaderIterator {
	protected final DocumentContext context;
	private final NamingEnumeration neItems;
	private final Map nameInterning;
		
	public NamingEnumerationObjectIterator(
	    DocumentContext documentContext,  
	    NamingEnumeration neItems, 
	    Map nameInterning) 
	{
		context     = documentContext;
		this.neItems = neItems;
		this.nameInterning = nameInterning;
	}
	
	/**
	 * Consumes one entry of the enumeration per call and returns a reader over that entry's
	 * fragment.
	 */
	public XMLStreamReader next() throws XMLStreamException 
	{
		try {
			if (!this.neItems.hasMore()) {
				return null;
			}		
			Object next = this.neItems.next();
			// An entry that is not a SearchResult is still consumed, and it yields null just as an
			// exhausted enumeration does.
			if (!(next instanceof SearchResult)) {
				return null;
			}
			List events = new ArrayList();
			StartElement itemElement = new StartElement(this.context, "item");
			events.add(itemElement);			
			SearchResult sr = (SearchResult)next;
			Attributes srAttributes = sr.getAttributes();
			NamingEnumeration neAttributes = srAttributes.getAll();
			while (neAttributes.hasMore()) {
			    Attribute neAttribute = (Attribute)neAttributes.next();
			    String id = neAttribute.getID();
			    // The first result with id "cn" stores "cn"→"cn"; later results map their own "cn"
			    // string to that first instance.
			    String internId = (String)this.nameInterning.get(id);
			    if (internId == null) {
			        internId = id;
			        this.nameInterning.put(internId, internId);
			    }
			    NamingEnumeration neValues = neAttribute.getAll();
			    // A multi-valued attribute repeats its element, so mail with two values gives two
			    // mail elements in order. An attribute with no values produces no element.
			    while (neValues.hasMore()) {
			        String value = neValues.next().toString();
			        StartElement attrElement = new StartElement(this.context, internId);
			        events.add(attrElement);
			        events.add(new Text(this.context, value));
			        events.add(new EndElement(attrElement));
			    }
			}
			// An entry with only cn=A yields item, cn, text "A", end cn, end item.
			events.add(new EndElement(itemElement));
		    return new IteratingXMLStreamReader(this.context, 
			        XMLStreamReaderIterator.iterator(events));
		} catch (Exception e) {
			// Any failure, including a NamingException or a ClassCastException, surfaces as an
			// XMLStreamException.
			throw new XMLStreamException(e);
		}
	}

}

/*
 * Renders a DOM node and its descendants as indented text, one line per node, for logging.
 * serialize recurses depth first, indenting two spaces per level. An element's attributes print
 * one level deeper, right after the element's line and before its children, which sit at that same
 * depth. Node types outside the six handled cases print no line, but their children are still
 * visited at the next level.
 */
package com.qualabex.xquery.spy.xqj;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class SpyNode {
    
    public static String toString(Node n) {
    	StringBuffer sb = new StringBuffer();

    	serialize(sb, 0, n);
    	
    	return sb.toString();
    }
    
    private static void serialize(StringBuffer sb, int ident, Node n) {
    	if (n instanceof Document) {
    		ident(sb, ident);
    		sb.append("DOCUMENT\n");
    	} else if (n instanceof Element) {
    		Element e = (Element)n;
    		ident(sb, ident);
    		sb.append("ELEMENT ");
    		
    		String s = e.getPrefix();
    		// Prefix and namespace both print when non-empty, for example "ELEMENT p:{ns}item".
    		if (s != null && s.length() > 0) {
    			sb.append(s + ":");
    		}
    		
    		s = e.getNamespaceURI();
    		if (s != null && s.length() > 0) {
    			sb.append("{" + e.getNamespaceURI() +"}");
    		}
    		
    		String localName = e.getLocalName();
    		// DOM gives a null local name for nodes built with non-namespace methods, so the node
    		// name is used instead.
    		if (localName == null) {
    			localName = e.getNodeName();
    		}
    		
    		sb.append(localName + "\n");
    		
    		// Attributes print at one level deeper. The decrement restores the level before the
    		// shared child loop below raises it again.
    		ident++;
    		NamedNodeMap nnm = e.getAttributes();
    		for (int i = 0; i < nnm.getLength(); i++) {
    			serialize(sb, ident, nnm.item(i));
    		}        	
    		ident--;
    	} else if (n instanceof Attr) {
    		ident(sb, ident);
   			
    		String s = n.getPrefix();
    		if (s != null && s.length() > 0) {
    			sb.append(s + ":");
    		}
    		
    		s = n.getNamespaceURI();
    		if (s != null && s.length() > 0) {
    			sb.append("{" + n.getNamespaceURI() +"}");
    		}
    		
    		String localName = n.getLocalName();
    		if (localName == null) {
    			localName = n.getNodeName();
    		}

    		sb.append(localName + " = \"" + n.getNodeValue() + "\"\n");
    	} else if (n instanceof Text) {
    		ident(sb, ident);
    		sb.append("CHARACTERS = \"" + n.getNodeValue() + "\"\n");
    	} else if (n instanceof ProcessingInstruction) {
    		ident(sb, ident);
    		sb.append("PROCESSING_INSTRUCTION " + n.getNodeName() + " = \"" + n.getNodeValue() + "\"\n");
    	} else if (n instanceof Comment) {
    		ident(sb, ident);
    		sb.append("COMMENT = \"" + n.getNodeValue() + "\"\n");
    	}

    	ident++;
    	// Attribute children are skipped because the attribute value is already printed on its own
    	// line.
    	if (!(n instanceof Attr)) {
    		NodeList nl = n.getChildNodes();
    		for (int i = 0; i < nl.getLength(); i++) {
    			serialize(sb, ident, nl.item(i));
    		}        	    	
    	}
    	ident--;
    }
    
    private static void ident(StringBuffer sb, int ident) {
    	// Two spaces per level, so level 3 gives 6 spaces.
    	for (int i = 0; i < (ident * 2); i++) {
    		sb.append(' ');
    	}
    }
}

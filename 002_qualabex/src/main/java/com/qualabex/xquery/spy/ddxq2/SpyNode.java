/*
 * Renders a DOM node and its subtree as indented text, one line per node and two spaces per
 * nesting level. Logger uses it for Node arguments when logDOM is on. toString starts a
 * depth-first walk at level 0. serialize writes a line for documents, elements, attributes, text,
 * processing instructions and comments, then visits an element's attributes and each node's
 * children one level deeper.
 */
package com.qualabex.xquery.spy.ddxq2;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/** Utility class for printing DOM trees as indented text */
public class SpyNode {
    public static String toString(Node node) {
        StringBuffer buffer = new StringBuffer();
        serialize(buffer, 0, node);
        return buffer.toString();
    }
    
    /** Recursively appends a description of the node and its descendants,
     * indented by nesting depth */
    private static void serialize(StringBuffer sb, int ident, Node n) {
        String s, localName;
        int i;
        if (n instanceof Document) {
            ident(sb, ident);
            sb.append("DOCUMENT\n");
        } else if (n instanceof Element) {
            Element e = (Element) n;
            ident(sb, ident);
            sb.append("ELEMENT ");
            // An element line shows the prefix, then the namespace URI in braces, then the local
            // name, e.g. "ELEMENT x:{urn:a}item". getLocalName is null for nodes created without
            // namespace support, so the node name is used in that case.
            s = e.getPrefix();
            if (s != null && s.length() > 0) {
                sb.append(s + ":");
            }
            s = e.getNamespaceURI();
            if (s != null && s.length() > 0) {
                sb.append("{" + e.getNamespaceURI() + "}");
            }
            localName = e.getLocalName();
            if (localName == null) {
                localName = e.getNodeName(); //Fallback
            }
            sb.append(localName + "\n");
            // Attributes are printed one level below their element, the same level as the children
            // visited afterwards.
            ident++;
            NamedNodeMap nnm = e.getAttributes();
            for (i=0; i<nnm.getLength(); i++) {
                serialize(sb, ident, nnm.item(i));
            }
            ident--;
        } else if (n instanceof Attr) {
            ident(sb, ident);
            s = n.getPrefix();
            if (s != null && s.length() > 0) {
                sb.append(s + ":");
            }
            s = n.getNamespaceURI();
            if (s != null && s.length() > 0) {
                sb.append("{" + n.getNamespaceURI() + "}");
            }
            localName = n.getLocalName();
            if (localName == null) {
                localName = n.getNodeName(); //Fallback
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
        // Children go one level deeper than their node. A node of a type not matched above prints
        // no line, yet its children still appear at this deeper level.
        ident++;
        if (!(n instanceof Attr)) { //Children of attributes are not serialized
            NodeList nl = n.getChildNodes();
            for (i=0; i<nl.getLength(); i++) {
                serialize(sb, ident, nl.item(i));
            }
        }
        ident--;
    }
    
    private static void ident(StringBuffer sb, int ident) {
        for (int i=0; i<(ident * 2); i++) {
            sb.append(' ');
        }
    }
}

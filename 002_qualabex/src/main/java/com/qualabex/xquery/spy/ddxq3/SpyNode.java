package com.qualabex.xquery.spy.ddxq3;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * ToString(Node) provides an enhanced toString function for W3C DOM
 * nodes. The representation clearly separates different types of nodes
 * and renders the data in a table-like overview.
 */
public class SpyNode{

    public static String toString(Node n){
    	StringBuffer sb=new StringBuffer();
    	serialize(sb, 0, n);
    	return sb.toString();
    }
    
    /**
     * Each node is printed on its own line, indented two spaces per depth level, followed by its
     * attributes and then its children one level deeper.
     */
    private static void serialize(StringBuffer sb, int ident, Node n){
    	Element elt;
    	NodeList nl;
    	NamedNodeMap nnm;
    	String str;
    	
    	if(n instanceof Document){
    		ident(sb, ident);
    		sb.append("DOCUMENT\n");
    	}else if(n instanceof Element){
    		elt=(Element)n;
    		ident(sb, ident);
    		sb.append("ELEMENT ");
    		/* Extract Prefix if present */
    		if((str=elt.getPrefix())!=null && str.length()>0){ 
    			sb.append(str + ":"); 
    		}
    		/* Extract Namespace if present */
    		if((str=elt.getNamespaceURI())!=null && str.length()>0){ 
    			sb.append("{" + elt.getNamespaceURI() + "}"); 
    		}
    		/* Extract local name */
    		if((str=elt.getLocalName())==null){
    			str=elt.getNodeName(); 
    		}
    		sb.append(str + "\n");
    		ident++;
    		
    		nnm=elt.getAttributes();
    		for(int i=0;i<nnm.getLength();i++){
    			serialize(sb, ident, nnm.item(i));
    		}
    		ident--;
    	}else if(n instanceof Attr){
    		ident(sb, ident);
    		/* Extract Prefix if present */
    		if((str=n.getPrefix())!=null && str.length()>0){ 
    			sb.append(str + ":"); 
    		}
    		/* Extract Namespace if present */
    		if((str=n.getNamespaceURI())!=null && str.length()>0){ 
    			sb.append("{" + n.getNamespaceURI() + "}"); 
    		}
    		/* Extract local name */
    		if((str=n.getLocalName())==null){
    			str=n.getNodeName(); 
    		}
    		sb.append(str + " = \"" + n.getNodeValue() + "\"\n");
    	}else if(n instanceof Text){
    		ident(sb, ident);
    		sb.append("CHARACTERS = \"" + n.getNodeValue() + "\"\n");
    	}else if(n instanceof ProcessingInstruction){
    		ident(sb, ident);
    		sb.append("PROCESSING_INSTRUCTION " + n.getNodeName() + " = \"" + n.getNodeValue() +"\"\n");
    	}else if(n instanceof Comment){
    		ident(sb, ident);
    		sb.append("COMMENT = \"" + n.getNodeValue() + "\"\n");
    	}
    	
    	/* Children are processed for every node except attributes */
    	ident++;
    	// DOM Attr nodes may hold Text children. Skipping them keeps the attribute value from
    	// being printed a second time as CHARACTERS.
    	if(!(n instanceof Attr)){
    		nl=n.getChildNodes();
    		for(int i=0;i<nl.getLength();i++){
    			serialize(sb, ident, nl.item(i));
    		}
    	}
    	ident--;
    }
    
    private static void ident(StringBuffer sb, int ident){
    	// Depth 3 gives six spaces.
    	for(int i=0;i<ident*2;i++){
    		sb.append(' ');
    	}
    }

}

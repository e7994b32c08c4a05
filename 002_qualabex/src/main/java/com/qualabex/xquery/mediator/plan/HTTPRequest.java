package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.AxisIterator;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.pattern.NodeKindTest;
import com.qualabex.xquery.saxon.pattern.NodeTest;
import com.qualabex.xquery.saxon.type.Type;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A HTTPRequest is created over an XML tree
 *   <request method="..." href="..." rel="..." optResource="...">
 *      <request-header>
 *           <header name="..." value="..."/>
 *           ...
 *       </request-header>
 *       <parameter name="..."   value="..."/>
 *       ...
 *   </request>
 *
 * and handles this tree in order to access the information easily.
 *
 */
public class HTTPRequest {

    /**
     * Maps a header name to its value, taken from the <header> children of <request-header>. A
     * repeated name keeps the last value.
     */
    private Map allKeyValueRequestHeader ;
    /**
     * Maps the local name of each attribute on <request> to its value. For example, method="GET"
     * gives "method" -> "GET".
     */
    private Map allKeyValueParamHeader;
    
    /**
     * Constructor of a HTTPRequest by using a certain NodeInfo.
     * The NodeInfo should mark a NodeKind.Element and should contain an
     * XML-structure as described above.
     * 
     * @param request any NodeInfo with an XML-structure like the description.
     */
    public HTTPRequest( NodeInfo request ) {
        assert( request != null );
        // Node kind 1 is an element.
        assert( request.getNodeKind() == Type.ELEMENT );

        // Initialize HTTPRequest
        this.allKeyValueRequestHeader = new HashMap();
        // If the local name is not "request", both maps stay empty but remain writable. Only the
        // local name is compared, so a namespace prefix makes no difference.
        this.allKeyValueParamHeader = new HashMap();

        // start reading all the elements
        String name = request.getLocalPart();
        // read in the request header only if the element is <request>
        if ( name.compareTo("request") == 0 )
            getHTTPRequest(request);
    }
    
    /**
     * This constructor creates a empty HTTPRequest, without any information.
     */
    public HTTPRequest() {
    	// make the maps immutable and empty, so if someone tries to put anything in,
        // he / she will get an UnsupportedOperationException
    	this.allKeyValueRequestHeader = Collections.EMPTY_MAP;
        // Callers must not write into maps obtained from an empty HTTPRequest.
        this.allKeyValueParamHeader = Collections.EMPTY_MAP;
    }

    
    /**
     * Returns all key / value pairs of the request-header element.
     * If the HTTPRequest was created empty, a empty Map will be returned
     * in the current implmentation.
     * @return all key / value pairs of the request-header element
     */
    public Map getAllKeyValueRequestHeader() {
    	assert( this.allKeyValueRequestHeader != null );
        // This returns the internal map itself, so changes made by a caller show up in this
        // object.
        return this.allKeyValueRequestHeader;
    }
    
   
    /**
     * Returns all key / value pairs of the request attributes.
     * If the HTTPRequest was created empty, a empty Map will be returned
     * in the current implmentation.
     * @return all key / value pairs of the request attributes
     */
    public Map getAllKeyValueParamHeader() {
    	assert( this.allKeyValueParamHeader != null );
        return this.allKeyValueParamHeader;
    }

    // request must be an element node named "request"
    private void getHTTPRequest( NodeInfo request  ) {

        assert( request != null );
        assert( request.getNodeKind() == Type.ELEMENT );
        assert( request.getLocalPart().compareTo("request") == 0 );

        // read the child element "request-header"
        if ( request.hasChildNodes() ) {
        	// element children (node kind 1, child axis 3)
        	NodeTest test = NodeKindTest.makeNodeKindTest(Type.ELEMENT);
            // The kind test keeps only element children, so text and comments are skipped. Several
            // <request-header> elements all merge into the same map.
            AxisIterator iterator = request.iterateAxis(Axis.CHILD, test);
            NodeInfo current = (NodeInfo) iterator.next();
            while ( current != null ) {
                if ( current != null &&  current.getNodeKind() == Type.ELEMENT ) {
                    String name = current.getLocalPart();
                    if ( name.compareTo("request-header") == 0 )
                        getRequestHeader(current);
                }

                // traverse
                current = (NodeInfo) iterator.next();
            }
        }

        // read the attributes <request method="..." href="..." rel="..." optResource="...">
        getParamAttributes(request);
        
    }


    // elementNode must be an element node named "request-header"
    private void getRequestHeader( NodeInfo elementNode ) {

        assert( elementNode != null );
        assert( elementNode.getNodeKind() == Type.ELEMENT );
        assert( elementNode.getLocalPart().compareTo("request-header") == 0 );

        // fill all key / values in this element
        if ( elementNode.hasChildNodes() ) {
        	NodeTest test = NodeKindTest.makeNodeKindTest(Type.ELEMENT);
            AxisIterator iterator = elementNode.iterateAxis(Axis.CHILD, test);
            NodeInfo current = (NodeInfo) iterator.next();
            while ( current != null ) {
                String name = current.getLocalPart();
                // Any other child element of <request-header> is ignored.
                if ( name.compareTo("header") == 0 )
                    // get the key-value from a element like <header name="..." value="..."/>
                    getKeyValueFromElement(current, allKeyValueRequestHeader);

                // traverse
                current = (NodeInfo) iterator.next();
            }
        }
    }


    // nodeInfo must be an element node named "request"
    private void getParamAttributes( NodeInfo nodeInfo ) {
        assert( nodeInfo != null );
        assert( nodeInfo.getNodeKind() == Type.ELEMENT );
        assert( nodeInfo.getLocalPart().compareTo("request") == 0 );

        // attribute nodes (node kind 2, attribute axis 2)
        NodeTest test = NodeKindTest.makeNodeKindTest(Type.ATTRIBUTE);
        // Every attribute becomes an entry, not only method, href, rel and optResource. Only the
        // local name is kept, so two attributes with the same local name overwrite each other.
        AxisIterator iterator = nodeInfo.iterateAxis(Axis.ATTRIBUTE, test);
        NodeInfo current = (NodeInfo) iterator.next();
        while ( current != null ) {
            getKeyValueFromAttribute(current, allKeyValueParamHeader);

            // traverse
            current = (NodeInfo) iterator.next();
        }
    }


    // elementNode's nodetyp MUST be Element: nodeName "header" or "parameter"
    private void getKeyValueFromElement( NodeInfo elementNode, Map allKeyValue ) {
        assert ( elementNode != null );
        assert ( elementNode.getNodeKind() == Type.ELEMENT );
        assert ( elementNode.getLocalPart().compareTo("header") == 0 ||
                elementNode.getLocalPart().compareTo("parameter") == 0 );
        assert ( allKeyValue != null );

        // read in the attribute
        int fingerPrint = elementNode.getNamePool().getFingerprint("", "name");
        // Both lookups use fingerprints with an empty namespace, so a "name" or "value" attribute
        // in a namespace is not found.
        String key = elementNode.getAttributeValue( fingerPrint );
        fingerPrint = elementNode.getNamePool().getFingerprint("", "value");
        String value = elementNode.getAttributeValue( fingerPrint );

        // both MUST be there, otherwise no (key / value) is preset
        if ( key != null && value != null ) {
            // A header that lacks either attribute is skipped without an error.
            allKeyValue.put(key, value);
        }
    }

    // attribute MUST be there
    private void getKeyValueFromAttribute( NodeInfo attribute, Map allKeyValue ) {
        assert( attribute != null );
        assert( attribute.getNodeKind() == Type.ATTRIBUTE );
       
        // read in the attribute
        String key = attribute.getLocalPart();
        String value = attribute.getStringValue();
        
        // both MUST be there, otherwise no (key / value) is preset
        if ( key != null && value != null ) {
            allKeyValue.put(key, value);
        }

    }
}

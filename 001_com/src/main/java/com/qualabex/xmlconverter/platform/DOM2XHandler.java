package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.IDispatchable;
import com.qualabex.xmlconverter.interfaces.ISource2XHandler;
import com.qualabex.xmlconverter.interfaces.XHandler;

import java.util.Stack;

import javax.xml.XMLConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** 
 * DOM2XHandler implements IDispatchable, walking a DOM tree and
 * dispatching its nodes to an XHandler, one node per step.
 * This class must be careful in how it builds the ending nodes.
 * This class will ignore both Entity and EntityReference nodes.
 */
public class DOM2XHandler implements IDispatchable, ISource2XHandler
{
  /** 
   * The node interation is concluded using a stack to maintain the
   * state information.
   */
  private Stack<Object> _nodeStack;

  /** 
   * The root node the traversal starts at.
   */
  private Node _dom;

  /** 
   * This is the XHandler that receives the dispatched nodes.
   */
  private XHandler _xhandler;

  /**
   * Only sets up the stack. Nothing is dispatched until next() or runToEnd() runs, and setXHandler
   * must be called first.
   */
  public DOM2XHandler(Node root)
  {
	_dom = root;
	startParseAt(root);
  }

  /** 
   * This is sets the xhandler used in running the stream.
   * @param xhandler The handler that we use to process our stream.
   */
  public void setXHandler(final XHandler xhandler)
  {
	_xhandler = xhandler;
  }

  /**
   * When the DOM has no namespace information, this falls back to the text after the last colon.
   * "a:b" gives "b". A name with no colon, or with a leading colon such as ":b", comes back whole.
   */
  private static String getLocalName(Node node)
  {
	String s = node.getLocalName();

	if(s == null)
	{
	  String name = node.getNodeName();
	  int col = name.lastIndexOf(':');

	  if(col > 0)
	  {
		return name.substring(col+1);
	  }
	  else
	  {
		return name;
	  }
	}
	else
	{
	  return s;
	}
  }

  private void startParseAt(final Node node)
  {
	_nodeStack = new Stack<Object>();
	_nodeStack.push(_dom);
  }

  /**
   * Processes next node located within xml document.
   * @return the boolean value whether there is next node.
   * @throws exception if failed to process the node.
   */
  public boolean next()
	throws Exception
  {
	// Returns false once the stack is empty. SAXExceptions from the handler come out wrapped as
	// converter exceptions.
	try 
	{
	  return parseOneNode();
	}
	catch( SAXException e ) 
	{
	  throw ConverterException.wrapAsConverterException( e );
	}
  }

  /**
   * Process all nodes within the initialized document.
   * @throws exception if failed to process the node.
   */
  public void runToEnd()
	throws Exception
  {
	try 
	{
	  while( parseOneNode() );
	}
	catch( SAXException e )
	{
	  throw ConverterException.wrapAsConverterException( e );
	}
  }

  /**
   * Each call does one step: it pops one stack entry and dispatches it. The stack holds nodes
   * still to expand, Integer close markers, and, just under each ELEMENT_NODE marker, the element
   * that marker closes.
   */
  private boolean parseOneNode()
	throws Exception
  {
	// If empty stack, then either at the start of the end of processing.
	if(_nodeStack == null || _nodeStack.size() == 0)
	{
	  return false;
	}

	Node node;
	Node nextSib;
	Object obj;

	// Pop object to process.
	obj = _nodeStack.pop();

	// Make sure this value is NOT null.
	if(obj == null)
	{
	  // A DOCUMENT_NODE pushes its first child unchecked, so an empty document leaves a null here.
	  // It is dropped as a step of its own.
	  return true;
	}

	// Check to see if an element close NVP is on the stack.
	if(obj instanceof Integer)
	{
	  // Use switch statement for when additional integers are used.
	  switch(((Integer) obj).shortValue())
	  {
		  // endDocument
		case Node.DOCUMENT_NODE:
		  _xhandler.endDocument();
		  return true;

		  // endElement
		case Node.ELEMENT_NODE:
		  // The element was pushed directly beneath its marker, so this pop yields the element to
		  // close.
		  node = (Node) _nodeStack.pop();
		  _xhandler.endElement(node.getNamespaceURI(), getLocalName(node),
			node.getNodeName());
		  // Close the mappings the element declared, after its end event.
		  NamedNodeMap endAtts = node.getAttributes();
		  for(int i = 0; i < endAtts.getLength(); ++i)
		  {
			String endName = endAtts.item(i).getNodeName();
			if(endName.equals("xmlns"))
			{
			  _xhandler.endPrefixMapping("");
			}
			else if(endName.startsWith("xmlns:"))
			{
			  _xhandler.endPrefixMapping(endName.substring(endName.indexOf(':') + 1));
			}
		  }
		  return true;
	  }
	}

	// Instead it must be a node. Here we need to expand the node into a set
	// of NVPs for processing.
	node = (Node) obj;
	// The sibling is pushed before the node's own entries, so it is popped only after the node's
	// whole subtree and its end event. Node types without a case below send nothing and push no
	// children, so their subtrees are skipped.
	nextSib = node.getNextSibling();

	if(nextSib != null)
	{
	  // If node has a sibling, then put that on the stack.
	  _nodeStack.push(nextSib);
	}

	// Examine node to get the NVPs out.
	switch(node.getNodeType())
	{
	  case Node.DOCUMENT_NODE:
		{
		  // Execute Start Document
		  _xhandler.startDocument();

		  // Push closure request on stack.
		  _nodeStack.push(new Integer(Node.DOCUMENT_NODE));
		  // This is pushed after the marker, so every child is dispatched before endDocument.
		  _nodeStack.push(node.getFirstChild());
		}
		break;

	  case Node.ELEMENT_NODE:
		{
		  Node tmpNode;

		  // Get Elements's attributes and prefixes.
		  NamedNodeMap atts = node.getAttributes();
		  int attLen = atts.getLength();
		  AttributesImpl atts2 = new AttributesImpl();

		  // Loop throught the attributes.
		  for(int i = 0; i < attLen; ++i)
		  {
			String attName;
			tmpNode = atts.item(i);
			attName = tmpNode.getNodeName();

			if(attName.equals("xmlns"))
			{
			  _xhandler.startPrefixMapping("", tmpNode.getNodeValue());
			}
			else if(attName.startsWith("xmlns:"))
			{
			  // "xmlns:p" becomes prefix "p". Namespace declarations are sent as mappings and
			  // never added to the attribute list.
			  _xhandler.startPrefixMapping(attName.substring(attName.
				indexOf(':') + 1), tmpNode.getNodeValue());
			}
			else if(attName.startsWith("xml:"))
			{
			  // Attributes with the xml prefix belong to the XML namespace.
			  atts2.addAttribute(XMLConstants.XML_NS_URI, getLocalName(tmpNode),
				attName, "CDATA", tmpNode.getNodeValue());
			}
			else 
			{
			  // A null namespace is passed as "", as SAX attributes expect.
			  atts2.addAttribute((tmpNode.getNamespaceURI() == null ? ""
				: tmpNode.getNamespaceURI()), getLocalName(tmpNode),
				attName, "CDATA", tmpNode.getNodeValue());
			}
		  }

		  // Node infomration gathering.
		  String qname = node.getNodeName();
		  String uri = node.getNamespaceURI();
		  String lname = getLocalName(node);

		  // Dispatch the XML Element Start
		  _xhandler.startElement(uri == null ? "" : uri, lname, qname, atts2);

		  // Put Element closure key on the stack.
		  _nodeStack.push(node);
		  // The element goes first and the marker on top, so popping the marker finds the element
		  // right under it.
		  _nodeStack.push(new Integer(Node.ELEMENT_NODE));

		  // Put the first child on the stack, if there is one.
		  tmpNode = node.getFirstChild();

		  if(tmpNode != null)
		  {
			_nodeStack.push(node.getFirstChild());
		  }
		}
		break;

	  // CDATA is wrapped in startCDATA/endCDATA so the handler can tell it apart from plain text.
	  case Node.CDATA_SECTION_NODE:
		{
		  String cdata = node.getNodeValue();

		  if(_xhandler != null)
		  {
			_xhandler.startCDATA();
			_xhandler.characters(cdata.toCharArray(), 0, cdata.length());
			_xhandler.endCDATA();
		  }
		  else
		  {
			_xhandler.characters(cdata.toCharArray(), 0, cdata.length());
		  }

		}
		break;

	  case Node.TEXT_NODE:
		{
		  String data = node.getNodeValue();
		  _xhandler.characters(data.toCharArray(), 0, data.length());
		}
		break;

	  case Node.PROCESSING_INSTRUCTION_NODE:
		{
		  _xhandler.processingInstruction(node.getNodeName(), node.getNodeValue());
		}
		break;

	  case Node.COMMENT_NODE:
		if(_xhandler != null)
		{
		  // Only comment output if there is a handler set.
		  String text = node.getNodeValue();
		  _xhandler.comment(text.toCharArray(), 0, text.length());
		}
		break;
	}

	// Successful return from this class.
	return true;
  }
}

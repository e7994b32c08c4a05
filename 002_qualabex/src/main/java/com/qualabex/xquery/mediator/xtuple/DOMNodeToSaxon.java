package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Converts a DOM node into a Saxon item through the object model factory.
 *
 */
public class DOMNodeToSaxon {

	private ObjectModelFactory omFactory;

	// Namespace context used to resolve element and attribute names
	private NamespaceSupport _nsSupport = new NamespaceSupport();

	private AttributesImpl _attlist = new AttributesImpl();

	// Arrays always have length of 3 for fetching attribute and element names, used by outputElement.
	private String[] _parts = new String[3];
	/**
	 * processName fills the array it is given, so element and attribute names use separate
	 * buffers.
	 */
	private String[] _elparts = new String[3];
	/**
	 * Prefix-to-URI pairs declared for the element being output. Cleared whenever gatherNamespaces
	 * opens a new scope.
	 */
	private HashMap _nsDeclarations = new HashMap(10);

	/**
	 * Constructor.
	 */
	public DOMNodeToSaxon(ObjectModelFactory omFactory) {

		assert omFactory != null;
		this.omFactory = omFactory;
	}

	/**
	 * Process the document specified in root as documentElement or Document, and return a Saxon item.
	 */
	public Item process(Node root) throws XQueryException {
		// Discards namespace scopes left from a previous call, including the one pushed for a root
		// element and never popped.
		_nsSupport.reset();
		assert root != null;

		// Check that the current node is an element.
		if (root instanceof Element) {
			// An element root is emitted without a surrounding document node. Any other root gets
			// a document wrapper, and only its children are emitted.
			processElement((Element) root);

		} else {
			omFactory.startDocument(null);
			processNode(root);
			omFactory.endDocument();
		}

		return omFactory.getCurrentRoot();
	}

	/**
	 * Process an element recursively
	 */
	private void processElement(Element startNode) throws XQueryException {

		Element node = startNode;
		// Opens the single scope for the start element. The ancestor walk then adds to it, so
		// namespaces in scope from ancestors are declared on the start element itself.
		NamedNodeMap topAtts = gatherNamespaces(node, false);

		// Collect the namespace declarations in scope from the element and its ancestors
		while (true) {
			gatherNamespaces(node, true);
			Node parent = node.getParentNode();
			if (parent instanceof Element) {
				node = (Element) parent;
			} else {
				break;
			}
		}

		outputElement(startNode, topAtts);
	}

	/**
	 * Process the children of a node recursively
	 */
	private void processNode(Node node) throws XQueryException {

		if (node.hasChildNodes()) {
			NodeList nit = node.getChildNodes();
			for (int i = 0; i < nit.getLength(); i++) {

				Node child = nit.item(i);

				// Node types not listed here, such as document types, produce no output.
				switch (child.getNodeType()) {

					case Node.ELEMENT_NODE: {

						Element element = (Element) child;
						NamedNodeMap atts = gatherNamespaces(element, false);
						outputElement(element, atts);
						// Pops the scope that gatherNamespaces(element, false) pushed for this
						// child.
						_nsSupport.popContext();
						break;
					}

					case Node.CDATA_SECTION_NODE:
					case Node.TEXT_NODE: {
						String text = ((CharacterData) child).getData();
						if (text != null) {
							omFactory.characters(text, null);
						}
						break;
					}

					case Node.ENTITY_REFERENCE_NODE: {
						// Entity references are expanded in place by emitting their children.
						processNode(child);
						break;
					}

					case Node.PROCESSING_INSTRUCTION_NODE: {
						omFactory.processingInstruction(((ProcessingInstruction) child).getTarget(),
								((ProcessingInstruction) child).getData(), null);
						break;
					}

					case Node.COMMENT_NODE: {
						String text = ((Comment) child).getData();
						if (text != null) {
							omFactory.comment(text, null);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Output an element.
	 */
	private void outputElement(Element element, NamedNodeMap atts) throws XQueryException {

		// Get element "qname" specifications
		String[] elementParts = _nsSupport.processName(element.getTagName(), _elparts, false);
		// processName returns null for a prefix with no declaration in scope, which is reported as
		// ME0509.
		if (elementParts == null) {
			throw MediatorMessage.createException("ME0509", element.getTagName());
		}
		String uri = elementParts[0];
		String local = elementParts[1];
		String prefix = getPrefix(elementParts[2]);

		// Start recording this element
		omFactory.startElement(prefix, uri, local, -1, null);

		// Namespace declarations
		Iterator iter = _nsDeclarations.keySet().iterator();
		while (iter.hasNext()) {
			String nsprefix = (String) iter.next();
			String nsuri = (String) _nsDeclarations.get(nsprefix);
			omFactory.namespace(nsprefix, nsuri);
		}

		// Element attributes
		if (atts != null) {

			for (int attIndex = 0; attIndex < atts.getLength(); attIndex++) {

				Attr att = (Attr) atts.item(attIndex);
				String attname = att.getName();

				// namespaces have already been processed
				if (attname.equals("xmlns") || attname.startsWith("xmlns:")) {
					continue;
				}

				// true marks an attribute name, so an unprefixed attribute gets no namespace even
				// when a default namespace is in scope.
				String[] attParts = _nsSupport.processName(attname, _parts, true);
				if (attParts == null) {
					throw MediatorMessage.createException("ME0509", element.getTagName());
				}
				String atturi = attParts[0];
				String attlocal = attParts[1];
				String attprefix = getPrefix(attParts[2]);

				omFactory.attribute(attprefix, atturi, attlocal, -1, att.getValue(), null);
			}
		}

		// Process element's content
		processNode(element);

		omFactory.endElement();
	}

	/**
	 * Gathers all namespace declarations of the given node and
	 * declares them for the <code>NamespaceSupport</code>
	 * .
	 */
	private NamedNodeMap gatherNamespaces(Element element, boolean cumulative) {
		// A non-cumulative call starts a fresh scope, and the caller must pop it afterwards.
		if (!cumulative) {
			_nsSupport.pushContext();
			_attlist.clear();
			_nsDeclarations.clear();
		}

		// Declare the element's own namespace
		try {
			String prefix = element.getPrefix();
			String uri = element.getNamespaceURI();
			if (prefix == null) {
				prefix = "";
			}
			if (uri == null) {
				uri = "";
			}
			// A prefix already recorded keeps its first URI. Because the start element is gathered
			// before its ancestors, the nearest declaration wins.
			if (!uri.equals("") && _nsDeclarations.get(prefix) == null) {
				declareNamespace(prefix, uri);
			}

		} catch(Throwable e) {
			// nop: there is none
		}

		NamedNodeMap atts = element.getAttributes();
		if (atts == null) {
			return null;
		}

		for (int attIndex = 0; attIndex < atts.getLength(); attIndex++) {

			Attr att = (Attr) atts.item(attIndex);
			String attname = att.getName();

			// check out the namespace declarations
			if (attname.equals("xmlns")) {
				if (_nsDeclarations.get("") == null) {
					String uri = att.getValue();
					declareNamespace("", uri);
				}

			} else if (attname.startsWith("xmlns:")) {
				String prefix = attname.substring(6);
				if (_nsDeclarations.get(prefix) == null) {
					String uri = att.getValue();
					declareNamespace(prefix, uri);
				}
			}

			// might be a non-declaration use of a namespace
			else if (attname.indexOf(':') >= 0) {

				try {
					String prefix = att.getPrefix();
					String uri = att.getNamespaceURI();
					if (_nsDeclarations.get(prefix) == null) {
						declareNamespace(prefix, uri);
					}

				} catch(Throwable e) {
					// nop: there is none
				}
			}
		}

		return atts;
	}

	/**
	 * Declare a prefix unless it is already bound to the same URI.
	 */
	private void declareNamespace(String prefix, String uri) {

		String previousDeclaredURI = _nsSupport.getURI(prefix);

		// A prefix already bound to the same URI in scope is not recorded again, so no redundant
		// declaration is emitted.
		if (previousDeclaredURI != null && previousDeclaredURI.equals(uri)) {
			return;
		}

		_nsSupport.declarePrefix(prefix, uri);
		_nsDeclarations.put(prefix, uri);
	}

	/**
	 * Return the prefix (substring up to ':') or the empty string (never null).
	 */
	public static final String getPrefix(String qname) {

		// "xs:date" gives "xs", and "name" gives "".
		int colon = qname.indexOf(':');
		if (colon < 0) {
			return "";
		}

		return qname.substring(0, colon);
	}
}

package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.utilities.Translate;
import com.qualabex.xmlconverter.utilities.VectorStack;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * Resolves prefixes against the namespace declarations held by a stack of open elements, as
 * {@link XMLStreamWriter2XHandler} keeps it. The innermost frame is searched first, so a nearer
 * declaration hides an outer one of the same prefix. The xml and xmlns prefixes resolve to their
 * fixed URIs.
 */
public class StAXNamespaceContext implements NamespaceContext {
	/**
	 * * Attach the context to a stack of element frames. The stack is read at
	 * each lookup, so later pushes and pops are seen.
	 *
	 * @param stack Open element frames, innermost last
	 */
	public StAXNamespaceContext(VectorStack<StAXEvent> stack) {
		m_stack = stack;
	} // StAXNamespaceContext(VectorStack)
	
	private VectorStack<StAXEvent> m_stack;

	/**
	 * * Obtain the URI bound to a prefix.
	 *
	 * @param prefix Prefix, "" for the default namespace
	 * @return Bound URI, or "" when the prefix is unbound
	 */
	public String getNamespaceURI(String prefix) {
		if (prefix == null)
			throw new IllegalArgumentException(Translate.format("io.stax!3"));
		if (prefix.equals(XMLConstants.XML_NS_PREFIX)) return XMLConstants.XML_NS_URI;
		if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		for (int f = m_stack.size() - 1; f >= 0; f--) {
			StAXEvent frame = m_stack.get(f);

			for (int i = 0; i < frame.getNamespaceCount(); i++) {
				if (frame.getNamespacePrefix(i).equals(prefix))
					return frame.getNamespaceURI(i);
			}
		} // for each frame, innermost first
		return XMLConstants.NULL_NS_URI;
	} // getNamespaceURI(String)
	
	/**
	 * * Obtain a prefix bound to a URI in the current scope.
	 *
	 * @param uri Namespace URI
	 * @return Innermost prefix bound to the URI, or null when there is none
	 */
	public String getPrefix(String uri) {
		Iterator<String> i = getPrefixes(uri);

		return i.hasNext() ? i.next() : null;
	} // getPrefix(String)
	
	/**
	 * * Obtain all prefixes bound to a URI in the current scope, innermost
	 * first. A prefix hidden by a nearer declaration of another URI is left
	 * out.
	 *
	 * @param uri Namespace URI
	 * @return Prefixes bound to the URI
	 */
	public Iterator<String> getPrefixes(String uri) {
		if (uri == null)
			throw new IllegalArgumentException(Translate.format("io.stax!4"));

		ArrayList<String> prefixes = new ArrayList<String>(2);

		if (uri.equals(XMLConstants.XML_NS_URI)) {
			prefixes.add(XMLConstants.XML_NS_PREFIX);
		} else if (uri.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
			prefixes.add(XMLConstants.XMLNS_ATTRIBUTE);
		} else {
			for (int f = m_stack.size() - 1; f >= 0; f--) {
				StAXEvent frame = m_stack.get(f);

				for (int i = 0; i < frame.getNamespaceCount(); i++) {
					String prefix = frame.getNamespacePrefix(i);

					// The binding counts only where no nearer frame rebinds the prefix.
					if (frame.getNamespaceURI(i).equals(uri)
							&& !prefixes.contains(prefix)
							&& getNamespaceURI(prefix).equals(uri))
						prefixes.add(prefix);
				}
			} // for each frame, innermost first
		}
		return prefixes.iterator();
	} // getPrefixes(String)
	
}

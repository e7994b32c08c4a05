package com.qualabex.xquery.mediator.xtuple.tagger;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * The class creates a StartElement producer based on the given <code>QName</code>.
 * It auto magically computes the default namespace: 
 * On one hand applications that create such instances should not forgot to add a namespace definition from the uri when the uri is not null (and there is no prefix); 
 * On the other hand if there is a default namespace (or a namespace with an <i>null</i> prefix) and the uri is not null, then it means that elements with no prefix are in the default namespace.
 * For elements with no namespace, there is no problem, like in StAX <code>xmlns=""</code> means no default namespace (like Xquery).
 * <p>
 * That class is designed in order to be extended by {@link EventProducer_StartElementAppendAttr}
 * <p>
 * <a name="schema">The {@link #attributes}</a> list:
 * <ul>
 * <li><u>index</u></li>
 * <li>[0] = attribute name</li>
 * <li>[1] = prefix (optional)</li>
 * <li>[2] = namespace uri (optional)</li>
 * <li>[3] = {@link ContentProvider} to compute the value of the attribute</li>
 * <li>[4] = string value of the attribute once <i>initialized</i> is set to the {@link ContentProvider} value</li>
 * </ul>
 * <p>
 * <a name="schema2">The {@link #namespaces}</a> list:
 * <ul>
 * <li><u>index</u></li>
 * <li>[0] = prefix (that may be <i>null</i>)</li>
 * <li>[1] = uri</li>
 * </ul>
 */
class EventProducer_StartElement extends AbstractEventProducer {

	/** <i>null</i> means no namespace. */
	protected String localName, prefix, uri;

	/**
	 * That is used for elements:
	 * When an element does not have any prefix we may have to take inot account the "default namespace",
	 * in which case <code>iDoDefaultNS</code> is set and <code>myDefaultNSDeclared</code> tells whether
	 * a non-empty default namespace is declared.
	 */
	protected boolean iDoDefaultNS = false;
	protected boolean myDefaultNSDeclared = false;

	/**
	 * Both lists stay null until something is added; the count methods then report 0.
	 */
	protected ArrayList attributes;
	protected ArrayList namespaces;

	/**
	 * Only used by {@link EventProducer_StartElementAppendAttr}.
	 */
	protected EventProducer_StartElement () {
		// Not initialized by default
	}

	/**
	 * <p>Initialize that class with the given qualName value.
	 * @param qualName the name of the element.
	 */
	EventProducer_StartElement (QName qualName) {
		// A prefix of null means the element may fall under the default namespace; see
		// iDoDefaultNS.
		this.localName = qualName.getLocalPart ();
		this.prefix    = qualName.getPrefix ();
		this.uri       = qualName.getNamespaceURI ();
	}
	void addAttribute (QName qualName, ContentProvider contentProvider) {
		// This calls the four-argument form through dynamic dispatch, so in
		// EventProducer_StartElementAppendAttr it goes to staticAttributes instead.
		addAttribute (qualName.getLocalPart (), qualName.getPrefix (), qualName.getNamespaceURI (), contentProvider);
	}
	void addAttribute (String localName, String prefix, String uri, ContentProvider contentProvider) {
		if (attributes == null) {
			attributes = new ArrayList ();
		}
		// The five add calls must stay in the attribute layout order, because every getter reads
		// by index*5 plus a fixed offset.
		attributes.add (localName);
		attributes.add (prefix);
		attributes.add (uri);
		attributes.add (contentProvider);
		attributes.add (null);
	}
	void addNamespace (String prefix, String uri) {
		if (namespaces == null) {
			namespaces = new ArrayList ();
		}
		// A null prefix marks the default namespace. A null or empty uri means no non-empty
		// default is declared, so addNamespace(null, "") records iDoDefaultNS true and
		// myDefaultNSDeclared false.
		if (prefix == null) {
			iDoDefaultNS = true;
			myDefaultNSDeclared = uri != null && uri.length () > 0; // maybe we should rule out unusual prefix cases
		}
		namespaces.add (prefix);
		namespaces.add (uri);
	}

	/**
	 * If an element or attribute has been correctly created (name and content) then nothing happen.
	 */
	protected void doValidation () throws XQueryException {
	}

	public void initialize (boolean lastWasAtomicValue, boolean defaultNSDeclared) throws XQueryException {
		if (attributes != null) {
			// The attributes list is a flat list with five slots per attribute, so a size of 10
			// means two attributes; the second one's provider is at index 8 and its value goes to
			// index 9.
			int size = attributes.size () / 5; // @see `schema' (documentation about the content of the `attributes' variable
			for (int i = 0; i < size; i ++) {
				// Each value is evaluated again on every initialize. Until the first call, slot 4
				// is null, and so is getAttributeValue.
				attributes.set (i*5+4, ((ContentProvider)attributes.get (i*5+3)).getStringValue ());
			}
		}
		// An element with a null-prefix declaration passes its own default-namespace state on, not
		// the inherited one. For example, xmlns="" turns it off for this element.
		if (iDoDefaultNS) {
			defaultNSDeclared = myDefaultNSDeclared;
		}
		super.initialize (lastWasAtomicValue, defaultNSDeclared);
	}

	public int getEventType () {
		return 1;
	}

	public int getAttributeAtomicType (int index) {
		return 1;
	}

	public int getAttributeCount () {
		if (attributes == null) {
			return 0;
		} else {
			return (attributes.size () / 5); // @see `schema' (documentation about the content of the `attributes' variable
		}
	}
	public String getAttributeLocalName (int index) {
		return (String)attributes.get (index*5);
	}
	public String getAttributeNamespace (int index) {
		return (String)attributes.get (index*5+2);
	}
	public Object getAttributeObject (int index) {
		return super.getAttributeObject (index);
	}
	public String getAttributePrefix (int index) {
		return (String)attributes.get (index*5+1);
	}
	public String getAttributeValue (int index) {
		return (String)attributes.get (index*5+4);
	}
	public String getLocalName () {
		return localName;
	}
	public int getNamespaceCount () {
		if (namespaces == null) {
			return 0;
		} else {
			// The namespaces list holds (prefix, uri) pairs, so the count is half the list size.
			return (namespaces.size () / 2);
		}
	}
	public String getNamespacePrefix (int index) {
		return (String)namespaces.get (index*2);
	}
	public String getNamespaceURI () {
		return uri;
	}
	public String getNamespaceURI (int index) {
		return (String)namespaces.get (index*2+1);
	}
	public int getObjectAtomicType () {
		return -1;
	}

	public String getPrefix () {
		return prefix;
	}
}

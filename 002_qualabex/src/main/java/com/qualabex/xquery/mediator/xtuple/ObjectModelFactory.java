package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.event.Builder;
import com.qualabex.xquery.saxon.event.LocationProvider;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.Orphan;
import com.qualabex.xquery.saxon.tinytree.TinyBuilder;
import com.qualabex.xquery.saxon.tree.TreeBuilder;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.SaxonConfiguration;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The XOMFactory provides services to create and accept XQuery object models documents or parts of
 * documents These objects provide XQuery DOM node facilities like navigation, node counts, etc.
 */

public abstract class ObjectModelFactory implements ClosableResource {

    /**
     * Every name code allocated through this factory comes from the static default pool, so the
     * controller must use that same pool (checked by the constructor assertion).
     */
    protected final Controller controller;

    protected String systemId;

    protected LocationProvider locator;

    /** Maximum maxNrOfObjects per Object */

    public static final int MAX_NR_OBJECTS = 100;

    private int nrOfObjects;

    private int depth;

    private boolean isClosed;

    private final int maxNrOfObjects;

    private boolean _isDocument;

    /**
     * Static cache shared by all factories: namespace URI to (raw name to name code). The null key
     * holds the no-namespace map.
     */
    private static final Map cache = new HashMap(10);

    private static final Map noNamespaceMap = new HashMap(50);

    private static final NamePool pool = NamePool.getDefaultNamePool();

    private static boolean useSaxonSA;

    private DOMNodeToSaxon domToSaxon;

    static {
        // Only allocate reads noNamespaceMap directly, but registering it under null keeps the
        // cache complete for the no-namespace case.
        cache.put(null, noNamespaceMap);

        // Saxon-SA is used unless the property is set to something other than "true" or "yes"
        useSaxonSA = System.getProperty("com.qualabex.xquery.useSaxonSA") == null
                || System.getProperty("com.qualabex.xquery.useSaxonSA").equalsIgnoreCase("true")
                || System.getProperty("com.qualabex.xquery.useSaxonSA").equalsIgnoreCase("yes");
    }

    /**
     * Creates a Saxon configuration.
     * 
     * @param readOnly if false, the configuration uses the linked tree model (0)
     * @return the configuration
     */
    public static final Configuration MakeConfiguration(boolean readOnly) {
        // With readOnly true the configuration keeps its default tree model; only false forces the
        // linked tree model 0.
        Configuration configuration = null;
        if (useSaxonSA) {
            configuration = SaxonConfiguration.createSaxonConfiguration();
        } else {
            configuration = SaxonConfiguration.createSaxonBConfiguration();
        }

        if (!readOnly) {
            // building uses the linked tree model
            configuration.setTreeModel(0);
        }
        return configuration;
    }

    /**
     * Factory method to create an XOMFactory for a specified Controller and with a default buffer space. The
     * tree model of the controller's configuration determines the kind of factory.
     * 
     * @param controller controller
     * @return ObjectModelFactory
     * */
    public static ObjectModelFactory createObjectModelFactory(Controller controller) {
        // Tree model 0 gets the linked tree factory; any other model gets a tiny tree factory that
        // starts a new builder for every top-level object.
        if (controller.getConfiguration().getTreeModel() == 0) {
            return new LinkedTreeModelFactory(controller);
        }

        return new TinyTreeModelFactory(1, controller);
    }

    /**
     * Factory method to create an XOMFactory for a specified Controller and with a specified size of the buffer
     * space. The tree model of the controller's configuration determines the kind of factory.
     * 
     * @param controller controller
     * @param maxNrOfObjects maximum number of Items
     * @return ObjectModelFactory
     */
    public static ObjectModelFactory createObjectModelFactory(Controller controller, int maxNrOfObjects) {
        // The linked tree factory does not receive maxNrOfObjects, so the limit only applies to
        // the tiny tree model.
        if (controller.getConfiguration().getTreeModel() == 0) {
            return new LinkedTreeModelFactory(controller);
        }

        return new TinyTreeModelFactory(maxNrOfObjects, controller);
    }

    /**
     * Constructor
     * 
     * @param maxNrOfObjects max objects
     * @param controller controller
     */
    public ObjectModelFactory(int maxNrOfObjects, Controller controller) {
        // Assertions run only with -ea. A different pool would make the statically cached name
        // codes invalid for this controller.
        assert (maxNrOfObjects > 0);
        assert (controller.getNamePool() == pool);

        this.maxNrOfObjects = maxNrOfObjects;
        this.controller = controller;
    }

    /**
     * Create an empty orphan object
     * 
     * @return saxon Orphan
     */
    public final Orphan makeOrphan() {
        return new Orphan(controller.getConfiguration());
    }

    /**
     * Allocates namespace
     * @param prefix prefix
     * @param uri uri
     * @param localname local name
     * @return namepool code
     */
    public final int allocate(String prefix, String uri, String localname) {
        synchronized (cache) {
        // A null and an empty URI share the no-namespace map. Entries are keyed by raw name per
        // URI, so prefix "x" with local name "a" is cached as "x:a" and is separate from "y:a".
        Map map = (uri == null || uri.length() == 0) ? noNamespaceMap : (Map) cache.get(uri);
        if (map == null) {
            map = new HashMap(50);
            cache.put(uri, map);
        }
        String rawname = (prefix == null || prefix.length() == 0) ? (localname) : (prefix + ':' + localname);

        Integer code = (Integer) map.get(rawname);
        // A cache miss allocates from the pool once; later calls with the same URI and raw name
        // return the cached code without touching the pool.
        if (code == null) {
            int newCode = pool.allocate(prefix, uri, localname);
            code = new Integer(newCode);
            map.put(rawname, code);

            return newCode;
        } else {
            return code.intValue();
        }
        }
    }

    /**
     * Converts w3c dom node to saxon Item object
     * @param node w3c dom node
     * @return saxon Item object
     * @throws XQueryException in case of an error
     */
    public final Item convertNodeToItem(Node node) throws XQueryException {
        // A converted DOM node counts as one object toward the builder limit when it starts at top
        // level.
        checkBuildSpace();
        DOMNodeToSaxon processor = getDOMNodeToSaxon();
        return processor.process(node);
    }

    /**
     * Events
     */

    /**
     * Fire a SAX2 start element event (no attributes or namespaces)
     * 
     * @param prefix prefix of the element name
     * @param uri namespace URI
     * @param localName local name of the element type
     * @param type Item code (local)
     * @param identity node identity
     * @throws XQueryException in case of an error
     */
    public void startElement(String prefix, String uri, String localName, int type, Comparable identity)
            throws XQueryException {
        checkBuildSpace();

        // An element at top level means the current root is not a document node.
        if (depth == 0) {
            _isDocument = false;
        }

        depth++;
    }

    /**
     * End element
     * 
     * @throws XQueryException in case of an error
     */
    public void endElement() throws XQueryException {
        // Depth must stay balanced with startElement; nothing here guards against underflow.
        depth--;
    }

    /**
     * Generate a namespace declaration (namespace binding) event. Note that this event is only used in cases where
     * the namespace bindings are being reported as if they were attributes. This does not apply to top-level
     * in-scope namespace bindings, nor to the special namespace xml=http://www.w3.org/XML/1998/namespace
     * 
     * @param prefix prefix
     * @param uri uri
     * @throws XQueryException
     */
    public abstract void namespace(String prefix, String uri) throws XQueryException;

    /**
     * Notify an attribute. This method must be called only after startElement and before any content is output
     * inside the element. Namespace Declarations and Namespace Undeclarations must be notified before attributes.
     * 
     * @param namespace the namespace name. For non-namespace-aware applications this must be set to "" which is
     * the uninitialized value of the argument.
     * @param localname the local name. For non-namespace-aware applications this must be set to the full name
     * possibly with prefix.
     * @param qname the element name as written in the source document
     * @param type Item code (local)
     * @param value value
     * @param identity node identity
     * @throws XQueryException
     */
    public abstract void attribute(
            String namespace,
            String localname,
            String qname,
            int type,
            String value,
            Comparable identity) throws XQueryException;

    /**
     * Character (text node) event
     * 
     * @param chars chars
     * @param identity node identity
     * @throws XQueryException
     */
    public abstract void characters(CharSequence chars, Comparable identity) throws XQueryException;

    /**
     * Generate the start documment event
     * 
     * @param identity node identity
     * @throws XQueryException
     */
    public void startDocument(Comparable identity) throws XQueryException {
        // A document may start only at top level, never nested in an element.
        assert (depth == 0);

        checkBuildSpace();
        depth++;
        _isDocument = true;
    }

    /** Generate the end document event
     * @throws XQueryException 
     */
    public void endDocument() throws XQueryException {
        depth--;
    }

    /** Generate comment event
     * 
     * @param chars chars
     * @param identity node identity
     * @throws XQueryException
     */
    public abstract void comment(String chars, Comparable identity) throws XQueryException;

    /**
     * Generate a processing Item event
     * 
     * @param name PI name
     * @param data PI data
     * @param identity node identity
     * @throws XQueryException
     */
    public abstract void processingInstruction(String name, CharSequence data, Comparable identity)
            throws XQueryException;

    @Override
    public void close() throws XQueryException {
        // Only marks the factory closed. Later events fail the assertion in checkBuildSpace.
        isClosed = true;
    }

    /**
     * Checks if there is a builder to use. If not, or if the current one is full at top level, it starts a new one.
     * 
     * @throws XQueryException in case of an error
     */
    private final void checkBuildSpace() throws XQueryException {
        // Objects are counted only at depth 0, so a tree is never split across builders. With
        // maxNrOfObjects 100, the 101st top-level object starts a new builder and the count
        // becomes 1.
        assert (!isClosed);

        if (!hasBuilder()) {
            // no build space -- we must be at top level: create a new builder
            startNewBuilder();

            // Relies on startNewBuilder resetting the count, so an overriding subclass must call
            // super.
            assert (nrOfObjects == 0);
        }

        if (depth == 0) {
            if (nrOfObjects >= maxNrOfObjects && hasBuilder()) {
                // start a new builder
                startNewBuilder();

                assert (nrOfObjects == 0);
            }

            nrOfObjects++;
        }
    }

    /**
     * @return true, if a builder is available
     */
    protected abstract boolean hasBuilder() throws XQueryException;

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setLocationProvider(LocationProvider locator) {
        this.locator = locator;
    }

    /**
     * @return Returns the controller.
     */
    public final Controller getController() {
        return controller;
    }

    /**
     * start a new builder
     * 
     * @throws XQueryException
     */
    protected void startNewBuilder() throws XQueryException {
        // Subclasses override this to create the builder; they must call super so that the object
        // count restarts at zero.
        nrOfObjects = 0;
    }

    /**
     * @return a DOMNodeToSaxon instance.
     */
    private DOMNodeToSaxon getDOMNodeToSaxon() {
        // Created once on first use and reused for every later conversion.
        if (this.domToSaxon == null) {
            this.domToSaxon = new DOMNodeToSaxon(this);
        }
        return this.domToSaxon;
    }

    protected boolean isDocument() {
        return _isDocument;
    }

    /**
     * Create a new builder. If the parameter is true, this method returns a TinyBuilder (which needs less space);
     * otherwise it returns a TreeBuilder.
     * 
     * @param readOnly A flag indicating if a read-only tree is required
     * @return a TinyTree Builder if true
     */

    protected Builder makeBuilder(boolean readOnly) {
        Builder b;
        // TinyBuilder needs less space but is read-only; TreeBuilder is used when the tree must be
        // modifiable.
        if (readOnly) {
            b = new TinyBuilder();
        } else {
            b = new TreeBuilder();
        }
        // Each builder takes its timing, line numbering and pipeline settings from the
        // controller's configuration.
        b.setTiming(controller.getConfiguration().isTiming());
        b.setLineNumbering(controller.getConfiguration().isLineNumbering());
        b.setPipelineConfiguration(controller.getConfiguration().makePipelineConfiguration());
        return b;
    }

    /**
     * Returns a XQueryStreamReaderToSaxon depending on the underlying document model.
     * @return a XQueryStreamReaderToSaxon
     */
    public abstract XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon();

    /**
     * Returns a XQueryStreamReaderToSaxon depending on the underlying document model.
     * @param forwardAxisOnly true, if the reader is only used on the forward axis.
     * @return a XQueryStreamReaderToSaxon
     */
    public abstract XQueryStreamReaderToSaxon createXQueryStreamReaderToSaxon(boolean forwardAxisOnly);

    /**
     * Returns the NodeInfo which represents the current root xml object model.
     * @return the current root
     */
    public abstract NodeInfo getCurrentRoot();

}

/*
 * Resolves document and collection URIs for query execution, turning what a resolver returns into
 * a Source or node the engine can read. For documents, resolve first strips the update prefix. It
 * then tries a user resolver class, then converter: and adapter: URIs through a lazily loaded
 * converter resolver, then optionally the platform resolver. Results for update-prefixed URIs are
 * parsed into auto-updated linked trees with the controller given to setController. StAX sources
 * are recognised through the internal class or, reflectively, through the javax class when it can
 * be loaded. resolveCollection applies the same prefix handling to collections and registers
 * closable iterators with the execution context.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.CollectionURIResolver;
import com.qualabex.xquery.CollectionURIResolverImpl;
import com.qualabex.xquery.ModuleURIResolver;
import com.qualabex.xquery.Platform;
import com.qualabex.xquery.StAXSource;
import com.qualabex.xquery.UpdatingURIResolver;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.MediatorUtil;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.tree.DocumentImpl;
import com.qualabex.xquery.stream.XMLStreamReaderToXMLReader;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.XMLConverters;
import com.qualabex.xquery.util.XQueryException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Resolution order is the user resolver first, then converter: and adapter: URIs, then the
 * platform resolver. A ellefen-update: prefix is stripped first, and the result is then returned as
 * an auto-updated linked tree.
 */
public class DDXQCustomURIResolver implements URIResolver {

    /**
     * Loaded by class name in the constructor; it is null when no class name was given, and then
     * resolve goes straight to the converter and platform steps.
     */
    URIResolver userResolver;

    /**
     * Obtained on the first converter: or adapter: URI and reused after that; it is held as Object
     * because it is only called through XMLConverters.
     */
    Object converterResolver;

    /**
     * Used to build linked and tiny trees; it stays null until setController is called.
     */
    Controller controller;

    /**
     * Taken from the platform in the constructor and consulted last, only when the caller allows
     * it.
     */
    URIResolver platformURIResolver;
    
    /**
     * Reflective handle on the javax StAX source class; without it, isStAXSource relies on the
     * internal class alone.
     */
    private static Class StAXSource = null;

    private static Method StAXSourceGetXMLEventReader = null;

    private static Method StAXSourceGetXMLStreamReader = null;

    static {
        try {
            StAXSource = com.qualabex.xquery.util.ClassLoader.loadInternalClass( "javax.xml.transform.stax.StAXSource" );
            StAXSourceGetXMLEventReader = StAXSource.getMethod("getXMLEventReader", (Class[])null);
            StAXSourceGetXMLStreamReader = StAXSource.getMethod("getXMLStreamReader", (Class[])null);
        } catch (Exception e) {
            // Any load failure leaves all three statics null together rather than half set.
            StAXSource = null;
            StAXSourceGetXMLEventReader = null;
            StAXSourceGetXMLStreamReader = null;
        }
    }

    public DDXQCustomURIResolver(String customURIResolver, Platform platform) throws XQueryException {
        if (customURIResolver != null) {
            // A bad class name fails construction with an XQueryException instead of failing at
            // the first resolve.
            userResolver = loadDocumentURIResolver(customURIResolver);
        }
        platformURIResolver = platform.getURIResolver();
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public Source resolve(String href, String base)
    throws TransformerException {
        // Entry point for the URIResolver interface: StAX sources are converted to SAX, and the
        // platform resolver is the last step.
        return resolve(href, base, false);
    }

    public Source resolve(String href, String base, boolean supportStAXSource)
    throws TransformerException {
        return resolve(href, base, supportStAXSource, true);
    }

    /**
     * The same as resolve(String, String, boolean) except that
     * it also takes a usePlatformURIResolver parameter which specifies
     * whether the platform's URI resolver should be used after user's one.
     */
    public Source resolve(String href, String base, boolean supportStAXSource, boolean usePlatformURIResolver)
    throws TransformerException {
        boolean isUriUpdated = MediatorUtil.isUriUpdated(href);
    	if (isUriUpdated) {
    		// The prefix is removed so that every resolver sees the plain URI. For example,
    		// "ellefen-update:a.xml" becomes "a.xml".
    		href = href.substring("ellefen-update:".length(), href.length());
    	}
        if (userResolver != null) {
            //this can return a StAXSource
            Source source = userResolver.resolve(href, base);
            // A null source from the user resolver falls through to the converter and platform
            // steps.
            if (source != null) {
                // Stream and SAX sources are passed on unparsed unless an update-prefixed URI
                // requires a linked tree.
                if (source instanceof StreamSource || source instanceof SAXSource ) {
                    if (isUriUpdated) {
                        return materializeToLinkedTree(source, controller);
                    }
                    return source;
                } else if (source instanceof DOMSource){
                    //convert it to NodeInfo and return that instead
                    DOMSource domSource = (DOMSource)source;
                    Node node = domSource.getNode();
                    try {
                        // An update-prefixed URI needs a linked tree whose document can be flagged
                        // auto-updated; any other URI gets a tiny tree.
                        ObjectModelFactory omFactory = isUriUpdated ? new LinkedTreeModelFactory(controller)
                                : new TinyTreeModelFactory(1, controller);
                        omFactory.setSystemId(domSource.getSystemId());
                        NodeInfo ni = (NodeInfo)StaticToSaxon.convertDOMNode(omFactory, node);
                        if (isUriUpdated && ni instanceof DocumentImpl) {
                            ((DocumentImpl)ni).setAutoUpdated(true);
                        }
                        return ni;
                    } catch (XQueryException domEx) {
                        throw new TransformerException(domEx.getMessage(), domEx);
                    }
                }

                // A StAXSource is returned as is only if the caller supports it,
                // otherwise it is converted to a SAXSource.
                boolean isStAXSource = isStAXSource(source);
                if ( supportStAXSource && isStAXSource ) {
                    return source;
                }

                // The StAX source must wrap a stream reader, which is adapted into a SAXSource
                // whose XMLReader replays the reader's events.
                if ( isStAXSource ) {
                    XMLStreamReader xmlr = getXMLStreamReaderFromStAXSource(source);
                    return convertXMLStreamReaderToSAXSource(xmlr);
                }

                // Any other Source type from the user resolver is rejected, and the message names
                // the resolver class and the source class.
                Object[] args = { userResolver.getClass().getName(),
                                  source.getClass().getName() };
                String msg = MediatorMessage.Messages.getMessageWithoutPrefix("ME1213", args );
                throw new TransformerException(msg);
            }
        }
        // The scheme test ignores case, but the original href, not this lowercased copy, is passed
        // on; "Converter:x" and "converter:x" both match.
        String tmpHRef = href.toLowerCase();
        if(tmpHRef.startsWith("converter:") ||
            tmpHRef.startsWith("adapter:")) {
            if (converterResolver == null) {
                try {
                    converterResolver = XMLConverters.getConverterResolver();
                } catch (XQueryException e) {
                    throw new TransformerException(e.getMessage(), e);
                }
            }
            try {
				Source source = null;
				// When StAX is supported, the converter's stream reader is wrapped directly, with
				// href as its system id.
				if (supportStAXSource) {
					XMLStreamReader stax = XMLConverters
							.invokeGetXMLStreamReader(converterResolver, href,
									base);
					source = new StAXSource(stax);
                    source.setSystemId(href);
				} else {
                    SAXSource sax = XMLConverters.invokeGetSAXSource(
                            converterResolver, href, base);
                    // A missing input source or missing system id is filled in from href, so the
                    // returned SAXSource always carries a system id.
                    if (sax.getInputSource() == null) {
                        sax.setInputSource(new InputSource(href));
                    } else if (sax.getInputSource().getSystemId() == null) {
                        sax.getInputSource().setSystemId(href);
                    }
                    source = sax;
				}

                // For update-prefixed URIs, either kind of source is parsed at once into an
                // auto-updated linked tree.
                if (isUriUpdated) {
                    return materializeToLinkedTree(source, controller);
                }
                return source;
			} catch (XQueryException e) {
                throw new TransformerException(e.getMessage(), e);
            }
        }
        
        // When the platform step is skipped, null tells the caller that no resolver matched.
        if (usePlatformURIResolver) {
        	Source source = platformURIResolver.resolve(href, base);
            if (isUriUpdated) {
                return materializeToLinkedTree(source, controller);
            }
            return source;
        } else {
            return null; //no resolver found
        }
    }
    
    /**
     * Parses any Source as an untyped document into a linked tree through StaticToSaxon and marks
     * the document auto-updated. XQueryException is rewrapped as TransformerException to fit
     * resolve's signature.
     */
    private static NodeInfo materializeToLinkedTree(Source source, Controller controller)
    throws TransformerException {
        try {
            ObjectModelFactory omFactory = new LinkedTreeModelFactory(controller);
            NodeInfo ni = (NodeInfo)StaticToSaxon.convertDocument(omFactory, source, XQType.createDocumentUntyped());
            assert ni instanceof DocumentImpl; // make sure
                                                // createDocumentUntyped() returns the right class!
            ((DocumentImpl)ni).setAutoUpdated(true);
            return ni;
        } catch (XQueryException ex) {
            throw new TransformerException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds a SAXSource whose XMLReader replays xmlr; the system id is taken from the reader's
     * current location and may be null.
     */
    private static SAXSource convertXMLStreamReaderToSAXSource( XMLStreamReader xmlr ) {
        String systemId = xmlr.getLocation().getSystemId();
        InputSource inputSource = new org.xml.sax.InputSource();
        inputSource.setSystemId(systemId);
        XMLReader parser = new XMLStreamReaderToXMLReader( xmlr );
        SAXSource saxSource = new SAXSource();
        saxSource.setInputSource(inputSource);
        saxSource.setSystemId(systemId);
        saxSource.setXMLReader(parser);
        return  saxSource;
    }

    /**
     * Loads and casts a resolver by class name. A class of the wrong type is reported as ME1216
     * with both class names, while load and instantiation failures come from loadURIResolver as
     * ME1212.
     */
    public static URIResolver loadDocumentURIResolver(String customURIResolver)
    throws XQueryException {
        try {
            return (URIResolver)loadURIResolver(customURIResolver);
        }
        catch (ClassCastException e) {
            Object[] args = { customURIResolver, URIResolver.class.getName() };
            throw MediatorMessage.createException("ME1216", args, e);
        }
    }
    
    /**
     * Same pattern as loadDocumentURIResolver, casting to a module resolver.
     */
    public static ModuleURIResolver loadModuleURIResolver(String customURIResolver)
    throws XQueryException {
        try {
            return (ModuleURIResolver)loadURIResolver(customURIResolver);
        }
        catch (ClassCastException e) {
            Object[] args = { customURIResolver, ModuleURIResolver.class.getName() };
            throw MediatorMessage.createException("ME1216", args, e);
        }
    }
    
    /**
     * Same pattern, casting to a collection resolver.
     */
    public static CollectionURIResolver loadCollectionURIResolver(String customURIResolver)
    throws XQueryException {
        try {
            return (CollectionURIResolver)loadURIResolver(customURIResolver);
        }
        catch (ClassCastException e) {
            Object[] args = { customURIResolver, CollectionURIResolver.class.getName() };
            throw MediatorMessage.createException("ME1216", args, e);
        }
    }

    /**
     * Same pattern, casting to an updating resolver.
     */
    public static UpdatingURIResolver loadUpdatingURIResolver(String customURIResolver)
    throws XQueryException {
        try {
            return (UpdatingURIResolver)loadURIResolver(customURIResolver);
        }
        catch (ClassCastException e) {
            Object[] args = { customURIResolver, UpdatingURIResolver.class.getName() };
            throw MediatorMessage.createException("ME1216", args, e);
        }
    }
    
    /**
     * Creates the instance through newInstance, so the class needs an accessible no-argument
     * constructor. ClassNotFound, Instantiation and IllegalAccess failures are each mapped to
     * ME1212 carrying the exception's message.
     */
    private static Object loadURIResolver(String customURIResolver)
    throws XQueryException {
        try {
            return com.qualabex.xquery.util.ClassLoader.loadExternalClass(customURIResolver).newInstance();
        } catch (ClassNotFoundException e) {
            Object[] args = { e.getMessage() };
            throw MediatorMessage.createException("ME1212", args, e);
        } catch (InstantiationException e) {
            Object[] args = { e.getMessage() };
            throw MediatorMessage.createException("ME1212", args, e);
        } catch (IllegalAccessException e) {
            Object[] args = { e.getMessage() };
            throw MediatorMessage.createException("ME1212", args, e);
        }
    }

    /**
     * Tests whether the specified source is an instance of a StAXSource,
     * either the internal one or javax.xml.transform.stax.StAXSource
     * when that class is available.
     * 
     * @param source an instance of {@see javax.xml.transform.Source}.
     * @return true if the source is a StAXSource, false otherwise.
     */
    public static boolean isStAXSource( Source source ) {
        // The internal class is checked first; the reflective check runs only when the javax class
        // was loaded.
        return source instanceof StAXSource
                || (StAXSource!=null && StAXSource.isAssignableFrom(source.getClass()));
    }

    /**
     * Returns a XMLStreamReader from an instance of a StAXSource.
     *
     * <p>If 'source' is not a StAXSource, null is returned.
     *
     * @param source an instance of {@see javax.xml.transform.Source}.
     * @return a XMLStreamReader if 'source' is a StAXSource; null otherwise.
     * @throws TransformerException if the StAXSource does not wrap
     *          a XMLStreamReader.
     */
    public static XMLStreamReader getXMLStreamReaderFromStAXSource(Source source) throws javax.xml.transform.TransformerException {
        assert source != null;
        if ( !isStAXSource( source ) ) {
            return null;
        }
        try {
            if(source instanceof StAXSource)
                return ((StAXSource) source).getXMLStreamReader();
            else {
                // The javax source is read reflectively. One built from an event reader returns a
                // null stream reader and is refused, because only stream readers can be adapted to
                // SAX.
                XMLStreamReader xmlr = (XMLStreamReader)StAXSourceGetXMLStreamReader.invoke(source, (Object[])null);
                if (xmlr == null) {
                    XMLEventReader xmlev = (XMLEventReader)StAXSourceGetXMLEventReader.invoke(source, (Object[])null);
                    throw new TransformerException( "The StAXSource must be created with a XMLStreamReader." );
                } else {
                    return xmlr;
                }
            }
        } catch (Exception e) {
            // Reflection failures, and the TransformerException thrown just above, all reach the
            // caller wrapped in a new TransformerException.
            throw new TransformerException(e);
        }
    }
    
 
    /**
     * Finds collection by its uri.
     *
     * @param href URI
     * @param base base URI used to resolve href.
     * @param executionContext execution context object
     * @return collection in the executionContext
     */

    public static Iterator resolveCollection(String href, String base, 
            ExecutionContext executionContext) throws CollectionNotFoundException {

    	// Same prefix handling as resolve, so the collection resolvers see the plain URI.
    	boolean isUriUpdated = MediatorUtil.isUriUpdated(href);
        if (isUriUpdated) {
            href = href .substring("ellefen-update:".length(), 
                    href.length());
        }
        assert executionContext != null;

        Iterator iter = null;
        try {
            // First, get collection by the execution context's collection resolver
            iter = executionContext.getCollectionURIResolver().resolve(href, base);

            // If collection still cannot be found, fall back to the default resolver
            if (iter == null && iter != CollectionURIResolverImpl.Singleton)
                iter = CollectionURIResolverImpl.Singleton.resolve(href, base);
        } catch (Throwable ex) {
            // Any failure from either resolver, including errors, is reported as a missing
            // collection with the cause attached.
            throw new CollectionNotFoundException(href, ex);
        }

        if (iter == null)
            throw new CollectionNotFoundException(href, null);
        else if (isUriUpdated) {
            // The original iterator is registered for closing before it is drained, because the
            // list's iterator replaces it.
            if (iter instanceof ClosableResource) {
                executionContext.addClosableResource((ClosableResource)iter);
            }
            // return a collection in linked tree
            ArrayList sources = new ArrayList();
            // Every member is read eagerly here, so the returned collection holds only linked
            // trees.
            while (iter.hasNext()) {
                Object item = iter.next();
                Source source = null;
                try {
                    // String members are URLs resolved through the context's document resolver
                    // with StAX allowed; any other member must already be a Source.
                    if (item instanceof String) {
                        String url = (String) item;
                        source = executionContext.getDocumentURIResolver().resolve(url, base, true);
                    }
                    else // for non-string returned by CollectionURIResovlers
                        source = (Source) item;
                    
                    source = materializeToLinkedTree(source, executionContext.getExpressionEvaluator().getController());
                } catch(TransformerException e) {
                    // A member that fails to resolve or parse fails the whole collection.
                    throw new CollectionNotFoundException(href, e);
                }
                sources.add(source);
            }

            iter = sources.iterator();
        }
        else if (iter instanceof ClosableResource) {
            // Collections without the update prefix are returned lazily, and closable iterators
            // are handed to the context for later release.
            executionContext.addClosableResource((ClosableResource)iter);
        }

        return iter;
    }

    /**
     * A TransformerException thrown when a collection isn't found.
     */
    public static final class CollectionNotFoundException extends TransformerException {
        
        CollectionNotFoundException(String href, Throwable cause) {
            // Message ME1501 takes the href, and the locator carries it as the system id.
            super(MediatorMessage.Messages.getMessageWithoutPrefix("ME1501", new Object [] { href }), 
                    new CollectionSourceLocator(href), cause);
        }
    }
    
    /**
     * A source locator for CollectionNotFoundException.
     */
    private static final class CollectionSourceLocator implements SourceLocator {
        private final String systemId;
        
        public CollectionSourceLocator(String systemId) {
            this.systemId = systemId;
        }

        /**
         * A collection URI has no position, so the line and column are reported as -1 and the
         * public id as null.
         */
        public int getColumnNumber() {
            return -1;
        }

        public int getLineNumber() {
            return -1;
        }

        public String getPublicId() {
            return null;
        }

        public String getSystemId() {
            return systemId;
        }
        
    }
}

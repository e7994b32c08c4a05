/*
 * Filters the SAX event stream of a wrapped XMLReader so that only events for nodes matched by a
 * projection Tree reach the client's content and lexical handlers. A caller gets an instance from
 * createXMLReader, calls init with the real parser, then calls parse. preParsing installs this
 * object as the parser's handler. postParsing, run in a finally block, restores the client's
 * handlers, runs the ParsingFunctor and hands the instance back to the Tree for reuse. Each
 * element start is tested: a match is forwarded, a subtree that cannot match is skipped whole, and
 * a subtree needing no further tests is suspended and passed through untouched, with one depth
 * counter tracking nesting inside either.
 */
package com.qualabex.xquery.mediator.projection;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Acts both as the XMLReader the client calls and as the ContentHandler and LexicalHandler the
 * wrapped parser calls during parse.
 */
final class ProjectingXMLReader extends AbstractProjectingImpl implements
        XMLReader, ContentHandler, LexicalHandler {

    /**
     * Reuses the instance cached on the tree when there is one, clearing the slot so it is not
     * handed out twice before postParsing puts it back; otherwise builds a new one.
     */
    public static ProjectingXMLReader createXMLReader(Tree tree) {
        if (tree.xmlReader != null) {
            ProjectingXMLReader reader = tree.xmlReader;
            tree.xmlReader = null;
            return reader;
        }
        return new ProjectingXMLReader(tree);
    }

    private static final String LEXICAL_HANDLER_PROPERTY =
        "http://xml.org/sax/properties/lexical-handler";

    /**
     * Callback run once at the end of every parse, after the client's handlers are back on the
     * delegate; its XQueryException surfaces as a SAXException only if parsing had not already
     * failed.
     */
    public static interface ParsingFunctor {

        void post() throws XQueryException;

    }

    /**
     * Used by init when no functor is given, so postParsing can call post without a null check.
     */
    public static final ParsingFunctor NoopParsingFunctor = new ParsingFunctor() {

        public void post() {
        }

    };

    /**
     * Set by init and cleared by postParsing, so init must run again before each parse.
     */
    private XMLReader delegate;

    /**
     * Only labels parse errors; parse(String) reports its own argument instead, since that
     * parameter shadows this field.
     */
    private String systemId;

    private ParsingFunctor parsingFunctor;

    /**
     * Downstream handler for filtered events, taken from the delegate at init time and put back
     * onto it after parsing.
     */
    private ContentHandler ch;

    /**
     * Stays null when the delegate does not support the lexical-handler property, and then this
     * object is never registered for lexical events.
     */
    private LexicalHandler lh;

    private ProjectingXMLReader(Tree tree) {
        super(tree, new StepListenerContext());
    }

    /**
     * Captures the delegate's current handlers as downstream targets before parse replaces them
     * with this object. An unrecognized or unsupported lexical-handler property is swallowed,
     * leaving lh null. Resetting depth and skip clears state left by an earlier parse that ended
     * inside a skipped subtree.
     */
    public void init(XMLReader delegate, String systemId, ParsingFunctor parsingFunctor) {
        assert delegate != null;

        this.delegate = delegate;
        this.systemId = systemId;
        this.parsingFunctor = parsingFunctor == null ? NoopParsingFunctor : parsingFunctor;

        ch = delegate.getContentHandler();
        lh = null;
        try {
            lh = (LexicalHandler) delegate.getProperty(LEXICAL_HANDLER_PROPERTY);
        } catch (SAXNotRecognizedException e) {
        } catch (SAXNotSupportedException e) {
        }

        depth = 0;
        skip = false;
    }

    /**
     * Supplies a depth context that also carries unsent namespace mappings from a parent level
     * into its child, see SAXDepthContext.
     */
    DepthContext createDepthContext(StepListenerContext listenerContext) {
        return new SAXDepthContext(tree, listenerContext);
    }

    /**
     * Returns the downstream handler, not this object, even while a parse has this object
     * installed on the delegate.
     */
    public ContentHandler getContentHandler() {
        return ch;
    }

    public DTDHandler getDTDHandler() {
        return delegate.getDTDHandler();
    }

    public EntityResolver getEntityResolver() {
        return delegate.getEntityResolver();
    }

    public ErrorHandler getErrorHandler() {
        return delegate.getErrorHandler();
    }

    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return delegate.getFeature(name);
    }

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return delegate.getProperty(name);
    }

    /**
     * An IOException, SAXException or XQueryException from preParsing or the delegate is rethrown
     * as a SAXException built from the error and systemId. postParsing always runs; its own
     * XQueryException is reported only when nothing failed earlier, so the caller sees the first
     * error.
     */
    public void parse(InputSource input) throws IOException, SAXException {
        boolean processingException = false;
        try {
            preParsing();
            delegate.parse(input);
        } catch (IOException e) {
            processingException = true;
            throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
        } catch (SAXException e) {
            processingException = true;
            throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
        } catch (XQueryException e) {
            processingException = true;
            throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
        } finally {
            try {
                postParsing();
            } catch (XQueryException e) {
                if (!processingException) {
                    throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
                }
            }
        }
    }

    /**
     * Same flow as parse(InputSource); here systemId is the argument, so error messages name the
     * document actually requested.
     */
    public void parse(String systemId) throws IOException, SAXException {
        boolean processingException = false;
        try {
            preParsing();
            delegate.parse(systemId);
        } catch (IOException e) {
            processingException = true;
            throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
        } catch (SAXException e) {
            processingException = true;
            throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
        } catch (XQueryException e) {
            processingException = true;
            throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
        } finally {
            try {
                postParsing();
            } catch (XQueryException e) {
                if (!processingException) {
                    throw new SAXException(MediatorMessage.createXMLParseXPathException(e, systemId));
                }
            }
        }
    }

    /**
     * Only records the target; preParsing installs it on the delegate indirectly, keeping this
     * object as the delegate's handler.
     */
    public void setContentHandler(ContentHandler handler) {
        ch = handler;
    }

    public void setDTDHandler(DTDHandler handler) {
        delegate.setDTDHandler(handler);
    }

    public void setEntityResolver(EntityResolver resolver) {
        delegate.setEntityResolver(resolver);
    }

    public void setErrorHandler(ErrorHandler handler) {
        delegate.setErrorHandler(handler);
    }

    /**
     * Reads the current value first and calls setFeature only when it differs; errors from
     * getFeature still propagate.
     */
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        boolean b = delegate.getFeature(name);
        if (b != value) {
            delegate.setFeature(name, value);
        }
    }

    /**
     * The lexical handler is kept locally, like the content handler, so the delegate keeps
     * reporting to this object; every other property goes straight to the delegate.
     */
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (LEXICAL_HANDLER_PROPERTY.equals(name)) {
            lh = (LexicalHandler) value;
        } else {
            delegate.setProperty(name, value);
        }
    }

    /**
     * Interposes this object only for handler kinds the client has set; with lh null, comment,
     * CDATA, DTD and entity callbacks are never received. The inherited reset runs before any
     * event arrives.
     */
    void preParsing() throws SAXNotRecognizedException, SAXNotSupportedException, XQueryException {
        if (ch != null) {
            delegate.setContentHandler(this);
        }
        if (lh != null) {
            delegate.setProperty(LEXICAL_HANDLER_PROPERTY, this);
        }

        reset();
    }

    /**
     * Undoes preParsing, runs the functor, drops the delegate and functor, and returns this
     * instance to the tree's single-slot cache unless another reader already fills it.
     */
    void postParsing() throws SAXNotRecognizedException, SAXNotSupportedException, XQueryException {
        if (ch != null) {
            delegate.setContentHandler(ch);
        }
        if (lh != null) {
            delegate.setProperty(LEXICAL_HANDLER_PROPERTY, lh);
        }
        parsingFunctor.post();
        delegate = null;
        parsingFunctor = null;
        if  (tree.xmlReader == null) {
            tree.xmlReader = this;
        }
    }

    /**
     * The document node is forwarded only when the start evaluator accepts the generic document
     * context.
     */
    public void startDocument() throws SAXException {
        try {
            if (startNodeEvaluator.evaluateNode(NodeTest.MatchContext.AnyDocumentContext)) {
                ch.startDocument();
            }
        } catch (XQueryException e) {
            throw new SAXException(e);
        }
    }

    /**
     * The tree is reset after the end evaluation whether or not endDocument was forwarded.
     */
    public void endDocument() throws SAXException {
        try {
            if (endNodeEvaluator.evaluateNode(null)) {
                ch.endDocument();
            }

            tree.reset();
        } catch (XQueryException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Element nesting depth inside the subtree currently being skipped or suspended.
     */
    private int depth;

    /**
     * Boolean to indicate if we have to skip the event handling.
     * If we can prove that the element node we are currently on has
     * absolutely no chance of ending up in the result set the skip
     * variable will be set to <code>true</code>. In this case all
     * events from the subtree will be ignored.
     * Please note that no namespace mappings will be pushed on the
     * namespace stack while this variable is <code>true</code>.
     */
    private boolean skip;

    /**
     * A NodeTest.MatchContext used when evaluating start node events.
     */
    private final NodeTest.MatchContext elementContext = new NodeTest.MatchContext(NodeTest.BITMASK_ELEMENT);

    /**
     * A NodeTest.MatchContext used when evaluating processing instruction events.
     */
    private final NodeTest.MatchContext piContext = new NodeTest.MatchContext(NodeTest.BITMASK_PI);

    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {

        // While skipping, only nesting is counted; while suspended, the element goes through
        // unevaluated. Both bump depth so endElement can find the subtree's closing tag.
        if (skip) {
            assert !suspend;
            depth++;
            return;
        }

        if (suspend) {
            assert !skip;
            ch.startElement(namespaceURI, localName, qName, atts);
            depth++;
            return;
        }

        // When localName is null it is cut from the qualified name: qName "x:item" gives offset 1
        // and ln "item"; "item" with no colon is used whole.
        String ln = localName;
        if (ln == null) {
            int offset = qName.indexOf(':');
            ln = offset == -1 ? qName : qName.substring(offset + 1);
        }
        assert (ln != null) && (ln.indexOf(':') == -1);

        try {
            elementContext.localPart = ln;
            elementContext.namespaceURI = namespaceURI;
            if (startNodeEvaluator.evaluateNode(elementContext)) {

                // Mappings recorded for this level are sent once, just before the matched element;
                // slot 0 flips from "false" to "true" and the rest are prefix, URI pairs, so
                // {"false","a","urn:a"} emits startPrefixMapping("a","urn:a").
                String[] ns = depthContext.ns[depthContext.stepContext.currentDepth];
                if (ns != null && ns[0] == "false") {
                    ns[0] = "true";
                    for (int i = 1; i < ns.length;) {
                        ch.startPrefixMapping(ns[i++], ns[i++]);
                    }
                }

                ch.startElement(namespaceURI, localName, qName, atts);

                // When canSuspend allows it the subtree is passed through; depth 1 counts this
                // element, so its own end tag ends suspension.
                if (canSuspend()) {
                    suspend = true;
                    depth = 1;
                }
            } else {
                // A rejected element is not forwarded; its subtree is skipped only if no pending
                // step at this depth has a descendant axis, otherwise its children are still
                // evaluated one by one.
                boolean canSkip = true;
                CurrentSteps currentSteps = depthContext.currentSteps[depthContext.stepContext.currentDepth];
                for (int stepIx = 0; stepIx < currentSteps.size; stepIx++) {
                    // a pending step on this axis may still match inside the subtree
                    if ((currentSteps.steps[stepIx].axis & Step.BITMASK_DESCENDANT) != 0) {
                        assert currentSteps.steps[stepIx].listeners == null;
                        canSkip = false;
                        break;
                    }
                }

                if (canSkip) {
                    skip = true;
                    depth = 1;
                }
            }
        } catch (XQueryException e) {
            throw new SAXException(e);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
    throws SAXException {
        try {
            // Depth 0 means the end tag of the element that started skipping has arrived; only
            // then does the end evaluator run, pairing the one start evaluation made for it, and
            // its result is ignored since nothing was forwarded.
            if (skip) {
                depth--;
                if (depth == 0) {
                    skip = false;
                    endNodeEvaluator.evaluateNode(null);
                }
                return;
            }
            // Every end tag inside suspension is forwarded; when the outermost closes, the end
            // evaluation pairs with its matching start and the mappings it opened are ended after
            // the element, as SAX orders them.
            if (suspend) {
                ch.endElement(namespaceURI, localName, qName);

                depth--;
                if (depth == 0) {
                    suspend = false;
                    String[] ns = depthContext.ns[depthContext.stepContext.currentDepth];
                    endNodeEvaluator.evaluateNode(null);
                    if (ns != null && ns[0] == "true") {
                        // The loop advances i twice per pass, so only odd indexes, the prefixes,
                        // are read: {"true","a","urn:a","b","urn:b"} ends "a" then "b".
                        for (int i = 1; i < ns.length; i++) {
                            ch.endPrefixMapping(ns[i++]);
                        }
                    }
                }
            } else {
                // The slot is read before the end evaluation; the element and its mappings are
                // forwarded only when that evaluation returns true.
                String[] ns = depthContext.ns[depthContext.stepContext.currentDepth];

                if (endNodeEvaluator.evaluateNode(null)) {
                    ch.endElement(namespaceURI, localName, qName);
                    if (ns != null && ns[0] == "true") {
                        for (int i = 1; i < ns.length; i++) {
                            ch.endPrefixMapping(ns[i++]);
                        }
                    }
                }
            }
        } catch (XQueryException e) {
            throw new SAXException(e);
        }
    }

    /**
     * The array parameter shadows the handler field, hence this.ch; outside skip and suspend, text
     * is tested as a generic text leaf.
     */
    public void characters(char[] ch, int start, int length)
    throws SAXException {
        if (skip) {
            return;
        }
        if (suspend) {
            this.ch.characters(ch, start, length);
            return;
        }
        try {
            if (leafNodeEvaluator.evaluateNode(NodeTest.MatchContext.AnyTextContext)) {
                this.ch.characters(ch, start, length);
            }
        } catch (XQueryException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Handled exactly like characters, against the same text context.
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException {
        if (skip) {
            return;
        }
        if (suspend) {
            this.ch.ignorableWhitespace(ch, start, length);
            return;
        }

        try {
            if (leafNodeEvaluator.evaluateNode(NodeTest.MatchContext.AnyTextContext)) {
                this.ch.ignorableWhitespace(ch, start, length);
            }
        } catch (XQueryException e) {
            throw new SAXException(e);
        }
    }

    public void processingInstruction(String target, String data)
    throws SAXException {
        if (skip) {
            return;
        }
        if (suspend) {
            ch.processingInstruction(target, data);
            return;
        }
        try {
            // The target is stored on the shared PI context so a test naming a specific target can
            // compare against it.
            piContext.target = target;
            if (leafNodeEvaluator.evaluateNode(piContext)) {
                ch.processingInstruction(target, data);
            }
        } catch (XQueryException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Forwarded even inside a skipped subtree, as are setDocumentLocator and the DTD and entity
     * callbacks.
     */
    public void skippedEntity(String name) throws SAXException {
        ch.skippedEntity(name);
    }

    /**
     * On entering a level, mappings the parent holds but has not sent (flag "false") are inherited
     * by the slot read after super.startDepth(), so they can still be emitted with the first
     * matching descendant.
     */
    private static class SAXDepthContext extends DepthContext {

        public SAXDepthContext(Tree tree, StepListenerContext stepContext) {
            super(tree, stepContext);
        }

        public void startDepth() {
            String[] pns = ns[stepContext.currentDepth];
            super.startDepth();
            if (pns != null && pns[0] == "false") {
                // An empty slot takes a full copy of the parent's array, flag included.
                if (ns[stepContext.currentDepth] == null) {
                    ns[stepContext.currentDepth] = new String[pns.length];
                    System.arraycopy(pns, 0, ns[stepContext.currentDepth], 0, pns.length);
                } else {
                    assert ns[stepContext.currentDepth][0] == "false";
                    // Otherwise each parent pair is appended unless the slot already declares that
                    // prefix, so the nearer declaration wins: parent {"false","a","u1","b","u2"}
                    // merged into {"false","a","u3"} gives {"false","a","u3","b","u2"}.
                    for (int i = 1; i < pns.length;) {
                        String parentPrefix = pns[i++];
                        boolean foundSamePrefix = false;
                        for (int j = 1; j < ns[stepContext.currentDepth].length; j += 2) {
                            String prefix = ns[stepContext.currentDepth][j];
                            if (parentPrefix == prefix || parentPrefix.equals(prefix)) {
                                foundSamePrefix = true;
                                break;
                            }
                        }

                        if (foundSamePrefix) {
                            i++;
                        } else {
                            String uri = pns[i++];
                            String[] oldNsSlot = ns[stepContext.currentDepth];
                            // The array grows by one pair per appended mapping, keeping the flag
                            // at index 0.
                            ns[stepContext.currentDepth] =
                                new String[ns[stepContext.currentDepth].length + 2];
                            System.arraycopy(oldNsSlot, 0, ns[stepContext.currentDepth], 0, oldNsSlot.length);
                            ns[stepContext.currentDepth][oldNsSlot.length] = parentPrefix;
                            ns[stepContext.currentDepth][oldNsSlot.length + 1] = uri;
                        }
                    }
                }
            }
        }

    }

    /**
     * Outside skip and suspend the mapping is only recorded, one level below the current depth
     * because SAX reports it before the startElement it belongs to; startElement sends it if that
     * element matches.
     */
    public void startPrefixMapping(String prefix, String uri)
    throws SAXException {
        if (skip) {
            return;
        }
        if (suspend) {
            ch.startPrefixMapping(prefix, uri);
            return;
        }
        depthContext.addNamespace(prefix, uri, depthContext.stepContext.currentDepth + 1);
    }

    /**
     * Only suspended subtrees forward the parser's end mappings; elsewhere endElement ends
     * recorded mappings itself, and skipped ones were never started.
     */
    public void endPrefixMapping(String prefix) throws SAXException {
        if (suspend) {
            ch.endPrefixMapping(prefix);
            return;
        }
    }

    public void setDocumentLocator(Locator locator) {
        ch.setDocumentLocator(locator);
    }

    //
    // LexicalHandler Implementation
    //

    public void comment(char[] ch, int start, int length)
    throws SAXException {
        // Comments go to the lexical handler under the same skip, suspend and evaluation rules as
        // text, tested against the generic comment context.
        if (skip) {
            return;
        }
        if (suspend) {
            lh.comment(ch, start, length);
            return;
        }
        try {
            if (leafNodeEvaluator.evaluateNode(NodeTest.MatchContext.AnyCommentContext)) {
                lh.comment(ch, start, length);
            }
        } catch (XQueryException e) {
            throw new SAXException(e);
        }
    }

    /**
     * CDATA boundaries are forwarded without evaluation unless skipping, so they reach the handler
     * even around text that was filtered out.
     */
    public void startCDATA() throws SAXException {
        if (skip) {
            return;
        }
        lh.startCDATA();
    }

    public void endCDATA() throws SAXException {
        if (skip) {
            return;
        }
        lh.endCDATA();
    }

    /**
     * DTD and entity boundaries pass through regardless of skip or suspend.
     */
    public void startDTD(String name, String publicId, String systemId)
    throws SAXException {
        lh.startDTD(name, publicId, systemId);
    }

    public void endDTD() throws SAXException {
        lh.endDTD();
    }

    public void startEntity(String name) throws SAXException {
        lh.startEntity(name);
    }

    public void endEntity(String name) throws SAXException {
        lh.endEntity(name);
    }

}

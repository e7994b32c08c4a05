/*
 * Replaces an fn:doc call whose single argument is a string literal with constructor expressions
 * built from the document it names. The instance acts as its own SAX content handler. inLineFnDoc
 * resolves the URI and starts the parse, and the callbacks then grow the tree. The parse keeps the
 * following shared fields: currNode is the node being filled, currExpr is the sequence that
 * receives new children, and nsMappings holds the prefixes in scope. Elements become element
 * constructors, attributes become attribute constructors with string literal values, and character
 * data becomes text constructors, all nested under one document constructor. Ignorable whitespace,
 * processing instructions and skipped entities add nothing.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Inlines fn:doc calls with a literal string argument by parsing the document
 * into constructor expressions.
 *
 */
class FnDoc extends SubstituteVisitor implements ContentHandler {

    /**
     * Root of the built tree; created in startDocument and returned by inLineFnDoc.
     */
    private CompDocConstructor compDoc;

    /**
     * The document constructor, the open element, or the text constructor that is collecting
     * adjacent character chunks.
     */
    private Expression currNode;

    /**
     * Sequence where new elements, attributes and text are appended; it belongs to the open
     * element or to the document.
     */
    private Expr currExpr;

    private StaticContext staticContext;

    /**
     * Maps each prefix in scope to its NamespaceDeclaration; replaced by a new map on each parse.
     */
    private Map nsMappings;

    public FnDoc(StaticContext sc) {
        this.staticContext = sc;
    }

    /**
     * Returns null when the argument is not a string literal, so the call is not replaced. Any
     * failure while loading or parsing becomes XQueryException EX0082 carrying the literal.
     */
    public Expression normalizeFnDoc(FunctionCall fnDoc) throws XQueryException {
        ExpressionList args = fnDoc.getArguments();
        assert (args.size() == 1);

        Expression arg = args.get(0);

        // string literal argument
        if (arg.getExpressionKind() == Expression.LITERAL
                && ((Literal) arg).getType() == Literal.STRING) {
            /*
             * fn:doc("./testfiles/testfile7.xml")
             */

            try {
                return this.inLineFnDoc(((Literal) arg).getCharacters());
            } catch (Exception e) {
                throw new XQueryException("EX0082",
                        ExtractorMessage.Messages, ((Literal) arg).getCharacters());
            }
        }

        return null;

    }

    /**
     * A relative uri is resolved against the main module's base URI when one exists, e.g. base
     * dir/main.xq with a.xml gives dir/a.xml. Otherwise the uri is used as given.
     */
    Expression inLineFnDoc(String uri) throws ParserConfigurationException,
            SAXException, FactoryConfigurationError, IOException,
            URISyntaxException {
        SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();

        XMLReader parser = saxParser.getXMLReader();

        // With namespaces on, startElement receives namespace URIs and startPrefixMapping is
        // called. With namespace-prefixes off, xmlns attributes do not appear among the element's
        // attributes.
        parser.setFeature("http://xml.org/sax/features/namespaces", true);
        parser.setFeature("http://xml.org/sax/features/namespace-prefixes",
                false);
        // External general and parameter entities are not included in the parse.
        parser.setFeature("http://xml.org/sax/features/external-general-entities",
                false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities",
                false);

        // All parse state lives in this instance, so one instance can run only one parse at a
        // time.
        parser.setContentHandler(this);

        // Cleared so that a result from an earlier parse is never returned.
        this.compDoc = null;

        this.nsMappings = new HashMap();

        URI docUri = null;
        if (staticContext.getMainModule() != null
                && staticContext.getMainModule().getBaseURI() != null) {
            URI baseUri = new URI(staticContext.getMainModule().getBaseURI());
            docUri = baseUri.resolve(uri);
        } else {
            docUri = new URI(uri);
        }

        parser.parse(docUri.toString());
        return compDoc;
    }

    @Override
    public void startDocument() throws SAXException {
        currExpr = new Expr(new DefaultExpressionList());
        compDoc = new CompDocConstructor(currExpr);
        currNode = compDoc;
    }

    @Override
    public void endDocument() throws SAXException {
        // When the document yields exactly one top-level item, that item becomes the document
        // constructor's content directly, without the wrapping sequence.
        if (((Expr) compDoc.getExpression()).getSequence().size() == 1)
            compDoc.setExpression(((Expr) compDoc.getExpression()).getSequence().get(0));

    }

    @SuppressWarnings("unchecked")
    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {

        NamespaceContext.NamespaceDeclaration nsd = new NamespaceContext.NamespaceDeclaration(
                1, prefix, uri);

        // A repeated prefix replaces the earlier entry. The entry is removed when its scope ends.
        nsMappings.put(prefix, nsd);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        nsMappings.remove(prefix);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

        Expr elemContent = new Expr(new DefaultExpressionList());

        CompElemConstructor elem;
        // The qualified name is split at the first colon, e.g. x:item gives prefix x and local
        // name item. An unprefixed name gets a null prefix. In both cases the parser supplies the
        // namespace URI.
        if (qName.indexOf(':') == -1) {
            elem = new CompElemConstructor(new QName(null, qName, namespaceURI),
                    elemContent);
        } else {
            elem = new CompElemConstructor(new QName(qName.substring(0, qName
                    .indexOf(':')), qName.substring(qName.indexOf(':') + 1),
                    namespaceURI), elemContent);
        }

        // The element is given the map object as it stands when the element starts.
        elem.setNsContext(nsMappings);

        // The element is appended to its parent's sequence, and then the handler descends into it,
        // so its attributes and child nodes go into elemContent.
        currExpr.getSequence().add(elem);
        currNode = elem;
        currExpr = elemContent;

        // handling the attributes
        for (int ix = 0; ix < atts.getLength(); ix++) {
            CompAttrConstructor cat;

            String attQName = atts.getQName(ix);
            String attUri = atts.getURI(ix);
            if (attQName.indexOf(':') == -1) {
                cat = new CompAttrConstructor(new QName(null, attQName, attUri),
                        this.LiteralString(atts.getValue(ix)));
            } else {
                cat = new CompAttrConstructor(new QName(attQName.substring(0, attQName
                        .indexOf(':')), attQName.substring(attQName.indexOf(':') + 1),
                        attUri), this.LiteralString(atts.getValue(ix)));
            }
            currExpr.getSequence().add(cat);

        }
    }

    private Literal LiteralString(String characters) {
        return new Literal(Literal.STRING, characters);

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {

        // If text was the last thing seen, currNode is a text constructor, and the code takes its
        // parent's parent (text, then content Expr, then element) as the element that is ending.
        CompElemConstructor ce = null;
        if (currNode.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR) {
            // compelem
            ce = (CompElemConstructor) currNode;
        } else if (currNode.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR)
            // comp text
            ce = (CompElemConstructor) currNode.getParent().getParent();
        else
            assert (false);

        // The handler climbs from the ending element through its enclosing sequence to the parent
        // constructor and resumes appending to that constructor's content.
        currNode = ce.getParent().getParent();

        if (currNode.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR) {
            currExpr = (Expr) ((CompElemConstructor) currNode).getExpression();
        } else if (currNode.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR) {
            currExpr = (Expr) ((CompDocConstructor) currNode).getExpression();
        } else {
            assert (false);
        }

    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // Zero-length chunks are ignored, so they never create empty text constructors.
        if (length == 0)
            return;

        // SAX may deliver one run of text in several calls, and consecutive chunks are joined into
        // one text constructor, e.g. ab then c gives abc.
        if (currNode.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) {
            // current node is a text node
            CompTextConstructor ct = (CompTextConstructor) currNode;

            // should always be a literal
            ((Literal) ct.getExpression()).setCharacters(((Literal) ct
                    .getExpression()).getCharacters().concat(
                    new String(ch, start, length)));

        } else {
            String txt = new String(ch, start, length);

            CompTextConstructor ct = new CompTextConstructor(this
                    .LiteralString(txt));
            currExpr.getSequence().add(ct);
            // Later chunks append here until an element start or end moves currNode away.
            currNode = ct;

        }

    }

    /**
     * Ignorable whitespace adds nothing to the built tree.
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }
}

/*
 * Turns a pull-style event stream from XQueryStreamReader into a DOM node, built in a fresh
 * Document on each parse call. parse reads events until one completes a result: an element with no
 * enclosing document, a lone comment, processing instruction, text or attribute, or a whole
 * document at its end event. Instance fields hold the element depth, the node being filled and its
 * parent, so one instance must not run two parses at once. The two append helpers swap the
 * Document for a DocumentFragment when content at depth zero cannot sit directly in a Document,
 * and they move the existing children over with the copy helper.
 */
package com.qualabex.xquery.mediator.conversion;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XQueryStreamReaderToDOMNode {
    

    /**
     * Configures the static factory, which every instance shares, so these settings apply to all
     * converters; the field resets here are repeated at the start of parse.
     */
    public XQueryStreamReaderToDOMNode() {

        builderFactory.setValidating(false);
        builderFactory.setNamespaceAware(true);

        level = 0;
        toplevelElementsNode = 0;
        currentNode = null;
        parentNode = null;
        resultNode = null;
        doc = null;
        fragment = false;
    }

    public Node parse(XQueryStreamReader xqsr)
            throws XQueryException  {

        try {

            DocumentBuilder builder = null;

            // State from a previous parse is cleared so a reused instance starts at depth zero
            // with no open node; doc itself is replaced just below.
            level = 0;
            toplevelElementsNode = 0;
            currentNode = null;
            parentNode = null;
            resultNode = null;

            int currEvent = 0;
            int nsMax = 0;
            int nsCnt = 0;
            String elPrefix = null;
            Element el = null;
            String elUri = null;
            String elLocalName = null;
            String nsPrefix = null;
            String nsUri = null;

            builder = builderFactory.newDocumentBuilder();
            // Every node built in this call is owned by this new document, including nodes that
            // are returned alone without being attached to it.
            doc = builder.newDocument();

            // event 0 marks the end of the stream
            while ( (currEvent = xqsr.next()) != 0 ) {
                switch (currEvent) {

                    case 1: // start element
                        // Counts elements opened at depth zero; appendChildToParent reads this
                        // count to detect a second top-level element.
                        if (level == 0) {
                            toplevelElementsNode++;
                        }

                        // The node being filled becomes the parent of the new element; without a
                        // start-document event this is null for a top-level element, so that
                        // element is never attached to anything.
                        parentNode = currentNode;

                        elPrefix = xqsr.getPrefix();
                        elUri = xqsr.getNamespaceURI();
                        elLocalName = xqsr.getLocalName();

                        // A null prefix gives the bare local name; prefix a with local name b
                        // gives a:b.
                        String name = (elPrefix==null) ? elLocalName : elPrefix+":"+elLocalName;
                        currentNode = el = doc.createElementNS(elUri, name);

                        nsMax = xqsr.getNamespaceCount();
                        for (nsCnt = 0; nsCnt < nsMax; nsCnt++) {
                            nsPrefix = xqsr.getNamespacePrefix(nsCnt);
                            nsUri = xqsr.getNamespaceURI(nsCnt);
                            // Each namespace declaration becomes an attribute in the xmlns
                            // namespace; a null prefix declares the default namespace as plain
                            // xmlns, and prefix p gives xmlns:p.
                            String attName = (nsPrefix == null ? "xmlns" : "xmlns:" + nsPrefix);
                            el.setAttributeNS(XMLNSURI, attName, nsUri);
                        } //for

                        // write attributes
                        int attMax = xqsr.getAttributeCount();
                        for (int attCnt = 0; attCnt < attMax; attCnt++) {
                            String attPrefix = xqsr.getAttributePrefix(attCnt);
                            String attUri = xqsr.getAttributeNamespace(attCnt);
                            String attLocalName = xqsr.getAttributeLocalName(attCnt);
                            String attValue = xqsr.getAttributeValue(attCnt);
                            String attName = (attPrefix == null ? attLocalName : attPrefix+":"+attLocalName);
                            el.setAttributeNS(attUri, attName, attValue);
                        } //for

                        // Depth is raised only after appending, so a top-level element is appended
                        // while level is still 0, which the fragment check in appendChildToParent
                        // relies on.
                        appendChildToParent(currentNode);

                        level++;
                        assert (level > 0);
                        break;

                    case 2: // end element

                        assert (currentNode instanceof Element);

                        level--;

                        // A null parent means the element just closed was opened with no document
                        // around it, so it is returned at once and the rest of the stream stays
                        // unread; otherwise the parent becomes current again and its own parent is
                        // read from the DOM tree, which is null for a Document.
                        if (parentNode != null) {
                            currentNode = parentNode;
                            parentNode = parentNode.getParentNode();
                        }
                        else {
                            resultNode = currentNode;
                            return (resultNode);
                        }

                        break;

                    case 5: // comment

                        // With an open node the comment is attached to it; with none the comment
                        // alone is the whole result.
                        if (currentNode != null) {
                            Comment comment = doc.createComment(xqsr.getText());
                            currentNode.appendChild(comment);
                        }
                        else
                            return (doc.createComment(xqsr.getText()));

                        break;

                    case 7: // start document

                        assert (currentNode == null);
                        assert (parentNode == null);
                        // Later top-level content goes into this document; fragment is cleared so
                        // a second top-level element or top-level text can still trigger the swap
                        // to a fragment.
                        currentNode = doc;
                        fragment = false;
                        break;

                    case 8: // end document

                        assert (level == 0);
                        // Returns the Document, or the DocumentFragment that replaced it if a swap
                        // took place during this parse.
                        resultNode = currentNode;
                        currentNode = null;
                        return (resultNode);

                    case 3: // processing instruction

                        if (currentNode != null) {
                            currentNode.appendChild(doc.createProcessingInstruction(xqsr.getPITarget(), xqsr.getPIData()));
                        } else {
                            return (doc.createProcessingInstruction(xqsr.getPITarget(), xqsr.getPIData()));
                        }
                        break;

                    case 10: // standalone attribute

                        assert (parentNode == null);
                        assert (currentNode == null);
                        // Only attribute index 0 is read, and the Attr is returned without an
                        // owner element.
                        String attPrefix = xqsr.getAttributePrefix(0);
                        String attUri = xqsr.getAttributeNamespace(0);
                        String attLocalName = xqsr.getAttributeLocalName(0);
                        String attValue = xqsr.getAttributeValue(0);
                        String attName = (attPrefix == null ? attLocalName : attPrefix+":"+attLocalName);
                        Attr attr = doc.createAttributeNS(attUri, attName);
                        attr.setValue(attValue);
                        return attr;

                    case 4:
                    case 12: // text
                        // Text goes through appendChildToCurrent because a Document cannot hold
                        // text children directly; at depth zero that helper first swaps in a
                        // fragment.
                        if (currentNode != null) {
                            Text text = doc.createTextNode(xqsr.getText());
                            appendChildToCurrent(text);
                        } else
                            return (doc.createTextNode(xqsr.getText()));
                        break;
                    case 11: // text that cannot stand alone
                        // This kind of text has no standalone form, so with no open node the
                        // conversion fails with ME1012, naming the reader's type and the requested
                        // DOM Node type.
                        if (currentNode != null) {
                            Text text = doc.createTextNode(xqsr.getText());
                            appendChildToCurrent(text);
                        } else
                            throw MediatorMessage.createException("ME1012",
                                    new Object[]{Utils.getTypeAsString(xqsr), "org.w3c.dom.Node"});
                        break;

                    case 13: // nested stream
                        // The reader variable is replaced, so the following next calls read the
                        // nested stream and this method never resumes the outer one.
                        xqsr = xqsr.getStream();
                        break;

                    default:
                        assert false;
                        break;
                } // switch

            } // while

        } catch (ParserConfigurationException pce) {
            throw MediatorMessage.createException("ME1011", pce);
        } catch (XQueryException xqe) {
            // XQueryException passes through unchanged so errors such as ME1012 keep their code;
            // the generic handler below turns any other failure, including DOM exceptions, into
            // ME1011.
            throw xqe;
        } catch (Exception e) {
            throw MediatorMessage.createException("ME1011", e);
        }
        // Reached when the stream ends with event 0 before any result was completed; with
        // assertions disabled the caller gets null.
        assert false;    // should never reach

        return null;
    }

    /**
     * A Document may hold only one element child, so when the second top-level element arrives,
     * the Document's children move into a new DocumentFragment, which becomes parentNode and
     * receives the element. Example: start document, A opened and closed, then B opened:
     * toplevelElementsNode is 2 and level 0, so A moves to the fragment, B is appended there, end
     * element for B makes the fragment current, and end document returns the fragment. With no
     * parent nothing is appended.
     */
    private void appendChildToParent(Node current) {
        if (parentNode != null) {
            if (toplevelElementsNode == 2 && level == 0 && fragment == false) {
                assert (parentNode instanceof Document);
                Document tmp = (Document) parentNode;
                parentNode = doc.createDocumentFragment();
                copyChilderen(tmp, parentNode);
                fragment = true;
            }
            parentNode.appendChild(current);
        }
    }

    private void appendChildToCurrent(Node current) {
        // At depth zero under a Document not yet swapped, the Document is replaced by a fragment
        // holding its children before the append; once fragment is true, or inside an element, the
        // node is appended directly.
        if (level == 0 && fragment == false) {
            assert (currentNode instanceof Document);
            Document tmp = (Document) currentNode;
            currentNode = doc.createDocumentFragment();
            copyChilderen(tmp, currentNode);
            fragment = true;
        }
        currentNode.appendChild(current);
    }

    private void copyChilderen(Node doc, Node fragment) {
        Node current = null;

        // The next sibling is read before appendChild, because moving a node into the fragment
        // detaches it from the source and its old sibling link would be lost.
        for (Node node = doc.getFirstChild(); node != null;) {
            current = node;
            node = node.getNextSibling();
            fragment.appendChild(current);
        }
    }

    /**
     * Current element depth: raised after each start element is appended and lowered at each end
     * element.
     */
    private int level;
    /**
     * Number of elements started at depth zero in the current parse.
     */
    private int toplevelElementsNode;
    private Node currentNode;
    private Node parentNode;
    private Node resultNode;
    private Document doc;
    /**
     * True once the Document has been replaced by a DocumentFragment in the current parse.
     */
    private boolean fragment;

    static DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

    private static final String XMLNSURI = "http://www.w3.org/2000/xmlns/";
}

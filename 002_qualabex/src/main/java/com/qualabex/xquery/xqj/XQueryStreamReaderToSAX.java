/*
 * Replays an XQueryStreamReader as SAX events on a ContentHandler, sending comments to an optional
 * LexicalHandler. write pulls events with next() until it returns 0, and switches on each event
 * code. Element nesting is tracked with local arrays: tags holds each open element's name triple,
 * and countPrefixes and prefixes form a stack of namespace mappings so that endElement and
 * endPrefixMapping mirror the start calls. Text is copied into one reused char buffer in chunks.
 * Reader and SAX failures are rethrown as XQException.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import javax.xml.xquery.XQException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Helper class to convert a {@link XQueryStreamReader}
 * into a sequence of SAX events.
 *
 */
public class XQueryStreamReaderToSAX
{
    /** Buffer size for the char array of SAX handler callbacks. */
    final static int BUFFER_SIZE = 1000;

    /**
     * Forwards the events of the stream to the SAX handlers.
     *
     * @param xqsr the stream to read from
     * @param ch the SAX content handler to forward events to (must not be null)
     * @param lh the lexical handler to forward comments to (can be null)
     */
    public static void write(final XQueryStreamReader xqsr,
                             final ContentHandler ch,
                             final LexicalHandler lh)
        throws XQException
    {
        XQueryStreamReader stream = xqsr;
        // One buffer is reused for every characters callback, so handlers see at most BUFFER_SIZE
        // chars per call.
        char[] buffer = new char[BUFFER_SIZE];
        AttributesImpl atts = new AttributesImpl();

        // uri, local name and qname of the open element at each level
        String[] tags = new String[30];

        // stack for namespace counters and buffer
        int[] countPrefixes = new int[10];
        // Number of live entries in prefixes, summed over all open elements.
        int totalPrefixes = 0;
        String[] prefixes = new String[10];

        try {
            ch.startDocument();
            int event;
            // Holds the last event that was not skipped; case 11 uses it to tell when two
            // top-level values are adjacent.
            int prevEvent = 0;
            // Depth of open elements, which is also the next free slot in countPrefixes and tags.
            int level = 0;
            while ((event = stream.next()) != 0) {
                boolean skipTextEvent = false;
                switch (event) {
                case 1:
                    // start of an element
                    // Grow buffers if appropriate.
                    if (level == countPrefixes.length) {
                        // tags starts at 30 and countPrefixes at 10, three name slots per level,
                        // so doubling both together keeps tags exactly three times as long.
                        String[] newTags = new String[tags.length * 2];
                        System.arraycopy(tags, 0, newTags, 0, tags.length);
                        tags = newTags;
                        int[] newCountPrefixes =
                            new int[countPrefixes.length * 2];
                        System.arraycopy(
                            countPrefixes, 0, newCountPrefixes, 0,
                            countPrefixes.length);
                        countPrefixes = newCountPrefixes;
                    }
                    int nsMax = stream.getNamespaceCount();
                    // Saved per level so the matching end event knows how many mappings to pop.
                    countPrefixes[level] = nsMax;
                    // The new size adds nsMax to the doubled length, so all of this element's
                    // mappings fit after one resize.
                    if (totalPrefixes + nsMax >= prefixes.length) {
                        String[] newPrefixes =
                            new String[prefixes.length * 2 + nsMax];
                        System.arraycopy(prefixes, 0, newPrefixes, 0,
                                         totalPrefixes);
                        prefixes = newPrefixes;
                    }
                    // Namespace mappings go first.
                    for (int nsCnt = 0; nsCnt < nsMax; ++nsCnt) {
                        String nsPrefix = stream.getNamespacePrefix(nsCnt);
                        if (nsPrefix == null) {
                            nsPrefix = "";
                        }
                        String nsUri = stream.getNamespaceURI(nsCnt);
                        ch.startPrefixMapping(nsPrefix, nsUri);
                        prefixes[totalPrefixes++] = nsPrefix;
                    }
                    // Then the element name.  We need to compute this from
                    // the namespace prefix and the local name.
                    String elUri = stream.getNamespaceURI();
                    String elPrefix;

                    // With no namespace URI the prefix is ignored: SAX gets an empty URI and the
                    // bare local name as qname.
                    if (elUri == null) {
                        elPrefix = null;
                        elUri = "";
                    } else {
                        elPrefix = stream.getPrefix();
                    }
                    String elLocalName = stream.getLocalName();
                    String elQName = (elPrefix == null) ?
                        elLocalName : (elPrefix + ':' + elLocalName);
                    // Three slots per level: for example, level 2 uses tags[6..8] for URI, local
                    // name and qname.
                    tags[level*3] = elUri;
                    tags[level*3+1] = elLocalName;
                    tags[level*3+2] = elQName;
                    // Then the attributes.
                    atts.clear();
                    int attMax = stream.getAttributeCount();

                    for (int attCnt = 0; attCnt < attMax; ++attCnt) {
                        String attPrefix = stream.getAttributePrefix(attCnt);
                        String attUri = stream.getAttributeNamespace(attCnt);
                        String attLocalName =
                            stream.getAttributeLocalName(attCnt);
                        String attValue = stream.getAttributeValue(attCnt);

                        // An unprefixed attribute gets an empty URI and its local name as qname;
                        // every attribute is reported with type CDATA.
                        if (attPrefix == null) {
                            atts.addAttribute(
                                "", attLocalName, attLocalName, "CDATA",
                                attValue);
                        } else {
                            atts.addAttribute(
                                attUri, attLocalName,
                                attPrefix + ":" + attLocalName, "CDATA",
                                attValue);
                        }
                    }
                    ch.startElement(elUri, elLocalName, elQName, atts);
                    // Incremented only after startElement, so the end event reads the triple at
                    // level-1.
                    ++level;
                    break;

                case 2:
                    // end of an element
                    ch.endElement(tags[level * 3 - 3],
                                  tags[level * 3 - 2],
                                  tags[level * 3 - 1]);
                    --level;

                    // Pops the mappings of the closing element from the top of the stack: if the
                    // outer element declared 2 and the inner 1, totalPrefixes is 3 and the inner
                    // end releases only prefixes[2].
                    for (int nsCnt = totalPrefixes -
                             countPrefixes[level]; nsCnt < totalPrefixes;
                         ++nsCnt) {
                        ch.endPrefixMapping(prefixes[nsCnt]);
                    }
                    totalPrefixes -= countPrefixes[level];
                    break;
                case 3:
                    // processing instruction
                    ch.processingInstruction(stream.getPITarget(),
                                             stream.getPIData());
                    break;

                case 4:
                    // character data
                    {
                        String s = stream.getText();
                        int subtotal = s.length();
                        int total = subtotal;

                        // Forward the text in chunks that fit the buffer.
                        while (subtotal > 0) {
                            // Text longer than the buffer goes out in several calls: 2500 chars
                            // become calls of 1000, 1000 and 500.
                            int length =
                                (subtotal > BUFFER_SIZE) ? BUFFER_SIZE :
                                                           subtotal;
                            s.getChars(
                                total - subtotal, total - subtotal + length,
                                buffer, 0);
                            ch.characters(buffer, 0, length);
                            subtotal -= length;
                        }
                    }
                    break;

                case 5:
                    // comment
                    if (lh != null) {
                        // Comments are dropped when no LexicalHandler was given.
                        lh.comment(
                            stream.getText().toCharArray(), 0,
                            stream.getText().length());
                    }
                    break;

                case 10:
                    // This event cannot be expressed as SAX events.
                    throw new XQException(
                        XQXMLMessage.Messages.getMessage("SAX0001"));

                case 11:
                    // top-level text
                    {
                        // Top-level text is handled like case 4, except that a space goes before
                        // each value that follows another top-level value.
                        assert level == 0;
                        String s = stream.getText();
                        int bufferSize = buffer.length;
                        int total = s.length();
                        int subtotal = total;

                        // Adjacent top-level values are separated by a space.
                        if (level == 0 && prevEvent == 11) {
                            // The space takes buffer slot 0, so this first call carries at most
                            // bufferSize-1 chars of text: a 1500-char value sends ' ' plus 999
                            // chars, then the loop sends the last 501.
                            buffer[0] = ' ';
                            int length =
                                (subtotal > bufferSize - 1) ? bufferSize - 1 :
                                                              subtotal;
                            s.getChars(0, total - subtotal + length,
                                       buffer, 1);
                            ch.characters(buffer, 0, length + 1);
                            subtotal -= length;
                        }
                        while (subtotal > 0) {
                            int length =
                                (subtotal > bufferSize) ? bufferSize :
                                                          subtotal;
                            s.getChars(
                                total - subtotal, total - subtotal + length,
                                buffer, 0);
                            ch.characters(buffer, 0, length);
                            subtotal -= length;
                        }
                    }
                    break;

                case 12:
                    // The event carries its own character data, which writes itself to the
                    // handler.
                    stream.getCharactersArray().write(ch);
                    break;
                case 13:
                    // Continue reading from the nested stream.
                    stream = stream.getStream();
                    // Switching streams does not update prevEvent, so top-level text on both sides
                    // of the switch is still joined with a space.
                    skipTextEvent = true;
                    break;
                default:
                    // Unhandled event codes are ignored and also leave prevEvent unchanged.
                    skipTextEvent = true;
                    break;
                }

                if (!skipTextEvent) {
                    prevEvent = event;
                }    
            }
            // endDocument is reached only when next() returns 0; an exception skips it.
            ch.endDocument();
        } catch (XQueryException xqe) {
            // Errors from the stream reader become an XQException.
            throw Util.createXQException(xqe, null);
        } catch (SAXException se) {
            // Any handler SAXException is wrapped with message SAX0002 and kept as the cause.
            throw Util.createXQExceptionWithMessageString(
                XQXMLMessage.Messages.getMessage("SAX0002"), se);
        }
    }
}

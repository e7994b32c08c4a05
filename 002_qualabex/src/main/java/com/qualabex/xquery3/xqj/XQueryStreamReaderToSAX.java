/*
 * Replays an XQuery event stream into SAX handlers, bracketed by startDocument and endDocument.
 * The write method pulls numeric event codes from the reader in a loop and maps each one to the
 * matching ContentHandler or LexicalHandler call. When it meets a nested sequence, it continues
 * with the nested stream. Per-level arrays for element names and namespace prefixes let each end
 * event repeat the names and prefix mappings of its start. Reader and SAX failures are rethrown as
 * XQException.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class XQueryStreamReaderToSAX {

  /**
   * Largest number of characters passed in one characters() call; longer text is split into chunks
   * of this size.
   */
  static final int BUFFER_SIZE = 1000;

  /**
   * The lexicalHandler may be null, in which case comments are dropped; every other handled event
   * goes to contentHandler.
   */
  public static void write(XQueryStreamReader reader, ContentHandler contentHandler, LexicalHandler lexicalHandler)
      throws XQException {

    char[] buffer = new char[BUFFER_SIZE];
    AttributesImpl attributes = new AttributesImpl();

    // Holds three entries per open element, at offsets 3*level, 3*level+1 and 3*level+2: URI,
    // local name and qualified name. It has room for 10 levels before it grows.
    String[] tags = new String[3 * 10];
    // Number of prefix mappings declared by the element open at each level, so its end event knows
    // how many mappings to close.
    int[] countPrefixes = new int[10];
    int totalPrefixes = 0;
    // Flat stack of the prefixes currently mapped; the last countPrefixes[level] entries belong to
    // the innermost open element.
    String[] prefixes = new String[10];

    // Last recorded event, used to detect two adjacent atomic values; nested-sequence and
    // unrecognised events leave it unchanged.
    int prevEvent = 0;
    try {
      contentHandler.startDocument();
      // Event 0 marks the end of the sequence
      for (int level = 0, event; (event = reader.next()) != 0;) {
        boolean skipSetPrevEvent = false;
        switch (event) {

          // Nested sequence: continue with the nested stream
          case 13:
            // Later events are read only from the nested stream, and the loop ends when that
            // stream returns 0.
            reader = reader.getStream();
            skipSetPrevEvent = true;
            break;

          // Start element
          case 1: {
            // Both per-level arrays are full, so they double together, keeping three tag slots per
            // level in step with countPrefixes.
            if (level == countPrefixes.length) {
              String[] temp1 = new String[tags.length * 2];
              System.arraycopy(tags, 0, temp1, 0, tags.length);
              tags = temp1;

              int[] temp2 = new int[countPrefixes.length * 2];
              System.arraycopy(countPrefixes, 0, temp2, 0, countPrefixes.length);
              countPrefixes = temp2;
            }
            // Declare name spaces
            int namespaceCount = reader.getNamespaceCount();
            countPrefixes[level] = namespaceCount;
            // The extra namespaceCount slots guarantee that all the new prefixes fit, even if
            // doubling alone would be too small.
            if (totalPrefixes + namespaceCount >= prefixes.length) {
              String[] temp2 = new String[prefixes.length * 2 + namespaceCount];
              System.arraycopy(prefixes, 0, temp2, 0, totalPrefixes);
              prefixes = temp2;
            }
            for (int namespaceIndex = 0; namespaceIndex < namespaceCount; namespaceIndex++) {
              String namespacePrefix = reader.getNamespacePrefix(namespaceIndex);
              // A null prefix marks the default namespace, which SAX reports as the empty string.
              if (namespacePrefix == null) {
                namespacePrefix = "";
              }
              String namespaceUri = reader.getNamespaceURI(namespaceIndex);
              contentHandler.startPrefixMapping(namespacePrefix, namespaceUri);
              prefixes[totalPrefixes++] = namespacePrefix;
            }

            // Generate element start
            String elUri = reader.getNamespaceURI();
            String elPrefix;
            // An element without a namespace gets an empty URI and uses its plain local name as
            // qName, ignoring any prefix the reader might report.
            if (elUri == null) {
              elPrefix = null;
              elUri = "";
            } else {
              elPrefix = reader.getPrefix();
            }
            String elLocalName = reader.getLocalName();
            String elQName = (elPrefix == null ? elLocalName : elPrefix + ":" + elLocalName);
            tags[3 * level] = elUri;
            tags[3 * level + 1] = elLocalName;
            tags[3 * level + 2] = elQName;

            // Serialize attributes
            attributes.clear();
            int attMax = reader.getAttributeCount();
            for (int attCnt = 0; attCnt < attMax; attCnt++) {
              String attPrefix = reader.getAttributePrefix(attCnt);
              String attUri = reader.getAttributeNamespace(attCnt);
              String attLocalName = reader.getAttributeLocalName(attCnt);
              String attValue = reader.getAttributeValue(attCnt);
              // Unprefixed attributes get an empty URI, whatever getAttributeNamespace returned.
              if (attPrefix == null) {
                attributes.addAttribute("", attLocalName, attLocalName, "CDATA", attValue);
              } else {
                attributes.addAttribute(attUri, attLocalName, attPrefix + ":" + attLocalName, "CDATA", attValue);
              }
            }

            contentHandler.startElement(elUri, elLocalName, elQName, attributes);
            level++;
            break;
          }

          // End element
          case 2:
            // The level counter points one past the innermost open element, so that element's
            // names sit at 3*level-3 through 3*level-1.
            contentHandler.endElement(tags[3 * level - 3], tags[3 * level - 2], tags[3 * level - 1]);
            level--;

            // Generate end namespace declaration
            for (int namespaceIndex = totalPrefixes - countPrefixes[level]; namespaceIndex < totalPrefixes; namespaceIndex++) {
              contentHandler.endPrefixMapping(prefixes[namespaceIndex]);
            }
            totalPrefixes -= countPrefixes[level];
            break;

          // Comment
          case 5:
            if (lexicalHandler != null) {
              lexicalHandler.comment(reader.getText().toCharArray(), 0, reader.getText().length());
            }
            break;

          // Processing instruction
          case 3:
            contentHandler.processingInstruction(reader.getPITarget(), reader.getPIData());
            break;

          // Characters
          case 4:
            String text = reader.getText();
            int total = text.length();
            // For example, 2500 characters go out as chunks of 1000, 1000 and 500.
            for (int subtotal = total; subtotal > 0;) {
              int subLen = (subtotal > BUFFER_SIZE ? BUFFER_SIZE : subtotal);
              text.getChars(total - subtotal, total - subtotal + subLen, buffer, 0);
              contentHandler.characters(buffer, 0, subLen);
              subtotal -= subLen;
            }
            break;

          // Event type that cannot be serialized to SAX
          case 10:
            throw new XQException(XQXMLMessage.Messages.getMessage("SAX0001"));

          // Atomic value
          case 11: {
            assert level == 0;
            text = reader.getText();
            int bufferSize = buffer.length;
            total = text.length();
            int subtotal = total;
            // An atomic value that directly follows another gets a leading space, so its first
            // chunk carries one character less. For example, a 1200-character value goes out as a
            // space plus 999 characters, then 201.
            if (level == 0 && prevEvent == 11) {
              // Add a space character between 2 atomic values
              buffer[0] = ' ';
              int subLen = (subtotal > bufferSize - 1 ? bufferSize - 1 : subtotal);
              text.getChars(0, total - subtotal + subLen, buffer, 1);
              contentHandler.characters(buffer, 0, subLen + 1);
              subtotal -= subLen;
            }
            for (; subtotal > 0;) {
              int subLen = (subtotal > bufferSize ? bufferSize : subtotal);
              text.getChars(total - subtotal, total - subtotal + subLen, buffer, 0);
              contentHandler.characters(buffer, 0, subLen);
              subtotal -= subLen;
            }
            break;
          }

          // Characters array
          case 12:
            // The characters array is handed the content handler and emits its own events.
            reader.getCharactersArray().write(contentHandler);
            break;

          default:
            skipSetPrevEvent = true;
            break;
        }
        if (!skipSetPrevEvent) {
          prevEvent = event;
        }
      }
      contentHandler.endDocument();
    } catch (XQueryException e) {
      // Reader errors are converted with no extra message, while SAX errors below are wrapped
      // under the SAX0002 message.
      throw Util.createXQException(e, null);
    } catch (SAXException e) {
      throw Util.createXQExceptionWithMessageString(XQXMLMessage.Messages.getMessage("SAX0002"), e);
    }
  }

}

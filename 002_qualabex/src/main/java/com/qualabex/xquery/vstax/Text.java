/*
 * Supplies a single CHARACTERS event whose text is the string given at construction.
 */
package com.qualabex.xquery.vstax;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * <pre>
 * Sample:
 *
 * -------- XML --------
 * |&lt;root&gt;Hello, World!&lt;/root&gt;
 *            ^
 * -------- XQuery --------
 * text &quot;Hello, World!&quot;
 * </pre>
 *
 */
public class Text extends FixedEvent {

  private final String text;

  public Text(DocumentContext documentContext, String text) {
    super(documentContext, XMLStreamConstants.CHARACTERS);
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public char[] getTextCharacters() {
    // Copies the string into a new array on every call, which is why getTextStart returns 0 and
    // getTextLength returns the string length. For Hello, World! that gives 13 characters from
    // offset 0.
    return text.toCharArray();//VSTAX: widen the XQuery streaming pipeline to CharSequences
  }

  public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
    throw new UnsupportedOperationException();
  }

  public int getTextLength() {
    return text.length();
  }

  public int getTextStart() {
    return 0;
  }

}

package com.qualabex.xquery.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Writes an XML document element by element to a Writer.
 * <pre>
 * The XML declaration is written at construction. Every start tag and empty element begins
 * a new line, indented two spaces per open element. Text is written where it occurs, so an
 * element holding only text stays on one line: &lt;url&gt;jdbc:...&lt;/url&gt;. An end tag goes
 * on a new line only when its element has child elements.
 * Text and attribute values are escaped; element and attribute names are written as given.
 * </pre>
 */
public class XMLWriter {

  /**
   * The declaration names no encoding.
   */
  public XMLWriter(Writer writer) throws IOException {
    this(writer, null);
  }

  /**
   * The declaration names encoding, which must be the encoding the Writer produces.
   */
  public XMLWriter(Writer writer, String encoding) throws IOException {
    assert writer != null;
    this.writer = writer;
    writer.write("<?xml version=\"1.0\"");
    if (encoding != null) {
      writer.write(" encoding=\"");
      writer.write(encoding);
      writer.write('"');
    }
    writer.write("?>");
  }

  public void writeElementStart(String name) throws IOException {
    writeElementStart(name, null);
  }

  /**
   * Writes a start tag with the given attributes (none for null). Every start tag needs a
   * matching writeElementEnd.
   */
  public void writeElementStart(String name, Properties attributes) throws IOException {
    startLine();
    writer.write('<');
    writer.write(name);
    writeAttributes(attributes);
    writer.write('>');
    openElements.push(name);
    openElementsHaveChildren.pushBoolean(hasChildren);
    hasChildren = false;
  }

  public void writeEmptyElement(String name, Properties attributes) throws IOException {
    startLine();
    writer.write('<');
    writer.write(name);
    writeAttributes(attributes);
    writer.write("/>");
  }

  /**
   * Writes the end tag of the innermost open element.
   */
  public void writeElementEnd() throws IOException {
    String name = (String) openElements.pop();
    if (hasChildren) {
      newLine();
    }
    writer.write("</");
    writer.write(name);
    writer.write('>');
    hasChildren = openElementsHaveChildren.popBoolean();
  }

  /**
   * Writes text content of the innermost open element.
   */
  public void write(String text) throws IOException {
    int len = text.length();
    for (int ix = 0; ix < len; ix++) {
      char ch = text.charAt(ix);
      switch (ch) {
        case '&':
          writer.write("&amp;");
          break;
        case '<':
          writer.write("&lt;");
          break;
        case '>':
          writer.write("&gt;");
          break;
        default:
          writer.write(ch);
      }
    }
  }

  public void flush() throws IOException {
    writer.flush();
  }

  // A start tag or empty element is a child of the innermost open element.
  private void startLine() throws IOException {
    hasChildren = true;
    newLine();
  }

  private void newLine() throws IOException {
    writer.write(EOL);
    for (int ix = openElements.size(); ix > 0; ix--) {
      writer.write("  ");
    }
  }

  private void writeAttributes(Properties attributes) throws IOException {
    if (attributes == null) {
      return;
    }
    Iterator iter = attributes.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      writer.write(' ');
      writer.write((String) entry.getKey());
      writer.write("=\"");
      writeAttributeValue((String) entry.getValue());
      writer.write('"');
    }
  }

  // Tabs and line breaks are written as character references, since a parser would turn them
  // into spaces.
  private void writeAttributeValue(String value) throws IOException {
    int len = value.length();
    for (int ix = 0; ix < len; ix++) {
      char ch = value.charAt(ix);
      switch (ch) {
        case '&':
          writer.write("&amp;");
          break;
        case '<':
          writer.write("&lt;");
          break;
        case '"':
          writer.write("&quot;");
          break;
        case '\t':
          writer.write("&#x9;");
          break;
        case '\n':
          writer.write("&#xA;");
          break;
        case '\r':
          writer.write("&#xD;");
          break;
        default:
          writer.write(ch);
      }
    }
  }

  private static final String EOL = System.getProperty("line.separator");

  private final Writer writer;

  private final UnsynchronizedStack openElements = new UnsynchronizedStack();

  private final UnsynchronizedStack openElementsHaveChildren = new UnsynchronizedStack();

  /**
   * Whether the innermost open element has a child element yet.
   */
  private boolean hasChildren;
}

package com.qualabex.xquery.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Renders a tree as indented text, one node per line.
 * <pre>
 * A tree starts with beginTree, whose title (if any) goes on a line of its own after a
 * line break. Each beginNode writes the node name followed by its attributes as
 * key="value", in the iteration order of the map, and indents every node opened before
 * the matching endNode one level deeper. The attributes are written at once, so the map
 * may be reused or cleared as soon as beginNode returns.
 * endTree closes any nodes still open; getString returns the text written so far.
 * </pre>
 */
public class TreeSerializer {

  /**
   * Each level is indented by two spaces.
   */
  public TreeSerializer() {
    this("  ");
  }

  /**
   * Each level is indented by indent; the empty string writes all nodes flush left.
   */
  public TreeSerializer(String indent) {
    assert indent != null;
    this.indent = indent;
  }

  /**
   * Starts a new tree without a title line. Text from an earlier tree is discarded.
   */
  public void beginTree() {
    buffer = new FastStringBuffer();
    depth = 0;
  }

  /**
   * Starts a new tree whose first line is title.
   */
  public void beginTree(String title) {
    beginTree();
    buffer.append(EOL);
    buffer.append(title);
    buffer.append(EOL);
  }

  /**
   * Writes a node below the innermost open node. A null map writes no attributes.
   */
  public void beginNode(String name, Map attributes) {
    assert buffer != null;
    for (int ix = 0; ix < depth; ix++) {
      buffer.append(indent);
    }
    buffer.append(name);
    if (attributes != null) {
      Iterator iter = attributes.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        buffer.append(' ');
        buffer.append(entry.getKey());
        buffer.append("=\"");
        buffer.append(entry.getValue());
        buffer.append('"');
      }
    }
    buffer.append(EOL);
    depth++;
  }

  /**
   * Closes the innermost open node.
   */
  public void endNode() {
    assert depth > 0;
    depth--;
  }

  /**
   * Ends the tree. Nodes left open, e.g. after a walk stopped by an exception, are closed.
   */
  public void endTree() {
    depth = 0;
  }

  public String getString() {
    return buffer == null ? "" : buffer.toString();
  }

  private static final String EOL = System.getProperty("line.separator");

  private final String indent;

  private FastStringBuffer buffer;

  private int depth;
}

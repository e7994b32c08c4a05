/*
 * Base for node item types, identified by one node-kind code that is set at construction and never
 * changed. Equality and matching compare that kind, and strict equality also requires the same
 * tree node. Comment and text kinds get their own sequence-type forms here, and subclasses refine
 * the rest. The debug check limits the kind to comment, text, document, PI, attribute and element.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.CommentTest;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.TextTest;

public class XQNodeType extends XQSingleType implements Cloneable {
  /**
   * Non-strict equality needs only the same class and node kind. Strict equality also requires
   * getTreeNode() to return the same object.
   */
  public boolean equalsIgnoreOccurrence(XQType obj, boolean strict) {
    if (obj==this)
      return true;
    else if (!obj.getClass().equals(getClass()))
        return false;
    else if (!super.equalsIgnoreOccurrence(obj, strict))
        return false;
    else if (((XQNodeType)obj).nodeKind_ != nodeKind_) return false;
    else return !strict || ((XQNodeType)obj).getTreeNode()==getTreeNode();
  }

  public int getNodeKind() {
    return nodeKind_;
  }
  public boolean isComment() {
  	return nodeKind_==Constants.ITEMKIND_COMMENT;
  }
  public boolean isNode() {
    return true;
  }
  public boolean isText() {
  	return nodeKind_==Constants.ITEMKIND_TEXT;
  }
  /**
   * Only comment and text kinds produce text here. Every other kind falls through to the
   * RuntimeException.
   */
  public String getSequenceType()
  {
    switch (this.getNodeKind()) {
      case Constants.ITEMKIND_COMMENT:
        return "comment()"+Quantifier.toString(getOccurrence());
      case Constants.ITEMKIND_TEXT:
        return  "text()"+Quantifier.toString(getOccurrence());
      default:
        assert false;
    }
    throw  new RuntimeException("Internal Error please contact the vendor help desk.");
  }
  /**
   * Node kinds without a specific test map to AnyKindTest, with the occurrence copied over.
   */
  public SequenceType toSequenceType() {
    int nodeKind = this.getNodeKind();
    KindTest itemType = null;
    switch (nodeKind) {
      case Constants.ITEMKIND_COMMENT:
        itemType = new CommentTest();
        break;
      case Constants.ITEMKIND_TEXT:
        itemType = new TextTest();
        break;
      default:
        itemType = new AnyKindTest();
        break;
    }
    int occur = Quantifier.toSequenceTypeConstants(getOccurrence());
    SequenceType st = new SequenceType(occur, itemType);
    return st;
  }
  /**
   * Succeeds when any member of the type2 union is a node type of the same kind, so names and
   * content are not compared.
   */
  public boolean typeMatch2(XQType type2) {
    assert !type2.isSequence();
    XQType.BooleanFunction functor = new XQType.BooleanFunction() {
  	        public boolean f(XQType type2) {
      	          if (type2 instanceof XQNodeType)
        	        return XQNodeType.this.nodeKind_ == ((XQNodeType)type2).nodeKind_;
      	          else
        	        return false;
  	      }
  	    };
    return type2.forSomeInUnion(functor);
  }
  protected XQNodeType(int nodeKind) {
    nodeKind_ = nodeKind;
    assert debugStateCheck(this);
  }
  protected boolean debugStateCheck() {
    return super.debugStateCheck()&& debugStateCheck(this);
  }
  protected static boolean debugStateCheck(XQNodeType type) {
    return XQSingleType.debugStateCheck(type) &&
           (type.nodeKind_==Constants.ITEMKIND_COMMENT ||
            type.nodeKind_==Constants.ITEMKIND_TEXT ||
            type.nodeKind_==Constants.ITEMKIND_DOCUMENT ||
            type.nodeKind_==Constants.ITEMKIND_PI ||
            type.nodeKind_==Constants.ITEMKIND_ATTRIBUTE ||
            type.nodeKind_==Constants.ITEMKIND_ELEMENT );
  }
  /**
   * Starts at -1, which the debug check rejects, so the constructor must set a listed kind.
   */
  private int nodeKind_ = -1;
}

/*
 * Models the XQuery document-node type with an optional content type, where null content means any
 * document node. Equality, matching and the sequence-type forms all branch on whether content_ is
 * present. With assertions on, the constructors check that every item in the content is a PI,
 * text, element or comment node type, so attribute or document content is rejected. getChildren
 * flattens the content into a list through forEachInSequence.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

public class XQDocumentType extends XQNodeType {
  XQDocumentType() {
    super(Constants.ITEMKIND_DOCUMENT);
    assert debugStateCheck(this);
  }
  XQDocumentType(XQType content) {
    super(Constants.ITEMKIND_DOCUMENT);
    content_ = content;
    assert debugStateCheck(this);
  }

  public boolean equalsIgnoreOccurrence(XQType obj, boolean strict) {
    if (obj==this)
      return true;
    else if (!obj.getClass().equals(getClass()))
        return false;
    else if (!super.equalsIgnoreOccurrence(obj, strict))
        return false;
    else {
      // Two document types are equal when both lack content, or both have content and the contents
      // are equal; one null and one non-null content is unequal.
      return (((XQDocumentType)obj).content_==null && content_==null) ||
        (((XQDocumentType)obj).content_!=null && content_!=null && ((XQDocumentType)obj).content_.equals(content_));
    }
  }
  public XQType getContentSequence() {
    return content_;
  }
  /**
   * Builds a new list on each call, one entry per member the content sequence visits. It is empty
   * when there is no content.
   */
  public ArrayList getChildren() {
    final ArrayList children = new ArrayList();
    if (content_!=null) {
      XQType.UnaryFunctor f = new XQType.UnaryFunctor() {
              public XQType f(XQType type) {
                children.add(type);
                return null;
              }
            };
      try {
        this.content_.forEachInSequence(f);
      } catch (XQueryException neverHappen) { assert false; }
    }
    return children;
  }
  //Return null, unless the content is absent or a schema element type.
  public String getSequenceType()
  {
    if ( content_==null || (content_ instanceof XQSchemaType) && content_.isElement() ) {
      return toString();
    }
    else {
      return null;
    }
  }
  public boolean isDocument() {
    return true;
  }
  /**
   * Matches when any union member of type2 is a document type that accepts this one. Example:
   * document-node(element(a)) matches document-node(), because a null expected content accepts
   * anything. Content is checked with typeMatch against the expected content's prime2(). If this
   * type has no content but the expected one does, the match fails.
   */
  public boolean typeMatch2(XQType type2) {
    assert !type2.isSequence();
    XQType.BooleanFunction functor = new XQType.BooleanFunction() {
              public boolean f(XQType type2) {
                if (type2 instanceof XQDocumentType) {
                  // This reference comparison also covers the case where both contents are null.
                  if (XQDocumentType.this.content_==((XQDocumentType)type2).content_)
                    return true;
                  //document-node() <: document-node(element(*))
                  else if (((XQDocumentType)type2).content_==null)
                    return true;
                  else if (XQDocumentType.this.content_!=null && ((XQDocumentType)type2).content_!=null) {
                    XQType content2 = ((XQDocumentType)type2).content_.prime2();
                    return XQType.typeMatch(XQDocumentType.this.content_, content2); }
                }
                return false;
              }
            };
    return type2.forSomeInUnion(functor);
  }
  /**
   * When the content's item type is not a KindTest, the DocumentTest is left without content. The
   * result is then a plain document-node() test with this type's occurrence.
   */
  public SequenceType toSequenceType() {
    KindTest itemType = new DocumentTest();
    XQType content = this.getContentSequence();
    if (content!=null) {
      SequenceType contentSt = content.toSequenceType();
      Expression test = contentSt.getItemType();
      if (test instanceof KindTest) {
        itemType = new DocumentTest((KindTest)test);
      }
    }
    int occur = Quantifier.toSequenceTypeConstants(getOccurrence());
    SequenceType st = new SequenceType(occur, itemType);
    return st;
  }
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("document-node(");
    if (this.content_!=null)
      sb.append(content_.toString());
    sb.append(")");
    sb.append(Quantifier.toString(getOccurrence()));
    return sb.toString();
  }
  protected static boolean debugStateCheck(XQDocumentType type) {
    if (type.content_!=null) {
    return isDocumentContent(type.content_);
  }
   else return true;
  }
  protected boolean debugStateCheck() {
    return super.debugStateCheck() && debugStateCheck(this);
  }
  /**
   * Accepts only PI, text, element and comment node kinds. Any non-node item fails the predicate.
   * The whole content sequence is checked through forEachR, and null content is accepted.
   */
  protected static boolean isDocumentContent(XQType contentSequence) {
    if (contentSequence!=null) {
      XQType.BooleanFunction f = new XQType.BooleanFunction() {
                public boolean f(XQType type) {
                  if (type.isNode()) {
                    int nodeKind = ((XQNodeType)type).getNodeKind();
                    return( nodeKind==Constants.ITEMKIND_PI ||
                            nodeKind==Constants.ITEMKIND_TEXT ||
                            nodeKind==Constants.ITEMKIND_ELEMENT ||
                            nodeKind==Constants.ITEMKIND_COMMENT );
                  }
                  else return false;
                }
              };
      return contentSequence.forEachR(f);
    }
    return true;
  }
  /**
   * Null means the content is unconstrained, as in document-node().
   */
  private XQType content_;
}

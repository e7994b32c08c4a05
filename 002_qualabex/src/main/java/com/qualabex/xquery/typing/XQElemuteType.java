/*
 * Represents an element or attribute node type backed by a schema declaration. The declaration
 * supplies the name and the schema type, and most of the is-queries delegate to that schema type.
 * The constructor fixes the node kind from the declaration class, and the debug check keeps the
 * two in agreement. Equality compares declarations, while typeMatch2 compares node kind, name and
 * type derivation.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.AttributeDeclaration;
import com.qualabex.xml.schema.Declaration;
import com.qualabex.xml.schema.ElementDeclaration;
import com.qualabex.xquery.Constants;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.AtomicType;
import com.qualabex.xquery.saxon.type.SchemaType;

public class XQElemuteType extends XQNodeType implements Cloneable {
  /**
   * After the class, node-kind and superclass checks, the declarations decide equality. Both null
   * or equal declarations make the types equal.
   */
  public boolean equalsIgnoreOccurrence(XQType obj, boolean strict) {
    if (obj==this)
      return true;
    else if (!obj.getClass().equals(getClass()))
        return false;
    else if (!super.equalsIgnoreOccurrence(obj, strict))
        return false;
    else
        return (((XQElemuteType)obj).declaration_==null && declaration_==null) ||
      (((XQElemuteType)obj).declaration_!=null && declaration_!=null && ((XQElemuteType)obj).declaration_.equals(declaration_));
  }
  public Declaration getDeclaration() {
    return declaration_;
  }
  /**
   * The declaration_ is non-null after construction, which the constructor asserts. This call
   * therefore needs no null guard.
   */
  public QName getQName() {
    return declaration_.getQName();
  }
  public XQSchemaType getSchemaType() {
    return XQType.create(getType());
  }
  /**
   * Builds text such as element(name, typeName) with the occurrence suffix appended. The opening
   * keyword is chosen by the declaration's node-kind code, and the type name is added only for
   * named types.
   */
  public String getSequenceType()
  {
    StringBuffer sb = new StringBuffer();
    switch (declaration_.getNodekind()) {
      case 5:
        sb.append("attribute(");
        break;
      case 6:
        sb.append("element(");
    }
    sb.append(this.getQName().toString());

    //To get if the type is anonymous type:
    int fp = getType().getFingerprint();
    // A type counts as anonymous when the URI code of its fingerprint equals the code of the fixed
    // anonymous-type namespace. In that case, or when the type has no display name, the type name
    // is left out.
    int nc1 = NamePool.getDefaultNamePool().getURICode(fp);
    int nc2 = NamePool.getDefaultNamePool().getCodeForURI("http://ns.saxonica.com/anonymous-type");
    if (nc1 != nc2 && getType().getDisplayName()!=null) {
      sb.append(", ");
      sb.append(this.getType().getDisplayName());
    }
    sb.append(")");
    sb.append(Quantifier.toString(getOccurrence()));
    return sb.toString();
  }
  public boolean isAbstract() {
    return this.getSchemaType().isAbstractType();
  }
  public boolean isAtomic() {
    return this.getType() instanceof AtomicType;
  }
  public boolean isAttribute() {
  	return this.getNodeKind()==Constants.ITEMKIND_ATTRIBUTE;
  }
  public boolean isComplex() {
    return this.getType().isComplexType();
  }
  public boolean isComplexOfComplexContent() {
    return this.getSchemaType().isComplexOfComplexContent();
  }
  public boolean isComplexOfMixedContent() {
    return this.getSchemaType().isComplexOfMixedContent();
  }
  public boolean isComplexOfSimpleContent() {
    return this.getSchemaType().isComplexOfSimpleContent();
  }
  public boolean isElement() {
  	return this.getNodeKind()==Constants.ITEMKIND_ELEMENT;
  }
  public boolean isNumeric() {
    return this.getSchemaType().isNumericType();
  }
  public boolean isSimple() {
    return this.getSchemaType().isSimpleType();
  }
  public boolean isXmlColumn() {
    return false;
  }
  public boolean isUntyped() {
    return this.getSchemaType().isUntyped();
  }
  /**
   * Passes cloneQName results, not the declaration's own QName objects, into the new test. Node
   * kinds other than element and attribute would leave itemType null, but the constructors accept
   * only those two.
   */
  public SequenceType toSequenceType() {
    int nodeKind = this.getNodeKind();
    XQSchemaType schemaType = this.getSchemaType();
    com.qualabex.xquery.expr.QName name = this.getQName();
    com.qualabex.xquery.expr.QName typeName = schemaType.getQName();
    name = (name!=null)?name.cloneQName():name;
    typeName = (typeName!=null)?typeName.cloneQName():typeName;
    KindTest itemType = null;
    switch (nodeKind) {
      case Constants.ITEMKIND_ELEMENT:
        itemType = new ElementTest(name, typeName, false);
        break;
      case Constants.ITEMKIND_ATTRIBUTE:
        itemType = new AttributeTest(name, typeName);
        break;
    }
    int occur = Quantifier.toSequenceTypeConstants(getOccurrence());
    SequenceType st = new SequenceType(occur, itemType);
    return st;
  }
  /**
   * Matches when some union member of expected is an element or attribute type of the same node
   * kind. Its name must also match under XTreeWalker.matchName with the false flag, and this
   * schema type must derive from the expected one.
   */
  public boolean typeMatch2(XQType expected) {
    XQType.BooleanFunction functor = new XQType.BooleanFunction() {
              public boolean f(XQType expected) {
                if (expected instanceof XQElemuteType) {
                  if (XQElemuteType.this.getNodeKind()==((XQElemuteType)expected).getNodeKind()) {
                    com.qualabex.xquery.expr.QName name1 = XQElemuteType.this.getQName();
                    com.qualabex.xquery.expr.QName name2 = ((XQElemuteType)expected).getQName();
                    if (XTreeWalker.matchName(name1, name2, false)) {
                      XQSchemaType type1 = XQElemuteType.this.getSchemaType();
                      XQSchemaType type2 = ((XQElemuteType)expected).getSchemaType();
                      return type1.isDerivedFrom(type2);
                    }
                  }
                }
                else if (expected instanceof XQXsAnyType) {
                  return !XQElemuteType.this.isNode();
                }

                return false;
              }
            };
    return expected.forSomeInUnion(functor);
  }
  /**
   * The node kind follows the declaration class: element declarations produce ITEMKIND_ELEMENT,
   * and attribute declarations produce ITEMKIND_ATTRIBUTE.
   */
  protected XQElemuteType(ElementDeclaration declaration) {
  	super(Constants.ITEMKIND_ELEMENT);
        assert declaration!=null;
  	declaration_ = declaration;
  	assert debugStateCheck(this);
  }
  protected XQElemuteType(AttributeDeclaration declaration) {
  	super(Constants.ITEMKIND_ATTRIBUTE);
        assert declaration!=null;
  	declaration_ = declaration;
  	assert debugStateCheck(this);
  }
  protected SchemaType getType() {
    return declaration_.getSchemaType();
  }
  /**
   * Requires a non-null declaration whose class matches the node kind, such as an
   * ElementDeclaration paired with ITEMKIND_ELEMENT.
   */
  protected static boolean debugStateCheck(XQElemuteType type) {
      return XQSingleType.debugStateCheck(type) &&
             (type.declaration_!=null &&
              ((type.declaration_ instanceof ElementDeclaration &&
                type.getNodeKind()==Constants.ITEMKIND_ELEMENT)||
               (type.declaration_ instanceof AttributeDeclaration &&
                type.getNodeKind()==Constants.ITEMKIND_ATTRIBUTE )));
  }
  protected boolean debugStateCheck() {
    return super.debugStateCheck() && debugStateCheck(this);
  }
  private Declaration declaration_;
}

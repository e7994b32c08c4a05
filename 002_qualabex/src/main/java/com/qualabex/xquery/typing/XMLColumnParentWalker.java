package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.QName;

class XMLColumnParentWalker extends TypedDescendantWalker {
  public XMLColumnParentWalker(XTree tree, PathResolver pathResolver, AxisStep step) {
    super(tree, pathResolver, step);
  }
  public XQElemuteType createAttribute(QName name) {
    return XQType.createAttributeUntyped(name);
  }
  public XQElemuteType createElement(QName name) {
    return XQType.createXmlColumn(name);
  }
  public XQType resolve(XQNodeType type) {
    XQType result;
    //the type is schema derived type. it was not refined. 
    //the xml column parent path expression needs type refine. 
    if (type.getTreeNode()!=null &&
        !((XQXMLColType)type).isDescendant()) {
      TypedParentWalker parentWalker = new TypedParentWalker(type.getTreeNode().getTree(), pathResolver_, step_);
      return parentWalker.resolve(type);
    }
    //if the type is XMLColumn descendant element type
    XQNodeType untypedRoot = ((XQXMLColType)type).getUntypedRootType();
    if (untypedRoot!=null &&
        !((XQXMLColType)type).isUntypedRootType()) {
      // Only descendant column types with a recorded untyped root, other than that root itself,
      // reach this branch.
      if (!matchNodeTestUntyped(step_, type.getNodeKind())) return pathResolver_.noMatch();
      QName name = new QName("*");
      // A kind test keeps the wildcard name; a name test uses its own name.
      if (step_.getNodeTest() instanceof NameTest)
        name = ((NameTest)step_.getNodeTest()).getName();
      result = createElement(name);
      //the result(element type) of refined XMLColumn parent axis path expression. 
      result = XQType.union(result, untypedRoot);
      // Occurrence code 2 is set on the union.
      result.setOccurrence(Quantifier.ONE_OR_MORE);
      return result;
    }

    // This fallback dereferences getTreeNode(), so the type must have a tree node here.
    TypedParentWalker parentWalker = new TypedParentWalker(type.getTreeNode().getTree(), pathResolver_, step_);
    return parentWalker.resolve(type);
  }
}

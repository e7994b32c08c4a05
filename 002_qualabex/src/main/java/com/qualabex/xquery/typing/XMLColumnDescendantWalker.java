/*
 * Types the result of a descendant step over an XML column whose nodes carry no schema types.
 * resolve checks the node test, builds an untyped result and registers each of its node types with
 * this walker. Each XML column type is tagged with its untyped root and a descendant flag, which
 * XMLColumnParentWalker reads when it later resolves a parent step.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

class XMLColumnDescendantWalker extends TypedDescendantWalker {
  public XMLColumnDescendantWalker(XTree tree, PathResolver pathResolver, AxisStep step) {
    super(tree, pathResolver, step);
  }
  public XQElemuteType createAttribute(QName name) {
    return XQType.createAttributeUntyped(name);
  }
  public XQElemuteType createElement(QName name) {
    return XQType.createXmlColumn(name);
  }
  /**
   * Returns pathResolver_.noMatch() when the node test fails for the node kind. The result is
   * widened to ZERO_OR_MORE because a descendant step can yield no nodes or many.
   */
  public XQType resolve(XQNodeType type) {
  	if (!matchNodeTestUntyped(step_, type.getNodeKind())) return pathResolver_.noMatch();
	XQType result = createUntypedResult(type);
	// Captured in a final local so the anonymous functor below can call add on this walker.
	final XTreeWalker walker = this;
	XQType.UnaryFunctor f = new XQType.UnaryFunctor() {
              public XQType f(XQType t) {
              	new XTreeNode(tree_, null, (XQNodeType)t);
              	walker.add((XQNodeType)t);
                // Storing the incoming type as the untyped root lets a later parent step rebuild
                // the ancestor type from it instead of the schema tree.
                if (t instanceof XQXMLColType) {
              	  ((XQXMLColType)t).setUntypedRootType(type);
              	  ((XQXMLColType)t).setDescendant(true);
                }
	        return null;
              }
            };
        try {
  	  result.forEachR(f);
	} catch (XQueryException neverHappen) { assert false; }
  	result.setOccurrence(Quantifier.ZERO_OR_MORE);
	return result;
  }
}

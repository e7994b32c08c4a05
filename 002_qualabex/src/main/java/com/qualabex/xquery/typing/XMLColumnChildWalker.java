/*
 * Resolves the child axis for XML column types. For a named test, addChildren first tries a strict
 * match against the tree's children. When that adds nothing under an XQXMLColType node whose kind
 * fits the node test, it creates untyped ZERO_OR_MORE children from the node's type and adds them
 * with the node's multiplier.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

class XMLColumnChildWalker extends TypedChildWalker { 

	public XMLColumnChildWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		super(root, pathResolver, step);
	}

	public XQElemuteType createAttribute(QName name) { //attribute都Untype
		return XQType.createAttributeUntyped(name);
	}

	public XQElemuteType createElement(QName name) {
		return XQType.createXmlColumn(name);
	}
	
	public boolean addChildren(XTreeNode root) {
		boolean result = false;
		if (!isWildcardNameTest()) {
			// strictMatch_ is forced on only for the inherited call, and finally restores it even
			// after an exception.
			boolean before = strictMatch_;
			strictMatch_ = true;
			try {
				result = super.addChildren(root);
			}
			finally {
				strictMatch_ = before;
			}
		}
		
		// Wildcard tests skip the strict pass, so for them result is false and only this fallback
		// runs.
		if (!result &&
			root.getXQType() instanceof XQXMLColType &&
			matchNodeTestUntyped(step_, root.getNodeKind())) {
			new QName("*");
			XQType childType = createUntypedResult(root.getXQType());
			
			XQType.UnaryFunctor f = new XQType.UnaryFunctor() {
				public XQType f(XQType type) {
					// Each new child inherits the column's untyped root type.
					if (type instanceof XQXMLColType)
						((XQXMLColType)type).setUntypedRootType(
							((XQXMLColType)root.getXQType()).getUntypedRootType());
					
					type.setOccurrence(Quantifier.ZERO_OR_MORE);
					
					new XTreeNode(root.getTree(), root, (XQNodeType)type);
					int multiplier = root.getMultiplier();
					// The tree node is read back from the type that the XTreeNode constructor just
					// attached; returning null leaves forEachR's combined value unused.
					addNode(((XQSingleType) type).getTreeNode(), multiplier);
					return null;
				}
			};
			
			try {
				childType.forEachR(f); //对结果中的每个类型应用f
			}
			catch (XQueryException e) {
				assert(false);
			}
		}
		
		// Only the strict pass sets this, so fallback children never make it true.
		return result;
	}
}

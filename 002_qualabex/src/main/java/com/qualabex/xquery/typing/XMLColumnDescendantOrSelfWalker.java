/*
 * Resolves descendant-or-self for XML column types by adding the context node with occurrence ONE
 * and then letting XMLColumnDescendantWalker add its descendants.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

class XMLColumnDescendantOrSelfWalker 
	extends XMLColumnDescendantWalker {

	public XMLColumnDescendantOrSelfWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		super(root, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType contextType) {
		XTreeNode root = contextType.getTreeNode();
		addNode(root, Quantifier.ONE);
		// The returned value is ignored; the result comes from the shared type list.
		super.resolve(contextType);
		return pathResolver_.xQNodes2XQType(getTypeList());
	}
}

/*
 * Resolves the parent axis by adding the context tree node's parent with occurrence ONE; at the
 * tree root nothing is added and the empty list is converted.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

class TypedParentWalker extends XTreeWalker{

	public TypedParentWalker(XTree root, PathResolver pathResolver, AxisStep step) { //类型化父节点遍历
		super(root, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType contextType) {
		XTreeNode parent = contextType.getTreeNode().getParent();
		if (parent != null)
			addNode(parent, Quantifier.ONE);
		
		return pathResolver_.xQNodes2XQType(getTypeList());
	}
	
}

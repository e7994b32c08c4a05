/*
 * Resolves the attribute axis by adding the context tree node's attributes to the walker's type
 * list and converting that list into one result type.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

class TypedAttributeWalker extends TypedChildWalker { //遍历XML Schema树节点
	public TypedAttributeWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		super(root, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType type) {
		XTreeNode root = type.getTreeNode();
		addAttributes(root);
		return pathResolver_.xQNodes2XQType(getTypeList());
	}
	
}

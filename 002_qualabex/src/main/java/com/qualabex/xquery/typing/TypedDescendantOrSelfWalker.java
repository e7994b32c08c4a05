/*
 * Resolves descendant-or-self by adding the context node with occurrence ONE and then letting
 * TypedDescendantWalker add its descendants.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

class TypedDescendantOrSelfWalker extends TypedDescendantWalker {

	public TypedDescendantOrSelfWalker(XTree root, PathResolver pathResolver, AxisStep step) { //类型化后代或自身遍历
		super(root, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType contextType) {
		XTreeNode root = contextType.getTreeNode(); //得到当前类型对应的树节点
		addNode(root, Quantifier.ONE); 
		// The returned value is ignored; the result is built from the shared type list.
		super.resolve(contextType); //再加入该节点的后代节点
		return pathResolver_.xQNodes2XQType(getTypeList());
	}
}

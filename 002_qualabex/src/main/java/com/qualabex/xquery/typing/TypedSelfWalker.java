/*
 * Resolves the self axis by adding the context tree node with occurrence ONE to the type list and
 * converting that list into a result type.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

class TypedSelfWalker extends XTreeWalker {
	
	public TypedSelfWalker(XTree root, PathResolver pathResolver, AxisStep step) { //自身XML Schema树遍历
		super(root, pathResolver, step);
	}

	public XQType resolve(XQNodeType contextType) {
		XTreeNode ctxNode = contextType.getTreeNode();//得到XTreeNode引用
		addNode(ctxNode, Quantifier.ONE);
		return pathResolver_.xQNodes2XQType(getTypeList());
	}

}

/*
 * Resolves the child axis by adding the context tree node's children to the type list and
 * converting that list into a result type.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

class TypedChildWalker extends XTreeWalker {

	public TypedChildWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		super(root, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType type) {
		int multiplier = type.getTreeNode().getChildMultiplier();
		XQType result = null;
		
		try {
			// With model group 0 and a wildcard test, the multiplier is widened for this call
			// only. A product with ZERO_OR_MORE is always ZERO_OR_MORE, and finally restores the
			// old value even if addChildren throws.
			if (type.getTreeNode().getModelGroup() == 0 &&
				nameTestIsWildCard()) {
				int newMultiplier =  //获取限定符
				Quantifier.product(multiplier, Quantifier.ZERO_OR_MORE); //根据选择和相乘限定符来返回
				type.getTreeNode().setChildMultiplier(newMultiplier);
			}
			
			addChildren(type.getTreeNode());
			result = pathResolver_.xQNodes2XQType(getTypeList());
		}
		finally {
			type.getTreeNode().setChildMultiplier(multiplier); //恢复原来的限定符
		}
		return result;
	}
}

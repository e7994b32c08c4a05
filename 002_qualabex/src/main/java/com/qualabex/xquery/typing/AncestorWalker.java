package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

/**
 * Ancestor axis for preserve, abstract and untyped inputs. Inputs in a tree climb it; inputs
 * without a tree node are roots of their own.
 */
class AncestorWalker extends PreserveTreeWalker {
	public AncestorWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		super(root, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType contextType) {
		if (contextType.getTreeNode() != null)
			return resolveAncestors(contextType);
		
		// Without a tree node the ancestors of untyped nodes, and of typed elements and
		// attributes, are unknown and are built from the node test. Constructed elements,
		// documents and the other typed nodes have none.
		if (contextType.isUntyped())
			return new UntypedTreeWalker(pathResolver_, step_).resolve(contextType);
		if (contextType instanceof XQElemuteType && !contextType.isPreserve())
			return new AbstractTreeWalker(pathResolver_, step_).resolve(contextType);
		return pathResolver_.noMatch();
	}
}

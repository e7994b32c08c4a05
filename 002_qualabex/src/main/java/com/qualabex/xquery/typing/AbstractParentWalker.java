package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

/**
 * Parent axis for abstract inputs. A tree parent is taken when there is one; otherwise the parent
 * is unknown and is built from the node test.
 */
class AbstractParentWalker extends PreserveTreeWalker {
	public AbstractParentWalker(PathResolver pathResolver, AxisStep step) {
		super(null, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType contextType) {
		if (contextType.getTreeNode() != null) {
			// Null means no parent, or a parent without a type.
			XQType result = resolveParent(contextType);
			if (result != null)
				return result;
		}
		return new AbstractTreeWalker(pathResolver_, step_).resolve(contextType);
	}
}

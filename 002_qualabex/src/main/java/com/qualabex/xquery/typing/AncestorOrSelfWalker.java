package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

/**
 * Ancestor-or-self axis; also used for the parent and ancestor axes of recursive preserve types,
 * where the input itself may stand for its parent.
 */
class AncestorOrSelfWalker extends AncestorWalker {
	public AncestorOrSelfWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		super(root, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType type) {
		// As in PreserveDescendantOrSelfWalker: both parts work on a clone with occurrence 0 and
		// the input's occurrence is applied once at the end. The clone keeps the tree node.
		XQNodeType clone = (XQNodeType)type.clone();
		clone.setOccurrence(Quantifier.ONE);
		XQType t1 = new PreserveSelfWalker(tree_, pathResolver_, step_).resolve(clone);
		XQType t2 = super.resolve(clone);
		
		// Self and ancestors are joined with conjunction, not union.
		XQType result = XQType.conjunction(t1, t2);
		
		// The shared empty type is left as it is.
		if (!result.isEmpty())
			result.setOccurrence(Quantifier.product(result.getOccurrence(), type.getOccurrence()));
		return result;
	}
}

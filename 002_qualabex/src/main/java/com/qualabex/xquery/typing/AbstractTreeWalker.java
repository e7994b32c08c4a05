package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.QName;

/**
 * Walker for inputs whose tree cannot tell what the step reaches: abstract types, whose instances
 * have derived types, and documents without a content sequence. The typed axes that have no tree
 * walker of their own (siblings, following, preceding, ancestors) use it too. The result is built
 * from the axis and the node test alone.
 */
class AbstractTreeWalker extends XTreeWalker {
	public AbstractTreeWalker(PathResolver pathResolver, AxisStep step) {
		super(null, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType contextType) {
		if (!matchNodeTestUntyped(step_, contextType.getNodeKind()))
			return pathResolver_.noMatch();
		
		XQType result = createResult(contextType.getNodeKind());
		
		// Zero-or-more, except for the parent axis and for a fully named attribute, where each
		// context item gives at most one node.
		int quantifier = Quantifier.ZERO_OR_MORE;
		if (step_.getAxis() == AxisStep.AXIS_PARENT)
			quantifier = Quantifier.product(contextType.getOccurrence(), Quantifier.ZERO_OR_ONE);
		else if (step_.getAxis() == AxisStep.AXIS_ATTRIBUTE) {
			if (step_.getNodeTest() instanceof NameTest) {
				QName name = ((NameTest)step_.getNodeTest()).getName();
				if (!"*".equals(name.getLocalPart()) &&
					!"*".equals(name.getNamespaceURI()))
					quantifier = Quantifier.product(contextType.getOccurrence(), Quantifier.ZERO_OR_ONE);
			}
		}
		
		result.setOccurrence(quantifier);
		
		return result;
	}
}

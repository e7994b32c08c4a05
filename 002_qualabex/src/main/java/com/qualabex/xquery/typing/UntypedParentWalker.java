/*
 * Resolves the parent axis for untyped nodes by building a result with createResult from the
 * context's node kind, after a node-kind check.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

class UntypedParentWalker extends UntypedTreeWalker {//遍历XML Schema树节点
	public UntypedParentWalker(PathResolver pathResolver, AxisStep step) {
		super(pathResolver, step);
	}
	
	public XQType resolve(XQNodeType contextType) {
		if (!matchNodeTestUntyped(step_, contextType.getNodeKind())) //节点测试不匹配
			return pathResolver_.noMatch();
		
		XQType result = createResult(contextType.getNodeKind());
		// For example, ONE becomes ZERO_OR_ONE, while ONE_OR_MORE becomes ZERO_OR_MORE in the
		// choice table.
		int quantifier = Quantifier.product(contextType.getOccurrence(),
			Quantifier.ZERO_OR_ONE);
		result.setOccurrence(quantifier);
		
		return result;
	}
}

/*
 * Resolves steps from untyped nodes without a schema tree, so each match is one generic untyped
 * result whose occurrence depends on the axis and the name test. The create methods supply untyped
 * element, attribute and document types, and PreserveTreeWalker.resolveAncestors hands untyped
 * top-level types to this class.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.QName;

class UntypedTreeWalker extends XTreeWalker {
	public UntypedTreeWalker(PathResolver pathResolver, AxisStep step) {
			// The tree root is null; resolve here reads nothing from a tree.
			super(null, pathResolver, step);
	}
	
	public XQType resolve(XQNodeType contextType) {
		// A node test that cannot match the context's node kind gives noMatch before any result is
		// built.
		if (!matchNodeTestUntyped(step_, contextType.getNodeKind())) //匹配节点类型是否相同
			return pathResolver_.noMatch();
	
		XQType result = createUntypedResult(contextType);

		// Same rule as SimplePreserveWalker.resolve: zero-or-more by default, narrowed to the
		// context occurrence times ZERO_OR_ONE for AXIS_PARENT or a fully named test on AXIS_ATTRIBUTE.
		int quantifier = Quantifier.ZERO_OR_MORE;
		// Parent axis: for example, a ZERO_OR_MORE context gives product(ZERO_OR_MORE,
		// ZERO_OR_ONE) = ZERO_OR_MORE, so only ONE and ZERO_OR_ONE contexts become ZERO_OR_ONE.
		if (step_.getAxis() == AxisStep.AXIS_PARENT)  //自身轴
			quantifier =
				Quantifier.product(contextType.getOccurrence(), Quantifier.ZERO_OR_ONE);
		else if (step_.getAxis() == AxisStep.AXIS_ATTRIBUTE) {  //属性轴
			if (step_.getNodeTest() instanceof NameTest) {
				NameTest nameTest = (NameTest)step_.getNodeTest();
				QName name = nameTest.getName();
				// A wildcard local part or namespace URI leaves ZERO_OR_MORE in place.
				if (!"*".equals(name.getLocalPart()) &&
					!"*".equals(name.getNamespaceURI()))
					quantifier = Quantifier.product(contextType.getOccurrence(), Quantifier.ZERO_OR_ONE);
			}
		}

		result.setOccurrence(quantifier);//设置结果的限定符

		return result;
	}
	
	public XQElemuteType createAttribute(QName name) {
		return XQType.createAttributeUntyped(name);
	}

	public XQElemuteType createElement(QName name) {
		return XQType.createElementUntyped(name);
	}

	public XQDocumentType createDocument() {
		return XQType.createDocumentUntyped();
	}
}

/*
 * Types steps taken from inside a simple preserve type by building generic result types straight
 * from the step's node test, without walking schema content. createResult maps a name test or kind
 * test to an untyped attribute, an anyType element wrapped as XQSimplePreserveType, or another
 * untyped or text type. resolve first checks the node kind, then attaches the context's root type
 * and sets the occurrence.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.ElementDeclaration;
import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.QName;

class SimplePreserveWalker extends PreserveTreeWalker { //遍历XML Schema树节点
	public SimplePreserveWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		super(root, pathResolver, step);
	}
	
	public XQElemuteType createAttribute(QName name) {
		return XQType.createAttributeUntyped(name);
	}
	
	/**
	 * The wrapper makes PreserveTreeWalker.resolveDescendants route this element back through
	 * pathResolver_.resolveStep.
	 */
	public XQElemuteType createElement(QName name) {
		ElementDeclaration elemDecl =
		XQType.createElementDecl(name, SchemaManager.anyTypeType);
		return new XQSimplePreserveType(elemDecl);
	}
	
	public XQType createResult(XQNodeType rootType) {
		Expression nodeTest = step_.getNodeTest(); //当前步骤的节点测试
		XQType result = null;
		
		// A name test yields an attribute on the attribute axis and an element on every other
		// axis, both named by the test.
		if (nodeTest instanceof NameTest) {
			QName name = ((NameTest)nodeTest).getName();
			int axis = step_.getAxis(); //返回此步骤的轴
			switch (axis) {
			case AxisStep.AXIS_ATTRIBUTE: //属性轴
				result = createAttribute(name).setRootType(rootType);
				break;
				
			default:
				result = createElement(name).setRootType(rootType);
			}
			
		} else if (nodeTest instanceof KindTest) {
			int kind = ((KindTest)nodeTest).getNodeKind();
			switch (kind) {
			// Kind 0 gives a wildcard-named element united with a text type, both rooted at
			// rootType.
			case 0: 
				result = createElement(new QName("*")).setRootType(rootType); 
				result = XQType.union(result, XQType.createText().setRootType(rootType)); 
				break;
				
			case 1:
				assert(false);
				break;
				
			case 2: 
			case 3: 
			case 4: 
				result = XQType.createUntyped(kind).setRootType(rootType);
				break;
			
			// Kinds 5 and 6 cast the test to AttributeTest and ElementTest to get the name; kind 1
			// and unlisted kinds are asserted never to occur.
			case 6: {
				QName name = ((ElementTest)nodeTest).getElementName();
				result = createElement(name).setRootType(rootType);
				break;
			}
			
			case 5: {
				QName name = ((AttributeTest)nodeTest).getAttributeName();
				result = createAttribute(name).setRootType(rootType);
				break;
			}
			
			default:
				assert(false);
			}
		}
		
		return result;
	}
	
	public XQType resolve(XQNodeType contextType) {
		if (!matchNodeTestUntyped(step_, contextType.getNodeKind()))
			return pathResolver_.noMatch();
		
		// rootType stays null when the context has no tree node, so the results carry no root
		// type.
		XQNodeType rootType = null;
		XTreeNode node = contextType.getTreeNode();
		if (node != null)
			rootType = contextType.getRootType();
		
		XQType result = createResult(rootType);
		
		// Defaults to zero-or-more. AXIS_PARENT, or a fully named test on AXIS_ATTRIBUTE, narrows it to
		// the context occurrence times ZERO_OR_ONE, e.g. ONE becomes ZERO_OR_ONE.
		int quantifier = Quantifier.ZERO_OR_MORE;
		// For example, a ONE_OR_MORE context gives product(ONE_OR_MORE, ZERO_OR_ONE) =
		// ZERO_OR_MORE in the choice table, so only ONE and ZERO_OR_ONE contexts end up as
		// ZERO_OR_ONE.
		if (step_.getAxis() == AxisStep.AXIS_PARENT)
			quantifier = Quantifier.product(contextType.getOccurrence(), Quantifier.ZERO_OR_ONE);
		else if (step_.getAxis() == AxisStep.AXIS_ATTRIBUTE) {
			if (step_.getNodeTest() instanceof NameTest) {
				NameTest nameTest = (NameTest)step_.getNodeTest();
				QName name = nameTest.getName();
				// A wildcard in either the local part or the namespace URI keeps ZERO_OR_MORE.
				if (!"*".equals(name.getLocalPart()) &&
					!"*".equals(name.getNamespaceURI()))
					quantifier = Quantifier.product(contextType.getOccurrence(), Quantifier.ZERO_OR_ONE);
			}
		}
		
		result.setOccurrence(quantifier);
		
		return result;
	}
	
	
}

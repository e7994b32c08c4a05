/*
 * Resolves the attribute axis for XML column types. addAttributes first adds the attribute
 * children already under the node. When none is added and the node test fits the node's kind, it
 * creates an untyped ZERO_OR_MORE attribute under the node and scans again so that this new child
 * is picked up.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.QName;

import java.util.Collection;
import java.util.Iterator;

class XMLColumnAttributeWalker extends TypedAttributeWalker { //遍历XML Schema树节点
	public XMLColumnAttributeWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		super(root, pathResolver, step);
	}
	
	public XQElemuteType createAttribute(QName name) { //属性Untyped
		return XQType.createAttributeUntyped(name);
	}
	
	public void addAttributes(XTreeNode root) {
		boolean done = false;
		boolean added = false;
		// The loop runs at most twice: the second pass either adds the placeholder or ends because
		// added is already true.
		while (!done) {
			Collection children = root.getChildren();
			if (children != null) {
				Iterator iter = children.iterator();
				while (iter.hasNext()) {
					XTreeNode child = (XTreeNode)iter.next();
					XQType type = child.getXQType();
					if (type.isAttribute()) {	
						XQType rootType = root.getXQType();
						// For example, a ZERO_OR_ONE root type on a node with multiplier ONE gives
						// product = ZERO_OR_ONE.
						int multiplier = 
							Quantifier.product(rootType.quantifier(), root.getMultiplier());
						// done becomes true once any addNode call reports true, and then stays
						// true.
						done = addNode(child, multiplier) || done;
					}
				}
			}
			
			if (!done && !added &&
				matchNodeTestUntyped(step_, root.getNodeKind())) {
				// The name comes from a NameTest when there is one, and otherwise is "*".
				QName name = new QName("*");
				if (step_.getNodeTest() instanceof NameTest)
					name = ((NameTest)step_.getNodeTest()).getName(); //获取NodeTest里的name
				
				XQNodeType childType = XQType.createAttributeUntyped(name);
				childType.setOccurrence(Quantifier.ZERO_OR_MORE);
				new XTreeNode(root.getTree(), root, childType);
				added = true;
			}
			else 
				done = true;
		}
		
	}
}

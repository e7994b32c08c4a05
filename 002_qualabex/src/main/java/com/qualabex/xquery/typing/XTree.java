/*
 * Tree of XTreeNode objects that owns its root node, created with a document type by default or
 * with a given non-null node type. It prints itself through the root.
 */
package com.qualabex.xquery.typing;

public class XTree {
	private XTreeNode root_;
	
	public XTree()	{
		root_ = new XTreeNode(this, null, XQType.createDocument());
	}
	public XTree(XQNodeType rootType) {
		assert rootType != null;
		root_ = new XTreeNode(this, null, rootType);
	}

	public XTreeNode getRoot() {
		return root_;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(); 
		sb.append(root_.toString());
		return sb.toString();
	}
}

/*
 * Resolves the children, descendants, parent and ancestor axes for preserve and document types,
 * whose content is a sequence of node types. The children and descendants resolvers walk that
 * content with an XQType.UnaryFunctor through forEachR and keep the types that pass the step's
 * node test. They fall back to pathResolver_.noMatch() when nothing is found, and scale the result
 * by the context type's occurrence. Subclasses may widen empty results by overriding
 * disableXPST0005ForPreserve.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

abstract class PreserveTreeWalker extends XTreeWalker { //遍历XML Schema树节点
	//抽象基类的构造函数可设为protected，限制这个函数的访问权限，使之只能由子类构造函数显示调用
	public PreserveTreeWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		super(root, pathResolver, step);
	}
		
	public XQElemuteType createElement(QName name) {
		return XQType.createElement(name, XQType.createText(), null);
	}
	
	public XQType resolveChildren(XQNodeType contextType) {
		// The asserts require a single item; items that fail the node test give noMatch.
		XQType.UnaryFunctor f = new XQType.UnaryFunctor() { //对内容序列中的每个类型进行节点测试
			public XQType f(XQType node) {
				assert(!node.isUnion());
				assert(!node.isSequence());
				if (matchNodeTest((XQNodeType)node))  //判断该方法所对应的节点类型是否与指定的节点类型相同
					return createResult((XQNodeType)node);
				else
					return pathResolver_.noMatch();
			}
		};
		assert(contextType instanceof XQPreserveType ||
			contextType instanceof XQDocumentType);
		// r stays null when there is no content sequence, and the result then stays noMatch.
		XQType r = null;
		if (contextType instanceof XQPreserveType)  //如果是 Preserve 类型
			r = ((XQPreserveType)contextType).getContentSequence();
		else if (contextType instanceof XQDocumentType)  //如果是 Document 类型
			r = ((XQDocumentType)contextType).getContentSequence();
		XQType result = pathResolver_.noMatch();
		if (r != null)
			try {
				result = r.forEachR(f);  //对序列中的每个类型应用f
			}
			catch (XQueryException e) {
				// forEachR is not expected to throw here; with assertions off the result stays
				// noMatch.
				assert(false);
			}
		
		// When the hook is on and nothing matched, a ZERO_OR_MORE type built from the context's
		// node kind replaces the empty result.
		if (disableXPST0005ForPreserve(contextType) && result.isEmpty())  //空，返回true
			result = createResult(contextType.getNodeKind()).setOccurrence(
				Quantifier.ZERO_OR_MORE);
		
		result = XQType.copyMultiplyOccurrence(result, contextType.getOccurrence());
		return result;
	}
	
	public XQType resolveDescendants(XQNodeType contextType) {
		// Simple preserve nodes go back to pathResolver_ with the same step. Other preserve nodes
		// are descended by applying this same functor to their content, and abstract typed nodes
		// add nothing. A node that passes the node test is united with what lies beneath it.
		XQType.UnaryFunctor f = new XQType.UnaryFunctor() {
			public XQType f(XQType node) throws XQueryException {
				assert(!node.isUnion());
				assert(!node.isSequence());
				XQType r = null;
				if (node.isPreserve()) { //该类型代表混合型的内容 
					if (node instanceof XQSimplePreserveType)
						r = pathResolver_.resolveStep(
							(XQNodeType)node, step_);
					else {
						XQType tmp = ((XQPreserveType)node).getContentSequence(); //返回当前preserve类型节点的孩子节点序列
						r = tmp.forEachR(this);
					}
				}
				else if (	node.isAbstract() //如果当前节点是抽象节点 
					&&	!node.isPreserve() //如果当前节点不属于混合类型
					&&	!node.isUntyped()) //如果当前节点类型不是untyped
					r = XQType.createEmpty();
				else
					r = pathResolver_.resolveStep(
						(XQNodeType)node, step_);
				
				if (matchNodeTest((XQNodeType)node))
					r = XQType.union(createResult((XQNodeType)node), r); //进行节点合并
				
				return r;
			}};
		assert(contextType instanceof XQPreserveType ||
			contextType instanceof XQDocumentType);
		try{
			XQType r = null;
			if (contextType instanceof XQPreserveType)
				r = ((XQPreserveType)contextType).getContentSequence();
			else if (contextType instanceof XQDocumentType)
				r = ((XQDocumentType)contextType).getContentSequence();
			
			XQType result = pathResolver_.noMatch();
			if (r != null)
				try {
					result = r.forEachR(f);
				}
				catch (XQueryException e) {
					assert(false);
				}
			
			if (disableXPST0005ForPreserve(contextType) && result.isEmpty())
				result = createResult(contextType.getNodeKind()).setOccurrence(
					Quantifier.ZERO_OR_MORE);
			
			result = XQType.copyMultiplyOccurrence(result, contextType.getOccurrence());
			return result;
		}
		finally {
			
		}
	}
	
	/**
	 * Returns null, not noMatch, when there is no parent tree node or the parent has no type; a
	 * typed parent that fails the node test gives noMatch.
	 */
	public XQType resolveParent(XQNodeType contextType) {
		XQNodeType pType = null;
		XTreeNode pNode = contextType.getTreeNode().getParent(); //返回此树节点的父节点，若为根，则返回null
		if (pNode != null)
			pType = pNode.getXQType(); //返回与此XTreeNode相关的XSD类型节点
		
		if (pType != null) {
			if (matchNodeTest(pType))
				return (XQNodeType)XQType.copyMultiplyOccurrence(pType, contextType.getOccurrence());
			else
				return pathResolver_.noMatch();
		} 
		else
			return null;
	}
	
	public XQType resolveAncestors(XQNodeType contextType) {
		// The functor first recurses into the parent's type to collect matches further up, whether
		// or not the parent matches, and then adds the parent when it passes the node test. At the
		// top, a non-preserve XQElemuteType that is abstract or untyped is handed to
		// AbstractTreeWalker or UntypedTreeWalker; otherwise the result is noMatch.
		XQType.UnaryFunctor f = new XQType.UnaryFunctor() {
			public XQType f(XQType type) throws XQueryException {
				XTreeNode parent = ((XQNodeType)type).getTreeNode().getParent();
				if (parent != null) {
					XQNodeType pType = null;
					pType = parent.getXQType();
					
					if (pType != null) {
						XQType upstairs = pType.forEachR(this);					
						if (matchNodeTest(pType)) {
							// The parent is scaled by the occurrence of the type being walked
							// from, not by the context's.
							pType = (XQNodeType)XQType.copyMultiplyOccurrence(pType, type.getOccurrence());
							return XQType.union(pType, upstairs);
						} 
						else
							return upstairs;
					}
				}
				else if (type instanceof XQElemuteType && !type.isPreserve()) {
					if (type.isAbstract())
						return new AbstractTreeWalker(pathResolver_, step_).resolve((XQNodeType)type);
					else if (type.isUntyped())
						return new UntypedTreeWalker(pathResolver_, step_).resolve((XQNodeType)type);
				}
					
				return pathResolver_.noMatch();
			}
			
		};
		try {	
			return contextType.forEachR(f);
		}
		catch (XQueryException e) {
			assert(false);
			return pathResolver_.noMatch();
		}
	}
	
	/**
	 * XPST0005 is the XQuery static error for an empty static type; false keeps empty results from
	 * resolveChildren and resolveDescendants as they are.
	 */
	protected boolean disableXPST0005ForPreserve(XQNodeType contextType) {
		return false;
	}
	
}

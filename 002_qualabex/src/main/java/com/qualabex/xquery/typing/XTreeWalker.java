package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SchemaAttributeTest;
import com.qualabex.xquery.expr.SchemaElementTest;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base of the walkers that resolve one axis step on a node type. Typed walkers collect the
 * matching nodes of the type-path tree in a type list; the others build their result from the
 * axis and the node test alone.
 */
abstract class XTreeWalker {
	/**
	 * The resolver that created this walker.
	 */
	protected PathResolver pathResolver_;
	
	/**
	 * The step being resolved.
	 */
	protected AxisStep step_;
	
	/**
	 * The tree walked, or null for walkers that work from the context type alone.
	 */
	protected XTree tree_;
	
	/**
	 * When set, a wildcard name in the type (an xs:any element, say) no longer matches a named test.
	 */
	protected boolean strictMatch_ = false;
	
	/**
	 * The matching types collected so far, in the order found.
	 */
	private ArrayList typeList_ = new ArrayList();
	
	protected XTreeWalker(XTree root, PathResolver pathResolver, AxisStep step) {
		tree_ = root;
		pathResolver_ = pathResolver;
		step_ = step;
	}
	
	/**
	 * Resolves the step on the given context type.
	 */
	public abstract XQType resolve(XQNodeType type);
	
	/**
	 * Appends a type to the type list.
	 */
	protected void add(XQNodeType type) {
		typeList_.add(type);
	}
	
	/**
	 * Adds the node's type when it passes the node test. The multiplier is kept on the node, where
	 * PathResolver.xQNodes2XQType applies it to the type's own occurrence.
	 *
	 * @return true if the node was added.
	 */
	protected boolean addNode(XTreeNode node, int multiplier) {
		XQNodeType type = node.getXQType();
		if (!matchNodeTest(type))
			return false;
		node.setMultiplier(multiplier);
		add(type);
		return true;
	}
	
	/**
	 * Adds the matching children of root, attributes excepted. Each child is multiplied by the
	 * occurrence of root's type and root's own multiplier.
	 *
	 * @return true if at least one child was added.
	 */
	public boolean addChildren(XTreeNode root) {
		boolean added = false;
		int multiplier = Quantifier.product(root.getXQType().quantifier(), root.getMultiplier());
		Iterator iter = root.getChildren().iterator();
		while (iter.hasNext()) {
			XTreeNode child = (XTreeNode)iter.next();
			if (!child.getXQType().isAttribute() && addNode(child, multiplier))
				added = true;
		}
		return added;
	}
	
	/**
	 * Adds the matching descendants of root, attributes excepted. The children get the given
	 * multiplier; deeper levels are multiplied by the occurrence of each type on the way down.
	 */
	protected void addDescendants(XTreeNode root, int multiplier) {
		Iterator iter = root.getChildren().iterator();
		while (iter.hasNext()) {
			XTreeNode child = (XTreeNode)iter.next();
			if (child.getXQType().isAttribute())
				continue;
			addNode(child, multiplier);
			addDescendants(child, Quantifier.product(child.getXQType().quantifier(), multiplier));
		}
	}
	
	/**
	 * Adds the matching attributes of root, multiplied like the children in addChildren.
	 */
	public void addAttributes(XTreeNode root) {
		int multiplier = Quantifier.product(root.getXQType().quantifier(), root.getMultiplier());
		Iterator iter = root.getChildren().iterator();
		while (iter.hasNext()) {
			XTreeNode child = (XTreeNode)iter.next();
			if (child.getXQType().isAttribute())
				addNode(child, multiplier);
		}
	}
	
	protected ArrayList getTypeList() {
		return typeList_;
	}
	
	/**
	 * Result for a context of the given node kind, built from the axis and the node test: one type
	 * for each kind of node the axis can reach from there and the test accepts.
	 */
	protected XQType createResult(int nodeKind) {
		return createTypes(matchingKinds(step_, reachableKinds(step_.getAxis(), nodeKind)), null);
	}
	
	/**
	 * Result for a type found in the input that passed the node test: a copy of it, so that
	 * setting the result's occurrence leaves the input alone.
	 */
	public XQType createResult(XQNodeType type) {
		return (XQType)type.clone();
	}
	
	/**
	 * Like createResult(int) for the kind of contextType, but the types built carry the root of
	 * the context (the context itself when it has none). With a null context the axis alone decides
	 * which kinds are reachable and no root is set.
	 */
	protected XQType createUntypedResult(XQNodeType contextType) {
		int nodeKind = 0;
		XQNodeType rootType = null;
		if (contextType != null) {
			nodeKind = contextType.getNodeKind();
			rootType = contextType.getRootType();
			if (rootType == null)
				rootType = contextType;
		}
		return createTypes(matchingKinds(step_, reachableKinds(step_.getAxis(), nodeKind)), rootType);
	}
	
	public XQElemuteType createElement(QName name) {
		return XQType.createElement(name);
	}
	
	public XQElemuteType createAttribute(QName name) {
		return XQType.createAttribute(name);
	}
	
	public XQDocumentType createDocument() {
		return XQType.createDocument();
	}
	
	/**
	 * Tests a node type against the step's node test. A name test applies to attributes on the
	 * attribute axis and to elements on every other axis.
	 */
	protected boolean matchNodeTest(XQNodeType type) {
		Expression nodeTest = step_.getNodeTest();
		int nodeKind = type.getNodeKind();
		if (nodeTest instanceof NameTest) {
			int principal = step_.getAxis() == AxisStep.AXIS_ATTRIBUTE ? 5 : 6;
			return nodeKind == principal &&
				matchName(((XQElemuteType)type).getQName(), ((NameTest)nodeTest).getName(), strictMatch_);
		}
		if (!(nodeTest instanceof KindTest))
			return false;
		int kind = ((KindTest)nodeTest).getNodeKind();
		if (kind == 0)
			return true;
		if (kind != nodeKind)
			return false;
		if (nodeTest instanceof ElementTest) {
			ElementTest test = (ElementTest)nodeTest;
			return matchName(((XQElemuteType)type).getQName(), test.getElementName(), strictMatch_) &&
				matchTypeName((XQElemuteType)type, test.getTypeName());
		}
		if (nodeTest instanceof AttributeTest) {
			AttributeTest test = (AttributeTest)nodeTest;
			return matchName(((XQElemuteType)type).getQName(), test.getAttributeName(), strictMatch_) &&
				matchTypeName((XQElemuteType)type, test.getTypeName());
		}
		if (nodeTest instanceof SchemaElementTest)
			return matchName(((XQElemuteType)type).getQName(), ((SchemaElementTest)nodeTest).getElementName(), strictMatch_);
		if (nodeTest instanceof SchemaAttributeTest)
			return matchName(((XQElemuteType)type).getQName(), ((SchemaAttributeTest)nodeTest).getAttributeName(), strictMatch_);
		if (nodeTest instanceof PITest && type instanceof XQPIType)
			return matchName(((XQPIType)type).getTarget(), ((PITest)nodeTest).getPITarget(), strictMatch_);
		return true;
	}
	
	/**
	 * True when the node test can select nodes of different names: a name test with a wildcard,
	 * node(), or an element or attribute test without a name.
	 */
	protected boolean nameTestIsWildCard() {
		Expression nodeTest = step_.getNodeTest();
		if (nodeTest instanceof NameTest)
			return isWildcard(((NameTest)nodeTest).getName());
		if (nodeTest instanceof AnyKindTest)
			return true;
		if (nodeTest instanceof ElementTest)
			return ((ElementTest)nodeTest).isElementNameWildcard();
		if (nodeTest instanceof AttributeTest)
			return ((AttributeTest)nodeTest).isAttributeNameWildcard();
		return false;
	}
	
	/**
	 * True when the node test is a name test with a wildcard in its local part or namespace.
	 */
	protected boolean isWildcardNameTest() {
		Expression nodeTest = step_.getNodeTest();
		return nodeTest instanceof NameTest && isWildcard(((NameTest)nodeTest).getName());
	}
	
	/**
	 * Matches an actual name (a PI target, say) against an expected one. A null, empty or "*"
	 * expected name matches anything. Such an actual name matches any expected name unless strict.
	 */
	public static boolean matchName(String name1, String name2, boolean strict) {
		if (isWildcard(name2))
			return true;
		if (isWildcard(name1))
			return !strict;
		return name1.equals(name2);
	}
	
	/**
	 * Matches an actual QName against an expected one, local part and namespace apart, with the
	 * wildcard rules of matchName(String, String, boolean). A "*" prefix or namespace, or a bare
	 * "*", stands for any namespace; otherwise null and "" are the same, empty, namespace.
	 */
	public static boolean matchName(QName name1, QName name2, boolean strict) {
		if (name2 == null)
			return true;
		if (name1 == null)
			return !strict;
		if (!matchName(name1.getLocalPart(), name2.getLocalPart(), strict))
			return false;
		if (isAnyNamespace(name2))
			return true;
		if (isAnyNamespace(name1))
			return !strict;
		String uri1 = name1.getNamespaceURI() == null ? "" : name1.getNamespaceURI();
		String uri2 = name2.getNamespaceURI() == null ? "" : name2.getNamespaceURI();
		return uri1.equals(uri2);
	}
	
	/**
	 * Tests by node kind only: can the step reach, from a node of the given kind, a node that its
	 * node test accepts? For example child::comment() from an element is true, from an attribute
	 * false.
	 */
	public static boolean matchNodeTestUntyped(AxisStep step, int nodeKind) {
		return matchingKinds(step, reachableKinds(step.getAxis(), nodeKind)) != 0;
	}
	
	/**
	 * Set of node kinds (bit n for kind n: 1 document, 2 comment, 3 text, 4 PI, 5 attribute,
	 * 6 element) that the axis reaches from a node of the given kind; kind 0 stands for unknown.
	 */
	private static int reachableKinds(int axis, int nodeKind) {
		int all = (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4) | (1 << 5) | (1 << 6);
		int children = (1 << 2) | (1 << 3) | (1 << 4) | (1 << 6);
		int parents = (1 << 1) | (1 << 6);
		int self = nodeKind == 0 ? all : 1 << nodeKind;
		boolean hasChildren = nodeKind == 0 || nodeKind == 1 || nodeKind == 6;
		switch (axis) {
		case AxisStep.AXIS_CHILD:
		case AxisStep.AXIS_DESCENDANT:
			return hasChildren ? children : 0;
		case AxisStep.AXIS_DESCENDANT_OR_SELF:
			return (hasChildren ? children : 0) | self;
		case AxisStep.AXIS_ATTRIBUTE:
			return nodeKind == 0 || nodeKind == 6 ? 1 << 5 : 0;
		case AxisStep.AXIS_SELF:
			return self;
		case AxisStep.AXIS_PARENT:
		case AxisStep.AXIS_ANCESTOR:
			return nodeKind == 1 ? 0 : parents;
		case AxisStep.AXIS_ANCESTOR_OR_SELF:
			return (nodeKind == 1 ? 0 : parents) | self;
		case AxisStep.AXIS_FOLLOWING_SIBLING:
		case AxisStep.AXIS_PRECEDING_SIBLING:
			return nodeKind == 1 || nodeKind == 5 ? 0 : children;
		case AxisStep.AXIS_FOLLOWING:
		case AxisStep.AXIS_PRECEDING:
			return nodeKind == 1 ? 0 : children;
		default:
			return 0;
		}
	}
	
	/**
	 * The subset of kinds that the step's node test accepts.
	 */
	private static int matchingKinds(AxisStep step, int kinds) {
		Expression nodeTest = step.getNodeTest();
		if (nodeTest instanceof NameTest)
			return kinds & (1 << (step.getAxis() == AxisStep.AXIS_ATTRIBUTE ? 5 : 6));
		if (nodeTest instanceof KindTest) {
			int kind = ((KindTest)nodeTest).getNodeKind();
			return kind == 0 ? kinds : kinds & (1 << kind);
		}
		return 0;
	}
	
	/**
	 * Builds one type per kind in the set, named after the node test, and unions them; noMatch
	 * when the set is empty.
	 */
	private XQType createTypes(int kinds, XQNodeType rootType) {
		Expression nodeTest = step_.getNodeTest();
		XQType result = null;
		for (int kind = 1; kind <= 6; kind++) {
			if ((kinds & (1 << kind)) == 0)
				continue;
			XQSingleType type = null;
			switch (kind) {
			case 1:
				type = createDocument();
				break;
			case 2:
				type = XQType.createComment();
				break;
			case 3:
				type = XQType.createText();
				break;
			case 4:
				type = XQType.createPI(nodeTest instanceof PITest ? ((PITest)nodeTest).getPITarget() : null);
				break;
			case 5:
				type = createAttribute(testName(nodeTest));
				break;
			case 6:
				type = createElement(testName(nodeTest));
				break;
			}
			if (rootType != null)
				type.setRootType(rootType);
			result = result == null ? type : XQType.union(result, type);
		}
		return result == null ? pathResolver_.noMatch() : result;
	}
	
	/**
	 * The element or attribute name the node test asks for, "*" when it names none.
	 */
	private static QName testName(Expression nodeTest) {
		QName name = null;
		if (nodeTest instanceof NameTest)
			name = ((NameTest)nodeTest).getName();
		else if (nodeTest instanceof ElementTest)
			name = ((ElementTest)nodeTest).getElementName();
		else if (nodeTest instanceof AttributeTest)
			name = ((AttributeTest)nodeTest).getAttributeName();
		else if (nodeTest instanceof SchemaElementTest)
			name = ((SchemaElementTest)nodeTest).getElementName();
		else if (nodeTest instanceof SchemaAttributeTest)
			name = ((SchemaAttributeTest)nodeTest).getAttributeName();
		return name == null ? new QName("*") : name;
	}
	
	/**
	 * An element or attribute test with a type name accepts types derived from it; unless strict,
	 * also a more general type that may hold it (xs:anyType, say). An unknown type name rules
	 * nothing out.
	 */
	private boolean matchTypeName(XQElemuteType type, QName typeName) {
		if (typeName == null)
			return true;
		XQSchemaType expected = XQType.create(pathResolver_.getSchemaManager(), typeName);
		if (expected == null)
			return true;
		XQSchemaType actual = type.getSchemaType();
		return actual.isDerivedFrom(expected) || (!strictMatch_ && expected.isDerivedFrom(actual));
	}
	
	private static boolean isWildcard(String name) {
		return name == null || name.length() == 0 || "*".equals(name);
	}
	
	private static boolean isWildcard(QName name) {
		return "*".equals(name.getLocalPart()) || isAnyNamespace(name);
	}
	
	private static boolean isAnyNamespace(QName name) {
		return "*".equals(name.getNamespaceURI()) || "*".equals(name.getPrefix()) ||
			("*".equals(name.getLocalPart()) && name.getPrefix() == null);
	}
}

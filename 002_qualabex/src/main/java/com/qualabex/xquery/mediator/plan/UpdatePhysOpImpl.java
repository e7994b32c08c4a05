package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.AxisIterator;
import com.qualabex.xquery.saxon.om.DocumentInfo;
import com.qualabex.xquery.saxon.om.InscopeNamespaceResolver;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NameChecker;
import com.qualabex.xquery.saxon.om.NamespaceConstant;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.QNameValue;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.saxon.tree.DocumentImpl;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Physical operator of an XQuery Update Facility expression (insert, delete, replace, replace
 * value of, rename) on nodes in memory.
 * <p>
 * The target and the content are bound beforehand to variables of the plan. Each execution
 * checks them, turns the expression into update primitives (PULEntry) and adds these to the
 * pending update list on top of the PUL stack; the enclosing ApplyUpdatesPhysOpImpl applies
 * them. The operator returns one tuple holding the empty sequence.
 * <p>
 * When automatic updates are on, the documents holding the targets are marked to be written
 * back to their source once the updates are applied.
 */
public class UpdatePhysOpImpl extends PhysicalOperatorImpl {

	private final ExpressionLocation location;
	private final ExpressionLocation targetLocation;
	private final ExpressionLocation contentLocation;
	/**
	 * Prefix to namespace URI bindings for a new name given as a string (rename); may be null.
	 */
	private final Map nsContext;
	private final String targetVariable;
	private final int targetIndex;
	/**
	 * -1 when the expression has no content (delete).
	 */
	private final int contentIndex;
	private final int primitive;
	private final String targetVarName;
	private final String contentVarName;
	private final boolean isAutomaticUpdate;

	static class UpdateContext implements PhysicalOperatorContext {
		/**
		 * Set once the tuple of this execution is returned.
		 */
		boolean done;
	}

	/**
	 * @param location the location of the update expression
	 * @param targetLocation the location of the target expression
	 * @param contentLocation the location of the content expression (-1, -1 without content)
	 * @param nsContext namespace bindings for a new name given as a string, or null
	 * @param targetVariable the variable of the tuples of this operator
	 * @param targetIndex the plan index of the variable bound to the target
	 * @param contentIndex the plan index of the variable bound to the content, -1 for none
	 * @param primitive 0 insert before, 1 insert after, 2 insert into, 3 insert as first into,
	 *            4 insert as last into, 6 delete, 7 replace node, 8 replace value of, 10 rename
	 * @param targetVarName the name of the target variable
	 * @param contentVarName the name of the content variable, or null
	 * @param isAutomaticUpdate true when the updated documents are written back
	 */
	public UpdatePhysOpImpl(ExpressionLocation location, ExpressionLocation targetLocation,
			ExpressionLocation contentLocation, Map nsContext, String targetVariable, int targetIndex,
			int contentIndex, int primitive, String targetVarName, String contentVarName,
			boolean isAutomaticUpdate) {
		// one tuple with one column: the empty sequence
		super(Quantifier.ONE, 1);
		assert location != null && targetLocation != null && contentLocation != null;
		assert targetIndex >= 0;
		assert (contentIndex == -1) == (primitive == 6);
		this.location = location;
		this.targetLocation = targetLocation;
		this.contentLocation = contentLocation;
		this.nsContext = nsContext;
		this.targetVariable = targetVariable;
		this.targetIndex = targetIndex;
		this.contentIndex = contentIndex;
		this.primitive = primitive;
		this.targetVarName = targetVarName;
		this.contentVarName = contentVarName;
		this.isAutomaticUpdate = isAutomaticUpdate;
	}

	int getTargetIndex() {
		return targetIndex;
	}

	int getContentIndex() {
		return contentIndex;
	}

	int getPrimitive() {
		return primitive;
	}

	String getTargetVariable() {
		return targetVariable;
	}

	String getTargetVarName() {
		return targetVarName;
	}

	String getContentVarName() {
		return contentVarName;
	}

	@Override
	public void accept(ExecutionPlanVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	@Override
	public PhysicalOperatorContext execute(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext)
			throws XQueryException {
		assert planContext != null;
		UpdateContext context = (operatorContext == null) ? new UpdateContext() : (UpdateContext) operatorContext;
		context.done = false;
		return context;
	}

	/**
	 * The first call of an execution adds the update primitives to the pending update list and
	 * returns the empty sequence; later calls return null.
	 */
	@Override
	public XTuple next(ExecutionPlanContext planContext, PhysicalOperatorContext operatorContext)
			throws XQueryException {
		UpdateContext context = (UpdateContext) operatorContext;
		if (context.done) {
			return null;
		}
		context.done = true;

		addUpdates(planContext);
		return new XTuple(Sequence.getEmptySequence(), this);
	}

	/**
	 * XUDY0024: the namespace binding (prefix, uri) of an attribute to insert conflicts with the
	 * in-scope namespaces of the target element.
	 *
	 * @param target the element the attribute goes to
	 * @param prefix the prefix of the attribute, null or "" for none
	 * @param uri the namespace URI of the attribute
	 * @param context the plan context applying the updates
	 */
	static void checkXUDY0024(NodeInfo target, String prefix, String uri, ExecutionPlanContext context)
			throws XQueryException {
		assert target != null;
		if (prefix != null && prefix.length() != 0 && conflicts(target, prefix, uri)) {
			throw MediatorMessage.createException("XUDY0024", new Object[] { prefix, uri });
		}
	}

	/**
	 * The in-scope binding of prefix on the element (or on the parent of another node) is not
	 * uri. The prefix "" stands for the default namespace.
	 */
	private static boolean conflicts(NodeInfo node, String prefix, String uri) {
		if (node.getNodeKind() != Type.ELEMENT && node.getParent() == null) {
			return false;
		}
		String bound = new InscopeNamespaceResolver(node).getURIForPrefix(prefix == null ? "" : prefix, true);
		return bound != null && !bound.equals(uri == null ? "" : uri);
	}

	private void addUpdates(ExecutionPlanContext planContext) throws XQueryException {
		ExecutionContext executionContext = planContext.getExecutionContext();
		assert !executionContext.getPULStack().empty();
		PUL pul = (PUL) executionContext.getPULStack().peek();

		Value targetValue = planContext.getCurrentVariable(targetIndex).getValue();
		Item[] targets = toArray(targetValue);
		Item[] content = (contentIndex == -1)
				? null
				: toArray(planContext.getCurrentVariable(contentIndex).getValue());

		checkTargets(targets);
		// Within the modify clause of a transform only the copies may be updated.
		if (!executionContext.isValidTargetValue(targetValue)) {
			throw MediatorMessage.createException("XUDY0014", targetLocation);
		}
		if (isAutomaticUpdate) {
			markDocuments(executionContext, targets);
		}

		Configuration config = executionContext.getExpressionEvaluator().getConfiguration();
		switch (primitive) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			addInsert(pul, (NodeInfo) targets[0], insertionSequence(config, content));
			break;
		case 6:
			for (int i = 0; i < targets.length; i++) {
				pul.add(new PULEntry(6, (NodeInfo) targets[i], new Item[0], location));
			}
			break;
		case 7:
			addReplaceNode(pul, (NodeInfo) targets[0], insertionSequence(config, content));
			break;
		case 8:
			addReplaceValue(pul, (NodeInfo) targets[0], content);
			break;
		case 10:
			addRename(pul, (NodeInfo) targets[0], content);
			break;
		default:
			assert false;
		}
	}

	/**
	 * Checks the kind and number of the target nodes for the primitive.
	 */
	private void checkTargets(Item[] targets) throws XQueryException {
		if (primitive == 6) {
			for (int i = 0; i < targets.length; i++) {
				if (!(targets[i] instanceof NodeInfo)) {
					throw MediatorMessage.createException("XUTY0007", targetLocation);
				}
			}
			return;
		}

		String code;
		switch (primitive) {
		case 0:
		case 1:
			code = "XUTY0006";
			break;
		case 2:
		case 3:
		case 4:
			code = "XUTY0005";
			break;
		case 10:
			code = "XUTY0012";
			break;
		default:
			code = "XUTY0008";
			break;
		}
		if (targets.length == 0) {
			throw MediatorMessage.createException("XUDY0027", targetLocation);
		}
		if (targets.length > 1 || !(targets[0] instanceof NodeInfo)) {
			throw MediatorMessage.createException(code, targetLocation);
		}

		NodeInfo target = (NodeInfo) targets[0];
		int kind = target.getNodeKind();
		boolean valid;
		switch (primitive) {
		case 0:
		case 1:
			valid = kind == Type.ELEMENT || kind == Type.TEXT || kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION;
			break;
		case 2:
		case 3:
		case 4:
			valid = kind == Type.ELEMENT || kind == Type.DOCUMENT;
			break;
		case 10:
			valid = kind == Type.ELEMENT || kind == Type.ATTRIBUTE || kind == Type.PROCESSING_INSTRUCTION;
			break;
		default:
			valid = kind != Type.DOCUMENT;
			break;
		}
		if (!valid) {
			throw MediatorMessage.createException(code, targetLocation);
		}

		if (target.getParent() == null) {
			if (primitive == 0 || primitive == 1) {
				throw MediatorMessage.createException("XUDY0029", targetLocation);
			}
			if (primitive == 7) {
				throw MediatorMessage.createException("XUDY0009", targetLocation);
			}
		}
	}

	/**
	 * Marks the documents of the targets to be written back, unless they are copies or have no
	 * source to write to.
	 */
	private static void markDocuments(ExecutionContext executionContext, Item[] targets) {
		Set allDocumentInfo = executionContext.getAllDocumentInfo();
		assert allDocumentInfo != null;
		for (int i = 0; i < targets.length; i++) {
			if (executionContext.isCopy((NodeInfo) targets[i])) {
				continue;
			}
			DocumentInfo documentInfo = ((NodeInfo) targets[i]).getDocumentRoot();
			if (documentInfo instanceof DocumentImpl) {
				DocumentImpl document = (DocumentImpl) documentInfo;
				String systemId = document.getSystemId();
				if (!document.isImaginary() && systemId != null && systemId.length() != 0) {
					document.setAutoUpdated(true);
					allDocumentInfo.add(document);
				}
			}
		}
	}

	/**
	 * The content of insert and replace as XUF defines it: nodes are copied, the children of
	 * document nodes take their place, and each run of adjacent atomic values becomes one text
	 * node of their string values separated by spaces.
	 */
	private Item[] insertionSequence(Configuration config, Item[] content) throws XQueryException {
		List result = new ArrayList(content.length);
		StringBuffer atomicRun = null;
		for (int i = 0; i < content.length; i++) {
			Item item = content[i];
			if (item instanceof AtomicValue) {
				if (atomicRun == null) {
					atomicRun = new StringBuffer();
				} else {
					atomicRun.append(' ');
				}
				atomicRun.append(item.getStringValue());
				continue;
			}
			addText(config, result, atomicRun);
			atomicRun = null;

			NodeInfo node = (NodeInfo) item;
			if (node.getNodeKind() == Type.DOCUMENT) {
				AxisIterator children = node.iterateAxis(Axis.CHILD);
				for (NodeInfo child = (NodeInfo) children.next(); child != null; child = (NodeInfo) children.next()) {
					result.add(ExecutionPlanImpl.copy(config, child));
				}
			} else {
				result.add(ExecutionPlanImpl.copy(config, node));
			}
		}
		addText(config, result, atomicRun);
		return (Item[]) result.toArray(new Item[result.size()]);
	}

	private static void addText(Configuration config, List result, StringBuffer atomicRun) throws XQueryException {
		// A zero-length string makes no text node.
		if (atomicRun != null && atomicRun.length() != 0) {
			result.add(ExecutionPlanImpl.atomic2Text(config, atomicRun.toString()));
		}
	}

	/**
	 * insert before/after/into: the attributes of the content go to an insert attributes
	 * primitive on the target (into) or on its parent (before, after), the other nodes to the
	 * insert primitive itself.
	 */
	private void addInsert(PUL pul, NodeInfo target, Item[] nodes) throws XQueryException {
		int nrOfAttributes = 0;
		while (nrOfAttributes < nodes.length && ((NodeInfo) nodes[nrOfAttributes]).getNodeKind() == Type.ATTRIBUTE) {
			nrOfAttributes++;
		}
		for (int i = nrOfAttributes; i < nodes.length; i++) {
			if (((NodeInfo) nodes[i]).getNodeKind() == Type.ATTRIBUTE) {
				// an attribute after another kind of node
				throw MediatorMessage.createException("XUTY0004", contentLocation);
			}
		}

		if (nrOfAttributes > 0) {
			NodeInfo element = target;
			if (primitive == 0 || primitive == 1) {
				element = target.getParent();
				if (element.getNodeKind() == Type.DOCUMENT) {
					throw MediatorMessage.createException("XUDY0030", location);
				}
			} else if (target.getNodeKind() == Type.DOCUMENT) {
				throw MediatorMessage.createException("XUTY0022", location);
			}

			Item[] attributes = new Item[nrOfAttributes];
			System.arraycopy(nodes, 0, attributes, 0, nrOfAttributes);
			checkXUDY0023(element, attributes);
			pul.add(new PULEntry(5, element, attributes, location));
		}
		if (nrOfAttributes < nodes.length) {
			Item[] children = new Item[nodes.length - nrOfAttributes];
			System.arraycopy(nodes, nrOfAttributes, children, 0, children.length);
			pul.add(new PULEntry(primitive, target, children, location));
		}
	}

	private void addReplaceNode(PUL pul, NodeInfo target, Item[] replacement) throws XQueryException {
		boolean isAttribute = target.getNodeKind() == Type.ATTRIBUTE;
		for (int i = 0; i < replacement.length; i++) {
			boolean isAttributeReplacement = ((NodeInfo) replacement[i]).getNodeKind() == Type.ATTRIBUTE;
			if (isAttribute && !isAttributeReplacement) {
				throw MediatorMessage.createException("XUTY0011", contentLocation);
			}
			if (!isAttribute && isAttributeReplacement) {
				throw MediatorMessage.createException("XUTY0010", contentLocation);
			}
		}
		if (isAttribute) {
			checkXUDY0023(target.getParent(), replacement);
		}
		pul.add(new PULEntry(7, target, replacement, location));
	}

	/**
	 * replace value of: the string values of the atomized content separated by spaces become the
	 * new content of an element (primitive 9) or the new value of another node (primitive 8).
	 */
	private void addReplaceValue(PUL pul, NodeInfo target, Item[] content) throws XQueryException {
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < content.length; i++) {
			if (i > 0) {
				value.append(' ');
			}
			value.append(content[i].getStringValue());
		}
		String text = value.toString();

		switch (target.getNodeKind()) {
		case Type.ELEMENT:
			pul.add(new PULEntry(9, target, new Item[] { new StringValue(text) }, location));
			return;
		case Type.COMMENT:
			if (text.indexOf("--") != -1 || text.endsWith("-")) {
				throw MediatorMessage.createException("XQDY0072", contentLocation);
			}
			break;
		case Type.PROCESSING_INSTRUCTION:
			if (text.indexOf("?>") != -1) {
				throw MediatorMessage.createException("XQDY0026", contentLocation);
			}
			break;
		}
		pul.add(new PULEntry(8, target, new Item[] { new StringValue(text) }, location));
	}

	private void addRename(PUL pul, NodeInfo target, Item[] content) throws XQueryException {
		if (content.length != 1) {
			throw MediatorMessage.createException("XPTY0004", contentLocation);
		}
		// A node atomizes to its (untyped) string value.
		QNameValue newName;
		if (content[0] instanceof QNameValue) {
			newName = (QNameValue) content[0];
		} else if (content[0] instanceof StringValue || content[0] instanceof NodeInfo) {
			newName = toQName(target.getConfiguration().getNameChecker(), content[0].getStringValue());
		} else {
			throw MediatorMessage.createException("XPTY0004", contentLocation);
		}

		String prefix = newName.getPrefix();
		String uri = newName.getNamespaceURI();
		switch (target.getNodeKind()) {
		case Type.PROCESSING_INSTRUCTION:
			if (uri.length() != 0) {
				throw MediatorMessage.createException("XUDY0025", contentLocation);
			}
			break;
		case Type.ELEMENT:
			if (conflicts(target, prefix, uri)) {
				throw MediatorMessage.createException("XUDY0023", new Object[] { prefix, uri }, location);
			}
			break;
		default:
			if (prefix.length() != 0 && target.getParent() != null && conflicts(target.getParent(), prefix, uri)) {
				throw MediatorMessage.createException("XUDY0023", new Object[] { prefix, uri }, location);
			}
			break;
		}
		pul.add(new PULEntry(10, target, new Item[] { newName }, location));
	}

	/**
	 * Casts the lexical QName to xs:QName with the namespace bindings of the expression, or else
	 * the predeclared ones. Without a prefix the name is in no namespace.
	 */
	private QNameValue toQName(NameChecker nameChecker, String lexical) throws XQueryException {
		lexical = lexical.trim();
		if (!nameChecker.isQName(lexical)) {
			throw MediatorMessage.createException("XQDY0074", contentLocation);
		}
		int colon = lexical.indexOf(':');
		if (colon == -1) {
			return new QNameValue("", "", lexical);
		}
		String prefix = lexical.substring(0, colon);
		String uri = (nsContext == null) ? null : (String) nsContext.get(prefix);
		if (uri == null) {
			uri = predeclaredNamespace(prefix);
		}
		if (uri == null) {
			throw MediatorMessage.createException("XQDY0074", contentLocation);
		}
		return new QNameValue(prefix, uri, lexical.substring(colon + 1));
	}

	private static String predeclaredNamespace(String prefix) {
		if (prefix.equals("xml")) {
			return NamespaceConstant.XML;
		}
		if (prefix.equals("xs")) {
			return NamespaceConstant.SCHEMA;
		}
		if (prefix.equals("xsi")) {
			return NamespaceConstant.SCHEMA_INSTANCE;
		}
		if (prefix.equals("fn")) {
			return NamespaceConstant.FN;
		}
		if (prefix.equals("local")) {
			return NamespaceConstant.LOCAL;
		}
		return null;
	}

	/**
	 * XUDY0023: the namespace of an attribute conflicts with the in-scope namespaces of the
	 * element it goes to.
	 */
	private void checkXUDY0023(NodeInfo element, Item[] attributes) throws XQueryException {
		if (element == null) {
			return;
		}
		for (int i = 0; i < attributes.length; i++) {
			NodeInfo attribute = (NodeInfo) attributes[i];
			String prefix = attribute.getPrefix();
			if (prefix.length() != 0 && conflicts(element, prefix, attribute.getURI())) {
				throw MediatorMessage.createException("XUDY0023", new Object[] { prefix, attribute.getURI() },
						location);
			}
		}
	}

	private static Item[] toArray(Value value) throws XQueryException {
		List items = new ArrayList();
		SequenceIterator iter = value.iterate();
		for (Item item = iter.next(); item != null; item = iter.next()) {
			items.add(item);
		}
		return (Item[]) items.toArray(new Item[items.size()]);
	}
}

/*
 * Models one path step: an axis code, a node test that must be a KindTest or NameTest, optional
 * predicates held by StepExpr and a flag for the abbreviated form. Axis codes fall in two ranges,
 * 1100 to 1106 for the axes hasForwardAxis accepts and 1200 to 1204 for the rest, and
 * getAxisAsString maps each code to its XPath axis name. All constructors funnel into the
 * four-argument one, which runs each setter so the assertions apply to every new step.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * An <code>AxisStep</code> expression.
 */
public class AxisStep extends StepExpr {

	public static final int CHILD = 1100;

	public static final int DESCENDANT = 1101;

	public static final int ATTRIBUTE = 1102;

	public static final int SELF = 1103;

	public static final int DESCENDANT_OR_SELF = 1104;

	public static final int FOLLOWING_SIBLING = 1105;

	public static final int FOLLOWING = 1106;

	public static final int PARENT = 1200;

	public static final int ANCESTOR = 1201;

	public static final int PRECEDING_SIBLING = 1202;

	public static final int PRECEDING = 1203;

	public static final int ANCESTOR_OR_SELF = 1204;

	/** The same axis values under the names the typing code uses. */
	public static final int AXIS_CHILD = CHILD, AXIS_DESCENDANT = DESCENDANT, AXIS_ATTRIBUTE = ATTRIBUTE,
			AXIS_SELF = SELF, AXIS_DESCENDANT_OR_SELF = DESCENDANT_OR_SELF, AXIS_FOLLOWING_SIBLING = FOLLOWING_SIBLING,
			AXIS_FOLLOWING = FOLLOWING, AXIS_PARENT = PARENT, AXIS_ANCESTOR = ANCESTOR,
			AXIS_PRECEDING_SIBLING = PRECEDING_SIBLING, AXIS_PRECEDING = PRECEDING, AXIS_ANCESTOR_OR_SELF = ANCESTOR_OR_SELF;

	private int axis;

	private boolean abbrev;

	private Expression nodeTest;

	public AxisStep(int axis, Expression nodeTest) {
		// The cast selects the ExpressionList overload, so this yields a step with no predicates
		// and abbrev false.
		this(axis, nodeTest, (ExpressionList)null);
	}

	public AxisStep(int axis, Expression nodeTest, ExpressionList predicates) {
		this(axis, nodeTest, predicates, false);
	}

	public AxisStep(int axis, Expression nodeTest, boolean abbrev) {
		// Here abbrev is given and predicates are absent.
		this(axis, nodeTest, null, abbrev);
	}

	public AxisStep(int axis, Expression nodeTest, ExpressionList predicates, boolean abbrev) {
		super(predicates);
		setAxis(axis);
		setNodeTest(nodeTest);
		setAbbrev(abbrev);
	}

	public int getAxis() {
		return axis;
	}

	/**
	 * True for the seven codes listed below; any other value, including an unrecognised one,
	 * yields false.
	 */
	public boolean hasForwardAxis() {
		switch (getAxis()) {
		case CHILD:
		case DESCENDANT:
		case ATTRIBUTE:
		case SELF:
		case DESCENDANT_OR_SELF:
		case FOLLOWING_SIBLING:
		case FOLLOWING:
			return true;
		default:
			return false;
		}
	}

	public boolean hasReverseAxis() {
		// Derived by negation, so every code not listed in hasForwardAxis, for example PARENT
		// (1200), counts as reverse.
		return !hasForwardAxis();
	}

	/**
	 * True for the sibling, following, preceding and both ancestor axes; false for child,
	 * descendant, attribute, self, descendant-or-self and parent.
	 */
	public boolean hasFullAxis() {
		switch (getAxis()) {
		case FOLLOWING_SIBLING:
		case FOLLOWING:
		case ANCESTOR:
		case PRECEDING_SIBLING:
		case PRECEDING:
		case ANCESTOR_OR_SELF:
			return true;
		default:
			return false;
		}
	}

	public String getAxisAsString() {
		switch (getAxis()) {
		case CHILD: return "child";
		case DESCENDANT: return "descendant";
		case ATTRIBUTE: return "attribute";
		case SELF: return "self";
		case DESCENDANT_OR_SELF: return "descendant-or-self";
		case FOLLOWING_SIBLING: return "following-sibling";
		case FOLLOWING: return "following";
		case PARENT: return "parent";
		case ANCESTOR: return "ancestor";
		case PRECEDING_SIBLING: return "preceding-sibling";
		case PRECEDING: return "preceding";
		case ANCESTOR_OR_SELF: return "ancestor-or-self";
		}
		assert false;
		return "UnknownAxis";
	}

	public void setAxis(int axis) {
		assert axis == CHILD || axis == DESCENDANT || axis == ATTRIBUTE ||
			axis == SELF || axis == DESCENDANT_OR_SELF || axis == FOLLOWING_SIBLING ||
			axis == FOLLOWING || axis == PARENT|| axis == ANCESTOR ||
			axis == PRECEDING || axis == PRECEDING_SIBLING || axis == ANCESTOR_OR_SELF;
		this.axis = axis;
	}

	public Expression getNodeTest() {
		return nodeTest;
	}

	public void setNodeTest(Expression nodeTest) {
		assert nodeTest != null;
		// Any other expression type is rejected, but only when assertions are enabled.
		assert nodeTest instanceof KindTest || nodeTest instanceof NameTest;
		expressionPropertyChanged(this.nodeTest, nodeTest);
		this.nodeTest = nodeTest;
	}

	public boolean isAbbrev() {
		return abbrev;
	}

	public void setAbbrev(boolean abbrev) {
		this.abbrev = abbrev;
	}

	public void accept(ExpressionVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	public int getExpressionKind() {
		return 6;
	}

	public Expression _cloneExpression(CloneContext cloneContext) throws XQueryException {
		Expression nt = nodeTest._cloneExpression(cloneContext);
		// The node test is cloned first; predicates are copied only when hasExpressions is true,
		// otherwise the clone gets null.
		ExpressionList l1 = hasExpressions()? getExpressionList().cloneExpressionList(cloneContext) : null;
		Expression clone = new AxisStep(axis, nt, l1, abbrev);
		cloneCommonExpressionProperties(cloneContext, this, clone);
		return clone;
	}
}

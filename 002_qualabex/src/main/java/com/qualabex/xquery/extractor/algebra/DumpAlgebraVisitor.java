package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.Attribute;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompare;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompareAny;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpDifference;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpIntersect;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.qualabex.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.qualabex.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.qualabex.xquery.extractor.algebra.nodes.BinaryOperator;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.DummyTable;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.ExpressionList;
import com.qualabex.xquery.extractor.algebra.nodes.FunAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.LitBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.LitNull;
import com.qualabex.xquery.extractor.algebra.nodes.Literal;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.SortSpecification;
import com.qualabex.xquery.extractor.algebra.nodes.Switch;
import com.qualabex.xquery.extractor.algebra.nodes.Table;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.TempTable;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTable;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTableRef;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpDelete;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpExists;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpGroup;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpMinus;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpNot;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryAtomicOp;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryOperator;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.List;

/**
 * Renders an algebra tree as indented text. Every visit leaves exactly one string on _returnStack
 * for its caller to pop. Operator-specific visits first push a label, such as "SORT ", and then
 * call the visit for their superclass type, which pops that label and builds the full text around
 * it.
 */
public class DumpAlgebraVisitor extends DefaultAlgebraVisitor {
	private static DumpAlgebraVisitor STATIC_INST = new DumpAlgebraVisitor();

	/**
	 * Holds intermediate strings during a visit. Visits must stay balanced, with one net push
	 * each, or parents will pop the wrong text.
	 */
	private UnsynchronizedStack _returnStack = new UnsynchronizedStack();
	/**
	 * Current nesting depth, used by addNewLine for indentation. Every increment is paired with a
	 * decrement in the same visit.
	 */
	private int _level = 0;
	private boolean _bPrintsSystemHashCode = false;
	private boolean _bMapSystemHashCode = false;
	private HashMap _mapSystemHashCode = null;

	private static final int IDENT = 4;
	/**
	 * Supplies the indentation text. Its length caps how far deep nodes are indented.
	 */
	private static final String SPACES = new String(
			"                                                                                                                                    ");
	private static final String NEWLINE = System.getProperty("line.separator");


	private DumpAlgebraVisitor()  {
	}
	
	/**
	 * Both public entry points are synchronized because they share one instance, whose stack,
	 * depth and flags are mutable. Dump itself is unsynchronized and relies on being called only
	 * from these methods.
	 */
	public static synchronized String dump(Expression arg) throws XQueryException {
		// Ids are added only when the property is exactly "true". Any other value, or no value,
		// dumps without ids.
		boolean dumpIds = System.getProperty("extractor.dumpWithIds","false").equals("true");
		return Dump(arg,dumpIds);
	}


	public static synchronized String dumpWithIds(Expression arg) throws XQueryException {
		return Dump(arg,true);
	}

	private static String Dump(Expression arg, boolean dumpIds) throws XQueryException {
		// reinit resets the depth, the stack and both id flags, but not _mapSystemHashCode. Node
		// numbering therefore carries over from one dump to the next until clearMapIds is called.
		STATIC_INST.reinit();
		if (dumpIds) {
			STATIC_INST._bPrintsSystemHashCode = true;
			STATIC_INST._bMapSystemHashCode = true;
		}
		arg.accept(STATIC_INST);
		// When the visit finishes, the root's text is the only entry on the stack. It is peeked
		// rather than popped, and reinit clears it at the start of the next dump.
		return (String) STATIC_INST._returnStack.peek();
	}

	public void clearMapIds() {
		if (_mapSystemHashCode != null) {
			_mapSystemHashCode.clear();
		}
		_mapSystemHashCode = null;
	}

	
	private void reinit() {
		_level = 0;
		_returnStack.clear();
		_bPrintsSystemHashCode = false;
		_bMapSystemHashCode = false;
	}

	// Binding weight of an expression; a child heavier than its parent gets parentheses.
	private int getWeight(Expression expr) {
		// Kind 9 is cast to BinOpArithmetic, so only that class may report this kind. Kinds not
		// listed weigh 0 and are therefore never wrapped.
		switch (expr.getExpressionKind()) {
		case Expression.BIN_OP_MERGE:
		case Expression.UN_OP_PROJECT:
		case Expression.UN_OP_AGGREGATE:
			return 20;
		case Expression.BIN_OP_ARITHMETIC:
			switch (((BinOpArithmetic) expr).getOperator()) {
			case Constants.PLUS_ARITHMETICS:
			case Constants.MINUS_ARITHMETICS:
				return 4;
			case Constants.MULTIPLY_ARITHMETICS:
			case Constants.DIVIDE_ARITHMETICS:
				return 3;
			case Constants.INTEGER_DIVIDE_ARITHMETICS:
				return 20;
			}
			return 2;
		case Expression.BIN_OP_BOOLEAN:
			switch (((BinOpBoolean) expr).getOperator()) {
			case Constants.AND:
				return 10;
			case Constants.OR:
				return 9;
			}
			return 8;
		case Expression.BIN_OP_COMPARE:
		case Expression.BIN_OP_COMPARE_ANY:
			return 5;
		case Expression.UN_OP_EXISTS:
		case Expression.UN_OP_IS_NULL:
			return 6;
		case Expression.UN_OP_MINUS:
			return 2;
		case Expression.UN_OP_NOT:
			return 8;
		}
		return 0;
	}

	/**
	 * Parentheses are added only when the child's weight is strictly greater than the parent's.
	 * Equal weights print bare. For example, a child of weight 4 under a parent of weight 3 gets
	 * "(...)", while weight 3 under weight 4 does not.
	 */
	private boolean addParenthesis(Expression expr, Expression parent) {
		if (parent == null)
			return false;
		if (getWeight(expr) <= getWeight(parent))
			return false;
		return true;
	}

	/**
	 * Visits one child and returns its text, wrapped in parentheses when the child binds more
	 * loosely than its father. The root, which has no father, is never wrapped.
	 */
	private StringBuffer addExpression(Expression expr) throws XQueryException {
		StringBuffer buff = new StringBuffer();
		if (addParenthesis(expr, expr.getFather())) {
			buff.append("(");
			expr.accept(this);
			buff.append((String) _returnStack.pop());
			buff.append(")");
		} else {
			expr.accept(this);
			buff.append((String) _returnStack.pop());
		}
		return buff;
	}

	/**
	 * With mapping on, each identity hash is given a sequence number the first time it is seen,
	 * starting at 1. For example, the first three distinct nodes print "(:1:) ", "(:2:) " and
	 * "(:3:) ", and a repeated node reprints its number. Without mapping, the raw identity hash is
	 * printed. With ids off, the result is empty.
	 */
	private String addId(Expression expr) {
		if (_bPrintsSystemHashCode) {
			if (_bMapSystemHashCode) {
				if (_mapSystemHashCode == null) {
					_mapSystemHashCode = new HashMap();
				}
				Object  value = _mapSystemHashCode.get(new Integer(System.identityHashCode(expr)));
				if (value == null) {
					value = new Integer(_mapSystemHashCode.size()+1);
					_mapSystemHashCode.put(new Integer(System.identityHashCode(expr)),value);
				}
				return  "(:" + value.toString() + ":) ";
			} else {
				return "(:" + System.identityHashCode(expr) + ":) ";
			}			
		} else {
			return "";
		}
	}

	/**
	 * Starts a new line indented by IDENT spaces per level. For example, level 2 gives a newline
	 * plus 8 spaces. The substring starts at 1, and the strict comparison keeps its end index, 1 +
	 * 4 * level, within SPACES. Deeper levels are capped at the full SPACES string.
	 */
	private StringBuffer addNewLine() {
		StringBuffer dump = new StringBuffer(NEWLINE);
		if (IDENT * _level < SPACES.length()) {
			return dump.append(SPACES.substring(1, 1 + IDENT * _level));
		}
		return dump.append(SPACES);
	}

	/**
	 * Items are joined with "," and each following item starts on a new line at the current depth.
	 * An empty list yields "" and a null list yields "null ".
	 */
	private StringBuffer dumpList(List list) throws XQueryException {
		return dumpList(list, true);
	}

	private StringBuffer dumpList(List list, boolean bNewLine)
			throws XQueryException {
		StringBuffer dump = new StringBuffer();
		if (null != list) {
			for (int i = 0, maxI = list.size(); i < maxI; ++i) {
				if (i > 0) {
					dump.append(",");
					if (bNewLine) {
						dump.append(addNewLine());
					}
				}
				Expression expr = (Expression) list.get(i);
				expr.accept(this);
				dump.append((String) _returnStack.pop());
			}
		} else {
			dump.append("null ");
		}
		return dump;
	}

	/**
	 * Walks the list two items at a time and prints item i, then separator2, then item i+1.
	 * separator1 goes between pairs. For example, [a, 1, b, 2] with "," and " = " gives "a = 1,b =
	 * 2". An odd-length list fails on the final get(i + 1), and a null list prints "null ".
	 */
	private StringBuffer dumpList2(List list, boolean bNewLine,
			String separator1, String separator2) throws XQueryException {
		StringBuffer dump = new StringBuffer();
		if (null != list) {
			for (int i = 0, maxI = list.size(); i < maxI; i += 2) {
				if (i > 0) {
					dump.append(separator1);
					if (bNewLine) {
						dump.append(addNewLine());
					}
				}
				Expression expr = (Expression) list.get(i);
				expr.accept(this);
				dump.append((String) _returnStack.pop());
				dump.append(separator2);
				Expression exprValue = (Expression) list.get(i + 1);
				exprValue.accept(this);
				dump.append((String) _returnStack.pop());
			}
		} else {
			dump.append("null ");
		}
		return dump;
	}

	/**
	 * Visit the specified object. The algorithm to visit an object is always
	 * the same: "return the class name of the object arg + "@" + the hash
	 * number of this object".
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(Expression arg) throws XQueryException {
		_returnStack.push(arg.getClass().getName() + '@'
				+ Integer.toHexString(arg.hashCode()));
	}

	/**
	 * Visit the specified object. Get the name of object arg $\rightarrow$
	 * object.getName().
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(Attribute arg) throws XQueryException {
		_returnStack.push(arg.getName());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(AttributeExpression arg) throws XQueryException {
		Expression expr = arg.getTableInstance();

		StringBuffer dump = new StringBuffer("");
		if (expr != null) {
			// A non-null table instance must be a RenameRelation, or the cast throws
			// ClassCastException.
			dump.append(((RenameRelation) expr).getName());
         dump.append(addId(expr));
			dump.append(".");
		}
		dump.append(arg.getUnderlyingExpr().getName());
		if (arg.getUnderlyingExpr() != null)
			dump.append(addId(arg.getUnderlyingExpr()));
		dump.append(addId(arg));
		_returnStack.push(dump.toString());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinaryOperator arg) throws XQueryException {
		// Only concrete subclasses are expected to reach the visitor. If this runs with assertions
		// disabled, nothing is pushed and the caller's pop no longer matches a push.
		assert (false) : "Internal logic error";
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinaryAtomicOp arg) throws XQueryException {
		// The subclass visit pushed the operator string before this call. addExpression pushes and
		// pops the left operand's result, which leaves the operator on top for the pop that
		// follows.
		StringBuffer dump = new StringBuffer();
		dump.append(addExpression(arg.getLeftOperand()));
		dump.append(" ");
		dump.append((String) _returnStack.pop());
		dump.append(" ");
		dump.append(addExpression(arg.getRightOperand()));
		_returnStack.push(dump.toString());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BindMarker arg) throws XQueryException {
		// Prints the bind marker as ":varName:part:".
		_returnStack.push(":" + arg.getExternalVariable().getVarName() + ":"+ arg.getExternalVariable().getPart()+":");
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinOpArithmetic arg) throws XQueryException {
		int operator = arg.getOperator();
		_returnStack.push(Constants.ARITHMETICSSTRINGS[operator]);
		visit((BinaryAtomicOp) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinOpBoolean arg) throws XQueryException {
		int operator = arg.getOperator();
		_returnStack.push(Constants.BOOLEAN_OPERATORS[operator]);
		visit((BinaryAtomicOp) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinOpCompare arg) throws XQueryException {
		int operator = arg.getOperator();
		_returnStack.push(Constants.COMPOPSSTRINGS[operator]);
		visit((BinaryAtomicOp) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinOpCompareAny arg) throws XQueryException {
		int operator = arg.getOperator();
		_returnStack.push(Constants.COMPOPSSTRINGS[operator] + " ANY ");
		visit((BinaryAtomicOp) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinaryAlgebra arg) throws XQueryException {
		// Pops the label pushed by the subclass visit before any child is visited, since the child
		// results will be pushed on top of it.
		StringBuffer dump = new StringBuffer((String) _returnStack.pop());
		Expression expr = arg.getLeftOperand();
		// The depth is raised for both operands, so the newline before RIGHT and any newlines
		// inside the children are indented one step deeper.
		_level++;
		expr.accept(this);
		dump.append("(LEFT (");
		dump.append((String) _returnStack.pop());
		dump.append(")");
		expr = arg.getRightOperand();
		expr.accept(this);
		dump.append(addNewLine());
		dump.append("RIGHT (");
		dump.append((String) _returnStack.pop());
		dump.append("))");
		_returnStack.push(dump.toString());
		_level--;
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinOpDifference arg) throws XQueryException {
		_returnStack.push("DIFFERENCE ");
		visit((BinaryAlgebra) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinOpIntersect arg) throws XQueryException {
		_returnStack.push("INTERSECT ");
		visit((BinaryAlgebra) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinOpMerge arg) throws XQueryException {
		StringBuffer buf = new StringBuffer("MERGE ");
		if (arg.getDistinct())
			buf.append("DISTINCT ");
		_returnStack.push(buf.toString());
		visit((BinaryAlgebra) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(BinOpOuterJoin arg) throws XQueryException {
		// The predicate list is printed one level deeper than the FROM block. The join-type text,
		// indexed by getJoinType, is placed on its own line between the left and right operands.
		StringBuffer dump = addNewLine();
		dump.append("OUTERJOINRESTRICT");
		dump.append(addId(arg));
		dump.append("(");
		_level++;
		dump.append(dumpList(arg.getPredicateList()));
		_level--;
		dump.append(")");
		dump.append(addNewLine());
		dump.append("FROM (");
		Expression expr = arg.getLeftOperand();
		_level++;
		expr.accept(this);
		dump.append((String) _returnStack.pop());
		dump.append(addNewLine());
		dump.append(Constants.OUTER_JOIN_TYPE[arg.getJoinType()]);
		dump.append(addNewLine());
		expr = arg.getRightOperand();
		expr.accept(this);
		_level--;
		dump.append((String) _returnStack.pop());
		dump.append(")");
		_returnStack.push(dump.toString());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(FunAggregate arg) throws XQueryException {
		// The operand is visited before the aggregate name is built, so its result is the one
		// popped into the parentheses.
		Expression expr = arg.getOperand();
		expr.accept(this);
		String dump = Constants.AGGREGATEOPS[arg.getOperator()];
		if (arg.getDistinct()) {
			dump += " DISTINCT ";
		}
		dump += "(" + (String) _returnStack.pop() + ")";
		_returnStack.push(dump);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(DummyTable arg) throws XQueryException {
		_returnStack.push("ONEROWTABLE");
	}
	
	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(IfThenElse arg) throws XQueryException {
		// The branches are visited in reverse order so that the LIFO pops below come off as the IF
		// condition, then THEN, then ELSE.
		arg.getElse().accept(this);
		arg.getThen().accept(this);
		arg.getIf().accept(this);

		String dump = "IF " + (String) _returnStack.pop();
		dump += addNewLine() + " THEN "
				+ (String) _returnStack.pop();
		dump += addNewLine() + "ELSE "
				+ (String) _returnStack.pop();
		_returnStack.push(dump);
	}
	
	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(Join arg) throws XQueryException {
		// This matches visit(BinOpOuterJoin), but the operands come from a list of any length and
		// are separated by commas on new lines.
		StringBuffer dump = addNewLine();
		dump.append("JOINRESTRICT");
		dump.append(addId(arg));
		dump.append("(");
		_level++;
		dump.append(dumpList(arg.getPredicateList()));
		_level--;
		dump.append(")");
		dump.append(addNewLine());
		dump.append("FROM (");
		_level++;
		dump.append(dumpList(arg.getOperandList()));
		dump.append(")");
		_level--;
		_returnStack.push(dump.toString());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(Literal arg) throws XQueryException {
		// As with BinaryOperator, only concrete literal subclasses are expected here.
		assert (false) : "Internal logic error";
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(LitBoolean arg) throws XQueryException {
		_returnStack.push(Boolean.toString(arg.getValue()));
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(LitGeneric arg) throws XQueryException {
		// Literal type 4 is wrapped in single quotes, and every other type is printed as its raw
		// value.
		if (arg.getLiteralType() == LitGeneric.STRING) {
			_returnStack.push("'" + arg.getValue() + "'");
		} else {
			_returnStack.push(arg.getValue());
		}
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(LitNull arg) throws XQueryException {
		_returnStack.push("NULL");
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(RenameItem arg) throws XQueryException {
		StringBuffer dump = new StringBuffer("RENAME ");
		dump.append(addId(arg));
		dump.append(addExpression(arg.getOperand()));
		dump.append(" AS ");
		dump.append(arg.getName());
		_returnStack.push(dump.toString());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(RenameRelation arg) throws XQueryException {
		Expression expr = arg.getOperand();
		String dump = "";
		// Algebra operands get their own indented block with "AS name" on a new line. Anything
		// else is printed inline as "RENAME (x) AS name".
		if ((expr instanceof UnaryAlgebra) || (expr instanceof BinaryAlgebra)) {
			_level++;
			expr.accept(this);
			_level--;
			dump = "RENAME(" + addId(arg) + (String) _returnStack.pop() + ")"
					+ addNewLine() + "AS " + arg.getName();
		} else {
			expr.accept(this);
			dump = "RENAME " + addId(arg) + "(" + (String) _returnStack.pop()
					+ ") AS " + arg.getName();
		}
		_returnStack.push(dump);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(SortSpecification arg) throws XQueryException {
		arg.getSortExpression().accept(this);
		StringBuffer dump = new StringBuffer((String) _returnStack.pop());
		dump.append(" ");
		dump.append(Constants.ORDERSSTRINGS[arg.getSortDirection()]);
		dump.append(" ");
		dump.append(Constants.NULLSPOSSTRINGS[arg.getNullsPosition()]);
		_returnStack.push(dump.toString());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(Table arg) throws XQueryException {
		String dump = arg.getName();
		_returnStack.push(dump);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(TempTable arg) throws XQueryException {
		StringBuffer dump = new StringBuffer("TEMPTABLE(");
		dump.append(arg.getExternalVariable().getVarName());
		dump.append(")");
		_returnStack.push(dump.toString());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UTempTable arg) throws XQueryException {
		StringBuffer dump = new StringBuffer("TEMPTABLE(");
		dump.append(arg.getName());
		dump.append(")");
		_returnStack.push(dump.toString());
		// The TEMPTABLE text acts as the label for visit(UnaryAlgebra), which goes on to print the
		// parameter list and the FROM clause.
		visit((UnaryAlgebra) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UTempTableRef arg) throws XQueryException {
		StringBuffer dump = new StringBuffer("TEMPTABLE(");
		dump.append(arg.getName());
		dump.append(")");
		_returnStack.push(dump.toString());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnaryOperator arg) throws XQueryException {
		// Expects a prefix already on the stack, pushed either by a subclass visit or by
		// visit(UnaryAlgebra). The operand's result is pushed on top of that prefix and popped
		// first.
		String dump = (String) _returnStack.pop();
		_level++;
		Expression expr = arg.getOperand();
		expr.accept(this);
		_level--;
		dump += "FROM (" + (String) _returnStack.pop() + ")";
		_returnStack.push(dump);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnaryAtomicOp arg) throws XQueryException {
		// The prefix comes from the subclass visit, for example "NOT " or "IS NULL ". The operand
		// is then parenthesized according to weight.
		StringBuffer dump = new StringBuffer((String) _returnStack.pop());
		dump.append(" ");
		dump.append(addId(arg));
		dump.append(addExpression(arg.getOperand()));
		_returnStack.push(dump.toString());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnOpExists arg) throws XQueryException {
		_returnStack.push(arg.getNot() ? "NOT EXISTS" : "EXISTS");
		visit((UnaryOperator) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(TableFunction arg) throws XQueryException {
		// Arguments are printed on a single line, joined by ",".
		_returnStack.push("TABLE " + arg.getName() + "("
				+ dumpList(arg.getArguments(), false) + ")");
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(XMLQueryTable arg) throws XQueryException {
		// The query's result is popped before dumpList runs. dumpList balances its own pushes and
		// pops, so the order of the two stack uses stays correct.
		arg.getQuery().accept(this);
		_returnStack.push("XMLTABLE(" + addId(arg) + (String) _returnStack.pop()
				+ " COLUMNS " + dumpList(arg.getAttributeList(), false) + ")");
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(XMLQueryTableAttribute arg) throws XQueryException {
		_returnStack.push(arg.getColumnName() + " "
				+ JdbcType.decodeTypeCode(arg.getColumnJdbcType()) + " "
				+ arg.getQuery());
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(DfXMLQuery arg) throws XQueryException {

		_returnStack.push("XMLQUERY(" + addId(arg) + arg.getSerializedXQuery()
				+ " PASSING " + dumpList(arg.getArguments(), false) + ")");
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnOpMinus arg) throws XQueryException {
		_returnStack.push("- ");
		visit((UnaryAtomicOp) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnOpNot arg) throws XQueryException {
		_returnStack.push("NOT ");
		visit((UnaryAtomicOp) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnOpIsNull arg) throws XQueryException {
		_returnStack.push((arg.getNot()) ? "IS NOT NULL " : "IS NULL ");
		visit((UnaryAtomicOp) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnaryAlgebra arg) throws XQueryException {
		// Pops the label, such as "RESTRICT " or "GROUPBY", and prints the parameter list one
		// level deeper. The finished header is pushed again so that visit(UnaryOperator) can pop
		// it and append "FROM (...)".
		String dump = addNewLine() + (String) _returnStack.pop();
		dump += addId(arg);
		_level++;
		dump += "(" + dumpList(arg.getParameterList()) + ")";
		_level--;
		dump += addNewLine();
		_returnStack.push(dump);
		visit((UnaryOperator) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnOpGroup arg) throws XQueryException {
		String dump = "GROUPBY";
		_returnStack.push(dump);
		visit((UnaryAlgebra) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnOpProject arg) throws XQueryException {
		// UnOpAggregate is a kind of UnOpProject here and is labelled AGGR instead of PROJECT.
		String dump = (arg instanceof UnOpAggregate) ? "AGGR " : "PROJECT ";
		if (arg.getDistinct())
			dump += "DISTINCT ";
		_returnStack.push(dump);
		visit((UnaryAlgebra) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnOpDelete arg) throws XQueryException {
		_returnStack.push("DELETE ");
		visit((UnaryOperator) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnOpChange arg) throws XQueryException {
		// Type 1 prints INSERT and any other type prints UPDATE. Like visit(UnaryAlgebra), this
		// builds its own header, but the parameter list is printed as "column = value" pairs, and
		// it then hands over to visit(UnaryOperator).
		String dump = addNewLine() + ((arg.getType() == 1) ? "INSERT " : "UPDATE ");
		dump += addId(arg);
		_level++;
		// dumpList2 reads the parameter list in pairs, so it must have an even length.
		dump += "(" + dumpList2(arg.getParameterList(), true, ",", " = ") + ")";
		_level--;
		dump += addNewLine();
		_returnStack.push(dump);
		visit((UnaryOperator) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnOpRestrict arg) throws XQueryException {
		_returnStack.push("RESTRICT ");
		visit((UnaryAlgebra) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(UnOpSort arg) throws XQueryException {
		_returnStack.push("SORT ");
		visit((UnaryAlgebra) arg);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(XFunction arg) throws XQueryException {
		String dump = arg.getFunctionName();
		dump += " " + addId(arg);
		dump += "(" + dumpList(arg.getArguments(), false) + ")";
		_returnStack.push(dump);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(XfCast arg) throws XQueryException {
		// The inner expression is visited first so that its text is on top of the stack when the
		// CAST string is built.
		arg.getExpression().accept(this);
		String dump = "CAST " + addId(arg) + "(" + _returnStack.pop() + " TO "
				+ arg.getTargetType().toString() + ")";
		_returnStack.push(dump);
	}

	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(XfRowNum arg) throws XQueryException {
		_returnStack.push("ROWNUM()");
	}
	
	/**
	 * Visit the specified object.
	 * 
	 * @param arg
	 *            object visited
	 * @throws XQueryException
	 *             thrown if an error occurs
	 */
	@Override
	public void visit(Switch arg) throws XQueryException {
		arg.getSwitchExpr().accept(this);
		String dump = "CASE " + _returnStack.pop();
		dump += addId(arg);
		// The leading " WHEN " is added here because dumpList2 puts separator1 only between pairs.
		// Values and results alternate, so the output reads "CASE x WHEN v1 THEN r1 WHEN v2 THEN
		// r2 END".
		dump += " WHEN " + dumpList2(arg.getValues(), true, " WHEN ", " THEN ")+" END";
		_returnStack.push(dump);
	}

	@Override
	public void visit(ExpressionList arg) throws XQueryException {
		// The expressions are printed on one line, wrapped in a single pair of parentheses.
		_returnStack.push("("+dumpList(arg.getExprList(), false)+")");
	}
}

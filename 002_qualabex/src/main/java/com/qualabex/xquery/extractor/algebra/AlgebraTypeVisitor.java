/*
 * Assigns a JdbcType to the nodes of an algebra expression tree by double dispatch, deriving each
 * node's type from its operands' types, fixed constants, session settings or metadata. Most visit
 * methods first let the superclass visit the node's children and then read the operand types that
 * visit produced. typeTree types every node it reaches, while typeTreeNewExpressionsOnly sets
 * _typeOnlyUntyped so needsTyping skips nodes that already carry a type, and then retypeFather
 * recomputes the ancestors of each new subtree. Common types are static instances handed out by
 * GetJdbcType and shared by many nodes, so any type changed in place is cloned first. setPragmas
 * must be called before a string literal is typed.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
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
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Constants;
import com.qualabex.xquery.extractor.algebra.nodes.DummyTable;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.FunAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.LitBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.LitNull;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.SortSpecification;
import com.qualabex.xquery.extractor.algebra.nodes.Switch;
import com.qualabex.xquery.extractor.algebra.nodes.Table;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.TempTable;
import com.qualabex.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTable;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTableRef;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpAggregate;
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
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfLTrim;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfRTrim;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.qualabex.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfAbs;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCeiling;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCompare;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfConcat;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfContains;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfExtractPartFromDate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfFloor;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfLowerCase;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfReplace;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfRound;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfStartsWith;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfStringLength;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubstringAfter;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubstringBefore;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfTranslate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfUpperCase;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.sql.Types;
import java.util.List;

/**
 * This class performs the typing phase for the algebra.
 */
public final class AlgebraTypeVisitor extends DefaultCompleteVisitor
{

	/**
	 * Initializes a new instance of the visitor with the extractor session.
	 * @param session Instance of extractor session
	 */
	public AlgebraTypeVisitor(ExtractorSession session)
	{
		_session = session;
	}
	/**
	 * Read only for its databaseType; value 2 changes the nullability or result type of string
	 * literals, the case functions, concat and the substring family.
	 */
	private ExtractorSession _session;

	/**
	 * Sets the pragma information
	 * @param pragmas Instance of extractor pragma
	 */
	public void setPragmas(ExtractorPragma pragmas)
	{
		_pragmas = pragmas;
	}
	/**
	 * Left null until setPragmas is called; visiting a string literal before then throws
	 * NullPointerException on getUseUnicodeLiterals.
	 */
	private ExtractorPragma _pragmas;

	// Private members
	private boolean _typeOnlyUntyped;

	/**
	 * Types a tree of expressions.
	 * @param arg Expression
	 */
	public void typeTree(Expression arg) throws XQueryException
	{
		assert arg != null;
		// Full mode: needsTyping answers true for every node, so any existing types in the tree
		// are recomputed.
		_typeOnlyUntyped = false;
		arg.accept(this);
	}

	/**
	 * Types a tree of expressions, but will only visit the new nodes.
	 * @param arg Expression
	 */
	public void typeTreeNewExpressionsOnly(Expression arg) throws XQueryException
	{
		assert arg != null;
		// The flag stays set after this call returns and changes only when an entry point runs
		// again, including the typeTree call made from visit(BindMarker).
		_typeOnlyUntyped = true;
		arg.accept(this);
		// accept types only the subtree under arg; its ancestors may depend on arg's type, so they
		// are recomputed upward, starting from its father.
		retypeFather(arg);
	}

	/**
	 * For each of the expressions typs the tree of expressions, but will
	 * onl visit the new nodes.
	 * @param expressionList list of expressions
	 */
	public void typeTreeNewExpressionsOnly(List expressionList) throws XQueryException
	{
		assert expressionList != null;
		_typeOnlyUntyped = true;
		// Each element must be an Expression, or the cast throws ClassCastException. Elements are
		// typed and their ancestors retyped one at a time, so an ancestor shared by several
		// elements is recomputed once per element.
		int maxI = expressionList.size();
		for (int i = 0; i < maxI; i++)
		{
			Expression expr = (Expression)expressionList.get(i);
			expr.accept(this);
			retypeFather(expr);
		}
	}

	/**
	 * Tells if the expression is supposed to have a relational type.
	 */
	public static boolean expressionWithoutType(Expression expr)
	{
		// Kinds returning true carry no JdbcType of their own. needsTyping never skips them, so
		// their children are always reached, and retypeFather continues past them without
		// recomputing them.
		switch (expr.getExpressionKind())
		{
			case Expression.ATTRIBUTE_EXPRESSION:
			case Expression.BIN_OP_MERGE:
			case Expression.BIN_OP_OUTERJOIN:
			case Expression.SORT_SPECIFICATION:
			case Expression.RENAME_RELATION:
			case Expression.UN_OP_PROJECT:
			case Expression.UN_OP_AGGREGATE:
			case Expression.UN_OP_SORT:
				return true;
		}
		return false;
	}

	/**
	 * Re-types the father of the given expression and then, recursively,
	 * its ancestors.
	 * @param arg Expression
	 */
	private void retypeFather(Expression arg) throws XQueryException
	{
		// The climb ends at the root, whose getFather returns null.
		Expression father = arg.getFather();
		if (father != null)
		{
			boolean fatherTypeChanged = false;
			if (expressionWithoutType(father))
			{
				// A type-less relational father has nothing to recompute, so only the climb to its
				// own father continues.
				fatherTypeChanged = true;
			}
			else
			{
				JdbcType fatherJdbcType = father.getJdbcType();
				// Clearing the type first makes needsTyping answer true even in
				// new-expressions-only mode, so accept really recomputes the father instead of
				// returning early.
				father.setJdbcType(null);
				father.accept(this);
				JdbcType newFatherJdbcType = father.getJdbcType();
				if (fatherJdbcType == null)
				{
					fatherTypeChanged = true;
				}
				else if (fatherJdbcType.getMappedType() == newFatherJdbcType.getMappedType() &&
					fatherJdbcType.getNullable() == newFatherJdbcType.getNullable() &&
					fatherJdbcType.getPrecision() == newFatherJdbcType.getPrecision())
				{
					// type not changed
					fatherTypeChanged = true;
				}
				else
				{
					fatherTypeChanged = true;
				}
			}
			if (fatherTypeChanged)
			{
				retypeFather(father);
			}
		}
	}

	/**
	 * Unsupported.
	 */
	public void visit(Expression arg) throws XQueryException
	{
		// Fallback for node kinds without an overload here; with assertions disabled it returns
		// without setting anything, leaving the node's type as it was.
		assert false : "AlgebraTypeVisitor not implemented for:" + arg;
	}

	/**
	 * Types an attribute.
	 */
	public void visit(Attribute arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// The metadata's type is cloned so in-place changes made later, such as the nullability
		// set on projected items, do not alter the metadata object.
		JdbcType dType = cloneJdbcType(arg.getAttributeMetaData().getType());
		arg.setJdbcType(dType);
	}

	/**
	 * Types a table function attribute.
	 */
	public void visit(TableFunctionAttribute arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// Cloned for the same reason as for a plain attribute: later in-place edits must not reach
		// the metadata.
		JdbcType dType = cloneJdbcType(arg.getAttributeMetaData().getType());
		arg.setJdbcType(dType);
	}

	/**
	 * Converts CloneNotSupportedException into an XQueryException with message code EX0006, so
	 * callers only handle XQueryException.
	 */
	private JdbcType cloneJdbcType(JdbcType type) throws XQueryException
	{
		JdbcType retVal = null;
		try
		{
			retVal = (JdbcType)type.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new XQueryException("EX0006",ExtractorMessage.Messages,ex.toString());
		}
		return retVal;
	}

	/**
	 * Types an attribute expression.
	 */
	public void visit(AttributeExpression arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;

		// No type is set on arg itself, as this kind is listed in expressionWithoutType; only the
		// underlying expression is typed here.
		Expression underlyingExpr = arg.getUnderlyingExpr();
		switch (underlyingExpr.getExpressionKind())
		{
			case Expression.ATTRIBUTE:
			case Expression.TEMP_TABLE_ATTRIBUTE:
			case Expression.TABLE_FUNCTION_ATTRIBUTE:
			case Expression.UTEMP_TABLE_ATTRIBUTE:
			case Expression.XMLQUERYTABLE_ATTRIBUTE:
				// these kinds may still need typing; all others are already typed
				underlyingExpr.accept(this);
				break;
		}
		// Checked only with assertions enabled: underlying kinds not listed above must already
		// have been typed by an earlier visit.
		assert underlyingExpr.getJdbcType() != null : "AttributeExpression " + arg + 
			"\nunderlyingExpr " + underlyingExpr;
	}

	/**
	 * Types an XML attribute.
	 */
	public void visit(XMLQueryTableAttribute arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// The column's own JDBC code goes through GetJdbcType with nullability true, so common
		// codes get the shared nullable instances.
		arg.setJdbcType(GetJdbcType(arg.getColumnJdbcType()));
	}

	/**
	 * Types a bind marker.
	 */
	public void visit(BindMarker arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// With a key reference the marker takes that expression's type instance; otherwise the
		// type is mapped from the external variable's XQuery type and quantifier.
		Expression reference = arg.getKeyReference();
		if (reference != null)
		{
			// Here, first may want to visit the row expression
			// We use the jdbcType of the key
			if (reference.getJdbcType() == null)
			{
				// typeTree resets _typeOnlyUntyped to false, so if this runs during
				// typeTreeNewExpressionsOnly, every node visited after it in that pass is typed
				// again.
				typeTree(reference);
			}
			arg.setJdbcType(reference.getJdbcType());
		}
		else
		{
			int jdbcCode = SqlUtil.MapAtomic2JDBCType(arg.getExternalVariable().getXType());
			// Nullable unless the quantifier is 0; with quantifier 0 the marker gets the not-null
			// form of the mapped code.
			boolean nullable = arg.getExternalVariable().getXQuantifier()  != 0;
			JdbcType type = GetJdbcType(jdbcCode, nullable);
			arg.setJdbcType(type);
		}
	}

	/**
	 * Types an arithmetic expression.
	 */
	public void visit(BinOpArithmetic arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// The operands must be typed first, because both of their types are read right after.
		super.visit((BinaryAtomicOp)arg);
		JdbcType leftOperandType = arg.getLeftOperand().getJdbcType();
		JdbcType rightOperandType = arg.getRightOperand().getJdbcType();
		boolean nullable = leftOperandType.getNullable() || rightOperandType.getNullable();
		JdbcType resultType = null;
		// A NULL-typed operand on either side gives the shared ptNull, whatever nullability was
		// computed above.
		if (leftOperandType.isNull() || rightOperandType.isNull())
		{
			resultType = ptNull;
		}
		else if (leftOperandType.getCode() == Types.DOUBLE ||
			rightOperandType.getCode() == Types.DOUBLE)
		{
			// Promotion order is DOUBLE, then FLOAT, then decimal, then integer: INTEGER + DOUBLE
			// gives DOUBLE, and INTEGER + DECIMAL gives DECIMAL.
			resultType = nullable ? ptDouble : ptDoubleNotNullable;
		}
		else if (leftOperandType.getCode() == Types.FLOAT ||
			rightOperandType.getCode() == Types.FLOAT)
		{
			resultType = nullable ? ptFloat : ptFloatNotNullable;
		}
		else if (leftOperandType.isDecimal() ||
			rightOperandType.isDecimal())
		{
			resultType = nullable ? ptDecimal : ptDecimalNotNullable;
		}
		else
		{
			// Two integer-like operands give BIGINT, except for division, which gives DECIMAL:
			// with INTEGER operands 7 div 2 is typed DECIMAL and 7 * 2 is typed BIGINT, nullable
			// if either operand is.
			if (arg.getOperator() == Constants.DIVIDE_ARITHMETICS)
			{
				resultType = nullable ? ptDecimal : ptDecimalNotNullable;
			}
			else
			{
				resultType = nullable ? ptBigInt : ptBigIntNotNullable;
			}
		}
		arg.setJdbcType(resultType);
	}

	/**
	 * Types an and/or expression.
	 */
	public void visit(BinOpBoolean arg) throws XQueryException
	{
		setReturnsBooleanOrBooleanNullable(arg);
	}

	/**
	 * Types a comparison expression.
	 */
	public void visit(BinOpCompare arg) throws XQueryException
	{
		setReturnsBooleanOrBooleanNullable(arg);
	}

	/**
	 * Tpyes any comparison.
	 */
	public void visit(BinOpCompareAny arg) throws XQueryException
	{
		setReturnsBooleanOrBooleanNullable(arg);
	}

	/**
	 * Shared by and/or and by both comparison kinds. The result is BOOLEAN and is nullable when
	 * either operand is; the right operand is read only when the left one is not nullable.
	 */
	private void setReturnsBooleanOrBooleanNullable(BinaryAtomicOp binArg) throws XQueryException
	{
		if (!needsTyping(binArg))
			return;
		super.visit(binArg);
		boolean nullable = binArg.getLeftOperand().getJdbcType().getNullable();
		if (!nullable)
		{
			nullable = binArg.getRightOperand().getJdbcType().getNullable();
		}
		JdbcType type = nullable ? ptBoolean : ptBooleanNotNullable;
		binArg.setJdbcType(type);
	}

	/**
	 * Types a difference expression.
	 */
	public void visit(BinOpDifference arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((BinaryAlgebra)arg);
		// Difference and intersect reuse the left operand's type instance; the right operand's
		// type has no effect.
		JdbcType type = arg.getLeftOperand().getJdbcType();
		arg.setJdbcType(type);
	}

	/**
	 * Types a intersect expression.
	 */
	public void visit(BinOpIntersect arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((BinaryAlgebra)arg);
		JdbcType type = arg.getLeftOperand().getJdbcType();
		arg.setJdbcType(type);
	}

	/**
	 * Types a merge expression.
	 */
	public void visit(BinOpMerge arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// We will type each project separately and afterwards "fix-up" the types
		List unOpProjectList = arg.getAllUnOpProjects();
		// Every project is visited before any types are combined, so each item has a type. The
		// list must not be empty, because the first project is read without a check.
		int maxI = unOpProjectList.size();
		for (int i = 0; i < maxI; i++)
		{
			((Expression)unOpProjectList.get(i)).accept(this);
		}
		// Combined types are written only onto the first project's items; the items of the other
		// projects keep their own types.
		UnOpProject firstProject = (UnOpProject)unOpProjectList.get(0);
		List firstProjectList = firstProject.getItemList();
		int maxI1 = firstProjectList.size();
		// Column i is combined across the projects in order. Every project must have at least as
		// many parameters as the first project has items, or get(i) throws.
		for (int i = 0; i < maxI1; i++)
		{
			JdbcType jdbcType = null;
			int maxJ = unOpProjectList.size();
			for (int j = 0; j < maxJ; j++)
			{
				JdbcType currProjJdbcType = ((Expression)((UnOpProject)unOpProjectList.get(j))
					.getParameterList().get(i)).getJdbcType();
				// The running type is replaced while it is missing or the NULL type, so a NULL
				// column in an early branch takes the first real type seen: NULL then INTEGER
				// gives INTEGER.
				if (jdbcType == null || jdbcType.isNull())
				{
					jdbcType = currProjJdbcType;
				}
				else
				{
					// The first time jdbcType should be null
					// After the first time you should combine the previous type
					// with the current project item
					if (jdbcType.isString() && jdbcType.isFixedCharacterLength())
					{
						// A fixed-length string meeting a variable-length one becomes a nullable
						// variable code (3002 for an N character set, VARCHAR otherwise). Meeting
						// a fixed-length one of different precision, it becomes a nullable fresh
						// type with the same code.
						if (!currProjJdbcType.isFixedCharacterLength())
						{
							jdbcType = GetJdbcType(jdbcType.isNCharacterSet() ? 
								3002 : Types.VARCHAR);
						}
						else if (jdbcType.getPrecision() != currProjJdbcType.getPrecision())
						{
							// We need to make a clone with new nullability
							jdbcType = GetJdbcType(jdbcType.getCode());
						}
					}
					// Promote character to nchar if needed
					if (jdbcType.isString() && !jdbcType.isNCharacterSet() && 
						currProjJdbcType.isNCharacterSet())
					{
						// If any later branch has an N character set, a non-N string becomes code
						// 3001 when fixed-length and 3002 otherwise, and is nullable in both
						// cases.
						jdbcType = GetJdbcType(
							jdbcType.isFixedCharacterLength() ? 3001 : 3002);
					}
				}
			}
			((Expression)firstProjectList.get(i)).setJdbcType(jdbcType);
		}
	}

	/**
	 * Types an outer join expression.
	 */
	public void visit(BinOpOuterJoin arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// Only the children are typed; the outer join itself gets no type, in line with its
		// listing in expressionWithoutType.
		super.visit(arg);
	}

	/**
	 * Types a dummy table.
	 */
	public void visit(DummyTable arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// Table-like nodes receive null through ptNoJdbcType, so in new-expressions-only mode
		// needsTyping sees them as untyped and visits them on every pass.
		arg.setJdbcType(ptNoJdbcType);
	}

	/**
	 * Types an aggregate function.
	 */
	public void visit(FunAggregate arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// The operand is visited directly rather than through the superclass; its type then
		// becomes the result for MAX, MIN, SUM and XMLAGG.
		Expression oprnd = arg.getOperand();
		oprnd.accept(this);
		JdbcType type = null;
		switch (arg.getOperator())
		{
			case Constants.AVG :
				// AVG is a nullable DOUBLE whatever its operand is, and COUNT is a not-null
				// INTEGER; the other operators share the operand's type instance.
				type = ptDouble;
				break;
			case Constants.COUNT :
				type = ptIntegerNotNullable;
				break;
			case Constants.MAX :
				type = oprnd.getJdbcType();
				break;
			case Constants.MIN :
				type = oprnd.getJdbcType();
				break;
			case Constants.SUM :
				type = oprnd.getJdbcType();
				break;
			case Constants.XMLAGG :
				type = oprnd.getJdbcType();
				break;
			default :
				assert false : "Internal error";
				break;
		}
		arg.setJdbcType(type);
	}

	/**
	 * Types a JDBCEscape function.
	 */
	public void visit(JdbcEscape arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((XFunction)arg);
		// Escape codes are compared as bare numbers. Code 1 combines both argument types, the
		// listed codes get fixed types, and any other code copies argument 0's type, so it needs
		// at least one argument.
		switch (arg.getJdbcEscape())
		{
			case 1 :
				{
					// Needs two arguments. The code follows DOUBLE, FLOAT, DECIMAL precedence;
					// failing those, a first argument that is a string or has code 2005, 3004 or
					// 4000 keeps its own code, else INTEGER. Example: DECIMAL and INTEGER give
					// DECIMAL.
					JdbcType value0Type = arg.getArgument(0).getJdbcType(), 
						value1Type = arg.getArgument(1).getJdbcType();
					int value0TypeCode = value0Type.getCode(),
						value1TypeCode = value1Type.getCode(), resultTypeCode;
					if (value0TypeCode == Types.DOUBLE || value1TypeCode == Types.DOUBLE)
					{
						resultTypeCode = Types.DOUBLE;
					}
					else if (value0TypeCode == Types.FLOAT || value1TypeCode == Types.FLOAT)
					{
						resultTypeCode = Types.FLOAT;
					}
					else if (value0TypeCode == Types.DECIMAL || value1TypeCode == Types.DECIMAL)
					{
						resultTypeCode = Types.DECIMAL;
					}
					else if (value0Type.isString() || value0TypeCode == 2005 ||
						value0TypeCode == 3004 || value0TypeCode == 4000)
					{
						resultTypeCode = value0TypeCode;
					}
					else
					{
						resultTypeCode = Types.INTEGER;
					}
					// Only the second argument decides nullability; the first argument's
					// nullability is never read.
					boolean nullable = value1Type.getNullable();
					JdbcType type = GetJdbcType(resultTypeCode, nullable);
					arg.setJdbcType(type);
				}
				break;
			// Date functions
			case 13 :
				arg.setJdbcType(ptDateNotNullable);
				break;
			case 14 :
				arg.setJdbcType(ptTimeNotNullable);
				break;
			case 12 :
			case 33 :
				arg.setJdbcType(ptTimeStampNotNullable);
				break;
			case 15 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
			case 20 :
				// Codes 15 to 20 give a not-null INTEGER, while codes 26, 29 and 30 below give a
				// nullable one.
				arg.setJdbcType(ptIntegerNotNullable);
				break;
			case 26 :
			case 29 :
			case 30 :
				arg.setJdbcType(ptInteger);
				break;
			default :
				arg.setJdbcType(arg.getArgument(0).getJdbcType());
				break;
		}
	}

	/**
	 * Types an if expression.
	 */
	public void visit(IfThenElse arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit(arg);
		// The code comes from the then branch. The else branch adds nullability and can widen a
		// non-N then string to code 3002: a not-null VARCHAR then with a nullable N-string else
		// gives a nullable 3002.
		JdbcType thenType = arg.getThen().getJdbcType(), 
			elseType = arg.getElse().getJdbcType();
		boolean nullable = thenType.getNullable() || elseType.getNullable();
		if (thenType.isString() && !thenType.isNCharacterSet() && elseType.isNCharacterSet())
		{
			thenType = GetJdbcType(3002);
		}
		JdbcType type = GetJdbcType(thenType.getCode(), nullable);
		arg.setJdbcType(type);
	}

	/**
	 * Types a switch.
	 */
	public void visit(Switch arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit(arg);
		// Element 1 of the values list supplies the code, so the list needs at least two entries;
		// the result is nullable whatever the branch types are.
		JdbcType firstThenType = ((Expression)arg.getValues().get(1)).getJdbcType();
		boolean nullable = true;
		JdbcType type = GetJdbcType(firstThenType.getCode(), nullable);
		arg.setJdbcType(type);
	}

	/**
	 * Types a join.
	 */
	public void visit(Join arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// The join's own type is never set here, so under typeTreeNewExpressionsOnly it counts as
		// untyped and is descended into on every pass.
		super.visit(arg);
	}

	/**
	 * Types a literal boolean.
	 */
	public void visit(LitBoolean arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// Boolean literals are not nullable. This is the shared constant, so it must never be
		// modified in place.
		JdbcType type = ptBooleanNotNullable;
		arg.setJdbcType(type);
	}

	/**
	 * Types a literal generic expression (not null).
	 */
	public void visit(LitGeneric arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		JdbcType sqlType = null;
		switch (arg.getLiteralType())
		{
			case LitGeneric.INTEGER :
				sqlType = ptIntegerNotNullable;
				break;
			case LitGeneric.DECIMAL :
				sqlType = ptDecimalNotNullable;
				break;
			case LitGeneric.DOUBLE :
				sqlType = ptDoubleNotNullable;
				break;
			case LitGeneric.STRING :
				{
					JdbcType jdbcType = new JdbcType(
						_pragmas.getUseUnicodeLiterals() || arg.isUnicode() ? 3002 : Types.VARCHAR);
					// Example: the literal abc gets precision 3 and is not nullable; a zero-length
					// literal gets precision 0 and is nullable only when databaseType is 2.
					int strLength = arg.getValue().length();
					jdbcType.setNullable(
						_session.databaseType == 2 && strLength == 0);
					jdbcType.setPrecision(strLength);
					sqlType = jdbcType;
				}
				break;
			case LitGeneric.TIMESTAMP :
				sqlType = ptTimeStampNotNullable;
				break;
			case LitGeneric.DATE :
				sqlType = ptDateNotNullable;
				break;
			case LitGeneric.TIME :
				sqlType = ptTimeNotNullable;
				break;
			default :
				assert false : "Cannot occur";
				break;
		}
		arg.setJdbcType(sqlType);
	}

	/**
	 * Types the literal null.
	 */
	public void visit(LitNull arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// The shared NULL type is what the arithmetic and merge rules detect through isNull.
		JdbcType type = ptNull;
		arg.setJdbcType(type);
	}

	/**
	 * Renames an item.
	 */
	public void visit(RenameItem arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((UnaryAtomicOp)arg);
		// The renamed item shares its operand's type instance; visit(UnOpProject) clones it before
		// changing nullability, so the operand keeps its own setting.
		JdbcType type = arg.getOperand().getJdbcType();
		arg.setJdbcType(type);
	}

	/**
	 * Rename a relation/table.
	 */
	public void visit(RenameRelation arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit(arg);
	}

	/**
	 * Types a sort specification.
	 */
	public void visit(SortSpecification arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit(arg);
	}

	/**
	 * Types a table.
	 */
	public void visit(Table arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		arg.setJdbcType(ptNoJdbcType);
	}

	/**
	 * Types a Temp Table attribute.
	 */
	public void visit(TempTableAttribute arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		int jdbcCode = 0;
		boolean nullable = true;
		// Column 1 maps the external variable's XQuery type and is not nullable for quantifiers 0
		// and 2, nullable otherwise; every other column is a not-null INTEGER.
		switch (arg.getColumn())
		{
			case 1 :
				{
					TempTable tempTable = arg.getTempTable();
					jdbcCode = SqlUtil.MapAtomic2JDBCType(
						arg.getTempTable().getExternalVariable().getXType());
					switch (tempTable.getExternalVariable().getXQuantifier())
					{
						case 0 :
						case 2 :
							nullable = false;
							break;
					}
				}
				break;
			default :
				jdbcCode = Types.INTEGER;
				nullable = false;
				break;
		}
		arg.setJdbcType(GetJdbcType(jdbcCode, nullable));
	}

	/**
	 * Types a UTemp Table attribute.
	 */
	public void visit(UTempTableAttribute arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// Every UTemp table column is typed as the shared not-null VARCHAR, whatever it holds.
		arg.setJdbcType(ptVarCharNotNullable);
	}

	/**
	 * Types a Temp Table.
	 */
	public void visit(TempTable arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		arg.setJdbcType(ptNoJdbcType);
	}

	/**
	 * Types a UTemp Table.
	 */
	public void visit(UTempTable arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		arg.setJdbcType(ptNoJdbcType);

		// Type all columns of table
		super.visit(arg);
	}

	/**
	 * Types a UTemp Table reference.
	 */
	public void visit(UTempTableRef arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		arg.setJdbcType(ptNoJdbcType);
	}

	/**
	 * Types a table function.
	 */
	public void visit(TableFunction arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit(arg);
		JdbcType sqlType = ptNoJdbcType;
		arg.setJdbcType(sqlType);
	}

	/**
	 * Types an aggregate.
	 */
	public void visit(UnOpAggregate arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// An aggregate is typed exactly as a project: its items become nullable except for COUNT.
		// The needsTyping check runs again inside visit(UnOpProject), with the same result.
		visit((UnOpProject)arg);
	}

	/**
	 * Types an exists expression.
	 */
	public void visit(UnOpExists arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((UnaryAtomicOp)arg);
		// EXISTS and IS NULL give a not-null BOOLEAN whatever the operand's nullability.
		JdbcType type = GetJdbcType(Types.BOOLEAN, false);
		arg.setJdbcType(type);
	}

	/**
	 * Types an isNull expression.
	 */
	public void visit(UnOpIsNull arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((UnaryAtomicOp)arg);
		JdbcType type = GetJdbcType(Types.BOOLEAN, false);
		arg.setJdbcType(type);
	}

	/**
	 * Types a group by expression.
	 */
	public void visit(UnOpGroup arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((UnaryAlgebra)arg);
		// Grouping passes its operand's type instance through unchanged.
		JdbcType type = arg.getOperand().getJdbcType();
		arg.setJdbcType(type);
	}

    /**
	 * Types a minus expression.
	 */
	public void visit(UnOpMinus arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((UnaryAtomicOp)arg);
		// Unary minus keeps the operand's type instance, so minus a not-null DECIMAL stays a
		// not-null DECIMAL.
		JdbcType type = arg.getOperand().getJdbcType();
		arg.setJdbcType(type);
	}

	/**
	 * Types a not expression.
	 */
	public void visit(UnOpNot arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((UnaryAtomicOp)arg);
		// NOT keeps the operand's nullability: a nullable comparison gives a nullable BOOLEAN.
		boolean nullable = arg.getOperand().getJdbcType().getNullable();
		JdbcType type = GetJdbcType(Types.BOOLEAN, nullable);
		arg.setJdbcType(type);
	}

	/**
	 * Types a project.
	 */
	public void visit(UnOpProject arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// Every select item must have a type after this call, because the loop calls getNullable
		// on each item's type without a null check.
		super.visit((UnaryAlgebra)arg);
		List selectList = arg.getItemList();
		int maxI = selectList.size();
		for (int i = 0; i < maxI; i++)
		{
			Expression item = (Expression)selectList.get(i);
			JdbcType itemType = item.getJdbcType();
			// Items of the select list are made nullable,
			// except for the count aggregation
			if (!itemType.getNullable())
			{
				// Whether an item is a COUNT aggregate is decided on GetRealExpression(item), not
				// on the item itself.
				Expression realItem = UnOpProject.GetRealExpression(item);
				if (realItem.getExpressionKind() != Expression.FUN_AGGREGATE ||
					((FunAggregate)realItem).getOperator() != Constants.COUNT)
				{
					// Cloned because itemType may be a shared constant or another expression's
					// instance, and setting it in place would change every holder; a LitBoolean
					// item's not-null BOOLEAN becomes a nullable copy.
					itemType = cloneJdbcType(itemType);
					itemType.setNullable(true);
				}
			}
			item.setJdbcType(itemType);
		}
	}

	/**
	 * Types a restrict statement.
	 */
	public void visit(UnOpRestrict arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((UnaryAlgebra)arg);
	}

	/**
	 * Types a sort.
	 */
	public void visit(UnOpSort arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((UnaryAlgebra)arg);
	}

	// SQL functions
	/**
	 * Types a cast expression.
	 */
	public void visit(XfCast arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit(arg);
		Expression para = arg.getExpression();
		// The target type's code is kept, but nullability comes from the cast operand; GetJdbcType
		// copies no other attribute of the target, such as precision.
		JdbcType type = GetJdbcType(arg.getTargetType().getCode(), para.getJdbcType().getNullable());
		arg.setJdbcType(type);
	}

	/**
	 * Types a row_num (or rowid) expression.
	 */
	public void visit(XfRowNum arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// Row numbers are typed as a not-null INTEGER and have no operands to visit.
		arg.setJdbcType(ptIntegerNotNullable);
	}

	/**
	 * Types an abs function.
	 */
	public void visit(XfAbs arg) throws XQueryException
	{
		setTypeFirstArg(arg);
	}

	/**
	 * Types a ceiling function.
	 */
	public void visit(XfCeiling arg) throws XQueryException
	{
		setTypeFirstArg(arg);
	}

	/**
	 * Types a floor function.
	 */
	public void visit(XfFloor arg) throws XQueryException
	{
		setTypeFirstArg(arg);
	}

	/**
	 * Types a round function.
	 */
	public void visit(XfRound arg) throws XQueryException
	{
		setTypeFirstArg(arg);
	}

	/**
	 * Shared by abs, ceiling, floor and round: the result reuses argument 0's type instance,
	 * nullability included.
	 */
	private void setTypeFirstArg(XFunction function) throws XQueryException
	{
		if (!needsTyping(function))
			return;
		super.visit(function);
		JdbcType type = function.getArgument(0).getJdbcType();
		function.setJdbcType(type);
	}

	/**
	 * Types a contains function.
	 */
	public void visit(XfContains arg) throws XQueryException
	{
		setTypeBoolean(arg);
	}

	/**
	 * Types a ends_with function.
	 */
	public void visit(XfEndsWith arg) throws XQueryException
	{
		setTypeBoolean(arg);
	}

	/**
	 * Types a starts_with function.
	 */
	public void visit(XfStartsWith arg) throws XQueryException
	{
		setTypeBoolean(arg);
	}

	/**
	 * contains, ends_with and starts_with give a not-null BOOLEAN, even when their arguments are
	 * nullable.
	 */
	private void setTypeBoolean(XFunction function) throws XQueryException
	{
		if (!needsTyping(function))
			return;
		super.visit(function);
		JdbcType type = GetJdbcType(Types.BOOLEAN, false);
		function.setJdbcType(type);
	}

	/**
	 * Types a lower_case function.
	 */
	public void visit(XfLowerCase arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((XFunction)arg);
		// database type 2 keeps the type of the argument
		JdbcType type = null;
		if (_session.databaseType == 2)
		{
			type = arg.getArgument(0).getJdbcType();
		}
		else
		{
			// Other databases get the shared not-null VARCHAR, whatever the argument's nullability
			// or character set.
			type = GetJdbcType(Types.VARCHAR, false);
		}
		arg.setJdbcType(type);
	}

	/**
	 * Types a upper_case function.
	 */
	public void visit(XfUpperCase arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((XFunction)arg);
		// database type 2 keeps the type of the argument
		JdbcType type = null;
		if (_session.databaseType == 2)
		{
			type = arg.getArgument(0).getJdbcType();
		}
		else
		{
			type = GetJdbcType(Types.VARCHAR, false);
		}
		arg.setJdbcType(type);
	}

	/**
	 * Types a concat function.
	 */
	public void visit(XfConcat arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit(arg);
		boolean foundNCharacterSet = false;
		List argList = arg.getArguments();
		int i = 0, maxI = argList.size();
		// Stops at the first argument with an N character set; a single one makes the result code
		// 3002.
		for (; i < maxI && !foundNCharacterSet; i++)
		{
			JdbcType argType = ((Expression)argList.get(i)).getJdbcType();
			foundNCharacterSet = argType.isNCharacterSet();
		}
		// Nullable only when databaseType is 2 and some argument is nullable: there, a not-null
		// VARCHAR concatenated with a nullable VARCHAR gives the shared nullable VARCHAR;
		// elsewhere the result is not nullable.
		boolean nullable = false;
		if (_session.databaseType == 2)
		{
			// Reuses i and maxI from the loop above, resetting both before scanning again.
			for (i = 0, maxI = argList.size(); i < maxI && !nullable; i++)
			{
				JdbcType argType = ((Expression)argList.get(i)).getJdbcType();
				nullable = argType.getNullable();
			}
		}
		JdbcType type = GetJdbcType(
			foundNCharacterSet ? 3002 : Types.VARCHAR, nullable);
		arg.setJdbcType(type);
	}

	/**
	 * Types a substring function.
	 */
	public void visit(XfSubString arg) throws XQueryException
	{
		setTypeVarcharNBasedOnFirstArg(arg);
	}

	/**
	 * Types a substring_before function.
	 */
	public void visit(XfSubstringBefore arg) throws XQueryException
	{
		setTypeVarcharNBasedOnFirstArg(arg);
	}

	/**
	 * Types a substring_after function.
	 */
	public void visit(XfSubstringAfter arg) throws XQueryException
	{
		setTypeVarcharNBasedOnFirstArg(arg);
	}

	/**
	 * Types a replace function.
	 */
	public void visit(XfReplace arg) throws XQueryException
	{
		setTypeVarcharNBasedOnFirstArg(arg);
	}

	/**
	 * Types a translate function.
	 */
	public void visit(XfTranslate arg) throws XQueryException
	{
		setTypeVarcharNBasedOnFirstArg(arg);
	}

	/**
	 * Shared by the substring, replace and translate functions. The code is 3002 when argument 0
	 * has an N character set, VARCHAR otherwise; nullability depends only on databaseType being 2,
	 * not on the arguments.
	 */
	private void setTypeVarcharNBasedOnFirstArg(XFunction function) throws XQueryException
	{
		if (!needsTyping(function))
			return;
		super.visit(function);
		JdbcType firstArg = function.getArgument(0).getJdbcType();
		int code = firstArg.isNCharacterSet() ? 3002 : Types.VARCHAR;
		boolean nullable = _session.databaseType == 2;
		JdbcType type = GetJdbcType(code, nullable);
		function.setJdbcType(type);
	}

	/**
	 * Types a string_length function.
	 */
	public void visit(XfStringLength arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((XFunction)arg);
		// string_length gives a not-null INTEGER whatever its argument is.
		JdbcType type = GetJdbcType(Types.INTEGER, false);
		arg.setJdbcType(type);
	}

	/**
	 * Types a current_date function.
	 */
	public void visit(XfCurrentDate arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		// The current date and time functions take no operands, so no children are visited; each
		// is typed not nullable.
		JdbcType type = GetJdbcType(Types.DATE, false);
		arg.setJdbcType(type);
	}

	/**
	 * Types a current_dateTime function.
	 */
	public void visit(XfCurrentDateTime arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		JdbcType type = GetJdbcType(Types.TIMESTAMP, false);
		arg.setJdbcType(type);
	}

	/**
	 * Types a current_time function.
	 */
	public void visit(XfCurrentTime arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		JdbcType type = GetJdbcType(Types.TIME, false);
		arg.setJdbcType(type);
	}

	/**
	 * Types a datatime function.
	 */
	public void visit(XfDateTime arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((XFunction)arg);
		// Needs two arguments; the TIMESTAMP result is nullable if either one is.
		boolean nullable = arg.getArgument(0).getJdbcType().getNullable() ||
			arg.getArgument(1).getJdbcType().getNullable();
		JdbcType type = GetJdbcType(Types.TIMESTAMP, nullable);
		arg.setJdbcType(type);
	}

	/**
	 * Types extract_part_from_date function.
	 */
	public void visit(XfExtractPartFromDate arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((XFunction)arg);
		// The one-argument GetJdbcType makes this nullable, returning the shared ptBigInt.
		JdbcType type = GetJdbcType(Types.BIGINT);
		arg.setJdbcType(type);
	}

	/**
	 * Types a dfDecimal function.
	 */
	public void visit(DfDecimal arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit(arg);
		// DECIMAL with argument 0's nullability; the argument's precision is not carried over.
		JdbcType type = 
			GetJdbcType(Types.DECIMAL, arg.getArgument(0).getJdbcType().getNullable());
		arg.setJdbcType(type);
	}

	/**
	 * Types a dfLTrim function.
	 */
	public void visit(DfLTrim arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((XFunction)arg);
		// Left and right trim follow the same rule: 3002 for an N character set, VARCHAR
		// otherwise, with argument 0's nullability.
		JdbcType firstArg = arg.getArgument(0).getJdbcType();
		int code = firstArg.isNCharacterSet() ? 3002 : Types.VARCHAR;
		boolean nullable = firstArg.getNullable();
		JdbcType type = GetJdbcType(code, nullable);
		arg.setJdbcType(type);
	}

	/**
	 * Types a dfRTrim function.
	 */
	public void visit(DfRTrim arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((XFunction)arg);
		JdbcType firstArg = arg.getArgument(0).getJdbcType();
		int code = firstArg.isNCharacterSet() ? 3002 : Types.VARCHAR;
		boolean nullable = firstArg.getNullable();
		JdbcType type = GetJdbcType(code, nullable);
		arg.setJdbcType(type);
	}

	/**
	 * Types a dfCompare function.
	 */
	public void visit(XfCompare arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit(arg);
		// INTEGER, nullable when either compared argument is nullable.
		boolean nullable = arg.getArgument(0).getJdbcType().getNullable() ||
			arg.getArgument(1).getJdbcType().getNullable();
		JdbcType type = GetJdbcType(Types.INTEGER, nullable);
		arg.setJdbcType(type);
	}

	/**
	 * Types a dfSqlGenericFunction function.
	 */
	public void visit(DfSqlGenericFunction arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((XFunction)arg);
		JdbcType type = null;
		XQType xqType = arg.getXExpression().getXQType();
		// Nullability follows the XQuery quantifier: zero-or-one or zero-or-more make the result
		// nullable.
		boolean nullable = xqType.quantifier() == Quantifier.ZERO_OR_ONE ||
			xqType.quantifier() == Quantifier.ZERO_OR_MORE;
		switch (xqType.getBuiltInAtomicTypeId())
		{
			case -1 :
				// No built-in atomic type: use the generic type 4000
				type = GetJdbcType(4000, nullable);
				break;
			default :
				// The one-argument overload is used here, so this branch is nullable whatever the
				// quantifier gave above.
				type = GetJdbcType(SqlUtil.MapAtomic2JDBCType(xqType.getBuiltInAtomicTypeId()));
				break;
		}
		arg.setJdbcType(type);
	}

	/**
	 * Types a dfXMLQuery function.
	 */
	public void visit(DfXMLQuery arg) throws XQueryException
	{
		if (!needsTyping(arg))
			return;
		super.visit((XFunction)arg);
		boolean nullable = true;
		// With no XExpression or a null XQType the result is nullable; otherwise the quantifier
		// decides. The code is 4000 in every case.
		if (arg.getXExpression() != null)
		{
			XQType xqType = arg.getXExpression().getXQType();
			nullable = xqType == null ||
				xqType.quantifier() == Quantifier.ZERO_OR_ONE ||
				xqType.quantifier() == Quantifier.ZERO_OR_MORE;
		}
		arg.setJdbcType(GetJdbcType(4000, nullable));
	}

	/**
	 * In full mode every node is typed. In new-expressions-only mode a node is skipped only when
	 * it already has a type and its kind is not in expressionWithoutType.
	 */
	private boolean needsTyping(Expression arg)
	{
		boolean retVal = true;
		if (_typeOnlyUntyped)
		{
			if (!expressionWithoutType(arg) && arg.getJdbcType() != null)
			{
				retVal = false;
			}
		}
		return retVal;
	}

	private static JdbcType GetJdbcType(int type)
	{
		// Defaults to nullable, so GetJdbcType(Types.INTEGER) returns the shared ptInteger.
		return GetJdbcType(type, true);
	}

	/**
	 *
	 * @param type int
	 * @param nullable boolean
	 * @return JdbcType
	 */
	private static JdbcType GetJdbcType(int type, boolean nullable)
	{
		// Precision 0 sends the request to the shared-instance lookup below.
		return GetJdbcType(type, nullable, 0 /*precision*/);
	}

	/**
	 * Just to reduce the number of new base types.
	 */
	private static JdbcType GetJdbcType(int type, boolean nullable, int precision)
	{
		if (precision != 0)
		{
			JdbcType jdbcType = new JdbcType(type, nullable);
			jdbcType.setPrecision(0);
			return jdbcType;
		}

		// Common codes return static instances instead of new objects. DATE, TIME and TIMESTAMP
		// are shared only in their not-null form, so a nullable DATE falls through to a new
		// instance. Callers must clone before changing any result.
		switch (type)
		{
			case Types.BIGINT :
				return nullable ? ptBigInt : ptBigIntNotNullable;
			case Types.BOOLEAN :
				return nullable ? ptBoolean : ptBooleanNotNullable;
			case Types.DATE :
				if (!nullable)
				{
					return ptDateNotNullable;
				}
				break;
			case Types.DECIMAL :
				return nullable ? ptDecimal : ptDecimalNotNullable;
			case Types.DOUBLE :
				return nullable ? ptDouble : ptDoubleNotNullable;
			case Types.FLOAT :
				return nullable ? ptFloat : ptFloatNotNullable;
			case Types.INTEGER :
				return nullable ? ptInteger : ptIntegerNotNullable;
			case Types.NULL :
				return ptNull;
			case Types.TIME :
				if (!nullable)
				{
					return ptTimeNotNullable;
				}
				break;
			case Types.TIMESTAMP :
				if (!nullable)
				{
					return ptTimeStampNotNullable;
				}
				break;
			case Types.VARCHAR :
				return nullable ? ptVarChar : ptVarCharNotNullable;
		}
		return new JdbcType(type, nullable);
	}

	/**
	 * Shared instances handed out by GetJdbcType and stored directly on many nodes; the
	 * one-argument constructions are the ones it returns for nullable requests.
	 */
	private static final JdbcType ptBigInt = new JdbcType(Types.BIGINT);
	private static final JdbcType ptBigIntNotNullable = new JdbcType(Types.BIGINT, false);
	private static final JdbcType ptBoolean = new JdbcType(Types.BOOLEAN);
	private static final JdbcType ptBooleanNotNullable = new JdbcType(Types.BOOLEAN, false);
	private static final JdbcType ptDateNotNullable = new JdbcType(Types.DATE, false);
	private static final JdbcType ptDecimal = new JdbcType(Types.DECIMAL);
	private static final JdbcType ptDecimalNotNullable = new JdbcType(Types.DECIMAL, false);
	private static final JdbcType ptDouble = new JdbcType(Types.DOUBLE);
	private static final JdbcType ptDoubleNotNullable = new JdbcType(Types.DOUBLE, false);
	private static final JdbcType ptFloat = new JdbcType(Types.FLOAT);
	private static final JdbcType ptFloatNotNullable = new JdbcType(Types.FLOAT, false);
	private static final JdbcType ptInteger = new JdbcType(Types.INTEGER);
	private static final JdbcType ptIntegerNotNullable = new JdbcType(Types.INTEGER, false);
	private static final JdbcType ptNull = new JdbcType(Types.NULL);
	private static final JdbcType ptTimeNotNullable = new JdbcType(Types.TIME, false);
	private static final JdbcType ptTimeStampNotNullable = new JdbcType(Types.TIMESTAMP, false);
	private static final JdbcType ptVarChar = new JdbcType(Types.VARCHAR);
	private static final JdbcType ptVarCharNotNullable = new JdbcType(Types.VARCHAR, false);

	// This is not a JDBC type, but it tells us that the expression should
	// not have a JdbcType
	private static final JdbcType ptNoJdbcType = null;
}

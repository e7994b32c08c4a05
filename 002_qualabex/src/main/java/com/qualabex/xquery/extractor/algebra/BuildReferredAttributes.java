package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.qualabex.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.qualabex.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.DummyTable;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.Literal;
import com.qualabex.xquery.extractor.algebra.nodes.Table;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.TempTable;
import com.qualabex.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTableRef;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryAtomicOp;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfRowNum;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is a special class that implements a visitor that visits attribute
 * expressions and attaches a set with those attributes to the attribute
 * expressions that are either scalar operators or predicates:
 * 
 * - all kinds of atomic operators - if-then-else operator - join predicates and
 * aggregations - table functions
 */
public final class BuildReferredAttributes extends DefaultCompleteVisitor {

	// ///////////////////////////////////
	// Public methods
	// ///////////////////////////////////

	/**
	 * The only public interface method to start build attributes
	 */
	public void buildReferredAttributes(Expression expr) throws XQueryException {
		expr.accept(this);
	}

	// ///////////////////////////////////
	// Generic visitor methods
	// ///////////////////////////////////

	/**
	 * The expression in this class should be handled in an own visitor method.
	 */
	public void visit(Expression expr) throws XQueryException {
		// With assertions off, an unhandled kind is silently skipped and keeps whatever referred
		// set it already had.
		assert (false) : "BuildReferredAttributes not implemented for expression "
				+ expr;
	}

	/**
	 * TABLE operator Referred attributes not defined for table
	 */
	public void visit(Table expr) throws XQueryException {
		// TABLE operator is only a name holder
	}

	/**
	 * TEMPTABLE operator Referred attributes not defined for temptable
	 */
	public void visit(TempTable expr) throws XQueryException {
		// FIXME: does this has anything to do?
	}
	
	/**
	 * UTEMPTABLE ref operator Referred attributes not defined for utemptable
	 */
	public void visit(UTempTableRef expr) throws XQueryException {
		// FIXME: does this has anything to do?
	}

	/**
	 * DUMMYTABLE operator No referred attributes for this operator
	 */
	public void visit(DummyTable expr) throws XQueryException {
		// nothing
	}

	public void visit(BindMarker expr) throws XQueryException {
		// nothing
	}

	public void visit(Literal expr) throws XQueryException {
		// nothing
	}

	/**
	 * Row number refers to no attribute, so its referred set is never set here.
	 */
	public void visit(XfRowNum arg) throws XQueryException {
		// nothing
	}

	// ///////////////////////////////////
	// Binary algebra
	// ///////////////////////////////////

	public void visit(BinaryAlgebra arg) throws XQueryException {
		// Binary set operations
		// referred attributes is a function of children's right side EXT.
		// attributes
		Set tmpCol = new HashSet();
		
		// Attributes of these table instances are dropped from the operands' sets, so only
		// references to other instances remain. Unlike the atomic operators, an empty result stays
		// an empty set and does not become null.
		Set visibleTables = arg.visibleTableInstances();
		
		addAttributesExpr(arg.getLeftOperand(), tmpCol, visibleTables);
		addAttributesExpr(arg.getRightOperand(), tmpCol, visibleTables);
		arg.setReferredAttributes(tmpCol);
	}

	public void visit(Join arg) throws XQueryException {
		// attributes of the operands and of the join condition
		// are pop up attributes
		Set retVal = new HashSet();
		
		Set visibleTables = arg.visibleTableInstances();
		
		// Operand attributes and predicate attributes pass through the same table-instance filter.
		addAttributesExprList(arg.getOperandList(), retVal, visibleTables);
		
		addAttributesExprList(arg.getPredicateList(), retVal, visibleTables);
		arg.setReferredAttributes(retVal);
	}

	public void visit(BinOpOuterJoin arg) throws XQueryException {
		// attributes of the operands and of the join condition
		// are pop up attributes
		Set retVal = new HashSet();
		
		Set visibleTables = arg.visibleTableInstances();
		
		addAttributesExpr(arg.getLeftOperand(), retVal, visibleTables);
		addAttributesExpr(arg.getRightOperand(), retVal, visibleTables);
		addAttributesExprList(arg.getPredicateList(), retVal, visibleTables);
		arg.setReferredAttributes(retVal);
	}

	// ///////////////////////////////////
	// Unary algebra
	// ///////////////////////////////////

	public void visit(UnaryAlgebra arg) throws XQueryException {
		// attributes retained by the operand plus
		// all attributes that are in the parameters
		arg.getOperand().accept(this);
		Set retVal = arg.getOperand().getReferredAttributes();
		
		Set visibleTables = arg.visibleTableInstances();
				
		// Copied before the parameters are added, so the operand's own set is not changed. The
		// operand's attributes are not filtered; only the parameter attributes are.
		retVal = (null == retVal) ? new HashSet() : new HashSet(retVal);
		addAttributesExprList(arg.getParameterList(), retVal, visibleTables);
		arg.setReferredAttributes(retVal);
	}

	// ///////////////////////////////////
	// Binary atomic stuff
	// ///////////////////////////////////

	public void visit(AttributeExpression arg) throws XQueryException {
		// referenced attributes is the attribute expression
		if (arg.getTableInstance() != null) {
			// 32: temp table attribute kind
			if (arg.getUnderlyingExpr().getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE) {
				// Columns 4 and 5 of a temp table get no referred set, so enclosing operators
				// never collect them.
				int tempTableColumn = ((TempTableAttribute) arg
						.getUnderlyingExpr()).getColumn();
				switch (tempTableColumn) {
				case 4:
				case 5: {
					// these temp table columns are not referred
					return;
				}
				default:
				}
			}
			// Only attributes bound to a table instance get here. Others keep no set and add
			// nothing to enclosing operators.
			Set tmpCol = new HashSet();
			tmpCol.add(arg);
			arg.setReferredAttributes(tmpCol);
		}
	}

	public void visit(BinaryAtomicOp arg) throws XQueryException {
		// looks for the attributes in the left and rightOperands
		// that are free
		Set tmpCol = new HashSet();
		// A null skip set keeps every attribute, whatever instance it belongs to.
		addAttributesExpr(arg.getLeftOperand(), tmpCol, null);
		addAttributesExpr(arg.getRightOperand(), tmpCol, null);
		// An empty set becomes null, so readers must test for null instead of calling isEmpty.
		if (tmpCol.isEmpty())
			tmpCol = null;
		arg.setReferredAttributes(tmpCol);
	}

	public void visit(IfThenElse arg) throws XQueryException {
		// looks for the attributes in the if, then and else parts
		// that are free
		Set tmpCol = new HashSet();
		addAttributesExpr(arg.getIf(), tmpCol, null);
		addAttributesExpr(arg.getThen(), tmpCol, null);
		addAttributesExpr(arg.getElse(), tmpCol, null);
		if (tmpCol.isEmpty())
			tmpCol = null;
		arg.setReferredAttributes(tmpCol);
	}

	public void visit(UnaryAtomicOp arg) throws XQueryException {
		// takes the attributes referred by the operand
		arg.getOperand().accept(this);
		// The operand's set is passed on as returned, null included.
		Set refferedAttr = arg.getOperand().getReferredAttributes();
		arg.setReferredAttributes(refferedAttr);
	}

	public void visit(TableFunction arg) throws XQueryException {
		// looks the attribute that are used as a parameters of table function
		List argList = arg.getArguments();
		Set retVal = null;

		// A null argument list gives null. Entries that are not Expressions are ignored.
		if (null != argList) {
			retVal = new HashSet();
			// collect the attributes used in the arguments
			int maxI = argList.size();
			for (int i = 0; i < maxI; i++) {
				Object aArg = argList.get(i);
				if (aArg instanceof Expression) {
					Expression expr = (Expression) aArg;
					addAttributesExpr(expr, retVal, null);
				}
			}
			if (retVal.isEmpty())
				retVal = null;
		}
		arg.setReferredAttributes(retVal);
	}

	public void visit(XMLQueryTable arg) throws XQueryException {
		// looks the attribute that are used as a parameters of XQUERY function
		List argList = arg.getQuery().getArguments();
		Set retVal = null;

		if (null != argList) {
			retVal = new HashSet();
			// collect the attributes used in the query arguments
			int maxI = argList.size();
			for (int i = 0; i < maxI; i++) {
				Object aArg = argList.get(i);
				if (aArg instanceof Expression) {
					Expression expr = (Expression) aArg;
					addAttributesExpr(expr, retVal, null);
				}
			}
			if (retVal.isEmpty())
				retVal = null;
		}
		arg.setReferredAttributes(retVal);
	}

	/**
	 * XFUNCTION operator Per default, its argument list should be referenced
	 */
	public void visit(XFunction arg) throws XQueryException {
		// looks the attribute that are used as a parameters of the function
		List argList = arg.getArguments();
		Set retVal = null;

		if (null != argList) {
			retVal = new HashSet();
			// collect the attributes used in the XFUNCTION
			int maxI = argList.size();
			for (int i = 0; i < maxI; i++) {
				Object aArg = argList.get(i);
				if (aArg instanceof Expression) {
					Expression expr = (Expression) aArg;
					addAttributesExpr(expr, retVal, null);
				}
			}
			if (retVal.isEmpty())
				retVal = null;
		}
		arg.setReferredAttributes(retVal);
	}

	/**
	 * XfCast operator: referred attributes are those of the cast expression
	 */
	public void visit(XfCast arg) throws XQueryException {
		// Referred attributes for XfCast expressions
		Expression castExpr = arg.getExpression();
		// Only the cast expression is visited. Unlike the XFunction handler, no other arguments
		// are collected.
		castExpr.accept(this);
		arg.setReferredAttributes(castExpr.getReferredAttributes());
	}

	// ///////////////////////////////////
	// Private methods
	// ///////////////////////////////////

	/**
	 * Add attributes referred in the expression "expr" to the outputList
	 * outputList must be a collection of AttributeExpressions If skipTables is
	 * not null then attributes of those table instances are skipped
	 */
	private void addAttributesExpr(Expression expr, Set outputList,
			Set skipTables) throws XQueryException {
		// Visiting first fills in expr's referred set before it is read. A null expr fails here.
		expr.accept(this);
		Set referedAttr = expr.getReferredAttributes();
		if (null != referedAttr) {
			if (skipTables != null) {
				// Adding only attributes of table instances not in skipTables
				Iterator iter = referedAttr.iterator();
				while (iter.hasNext()) {
					// Filtering needs every entry of the set to be an AttributeExpression; any
					// other element throws ClassCastException.
					AttributeExpression attr = (AttributeExpression) iter.next();
					if (!skipTables.contains(attr.getTableInstance()))
						outputList.add(attr);
				}
			} else
				outputList.addAll(referedAttr);
		}
	}

	/**
	 * Add attributes referred in the expressionList list to the outputList
	 * outputList must be a collection of AttributeExpressions
	 */
	private void addAttributesExprList(List inputList, Set outputList,
			Set skipTables) throws XQueryException {
		// Checked only when assertions are on.
		assert (outputList != null);
		if (null != inputList) {
			int maxI = inputList.size();
			for (int i = 0; i < maxI; i++) {
				// Every list entry must be an Expression.
				Expression expr = (Expression) inputList.get(i);
				addAttributesExpr(expr, outputList, skipTables);
			}
		}
	}
}

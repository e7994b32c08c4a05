/*
 * Walks only the relational skeleton of an algebra tree, depth first and left to right, by handing
 * each followed child back to its accept method with this visitor. Most overloads forward to the
 * overload for a superclass. Children are entered in only three places: visit(UnaryOperator),
 * visit(BinaryOperator) and visit(Join). A subclass that replaces one of those without calling
 * super therefore cuts off everything below it. The class has no fields, and an XQueryException
 * thrown anywhere stops the walk with the remaining operands unvisited.
 */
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
import com.qualabex.xquery.extractor.algebra.nodes.TableFunctionAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.TempTable;
import com.qualabex.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.TupleExpression;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTable;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTableAttribute;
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
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * Visitor that follows only the operands of the algebra operators, down to the tables they read.
 * It dispatches like DefaultCompleteVisitor, each visit passing the node on to the visit for its
 * superclass, but it leaves out everything that is not an operand: the parameter lists of the
 * unary operators (projected items, predicates, sort and group keys), the predicates of joins
 * and outer joins, and the arguments of functions. A Join visits its operands; a UnaryAlgebra its
 * operand; a BinaryAlgebra both operands. Tables and all other nodes reach visit(Expression),
 * which does nothing.
 */
public class DefaultSimpleVisitor implements AlgebraVisitor {

	/**
	 * Reached by the nodes whose children are not relations. Does nothing.
	 */
	public void visit(Expression arg) throws XQueryException {
	}

	/**
	 * All three literal kinds funnel here and then into visit(Expression); nothing below a literal
	 * is visited.
	 */
	public void visit(Literal arg) throws XQueryException {
		visit((Expression) arg);
	}

	public void visit(XFunction arg) throws XQueryException {
		// Function arguments are never entered in this walk. Every function node, casts and
		// XfRowNum included through their own overloads, ends at visit(Expression).
		visit((Expression) arg);
	}

	/**
	 * Visits the operand.
	 */
	public void visit(UnaryOperator arg) throws XQueryException {
		// UnaryAtomicOp, UnaryAlgebra, FunAggregate and SortSpecification all come here for their
		// operand. Atomic operators are therefore still descended into when the walk meets one as
		// an operand or starts at one.
		arg.getOperand().accept(this);
	}

	public void visit(UnaryAtomicOp arg) throws XQueryException {
		visit((UnaryOperator) arg);
	}

	/**
	 * Visits the operand only; the parameters are not visited.
	 */
	public void visit(UnaryAlgebra arg) throws XQueryException {
		// Because the parameter list is dropped, a comparison inside the parameters of a
		// UnOpRestrict is never reached, while the relation under that UnOpRestrict is.
		visit((UnaryOperator) arg);
	}

	/**
	 * Visits the left operand, then the right one.
	 */
	public void visit(BinaryOperator arg) throws XQueryException {
		// Both operands are walked for atomic binary operators as well as for algebra ones, so a
		// BinOpCompare met as an operand is descended into on both sides. Neither operand is
		// checked for null.
		arg.getLeftOperand().accept(this);
		arg.getRightOperand().accept(this);
	}

	public void visit(BinaryAtomicOp arg) throws XQueryException {
		visit((BinaryOperator) arg);
	}

	public void visit(BinaryAlgebra arg) throws XQueryException {
		// Hook for BinOpDifference, BinOpIntersect, BinOpMerge and BinOpOuterJoin; Join is handled
		// separately through its operand list.
		visit((BinaryOperator) arg);
	}

	// One method per node class of AlgebraVisitor.

	public void visit(Attribute arg) throws XQueryException {
		// Leaf overloads like this one forward to visit(Expression). Overriding that method alone
		// sees tables, attributes and bind markers, and also the function, conditional and list
		// nodes this walk does not follow.
		visit((Expression) arg);
	}

	public void visit(AttributeExpression arg) throws XQueryException {
		visit((Expression) arg);
	}

	public void visit(BindMarker arg) throws XQueryException {
		visit((Expression) arg);
	}

	public void visit(BinOpArithmetic arg) throws XQueryException {
		visit((BinaryAtomicOp) arg);
	}

	public void visit(BinOpBoolean arg) throws XQueryException {
		visit((BinaryAtomicOp) arg);
	}

	public void visit(BinOpCompare arg) throws XQueryException {
		visit((BinaryAtomicOp) arg);
	}

	public void visit(BinOpCompareAny arg) throws XQueryException {
		visit((BinaryAtomicOp) arg);
	}

	public void visit(BinOpDifference arg) throws XQueryException {
		visit((BinaryAlgebra) arg);
	}

	public void visit(BinOpIntersect arg) throws XQueryException {
		visit((BinaryAlgebra) arg);
	}

	public void visit(BinOpOuterJoin arg) throws XQueryException {
		// The join predicates are left out. Only the two input relations are visited, the left one
		// first.
		visit((BinaryAlgebra) arg);
	}

	public void visit(BinOpMerge arg) throws XQueryException {
		visit((BinaryAlgebra) arg);
	}

	public void visit(DummyTable arg) throws XQueryException {
		visit((Expression) arg);
	}

	public void visit(UnOpExists arg) throws XQueryException {
		visit((UnaryAtomicOp) arg);
	}

	public void visit(FunAggregate arg) throws XQueryException {
		// Bypasses the UnaryAtomicOp and UnaryAlgebra hooks but still visits its operand through
		// visit(UnaryOperator).
		visit((UnaryOperator) arg);
	}

	public void visit(IfThenElse arg) throws XQueryException {
		// Not followed: the condition and both branches are skipped, and the node ends the walk
		// along this path.
		visit((Expression) arg);
	}

	public void visit(Switch arg) throws XQueryException {
		// Neither the selector nor the values are visited.
		visit((Expression) arg);
	}

	public void visit(Join arg) throws XQueryException {
		// The operand list is read without a null check, so a Join must carry a list. The
		// predicates are never touched.
		List operandList = arg.getOperandList();
		// Size and element are read on each pass, so an operand replaced during its own visit is
		// seen by the walk. For operands [R, S, T], the subtrees run in that order, one fully
		// before the next.
		for (int i = 0; i < operandList.size(); i++) {
			((Expression) operandList.get(i)).accept(this);
		}
	}

	public void visit(LitBoolean arg) throws XQueryException {
		visit((Literal) arg);
	}

	public void visit(LitGeneric arg) throws XQueryException {
		visit((Literal) arg);
	}

	public void visit(LitNull arg) throws XQueryException {
		visit((Literal) arg);
	}

	public void visit(ExpressionList arg) throws XQueryException {
		// The elements of the list are not visited.
		visit((Expression) arg);
	}

	public void visit(RenameItem arg) throws XQueryException {
		visit((UnaryAtomicOp) arg);
	}

	public void visit(RenameRelation arg) throws XQueryException {
		visit((UnaryAlgebra) arg);
	}

	public void visit(SortSpecification arg) throws XQueryException {
		// Only the operand is followed, through visit(UnaryOperator), and not through the atomic
		// or algebra hooks.
		visit((UnaryOperator) arg);
	}

	public void visit(TupleExpression arg) throws XQueryException {
		visit((Expression) arg);
	}

	public void visit(Table arg) throws XQueryException {
		visit((Expression) arg);
	}

	public void visit(TempTable arg) throws XQueryException {
		visit((Expression) arg);
	}

	public void visit(TempTableAttribute arg) throws XQueryException {
		visit((Expression) arg);
	}

	public void visit(UTempTable arg) throws XQueryException {
		// Handled as a unary algebra operator, so its operand is followed and its parameters are
		// not.
		visit((UnaryAlgebra) arg);
	}

	public void visit(UTempTableRef arg) throws XQueryException {
		// Leaf: nothing the reference points to is followed.
		visit((Expression) arg);
	}

	public void visit(UTempTableAttribute arg) throws XQueryException {
		visit((Expression) arg);
	}

	public void visit(TableFunction arg) throws XQueryException {
		// The arguments are not entered, so the walk stops at this node.
		visit((Expression) arg);
	}

	public void visit(TableFunctionAttribute arg) throws XQueryException {
		visit((Expression) arg);
	}

	public void visit(UnOpAggregate arg) throws XQueryException {
		// Passes through visit(UnOpProject), so overriding that method also catches aggregates
		// unless this one is overridden too.
		visit((UnOpProject) arg);
	}

	public void visit(UnOpGroup arg) throws XQueryException {
		visit((UnaryAlgebra) arg);
	}

	public void visit(UnOpIsNull arg) throws XQueryException {
		visit((UnaryAtomicOp) arg);
	}

	public void visit(UnOpMinus arg) throws XQueryException {
		visit((UnaryAtomicOp) arg);
	}

	public void visit(UnOpNot arg) throws XQueryException {
		visit((UnaryAtomicOp) arg);
	}

	public void visit(UnOpProject arg) throws XQueryException {
		visit((UnaryAlgebra) arg);
	}

	public void visit(UnOpDelete arg) throws XQueryException {
		visit((UnaryAlgebra) arg);
	}

	public void visit(UnOpChange arg) throws XQueryException {
		visit((UnaryAlgebra) arg);
	}

	public void visit(UnOpRestrict arg) throws XQueryException {
		visit((UnaryAlgebra) arg);
	}

	public void visit(UnOpSort arg) throws XQueryException {
		visit((UnaryAlgebra) arg);
	}

	public void visit(JdbcEscape arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfCast arg) throws XQueryException {
		// The cast expression is not visited; the cast ends the walk along this path.
		visit((Expression) arg);
	}

	public void visit(XfAbs arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfCeiling arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfConcat arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfContains arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfCurrentDate arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfCurrentDateTime arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfCurrentTime arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfExtractPartFromDate arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfEndsWith arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfFloor arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfLowerCase arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfReplace arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfRound arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfStartsWith arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfStringLength arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfSubString arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfTranslate arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfUpperCase arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(DfDecimal arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(DfRTrim arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(DfLTrim arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfSubstringBefore arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfSubstringAfter arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(DfSqlGenericFunction arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(DfXMLQuery arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfDateTime arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfCompare arg) throws XQueryException {
		visit((XFunction) arg);
	}

	public void visit(XfRowNum arg) throws XQueryException {
		// Goes straight to visit(Expression) and skips the XFunction hook, so an override of
		// visit(XFunction) never sees it.
		visit((Expression) arg);
	}

	public void visit(XMLQueryTable arg) throws XQueryException {
		// The query inside is not visited, so this node ends the walk along its path.
		visit((Expression) arg);
	}

	public void visit(XMLQueryTableAttribute arg) throws XQueryException {
		visit((Expression) arg);
	}

}

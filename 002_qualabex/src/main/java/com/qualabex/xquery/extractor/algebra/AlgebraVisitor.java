/*
 * Declares the visitor half of a double-dispatch scheme over the query algebra tree, with one
 * visit overload for each supported node class. These range from attributes and literals through
 * relational operators such as joins and set operations, and unary operators such as projection,
 * restriction, sorting and grouping, to scalar and SQL functions. An implementation is driven by
 * passing it to a node's accept, as BottomUpTractor does for parameter and predicate lists.
 * Overloads are resolved by the argument's compile-time type, and no catch-all for a plain
 * Expression is declared here. Each method may throw XQueryException, which propagates out through
 * the accept call that started the visit.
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
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.DummyTable;
import com.qualabex.xquery.extractor.algebra.nodes.ExpressionList;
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
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfLTrim;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfRTrim;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.qualabex.xquery.extractor.algebra.nodes.functions.JdbcEscape;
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

/**
 * Every method is abstract, so adding a node class means adding an overload here that each
 * implementing class must then provide.
 */
public interface AlgebraVisitor {

	public abstract void visit(Attribute arg) throws XQueryException;

	/**
	 * In BuildReferredAttributes, referred-attribute sets start here. An attribute expression with
	 * a table instance becomes a one-element set containing itself. If it wraps a temp table
	 * attribute whose column is 4 or 5, it gets no set at all.
	 */
	public abstract void visit(AttributeExpression arg) throws XQueryException;

	/**
	 * BuildReferredAttributes gives bind markers no referred attributes, the same as literals and
	 * dummy tables.
	 */
	public abstract void visit(BindMarker arg) throws XQueryException;

	public abstract void visit(BinOpArithmetic arg) throws XQueryException;

	public abstract void visit(BinOpBoolean arg) throws XQueryException;

	public abstract void visit(BinOpCompare arg) throws XQueryException;

	public abstract void visit(BinOpCompareAny arg) throws XQueryException;

	public abstract void visit(BinOpDifference arg) throws XQueryException;

	public abstract void visit(BinOpIntersect arg) throws XQueryException;

	/**
	 * Outer joins carry a predicate list. BottomUpTractor hands those predicates to its inner
	 * visitor before climbing to the father. BuildReferredAttributes gathers attributes from both
	 * operands and the predicates, skipping those of the operator's visible table instances.
	 */
	public abstract void visit(BinOpOuterJoin arg) throws XQueryException;

	public abstract void visit(BinOpMerge arg) throws XQueryException;

	public abstract void visit(DummyTable arg) throws XQueryException;

	public abstract void visit(UnOpExists arg) throws XQueryException;

	public abstract void visit(FunAggregate arg) throws XQueryException;

	/**
	 * BuildReferredAttributes scans the if, then and else parts without skipping any table, and
	 * stores null rather than an empty set when none of them refers to an attribute.
	 */
	public abstract void visit(IfThenElse if1) throws XQueryException;

	public abstract void visit(Switch arg) throws XQueryException;

	/**
	 * A join holds an operand list rather than a fixed left and right pair. Both that list and the
	 * predicate list feed its referred attributes, minus those of its visible table instances.
	 */
	public abstract void visit(Join arg) throws XQueryException;

	public abstract void visit(LitBoolean arg) throws XQueryException;

	public abstract void visit(LitGeneric arg) throws XQueryException;

	public abstract void visit(LitNull arg) throws XQueryException;

	public abstract void visit(ExpressionList arg) throws XQueryException;

	public abstract void visit(RenameItem arg) throws XQueryException;

	public abstract void visit(RenameRelation arg) throws XQueryException;

	public abstract void visit(SortSpecification arg) throws XQueryException;

	public abstract void visit(TupleExpression arg) throws XQueryException;

	public abstract void visit(Table arg) throws XQueryException;

	public abstract void visit(TempTable arg) throws XQueryException;

	/**
	 * This overload is separate from AttributeExpression. BuildReferredAttributes reaches a temp
	 * table attribute through an attribute expression's underlying expression and reads its column
	 * to decide whether to skip it.
	 */
	public abstract void visit(TempTableAttribute arg) throws XQueryException;

	public abstract void visit(UTempTable arg) throws XQueryException;

	public abstract void visit(UTempTableRef arg) throws XQueryException;
	
	public abstract void visit(UTempTableAttribute arg) throws XQueryException;

	/**
	 * BuildReferredAttributes collects attributes only from argument entries that are Expressions
	 * and ignores other entries. A null argument list, or arguments referring to nothing, leaves
	 * the referred set null.
	 */
	public abstract void visit(TableFunction arg) throws XQueryException;
				
	public abstract void visit(TableFunctionAttribute arg) throws XQueryException;
					
	public abstract void visit(UnOpAggregate arg) throws XQueryException;
			
	public abstract void visit(UnOpGroup arg) throws XQueryException;
			
	public abstract void visit(UnOpIsNull arg) throws XQueryException;

	public abstract void visit(UnOpMinus arg) throws XQueryException;

	public abstract void visit(UnOpNot arg) throws XQueryException;

	public abstract void visit(UnOpProject arg) throws XQueryException;
	
	public abstract void visit(UnOpDelete arg) throws XQueryException;

	public abstract void visit(UnOpChange arg) throws XQueryException;
		
	public abstract void visit(UnOpRestrict arg) throws XQueryException;

	public abstract void visit(UnOpSort arg) throws XQueryException;

	public abstract void visit(JdbcEscape arg) throws XQueryException;

	/**
	 * For a cast, BuildReferredAttributes visits the cast expression and sets that expression's
	 * referred set on the cast node itself.
	 */
	public abstract void visit(XfCast arg) throws XQueryException;

	public abstract void visit(XfAbs arg) throws XQueryException;

	public abstract void visit(XfCeiling arg) throws XQueryException;
	
	public abstract void visit(XfConcat arg) throws XQueryException;
	
	public abstract void visit(XfContains arg) throws XQueryException;

	public abstract void visit(XfCurrentDate arg) throws XQueryException;

	public abstract void visit(XfCurrentDateTime arg) throws XQueryException;

	public abstract void visit(XfCurrentTime arg) throws XQueryException;

	public abstract void visit(XfExtractPartFromDate arg) throws XQueryException;

	public abstract void visit(XfEndsWith arg) throws XQueryException;

	public abstract void visit(XfFloor arg) throws XQueryException;

	public abstract void visit(XfLowerCase arg) throws XQueryException;
	
	public abstract void visit(XfReplace arg) throws XQueryException;

	public abstract void visit(XfRound arg) throws XQueryException;

	public abstract void visit(XfStartsWith arg) throws XQueryException;

	public abstract void visit(XfStringLength arg) throws XQueryException;

	public abstract void visit(XfSubString arg) throws XQueryException;

	public abstract void visit(XfTranslate arg) throws XQueryException;

	public abstract void visit(XfUpperCase arg) throws XQueryException;

	public abstract void visit(DfDecimal arg) throws XQueryException;

	public abstract void visit(DfRTrim arg) throws XQueryException;

	public abstract void visit(DfLTrim arg) throws XQueryException;

	public abstract void visit(XfSubstringBefore arg) throws XQueryException;

	public abstract void visit(XfSubstringAfter arg) throws XQueryException;

	public abstract void visit(DfSqlGenericFunction arg) throws XQueryException;

	public abstract void visit(DfXMLQuery arg) throws XQueryException;

	public abstract void visit(XfDateTime arg) throws XQueryException;

	public abstract void visit(XfCompare arg) throws XQueryException;

	/**
	 * Although it is a function node, BuildReferredAttributes treats row number as referring to no
	 * attributes.
	 */
	public abstract void visit(XfRowNum arg) throws XQueryException;

	/**
	 * BuildReferredAttributes takes the referred attributes from the Expression arguments of the
	 * table's query, not from the table's own columns.
	 */
	public abstract void visit(XMLQueryTable arg) throws XQueryException;

	public abstract void visit(XMLQueryTableAttribute arg) throws XQueryException;
}

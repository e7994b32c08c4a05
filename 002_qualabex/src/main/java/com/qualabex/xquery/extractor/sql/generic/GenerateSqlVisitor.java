/*
 * Declares one visit overload per algebra node and function class, each taking a SqlFragment and
 * the node, as the contract that SQL-generating visitors implement. The interface holds no state
 * and fixes no call order, so all traversal and output rules live in the implementing classes.
 * Overloads are chosen at compile time from the static type of the node argument. A caller must
 * therefore hold the node as one of the listed classes, or a subtype of one, for a visit call to
 * resolve.
 */
package com.qualabex.xquery.extractor.sql.generic;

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
 * 
 * Generate SQL from the algebra nodes (all nodes can be visited)
 */
public interface GenerateSqlVisitor {

    /**
     * Adding a node class means adding an overload here, and every class implementing this
     * interface must then implement it, since none of these methods has a default body.
     */
    void visit(SqlFragment fragment, Attribute node) throws XQueryException;

    void visit(SqlFragment fragment, AttributeExpression node) throws XQueryException;

    void visit(SqlFragment fragment, BindMarker node) throws XQueryException;

    void visit(SqlFragment fragment, BinOpArithmetic node) throws XQueryException;

    void visit(SqlFragment fragment, BinOpBoolean node) throws XQueryException;

    void visit(SqlFragment fragment, BinOpCompare node) throws XQueryException;

    void visit(SqlFragment fragment, BinOpCompareAny node) throws XQueryException;

    void visit(SqlFragment fragment, BinOpDifference node) throws XQueryException;

    void visit(SqlFragment fragment, BinOpIntersect node) throws XQueryException;

    void visit(SqlFragment fragment, BinOpMerge node) throws XQueryException;

    void visit(SqlFragment fragment, BinOpOuterJoin node) throws XQueryException;

    void visit(SqlFragment fragment, DummyTable node) throws XQueryException;

    /**
     * UnOpExists sits among the binary-operator overloads; declaration order has no effect on
     * which overload a call selects.
     */
    void visit(SqlFragment fragment, UnOpExists node) throws XQueryException;

    void visit(SqlFragment fragment, FunAggregate node) throws XQueryException;

    void visit(SqlFragment fragment, IfThenElse node) throws XQueryException;

    void visit(SqlFragment fragment, Join node) throws XQueryException;

    void visit(SqlFragment fragment, LitBoolean node) throws XQueryException;

    void visit(SqlFragment fragment, LitGeneric node) throws XQueryException;

    void visit(SqlFragment fragment, LitNull node) throws XQueryException;

    void visit(SqlFragment fragment, RenameItem node) throws XQueryException;

    void visit(SqlFragment fragment, RenameRelation node) throws XQueryException;

    void visit(SqlFragment fragment, SortSpecification node) throws XQueryException;

    /**
     * TempTable, UTempTable, UTempTableRef and their attribute classes each get their own
     * overload; if one of these classes extends another, the most specific listed class matching
     * the argument's static type is chosen.
     */
    void visit(SqlFragment fragment, TempTable node) throws XQueryException;

    void visit(SqlFragment fragment, TempTableAttribute node) throws XQueryException;

    void visit(SqlFragment fragment, UTempTable node) throws XQueryException;

    void visit(SqlFragment fragment, UTempTableRef node) throws XQueryException;

    void visit(SqlFragment fragment, UTempTableAttribute node) throws XQueryException;

    void visit(SqlFragment fragment, TableFunction node) throws XQueryException;

    void visit(SqlFragment fragment, TableFunctionAttribute node) throws XQueryException;

    void visit(SqlFragment fragment, TupleExpression node) throws XQueryException;

    void visit(SqlFragment fragment, Table node) throws XQueryException;

    void visit(SqlFragment fragment, UnOpAggregate node) throws XQueryException;

    void visit(SqlFragment fragment, UnOpGroup node) throws XQueryException;

    void visit(SqlFragment fragment, UnOpIsNull node) throws XQueryException;

    void visit(SqlFragment fragment, UnOpMinus node) throws XQueryException;

    void visit(SqlFragment fragment, UnOpNot node) throws XQueryException;

    void visit(SqlFragment fragment, UnOpProject node) throws XQueryException;

    void visit(SqlFragment fragment, UnOpDelete node) throws XQueryException;

    void visit(SqlFragment fragment, UnOpChange node) throws XQueryException;

    void visit(SqlFragment fragment, UnOpRestrict node) throws XQueryException;

    void visit(SqlFragment fragment, UnOpSort node) throws XQueryException;

    void visit(SqlFragment fragment, ExpressionList node) throws XQueryException;

    /**
     * From here the overloads take classes from the algebra nodes.functions package rather than
     * algebra.nodes, but they are selected by the same compile-time rules.
     */
    void visit(SqlFragment fragment, JdbcEscape node) throws XQueryException;

    void visit(SqlFragment fragment, XfCast node) throws XQueryException;

    void visit(SqlFragment fragment, XfAbs node) throws XQueryException;

    void visit(SqlFragment fragment, XfCeiling node) throws XQueryException;

    void visit(SqlFragment fragment, XfConcat node) throws XQueryException;

    void visit(SqlFragment fragment, XfContains node) throws XQueryException;

    void visit(SqlFragment fragment, XfCurrentDate node) throws XQueryException;

    void visit(SqlFragment fragment, XfCurrentDateTime node) throws XQueryException;

    void visit(SqlFragment fragment, XfCurrentTime node) throws XQueryException;

    void visit(SqlFragment fragment, XfExtractPartFromDate node) throws XQueryException;

    void visit(SqlFragment fragment, XfEndsWith node) throws XQueryException;

    void visit(SqlFragment fragment, XfFloor node) throws XQueryException;

    void visit(SqlFragment fragment, XfLowerCase node) throws XQueryException;

    void visit(SqlFragment fragment, XfReplace node) throws XQueryException;

    void visit(SqlFragment fragment, XfRound node) throws XQueryException;

    void visit(SqlFragment fragment, XfStartsWith node) throws XQueryException;

    void visit(SqlFragment fragment, XfStringLength node) throws XQueryException;

    void visit(SqlFragment fragment, XfSubString node) throws XQueryException;

    void visit(SqlFragment fragment, XfTranslate node) throws XQueryException;

    void visit(SqlFragment fragment, XfUpperCase node) throws XQueryException;

    void visit(SqlFragment fragment, DfDecimal node) throws XQueryException;

    void visit(SqlFragment fragment, DfLTrim node) throws XQueryException;

    void visit(SqlFragment fragment, DfRTrim node) throws XQueryException;

    void visit(SqlFragment fragment, XfSubstringBefore node) throws XQueryException;

    void visit(SqlFragment fragment, XfSubstringAfter node) throws XQueryException;

    void visit(SqlFragment fragment, DfSqlGenericFunction node) throws XQueryException;

    void visit(SqlFragment fragment, XfDateTime node) throws XQueryException;

    void visit(SqlFragment fragment, XfCompare node) throws XQueryException;

    void visit(SqlFragment fragment, XfRowNum node) throws XQueryException;

    /**
     * Like every overload here, these may throw XQueryException, which the caller must catch or
     * declare.
     */
    void visit(SqlFragment fragment, Switch node) throws XQueryException;

    void visit(SqlFragment fragment, DfXMLQuery node) throws XQueryException;

    void visit(SqlFragment fragment, XMLQueryTable node) throws XQueryException;
}

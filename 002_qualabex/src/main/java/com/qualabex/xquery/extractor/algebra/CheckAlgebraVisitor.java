/*
 * Checks an algebra expression tree for structural consistency by walking it with a visitor whose
 * overloads fire assertions, so the checks only take effect when the JVM runs with assertions
 * enabled. Each node kind verifies its own operands or parameters, then hands off to a more
 * general overload or the superclass, which descends into children. Every parent-to-child step
 * goes through CheckFather, which compares the child's father link with the node that owns it. The
 * static entry points run the checks through one shared instance; the class declares no instance
 * fields.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompareAny;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpDifference;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpIntersect;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.BinaryAlgebra;
import com.qualabex.xquery.extractor.algebra.nodes.BinaryAtomicOp;
import com.qualabex.xquery.extractor.algebra.nodes.BinaryOperator;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.TupleExpression;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpDelete;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpGroup;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryOperator;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 *  Checks the algebra tree
 */
public class CheckAlgebraVisitor extends DefaultCompleteVisitor {

  /**
   * Shared instance used by both static entry points; the private constructor keeps outside code
   * from creating others.
   */
  private static CheckAlgebraVisitor STATIC_INST = new CheckAlgebraVisitor();

  /**
   *  Checks the tree, returns true if ok.
   */
  public static boolean CheckTree(Expression aExpr) throws XQueryException {
    // Any violation surfaces here as an AssertionError or an XQueryException from the traversal,
    // so the method returns true whenever it returns at all.
    aExpr.accept(STATIC_INST);
    return true;
  }

  /**   
   * Calls CheckTree, returns false if exception, assertion otherwise.
   **/
  public static boolean CheckTreeNoXQueryException(Expression aExpr) {
    // The XQueryException becomes an assertion failure; with assertions disabled the caller simply
    // gets false.
    try {
      CheckTree(aExpr);
      return true;
    }
    catch (XQueryException ex) {
      assert false : "CheckTreeNoXQueryException failed " + ex.getMessage();
      return false;
    }
  }


  private CheckAlgebraVisitor() {
  }

  /**
   * Checks if it is a valid attribute expression: if contains a valid underlying expression,
   **/
  public void visit(AttributeExpression arg) throws XQueryException {
    Expression expr = arg.getUnderlyingExpr();
    assert arg.isValidUnderlyingExpression(expr) :
      arg.getRoot() + "\nUnexpected underlying expr of AttributeExpression:" + arg + "\nUnderlying Expr:" + arg.getUnderlyingExpr();
    RenameRelation table = arg.getTableInstance();

    // For a bound table whose column is a RENAME_ITEM, the table's attribute looked up by this
    // name must be that same object, not merely an equal one.
    if (table != null && expr.getExpressionKind() == Expression.RENAME_ITEM) {
      Expression matchingExpr = table.getAttribute(arg.getName());
      assert (matchingExpr != null && matchingExpr == expr) :
          "Wrong underlying expr for " + arg + "\nfor tree " + arg.getRoot();
    }

    // An attribute may lack a table only when it is the root, sits under a sort specification, or
    // points at a temporary table attribute.
    assert (arg.getFather() == null ||
            arg.getFather().getExpressionKind() == Expression.SORT_SPECIFICATION ||
            arg.getUnderlyingExpr().getExpressionKind() == Expression.TEMP_TABLE_ATTRIBUTE ||
            table != null) :
        "Null table for non-sortspecification " + arg + "\nfor tree " + arg.getRoot();

    super.visit(arg);
  }

  public void visit(BinaryOperator arg) throws XQueryException {
    // Each operand's father link must point back to this operator before its kind is checked;
    // super.visit then descends.
    CheckFather(arg, arg.getLeftOperand());
    assert arg.isValidLeftOperand(arg.getLeftOperand()) : arg.getRoot() + "\nUnexpected left-operand:" + arg;
    CheckFather(arg, arg.getRightOperand());
    assert arg.isValidRightOperand(arg.getRightOperand()) : arg.getRoot() + "\nUnexpected right-operand:" + arg;
    super.visit(arg);
  }

  public void visit(BinOpMerge arg) throws XQueryException {
    // The cast selects the BinaryAlgebra overload, which this class does not override, so the
    // operands are visited before the union widths are compared.
    super.visit((BinaryAlgebra) arg);
    java.util.List projectList = arg.getAllUnOpProjects();
    // All projections feeding the merge must have the same item count as the first; with counts 3
    // and 2, the message reports that project 1 has 2 items instead of 3.
    int nrOfItems = ( (UnOpProject) projectList.get(0)).getItemList().size();
    int maxI = projectList.size();
    for (int i = 1; i < maxI; i++) {
      int nrOfItemsThisProject = ( (UnOpProject) projectList.get(i)).getItemList().size();
      assert nrOfItems == nrOfItemsThisProject :
          arg.getRoot() + "Wrong union, project " + i + " has " + nrOfItemsThisProject + " items instead of " + nrOfItems;
    }
  }

  public void visit(BinaryAtomicOp arg) throws XQueryException {
    assert arg.isValidOperator(arg.getOperator()) : arg.getRoot() + "\nInvalid operator:" + arg;
    // Routes through this class's BinaryOperator overload so the father and operand checks run as
    // well.
    this.visit( (BinaryOperator) arg);
  }

  public void visit(IfThenElse arg) throws XQueryException {
    IfThenElse ifThen = arg;
    assert ifThen.isValidIfExpression(ifThen.getIf()) : arg.getRoot() + "\nUnexpected if-expression:" + arg;
    assert ifThen.isValidThenExpression(ifThen.getThen()) : arg.getRoot() + "\nUnexpected then-expression:" + arg;
    assert ifThen.isValidElseExpression(ifThen.getElse()) : arg.getRoot() + "\nUnexpected else-expression:" + arg;

    super.visit(arg);
  }

  public void visit(Join arg) throws XQueryException {
    java.util.List oprndList = arg.getOperandList();
    int maxI = oprndList.size();
    for (int i = 0; i < maxI; i++) {
      Expression oprnd = (Expression) oprndList.get(i);
      // The index i goes into the message so the faulty operand can be located.
      assert arg.isValidOperand(oprnd) : arg.getRoot() + "\nUnexpected operand (" + i + "):" + arg;
    }
    assert arg.isValidParameterList(arg.getPredicateList()) :
        arg.getRoot() + "\nUnexpected predicate for " + arg;
    super.visit(arg);
  }

  public void visit(TupleExpression arg) throws XQueryException {
    super.visit(arg);
  }

  public void visit(UnOpGroup arg) throws XQueryException {
    // A group needs only the generic parameter and operand checks.
    visit( (UnaryAlgebra) arg);
  }

  public void visit(UnOpChange arg) throws XQueryException {
    assert arg.isValidParameterList(arg.getParameterList()) :
        arg.getRoot() + "\nUnOpProject: Invalid parameterList for " + arg;
    // Explicit cast calls this class's UnaryAlgebra overload rather than the superclass one.
    visit( (UnaryAlgebra) arg);
  }

  public void visit(UnOpDelete arg) throws XQueryException {
    visit( (UnaryAlgebra) arg);
  }

  public void visit(UnOpProject arg) throws XQueryException {
    assert arg.isValidParameterList(arg.getParameterList()) :
        arg.getRoot() + "\nUnOpProject: Invalid parameterList for " + arg;
    visit( (UnaryAlgebra) arg);
  }

  public void visit(UnaryOperator arg) throws XQueryException {
    CheckFather(arg, arg.getOperand());
    assert arg.isValidOperand(arg.getOperand()) : arg.getRoot() + "\nUnexpected operand: " + arg;
    super.visit(arg);
  }

  public void visit(UnaryAlgebra arg) throws XQueryException {
    // Parameters are checked first through the overridden visitExprList, which verifies their
    // father links; then the operand is checked as a UnaryOperator.
    visitExprList(arg, arg.getParameterList()); // check parameters
    this.visit( (UnaryOperator) arg);
  }

  public void visit(UnOpAggregate arg) throws XQueryException {
    java.util.List paramList = arg.getParameterList();
    // An aggregate with no parameters is rejected before any traversal.
    assert paramList.size() != 0 : arg.getRoot() + "\nUnOpAggregate: Empty parameterList: " + arg;
    int maxI = paramList.size();
    for (int i = 0; i < maxI; i++) {
      Expression param = (Expression) paramList.get(i);
      int kind = param.getExpressionKind();
      if ( (kind == Expression.FUN_AGGREGATE) || (kind != Expression.RENAME_ITEM)) {
      }
      else if ( ( (RenameItem) param).getOperand().getExpressionKind() == Expression.FUN_AGGREGATE) {
      }
    }
    // Continues with the shared unary checks on parameters and operand.
    this.visit( (UnaryAlgebra) arg);
  }

  public void visit(UnOpRestrict arg) throws XQueryException {
    assert arg.isValidParameterList(arg.getParameterList()) :
        arg.getRoot() + "\nUnOpRestrict: Invalid parameterList for " + arg;
    visit( (UnaryAlgebra) arg);
  }

  public void visit(UnOpSort arg) throws XQueryException {
    UnOpSort order = arg;
    assert order.isValidParameterList(order.getParameterList()) :
        arg.getRoot() + "\nUnOpSort: Invalid parameterList for " + arg;
    visit( (UnaryAlgebra) arg);
  }

  public void visit(XFunction arg) throws XQueryException {
    super.visit(arg);
  }

  public void visit(BinOpDifference arg) throws XQueryException {
    // This node kind is rejected outright, and because super is never called, its children are not
    // visited.
    assert false : arg.getRoot() + "\nExpression not used :" + arg;
  }

  public void visit(BinOpIntersect arg) throws XQueryException {
    // Rejected in the same way as the difference operator, with no descent.
    assert false : arg.getRoot() + "\nExpression not used :" + arg;
  }

  public void visit(BinOpCompareAny arg) throws XQueryException {
    // Rejected as well; no children are visited.
    assert false : "BinOpCompareAny should not be used";
  }

  protected void visitExprList(Expression father, List list) throws XQueryException {
    // Father links of every list member are checked before the superclass visits them.
    CheckExprListFather(father, list);
    super.visitExprList(father, list);
  }

  private static boolean CheckExprListFather(Expression father, Collection coll) {
    // A null collection is accepted; the method returns true in every case.
    if (coll != null) {
      Iterator iter = coll.iterator();
      while (iter.hasNext()) {
        Expression expr = (Expression) iter.next();
        CheckFather(father, expr);
      } // end while
    }
    return true;
  }

  private static void CheckFather(Expression father, Expression arg) {
    // A missing child is skipped without any check.
    if (arg != null) {

      // A child with no father link is valid only when the expected father is also null.
      if (arg.getFather() == null) {
        assert father == null : father.getRoot() + "\nFather is not correct for expr: " + arg + "\nFather should be: " + father +
            "\nFather is null.";
      }
      else { // check the father
        // Uses equals, so the result depends on how Expression defines equality.
        assert arg.getFather().equals(father) : father.getRoot() + "\nFather is not correct for expr: " + arg +
            "\nFather should be: " + father + "\nFather is:" + arg.getFather();
      }
    }
  } // end check father
} // end of class

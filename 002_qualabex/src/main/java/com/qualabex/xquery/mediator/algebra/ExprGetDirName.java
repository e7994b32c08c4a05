/*
 * Extracts the single argument of a file-collection call: either the directory name held by a
 * literal argument, or the local name of a variable argument. Each static method checks the call
 * kind by assertion, then runs a fresh visitor whose visit(FunctionCall) stores the result in a
 * field that is read after accept returns. A call without arguments yields null.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

/** Contains static methods to retrieve the directory name
 * for a directory call
 *
 * Purely conversion
 */
public class ExprGetDirName {

  /**
   * Used when the collection argument is a literal; the result is the literal's characters, or
   * null when the call has no arguments.
   */
  static public String getDirName(Expression expression)
     throws XQueryException {
    assert expression != null;
    assert ExprUtil.isFileCollection(expression); // apparently not FnDoc

    ExprGetDirNameVisitor visitor = new ExprGetDirNameVisitor();
    return visitor.getDirName(expression);
  }

  /**
   * Used when the collection argument is a variable reference; the result is its local name, or
   * null when there are no arguments.
   */
  public static String getVarName(Expression expression) throws XQueryException {
    assert expression != null;
    assert ExprUtil.isFileCollection(expression); // apparently not FnDoc

    ExprGetVarNameVisitor visitor = new ExprGetVarNameVisitor();

    return visitor.getVarName(expression);
  }

  /**
   * visit(FunctionCall) does not pass the call on to the inherited visit, so its arguments are not
   * traversed; only the call itself sets dirName.
   */
  private static class ExprGetDirNameVisitor extends ExprAllVisitor {

    private String dirName;

    private ExprGetDirNameVisitor() {
    }

    private String getDirName(Expression expression) throws XQueryException {
      assert expression != null;
      assert ExprUtil.isFileCollection(expression); // apparently not FnDoc
      // Reset so that a value left from an earlier call cannot be returned.
      dirName = null;
      expression.accept(this);
      return dirName;
    }

    public void visit(FunctionCall expression) throws XQueryException {
      assert expression.isFileCollection(); // apparently not FnDoc
      if (!expression.hasArguments()) {
        dirName = null;
      } else {
        assert expression.getArguments().size() == 1;
        // the argument is expected to be a literal
        assert expression.getArguments().get(0).getExpressionKind() ==
           Expression.LITERAL;
        // Assumes exactly one literal argument; with assertions disabled, another kind of argument
        // fails this cast with a ClassCastException.
        dirName = ((Literal) expression.getArguments().get(0)).getCharacters();
      }
    }

  }

  private static class ExprGetVarNameVisitor extends ExprAllVisitor {

    private String variable;

    private ExprGetVarNameVisitor() {
    }

    private String getVarName(Expression expression) throws XQueryException {
      assert expression != null;
      assert ExprUtil.isFileCollection(expression); // apparently not FnDoc
      variable = null;
      expression.accept(this);
      return variable;
    }

    public void visit(FunctionCall expression) throws XQueryException {
      assert expression.isFileCollection(); // apparently not FnDoc
      if (!expression.hasArguments()) {
        variable = null;
      } else {
        assert expression.getArguments().size() == 1;
        // the argument is expected to be a variable reference
        assert expression.getArguments().get(0).getExpressionKind() ==
           Expression.VAR_NAME;
        // Only the local part is kept, so any prefix on the variable name is dropped.
        variable = ( (VarName) expression.getArguments().get(0)).getName().
           getLocalPart();
      }
    }



  }

}

/*
 * Extracts the single argument of an fn:doc call: the document name from a literal argument, or
 * the local variable name from a variable argument. Each static method builds a fresh visitor and
 * reads back the field that its visit(FunctionCall) sets. Unlike the file-collection lookups, no
 * argumentless case is handled here, and after traversal the assertions require a non-null result.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.XQueryException;

/** Contains static methods to retrieve the document name in an fn-doc call
 *
 * Purely conversion
 */
public class ExprGetDocName {
  /**
   * The argument must be a literal; its characters are returned unchanged.
   */
  static public String getDocName (Expression expression)
  throws XQueryException {
    assert expression != null;
    assert ExprUtil.isFnDoc (expression);

    ExprGetDocNameVisitor visitor = new ExprGetDocNameVisitor ();
    return visitor.getDocName (expression);
  }

  /**
   * The argument must be a variable reference; its local name is returned.
   */
  public static String getVarName (Expression expression) throws XQueryException {
    assert expression != null;
    assert ExprUtil.isFnDoc (expression);

    ExprGetVarNameVisitor visitor = new ExprGetVarNameVisitor ();
    return visitor.getVarName (expression);
  }

  private static class ExprGetDocNameVisitor extends ExprAllVisitor {
    private String docName;

    private ExprGetDocNameVisitor () {

    }

    private String getDocName (Expression expression) throws XQueryException {
      assert expression != null;
      assert ExprUtil.isFnDoc (expression);
      docName = null;
      expression.accept (this);
      // With assertions enabled, an expression that never reaches visit(FunctionCall) fails here
      // instead of returning null.
      assert docName!= null;
      return docName;
    }
    public void visit (FunctionCall expression) throws XQueryException {
      // the call is expected to be fn:doc with a literal argument
      assert expression.getBuiltInFunction() == BuiltInFunctions.FN_DOC;
      assert expression.getArguments().size() == 1;
      assert expression.getArguments().get(0).getExpressionKind() ==
        Expression.LITERAL;
      // The call's arguments are not traversed further; with assertions disabled, a non-literal
      // argument surfaces as a ClassCastException from this cast.
      docName = ((Literal) expression.getArguments().get(0)).getCharacters();
    }

  }

  private static class ExprGetVarNameVisitor extends ExprAllVisitor {
      private String variable;

      private ExprGetVarNameVisitor() {

      }

      private String getVarName(Expression expression) throws XQueryException {
          assert expression != null;
          assert ExprUtil.isFnDoc(expression);

          variable = null;
          expression.accept(this);
          // Same guarantee as in getDocName: the traversal must have reached an fn:doc call.
          assert variable != null;
          return variable;
      }

      public void visit(FunctionCall expression) throws XQueryException {
          // the call is expected to be fn:doc with a variable reference argument
          assert expression.getBuiltInFunction() == BuiltInFunctions.FN_DOC;
          assert expression.getArguments().size() == 1;
          assert expression.getArguments().get(0).getExpressionKind() ==
                 Expression.VAR_NAME;
          // Keeps the local part only, the same form that the local-part comparisons in
          // ExprGetVarDecl use.
          variable = ( (VarName) expression.getArguments().get(0)).getName().
                 getLocalPart();
      }

  }

}

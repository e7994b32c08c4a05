/*
 * Finds the VarDecl in a FLWOR expression whose local name equals a given string, checking each
 * binding and its positional variable in order, then searching inside the bound expression. The
 * search stops at the first match, which is left in a field and returned; null means no
 * declaration matched.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.XQueryException;

/** Contains static methods to retrieve the VarDecl for a variable name
 *
 * Pure conversion operator
 */
public class ExprGetVarDecl {
    /**
     * Only the static lookup is offered, so instances are never needed.
     */
    private ExprGetVarDecl() {};

    public static VarDecl getVarDecl(FLWORExpr expr, String variable)
            throws XQueryException {
        ExprGetVarDeclVisitor visitor = new ExprGetVarDeclVisitor();
        return visitor.getVarDecl(expr, variable);
    }

  private static class ExprGetVarDeclVisitor extends ExprAllVisitor {

      private String variable;

      private VarDecl varDecl;

      private ExprGetVarDeclVisitor() {
      }

      private VarDecl getVarDecl(FLWORExpr expr, String variable)
              throws XQueryException {
          assert variable != null;
          // Stored in a field because isVarDecl compares against it during the traversal.
          this.variable = variable;
          varDecl = null;
          expr.accept(this);
          return varDecl;
      }

      public void visit(ExpressionList list) throws XQueryException {
          assert varDecl == null;
          int len = list.size();
          // The loop condition stops after the first match, so an earlier binding wins over a
          // later one with the same name.
          for (int ix = 0; ix < len && varDecl == null; ix++) {
              list.get(ix).accept(this);
          }
      }

      /**
       * Only the variable bindings are searched; no other clause of the FLWOR is visited.
       */
      public void visit(FLWORExpr expression) throws XQueryException {
          assert varDecl == null;
          expression.getVariables().accept(this);

      }

      public void visit(VarDecl expression) throws XQueryException {
          assert varDecl == null;
          if (isVarDecl(expression)) {
              varDecl = expression;
              return;
          }
          // A positional variable such as "at $i" is matched by its own name "i".
          if (expression.hasPositionalVar()) {
              VarDecl posVarDecl = expression.getPositionalVar();
              if (isVarDecl(posVarDecl)) {
                  varDecl = posVarDecl;
                  return;
              }
          }
          // Reached only when neither name matched; when the bound expression is itself a FLWOR,
          // its bindings are searched too.
          expression.getExpression().accept(this);

      }

      private boolean isVarDecl(VarDecl varDecl) {
          QName name = varDecl.getName();
          // Compares local parts only, so the prefix of the declared name is ignored.
          if (name.getLocalPart().compareTo(variable) == 0) {
              return true;
          }
          return false;
      }

  }
}

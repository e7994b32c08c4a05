package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/** Contains static methods to retrieve the XQType of a VarDecl for a
 * variable name
 *
 * Conversion operator. But since this concerns variable declarations only,
 * not very pure
 */
public class ExprGetXQTypeVarDecl {

  private ExprGetXQTypeVarDecl () {}

  // Returns the static type of the value bound to the first-occurring
  // VarDecl for the given variable
    public static XQType getXQTypeVarDecl (FLWORExpr expression,
                                           String variable) throws
                                              XQueryException {
      ExprGetXQTypeVarDeclVisitor visitor
          = new ExprGetXQTypeVarDeclVisitor ();
      return visitor.getXQTypeVarDecl (expression, variable);
    }

  private static class ExprGetXQTypeVarDeclVisitor extends ExprAllVisitor {

    private ExprGetXQTypeVarDeclVisitor () {}

    private XQType xqtype;
    private String variable;

    private XQType getXQTypeVarDecl (FLWORExpr expression,
                                     String variable) throws XQueryException {
      xqtype = null;
      this.variable = variable;
      expression.accept (this);
      // Only enforced with assertions on; otherwise null is returned when no declaration matches.
      assert xqtype != null;
      return xqtype;
    }

    public void visit (ExpressionList list) throws XQueryException {
      assert xqtype == null;
      int len = list.size ();
      // The first matching declaration ends the search; later ones with the same name are ignored.
      for (int ix = 0; ix < len && xqtype == null; ix++) {
        list.get (ix).accept (this);
      }
    }

    public void visit (FLWORExpr expression) throws XQueryException {
      assert xqtype == null;
      expression.getVariables ().accept (this);
      // we should ignore an eventual FLWOR expression return clause,
      // because it can't be actually declared here
      return;
    }
    /**
     * Unlike ExprGetVarDecl, this does not descend into the bound expression. Declarations nested
     * there are never found.
     */
    public void visit (VarDecl expression) throws XQueryException {
      assert xqtype == null;
      QName name = expression.getName ();
      // Throws NullPointerException if variable is null, since String.compareTo rejects null.
      if (name.getLocalPart ().compareTo (variable) == 0) {
        // The main variable takes precedence; the positional variable is checked only when the
        // name differs.
        xqtype = expression.getXQTypeOrNone ();
        assert xqtype != null;
      } else if (expression.hasPositionalVar ()) {
        VarDecl posVarDecl = expression.getPositionalVar ();
        QName namePosVar = posVarDecl.getName ();
        if (namePosVar.getLocalPart ().compareTo (variable) == 0) {
          xqtype = posVarDecl.getXQTypeOrNone ();
          assert xqtype != null;
        }
      }
    }
  }
}

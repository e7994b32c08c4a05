package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/** Contains static methods to retrieve the XQType of an expression's
 * variable
 *
 * Conversion operator. But since this concerns variables only, not
 * very pure
 */
public class ExprGetXQTypeVarName {

  private ExprGetXQTypeVarName () {};


  // The XQType of the occurrences of the given variable is returned,
  // or null if the variable does not occur
    public static XQType getXQTypeVarName(Expression expression, String variable) throws
                                          XQueryException {
      ExprGetXQTypeVarNameVisitor visitor
          = new ExprGetXQTypeVarNameVisitor ();
      return visitor.getXQTypeVarName (expression, variable);
    }



  private static class ExprGetXQTypeVarNameVisitor extends ExprAllVisitor {
    private ExprGetXQTypeVarNameVisitor () {}

    private XQType xqtype;
    private String variable;

    private XQType getXQTypeVarName (Expression expression, String variable)
    throws XQueryException {
      xqtype = null;
      this.variable = variable;
      expression.accept (this);
      // Null when no occurrence of the variable is reached.
      return xqtype;
    }


    /**
     * Matches by local part with no scoping. Occurrences bound by different declarations of the
     * same name all count.
     */
    public void visit (VarName expression) throws XQueryException {
      QName name = expression.getName ();
      if (name.getLocalPart ().compareTo (variable) == 0) {
        // All occurrences are expected to share one type. With assertions off, the last occurrence
        // visited wins.
        assert xqtype == null || xqtype.equals (expression.getXQType ());
        xqtype = expression.getXQType ();
        assert xqtype != null;
      }
    }
  }
}

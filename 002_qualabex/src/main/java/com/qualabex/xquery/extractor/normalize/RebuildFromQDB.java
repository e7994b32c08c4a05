package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.XQueryException;

/**
 * A class to rebuild relational query into an XQuery
 * expression.
 */
public class RebuildFromQDB {

    /**
     * Rebuilds each root qdb in order. A single result is returned unwrapped, and otherwise the
     * results are wrapped in an Expr sequence, which is empty for an empty list.
     */
    public static Expression rebuild(java.util.LinkedList qdbs) throws XQueryException {
        java.util.ListIterator qdbIter = qdbs.listIterator();
        DefaultExpressionList res = new DefaultExpressionList();
        while (qdbIter.hasNext()) {
            Expression e = rebuild((Qdb)qdbIter.next());
            res.add(e);
        }
        if (res.size() == 1) {
            return res.get(0);
        } else {
            return new Expr(res);
        }
    }

    private static FLWORExpr rebuild(Qdb qdb) throws XQueryException {
        Expression qmem = qdb.getQmem();

        // The expression currently inserted into the qmem will be replaced
        // with any qdb below.
        java.util.ListIterator qdbIter = qdb.getChildren().listIterator();
        // Children are rebuilt recursively before their FLWOR replaces the child's qmem inside
        // this qdb's qmem.
        while (qdbIter.hasNext()) {
            Qdb currQdb = (Qdb)qdbIter.next();
            FLWORExpr e = RebuildFromQDB.rebuild(currQdb);
            Expression currQmem = currQdb.getQmem();

            // Create a new copy and substitute
            FLWORExpr rebuildExpr = (FLWORExpr)e.cloneExpression();
            rebuildExpr.setReturnExpression(currQmem.cloneExpression());

            SubstExprVisitor sev = new SubstExprVisitor(currQmem, rebuildExpr);
            sev.substitute(qmem);
        }

        // Now create the for var in (0) to get a for loop returning the
        // correct number of tuples
        FLWORExpr resExpr;
        if (qdb.getFlwor() == null) {
            VarDecl vd = new VarDecl(VarDecl.FOR,
                                    new QName("reb"),
                                    new Literal(Literal.INTEGER, "0"));
            DefaultExpressionList vdl = new DefaultExpressionList();
            vdl.add(vd);
            resExpr = new FLWORExpr(vdl, qmem);
        } else {
            resExpr = (FLWORExpr) qdb.getFlwor().cloneExpression();
            // qmem is set without cloning, so the result shares it with the qdb.
            resExpr.setReturnExpression(qmem);
        }
        return resExpr;
    }
}

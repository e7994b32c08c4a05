/*
 * Extends the inherited change-operation visit so that, when the session's database major version
 * is 9, values assigned to binary columns get a cast to the column's type. Each column/value pair
 * is checked recursively: renames are unwrapped, projections are matched entry by entry, existing
 * casts are retargeted, and any other value is replaced in its parent by a new XfCast. The algebra
 * tree is changed in place.
 */
package com.qualabex.xquery.extractor.sql.db2.zos;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.ExpressionList;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.sql.db2.DB2AlgebraVisitor;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public class DB2zOSAlgebraVisitor extends DB2AlgebraVisitor {

    public DB2zOSAlgebraVisitor(ExtractorSession session) {
        super(session);                
    }
    
    public void visit(UnOpChange arg) throws XQueryException 
    {
        // The inherited visit runs before the binary check.
        super.visit(arg); 
       
        // targets for BINARY column
        if (_session.databaseMajor == 9) {
            List exprList;
            int maxI;
            
            exprList = arg.getParameterList();
            maxI = exprList.size();
                        
            // the parameter list holds column/value pairs
            for (int i = 0; i < maxI; i += 2) {
                Expression cols = (Expression) exprList.get(i);
                Expression vals = (Expression) exprList.get(i+1);
                
                checkZosV9BinaryCast(cols, vals);
            }
        }
    }

    private final void checkZosV9BinaryCast(Expression col, Expression val) {
        List cols;
        List vals;
        int maxI;
        
        // A renamed value is checked through its operand, so any new cast goes below the rename.
        if(val.getExpressionKind() == Expression.RENAME_ITEM) {
            val = ((RenameItem) val).getOperand();
        }
        switch (val.getExpressionKind()) {
        case Expression.UN_OP_PROJECT:
            if (col.getExpressionKind() == Expression.EXPRESSION_LIST) {
                cols = ((ExpressionList) col).getExprList();
                vals = ((UnOpProject) val).getParameterList();
                maxI = vals.size();
                // The bound is the number of projected values, so the column list needs at least
                // that many entries.
                for (int i = 0; i < maxI; i++) {
                    checkZosV9BinaryCast((Expression) cols.get(i), (Expression) vals.get(i));
                }  
            }
            else {
                // single column: check the only projected value
                UnOpProject project = (UnOpProject) val;
                assert project.getParameterList().size() == 1;
                checkZosV9BinaryCast(col, (Expression) project.getParameterList().get(0));
            }
            break;
        case Expression.XF_CAST:
            // An existing cast is retargeted only for binary columns; unlike the default case, the
            // type name is not checked here.
            if (col.getJdbcType().isBinary()) {
                ((XfCast)val).setTargetType(col.getJdbcType());
            }
            break;
        default:
            // Only types that report binary and whose name contains BINARY get a new cast; other
            // binary types are left unchanged.
            if (col.getJdbcType().isBinary()
             && (col.getJdbcType().getTypeName().indexOf("BINARY") >= 0)) {
                val.getFather().replaceChild(val, new XfCast(val, col.getJdbcType())); 
            }
        }
    }

}

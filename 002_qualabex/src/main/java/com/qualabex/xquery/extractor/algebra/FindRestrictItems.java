/*
 * Walks an algebra tree bottom-up and moves each join predicate and restrict parameter that refers
 * only to the given table instances out of its node and into a caller-supplied list. A restrict
 * left with no parameters is then spliced out of the tree.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;
import java.util.Set;

class FindRestrictItems extends BottomUpTractor {
    private Set _ti = null;
    private List _restrictItem = null;

    public FindRestrictItems(Set ti, List restrictItems) {
        super(null);
        _ti = ti;
        _restrictItem = restrictItems;
    }

    public void visit(Join arg)
            throws XQueryException {
        // Join predicates are moved out before the inherited visit runs.
        visitList(arg.getPredicateList());
        super.visit(arg);
    }

    public void visit(UnOpRestrict arg)
            throws XQueryException {
        List paramList = arg.getParameterList();
        visitList(paramList);
        if (paramList.isEmpty()) {
            // Every parameter was moved away, so the restrict now filters nothing and its father
            // takes the operand in its place.
            arg.getFather().replaceChild(arg, arg.getOperand());
        }
        super.visit(arg);
    }

    public void visitList(List paramList) throws XQueryException {
        FindTableInstances test = new FindTableInstances();
        // The loop runs backwards so remove(i) does not shift indexes still to be visited. A null
        // list starts at -1 and skips the loop.
        for (int i = paramList == null ? -1: paramList.
             size() - 1; i >= 0; i--) {
            Expression restrictItem = (Expression) paramList.get(i);
            // An item with no table-bound attributes also passes this test and is moved.
            if (test.exprReferencesOnlyTableInstances(_ti, restrictItem)) {
                _restrictItem.add(restrictItem);
                paramList.remove(i);
            }
        }
    }

    /**
     * The empty body replaces the inherited handling for rename nodes.
     */
    public void visit(RenameRelation arg)
            throws XQueryException {
    }
}

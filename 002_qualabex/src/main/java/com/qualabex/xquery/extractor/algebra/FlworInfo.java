/*
 * Holds the accumulated operands, projected items, predicates and order-by items of nested FLWOR
 * expressions as a chain of FlworInfo objects linked to their parents. newFlwor creates a child
 * that may start from clones of the parent's operands. The project, predicate and order-by lists
 * copy clones of the parent's lists lazily, on their first set or add call, and all clones for one
 * child go through that child's clone map. popFlwor unlinks a child and returns its parent. The
 * sort-group checks and the nested-loop counter work along the parent chain.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Verwaltet FLWOR unabhaengige Informationen, die benoetigt werden, wenn
 * mehr als eine Query fuer den Rewrite uebrig bleibt.</p>
 */
public class FlworInfo {
    // TODO: generalize!
    boolean _QdbFlwor = true;

    private List _fullProjectItemList; // projected columns
    private List _fullOperandList; // tuple ops
    private List _fullPredicateList; // where clause
    private List _fullOrderByList; // order clause
    /**
     * Null on the root. Each child gets a fresh map, which is passed to every cloneExprList call
     * that copies parent lists into it.
     */
    private HashMap _cloneMap = null;
    private FlworInfo _parent = null;
    private boolean _foundSortGroup = false;
    private Expression _expression = null;

    /**
     * Compared with 2 in newFlwor to decide whether parent operands are inherited.
     */
    private final int _rewrite;
    private final boolean _nestedLoop;

    // used to generate unique ID marks for Nested Loop Flwors
    private int _nestedLoopCounter = 0;

    public FlworInfo(int rewrite, boolean nestedLoop) throws XQueryException {

        _fullOperandList = AlgebraTools.CreateList();
        // Only the operand list is created eagerly. The other three stay null until their first
        // setter call, so their getters may return null.
        _fullProjectItemList = null;
        _fullPredicateList = null;
        _fullOrderByList = null;
        _cloneMap = null;
        _rewrite = rewrite;
        _nestedLoop = nestedLoop;
    }

    public FlworInfo newFlwor(int rewrite, boolean nestedLoop) throws XQueryException {

        FlworInfo flwor = new FlworInfo(rewrite, nestedLoop);

        flwor._parent = this;
        flwor._cloneMap = new HashMap();

        // Operands are inherited only when the child is not a nested loop and neither child nor
        // parent has rewrite 2. For example, newFlwor(2, false) yields a child with an empty
        // operand list.
        FlworInfo parent = flwor._parent;

        // Joins wegcloned
        if ( !nestedLoop && rewrite != 2 &&
            parent._rewrite != 2 &&
            parent._fullOperandList != null)
            flwor._fullOperandList.addAll(AlgebraTools.cloneExprList(
                parent._fullOperandList, flwor._cloneMap));

        return flwor;
    }

    public FlworInfo getParent() {
        return _parent;
    }

    /**
     * Asserts that a parent exists. On the root with assertions disabled, this returns null.
     */
    public FlworInfo popFlwor() {
        assert _parent != null;
        FlworInfo flwor = _parent;
        _parent = null;
        return flwor;
    }

    /**
     * Appends to the operand list, which may already hold the parent's cloned operands. Despite
     * its name it never replaces them, and null is ignored.
     */
    public void setOperandList(List operandList) throws XQueryException {
        if (operandList != null)
            _fullOperandList.addAll(operandList);
    }

    public void addProjectItemList(List projectItemList) throws XQueryException {
        int i, maxI;

        // The list is seeded only on the first call, so project items added to the parent
        // afterwards are not seen by this child. Inherited items come before the ones passed here.
        if (_fullProjectItemList == null) {
            _fullProjectItemList = AlgebraTools.CreateList();
            if (_parent != null && _parent._fullProjectItemList != null) {

                _fullProjectItemList.addAll(AlgebraTools.cloneExprList(
                    _parent._fullProjectItemList, _cloneMap));
                // Die geklonten Original-QNames werden auf ihren lokalen Teil
                // zurueckgesetzt
                maxI = _fullProjectItemList.size();
                // Items without an original QName are skipped. The rest keep their original part
                // number unchanged.
                for (i = 0; i < maxI; i++) {
                    Expression expr = (Expression) _fullProjectItemList.get(i);
                    if (expr.getOriginalQName() != null)
                        expr.setOriginalQName(new QName(expr.getOriginalQName().
                                                        getLocalPart()),
                                              expr.getOriginalQNamePart());
                }
            }
        }

        if (projectItemList != null)
            _fullProjectItemList.addAll(projectItemList);
    }

    public void setPredicateList(List wherePredicatesList) throws
            XQueryException {
        // Seeded once from the parent's predicates, in the same way as the project list; later
        // predicates are appended after the inherited ones.
        if (_fullPredicateList == null) {
            _fullPredicateList = AlgebraTools.CreateList();
            if (_parent != null && _parent._fullPredicateList != null)
                _fullPredicateList.addAll(AlgebraTools.cloneExprList(
                    _parent._fullPredicateList, _cloneMap));
        }

        if (wherePredicatesList != null)
            _fullPredicateList.addAll(wherePredicatesList);
    }

    public void setOrderByList(List orderByList) throws XQueryException {
        // Seeded once in the same way, so inherited order-by items precede the ones given here.
        if (_fullOrderByList == null) {
            _fullOrderByList = AlgebraTools.CreateList();
            if (_parent != null && _parent._fullOrderByList != null)
                _fullOrderByList.addAll(AlgebraTools.cloneExprList(_parent.
                    _fullOrderByList, _cloneMap));
        }

        if (orderByList != null)
            _fullOrderByList.addAll(orderByList);

    }

    public List getOperandList() {
        return _fullOperandList;
    }

    public List getProjectItemList() {
        return _fullProjectItemList;
    }

    public List getPredicateList() {
        return _fullPredicateList;
    }

    public List getOrderByList() {
        return _fullOrderByList;
    }

    public Map getCloneMap() {
        return _cloneMap;
    }

    public void foundSortGroup() {
        _foundSortGroup = true;
    }

    public boolean getFoundSortGroup() {
        return _foundSortGroup;
    }

    /**
     * Checks this object and then each ancestor; returns true if any of them called
     * foundSortGroup.
     */
    public boolean getFoundSortGroupParents() {
        FlworInfo flwor = this;

        while (flwor != null) {
            if (flwor.getFoundSortGroup())
                return true;
            flwor = flwor._parent;
        }
        return false;
    }

    /**
     * Performs the same walk but starts at the parent, so this object's own flag is ignored; it
     * always returns false on the root.
     */
    public boolean getFoundSortGroupForParentFlwor() {
        FlworInfo flwor = _parent;

        while (flwor != null) {
            if (flwor.getFoundSortGroup())
                return true;
            flwor = flwor._parent;
        }
        return false;
    }

    public void setExpression(Expression expr) {
        _expression = expr;
    }

    public Expression getExpression() {
        return _expression;
    }

    public int getRewrite() {
        return _rewrite;
    }

    public boolean isNestedLoop() {
        return _nestedLoop;
    }

    /**
     * generates a unique Id mark
     */
    public int getUniqueNestedLoopCounter() {

        // The counter lives on the top of the chain, so every FlworInfo linked to that root draws
        // from one sequence: successive calls return 0, 1, 2 and so on. A child already unlinked
        // by popFlwor counts on its own field instead.
        FlworInfo parent = this;
        while (parent._parent != null) {
            parent = parent._parent;
        }
        return parent._nestedLoopCounter++;
    }
}

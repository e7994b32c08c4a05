/*
 * Rewrites an algebra operator tree top-down. Each child reports back to its parent through three
 * shared fields: a replacement operator (substitute), a request to be dropped (remove), and the
 * variables that must be recomputed (recalculateVariablesFlags). Every visit expects these fields
 * to be clean on entry. A parent therefore installs or absorbs the child's answer and resets the
 * fields before it visits the next child, keeping per-child copies of the flags and merging them
 * with or() before it calls calculateVariables on itself. Removal is absorbed in several ways: a
 * placeholder child, deleting the child from a list, dropping an optional end condition, or
 * letting a join pass up its other side. The class is abstract, and varNameGenerator and algebra
 * must be assigned before the first accept call.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

/**
 * Adaptor for traversing an algebra top-down. Uses recalculateVariablesFlags
 * for keeping track to what extent variables the operator delivers must
 * be recalculated. If possible, operators are substituted or removed as
 * indicated by the member <code>remove</code>. The member <code>substitute</code>
 * is the substitute (or <code>null</code> if there is no substitute) being passed to higher
 * operators in the operator tree.
 */

public abstract class AlgebraPreOrderSubstituteRemoveVisitor implements AlgebraVisitor {
    /**
     * Set by a visited child to ask its parent to drop it. A parent that consumes it resets it to
     * false. A join whose two children both asked leaves it set, so the request reaches the join's
     * own parent.
     */
    protected boolean remove = false;
    /**
     * Replacement for the operator just visited. The parent installs it with the matching setter
     * and nulls it at once, because the next visit asserts that it is null on entry.
     */
    protected XOperator substitute = null;
    /**
     * Request from the subtree just visited about which variables need recomputing. It must be
     * empty when a visit starts, so parents clear it between children and keep clones of each
     * child's request.
     */
    protected RecalculateVariablesFlags recalculateVariablesFlags = new RecalculateVariablesFlags();

    /**
     * Names the fresh variables used in placeholder children. It is asserted non-null on entry to
     * most visits, so it must be set before traversal.
     */
    protected VarNameGenerator varNameGenerator = null;
    /**
     * Passed to the quantifier-calculating factory variants. Its root is asserted non-null in
     * unary handling and in the Qfy join builders.
     */
    protected Algebra algebra = null;
    /**
     * Selects between the VarQfyCal and VarCal variant of every placeholder and join-conversion
     * factory used below.
     */
    protected boolean calculateQuantifiers = false;
    /**
     * When true, an operator with source info marks a labeled subtree. XProject skips such a
     * subtree without visiting it, and the other visits assert that they never meet one.
     */
    protected boolean stopAtLabeledSubtree = false;

    /**
     * Leaves varNameGenerator and algebra null; the entry assertions fail until both are assigned.
     */
    public AlgebraPreOrderSubstituteRemoveVisitor() {
    }

    /**
     * Leaf operator: only the entry state is checked, and flags, substitute and remove all stay
     * untouched for the parent.
     */
    public void visit(XDeclare operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        // has no children
    }

    /**
     * The shared join handling may leave a substitute that replaces this XDJoin entirely, either
     * one of its children or a rebuilt XJoin.
     */
    public void visit(XDJoin operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXJoinOperator(operator);
    }

    /**
     * XEvaluate is not descended into, so nothing below it is rewritten and it reports no
     * recalculation request.
     */
    public void visit(XEvaluate operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) ||
                !stopAtLabeledSubtree;
    }

    /**
     * Children are visited in order. Any child that asks for removal is deleted from this operator
     * instead of being passed upward.
     */
    public void visit(XEvery operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXMultiAryOperator(operator);
    }

    public void visit(XFunction operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) ||
                !stopAtLabeledSubtree;
    }

    /**
     * Neither branch may ask for removal (asserted), so only substitution is handled. The two
     * branches are visited with separate, initially empty flags.
     */
    public void visit(XIf operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) ||
                !stopAtLabeledSubtree;

        XOperator thenChild = operator.getThenChild();
        thenChild.accept(this);
        assert !remove;
        if (substitute != null) {
            operator.setThenChild(substitute);

            substitute = null;
        }

        // The then-branch request is copied here because the shared field is cleared and then
        // overwritten by the else-branch visit.
        RecalculateVariablesFlags recalculateVariablesFlagsThenChild =
                (RecalculateVariablesFlags)recalculateVariablesFlags.clone();
        recalculateVariablesFlags.clear();

        XOperator elseChild = operator.getElseChild();
        elseChild.accept(this);
        assert !remove;
        if (substitute != null) {
            operator.setElseChild(substitute);

            substitute = null;
        }

        // Example: if the then branch asked to recalculate all variables and the else branch asked
        // for nothing, the union is still set, so the XIf recomputes its variables.
        recalculateVariablesFlags.or(recalculateVariablesFlagsThenChild);
        if (recalculateVariablesFlags.isSet()) {
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }

    /**
     * A plain join can come back as a substitute XDJoin when its right side now uses variables
     * declared on the left.
     */
    public void visit(XJoin operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXJoinOperator(operator);
    }

    /**
     * After the unary handling has recalculated this operator,
     * resetRecalculateAllDeclaredVariables adjusts the flags before the parent sees them. XRename
     * does the same, while other unary operators pass the flags on unchanged.
     */
    public void visit(XLet operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXUnaryOperator(operator);
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
    }

    public void visit(XOuterJoin operator) throws XQueryException {
        // Outer joins are not expected to be visited here.
        assert false;
    }

    public void visit(XProject operator) throws XQueryException {
        // A labeled XProject is skipped as a whole when stopping at labeled subtrees, so none of
        // the shared fields change. The entry assertions are placed after this check in no other
        // visit, because only XProject may meet a labeled operator.
        if (stopAtLabeledSubtree && operator.getSourceInfo() != null) {
            return;
        }

        // When the child asks for removal, unary handling does not absorb it for an XProject.
        // remove stays true, so the parent of this projection sees the request.
        visitXUnaryOperator(operator);
    }

    public void visit(XRename operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXUnaryOperator(operator);
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
    }

    public void visit(XReturn operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        // A removed child of XReturn, XSelect and XSort is replaced by a dummy let/evaluate child
        // in the unary handling.
        visitXUnaryOperator(operator);
    }

    public void visit(XSelect operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXUnaryOperator(operator);
    }

    public void visit(XSort operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXUnaryOperator(operator);
    }

    public void visit(XSequence operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        // A sequence shrinks by each child that asks for removal. If every child is removed, the
        // sequence is left empty and no removal is reported upward.
        visitXMultiAryOperator(operator);
    }

    public void visit(XSome operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXMultiAryOperator(operator);
    }

    public void visit(XSource operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;

        // has no children
    }

    /**
     * Like XEvaluate and XFunction, XTag is a stopping point: its inner content is not traversed
     * here.
     */
    public void visit(XTag operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) ||
                !stopAtLabeledSubtree;
    }

    /**
     * The variables, modify and return children are visited in that order, each starting with
     * cleared flags. Their three requests are unioned before the transform recalculates.
     */
    public void visit(XTransform operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();

        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) ||
                !stopAtLabeledSubtree;

        // The variables and modify children may not ask for removal (asserted after each visit).
        XOperator variablesChild = operator.getVariablesChild();
        variablesChild.accept(this);
        assert !remove;
        RecalculateVariablesFlags recalculateVariablesFlagsCopy =
                (RecalculateVariablesFlags)recalculateVariablesFlags.clone();

        if (substitute != null) {
            operator.setVariablesChild(substitute);
            substitute = null;
        }

        // Cleared so the modify child's request is kept apart from the copy of the variables
        // child's request.
        recalculateVariablesFlags.clear();
        XOperator modifyChild = operator.getModifyChild();
        modifyChild.accept(this);
        assert !remove;

        RecalculateVariablesFlags recalculateVariablesFlagsModify =
                (RecalculateVariablesFlags)recalculateVariablesFlags.clone();
        if (substitute != null) {
            operator.setModifyChild(substitute);

            substitute = null;
        }

        recalculateVariablesFlags.clear();
        XOperator returnChild = operator.getReturnChild();
        returnChild.accept(this);
        // Removal is only accepted from the return child. The return child is then replaced by
        // a fresh sequence variable named by varNameGenerator, and remove is reset so it does not
        // reach the parent.
        if (substitute != null) {
            assert !remove;
            operator.setReturnChild(substitute);

            substitute = null;
        }
        else if (remove) {
            returnChild =
                    calculateQuantifiers ?
                    AlgebraUtil.createXSequenceVarQfyCal(varNameGenerator.newVarName(), algebra) :
                    AlgebraUtil.createXSequenceVarCal(varNameGenerator.newVarName());
            operator.setReturnChild(returnChild);
            remove = false;
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
        // Example: if only the return child asked for removal, its placeholder sets
        // recalculate-all. The union is then set, and the transform recalculates all its
        // variables.
        recalculateVariablesFlags.or(recalculateVariablesFlagsCopy);
        recalculateVariablesFlags.or(recalculateVariablesFlagsModify);
        if (recalculateVariablesFlags.isSet()) {
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }

    public void visit(XUngroup operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) ||
                !stopAtLabeledSubtree;
    }

    public void visit(XUpdate operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) ||
                !stopAtLabeledSubtree;
    }

    /**
     * The main child, the start condition and the optional end condition are visited in that
     * order. Each request is kept in its own clone and merged at the end.
     */
    public void visit(XWindow operator) throws XQueryException {
        //- ASSERTION -
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert !remove;
        assert varNameGenerator != null;
        assert algebra != null;
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) ||
                !stopAtLabeledSubtree;

        operator.getChild().accept(this);
        // The clone is taken before the removal branch below, so the recalculate-all request set
        // there is added to the clone and becomes part of the final union.
        RecalculateVariablesFlags recalculateVariablesFlagsChild =
                (RecalculateVariablesFlags)recalculateVariablesFlags.clone();
        if (substitute != null) {
            assert !remove;
            operator.setChild(substitute);

            substitute = null;
        }
        else if (remove && operator.getOperatorKind() != XOperator.XPROJECT) {
            XOperator dummyChild =
                    calculateQuantifiers ?
                    AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(varNameGenerator, algebra) :
                    AlgebraUtil.createDummyXLetXEvaluateVarCal(varNameGenerator);

            operator.setChild(dummyChild);
            remove = false;
            recalculateVariablesFlagsChild.setRecalculateAllVariables();
        }

        // Cleared so that the start condition's visit sees empty flags. The main child's request
        // survives in its clone.
        recalculateVariablesFlags.clear();

        operator.getStartConditionChild().accept(this);
        // The start condition is required and may not ask for removal, unlike the optional end
        // condition below.
        assert !remove;
        RecalculateVariablesFlags recalculateVariablesFlagsStartConditionChild =
                (RecalculateVariablesFlags)recalculateVariablesFlags.clone();
        if (substitute != null) {
            operator.setStartConditionChild(substitute);
            substitute = null;
        }

        if (operator.hasEndConditionChild()) {
            recalculateVariablesFlags.clear();

            operator.getEndConditionChild().accept(this);
            if (substitute != null) {
                assert !remove;
                operator.setEndConditionChild(substitute);

                substitute = null;
            }
            else if (remove) {
                // A removed end condition is dropped by setting it to null, leaving the window
                // without an end condition.
                operator.setEndConditionChild(null);
                remove = false;
            }
            // The flags were cleared for the end condition, so the start-condition request is merged
            // back here. Without an end condition it is still in the flags, and the main child's is added.
            recalculateVariablesFlags.or(recalculateVariablesFlagsChild);
            recalculateVariablesFlags.or(recalculateVariablesFlagsStartConditionChild);
        }
        else {
            recalculateVariablesFlags.or(recalculateVariablesFlagsChild);
        }
        if (recalculateVariablesFlags.isSet()) {
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }

    /**
     * Both children are visited and the outcome is chosen from their removal requests. Both
     * removed passes the request up. One removed makes the surviving child the substitute and asks
     * to recalculate all variables. Neither removed merges the requests, and may rebuild the join
     * as the other join kind when the left-declared versus right-external variable overlap no
     * longer matches the current kind.
     */
    private void visitXJoinOperator(XJoinOperator operator) throws XQueryException {
        //- ASSERTION -
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) ||
                !stopAtLabeledSubtree;

        operator.getLeftChild().accept(this);
        // The left request is copied before clearing because the right child's visit asserts empty
        // flags on entry and would overwrite the field.
        RecalculateVariablesFlags leftRecalculateVariablesFlags =
                (RecalculateVariablesFlags)recalculateVariablesFlags.clone();

        recalculateVariablesFlags.clear();
        if (substitute != null) {
            assert !remove;
            operator.setLeftChild(substitute);

            substitute = null;
        }
        // Captured before the reset because the right child's visit asserts that remove is false
        // on entry.
        boolean removeLeft = remove;

        remove = false;
        operator.getRightChild().accept(this);
        if (substitute != null) {
            assert !remove;
            operator.setRightChild(substitute);

            substitute = null;
        }
        boolean removeRight = remove;

        remove = false;
        if (removeLeft && removeRight) {
            // With both sides removed, the flags hold only the right child's request; the left
            // copy is not merged in.
            remove = true;  // the parent handles this!
        }
        else if (removeLeft) {
            // getRightChild is read after any right substitute was installed, so the parent
            // receives the updated right subtree in place of this join.
            substitute = operator.getRightChild();
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
        else if (removeRight) {
            substitute = operator.getLeftChild();
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
        else {
            // The field already holds the right child's request, so this union covers both sides.
            recalculateVariablesFlags.or(leftRecalculateVariablesFlags);
            if (recalculateVariablesFlags.isSet()) {
                // Operator kind 1 is the dependent join, kind 5 the plain join.
                if (operator.getOperatorKind() == XOperator.XDJOIN &&
                        SetUtility.intersectIsEmpty(operator.getAllLeftDeclaredVariables(),
                                                operator.getAllRightExternalVariables()))
                {
                    // Example: left declares {$a}, right uses externally {$b}. The intersection is
                    // empty, so the XDJoin no longer needs dependency and is rebuilt as an XJoin,
                    // which the parent installs.
                    substitute = calculateQuantifiers ?
                                    createXJoinVarQfyCal((XDJoin)operator) :
                                    createXJoinVarCal((XDJoin)operator);
                }
                else if (operator.getOperatorKind() == XOperator.XJOIN &&
                        !SetUtility.intersectIsEmpty(operator.getAllLeftDeclaredVariables(),
                                                 operator.getAllRightExternalVariables()))
                {
                    // Example: left declares {$a}, right now uses $a. The intersection is
                    // non-empty, so the plain XJoin is rebuilt as an XDJoin.
                    substitute = calculateQuantifiers ?
                                    createXDJoinVarQfyCal((XJoin)operator) :
                                    createXDJoinVarCal((XJoin)operator);
                }
                else {
                    // The kind already matches the variable dependency, so the join recalculates
                    // in place with the merged request.
                    operator.calculateVariables(recalculateVariablesFlags);
                }
            }
        }
    }

    /**
     * Handles every operator with a single child. A child's substitute is installed first and
     * cleared; substitute and remove are asserted never to come together.
     */
    private void visitXUnaryOperator(XUnaryOperator operator) throws XQueryException {
        //- ASSERTION -
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null) ||
                !stopAtLabeledSubtree;
        assert algebra != null;
        assert algebra.getRoot() != null;

        XOperator child = operator.getChild();
        child.accept(this);
        if (substitute != null) {
            assert !remove;
            operator.setChild(substitute);

            substitute = null;
        }
        // For an XProject, remove is not absorbed and stays set. The projection still recalculates
        // below, and its parent then sees the removal request.
        if (remove && operator.getOperatorKind() != XOperator.XPROJECT) {
            XOperator dummyChild =
                    calculateQuantifiers ?
                    AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(varNameGenerator, algebra) :
                    AlgebraUtil.createDummyXLetXEvaluateVarCal(varNameGenerator);

            operator.setChild(dummyChild);
            remove = false;
            // Requested because the placeholder child delivers different variables from the
            // removed subtree.
            recalculateVariablesFlags.setRecalculateAllVariables();
        }
        if (recalculateVariablesFlags.isSet()) {
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }

    /**
     * Visits each child in turn and keeps the flags of all children in a separate accumulator.
     */
    private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException {
        //- ASSERTION -
        assert (stopAtLabeledSubtree && operator.getSourceInfo() == null ) ||
                !stopAtLabeledSubtree;
        RecalculateVariablesFlags recalculateVariablesFlagsChildren =
                new RecalculateVariablesFlags();

        int size = operator.size();
        for (int i = 0; i < size; ++i) {
            XOperator child = operator.getChild(i);
            child.accept(this);
            if (substitute != null) {
                assert !remove;
                operator.setChild(i, substitute);

                substitute = null;
            }

            // Stepping i and size back makes the loop revisit the same index. Example: with three
            // children and child 1 removed, i becomes 0 and then 1 again, which now holds the
            // former child 2, and size becomes 2.
            if (remove) {
                operator.removeChild(i);
                remove = false;
                --i;
                --size;
            }
            recalculateVariablesFlagsChildren.or(recalculateVariablesFlags);
            // Cleared so that the next child starts with the empty flags its visit asserts.
            recalculateVariablesFlags.clear();
        }
        // The field is replaced by the accumulator object, so the parent receives the union of all
        // children's requests.
        recalculateVariablesFlags = recalculateVariablesFlagsChildren;
        if (recalculateVariablesFlags.isSet()) {
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }

    /**
     * Rebuilds an XDJoin as an XJoin over the same two children through the quantifier-calculating
     * factory. The join expression is passed only when one exists.
     */
    private XJoin createXJoinVarQfyCal(XDJoin operator) throws XQueryException {
        //- PRECONDITION -
        assert algebra != null;
        assert algebra.getRoot() != null;

        XJoin xjoin;
        if (operator.getExpression() != null) {
            xjoin =
                AlgebraUtil.createXJoinVarQfyCal(operator.getExpression(),
                                                 operator.getLeftChild(),
                                                 operator.getRightChild(), algebra);
        }
        else {
            xjoin =
                AlgebraUtil.createXJoinVarQfyCal(operator.getLeftChild(),
                                                 operator.getRightChild(), algebra);
        }
        // Source info is carried over so the rebuilt join keeps its label. The assertion holds
        // because labeled operators are never reached when stopping at labeled subtrees.
        SourceInfo sourceInfo = operator.getSourceInfo();
        if (sourceInfo != null) {
            assert !stopAtLabeledSubtree;

            xjoin.setSourceInfo(sourceInfo);
        }
        return xjoin;
    }

    /**
     * Same conversion as the quantifier variant but without the algebra argument; it is used when
     * calculateQuantifiers is false.
     */
    private XJoin createXJoinVarCal(XDJoin operator) throws XQueryException {
        XJoin xjoin;
        if (operator.getExpression() != null) {
            xjoin =
                AlgebraUtil.createXJoinVarCal(operator.getExpression(),
                                              operator.getLeftChild(), operator.getRightChild());
        }
        else {
            xjoin =
                AlgebraUtil.createXJoinVarCal(operator.getLeftChild(), operator.getRightChild());
        }
        SourceInfo sourceInfo = operator.getSourceInfo();
        if (sourceInfo != null) {
            assert !stopAtLabeledSubtree;

            xjoin.setSourceInfo(sourceInfo);
        }
        return xjoin;
    }

    /**
     * Reverse conversion: an XJoin whose right side depends on left-declared variables becomes an
     * XDJoin over the same children, with the expression when present.
     */
    private XDJoin createXDJoinVarQfyCal(XJoin operator) throws XQueryException {
        //- PRECONDITION -
        assert algebra != null;
        assert algebra.getRoot() != null;

        XDJoin xdjoin;
        if (operator.getExpression() != null) {
            xdjoin =
                AlgebraUtil.createXDJoinVarQfyCal(operator.getExpression(),
                                                  operator.getLeftChild(),
                                                  operator.getRightChild(), algebra);
        }
        else {
            xdjoin =
                AlgebraUtil.createXDJoinVarQfyCal(operator.getLeftChild(),
                                                  operator.getRightChild(), algebra);
        }
        SourceInfo sourceInfo = operator.getSourceInfo();
        if (sourceInfo != null) {
            assert !stopAtLabeledSubtree;

            xdjoin.setSourceInfo(sourceInfo);
        }
        return xdjoin;
    }

    /**
     * Non-quantifier variant of the XJoin to XDJoin rebuild. It copies the source info in the same
     * way as the other three builders.
     */
    private XDJoin createXDJoinVarCal(XJoin operator) throws XQueryException {
        XDJoin xdjoin;
        if (operator.getExpression() != null) {
            xdjoin =
                AlgebraUtil.createXDJoinVarCal(operator.getExpression(),
                                               operator.getLeftChild(), operator.getRightChild());
        }
        else {
            xdjoin =
                AlgebraUtil.createXDJoinVarCal(operator.getLeftChild(), operator.getRightChild());
        }
        SourceInfo sourceInfo = operator.getSourceInfo();
        if (sourceInfo != null) {
            assert !stopAtLabeledSubtree;

            xdjoin.setSourceInfo(sourceInfo);
        }
        return xdjoin;
    }
}

package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

/**
 * This class is the base class of algebra visitors
 * allowing to substitute operators as well as remove them. The class assumes
 * the visiting is done from using post-order traversal, i.e. a parents is returned
 * after all its children are returned. This property is used to save time when
 * resetting variable lists computed on an operator.
 * <p>
 * The subclasses must fill the following members:
 * <ul>
 * <li>substitute - operator to substitute at the operator that is tranversed</li>
 * <li>remove - should the operator that is traversed be removed</li>
 * <li>algebra - algebra that contains currently traversed operator</li>
 * </ul>
 */
public abstract class AlgebraPostOrderSubstituteRemoveVisitor implements AlgebraVisitor {
    //should the operator that is traversed be removed
    protected boolean remove = false;

    //operator to substitute at the operator that is traversed
    protected XOperator substitute = null;

    //recalculate variables flags set when substituting operators
    protected RecalculateVariablesFlags recalculateVariablesFlags = new RecalculateVariablesFlags();

    /** for generating variable names in new operators */
    protected VarNameGenerator varNameGenerator = null;

    //algebra that contains currently traversed operator
    protected Algebra algebra = null;

    /** whether to calculate quantifiers for new operator */
    protected boolean calculateQuantifiers = false;

    // XDECLARE

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty.
     */
    @Override
    public void visit(XDeclare operator) throws XQueryException {
        // Every visit starts with the shared state empty: no pending substitute, no flags and no
        // removal. A parent must consume whatever a child leaves set before visiting the next
        // child. This operator's children are not traversed.
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;
    }

    // XDJOIN

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Than it calls visitXJoinOperator().
     */
    @Override
    public void visit(XDJoin operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXJoinOperator(operator);
    }

    // XEVALUATE

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty.
     */
    @Override
    public void visit(XEvaluate operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;
    }

    // XEVERY

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Then it calls visitXMultiAryOperator().
     */
    @Override
    public void visit(XEvery operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXMultiAryOperator(operator);
    }

    // XFUNCTION

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty.
     */
    @Override
    public void visit(XFunction operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;
    }

    // XIF

    /**
     * This method asserts whether substitute, recalculate variables flags and
     * remove are empty, calls accept() for the else child, resets the
     * recalculateVariablesFlags field, calls accept() for the then child,
     * composes the recalculateVariablesFlags fields from the processed children
     * and if recalculateVariablesFlags is set, calls calculateVariables() method
     * to get the operator variables recalculated.
     */
    @Override
    public void visit(XIf operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;


        XOperator elseChild = operator.getElseChild();

        elseChild.accept(this);

        // Neither branch of an if may be removed; only substitution is handled.
        assert ! remove;

        if (substitute != null) {
            operator.setElseChild(substitute);

            substitute = null;
        }


        // The else child's flags are saved before clearing so the then child is visited with empty
        // flags; both sets are merged again after the then child.
        RecalculateVariablesFlags recalculateVariablesFlagsElseChild = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();

        recalculateVariablesFlags.clear();


        XOperator thenChild = operator.getThenChild();

        thenChild.accept(this);

        assert ! remove;

        if (substitute != null) {
            operator.setThenChild(substitute);

            substitute = null;
        }


        recalculateVariablesFlags.or(recalculateVariablesFlagsElseChild);

        // Variables are recalculated only if a branch asked for it; otherwise the existing lists
        // stay.
        if (recalculateVariablesFlags.isSet()) {
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }

    // XJOIN

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Than it calls visitXJoinOperator().
     */
    @Override
    public void visit(XJoin operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXJoinOperator(operator);
    }

    // XLET

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Than it calls visitXUnaryOperator().
     */
    @Override
    public void visit(XLet operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXUnaryOperator(operator);


        // The request to recalculate all declared variables is consumed here and not passed to the
        // parent; any other flags set below still are.
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
    }

    // XOUTERJOIN

    /**
     * This method simply asserts false.
     */
    @Override
    public void visit(XOuterJoin operator) throws XQueryException {
        // Outer joins are not expected in the algebra this visitor walks; with assertions disabled
        // the call does nothing and leaves the state untouched.
        assert false;
    }

    // XPROJECT

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Than it calls visitXUnaryOperator().
     */
    @Override
    public void visit(XProject operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXUnaryOperator(operator);
    }

    // XRENAME

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Than it calls visitXUnaryOperator().
     */
    @Override
    public void visit(XRename operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXUnaryOperator(operator);


        // As for XLet, the request to recalculate all declared variables stops at this operator.
        recalculateVariablesFlags.resetRecalculateAllDeclaredVariables();
    }

    // XRETURN

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Than it calls visitXUnaryOperator().
     */
    @Override
    public void visit(XReturn operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXUnaryOperator(operator);
    }

    // XSELECT

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Than it calls visitXUnaryOperator().
     */
    @Override
    public void visit(XSelect operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXUnaryOperator(operator);
    }

    // XSORT

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Than it calls visitXUnaryOperator().
     */
    @Override
    public void visit(XSort operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXUnaryOperator(operator);
    }

    // XSEQUENCE

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Than it calls visitXMultiAryOperator().
     */
    @Override
    public void visit(XSequence operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXMultiAryOperator(operator);
    }

    // XSOME

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty. Then it calls visitXMultiAryOperator().
     */
    @Override
    public void visit(XSome operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;

        visitXMultiAryOperator(operator);
    }

    // XSOURCE

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty.
     */
    @Override
    public void visit(XSource operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;
    }

    // XTAG

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty.
     */
    @Override
    public void visit(XTag operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;
    }

    // XTRANSFORM

    /**
     * This method asserts the substitute and recalculate variables flags are
     * empty. asserts the algebra and its root are set (not null). Then it calls
     * accept() on the return child, clones the recalculateVariablesFlags field,
     * and substitutes the return child if substitute is set. Then it resets the
     * recalculateVariablesFlags field, and repeats the same for modify and
     * variables children; a removed variables child is replaced by a new
     * sequence operator. After that it restores the recalculateVariablesFlags
     * fields as or of all flags from the children, and then, if
     * recalculateVariablesFlags is set, it calls calculateVariables() to get
     * the operator variables recacluted.
     */
    @Override
    public void visit(XTransform operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();

        assert algebra != null;
        assert algebra.getRoot() != null;



        // first return

        XOperator returnChild = operator.getReturnChild();

        returnChild.accept(this);

        assert ! remove;


        // Cloned and then cleared so the modify child is visited with empty flags, as its visit
        // asserts.
        RecalculateVariablesFlags recalculateVariablesFlagsReturn = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();

        if (substitute != null) {
            //assuming return child will not disappear

            operator.setReturnChild(substitute);

            substitute = null;
        }

        recalculateVariablesFlags.clear();



        // modify

        XOperator modifyChild = operator.getModifyChild();

        modifyChild.accept(this);

        assert ! remove;


        RecalculateVariablesFlags recalculateVariablesFlagsModify = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();

        if (substitute != null) {
            //assuming modify child will not disappear

            operator.setModifyChild(substitute);

            substitute = null;
        }

        recalculateVariablesFlags.clear();



        // variables

        XOperator variablesChild = operator.getVariablesChild();

        variablesChild.accept(this);

        // The variables child is the only transform child that may be removed; the return and
        // modify children must not report removal.
        if (substitute != null) {
            assert ! remove;

            operator.setVariablesChild(substitute);

            substitute = null;
        } // else: leave the active child as it is

        else if (remove) {
            // remove here means that a new sequence operator is necessary to get
            // the new program algebra work

            variablesChild = calculateQuantifiers? AlgebraUtil.createXSequenceVarQfyCal(varNameGenerator.newVarName(), algebra) : AlgebraUtil.createXSequenceVarCal(varNameGenerator.newVarName());

            // A removed variables child is replaced by a fresh sequence operator with a newly
            // generated variable name, never by null, so varNameGenerator must be set here.
            operator.setVariablesChild(variablesChild);


            // Cleared so the caller does not take the removal as removal of the transform itself.
            remove = false;
        }


        // pass recalculation of variable list to the caller

        recalculateVariablesFlags.or(recalculateVariablesFlagsReturn);

        // The variables child's flags are still in the field and are combined here with the saved
        // return and modify flags.
        recalculateVariablesFlags.or(recalculateVariablesFlagsModify);


        if (recalculateVariablesFlags.isSet()) {
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }

    // XUNGROUP

    /**
     * This method simply asserts whether substitute, recalculate variables
     * flags and remove are empty.
     */
    @Override
    public void visit(XUngroup operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;
    }

    // XUPDATE

    /**
     * Assert that the substitute and recalculate variables flags are empty.
     */
    @Override
    public void visit(XUpdate operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();
        assert ! remove;
        assert varNameGenerator != null;
        assert algebra != null;
    }

    // XWINDOW

    /**
     * This method first asserts that the substitute and recalculate variables
     * flags are empty. Then, if the operator has end condition defined, it
     * processes it correspondingly recalculate variables flags. Then it
     * processes the start condition similarly. In the end, it processes also
     * the child. In all three instances, the substitute or remove fields can be
     * set which involves resetting all operator variable list (including the
     * XWindow operator).
     */
    @Override
    public void visit(XWindow operator) throws XQueryException {
        assert substitute == null;
        assert recalculateVariablesFlags.isEmpty();


        RecalculateVariablesFlags recalculateVariablesFlagsEndConditionChild = null;

        // The end condition is the only window child that may be removed outright; it is then set
        // to null. The start condition asserts that it reports no removal.
        if (operator.hasEndConditionChild()) {
            operator.getEndConditionChild().accept(this);

            if (substitute != null) {
                //assuming end condition child will not disappear

                assert ! remove;

                operator.setEndConditionChild(substitute);

                substitute = null;
            } // else: leave the active child as it is

            else if (remove) {
                //assuming an operator can be left empty

                operator.setEndConditionChild(null);


                remove = false;
            }

            // Cloned after the replacement so the saved flags belong to the child now in place,
            // then cleared so the start condition is visited with empty flags.
            recalculateVariablesFlagsEndConditionChild = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();

            recalculateVariablesFlags.clear();
        }


        // The start condition is always present; it is visited unconditionally and must not report
        // removal.
        operator.getStartConditionChild().accept(this);

        assert ! remove;


        RecalculateVariablesFlags recalculateVariablesFlagsStartConditionChild = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();

        if (substitute != null) {
            //assuming start condition child will not disappear

            operator.setStartConditionChild(substitute);

            substitute = null;
        }

        recalculateVariablesFlags.clear();



        operator.getChild().accept(this);

        // Same handling as in visitXUnaryOperator: a removed child is replaced by a dummy operator
        // from AlgebraUtil, except for kind 19, where remove stays true and reaches the caller.
        if (substitute != null) {
            //assuming child will not disappear

            operator.setChild(substitute);


            substitute = null;
        } // else: leave the active child as it is

        else if (remove && operator.getOperatorKind() != XOperator.XPROJECT) {
            // remove here means that a dummy operator is necessary to get the
            // new program algebra work, the problem does not concern operators
            // of kind 19 which can handle empty child legally

            XOperator dummyChild = calculateQuantifiers? AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(varNameGenerator, algebra) : AlgebraUtil.createDummyXLetXEvaluateVarCal(varNameGenerator);

            operator.setChild(dummyChild);


            remove = false;

            //because variable flags are not recalculated by operator's setChild()

            recalculateVariablesFlags.setRecalculateAllVariables();
        }


        recalculateVariablesFlags.or(recalculateVariablesFlagsStartConditionChild);

        if (recalculateVariablesFlagsEndConditionChild != null) {
            recalculateVariablesFlags.or(recalculateVariablesFlagsEndConditionChild);
        }

        if (recalculateVariablesFlags.isSet()) {
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }



    /**
     * Visits both children of a join and then keeps the join, replaces it by one child or by the
     * other join kind, or marks it removed.
     */
    private void visitXJoinOperator(XJoinOperator operator) throws XQueryException {
        // NOTE the right child's recalculateVariablesFlags are cloned and merged
        // (by or) only if both children survive



        operator.getRightChild().accept(this);


        // Saved before clearing because the field is reused for the left child; without the clone,
        // clear() would discard the right child's requests.
        RecalculateVariablesFlags rightRecalculateVariablesFlags = (RecalculateVariablesFlags) recalculateVariablesFlags.clone();

        recalculateVariablesFlags.clear();

        if (substitute != null) {
            //assuming right child will not disappear

            assert ! remove;

            operator.setRightChild(substitute);

            substitute = null;
        } // else: leave the active child as it is


        // A substituted child never reports removal (asserted above), so removeRight is true only
        // for a right child that vanished.
        boolean removeRight = remove;

        remove = false;



        // The right child is visited before the left, and each side's substitute is applied and
        // cleared before the other side is visited, so substitute is always null when accept() is
        // called, as every visit asserts.
        operator.getLeftChild().accept(this);

        if (substitute != null) {
            //assuming left child will not disappear

            assert ! remove;

            operator.setLeftChild(substitute);

            substitute = null;
        } // else: leave the active child as it is


        boolean removeLeft = remove;

        remove = false;



        // remove this join operator if both children disappear

        if (removeLeft && removeRight) {
            // Both sides are gone, so the join itself is reported as removed and the parent must
            // drop it; substitute stays null.
            remove = true;
        } else if (removeLeft) {
            // substitute just the right child

            substitute = operator.getRightChild();

            // Example: a join of A and B with A removed is replaced at the parent by B. The join
            // node disappears, so all variable lists are marked for recalculation; the left
            // child's own flags stay in the field.
            recalculateVariablesFlags.setRecalculateAllVariables();
        } else if (removeRight) {
            // substitute just the left child

            substitute = operator.getLeftChild();

            // Same as above with the sides swapped; the saved right child's flags are not merged
            // here.
            recalculateVariablesFlags.setRecalculateAllVariables();
        } else {
            // remember the right recalculation flags

            recalculateVariablesFlags.or(rightRecalculateVariablesFlags);

            // The following code makes use of the previous recalculation of
            // variables done if any of the children were replaced. We can thus
            // use and create new operators with updated variables, or leave
            // unchanged and call calculateVariable() to get variables
            // recalculated.

            if (recalculateVariablesFlags.isSet()) {
                // a kind 1 join whose right side uses no left variables becomes an XJoin,
                // a kind 5 join whose right side uses left variables becomes an XDJoin

                if (operator.getOperatorKind() == XOperator.XDJOIN && SetUtility.intersectIsEmpty(operator.getAllLeftDeclaredVariables(), operator.getAllRightExternalVariables())) {
                    // Reached only when both children survive and some flag is set. Example: left
                    // declares {$a} and right uses external {$b}; the intersection is empty, so a
                    // kind 1 join becomes an XJoin. The cast requires kind 1 operators to be
                    // XDJoin instances, or a ClassCastException is thrown.
                    substitute = calculateQuantifiers? createXJoinVarQfyCal((XDJoin) operator) : createXJoinVarCal((XDJoin) operator);
                } else if (operator.getOperatorKind() == XOperator.XJOIN && ! SetUtility.intersectIsEmpty(operator.getAllLeftDeclaredVariables(), operator.getAllRightExternalVariables())) {
                    // Mirror case: left declares {$a} and right uses {$a}; the sets meet, so a
                    // kind 5 join becomes an XDJoin. The cast requires kind 5 operators to be
                    // XJoin instances.
                    substitute = calculateQuantifiers? createXDJoinVarQfyCal((XJoin) operator) : createXDJoinVarCal((XJoin) operator);
                } else {
                    // When the kind already fits the dependency between the sides, the join is
                    // kept and only its variable lists are rebuilt.
                    operator.calculateVariables(recalculateVariablesFlags);
                }
            }
        }
    }

    /**
     * Visits the single child and applies its substitute. A removed child is replaced by a dummy
     * so the operator keeps a child, except for kind 19.
     */
    private void visitXUnaryOperator(XUnaryOperator operator) throws XQueryException {
        assert algebra != null;

        assert algebra.getRoot() != null;


        XOperator child = operator.getChild();

        child.accept(this);

        if (substitute != null) {
            //assuming child will not disappear

            assert ! remove;

            operator.setChild(substitute);


            substitute = null;
        } // else: leave the active child as it is

        // For kind 19 the removal is not absorbed: remove stays true on return, so the caller sees
        // this operator as removed.
        if (remove && operator.getOperatorKind() != XOperator.XPROJECT) {
            // remove here means that a dummy operator is necessary to get the
            // new program algebra work, the problem does not concern operators
            // of kind 19 which can handle empty child legally

            XOperator dummy = calculateQuantifiers? AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(varNameGenerator, algebra) : AlgebraUtil.createDummyXLetXEvaluateVarCal(varNameGenerator);

            operator.setChild(dummy);


            remove = false;

            //because variable flags are not recalculated by operator's setChild()

            recalculateVariablesFlags.setRecalculateAllVariables();
        }

        // Recalculation runs only when the child or the dummy replacement asked for it; otherwise
        // the existing variable lists stay.
        if (recalculateVariablesFlags.isSet()) {
            operator.calculateVariables(recalculateVariablesFlags);
        }
    }

    /**
     * Visits all children from last to first, substituting or removing each one, and merges their
     * flags into a new flags object.
     */
    private void visitXMultiAryOperator(XMultiAryOperator operator) throws XQueryException {
        // NOTE the recalculateVariablesFlags of all children are merged (by or)
        // and replace the flags of the caller



        RecalculateVariablesFlags recalculateVariablesFlagsChildren = new RecalculateVariablesFlags();



        for (int i = operator.size() - 1; i >= 0; i--) {
            // traverse backwards so that removing a child does not shift
            // the indices of the children not yet visited

            XOperator child = operator.getChild(i);

            child.accept(this);

            if (substitute != null) {
                assert ! remove;

                operator.setChild(i, substitute);

                substitute = null;
            } // else: leave the active child as it is


            // A removed child is dropped from the operator, so removing every child leaves it with
            // zero children; the removal is not passed on to the caller.
            if (remove) {

                operator.removeChild(i);


                remove = false;
            }



            // Merged for every child, removed or not, then cleared so the next child is visited
            // with empty flags, as its visit asserts.
            recalculateVariablesFlagsChildren.or(recalculateVariablesFlags);

            recalculateVariablesFlags.clear();
        }



        // The field now holds the merged flags of all children. The incoming flags were asserted
        // empty and each child's flags were cleared after merging, so replacing the object loses
        // nothing.
        recalculateVariablesFlags = recalculateVariablesFlagsChildren;

        if (recalculateVariablesFlags.isSet()) {
            // calculate a new variable list for the operator

            operator.calculateVariables(recalculateVariablesFlags);
        }
    }



    private XJoin createXJoinVarQfyCal(XDJoin operator) throws XQueryException {
        // The quantifier variant passes the algebra to the factory, so both the algebra and its
        // root must exist.
        assert algebra != null;

        assert algebra.getRoot() != null;




        XJoin xjoin;

        // The join expression is carried over when present; otherwise the factory without an
        // expression is used.
        if (operator.getExpression() != null) {
            xjoin = AlgebraUtil.createXJoinVarQfyCal(operator.getExpression(), operator.getLeftChild(), operator.getRightChild(), algebra);
        } else {
            xjoin = AlgebraUtil.createXJoinVarQfyCal(operator.getLeftChild(), operator.getRightChild(), algebra);
        }


        // Source info is copied only when present, so a null on the old join leaves the new join's
        // own value.
        SourceInfo sourceInfo = operator.getSourceInfo();

        if (sourceInfo != null) {
            xjoin.setSourceInfo(sourceInfo);
        }


        return xjoin;
    }

    private XJoin createXJoinVarCal(XDJoin operator) throws XQueryException {
        XJoin xjoin;

        if (operator.getExpression() != null) {
            xjoin = AlgebraUtil.createXJoinVarCal(operator.getExpression(), operator.getLeftChild(), operator.getRightChild());
        } else {
            xjoin = AlgebraUtil.createXJoinVarCal(operator.getLeftChild(), operator.getRightChild());
        }


        SourceInfo sourceInfo = operator.getSourceInfo();

        if (sourceInfo != null) {
            xjoin.setSourceInfo(sourceInfo);
        }


        return xjoin;
    }

    private XDJoin createXDJoinVarQfyCal(XJoin operator) throws XQueryException {
        assert algebra != null;

        assert algebra.getRoot() != null;




        XDJoin xdjoin;

        if (operator.getExpression() != null) {
            xdjoin = AlgebraUtil.createXDJoinVarQfyCal(operator.getExpression(), operator.getLeftChild(), operator.getRightChild(), algebra);
        } else {
            xdjoin = AlgebraUtil.createXDJoinVarQfyCal(operator.getLeftChild(), operator.getRightChild(), algebra);
        }


        SourceInfo sourceInfo = operator.getSourceInfo();

        if (sourceInfo != null) {
            xdjoin.setSourceInfo(sourceInfo);
        }


        return xdjoin;
    }

    private XDJoin createXDJoinVarCal(XJoin operator) throws XQueryException {
        XDJoin xdjoin;

        if (operator.getExpression() != null) {
            xdjoin = AlgebraUtil.createXDJoinVarCal(operator.getExpression(), operator.getLeftChild(), operator.getRightChild());
        } else {
            xdjoin = AlgebraUtil.createXDJoinVarCal(operator.getLeftChild(), operator.getRightChild());
        }


        SourceInfo sourceInfo = operator.getSourceInfo();

        if (sourceInfo != null) {
            xdjoin.setSourceInfo(sourceInfo);
        }


        return xdjoin;
    }
}

/*
 * Removes redundant operators from an algebra tree, one kind per call, chosen by an algorithm
 * code. The kinds are XRename over single-valued XReturn pairs, XLet over XUngroup pairs (either
 * those whose ungrouped variable is used once, or every pair not pinned by surrounding operators),
 * and XProject operators without source info. Each kind is handled by a private visitor that walks
 * from the root, swaps or drops nodes through its base visitor's substitute/remove mechanism, and
 * reports whether anything changed. The rule copies that result into the inherited isChanged,
 * isCalculateQuantifiersNeeded and isUpdateStatisticsNeeded flags, and builds a fresh visitor for
 * each pass because the visitors keep per-pass state in fields.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RewriteRemoveOperators extends RewriteRule {
    /**
     * Algorithm codes accepted by rewrite; any other value fails the assertion there, and with
     * assertions off it falls through the switch with no effect.
     */
    public static final int REMOVE_XRETURN_XRENAME = 1;
    public static final int REMOVE_XLET_XUNGROUP_USED_ONCE = 2;
    public static final int REMOVE_XLET_XUNGROUP = 3;
    public static final int REMOVE_XPROJECT = 4;

    public RewriteRemoveOperators() {
    }

    /**
     * Dispatches one removal pass. The used-once XLet/XUngroup pass is skipped when getNrOfUngroup
     * reports none, and the XProject pass is skipped when there is no view list; in those cases
     * the flags keep whatever values they already had.
     */
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert algorithm == REMOVE_XRETURN_XRENAME || algorithm == REMOVE_XLET_XUNGROUP_USED_ONCE ||
               algorithm == REMOVE_XLET_XUNGROUP || algorithm == REMOVE_XPROJECT;

        switch (algorithm) {
        case REMOVE_XRETURN_XRENAME:
            removeXRenameXReturn(algebra);

            break;
        case REMOVE_XLET_XUNGROUP_USED_ONCE:
            if (algebra.getNrOfUngroup() > 0)
                removeXLetXUngroupUsedOnce(algebra);

            break;
        case REMOVE_XLET_XUNGROUP:
            removeXLetXUngroup(algebra);

            break;
        case REMOVE_XPROJECT:
            if (algebra.getAllAlgebraViews() != null)
                removeXProject(algebra);

            break;
        }
    }

    /**
     * When the pass changes the tree, both quantifiers and statistics are marked for
     * recalculation; when it changes nothing, all three flags are set to false.
     */
    private void removeXRenameXReturn(Algebra algebra) throws XQueryException {
        assert algebra != null;

        RewriteRemoveXReturnXRenameVisitor visitor = new RewriteRemoveXReturnXRenameVisitor();
        isChanged = visitor.rewrite(algebra);
        isCalculateQuantifiersNeeded = isChanged;
        isUpdateStatisticsNeeded = isChanged;
    }

    /**
     * First collects a map from each once-used XUngroup source variable to the target of the XLet
     * above it, then renames and removes using that map. With an empty map nothing runs and the
     * flags keep their earlier values. Quantifier recalculation is reported as not needed; the
     * rewriting visitor itself runs with calculateQuantifiers set.
     */
    private void removeXLetXUngroupUsedOnce(Algebra algebra) throws XQueryException {
        assert algebra != null;

        AlgebraGetAllXLetXUngroupUsedOnceVisitor visitor = new AlgebraGetAllXLetXUngroupUsedOnceVisitor();
        HashMap variables = visitor.getAllXLetXUngroupUsedOnce(algebra);
        if (variables.isEmpty() == false) {
            RewriteRemoveXLetXUngroupUsedOnceVisitor visitor2 = new RewriteRemoveXLetXUngroupUsedOnceVisitor();
            visitor2.rewrite(algebra, variables);
            isChanged = visitor2.isChanged;
            isCalculateQuantifiersNeeded = false;
            isUpdateStatisticsNeeded = visitor2.isChanged;
        }
    }

    /**
     * Repeats the pass until one changes nothing, with a new visitor each time so its mapping and
     * protected list start empty. The flags reflect only the first pass, but the loop runs only
     * after that pass changed something, so they are already true.
     */
    private void removeXLetXUngroup(Algebra algebra) throws XQueryException {
        assert algebra != null;

        RewriteRemoveXLetXUngroupVisitor visitor = new RewriteRemoveXLetXUngroupVisitor();
        visitor.rewrite(algebra);
        isChanged = visitor.isChanged;
        isCalculateQuantifiersNeeded = false;
        isUpdateStatisticsNeeded = visitor.isChanged;

        if (isChanged) {
            boolean isRewritten = true;

            // Run again to see if there are new XLets and XUngroups.
            while(isRewritten) {
                visitor = new RewriteRemoveXLetXUngroupVisitor();
                visitor.rewrite(algebra);
                isRewritten = visitor.isChanged;
            }
        }
    }

    /**
     * Removes source-less XProject nodes from a non-view algebra, then calls resetAllAlgebraViews
     * whether or not anything was removed. Only the statistics flag follows the change;
     * isCalculateQuantifiersNeeded is not touched here.
     */
    private void removeXProject(Algebra algebra) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getType() != Algebra.TYPE_VIEW;
        assert algebra.getAllAlgebraViews() != null;
        assert algebra.getAllAlgebraViews().isEmpty() == false;

        RewriteRemoveXProjectVisitor visitor = new RewriteRemoveXProjectVisitor();
        isChanged = visitor.rewrite(algebra);

        isUpdateStatisticsNeeded = isChanged;
        algebra.resetAllAlgebraViews();
    }

    /**
     * Replaces an XRename whose child is an XReturn by that XReturn's child, with the rename
     * applied inside it, when the XReturn's target binds exactly one item. The algebra's used-once
     * variable set is edited in place during the walk.
     */
    private static class RewriteRemoveXReturnXRenameVisitor extends AlgebraPreOrderSubstituteVisitor {
        private Algebra algebra;
        private XOperator root;
        private boolean isChanged;
        private Set allVariablesUsedOnce;

        private boolean rewrite(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAllVariablesUsedOnce() != null;
            assert algebra.getAlgebraPrepareContext() != null;
            assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();

            this.algebra = algebra;
            root = algebra.getRoot();
            isChanged = false;
            allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
            stopAtLabeledSubtree = true;
            root.accept(this);
            assert substitute == null;

            return isChanged;
        }

        public void visit(XRename operator) throws XQueryException {
            super.visit(operator);
            // The pair is merged only outside an XQuantify, and only when the rename has neither a
            // positional variable nor a type declaration; in any of those cases both operators are
            // kept.
            if (operator.getChild().getOperatorKind() == XOperator.XRETURN &&
                operator.isChildOfXQuantify() == false &&
                operator.hasPositionalVariable() == false &&
                operator.hasTypeDeclaration() == false) {
                XReturn xreturn = (XReturn) operator.getChild();
                // An XReturn that sits, through zero or more XSelects, on an XSort is left alone.
                if (isXSort(xreturn) == false) {
                    // The quantifier of the XReturn's target variable, computed from its child,
                    // picks the case: only Quantifier.ONE is merged, so a target that may be empty
                    // or hold several items keeps its XRename and XReturn.
                    XQType xqtype = AlgebraGetXQTypeVariable.getXQTypeVariable(xreturn.getChild(), xreturn.getTargetVariable());
                    int quantifier = xqtype.quantifier();
                    assert Quantifier.debugCheck(quantifier);

                    if (quantifier == Quantifier.ONE) {
                        String sourceVariable = operator.getSourceVariable();
                        String targetVariable = operator.getTargetVariable();

                        // Applies the rename's source and target variables to the XReturn's child;
                        // the operator returned becomes the substitute for this XRename.
                        XOperator child = AlgebraReplaceVariable.replace(xreturn.getChild(), sourceVariable, targetVariable);

                        if (operator.hasTypeDeclaration()) {
                            AlgebraUtil.renameExpressionLocationMapping(algebra, sourceVariable, targetVariable);
                        }

                        // Updates the used-once set for the merge. The source is always dropped,
                        // and the target is dropped only if it was in the set while the source was
                        // not. Example: source $a used several times and target $b used once gives
                        // $b removed; both used once leaves $b in the set; $a used once and $b not
                        // leaves neither in the set.
                        boolean isSourceVariableUsedOnce = allVariablesUsedOnce.contains(sourceVariable);
                        boolean isTargetVariableUsedOnce = allVariablesUsedOnce.contains(targetVariable);
                        allVariablesUsedOnce.remove(sourceVariable);
                        if (isSourceVariableUsedOnce == false && isTargetVariableUsedOnce)
                            allVariablesUsedOnce.remove(targetVariable);

                        // Replace XRename and XReturn by the child of XReturn
                        substitute = child;
                        // Declared variables are flagged for recalculation because the XRename and
                        // XReturn no longer stand between the parent and the child.
                        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();

                        isChanged = true;
                    }
                }
            }
        }

        /**
         * Follows the chain of XSelect children below the XReturn and returns true only if it ends
         * at an XSort; the first operator of any other kind ends the walk with false. Example:
         * XReturn over XSelect over XSort gives true, while XReturn over XSelect over XJoin gives
         * false.
         */
        private boolean isXSort(XReturn operator) {
            assert operator != null;

            boolean isXSort = false;
            boolean loop = true;

            XOperator child = operator.getChild();
            assert child != null;
            while (loop && isXSort == false) {
                switch (child.getOperatorKind()) {
                case XOperator.XSELECT:
                    XSelect xselect = (XSelect) child;
                    child = xselect.getChild();
                    assert child != null;

                    break;
                case XOperator.XSORT:
                    isXSort = true;

                    break;
                default:
                    loop = false;
                }
            }

            return isXSort;
        }
    }

    /**
     * Applies the used-once map. The XLet or XRename that defines an ungrouped source variable is
     * given the XLet/XUngroup target name instead, and the XLet over XUngroup that bound that name
     * is then removed. Example: with $a used once and let $b := ungroup($a), the map holds a to b,
     * so the definition of $a is renamed to $b and the XLet binding $b is dropped.
     */
    private static class RewriteRemoveXLetXUngroupUsedOnceVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
        private XOperator root;
        private HashMap variables;
        /**
         * New target names handed out in this pass. An XLet whose target is in this set is the one
         * to remove, so the renaming node has to be reached before that XLet is checked.
         */
        private Set variablesToRemove;
        private boolean isChanged;

        private XOperator rewrite(Algebra algebra, HashMap variables) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAlgebraPrepareContext() != null;
            assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
            assert variables != null;
            assert variables.isEmpty() == false;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();
            assert remove == false;

            this.algebra = algebra;
            root = algebra.getRoot();
            varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
            this.variables = variables;
            variablesToRemove = new HashSet();
            isChanged = false;
            calculateQuantifiers = true;
            root.accept(this);
            assert substitute == null;

            return root;
        }

        /**
         * Either removes this XLet, because its name was handed to the definition of the ungrouped
         * variable, or, if its own target is a key of the map, renames it and records the new
         * name.
         */
        public void visit(XLet operator) throws XQueryException {
            super.visit(operator);
            String targetVariable = operator.getTargetVariable();
            if (variablesToRemove.contains(targetVariable)) {
                assert operator.getChild().getOperatorKind() == XOperator.XUNGROUP;
                // remove tells the base visitor to drop this operator from the tree.
                remove = true;
            } else {
                if (variables.containsKey(targetVariable)) {
                    String newTargetVariable = (String) variables.get(targetVariable);
                    operator.setTargetVariable(newTargetVariable);
                    // The node's variables are recomputed right after the rename, and all
                    // variables are flagged for recalculation so the new name is seen above it.
                    operator.calculateVariables();
                    // When the XLet has a type declaration, its expression location mapping is
                    // renamed along with it.
                    if (operator.hasTypeDeclaration())
                        AlgebraUtil.renameExpressionLocationMapping(algebra, targetVariable, newTargetVariable);

                    recalculateVariablesFlags.setRecalculateAllVariables();
                    variablesToRemove.add(newTargetVariable);
                    isChanged = true;
                }
            }
        }

        /**
         * An XRename that defines an ungrouped variable is replaced by a new XRename that targets
         * the mapped name, built by createXRenameVarQfyCal; renames under an XQuantify are left
         * unchanged.
         */
        public void visit(XRename operator) throws XQueryException {
            super.visit(operator);
            String targetVariable = operator.getTargetVariable();
            if (operator.isChildOfXQuantify() == false && variables.containsKey(targetVariable)) {
                String newTargetVariable = (String) variables.get(targetVariable);

                XRename xrename = AlgebraUtil.createXRenameVarQfyCal(operator, newTargetVariable, algebra);

                if (operator.hasTypeDeclaration())
                    AlgebraUtil.renameExpressionLocationMapping(algebra, targetVariable, newTargetVariable);

                substitute = xrename;
                recalculateVariablesFlags.setRecalculateAllVariables();
                variablesToRemove.add(newTargetVariable);
                isChanged = true;
            }
        }
    }

    /**
     * Removes each eligible XLet over an XUngroup, records target to source in variables, and
     * substitutes the source for the target in operators visited afterwards that refer to it.
     * Parents list XUngroups that must stay in allXUngroupNotToRemove before their children are
     * visited.
     */
    private static class RewriteRemoveXLetXUngroupVisitor extends AlgebraPreOrderSubstituteRemoveVisitor {
        private HashMap variables;
        private boolean isChanged;
        /**
         * Protected XUngroups. Parents add them (XIf branches, XSequence members, joins with an
         * XDeclare on the left, view-declared XLets), and visit(XUngroup) adds one when its own
         * source was substituted.
         */
        private ArrayList allXUngroupNotToRemove;
        /**
         * Nearest enclosing XReturn during the walk, saved and restored around each XReturn's
         * children.
         */
        private XReturn xreturn;
        /**
         * Last XDeclare visited; it is not cleared when the walk leaves it.
         */
        private XDeclare xdeclare;
        /**
         * Last XProject entered; set before its children are visited and not restored afterwards.
         */
        private XProject xproject;
        private XOperator root;

        private XOperator rewrite(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAlgebraPrepareContext() != null;
            assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
            assert substitute == null;
            assert recalculateVariablesFlags.isEmpty();
            assert remove == false;

            this.algebra = algebra;
            varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
            isChanged = false;
            calculateQuantifiers = true;
            variables = new HashMap();
            allXUngroupNotToRemove = new ArrayList();
            xreturn = null;
            xdeclare = null;
            root = algebra.getRoot();
            root.accept(this);
            assert substitute == null;

            return root;
        }

        public void visit(XDeclare operator) throws XQueryException {
            super.visit(operator);

            xdeclare = operator;
        }

        /**
         * Protects an XLet/XUngroup right child when the left child is an XDeclare. The join
         * expression is detached while super.visit walks the children and reattached afterwards;
         * its variables are then substituted with the mappings collected so far.
         */
        public void visit(XDJoin operator) throws XQueryException {
            if (operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE &&
                AlgebraUtil.isXLetXUngroup(operator.getRightChild()))
                addXUngroupNotToRemove((XLet) operator.getRightChild());

            Expression expression = operator.getExpression();
            if (expression != null)
                operator.setExpression(null);

            super.visit(operator);
            if (expression != null) {
                operator.setExpression(expression);
                replace(operator, operator.getExpressionVariables());
            }
        }

        /**
         * There is no super.visit call here, so only the XEvaluate's own expression variables are
         * substituted.
         */
        public void visit(XEvaluate operator) throws XQueryException {
            replace(operator, operator.getExpressionVariables());
        }

        public void visit(XEvery operator) throws XQueryException {
            super.visit(operator);
            replace(operator, operator.getExpressionVariables());
        }

        public void visit(XFunction operator) throws XQueryException {
            super.visit(operator);
            replace(operator, operator.getExpressionVariables());
        }

        /**
         * A then or else branch that is an XReturn over an XLet over an XUngroup is protected
         * before the branches are visited.
         */
        public void visit(XIf operator) throws XQueryException {
            XOperator thenChild = operator.getThenChild();
            if (AlgebraUtil.isXReturnXLetXUngroup(thenChild))
                addXUngroupNotToRemove((XReturn) thenChild);
            XOperator elseChild = operator.getElseChild();
            if (AlgebraUtil.isXReturnXLetXUngroup(elseChild))
                addXUngroupNotToRemove((XReturn) elseChild);

            super.visit(operator);
            replace(operator, operator.getExpressionVariables());
        }

        public void visit(XJoin operator) throws XQueryException {
            if (operator.getLeftChild().getOperatorKind() == XOperator.XDECLARE &&
                AlgebraUtil.isXLetXUngroup(operator.getRightChild()))
                addXUngroupNotToRemove((XLet) operator.getRightChild());

            Expression expression = operator.getExpression();
            if (expression != null)
                operator.setExpression(null);

            super.visit(operator);
            if (expression != null) {
                operator.setExpression(expression);
                replace(operator, operator.getExpressionVariables());
            }
        }

        /**
         * In a view algebra, an XLet over an XUngroup whose target is declared at the root is
         * protected, so it is not removed.
         */
        public void visit(XLet operator) throws XQueryException {
            if (algebra.getType() == Algebra.TYPE_VIEW &&
                operator.getChild().getOperatorKind() == XOperator.XUNGROUP &&
                root.getAllDeclaredVariables().contains(operator.getTargetVariable()))
                addXUngroupNotToRemove(operator);

            super.visit(operator);

            assert xreturn != null || xproject != null;

            // A candidate for removal is an untyped, non-copy XLet over an XUngroup that is not in
            // the protected list.
            if (operator.hasTypeDeclaration() == false &&
                operator.isCopy() == false &&
                operator.getChild().getOperatorKind() == XOperator.XUNGROUP &&
                allXUngroupNotToRemove.contains(operator.getChild()) == false) {
                XUngroup xungroup = (XUngroup) operator.getChild();
                String targetVariable = operator.getTargetVariable();
                String sourceVariable = xungroup.getSourceVariable();

                // If variable is named.
                if ((xreturn != null &&
                     xreturn.getAllDeclaredVariables().contains(targetVariable) &&
                     xreturn.getAllExternalVariables().contains(sourceVariable)) ||
                    (xproject != null &&
                     xproject.getAllDeclaredVariables().contains(targetVariable) &&
                     xproject.getAllExternalVariables().contains(sourceVariable)) ||
                    (xdeclare != null &&
                     xdeclare.getAllDeclaredVariables().contains(sourceVariable))) {}
                else {
                    variables.put(targetVariable, sourceVariable);

                    // Remove XLet
                    remove = true;

                    isChanged = true;
                    recalculateVariablesFlags.setRecalculateAllVariables();
                }
            } else {
                // A kept XLet still has its source variable substituted, in case it refers to a
                // target removed earlier in this pass.
                Set set = new VarSingleton();
                set.add(operator.getSourceVariable());
                replace(operator, set);
            }
        }

        public void visit(XProject operator) throws XQueryException {
            // xproject is set before the children so their XLets can test it; the project's own
            // variables are substituted after the children.
            xproject = operator;
            super.visit(operator);
            replace(operator, operator.getVariables());
        }

        public void visit(XRename operator) throws XQueryException {
            super.visit(operator);
            Set set = new VarSingleton();
            set.add(operator.getSourceVariable());
            replace(operator, set);
        }

        public void visit(XReturn operator) throws XQueryException {
            // Saves the outer XReturn, makes this one current for the children and restores it
            // afterwards, so the field always names the nearest enclosing XReturn; the target
            // variable is substituted last.
            XReturn xreturn = this.xreturn;
            this.xreturn = operator;
            super.visit(operator);
            this.xreturn = xreturn;

            Set set = new VarSingleton();
            set.add(operator.getTargetVariable());
            replace(operator, set);
        }

        public void visit(XSelect operator) throws XQueryException {
            super.visit(operator);
            replace(operator, operator.getExpressionVariables());
        }

        public void visit(XSequence operator) throws XQueryException {
            // Members that are an XReturn over an XLet over an XUngroup are protected before the
            // sequence is walked.
            Iterator it = operator.iterator();
            while (it.hasNext()) {
                XOperator child = (XOperator) it.next();
                if (AlgebraUtil.isXReturnXLetXUngroup(child))
                    addXUngroupNotToRemove((XReturn) child); }

            super.visit(operator);
        }

        public void visit(XSome operator) throws XQueryException {
            super.visit(operator);
            replace(operator, operator.getExpressionVariables());
        }

        public void visit(XSort operator) throws XQueryException {
            super.visit(operator);
            replace(operator, operator.getExpressionVariables());
        }

        public void visit(XSource operator) throws XQueryException {
            super.visit(operator);
            replace(operator, operator.getAllExternalVariables());
        }

        public void visit(XTag operator) throws XQueryException {
            super.visit(operator);
            replace(operator, operator.getExpressionVariables());
        }

        public void visit(XUngroup operator) throws XQueryException {
            super.visit(operator);
            Set set = new VarSingleton();
            set.add(operator.getSourceVariable());
            // If this XUngroup's source was a removed target and has just been substituted, the
            // XUngroup is protected, so the XLet above it is kept in this pass; the next pass
            // starts with an empty protected list and may remove it.
            boolean isReplaced = replace(operator, set);
            if (isReplaced)
                allXUngroupNotToRemove.add(operator);
        }

        public void visit(XUpdate operator) throws XQueryException {
            super.visit(operator);
            replace(operator, operator.getExpressionVariables());
        }

        /**
         * Applies every mapping whose target is in the given set. For each one, the kind-specific
         * replace rewrites the operator, its variables are recomputed, and all variables are
         * flagged. Returns true if any mapping applied, and false for an empty map or set.
         * Example: with mappings t to s and u to v and a set holding only t, only t is replaced.
         */
        private boolean replace(XOperator operator, Set variables) throws XQueryException {
            assert operator != null;
            assert variables != null;
            assert this.variables != null;

            boolean isReplaced = false;
            if (this.variables.isEmpty() == false && variables.isEmpty() == false) {
                Iterator it = this.variables.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String targetVariable = (String) entry.getKey();
                    String sourceVariable = (String) entry.getValue();
                    if (variables.contains(targetVariable)) {
                        replace(operator, targetVariable, sourceVariable);
                        recalculateVariablesFlags.setRecalculateAllVariables();
                        operator.calculateVariables();
                        isReplaced = true;
                    }
                }
            }

            return isReplaced;
        }

        private void replace(XOperator operator, String targetVariable, String sourceVariable) throws XQueryException {
            assert operator != null;
            assert targetVariable != null;
            assert sourceVariable != null;

            // Dispatches to the AlgebraUtil.replaceVariable overload for the operator's kind;
            // joins and XSelect pass true as the extra argument, and kinds without a case fail the
            // assertion.
            switch (operator.getOperatorKind()) {
            case XOperator.XDJOIN:
                AlgebraUtil.replaceVariable((XDJoin) operator, targetVariable, sourceVariable, true);

                break;
            case XOperator.XEVALUATE:
                AlgebraUtil.replaceVariable((XEvaluate) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XEVERY:
                AlgebraUtil.replaceVariable((XEvery) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XFUNCTION:
                AlgebraUtil.replaceVariable((XFunction) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XIF:
                AlgebraUtil.replaceVariable((XIf) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XJOIN:
                AlgebraUtil.replaceVariable((XJoin) operator, targetVariable, sourceVariable, true);

                break;
            case XOperator.XLET:
                // A kept XLet must not itself define the variable being replaced.
                assert(((XLet) operator).getTargetVariable().compareTo(targetVariable)) != 0;

                AlgebraUtil.replaceVariable((XLet) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XPROJECT:
                AlgebraUtil.replaceVariable((XProject) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XRENAME:
                assert(((XRename) operator).getTargetVariable().compareTo(targetVariable)) != 0;

                AlgebraUtil.replaceVariable((XRename) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XRETURN:
                AlgebraUtil.replaceVariable((XReturn) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XSELECT:
                AlgebraUtil.replaceVariable((XSelect) operator, targetVariable, sourceVariable, true);

                break;
            case XOperator.XSOME:
                AlgebraUtil.replaceVariable((XSome) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XSORT:
                AlgebraUtil.replaceVariable((XSort) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XSOURCE:
                AlgebraUtil.replaceVariable((XSource) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XTAG:
                AlgebraUtil.replaceVariable((XTag) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XUNGROUP:
                AlgebraUtil.replaceVariable((XUngroup) operator, targetVariable, sourceVariable);

                break;
            case XOperator.XUPDATE:
                AlgebraUtil.replaceVariable((XUpdate) operator, targetVariable, sourceVariable);

                break;
            default:
                assert false;
            }
        }

        /**
         * Protects the XUngroup child of the given XLet; the caller must pass an XLet whose child
         * is an XUngroup.
         */
        private void addXUngroupNotToRemove(XLet operator) {
            assert operator != null;
            assert operator.getChild().getOperatorKind() == XOperator.XUNGROUP;

            XUngroup xungroup = (XUngroup) operator.getChild();
            boolean isAdded = allXUngroupNotToRemove.add(xungroup);
            assert isAdded;
        }

        private void addXUngroupNotToRemove(XReturn operator) {
            assert operator != null;
            assert AlgebraUtil.isXLetXUngroup(operator.getChild());

            addXUngroupNotToRemove((XLet) operator.getChild());
        }
    }

    /**
     * Builds a map from an XUngroup's source to its XLet's target, for each untyped non-copy XLet
     * over an XUngroup whose source is in the algebra's used-once set. An XLet whose target equals
     * the target of an XReturn already entered is skipped. XLet/XUngroup pairs on a join's left
     * side or directly under an XReturn are not visited.
     */
    private static class AlgebraGetAllXLetXUngroupUsedOnceVisitor extends AlgebraPreOrderVisitor {
        private XOperator root;
        private HashMap variables;
        private Set allVariablesUsedOnce;
        /**
         * Targets of every XReturn entered so far; it is never cleared during the walk, so it also
         * covers XReturns in earlier subtrees.
         */
        private Set allTargetVariablesXReturn;

        private HashMap getAllXLetXUngroupUsedOnce(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAllVariablesUsedOnce() != null;

            root = algebra.getRoot();
            variables = new HashMap();
            allVariablesUsedOnce = algebra.getAllVariablesUsedOnce();
            allTargetVariablesXReturn = new HashSet();
            root.accept(this);

            return variables;
        }

        /**
         * The left child is skipped when it is an XLet over an XUngroup; the right child is always
         * visited.
         */
        public void visit(XDJoin operator) throws XQueryException {
            XOperator leftChild = operator.getLeftChild();
            if (AlgebraUtil.isXLetXUngroup(leftChild) == false)
                leftChild.accept(this);
            XOperator rightChild = operator.getRightChild();
            rightChild.accept(this);
        }

        public void visit(XJoin operator) throws XQueryException {
            XOperator leftChild = operator.getLeftChild();
            if (AlgebraUtil.isXLetXUngroup(leftChild) == false)
                leftChild.accept(this);
            XOperator rightChild = operator.getRightChild();
            rightChild.accept(this);
        }

        public void visit(XLet operator) throws XQueryException {
            super.visit(operator);

            String targetVariable = operator.getTargetVariable();

            if (allTargetVariablesXReturn.contains(targetVariable) == false &&
                operator.hasTypeDeclaration() == false &&
                operator.isCopy() == false &&
                operator.getChild().getOperatorKind() == XOperator.XUNGROUP) {
                XUngroup xungroup = (XUngroup) operator.getChild();
                String sourceVariable = xungroup.getSourceVariable();
                if (allVariablesUsedOnce.contains(sourceVariable)) {
                    // If a later pair has the same source, it replaces the earlier entry.
                    variables.put(sourceVariable, targetVariable); }
            }
        }

        public void visit(XReturn operator) throws XQueryException {
            String targetVariable = operator.getTargetVariable();
            // The target is recorded before the children are visited, so an XLet below with the
            // same target is excluded; when the child is an XLet over an XUngroup, the children
            // are not visited at all.
            allTargetVariablesXReturn.add(targetVariable);

            XOperator child = operator.getChild();
            if (AlgebraUtil.isXLetXUngroup(child) == false)
                super.visit(operator);
        }
    }

    /**
     * Replaces each XProject that has no source info by its child, after asserting that the
     * project is a link in the algebra. visit(XProject) does not call super.visit, so nothing
     * beneath an XProject is walked.
     */
    private static class RewriteRemoveXProjectVisitor extends AlgebraPreOrderSubstituteVisitor {
        private Algebra algebra;
        private boolean isChanged;

        private boolean rewrite(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getType() != Algebra.TYPE_VIEW;
            assert algebra.getAllAlgebraViews() != null;
            assert algebra.getAllAlgebraViews().isEmpty() == false;

            this.algebra = algebra;
            isChanged = false;
            XOperator root = algebra.getRoot();
            root.accept(this);
            // A substitute left after the walk means the root itself was replaced, so it becomes
            // the new root.
            if (substitute != null)
                algebra.setRoot(substitute);

            return isChanged;
        }

        public void visit(XProject operator) throws XQueryException {
            if (operator.getSourceInfo() == null) {
                assert AlgebraUtil.isLink(algebra, operator);

                // Remove XProject.
                substitute = operator.getChild();
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                isChanged = true;
            }
        }
    }
}

/*
 * Deep-copies an algebra operator tree: clone() runs a visitor that rebuilds each operator
 * bottom-up, cloning its expressions with cloneExpression and copying its variable names and
 * flags. The visitor's clone field is a return slot shared by all visit methods. Each visit
 * expects the slot to be null on entry, clones its children by calling accept on them, reads each
 * child's copy from the slot and clears it before the next child, then leaves its own copy there.
 * Each operator built here gets calculateVariables called only after its child copies are
 * attached.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

/**
 * This class provides services to clone an algebra.
 */
public class AlgebraClone {

    /**
     * Only static use is intended, so no instances are created.
     */
    private AlgebraClone() {
    }

    /**
     * Clones an algebra.
     *
     * @param root An algebra operator object.
     * @return The cloned algebra operator object.
     * @throws XQueryException
     */
    public static XOperator clone(XOperator root)
        throws XQueryException {
        assert (root != null);
        // A fresh visitor for each call means two calls never share the clone slot.
        AlgebraClone.AlgebraCloneVisitor visitor
            = new AlgebraClone.AlgebraCloneVisitor();
        return visitor.clone(root);
    }

    /**
     * Defines a prefix visitor to clone an algebra.
     */
    private static class AlgebraCloneVisitor
        extends AlgebraPreOrderVisitor {

        /**
         * Result slot: null before an operator is visited and that operator's copy afterwards; a
         * parent reads it right after each child's accept call.
         */
        private XOperator clone;

        /**
         * Clones an algebra.
         *
         * @param root An algebra operator object.
         * @return The cloned algebra operator object.
         * @throws XQueryException
         */
        private XOperator clone(XOperator root)
            throws XQueryException {
            assert (root != null);
            // Cleared so that the entry assertion in the root's visit method holds.
            this.clone = null;
            root.accept(this);
            // Checks that the root's visit method actually produced a copy.
            assert (clone != null);
            return this.clone;
        }

        @Override
        public void visit(XDeclare operator)
            throws XQueryException {
            assert (this.clone == null);
            final XDeclare xdeclare = new XDeclare();
            // Each declared variable's VarDecl is cloned and wrapped in a new Var, in the order
            // the variables map's values() yields them.
            final Iterator it = operator.getVariables().values().iterator();
            while (it.hasNext()) {
                final XDeclare.Var var = (XDeclare.Var) it.next();
                final VarDecl varDecl = (VarDecl) var.getVarDecl().cloneExpression();
                xdeclare.addVariable(new XDeclare.Var(varDecl));
            }
            this.clone = xdeclare;
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XDJoin operator)
            throws XQueryException {
            assert (this.clone == null);
            // The left child is cloned before the right one; the slot is cleared between them so
            // the right child's visit starts from null.
            operator.getLeftChild().accept(this);
            final XOperator leftClone = this.clone;
            this.clone = null;
            operator.getRightChild().accept(this);
            final XOperator rightClone = this.clone;
            // A join without a condition uses the two-child constructor, so a null expression is
            // never cloned.
            if (operator.getExpression() != null) {
                final Expression expression
                    = operator.getExpression().cloneExpression();
                this.clone = new XDJoin(expression,
                                        leftClone, rightClone);
            } else {
                this.clone = new XDJoin(leftClone, rightClone);
            }
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XEvaluate operator)
            throws XQueryException {
            assert (this.clone == null);
            // Leaf operator: only the expression and the target variable are copied, and no
            // children are visited.
            final Expression expression
                = operator.getExpression().cloneExpression();
            final String targetVariable = operator.getTargetVariable();
            this.clone = new XEvaluate(expression, targetVariable);
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XEvery operator)
            throws XQueryException {
            assert (this.clone == null);
            final String targetVariable = operator.getTargetVariable();
            final Expression expression
                = operator.getExpression().cloneExpression();
            final XEvery xevery = new XEvery(targetVariable, expression);
            // Children are cloned in iteration order and added in that same order. Clearing the
            // slot after each addChild keeps the next child's entry assertion true, and the
            // quantifier itself replaces the slot's value once the loop ends.
            for (final Iterator it = operator.iterator(); it.hasNext();) {
                final XOperator child = (XOperator) it.next();
                child.accept(this);
                xevery.addChild(this.clone);
                this.clone = null;
            }
            this.clone = xevery;
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XFunction operator)
            throws XQueryException {
            assert (this.clone == null);
            final Expression expression
                = operator.getExpression().cloneExpression();
            // 32 is the expression kind of a function call
            assert (expression.getExpressionKind() == Expression.FUNCTION_CALL);
            final String targetVariable = operator.getTargetVariable();
            // The cast relies on the clone having the function-call kind that the assertion above
            // checks.
            final XFunction xfunction
                = new XFunction((FunctionCall) expression, targetVariable);
            this.clone = xfunction;
            this.clone.calculateVariables();
        }

        public void visit(XIf operator)
            throws XQueryException {
            assert (this.clone == null);
            // The condition is cloned first, then the then branch and the else branch, each passed
            // back through the shared slot.
            final Expression expression
                = operator.getExpression().cloneExpression();
            final String targetVariable = operator.getTargetVariable();
            operator.getThenChild().accept(this);
            final XOperator thenChild = this.clone;
            this.clone = null;
            operator.getElseChild().accept(this);
            final XOperator elseChild = this.clone;
            this.clone
                = new XIf(expression, targetVariable,
                          thenChild, elseChild);
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XJoin operator)
            throws XQueryException {
            assert (this.clone == null);
            operator.getLeftChild().accept(this);
            final XOperator leftClone = this.clone;
            this.clone = null;
            operator.getRightChild().accept(this);
            final XOperator rightClone = this.clone;
            if (operator.getExpression() != null) {
                final Expression expression
                    = operator.getExpression().cloneExpression();
                this.clone = new XJoin(expression,
                                       leftClone, rightClone);
            } else {
                this.clone = new XJoin(leftClone, rightClone);
            }
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XLet operator)
            throws XQueryException {
            assert (this.clone == null);
            // The child is cloned first; the constructor below reads its copy straight from the
            // slot.
            operator.getChild().accept(this);
            final String sourceVariable = operator.getSourceVariable();
            final String targetVariable = operator.getTargetVariable();
            final XLet xlet = new XLet(sourceVariable, targetVariable, clone);
            // Only a true loop-invariant flag is copied; otherwise the copy keeps whatever the
            // constructor sets.
            if (operator.isLoopInvariant()) {
                xlet.setLoopInvariant(true);
            }
            if (operator.hasTypeDeclaration()) {
                // The declared type is cloned as well, so the copy does not share the SequenceType
                // object with the source.
                final SequenceType sequenceType = (SequenceType) operator.getTypeDeclaration().cloneExpression();
                xlet.setTypeDeclaration(sequenceType);
            }
            this.clone = xlet;
            this.clone.calculateVariables();
        }

        public void visit(XOuterJoin operator)
            throws XQueryException {
            assert (false);
        }

        public void visit(XProject operator)
            throws XQueryException {
            assert (false);
        }

        @Override
        public void visit(XRename operator)
            throws XQueryException {
            assert (this.clone == null);
            operator.getChild().accept(this);
            final String sourceVariable = operator.getSourceVariable();
            final String targetVariable = operator.getTargetVariable();
            XRename xrename;
            // The positional-variable constructor is chosen only when the source has one, for
            // example a for clause with an 'at' variable.
            if (!operator.hasPositionalVariable()) {
                xrename = new XRename(sourceVariable, targetVariable, clone);
            } else {
                final String positionalVariable = operator.getPositionalVariable();
                xrename = new XRename(sourceVariable, targetVariable,
                                      positionalVariable,
                                      clone);
            }
            // Marks the copy as a quantifier's child only when the source carries that mark.
            if (operator.isChildOfXQuantify()) {
                xrename.setChildOfXQuantify();
            }
            if (operator.hasTypeDeclaration()) {
                final SequenceType sequenceType = (SequenceType) operator.getTypeDeclaration().cloneExpression();
                xrename.setTypeDeclaration(sequenceType);
            }
            this.clone = xrename;
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XReturn operator)
            throws XQueryException {
            assert (this.clone == null);
            final String targetVariable = operator.getTargetVariable();
            // The target variable is read before the child is visited; the child's copy then comes
            // from the slot.
            operator.getChild().accept(this);
            final XOperator child = this.clone;
            this.clone = new XReturn(targetVariable, child);
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XSelect operator)
            throws XQueryException {
            assert (this.clone == null);
            // The predicate is cloned before the child subtree; the new XSelect wraps both.
            final Expression expression
                = operator.getExpression().cloneExpression();
            operator.getChild().accept(this);
            final XOperator child = this.clone;
            this.clone = new XSelect(expression, child);
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XSequence operator)
            throws XQueryException {
            assert (this.clone == null);
            final String targetVariable = operator.getTargetVariable();
            final XSequence xsequence = new XSequence(targetVariable);
            // The children keep their order: each child's copy is appended and the slot is cleared
            // before the next child.
            for (final Iterator it = operator.iterator(); it.hasNext();) {
                final XOperator child = (XOperator) it.next();
                child.accept(this);
                xsequence.addChild(clone);
                this.clone = null;
            }
            this.clone = xsequence;
            this.clone.calculateVariables();
        }

        public void visit(XSome operator)
            throws XQueryException {
            assert (this.clone == null);
            final String targetVariable = operator.getTargetVariable();
            final Expression expression
                = operator.getExpression().cloneExpression();
            final XSome xsome = new XSome(targetVariable, expression);
            // The same child loop as for XEvery: copies are added in order, and the slot is
            // cleared after each one.
            for (final Iterator it = operator.iterator(); it.hasNext();) {
                final XOperator child = (XOperator) it.next();
                child.accept(this);
                xsome.addChild(this.clone);
                this.clone = null;
            }
            this.clone = xsome;
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XSort operator)
            throws XQueryException {
            assert (this.clone == null);
            final OrderByClause orderByClause
                = (OrderByClause) operator.getExpression().cloneExpression();
            operator.getChild().accept(this);
            final XOperator child = this.clone;
            this.clone = new XSort(orderByClause, child);
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XSource operator)
            throws XQueryException {
            assert (this.clone == null);
            final Expression expression
                = operator.getExpression().cloneExpression();
            final SourceId sourceId = operator.getSourceId();
            // A FLWOR expression goes to the constructor that takes no target variable; any other
            // expression keeps the source's target variable.
            XSource xsource = null;
            // 30 is the expression kind of a FLWOR expression
            if (expression.getExpressionKind() == Expression.FLWOR_EXPR) {
                xsource = new XSource((FLWORExpr) expression, sourceId);
            } else {
                final String targetVariable = operator.getTargetVariable();
                xsource = new XSource(expression, targetVariable, sourceId);
            }
            // When the source has its own static context, a new StaticContext with one new main
            // module is built from the original module's URIs. The original context is not reused.
            if (operator.hasStaticContext()) {
                final ModuleStaticContext mainModule
                    = operator.getMainModule();
                final StaticContext clonedStaticContext
                    = new StaticContext();
                final ModuleStaticContext clonedMainModule
                    = new ModuleStaticContext(mainModule.getModuleURI(),
                                              mainModule.getLocationURI(),
                                              mainModule.getLocationURI());
                clonedStaticContext.addModule(clonedMainModule);
                // Tracks whether the main module declared any variables. For example, a module
                // with two prolog variables adds two cloned VarDecls and sets this to true, while
                // a module with none skips the fixup below.
                boolean isVarDeclCloned = false;
                for (Iterator it = mainModule.getVariables(); it.hasNext();) {
                    final VarDecl varDecl = (VarDecl) it.next();
                    clonedMainModule.
                        addVariable((VarDecl) varDecl.cloneExpression());
                    isVarDeclCloned = true;
                }
                // The context is installed before the fixup, because the fixup reads the prolog
                // variables back through xsource.getStaticContext().
                xsource.setStaticContext(clonedStaticContext, clonedMainModule);
                if (isVarDeclCloned) {
                    // The cloned expression and the copied prolog variables are passed to the
                    // fixup together.
                    ExprFixupVarDecls.
                        fixupVarDecls(expression,
                                      xsource.getStaticContext().getPrologVariables());
                }
            }
            this.clone = xsource;
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XTag operator)
            throws XQueryException {
            assert (this.clone == null);
            // Leaf operator: the target variable and the cloned expression are all that is copied.
            final String targetVariable = operator.getTargetVariable();
            final Expression expression
                = operator.getExpression().cloneExpression();
            this.clone = new XTag(expression, targetVariable);
            this.clone.calculateVariables();
        }

        @Override
        public void visit(XTransform operator)
            throws XQueryException {
            assert (this.clone == null);
            final String targetVariable = operator.getTargetVariable();
            // Three children are cloned in the order variables, modify, return. The slot is
            // cleared after the first two, and the new XTransform replaces the third.
            operator.getVariablesChild().accept(this);
            final XOperator variablesChild = this.clone;
            this.clone = null;
            operator.getModifyChild().accept(this);
            final XOperator modifyChild = this.clone;
            this.clone = null;
            operator.getReturnChild().accept(this);
            final XOperator returnChild = this.clone;
            this.clone
                = new XTransform(targetVariable,
                                 variablesChild, modifyChild, returnChild);
            this.clone.calculateVariables();
        }

        public void visit(XUngroup operator)
            throws XQueryException {
            assert (this.clone == null);
            // Leaf operator built from its two variable names only.
            final String sourceVariable = operator.getSourceVariable();
            final String targetVariable = operator.getTargetVariable();
            this.clone = new XUngroup(sourceVariable, targetVariable);
            this.clone.calculateVariables();
        }

        public void visit(XUpdate operator)
            throws XQueryException {
            assert (this.clone == null);
            // Leaf operator: the expression is cloned and the target variable is copied.
            final String targetVariable = operator.getTargetVariable();
            final Expression expression
                = operator.getExpression().cloneExpression();
            this.clone = new XUpdate(expression, targetVariable);
            this.clone.calculateVariables();
        }

        public void visit(XWindow operator)
            throws XQueryException {
            assert (this.clone == null);
            // The window type and variable names are copied, then the main child and the start
            // condition child are cloned. Each optional start or end item name is set on the copy
            // only when its has-check on the source is true.
            final int type = operator.getType();
            final String targetVariable = operator.getTargetVariable();
            final String sourceVariable = operator.getSourceVariable();
            operator.getChild().accept(this);
            final XOperator child = this.clone;
            // Cleared because the start condition child's visit comes next.
            this.clone = null;
            final XWindow xwindow = new XWindow(type, sourceVariable, targetVariable, child);
            if (operator.hasTypeDeclaration()) {
                final SequenceType sequenceType = (SequenceType) operator.getTypeDeclaration().cloneExpression();
                xwindow.setTypeDeclaration(sequenceType);
            }
            // The start condition child is visited without a presence check, unlike the guarded
            // end condition below.
            operator.getStartConditionChild().accept(this);
            final XOperator startConditionChild = this.clone;
            this.clone = null;
            xwindow.setStartConditionChild(startConditionChild);
            if (operator.hasStartItem()) {
                final String startItem = operator.getStartItem();
                xwindow.setStartItem(startItem);
            }
            if (operator.hasStartItemPosition()) {
                final String startItemPosition = operator.getStartItemPosition();
                xwindow.setStartItemPosition(startItemPosition);
            }
            if (operator.hasStartNextItem()) {
                final String startNextItem = operator.getStartNextItem();
                xwindow.setStartNextItem(startNextItem);
            }
            if (operator.hasStartPreviousItem()) {
                final String startPreviousItem = operator.getStartPreviousItem();
                xwindow.setStartPreviousItem(startPreviousItem);
            }
            // The end condition is optional; when present it is cloned and the slot is cleared
            // like the others.
            if (operator.hasEndConditionChild()) {
                operator.getEndConditionChild().accept(this);
                final XOperator endConditionChild = this.clone;
                this.clone = null;
                xwindow.setEndConditionChild(endConditionChild);
            }
            if (operator.hasEndItem()) {
                final String endItem = operator.getEndItem();
                xwindow.setEndItem(endItem);
            }
            if (operator.hasEndItemPosition()) {
                final String endItemPosition = operator.getEndItemPosition();
                xwindow.setEndItemPosition(endItemPosition);
            }
            if (operator.hasEndNextItem()) {
                final String endNextItem = operator.getEndNextItem();
                xwindow.setEndNextItem(endNextItem);
            }
            if (operator.hasEndPreviousItem()) {
                final String endPreviousItem = operator.getEndPreviousItem();
                xwindow.setEndPreviousItem(endPreviousItem);
            }
            this.clone = xwindow;
            this.clone.calculateVariables();
        }

    }

    /**
     * Defines a filter that accepts everything except variables.
     */
    private static class MergeFilter
        extends StaticContext.TrueFilter {

        static final MergeFilter Singleton
            = new MergeFilter();

        /**
         * Accepts variables or not.
         *
         * @return true: accept; false: don't accept
         * @throws XQueryException
         */
        public boolean acceptVariables()
            throws XQueryException {
            return false;
        }
    }

}

/*
 * Finds XLet operators whose bound value acts as a predicate, using a pre-order visitor with two
 * pieces of shared state: the operator whose visit last set previous, and an isPredicate flag. The
 * flag goes up when an XEvaluate over a path expression with one external variable, or an
 * XUngroup, reads a single-use variable bound by that previous XLet or XRename. An XReturn keeps
 * the flag only over a suitable XSelect. An XLet without type declaration or copy, whose child is
 * an XReturn, then records itself and clears the flag. Many other operator kinds clear the flag
 * outright.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Set;

/**
 * Class <code>AlgebraGetAllPredicates</code> determines what operators
 * of an algebra represent predicates.
 * <p>
 */
public class AlgebraGetAllPredicates
{
    /**
     * Returns the <code>XLet</code> operators that represent predicates.
     *
     * @param   root root of algebraic operators to consider
     * @param   allVariablesUsedOnce set of all variables with cardinality one
     * @return  unsorted list of predicates
     * @throws  XQueryException when an error condition is raised
     */
    public static ArrayList getAllPredicates(XOperator root, Set allVariablesUsedOnce)
        throws XQueryException
    {
        assert  root != null;
        assert  allVariablesUsedOnce != null;
        // Only variables in this non-empty set of single-use names can trigger a predicate.
        assert  !allVariablesUsedOnce.isEmpty();

        AlgebraGetAllPredicatesVisitor agpv =
            new AlgebraGetAllPredicatesVisitor();

        // A new visitor per call keeps the flag and previous from leaking between calls.
        return  agpv.getAllPredicates(root, allVariablesUsedOnce);
    }

    //
    // Private class
    //
    private static class AlgebraGetAllPredicatesVisitor
        extends AlgebraPreOrderVisitor
    {
        private ArrayList   allPredicates;
        /**
         * Raised by an evaluate or ungroup step, lowered by operators that break the pattern; it
         * survives across visits until an XLet records itself or something clears it.
         */
        private boolean     isPredicate;
        /**
         * Most overrides set this when they finish, so isTargetPrevious judges a variable read
         * against the operator handled just before.
         */
        private XOperator   previous;
        private Set         allVariablesUsedOnce;

        private ArrayList getAllPredicates(XOperator root,
                                           Set allVariablesUsedOnce) throws XQueryException
        {
            assert  root != null;
            assert  allVariablesUsedOnce != null;
            assert  !allVariablesUsedOnce.isEmpty();

            // All state is reset before traversal, so the result reflects only this root.
            isPredicate = false;
            allPredicates = new ArrayList();
            previous = null;
            this.allVariablesUsedOnce = allVariablesUsedOnce;

            root.accept(this);

            return  allPredicates;
        }

        public void visit(XDeclare operator) throws XQueryException
        {
            super.visit(operator);

            previous = operator;
        }

        public void visit(XDJoin operator) throws XQueryException
        {
            // Joins are expected to carry no expression here; their subtrees are visited, and the
            // flag is cleared afterwards so nothing raised inside a join reaches an enclosing
            // XLet.
            assert  operator.getExpression() == null;

            super.visit(operator);

            isPredicate = false;
        }

        public void visit(XEvaluate operator) throws XQueryException
        {
            // Children are not visited. The first expression variable is taken as the one read;
            // e.g. for $v/a/b with $v its sole external variable, if $v is used once and previous
            // is an untyped XLet or XRename binding $v, the flag goes up.
            Expression expression = operator.getExpression();
            if (expression.getExpressionKind() == Expression.PATH_EXPR
                && operator.getAllExternalVariables().size() == 1)
            {
                String  variable = (String) operator.getExpressionVariables().iterator().next();
                if (allVariablesUsedOnce.contains(variable))
                {
                    if (isTargetPrevious(variable))
                    {
                        isPredicate = true;
                    }
                }
            }
            previous = operator;
        }

        public void visit(XEvery operator) throws XQueryException
        {
            super.visit(operator);

            isPredicate = false;
            previous = operator;
        }

        public void visit(XFunction operator) throws XQueryException
        {
            isPredicate = false;
            previous = operator;
        }

        public void visit(XIf operator) throws XQueryException
        {
            // Both branches are visited explicitly rather than through super.visit, and previous
            // is set to the XIf before each so both see the same predecessor; the flag is cleared
            // after both.
            previous = operator;
            operator.getThenChild().accept(this);
            previous = operator;
            operator.getElseChild().accept(this);

            isPredicate = false;
        }

        public void visit(XJoin operator) throws XQueryException
        {
            assert  operator.getExpression() == null;

            super.visit(operator);

            isPredicate = false;
        }

        public void visit(XLet operator) throws XQueryException
        {
            super.visit(operator);

            // A typed or copying XLet never qualifies. Otherwise it is recorded only when its
            // child is an XReturn, and recording clears the flag; with another child kind, a
            // raised flag stays up for later operators.
            if (!isPredicate || operator.hasTypeDeclaration() || operator.isCopy())
            {
                isPredicate = false;
            }
            else
            {
                if (operator.getChild().getOperatorKind()
                    == XOperator.XRETURN)
                {
                    allPredicates.add(operator);
                    isPredicate = false;
                }
            }

            previous = operator;
        }

        public void visit(XProject operator) throws XQueryException
        {
            assert  false;
        }

        public void visit(XRename operator) throws XQueryException
        {
            super.visit(operator);

            // A typed rename ends any pending predicate.
            if (operator.hasTypeDeclaration())
            {
                isPredicate = false;
            }
            previous = operator;
        }

        public void visit(XReturn operator) throws XQueryException
        {
            super.visit(operator);

            // A raised flag survives only if the child is an XSelect declaring exactly one
            // variable, and the return does not list its target among its external variables; the
            // assertion then expects that variable to be the target. In every other case the flag
            // drops.
            if (isPredicate)
            {
                if (operator.getChild().getOperatorKind() ==
                    XOperator.XSELECT
                    && isNoProjectionNoExtVar(operator))
                {
                    assert operator.getChild().getAllDeclaredVariables().contains(
                        operator.getTargetVariable());
                }
                else
                {
                    isPredicate = false;
                }
            }
            previous = operator;
        }

        public void visit(XSelect operator) throws XQueryException
        {
            super.visit(operator);
            previous = operator;
        }

        public void visit(XSequence operator) throws XQueryException
        {
            super.visit(operator);

            isPredicate = false;
            previous = operator;
        }

        public void visit(XSome operator) throws XQueryException
        {
            super.visit(operator);

            isPredicate = false;
            previous = operator;
        }

        public void visit(XSort operator) throws XQueryException
        {
            super.visit(operator);

            isPredicate = false;
            previous = operator;
        }

        public void visit(XSource operator) throws XQueryException
        {
            // Like XFunction, XTag and XUpdate, a source clears the flag without visiting its
            // children.
            isPredicate = false;
            previous = operator;
        }

        public void visit(XTag operator) throws XQueryException
        {
            isPredicate = false;
            previous = operator;
        }

        public void visit(XTransform operator) throws XQueryException
        {
            super.visit(operator);

            isPredicate = false;
            previous = operator;
        }

        public void visit(XUngroup operator) throws XQueryException
        {
            // Same test as for XEvaluate, applied to the ungroup's source variable, again without
            // visiting children.
            String  sourceVariable = operator.getSourceVariable();
            if (allVariablesUsedOnce.contains(sourceVariable))
            {
                if (isTargetPrevious(sourceVariable))
                {
                    isPredicate =true;
                }
            }
            previous = operator;
        }

        public void visit(XUpdate operator) throws XQueryException
        {
            isPredicate = false;
            previous = operator;
        }

        /**
         * True only when previous is an XLet without type declaration, or an XRename without type
         * declaration or positional variable, whose target matches by String.compareTo. Any other
         * predecessor gives false. previous must not be null, so a reading operator reached before
         * any operator has set it fails the assertion.
         */
        private boolean isTargetPrevious(String variable)
        {
            assert  variable != null;
            assert  previous != null;

            if (AlgebraUtil.isXLetWithoutTypeDecl(previous))
            {
                XLet me = (XLet) previous;
                if (me.getTargetVariable().compareTo(variable) == 0)
                {
                    return  true;
                }
            }
            else
            {
                if (AlgebraUtil.isXRenameNoTypeDeclNoPosVar(previous))
                {
                    XRename me = (XRename) previous;
                    if (me.getTargetVariable().compareTo(variable) == 0)
                    {
                        return  true;
                    }
                }
            }

            return  false;
        }

        /**
         * E.g. a child declaring only {$x}, with $x absent from the return's external variables,
         * gives true; a child declaring {$x, $y} gives false.
         */
        private boolean isNoProjectionNoExtVar(XReturn operator)
        {
            assert  operator != null;

            String  targetVariable = operator.getTargetVariable();

            if (operator.getChild().getAllDeclaredVariables().size() == 1
                && !operator.getAllExternalVariables().contains(targetVariable))
            {
                return  true;
            }

            return  false;
        }
    }
}

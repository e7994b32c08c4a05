package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * Class <code>AlgebraGetAllLoopInvariant</code> determines what logical algebraic operators
 * are loop invariant.
 * <p>
 */
public class AlgebraGetAllLoopInvariant
{
    /**
     * Returns the set of target variables of all loop invariant
     * <code>XLet</code> operators of an algebra.
     *
     * @param   algebra the algebra to consider
     * @param   stopAtLabeledSubtree whether the traversal stops
     *          at labeled subtrees
     * @return  set of target variables of all loop invariant operators
     * @throws  XQueryException when an error condition is raised
     */
    public static Set getAllLoopInvariant(Algebra algebra, boolean stopAtLabeledSubtree)
    		throws XQueryException
    {
        // Each call uses a new visitor and returns a new set.
        assert  algebra != null;
        AlgebraGetAllLoopInvariantVisitor agliv =
            new AlgebraGetAllLoopInvariantVisitor();

        return  agliv.getAllLoopInvariant(algebra, stopAtLabeledSubtree);
    }

    //
    // Private class
    //
    private static class AlgebraGetAllLoopInvariantVisitor
        extends AlgebraPreOrderVisitor
    {
        private Set allLoopInvariant;

        private Set getAllLoopInvariant(Algebra algebra, boolean stopAtLabeledSubtree)
         throws XQueryException
        {
            assert  algebra != null;
            assert  algebra.getRoot() != null;

            allLoopInvariant = new HashSet();
            // The flag must be set before the traversal starts so that it already applies at the
            // root.
            this.stopAtLabeledSubtree = stopAtLabeledSubtree;

            XOperator root = algebra.getRoot();
            root.accept(this);

            return  allLoopInvariant;
        }

        /**
         * Only XLet operators are checked, and the set holds their target variable names, not the
         * operators.
         */
        public void visit(XLet operator) throws XQueryException
        {
            super.visit(operator);
            if (operator.isLoopInvariant())
            {
                allLoopInvariant.add(operator.getTargetVariable());
            }
        }
    }
}

/*
 * Gathers into one set the names of variables declared anywhere in an algebra tree, using a
 * pre-order visitor. Most visited operator kinds add their single target variable once the
 * inherited visit returns. XRename also adds its positional variable when it has one, and XSource
 * and XWindow merge every variable they report declaring. The static method makes a new visitor
 * for each call, and the visitor starts a new set each time before returning it.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * Class <code>AlgebraGetAllDeclaredVariables</code> returns all declared variables
 * of an algebra. A declared variable is part of the context after the evaluation of
 * a corresponding algebraic operator.
 * <p>
 */
public class AlgebraGetAllDeclaredVariables
{
    //
    // Private constructor
    //
    private AlgebraGetAllDeclaredVariables()
    {
        // Private, so the class is used only through its static method.
        super();
    }

    /**
     * Returns all declared variables of the algebra that has the
     * specified <code>root</code> operator as its root.
     *
     * @param   root root algebra operator 
     * @return  declared variables
     * @throws  XQueryException when an error condition is raised
     */
    public static Set getAllDeclaredVariables(XOperator root)
        throws XQueryException
    {
        assert  root != null;

        AlgebraGetAllDeclaredVariablesVisitor agadv =
            new AlgebraGetAllDeclaredVariablesVisitor();

        // A new visitor per call means no set is shared between callers.
        return  agadv.getAllDeclaredVariables(root);
    }

    //
    // Private class
    //
    private static class AlgebraGetAllDeclaredVariablesVisitor
        extends AlgebraPreOrderVisitor
    {
        /**
         * Replaced by a new HashSet at the start of each collection, so a set returned earlier is
         * not changed by a later call.
         */
        private Set allDeclaredVariables;

        private Set getAllDeclaredVariables(XOperator root)
            throws XQueryException
        {
            assert  root != null;

            allDeclaredVariables = new HashSet();
            root.accept(this);

            // At least one declared variable is expected; a tree declaring none fails this
            // assertion when assertions are enabled.
            assert  !allDeclaredVariables.isEmpty();

            return  allDeclaredVariables;
        }

        public void visit(XEvaluate operator) throws XQueryException
        {
            super.visit(operator);

            // Operator kinds with no override in this class add nothing of their own to the set.
            allDeclaredVariables.add(operator.getTargetVariable());
        }

        public void visit(XEvery operator) throws XQueryException
        {
            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
        }

        public void visit(XFunction operator) throws XQueryException
        {
            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
        }

        public void visit(XIf operator) throws XQueryException
        {
            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
        }

        public void visit(XLet operator) throws XQueryException
        {
            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
        }

        public void visit(XRename operator) throws XQueryException
        {
            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
            // The positional variable is added only when present: a rename with target $x and
            // positional $i adds both, one without adds just $x.
            if (operator.hasPositionalVariable())
            {
                allDeclaredVariables.add(operator.getPositionalVariable());
            }
        }

        public void visit(XSequence operator) throws XQueryException
        {
            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
        }

        public void visit(XSome operator) throws XQueryException
        {
            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
        }

        public void visit(XSource operator) throws XQueryException
        {
            super.visit(operator);

            // A source may declare several variables, so its whole declared set is merged rather
            // than a single target.
            allDeclaredVariables.addAll(operator.getAllDeclaredVariables());
        }

        public void visit(XTag operator) throws XQueryException
        {
            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
        }

        public void visit(XTransform operator) throws XQueryException
        {
            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
        }

        @Override
        public void visit(XUngroup operator) throws XQueryException {

            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
        }

        public void visit(XUpdate operator) throws XQueryException
        {
            super.visit(operator);

            allDeclaredVariables.add(operator.getTargetVariable());
        }

        public void visit(XWindow operator) throws XQueryException {
            super.visit(operator);
            // Like sources, windows contribute their full declared set.
            allDeclaredVariables.addAll(operator.getAllDeclaredVariables());
        }
    }
}

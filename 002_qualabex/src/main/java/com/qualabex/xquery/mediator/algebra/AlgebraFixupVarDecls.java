/*
 * Walks an algebra tree with a pre-order visitor and links each operator expression's variable
 * references to declarations through ExprFixupVarDecls. For most operators with an expression, the
 * visible variable names are turned into synthetic prolog VarDecls that carry only a name. These
 * names are the operator's declared and/or external variables, plus, for XEvery and XSome, the
 * variables declared by each child. XSource operators that have their own static context are
 * handled differently: each prolog variable initialiser and user function body gets unique
 * variable names first, then is resolved against real prolog and parameter declarations.
 * fixupVarDecls is the entry point, and the visitor holds the name generator taken from the
 * prepare context.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.UniqueVariableNameVisitor;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AlgebraFixupVarDecls
{
    /**
     * Each call builds a new visitor, so no state carries over between algebras; the prepare
     * context must already hold a static context and an algebra variable name generator, as the
     * constructor asserts.
     */
    public static void fixupVarDecls(AlgebraPrepareContext prepContext,
                                     Algebra algebra) throws XQueryException
    {
        assert  prepContext != null;
        assert  algebra != null;

        AlgebraFixupVarDeclsVisitor algebraFixupVarDeclsVisitor =
            new AlgebraFixupVarDeclsVisitor(prepContext);

        // Traversal starts at the root; each override decides whether the operator's children are
        // visited before or after its own expression is resolved.
        algebra.getRoot().accept(algebraFixupVarDeclsVisitor);
    }

    private static class AlgebraFixupVarDeclsVisitor extends
        AlgebraPreOrderVisitor
    {
        protected final StaticContext staticContext;

        /**
         * Handed to UniqueVariableNameVisitor in ensureUniqueVariables, so renamed variables in
         * prolog initialisers and function bodies draw names from the algebra's shared generator.
         */
        protected final VarNameGenerator varNameGenerator;

        public AlgebraFixupVarDeclsVisitor(AlgebraPrepareContext prepContext)
        {
            super();

            assert  prepContext != null;
            assert  prepContext.getStaticContext() != null;
            assert  prepContext.getAlgebraVarNameGenerator() != null;

            this.staticContext = prepContext.getStaticContext();
            this.varNameGenerator = prepContext.getAlgebraVarNameGenerator();
        }

        public void visit(XDJoin operator) throws XQueryException
        {
            // Children are handled first, then the join expression is resolved against the union
            // of the names the operator declares and those it receives from outside.
            super.visit(operator);

            fixupWithDummyVarDecls(operator.getExpression(),
                union(operator.getAllDeclaredVariables(),
                operator.getAllExternalVariables()).iterator());
        }

        public void visit(XEvery operator) throws XQueryException
        {
            super.visit(operator);

            Set allDeclaredVariables = union(operator.getAllDeclaredVariables(),
                operator.getAllExternalVariables());

            // Unlike joins, the quantifier expression also sees each child's declared variables,
            // gathered by repeated union; e.g. declared {$a}, external {$b}, children declaring
            // {$c} and {$d} give {$a, $b, $c, $d}.
            Iterator operatorChildren = operator.iterator();
            while (operatorChildren.hasNext())
            {
                XOperator child = (XOperator) operatorChildren.next();
                allDeclaredVariables = union(allDeclaredVariables,
                    child.getAllDeclaredVariables());
            }
            fixupWithDummyVarDecls(operator.getExpression(),
                allDeclaredVariables.iterator());
        }

        public void visit(XIf operator) throws XQueryException
        {
            // The reverse of most visits: the condition is resolved before descending into the
            // children, and only against external variables.
            fixupWithDummyVarDecls(operator.getExpression(),
                operator.getAllExternalVariables().iterator());

            super.visit(operator);
        }

        public void visit(XJoin operator) throws XQueryException
        {
            super.visit(operator);

            fixupWithDummyVarDecls(operator.getExpression(),
                union(operator.getAllDeclaredVariables(),
                operator.getAllExternalVariables()).iterator());
        }

        public void visit(XOuterJoin operator) throws XQueryException
        {
            assert  false;
        }

        public void visit(XProject operator) throws XQueryException
        {
            super.visit(operator);
        }

        public void visit(XReturn operator) throws XQueryException
        {
            super.visit(operator);
        }

        public void visit(XSelect operator) throws XQueryException
        {
            super.visit(operator);

            fixupWithDummyVarDecls(operator.getExpression(),
                union(operator.getAllDeclaredVariables(),
                operator.getAllExternalVariables()).iterator());
        }

        public void visit(XSome operator) throws XQueryException
        {
            super.visit(operator);

            Set allDeclaredVariables = union(operator.getAllDeclaredVariables(),
                operator.getAllExternalVariables());

            Iterator operatorChildren = operator.iterator();
            while (operatorChildren.hasNext())
            {
                XOperator child = (XOperator) operatorChildren.next();
                allDeclaredVariables = union(allDeclaredVariables,
                    child.getAllDeclaredVariables());
            }
            fixupWithDummyVarDecls(operator.getExpression(),
                allDeclaredVariables.iterator());
        }

        public void visit(XSort operator) throws XQueryException
        {
            super.visit(operator);

            fixupWithDummyVarDecls(operator.getExpression(),
                union(operator.getAllDeclaredVariables(),
                operator.getAllExternalVariables()).iterator());
        }

        public void visit(XEvaluate operator) throws XQueryException
        {
            super.visit(operator);

            // Only external variables are offered here, so the operator's own declared variables
            // are not visible to its expression.
            fixupWithDummyVarDecls(operator.getExpression(),
                operator.getAllExternalVariables().iterator());
        }

        public void visit(XFunction operator) throws XQueryException
        {
            super.visit(operator);

            fixupWithDummyVarDecls(operator.getExpression(),
                operator.getAllExternalVariables().iterator());
        }

        public void visit(XSource operator) throws XQueryException
        {
            super.visit(operator);

            // Only a source with its own static context has prolog variables and functions to
            // resolve; every source, with or without one, still reaches AlgebraUtil.fixVarDecls at
            // the end.
            if (operator.hasStaticContext())
            {
                StaticContext opStaticContext = operator.getStaticContext();

                Iterator it = opStaticContext.getPrologVariables();
                while (it.hasNext())
                {
                    VarDecl  varDecl = (VarDecl) it.next();
                    // External prolog variables are skipped; every other initialiser is renamed
                    // and then resolved against the complete prolog variable list, which includes
                    // the variable being declared.
                    if (varDecl.isExternal())
                    {
                        continue;
                    }
                    ensureUniqueVariables(varDecl.getExpression());
                    ExprFixupVarDecls.fixupVarDecls(
                        varDecl.getExpression(),
                        opStaticContext.getPrologVariables());
                }

                it = opStaticContext.getUserDefinedFunctions();
                while (it.hasNext())
                {
                    FunctionDecl  functionDecl = (FunctionDecl) it.next();
                    // External and pass-through functions are skipped; each other body is resolved
                    // against all prolog variables plus that function's parameter declarations, as
                    // assembled by getAllExtVarDecl.
                    if (functionDecl.isExternal() || functionDecl.isPassThrough())
                    {
                        continue;
                    }
                    ensureUniqueVariables(functionDecl.getBody());
                    ExprFixupVarDecls.fixupVarDecls(
                        functionDecl.getBody(),
                        getAllExtVarDecl(functionDecl, opStaticContext));
                }
            }

            AlgebraUtil.fixVarDecls(operator);
        }

        public void visit(XTag operator) throws XQueryException
        {
            super.visit(operator);

            fixupWithDummyVarDecls(operator.getExpression(),
                operator.getAllExternalVariables().iterator());
        }

        /**
         * Returns at once when the operator has no expression. Otherwise each name from the
         * iterator, cast to String, becomes a new PROLOG VarDecl named by a QName of that string.
         * ExprFixupVarDecls then resolves the expression against these declarations. An empty
         * iterator still runs the fixup, with an empty declaration list.
         */
        protected void fixupWithDummyVarDecls(Expression expression, Iterator externalVars)
            throws XQueryException
        {
            if (expression == null)
            {
                return;
            }

            List vardecls = new ArrayList();
            while (externalVars.hasNext())
            {
                String extVar =(String) externalVars.next();
                vardecls.add(new VarDecl(VarDecl.PROLOG,
                    new QName(extVar)));
            }

            Iterator iter = vardecls.iterator();
            ExprFixupVarDecls.fixupVarDecls(expression, iter);
        }

        /**
         * Copies the first set before adding the second, so neither argument is changed;
         * duplicates collapse, e.g. {$a, $b} and {$b, $c} give {$a, $b, $c}.
         */
        protected Set union(Set __this, Set that)
        {
            Set  result = new HashSet(__this);
            result.addAll(that);

            return result;
        }

        /**
         * Acts only on a for-return FLWOR as judged by ExprUtil.isForReturnFLWOR; any other
         * expression is left as it is. Renaming runs on the expression returned by
         * removeRedundantFLWOR, which is held only in the local variable here.
         */
        protected void ensureUniqueVariables(Expression expr) throws XQueryException
        {
            assert  expr != null;

            if (!ExprUtil.isForReturnFLWOR(expr))
            {
                return;
            }
            expr = ExprUtil.removeRedundantFLWOR((FLWORExpr) expr);

            UniqueVariableNameVisitor uniqueVariableNameVisitor =
                new UniqueVariableNameVisitor();
            // A fresh VariableContext starts the renaming with no names bound, and new names come
            // from the shared varNameGenerator.
            uniqueVariableNameVisitor.makeUniqueVariables(
                expr, new VariableContext(), varNameGenerator);
        }

        /**
         * Builds the declaration list for a function body: all prolog variable declarations first,
         * then, in parameter order, the VarDecl already linked to each parameter's QName. The
         * assertion requires every parameter name to be linked before this runs.
         */
        protected Iterator getAllExtVarDecl(FunctionDecl funDecl,
            StaticContext opStaticContext)
        {
            assert  funDecl != null;
            assert  opStaticContext != null;

            ArrayList  allExtVarDecl = new ArrayList();

            for (Iterator it = opStaticContext.getPrologVariables() ; it.hasNext() ; )
            {
                allExtVarDecl.add(it.next());
            }

            ExpressionListIterator it = funDecl.getParameters().listIterator();
            while (it.hasNext())
            {
                Param param  = (Param) it.next();
                
                assert  param.getName().getVariableDeclaration() != null;
                allExtVarDecl.add(param.getName().getVariableDeclaration());
            }

            return allExtVarDecl.iterator();
        }
    }
}

/*
 * Fills the static context of every XSource in the main algebra and adds to each source's main
 * module the external user-defined functions that source supports. The visitor mutates sources
 * only; the root operator is returned unchanged.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.util.XQueryException;

import java.util.Iterator;

public class RewriteFillStaticContext extends RewriteRule {

    public RewriteFillStaticContext() {
    }

    @Override
    public void rewrite(
            Algebra algebra,
            int algorithm)
            throws XQueryException {
        assert (algebra != null);
        // Only the single main algebra is handled, and pass-through function declarations must not
        // be present.
        assert (algebra.getName() == ":main:");
        assert (algebra.getRoot() != null);
        assert (algebra.getAlgebraPrepareContext() != null);
        assert (algebra.getAlgebraPrepareContext().getNrOfAlgebras() == 1);
        assert (algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
        assert (algebra.getAlgebraPrepareContext().getStaticContext() != null);
        assert (algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
        assert (!AlgebraUtil.isPassThroughFunctionDecl(algebra.getAlgebraPrepareContext()));
        assert (algorithm == 0);

        AlgebraPrepareContext algebraPrepareContext
                = algebra.getAlgebraPrepareContext();

        XOperator root = algebra.getRoot();

        // fill all static contexts with static context
        RewriteFillStaticContextVisitor visitor
                = new RewriteFillStaticContextVisitor(algebraPrepareContext);
        // The visitor changes sources in place, so the returned root is the same operator.
        root = visitor.rewrite(root);
        // isChanged becomes true as soon as any XSource is visited.
        isChanged = visitor.isChanged;
        isCalculateQuantifiersNeeded = false;
    }

    /**
     * Pre-order visitor that acts only on XSource operators and shares one prepare context among
     * them.
     */
    private static class RewriteFillStaticContextVisitor extends AlgebraPreOrderVisitor {

        private AlgebraPrepareContext algebraPrepareContext;
        private boolean isChanged;

        private RewriteFillStaticContextVisitor(AlgebraPrepareContext algebraPrepareContext) {
            assert (algebraPrepareContext != null);
            this.algebraPrepareContext = algebraPrepareContext;
        }

        private XOperator rewrite(XOperator root) throws XQueryException {
            assert (root != null);

            // initialise
            this.isChanged = false;

            // fill the static context of all sources
            root.accept(this);

            return root;
        }

        // visit XSource
        @Override
        public void visit(XSource operator) throws XQueryException {
            // The source's static context is filled before it is checked which functions it
            // supports.
            operator.fillStaticContext(this.algebraPrepareContext);

            // Check whether functions are supported by the source.
            SourceId sourceId = operator.getSourceId();
            // Every user-defined function in the static context is tested against this source, so
            // one function may be added to several sources.
            for (Iterator iter = algebraPrepareContext.getStaticContext().getUserDefinedFunctions();
                 iter.hasNext();) {
                FunctionDecl decl = (FunctionDecl) iter.next();
                // All user-defined functions here are expected to be external declarations.
                assert (decl.isExternal());
                if (SourceId.supports(sourceId, decl, algebraPrepareContext)) {
                    // Add supported function to the source's main module.
                    operator.getMainModule().addFunction(decl);
                }
            }
            // Set for every visited source, even when none of its functions were supported.
            this.isChanged = true;
        }
    }
}

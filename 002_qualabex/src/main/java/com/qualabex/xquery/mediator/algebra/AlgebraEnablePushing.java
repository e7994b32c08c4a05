/*
 * Turns source-side pushing back on in an algebra. One of three algorithm constants becomes a
 * flag, and a pre-order visitor from the root sets push-allowed on matching XLet or XSelect
 * operators. The result is true only if at least one operator actually changed from not allowed to
 * allowed.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * This class defines services to enable source
 * side optimizations for a query algebra.
 */
public class AlgebraEnablePushing {

    /**
     * The three accepted algorithm values; any other value trips the assertion in enable.
     */
    public static final int ENABLE_SCOPESENSITIVE = 1;
    public static final int ENABLE_SELECT = 2;
    public static final int ENABLE_UDF = 3;

    private AlgebraEnablePushing() {
    }

    /**
     * Enables source side optimization for a query algebra.
     *
     * @param algebra   A query algebra.
     * @param algorithm One of {@link #ENABLE_SCOPESENSITIVE}, {@link #ENABLE_SELECT} and {@link #ENABLE_UDF}.
     * @return True: an operator is enabled; False: no operator is enabled;
     * @throws XQueryException
     */
    public static boolean enable(Algebra algebra, int algorithm)
        throws XQueryException {
        assert (algebra != null);
        assert (algebra.getRoot() != null);
        assert (algorithm == ENABLE_SCOPESENSITIVE
            || algorithm == ENABLE_SELECT
            || algorithm == ENABLE_UDF);
        final XOperator root = algebra.getRoot();
        boolean enablePushingScopeSensitive = false;
        boolean enablePushingSelect = false;
        boolean enablePushingUdf = false;
        // Exactly one flag ends up true, so each call runs one enabling rule.
        switch (algorithm) {
            case ENABLE_SCOPESENSITIVE:
                enablePushingScopeSensitive = true;
                break;
            case ENABLE_SELECT:
                enablePushingSelect = true;
                break;
            case ENABLE_UDF:
                enablePushingUdf = true;
                break;
            default:
                assert (false);
        }
        final AlgebraEnablePushingVisitor visitor
            = new AlgebraEnablePushingVisitor();
        return visitor.enablePushing(root,
                                     enablePushingScopeSensitive,
                                     enablePushingSelect,
                                     enablePushingUdf);
    }

    private static class AlgebraEnablePushingVisitor
        extends AlgebraPreOrderVisitor {

        private boolean enablePushingScopeSensitive;
        private boolean enablePushingSelect;
        private boolean enablePushingUdf;
        private boolean isEnabled;

        private boolean enablePushing(XOperator root,
                                      boolean enablePushingScopeSensitive,
                                      boolean enablePushingSelect,
                                      boolean enablePushingUdf)
            throws XQueryException {
            assert (root != null);
            assert (enablePushingScopeSensitive
                || enablePushingSelect
                || enablePushingUdf);
            // Sets the inherited stopAtLabeledSubtree flag before the traversal starts.
            this.stopAtLabeledSubtree = true;
            this.enablePushingScopeSensitive = enablePushingScopeSensitive;
            this.enablePushingSelect = enablePushingSelect;
            this.enablePushingUdf = enablePushingUdf;
            // Reset on each run, so the result reflects only this traversal.
            this.isEnabled = false;
            root.accept(this);
            return this.isEnabled;
        }

        @Override
        public void visit(XLet operator)
            throws XQueryException {
            // The inherited pre-order visit runs before this operator is examined.
            super.visit(operator);
            // The scope-sensitive rule is checked first. The UDF rule below excludes
            // scope-sensitive and loop-invariant lets. For example, a scope-sensitive let with
            // pushing off stays off when the call is ENABLE_UDF: the first test fails because its
            // flag is false, and the second fails because of !isScopeSensitive.
            if (enablePushingScopeSensitive
                && operator.isScopeSensitive() && !operator.isPushAllowed()) {
                operator.setPushAllowed(true);
                this.isEnabled = true;
            } else if (enablePushingUdf
                && !operator.isLoopInvariant() && !operator.isScopeSensitive()
                && !operator.isPushAllowed()) {
                final XOperator child = operator.getChild();
                // Pushing is enabled only when the child passes the user-defined-function check;
                // the result counts only lets that change here.
                if (AlgebraUtil.isXFunctionWithUserDefinedFunction(child)) {
                    operator.setPushAllowed(true);
                    this.isEnabled = true;
                }
            }
        }

        @Override
        public void visit(XSelect operator)
            throws XQueryException {
            super.visit(operator);
            // An XSelect whose pushing is already allowed is skipped, so it does not make the
            // result true.
            if (enablePushingSelect && !operator.isPushAllowed()) {
                operator.setPushAllowed(true);
                this.isEnabled = true;
            }
        }

    }


}

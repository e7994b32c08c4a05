/*
 * Turns off source-side pushing in an algebra. One algorithm constant is mapped to a flag, then a
 * pre-order visitor walks from the root. It marks XSelect operators, or XLet operators whose child
 * passes AlgebraUtil.isXFunctionWithUserDefinedFunction, as not push-allowed. The result tells
 * whether any operator was marked.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * This class defines services to disable some
 * source side optimizations for a query algebra.
 */
public class AlgebraDisablePushing {

    /**
     * The two accepted algorithm values; any other value trips the assertion in disable.
     */
    public static final int DISABLE_SELECT = 1;
    public static final int DISABLE_UDF = 2;

    private AlgebraDisablePushing() {
    }

    public static boolean disable(Algebra algebra, int algorithm)
        throws XQueryException {
        assert (algebra != null);
        assert (algebra.getRoot() != null);
        assert (algorithm == DISABLE_SELECT
            || algorithm == DISABLE_UDF);
        final XOperator root = algebra.getRoot();
        boolean disablePushingXSelect = false;
        boolean disablePushingUdf = false;
        // Exactly one flag is set, so a single call disables one kind of push.
        switch (algorithm) {
            case DISABLE_SELECT:
                disablePushingXSelect = true;
                break;
            case DISABLE_UDF:
                disablePushingUdf = true;
                break;
            default:
                assert (false);
        }
        final AlgebraDisablePushingVisitor visitor
            = new AlgebraDisablePushingVisitor();
        return visitor.disablePushing(root,
                                      disablePushingXSelect, disablePushingUdf);
    }

    private static class AlgebraDisablePushingVisitor
        extends AlgebraPreOrderVisitor {

        private boolean disablePushingXSelect;
        private boolean disablePushingUdf;
        private boolean isDisabled;

        private boolean disablePushing(XOperator root,
                                       boolean disablePushingXSelect,
                                       boolean disablePushingUdf)
            throws XQueryException {
            assert (root != null);
            assert (disablePushingXSelect || disablePushingUdf);
            // Sets the inherited stopAtLabeledSubtree flag before the traversal starts.
            this.stopAtLabeledSubtree = true;
            this.disablePushingXSelect = disablePushingXSelect;
            this.disablePushingUdf = disablePushingUdf;
            // Reset on each run, so the result reflects only this traversal.
            this.isDisabled = false;
            root.accept(this);
            return this.isDisabled;
        }

        @Override
        public void visit(XSelect operator)
            throws XQueryException {
            // The inherited pre-order visit runs before this operator's flag is changed.
            super.visit(operator);
            if (this.disablePushingXSelect) {
                operator.setPushAllowed(false);
                // Counts as disabled even if pushing was already off, unlike the enabling pass,
                // which checks the current state first.
                this.isDisabled = true;
            }
        }

        @Override
        public void visit(XLet operator)
            throws XQueryException {
            super.visit(operator);
            // Only a let whose child passes the user-defined-function check is affected; other
            // lets are left as they are.
            if (this.disablePushingUdf) {
                final XOperator child = operator.getChild();
                if (AlgebraUtil.isXFunctionWithUserDefinedFunction(child)) {
                    operator.setPushAllowed(false);
                    this.isDisabled = true;
                }
            }
        }

    }


}

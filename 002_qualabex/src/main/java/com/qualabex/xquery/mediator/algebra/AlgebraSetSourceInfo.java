package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

/**
 * This class represents algebra functions for set source info to an algebra tree.<br>
 */
public class AlgebraSetSourceInfo {
    /**
     * Gives the whole branch under operator the same SourceInfo instance.
     */
    public static void setSourceInfo(Algebra algebra, XOperator operator, SourceInfo sourceInfo) throws XQueryException {
        assert (algebra != null);
        assert (operator != null);
        assert (sourceInfo != null);
        AlgebraSetSourceInfoVisitor visitor = new AlgebraSetSourceInfoVisitor();
        visitor.setSourceInfo(algebra, operator, sourceInfo);
    }

    /**
     * Post-order: children are set before their parent. A branch whose operator already holds this
     * exact instance is skipped entirely.
     */
    private static class AlgebraSetSourceInfoVisitor extends AlgebraPreOrderVisitor {
        private Algebra algebra;
        private SourceInfo sourceInfo;

        private void setSourceInfo(Algebra algebra, XOperator operator, SourceInfo sourceInfo) throws XQueryException {
            assert (algebra != null);
            assert (operator != null);
            assert (sourceInfo != null);
            this.algebra = algebra;
            this.sourceInfo = sourceInfo;
            operator.accept(this);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XDJoin operator) throws XQueryException {
            // Compared by reference, not equals, so an equal but different SourceInfo is still
            // replaced.
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for this evaluate operator.
         * @param operator The operator.
         */
        @Override
        public void visit(XEvaluate operator) throws XQueryException {
            // Evaluate, function, tag and ungroup operators are set without visiting any children.
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator
         */
        @Override
        public void visit(XEvery operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for this function operator.
         * @param operator The operator.
         */
        @Override
        public void visit(XFunction operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XIf operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XJoin operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XLet operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
            // Once the let's source info changes, any cached inlining entry for its target
            // variable is removed. Nothing is removed when the algebra has no cache.
            AlgebraInliningCache inliningCache = algebra.getInliningCache();
            if (inliningCache != null) {
                inliningCache.remove(operator.getTargetVariable());
            }
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XProject operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XRename operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XReturn operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XSelect operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XSequence operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XSome operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XSort operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for all branches of this branch of the algebra tree.
         * @param operator The operator.
         */
        @Override
        public void visit(XSource operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            // Unlike the other leaf-like operators here, an XSource also has its children visited.
            super.visit(operator);
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for this tag operator.
         * @param operator The operator.
         */
        @Override
        public void visit(XTag operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            operator.setSourceInfo(sourceInfo);
        }

        /**
         * Sets the source info for this ungroup operator.
         * @param operator The operator.
         */
        @Override
        public void visit(XUngroup operator) throws XQueryException {
            if (operator.getSourceInfo() == sourceInfo) {
                return;
            }
            operator.setSourceInfo(sourceInfo);
        }
    }
}

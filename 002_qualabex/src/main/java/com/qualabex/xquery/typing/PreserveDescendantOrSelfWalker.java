package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

/**
 * The tree walker to manipulate descendants-or-self nodes under a document/element that may preserve its type information.
 */
class PreserveDescendantOrSelfWalker extends PreserveTreeWalker
{
    /**
     * Constructor.
     *
     * @param tree         The tree the walker operates on.
     * @param pathResolver The path resolver that created this walker.
     * @param step         The axis step to be resolved.
     *
     * @see PathResolver
     */
    public PreserveDescendantOrSelfWalker(XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super(tree, pathResolver, step);
    }

    /**
     * Resolve the descendant or self axis step for preserve types.
     *
     * @param type An instance pointer to a xquery type.
     *
     * @return A resulting xquery type of descendant or self axis.
     */
    public XQType resolve(XQNodeType type)
    {
        // Works on a clone with occurrence 0, so the self and descendant parts are not each
        // scaled. The input's occurrence is applied once at the end.
        XQNodeType clone = (XQNodeType)type.clone();
        clone.setOccurrence(Quantifier.ONE);
        XQType t1 = new PreserveSelfWalker(tree_, pathResolver_, step_).resolve(clone);
        XQType t2 = null;

        int axis = step_.getAxis();
        // resolveDescendants reads the axis from the shared step, so it is switched to descendant
        // here. The finally block restores it even if resolution throws.
        step_.setAxis(AxisStep.AXIS_DESCENDANT);
        try{
            t2 = resolveDescendants(clone);
        } finally {
            step_.setAxis(axis);
        }

        // Self and descendant results are joined with conjunction, not union.
        XQType result = XQType.conjunction(t1, t2);

        result.setOccurrence(Quantifier.product(result.getOccurrence(), type.getOccurrence()));
        return result;
    }
}

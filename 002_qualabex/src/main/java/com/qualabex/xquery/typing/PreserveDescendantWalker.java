package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

/**
 * The tree walker to manipulate descendant nodes under a document/element that may preserve its type information.
 */
class PreserveDescendantWalker extends PreserveTreeWalker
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
    public PreserveDescendantWalker(XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super(tree, pathResolver, step);
    }

    /**
     * Resolve the descendant axis step.
     *
     * @param type An instance pointer to a xquery type.
     *
     * @return A resulting xquery type of descendant axis.
     */
    public XQType resolve(XQNodeType type)
    {
        // All work is done by the inherited resolveDescendants. PreserveDescendantOrSelfWalker
        // calls the same method after switching the step's axis.
        return resolveDescendants(type);
    }
}

package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

/**
 * The tree walker to manipulate children nodes under a document/element that may preserve its type information.
 */
class PreserveChildWalker extends PreserveTreeWalker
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
    public PreserveChildWalker(XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super(tree, pathResolver, step);
    }

    /**
     * Resolve the child axis step.
     *
     * @param type An instance pointer to a xquery type.
     *
     * @return A resulting xquery type of child axis.
     */
    public XQType resolve(XQNodeType type)
    {
        // All work is done by the inherited resolveChildren. This walker adds no axis-specific
        // handling, no empty-result fallback and no occurrence scaling of its own.
        return resolveChildren(type);
    }
}

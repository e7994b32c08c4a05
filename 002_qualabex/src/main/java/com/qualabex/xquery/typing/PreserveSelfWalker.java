package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

/**
 * The tree walker to manipulate self nodes under a document/element that may preserve its type information.
 */
class PreserveSelfWalker extends PreserveTreeWalker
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
    public PreserveSelfWalker(XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super(tree, pathResolver, step);
    }

    /**
     * Resolve the self axis step.
     *
     * @param type An instance pointer to a xquery type.
     *
     * @return A resulting xquery type of self axis.
     */
    public XQType resolve(XQNodeType type)
    {
        // The tree is never read, so a null tree is allowed. A match returns the input unchanged,
        // occurrence included; PreserveDescendantOrSelfWalker passes a clone with occurrence 0 for
        // that reason.
        if (matchNodeTest(type)){
            return type;
        }

        return pathResolver_.noMatch();
    }
}

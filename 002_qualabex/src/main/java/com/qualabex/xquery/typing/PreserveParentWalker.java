package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

/**
 * The tree walker to manipulate parent nodes under a document/element that may preserve its type information.
 */
class PreserveParentWalker extends PreserveTreeWalker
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
    public PreserveParentWalker(XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super(tree, pathResolver, step);
    }

    /**
     * Resolve the parent axis step for preserve types.
     *
     * @param type An instance pointer to a xquery type.
     *
     * @return A resulting xquery type of parent axis.
     */
    public XQType resolve(XQNodeType type)
    {
        XQNodeType parentType = null;

        // Requires the input to have a tree node. A root node has no parent and yields the empty
        // type.
        XTreeNode parent = type.getTreeNode().getParent();
        XQType result = pathResolver_.noMatch();
        if (parent != null){
            parentType = parent.getXQType();
        }

        // A parent that fails the node test also yields the empty type. There is no XPST0005
        // fallback here. A match keeps the parent's type scaled by the input's occurrence.
        if (parentType != null && matchNodeTest(parentType)){
            result = XQType.copyMultiplyOccurrence(parentType, type.getOccurrence());
        }
        return result;
    }
}

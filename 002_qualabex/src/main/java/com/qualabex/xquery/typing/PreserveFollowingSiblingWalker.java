package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;

import java.util.ArrayList;

/**
 * The tree walker to manipulate following sibling nodes of a node that may preserve its type information.
 */
class PreserveFollowingSiblingWalker extends PreserveTreeWalker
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
    public PreserveFollowingSiblingWalker(XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super(tree, pathResolver, step);
    }

    /**
     * Resolve the following-sibling axis step.
     *
     * @param type An instance pointer to a xquery type.
     *
     * @return A resulting xquery type of following-sibling axis.
     */
    public XQType resolve(XQNodeType type)
    {
        // Requires the input to have a tree node. Each following sibling that passes the node test
        // adds its own result type.
        ArrayList siblings = type.getTreeNode().getFollowingSiblings();
        XQType result = pathResolver_.noMatch();
        for(int i = 0; i < siblings.size(); i++){
            XTreeNode sibling = (XTreeNode)siblings.get(i);
            if (matchNodeTest(sibling.getXQType())){
                result = XQType.union(result, createResult(sibling.getXQType()));
            }
        }

        // Where XPST0005 is disabled, an empty result becomes a generic one for the input's node
        // kind.
        if (disableXPST0005ForPreserve(type) && result.isEmpty()){
            // Need to create a result based on the axis and nodetest
            //
            result = createResult(type.getNodeKind()).setOccurrence(Quantifier.ZERO_OR_MORE);
        }

        // Occurrence 3 is applied whatever the input's occurrence; unlike the attribute and parent
        // walkers, the input's occurrence is not used.
        result = XQType.copyMultiplyOccurrence(result, Quantifier.ZERO_OR_MORE);

        return result;
    }
}

package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * The tree walker to manipulate following nodes under a document/element that may preserve its type information.
 */
class PreserveFollowingWalker extends PreserveTreeWalker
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
    public PreserveFollowingWalker(XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super(tree, pathResolver, step);
    }

    /**
     * Resolve the following axis step for preserve types.
     *
     * @param type An instance pointer to a xquery type.
     *
     * @return A resulting xquery type of following axis.
     */
    public XQType resolve(XQNodeType type)
    {
        // Requires a tree node. The following axis is taken as each following sibling together
        // with its descendants; the node test is checked by the nested resolution, not here.
        ArrayList siblings = type.getTreeNode().getFollowingSiblings();
        XQType result = pathResolver_.noMatch();
        for(int i = 0; i < siblings.size(); i++){
            XTreeNode sibling = (XTreeNode)siblings.get(i);
            // A fresh resolver and a cloned step on descendant-or-self are used for each sibling,
            // so the shared step is never changed. Since the axis is not child, the nested call
            // creates no tree nodes.
            PathResolver pr = new PathResolver(pathResolver_.getSchemaManager());
            try{
                AxisStep desc = (AxisStep)step_.cloneExpression();
                desc.setAxis(AxisStep.AXIS_DESCENDANT_OR_SELF);
                XQType descendants = pr.resolveStep(sibling.getXQType(), desc);
                result = XQType.union(result, descendants);
            }catch(XQueryException ex){
                assert false; // can't happen
            }
        }

        // Where XPST0005 is disabled, an empty result becomes a generic one for the input's node
        // kind.
        if (disableXPST0005ForPreserve(type) && result.isEmpty()){
            // Need to create a result based on the axis and nodetest
            //
            result = createResult(type.getNodeKind()).setOccurrence(Quantifier.ZERO_OR_MORE);
        }

        // Occurrence 3 is applied regardless of the input's occurrence.
        result = XQType.copyMultiplyOccurrence(result, Quantifier.ZERO_OR_MORE);

        return result;
    }
}

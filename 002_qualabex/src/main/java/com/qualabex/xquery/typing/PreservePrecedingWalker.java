package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * The tree walker to manipulate preceding nodes under a document/element that may preserve its type information.
 */
class PreservePrecedingWalker extends PreserveTreeWalker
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
    public PreservePrecedingWalker(XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super(tree, pathResolver, step);
    }

    /**
     * Resolve the preceding axis step.
     *
     * @param type An instance pointer to a xquery type.
     *
     * @return A resulting xquery type of preceding axis.
     */
    public XQType resolve(XQNodeType type)
    {
        // Requires a tree node. The preceding axis is taken as each preceding sibling together
        // with its descendants; the node test is checked by the nested resolution.
        ArrayList siblings = type.getTreeNode().getPrecedingSiblings();
        XQType result = pathResolver_.noMatch();
        for(int i = 0; i < siblings.size(); i++){
            XTreeNode sibling = (XTreeNode)siblings.get(i);
            // A fresh resolver and a cloned step on descendant-or-self are used for each sibling,
            // so the shared step is never changed and no tree nodes are created.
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

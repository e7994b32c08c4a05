package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.util.XQueryException;

/**
 * The tree walker to manipulate attribute nodes under a document/element that may preserve its type information.
 */
class PreserveAttributeWalker extends PreserveTreeWalker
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
    public PreserveAttributeWalker(XTree tree, PathResolver pathResolver, AxisStep step)
    {
        super(tree, pathResolver, step);
    }


    /**
     * Resolve the attribute axis step.
     *
     * @param type An instance pointer to a xquery type.
     *
     * @return A resulting xquery type of attribute axis.
     */
    public XQType resolve(XQNodeType type)
    {
        // Attribute content is visited one member at a time. Anything that is not a matching
        // attribute contributes the empty type.
        XQType.UnaryFunctor f = new XQType.UnaryFunctor(){public XQType f(XQType type){
            // We should always get individual types here
            //
            assert !type.isUnion();
            assert !type.isSequence();

            // If an attribute was found then check the node test to see if it matches
            //
            if (type.isAttribute() && matchNodeTest((XQNodeType)type)){
                // Create the result based on the actual type found
                //
                return createResult((XQNodeType)type);
            }
            return pathResolver_.noMatch();
        }};

        XQType content = null;
        // Only preserve types carry attributes. For documents and other types the content stays
        // null and the result stays empty.
        if (type instanceof XQPreserveType){
            content = ((XQPreserveType)type).getAttributes();
        }else if (type instanceof XQDocumentType){
            // documents have no attributes
        }

        XQType result = pathResolver_.noMatch();

        if (content != null){
            try{
                result = content.forEachR(f);
            }catch(XQueryException ex){
                assert false; // can't happen
            }
        }

        // Where XPST0005 is disabled for this input, an empty result is replaced by a generic
        // result for the input's node kind with occurrence 3.
        if (disableXPST0005ForPreserve(type) && result.isEmpty()){
            // Need to create a result based on the axis and nodetest
            //
            result = createResult(type.getNodeKind()).setOccurrence(Quantifier.ZERO_OR_MORE);
        }

        // Scaled by the input's occurrence, since each input item has its own attributes.
        result = XQType.copyMultiplyOccurrence(result, type.getOccurrence());

        return result;
    }
}

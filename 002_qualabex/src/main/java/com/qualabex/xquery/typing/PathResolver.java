package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Resolves the possible xml that may result from applying node test in axis step expressions.
 */
public class PathResolver
{
    /**
     * An instance of schema manager.
     */
    private SchemaManager schemaManager_;

    /**
     * Constructor.
     *
     * @param schemaManager An instance of the schema manager.
     */
    public PathResolver(SchemaManager schemaManager)
    {
        assert schemaManager != null;

        schemaManager_ = schemaManager;
    }

    /**
     * Generates a void-sequence.
     * @return A void-sequence.
     */
    public XQType noMatch()
    {
        return XQType.createEmpty();
    }

    /**
     * Resolves the current potential type list with the given step representing
     * the path expression on the potential type list.
     *
     * Note: The current potential type list should not be null.
     *
     * @param type   The input that the step should be applied on.
     * @param step   The step expression needed to be applied on type list.
     *
     * @return An xml type representing the result of the step.
     */
    public XQType resolveStep(XQNodeType type, AxisStep step)
    {
        assert type != null;
        assert step != null;

        // Order of the branches matters. A preserve type, or a document with a content sequence,
        // takes the preserve walker even if it is also untyped or abstract. Only after that are
        // the untyped, abstract and tree-less cases tried.
        XTreeWalker tw = null;

        // Determine which walker should be used based on the type and axis
        //
        if ((type.isPreserve() || (type.isDocument() && ((XQDocumentType)type).getContentSequence() != null))){
            tw = getPreserveWalker(type, step);
        }else if (type.isUntyped() && !(type instanceof XQXMLColType)){
            // XML column types are kept out of this branch so they reach the later branches, where
            // the typed walker has column-specific walkers.
            tw = getUntypedWalker(type, step);
        }else if (type.isAbstract() || (type.isDocument() && ((XQDocumentType)type).getContentSequence() == null)){
            // A document without a content sequence has nothing to preserve, so it is walked like
            // an abstract type.
            tw = getAbstractWalker(type, step);
        }else if (type.getTreeNode() == null || type.getTreeNode().getXQType() == null){
            // With no tree node, or a tree node that carries no type, there is no typed tree to
            // walk, so the input is handled as untyped.
            tw = getUntypedWalker(type, step);
        }else{
            // Reached only when the input has a tree node whose type is set, so the tree passed in
            // is never null here.
            tw = getTypedWalker(type.getTreeNode().getTree(), type, step);
        }

        // Resolve the type
        //
        XQType result = tw.resolve(type);
        // A null result skips the kind-test additions and tree node creation below.
        if (result == null) // type mismatch
            return result;

        // Add Comment, PI and Text node types depending on the node kind of the KindTest
        //
        if (XTreeWalker.matchNodeTestUntyped(step, type.getNodeKind()) &&
            !type.isPreserve() &&
            step.getAxis() != AxisStep.AXIS_ATTRIBUTE &&
            step.getAxis() != AxisStep.AXIS_SELF &&
            step.getAxis() != AxisStep.AXIS_PARENT  &&
            step.getAxis() != AxisStep.AXIS_ANCESTOR &&
            step.getAxis() != AxisStep.AXIS_ANCESTOR_OR_SELF &&
            step.getNodeTest() instanceof KindTest)
        {
            // Only non-preserve input on child, descendant and sibling-like axes gets these
            // additions. Node kinds other than 0, 2 and 4 add nothing. Each added type has
            // occurrence 3 and is unioned into the walker's result.
            int nodeKind = ((KindTest)step.getNodeTest()).getNodeKind();
            switch(nodeKind)
            {
                case 0:
                    result = XQType.union(result, XQType.createComment().setOccurrence(Quantifier.ZERO_OR_MORE));
                    result = XQType.union(result, XQType.createPI().setOccurrence(Quantifier.ZERO_OR_MORE));
                    result = XQType.union(result, XQType.createText().setOccurrence(Quantifier.ZERO_OR_MORE));
                    break;
                case 2:
                    result = XQType.union(result, XQType.createComment().setOccurrence(Quantifier.ZERO_OR_MORE));
                    break;
                case 4:
                    result = XQType.union(result, XQType.createPI().setOccurrence(Quantifier.ZERO_OR_MORE));
                    break;
            }
        }

       // Create nodes in the tree for each resulting Static Type
        //
        if (step.getAxis() == AxisStep.AXIS_CHILD){
            try{

                // Captured as final so the anonymous functor can reach the input's tree node.
                final XQNodeType sourceType = type;
                // Each result type without a tree node is attached under the input's node. Types
                // already in a tree, and input with no tree node, are left alone. The functor
                // returns null, so only this side effect matters.
                XQType.UnaryFunctor f = new XQType.UnaryFunctor(){ public XQType f(XQType child){
                    XTreeNode parentNode = sourceType.getTreeNode();
                    if (((XQNodeType)child).getTreeNode() == null && parentNode != null){
                        new XTreeNode(parentNode.getTree(), parentNode, (XQNodeType)child);
                    }
                    return null;
                }};
                // The value returned by forEachR is discarded; result is left as the walker
                // produced it.
                result.forEachR(f);
            }catch(XQueryException ex){
                assert false; // Functor can't throw exception
            }
        }

        return result;
    }


    /**
     * Walkers that resolve nested steps build a new resolver with this same manager.
     */
    public SchemaManager getSchemaManager()
    {
        return schemaManager_;
    }

    /**
     * Converts a list of xquery nodes into a union
     *
     * @param nodeTypes a list of xquery nodes
     *
     */
    public XQType xQNodes2XQType(ArrayList nodeTypes)
    {
        // An empty list gives the empty type rather than an empty union.
        if (nodeTypes.size() == 0){
            return noMatch();
        }

        // Get all the type items first so that we have the quantifier for the
        // parent node and to derive a common parent node.
        //
        ArrayList types = new ArrayList();
        XTreeNode parent = null;
        boolean sameParent = true;
        for(Iterator iter = nodeTypes.iterator(); iter.hasNext();){
            XQNodeType type = (XQNodeType)iter.next();
            // Each type's occurrence is scaled by its tree node's multiplier before the union.
            XTreeNode node = type.getTreeNode();;
            if (node != null){
                int occurrence = Quantifier.product(type.getOccurrence(), node.getMultiplier());
                type = (XQNodeType)XQType.copyChangeOccurrence(type, occurrence);
                // The first type with a tree node fixes the candidate parent. Later parents are
                // compared by identity, not equality.
                if (parent == null)
                    parent = node.getParent();
                else if (parent != node.getParent())
                    sameParent = false;
            }else{
                // A type without a tree node rules out a common parent.
                sameParent = false;
            }
            types.add((XQType)type);
        }

        // If all the nodes share the same parent then the multiplier is the child
        // multiplier of that parent, otherwise the multiplier is 0
        //
        int multiplier = 0;
        // The multiplier stays 0 when parents differ or no type had a tree node.
        if (parent != null && sameParent){
            multiplier = parent.getChildMultiplier();
        }

        // Union all the types together
        //
        XQType type = XQType.createUnionUnchecked(types, Quantifier.ONE);
        // The final occurrence is the parent's child multiplier times the union's occurrence.
        multiplier = Quantifier.product(multiplier, type.getOccurrence());
        type.setOccurrence(multiplier);

        return type;
    }


    /**
     * Builds from the root of the type's existing tree when it has one, otherwise from the type
     * itself. Only documents and elements have their content expanded; any other kind becomes a
     * one-node tree.
     */
    public static XTree xQType2XTree(XQNodeType current)
    {
        XQNodeType root = current;
        if (current.getTreeNode() != null){
            XTreeNode rootNode = current.getTreeNode().getTree().getRoot();
            if (rootNode != null){
                root = rootNode.getXQType();
            }
        }

        if (root.isDocument() || root.isElement()){
            return node2XTree(root);
        }
        XTree tree = new XTree(root);

        return tree;
    }

    protected static XTree node2XTree(final XQNodeType root)
    {
        final XTreeBuilder builder = new XTreeBuilder(root);
        node2XTree(builder, root);

        return builder.getTree();
    }


    protected static void node2XTree(final XTreeBuilder builder, final XQNodeType root)
    {
        // Simple preserve types skip the preserve path and fall to the document, untyped or
        // visitChildren branches.
        if (root.isPreserve() && !(root instanceof XQSimplePreserveType)){
            preserve2XTree(builder,root);
        }else if (root.isDocument()){
            // Documents share the preserve path, which reads their content sequence instead of
            // preserved content.
            preserve2XTree(builder,root);
        }else if (root.isUntyped()){
            // Can't build a tree for untyped nodes
        }else{
            builder.visitChildren(root);
        }
    }

    protected static void preserve2XTree(final XTreeBuilder builder, final XQNodeType root)
    {
        // The root must be a preserve type or a document; any other type fails these casts. Only
        // preserve types supply attributes.
        XQType content = root.isPreserve() ? ((XQPreserveType)root).getContentSequence() : ((XQDocumentType)root).getContentSequence();
        XQType attributes = root.isPreserve() ? ((XQPreserveType)root).getAttributes() : null;
        int childMultiplier = 0;
        if (content != null){
            // The child multiplier comes from the content's occurrence, or from its quantifier
            // when the content is a sequence.
            childMultiplier = content.getOccurrence();
            if (content.isSequence())
                childMultiplier = content.quantifier();
            XQType.Functor f = new XQType.Functor(){public void f(XQType type){
                // A nested document is skipped when the root already sits in a tree. Otherwise
                // each item becomes a tree node under the root, and elements are expanded
                // recursively.
                if (type.isDocument() && root.getTreeNode() != null){
                    // do nothing
                }else{
                    // Position is saved and restored so that after a recursive expansion the next
                    // sibling is still created under the same parent.
                    XTreeNode prevRoot = builder.getPosition();
                    builder.createTreeNode(root.getTreeNode(), (XQNodeType)type);
                    if (type.isElement()){
                        node2XTree(builder, (XQNodeType)type);
                    }
                    builder.setPosition(prevRoot);
                }
            }};
            try{
                // forEachR is not called on empty content.
                if (!content.isEmpty())
                    content.forEachR(f);
            }catch(XQueryException ex){
                assert false; // inline function can't throw exception
            }
        }
        if (attributes != null){
            if (attributes.isSequence()){
                // A sequence of attributes is factored first, and its occurrence then scales the
                // child multiplier.
                attributes = attributes.factor();
                childMultiplier = Quantifier.product(childMultiplier, attributes.getOccurrence());
            }
            XQType.Functor f = new XQType.Functor(){public void f(XQType type){
                assert type.isAttribute();
                XTreeNode prevRoot = builder.getPosition();
                builder.createTreeNode(root.getTreeNode(), (XQNodeType)type);
                builder.setPosition(prevRoot);
            }};
            try{
                if (!attributes.isEmpty())
                    attributes.forEachInUnion(f);
            }catch(XQueryException ex){
                assert false; // inline function can't throw exception
            }
        }
        // Requires the root to have a tree node by now, or this throws NullPointerException.
        root.getTreeNode().setChildMultiplier(childMultiplier);
    }

    /**
     * Creates an appropriate walker object based on the input xml type and axis step expression.
     *
     * @param type An instance pointer of XQType.
     * @param step An instance pointer of an axis step expression.
     *
     * @return An instance of XTreeWalker.
     */
    private XTreeWalker getAbstractWalker(XQNodeType type, AxisStep step)
    {
        XTree tree = null;
        if (type.getTreeNode() != null){
            tree = type.getTreeNode().getTree();
        }

        // Unlike the other factories, an axis not listed here falls back to AbstractTreeWalker
        // instead of throwing.
        switch (step.getAxis()) {
        case AxisStep.AXIS_CHILD:
        case AxisStep.AXIS_ATTRIBUTE:
        case AxisStep.AXIS_DESCENDANT:
        case AxisStep.AXIS_DESCENDANT_OR_SELF:
            return new AbstractTreeWalker(this, step);
        case AxisStep.AXIS_FOLLOWING_SIBLING:
        case AxisStep.AXIS_FOLLOWING:
        case AxisStep.AXIS_PRECEDING_SIBLING:
        case AxisStep.AXIS_PRECEDING:
            return new AbstractTreeWalker(this, step);
        case AxisStep.AXIS_SELF:
            // Self gets no tree; the preserve self walker only applies the node test.
            return new PreserveSelfWalker(null, this, step);
        case AxisStep.AXIS_ANCESTOR:
            // The tree is null when the type has no tree node.
            return new AncestorWalker(tree, this, step);
        case AxisStep.AXIS_PARENT:
            return new AbstractParentWalker(this, step);
        case AxisStep.AXIS_ANCESTOR_OR_SELF:
            return new AncestorOrSelfWalker(tree, this, step);
        }
        return new AbstractTreeWalker(this, step);
    }

    /**
     * Creates an appropriate walker object based on the input xml type and axis step expression.
     *
     * @param type An instane pointer of XQType.
     * @param step An instance pointer of an axis step expression.
     *
     * @return An instance of XTreeWalker.
     */
    private XTreeWalker getPreserveWalker(XQNodeType type, AxisStep step)
    {
        XTree tree = null;
        if (type.getTreeNode() != null){
            tree = type.getTreeNode().getTree();
        }

        // Simple preserve types use one walker for every axis.
        if (type instanceof XQSimplePreserveType)
            return new SimplePreserveWalker(tree, this, step);

        // For recursive definitions, child, descendant and self all go through descendant-or-self,
        // and parent and ancestor go through ancestor-or-self. Other axes drop to the general
        // switch below.
        if (type instanceof XQPreserveType &&
            ((XQPreserveType)type).isRecursiveDef()){
            switch (step.getAxis()) {
            case AxisStep.AXIS_CHILD:
            case AxisStep.AXIS_DESCENDANT:
            case AxisStep.AXIS_SELF:
            case AxisStep.AXIS_DESCENDANT_OR_SELF:
                return new PreserveDescendantOrSelfWalker(tree, this, step);
            case AxisStep.AXIS_PARENT:
            case AxisStep.AXIS_ANCESTOR:
            case AxisStep.AXIS_ANCESTOR_OR_SELF:
                return new AncestorOrSelfWalker(tree, this, step);
            default:
                break;
            }
        }

        switch (step.getAxis()) {
        case AxisStep.AXIS_CHILD:
            return new PreserveChildWalker(tree, this, step);
        case AxisStep.AXIS_ATTRIBUTE:
            return new PreserveAttributeWalker(tree, this, step);
        case AxisStep.AXIS_DESCENDANT:
            return new PreserveDescendantWalker(tree, this, step);
        case AxisStep.AXIS_SELF:
            return new PreserveSelfWalker(tree, this, step);
        case AxisStep.AXIS_DESCENDANT_OR_SELF:
            return new PreserveDescendantOrSelfWalker(tree, this, step);
        case AxisStep.AXIS_FOLLOWING_SIBLING:
            return new PreserveFollowingSiblingWalker(tree, this, step);
        case AxisStep.AXIS_FOLLOWING:
            return new PreserveFollowingWalker(tree, this, step);
        case AxisStep.AXIS_PRECEDING_SIBLING:
            return new PreservePrecedingSiblingWalker(tree, this, step);
        case AxisStep.AXIS_PRECEDING:
            return new PreservePrecedingWalker(tree, this, step);
        case AxisStep.AXIS_PARENT:
            return new PreserveParentWalker(tree, this, step);
        case AxisStep.AXIS_ANCESTOR:
            return new AncestorWalker(tree, this, step);
        case AxisStep.AXIS_ANCESTOR_OR_SELF:
            return new AncestorOrSelfWalker(tree, this, step);
        default:
            throw new RuntimeException("Internal Error please contact Acme Software Help Desk.");
        }
    }

    /**
     * Creates an appropriate walker object based on the input xml type and axis step expression.
     *
     * @param type An instane pointer of XQType.
     * @param step An instance pointer of an axis step expression.
     *
     * @return An instance of XTreeWalker.
     */
    private XTreeWalker getUntypedWalker(XQNodeType type, AxisStep step)
    {
        XTree tree = null;
        if (type.getTreeNode() != null){
            tree = type.getTreeNode().getTree();
        }

        // Every axis except self, parent, ancestor and ancestor-or-self shares UntypedTreeWalker.
        switch (step.getAxis()) {
        case AxisStep.AXIS_CHILD:
            return new UntypedTreeWalker(this, step);
        case AxisStep.AXIS_ATTRIBUTE:
            return new UntypedTreeWalker(this, step);
        case AxisStep.AXIS_DESCENDANT_OR_SELF:
            return new UntypedTreeWalker(this, step);
        case AxisStep.AXIS_DESCENDANT:
            return new UntypedTreeWalker(this, step);
        case AxisStep.AXIS_FOLLOWING_SIBLING:
        case AxisStep.AXIS_FOLLOWING:
        case AxisStep.AXIS_PRECEDING_SIBLING:
        case AxisStep.AXIS_PRECEDING:
            return new UntypedTreeWalker(this, step);
        case AxisStep.AXIS_SELF:
            return new UntypedSelfWalker(this, step);
        case AxisStep.AXIS_ANCESTOR:
            return new AncestorWalker(tree, this, step);
        case AxisStep.AXIS_PARENT:
            return new UntypedParentWalker(this, step);
        case AxisStep.AXIS_ANCESTOR_OR_SELF:
            return new AncestorOrSelfWalker(tree, this, step);
        default:
            throw new RuntimeException("Internal Error please contact Acme Software Help Desk.");
        }
    }

    /**
     * Creates an appropriate walker object based on the input xml type and axis step expression.
     *
     * @param type An instane pointer of XQType.
     * @param step An instance pointer of an axis step expression.
     *
     * @return An instance of XTreeWalker.
     */
    private XTreeWalker getTypedWalker(XTree tree, XQNodeType type, AxisStep step)
    {
        // XML column types get their own walkers only on the child, descendant,
        // descendant-or-self, parent and attribute axes. Sibling, following, preceding and
        // ancestor axes use AbstractTreeWalker for any typed input.
        switch (step.getAxis()) {
        case AxisStep.AXIS_CHILD:
            if (type instanceof XQXMLColType){
                return new XMLColumnChildWalker(tree, this, step);
            }
            return new TypedChildWalker(tree, this, step);
        case AxisStep.AXIS_DESCENDANT_OR_SELF:
            if (type instanceof XQXMLColType){
                return new XMLColumnDescendantOrSelfWalker(tree, this, step);
            }
            return new TypedDescendantOrSelfWalker(tree, this, step);
        case AxisStep.AXIS_DESCENDANT:
            if (type instanceof XQXMLColType){
                return new XMLColumnDescendantWalker(tree, this, step);
            }
            return new TypedDescendantWalker(tree, this, step);

        case AxisStep.AXIS_FOLLOWING_SIBLING:
        case AxisStep.AXIS_FOLLOWING:
        case AxisStep.AXIS_PRECEDING_SIBLING:
        case AxisStep.AXIS_PRECEDING:
            return new AbstractTreeWalker(this, step);
        case AxisStep.AXIS_SELF:
            return new TypedSelfWalker(tree, this, step);
        case AxisStep.AXIS_ANCESTOR:
            return new AbstractTreeWalker(this, step);
        case AxisStep.AXIS_PARENT:
            if (type instanceof XQXMLColType){
                return new XMLColumnParentWalker(tree, this, step);
            }
            return new TypedParentWalker(tree, this, step);
        case AxisStep.AXIS_ATTRIBUTE:
            if (type instanceof XQXMLColType){
                return new XMLColumnAttributeWalker(tree, this, step);
            }
            return new TypedAttributeWalker(tree, this, step);
        case AxisStep.AXIS_ANCESTOR_OR_SELF:
            return new AbstractTreeWalker(this, step);
        default:
            throw new RuntimeException("Internal Error please contact Acme Software Help Desk.");
        }
    }
}

/*
 * Builds one XMLUpdateNode tree for each SQL update source name recorded in the update batch
 * context, stores it back in that context, and then removes the context's source mapping. With
 * exactly one algebra, a visitor walks the algebra tree from its root and collects the SQL sources
 * with the given name. It gathers them into an intermediate tree of statement, sequence and choice
 * infos that mirrors joins, XSequence operators and if operators, then turns that tree into nodes
 * through the batch's factory methods. With several algebras, each name's nodes come straight from
 * the mapping of XSource operators to SourcePhysOpImpl objects, as one flat sequence. The visitor
 * passes results upward through its single xmlUpdateInfo field, so every visit starts with it null
 * and callers reset it between children.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.UpdateBatchContext;
import com.qualabex.xquery.mediator.algebra.AlgebraPreOrderVisitor;
import com.qualabex.xquery.mediator.algebra.AlgebraPrepareContext;
import com.qualabex.xquery.mediator.algebra.SourceId;
import com.qualabex.xquery.mediator.algebra.XDJoin;
import com.qualabex.xquery.mediator.algebra.XIf;
import com.qualabex.xquery.mediator.algebra.XJoin;
import com.qualabex.xquery.mediator.algebra.XOperator;
import com.qualabex.xquery.mediator.algebra.XSequence;
import com.qualabex.xquery.mediator.algebra.XSource;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLUpdateBatch;
import com.qualabex.xquery.xdbc.XMLUpdateNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Generates the XMLUpdateNode trees of the SQL update sources
 */
public class UpdateBatchGenerator
{
    /**
     * generate is the update batch generator
     */
    public static void generate (AlgebraPrepareContext algebraPrepareContext)
        throws XQueryException
    {
        // Callers must invoke this only while preparing an SQL update, after the update batch
        // context holds both the non-empty set of update source names and the non-empty
        // XSource-to-SourcePhysOpImpl mapping.
        assert algebraPrepareContext != null;
        assert algebraPrepareContext.isSqlUpdate ();
        assert algebraPrepareContext.getUpdateBatchContext () != null;

        UpdateBatchContext updateBatchContext = algebraPrepareContext.getUpdateBatchContext ();

        Set allSqlUpdateSource = updateBatchContext.getAllSqlUpdateSource ();
        assert allSqlUpdateSource != null;
        assert !allSqlUpdateSource.isEmpty ();
        
        Map sourceMapping = updateBatchContext.getSourceMapping ();
        assert sourceMapping != null;
        assert !sourceMapping.isEmpty ();

        // With one algebra, the tree structure shapes each node; otherwise only the mapping is
        // used. In both cases the mapping is removed from the context only after every name has
        // been given its node.
        if (algebraPrepareContext.getNrOfAlgebras () == 1) {
            // getAlgebras yields algebra names, and with a single algebra the first name is the
            // only one; its root operator starts the walk.
            String accessIterator = (String)algebraPrepareContext.getAlgebras ().next ();
            XOperator root        = algebraPrepareContext.getAlgebra (accessIterator).getRoot ();
            
            generate (root, allSqlUpdateSource, sourceMapping, updateBatchContext);
        } else {
            generate (allSqlUpdateSource, sourceMapping, updateBatchContext);
        }

        //
        // remove mapping 
        //
        updateBatchContext.removeSourceMapping ();
    }

    /**
     * generate the update batch
     */
    private static void generate (XOperator root, Set allSqlUpdateSource, Map sourcesMapping, UpdateBatchContext updateBatchContext) throws XQueryException
    {
        // One visitor instance serves every name, because getAllXMLUpdateNode resets the visitor's
        // fields on each call; each name's finished node is registered under that name.
        assert root                != null;
        assert allSqlUpdateSource  != null;
        assert !allSqlUpdateSource.isEmpty ();
        assert sourcesMapping      != null;
        assert !sourcesMapping.isEmpty ();

        GetAllXMLUpdateNodeVisitor visitor = new GetAllXMLUpdateNodeVisitor ();

        for (Iterator i = allSqlUpdateSource.iterator (); i.hasNext (); ) {
            String name = (String)i.next ();

            assert name != null;

            XMLUpdateBatch xmlUpdateBatch = updateBatchContext.getXMLUpdateBatch (name);
            assert xmlUpdateBatch != null;

            XMLUpdateNode xmlUpdateNode = visitor.getAllXMLUpdateNode (xmlUpdateBatch, name, root, sourcesMapping);
            assert xmlUpdateNode != null;

            updateBatchContext.addXMLUpdateNode (name, xmlUpdateNode);
        }
    }

    /**
     * Builds each name's node without looking at any algebra, so the nesting of joins or ifs is
     * not reflected in the result.
     */
    private static void generate (Set allSqlUpdateSource, Map sourcesMapping, UpdateBatchContext updateBatchContext) throws XQueryException
    {
        assert allSqlUpdateSource != null;
        assert !allSqlUpdateSource.isEmpty ();
        assert sourcesMapping     != null;
        assert !sourcesMapping.isEmpty ();

        for (Iterator i = allSqlUpdateSource.iterator (); i.hasNext (); ) {
            String name = (String)i.next ();

            assert name != null;

            XMLUpdateBatch xmlUpdateBatch = updateBatchContext.getXMLUpdateBatch (name);
            assert xmlUpdateBatch != null;

            XMLUpdateNode xmlUpdateNode = getAllXMLUpdateNode (name, xmlUpdateBatch, sourcesMapping);
            assert xmlUpdateNode != null;

            updateBatchContext.addXMLUpdateNode (name, xmlUpdateNode);
        }
    }

    /**
     * Collects, in the mapping's iteration order, the node of every XSource whose source id equals
     * name. For example, if two of three mapped sources carry that id, a sequence of their two
     * nodes is returned; with a single match that node is returned directly.
     */
    private static XMLUpdateNode getAllXMLUpdateNode (String name, XMLUpdateBatch xmlUpdateBatch, Map sourcesMapping) throws XQueryException
    {
        assert name             != null;
        assert xmlUpdateBatch   != null;
        assert sourcesMapping   != null;
        assert !sourcesMapping.isEmpty ();

        ArrayList allXMLUpdateNode = new ArrayList ();

        for (Iterator i = sourcesMapping.entrySet ().iterator (); i.hasNext (); ) {
            Map.Entry mapEntry = (Map.Entry)i.next ();
            assert mapEntry != null;

            XSource xsource = (XSource)mapEntry.getKey ();
            assert xsource != null;

            // compareTo returning 0 means the source id string equals name exactly.
            if (xsource.getSourceId ().getSourceId ().compareTo (name) == 0) {
                SourcePhysOpImpl sourcePhysOpImpl = (SourcePhysOpImpl)mapEntry.getValue ();
                
                // With no algebra structure to consult, every matching source is given
                // ZERO_OR_MORE.
                XMLUpdateNode xmlUpdateNode = sourcePhysOpImpl.getXMLUpdateNode (xmlUpdateBatch, Quantifier.ZERO_OR_MORE);
                assert xmlUpdateNode != null;

                allXMLUpdateNode.add (xmlUpdateNode);
            }
        }

        // At least one mapped source must carry the name. With assertions off, an empty list would
        // make get(0) throw IndexOutOfBoundsException.
        assert !allXMLUpdateNode.isEmpty ();

        if (allXMLUpdateNode.size () > 1) {
            return xmlUpdateBatch.createSequence (allXMLUpdateNode, Quantifier.ZERO_OR_MORE);
        } else {
            return (XMLUpdateNode)allXMLUpdateNode.get (0);
        }
    }

    /**
     * class XMLUpdateInfo is used to save XMLUpdateNode information
     */
    private static abstract class XMLUpdateInfo
    {
        /**
         * Kind codes returned by getInfoKind; addXMLUpdateNode switches on them to choose the
         * subclass cast.
         */
        public static final int Statement = 1;
        public static final int Choice    = 2;
        public static final int Sequence  = 3;

        /**
         * Keeps its initial value unless a join combines this info as its right-hand child.
         * addXMLUpdateNode hands whatever value is stored here to the batch factory.
         */
        private int quantifier = 0;

        public void setQuantifier (int quantifier)
        {
            // debugCheck runs only when assertions are enabled; otherwise any int is accepted.
            assert Quantifier.debugCheck (quantifier);
            this.quantifier = quantifier;
        }

        public int getQuantifier ()
        {
            return quantifier;
        }

        /**
         * get the information kind, statement, sequence and choice
         */
        public abstract int getInfoKind ();
    }

    private static class XMLUpdateStatementInfo extends XMLUpdateInfo
    {
        /**
         * Physical source looked up from the mapping for a matching XSource; it may be set only
         * once.
         */
        private SourcePhysOpImpl sourcePhysOpImpl;

        private XMLUpdateStatementInfo ()
        {            
        }
        
        public void setSourcePhysOpImpl (SourcePhysOpImpl sourcePhysOpImpl)
        {
            assert sourcePhysOpImpl != null;
            assert this.sourcePhysOpImpl == null;

            this.sourcePhysOpImpl = sourcePhysOpImpl;
        }

        public SourcePhysOpImpl getSourcePhysOpImpl ()
        {
            assert sourcePhysOpImpl != null;

            return sourcePhysOpImpl;
        }

        public int getInfoKind ()
        {
            return XMLUpdateInfo.Statement;
        }
    }

    private static class XMLUpdateSequenceInfo extends XMLUpdateInfo
    {
        /**
         * Ordered children. Both visitor creators supply at least two, which the list overload of
         * addXMLUpdateNode relies on.
         */
        private ArrayList children; // array of class XMLUpdateInfo

        private XMLUpdateSequenceInfo ()
        {
        }

        public void setChildren (ArrayList children)
        {
            assert children != null;
            assert !children.isEmpty ();
            assert this.children == null;

            this.children = children;
        }

        public ArrayList getChildren ()
        {
            return children;
        }

        public int getInfoKind ()
        {
            return XMLUpdateInfo.Sequence;
        }
    }

    private static class XMLUpdateChoiceInfo extends XMLUpdateInfo
    {
        /**
         * Exactly two children: index 0 is the then branch and index 1 the else branch, the same
         * order passed to createChoice.
         */
        private ArrayList children;

        private XMLUpdateChoiceInfo ()
        {
        }

        public void setChildren (ArrayList children)
        {
            assert children != null;
            assert children.size () == 2;
            assert this.children == null;

            this.children = children;
        }

        public ArrayList getChildren ()
        {
            return children;
        }

        public int getInfoKind ()
        {
            return XMLUpdateInfo.Choice;
        }
    }

    /**
     * class GetAllXMLUpdateNodeVisitor is used to find all the update sources of one name in the algebra
     * and build their XMLUpdateNode tree
     */
    private static class GetAllXMLUpdateNodeVisitor extends AlgebraPreOrderVisitor
    {
        /**
         * Per-call state set by getAllXMLUpdateNode. xmlUpdateInfo carries the result of the most
         * recently visited subtree up to its parent, and stays null when that subtree has no
         * matching SQL source.
         */
        private String     name;
        private XMLUpdateBatch xmlUpdateBatch;
        private XMLUpdateInfo  xmlUpdateInfo;
        private Map            sourcesMapping;

        public XMLUpdateNode getAllXMLUpdateNode (XMLUpdateBatch xmlUpdateBatch, String name, XOperator root, Map sourcesMapping) throws XQueryException
        {
            assert xmlUpdateBatch != null;
            assert name           != null;
            assert root           != null;
            assert sourcesMapping != null;
            assert !sourcesMapping.isEmpty ();

            this.xmlUpdateBatch = xmlUpdateBatch;
            this.name           = name;
            this.sourcesMapping = sourcesMapping;
            // Must start null, because every visit method asserts that on entry.
            this.xmlUpdateInfo  = null;

            root.accept (this);
            // The tree must contain at least one SQL source with this name.
            assert xmlUpdateInfo != null;

            // The info tree is complete only after the whole walk; the conversion to nodes happens
            // afterwards, in one pass.
            return addXMLUpdateNode (xmlUpdateInfo);
        }

        /**
         * XDJoin and XJoin children are combined as a sequence, while XIf children are combined as
         * a choice by the shared two-child visit.
         */
        public void visit (XDJoin operator) throws XQueryException 
        {
            assert xmlUpdateInfo == null;
            visit (operator, operator.getLeftChild (), operator.getRightChild ());
        }

        public void visit (XIf operator) throws XQueryException 
        {
            assert xmlUpdateInfo == null;
            visit (operator, operator.getThenChild (), operator.getElseChild ());
        }

        public void visit (XJoin operator) throws XQueryException 
        {
            assert xmlUpdateInfo == null;
            visit (operator, operator.getLeftChild (), operator.getRightChild ());
        }

        public void visit (XSequence operator) throws XQueryException 
        {
            assert xmlUpdateInfo == null;

            // Each child is visited in order, and its info is kept only if the child held a
            // matching source.
            int size = operator.size ();
            ArrayList allXMLUpdateInfo = new ArrayList (size);
            for (int i=0; i<size; i++) {
                operator.getChild (i).accept (this);

                if (xmlUpdateInfo != null) {
                    allXMLUpdateInfo.add (xmlUpdateInfo);
                }
                // Reset so the next child's visit finds the field null, as its assertion requires.
                xmlUpdateInfo = null;
            }

            // For example, with children A, B and C where only A and C hold matching sources, two
            // infos are wrapped in a sequence. With only B, B's info is passed up unchanged. With
            // none, the field stays null.
            size = allXMLUpdateInfo.size ();
            if (size > 1) {
                addXMLUpdateSequenceInfo (allXMLUpdateInfo);
            } else if (size == 1) {
                xmlUpdateInfo = (XMLUpdateInfo)allXMLUpdateInfo.get (0);
                assert xmlUpdateInfo != null;
            }
        }
    
        public void visit (XSource operator) throws XQueryException
        {
            assert xmlUpdateInfo == null;

            SourceId sourceId = operator.getSourceId ();
            assert sourceId != null;

            // Non-SQL sources, and SQL sources with another id, leave the field null, so the
            // parent ignores them.
            if (sourceId.isSql ()) {
                if (sourceId.getSourceId ().compareTo (name) == 0) {
                    addXMLUpdateStatementInfo (operator);
                }
            }
        }

        /**
         * combines the update information of two children, as a choice for an if (kind 4),
         * otherwise as a sequence
         */
        private void visit (XOperator parent, XOperator child1, XOperator child2) throws XQueryException
        {
            assert parent != null;
            assert parent.getOperatorKind () == XOperator.XDJOIN ||
                   parent.getOperatorKind () == XOperator.XJOIN ||
                   parent.getOperatorKind () == XOperator.XIF;
            assert child1 != null;
            assert child2 != null;

            // Only an if parent makes a choice; both join kinds make a sequence.
            boolean isChoice = parent.getOperatorKind () == XOperator.XIF;

            // The left or then child is visited first, which fixes the order of the two children
            // in the combined info.
            child1.accept (this);

            XMLUpdateInfo child1XMLUpdateInfo = xmlUpdateInfo;

            // Cleared so the second child's visit passes its null assertion and so its result is
            // not confused with the first child's.
            xmlUpdateInfo = null;

            child2.accept (this);

            XMLUpdateInfo child2XMLUpdateInfo = xmlUpdateInfo;

            if (child1XMLUpdateInfo != null && child2XMLUpdateInfo != null) {

                if (isChoice) {
                    addXMLUpdateChoiceInfo (child1XMLUpdateInfo, child2XMLUpdateInfo);
                } else {
                    
                    // For a join, the right info's quantifier is replaced by the
                    // Quantifier.product of the left operator's quantifier and that info's own
                    // quantifier. This changes the info object before it is grouped.
                    int quantifier = Quantifier.product (child1.getQuantifier (), child2XMLUpdateInfo.getQuantifier ());
                    child2XMLUpdateInfo.setQuantifier (quantifier);
                    
                    addXMLUpdateSequenceInfo (child1XMLUpdateInfo, child2XMLUpdateInfo);
                }
            } else if (child1XMLUpdateInfo != null) {
                // Only the first child matched, so its info is passed up unchanged.
                xmlUpdateInfo = child1XMLUpdateInfo;
            } else if (child2XMLUpdateInfo != null) {
                // For a join, a lone right-hand info is passed up after the same quantifier
                // product as in the two-child case.
                if (!isChoice) {
                    
                    int quantifier = Quantifier.product (child1.getQuantifier (), child2XMLUpdateInfo.getQuantifier ());
                    child2XMLUpdateInfo.setQuantifier (quantifier);

                    xmlUpdateInfo = child2XMLUpdateInfo;
                }
            }
        }

        /**
         * addXMLUpdateChoiceInfo make a choice combine for the two XMLUpdateInfo
         */
        private void addXMLUpdateChoiceInfo (XMLUpdateInfo thenXMLUpdateInfo, XMLUpdateInfo elseXMLUpdateInfo)
        {
            assert thenXMLUpdateInfo != null;
            assert elseXMLUpdateInfo != null;

            // The then info goes at index 0 and the else info at index 1; createChoice receives
            // them in this order.
            ArrayList allXMLUpdateInfo = new ArrayList (2);
            allXMLUpdateInfo.add (thenXMLUpdateInfo);
            allXMLUpdateInfo.add (elseXMLUpdateInfo);
            
            xmlUpdateInfo = new XMLUpdateChoiceInfo ();
            ((XMLUpdateChoiceInfo)xmlUpdateInfo).setChildren (allXMLUpdateInfo);
        }

        private void addXMLUpdateSequenceInfo (XMLUpdateInfo leftXMLUpdateInfo, XMLUpdateInfo rightXMLUpdateInfo)
        {
            assert leftXMLUpdateInfo  != null;
            assert rightXMLUpdateInfo != null;

            ArrayList allXMLUpdateInfo = new ArrayList (2);
            allXMLUpdateInfo.add (leftXMLUpdateInfo);
            allXMLUpdateInfo.add (rightXMLUpdateInfo);

            xmlUpdateInfo = new XMLUpdateSequenceInfo ();
            ((XMLUpdateSequenceInfo)xmlUpdateInfo).setChildren (allXMLUpdateInfo);
        }

        /**
         * Used by the XSequence visit when more than one child produced info; the list becomes the
         * sequence's children as it is.
         */
        private void addXMLUpdateSequenceInfo (ArrayList allXMLUpdateInfo)
        {
            assert allXMLUpdateInfo != null;
            assert allXMLUpdateInfo.size () > 1;

            xmlUpdateInfo = new XMLUpdateSequenceInfo ();
            ((XMLUpdateSequenceInfo)xmlUpdateInfo).setChildren (allXMLUpdateInfo);
        }

        private void addXMLUpdateStatementInfo (XSource operator)
        {
            assert operator != null;
            assert operator.getSourceId ().isSql ();

            xmlUpdateInfo = new XMLUpdateStatementInfo ();

            // The mapping is keyed by the XSource operator object itself, and every matching
            // source must have an entry.
            SourcePhysOpImpl source = (SourcePhysOpImpl)sourcesMapping.get (operator);
            assert source != null;
            ((XMLUpdateStatementInfo)xmlUpdateInfo).setSourcePhysOpImpl (source);
        }

        /**
         * generate the actual XMLUpdateNode
         */
        private XMLUpdateNode addXMLUpdateNode (XMLUpdateInfo xmlUpdateInfo) throws XQueryException
        {
            assert xmlUpdateInfo != null;

            XMLUpdateNode xmlUpdateNode = null;

            // Children are converted first through the list overload, then wrapped using this
            // info's own quantifier, so the node tree mirrors the info tree.
            int infoKind = xmlUpdateInfo.getInfoKind ();
            int quantifier = xmlUpdateInfo.getQuantifier ();

            switch (infoKind) {
            case XMLUpdateInfo.Choice :
                {
                    ArrayList allXMLUpdateInfo = ((XMLUpdateChoiceInfo)xmlUpdateInfo).getChildren ();
                    ArrayList allXMLUpdateNode = addXMLUpdateNode (allXMLUpdateInfo);

                    // Index 0 becomes the then node and index 1 the else node, matching the order
                    // in which the choice info was built.
                    xmlUpdateNode = xmlUpdateBatch.createChoice ((XMLUpdateNode)allXMLUpdateNode.get (0),
                                                                 (XMLUpdateNode)allXMLUpdateNode.get (1),
                                                                 quantifier);
                }
                break;

            case XMLUpdateInfo.Sequence :
                {
                    ArrayList allXMLUpdateInfo = ((XMLUpdateSequenceInfo)xmlUpdateInfo).getChildren ();
                    ArrayList allXMLUpdateNode = addXMLUpdateNode (allXMLUpdateInfo);

                    xmlUpdateNode = xmlUpdateBatch.createSequence (allXMLUpdateNode, quantifier);
                }
                break;

            case XMLUpdateInfo.Statement :
                {
                    SourcePhysOpImpl sourcePhysOpImpl = ((XMLUpdateStatementInfo)xmlUpdateInfo).getSourcePhysOpImpl ();
                    assert sourcePhysOpImpl != null;

                    // A statement leaf lets its physical source build its own node within the
                    // batch, using the quantifier stored on the info.
                    xmlUpdateNode = sourcePhysOpImpl.getXMLUpdateNode (xmlUpdateBatch, quantifier);
                }
                break;

            default :
                {
                    // Unreachable for the three info subclasses, which each return one of the
                    // handled kinds.
                    assert false;
                }
            }

            assert xmlUpdateNode != null;
            return xmlUpdateNode;
        }
        
        /**
         * addXMLUpdateNode traverses the allXMLUpdateInfo to generate all XMLUpdateNode
         */
        private ArrayList addXMLUpdateNode (ArrayList allXMLUpdateInfo) throws XQueryException
        {
            assert allXMLUpdateInfo != null;
            // Holds because choice lists always hold two infos and sequence lists at least two.
            assert allXMLUpdateInfo.size () > 1;

            ArrayList allXMLUpdateNode = new ArrayList (allXMLUpdateInfo.size ());
            for (Iterator i = allXMLUpdateInfo.iterator (); i.hasNext (); ) {
                XMLUpdateInfo xmlUpdateInfo = (XMLUpdateInfo)i.next ();

                XMLUpdateNode xmlUpdateNode = addXMLUpdateNode (xmlUpdateInfo);
                allXMLUpdateNode.add (xmlUpdateNode);
            }

            assert (allXMLUpdateNode != null);
            // One node per info, in the same order, so callers can rely on positions such as then
            // and else.
            assert (allXMLUpdateNode.size () == allXMLUpdateInfo.size ());

            return allXMLUpdateNode;
        }
    }
}

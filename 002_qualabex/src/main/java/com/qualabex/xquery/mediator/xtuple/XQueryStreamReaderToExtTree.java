/*
 * Builds a tree through an ExtObjectModelFactory and gives each node an ExtNodeId. The id pairs a
 * fixed tree id with the reader's own node id, or with a freshly generated one when the reader
 * supplies none. processCurrentEvent feeds a single event to the shared building code and reports
 * the factory's current node number. For attributes that number is encoded as a negative value,
 * and getNode reverses the encoding to return either the node or its attribute. ExtNodeId orders
 * ids by tree first and then by node id.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

/**
 * Utility class used to build an external object tree from an XQueryStreamReader.
 */
public class XQueryStreamReaderToExtTree extends XQueryStreamReaderToSaxon {

    protected ExtObjectModelFactory extModelFactory;

    /**
     * Shared by every id this builder creates, so all nodes of one build sort together.
     */
    private final Comparable           treeId;
    /**
     * Supplies ids for nodes whose reader gives none.
     */
    private VarNameGenerator      nodeIdGenerator;

    public XQueryStreamReaderToExtTree( ExtObjectModelFactory OMFactory, Comparable treeId, VarNameGenerator nodeIdGenerator )
    {
        super( OMFactory );

        this.extModelFactory = OMFactory;
        this.treeId          = treeId;
        this.nodeIdGenerator = nodeIdGenerator;
    }

    public XQueryStreamReaderToExtTree( ExtObjectModelFactory OMFactory, boolean createOrphans, Comparable treeId, VarNameGenerator nodeIdGenerator )
    {
        super( OMFactory, createOrphans );

        this.extModelFactory = OMFactory;
        this.treeId          = treeId;
        this.nodeIdGenerator = nodeIdGenerator;
    }

    /**
     * Process the current XQueryStreamReader event.
     * @return the current node number; for an attribute the negated node number of its owner.
     */
    public int processCurrentEvent( XQueryStreamReader xqsr, int eventType ) throws XQueryException
    {
        // Orphan mode has no node numbers, so only the tree-building path may use this method.
        assert( !createOrphans );
        // A null reader skips the event-type consistency check.
        assert( xqsr == null || xqsr.getEventType() == eventType );
        switch( eventType )
        {
            case 7 : processStartDocument          ( xqsr ); return extModelFactory.getCurrentNodeNr();
            case 8 : processEndDocument            ( xqsr ); return extModelFactory.getCurrentNodeNr();
            case 1 : processStartElement           ( xqsr ); return extModelFactory.getCurrentNodeNr();
            case 2 : processEndElement             ( xqsr ); return extModelFactory.getCurrentNodeNr();
            case 5 : processComment                ( xqsr ); return extModelFactory.getCurrentNodeNr();
            case 3 : processProcessingInstruction  ( xqsr ); return extModelFactory.getCurrentNodeNr();
            case 4 : processCharacters             ( xqsr ); return extModelFactory.getCurrentNodeNr();
            case 12: processCharactersArray        ( xqsr ); return extModelFactory.getCurrentNodeNr();
            // An attribute is reported as the negated number of its owner, so an owner of 5 gives
            // -5. An owner of 0 gives Integer.MIN_VALUE, because -0 would be indistinguishable
            // from the non-attribute node 0.
            case 10: processAttribute              ( xqsr ); int nodeNr = extModelFactory.getCurrentNodeNr(); return nodeNr == 0 ? Integer.MIN_VALUE : -nodeNr;
            case 11: processAtomicValue( xqsr ); return extModelFactory.getCurrentNodeNr();

            // Any event type not listed above is rejected.
            default: throw new XQueryException();
        }
    }

    /**
     * Get the node in the object tree given either the root node number or an attribute node number.
     */
    public NodeInfo getNode( int nodeNr )
    {
        // Non-negative numbers refer directly to a node, never to an attribute.
        if( nodeNr >= 0 )
        {
            return extModelFactory.getNode( nodeNr );
        }
        else
        {
            // Undoes the encoding from processCurrentEvent: -5 becomes 5, and Integer.MIN_VALUE
            // becomes 0.
            nodeNr = nodeNr == Integer.MIN_VALUE ? 0 : -nodeNr;
            // The owner built for a standalone attribute holds that attribute only, so the first
            // item on its attribute axis is the one wanted.
            NodeInfo node = extModelFactory.getNode( nodeNr );
            // attribute axis
            return (NodeInfo)node.iterateAxis( Axis.ATTRIBUTE ).next();
        }
    }

    protected Comparable getIdentity( XQueryStreamReader xqsr )
    {
        // The reader's own id is preferred, and a generated name is used only when that id is
        // null.
        Comparable nodeId = xqsr.getNodeId();

        if( nodeId == null )
            nodeId = nodeIdGenerator.newVarName(); 

        return new ExtNodeId( treeId, nodeId );
    }

    protected Comparable getIdentity( XQueryStreamReader xqsr, int attributeIx )
    {
        // Attributes carry their own ids, looked up by index in the current element.
        Comparable nodeId = xqsr.getAttributeNodeId( attributeIx );

        if( nodeId == null )
            nodeId = nodeIdGenerator.newVarName(); 

        return new ExtNodeId( treeId, nodeId );
    }

    public static final class ExtNodeId implements Comparable
    {
        public final Comparable treeId;
        public final Comparable nodeId;

        public ExtNodeId( Comparable treeId, Comparable nodeId )
        {
            assert( treeId != null );
            assert( nodeId != null );
            this.treeId = treeId;
            this.nodeId = nodeId;
        }

        public int compareTo( Object o )
        {
            assert( o instanceof ExtNodeId );
            ExtNodeId id = (ExtNodeId)o;
            // Ids from different trees are ordered by tree id alone.
            int compareTo = treeId.compareTo( id.treeId );
            if( compareTo == 0 )
            {
                // Node ids of different classes are never compared directly. They are ordered by
                // class name, so an Integer id sorts before a String id because
                // "java.lang.Integer" < "java.lang.String".
                if( nodeId.getClass() != id.nodeId.getClass() )
                    return nodeId.getClass().getName().compareTo( id.nodeId.getClass().getName() );
                compareTo = nodeId.compareTo( id.nodeId );
            }
            return compareTo;
        }

        public String toString()
        {
            return treeId + ": " + nodeId;
        }
    }
}

/*
 * Builds a linked tree through an ObjectModelFactory and reuses the shared event handling of its
 * superclass. processCurrentEvent feeds a single event into the model but cannot report a
 * position, because linked tree nodes carry no numbers. It always returns the NO_NODENR sentinel
 * instead. getNode is not supported, so callers must obtain nodes from the factory's current root.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * Utility class used to build a linked object tree from an XQueryStreamReader.
 */
public class XQueryStreamReaderToLinkedTree extends XQueryStreamReaderToSaxon
{
    /**
     * Sentinel returned for every event. Here Integer.MIN_VALUE only means "no number", whereas in
     * the external tree builder it encodes an attribute of node 0.
     */
    private final int NO_NODENR = Integer.MIN_VALUE;

    public XQueryStreamReaderToLinkedTree( ObjectModelFactory OMFactory )
    {
        super( OMFactory );
    }

    public XQueryStreamReaderToLinkedTree( ObjectModelFactory OMFactory, boolean createOrphans )
    {
        super( OMFactory, createOrphans );
    }

    /**
     * Process the current XQueryStreamReader event.  No node number is available for a linked tree.
     */
    public int processCurrentEvent( XQueryStreamReader xqsr, int eventType ) throws XQueryException
    {
        // Orphan mode is excluded here just as it is in the external tree builder.
        assert( !createOrphans );
        assert( xqsr == null || xqsr.getEventType() == eventType );
        switch( eventType )
        {
            case 7 : processStartDocument          ( xqsr ); return NO_NODENR;
            case 8 : processEndDocument            ( xqsr ); return NO_NODENR;
            case 1 : processStartElement           ( xqsr ); return NO_NODENR;
            case 2 : processEndElement             ( xqsr ); return NO_NODENR;
            case 5 : processComment                ( xqsr ); return NO_NODENR;
            case 3 : processProcessingInstruction  ( xqsr ); return NO_NODENR;
            case 4 : processCharacters             ( xqsr ); return NO_NODENR;
            case 12: processCharactersArray        ( xqsr ); return NO_NODENR;
            // Unlike the external tree builder, attributes get no negative encoding here, since
            // there is no number to negate.
            case 10: processAttribute              ( xqsr ); return NO_NODENR;
            case 11: processAtomicValue( xqsr ); return NO_NODENR;

            // Unrecognized event types fail rather than being ignored.
            default: throw new XQueryException();
        }
    }

    /**
     * Node lookup by number is not supported for a linked tree.
     */
    public NodeInfo getNode( int nodeNr )
    {
        // With assertions disabled, the method returns null instead of failing.
        assert( false );
        return null;
    }
}

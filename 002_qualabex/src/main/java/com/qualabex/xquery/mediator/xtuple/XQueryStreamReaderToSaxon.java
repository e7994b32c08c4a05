package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.saxon.event.LocationProvider;
import com.qualabex.xquery.saxon.exttree.ExtDocumentImpl;
import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.AxisIterator;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.Orphan;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * Utility class used to build a fully constructed Saxon object tree from an XQueryStreamReader.
 */
public abstract class XQueryStreamReaderToSaxon
{
    /**
     * The number of open documents and elements. Only items completed at depth 0 are returned from
     * process; deeper events only add content to the factory.
     */
    private int                     depth;  // depth==0 means we are at the root level
    protected ObjectModelFactory    omFactory;
    protected boolean               createOrphans;
    /**
     * When true, the simulated-node branches cast the current root to ExtDocumentImpl. Any other
     * root type then throws ClassCastException.
     */
    protected boolean               needNodeIdentity = false;

    public XQueryStreamReaderToSaxon ( ObjectModelFactory OMFactory )
    { 
        omFactory = OMFactory; 
    }

    public XQueryStreamReaderToSaxon ( ObjectModelFactory OMFactory, boolean createOrphans )
    { 
        this.createOrphans  = createOrphans; 
        omFactory = OMFactory; 
    }

    /**
     * Read all remaining events from the XQueryStreamReader and create an object tree.
     * @param xqsr is read up to the end of the stream by this call.
     * @return a Saxon Value holding the top level items created.
     */
    public final Value process( XQueryStreamReader xqsr ) throws XQueryException
    {
        // The array grows by doubling from 10: the 11th item copies into 20 slots, the 21st into
        // 40.
        Item[] itemList     = new Item[10];
        int    itemListSize = 0;

        int eventType = 0;

        // 0 marks the end of the stream
        while( ( eventType = xqsr.next() ) != 0 )
        {
            // 13 hands over to a nested stream
            if( eventType == 13 )
            {
                // From here on only the nested stream is read. The outer reader is not read again
                // by this loop.
                xqsr = xqsr.getStream();
                continue;
            }

            Item item   = processNextEvent( xqsr );

            // Events inside an open element or document return null. Only finished top-level items
            // are collected.
            if( item != null )
            {
                if( itemListSize == itemList.length )
                {
                    Item[] tmp = itemList;
                    itemList = new Item[itemListSize * 2];
                    System.arraycopy( tmp, 0, itemList, 0, itemListSize );
                }

                itemList[itemListSize ++] = item;
            }
        }

        Value val;
        
        // No items gives the empty sequence and one item a singleton. More items give an extent
        // over the first itemListSize slots, so unused trailing slots are ignored.
        if( itemListSize == 0 )
        {
            val = EmptySequence.getInstance();
        }
        else if( itemListSize == 1 )
        {
            val = Value.asValue( itemList[0] );
        }
        else
        {
            val = new SequenceExtent( itemList, 0, itemListSize );
        }

        return val;
    }

    /**
     * Handles one event the caller has already read and returns a node number, or a sentinel where
     * numbers are not supported.
     */
    public abstract int processCurrentEvent( XQueryStreamReader xqsr, int eventType ) throws XQueryException;
    public abstract NodeInfo getNode( int nodeNr );

    /**
     * Process the current XQueryStreamReader event.
     */
    private Item processNextEvent( XQueryStreamReader xqsr ) throws XQueryException
    {
        switch( xqsr.getEventType() )
        {
            case 7 : return processStartDocument          ( xqsr );
            case 8 : return processEndDocument            ( xqsr );
            case 1 : return processStartElement           ( xqsr );
            case 2 : return processEndElement             ( xqsr );
            case 5 : return processComment                ( xqsr );
            case 3 : return processProcessingInstruction  ( xqsr );
            case 4 : return processCharacters             ( xqsr );
            case 12: return processCharactersArray        ( xqsr );
            case 10: return processAttribute              ( xqsr );
            case 11: return processAtomicValue( xqsr );

            // Any other event type aborts. End of stream (0) and nested streams (13) are handled
            // in process and never get here.
            default: throw new XQueryException();
        }
    }

    /**
     * Process start element, namespace and attribute events
     * @param xqsr the XQueryStreamReader containing the element events
     * @return null
     */
    protected Item processStartElement( XQueryStreamReader xqsr ) throws XQueryException
    {
        String prefix = xqsr.getPrefix();
        // Missing prefixes and namespace URIs are passed to the factory as empty strings, never
        // null.
        prefix = (prefix == null ? "" : prefix);

        String uri  = xqsr.getNamespaceURI();
        uri    = (uri == null ? "" : uri);

        omFactory.startElement( prefix,
                                uri, 
                                xqsr.getLocalName(), 
                                BuiltInType.ellefen2saxon( xqsr.getObjectAtomicType() ),
                                getIdentity( xqsr ) );

        // Namespaces and attributes must follow startElement and come before any child, so they
        // are all emitted from this one start event.
        for( int index=0; index<xqsr.getNamespaceCount(); index++ )
        {
            prefix = xqsr.getNamespacePrefix( index );
            prefix = (prefix == null ? "" : prefix);

            uri = xqsr.getNamespaceURI( index );
            uri = (uri == null ? "" : uri);

            omFactory.namespace( prefix, uri );
        }

        for( int index=0; index<xqsr.getAttributeCount(); index++ )
        {
            prefix = xqsr.getAttributePrefix( index );
            prefix = (prefix == null ? "" : prefix);

            uri = xqsr.getAttributeNamespace( index );
            uri = (uri == null ? "" : uri);

            omFactory.attribute( prefix, 
                                 uri,
                                 xqsr.getAttributeLocalName( index ), 
                                 BuiltInType.ellefen2saxon( xqsr.getAttributeAtomicType( index ) ),
                                 xqsr.getAttributeValue( index ),
                                 getIdentity( xqsr, index ) );
        }

        // Raised only after the element's own namespaces and attributes are added.
        depth++;

        return null;
    }

    /**
     * Process the ATOMIC_VALUE event
     * @param xqsr the XQueryStreamReader  containing the ATOMIC_VALUE event
     * @return the atomic value when it occurs on the top level, otherwise null.
     */
    protected Item processAtomicValue( XQueryStreamReader xqsr ) throws XQueryException
    {
        // At the top level an atomic value becomes a standalone item. Inside a tree it is written
        // as text content of the open node.
        if( depth == 0 )
        {
            return com.qualabex.xquery.mediator.conversion.Utils.convertXQueryStreamReaderToSaxonType( xqsr.getObject(), xqsr.getObjectAtomicType() );
        }
        else
        {
            omFactory.characters( xqsr.getText(), getIdentity( xqsr ) );
        }

        return null;
    }

    /**
     * Process the ATTRIBUTE event
     * @param xqsr the XQueryStreamReader containing the ATTRIBUTE event
     * @return the attribute node created.
     */
    protected Item processAttribute( XQueryStreamReader xqsr ) throws XQueryException
    {
        // Attribute events are expected only at the top level; attributes of elements arrive with
        // the start element event.
        assert( depth == 0 );
        if( createOrphans )
        {
            Orphan attr = omFactory.makeOrphan();
            attr.setNodeKind( Type.ATTRIBUTE );
            attr.setTypeAnnotation( BuiltInType.ellefen2saxon( xqsr.getObjectAtomicType() ) );

            // The event carries a single attribute, so only index 0 of the attribute accessors is
            // read.
            String prefix = xqsr.getAttributePrefix(0);
            prefix = (prefix == null ? "" : prefix);

            String uri  = xqsr.getAttributeNamespace(0);
            uri    = (uri == null ? "" : uri);

            int nameCode = omFactory.allocate( prefix, uri, xqsr.getAttributeLocalName(0) );
            attr.setNameCode( nameCode );

            String value = xqsr.getAttributeValue(0);

            attr.setStringValue( value );
        
            return attr;
        }
        else
        {
            // Simulate an element holding the single attribute
            omFactory.startElement( "", 
                                    "", 
                                    "e", 
                                    631, 
                                    getIdentity( xqsr ) );

            String prefix = xqsr.getAttributePrefix(0);
            prefix = (prefix == null ? "" : prefix);

            String uri  = xqsr.getAttributeNamespace(0);
            uri    = (uri == null ? "" : uri);

            String localName = xqsr.getAttributeLocalName(0);

            omFactory.attribute( prefix, 
                                 uri, 
                                 localName, 
                                 631,
                                 xqsr.getAttributeValue( 0 ),
                                 getIdentity( xqsr, 0 ) );
            omFactory.endElement();

            // The wrapper element is the current root. Its first attribute is the one just added,
            // and that attribute is returned rather than the wrapper.
            NodeInfo node = omFactory.getCurrentRoot();
            // attribute axis
            AxisIterator children = node.iterateAxis( Axis.ATTRIBUTE );
            return children.next();
        }
    }

    /**
     * Process end element
     * @param xqsr the XQueryStreamReader containing the end element events
     * @return the root node when the top level element ends, otherwise null.
     */
    protected Item processEndElement( XQueryStreamReader xqsr ) throws XQueryException
    {
        Item item = null;

        omFactory.endElement();

        // depth still counts this element, so 1 means the top-level element has just closed and
        // the finished root is the item.
        if( depth == 1 )
        {
            item = omFactory.getCurrentRoot();
        }

        // Decremented only after the check above.
        depth--;

        return item;
    }

    /**
     * Process the characters event
     * @param xqsr the XQueryStreamReader containing an characters event
     * @return the text node when it occurs on the top level, otherwise null.
     */
    protected Item processCharacters( XQueryStreamReader xqsr ) throws XQueryException
    {
        Item item;

        if( depth == 0 )
        {
            item = null;
            if( createOrphans )
            {
                Orphan text = omFactory.makeOrphan();
                text.setNodeKind( Type.TEXT );
                text.setStringValue( xqsr.getText() );
                item = text;
            }
            else
            {
                // Simulate text node.
                omFactory.startDocument( getIdentity( xqsr ) );
                String characters = xqsr.getText();
                // Two identities are requested, one for the wrapper document and one for the text
                // node.
                omFactory.characters( characters, getIdentity( xqsr ) ); 
                omFactory.endDocument();
                AxisIterator children = null;

                // child axis
                if( needNodeIdentity )
                {
                    // Both branches iterate the same axis; this one differs only in requiring an
                    // ExtDocumentImpl root.
                    ExtDocumentImpl document = (ExtDocumentImpl)omFactory.getCurrentRoot();
                    children = document.iterateAxis( Axis.CHILD );
                }
                else
                {
                    NodeInfo document = omFactory.getCurrentRoot();
                    children = document.iterateAxis( Axis.CHILD );
                }

                // The wrapper document's first child is the text node just added. The text node is
                // returned, not the document.
                item = children.next();
            }
        }
        else
        {
            item = null;
            String characters = xqsr.getText();
            omFactory.characters( characters, getIdentity( xqsr ) ); 
        }

        return item;
    }

    /**
     * Process the characters array event
     * @param xqsr the XQueryStreamReader containing an characters array event
     * @return the text node when it occurs on the top level, otherwise null.
     */
    protected Item processCharactersArray( XQueryStreamReader xqsr ) throws XQueryException
    {
        Item item;

        if( depth == 0 )
        {
            item = null;
            if( createOrphans )
            {
                Orphan text = omFactory.makeOrphan();
                text.setNodeKind( Type.TEXT );
                // The orphan reads the text through getText, not through the character array.
                text.setStringValue( xqsr.getText() );
                item = text;
            }
            else
            {
                // Simulate text node.
                omFactory.startDocument( getIdentity( xqsr ) );
                // Same as processCharacters, but the text is passed as a character array.
                omFactory.characters( xqsr.getCharactersArray(), getIdentity( xqsr ) ); 
                omFactory.endDocument();
                AxisIterator children = null;

                // child axis
                if( needNodeIdentity )
                {
                    ExtDocumentImpl document = (ExtDocumentImpl)omFactory.getCurrentRoot();
                    children = document.iterateAxis( Axis.CHILD );
                }
                else
                {
                    NodeInfo document = omFactory.getCurrentRoot();
                    children = document.iterateAxis( Axis.CHILD );
                }

                item = children.next();
            }
        }
        else
        {
            item = null;
            omFactory.characters( xqsr.getCharactersArray(), getIdentity( xqsr ) );
        }

        return item;
    }

    /**
     * Process the comment event.
     * @param xqsr the XQueryStreamReader containing a comment event
     * @return the comment node when it occurs on the top level, otherwise null.
     */
    protected Item processComment( XQueryStreamReader xqsr ) throws XQueryException
    {
        Item item;
        if( depth == 0 )
        {
            item = null;
            if( createOrphans )
            {
                Orphan comment = omFactory.makeOrphan();
                comment.setNodeKind( Type.COMMENT );
                comment.setStringValue( xqsr.getText() );
                item = comment;
            }
            else
            {
                // Simulate a comment (cannot have comment without document node).
                omFactory.startDocument( getIdentity( xqsr ) );
                String comment = xqsr.getText();
                omFactory.comment( comment, getIdentity( xqsr ) );
                omFactory.endDocument();
                AxisIterator children = null;

                // child axis
                if( needNodeIdentity )
                {
                    ExtDocumentImpl document = (ExtDocumentImpl)omFactory.getCurrentRoot();
                    children = document.iterateAxis( Axis.CHILD );
                }
                else
                {
                    NodeInfo document = omFactory.getCurrentRoot();
                    children = document.iterateAxis( Axis.CHILD );
                }

                // The comment node is the wrapper document's only child, and it is what gets
                // returned.
                item = children.next();
            }
        }
        else
        {
            item = null;
            String comment = xqsr.getText();
            omFactory.comment( comment, getIdentity( xqsr ) );
        }
        return item;
    }

    /**
     * Process the processing instruction event.
     * @param xqsr the XQueryStreamReader containing a processing instruction event
     * @return the processing instruction node when it occurs on the top level, otherwise null.
     */
    protected Item processProcessingInstruction( XQueryStreamReader xqsr ) throws XQueryException
    {
        Item item;

        if( depth == 0 )
        {
            item = null;
            if( createOrphans )
            {
                Orphan pi = omFactory.makeOrphan();
                pi.setNodeKind( Type.PROCESSING_INSTRUCTION );
                // The target becomes a name code with an empty prefix and namespace.
                int nameCode = omFactory.allocate( "", "", xqsr.getPITarget() );
                pi.setNameCode( nameCode );
                pi.setStringValue( xqsr.getPIData() );
                item = pi;
            }
            else
            {
                // Simulate a pi (cannot have pi without document node).
                omFactory.startDocument( getIdentity( xqsr ) );
                String piTarget  = xqsr.getPITarget();
                String piData    = xqsr.getPIData();
                omFactory.processingInstruction( piTarget, piData, getIdentity( xqsr ) );
                omFactory.endDocument();
                AxisIterator children = null;

                // child axis
                if( needNodeIdentity )
                {
                    ExtDocumentImpl document = (ExtDocumentImpl)omFactory.getCurrentRoot();
                    children = document.iterateAxis( Axis.CHILD );
                }
                else
                {
                    NodeInfo document = omFactory.getCurrentRoot();
                    children = document.iterateAxis( Axis.CHILD );
                }
        
                item = children.next();
            }
        }
        else
        {
            item = null;
            String piTarget  = xqsr.getPITarget();
            String piData    = xqsr.getPIData();
            omFactory.processingInstruction( piTarget, piData, getIdentity( xqsr ) );
        }

        return item;
    }

    /**
     * Process the start document event.
     * @param xqsr the XQueryStreamReader containing a start document event
     * @return null
     */
    protected Item processStartDocument( XQueryStreamReader xqsr ) throws XQueryException
    {
        omFactory.startDocument( getIdentity( xqsr ) );
        // Documents count toward depth just as elements do.
        depth ++;
        return null;
    }

    /**
     * Process the end document event.
     * @param xqsr the XQueryStreamReader containing an end document event
     * @return the document node when the top level document ends, otherwise null.
     */
    protected Item processEndDocument( XQueryStreamReader xqsr ) throws XQueryException
    {
        omFactory.endDocument();
        Item item = null;

        // Checked before the decrement, so 1 means the top-level document just ended.
        if( depth == 1 )
            item = omFactory.getCurrentRoot();

        depth --;

        return item;
    }

    /**
     * @param xqsr
     * @return an identity value uniquely distinguishing this xqsr.
     */
    protected Comparable getIdentity( XQueryStreamReader xqsr )
    {
        // The base class tracks no node identity and passes null for every node. Subclasses
        // override this to supply ids.
        return null;
    }

    /**
     * @param xqsr
     * @param attributeIx the index of the attribute for which an identity should be created.
     * @return an identity value uniquely distinguishing this xqsr.
     */
    protected Comparable getIdentity( XQueryStreamReader xqsr, int attributeIx )
    {
        return null;
    }

    public final void setSystemId( String systemId )
    {
        omFactory.setSystemId( systemId );
    }

    public final void setLocationProvider( LocationProvider locator )
    {
        omFactory.setLocationProvider( locator );
    }
}

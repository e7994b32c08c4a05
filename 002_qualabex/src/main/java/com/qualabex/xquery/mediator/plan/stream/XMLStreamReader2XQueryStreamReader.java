/*
 * Wraps an XMLStreamReader as an XQuery stream reader that tracks the current depth and a node id
 * that grows with every event. It can also feed events to a shared materializer, so a subtree can
 * be built as a node while it is still being streamed. startMaterialization builds the current
 * event and records an end depth one below the current one. After that, _next hands events to the
 * materializer when asked to, and turns materialization off once the depth returns to that end
 * depth. endMaterialization either drives the stream to that point or closes the open levels
 * without reading further. Shared state lives in the execution context: currentNodeNr is reset to
 * Integer.MIN_VALUE on each event to mean "no node built yet", and an optional name stack mirrors
 * the open levels.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.Platform;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.saxon.event.LocationProvider;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.stream.DelegateXQueryStreamReader;
import com.qualabex.xquery.stream.XMLStreamReaderToXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * XMLStreamReader2XQueryStreamReader.
 * 
 * Extension of XQueryStreamReader which wraps internal XMLStreamReaders and provides interface
 * for materialization.
 */
class XMLStreamReader2XQueryStreamReader
extends XMLStreamReaderToXQueryStreamReader
implements SXQueryStreamReader
{
	// runtime objects
	protected Platform platform;
	/**
	 * Shared with other readers through the execution context, so currentNodeNr and the
	 * materializer are not owned by this reader alone.
	 */
	private MaterializingContext materializingContext;
	protected LocationProvider locationProvider;
	
	// some state
	protected int currentDepth;
	protected long nodeId;
	private boolean isMaterializing;
	private boolean materializeOnNext;
	/**
	 * Depth at which materialization ends: one less than the depth when it started, e.g. starting
	 * at depth 3 gives 2.
	 */
	private int materializingEndDepth;
	private final TripleStack levelCorrectingNameStack;
	/**
	 * Either this reader or a namespace-correcting wrapper around it; the materializer reads event
	 * data through it.
	 */
	private XQueryStreamReader materializingReader;
	
	// cstr
	
	public XMLStreamReader2XQueryStreamReader( SExecutionContext scontext, XMLStreamReader delegate )
	throws XQueryException
	{
		super( delegate );
		assert scontext != null;
		
		this.platform = scontext.shared.executionContext.getPlatform();
		assert this.platform != null;
		this.materializingContext = scontext.shared.materializingContext;
		assert this.materializingContext != null;
		this.locationProvider = scontext.shared.locationProvider;
		assert this.locationProvider != null;
		
		// When the wrapped reader is already positioned inside a level, depth starts at 1 and the
		// name stack is seeded with one entry, so the later pop for its closing event has a
		// matching push.
		this.currentDepth = LevelModifier[ this.eventType ];
		this.isMaterializing = false;
		this.levelCorrectingNameStack = scontext.shared.levelCorrectingNameStack;
		if( this.levelCorrectingNameStack != null ) {
			this.levelCorrectingNameStack.clear();
			if( this.currentDepth > 0 ) {
				assert this.currentDepth == 1;
				if( this.eventType == 7 ) {
					this.levelCorrectingNameStack.push( null, null, null );
				}
				else {
					assert this.eventType == 1;
					this.levelCorrectingNameStack.push(
							getLocalName(), getPrefix(), getNamespaceURI()
					);
				}
			}
		}
	}
	
	// implement XQueryStreamReader
	
	protected void _close()
	throws XQueryException
	{
		try {
			super.close();
		}
		finally {
			// Runs in finally so the references are dropped even when closing the delegate throws.
			this.platform = null;
			this.materializingReader = null;
		}
	}
	
	protected int _next()
	throws XQueryException
	{
		// Event 0 is sticky: once reached, further calls return 0 without touching the delegate.
		if( this.eventType == 0 ) {
			return 0;
		}
		// After event 8 the delegate is not asked for more; the stream moves straight to 0.
		if( this.eventType == 8 ) {
			this.eventType = 0;
		}
		else {
			try {
				this.eventType = XMLStreamToXQueryStreamEvent[ this.delegate.next() ];
				// skip events without an XQuery counterpart
				while( this.eventType == Integer.MIN_VALUE) {
					this.eventType = XMLStreamToXQueryStreamEvent[ this.delegate.next() ];
				}
			}
			catch( XMLStreamException e ) {
				throw createXmlParseException( e );
			}
		}
		this.currentDepth += LevelModifier[ this.eventType ];
		this.nodeId++;
		// no node number known for the new event yet
		this.materializingContext.currentNodeNr = Integer.MIN_VALUE;
		if( this.isMaterializing ) {
			// Without materializeOnNext, events are not built here; they are built lazily when
			// materializeCurrentEvent is called.
			if( this.materializeOnNext ) {
				this.materializingContext.currentNodeNr = this.materializingContext.materializer.processCurrentEvent(
						this.materializingReader, this.eventType
				);
				if(
						this.materializingContext.needNamecodeInterning &&
						(
								this.eventType == 1 ||
								this.eventType == 3
						)
				) {
					this.materializingContext.processNamecodeInterning(
							this.materializingReader,
							this.eventType
					);
				}
			}
			// For example, with end depth 2, the first event that brings the depth back to 2 stops
			// materialization, after that event has been handed to the materializer.
			if( this.currentDepth == this.materializingEndDepth ) {
				this.isMaterializing = false;
			}
		}
		// Push on event 1 and pop on events 2 and 8, so the stack height follows the open levels.
		if( this.levelCorrectingNameStack != null ) {
			if( this.eventType == 1 ) {
				this.levelCorrectingNameStack.push(
						getLocalName(), getPrefix(), getNamespaceURI()
				);
			}
			else if(
					this.eventType == 2 ||
					this.eventType == 8
			) {
				this.levelCorrectingNameStack.pop();
			}
		}
		return this.eventType;
	}
	
	public boolean isStreamingSubview()
	{
		return true;
	}
	
	public boolean isDepthCorrecting()
	{
		return false;
	}
	
	public int getCurrentDepth()
	{
		return this.currentDepth;
	}
	
	public Comparable getNodeId()
	{
		// Wraps the per-event counter, so ids grow in stream order.
		return new Long(this.nodeId);
	}
	
	public void preserveNamespaces()
	throws XQueryException
	{
		assert false;
	}
	
	public boolean supportsSkipElement()
	{
		return true;
	}
	
	public void skipElement()
	throws XQueryException
	{
		this.eventType = 1;
		assert this.delegate.getEventType() == XMLStreamConstants.START_ELEMENT;
		
		// Materializing or name tracking has to see every event, so the element is walked through
		// _next until the depth drops below its start depth instead of being skipped in one step.
		if( this.isMaterializing || this.levelCorrectingNameStack != null ) {
			// True only if the start element was built lazily (not on-next) for this event; the
			// matching end event is then built explicitly after the walk, because _next did not
			// build it.
			boolean materializeEndElement =
				this.isMaterializing &&
				! this.materializeOnNext &&
				this.materializingContext.currentNodeNr != Integer.MIN_VALUE
			;
			
			int startDepth = this.currentDepth;
			do {
				this._next();
			}
			while( this.currentDepth >= startDepth );
			if( materializeEndElement ) {
				this.materializeCurrentEvent();
			}
		}
		else {
			try {
				// The fast path bypasses _next, so depth is adjusted by hand below and nodeId does
				// not advance for the skipped events.
				this.platform.skipElement( this.delegate );
			}
			catch( XQueryException e ) {
				// Prefers the location provider's system id and falls back to the delegate's
				// location when that id is null or empty.
				String systemId = this.locationProvider.getSystemId( -1 );
				if( systemId == null || systemId.length() == 0 ) {
					Location location = this.delegate.getLocation();
					if( location != null ) {
						systemId = location.getSystemId();
					}
				}
				throw MediatorMessage.createXMLParseXQueryException( e, systemId );
			}
			this.currentDepth--;
		}
		assert this.delegate.getEventType() == XMLStreamConstants.END_ELEMENT;
		this.eventType = 2;
	}
	
	// implement SXQueryStreamReader
	
	public boolean isMaterializing()
	{
		return this.isMaterializing;
	}
	
	public Item startMaterialization(
			boolean materializeOnNext,
			MaterializingSXQueryStreamReader.NamespaceContext namespaceContext
	)
	throws XQueryException
	{
		// An event that changes no level leaves materialization off once built, so a node
		// already built for it (another plan's listener on the shared stream built it) is taken
		// as an element's is while it is materialized; building it again gave a second node.
		if(
				! this.isMaterializing &&
				(
					LevelModifier[ this.eventType ] != 0 ||
					this.materializingContext.currentNodeNr == Integer.MIN_VALUE
				)
		) {
			if( namespaceContext == null ) {
				this.materializingReader = this;
			}
			else {
				this.materializingReader = new NamespaceCorrectingXQueryStreamReader(
						this,
						namespaceContext
				);
			}
			this.materializingContext.ensureMaterializer();
			this.materializingContext.currentNodeNr =
				this.materializingContext.materializer.processCurrentEvent(
						this.materializingReader,
						this.eventType
				)
			;
			// isMaterializing becomes true only for events that change the level; for other events
			// a single node is built and materialization ends right away.
			this.materializingEndDepth = this.currentDepth - 1;
			this.isMaterializing =
				LevelModifier[ this.eventType ] != 0
			;
			this.materializeOnNext = materializeOnNext;
		}
		else if( ! this.materializeOnNext ) {
			if( this.materializingContext.currentNodeNr == Integer.MIN_VALUE ) {
				this.materializingContext.currentNodeNr =
					this.materializingContext.materializer.processCurrentEvent(
						this.materializingReader,
						this.eventType
					)
				;
			}
			this.materializeOnNext = this.materializeOnNext || materializeOnNext;
		}
		// Name codes are interned only for events 1 and 3, and only when the context asks for it.
		if(
				this.materializingContext.needNamecodeInterning &&
				(
					this.eventType == 1 ||
					this.eventType == 3
				)
		) {
			this.materializingContext.processNamecodeInterning(
					this.materializingReader,
					this.eventType
			);
		}
		return this.materializingContext.materializer.getNode(
				this.materializingContext.currentNodeNr
		);
	}
	
	public void endMaterialization( boolean partial )
	throws XQueryException
	{
		// A call without active materialization does nothing, so it is harmless to call twice.
		if( ! this.isMaterializing ) {
			return;
		}
		if( this.currentDepth != this.materializingEndDepth ) {
			// Partial mode emits closing events down to the end depth without advancing the real
			// stream, e.g. depth 4 and end depth 1 emit three events of type 2 at 3, 2 and 1;
			// reaching depth 0 emits 8 instead.
			if( partial ) {
				// force materialization of end events
				int tmpDepth = this.currentDepth;
				do {
					tmpDepth--;
					this.materializingContext.materializer.processCurrentEvent(
							null, tmpDepth == 0 ? 8 : 2
					);
				}
				while( tmpDepth != this.materializingEndDepth );
				this.isMaterializing = false;
				this.materializingReader = null;
			}
			else {
				// Full mode reads the stream forward until _next turns materialization off at the
				// end depth.
				do {
					this._next();
				}
				while( this.isMaterializing );
			}
		}
	}
	
	public void materializeCurrentEvent()
	throws XQueryException
	{
		// Builds at most once per event, because _next resets currentNodeNr for each new event.
		if( this.materializingContext.currentNodeNr == Integer.MIN_VALUE ) {
			assert (
					this.isMaterializing ||
					this.currentDepth == this.materializingEndDepth ||
					LevelModifier[ this.eventType ] == 0
			);
			this.materializingContext.currentNodeNr =
				this.materializingContext.materializer.processCurrentEvent(
						this.materializingReader,
						this.eventType
				)
			;
			if(
					this.materializingContext.needNamecodeInterning &&
					(
						this.eventType == 1 ||
						this.eventType == 3
					)
			) {
				this.materializingContext.processNamecodeInterning(
						this.materializingReader,
						this.eventType
				);
			}
		}
	}
	
	public int getCurrentMaterializedEventAsNodeNumber()
	throws XQueryException
	{
		this.materializeCurrentEvent();
		return this.materializingContext.currentNodeNr;
	}
	
	public Item getCurrentMaterializedEventAsItem()
	throws XQueryException
	{
		this.materializeCurrentEvent();
		return this.materializingContext.materializer.getNode(
				this.materializingContext.currentNodeNr
		);
	}
	
	public boolean isPartiallyMaterialized()
	{
		// True while a subtree is being built and the stream has not yet returned to its end
		// depth.
		return this.isMaterializing && this.currentDepth != this.materializingEndDepth;
	}
	
	// own methods
	
	protected XQueryException createXmlParseException( XMLStreamException e ) {
		String systemId = this.locationProvider.getSystemId( -1 );
		if( systemId == null || systemId.length() == 0 ) {
			Location location = this.delegate.getLocation();
			if( location != null ) {
				systemId = location.getSystemId();
			}
		}
		return MediatorMessage.createXMLParseXQueryException( e, systemId );
	}
	
	public String toString() {
		return "Stream for " + this.locationProvider.getSystemId( -1 );
	}
	
	// inner classes
	
	static class NamespaceCorrectingXQueryStreamReader
	extends DelegateXQueryStreamReader
	{
		/**
		 * Namespace queries are answered from this context instead of the wrapped reader; all
		 * other queries go to the wrapped reader.
		 */
		private final MaterializingSXQueryStreamReader.NamespaceContext namespaceContext;
		
		NamespaceCorrectingXQueryStreamReader(
				XQueryStreamReader delegate,
				MaterializingSXQueryStreamReader.NamespaceContext namespaceContext
		) {
			super( delegate );
			assert namespaceContext != null;
			this.namespaceContext = namespaceContext;
		}
		
		public int getEventType() {
			return this.xqsr.getEventType();
		}
		public int getNamespaceCount() {
			return this.namespaceContext == null ?
					this.xqsr.getNamespaceCount() :
					this.namespaceContext.getNamespaceCount()
			;
		}
		public String getNamespacePrefix( int index ) {
			return this.namespaceContext == null ?
					this.xqsr.getNamespacePrefix( index ) :
					this.namespaceContext.getNamespacePrefix( index )
			;
		}
		public String getNamespaceURI( int index ) {
			return this.namespaceContext == null ?
					this.xqsr.getNamespaceURI( index ) :
					this.namespaceContext.getNamespaceURI( index )
			;
		}
	}
}

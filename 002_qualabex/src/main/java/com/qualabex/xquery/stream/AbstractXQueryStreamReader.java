/*
 * Base class for stream readers: subclasses supply events through _next(), and next() passes them
 * on, except that when the subclass reports 0 while a resume stream is set, it reports 13 once
 * instead. A caller can then switch to getStream(). close() runs the subclass's _close() and then
 * drops the resume stream, even when _close() throws.
 */
package com.qualabex.xquery.stream;

import com.qualabex.xquery.util.XQueryException;

/**
 * A basic XQuery Stream Reader implementation that deals with the resume stream handling
 */
public abstract class AbstractXQueryStreamReader implements XQueryStreamReader {
	private XQueryStreamReader resumeStream;
	/**
	 * True once the 13 hand-over has been issued, or whenever no resume stream is set, so next()
	 * never issues it twice.
	 */
	private boolean resumeStreamReturned = false;

	protected int eventType = 0;

	protected void _close() throws XQueryException {

	}

	public final void close() throws XQueryException {
		try{
			_close();
		} catch (XQueryException e){
			throw e;
		} finally {
			resumeStream = null;
		}
	}

	public int getEventType() {
		return eventType;
	}

	public XQueryStreamReader getStream() {
		return resumeStream;
	}

	public final int next() throws XQueryException {
		eventType = _next();
		// End of this stream: hand over to the resume stream once
		if (eventType == 0 && resumeStream != null && ! resumeStreamReturned) {
			eventType = 13;
			resumeStreamReturned = true;
		}

		return eventType;
	}

	protected abstract int _next() throws XQueryException;

	public final void setResumeStream(XQueryStreamReader pResumeStream) {
		assert(pResumeStream != this);
		resumeStream = pResumeStream;
		// A null stream counts as already returned, so next() passes 0 through unchanged.
		resumeStreamReturned = pResumeStream == null;
	}

	protected final XQueryStreamReader getResumeStream() {
		return resumeStream;
	}
}

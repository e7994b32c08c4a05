/*
 * Forwards every accessor and each event to a wrapped reader xqsr, so subclasses only override
 * what they change. Events come from xqsr.next() through the base next(). Because of that, when
 * xqsr ends with 0, this reader can still issue its own 13 for its resume stream. close() closes
 * xqsr once and then forgets it; after that _next() returns 0 and the accessors fail checkState().
 */
package com.qualabex.xquery.stream;

import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

/**
 * A wrapper class for an XQueryStreamReader
 *
 */
public abstract class DelegateXQueryStreamReader extends AbstractXQueryStreamReader {
	protected XQueryStreamReader xqsr;

	/**
	 * xqsr stays null until a subclass assigns it; until then _next() reports 0 and accessors fail
	 * checkState().
	 */
	public DelegateXQueryStreamReader() {
	}

	public DelegateXQueryStreamReader(XQueryStreamReader pXqsr) {
		xqsr = pXqsr;
	}

	/**
	 * xqsr is nulled in finally even if its close throws, so a second close skips it and later
	 * calls see a closed reader.
	 */
	protected void _close() throws XQueryException {
		if (xqsr != null) {
			try{
				xqsr.close();
			} finally {
				xqsr = null;
			}
		}
	}

	public int getAttributeAtomicType(int index) {
		// checkState runs only with assertions enabled; without them a null xqsr throws
		// NullPointerException on the next line.
		assert checkState();
		return xqsr.getAttributeAtomicType(index);
	}

	public int getAttributeCount() {
		assert checkState();
		return xqsr.getAttributeCount();
	}

	public String getAttributeLocalName(int index) {
		assert checkState();
		return xqsr.getAttributeLocalName(index);
	}

	public String getAttributeNamespace(int index) {
		assert checkState();
		return xqsr.getAttributeNamespace(index);
	}

	public Object getAttributeObject(int index) {
		assert checkState();
		return xqsr.getAttributeObject(index);
	}

	public String getAttributePrefix(int index) {
		assert checkState();
		return xqsr.getAttributePrefix(index);
	}

	public String getAttributeValue(int index) {
		assert checkState();
		return xqsr.getAttributeValue(index);
	}

	public String getLocalName() {
		assert checkState();
		return xqsr.getLocalName();
	}

	public int getNamespaceCount() {
		assert checkState();
		return xqsr.getNamespaceCount();
	}

	public String getNamespacePrefix(int index) {
		assert checkState();
		return xqsr.getNamespacePrefix(index);
	}

	public String getNamespaceURI() {
		assert checkState();
		return xqsr.getNamespaceURI();
	}

	public String getNamespaceURI(int index) {
		assert checkState();
		return xqsr.getNamespaceURI(index);
	}

	public Object getObject() {
		assert checkState();
		return xqsr.getObject();
	}

	public int getObjectAtomicType() {
		assert checkState();
		return xqsr.getObjectAtomicType();
	}

	public String getPIData() {
		assert checkState();
		return xqsr.getPIData();
	}

	public String getPITarget() {
		assert checkState();
		return xqsr.getPITarget();
	}

	public String getPrefix() {
		assert checkState();
		return xqsr.getPrefix();
	}

	public String getText() {
		assert checkState();
		return xqsr.getText();
	}

	public CharSlice getCharactersArray() {
		assert checkState();
		return xqsr.getCharactersArray();
	}

	public Comparable getAttributeNodeId(int index) {
		assert checkState();
		return xqsr.getAttributeNodeId(index);
	}

	public Comparable getNodeId() {
		assert checkState();
		return xqsr.getNodeId();
	}

	/**
	 * Once xqsr is null, 0 lets the base next() issue this reader's own 13 hand-over if a resume
	 * stream is set.
	 */
	protected int _next() throws XQueryException {
		if (xqsr != null) {
			return xqsr.next();
		} else {
			return 0;
		}
	}

	public XQueryStreamReader getStream() {
		// When xqsr has just reported 13, the stream to switch to is the one xqsr exposes;
		// otherwise it is this reader's own resume stream.
		return xqsr != null && xqsr.getEventType() == 13 ? xqsr.getStream() : super.getStream();
	}

	private static Logger logger = LogManager.getInstance().comEllefenXquery;

	/**
	 * Logs when xqsr is null and returns false, so the assert in each accessor fails.
	 */
	protected boolean checkState() {
		if (xqsr == null && logger.isLoggable()) {
			logger.log("This stream is not on a legal state to call a get method!");
		}

		return xqsr != null;
	}

}

/*
 * Presents a list of already built items as a closed-length, scrollable XQJ sequence. Without a
 * parent or shared mutex it locks on itself and registers each item as its child. Length and fetch
 * position both start at the list size, so the retrieve hooks have nothing to fetch and only the
 * cursor moves.
 */
package com.qualabex.xquery.xqj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQSequence;

class DDXQSequence extends DDXQAbstractSequence implements XQSequence {
	protected DDXQSequence(ArrayList cache) {
		super(null, null, true);
		assert cache != null;
		
		_sequenceCache = cache;
		_mutex         = this;

		Iterator items = _sequenceCache.iterator();
		while (items.hasNext()) {
			DDXQItem item = (DDXQItem) items.next();
			addChild(item);
		}
		_length        = cache.size();
		// Marking every item as already fetched keeps the cursor check in _position consistent
		// with a fully loaded cache.
		_positionFetch = _length;
	}

	/**
	 * Without cached parameters, only the caller's properties or the defaults apply.
	 */
	protected Properties getSerializationParameters(Properties p) {
		return (p == null) ? DEFAULT_PROPERTIES : p;
	}

	protected void _retrieve() throws XQException {
	}

	protected void _retrieve(int pos) throws XQException {
	}

	protected void _position(int pos) throws XQException {
		if (_length == 0) {
			_positionCursor = POSITION_BEFORE_FIRST;
		} else if (pos < 0) {
			_positionCursor = POSITION_BEFORE_FIRST;
		} else if (_length != LENGTH_UNKNOWN &&
				   pos > _length) {
			_positionCursor = _length + 1;
		} else {
			_positionCursor = pos;
		}

		_isRetrieved = false;
	}

	protected String getClosedErrorIdentifier() {
		return "XQJ0023";
	}

	public void close() throws XQException {
		synchronized (_mutex) {
			if (isClosed()) {
				return;
			}
			doClose();
		}
	}
}

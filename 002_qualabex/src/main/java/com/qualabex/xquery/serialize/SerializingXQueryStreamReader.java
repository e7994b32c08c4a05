/*
 * Wraps another XQueryStreamReader so that the whole sequence it yields comes out as one document.
 * _next is a small state machine. The first call returns 7 without reading the delegate. Later
 * calls pull events from the delegate, dropping its own 7 and 8 events. When the delegate returns
 * 0, the reader emits a single 8 and then returns 0 on every later call.
 */
package com.qualabex.xquery.serialize;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.stream.DelegateXQueryStreamReader;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

public class SerializingXQueryStreamReader extends DelegateXQueryStreamReader implements XQueryStreamReader {
	static int STATUS_BEFORE_START_DOCUMENT = 1;
	static int STATUS_ON_START_DOCUMENT = 2;
	static int STATUS_AFTER_START_DOCUMENT = 3;
	static int STATUS_ON_END_DOCUMENT = 4;
    int status = STATUS_BEFORE_START_DOCUMENT;
	/**
	 * Counts 1 events minus 2 events seen so far; it is used only by the assertion on event 11.
	 */
	private int level = 0;
	/**
	 * Set for the event just returned and read by getText, so the text of that event gets a
	 * leading space.
	 */
	private boolean addSpace = false;
	
	public SerializingXQueryStreamReader(XQueryStreamReader xqsr) {
		super(xqsr);
	}

	@Override
	protected int _next() throws XQueryException {
		if (status == STATUS_AFTER_START_DOCUMENT ||
			status == STATUS_ON_START_DOCUMENT) {
			status = STATUS_AFTER_START_DOCUMENT;
	
	        int nextEventType;
	        // Reset on every call, so a space applies only to the event returned by this call.
	        addSpace = false;
		    // Loops instead of returning at once so that events which continue are skipped and the
		    // next delegate event is read. For example, delegate events 7, 1, 2, 8, 0 come out as
		    // 7, 1, 2, 8, 0, with the 8 produced at the end rather than taken from the delegate.
		    while ((nextEventType = super._next()) != 0) {
	            switch (nextEventType) {
	                case 1:
	                    level++;
	                    break;
	
	                case 2:
	                    level--;
	                    break;

	                case 3:
	                case 4:
	                case 5:
	                case 12:
	                    break;

	                // document boundaries of the underlying stream are skipped
	                case 7:
	                case 8:
	                    continue;

	                case 10:
	                    throw new XQueryException("SAX0001", XQXMLMessage.Messages);
	                    
	                case 11:
	                    assert(level == 0);
	                    // a repeated event of this kind is preceded by a space
	                    if(eventType == 11){
	                    	addSpace = true;
	                    }
	                    break;
	
	                case 13:
	                    // Replaces the delegate with the stream that event 13 exposes and keeps
	                    // reading from it.
	                    xqsr = xqsr.getStream();
	                    continue;

	                default:
	                    assert(false);
	                    break;
	
	            }
	            return nextEventType;
	        }
	        // Reached only once the delegate returns 0; from then on the status makes every call
	        // return 0.
	        status = STATUS_ON_END_DOCUMENT;
	        return 8;
		} else if (status == STATUS_ON_END_DOCUMENT) {
			return 0;
		} else {
			assert(status == STATUS_BEFORE_START_DOCUMENT);
			status = STATUS_ON_START_DOCUMENT;
			return 7;
		}

	}
	
	@Override
	public String getText() {
		// The space is added here rather than in _next because the event type is unchanged and
		// only its text differs.
		if(addSpace){
    		return " " + super.getText();
    	}else{
    		return super.getText();
    	}
	}

}

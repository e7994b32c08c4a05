package com.qualabex.xquery.stream;

import com.qualabex.xquery.util.XQueryException;

/**
 * Delegating reader that reads from the underlying reader until the
 * opening start event is balanced by its matching end event.
 */

public class SubXQueryStreamReader extends DelegateXQueryStreamReader {
    protected boolean nextAlreadyRead;
    protected int level;
    protected boolean atEnd;

    /**
     * With nextAlreadyRead the delegate is already on the first event, which the first _next
     * reports without advancing.
     */
    public SubXQueryStreamReader(XQueryStreamReader xqsr, boolean nextAlreadyRead) {
        super(xqsr);
        this.nextAlreadyRead = nextAlreadyRead;
        this.level = 0;
        this.atEnd = false;

        if (nextAlreadyRead) {
            eventType = xqsr.getEventType();
        }
    }

    protected int _next() throws XQueryException {
        // After the balancing end event, the next call ends the sub-stream and releases the
        // delegate.
        if (atEnd) {
            xqsr = null;
            return 0;
        }

        if (nextAlreadyRead) {
            // only the first call is computed differently!
            // it's "already have the next"
            nextAlreadyRead = false;
        } else {
            eventType = xqsr.next();
        }


        // Events 1,4,1,2,2 give levels 1,1,2,1,0, and the last ends the sub-stream; a non-grouping
        // first event leaves level 0, making it the whole sub-stream.
        if (eventType == 1 || eventType == 7) {          //  grouping open event
            level++;
        } else if (eventType == 2 || eventType == 8) {       // grouping end event
            level--;
        }
        // else level unchanged

        checkAtEnd();
        return eventType;
    }


    protected void _close() throws XQueryException {
        if (xqsr != null) {
            try {
                // Drains the rest so the delegate ends up past the balancing end event; xqsr is
                // released even if draining throws.
                while (next() != 0)
                    ;
            } finally {
                xqsr = null;
            }
        }
    }

    protected void checkAtEnd() throws XQueryException {
        atEnd = (level == 0);
    }
}

/*
 * Presents a single SItem as a tuple sequence that can be read only once. nextItem hands out the
 * held item and clears the fields, and getStreamReader builds its reader from whatever nextItem
 * returned.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

class SItemXTupleSequence extends SXTupleSequence {
    SItem sitem;

    SItemXTupleSequence(SItem sitem, boolean isReferencedOnce) throws XQueryException {
        super(sitem, isReferencedOnce);
        assert sitem != null;
        this.sitem = sitem;
    }

    /**
     * Both fields are cleared, so any later call returns null and the item is handed out at most
     * once.
     */
    protected SItem nextItem() throws XQueryException {
        assert (sitem != null) && (svalue != null) || (svalue == null) && (svalue == null);
        SItem ret = sitem;
        this.sitem = null;
        this.svalue = null;
        return ret;
    }

    @Override
    public XQueryStreamReader getStreamReader() throws XQueryException {
        SItem sitem = nextItem();
        if (sitem == null) {
            return null;
        } else {
            return getXQueryStreamReader(sitem);
        }
    }
}

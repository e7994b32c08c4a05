/*
 * Represents a variable-name segment of a runtime computed string as an event that wraps one
 * EventValue and hands value, text and string/object-usage flags to it. isNull evaluates the value
 * and sets _cached, so a following doRuntimeStuff can skip the evaluation; doRuntimeStuff clears
 * the flag before it returns.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

public class RTComputedStringVarnameSegment extends EventObject {

    private final EventValue _ev;


    /**
     * True between an isNull call and the next doRuntimeStuff, meaning the wrapped value was
     * already evaluated for the current run.
     */
    private boolean             _cached              = false;

    public RTComputedStringVarnameSegment(final EventValue ev, final boolean i2nParam) throws XQueryException {
        super  ( RTCOMPUTEDSTRINGSEGMENT_VARNAME);
        assert ev != null;
        _ev = ev;

        isI2nArgument   = i2nParam;
    }

    public RTComputedStringVarnameSegment(final VarName vn, final EventChain ec) throws XQueryException {
        super( RTCOMPUTEDSTRINGSEGMENT_VARNAME);
        assert vn != null;
        assert ec != null;

        // Builds the wrapped value from the variable name in the given chain; isI2nArgument keeps
        // its default here.
        _ev = EventValueImpl.newEventValue(ec, vn, null);
    }

    public boolean isNull(final EventGenerator eg) throws XQueryException {

        _ev.doRuntimeStuff(eg);
        _cached = true;
        return _ev.getObject() == null;
    }

    public EventObject doRuntimeStuff(final EventGenerator eg) throws XQueryException {
        // When not cached, the value is evaluated and checked here; a null value makes this return
        // the following event instead of null, with the flag cleared for the next run.
        if (!_cached) {
            _ev.doRuntimeStuff(eg);
            if (isNull(eg)) {
                _cached = false;
                return _next;
            }
        }
        _cached = false;
        super.doRuntimeStuff(eg);
        return null;
    }

    public Object getObject() {
        return _ev.getObject();
    }

    public String getText() {
        return _ev.getText();
    }

    protected EventValue getEventValue() {
        return _ev;
    }

    public void setStringOnly(final EventChain ec) {
        _ev.setStringOnly(ec);
    }

    public void setObjectUsed(final EventChain ec) {
        _ev.setObjectUsed(ec);
    }

     @Override
	public String toStringShort() {
        // (I2N) marks an i2n argument and (S) concat mode 1, giving for example
        // RTCOMP_SEGMENT(I2N)(S)= followed by the value text.
        final String i2n = isI2nArgument ? "(I2N)" : "";
        final String concatStr = (this.getconcatMode() == 1) ? "(S)" : "";
        return "RTCOMP_SEGMENT" + i2n + concatStr + "="
         + _ev.toString();
    }
}

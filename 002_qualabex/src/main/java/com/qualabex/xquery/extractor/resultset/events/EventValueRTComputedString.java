/*
 * Builds a linked chain of string segments from an XQuery expression, then joins the segment texts
 * into a string for each row. The chain starts with a header dummy and ends with an event of type
 * 0. The constructor calls segmentify, which walks the expression recursively. Literals, variables
 * and some function calls become segment events. An if-expression becomes an if dummy that holds
 * separate then and else chains, and both chains end at one end-if dummy. At runtime
 * doRuntimeStuff walks the chain through getNextSegment, which lets each dummy choose where to
 * continue, and caches the joined text for getText and getObject.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.XQueryException;

// String value that is computed at runtime from a chain of segments.
// Conditional (if) parts are represented by dummy events that select
// the then- or else-chain at runtime.
class EventValueRTComputedString implements EventValue {
    private final EventObject _segments;
    /**
     * Holds the result of the last doRuntimeStuff run; it is null before the first run and also
     * when no segment yielded a value.
     */
    private String _stringValue = null;
    
    // calculated in doRuntimeStuff()
    private int _nrTopLevelValues = 0;

    // calculated in doRuntimeStuff()
    private EventObject _firstActiveEvent = null; 
    
    // cleared in segmentify when the value depends on runtime data
    private boolean _computeStatically = true;

    // Concatenation modes
    public static final int CONCAT_MODE_NOSPACES = 0;
    /**
     * Each segment stores its mode. doRuntimeStuff puts one space between two consecutive
     * text-yielding segments only when both are in SPACES mode.
     */
    public static final int CONCAT_MODE_SPACES   = 1;
    
    EventValueRTComputedString (final Expression e, final EventChain ecParam) throws XQueryException {
        // The header dummy never carries text; getNextSegment starts from its successor.
        _segments = new EventObject (EventObject.HEADER_DUMMY_EVENT);
        // segmentify returns the last event it appended, or the header itself when nothing was
        // added.
        EventObject last = segmentify (_segments, e, ecParam, 0, 0, true);
        
        assert _computeStatically == false;
        assert (_segments._next != last) || (last.getEventType() == EventObject.IF_DUMMY_EVENT) || (last.getEventType() == EventObject.XMLTYPE_DUMMY);

        // terminate the chain with an end event
        last.setNext (new EventObject (0));
        // Walks the finished chain, including both branches of each if dummy, so that each
        // variable segment tells the event chain that only its string form is read.
        setStringOnly (ecParam, _segments);
    }
    
    /** 
     * Sets for all VARNAME Segments that string value will only be used (not object)
    */
    private void setStringOnly (final EventChain ec, EventObject eo) {
        // Stops at the end event (type 0) or at a null link.
        while ( (eo != null) && (eo.getEventType() != 0) ) {
            if ( eo.getEventType() == EventObject.IF_DUMMY_EVENT ) {
                // Both branches are visited because which one runs is only known per row.
                setStringOnly (ec, ( (IfDummyEventObject) eo).getThenChain ());
                setStringOnly (ec, ( (IfDummyEventObject) eo).getElseChain ());
            } else
                if ( eo.getEventType() == EventObject.RTCOMPUTEDSTRINGSEGMENT_VARNAME) {
                    ( (RTComputedStringVarnameSegment) eo).setStringOnly (ec);
                }
            eo = eo._next;            
        }
    }

    /**
     * These are no-ops for this composite value; its own variable segments are registered by the
     * private walk called from the constructor.
     */
    public void setStringOnly (EventChain ec) { }
    
    public void setObjectUsed (EventChain ec) { }
    
    public boolean isStaticallyCalculated () {
        return _computeStatically;
    }
    
    public int getTopLevelValues () {
        return _nrTopLevelValues;
    }
    
    protected EventObject getFirstActiveEvent () {
        return _firstActiveEvent;
    }
    
    /**
     * Segments each expression of the list in order and passes the returned tail on, so the
     * segments are appended one after another; a null list adds nothing.
     */
    private EventObject segmentify (EventObject lastSegment, ExpressionList exl, final EventChain ec, int textNodeLevel, int concatMode, boolean isTopLevelValue) throws XQueryException {
        if ( exl == null ) {
            return lastSegment;
        }
        //loop over all expression in list
        ExpressionListIterator eli = exl.listIterator ();
        while ( eli.hasNext () ) {
            lastSegment = segmentify (lastSegment, eli.next (), ec, textNodeLevel, concatMode, isTopLevelValue);
        } //while
        return lastSegment;
    }
    
    
    /**
     * Appends the segments for one expression after lastSegment and returns the new tail.
     * textNodeLevel counts the enclosing computed text constructors. concatMode and
     * isTopLevelValue are stamped onto each created segment. Any construct that depends on the row
     * clears _computeStatically. Start and end dummies supplied by the event chain are placed
     * around the expression's segments.
     */
    private EventObject segmentify (EventObject lastSegment, final Expression e, final EventChain ec, int textNodeLevel, int concatMode, boolean isTopLevelValue)
    throws XQueryException {
        if ( e == null ) {
            return lastSegment;
        }
        //Add the start dummies
        lastSegment = ec.addQdbStartDummyEventObjectsToComputedString (e, lastSegment);
        // A query-start dummy at the tail means the value depends on data fetched at runtime.
        if ( lastSegment.getEventType() == EventObject.QDBSTART_DUMMY_EVENT ) {
            _computeStatically = false;
        }
        switch ( e.getExpressionKind() ) {
            case Expression.EXPR: {
                Expr ex = (Expr) e;
                
                lastSegment = segmentify (lastSegment, ex.getSequence(), ec, textNodeLevel, concatMode, isTopLevelValue);
                break;
            }
            case Expression.FUNCTION_CALL:
                FunctionCall fc = (FunctionCall) e;
                if (NormalizeVisitorUtil.isXMLUnwrapData(e)) {
                    // function with 3 parameters
                    _computeStatically = false;
                    
                    // the third argument holds the built-in type
                    VarName vn = (VarName)fc.getArguments ().get (0);
                    // Integer.valueOf throws NumberFormatException if the literal's characters are
                    // not a decimal integer.
                    int builtInType = Integer.valueOf (((Literal)fc.getArguments ().get (2)).getCharacters());                            
                    lastSegment = lastSegment.setNext (XMLTypeEventObjectUnWrap.createXMLTypeUnWrapEventText (ec, vn.getName().getLocalPart(), true, builtInType));                    
                    lastSegment.setTextNodeLevel(textNodeLevel);
                    lastSegment.setconcatMode(concatMode, isTopLevelValue);
                    break;
                } else if ( fc.getBuiltInFunction () != BuiltInFunctions.FN_QNAME && !NormalizeVisitorUtil.isXMLUnwrapQNames(e) ) {
                    // only the i2av helper is expected here; its arguments are joined with spaces
                    assert fc.getName ().equalsIgnorePrefix (SqlConstants.QN_I2AV) : fc;
                    // Each argument becomes its own segment in SPACES mode and is marked
                    // non-top-level. For arguments "a", a null value and "b", doRuntimeStuff
                    // yields "a b", and none of them counts toward _nrTopLevelValues.
                    lastSegment = segmentify (lastSegment, fc.getArguments (), ec, textNodeLevel, CONCAT_MODE_SPACES, false);
                    break;
                } else {
                    // evaluated as a single runtime value
                    _computeStatically = false;

                    // A QName call or a QName unwrap is kept as one value segment instead of being
                    // split into its arguments.
                    EventObject qname = new RTComputedStringVarnameSegment (EventValueImpl.newEventValue (ec, e, null), false);
                    qname.setTextNodeLevel (textNodeLevel);
                    qname.setconcatMode (concatMode, isTopLevelValue);
                    lastSegment = lastSegment.setNext (qname);
                }	
                break;
            case Expression.IF_EXPR: {
                IfExpr ie = (IfExpr) e;
                _computeStatically = false;
                
                Expression condition = ie.getIfExpression();
                IfDummyEventObject ieo = new IfDummyEventObject (ec, condition);
                EndIfDummyEventObject eieo = new EndIfDummyEventObject (ieo);
                // Because ieo is returned as the tail, the next segment (or the end event) is
                // linked after the if dummy itself, not after either branch.
                lastSegment.setNext (ieo);
                
                //process <then-Expression>.
                EventObject thenChainHeader = new EventObject (0);
                lastSegment = thenChainHeader;
                lastSegment = segmentify (lastSegment, ie.getThenExpression(), ec, textNodeLevel, concatMode, isTopLevelValue);
                lastSegment.setNext (eieo);
                ieo.setThenChain (thenChainHeader.getNext());

                //process <else-Expression>.
                EventObject elseChainHeader = new EventObject (0);
                lastSegment = elseChainHeader;
                lastSegment = segmentify (lastSegment, ie.getElseExpression(), ec, textNodeLevel, concatMode, isTopLevelValue);
                lastSegment.setNext (eieo);
                ieo.setElseChain (elseChainHeader.getNext());
                
                lastSegment = ieo;
                break;
            }
            case Expression.COMP_TEXT_CONSTRUCTOR: {
                CompTextConstructor ctc = (CompTextConstructor) e;
                
                // The content of a computed text constructor is one level deeper and is joined
                // without spaces. Above level 0, an empty text does not make the whole value
                // non-null.
                lastSegment = segmentify (lastSegment, ctc.getExpression(), ec, textNodeLevel + 1, CONCAT_MODE_NOSPACES, isTopLevelValue);
                break;
            }
            case Expression.VAR_NAME: {
                // A variable depends on the row, so it clears the static flag and then falls
                // through to be built like a literal.
                _computeStatically = false;
            }
            case Expression.COMP_NCNAME:
            case Expression.LITERAL : {
                EventObject seg = new RTComputedStringVarnameSegment (EventValueImpl.newEventValue (ec, e, null), false);
                lastSegment = lastSegment.setNext (seg);
                seg.setTextNodeLevel (textNodeLevel);
                seg.setconcatMode (concatMode, isTopLevelValue);
                
                break;
            }
            default:
                // Any other expression kind has no segment form, so building stops with an
                // exception.
                throw new RuntimeException ("RTComputedString.Segmentify: unexpected expression type" + e);
        }
        //Add the end dummies
        lastSegment = ec.addQdbEndDummyEventObjectsToComputedString (e, lastSegment, null);
        return lastSegment;
    }    

    // helper for computeString: returns the next active segment, or null at the end of the chain
    private EventObject getNextSegment (EventObject currentSegment, EventGenerator eg) throws XQueryException {
        
        // Starts after currentSegment and follows the chain. Each event's doRuntimeStuff returns
        // where to continue (an if dummy returns its selected branch) or null, and the event that
        // returns null is the next segment. Calling doRuntimeStuff here also refreshes that
        // segment's value for the current row before its text is read. An event of type 0 ends the
        // walk with null.
        EventObject retval = currentSegment.getNext();
        EventObject lastgood = null;
        
        while (retval != null) {
            if (retval.getEventType() == 0) {
                return null;
            }

            lastgood = retval;
            retval = retval.doRuntimeStuff (eg);
        }

        retval = lastgood;

        assert !lastgood.isDummyEvent();

        assert ( lastgood instanceof RTComputedStringVarnameSegment || lastgood instanceof XMLTypeEventObjectUnWrap.XMLTypeEventObjectUnWrapText);
        return lastgood;
    }

    public String computeString (EventGenerator eg) throws XQueryException {
        doRuntimeStuff (eg);   //first call prepare RTEv
        return getText ();                  //return calculated value
    }

    public EventObject doRuntimeStuff (EventGenerator eg) throws XQueryException {
        // When the value is flagged as static nothing is recomputed, and _stringValue keeps what
        // it holds.
        if (_computeStatically) return null;

        // reset value first
        boolean valueNull = true;
        // Resets all per-row results so nothing from an earlier row survives.
        _stringValue = null;
        _firstActiveEvent = null; 
        _nrTopLevelValues = 0;
        FastStringBuffer tempValue = new FastStringBuffer ("");
        // Set at the end of each loop pass, for the segment about to be processed.
        boolean addspacebeforenonnull = false;

        EventObject currentSegment = getNextSegment (_segments, eg);
        EventObject previousSegment = null ;
        while (currentSegment != null) {

            // A segment whose text is null adds nothing, not even a separator.
            String currentSegmentText = currentSegment.getText();
            
            if (currentSegmentText != null) {
                if (_firstActiveEvent == null) {
                    _firstActiveEvent = currentSegment;
                }
                // For example, a top-level literal followed by a top-level variable that both
                // yield text give a count of 2; segments inside a text constructor or from i2av
                // arguments add 0.
                _nrTopLevelValues += (currentSegment.isTopLevelValue() && (currentSegment.getTextNodeLevel() == 0)) ? 1 : 0;

                // An empty string counts as a value only at text node level 0. An empty text that
                // is the only content of a text constructor leaves the result null.
                if ( (currentSegmentText.length() > 0) || (currentSegment.getTextNodeLevel() == 0)) {
                    valueNull = false;
                }
               
                // If space had to be inserted between previous and current segment
                if (addspacebeforenonnull) {
                    tempValue.append (' ');
                }
                
                // Only segments that produced text become previousSegment, so null segments in
                // between do not break a run of space-separated segments.
                previousSegment = currentSegment;
                tempValue.append (currentSegmentText);
            }

            // get next segment
            currentSegment = getNextSegment (currentSegment, eg);

            // Inserting spaces needed when current segment nor previous segment was NULL and 
            //    their concat mode was CONCAT_MODE_SPACES
            addspacebeforenonnull = previousSegment != null && previousSegment.getconcatMode() == CONCAT_MODE_SPACES && 
                currentSegment != null && currentSegment.getconcatMode() == CONCAT_MODE_SPACES;
        }

        _stringValue = (valueNull) ? null : tempValue.toString(); // null if no segment produced a value
        return null;
    }

    public int getObjectAtomicType () {
        return 1; 
    }
    
    public Object getObject () {
        return _stringValue;
    }
    
    public String getText () {
        return _stringValue;
    }

    public String toString () {
        //debug
        return _segments.toString ();
    }

}

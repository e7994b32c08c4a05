/*
 * Acts as a branch point in a segment chain. It tests one variable of the current row and returns
 * the head of either its then-chain or its else-chain from doRuntimeStuff, so the caller continues
 * along the chosen branch. The constructor accepts either an fn:exists call on a variable, which
 * tests whether the cached value is non-null, or a plain variable holding a Boolean. The code that
 * builds the chain attaches the branch chains afterwards through the setters.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.util.XQueryException;

// Dummy event that selects the then- or else-chain at runtime,
//   depending on the value of a condition variable

public class IfDummyEventObject extends EventObject {
    protected final String _conditionVarName;
    private final int _varpos;
    /**
     * True for an exists test on the variable, false when the variable itself holds the Boolean
     * condition.
     */
    private final boolean _isExistsTest;

    private EventObject _thenChain;
    private EventObject _elseChain;
    
    public IfDummyEventObject (final EventChain ec, Expression condition) throws XQueryException {
        super (IF_DUMMY_EVENT);

        assert condition.getXQType().getBaseBuiltInTypeId() == BuiltInType.XS_BOOLEAN;

        switch (condition.getExpressionKind()) {
            case Expression.FUNCTION_CALL:
                assert ((FunctionCall) condition).getBuiltInFunction() == BuiltInFunctions.FN_EXISTS;

                _isExistsTest = true;

                // the first argument is the VarName to test
                VarName argVarName = (VarName) ((FunctionCall) condition).getArguments().get(0);
                _conditionVarName  = argVarName.getName().getLocalPart();
                _varpos = ec.getVarPosition (_conditionVarName);
                break;
            case Expression.VAR_NAME:
                _conditionVarName  = ((VarName)condition).getName ().getLocalPart();
                _varpos = ec.getVarPosition (_conditionVarName);
                // ...assume there is a boolean under the name of that variable to use as a condition
                _isExistsTest = false;
                break;
            default:
                // Other condition kinds get placeholder values, and with assertions enabled the
                // constructor fails.
                _isExistsTest = false;
                _conditionVarName = null;
                _varpos = 0;
                assert false;
                break;
        }
    }

    public void setElseChain (EventObject elseChain) {
        _elseChain = elseChain;
    }
    
    public void setThenChain (EventObject thenChain) {
        _thenChain = thenChain;
    }
    
    protected EventObject getThenChain () {
        return _thenChain;
    }
    
    protected EventObject getElseChain () {
        return _elseChain;
    }
    
    public boolean ThenAndElseChainsAreEmpty () {
        // A branch counts as empty when it is missing or starts directly with the end-if dummy, as
        // segmentify builds it for a branch that produced no events.
        return ( (_thenChain == null) || (_thenChain.getEventType() == ENDIF_DUMMY_EVENT) ) 
                 && 
               ( (_elseChain == null) || (_elseChain.getEventType() == ENDIF_DUMMY_EVENT) );
    }
    
    public EventObject doRuntimeStuff (EventGenerator eg) throws XQueryException   {
        // Both kinds of test read the cache slot resolved from the condition variable in the
        // constructor.
        Object conditionValue = eg.getFromSingleRowCache (_varpos);
        
        //calculate event chain to take on the basis of existence
        if (_isExistsTest) {
            // The returned chain head is where the caller's walk continues.
            return (conditionValue != null) ? _thenChain : _elseChain ;
        } else {
            // a missing value counts as false
            if (conditionValue == null) conditionValue = Boolean.FALSE;            
            // Any non-null value must be a Boolean; otherwise the cast on the next line throws
            // ClassCastException.
            assert conditionValue instanceof Boolean;
            boolean c = (Boolean) conditionValue;
            return (c) ? _thenChain : _elseChain;
        }
    }

    // for debugging
    public String toStringShort () {
        String thenString = "";
        String elseString = "";
        if (_thenChain != null) {
            // Lines of the nested chain are indented so that each branch reads as a block under
            // THEN or ELSE.
            String value = _thenChain.toString().replaceAll ("\n", "\n       ");
            thenString = "\n THEN: " + value;
        }
        if (_elseChain != null) {
            String value = _elseChain.toString().replaceAll ("\n", "\n       ");
            elseString = "\n ELSE: " + value;
        }
        return "IF(" + _conditionVarName + ")" + thenString + elseString ;
    }
}

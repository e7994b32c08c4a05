/*
 * Carries a processing-instruction event whose target and data come from two event values. When
 * both values are statically calculated, the strings are computed and validated once in the
 * constructor with a null generator. Otherwise doRuntimeStuff does this on each run with the
 * current generator. getPITarget and getPIData return the last computed strings, which are null
 * before any computation.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.saxon.value.Whitespace;
import com.qualabex.xquery.stream.Validator;
import com.qualabex.xquery.util.XQueryException;

public class PIEventObject extends EventObject {

    // value holders, computed statically or in doRuntimeStuff()
    private final EventValue _PIData; 
    private final EventValue _PITarget; 
    
    private String _PITargetString=null;
    private String _PIDataString=null;
	
    public PIEventObject( EventValue  targetParam,
			  EventValue  dataParam)
	    throws XQueryException {
		super(3
		);
		assert targetParam!=null;
		assert dataParam!=null;
      
    	_PITarget = targetParam;
    	_PIData = dataParam;
    	    	
    	// If the node can be calculated here we will do it 
    	// and validate.
    	if (_PITarget.isStaticallyCalculated() &&
    		_PIData.isStaticallyCalculated()){
    		computeAndValidate(null);
    	}
    }

	
	public EventObject doRuntimeStuff(EventGenerator eventGen) throws XQueryException{
		super.doRuntimeStuff(eventGen);
		if (!_PITarget.isStaticallyCalculated() || !_PIData.isStaticallyCalculated()){
			computeAndValidate(eventGen);
		}
		return null;
	}
	
	private void computeAndValidate(EventGenerator eventGen) throws XQueryException{
		_PITargetString = _PITarget.computeString(eventGen);		
		_PIDataString = checkNotNullString(_PIData.computeString(eventGen));
		
        
		Validator.validateProcessingInstruction(this);
		
		// Leading whitespace is stripped only after validation, so the validator sees the data
		// exactly as computed.
		_PIDataString=Whitespace.removeLeadingWhitespace(_PIDataString).toString();
	}
      	
	public String getPITarget(){
		return _PITargetString; 
	}
	
	public String getPIData(){
		return _PIDataString; 
	}
	
	/**
	 * Prints the value holders rather than the computed strings, and indents their continuation
	 * lines.
	 */
	public String toStringShort(){
		return "PI_EVENT=target="+_PITarget.toString().replaceAll("\n", "\n       ")+
			   "\n  data="+_PIData.toString().replaceAll("\n", "\n       ");
	}
	

}

/*
 * Supplies the value of one named column variable for the current row. The constructor resolves
 * the variable's position in the event chain and its datatype. doRuntimeStuff fetches the row's
 * value from the single-row cache at that position, and getText converts it to characters on the
 * first request for each row. setStringOnly and setObjectUsed add the variable name to the chain's
 * lists, depending on whether its string or its object form is read.
 */
package com.qualabex.xquery.extractor.resultset.events;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.resultset.EventChain;
import com.qualabex.xquery.extractor.resultset.EventChainUtil;
import com.qualabex.xquery.extractor.resultset.EventGenerator;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;

import javax.xml.namespace.QName;

//markup for a single column value
class EventValueVarName extends EventValueImpl {
    private final String _vn;
    /**
     * This index into the event generator's single-row cache is fixed at construction.
     */
    private final int _varpos;
    private final boolean _changeNullToEmptyString; 	   
    private boolean _stringValueCalculated;

    EventValueVarName (final EventChain ec, VarName varName) throws XQueryException {
        //get the actual varname value
        _vn = varName.getName().getLocalPart();
        _varpos = ec.getVarPosition (_vn);
        _xDatatype = calculateDatatype (varName);
        _changeNullToEmptyString = false;
    }

    public void setStringOnly (EventChain ec) {
        // The variable is listed as string-only only when the chain reports that its datatype can
        // be fetched as a string.
        if (EventChain.DoStringFetch (getObjectAtomicType ()) ) {
            ec.stringOnlyVarList.add (_vn);
        }
    }
    
    public void setObjectUsed (EventChain ec) {
        ec.objectOnlyVarnameList.add (_vn);
    }

    public EventObject doRuntimeStuff (EventGenerator eg) throws XQueryException {
        // The type is resolved before the value is fetched, so the QName check and the later
        // conversion see a known type.
        checkCalculateJdbctype (eg.eventChain);
        _value = eg.getFromSingleRowCache (_varpos);
                
        // QName needs to be initialised here
        if (_xDatatype == 43 && _value != null) {
            _value = new QName ( (String) _value); 
        }
        if ( _changeNullToEmptyString && _value == null ) {
            _value = ""; 
        }
        
        // Clears the cached text so that getText converts this row's value instead of returning
        // the previous row's text.
        _stringValueCalculated = false;
        _stringval  = null;
        
        return null;
    }

    public void checkCalculateJdbctype (EventChain ec) throws XQueryException {
        // A datatype of -1 means the type is unknown. It is mapped once from the variable's JDBC
        // type code, and later calls find it already set.
        if (_xDatatype == -1) {
            // type not known statically: derive it from the variable's JDBC type
            JdbcType jdbctype = ec.getVarJdbcType (_vn);
            //set correct type value
            _xDatatype = SqlUtil.MapJDBC2AtomicType (jdbctype.getCode());
        }
    }

    
    public String getText () {
        // The conversion runs at most once per row; repeated calls return the cached string.
        if (!_stringValueCalculated) {
            _stringval = EventChainUtil.ConvertObject2Characters (_value, _xDatatype);
            _stringValueCalculated = true;
        }
        return _stringval;
    }

    public String toString () {
        //debug
        String log = "VARNAME";
        
        log += "(" + BuiltInType.asString (_xDatatype, "xs", "xs") + ")";
        log += "=" + _vn;
        return log;

    }
}

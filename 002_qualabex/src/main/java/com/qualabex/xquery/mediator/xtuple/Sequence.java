/*
 * Holds an XQuery result as a Saxon Value that may be produced lazily. Subclasses override
 * _materialize to fill value, and materialize calls it only while value is null. A sequence
 * flagged as referenced once can be taken through getValue a single time; after that isReleased is
 * set and checkReleased throws. getStreamReader and getSequenceUngrouper expose the same value as
 * a reader, or as one single-item Sequence per item.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.om.DocumentInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.query.QueryResult;
import com.qualabex.xquery.saxon.value.BooleanValue;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

/**
 * A xtuple represents an element in the polymorphic XQuery type system.
 * It encapsulates the Items, Values or XQueryStreamReaders of certain physical operator implementations.
 *
 */
public class Sequence {

    /**
     * Set once a referenced-once sequence has been consumed, and tested by checkReleased.
     */
    protected boolean isReleased;
    
    protected Value value;
    
    protected boolean isReferencedOnce;
    
    public static Sequence getEmptySequence() {
        return new Sequence(EmptySequence.getInstance(), false);
    }
    
    public Sequence(Value value, boolean isReferencedOnce) {
        this.value = value;
        this.isReferencedOnce = isReferencedOnce;
    }
    
    /**
     * The number and boolean constructors leave isReferencedOnce false, so such sequences can be
     * read any number of times.
     */
    public Sequence(long intValue)  {
        this.value = new Int64Value(intValue);
    }
    
    public Sequence(boolean booleanValue) {
        if (booleanValue)
            this.value = BooleanValue.TRUE;
        else
            this.value = BooleanValue.FALSE;
    }
    
    public Sequence(Sequence seq) throws XQueryException {
        // The source is materialized first so that the copy shares its Value instead of a null
        // one.
        seq.materialize();
        this.value = seq.value;
        this.isReferencedOnce = seq.isReferencedOnce;
    }
    
    /**
     * Materializes the value if it is not available yet.
     * 
     * @throws XQueryException 
     */
    public void materialize() throws XQueryException {
        
        if (value == null) {
           _materialize(); 
        }
    }
    
    /**
     * @return true, if the value is available
     * @throws XQueryException 
     */
    public boolean isMaterialized() throws XQueryException {
       return value == null ? false : true; 
    }
    
    public Value getValue() throws XQueryException {
        
        checkReleased();
        
        materialize();
        
        // A sequence that is not referenced once stays readable after this call.
        isReleased = isReferencedOnce;
        
        return value;
    }
    
    /**
     * Unlike getValue, this leaves isReleased unchanged, so a single-use sequence can still be
     * consumed after an occurrence check.
     */
    public Value getValueForOccurenceCheck() throws XQueryException {
        
        checkReleased();
        materialize();
        return value;
    }
    
    /**
     * Materializes the value and returns a stream reader over it.
     */
    public XQueryStreamReader getStreamReader() throws XQueryException {
        
        // Unlike getValue, this neither checks nor sets isReleased.
        materialize();
        return new SaxonToXQueryStreamReader(value);
    }
    
    public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
        return new SequenceUngrouperImpl(this);
    }
    
    protected void checkReleased() throws XQueryException {
        if (isReleased)
            throw new XQueryException();
    }
    
    protected void _materialize() throws XQueryException {}
    
    @Override
    public String toString() {
        
        StringWriter sw = new StringWriter();
        
        try {
            // Sequences that are not yet materialized print a marker instead, so calling toString
            // never forces evaluation.
            if (value == null)
                return "*!* NOT MATERIALIZED YET *!*";
            
            SequenceIterator siter = value.iterate();
            
            // A new Configuration is made on each call, and the items are wrapped as a document so
            // they can be serialized with default output properties.
            Configuration config = new Configuration();
            DocumentInfo resultDoc = QueryResult.wrap(siter, config);
            
            Properties props = new Properties();
            
            QueryResult.serialize(resultDoc, new StreamResult(sw), props);
        
        } catch (TransformerException trxe) {
            // Serialization errors are written into the returned text rather than thrown.
            sw.write(trxe.getMessage());
        }
        return sw.toString();   
    }
}

/*
 * Turns a Saxon item, value or iterator into the stream reader interface by setting the inherited
 * iterator. For atomic-value events it also reports the item's built-in type and the Java object
 * converted from it.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.conversion.StaticFromSaxon;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.SingletonIterator;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.XQueryException;

/**
 * An XQueryStreamReader implementation wrapping Saxon Items and Values.
 *
 */
public class SaxonToXQueryStreamReader extends com.qualabex.xquery.stream.SaxonToXQueryStreamReader {

    public SaxonToXQueryStreamReader(Item item) throws XQueryException {
        assert(item != null);
        // A single item is wrapped in a one-element iterator so that all three constructors feed
        // the same iteration.
        this.iterator = SingletonIterator.makeIterator(item);
    }
    
    public SaxonToXQueryStreamReader(Value value) throws XQueryException {
        assert(value != null);
        this.iterator = value.iterate();
    }
    
    public SaxonToXQueryStreamReader(SequenceIterator iterator) throws XQueryException {
        assert(iterator != null);
        this.iterator = iterator;
    }
    
    
    
    @Override
    public int getObjectAtomicType() {
        // 11: atomic value event, 1: the other accepted event
        assert(eventType == 11 || eventType == 1);
        
        if (eventType == 11) {
            // A currentBuiltInAtomicType of -1 means no type was recorded for the current item, so
            // the type is worked out from the atomic value itself.
            if (currentBuiltInAtomicType == -1)
                
                return com.qualabex.xquery.mediator.conversion.Utils.convertSaxonAtomicType2BuildInType(
                        (AtomicValue)currentItem);
            else
                return currentBuiltInAtomicType;
        } else {
            assert(eventType == 1);
            // Event type 1 carries no atomic type, so -2 is returned in its place.
            return -2;
        }
    }

    @Override
    public Object getObject() {
        
        try {
            assert(eventType == 11);
            
            // The conversion takes its type from getObjectAtomicType, so it uses the same -1
            // fallback.
            return StaticFromSaxon.convert2XQueryStreamReaderObject(
                    (Value)currentItem, getObjectAtomicType());
            
        } catch (XQueryException xpe ) {
            // The checked exception is wrapped because getObject declares no checked exceptions.
            throw new RuntimeException(xpe);
        }
    }
}

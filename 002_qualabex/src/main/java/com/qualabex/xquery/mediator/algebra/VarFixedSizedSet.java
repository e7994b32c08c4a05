/*
 * Holds variables in an array whose capacity is fixed when the set is built, keeping them packed
 * in insertion order in the first currentSize slots. Lookup and removal compare elements by
 * reference identity rather than equals. Iteration runs through a single inner iterator object
 * that reads the outer array and count directly, so it always sees the current contents.
 */
package com.qualabex.xquery.mediator.algebra;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A fixed sized set of unique variables.
 * 
 * TODO:
 * -check that we have the same hash code for two different variable names modulo 2^k (we should change
 * the method hashCode)
 */
public class 
VarFixedSizedSet 
implements Set {

    /** The total size of the set. */
    private int totalSize;

    /** The current size of the set. */
    private int currentSize;

    /** The array of variables. */
    private Object[] variables;

    /** The iterator. */
    private FixedSizedSetIterator iterator;

    /**
     * Creates a fixed sized set of unique variables.
     * 
     * @param size the total/fixed number of variables.
     */
    public
    VarFixedSizedSet(int size) {
        // Capacity must be at least two; the array is allocated once and never grows.
        assert size > 1;

        variables = new Object[size];
        totalSize = size;
        currentSize = 0;
    }

    public 
    boolean
    add(Object variable) {
        assert variable != null;
        assert currentSize < totalSize;

        // Appends into the next free slot; with assertions off, adding past capacity throws
        // ArrayIndexOutOfBoundsException from the array store.
        variables[currentSize] = variable;
        ++currentSize;
        
        return true;
    }

    public 
    boolean 
    addAll(Collection c) {
        assert c != null;

        // Copies each element of c into the following slots with no capacity assertion, so a
        // collection that overflows the array throws ArrayIndexOutOfBoundsException partway,
        // leaving the elements before it already added.
        Iterator it = c.iterator();
        while(it.hasNext()) {
            Object o = it.next();
            variables[currentSize] = o;
            ++currentSize;
        }
        
        return true;
    }

    public 
    boolean
    contains(Object o) {
        assert o != null;

        for(int i=0; i<currentSize; i++) {
            // Identity comparison: an equal but distinct object, such as another String with the
            // same characters, is not found.
            if (variables[i] == o) {
                return true;
            }
        }
        
        return false;
    }

    public 
    boolean 
    containsAll(Collection c) {
        assert c != null;

        Iterator it = c.iterator();
        while(it.hasNext()) {
            Object o = it.next();
            if (!contains(o)) {
                return false;
            }
        }
        
        return true;
    }

    public 
    int
    hashCode() {
        // Sum of element hash codes, so the value does not depend on order and agrees with any
        // other Set holding the same elements.
        int hashCode = 0;      
        for(int i=0; i<currentSize; i++) {
            hashCode += variables[i].hashCode();
        } 
        
        return hashCode;
    }

    public 
    boolean
    isEmpty() {
        return currentSize == 0;
    }

    public 
    Iterator
    iterator() {
        // Each call hands back the same iterator object rewound to the start, so starting a new
        // iteration, including the one inside equals, restarts any iteration already in progress
        // on this set.
        if (iterator == null) {
            iterator = new FixedSizedSetIterator(this);
        } else {
            iterator.countNext = 0;
        }
        
        return iterator;
    }

    public 
    boolean
    remove(Object o) {
        assert o != null;

        if (currentSize == 0) {
            return false;
        }

        for(int i=0; i<currentSize; i++) {
            if (variables[i] == o) {
                if (i == currentSize - 1) {
                    --currentSize;
                } else {
                    // Shifts later elements one slot left to keep the array packed and ordered;
                    // for example removing b from [a, b, c] copies c into slot 1 and the size
                    // drops from 3 to 2.
                    for(int j=i; j<currentSize-1; j++) { 
                        variables[j] = variables[j+1];
                    }
                    --currentSize;
                }
                return true;
            }
        } 

        return false;     
    }

    public 
    boolean
    removeAll(Collection c) {
        assert false;
        
        return false;
    }

    public 
    boolean
    retainAll(Collection c) {
        assert false;

        return false;
    }

    public 
    void
    clear() {
        // Only resets the count; old references stay in the array until later adds overwrite them.
        currentSize = 0;
    }

    public 
    int
    size() {
        return currentSize;
    }

    public 
    Object[]
    toArray() {
        if (currentSize > 0) {
            // Returns a new array sized exactly to the current count; an empty set gives a
            // zero-length array.
            Object[] o = new Object[currentSize];
            for(int i=0; i<currentSize; i++) {
                o[i] = variables[i];
            }
            return o;
        } 

        return new Object[0];
    }

    public 
    Object[]
    toArray(Object[] a) {
        // Fills the caller's array from index 0 and returns it; the array must hold at least
        // size() slots, and any slots beyond are left untouched.
        for(int i=0; i<currentSize; i++) {
            a[i] = variables[i];
        }

        return a;
    }

    public 
    String
    toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for(int i=0; i<currentSize; i++) {
            sb.append(variables[i].toString());
            if (i < currentSize - 1) {
                sb.append(",");
            }
        }
        sb.append("]");

        return sb.toString();
    }

    public 
    boolean
    equals(Object object) {
        assert object != null;

        // Equal when the other Set has the same size and contains every element of this one,
        // judged by the other set's own contains.
        if (object instanceof Set) {
            Set set = (Set)object;

            if (set.size() == this.size()) {
                Iterator it = iterator();
                while(it.hasNext()) {
                    Object variable = it.next();
                    if (!set.contains(variable)) {
                        return false;
                    }
                }
                return true;
            }
        }

        return false;
    }

    public
    Object
    clone() {
        return new VarFixedSizedSet(totalSize);
    }

    private class FixedSizedSetIterator
    implements Iterator {

        private VarFixedSizedSet varFixedSizedSet;
        private int countNext;

        private FixedSizedSetIterator(VarFixedSizedSet varFixedSizedSet) {
            assert varFixedSizedSet != null;

            this.varFixedSizedSet = varFixedSizedSet;
            this.countNext = 0;
        }

        public boolean hasNext() {       
            return countNext < varFixedSizedSet.currentSize;
        }

        public Object next() throws NoSuchElementException {
            assert countNext < varFixedSizedSet.currentSize;

            return varFixedSizedSet.variables[countNext++];
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    } // end class FixedSizedSetIterator

} // end class VarFixedSizedSet

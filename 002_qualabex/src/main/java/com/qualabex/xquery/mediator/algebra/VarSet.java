/*
 * Keeps variables in an ArrayList in insertion order and treats two elements as the same only when
 * they are the same object. Adding checks the list by identity before appending, except when the
 * list is empty, where the scan is skipped. Most other queries and bulk edits delegate to the
 * list.
 */
package com.qualabex.xquery.mediator.algebra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of variables.
 * <p>
 * TODO:
 *  -in order to speed up the process we could use an unique integer value per variable instead of the variable
 *   string identifier.
 */
public class 
VarSet 
implements Set {

    private ArrayList variables;

    /**
     * Creates an set of unique variables.
     */
    public
    VarSet() {
        variables = new ArrayList();
    }

    public 
    boolean
    add(Object object) {
        assert object != null;

        // An empty list cannot already hold the object, so the identity scan is skipped.
        if (variables.size() == 0) {
            return addUnique(object);
        } else {
            return addCheckUnique(object);
        }
    }

    private 
    boolean
    addCheckUnique(Object object) {
        assert object != null;

        Iterator it = variables.iterator();
        while(it.hasNext()) {
            Object next = it.next(); 
            // Identity test: a distinct but equal object is appended as a new element and the
            // method reports true.
            if (next == object) {
                return false;
            }
        }

        variables.add(object);
        return true;
    }

    private 
    boolean
    addUnique(Object object) {
        assert object != null;

        variables.add(object);
        return true;
    }

    public 
    boolean 
    addAll(Collection c) {
        assert c != null;

        if (variables.size() == 0) {
            return addAllUnique(c);
        } else {
            return addAllCheckUnique(c);
        }
    }

    private
    boolean
    addAllCheckUnique(Collection c) {
        assert c != null;

        boolean isChanged = false;
        Iterator it = c.iterator();
        while(it.hasNext()) {
            Object o = it.next();
            // Routes each element through add so it is checked by identity; isChanged stays true
            // once any add succeeds, e.g. adding [a, b] to {a} rejects a, appends b and returns
            // true.
            boolean isChangedByNext = add(o);
            isChanged = isChanged ? isChanged : isChangedByNext;
        }

        return isChanged;
    }

    private
    boolean
    addAllUnique(Collection c) {
        assert c != null;

        Iterator it = c.iterator();
        while(it.hasNext()) {
            Object o = it.next();
            variables.add(o);
        }

        return true;
    }

    public
    void
    clear() {
        variables.clear();
    }

    public 
    boolean
    contains(Object object) {
        assert object != null;

        Iterator it = variables.iterator();
        while(it.hasNext()) {
            Object next = it.next();
            // Identity comparison, matching the duplicate check in addCheckUnique.
            if (next == object) {
                return true;
            }
        }

        return false;
    }

    public 
    boolean 
    containsAll(Collection c) {
        assert c != null;

        // Delegates to ArrayList, which compares with equals rather than the identity test used by
        // contains; the same holds for remove, removeAll and retainAll below.
        return variables.containsAll(c);
    }

    public 
    int
    hashCode() {
        // Sum of element hash codes, independent of order, since equals below ignores order as
        // well.
        int hash = 0;
        Iterator it = variables.iterator();
        while(it.hasNext()) {
            hash += it.next().hashCode();
        }
        return hash;
    }

    public 
    boolean
    isEmpty() {
        return variables.isEmpty();
    }

    public 
    Iterator
    iterator() {
        return variables.iterator();
    }

    public 
    boolean
    remove(Object object) {
        assert object != null;

        return variables.remove(object);    
    }

    public 
    boolean
    removeAll(Collection c) {
        assert c != null;

        return variables.removeAll(c);
    }

    public 
    boolean
    retainAll(Collection c) {
        assert c != null;

        return variables.retainAll(c);
    }

    public 
    int
    size() {
        return variables.size();
    }

    public 
    Object[]
    toArray() {
        return variables.toArray();
    }

    public 
    Object[]
    toArray(Object[] a) {
        return variables.toArray(a);
    }

    public 
    String
    toString() {
        return variables.toString();
    }

    public 
    boolean
    equals(Object object) {
        assert object != null;

        // Equal when the other Set has the same size and contains every element of this one,
        // judged by the other set's own contains method.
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
        return new VarSet();
    }
} // end class VarSet

package com.qualabex.xquery.mediator.algebra;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A Set that holds at most one element. All methods of Set have been
 * implemented, but they may not behave as desired in all cases!
 * The behaviour corresponds to a set of at most one element.
 * E.g. the size of the singleton is always 1 if there is one element stored
 * in the singleton.
 */

public class VarSingleton implements Set {

	/**
	 * The stored element, or null when the singleton is empty. Null marks emptiness, so null
	 * itself can never be stored.
	 */
	private Object variable;

	/**
	 * Created lazily by iterator() and shared by every caller. Two iterations over one singleton
	 * therefore cannot run side by side.
	 */
	private SingletonIterator iterator;
	
	private class SingletonIterator implements Iterator {

		private VarSingleton singleton;
		/**
		 * Counts next() calls since the last reset. At 1 the iterator is exhausted, even though
		 * the element is still stored.
		 */
		private int countNext;

		private SingletonIterator(VarSingleton singleton) {
			// Creates a new iterator on the given singleton.
			assert singleton != null;

			this.singleton = singleton;
			this.countNext = 0;
		}

		public boolean hasNext() {
			// Returns true if the underlying singleton still contains an element
			// and next has not been called before.

			return (countNext == 0) && (singleton.variable != null);
		}

		public Object next() throws NoSuchElementException {
			// Returns the current value of the singleton.
			assert (countNext == 0) && (singleton.variable != null);

			countNext ++;
			return singleton.variable;
		}
		
		public void remove() {
			// Not implemented.

			throw new UnsupportedOperationException();
		}
	}

	public boolean add(Object variable) {
		// Add the variable to the singleton. The singleton must NOT have a
		// variable already.
		assert variable != null;
		// With assertions disabled, a second add replaces the stored element and still returns
		// true.
		assert this.variable == null;

		this.variable = variable;
		return true;
	}

	public boolean addAll(Collection c) {
		// Add the element of the collection to the singleton. The collection
		// must not contain more than one element and the singleton must not
		// already contain a variable. If the collection is empty false is
		// returned.
		assert (variable == null);
		assert c != null;
		assert c.size() <= 1;

		if (c.size() == 1) {
			variable = c.iterator().next();
			return true;			
		}
		return false;
	}

	public boolean contains(Object o) {
		// Returns true if the given parameter is the element inside the
		// singleton else false.
		assert o != null;

		// Compares by identity, not equals(), so a distinct but equal object is not contained.
		return variable == o;
	}

	public boolean containsAll(Collection c) {
		// Returns true if the collection has exactly one element which is
		// inside the singleton else false.
		assert c != null;

		// Only a one-element collection can match. An empty or larger collection yields false.
		if (c.size() == 1)
			return contains(c.iterator().next());
		return false;
	}

	public boolean equals(Object object) {
		// Returns true if the object passed is a set of the same size
		// containing the same element, i.e. the same variable.
		assert object != null;

		if (object instanceof Set) {
			Set set = (Set) object;
			if (set.size() == this.size()) {
				// iterator() resets the shared iterator, so calling equals during an outside
				// iteration restarts that iteration.
				Iterator it = iterator();
				while (it.hasNext())
					if (!set.contains(it.next()))
						return false;
				return true;
			}
		}
		return false;
	}

	public int hashCode() {
		// Returns the hashcode of the stored variable.
		int hashCode = 0;
		// Follows the Set convention of summing element hashes: one element gives its own hash, an
		// empty singleton gives 0.
		hashCode = (variable != null) ? variable.hashCode() : 0;
		return hashCode;
	}

	public boolean isEmpty() {
		// Returns true if the singleton does not contain a variable else
		// false.

		return variable == null;
	}

	public boolean remove(Object o) {
		// Removes the given element from the singleton if it is contained in
		// it (true will be returned). Otherwise nothing is done and false is
		// returned.
		assert o != null;

		// Identity comparison, as in contains.
		if (variable == o) {
			variable = null;
			return true;
		}
		return false;
	}

	public boolean removeAll(Collection c) {
		// Removes the elements of the collection passed which are contained
		// by the singleton. If at least one element has been removed from
		// the singleton true is returned.
		assert c != null;

		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			// Stops at the first removal. At most one element is stored, so later elements of the
			// collection cannot match.
			if (remove(o))
				return true;
		}
		return false;
	}

	public boolean retainAll(Collection c) {
		// Not implemented and should not be used at all - an assertion fails
		// if it is called.
		assert false;

		return false;
	}

	public int size() {
		// Return 1 if there is a variable currently. If no variable stored
		// 0 is returned.

		return (variable != null) ? 1 : 0;
	}

	public Object[] toArray() {
		// Create an array containing exactly one element if there is a
		// variable in this singleton else an empty array. The array is
		// created newly each time this method is called.

		if (variable != null) {
			Object[] o = new Object[1];
			o[0] = variable;
			return o;
		}
		else
			return new Object[0];
	}

	public Object[] toArray(Object[] a) {
		// Set the first element of the given array to the variable stored in
		// this singleton. If the singleton has not stored a variable a not
		// modified array will be returned.

		if (variable != null) {
			// Always returns the caller's array, never a new one. Entries after index 0 are left
			// as they were.
			a[0] = variable;
			return a;
		}
		return a;
	}

	/** 
	 *  Returns the same iterator instance each time, reset to the start.
	 */
	public Iterator iterator() {
		// For performance reasons the same iterator instance is reused.
		// Its remove method is not implemented and throws an exception.
		if (iterator == null)
			iterator = new SingletonIterator(this);
		else
			iterator.countNext = 0;

		return iterator;
	}

	public void clear() {
		// Removes the current variable from the singleton.
		variable = null;
	}

	public String toString() {
		// Generates the String representation of the singleton.
		StringBuffer sb = new StringBuffer();

		sb.append("[");
		if (variable != null)
			sb.append(variable.toString());
		sb.append("]");

		return sb.toString();
	}

	public Object clone(){
		// Creates a new, empty singleton.

		return new VarSingleton();
	}
}

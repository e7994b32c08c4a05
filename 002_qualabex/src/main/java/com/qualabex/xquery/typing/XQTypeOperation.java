/*
 * Base class for composite types that hold an ordered list of member types plus an outer
 * occurrence. The iteration helpers walk the list either one level deep or recursively through
 * each member's own forEachR or forSomeR. Every category predicate runs through forEach2, so it
 * holds only for a non-empty list whose members all have the property. prime collapses the
 * members, at any depth, to their types with occurrence ONE, and factor puts the overall
 * quantifier back on that result. The list passed to the constructor is kept and handed out by
 * getItems; only clone gives the copy a list of its own.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class XQTypeOperation extends XQType
{
    /**
     * The clone gets a fresh list so that adding items to one object does not change the other.
     * The member type objects themselves are referenced by both lists.
     */
    public Object clone()
    {
		XQTypeOperation clone = (XQTypeOperation)super.clone();
		clone.items_ = new ArrayList();
		clone.items_.addAll(getItems());
		return clone;
    }

	//--------------------------------------------------------------------------
	// XQTypeOperation

	public void forEach(Functor functor) throws XQueryException
	{
		// stop is checked before each item, so a functor can end the walk early by setting it.
		Iterator iter = items_.iterator();
		while (iter.hasNext() && !functor.stop) functor.f((XQType)iter.next());
	}

	public boolean forEach(BooleanFunction functor)
	{
		Iterator iter = items_.iterator();
		while (iter.hasNext())
		{
			if (!functor.f((XQType)iter.next())) return false;
		}
		return true;
	}

	public boolean forEach2(BooleanFunction functor)
	{
		// Unlike forEach, an empty list yields false here, so an empty operation never claims a
		// category such as atomic or element.
		if (items_.size() == 0) return false;
		Iterator iter = items_.iterator();
		while (iter.hasNext())
		{
			if (!functor.f((XQType)iter.next())) return false;
		}
		return true;
	}

	/**
	 * Each member's own forEachR is called, so nested operations are walked down to their members.
	 * The walk ends with false as soon as one member reports false.
	 */
	public boolean forEachR(BooleanFunction function)
	{
		Iterator iter = items_.iterator();
		while (iter.hasNext())
		{
			XQType type = (XQType)iter.next();
			if (!type.forEachR(function)) return false;
		}
		return true;
	}

	public void forEachR(Functor functor) throws XQueryException
	{
		Iterator iter = items_.iterator();
		while (iter.hasNext() && !functor.stop)
		{
			XQType type = (XQType)iter.next();
			type.forEachR(functor);
        }
	}

	public boolean forSome(BooleanFunction functor)
	{
		Iterator iter = items_.iterator();
		while (iter.hasNext())
		{
			if (functor.f((XQType)iter.next())) return true;
		}
		return false;
	}

	public boolean forSomeR(BooleanFunction function)
	{
		Iterator iter = items_.iterator();
		while (iter.hasNext())
		{
			XQType type = (XQType)iter.next();
			if (type.forSomeR(function)) return true;
		}
		return false;
	}

	public XQType getItem(int index)
    {
        return (XQType)items_.get(index);
    }

	public int getItemCount()
    {
        return items_.size();
    }

	public Iterator getIterator()
	{
		return items_.iterator();
	}

	/**
	 * The live list is returned, not a copy, so changes made by a caller change this type.
	 */
	public ArrayList getItems()
    {
        return items_;
    }

	//--------------------------------------------------------------------------
	// Group I: ONE CATEGORY

	public boolean isAbstract()
    {
		// Every predicate in this group wraps the member test in a BooleanFunction and runs it
		// through forEach2. For example, items A and B count as numeric only if both do, and an
		// empty item list is never numeric.
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isAbstract();
			}
		};

		return forEach2(f);
    }

	public boolean isAtomic()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isAtomic();
			}
		};

		return forEach2(f);
    }

	public boolean isAtomicType()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isAtomicType();
			}
		};

		return forEach2(f);
    }

	public boolean isAttribute()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isAttribute();
			}
		};

		return forEach2(f);
    }

	public boolean isComment()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isComment();
			}
		};

		return forEach2(f);
    }

	public boolean isComplex()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isComplex();
			}
		};

		return forEach2(f);
    }

	public boolean isComplexOfMixedContent()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isComplexOfMixedContent();
			}
		};

		return forEach2(f);
    }

	public boolean isComplexOfSimpleContent()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isComplexOfSimpleContent();
			}
		};

		return forEach2(f);
    }

	public boolean isComplexType()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isComplexType();
			}
		};

		return forEach2(f);
    }

	public boolean isDocument()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isDocument();
			}
		};

		return forEach2(f);
    }

	public boolean isElement()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isElement();
			}
		};

		return forEach2(f);
    }

	public boolean isItem()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isItem();
			}
		};

		return forEach2(f);
    }

	public boolean isNode()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isNode();
			}
		};

		return forEach2(f);
    }

	public boolean isNumeric()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isNumeric();
			}
		};

		return forEach2(f);
    }

	public boolean isPI()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isPI();
			}
		};

		return forEach2(f);
    }

	public boolean isSimple()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isSimple();
			}
		};

		return forEach2(f);
    }

	public boolean isSimpleType()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isSimpleType();
			}
		};

		return forEach2(f);
    }

	public boolean isText()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isText();
			}
		};

		return forEach2(f);
    }

	public boolean isUntyped()
    {
		BooleanFunction f = new BooleanFunction()
		{
			public boolean f(XQType type)
			{
				return type.isUntyped();
			}
		};

		return forEach2(f);
    }

    //--------------------------------------------------------------------------
	// MISC

	public XQType setOccurrence(int occurrence)
	{
		// The null test lets the call through before the list is set, and a non-empty list always
		// passes. Only an empty list keeps whatever occurrence it already had.
		if (items_ == null || items_.size() != 0) super.setOccurrence(occurrence);
		return this;
	}

	//--------------------------------------------------------------------------
	// Methods (protected)

    protected XQTypeOperation(ArrayList itemTypes, int occurrence)
    {
        // The caller's list is stored as is. It must be assigned before setOccurrence, which reads
        // it; with an empty list the occurrence argument is not applied.
        items_ = itemTypes;
        setOccurrence(occurrence);

        assert debugStateCheck(this);
    }

	/**
	 * Each member reached by forEachR is cloned, set to occurrence ONE and handed to
	 * XQTypeUnion.addUnique, which builds the prime list. A single resulting type is returned
	 * bare; otherwise the types are wrapped in a union with occurrence ONE.
	 */
	public XQType prime()
    {
        final ArrayList prime = new ArrayList();

		UnaryFunctor f = new UnaryFunctor()
		{
			public XQType f(XQType type)
			{
	            XQType item = ((XQType)type.clone()).setOccurrence(Quantifier.ONE);
			    XQTypeUnion.addUnique(prime, item);
                return null; // NOP
			}
		};

		try { forEachR(f); } catch (XQueryException ex) { assert(false); } // UnaryFunctor cannot throw

        // A one-entry result is returned directly rather than as a one-member union.
        if (prime.size() == 1) return (XQType)prime.get(0);
        else return new XQTypeUnion(prime, Quantifier.ONE);
    }

    /**
        Builds a union of the distinct item types, each copied with occurrence 0.
    */
	public XQType prime3()
    {
        final ArrayList prime = new ArrayList();

        UnaryFunctor f = new UnaryFunctor()
		{
			public XQType f(XQType type)
			{
			    // copyChangeOccurrence replaces prime's clone-then-setOccurrence step; apart from
			    // that, the result is built exactly as in prime.
			    XQType item = copyChangeOccurrence(type, Quantifier.ONE);
				XQTypeUnion.addUnique(prime, item);
                return null; // NOP
			}
		};

		try { forEachR(f); } catch (XQueryException ex) { assert(false); } // UnaryFunctor cannot throw

        if (prime.size() == 1) return (XQType)prime.get(0);
        else return new XQTypeUnion(prime, Quantifier.ONE);
    }

	/**
	 * The quantifier is read before prime so that it reflects every nesting level. It is then set
	 * on prime's result, which is a newly built clone or union, so the members of this type keep
	 * their own occurrences.
	 */
	public XQType factor()
    {
		int quantifier = quantifier();
        XQType type = prime();
        type.setOccurrence(quantifier);
        return type;
    }

	protected void addItem(XQType type)
    {
        items_.add(type);
    }

	//--------------------------------------------------------------------------
	// DEBUG METHODS

	protected boolean debugStateCheck()
	{
		return super.debugStateCheck() && debugStateCheck(this);
	}

	protected static boolean debugStateCheck(XQTypeOperation type)
	{
		// An empty list passes the check, as does a list of two or more XQType members. A null
		// list or a list with exactly one member fails.
		if (!XQType.debugStateCheck(type)) return false;

		if (type.items_ == null) return false;
		else if (type.items_.size() == 0) return true;
		else if (type.items_.size() > 1)
		{
			Iterator iter = type.items_.iterator();
			while (iter.hasNext())
			{
				if (!(iter.next() instanceof XQType)) return false;
			}
			return true;
		}
		else return false;
	}

	//--------------------------------------------------------------------------
	// Fields

	private ArrayList items_;
}

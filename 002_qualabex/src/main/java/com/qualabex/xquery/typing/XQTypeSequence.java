/*
 * Models a sequence type: an ordered list of member types with an outer occurrence, produced when
 * two types are concatenated. sequence1 joins two non-sequence types, sequence2 joins a sequence
 * with a non-sequence, and sequence3 joins two sequences. The protected sequence overloads route
 * each pairing to these helpers by double dispatch, with isFirst saying whether the argument comes
 * first. A sequence operand with occurrence ONE is spliced in flat; one with any other occurrence
 * stays whole as a nested member. reduce merges adjacent equal members, and quantifier folds all
 * levels into a single quantifier.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

public class XQTypeSequence extends XQTypeOperation
{
	/**
	 * Members are compared pairwise and in order after checking that the lengths match. Each pair
	 * recurses with the same comparator, and the outer occurrence of either sequence is never
	 * examined.
	 */
	public boolean equalsIgnoreOccurrence(XQType type, BinaryBooleanFunction comparator)
	{
		if (type == this) return true;
		if (type instanceof XQTypeSequence)
		{
	        ArrayList items1 = getItems();
			ArrayList items2 = ((XQTypeOperation)type).getItems();
			if (items1.size() != items2.size()) return false;
			Iterator iter1 = items1.iterator();
			Iterator iter2 = items2.iterator();
			while (iter1.hasNext())
			{
				XQType type1 = (XQType)iter1.next();
				XQType type2 = (XQType)iter2.next();
				if (type1 == type2) continue;
				if (type1 == null || type2 == null) return false;
				if (!type1.equalsIgnoreOccurrence(type2, comparator)) return false;
			}
			return true;
		}
		else return false;
	}

	/**
	 * The base comparison runs first. The members must then match one for one by equals(), unlike
	 * the comparator variant, which recurses through equalsIgnoreOccurrence.
	 */
	public boolean equalsIgnoreOccurrence(XQType obj, boolean strict)
	{
		if (obj == this) return true;
		else if (!super.equalsIgnoreOccurrence(obj, strict)) return false;
		else if (obj instanceof XQTypeSequence)
		{
	        ArrayList items1 = getItems();
			ArrayList items2 = ((XQTypeOperation)obj).getItems();
			if (items1.size() != items2.size()) return false;
			Iterator iter1 = items1.iterator();
			Iterator iter2 = items2.iterator();
			while (iter1.hasNext())
			{
				Object obj1 = iter1.next();
				Object obj2 = iter2.next();
				if (obj1 == obj2) continue;
				if (obj1 == null || obj2 == null) return false;
				if (!obj1.equals(obj2)) return false;
			}
			return true;
		}
		else return false;
	}

	public String getSequenceType()
    {
		// Only the empty sequence has a sequence-type spelling. A non-empty sequence returns null
		// here, and toString builds its text separately.
		if (isEmpty()) return "empty-sequence()";
		else return null;
    }

    public void forEachInSequence(Functor function) throws XQueryException
    {
        Iterator iter = getIterator();
		while (iter.hasNext())
		{
            XQType type = (XQType)iter.next();
			function.f(type);
        }
    }

    public boolean forEachInSequence(BooleanFunction function)
    {
        int occur = getOccurrence();

        Iterator iter = getIterator();
        while (iter.hasNext())
		{
            XQType type = (XQType)iter.next();

            // Each member is copied with its occurrence multiplied by this sequence's occurrence.
            // The function therefore sees the occurrence that applies within the whole sequence,
            // not just the member's local one.
            type = XQType.copyMultiplyOccurrence(type, occur);

            if (!type.forEachInSequence(function)) return false;
        }
        return true;
    }

    public XQType forEachInSequence(UnaryFunctor function) throws XQueryException
    {
        XQType result = null;

        int occur = getOccurrence();

        Iterator iter = getIterator();
        // The walk ends early once the functor sets stop_. Members that map to null are dropped,
        // and the rest are combined in order by XQType.sequence.
        while (iter.hasNext() && !function.stop_)
		{
            XQType type = (XQType)iter.next();

            // recurse beneath occurrence indicators
            type = type.forEachInSequence(function);

            // result
			if (type != null) result = (result == null) ? type : XQType.sequence(result, type);
        }

        if (result == null) return XQType.createEmpty();

        // This sequence's occurrence is folded into whatever occurrence the rebuilt result already
        // has, so a repeated sequence stays repeated after mapping.
        occur = Quantifier.product(occur, result.getOccurrence());
        result.setOccurrence(occur);

        return result;
    }

    public XQType forEachR(UnaryFunctor function) throws XQueryException
    {
        XQType result = null;

        int occur = getOccurrence();
        Iterator iter = getIterator();
        while (iter.hasNext() && !function.stop_)
		{
            XQType type = (XQType)iter.next();

            // recurse beneath occurrence indicators
            // also recurs non-sequence types, null return type, which is then ignored
            type = type.forEachR(function);

			if (type != null) result = (result == null) ? type : XQType.sequence(result, type);
        }

        if (result == null) return XQType.createEmpty();

        occur = Quantifier.product(occur, result.getOccurrence());
        result.setOccurrence(occur);

        return result;
    }

	public boolean isSingle()
    {
        return false;
    }

	public boolean isSingleAtomic()
    {
        return false;
    }

	public boolean isEmpty()
    {
        return getItems().size() == 0;
    }

	public boolean isSequence()
    {
        return !isEmpty();
    }

	/**
	 * Any nillable outer occurrence returns false at once. Otherwise IsTwoOrMoreFunctor counts
	 * non-nillable direct members and stops at the second. For example, with A and C non-nillable
	 * and B nillable, (A, B, C) reaches a count of 2 at C.
	 */
	public boolean isTwoOrMore()
    {
        if (Quantifier.nillable(getOccurrence())) return false;

		IsTwoOrMoreFunctor f = new IsTwoOrMoreFunctor();
		try
		{
         	forEach(f);
			return f.isTwoOrMore();
		}
		catch (XQueryException ex)
		{
			assert false;
			return false;
		}
    }

    /**
        Matches each item of this sequence against type2; more than one
        non-nillable item only matches when type2's quantifier is 2 or 3.
	*/
    public boolean typeMatch2(XQType type2)
    {
        assert !type2.isSequence();

        if (isEmpty()) return type2.isNillable();

		final int quantifier2 = type2.quantifier();

		// Use of nested multi-value and zero-or-more is not allowed.
		final XQType.BooleanFunction function = new XQType.BooleanFunction()
		{
			public boolean f(XQType type)
			{
				assert !type.isSequence();

                // count is a field of the function object, so it keeps growing across every member
                // visited, including members of nested sequences. With a quantifier2 of 1, the
                // second non-nillable member makes the match fail.
                if (!type.isNillable()) count++;

                if (count > 1 && quantifier2 != 3 && quantifier2 != 2) return false;

				return XQType.typeMatch(type, type2);
			}

			int count = 0;
		};

		return forEachInSequence(function);
    }

   	public String toString()
	{
        // Members are joined with commas inside parentheses and followed by the occurrence suffix.
        // For example, items A and B give "(A,B)" plus Quantifier.toString of the occurrence. The
        // empty case ignores the occurrence.
        if (getItemCount() == 0) return "empty-sequence()";
		else
		{
			StringBuffer sb = new StringBuffer();

			sb.append("(");
			Iterator iter = getIterator();
			while (iter.hasNext())
			{
				XQType type = (XQType)iter.next();
	            sb.append(type.toString());
	            if (iter.hasNext()) sb.append(",");
			}
			sb.append(")");
			sb.append(Quantifier.toString(getOccurrence()));
			return sb.toString();
        }
    }

	/**
	 * Each member is reduced first. It is then merged into the previously kept member when the two
	 * are equal ignoring occurrence, and the merged occurrence comes from Quantifier.sequence. For
	 * example, (A, A, B) keeps one A carrying the combined occurrence, followed by B.
	 */
	public XQType reduce()
    {
        if (getItemCount() > 1)
        {
            XQType type1 = null;
            ArrayList reduced = new ArrayList();
			Iterator iter = getIterator();
			while (iter.hasNext())
            {
				XQType type2 = (XQType)iter.next();

				type2 = type2.reduce(); // recurse

                // check two types for reduction
				if (type1 != null && type1.equalsIgnoreOccurrence(type2))
				{
                    // adjust type quantifier and continue
                    int quantifier = Quantifier.sequence(type1.getOccurrence(), type2.getOccurrence());
                    type1.setOccurrence(quantifier);
                }
                else
                {
                    assert !type2.isEmpty();
                    if (!type2.isEmpty())
                    {
                        reduced.add(type2);
                        type1 = type2;
                    }
                }
            }

			XQType type = XQType.createSequenceUnchecked(reduced, getOccurrence());
            return type;
        }
        else
        {
            assert getItemCount() == 0;
            return this;
        }
    }

    //--------------------------------------------------------------------------
	// XQTypeSequence

	protected XQTypeSequence(ArrayList itemTypes, int quantifier)
    {
        super(itemTypes, quantifier);

        assert debugStateCheck(this);
    }

	static XQType sequence1(XQType type1, XQType type2)
    {
        // A none operand absorbs the other, and type1 is tested first. The result is a clone of
        // whichever operand is none.
        if (type1.isNone()) return (XQType)type1.clone();
        else if (type2.isNone()) return (XQType)type2.clone();
        else
        {
            assert !(type1 instanceof XQTypeSequence) &&
                   !(type2 instanceof XQTypeSequence);

            boolean combine = false;

            // Two equal types merge into one clone only when combineAllowed permits their pair of
            // occurrences; otherwise they become a two-member sequence with occurrence ONE. Rows
            // are indexed by type1's occurrence and columns by type2's, so both occurrences must
            // lie in 0..3. The table is symmetric, so the decision does not depend on operand
            // order.
            if (type1.equalsIgnoreOccurrence(type2))
            {
                combine = combineAllowed[type1.getOccurrence()][type2.getOccurrence()];
            }

            if (!combine)
            {
                ArrayList itemTypes = new ArrayList();
                itemTypes.add(type1);
                itemTypes.add(type2);
                return new XQTypeSequence(itemTypes, Quantifier.ONE);
            }
            else
            {
                XQType type = (XQType)type1.clone();
                int occurrence = Quantifier.sequence(type1.getOccurrence(), type2.getOccurrence());
                type.setOccurrence(occurrence);
                return type;
            }
        }
    }

    /**
     * When isFirst is true, type2 goes before the sequence's contents. For example, with isFirst
     * true, (A, B) and C give (C, A, B), while (A, B)* and C give (C, (A, B)*).
     */
    static XQType sequence2(XQTypeSequence type1, XQType type2, boolean isFirst)
    {
        assert !(type2 instanceof XQTypeSequence);

        // The empty sequence acts as identity and yields a clone of type2. A none type2 also
        // yields its own clone.
        if (type1.isEmpty()) return (XQType)type2.clone();
        else if (type2.isNone()) return (XQType)type2.clone();

        ArrayList itemTypes = new ArrayList();
        if (isFirst)
        {
			itemTypes.add(type2);
			if (type1.getOccurrence() == Quantifier.ONE) itemTypes.addAll(type1.getItems());
			else itemTypes.add(type1);
        }
        else
        {
			if (type1.getOccurrence() == Quantifier.ONE) itemTypes.addAll(type1.getItems());
			else itemTypes.add(type1);
			itemTypes.add(type2);
        }

        if (itemTypes.size() == 1) return (XQType)((XQType)itemTypes.get(0)).clone();
        else return new XQTypeSequence(itemTypes, Quantifier.ONE);
    }

	/**
	 * Two sequences are joined with the same splice rule, and an empty side yields a clone of the
	 * other. For example, (A, B) and (C, D)* give (A, B, (C, D)*).
	 */
	static XQType sequence3(XQTypeSequence type1, XQTypeSequence type2)
    {
        ArrayList itemTypes = new ArrayList();
        if (type1.isEmpty()) return (XQType)type2.clone();
        else if (type2.isEmpty()) return (XQType)type1.clone();
        else
        {
			if (type1.getOccurrence() == Quantifier.ONE) itemTypes.addAll(type1.getItems());
			else itemTypes.add(type1);

			if (type2.getOccurrence() == Quantifier.ONE) itemTypes.addAll(type2.getItems());
			else itemTypes.add(type2);

            if (itemTypes.size() == 1) return (XQType)((XQType)itemTypes.get(0)).clone();
            else return new XQTypeSequence(itemTypes, Quantifier.ONE);
        }
    }

    //==========================================================================
	// XQType multiple dispatch
	//==========================================================================

    protected XQType union(XQType type1)
	{
        return type1.union(this);
	}

    protected XQType sequence(XQType type2, boolean isFirst)
    {
        return type2.sequence(this, !isFirst);
    }

    protected XQType sequence(XQSingleType type2, boolean isFirst)
    {
		return sequence2(this, type2, isFirst);
    }

    protected XQType sequence(XQTypeSequence type2, boolean isFirst)
    {
		// isFirst means the argument comes first, so the argument becomes sequence3's first
		// operand.
		if (isFirst) return sequence3(type2, this);
		else return sequence3(this, type2);
    }

    protected XQType sequence(XQTypeUnion type2, boolean isFirst)
    {
		return sequence2(this, type2, isFirst);
    }

    //==========================================================================
	// CALCULATE QUANTIFIER OF ENTIRE TYPE
	//==========================================================================

    /*
    Defn.

    Quantifier(type) Calculate total quantifier of a type including all levels.
    */
	public int quantifier()
    {
        if (isEmpty()) return Quantifier.ZERO_OR_ONE;
        // The value -1 marks that no member has been seen yet, so the first member's quantifier is
        // taken as is and later ones are combined with Quantifier.sequence. The outer occurrence
        // is applied last through product. An empty sequence instead answers ZERO_OR_ONE.
        int quantifier = -1;
        Iterator iter = getIterator();
        while (iter.hasNext())
		{
            XQType type = (XQType)iter.next();
			quantifier = (quantifier == -1) ? type.quantifier() : Quantifier.sequence(quantifier, type.quantifier());
        }
        return Quantifier.product(quantifier, getOccurrence());
    }

	//--------------------------------------------------------------------------
    // functor
    private static class IsTwoOrMoreFunctor extends Functor
	{
		public void f(XQType type)
		{
            if (!type.isNillable()) count++;
			if (count > 1) stop = true;
		}

        public boolean isTwoOrMore()
        {
            return count > 1;
        }

		private int count = 0;
	}

	// Indexed by the occurrences of two equal types: whether they may be merged into one.
	private static boolean[][] combineAllowed =
	{
			{ false, false, false, true },
			{ false, false, true, true },
			{ false, true, true, true },
			{ true, true, true, true },
	};
}

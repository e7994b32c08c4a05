/*
 * Combines and converts occurrence quantifiers. Two methods merge a pair of Quantifier constants
 * by deciding whether the minimum is zero and whether the maximum is many, then picking the
 * matching constant. The other two map between Quantifier constants and the numeric codes 100 to
 * 104.
 */
package com.qualabex.xquery.mediator;

import com.qualabex.xquery.typing.Quantifier;

public class TypingUtils 
{
	private TypingUtils()
	{}

	/**
	 * Takes the larger minimum and the smaller maximum: the minimum is zero only if both allow
	 * zero, and the maximum is many only if both allow many. Example: ZERO_OR_MORE with ONE gives
	 * ONE.
	 */
	public static int calculateMaxMinQuantifier(int q1, int q2)
	{
		boolean minIsZero;
		if (q1 == Quantifier.ZERO_OR_ONE || q1 == Quantifier.ZERO_OR_MORE)
		{
			if (q2 == Quantifier.ONE || q2 == Quantifier.ONE_OR_MORE)  
				minIsZero = false;
			else
				minIsZero = true;
		}
		else
		{
			minIsZero = false;
		}

		boolean maxIsMany;
		if (q1 == Quantifier.ZERO_OR_MORE || q1 == Quantifier.ONE_OR_MORE)
		{
			if (q2 == Quantifier.ONE || q2 == Quantifier.ZERO_OR_ONE)
				maxIsMany = false;
			else
				maxIsMany = true;
		}
		else
		{
			maxIsMany = false;
		}

		if (minIsZero)
		{
			if (maxIsMany)
				return Quantifier.ZERO_OR_MORE;
			else
				return Quantifier.ZERO_OR_ONE;
		}
		else
		{
			if (maxIsMany)
				return Quantifier.ONE_OR_MORE;
			else
				return Quantifier.ONE;
		}
	}
	
	/**
	 * Takes the smaller minimum and the larger maximum: the minimum is zero if either allows zero,
	 * and the maximum is many if either allows many. Example: ONE with ZERO_OR_MORE gives
	 * ZERO_OR_MORE, and ONE with ONE stays ONE.
	 */
	public static int calculateMinMaxQuantifier(int q1, int q2)
	{
		boolean minIsZero;
		if (q1 == Quantifier.ONE || q1 == Quantifier.ONE_OR_MORE)
		{
			if (q2 == Quantifier.ZERO_OR_ONE || q2 == Quantifier.ZERO_OR_MORE)  
				minIsZero = true;
			else
				minIsZero = false;
		}
		else
		{
			minIsZero = true;
		}

		boolean maxIsMany;
		if (q1 == Quantifier.ONE || q1 == Quantifier.ZERO_OR_ONE)
		{
			if (q2 == Quantifier.ZERO_OR_MORE || q2 == Quantifier.ONE_OR_MORE)
				maxIsMany = true;
			else
				maxIsMany = false;
		}
		else
		{
			maxIsMany = true;
		}

		if (minIsZero)
		{
			if (maxIsMany)
				return Quantifier.ZERO_OR_MORE;
			else
				return Quantifier.ZERO_OR_ONE;
		}
		else
		{
			if (maxIsMany)
				return Quantifier.ONE_OR_MORE;
			else
				return Quantifier.ONE;
		}
	}

	/**
	 * isVoid is allowed only with ZERO_OR_ONE, which then yields 104 instead of 100. Any unknown
	 * input returns -1.
	 */
	public static int quantifierXQType2Expr(int xqTypeQuantifier,boolean isVoid)
	{
		int expQuantifier = -1;

		switch (xqTypeQuantifier)
		{
			case Quantifier.ONE:
				assert(!isVoid);
				expQuantifier = 103;
				break;
			case Quantifier.ZERO_OR_ONE:
				if (isVoid)
					expQuantifier = 104;
				else
					expQuantifier = 100;
				break;
			case Quantifier.ONE_OR_MORE:
				assert(!isVoid);
				expQuantifier = 102;
				break;
			case Quantifier.ZERO_OR_MORE:
				assert(!isVoid);
				expQuantifier = 101;
				break;
			default:
				assert false;
				break;
		}

		return expQuantifier;
	}
	
	/**
	 * Inverse of the mapping above. Both 100 and 104 give ZERO_OR_ONE, so the void flag does not
	 * survive a round trip, and unknown codes return -1.
	 */
	public static int quantifierExpr2XQType(int exprQuantifier)
	{
		int xType = -1;
		switch (exprQuantifier)
		{
			case 100:
				xType = Quantifier.ZERO_OR_ONE;
				break;
			case 101:
				xType = Quantifier.ZERO_OR_MORE;
				break;
			case 102:
				xType = Quantifier.ONE_OR_MORE;
				break;
			case 103:
				xType = Quantifier.ONE;
				break;
			case 104:
				xType = Quantifier.ZERO_OR_ONE;
				break;
			default:
				assert false;
				break;
		}

		return xType;
	}

}

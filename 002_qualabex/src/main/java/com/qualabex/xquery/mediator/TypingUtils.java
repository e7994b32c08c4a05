package com.qualabex.xquery.mediator;

import com.qualabex.xquery.typing.Quantifier;

public class TypingUtils 
{
	private TypingUtils()
	{}

	/**
	 * Going by the branches, the codes are 0 one, 1 zero-or-one, 2 one-or-more and 3 zero-or-more.
	 * The result allows zero or many only if both inputs do, so (3, 2) gives 2. An unknown q1
	 * gives 0.
	 */
	public static int calculateMaxMinQuantifier(int q1, int q2)
	{
		boolean minIsZero;
		if (q1 == 1 || q1 == 3)
		{
			if (q2 == 0 || q2 == 2)  
				minIsZero = false;
			else
				minIsZero = true;
		}
		else
		{
			minIsZero = false;
		}

		boolean maxIsMany;
		if (q1 == 3 || q1 == 2)
		{
			if (q2 == 0 || q2 == 1)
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
				return 3;
			else
				return 1;
		}
		else
		{
			if (maxIsMany)
				return 2;
			else
				return 0;
		}
	}
	
	/**
	 * The result allows zero or many if either input does, so (0, 3) gives 3. An unknown q1 gives
	 * 3.
	 */
	public static int calculateMinMaxQuantifier(int q1, int q2)
	{
		boolean minIsZero;
		if (q1 == 0 || q1 == 2)
		{
			if (q2 == 1 || q2 == 3)  
				minIsZero = true;
			else
				minIsZero = false;
		}
		else
		{
			minIsZero = true;
		}

		boolean maxIsMany;
		if (q1 == 0 || q1 == 1)
		{
			if (q2 == 3 || q2 == 2)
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
				return 3;
			else
				return 1;
		}
		else
		{
			if (maxIsMany)
				return 2;
			else
				return 0;
		}
	}

	/**
	 * 104 is chosen only for code 1 with isVoid set. With assertions off, an unknown code gives
	 * -1.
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
	
	public static int quantifierExpr2XQType(int exprQuantifier)
	{
		int xType = -1;
		switch (exprQuantifier)
		{
			// Both 100 and 104 map back to 1, so converting code 1 forward again needs isVoid.
			case 100:
				xType = 1;
				break;
			case 101:
				xType = 3;
				break;
			case 102:
				xType = 2;
				break;
			case 103:
				xType = 0;
				break;
			case 104:
				xType = 1;
				break;
			default:
				assert false;
				break;
		}

		return xType;
	}

}

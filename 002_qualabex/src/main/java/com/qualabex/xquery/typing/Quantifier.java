package com.qualabex.xquery.typing;

/**
 * 限定符：节点对象在文档中的出现次数。
 * 这段代码给出了一系列用于限定符运算的方法
 */
public final class Quantifier //define ONE = 0, ZERO_OR_ONE = 1, ONE_OR_MORE = 2, ZERO_OR_MORE = 3;
{

    /**
     * 构造与给定的限定符对应的字符串：
     * "" ：one
     * "?" : Zero or one时，
     * "+" ：one or more, 
     * "*" : zero or more
     *
     * @param quantifier 限定符
     * @return 限定符对应的字符串
     */
	public static String toString(int quantifier) //none, ?, +, *
	{
		if (quantifier == ONE)
			return "";
		else if (quantifier == ZERO_OR_ONE)
			return "?";
		else if (quantifier == ONE_OR_MORE)
			return "+";
		else
			return "*";
	}


    /**
     * 将occurrence 转换为：
     * 103 icity_one
     * 100 icity_zero_or_one
     * 102 icity_one_or_more
     * 默认 101 icity_zero_or_more
     * @param quantifier
     * @return
     */
	public static int toSequenceTypeConstants(int quantifier)
	{
		// The assert only runs with -ea. Without it, an unknown value falls through to 101.
		assert(debugCheck(quantifier));
		switch (quantifier)
		{
			case ZERO_OR_ONE:
				return 100;
			case ONE_OR_MORE:
				return 102;
			case ONE:
				return 103;
			case ZERO_OR_MORE: //除了以上三种情况，其余都表现为icity_zero_or_more
			default:
				return 101;
		}
	}

    /**
     * 实现了子函数toSequenceTypeConstants的互逆函数
     *
     * occurrence 对应 ：
     * 100 Quantifier.ZERO_OR_ONE
     * 101 3
     * 102 2
     * 103 0
     * 104 1
     * @param occur
     * @return
     */
	public static int fromSequenceTypeConstants(int occur)
	{
		// 104 has no counterpart in toSequenceTypeConstants, so 104 converted and back yields 100.
		switch (occur)
		{
			case 100:
				return ZERO_OR_ONE;
			case 102:
				return ONE_OR_MORE;
			case 103:
				return ONE;
			case 101:
				return ZERO_OR_MORE;
			case 104:
				return ZERO_OR_ONE;
			default:
				assert(false);
				return ZERO_OR_MORE;
		}
	}

    /**
     * 序列（逗号）运算的限定符
     *
     * @param quant1
     * @param quant2
     * @return 序列的限定符
     */
	
	// Manifest constants
	public static final int ONE = 0; //icity_one
	public static final int ZERO_OR_ONE = 1;
	public static final int ONE_OR_MORE = 2;
	public static final int ZERO_OR_MORE = 3;
	
	public static int sequence(int quant1, int quant2)
	{
		// The tables are indexed directly with no range check, so a value outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		return op_comma[quant1][quant2];
	}
	
	/**
	 * Row is quant1 and column is quant2. A side that guarantees an item makes the sequence
	 * one-or-more, e.g. sequence(ZERO_OR_ONE, ONE) = ONE_OR_MORE. Two optional sides give
	 * ZERO_OR_MORE.
	 */
	private static final int[][] op_comma =	{   		                          //外层{}对应第一个数据，内层{}对应第二个数据
		{ ONE_OR_MORE,	ONE_OR_MORE,	ONE_OR_MORE,	ONE_OR_MORE},	//one
		{ ONE_OR_MORE,	ZERO_OR_MORE,	ONE_OR_MORE,	ZERO_OR_MORE},	//zero_or_one
		{ ONE_OR_MORE,	ONE_OR_MORE,	ONE_OR_MORE,	ONE_OR_MORE},	//one_or_more
		{ ONE_OR_MORE,	ZERO_OR_MORE,	ONE_OR_MORE,	ZERO_OR_MORE}	//zero_or_more
	};

    /**
     *
     * @param quant1
     * @param quant2
     * @return 选择（|）运算的限定符
     */
	
	public static int choice(int quant1, int quant2)
	{
		return op_bar[quant1][quant2];
	}
	
	/**
	 * e.g. choice(ONE, ZERO_OR_ONE) = ZERO_OR_ONE, and choice(ZERO_OR_ONE, ONE_OR_MORE) =
	 * ZERO_OR_MORE.
	 */
	private static final int[][] op_bar =	{//选择运算的结果取能同时包含两个限定符的最小限定符
		{ ONE, 		ZERO_OR_ONE,	ONE_OR_MORE,	ZERO_OR_MORE }, //one
		{ ZERO_OR_ONE,	ZERO_OR_ONE, 	ZERO_OR_MORE,	ZERO_OR_MORE }, //zero_or_one
		{ ONE_OR_MORE,	ZERO_OR_MORE,	ONE_OR_MORE,	ZERO_OR_MORE }, //one_or_more
		{ ZERO_OR_MORE,	ZERO_OR_MORE,	ZERO_OR_MORE,	ZERO_OR_MORE }  //zero_or_more
	};	
	
	/**
	 * ONE on either side gives ONE, e.g. intersect(ZERO_OR_ONE, ONE_OR_MORE) = ONE.
	 */
	public static int intersect(int quant1, int quant2)
	{
		return op_intersect[quant1][quant2];
	}

    /**
     * 相交运算的限定符表
     *
     */

	private static final int[][] op_intersect =	{
		{ ONE,	ONE, 		ONE,		ONE},
		{ ONE,	ZERO_OR_ONE, 	ONE,		ZERO_OR_ONE},
		{ ONE,	ONE, 		ONE_OR_MORE,	ONE_OR_MORE},
		{ ONE,	ZERO_OR_ONE,	ONE_OR_MORE,	ZERO_OR_MORE}
	};

    /**
     * 乘积限定符，与选择运算的结果相同
     */
	public static int product(int quant1, int quant2)
	{
		// Callers pass 1, meaning ZERO_OR_ONE, as the second factor. So product(ONE, 1) =
		// ZERO_OR_ONE and product(ONE_OR_MORE, 1) = ZERO_OR_MORE.
		return choice(quant1, quant2);
	}

    /**
     * 获得quant2的限定符在quant1的集合内的可能性
     * @param quant1
     * @param quant2
     * @return
     */

	public static boolean match(int quant1, int quant2)
	{
		return op_match[quant1][quant2];
	}
	
	/**
	 * True when quant1's range lies inside quant2's. So match(ONE, ZERO_OR_MORE) is true and
	 * match(ZERO_OR_MORE, ONE) is false.
	 */
	private static final boolean[][] op_match =	{
		{  true, true,	 true, true},
		{ false, true, false, true},
		{ false, false,	 true, true},
		{ false, false, false, true}
	};

    /**
     * ONE，ONE_OR_MORE 返回 ONE，其余返回 ZERO_OR_ONE
     * @param quantifier
     * @return
     */

	public static int aggregate_quantifier(int quantifier)
	{
		assert(debugCheck(quantifier));
		
		switch(quantifier)
		{
			case ONE:
			case ONE_OR_MORE:
				return Quantifier.ONE;
				
			case ZERO_OR_ONE:
			case ZERO_OR_MORE:				
			default:
				return Quantifier.ZERO_OR_ONE;
		}
	}

    /**
     * zero_or_one, zero_or_more 返回true
     * @param quantifier
     * @return
     */

	public static boolean nillable(int quantifier)
	{
		assert(debugCheck(quantifier));
		
		switch(quantifier)
		{
			case ZERO_OR_ONE:
			case ZERO_OR_MORE:
				return true;
				
			case ONE:
			case ONE_OR_MORE:
			default:
				return false;
		}
	}
    /**
     * one_or_more, zero_or_more 返回true
     * 限定符是否不受限制
     *
     */

	public static boolean unbounded(int quantifier)
	{
		assert(debugCheck(quantifier));
		
		switch(quantifier)
		{
			case ONE_OR_MORE:
			case ZERO_OR_MORE:
				return true;
				
			case ZERO_OR_ONE:
			case ONE:
			default:
				return false;
		}
	}

    /**
     *	only one, zero_or_one, one_or_more, zero_or_more
     * @param quantifier
     * @return
     */

	public static boolean debugCheck(int quantifier)
	{
		// Called only inside asserts, so these checks disappear when assertions are disabled.
		return 	quantifier == ONE		||
			quantifier == ZERO_OR_ONE	||
			quantifier == ONE_OR_MORE	||
			quantifier == ZERO_OR_MORE;
	}
	
}

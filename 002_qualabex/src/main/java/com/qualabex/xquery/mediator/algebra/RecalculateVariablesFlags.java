/*
 * Holds two independent flags in a BitSet: bit 0 marks all declared variables for recalculation
 * and bit 1 marks all external variables. Callers set or reset each flag, merge instances with or,
 * and query them. isEmpty and isSet always return opposite values.
 */
package com.qualabex.xquery.mediator.algebra;

import java.util.BitSet;

public class RecalculateVariablesFlags
{
	private BitSet flags;

	public RecalculateVariablesFlags()
	{
		super();
		// The 2 is only an initial size hint. Only bits 0 and 1 are ever touched.
		flags = new BitSet(2);
	}

	public void clear()
	{
		flags.clear();
	}

	public void setRecalculateAllVariables()
	{
		flags.set(0, true);
		flags.set(1, true);
	}

	public void setRecalculateAllDeclaredVariables()
	{
		flags.set(0, true);
	}

	public void setRecalculateAllExternalVariables()
	{
		flags.set(1, true);
	}

	public void resetRecalculateAllDeclaredVariables()
	{
		flags.set(0, false);
	}

	public void resetRecalculateAllExternalVariables()
	{
		flags.set(1, false);
	}

	public boolean isEmpty()
	{
		return flags.isEmpty();
	}

	public boolean isSet()
	{
		return !flags.isEmpty();
	}

	public boolean isAllDeclaredVariablesFlagSet()
	{
		return flags.get(0);
	}

	public boolean isAllExternalVariablesFlagSet()
	{
		return flags.get(1);
	}

	public void or(RecalculateVariablesFlags recalculateVariablesFlags)
	{
		// Only sets bits and never clears them. For example, {declared} or {external} leaves both
		// set, and the argument is unchanged.
		flags.or(recalculateVariablesFlags.flags);
	}

	public Object clone()
	{
		RecalculateVariablesFlags recalculateVariablesFlags = new RecalculateVariablesFlags();
		// Copies the BitSet so later changes to either instance do not affect the other.
		recalculateVariablesFlags.flags = (BitSet)flags.clone();
		return recalculateVariablesFlags;
	}

	public String toString()
	{
		return "All declared variables flag = " + flags.get(0) + " / " + "all external variables flag = " + flags.get(1);
	}
}

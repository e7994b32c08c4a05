package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

public class Loop extends Molecule
{
	public Loop(String name, String desc, Segment.LoopType type, boolean reqd, int maxreps,
			Segment.Modifier modifier, String matchcond) 
	{
		super(name, desc, reqd, maxreps); 
		
		m_type = type;
		m_modifier = modifier;
		
		// Match condition has the form "field:value1;value2;..."
		if (matchcond != null) 
		{
			// For "3:AB;CD" this gives field 3 and the values {"AB", "CD"}.
			int colon = matchcond.indexOf(':'); 
			
			m_matchField = Numbers.toInteger(10, matchcond, 0, colon); 
			m_matchValues = Str.split(matchcond.substring(colon + 1), ';');
		}
	}
	/**
	 * Loops without a match condition keep field 0 and null values.
	 */
	private int m_matchField = 0;
	private String[] m_matchValues = null;
	private Segment.Modifier m_modifier;
	private Segment.LoopType m_type;
	
	public Segment.LoopType getType()
	{
		return m_type;
	}
	/**
	 * Gets an indication of which field is used to identify the loop (0 for most loops)
	 **/
	public int getMatchField()
	{
		return m_matchField;
	}
	/**
	 * Gets the list of values that indicate when to use this loop (null for most loops)
	 **/
	public String[] getMatchValues()
	{
		return m_matchValues;
	}
	/**
	 * Gets the code used to identify this modification 
	 * @return instance of <code>Segment.Modifier</code>
	 */
	public Segment.Modifier getModifier()
	{
		return m_modifier;
	}
}

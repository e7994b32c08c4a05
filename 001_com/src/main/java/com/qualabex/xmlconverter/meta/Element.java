package com.qualabex.xmlconverter.meta;

/**
 * Every element in a message implements this.
 **/
public interface Element
{
	/**
	 * Gets the address of this element.
	 **/
	public String getAddress();
	/**
	 * Gets the code used to identify this modification.
	 **/
	public Modifier getModifier();
	/**
	 * Gets the intended status code of this item.
	 **/
	public Requirement getRequirement();
	/*
	 * Contains all possible elementModifier options.
	 * Each modifier is defined by two symbols: code and mask, 
	 * e.g. the Unchanged element modifier is (' ','.'). 
	 */
	public enum Modifier
	{
		/** Unchanged */
		Unchanged
		{
			@Override
			public char code()
			{
				return ' ';
			}
			@Override
			public char mask()
			{
				return '.';
			}
			@Override
			public String toString()
			{				
				return "Unchanged";				
			}
		}, 
		/** dependent */
		Dependent
		{
			@Override
			public char code()
			{
				return '&';
			}
			@Override
			public char mask()
			{
				return '&';
			}
			@Override
			public String toString()
			{				
				return "Dependent";				
			}
		}, 
		/** Must be used */
		MustBeUsed
		{
			@Override
			public char code()
			{
				return '!';
			}
			@Override
			public char mask()
			{
				return '@';
			}
			@Override
			public String toString()
			{				
				return "Must be used";				
			}
		},	
		/** Not recommended */
		NotRecommended
		{
			@Override
			public char code()
			{
				return '-';
			}
			@Override
			public char mask()
			{
				return '-';
			}
			@Override
			public String toString()
			{				
				return "Not recommended";				
			}
		}, 
		/** Used */
		Used
		{
			@Override
			public char code()
			{
				return ' ';
			}
			@Override
			public char mask()
			{
				return '+';
			}
			@Override
			public String toString()
			{				
				return  "Used";				
			}			
		},
		/** Not used */
		NotUsed
		{
			@Override
			public char code()
			{
				return '.';
			}
			@Override
			public char mask()
			{
				return '#';
			}
			@Override
			public String toString()
			{				
				return  "Not used";				
			}
		}, 
		/** Recommended */
		Recommended
		{
			@Override
			public char code()
			{
				return '$';
			}
			@Override
			public char mask()
			{
				return '$';
			}
			@Override
			public String toString()
			{				
				return "Recommended";				
			}
		}, 
		/** Deleted */
		Deleted
		{
			@Override
			public char code()
			{
				return '~';
			}
			@Override
			public char mask()
			{
				return '~';
			}
			@Override
			public String toString()
			{				
				return "Deleted";				
			}		
		};
		/**
		 * Gets the code character of this elementModifier
		 **/
		public abstract char code();
		/**
		 * Gets the modifier character used in a MessageMask row for this element
		 **/
		public abstract char mask();
		/**
		 * Convert a given code char to an elementModifier   
		 **/
		public static Modifier toElementModifierFromCode(Character code)
		{
			// Unboxing a null code throws NullPointerException. Unknown characters fall back to
			// Unchanged.
			switch(code)
			{
				// Unchanged and Used share the code ' ', so Used can never come from a code, only
				// from a mask.
				case ' ' :  return Unchanged;
				case '!' :  return MustBeUsed;
				case '$' :  return Recommended;
				case '&' :  return Dependent;
				case '-' :  return NotRecommended; 
			  case '.' :  return NotUsed;
				case '~' :  return Deleted;
			  default  :  return Unchanged;				
			}							
		}
		/**
		 * Convert a given mask char to an elementModifier   
		 **/
		public static Modifier toElementModifierFromMask(Character code)
		{
			// Every mask character is distinct, so each Modifier survives a round trip through
			// mask(). Null input throws NullPointerException, and unknown characters give
			// Unchanged.
			switch(code)
			{
				case '.' :  return Unchanged;
				case '@' :  return MustBeUsed;
				case '+' :  return Used;
				case '&' :  return Dependent;
				case '-' :  return NotRecommended; 
			  case '#' :  return NotUsed;
				case '$' :  return Recommended;
				case '~' :  return Deleted;
			  default  :  return Unchanged;
			}											
		}
	}
}

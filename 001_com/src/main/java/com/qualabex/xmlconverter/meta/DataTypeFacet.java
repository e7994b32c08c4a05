package com.qualabex.xmlconverter.meta;

/**
 * Represents a logical data facet for a data-type.
 **/
public enum DataTypeFacet
{
	/** 12/24 Hour Meridian Mode */
	AMPM("ampm", DataType.AMPM.values(), DataType.AMPM.H24, "12/24 Hour Meridian Mode"),
	/** BCD Architecture */
	ARCH("arch", DataType.ARCH.values(), DataType.ARCH.NBCD, "BCD Architecture"),
	/** Invalid Character Handling */
	BADCHAR("bad", DataType.BADCHAR.values(), DataType.BADCHAR.JAVA, "Invalid Character Handling"),
	/** Numeric Base */
	BASE("base", DataType.BASE.values(), DataType.BASE.TEN, "Numeric Base"),
	/** Century Cut-off */
	CENTURY("cent", "integer", Integer.valueOf(80), Integer.valueOf(-2), Integer.valueOf(9999), "Century Cut-off"),	  
	/** Comma After City */
	COMMA("comma", "boolean", true, "Comma After City"),
	/** Date Order */
	DATEORD("dord", DataType.DATEORD.values(), DataType.DATEORD.MDY, "Date Order"),
	/** Date Representation */
	DATEREP("drep", DataType.DATEREP.values(), DataType.DATEREP.NUMERIC, "Date Representation"),
	/** Date Separator */
	DATESEP("dsep", "char", Character.valueOf('\uffff'), "Date Separator"),
	/** Decimal Character */
	DECIMAL("dec", "char", Character.valueOf('\uffff'), "Decimal Character"),
	/** Fractional Digits */
	DIGITS("ddig", "integer", Integer.valueOf(-1), Integer.valueOf(-1), Integer.valueOf(255), "Fractional Digits"),
	/** Character to Drop */
	DROP("drop", "char", null, "Character to Drop"),
	/** String Encoding */
	ENCODING("enc", "encoding", null, "String Encoding"),
	/** Zero Handling */
	EMIT("emit", DataType.EMIT.values(), DataType.EMIT.SHOW_ALWAYS, "Zero Handling"),
	/** Entity Output */
	ENTITY("ent", DataType.ENTITY.values(), DataType.ENTITY.NAMED, "Entity Output"),
	/** Escape/Entity Handling */
	ESCAPE("esc", DataType.ESCAPE.values(), DataType.ESCAPE.NONE, "Escape/Entity Handling"),
	/** Epoch Base */
	EPOCH("epoch", "long", Long.valueOf(0L), "Epoch Base"),
	/** 'False' Strings */
	FALSE("no", "array", null, "'False' Strings"),
	/** Storage Length */
	FOOTPRINT("foot", DataType.FOOTPRINT.values(), DataType.FOOTPRINT.VARIABLE, "Storage Length"),
	/** Format */
	FORMAT("format", "string", null, "Format"),
	/** Resolve IP Address */
	INETNAME("inet", "boolean", false, "Resolve IP Address"),	
	/** Left Padding */
	LPAD("lpad", "string", null, "Left Padding"),
	/** Type Mask */
	MASC("masc", "string", null, "Type Mask"),
	/** Minus Sign */
	MINUS("minus", "char", Character.valueOf('\uffff'), "Minus Sign"),
	/** 'Negative' BCD Marker */
	NEGATIVE("neg", "char", Character.valueOf('\uffff'), "'Negative' BCD Marker"),
	/** 'Nil' Strings */
	NIL("nil", "array", null, "'Nil' Strings"),
	/** Normalization */
	NORMAL("norm", DataType.NORMAL.values(), DataType.NORMAL.SPACE, "Normalization"),
	/** Byte Ordering */
	NUXI("nuxi", DataType.NUXI.values(), DataType.NUXI.LSB, "Byte Ordering"),
	/** Packed */
	PACKED("pack", "boolean", true, "Packed"),
	/** Plus Sign */
	PLUS("plus", "char", Character.valueOf('\uffff'), "Plus Sign"),	
	/** 'Positive' BCD Marker */
	POSITIVE("pos", "char", Character.valueOf('\uffff'), "'Positive' BCD Marker"),
	/** Field Delimiters/Quotes */
	QUOTES("q", "string", "\"'", "Field Delimiters/Quotes"),
	/** Binary Rendering */
	RENDER("rend", DataType.RENDER.values(), DataType.RENDER.BASE64, "Binary Rendering"),	
	/** Right Padding */
	RPAD("rpad", "string", null, "Right Padding"),
	/** Sample Value */
	SAMPLE("samp", "string", null, "Sample Value"),
    /** Scale */  
	SCALE("sc", "integer", Integer.valueOf(0), Integer.valueOf(-16), Integer.valueOf(16), "Scale"),
	/** Signed */
	SIGNED("sign", "boolean", true, "Signed"),	
	/** Use BCD Sign Nybble */
	SYGNABLE("snyb", "boolean", true, "Use BCD Sign Nybble"),
	/** Clock Tick */
	TIC("tic", DataType.TIC.values(), DataType.TIC.MS, "Clock Tick"),
	/** Time Separator */
	TIMESEP("tsep", "char", Character.valueOf('\uffff'), "Time Separator"),
	/** Wrap Overflowed Time */
	TIMEWARP("warp", DataType.TIMEWARP.values(), DataType.TIMEWARP.ERROR, "Wrap Overflowed Time"),	
	/** 'True' Strings */
	TRUE("yes", "array", null, "'True' Strings"),
	/** 'Unsigned' BCD Marker */
	UNSIGN("unsi", "char", Character.valueOf('\uffff'), "'Unsigned' BCD Marker"),
	/** Zoned High-order Nybble */
	ZONE("zone", "integer", Byte.valueOf((byte)0xF), Integer.valueOf(0), Integer.valueOf(0xF), "Zoned High-order Nybble");
		
	/**
	 * Instantiates a data facet.
	 * 
	 * @param sef the sef representation
	 * @param type the name of this facet's type
	 * @param lowerLimit the smallest allowed value (or null if none)
	 * @param upperLimit the largest allowed value (or null if none)
	 * @param description the documentation
	 **/
	private DataTypeFacet(String sef, String type, Object defaultValue, Integer lowerLimit, Integer upperLimit, String description)
	{
		// Used only by integer facets (CENTURY, DIGITS, SCALE, ZONE). The limits are stored
		// exactly as passed, so getLowerLimit and getUpperLimit return them unchanged, e.g. SCALE
		// gives -16 and 16.
		m_sef = sef;
		m_type = type;
		m_lower = lowerLimit;
		m_upper = upperLimit;
		m_desc = description;
		m_default = defaultValue;			
		// A null m_enums marks a facet as not enumerated. getEnums relies on this to return null.
		m_enums = null;
	}
	/**
	 * Instantiates a data facet.
	 * 
	 * @param sef the sef representation
	 * @param type the name of this facet's type
	 * @param description the documentation
	 **/
	private DataTypeFacet(String sef, String type, Object defaultValue, String description)
	{
		m_sef = sef;
		m_type = type;
		// Facets that are not integers carry no limits, so both getters return null for them.
		m_lower = null;
		m_upper = null;  
		m_desc = description;
		m_default = defaultValue;
		m_enums = null;
	}
	/**
	 * Instantiates an enumerated facet.
	 * 
	 * @param sef the sef representation
	 * @param values possible values
	 * @param description the documentation
	 **/
	private DataTypeFacet(String sef, DataType.DATATYPE[] values, Object defaultValue ,String description)
	{
		m_sef = sef;
		// This constructor always sets the type to "enum". A getType() of "enum" therefore means
		// getEnums() is non-null.
		m_type = "enum"; 
		m_lower = null;	
		m_upper = null; 
		m_desc = description;
		m_default = defaultValue;		
		// Each values() call returns a fresh array, so this one belongs to the facet. getEnums
		// hands out this same array, so a change made by a caller shows up for every user of the
		// facet.
		m_enums = values;	
	}
	/**
	 * Gets the details of this enum item.
	 **/
	public String getDescription()
	{
		return m_desc;
	}
	/**
	 * Gets the name of this facet's type.
	 **/
	public String getType()
	{
		return m_type;
	}
	/**
	 * Gets the default value of this facet (if any)
	 **/
	public Object getDefault()
	{
	
		// This may be null, e.g. for DROP, ENCODING, FORMAT and the array facets.
		return m_default;	
	}
	/**
	 * Gets the smallest allowed value (if necessary).
	 * @return null if no limits are applied
	 **/
	public Integer getLowerLimit()
	{
		return m_lower;
	}
	/**
	 * Gets the largest allowed value (if necessary).
	 * @return null if no limits are applied
	 **/
	public Integer getUpperLimit()
	{
		return m_upper;
	}
	/**
	 * Gets the textual representation of this enum item.
	 **/
	public String toString()
	{
		// This returns the short SEF code ("dord"), not the constant name ("DATEORD"). Use name()
		// when the value must work with valueOf.
		return m_sef;
	}
	/**
	 * Gets enumerated values of this facet (if applicable)
	 * @return null is returned if this facet does not represent a collection of enumerated values
	 **/
	public DataType.DATATYPE[] getEnums()
	{
		return m_enums;
	}	

	private final String m_sef;
	private final String m_type;
	private final Integer m_lower;
	private final Integer m_upper;
	private final String m_desc;
	private final Object m_default;  
	private final DataType.DATATYPE[] m_enums;
}

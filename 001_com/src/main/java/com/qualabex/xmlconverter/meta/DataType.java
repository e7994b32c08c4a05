/*
 * Defines what a primitive data type exposes (code, description, Java and EDI type names, numeric
 * tests, facets) and holds a set of small option enums used alongside it. Each option constant
 * supplies a short code string through the shared DATATYPE interface and overrides toString() to
 * give a display label, so code can read the code of any option set without knowing which enum it
 * has. Some enums also attach a value to each constant (hour(), digits(), base(), six()/julian(),
 * factor()). All nested enums are implicitly public and static, being members of an interface.
 */
package com.qualabex.xmlconverter.meta;

/**
 * Schema/metamodel global facts which are constants are defined here.
 * There are certain primitive element/attribute data types.
 * Examples would be char, date and time.
 */
public interface DataType {
	
	/**
	 * Report the internal code for the data type.
	 * @return Code for this datatype.
	 */
	public String code();
	
	/**
	 * Give a short description of the dataType.
	 * @return A description.
	 */
	public String getDescription();
	
	/**
	 * Answers the equivalent Java type associated with the data type.
	 * @return Java type name.
	 */
	public String getJavaType();
	
	/**
	 * Answers the equivalent EDI type notation.
	 * @return EDI type.
	 */
	public String getEDIType();
	
	/** Tell if the data type is numeric. */
	public boolean isNumeric();
	
	/** Tell if the data type is unsigned numeric. */
	public boolean isUnsignedNumeric();
	
	/**
	 * Describes the extra settings of this data type as an array of facets; nothing here says
	 * whether an empty array or null stands for none.
	 */
	public DataTypeFacet[] getFacets();
	
	/**
	 * hour() gives a character per constant: 'h' for AMPM and 'H' for H24; the codes are "ampm"
	 * and "24".
	 */
	static enum AMPM implements DATATYPE {
		AMPM { public String code() { return "ampm"; } public char hour() { return 'h'; } public String toString() { return "AM/PM"; }},
		H24  { public String code() { return "24"; }   public char hour() { return 'H'; } public String toString() { return "24 Hour"; }};
		public abstract char hour();
	}
	/**
	 * Each constant returns its own sixteen-entry table from digits(), so a caller indexes it with
	 * a value from 0 to 15 and must test for -1 before using the result as a digit.
	 */
	static enum ARCH implements DATATYPE {
		NBCD      { public String code() { return "nbcd"; }      public int[] digits() { return _NBCD; }      public String toString() { return "NBCD Signed"; }},
		EXCESS_3  { public String code() { return "excess3"; }   public int[] digits() { return _EXCESS_3; }  public String toString() { return "Excess-3"; }},
		BCD2421   { public String code() { return "bcd2421"; }   public int[] digits() { return _BCD2421; }   public String toString() { return "BCD 2421"; }},
		BCD84_2_1 { public String code() { return "bcd8421"; }   public int[] digits() { return _BCD84_2_1; } public String toString() { return "BCD 84-2-1"; }},
		IBM1401   { public String code() { return "ibm1401"; }   public int[] digits() { return _IBM1401; }   public String toString() { return "IBM 1401"; }},
		BCD4221   { public String code() { return "bcd4221"; }   public int[] digits() { return _BCD4221; }   public String toString() { return "BCD 4221"; }};
		// Nibble value to decimal digit, -1 where the nibble is not a digit.
		private static int[]  _NBCD       = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, -1, -1 },
									_EXCESS_3	= new int[] { -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1 },
									_BCD2421		= new int[] { 0, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, 5, 6, 7, 8, 9 },
									_BCD84_2_1	= new int[] { 0, -1, -1, -1, 4, 3, 2, 1, 8, 7, 6, 5, -1, -1, -1, 9 },
									_IBM1401		= new int[] { -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, -1, -1, -1, -1, -1 },
									_BCD4221		= new int[] { 0, 1, 2, 3, -1, -1, -1, 5, 4, -1, -1, -1, 6, 7, 8, 9 };
		public abstract int[] digits();
	}
	/**
	 * BADCHAR and TIMEWARP both have a WRAP constant with code "wrap", and JAVA here shares its
	 * code "java" with ESCAPE.JAVA, so a code string alone does not say which enum it came from; a
	 * lookup must already know the enum it searches.
	 */
	static enum BADCHAR   implements DATATYPE {
		DROP { public String code() { return "drop"; } public String toString() { return "Drop"; }},
		WRAP { public String code() { return "wrap"; } public String toString() { return "Wrap"; }},
		JAVA { public String code() { return "java"; } public String toString() { return "Java Escape"; }},
		NET  { public String code() { return "net";  } public String toString() { return ".Net Escape"; }};
	}
	/**
	 * The code of each constant is the decimal text of base(), for example SIXTEEN has code "16"
	 * and base() 16, so either one can be derived from the other.
	 */
	static enum BASE      implements DATATYPE {
		TWO     { public String code() { return "2"; }  public int base() { return 2;  } public String toString() { return "Binary"; }},
		EIGHT   { public String code() { return "8"; }  public int base() { return 8;  } public String toString() { return "Octal"; }},
		TEN     { public String code() { return "10"; } public int base() { return 10; } public String toString() { return "Decimal"; }},
		SIXTEEN { public String code() { return "16"; } public int base() { return 16; } public String toString() { return "Hexadecimal"; }};
		public abstract int base();
	}
	/**
	 * six() is true for the first six constants, the orders built from three letters, and false
	 * for YJ and JY; julian() is always the negation of six(), so YJ.julian() is true and
	 * MDY.julian() is false.
	 */
	static enum DATEORD   implements DATATYPE {
		MDY { public String code() { return "mdy"; } public boolean six() { return true;  } public String toString() { return "MDY"; }},
		YMD { public String code() { return "ymd"; } public boolean six() { return true;  } public String toString() { return "YMD"; }},
		DMY { public String code() { return "dmy"; } public boolean six() { return true;  } public String toString() { return "DMY"; }},
		MYD { public String code() { return "myd"; } public boolean six() { return true;  } public String toString() { return "MYD"; }},
		DYM { public String code() { return "dym"; } public boolean six() { return true;  } public String toString() { return "DYM"; }},
		YDM { public String code() { return "ydm"; } public boolean six() { return true;  } public String toString() { return "YDM"; }},
		YJ  { public String code() { return "yj";  } public boolean six() { return false; } public String toString() { return "YJ"; }},
		JY  { public String code() { return "jy";  } public boolean six() { return false; } public String toString() { return "JY"; }};
		public abstract boolean six();
		public boolean julian() { return !six(); }
	}
	/**
	 * The three codes "bin", "num" and "txt" are distinct within this enum, while the labels
	 * differ from the codes in case and wording.
	 */
	static enum DATEREP   implements DATATYPE {
		BINARY  { public String code() { return "bin"; } public String toString() { return "Binary"; }},
		NUMERIC { public String code() { return "num"; } public String toString() { return "Number"; }},
		TEXT    { public String code() { return "txt"; } public String toString() { return "Text"; }};
	}
	/**
	 * Only two choices exist here, with codes "zero" and "show".
	 */
	static enum EMIT      implements DATATYPE {
		BLANK_ON_ZERO { public String code() { return "zero"; } public String toString() { return "Zero"; }},
		SHOW_ALWAYS   { public String code() { return "show"; } public String toString() { return "Show"; }};
	}
	/**
	 * HEX shares its code "hex" with RENDER.HEX, so the enum type is needed to tell them apart.
	 */
	static enum ENTITY    implements DATATYPE {
		NAMED   { public String code() { return "name"; } public String toString() { return "Named Entity"; }},
		HEX     { public String code() { return "hex"; }  public String toString() { return "Hexadecimal"; }},
		DECIMAL { public String code() { return "dec"; }  public String toString() { return "Decimal"; }};
	}
	/**
	 * DOTNET has the code ".net" and the label "C#", the one constant here whose label and code do
	 * not match apart from case.
	 */
	static enum ESCAPE    implements DATATYPE {
		NONE   { public String code() { return "none"; } public String toString() { return "None"; }},
		HTML   { public String code() { return "html"; } public String toString() { return "HTML"; }},
		JAVA   { public String code() { return "java"; } public String toString() { return "Java"; }},
		DOTNET { public String code() { return ".net"; } public String toString() { return "C#"; }};
	}
	/**
	 * The codes are "2", "4" and "8" plus "v" for VARIABLE; the enum gives no numeric byte count,
	 * so a caller that needs one must work it from the constant.
	 */
	static enum FOOTPRINT implements DATATYPE {
		TWO      { public String code() { return "2"; } public String toString() { return "Two Bytes"; }},
		FOUR     { public String code() { return "4"; } public String toString() { return "Four Bytes"; }},
		EIGHT    { public String code() { return "8"; } public String toString() { return "Eight Bytes"; }},
		VARIABLE { public String code() { return "v"; } public String toString() { return "Variable"; }};
	}
	static enum NORMAL    implements DATATYPE {
		OFF    { public String code() { return "off"; }   public String toString() { return "Off"; }},
		SPACE  { public String code() { return "space"; } public String toString() { return "Space"; }},
		LINES  { public String code() { return "lines"; } public String toString() { return "Lines"; }};
	}
	/**
	 * Two byte orders, with codes "msb" and "lsb" and labels in upper case.
	 */
	static enum NUXI      implements DATATYPE {
		MSB { public String code() { return "msb"; } public String toString() { return "MSB"; }},
		LSB { public String code() { return "lsb"; } public String toString() { return "LSB"; }};
	}
	/**
	 * RAW has the label "As-is"; the other three name their rendering form.
	 */
	static enum RENDER    implements DATATYPE {
		BASE64 { public String code() { return "b64"; } public String toString() { return "Base-64"; }},
		HEX    { public String code() { return "hex"; } public String toString() { return "Hexadecimal"; }},
		OCTAL  { public String code() { return "oct"; } public String toString() { return "Octal"; }},
		RAW    { public String code() { return "raw"; } public String toString() { return "As-is"; }};
	}
	/**
	 * factor() states each unit as a multiple of the MS unit, whose factor is 1; for example DAY
	 * gives 1000*60*60*24 = 86,400,000 and WEEK gives 604,800,000, which still fits under the int
	 * maximum of 2,147,483,647, so the constant expressions do not overflow.
	 */
	static enum TIC       implements DATATYPE {
		WEEK     { public String code() { return "week";  } public int factor() { return 1000*60*60*24*7; } public String toString() { return "Week"; }},
		DAY      { public String code() { return "day";   } public int factor() { return 1000*60*60*24;   } public String toString() { return "Day"; }},
		HOUR     { public String code() { return "hour";  } public int factor() { return 1000*60*60;      } public String toString() { return "Hour"; }},
		MINUTE   { public String code() { return "min";   } public int factor() { return 1000*60;        } public String toString() { return "Minute"; }},
		SECOND   { public String code() { return "sec";   } public int factor() { return 1000;           } public String toString() { return "Second"; }},
		HUNDRED  { public String code() { return "100";   } public int factor() { return 100;            } public String toString() { return "Hundredth"; }},
		MS       { public String code() { return "ms";    } public int factor() { return 1;              } public String toString() { return "Millisecond"; }};
		public abstract int factor();
	}
	/**
	 * The codes "error", "wrap" and "more" are plain lower-case forms of the constant names.
	 */
	static enum TIMEWARP  implements DATATYPE {
		ERROR   { public String code() { return "error"; } public String toString() { return "Error"; }},
		WRAP    { public String code() { return "wrap"; }  public String toString() { return "Wrap"; }},
		MORE    { public String code() { return "more"; }  public String toString() { return "More"; }};
	}
	/**
	 * Every nested enum above implements this interface and each of their constants overrides
	 * code(), so code() is the one member that works across all the option sets.
	 */
	public interface DATATYPE {
		public String code();
	}	

} // END public interface DataType

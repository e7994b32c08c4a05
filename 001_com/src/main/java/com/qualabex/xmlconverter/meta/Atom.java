package com.qualabex.xmlconverter.meta;

/**
 * Represents an Atom in a metamodel with some description text and possibly
 * requiring to be repeated. A Repeat of zero shall mean "any number of times"
 * (infinite cardinality).
 */
public abstract class Atom extends Base {

	/**
	 * Construct an atom.
	 * @param name
	 * @param description
	 * @param mandatory
	 * @param repeat
	 */
	protected Atom(String name, String description, boolean mandatory, int repeat) {
		// The name must be non-null because it is trimmed here. Surrounding blanks are dropped
		// from both the name and the description.
		this.m_name = name.trim();
		// A null description becomes "", so getDescription() never returns null.
		this.m_description = (description == null) ? "" : description.trim();
		this.m_mandatory = mandatory;
	  // Out-of-range values fold into 0, which means unlimited. For example, -1 and 100000000 both
	  // become 0, while 99999999 is kept.
	  this.m_repeat = (repeat >= 0 && repeat <= 99999999) ? repeat : 0; // treat invalids as infinites
	}
	
	/**
	 * Get the description text, if any.
	 * @return Description text, never null, but may be blank.
	 */
	public String getDescription()   { return this.m_description; }
	
	/**
	 * Get the number of times the Atom may repeat where 0 is infinite.
	 * The value is restricted to a maximum of 99999999. If the value
	 * is above 99999999 or below 0, the constructor will change the
	 * value to 0 automatically.
	 * @return Zero-infinite repetition value.
	 */
	public int getRepeat()           { return this.m_repeat; }
	
	/**
	 * Answer if the Atom is mandatory.
	 * @return True if mandatory, false if optional.
	 */
	public boolean isMandatory()     { return this.m_mandatory; }

	/**
	 * For most purposes, the toString() of an Atom should reflect the tag/label.
	 * @return Same as getName().
	 */
	@Override public String toString() { return this.m_name; }
	
	// -- Protected Members --
	
	/** @see #getDescription() */
	protected String m_description = null;
	
	/** @see #getRepeat() */
	protected int m_repeat = 0;
	
	/** @see #isMandatory() */
	protected boolean m_mandatory = false;   
	
} // end public class Atom

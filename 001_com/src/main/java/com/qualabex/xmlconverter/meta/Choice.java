package com.qualabex.xmlconverter.meta;

/**
 * Collects a number of atoms which are mutually-exclusive to each-other.
 * For example, in XSD an xs:choice may group elements or sub-groups of elements.
 */
public class Choice extends Atoms {

	/**
	 * A choice has no name or description of its own, so its toString() is empty.
	 */
	protected Choice(boolean mandatory, int repeat) {
		super("", "", mandatory, repeat);
	}
	
} // end public class Choice

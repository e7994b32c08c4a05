package com.qualabex.xmlconverter.meta;

/**
 * A named group of atoms with its own description, mandatory flag and repeat, such as a loop of
 * segments or a complex element made of simpler ones.
 */
public abstract class Molecule extends Atoms {

	/**
	 * Construct a molecule.
	 * @param name
	 * @param description
	 * @param mandatory
	 * @param repeat
	 */
	protected Molecule(String name, String description, boolean mandatory, int repeat) {
		super(name, description, mandatory, repeat);
	}

} // end public abstract class Molecule

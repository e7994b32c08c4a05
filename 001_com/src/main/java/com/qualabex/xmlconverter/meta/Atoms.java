package com.qualabex.xmlconverter.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a number of atoms which hang together as a group.
 * For example, in XSD an xs:choice may group elements or
 * sub-groups of elements.
 */
abstract class Atoms extends Atom {

	/**
	 * Construct a group of atoms.
	 * @param name
	 * @param description
	 * @param mandatory
	 * @param repeat
	 */
	protected Atoms(String name, String description, boolean mandatory, int repeat) {
		// Members start empty. atoms() hands out a fresh array on each call, so editing that array
		// leaves the group unchanged. append() keeps insertion order and accepts duplicates.
		super(name, description, mandatory, repeat);
	}
	
	/**
	 * Report the list of atoms.
	 * @return Collection of atoms, may be empty.
	 */
	public Atom[] atoms() { return m_atom.toArray(new Atom[0]); }
	
	/**
	 * Append another atom to the list of atoms.
	 * @param atom Atom to append, non-null.
	 */
	public void append(Atom atom) { m_atom.add(atom); }
	
	// -- Protected Members --
	
	/** List of atoms. */
	protected List<Atom> m_atom = new ArrayList<Atom>();
	
} // end abstract class Atoms

package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.adapter.edi.Runtype;

/**
 * Represent a complex element, made of a Molecule.
 */
public class ComplexElement extends Molecule implements Element {
	
	ComplexElement(Runtype rt, String address) {
		super(rt.code(), rt.desc(), rt.isMandatory(), rt.repeat());
		this.m_address = address;
		// The requirement is worked out once, here, from the dialect helper and the mandatory
		// flag. Later changes to rt do not alter it.
		this.m_requirement = rt.getDialectHelper().getRequirement(rt.isMandatory());
	}
	
	/* (non-Javadoc)
	 * @see com.qualabex.xmlconverter.meta.Element#getAddress()
	 */
	public String getAddress() {
		return this.m_address;
	}
	
	/* (non-Javadoc)
	 * @see com.qualabex.xmlconverter.meta.Element#getModifier()
	 */
	public Modifier getModifier() {
		// Complex elements always report Unchanged, since no modifier is stored.
		return Modifier.Unchanged;
	}
	
	/* (non-Javadoc)
	 * @see com.qualabex.xmlconverter.meta.Element#getRequirement()
	 */
	public Requirement getRequirement() {
		return this.m_requirement;
	}

	private String m_address;
	private Requirement m_requirement;
	
} // end public class ComplexElement

package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * COMP-3 packed decimal: plain BCD digits two to a character, always ended by a sign nybble
 * (C positive, D negative, F for an unsigned field unless another is given).
 */
public class GenericComp3 extends GenericBCD {

	public String getExternalName(){
		return "COMP-3";
	}
	public String getInternalName(){
		return "nc3";
	}
	public String getDescription(){
		return "Packed Decimal (COMP-3)";
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	/**
	 * Without the ARCH and PACKED facets the runtype keeps NBCD digits, packed.
	 */
	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.SCALE,    // scale
		DataTypeFacet.SIGNED,   // signed
		DataTypeFacet.POSITIVE, // positive sign nybble; default C
		DataTypeFacet.NEGATIVE, // negative sign nybble; default D
		DataTypeFacet.UNSIGN,   // unsigned sign nybble; default F
		DataTypeFacet.SAMPLE,   // sample
	};

	protected int unsignedNybble(GenericRuntype grt){
		return (grt.getUnSign() == '\uFFFF') ? 0xF : grt.getUnSign() & 0x0F;
	}
}

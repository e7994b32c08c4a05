package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataTypeFacet;

/**
 * Literal: constant text of the flat format, given by the runtype's format. It never appears in
 * the XML (GenericRuntype.isLiteral), and GenericSegment writes the format in its place, so the
 * value passes through unchanged.
 */
public class GenericLiteral extends GenericProtoType {

	public String getExternalName(){
		return "LITERAL";
	}
	public String getInternalName(){
		return "sl";
	}
	public String getJavaType(){
		return "String";
	}
	public String getDescription(){
		return "Literal";
	}
	public int length(){
		return -1;
	}
	public char[] padding(){
		return new char[]{'\uFFFF', ' '};
	}

	/**
	 * The literal text itself.
	 */
	public String sample(Runtype rt){
		return ((GenericRuntype)rt).getFormat();
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
	};

	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		// The value passes through unchanged, null included.
		return raw;
	}

	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		return new String[]{ raw, null };
	}
}

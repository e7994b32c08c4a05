package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataType;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date/time counted in clock ticks from an epoch. The EDI form holds the count as decimal text
 * (variable footprint) or as 2, 4 or 8 bytes in the runtype's byte order; the XML form is the
 * date/time written with the runtype's format, by default ISO-like.
 */
public class GenericEpoch extends GenericProtoType {

	public String getExternalName(){
		return "EPOCH";
	}
	public String getInternalName(){
		return "ne";
	}
	public String getJavaType(){
		return "DateTime";
	}
	public String getDescription(){
		return "Date/Time Counted from an Epoch";
	}

	/**
	 * The format describes the XML date/time, so it is never wrapped around the EDI value.
	 */
	public boolean usesFormatForParsing(){
		return true;
	}

	public int length(){
		return -1;
	}
	public char[] padding(){
		return new char[]{'0', '\uFFFF'};
	}

	/**
	 * A date/time within about a year from now.
	 */
	public String sample(Runtype rt){
		String fmt = ((GenericRuntype)rt).getFormat();
		long ms = new Date().getTime() + Numbers.random(-365*24, 365*24) * 3600000L;
		return buildSimpleDateFormat(Is.isEmpty(fmt) ? ISO_LONG : fmt).format(new Date(ms));
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.EPOCH,     // epochOffset; default 1970-01-01
		DataTypeFacet.TIC,       // clockTick; default millisecond
		DataTypeFacet.FOOTPRINT, // epochFootprint; default variable (decimal text)
		DataTypeFacet.NUXI,      // nuxi; byte order, default LSB
		DataTypeFacet.SIGNED,    // signed
		DataTypeFacet.FORMAT,    // format of the XML date/time
		DataTypeFacet.SAMPLE,    // sample
	};

	/**
	 * Converts an XML date/time to the tick count. A count that does not fit the footprint is
	 * reported as error 165.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String value = raw == null ? "" : Str.trim(raw, " \t\r\n");
		if (value.length() == 0)
			return "";
		long ms;
		try {
			if (grt.getFormat().length() > 0)
				ms = buildSimpleDateFormat(grt.getFormat()).parse(value).getTime();
			else {
				// As GenericDateTime reads a value without a read pattern.
				Calendar c = Calendar.getInstance();
				c.setTime(new Date(GenericDateTime.parse(value)));
				c.add(Calendar.MILLISECOND, c.get(Calendar.DST_OFFSET));
				ms = c.getTimeInMillis();
			}
		}
		catch (ParseException pe){
			if (dialect != null)
				dialect.getEDI().error(11, pe, context, raw);
			return "";
		}
		catch (IllegalArgumentException iae){
			if (dialect != null)
				dialect.getEDI().error(176, iae, context, getExternalName(), grt.getFormat(), "\n" + iae.getMessage());
			return "";
		}
		long ticks = Math.floorDiv(ms - grt.getEpochOffset(), (long)grt.getClockTick().factor());
		if (grt.getEpochFootprint() == DataType.FOOTPRINT.VARIABLE)
			return padZero(rt, Long.toString(ticks));
		return integerToEDI(dialect, grt, BigInteger.valueOf(ticks), context, Numbers.toInteger(grt.getEpochFootprint().code()));
	}

	/**
	 * Converts the tick count to an XML date/time.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		if (raw == null || raw.length() == 0)
			return Nothing;
		long ticks;
		if (grt.getEpochFootprint() == DataType.FOOTPRINT.VARIABLE){
			String value = Str.trim(raw, " \t\r\n");
			if (value.startsWith("+"))
				value = value.substring(1);
			if (value.length() == 0)
				return Nothing;
			try {
				ticks = Long.parseLong(value);
			}
			catch (NumberFormatException nfe){
				if (dialect != null)
					dialect.getEDI().error(12, nfe, context, raw);
				return Nothing;
			}
		}
		else {
			String[] enough = validateRawSize(dialect, rt, context, raw, Numbers.toInteger(grt.getEpochFootprint().code()));
			if (enough != null)
				return enough;
			ticks = integerFromEDI(grt, raw).longValue();
		}
		// The factor is widened before multiplying, so a count of weeks cannot overflow an int.
		long ms = grt.getEpochOffset() + ticks * (long)grt.getClockTick().factor();
		SimpleDateFormat sdf;
		try {
			sdf = buildSimpleDateFormat(grt.getFormat().length() > 0 ? grt.getFormat() : ISO_LONG);
		}
		catch (IllegalArgumentException iae){
			if (dialect != null)
				dialect.getEDI().error(176, iae, context, getExternalName(), grt.getFormat(), "\n" + iae.getMessage());
			sdf = buildSimpleDateFormat(ISO_LONG);
		}
		return new String[]{ sdf.format(new Date(ms)), null };
	}
}

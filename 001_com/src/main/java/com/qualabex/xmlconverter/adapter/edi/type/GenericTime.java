package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataType;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time type. Values decode into hour, minute, second and a fraction kept as its digits (msv) and
 * their count (msl), so precision beyond milliseconds survives.
 */
public class GenericTime extends GenericProtoType {
	

	public String getExternalName(){
		return "TIME";
	}
	public String getInternalName(){
		return "t";
	}
	public String getJavaType(){
		return "Time";
	}
	public String getDescription(){
		return "Time";
	}
	public int length(){
		return -1;
	}
	public char[] padding(){
		return new char[]{'\uFFFF', '0'};
	}

	public String sample(Runtype rt){
		return "";
	}

	public DataTypeFacet[] getFacets(){
		return FACETS;
	}

	public static final DataTypeFacet[] FACETS = new DataTypeFacet[]{
		DataTypeFacet.TIMESEP, // timeSeparator
		DataTypeFacet.AMPM,    // meridianMode
		DataTypeFacet.DECIMAL, // decimalSeparator
		DataTypeFacet.TIMEWARP,// wrapTimeValues
		DataTypeFacet.RPAD,    // rightPadCharacters
		DataTypeFacet.FORMAT,  // format; takes precedence over the built-in format
		DataTypeFacet.SAMPLE, // sample
	};

	/**
	 * Converts an XML time value to its EDI representation.
	 */
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		String cooked = raw.trim();
		Unit unit = new Unit(0, cooked.length());

		if (!decode(dialect, grt, context, cooked.toCharArray(), unit)){
			// For undecodable input, a value already at the minimum length is returned unchanged.
			// A fixed-length field is blanked: NULs for the binary forms of up to 3 characters,
			// spaces otherwise.
			if (raw.length() == grt.minimum())
				return raw; // avoid shrinking
			else if (grt.maximum() > 0 && grt.minimum() == grt.maximum())
				return (grt.minimum() <= 3) ? Str.fill('\0', grt.minimum()) : Str.fill(' ', grt.minimum());
			else
				return raw;
		}

		char sep = grt.getTimeSeparator();
		String colon = (sep == '\uFFFF') ? "" : String.valueOf(sep);
		String fmt = null;
		char[] dec = decimals(dialect, grt);

		// The maximum is negated when no time separator is configured, so 8 selects HH:MM:SS and
		// -6 selects HHMMSS.
		switch (grt.maximum() * ((sep == '\uFFFF') ? -1 : 1)){
		case 8: // HH:MM:SS
			fmt = "HH" + colon + "mm" + colon + "ss";
			break;
		case -6: // HHMMSS
			fmt = "HHmmss";
			break;
		case 5: // HH:MM
			fmt = "HH"+ colon + "mm";
			break;
		case -4: // HHMM
			fmt = "HHmm";
			break;
		case 3: // one character each for hour, minute and second
		case -3:
			// In the binary form each field is the character with that code, so 13:05 becomes
			// characters 13 and 5.
			return (char)unit.hour + "" + (char)unit.minute + (char)unit.second;
		case 2: // one character each for hour and minute
		case -2:
			return (char)unit.hour + "" + (char)unit.minute;
		default: // HH:MM:SS with optional fraction and AM/PM marker
			// The fraction placeholders use msl as it is here. asLong later changes msl, so this
			// format must be built before that call.
			fmt = ((grt.getMeridianMode() == DataType.AMPM.AMPM) ? "hh" : "HH") + colon + "mm" + colon + "ss"
				+ ((unit.msv != 0 && (grt.getTimeSeparator() != '\uFFFF' || grt.getDecimalSeparator() != '\uFFFF')) ? dec[0]
					: "")
				+ ((unit.msv == 0) ? "" : Str.fill('S', unit.msl))
				+ ((grt.getMeridianMode() == DataType.AMPM.AMPM) ? " a" : "");
			break;
		}

		// A user-specified format takes precedence over a built-in format
		if (grt.getFormat().length() > 0)
			fmt = grt.getFormat();

		// SimpleDateFormat copies the non-letter placeholder literally. The fraction digits can
		// then be written in afterwards at full length instead of being cut to milliseconds.
		fmt = fmt.replace('S','\uFFFF'); // Matches Numbers.toString(unit.msv, 10, ...) below
		SimpleDateFormat sdf = buildSimpleDateFormat(fmt);
		int msl = unit.msl;
		StrBuilder date = new StrBuilder(sdf.format(new Date(unit.asLong())));

		if (fmt.indexOf('\uFFFF') > -1){
			// Placeholders are overwritten left to right, so msv 12345 with five placeholders ends
			// in 12345.
			int places = Str.countChars(date, '\uFFFF');
			int msv = unit.msv;
			for (int n = msl; n < places; n++)
				msv = msv * 10;
			for (int n = msl; n > places; n--)
				msv = msv / 10;
			String mss = Numbers.toString(msv, 10, places);
			for (int msp=0; msp < mss.length(); msp++)
				date.setCharAt(date.indexOf('\uFFFF'), mss.charAt(msp));
		}

		if (date.length() < grt.minimum()){
			char pad = (grt.getRightPadCharacters().length() > 0) ? grt.getRightPadCharacters().charAt(0) : ' ';
			date = date.append(Str.fill(pad, grt.minimum()-date.length()));
		}

		// The size check is made on the trimmed input. When it fails, spaces are removed and the
		// output is cut to the maximum.
		if (!validateCookedSize(dialect, grt, context, cooked)){
			date = date.replace(" ","");
			if (date.length() > grt.maximum())
				date.setLength(grt.maximum());
		}

		return date.toString();

	}


	private static char[] m_nodec = new char[]{'\uFFFF'};
	/**
	 * Converts an EDI time value to its XML representation.
	 */
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException{
		GenericRuntype grt = (GenericRuntype)rt;
		Unit unit = new Unit(0, raw.length());
		if (!decode(dialect, grt, context, raw.toCharArray(), unit))
			return Nothing;
		char[] dec = m_nodec;
		// A decimal separator is written only for a fraction, and only when the input had a
		// separator or a time separator is configured.
		if (unit.msl > 0 && (grt.getTimeSeparator() != '\uFFFF' || unit.hint != '\uFFFF'))
			dec = decimals(dialect, grt);
		return new String[]{ format(unit, grt.getTimeSeparator(), dec[0]), null };

	}

	/**
	 * Decodes the characters between <code>unit.start</code> and <code>unit.end</code> into a time.
	 * 
	 * @param data    input characters
	 * @param unit    range to decode; receives the decoded time
	 * @return <code>true</code> on success, <code>false</code> on failure.
	 */
	public static boolean decode(Dialect dialect, GenericRuntype grt, EDIContext context, char[] data, Unit unit)
		throws ConverterException
	{
		unit.reset();
		Unit subunit = new Unit(unit.start, unit.end);
		int begin = unit.start;

		if (unit.end - unit.start < 1){
			return false; // empty
		}

		// N means noon, M means midnight; lengths 2 and 3 are binary values
		if (unit.end - unit.start == 1 || unit.end - unit.start > 3){
			if (data[unit.start] == 'N' || data[unit.start] == 'n'){
				unit.noon();
				return true;
			}
			else if (data[unit.start] == 'M' || data[unit.start] == 'm'){
				unit.midnight();
				return true;
			}
		}

		char[] dec = decimals(dialect, grt);

		// Look for a colon, space or other punctuation used as separator
		boolean bColon = false;
		boolean bSpace = false;
		boolean bDigit = false;
		unit.hint = grt.getTimeSeparator();
		int pos = unit.start;
		// The scan runs only without a configured separator. It stops at the first punctuation
		// character other than a decimal separator; a colon or space is used only if no such
		// character appears.
		for (; pos<unit.end && unit.hint == '\uFFFF';){
			char c = data[pos++];
			if      (c == ':') bColon = true;
			else if (c == ' ') bSpace = true;
			else if (c >= '0' && c <= '9') bDigit = true;
			else if (c != dec[0] && c != dec[1]
				&& ((c > ' ' && c < '0') || (c > '9' && c < 'A') || (c > 'Z' && c < 'a') || (c > 'z' && c < '\u007F')))
				unit.hint = c;
		}

		// This fails only when the whole input was scanned without finding a digit.
		if (!bDigit && pos == unit.end){
			return false; // no digits
		}
		else if (unit.hint == '\uFFFF' && bColon){
			unit.hint = ':';
		}
		else if (unit.hint == '\uFFFF' && bSpace){
			unit.hint = ' ';
		}

		if (unit.end - unit.start == 2){
			// binary hour and minute
			unit.hour = data[unit.start++];
			unit.minute = data[unit.start++];
			unit.second = 0;
		}
		else if (unit.end - unit.start == 3){
			// binary hour, minute and second
			unit.hour = data[unit.start++];
			unit.minute = data[unit.start++];
			unit.second = data[unit.start++];
		}
		else if (unit.hint == '\uFFFF' && unit.end - unit.start >= 4){
			// no separator: HHMM or HHMMSS
			subunit.start = unit.start;
			unit.hour = subunit.pullDigits(data, 2);
			// Each field is read at a fixed offset whatever pullDigits consumed, so "1230" gives
			// 12:30 and "123045" gives 12:30:45.
			subunit.start = unit.start + 2; // in case someone specifies HH:MM
			unit.minute = subunit.pullDigits(data, 2);
			if (unit.end - unit.start >= 6){
				subunit.start = unit.start + 4;
				unit.second = subunit.pullDigits(data, 2);
			}
			unit.start = subunit.start;
		}
		else if (unit.hint != '\uFFFF' && unit.end - unit.start >= 5){
			// separated fields of any width
			subunit.start = unit.start;
			int len = unit.end - unit.start;
			// pullDigits stops at the separator and consumes it, so fields may have any width:
			// "9:5:07" gives 9, 5 and 7.
			unit.hour = subunit.pullDigits(data, len); // take as many as we can
			unit.minute = subunit.pullDigits(data, len);
			unit.second = subunit.pullDigits(data, len);
			unit.start = subunit.start;
		}
		else {
			// separator with fewer than five characters
			dialect.getEDI().error(16, context, new String(data));
			return false;
		}

		// 读取毫秒（如果有）
		if (unit.start < unit.end && (data[unit.start] == dec[0] || data[unit.start] == dec[1]))
			unit.start++;
		// A fraction is read only after some field was consumed. ".05" gives msv 5 and msl 2, so
		// the leading zero is kept in the count.
		if (unit.start > begin && unit.start < unit.end){
			while (unit.start < unit.end && data[unit.start] >= '0' && data[unit.start] <= '9'){
				unit.msv = unit.msv * 10 + data[unit.start++] - '0';
				unit.msl++;
			}
		}

		// Look for an AM/PM marker after the first five characters
		boolean am = false;
		boolean pm = false;
		boolean xm = false;
		// A marker counts only after the first five characters, and an 'a' or 'p' counts only with
		// a later 'm'.
		for (int i=begin+5; i<unit.end; i++){
			switch (GenericDate.removeDiacritics(data[i])){
			case 'a': if (!am && !pm && !xm) am = true; break;
			case 'p': if (!am && !pm && !xm) pm = true; break;
			case 'm': if ( am || pm) xm = true; break;
			}
		}

		// Ignore bogus AP/PM flags
		if (!xm){
			am = false;
			pm = false;
		}

		// Report out-of-range values or carry overflow into the next field
		if (grt.getWrapTimeValues() == DataType.TIMEWARP.ERROR
			&& (unit.hour > 24 || unit.minute > 59 || unit.second > 59 || (unit.hour == 24 && (unit.minute != 0 || unit.second != 0)))){
			// In ERROR mode out-of-range values are reported, left uncarried, and the method still
			// returns true.
			String time = Numbers.toString(unit.hour, 10, 2) + ':' + Numbers.toString(unit.minute, 10, 2) + ':' + Numbers.toString(unit.second, 10, 2);
			dialect.getEDI().error(16, context, time);
			return true;
		}
		// Overflow carries upward: 125 seconds becomes 5 seconds plus 2 minutes.
		while (unit.second > 59){
			int n = unit.second;
			unit.second = unit.second % 60;
			unit.minute += (n-unit.second) / 60;
		}
		while (unit.minute > 59){
			int n = unit.minute;
			unit.minute = unit.minute % 60;
			unit.hour += (n-unit.minute) / 60;
		}
		// Except in MORE mode, hours wrap at 24, so 25 becomes 1.
		if (grt.getWrapTimeValues() != DataType.TIMEWARP.MORE){
			unit.hour = unit.hour % 24;
		}

		// 根据修饰语 am 和 pm来调整时间.
		if (unit.hour == 12 && am)
			unit.hour -= 12;
		// This runs after wrapping. 12 AM has become 0, and PM adds 12 to hours below 12.
		if (unit.hour < 12 && pm)
			unit.hour += 12;

		return true;
	}

	private static class Unit {
		int start, end;
		int hour, minute, second, msl, msv;
		char hint;
		Unit(int s, int e){
			this.start = s;
			this.end = e;
		}
		void noon(){
			reset();
			hour = 12;
		}
		void midnight(){
			reset();
		}
		/**
		 * reset also clears hint, so decoding starts with no separator seen.
		 */
		void reset(){
			hour = 0;
			minute = 0;
			second = 0;
			msl = 0;
			msv = 0;
			hint = '\uFFFF';
		}
		long asLong(){
			// The fraction is scaled to three digits, and msl is changed in the process. msv 5
			// with msl 1 gives 500 ms; 12345 with msl 5 gives 123.
			int ms = msv;
			if (ms > 0){
				while (msl < 3){
					ms = ms * 10;
					msl++;
				}
				while (msl > 3){
					ms = ms / 10;
					msl--;
				}
			}
			return ((long)hour*3600000) + ((long)minute*60000) + ((long)second*1000) + ((long)ms);
		}
		/**
		 * Reads up to most characters and stops at the first non-digit, which is consumed too.
		 * Returns 0 when no digit was read.
		 */
		int pullDigits(char[] data, int most){
			int value = 0;
			while (start < end && most-- > 0){
				char c = data[start++];
				if (c < '0' || c > '9')
					break;
				value = (value * 10) + (c - '0');
			}
			return value;
		}
	}


	/***
	 * Returns the decimal separator and an alternative one ('\uFFFF' if none).
	 ***/
	private static char[] decimals(Dialect dialect, GenericRuntype grt){
		// A configured decimal separator is the only one accepted. Otherwise the dialect's is
		// used, or a period (a comma when the time separator is a period), and a comma is also
		// accepted.
		char[] dec = new char[]{ grt.getDecimalSeparator(), ',' };
		if (dec[0] == '\uFFFF')
			dec[0] = dialect.getSymbol().peekDecimal();
		if (dec[0] == '\uFFFF')
			dec[0] = (grt.getTimeSeparator() == '.') ? ',' : '.';
		else
			dec[1] = '\uFFFF';
		return dec;
	}


	/***
	 * @return time as HH, MM and SS joined by the given separator, followed by any fraction
	 ***/
	private static String format(Unit unit, char colons, char dec){
		StrBuilder sb = new StrBuilder();
		sb.append(Numbers.toString(unit.hour, 10, 2));
		int m1 = unit.minute % 10;
		int m2 = (unit.minute - m1) / 10;
		int s1 = unit.second % 10;
		int s2 = (unit.second - s1) / 10;
		if (colons != '\uFFFF') sb.append(colons);
		sb.append((char)(m2 + '0'));
		sb.append((char)(m1 + '0'));
		if (colons != '\uFFFF') sb.append(colons);
		sb.append((char)(s2 + '0'));
		sb.append((char)(s1 + '0'));
		if (unit.msv != 0 && unit.msl > 0){
			// The separator goes before the fraction only when the input had one.
			if (dec != '\uFFFF' && unit.hint != '\uFFFF') sb.append(dec);
			sb.append(Numbers.toString(unit.msv, 10, unit.msl));
		}
		return sb.toString();
	}

}

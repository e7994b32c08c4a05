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
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * DATE
 */
public class GenericDate extends GenericProtoType
{
	/**
	 * Get the EDI representation of the simple type (metric - used in messages)
	 *
	 * @return String
	 */
	public String		getExternalName()
	{
		return "DATE";
	}

	/**
	 * Get the internal name of the type
	 *
	 * @return String
	 */
	public String		getInternalName()
	{
		return "d";
	}

	/**
	 * Get the Java method name for the type
	 *
	 * @return String
	 */
	public String		getJavaType()
	{
		return "Date";
	}

	/**
	 * Get the description of the type
	 *
	 * @return String
	 */
	public String		getDescription()
	{
		return "Date";
	}

	/**
	 * Does this type use the format property for parsing?
	 *
	 * @return boolean - true if it uses the format to parse the input value
	 */
	public boolean		usesFormatForParsing()
	{
		return true;
	}

	/**
	 * Get the length of the type
	 *
	 * @return int - length of type (0..n), or -1 when unlimited
	 */
	public int		length()
	{
		return -1;
	}

	/**
	 * Get the default padding characters for the type
	 *
	 * @return char[] - two padding characters for left and right
	 */
	public char[]		padding()
	{
		return new char[] { Character.MAX_VALUE, '0' };
	}

	/**
	 * Generate a sample value for the type
	 *
	 * @param rt Runtype
	 * @return String
	 */
	public String		sample(Runtype rt)
	{
		SimpleDateFormat	sdf = buildSimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new Date(new Date().getTime() + Numbers.random(-50 * 365, 10 * 365) * 24L * 60 * 60 * 1000));
	}

	/**
	 * Get the DataTypeFacet's available for the type
	 *
	 * @return DataTypeFacet[]
	 */
	public DataTypeFacet[]	getFacets()
	{
		return FACETS;
	}

	public static final DataTypeFacet[]		FACETS = new DataTypeFacet[] {
							DataTypeFacet.DATEORD,
							DataTypeFacet.DATESEP,
							DataTypeFacet.CENTURY,
							DataTypeFacet.DATEREP,
							DataTypeFacet.NUXI,
							DataTypeFacet.FORMAT,
							DataTypeFacet.SAMPLE
						};

	private static final int		Y = 0;
	private static final int		M = 1;
	private static final int		D = 2;
	private static final int		J = 3;

	/**
	 * Convert a String representation of a value into the external EDI representation of it
	 *
	 * @param d Dialect
	 * @param rt Runtype
	 * @param raw String
	 * @param ec EDIContext
	 * @return String
	 * @exception ConverterException
	 */
	public String		toEDI(Dialect d, Runtype rt, String raw, EDIContext ec) throws ConverterException
	{
		GenericRuntype		grt = (GenericRuntype)rt;
		DateHolder		date = null;

		if (raw != null && !Is.isBlank(raw))
			{
			date = fromNumericImpl(raw, DataType.DATEORD.YMD, grt.getDateSeparator(), grt.getCentury());
			if (date != null && !date.good())
				{
				d.getEDI().error(11, ec, hexify(raw.toCharArray()));
				return Str.fill('\u0000', grt.minimum());
				}
			}
		switch (grt.getDateRepresentation())
			{
			case BINARY:
				return toBinary(d, grt, date, ec);
			case NUMERIC:
				return toNumeric(d, grt, date, ec);
			default:
				return toText(d, grt, date, ec);
			}
	}

	/**
	 * Convert an EDI field (external value) to an internal XML representation (note that the runtype for the field is
	 * consulted to switch on the XML type)
	 *
	 * @param d Dialect
	 * @param rt Runtype
	 * @param raw String
	 * @param ec EDIContext
	 * @return String[]
	 * @exception ConverterException
	 */
	public String[]		toXML(Dialect d, Runtype rt, String raw, EDIContext ec) throws ConverterException
	{
		GenericRuntype		grt = (GenericRuntype)rt;
		DateHolder		date = null;

		if (raw.length() != 0)
			if (grt.getDateRepresentation() == DataType.DATEREP.BINARY || !Is.isBlank(raw))
				{
				switch (grt.getDateRepresentation())
					{
					case BINARY:
						date = fromBinary(d, grt, raw, ec);
						break;
					case NUMERIC:
						date = fromNumeric(d, grt, raw, ec);
						break;
					case TEXT:
						date = fromText(d, grt, raw, ec);
						break;
					}
				if (date != null && !date.good())
					{
					d.getEDI().error(11, ec, hexify(raw.toCharArray()));
					date = null;
					}
				return new String[] { date == null ? "" : date.toString(), null };
				}
		return Nothing;
	}

	private static DateHolder	fromBinary(Dialect d, GenericRuntype grt, String raw, EDIContext ec) throws ConverterException
	{
		int[]			len = checkBinaryLength(d, grt, raw, ec);
		if (len == null)
			return null;
		int[]			val = new int[] { 0, 0, 0, 0 };
		String			order = grt.getDateComponentOrder().code();

		for (int o = 0, p = 0; o < order.length(); o++)
			{
			int		c = "ymdj".indexOf(order.charAt(o));

			val[c] = raw.charAt(p++) & 0xFF;
			if (len[c] > 1)
				{
				if (grt.getNuxi() == DataType.NUXI.LSB)
					val[c] += (raw.charAt(p++) & 0xFF) * 256;
				else
					val[c] = val[c] * 256 + (raw.charAt(p++) & 0xFF);
				}
			}
		if (len[Y] == 1)
			val[0] = century(val[Y], grt.getCentury());
		if (grt.getDateComponentOrder().julian())
			return new DateHolder(val[Y], val[J]);
		return new DateHolder(val[Y], val[M], val[D]);
	}

	private static String	toBinary(Dialect d, GenericRuntype grt, DateHolder date, EDIContext ec) throws ConverterException
	{
		int[]			len = checkBinaryLength(d, grt, Str.fill("X", grt.minimum()), ec);
		if (len == null)
			return null;
		if (date == null)
			return Str.fill('\u0000', grt.minimum());
		int[]			val = date.toArray();
		StrBuilder		sb = new StrBuilder();
		String			order = grt.getDateComponentOrder().code();

		if (len[0] == 1)
			val[0] = uncentury(val[Y], grt.getCentury());
		for (int o = 0; o < order.length(); o++)
			{
			int		c = "ymdj".indexOf(order.charAt(o));

			if (len[c] == 1)
				sb.append((char)val[c]);
			else if (grt.getNuxi() == DataType.NUXI.LSB)
				sb.append((char)(val[c] & 0xFF)).append((char)((val[c] >> 8) & 0xFF));
			else
				sb.append((char)((val[c] >> 8) & 0xFF)).append((char)(val[c] & 0xFF));
			}
		return sb.toString();
	}

	private static int[]	checkBinaryLength(Dialect d, GenericRuntype grt, String raw, EDIContext ec) throws ConverterException
	{
		boolean			bad = raw.length() < 3 || raw.length() == 5 || raw.length() > 7 || raw.length() == 6 && !grt.getDateComponentOrder().six();

		if (bad)
			{
			int		max = grt.getDateComponentOrder().six() && raw.length() != 5 ? 6 : 4;
			d.getEDI().error(raw.length() < 5 ? 6 : 5, ec, "" + raw.length(), raw.length() < 5 ? "3" : "" + max);
			return null;
			}
		int[]			len = new int[] {
				raw.length() == 3 ? 1 : 2,
				grt.getDateComponentOrder().julian() ? 0 : raw.length() < 6 ? 1 : 6,
				grt.getDateComponentOrder().julian() ? 0 : raw.length() < 6 ? 1 : 6,
				grt.getDateComponentOrder().julian() ? 2 : 0,
				};
		return len;
	}

	private static DateHolder	fromNumeric(Dialect d, GenericRuntype grt, String raw, EDIContext ec)
	{
		return fromNumericImpl(raw, grt.getDateComponentOrder(), grt.getDateSeparator(), grt.getCentury());
	}

	private static DateHolder	fromNumericImpl(String raw, DataType.DATEORD order, char sep, int century)
	{
		final int[]		len = new int[] { 4, 2, 2, 3 };
		int[]			val = new int[] { 0, 0, 0, 0 };
		String			cooked = raw.trim();
		boolean			letter = false;
		boolean			punct = false;

		for (int i = 0; i < cooked.length(); i++)
			{
			if (isLetter(cooked.charAt(i)))
				letter = true;
			if (isPunct(cooked.charAt(i), sep))
				punct = true;
			}
		if (letter)
			{
			String		rd = removeDiacritics(cooked);
			for (Map.Entry<String, Integer> e : m_months.entrySet())
				{
				int i = rd.indexOf(e.getKey());
				if (i == -1)
					continue;
				cooked = cooked.substring(0, i) + Numbers.toString(e.getValue(), 10, 2) + cooked.substring(i + e.getKey().length());
				break;
				}
			}
		if (!punct && cooked.length() == (order.julian() ? 5 : 6))
			len[0] = 2;
		for (int yearlength = 0, o = 0, p = 0; o < order.code().length() && p < cooked.length(); o++)
			{
			int		c = "ymdj".indexOf(order.code().charAt(o));
			int		l = punct ? cooked.length() - 2 : len[c];

			val[c] = 0;
			while (l-- > 0 && p < cooked.length())
				{
				char	k = cooked.charAt(p++);
				if (!isDigit(k))
					break;
				val[c] = val[c] * 10 + k - '0';
				if (c == Y)
					yearlength++;
				}
			while (p < cooked.length() && !isDigit(cooked.charAt(p)))
				p++;
			if (c == Y && yearlength == 2)
				val[0] = century(val[Y], century);
			}
		if (order.julian())
			return new DateHolder(val[Y], val[J]);
		return new DateHolder(val[Y], val[M], val[D]);
	}

	private static boolean	isLetter(char c)
	{
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	private static boolean	isDigit(char c)
	{
		return c >= '0' && c <= '9';
	}

	private static boolean	isPunct(char c, char sep)
	{
		return c == ' ' || c == '-' || c == '/' || c == '.' || c == sep;
	}

	private static String	toNumeric(Dialect d, GenericRuntype grt, DateHolder date, EDIContext ec) throws ConverterException
	{
		if (date == null)
			{
			if (grt.maximum() > 0 && grt.minimum() == grt.maximum())
				return Str.fill(' ', grt.minimum());
			return "";
			}
		SimpleDateFormat		sdf;
		try {
			sdf = buildCustomDateFormat(grt);
			}
		catch (IllegalArgumentException iae)
			{
			d.getEDI().error(176, iae, ec, d.translateInternalToExternalType(grt.type()), grt.getFormat(), "\n" + iae.getMessage());
			sdf = buildSimpleDateFormat("yyyy-MM-dd");
			}

		GregorianCalendar	c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(0L);
		c.set(date.year, date.month - 1, date.day);
		return sdf.format(c.getTime());
	}

	private static DateHolder	fromText(Dialect d, GenericRuntype grt, String raw, EDIContext ec) throws ConverterException
	{
		if (raw.trim().length() == 0)
			return null;
		SimpleDateFormat	sdf = null;
		try {
			if (grt.getFormat().length() > 0)
				sdf = buildSimpleDateFormat(grt.getFormat());
			else
				{
				char sep = grt.getDateSeparator() == Character.MAX_VALUE ? detectDateSeparator(raw) : grt.getDateSeparator();
				sdf = buildCustomDateFormat(grt, sep);
				}
			}
		catch (IllegalArgumentException iae)
			{
			d.getEDI().error(176, iae, ec, d.translateInternalToExternalType(grt.type()), grt.getFormat(), "\n" + iae.getMessage());
			}
		finally {
			if (sdf == null)
				sdf = buildSimpleDateFormat("yyyy-MM-dd");
			}
		Calendar		c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(0L);
		try {
			c.setTime(sdf.parse(raw.trim()));
			}
		catch (ParseException pe)
			{
			d.getEDI().error(11, pe, ec, raw);
			return null;
			}
		return new DateHolder(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	private static char	detectDateSeparator(String raw)
	{
		int		start = 0;
		int		end = raw.length();

		while (start < end && raw.charAt(start) == ' ')		// strip any leading/trailing blank/spaces
			start++;
		while (start < end && raw.charAt(end - 1) == ' ')
			end--;
		for (int pos = start; pos < end; pos++)			// look for first non numeric character
			if (raw.charAt(pos) < '0' || raw.charAt(pos) > '9')
				return raw.charAt(pos);
		return Character.MAX_VALUE;
	}

	private static String	toText(Dialect d, GenericRuntype grt, DateHolder date, EDIContext ec) throws ConverterException
	{
		if (date == null)
			{
			if (grt.maximum() > 0 && grt.minimum() == grt.maximum())
				return Str.fill(' ', grt.minimum());
			return "";
			}
		SimpleDateFormat	sdf = null;
		try {
			if (grt.getFormat().length() > 0)
				sdf = buildSimpleDateFormat(grt.getFormat());
			else
				sdf = buildCustomDateFormat(grt);
			}
		catch (IllegalArgumentException iae)
			{
			d.getEDI().error(176, iae, ec, d.translateInternalToExternalType(grt.type()), grt.getFormat(), "\n" + iae.getMessage());
			}
		finally {
			if (sdf == null)
				sdf = buildSimpleDateFormat("yyyy-MM-dd");
			}
		GregorianCalendar	c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(0L);
		c.set(date.year, date.month - 1, date.day);
		return sdf.format(c.getTime());
		}

	private static class DateHolder
		{
		int	year;
		int	month;
		int	day;

		DateHolder(int y, int m, int d)
		{
		this.year = y;
		this.month = m;
		this.day = d;
		}

		DateHolder(int y, int julian)
		{
		this.year = y;
		this.month = 1;
		this.day = julian;
		int	f = leap() ? 29 : 28;
		if (day > 31)
			{
			month++;
			day -= 31;
			}
		if (day > f)
			{
			month++;
			day -= f;
			}
		if (day > 31)
			{
			month++;
			day -= 31;
			}
		if (day > 30)
			{
			month++;
			day -= 30;
			}
		if (day > 31)
			{
			month++;
			day -= 31;
			}
		if (day > 30)
			{
			month++;
			day -= 30;
			}
		if (day > 31)
			{
			month++;
			day -= 31;
			}
		if (day > 31)
			{
			month++;
			day -= 31;
			}
		if (day > 30)
			{
			month++;
			day -= 30;
			}
		if (day > 31)
			{
			month++;
			day -= 31;
			}
		if (day > 30)
			{
			month++;
			day -= 30;
			}
		}

		private static int[]	s_size = new int[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		private static int[]	s_year = new int[] { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
		private static int[]	s_leap = new int[] { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };

		boolean	good()
		{
		if (year == 0 || month < 1 || month > 12 || day < 1 || day > s_size[month - 1])
			return false;
		if (month == 2 && day >= 29)
			return leap();
		return true;
		}

		private boolean		leap()
		{
		return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
		}

		int[]	toArray()
		{
		return new int[] { year, month, day, (leap() ? s_leap : s_year)[month - 1] + day };
		}

		@Override
		public String	toString()
		{
		return Numbers.toString(year, 10, 4) + '-' + Numbers.toString(month, 10, 2) + '-' + Numbers.toString(day, 10, 2);
		}
	}

	private static LinkedHashMap<String, Integer>	m_months = new LinkedHashMap<>();

	static	{
		m_months.put("january", 1);	m_months.put("januar", 1);	m_months.put("enero", 1);	m_months.put("janvier", 1);	m_months.put("gennaio", 1);		m_months.put("janeiro", 1);
		m_months.put("february", 2);	m_months.put("februar", 2);	m_months.put("febrero", 2);	m_months.put("février", 2);	m_months.put("fevrier", 2);		m_months.put("febbraio", 2);		m_months.put("fevereiro", 2);
		m_months.put("march", 3);	m_months.put("märz", 3);	m_months.put("marz", 3);	m_months.put("marcha", 3);	m_months.put("mars", 3);	m_months.put("marzo", 3);		m_months.put("março", 3);	m_months.put("marco", 3);
		m_months.put("april", 4);	m_months.put("abril", 4);	m_months.put("avril", 4);	m_months.put("aprile", 4);
		m_months.put("may", 5);		m_months.put("mai", 5);		m_months.put("mayo", 5);	m_months.put("maggio", 5);	m_months.put("maio", 5);
		m_months.put("june", 6);	m_months.put("juni", 6);	m_months.put("junio", 6);	m_months.put("juin", 6);	m_months.put("giugno", 6);		m_months.put("junho", 6);
		m_months.put("july", 7);	m_months.put("juli", 7);	m_months.put("julio", 7);	m_months.put("juillet", 7);	m_months.put("luglio", 7);		m_months.put("julho", 7);
		m_months.put("august", 8);	m_months.put("agosto", 8);	m_months.put("août", 8);	m_months.put("aout", 8);
		m_months.put("september", 9);	m_months.put("septiembre", 9);	m_months.put("septembre", 9);	m_months.put("settembre", 9);	m_months.put("setembro", 9);
		m_months.put("october", 10);	m_months.put("oktober", 10);	m_months.put("octubre", 10);	m_months.put("octobre", 10);	m_months.put("ottobre", 10);		m_months.put("outubro", 10);
		m_months.put("november", 11);	m_months.put("noviembre", 11);	m_months.put("novembre", 11);	m_months.put("novembro", 11);
		m_months.put("december", 12);	m_months.put("dezember", 12);	m_months.put("diciembre", 12);	m_months.put("décembre", 12);	m_months.put("decembre", 12);	m_months.put("dicembre", 12);	m_months.put("dezembro", 12);
		m_months.put("jan", 1);		m_months.put("ene", 1);		m_months.put("gen", 1);
		m_months.put("feb", 2);		m_months.put("fev", 2);
		m_months.put("mar", 3);
		m_months.put("apr", 4);		m_months.put("abr", 4);		m_months.put("avr", 4);
		m_months.put("mag", 5);
		m_months.put("jun", 6);		m_months.put("gui", 6);
		m_months.put("jul", 7);		m_months.put("jui", 7);		m_months.put("lug", 7);
		m_months.put("aug", 8);		m_months.put("ago", 8);		m_months.put("aou", 8);
		m_months.put("sep", 9);		m_months.put("set", 9);
		m_months.put("oct", 10);	m_months.put("okt", 10);	m_months.put("out", 10);
		m_months.put("nov", 11);
		m_months.put("dec", 12);	m_months.put("dez", 12);	m_months.put("dic", 12);
		}

	public static String	removeDiacritics(String s)
	{
	char[]		cbuf = new char[s.length()];

	for (int i = 0; i < s.length(); i++)
		cbuf[i] = removeDiacritics(s.charAt(i));
	return new String(cbuf);
	}

	public static char	removeDiacritics(char c)
	{
	if (c >= 'A' && c <= 'Z')
		c += 'a' - 'A';
	switch (c)
		{
		case 'Ç':	case 'ç':	return 'c';
		case 'Ä':	case 'ä':	return 'a';
		case 'É':	case 'é':	return 'e';
		case 'Û':	case 'û':	return 'u';
		}
	return c;
	}

	private static SimpleDateFormat	buildCustomDateFormat(GenericRuntype grt)
	{
	char		sep = grt.getDateSeparator();
	if (grt.minimum() == 10 && sep == Character.MAX_VALUE)
		sep = '-';
	return buildCustomDateFormat(grt, sep);
	}

	private static SimpleDateFormat	buildCustomDateFormat(GenericRuntype grt, char sep)
	{
	String	format = grt.getFormat();
	if (format.length() == 0)
		{
		boolean		julian = grt.getDateComponentOrder().julian();
		int		len = grt.minimum();
		if (grt.minimum() < 5)
			len = grt.maximum();
		if (len == -1)
			len = 10;
		boolean		y4 = len >= 10 || len == 8 && sep == Character.MAX_VALUE && !julian ||
						len == 8 && sep != Character.MAX_VALUE && julian ||
						len == 7 && sep == Character.MAX_VALUE && julian;

		StrBuilder	sb = new StrBuilder();
		String		order = grt.getDateComponentOrder().code();
		for (int i = 0; i < order.length(); i++)
			{
			if (sb.length() > 0 && sep != Character.MAX_VALUE)
				if (sep == '\'')
					sb.append("''");
				else if ("DEFGHKLMSWXYZadhkmsuwyz".indexOf(sep) > -1)
					sb.append('\'').append(sep).append('\'');
				else
					sb.append(sep);
			switch (order.charAt(i))
				{
				case 'y':	sb.append(y4 ? "yyyy" : "yy");	break;
				case 'm':	sb.append("MM");		break;
				case 'd':	sb.append("dd");		break;
				case 'j':	sb.append("DDD");		break;
				}
			}
		format = sb.toString();
		}
	return buildSimpleDateFormat(format);
	}

	private static int	century(int yy, int cent)
	{
	int		year = Calendar.getInstance().get(Calendar.YEAR);
	int		base = year - year % 100;

	if (cent > 99)
		return yy + cent;
	if (cent >= 0)
		if (yy % 100 <= cent)
			return base + yy;
		else
			return base - 100 + yy;
	switch (cent)
		{
		case -2:
			{
			int	y = base + yy;
			if (y > year)
				y -= 100;
			return y;
			}
		case -1:
			{
			int	y = base + yy;
			if (y < year)
				y += 100;
			return y;
			}
		}
	return 0;
	}

	private static int	uncentury(int yyyy, int cent)
	{
	int		year = Calendar.getInstance().get(Calendar.YEAR);
	int		base = year - year % 100;

	if (cent > 99)
		return yyyy - cent;
	if (cent >= 0)
		if (yyyy % 100 <= cent)
			return yyyy - base;
		else
			return yyyy - base + 100;
	switch (cent)
		{
		case -2:
			{
			int	y = yyyy - base;
			if (y < 0)
				y += 100;
			return y;
			}
		case -1:
			{
			int	y = yyyy - base;
			if (y >= 100)
				y -= 100;
			return y;
			}
		}
	return 0;
	}
}

package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.AutoConfig;
import com.qualabex.xmlconverter.utilities.CharHelpers;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.SefHelpers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.UtfHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Examines a sample of a delimited flat file, guesses its layout and writes a SEF file describing it.
 */
public class GenericAutoConfig extends AutoConfig {
  /** This is the most number of bytes to read from the source file for analysis */
  private static final int MAXREAD = 1024 * 100 + 32;

  /**
   * Reports MAXREAD as the sample size: 1024 * 100 + 32 = 102432 bytes.
   */
  public int getSampleSize() {
    return MAXREAD;
  }

  /** This what we think of each column as being  */
  public static enum COLUMNTYPE {
		/** it's anybody's guess */
		UNKNOWN { public String type() { return "STRING"; }},
		/** it's probably a number if it could be, got chars in it we might drop */
		NUMBER { public String type() { return "NUMBER"; }},
		/** it's not a number if it contains white space or something else unexpected */
		STRING { public String type() { return "STRING"; }},		
		/** true, false, etc. */
		BOOLEAN { public String type() { return "BOOLEAN"; }};

    /** converts to the SEF equivalent type */
    public abstract String type();
	}

	/** standard drop candidates for numbers ; new characters get added to the per-column drop rules */
	private static String NUMBER_DROP_CHARS = "()*$¢£¥°±'\"#~%‰€ ";

	/** writes the SEF file for the examined file/options */
  public void getSEF(PrintWriter pw) {
		// Only meaningful after examine returned true, since m_columns, m_maxcols, m_newline and
		// m_separator are set there.
		pw.println(".VER 1.61");

		pw.println(".INI");
		pw.println("CSV,,1.0,Z,CSV,Separated-Value File");
		pw.println(".STD ,ND");

		pw.println(".PRIVATE Stylus XML Converter");
		pw.print(".URL converter:EDI:dialect=GENERIC:version=FLATFILE:tbl=yes:intra=yes:group=always:loopnames=yes:message=ROOT");
		if (m_headers)	pw.print(":setup=fromXML");
		if (m_maxcols >= 99) 					pw.print(":toobig=" + (m_maxcols+1));
		if (m_keepempty) 							pw.print(":nodata=keep");
		if (m_quotes != -1) 					pw.print(":delimiter=" + m_quotes);
		pw.print(":encoding=" + m_encoding);
		pw.print(":newline=" + m_newline);
		// Only the first character of the end-of-line sequence is written as the segment
		// terminator, in four hex digits.
		pw.print(":segment=0x" + Numbers.toString(CharHelpers.getEndOfLine(m_newline).charAt(0), 16, 4));
		pw.println(":element=0x" + Numbers.toString(m_separator, 16, 4));

		// Only some columns get a .FORMAT line: numbers with drop characters, booleans, and
		// strings that keep repeated whitespace.
		for (int column = 0; column < m_maxcols; column++) {
			switch (m_columns[column].type) {
				case NUMBER:
					if (m_columns[column].drops != null) {
						pw.print(".FORMAT " + m_columns[column].name);
						// Colon, quote and space are escaped so the drop list fits inside the
						// quoted, colon-separated .FORMAT value.
						pw.print("  drop=\"" + SefHelpers.carefulSefCp1252Escaper(m_columns[column].drops, ":\" ") + '"');
						pw.println();
					}
					break;

				case BOOLEAN:
					// Never null here, because a column is only made BOOLEAN after isBoolean
					// returned a pair for these same values.
					String yesno[] = isBoolean(m_columns[column].values);
					pw.println(".FORMAT " + m_columns[column].name + "  yes=\"" + yesno[0] + "\":no=\"" + yesno[1] + '"');
					break;

				case STRING:
					if (!m_columns[column].normalize) 
						pw.println(".FORMAT " + m_columns[column].name + "  norm=off");
					break;
			}
		}

		pw.println(".PUBLIC");
		pw.println(".SETS");

		pw.print("ROOT=");
		pw.println("[RECORD,,>1]");

		pw.println(".SEGS");
		pw.print("RECORD=");
		for (int column = 0; column < m_maxcols; column++) {
			pw.print("[" + m_columns[column].name + "]");
		}
		pw.println();

		pw.println(".ELMS");
		for (int column = 0; column < m_maxcols; column++) {
			// The length is the widest value seen outside the header row, and stays 0 for a column
			// that is empty in every row.
			pw.println(m_columns[column].name + "=" + m_columns[column].type.type() + ",1," + m_columns[column].length);
		}

		pw.println(".TEXT,ELMS");
		for (int column = 0; column < m_maxcols; column++) {
			pw.println(m_columns[column].name + ",0," + SefHelpers.carefulSefCp1252Escaper(m_columns[column].label, ""));
		}

		//see which SEF-looking fields.. uh... look like enums
		for (int column = 0; column < m_maxcols; column++) {
			// BOOLEAN columns are left out because they already carry a yes/no format.
			if ((m_columns[column].type == COLUMNTYPE.STRING || m_columns[column].type == COLUMNTYPE.NUMBER)
					&& isEnum(m_rows, m_columns[column].values)) {
				m_columns[column].enums = true;
			}
		}

		// The .CODES header is printed once, and only if at least one column is an enum.
		boolean first = true;
		for (int column = 0; column < m_maxcols; column++) {
			if (m_columns[column].enums) {
				if (first) { pw.println(".CODES"); first = false; }
				pw.print(m_columns[column].name + "=...");
				// Codes come out in the TreeSet's sorted order.
				for (String v : m_columns[column].values) {
					pw.print(',' + v);
				}
				pw.println();
			}
		}
	}

	public GenericAutoConfig() {
		m_keepempty = false;
	}

	public Object getOption(String property) {
		if("encoding".equals(property)) {
      return m_encoding;
    } else if("newline".equals(property)) {
      return m_newline;
    } else if("segment".equals(property)) {
      // Null when detectNewline found no line end.
      return Is.isEmpty(m_newline) ? null : Character.valueOf(CharHelpers.getEndOfLine(m_newline).charAt(0));
    } else if("element".equals(property)) {
      return m_separator == -1 ? null : Character.valueOf((char)m_separator);
    } else if("delimiter".equals(property)) {
      // Reports only that quoting was found, not which quote character.
      return m_quotes == -1 ? null : "Q";
    } else if("setup".equals(property)) {
      return m_headers ? Boolean.TRUE : Boolean.FALSE;
    } else if("keepempty".equals(property)) {
      return m_keepempty ? Boolean.TRUE : Boolean.FALSE;
    }	else return null;
  }

	/** describes each column we have found */
	private static class Column {
		/*
		 * we gather up possible formats until we find that everything in the
		 * column is compatible with that format
		 */
		String name;
		String label;
		COLUMNTYPE type = COLUMNTYPE.UNKNOWN;
		String drops = null;
		boolean enums = false;
		/**
		 * Null until a non-blank value is seen. Sorted, and duplicates collapse.
		 */
		private TreeSet<String> values = null;
		/**
		 * Widest value in characters, not counting quote characters or separators.
		 */
		int length;
		/**
		 * Cleared once any value holds two whitespace characters in a row, and never set back.
		 */
		boolean normalize = true;
	}

	/*
	 * The columns we find for this SEF file
	 */
	private Column m_first[];
	private Column m_columns[] = null;
	private String m_newline = null;
	private int m_separator = -1;
	private int m_quotes = -1;
	private boolean m_headers;
	private boolean m_keepempty;
	private int m_maxcols;
	private Charset m_encoding = null;
	private int m_rows = 0;

  /** examines the sample and guesses its layout; false if it doesn't look like a separated-value file */
	public boolean examine(byte bytes[]) throws ConverterException {
		//detect the character encoding, if one is suggested
		m_encoding = SefHelpers.detectCharset(bytes);
		// Without a detected charset, UTF-8 is used if forced, otherwise the platform default.
		if (m_encoding == null) {
			if (m_forceUTF8) {
				m_encoding = Charset.forName("UTF-8");
			} else {
        m_encoding = Charset.defaultCharset();
      }
		}

		//strip any byte order mark
		bytes = UtfHelpers.stripBOM(m_encoding, bytes);

		//get us from whatever encoding and into a String encoded string so
		//we have a logical unicode look at the data in front of us.
		String asString;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			InputStreamReader isr = new InputStreamReader(bais, m_encoding);
			StrBuilder sb = new StrBuilder(bytes.length);
			char cbuf[] = new char[4000];
			int got;
			// read returns -1 at end of input, which ends the loop.
			while ((got = isr.read(cbuf)) > 0) {
				sb.append(cbuf, 0, got);
			}
			asString = sb.toString();
		} catch (IOException ioe) {
			throw new ConverterException(ioe);
		}

		m_newline = detectNewline(asString);
	
		// chop splits only outside quotes, so quoted values may hold line ends. Blank lines are
		// dropped and only recorded in m_keepempty.
		Chopped chopped = chop(asString, CharHelpers.getEndOfLine(m_newline));
		String rows[] = chopped.m_data;
		m_keepempty = chopped.m_empty;
		m_rows = rows.length;
		
		// An empty or line-end-only sample is rejected.
		if (rows.length == 0) return false;
		
		//look for quotes around just perhaps any text; this'll help us
		//determine if there really are separators
		m_quotes = -1;
		// Double quotes count anywhere in the sample, but single quotes only in the first two
		// rows.
		if (lookfor(rows, -1, '"')) {
			m_quotes = 34;
		} else if (lookfor(rows, 2, '\'')) {
			m_quotes = 39;
		}

		//see if we see a separator we recognize in the first two rows (hopefully just the one)
		String candidates = "\t|:;,*";
		m_separator = -1;
		for (int candidate = 0; candidate < candidates.length() && m_separator == -1; candidate++) {
			if (lookfor(rows, 2, candidates.charAt(candidate), m_quotes)) {
				m_separator = candidates.charAt(candidate);
			}
		}
		if (m_separator == -1) {
			// Fallback: space is the separator when unquoted spaces are under 25% of all
			// characters, e.g. 20 of 100 gives 20 and is accepted. denominator is never 0 because
			// chop keeps only non-empty rows.
			int numerator = 0; int denominator = 0;
			for (String row : rows) {
				numerator += countof(row, ' ', m_quotes);				
				denominator += row.length();
			}
			if ((numerator * 100) / denominator < 25) {
				m_separator = ' ';
			}
		}
		if (m_separator == -1) return false;
		
		//how many columns are we looking at?
		m_maxcols = 0;
		// The column count is one more than the most separators in any row. Rows with no separator
		// don't count.
		for (String row : rows) {
			int columns = countof(row, (char)m_separator, m_quotes);
			if (columns > 0 && columns + 1 > m_maxcols) 
				m_maxcols = columns + 1;
		}
		// No row had an unquoted separator.
		if (m_maxcols == 0) return false;

		m_first = new Column[m_maxcols];
		m_columns = new Column[m_maxcols];
		COLUMNTYPE[] saved = new COLUMNTYPE[m_maxcols];
		for (int column = 0; column < m_maxcols; column++) {
			m_first[column] = new Column();
			m_columns[column] = new Column();
		}

		
		// Row 0 goes to m_first so a header row can't set the data types.
		examineRow(m_first, rows[0], (char)m_separator, m_quotes);
		for (int row = 1; row < rows.length; row++) {
			examineRow(m_columns, rows[row], (char)m_separator, m_quotes);
		
			for (int column = 0; column < m_maxcols; column++) {
				// Blank cells don't vote. Per column, the first typed value sets the type, a later
				// STRING overrides a NUMBER, and a NUMBER never overrides a STRING, e.g. 12, abc,
				// 7 gives STRING.
				if (m_columns[column].type == null || m_columns[column].type == COLUMNTYPE.UNKNOWN) continue;
				
				//impose default order of: number, string, and only becomes boolean at end.
				if (saved[column] == COLUMNTYPE.STRING && m_columns[column].type == COLUMNTYPE.NUMBER) {
					//a number never turns a string column back into a number
				} else if (saved[column] == COLUMNTYPE.NUMBER && m_columns[column].type == COLUMNTYPE.STRING) {
					//this is a gentle switch to string?
					saved[column] = m_columns[column].type;
				} else if (saved[column] == null) {
					//first encounter
					saved[column] = m_columns[column].type;
				}
			}
		}

    // examineRow overwrote m_columns types on every row, so the aggregated types are put back.
    // Untyped columns stay UNKNOWN for the header test.
    for (int column = 0; column < m_columns.length; column++) {
      m_columns[column].type = saved[column] == null ? COLUMNTYPE.UNKNOWN : saved[column];
    }

    //if any non-simple-content sort of entry in the first row...
		m_headers = false;
		for (int column = 0; column < m_maxcols; column++) {
			// Row 0 is a header when any column's first-row type differs from its data type, e.g.
			// a label AGE over numbers.
			if (m_first[column].type != COLUMNTYPE.UNKNOWN && m_columns[column].type != COLUMNTYPE.UNKNOWN 
					&& m_first[column].type != m_columns[column].type) {
				m_headers = true;
      }
		}

    for (int column = 0; column < m_maxcols; column++) {
      // Untyped columns become STRING only after the header test, so they can't trigger it.
      if (m_columns[column].type == COLUMNTYPE.UNKNOWN) m_columns[column].type = COLUMNTYPE.STRING;
    }

    /*
     * combine the first row values lists with the rest
     */
		if (!m_headers) {
			// Header values stay out of the value sets so they can't affect boolean or enum
			// detection.
			for (int column = 0; column < m_maxcols; column++) {
				if (m_columns[column].values == null) m_columns[column].values = m_first[column].values;
				else if (m_first[column].values != null) m_columns[column].values.addAll(m_first[column].values);
			}
		}

    //string columns holding a true/false pair become boolean
		for (int column = 0; column < m_maxcols; column++) {
			if (m_columns[column].type == COLUMNTYPE.STRING) {
				// Needs exactly two distinct values forming a known true/false pair.
				if (isBoolean(m_columns[column].values) != null) m_columns[column].type = COLUMNTYPE.BOOLEAN;
			}
		}

    //take the column labels from the header row
		if (m_headers) extractNames(m_columns, rows[0], (char)m_separator, m_quotes);

    for (int column = 0; column < m_maxcols; column++) {
      if (m_columns[column].label != null)	m_columns[column].label = Str.trim(m_columns[column].label, '_');
			// An empty label falls back to COLUMN1, COLUMN2, and so on.
			if (Is.isEmpty(m_columns[column].label)) m_columns[column].label = "COLUMN" + (column+1);
		}

    // The header row is skipped so labels don't widen the columns.
    for (int row = (m_headers ? 1 : 0); row < rows.length; row++) {
			findSizes(m_columns, rows[row], (char)m_separator, m_quotes);
		}

      //build unique element names from the labels
		Set<String> used = new HashSet<String>();
		for (int column = 0; column < m_maxcols; column++) {
			StrBuilder sb = new StrBuilder();
			String name = m_columns[column].label;
			if (name == null) name = "C" + column;
			name = name.toUpperCase();
			// Names start with a letter, so E is prefixed otherwise, e.g. 2ND becomes E2ND. Only
			// A-Z and 0-9 are kept, up to 16 characters, with the prefix included.
			if (name.charAt(0) < 'A' || name.charAt(0) > 'Z') sb.append('E');
			for (int i = 0; i < name.length() && sb.length() < 16; i++) {
				char c = name.charAt(i);
				if ((c < '0' || (c > '9' && c < 'A')) || c > 'Z') continue;
				sb.append(c);
			}
			name = sb.toString();
			int addendum = 0;
			// Duplicates get a counter, e.g. a second UNITPRICE becomes UNITPRICE1. The suffix may
			// go past 16 characters.
			while (used.contains(name)) { name = sb.toString() + (++addendum); }
			used.add(name);
			m_columns[column].name = name;
		}

		return true;
	}

  /**
   * Returns a newline option name, or null for empty input or no line end. Quoted text is removed
   * first so line ends inside quotes don't count.
   */
  String detectNewline(String contents) {
		if (contents.length() == 0) return null;
  	
		//step 1: strip out any quoted text
		StrBuilder sb = new StrBuilder(contents.length());
		int quote = -1;
		for (int offset = 0; offset < contents.length(); offset++) {
			char c = contents.charAt(offset);
			if (c == quote) {
				quote = -1;
			} else if (quote == -1 && (c == '\'' || c == '"')
					&& (offset == 0 || !Character.isLetterOrDigit(contents.charAt(offset - 1)))) {
				quote = c;
			} else if (quote == -1) {
				sb.append(c);
			}
		}

		String platform = System.getProperty("line.separator");
		// A two-character platform separator is preferred when present.
		if (platform.length() == 2 && sb.indexOf(platform) > -1) {
			//platform, yes, once we strip away the quoting, allowed as our newline
			return "platform";
		} else if (sb.indexOf("\r\n") > -1) {
			return "crlf";
		} else if (sb.indexOf("\n\r") > -1) {
			return "lfcr";
		} else if (sb.indexOf("\022\n") > -1) {
			return "wpsm";
		}
		
		// this is after the check for crlf and whatnot because if the line.separator system property
		// is "\n", that's ambiguious, as the file might be crlf
		if (sb.indexOf(platform) > -1) {
			//platform, yes, once we strip away the quoting, allowed as our newline
			return "platform";
		} else if (sb.indexOf("\n") > -1) {
			return "lf";
		} else if (sb.indexOf("\r") > -1) {
			return "cr";
		} else if (sb.indexOf("\u0085") > -1) {
			return "nel";
		} else if (sb.indexOf("\u2028") > -1) {
			return "lsep";
		} else if (sb.indexOf("\u2029") > -1) {
			return "psep";
		} else if (sb.indexOf("\0") > -1) {
			return "null";
		} else {
			return null;
		}
	}

	private static class Chopped {
		private boolean m_empty;
		private String m_data[];

		Chopped(ArrayList<String> rows, boolean empty) {
			m_data = rows.toArray(new String[0]);
			m_empty = empty;
		}
	}

	/**
	 * Splits at eol outside quotes and never returns an empty row. empty is true if at least one
	 * was skipped, including a leading line end. Text after the last eol becomes the final row.
	 */
	private static Chopped chop(String contents, String eol) {
		ArrayList<String> list = new ArrayList<String>();
		int quote = -1;
		int start = 0;
		boolean empty = false;
		for (int offset = 0; offset < contents.length(); offset++) {
			char c = contents.charAt(offset);
			if (c == quote) {
				quote = -1;
			} else if (quote == -1 && (c == '\'' || c == '"')
					&& (offset == start || !Character.isLetterOrDigit(contents.charAt(offset - 1)))) {
				quote = c;
			} else if (quote == -1 && begins(contents, offset, eol)) {
				if (start < offset) list.add(contents.substring(start, offset));
				else empty = true;
				// Skips the rest of a multi-character eol, and the loop increment moves past its
				// last character.
				offset += eol.length()-1;
				start = offset + 1;
			}
		}
		if (start < contents.length()) {
			list.add(contents.substring(start));
		}
		return new Chopped(list, empty);
	}
	private static boolean begins(String longer, int offset, String shorter) {
		for (int i = 0; i < shorter.length(); i++) {
			if (offset + i >= longer.length()) return false;
			if (longer.charAt(offset + i) != shorter.charAt(i)) return false;
		}
		return true;
	}

  /** returns true if we spot the character that looks like a separator in the string array */
	private static boolean lookfor(String contents[], int maxlines, char chr) {
		if (maxlines == -1) maxlines = contents.length;

		for (int i = 0; i < contents.length && i < maxlines; i++) {
			if (contents[i].indexOf(chr) > -1) return true;
		}
		return false;
	}

	/**
	 * Characters between pairs of the quote character are ignored, and the quote state resets on
	 * each row.
	 */
	private static boolean lookfor(String contents[], int maxlines, char chr, int quotes) {
		if (quotes == -1) return lookfor(contents, maxlines, chr);
		
		if (maxlines == -1) maxlines = contents.length;

		for (int row = 0; row < contents.length && row < maxlines; row++) {
			boolean quoted = false;
			for (int offset = 0; offset < contents[row].length(); offset++) {
				char c = contents[row].charAt(offset);
				if (c == quotes) quoted = !quoted;
				else if (c == chr && !quoted) return true;
			}
		}

		return false;
	}

  /** returns the number of occurences of the character ignoring any quoted areas */
	private static int countof(String contents, char chr, int quotes) {
		int count = 0;

		boolean quoted = false;

		for (int offset = 0; offset < contents.length(); offset++) {
			char c = contents.charAt(offset);
			if (c == quotes) quoted = !quoted;
			else if (c == chr && !quoted) count++;
		}
		
		return count;
	}

  /* figures out what we think this column is and tracks the kinds of characters we've seen */
	private static void examineRow(Column columns[], String contents, char chr, int quotes) {
		StrBuilder sb = new StrBuilder();
		
		boolean quoted = false;
		int column = 0;
		for (int offset = 0; offset < contents.length(); offset++) {
			char c = contents.charAt(offset);

			if (c == quotes) quoted = !quoted;
			else if (quoted || c != chr) sb.append(c);
		
			if (c == chr && !quoted) {
        if (!sb.isWhitespace()) {
          if (columns[column].values == null) { columns[column].values = new TreeSet<String>(); }
          columns[column].values.add(sb.toString());
        }
    		inferType(columns[column++], sb);
				sb.setLength(0);
			}
		}
		
		// The last cell has no trailing separator. A blank last cell is set UNKNOWN below instead.
		if (column < columns.length && !sb.isWhitespace()) {
      if (columns[column].values == null) { columns[column].values = new TreeSet<String>(); }
      columns[column].values.add(sb.toString());
      inferType(columns[column++], sb);
    }
		
		while (column < columns.length) {
			columns[column++].type = COLUMNTYPE.UNKNOWN;
		}
	}

	/**
	 * Width counts every character except unquoted separators and quote characters.
	 */
	private void findSizes(Column columns[], String contents, char chr, int quotes) {
		boolean quoted = false;
		int column = 0;
		int count = 0;
		for (int offset = 0; offset < contents.length(); offset++) {
			char c = contents.charAt(offset);
			if (c == quotes) quoted = !quoted;
			else if (!quoted && c == chr) {
			} else {
				count++;
			}

			if (c == chr && !quoted) {
				columns[column].length = Math.max(columns[column].length, count);
				column++;
				count = 0;
			}
		}
		
		// The last cell has no trailing separator.
		if (count > 0 && column < columns.length)	columns[column].length = Math.max(columns[column].length, count);
	}

	/**
	 * Unlike examineRow, blank labels are kept so labels stay aligned with their columns.
	 */
	private static void extractNames(Column columns[], String contents, char chr, int quotes) {
		StrBuilder sb = new StrBuilder();
		
		boolean quoted = false;
		int column = 0;
		for (int offset = 0; offset < contents.length(); offset++) {
			char c = contents.charAt(offset);

			if (c == quotes) quoted = !quoted;
			else if (c == chr && !quoted) {
				columns[column++].label = sb.toString();
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		
		if (sb.length() > 0 && column < columns.length)	columns[column].label = sb.toString();
	}

	private static void inferType(Column column, CharSequence contents) {
		column.type = COLUMNTYPE.UNKNOWN;

		if (contents == null) return;

		contents = Str.trim(contents, " \t\r\n\f");
		if (contents.length() == 0 || Is.isWhitespace(contents)) return;
    
		//As soon as there are two white-space characters in a row, we flag that
		//column as not to be white-space normalized
		boolean nonwhite = false;
    boolean waswhite = false;
		// Stops scanning once normalize is off.
		for (int offset = 0; offset < contents.length() && column.normalize; offset++) {
			char c = contents.charAt(offset);
			waswhite = nonwhite;
			nonwhite = " \t\r\n\f".indexOf(c) > -1;
			if (waswhite && nonwhite) column.normalize = false;
		}
		
    //there's potential that this column contains numbers, and any combination of allowable
		//chars we notice along the way ends up on a correctly managed list
		int digits = 0;
		int signs = 0;
		int commas = 0;
		int dots = 0;
		int floats = 0;
		for (int offset = 0; offset < contents.length(); offset++) {
			char c = contents.charAt(offset);

			if (c >= '0' && c <= '9') {
				digits++;
			} else if ((c == '-' || c == '+') && (offset == 0 || offset == contents.length()-1)) {
				signs++;
			} else if (column.drops != null && column.drops.indexOf(c) > -1) {
				//have seen it before, must be ok to drop
			} else if (NUMBER_DROP_CHARS.indexOf(c) > -1) {
				//there are some characters we assume we can drop safely
				if (column.drops == null) column.drops = Character.toString(c);
				else column.drops += c;
			} else if (c == ',') {
				commas++;
			} else if (c == '.') {
				dots++;
			} else if (c == 'e' || c == 'E' || c == 'l' || c == 'L') {
				floats++;
			} else {
				column.type = COLUMNTYPE.STRING;
				return;
			}
		}
		
    //only if we see no more than a few of these itty bitty things do we declare a [number]
		if (digits > 0 && (dots <= 1 || commas <= 1) && signs <= 1 && floats <= 1) {
			column.type = COLUMNTYPE.NUMBER;
		} else


    { column.type = COLUMNTYPE.STRING; }
	}

	/**
	 * Exactly two values matching a pair at the same index, e.g. {Y, N} gives [Y, N]. Matching is
	 * case-sensitive, so {Y, n} is not boolean.
	 */
	private static String[] isBoolean(Set<String> values) {
		if (values == null || values.size() != 2) return null;
		
		for (int guess = 0; guess < Trues.length; guess++) {
			if (values.contains(Trues[guess]) && values.contains(Falses[guess])) {
				return new String[] { Trues[guess], Falses[guess] };
			}
		}

		return null;
	}
	private static String Trues[] = { "T", "t", "Y", "y", "TRUE", "True", "true", "YES", "Yes", "yes", ".T.", ".Y.", "1" };
	private static String Falses[] = { "F", "f", "N", "n", "FALSE", "False", "false", "NO", "No", "no", ".F.", ".N.", "0" };

	/**
	 * Needs at least 3 values, at least 50 rows, and no more distinct values than the square root
	 * of the row count, e.g. 100 rows allow at most 10. Every value must be uppercase letters or
	 * digits.
	 */
	private static boolean isEnum(int rows, Set<String> values) {
		if (values == null || values.size() < 3) return false;
		
		if (rows < 50) return false;
		if (values.size() > Math.sqrt(rows)) return false;
		for (String v : values) {
			if (!isAlphaNum(v)) {
				return false;
			}
		}
		return true;
	}
	
	private static boolean isAlphaNum(String s) {
		if (s == null || s.length() == 0) return false;
		
		for (int i = 0; i < s.length(); i++) {
			// Only 0-9 and A-Z pass, so lowercase letters reject the value.
			if (s.charAt(i) < '0' || (s.charAt(i) > '9' && s.charAt(i) < 'A') || s.charAt(i) > 'Z') {
				return false;
			}
		}
		return true;
	}
}

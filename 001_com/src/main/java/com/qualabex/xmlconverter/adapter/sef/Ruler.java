package com.qualabex.xmlconverter.adapter.sef;

import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Constraint;
import com.qualabex.xmlconverter.meta.ConstraintType;
import com.qualabex.xmlconverter.meta.SimpleAddress;
import com.qualabex.xmlconverter.platform.SeekingStringReader;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The syntax rules of a segment or composite, as an SEF file writes them after the items of the
 * entry: "+P0203C0405" holds the rules P0203 and C0405.
 *
 * <p>A rule is its type, one of the codes of ConstraintType ("NOPRECLFQ"), or 'D' followed by
 * such a code or by the digit of the type (0 to 8), and then the positions it ties together:</p>
 * <ul>
 * <li>two digits per position: "P0203";</li>
 * <li>in angle brackets, with an optional component: "P&lt;03,04.2&gt;";</li>
 * <li>in parentheses, each position followed by one letter: "P(03a,04a)".</li>
 * </ul>
 * <p>Rules may follow each other directly or be separated by ';', '+' or blanks. Not used (N)
 * and all required (Q) take one position or more, the other types two or more.</p>
 *
 * <p>The text form, {@link #toString()}, is the intra-segment validation that Constraints reads:
 * the rules separated by ';'.</p>
 */
public class Ruler {

	//////////
	// Fields
	//////////

	private final List<Constraint> m_constraints = new ArrayList<Constraint>();

	/////////
	// Ctors
	/////////

	private Ruler() {
	}

	/*
	 * Operations
	 */

	/**
	 * Parses the rules of a fragment.
	 * @param rule the fragment, read from its start to its end
	 * @param context the segment or composite the rules belong to, for the error messages
	 * @param ruler the Ruler to add the rules to, or null for a new one
	 * @return the Ruler holding the rules
	 * @throws IOException (a SEFParserException) if the fragment is not made of rules
	 */
	public static Ruler parse(SeekingStringReader rule, String context, Ruler ruler)
			throws IOException {
		if (ruler == null)
			ruler = new Ruler();
		int c;
		while ((c = rule.read()) != -1) {
			if (c == ';' || c == '+' || c == ' ')
				continue;
			int start = rule.seek() - 1;
			char code = (char)c;
			if (code == 'D') {
				c = rule.read();
				if (c == -1)
					throw error(rule, context, start);
				code = (char)c;
			} else if (code >= '0' && code <= '9') {
				// a digit names a type only after 'D'
				throw error(rule, context, start);
			}
			ConstraintType type = ConstraintType.lookup(code);
			if (type == null)
				throw error(rule, context, start);

			List<Address> addresses = new ArrayList<Address>();
			c = rule.read();
			if (c == '(' || c == '<')
				readList(rule, context, c == '(' ? ')' : '>', addresses);
			else {
				if (c != -1)
					rule.backup();
				readPairs(rule, context, addresses);
			}
			int least = (type == ConstraintType.NOT_USED || type == ConstraintType.REQUIRED) ? 1 : 2;
			if (addresses.size() < least)
				throw new SEFParserException(Translate.format("sef.rule!2", context,
						rule.toString(), String.valueOf(type.code())));
			ruler.m_constraints.add(
					new Constraint(type, addresses.toArray(new Address[addresses.size()])));
		}
		return ruler;
	}

	/**
	 * Reads positions of two digits each, up to the first character that is no digit.
	 */
	private static void readPairs(SeekingStringReader rule, String context, List<Address> addresses)
			throws IOException {
		int c;
		while ((c = rule.read()) >= '0' && c <= '9') {
			int start = rule.seek() - 1;
			int c2 = rule.read();
			if (c2 < '0' || c2 > '9')
				throw error(rule, context, start);
			int pos = (c - '0') * 10 + c2 - '0';
			if (pos == 0)
				throw error(rule, context, start);
			addresses.add(new SimpleAddress(pos));
		}
		if (c != -1)
			rule.backup();
	}

	/**
	 * Reads the comma-separated positions "pos[.sub]" up to the closing character; after '(' each
	 * position is followed by one letter.
	 */
	private static void readList(SeekingStringReader rule, String context, char close,
			List<Address> addresses) throws IOException {
		for (;;) {
			int start = rule.seek();
			int pos = readNumber(rule);
			int sub = 0;
			int c = rule.read();
			if (c == '.') {
				sub = readNumber(rule);
				if (sub <= 0)
					throw error(rule, context, start);
				c = rule.read();
			}
			if (pos <= 0)
				throw error(rule, context, start);
			if (close == ')') {
				if (!Character.isLetter(c))
					throw error(rule, context, start);
				c = rule.read();
			}
			while (c == ' ')
				c = rule.read();
			addresses.add(new SimpleAddress(pos, sub));
			if (c == close)
				return;
			if (c != ',')
				throw error(rule, context, start);
		}
	}

	/**
	 * Reads a decimal number after optional blanks; -1 if there is none.
	 */
	private static int readNumber(SeekingStringReader rule) throws IOException {
		int c;
		while ((c = rule.read()) == ' ') {
		}
		int value = -1;
		while (c >= '0' && c <= '9') {
			value = (value < 0 ? 0 : value * 10) + c - '0';
			c = rule.read();
		}
		if (c != -1)
			rule.backup();
		return value;
	}

	private static SEFParserException error(SeekingStringReader rule, String context, int start) {
		String text = rule.toString();
		return new SEFParserException(Translate.format("sef.rule!1", context, text,
				text.substring(Math.min(start, text.length()))));
	}

	/**
	 * Returns the rules separated by ';', each as its type code and its positions: two digits per
	 * position, or "&lt;pos.sub,...&gt;" when a position has a component or more than two digits.
	 * For example "P0203;C&lt;04.1,05&gt;".
	 */
	@Override
	public String toString() {
		StrBuilder sb = new StrBuilder();
		for (Constraint constraint : m_constraints) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append(constraint.getConstraintType().code());
			boolean pairs = true;
			for (int i = 0; i < constraint.getAddressCount(); i++) {
				Address a = constraint.getAddress(i);
				if (a.getSub() > 0 || a.getPos() > 99)
					pairs = false;
			}
			if (!pairs)
				sb.append('<');
			for (int i = 0; i < constraint.getAddressCount(); i++) {
				Address a = constraint.getAddress(i);
				if (pairs) {
					if (a.getPos() < 10)
						sb.append('0');
					sb.append(a.getPos());
				} else {
					if (i > 0)
						sb.append(',');
					sb.append(a.getPos());
					if (a.getSub() > 0)
						sb.append('.').append(a.getSub());
				}
			}
			if (!pairs)
				sb.append('>');
		}
		return sb.toString();
	}

} // end class Ruler

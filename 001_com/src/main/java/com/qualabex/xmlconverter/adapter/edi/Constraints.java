package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.cargo.CargoContext;
import com.qualabex.xmlconverter.adapter.edi.cargo.CargoSegment;
import com.qualabex.xmlconverter.adapter.edi.cargo.CargoTokenTree;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Constraint;
import com.qualabex.xmlconverter.meta.ConstraintType;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Iterator;

/**
 * <p>
 * Checks constraints within an EDIStream segment.&nbsp;
 * This is not really a class but a collection of static methods.&nbsp;
 * </p>
 */
public class Constraints {

	/**
	 * Does nothing when intra-segment checks are off or the segment has no validation string; an
	 * empty string is treated the same as null.
	 */
	public static void constraint(Segment sg) throws IOException {
		boolean doit = sg.getEDI().getCheckIntraSegmentConstraints();
		if (!doit)
			return;

		String isv = sg.getDialect().getRepositoryConnection().
				getSegmentCache().getValidation(sg.name());
		if ((isv == null) || (isv.length() == 0))
			return;

		process(isv, sg);
		return;
	}

	/**
	 * <p>
	 * Determine what types of tests are required and call the
	 * individual tests.</p>
	 *
	 * @param isv the intra-segment validation string
	 * @param sg the current segment
	 * @throws ConverterException if a test fails
	 */
	public static void process(String isv, Segment sg)
			throws ConverterException {
		// Each semicolon-separated item is parsed and checked on its own, in the order it appears
		// in the string.
		String[] vals = Str.splitAndPack(isv, ';');
		for (String val : vals) {
			Constraint constraint = parseOne(sg.getDialect(), val);
			switch (constraint.getConstraintType()) {
			case ONE_AND_ONLY_ONE:
				oneAndOnlyOne(sg, constraint, val);
				continue;
			case ALL_OR_NONE:
				allOrNone(sg, constraint, val);
				continue;
			case ONE_OR_MORE:
				oneOrMore(sg, constraint, val);
				continue;
			case ONE_OR_NONE:
				oneOrNone(sg, constraint, val);
				continue;
			case IF_FIRST_THEN_ALL:
				ifFirstThenAll(sg, constraint, val);
				continue;
			case IF_FIRST_THEN_AT_LEAST_ONE_MORE:
				ifFirstThenAtLeastOneMore(sg, constraint, val);
				continue;
			case IF_FIRST_THEN_NONE_OF_THE_OTHERS:
				ifFirstThenNoneOfTheOthers(sg, constraint, val);
				continue;
			case NOT_USED:
				notUsed(sg, constraint, val);
				continue;
			case REQUIRED:
				allRequired(sg, constraint, val);
				continue;
			default:
				// Reached only for a type that ConstraintType.lookup accepts but no check here
				// handles.
				throw new InternalConverterError(
						"Unexpected intra-segment validation code \"" +
						constraint.getConstraintType().code() +
						"\" in \"" + val + "\" for " +
						sg.getDialect().getName() + " " +
						sg.getDialect().getExternalVersion() + " as part of " +
						sg.name() + "=" + isv);
			}
		}
	}

	/**
	 * <p>
	 * Parse one constraint from an intra-segment IS= validation string.&nbsp;
	 * There can be many of these separated by semicolons.&nbsp;
	 * </p>
	 *
	 * @param dialect the dialect that creates the addresses
	 * @param one the test from the set to be performed
	 * @return the parsed constraint
	 */
	public static Constraint parseOne(Dialect dialect, String one) {
		int edge = 0;

		// The first character is the type code. A leading 'D' means the second character is the
		// code, and a digit 0 to 8 there is an index into ConstraintType.list(). For example,
		// "D3..." uses list().charAt(3). The string needs at least one character, or two after a
		// 'D'.
		char type = one.charAt(edge++);
		if (type == 'D') {
			type = one.charAt(edge++);
			if (type >= '0' && type <= '8')
				type = ConstraintType.list().charAt(type - '0');
		}
		ConstraintType ct = ConstraintType.lookup(type);

		String[] list;
		// The '*' sentinel sends a string with nothing after its type code to chopByTwos, which
		// then yields no addresses.
		char next = edge < one.length() ? one.charAt(edge) : '*';
		switch (next) {
		// Bracket form: the last character of the whole string is dropped as the closing bracket,
		// and so is the last character of each item. For example, "P(03a,04a)" gives "03" and
		// "04".
		case '(':
			list = Str.splitTrim(
					one.substring(edge + 1, one.length() - 1), ',');
			for (int i = 0; i < list.length; i += 1)
				list[i] = list[i].substring(0, list[i].length() - 1);
			break;
		// Angle form: items are kept whole, so "P<03,04>" gives "03" and "04".
		case '<':
			list = Str.splitTrim(
					one.substring(edge + 1, one.length() - 1), ',');
			break;
		// Compact form: two characters per position, so "P0304" gives "03" and "04".
		default:
			list = chopByTwos(one, edge);
		}

		int slot = 0;
		Address[] addresses = new Address[list.length];
		for (String item : list) {
			int pos;
			int sub = 0;

			// A dot splits position and sub-position, so "03.2" gives pos 3 and sub 2; without a
			// dot, sub stays 0.
			int dot = item.indexOf('.');
			if (dot == -1)
				pos = Numbers.toInteger(item);
			else {
				pos = Numbers.toInteger(10, item, 0, dot);
				sub = Numbers.toInteger(item, dot + 1);
			}

			// Element 1, repeat 1 and tri 0 for every parsed address.
			addresses[slot++] = dialect.getDialectHelper().
					createAddress(pos, 1, sub, 1, 0);
		}

		return new Constraint(ct, addresses);
	}

	/**
	 * <p>
	 * Separate a list of 2-character items into an array of single items.</p>
	 *
	 * @param s the string to split
	 * @param start the position after the characters already assigned
	 * @return an array of strings
	 */
	static String[] chopByTwos(String s, int start) {
		// The remainder must have an even length. With an odd length the array is sized by
		// rounding down, and the last substring runs past the end and throws.
		String[] pair = new String[(s.length() - start)/2];
		int index = 0;
		while (start < s.length()) {
			pair[index++] = s.substring(start, start + 2);
			start += 2;
		}
		return pair;
	}

	/**
	 * <p>
	 * Returns the tag of a position (with an optional sub number) given
	 * the segment name, cut off at the first underscore after its start.&nbsp;
	 * The tag includes the segment and both positions but does not do
	 * element and repeat.&nbsp;
	 * </p>
	 *
	 * @param sg the current segment
	 * @param address the position, etc.
	 * @return the name that labels the position in text
	 */
	private static String getTag(Segment sg, Address address) {
		// The name is cut only at an underscore after its start, so "N1_2" becomes "N1", while a
		// leading underscore is kept.
		String name = sg.name();
		int under = name.indexOf('_');
		if (under > 0)
			name = name.substring(0, under);
		return sg.dialect().getDialectHelper().composeName(
				name, address.getPos(), address.getSub(), 0);
	}

	/**
	 * <p>
	 * Determine if a position is present, including checking
	 * for an empty composite.&nbsp;
	 * </p>
	 *
	 * @param sg the segment
	 * @param address the address
	 * @return whether the element is present
	 */
	static boolean isPresent(
			Segment sg, Address address) {
		// Any segment that is not a StandardSegment is cast to CargoSegment; any other type throws
		// ClassCastException.
		if (sg instanceof StandardSegment)
			return isPresentStandard((StandardSegment) sg, address);
		return isPresentCargo((CargoSegment) sg, address);
	}

	/**
	 * <p>
	 * {@code isPresent()} specialized for standard segments.</p>
	 *
	 * @param sg the standard segment
	 * @param address the position and more
	 * @return whether an element or composite is present
	 */
	static boolean isPresentStandard(StandardSegment sg, Address address) {
		/*
		 * If not a sub, assume we are looking at a composite.
		 * If there are any tokens at that position,
		 * we do not have to search any further.
		 */
		if ((address.getSub() == 0) &&
				(sg.getTokenTree().size(address.getPos()) > 0))
			return true;

		/*
		 * Otherwise look for a value at the exact address.
		 */
		return sg.getTokenValue(address) != null;
	}

	/**
	 * <p>
	 * {@code isPresent()} specialized for cargo segments.</p>
	 *
	 * @param sg the cargo segment
	 * @param address the position and more
	 * @return whether an element is present
	 */
	static boolean isPresentCargo(CargoSegment sg, Address address) {
		// An exact value wins first. With a sub-position nothing else counts. With sub 0, any
		// Token in the tree at the same position counts, and non-Token entries are skipped.
		if (sg.getTokenValue(address) != null)
			return true;

		if (address.getSub() > 0)
			return false;

		CargoTokenTree tt = (CargoTokenTree) sg.getTokenTree();
		Iterator<Object> i = tt.getIterator();
		while (i.hasNext()) {
			Object o = i.next();
			if (!(o instanceof Token))
				continue;
			Token t = (Token) o;
			if (t.getAddress().getPos() == address.getPos())
				return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Generate an intra-segment constraint error.&nbsp;
	 * This is similar to {@code error()} but it puts
	 * information similar to what can be found in a TR3.&nbsp;
	 * </p>
	 *
	 * @param sg the segment
	 * @param errorCode the error to generate
	 * @param constraint the constraint to enforce
	 * @param original the original validation token
	 * @param offenderIndex the index of the problem element
	 * @throws ConverterException on error
	 */
	static void error(Segment sg, int errorCode, Constraint constraint,
			String original, int offenderIndex) throws ConverterException {
		// The offender only picks the address used for the error context. The message always names
		// address 0 first, then lists the others.
		Address address = constraint.getAddress(offenderIndex);
		EDIContext context;
		if (sg instanceof StandardSegment)
			context = new StandardContext((StandardSegment) sg, address);
		else
			context = new CargoContext((CargoSegment) sg, address);

		String specifics;
		// A 'D' prefix selects EDIFACT rule text keyed by the first two characters, for example
		// "edi.val.D3". Otherwise X12 rule text is keyed by the first character.
		if (original.startsWith("D")) {
			specifics = Translate.format("edi.val." + original.substring(0, 2));
			specifics = Translate.format("edi.val.rule",
					"EDIFACT", original, specifics, null, null);
		} else {
			specifics = Translate.format("edi.val." + original.substring(0, 1));
			specifics = Translate.format("edi.val.rule",
					"X12", original, specifics, null, null);
		}

		StrBuilder sb = new StrBuilder();
		// Starts at 1 because address 0 is passed separately as the lead tag.
		for (int i = 1; i < constraint.getAddressCount(); i += 1) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(getTag(sg, constraint.getAddress(i)));
		}

		sg.getEDI().error(errorCode, "621", "10", context,
				getTag(sg, constraint.getAddress(0)), sb.toString(), specifics);
	}

	/**
	 * <p>
	 * Ensure one and only one of the elements is present.</p>
	 *
	 * @param sg the segment
	 * @param constraint the constraint to enforce
	 * @param original the original validation token
	 * @throws ConverterException on error
	 */
	static void oneAndOnlyOne(Segment sg, Constraint constraint, String original)
			throws ConverterException {
		// Reports the second present address, or address 0 when none is present.
		boolean found = false;
		for (int i = 0; i < constraint.getAddressCount(); i += 1) {
			if (isPresent(sg, constraint.getAddress(i))) {
				if (found) {
					error(sg, 106, constraint, original, i);
					return;
				}
				found = true;
			}
		}
		if (!found)
			error(sg, 106, constraint, original, 0);
	}

	/**
	 * <p>
	 * Ensure either all of the elements are present or none of them are.</p>
	 *
	 * @param sg the segment
	 * @param constraint the constraint to enforce
	 * @param original the original validation token
	 * @throws ConverterException on error
	 */
	static void allOrNone(Segment sg, Constraint constraint, String original)
			throws ConverterException {
		// Gap holds the index of the first missing address. Present then missing reports the
		// missing one; missing then present reports the first gap. For example, [yes, no] reports
		// 1 and [no, yes] reports 0.
		boolean foundSomething = false;
		int gap = -1;

		for (int i = 0; i < constraint.getAddressCount(); i += 1) {
			if (isPresent(sg, constraint.getAddress(i))) {
				if (gap >= 0) {
					error(sg, 107, constraint, original, gap);
					return;
				}
				foundSomething = true;
			} else {
				if (foundSomething) {
					error(sg, 107, constraint, original, i);
					return;
				}
				if (gap == -1)
					gap = i;
			}
		}
	}

	/**
	 * <p>
	 * Ensure at least one of the elements is present.</p>
	 *
	 * @param sg the segment
	 * @param constraint the constraint to enforce
	 * @param original the original validation token
	 * @throws ConverterException on error
	 */
	static void oneOrMore(Segment sg, Constraint constraint, String original)
			throws ConverterException {
		for (int i = 0; i < constraint.getAddressCount(); i += 1) {
			if (isPresent(sg, constraint.getAddress(i)))
				return;
		}
		// When nothing is present, address 0 is reported.
		error(sg, 108, constraint, original, 0);
	}

	/**
	 * <p>
	 * Ensure no more than one element is present.</p>
	 *
	 * @param sg the segment
	 * @param constraint the constraint to enforce
	 * @param original the original validation token
	 * @throws ConverterException on error
	 */
	static void oneOrNone(Segment sg, Constraint constraint, String original)
			throws ConverterException {
		// Reports the second present address; having none present is allowed.
		boolean found = false;
		for (int i = 0; i < constraint.getAddressCount(); i += 1) {
			if (isPresent(sg, constraint.getAddress(i))) {
				if (found) {
					error(sg, 109, constraint, original, i);
					return;
				}
				found = true;
			}
		}
	}

	/**
	 * <p>
	 * If the first element is present, then all the others must be present too.</p>
	 *
	 * @param sg the segment
	 * @param constraint the constraint to enforce
	 * @param original the original validation token
	 * @throws ConverterException on error
	 */
	static void ifFirstThenAll(
			Segment sg, Constraint constraint, String original)
					throws ConverterException {
		// When the first address is absent, the rule does not apply.
		if (!isPresent(sg, constraint.getAddress(0))) // element missing
			return;
		for (int i = 1; i < constraint.getAddressCount(); i += 1) {
			if (!isPresent(sg, constraint.getAddress(i))) {
				// Code 110 is used when there are exactly two addresses, 111 otherwise; the first
				// missing address is reported.
				error(sg, constraint.getAddressCount() == 2 ? 110 : 111,
						constraint, original, i);
				return;
			}
		}
	}

	/**
	 * <p>
	 * If the first element is present, one of the others must be present
	 * (the second if there are only two).</p>
	 *
	 * @param sg the segment
	 * @param constraint the constraint to enforce
	 * @param original the original validation token
	 * @throws ConverterException on error
	 */
	static void ifFirstThenAtLeastOneMore(
			Segment sg, Constraint constraint, String original)
					throws ConverterException {
		if (!isPresent(sg, constraint.getAddress(0))) // element missing
			return;
		// With fewer than two addresses there is nothing to require.
		if (constraint.getAddressCount() < 2) // really unexpected
			return;

		for (int i = 1; i < constraint.getAddressCount(); i += 1) {
			if (isPresent(sg, constraint.getAddress(i)))
				return;
		}
		// Always reports address 1, whichever of the others were checked.
		error(sg, constraint.getAddressCount() == 2 ? 110 : 112,
				constraint, original, 1);
	}

	/**
	 * <p>
	 * If the first element is present, then none of the others can be
	 * present (regardless of how many others there are).</p>
	 *
	 * @param sg the segment
	 * @param constraint the constraint to enforce
	 * @param original the original validation token
	 * @throws ConverterException on error
	 */
	static void ifFirstThenNoneOfTheOthers(
			Segment sg, Constraint constraint, String original)
					throws ConverterException {
		if (!isPresent(sg, constraint.getAddress(0))) // element missing
			return;
		for (int i = 1; i < constraint.getAddressCount(); i += 1) {
			if (isPresent(sg, constraint.getAddress(i))) {
				// Code 113 is used when there are exactly two addresses, 114 otherwise; the first
				// present other address is reported.
				error(sg, constraint.getAddressCount() == 2 ? 113 : 114,
						constraint, original, i);
				return;
			}
		}
	}

	/**
	 * <p>
	 * None of the elements can be present.</p>
	 *
	 * @param sg the segment
	 * @param constraint the constraint to enforce
	 * @param original the original validation token
	 * @throws ConverterException on error
	 */
	static void notUsed(Segment sg, Constraint constraint, String original)
			throws ConverterException {
		// Reports the first present address.
		for (int i = 0; i < constraint.getAddressCount(); i += 1) {
			if (isPresent(sg, constraint.getAddress(i))) {
				error(sg, 221, constraint, original, i);
				return;
			}
		}
	}

	/**
	 * <p>
	 * All of the elements must be present.</p>
	 *
	 * @param sg the segment
	 * @param constraint the constraint to enforce
	 * @param original the original validation token
	 * @throws ConverterException on error
	 */
	static void allRequired(Segment sg, Constraint constraint, String original)
			throws ConverterException {
		// Reports the first missing address.
		for (int i = 0; i < constraint.getAddressCount(); i += 1) {
			if (!isPresent(sg, constraint.getAddress(i))) {
				error(sg, 222, constraint, original, i);
				return;
			}
		}
	}
}

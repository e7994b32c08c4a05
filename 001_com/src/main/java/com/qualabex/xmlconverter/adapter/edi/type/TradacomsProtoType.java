/*
 * Normalises TRADACOMS numeric values between the XML form, which has an explicit decimal point
 * and sign, and the EDI form, where the decimal point is implied by the runtype scale. doNumber
 * trims whitespace and one leading sign, then splits the digits into an integer part and a
 * fraction part. Going to EDI, it joins the two parts with the fraction padded to exactly the
 * scale. Going to XML, it splits the last scale digits off as the fraction and strips redundant
 * zeros. Malformed input is reported through edi.error and handed back unchanged.
 */
package com.qualabex.xmlconverter.adapter.edi.type;

import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
    Base class for TRADACOMS elements.
**/

public abstract class TradacomsProtoType
extends ProtoType {
	
	protected String doNumber(EDI edi, EDIContext context, boolean toEDI, String raw, Runtype rt)
	throws ConverterException {
		raw = (raw == null) ? "" : raw;
		int maxlength = rt.maximum();
		int decimals = rt.scale();
		boolean negative = false;
		int left = 0;
		int edge = raw.length();
		// Strips spaces, tabs and line breaks from both ends by moving the left and edge indices
		// inward, so the string is never copied.
		for (;left < edge && " \t\r\n".indexOf(raw.charAt(left)) != -1; left++);
		for (;left < edge && " \t\r\n".indexOf(raw.charAt(edge - 1)) != -1; edge--);
		// A leading '+' is skipped in either direction.
		if (left < edge && raw.charAt(left) == '+') {
			left++;
		} else if (left < edge && raw.charAt(left) == '-') {
			negative = true;
			left++;
		}
		StrBuilder sbInteger = new StrBuilder(maxlength);
		StrBuilder sbFraction = new StrBuilder(maxlength);
		// In the XML-to-EDI direction, the dialect's decimal symbol, a comma or a dot can each act
		// as the separator. A second separator or any other non-digit reports error 32 with a
		// 1-based position, because left has already been advanced, and returns raw as it was.
		if (toEDI) {
			char c;
			boolean fraction = false;
			int punct = edi.getSymbol().charDecimal();
			while (left < edge) {
				c = raw.charAt(left++);
				if (c == punct || c == ',' || c == '.') {
					if (fraction) {
						edi.error(32, context, raw,
							"" + c,
							"" + left,
							"" + raw.length());
						return raw;
					}
					fraction = true;
					continue;
				}
				if (c >= '0' && c <= '9') {
					if (fraction) {
						sbFraction.append(c);
					} else if (sbInteger.length() > 0 || c != '0') {
						sbInteger.append(c);
					}
					continue;
				}
				edi.error(32, context, raw,
					"" + c,
					"" + left,
					"" + raw.length());
				return raw;
			}
			// drop trailing zeros of the fraction
			while (sbFraction.length() > 0 && sbFraction.charAt(sbFraction.length() - 1) == '0') {
				sbFraction.setLength(sbFraction.length() - 1);
			}
			// check maximum length of integer and fraction parts
			if (edi.getCheckLength()) {
				if (sbFraction.length() > decimals) {
					edi.error(89, context, "" + sbFraction.length(), "" + decimals);
				}
				// The integer part may use only the digits the scale leaves free. For example, a
				// maximum of 6 with a scale of 2 allows 4 integer digits.
				if (sbInteger.length() > rt.maximum() - decimals) {
					edi.error(90, context, "" + sbInteger.length(), "" + (rt.maximum() - decimals));
				}
			}
			// generate canonical representation
			if (sbInteger.length() == 0 && sbFraction.length() == 0 && decimals == 0 && raw.indexOf('0') != -1) {
				sbInteger.append('0');
			}
			if (negative) {
				sbInteger.insert(0, '-');
			}
			// pad out fraction size to exact scale and length
			while (sbFraction.length() < decimals) {
				sbFraction.append('0');
			}
			// The separator is dropped, so "12.5" at scale 2 becomes "12" plus "50", which gives
			// "1250". "-3" at scale 1 gives "-30".
			sbInteger.append(sbFraction);
			return sbInteger.toString();
		} else {
			// In the EDI-to-XML direction, only digits are accepted after the sign. The error
			// position is left plus one, because left has not yet been advanced here.
			while (left < edge) {
				char c = raw.charAt(left);
				if (c < '0' || c > '9') {
					edi.error(32, context, raw,
						"" + c,
						"" + (1 + left),
						"" + raw.length());
					return raw;
				}
				sbInteger.append(c);
				left++;
				maxlength--;
			}
			if (decimals > 0) { // pad out
				// Left-pads to at least scale plus 1 digits, so the integer part is never shorter
				// than one digit. For example, "5" at scale 2 becomes "005".
				while (sbInteger.length() < decimals + 1) {
					sbInteger.insert(0, '0');
				}
			}
			if (decimals > 0) {
				// Moves the last scale digits into the fraction. "1250" at scale 2 splits into
				// "12" and "50", which trims to "12.5". "005" splits into "0" and "05", which
				// gives "0.05".
				sbFraction.append(sbInteger.substring(sbInteger.length() - decimals));
				sbInteger.setLength(sbInteger.length() - decimals);
			}
			while (sbInteger.length() > 0 && sbInteger.charAt(0) == '0') {
				sbInteger.deleteCharAt(0);
			}
			while (sbFraction.length() > 0 && sbFraction.charAt(sbFraction.length() - 1) == '0') {
				sbFraction.setLength(sbFraction.length() - 1);
			}
			if (sbInteger.length() > 0) {
				if (sbFraction.length() > 0) {
					return (negative ? "-" : "")
						+ sbInteger.toString()
						+ "."
						+ sbFraction.toString();
				} else {
					return (negative ? "-" : "")
						+ sbInteger.toString();
				}
			} else if (sbFraction.length() > 0) {
				return ((negative) ? "-0." : "0.") + sbFraction.toString();
			} else {
				// Reached when every digit was zero or the input was empty.
				return "0";
			}
		}
	}
	
}

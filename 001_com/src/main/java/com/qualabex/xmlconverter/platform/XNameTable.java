/*
 * Maps raw names to stored replacement names and remembers each mapping in one synchronized map
 * shared by all its methods. internString stores a name unchanged, fixNCName escapes it into
 * NCName form, and fixEDIName recases and filters it. Each of them checks the map first, so
 * whichever method sees a name first decides what later calls return for it, and getNCName only
 * looks names up. Any result equal to a name reserved in the constructor's list gets an 'X'
 * appended.
 */
package com.qualabex.xmlconverter.platform;

import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class XNameTable
{
	private static final String Empty = "";

	private Map<String,String> m_unique = Collections.synchronizedMap(new HashMap<String,String>());
	/**
	 * Stays null when the list is null or holds only blank entries, and unreserve then changes
	 * nothing.
	 */
	private Set<String> m_reserved = null;

	public XNameTable(String reserved)
	{
		if (reserved == null) return;
		
		String[] r = Str.split(reserved, ',');
		for(String s : r)
		{
			// Each entry is trimmed, and blank ones are skipped.
			s = s.trim();
			if (s.length() == 0) continue;
			if (m_reserved == null) m_reserved = Collections.synchronizedSet(new HashSet<String>());
			m_reserved.add(s);
		}
	}
	
	private String unreserve(String name)
	{
		// For example, with "Order" reserved, "Order" becomes "OrderX".
		if (m_reserved != null && m_reserved.contains(name)) return name + 'X';
		return name;
	}

	public String internString(String name)
	{
		if (name == null) throw new NullPointerException("Cannot have a null name in a NameTable");
		// Empty names bypass the map and return the shared empty constant.
		if (name.length() == 0) return Empty;
		String unique = m_unique.get(name);
		if (unique == null)
		{
			unique = unreserve(name);
			m_unique.put(name,unique);
		}
		return unique;
	}

	public String internString(char[] buffer, int offset, int length)
	{
		if (buffer == null) throw new NullPointerException("Cannot have a null name in a NameTable");
		if (length == 0) return Empty;
		String name = new String(buffer, offset, length);
		String unique = m_unique.get(name);
		if (unique == null)
		{
			unique = unreserve(name);
			m_unique.put(name,unique);
		}
		return unique;
	}

	public String getNCName(String name)
	{
		if (name == null) throw new NullPointerException("Cannot have a null name in a NameTable");
		if (name.length() == 0) return Empty;
		// Returns null for a name that no method has stored yet.
		return m_unique.get(name);
	}

	public String getNCName(char[] buffer, int offset, int length)
	{
		if (buffer == null) throw new NullPointerException("Cannot have a null name in a NameTable");
		if (length == 0) return Empty;
		String name = new String(buffer, offset, length);
		return m_unique.get(name);
	}

	public String fixNCName(String ncname)
	{
		// A null or empty name is treated as "field" and cached under that key.
		if (ncname == null || ncname.length() == 0) ncname = "field";

		if (m_unique != null)
		{
			String find = m_unique.get(ncname);
			if (find != null) return find;
		}

		StrBuilder sb = new StrBuilder(100);

		if (ncname.length() > 3)
		{
			// Names longer than three characters that begin with "xml" in any case get "_xFFFF_"
			// ahead of the escaped text, since XML reserves names starting with xml.
			if ((ncname.charAt(0) == 'x' || ncname.charAt(0) == 'X') &&
				(ncname.charAt(1) == 'm' || ncname.charAt(1) == 'M') &&
				(ncname.charAt(2) == 'l' || ncname.charAt(2) == 'L'))
			{
				sb.append("_xFFFF_");
			}
		}

		for (int i = 0; i < ncname.length(); i++)
		{
			char c = ncname.charAt(i);
			if (c == ' ') c = '_';
			// A colon, an invalid first character other than '_', or an invalid later character
			// becomes "_x", four uppercase hex digits of the char and '_'. For example, ':' is
			// 0x3A and is written as "_x003A_". Spaces have already been turned into '_'.
			if ( (c == ':') || (i == 0 && c != '_' && !XMLChar.isNCNameStart(c)) || (i > 0 && !XMLChar.isNCName(c)))
			{
				char ch1 = "0123456789ABCDEF".charAt((c & 0xF000) >> 12);
				char ch2 = "0123456789ABCDEF".charAt((c & 0x0F00) >> 8);
				char ch3 = "0123456789ABCDEF".charAt((c & 0x00F0) >> 4);
				char ch4 = "0123456789ABCDEF".charAt((c & 0x000F));
				sb.append("_x");
				sb.append(ch1);
				sb.append(ch2);
				sb.append(ch3);
				sb.append(ch4);
				sb.append('_');
			}
			else sb.append(c);
		}
		
		String find = unreserve(sb.toString());
		// Cached under the original name, so the next call returns the stored result without
		// escaping again.
		if (m_unique != null) m_unique.put(ncname, find);
		return find;
	}

	public String fixNCName(char[] ncname, int offset, int length)
	{
		// Null or empty input is handled as the string "field".
		if (ncname == null || length == 0) return fixNCName("field");

		String name = null;
		if (m_unique != null)
		{
			// The slice must lie within the buffer; it is copied into a String so it can serve as
			// the map key.
			name = new String(ncname, offset, length);
			String find = m_unique.get(name);
			if (find != null) return find;
		}

		StrBuilder sb = new StrBuilder(100);

		if (length > 3)
		{
			if ((ncname[offset] == 'x' || ncname[offset] == 'X') &&
				(ncname[offset + 1] == 'm' || ncname[offset + 1] == 'M') &&
				(ncname[offset + 2] == 'l' || ncname[offset + 2] == 'L'))
			{
				sb.append("_xFFFF_");
			}
		}

		for (int i = 0; i < length; i++)
		{
			char c = ncname[offset + i];
			if (c == ' ') c = '_';
			if ( (c == ':') || (i == 0 && c != '_' && !XMLChar.isNCNameStart(c)) || (i > 0 && !XMLChar.isNCName(c)))
			{
				char ch1 = "0123456789ABCDEF".charAt((c & 0xF000) >> 12);
				char ch2 = "0123456789ABCDEF".charAt((c & 0x0F00) >> 8);
				char ch3 = "0123456789ABCDEF".charAt((c & 0x00F0) >> 4);
				char ch4 = "0123456789ABCDEF".charAt((c & 0x000F));
				sb.append("_x");
				sb.append(ch1);
				sb.append(ch2);
				sb.append(ch3);
				sb.append(ch4);
				sb.append('_');
			}
			else sb.append(c);
		}

		String find = unreserve(sb.toString());
		if (m_unique != null) m_unique.put(name, find);
		return find;
	}

	public String fixEDIName(String ediname)
	{	// rules: cap-first: 1st char or 1st char after '-'
		//        change '~'+caps back to uppercase
		//        remove invalid characters, ' etc
		//        append leading '_' if 1st char not Alpha
		if (ediname == null || ediname.length() == 0) return "field";

		if (m_unique != null)
		{
			String find = m_unique.get(ediname);
			if (find != null) return find;
		}

		char c = ediname.charAt(0);
		int z = ediname.length();
		StrBuilder sb = new StrBuilder();

		// The leading '_' depends only on the raw first character, so "'ab" still gets one
		// although the apostrophe is then dropped, giving "_AB".
		if (z > 3 && (c == 'x' || c == 'X') && (ediname.charAt(1) == 'm' || ediname.charAt(1) == 'M') && (ediname.charAt(2) == 'l' || ediname.charAt(2) == 'L'))
		{
			sb.append('_');
		}
		else if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_')
		{
			// a letter or '_' needs no leading '_'
		}
		else
		{
			sb.append('_');
		}

		// uc marks the start of a word, whose first letter is always upper-cased. Before any '-'
		// every letter is upper-cased; after one, the later letters of each word are lower-cased.
		// Digits, '_', '.' before a dash, '-' and dropped characters start a new word, while
		// apostrophes are dropped without doing so. For example, "po-number" gives "PO-Number" and
		// "1st" gives "_1ST".
		boolean uc = true;
		boolean dash = false;
		for (int i = 0; i < z; i++)
		{
			c = ediname.charAt(i);
			if (c >= 'A' && c <= 'Z')
			{
				if (!uc && dash) sb.append((char)(c - 'A' + 'a'));
				else sb.append(c);
				uc = false;
			}
			else if (c >= 'a' && c <= 'z')
			{
				if (!uc && dash) sb.append(c);
				else sb.append((char)(c - 'a' + 'A'));
				uc = false;
			}
			else if (c == '~' && i < z - 1 && ediname.charAt(i + 1) >= 'A' && ediname.charAt(i + 1) <= 'Z')
			{
				// The upper-case letter after '~' is emitted as is and skipped, and uc keeps its
				// value.
				i++;
				sb.append(ediname.charAt(i));
			}
			else if (c >= '0' && c <= '9')
			{
				sb.append(c);
				uc = true;
			}
			else if ((c == '_') || (c == '.' && !dash))
			{
				sb.append(c);
				uc = true;
			}
			else if (c == '-')
			{
				sb.append(c);
				uc = true;
				dash = true;
			}
			else if (c == '\'')
			{
				//skip
			}
			else
			{
				uc = true;
			}
		} //for

		String find = unreserve(sb.toString());
		if (m_unique != null) m_unique.put(ediname, find);
		return find;
	}
}

package com.qualabex.xmlconverter.adapter.edi.repos;

import com.qualabex.xmlconverter.adapter.edi.MapCode;
import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.sef.Ruler;
import com.qualabex.xmlconverter.adapter.sef.SEF;
import com.qualabex.xmlconverter.adapter.sef.SEFParserException;
import com.qualabex.xmlconverter.platform.SeekingStringReader;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.FileHelpers;
import com.qualabex.xmlconverter.utilities.SefHelpers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

/**
 * A user's extension of the EDI standards repository, read from an SEF file (the EDI adapter's
 * "user" parameter, or the one a Configuration sets for every conversion). Besides the code lists
 * and messages it defines, it carries the converter settings of its private section.
 *
 * An Extender is made once per SEF file and then only read, so conversions may share it.
 * Repository keys compare extenders by identity.
 *
 * <p>What is read from the SEF file:</p>
 * <ul>
 * <li>".STD first,flags": the SEF flags.</li>
 * <li>".SETS", ".SEGS", ".COMS", ".ELMS": the messages, segments, composites and elements, which
 * the caches of a repository connection with this extender take over those of the standard;
 * ".TEXT,SETS", ".TEXT,SEGS", ".TEXT,COMS" and ".TEXT,ELMS" lines "id,0,text" give their titles.
 * A message without a title takes the title of the ".INI" line (its sixth field).</li>
 * <li>".CODES": the code lists, with the code texts of the ".TEXT,ELMS" lines "id~code~...,0,text".
 * "..." stands for any other value. A list "%[A,B]" names codes beyond those of the standard; it
 * takes any other value as well, as if it held "...".</li>
 * <li>".MAPS" lines "tag=codeTag": the map codes.</li>
 * <li>In a private section (".PRIVATE vendor" up to ".PUBLIC"), the lines ".URL converter url",
 * ".FORMAT element format facets" (the format of an element, as the fourth field of its row),
 * ".RENAME old new" (a rename) and ".SUFFIX message loop [count]" (the loop "GROUP_n" or
 * "UNIQUE_n" of the message numbers its elements by iteration, up to count in a schema).</li>
 * </ul>
 */
public class Extender {

	//////////
	// Fields
	//////////

	private final String m_converterUrl;
	private final String m_sefFlags;
	private final Map<String, String> m_renameMap;
	private final Map<String, String[]> m_loopSuffixMap;
	private final Map<String, MapCode> m_mapCodesMap;
	private final Bag m_messages;
	private final Map<String, Bag> m_tables;
	private Bag m_segments;
	private Bag m_composites;
	private Bag m_elements;
	private Map<String, MessageDefinition> m_messageDefinitions;

	/////////
	// Ctors
	/////////

	private Extender(String converterUrl, String sefFlags, Map<String, String> renameMap,
			Map<String, String[]> loopSuffixMap, Map<String, MapCode> mapCodesMap, Bag messages,
			Map<String, Bag> tables) {
		m_converterUrl = converterUrl;
		m_sefFlags = sefFlags;
		m_renameMap = renameMap;
		m_loopSuffixMap = loopSuffixMap;
		m_mapCodesMap = mapCodesMap;
		m_messages = messages;
		m_tables = tables;
	}

	/*
	 * Operations
	 */

	/**
	 * Reads an SEF file.
	 * @param source the SEF file: its reader, else its byte stream, else its system id, which is
	 *            opened through the converters' resolver. Bytes are read as Windows-1252 unless
	 *            they start with a byte order mark.
	 * @throws SEFParserException if the file cannot be read, or a line of it is not understood
	 */
	public static Extender createExtender(StreamSource source) throws SEFParserException {
		String name = source.getSystemId();
		BufferedReader reader = null;
		InputStream opened = null;
		try {
			if (source.getReader() != null) {
				reader = new BufferedReader(source.getReader());
			} else {
				InputStream in = source.getInputStream();
				if (in == null) {
					in = opened = FileHelpers.getStaticResolver().createInputStream(name, null);
					if (in == null)
						throw new IOException(Translate.format("convImpl.SysIdNotFound", name));
				}
				in = new BufferedInputStream(in);
				Charset charset = SefHelpers.detectCharset(in);
				reader = new BufferedReader(new InputStreamReader(in,
						charset == null ? Charset.forName("windows-1252") : charset));
			}
			Builder builder = new Builder(name);
			String line;
			while ((line = reader.readLine()) != null)
				builder.line(line);
			return builder.build();
		} catch (SEFParserException e) {
			throw e;
		} catch (IOException e) {
			throw new SEFParserException(Translate.format("sef.read", name, e.getMessage()), e);
		} finally {
			FileHelpers.closeQuietly(opened);
		}
	}

	/**
	 * Returns the converter URL of the private section, whose parameters apply to the conversion
	 * before the caller's own, or null.
	 */
	public String getConverterUrl() {
		return m_converterUrl;
	}

	/**
	 * Returns the flags of the standard line as a comma-separated list, for example "ND", or null.
	 */
	public String getSEFFlags() {
		return m_sefFlags;
	}

	/**
	 * Returns the new element names by old name ("tag" or "message_tag"), or null.
	 */
	public Map<String, String> getRenameMap() {
		return m_renameMap;
	}

	/**
	 * Returns the loop name suffixes, by message id and by "message_tag", or null.
	 */
	public Map<String, String[]> getLoopSuffixMap() {
		return m_loopSuffixMap;
	}

	/**
	 * Returns the map codes by element name, or null.
	 */
	public Map<String, MapCode> getMapCodesMap() {
		return m_mapCodesMap;
	}

	/**
	 * Returns the titles of the messages the SEF file defines, by message id, or null.
	 */
	public Bag getMessages() {
		return m_messages;
	}

	/**
	 * Returns the code lists the SEF file defines, by code list code, or null.
	 */
	public Map<String, Bag> getTables() {
		return m_tables;
	}

	/**
	 * Returns the segments the SEF file defines, in the text form of SegmentDefinition, or null.
	 */
	public Bag getSegments() {
		return m_segments;
	}

	/**
	 * Returns the rows of the composites the SEF file defines, "code=step,step", or null.
	 */
	public Bag getComposites() {
		return m_composites;
	}

	/**
	 * Returns the rows of the elements the SEF file defines, "code=type,min,max,format,title",
	 * with the data type as the SEF file names it, and a row "code=*,,,,title" per composite; or
	 * null.
	 */
	public Bag getElements() {
		return m_elements;
	}

	/**
	 * Returns the structure the SEF file defines for a message, or null.
	 */
	public MessageDefinition getMessageDefinition(String message) {
		return m_messageDefinitions == null ? null : m_messageDefinitions.get(message);
	}

	/**
	 * Collects the lines of an SEF file and turns them into an Extender.
	 */
	private static final class Builder {

		/** The variation suffixes of the masks 1, 2 and 3 ("N1*2" is "N1-R"). */
		private static final String[] VARIATIONS = { "-A", "-R", "-UN" };

		private final String m_name;
		private int m_line;
		/** The open section, for example "SETS" or "TEXT,ELMS"; null before the first. */
		private String m_section;
		private boolean m_private;

		private String m_converterUrl;
		private String m_sefFlags;
		private String m_title;
		private final Map<String, String> m_renames = new HashMap<String, String>();
		private final Map<String, String[]> m_suffixes = new HashMap<String, String[]>();
		private final Map<String, String> m_formats = new HashMap<String, String>();
		private final Map<String, String> m_sets = new LinkedHashMap<String, String>();
		private final Map<String, String> m_segs = new LinkedHashMap<String, String>();
		private final Map<String, String> m_coms = new LinkedHashMap<String, String>();
		private final Map<String, String> m_elms = new LinkedHashMap<String, String>();
		private final Map<String, String> m_codes = new LinkedHashMap<String, String>();
		private final Map<String, String> m_maps = new LinkedHashMap<String, String>();
		/** The titles by section ("SETS", ...) and id. */
		private final Map<String, Map<String, String>> m_texts = new HashMap<String, Map<String, String>>();
		/** The code texts by element and code. */
		private final Map<String, Map<String, String>> m_codeTexts = new HashMap<String, Map<String, String>>();

		Builder(String name) {
			m_name = name;
		}

		void line(String line) throws SEFParserException {
			m_line++;
			if (m_line == 1 && line.length() > 0 && line.charAt(0) == '\uFEFF')
				line = line.substring(1);
			if (line.trim().length() == 0)
				return;
			if (line.charAt(0) == '.') {
				directive(line);
				return;
			}
			if (m_private || m_section == null)
				return;
			if (m_section.equals("INI")) {
				if (m_title == null) {
					String[] fields = Str.split(line, ',', 6);
					m_title = fields.length > 5 ? fields[5] : "";
				}
				return;
			}
			if (m_section.startsWith("TEXT,")) {
				String[] parts = Str.split(line, ',', 3);
				if (parts.length < 3 || !parts[1].equals("0"))
					return;
				String text = SEF.unescape(parts[2]);
				String[] key = Str.split(parts[0], '~');
				if (key.length > 1)
					texts(m_codeTexts, key[0]).put(SEF.unescape(key[1]), text);
				else
					texts(m_texts, m_section.substring(5)).put(parts[0], text);
				return;
			}
			int eq = line.indexOf('=');
			if (eq <= 0)
				return;
			String id = line.substring(0, eq);
			String value = line.substring(eq + 1);
			if (m_section.equals("SETS"))
				m_sets.put(id, value);
			else if (m_section.equals("SEGS"))
				m_segs.put(id, value);
			else if (m_section.equals("COMS"))
				m_coms.put(id, value);
			else if (m_section.equals("ELMS"))
				m_elms.put(id, value);
			else if (m_section.equals("CODES"))
				m_codes.put(id, value);
			else if (m_section.equals("MAPS"))
				m_maps.put(id, value);
		}

		private void directive(String line) throws SEFParserException {
			int space = line.indexOf(' ');
			String head = space < 0 ? line.substring(1) : line.substring(1, space);
			String args = space < 0 ? "" : line.substring(space + 1);
			if (m_private) {
				if (head.equals("PUBLIC")) {
					m_private = false;
					m_section = null;
				} else if (head.equals("URL")) {
					m_converterUrl = args.trim();
				} else if (head.equals("FORMAT")) {
					// the format runs from the second blank on: ".FORMAT COL1  drop=..." has an
					// empty format and the facet drop
					int blank = args.indexOf(' ');
					m_formats.put(blank < 0 ? args : args.substring(0, blank),
							blank < 0 ? "" : args.substring(blank + 1));
				} else if (head.equals("RENAME")) {
					String[] words = args.trim().split(" +");
					if (words.length != 2)
						throw syntax(line);
					m_renames.put(words[0], words[1]);
				} else if (head.equals("SUFFIX")) {
					String[] words = args.trim().split(" +");
					if (words.length < 2 || words.length > 3)
						throw syntax(line);
					m_suffixes.put(words[0] + '_' + words[1], words);
					// by message id, the loops it numbers
					String[] loops = m_suffixes.get(words[0]);
					List<String> list = new ArrayList<String>();
					if (loops != null) {
						for (String loop : loops)
							list.add(loop);
					}
					list.add(words[1]);
					m_suffixes.put(words[0], list.toArray(new String[list.size()]));
				}
				return;
			}
			if (head.equals("PRIVATE")) {
				m_private = true;
				m_section = null;
				return;
			}
			if (head.equals("STD")) {
				int comma = args.indexOf(',');
				String flags = comma < 0 ? "" : args.substring(comma + 1).trim();
				m_sefFlags = flags.length() == 0 ? null : flags;
			}
			m_section = head;
		}

		private SEFParserException syntax(String line) {
			return new SEFParserException(Translate.format("sef.line", m_name,
					Integer.toString(m_line), Translate.format("sef.syntax", line)));
		}

		private static Map<String, String> texts(Map<String, Map<String, String>> texts, String key) {
			Map<String, String> map = texts.get(key);
			if (map == null) {
				map = new HashMap<String, String>();
				texts.put(key, map);
			}
			return map;
		}

		private String text(String section, String id) {
			Map<String, String> map = m_texts.get(section);
			String text = map == null ? null : map.get(id);
			return text == null ? "" : text;
		}

		Extender build() throws SEFParserException {
			Bag messages = null;
			Map<String, MessageDefinition> definitions = null;
			if (!m_sets.isEmpty()) {
				messages = new Bag();
				definitions = new HashMap<String, MessageDefinition>();
				for (Map.Entry<String, String> set : m_sets.entrySet()) {
					String id = set.getKey();
					Bag loops = new Bag();
					loops.put("$S0", steps(parse(id, set.getValue()).items, loops, new int[4]));
					definitions.put(id, new MessageDefinition(id, loops));
					String title = text("SETS", id);
					messages.put(id, title.length() == 0 && m_title != null ? m_title : title);
				}
			}

			Bag segments = null;
			if (!m_segs.isEmpty()) {
				segments = new Bag();
				for (Map.Entry<String, String> seg : m_segs.entrySet())
					segment(seg.getKey(), seg.getValue(), segments);
			}

			Bag elements = null;
			if (!m_elms.isEmpty() || !m_coms.isEmpty())
				elements = new Bag();
			for (Map.Entry<String, String> elm : m_elms.entrySet()) {
				String id = elm.getKey();
				String[] fields = Str.split(elm.getValue(), ',', 3);
				String format = m_formats.get(id);
				elements.put(id, fields[0] + ',' + (fields.length > 1 ? fields[1] : "") + ','
						+ (fields.length > 2 && fields[2].length() > 0 ? fields[2] : "*") + ','
						+ (format == null ? "" : format) + ',' + text("ELMS", id));
			}
			Bag composites = null;
			if (!m_coms.isEmpty()) {
				composites = new Bag();
				for (Map.Entry<String, String> com : m_coms.entrySet()) {
					String id = com.getKey();
					SEF.Entry entry = parse(id, com.getValue());
					composites.put(id, join(elementSteps(entry.items, null)));
					rules(id, entry.rules);
					elements.put(id, "*,,,," + text("COMS", id));
				}
			}

			Map<String, Bag> tables = null;
			if (!m_codes.isEmpty()) {
				tables = new HashMap<String, Bag>();
				for (Map.Entry<String, String> codes : m_codes.entrySet())
					tables.put(codes.getKey(), codes(codes.getKey(), codes.getValue()));
			}

			Map<String, MapCode> mapCodes = null;
			if (!m_maps.isEmpty()) {
				mapCodes = new HashMap<String, MapCode>();
				for (Map.Entry<String, String> map : m_maps.entrySet())
					mapCodes.put(map.getKey(), mapCode(map.getKey(), map.getValue().trim()));
			}

			Extender extender = new Extender(m_converterUrl, m_sefFlags,
					m_renames.isEmpty() ? null : m_renames,
					m_suffixes.isEmpty() ? null : m_suffixes, mapCodes, messages, tables);
			extender.m_segments = segments;
			extender.m_composites = composites;
			extender.m_elements = elements;
			extender.m_messageDefinitions = definitions;
			return extender;
		}

		private SEF.Entry parse(String id, String value) throws SEFParserException {
			try {
				return SEF.parseEntry(value);
			} catch (SEFParserException e) {
				throw new SEFParserException(Translate.format("sef.id", m_name, id, e.getMessage()), e);
			}
		}

		/*
		 * Messages: the text form of MessageDefinition, "$S0=ST!1,BEG!1,$S1?200,SE!1" and a row
		 * per loop.
		 */

		/**
		 * Returns the steps of items, adding a row per loop to loops. Tables are not kept apart.
		 * @param counters the last loop number of each loop type ($S, $U, $L, $M)
		 */
		private String steps(List<SEF.Item> items, Bag loops, int[] counters) {
			StrBuilder sb = new StrBuilder();
			for (SEF.Item item : items) {
				String step;
				if (item.kind == '^')
					step = steps(item.items, loops, counters);
				else if (item.kind == '[')
					step = segmentStep(item, false);
				else
					step = loopStep(item, loops, counters);
				if (step.length() == 0)
					continue;
				if (sb.length() > 0)
					sb.append(',');
				sb.append(step);
			}
			return sb.toString();
		}

		/**
		 * "[.#N1|N2&lt;clause&gt;,M,&gt;1]" becomes ".#N1|N2?0[clause]". The trigger of a loop
		 * without marker is required and leaves its user attribute to the loop.
		 */
		private String segmentStep(SEF.Item ref, boolean trigger) {
			String designator = ref.id;
			String clause = null;
			int lt = designator.indexOf('<');
			if (lt >= 0) {
				int gt = designator.indexOf('>', lt);
				clause = designator.substring(lt + 1, gt);
				designator = designator.substring(0, lt) + designator.substring(gt + 1);
			}
			StrBuilder sb = new StrBuilder();
			if (!trigger)
				sb.append(usage(ref.usage, ".!-&"));
			if (ref.usage.indexOf('#') >= 0)
				sb.append('#');
			String[] names = Str.split(designator, '|');
			for (int i = 0; i < names.length; i++) {
				if (i > 0)
					sb.append('|');
				sb.append(name(names[i]));
			}
			sb.append(trigger || "M".equals(ref.req) ? '!' : '?');
			sb.append(count(ref.max));
			if (clause != null)
				sb.append('[').append(clause).append(']');
			return sb.toString();
		}

		/**
		 * Adds the row of a loop and returns its step "$S1!200"N1|Name"". A loop without marker
		 * "|M|" takes its requirement and user attribute from its trigger, the first segment.
		 */
		private String loopStep(SEF.Item group, Bag loops, int[] counters) {
			if (group.items.isEmpty())
				return "";
			int type = group.type == null ? 0 : Math.min(group.type.length(), 3);
			String loopId = "$" + "SULM".charAt(type) + (++counters[type]);
			SEF.Item first = group.items.get(0);
			boolean required;
			String usage;
			String steps;
			if (group.req == null && first.kind == '[') {
				required = "M".equals(first.req);
				usage = first.usage;
				String rest = steps(group.items.subList(1, group.items.size()), loops, counters);
				steps = segmentStep(first, true) + (rest.length() == 0 ? "" : "," + rest);
			} else {
				required = "M".equals(group.req);
				usage = group.usage;
				steps = steps(group.items, loops, counters);
			}
			loops.put(loopId, steps);
			StrBuilder sb = new StrBuilder(usage(usage, ".!-&$"));
			sb.append(loopId).append(required ? '!' : '?').append(count(group.max));
			String name = (group.id == null ? "" : group.id) + (group.name == null ? "" : '|' + group.name);
			if (name.length() > 0)
				sb.append('"').append(name.replace(',', ';').replace('"', '\'')).append('"');
			return sb.toString();
		}

		/**
		 * Returns the first user attribute of usage that is one of chars, as text.
		 */
		private static String usage(String usage, String chars) {
			for (int i = 0; i < usage.length(); i++) {
				if (chars.indexOf(usage.charAt(i)) >= 0)
					return usage.substring(i, i + 1);
			}
			return "";
		}

		/**
		 * A count as a step writes it: "&gt;1" (any number) is 0, none is 1.
		 */
		private static int count(String max) {
			if (max == null || max.length() == 0)
				return 1;
			if (max.startsWith(">"))
				return 0;
			return Str.countDigits(max) == max.length() ? Integer.parseInt(max) : 1;
		}

		/**
		 * Drops the position "@010" of a name and turns its mask "*1", "*2" or "*3" into the
		 * variation suffix "-A", "-R" or "-UN"; other masks are dropped.
		 */
		private static String name(String name) {
			int at = name.indexOf('@');
			if (at > 0)
				name = name.substring(0, at);
			int star = name.indexOf('*');
			if (star > 0) {
				int mask = Str.countDigits(name.substring(star + 1)) == name.length() - star - 1
						? Integer.parseInt("0" + name.substring(star + 1)) : 0;
				name = name.substring(0, star) + (mask >= 1 && mask <= 3 ? VARIATIONS[mask - 1] : "");
			}
			return name;
		}

		/*
		 * Segments and composites: the steps of Runtype, "[repeat][usage](!|?)code[:subset:]".
		 */

		/**
		 * Adds the rows of a segment: its long name, steps and validation, and those of the
		 * variations its masks define. The references marked '~' belong to variations only; the
		 * mask of a variation marks its references with '+'.
		 */
		private void segment(String id, String value, Bag segments) throws SEFParserException {
			SEF.Entry entry = parse(id, value);
			List<SEF.Item> refs = new ArrayList<SEF.Item>();
			flatten(entry.items, refs);
			String title = text("SEGS", id);
			List<SEF.Item> base = new ArrayList<SEF.Item>();
			for (SEF.Item ref : refs) {
				if (ref.usage.indexOf('~') < 0)
					base.add(ref);
			}
			segments.put(id, title);
			segments.put(id + ".steps", join(elementSteps(base, null)));
			String validation = rules(id, entry.rules);
			if (validation.length() > 0)
				segments.put(id + ".val", validation);
			for (int k = 0; k < entry.masks.size() && k < VARIATIONS.length; k++) {
				String mask = entry.masks.get(k);
				if (mask.indexOf('+') < 0)
					continue;
				List<SEF.Item> variation = new ArrayList<SEF.Item>();
				for (int i = 0; i < mask.length() && i < refs.size(); i++) {
					if (mask.charAt(i) == '+')
						variation.add(refs.get(i));
				}
				segments.put(id + VARIATIONS[k], title);
				segments.put(id + VARIATIONS[k] + ".steps", join(elementSteps(variation, null)));
			}
		}

		private static void flatten(List<SEF.Item> items, List<SEF.Item> refs) {
			for (SEF.Item item : items) {
				if (item.kind == '[')
					refs.add(item);
				else
					flatten(item.items, refs);
			}
		}

		/**
		 * Returns the steps of references; those in a group "{3[...]}" are repeated items.
		 */
		private List<String> elementSteps(List<SEF.Item> items, String repeat) {
			List<String> steps = new ArrayList<String>();
			for (SEF.Item item : items) {
				if (item.kind == '[')
					steps.add(elementStep(item, repeat));
				else
					steps.addAll(elementSteps(item.items, item.kind == '{' ? item.max : repeat));
			}
			return steps;
		}

		/**
		 * "[.353(:00|01:),M,&gt;1]" becomes "*n!353:00|01:".
		 */
		private static String elementStep(SEF.Item ref, String repeat) {
			String designator = ref.id;
			String subset = null;
			int open = designator.indexOf("(:");
			if (open >= 0) {
				int close = designator.indexOf(":)", open + 2);
				if (close < 0)
					close = designator.length();
				subset = designator.substring(open + 2, close);
				designator = designator.substring(0, open)
						+ (close + 2 <= designator.length() ? designator.substring(close + 2) : "");
			}
			StrBuilder sb = new StrBuilder();
			int count = count(repeat != null ? repeat : ref.max);
			if (count == 0)
				sb.append('*');
			else if (count > 1)
				sb.append(count);
			String usage = usage(ref.usage, ".!$-&");
			if (usage.length() > 0)
				sb.append(usage.equals(".") ? 'n' : usage.equals("!") ? 'r' : 's');
			sb.append("M".equals(ref.req) ? '!' : '?');
			sb.append(name(designator));
			if (subset != null)
				sb.append(':').append(subset).append(':');
			return sb.toString();
		}

		private static String join(List<String> steps) {
			StrBuilder sb = new StrBuilder();
			for (String step : steps) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(step);
			}
			return sb.toString();
		}

		/**
		 * Returns the validation of the rules "+P0203+C0405", "P0203;C0405".
		 */
		private String rules(String id, List<String> rules) throws SEFParserException {
			Ruler ruler = null;
			try {
				for (String rule : rules) {
					if (rule.length() > 0)
						ruler = Ruler.parse(new SeekingStringReader(rule), id, ruler);
				}
			} catch (SEFParserException e) {
				throw e;
			} catch (IOException e) {
				throw new SEFParserException(e.getMessage(), e);
			}
			return ruler == null ? "" : ruler.toString();
		}

		/*
		 * Code lists and map codes
		 */

		private Bag codes(String id, String value) {
			Bag bag = new Bag();
			boolean add = value.startsWith("%[") && value.endsWith("]");
			if (add)
				value = value.substring(2, value.length() - 1);
			Map<String, String> texts = m_codeTexts.get(id);
			if (value.length() > 0) {
				for (String code : Str.split(value, ',')) {
					code = SEF.unescape(code);
					String text = texts == null ? null : texts.get(code);
					bag.put(code, text == null ? "" : text);
				}
			}
			if (add && bag.getEllipsis() == null)
				bag.put("...", "");
			return bag;
		}

		/**
		 * Reads the address of the code element as the dialects read a tag: "N101" is position 1
		 * of N1, "C0402" component 2 of position 4 of C, "PID.3.1" component 1 of position 3 of PID.
		 */
		private MapCode mapCode(String tag, String codeTag) throws SEFParserException {
			StrBuilder segment = new StrBuilder(codeTag);
			int[] address = address(segment);
			if (address[0] <= 0)
				throw new SEFParserException(Translate.format("sef.mapcode2", tag, codeTag));
			StrBuilder tagSegment = new StrBuilder(tag);
			address(tagSegment);
			if (!segment.toString().equals(tagSegment.toString()))
				throw new SEFParserException(Translate.format("sef.mapcode3", tag, codeTag));
			return new MapCode(tag, codeTag, address[0], address[1], address[2]);
		}

		/**
		 * Returns {pos, sub, tri} of a tag and cuts the tag down to its segment.
		 */
		private static int[] address(StrBuilder tag) {
			int[] address = new int[3];
			if (tag.indexOf(".") > 0) {
				String[] parts = Str.split(tag.toString(), '.');
				tag.setLength(0);
				tag.append(parts[0]);
				for (int i = 1; i < parts.length && i <= 3; i++)
					address[i - 1] = Str.countDigits(parts[i]) == parts[i].length() && parts[i].length() > 0
							? Integer.parseInt(parts[i]) : 0;
				return address;
			}
			int n = tag.length();
			if (n > 2 && isDigit(tag, n - 1) && isDigit(tag, n - 2)) {
				address[0] = (tag.charAt(n - 2) - '0') * 10 + tag.charAt(n - 1) - '0';
				tag.setLength(n - 2);
				if (n > 4 && isDigit(tag, n - 3) && isDigit(tag, n - 4)) {
					address[1] = address[0];
					address[0] = (tag.charAt(n - 4) - '0') * 10 + tag.charAt(n - 3) - '0';
					tag.setLength(n - 4);
				}
			}
			return address;
		}

		private static boolean isDigit(StrBuilder s, int i) {
			return s.charAt(i) >= '0' && s.charAt(i) <= '9';
		}
	}

} // end class Extender

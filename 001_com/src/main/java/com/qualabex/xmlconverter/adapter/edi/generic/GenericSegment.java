package com.qualabex.xmlconverter.adapter.edi.generic;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDIContext;
import com.qualabex.xmlconverter.adapter.edi.MapCode;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.Segment;
import com.qualabex.xmlconverter.adapter.edi.TokenImpl;
import com.qualabex.xmlconverter.adapter.edi.type.GenericProtoType;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.Token;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.DataBuffer;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

/**
 * Represents one concrete <i>generic</i> data segment.
 * 
 * @see Segment
 * 
 */

public class GenericSegment extends Segment {

	private GENERIC.LAYOUT m_layout;

	//--------------------------------------
	// CONSTRUCTORS
	//--------------------------------------

	/**
	 * Creates a new empty segment in outbound direction. Structure of the segment is determined
	 * by the operand name and the dialect.
	 * 
	 * @param d the dialect that this segment bases on
	 * @param name name of the segment
	 * @param segNum logical number within the EDI-file/message
	 */

	public GenericSegment(Dialect d, String name, int segNum) throws ConverterException {
		super(d, name, null, segNum, 0);
		init();
	}

	/**
	 * Parses a segment in inbound direction from the buffer.
	 * 
	 * @param d the dialect that this segment bases on
	 * @param name name of the segment
	 * @param buffer the data buffer
	 * @param segNum the logical absolute number within the EDI-file/message
	 * @param lineNum the physical line number within the EDI-file
	 */

	public GenericSegment(Dialect d, String name, StrBuilder buffer, int segNum, int lineNum)
	throws ConverterException {
		super(d, name, buffer, segNum, lineNum);
		init();
	}

	//--------------------------------------
	// PERFORMED ACTIONS
	//--------------------------------------

	/**
	 * Initializes the possible layout option.
	 */

	private void init() {
		// A null or empty layout leaves the segment DELIMITED. Otherwise only the first character
		// counts: 'R' gives REGEXP, 'F' gives FIXED, and anything else stays DELIMITED.
		String layout = m_dialect.getSegmentLayout(m_name);
		m_layout = GENERIC.LAYOUT.DELIMITED;
		if (layout == null || layout.length() == 0) return;
		if (layout.charAt(0) == 'R')
			m_layout = GENERIC.LAYOUT.REGEXP;
		else
			if (layout.charAt(0) == 'F')
				m_layout = GENERIC.LAYOUT.FIXED;
	}

	//--------------------------------------
	// QUERY METHODS
	//--------------------------------------

	/**
	 * Returns the layout of the segment.
	 */

	public GENERIC.LAYOUT getLayout() {
		return m_layout;
	}

	//--------------------------------------
	// ABSTRACT METHODS FROM 'SEGMENTBASE'
	//--------------------------------------

	/**
	 * Generates EDI data line in flat text format from the tokens built from the output XML.
	 * The finished format depends on the dialect data.
	 *
	 * @return the newly generated segment text line
	 */

	protected DataBuffer generateEDI() throws IOException {

		// Initialize
		char quote = getSymbol().peekDelimiter();
		// These are the characters that force a field to be quoted: the end-of-line text plus the
		// segment, element, component and tertiary symbols.
		StrBuilder help = new StrBuilder(getEDI().getEndOfLine());
		help = help.append(getSymbol().peekSegment());
		help = help.append(getSymbol().peekElement());
		help = help.append(getSymbol().peekComponent());
		help = help.append(getSymbol().peekTertiary());
		GENERIC generic = (GENERIC)m_dialect;
		StrBuilder sb = new StrBuilder(200);

		// Process 'the-end' special segment in this dialect
		if (generic.useTheEnd() && m_name.equals(GENERIC.THE_END)){
			// The 'the-end' segment produces no text at all, not even an end of line.
			return sb;
		}

		// Loop the structure to find the max position
		int posmax = 0;
		// posmax is the last position that has a value or is a literal, so trailing empty
		// positions are not written. For example, values at 1 and 3 of five non-literal positions
		// give posmax 3.
		for (int pos = 1; m_struct.get(pos) != null; pos++) {
			if (getTokenValue(new GenericAddress(pos)) != null || m_struct.get(pos).isLiteral()) {
				posmax = pos;
			}
		}

		// Put meta data row if needed
		if (generic.testAndClearHeaders()) {
			char c;
			// If no position has data, the header still lists every position of the structure.
			for (int pos = 1; pos <= (posmax == 0 ? m_struct.size() : posmax); pos++) {
				GenericRuntype rt = (GenericRuntype)m_struct.get(pos);
				c = 0xffff;
				// 0xffff means the symbol is not defined. Position 2 prefers the 'following'
				// symbol and falls back to the element separator.
				if (pos == 2) c = getSymbol().peekFollowing();
				if (pos >= 2 && c == 0xffff) c = getSymbol().peekElement();
				if (c != 0xffff) sb.append(c);
				sb.append(rt.desc());
			}
			if (sb.length() > 0) appendEOL(sb);
		}

		// Remembering this length keeps the header row from counting as content when deciding on
		// the end of line.
		int startingLength = sb.length();

		// Loop the structure building the line
		for (int pos = 1; pos <= posmax; pos++) {

			// Handle separator
			if (pos > 1 && m_layout == GENERIC.LAYOUT.DELIMITED) {
				char c = 0xffff;
				if (pos == 2) c = getSymbol().peekFollowing();
				if (c == 0xffff) c = getSymbol().peekElement();
				if (c != 0xffff) sb.append(c);
			}

			// Handle delimiting positional field
			GenericRuntype rt = (GenericRuntype)m_struct.get(pos);
			String format = rt.getFormat();
			String value = getTokenValue(new GenericAddress(pos));
			if (value == null || value.length() == 0) {
				// An empty field is skipped unless it is a literal that is mandatory or sits in a
				// FIXED layout. In DELIMITED layout its separator has already been written, so the
				// field positions stay aligned.
				if (!(rt.isLiteral() && (rt.isMandatory() || m_layout == GENERIC.LAYOUT.FIXED))) continue;
			}

			// Format value by format, if allowed
			GenericProtoType gpt = (GenericProtoType)((GENERIC)m_dialect).getTypeFor(rt.type());
			// The format uses '$' as the value placeholder. For example, format "<$>" with value
			// "12" gives "<12>".
			if (!gpt.usesFormatForParsing() && format.length() > 0) {
				value = format.replace("$", value == null ? "" : value);
			}

			// If no data given and element is literal and no format is given, check if
			// it has minimum and maximum with the same count
			if (Is.isEmpty(value)) {
				// An empty literal with no format and equal minimum and maximum is padded with
				// spaces. For example, minimum = maximum = 3 gives "   ".
				if (rt.isLiteral() && format.length() == 0 && rt.minimum() > 0 && rt.minimum() == rt.maximum()) {
					value = Str.fill(' ', rt.minimum());
				}
			}
			
			// A field containing delimiting characters shall be quoted
			if (quote != 0xffff && Str.indexOfAny(value,help) > -1) {
				// 'Q' selects double quotes, or single quotes when the value already contains a
				// double quote.
				if (quote == 'Q') {
					if (value.indexOf('\"') == -1)
						value = '\"' + value + '\"';
					else
						value = '\'' + value + '\'';
				} else {
	    		value = quote + value + quote;
				}
			}
			sb.append(value);
		}

		// Clear blanks out
		if (m_layout != GENERIC.LAYOUT.FIXED)
			sb.trim(null, ' ');

		// Append end of line, if needed
		if (sb.length() > startingLength || m_edi.getKeepEmptyRows()) {
			appendEOL(sb);
		}
		return sb;
	}

	/**
	 * Appends end-of-line to the segment in correct agreement with the layout.
	 */

	private void appendEOL(StrBuilder sb) {
		// A segment wrap of 0 means no line end is written.
		if (m_edi.getSegmentWrap() == 0) return;

		String leftovers = m_edi.getEndOfLine();
		if (m_layout == GENERIC.LAYOUT.DELIMITED) {
			char c = getSymbol().peekSegment();
			if (c != 0xffff) {
				sb.append(c);
				// If the segment symbol equals the first end-of-line character, that character is
				// not written twice. For example, segment '\n' with end-of-line "\n" yields a
				// single "\n".
				if (leftovers.charAt(0) == c) leftovers = leftovers.substring(1);
			}
		}
		sb.append(leftovers);
	}

	/**
	 * Does nothing because the generic dialect does not have enclosing tokens like
	 * the other dialects.
	 *  
	 * @param seg the segment data
	 * @param address address that we have to create a token for
	 */

	protected Token createEnclosingToken(StrBuilder seg, Address address) {
		return null;
	}

	/**
	 * Generates XML of the segment. Can be created as a segment or as a record.
	 * 
	 * @param xw XML writer
	 * @param segmentOnly true to enforce creation of only a segment, false for record
	 * @param useLoopSuffix enforce using of suffixes for looped items
	 */

	public void generateXML(XWriter xw, boolean segmentOnly, boolean useLoopSuffix)
	throws Exception {

		GenericTokenTree tree = (GenericTokenTree)m_tokenTree;
		startSegmentXML(xw,name(),segmentOnly,useLoopSuffix);

		// Loop structure and generate XML
		boolean longNames = m_edi.getElementLong();
		GenericAddress addr1, addr2, addr3;
		GenericRuntype rtPos, rtSub, rtTri;
		int posmax, rep1, rep1max, rep2, rep2max, sub, submax, tri, trimax;
		Token posToken, subToken, triToken;

		posmax = tree.size();
		for (int pos = 1; pos <= posmax; pos++) {

			// Do not process if the data item is a plain literal
			rtPos = (GenericRuntype)m_struct.any(pos,0,0);
			// Literal positions are constants of the flat format and never appear in the XML.
			if (rtPos.isLiteral()) continue;

			// If there can be many repetitions of the segment row, loop them
			rep1max = tree.repeat(pos);
			for (rep1 = 1; rep1 <= rep1max; rep1++) {

				addr1 = new GenericAddress(pos,rep1,0,0,0,0);
				// A repetition gets an element only if it has children, has more than one item, or
				// has a value.
				boolean one = tree.size(addr1) > 1 || tree.parent(addr1) || getTokenValue(addr1) != null;
				if (!one) continue;

				// New element
				posToken = tree.getToken(addr1);
				startElement(xw,m_name,addr1,longNames ? desc(addr1) : null);
				if (m_dobackmapping) writeBackmappingAttributes(xw,addr1,getTokenOffset(posToken));

				// Generate sub-level
				if (tree.parent(addr1)) {
					submax = tree.size(addr1);
					for (sub = 1; sub <= submax; sub++) {

						// Do not process if the data item is a plain literal
						rtSub = (GenericRuntype)m_struct.any(pos,sub,0);
					  if (rtSub != null && rtSub.isLiteral()) continue;

					  // If there can be many repetitions of the segment row, loop them
					  rep2max = tree.repeat(pos,rep1,sub);
					  for (rep2 = 1; rep2 <= rep2max; rep2++) {

					  	addr2 = new GenericAddress(pos,rep1,sub,rep2,0,0);
						  if (!tree.parent(addr2) && getTokenValue(addr2) == null) continue;

						  // New element
						  subToken = tree.getToken(addr2);
						  startElement(xw,m_name,addr2,longNames ? desc(addr2) : null);
						  if (m_dobackmapping)
						  	writeBackmappingAttributes(xw,addr2,getTokenOffset(subToken));

							// Generate tri-level
						  if (tree.parent(addr2)) {
							  trimax = tree.size(addr2);
							  for (tri = 1; tri <= trimax; tri++) {

									// Do not process if the data item is a plain literal
									rtTri = (GenericRuntype)m_struct.any(pos,sub,tri);
								  if (rtTri.isLiteral()) continue;

							  	// Only the first tertiary repetition is written.
							  	addr3 = new GenericAddress(pos,rep1,sub,rep2,tri,1);
								  triToken = tree.getToken(addr3);
								  if (triToken == null || triToken.getValue() == null) continue;

								  // New element
								  startElement(xw,m_name,addr3,longNames ? desc(addr3) : null);
								  if (m_dobackmapping)
								  	writeBackmappingAttributes(xw,addr3,getTokenOffset(triToken));
								  writeValueAttribute(xw,triToken);
								  writeFieldComment(xw,addr3,false);
								  writeElementText(xw,triToken);
								  xw.endElement();
							  }

						  } else {
								// Write text
								writeValueAttribute(xw,subToken);
								writeFieldComment(xw,addr2,false);
							  writeElementText(xw,subToken);
						  }
						  xw.endElement();
					  }
					}

				} else {
					// Write text
					writeValueAttribute(xw,posToken);
					writeFieldComment(xw,addr1,false);
					writeElementText(xw,posToken);
				}
				// This closes the position element. The segment element opened by startSegmentXML
				// is closed after the loop.
				xw.endElement();
			}
		}
		xw.endElement();
	}

	/**
	 * Converts an address into its code, leaving out the underscore and
	 * the character following it.
	 * 
	 * @param a address
	 * @return the string equivalent of the address
	 */

	public String code(Address a) {
		String s = super.code(a);
		if (s == null) return null;
		int i = s.indexOf('_');
		if (i == -1) return s;
		// The underscore and exactly one following character are removed. For example, "F01_2"
		// gives "F01".
		return s.substring(0,i) + s.substring(i + 2);
	}

	/**
	 * Starts new XML element with the name without flattening.
	 * 
	 * @param xw XML writer
	 * @param name name of the element; in case is null, it attempts to create it from address 
	 * @param address address of the repeated data item
	 * @param longName is a long name of the element; if null, it must be created
	 */

	protected void startElement(XWriter xw, String name, Address address, String longName)
	throws Exception {

		// Compose name from delimiters, if wanted
		name = m_dialect.getDialectHelper().composeName(name,address.getPos(),address.getSub(),address.getTri());

		// Check if truly mapping code wanted
		String code, tag;
		// Precedence is a mapping code with a value first, then a rename, then the plain dialect
		// tag. In the first two cases the dialect tag is kept in the 'tag' attribute.
		MapCode mapCode = m_edi.getMapCode(name);
		if (mapCode != null && (code = getTokenValue(mapCode)) != null) {
			// Adding a tag suffix from a sub-field with value
			tag = name + "_" + code;
			xw.startElement(tag);
			xw.attribute("tag",m_dialect.tag(name,longName));
			return;
		}
		if ((tag = m_edi.doRename(name)) != null) {
			// Segment renamed
			xw.startElement(tag);
			xw.attribute("tag",m_dialect.tag(name,longName));
			return;
		}
		xw.startElement(m_dialect.tag(name,longName));
	}

	/**
	 * Returns the name of the field in format that dialect recognizes, if known.
	 * The address within the segment is determined from the EDI context.
	 * 
	 * This method is called only when any error occurs. Ideally we should have 
	 * a reference to the token in error at this point, but this is not the case;
	 * the token is probably already detached and no storing of token reference 
	 * using segment currently in error is possible. So we get the name from the
	 * runtype of the field. 
	 *
	 * @param context EDI error context
	 * @return the name of the field, if the field can be identified
	 */

	public String elementNameForError(EDIContext context) {
		// Null is returned when there is no token address, no structure or no runtype at that
		// address.
		if (!context.hasTokenAddress()) return null;
		int pos = context.getAddress().getPos();
		int sub = context.getAddress().getSub();
		int tri = context.getAddress().getTri();
		if (structure() == null) return null;
		Runtype rt = structure().any(pos,sub,tri);
		if (rt == null) return null;
		return rt.code();
	}

	/**
	 * Creates new EDI context as an instance of this dialect.
	 * 
	 * @param address address of the token to be context to
	 */

	public EDIContext createContext(Address address) {
		return new GenericContext(this,address);
	}

	/**
	 * Does nothing in the generic dialect which has no segment-level constraints.
	 */

	protected void constraint() throws IOException {
	}

	/**
	 * Checks if all mandatory elements of the segment are at place,
	 * produces automatic warning/error message if there are missing elements.
	 * 
	 * @param toEDI EDI direction
	 */

	protected void mandatory(boolean toEDI) throws IOException {
		
		GenericTokenTree tree = (GenericTokenTree)m_tokenTree;
		if (m_struct == null) return;
		boolean optionalize = m_edi.getOptionalize();
		boolean lengths = m_edi.getCheckLength();
		boolean dovalue = m_edi.getCommentValue();

		// Loop the structure
		int posCount = m_struct.size();
		for (int pos = 1; pos <= posCount; pos++) {
			Runtype rtPos = m_struct.get(pos);
			if (rtPos == null) break;

			// Loop the repetitions
			int rep1max = tree.repeat(pos);
			// A mandatory position with no repetitions is still checked once, so its absence can
			// be reported.
			if (rep1max == 0 && rtPos.isMandatory()) rep1max = 1;
			for (int rep1 = 1; rep1 <= rep1max; rep1++) {
				GenericAddress addr1 = new GenericAddress(pos,rep1,0,0,0,0);

				// Run the simple
				if (!rtPos.isComplex()) {
					simple(addr1,rtPos,toEDI,dovalue,lengths,optionalize);
					continue;
				}

				// Propagate only if mandatory and not optionalized, or if present
				if (!optionalize && rtPos.isMandatory() || tree.parent(addr1)) {

					// Loop structure
					int subCount = m_struct.size(pos);
					for (int sub = 1; sub <= subCount; sub++) {
						Runtype rtSub = m_struct.get(pos,sub);
						if (rtSub == null) break;

						// Loop the repetitions
						int rep2max = tree.repeat(pos, rep1, sub);
						if (rep2max == 0 && rtSub.isMandatory()) rep2max = 1;
						for (int rep2 = 1; rep2 <= rep2max; rep2++) {
							GenericAddress addr2 = new GenericAddress(pos,rep1,sub,rep2,0,0);

							// Run the simple
							if (!rtSub.isComplex()) {
								simple(addr2,rtSub,toEDI,dovalue,lengths,optionalize);
								continue;
							}

							// Propagate only if mandatory
							if (!optionalize && rtSub.isMandatory() && !tree.parent(addr2)) {
								// A mandatory complex sub-element that is absent is reported with
								// error 4 and not descended into.
								m_edi.error(4,createContext(addr2),null,null,null,null,rtSub.code());
								continue;
							}
							if ((optionalize || !rtSub.isMandatory()) && !tree.parent(addr2))
								continue;

							// Loop structure
							int triCount = m_struct.size(pos, sub);
							for (int tri = 1; tri <= triCount; tri++) {
								GenericAddress addr3 = new GenericAddress(pos,rep1,sub,rep2,tri,0);
								Runtype rtTri = m_struct.get(addr3);
								if (rtTri == null) break;

								// Run the simple - but no propagation here
								if (!rtTri.isComplex()) {
									simple(addr3,rtTri,toEDI,dovalue,lengths,optionalize);
								} else
									m_edi.fatal(50,createContext(addr3));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Makes reorganization of tokens in outbound direction, if needed.
	 * For fields of type 'sp', the values of sub-positions 1 to 5 are joined
	 * with NUL separators into one token at the field position.
	 * 
	 * @param toEDI direction
	 */

	protected void reorganize(boolean toEDI) throws IOException {
		// Joining happens only outbound. The inbound split is done in simple().
		if (!toEDI || m_struct == null) return;

		// Loop all possible data positions
		GenericTokenTree tree = (GenericTokenTree)m_tokenTree;
		int posCount = m_struct.size();
		for (int pos = 1; pos <= posCount; pos++) {
			Runtype rtPos = m_struct.get(pos);
			if (rtPos == null) break;
			if (!rtPos.type().equals("sp")) continue;

			// Loop the repetitions
			int rep1max = tree.repeat(pos);
			if (rep1max == 0 && rtPos.isMandatory()) rep1max = 1;
			StrBuilder sb = new StrBuilder();
			for (int rep1 = 1; rep1 <= rep1max; rep1++) {

				// Accumulate the value
				sb.setLength(0);
				// Five sub-positions are always joined, so the result always holds four NULs. For
				// example, "A", missing, "C" and two missing give "A\0\0C\0\0".
				for (int sub = 1; sub <= 5; sub++) {
					GenericAddress addr = new GenericAddress(pos,rep1,sub,0,0,0);
					Token token = tree.getToken(addr);
					String value = token == null ? "" : (token.getValue() == null ? "" : token.getValue());
					if (sub > 1) sb.append('\0');
					sb.append(value);
				}

				// Load the value back to the first position
				Token token = new TokenImpl(rtPos,new GenericAddress(pos,rep1,0,0,0,0),sb.toString());
				// The joined value replaces the token at sub-position 0 of this repetition.
				tree.overwriteToken(token);
			}
		}
	}

	/**
	 * Processes one parsed token, checks its existence, writes warnings or errors.
	 * 
	 * @param address token address
	 * @param rt runtype of the token
	 * @param toEDI direction
	 * @param dovalue to write value comments
	 * @param lengths to check the lengths
	 * @param optionalize leave optional empty tokens away
	 */

	protected void simple(Address address, Runtype rt, boolean toEDI, boolean dovalue, boolean lengths,
	boolean optionalize) throws IOException {

		// Initialize
		TokenImpl token = (TokenImpl)m_tokenTree.getToken(address);
		String before = token == null ? null : token.getValue();
		String[] after = null;
		char decChar = ((GenericRuntype)rt).getDecimalSeparator();
		// The runtype's own decimal separator wins; 0xffff means unset and falls back to the
		// dialect symbol.
		if (decChar == 0xffff) decChar = getSymbol().peekDecimal();

		// Do one-item type check and correction
		if (m_edi.getCheckType()) {
			String[] 	reformatted = m_dialect.typecheck(toEDI,createContext(address),rt,before);

			// For automatically filling reformatted value and correct type, if wanted.
			if (!toEDI || m_edi.canAutoFill(this,address)) after = reformatted;
		}

		// If auto-filling value normalizing is not wanted or no expected correction exists
		if (after == null) {

			// For number, we reformat the delimiter when wanted.
			if (before != null && "nu".indexOf(rt.type().charAt(0)) != -1 && decChar != 0xffff)
				after = new String[]{before.replace('.',decChar),null};
			else
				after = new String[]{before,null};
		}
		// Value comments are produced only inbound.
		if (toEDI) dovalue = false;

		// Do the table check. In case something special is done to the value,
		// we continue processing on the retuned string
		switch(rt.type().charAt(0)) {

			// All comment handling is done by the dialect helper
			case 'd': case 'e': case 't':
				// Here the comment comes from the second element of the typecheck result.
				if (dovalue && token != null) token.setComment(after[1]);
				break;

		  // Field of compound type does not have value
		  case 'p': break;

			case 'n':
				if (dovalue && token != null) token.setComment(after[1]);
				break;

			// Value containing field
			default:
				String[] t;
				// Only the first element of the table result is used as the comment.
				if ((t = table(rt,address,before)) != null && dovalue && token != null) {
					token.setComment(t[0]);
				}
		}
		// Nothing is stored when there was no original value or the check produced none.
		if (before == null || after[0] == null) return;
		// Empty inbound values do not create or update tokens.
		if (!toEDI && before.length() == 0) return;

		// We register new token unconditionally, otherwise we lose constants that
		// are missing in codelist and in the document
		if (token == null)
  		{
  			token = new TokenImpl(rt,address,after[0]);
  			m_tokenTree.newEDIToken(token);
  		}

		// If we have space, we have to create as many new tokens as the separator allows
  	else if(!toEDI && rt.type().equals("sp"))
  		{
    		// This reverses the NUL joining done in reorganize(): part n goes to sub-position n,
    		// and empty parts are skipped.
    		String[] parts = Str.split(after[0],'\0');
    		for (int sub = 1; sub <= parts.length; sub++) {
      		if (parts[sub - 1].length() == 0) continue;
      		token = new TokenImpl(rt,new GenericAddress(address.getPos(),address.getRep1(),sub,0,0,0),parts[sub - 1]);
      		m_tokenTree.newEDIToken(token);
       }
    	}

  	else
  		{
  			// All other cases travel via normal value update
  			token.setValue(after[0]);
  		}
	}

	/**
	 * Checks the code values resolved from the TABLE dynamic value.
	 * 
	 * @param rt runtype of the element
	 * @param address address of the element
	 * @param raw raw value of the symbol
	 * @return a dynamic value description if it is the first time queried
	 */

	private String[] table(Runtype rt, Address address, String raw) throws IOException {

		// Null or empty values and a missing runtype need no lookup.
		if (raw == null || raw.length() == 0 || rt == null) return null;
		Object comment = null;

		// Trimmed value used for the lookups
		String cooked = raw.trim();

		if (rt.hasSubset()) {

			// Error if the value is not in the code list subset
			if (m_edi.getCheckCodelist() && !rt.isInCodelistSubset(cooked)) {
				// Error 119 is issued only when codelist checking is on. Decoding still continues
				// so a description can be found.
				m_edi.error(119,createContext(address),raw,rt.getSortedCodelistSubset());
			}

			// Decode the value, first from the 'table'
			// attribute, then from the 'code' attribute
			if (rt.table() != null) {
				comment = m_dialect.decodeValue(rt.table(),cooked);
				if (comment instanceof String)
					return new String[] {(String)comment};
			}
			comment = m_dialect.decodeValue(rt.code(),cooked);
			if (comment instanceof String)
				return new String[] {(String)comment};

		} else {

			// Resolve additional generic mapping value first
			comment = m_dialect.decodeValue(m_name,address.getPos(),address.getSub(),cooked);
			if (comment instanceof String)
				return new String[] {(String)comment};

			// Decode the value, first from the table, then from the code
			if (rt.table() != null) {
				comment = m_dialect.decodeValue(rt.table(),cooked);
				if (comment instanceof String)
					return new String[] {(String)comment,raw.trim()};
			}

			comment = m_dialect.decodeValue(rt.code(),cooked);
			if (comment instanceof String)
				return new String[] {(String)comment,raw.trim()};

			// If no table exists, we make further check with NULL
			if (comment == Bag.NO_TABLE_STRING) return null;
		}

		// Call unknown value controller in order to see the first encounter
		comment = m_edi.unknown(rt.code(),address,cooked);
		if (comment != null) return new String[]{(String)comment,null};

		// If nothing found, potential error is given
		if (m_edi.getCheckCodelist() && !rt.hasSubset())
			m_edi.error(8,createContext(address),raw,rt.code(),null,null,rt.code());

		// No comment, we simply don't have the table
		return null;
	}
}

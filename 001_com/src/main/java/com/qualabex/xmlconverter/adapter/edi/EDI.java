/*
 * Converts EDI documents to and from XML, and produces XSD, XQuery, XHTML and sample outputs from
 * the same dialect definitions. Every direction first calls updateParams, which turns the
 * adapter's URI parameters into the option fields that dialects, parsers and handlers read back
 * through the getters. For XML output, initToXml resets state and each next() call reads, checks
 * and writes one segment through the Parser held in m_sr. For schema work, nextXsd builds a Flags
 * object and runs the dialect's generators once, and getXHandlerImpl returns a Handler for
 * XML-to-EDI output. Errors from every path go through error, warning and fatal, which build their
 * messages in errorBuilder.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.ConverterListener;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.adapter.ConverterContext;
import com.qualabex.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.adapter.edi.repos.Extender;
import com.qualabex.xmlconverter.adapter.edi.repos.Repository;
import com.qualabex.xmlconverter.adapter.sef.SEFParserException;
import com.qualabex.xmlconverter.analyze.AnalyzeReport;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;
import com.qualabex.xmlconverter.interfaces.IContextProvider;
import com.qualabex.xmlconverter.interfaces.XHandler;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.URIProperties;
import com.qualabex.xmlconverter.platform.Smart;
import com.qualabex.xmlconverter.platform.XWriterInterner;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.NullIterator;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xml.sax.SAXException;

/**
 * Converter adapter for Electronic Data Interchange formats.
 * The names of the elements are configurable by the use of a '.sef' file.
 */
public class EDI  extends AdapterBase
{
	public String getDescription()
	{
		return "Electronic Data Interchange";
	}

	public String getExtensions()
	{
		// A comma-separated list of the file extensions this adapter accepts, one per EDI family.
		return "al3,cargo,eancom,edifact,edigas,hipaa,hl7,iata,ncpdp,telco,tradacoms,x12";
	}

    public String getUrlName()
    {
        return "EDI";
    }        
	
	public String getNativeEncodingString()
	{
		return "raw";
	}

	public String getConfigFileExtension()
	{
		// Two kinds of configuration file are accepted, in the same comma-separated form as
		// getExtensions.
		return "sef,extension";
	}
	
	public boolean canToXsd()
	{
		return true;
	}

	public boolean canToXQuery()
	{
		return true;
	}

	public boolean canToXHTML()
	{
		return true;
	}

	public boolean canToSample()
	{
		return true;
	}

	public boolean requiresSourceForSchema()
	{
		// Schema generation can run without a source document; useSample decides whether a source
		// is still consulted for sample output.
		return false;
	}	

    public boolean requiresBinaryData()
    {
        // Returning false sends next() and getNativeOutput down the character or encoding branch.
        // When this is true, a character-stream source or result becomes fatal error 140 or 141.
        return false;
    }
    
    public static String EDI_EXTENSION_NAMESPACE_URI = "http://www.stylusstudio.com/edixml";
    
	protected Parser newParser(UnoReader r)
	{
		// The parser is kept in m_sr as well as returned, so getParser, getDialect, next and
		// errorBuilder all see the same instance.
		return m_sr = new Parser(this, r);
	}
	
	protected Parser newParser()
	{
		return m_sr = new Parser(this, null);
	}

	public String getDialects()
	{
		return AdapterMap.getMetaDataAPIDialectNames();
	}
	
    int getDecodeLocation() {
        // Returns one of the DECODE_TO_* constants, or 0 after decode was turned off explicitly.
        return m_decodeLocation;
    }

    
    /**
	*  CHECKING EDI DECODE OPTION
	*/
    private int m_decodeLocation=DECODE_TO_COMMENT;
    /**
     * Set only when /decode is an explicit false value. Together with m_explicitFieldNo it makes
     * the default for indent false in updateParams.
     */
    private boolean m_explicitDecodeNo=false;        // Makes the default indent: false
                                       // unless overridden
    public static final int DECODE_TO_COMMENT=1;
    public static final int DECODE_TO_ATTRIBUTE=2;
    public static final int DECODE_TO_TEXT=3;

    // VALUE properties

    private int m_valueLocation=VALUE_TO_TEXT;
    /**
     * Locations for element values. updateParams rejects VALUE_TO_TEXT together with
     * DECODE_TO_TEXT, because both would write into the same text node.
     */
    public static final int VALUE_TO_ATTRIBUTE=2;
    public static final int VALUE_TO_TEXT=3;

    int getValueLocation() {
        return m_valueLocation;
    }

    /**
	*  CHECKING EDI FIELD OPTION
	*/
    public boolean getCommentValue() {
        return m_commentValue;
    }
    
    boolean getCommentShort()
    {
        // True only when long element names are on and field comments are enabled. getCommentLong
        // tests the opposite state of m_getElementLong, so at most one of the two is true, and
        // neither is true once /field turns comments off.
        return m_getElementLong==true && m_commentType==true;
    }

    boolean getCommentLong()
    {
        return m_getElementLong==false && m_commentType==true;
    }

    void setLongMode(boolean segmentLong, boolean elementLong)
    {
        m_getSegmentLong=segmentLong;
        m_getElementLong=elementLong;
    }

    boolean getSegmentLong()
    {
        return m_getSegmentLong;
    }

    public boolean getElementLong()
    {
        return m_getElementLong;
    }
    /**
     * Defaults until updateParams runs: field comments and decoded values are on, segment and
     * element names are short, and named loops are off.
     */
    private boolean
        // Properties
        m_commentType=true,
        m_commentValue=true,
        m_getElementLong=false,
        m_getSegmentLong=false,
        m_namedLoops=false		// /loopnames
            ;

    private void setCommentValue(boolean comment) {
        m_commentValue=comment;
    } // end setCommentValue

    //
    // Usage: setDecodeProperty(getAdapterParam("decode"));
    //
    private void setDecodeProperty(String p) {
        // Only the known words change state. "attribute" or "text" picks that location and turns
        // comment values on. A true value or "comment" picks comment output, and a false value
        // sets location 0 and records the explicit no. Any other word leaves everything as it was.
        // The argument must be non-null, which updateParams ensures by checking Is.isEmpty first.
        if(p.equalsIgnoreCase("attribute")) {
            setCommentValue(true);
            m_decodeLocation=DECODE_TO_ATTRIBUTE;
        } else if(p.equalsIgnoreCase("text")) {
            setCommentValue(true);
            m_decodeLocation=DECODE_TO_TEXT;

        } else if(Is.isTrue(p) || p.equalsIgnoreCase("comment")) {
            setCommentValue(true);
            m_decodeLocation=DECODE_TO_COMMENT;
        } else if(Is.isFalse(p)) {
            m_explicitDecodeNo =true;
            setCommentValue(false);
            m_decodeLocation=0;
        }
    } // end setDecodeProperty

    private void setValueProperty(String p) {
        // Matching ignores case. Every value other than "attribute" falls back to text, so a
        // misspelled value quietly selects VALUE_TO_TEXT.
        if(p.equalsIgnoreCase("attribute")) {
            m_valueLocation=VALUE_TO_ATTRIBUTE;
        } else {
            m_valueLocation=VALUE_TO_TEXT;
        }
    } // end setValueProperty


    /** CHECKING EDI FIELD OPTION */
    private void setFieldProperty(boolean fieldNo) {
        // Turning fields off disables comments and records an explicit no, which feeds the indent
        // default in updateParams.
        m_commentType=fieldNo;
        m_explicitFieldNo=!fieldNo;
    }


	/**
	 * Acknowledgement mode taken from /ta1: 'y' or 'a' for the two enabled forms, 'n' otherwise.
	 */
	private char m_acknowledgementWithTA1='n';    
	  
	 
	public char getAcknowledgementWithTA1() {
        return m_acknowledgementWithTA1;
    }


	boolean getLoopPrefix() {
        return m_loopPrefix;
    }

    
	void setLoopPrefix(boolean val) {
        m_loopPrefix=val;
    }
	
	public boolean getOptionalize() {
	    return m_optionalize;
	}
	
    public String getNamespacePrefix() {
        return m_namespacePrefix;
    }


    public String getNamespaceUri() {
        return m_namespaceUri;
    }   
    
    // m_groupMsgs states
    public static final int   WRAP_NO=0
        , WRAP_YES=1
        , WRAP_ALWAYS=2        // Always wrap, and always wrap in interchange.
        ;

    /**
     * wrapInterchanges and wrapGroupsAlways are both true only for WRAP_ALWAYS. wrapGroups is true
     * for both WRAP_YES and WRAP_ALWAYS.
     */
    boolean wrapInterchanges()
    {
        return m_groupMsgs==WRAP_ALWAYS;
    }
    
    boolean wrapGroups()
    {
        return m_groupMsgs!=WRAP_NO;
    }
    boolean wrapGroupsAlways()
    {
        return m_groupMsgs==WRAP_ALWAYS;
    }
    
    /**
     * Memo for getBackmapping. The initialized flag separates "not yet read" from a cached false.
     */
    private boolean m_backmappingInitialized,
                    m_backmapping;
    
    boolean getBackmapping()
    {
        // The configuration property is read once per adapter. If it is present with any value,
        // backmapping is enabled, and later changes to the configuration are not seen.
        if (!m_backmappingInitialized)
        {
            m_backmapping = (null != 
                getConfiguration().getProperty(
                    "com.ellefen.xmlconverter.backmapping", null)) ? true : false;
            m_backmappingInitialized = true;
        }
        
        return m_backmapping;
    }

    ConverterFactory getFactory()
    {
    	return getConfiguration().getConverterFactory();
    }
    
    private void setCheckStrict(boolean s) {
        m_strictCheck=s;
    }
    
    void setCheckLength(boolean c) {
        m_lengthCheck=c;
    }
    
    public void setCheckType(boolean c) {
        m_typeCheck=c;
    }

    void setCheckCodelist(boolean c) {
        m_codelistCheck=c;
    }

    public boolean getChecksStrict()
    {
        return m_strictCheck;
    }

    public boolean getBlanksCountAsMandatory()
    {
        // When /blank was not given, blanks count as mandatory exactly when strict checking is
        // off. For example, with /strict=yes and no /blank the result is false. An explicit /blank
        // always wins.
        return m_blanks == null ? !m_strictCheck : m_blanks;
    }

    public boolean getCheckLength() {
        // Length checks take effect only while type checking is on, so /len=yes with /typ=no still
        // returns false.
        return m_lengthCheck && m_typeCheck;
    }

    public boolean getCheckType()
    {
        return m_typeCheck;
    }

    public boolean getCheckCodelist()
    {
        return m_codelistCheck;
    }

    boolean getStrictOrdering()
    {
        return m_strictOrdering;
    }
    
    public boolean getCheckIntraSegmentConstraints() {
        return m_checkIntraSegmentConstraints;
    }

    public boolean useISODateTime() {
        return m_isoDateTime;
    }
    
    public boolean getKeepEmptyRows() {
        return m_keepEmptyRows;
    }
    
    int getStrictCounts() {
        return m_strictCounts;
    }

    public boolean getValidate() {
        return m_validate;
    }
    
	// Properties set by updateParams.
	
    private boolean m_validate=true;
    
    /**
     * Defaults until updateParams overrides them from /seg, /opt and /eol.
     */
    private boolean m_strictOrdering=true;
	private boolean m_optionalize=false;
    /**
     * In updateParams, 'y' maps to -1 and 'n' to 0. Other values are parsed as numbers and clamped
     * to the range -1..1024.
     */
    private int m_segmentWrap=-1;	// -1=every segment, 0=never

	private String m_namespacePrefix=null
        , m_namespaceUri=null
	    ;
	
	/**
	 * Two-digit-year pivot, kept between 0 and 99. updateParams resets it to 80 whenever /cent is
	 * absent.
	 */
	private int m_century=80;
	private char m_dosetupseg='d';
	/**
	 * Strict counting is the default. updateParams maps /count values to one of the three
	 * constants below, and unrecognized values map to IGNORE.
	 */
	private int m_strictCounts=EDI_COUNTS_STRICT;
	
    static final int EDI_COUNTS_MULTI=0x2;
    static final int EDI_COUNTS_STRICT=0x01;
    static final int EDI_COUNTS_IGNORE=0x00;
		
    private boolean
        m_typeCheck=true
        , m_lengthCheck=false
        , m_codelistCheck=false
        ;
	
    private boolean m_strictCheck=false
        ;
    
    /**
     * Three states: null means /blank was not given, and getBlanksCountAsMandatory then derives
     * the answer from the strict setting.
     */
    private Boolean m_blanks=null;              // If /blank= is given, true/false
    
    /**
     * Anchored alternation built from /noautofill. While it is null, canAutoFill allows every
     * element.
     */
    private Pattern m_noAutoFill=null;         // pattern assembled from /noautofill property
    
    /**
     * Stays 0 unless /toobig is given, in which case it is clamped to 10..0x7FFE.
     */
    private int m_toobig=0;
    
    private boolean m_isoDateTime=false
    	, m_keepEmptyRows=false;
    		
    /**
     * Only the "ND" query in hasSEFFlag uses this. 's' defers to the extender's SEF flags, while
     * 'y' and 'n' force the answer.
     */
    private char m_uriND='s';  //s = sef, y = yes, n = no

    private int m_groupMsgs=WRAP_NO;
    private boolean m_leadingZeros=false;
    private char m_clean='b';
    private char m_ldate='h';
    private char m_empty='a';
    private char m_rtrim='n';
    
    private Extender m_extender=null;
    
    private boolean m_loopPrefix=false;
    
    private int m_direction=0;	// 0=unset, 1=toXML, -1=fromXML
    /**
     * Running segment counter. initToXml and getXHandlerImpl reset it to 0, and newSegnum
     * increments it.
     */
    private int m_segnum;
    /**
     * Autofill direction: 'b' both, 't' to XML only, 'f' from XML only. Any other letter, such as
     * 'n', matches neither direction.
     */
    private char m_auto='b';
    
    private boolean
        m_expandHexEscape=false
        , m_stripComments=false
        ;
    
    private char
        m_expandCodedElements='y'
        , m_autodetectHIPAA='n'
        ;
	
	boolean[] getIgnoreErrors()
	{
		return m_ignoreError;
	}
    
	public boolean canIgnoreError(int errno)
	{
	    // The ignore table is built on first use, because this can be called before updateParams
	    // has run.
	    if (m_ignoreError==null)
	    {
	        parseIgnoreUriProperty();
	    }
	    
	    // Only the low ten bits index the table, so 1084 checks slot 1084 & 1023 = 60. A slot
	    // beyond the table's length counts as not ignored rather than throwing.
	    return m_ignoreError.length>(errno & 0x3ff)&& m_ignoreError[errno & 0x3ff];
	}

	public boolean getTrimLeadingZeros()
	{
	    return m_leadingZeros;
	}
	
	public boolean getExpandHexEscape() {
        return m_expandHexEscape;
    }

	boolean getStripComments() {
        return m_stripComments;
    }

	public char getExpandCodedElements() {
        return m_expandCodedElements;
    }

    public char getHandleHL7LDate() {
        return m_ldate;
    }
    
	public char getHandleHL7Empty() {
        return m_empty;
    }

    char getTrimDelims() {
        return m_rtrim;
    }

	public int getTooBig() {
		return m_toobig;
	}
    
    private char m_collapse='n';
    private boolean m_matchInputCount=false;
    private boolean m_usePlusSign=false;
    
    public char getCollapse()
    {
        return m_collapse;
    }

    private int m_loopNameMaxLen=0;
    public int getLoopNameMaxLength()
    {
        return m_loopNameMaxLen;
    }

    private boolean m_svd=false;
    public boolean getSegmentDateValidation()
    {
        return m_svd;
    }

    private char m_reorder='a';
    private char m_whichZZs='n';
    private char m_noChangeFill='s';
    private char m_compression='n';
    private String m_decNames=null;

    public char getWhichZZs()
    {
        return m_whichZZs;
    }

    public char getNoChangeFill()
    {
        return m_noChangeFill;
    }

    public char getCompression()
    {
        return m_compression;
    }

    public char getReorder()
    {
        return m_reorder;
    }

    public boolean getMatchInputCount()
    {
        return m_matchInputCount;
    }

    public boolean usePlusSign()
    {
        return m_usePlusSign;
    }

    public boolean useDECModeForNames(String segment)
    {
        // No /decname means no segment uses DEC naming, and "*" means every segment does.
        if (m_decNames==null)
        {
            return false;
        }
        if (m_decNames.equals("*"))
        {
            return true;
        }
        
        // A qualifier after the first underscore is dropped before the lookup, so "N1_2" is looked
        // up as "N1" in a list such as "N1,REF".
        int index = segment.indexOf('_');
        if (index!=-1)
        {
            segment = segment.substring(0,index);
        }
        return Str.lookup(m_decNames, segment, ',')!=-1;
    }
    
    public boolean toXML()
    {
        return m_direction==1;
    }
    
    public boolean fromXML()
    {
        return m_direction==-1;
    }

    public char getAutoDetectHIPAA()
    {
        return m_autodetectHIPAA;
    }

    public void setAutoDetectHIPAA(char val)
    {
        m_autodetectHIPAA = val;
    }
    
    public boolean hasAutoFill()
    {
        // Direction matters here. With m_auto 't', this is true only while toXML() holds. With
        // direction 0 or -1, toXML() is false, so 'f' is the letter that matches.
        return m_auto=='b' || m_auto==(toXML() ? 't' : 'f');
    }

    public boolean canAutoFill(Segment sg, Address a)
    {
        return canAutoFill(sg.getDialect(), sg.name(), a);
    }

    public boolean canAutoFill(Dialect dialect, String segname, Address a)
    {
        // The same direction test as hasAutoFill, repeated here so this can be called on its own.
        if (m_auto!='b' && m_auto!=(toXML() ? 't' : 'f')) return false;
        if (m_noAutoFill==null) return true;
        // Builds the dialect tag for the element address and tests it against the anchored
        // /noautofill pattern. Any match forbids autofill for that element.
        String e = dialect.tag(segname, a.getPos(), a.getSub(), a.getTri(),
            null);        
        return !m_noAutoFill.matcher(e).find();
    }
    
    void setNamedLoops(boolean useNamedLoops) {
        m_namedLoops=useNamedLoops;
    }
    
    public boolean getNamedLoops() {
        // Named loops are on if /loopnames asked for them, or if HIPAA detection is 'l' or
        // /reorder is 'n'. setNamedLoops alone cannot turn them off while either of those two is
        // set.
        return m_autodetectHIPAA=='l' || m_reorder=='n' || m_namedLoops;
    }
    
    public String getForcedDialect() {
    	return m_forcedDialect;
    }
    
    public String getForcedVersion() {
    	return m_forcedVersion;
    }
    
    public String getForcedMessage() {
    	return m_forcedMessage;
    }
    
    public int getForcedSyntax() {
    	return m_forcedSyntax;
    }

    public int newSegnum()
    {
        // The counter is pre-incremented, so the listener and the caller both see the number of
        // the segment about to be handled. The first call after a reset returns 1.
        if (m_edipl!=null) m_edipl.notifyNewSegment(++m_segnum);
        else ++m_segnum;
        return m_segnum;
    }

    public int getSegnum()
    {
        return m_segnum;
    }

    public Symbol getSymbol()
    {
        return m_symbol;
    }

    public Charset getCharset()
    {
        return m_charset;
    }
    
    void newSymbolAndCharset() throws ConverterException
    {
        // The Charset is built from the new Symbol, so the Symbol has to be created first.
        m_symbol = new Symbol(this);
        m_charset = new Charset(this,m_symbol);
    }
    
    public int getCentury()
    {
        return m_century;
    }
    
    public Extender getExtender()
    {
        return m_extender;
    }
    
    public char getEmitSetupSegment()
    {
        return m_dosetupseg;
    }

    public int getSegmentWrap()
    {
    	return m_segmentWrap;
    }
    
    public boolean hasSEFFlag(String flag)
    {
    	// /nd overrides only the "ND" flag, and only when it is not 's'. Every other flag comes
    	// from the extender's comma-separated SEF flag list.
    	if (m_uriND!='s' && flag.equals("ND"))
    		return m_uriND=='y';

    	if (m_extender == null || m_extender.getSEFFlags()==null)
    	{
    		return false;
    	}
    	
    	return Str.in(m_extender.getSEFFlags(), flag, ',');
    }
    
    protected static void append(StrBuilder sb, String option, String type, String args)
    {
        // Entries are separated by newlines, and each one reads option|type|translated
        // description|args.
        if (sb.length()>0) sb.append('\n');
        sb.append(option).append('|').append(type).append('|')
            .append(Translate.format("edi."+option)).append('|').append(args);
    }    
    
    /**
     * Reads every adapter parameter into the option fields. Most options keep their current value
     * when their parameter is absent, but value, cent and indent are reset to defaults. It runs on
     * the first next() or nextXsd() call, before any segment or generator work.
     */
    public void updateParams() throws IOException
    {
    	Extender configExtender=null;
    	if (getConfiguration()!=null)
    	{
    		configExtender=getConfiguration().getExtender();
    	}
        String
            p=getAdapterParam("user");

        // A /user extender replaces the one from the configuration. Error 88 flags the conflict,
        // and then the user's extender is loaded anyway unless error throws.
        if (!Is.isEmpty(p)) {
        	if (configExtender!=null)
        	{
        		error(88,null);
        	}
            try	{
                // A SEF parse failure becomes fatal error 182, reported against the "user"
                // parameter and carrying the parser's message.
                m_extender=Repository.getExtender(p,true);
            } catch (SEFParserException sefpe) {
                fatal(182, sefpe,
                        URIProperties.getURIPropertiesContext("user"),
                        sefpe.getMessage());
            }
            
        } else {
        	m_extender=configExtender;
        }
        
     	if (m_extender!=null) {
        	String
        		cUrl=m_extender.getConverterUrl()
        		, chr=getAdapterParam("chr")
        		;
        	
        	// An extender may name its own converter URL, which is put in front of the configured
        	// one.
        	if (cUrl!=null) prependConfigUrl(cUrl);
        	
    		if (!Str.eq(chr,getAdapterParam("chr"))) {
    			m_charset=new Charset(this, m_symbol);
    		}
        }
        
        // Validation
        parseValidateUriProperty();

        p=getAdapterParam("decode");
        if (!Is.isEmpty(p)) setDecodeProperty(p);
        p=getAdapterParam("value");
        if (Is.isEmpty(p)) {
            setValueProperty("text");
        } else {
            setValueProperty(p);
        }
        // Value and decode cannot both go to text, so this combination is rejected with a
        // translated message.
        if (m_valueLocation==VALUE_TO_TEXT && m_decodeLocation==DECODE_TO_TEXT) {
            throw new ConverterException(Translate.format("edi.edi!24"));
        }

        p=getAdapterParam("field");
        if (!Is.isEmpty(p)) {
            setFieldProperty(Is.isTrue(p));
        }
        p=getAdapterParam("len");
        if (!Is.isEmpty(p)) setCheckLength(Is.isTrue(p));
        
        p=getAdapterParam("seg");
        if (!Is.isEmpty(p)) m_strictOrdering=Is.isTrue(p);

        p=getAdapterParam("tbl");
        if (!Is.isEmpty(p)) setCheckCodelist(Is.isTrue(p));

        p=getAdapterParam("typ");
        if (!Is.isEmpty(p)) setCheckType(Is.isTrue(p));

        /** OPTIONALIZE MODE */
        p=getAdapterParam("opt");
        if (!Is.isEmpty(p)) m_optionalize=Is.isTrue(p);
        
        /** INTRA-SEGMENT CONSTRAINTS */
        p=getAdapterParam("intra");
        if (!Is.isEmpty(p)) m_checkIntraSegmentConstraints=Is.isTrue(p);

		// Line end characters
		p=getAdapterParam("eol");
		if (!Is.isEmpty(p)) {
			// Only the first letter decides 'y' or 'n'. Anything else is parsed as a number and
			// clamped, so "5000" becomes 1024 and "-7" becomes -1.
			switch(p.charAt(0)) {
			case 'Y':
			case 'y':
				m_segmentWrap=-1;
				break;
				
			case 'N': case 'n':
				m_segmentWrap=0;
				break;
				
			default:
				m_segmentWrap=Numbers.toInteger(p);
				m_segmentWrap=Math.min(Math.max(m_segmentWrap,-1),1024);
			}
		}
		
        p=getAdapterParam("nd");
        if (!Is.isEmpty(p)) {
			switch(p.charAt(0)) {
			case 'Y':
			case 'y':
				m_uriND='y';
				break;
				
			case 'N': case 'n':
				m_uriND='n';
				break;
				
			default:
			    m_uriND='s';
			}
		}
        
        // /noautofill
        p=getAdapterParam("noautofill");
        if (!Is.isEmpty(p)) {
            // Each input character adds at most two output characters, and four more are added
            // around them, so 32 slots per input character cannot overflow.
            char[] buf = new char[p.length() << 5]; // extra long, just in case.
            int len=0;
            buf[len++]='^';
            buf[len++]='(';
            // Letters are upper-cased and digits, '-' and '_' are kept. '.' is escaped, ','
            // becomes an alternation bar, '*' becomes ".*" unless it follows a bar, and every
            // other character is dropped. For example, "n1*,ref.01" becomes ^(N1.*|REF\.01)$.
            for (int i=0; i<p.length(); ++i) {
                char c = p.charAt(i);
                if (c>='A' && c<='Z') {
                    buf[len++]=c;
                } else if (c>='a' && c<='z') {
                    buf[len++]=(char)(c-'a'+'A');
                } else if (c>='0' && c<='9') {
                    buf[len++]=c;
                } else if (c=='-' || c=='_') {
                    buf[len++]=c;
                } else if (c=='.') {
                    buf[len++]='\\'; buf[len++]='.';
                } else if (c==',' && len>0) {
                    buf[len++]='|';
                } else if (c=='*' && len>0 && buf[len-1]!='|') {
                    buf[len++]='.'; buf[len++]='*';
                }
            }
            buf[len++]=')';
            buf[len++]='$';
            while (len>0 && buf[len-1]=='|') --len;
            if (buf.length>4) {
                try {
                    // If the assembled text is not a valid regular expression, fatal error 164 is
                    // raised against the "noautofill" parameter with the raw value.
                    m_noAutoFill=Pattern.compile(new String(buf,0,len));
                } catch (PatternSyntaxException pse) {
                    fatal(164,
                        URIProperties.getURIPropertiesContext("noautofill"), p);
                }
            }
        }
        
        // /clean=
        p=getAdapterParam("clean");
        if (!Is.isEmpty(p)) {
            switch(p.charAt(0)) {
            case 't': case 'T':
            case 'f': case 'F':
            case 'n': case 'N':
                // 't', 'f' and 'n' are stored in lower case, and any other first letter means both
                // directions. getClean reads this the same way hasAutoFill reads m_auto.
                m_clean=Character.toLowerCase(p.charAt(0));
                break;
            default:
                m_clean='b';
            }
        }
        
        // group=Y
        p=getAdapterParam("group");
        // A true value selects WRAP_YES and is tested first. A value starting with 'A' selects
        // WRAP_ALWAYS. Anything else leaves the current mode, which starts at WRAP_NO.
        if (Is.isTrue(p)) {
            m_groupMsgs=WRAP_YES;
        } else if (!Is.isEmpty(p) && "Aa".indexOf(p.charAt(0))>-1) {
            m_groupMsgs=WRAP_ALWAYS;
            
        }

        p=getAdapterParam("leading");
        if (!Is.isEmpty(p))
        {
            m_leadingZeros = Is.isTrue(p);
        }
        
        // iso=Y 
        p=getAdapterParam("iso");
        if (!Is.isEmpty(p))
        {
        	m_isoDateTime=Is.isTrue(p);
        }
        
        p=getAdapterParam("nodata");
        if (!Is.isEmpty(p)) {
        	// Empty rows are kept only when oneChar reduces the value to 'k'.
        	m_keepEmptyRows = oneChar(p,"kd")=='k';
        }
        
        p=getAdapterParam("hexpand");
        if (!Is.isEmpty(p))
        {
            m_expandHexEscape = Is.isTrue(p);
        }
        
        p=getAdapterParam("cexpand");
        if (!Is.isEmpty(p))
        {
        	// The default label shares the 'Y' branch, so any unrecognized letter also means
        	// expand.
        	switch (p.charAt(0)) {
        	
        		default:
        		case 'Y':
        		case 'y':
        			m_expandCodedElements='y';
        			break;
        			
        		case 'O':
        		case 'o':
        			m_expandCodedElements='o';
        			break;
        				
        		case 'N':
        		case 'n':
        			m_expandCodedElements='n';
        			break;
        			
        	}
        }
        
        p=getAdapterParam("strip");
        if (!Is.isEmpty(p))
        {
            m_stripComments = Is.isTrue(p);
        }
        
        p=getAdapterParam("hipaa");
        if (!Is.isEmpty(p))
        {
            // Only 'y' and 'l' enable HIPAA detection, and 'l' also turns on named loops through
            // getNamedLoops.
            switch(p.charAt(0)) {
        		default:
        			m_autodetectHIPAA='n';
        			break;

        		case 'Y':
        		case 'y':
					m_autodetectHIPAA='y';
					break;
        			
        		case 'L':
        		case 'l':
        		    m_autodetectHIPAA='l';
        		    break;
        	}
        }
        
        p=getAdapterParam("ldate");
        if (!Is.isEmpty(p))
        {
        	switch(p.charAt(0)) {
            case 'E':
            case 'e':
            	m_ldate='e';
            	break;
            	
            case 'P':
            case 'p':
            	m_ldate='p';
            	break;
            	
            case 'C':
            case 'c':
            	m_ldate='c';
            	break;
            	
            default:
        		m_ldate='h';
        	}
        }
        
        p=getAdapterParam("empty");
        if (!Is.isEmpty(p))
        {
        	switch(p.charAt(0)) {
            case 'E':
            case 'e':
            	m_empty='e';
            	break;
            	
            case 'Q':
            case 'q':
            	m_empty='q';
            	break;
            	
            default:
        		m_empty='a';
        	}
        }
        
        p=getAdapterParam("rtrim");
        if (!Is.isEmpty(p))
        {
            switch(p.charAt(0)) {
            default: m_rtrim='y'; break;
            
        	case 'N':
        	case 'n':
        		m_rtrim='n';
        		break;
        		
        	case 'A':
        	case 'a':
                m_rtrim='a';
                break;
                
        	case '1':
        	case '2':
        	case '3':
        	case 'P':
        	case 'p':
        	    // The highest digit present wins, because the '3' test runs last. "p23" gives '3',
        	    // "2" gives '2', and "P" alone gives '1'.
        	    m_rtrim='1';
        	    if (p.indexOf('2')!=-1) m_rtrim='2';
        	    if (p.indexOf('3')!=-1) m_rtrim='3';
        	    break;
        	}
        }
        
        // /zz="" 
        p=getAdapterParam("zz");
        if (!Is.isEmpty(p))
        {
            switch(p.charAt(0))
            {
        	default:    m_whichZZs='n'; break;
        	case 'M': case 'm': m_whichZZs='m'; break;
        	case 'A': case 'a': m_whichZZs='a'; break;
        	case 'D': case 'd': m_whichZZs='d'; break;
        	}
        }

        // /nochange=""
        p=getAdapterParam("nochange");
        if (!Is.isEmpty(p))
        {
            switch(p.charAt(0))
            {
        	default:    m_noChangeFill='f'; break;
        	case 'S': case 's': m_noChangeFill='s'; break;
        	}
        }
        
        // /reorder=""
        p = getAdapterParam("reorder");
        if (!Is.isEmpty(p))
        {
            switch(p.charAt(0))
            {
        	default: m_reorder='a'; break;
        	case 'N': case 'n': m_reorder='n'; break;
        	case 'S': case 's': m_reorder='s'; break;
        	}
        }

        // /compress=""
        p = getAdapterParam("compress");
        if (!Is.isEmpty(p))
        {
        	switch(p.charAt(0))
            {
        	default: m_compression='n'; break;
        	case 'R': case 'r': m_compression='r'; break;
        	}
        }
        
        // /match=t
        p=getAdapterParam("match");
        if (!Is.isEmpty(p))
        {
        	m_matchInputCount = Is.isTrue(p);
        }

        // /sign=t
        p=getAdapterParam("sign");
        if (!Is.isEmpty(p))
        {
            m_usePlusSign = Is.isTrue(p);
        }

        // /decname=segment{,...}
        p=getAdapterParam("decname");
        if (!Is.isEmpty(p)) {
            // Kept as a raw comma-separated list, which useDECModeForNames searches on each call.
            m_decNames = p.trim();
        }
        
        /** CENTURY PIVOT */
        p=getAdapterParam("cent");
        if (Is.isEmpty(p)) {
            m_century=80;
        } else {
            // The value is clamped, so "1999" becomes 99 and "-5" becomes 0. An absent /cent puts
            // the pivot back to 80.
            m_century=Math.min(99,Math.max(0,Numbers.toInteger(p)));
        }
        p=getAdapterParam("setup");
        if (!Is.isEmpty(p)) {
        	switch(p.charAt(0)) {
            // Unrecognized letters select 'd'. 'Y' and 'F' both select 'f'.
            default:
                m_dosetupseg='d';
                break;
            case 'B':
            case 'b':
                m_dosetupseg='b';
                break;
            case 'N':
            case 'n':
                m_dosetupseg='n';
                break;
            case 'Y':
            case 'F':
            case 'y':
            case 'f':
                m_dosetupseg='f';
                break;
            case 'T':
            case 't':
                m_dosetupseg='t';
                break;
        	}
        }
        // SEGMENT & message count truth/strictness
        p=getAdapterParam("count");
        if (!Is.isEmpty(p)) 
        {
            switch(p.charAt(0))
            {
            // The default is to ignore counts. 'y' or 't' selects strict counting, and 'm' selects
            // the multi mode.
            default: m_strictCounts=EDI_COUNTS_IGNORE; break;
            case 'y': case 'Y': case 't': case 'T':
                m_strictCounts=EDI_COUNTS_STRICT; break;
            case 'm': case 'M':
                m_strictCounts=EDI_COUNTS_MULTI; break;
            }
        }

        p=getAdapterParam("long");
        if (!Is.isEmpty(p)) {
        	// 'n' gives short names for both, 's' long segments only, 'e' or 'y' long elements
        	// only, and 'a' long names for both. Any other value is read as a boolean for element
        	// names, and segment names stay short.
        	switch(p.charAt(0)) {
            case 'n': case 'N':
            	m_getElementLong=m_getSegmentLong=false;
                break;
            case 's': case 'S':
            	m_getSegmentLong=true;
            	m_getElementLong=false;
                break;
            case 'e': case 'y': case 'E': case 'Y':
            	m_getElementLong=true;
            	m_getSegmentLong=false;
                break;
            case 'a': case 'A':
            	m_getElementLong=m_getSegmentLong=true;
                break;
            default:
            	m_getElementLong=Is.isTrue(p); 
            	m_getSegmentLong=false;
        	}
        }
        
        // An explicit /indent always wins. Otherwise indentation is off only when both /decode and
        // /field were explicitly set to no.
        p=getAdapterParam("indent");
        if (!Is.isEmpty(p)) {
            m_indent=Is.isTrue(p);
        } else
            if (m_explicitDecodeNo &&m_explicitFieldNo) {
               m_indent=false;
            } else {
               m_indent=true;
            }
        
        // /strict=t
        p=getAdapterParam("strict");
        if (!Is.isEmpty(p)) setCheckStrict(Is.isTrue(p));
        
        // /blank=t
        p=getAdapterParam("blank");
        if (!Is.isEmpty(p)) m_blanks=Is.isTrue(p);
        
        // /auto=
        p=getAdapterParam("auto");
        if (!Is.isEmpty(p)) {
            switch(p.charAt(0)) {
            case 't': case 'T':
            case 'f': case 'F':
            case 'n': case 'N':
                m_auto=Character.toLowerCase(p.charAt(0));
                break;
            default:
                m_auto='b';
            }
        }
        
        // /toobig=...
        p=getAdapterParam("toobig");
        if (!Is.isEmpty(p)){
            // The value is clamped, so "3" becomes 10 and anything above 0x7FFE becomes 0x7FFE.
            m_toobig=Math.min(Math.max(Numbers.toInteger(p),10),0x7FFE);
        }
        
        p=getAdapterParam("loop-prefix");
        if (!Is.isEmpty(p)) {
            m_loopPrefix=Is.isTrue(p);
        }
        
        p=getAdapterParam("loopnames");
        if (!Is.isEmpty(p)) m_namedLoops=Is.isTrue(p);
        
        p=getAdapterParam("llnx");
        // Negative lengths become 0.
        if (!Is.isEmpty(p)) m_loopNameMaxLen=Math.max(0,Numbers.toInteger(p));
        
        p=getAdapterParam("collapse");
        if (!Is.isEmpty(p)){
        	m_collapse=oneChar(p, "nsy");
        }

        p=getAdapterParam("dialect");
        if (!Is.isEmpty(p)){
    		// The dialect name is normalized to upper case and trimmed so that the equality checks
    		// below and later lookups match regardless of case.
    		m_forcedDialect=p.toUpperCase().trim();
        }
    	// These checks use the stored field, so a dialect forced by an earlier call is re-checked
    	// even when /dialect is absent now.
    	if ("DOD".equals(m_forcedDialect))
    	{
    		error(152,getContext(),m_forcedDialect);
    	}
    	else if ("SWIFT".equals(m_forcedDialect))
    	{
    		error(151,getContext(),m_forcedDialect);
    	}
    	// Forcing HIPAA turns on detection 'y' only if detection was off, so an existing 'l' is
    	// kept.
    	if ("HIPAA".equals(m_forcedDialect) && m_autodetectHIPAA=='n') {
    		m_autodetectHIPAA='y';
    	}

        p=getAdapterParam("version");
    	if (!Is.isEmpty(p)){
    		m_forcedVersion=p.toUpperCase().trim();
    	}

        p=getAdapterParam("message");
    	if (!Is.isEmpty(p)){
    		p=p.toUpperCase().trim();
    		int slash=p.indexOf('/');
    		// A slash strictly inside the value splits message and version, so "850/004010" sets
    		// message 850 and version 004010, overriding /version. A slash at either end leaves
    		// the whole string as the message.
    		if (slash>0 && slash<p.length()-1) {
    			m_forcedVersion=p.substring(slash+1);
    			p=p.substring(0,slash);
    		}
    		m_forcedMessage=p;
    	}

    	p=getAdapterParam("syntax");
    	if (!Is.isEmpty(p))
    	{
    		m_forcedSyntax=Numbers.toInteger(p);
    	}
    	
    	p=getAdapterParam("ta1");
        if (!Is.isEmpty(p)) {
            switch(p.charAt(0)) {
            
            default:
                m_acknowledgementWithTA1='n';
                break;

            case 'y': case 'Y':
                m_acknowledgementWithTA1='y';
                break;
                
            case 'a': case 'A':
                m_acknowledgementWithTA1='a';
                break;
            }
        }

		// Segment date validation
		p=getAdapterParam("svd");
		if (!Is.isEmpty(p))
		{
			m_svd = Is.isTrue(p);
		}
		// The ignore table and the namespace settings are read last. canIgnoreError and error also
		// build the ignore table lazily if this has not run yet.
		parseIgnoreUriProperty();
        parseNamespaceUriProperties();
}
    

    private boolean m_indent=true;
	private Symbol m_symbol;
	private Charset m_charset;
	private Tokenizer m_ediTokenizer;

    protected Parser m_sr;
    protected XWriter m_xw;
    
    private boolean m_explicitFieldNo=false;

    private boolean m_checkIntraSegmentConstraints=false;

    private boolean getIndent()
    {
        return m_indent;
    }

    public synchronized Calendar getDate()
    {
    	// The date is created once and then reused for the whole run. Debug runs pin it to a fixed
    	// timestamp so that generated samples repeat exactly. The method is synchronized so that
    	// only one Calendar is created.
    	if (m_date==null)
    	{
    		m_date = Calendar.getInstance();

    		// If debugging, fix date for sample file.
    		if (getDebug())
    		{
    			m_date.set(Calendar.YEAR,2007);
    			m_date.set(Calendar.MONTH, 5);
    			m_date.set(Calendar.DAY_OF_MONTH,5);
    			m_date.set(Calendar.HOUR_OF_DAY, 4);
    			m_date.set(Calendar.MINUTE, 3);
    			m_date.set(Calendar.SECOND, 2);
    			m_date.set(Calendar.MILLISECOND,10);
    		}
    	}
    	
    	return m_date;
    }
    private Calendar m_date;
    
    public void setDate(Calendar d) {
        m_date=d;
    }

    private String m_forcedDialect;
    
    private String m_forcedVersion;
    
    private String m_forcedMessage;
    
    private int m_forcedSyntax;
    
    protected void parseNamespaceUriProperties()
    {
    	String p;
    	p=m_namespacePrefix=getAdapterParam("prefix");
        // Empty parameters are stored as null, and firstSegment later turns null into an interned
        // empty string.
        m_namespacePrefix=Is.isEmpty(p)?null:p;
        p=m_namespaceUri=getAdapterParam("uri");
        m_namespaceUri=Is.isEmpty(p)?null:p;
    }

    protected void parseValidateUriProperty()
    {
    	String c;
    	c = getAdapterParam("val");
        if (!Is.isEmpty(c)) m_validate=Is.isTrue(c);
    }

    
    /**
     * Remap a loop tag, applying renames, the loop prefix and a possible
     * numeric suffix.
     * @param dialect
     * @param message
     * @param tag
     * @param suffix -1 to take the suffix from the loop suffix map, else appended if positive
     * @return New tag name and the original tag, the latter null if not remapped.
     */
    String[] getRemappedGroupTag(Dialect dialect, String message, String tag, int suffix) {
    	// Precedence is: a message-qualified rename, then a plain rename only while the loop
    	// prefix is off, then the loop prefix for GROUP_ and UNIQUE_ tags, then a suffix. For
    	// example, with message 850, tag GROUP_1, prefix on, no renames and suffix 2, the result
    	// is formatMessageTag("850") + "_GROUP_1_2" with original GROUP_1.
    	String
    		newTag=tag
    		,newTagSuffix=null
    		, temp;
    	boolean
    	    override=false;
    	
        Map<String,String> map;
        Map<String,String[]> msgmap;
        
    	if (m_extender!=null && (map=m_extender.getRenameMap())!=null)
    	{
    		if ((temp=map.get(message+"_"+newTag))!=null)
    		{
    			newTagSuffix=tag;
    			newTag=temp;
    			override=true;
    		} else {
	    		if (!getLoopPrefix() && (temp=map.get(newTag))!=null) {
	    			newTagSuffix=tag;
	    			newTag=temp;
	    	        override=true;
	    		}
    		}
    	}
    	
        // A rename blocks the prefix, so a renamed loop never also gets the message prefix.
        if (!override && getLoopPrefix() && (newTag.startsWith("GROUP_") || newTag.startsWith("UNIQUE_")))
        {
        	newTagSuffix=tag;
        	newTag = dialect.formatMessageTag(message)+"_"+newTag;
        }

        // With suffix -1, the suffix "_1" is added only when the loop suffix map lists this
        // message's tag. Positive suffixes are always appended, but on their own they do not mark
        // the tag as remapped.
        if (suffix == -1 && m_extender!=null &&(msgmap=m_extender.getLoopSuffixMap())!=null && msgmap.get(message+"_"+tag)!=null)
        {
            newTag = newTag + "_" + 1;
        	newTagSuffix=tag;
        }
        else if (suffix > 0)
        {
            newTag = newTag + "_" + suffix;
        }
    	// Only remapped names are interned through the name table. Unchanged tags are returned as
    	// they were given.
    	if (newTagSuffix!=null)
    	{
			newTag=getNameTable().internString(newTag);
    	}
    	
        return new String[]{newTag, newTagSuffix};
    }
    
    /**
     * Look up the rename of a tag, ignoring anything from its first dash on.
     * @param dialect
     * @param tag
     * @return New tag name and the original tag, or the tag and null if not renamed.
     */
    String[] getRemappedTag(Dialect dialect, String tag) {
    	Map<String,String> map;
    	String newTag, dash;
        
    	if (m_extender!=null && (map=m_extender.getRenameMap())!=null)
    	{
    		newTag=tag;
    		// Everything from the first dash on is ignored for the lookup, so "N1-02" is looked up
    		// as "N1". The result carries the renamed base without the dash part.
    		if ((dash=newTag).indexOf('-')!=-1) {
    			dash=dash.substring(0,dash.indexOf('-')); 
    		}
    		if ((dash=map.get(dash))!=null)
    		{
    			return new String[]{getNameTable().internString(dash),tag};
    		}
    	}
    	
    	return new String[]{tag,null};
    }
    
    /**
     * Rename processing that is io-direction neutral.
     * @param name The name to be remapped.
     * @return New tag, or null if the tag requested is not mapped thusly.
     */
    public String doRename(String name) {
     	Map<String,String> map;
     	String newName;
     	
    	// Unlike the tag remappers, this returns null rather than the input when there is no
    	// rename, so callers can tell "not renamed" apart.
    	if (m_extender!=null && (map=m_extender.getRenameMap())!=null)
    	{
    		if ((newName=map.get(name))!=null)
    		{
    			return getNameTable().internString(newName);
    		}
    	} 
    	
    	return null;
    }
    
    /**
     * Get the MapCode corresponding to a Map Sef entry.
     * @param name
     * @return something or null
     */
    public MapCode getMapCode(String name)
    {
    	Map<String,MapCode> map;
    	
    	if (m_extender!=null && (map=m_extender.getMapCodesMap())!=null)
    	{
    		return map.get(name);
    	}
    	return null;
    }
    
    /**
     * Return the set of keys known to map-codes
     * @return iterator over the keys, empty if there are none
     */
    Iterator<String> getMappedCodesIterator()
    {
    	Map<String,MapCode> map;
    	
    	if (m_extender!=null && (map=m_extender.getMapCodesMap())!=null)
    	{
    		return map.keySet().iterator();
    	}
    	// A shared empty iterator is cast here, so callers always get an iterator and never null.
    	return (Iterator<String>) NullIterator.INSTANCE;
    }

    Map<String,String[]> getLoopSuffixMap(String message) {
        Map<String,String[]> map;
        // The whole suffix map is returned, not just this message's entry, and only when the map
        // has a key for the message.
        if (
            	m_extender!=null 
        		&&(map=m_extender.getLoopSuffixMap())!=null 
        		&& map.containsKey(message)
        )
        {
            return map;
        }
        return null;
    }

    public boolean getClean()
    {
        // Cleaning follows the same direction letters as autofill: 'b' for both, 't' to XML, 'f'
        // from XML.
        return m_clean=='b' || m_clean==(toXML() ? 't' : 'f');
    }

    public Tokenizer getEDITokenizer()
    {
    	return m_ediTokenizer;
    }
    
    void setEDITokenizer(Tokenizer val)
    {
    	m_ediTokenizer = val;
    }
    
    public Parser getParser()
    {
    	return m_sr;
    }
    
    public UnoBuffer getUnoBuffer()
    {
    	return getParser().getUnoBuffer();
    }
    
    public Dialect getDialect()
    {
    	// Whichever direction is active supplies the dialect. The XML-output parser is checked
    	// first, then the XML-input handler, then the schema Flags.
    	if (m_sr!=null)
    	{
    		return m_sr.getDialect();
    	}
    	
    	if (m_handler!=null)
    	{
    		return m_handler.getDialect();
    	}
    	
    	if (m_flags!=null)
    	{
    		return m_flags.getDialect();
    	}
    	
    	return null;
    }
    
    public boolean getCopyMessageToErrorReport()
    {
        // With no parser, such as during XML input, messages are never copied to the error report.
        if(getParser()==null) {
            return false;
        }

        Dialect dialect = getDialect();
        if(dialect==null) {
            return false;
        }

        return dialect.getCopyMessageToErrorReport();
    }
    
    
    public boolean isFirstSegmentAHeader()
    {
        return true;
    }

    public boolean isLastSegmentATrailer()
    {
    	return true;
    }
    
    protected EDIParserListener m_edipl;
    private Handler m_handler;
	private boolean m_bof;
	
	public void setConverterListener(ConverterListener l)
	{
		super.setConverterListener(l);
		// Keeping the typed listener lets newSegnum report every new segment number to it.
		if (l instanceof EDIParserListener) m_edipl=(EDIParserListener)l;
	}
	
	/**
	 * When this is set, errorBuilder uses it in preference to the parser's buffer to name the
	 * failing segment.
	 */
	private StrBuilder m_unparsedSegment=null;
    
	/**
     *  When set, decides which segments are skipped entirely.
     */
	private AnalyzeReport m_analyzeReport;
	
	public void setAnalyzeReport(AnalyzeReport analyzeReport) {
		m_analyzeReport = analyzeReport;
	}
	
	public AnalyzeReport getAnalyzeReport() {
		return m_analyzeReport;
	}
	
	public boolean usingAnalyzeReport() {
		return m_analyzeReport != null;
	}
	
//------------------------------------------------------------------------------
//
//  ToXML processing
//
//------------------------------------------------------------------------------

	public void initToXml(XWriter xrw)
	{
		// Resets every per-run field so the adapter can be reused. m_bof makes the next next()
		// call perform the one-time setup.
		m_direction=1;
		m_segnum=0;
		m_xw=xrw;
		m_xsd=null;
		m_qw=null;
		m_hw=null;
		m_bof=true;
		m_sr=null;
    }

	/**
	 * Returns true while segments remain. Each call writes at most one segment, and the call that
	 * finds no segment closes the document and returns false. Without an XWriter, the call is
	 * routed to schema generation instead.
	 */
	@Override
	public boolean next() throws Exception
	{
		if (m_xw==null) return nextXsd();
		
		SegWrapper sw;
		boolean first;

		/* --- Increment segment count BEFORE XWriter triggers! --- */
		
		newSegnum();
		int segnum=getSegnum();
		
		if (m_bof)
		{
			// Parameters are read only now, once the source and configuration are attached, and
			// before the Symbol and Charset that depend on them are created.
			updateParams();
			if (!getIndent()) m_xw.indent(false, 0, ' ', null);
			// Deferred instantiation
			newSymbolAndCharset();
			
			UnoReader r;
			// A byte-only adapter cannot read characters, so fatal error 140 is raised in that
			// case. Otherwise a byte source is decoded using the /encoding parameter.
			if (requiresBinaryData())
			{
				if (isSourceACharacterStream()) fatal(140,null);
				r=new UnoReader(this, getSourceAsByteStream(),null);
			}
			else
			{
				if (isSourceACharacterStream())
				{
					r=new UnoReader(this, getSourceAsCharacterStream());
				}
				else
				{
					r=new UnoReader(this, getSourceAsByteStream(),getAdapterParam("encoding"));
				}
			}

			newParser(r);
			m_bof=false;
			// The first segment is read as segment 1, which matches the counter value that the
			// first newSegnum produced after initToXml reset it.
			sw=firstSegment();
			first=true;
		}
		else
		{
			sw=m_sr.getSegment(segnum);
			first=false;

		}
		// A null segment means the input is exhausted. lastSegment closes the document, and false
		// tells the caller to stop.
		if (sw == null)	{
			lastSegment();
			return false;
		}
		
		// Segments that the analyze report marks as skipped are never written, but they still
		// count and are still released below.
		if (!skipSegment(segnum))
		{
			try {
				// Message-end checks run against the incoming segment's name, except on the first
				// segment, which firstSegment already handled.
				if (!first) m_sr.getDialect().checkMessageEnd(HandlerBase.prefixOnly(sw.getName()),m_xw,null);
			
	    		sw.setDialect(m_sr.getDialect());
				sw.getSegment().writeXML(m_xw);
				
			} catch (SAXException saxe)	{
	    		// The XML stream is closed before the SAX error is rethrown, so the output stays
	    		// well formed. A second failure while closing is discarded in favour of the
	    		// original.
	    		try { m_xw.endStream(); } catch (SAXException e2) {}
				throw saxe;
			}
		}
		// Releasing after writing lets the parser drop the segment's buffer, whether or not the
		// segment was written.
		m_sr.releaseSegment(segnum);
		return true;
	}

    private SegWrapper firstSegment() throws Exception {

        // Delimiter and symbol settings taken from the URI are applied before segment 1 is read.
        m_symbol.assignFromURI(this);

        SegWrapper s = m_sr.getSegment(1);
        if(s == null) {
            return null;
        }
        
        // The tokenizer can be built only now that reading segment 1 has established the dialect.
        setEDITokenizer(getDialect().createEDITokenizer(this));
        
        // Long names need the message name known to the parser. Without it, both long modes are
        // turned off for the rest of the run.
        if((getElementLong() || getSegmentLong()) && m_sr.getName()==null) {
            m_getElementLong=m_getSegmentLong=false;
        }
        
        // EDIFACT gets an extra check on the raw buffer of the first segment.
        if (getDialect() instanceof EDIFACT) ((EDIFACT)getDialect()).initialSegmentCheck(s.getBuffer());
        
        m_namespacePrefix=getNameTable()
            .internString(m_namespacePrefix==null
                ? ""
                    : m_namespacePrefix);
        
        m_namespaceUri=getNameTable()
            .internString(m_namespaceUri==null
                ? ""
                    : m_namespaceUri);
        
        // A namespace is declared only when the prefix or the URI is non-empty. Both were interned
        // as empty strings when not given.
        if ((m_namespacePrefix.length()+m_namespaceUri.length())>0) {
            m_xw.namespace(m_namespacePrefix,m_namespaceUri);
        }
        // The root element is named after the message, or "EDI" when the parser has no name.
        String rootElement=getNameTable()
                .internString(m_sr.getName()==null
                    ? "EDI"
                        : m_sr.getName());
        
        m_xw.startElement(rootElement);
        // Emit the setup segment directly.
        if (m_sr.getDialect() != null)
        {
            	m_sr.getDialect().writeSetupSegment(m_xw);
        }

        return s;
        
    } // firstSegment


    private void lastSegment() throws Exception
    {
        Dialect dialect=m_sr.getDialect();
        
        // Counts still open at the end of input are reported as error 130 against the current
        // segment.
        if (dialect.getCursor().multiCheckRemaining())
        {
        	error(130,dialect.currentSegmentContext());
        }
        
        String last=dialect.current()==null ? "" : dialect.current().name();
        
        // If the stream did not end on a finale segment, autofill may add one. Otherwise, with
        // strict checking on inside an interchange that needs a finale, error 1084 is raised.
        if (!dialect.isFinale(last)) 
        {
        	if (!hasAutoFill() || !dialect.autoFinale(m_xw,m_segnum))
        	{
        		if (getChecksStrict() && dialect.needsFinale() && dialect.isInInterchange())
        		{
        			error(1084,null);
        		}
        	}
        }
        
        dialect.endStream(m_xw);
    	// Resetting the direction makes toXML() and fromXML() both false after the run.
    	m_xw.leave(0);
    	// Get ready to signal No More!
    	m_direction=0;	

    }
    
//------------------------------------------------------------------------------
//
//  ToXSD Processing
//
//------------------------------------------------------------------------------

	protected XWriter m_xsd=null;
	protected Writer m_qw=null;
	protected XWriter m_hw=null;
	protected XWriter m_ew=null;
	protected Flags m_flags=null;
	
	/**
	 * Stores the writers for nextXsd. xsd is wrapped so that names written through it are interned
	 * in the adapter's name table, and m_xw is cleared so next() takes the schema branch.
	 */
	@Override
	protected void initToXsd(XWriter xsd, Writer qw, XWriter hw, XWriter ew) throws InternalConverterError, IOException, Exception
	{
		// Establish initial state.
		m_xw=null;
		m_xsd=null;
		m_qw=qw;
		m_hw=hw;
		m_ew=ew;
		if (xsd!=null)
		{
			m_xsd=new XWriterInterner(xsd,getNameTable());
		}
	}
	
	
	/**
	 * Runs the whole generation in a single call and always returns false.
	 */
	protected boolean nextXsd() throws Exception
	{
		if (m_flags==null)
		{
	        // Flags is built while all four writer fields are null and then the writers are
	        // restored. This gives its construction the same null writer state it gets in a fresh
	        // adapter.
	        updateParams();
	
	        // Construction of each Flags assumes a pristine initialization
	        
	        XWriter xsd=m_xsd;
	        Writer qw=m_qw;
	        XWriter hw=m_hw;
			XWriter ew=m_ew;
			
	        m_xsd=null;
	        m_qw=null;
	        m_hw=null;
	        m_ew=null;
	
	        m_flags=new Flags(this);
	
	        // re-set my state
	        m_xw=null;
	        m_xsd=xsd;
	        m_qw=qw;
	        m_hw=hw;
			m_ew=ew;
		}
		// The dialect's generators write to whichever of the four writers are non-null. Afterwards
		// the XSD stream is ended and all writers are dropped, so a repeated call has nothing left
		// to write to.
		m_flags.getDialect().callGenerators(m_xsd,m_qw,m_hw,m_ew, m_flags);
		if (m_xsd!=null)
		{
			m_xsd.endStream();
		}
		m_xsd=null;
		m_qw=null;
		m_hw=null;
		m_ew=null;
		return false;
	}
	
    boolean isSampleGeneration()
    {
    	// Sample generation is recognized only by the presence of the sample writer passed to
    	// initToXsd.
    	return m_ew!=null;
    }

    public boolean useSample()
    {
    	try
    	{
    		// A sample source is used only if a real source is attached and at least one of
    		// dialect, message or version was left unforced. Any exception while checking counts
    		// as no.
    		return getSource()!=null
    			&& !(getSource() instanceof Smart.NullSource)
    			&& 
    			(
    				Is.isEmpty(getAdapterParam("dialect")) || 
    				Is.isEmpty(getAdapterParam("message")) || 
    				Is.isEmpty(getAdapterParam("version"))
    			);
    	} catch (Exception e)
    	{
    		return false;
    	}
    }
    // end (sample)

//------------------------------------------------------------------------------
//
//  fromXML processing
//
//------------------------------------------------------------------------------

    @Override
    protected XHandler getXHandlerImpl() throws IOException
	{
		// Starts an XML-to-EDI run. The output streams are cleared so getNativeOutput creates them
		// for this run, and the handler is kept for getDialect.
		m_direction=-1;
		m_segnum=0;
		m_nativeOutput=null;
		m_binaryOutputStream=null;
		return m_handler=new Handler(this);
    }
	
    private UnoWriter m_nativeOutput;
    private OutputStream m_binaryOutputStream;
    
    UnoWriter getNativeOutput() throws ConverterException, IOException
    {
    	// The writer is created on first demand and reused until completed() clears it. Its byte
    	// or character form follows the same rules as the reader in next().
    	if (m_nativeOutput==null)
    	{
    		if (requiresBinaryData())
    		{
    			if (isResultACharacterStream()) fatal(141,null);
    			m_nativeOutput=new UnoWriter(this,getResultAsByteStream(),null);
    		}
    		else
    		{
    			if (isResultACharacterStream())
    			{
    				m_nativeOutput=new UnoWriter(this, getResultAsCharacterStream());
    			}
    			else
    			{
    				m_nativeOutput=new UnoWriter(this, getResultAsByteStream(),getAdapterParam("encoding"));
    			}
    		}
    	}
    	return m_nativeOutput;
    }
    
    /**
     * returns OutputStream - see getNativeOutput()
     */
    public OutputStream getBinaryOutputStream(){
        // This depends on getNativeOutput having already created m_nativeOutput, and the stream is
        // cached after the first call.
        if (m_binaryOutputStream == null)
        	m_binaryOutputStream = m_nativeOutput.getBinaryOutputStream();
        	
        return m_binaryOutputStream;
    }
    
    
    void completed() throws IOException
    {
    	// The output references are dropped before onInputFinished, and the direction is reset, so
    	// a later run starts fresh.
    	m_nativeOutput=null;
    	m_binaryOutputStream=null;
    	onInputFinished();
    	m_direction=0;
    }
    
    
    /**
     * Called whenever a value is not found in its codelist.
     * Passed the name of the element and the un-coded value.
     * @return the listener's replacement value, or null if there is no
     *         current segment or listener.
     */
    public String unknown(String name, Address a, String value) {
    	Dialect d = getDialect();
    	// With no dialect or no current segment there is no address to report, so no replacement
    	// is offered.
    	if (d==null) return null;
    	Segment s=d.current();
    	if (s==null) return null;
    	EDIConverterListener eciml = getEDIConverterListener();
        return eciml!=null?(eciml.unknownCodelistValue(s.name(), a.getPos(), a.getSub(), a.getTri(), a.getRep1(), name, value)):null;
    }

    /**
     *  Deal with invalid characters, returns a replacement or -1
     */
    int invalid(char c) 
    {
    	EDIConverterListener eciml = getEDIConverterListener();
    	// Without an EDI listener, -1 means no replacement character.
    	return eciml!=null?(eciml.invalidCharacter(c, getCharset().forced())):-1;
    }
	
    protected StrBuilder getLocalErrorInfo(Dialect d, int e, EDIContext ctx) throws IOException {

    	Bag xte;
    	String local=null;

        // Lookups go from most to least specific: the tag with the error number, the tag alone,
        // the segment with the number, the segment alone, the number alone, and finally
        // "unspecified". The first hit wins.
        xte=d.getResource(d.getCode()+"TE","ALL",null,false);
    	
    	if (xte!=null) {
    		
    		local=xte.get(ctx.getTag()+"-"+e);
    		if (local==null) {
    			local=xte.get(ctx.getTag());
    		}        		
    		if (local==null) {
    			local=xte.get(ctx.getSegmentName()+"-"+e);
    		}
    		if (local==null) {
    			local=xte.get(ctx.getSegmentName());
    		}
    		if (local==null) {
    			local=xte.get(""+e);
    		}
    		if (local==null){
    			local=xte.get("unspecified");
    		}
    		
    	}
    			
    	return local==null ? null : new StrBuilder(local);

    }    
    
    private boolean isWarning(StrBuilder localErrorInfo) {
    	
    	if (localErrorInfo==null) {
    		return false;
    	} else if (localErrorInfo.startsWith("*W")) {
    		localErrorInfo.delete(0,2);
            // Strip optional comma
    		if (localErrorInfo.startsWith(",")) {
    			localErrorInfo.deleteCharAt(0);
    		}
    		return true;
    	} else {
     	   return false;
    	}
    	
    }
    
    private String getNativeCode(StrBuilder localErrorInfo) {
    	
    	// Returns the text after the first comma, so "TBL,CODE" gives "CODE". A missing comma, or
    	// one in position 0, gives null.
    	int commaLoc = localErrorInfo.indexOf(',');
    	return commaLoc > 0 ? localErrorInfo.substring(commaLoc+1) : null;
    	
    }
    
    private String getNativeTable(StrBuilder localErrorInfo) {

    	int commaLoc = localErrorInfo.indexOf(',');
    	return commaLoc > 0 ? localErrorInfo.substring(0,commaLoc): null;
    	
    }

    
    public void warning(int errno, ConverterContext ctx, String... args) throws ConverterException {
    	warning(errno, null, null, ctx, args);
    }

    public void warning(int errno, String nativeTable, String nativeError, ConverterContext ctx, String... args) throws ConverterException {
        
    	if (m_ignoreError==null) {
    		parseIgnoreUriProperty();
    	}
    	
    	// Errors listed as ignored are dropped silently, before any message is built.
    	if (m_ignoreError.length>(errno & 0x3ff) && m_ignoreError[errno & 0x3ff]) {
    		return;
    	}
    			
    	ConverterException ce = errorBuilder(errno, ctx, 'W', null, args);
    	if (nativeTable!=null && nativeError!=null && ce instanceof EDIConverterException)
    		((EDIConverterException) ce).setNativeError(nativeTable, nativeError);

		warning(ce);

    }
    
    public void error(int errno, ConverterContext ctx, String... args) throws ConverterException {
    	error(errno, null, null, ctx, args);
    }
    
    public void error(int errno, String nativeTable, String nativeError,
    		ConverterContext ctx, String... args) throws ConverterException {
    	
    	if (m_ignoreError==null) {
    		parseIgnoreUriProperty();
    	}

    	if (m_ignoreError.length>(errno & 0x3ff) && m_ignoreError[errno & 0x3ff]) {
    		return;
    	}
    	
    	Dialect dialect=getDialect();
    	
    	// For HL7, the dialect's local error table can downgrade an error to a warning. A failure
    	// while reading that table is ignored, and the error goes ahead as an error.
    	if (dialect instanceof HL7) {
    		try {
    			if (ctx==null) {
    				ctx=getContext();
    			}
    			StrBuilder local = getLocalErrorInfo(dialect, errno, ((EDIContext)ctx));
    			if (isWarning(local)) {
    				warning(errno, ctx, args);
    				return;
    			}
    		} catch (IOException e){
    		}
    	}
    	
		// Native table and error values passed in by the caller are attached only when the builder
		// produced an EDI-specific exception.
		ConverterException ce = errorBuilder(errno, ctx, 'E', null, args);
		if (nativeTable!=null && nativeError!=null && ce instanceof EDIConverterException)
			((EDIConverterException) ce).setNativeError(nativeTable, nativeError);
			
		error(ce);

    }
    
    public void fatal(int errno, ConverterContext ctx, String... args) throws ConverterException {
    	fatal(errno, null, null, ctx, args);
    }
    
    public void fatal(int errno, String nativeTable, String nativeError,
    		ConverterContext ctx, String... args) throws ConverterException {
		// Fatal errors do not consult the ignore table, so they cannot be suppressed.
		ConverterException ce = errorBuilder(errno, ctx, 'F', null, args);
		if (nativeTable!=null && nativeError!=null && ce instanceof EDIConverterException)
			((EDIConverterException) ce).setNativeError(nativeTable, nativeError);
			
		fatal(ce);
	}
    
    private boolean m_inErrorBuilder;
    
    public ConverterException errorBuilder(int errno, ConverterContext ctx, 
    		char severity, Throwable cause, String... args) {

		// Building a message can itself report errors. Re-entry returns null instead of recursing,
		// and the finally block clears the guard even if building throws.
		if (m_inErrorBuilder) {
			return null;	// re-entered while building an error
		}
		
		if (ctx==null) {
			ctx=getContext();
		}
		
		m_inErrorBuilder = true;
		
		try {
			return errorBuilderStateful(errno,ctx,severity,cause,args);
		} finally {
			m_inErrorBuilder = false;
		}
    	
    }

    /**
     * Builds the translated message text. Context details are attached only for EDI contexts, and
     * a plain ConverterException is returned for any other context.
     */
    protected ConverterException errorBuilderStateful(int errno, ConverterContext ctx, 
    		char severity, Throwable cause, String... args) {

        Dialect dialect=getDialect();
        EDIContext context=null;
        Segment thisSeg=null;
        
		if (ctx instanceof EDIContext)
        {
			context=(EDIContext)ctx;
            thisSeg=context.getSegment();
            // If the context names neither a segment object nor a segment name, the dialect's
            // current segment stands in for it.
            if(thisSeg==null && context.getSegmentName()==null && dialect!=null) {
                thisSeg=dialect.current();
            }
        }
        
		// The displayed number keeps the low ten bits, so 1084 shows as 60, while the translated
		// text below is looked up by the full number.
		int baseErrno=errno & 1023;
		
        StrBuilder localErrorInfo=null;
        
        if (dialect!=null && context!=null) {
            try { 
            	localErrorInfo = getLocalErrorInfo(dialect, errno, context);
        	   // A "*W" entry in the local error table downgrades the severity to warning here,
        	   // for every dialect.
        	   if ( isWarning(localErrorInfo) ) {
        		   severity = 'W';
        	   }
            } catch (IOException e) {
            }
        }

        if (localErrorInfo==null) {
        	localErrorInfo = new StrBuilder(0);
        }
        
        StrBuilder msg=new StrBuilder(250);
        
        String eol=System.getProperty("line.separator");
        
        // The header starts with "[DDE", the severity letter and the number. substring(1,9) later
        // reads this code back as the eight characters after the bracket, assuming a
        // four-character number field.
        msg.append("[DDE"+severity);
        msg.append(Numbers.toString(baseErrno,10,4));
        msg.append("] ");
        
        switch(severity) {
        case 'W':msg.append("WARNING");msg.append(' ');break;
        case 'E':msg.append("ERROR");msg.append(' ');break;
        case 'F':msg.append("FATAL ERROR");msg.append(' ');break;
        }
		
		msg.append(Translate.format("edi.error."+Integer.toString(errno),args));
		
		msg.append(eol);
		
        if(dialect!=null) {
            msg.append("  Dialect: ").append(dialect.getName()).append(eol);
            if(dialect.getVersionInfo().formatErrorMessage(dialect, msg)) {
                msg.append(eol);
            }
            if (dialect.getMessageType()!=null) {
                msg.append("  Message: ").append(dialect.getMessageType()).append(eol);
            }
        }
        
		String seg=null;

		if(context!=null) {
		    seg=context.getSegmentName();
		}
		
		StrBuilder segBuf=null;
		// When the context does not name a segment, the text of the unparsed segment, or else the
		// parser's buffer, supplies one.
		if (seg==null) {
                if(m_unparsedSegment!=null) {
                    segBuf=m_unparsedSegment;
                } else if (m_sr!=null) {
                    segBuf=m_sr.getBuffer();
                }
            if (segBuf!=null) {
                seg=Parser.getBufferInitial(segBuf);
            }
        }
		ctx.formatErrorMessage(msg);
		
        // Give the user a clue about the error itself

		String vrsn=null,
			code=null, 
			explain=getErrorExplanationString(errno);
        
        // Explanations are wrapped to the message's line length and appended only when the
        // translation has one.
        if(explain.length()>0) {
            msg.append(eol);
            msg.append(StrBuilder.wrapTo(explain,msg.getMaxLineLength()));
        }
        
        EDIConverterException ece=null;
        ConverterException ce;
        
        // Outside an EDI context, only the message and an error code taken from its header are
        // produced.
        if (context==null) {
            if (cause==null) {
                ce=new ConverterException(msg.toString());
            } else {
                ce=new ConverterException(msg.toString(),cause);
            }
            
            ce.setErrorCode(msg.substring(1,9));
            return ce;
        }
                
        if (cause==null) {
            ece=new EDIConverterException(msg.toString(),context);
        } else {
            ece=new EDIConverterException(msg.toString(),cause,context);
        }
        ece.setParameters(args);
        
		// The element name is taken from the segment that actually failed, not just from the
		// segment name.
		if (thisSeg!=null)
        {
            code=thisSeg.elementNameForError(context);
		}

        if (dialect!=null) {
            ece.setTransactionSet(dialect.getMessageType());
            ece.setVersion(vrsn);
            ece.setDialect(dialect);
        }
        
		if(context!=null) {	// Always true here.
			
            // Each position field is set only when it holds a real value: an offset of 0 or more,
            // a line of 1 or more, and a segment number of 1 or more.
            if(context.getOffset()>=0) {
                ece.setOffset(context.getOffset());
            }
			
            if (context.getLineNum()>0) {
                ece.setDataLine(context.getLineNum());
            }
            
            if (context.getSegnum()>0) {
                ece.setLine(context.getErrorLine());
            }
			
            if (context.getLoopName()!=null) {
                ece.setLoopName(context.getLoopName());
            }
			
            // The raw buffer is attached first. After it, the parsed segment, the unparsed segment
            // text or the bare name is attached, in that order of preference.
            if (segBuf!=null) {
                ece.setSegment(segBuf);
            }
            
			if (thisSeg!=null) {
                ece.setSegment(thisSeg);
                // The token and its data are added only when the context points at a token inside
                // the segment.
                if(context.hasTokenAddress()) {
                    ece.setToken(thisSeg.getEnclosingToken(context));
                    ece.setData(thisSeg.getTokenValue(context.getAddress()));
                }
            } else if(m_unparsedSegment!=null) {
                ece.setSegment(m_unparsedSegment);
			} else if (seg!=null) {
                ece.setSegment(seg);
            }

			if (code!=null) {
				ece.setElement(code);
			}
		}
		ece.setError(baseErrno);
		ece.setSeverity(severity);
		
		// A comma in the local error info means it carries both a native table and a native code,
		// which are attached to the exception.
		if (getNativeCode(localErrorInfo) != null) {
			ece.setNativeError(getNativeTable(localErrorInfo), getNativeCode(localErrorInfo));			
		}

		// The error code is derived last, once every field it may depend on has been set.
		ece.calculateErrorCode();
		
		return ece;
	}
	
    public static String getErrorCorrectionString(int number) {
    	String corrections;
    	try {
    		// The translated text holds the correction before '|' and the explanation after it.
    		// The two-character sequence backslash-n becomes a real newline. With no bar, the
    		// correction is empty.
    		corrections=Translate.format("edi.long."+number);
    		int barLoc=corrections.indexOf('|');
    		return barLoc<0
                ? ""
                : corrections.substring(0,barLoc).replaceAll("\\\\n","\n");
    	} catch (Exception e ) {
    		return "";
    	}
    } // end getErrorCorrectionString(int)

    public static String getErrorExplanationString(int number) {
        String explanation="";
        
        try {
            // For "Check X|Because Y" the result is "Because Y". Without a bar, the whole text is
            // the explanation, and a missing translation gives an empty string.
            explanation=Translate.format("edi.long."+number);
            int barLoc=explanation.indexOf('|');
            if(barLoc>=0) {
                explanation=explanation.substring(barLoc+1);
                explanation=explanation.replaceAll("\\\\n","\n");
            } else {
                explanation=explanation.replaceAll("\\\\n","\n");
            }
            return explanation;
        } catch (Exception e) {
            return "";
        }
    } // end getErrorExplanationString(int)

    IContextProvider m_contextProvider;
    Stack<IContextProvider> m_contextProviderStack;
    /**
     * Providers nest. Installing a new one pushes the current one, and resetContextProvider pops
     * back to it.
     */
    @Override
    public void setContextProvider(IContextProvider contextProvider) {
    	    	
    	    	if (m_contextProvider!=null){
    	    		if (m_contextProviderStack==null){
    	    			m_contextProviderStack = new Stack<IContextProvider>();
    	    		}
    	    		m_contextProviderStack.push(m_contextProvider);
    	    	}
    	    	m_contextProvider=contextProvider;
    	}

    /**
     * Once the stack is empty, the provider is cleared and getContext falls back to the dialect.
     */
    @Override
    public void resetContextProvider(){
    	    	if (m_contextProviderStack!=null && !m_contextProviderStack.isEmpty()){
    	    		m_contextProvider = m_contextProviderStack.pop();
    	    	}else{
    	    		m_contextProvider = null;
    	    	}
    }
    
    /**
     * An installed provider wins over the dialect's current segment. With neither, a shared empty
     * context is returned, so callers never receive null.
     */
    @Override
    public EDIContext getContext() {
        
    	if (m_contextProvider!=null)
    	{
    		return m_contextProvider.getContext();
    	}
    	
    	Dialect dialect=getDialect();
        
    	if (dialect!=null)
    	{
    		return dialect.currentSegmentContext();
    	}
    	
    	return createInstanceEmptyContext();
    }
    private EDIContext m_instanceContext;
    /**
     * A single empty context is created lazily and reused on every call after the first.
     */
    public synchronized EDIContext createInstanceEmptyContext()
    {
    	if (m_instanceContext==null)
    	{
    		m_instanceContext = new EDIContext();
    	}
    	return m_instanceContext;
    }
    
    public boolean skipSegment(int segnum)
    {
    	// Without an analyze report, no segment is ever skipped.
    	return m_analyzeReport!=null && m_analyzeReport.skipSegment(segnum);
    }

} // end EDI

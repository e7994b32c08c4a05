/*
 * Wraps one EDI dialect, set to one version when built, and turns its dictionary into SEF-format
 * text and newline-separated 'key=value' lists for an editor. Static methods list dialects,
 * versions, data types and messages without an instance. Instance methods load the SEF dictionary
 * lazily on first use, then read the dialect's segment, element and composite caches and rebuild
 * entries as SEF sections. Segments and composites are merged with the first present -A, -R or -UN
 * variation, and a mask string marks which steps came from that variation. Dictionary entries are
 * comma-separated strings that are split into at most five fields; field 4 is used as the
 * description.
 */
package com.qualabex.xmlconverter.sefeditor;

import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.MessageDefinition;
import com.qualabex.xmlconverter.adapter.edi.Runtype;
import com.qualabex.xmlconverter.adapter.edi.al3.AL3;
import com.qualabex.xmlconverter.adapter.edi.cargo.CargoRuntype;
import com.qualabex.xmlconverter.adapter.edi.edifact.EANCOM;
import com.qualabex.xmlconverter.adapter.edi.generic.GENERIC;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.adapter.edi.repos.Cache;
import com.qualabex.xmlconverter.adapter.edi.repos.Extender;
import com.qualabex.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.qualabex.xmlconverter.adapter.edi.x12.HIPAA;
import com.qualabex.xmlconverter.adapter.edi.x12.HipaaVersion;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.DataType;
import com.qualabex.xmlconverter.meta.DataTypeFacet;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.SortableMap;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

public class PDSCache
{
    /**
     * Set once by the constructor; every instance query goes through this dialect and the version
     * info stored on it.
     */
    private Dialect         m_dialect;
    /**
     * Each flag guards its own loadSEFDictionary call in the matching loader. The three flags are
     * independent, so the first call through each loader runs its own load.
     */
    private boolean         m_segmentsLoaded;
    private boolean         m_elementsLoaded;
    private boolean         m_compositesLoaded;
    /**
     * Maps code list names to table names, loaded from the dialect's "TT" resource. It may be
     * null, which getCachedCodeListIDs checks; when it holds a name, that name replaces the entry
     * description.
     */
    private Bag m_ttTableNames;

    /**
     * Create a <CODE>PDSCache</CODE> instance for the given dialect and version,
     * loading the dialect's dictionary and its TT table names.
     */
    public PDSCache(Dialect dialect, String version) throws Exception {
        m_dialect = dialect;
        // For GENERIC the version string is handed to setPseudoDialect before version info and the
        // dictionary are set up below.
        if (dialect instanceof GENERIC) {
            ((GENERIC)dialect).setPseudoDialect(version);
        }
        
        // Version info must be stored before loadDictionary runs and before getTTTableVersion is
        // read for the TT resource.
        dialect.setVersionInfo(dialect.createSchemaGenVersionInfo(version, null, null));
        dialect.loadDictionary(null);
        
        // The resource name is the dialect code with "TT" appended, read at the table version
        // taken from the version info set above.
        this.m_ttTableNames = m_dialect.getResource(m_dialect.getCode()+"TT", dialect.getVersionInfo().getTTTableVersion(), null,false);
        
        // EANCOM also gets the version string, after its dictionary has been loaded.
        if (m_dialect instanceof EANCOM)
            ((EANCOM)m_dialect).setVersion(version);
    }
    
    public void setHIPAALoops() {
    	// Only valid when the dialect's version info is a HipaaVersion; for any other kind the
    	// cast throws ClassCastException.
    	HipaaVersion versInfo = (HipaaVersion)m_dialect.getVersionInfo();
    	versInfo.setHipaaType("HIPAAl");
    }

    /**
     * Return a String containing the available dialects.
     */
    public static String getDialects() throws Exception
    {
        return AdapterMap.getMetaDataAPIDialectNames();
    }

    /**
     * Return a String containing the available SEF dialects.
     */
    public static String getSEFDialects() throws Exception
    {
        return AdapterMap.getSEFDialectNames();
    }

    /**
     * Return a String containing the available versions of a dialect.
     */
    public static String getVersions(String dialect) throws Exception
    {
        return AdapterMap.getDialectInstance(dialect).getVersions();
    }

    /**
     * Return the segment parse modes of a dialect.
     */
    public static String[] getSegmentParseModes(String dialect) throws ConverterException
    {
        return AdapterMap.getDialectInstance(dialect).getSegmentParseModes();
    }

    
    /**
     * Return translated messages.properties as a String. The returned value is a string
     * with lines formatted as 'version=tag=text'.
     */
    public static String getMessages(String dialect, String version, String sefUrl)
        throws ConverterException
    {
        // Defaults come from the dialect as 'version=tag=text' lines. Messages from a SEF file, if
        // given, override them tag by tag, and the result is rebuilt with the requested version on
        // every line.
        String messages;
        Bag m;
        try
        {
            // first get the default hard wired messages. This string consists of 
            // the properties file with 'version=' added in front of each tag.
            messages = AdapterMap.getDialectInstance(dialect).getMessages(version);
            
            // With no SEF URL the default string is returned as received, without re-sorting or
            // re-stamping the version.
            if (sefUrl == null)
                return messages;
            
            // The SEF file is read through an Extender built on a StreamSource for the URL; a SEF
            // file with no messages also leaves the defaults unchanged.
            Extender e = Extender.createExtender(new StreamSource(sefUrl));
            m = e.getMessages();
            if (m == null)
                return messages;
        }
        catch (Exception e)
        {
            // Any failure while reading defaults or the SEF file is rethrown as a
            // ConverterException.
            throw ConverterException.wrapAsConverterException(e);
        }
            
        // Keyed by tag alone, so the version field of each source line is dropped here and
        // replaced on output.
        SortableMap<String,Object> merged = new SortableMap<>();
        
        // store the property info in a map
        String[] lines = Str.split(messages,'\n');
        for (String s : lines) {
            if (s.length() == 0)
                continue;
            // The split stops at the third field, so '=' inside the text survives. Example:
            // "V=T1=a=b" gives tag "T1" and text "a=b".
            String[] tuple = Str.split(s,'=',3);
            merged.put(tuple[1], tuple[2]);
        }
        
        // overwrite the default translated msgs with the SEF supplied msgs
        merged.putAll(m);
        Iterator<Map.Entry<String,Object>> iter = merged.entrySet().iterator();
        StrBuilder ret = new StrBuilder();
        while (iter.hasNext())
        {
            // formatted back to properties file format of 'version=tag=text'
            Map.Entry<String,Object> entry = iter.next();
            // Every output line gets the requested version, whatever version the default line
            // carried.
            ret.append(version).append('=');
            ret.append(entry.getKey()).append('=');
            ret.append((String)entry.getValue()).append('\n');
        }
        return ret.toString();
    }
    
    
    /**
     * Create a <CODE>PDSCache</CODE> object. This is an entry point into the
     * backend <CODE>adapter.edi</CODE> code.
     */
    public static PDSCache createPDSCache(String dialect, String version) throws Exception
    {
        // Looks up the dialect instance by name and hands it to the constructor, which loads its
        // dictionary for the version.
        return new PDSCache(AdapterMap.getDialectInstance(dialect), version);
    }


    /**
     * Return true if structure is read-only.
     */
    public boolean isStructureReadonly()
    {
        return m_dialect.isStructureReadonly();
    }


    /**
     * Return true if dialect supports {} sets.
     */
    public boolean supportsSets() {
        return m_dialect.supportsSets();
    }


    /**
     * Possibly translate a segment message tag to external form.
     */
    public String formatMessageTag(String messageName) {
        return m_dialect.formatMessageTag(messageName);
    }


    /**
     * Compose a segment step name.
     */
    public String composeName(String segment, int pos, int sub, int tri) {
        return m_dialect.getDialectHelper().composeName(segment, pos, sub, tri);
    }


    /**
     * Decompose a segment step name.
     */
    public String decomposeTag(String tag) {
        // A tag that can't be decomposed is returned unchanged, so callers always get a string
        // back.
        try {
            return m_dialect.decomposeTag(tag);
        } catch (IOException ioe) {
            return tag;
        }
    }


    /**
     * Return the dialect's message start segment name.
     */
    public String getMessageStartName()
    {
        return m_dialect.getMessageStartName();
    }


    /**
     * Return the dialect's message end segment name.
     */
    public String getMessageEndName()
    {
        return m_dialect.getMessageEndName();
    }


    /**
     * Get the external data types of the current dialect.
     */    
    public String getDatatypes() {
        return m_dialect.getExternalTypes();
    }
    
    /**
     * Get all the available primitive data types, dialect agnostic
     */    
    public static String[] getAllDatatypes(String dialect, String text) {
    	// Reads the SEF dialect names as a comma list. A null dialect takes all of them; otherwise
    	// only the matching name is read.
    	String[] dialects = Str.split(AdapterMap.getSEFDialectNames(),',');
    	// The TreeMap sorts by EDI type and keeps one entry per type; when several dialects share
    	// a type, the dialect read last supplies the description.
    	Map<String,String> map = new TreeMap<String,String>();
    	for (String i : dialects) {
    		if (dialect == null || i.equals(dialect)) {
    			try {
    				DataType[] types = AdapterMap.getDialectInstance(i).getDataTypes();
    				for (DataType type : types)
    					map.put(type.getEDIType(), type.getDescription());
    			} catch (ConverterException e) {
    				// A dialect whose instance can't be created is skipped, so the result covers
    				// the rest.
    				continue;
    			}
    		}
    	}
    	return listify(map, text);
    }

    /**
     * Return the external PDS datatypes, sorted by type, optionally joined
     * with their descriptions by the given text.
     */
    public String[] getDatatypes(String text)
    {
        // Sorted by EDI type. A type listed twice keeps the description of its last occurrence.
        Map<String,String> map = new TreeMap<String,String>();
        DataType[] types = m_dialect.getDataTypes();
        for (DataType type : types) {
            map.put(type.getEDIType(),type.getDescription());
        }
        return listify(map,text);
    }
    
    
    /**
     * Flattens a sorted map into an array in key order. With null text only the keys are returned;
     * otherwise key, text and description are joined, e.g. key "X", text ":" and description "d"
     * give "X:d".
     */
    private static String[] listify(Map<String,String> map, String text) {
        String[] list = new String[map.size()];
        int pos = 0;
        for (Map.Entry<String,String> e : map.entrySet())
            if (text == null)
                list[pos++] = e.getKey();
            else
                list[pos++] = e.getKey()+text+e.getValue();
        return list;
    }
    
    
    /**
     * Returns one tab-separated line per facet: name, type, description, default, then a range or
     * choice list. Returns null when the dialect has no such type.
     */
    public String[] getDatatypeInfo(String type) {
        DataType datatype = null;
        // The loop does not stop at a match, so if a type appears twice the last one is used.
        for (DataType dt : m_dialect.getDataTypes()) {
            if (dt.getEDIType().equals(type)) {
                datatype = dt;
            }
        }
        if (datatype == null)
            return null;
        
        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder(100);
        for (DataTypeFacet dtf : datatype.getFacets()) {
            // FORMAT and SAMPLE facets are left out of the result.
            if ((dtf == DataTypeFacet.FORMAT) || (dtf == DataTypeFacet.SAMPLE))
                continue;
            sb.append(dtf.toString()).append('\t');
            sb.append(dtf.getType()).append('\t');
            sb.append(dtf.getDescription()).append('\t');
            if (dtf.getDefault() != null)
                if ((!(dtf.getDefault() instanceof Character)) || ((Character)dtf.getDefault()).charValue() != '\uffff')
                    if (dtf.getDefault() instanceof DataType.DATATYPE)
                        sb.append(((DataType.DATATYPE)dtf.getDefault()).code());
                    else
                        sb.append(dtf.getDefault().toString());
            sb.append('\t');
            // Integer facets get "lower,upper", enum facets get "code=name" pairs joined by
            // commas, and encoding facets get "raw,ebcdic" followed by every charset name the
            // running JVM offers.
            if (dtf.getType().equals("integer"))
                sb.append(dtf.getLowerLimit()).append(',').append(dtf.getUpperLimit());
            else if (dtf.getType().equals("enum")) {
                boolean first = true;
                for (DataType.DATATYPE d : dtf.getEnums()) {
                    if (first)
                        first = false;
                    else
                        sb.append(',');
                    sb.append(d.code()).append('=').append(d.toString());
                }
            } else if (dtf.getType().equals("encoding")) {
                sb.append("raw,ebcdic");
                for (String s : Charset.availableCharsets().keySet())
                    sb.append(',').append(s);
            }
            list.add(sb.toString());
            // The builder is reused across facets, so it is cleared after each line is stored.
            sb.setLength(0);
        }
        return list.toArray(new String[0]);
    }

    
    /**
     * Return the messages of the current version as a big string, one entry per line.
     */
    public String getMessages() throws Exception
    {
        // The dialect's external version selects the message list. HIPAA output passes through
        // cleanHIPAA, and TRADACOMS is read through its static method with a true flag.
        String vers = m_dialect.getVersionInfo().getExternalVersion();
        if (m_dialect instanceof HIPAA) {
            // HIPAA has a slightly different way of handling messages
            return cleanHIPAA(((HIPAA)m_dialect).getMessages(vers));
        }
        if (m_dialect instanceof TRADACOMS)
            return TRADACOMS.getMessages(vers, true);
        return m_dialect.getMessages(vers);
    }
    
    
    /**
     * Returns the number of capturing groups in the pattern, e.g. "(a)(b)" gives 2. Null, empty or
     * invalid patterns give -1.
     */
    public static int parseRegexp(String regexp) {
        if (regexp == null || regexp.length()==0)
            return -1;
        try {
            // Matching against an empty string only builds a matcher so groupCount can be read;
            // the match result is not used.
            return Pattern.compile(regexp).matcher("").groupCount();
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Rows are 'version=tag=text'. A four-character tag starting with "837" or "278" is cut to its
     * first three characters, e.g. "837X" becomes "837". Empty rows are dropped and rows are
     * joined without a trailing newline.
     */
    private String cleanHIPAA(String hipaa) {
        String[] rows = Str.split(hipaa, '\n');
        StrBuilder sb = new StrBuilder(hipaa.length());
        for (String row : rows) {
            if (row.length()==0)
                continue;
            
            // Limited to three fields, so '=' inside the text stays part of column 2.
            String[] columns = Str.split(row, '=',3);
            if (columns[1].length() == 4 && columns[1].startsWith("837"))
                columns[1] = columns[1].substring(0,3);
            if (columns[1].length() == 4 && columns[1].startsWith("278"))
                columns[1] = columns[1].substring(0,3);
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(columns[0]);
            sb.append('=');
            sb.append(columns[1]);
            sb.append('=');
            sb.append(columns[2]);
        }
        // Rebuilding never lengthens a row, so equal length means nothing was shortened or
        // dropped, and the original string is returned.
        if (sb.length() == hipaa.length())
            return hipaa;
        return sb.toString();
    }


    /**
     * Return a SEF-format string representation of a message definition.
     */
    public String getMessageDefinition(String messageID, String uri, boolean deep) throws Exception
    {
        // Returns null when the dialect has no definition of this message for the current version.
        MessageDefinition msg = m_dialect.getMessageDefinition(m_dialect.getVersionInfo(), messageID, deep);
        if (msg == null)
            return null;

        String msgName = m_dialect.lookupMessage(messageID);

        // The SEF text from the definition gets a ".TEXT,SETS" section with one line: message ID,
        // 0 and the looked-up message name.
        StrBuilder ret = msg.toSEFFormat(messageID, m_dialect);
        
        ret.append(".TEXT,SETS\n");
        ret.append(messageID);
        ret.append(",0,");
        ret.append(msgName);
        ret.append('\n');

        return ret.toString();
    }
    
    
    /** 
     * Ensure that the segment data structures have been loaded.
     */
    private void loadSegments() throws IOException
    {       
        // Loaders run at most once each, after which the dialect caches read below hold the SEF
        // dictionary.
        if (m_segmentsLoaded)
            return;

        m_dialect.loadSEFDictionary(m_dialect.getVersionInfo(), null);
        m_segmentsLoaded = true;
    }
    
    
    /**
     * Ensure that the element data structures have been loaded.
     */
    private void loadElements() throws IOException
    {       
        if (m_elementsLoaded)
            return;

        m_dialect.loadSEFDictionary(m_dialect.getVersionInfo(), null);
        m_elementsLoaded = true;
    }

    
    /**
     * Ensure that the composite data structures have been loaded.
     */
    private void loadComposites() throws IOException
    {       
        if (m_compositesLoaded)
            return;

        m_dialect.loadSEFDictionary(m_dialect.getVersionInfo(), null);
        m_compositesLoaded = true;
    }

    
    /**
     * Get a String representation of the segment ID list.
     */
    public String getSegments() throws IOException
    {
        loadSegments();
        // Reads the segment cache through the dialect's repository connection, so segments must be
        // loaded first.
        return getCachedSegmentNames(m_dialect.getRepositoryConnection().getSegmentCache());
    }


    /**
     * Return SEF format of the segment with the specified ID.
     */
    public String getSegmentDefinition(String segmentID, String uri, boolean deep) throws IOException
    {
        loadSegments(); 
        return convertSegmentIDToSEF(segmentID);
    }


    /**
     * Get a String representation of the composite ID list.
     */
    public String getCompositeItems() throws IOException
    {
        loadElements();
        // For HL7, getCachedNames also reads the composite cache, so composites are loaded as
        // well.
        if (m_dialect instanceof HL7)
            loadComposites();
        return getCachedNames(m_dialect, COMPOSITES_ONLY);
    }


    /**
     * Get a String representation of the atomic ID list.
     */
    public String getAtomicItems() throws IOException
    {
        loadElements();
        if (m_dialect instanceof HL7)
            loadComposites();
        return getCachedNames(m_dialect, ATOMICS_ONLY);
    }


    /**
     * Get a String representation of the composite and atomic ID list.
     */
    public String getAllItems() throws IOException
    {
        loadElements();
        if (m_dialect instanceof HL7)
            loadComposites();
        return getCachedNames(m_dialect, ALL_ITEMS);
    }


    /**
     * Return SEF format of definition for element(atom) or composite with the specified ID. 
     */
    public String getDataDefinition(String id, String uri, boolean deep) throws IOException
    {
        // Resolves the ID against the element cache first. For HL7 it then tries the composite
        // cache, and then a component named "NAME_n".
        loadElements();
        
        String entry = m_dialect.loadElements().getEntry(id);
        // Only HL7 gets these fallbacks; for other dialects an ID missing from the element cache
        // returns null.
        if (entry == null && m_dialect instanceof HL7)
        {
            loadComposites();
            entry           = m_dialect.loadComposites().getEntry(id);
            if (entry != null) {
                // A whole HL7 composite is expanded from its component steps, not from the entry
                // fields.
                return expandHL7CompositeIDtoSEF(id, entry, deep).toString();
            }
            else {
                int i = id.lastIndexOf('_');
                // The ID must end in '_' followed by a digit, with the '_' not first. Example:
                // "XX_3" looks up component "3" of "XX", while "XX_" or "_3" are not split.
                if (i > 0 && i < id.length()-1 && Character.isDigit(id.charAt(i+1))) {
                    entry = m_dialect.loadComposites().getComponent(id.substring(0,i),id.substring(i+1));
                    if (entry != null)
                        entry = entry.substring(1);
                }
            }
        }
        
        if (entry == null)
            return null;

        // The entry itself decides between composite and atomic output; the ID's form plays no
        // part.
        boolean isComposite = m_dialect.isComposite(entry);
        
        if (isComposite) {
            loadComposites();
            if (m_dialect instanceof HL7)
                return convertHL7CompositeIDtoSEF(id, entry, deep).toString();
            return convertCompositeIDToSEF(id, entry, deep).toString();
        }
        else
            return convertAtomIDtoSEF(id, entry).toString();
    }


    public String getCodeLists() throws IOException
    {
        // Code lists are gathered from both the element and the composite caches into one map,
        // keyed by code list name.
        loadElements();

        HashMap<String,String> returnMap = new HashMap<String,String>();
        getCachedCodeListIDs(returnMap, m_dialect.loadElements());
        loadComposites();
        getCachedCodeListIDs(returnMap, m_dialect.loadComposites());
        // The HashMap gives no fixed line order, and each line ends with a newline.
        return convertMapToNLSeparatedList(returnMap).toString();
    }


    /**
     * Return SEF format of specified code list.
     */
    public String getCodeListDefinition(String codeListID, String uri, boolean deep) throws IOException
    {
        // try to resolve star at start
        boolean h = m_dialect instanceof HL7 && codeListID.charAt(0)!='H' && codeListID.charAt(0)!='U';
        // For HL7 IDs not starting with 'H' or 'U', and TRADACOMS IDs not starting with a digit,
        // the ID is taken as an element whose field 0 holds "*" and a code list name. Both tests
        // read the first character, so the ID must not be empty.
        boolean t = m_dialect instanceof TRADACOMS && (codeListID.charAt(0)<'0'||codeListID.charAt(0)>'9');
        if (h || t)
        {
            loadElements();
            String entry = m_dialect.loadElements().getEntry(codeListID);
            if (entry == null)
                return null;
            int commaIdx = entry.indexOf(',');
            int starIdx  = entry.indexOf('*');
            // The star counts only when it comes before the first comma, e.g. entry "T*L1,..."
            // resolves to code list "L1". With no comma, commaIdx is -1 and the ID is kept.
            if (starIdx >= 0 && starIdx < commaIdx)
                codeListID = entry.substring(starIdx+1, commaIdx);
        }
        
        String loadCodeListID = codeListID;
        // A missing table comes back as null or the NO_TABLE_MARKER bag, and convertToSEFCodes
        // then writes only the header.
        Bag map = m_dialect.getDialectHelper().getTable(loadCodeListID, m_dialect.getRepositoryConnection());
		return convertToSEFCodes(map, codeListID).toString();
    }


    /**
     * Variation suffixes in priority order, where the group's index is the mask number. It pairs
     * by index with s_MaskSuffixes, so -A goes with *1, -R with *2 and -UN with *3.
     */
    private static String[][] s_PDSVariations = { {"-A"}, {"-R"}, {"-UN"} };
    private static String[] s_MaskSuffixes = { "*1", "*2", "*3" };
    
    
    /**
     * Find the first valid entry in the the cache, using the standard suffix
     * substrings.
     */
    private String getFirstVariationEntry(Cache cache, String key) {
        // Tries key-A, key-R and key-UN in that order and returns the first long name found, or
        // null if none exists.
        for (String[] v : s_PDSVariations)
            for (String element : v) {
                String variationKey = key + element;
                String entry = cache.getLongName(variationKey);
                if (entry != null)
                    return entry;
            }
        return null;
    }


    /**
     * Convert a segment and its -A, -R and -UN variations into SEF format
     * suitable to drive a visual SEF editor.
     */
    private String convertSegmentIDToSEF(String segmentID) throws ConverterException
    {
        // Builds ".SEGS" with "BASE=" plus the base steps, the first present variation's steps and
        // a mask string, then a ".TEXT,SEGS" line. Returns null when neither the base nor a
        // variation has a name.
        String baseName = stripSuffix(segmentID);
        
        String name = m_dialect.lookupSegment(segmentID);
        StrBuilder ret = new StrBuilder();
        StrBuilder masks = new StrBuilder();
        
        ret.append(".SEGS\n");
        ret.append(baseName).append('=');
        
        // Counted before building so the mask can be padded with '~' to the full step count.
        int totalStepCount = getTotalStepsRequiredForSegment(segmentID, name, baseName);
        
        // first process the stuff in front of -A, -R, etc.
        int baseStepCount = 0;
        // With no base name, no base steps are written and the segment comes only from its
        // variation.
        if (name != null)
        {
            // Step positions start at 1 and run until getSegmentStep returns null.
            for (int pos = 1; ; pos++)
            {
                String step = m_dialect.getSegmentStep(segmentID, pos);
                if (step == null)
                    break;
                // Repeat markers and steps hidden from SEF return false, so baseStepCount counts
                // only visible steps.
                if (appendSegmentStep(ret, step, "["))
                    baseStepCount++;
            }
        }
        // A validation rule follows a '+', with every ';' removed.
        String val = m_dialect.getSegmentValidation(segmentID);
        if (val != null)
            ret.append('+').append(val.replaceAll(";", ""));
        
        int commaCount = 0;
        
        // now deal with the -A, -R and -UN variations, and gather up the masks
        for (int mask = 0; mask < s_PDSVariations.length; mask++)
            for (int i = 0; i < s_PDSVariations[mask].length; i++)
            {
                // Only the first variation with a step at position 1 is used, because of the break
                // below.
                String variation = baseName + s_PDSVariations[mask][i];
                if (m_dialect.getSegmentStep(variation, 1) != null)
                {
                    // A segment known only through its variation takes its name from that
                    // variation.
                    if (name == null)
                        name = m_dialect.lookupSegment(variation);
                    // Writes commas with '.' between them, mask index plus one commas in all.
                    // Example: -R (index 1) gives ",.," and -UN gives ",.,.,".
                    while (commaCount < mask+1)
                    {
                        masks.append(',');
                        if (++commaCount < mask+1)
                            masks.append('.');
                    }
                    // One '~' per base step, then one '+' per variation step. Example: 3 base
                    // steps and 2 -R steps give ",.,~~~++".
                    masks.appendFill('~', baseStepCount);
                    for (int pos = 1; ; pos++)
                    {
                        String step = m_dialect.getSegmentStep(variation, pos);
                        if (step == null)
                            break;
                        if (appendSegmentStep(ret, step, "[~"))
                        {
                            masks.append('+');
                            baseStepCount++;
                        }
                    }
                    // Pads with '~' up to the precomputed total; when the total equals base plus
                    // variation steps, nothing is added.
                    masks.appendFill('~', totalStepCount - baseStepCount);
                    break;
                }
            }
        
        ret.append(masks);

        if (name == null)
            return null;
        
        ret.append("\n.TEXT,SEGS\n");
        ret.append(segmentID);
        ret.append(",0,");
        ret.append(escapeForSEF(name));
        ret.append('\n');
        
        return ret.toString();
    }
    
    
    /**
     * Get total steps required to display a fully qualified ID and all its variations.
     */
    int getTotalStepsRequiredForSegment(String segmentID, String name, String baseName) 
        throws ConverterException
    {
        // Counts SEF-visible steps of the base segment (only when it has a name) plus those of the
        // first present variation, matching what convertSegmentIDToSEF writes.
        int stepCount = 0;
        if (name != null)
            for (int pos = 1; ; pos++) {
                String step = m_dialect.getSegmentStep(segmentID, pos);
                if (step == null)
                    break;
                Runtype rt = Runtype.parseStep(m_dialect, step);
                if (rt.visibleToSEF())
                    stepCount++;
            }
        
        for (String[] v : s_PDSVariations)
            for (String element : v) {
                String variation = baseName + element;
                if (m_dialect.getSegmentStep(variation, 1) != null)
                {
                    for (int pos = 1; ; pos++)
                    {
                        String step = m_dialect.getSegmentStep(variation, pos);
                        if (step == null)
                            break;
                        Runtype rt = Runtype.parseStep(m_dialect, step);
                        if (rt.visibleToSEF())
                            stepCount++;
                    }
                    // Stops after the first present variation, the same one convertSegmentIDToSEF
                    // uses.
                    break;
                }
            }
        return stepCount;
    }
    
    
    /**
     * Append a step name element to the String representation of a segment. Returns true
     * if a step element was added.
     */
    private boolean appendSegmentStep(StrBuilder ret, String step, String openBracket) 
        throws ConverterException
    {
        // Returns true only for a visible step, so the callers' step counts and masks stay in line
        // with the brackets written.
        Runtype rt = Runtype.parseStep(m_dialect, step);

        if (rt instanceof CargoRuntype)
        {
            CargoRuntype crt = (CargoRuntype)rt;
            if (crt.isRepeatStart())
            {
                // A repeat start opens a '{' group with its tag. Mandatory repeat 5 gives
                // "{TAG,M,5", optional repeat 5 gives "{TAG,,5", and mandatory repeat 0 gives
                // "{TAG,M".
                ret.append('{').append(crt.composeTag(""));
                
                if (crt.getSefMandatory() || crt.repeat() != 0) {
                    ret.append(',');
                    if (crt.getSefMandatory())
                        ret.append('M');
                    if (crt.repeat() != 0)
                        ret.append(',').append(crt.repeat());
                }
                
                return false;
            }
            if (crt.isRepeatEnd())
            {
                // A repeat end closes the group and, like the start, adds no step.
                ret.append('}');
                return false;
            }
        }
        
        if (!rt.visibleToSEF())
            return false;
        
        String name = rt.code();
        
        // A visible step is written as openBracket, masked name, subset and modifiers, closed by
        // ']'.
        ret.append(openBracket);
        ret.append(convertSuffixedNameToMaskedName(name));
        ret.append(rt.getSubsetForSEF());
        ret.append(generateModifiers(rt));
        ret.append(']');
        
        return true;
    }
    

    /**
     * Strip * or - suffixes from segment names or codelist names.
     */
    private static String stripSuffix(String name)
    {
        // Cuts at the first '*' if it is past position 0, otherwise at the first '-' past position
        // 0. Example: "ABC-R" and "ABC*1" both become "ABC", while "-R" stays as it is.
        int idx;
        if ((idx = name.indexOf('*')) <= 0 && (idx = name.indexOf('-')) <= 0)
            return name;
        return name.substring(0, idx);
    }
    
    
    /**
     * Rewrites a variation suffix as its mask suffix, e.g. "ABC-R" becomes "ABC*2". Names with no
     * '-' past position 0, or not ending in a known suffix, are returned unchanged.
     */
    private String convertSuffixedNameToMaskedName(String name)
    {
        int baseLen;
        if ((baseLen = name.indexOf('-')) <= 0)
            return name;
        
        for (int mask = 0; mask < s_PDSVariations.length; mask++)
            for (int i = 0; i < s_PDSVariations[mask].length; i++)
                if (name.endsWith(s_PDSVariations[mask][i]))
                    return name.substring(0,baseLen) + s_MaskSuffixes[mask];
        
        return name;
    }


    /**
     * CR and LF become the two-character sequences backslash-r and backslash-n, so a description
     * stays on one SEF line.
     */
    private String escapeForSEF(String value)
    {
        if (value.indexOf('\r') < 0 && value.indexOf('\n') < 0)
            return value;
        
        return value
            .replaceAll("\\r","\\\\r")
            .replaceAll("\\n","\\\\n");
    }
    

    private String escapeForSEFParser(String value) {
        for (int i = 0; i < value.length(); ) {
            char c = value.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                i++; continue; }

            // reluctantly escape the non-alphanumeric
            StrBuilder buf = new StrBuilder();
            buf.append(value.substring(0,i));
            while (i < value.length()) {
                c = value.charAt(i++);
                if (c >= 'A' && c <= 'Z') {
                    buf.append(c); continue; }
                if (c >= 'a' && c <= 'z') {
                    buf.append(c); continue; }
                if (c >= '0' && c <= '9') {
                    buf.append(c); continue; }
                buf.append( "\\u" );
                // Characters up to 255 get "00" ahead of their hex digits; larger ones do not.
                if (c <= 255) 
                    buf.append("00");
                buf.appendHex(c);
            }
            return buf.toString();
        }
        return value;
    }
    
    
    /**
     * Return the sorted segment names of the cache with their long names,
     * one 'name=description' per line.
     */
    private String getCachedSegmentNames(Cache cache)
    {
        // A null cache gives an empty string. Lines are 'name=long name', sorted, with no trailing
        // newline.
        if (cache == null)
            return "";
        
        Set<String> segments = new HashSet<String>();
        for (Iterator<String> iter = cache.getIterator(false); iter.hasNext();)
        {
            String key = iter.next();
            // Keys are cut at the first '-' past position 0 and collected in a set, so "ABC" and
            // "ABC-A" make one line "ABC".
            int dash = key.indexOf('-');
            if (dash > 0)
                key = key.substring(0, dash);
            segments.add(key);
        }
        
        String[] array = segments.toArray(new String[0]);
        Arrays.sort(array);
        
        StrBuilder ret = new StrBuilder();

        for (int i = 0; i < array.length; i++)
        {
            String key   = array[i];
            String entry = cache.getLongName(key);
            // A name present only as a variation takes its long name from the first variation
            // found.
            if (entry == null)
                entry = getFirstVariationEntry(cache, key);
            if (i > 0)
                ret.append('\n');
            ret.append(key);
            ret.append('=');
            ret.append(entry);
        }
        return ret.toString();
    }    

    
    /**
     * Filters for getCachedNames: composites only, atomics only, or both.
     */
    private static final int COMPOSITES_ONLY = 1;
    private static final int ATOMICS_ONLY    = 2;
    private static final int ALL_ITEMS       = 3;


    /**
     * Builds sorted 'key=description' lines with no trailing newline. For HL7 the composite cache
     * is read first, then the element cache, so an element key overwrites an HL7 entry with the
     * same key.
     */
    private String getCachedNames(Dialect dialect, int filter)
        throws IOException
    {
        SortableMap<String,String> result = new SortableMap<String,String>();
        
        String key, description, entry;
        int dash;

        if (dialect instanceof HL7)
        {
            Cache cache       = dialect.loadComposites();
            for (Iterator<String> iter = cache.getIterator(true); iter.hasNext();) {
                entry  = cache.getEntry(key = iter.next());
                // A dotted HL7 key is a component. Its type test drops the entry's first
                // character, and "XX.2" is listed as "XX_2", the form getDataDefinition splits on
                // '_'.
                if (key.indexOf('.') > 0) {
                    // '&&' binds tighter than '||', so this skips non-composites under
                    // COMPOSITES_ONLY and composites under ATOMICS_ONLY.
                    if (filter == COMPOSITES_ONLY && !dialect.isComposite(entry.substring(1)) ||
                        filter == ATOMICS_ONLY    &&  dialect.isComposite(entry.substring(1)))
                        continue;
                    key           = key.replace('.','_');
                    entry         = Str.split(entry, ',', 5)[4];
                }
                else if (filter == ATOMICS_ONLY)
                    continue;
                if ((dash = key.indexOf('-')) > 0)
                    key = key.substring(0, dash);
                result.put(key, entry);
            }
        }
        
        Cache cache = dialect.loadElements();
        
        if (cache != null) {
            for (Iterator<String> iter = cache.getIterator(true); iter.hasNext();) {
                key = iter.next();
                // Dotted element keys are skipped; only undotted keys are filtered by the entry's
                // composite test.
                if (key.indexOf('.') >= 0)
                    continue;
                entry = cache.getEntry(key);
                if (filter == ATOMICS_ONLY    && dialect.isComposite(entry) ||
                    filter == COMPOSITES_ONLY && !dialect.isComposite(entry))
                    continue;
                if ((dash = key.indexOf('-')) > 0)
                    key = key.substring(0, dash);
                // The description is field 4 of the entry, and the key is cut at the first '-'
                // past position 0.
                result.put(key, Str.split(entry, ',', 5)[4]);
            }
        }
        
        result.sort();
        
        Iterator<Map.Entry<String,String>> iter = result.entrySet().iterator();
        StrBuilder ret = new StrBuilder();
        while (iter.hasNext())
        {
            Map.Entry<String,String> mapEntry = iter.next();
            key          = mapEntry.getKey();
            description  = mapEntry.getValue();
            
            if (ret.length() > 0)
                ret.append('\n');
            ret.append(key).append('=');
            ret.append(description);
        }
        
        return ret.toString();
    }

    
    /**
     * Convert a composite and its -A, -R and -UN variations into SEF format.
     */
    private StrBuilder convertCompositeIDToSEF(String compositeID, String entry, boolean deep) 
        throws ConverterException
    {
        // Output is ".COMS", "BASE=" plus steps and masks, then a ".TEXT,COMS" section with the
        // base description and, if found, one line for the variation under its mask suffix.
        String baseName = stripSuffix(compositeID);
        StrBuilder ret   = new StrBuilder();
        StrBuilder masks = new StrBuilder();
        StrBuilder texts = new StrBuilder();
        texts.append(".TEXT,COMS\n");
        String[] entryTokens  = Str.split(entry, ',', 5);
        appendTEXTSection(texts, baseName, entryTokens[4]);
        
        ret.append(".COMS\n").append(baseName).append('=');
        
        // Counted before building so later '~' padding can fill to the total.
        int totalStepCount = getTotalStepsRequiredForComposite(baseName);
        
        String compositeDefn = null;
        
        // first process the stuff in front of -A, -R, etc.
        int baseStepCount = 0;
        // Each comma-separated token may add several steps when it carries an '@' repeat.
        if ((compositeDefn = m_dialect.lookupComposite(baseName)) != null)
        {
            String[] tokens = Str.split(compositeDefn,',');
            for (String token : tokens)
                baseStepCount += appendCompositeStep(ret, token, "[");
        }
        
        int commaCount = 0;
        
        // now deal with the -A, -R and -UN variations, and gather up the masks
        for (int mask = 0; mask < s_PDSVariations.length; mask++)
            for (int i = 0; i < s_PDSVariations[mask].length; i++)
            {
                String variation = baseName + s_PDSVariations[mask][i];
                // As with segments, only the first present variation is written, because of the
                // break below.
                if ((compositeDefn = m_dialect.lookupComposite(variation)) != null)
                {
                    // The variation's description comes from its element entry; with no entry, no
                    // text line is added for it.
                    String variationEntry  = m_dialect.lookupElement(variation);
                    if (variationEntry != null)
                    {
                        String[] variationTokens  = 
                            Str.split(variationEntry, ',', 5);
                        appendTEXTSection(texts, baseName + s_MaskSuffixes[mask], 
                            variationTokens[4]);
                    }

                    // Unlike segments, the commas carry no '.' between them. Example: -UN (index
                    // 2) gives ",,,".
                    while (commaCount < mask+1)
                    {
                        masks.append(',');
                        commaCount++;
                    }
                    
                    masks.appendFill('~', baseStepCount);
                    
                    String[] tokens = Str.split(compositeDefn,',');
                    for (String token : tokens)  
                    {
                        int stepsAdded = appendCompositeStep(ret, token, "[~");
                        // One '+' per step added, so an '@' repeat of 3 marks three positions.
                        masks.appendFill('+', stepsAdded);
                        baseStepCount  += stepsAdded;
                    }
                    
                    // The total counts every present variation, so steps of variations not written
                    // here are padded with '~'.
                    masks.appendFill('~', totalStepCount - baseStepCount);
                    break;
                }
            }
        
        ret.append(masks).append('\n');
        ret.append(texts);
        
        return ret;
    }
    
    
    /**
     * Get total steps required to display a fully qualified ID and all its variations.
     */
    private int getTotalStepsRequiredForComposite(String baseName)
    {
        // Sums the base and every present variation, not only the first; both use the '@' repeat
        // counts that appendCompositeStep returns.
        int stepCount = 0;
        String compositeDefn = null;
        
        // Counts the SEF-visible steps, with '@' repeats, of the base and of each variation present.
        if ((compositeDefn = m_dialect.lookupComposite(baseName)) != null)
            stepCount += countCompositeSteps(compositeDefn);
        for (String[] v : s_PDSVariations)
            for (String element : v) {
                String variation = baseName + element;
                if ((compositeDefn = m_dialect.lookupComposite(variation)) != null)
                    stepCount += countCompositeSteps(compositeDefn);
            }
        return stepCount;
    }
    
    
    /**
     * Count the mask positions appendCompositeStep adds for the tokens of a composite definition.
     */
    private int countCompositeSteps(String compositeDefn)
    {
        int count = 0;
        try {
            for (String token : Str.split(compositeDefn,','))
            {
                Runtype rt = Runtype.parseStep(m_dialect, token);
                if (rt.visibleToSEF())
                    count += rt.getAtCount();
            }
        } catch (ConverterException e) {
            // the same token fails again when the composite steps are appended
        }
        return count;
    }
    
    
    /**
     * Append a step name element to the String representation of a composite. Returns 
     * count of step elements added. In this case, the count will be greater than 1
     * if there is an '@' suffix on the element name.
     */
    private int appendCompositeStep(StrBuilder ret, String token, String openBracket) 
        throws ConverterException
    {
        // Returns 0 for a step hidden from SEF. Otherwise returns the '@' count, which is the
        // number of mask positions the step takes.
        Runtype rt = Runtype.parseStep(m_dialect, token);
        
        if (!rt.visibleToSEF())
            return 0;
                    
        int repeatCount  = rt.getAtCount();
        
        // A count above 1 wraps the step in a repeat group. Example: count 3 and a mandatory code
        // C give "{3[C,M]}".
        if (repeatCount > 1)
            ret.append('{').append(repeatCount);
        
        ret.append(openBracket);
        ret.append(rt.code());
        ret.append(rt.getSubsetForSEF());
        ret.append(generateModifiers(rt));
        ret.append(']');
        
        if (repeatCount > 1)
            ret.append('}');
        
        return repeatCount;
    }


    /**
     * Builds the ",M" and ",repeat" suffix of a step. It is empty for an optional step with repeat
     * 1 and no crlf requirement. Examples: mandatory repeat 1 gives ",M", optional repeat 0 gives
     * ",,>1", and mandatory repeat 3 with crlf 2 gives ",M,3r2".
     */
    private static String generateModifiers(Runtype rt)
    {
        if (!rt.getSefMandatory() && rt.repeat() == 1 && rt.crlfRequired() == 0)
            return "";
        
        StrBuilder ret = new StrBuilder();
        
        if (rt.getSefMandatory())
            ret.append(",M");
        else
            ret.append(',');
        
        if (rt.repeat() != 1 || rt.crlfRequired() != 0) {
            ret.append(',');
            // Repeat 0 is written as ">1".
            if (rt.repeat() == 0)
                ret.append(">1");
            else
                ret.append(rt.repeat());
            if (rt.crlfRequired() != 0)
                ret.append('r').append(rt.crlfRequired());
        }

        return ret.toString();
    }

    
    /**
     * Generate table structure based on a recipe.
     */
    private StrBuilder expandHL7CompositeIDtoSEF(String expandableName, String entry, boolean deep) 
        throws ConverterException
    {
        // Lists the composite's steps as "NAME_1", "NAME_2" and so on, from position 1 until
        // getCompositeStep returns null.
        StrBuilder ret = new StrBuilder();
        ret.append(".COMS\n").append(expandableName).append('=');

        StrBuilder elementName = new StrBuilder();
        for (int pos = 1; ; pos++)
        {
            String step = m_dialect.getCompositeStep(expandableName, pos);
            if (step == null)
                break;
            // A step is mandatory when the character after its first '=' is '!'; with no '=', the
            // first character is read.
            char mandatory = step.charAt(step.indexOf('=')+1);
            elementName.setLength(0);
            elementName.append(expandableName).append('_').append(pos);
            appendHL7CompositeStep(ret, elementName, mandatory, "[");
        }
        
        // When the entry is not null, it is written in full as the description, not as a field
        // split out of it.
        if (entry == null)
            ret.append('\n');
        else {
            ret.append("\n.TEXT,COMS\n");
            appendTEXTSection(ret, expandableName, entry);
        }

        return ret;
    }


    /**
     * Writes "[name,M]" for mandatory steps and "[name]" otherwise.
     */
    private void appendHL7CompositeStep(
        StrBuilder ret, StrBuilder name, char mandatory, String openBracket)
    {
        ret.append(openBracket).append(name);
        
        if (mandatory == '!')
            ret.append(",M]");
        else 
            ret.append(']');
    }
    

    private StrBuilder convertHL7CompositeIDtoSEF(String compositeID, String entry, boolean deep) 
        throws ConverterException
    {
        // Field 0 may be "NAME*list". Steps are read from NAME, while the header and text use the
        // requested composite ID.
        String[] entryTokens = Str.split(entry, ',', 5);
        String expandableName = entryTokens[0];
        String codelist = null;
        int starLoc = expandableName.indexOf('*');
        int applyCodeListTo = 0;
        if (starLoc >= 0) 
        {
            codelist        = expandableName.substring(starLoc+1);
            expandableName    = expandableName.substring(0, starLoc);
            // The code list goes on component 2 when the name is "CQ" and on component 1
            // otherwise, written as "NAME_1(list)". With no '*', applyCodeListTo stays 0 and no
            // position matches.
            if (expandableName.equals("CQ"))
                applyCodeListTo = 2;
            else
                applyCodeListTo = 1;
        }
        
        StrBuilder ret = new StrBuilder();
        ret.append(".COMS\n").append(compositeID).append('=');

        StrBuilder elementName = new StrBuilder();
        for (int pos = 1; ; pos++)
        {
            String step = m_dialect.getCompositeStep(expandableName, pos);
            if (step == null)
                break;
            char mandatory = step.charAt(step.indexOf('=')+1);
            elementName.setLength(0);
            elementName.append(expandableName).append('_').append(pos);
            if (pos == applyCodeListTo)
                elementName.append('(').append(codelist).append(')');
            appendHL7CompositeStep(ret, elementName, mandatory, "[");
        }
        
        ret.append("\n.TEXT,COMS\n");
        appendTEXTSection(ret, compositeID, entryTokens[4]);
        
        return ret;
    }


    /**
     * Convert an atomic element entry into SEF format.
     */
    private StrBuilder convertAtomIDtoSEF(String id, String entry)
    {
        // Dots become underscores, the same form getCachedNames lists.
        id = id.replace('.','_');
        
        StrBuilder ret = new StrBuilder();
        ret.append(".ELMS\n").append(id).append('=');
        String[] entryTokens = Str.split(entry, ',', 5);
        // Field 0 is the internal type and is translated to the dialect's external type name.
        ret.append(m_dialect.translateInternalToExternalType(entryTokens[0]));
        
        // For AL3, an ID with '_' at or after index 2 gets "*" plus the part before that
        // underscore. Example: "ABC_1" gives "*ABC".
        if (m_dialect instanceof AL3 && id.length() > 2 && id.indexOf('_',2) != -1) {
            // produce a * external type to help the code find the reference node
            ret.append('*').append(id, 0, id.indexOf('_',2));
        }
        
        // Fields 1 and 2 follow the type, with an empty field 1 written as "0".
        ret.append(',')
            .append(entryTokens[1].length()==0 ? "0" : entryTokens[1])
            .append(',')
            .append(entryTokens[2]);
        
        ret.append("\n.TEXT,ELMS\n");
        appendTEXTSection(ret, id, entryTokens[4]);
        
        return ret;
    }
    
    
    /**
     * Writes one text line "id,0,name" with CR and LF in the name escaped.
     */
    private void appendTEXTSection(StrBuilder ret, String id, String name)
    {
        ret.append(id).append(',');
        ret.append('0').append(',');
        ret.append(escapeForSEF(name)).append('\n');
    }


    /**
     * Collect the code list names of the cache entries with their descriptions.
     */
     private void getCachedCodeListIDs(Map<String,String> returnMap, Cache cache) {
        // Fills the map with code list names and descriptions. Empty entries are skipped, and the
        // map is shared across calls for both caches.
        if (cache == null)
            return;

        for (Iterator<String> iter = cache.getIterator(true); iter.hasNext();)
        {
            String key = iter.next();
            String entry = cache.getEntry(key);
            if (entry == null || entry.length()==0)
                continue;
            String[] entryTokens = Str.split(entry, ',', 5);
            
            int idx = -1;
            // HL7 takes the name from the "*H" or "*U" marker in field 0, keeping the letter.
            // TRADACOMS takes it after the first '*' past position 0.
            if (this.m_dialect instanceof HL7)
            {
                idx = entryTokens[0].indexOf("*H");
                if (idx < 0)
                    idx = entryTokens[0].indexOf("*U");
            }
            if (this.m_dialect instanceof TRADACOMS)
                idx = entryTokens[0].indexOf('*', 1);

            String codeListName;
            if (idx >= 0) {
                codeListName = entryTokens[0].substring(idx+1);
            }
            else { // this is the generic case, which needs to eat some cost
                // With no marker the key itself is the name, but only if a table loads for it; a
                // missing table or an IOException skips the entry.
                try {
                    Bag table = m_dialect.getDialectHelper().getTable(key, m_dialect.getRepositoryConnection());
                    if (table == Bag.NO_TABLE_MARKER)
                        continue;
                } catch (IOException ioe) { 
                    continue;
                }
                codeListName = key;
            }
            
            // Names with '+' past position 0 are left out.
            if (codeListName.indexOf('+') > 0)
                continue;

            String tableName = null;
            if (this.m_ttTableNames != null){
                tableName = this.m_ttTableNames.get(codeListName);
            }
            
            // make sure the code names are set and correct
            if (tableName != null)
                returnMap.put(codeListName, tableName);
            else if (returnMap.containsKey(codeListName)) {
                String oldDesc = returnMap.get(codeListName);
                if (oldDesc.length() != 0 && !oldDesc.equals(entryTokens[4]) && entryTokens[4].length() !=0)
                    returnMap.put(codeListName, "");
            }
            else
                returnMap.put(codeListName, entryTokens[4]);
        }        
     }
        
     
     /**
      * Each entry becomes "key=value" followed by a newline, in the map's iteration order.
      */
     private StrBuilder convertMapToNLSeparatedList(Map<String,String> map) {
        StrBuilder sb = new StrBuilder();
        Iterator<Map.Entry<String,String>> t = map.entrySet().iterator();
        while (t.hasNext()) {
            Map.Entry<String, String> entry = t.next();
            sb.append(entry.getKey()).append('=').append(entry.getValue());
            sb.append('\n');
        }
        return sb;
     }
             

    /**
     * Writes ".CODES" with "NAME=" and the sorted codes, then a ".TEXT,ELMS" section with one
     * "NAME~code~1~0,0,description" line per code.
     */
    private StrBuilder convertToSEFCodes(Bag map, String name)
    {
        StrBuilder ret = new StrBuilder();

        ret.append(".CODES\n").append(name).append('=');

        // With no table, only the header is returned, with no newline after it.
        if (map == null || map == Bag.NO_TABLE_MARKER)
            return ret;
        
        String ellipsis = map.getEllipsis();
        
        String[] array = map.keySet().toArray(new String[0]);
        Arrays.sort(array);
        
        boolean first = true;
        
        // An ellipsis is written as "..." ahead of the codes and gets its own text line.
        if (ellipsis != null) {
            first = false; ret.append("...");
        }

        for (String element : array) {
            if (first)
                first = false;
            else
                ret.append(',');
            // Codes in the list are escaped for the SEF parser, while the text lines below write
            // them unescaped.
            ret.append(escapeForSEFParser(element));
        }
        
        ret.append("\n.TEXT,ELMS\n");
        
        if (ellipsis != null) {
            ret.append(name).append("~...~1~0,0,");
            ret.append(escapeForSEF(ellipsis)).append('\n');
        }
        
        for (String element : array) {
            String codeName = map.get(element);
            // A code with no description gets an empty text.
            if (codeName == null)
                codeName = "";
            ret.append(name);
            ret.append('~');
            ret.append(element);
            ret.append("~1~0,0,");    
            ret.append(escapeForSEF(codeName)).append('\n');
        }
        
        return ret;
    }

}

/*
 * Writes an XML Schema, through an XWriter, that describes the XML form of EDI documents for the
 * dialect and options held in a Flags object. emitSchema drives getRoot, which writes output in
 * this order: the root element and its type (with optional interchange and group wrappers and
 * envelope segments), one complexType per message, the loop types, the segment types and then the
 * simple types. While messages and loops are walked, every referenced segment name is collected in
 * m_st; segment generation then records element types in m_et and optional ones in m_op. For that
 * reason segments must be written after all loops, and element types last. Names pass through
 * rename, remap and name-table helpers, and nonDOS keeps type names and type references
 * consistent.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.adapter.edi.al3.AL3;
import com.qualabex.xmlconverter.adapter.edi.cargo.CARGO;
import com.qualabex.xmlconverter.adapter.edi.cargo.CargoRuntype;
import com.qualabex.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.qualabex.xmlconverter.adapter.edi.generic.GENERIC;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.qualabex.xmlconverter.adapter.edi.x12.HIPAA;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.interfaces.XWriter;
import com.qualabex.xmlconverter.platform.XMLChar;
import com.qualabex.xmlconverter.platform.XNameTable;
import com.qualabex.xmlconverter.utilities.Bag;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 *  This class supports producing XML schemas for an EDI dialect.
 */
public class Schema {

   // Option bits for schema generation.
   public static final int EDIXSD_XALAN_MODE = 1 << 16;
   
   /**
    * Each option constant is a distinct single bit from 1 << 16 up to 1 << 29, so several can be
    * combined in one int with | and tested with &.
    */
   public static final int EDIXSD_ADD_COMMENTS = 1 << 17;
   
   public static final int EDIXSD_EXPAND_ENUMS = 1 << 18;
   
   public static final int EDIXSD_LONG_ENAMES = 1 << 19;
   
   public static final int EDIXSD_INTERACTIVE = 1 << 20;

   public static final int EDIXSD_GROUP_ALWAYS = 1 << 21;
   
   public static final int EDIXSD_EMIT_SEGMENTS = 1 << 22;

   public static final int EDIXSD_EMIT_ELEMENTS = 1 << 23;

   public static final int EDIXSD_LOOP_PREFIX = 1 << 24;

   public static final int EDIXSD_VALUE_ATTRIBUTE = 1 << 25;

   public static final int EDIXSD_DECODE_ATTRIBUTE = 1 << 26;

   public static final int EDIXSD_LONG_SNAMES = 1 << 27;

   public static final int EDIXSD_HIPAA_LOOP = 1 << 28;
   
   public static final int EDIXSD_CALLED_FROM_SEF = 1 << 29;
   
   /**
    * Source of every option read during generation; it also supplies the dialect and the EDI
    * settings.
    */
   private Flags                m_flags;
   /**
    * Dialect whose dictionary is loaded per message in getRoot; later lookups use whichever
    * dictionary was loaded last.
    */
   private Dialect              m_dialect;
   /**
    * Output writer, non-null only while emitSchema runs; every private generator writes through
    * it.
    */
   private XWriter              m_xw;
   /**
    * Set only for CARGO dialects, to '_' plus the first message name up to any slash; getTypeName
    * strips it from segment names, and a non-null value forces generated elements to be optional.
    */
   private String               m_cargoSuffix;
   /**
    * Name table built from the "reserved" adapter parameter; fixEDIName on it normalises generated
    * group, segment and long element names.
    */
   private XNameTable           m_nt;
   
   /**
    * Names that nonDOS suffixes with 'X'; filled once by the static block at class load.
    */
   private static Set<String> m_dos;
   
   /**
    * True only for a HIPAA dialect whose auto-detect setting is 'l'; together with short segment
    * names it selects the grouping iterator over message definitions.
    */
   private boolean              m_hipaa;

   /**
    * Loop type names already written by generateGroups, kept across messages so the same named
    * loop type is emitted only once.
    */
   Set<String>                  m_lt;
   /**
    * Segment names referenced by messages, loops and envelope lists; sorted, so generateSegments
    * writes one type per name in name order.
    */
   TreeSet<String>              m_st;
   /**
    * Schema type strings of simple elements, filled during segment and mapped-code generation and
    * turned into simpleTypes by generateElements.
    */
   TreeSet<String>              m_et;
   /**
    * Subset of the m_et entries that came from optional elements; for AL3 it makes
    * generateElements add an empty enumeration value.
    */
   TreeSet<String>              m_op;
   
   /**
    * Only captures options and creates empty collections; no output is written until emitSchema
    * supplies a writer.
    */
   public Schema(Flags flags) {
      m_flags = flags;
      m_dialect = flags.getDialect();
      m_hipaa = (flags.getDialect() instanceof HIPAA)
                && flags.getEDI().getAutoDetectHIPAA()=='l';
      m_xw = null;
      m_lt = new HashSet<String>();
      m_st = new TreeSet<String>();
      m_et = new TreeSet<String>();
      m_op = new TreeSet<String>();
      // The reserved list comes from the adapter parameter, so name fixing can differ per
      // configuration.
      m_nt = new XNameTable(flags.getEDI().getAdapterParam("reserved"));
   }

   /**
    * Entry point: stores the writer, derives the CARGO suffix and writes the whole schema. Index 0
    * of the message sequence is read, so at least one message must be configured.
    */
   public void emitSchema(XWriter xw)
   throws Exception {
      m_xw = xw;
      String m = m_flags.getMessageSequence()[0].getMessage();
      m_cargoSuffix = null;
      // Example: a first message "ABC/2" gives suffix "_ABC"; "ABC" without a slash also gives
      // "_ABC".
      if (m_dialect instanceof CARGO) {
         m_cargoSuffix = m;
         int slash = m_cargoSuffix.indexOf('/');
         if (slash == -1)
            m_cargoSuffix = '_' + m_cargoSuffix;
         else
            m_cargoSuffix = '_' + m_cargoSuffix.substring(0, slash);
      }
      // The finally block clears the writer even when generation throws, so the instance does not
      // hold a writer after the call.
      try {
         getRoot();
      } finally {
         m_xw = null;
      }
   }

   /**
    * Writes the complete schema element: header, root type, then message, loop, segment and
    * element types. The collection phases in generateGroups and generateSegments feed later
    * phases, so their order here must be kept.
    */
   private void getRoot()
   throws Exception {
      String nspace = m_flags.getEDI().getNamespaceUri();

      // Binds the xsd prefix that every built-in type reference below uses, such as "xsd:string".
      m_xw.namespace("xsd", "http://www.w3.org/2001/XMLSchema");
      m_xw.startElement("schema");
      // Declare the target namespace when one is configured.
      if (!Is.isEmpty(nspace)) {
         m_xw.attribute("targetNamespace", nspace);
         // Making the target namespace the default one lets unprefixed type references like
         // "GROUP_2" resolve to types declared in this schema.
         m_xw.attribute("xmlns", nspace);
         m_xw.attribute("elementFormDefault", "qualified");
      }

      // A global element and a complexType both named after the dialect; XSD keeps element and
      // type names in separate symbol spaces, so the shared name is allowed.
      m_xw.startElement("element");
      m_xw.attribute("name", m_dialect.getName());
      m_xw.attribute("type", m_dialect.getName());
      m_xw.endElement();

      m_xw.startElement("complexType");
      m_xw.attribute("name", m_dialect.getName());
      m_xw.startElement("sequence");
      // Modes 'H' and 'C' leave the root sequence at its default single occurrence; any other mode
      // lets the content repeat.
      if ((m_flags.getMode() != 'H') && (m_flags.getMode() != 'C'))
         m_xw.attribute("maxOccurs", "unbounded");
      
      // For EDIFACT with setup enabled, an optional UNA element is written whose children are the
      // upper-cased names of each usage index for which Symbol.inUNA holds. Indices are walked
      // from 0 until getNameFromUsage returns null.
      if ((m_flags.getSetup()) && (m_dialect instanceof EDIFACT)) {
         int usage = 0;
         String name;
         m_xw.startElement("element");
         m_xw.attribute("name", "UNA");
         m_xw.attribute("minOccurs", "0");
         m_xw.startElement("complexType");
         m_xw.startElement("sequence");
         while ((name = Symbol.getNameFromUsage(usage)) != null) {
            if (Symbol.inUNA(usage)) {
               m_xw.startElement("element");
               m_xw.attribute("name", name.toUpperCase());
               m_xw.attribute("minOccurs", "0");
               m_xw.attribute("type", "xsd:string");
               m_xw.endElement();
            }
            ++usage;
         }
         // Closes the sequence, complexType and element opened for UNA, in that order.
         m_xw.endElement();
         m_xw.endElement();
         m_xw.endElement();
      }
      
      // Opens element, complexType and sequence for the interchange wrapper; all three are closed
      // in the matching block after the file-last segments, once the wrapper's attributes are
      // written.
      if (m_flags.wrapInterchanges()) {
	      m_xw.startElement("element");
	      m_xw.attribute("name", getRenamedOrOriginal("INTERCHANGE"));
	      if ((m_flags.getMode() != 'H') && (m_flags.getMode() != 'C'))
	         m_xw.attribute("maxOccurs", "unbounded");
	      m_xw.startElement("complexType");
	      m_xw.startElement("sequence");
      }


      // File-first segments come from a comma-separated list. With more than one name they are
      // wrapped in a choice, so one of them appears; for example "A,B" gives a choice of two
      // elements.
      if (m_flags.getFileFirst() != null) {
         String[] ee = Str.split(m_flags.getFileFirst(), ',');
         if (ee.length > 1)
            m_xw.startElement("choice");
         for (int i = 0; i < ee.length; ++i) {
            m_xw.startElement("element");
            m_xw.attribute("name", getSegmentName(ee[i]));
            m_xw.attribute("type", nonDOS(getTypeName(ee[i])));
            // In modes 'H', 'C' and 'O' the leading envelope segment is optional.
            if ((m_flags.getMode() == 'H') || (m_flags.getMode() == 'C')
            || (m_flags.getMode() == 'O'))
               m_xw.attribute("minOccurs", "0");
            m_xw.endElement();
            // Recording the name makes generateSegments write a complexType for this segment's
            // type reference.
            m_st.add(ee[i]);
         }
         if (ee.length > 1)
            m_xw.endElement();
      }


      // Opens an unbounded sequence, and optionally a GROUP wrapper, around the messages; their
      // end tags are written at the end of the group-last block below.
      if (m_flags.getGroupFirst() != null) {
         m_xw.startElement("sequence");
         m_xw.attribute("maxOccurs", "unbounded");
         if (m_flags.wrapGroups()) {
            m_xw.startElement("element");
            m_xw.attribute("name", getRenamedOrOriginal("GROUP"));
            m_xw.startElement("complexType");
            m_xw.startElement("sequence");
         }
         String[] ee = Str.split(m_flags.getGroupFirst(), ',');
         if (ee.length > 1)
            m_xw.startElement("choice");
         for (int i = 0; i < ee.length; ++i) {
            m_xw.startElement("element");
            m_xw.attribute("name", getSegmentName(ee[i]));
            m_xw.attribute("type", nonDOS(getTypeName(ee[i])));
            if (m_flags.getMode() != 'X')
               m_xw.attribute("minOccurs", "0");
            m_xw.endElement();
            m_st.add(ee[i]);
         }
         if (ee.length > 1)
            m_xw.endElement();
      }

      // One element per configured message. The name may be renamed, but the type stays the
      // formatted tag through nonDOS, matching the complexType name that generateMessage writes.
      Flags.FlagsMessage[] messages = m_flags.getMessageSequence();
      for (Flags.FlagsMessage fm : messages) {
         m_xw.startElement("element");
         String element = m_dialect.formatMessageTag(fm.getMessage());
         String renamedElement = getRenamedOrOriginal(element);
         m_xw.attribute("name", renamedElement);
         m_xw.attribute("type", nonDOS(element));
         // XSD occurrence defaults are 1, so minOccurs is written only when it differs; a maximum
         // of 0 means unbounded. Example: minimum 0 and maximum 0 give minOccurs="0"
         // maxOccurs="unbounded", while maximum 1 writes nothing.
         if (fm.getMinimum() != 1)
            m_xw.attribute("minOccurs", "" + fm.getMinimum());
         if (fm.getMaximum() == 0)
            m_xw.attribute("maxOccurs", "unbounded");
         else
         if (fm.getMaximum() > 1)
            m_xw.attribute("maxOccurs", "" + fm.getMaximum());
         m_xw.endElement();
      }

      if (m_flags.getGroupLast() != null) {
         String[] ee = Str.split(m_flags.getGroupLast(), ',');
         if (ee.length > 1)
            m_xw.startElement("choice");
         for (int i = 0; i < ee.length; ++i) {
            m_xw.startElement("element");
            m_xw.attribute("name", getSegmentName(ee[i]));
            m_xw.attribute("type", nonDOS(getTypeName(ee[i])));
            if (m_flags.getMode() != 'X')
               m_xw.attribute("minOccurs", "0");
            m_xw.endElement();
            m_st.add(ee[i]);
         }
         if (ee.length > 1)
            m_xw.endElement();
	    // Closes the GROUP wrapper's sequence, then adds its tag attribute (and implicit attribute
	    // when set) inside the complexType before closing the complexType and element; XSD
	    // requires attribute declarations after the content model.
	    if (m_flags.wrapGroups()) {
	        m_xw.endElement();
            generateTagAttribute("GROUP");
	        if (m_flags.wrapGroupsAlways())
	           generateImplicitAttribute();
	        m_xw.endElement();
	        m_xw.endElement();
	     }
        // Closes the unbounded sequence opened in the group-first block.
        m_xw.endElement();
      }
      
      // File-last segments are written like file-first ones but are optional in every mode.
      if (m_flags.getFileLast() != null) {
         String[] ee = Str.split(m_flags.getFileLast(), ',');
         if (ee.length > 1)
            m_xw.startElement("choice");
         for (int i = 0; i < ee.length; ++i) {
            m_xw.startElement("element");
            m_xw.attribute("name", getSegmentName(ee[i]));
            m_xw.attribute("type", nonDOS(getTypeName(ee[i])));
            m_xw.attribute("minOccurs", "0");
            m_xw.endElement();
            m_st.add(ee[i]);
         }
         if (ee.length > 1)
            m_xw.endElement();
      }
      
      // The wrapper's attributes must follow its sequence, so the sequence is closed first; then
      // the complexType and element are closed.
      if (m_flags.wrapInterchanges()) {
        m_xw.endElement();
        generateTagAttribute("INTERCHANGE");
        generateImplicitAttribute();
        m_xw.endElement();
        m_xw.endElement();
      }
      // Together with the next close, ends the root complexType; the message types that follow are
      // top-level siblings.
      m_xw.endElement();		// <sequence>

      m_xw.endElement();

      // Generate all message types up front, each with its own version info.
      
      for (Flags.FlagsMessage fm : messages) {
         VersionInfo versionInfo = fm.getVersionInfo();
         // The version has to be set before loadDictionary so the definition loaded matches this
         // message; generateMessage reads the dictionary just loaded.
         m_dialect.setVersionInfo(versionInfo);
         m_dialect.loadDictionary(fm.getMessage());
         generateMessage(fm.getMessage(), versionInfo);
      }
      
      // Loop definitions follow; with several messages each one's dictionary is reloaded.
      for (Flags.FlagsMessage fm : messages) {
         // With a single message the dictionary from the loop above is still loaded, so the reload
         // is skipped.
         if (messages.length > 1) {
            VersionInfo versInfo = fm.getVersionInfo();
            m_dialect.setVersionInfo(versInfo);
            m_dialect.loadDictionary(fm.getMessage());
         }
         generateGroups(fm.getMessage());
      }

      // Segments come after every loop has been walked, because walking loops is what fills m_st.
      generateSegments();
      // Element types come last, because generating segment and mapped types is what fills m_et
      // and m_op.
      generateElements();
      m_xw.endElement();
   }
   
   /**
    * Writes, for an AL3 segment, an optional prefix element with seven string children. Segments
    * starting with '1' to '4' get none.
    */
   private void generateAL3SegmentPrefixSchema(String seg)
   throws Exception {
		if ((seg.charAt(0) >= '1') && (seg.charAt(0) <= '4'))
			return;
		// Cuts the name at the first underscore after the first character when that underscore
		// sits past index 1; "AB_C" becomes "AB", while "A_B" is left alone because its underscore
		// is at index 1.
		int under = seg.indexOf('_', 1);
		if (under > 1)
			seg = seg.substring(0, under);
		// A name starting with a digit is not a valid XML name, so '_' is prepended before the
		// "00" container name is built.
		if (!XMLChar.isNameStart(seg.charAt(0)))
		   seg = '_' + seg;
		m_xw.startElement("element");
		m_xw.attribute("name", seg + "00");
		m_xw.attribute("minOccurs", "0");
		m_xw.startElement("complexType");
		m_xw.startElement("sequence");
		// Children are the segment plus pos 1 to 7 formatted in base 10 at width 4; with long
		// element names, "-" and AL3.LONGS[pos-1] are appended and the result is fixed through the
		// dialect's name table.
		for (int pos = 1; pos <= 7; ++pos) {
			String name = seg + Numbers.toString(pos, 10, 4);
			if (m_dialect.getEDI().getElementLong())
				name = m_dialect.getEDI().getNameTable().fixEDIName(
				name + '-' + AL3.LONGS[pos-1]);
			m_xw.startElement("element");
			m_xw.attribute("name", name);
			m_xw.attribute("minOccurs", "0");
			m_xw.attribute("type", "xsd:string");
			m_xw.endElement();
		}
		m_xw.endElement();
		m_xw.endElement();
		m_xw.endElement();
	}

	/**
	 * Writes the element for a generic "sp" segment position: a container named seg plus pos at
	 * width 2, required only when mandatory, holding five optional string children.
	 */
	private void generatePOSTALInfixSchema(String seg, int pos, boolean mandatory)
	throws Exception {
		m_xw.startElement("element");
		String name = seg + Numbers.toString(pos, 10, 2);
		m_xw.attribute("name", name);
      m_xw.attribute("minOccurs", mandatory? "1": "0");
		m_xw.startElement("complexType");
		m_xw.startElement("sequence");
		// The inner sequence may be absent entirely, so the container can be empty even when it is
		// required.
		m_xw.attribute("minOccurs", "0");
		for (int sub = 1; sub <= 5; ++sub) {
			// Child numbers combine position and sub-position: pos 3 and sub 2 give 302, formatted
			// at width 4 and appended to seg.
			name = seg + Numbers.toString(pos*100+sub, 10, 4);
			m_xw.startElement("element");
			m_xw.attribute("name", name);
			m_xw.attribute("minOccurs", "0");
			m_xw.attribute("type", "xsd:string");
			m_xw.endElement();
		}
		m_xw.endElement();
		m_xw.endElement();
		m_xw.endElement();
	}
	
	/**
	 * An optional string attribute named implicit, since no use attribute is given and XSD
	 * defaults attributes to optional.
	 */
	private void generateImplicitAttribute()
	throws Exception {
	   m_xw.startElement("attribute");
	   m_xw.attribute("name", "implicit");
	   m_xw.attribute("type", "xsd:string");
	   m_xw.endElement();
	}

   /**
    * Uses the external form of the version for the annotation and error text.
    */
   private void generateMessage(String message, VersionInfo version)
   throws Exception {
      generateMessage(message, version.getExternalVersion());
   }
   
   /**
    * Writes the named complexType for one message from the dialect's current definition. getRoot
    * must load this message's dictionary first.
    */
   private void generateMessage(String message, String version)
   throws Exception {
      MessageDefinition msgDef = m_dialect.getMessageDefinition();
      // A null definition means the loaded dictionary does not contain the message, and generation
      // stops with a ConverterException.
      if (msgDef == null)
         throw new ConverterException(Translate.format("edi.flags.badmsg",
            message, m_dialect.getExternalVersion(version), m_dialect.getName()));
      
      String element = m_dialect.formatMessageTag(message);

      m_xw.startElement("complexType");
      m_xw.attribute("name", nonDOS(element));

      // The appinfo holds the external version and the message name; the documentation falls back
      // to a lookup with '*' appended when the plain lookup finds nothing.
      if (m_flags.getAnnotations()) {
        m_xw.startElement("annotation");
        m_xw.startElement("appinfo");
        m_xw.characters(m_dialect.getExternalVersion(version));
        m_xw.characters(" ");
        // For HL7 underscores become carets, so "ADT_A01" is shown as "ADT^A01".
        if (m_dialect instanceof HL7)
          m_xw.characters(message.replace('_', '^'));
        else
         m_xw.characters(message);
        m_xw.endElement();
         String documentation = m_dialect.lookupMessage(message);
         if (documentation == null)
            documentation = m_dialect.lookupMessage(message + '*');
         m_xw.startElement("documentation");
         m_xw.characters(documentation);
         m_xw.endElement();
        m_xw.endElement();
      }

      m_xw.startElement("sequence");
      // The grouping iterator is used only for HIPAA with short segment names; the walk starts at
      // the top level with no loop short name.
      generateLoop(message, (m_hipaa && !m_dialect.getEDI().getSegmentLong())? 
        msgDef.groupingIterator(): msgDef.iterator(), null);
      m_xw.endElement();

      String hackedElement = m_dialect.formatMessageTag(message);
      // The tag attribute is written only when the message tag has a rename, and it comes after
      // the sequence as XSD requires.
      generateTagAttribute(hackedElement);
      m_xw.endElement();
   }

   /**
    * Writes one segment position: an any wildcard, a single element, or a choice when the names
    * are separated by '|'.
    */
   private void generateSegmentStep(MessageDefinition.MessageDefinitionStep mds,
   String loopShortName)
   throws Exception {
      String one = mds.getAllNames(true);

      boolean min = mds.getRequired();
      int max = mds.getCount();
      // In mode 'E', names matching U[IN][TH], alone or followed by '-', get their second letter
      // set by the interactive flag: "UNH-Header" becomes "UIH-Header" when interactive.
      if (m_flags.getMode() == 'E') {
         String middle = m_flags.getInteractive()? "UI": "UN";
         if (one.matches("U[IN][TH]") || one.matches("U[IN][TH]-.*"))
            one = middle + one.substring(2);
      }
      
      // Counts at or above the configured threshold become unbounded, encoded as 0. With threshold
      // 10: a required step with count 99 gets "unbounded", count 5 gets maxOccurs 5, and count 1
      // writes nothing.
      int maxone = (m_flags.getUnbounded() > 0
                    && max > (min? 1: 0)
                    && max >= m_flags.getUnbounded())? 0: max;
      
      // Star and not steps map to xsd:any, which carries occurrence limits but no name.
      if (mds.isStar() || mds.isNot()) {
         m_xw.startElement("any");
         if (!min)
            m_xw.attribute("minOccurs", "0");
         if (maxone != 1)
            m_xw.attribute("maxOccurs", (maxone <= 0)? "unbounded": ("" + maxone));
         m_xw.endElement();
      } else
      if (one.indexOf('|') == -1) {
         m_st.add(one);
         m_xw.startElement("element");
         m_xw.attribute("name", getSegmentName(one, loopShortName));
         m_xw.attribute("type", nonDOS(getTypeName(one)));
         if (!min)
            m_xw.attribute("minOccurs", "0");
         if (maxone != 1)
            m_xw.attribute("maxOccurs", (maxone <= 0)? "unbounded": ("" + maxone));
         m_xw.endElement();
      } else {
         String[] multi = Str.split(one, '|');
         m_xw.startElement("choice");
         if (!min)
            m_xw.attribute("minOccurs", "0");
         if (maxone != 1)
            m_xw.attribute("maxOccurs", (maxone <= 0)? "unbounded": ("" + maxone));
         for (String element : multi) {
            m_st.add(element);
            m_xw.startElement("element");
            m_xw.attribute("name", getSegmentName(element, loopShortName));
            m_xw.attribute("type", nonDOS(getTypeName(element)));
            m_xw.endElement();
         }
         m_xw.endElement();
      }
   }

   /**
    * Writes a loop reference for one step, either once or as numbered copies taken from the loop
    * suffix map.
    */
   private void generateLoopStep(
   MessageDefinition.MessageDefinitionStep mds,
   String message)
   throws Exception {
      Map<String,String[]> loopSuffixMap = m_flags.getEDI().getLoopSuffixMap(message);
      String[] triplet = null;
      
      // Keys combine message, loop kind and group id, for example message "850" and group 3 give
      // "850_GROUP_3"; subordinate and interleave loops are never looked up.
      if (loopSuffixMap != null) {
 		  if (!mds.isSubordinateLoop() && !mds.isInterleaveLoop()) {
            String g = message + (mds.isUniqueLoop()? "_UNIQUE_": "_GROUP_")
               + mds.getStepGroupId();
            triplet = loopSuffixMap.get(g);
         }
      }
      
      if (triplet == null) {
         doOneSequenceLoopInner(mds, message, mds.getRequired(), mds.getCount(), null);
      } else {
         // The number of copies is triplet[2] when the entry has three or more parts; otherwise it
         // is the loop count capped at 10. Example: count 4 with a two-part entry gives copies
         // suffixed "1" to "4".
         int maxSuffix = 10;
         if (triplet.length >= 3)
            maxSuffix = Integer.parseInt(triplet[2]);
         else
            maxSuffix = Math.min(maxSuffix, mds.getCount());
         boolean required = mds.getRequired();
         for (int i = 1; i <= maxSuffix; ++i) {
            doOneSequenceLoopInner(mds, message, required, 1, "" + i);
            // Only the first copy keeps the step's required flag, and every copy allows one
            // occurrence.
            required = false;
         }
      }
   }
   
   /**
    * Writes a loop reference. Subordinate and interleave loops are inlined as a sequence; other
    * loops become an element typed by the loop's complexType.
    */
   private void doOneSequenceLoopInner(
   MessageDefinition.MessageDefinitionStep mds,
   String message,
   boolean required,
   int max,
   String suffix)
   throws Exception {
      // A fresh iterator is scanned for the first subordinate or interleave step with this group
      // id; the walk then continues from that step's position, so the loop content is written in
      // place.
      if (mds.isSubordinateLoop() || mds.isInterleaveLoop()) {
         MessageDefinition.MessageDefinitionIterator mdi;
         if (m_hipaa && !m_dialect.getEDI().getSegmentLong())
            mdi = m_dialect.getMessageDefinition().groupingIterator();
         else
            mdi = m_dialect.getMessageDefinition().iterator();
         while (mdi.hasNext()) {
            mdi.next();
            if (!mdi.isSubordinateLoop() && !mdi.isInterleaveLoop())
               continue;
            if (mdi.getStepGroupId() != mds.getStepGroupId())
               continue;
               
            // With named loops, a subordinate loop's short name replaces any suffix passed in, and
            // generateLoop uses it to qualify segment names.
            if (mdi.isSubordinateLoop() && m_dialect.getEDI().getNamedLoops())
               suffix = mds.getShortLoopName(false, m_dialect.useTriggerAsDefault());
            // The sequence's minOccurs comes from the matched step, and the method returns after
            // the first match.
            m_xw.startElement("sequence");
            if (!mdi.getRequired())
               m_xw.attribute("minOccurs", "0");
            generateLoop(message, mdi, suffix);
            m_xw.endElement();
            return;
         }
      } else {

         String longName = "";
         String loopId = null;
         // loopId is the short loop name when loops are named or the dialect is AL3, and otherwise
         // the numeric group id; generateGroups derives its complexType name the same way so
         // references resolve.
         if (m_dialect.getEDI().getNamedLoops() 
         || (m_dialect instanceof AL3)) {
            loopId = mds.getShortLoopName(false, m_dialect.useTriggerAsDefault());
            if (m_dialect.getEDI().getSegmentLong())
               longName = mds.getLongLoopName();
         }
         if (loopId == null)
            loopId = Integer.toString(mds.getStepGroupId());
         
         m_xw.startElement("element");
         String loopName =
          (mds.isUniqueLoop()? "UNIQUE_": "GROUP_") + loopId;
         // The element name may carry the formatted message tag as a prefix, but the type
         // attribute never does.
         if (m_flags.getLoopPrefix())
            loopName = m_dialect.formatMessageTag(message)
                       + '_' + loopName;
         // Example: short name "GROUP_N1" with long name "Name" and suffix "2" gives
         // "GROUP_N1-Name", which is fixed, remapped and then becomes "..._2".
         loopName = getGroupName(loopName, longName, message, suffix);
         m_xw.attribute("name", loopName);
         // Unique loops reference "UNIQUE_" plus the group id, matching the names written in the
         // second pass of generateGroups.
         m_xw.attribute("type", mds.isUniqueLoop()? "UNIQUE_" + mds.getStepGroupId(): "GROUP_" + loopId);

         if (!required)
            m_xw.attribute("minOccurs", "0");
         // Same threshold rule as in generateSegmentStep: a count at or above getUnbounded(), and
         // above the minimum, becomes unbounded.
         int maxone = (m_flags.getUnbounded() > 0
                       && max > (required? 1: 0)
                       && max >= m_flags.getUnbounded())? 0: max;
         if (maxone != 1)
            m_xw.attribute("maxOccurs", (maxone <= 0)? "unbounded": ("" + maxone));
         m_xw.endElement();
      }
   }

   /**
    * Writes one complexType per used loop of the message: segment loops first, then unique loops.
    */
   private void generateGroups(String message)
   throws Exception {
      MessageDefinition.MessageDefinitionIterator mdi;
      // The iterator choice matches the one in generateMessage, so loop steps are seen in the same
      // grouping.
      if (m_hipaa && !m_dialect.getEDI().getSegmentLong())
         mdi = m_dialect.getMessageDefinition().groupingIterator();
      else
         mdi = m_dialect.getMessageDefinition().iterator();
      while (mdi.hasNext()) {
         MessageDefinition.MessageDefinitionStep mds = mdi.next();
         // only loop starts
         if (mds.getStepType() != MessageDefinition.LOOP_START) continue;
         // Only LOOP_START steps of used segment loops define types; nested loops are reached
         // because the outer walk continues past each loop start.
         if (!mds.isSegmentLoop()) continue;
         if (mds.isNotUsed()) continue;

         // Mirrors the loopId rule in doOneSequenceLoopInner, so the complexType name matches the
         // type attribute of every reference to it.
         String loopId = null;
         if (m_dialect.getEDI().getNamedLoops()
         || (m_dialect instanceof AL3))
            loopId = mds.getShortLoopName(false, m_dialect.useTriggerAsDefault());
         if (loopId == null)
            loopId = "" + mds.getStepGroupId();

         // The dedupe key uses the short name with '~' removed, or the group id when no name is
         // found; a key already in m_lt, even from another message, skips the loop.
         String typeName = null;
         String loopShortName = null;
         if (m_dialect.getEDI().getNamedLoops()
         || (m_dialect instanceof AL3))
            loopShortName = mds.getShortLoopName(true, m_dialect.useTriggerAsDefault());
         if (loopShortName == null)
            typeName = "GROUP_" + mds.getStepGroupId();
         else
            typeName = "GROUP_" + loopShortName.replaceAll("~", "");
         if (m_lt.contains(typeName))
            continue;
         m_lt.add(typeName);

         String loopName;
         if (m_flags.getLoopPrefix())
            loopName = m_dialect.formatMessageTag(message)
                       + '_' + typeName;
         else
            loopName = typeName;
         m_xw.startElement("complexType");
         // Named "GROUP_" plus loopId, while loopName, which may carry the message prefix, is used
         // only for the tag attribute.
         m_xw.attribute("name", "GROUP_" + loopId);
         m_xw.startElement("sequence");
         // The clone starts just after this LOOP_START and is consumed by generateLoop up to the
         // matching LOOP_END, while the outer iterator continues from the loop start.
         MessageDefinition.MessageDefinitionIterator mdi2 = mdi.clone();
         generateLoop(message, mdi2, loopShortName);
         m_xw.endElement();
         generateTagAttributeGroup(loopName, message);
         m_xw.endElement();
      }
      
      // Unique loops are read with the plain iterator even in grouping mode, and are not
      // de-duplicated through m_lt.
      mdi = m_dialect.getMessageDefinition().iterator();
      while (mdi.hasNext()) {
         MessageDefinition.MessageDefinitionStep mds = mdi.next();
         if (mds.getStepType() != MessageDefinition.LOOP_START)
            continue;
         if (!mds.isUniqueLoop()) continue;
         if (mds.isNotUsed()) continue;

         m_xw.startElement("complexType");
         String typeName = "UNIQUE_" + mds.getStepGroupId();
         String loopName;
         if (m_flags.getLoopPrefix())
            loopName = m_dialect.formatMessageTag(message)
                       + '_' + typeName;
         else
            loopName = typeName;
         m_xw.attribute("name", typeName);
         m_xw.startElement("sequence");
         MessageDefinition.MessageDefinitionIterator mdi2 = mdi.clone();
         generateLoop(message, mdi2, null);
         m_xw.endElement();
         generateTagAttributeGroup(loopName, message);
         m_xw.endElement();
      }
   }

   /**
    * Walks a definition from the iterator's position, writing only steps at nesting depth 0;
    * nested loops appear as references, and their contents are written by their own types.
    */
   private void generateLoop(
   String message,
   MessageDefinition.MessageDefinitionIterator mdi,
   String loopShortName)
   throws Exception {
      int depth = 0;
      // In mode 'C' a stack keeps one set of names per loop level, so an optional segment repeated
      // at the same level is written once; required segments are never skipped.
      Stack<Set<String>> dups = null;
      if (m_flags.getMode() == 'C') {
         dups = new Stack<Set<String>>();
         dups.push(new HashSet<String>());
      }
      // The walk ends when depth drops below zero: a LOOP_END after a cloned loop start, or the
      // end-of-message step at the top level.
      while (mdi.hasNext()) {
         MessageDefinition.MessageDefinitionStep mds = mdi.next();
         switch (mds.getStepType()) {
         case MessageDefinition.LOOP_START:    // loop start
            if (dups != null)
               dups.push(new HashSet<String>());
            // The reference is written only at depth 0; the increment makes the loop's own
            // segments fall at depth 1 or more, where they are skipped.
            if (depth == 0 && !mds.isNotUsed())
               generateLoopStep(mds, message);
            ++depth;
            break;
            
         // Popping the level set in mode 'C' lets the same optional segment appear again after the
         // loop.
         case MessageDefinition.LOOP_END:    // loop end
            if (dups != null)
               dups.pop();
            --depth;
            break;
            
         // The end-of-message step lowers depth as well, and a named end segment, such as a
         // trailer, is still written before the walk stops.
         case MessageDefinition.EOM: {  // end of message
            --depth;
            String eomName = mds.getAllNames(true);
            if (eomName != null && eomName.length() > 0)
               generateSegmentStep(mds, null);
            break;
         }

         case MessageDefinition.ATOMIC:    // segment
            // Example in mode 'C': two optional steps named "N1" at the same level produce one
            // element, because the second finds its name in the current set.
            if (dups != null && !mds.getRequired()) {
               String name = mds.getAllNames(true);
               if (dups.peek().contains(name)) 
                 break;
               dups.peek().add(name);
            }
            if (depth == 0 && !mds.isNotUsed())
               generateSegmentStep(mds, loopShortName);
            break;
         }
         // Ending here leaves any later steps for the caller's iterator, which in generateGroups
         // continues independently.
         if (depth < 0)
            break;
      }
   }

   /**
    * Writes one complexType per collected segment, then the mapped-code target types; positions
    * come from the loaded dialect dictionary.
    */
   private void generateSegments()
   throws Exception {
      // m_st is a TreeSet, so segment types appear in name order whatever order the messages
      // referenced them in.
      Iterator<String> it = m_st.iterator();
      while (it.hasNext()) {
         String zero = it.next();
         
         m_xw.startElement("complexType");
         // The name goes through getTypeName and nonDOS, exactly as the type attributes on segment
         // elements do.
         m_xw.attribute("name", nonDOS(getTypeName(zero)));
         annotation(m_dialect.getSegmentDescription(zero));

         m_xw.startElement("sequence");

         // AL3 segments get their prefix container before the positional elements.
         if (m_dialect instanceof AL3)
            generateAL3SegmentPrefixSchema(zero);
         
         // Positions are read from 1 upward until getSegmentStep returns null, and each position
         // passes its own number as index at depth 1.
         for (int pos = 1; true; ++pos) {
            String step = m_dialect.getSegmentStep(zero, pos);
            if (step == null)
               break;
            // Generic "sp" positions become postal infix containers; other positions are written
            // only when the runtype is visible to the schema.
            Runtype rt = Runtype.newRuntype(m_dialect, zero, pos, step);
            if ((rt instanceof GenericRuntype) && rt.type().equals("sp"))
               generatePOSTALInfixSchema(zero, pos, rt.isMandatory());
            else
            if (rt.visibleToXSD())
               generateComponent(null, rt, new Tag(m_dialect, zero), pos, 1);
         }
         
         m_xw.endElement();
         // The tag attribute follows the sequence, written only when the segment tag has a rename.
         generateTagAttribute(zero);
         m_xw.endElement();
      }
      // Runs after segment types so the simple types that mapped targets add to m_et are ready for
      // generateElements.
      generateMappedTargets();
   }
   
   private void generateMappedTargets()
   throws Exception {
      // Every mapped code tag must resolve to a Runtype; each one is then
      // emitted as a global type.
      TreeMap<String, Runtype> complexMap = new TreeMap<String,Runtype>();
      Iterator<String> mappedIter = m_flags.getEDI().getMappedCodesIterator();
      while (mappedIter.hasNext()) {
         String tag = mappedIter.next();
         // An unknown mapped tag stops generation with a ConverterException.
         Runtype rt = Runtype.newRuntype(m_dialect, tag);
         if (rt == null)
            throw new ConverterException(Translate.format("sef.mapcode5a", tag));
         complexMap.put(tag, rt);
      }
      // The TreeMap removes duplicate tags and orders the output by tag.
      Iterator<Map.Entry<String, Runtype>> iter = complexMap.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry<String, Runtype> entry = iter.next();
         Runtype rt = entry.getValue();
         String tag = entry.getKey();
         // The rename is used only for the tag attribute; the global type itself is named from the
         // unrenamed tag.
         String renamedTag = m_flags.getEDI().doRename(tag);
         if (renamedTag == null)
        	renamedTag = tag;
         // Simple targets become global complexTypes named nonDOS(tag), the name the map-code
         // choice elements reference as their type.
         if (rt.isComplex())
            generateComplexElement(rt, new Tag(m_dialect, tag), 1, renamedTag, true);
         else 
            generateComplexElementWithSimpleContent(null, rt, new Tag(m_dialect, tag), 1,
                renamedTag, true);
      }
   }
   
   /**
    * Writes one child of a segment or composite and returns the index for the next sibling. Depth
    * is 1 for segment positions and grows by one per composite level.
    */
   private int generateComponent(Runtype parentRt, Runtype childRt, Tag parentTag, int nextIndex, int depth)
   throws Exception {
      // A non-zero XML index on the runtype overrides the running index, so an explicitly numbered
      // child keeps its number however many siblings were skipped.
      Tag childTag = new Tag(parentTag, m_dialect,
          (childRt.getXmlIndex() == 0)? nextIndex: childRt.getXmlIndex() );
      
      // A tag with a map code becomes a choice of coded elements.
      MapCode mapCode = m_flags.getEDI().getMapCode(childTag.tag());
      // A mapped child becomes a choice of elements, one per code value, and uses one index.
      if (mapCode != null) {
         generateChoicesForMapCode(childRt, childTag, mapCode, depth);
         ++nextIndex;
      } else {
         String renamedTag = m_flags.getEDI().doRename(childTag.tag());
         if (childRt.isComplex()) {
            // Composites nested deeper than two levels are not given their own element; their
            // children are written in the parent's sequence with the parent's tag and keep
            // advancing the running index.
            if (depth > 2)
               nextIndex = generateFlattenedElement(childRt, parentTag,
                  nextIndex, depth, renamedTag);
            else {
               generateComplexElement(childRt, childTag, depth, renamedTag, false);
               ++nextIndex;
            }
         } else {
            CargoRuntype crt = (childRt instanceof CargoRuntype)?
               ((CargoRuntype)childRt): null;
            // A simple child needs a complexType with simple content when it is renamed, when
            // decode attributes apply to it, or when value attributes are on.
            if (renamedTag != null
            || (m_flags.getDecodeAttribute() && childRt.canDecode())
            || m_flags.getValueAttribute())
               generateComplexElementWithSimpleContent(parentRt, childRt, childTag, depth, renamedTag, false);
            else if (crt != null && crt.isLiteral()) {
            } else if (crt != null && crt.isRegexTest()) {
            } else if (crt != null && crt.isChoiceStart()) {
               // A CARGO choice start opens an optional choice that stays open until a later
               // choice-end runtype in the same sequence closes it.
               m_xw.startElement("choice");
               m_xw.attribute("minOccurs", "0");
               if (crt.repeat() == 0)
                  m_xw.attribute("maxOccurs", "unbounded");
               else
               if (crt.repeat() > 1)
                  m_xw.attribute("maxOccurs", "" + crt.repeat());
            } else if (crt != null && crt.isChoiceEnd()) {
               m_xw.endElement();
            } else if (crt != null && crt.isRepeatStart()) {
               // A CARGO repeat start opens an optional element named by CARGO.toRepeat with its
               // own complexType and sequence; the matching repeat end closes all three.
               m_xw.startElement("element");
               m_xw.attribute("name", CARGO.toRepeat(crt.getRepeatID()));
               m_xw.attribute("minOccurs", "0");
               if (crt.repeat() == 0)
                  m_xw.attribute("maxOccurs", "unbounded");
               else
               if (crt.repeat() > 1)
                  m_xw.attribute("maxOccurs", "" + crt.repeat());
               m_xw.startElement("complexType");
               m_xw.startElement("sequence");
            } else if (crt != null && crt.isRepeatEnd()) {
               // Closes sequence, complexType and element from the repeat start, in that order.
               m_xw.endElement();
               m_xw.endElement();
               m_xw.endElement();
            } else if (crt != null && crt.isSegSplit()) {
            } else if (crt != null && crt.isEndSegment()) {
            } else
               generateSimpleElement(parentRt, childRt, childTag, depth);
            // Every simple child advances the index, including CARGO markers that write nothing.
            ++nextIndex;
         }
      }
      return nextIndex;
   }
   
   /**
    * Builds a loop element name: short name, '-' and long name when one exists, then name-table
    * fixing, group remapping and finally '_' plus the suffix.
    */
   private String getGroupName(String shortName, String longName, String message, String suffix) {
      String name = shortName;
      if ((longName != null) && (longName.length() > 0))
         name = name + '-' + longName;
      name = m_nt.fixEDIName(name);
      name = getRenamedOrOriginalGroup(name, message);
      if (suffix != null)
         name = name + '_' + suffix;
      return name; 
   }
   
   private String getSegmentName(String shortName) {
      return getSegmentName(shortName, null);
   }
   
   /**
    * Builds a segment element name: the type name cut at the first '-', optionally qualified by
    * the loop name, then either renamed or lengthened and fixed.
    */
   private String getSegmentName(String shortName, String loopShortName) {
      // getTypeName strips the CARGO suffix and bracket characters first, so renames and lookups
      // see the base name.
      String name = getTypeName(shortName);  
      int dash = name.indexOf('-');
      if (dash != -1)
         name = name.substring(0, dash);
      // Example with named loops: "N1-Party" inside loop "1000A" becomes "N1-1000A".
      if (loopShortName != null && m_flags.getEDI().getNamedLoops())
         name = name + '-' + loopShortName; 
      // A renamed name is used as given, with no long name and no name-table fixing.
      String newName = m_flags.getEDI().doRename(name);
      if (newName != null)
         name = newName;
       else {
         // The long description is looked up by the original short name first, then by the cut
         // name, and is appended after '-' when found.
         if (m_dialect.getEDI().getSegmentLong()) {
            String longName = m_dialect.lookupSegment(shortName);
            if (longName == null || longName.length() == 0)
               longName = m_dialect.lookupSegment(name);
            if (longName != null && longName.length() != 0)
               name = name + '-' + longName;
         }
         name = m_nt.fixEDIName(name);
      }
      return name;
   }


   /**
    * Returns the element tag, optionally followed by '-' and the runtype's description for the
    * tag's lowest index, with '_' prepended when the first character cannot start an XML name.
    */
   private String getElementName(Runtype rt, Tag tag, boolean isLong) {
      String longTag = tag.tag();
      if (isLong) {
         String desc = rt.desc(tag.lowest());
         if (desc.length() > 0)
            longTag = m_nt.fixEDIName(tag.tag() + '-' + desc);
      }
      // Example: tag "01" becomes "_01"; the tag must be non-empty because its first character is
      // read.
      if (!XMLChar.isNameStart(longTag.charAt(0)))
         longTag = '_' + longTag;
      return longTag;
   }

   /**
    * Turns a segment name into a type name; the name must be non-empty because its first character
    * is read.
    */
   private String getTypeName(String shortName) {
      // Str.remove is given the characters '[', ']' and ':' to drop from the name.
      shortName = Str.remove(shortName, "[]:");
      // A name ending in the CARGO suffix is returned without it and without the name-start check;
      // with suffix "_ABC", "HDR_ABC" becomes "HDR".
      if (m_cargoSuffix != null && shortName.endsWith(m_cargoSuffix))
         return shortName.substring(0, shortName.length()-m_cargoSuffix.length());
      if (!XMLChar.isNameStart(shortName.charAt(0)))
         shortName = '_' + shortName;
      return shortName;
   }

   /**
    * Indexed by sub-element number 1 to 13 when long element names are on; index 0 is the empty
    * suffix used otherwise.
    */
   private static String[] al3longs = {"", "-NameType", "-Prefix", "-FirstName", "-MiddleName", "-LastName",
      "-Suffix", "-CombinedNames", "-CompanyName", "-FileName", "-Name1", "-Name2", "-DecName1", "-DecName2"};
   
   /**
    * Writes a simpleType for every collected element type, then the shared numeric, integral and
    * AL3 helper types that were marked while doing so.
    */
   private void generateElements() 
   throws Exception {
      // Marks which shared base types are needed: character n set to 'x' requests the type for
      // length n, and character 0 the unlimited one.
      StrBuilder integral = new StrBuilder();
      StrBuilder numeric = new StrBuilder();
      boolean al3nametype = false;
      boolean al3booleantype = false;
      // m_et is sorted, so simple types appear in name order.
      Iterator<String> i = m_et.iterator();
      while (i.hasNext()) {
         String name = i.next();
         String entry = name;

		 String table = null;

         int tilde = name.indexOf('~');
		 // A ".." entry comes from getSchemaType for AL3 'm' runtypes and becomes a complexType,
		 // not a simple type.
		 int al3nm = name.indexOf("..");
		 if (al3nm != -1) {
		 	al3nametype = true;
         	m_xw.startElement("complexType");
		 	m_xw.attribute("name", "type"+name);
		 	m_xw.startElement("sequence");
			int sub = 1;
			// Thirteen children named '_' plus the text after "..", the number at width 2 and,
			// with long names, the matching al3longs suffix; the first child is typed AL3name, the
			// rest strings.
			for ( ;sub <= 13; ++sub) {
				String e = "_" + name.substring(al3nm+2) + Numbers.toString(sub, 10, 2) +
                          al3longs[m_flags.getEDI().getElementLong()? sub: 0];
			 	m_xw.startElement("element");
			 	m_xw.attribute("name", e);
			 	m_xw.attribute("type", (sub == 1)? "AL3name": "xsd:string");
			 	m_xw.attribute("minOccurs", "0");
			 	m_xw.endElement();
			}
			m_xw.endElement();
			m_xw.endElement();
		 } else {
         // Text from '~' onward is dropped before lookups.
         if (tilde != -1)
            name = name.substring(0, tilde);

			int  dot1 = name.indexOf('.');
			// Names not starting with an upper-case letter are treated as simple elements; for
			// TRADACOMS the test is instead whether no composite is found for the part before the
			// first dot.
			boolean simple = (name.charAt(0) < 'A') || (name.charAt(0) > 'Z');
			if (m_dialect instanceof TRADACOMS) {
			   String find = name;
			   if (dot1 != -1)
			      find = find.substring(0, dot1);
			   simple = m_dialect.lookupComposite(find) == null;
			}
			// For simple names the table follows the first dot: "1234.99" gives name "1234" and
			// table "99". For composites it follows the last dot, and only when there are at least
			// two dots: "C001.2.T" gives name "C001.2" and table "T".
			if (simple) {
				if (dot1 != -1) {
					table = name.substring(dot1+1);
	            name = name.substring(0, dot1);
				}
			} else {
				int dot2 = name.lastIndexOf('.');
				if (dot1 != -1 && dot2 != dot1) {
					table = name.substring(dot2+1);
	            name = name.substring(0, dot2);
	         }
	      }
	  
         // In mode 'H' a missing element definition falls back to the composite definition without
         // its first character.
         String info = m_dialect.lookupElement(name);
         
         if (info == null && m_flags.getMode() == 'H')
            info = m_dialect.lookupComposite(name).substring(1);
            
         char type = Character.toLowerCase(info.charAt(0));
            
         boolean isint = false;
         // The definition is split into at most five fields: type letter, minimum, maximum, one
         // unused here and description. For example "N,1,6,,Qty" gives type 'n', min 1, max 6 and
         // description "Qty".
         String[] chop = Str.split(info, ',', 5);
         int min = Numbers.toInteger(chop[1]);
         int max = Numbers.toInteger(chop[2]);
         m_xw.startElement("simpleType");
         
         // Named "type" plus the name, plus '.' and the table with '+' replaced by '_' when a
         // table was parsed from the name, matching the "type" prefix used by element
         // declarations.
         String typeName = "type" + (table == null? name: name + '.' + table.replace('+', '_'));
         m_xw.attribute("name", typeName);
              
         // Without a table in the name, a table given after '*' in the type field is used.
         if (table == null) {
            int star = chop[0].indexOf('*');
            if (star > -1)
               table = chop[0].substring(star+1);
         }
         
         Bag map = null;
         // Code lists are loaded only when enumeration is on and the table name has no 'X'; the
         // element name itself is the default table, and the no-table marker means no list.
         if (m_flags.getEnumCodelists() && (table == null || table.indexOf('X') == -1)) {
            table = (table == null)? name: table;
            map = m_dialect.getDialectHelper().getTable(table, m_dialect.getRepositoryConnection());
            if (map == Bag.NO_TABLE_MARKER)
               map = null;
         }

         // In mode 'H' an enumerated element gets no maxLength restriction.
         if (map != null && m_flags.getMode() == 'H')
            max = 0;

         // These specific tables, and any table with an ellipsis, are written without
         // enumerations.
         if (m_flags.getEnumCodelists()) {
            if (m_dialect instanceof EDIFACT && "0001".equals(table))
               map = null;
            if (m_dialect instanceof CARGO && "103".equals(table))
               map = null;
            if (map != null && map.getEllipsis() != null) 
               map = null;
         }
         
         if (m_flags.getAnnotations()) {
            String d = chop[4];
            if (d.length() > 0 && !("#".equals(d)))
               annotation(d);
         }
         m_xw.startElement("restriction");

         // The first letter of the definition selects the XSD base; any letter not listed stops
         // generation with a RuntimeException.
         switch (type) {
         case 'a':
         case 'f':
         case 'g':
         case 'h':
         case 'i':
         case 'm':
         case 'p':
         case 's':
         case 'w':
            m_xw.attribute("base", "xsd:string");
            // String-like types get minLength only when the minimum exceeds 1, except for AL3 and
            // HL7, and maxLength for any positive maximum unless the type is AL3 with a code list.
            if (min > 1 && !(m_dialect instanceof AL3) && !(m_dialect instanceof HL7)
            && m_flags.emitMinLength()) {
               m_xw.startElement("minLength");
               m_xw.attribute("value", ""+min);
               m_xw.endElement();
            }
            if (max > 0 && (map == null || !(m_dialect instanceof AL3))
            && m_flags.emitMaxLength()) {
               m_xw.startElement("maxLength");
               m_xw.attribute("value", "" + max);
               m_xw.endElement();
            }
            break;
         
         // Binary data uses xsd:base64Binary with an optional maxLength.
         case 'b':
            m_xw.attribute("base", "xsd:base64Binary");
            if (max > 0 && m_flags.emitMaxLength()) {
               m_xw.startElement("maxLength");
               m_xw.attribute("value", "" + max);
               m_xw.endElement();
            }
            break;
         
         // These letters are strings with only a maxLength, which GENERIC dialects and enumerated
         // AL3 types do not get.
         case 'd':
         case 'e':
         case 't':
            m_xw.attribute("base", "xsd:string");
            if (max > 0 && (map == null || !(m_dialect instanceof AL3)) && !(m_dialect instanceof GENERIC)
            && m_flags.emitMaxLength()) {
               m_xw.startElement("maxLength");
               m_xw.attribute("value", "" + max);
               m_xw.endElement();
            }
            break;
         
         case 'n':
         case 'q':
         case 'r':
         case 'u':
            if (isint) {
               if (min == 0 && max > 0) {
                  m_xw.attribute("base", "integral" + chop[2]);
                  if (integral.length() < max+1)
                     integral.setLength(max+1);
                  integral.setCharAt(max, 'x');
               } else {
                  m_xw.attribute("base", "integral");
                  if (integral.length() == 0)
                     integral.append('x');
                  else
                     integral.setCharAt(0, 'x');
               }
            } else {
               // A zero minimum with a positive maximum references a length-specific base and
               // marks it: min 0 and max 6 give base "numeric6" and set character 6 of the buffer.
               // Other ranges use the unlimited "numeric" base and mark character 0.
               if (min == 0 && max > 0) {
                  m_xw.attribute("base", "numeric" + chop[2]);
                  if (numeric.length() < max+1)
                     numeric.setLength(max+1);
                  numeric.setCharAt(max, 'x');
               } else {
                  m_xw.attribute("base", "numeric");
                  if (numeric.length() == 0)
                     numeric.append('x');
                  else
                     numeric.setCharAt(0, 'x');
               }
            }
            break;
         
         // AL3 booleans use the shared AL3boolean type written at the end; others use xsd:boolean.
         case 'y':
           if (m_dialect instanceof AL3) {
              m_xw.attribute("base", "AL3boolean");
              al3booleantype = true;
           } else
              m_xw.attribute("base", "xsd:boolean");
              break;
            
         default:
            throw new RuntimeException(Translate.format("edi.schema!1", Character.toString(type)));
         }
         
         // Enumerations come from the code list keys in sorted order, with extra values added for
         // certain tables.
         if (map != null) {
            Iterator<String> e = sort(map).iterator();
            TreeMap<String, String> extra = null;
            // For HL7 table H0003, each configured message name of three or more characters adds a
            // code: a three-character name is used as is, otherwise the text from index 4, so
            // "ADT_A01" adds "A01".
            if (!m_flags.isNoneMode() && (m_dialect instanceof HL7) && "H0003".equals(table)) {
               for (int m = 0; m < m_flags.getMessageSequence().length; ++m) {
                  String message = m_flags.getMessageSequence()[m].getMessage();
                  if (message.length() >= 3) {
                     if (extra == null)
                        extra = new TreeMap<String, String>();
                     extra.put(
                       (message.length() == 3)? message: message.substring(4),
                       message);
                  }
               }
            }

            if (!m_flags.isNoneMode() && (m_dialect instanceof CARGO) && "409".equals(table)) {
              if (extra == null)
                 extra = new TreeMap<String, String>();
              extra.put("D", "Door-to-Door Service");
              extra.put("S", "Substitute Truck");
            }
            
            // An AL3 type also used by an optional element gets an empty value so a blank field
            // validates.
            if ((m_dialect instanceof AL3) && m_op.contains(entry)) {
              if (extra == null)
                 extra = new TreeMap<String, String>();
              extra.put("", "");
            }
            
            while (e.hasNext()) {
               String k = e.next();
               // CARGO codes longer than the element's maximum length are left out.
               if (k.length() > max && (m_dialect instanceof CARGO))
                  continue;
               m_xw.startElement("enumeration");
               m_xw.attribute("value", k);
               // An extra code already present in the table is removed so it is not written twice.
               if (extra != null && extra.containsKey(k))
                  extra.remove(k);
               annotation(map.get(k));
               m_xw.endElement();
            }

            // Remaining extra codes follow the table codes in key order; an empty description
            // writes no annotation.
            if (extra != null) {
               for (Map.Entry<String, String> me : extra.entrySet()) {
                  m_xw.startElement("enumeration");
                  m_xw.attribute("value", me.getKey());
                  if (me.getValue() != null)
                     annotation(me.getValue());
                  m_xw.endElement();
               }
            } 
            
         }

         // Closes the restriction and simpleType opened for this entry.
         m_xw.endElement();
         m_xw.endElement();
		}
      }

      // The integral types mirror the numeric ones below, with xsd:integer as the numeric side.
      if (integral.length() > 0 && integral.charAt(0) == 'x') {
         m_xw.startElement("simpleType");
         m_xw.attribute("name", "integral");
         m_xw.startElement("restriction");
         m_xw.attribute("base", "xsd:integer");
         m_xw.endElement();
         m_xw.endElement();
      }

      // Each marked length n becomes "integral" plus n, a union of any integer and a string of at
      // most n characters.
      for (int n = 1; n < integral.length(); ++n) {
         if (integral.charAt(n) == 'x') {
            m_xw.startElement("simpleType");
            m_xw.attribute("name", "integral" + n);
            m_xw.startElement("union");
            m_xw.startElement("simpleType");
            m_xw.startElement("restriction");
            m_xw.attribute("base", "xsd:integer");
            m_xw.endElement();
            m_xw.endElement();
            m_xw.startElement("simpleType");
            m_xw.startElement("restriction");
            m_xw.attribute("base", "xsd:string");
            if (m_flags.emitMaxLength()) {
               m_xw.startElement("maxLength");
               m_xw.attribute("value", ""+n);
               m_xw.endElement();
            }
            m_xw.endElement();
            m_xw.endElement();
            m_xw.endElement();
            m_xw.endElement();
         }
      }

      // The unlimited numeric type is xsd:decimal, except for AL3, where it is a string with a
      // signed decimal pattern.
      if (numeric.length() > 0 && numeric.charAt(0) == 'x') {
         m_xw.startElement("simpleType");
         m_xw.attribute("name", "numeric");
         m_xw.startElement("restriction");
         // The pattern accepts an optional sign, digits and an optional fraction with at least one
         // digit, for example "-12.5" or "7".
         if (m_dialect instanceof AL3) {
            m_xw.attribute("base", "xsd:string");
            m_xw.startElement("pattern");
            m_xw.attribute("value", "[\\-+]?[0-9]*(\\.[0-9]+)?");
            m_xw.endElement();
         } else
            m_xw.attribute("base", "xsd:decimal");
         m_xw.endElement();
         m_xw.endElement();
      }

      // Each marked length n gives "numeric" plus n as a union of xsd:decimal and a string of at
      // most n characters, so either form validates.
      for (int n = 1; n < numeric.length(); ++n) {
         if (numeric.charAt(n) == 'x') {
            m_xw.startElement("simpleType");
            m_xw.attribute("name", "numeric" + n);
            m_xw.startElement("union");
            m_xw.startElement("simpleType");
            m_xw.startElement("restriction");
            m_xw.attribute("base", "xsd:decimal");
            m_xw.endElement();
            m_xw.endElement();
            m_xw.startElement("simpleType");
            m_xw.startElement("restriction");
            m_xw.attribute("base", "xsd:string");
            if (m_flags.emitMaxLength()) {
               m_xw.startElement("maxLength");
               m_xw.attribute("value", ""+n);
               m_xw.endElement();
            }
            m_xw.endElement();
            m_xw.endElement();
            m_xw.endElement();
            m_xw.endElement();
         }
      }

      // Written only when an AL3 'y' element referenced it; the Y, N and empty values are listed
      // only when code lists are enumerated.
      if (al3booleantype) {
         m_xw.startElement("simpleType");
         m_xw.attribute("name", "AL3boolean");
         m_xw.startElement("restriction");
         m_xw.attribute("base", "xsd:string");
         if (m_flags.getEnumCodelists()) {
            enumeration("Y", "Yes");
            enumeration("N", "No");
            enumeration("", "");
         }
         m_xw.endElement();
         m_xw.endElement();
      }

      // Written only when an AL3 name complex type was generated, because its first child refers
      // to AL3name.
      if (al3nametype) {
         m_xw.startElement("simpleType");
         m_xw.attribute("name", "AL3name");
         annotation("Name Type Code");
         m_xw.startElement("restriction");
         m_xw.attribute("base", "xsd:string");
         if (m_flags.getEnumCodelists()) {
            enumeration("C", "Commercial");
            enumeration("D", "DEC");
            enumeration("F", "Family");
            enumeration("G", "Generic");
            enumeration("P", "Personal");
         }
         m_xw.endElement();
         m_xw.endElement();
      }
   }
   
   /**
    * Writes one enumeration value with an optional documentation annotation.
    */
   private void enumeration(String code, String desc)
   throws Exception {
      m_xw.startElement("enumeration");
      m_xw.attribute("value", code);
      annotation(desc);
      m_xw.endElement();
   }
   
   /**
    * Safe to call with null or empty text; nothing is written then, or when annotations are off.
    */
   private void annotation(String text)
   throws Exception {
      if (!Is.isEmpty(text) && m_flags.getAnnotations()) {
         m_xw.startElement("annotation");
         m_xw.startElement("documentation");
         m_xw.characters(text);
         m_xw.endElement();
         m_xw.endElement();
      }
   }
   
   /**
    * Copies the keys into a TreeSet so enumeration values come out in natural string order.
    */
   private static TreeSet<String> sort(Map<String,?> m) {
      TreeSet<String> t = new TreeSet<String>();
      Iterator<String> i = m.keySet().iterator();
      while (i.hasNext())
         t.add(i.next());
      return t;
   }
   
   /**
    * Returns the name cut at the first '-', or its rename with '_' prepended when the rename
    * cannot start an XML name. Example: "INTERCHANGE" without a rename stays "INTERCHANGE".
    */
   private String getRenamedOrOriginal(String name) {
     int dash = name.indexOf('-');
     if (dash != -1)
        name = name.substring(0, dash);
     String newName = m_flags.getEDI().doRename(name);
     if (newName == null) {
        newName = name;
        return name;
     }
     if (!XMLChar.isNameStart(newName.charAt(0)))
        newName = "_" + newName;
     return newName;
   }
   
   /**
    * Returns the first element of the remapped group tag pair; the second element decides in
    * generateTagAttributeGroup whether a tag attribute is needed.
    */
   private String getRenamedOrOriginalGroup(String name, String message) {
      String[] newName = m_flags.getEDI().getRemappedGroupTag(m_flags.getDialect(),
         message, name, 0);
      return newName[0];
   }

   /**
    * Writes a tag attribute only when the original tag has a rename, so renamed elements still
    * record their original tag.
    */
   private void generateTagAttribute(String originalTag)
   throws Exception {
      if (m_flags.getEDI().doRename(originalTag) != null)
         generateTagAttributeInner(originalTag);
   }
   
   /**
    * Groups follow the remapping result instead: a non-null second element means the group was
    * renamed.
    */
   private void generateTagAttributeGroup(String originalTag, String message)
   throws Exception {
     String[] newName = m_flags.getEDI().getRemappedGroupTag(m_flags.getDialect(),
        message, originalTag, 0);
     if (newName[1] != null)
        generateTagAttributeInner(originalTag);
   }
   
   /**
    * The attribute is required and fixed to the original tag, so every instance must carry exactly
    * that value.
    */
   private void generateTagAttributeInner(String originalTag)
   throws Exception {
      m_xw.startElement("attribute");
      m_xw.attribute("name", "tag");
      m_xw.attribute("type", "xsd:string");
      m_xw.attribute("fixed", originalTag);
      m_xw.attribute("use", "required");
      m_xw.endElement();
   }
   
   /**
    * An optional string attribute named decode, written only where decoding applies.
    */
   private void generateDecodeAttribute()
   throws Exception {
      m_xw.startElement("attribute");
      m_xw.attribute("name", "decode");
      m_xw.attribute("type", "xsd:string");
      m_xw.endElement();
   }
   
   /**
    * An optional string attribute named value.
    */
   private void generateValueAttribute()
   throws Exception {
      m_xw.startElement("attribute");
      m_xw.attribute("name", "value");
      m_xw.attribute("type", "xsd:string");
      m_xw.endElement();
   }
   
   /**
    * Writes a simple child element typed "type" plus its schema type, and registers that type so
    * generateElements declares it.
    */
   private void generateSimpleElement(Runtype parentRt, Runtype rt, Tag tag, int depth)
   throws Exception {
      m_xw.startElement("element");
      m_xw.attribute("name", getElementName(rt, tag, m_dialect.getEDI().getElementLong()));
      String schemaType = getSchemaType(parentRt, rt, tag);
      m_xw.attribute("type", "type" + schemaType);
      // Every element generated for a CARGO dialect is optional, whatever its runtype says.
      doMinMaxOccurs(rt, depth, m_cargoSuffix != null);
      m_xw.endElement();
      // Optional elements are also recorded in m_op, which controls the empty AL3 enumeration
      // value.
      m_et.add(schemaType);
      if (!isLocallyMandatory(rt))
         m_op.add(schemaType);
   }
   
   /**
    * Writes a mapped child as a choice with one element per code value, each referencing the
    * global type written by generateMappedTargets.
    */
   private void generateChoicesForMapCode(Runtype targetRt, Tag tag, MapCode mapCode, int depth)
   throws Exception {
      // The code tag must name a simple runtype; an unknown or complex tag stops generation with a
      // ConverterException.
      Runtype codeRt = Runtype.newRuntype(m_dialect, mapCode.getCodeTag());
      if (codeRt == null)
         throw new ConverterException(Translate.format("sef.mapcode5",
            mapCode.toString(), mapCode.getCodeTag()));
      if (codeRt.isComplex())
         throw new ConverterException(Translate.format("sef.mapcode1",
            mapCode.toString(), mapCode.getCodeTag()));

      // The code values come from the code runtype's own table.
      Bag codeListTable = m_dialect.getDialectHelper().getTable(codeRt.table(),
         m_dialect.getRepositoryConnection());

      // A simple target's type is registered here because the global simple-content type for the
      // target extends it.
      if (!targetRt.isComplex()) {
          String elementName = getSchemaType(null, targetRt, tag);
          m_et.add(elementName);
         if (!isLocallyMandatory(targetRt))
            m_op.add(elementName);
      }

      // Occurrence limits go on the choice. Example: tag "N101" with codes "BT" and "ST" gives
      // elements "N101_BT" and "N101_ST".
      if (codeListTable != Bag.NO_TABLE_MARKER) {
         m_xw.startElement("choice");
         doMinMaxOccurs(targetRt, depth, false);
         Iterator<String> values = sort(codeListTable).iterator();
         while (values.hasNext()) {
            String value = values.next();
            m_xw.startElement("element");
            m_xw.attribute("name", tag.tag() + '_' + value);
            m_xw.attribute("type", nonDOS(tag.tag()));
            m_xw.endElement();
         }
         m_xw.endElement();
      } else {
         // Without a code table a single element named by the tag is written, optional unless the
         // target is mandatory.
         m_xw.startElement("element");
         m_xw.attribute("name", tag.tag());
         m_xw.attribute("type", nonDOS(tag.tag()));
         if (!isLocallyMandatory(targetRt))
            m_xw.attribute("minOccurs", "0");
         m_xw.endElement();
      }
   }
   
   /**
    * Writes a composite either as a named global complexType or as a local element with an
    * anonymous type; children are written through generateComponent one level deeper.
    */
   private void generateComplexElement(Runtype rt, Tag tag, int depth, String renamedTag, boolean global)
   throws Exception {
      String tagName = getElementName(rt, tag, m_dialect.getEDI().getElementLong());
      
      // Global types carry no occurrence limits; local elements take them from the runtype.
      if (global) {
         m_xw.startElement("complexType");
         m_xw.attribute("name", nonDOS(tagName));    
      } else {
	     m_xw.startElement("element");
	     m_xw.attribute("name", (renamedTag == null) ? tagName : renamedTag);
	     doMinMaxOccurs(rt, depth, m_cargoSuffix != null);
	     m_xw.startElement("complexType");
      }
      
      // An XML comment is written first naming the composite, as doSchemaComment decides.
      doSchemaComment(rt);

      m_xw.startElement("sequence");
      int nextIndex = 1;
      // At most 99 indexes are used, and a null child ends the list; invisible children do not
      // advance the index.
      for (int sub=1; nextIndex < 100 && nextIndex <= rt.getChildCount(); ++sub) {
         Runtype subRt = rt.get(sub);
         if (subRt == null)
            break;
         if (subRt.visibleToXSD())
            nextIndex = generateComponent(rt, subRt, tag, nextIndex, depth+1);
      }
      m_xw.endElement();
      
      // Global types and renamed elements get the fixed tag attribute after the sequence.
      if (global || renamedTag != null) 
        generateTagAttributeInner(tag.tag());
      // Decode and value attributes are added only at depth 2 or more, not to segment-level
      // composites.
      if (depth >= 2) {
         if (m_flags.getDecodeAttribute() && rt.canDecode())
            generateDecodeAttribute();
         if (m_flags.getValueAttribute())
            generateValueAttribute();         
      }
      // Closes the complexType, and the element as well for local declarations.
      m_xw.endElement();
      if (!global)
         m_xw.endElement();
   }
   
   /**
    * Writes a deep composite's children straight into the enclosing sequence, after a comment, and
    * returns the updated index so later siblings keep counting on.
    */
   private int generateFlattenedElement(Runtype rt, Tag tag, int nextIndex, int depth, String renamedTag)
   throws Exception {
      doSchemaComment(rt);
      // At most 100 sub-components are visited, and a null child ends the list.
      for (int sub=1; sub <= 100 && sub <= rt.getChildCount(); ++sub) {
         Runtype subRt = rt.get(sub);
         if (subRt == null)
            break;
         nextIndex = generateComponent(rt, subRt, tag, nextIndex, depth+1);
      }
      return nextIndex;
   }
   
   /**
    * Writes a simple value that needs attributes as a complexType with simple content extending
    * its simple type; it is global for mapped targets and local otherwise.
    */
   private void generateComplexElementWithSimpleContent(Runtype parentRt, Runtype childRt, Tag tag, int depth, String renamedTag, boolean global)
   throws Exception {
      String tagName = getElementName(childRt, tag, m_dialect.getEDI().getElementLong());

      if (global) {
         m_xw.startElement("complexType");
         m_xw.attribute("name", nonDOS(tag.tag()));
      } else {
	     m_xw.startElement("element");
	     m_xw.attribute("name", (renamedTag == null) ? tagName : renamedTag);
	     doMinMaxOccurs(childRt, depth, m_cargoSuffix != null);
	     m_xw.startElement("complexType");
      }
      // The extension base is "type" plus the schema type, and the optional tag, decode and value
      // attributes are declared inside the extension.
      m_xw.startElement("simpleContent");
      m_xw.startElement("extension");
      String schemaType = getSchemaType(parentRt, childRt, tag);
      m_xw.attribute("base", "type" + schemaType);
      if (renamedTag != null)
         generateTagAttributeInner(tag.tag());
      if (m_flags.getDecodeAttribute() && childRt.canDecode())
         generateDecodeAttribute();
      if (m_flags.getValueAttribute())
         generateValueAttribute();
      m_xw.endElement();
      m_xw.endElement();
      m_xw.endElement();
      if (!global)
         m_xw.endElement();
      // Registered here so generateElements writes the simpleType the extension base refers to.
      m_et.add(schemaType);
      if (!isLocallyMandatory(childRt))
         m_op.add(schemaType);
   }

   /**
    * Builds the schema type key of a child: its code, optionally extended with ".." and the tag
    * for AL3 'm' types, or with '.' and a code table.
    */
   private String getSchemaType(Runtype parentRt, Runtype childRt, Tag tag) 
   throws IOException {
     String type = childRt.code();
     String table = null;
     String dont = type;
     
     // Composites keep their plain code.
     if (!childRt.isComplex()) {
        // AL3 'm' runtypes get ".." plus the tag, which generateElements turns into the AL3 name
        // complexType; other AL3 runtypes take their table only when code lists are enumerated.
        if (m_dialect instanceof AL3) {
           if (childRt.type().equals("m"))
              type = type + ".." + tag.tag();
           else if (m_flags.getEnumCodelists())
              table = childRt.table();
        } else if (m_dialect instanceof HL7) {
           // For HL7, a table given after '*' and before the first comma in the element definition
           // becomes the value to leave out, so the element's own default table is not appended.
           if (m_flags.getEnumCodelists()) {
              String xeb = m_dialect.lookupElement(type);
              int star = (xeb == null)? -1: xeb.indexOf('*');
              if (star != -1) {
                 int comma = xeb.indexOf(',');
                 if (star < comma)
                    dont = xeb.substring(star+1, comma);
              }
              if (childRt.table() != null)
                 table = childRt.table().replace('+', '_');
           }
        } else if (m_flags.getEnumCodelists()) {
           table = childRt.table();
        }
     }
     // Example: code "1234" with table "99" gives "1234.99"; a table equal to the skipped value,
     // by default the code itself, leaves "1234".
     if (table == null || table.equals(dont))
     {
     } else
        type = type + '.' + table;
     return type;
   }

   /**
    * Writes an XML comment identifying a composite: HL7 types starting "Z_C1" give "CM", other
    * "Z_" types give none, and the rest give type and description; other dialects give the runtype
    * code.
    */
   private void doSchemaComment(Runtype rt) 
   throws Exception {
      if (m_dialect instanceof HL7) {
        String type = rt.type();
        if (type.startsWith("Z_C1"))
           m_xw.comment("CM");
        else if (!type.startsWith("Z_")) {
			// Text from '*' onward is dropped from the type, unless '*' is missing or is the first
			// character.
			int starLoc = type.indexOf('*');
			if (starLoc <= 0)
          	   m_xw.comment(type + ": " + rt.desc());
          	else
          	   m_xw.comment(type.substring(0, starLoc) + ": " + rt.desc());
		}
        
      } else
         m_xw.comment(rt.code());
   }
   
   /**
    * Writes minOccurs and maxOccurs from a runtype, leaving out values that equal the XSD default
    * of 1.
    */
   private void doMinMaxOccurs(Runtype rt, int depth, boolean forceOptional)
   throws Exception {
      // The minimum is 1 only for mandatory or required runtypes when not forced optional; only a
      // 0 is written.
      int min = (isLocallyMandatory(rt) && !forceOptional)? 1: 0;
      if (min != 1)
         m_xw.attribute("minOccurs", Integer.toString(min));
      int max = rt.repeat();
      // Example with threshold 50: repeat 99 gives "unbounded", repeat 20 gives 20, and repeat 1
      // writes nothing; a repeat of 0 or less is always unbounded.
      max = (m_flags.getUnbounded() > 0 
            && max > min
            && max >= m_flags.getUnbounded())? 0: max;
      if (max <= 0)
         m_xw.attribute("maxOccurs", "unbounded");
      else
      if (max > 1)
         m_xw.attribute("maxOccurs", Integer.toString(max));
   }
   
   /**
    * Appends 'X' to names in m_dos, so "CON" becomes "CONX"; since both type names and type
    * references use it, they still match.
    */
   private static String nonDOS(String name) {
      if (!m_dos.contains(name))
         return name;
      return name + 'X';
   }

   static {
      // Four fixed names plus COM1 to COM9 and LPT1 to LPT9, built once when the class loads.
      m_dos = new HashSet<String>();
      m_dos.add("CON");
      m_dos.add("PRN");
      m_dos.add("AUX");
      m_dos.add("NUL");
      // Nine numbered entries for each of the two prefixes.
      for (int i = 1; i <= 9; ++i) {
         m_dos.add("COM" + i);
         m_dos.add("LPT" + i);
      }
   }
   
   /**
    * Identifies a position inside a segment: the segment name, the tag string the dialect builds
    * for it, and the position levels reached so far.
    */
   protected static class Tag {
	   private String m_tag;
	   private String m_seg;
	   private int    m_pos;
	   private int    m_sub;
	   /**
	    * The last index given to the child constructor; getElementName uses it to look up the
	    * description.
	    */
	   private int	  m_lowest;
	   
	   /**
	    * Starts at a segment: the tag is the segment name up to the first '-', and for AL3 also
	    * cut at the first underscore after index 1.
	    */
	   public Tag(Dialect dialect, String seg) {
		   m_seg = seg;
		   int dash = seg.indexOf('-');
		   m_tag = (dash == -1)? seg: seg.substring(0, dash); 
		   // Example for AL3: "AB_CD" becomes "AB".
		   if ((dialect instanceof AL3) && m_tag.indexOf('_', 1) > 1)
				m_tag = m_tag.substring(0, m_tag.indexOf('_', 1));
		   m_pos = 0;
		   m_sub = 0;
		   m_lowest = 0;
	   }
	   
	   /**
	    * Builds a child tag: a segment parent sets the position, a position parent sets the
	    * sub-position, and deeper levels keep the parent's values.
	    */
	   public Tag(Tag parentTag, Dialect dialect, int pos) {
		   if (parentTag.m_pos == 0) {
			   m_pos = pos;
			   m_sub = 0;
		   } else if (parentTag.m_sub == 0) {
			   m_pos = parentTag.m_pos;
			   m_sub = pos;
		   } else {
			   m_pos = parentTag.m_pos;
			   m_sub = parentTag.m_sub;
		   }
		   m_seg = parentTag.seg();
		   // The tag string itself comes from the dialect's createTag, given the parent tag and
		   // the index.
		   m_tag = dialect.createTag(parentTag.tag(), pos);
		   m_lowest = pos;
	   }
	   
	   public String tag() {
		   return m_tag;
	   }
	   
	   public String seg() {
		   return m_seg;
	   }
	   
	   public int lowest() {
		   return m_lowest;
	   }
	   
	   @Override
	   public String toString() {
		   return m_tag;
	   }
   }

	/**
	 * Either flag makes an element required in the schema, through doMinMaxOccurs and the m_op
	 * checks.
	 */
	private boolean isLocallyMandatory(Runtype rt) {
	  return rt.isMandatory() || rt.isRequired();
	}
}

/*
 * Maps adapter names and EDI dialect names to implementation classes and license IDs. Adapter
 * names are normalized and looked up in a static table whose values are class names relative to
 * this class's parent package, and getAdapterInstance loads and instantiates them by reflection.
 * Dialect names are uppercased and matched against fixed lists. Pseudo dialects known to GENERIC
 * resolve to the GENERIC class and, for licensing, to the dialect they remap to. Static
 * initializers build the lookup table and the comma-separated dialect name lists once, when the
 * class loads.
 */
package com.qualabex.xmlconverter.utilities;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.adapter.edi.Dialect;
import com.qualabex.xmlconverter.adapter.edi.EDI;
import com.qualabex.xmlconverter.adapter.edi.Parser;
import com.qualabex.xmlconverter.adapter.edi.UnoWriter;
import com.qualabex.xmlconverter.adapter.edi.al3.AL3;
import com.qualabex.xmlconverter.adapter.edi.cargo.CARGO;
import com.qualabex.xmlconverter.adapter.edi.edifact.EANCOM;
import com.qualabex.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.qualabex.xmlconverter.adapter.edi.edifact.EDIGAS;
import com.qualabex.xmlconverter.adapter.edi.edifact.IATA;
import com.qualabex.xmlconverter.adapter.edi.edifact.NCPDP;
import com.qualabex.xmlconverter.adapter.edi.generic.GENERIC;
import com.qualabex.xmlconverter.adapter.edi.hl7.HL7;
import com.qualabex.xmlconverter.adapter.edi.telco.TELCO;
import com.qualabex.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.qualabex.xmlconverter.adapter.edi.x12.HIPAA;
import com.qualabex.xmlconverter.adapter.edi.x12.X12;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.InternalConverterError;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.TreeSet;

public class AdapterMap {
	/**
	 * Keys must be lowercase and contain no '_' or '-', because getAdapterClassName strips those
	 * before the lookup; for example "dBase_III_plus" becomes "dbaseiiiplus".
	 */
	private static HashMap<String,String> s_AdapterMap = new HashMap<String,String>();
	private static final String s_adapterPackage;
	static {
		// Parent package of this class, prefix for the adapter class names.
		int len = AdapterMap.class.getName().indexOf("utilities.AdapterMap");
		// For com.qualabex.xmlconverter.utilities.AdapterMap this yields
		// "com.qualabex.xmlconverter." with the trailing dot, so the values below carry no leading
		// dot.
		s_adapterPackage = AdapterMap.class.getName().substring(0,len);
		// Several names are aliases for one class, such as dbaseii and dbase2, or sylk and silk.
		s_AdapterMap.put("base64","adapter.simple.BaseSixtyFour");
		s_AdapterMap.put("binary", "adapter.simple.Binary");
		s_AdapterMap.put("converttoxml", "adapter.flat.Flat");
		s_AdapterMap.put("csv", "adapter.simple.CommaSepValue");
		s_AdapterMap.put("dbaseii", "adapter.dbase.dBase2");
		s_AdapterMap.put("dbase2", "adapter.dbase.dBase2");
		s_AdapterMap.put("dbaseiii", "adapter.dbase.dBase3");
		s_AdapterMap.put("dbase3", "adapter.dbase.dBase3");
		s_AdapterMap.put("dbaseiiiplus","adapter.dbase.dBase3plus");
		s_AdapterMap.put("dbase3plus","adapter.dbase.dBase3plus");
		s_AdapterMap.put("dbaseiv","adapter.dbase.dBase4");
		s_AdapterMap.put("dbase4","adapter.dbase.dBase4");
		s_AdapterMap.put("dbasev","adapter.dbase.dBase5");
		s_AdapterMap.put("dbase5","adapter.dbase.dBase5");
		s_AdapterMap.put("dif", "adapter.dif.DIF");
		s_AdapterMap.put("dotd","adapter.simple.ProgressDotD");
		s_AdapterMap.put("edi", "adapter.edi.EDI");
		s_AdapterMap.put("htmltidy","adapter.simple.HTML");
		s_AdapterMap.put("html","adapter.simple.HTML");
		s_AdapterMap.put("javaprops","adapter.simple.JavaProperties");
		s_AdapterMap.put("json", "adapter.simple.JSON");
		s_AdapterMap.put("line","adapter.simple.Line");
		s_AdapterMap.put("pyx","adapter.simple.Pyx");
		s_AdapterMap.put("rtf", "adapter.simple.RTF");
		s_AdapterMap.put("sdi","adapter.dif.SDI");
		s_AdapterMap.put("sef", "adapter.sef.SEF");
		s_AdapterMap.put("sylk","adapter.simple.Sylk");
		s_AdapterMap.put("silk","adapter.simple.Sylk");
		s_AdapterMap.put("tab","adapter.simple.TabSepValue");
		s_AdapterMap.put("winini","adapter.simple.WindowsIni");
		s_AdapterMap.put("winwrite","adapter.simple.WindowsWrite");
	} // end static constructor

	/**
	 * Example: "Base-64" becomes "base64" and then
	 * "com.qualabex.xmlconverter.adapter.simple.BaseSixtyFour". A null name throws
	 * NullPointerException at the first call.
	 */
	public static String getAdapterClassName(String adapterName) {
		adapterName = adapterName.toLowerCase();
		// Outside a character class, '_' and '-' are plain characters in a regex, so replaceAll
		// removes them literally.
		adapterName = adapterName.replaceAll("_", "");
		adapterName = adapterName.replaceAll("-", "");
		String className = s_AdapterMap.get(adapterName);
		// An unknown name returns null rather than throwing; getAdapterInstance and callers test
		// for null.
		if (className == null)
			return null;
		return s_adapterPackage + className;
	}

	/**
	 * Display names for the protocols; each normalizes to a key of s_AdapterMap. The map also
	 * holds aliases and "sef", which do not appear here.
	 */
	private static String[] s_protocols = {
		"Base-64",
		"Binary",
		"ConvertToXML",
		"CSV",
		"dBase_II",
		"dBase_III",
		"dBase_III_plus",
		"dBase_IV",
		"dBase_V",
		"DIF",
		"DotD",
		"EDI",
		"HTMLTidy",
		"JavaProps",
		"JSON",
		"Line",
		"Pyx",
		"RTF",
		"SDI",
		"SYLK",
		"TAB",
		"WinIni",
		"WinWrite"
	};

	public static String[] getProtocols() {
		return s_protocols;
	}

	public static AdapterBase getAdapterInstance(String protocol) throws InternalConverterError {
		String className = getAdapterClassName(protocol);
		if (className == null)
			return null;
		try {
			// Any failure is wrapped as InternalConverterError: a missing class, no accessible
			// no-argument constructor, or a class that is not an AdapterBase, since the cast also
			// runs inside the try.
			Class<?> adapterBaseClass = AdapterBase.class.getClassLoader().loadClass(className);
			return (AdapterBase) adapterBaseClass.newInstance(); 
		} catch (Exception e) {
			throw ConverterException.wrapAsInternalConverterError(e);
		}
	}
	/**
	 * Matching is case-insensitive. "sef", "edi", "swift", "dod" and "csv" give 101, and every
	 * other name gives 0.
	 */
	public static int getProtocolLicenseID(String protocol) {
		protocol = protocol.toLowerCase();
		if (protocol.equals("sef"))
			return 101;
		if (protocol.equals("edi") || protocol.equals("swift") || protocol.equals("dod") )
			return 101;
		if (protocol.equals("csv"))
			return 101;
		return 0;
	} // end getProtocolLicenseID()

	/**
	 * Matching is on the uppercased name. Aliases share an ID: EDIG@S and EDIGAS both give 2, and
	 * PADIS gives IATA's 4.
	 */
	public static int getDialectLicenseID(String dialect) {
		dialect = dialect.toUpperCase();
		if (dialect.equals("AL3"))
			return 8;
		if (dialect.equals("CARGO"))
			return 7;
		if (dialect.equals("EANCOM"))
			return 3;
		if (dialect.equals("EDIFACT"))
			return 2;
		if (dialect.equals("EDIG@S"))
			return 2;
		if (dialect.equals("EDIGAS"))
			return 2;
		if (dialect.equals("GENERIC"))
			return 10;
		if (dialect.equals("HIPAA"))
			return 1;
		if (dialect.equals("HL7"))
			return 6;
		if (dialect.equals("IATA"))
			return 4;
		if (dialect.equals("PADIS"))
			return 4;
		if (dialect.equals("NCPDP"))
			return 2;
		if (dialect.equals("TELCO"))
			return 2;
		if (dialect.equals("TRADACOMS"))
			return 2;
		if (dialect.equals("X12"))
			return 1;
		// Pseudo dialects take the license of the dialect they map to
		String remap = GENERIC.getPseudoDialect(dialect);
		// The field that Str.nth returns for index 1 of the '|'-separated remap string is looked
		// up again by recursion. If that field is another pseudo dialect the lookup repeats, and
		// if it is unknown the result falls through to 101.
		if (remap != null) {
			dialect = Str.nth(remap,1,'|');
			return getDialectLicenseID(dialect);
		}
		// Names that are neither listed nor pseudo dialects get 101.
		return 101;
	} // end getDialectLicenseID()

	/**
	 * Keep this list in step with getDialectLicenseID when adding a dialect. PADIS builds IATA,
	 * EDIG@S builds EDIGAS, and any pseudo dialect builds GENERIC.
	 */
	private static Class<?> getDialectClass(String dialect) {
		dialect = dialect.toUpperCase();
		if (dialect.equals("AL3"))
			return AL3.class;
		if (dialect.equals("CARGO"))
			return CARGO.class;
		if (dialect.equals("EANCOM"))
			return EANCOM.class;
		if (dialect.equals("EDIFACT"))
			return EDIFACT.class;
		if (dialect.equals("EDIG@S"))
			return EDIGAS.class;
		if (dialect.equals("EDIGAS"))
			return EDIGAS.class;
		if (dialect.equals("GENERIC"))
			return GENERIC.class;
		if (dialect.equals("HIPAA"))
			return HIPAA.class;
		if (dialect.equals("HL7"))
			return HL7.class;
		if (dialect.equals("IATA"))
			return IATA.class;
		if (dialect.equals("PADIS"))
			return IATA.class;
		if (dialect.equals("NCPDP"))
			return NCPDP.class;
		if (dialect.equals("TELCO"))
			return TELCO.class;
		if (dialect.equals("TRADACOMS"))
			return TRADACOMS.class;
		if (dialect.equals("X12"))
			return X12.class;
		if (GENERIC.getPseudoDialect(dialect) != null)
			return GENERIC.class;
		return null;
	}

	public static Dialect getDialectInstance(String dialect) throws ConverterException {
		return getDialectInstance(dialect, null, null, null);
	}

	/**
	 * A null edi selects the no-argument constructor and ignores log and parser. Otherwise the
	 * class needs a public (EDI, UnoWriter, Parser) constructor. An unknown dialect returns null.
	 */
	public static Dialect getDialectInstance(String dialect, EDI edi, UnoWriter log, Parser parser) throws ConverterException {
		dialect = dialect.toUpperCase();
		Class<?> dialectClass = getDialectClass(dialect);
		if (dialectClass == null) {
			return null;
		}
		try {
			Dialect newDialectInstance = null;
			if (edi == null) {
				newDialectInstance = (Dialect) dialectClass.newInstance();
			} else {
		    Constructor<?> c = dialectClass.getConstructor(new Class[] { EDI.class, UnoWriter.class, Parser.class });
		    newDialectInstance = (Dialect) c.newInstance(new Object[] { edi, log, parser });
			}
			// Set pseudo dialect if required
			if (newDialectInstance instanceof GENERIC && !"GENERIC".equals(dialect)) {
				((GENERIC)newDialectInstance).setPseudoDialect(dialect);
			}
			return newDialectInstance;
		} catch (Exception e) {
			// Reflection failures, including a missing constructor, are rethrown as
			// ConverterException.
			throw ConverterException.wrapAsConverterException(e);
		}
	} // end getDialectInstance()

	private static final String s_SEFDialectNames;
	private static final String s_MetaDataAPIDialectNames;
	static {
	    // The TreeSet sorts the names and drops duplicates, so a generic version name equal to a
	    // built-in one appears once. The aliases EDIG@S and PADIS are not listed.
	    TreeSet<String> ts = new TreeSet<String>();
	    ts.add("AL3");
	    ts.add("CARGO");
	    ts.add("EANCOM");
	    ts.add("EDIFACT");
	    ts.add("EDIGAS");
	    ts.add("GENERIC");
	    ts.add("HIPAA");
	    ts.add("HL7");
	    ts.add("IATA");
	    ts.add("NCPDP");
	    ts.add("TELCO");
	    ts.add("TRADACOMS");
	    ts.add("X12");
	    for (String s : GENERIC.getGenericVersionSet()) {
	    	ts.add(s);
	    }
	    StrBuilder meta = new StrBuilder();
	    for (String s: ts) {
	    	meta.append(',').append(s);
	    }
		// Each name was prefixed with a comma, so dropping the first character gives
		// "AL3,CARGO,..."; the set always holds the built-in names and is never empty.
		s_MetaDataAPIDialectNames = meta.substring(1);
		// Built from the same set in the same way, so this string equals the metadata API list.
		StrBuilder sef = new StrBuilder();
	    for (String s: ts) {
	    	sef.append(',').append(s);
	    }
		s_SEFDialectNames = sef.substring(1);
	} // end static constructor
	
	public static String getSEFDialectNames() { return s_SEFDialectNames; }
	
	public static String getMetaDataAPIDialectNames() { return s_MetaDataAPIDialectNames; }

	/**
	 * getDialectInstance returns null for an unknown dialect, so this call and getMessages then
	 * throw NullPointerException.
	 */
	public static String getVersions(String dialect) throws Exception {
		return getDialectInstance(dialect).getVersions();
	}

	public static String getMessages(String dialect, String version) throws Exception {
		return getDialectInstance(dialect).getMessages(version);
	}
} // end AdapterMap()

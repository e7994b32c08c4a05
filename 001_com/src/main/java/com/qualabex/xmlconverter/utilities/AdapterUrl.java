package com.qualabex.xmlconverter.utilities;

import com.qualabex.xmlconverter.adapter.AdapterBase;

/** 
 * URL of the form "converter:config?tail" or "adapter:config?tail".
 * 
 * The config part is either a .conv file (or "file:" URL), or an adapter name
 * optionally followed by ':' and adapter parameters.
 */
public class AdapterUrl extends StUrl {

	//////////
	// Fields
	//////////
	
	String		m_configString;
	/**
	 * Set only when the config part is an adapter name. m_adapterParms stays unset when the name
	 * has no ':'.
	 */
	String		m_adapterPrefix;
	String		m_adapterParms;
	String		m_tailString;
	boolean		m_bHasResolvableConfigFile; // true if the config part is a .conv file
	StUrl		m_configUrl; // resolved config file
	StUrl		m_tailUrl; 	// resolved tail info

	/////////
	// Ctors
	/////////

	public AdapterUrl(String urlString) { super(urlString); }
	public AdapterUrl(String urlString, String baseURI) {
		super(urlString, baseURI);
	}
	
	public static boolean isConverter(String urlString) {
		return urlString.startsWith("converter:") || urlString.startsWith("adapter:");
		}

	/*
	 * Operations
	 */
	public String getProtocol() {
		return "converter";
		} 
	public String getLocalFilePath() {
		return null; // not a local file
		} 
    /**
     * A .conv config always uses the converttoxml adapter. Otherwise the prefix is looked up,
     * giving null if unknown.
     */
    public String getAdapterClassName() { 
    	if (m_bHasResolvableConfigFile)
		  return getClassNameForConvFile(); 
    	else
    		return getClassFromUrlName(m_adapterPrefix);
	}
	public String getConfigPart() { return m_configString; }
	public String getTailPart() { return m_tailString; }
	public StUrl getConfigUrl() { return m_configUrl; } // Resolved config file or null
	public StUrl getTailUrl() { return m_tailUrl; } // Resolved tail info or null
	public boolean hasConfigUrl() { return m_bHasResolvableConfigFile; } 
	public String getAdapterParms() { return m_adapterParms; } 
	public String getAdapterPrefix() { return m_adapterPrefix; } 

	@Override
	protected void resolveToCanonical(String urlString, String baseURI) {
	    // Decompose urlString into structure
		getAdapterFields(urlString);
		// Recompose constituents into canonical URL
		String canonical = "converter:";
		if (m_bHasResolvableConfigFile) {
	  	  m_configUrl = StUrl.newInstance(m_configString, baseURI);
	  	  canonical += m_configUrl.getCanonical();
		} else {
			canonical += m_configString;
		}
		if (m_tailString != null) {
			m_tailUrl = StUrl.newInstance(m_tailString, baseURI);
			canonical += ('?' + m_tailUrl.getCanonical());
		}
		setCanonical(canonical);
	} // end resolveToCanonical()

	private void getAdapterFields(String urlString) {
		m_bHasResolvableConfigFile = false;
		int offset = 0;
		if (urlString.startsWith("converter:")) offset = "converter:".length();
		else if (urlString.startsWith("adapter:")) offset = "adapter:".length();
		while (urlString.length() > offset && urlString.charAt(offset) == '/') offset++;
		int tailStart = urlString.indexOf('?', offset); // start of the tail part
		m_tailString = null;
		if (tailStart >= 0) {
			m_configString = urlString.substring(offset, tailStart);
			tailStart++;
			// A '?' at the very end leaves the tail null, so no '?' appears in the canonical form.
			if (tailStart < urlString.length())
				   m_tailString = urlString.substring(tailStart);
		}	else {
			m_configString = urlString.substring(offset);
		}
		if (mayBeConvFile(m_configString)) {
			m_bHasResolvableConfigFile = true;
		}
		else {
			m_bHasResolvableConfigFile = false;
			// Check if configString is an ADAPTER name followed by some parms
			int colonLoc = m_configString.indexOf(':');
			// Splits at the first colon only, so the parms may contain more colons.
			if (colonLoc < 0) {
				m_adapterPrefix = m_configString;
			} else {
				m_adapterPrefix = m_configString.substring(0,colonLoc);
				m_adapterParms = m_configString.substring(colonLoc+1);
			}
		}
  } // end getAdapterFields()

	/*
	 *  This recognizes .conv file strings, as opposed to adapter names.
	 */
	private static boolean mayBeConvFile(String uri) {
		// Both checks are case-sensitive, so "x.CONV" is treated as an adapter name.
		if (uri.startsWith("file:")) return true;
		if (uri.endsWith(".conv")) return true;
		return false;
	} // mayBeConvFile()
	
	public static String getClassFromUrlName(String protocolOrAdapterOrSuffix) {
		return AdapterMap.getAdapterClassName(protocolOrAdapterOrSuffix);
		} // end getClassFromUrlName()

	public static String getClassNameForConvFile() {
		return AdapterMap.getAdapterClassName("converttoxml");
		} // end getClassNameForConvFile()


	public static boolean IsValidAdapter(String adapterOrProtocolName) {
		return AdapterMap.getAdapterClassName(adapterOrProtocolName) != null;
	} // end IsValidAdapter()

	/**
	 * Creates an adapter instance only to ask it. An unknown prefix gives false.
	 */
	public boolean requiresBinaryResult() {
		AdapterBase adapter = AdapterMap.getAdapterInstance(m_adapterPrefix);
		if (adapter == null) {
			return false;
		}
		return adapter.requiresBinaryResult();
	}

} // end class AdapterUrl

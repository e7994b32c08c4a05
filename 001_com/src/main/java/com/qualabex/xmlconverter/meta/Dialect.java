package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Summarizes the features of a protocol dialect.
 **/
public class Dialect extends Base
{
	/**
	 * Loads the features of a dialect.
	 *
	 * @throws Exception if the dialect cannot be loaded
	 **/
	public Dialect(AdapterBase adapter, Protocol protocol, String name)
			throws Exception
	{
		m_protocol = protocol;
		m_name = name;
		
		// Both lookups run eagerly, so a dialect unknown to AdapterMap fails here and no object is
		// built.
		m_licenseID = AdapterMap.getDialectLicenseID(name);
		m_dialectInstance = AdapterMap.getDialectInstance(name);
	}
	/**
	 * Shows the underlying protocol implemented by this dialect.
	 **/
	public Protocol getProtocol()
	{
		return m_protocol;
	}
	/**
	 * Get the name of this dialect.
	 **/
	public String getName()
	{
		return super.getName();
	}
	/**
	 * Has the product been licensed for this dialect?
	 **/
	public boolean isLicensed()
	{
		return ConverterFactory.checkStatusQuiet(m_licenseID);
	}
	/**
	 * Unlocking code for this dialect.
	 **/
	public int getLicenseID()
	{
		return m_licenseID;
	}
	/**
	 * Do the messages of this dialect understand the input record mode?
	 **/
	public boolean supportsInteractive()
	{
		return m_dialectInstance.supportsInteractive();
	}
	/**
	 * Gets the segment parsing modes supported by this dialect.
	 **/
	public String[] getSegmentParseModes()
	{
		return m_dialectInstance.getSegmentParseModes();
	}	
	/**
	 * Compares this to another dialect.
	 **/
	public boolean equals(Object obj)
	{		
		// Equality depends only on protocol and name. Two dialects with the same name under
		// different protocols are not equal.
		if(obj!=null && obj instanceof Dialect)
		{
			Dialect that = (Dialect)obj;
			
			return Str.eq(getProtocol(), that.getProtocol()) && Str.eq(getName(), that.getName());
		}
		else
		{
			return false;
		}
	}
	/**
	 * Gets the name of this dialect.
	 **/
	public String toString()
	{
		return getName();
	}
	/**
	 * Gets the adapter class used for this dialect.
	 **/
	com.qualabex.xmlconverter.adapter.edi.Dialect getDialectInstance()
	{
		return m_dialectInstance;
	}
	/**
	 * Gets a list of all the versions known for this dialect.
	 **/
	public Version[] getVersions()
	{		
		// Callers get a copy so they cannot alter the cached array. Both calls return the same
		// cached array once it has loaded.
		Version[] cloned = new Version[getVersionsImpl().length];
		
		System.arraycopy(getVersionsImpl(), 0, cloned, 0, cloned.length);
		
		return cloned;
	}
	/**
	 * Finds a specific version among those known for this dialect.
	 **/
	public Version getVersion(String name)
	{
		for (Version v : getVersionsImpl())
		{
			// Matching is exact and case-sensitive. A null or unknown name returns null.
			if(v.getName().equals(name)) 
			{
				return v;				
			}
		}
		return null;
	}
	/**
	 * Gets the supported versions, loading them on first use.
	 **/
	private synchronized Version[] getVersionsImpl()
	{
		// Loaded under the object's lock, so the version list is built only once.
		if(m_versions==null)
		{
			// Converts the list of versions to their object representation.
			String[] versions = Str.split(getDialectInstance().getVersions(), ',');
			
			m_versions = new Version[versions.length];
			
			for(int i=0; i<versions.length; i++)
			{
				m_versions[i] = new Version(this, versions[i]);
			}
		}
		
		return m_versions;
	}
	/**	 
	 * Gets the property identifiers used to build this dialect's URIs.
	 **/
	public URIProperty[] getURIProperties()
	{
		if (m_uriProperties == null)
		{
			m_uriProperties = URIPropertyMap.getDialectURIProperties(m_protocol.getName(), getName());
		}
		
		// A copy is returned so the cached array cannot be changed from outside.
		URIProperty[] cloned = new URIProperty[m_uriProperties.length];
		System.arraycopy(m_uriProperties, 0, cloned, 0, m_uriProperties.length);
		
		return cloned;
	}
	/**	 
	 * Gets the property identifiers used to build schema URIs of this dialect.
	 **/
	public URIProperty[] getSchemaURIProperties()
	{
		synchronized(this)
		{
			 if(m_schemaUriProperties==null)
			 {
				 // Schema URIs use the same properties as dialect URIs, taken as a private copy.
				 m_schemaUriProperties = getURIProperties();
			 }
		}
		
		URIProperty[] cloned = new URIProperty[m_schemaUriProperties.length];
		System.arraycopy(m_schemaUriProperties, 0, cloned, 0, m_schemaUriProperties.length);		

		return cloned;
	}
	/**
	 * Gets the file name extensions used to describe this dialect.
	 **/
	public String[] getExtensions()
	{	
		synchronized(this)
		{
			if(m_extensions==null)
			{
				// The adapter reports its extensions as one comma-separated string.
				m_extensions = Str.split(m_dialectInstance.getExtensions(), ',');
			}
		}
		
		String[] cloned = new String[m_extensions.length];
		System.arraycopy(m_extensions, 0, cloned, 0, m_extensions.length);
		
		return cloned;
	}

	private static final String[] m_families;
	/**
	 * Gets a list of closely related dialects for this dialect.
	 * Used to suggest that a particular message might be available in a related dialect.
	 *
	 * @return list of related dialects (slots not matched by a known dialect stay null), or null if this dialect belongs to no family
	 **/
	public Dialect[] getRelatedDialects()
	{		
		synchronized(this)
		{
			if(m_relatives==null)
			{ 
				// The array gets one slot per name in the family, e.g. "X12,HIPAA" gives 2. Slots
				// fill in the protocol's dialect order, and names with no known dialect leave
				// trailing nulls. If no family matches, m_relatives stays null and this search
				// runs again on every call.
				Dialect[] all = m_protocol.getDialects();
				
				int spot = 0;
	
				for(String family : m_families)
				{
					if (Str.in(family, m_name, ','))
					{
						m_relatives = new Dialect[Str.countChars(family, ',')+1];
	
						for(Dialect d : all)
						{
							if (Str.in(family, d.getName(), ','))
							{
								m_relatives[spot++] = d;
							}
						}						
						// Only the first matching family is used, so spot never passes the array
						// size.
						break;
					}
				}
			}
		}
		
		return m_relatives;
	}
	/**
	 * Determines whether a given message name is legal for this dialect
	 **/
	public boolean isValidMessageName(String name)
	{
		return m_dialectInstance.isValidMessageName(name);
	}
	/**
	 * Gets a list of data-types available for this dialect.
	 **/
	public DataType[] getDataTypes()
	{
		return m_dialectInstance.getDataTypes();
	}

	static
	{
		// Each entry is a comma-separated family. A name listed in more than one family would only
		// ever use the first.
		m_families = new String[] 	{	"AHM780",
																"AL3",
																"CARGO",
																"GENERIC",
																"EDIFACT,EANCOM,EDIGAS,IATA,NCPDP",
																"HL7",
																"TRADACOMS",
																"X12,HIPAA",
																"TELCO"
															};
	}

	private Protocol m_protocol; 
	private int m_licenseID;
	private com.qualabex.xmlconverter.adapter.edi.Dialect m_dialectInstance; 
	private Version[] m_versions; 
	private URIProperty[] m_uriProperties;
	private URIProperty[] m_schemaUriProperties;
	private String[] m_extensions; 
	private Dialect[] m_relatives = null; 
}

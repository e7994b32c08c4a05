package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.adapter.AdapterBase;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.utilities.AdapterMap;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;

/**
 * Summarizes a protocol (an adapter) and the dialects it understands.
 **/
public class Protocol extends Base
{
	/**
	 * Protocols are only made by getProtocols(), one per name, so that each is known once.
	 **/
	private Protocol(String name)
	{
		m_name = name;
	}
	/**
	 * Gets all the protocols known to the converters.
	 **/
	public static Protocol[] getProtocols()
	{
		// Callers get a copy so they cannot alter the cached array.
		Protocol[] cloned = new Protocol[getProtocolsImpl().length];
		
		System.arraycopy(getProtocolsImpl(), 0, cloned, 0, cloned.length);
		
		return cloned;
	}
	/**
	 * Builds the protocols on first use, from the adapter map's display names.
	 **/
	private static synchronized Protocol[] getProtocolsImpl()
	{
		if(s_protocols==null)
		{
			String[] names = AdapterMap.getProtocols();
			
			s_protocols = new Protocol[names.length];
			
			for(int i=0; i<names.length; i++)
			{
				s_protocols[i] = new Protocol(names[i]);
			}
		}
		
		return s_protocols;
	}
	/**
	 * Get the name of this protocol.
	 **/
	public String getName()
	{
		return super.getName();
	}
	/**
	 * Gets the dialects of this protocol; a protocol without dialects gives an empty list.
	 **/
	public Dialect[] getDialects()
	{
		Dialect[] cloned = new Dialect[getDialectsImpl().length];
		
		System.arraycopy(getDialectsImpl(), 0, cloned, 0, cloned.length);
		
		return cloned;
	}
	/**
	 * Gets the dialects, loading them on first use.
	 **/
	private synchronized Dialect[] getDialectsImpl()
	{
		if(m_dialects==null)
		{
			// The adapter reports its dialects as one comma-separated string, or null if it has
			// none. An unknown protocol has no adapter and so no dialects.
			AdapterBase adapter = AdapterMap.getAdapterInstance(m_name);
			String names = (adapter==null) ? null : adapter.getDialects();
			
			if(Is.isEmpty(names))
			{
				m_dialects = new Dialect[0];
			}
			else
			{
				String[] list = Str.split(names, ',');
				Dialect[] dialects = new Dialect[list.length];
				
				try
				{
					for(int i=0; i<list.length; i++)
					{
						dialects[i] = new Dialect(adapter, this, list[i]);
					}
				}
				catch(Exception e)
				{
					// Nothing is cached, so the next call tries again.
					throw ConverterException.wrapAsInternalConverterError(e);
				}
				
				m_dialects = dialects;
			}
		}
		
		return m_dialects;
	}

	private static Protocol[] s_protocols;
	private Dialect[] m_dialects;
}

/*
 * Represents a named version of a Dialect whose messages are loaded lazily from the dialect
 * instance on first access and then kept; getMessages hands out copies of that array, while
 * getMessage searches it directly.
 */
package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Str;

public class Version extends Base {
	private Dialect 				m_dialect;
	private Message[]				m_messages;

	public Version(Dialect dialect, String name)   {
		m_dialect = dialect;
		m_name = name;
	}

	public String getName() {
		return super.getName();
	}

	public Dialect getDialect() {
		return m_dialect;
	}

	public String toString()  {
		return getName();
	}

	public boolean equals( Object obj) {
		if( obj != null && obj instanceof Version) {
			Version that = (Version) obj;
			return Str.eq( getDialect(), that.getDialect()) && Str.eq( getName(), that.getName());
		}
		return false;
	}

	public Message[] getMessages() {
		Message[] cloned = new Message[getMessagesImpl().length];
		System.arraycopy( getMessagesImpl(), 0, cloned, 0, cloned.length);
		return cloned;
	}

	/**
	 * '_' and '^' count as equal, so "ORU_R01" finds "ORU^R01"; the first match is returned, and
	 * null means none.
	 */
	public Message getMessage(String name)   {
	    name = name.replace( '_', '^');
		Message[] messages = getMessagesImpl();
		for( Message m : messages) {
			if( m.getName().replace( '_', '^').equals( name))
				return m;
		}
		return null;
	}

	/**
	 * Fields 1 and 2 of each '='-split line go to the Message, so every line needs three fields;
	 * empty text caches an empty array.
	 */
	private synchronized Message[] getMessagesImpl() {
		if( m_messages == null) {
			String messages = m_dialect.getDialectInstance().getMessages( this.getName());
			if( Is.isEmpty( messages))
				m_messages = new Message[0];
			else {
			    String[] lines = Str.split( messages, '\n');
			    m_messages = new Message[lines.length];
			    for( int i = 0; i < lines.length; i++) {
			        String[] split = Str.split( lines[i], '=');
				    m_messages[i] = new Message( this, split[1], split[2]);
			    }
            }
		}
		return m_messages;
	}
}

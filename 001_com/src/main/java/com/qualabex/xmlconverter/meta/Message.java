package com.qualabex.xmlconverter.meta;

/**
 * A message (transaction set) known for a version of a dialect.
 */
public class Message extends Base {
	private Version 				m_version;
	private String					m_description;

	public Message(Version version, String name, String description)   {
		m_version = version;
		m_name = name;
		m_description = description;
	}

	public String getName() {
		return super.getName();
	}

	/**
	 * The version this message belongs to.
	 */
	public Version getVersion() {
		return m_version;
	}

	/**
	 * The title of the message, as the repository gives it.
	 */
	public String getDescription() {
		return m_description;
	}
}

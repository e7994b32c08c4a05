package com.qualabex.xquery.extractor.metadata;

/**
 * Column of a source table or function result, paired with the name it carries in the generated
 * XML.
 */
public class Attribute {

	/**
	 * Create a new Attribute instance
	 * 
	 * @param name name of the attribute (column in source)
	 * @param alias alias of the attribute in target schema (xml)
	 */
	public Attribute(String name, String alias) {
		_columnName = name;
		_xmlName = alias;
	}

	/**
	 * Return the SQL JDBC type of the attribute
	 * 
	 * @return the JDBC type
	 */
	public JdbcType getType() {
		return _type;
	}

	/**
	 * Return if the attribute is part of any key in source
	 * 
	 * @return true when part of key, otherwise false
	 */
	public boolean isKey() {
		return _key;
	}
	
	public boolean isPseudo() {
		return _pseudo;
	}
	
	/**
	 * Return the name of the attribute
	 * 
	 * @return the name of the attribute
	 */
	public String getName() {
		// Returns the XML alias, the same value as getXmlName, not the source column name. Use
		// getColumnName for the column.
		return _xmlName;
	}

	/**
	 * Return the name in source system
	 * 
	 * @return the name of the attribute in the source system
	 */
	public String getColumnName() {
		return _columnName;
	}

	/**
	 * Return the name of the attribute in XML
	 * 
	 * @return the name of the attribute in XML
	 */
	public String getXmlName() {
		return _xmlName;
	}

	/**
	 * Returns the datatype of the attribute in XML
	 * 
	 * @return the name of the XML data type
	 */
	public String getXmlTypeName() {
		// Throws NullPointerException until setSQLXMLType has been called.
		return _sqlXmlType.getName();
	}

	/**
	 * Set the xml name of the attribute
	 * 
	 * @param name attribute name in the XML
	 */
	void setXmlName(String name) {
		_xmlName = name;
	}

	void setPseudo(boolean b) {
		_pseudo = b;
	}

	/**
	 * set the jdbc type of the attribute
	 * 
	 * @param type the SQL type of the attribute
	 */
	void setType(JdbcType type) {
		// A null type fails here with NullPointerException. The Integer.MIN_VALUE check runs only
		// when assertions are enabled.
		assert type.getCode() != Integer.MIN_VALUE;
		_type = type;
	}

	/**
	 * set if this attribute is a key
	 * 
	 * @param key true when the attribute is part of a key
	 */
	void setKey(boolean key) {
		_key = key;
	}

	/**
	 * set the attribute as key
	 */
	void setKey() {
		setKey(true);
	}

	/**
	 * Set the type of the attribute in the XML
	 * 
	 * @param type the XML type of the attribute
	 */
	void setSQLXMLType(SQLXMLMapping.SQLXMLAttributeType type) {
		_sqlXmlType = type;
	}

	/**
	 * Return the XML type of the attribute in the XML
	 * 
	 * @return the SQLXML type of the attribute in XML
	 */
	SQLXMLMapping.SQLXMLAttributeType getSQLXMLType() {
		return _sqlXmlType;
	}

	public String toString() {
		StringBuffer retVal = new StringBuffer();
		retVal.append(_columnName);
		retVal.append(" (");
		retVal.append(_xmlName);
		retVal.append(") : ");
		// Throws NullPointerException until setType has been called.
		retVal.append(_type.toString());
		return retVal.toString();
	}

	private JdbcType _type;

	private boolean _key = false;

	private String _columnName;

	private String _xmlName;

	private boolean _pseudo = false;
	
	private SQLXMLMapping.SQLXMLAttributeType _sqlXmlType;

}

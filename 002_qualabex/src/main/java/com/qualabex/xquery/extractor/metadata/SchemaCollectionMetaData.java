/*
 * Holds one database schema's metadata: its SQL name, its XML name, its tables and its functions.
 * Tables are kept in two maps, keyed by XML name and by database name, and functions in one map
 * keyed by XML name. For a key already present, the first entry added stays. The element form
 * default starts at 0 and must be set to a non-zero value before it is read, which assertions
 * check.
 */
package com.qualabex.xquery.extractor.metadata;

import java.util.Collection;
import java.util.HashMap;

/**
 * Contains the meta data for a schema that the Extractor can translate to XML
 * 
 *
 */
class SchemaCollectionMetaData {

	SchemaCollectionMetaData(String name, String collectionName) {

		_schemaName = name;
		_xmlName = collectionName;

	}

	String getName() {

		return _xmlName; // this is XML name

	}

	String getSchemaName() {

		return _schemaName; // this is SQL name

	}

	void addTable(TableCollectionMetaData table) {

		// The assertion below checks that a table is either new under both names or already known
		// under both.
		int insertCount = 0;
		// When a key already exists, the earlier table stays in that map.
		if (!_tablesByXMLName.containsKey(table.getName())) {
			_tablesByXMLName.put(table.getName(), table);
			insertCount++;
		}

		if (!_tablesByDatabaseName.containsKey(table.getTableName())) {

			_tablesByDatabaseName.put(table.getTableName(), table);
			insertCount++;
		}

		assert (insertCount == 0 || insertCount == 2);

	}

	void addFunction(FunctionMetaData function) {
		
		int insertCount = 0;
		// A second function with the same XML name is ignored.
		if (!_functionsByXMLName.containsKey(function.getName())) {
			_functionsByXMLName.put(function.getName(), function);
			insertCount++;
		}

	}
	
	HashMap getTableMapByDatabaseName() {

		// Returns the live map itself, so changes made through it also change this object.
		return _tablesByDatabaseName;

	}
	
	FunctionMetaData getFunctionByXMLName(String functionAlias) {

		return (FunctionMetaData)_functionsByXMLName.get(functionAlias);

	}

	Collection getTables() {

		// This is the values view of the XML-name map, so it reflects later additions.
		return _tablesByXMLName.values();

	}

	Collection getFunctions() {

		return _functionsByXMLName.values();

	}

	// elementFormDefault="none | qualified | unqualified" in XSD.
	int getElementFormDefault() {
		
		// With assertions enabled, a read before any setElementFormDefault call fails, because the
		// initial value is 0.
		assert _elementFormDefault != 0;
		
		return _elementFormDefault;

	}
	
	void setElementFormDefault(int elementFormDefault) {
		
		assert elementFormDefault != 0;
		
		_elementFormDefault = elementFormDefault;

	}

	private String _xmlName;

	private String _schemaName;

	// tables indexed both by XML name and by database name
	private HashMap _tablesByXMLName = new HashMap<>();

	private HashMap _tablesByDatabaseName = new HashMap<>();
	
	private HashMap _functionsByXMLName = new HashMap<>();

	private int _elementFormDefault = 0;

}

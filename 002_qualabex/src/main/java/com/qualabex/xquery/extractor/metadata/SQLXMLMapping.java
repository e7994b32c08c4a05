/*
 * Turns the JDBC metadata held in an ExtractorMetaData into an XML Schema, delivered as SAX events
 * either to a caller's ContentHandler or to a Writer through ContentHandler2Writer. Every entry
 * point ends in generate(). That method opens the schema and emits one named type per entry of the
 * metadata's SQL/XML type map. It then walks catalogs, schemas, tables and functions, emitting row
 * and table types plus a global element for each one in the current target namespace, and finally
 * closes the schema. All output goes through the inherited handler and a single reusable attribs
 * buffer, so each step clears or refills attribs before its next SAX call. The inner
 * SQLXMLAttributeType maps one JDBC type code to a type name and its schema definition, and the
 * class acts as its own XMLReader so that parse() runs the same generation.
 */
package com.qualabex.xquery.extractor.metadata;

import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.io.Writer;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * SQLXMLMapping is used for generating XMLSchema document or SAX events, describing SQL metadata for JDBC data sources.
 */
class SQLXMLMapping extends SQLXMLMappingBase implements Cloneable, XMLReader {

	/**
	 * Source of the catalogs and the type map that generate() walks; it is set once, in the
	 * constructor.
	 */
	private ExtractorMetaData _metadata;	
	
	/**
	 * Registers this object as its own XMLReader with an empty InputSource; parse() ignores that
	 * input and generates from _metadata, so the InputSource carries no data.
	 */
	public SQLXMLMapping(ExtractorMetaData metadata) {		
		_metadata = metadata;
		setXMLReader(this);		
		setInputSource(new InputSource());		
	}

	/**
	 * Generates XML SAX output that contains a XMLSchema describing the ExtractorMetaData.
	 */
	public void generateSAX(XMLReader xmlReader, String nameSpace) throws XQueryException {
		// The check runs before any state changes, so a null reader leaves the previous handler
		// and target namespace in place.
		if (xmlReader == null) 
			throw new IllegalArgumentException();
			
		// Events go straight to the content handler of the caller's reader; the reader itself is
		// never asked to parse.
		handler = xmlReader.getContentHandler();
		// The namespace must be set before generate(), because startSchema writes it and
		// mapSQLTable and mapSQLFunction compare each table's namespace against it.
		setTargetNamespace(nameSpace);		

		generate();
	}	
	
	/**
	 * Generates XML result as XMLSchema document.
	 * 
	 * @throws XQueryException
	 */
	public void writeXML(Writer writer) throws XQueryException {
		// Indent 0 means single-line output with UTF-8 declared; for example, writeXML(w) becomes
		// writeXML(w, "UTF-8", "").
		writeXML(writer, 0);
	}
	
	/**
	 * Generates XML result as XMLSchema document.
	 * 
	 * @throws XQueryException
	 */
	public void writeXML(Writer writer, String encoding) throws XQueryException {
		// Keeps the caller's encoding but always writes without indentation.
		writeXML(writer, encoding, 0);
	}

	/**
	 * Generates XML result as XMLSchema document.
	 * 
	 * @param writer
	 *            output stream that character data need to be converted into bytes. The encoding
	 *            of generated document is UTF-8. This parameter must be non-NULL.			
	 * @param indent
	 * 			  the number of spaces to indent each embedded tag level. Output are on a single
	 * 			  line (no pretty-print) with no additional whitespace if this value is zero or less
	 * 			  (<= 0).
	 * @throws XQueryException
	 */
	public void writeXML(Writer writer, int indent) throws XQueryException {
		writeXML(writer, "UTF-8", indent);
	}	
		
	/**
	 * Generates XML result as XMLSchema document.
	 * 
	 * @param writer
	 *            output stream that character data need to be converted into bytes
	 * @param encoding
	 * 			  the encoding set in the xml text declaration of the generated document.
	 * 			  This determines the character set and escaping done for XML character data in
	 * 			  the Writer. Example of common used encodings are UTF-8, ISO-8859-1.
	 * @param indent
	 * 			  the number of spaces to indent each embedded tag level. Output are on a single
	 * 			  line (no pretty-print) with no additional whitespace if this value is zero or less
	 * 			  (<= 0).
	 * @throws XQueryException
	 */
	public void writeXML(Writer writer, String encoding, int indent) throws XQueryException {
		// Builds a string of indent spaces, so indent 3 gives three spaces; zero or a negative
		// value keeps the empty string, which ContentHandler2Writer receives as no
		// pretty-printing.
		String indentString = "";
		if (indent > 0) {
			StringBuffer indentBuffer = new StringBuffer();
			for (int ix = 0; ix < indent; ix++) {
				indentBuffer.append(' ');
			}
			indentString = indentBuffer.toString();
		}
		writeXML(writer, encoding, indentString);
	}	

	/**
	 * Generates XML result as XMLSchema document.
	 * 
	 * @param writer
	 *            output stream that character data need to be converted into bytes
	 * @param encoding
	 * 			  the encoding set in the xml text declaration of the generated document.
	 * 			  This determines the character set and escaping done for XML character data in
	 * 			  the Writer. Example of common used encodings are UTF-8, ISO-8859-1.
	 * @param indent
	 * 			  the space string used to indent each embedded tag level. Output are on a single
	 * 			  line (no pretty-print) with no additional whitespace if this value is empty ("") or null.
	 * @throws XQueryException
	 */	
	private void writeXML(Writer writer, String encoding, String indent) throws XQueryException {
		// Replaces the shared handler, so a later parse() still writes to this Writer unless
		// setContentHandler installs another one first.
		this.handler = new ContentHandler2Writer(writer, encoding, indent);
		generate();
	}

	/**
	 * generate(). Internal method for mapping ExtractorMetaData to XML Schema 
	 * document.
	 */
	void generate() throws XQueryException {
		// Only SAXException is converted here, into XQueryException EX6011 carrying the target
		// namespace; an XQueryException thrown by type mapping passes through unchanged.
		try {			
			mapSQLTables2XMLSchemaDocument();
		} catch (SAXException ex) {
			throw new XQueryException ("EX6011", ExtractorMessage.Messages, _targetNamespace, ex);
		}
	}

	/**
	 * mapSQLTables2XMLSchemaDocument(). Reflective part of the process.
	 */
	private void mapSQLTables2XMLSchemaDocument() throws SAXException, XQueryException {
		// startSchema must come first because it opens the document and declares the prefixes that
		// every later element uses; endSchema closes them in reverse order.
		startSchema();
		// Type definitions from the metadata's type map are emitted before any table, giving
		// top-level named types that the column elements refer to by name.
		mapSQLDataTypes2XMLSchemaDocument();
		// Nesting runs catalog, then schema, then that schema's tables before its functions, so
		// output order follows the iteration order of these collections.
		Iterator catalogIterator = _metadata.getDatabaseCatalogs().values().iterator();
		while (catalogIterator.hasNext()) {
			CatalogCollectionMetaData catalog = (CatalogCollectionMetaData)catalogIterator.next();
			Iterator schemaIterator = catalog.getSchemas().iterator();
			while (schemaIterator.hasNext()) {
				SchemaCollectionMetaData schema = (SchemaCollectionMetaData)schemaIterator.next();
				Iterator tableIterator = schema.getTables().iterator();  
				while (tableIterator.hasNext()) {
					TableCollectionMetaData table = (TableCollectionMetaData)tableIterator.next();
					mapSQLTable(table);	
				}
				Iterator functionIterator = schema.getFunctions().iterator();
				while (functionIterator.hasNext()) {
					FunctionMetaData function = (FunctionMetaData)functionIterator.next();
					mapSQLFunction(function);
				}
			}
		}
		endSchema();
	}
	
	/**
	 * mapSQLTable(). Real table mapping part of process.
	 */
	private void mapSQLTable(TableCollectionMetaData table) throws SAXException, XQueryException {
		// A missing table namespace counts as the empty namespace, so with an empty target
		// namespace such tables are included; tables in any other namespace are skipped entirely.
		String tableNamespace = table.getTargetNamespace();
		if (tableNamespace == null)
			tableNamespace = "";
		if (_targetNamespace.equals(tableNamespace)) {
			// Emits the row type, and in non-forest mode the table type, before the global element
			// that refers to them.
			mapSQLTable2XMLSchemaDataTypes(table);
			String xmltn = table.getXMLName();
			String xmltypen = table.getXMLTypeName();
			String xmlrown = table.getXMLRowTypeName();		
			// Non-forest mode types the element with the table type, a wrapper of repeated rows;
			// forest mode types it with the row type directly, because no table type is emitted in
			// that mode.
			if (!_tableForest) {
				attribs.clear();
				attribs.addAttribute("", "name", "name", "", xmltn);
				attribs.addAttribute("", "type", "type", "", xmltypen);
			} else { // _table forest semantics					
				attribs.clear();
				attribs.addAttribute("", "name", "name", "", xmltn);
				attribs.addAttribute("", "type", "type", "", xmlrown);
			}
			startXSElement(attribs);
			// annotateRow hands attribs back empty, and endXSElement takes no attributes.
			annotateRow(table);
			endXSElement();				
		}
	}
	
	/**
	 * mapSQLFunction(). Real function mapping part of process.
	 */
	private void mapSQLFunction(FunctionMetaData function) throws SAXException, XQueryException {
		// Uses the same filtering and element shape as mapSQLTable, with function metadata in
		// place of table metadata and the functionInfo annotation.
		String tableNamespace = function.getTargetNamespace();
		if (tableNamespace == null)
			tableNamespace = "";
		if (_targetNamespace.equals(tableNamespace)) {
			mapSQLFunction2XMLSchemaDataTypes(function);
			String xmltn = function.getXMLName();
			String xmltypen = function.getXMLTypeName();
			String xmlrown = function.getXMLRowTypeName();		
			if (!_tableForest) {
				attribs.clear();
				attribs.addAttribute("", "name", "name", "", xmltn);
				attribs.addAttribute("", "type", "type", "", xmltypen);
			} else { // _table forest semantics					
				attribs.clear();
				attribs.addAttribute("", "name", "name", "", xmltn);
				attribs.addAttribute("", "type", "type", "", xmlrown);
			}
			startXSElement(attribs);
			annotateRow(function);
			endXSElement();				
		}
	}	
	
	/**
	 * mapSQLTable2XMLSchemaDataTypes(). Real table mapping part of process.
	 */
	private void mapSQLTable2XMLSchemaDataTypes(TableCollectionMetaData tmd) throws SAXException {
		// Emits a named complex type for one row: a sequence holding one element per column, named
		// after the column and typed by that column's mapped type name, such as VARCHAR_40.
		String xmlcn, xmlctn, xmlrown, xmltypen;
		xmlrown = tmd.getXMLRowTypeName();
		xmltypen = tmd.getXMLTypeName();
		attribs.clear();
		attribs.addAttribute("", "name", "name", "", xmlrown);
		startXSComplexType(attribs);
		attribs.clear();
		startXSSequence(attribs);
		Attribute attribute = null;
		xmlcn = null;
		xmlctn = null;
		int nrOfCols = tmd.getAttributeCount();
		// Columns are emitted in index order from 0 to getAttributeCount()-1, which fixes the
		// element order in the row sequence.
		for (int colIx = 0; colIx < nrOfCols; colIx++) {
			attribute = tmd.getAttribute(colIx);
			xmlcn = attribute.getName();
			xmlctn = attribute.getSQLXMLType().getName();
			attribs.clear();
			attribs.addAttribute("", "name", "name", "", xmlcn);
			attribs.addAttribute("", "type", "type", "", xmlctn);
			// A nullable column becomes optional in one of two ways: with useNil the element stays
			// but may be nil (nillable="true"), otherwise it may be left out (minOccurs="0").
			// Non-nullable columns get neither, so their element is required.
			if (attribute.getType().getNullable()) {
				if (useNil)
					attribs.addAttribute("", "nillable", "nillable", "", "true");
				else
					attribs.addAttribute("", "minOccurs", "minOccurs", "", "0");
			}
			startXSElement(attribs);
			annotateColumn(attribute);   			
			endXSElement(); 					
		}
		endXSSequence();
		endXSComplexType();
		// Only non-forest mode builds a second complex type, holding zero or more "row" elements
		// of the row type, so a table with no rows still validates.
		if (!_tableForest) {
			attribs.clear();
			attribs.addAttribute("", "name", "name", "", xmltypen);
			startXSComplexType(attribs);
			// The table annotation is placed inside the table complex type, ahead of its sequence.
			annotateTable(tmd);
			attribs.clear();
			startXSSequence(attribs);
			attribs.clear();
			attribs.addAttribute("", "name", "name", "", "row"); 
			attribs.addAttribute("", "type", "type", "", xmlrown);
			attribs.addAttribute("", "minOccurs", "minOccurs", "", "0");
			attribs.addAttribute("", "maxOccurs", "maxOccurs", "", "unbounded");
			startXSElement(attribs);
			endXSElement();				
			endXSSequence();
			endXSComplexType();
		}
	}

	/**
	 * mapSQLFunction2XMLSchemaDataTypes(). Real function mapping part of process.
	 */
	private void mapSQLFunction2XMLSchemaDataTypes(FunctionMetaData fmd) throws SAXException {
		// Mirrors mapSQLTable2XMLSchemaDataTypes for functions; the only difference is that
		// annotateFunction annotates the wrapper type.
		String xmlcn, xmlctn, xmlrown, xmltypen;
		xmlrown = fmd.getXMLRowTypeName();
		xmltypen = fmd.getXMLTypeName();
		attribs.clear();
		attribs.addAttribute("", "name", "name", "", xmlrown);
		startXSComplexType(attribs);
		attribs.clear();
		startXSSequence(attribs);
		Attribute attribute = null;
		xmlcn = null;
		xmlctn = null;
		int nrOfCols = fmd.getAttributeCount();
		for (int colIx = 0; colIx < nrOfCols; colIx++) {
			attribute = fmd.getAttribute(colIx);
			xmlcn = attribute.getName();
			xmlctn = attribute.getSQLXMLType().getName();
			attribs.clear();
			attribs.addAttribute("", "name", "name", "", xmlcn);
			attribs.addAttribute("", "type", "type", "", xmlctn);
			if (attribute.getType().getNullable()) {
				if (useNil)
					attribs.addAttribute("", "nillable", "nillable", "", "true");
				else
					attribs.addAttribute("", "minOccurs", "minOccurs", "", "0");
			}
			startXSElement(attribs);
			annotateColumn(attribute);
			endXSElement(); 					
		}
		endXSSequence();
		endXSComplexType();
		if (!_tableForest) {
			attribs.clear();
			attribs.addAttribute("", "name", "name", "", xmltypen);
			startXSComplexType(attribs);
			annotateFunction(fmd);
			attribs.clear();
			startXSSequence(attribs);
			attribs.clear();
			attribs.addAttribute("", "name", "name", "", "row"); 
			attribs.addAttribute("", "type", "type", "", xmlrown);
			attribs.addAttribute("", "minOccurs", "minOccurs", "", "0");
			attribs.addAttribute("", "maxOccurs", "maxOccurs", "", "unbounded");
			startXSElement(attribs);
			endXSElement();				
			endXSSequence();
			endXSComplexType();
		}
	}
	
	
	/**
	 * mapSQLDataTypes2XMLSchemaDocument(). Reflective part of the process.
	 */
	private void mapSQLDataTypes2XMLSchemaDocument() throws SAXException, XQueryException {
		// Each SQLXMLAttributeType writes its definition through the handler and attribs of the
		// mapper that created it with newType.
		Map schemaTypes = _metadata.getSQLXMLSchemaTypes();
		Iterator iterator = schemaTypes.values().iterator();
		while (iterator.hasNext()) {
			SQLXMLAttributeType sqlXmlType = (SQLXMLAttributeType) iterator.next();
			sqlXmlType.mapSQLDataType2XMLSchema();
		}
		
	}

	/**
	 * startSchema(). Real schema population part of process.
	 */
	private void startSchema() throws SAXException {
		// startDocument comes first, and the xsd prefix is always declared because every schema
		// element uses it.
		handler.startDocument();
		handler.startPrefixMapping("xsd", "http://www.w3.org/2001/XMLSchema");
		// The sqlxml and ellefen prefixes are declared only when annotations are on, since only
		// annotations use them.
		if (_useAnnotation) {
			handler.startPrefixMapping("sqlxml", "http://www.iso-standards.net/9075/2002/03/sqlxml");
			handler.startPrefixMapping("ellefen", "http://www.vendor.example/2005/SQLXML-extension");				
		}
		attribs.clear();
		// With a null or empty target namespace, neither the default prefix nor the
		// targetNamespace and elementFormDefault attributes are written. Otherwise the default
		// prefix is bound to the target namespace, so unprefixed type references such as
		// VARCHAR_40 resolve into it.
		if (_targetNamespace != null && _targetNamespace.length() > 0) {
			handler.startPrefixMapping("", _targetNamespace);
			attribs.addAttribute("", "targetNamespace", "targetNamespace", "", _targetNamespace);
			// A value of 1 selects unqualified; any other value, 0 included, gives qualified.
			if (_elementFormDefault == 1)
				attribs.addAttribute("", "elementFormDefault", "elementFormDefault", "", "unqualified");
			else 
				attribs.addAttribute("", "elementFormDefault", "elementFormDefault", "", "qualified");
		}
		handler.startElement("http://www.w3.org/2001/XMLSchema", "schema", "xsd:schema", attribs);
	}	

	/**
	 * endSchema(). Real schema population part of process.
	 */
	private void endSchema() throws SAXException {
		// Prefix mappings end in the reverse order of startSchema, after the schema element closes
		// and before endDocument.
		handler.endElement("http://www.w3.org/2001/XMLSchema", "schema", "xsd:schema");
		if (_targetNamespace != null && _targetNamespace.length() > 0)
			handler.endPrefixMapping("");
		if (_useAnnotation) {
			handler.endPrefixMapping("ellefen");
			handler.endPrefixMapping("sqlxml");
		}
		handler.endPrefixMapping("xsd");
		handler.endDocument();
	}

	/**
	 * annotateColumn(). Real column annotation part of process. 
	 */
	private void annotateColumn(Attribute column) throws SAXException {
		// Writes an appinfo holding two empty elements: dataType carries the JDBC type details and
		// columnInfo carries the column name and flags, all as attributes. With annotations off it
		// writes nothing and only clears attribs.
		int length;
		int fraction;
		if (_useAnnotation) {
			JdbcType jdbcType = column.getType();
			attribs.clear();
			startXSAnnotation(attribs);
			startXSAppInfo(attribs);
			String typeName = jdbcType.getTypeName();
			if (typeName != null)
				attribs.addAttribute("", "databaseTypeName", "databaseTypeName", "", typeName);
			attribs.addAttribute("", "databaseTypeID", "databaseTypeID", "", Integer.toString(jdbcType.getOriginalType()));
			attribs.addAttribute("", "mappedTypeName", "mappedTypeName", "", jdbcType.getMappedTypeName());
			attribs.addAttribute("", "mappedTypeID", "mappedTypeID", "", Integer.toString(jdbcType.getMappedType()));
			// Integer.MIN_VALUE marks an unknown display size or scale, and the matching attribute
			// is then left out. This method reads the JdbcType directly, so it still sees that
			// value, whereas SQLXMLAttributeType clamps negative values to 0.
			length = jdbcType.getDisplaySize();
			if (length != Integer.MIN_VALUE)
				attribs.addAttribute("", "length", "length", "", Integer.toString(length));
			fraction = jdbcType.getScale();
			if (fraction != Integer.MIN_VALUE)
				attribs.addAttribute("", "fraction", "fraction", "", Integer.toString(fraction));							
			attribs.addAttribute("", "isNullable", "isNullable", "", jdbcType.getNullable()?"true":"false");				
			attribs.addAttribute("", "isSortable", "isSortable", "", jdbcType.getSortable()?"true":"false");				

			handler.startElement("http://www.vendor.example/2005/SQLXML-extension", "dataType", "ellefen:dataType", attribs);
			handler.endElement("http://www.vendor.example/2005/SQLXML-extension", "dataType", "ellefen:dataType");
			
			// columnInfo starts from a cleared buffer, so none of the dataType attributes carry
			// over to it.
			String escapedColumnName = column.getColumnName();
			attribs.clear();
			attribs.addAttribute("", "columnName", "columnName", "", escapedColumnName);
			attribs.addAttribute("", "isKey", "isKey", "", column.isKey()?"true":"false");			
			attribs.addAttribute("", "isPseudoColumn", "isPseudoColumn", "", column.isPseudo()?"true":"false");							
			handler.startElement("http://www.vendor.example/2005/SQLXML-extension", "columnInfo", "ellefen:columnInfo", attribs);
			handler.endElement("http://www.vendor.example/2005/SQLXML-extension", "columnInfo", "ellefen:columnInfo");
			
			endXSAppInfo();
			endXSAnnotation();
	    }
	    // Clearing in both branches means callers always get attribs back empty.
	    attribs.clear();
	}

	/**
	 * annotateTable(). Real table annotation part of process. 
	 */
	private void annotateTable(TableCollectionMetaData table) throws SAXException {	
		// Emits a sqlName annotation with the table name, plus the catalog and schema names when
		// they are non-null.
		if (_useAnnotation) {
			CatalogCollectionMetaData catalog = table.getCatalogCollectionMetaData();
			SchemaCollectionMetaData schema = table.getSchemaCollectionMetaData();			
			attribs.clear();
			startXSAnnotation(attribs);
			startXSAppInfo(attribs);
			String escapedCatalogName = catalog.getName();
			String escapedSchemaName = schema.getName();
			String escapedTableName = table.getTableName();
			
			attribs.clear();
			// Type code 0 is written as BASE TABLE and every other code as VIEW TABLE.
			attribs.addAttribute("", "type", "type", "", table.getType() == 0 ? "BASE TABLE" : "VIEW TABLE");
			if (escapedCatalogName != null)
				attribs.addAttribute("", "catalogName", "catalogName", "", escapedCatalogName);
			if (escapedSchemaName != null)
				attribs.addAttribute("", "schemaName", "schemaName", "", escapedSchemaName);
			attribs.addAttribute("", "localName", "tableName", "", escapedTableName);

			startSQLXMLSqlName(attribs);
			endSQLXMLSqlName();

			endXSAppInfo();
			endXSAnnotation();
	    }
	    attribs.clear();
	}

	/**
	 * annotateFunction(). Real function annotation part of process. 
	 */
	private void annotateFunction(FunctionMetaData function) throws SAXException {	
		// Works like annotateTable for functions, but without a type attribute.
		if (_useAnnotation) {
			CatalogCollectionMetaData catalog = function.getCatalogCollectionMetaData();
			SchemaCollectionMetaData schema = function.getSchemaCollectionMetaData();			
			attribs.clear();
			startXSAnnotation(attribs);
			startXSAppInfo(attribs);
			String escapedCatalogName = catalog.getName();
			String escapedSchemaName = schema.getName();
			String escapedFunctionName = function.getName();

			attribs.clear();
			if (escapedCatalogName != null)
				attribs.addAttribute("", "catalogName", "catalogName", "", escapedCatalogName);
			if (escapedSchemaName != null)
				attribs.addAttribute("", "schemaName", "schemaName", "", escapedSchemaName);
			attribs.addAttribute("", "localName", "functionName", "", escapedFunctionName);

			startSQLXMLSqlName(attribs);
			endSQLXMLSqlName();

			endXSAppInfo();
			endXSAnnotation();
	    }
	    attribs.clear();
	}
	
	
	/**
	 * annotateRow(). Real row annotation part of process. 
	 */
	private void annotateRow(TableCollectionMetaData table) throws SAXException {		
		// Emits a tableInfo element describing the table behind a global element.
		if (_useAnnotation) {
			CatalogCollectionMetaData catalog = table.getCatalogCollectionMetaData();
			SchemaCollectionMetaData schema = table.getSchemaCollectionMetaData();			
			attribs.clear();
			startXSAnnotation(attribs);
			startXSAppInfo(attribs);
			String escapedCatalogName = catalog.getName();
			String escapedSchemaName = schema.getName();
			String escapedTableName = table.getTableName();
			String tableType = null;
			// Codes 0, 1 and 2 map to TABLE, VIEW and SYNONYM respectively.
			switch (table.getType()) {
			case 0:
				tableType = "TABLE";
				break;
			case 1:
				tableType = "VIEW";
				break;
			case 2:
				tableType = "SYNONYM";
				break;
			}
			
			attribs.clear();
			attribs.addAttribute("", "type", "type", "", tableType);
			if (escapedCatalogName != null)
				attribs.addAttribute("", "catalogName", "catalogName", "", escapedCatalogName);
			if (escapedSchemaName != null)
				attribs.addAttribute("", "schemaName", "schemaName", "", escapedSchemaName);
			attribs.addAttribute("", "tableName", "tableName", "", escapedTableName);
			handler.startElement("http://www.vendor.example/2005/SQLXML-extension", "tableInfo", "ellefen:tableInfo", attribs);
			handler.endElement("http://www.vendor.example/2005/SQLXML-extension", "tableInfo", "ellefen:tableInfo");

			endXSAppInfo();
			endXSAnnotation();
	    }
	    attribs.clear();
	}

	/**
	 * annotateRow(). Real row annotation part of process. 
	 */
	private void annotateRow(FunctionMetaData function) throws SAXException {		
		// Function counterpart of the tableInfo annotation. The functionName attribute is always
		// present; catalog, schema, result set name and original function name are added only when
		// non-null.
		if (_useAnnotation) {
			CatalogCollectionMetaData catalog = function.getCatalogCollectionMetaData();
			SchemaCollectionMetaData schema = function.getSchemaCollectionMetaData();			
			attribs.clear();
			startXSAnnotation(attribs);
			startXSAppInfo(attribs);
			String escapedCatalogName = catalog.getName();
			String escapedSchemaName = schema.getName();			
			String escapedFunctionName = function.getName();
			String functionName = function.getFunctionName();
			String resultName = function.getResultSetName();
			if (escapedCatalogName != null)
				attribs.addAttribute("", "catalogName", "catalogName", "", escapedCatalogName);
			if (escapedSchemaName != null)
				attribs.addAttribute("", "schemaName", "schemaName", "", escapedSchemaName);
			attribs.addAttribute("", "functionName", "functionName", "", escapedFunctionName);
			if (resultName != null) 
				attribs.addAttribute("", "resultName", "resultName", "", resultName);
			if (functionName != null)
				attribs.addAttribute("", "originalName", "originalName", "", functionName);
			handler.startElement("http://www.vendor.example/2005/SQLXML-extension", "functionInfo", "ellefen:functionInfo", attribs);
			handler.endElement("http://www.vendor.example/2005/SQLXML-extension", "functionInfo", "ellefen:functionInfo");		
			endXSAppInfo();
			endXSAnnotation();
		}
		attribs.clear();
	}	
		
    /**
     * clone() Shallow clone.
     */
    public synchronized Object clone() throws CloneNotSupportedException {
		return (SQLXMLMapping) super.clone();
    }
    
    /**
     * newType(). Constructor for accessing specific mappings. couldn't be inside of
     * SQLXMLAttributeType as it's a inner class. Doing so requires outer class instance creation
     * first.
     */
    public SQLXMLAttributeType newType(JdbcType jdbcType) throws XQueryException {
    	// The new type's definition methods read this mapper's handler, attribs, annotation flag
    	// and binary encoding at the time they run, not at the time the type is created.
    	return new SQLXMLAttributeType(jdbcType);
    }
  
    /**
     * newType(). Constructor for accessing specific mappings. couldn't be inside of
     * SQLXMLAttributeType as it's a inner class. Doing so requires outer class instance creation
     * first.
     */
    public SQLXMLAttributeType newType(String sqlxmlType) throws XQueryException {
    	// Throws XQueryException EX6017 for any name outside the fixed list in the String
    	// constructor.
    	return new SQLXMLAttributeType(sqlxmlType);
    }    
    
    /**
     * Holds one JDBC type's code and size facets, derives its schema type name on construction,
     * and can later emit the matching simpleType, or a complexType for code 4000.
     */
    class SQLXMLAttributeType {

		/**
		 * Private type code for the unbounded xsd:integer mapping; it passes through the same
		 * switches as the java.sql.Types codes.
		 */
		private static final int XS_INTEGER = 8000;
		/**
		 * Schema type name, such as DECIMAL_10_2, that column elements use in their type
		 * attribute.
		 */
		private String _xmlColumnTypeName;
		private String _typeName;
		/**
		 * Name written to the sqlxml type annotation; it equals _typeName except for DOUBLE.
		 */
		private String _typeAnnotationName;	
		private int _displaySize;
		private int _scale;
		private int _type;
		private int _precision;
		

		
		/**
		 * Negative sizes from the JdbcType are clamped to 0, so a CHAR with display size -1 is
		 * named CHAR_0. The name is derived right away, so an unsupported code throws EX0006 here
		 * rather than later.
		 */
		public SQLXMLAttributeType (JdbcType jdbcType) throws XQueryException {
			_type = jdbcType.getCode();
			_typeAnnotationName = null;
			_displaySize = jdbcType.getDisplaySize();
			_scale = jdbcType.getScale();
			_precision = jdbcType.getPrecision();

			if (_displaySize < 0) 
				_displaySize = 0;
			if (_scale < 0)
				_scale = 0;
			if (_precision < 0)
				_precision = 0;
			
			_xmlColumnTypeName = mapSQLDataType2XMLName();
		}
		
		/**
		 * This constructor is for the specific mapping requirement where a type is known by name. 
		 */						
		public SQLXMLAttributeType (String sqlxmlType) throws XQueryException {
			// Accepts only the listed XML Schema type names. A branch that sets no size leaves the
			// field default of 0 or the value it sets, so "decimal" keeps scale 0 and is named
			// DECIMAL_38_0, and "string" is named VARCHAR_255.
			_typeAnnotationName = null;
			
			if (sqlxmlType.equals("long")) {
				_type = (Types.BIGINT);
				_displaySize = 0;
				_scale = 0;
				_precision = 0;								
			} else if (sqlxmlType.equals("int")) {
				_type = (Types.INTEGER);
				_displaySize = 0;
				_scale = 0;
				_precision = 0;								
			} else if (sqlxmlType.equals("integer")) {				
				// No facets are set here, and the XS_INTEGER name carries no size.
				_type = (XS_INTEGER);
				// the XS_INTEGER has unlimited precision.
			} else if (sqlxmlType.equals("short")) {
				_type = (Types.SMALLINT);		
				_displaySize = 0;
				_scale = 0;
				_precision = 0;								
			} else if (sqlxmlType.equals("byte")) {
				_type = (Types.TINYINT);	
				_displaySize = 0;
				_scale = 0;
				_precision = 0;								
			} else if (sqlxmlType.equals("decimal")) {
				_type = (Types.DECIMAL);	
				_precision = 38;
			} else if (sqlxmlType.equals("string")) {
				_type = (Types.VARCHAR);	
				_displaySize = 255;
				// _scale will retain. 
			} else if (sqlxmlType.equals("boolean")) {
				_type = (Types.BOOLEAN);	
				_displaySize = 0;
				_scale = 0;
				_precision = 0;																
			} else if (sqlxmlType.equals("float")) {
				_type = (Types.REAL);	
				_displaySize = 0;
				_scale = 0;
				_precision = 0;																
			} else if (sqlxmlType.equals("double")) {
				_type = (Types.DOUBLE);	
				_displaySize = 0;
				_scale = 0;
				_precision = 0;																
			} else if (sqlxmlType.equals("dateTime")) {
				_type = (Types.TIMESTAMP);									
				_displaySize = 0;
				_scale = 0;
				_precision = 0;								
			} else if (sqlxmlType.equals("date")) {
				_type = (Types.DATE);				
				_displaySize = 0;
				_scale = 0;
				_precision = 0;								
			} else if (sqlxmlType.equals("time")) {
				_type = (Types.TIME);				
				_displaySize = 0;
				_scale = 0;
				_precision = 0;								
			} else if (sqlxmlType.equals("anyType")) {
				// This is the same code that mapSQLDataType2XMLName names XMLTYPE and that
				// getJdbcType marks as not sortable.
				_type = (4000);				
				_displaySize = 0;
				_scale = 0;
				_precision = 0;								
			} else {
				throw new XQueryException ("EX6017", ExtractorMessage.Messages, sqlxmlType);
			}
				
			_xmlColumnTypeName = mapSQLDataType2XMLName();
		}
		
		
		/*
		 * Returns a JdbcType descriptor for this mapped type.
		 */		
		public JdbcType getJdbcType() {
			// Only the type code goes into the new JdbcType; the size facets held here are not
			// passed on.
			JdbcType jdbcType = new JdbcType(_type);						
			if (jdbcType.getCode() == 4000) 
				// XMLTYPE values are not sortable.
				jdbcType.setSortable(false);					
			return jdbcType;
		}
		
		
		/**
		 * mapSQLDataType2XMLName(). Returns cross-vendor XML Data Type name for mapped JDBC Type.
		 */
		public String mapSQLDataType2XMLName() throws XQueryException {
			// Builds the name from the code plus the size facets. VARCHAR with display size 40
			// gives VARCHAR_40, DECIMAL with precision 10 and scale 2 gives DECIMAL_10_2, and
			// INTEGER gives INTEGER. Different sizes of one SQL type therefore get separate named
			// schema types.
			StringBuffer buf = new StringBuffer();									
	
			switch (_type) {
				case Types.CHAR:
				// Code 3001 is handled exactly like CHAR, just as 3002 is handled like VARCHAR and
				// 3003 and 3004 like CLOB.
				case 3001:
				_typeName = "CHAR";							
				buf.append(_typeName).append('_').append(_displaySize);
				break;
				case Types.NUMERIC:
				_typeName = "NUMERIC";						
				// A scale of Integer.MIN_VALUE drops the scale part, giving NUMERIC_10 instead of
				// NUMERIC_10_0.
				if (_scale == Integer.MIN_VALUE)
					buf.append("NUMERIC").append('_').append(_precision);
				else 
					buf.append("NUMERIC").append('_').append(_precision).append('_').append(_scale);
				break;
				case Types.DECIMAL:
				_typeName = "DECIMAL";					
				if (_scale == Integer.MIN_VALUE)
					buf.append("DECIMAL").append('_').append(_precision);
				else 
					buf.append("DECIMAL").append('_').append(_precision).append('_').append(_scale);
				break;
				case Types.INTEGER: 
				_typeName = "INTEGER";
				buf.append(_typeName);							
				break;
				case Types.SMALLINT: 
				_typeName = "SMALLINT";
				buf.append(_typeName);							
				break;						
				case Types.TINYINT: 
				_typeName = "TINYINT";
				buf.append(_typeName);									
				break;	
				case Types.BIGINT: 
				_typeName = "BIGINT";
				buf.append(_typeName);									
				break;
				case Types.BIT:
				case Types.BOOLEAN:
				_typeName = "BOOLEAN";
				buf.append(_typeName);			
				break;							
				case Types.REAL:
				_typeName = "REAL";												
				buf.append(_typeName);			
				break;
				case Types.FLOAT:
				_typeName = "FLOAT";
				buf.append(_typeName).append('_').append(_precision);							
				break;
				case Types.DOUBLE: 
				_typeName = "DOUBLE";		
				_typeAnnotationName = "DOUBLE PRECISION"; // illegal for XML Schema				
				buf.append(_typeName);							
				break;
				case Types.CLOB:
				case 3003:
				case Types.LONGVARCHAR: 
				case 3004:
				_typeName = "CLOB";
				buf.append("CLOB").append('_').append(_displaySize);							
				break;
				case Types.BINARY:
				case Types.LONGVARBINARY:
				case Types.VARBINARY: 
				case Types.BLOB:
				_typeName = "BLOB";
				buf.append("BLOB").append('_').append(_displaySize);											
				break;
				case Types.VARCHAR:
				case 3002:
				_typeName = "VARCHAR";								
				buf.append("VARCHAR").append('_').append(_displaySize);												
				break;				
				case Types.DATE:
				_typeName = "DATE";	
				buf.append(_typeName);									
				break;
				case Types.TIME:
				_typeName = "TIME";								
				// TIME and TIMESTAMP names carry the result of calcTimePrecision on the display
				// size, not the raw size.
				buf.append(_typeName).append('_').append(calcTimePrecision(_displaySize));
				break;
				case Types.TIMESTAMP:
				_typeName = "TIMESTAMP";
				buf.append(_typeName).append('_').append(calcTimePrecision(_displaySize));
				break;

				case 4000: 
				_typeName = "XMLTYPE";    
				buf.append(_typeName);
				break;
				
				case XS_INTEGER:
				_typeName = "XS_INTEGER";
				buf.append(_typeName);							
				break;
				
				// An unknown code throws EX0006, which makes both constructors fail for that code.
				default: {
					throw new XQueryException ("EX0006", ExtractorMessage.Messages);
				}	
			}
			
			// Only DOUBLE sets an annotation name beforehand; every other case reuses _typeName. A
			// new instance starts with null, so the DOUBLE value is kept.
			if (_typeAnnotationName == null)												
				_typeAnnotationName = _typeName;
	    	return buf.toString();
		}

		/**
		 * mapSQLDataType2XMLSchema(). Maps JdbcType by creating SimpleType with all restricts used
		 * by XQuery parser. None of the mappings must be public. They are part of
		 * the SQLXMLMapping class itself.
		 */
		public void mapSQLDataType2XMLSchema()  throws XQueryException, SAXException  {						
			// The codes accepted here must match those in mapSQLDataType2XMLName, because the
			// constructors admit only those codes and each one needs a definition to go with its
			// name.
			switch (_type) {
				
			// Char|Varchar|LongVarchar|Clob and their fixed-width variants
			case Types.CHAR:			
			case Types.VARCHAR:
			case Types.LONGVARCHAR:			
			case 3001:
			case 3002:
			case 3003:
			case Types.CLOB:
			case 3004:
			mapCharacter();
			break;

			case Types.BINARY:
			case Types.LONGVARBINARY:
			case Types.VARBINARY:			
			case Types.BLOB:
			mapBinary();	
			break;
				
			case Types.BIT:
			case Types.BOOLEAN:
			mapBoolean();
			break;
				
			case Types.DATE:
			mapDate();
			break;
				
			case Types.TIME:
			mapTime();
			break;
				
			case Types.TIMESTAMP:
			mapTimestamp();
			break;
				
			case Types.DECIMAL:
			case Types.NUMERIC:
			mapNumeric();
			break;
				
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.TINYINT:
			case Types.BIGINT:
			mapInteger();
			break;										
				
			case Types.REAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			mapFloat();
			break;
				
			case 4000:
			mapXmlType();
			break;
			
			case XS_INTEGER:
			mapXSInteger();
			break;

			default:
			assert false : "Unknown JDBCType(" + _type + ") will creating XML Schema type";
			throw new XQueryException ("EX0006", ExtractorMessage.Messages);								
			}	
		}
		
		
		/**
		 * mapCharacter(). Char|Varchar|LongVarchar|Clob and their fixed-width variants. 
		 */				
		private void mapCharacter() throws SAXException { 	
			
			String mlit, attn_mlit;
			mlit = Integer.toString(_displaySize);
			
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
    	    startXSSimpleType(attribs);    		
  	    
			// CHAR and 3001 are fixed width and use length; every other character code uses
			// maxLength, in both the annotation and the facet.
			attn_mlit = (_type == Types.CHAR || _type == 3001)?"length":"maxLength";
			// serializeAnnotation ends by clearing attribs, so the simpleType's name attribute
			// does not leak onto the restriction that follows.
			serializeAnnotation(new String[]{attn_mlit,mlit});

			attribs.addAttribute("", "base", "base", "", "xsd:string");
			startXSRestriction(attribs);
			
			String localName = (_type == Types.CHAR || _type == 3001)?"length":"maxLength";
			String qName = (_type == Types.CHAR || _type == 3001)?"xsd:length":"xsd:maxLength";
    	    attribs.clear();
    	    attribs.addAttribute("", "value", "value", "", mlit);
    	    handler.startElement("http://www.w3.org/2001/XMLSchema", localName, qName, attribs);
			handler.endElement("http://www.w3.org/2001/XMLSchema", localName, qName);
			
			endXSRestriction();
			endXSSimpleType();			
		}

		/**
		 * mapBinary(). SQLBinary/VarbinaryType.
		 */				
		private void mapBinary() throws SAXException, XQueryException { 	
			
			String en, mlit;
			
			mlit = Integer.toString(_displaySize);
			en = null;
			// Only hex and base64 are supported; any other binaryEncoding setting throws EX0006
			// when the type is emitted, not when it is created.
			if (binaryEncoding == BINARY_AS_HEX) 
				en = "xsd:hexBinary";
			else if (binaryEncoding == BINARY_AS_BASE64) 
				en = "xsd:base64Binary";	
			else
				throw new XQueryException ("EX0006", ExtractorMessage.Messages);			
						
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
    	    startXSSimpleType(attribs);    		
    	    
    	    // The annotation uses length for BINARY and maxLength for the other codes, while the
    	    // facet written below is maxLength for every binary code.
    	    String attn_mlit = _type == Types.BINARY ? "length" : "maxLength";
    	    serializeAnnotation(new String[] {attn_mlit, mlit});

			attribs.addAttribute("", "base", "base", "", en);
			startXSRestriction(attribs);
			
    	    attribs.clear();
    	    attribs.addAttribute("", "value", "value", "", mlit);
    	    handler.startElement("http://www.w3.org/2001/XMLSchema", "maxLength", "xsd:maxLength", attribs);
			handler.endElement("http://www.w3.org/2001/XMLSchema", "maxLength", "xsd:maxLength");
				    	    
			endXSRestriction();
			endXSSimpleType();			
		}

		
		/**
		 * mapNumeric(). SQLNumeric/DecimalType.
		 */				
		private void mapNumeric() throws SAXException {	
			
			String scale, precision;
			boolean useScale = true;
			precision = Integer.toString(_precision);
			scale = Integer.toString(_scale);
			
			// An out-of-range scale is dropped. With precision 5 and scale 7 only totalDigits 5
			// and a precision-only annotation are written; with precision 10 and scale 2 both
			// totalDigits 10 and fractionDigits 2 appear.
			if (_scale < 0 || _scale > _precision)
				useScale = false;
			
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
    	    startXSSimpleType(attribs);    		
    	    
			if (useScale)
				serializeAnnotation(new String[]{"precision",precision,"scale",scale});
			else
				serializeAnnotation(new String[]{"precision",precision});

			attribs.addAttribute("", "base", "base", "", "xsd:decimal");
			startXSRestriction(attribs);
			
    	    attribs.clear();
    	    attribs.addAttribute("", "value", "value", "", precision);
    	    handler.startElement("http://www.w3.org/2001/XMLSchema", "totalDigits", "xsd:totalDigits", attribs);
			handler.endElement("http://www.w3.org/2001/XMLSchema", "totalDigits", "xsd:totalDigits");
    	    
			if (useScale) {
				attribs.clear();
				attribs.addAttribute("", "value", "value", "", scale);
				handler.startElement("http://www.w3.org/2001/XMLSchema", "fractionDigits", "xsd:fractionDigits", attribs);
				handler.endElement("http://www.w3.org/2001/XMLSchema", "fractionDigits", "xsd:fractionDigits");
			}
			endXSRestriction();
			endXSSimpleType();		
		}
		

		/**
		 * mapInteger(). SQLSmallInt/TinyInt/BigInt/Integer.
		 */				
		private void mapInteger() throws SAXException {
			
			String minlit, maxlit, typelit;
			typelit = minlit = maxlit = null;
			
			// Each integer code maps to the XML Schema built-in of the same width, with the Java
			// bounds as facets; TINYINT, for example, gives xsd:byte from -128 to 127.
			// mapSQLDataType2XMLSchema sends only these four codes here.
			switch (_type) {
				
				case Types.TINYINT:
				typelit = "xsd:byte";							
				minlit = Byte.toString(Byte.MIN_VALUE);
				maxlit = Byte.toString(Byte.MAX_VALUE);
				break;
					
				case Types.SMALLINT:
				typelit = "xsd:short";				
				minlit = Short.toString(Short.MIN_VALUE);
				maxlit = Short.toString(Short.MAX_VALUE);
				break;
					
				case Types.INTEGER:
				typelit = "xsd:int";
				minlit = Integer.toString(Integer.MIN_VALUE);
				maxlit = Integer.toString(Integer.MAX_VALUE);
				break;
					
				case Types.BIGINT:
				typelit = "xsd:long";				
				minlit = Long.toString(Long.MIN_VALUE);
				maxlit = Long.toString(Long.MAX_VALUE);
			}
			
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
    	    startXSSimpleType(attribs);    		
    	    
			// An empty array makes the annotation carry only the kind and name attributes.
			serializeAnnotation(new String[0]);
			
			attribs.addAttribute("", "base", "base", "", typelit);
			startXSRestriction(attribs);			
			
			attribs.clear();
			attribs.addAttribute("", "value", "value", "", maxlit);
			handler.startElement("http://www.w3.org/2001/XMLSchema", "maxInclusive", "xsd:maxInclusive", attribs);
			handler.endElement("http://www.w3.org/2001/XMLSchema", "maxInclusive", "xsd:maxInclusive");			
			
			attribs.clear();
			attribs.addAttribute("", "value", "value", "", minlit);
			handler.startElement("http://www.w3.org/2001/XMLSchema", "minInclusive", "xsd:minInclusive", attribs);
			handler.endElement("http://www.w3.org/2001/XMLSchema", "minInclusive", "xsd:minInclusive");						
				
			endXSRestriction();
			endXSSimpleType();																			
		}

		
		/**
		 * mapXSInteger(). Xquery integer type mapping.
		 */				
		private void mapXSInteger() throws SAXException {
			
			// Restricts xsd:integer with no facets, so the type stays unbounded.
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
    	    startXSSimpleType(attribs);    		
    	    
			serializeAnnotation(new String[0]);
			attribs.addAttribute("", "base", "base", "", "xsd:integer");
			startXSRestriction(attribs);
			endXSRestriction();
			endXSSimpleType();																			
		}		
		
		
		/**
		 * mapFloat(). Float|Double|Real. 
		 */				
		private void mapFloat() throws SAXException, XQueryException {
			
			String t = null;
			
			// FLOAT and DOUBLE both become xsd:double and REAL becomes xsd:float; the else branch
			// rejects a call with any other code.
			if (_type == Types.DOUBLE || _type == Types.FLOAT) {
				t = "xsd:double";
			} else if (_type == Types.REAL) {
				t = "xsd:float";
			} else {
				throw new XQueryException ("EX0006", ExtractorMessage.Messages);												
			}			
			
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
    	    startXSSimpleType(attribs);    		
    	    
			serializeAnnotation(new String[0]);

    	    attribs.clear();
    	    attribs.addAttribute("", "base", "base", "", t);
    	    startXSRestriction(attribs);
    	    endXSRestriction();
    	    endXSSimpleType();						
		}
		

		
		/**
		 * mapBoolean()
		 */				
		private void mapBoolean() throws SAXException {
			
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
    	    startXSSimpleType(attribs);    		
    	    
			serializeAnnotation(new String[0]);
			
			attribs.clear();
			attribs.addAttribute("", "base", "base", "", "xsd:boolean");
			startXSRestriction(attribs);
			endXSRestriction();
			endXSSimpleType();					
		}		
		
		
		/**
		 * mapDate().
		 */				
		private void mapDate() throws SAXException { 	
			
			// The pattern allows only a four-digit year with a two-digit month and day, with no
			// time zone suffix.
			String pattern = "[0-9]{4}-[0-9]{2}-[0-9]{2}";
			
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
    	    startXSSimpleType(attribs);    		
    	    
			serializeAnnotation(new String[0]);
			
			attribs.addAttribute("", "base", "base", "", "xsd:date");
			startXSRestriction(attribs);
			
			attribs.clear();
			attribs.addAttribute("", "value", "value", "", pattern);
			startXSPattern(attribs);			
			endXSPattern();			
			
			endXSRestriction();
			endXSSimpleType();								
		}
		
		/**
		 * mapTime()
		 */				
		private void mapTime() throws SAXException { 	
			
			// With a positive precision p, a fractional part of exactly p digits is required, so p
			// of 3 makes the pattern end in .[0-9]{3}; with 0 the pattern has no fractional part.
			int slit = calcTimePrecision(_displaySize);			
			
			String pattern = "[0-9]{2}:[0-9]{2}:[0-9]{2}";
			if (slit > 0)
				pattern += ".[0-9]{"+ slit + "}"; 
											
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
    	    startXSSimpleType(attribs);    		
    	    
			serializeAnnotation(new String[0]);
			
			attribs.addAttribute("", "base", "base", "", "xsd:time");
			startXSRestriction(attribs);
			
			attribs.clear();
			attribs.addAttribute("", "value", "value", "", pattern);
			startXSPattern(attribs);			
			endXSPattern();					
			
			endXSRestriction();
			endXSSimpleType();								
		}
		
		/**
		 * mapTimestamp()
		 */				
		private void mapTimestamp() throws SAXException { 	
			
			int slit = calcTimePrecision(_displaySize);			
			
			// Uses the same fractional rule as mapTime, appended after the seconds of a date and a
			// time joined by T.
			String pattern = "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}";

			if (slit > 0)
				pattern += ".[0-9]{"+ slit + "}"; 
									
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);
    	    startXSSimpleType(attribs);    		
    	    
			serializeAnnotation(new String[0]);
			
			attribs.addAttribute("", "base", "base", "", "xsd:dateTime");
			startXSRestriction(attribs);
			
			attribs.clear();
			attribs.addAttribute("", "value", "value", "", pattern);
			startXSPattern(attribs);			
			endXSPattern();			
			
			endXSRestriction();
			endXSSimpleType();								
		}
		
		
		/**
		 * mapXmlType().
		 */				
		private void mapXmlType() throws SAXException {
			
			// Code 4000 gets a complexType extending xsd:anyType instead of a simpleType, so its
			// column elements may hold any content.
			attribs.clear();			
			if (_xmlColumnTypeName != null)
				attribs.addAttribute("", "name", "name", "", _xmlColumnTypeName);			
    	    startXSComplexType(attribs);    		
    	    
    	    serializeAnnotation(new String[0]);
    	    
    	    attribs.clear();    	    
    	    handler.startElement("http://www.w3.org/2001/XMLSchema", "complexContent", "xsd:complexContent", attribs);
    	    
    	    attribs.clear();
    	    attribs.addAttribute("", "base", "base", "", "xsd:anyType");
    	    handler.startElement("http://www.w3.org/2001/XMLSchema", "extension", "xsd:extension", attribs);
    	    handler.endElement("http://www.w3.org/2001/XMLSchema", "extension", "xsd:extension");
    	    
    	    handler.endElement("http://www.w3.org/2001/XMLSchema", "complexContent", "xsd:complexContent");
    	    
    	    endXSComplexType();    		
		}
		
		/**
		 * serializeAnnotation(). Writes the sqlxml type annotation; attributes are name/value pairs.
		 */
		private void serializeAnnotation(String[] attributes) throws SAXException {
			
			// Writes nothing when annotations are off but still clears attribs, so callers can
			// count on an empty buffer either way.
			if (_useAnnotation) {
				
				int size = attributes.length; 
				// Attributes come as name and value pairs; {"precision","10","scale","2"} adds
				// precision="10" and scale="2" after kind and name.
				assert (size % 2 == 0);
				
				attribs.clear();
				startXSAnnotation(attribs);
				startXSAppInfo(attribs);
				attribs.addAttribute("", "kind", "kind", "", "PREDEFINDED");
				attribs.addAttribute("", "name", "name", "", _typeAnnotationName);
				
				for (int i = 0; i < size; i += 2){
					
					String attributeName = attributes[i];
					String attributeValue = attributes[i+1];					 
					attribs.addAttribute("", attributeName, attributeName, "", attributeValue);		
				}
				startSQLXMLSqlType(attribs);								
				endSQLXMLSqlType();
				endXSAppInfo();
				endXSAnnotation();  
			}
			attribs.clear();
		}
		
		/*
		 * Get XML type name (mapped)
		 */
		public String getName() {			
			// Returns the name fixed at construction; it stays the same even if the type is
			// emitted later.
			return _xmlColumnTypeName;			
		}
    }
    
    /**
	 * This method is from XMLReader interface. The function never called by the class.
	 */
	public boolean getFeature(java.lang.String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		// Reports every feature as off.
		return false;
	}
	
	/**
	 * This method is from XMLReader interface. The function never called by the class.
	 */
	public void setFeature(java.lang.String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
	}

	/**
	 * This method is from XMLReader interface. The function never called by the class. Access
	 * to the properties of XML Schema parse tree. Not applicable.
	 */
	public Object getProperty(java.lang.String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		// No properties are supported, so every lookup gets null.
		return null;
	}
	
	/**
	 * This method is from XMLReader interface. The function never called by the class. Access
	 * to the properties of XML Schema parse tree. Not applicable.
	 */
	public void setProperty(java.lang.String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
	}

	/**
	 * This method is from XMLReader interface. The function never called by the class. Access
	 * to the behavior of XML Schema parse tree. Not applicable.
	 */
	public void setEntityResolver(EntityResolver resolver) {
	}

	/**
	 * This method is from XMLReader interface. The function never called by the class.
	 */
	public EntityResolver getEntityResolver() {
		return null;
	}

	/**
	 * This method is from XMLReader interface. The function never called by the class.
	 */
	public void setDTDHandler(DTDHandler handler) {
	}

	/**
	 * This method is from XMLReader interface. The function never called by the class.
	 */
	public DTDHandler getDTDHandler() {
		return null;
	}

	/**
	 * This method is from XMLReader interface. The function never called by the class.
	 */
	public ContentHandler getContentHandler() {
		// Returns null regardless of the handler set through setContentHandler.
		return null;
	}

	/**
	 * This method is from XMLReader interface. The function never called by the class. Access
	 * to the behavior of XML Schema parse tree. Not applicable.
	 */
	public void setErrorHandler(ErrorHandler handler) {
	}
	
	/**
	 * This method is from XMLReader interface. The function never called by the class.
	 */
	public ErrorHandler getErrorHandler() {
		return null;
	}
	
	/**
	 * This method is from XMLReader interface.
	 */
	public void parse(java.lang.String systemId) throws IOException, SAXException {
		// The systemId is not used, since the schema comes from _metadata.
		parse((InputSource)null);
	}
	
	/**
	 * This method is from XMLReader interface.
	 */
	public void parse(InputSource input) throws IOException, SAXException {
      	// XQueryException is wrapped because XMLReader.parse may throw only IOException and
      	// SAXException; generate() does the reverse, wrapping SAXException into XQueryException
      	// for the other entry points.
      	try {
      		generate();      		
      	} catch (XQueryException e) {
      		throw new SAXException (e);
      	}
	}

	/**
	 * This method is from XMLReader interface.
	 */
	public void setContentHandler(ContentHandler handler) {
		// Sets the shared handler that the next parse() uses; generateSAX and writeXML replace it
		// with their own.
		this.handler = handler;
	}	    

}

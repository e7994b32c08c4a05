/*
 * Resolves the relational tables and configured SQL functions named in an XQuery static context
 * into metadata, builds XML schemas for them and gives their XQuery types back to the static
 * context. syncStaticContext first walks the static context's input functions: collection URIs and
 * "ellefen-sql" names are split into source, catalog, schema and object parts, checked, and looked
 * up through the adapter configuration and JDBC DatabaseMetaData. Those lookups fill the shared
 * caches (_catalogs, _collectionURIs, _functions, the row-type and table-type maps and
 * _nameSpaces) and set _needSchemaRefresh. generateSchema then reloads one schema per target
 * namespace, and addTypes2StaticContext reads element declarations from those schemas to register
 * collection and table-function types. Each JDBC metadata call goes through a wrapper that can
 * switch the connection catalog and restore it afterwards, and the public lookup methods read the
 * caches under the object's lock.
 */
package com.qualabex.xquery.extractor.metadata;

import com.qualabex.xml.schema.Schema;
import com.qualabex.xml.schema.SchemaElementDeclaration;
import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.CatalogConfig;
import com.qualabex.xquery.config.ColumnConfig;
import com.qualabex.xquery.config.ConfigFilter;
import com.qualabex.xquery.config.FunctionConfig;
import com.qualabex.xquery.config.SchemaConfig;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.config.TableConfig;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.metadata.CollectionMetaData;
import com.qualabex.xquery.metadata.DocumentMetaData;
import com.qualabex.xquery.metadata.EmptyResultSet;
import com.qualabex.xquery.metadata.XQueryMetaData;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxonica.schema.ElementDecl;
import com.qualabex.xquery.saxonica.schema.PreparedSchema;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.LogTimer;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Implements XQueryMetaData for one extractor session; the caches it keeps let a collection URI or
 * function name be resolved once and then reused by later syncStaticContext calls and by the
 * public lookup methods.
 */
public class ExtractorMetaData implements XQueryMetaData
{
    /**
     * Constructor. Gets the Connection, DatabaseMetaData, Catalog and Schema.
     *
     * @param connection Connection
     * @throws XQueryException
     */
    public ExtractorMetaData(ExtractorSession session, Connection connection, SchemaManager schemaManager) throws XQueryException
    {
        // These are assertions, so they are checked only when assertions are enabled; connection
        // is not checked, though it is used below when catalogs are supported and no default
        // catalog option is set.
        assert session != null;
        assert schemaManager != null;

        _session = session;
        // The adapter configuration is the source of catalog, schema, table, column and function
        // aliases, exclusions, target namespaces and the SQL/XML options read at the end of the
        // constructor.
        _configuration = session.configFile;
        _connection = connection;
        _schemaManager = schemaManager;
        _collectionURIs = new HashMap();
        // Key is a table's XML row type name and value its TableCollectionMetaData;
        // getCollectionByRowTypeName and getSchemaByRowTypeName read this map.
        _collectionRowTypes = new HashMap(); // rowtype->collectionmetadata

        // Table types also point to the collection metadata
        _collectionTableTypes = new HashMap();
        _catalogs = new HashMap();
        _nameSpaces = new HashMap();
        _functions = new HashMap();
        _sqlXmlTypes = new HashMap();
        _typeMapper = session.typeMapper;

        // Collection ids start at 1 and are incremented once for each new TableCollectionMetaData
        // created in lookupTables, so every table known to this object gets its own id.
        _collectionID = 1;
        _databaseMetaData = session.jdbcMetaData;

        try
        {
            // The current catalog stays null when the SQL profile says catalogs are unsupported;
            // otherwise the configured default catalog option takes precedence over the catalog
            // the connection reports.
            _currentCatalog = null;
            if (supportsCatalog()) {

                OptionDecl catalogOption = _configuration.getOption(StaticContext.OPTION_SQL_DEFAULT_CATALOG);
                if (catalogOption != null) {
                    _currentCatalog = (String)catalogOption.getTypedValue();
                } else {
                    _currentCatalog = connection.getCatalog();
                }
            }

            // Same rule for the schema: null without schema support, else the configured default
            // schema option, else the user name reported by DatabaseMetaData.getUserName.
            _currentSchema = null;
            if (supportsSchema()) {
                OptionDecl schemaOption = _configuration.getOption(StaticContext.OPTION_SQL_DEFAULT_SCHEMA);
                if (schemaOption != null) {
                    _currentSchema = (String)schemaOption.getTypedValue();
                } else {
                    _currentSchema = _databaseMetaData.getUserName();
                }
            }
        }
        catch (SQLException ex)
        {
			// Any SQLException while reading these defaults is wrapped as EX6020 carrying the
			// driver message and the original exception as cause.
			throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
        }

        // The mapping receives this object so it can read the collected metadata when writing
        // schemas; elements are qualified and nil is not used.
        _sqlXmlMapping = new SQLXMLMapping(this);
        _sqlXmlMapping.setElementFormDefault(ELEMENTFORMDEFAULT_QUALIFIED);
        _sqlXmlMapping.setUseNil(false);

        // Both setters also push their value into _sqlXmlMapping, so they must run after the
        // mapping is created above; an identifier mapping string other than none, partial or full
        // makes the constructor fail with EX6021.
        setOptionMapSQL2Forest(_configuration.getSQLXMLForrestMap());
        setOptionIdentifierMapping(_configuration.getSQLXMLIdentifierMap());

        // The factory is told about the configuration only after the mapping options are set, so
        // it sees the final option values of this object.
        _session.factory.postConnectConfigurationChange(this, _session.configFile);

        // register the xmlquery function
		_functions.put("xmlquery",
			lookupFunction(null, null, "xmlquery"));
    }

    /**
     * Adds the collections from the resolvable URIs to the hash table.
     * Add the types from the collection, using the alias to the static context.
     *
     * @param staticContext StaticContext - contains the resolvable URIs
     * @param ignoreUnknown boolean - true if unknown objects should be ignored
     * @throws XQueryException
     */
    @Override
    public synchronized void syncStaticContext(StaticContext staticContext, boolean ignoreUnknown) throws XQueryException
    {
        // Collections and functions must be resolved and the schemas regenerated before
        // addTypes2StaticContext runs, because that step looks up element declarations in the
        // regenerated schemas.
        LogTimer.start("Extractor loading metadata");
        getCollectionsFromStaticContext(staticContext, ignoreUnknown);
        addTypes2StaticContext(staticContext, ignoreUnknown);
        LogTimer.stop();
    }

	/**
	 * Gets all collection names from static context.
     *
     * @param staticContext StaticContext
     * @param ignoreUnknown boolean - true if unknown objects should be ignored
	 * @throws XQueryException
	 */
	private void getCollectionsFromStaticContext(StaticContext staticContext, boolean ignoreUnknown) throws XQueryException
	{
		// Get and loop through external (predefined) functions
        for (Iterator inputFunctions = staticContext.getInputFunctions(); inputFunctions.hasNext(); ) {

		    // The static context's input functions are the function calls found in the query; each
		    // is cast to FunctionCall and examined once per sync.
		    FunctionCall inputFunction = (FunctionCall)inputFunctions.next();

            // The name is only used for the "ellefen-sql" prefix test; collection calls are
            // recognised by their built-in function id instead.
            QName funcName = inputFunction.getName();
			// Only collection calls that refer to the database, and built-in 50029, are resolved
			// as tables. Other calls are resolved as SQL functions only if their prefix is
			// "ellefen-sql".
			if ((inputFunction.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION
				 && inputFunction.isDatabaseCollection())
				|| inputFunction.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT )
			{
				// get arguments
				ExpressionList arguments = inputFunction.getArguments();

				assert arguments != null : "Collection parameter is null";

				// get first argument
				Expression expression = arguments.get(0);
				// The first argument is cast to Literal below, so a collection URI must be a
				// string literal; any other expression fails with a ClassCastException.
				assert expression != null : "Collection parameter is null";

                // try and add collection to _collectionUris hash map
                String collectionURI = ((Literal)expression).getCharacters();

                // If the collection is not yet added to the collectionURI map, try to validate it
				if (!_collectionURIs.containsKey(collectionURI)) {

					// Try to decompose the collectionURI into 4 parts
					StringBuffer[] steps = DecomposeCollectionURI(collectionURI, ignoreUnknown);

					// A null result only comes from DecomposeCollectionURI when ignoreUnknown is
					// set and the name has more dot-separated parts than a database without schema
					// support allows.
					if (steps == null) {
						return; // ignoreUnknown flag has been set
					}

					// The parts are filled from right to left: index 0 is the table, 1 the schema,
					// 2 the catalog and 3 the source name; unused parts are null. For "src:c.s.t"
					// this gives t, s, c and src.
					String ta = steps[0] == null ? null : steps[0].toString();
					String sn = steps[1] == null ? null : steps[1].toString();
					String cn = steps[2] == null ? null : steps[2].toString();
					String dn = steps[3] == null ? null : steps[3].toString();

					// Validate catalog, schema, and server names
					if (isValidURL(collectionURI, dn, cn, sn, ignoreUnknown))
						_collectionURIs.put(collectionURI, lookupTables(collectionURI, cn, sn, ta, ignoreUnknown));
					else // invalid collection URI
						_collectionURIs.put(collectionURI, null);
				// The collection is already known to be invalid
				} else if (_collectionURIs.containsKey(collectionURI)
						&& _collectionURIs.get(collectionURI) == null
						&& !ignoreUnknown) {
					// A URI that was resolved earlier as invalid is stored with a null value; it
					// raises EX6005 again on later syncs unless ignoreUnknown is set, while a URI
					// that was resolved as valid is skipped.
					throw new XQueryException("EX6005", ExtractorMessage.Messages, collectionURI);
				}
			} else if (funcName.getPrefix() != null
				    && funcName.getPrefix().equals("ellefen-sql")) {
				// Functions are cached under the local part of the QName, which is decomposed with
				// the same source:catalog.schema.name rules as a collection URI.
				String localPart = funcName.getLocalPart();
				if (!_functions.containsKey(localPart)) {
					// Try to decompose the function name into 4 parts
					StringBuffer[] steps = DecomposeCollectionURI(localPart, ignoreUnknown);

					if (steps == null) {
						return; // ignoreUnknown flag has been set
					}

					String fa = steps[0] == null ? null : steps[0].toString();
					String sn = steps[1] == null ? null : steps[1].toString();
					String cn = steps[2] == null ? null : steps[2].toString();
					String dn = steps[3] == null ? null : steps[3].toString();

					// Validate catalog, schema, and server names
					if (isValidURL(localPart, dn, cn, sn, ignoreUnknown)) {
						// When database type 2 finds no function for catalog, schema and name, the
						// lookup is retried one level up: for "a.b.f" the first call is
						// lookupFunction("a", "b", "f") and the retry lookupFunction(null, "a",
						// "b.f").
						List fl = lookupFunction(cn, sn, fa);
						if (_session.databaseType == 2 && (fl == null || fl.size() == 0) && sn != null && fa != null) {
							fl = lookupFunction(null, cn, sn + "." + fa);
						}
						// The stored list may be empty when no configured function matched; only
						// names that fail isValidURL are stored as null.
						_functions.put(localPart, fl);
					} else { // invalid function name
						_functions.put(localPart, null);
					}
				// The function is already known to be invalid
				} else if (_functions.containsKey(localPart)) {
					// A function known to be invalid raises EX6005 again unless ignoreUnknown is
					// set; one known to be valid needs no further work.
					if (_functions.get(localPart) == null && !ignoreUnknown)
						throw new XQueryException("EX6005", ExtractorMessage.Messages, localPart);
				}
			}
		}

		// generateSchema does work only when a lookup above created new metadata and set
		// _needSchemaRefresh, so a sync that finds everything cached does not reload schemas.
		generateSchema();
	}

	/**
	 * Returns true when the parts fit this database and source; with ignoreUnknown set a mismatch
	 * returns false, otherwise it throws EX6005 for an unsupported catalog or schema part and
	 * EX6012 for a foreign source name.
	 */
	private boolean isValidURL(String url, String dn, String cn, String sn, boolean ignoreUnknown) throws XQueryException
	{
		// Validate catalog, schema, and server names
        // Reject a catalog if the database does not support catalogs
        if (!supportsCatalog() && cn!=null)
        {
            if (ignoreUnknown) {
				return false;
            } else {
                throw new XQueryException("EX6005", ExtractorMessage.Messages, new Object[]{ url });
            }
        }

        // Reject a schema if the database does not support schemas
        if (!supportsSchema() && sn!=null)
        {
            if (ignoreUnknown) {
				return false;
            } else {
                throw new XQueryException("EX6005", ExtractorMessage.Messages, new Object[]{ url });
            }
        }

		// Validate server or data source name
		if (dn != null && !dn.equals(_session.name) && !dn.equals("*")) {
			// The source part is accepted when it equals the session name or is "*", so "*:t"
			// names a table in whatever source this session is.
			if (ignoreUnknown) {
				return false;
			} else {
				throw new XQueryException("EX6012", ExtractorMessage.Messages, new Object[]{url, dn});
			}
		}

		return true;
	}

	/**
	 * Breaks the collectionURI into 4 parts: {SourceName:} {CatalogName.} {SchemaName.} {TableName}.
	 *
	 * @param collectionURI String - collection URI
	 * @param ignoreError boolean - flag to ignore this collection URI.
	 */
	private StringBuffer[] DecomposeCollectionURI(String collectionURI, boolean ignoreError) throws XQueryException
	{
		// Table name, schema name, catalog name and source name
		StringBuffer[] steps = new StringBuffer[4];
		// stepCursor is the index of the part being filled; only steps[0] exists up front and the
		// other parts are created when their separator is met, so parts never named stay null.
		int stepCursor = 0;
        steps[0] = new StringBuffer();

		// The URI is scanned from the end, so the last name is always the table and each separator
		// moves the cursor one part to the left.
		int length = collectionURI.length();

        // escape character cannot be the only character
        if (length == 1 && collectionURI.charAt(0)=='\\') {
            // A single backslash has nothing to escape, so it is rejected with EX6004 and a blank
            // as the offending character.
            throw new XQueryException("EX6004", ExtractorMessage.Messages, new String[] {collectionURI, String.valueOf(' ') });
        }

        // expect an escaped escape character as last letter
        if (length > 1 && collectionURI.charAt(length - 1) == '\\') {
            // The trailing backslash run must have even length, or the last backslash would escape
            // nothing: a name ending in two backslashes is one escaped backslash and passes, one
            // ending in three fails.
            int ecc = 0;
            for (int eci = length - 1; eci >= 0 && collectionURI.charAt(eci) == '\\'; eci--) {
                ecc++;
            }
            if (ecc % 2 != 0) {
                throw new XQueryException("EX6004", ExtractorMessage.Messages, new String[] {collectionURI, String.valueOf(' ') });
            }
        }

        for (int i = collectionURI.length() - 1; i >= 0; i--) {

			char c = collectionURI.charAt(i);

            // check for escaped character
            if (i > 0 && collectionURI.charAt(i - 1) == '\\') {
                // Counts the backslashes directly before c; an odd count means c is escaped. For
                // "a\.b" the dot has one backslash before it, so ".b" is kept in the table name,
                // i-- skips the backslash, and the result is the single table "a.b".
                int ecc = 0;
                for (int eci = i - 1; eci >= 0 && collectionURI.charAt(eci) == '\\'; eci--) {
                    ecc++;
                }
                if (ecc % 2 != 0) {
                    switch (c) {
                        case '.':
                        case ':':
                        case '\\':
                            steps[stepCursor].insert(0, c);
                            i--;
                            continue;
                        default:
                            // Only '.', ':' and the backslash itself may be escaped; any other
                            // escaped character is rejected with EX6004 naming that character.
                            throw new XQueryException("EX6004", ExtractorMessage.Messages, new String[] {collectionURI, String.valueOf(c)} );
                    }
                }
            }

			switch (c) {
			case '.':
				// A '.' separates table, schema and catalog names.
				// Without schema support the name before the table is the catalog.
				if (!supportsSchema() ) {
					// Without schema support the first dot moves the cursor from 0 here and to 2
					// below, so "c.t" gives catalog c and table t; a second dot finds the cursor
					// at 2 and fails, or returns null when ignoreError is set.
					if (stepCursor == 0) {
						stepCursor++;
					}

                    if (stepCursor >= 2) {
			            if (ignoreError && stepCursor == 2) return null;
                        throw new XQueryException("EX6003", ExtractorMessage.Messages, collectionURI);
                    }
				} else if (stepCursor >= 2) {
					// With schema support two dots are allowed, as in "c.s.t"; a third dot finds
					// the cursor at 2 and raises EX6003.
					throw new XQueryException("EX6003", ExtractorMessage.Messages, collectionURI);
				}
				// The new part gets a fresh buffer so the characters read next, which lie further
				// left, are inserted at its front.
				stepCursor++;
                steps[stepCursor] = new StringBuffer();
				break;
			case ':':
				// server name seperator
				if (stepCursor >= 3) {
					throw new XQueryException("EX6003", ExtractorMessage.Messages, collectionURI);
				}
				// A colon jumps straight to the source part from any position, so "src:t" gives
				// source src and table t with schema and catalog null; a second colon raises
				// EX6003.
				stepCursor = 3;
                steps[3] = new StringBuffer();
				break;
			default:
				// part of the current name
				steps[stepCursor].insert(0, c);
				break;
			}
		}

		// Parts after the scan are in reading order within each buffer because every character was
		// inserted at index 0 while walking backwards.
		return steps;
	}

    /**
     * Returns a flag indicating whether this database supports catalogs.
     *
     * @return true if this database supports catalogs
     * @throws XQueryException
     */
    private boolean supportsCatalog() throws XQueryException
    {
        // The flag is read from the SQL profile on each call; isValidURL, DecomposeCollectionURI
        // and every metadata wrapper depend on it.
        return _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_CATALOG);
    }

    /**
     * Returns a flag indicating whether this database supports schemas.
     *
     * @return true if this database supports schemas
     * @throws XQueryException
     */
    private boolean supportsSchema() throws XQueryException
    {
        // When this is false, schema parts in URIs are rejected and the metadata wrappers pass a
        // null schema to JDBC.
        return _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SUPPORTS_SCHEMA);
    }

    /**
     * Add the types of the collections from the static context and add
     * it to the hash map
     */
    private void addTypes2StaticContext(StaticContext context, boolean ignoreUnknown) throws XQueryException
    {
    	// This second walk over the same input functions relies on the maps filled by
    	// getCollectionsFromStaticContext and on the schemas built by generateSchema.
    	Iterator inputFunctions = context.getInputFunctions();
		while (inputFunctions.hasNext()) {
		    FunctionCall inputFunction = (FunctionCall)inputFunctions.next();

            QName funcName = inputFunction.getName();
			if ((inputFunction.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION
				 && inputFunction.isDatabaseCollection())
				|| inputFunction.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT) {

                // get the alias and search for collection
				ExpressionList arguments = inputFunction.getArguments();
				Literal literal = (Literal)arguments.get(0);
				String collectionURI = literal.getCharacters(); // from staticContext

				// get the result schema and add reference to type in schema
				Collection collections = getCollectionMetaData(collectionURI);
				// A URI with no stored list, such as one never resolved in the first walk, adds no
				// collection type.
				if (collections == null) continue;

				Iterator collectionIter = collections.iterator();
				ArrayList types = new ArrayList();
				while (collectionIter.hasNext())
				{
					TableCollectionMetaData tmd = (TableCollectionMetaData)collectionIter.next();

					Collection schemas = tmd.getSchemas();
					// Each table's metadata is expected to hold at least one schema; only the
					// first is used to find its element declaration.
					PreparedSchema schema = (PreparedSchema)schemas.iterator().next(); // get the 1 of the schemas
					// In forest mode a table becomes a sequence of a document whose root element
					// occurs zero or more times; otherwise it becomes a document with exactly one
					// root element.
					if(_bMapSqlToForest) {
						ElementDecl decl = Schema.getElementDecl(schema, tmd.getXMLName());
						// A missing declaration means the generated schema has no element for this
						// table's XML name; it raises EX6001 unless ignoreUnknown is set, in which
						// case the table is left out of the collection type.
						if (decl == null) {
                            if (ignoreUnknown) {
								continue;
                            } else {
                                throw new XQueryException("EX6001", ExtractorMessage.Messages, collectionURI);
                            }
						}
						XQType element = XQType.createElement(new SchemaElementDeclaration(decl));
						element.setOccurrence(Quantifier.ZERO_OR_MORE);
						XQType doc = XQType.createDocument(element);

						ArrayList docs = new ArrayList(1);
						docs.add(doc);
						XQType sequence = XQType.createSequence( docs);
						types.add(sequence);
					}
					else
					{
						ElementDecl decl = Schema.getElementDecl(schema, tmd.getXMLName());
						if (decl == null) {
                            if (ignoreUnknown) {
								continue;
                            } else {
                                throw new XQueryException("EX6001", ExtractorMessage.Messages, collectionURI);
                            }
						}
						XQType element = XQType.createElement(new SchemaElementDeclaration(decl));
						XQType doc = XQType.createDocument(element);

						types.add(doc);
					}
				}

				// An empty type list raises a bare XQueryException unless ignoreUnknown is set, in
				// which case the URI gets no collection type.
				if (types.size() == 0) {
					if (!ignoreUnknown) { throw new XQueryException();	}
					continue;
				}

				// Several tables in one collection, such as a "*" URI matching three tables, give
				// a union of their types with zero-or-more occurrence; a single table keeps its
				// own type.
				if (types.size() > 1) {
					XQType union = XQType.createUnionUnchecked(types, Quantifier.ZERO_OR_MORE);
					context.addCollection(collectionURI, union);
				} else {
					context.addCollection(collectionURI, (XQType)types.get(0));
				}
		    } else if (funcName.getPrefix() != null
				    && funcName.getPrefix().equals("ellefen-sql")) {
				// Function types are registered under the same local part that keys _functions;
				// only the first FunctionMetaData in the list is used.
				String localPart = funcName.getLocalPart();
				Collection fmdlist = getFunctionMetaData(localPart);
				if (fmdlist == null || fmdlist.size() == 0) continue;

				FunctionMetaData fmd = (FunctionMetaData)fmdlist.iterator().next();

				Collection schemas = fmd.getSchemas();
				PreparedSchema schema = null;
				schema = (PreparedSchema)schemas.iterator().next(); // get the 1 of the schemas
				// Built like a table type: forest mode gives a sequence of document with
				// zero-or-more root elements, otherwise a document with one root element,
				// registered as a table-function type.
				if(_bMapSqlToForest) {
					ElementDecl decl = Schema.getElementDecl(schema, fmd.getXMLName());
					if (decl == null) {
                        if (ignoreUnknown) {
							continue;
                        } else {
                            throw new XQueryException("EX6001", ExtractorMessage.Messages, localPart);
                        }
					}
					XQType element = XQType.createElement(new SchemaElementDeclaration(decl));
					element.setOccurrence(Quantifier.ZERO_OR_MORE);
					XQType doc = XQType.createDocument(element);

					ArrayList docs = new ArrayList(1);
					docs.add(doc);
					XQType sequence = XQType.createSequence(docs);
					context.addTableFunctionType(localPart, sequence);
				}
				else
				{
					ElementDecl decl = Schema.getElementDecl(schema, fmd.getXMLName());
					if (decl == null) {
                        if (ignoreUnknown) {
							continue;
                        } else {
                            throw new XQueryException("EX6001", ExtractorMessage.Messages, localPart);
                        }
					}
					XQType element = XQType.createElement(new SchemaElementDeclaration(decl));
					XQType doc = XQType.createDocument(element);
					context.addTableFunctionType(localPart, doc);
				}
			}
        }
    }

    /**
     *
     * @param ta tableName
     */
    private List lookupTables(String collectionURI, String ca, String sa, String ta, boolean ignoreUnknown) throws XQueryException
    {
		// Tables collects candidate rows in three stages: configured catalogs and schemas matched
		// by alias, then a direct database lookup when a catalog or schema part was given, then
		// the current catalog and schema when neither was.
		List tablesInCollection = new ArrayList();
		Tables tables = new Tables();

		// Try to find tables in configuration
		Iterator catalogs = _configuration.getChilderen();
		while (catalogs.hasNext())
		{
			CatalogConfig catalog = (CatalogConfig) catalogs.next();
			String catalogAlias = catalog.getAlias();
			String catalogName = catalog.getName();
			// A null catalog or schema part in the URI matches every configured entry; otherwise
			// the URI part must equal the configured alias, while the real name is what is sent to
			// the database.
			if (ca != null && !ca.equals(catalogAlias)) continue;

			Iterator schemas = catalog.getChilderen();
			while (schemas.hasNext())
			{
				SchemaConfig schema = (SchemaConfig) schemas.next();
				String schemaAlias = schema.getAlias();
				String schemaName = schema.getName();
				if (sa != null && !sa.equals(schemaAlias)) continue;

				// Try to get tables
				String tableName = null;
                TableConfig table = null;
				boolean allCollections = false;

				// A null or "*" table part lists every table of the schema through the "%"
				// pattern.
				if (ta != null && !ta.equals("*"))
				{
					// Get the tablename using the alias
                    table = (TableConfig)schema.getChildByName(ta);
					// A configured table found by its database name must have the same alias; if
					// the alias differs the URI named the table by its database name instead of
					// its alias and EX6009 is raised.
					if (table != null && !table.getName().equals(table.getAlias())) {
						throw new XQueryException("EX6009", ExtractorMessage.Messages, new String[] {collectionURI, table.getName(), table.getAlias(), });
					}

                    // An unconfigured table is looked up under the name given in the URI.
                    table = (TableConfig)schema.getChildByAlias(ta);
					if (table == null) {
						tableName = ta;
					} else {
						tableName = table.getName();
					}

					// A table excluded by the schema configuration ends the whole lookup, with an
					// empty list when ignoreUnknown is set or EX6001 otherwise.
					if (schema.isExluded(tableName)) // table is unknown
					{
						if (ignoreUnknown) {
							return tablesInCollection;
						} else {
							throw new XQueryException("EX6001",
													  ExtractorMessage.Messages,
													  collectionURI);
						}
					}
				} else { // all collections
					allCollections = true;
					tableName = "%";
				}

				// Get the tables
				ResultSet rs = getTables(catalogName,
                                         schemaName,
										 allCollections ? "%" : tableName);

				// The configured catalog, schema and table entries are stored with each row so the
				// second pass can take aliases and namespaces from them.
				try	{ tables.getTablesFromMetaDataResultSet(rs, catalog, schema, table); }
				catch (SQLException ex)	{
					_logger.log("Error during processing getTables result: table " + tableName);
					throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex); }
                finally
                {
                    try
                    {
                        if ( rs != null ) rs.close();
                    }
                    catch (Exception ex) {}
                }
			}
		}

		// Missed in configuration
		if (tables.count() == 0 && (ca != null || sa != null))
		{
			// Get the tables
			ResultSet rs = getTables(ca, sa, ta);

			try
            {
				// A true result means the database returned no rows or only excluded rows for this
				// qualified name.
				if (tables.getTablesFromMetaDataResultSet(rs))
				{
					if (!ignoreUnknown) {
						throw new XQueryException("EX6001",
												  ExtractorMessage.Messages,
												  collectionURI);
					} else {
						return tablesInCollection;
					}
				}
			}
            catch (SQLException ex)
            {
                throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
            }
            finally
            {
                try
                {
                if ( rs != null ) rs.close();
                }
                catch (Exception ex) {}
            }

		}

		// Fall back on the current catalog and schema
		if (tables.count() == 0 && ca == null && sa == null) {
			// Get the tables
			ResultSet rs = getTables(_currentCatalog,
									 _currentSchema,
									 ta);

			// Unqualified names not found in the configuration are searched in the current catalog
			// and schema chosen in the constructor.
			try { tables.getTablesFromMetaDataResultSet(rs); }
			catch (SQLException ex)
            {
                throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
            }
            finally
            {
                try
                {
                if ( rs != null ) rs.close();
                }
                catch (Exception ex) {}
            }
		}

		// The second pass turns each collected row into TableCollectionMetaData, reusing entries
		// that an earlier URI already created.
		int count = tables.count();
		for (int i = 0; i < count; i++) {
			String catalogName = tables.getCatalogName(i);
			String catalogAlias = catalogName;
			String schemaName = tables.getSchemaName(i);
			String schemaAlias = schemaName;
			String tableName = tables.getTableName(i);
			String tableAlias = tableName;
			String typeName = tables.getTableType(i);
			TableConfig		tableFilter = tables.getTableConfig(i);
			SchemaConfig	schemaFilter = tables.getSchemaConfig(i);
			CatalogConfig	catalogFilter = tables.getCatalogConfig(i);

			// Override tableAlias if there is a TableConfig object
			if (tableFilter != null) {
				// Aliases default to the database names and are replaced by configured aliases
				// when the row came from a configured entry.
				tableAlias = tableFilter.getAlias();
			}

			// Override schemaAlias if there is a SchemaConfig object
			if (schemaFilter != null) {
				schemaAlias = schemaFilter.getAlias();
			}

			// Override catalogAlias if there is a CatalogConfig object
			if (catalogFilter != null) {
				catalogAlias = catalogFilter.getAlias();
			}

			// Use empty names instead of null as map keys
			if (catalogName == null) catalogName = "";
			if (schemaName == null) schemaName = "";

			// Check if the table is already known
			TableCollectionMetaData table =
				getDatabaseTable(catalogName, schemaName, tableName);
			// Reuse keeps one metadata object per database table, so a table reached through
			// several URIs keeps one id, one XML name and one root element in its namespace.
			if (table == null) {
				// Create new entry ........

				table = new TableCollectionMetaData(this, tableName, tableAlias, _collectionID++, typeName);

                // Add catalog to metadata
                CatalogCollectionMetaData catalog = (CatalogCollectionMetaData)_catalogs.get(catalogName);
				// Catalog metadata is keyed by database catalog name; its alias comes from the row
				// that first created it.
				if (catalog == null) {
					catalog = new CatalogCollectionMetaData(catalogName, catalogAlias);
					_catalogs.put(catalogName, catalog);
				}
				table.setCatalogCollectionMetaData(catalog);

                // Add schema to catalog
                SchemaCollectionMetaData schema = (SchemaCollectionMetaData)catalog.getSchemaMapByName().get(schemaName);
                if (schema == null) {
					schema = new SchemaCollectionMetaData(schemaName, schemaAlias);
					if (schemaFilter != null) {
						schema.setElementFormDefault(_bMapElementFormDefault);
					}
                }
				catalog.addSchema(schema);
                table.setSchemaCollectionMetaData(schema);

				// The element name and the TableType and RowType names are derived from
				// table.getName() with the current identifier mapping; the type names also combine
				// source, catalog and schema names so equal table names in different schemas get
				// different types.
				table.setXMLName( SQLXMLMapping.mapSQLIdentifier2XMLName(
                    table.getName(),
                    _bMapIdentifierMapping) );
				table.setXMLTypeName(
                    SQLXMLMapping.mapMultiSQLName2XMLName(
                        "TableType",
                        _session.name,
                        catalog.getName(),
						schema.getName(),
                        table.getName(),
                        _bMapIdentifierMapping) );
				table.setXMLRowTypeName(
                    SQLXMLMapping.mapMultiSQLName2XMLName(
                        "RowType",
                        _session.name,
                        catalog.getName(),
						schema.getName(),
                        table.getName(),
                        _bMapIdentifierMapping) );

                // Add columns to table
                lookupTableDescription(table, tableFilter);

				// The target namespace comes from the most specific configured entry: table, then
				// schema, then catalog, then the configuration itself.
				String targetNamespace = null;
				if (tableFilter != null) {
					targetNamespace = tableFilter.getTargetNamespace();
				} else if (schemaFilter != null) {
					targetNamespace = schemaFilter.getTargetNamespace();
				} else if (catalogFilter != null) {
					targetNamespace = catalogFilter.getTargetNamespace();
				} else {
					targetNamespace = _configuration.getTargetNamespace();
				}

				// addRootElement raises EX6018 when two tables produce the same root element name
				// in one namespace.
				NameSpace namespace = getNameSpace(targetNamespace);
				namespace.addRootElement(table.getName());

				table.setNamespace(namespace);

				// Add table to schema
				schema.addTable(table);

				// Row types are kept in a separate map from the table types
				_collectionRowTypes.put(table.getXMLRowTypeName(), table);

                // The table type map refers to the collection metadata as well
				if (_bMapSqlToForest) {
					// In forest mode the table-type map is keyed by row type name, so
					// getCollectionByTypeName and getCollectionByRowTypeName use the same key.
					_collectionTableTypes.put(table.getXMLRowTypeName(), table);
				} else {
					_collectionTableTypes.put(table.getXMLTypeName(), table);
				}

                // New metadata means the schema for its namespace must be rebuilt before types are
                // read from it.
                _needSchemaRefresh = true;
			}

			// A table matched twice for one URI appears once in the returned list.
			if (!tablesInCollection.contains(table)) {
				tablesInCollection.add(table);
			}

		}

		// An empty result raises EX6001 unless ignoreUnknown is set, in which case the empty list
		// is cached and the URI counts as valid.
		if (!ignoreUnknown && tablesInCollection.size() == 0) {
            throw new XQueryException("EX6001", ExtractorMessage.Messages, collectionURI);
		}

		return tablesInCollection;
	}

    /**
     *
     * @param ca catalog alias
     * @param sa schema alias
     * @param fa function alias
     */
    private List lookupFunction(String ca, String sa, String fa) throws XQueryException
    {
		// Functions come only from the configuration, with no JDBC call; every configured function
		// whose alias matches is returned, so one name can yield several entries from different
		// schemas.
		List functionsWithName = new ArrayList();

		// Try to find function in configuration
		Iterator catalogs = _configuration.getChilderen();
		while (catalogs.hasNext())
		{
			CatalogConfig catalogConfig = (CatalogConfig)catalogs.next();
			String catalogAlias = catalogConfig.getAlias();
			String catalogName = catalogConfig.getName();
			// A null catalog or schema part matches all configured catalogs or schemas, as in the
			// constructor's lookup of "xmlquery".
			if (ca != null && !ca.equals(catalogAlias)) continue;

			Iterator schemas = catalogConfig.getChilderen();
			while (schemas.hasNext())
			{
				SchemaConfig schemaConfig = (SchemaConfig) schemas.next();
				String schemaAlias = schemaConfig.getAlias();
				String schemaName = schemaConfig.getName();
				if (sa != null && !sa.equals(schemaAlias)) continue;

				Iterator functions = schemaConfig.getChilderen();
				while (functions.hasNext())
				{
					ConfigFilter schemaChild = (ConfigFilter)functions.next();
					// Schema children can be other configuration entries such as tables; only
					// FunctionConfig entries are considered here.
					if (!(schemaChild instanceof FunctionConfig)) {
						continue;
					}
					FunctionConfig functionConfig = (FunctionConfig)schemaChild;
					String functionName = functionConfig.getName();
					String functionAlias = functionConfig.getAlias();

					if (fa != null && !fa.equals(functionAlias)) continue;

					// Use empty names instead of null as map keys
					if (catalogName == null) catalogName = "";
					if (schemaName == null) schemaName = "";

					// The lookup is by function alias within the database catalog and schema, so a
					// function resolved under several names keeps one metadata object.
					FunctionMetaData functionMetaData =
						getDatabaseFunction(catalogName, schemaName, functionAlias);
					if (functionMetaData == null /* not found */) {
						// Create new entry ........

						functionMetaData = new FunctionMetaData(this, functionName, functionAlias);

						CatalogCollectionMetaData catalogMetaData = (CatalogCollectionMetaData)_catalogs.get(catalogName);
						if (catalogMetaData == null) {
							catalogMetaData = new CatalogCollectionMetaData(catalogName, catalogAlias);
							_catalogs.put(catalogName, catalogMetaData);
						}
						functionMetaData.setCatalogCollectionMetaData(catalogMetaData);

						SchemaCollectionMetaData schemaMetaData =
							(SchemaCollectionMetaData)catalogMetaData.getSchemaMapByName().get(schemaName);
						if (schemaMetaData == null) {
							schemaMetaData = new SchemaCollectionMetaData(schemaName, schemaAlias);
							if (schemaConfig != null) {
								schemaMetaData.setElementFormDefault(_bMapElementFormDefault);
							}
						}
						catalogMetaData.addSchema(schemaMetaData);
						schemaMetaData.addFunction(functionMetaData);

						functionMetaData.setSchemaCollectionMetaData(schemaMetaData);

						String targetNamespace = null;
						if (functionConfig != null) {
							targetNamespace = functionConfig.getTargetNamespace();
						} else if (schemaConfig != null) {
							targetNamespace = schemaConfig.getTargetNamespace();
						} else if (catalogConfig != null) {
							targetNamespace = catalogConfig.getTargetNamespace();
						} else {
							targetNamespace = _configuration.getTargetNamespace();
						}
						NameSpace namespace = getNameSpace(targetNamespace);
						namespace.addRootElement(functionMetaData.getName());

						functionMetaData.setNamespace(namespace);
						// The column description must exist before the XML names below, because
						// lookupFunctionDescription sets the result set name they are built from.
						lookupFunctionDescription(functionMetaData, functionConfig);

						// The element name is the configured result table alias when there is one,
						// else the function name.
						String elementName = functionMetaData.getResultSetName();
						if (elementName == null) {
							elementName = functionMetaData.getName();
						}
						functionMetaData.setXMLName(SQLXMLMapping.mapSQLIdentifier2XMLName(
								elementName,
								_bMapIdentifierMapping) );
						functionMetaData.setXMLTypeName(
								SQLXMLMapping.mapMultiSQLName2XMLName(
										"TableType",
										_session.name,
										catalogMetaData.getName(),
										schemaMetaData.getName(),
										elementName,
										_bMapIdentifierMapping) );
						functionMetaData.setXMLRowTypeName(
								SQLXMLMapping.mapMultiSQLName2XMLName(
										"RowType",
										_session.name,
										catalogMetaData.getName(),
										schemaMetaData.getName(),
										elementName,
										_bMapIdentifierMapping) );
						// Like a new table, a new function requires its namespace schema to be
						// regenerated.
						_needSchemaRefresh = true;
					}
					functionsWithName.add(functionMetaData);
				}
			}
		}
		return functionsWithName;
	}

	/**
	 * Adds a column description to the table. Maps a JDBC type to its XML
	 * representation, unless the configuration gives a schema type.
	 */
	private void addTableColumn(
			TableCollectionMetaData	table,
			TableConfig				tableFilter,
			String					columnName,
			int						sqlType,
			String					sqlTypeName,
			int						columnSize,
			int						decimalDigits,
			int						nullable
			) throws XQueryException, SQLException {

			// The column alias defaults to the database column name; a column configuration may
			// set another alias, mark the column as key and give a schema type.
			String columnAlias = columnName;
			String columnXMLName = null;
			String columnSQLXMLType = null;

			boolean forceKey = false;

			if (tableFilter != null) {
				ColumnConfig columnFilter =
					(ColumnConfig)tableFilter.getChildByName(columnName);

				if (columnFilter != null) {
					forceKey = columnFilter.isPrimaryKey();
					columnAlias = columnFilter.getAlias();
					columnSQLXMLType = columnFilter.getSchemaType();
				}

				// An excluded column adds no attribute to the table.
				if (tableFilter.isExluded(columnName)) {
					// attribute is unknown
					return;
				}
			}

			columnXMLName = SQLXMLMapping.mapSQLIdentifier2XMLName(columnAlias, _bMapIdentifierMapping);

			Attribute attribute = new Attribute(columnName, columnXMLName);

			SQLXMLMapping.SQLXMLAttributeType sqlXmlType;
			// A configured schema type takes precedence and its JDBC type is derived from it;
			// otherwise the driver's type is used, and only columnNoNulls makes it non-nullable,
			// so columnNullableUnknown counts as nullable.
			if (columnSQLXMLType != null) {
				sqlXmlType   = _sqlXmlMapping.newType(columnSQLXMLType);
				attribute.setType(sqlXmlType.getJdbcType());
			} else {
                // Create special types prior to putting the types in attributes
				JdbcType jdbcType = new JdbcType(sqlType, sqlTypeName);
                jdbcType.setNullable((nullable == DatabaseMetaData.columnNoNulls) ? false : true);
                jdbcType.setSize(columnSize);
                jdbcType.setDigits(decimalDigits);
                _typeMapper.mapSpecialJdbcType(jdbcType);
				attribute.setType(jdbcType);
				sqlXmlType = _sqlXmlMapping.newType(jdbcType);
			}

			// SQL/XML types are shared by XML type name: the first instance registered is kept,
			// and later columns with an equal name point at that same object.
			if (_sqlXmlTypes.containsKey(sqlXmlType.getName())) {
				sqlXmlType = (SQLXMLMapping.SQLXMLAttributeType)_sqlXmlTypes.get(sqlXmlType.getName());
			} else {
				_sqlXmlTypes.put(sqlXmlType.getName(), sqlXmlType);
			}
			attribute.setSQLXMLType(sqlXmlType);

			// add column to table
			table.appendAttribute(attribute);

			// Key columns set in the configuration are added here; lookupTableDescription then
			// skips key discovery from the database.
			if (forceKey) {
            	// add key to table
				table.addKey(attribute);
			}
	}

	/**
	 * Get the columns description and adds them to the table.
	 * Returns true if getColumns returned at least one column.
	 */
	private boolean lookupTableDescriptionByGetColumns(TableCollectionMetaData table, TableConfig tableFilter) throws XQueryException
	{
		// The result is false when getColumns returned no rows, which lets lookupTableDescription
		// fall back on a query.
		ResultSet rs = null;
        boolean getColumnsIsEmpty = true;
		try {
			rs = getColumns(table.getCatalogName(), table.getSchemaName(), table.getTableName(), "%");

			while (rs.next()) {
                getColumnsIsEmpty = false;

				// TABLE_CAT(String)
				// TABLE_SCHEM(String)
				// TABLE_NAME(String)
				// COLUMN_NAME(String)
				// DATA_TYPE(short)
				// TYPE_NAME(String)
				// COLUMN_SIZE(int)
				// BUFFER_LENGTH( Not used.)
				// DECIMAL_DIGITS(int)
				// NUM_PREC_RADIX(int)
				// NULLABLE(int)
				// REMARKS(String)
				// COLUMN_DEF(String)
				// SQL_DATA_TYPE (Not used.)
				// SQL_DATETIME_SUB(Not used.)
				// CHAR_OCTET_LENGTH(int)
				// ORDINAL_POSITION(int)
				// IS_NULLABLE(String)
				//
				String columnName = rs.getString(4);
				// Indexes follow the JDBC getColumns layout: 4 COLUMN_NAME, 5 DATA_TYPE, 6
				// TYPE_NAME, 7 COLUMN_SIZE, 9 DECIMAL_DIGITS, 11 NULLABLE.
				int sqlType = rs.getInt(5);
				String sqlTypeName = rs.getString(6);
				int columnSize = rs.getInt(7);
				int decimalDigits = rs.getInt(9);
				int nullable = rs.getInt(11);

				try {
					// A SQLException from a single column becomes EX6019 naming the table and the
					// column, unlike EX6020 for errors while reading the result set.
					addTableColumn(table, tableFilter,
							columnName, sqlType, sqlTypeName,
							columnSize, decimalDigits, nullable);
				} catch (SQLException ex) {
					String errorTable = table.getCatalogName() + "." +
										table.getSchemaName() + "." +
										table.getTableName();
					throw new XQueryException("EX6019",
							ExtractorMessage.Messages,
							new String[] {errorTable, columnName},
							ex);
				}

			}
		} catch (SQLException ex) {
			throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
        } catch (XQueryException ex) {
            throw ex;
		} finally {
			try {
				if ( rs != null ) rs.close();
			} catch (Exception ex) {}
		}

		return !getColumnsIsEmpty;
	}

	/**
	 * Adds the columns to the corresponding table
	 **/
	private void lookupTableDescription(TableCollectionMetaData table, TableConfig tableFilter) throws XQueryException
	{

		// Attributes are cleared so a repeated description does not append columns twice.
		table.clear();

        // Get column description using getColumns
		int columnsUseSelectMetaData = _session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_COLUMNS_USE_SELECT_METADATA);
		// Option value 1 describes columns only through a query; 20 tries getColumns first and
		// queries when it fails or returns nothing; any other value uses getColumns alone and lets
		// its errors propagate.
		boolean getColumnsSucceeded = false;
		if (columnsUseSelectMetaData != 1) {
            try {
                // The select query is only used as fall back
                getColumnsSucceeded = lookupTableDescriptionByGetColumns(table, tableFilter);
            } catch (XQueryException ex) {
                // Rethrow the exception unless falling back on the query is enabled
                if (columnsUseSelectMetaData != 20) throw ex;
                _logger.log("ExtractorMetaData",
                            "lookupTableDescription",
                            "getColumns for table " +
                            table.getTableName() +
                            " failed, will fallback on desribe select *." +
                            ex.getMessage());
                // fall through...
            }
		}

		// The query path runs when getColumns did not produce columns, either by failing in mode
		// 20 or by returning no rows, or directly in mode 1.
		if (!getColumnsSucceeded
			&& (   columnsUseSelectMetaData == 20
				|| columnsUseSelectMetaData == 1)) {
			GenericSqlVisitor genSqlVisitor = _session.factory.createGenerateSqlVisitor(_session);
			SqlFragment fragment = new SqlFragment(genSqlVisitor);
			genSqlVisitor.appendQuotedTableName(
								fragment,
								table.getCatalogName(),
								table.getSchemaName(),
								table.getTableName()
								);
            // WHERE 1=2 returns no rows, but the result set metadata still describes every column
            // of the table.
            String selectStmt = "SELECT * FROM " + fragment.getSqlString() + " WHERE 1=2";

			Statement stmt = null;
			ResultSet rsSelect = null;

            try
            {
                stmt = _connection.createStatement();
                rsSelect = stmt.executeQuery(selectStmt);

				ResultSetMetaData metaData = rsSelect.getMetaData();

				for (int i = 1; i <= metaData.getColumnCount(); i++)
				{
					String	columnName				= metaData.getColumnName(i);
					int		sqlType					= metaData.getColumnType(i);
					String	sqlTypeName				= metaData.getColumnTypeName(i);
					// Precision and scale from the result set metadata stand in for COLUMN_SIZE
					// and DECIMAL_DIGITS.
					int		columnSize         		= metaData.getPrecision(i);
					int		decimalDigits			= metaData.getScale(i);
					int		nullable				= metaData.isNullable(i);

                    // No column size reported, look it up in the type info
                    if (columnSize <= 0) {
                        // Without a reported size, getTypeInfo rows with the same JDBC type and a
                        // case-insensitively equal type name supply the PRECISION value; the last
                        // matching row wins and errors only leave the size unset.
                        ResultSet rsti = null;
                        try {
                            // get type info
                            rsti = _databaseMetaData.getTypeInfo();
                            while (rsti.next()) {
                                String typeInfoName = rsti.getString(1);
                                int typeInfoType = rsti.getInt(2);
                                if (typeInfoType == sqlType
                                    && sqlTypeName != null
                                    && typeInfoName.equalsIgnoreCase(sqlTypeName)
                                    ) {
                                    columnSize = rsti.getInt(3);
                                }
                            }
                            rsti.close();
                            rsti = null;
                        } catch (SQLException ex) {
                        } finally {
                            try {
                                if (rsti != null) rsti.close();
                            } catch (SQLException ex) {
                            }
                        }

                        // A column whose size is still unknown gets 30.
                        if (columnSize <= 0) {
                            // Fall back on a default size
                            columnSize = 30;
                        }
                    }

                    // String columns get zero decimal digits even when the driver reports a scale.
                    if (decimalDigits != 0) {
                        JdbcType jdbcType = new JdbcType(sqlType);
                        if (jdbcType.isString()) {
                            decimalDigits = 0;
                        }
                    }
					try {
						addTableColumn(table, tableFilter,
								columnName, sqlType, sqlTypeName,
								columnSize, decimalDigits, nullable);
					} catch (SQLException ex) {
						String errorTable = table.getCatalogName() + "." +
											table.getSchemaName() + "." +
											table.getTableName();
						// In mode 20 a column that fails is skipped and logged when logging is on;
						// in the other modes it raises EX6019.
						if (columnsUseSelectMetaData != 20) {
                            throw new XQueryException("EX6019",
                                    ExtractorMessage.Messages,
                                    new String[] {errorTable, columnName},
                                    ex);
                        } else if (_logger.isLoggable()) {
							// fall through
							_logger.log("ExtractorMetaData",
								        "lookupTableDescription",
									    "getColums for table " +
										errorTable + " column " + columnName +
										" failed, will fallback on desribe select *." +
										ex.getMessage());
                        }
					}
				}
			}
            catch (SQLException ex) {
                throw new XQueryException("EX6020",
                                          ExtractorMessage.Messages,
                                          ex.getMessage(),
                                          ex);
            }
            finally
            {
                // Close statements
                try
                {
                    if (rsSelect != null) rsSelect.close();
                }
                catch (SQLException ex) {
           	    }

                try
                {
				    if (stmt != null) stmt.close();
                }
                catch (SQLException ex) {
           	    }
            }
        }

		//
		// Get the primary key for the table
		// TABLE_CAT(String)
		// TABLE_SCHEM(String)
		// TABLE_NAME(String)
		// COLUMN_NAME(String)
		// KEY_SEQ(short)
		// PK_NAME(String)
		//
		// Do not overwrite existing keys.
		ResultSet rs = null;
		// Keys are discovered only when no configured column was marked as key; profile value 6
		// uses best row identifiers, 7 primary keys, and any other value only trips an assertion.
		if (table.getKeys().size() == 0) {
			switch (_session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_UNIQUE_TABLE_IDS)) {
			case 6:
				// Only the rows of the first scope returned are used; the loop stops at the first
				// row with a different scope.
				int previous = -1;
				rs = getBestRowIdentifier(table.getCatalogName(),
										  table.getSchemaName(),
										  table.getTableName(),
										  getBestRowIdentifierScope(),
										  _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_GETBESTROWIDENTIFIER_NULLABLE));
				try {
					while (rs.next()) {
						// SCOPE(int)
						// COLUMN_NAME(String)
						int scope = rs.getInt(1);

						if (previous == -1)	{
							previous = scope;
						} else if (scope != previous) {
							break;		// rs is in finally clause
						}

						// A best-row column that is not a table attribute, such as a row id
						// column, becomes a pseudo attribute typed from DATA_TYPE, TYPE_NAME,
						// COLUMN_SIZE and DECIMAL_DIGITS, marked non-nullable.
						Attribute attribute = table.getAttribute(rs.getString(2));
						if (attribute == null) {
							String columnName = rs.getString(2);
							attribute = new Attribute(columnName, columnName);
							attribute.setPseudo(true);
							JdbcType jdbcType = new JdbcType(rs.getInt(3), rs.getString(4));
							jdbcType.setNullable(false);
							jdbcType.setSize(rs.getInt(5));
							jdbcType.setDigits(rs.getInt(7));
							_typeMapper.mapSpecialJdbcType(jdbcType);
							attribute.setType(jdbcType);
						}
						table.addKey(attribute);
					}
				} catch (SQLException ex) {
					throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
				} catch (XQueryException ex) {
					throw ex;
				} finally {
					try {
						if ( rs != null ) rs.close();
					} catch (Exception ex) {}
				}
				break;
			case 7:
                String scope = null;
				int count = 0;
				int growSize = 10;
				// The vector is indexed by KEY_SEQ minus 1 so keys are added in key order whatever
				// the row order: rows (B, 2) then (A, 1) fill slots 1 and 0 and give keys A, B.
				Vector vector = new Vector(growSize, growSize);
				rs = getPrimaryKeys(table.getCatalogName(),
									table.getSchemaName(),
									table.getTableName());
				try	{
					while (rs.next()) {
						// TABLE_CAT
						// TABLE_SCHEME
						// TABLE_NAME
						// COLUMN_NAME
						// KEY_SEQ
						// PK_NAME

                        String current = rs.getString(6);
                        // Only the key named in the first row is used; rows whose PK_NAME differs
                        // from it are skipped.
                        if (count != 0 && (scope != null || current != null)
                            && (scope == null || current == null || ! scope.equals(current))) {
                            // skip columns of a different key
                            assert(_session.databaseType == 8) : "More then one primary key";
                            continue;
                        } else {
                            scope = current;
                        }

						Attribute attribute = table.getAttribute(rs.getString(4));
						assert attribute != null;

						int seq = rs.getInt(5) - 1;
						int size = vector.size();
						if (seq >= size) {
							vector.setSize(seq + 1);
						}
						vector.set(seq, attribute);

						++count;
					}

					// Slots never filled are skipped, so a gap in the sequence adds no null key.
					for (int i = 0; i < vector.size(); i++) {
						Attribute attribute = (Attribute)vector.get(i);
						if (attribute != null) {
							table.addKey(attribute);
						} else {
							assert i >= count || _session.databaseType == 8 : "Gap in key array";
						}
					}
				} catch (SQLException ex) {
					throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
				} finally {
					try {
						if ( rs != null ) rs.close();
					} catch (Exception ex) {}
				}
				break;
            default:
                assert false : "Unsupported unique-id method";
			}
		}
	}

	/**
	 * Profile values 10, 11 and 12 select the temporary, transaction and session scopes; any other
	 * value falls back on the transaction scope after the assertion.
	 */
	private int getBestRowIdentifierScope() throws XQueryException
	{
		switch (_session.sqlProfile.getIntOption(SqlProfileConfig.OPTION_SQL_GETBESTROWIDENTIFIER_SCOPE))
		{
		case 10:
			return DatabaseMetaData.bestRowTemporary;
		case 11:
			return DatabaseMetaData.bestRowTransaction;
		case 12:
			return DatabaseMetaData.bestRowSession;
		default:
			assert false;
			return DatabaseMetaData.bestRowTransaction;
		}
	}

	/**
	 * Adds the columns to the corresponding function
	 **/
	private void lookupFunctionDescription(FunctionMetaData function, FunctionConfig functionFilter) throws XQueryException
	{
		// The description is built once; later calls for a completed function do nothing.
		if (!function.isComplete()) {
			function.clear();

			// Get the tables
			int tableCount = 0;
			// Every child of the function configuration is treated as its result table; its alias
			// becomes the result set name, so with several tables the last alias would win.
			for (Iterator tables = functionFilter.getChilderen();
				 tables.hasNext();)
			{
				TableConfig table = (TableConfig) tables.next();
				function.setResultSetName(table.getAlias());

				int columnCount = 0;
				for (Iterator columns = table.getChilderen();
					 columns.hasNext();)
				{
					ColumnConfig column = (ColumnConfig) columns.next();

					boolean forceKey = column.isPrimaryKey();
					boolean forcePseudo = column.isPseudo();

					String columnName = column.getName();
					String columnAlias = column.getAlias();
					String columnSQLXMLType = column.getSchemaType();

					String columnXMLName = SQLXMLMapping.mapSQLIdentifier2XMLName(columnAlias, _bMapIdentifierMapping);

					Attribute attribute = new Attribute(columnName, columnXMLName);
					attribute.setPseudo(forcePseudo);

					SQLXMLMapping.SQLXMLAttributeType sqlXmlType = null;
					// Function columns need a configured schema type, since no database
					// description is read for functions.
					if (columnSQLXMLType != null) {
						sqlXmlType = _sqlXmlMapping.newType(columnSQLXMLType);
						attribute.setType(sqlXmlType.getJdbcType());
					} else {
						assert false;
					}

					if (_sqlXmlTypes.containsKey(sqlXmlType.getName())) {
						sqlXmlType = (SQLXMLMapping.SQLXMLAttributeType) _sqlXmlTypes.get(sqlXmlType.getName());
					} else {
						_sqlXmlTypes.put(sqlXmlType.getName(), sqlXmlType);
					}
					attribute.setSQLXMLType(sqlXmlType);

					function.appendAttribute(attribute);

					if (forceKey) {
						function.addKey(attribute);
					}
					columnCount++;
				}
				tableCount++;
			}
			// A function describes exactly one result table.
			assert tableCount == 1;

			function.setComplete();
		}
	}

	/**
	 * Build the schemas
	 *
	 * @throws XQueryException
	 */
	private void generateSchema() throws XQueryException
	{
		// Each namespace's schema is removed and loaded again from the mapping with that namespace
		// as target; a null namespace is loaded under the empty string.
		if (_needSchemaRefresh)
		{
			try
			{
				Iterator iterNamespace = _nameSpaces.values().iterator() ;
				while (iterNamespace.hasNext())
				{
					NameSpace namespace = (NameSpace) iterNamespace.next();
					_sqlXmlMapping.setTargetNamespace(namespace.name);
					String ns = namespace.name == null
								? ""
								: namespace.name;

					_schemaManager.removeSchema(ns);
					_schemaManager.loadSchema(ns, _sqlXmlMapping); // read schema document
				}
				// The flag is cleared only after every namespace loaded, so after a
				// SchemaException it stays set and the next sync tries again.
				_needSchemaRefresh = false;
			}
			catch (SchemaException e)
			{
				throw new XQueryException("EX6025", ExtractorMessage.Messages, e.getMessage(), e);
			}

            // The annotated schemas are written to the log only when logging is enabled.
            dumpSchemasWithAnnotation();
		}
	}

    public void dumpSchemas() throws XQueryException
    {
        if (_logger.isLoggable())
            _logger.log("ExtractorMetaData", "schemas: schema: ", dumpSchemasToString());
    }

    public void dumpSchemasWithAnnotation() throws XQueryException
    {
        if (_logger.isLoggable())
            _logger.log("ExtractorMetaData", "schemas: schema: ", dumpSchemasToStringWithAnnotation());
    }

    /**
     * All namespaces are written into one string; the mapping's target namespace is left at the
     * last namespace written.
     */
    public String dumpSchemasToString() throws XQueryException
    {
        Iterator iterNamespace = _nameSpaces.values().iterator() ;
        StringWriter string = new StringWriter();

        while (iterNamespace.hasNext())
        {
            NameSpace namespace = (NameSpace) iterNamespace.next();
            PrintWriter writer = new PrintWriter(string);
            _sqlXmlMapping.setTargetNamespace(namespace.name);
            _sqlXmlMapping.writeXML(writer);
            writer.flush();
        }

        return string.toString();
    }
    public String dumpSchemasToStringWithAnnotation() throws XQueryException
    {
        // Annotation is switched on only while writing and switched back off before returning.
        _sqlXmlMapping.setAnnotation(true);
        Iterator iterNamespace = _nameSpaces.values().iterator() ;
        StringWriter string = new StringWriter();

        while (iterNamespace.hasNext())
        {
            NameSpace namespace = (NameSpace) iterNamespace.next();
            PrintWriter writer = new PrintWriter(string);
            _sqlXmlMapping.setTargetNamespace(namespace.name);
            _sqlXmlMapping.writeXML(writer);
            writer.flush();
        }
        _sqlXmlMapping.setAnnotation(false);
        return string.toString();
    }

    /**
     * Get a NameSpace object by namespace
     *
     * @param uri String to match
     * @return NameSpace
     */
    private NameSpace getNameSpace(String uri)
    {
        // HashMap accepts a null key, so tables with no target namespace share one NameSpace with
        // a null name.
        NameSpace current = (NameSpace)_nameSpaces.get(uri);
        if (current == null)
        {
            current = new NameSpace(uri);
            _nameSpaces.put(uri, current);
        }
        return current;
    }


    /**
     * The flag and the mapping are set together so collection types and generated schemas agree on
     * forest mode.
     */
    private void setOptionMapSQL2Forest(boolean option) {
        _bMapSqlToForest = option;
        _sqlXmlMapping.setTableForest(option);
    }

    public boolean getOptionMapSQL2Forest() {
        return _bMapSqlToForest;
    }

    /**
     * Should null values be mapped as elements.
     *
     * @return true if mapping values from NULL in SQL to Nill in Forrest semantic is active.
     */
    public boolean getOptionMapNull2NillAttribute() {
        // Always false; NULL values are not mapped to nil here.
        return false;
    }
    /**
     * The value is matched case-insensitively against IDENTIFIER_MAPPING, whose index equals the
     * option constant: "Partial" gives 1; an unmatched value raises EX6021, and a null value
     * leaves option 0.
     */
    private void setOptionIdentifierMapping(String value) throws XQueryException {
        assert value != null;

        int option = 0;
        if (value != null) {
            if (value.compareToIgnoreCase(IDENTIFIER_MAPPING[IDENTIFIERMAPPING_FULLYESCAPED]) == 0) {
                option = IDENTIFIERMAPPING_FULLYESCAPED;
            } else if (value.compareToIgnoreCase(IDENTIFIER_MAPPING[IDENTIFIERMAPPING_PARTIALESCAPED]) == 0) {
                option = IDENTIFIERMAPPING_PARTIALESCAPED;
            } else if (value.compareToIgnoreCase(IDENTIFIER_MAPPING[IDENTIFIERMAPPING_NONE]) == 0) {
                option = IDENTIFIERMAPPING_NONE;
            } else {
                throw new XQueryException("EX6021", ExtractorMessage.Messages, value);
            }
        }
        setOptionIdentifierMapping(option);
	}
    /**
     * The option must lie between IDENTIFIERMAPPING_NONE and IDENTIFIERMAPPING_FULLYESCAPED; it is
     * stored and passed to the mapping.
     */
    private void setOptionIdentifierMapping(int option) {
        assert option >= IDENTIFIERMAPPING_NONE && option <= IDENTIFIERMAPPING_FULLYESCAPED;

        _bMapIdentifierMapping = option;
        _sqlXmlMapping.setIdentifierMapping(option);
	}
    public int getIdentifierMapping() {
        return _bMapIdentifierMapping;
    }

    /**
     * These values double as indexes into IDENTIFIER_MAPPING.
     */
    static public final int IDENTIFIERMAPPING_NONE = 0x0;
    static public final int IDENTIFIERMAPPING_PARTIALESCAPED = 0x1;
    static public final int IDENTIFIERMAPPING_FULLYESCAPED = 0x2;

    static public final String[] IDENTIFIER_MAPPING = {
		"none",
    	"partial",
		"full",
    };


    static public final int ELEMENTFORMDEFAULT_NONE = 0x0;
    static public final int ELEMENTFORMDEFAULT_UNQUALIFIED = 0x1;
    static public final int ELEMENTFORMDEFAULT_QUALIFIED = 0x2;

    /**
     * Package-level access to the shared type and catalog maps; callers see the live maps, not
     * copies.
     */
    Map getSQLXMLSchemaTypes() {
        return _sqlXmlTypes;
    }
    Map getDatabaseCatalogs() {
        return _catalogs;
    }

    /**
     * class to represent the information from the getTables metadata call,
     * in an easy accessible form.
     */
    private class Tables {
        /**
         * Column indexes of the JDBC getTables result.
         */
        static final int TABLE_CAT = 1;
        static final int TABLE_SCHEM = 2;
        static final int TABLE_NAME = 3;
        static final int TABLE_TYPE = 4;

        /**
         * Parallel lists: the same index in each list describes one table row.
         */
        private List catalogNameList;
        private List schemaNameList;
        private List tableNameList;
        private List typeList;

        private List tableFilterList;
		private List schemaFilterList;
		private List catalogFilterList;

        public Tables() {
            catalogNameList = new ArrayList();
            schemaNameList = new ArrayList();
            tableNameList  = new ArrayList();
            typeList = new ArrayList();

			tableFilterList = new ArrayList();
			schemaFilterList = new ArrayList();
			catalogFilterList = new ArrayList();
        }

        private void addTable(String catalog,
                              String schema,
                              String table,
                              String type,
                              CatalogConfig catalogFilter,
                              SchemaConfig schemaFilter,
                              TableConfig tableFilter)
        {
            catalogNameList.add(catalog);
            schemaNameList.add(schema);
            tableNameList.add(table);
            typeList.add(type);

			catalogFilterList.add(catalogFilter);
			schemaFilterList.add(schemaFilter);
			tableFilterList.add(tableFilter);
        }

        /**
         * Excluded rows are counted but not stored; the method returns true when there were no
         * rows or every row was excluded.
         */
        public boolean getTablesFromMetaDataResultSet(
            ResultSet rs,
			CatalogConfig catalogFilter,
			SchemaConfig schemaFilter,
			TableConfig	tableFilter) throws SQLException {
            // true if every row of the resultset is excluded (or there are no rows)
            int total = 0;
            int excluded = 0;


            while (rs.next()) {
                ++total;

                String catalogName = rs.getString(TABLE_CAT);
                String schemaName  = rs.getString(TABLE_SCHEM);
                String tableName = rs.getString(TABLE_NAME);
                String tableType = rs.getString(TABLE_TYPE);

                boolean exclude = _configuration.isExluded(catalogName, schemaName, tableName);
                if (exclude) {
                    ++excluded;
                } else {
                    addTable(catalogName, schemaName, tableName, tableType, catalogFilter, schemaFilter, tableFilter);
                }
            }

            return total == excluded;
        }

        /**
         * Rows from the database lookup carry no configuration entries, so they keep database
         * names as aliases.
         */
        public boolean getTablesFromMetaDataResultSet(ResultSet rs) throws SQLException, XQueryException {
            return getTablesFromMetaDataResultSet(rs, null, null, null);
        }

        public int count() {
            return tableNameList.size();
        }

        public String getCatalogName(int index) {
            return (String) catalogNameList.get(index);
        }
        public String getSchemaName(int index) {
            return (String) schemaNameList.get(index);
        }
        public String getTableName(int index) {
            return (String) tableNameList.get(index);
        }
        public String getTableType(int index) {
            return (String) typeList.get(index);
        }

        public CatalogConfig getCatalogConfig(int index) {
        	return (CatalogConfig)catalogFilterList.get(index);
        }
        public SchemaConfig getSchemaConfig(int index) {
        	return (SchemaConfig)schemaFilterList.get(index);
        }
        public TableConfig getTableConfig(int index) {
        	return (TableConfig)tableFilterList.get(index);
        }
    }

	/**
	 * Returns true when the given column names contain every column of at least one unique index:
	 * index {ID} with columns {ID, NAME} gives true, with {NAME} false, and a table without unique
	 * indexes gives false.
	 */
	public synchronized boolean IsUniqueRowIdentifier(TableCollectionMetaData table,
                              						  Set columnnames)
				         		throws XQueryException
	{
		// Unique index column sets are read once per table and cached on the table metadata.
		List uniqueindexinfo = table.getCachedUniqueIndexInfo();
		if (uniqueindexinfo == null) {
            uniqueindexinfo = new ArrayList();
			Set currentset = null;
			ResultSet rs = null;

			try {
				rs =
					getUniqueIndexInfo(table.getCatalogName(),
									   table.getSchemaName(),
									   table.getTableName());

                String prevIndexCatalog = null;
                String prevIndexName    = null;
				while (rs.next()) {
					// Indexes follow JDBC getIndexInfo: 4 NON_UNIQUE, 5 INDEX_QUALIFIER, 6
					// INDEX_NAME, 7 TYPE, 9 COLUMN_NAME; statistic rows and non-unique rows are
					// skipped.
					int    type            = rs.getInt(7);
					if (type != DatabaseMetaData.tableIndexStatistic) {
						boolean non_unique     = rs.getBoolean(4);
						if (!non_unique) {
						    String indexCatalog    = rs.getString(5);
						    String indexName       = rs.getString(6);
							// A new set starts whenever the index qualifier or name changes from
							// the previous row, so rows of one index must arrive together.
							if (currentset == null
								|| !equalString(prevIndexCatalog, indexCatalog)
								|| !equalString(prevIndexName, indexName)) {
								currentset = new HashSet();
                                uniqueindexinfo.add(currentset);
                                prevIndexCatalog = indexCatalog;
                                prevIndexName = indexName;
                            }
                            String colname         = rs.getString(9);
						    currentset.add(colname);
					    }
					}
				}
			} catch (SQLException ex) {
				String errorTable = table.getCatalogName() + "." +
									table.getSchemaName() + "." +
									table.getTableName();
				throw new XQueryException("EX6024",
										  ExtractorMessage.Messages,
										  new String[] {errorTable},
										  ex);
			} finally {
				try {
					if ( rs != null ) rs.close();
				} catch (Exception ex) {}
			}

            if (_logger.isLoggable()) {
				_logger.log("ExtractorMetaData", "IsUniqueRowIdentifier", "Table " + table);
				for (int i=0; i < uniqueindexinfo.size(); i++) {
					_logger.log("ExtractorMetaData", "IsUniqueRowIdentifier", "Unique index " + uniqueindexinfo.get(i));
                }

            }
            table.setCachedUniqueIndexInfo(uniqueindexinfo);
		}

		Iterator i = uniqueindexinfo.listIterator();
        boolean found = false;
        while (i.hasNext() && !found) {
            Set uniqueindex = (Set)i.next();
            found = columnnames.containsAll(uniqueindex);
        }

        return found;
	}

    /**
     * Compares two strings where null equals only null.
     */
    private boolean equalString(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        } else if (str2 == null) {
            return false;
        } else {
            return str1.equals(str2);
        }
    }


    /**
     * A null catalog or schema name searches all entries and returns the first table found under
     * that database table name; the search order over catalogs follows the HashMap.
     */
    public synchronized TableCollectionMetaData getDatabaseTable(String catalogName,
                                                                 String schemaName,
                                                                 String tableName)
    {
        if (catalogName != null) {
            CatalogCollectionMetaData catalog = (CatalogCollectionMetaData)_catalogs.get(catalogName);
            if (catalog == null) {
                return null;
            }
            if (schemaName != null) {
                SchemaCollectionMetaData schema = (SchemaCollectionMetaData)catalog.getSchemaMapByName().get(schemaName);
                if (schema == null) {
                    return null;
                }
                return (TableCollectionMetaData)schema.getTableMapByDatabaseName().get(tableName);
            } else {
                // loop through all schemas
                Iterator schemaIterator = catalog.getSchemas().iterator();
                while (schemaIterator.hasNext()) {
                    SchemaCollectionMetaData schema = (SchemaCollectionMetaData)schemaIterator.next();
                    TableCollectionMetaData table = (TableCollectionMetaData)schema.getTableMapByDatabaseName().get(tableName);
                    if (table != null) {
                        return table;
                    }
                }
            }
        } else {
            // loop through all catalogs/schemas
            Iterator catalogIterator = _catalogs.values().iterator();
            while (catalogIterator.hasNext()) {
                CatalogCollectionMetaData catalog = (CatalogCollectionMetaData)catalogIterator.next();
                // loop through all schemas
                Iterator schemaIterator = catalog.getSchemas().iterator();
                while (schemaIterator.hasNext()) {
                    SchemaCollectionMetaData schema = (SchemaCollectionMetaData)schemaIterator.next();
                    TableCollectionMetaData table = (TableCollectionMetaData)schema.getTableMapByDatabaseName().get(tableName);
                    if (table != null) {
                        return table;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Works like getDatabaseTable, but the schemas are searched by function XML name with the
     * alias passed in.
     */
    public synchronized FunctionMetaData getDatabaseFunction(String catalogName,
                                                             String schemaName,
                                                             String functionAlias)
    {
        if (catalogName != null) {
            CatalogCollectionMetaData catalog = (CatalogCollectionMetaData)_catalogs.get(catalogName);
            if (catalog == null) {
                return null;
            }
            if (schemaName != null) {
                SchemaCollectionMetaData schema = (SchemaCollectionMetaData)catalog.getSchemaMapByName().get(schemaName);
                if (schema == null) {
                    return null;
                }
                return schema.getFunctionByXMLName(functionAlias);
            } else {
                // loop through all schemas
                Iterator schemaIterator = catalog.getSchemas().iterator();
                while (schemaIterator.hasNext()) {
                    SchemaCollectionMetaData schema = (SchemaCollectionMetaData)schemaIterator.next();
                    FunctionMetaData function = schema.getFunctionByXMLName(functionAlias);
                    if (function != null) {
                        return function;
                    }
                }
            }
        } else {
            // loop through all catalogs/schemas
            Iterator catalogIterator = _catalogs.values().iterator();
            while (catalogIterator.hasNext()) {
                CatalogCollectionMetaData catalog = (CatalogCollectionMetaData)catalogIterator.next();
                // loop through all schemas
                Iterator schemaIterator = catalog.getSchemas().iterator();
                while (schemaIterator.hasNext()) {
                    SchemaCollectionMetaData schema = (SchemaCollectionMetaData)schemaIterator.next();
                    FunctionMetaData function = schema.getFunctionByXMLName(functionAlias);
                    if (function != null) {
                        return function;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The id is computed once and cached; type 2 uses a stored function result, types 4 and 5 a
     * query result followed by "_" and the millisecond clock, and other types the millisecond
     * clock alone.
     */
    public synchronized String getConnectionID() throws XQueryException
    {
        if (_connectionID == null)
        {
            switch (_session.databaseType)
            {
                case 2:
                {
                    CallableStatement stmt = null;
                    try
                    {
                        stmt = _connection.prepareCall("{ ? = call DBMS_SESSION.UNIQUE_SESSION_ID() }");
                        stmt.registerOutParameter(1, Types.VARCHAR);
                        stmt.execute();
                        _connectionID = stmt.getString(1);
                    }
                    catch (SQLException ex)
                    {
                        throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
                    }
                    finally
                    {
                        try
                        {
                            if ( stmt != null ) stmt.close();
                        }
                        catch (SQLException ex) {}
                    }
                 break;
                }

                case 4:
                {
                    Statement stmt = null;
                    ResultSet rs = null;
                    try
                    {
                        stmt = _connection.createStatement();
                        rs = stmt.executeQuery("select @@spid");

                        // A query that returns no row raises a bare XQueryException, which is not
                        // wrapped by the SQLException handler.
                        if (!rs.next()) throw new XQueryException();

                        _connectionID = rs.getString(1);
                        _connectionID += "_" + System.currentTimeMillis();
                        return _connectionID;
                    }
                    catch (SQLException ex)
                    {
                        throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
                    }
                    finally
                    {
                        try
                        {
                            if ( rs != null ) rs.close();
                            if ( stmt != null ) stmt.close();
                        }
                        catch (SQLException ex) {}
                    }
                }

                case 5:
                {
                    Statement stmt = null;
                    ResultSet rs = null;
                    try
                    {
                        stmt = _connection.createStatement();
                        rs = stmt.executeQuery("select connection_id()");

                        if (!rs.next()) throw new XQueryException();

                        _connectionID = rs.getString(1);
                        _connectionID += "_" + System.currentTimeMillis();
                        return _connectionID;
                    }
                    catch (SQLException ex)
                    {
                        throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
                    }
                    finally
                    {
                        try
                        {
                            if ( rs != null ) rs.close();
                            if ( stmt != null ) stmt.close();
                        }
                        catch (SQLException ex) {}
                    }
                }



                default:
                {
                    _connectionID = String.valueOf(System.currentTimeMillis());
                    break;
                }
            }
        }

        return _connectionID;
    }

	@Override
	public String[] getPropertyList() {
		// Keys of the session properties, each cast to String.
		Set keySet = _session.properties.keySet();
		String[] list = new String[keySet.size()];
		Iterator iterator = keySet.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			list[i++] = (String) iterator.next();
		}
		return list;
	}

	@Override
	public Object getProperty(String propertyId) {
		return _session.properties.get(propertyId);
	}


    @Override
    public synchronized Collection getCollections()
    {
        // A live view of the cached values; it includes null entries for URIs resolved as invalid.
        return _collectionURIs.values();
    }

    public synchronized Collection/*<String>*/ getCollectionURIs()
    {
        return _collectionURIs.keySet();
    }

    /**
     * Documents are not supported; this always throws.
     */
    public synchronized Collection getDocuments() throws XQueryException
    {
        throw new XQueryException();
    }

    /**
     * A collection can have more then 1 table in the collection
     * A list of catalogs, preconditions
     * 1) If collection is invalid, than null is returned
     * 2) If collection is valid and empty than the collections size equals 0
     *
     * @param collectionURI  String - Collection URI.
     */
    @Override
    public synchronized Collection/*<TableCollectionMetaData>*/ getCollectionMetaData(String collectionURI)
    {
        // Null means the URI is unknown or was resolved as invalid; an empty list means it was
        // resolved with ignoreUnknown and matched no table.
        return (Collection)_collectionURIs.get(collectionURI);
    }

    /**
     * @param typeName String prefix + object name
     *
     * @return collectionMetaData may return null if not known
     */
    @Override
    public synchronized CollectionMetaData getCollectionByTypeName(String typeName)  throws XQueryException
    {
        // The key is the table type name, or the row type name in forest mode.
        return (CollectionMetaData)_collectionTableTypes.get(typeName);
    }

    /**
     * @param rowTypeName String prefix + object name
     *
     * @return collectionMetaData may return null if not known
     */
    @Override
    public synchronized CollectionMetaData getCollectionByRowTypeName(String rowTypeName)  throws XQueryException
    {
        return (CollectionMetaData)_collectionRowTypes.get(rowTypeName);
    }

    /**
     * returns the first schema only.
     *
     * @param typeName string prefix + object name
     * @throws XQueryException
     */
    @Override
    public PreparedSchema getSchemaByTypeName(String typeName)  throws XQueryException
    {
        // Returns the first schema of the collection found under the type name, or null when the
        // name is unknown or the collection has no schema.
        CollectionMetaData collection = (CollectionMetaData)_collectionTableTypes.get(typeName);
        if (collection == null) {
            return null;
        }

        Collection list = collection.getSchemas();
        if (list == null) {
            assert false;
            return null;
        }

        Iterator iterator = list.iterator();
        if (iterator.hasNext()) {
            return (PreparedSchema) iterator.next();
        }

        return null;
    }

    /**
     * @param rowTypeName string prefix + object name
     * @throws XQueryException
     */
    @Override
    public PreparedSchema getSchemaByRowTypeName(String rowTypeName)  throws XQueryException
    {
        CollectionMetaData collection = (CollectionMetaData)_collectionRowTypes.get(rowTypeName);
        if (collection == null) {
            return null;
        }

        Collection list = collection.getSchemas();
        if (list == null) {
            assert false;
            return null;
        }

        Iterator iterator = list.iterator();
        if (iterator.hasNext()) {
            return (PreparedSchema) iterator.next();
        }

        return null;
    }

    /**
     * @param functionName  String - Function name.
     */
    @Override
    public synchronized Collection getFunctionMetaData(String functionName)
    {
        // Null when the name was never resolved or was invalid; otherwise the possibly empty list
        // from lookupFunction.
        return (Collection)_functions.get(functionName);
    }

    public synchronized DocumentMetaData getDocumentMetaData(String document) throws XQueryException
    {
        throw new XQueryException();
    }

    @Override
    public String getSourceName()
    {
        return _session.name;
    }

    @Override
    public synchronized PreparedSchema getSchema(String namespace)
    {
        // The namespace is converted with SchemaManager.ellefen2saxonNamespace before the schema
        // lookup.
        return _schemaManager.getSchema( SchemaManager.ellefen2saxonNamespace(namespace) );
    }

	public synchronized SchemaManager getSchemaManager() {
		return _schemaManager;
	}

    public String getCurrentCatalog()
    {
        return _currentCatalog;
    }
    public String getCurrentSchema()
    {
        return _currentSchema;
    }
    /**
     * The new value is used by later fallback table lookups and is what resetCurrentCatalog
     * restores after a catalog switch.
     */
    public void overwriteCurrentCatalog(String overwrite)
    {
        _currentCatalog = overwrite;
    }
    public void overwriteCurrentSchema(String overwrite)
    {
        _currentSchema = overwrite;
    }

    /**
     * Wrapper for getTables on the databasemetadata.
     * Catalog, Schema and Table may be filters only two may be null.
     */
    private ResultSet getTables(String catalogName,
								String schemaName,
								String tableName) throws XQueryException
    {
        // A catalog that the database does not list yields an empty result set, so callers see no
        // tables instead of an error.
        if (!isCatalogAvailable(catalogName)) {
            return new EmptyResultSet();
        }

        ResultSet rs = null;
		// setCurrentCatalog may switch the connection's catalog and pass null to JDBC instead of
		// the name.
		String mdCatalog = supportsCatalog() ? setCurrentCatalog(catalogName) : null;
		// getTables and getColumns take search patterns for schema and table in JDBC, so these
		// names are escaped, except the "%" table wildcard used to list all tables. The name-only
		// wrappers below pass them through as they are.
		String mdSchema = supportsSchema() ? Escape(schemaName) : null;
		// With escape string "\", schema "MY_S" is sent as "MY\_S", while the table "%" stays a
		// wildcard.
		String mdTable = "%".equals(tableName) ? tableName : Escape(tableName);

		try {
			startDebugTimer("getTables call: CATALOG: " + mdCatalog + "; SCHEMA: " + mdSchema + "; TABLENAME: " + mdTable);
			rs = _databaseMetaData.getTables(mdCatalog, mdSchema, mdTable, null);
			stopDebugTimer();
		} catch (SQLException e) {
			_logger.log("Error during getTables call: CATALOG: " + mdCatalog + "; SCHEMA: " + mdSchema + "; TABLENAME: " + mdTable);
			throw new XQueryException("EX6020", ExtractorMessage.Messages, e.getMessage(), e);
		}
		// The catalog is restored after the call, so later statements run against the current
		// catalog again.
		resetCurrentCatalog(catalogName);

        return rs;
    }

    /**
     * Wrapper for getColumns on the databasemetadata.
     */
	private ResultSet getColumns(String catalogName,
								 String schemaName,
								 String tableName,
								 String columnPattern) throws XQueryException
	{
		ResultSet rs = null;
		String mdCatalog = supportsCatalog() ? setCurrentCatalog(catalogName) : null;
		String mdSchema = supportsSchema() ? Escape(schemaName) : null;
		String mdTable = Escape(tableName);

		try {
			startDebugTimer("getColumns call: CATALOG: " + mdCatalog + "; SCHEMA: " + mdSchema + "; TABLENAME: " + mdTable + "; COLUMNPATTERN: " + columnPattern);
			rs = _databaseMetaData.getColumns(mdCatalog, mdSchema, mdTable, columnPattern);
			stopDebugTimer();
		} catch (SQLException e) {
			_logger.log("Error during getColumns call: CATALOG: " + mdCatalog + "; SCHEMA: " + mdSchema + "; TABLENAME: " + mdTable + "; COLUMNPATTERN: " + columnPattern);
			throw new XQueryException("EX6020", ExtractorMessage.Messages, e.getMessage(), e);
		}
		resetCurrentCatalog(catalogName);

		return rs;
	}

    /**
     * Wrapper for getBestRowIdentifier on the databasemetadata.
     */
	private ResultSet getBestRowIdentifier(String catalogName,
                                           String schemaName,
                                           String tableName,
                                           int		scope,
                                           boolean	nullable) throws XQueryException
	{
		ResultSet rs = null;
		String mdCatalog = supportsCatalog() ? setCurrentCatalog(catalogName) : null;
		// getBestRowIdentifier, getPrimaryKeys and getIndexInfo take plain names rather than
		// patterns, so the schema and table names are passed without escaping.
		String mdSchema = supportsSchema() ? schemaName : null;
		try {
			startDebugTimer("getBestRowIdentifier call: CATALOG: " + mdCatalog + "; SCHEMA: " + mdSchema + "; TABLENAME: " + tableName + "; SCOPE: " + scope + "; NULLABLE: " + nullable);
            rs =_databaseMetaData.getBestRowIdentifier(mdCatalog,
													   mdSchema,
													   tableName,
													   scope,
													   nullable);
			stopDebugTimer();
		} catch (SQLException e) {
			_logger.log("Error during getBestRowIdentifier call: CATALOG: " + mdCatalog + "; SCHEMA: " + mdSchema + "; TABLENAME: " + tableName + "; SCOPE: " + scope + "; NULLABLE: " + nullable);
			throw new XQueryException("EX6020", ExtractorMessage.Messages, e.getMessage(), e);
		}
		resetCurrentCatalog(catalogName);

		return rs;
    }

   /**
     * Wrapper for getPrimaryKeys on the databasemetadata.
     */
	private ResultSet getPrimaryKeys(String catalogName,
                                           String schemaName,
                                           String tableName) throws XQueryException
	{
		ResultSet rs = null;
        String mdCatalog = supportsCatalog() ? setCurrentCatalog(catalogName) : null;
		String mdSchema = supportsSchema() ? schemaName : null;

        try {
			startDebugTimer("getPrimaryKeys call: CATALOG: " + mdCatalog + "; SCHEMA: " + mdSchema + "; TABLENAME: " + tableName);

            rs = _databaseMetaData.getPrimaryKeys(mdCatalog, mdSchema, tableName);

			stopDebugTimer();
		} catch (SQLException e) {
			_logger.log("Error during getPrimaryKeys call: CATALOG: " + mdCatalog + "; SCHEMA: " + mdSchema + "; TABLENAME: " + tableName);
			throw new XQueryException("EX6020", ExtractorMessage.Messages, e.getMessage(), e);
		}
        resetCurrentCatalog(catalogName);

        return rs;
    }

    /**
     * Wrapper for getIndexInfo.
     */
    private ResultSet getUniqueIndexInfo(String catalogName,
						    					String schemaName,
						    					String tableName) throws XQueryException
	{
		// Both getIndexInfo flags come from the SQL profile.
		boolean bUnique = _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_GETINDEXINFO_UNIQUE);
		boolean bApproximate = _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_GETINDEXINFO_APPROXIMATE);

		ResultSet rs = null;
        String mdCatalog = supportsCatalog() ? setCurrentCatalog(catalogName) : null;
		String mdSchema = supportsSchema() ? schemaName : null;

        try {
			startDebugTimer("getIndexInfo call: CATALOG: " + mdCatalog + "; SCHEMA: " + mdSchema + "; TABLENAME: " + tableName + " UNIQUE: " + bUnique + "; APPROXIMATE: " + bApproximate);

            rs = _databaseMetaData.getIndexInfo(mdCatalog, mdSchema, tableName, bUnique, bApproximate);

			stopDebugTimer();
        } catch (SQLException e) {
            _logger.log("Error during getIndexInfo call: CATALOG: " + mdCatalog + "; SCHEMA: " + mdSchema + "; TABLENAME: " + tableName + " UNIQUE: " + bUnique + "; APPROXIMATE: " + bApproximate);
            throw new XQueryException("EX6020", ExtractorMessage.Messages, e.getMessage(), e);
        }
        resetCurrentCatalog(catalogName);

        return rs;
   }

    /**
     * Sets the current catalog and returns null instead of the catalogname. If the catalog
     * is not set than this returns the catalogname.
     *
     * @param catalogName Catalogname to set.
     * @return Returns the catalogname=null or just the catalogname if not using setCatalog.
     *
     * @throws XQueryException
     */
    private String setCurrentCatalog(String catalogName)
		throws XQueryException
	{
        // With catalog switching enabled the connection's catalog is changed only when it differs
        // from the current one, and null is returned so the JDBC call uses the connection's
        // catalog; otherwise the name is returned to be passed as the filter.
        if (_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SWITCH_CATALOG_FOR_METADATA_CALLS))
        {
            if (catalogName != null && !catalogName.equals(_currentCatalog))
            {
                try
                {
                    _connection.setCatalog(catalogName);
                }
                catch( SQLException ex )
                {
                    _logger.log("Error during setCatalog call: CATALOG " + catalogName);
                    throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
                }
            }
            return null;
        }
        else {
		    return catalogName;
        }
	}

    /**
     * Resets the current catalog with the current catalog.
     *
     * @param catalogName Previous catalogname.
     *
     * @throws XQueryException
     */
    private void resetCurrentCatalog(String catalogName)

		throws XQueryException
	{
        // Restores the current catalog only when catalog switching is on and a different catalog
        // was requested; a null current catalog is never restored.
        if (_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_SWITCH_CATALOG_FOR_METADATA_CALLS)
            && _currentCatalog != null
            && !_currentCatalog.equals(catalogName)
            )
        {
            try
            {
                _connection.setCatalog(_currentCatalog);
            }
            catch( SQLException ex )
            {
                _logger.log("Error during setCatalog call: CATALOG " + _currentCatalog);
                throw new XQueryException("EX6020", ExtractorMessage.Messages, ex.getMessage(), ex);
            }
        }
	}

    /**
     * @inheritdoc
     */
    @Override
    public boolean emptyIsLeast() throws XQueryException
    {
        // The explicit start or end options take precedence over low or high: with nulls sorted at
        // start, emptyIsLeast is true and emptyIsGreatest false whatever the low or high options
        // say.
        if (emptyAtStart() || emptyAtEnd()) {
            return emptyAtStart();
        }

        return emptySortedLow();
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean emptyIsGreatest() throws XQueryException
    {
        if (emptyAtStart() || emptyAtEnd()) {
            return emptyAtEnd();
        }

        return emptySortedHigh();
    }

    public boolean emptyAtStart() throws XQueryException
    {
        return _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_NULLS_ARE_SORTED_AT_START);
    }

    public boolean emptyAtEnd() throws XQueryException
    {
        return _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_NULLS_ARE_SORTED_AT_END);
    }

    private boolean emptySortedLow() throws XQueryException
    {
        return _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_NULLS_ARE_SORTED_LOW);
    }

    private boolean emptySortedHigh() throws XQueryException
    {
        return _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_NULLS_ARE_SORTED_HIGH);
    }

	/**
     * Escapes the search pattern characters of a metadata filter.
     * Escape is only used on given parameters and not on retrieved values.
     *
	 * @throws XQueryException
	 */
	private String Escape(String unescaped) throws XQueryException
    {
        // A null name, or a profile without an escape string, returns the input unchanged.
        if (unescaped == null) return unescaped;

		String escapeString;

        escapeString = _session.sqlProfile.getStringOption(SqlProfileConfig.OPTION_SQL_JDBC_METADATA_SEARCH_STRING_ESCAPE);
        if (escapeString == null || escapeString.length() == 0) return unescaped;

        StringBuffer buffer = new StringBuffer(unescaped);
        int index  = 0;
        int length = buffer.length();

        // Always escape escape character.
        char escapeChar = escapeString.length()==1 ? escapeString.charAt(0) : '_';

        // Each escape character, '_' and '%' gets the escape string inserted before it; the index
        // then steps over the insert and the loop's ++ over the original character, and length
        // grows to match.
        for (index = 0; index < length; ++index)
        {
            char c = buffer.charAt(index);
            if (c == escapeChar || c=='_' || c=='%')
            {
                buffer.insert(index, escapeString);
                // step over inserted escaped string
                index += escapeString.length();
                // update buffer size
                length += escapeString.length();
            }

        }

        return buffer.toString();
	}

    private boolean isCatalogAvailable(String catalogName) throws XQueryException
    {
        // Empty or null names are always available, and the check runs only when the profile asks
        // for it.
        if (catalogName == null || catalogName.length() == 0) return true;
        if (!_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_SQL_METADATA_CHECK_CATALOG_EXISTS)) return true;

        // The catalog list is read once and cached; on failure the cache is reset to null so the
        // next call reads it again, and EX6022 is raised.
        if (_availableCatalogs == null) {
            _availableCatalogs = new HashSet();
            try {
                ResultSet result = _databaseMetaData.getCatalogs();
                while (result.next()) {
                    _availableCatalogs.add(result.getString(1));
                }
                result.close();
            } catch (SQLException e) {
                _availableCatalogs = null;
                throw new XQueryException("EX6022", ExtractorMessage.Messages, e);
            }
        }

        boolean catalogAvailable = _availableCatalogs.contains(catalogName);
        if (!catalogAvailable) {
            _logger.log("ExtractorMetaData", "isCatalogAvailable", "Catalog doesn't exists: " + catalogName);
        }
        return catalogAvailable;
    }

    /**
     * Timing of metadata calls happens only when _debugLogTimerMetaDataCalls is set.
     */
    private void startDebugTimer(String log) throws XQueryException {
        if (_debugLogTimerMetaDataCalls) {
            LogTimer.start(log);
        }
    }
    private void stopDebugTimer() throws XQueryException {
        if (_debugLogTimerMetaDataCalls) {
            LogTimer.stop();
        }
    }

	///////////////////////////////////////////////////
    //////////////////  NAMESPACE  ////////////////////
    ///////////////////////////////////////////////////

    /**
     * Namespace class that maintains the root elements for the namespace
     * It keeps a HashSet for its root elements.
     */
    public class NameSpace
    {
        /**
         * The name is the target namespace URI and may be null for tables and functions without a
         * target namespace.
         */
        private String name;
        public HashSet rootElements;

        public NameSpace(String name)
        {
            this.name = name;
            this.rootElements = new HashSet();
        }

        public String getName()
        {
            return name;
        }

        /**
         * Adds a collectionName to the NameSpace object.
         * Throws XQueryException if colectionName already exists.
         *
         * @param collectionName String to match
         */
        public void addRootElement(String collectionName) throws XQueryException
        {
            // A duplicate root element name raises EX6018 naming the element and the namespace,
            // shown as empty when null.
            if (rootElements.contains(collectionName)) {
                String targetName = name;
                if (targetName == null) {
                    targetName = "";
                }
                throw new XQueryException("EX6018", ExtractorMessage.Messages, new String[] { collectionName, targetName });
            }
            rootElements.add(collectionName);
        }
    }

	///////////////////////////////////////////////////
    //////////////////  DATAMEMBERS  //////////////////
    ///////////////////////////////////////////////////

    /** Map the SQL data to Forest (nill) syntax. */
    private boolean _bMapSqlToForest = true;

    /**
     * Set to -1 until an option is set; the constructor sets the identifier mapping to one of the
     * IDENTIFIERMAPPING constants.
     */
    private int _bMapElementFormDefault = -1;
    private int _bMapIdentifierMapping = -1;

    private ExtractorSession _session;
    private SqlAdapterConfig _configuration;

    /**
     * Cached by getConnectionID after its first call.
     */
    private String _connectionID;
    private DatabaseMetaData _databaseMetaData;
    private Connection _connection;

    /** Null if schema or catalog is not supported */
    private String _currentSchema;
    /**
     * Both stay null when the database does not support catalogs or schemas.
     */
    private String _currentCatalog;

    /**
     * Set when lookupTables or lookupFunction creates metadata and cleared by generateSchema after
     * every namespace has loaded.
     */
    private boolean _needSchemaRefresh = false;
    /**
     * Filled on first use by isCatalogAvailable from getCatalogs.
     */
    private Set _availableCatalogs;



    /**
     * Key: XMLName, Value: SQLXMLAttribyteType
     */
    private Map/*<String,SQLXMLAttributeType>*/ _sqlXmlTypes;

    /**
     * Maps a catalog name to a CatalogCollectionMetaData object.
     * Where the catalog name equals the database catalog name.
     * Key: DatabaseName, Value CatalogCollectionMetaData
     */
    private Map/*<String,CatalogCollectionMetaData>*/ _catalogs;

    /**
     * Maps the collectionURI to a Collection of CollectionMetaData objects.
     * Key CollectionURI, Value: Collection<TableCollectionMetaData>
     */
    private Map/*<String,Collection<TableCollectionMetaData>>*/ _collectionURIs;


    /**
     * Map the XML row type name and the XML table type name to the collection metadata.
     * Value: CollectionMetaData
     */
    private Map/*<String,CollectionMetaData>*/ _collectionRowTypes;
    /**
     * Keyed by table type name, or by row type name in forest mode; read by
     * getCollectionByTypeName and getSchemaByTypeName.
     */
    private Map/*<String,CollectionMetaData>*/ _collectionTableTypes;

    /**
     * Key is the target namespace URI, null allowed; one entry per namespace that generateSchema
     * reloads.
     */
    private Map/*<String,NameSpace>*/ _nameSpaces;

    /**
     * Maps the functionKey name to an Functionmetadata object.
     * Key: Key, Value: Collection<FunctionMetaData>
     */
    private Map/*<String,Collection<FunctionMetaData>>*/ _functions;

    /**
     * Shared by schema generation and the dump methods, which change its target namespace and
     * annotation settings while writing.
     */
    private SQLXMLMapping _sqlXmlMapping;

    private SchemaManager _schemaManager;

    private TypeMapper _typeMapper;
    /**
     * Keeps the collection id for internal referencing. (Not equal to
     * keyed access per row.)
     */
    private int _collectionID;

    /**
     * Initialized to false; startDebugTimer and stopDebugTimer check it before timing.
     */
    private boolean _debugLogTimerMetaDataCalls = false;

    /** Logger */
    private Logger _logger = LogManager.getInstance().comEllefenXqueryExtractorMetadata;
    private static final String THIS_CLASS = "ExtractorMetaData";
}

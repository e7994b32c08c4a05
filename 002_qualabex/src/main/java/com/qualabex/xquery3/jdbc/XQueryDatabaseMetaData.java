/*
 * Answers JDBC metadata queries for an XQuery connection from two values fixed at construction: a
 * URL string and a Version object. Eight methods give results. Four getters return the product and
 * driver names and versions, and two more return the driver's major and minor numbers, all read
 * from the Version. getURL returns the stored URL, and supportsResultSetHoldability answers false
 * for any argument. Every other DatabaseMetaData method, including the catalog, schema, table,
 * limit, capability and wrapper queries, throws the exception built by
 * Util.createUnsupportedJDBCOperation. No method changes the two fields, so no call order is
 * needed, but a null Version only fails once a version-based getter runs.
 */
package com.qualabex.xquery3.jdbc;

import com.qualabex.xquery.Version;
import com.qualabex.xquery3.xqj.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Provides JDBC APIs for accessing meta-data about XQuery implementation
 */
public class XQueryDatabaseMetaData implements DatabaseMetaData {

    /**
     * getURL returns this as is. Nothing in the class parses, checks or rewrites it, so whatever
     * string the creator passed, including null, is what callers get back.
     */
    private String _url;
    /**
     * Source of every name and version answer. The six version-based getters call it on each
     * request and cache nothing, so each answer is whatever the Version object reports at that
     * moment.
     */
    private Version _version;

    /**
     * Public, so that the JDBC facade of com.qualabex.xquery.jdbc creates it too. The creator must
     * supply the URL and the Version together.
     */
    public XQueryDatabaseMetaData(String url, Version version) {
        // Stored without a null or format check, so a null url is accepted here and later returned
        // unchanged by getURL.
        _url = url;
        // Also stored without a null check. A null version does not fail here; it fails with a
        // NullPointerException on the first call to any of the six getters that dereference it.
        _version = version;
    }

    /**
     * Uses the Version name as the product name. getDriverName builds on the same name, so product
     * and driver share one base name.
     */
    public String getDatabaseProductName() throws SQLException {
        return _version.getName();
    }

    /**
     * Returns the same string as getDriverVersion, since both delegate to Version.getVersion. A
     * caller that compares the product version with the driver version will always find them
     * equal.
     */
    public String getDatabaseProductVersion() throws SQLException {
        return _version.getVersion();
    }

    /**
     * DatabaseMetaData declares this method without throws SQLException, so the number comes
     * straight from the Version's numeric major version. Any runtime exception from that call
     * reaches the caller unchanged.
     */
    public int getDriverMajorVersion() {
        return _version.getMajorVersionAsNumber();
    }

    /**
     * Paired with getDriverMajorVersion. For a Version whose numeric parts are 3 and 1, the two
     * getters return 3 and 1. The database-side getDatabaseMajorVersion and
     * getDatabaseMinorVersion do not expose these numbers and throw instead.
     */
    public int getDriverMinorVersion() {
        return _version.getMinorVersionAsNumber();
    }

    /**
     * Appends a space and the words JDBC Driver to the Version name. For example, a name of Engine
     * yields Engine JDBC Driver. A null name from the Version would give null JDBC Driver through
     * string concatenation rather than an exception.
     */
    public String getDriverName() throws SQLException {
        return _version.getName() + " JDBC Driver";
    }

    /**
     * Same source as getDatabaseProductVersion, so any change to how the version string is
     * produced affects both answers at once.
     */
    public String getDriverVersion() throws SQLException {
        return _version.getVersion();
    }

    /**
     * From here on, a method whose body is a throw statement never yields a value. The caller gets
     * the exception produced by Util.createUnsupportedJDBCOperation, and a fresh one is created on
     * each call.
     */
    public boolean allProceduresAreCallable() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean allTablesAreSelectable() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The result-set type argument is never read. TYPE_FORWARD_ONLY, scrollable types and
     * out-of-range codes all lead to the same throw.
     */
    public boolean deletesAreDetected(int type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Like every ResultSet-returning catalog query in this class, no result set is built. The
     * catalog and pattern arguments are not read, so null or malformed patterns produce the same
     * exception as valid ones.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getCatalogs() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getCatalogSeparator() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getCatalogTerm() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The class keeps no Connection reference, only the URL and the Version. This method throws
     * rather than returning a connection, and that holds even when the object was created through
     * a connection.
     */
    public Connection getConnection() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Unlike getDriverMajorVersion, which reads a number from the Version, this database-side
     * counterpart throws. Code that needs a numeric version must use the driver getters.
     */
    public int getDatabaseMajorVersion() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getDatabaseMinorVersion() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getDefaultTransactionIsolation() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getExtraNameCharacters() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getIdentifierQuoteString() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The JDBC specification version the class was written against is not reported. Both this
     * method and getJDBCMinorVersion throw instead of returning numbers.
     */
    public int getJDBCMajorVersion() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getJDBCMinorVersion() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The getMax methods in this block throw rather than return 0. Under JDBC, 0 means no limit or
     * an unknown limit, so callers get an exception and not that convention.
     */
    public int getMaxBinaryLiteralLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxCatalogNameLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxCharLiteralLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxColumnNameLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxColumnsInIndex() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxColumnsInSelect() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxColumnsInTable() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxConnections() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxCursorNameLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxIndexLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxProcedureNameLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxRowSize() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxSchemaNameLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxStatementLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxStatements() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxTableNameLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxTablesInSelect() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public int getMaxUserNameLength() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getNumericFunctions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getProcedureTerm() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws, while supportsResultSetHoldability further down returns false without error. A
     * caller asking whether a holdability is supported gets an answer, but asking for the default
     * holdability fails.
     */
    public int getResultSetHoldability() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getSchemas() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getSchemaTerm() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getSearchStringEscape() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getSQLKeywords() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The SQLSTATE convention is not reported, so callers cannot learn from this object whether
     * error states follow the X/Open or the SQL style.
     */
    public int getSQLStateType() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getStringFunctions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getSystemFunctions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getTableTypes() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public String getTimeDateFunctions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getTypeInfo() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Returns the exact reference the constructor received, with no copy or normalisation. This is
     * the one member that exposes _url, and the value cannot change after construction.
     */
    public String getURL() throws SQLException {
        return _url;
    }

    /**
     * The class keeps no user or credential, so it has no name to give and throws instead.
     */
    public String getUserName() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The type argument is ignored here, as it is in deletesAreDetected and updatesAreDetected.
     */
    public boolean insertsAreDetected(int type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean isCatalogAtStart() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Read-only status is not reported. Tools that check it before issuing updates receive the
     * exception instead of a boolean.
     */
    public boolean isReadOnly() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * None of the four null-sorting queries in this block gives an answer. Each one throws, so
     * null ordering in results cannot be learned from this metadata.
     */
    public boolean nullsAreSortedAtEnd() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean nullsAreSortedLow() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The own and others visibility checks in this block all ignore their result-set type argument
     * and throw for every value.
     */
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The identifier case-storage queries throw. Callers that normally use them to decide how to
     * quote or case names get no guidance from this object.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The supports capability checks from here on throw rather than answer false. A caller cannot
     * tell a supported feature from an unsupported one by a boolean and must handle the exception.
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsBatchUpdates() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsColumnAliasing() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsConvert() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * This overload never reads either of its java.sql.Types arguments. Every pair of codes leads
     * to the same throw as the no-argument form above.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsGroupBy() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsNamedParameters() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsOuterJoins() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsPositionedDelete() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Neither the type nor the concurrency code is examined. Every combination throws.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Returns false for every holdability code, including ResultSet.HOLD_CURSORS_OVER_COMMIT,
     * CLOSE_CURSORS_AT_COMMIT and values that match neither, without reading the argument. It is
     * the one capability check here that returns a value instead of throwing.
     */
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        return false;
    }

    /**
     * The type argument is ignored, so even TYPE_FORWARD_ONLY, the most basic result-set type,
     * gets an exception instead of true or false.
     */
    public boolean supportsResultSetType(int type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSavepoints() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsStatementPooling() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws rather than returning RowIdLifetime.ROWID_UNSUPPORTED, so no lifetime value can be
     * read from this object.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The catalog-filtered overload behaves the same as the no-argument getSchemas above and
     * ignores both of its arguments.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Auto-commit failure behaviour is not reported; the method throws like the other capability
     * queries.
     */
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsStoredProcedures() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * The isolation level argument is ignored. TRANSACTION_NONE and the higher levels all throw
     * alike, and supportsTransactions below throws as well.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsTransactions() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsUnion() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean supportsUnionAll() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean updatesAreDetected(int type) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    public boolean usesLocalFiles() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Pseudo-column lookup follows the same pattern as the other catalog queries: its arguments
     * are not read and no ResultSet is produced.
     */
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Whether generated keys are returned is not reported, and supportsGetGeneratedKeys above also
     * throws.
     */
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws for every interface argument, including DatabaseMetaData and this class itself, so
     * even unwrapping to the object's own type fails.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }

    /**
     * Throws instead of answering true or false. A caller that uses isWrapperFor as a guard before
     * unwrap must catch the exception, since neither wrapper method yields a result.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw Util.createUnsupportedJDBCOperation();
    }
}

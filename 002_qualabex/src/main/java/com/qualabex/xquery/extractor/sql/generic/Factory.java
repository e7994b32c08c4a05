/*
 * Declares the per-database factory used by the generic SQL extractor. It creates the SQL and
 * algebra visitors and the type mapper for a session, gives option defaults and adjusts
 * configuration after connecting. It also manages one temporary table, supplying its creation,
 * drop, statement text, name and column names.
 */
package com.qualabex.xquery.extractor.sql.generic;

import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.util.XQueryException;

public interface Factory
{
	GenericSqlVisitor createGenerateSqlVisitor(ExtractorSession session) throws XQueryException;
	GenericAlgebraVisitor createAlgebraDbSpecificVisitor(ExtractorSession session);
	Object getOptionDefault(ExtractorSession session, int option);
	TypeMapper createTypeMapper(ExtractorSession session);
	void postConnectConfigurationChange(ExtractorMetaData meta, SqlAdapterConfig configuration) throws XQueryException;
	void checkTempTable(ExtractorSession session, ExtractorPragma pgm) throws XQueryException;
	void dropTempTable(ExtractorSession session) throws XQueryException;
	String[] getTempTableCreateStmt(ExtractorSession session, ExtractorPragma pgm) throws XQueryException;
	/**
	 * In FactoryImpl the var argument is written into the text as a literal and the remaining
	 * columns become bind markers, so callers bind only the value, instance and key parameters.
	 */
	String getTempTableInsertStmt(ExtractorSession session, ExtractorPragma pgm, SqlGlobalCollection.TempTableEntry tt, int var) throws XQueryException;
	String getTempTableDeleteStmt(ExtractorSession session) throws XQueryException;
	String getTempTableColumnName(ExtractorSession session, ExtractorPragma pgm, int valueXQType) throws XQueryException;
	String getTempTableName(ExtractorSession session) throws XQueryException;
	String getTempTableVarCol();
	String getTempTableInstCol();
	String getTempTableKeyCol();
}

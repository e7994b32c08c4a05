package com.qualabex.xquery.extractor.sql.sqlserver;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.CatalogConfig;
import com.qualabex.xquery.config.ColumnConfig;
import com.qualabex.xquery.config.ConfigFilter;
import com.qualabex.xquery.config.FunctionConfig;
import com.qualabex.xquery.config.SchemaConfig;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.config.TableConfig;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.extractor.sql.generic.FactoryImpl;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenericSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.TypeMapper;
import com.qualabex.xquery.util.XQueryException;

/**
 * Factory for Sql Server
 * 
 */
public class SQLServerFactory extends FactoryImpl
{

	/**
	 * @see FactoryImpl#createGenerateSqlVisitor(ExtractorSession)
	 */
	@Override
	public GenericSqlVisitor createGenerateSqlVisitor( ExtractorSession session ) throws XQueryException
	{
		return new SQLServerSqlVisitor( session );
	}

	/**
	 * @see FactoryImpl#createAlgebraDbSpecificVisitor(ExtractorSession)
	 */
	@Override
	public GenericAlgebraVisitor createAlgebraDbSpecificVisitor( ExtractorSession session )
	{
		return new SQLServerAlgebraVisitor( session );
	}

    /**
     * Get default values
     * @see FactoryImpl#getOptionDefault(ExtractorSession, int)
     */
	@Override
	public Object getOptionDefault( ExtractorSession extractorSession, int option )
	{
		// Each listed option has a fixed default, and any other option yields null.
		switch( option )
		{
			case StaticContext.OPTION_SQL_DECORRELATE_SUBQUERIES:
				return Boolean.FALSE;
				
			case StaticContext.OPTION_SQL_DECIMAL_CAST:
				// Two-element array: precision 38 first, then scale 19.
				return new Integer[] { new Integer( 38 ), new Integer( 19 ) };
				
			case StaticContext.OPTION_SQL_VARCHAR_CAST:
				return new Integer( 8000 );
				
			case StaticContext.OPTION_SQL_UPDATE_DEFER_ALGORITHM:
				// Version-dependent default: 2 on major version 8, 1 on any other version.
				if ( extractorSession.databaseMajor == 8 ) 
					return new Integer(2);
				return new Integer(1);
				
			case StaticContext.OPTION_SQL_ORDER_BY_ON_VALUES:
				return new Integer( 1 );
		}
		return null;
	}
	
	/**
	 * @see FactoryImpl#createTypeMapper(ExtractorSession)
	 */
	@Override
	public TypeMapper createTypeMapper( ExtractorSession extractorSession )
	{
		return new SQLServerTypeMapper( extractorSession );
	}

	/**
	 * @see FactoryImpl#postConnectConfigurationChange
	 */
	@Override
	public void postConnectConfigurationChange( ExtractorMetaData metadata, SqlAdapterConfig config ) throws XQueryException
	{
		// dummy definition for the "sqs-nodes" call		
		CatalogConfig catalog = (CatalogConfig) config.getChildByName( metadata.getCurrentCatalog() );
		// A missing catalog or schema node is created, so the function can always be attached
		// under the current schema.
		if( catalog == null )
		{
			catalog = new CatalogConfig( metadata.getCurrentCatalog(), null, null );
			config.addChild( catalog );
		}
		SchemaConfig schema = (SchemaConfig) catalog.getChildByName( metadata.getCurrentSchema() );
		if( schema == null )
		{
			schema = new SchemaConfig( metadata.getCurrentSchema(), null, null );
			catalog.addChild( schema );
		}

		// the 'sqs-nodes' definition must not be present already
		ConfigFilter check = schema.getChildByName( "sqs-nodes" );
		// This method adds the definition itself, so a second call on the same configuration ends
		// in this EX6504 error.
		if( check != null )
			throw new XQueryException( "EX6504", ExtractorMessage.Messages, "sqs-nodes"  );
		
		// single result column of any type
		ColumnConfig column = new ColumnConfig( "col", null );
		column.setSchemaType( "anyType" );
		
		// now build the other configuration item
		TableConfig resultset = new TableConfig( null, null, null );
		resultset.addChild( column );
		
		// The function holds one result-set table containing the single column and is added to the
		// current schema.
		FunctionConfig function = new FunctionConfig( "sqs-nodes", null, null );
		function.addChild( resultset );
		
		schema.addChild( function );
	}
	
	/**
	 * Get SQL queries to create the temporary table
	 * 
	 * @param session extractor session
	 * @return SQL statement to create table
	 * @throws XQueryException
	 */
	@Override
	public String[] getTempTableCreateStmt( ExtractorSession session, ExtractorPragma pragmas ) throws XQueryException
	{		
		// The statement opens with three int columns, the first of them NOT NULL. getColumnTypes
		// gets the buffer before the closing parenthesis, so anything it writes lands inside the
		// column list.
		StringBuffer createStmt = new StringBuffer( "CREATE TABLE " );
		createStmt.append( getTempTableName( session ) );
		createStmt.append( " (" );
		createStmt.append( getTempTableVarCol() );
		createStmt.append( " int NOT NULL," ); 
		createStmt.append( getTempTableInstCol() );
		createStmt.append( " int," );
		createStmt.append( getTempTableKeyCol() );
		createStmt.append( " int" );
		getColumnTypes( session, pragmas, createStmt );
		createStmt.append( ")" );
		
		String suffix = session.configFile.getTempTableCreateSuffix();
		
		// A configured suffix follows the closing parenthesis after one space; without one the
		// statement ends at ')'. The statement is returned in a one-element array.
		if ( suffix != null ) {
			createStmt.append( " " );
			createStmt.append( suffix );
		}
		
		return new String[]{createStmt.toString()};
	}

	/**
	 * @see FactoryImpl#getTempTableColumnType(ExtractorSession, ExtractorPragma, int, boolean)
	 */
	@Override
	protected String getTempTableColumnType( ExtractorSession session, ExtractorPragma pragmas, int xType, boolean forceNVarchar ) throws XQueryException
	{
		String xTypeAsString = BuiltInType.asString( xType, null, null );
		// A column type configured for the type's name wins, and the switch runs only when none is
		// configured.
		String type = session.configFile.getTempTableColumn( xTypeAsString );
		
		if ( type == null )
		{
			switch( xType )
			{
				case 1:
				case 2:
					int maxVarChar = pragmas.getVarcharMaxLength();
					
					if ( forceNVarchar )
					{
						type = "nvarchar(" + (maxVarChar > 4000 ? 4000 : maxVarChar) + ") collate database_default";
					}
					else
					{
						type = "varchar(" + (maxVarChar > 8000 ? 8000 : maxVarChar) + ") collate database_default";
					}
					session.tempTableMaxVarChar = maxVarChar;
					break;
				
				case 39:
					type = "bit";
					break;
							
				case 14:
					int prec = pragmas.getDecimalPrecision();
					int scale = pragmas.getDecimalScale();
					type = "decimal(" + prec + "," + scale + ")";
					// The precision and scale used for the column are also stored on the session.
					session.tempTableDecimalPrecision = prec;
					session.tempTableDecimalScale = scale;
					break;

				case 19:
				case 20:			
				case 21:
					type = "int";
					break;
					
				case 32:
					// From major version 10, these codes get the date and datetime2 types. Earlier
					// versions use datetime.
					if( session.databaseMajor >= 10 )
						return "date";
					return "datetime";
					
				case 31:
					if( session.databaseMajor >= 10 )
						return "datetime2";
					type = "datetime";
					break;
					
				case 33:
					if( session.databaseMajor >= 10 ) {
					}
					return "datetime";
					
				case 13:
					type = "float";
					break;
					
				case 12:
					type = "real";
					break;
						
				case 15:			
				case 18:
					type = "bigint";
					break;
					
				case 41:
					int maxVarBinary = pragmas.getVarcharMaxLength();
					type = "varbinary("+(maxVarBinary > 8000 ? 8000 : maxVarBinary)+")";
					break;
			}
		}
		
		// Null when neither the configuration nor the switch supplies a type.
		return type;
	}
	
	/**
	 * Remove the created temporary table
	 * 
	 * @param session extractor session
	 * @throws XQueryException
	 */
	@Override
	public void dropTempTable( ExtractorSession session ) throws XQueryException
	{
	}
	
}

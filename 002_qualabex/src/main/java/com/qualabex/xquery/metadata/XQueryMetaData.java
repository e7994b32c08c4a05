package com.qualabex.xquery.metadata;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.saxonica.schema.PreparedSchema;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;

/**
 * Schema and collection metadata for a data source, used to type collection calls in a query's
 * static context.
 */
public interface XQueryMetaData{
	
    public String[] getPropertyList();

    public Object getProperty(String propertyId) throws XQueryException;
    
    /**
     * Registers types for the collections named by the context's input functions. ignoreUnknown
     * controls whether a collection without schema information raises an error.
     */
    public void syncStaticContext(StaticContext context, boolean ignoreUnknown) throws XQueryException;
        
    /**
     * Get the defined XML collections in the data source.
     * @return Collections (or tables) in the data source.
     */
    public Collection getCollections() throws XQueryException;

    /**
     * Get metadata interface for a collection.
     * @param collectionURI Name of collection.
     * @return Meta data for a collection.
     */
    public Collection getCollectionMetaData(String collectionURI) throws XQueryException;
    
    public CollectionMetaData getCollectionByTypeName(String rowTypeName) throws XQueryException;
    public PreparedSchema getSchemaByTypeName(String rowTypeName) throws XQueryException;
    public CollectionMetaData getCollectionByRowTypeName(String rowTypeName) throws XQueryException;
    public PreparedSchema getSchemaByRowTypeName(String rowTypeName) throws XQueryException;
    
    public Collection getFunctionMetaData(String functionName);
    
    /**
     * Get source name.
     * @return Source Name.
     */
    public String getSourceName() throws XQueryException;

    /**
     * Get a prepared schema with the given namespace URI.
     * If the schema is not already loaded, load it from the resource provider.
     * @param uri Namespace URI.
     * @return The prepared schemas with that URI or null if the schema cannot be found.
     */
    public PreparedSchema getSchema(String uri) throws XQueryException;
    
    /**
     * Whether empty sorts before or after other values; SchemaFileMetaData answers least.
     */
    public boolean emptyIsLeast() throws XQueryException;
    
    public boolean emptyIsGreatest() throws XQueryException;
}

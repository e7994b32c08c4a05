package com.qualabex.xquery.metadata;

import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;

/**
 * Metadata for one collection: its type, its properties by numeric id, the schemas it uses and its
 * source name.
 */
public interface CollectionMetaData{
	
	public static final int COLLECTION_TYPE_UNSPECIFIED = -1;
	public static final int COLLECTION_TYPE_TABLE			= 1;
	
	/**
	 * Get Type of collection.
	 * @return One of COLLECTION_TYPE_*.
	 * @see COLLECTION_TYPE_UNSPECIFIED
	 * @see COLLECTION_TYPE_TABLE
	 */
	public int getCollectionType();
	
	/**
	 * Looks up a property by numeric id; SchemaFileCollectionMetaData returns null for every id.
	 */
	public Object getCollectionPropery(int propertyId);

    /**
     * Get schemas that are/were used by a collection.
     * @return Set of prepared schemas.
     */
    public Collection getSchemas() throws XQueryException;

    /**
     * Get source name.
     * @return Source Name.
     */
    public String getSourceName() throws XQueryException;
}

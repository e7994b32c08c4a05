/*
 * Marker type with no members; SchemaFileCollectionMetaData implements it so document lookups can
 * return it.
 */
package com.qualabex.xquery.metadata;

public interface DocumentMetaData{

}

/*
 * Holds the message catalog and error codes that SchemaFileMetaData passes to XQueryException when
 * a collection argument is not a literal or has no declaration.
 */
package com.qualabex.xquery.metadata;

import com.qualabex.xquery.util.Message;

/**
 * Holds messages for data source framework.
 */
public class SchemaFileMessage{

	public static final Message Messages = new Message(SchemaFileMessage.class, "message.properties");

	public static final String INTERNAL_ERROR = "XFA0001";
	public static final String COLLECTION_NOT_FOUND = "XFA0002";
	public static final String COLLECTION_PARAMETER_NOT_ALLOWED = "XFA0003";
    
}

/*
 * Holds namespace URIs and integer codes for the schema package; SchemaManager registers an empty
 * predefined schema under the XML Schema, XDT and ellefen XQuery URIs.
 */
package com.qualabex.xml.schema;

/**
 * Defines some convenient constant values used throughout the Schema package.
 */
public class SchemaConstants
{
    public static final String XMLSCHEMA_URI = "http://www.w3.org/2001/XMLSchema";
    
    public static final String XDT_URI = "http://www.w3.org/2005/xpath-datatypes";
    public static final String ELLEFEN_XQUERY = "http://www.datadirect.com/xquery";
    /**
     * Null marks "no namespace" on the ellefen side; SchemaManager.ellefen2saxonNamespace turns it
     * into an empty string for Saxon.
     */
    public static final String ELLEFEN_TYPES_URI = null;
    
    public static final int REQUIRED = 5;
    public static final int PROHIBITED = 4;
    public static final int RESTRICTION = 1;
}

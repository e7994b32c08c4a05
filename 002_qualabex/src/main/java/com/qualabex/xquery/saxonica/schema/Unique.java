package com.qualabex.xquery.saxonica.schema;

/**
 * Saxon implementation of the xs:unique element in XML Schema
 *
 */

public class Unique extends IdentityConstraint {
}

/*
 * Marks a key constraint, which IdentityConstraint serializes as a "key" element.
 */
package com.qualabex.xquery.saxonica.schema;

/**
 * A KeyRef may reference this type, but not another KeyRef.
 */
public class Key extends IdentityConstraint {


}

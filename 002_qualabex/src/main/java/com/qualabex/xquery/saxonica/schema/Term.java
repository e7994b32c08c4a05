package com.qualabex.xquery.saxonica.schema;

/**
 * Marker interface implemented by the terms (particles) of a schema content model.
 */

public interface Term {
}

package com.qualabex.xquery.extractor.algebra.nodes;

/**
 * The logical literal node superclass.
 */
public abstract class Literal extends Expression {

}

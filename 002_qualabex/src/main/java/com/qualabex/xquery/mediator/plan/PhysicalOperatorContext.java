/*
 * Marker type for per-run operator state; each operator casts it to its own context class.
 */
package com.qualabex.xquery.mediator.plan;

public interface PhysicalOperatorContext
{

}

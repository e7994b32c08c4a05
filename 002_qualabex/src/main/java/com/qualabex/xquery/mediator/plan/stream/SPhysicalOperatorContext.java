/*
 * Marker interface with no methods for operator context types.
 */
package com.qualabex.xquery.mediator.plan.stream;

interface SPhysicalOperatorContext {
    // marker interface.
}

/*
 * Streaming value that is read one SItem at a time through repeated nextItem calls.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.XQueryException;

interface SSequence extends SValueRepresentation {
    SItem nextItem() throws XQueryException;
}

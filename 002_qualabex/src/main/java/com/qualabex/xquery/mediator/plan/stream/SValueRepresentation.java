package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.XQueryException;

interface SValueRepresentation {
    /**
     * @return <code>Integer.MAX_VALUE</code> (indeterminate number of items), <code>1</code> or <code>0</code>
     * @see com.qualabex.xquery.typing.Quantifier
     */
    int getQuantifier();

    SSequence iterate();

    /**
     * Will either return an <code>SItem</code> or <code>null</code> if value consists of zero or more than one items.
     */
    SItem trySingleton() throws XQueryException;
}

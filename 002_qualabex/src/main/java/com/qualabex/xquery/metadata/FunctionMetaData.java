package com.qualabex.xquery.metadata;

import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;

/**
 * Metadata for a function: the schemas it uses and its source name.
 */
public interface FunctionMetaData{

    /**
     * Get schemas that are/were used by a function.
     * @return Set of prepared schemas.
     */
    public Collection getSchemas() throws XQueryException;

    /**
     * Get source name.
     * @return Source Name.
     */
    public String getSourceName() throws XQueryException;
}

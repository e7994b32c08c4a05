package com.qualabex.xquery.mediator.projection;

import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.XQueryException;

/**
 * An XQueryStreamReader that a {@link ProjectingXQueryStreamReader} can project: besides the
 * events it can skip the content of an element and report the namespaces in scope of the
 * current element.
 */
public interface ProjectableXQueryStreamReader extends XQueryStreamReader {

    /**
     * Called on a start element (event 1) whose namespaces in scope must be reported with it,
     * although the ancestors declaring them are not projected.
     */
    void preserveNamespaces() throws XQueryException;

    /**
     * @return <code>true</code> if {@link #skipElement()} may be called.
     */
    boolean supportsSkipElement();

    /**
     * Called on a start element (event 1): moves to the matching end element (event 2) without
     * reporting the content in between.
     */
    void skipElement() throws XQueryException;
}

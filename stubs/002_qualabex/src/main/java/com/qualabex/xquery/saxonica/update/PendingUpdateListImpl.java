// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.update;

import com.qualabex.xquery.saxon.expr.PendingUpdateList;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Collections;
import java.util.Set;

/**
 * The pending update list of an updating query. Updates are not available, so none are ever
 * added or applied.
 */

public class PendingUpdateListImpl implements PendingUpdateList {

    public PendingUpdateListImpl(SchemaAwareConfiguration config) {
    }

    public void apply(XPathContext context, int validationMode) throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

    /**
     * @return the trees affected by the updates: none
     */

    public Set getAffectedTrees() {
        return Collections.EMPTY_SET;
    }

    public void addPutAction(NodeInfo node, String uri) throws XPathException {
        throw new XPathException("Operation requires a license for schema-aware processing");
    }

}

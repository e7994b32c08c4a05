package com.qualabex.xquery.mediator.conversion;

import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The values bound to the external variables of a query, from the Java side, before they are
 * handed to an execution context. The values are kept under the value key of the variable name
 * ("namespace-uri:local-part", see expr.QName.getValueKey()).
 */
public abstract class ExternalVariableBindings {

    /**
     * The bound values, by value key of the variable name.
     */
    protected Map bindings = new HashMap();

    /**
     * Returns the object model factory with which items are built from the bound Java values.
     */
    protected abstract ObjectModelFactory getOMFactory();

    /**
     * Turns the value key of a variable name back into a name for messages: the local part, in
     * Clark notation "{namespace-uri}local-part" when the name has a namespace. The namespace URI
     * may itself contain colons, so the key is split at its last colon.
     */
    protected static String KeyValue2VarName(String key) {
        int ix = key.lastIndexOf(':');
        String uri = key.substring(0, ix);
        String localPart = key.substring(ix + 1);
        return uri.length() == 0 ? localPart : '{' + uri + '}' + localPart;
    }
}

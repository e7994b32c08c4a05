// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.event.ProxyReceiver;

/**
 * The head of a document validation pipeline. The ValidationStack further down reports that
 * validation is not available, so this stage passes events on.
 */

public class DocumentValidator extends ProxyReceiver {
}

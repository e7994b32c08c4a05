// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.extra;

import com.qualabex.xquery.saxon.expr.Optimizer;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * The optimizer of schema-aware processing, which is not available.
 */

public class OptimizerSA extends Optimizer {

    public OptimizerSA(SchemaAwareConfiguration config) {
        super(config);
        throw new UnsupportedOperationException("Operation requires a license for schema-aware processing");
    }

}

/*
 * Schema-aware transformer factory whose newTransformer returns the identity transformer built on
 * this factory's configuration, so copies go through the namespace-reducing serializer pipeline.
 */
package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxonica.SchemaAwareTransformerFactory;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

public class CustomSchemaAwareTransformerFactory extends SchemaAwareTransformerFactory {

    public CustomSchemaAwareTransformerFactory(Configuration config) {
        super(config);
    }

    public Transformer newTransformer()
    throws TransformerConfigurationException {
        return new CustomIdentityTransformer(getConfiguration());
    }
}

package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.value.Whitespace;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
  * A SingleNamespaceSchema is a prepared XML Schema forming part of a SchemaAwareConfiguration.
  * It holds schema components originating from a single namespace
  */
public class SingleNamespaceSchema extends PreparedSchema {

    private String targetNamespace;

    public SingleNamespaceSchema(SchemaAwareConfiguration config, String targetNamespace) {
        super(config);
        // Unlike setTargetNamespace, the constructor rejects null rather than mapping it to the
        // empty string, and it does not trim.
        if (targetNamespace == null) {
            throw new NullPointerException("targetNamespace");
        }
        this.targetNamespace = targetNamespace;
    }


    /**
     * Set the target namespace of the schema
     * @param namespace the namespace; null is treated as the empty string
     */
    public void setTargetNamespace(String namespace) {
        if (namespace == null) namespace = "";
        // Trimmed, so a namespace with surrounding whitespace is stored the same as its trimmed
        // form.
        targetNamespace = Whitespace.trim(namespace);
    }

    /**
     * Get the target namespace of the schema
     * @return the namespace
     */
    public String getTargetNamespace() {
        return targetNamespace;
    }

}

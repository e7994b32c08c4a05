// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.SchemaException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A model group (sequence, choice or all) of a complex type's content model.
 */

public abstract class ModelGroup extends SchemaStructure implements Term {

    /**
     * The particles of the group, in the order they were added
     */

    protected List contentModel = new ArrayList();

    /**
     * Get an iterator over the particles of the group
     */

    public Iterator iterateParticles() {
        return contentModel.iterator();
    }

    /**
     * Get the particles of the group
     * @param simplified true to get the simplified content model
     */

    public List getListOfParticles(boolean simplified) {
        return simplified ? getSimplifiedContentModel() : contentModel;
    }

    /**
     * Simplifying a content model is part of compiling a schema, which is not available, so the
     * particles are returned as they were added.
     */

    public List getSimplifiedContentModel() {
        return contentModel;
    }

    /**
     * Test whether the group has no particles
     */

    public boolean isEmpty() {
        return contentModel.isEmpty();
    }

    /**
     * Validating a model group is part of compiling a schema, which is not available.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

}

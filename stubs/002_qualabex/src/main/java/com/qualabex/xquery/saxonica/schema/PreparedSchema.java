// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.BuiltInType;
import com.qualabex.xquery.saxon.type.SchemaComponent;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A set of schema components. Components come only from the schema compiler, which is not
 * available, so a schema here holds none of its own: it knows the built-in types only.
 */

public class PreparedSchema implements Serializable {

    protected PreparedSchema() {
    }

    /**
     * @param config the configuration the schema belongs to
     */

    public PreparedSchema(SchemaAwareConfiguration config) {
    }

    /**
     * Get the type with a given fingerprint
     * @return the built-in type with that fingerprint, or null if there is none
     */

    public SchemaType getType(int fingerprint) {
        return BuiltInType.getSchemaType(fingerprint);
    }

    /**
     * @return null: the schema holds no element declarations
     */

    public ElementDecl getElementDecl(int fingerprint) {
        return null;
    }

    /**
     * @return null: the schema holds no attribute declarations
     */

    public AttributeDecl getAttributeDecl(int fingerprint) {
        return null;
    }

    /**
     * @return null: the schema holds no identity constraints
     */

    public IdentityConstraint getIdentityConstraint(int fingerprint) {
        return null;
    }

    /**
     * @return the target namespaces of the schema's components: none
     */

    public Set getTargetNamespaces() {
        return Collections.EMPTY_SET;
    }

    /**
     * @return the types of the schema derived by extension from a built-in type: none
     */

    public Set getExtensionsOfBuiltInType(int fingerprint) {
        return Collections.EMPTY_SET;
    }

    /**
     * @return null: the schema was read from no schema document
     */

    public String getSystemId() {
        return null;
    }

    /**
     * Copying components between schemas is part of compiling a schema, which is not available.
     */

    public void copyTo(PreparedSchema target, SchemaCompiler compiler) throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

    /**
     * Resolving a reference is part of compiling a schema, which is not available.
     */

    public static SchemaComponent validateReference(ComponentReference reference, SchemaCompiler compiler)
            throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

}

package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.BuiltInType;
import com.qualabex.xquery.saxon.type.SchemaComponent;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.UnresolvedReferenceException;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;

/**
 * A TypeReference is a reference to a schema type; the reference is by name,
 * and it is resolved later with the help of a SchemaCompiler.
 *
 */

public class TypeReference extends SchemaStructure implements ComponentReference {

    private int fingerprint;
    private SchemaType target;

    /**
     * Construct a TypeReference to a type in a prepared schema
     * @param nameCode name code of the name of the referenced type
     * @param config the Configuration
     * @param locator information about the location of the element in the schema document,
     * used for diagnostic purposes. May be null.
     */

    public TypeReference(int nameCode, SchemaAwareConfiguration config, SourceLocator locator) {
        // The name code is masked to its fingerprint, which is used for lookups and
        // messages.
        this.fingerprint = nameCode & NamePool.FP_MASK;
        if (locator != null) {
            setLocator(locator);
        }
        // Codes below 1024 are taken as built-in types and resolved here at once. tryToResolve
        // looks a type up only if the target is still null.
        if (fingerprint < 1024) {
            // it must be a built-in type
            SchemaType builtIn = BuiltInType.getSchemaType(fingerprint);
            setTarget(builtIn);
        }
        setConfiguration(config);
    }

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Set the target node: the actual Type referenced by this reference
     * @param target the target entity
     */

    public void setTarget(SchemaType target) {
        this.target = target;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int getSymbolSpace() {
        return SymbolSpace.TYPE;
    }

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target==null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * The compiler's prepared schema is searched before the super schema. The super schema here
     * comes from this reference's own configuration, not from the compiler's.
     */
    public void tryToResolve(SchemaCompiler compiler) {
        if (target == null) {
            target = compiler.getPreparedSchema().getType(getFingerprint());
        }
        if (target == null) {
            target = getConfiguration().getSuperSchema().getType(getFingerprint());
        }
    }

    /**
     * Does nothing, so no cycle through a type reference is reported from here.
     */
    public void lookForCycles(PreparedSchema schema, Stack referees, ErrorListener errorListener) throws SchemaException {
    }

}

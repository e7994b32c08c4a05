package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.SchemaComponent;
import com.qualabex.xquery.saxon.type.UnresolvedReferenceException;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
  * An SimpleComponentReference is a reference to a schema component (other than a type); the reference is by name
  * and symbol space, and it is only resolved once a SchemaCompiler is available.
  */

public class SimpleComponentReference extends SchemaStructure implements ComponentReference {

    /**
     * Starts at -1 until a name code is set; a fingerprint taken before that would be -1 &
     * 0xfffff, which is 0xfffff, not -1.
     */
    protected int nameCode = -1;

    protected int symbolSpace;

    protected SchemaComponent target;
    // The target is not set by the constructor; it is set when the reference is resolved.

    // for extension
    protected SimpleComponentReference() {}

    /** Construct a SchemaComponentReference to a component in a given symbol space and with a given name
    * @param symbolSpace the symbol space, e.g. SymbolSpace.ELEMENT
    * @param nameCode the name code of the name
    * @param config the configuration (needed while the schema components are being built)
    */

    public SimpleComponentReference(int symbolSpace, int nameCode, SchemaAwareConfiguration config) {
        this.symbolSpace = symbolSpace;
        this.nameCode = nameCode;
        setConfiguration(config);
    }

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Set the name code
     * @param nameCode The name code to set.
     */
    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the fingerprint
     * @return the fingerprint (the name code with its prefix bits removed)
     */
    public int getFingerprint() {
        // Keeps the low 20 bits only. For example, a name code of 0x300005 gives fingerprint 5.
        return nameCode & 0xfffff;
    }

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Get the symbol space
     * @return the symbol space, e.g. SymbolSpace.ELEMENT
     */
    public int getSymbolSpace() {
        return symbolSpace;
    }

    /**
     * Get the target of the reference. If it is not resolved, throws an exception
     * @return the target of the reference
     * @throws com.qualabex.xquery.saxon.type.UnresolvedReferenceException if the reference has not yet been resolved
     */
    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        // An unresolved target is reported by exception rather than by returning null, so callers
        // that can tolerate it should test isResolved first.
        if (target==null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Set the target of the reference
     * @param target the referenced component
     */

    public void setTarget(SchemaComponent target) {
        this.target = target;
    }

    /**
     * Attempt to resolve the reference
     * @param compiler schema compilation episode
     */
    public void tryToResolve(SchemaCompiler compiler) {

        // The compiler's own prepared schema is searched first, so a component found there wins
        // over one of the same name in the super schema.
        if (target == null) {
            tryToResolve(compiler.getPreparedSchema());
        }

        // The super schema is consulted only when the first lookup left the target null.
        if (target == null) {
            tryToResolve(compiler.getConfiguration().getSuperSchema());
        }

    }

    /**
     * Attempt to resolve the reference, given a schema to look in
     * @param schema the schema to search
     */
    private void tryToResolve(PreparedSchema schema) {
        // Only element and attribute references can be resolved here; any other symbol space
        // throws IllegalStateException. The target takes whatever the lookup returns.
        switch (symbolSpace) {
            case SymbolSpace.ELEMENT:
                target = schema.getElementDecl(getFingerprint());
                break;
            case SymbolSpace.ATTRIBUTE:
                target = schema.getAttributeDecl(getFingerprint());
                break;
            default:
                throw new IllegalStateException();
        }

    }

}

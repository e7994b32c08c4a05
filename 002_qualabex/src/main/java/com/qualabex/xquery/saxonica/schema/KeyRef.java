package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.trans.Err;
import com.qualabex.xquery.saxon.type.SchemaComponent;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.UnresolvedReferenceException;

/**
 * A "keyref" element, possibly including selector and field definitions
 *
 */

public class KeyRef extends IdentityConstraint implements ComponentReference {

    /**
     * The referenced constraint's name as a fingerprint. It is also used to build the error
     * messages below.
     */
    private int referFingerprint;
    /**
     * Null until resolved. tryToResolve() overwrites any value given by setTargetKey, and fixup()
     * clears it when the target is itself a keyref.
     */
    private IdentityConstraint target;


    /**
     * Construct a key reference
     */

    public KeyRef() {}


    /**
     * Construct a key reference specifying the fingerprint of the target constraint
     *
     * @param refer the fingerprint of the target key
     */

    public KeyRef(int refer) {
        setReferFingerprint(refer);
    }


    /**
     * Get the fingerprint of the key that is referenced
     *
     * @return the fingerprint of the referenced IdentityConstraint component
     */

    public int getReferFingerprint() {
        return referFingerprint;
    }

    /**
     * Set the fingerprint of the referenced key.
     *
     * @param referFingerprint the fingerprint of the referenced key
     */

    public void setReferFingerprint(int referFingerprint) {
        this.referFingerprint = referFingerprint;
    }

    /**
     * Set the target identity constraint
     *
     * @param key the identity constraint (keyref, key, or unique) which is referenced
     */

    public void setTargetKey(IdentityConstraint key) {
        target = key;
    }

    /**
     * Attempt to resolve the reference to the target identity constraint
     *
     * @param compiler The SchemaCompiler holds details of the schema being loaded
     */

    public void tryToResolve(SchemaCompiler compiler) {

        // look first in the object model

        target = compiler.getPreparedSchema().getIdentityConstraint(referFingerprint);

        // The super schema is consulted only when the prepared schema has no match, so a local
        // constraint wins over a predefined one with the same fingerprint. If both lookups miss,
        // target stays null.
        if (target == null) {
            // look in the supercontext for predefined schema objects

            target = compiler.getConfiguration().getSuperSchema().
                    getIdentityConstraint(referFingerprint);
        }
    }

    /**
     * Ask whether a reference to another schema component has been resolved
     *
     * @return true if the reference has been resolved
     */

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Get the component referenced by this ComponentReference
     *
     * @return the target component
     * @throws UnresolvedReferenceException if the target component has not been resolved
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        // Unlike isResolved(), this does not return null for an unresolved reference; it throws.
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Get the kind of component being referenced.
     *
     * @return the symbol space of identity constraints
     */

    public int getSymbolSpace() {
        return 807;
    }

    /**
     * Perform fix-up upon this component
     *
     * @param compiler The SchemaCompiler used during schema building.
     */


    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Resolution runs only from status 0. Any other status skips it and goes straight to the
        // success status below.
        if (getFixupStatus() == 0) {
            setFixupStatus(2);
            IdentityConstraint key =
                    (IdentityConstraint)PreparedSchema.validateReference(this, compiler);
            // No error is reported here for an unresolved reference. The status is set to 4 and
            // false is returned.
            if (key == null) {
                setFixupStatus(4);
                return false;
            }
            // A keyref must point at a key or unique constraint. The target is cleared so that
            // isResolved() reports false afterwards.
            if (key instanceof KeyRef) {
                compiler.error("The key reference " +
                        Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                        " refers to a key reference, not to a key or unique constraint", this);
                target = null;
                setFixupStatus(4);
                return false;
            }
            // The referenced key is fixed up as well, before this keyref is marked done. Its
            // return value is not checked.
            key.fixup(compiler);
        }
        setFixupStatus(3);
        return true;
    }

    /**
     * Validate this schema component
     *
     * @throws com.qualabex.xquery.saxon.type.SchemaException
     *          if the component is invalid
     * @param compiler
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The base result is kept, so any keyref error below is reported in addition to a name,
        // selector or field error.
        boolean result = super.validate(compiler);
        // Resolving again here lets validate() work whether or not fixup() ran first.
        tryToResolve(compiler);
        if (target == null) {
            compiler.error("Identity constraint " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                    " is referenced, but has not been declared", this);
            result = false;
        } else if (target instanceof KeyRef) {
            compiler.error("The key reference " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                    " refers to a key reference, not to a key or unique constraint", this);
            result = false;
        } else if (getFields().size() != target.getFields().size()) {
            compiler.error("The key reference " +
                    Err.wrap(getConfiguration().getNamePool().getDisplayName(referFingerprint)) +
                    " has a different number of fields from the identity constraint that it references", this);
            result = false;
        }
        return result;
    }


}

package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.UnresolvedReferenceException;

/**
  * This class represents an UnresolvedReferenceException, which arises when a reference to a schema component
  * cannot be resolved.
  */
public class UnresolvedReferenceExceptionImpl extends UnresolvedReferenceException {

    private ComponentReference reference;

    public UnresolvedReferenceExceptionImpl(ComponentReference ref) {
        // The fixed text passed to the superclass is overridden by getMessage, which builds the
        // detail from the reference each time it is called.
        super("Unresolved reference to schema component");
        reference = ref;
    }

    public ComponentReference getComponentReference() {
        return reference;
    }

    /**
      * Get the associated message.
      * @return the error message (that is, a description of the reason why a component
      * could not be resolved)
      */

    public String getMessage() {
        // The names come from the reference at message time, via its configuration's name pool. A
        // symbol space with no name is printed as null.
        String typeName = SymbolSpace.getSymbolSpaceName(reference.getSymbolSpace());
        String objectName = reference.getConfiguration().getNamePool().getClarkName(reference.getFingerprint());
        return "The schema contains an unresolved reference to " +
            typeName + ' ' + objectName +
            " at line " + reference.getLineNumber() +
            " in " + reference.getSystemId();
    }

}

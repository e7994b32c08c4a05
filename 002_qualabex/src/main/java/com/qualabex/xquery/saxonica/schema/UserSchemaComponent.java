package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.SchemaComponent;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.UnresolvedReferenceException;

import java.util.Stack;

/**
 * A user-defined schema component, that is, one created from a schema document.
 */

public interface UserSchemaComponent extends SchemaComponent {

    /**
     * Fixup all references to schema components
     * @param fixer the schema compiler
     * @throws SchemaException if an error is detected
     */

    public boolean fixup(SchemaCompiler fixer) throws SchemaException;


    /**
     * Stack a reference to this component; throw an exception if a cycle is found.
     * @param refStack the stack of components visited so far
     * @param typeFixer the schema compiler
     * @throws SchemaException if a cycle is found
     * @throws UnresolvedReferenceException if a reference cannot be resolved
     */

    public void lookForCycles(Stack refStack, SchemaCompiler typeFixer)
    throws SchemaException, UnresolvedReferenceException;


    /**
     * Validate that this component is consistent with itself.
     * @throws SchemaException if the component is invalid
     */

    public boolean validate(SchemaCompiler typeFixer) throws SchemaException;


    /**
     * Perform any "elaboration" of the schema component
     * @throws SchemaException if elaboration fails
     */

    public void elaborate(SchemaCompiler typeFixer) throws SchemaException;

}

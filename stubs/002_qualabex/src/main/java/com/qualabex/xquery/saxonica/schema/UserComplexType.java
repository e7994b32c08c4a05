// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.ComplexType;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;

/**
 * A user-defined complex type. Only the schema compiler, which is not available, makes one.
 */

public abstract class UserComplexType extends UserDefinedType implements ComplexType {

    /**
     * Get the particle of the xs:all compositor of the content model
     */

    public abstract ModelGroupParticle getAllCompositor();

    public abstract AttributeGroupDecl getAttributeGroup();

    /**
     * Get the particle representing the whole content model, including what is inherited from
     * the base type
     */

    public abstract Particle makeExtendedParticle(SchemaCompiler compiler) throws SchemaException;

    /**
     * Derivation of complex types is checked only by the schema-aware processing, which is not
     * available.
     */

    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int block) throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

    /**
     * Element particles are compared only by the schema-aware processing, which is not available.
     * @return a message saying so
     */

    public static String elementParticleMatches(ElementDecl base, ElementDecl derived, SchemaCompiler compiler) {
        return "Operation requires a license for schema-aware processing";
    }

}

package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.AnySimpleType;
import com.qualabex.xquery.saxon.type.AnyType;
import com.qualabex.xquery.saxon.type.ComplexType;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.UnresolvedReferenceException;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Abstract superclass representing a user-defined
 * type, which may be either a simple or a complex type
 */
public abstract class UserDefinedType extends SchemaStructure
        implements Serializable, SchemaType {

    /**
     * -1 marks an anonymous type. Any other value is a name pool code, from which the fingerprint
     * is masked.
     */
    private int nameCode = -1;

    private boolean containingDeclarationIsElement = true;
    /**
     * Stays -1 until setContainingDeclaration is called; getDescription checks this to skip the
     * declaration form.
     */
    private int containingDeclarationName = -1;

    // 1 = restriction, 2 = extension, 4 = union, 8 = list
    private int derivation = 1;
    /**
     * Bit set of forbidden derivation methods, using the same values as the derivation field. 0
     * allows every method.
     */
    protected int finalProhibitions = 0;

    private TypeReference baseTypeReference;

    /**
     * Get the local name of the object
     *
     * @return the local name
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(getNameCode());
    }


    /**
     * Get target namespace.
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(getNameCode());
    }

    /**
     * Determine whether the type is an external type. Always false for user-defined types.
     */

    public boolean isExternalType() {
        return false;
    }

    /**
     * Get the fingerprint that identifies the name of the user-defined type
     */

    public int getFingerprint() {
        if (nameCode == -1) {
            return -1;
        } else {
            // The fingerprint is the low 20 bits of the name code, so any higher bits are dropped:
            // a name code of 0x300015 gives fingerprint 0x15. An anonymous type keeps -1 rather
            // than being masked to 0xfffff.
            return nameCode & 0xfffff;
        }
    }

    /**
     * Get the nameCode that identifies the name of this type.
     *
     * @return -1 if the type is anonymous
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Test if this type is an anonymous type (a type without a name)
     *
     * @return true if this type is an anonymous type
     */

    public boolean isAnonymousType() {
        // A name in the anonymous-type namespace also counts as anonymous, so such a named type is
        // treated the same as one with name code -1.
        return nameCode == -1 ||
                getNamePool().getURI(getFingerprint()).equals("http://ns.saxonica.com/anonymous-type");
    }

    /**
     * Set the nameCode
     *
     * @param nameCode the nameCode of the type definition
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    /**
     * Get the TypeReference representing the base type
     *
     * @return the reference to the base type, or null if none has been set
     */

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the fingerprint of the base type.
     *
     * @return the base type fingerprint, or -1 if no base type reference has been set
     */

    public int getBaseTypeFingerprint() {
        if (baseTypeReference != null) {
            return baseTypeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    /**
     * Get the local name of the type, that is, strip off any namespace prefix
     */

    public String getLocalName() {
        return getName();
    }


    /**
     * Get the display name of the type, as held in the name pool
     *
     * @return the display name of the type
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Ask whether this SchemaType is a complex type (i.e. not a simple type)
     *
     * @return true if this is a Complex Type
     */

    public final boolean isComplexType() {
        // A user-defined type is either simple or complex, so this is just the negation of
        // isSimpleType.
        return !isSimpleType();
    }

    public int getBlock() {
        return 0;
    }

    /**
     * Get the name pool
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the base type. If no base type reference has been set, this is xs:anySimpleType
     * for a simple type and xs:anyType otherwise.
     *
     * @throws com.qualabex.xquery.saxon.type.UnresolvedReferenceException
     *          if the base type reference cannot be resolved
     */

    public SchemaType getBaseType() throws UnresolvedReferenceException {
        // With no reference set, the type derives directly from the root of its hierarchy, chosen
        // by whether it is simple or complex.
        if (baseTypeReference == null) {
            if (isSimpleType()) {
                return AnySimpleType.getInstance();
            } else {
                return AnyType.getInstance();
            }
        }
        return (SchemaType) baseTypeReference.getTarget();
    }

    /**
     * Set the base type
     *
     * @param baseType the reference to the base type
     */

    public void setBaseTypeReference(TypeReference baseType) {
        baseTypeReference = baseType;
    }

    /**
     * Get the derivation method: restriction, extension, union or list
     *
     * @return the derivation method used to derive this type from its base type
     */

    public int getDerivationMethod() {
        return derivation;
    }

    /**
     * Ask whether derivation by the given method is allowed, that is, not prohibited
     * by the "final" settings of this type
     *
     * @param derivation the derivation method to test
     * @return true if none of the given derivation methods is prohibited
     */

    public boolean allowsDerivation(int derivation) {
        // The flags are bits. With final prohibitions 3 (restriction and extension),
        // allowsDerivation(2) is false and allowsDerivation(4) is true. If several bits are
        // passed, one prohibited bit is enough to return false.
        return (finalProhibitions & derivation) == 0;
    }

    /**
     * Set the derivation method of the type, assumed to be "restriction", "extension",
     * "list", or "union"
     */

    public void setDerivationMethodName(String method) throws SchemaException {
        // Names are matched case-sensitively, so anything else, for example "Restriction", throws.
        // A null method throws NullPointerException.
        if (method.equals("restriction")) {
            derivation = 1;
        } else if (method.equals("union")) {
            derivation = 4;
        } else if (method.equals("list")) {
            derivation = 8;
        } else if (method.equals("extension")) {
            derivation = 2;
        } else {
            throw new SchemaException("Unknown derivation method: " + method);
        }
    }

    /**
     * Set the derivation method
     *
     * @param method the derivation method of this type from its base type.
     */

    public void setDerivationMethod(int method) {
        derivation = method;
    }

    /**
     * Handle the "final" attribute of the schema element declaration
     */

    public void setFinalProhibitions(int finalValue) {
        finalProhibitions = finalValue;
    }


    /**
     * Check whether this type is validly derived from a given type
     *
     * @param type  the type from which this type is derived
     * @param block the derivations that are blocked by the relevant element declaration
     * @throws SchemaException if the derivation is not allowed
     */

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        // The cast requires this type to be a ComplexType; on any other type it throws
        // ClassCastException.
        UserComplexType.checkTypeDerivation((ComplexType) this, type, block);
    }

    /**
     * Set the containing declaration. This is the fingerprint of an element or attribute declaration
     * within which this type is embedded, if it has no global name. The purpose is simply to enrich
     * error messages to make the context clearer.
     *
     * @param fingerprint the name of the containing declaration
     * @param isElement   true if the containing declaration is an element declaration,
     *                    false if it is an attribute decaration
     */

    public void setContainingDeclaration(int fingerprint, boolean isElement) {
        containingDeclarationName = fingerprint;
        containingDeclarationIsElement = isElement;
    }

    /**
     * Get a description for messages. This will be the name of the type if it has one,
     * otherwise its containing declaration or its location in the schema document
     *
     * @return a description of the type for use in messages
     */

    public String getDescription() {
        int fp = getFingerprint();
        NamePool pool = getNamePool();
        // Names in the anonymous-type namespace fall through to the containing declaration or the
        // location, so messages never show them. For an element declaration the result reads "of
        // element " followed by its display name.
        if (fp != -1 && !"http://ns.saxonica.com/anonymous-type".equals(pool.getURI(fp))) {
            return pool.getDisplayName(fp);
        } else if (containingDeclarationName != -1) {
            return "of " + (containingDeclarationIsElement ? "element " : "attribute ") +
                    pool.getDisplayName(containingDeclarationName);
        } else {
            // Last resort, used for an anonymous type whose containing declaration was never set.
            return "defined at line " + getLineNumber() + " of " + getSystemId();
        }
    }

    /**
     * Get the name of the element or attribute within which this anonymous type is used
     *
     * @return the fingerprint of the containing declaration, or -1 if none has been set
     */

    public int getContainingDeclarationName() {
        return containingDeclarationName;
    }

    /**
     * Test if the containing declaration is an element declaration or an attribute declaration
     *
     * @return true if the containing declaration is an element declaration,
     *         false if it is an attribute declaration
     */

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElement;
    }

    /**
     * Ask whether this Schema type is the same type as another.
     *
     * @param other the schema type to be compared with this one
     * @return true if the other SchemaType is the same as this one. For two user-defined types
     *         this compares the names and the location of the type definitions in the schema document
     */

    public boolean isSameType(SchemaType other) {
        if (this == other) {
            return true;
        }
        if (other instanceof UserDefinedType) {
            UserDefinedType so = (UserDefinedType) other;
            // Fingerprint alone cannot tell anonymous types apart, because they all share -1 or
            // the anonymous-type namespace. So the line, column and system ID of the definitions
            // must match as well. A null system ID on either side makes the types different unless
            // they are the same object.
            return getFingerprint() == so.getFingerprint() && getLineNumber() == so.getLineNumber() &&
                    getColumnNumber() == so.getColumnNumber() && isSameURI(getSystemId(), so.getSystemId());
        } else {
            // Against a type that is not user-defined, only the fingerprints are compared.
            return getFingerprint() == other.getFingerprint();
        }
    }


    // Compares two URIs, treating "file:///" and "file:/" as equivalent
    private static boolean isSameURI(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return false;
        }
        if (s1.equals(s2)) {
            return true;
        }
        if (s1.startsWith("file:///")) {
            s1 = "file:/" + s1.substring(8);
        }
        if (s2.startsWith("file:///")) {
            s2 = "file:/" + s2.substring(8);
        }
        return s1.equals(s2);
    }

    /**
     * Register a type that is derived from this type by extension
     *
     * @param derived the extended type
     */

    protected void registerExtensionType(UserComplexType derived) {
        if (extendedTypes == null) {
            // The set is created on first registration. Registering the same derived type twice
            // keeps a single entry.
            extendedTypes = new HashSet(5);
        }
        extendedTypes.add(derived);
    }

    /**
     * Get an iterator over all the known types that extend this type
     */

    public Iterator iterateExtensionTypes() {
        if (extendedTypes == null) {
            // An empty iterator is returned instead of null, so callers can loop without a null
            // check.
            return Collections.EMPTY_LIST.iterator();
        } else {
            return extendedTypes.iterator();
        }
    }

    /**
     * Ask whether a given Extension type is registered
     *
     * @param extension the type to look for
     * @return true if the type is registered as a valid extension type
     */

    public boolean hasRegisteredExtension(UserComplexType extension) {
        return extendedTypes != null && extendedTypes.contains(extension);
    }

    protected Set extendedTypes;
    // the registered extension types; null if none have been registered

    public void setExtendedTypes(Set types) {
        // Replaces all registered types. Passing null returns to the state where none are
        // registered.
        extendedTypes = types;

    }
}

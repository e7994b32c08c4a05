package com.qualabex.xquery.saxonica.schema;

/**
 * The symbol space in which a schema component resides.
 *
 */


public abstract class SymbolSpace {

    /**
     * The class holds only constants. The private constructor stops instantiation, and it also
     * stops subclassing from outside this class.
     */
    private SymbolSpace() {}

    /**
     * The value of {@link ComponentReference#getSymbolSpace} for an element declaration
     */
    public static final int ELEMENT = 801;

    /**
     * The value of {@link ComponentReference#getSymbolSpace} for an attribute declaration
     */
    public static final int ATTRIBUTE = 802;

    /**
     * The value of {@link ComponentReference#getSymbolSpace} for a type declaration
     */
    public static final int TYPE = 803;

    /**
     * The value of {@link ComponentReference#getSymbolSpace} for an element group
     */
    public static final int GROUP = 804;

    /**
     * The value of {@link ComponentReference#getSymbolSpace} for an attribute group
     */
    public static final int ATTRIBUTE_GROUP = 805;

    /**
     * The value of {@link ComponentReference#getSymbolSpace} for a notation
     */
    public static final int NOTATION = 806;

    /**
     * The value of {@link ComponentReference#getSymbolSpace} for an identity constraint
     */
    public static final int IDENTITY_CONSTRAINT = 807;

    /**
     * Get a name identifying the symbol space, for diagnostic use
     * @param symbolSpace the symbol space code
     * @return the symbol space name. For symbol spaces other than the above, return null
     */
    public static String getSymbolSpaceName(int symbolSpace) {
        // The codes run from 801 to 807. The names are used in messages such as
        // UnresolvedReferenceExceptionImpl.getMessage, so a new code needs a case here or those
        // messages show null.
        switch (symbolSpace) {
            case ELEMENT:
                return "element";
            case ATTRIBUTE:
                return "attribute";
            case TYPE:
                return "type";
            case GROUP:
                return "group";
            case ATTRIBUTE_GROUP:
                return "attributeGroup";
            case NOTATION:
                return "notation";
            case IDENTITY_CONSTRAINT:
                return "identityConstraint";
            default:
                // An unknown code gives null, which string concatenation prints as "null".
                return null;
        }
    }

}

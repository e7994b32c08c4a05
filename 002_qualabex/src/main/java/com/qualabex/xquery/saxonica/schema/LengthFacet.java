package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.trans.Err;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.SimpleType;
import com.qualabex.xquery.saxon.type.ValidationException;
import com.qualabex.xquery.saxon.value.AnyURIValue;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.Base64BinaryValue;
import com.qualabex.xquery.saxon.value.HexBinaryValue;
import com.qualabex.xquery.saxon.value.QualifiedNameValue;
import com.qualabex.xquery.saxon.value.StringValue;

/**
 * The "length" facet: this acts as a base class for "minLength" and "maxLength"
 */

public class LengthFacet extends Facet {

    /**
     * Package-private so the base-type checks can read another facet's value directly.
     * setIntegerValue and setValue both refuse negative values.
     */
    int requiredLength;

    /**
     * Constructor
     */

    public LengthFacet() {
    }


    /**
     * Get the name of the Facet
     *
     * @return the string "length". Subclasses override this.
     */

    public String getName() {
        return "length";
    }


    /**
     * Get the value of the facet
     *
     * @return the value of the facet, as a string
     */

    public String getValue() {
        // The decimal text of the length; for example, 8 gives "8".
        return "" + requiredLength;
    }


    /**
     * Get the value of the facet, as a long
     *
     * @return the length required
     */

    public long toLong() {
        return requiredLength;
    }


    /**
     * Set the value of the facet as an integer. This method is for use when constructing
     * facets programmatically.
     *
     * @param value the integer value of the length
     * @throws IllegalArgumentException because length can never be negative
     */

    public void setIntegerValue(int value) {
        // Zero is accepted; only negative numbers are rejected.
        if (value < 0) {
            throw new IllegalArgumentException("length facet < 0");
        }
        requiredLength = value;
    }


    /**
     * Set the value of the facet
     *
     * @param value the value of the facet, in the format given in the schema document
     */

    public void setValue(String value) throws SchemaException {
        try {
            // Integer.parseInt accepts a leading sign but rejects surrounding spaces and values
            // beyond the int range, so "3000000000" is reported as not an integer.
            requiredLength = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, 4) + " is not an integer");
        }
        // Zero passes this check; only values below zero are rejected.
        if (requiredLength < 0) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, 4) + " must be a positive integer");
        }
    }

    /**
     * Check the facet that is being applied is allowed given the facets already defined
     *
     * @param base the type against which the facet is to be checked (always a simple type)
     * @throws com.qualabex.xquery.saxon.type.SchemaException
     *          if this combination of facets is invalid
     * @throws com.qualabex.xquery.saxon.type.ValidationException
     *          if this facet contradicts another
     *          facet on the same type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
            throws SchemaException, ValidationException {
        // Base facets are compared only for user-defined bases. A built-in base skips straight to
        // the same-type checks below.
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType) base;
            Facet baseFacet = ubase.getFacet("length");
            // A restriction may repeat the base length but not change it. The cast assumes that
            // any facet registered as "length" is a LengthFacet.
            if (baseFacet != null && requiredLength != ((LengthFacet) baseFacet).requiredLength) {
                throw new SchemaException("In a type derived by restriction, the length facet must not be changed");
            }

            baseFacet = ubase.getFacet("minLength");
            if (baseFacet != null) {
                // The length must lie inside the base range. With a base minLength of 3, a length
                // of 2 is rejected and 5 is accepted, unless that minLength is fixed, in which
                // case only 3 is accepted.
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the length facet is shorter " +
                            "than the minLength of the base type");
                } else if (baseFacet.isFixed() && requiredLength != baseFacet.toLong()) {
                    throw new SchemaException("The minLength facet is fixed in the base type and cannot be varied");
                }
            }

            baseFacet = ubase.getFacet("maxLength");
            if (baseFacet != null) {
                // Mirrors the minLength check: with a base maxLength of 10, a length of 12 is
                // rejected, and if that maxLength is fixed only 10 passes.
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the length facet is longer " +
                            "than the maxLength of the base type");
                } else if (baseFacet.isFixed() && requiredLength != baseFacet.toLong()) {
                    throw new SchemaException("The maxLength facet is fixed in the base type and cannot be varied");
                }
            }
        }


        // Facets on the type being defined. For example, minLength 6 with length 4 is rejected.
        Facet minLength = type.getFacet("minLength");
        if (minLength != null) {
            if (minLength.toLong() > requiredLength) {
                throw new SchemaException("The minLength facet is longer than the length facet");
            }
            // A type cannot have both a length facet and a minLength facet, unless it is
            // inherited from a type having the same minLength facet, and with no length facet.
            // So the following check is introduced to prevent the construction of a derived type
            // that has a length facet and a minLength facet having the same value: this can still
            // be done by redefining an existing minLength facet.
            long thisMin = minLength.toLong();
            SchemaType parent = base;
            boolean ok = false;
            // Walks user-defined ancestors upward from the base and stops at the first match or
            // the first non-user type. With a built-in base the loop never runs, so any minLength
            // alongside a length is rejected.
            while (parent instanceof UserSimpleType) {
                Facet parentMinLength = ((UserSimpleType) parent).getFacet("minLength");
                if (parentMinLength != null &&
                        parentMinLength.toLong() == thisMin &&
                        ((UserSimpleType) parent).getFacet("length") == null) {
                    ok = true;
                    break;
                }
                parent = parent.getBaseType();
            }
            if (!ok) {
                throw new SchemaException("A type cannot have both a length and a minLength facet " +
                        "unless  it is derived from a type having the same minLength " +
                        "and no length facet");
            }
        }


        Facet maxLength = type.getFacet("maxLength");
        if (maxLength != null) {
            // For example, maxLength 3 with length 4 is rejected.
            if (maxLength.toLong() < requiredLength) {
                throw new SchemaException("The maxLength facet is shorter than the length facet");
            }
            // A type cannot have both a length facet and a maxLength facet, unless it is
            // inherited from a type having the same maxLength facet, and with no length facet.
            // So the following check is introduced to prevent the construction of a derived type
            // that has a length facet and a maxLength facet having the same value: this can still
            // be done by redefining an existing maxLength facet.
            long thisMax = maxLength.toLong();
            SchemaType parent = base;
            boolean ok = false;
            // The same ancestor walk as for minLength, looking for an ancestor with this maxLength
            // and no length facet.
            while (parent instanceof UserSimpleType) {
                Facet parentMaxLength = ((UserSimpleType) parent).getFacet("maxLength");
                if (parentMaxLength != null &&
                        parentMaxLength.toLong() == thisMax &&
                        ((UserSimpleType) parent).getFacet("length") == null) {
                    ok = true;
                    break;
                }
                parent = parent.getBaseType();
            }
            if (!ok) {
                throw new SchemaException("A type cannot have both a length and a maxLength facet " +
                        "unless  it is derived from a type having the same maxLength " +
                        "and no length facet");
            }
        }

    }


    /**
     * Test that a given value is acceptable
     */

    public boolean testAtomicValue(AtomicValue value) {
        try {
            // Strings are measured in characters and binary values in octets, so hexBinary "0AFF"
            // has length 2.
            if (value instanceof StringValue) {
                return testLength(((StringValue) value).getStringLength());
            } else if (value instanceof AnyURIValue) {
                // anyURI is measured through its string form. A failed conversion makes the value
                // fail the facet.
                return testLength(((StringValue) value.convert(BuiltInAtomicType.STRING, true, null).asAtomic()).getStringLength());
            } else if (value instanceof HexBinaryValue) {
                return testLength(((HexBinaryValue) value).getLengthInOctets());
            } else if (value instanceof Base64BinaryValue) {
                return testLength(((Base64BinaryValue) value).getLengthInOctets());
            } else if (value instanceof QualifiedNameValue) {
                // no constraint
                return true;
            } else {
                // Any other type raises AssertionError, which the catch below does not intercept,
                // so length facets must sit only on the types listed above.
                throw new AssertionError("Length facet found on unexpected type");
            }
        } catch (XPathException e) {
            // An XPathException from conversion counts as a failed test instead of propagating.
            return false;
        }
    }

    public boolean testLength(int actualLength) {
        // An exact match is required here; the min and max subclasses override this with >= and
        // <=. With length 3, "abc" passes and "ab" fails.
        return actualLength == requiredLength;
    }

}

package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.SimpleType;
import com.qualabex.xquery.saxon.type.ValidationException;

/**
 * The "minLength" facet
 */

public class MinLengthFacet extends LengthFacet {

    /**
     * Get the name of the Facet
     *
     * @return the string "minLength"
     */

    public String getName() {
        return "minLength";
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

        // check that the minLength and maxLength values are consistent
        Facet max = type.getFacet("maxLength");
        // This runs before the base-type checks, and even when the base is built-in. minLength 5
        // with maxLength 3 is rejected; 3 with 3 is accepted.
        if (max != null) {
            if (max.toLong() < requiredLength) {
                throw new SchemaException("The minLength facet exceeds the maxLength");
            }
        }

        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType) base;

            Facet length = ubase.getFacet("length");
            if (length != null) {
                // Under a base length, minLength may only restate it. With base length 5, a
                // minLength of 4 is rejected.
                if (requiredLength != length.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet " +
                            "conflicts with the length of the base type");
                }
                // A type cannot have both a length facet and a minLength facet, unless it is
                // inherited from a type having the same minLength facet, and with no length facet.
                // So the following check is introduced to prevent the construction of a derived type
                // that has a length facet and a minLength facet having the same value: this can still
                // be done by redefining an existing minLength facet.
                SchemaType parent = base;
                boolean ok = false;
                // Accepted only if some user-defined ancestor already has this minLength and no
                // length facet. The walk stops at the first non-user type.
                while (parent instanceof UserSimpleType) {
                    Facet parentMinLength = ((UserSimpleType) parent).getFacet("minLength");
                    if (parentMinLength != null &&
                            parentMinLength.toLong() == requiredLength &&
                            ((UserSimpleType) parent).getFacet("length") == null) {
                        ok = true;
                        break;
                    }
                    parent = parent.getBaseType();
                }
                if (!ok) {
                    throw new SchemaException("A type cannot have both a length and a minLength facet " +
                            "unless it is derived from a type having the same minLength " +
                            "and no length facet");
                }
            }

            Facet baseFacet = ubase.getFacet("minLength");
            if (baseFacet != null) {
                // A restriction may only raise the minimum. Under a base minLength of 2, 3 is
                // accepted and 1 is rejected.
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet " +
                            "is shorter than the minLength of the base type");
                }
            }

            baseFacet = ubase.getFacet("maxLength");
            if (baseFacet != null) {
                // A minimum above the base maximum is also rejected; for example, minLength 12
                // under a base maxLength of 10.
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet " +
                            "is longer than the maxLength of the base type");
                }
            }

        }
    }

    /**
     * Test whether a value is acceptable.
     *
     * @param actualLength the length of the value being tested
     * @return true if the value is acceptable
     */

    public boolean testLength(int actualLength) {
        // The bound is inclusive. With minLength 2, lengths of 2 and above pass; minLength 0
        // accepts every value.
        return actualLength >= requiredLength;
    }

}

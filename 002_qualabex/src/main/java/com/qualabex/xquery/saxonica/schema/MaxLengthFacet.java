package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.SimpleType;
import com.qualabex.xquery.saxon.type.ValidationException;

/**
 * The "maxLength" facet
 */

public class MaxLengthFacet extends LengthFacet {

    /**
     * Get the name of the Facet
     *
     * @return the string "maxLength"
     */

    public String getName() {
        return "maxLength";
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
        // Nothing is checked against a built-in base. A minLength on this same type is compared
        // from MinLengthFacet, not here.
        if (base instanceof UserSimpleType) {
            UserSimpleType ubase = (UserSimpleType) base;

            Facet length = ubase.getFacet("length");
            if (length != null) {
                // Under a base length, maxLength may only restate it. With base length 5, a
                // maxLength of 6 or of 4 is rejected.
                if (requiredLength != length.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet " +
                            "conflicts with the length of the base type");
                }
                // A type cannot have both a length facet and a maxLength facet, unless it is
                // inherited from a type having the same maxLength facet, and with no length facet.
                // So the following check is introduced to prevent the construction of a derived type
                // that has a length facet and a maxLength facet having the same value: this can still
                // be done by redefining an existing maxLength facet.
                SchemaType parent = base;
                boolean ok = false;
                // Accepted only if some user-defined ancestor already has this maxLength and no
                // length facet. Otherwise, combining length and maxLength is an error even when
                // the values agree.
                while (parent instanceof UserSimpleType) {
                    Facet parentMaxLength = ((UserSimpleType) parent).getFacet("maxLength");
                    if (parentMaxLength != null &&
                            parentMaxLength.toLong() == requiredLength &&
                            ((UserSimpleType) parent).getFacet("length") == null) {
                        ok = true;
                        break;
                    }
                    parent = parent.getBaseType();
                }
                if (!ok) {
                    throw new SchemaException("A type cannot have both a length and a maxLength facet " +
                            "unless it is derived from a type having the same maxLength " +
                            "and no length facet");
                }
            }

            Facet baseFacet = ubase.getFacet("minLength");
            if (baseFacet != null) {
                if (requiredLength < baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet " +
                            "is shorter than the minLength of the base type");
                }
            }

            baseFacet = ubase.getFacet("maxLength");
            if (baseFacet != null) {
                // A restriction may only narrow the maximum. Under a base maxLength of 10, 8 is
                // accepted and 12 is rejected.
                if (requiredLength > baseFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet " +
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
        // The bound is inclusive. With maxLength 3, lengths 0 to 3 pass and 4 fails.
        return actualLength <= requiredLength;
    }

}

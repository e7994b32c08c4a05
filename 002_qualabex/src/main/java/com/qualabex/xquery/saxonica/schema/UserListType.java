package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.expr.MappingFunction;
import com.qualabex.xquery.saxon.expr.MappingIterator;
import com.qualabex.xquery.saxon.expr.StringTokenIterator;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NameChecker;
import com.qualabex.xquery.saxon.om.NamespaceResolver;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.UnfailingIterator;
import com.qualabex.xquery.saxon.trans.Err;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.AtomicType;
import com.qualabex.xquery.saxon.type.ListType;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SimpleType;
import com.qualabex.xquery.saxon.type.UnresolvedReferenceException;
import com.qualabex.xquery.saxon.type.ValidationException;
import com.qualabex.xquery.saxon.type.ValidationFailure;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.saxon.value.Whitespace;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.Iterator;

/**
 * Class representing the user-defined type information for a list type as defined in XML Schema
 */

public class UserListType extends UserSimpleType
        implements ListType {

    /**
     * Null until setItemTypeReference is called; the item type methods below dereference it
     * without a check.
     */
    private TypeReference itemType = null;

    /**
     * Create a ListType
     */

    public UserListType(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Determine whether this is an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Ask whether this is a built-in type or a user-defined type.
     * This implementation returns false always.
     */

    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Ask whether this SchemaType is a list type
     *
     * @return true if this SimpleType is a list type
     */

    public boolean isListType() {
        return true;
    }

    /**
     * Elaborate this type, after first elaborating its item type if that is user-defined
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // The item type reference must be set before elaboration. A user-defined item type is
        // elaborated before the list itself.
        SimpleType st = (SimpleType) itemType.getTarget();
        if (st instanceof UserSimpleType) {
            ((UserSimpleType) st).elaborate(compiler);
        }
        super.elaborate(compiler);
    }

    /**
     * Get the reference to the item type.
     *
     * @return the item type reference, or null if it has not been set
     */

    public TypeReference getItemTypeReference() {
        return itemType;
    }

    /**
     * Get the item type
     */

    public SimpleType getItemType() throws UnresolvedReferenceException {
        return (SimpleType) itemType.getTarget();
    }

    /**
     * Get the common atomic type for the items in this list, as given by the item type.
     *
     * @return the common atomic type of the item type
     */

    public AtomicType getCommonAtomicType() {
        // Delegates to the item type, since every member of the list has that type.
        return getItemType().getCommonAtomicType();
    }

    /**
     * Set the item type.
     *
     * @param type the item type. This must be a simple type
     */

    public void setItemTypeReference(TypeReference type) {
        itemType = type;
    }

    /**
     * Method to validate the content of this list type
     *
     * @param value the string value to be validated
     * @return a ValidationFailure if the value is invalid, or null if it is valid
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker nameChecker) {
        ValidationFailure result = null;
        SimpleType itemType = getItemType();
        StringTokenIterator iter = new StringTokenIterator(value.toString());
        int count = 0;
        while (true) {
            StringValue val = (StringValue) iter.next();
            if (val == null) {
                break;
            }
            ValidationFailure err =
                    itemType.validateContent(val.getStringValueCS(), nsResolver, nameChecker);
            if (err != null) {
                // The first invalid item ends validation at once, and no list-level facet is
                // checked.
                return err;
            }
            // count ends as the number of items, which the length facets test below.
            count++;
        }
        // at this point check any list-level facets
        Iterator fi = getFacets();
        while (fi.hasNext()) {
            Facet f = (Facet) fi.next();
            if (f instanceof PatternFacet) {
                // The pattern is matched against the whole list string after whitespace
                // collapsing, not against each item separately.
                boolean match = f.testAtomicValue(StringValue.makeStringValue(Whitespace.collapseWhitespace(value)));
                if (!match) {
                    return new ValidationFailure("List " + Err.wrap(value) +
                            " contravenes the pattern facet " + Err.wrap(f.getValue()));
                }
            } else if (f instanceof EnumerationFacetSet) {
                try {
                    // Enumeration values are compared with the typed value produced by the base
                    // type. That value is first built into a full sequence, so every item is
                    // converted before the test.
                    SequenceIterator tvi = ((SimpleType) getBaseType()).getTypedValue(value, nsResolver, nameChecker);
                    Value typedValue = (Value) SequenceExtent.makeSequenceExtent(tvi);
                    boolean match = f.testListValue(typedValue);
                    if (!match) {
                        return new ValidationFailure("List " + Err.wrap(value) +
                                " does not match any of the values in the enumeration facet " + Err.wrap(f.getValue()));
                    }
                } catch (XPathException e) {
                    // A conversion error is reported as a validation failure rather than thrown.
                    return new ValidationFailure("List " + Err.wrap(value) +
                            " cannot be compared against the enumeration facet " + Err.wrap(f.getValue()) + ": " + e.getMessage());
                }
            } else if (f instanceof AssertionFacet) {
                try {
                    SequenceIterator tvi = ((SimpleType) getBaseType()).getTypedValue(value, nsResolver, nameChecker);
                    Value typedValue = (Value) SequenceExtent.makeSequenceExtent(tvi);
                    boolean match = f.testListValue(typedValue);
                    if (!match) {
                        return new ValidationFailure("List " + Err.wrap(value) +
                                " does not satisfy the assertion " + Err.wrap(f.getValue()));
                    }
                } catch (XPathException e) {
                    return new ValidationFailure("List " + Err.wrap(value) +
                            " cannot be compared against the assertion facet " + Err.wrap(f.getValue()) + ": " + e.getMessage());
                }
            }
            // The length check runs after each facet's own test, for every facet in turn. The
            // first length failure stops the loop and is returned.
            if (!f.testLength(count)) {
                result = new ValidationFailure("Length of list (" + count +
                        ") contravenes " + f.getName() + " facet " + Err.wrap(f.getValue()));
                break;
            }
        }
        // Null here means every item and every facet passed.
        return result;
    }

    /**
     * Get the typed value.
     *
     * @param value       The string value
     * @param resolver    A NamespaceResolver used to resolve any namespace prefix appearing in
     *                    the content of values
     * @param nameChecker the NameChecker passed on to the item type
     * @throws com.qualabex.xquery.saxon.type.ValidationException
     *          if the value is not valid against this type
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException {
        UnfailingIterator iter = new StringTokenIterator(value.toString());
        UserListMappingFunction map = new UserListMappingFunction();
        map.resolver = resolver;
        // The item type is fetched once here and kept by the mapping function for all tokens.
        map.itemType = getItemType();
        map.nameChecker = nameChecker;
        // Items are converted lazily as the result is read. An invalid token therefore surfaces
        // later, as an XPathException during iteration, not as a ValidationException from this
        // method.
        return new MappingIterator(iter, map);
    }

    /**
     * Determine whether the type is namespace-sensitive, as given by the item type
     */

    public boolean isNamespaceSensitive() {
        return getItemType().isNamespaceSensitive();
    }

    /**
     * Inner class used to create the iterator over the items of the list
     */

    private static class UserListMappingFunction implements MappingFunction {
        public NamespaceResolver resolver;
        public SimpleType itemType;
        public NameChecker nameChecker;

        public SequenceIterator map(Item item) throws XPathException {
            try {
                return itemType.getTypedValue(item.getStringValueCS(), resolver, nameChecker);
            } catch (ValidationException err) {
                // map may only throw XPathException, so the item's validation error is wrapped in
                // one.
                throw new XPathException(err);
            }
        }
    }

    /**
     * Serialize the variety of this simple type (atomic, list, union).
     *
     * @param serializer a SchemaModelSerializer to handle the details of the XML format
     */

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }

}

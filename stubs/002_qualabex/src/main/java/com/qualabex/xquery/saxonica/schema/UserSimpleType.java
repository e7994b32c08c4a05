// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.expr.Expression;
import com.qualabex.xquery.saxon.expr.StaticContext;
import com.qualabex.xquery.saxon.om.InscopeNamespaceResolver;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.BuiltInAtomicType;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.SimpleType;
import com.qualabex.xquery.saxon.type.TypeHierarchy;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.saxon.value.Whitespace;

import java.util.Collections;
import java.util.Iterator;

/**
 * A user-defined simple type. Facets are added to a type only by the schema compiler, which is
 * not available, so the types here have none.
 */

public abstract class UserSimpleType extends UserDefinedType implements SimpleType {

    public boolean isSimpleType() {
        return true;
    }

    public boolean isUnionType() {
        return false;
    }

    /**
     * Get the built-in type from which this type is derived, through its user-defined base types
     */

    public SchemaType getBuiltInBaseType() {
        SchemaType base = getBaseType();
        while (base instanceof UserSimpleType) {
            base = base.getBaseType();
        }
        return base;
    }

    /**
     * A list type collapses whitespace; other types handle it as their base type does.
     */

    public int getWhitespaceAction(TypeHierarchy th) {
        if (isListType()) {
            return Whitespace.COLLAPSE;
        }
        return ((SimpleType) getBaseType()).getWhitespaceAction(th);
    }

    /**
     * Get the typed value of a node annotated with this type
     */

    public SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        return getTypedValue(node.getStringValueCS(), new InscopeNamespaceResolver(node),
                getConfiguration().getNameChecker());
    }

    public Value atomize(NodeInfo node) throws XPathException {
        return (Value) SequenceExtent.makeSequenceExtent(getTypedValue(node));
    }

    /**
     * Check that an expression can deliver content of this type
     */

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env) throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, env, kind);
    }

    /**
     * Get an iterator over the facets (Facet) of the type: there are none.
     */

    public Iterator getFacets() {
        return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Get the facet with a given name, or null: the type has no facets.
     */

    public Facet getFacet(String name) {
        return null;
    }

    /**
     * Elaborating a type is part of compiling a schema, which is not available.
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        throw new SchemaException("Operation requires a license for schema-aware processing");
    }

    /**
     * Derivation between user-defined simple types is checked only by the schema-aware
     * processing, which is not available.
     * @return a message saying so
     */

    public static String isTypeDerivationOK(SimpleType derived, SchemaType base, int block) {
        return "Operation requires a license for schema-aware processing";
    }

}

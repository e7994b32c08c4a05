package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.om.NamespaceResolver;
import com.qualabex.xquery.saxon.sxpath.XPathExpression;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * Represents a type alternative (XSD 1.1) - this is the association between an optional XPath
 * test expression and a type. When a type alternative is validated, its default namespace and base
 * URI should be used to evaluate the test expression.
 *
 */

public class TypeAlternative extends SchemaStructure {

    private XPathExpression condition;
    private String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private String defaultNamespace;
    private TypeReference typeReference;

    /**
     * Create a type alternative
     * @param config the Configuration
     * @param condition the XPath test expression
     * @param conditionText the string form of the XPath test expression
     */

    public TypeAlternative(SchemaAwareConfiguration config, XPathExpression condition, String conditionText) {
        setConfiguration(config);
        this.condition = condition;
        this.conditionText = conditionText;
    }

    /**
     * Get the XPath test expression
     * @return the condition
     */

    public XPathExpression getCondition() {
        return condition;
    }

    /**
     * Get the string form of the XPath test expression
     * @return the string form
     */

    public String getConditionText() {
        return conditionText;
    }

    /**
     * Set the default namespace to use when evaluating the condition
     * @param namespace the default namespace
     */

    public void setDefaultElementNamespace(String namespace) {
        defaultNamespace = namespace;
    }

    /**
     * Get the default namespace to use when evaluating the condition
     * @return the default namespace
     */

    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }
    /**
     * Set the namespace context of the containing element. This is basically a copy of the
     * inscope namespaces, with an entry for the null prefix to represent the default namespace.
     * @param context the namespace context of the containing element
     */

    public void setNamespaceContext(NamespaceResolver context) {
        this.namespaceContext = context;
    }

    /**
     * Get the namespace context, comprising all inscope namespaces of the containing element,
     * including a namespace for the empty prefix that represents the default namespace.
     * @return the namespace context
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    /**
     * Set the base URI of the element that contains the type alternative element.
     * @param baseURI the base URI
     */

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /*
     * Get the base URI used to evaluate the test expression
     * @return the base URI
     */

    public String getBaseURI() {
        return baseURI;
    }    

    /**
     * Set the type associated with this type alternative
     * @param type the type
     */

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    /**
     * Get the type reference associated with this type alternative
     * @return the type reference
     */

    public TypeReference getTypeReference() {
        return typeReference;
    }

    /**
     * Get the type associated with this type alternative.
     * @return the type
     */

    public SchemaType getSchemaType() {
        // Usable only once the type reference is set and resolved. Otherwise this throws a
        // NullPointerException, or the UnresolvedReferenceException from getTarget, which passes
        // through unchecked. The cast holds because a TypeReference only stores SchemaType
        // targets.
        return (SchemaType)typeReference.getTarget();
    }

    /**
     * Fix up the type reference
     * @param compiler Used to provide schema context
     * @throws com.qualabex.xquery.saxon.type.SchemaException if fixup fails
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A reference that cannot be validated yields null. The fixup status is then marked and
        // failure is reported by returning false, not by throwing.
        SchemaType st = (SchemaType)PreparedSchema.validateReference(typeReference, compiler);
        if (st == null) {
            setFixupStatus(4);
            return false;
        }
        // Types that are not UserSchemaComponents need no further fixup. A user-defined type is
        // fixed up in turn, and its result becomes this method's result.
        return (!(st instanceof UserSchemaComponent)) || ((UserSchemaComponent)st).fixup(compiler);
    }

    /**
     * Call only after a successful fixup, because getTarget throws while the type reference is
     * unresolved. The namespace context is emitted before the attributes.
     */
    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("alternativeType");
        out.emitNamespaceContext(getNamespaceContext());
        out.emitAttribute("test", getConditionText());
        out.emitAttribute("type", out.getTypeLink((SchemaType)typeReference.getTarget()));
        out.emitAttribute("defaultNamespace", getDefaultElementNamespace());
        out.emitAttribute("xml:base", getBaseURI());
        out.endElement();
    }
    

}

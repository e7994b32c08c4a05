package com.qualabex.xquery.saxonica.schema;

import com.qualabex.xquery.saxon.expr.ExpressionVisitor;
import com.qualabex.xquery.saxon.pattern.ContentTypeTest;
import com.qualabex.xquery.saxon.sxpath.IndependentContext;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.type.ItemType;
import com.qualabex.xquery.saxon.type.SchemaException;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxon.type.TypeHierarchy;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;

/**
 * A parsed identity constraint within a schema, that is, a key, keyref, or unique definition.
 */

public abstract class IdentityConstraint extends SchemaStructure
        implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Null until setSelector is called. validate() reports a missing selector, but typeCheck() and
     * serialize() dereference it without checking.
     */
    private IdentitySelector selector = null;
    private List fields = null;    // a list of IdentityField objects
    private int nameCode;

    /**
     * Create an IdentityConstraint
     */

    protected IdentityConstraint() {
        // Created in the constructor so addField and the getters never see a null list. The
        // capacity of 3 is only an initial size.
        fields = new ArrayList(3);
    }

    /**
     * Add a field to the IdentityConstraint
     *
     * @param field the field being added
     */

    public void addField(IdentityField field) {
        // Null fields are dropped without notice, so validate() counts only the non-null fields
        // that were added.
        if (field != null) fields.add(field);
    }

    /**
     * Get an Iterator over all the fields (of type IdentityField) making up this IdentityConstraint
     *
     * @return an iteration whose items are required to be instances of {@link IdentityField}
     */

    public Iterator iterateFields() {
        return fields.iterator();
    }

    /**
     * Get a List containing all the fields (of type IdentityField) making up this IdentityConstraint
     *
     * @return a list of {@link IdentityField} objects
     */

    public List getFields() {
        // Returns the internal list, not a copy. Changes made through it alter this constraint,
        // including the field counts that validate() checks.
        return fields;
    }

    /**
     * Get the local name of the IdentityConstraint.
     *
     * @return The local name
     */

    public String getName() {
        // The local name and the namespace both come from the one name code set by setNameCode,
        // looked up in the configuration's NamePool.
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the target namespace of the IdentityConstraint.
     *
     * @return The namespace URI
     */

    public String getTargetNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }


    /**
     * Get the selector expression (contained within a selector child element) for the identity constraint
     */

    public IdentitySelector getSelector() {
        return selector;
    }

    /**
     * Set the selector expression.
     */

    public void setSelector(IdentitySelector select) throws SchemaException {
        this.selector = select;
    }


    /**
     * Set the name code of this identity constraint
     *
     * @param nc the name code of the identity constraint name
     */
    public void setNameCode(int nc) {
        nameCode = nc;
    }

    /**
     * Return the fingerprint of this identity constraint (that is, the fingerprint of its name).
     *
     * @return the fingerprint of the identity constraint (that is, the fingerprint of its name),
     * as an integer
     */

    public int getFingerprint() {
        // The fingerprint is the low 20 bits of the name code. For example, a name code of
        // 0x00300005 gives fingerprint 0x00005.
        return nameCode & 0xfffff;
    }


    /**
     * Perform fix-up upon this component. For an identity constraint there is nothing
     * to fix up; the component is simply marked as fixed.
     *
     * @param compiler The SchemaCompiler holds details of the schema being built.
     * @return always true
     * @throws SchemaException if an error is found.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A plain key or unique has no outward reference, so fix-up cannot fail here. KeyRef
        // overrides this to resolve its target.
        setFixupStatus(3);
        // no action
        return true;
    }


    /**
     * Validate this schema component. The caller should use fixup() to fix up references
     * to other schema components before calling validate().
     *
     * @throws com.qualabex.xquery.saxon.type.SchemaException
     *          if the schema component is invalid.
     * @param compiler
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Checks run in the order name, selector, fields, and only the first failure is reported.
        // A constraint with neither selector nor fields reports just the selector error.
        String err = null;
        if (!compiler.getConfiguration().getNameChecker().isValidNCName(getName())) {
            err = "The name of an IdentityConstraint must be an NCName.";
        } else if (selector == null) {
            err = "Selector for IdentityConstraint cannot be null.";
        } else if (fields.size() < 1) {
            err = "There must be at least one field in an identity constraint.";
        }
        if (err != null) {
            compiler.error(err, this);
            return false;
        }
        return true;
    }

    /**
     * Do the type-checking of an identity constraint
     *
     * @param compiler
     * @param contextType The type against which the XPath expressions for the selector and field
     *                    are to be checked. In XSD 1.0 this is the complex type containing the element that owns the key,
     *                    keyref, or unique constraint.
     */
    public void typeCheck(final SchemaCompiler compiler, SchemaType contextType) {
        SchemaAwareConfiguration config = compiler.getConfiguration();
        // Warnings raised while checking the expressions are reported through the compiler against
        // this constraint. The locator argument is not used.
        IndependentContext env = new IndependentContext(config) {
            public void issueWarning(String s, SourceLocator locator) {
                compiler.warning(s, IdentityConstraint.this);
            }
        };
        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        visitor.setExecutable(env.getExecutable());
        // node kind 1 = element
        ItemType contextItemType = new ContentTypeTest(1, contextType, config);
        TypeHierarchy th = config.getTypeHierarchy();
        // The selector must be type-checked first. Its resulting item type becomes the context for
        // every field, so fields are checked against the nodes the selector returns, not against
        // the owning element.
        selector.getSelection().typeCheck(visitor, contextItemType);
        ItemType selectorType = selector.getSelection().getItemType(th);
        for (int i = 0; i < fields.size(); i++) {
            IdentityField field = (IdentityField) fields.get(i);
            field.getSelection().typeCheck(visitor, selectorType);
        }
    }

    /**
     * Do validation specific to elaboration
     */

    public void elaborate(SchemaCompiler schc) throws SchemaException {
        // no action
    }


    /**
     * Serialize the schema component to the schema document
     *
     * @throws com.qualabex.xquery.saxon.trans.XPathException
     *          if any failure occurs
     */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.setIsSerialized(this);
        // The element name comes from the concrete subclass. KeyRef is tested again below so that
        // it also gets its key attribute.
        String kind = null;
        if (this instanceof Key) kind = "key";
        else if (this instanceof Unique) kind = "unique";
        else if (this instanceof KeyRef) kind = "keyref";

        out.startElement(kind);
        out.emitAttribute("id", out.getId(this, false));
        out.emitAttribute("name", getName());
        if (getTargetNamespace() != null) {
            out.emitAttribute("targetNamespace", getTargetNamespace());
        }
        if (this instanceof KeyRef) {
            // getTarget() throws UnresolvedReferenceException if the reference was never resolved,
            // so serializing an unresolved keyref fails here.
            IdentityConstraint target = (IdentityConstraint) (((KeyRef) this).getTarget());
            String key = out.getId(target, false);
            out.emitAttribute("key", key);
        }
        // The selector is written before the fields, and the fields keep their list order. Each
        // one carries its own namespace context, so the prefixes in force for its xpath are
        // written with it.
        out.startElement("selector");
        out.emitNamespaceContext(selector.getNamespaceContext());
        out.emitAttribute("xpath", selector.getXPath());
        out.endElement();
        for (int i = 0; i < fields.size(); i++) {
            IdentityField f = (IdentityField) fields.get(i);
            out.startElement("field");
            out.emitNamespaceContext(f.getNamespaceContext());
            out.emitAttribute("xpath", f.getXPath());
            out.endElement();
        }
        out.endElement();
    }


}

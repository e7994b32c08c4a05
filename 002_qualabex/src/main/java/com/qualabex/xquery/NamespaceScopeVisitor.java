/*
 * Walks an XQuery expression tree through the inherited substituting visitor while keeping a
 * NamespaceContext in step with the namespace declarations it meets. Prolog declarations
 * (namespace, default namespace, module and module import) are added at scope 2. Their prefixes
 * are recorded in prologPrefixes, so a second declaration of the same prefix raises SA0003. Direct
 * and computed element constructors each open a namespace scope around their children, and xmlns
 * attributes of direct constructors are added at scope 0. When saveNsContext is on, the prefixes
 * used by each element's names are gathered and any global declaration for them is set to scope 1,
 * and the in-scope namespaces are stored on constructors, function calls and rename expressions.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.expr.AttrCharContent;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.AttributeValue;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.DefaultNamespaceDecl;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.ModuleDecl;
import com.qualabex.xquery.expr.ModuleImport;
import com.qualabex.xquery.expr.NamespaceDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Most visit methods are final and hand the actual traversal to a protected subVisit hook.
 * Subclasses can change how children are visited, but the scope bookkeeping around that call stays
 * fixed.
 */
public class NamespaceScopeVisitor extends SubstituteVisitor {

    /**
     * Replaced on every scopeNamespaces call and not cleared afterwards; the visit methods read it
     * without a null check.
     */
    protected NamespaceContext namespaceContext;
    private boolean saveNsContext;
    private boolean saveNsContextRenameOnly;
    /**
     * Created lazily on the first prolog prefix. A later prolog declaration of any prefix in this
     * set raises SA0003. It is emptied at the end of each scopeNamespaces run.
     */
    private Set prologPrefixes;
    /**
     * When false, NamespaceDecl and DefaultNamespaceDecl nodes are passed on without changing the
     * context.
     */
    private boolean scopePrologNamespaces;
    /**
     * Holds the prefixes used by the element constructor being visited, with null standing for the
     * unprefixed default element namespace. Each element constructor saves and replaces it, so it
     * only holds that element's prefixes plus those of computed attributes inside it. It stays
     * null while saveNsContext is false.
     */
    private Set usedPrefixes;
    /**
     * Null when built through the public constructors; errors are then created by the static
     * factory with no module context.
     */
    private final StaticAnalyzer staticAnalyzer;

    /**
     * Returns the prefix that an xmlns attribute name declares. Plain xmlns gives "" and xmlns:a
     * gives "a". Any other name, such as a:b, gives null, meaning it is not a namespace
     * declaration.
     */
    public static String getDeclaredNamespacePrefix(QName name) {

        assert name != null;

        String returnPrefix = null;

        String prefix = name.getPrefix();
        String localPart = name.getLocalPart();

        if ((prefix == null) && "xmlns".equals(localPart)) {
            returnPrefix = "";
        } else if ((prefix != null) && "xmlns".equals(prefix)) {
            returnPrefix = localPart;
        }

        return returnPrefix;
    }

    public NamespaceScopeVisitor() {

        this(true);
    }

    public NamespaceScopeVisitor(boolean scopePrologNamespaces) {

        this(scopePrologNamespaces, null);
    }

    NamespaceScopeVisitor(boolean scopePrologNamespaces,
                          StaticAnalyzer staticAnalyzer) {

        this.scopePrologNamespaces = scopePrologNamespaces;
        this.staticAnalyzer = staticAnalyzer;
        this.saveNsContextRenameOnly = false;
    }

    public void setSaveNsContextRenameOnly(boolean enable) {

        this.saveNsContextRenameOnly = enable;
    }

    public Expression scopeNamespaces(NamespaceContext namespaceContext,
                                      Expression expression) throws XQueryException {

        return scopeNamespaces(namespaceContext, expression, false);
    }

    /**
     * Returns the substituted tree. Afterwards prologPrefixes is emptied and usedPrefixes dropped,
     * so neither carries into a later run on the same instance.
     */
    public Expression scopeNamespaces(NamespaceContext namespaceContext,
                                      Expression expression,
                                      boolean saveNsContext)
            throws XQueryException {

        assert namespaceContext != null;
        assert expression != null;

        this.namespaceContext = namespaceContext;
        this.saveNsContext = saveNsContext;

        Expression returnExpr = substitute(expression);

        if (prologPrefixes != null) {

            prologPrefixes.clear();

        }

        usedPrefixes = null;

        return returnExpr;
    }

    @Override
    public final void visit(CompElemConstructor expression)
            throws XQueryException {

        // Saving and nulling usedPrefixes gives this element its own set. Restoring it afterwards
        // hands the parent element its set back for its remaining children.
        Set saved = usedPrefixes;
        usedPrefixes = null;
        {
            // The name promotion, the children visited by subVisit and the context capture all
            // happen between this begin and the matching end.
            namespaceContext.beginNamespaceScope();
            {
                // Only a QName name records a prefix; a computed name expression adds nothing.
                addUsedPrefix(expression.getName());

                ensureUsedPrefixesAreParent();

                subVisit(expression);

                // Captured after the children have been visited, while still inside this element's
                // scope.
                if (saveNsContext) {
                    expression.setNsContext(namespaceContext.getInScopeNamespaces());
                }
            }

            namespaceContext.endNamespaceScope();
        }
        usedPrefixes = saved;
    }

    protected void subVisit(CompElemConstructor expression)
            throws XQueryException {

        super.visit(expression);
    }

    @Override
    public final void visit(DefaultNamespaceDecl expression)
            throws XQueryException {

        if (scopePrologNamespaces) {

            Literal literal = expression.getURI();

            String uri = literal.getCharacters();

            assert (expression.getType() == DefaultNamespaceDecl.ELEMENT)
                    || (expression.getType() == DefaultNamespaceDecl.FUNCTION);

            boolean elementTypeDecl =
                    (expression.getType() == DefaultNamespaceDecl.ELEMENT);

            // An empty URI undeclares the default element or function namespace by setting it to
            // null at scope 2; any other URI becomes the new default at scope 2. Neither case
            // touches prologPrefixes.
            if (uri.length() == 0) {

                undeclarePrefix(null, elementTypeDecl, true);
            } else {

                addNamespaceDeclaration(elementTypeDecl,
                        2,
                        null,
                        uri,
                        literal);
            }
        }

        subVisit(expression);
    }

    protected void subVisit(DefaultNamespaceDecl expression)
            throws XQueryException {

        super.visit(expression);
    }

    @Override
    public final void visit(CompAttrConstructor expression)
            throws XQueryException {

        // The attribute's children are visited first; only then is its name prefix recorded.
        subVisit(expression);

        // look for an enclosing element constructor
        boolean hasParentElementConstructor = false;
        // Climbs to the nearest computed or direct element constructor. The break inside the
        // switch only leaves the switch, so the outer break ends the loop once one is found, while
        // the default case keeps climbing. An attribute with no such ancestor records no prefix.
        Expression ancestor = expression.getParent();
        while (ancestor != null) {

            switch (ancestor.getExpressionKind()) {

                case Expression.COMP_ELEM_CONSTRUCTOR:
                case Expression.DIR_ELEM_CONSTRUCTOR:
                    hasParentElementConstructor = true;
                    break;

                default:
                    ancestor = ancestor.getParent();
                    continue;
            }

            break;
        }

        // usedPrefixes here is the enclosing element's set, so the attribute's prefix joins that
        // element's promoted prefixes.
        if (hasParentElementConstructor) {
            addUsedPrefix(expression.getName());
        }

        ensureUsedPrefixesAreParent();

        if (saveNsContext) {
            Map nsContext = namespaceContext.getInScopeNamespaces();

            nsContext.put(null, null);

            expression.setNsContext(nsContext);
        }
    }

    protected void subVisit(CompAttrConstructor expression)
            throws XQueryException {

        super.visit(expression);
    }

    @Override
    public final void visit(DirElemConstructor expression)
            throws XQueryException {

        // Same save and restore of usedPrefixes as for the computed element constructor.
        Set saved = usedPrefixes;
        usedPrefixes = null;
        {

            namespaceContext.beginNamespaceScope();
            {
                //
                // add used namespace prefix
                //

                addUsedPrefix(expression.getName().getPrefix());

                if (expression.hasAttributes()) {

                    ExpressionList attributes = expression.getAttributes();
                    for (int attrIx = 0; attrIx < attributes.size(); attrIx++) {

                        Attribute attribute = (Attribute) attributes.get(attrIx);

                        // Null means an ordinary attribute, whose prefix counts as used; a
                        // non-null result means a namespace declaration attribute.
                        String prefix = getDeclaredNamespacePrefix(attribute.getName());

                        if (prefix == null) {

                            //
                            // add used namespace prefix
                            //

                            addUsedPrefix(attribute.getName().getPrefix());
                        } else {

                            // An empty declared prefix (plain xmlns) becomes null, which
                            // addNamespaceDeclaration treats as the default element namespace.
                            prefix = (prefix.length() == 0) ? null : prefix;

                            AttributeValue value = attribute.getValue();

                            String namespaceURI = null;
                            Expression namespaceURIExpression = null;

                            if (value.hasContent()) {

                                ExpressionList content = value.getContent();
                                // Anything other than exactly one character-content part raises
                                // SA0013.
                                if ((content.size() != 1)
                                        || (content.get(0).getExpressionKind()
                                        != Expression.ATTR_CHAR_CONTENT)) {

                                    throw (staticAnalyzer != null)
                                            ? staticAnalyzer.createStaticAnalysisException("SA0013", value)
                                            : StaticAnalyzer.createStaticAnalysisException("SA0013", value,
                                                    null, (ModuleStaticContext) null);
                                }

                                namespaceURIExpression = content.get(0);
                                namespaceURI = ((AttrCharContent) namespaceURIExpression).getCharacters();
                            } else {

                                // An attribute with no content declares the prefix with a null
                                // URI.
                                namespaceURIExpression = attribute;
                                namespaceURI = null;
                            }

                            // Scope 0 is passed for declarations made by direct constructor
                            // attributes, unlike the 2 used for prolog declarations.
                            addNamespaceDeclaration(true,
                                    0,
                                    prefix,
                                    namespaceURI,
                                    namespaceURIExpression);
                        }
                    }
                }

                //
                // ensure used prefixes are in scope before subvisiting
                //

                ensureUsedPrefixesAreParent();

                subVisit(expression);

                if (saveNsContext) {
                    expression.setNsContext(namespaceContext.getInScopeNamespaces());
                }
            }

            namespaceContext.endNamespaceScope();
        }
        usedPrefixes = saved;
    }

    protected void subVisit(DirElemConstructor expression)
            throws XQueryException {

        super.visit(expression);
    }

    @Override
    public final void visit(NamespaceDecl expression) throws XQueryException {

        if (scopePrologNamespaces) {

            Literal literal = expression.getURI();

            String uri = literal.getCharacters();
            String prefix = expression.getPrefix();

            // An empty URI undeclares the prefix only when the prefix may be redeclared and has
            // not yet appeared in the prolog. The prefix is then removed from the context but
            // still recorded, so a later declaration of it raises SA0003. Every other case is
            // treated as a declaration, including an empty URI for an unredeclarable prefix.
            if ((uri.length() == 0)
                    && !Constants.isUnredeclarablePrefix(prefix)
                    && ((prologPrefixes == null) || !prologPrefixes.contains(prefix))) {

                undeclarePrefix(prefix, true, true);

                if (prologPrefixes == null) {

                    prologPrefixes = new HashSet();
                }

                prologPrefixes.add(prefix);
            } else {

                // A second declaration of a prefix in the same prolog raises SA0003, even if the
                // first one undeclared it.
                if ((prologPrefixes != null)
                        && prologPrefixes.contains(prefix)) {

                    throw (staticAnalyzer != null)
                            ? staticAnalyzer.createStaticAnalysisException("SA0003", expression, prefix)
                            : StaticAnalyzer.createStaticAnalysisException("SA0003", expression,
                                    new Object[] {prefix}, (ModuleStaticContext) null);
                }

                addNamespaceDeclaration(true,
                        2,
                        prefix,
                        uri,
                        literal);

                if (prologPrefixes == null) {

                    prologPrefixes = new HashSet();
                }

                prologPrefixes.add(prefix);
            }
        }

        // No subVisit hook here; the node's children go straight to the inherited visitor.
        super.visit(expression);
    }

    @Override
    public void visit(ModuleDecl expression) throws XQueryException {

        String prefix = expression.getPrefix();
        Literal uriExpression = expression.getURI();
        String uri = uriExpression.getCharacters();

        // Runs whatever scopePrologNamespaces says. A null or empty module URI raises SA0047, and
        // the prefix shares the duplicate check with NamespaceDecl and ModuleImport.
        if ((uri == null) || (uri.length() == 0)) {

            throw (staticAnalyzer != null)
                    ? staticAnalyzer.createStaticAnalysisException("SA0047", uriExpression)
                    : StaticAnalyzer.createStaticAnalysisException("SA0047", uriExpression,
                            null, (ModuleStaticContext) null);
        }

        if ((prologPrefixes != null) && prologPrefixes.contains(prefix)) {

            throw (staticAnalyzer != null)
                    ? staticAnalyzer.createStaticAnalysisException("SA0003", expression, prefix)
                    : StaticAnalyzer.createStaticAnalysisException("SA0003", expression,
                            new Object[] {prefix}, (ModuleStaticContext) null);
        }

        addNamespaceDeclaration(true,
                2,
                prefix,
                uri,
                expression);

        if (prologPrefixes == null) {

            prologPrefixes = new HashSet();
        }
        prologPrefixes.add(prefix);

        super.visit(expression);
    }

    @Override
    public void visit(ModuleImport expression) throws XQueryException {

        Literal uriExpression = expression.getTargetNamespace();
        String uri = uriExpression.getCharacters();

        if ((uri == null) || (uri.length() == 0)) {

            throw (staticAnalyzer != null)
                    ? staticAnalyzer.createStaticAnalysisException("SA0047", uriExpression)
                    : StaticAnalyzer.createStaticAnalysisException("SA0047", uriExpression,
                            null, (ModuleStaticContext) null);
        }

        // An import without a prefix only has its URI checked and declares nothing.
        if (expression.hasPrefix()) {

            String prefix = expression.getPrefix();
            if ((prologPrefixes != null) && prologPrefixes.contains(prefix)) {

                throw (staticAnalyzer != null)
                        ? staticAnalyzer.createStaticAnalysisException("SA0003", expression, prefix)
                        : StaticAnalyzer.createStaticAnalysisException("SA0003", expression,
                                new Object[] {prefix}, (ModuleStaticContext) null);
            }

            addNamespaceDeclaration(true,
                    2,
                    prefix,
                    uri,
                    expression);

            if (prologPrefixes == null) {

                prologPrefixes = new HashSet();
            }
            prologPrefixes.add(prefix);
        }

        super.visit(expression);
    }

    @Override
    public final void visit(FunctionCall expression) throws XQueryException {

        subVisit(expression);

        // Captured after the call's arguments have been visited.
        if (saveNsContext) {
            expression.setNsContext(namespaceContext.getInScopeNamespaces());
        }
    }

    protected void subVisit(FunctionCall expression) throws XQueryException {

        super.visit(expression);
    }

    @Override
    public final void visit(RenameExpr expression) throws XQueryException {

        subVisit(expression);

        // Stored when either flag is set, so setSaveNsContextRenameOnly keeps contexts for rename
        // expressions alone. Unlike the other callers, it passes true to getInScopeNamespaces.
        if (saveNsContext || saveNsContextRenameOnly) {

            expression.setNsContext(
                    namespaceContext.getInScopeNamespaces(true));
        }
    }

    protected void subVisit(RenameExpr expression) throws XQueryException {

        super.visit(expression);
    }

    /**
     * Routes a declaration by kind. With elementTypeDecl, a null prefix sets the default element
     * namespace and any other prefix binds that prefix. Otherwise the prefix must be null and the
     * default function namespace is set. A null namespaceURI is passed through unchanged, which
     * undeclarePrefix depends on.
     */
    protected void addNamespaceDeclaration(boolean elementTypeDecl,
                                           int scope,
                                           String prefix,
                                           String namespaceURI,
                                           Expression namespaceURIExpression)
            throws XQueryException {

        if (elementTypeDecl) {

            if (prefix == null) {

                namespaceContext.setDefaultElementTypeNamespace(scope, namespaceURI);
            } else {

                namespaceContext.addNamespace(scope, prefix, namespaceURI);
            }
        } else {

            assert prefix == null;

            namespaceContext.setDefaultFunctionNamespace(scope, namespaceURI);
        }
    }

    private void addUsedPrefix(Expression name) {

        assert name != null;

        // Without saveNsContext nothing is collected, so usedPrefixes stays null.
        if (!saveNsContext) {

            return;
        }

        if (name.getExpressionKind() == Expression.QNAME) {

            addUsedPrefix(((QName) name).getPrefix());
        }
    }

    private void addUsedPrefix(String prefix) {

        if (!saveNsContext) {

            return;
        }

        // Created lazily on the first recorded prefix.
        usedPrefixes = (usedPrefixes == null) ? new HashSet() : usedPrefixes;

        usedPrefixes.add(prefix);
    }

    /**
     * For each used prefix whose current declaration is global, sets its scope to 1; a null prefix
     * stands for the default element namespace. Prefixes with no declaration or a non-global one
     * are left alone. For example, with {null, "p"}, a global declaration of p and no default
     * declaration, only p is changed.
     */
    private void ensureUsedPrefixesAreParent() throws XQueryException {

        if ((usedPrefixes == null) || usedPrefixes.isEmpty()) {

            return;
        }

        Iterator iter = usedPrefixes.iterator();
        while (iter.hasNext()) {

            String prefix = (String) iter.next();

            if (prefix == null) {

                NamespaceContext.NamespaceDeclaration decl =
                        namespaceContext.getDefaultElementTypeNamespaceDeclaration();

                if ((decl != null) && decl.isGlobal()) {

                    namespaceContext.setDefaultElementTypeNamespaceScope(1);
                }

                continue;
            }

            NamespaceContext.NamespaceDeclaration decl =
                    namespaceContext.getNamespaceDeclaration(prefix);

            if ((decl != null) && decl.isGlobal()) {

                namespaceContext.setNamespaceScope(decl.prefix, 1);
            }
        }
    }

    /**
     * A null prefix sets the default element or function namespace to null at scope 2; a named
     * prefix is removed from the context. With isProlog the prefix is also dropped from
     * prologPrefixes, and NamespaceDecl adds it back straight after.
     */
    private void undeclarePrefix(String prefix,
                                 boolean elementTypeDecl,
                                 boolean isProlog)
            throws XQueryException {

        if (prefix == null) {

            addNamespaceDeclaration(elementTypeDecl,
                    2,
                    prefix,
                    null,
                    null);
        } else {

            assert elementTypeDecl;

            namespaceContext.removeNamespace(prefix);
        }

        if (isProlog && (prologPrefixes != null)) {
            prologPrefixes.remove(prefix);
        }
    }
}

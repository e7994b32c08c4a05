package com.qualabex.xquery;

import com.qualabex.xquery.expr.BaseURIDecl;
import com.qualabex.xquery.expr.BoundarySpaceDecl;
import com.qualabex.xquery.expr.ConstructionDecl;
import com.qualabex.xquery.expr.CopyNamespacesDecl;
import com.qualabex.xquery.expr.DefaultCollationDecl;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DefaultNamespaceDecl;
import com.qualabex.xquery.expr.EmptyOrderDecl;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.ModuleImport;
import com.qualabex.xquery.expr.NamespaceDecl;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.RevalidationDecl;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.util.AppendIterator;
import com.qualabex.xquery.util.EmptyIterator;
import com.qualabex.xquery.util.FilterIterator;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records the static context inside modules. Each ModuleContext refers to a main module and doesn't record the
 * <code>import</code> declarations of its imported modules.
 */
public final class ModuleStaticContext extends StaticContext.ModuleProperties implements
        FunctionContext {
    public static final ModuleStaticContext[] EmptyArray = {};

    /**
     * Shared immutable sentinel. The map fields start as this instance and are compared to it by
     * identity, so a real map is allocated only on the first write. Writing into the sentinel
     * itself would throw UnsupportedOperationException.
     */
    private static final Map EmptyMap = Collections.EMPTY_MAP;

    // A FunctionContext that refers to the built-in functions.
    static final FunctionContext BuiltInFunctions = BuiltInFunctionContext.newInstance();

    /** Uniquely identifies this module. */
    private String moduleURI;

    /** The prefix of this module. */
    private String modulePrefix;

    /** The static context containing this module context. */
    private StaticContext staticContext;

    private String locationURI;

    // Maps imported namespace (module namespace) to one or more location
    // strings. The first element of the array value contains the prefix, the
    // other strings contain the location URI of the module.
    private Map importedModules;

    // Maps global function names to a FunctionDecl array.
    private Map userDefinedFunctions;

    private Map variables;

    private int nrOfExternalVariables;

    public ModuleStaticContext() {
        // The no-argument constructor yields a null module URI, which toString and
        // hasImportedModule treat as the main module.
        this(null, null, null);
    }

    /**
     * Creates a new ModuleStaticContext instance for the specified module, at the specified location and with the
     * specified module prefix.
     * @param moduleURI the module namespace
     * @param locationURI the module location, which can be an empty string
     * @param modulePrefix the module prefix
     */
    public ModuleStaticContext(String moduleURI, String locationURI, String modulePrefix) {
        this.moduleURI = moduleURI;
        this.locationURI = locationURI;
        this.modulePrefix = modulePrefix;
        restoreDefaults();
    }

    /**
     * Restores module static context properties to their default values, with exception of the module URI, the module
     * location and the module prefix. The namespace context is restored, but namespace prefixes are not. To clear all
     * module static context properties, create a new module. This method can be used as part of the module cache
     * implementation.
     */
    public void restoreDefaults() {
        super.restoreDefaults();

        // There's no need to restore the namespaces or module prefix because
        // they are
        // restored when the namespace context itself is restored. This implies
        // that if
        // you restore the namespace context whit a NamespaceContext.reset()
        // call, you
        // must also restore the namespaces by calling
        // ModuleStaticContext.setNamespaces(NamespaceContext).

        baseURI = null;
        // Null means "not declared in this module", which makes the getters fall back to
        // staticContext.moduleDefaults.
        boundarySpacePolicy = null;
        constructionMode = null;
        copyNamespacesPreserveMode = null;
        copyNamespacesInheritMode = null;
        defaultCollation = null;
        defaultEmptyOrder = null;
        orderingMode = null;
        revalidationMode = null;

        // The maps are replaced, not cleared, so arrays and iterators handed out before keep the
        // old contents.
        importedModules = EmptyMap;
        userDefinedFunctions = EmptyMap;
        variables = EmptyMap;
        nrOfExternalVariables = 0;
    }

    public String getModuleURI() {
        return moduleURI;
    }

    public String getModulePrefix() {
        return modulePrefix;
    }

    public void changeModule(String moduleURI, String locationURI, String modulePrefix) {
        // Requires the context to be attached through setStaticContext. The static context is told
        // before the fields change, so during moduleChanged this object still reports the old URI
        // and location. When both URIs are unchanged, a new prefix alone is not stored.
        if (!StringUtility.equals(this.moduleURI, moduleURI)
                || !StringUtility.equals(this.locationURI, locationURI)) {
            // The module URI or location URI has changed. Notify the
            // static context.
            staticContext.moduleChanged(this, moduleURI);

            this.moduleURI = moduleURI;
            this.locationURI = locationURI;
            this.modulePrefix = modulePrefix;
        }
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    void setStaticContext(StaticContext staticContext) {
        assert staticContext != null;
        // The static context can be attached only once.
        assert this.staticContext == null;

        this.staticContext = staticContext;
    }

    public String toString() {
        // A context without a module URI is the main module and prints as ":main:".
        return moduleURI == null ? ":main:"
                : moduleURI + (locationURI == null ? "" : " at " + locationURI);
    }

    // StaticContext implementation.

    public String getLocationURI() {
        return locationURI;
    }

    public String getBaseURI() {
        // A null field means this module declared nothing, and the value comes from the attached
        // static context's moduleDefaults. With no local value and no static context attached,
        // this throws NullPointerException; the getters below follow the same fallback.
        if (baseURI == null) {
            // Return main module properties.
            return staticContext.moduleDefaults.baseURI;
        } else {
            // Return module properties.
            return baseURI;
        }
    }

    public int getBoundarySpacePolicy() {
        if (boundarySpacePolicy == null) {
            // Return main module properties.
            return staticContext.moduleDefaults.boundarySpacePolicy;
        } else {
            // Return module properties.
            return boundarySpacePolicy.intValue();
        }
    }

    public int getConstructionMode() {
        if (constructionMode == null) {
            // Return main module properties.
            return staticContext.moduleDefaults.constructionMode;
        } else {
            // Return module properties.
            return constructionMode.intValue();
        }
    }

    public boolean isCopyNamespacesPreserveModeEnabled() {
        if (copyNamespacesPreserveMode == null) {
            // Return main module properties.
            return staticContext.moduleDefaults.copyNamespacesPreserveMode;
        } else {
            // Return module properties.
            return copyNamespacesPreserveMode.booleanValue();
        }
    }

    public boolean isCopyNamespacesInheritModeEnabled() {
        if (copyNamespacesInheritMode == null) {
            // Return main module properties.
            return staticContext.moduleDefaults.copyNamespacesInheritMode;
        } else {
            // Return module properties.
            return copyNamespacesInheritMode.booleanValue();
        }
    }

    public String getDefaultCollation() {
        if (defaultCollation == null) {
            // Return main module properties.
            return staticContext.moduleDefaults.defaultCollation;
        } else {
            // Return module properties.
            return defaultCollation;
        }
    }

    public int getDefaultEmptyOrder() {
        if (defaultEmptyOrder == null) {
            // Return main module properties.
            return staticContext.moduleDefaults.defaultEmptyOrder;
        } else {
            // Return module properties.
            return defaultEmptyOrder.intValue();
        }
    }

    public int getRevalidationMode() {
        if (revalidationMode == null) {
            // Return main module properties.
            return staticContext.moduleDefaults.revalidationMode;
        } else {
            // Return module properties.
            return revalidationMode.intValue();
        }
    }

    public void addFunction(FunctionDecl decl) {
        assert decl != null;

        if (userDefinedFunctions == EmptyMap) {
            // Create a map if there's none.
            userDefinedFunctions = new LinkedHashMap();
        }

        Object key = decl.getName().getValueKey();

        // Retrieve an existing array of FunctionDecl;
        FunctionDecl[] arr = (FunctionDecl[]) userDefinedFunctions.get(key);
        if (arr == null) {
            // No array: put new array in map.
            userDefinedFunctions.put(key, new FunctionDecl[] { decl });
            return;
        }

        // Check if the an existing FunctionDecl with the same name and arity
        // exists in
        // array.
        final int nrOfParameters = decl.nrOfParameters();
        for (int ix = 0; ix < arr.length; ix++) {
            FunctionDecl d = arr[ix];
            // Only one declaration per arity is kept. The new one overwrites the slot in place, so
            // arrays already handed out by getFunction or getUserDefinedFunction see the
            // replacement.
            if (nrOfParameters == d.nrOfParameters()) {
                // Replace existing FunctionDecl.
                arr[ix] = decl;
                return;
            }
        }

        // Create a larger array and add the new FunctionDecl.
        FunctionDecl[] tmp = arr;
        // Growing allocates a new array, so arrays handed out earlier do not see the added arity.
        // Example: f#1 and f#2 are stored as a 2-element array, and adding f#3 stores a new
        // 3-element array.
        arr = new FunctionDecl[arr.length + 1];
        System.arraycopy(tmp, 0, arr, 0, tmp.length);
        arr[tmp.length] = decl;
        userDefinedFunctions.put(key, arr);
    }

    public Iterator getExternalUserDefinedFunctions() {
        if (userDefinedFunctions == EmptyMap || userDefinedFunctions.isEmpty()) {
            return EmptyIterator.Instance;
        }

        Iterator iter = userDefinedFunctions.values().iterator();
        return new ExternalUserDefinedFunctionIterator(iter);
    }

    /**
     * User declarations for a name hide all built-ins of that name. If only f#1 is declared here,
     * a lookup of f with arity 2 returns an empty array even when a built-in f#2 exists. Built-ins
     * are consulted only when the name has no entry at all.
     */
    public FunctionDecl[] getFunction(QName name, int arity) {
        FunctionDecl[] decls = userDefinedFunctions == EmptyMap ? null
                : (FunctionDecl[]) userDefinedFunctions.get(name.getValueKey());
        if (decls == null) {
            decls = BuiltInFunctions.getFunction(name, arity);
        }
        assert decls != null;
        // These fast paths return the stored array itself, so the caller shares it with this
        // context and sees later in-place replacements made by addFunction.
        if (decls.length == 0) {
            return decls;
        } else if (decls.length == 1 && decls[0].nrOfParameters() == arity) {
            return decls;
        }

        // Matches are collected by growing the result one slot at a time; each array holds at most
        // one entry per arity, so it stays small.
        FunctionDecl[] arr = EmptyFunctionDeclArray;
        for (int ix = 0; ix < decls.length; ix++) {
            if (decls[ix].nrOfParameters() == arity) {
                FunctionDecl[] tmp = arr;
                arr = new FunctionDecl[tmp.length + 1];
                System.arraycopy(tmp, 0, arr, 0, tmp.length);
                arr[tmp.length] = decls[ix];
            }
        }
        return arr;
    }

    public FunctionDecl[] getFunction(QName name) {
        FunctionDecl[] decls = userDefinedFunctions == EmptyMap ? null
                : (FunctionDecl[]) userDefinedFunctions.get(name.getValueKey());
        if (decls == null) {
            decls = BuiltInFunctions.getFunction(name);
        }
        return decls;
    }

    public FunctionDecl removeUserDefinedFunction(QName name, int arity) {
        FunctionDecl[] decls = userDefinedFunctions == EmptyMap ? null
                : (FunctionDecl[]) userDefinedFunctions.get(name.getValueKey());
        if (decls == null) {
            return null;
        }
        // TODO error checking

        for (int ix = 0; ix < decls.length; ix++) {
            if (decls[ix].nrOfParameters() == arity) {
                FunctionDecl decl = decls[ix];

                FunctionDecl[] tmp = decls;
                decls = new FunctionDecl[tmp.length - 1];
                System.arraycopy(tmp, 0, decls, 0, ix);
                System.arraycopy(tmp, ix + 1, decls, ix, tmp.length - ix - 1);
                // The name stays mapped even when its last arity is removed, now to a zero-length
                // array. Lookups by that name then still hide the built-ins, and
                // isInScopeFunction(name) stays true.
                userDefinedFunctions.put(name.getValueKey(), decls);

                return decl;
            }
        }
        return null;
    }

    public FunctionDecl[] getUserDefinedFunction(QName name) {
        // Returns an empty array when no function was ever added, but null when other functions
        // exist and this name has none; callers must handle both.
        return userDefinedFunctions == EmptyMap ? EmptyFunctionDeclArray
                : (FunctionDecl[]) userDefinedFunctions.get(name.getValueKey());
    }

    public Iterator getFunctions() {
        return new AllFunctionIterator(this);
    }

    public Iterator getUserDefinedFunctions() {
        return getUserDefinedFunctions(false);
    }

    public Iterator getUserDefinedFunctions(boolean snapshot) {
        if (userDefinedFunctions == EmptyMap || userDefinedFunctions.isEmpty()) {
            return EmptyIterator.Instance;
        }

        // The snapshot copy lets callers add or remove functions while iterating. Without it, a
        // structural change to the map during iteration makes the iterator throw
        // ConcurrentModificationException. The FunctionDecl arrays themselves are shared either
        // way.
        Iterator iter = snapshot ? new LinkedHashMap(userDefinedFunctions).values().iterator()
                : userDefinedFunctions.values().iterator();
        return new FunctionContext.FunctionDeclArrayIterator(iter);
    }

    public boolean isInScopeFunction(QName name) {
        boolean inScope = userDefinedFunctions == EmptyMap ? false
                : userDefinedFunctions.containsKey(name.getValueKey());
        if (!inScope) {
            inScope = BuiltInFunctions.isInScopeFunction(name);
        }

        return inScope;
    }

    public boolean isInScopeFunction(QName name, int arity) {
        FunctionDecl[] decls = userDefinedFunctions == EmptyMap ? null
                : (FunctionDecl[]) userDefinedFunctions.get(name.getValueKey());
        if (decls == null) {
            return BuiltInFunctions.isInScopeFunction(name, arity);
        }
        for (int ix = 0; ix < decls.length; ix++) {
            if (decls[ix].nrOfParameters() == arity) {
                return true;
            }
        }

        return false;
    }

    private static class ExternalUserDefinedFunctionIterator extends FilterIterator {
        /**
         * @param arrIterator an iterator over FunctionDecl arrays
         */
        public ExternalUserDefinedFunctionIterator(Iterator arrIterator) {
            super(new FunctionContext.FunctionDeclArrayIterator(arrIterator));
        }

        protected boolean accept(Object item) {
            assert ((FunctionDecl) item).isUserDefined();
            // The per-name arrays are flattened first; only external declarations pass.
            return ((FunctionDecl) item).isExternal();
        }
    }

    private static class AllFunctionIterator extends AppendIterator {
        private Iterator nextIterator;

        public AllFunctionIterator(ModuleStaticContext context) {
            super(context.getUserDefinedFunctions());
            this.nextIterator = BuiltInFunctions.getFunctions();
        }

        protected Iterator nextIterator() {
            Iterator tmp = nextIterator;
            // Hands the built-in iterator over once and returns null from then on. User-defined
            // functions therefore come first, then built-ins.
            nextIterator = null;
            return tmp;
        }
    }

    public void addImportedModule(String prefix, String moduleURI, String locationURI) {
        assert moduleURI != null;
        assert locationURI != null;

        String[] moduleLocations = null;
        if (importedModules == EmptyMap) {
            importedModules = new HashMap();
            // Array layout is {prefix, location, ...}: index 0 holds the prefix and the locations
            // follow.
            moduleLocations = new String[] { prefix, locationURI };
            importedModules.put(moduleURI, moduleLocations);
            return;
        }

        // A later import of the same module keeps the first prefix; only new locations are
        // appended. Example: importing "m" with prefix a at "x", then with prefix b at "y", stores
        // {"a", "x", "y"}.
        moduleLocations = (String[]) importedModules.get(moduleURI);
        if (moduleLocations == null) {
            moduleLocations = new String[] { prefix, locationURI };
            importedModules.put(moduleURI, moduleLocations);
            return;
        }

        // Check if we already have this location URI for this module.
        for (int ix = 1; ix < moduleLocations.length; ix++) {
            if (locationURI.equals(moduleLocations[ix])) {
                // No need to add.
                return;
            }
        }

        // Enlarge the locations array.
        String[] tmp = moduleLocations;
        moduleLocations = new String[moduleLocations.length + 1];
        System.arraycopy(tmp, 0, moduleLocations, 0, tmp.length);
        // TODO: insert in sorted order, add at the end.
        moduleLocations[tmp.length] = locationURI;
        // Put the enlarged array back into the map.
        importedModules.put(moduleURI, moduleLocations);
    }

    public boolean hasImportedModule(String moduleURI) {
        return importedModules.containsKey(moduleURI);
    }

    public boolean hasImportedModule(String moduleURI, String locationURI) {
        // A null module URI stands for the main module, which is never an import.
        if (moduleURI == null) {
            assert locationURI == null;
            return false;
        }

        String[] moduleLocations = (String[]) importedModules.get(moduleURI);
        if (moduleLocations != null) {
            for (int ix = 1; ix < moduleLocations.length; ix++) {
                if (StringUtility.equals(locationURI, moduleLocations[ix])) {
                    return true;
                }
            }
        }

        return false;
    }

    public String getImportedModulePrefix(String moduleURI) {
        String[] moduleLocations = (String[]) importedModules.get(moduleURI);
        if (moduleLocations != null) {
            assert moduleLocations.length > 0;
            // Returns whatever prefix the first import of this module recorded, null included.
            return moduleLocations[0];
        }

        return null;
    }

    public Iterator getImportedModules() {
        if (importedModules == EmptyMap) {
            return EmptyIterator.Instance;
        }

        // Yields those modules of the static context whose URI and location pair was recorded
        // here.
        return new ImportedModuleIterator(staticContext.getModules());
    }

    public Iterator getImportedModuleURIs() {
        if (importedModules == EmptyMap) {
            return EmptyIterator.Instance;
        }

        return importedModules.keySet().iterator();
    }

    public Iterator getImportedModuleEntries() {
        if (importedModules == EmptyMap) {
            return EmptyIterator.Instance;
        }

        // TODO make unmodifiable for a safe iteration?
        return importedModules.entrySet().iterator();
    }

    private class ImportedModuleIterator extends FilterIterator {
        public ImportedModuleIterator(Iterator iterator) {
            super(iterator);
        }

        protected boolean accept(Object item) {
            ModuleStaticContext module = (ModuleStaticContext) item;
            return hasImportedModule(module.getModuleURI(), module.getLocationURI());
        }
    }

    public boolean hasImportedModules() {
        // Works on the empty sentinel too; unlike the iterator getters, no identity check is
        // needed.
        return !importedModules.isEmpty();
    }

    // NamespaceContext implementation.

    void setNamespaces(NamespaceContextImpl context) {
        assert context != null;

        // The module context doesn't store the namespace declarations itself.
        // The current namespace declarations in the context are used.
        defaultElementTypeNamespace = context.getDefaultElementTypeNamespaceDeclaration();
        defaultFunctionNamespace = context.getDefaultFunctionNamespaceDeclaration();

        Map namespaces = context.getCurrentNamespaces();
        assert namespaces != null;
        // Runs only with assertions enabled; checkNamespaces fails at the first non-global
        // declaration.
        assert checkNamespaces(namespaces);
        // An empty map leaves the previously set namespaces in place.
        if (namespaces.isEmpty()) {
            return;
        }

        // The map is stored as given, not copied, so later changes to it are seen here.
        this.namespaces = namespaces;
    }

    private boolean checkNamespaces(Map namespaces) {
        Iterator iter = namespaces.values().iterator();
        while (iter.hasNext()) {
            NamespaceContext.NamespaceDeclaration decl = (NamespaceContext.NamespaceDeclaration) iter.next();
            if (!decl.isGlobal()) {
                assert false;
                return false;
            }
        }
        return true;
    }

    // OrderedExpr implementation.

    public int getOrderingMode() {
        if (orderingMode == null) {
            // Return main module properties.
            return staticContext.moduleDefaults.orderingMode;
        } else {
            // Return module properties.
            return orderingMode.intValue();
        }
    }

    // VariableContext implementation.

    // decl is a prolog variable.
    public void addVariable(VarDecl decl) {
        assert decl != null;
        assert decl.isProlog();

        if (variables == EmptyMap) {
            // HashMap order is arbitrary, which is why createProlog orders variables with
            // sortPrologVariables.
            variables = new HashMap();
        }
        // The external counter changes only when the external status stored under this name
        // changes. Example: adding external $x gives 1, adding external $x again keeps 1, and
        // adding non-external $x gives 0.
        VarDecl varDecl = (VarDecl) variables.put(decl.getName().getValueKey(), decl);
        if (decl.isExternal() && (varDecl == null || !varDecl.isExternal())) {
            ++nrOfExternalVariables;
        } else if (!decl.isExternal() && varDecl != null && varDecl.isExternal()) {
            --nrOfExternalVariables;
        }
    }

    public VarDecl removeVariable(QName name) {
        assert name != null;

        if (variables == EmptyMap) {
            return null;
        }
        VarDecl varDecl = (VarDecl) variables.remove(name.getValueKey());
        // Decrement only when the removed entry was external, so the count keeps matching the
        // external entries in the map.
        if (varDecl != null && varDecl.isExternal()) {
            --nrOfExternalVariables;
        }
        return varDecl;
    }

    public void removeExternalVariables() {
        if (variables == EmptyMap) {
            return;
        }

        Iterator iter = variables.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            VarDecl varDecl = (VarDecl) entry.getValue();
            if (varDecl.isExternal()) {
                iter.remove();
            }
        }
        // All external entries have just been removed, so the count is reset rather than
        // decremented per entry.
        nrOfExternalVariables = 0;
    }

    void addVariables(ModuleStaticContext context) {
        assert context != null;

        if (context.variables == EmptyMap || context.variables.isEmpty()) {
            return;
        }

        Iterator iter = context.variables.values().iterator();
        while (iter.hasNext()) {
            VarDecl varDecl = (VarDecl) iter.next();
            _addVariable(varDecl);
        }
    }

    void _addVariable(VarDecl decl) {
        assert decl != null;

        // Unlike addVariable, the name must not already be present here, because the counter is
        // only ever incremented.
        if (variables == EmptyMap || variables.isEmpty()) {
            variables = new HashMap();
        }
        assert !variables.containsKey(decl.getName().getValueKey());
        variables.put(decl.getName().getValueKey(), decl);
        if (decl.isExternal()) {
            ++nrOfExternalVariables;
        }
    }

    public Iterator getExternalVariables() {
        if (variables == EmptyMap) {
            return EmptyIterator.Instance;
        }

        return new VariableContext.ExternalVariableIterator(variables.values().iterator());
    }

    public Iterator getVariables() {
        if (variables == EmptyMap) {
            return EmptyIterator.Instance;
        }

        return variables.values().iterator();
    }

    public VarDecl getVariable(QName name) {
        assert name != null;

        if (variables == EmptyMap) {
            return null;
        }
        return (VarDecl) variables.get(name.getValueKey());
    }

    public Iterator getPrologVariables() {
        if (variables == EmptyMap) {
            return EmptyIterator.Instance;
        }

        return new VariableContext.PrologVariableIterator(variables.values().iterator());
    }

    public boolean hasPrologVariables() {
        // Inefficient implementation!
        return getPrologVariables().hasNext();
    }

    public boolean isInScopeVariable(QName name) {
        assert name != null;

        if (variables == EmptyMap) {
            return false;
        }
        return variables.containsKey(name.getValueKey());
    }

    public int nrOfExternalVariables() {
        return nrOfExternalVariables;
    }

    // ExpressionScope implementation.

    public void visit(StaticContext.VisitFunctor functor) throws XQueryException {
        visit(functor, null);
    }

    public void visit(StaticContext.VisitFunctor functor, Expression queryBody) throws XQueryException {
        assert functor != null;

        Iterator iter = null;
        Expression e = null;

        // Process the variable declarations.
        iter = getPrologVariables();
        // The order is fixed: prolog variables, then every user-defined function declaration, then
        // the optional query body.
        while (iter.hasNext()) {
            e = (Expression) iter.next();
            functor.visit(e);
        }

        // Process the function declarations.
        iter = getUserDefinedFunctions();
        while (iter.hasNext()) {
            e = (Expression) iter.next();
            functor.visit(e);
        }

        if (queryBody != null) {
            // Process the query body.
            functor.visit(queryBody);
        }
    }

    // Useful methods.

    public void merge(ModuleStaticContext context, StaticContext.Filter filter) throws XQueryException {
        super.merge(context, filter);

        // TODO namespaces?

        if (filter.acceptVariables()) {
            // Relies on _addVariable, which asserts that none of the argument's variable names
            // already exists here.
            addVariables(context);
        }

        if (!filter.acceptFunctions() || context.userDefinedFunctions == EmptyMap
                || context.userDefinedFunctions.isEmpty()) {
            return;
        }

        if (userDefinedFunctions == EmptyMap) {
            userDefinedFunctions = new LinkedHashMap();
        }

        // Override this module's functions with those from the argument context
        // (why?).
        userDefinedFunctions.putAll(context.userDefinedFunctions);
    }

    public Prolog createProlog(StaticContext.Filter filter) throws XQueryException {
        assert filter != null;

        int property;
        String value;
        // Use a fresh Prolog for the exported information.
        ExpressionList declarations = new DefaultExpressionList();

        if (filter.acceptBaseURI()) {
            value = getBaseURI();
            if (value != null) {
                BaseURIDecl decl = new BaseURIDecl(new Literal(Literal.STRING, value));
                declarations.add(decl);
            }
        }

        if (filter.acceptBoundarySpacePolicy()) {
            property = getBoundarySpacePolicy();
            if (property != BoundarySpaceDecl.STRIP) {
                // Don't write a declaration for the default policy.
                BoundarySpaceDecl decl = new BoundarySpaceDecl(property);
                declarations.add(decl);
            }
        }

        if (filter.acceptCollations()) {
            value = getDefaultCollation();
            if (value != null) {
                DefaultCollationDecl decl = new DefaultCollationDecl(new Literal(Literal.STRING,
                        value));
                declarations.add(decl);
            }
        }

        if (filter.acceptOrderingMode()) {
            property = getOrderingMode();
            // As for boundary space, a value equal to the compared constant produces no
            // declaration; the empty order check below works the same way.
            if (property != OrderingModeDecl.ORDERED) {
                OrderingModeDecl decl = new OrderingModeDecl(property);
                declarations.add(decl);
            }
        }

        if (filter.acceptDefaultEmptyOrder()) {
            property = getDefaultEmptyOrder();
            if (property != -1) {
                EmptyOrderDecl decl = new EmptyOrderDecl(property);
                declarations.add(decl);
            }
        }

        // Construction, copy-namespaces and revalidation declarations are written whenever the
        // filter accepts them, even when they hold default values.
        if (filter.acceptConstructionMode()) {
            ConstructionDecl decl = new ConstructionDecl(getConstructionMode());
            declarations.add(decl);
        }

        if (filter.acceptCopyNamespacesMode()) {
            CopyNamespacesDecl decl = new CopyNamespacesDecl(isCopyNamespacesPreserveModeEnabled(),
                    isCopyNamespacesInheritModeEnabled());
            declarations.add(decl);
        }

        if (filter.acceptRevalidationMode()) {
            RevalidationDecl decl = new RevalidationDecl(getRevalidationMode());
            declarations.add(decl);
        }

        if (filter.acceptNamespaces()) {
            if (filter.acceptDefaultElementTypeNamespace()) {
                value = getDefaultElementTypeNamespace();
                if (value != null && value != Constants.DefaultElementTypeNamespace) {
                    // The default element type namespace is set and it's not the
                    // predefined default element type namespace.
                    DefaultNamespaceDecl decl = new DefaultNamespaceDecl(2100,
                            new Literal(Literal.STRING, value));
                    declarations.add(decl);
                }
            }

            if (filter.acceptDefaultFunctionNamespace()) {
                value = getDefaultFunctionNamespace();
                if (value != null && !value.equals("http://www.w3.org/2005/xpath-functions")) {
                    // The default function namespace is set and it's not the
                    // predefined default function namespace.
                    DefaultNamespaceDecl decl = new DefaultNamespaceDecl(2101,
                            new Literal(Literal.STRING, value));
                    declarations.add(decl);
                }
            }

            boolean withXQueryPredefinedPrefixes = filter.acceptXQueryPredefinedNamespaces();
            boolean withDataDirectPredefinedPrefixes = filter.acceptDataDirectPredefinedNamespaces();
            boolean withReservedPrefixes = filter.acceptReservedNamespaces();
            Iterator iter = getNamespacePrefixes(withXQueryPredefinedPrefixes,
                    withDataDirectPredefinedPrefixes, withReservedPrefixes);
            while (iter.hasNext()) {
                String prefix = (String) iter.next();
                String uri = getNamespaceURI(prefix);
                NamespaceDecl decl = new NamespaceDecl(prefix, new Literal(Literal.STRING, uri));
                declarations.add(decl);
            }
        }

        if (filter.acceptImportedModules() && hasImportedModules()) {
            Iterator iter = getImportedModuleEntries();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String moduleURI = (String) entry.getKey();
                String[] locationURIs = (String[]) entry.getValue();
                ExpressionList locations = new DefaultExpressionList();
                // The prefix in slot 0 is not exported; only the entries from index 1 on become
                // location literals.
                ModuleImport decl = new ModuleImport(null, new Literal(Literal.STRING, moduleURI),
                        locations);
                declarations.add(decl);

                for (int ix = 1; ix < locationURIs.length; ix++) {
                    locations.add(new Literal(Literal.STRING, locationURIs[ix]));
                }
            }
        }

        if (filter.acceptVariables()) {
            Iterator iter = sortPrologVariables(getPrologVariables());
            while (iter.hasNext()) {
                VarDecl varDecl = (VarDecl) iter.next();
                // Non-external declarations are added as the very objects held by this context;
                // only external ones are cloned.
                if (varDecl.isExternal()) {
                    // External variable declarations are exported as clones.
                    varDecl = (VarDecl) varDecl.cloneExpression();
                }
                declarations.add(varDecl);
            }
        }

        if (filter.acceptFunctions()) {
            Iterator iter = getUserDefinedFunctions();
            while (iter.hasNext()) {
                FunctionDecl decl = (FunctionDecl) iter.next();
                declarations.add(decl);
            }
        }

        Prolog prolog = new Prolog(declarations);
        return prolog;
    }

    public static Iterator sortPrologVariables(Iterator iter) {
        assert iter != null;

        // This method sorts the variables by dependency. The variables
        // that refer to another variable should follow the refered
        // variables. External variables are used in expressions,
        // but not
        // declared inside expressions, so they can be ignored.

        // Retrieve the variables.
        List allVariables = new ArrayList();
        while (iter.hasNext()) {
            VarDecl varDecl = (VarDecl) iter.next();
            assert varDecl.isProlog();
            allVariables.add(varDecl);
        }

        // Create a list with the expected size so we don't need to enlarge the
        // list
        // during the sorting.
        List sortedVariables = new ArrayList(allVariables.size());
        // Keeps the keys of the variables that are already added.
        Set addedVariables = new HashSet();

        iter = allVariables.iterator();
        while (iter.hasNext()) {
            VarDecl varDecl = (VarDecl) iter.next();
            sortPrologVariablesAddVariable(varDecl, sortedVariables, allVariables, addedVariables);
        }

        // All variables must be added.
        assert allVariables.size() == sortedVariables.size();

        return sortedVariables.iterator();
    }

    /**
     * Depth-first insertion. Before varDecl is added, every other declaration that has a reference
     * located inside varDecl's expression tree is added first. Example: if a reference returned by
     * getReferences() of $b sits inside $a's tree, input order [$a, $b] yields [$b, $a].
     */
    private static void sortPrologVariablesAddVariable(VarDecl varDecl, List sortedVariables,
            List allVariables, Set addedVariables) {
        assert varDecl != null;
        assert varDecl.isProlog();
        assert sortedVariables != null;
        assert addedVariables != null;

        if (addedVariables.contains(varDecl.getValueKey())) {
            return;
        }
        // The key is marked before recursing so that a cycle terminates. Within a cycle, the
        // declaration reached first is emitted after the others: with $a and $b referring to each
        // other, processing $a yields [$b, $a].
        addedVariables.add(varDecl.getValueKey());

        // External declarations are not searched for dependencies and are added at once.
        if (!varDecl.isExternal()) {
            Iterator iter = allVariables.iterator();
            while (iter.hasNext()) {
                VarDecl dependingDecl = (VarDecl) iter.next();

                if (dependingDecl == varDecl) {
                    // Skip variable that's to be added.
                    continue;
                }

                // Check if the variable refers to this variable at a deeper
                // level.
                ExpressionIterator refIter = dependingDecl.getReferences();
                while (refIter.hasNext()) {
                    Expression varName = refIter.next();

                    // Check the complete expression path, from deep to
                    // shallow.
                    Expression ancestor = varName.getParent();
                    while (ancestor != null) {
                        if (ancestor == varDecl) {
                            // The variable referrer refers to (a child
                            // expresstion
                            // of) this variable.
                            sortPrologVariablesAddVariable(dependingDecl, sortedVariables,
                                    allVariables, addedVariables);
                        }
                        ancestor = ancestor.getParent();
                    }
                }
            }
        }
        // Insert the variable.
        sortedVariables.add(varDecl);
    }
}

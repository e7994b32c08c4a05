/*
 * Checks an XQuery parse tree and the library modules it imports for static errors, and annotates
 * the tree for later stages. Each module goes through analyze(Expression, String). First a
 * ResolveQNameVisitor pass binds QNames to namespace URIs and registers function declarations.
 * Then the inherited unique-variable walk drives this class's visit methods, which record function
 * and prolog-variable dependencies, defer references they cannot yet resolve, and set updating
 * flags. Imported modules are parsed and analyzed recursively, with a per-module AnalysisContext
 * swapped in and restored. After the walk, finalizeQueryAnalysis binds deferred references and
 * detects recursion and prolog-variable cycles; the first held updating error is then thrown,
 * unused declarations may be pruned, and cleanUp resets per-query fields in a finally block.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AnyItemType;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.BaseURIDecl;
import com.qualabex.xquery.expr.BoundarySpaceDecl;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.ConstructionDecl;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.CopyNamespacesDecl;
import com.qualabex.xquery.expr.DefaultCollationDecl;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DefaultNamespaceDecl;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.EmptyOrderDecl;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.LibraryModule;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.Module;
import com.qualabex.xquery.expr.ModuleDecl;
import com.qualabex.xquery.expr.ModuleImport;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Pragma;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.RevalidationDecl;
import com.qualabex.xquery.expr.SchemaAttributeTest;
import com.qualabex.xquery.expr.SchemaElementTest;
import com.qualabex.xquery.expr.SchemaImport;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SerializeExpressionVisitor;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.TransformExpr;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.ValidateExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.parser.Parser;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.sort.StandardCollationURIResolver;
import com.qualabex.xquery.saxon.sort.StringCollator;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/**
 * Performs static analysis of a supplied XQuery parse tree.
 */
public final class StaticAnalyzer extends UniqueVariableNameVisitor
        implements UniqueVariableNameVisitor.UniqueVariableNameContext.UnknownVariableHandler,
        UniqueVariableNameVisitor.UniqueVariableNameContext.RenameListener {

	/**
	 * Registers this analyzer as the handler for unresolved variables and for renamed
	 * declarations, so the inherited unique-variable walk calls back into unknownVariable and
	 * rename. Pruning of unreferenced declarations is on by default. The immutable empty map and
	 * list stand in until the first write replaces them.
	 */
	public StaticAnalyzer() {
		super(null, null);
		setUnknownVariableHandler(this);
		setRenameListener(this);
		// The functor runs around each visited node; its post step checks where an updating
		// expression is allowed to sit.
		setPrePostFunction(new CheckUnsupportedConstructs());
		setVarNameGenerator(new VarNameGenerator(VariableNamePrefix));
		this.allGlobalVariables = EmptyMap;	//  Reduce memory overhead
		this.allOptionDecls = EmptyList; //  Reduce memory overhead
		this.configuration = null;
		this.removeUnreferencedDeclarations = true;
	}
    
    /**
     * Sets the parser to use for parsing library modules during analysis.
     * If not set, a default parser is created when needed.
     */
    public void setParser(Parser parser) {
        // With assertions disabled a null is stored, and getParser then creates a default parser
        // on first use.
        assert parser != null;
        this.parser = parser;
    }
    
    /**
     * Obtains the parser.
     */
    private Parser getParser() {
        // The parser is created once and reused for every library module this instance parses.
        if (parser == null)
            parser = new Parser();
        return parser;
    }
    
    /**
     * Sets the advanced configuration 
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
    
    /**
     * When true, a for or let binding whose expression is updating becomes updating itself. When
     * false, such a binding records an invalid-updating error (SA0078) in visit(VarDecl) and
     * CheckUnsupportedConstructs.
     */
    public void setAllowUpdatingForLet(boolean b) {
        allowUpdatingForLet = b;
    }
    
    /**
     * If set to true will remove all namespace declarations from each expression tree node in Expression#getNamespaceContext() except those
     * kinds of expression nodes that must support rename operations, such as elements, attributes, etc.
     */
    public void setSaveNsContextRenameOnly(boolean enable) {
        // The QName resolver is a single instance shared by every module this analyzer walks, so
        // the setting applies to all of them.
        resolveQNameVisitor.setSaveNsContextRenameOnly(enable);
    }
    
	/**
     * If set to true will remove unreferenced user defined functions and prolog variables.
     */
    public void setRemoveUnreferencedDeclarations(boolean removeUnreferencedDeclarations) {
		this.removeUnreferencedDeclarations = removeUnreferencedDeclarations;
    }

    /**
     * Get the advanced configuration.
     */
    public Configuration getConfiguration() {
        return configuration;
    }
    
    /**
     * Collation lookups use the configuration given through setConfiguration, or else the shared
     * static configuration whose error listener rethrows errors.
     */
    private Configuration ensureConfiguration() {
        if (configuration == null)
            return TheConfiguration;
        return configuration;
    }
    
    /**
     * Analyzes the supplied expression, the execution context, and any modules imported by the execution context.
     * 
     * @param staticContext the execution context, never null
     * @param expression the main module, never null
     * @throws XQueryException if a static error is detected
     */
    public void analyze(StaticContext staticContext, Expression expression) throws XQueryException {
        // Whether unreferenced declarations are pruned afterwards depends on the
        // removeUnreferencedDeclarations flag.
        analyze(staticContext, expression, false);
    }
    
    /**
     * Analyzes the supplied expression, the execution context, and any modules imported by the execution context.
     * 
     * @param staticContext the execution context, never null
     * @param expression the main module, never null
     * @param saveNsContext passed on when resolving the QNames of the expression tree
     * @throws XQueryException if a static error is detected
     */
    public void analyze(StaticContext staticContext, Expression expression, boolean saveNsContext) throws XQueryException {
        assert staticContext != null;
        assert expression != null;
        
        // Both fields hold for the whole call, including the nested analyses of imported modules,
        // and cleanUp clears staticContext again.
        this.staticContext = staticContext;
        this.saveNsContext = saveNsContext;
        
        // Order matters. Module defaults are checked first, then the main module and its imports
        // are walked, then deferred references and dependency graphs are resolved. Held
        // invalid-updating errors are thrown only after that, so any other static error found
        // earlier wins over them.
        try {
            //  Verify static context.
            verifyStaticContext();
            //  Analyze single expression.
            analyze(expression, null);
            //  Finalize query analysis.
            finalizeQueryAnalysis();
			
			// setInvalidUpdating keeps only the first updating error seen during the walk; it
			// surfaces here, once every other check has passed.
			if (updateException_ != null) {
				throw updateException_;
			}

            //  Is the query updating?
            staticContext.setUpdating(expression.isUpdating());
			//  Remove unused functions etc
            removeUnreferencedDeclarations();
        }
        finally
        {
            // Runs on both success and failure, so a thrown static error does not leave this
            // query's static context, graphs or references in the fields.
            cleanUp();
        }
    }
    
    /**
     * Analyzes the supplied expressions as if the first expression was a main module and the other were library modules.
     * 
     * Unreferenced declarations are not removed.
     * 
     * @param staticContext the static context, never null
     * @param expressions the main module followed by LocationLibraryModule instances, never null, one or more elements
     * @param saveNsContext passed on when resolving the QNames of the expression trees
     * @throws XQueryException if a static error is detected
     * @see LocationLibraryModule
     */
    public void analyze(StaticContext staticContext, Expression[] expressions, boolean saveNsContext) throws XQueryException {
        assert staticContext != null;
        assert expressions != null;
        assert expressions.length > 0;
        
        this.staticContext = staticContext;
        this.saveNsContext = saveNsContext;
        
        // cleanUp sets contextItem back to null after every call, so it is expected to be null on
        // entry.
        assert contextItem == null;
        
        // With one expression there are no library modules to pick from, so expressionsToAnalyze
        // stays null and visit(ModuleImport) resolves imports through the module URI resolver
        // instead. Example: passing {main, lib1} lets an import whose location hint equals lib1's
        // locationURI analyze lib1 directly.
        if (expressions.length > 1)
            expressionsToAnalyze = expressions;
                
        // Unlike the single-expression form, this one does not verify the static context defaults
        // and does not remove unreferenced declarations.
        try
        {
            //  Analyze single expression.
            analyze(expressions[0], null);
            //  Finalize query analysis.
            finalizeQueryAnalysis();
            if (updateException_ != null) {
                throw updateException_;
            }
            //  Query updating?
            staticContext.setUpdating(expressions[0].isUpdating());
        }
        finally
        {
            cleanUp();
        }
    }
    
    //  Reset the per-analysis state.
    private void cleanUp() {
        // Per-query state goes back to its initial values. Settings such as the parser, the
        // configuration and the boolean options are kept for the next call.
        getVarNameGenerator().restoreDefaults();
        staticContext = null;
        contextItem = null;
        expressionsToAnalyze = null;
        // The immutable empty collections are restored; rename and visit(OptionDecl) swap them for
        // writable ones on first use.
        allGlobalVariables = EmptyMap;
        moduleImportStack = null;
        moduleImportPrefixGenerator = null;
        dependencies = null;
        forwardReferences = null;
        allOptionDecls = EmptyList;
        udfCallFromPrologVariable = false;
        mainModuleReferences = null;
        updateException_ = null;
    }
    
    /**
     * Cloning entry point inherited from the unique-variable visitor. It always throws, so this
     * class is driven only through analyze.
     */
    public Expression cloneAndMakeUniqueVariables(Expression expression, VariableContext variableContext,
            VarNameGenerator varNameGenerator) throws XQueryException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Also always throws. analyze uses the single-argument super.makeUniqueVariables instead, with
     * the variable context set per module.
     */
    public void makeUniqueVariables(Expression expression, VariableContext variableContext,
            VarNameGenerator varNameGenerator) throws XQueryException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Validates the module defaults held by the static context before any module is walked. These
     * errors carry no source position, because they come from settings rather than from query
     * text.
     */
    private void verifyStaticContext() throws XQueryException {
        assert staticContext != null;
        StaticContext.ModuleProperties defaults = staticContext.getModuleDefaults();
        
        int languageType = staticContext.getLanguageType();
        // Only language type 2220 is accepted; any other value fails with SA0055, naming the type.
        if (languageType != 2220)
            throw createStaticAnalysisException("SA0055", Constants.getLanguageTypeAsString(languageType));
        
        String baseURI = defaults.getBaseURI();
        String defaultCollation = defaults.getDefaultCollation();
        // A default collation from the settings is resolved against the default base URI, the same
        // way a prolog declaration would be, and reported under the XQST0038 code.
        if (defaultCollation != null)
            verifyCollation(defaultCollation, baseURI, null, "err:XQST0038");
        
        int constructionMode = defaults.getConstructionMode();
        // Strip construction mode is refused outright, both here and in visit(ConstructionDecl).
        if (constructionMode == ConstructionDecl.STRIP)
            throw createStaticAnalysisException("SA0011", ConstructionDecl.getModeAsString(constructionMode));
        
        int revalidationMode = defaults.getRevalidationMode();
        // Only revalidation mode 2202 is accepted, matching the check in visit(RevalidationDecl).
        if (revalidationMode != 2202)
            throw createStaticAnalysisException("SA0068", RevalidationDecl.getModeAsString(revalidationMode));
        
        // Copy-namespaces must be both preserve and inherit; any other combination falls through
        // to SA0045. Only in that case are the default element namespace, the default function
        // namespace and every predeclared prefix binding run through verifyNamespaceDeclaration.
        if (defaults.isCopyNamespacesPreserveModeEnabled() && defaults.isCopyNamespacesInheritModeEnabled()) {
            verifyNamespaceDeclaration(true, null, defaults.getDefaultElementTypeNamespace(), null);
            // A null prefix skips every test guarded by prefix != null, so mainly the reserved-URI
            // test applies to the default namespaces.
            verifyNamespaceDeclaration(false, null, defaults.getDefaultFunctionNamespace(), null);
            Iterator iter = defaults.getNamespacePrefixes(false, false, false);
            while (iter.hasNext()) {
                String prefix = (String)iter.next();
                String uri = defaults.getNamespaceURI(prefix);
                verifyNamespaceDeclaration(true, prefix, uri, null);
            }
            return;
        }
        throw createStaticAnalysisException("SA0045");
    }
        
    //  Analyze an expression tree.
    private ModuleStaticContext analyze(Expression expression, String locationURI) throws XQueryException {
        assert expression != null;

        // The caller's context is saved because visit(ModuleImport) analyzes library modules
        // recursively from inside the importing module's walk. Restoring it afterwards lets the
        // importer continue with its own namespaces, variables and once-only prolog flags.
        // locationURI is null for the main module.
        AnalysisContext saved = analysisContext;
        String moduleURI = null;
        String modulePrefix = null;
        // Only a library module has a module URI and prefix. Both stay null for the main module,
        // which is what makes AnalysisContext.isMainModule true.
        if (expression.getExpressionKind() == Expression.LIBRARY_MODULE) {
            ModuleDecl moduleDecl = ((LibraryModule)expression).getModuleDecl();
            moduleURI = moduleDecl.getURI().getCharacters();
            modulePrefix = moduleDecl.getPrefix();
        }
        
        //  Create a new analysis context.
        ModuleStaticContext moduleStaticContext = staticContext.createAndAddModule(moduleURI, locationURI, modulePrefix);
        // Relative collation URIs and import location hints inside the library then resolve
        // against where it was loaded from, until a base-uri declaration in its prolog replaces
        // the value.
        if (locationURI != null)
            moduleStaticContext.setBaseURI(locationURI);   //  A library module's base URI is its location.
        // A fresh AnalysisContext gives each module its own namespace context, variable scope and
        // once-only declaration flags.
        analysisContext = new AnalysisContext(moduleStaticContext);
        // The inherited unique-name visitor now resolves variables within this module's scope.
        setVariableContext(analysisContext.variables);
        
        //  Resolve QNames, scope the namespaces, and handle user defined functions.
        resolveQNameVisitor.resolveQNames(expression, saveNsContext);
        
        //  Generate globally unique variable names.
        super.makeUniqueVariables(expression);
        
        //  Initial context item.
        if (analysisContext.dependingOnInitialContextItem) {
            // Substitution runs only when the walk flagged some expression as evaluated against
            // the initial context item. It relies on the dependency flags and unique names set by
            // the walk above.
            new ReplaceIntialContextItemVisitor().substitute(expression);
        }
        
        // Must run while analysisContext still refers to this module.
        finalizeModuleAnalysis();

        //  Restore processing context.
        analysisContext = saved;
        // After the main module, saved is null, so the variable context is cleared as well.
        setVariableContext(analysisContext == null ? null : analysisContext.variables);
        
        return moduleStaticContext;
    }
    
    /**
     * Copies the namespace bindings gathered during QName resolution into the module. Then every
     * imported-module entry whose array has a null first element receives a generated prefix.
     */
    private void finalizeModuleAnalysis() throws XQueryException {
        ModuleStaticContext module = analysisContext.moduleStaticContext;

        //  Reset namespaces.
        module.setNamespaces(analysisContext.namespaces);

        //  Add implicit namespaces for imported modules.
        if (module.hasImportedModules()) {
            // Each entry maps a module URI to a String array whose element 0 is the prefix slot.
            Iterator iter = module.getImportedModuleEntries();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String[] locations = (String[])entry.getValue();
                if (locations[0] == null) {
                    //  Generate a prefix for this imported module.
                    if (moduleImportPrefixGenerator == null)
                        moduleImportPrefixGenerator = new VarNameGenerator("ellefen"); 
                    // Generated names are drawn until one is not already an in-scope prefix of
                    // this module. The name is stored back into the entry's array and bound to the
                    // module URI with scope 2. The generator is created on first need and shared
                    // by all modules of the query.
                    do {
                        locations[0] = moduleImportPrefixGenerator.newVarName();
                    } while (analysisContext.moduleStaticContext.isInScopePrefix(locations[0]));
                    
                    String moduleURI = (String)entry.getKey();
                    module.addNamespace(2, locations[0], moduleURI);
                }
            }
        }
    }
    
    /**
     * Completes work that could not be finished during the walk, because declarations in other
     * modules might not have been seen yet. Deferred calls and variable references are bound, each
     * function's callees are resolved into a set, recursive functions are flagged, and prolog
     * variables are searched for cycles.
     */
    private void finalizeQueryAnalysis() throws XQueryException {
        //  Finish forward references.
        if (forwardReferences != null) {
            // forwardReferences is a flat list read in steps. An Expression is followed by the
            // module it occurred in. A leading ModuleStaticContext starts a triple of imported
            // module, prefix and importing module.
            Iterator iter = forwardReferences.iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                Expression expression;
                ModuleStaticContext module;
                // The triple form links an import after the fact, once both module contexts exist.
                if (o instanceof ModuleStaticContext) {
                    String modulePrefix = (String)iter.next();
                    module = (ModuleStaticContext)iter.next();
                    ModuleStaticContext importedModule = (ModuleStaticContext)o;
                    
                    addImportedModule(modulePrefix, module, importedModule);
                } else {
                    expression = (Expression)o;
                    module = (ModuleStaticContext)iter.next();
                
                    assert expression != null && module != null;
                    switch (expression.getExpressionKind()) {
                    case Expression.FUNCTION_CALL:
                        {
                            // verifyFunctionCall throws SA0021 or SA0005 when no declaration of
                            // that name and arity is visible from the calling module.
                            FunctionCall fc = (FunctionCall)expression;
                            //  Search for function declaration, error if not found.
                            verifyFunctionCall(fc, module);
                        }
                        break;
                    case Expression.VAR_NAME:
                        {
                            VarName varName = (VarName)expression;
                            QName name = varName.getName();
                            // Prolog variables of every module are indexed by the value key of
                            // their original name, so a reference from any module can be matched
                            // here.
                            VarDecl varDecl = (VarDecl)allGlobalVariables.get(name.getValueKey());
                            if (varDecl != null) {
                                //  Verify module import exists.
                                ModuleStaticContext moduleOfVarDecl = staticContext.getModuleOfVariable(varDecl.getName());
                                assert moduleOfVarDecl != null;
                                // A variable declared elsewhere is visible only when the
                                // referencing module imports the declaring module, matched by both
                                // module URI and location. Otherwise, or when no such variable
                                // exists, the reference fails with SA0008.
                                if (module.hasImportedModule(moduleOfVarDecl.getModuleURI(), moduleOfVarDecl.getLocationURI())) {
                                    varName.setVariableDeclaration(varDecl);
                                    break;
                                }
                            }
                            throw createUnknownVariableException(module, varName);
                        }
                    default:
                        {
                            assert false;
                        }
                    }
                }
            }
        }
        
        // dependencies maps each function or prolog variable declaration to a list. The list's
        // first element is the declaring module; the later elements are the FunctionCall and
        // VarName references found in the body or initializer.
        if (this.dependencies != null) {
            //  Resolve all dependencies.
            Iterator declIter = this.dependencies.entrySet().iterator();
            while (declIter.hasNext()) {
                Map.Entry entry = (Map.Entry)declIter.next();
                
                Expression e = (Expression)entry.getKey();
                // Variable declarations are skipped here; only searchCircularDependency follows
                // their lists.
                if (e.getExpressionKind() != Expression.FUNCTION_DECL)
                    continue;
                
                FunctionDecl decl = (FunctionDecl)e;
                List dependencies = (List)entry.getValue();
                
                Set declDependencies = new HashSet();
                
                Iterator dependenciesIter = dependencies.iterator();
                // The module at index 0 is the scope from which the calls in this list are
                // resolved.
                ModuleStaticContext moduleStaticContext = (ModuleStaticContext)dependenciesIter.next();
                assert moduleStaticContext == staticContext.getModuleOfFunction(decl.getName(), decl.nrOfParameters());
                while (dependenciesIter.hasNext()) {
                    Expression dependency = (Expression)dependenciesIter.next();
                    // Variable references in the list are ignored here; only calls become function
                    // dependencies.
                    if (dependency.getExpressionKind() != Expression.FUNCTION_CALL)
                        continue;
                    
                    //  Set declaration for function call.
                    FunctionCall call = (FunctionCall)dependency;
                    // Calls inside function bodies were not resolved during the walk, so they are
                    // bound here. A call whose declarations are already set returns from
                    // verifyFunctionCall at once.
                    verifyFunctionCall(call, moduleStaticContext);
                    FunctionDecl[] decls = call.getFunctionDeclarations();
                    assert decls != null && decls.length == 1;
                    // The set holds declarations rather than calls, so calling the same function
                    // twice records it once.
                    declDependencies.add(decls[0]);
                }
                
                decl.setFunctionDependencies(declDependencies);
            }
            
            //  Search for recursion.
            Set searchedDecls = new HashSet();
            // searchedDecls is the visited set of one depth-first search. It is cleared before
            // each new starting callee, so a declaration reached through one callee can be
            // explored again through the next.
            declIter = this.dependencies.keySet().iterator();
            while (declIter.hasNext()) {
                Expression e = (Expression)declIter.next();
                if (e.getExpressionKind() != Expression.FUNCTION_DECL)
                    continue;
                
                FunctionDecl decl = (FunctionDecl)e;
                Iterator dependencies = decl.getFunctionDependencies().iterator();
                
                //  Search each dependent declaration for recursion..
                while (dependencies.hasNext()) {
                    FunctionDecl dependency = (FunctionDecl)dependencies.next();
                    // A function is recursive when some path through its callees leads back to it.
                    // Each declaration is tested on its own, so in a cycle f to g to f both f and
                    // g are flagged, each during its own turn.
                    if (searchFunctionDecl(decl, dependency, searchedDecls)) {
                        decl.setRecursive(true);
                        // The visited set is emptied before leaving, so the next declaration
                        // starts from a clean search.
                        searchedDecls.clear();
                        break;
                    }
                    searchedDecls.clear();
                }
            }
        }
        
        //  Is there any user defined functions called from Prolog variables?
        if (udfCallFromPrologVariable) {
            // This search runs only when udfCallFromPrologVariable was set during the walk.
            UnsynchronizedStack stack = new UnsynchronizedStack();

            //  Search for circular dependencies.
            Iterator iter = staticContext.getPrologVariables();
            while (iter.hasNext()) {
                //  Search a prolog variable declaration for a (circular) reference back to itself.
                VarDecl varDecl = (VarDecl)iter.next();
                // Each prolog variable of the static context is the root of its own search. Every
                // push is matched by a pop unless an error is thrown, so the stack is empty again
                // on return.
                searchCircularDependency(varDecl, null, stack);
                assert stack.size() == 0;
            }
        }
    }
    
    /**
     * Depth-first search from a prolog variable along the recorded dependencies. It fails with
     * SA0065 when some path of calls and variable references leads back to the root. The stack
     * holds the references on the current path; the first call pushes a null placeholder for the
     * root.
     */
    private void searchCircularDependency(VarDecl declarationToSearch, Expression reference, UnsynchronizedStack stack) throws XQueryException {
        assert declarationToSearch != null;
        assert stack != null;
        
        Expression referenceDeclaration = null;
        // On the first call the root's own dependency list is searched; being the root is not
        // itself a cycle.
        if (reference == null)
            referenceDeclaration = declarationToSearch;  //  First pass, referencing self is OK.
        else {
            // A reference already on the current path is not followed again, so mutually recursive
            // functions that never reach the root do not loop forever.
            Iterator iter = stack.iterator();
            while (iter.hasNext()) {
                if (iter.next() == reference)
                    return; //  Break cycle.
            }
            
            switch (reference.getExpressionKind()) {
            case Expression.FUNCTION_CALL:
                // By now each call has exactly one resolved declaration, because
                // finalizeQueryAnalysis bound them before this search.
                referenceDeclaration = ((FunctionCall)reference).getFunctionDeclarations()[0];
                break;
            case Expression.VAR_NAME:
                referenceDeclaration = ((VarName)reference).getVariableDeclaration();
                break;
            default:
                assert false;
            }
            
            // Example: $a's initializer calls f, and f reads $a. The stack holds null and the call
            // to f; the reference $a resolves to the root, so the error message is built.
            if (referenceDeclaration == declarationToSearch) {
                //  Found a reference to a declaration being searched.  Create an error message.
                StringBuffer buf = new StringBuffer();
                stack.push(reference);  //  Insure last entry in stack is the current reference
                // Entries are popped from the top and each message is inserted at the front, so
                // the final text lists the path starting next to the root. The entry nearest the
                // root uses SA0066 and the deeper ones SA0067; the null placeholder at the bottom
                // is never popped.
                while (stack.size() > 1) {
                    Expression e = (Expression)stack.pop();
                    Object[] args = null;
                    switch (e.getExpressionKind()) {
                    case Expression.FUNCTION_CALL:
                        {
                            FunctionCall fc = (FunctionCall)e;
                            FunctionDecl fd = fc.getFunctionDeclarations()[0];
                            args = new Object[] {fd.getName(), XQXMLMessage.getPositionMessage(fc, getModuleStaticContext(fc, staticContext))};
                        }
                        break;
                    case Expression.VAR_NAME:
                        {
                            VarName vn = (VarName)e;
                            VarDecl vd = vn.getVariableDeclaration();
                            args = new Object[] {'$'+vd.getOriginalName().toString(), XQXMLMessage.getPositionMessage(vn, getModuleStaticContext(vn, staticContext))};
                        }
                        break;
                    default:
                        assert false;
                    }
                    
                    assert args != null;
                    String key = null;
                    if (stack.size() == 1)
                        key = "SA0066";
                    else
                        key = "SA0067";
                    buf.insert(0, XQXMLMessage.Messages.getMessageWithoutPrefix(key, args));
                }
                // The root variable's original name, with a leading dollar sign, is paired with
                // the assembled path text.
                Object[] args = {'$'+declarationToSearch.getOriginalName().toString(), buf.toString()};
                ModuleStaticContext moduleStaticContext = staticContext.getModuleOfVariable(declarationToSearch.getName());
                // The error is placed at the root declaration within its own module, found through
                // staticContext rather than the current analysis context.
                throw createStaticAnalysisException("SA0065", declarationToSearch, args, moduleStaticContext);
            }
        }

        assert referenceDeclaration != null;
        // A declaration without any recorded calls or prolog-variable references has no list,
        // which ends this branch of the path.
        List dependencyList = (List)dependencies.get(referenceDeclaration);
        if (dependencyList == null)
            return; //  No dependencies.
        
        // On the first call this pushes null, the bottom placeholder that the message loop never
        // pops.
        stack.push(reference);  //  Push the dependency which we are searching down.
        Iterator iter = dependencyList.iterator();
        iter.next();    //  Skip static context entry.
        while (iter.hasNext()) {
            Expression dependency = (Expression)iter.next();
            searchCircularDependency(declarationToSearch, dependency, stack);
        }
        stack.pop();    //  Done searching the dependency, pop it.
    }
    
    /**
     * Deletes, from every module, user-defined functions and non-external prolog variables that
     * cannot be reached from references made in the main module. Reachability follows the
     * dependencies map transitively, so a function used only by another used function is kept.
     * When the main module made no references at all, every such declaration is removed.
     */
    private void removeUnreferencedDeclarations() throws XQueryException {
		
		if (!this.removeUnreferencedDeclarations) {
			//  Feature disabled, do not remove
			return;
		}
		
        //  Build up set of all referenced declarations.
        Set referencedDeclarations = null;
        // With no main-module references, the shared empty set makes every candidate count as
        // unreferenced.
        if (mainModuleReferences == null) {
            referencedDeclarations = EmptySet;
        } else {
            referencedDeclarations = new HashSet();
            //  Obtain each direct reference then add each nested reference.
            ExpressionIterator iter = mainModuleReferences.iterator();
            // Each direct reference seeds a transitive walk through the dependency lists.
            while (iter.hasNext()) {
                Expression reference = iter.next();
                addDeclarationAndReferencesAsReferenedDeclaration(reference, referencedDeclarations);
            }
        }
        
        assert referencedDeclarations != null;
        //  Remove all unreferenced declarations.
        Iterator moduleIter = staticContext.getModules();
        while (moduleIter.hasNext()) {
            ModuleStaticContext moduleStaticContext = (ModuleStaticContext)moduleIter.next();
            
            Iterator iter = null;
            // Functions are removed by name and arity from their own module.
            iter = moduleStaticContext.getUserDefinedFunctions(true);
            while (iter.hasNext()) {
                FunctionDecl decl = (FunctionDecl)iter.next();
                if (referencedDeclarations.contains(decl))
                    continue;
                moduleStaticContext.removeUserDefinedFunction(decl.getName(), decl.nrOfParameters());
            }
        
            //  Remove unreferenced variables.
            iter = moduleStaticContext.getPrologVariables();
            // A snapshot is taken because removeVariable changes the collection being iterated.
            // The shared empty set serves when there is nothing to copy.
            Set tmp = (!iter.hasNext()) ? EmptySet : new HashSet();
            //  Variables removed from collection during iteration.
            while (iter.hasNext()) {
                tmp.add(iter.next());
            }
            iter = tmp.iterator();
            while (iter.hasNext()) {
                VarDecl decl = (VarDecl)iter.next();
                // External prolog variables are always kept, whether referenced or not.
                if (decl.isExternal() || referencedDeclarations.contains(decl))
                    continue;
                moduleStaticContext.removeVariable(decl.getName());
            }
        }
    }
    
    /**
     * Adds the declaration behind a call or variable reference to the set, then recurses through
     * that declaration's recorded dependencies. Example: the main module calls f and f reads $v,
     * so f is added and then $v. Because a declaration already in the set returns at once, cyclic
     * dependencies terminate.
     */
    private void addDeclarationAndReferencesAsReferenedDeclaration(Expression reference, Set referencedDeclarations) {
        assert reference != null;
        assert referencedDeclarations != null;
        Expression declaration = null;
        int kind = reference.getExpressionKind();
        if (kind == Expression.FUNCTION_CALL) {
            FunctionCall fc = (FunctionCall)reference;

            assert fc.getFunctionDeclarations().length == 1;
            declaration = fc.getFunctionDeclarations()[0];
        }
        else if (kind == Expression.VAR_NAME) {
            VarName varName = (VarName)reference;
            declaration = varName.getVariableDeclaration(); 
        }
        else
            assert false: "Unsupported expression kind " + kind + "(" + reference.getExpressionDescription() + ")";
        
        assert declaration != null;
        //  Add all dependency declarations and their dependants.
        if (referencedDeclarations.contains(declaration))
            return; //  Already added, all dependents are already added.
        // Adding before recursing is what stops the recursion on cycles such as f calling itself.
        referencedDeclarations.add(declaration);
        if (dependencies == null)
            return; //  No dependencies.
        // Index 0 of a dependency list is the module, so the loop starts at 1.
        List l = (List)dependencies.get(declaration);
        if (l != null) {
            int size = l.size();
            assert l.get(0) instanceof ModuleStaticContext;
            for (int ix = 1; ix < size; ix++) {
                Expression dependency = (Expression)l.get(ix);
                addDeclarationAndReferencesAsReferenedDeclaration(dependency, referencedDeclarations);
            }
        }
    }
    
    /**
     * Finds the module that owns an expression by walking up its parents to the enclosing function
     * declaration or prolog variable declaration. A null result stands for the main module, and
     * also covers expressions outside any such declaration.
     */
    private static ModuleStaticContext getModuleStaticContext(Expression expression, StaticContext staticContext) {
        Expression ancestor = expression;
        while (ancestor != null) {
            switch (ancestor.getExpressionKind()) {
            case Expression.FUNCTION_DECL:
                {
                    FunctionDecl functionDecl = (FunctionDecl)ancestor;
                    return staticContext.getModuleOfFunction(functionDecl.getName(), functionDecl.nrOfParameters());
                }
            case Expression.VAR_DECL:
                {
                    VarDecl varDecl = (VarDecl)ancestor;
                    // Non-prolog variable declarations, such as for and let bindings, fall through
                    // and the walk continues upward.
                    if (varDecl.isProlog())
                        return staticContext.getModuleOfVariable(varDecl.getName());
                }
            }
            ancestor = ancestor.getParent();
        }
        //  Main module.
        return null;
    }

    /**
     * Analyzes the prolog declarations; pending module imports are processed before a following
     * function or variable declaration.
     * 
     * @param expression the expression, must not be null
     * @throws XQueryException if a static error is detected
     */
    public void visit(Prolog expression) throws XQueryException {
        // The pre and post functor calls are made by hand because this override replaces the
        // inherited traversal of the declaration list.
        prePostFunction.fPre(expression);
        if (expression.hasDeclarations()) {
            List moduleImports = null;
            DefaultCollationDecl defaultCollationDecl = null;
            
            ExpressionList declarations = expression.getDeclarations();
            // Declarations are handled in order, except that module imports wait until just before
            // the next function or variable declaration (or the end of the prolog). The first
            // default collation declaration is visited only after the loop, so function and
            // variable declarations of this prolog are analyzed before it sets the module default.
            ExpressionIterator iter = declarations.iterator();
            while (iter.hasNext()) {
                Expression declaration = iter.next();
                int kind = declaration.getExpressionKind();
                // Imports are collected rather than visited at once; processModuleImports returns
                // null, so the list starts again empty after each flush.
                if (kind == Expression.MODULE_IMPORT) {
                    if (moduleImports == null)
                        moduleImports = new ArrayList();
                    moduleImports.add(declaration);
                } else if (kind == Expression.DEFAULT_COLLATION_DECL) {
                    if (defaultCollationDecl == null)
                        defaultCollationDecl = (DefaultCollationDecl)declaration;
                    else {
                        // A second collation declaration sets the flag first, so visiting it
                        // raises SA0009 at that declaration.
                        analysisContext.defaultCollationDeclared = true;
                        declaration.accept(this);   //  Generate error.
                    }
				} else {
                    //  Analyze all previous module imports with the analysis context for this declaration.
                    if ((kind == Expression.FUNCTION_DECL || kind == Expression.VAR_DECL) && moduleImports != null)
                        moduleImports = processModuleImports(moduleImports);
                    
                    //  Analyze all other declarations.
                    declaration.accept(this);
					
					// The function was already registered with the module by
					// ResolveQNameVisitor.visit(FunctionDecl) during QName resolution, so it can
					// be dropped from the prolog's list.
					if (kind == Expression.FUNCTION_DECL) {
                        //  Function declarations are kept by the module static context.
                        iter.remove();
                    }
                }	
            }
            
            //  Default collation declaration may show up later then module imports.
            if (defaultCollationDecl != null)
                visit(defaultCollationDecl);
            
            //  Resolve module imports at the end.
            if (moduleImports != null)
                moduleImports = processModuleImports(moduleImports);
        }
        prePostFunction.fPost(expression);
    }
    
    /**
     * Visits each collected import in prolog order, and always returns null so callers can reset
     * their list with one assignment.
     */
    private List processModuleImports(List moduleImports) throws XQueryException {
        assert moduleImports != null;
        int size = moduleImports.size();
        for (int ix = 0; ix < size; ix++) {
            ModuleImport moduleImport = (ModuleImport)moduleImports.get(ix);
            visit(moduleImport);                    
        }
        return null;    //  Simplify return.
    }

    /**
     * Verify function call.
     * 
     * @param expression the expression, must not be null
     * @throws XQueryException if a static error is detected
     */
    public void visit(FunctionCall expression) throws XQueryException {
        // getBuiltInFunction returns -1 for user-defined functions; any other value selects a
        // built-in.
        int builtIn = expression.getBuiltInFunction();
        if (builtIn != -1) {
            //  Verify function declarations exist, return type is OK.
            verifyFunctionCall(expression, analysisContext.moduleStaticContext);
            
            //  Check for collation arguments.
            int collationArgIx = expression.getCollationArgument();
            // Only a collation argument written as a string literal is checked here, against the
            // module base URI and under the FOCH0002 code. Computed collations are not checked.
            if (collationArgIx != -1) {
                Expression collation = expression.getArguments().get(collationArgIx);
                if (collation.getExpressionKind() == Expression.LITERAL && ((Literal)collation).isString())
                    verifyCollation((Literal)collation, "err:FOCH0002");
            }
            
            //  Special built-in functions.
            switch (builtIn) {
            // Any of the HTTP built-ins sets the static context's HTTP flag.
            case BuiltInFunctions.ELLEFEN_HTTP_DELETE:
            case BuiltInFunctions.ELLEFEN_HTTP_GET:
            case BuiltInFunctions.ELLEFEN_HTTP_HEAD:
            case BuiltInFunctions.ELLEFEN_HTTP_OPTIONS:
            case BuiltInFunctions.ELLEFEN_HTTP_POST:
            case BuiltInFunctions.ELLEFEN_HTTP_PUT:
            case BuiltInFunctions.ELLEFEN_HTTP_TRACE:
                {
                    staticContext.setHttp(true);
                }
                break;
            // The SQL insert built-in must get a string literal as argument 1, otherwise SA0079.
            // After this check it falls through to the update checks.
            case BuiltInFunctions.ELLEFEN_SQL_INSERT:
                {
                    ExpressionList arguments = expression.getArguments();
                    Expression firstArg = arguments.get(0);
                    // Both the type check and the literal check use the literal's own fields; a
                    // literal of another type, such as a number, also fails.
                    if (!(firstArg instanceof Literal) || ((Literal)firstArg).getType() != Literal.STRING) {
                        throw createStaticAnalysisException("SA0079", firstArg, new Object[]{"1", expression.getName()});
                    }
                }
                //  Fall through to the remaining argument checks.
            case BuiltInFunctions.ELLEFEN_SQL_UPDATE:
                {
                    ExpressionList arguments = expression.getArguments();
                    // Arguments at odd indexes before the last one must be string literals. With
                    // five arguments, indexes 1 and 3 are checked and reported as arguments 2 and
                    // 4. All three SQL built-ins, including delete, end by being marked updating.
                    for (int i = 1; i < arguments.size() - 1; i += 2) {
                        Expression arg = arguments.get(i);
                        if (!(arg instanceof Literal) || ((Literal)arg).getType() != Literal.STRING) {
                            throw createStaticAnalysisException("SA0079", arg, new Object[]{Integer.toString(i+1), expression.getName()});
                        }
                    }
                }
                //  Fall through.
            case BuiltInFunctions.ELLEFEN_SQL_DELETE:
                //  Only these built-in functions are updating.
                expression.setUpdating(true);
                break;
            // The remaining cases only set a flag on the static context, recording that the query
            // uses that function.
            case BuiltInFunctions.FN_DOCUMENT_URI:
                {
                    staticContext.setDocumentUriCall(true);
                }
                break;
            case BuiltInFunctions.FN_ID:
                {
                    staticContext.setFnId(true);
                }
                break;
            case BuiltInFunctions.FN_IDREF:
                {
                    staticContext.setFnIdRef(true);
                }
                break;
            case BuiltInFunctions.FN_LANG:
                {
                    staticContext.setFnLang(true);
                }
                break;
            case BuiltInFunctions.FN_ROOT:
                {
                    staticContext.setFnRoot(true);
                }
                break;
            case BuiltInFunctions.FN_PUT:
                staticContext.setFnPut(true);
                break;
            }
		} else {
            // Inside a function body or a prolog variable initializer, the call joins the current
            // dependency list. The list starts with the current module and is stored into
            // dependencies when that declaration finishes.
            if (analysisContext.currentFunctionDecl != null || analysisContext.currentPrologVarDecl != null) {
                //  Track user defined functions that depend on other user defined functions.
                if (analysisContext.currentDependencies == null) {
                    analysisContext.currentDependencies = new ArrayList();
                    analysisContext.currentDependencies.add(analysisContext.moduleStaticContext);
                }
                analysisContext.currentDependencies.add(expression);
            }

            //  Verification deferred for prolog variables and library modules?
            if (analysisContext.currentFunctionDecl == null) {
                // Outside function bodies: calls inside prolog variable initializers, or anywhere
                // in a library module, are deferred as (call, module) pairs to
                // finalizeQueryAnalysis. Main-module calls are verified at once. Calls inside
                // function bodies are left to the dependency lists.
                if (analysisContext.currentPrologVarDecl != null || analysisContext.moduleURI != null) {
                    if (forwardReferences == null)
                        forwardReferences = new ArrayList();

                    forwardReferences.add(expression);
                    forwardReferences.add(analysisContext.moduleStaticContext);
                } else {
                    //  Verify the function declaration exists.
                    verifyFunctionCall(expression, analysisContext.moduleStaticContext);
                }
            }

            QName name = expression.getName();
            // The arity is the argument count, zero when there are none, matching the lookups in
            // verifyFunctionCall.
            int arity = expression.hasArguments() ? expression.getArguments().size() : 0;
            FunctionDecl[] decls = staticContext.getFunction(name, arity);
            // The updating flag comes from the first matching declaration in the static context.
            // When none is known yet, the call keeps its current flag.
            if (decls != null && decls.length != 0) {
                boolean updating = decls[0].isUpdatingFunction();
                expression.setUpdating(updating);
            }
            
            //  Analyzing main module?
            if (removeUnreferencedDeclarations && analysisContext.isMainModule()) {
                // Main-module references seed the reachability walk in
                // removeUnreferencedDeclarations; they are collected only while pruning is on.
                if (mainModuleReferences == null) {
                    mainModuleReferences = new DefaultExpressionList();
                }
                mainModuleReferences.add(expression);
            }
        }
        
        // Calls classed as input functions are listed on the static context, whether built-in or
        // not.
        if (expression.isInputFunction())
            staticContext.addInputFunction(expression);
        
        // Context-item functions are flagged like a context item expression. They therefore count
        // as initial-context use outside path tails and predicates, and are rejected inside
        // function bodies.
        if (expression.isContextItemFunction())
            setDependantOnInitialContext(expression);
        
        // super.visit traverses the arguments, so their updating flags are set before the check
        // below.
        super.visit(expression);

        // An updating expression may not be a function argument. Each such argument records
        // SA0074, but only the first invalid-updating error of the query is kept.
        if (expression.hasArguments()) {
            ExpressionList list = expression.getArguments();
            ExpressionIterator iter = list.iterator();
            while (iter.hasNext()) {
                Expression arg = iter.next();
                if (arg.isUpdating()) {
                    String expressionDecr = XQXMLMessage.Messages.getMessageWithoutPrefix("E0100");
                    setInvalidUpdating(createStaticAnalysisException("SA0074", arg, expressionDecr));
                }
            }
        }
    }

    /**
     * Verifies a function declaration and its body.
     * 
     * @param expression the expression, must not be null
     * @throws XQueryException if a static error is detected
     */
    public void visit(FunctionDecl expression) throws XQueryException {
        // Checks a function declaration's result type, body and parameters. While the body is
        // walked, the function is current, which collects its dependencies and rejects
        // initial-context use. The asserts require that no other declaration is still current.
        QName name = expression.getName();
        
        //  Push the current function declaration and nested dependencies.
        assert analysisContext.currentFunctionDecl == null;
        assert analysisContext.currentDependencies == null;
        // From here on, calls and variable references in the body are recorded as this function's
        // dependencies.
        analysisContext.currentFunctionDecl = expression;

        // An updating function may only declare an empty result type; any other declared type
        // records SA0069.
        if (expression.isUpdatingFunction()) {
            SequenceType st = expression.getResultType();
            if (st != null && !st.isEmpty()) {
                setInvalidUpdating(createStaticAnalysisException("SA0069", st));
            }
        }

        // Without a declared result type, an updating function gets the empty sequence type and
        // any other function gets item()*, the same default that untyped parameters receive.
        if (!expression.hasResultType()) {
            if (expression.isUpdatingFunction()) {
                expression.setResultType(new SequenceType(SequenceType.ZERO));
            } else
                expression.setResultType(createDefaultParameterResultType());
        }
        
        //  Java language userdefined functions?
        if (expression.isNative() && !staticContext.isAllowJavaFunctions())
            throw createStaticAnalysisException("SA0044", name, name);
        
        // The declaration is updating exactly when it was declared so; the body is checked against
        // that below.
        expression.setUpdating(expression.isUpdatingFunction());
        
        //  Analyze rest of expressions.
        super.visit(expression);

        //  No parameter can have the same name as another parameter.
        if (expression.hasParameters()) {
            // Parameter names are compared by their original names, because super.visit has
            // already given them unique names. Example: f($x, $x) reports SA0017 at the second $x.
            ExpressionList parameters = expression.getParameters();
            List paramNames = new ArrayList(parameters.size());
            ExpressionIterator iter = parameters.iterator();
            while (iter.hasNext()) {
                Param param = (Param)iter.next();
                // getValueKey is the comparison key, so two names with different prefixes bound to
                // the same URI count as duplicates.
                QName paramName = param.getName().getVariableDeclaration().getOriginalName();
                if (paramNames.contains(paramName.getValueKey()))
                    throw createStaticAnalysisException("SA0017", paramName, paramName);
                paramNames.add(paramName.getValueKey());
            }
        }

        //  Pop the current function declaration and nested dependencies.
        analysisContext.currentFunctionDecl = null;
        // A dependency list exists only when the body contained calls or relevant variable
        // references, so functions without any get no entry.
        if (analysisContext.currentDependencies != null) {
            if (dependencies == null)
                dependencies = new HashMap();
            dependencies.put(expression, analysisContext.currentDependencies);
            analysisContext.currentDependencies = null;
        }

        // An updating function may not be external; that records SA0071.
        if (expression.isUpdatingFunction()) {
            if (expression.isExternal()) {
                //  External updating functions are not allowed.
                setInvalidUpdating(createStaticAnalysisException("SA0071", expression));
            }
        }

        boolean updating = expression.isUpdatingFunction();
        Expression body = expression.getBody();
        if (body != null) {
            if (!updating && body.isUpdating()) {
                // For a non-updating function whose body is updating, the error points at the
                // first call to an updating function found in the body. It points at the
                // declaration when the update comes from something other than such a call.
                Expression firstUpdate = getFirstUpdatingFunction(body);
                setInvalidUpdating(createStaticAnalysisException("SA0072", firstUpdate != null? firstUpdate: expression,
                        expression.getName()));
            } 

            // An updating function's body must itself be updating or vacuous (an empty sequence,
            // fn:error, or of empty type), else SA0070.
            if (updating && !isUpdatingOrVacuous(body)) {
                setInvalidUpdating(createStaticAnalysisException("SA0070", expression.getBody()));
            }
        }
    }
	
    /**
     * Xquery ordering
     */
    public void visit(OrderingModeDecl expression) throws XQueryException {
        // Each module may declare the ordering mode at most once; the flag lives in the per-module
        // AnalysisContext.
        if (analysisContext.orderingModeDeclared)
            throw createStaticAnalysisException("SA0042", expression);
        analysisContext.orderingModeDeclared = true;
        analysisContext.moduleStaticContext.setOrderingMode(expression.getMode());
        super.visit(expression);
    }

    /**
     * ORDER BY clause
     */
    public void visit(OrderSpec expression) throws XQueryException {
        // A module default for empty ordering, when one was declared, fills in order specs that
        // leave it unset; -1 means unset on both sides.
        int defaultEmptyOrder = analysisContext.moduleStaticContext.getDefaultEmptyOrder();
        if (defaultEmptyOrder != -1 && expression.getEmptyOrder() == -1)
            expression.setEmptyOrder(defaultEmptyOrder);
        
        // An explicit collation must resolve to a collator or be the codepoint collation, else
        // SA0010 with the XQST0076 code.
        if (expression.hasCollation())
            verifyCollation(expression.getCollation(), "err:XQST0076");
        
        super.visit(expression);
        
        // An updating sort key records SA0075, with the order-by description from E0102.
        Expression expr = expression.getExpression();
        if (expr.isUpdating()) {
            String expressionDescr = XQXMLMessage.Messages.getMessageWithoutPrefix("E0102");
            setInvalidUpdating(createStaticAnalysisException("SA0075", expression, expressionDescr));
        }
    }

    /**
     * Adds the default type declaration to a parameter without one.
     */
    public void visit(Param expression) throws XQueryException {
        super.visit(expression);
        // A parameter without a type gets item()*. The new type node is visited so it is handled
        // like a declared one.
        if (!expression.hasTypeDeclaration())
        {
            SequenceType type = createDefaultParameterResultType();
            expression.setTypeDeclaration(type);
            type.accept(this);
        }
    }
    
	/**
	 * URI comparison used by the module-namespace checks on prolog variables and function
	 * declarations.
	 */
	private boolean equalsURI(String uri1, String uri2) {
        return StringUtility.equals(uri1, uri2);
    }
	
	/**
     * Verifies a variable declaration and tracks the dependencies of prolog variables.
     * */
    public void visit(VarDecl expression) throws XQueryException {
        // Checks a variable declaration of any kind, tracks the dependencies of prolog variables,
        // applies the updating rules of each binding kind, and controls the order in which a for
        // variable and its positional variable are named.
        QName name = expression.getName();

        // A for clause's positional variable may not share the bound variable's name, ignoring
        // prefixes; for $i at $i fails with SA0036.
        if (expression.isFor() && expression.hasPositionalVar()) {
            QName forName = expression.getName();
            QName posName = expression.getPositionalVar().getName();
            if (forName.equalsIgnorePrefix(posName)) {
                String[] args = new String[] {posName.toString()};
                throw createStaticAnalysisException("SA0036", expression.getPositionalVar(), args);
            }
        } else if (expression.isProlog()) {
            //  Verify no variable of the given name exists.
            ModuleStaticContext duplicateModule = analysisContext.moduleStaticContext;
            // A duplicate is first looked for in this module's own variables, then among the
            // prolog variables of every module registered so far through rename.
            VarDecl duplicateVarDecl = analysisContext.variables.getVariable(name);
            if (duplicateVarDecl == null) {
                duplicateVarDecl = (VarDecl)allGlobalVariables.get(name.getValueKey());
                // For a duplicate from another module, the imported modules are scanned so the
                // message can say where it was declared. If none matches, the current module is
                // reported.
                if (duplicateVarDecl != null) {
                    //  Find the imported module that declares the variable.
                    Iterator iter = analysisContext.moduleStaticContext.getImportedModules();
                    iterModules: while (iter.hasNext()) {
                        ModuleStaticContext module = (ModuleStaticContext)iter.next();
                        Iterator importedVariableIter = module.getVariables();
                        while (importedVariableIter.hasNext()) {
                            VarDecl decl = (VarDecl)importedVariableIter.next();
                            if (name.equalsIgnorePrefix(decl.getOriginalName())) {
                                //  Found duplicate module, exit each of the loops.
                                duplicateModule = module;
                                break iterModules;
                            }
                        }
                    }
                }
            }
            // SA0006 cites both the new declaration and the position of the earlier one.
            if (duplicateVarDecl != null) {
                String[] args = new String[] {name.toString(), XQXMLMessage.getPositionMessage(duplicateVarDecl, duplicateModule), };
                throw createStaticAnalysisException("SA0006", expression, args);
            }

            // In a library module a prolog variable must be in the module's own namespace.
            // Example: a module declared for URI u cannot declare local:v. The check is skipped in
            // the expression-array form.
            if (expressionsToAnalyze == null && analysisContext.moduleURI != null  &&
                    !equalsURI(analysisContext.moduleURI, name.getNamespaceURI())) {
                throw createStaticAnalysisException("SA0057", expression);
            }
            
            // Either external flag marks the static context as having external variables. A prolog
            // variable whose name matches the context-item QName becomes contextItem, which
            // ReplaceIntialContextItemVisitor then references.
            if (expression.isExternal(true) || expression.isExternal(false))
                staticContext.setExternalVariable(true);
            //  Is this the context item?
            if (Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix(name))
                contextItem = expression;
        }
        
        // Until the end of this method, calls and variable references in the initializer are
        // recorded as this variable's dependencies.
        if (expression.isProlog()) {
            assert analysisContext.currentPrologVarDecl == null;
            assert analysisContext.currentDependencies == null;
            analysisContext.currentPrologVarDecl = expression;
        }
        
        //  Clear out references.
        expression.clearReferences();
        
        //  Do not want to analyze positional variable before for.
        VarDecl positionalVariable = expression.getPositionalVar();
        // With the positional variable detached, super.visit cannot reach it, so the bound
        // variable is named first. Re-attaching it afterwards restores the tree before it is
        // visited on its own.
        expression.setPositionalVar(null);
        super.visit(expression);  //  Generate unique variables.
        //  Re-associate the positional variable and analyze as VarDecl.
        if (positionalVariable != null) {
            expression.setPositionalVar(positionalVariable);
            positionalVariable.accept(this);
        }
        
        // The dependency list collected for the initializer is stored under this declaration, in
        // the same way visit(FunctionDecl) does.
        if (expression.isProlog()) {
            assert analysisContext.currentPrologVarDecl != null;
            analysisContext.currentPrologVarDecl = null;
            if (analysisContext.currentDependencies != null) {
                if (dependencies == null)
                    dependencies = new HashMap();
                dependencies.put(expression, analysisContext.currentDependencies);
                analysisContext.currentDependencies = null;
            }
        }
        
        // The updating rules differ by kind. Prolog and transform initializers may never be
        // updating (SA0081). For and let bindings follow allowUpdatingForLet.
        switch (expression.getType()) {
        case VarDecl.PROLOG:
            Expression rhs = expression.getExpression();
            if (rhs != null && rhs.isUpdating())
            {
                setInvalidUpdating(createStaticAnalysisException("SA0081", rhs));
            }
            break;
        case VarDecl.FOR:
        case VarDecl.LET:
            {
                Expression expr = expression.getExpression();
                // When updating bindings are disallowed, SA0078 is recorded; when they are
                // allowed, the binding takes over the flag, which visit(VarName) then passes on to
                // its references.
                if (!allowUpdatingForLet)
                {
                    if (expr.isUpdating())
                        setInvalidUpdating(createStaticAnalysisException("SA0078", expr));
                }
                else
                {
                    expression.setUpdating(expr.isUpdating());
                }
            }
            break;
        case VarDecl.TRANSFORM:
            rhs = expression.getExpression();
            if (rhs.isUpdating())
                setInvalidUpdating(createStaticAnalysisException("SA0081", rhs));
            break;
        }
        
        // A variable with a type declaration gets a location mapping keyed by the local part of
        // its unique name. The mapping carries the original name, so messages can show what the
        // user wrote.
        if (expression.hasTypeDeclaration()) {
            MappedExpressionLocation mapping = new MappedExpressionLocation(expression,
                                                            analysisContext.locationURI, 2,
                                                            expression.getOriginalName().toString(), -1);
            staticContext.addExpressionLocationMapping(expression.getName().getLocalPart(), mapping);
        }
    }
    
    /**
     * Tracks variable references.
     */
    public void visit(VarName expression) throws XQueryException {
        // super.visit binds the reference to its declaration, or calls unknownVariable, which
        // either defers it or throws. The assert accepts either outcome.
        super.visit(expression);
        assert expression.getVariableDeclaration() != null || (forwardReferences != null && forwardReferences.contains(expression));
        
        // The flag is set for any variable reference inside a function body once some reference
        // has been deferred. It enables the prolog-variable cycle search in finalizeQueryAnalysis.
        if (analysisContext.currentFunctionDecl != null && forwardReferences != null) {
            //  This UDF called from a Prolog variable.
            udfCallFromPrologVariable = true;
        }
        
        //  Track variables references that depend on other variable references.
        if ((expression.getVariableDeclaration() == null || expression.getVariableDeclaration().isProlog()) && 
                (analysisContext.currentFunctionDecl != null || analysisContext.currentPrologVarDecl != null)) {
            // Only references to prolog variables, or still-unresolved references, become
            // dependencies; references to local for, let and parameter variables are not recorded.
            if (analysisContext.currentDependencies == null) {
                analysisContext.currentDependencies = new ArrayList();
                analysisContext.currentDependencies.add(analysisContext.moduleStaticContext);
            }
            analysisContext.currentDependencies.add(expression);
        }
        
        // A reference takes the updating flag of its declaration, which matters for let bindings
        // accepted under allowUpdatingForLet.
        VarDecl decl = expression.getVariableDeclaration();
        if (decl != null)
            expression.setUpdating(decl.isUpdating());
        
        //  Analyzing main module?
        if (removeUnreferencedDeclarations && analysisContext.isMainModule()) {
            // Collected only while pruning is on, like main-module function calls.
            if (mainModuleReferences == null)
                mainModuleReferences = new DefaultExpressionList();
            mainModuleReferences.add(expression);
        }
    }
    
    /**
     * Rejects a window clause whose item variable and its position variable share a name (SA0084),
     * at the start or at the end condition. It then requires all of the up to nine window
     * variables to differ (SA0085). Prefixes are ignored in both checks.
     */
    public void visit(WindowClause expression) throws XQueryException {
        if (expression.hasStartItem() && expression.hasStartItemPosition()) {
            QName startItem = expression.getStartItem().getName();
            QName startItemPosition = expression.getStartItemPosition().getName();
            if (startItem.equalsIgnorePrefix(startItemPosition)) {
                String[] args = new String[] {startItem.toString(), };
                throw createStaticAnalysisException("SA0084", expression.getStartItemPosition(), args);
            }
        }
        
        if (expression.hasEndItem() && expression.hasEndItemPosition()) {
            QName endItem = expression.getEndItem().getName();
            QName endItemPosition = expression.getEndItemPosition().getName();
            if (endItem.equalsIgnorePrefix(endItemPosition)) {
                String[] args = new String[] {endItem.toString(), };
                throw createStaticAnalysisException("SA0084", expression.getEndItemPosition(), args);
            }
        }
        
        // Nine slots: the clause's own variable plus four optional start and four optional end
        // variables.
        QName[] list = new QName[9];
        int size = 0;
        
        //  No variables can have the same name as another variable.
        size = checkUniqueWindowVariableName(list, size, expression);
        
        if (expression.hasStartItem())
            size = checkUniqueWindowVariableName(list, size, expression.getStartItem());
        if (expression.hasStartItemPosition())
            size = checkUniqueWindowVariableName(list, size, expression.getStartItemPosition());
        if (expression.hasStartPreviousItem())
            size = checkUniqueWindowVariableName(list, size, expression.getStartPreviousItem());
        if (expression.hasStartNextItem())
            size = checkUniqueWindowVariableName(list, size, expression.getStartNextItem());
        if (expression.hasEndItem())
            size = checkUniqueWindowVariableName(list, size, expression.getEndItem());
        if (expression.hasEndItemPosition())
            size = checkUniqueWindowVariableName(list, size, expression.getEndItemPosition());
        if (expression.hasEndPreviousItem())
            size = checkUniqueWindowVariableName(list, size, expression.getEndPreviousItem());
        if (expression.hasEndNextItem())
            size = checkUniqueWindowVariableName(list, size, expression.getEndNextItem());
        
        super.visit(expression);
    }
    
    /**
     * Searches the first size names; when there is no match, the name is appended and the new
     * count returned. Example: with [w, s] and size 2, adding e returns 3, while adding s throws
     * SA0085.
     */
    private int checkUniqueWindowVariableName(QName[] list, int size, VarDecl varDecl) throws XQueryException {
        QName name = varDecl.getName();
        for (int ix = 0; ix < size; ix++) {
            if (list[ix].equalsIgnorePrefix(name)) {
                String[] args = new String[] {name.toString(), };
                throw createStaticAnalysisException("SA0085", varDecl, args);
            }
        }
        list[size++] = name;
        return size;
    }
    
    /**
     * Boundary-space may be declared once per module (SA0028).
     */
    public void visit(BoundarySpaceDecl expression) throws XQueryException {
        if (analysisContext.boundarySpaceDeclared)
            throw createStaticAnalysisException("SA0028", expression);
        analysisContext.boundarySpaceDeclared = true;
        analysisContext.moduleStaticContext.setBoundarySpacePolicy(expression.getPolicy());
        super.visit(expression);
    }

    public void visit(DefaultCollationDecl expression) throws XQueryException {
        if (analysisContext.defaultCollationDeclared)
            throw createStaticAnalysisException("SA0009", expression);
        analysisContext.defaultCollationDeclared = true;
        // verifyCollation may rewrite the literal to an absolute URI, and that rewritten text is
        // what becomes the module default.
        verifyCollation(expression.getCollation(), "err:XQST0038");
        String uri = expression.getCollation().getCharacters();
        analysisContext.moduleStaticContext.setDefaultCollation(uri);
        
        super.visit(expression);
    }
	
    public void visit(
        BaseURIDecl expression)
        throws XQueryException {
        // Only one base-uri declaration is allowed per module (SA0004). The URI may be empty,
        // since verifyURI is called with allowZeroLength true.
        if (analysisContext.baseURIDeclared)
                throw createStaticAnalysisException("SA0004", expression);

		Literal literal = expression.getURI();
        String uri = literal.getCharacters();
		verifyURI(uri, literal, true);
            
        analysisContext.moduleStaticContext.setBaseURI(uri);
        analysisContext.baseURIDeclared = true;
        super.visit(expression);
	}

	public void visit(ConstructionDecl expression) throws XQueryException {
        // Strip is refused before the duplicate check, so even a repeated strip declaration
        // reports SA0011.
        if (expression.getMode() == ConstructionDecl.STRIP)
            throw createStaticAnalysisException("SA0011", expression.getModeAsString());
		if (analysisContext.constructionDeclared)
                throw createStaticAnalysisException("SA0027", expression);
            analysisContext.constructionDeclared = true;
        analysisContext.moduleStaticContext.setConstructionMode(expression.getMode());
        super.visit(expression);
	}
    
    /**
     * The default stored here is applied by visit(OrderSpec) to order specs that leave empty
     * ordering unset.
     */
    public void visit(EmptyOrderDecl expression) throws XQueryException {
        if (analysisContext.emptyOrderingDeclared)
            throw createStaticAnalysisException("SA0029", expression);
        analysisContext.emptyOrderingDeclared = true;
        analysisContext.moduleStaticContext.setDefaultEmptyOrder(expression.getEmptyOrder());
        super.visit(expression);
            }

    public void visit(RevalidationDecl expression) throws XQueryException {
        if (analysisContext.revalidationModeDeclared)
            throw createStaticAnalysisException("SA0080", expression);
        analysisContext.revalidationModeDeclared = true;

        // Only mode 2202 passes, the same rule verifyStaticContext applies to the module defaults.
        int revalidationMode = expression.getMode();
        //  No support for schemas.
        if (revalidationMode != 2202)
            throw createStaticAnalysisException("SA0068", RevalidationDecl.getModeAsString(revalidationMode));
        
        analysisContext.moduleStaticContext.setRevalidationMode(revalidationMode);
        super.visit(expression);
    }
    
    public void visit(CopyNamespacesDecl expression) throws XQueryException {
        if (analysisContext.copyNamespacesDeclared)
            throw createStaticAnalysisException("SA0023", expression);
        analysisContext.copyNamespacesDeclared = true;
        
        // As in verifyStaticContext, only preserve together with inherit is accepted; other
        // combinations give SA0045, positioned at the declaration.
        if (expression.isPreserveModeEnabled() && expression.isInheritModeEnabled()) {
            analysisContext.moduleStaticContext.setCopyNamespacesPreserveMode(expression.isPreserveModeEnabled());
            analysisContext.moduleStaticContext.setCopyNamespacesInheritMode(expression.isInheritModeEnabled());
            super.visit(expression);
        } else
            throw createStaticAnalysisException("SA0045", expression);
    }

    public void visit(MainModule expression) throws XQueryException {
        super.visit(expression);

        //  Main module updating is determined by the query body.
        boolean isUpdating = expression.getQueryBody().isUpdating();
        // This flag is what analyze copies into staticContext.setUpdating.
        expression.setUpdating(isUpdating);
    }

    /**
     * Handles one import declaration. It checks for cyclic imports, locates each source of the
     * target module, parses and analyzes a source unless that module URI and location were already
     * analyzed, and records the import on the importing module. moduleImportStack holds the
     * modules whose imports are in progress.
     */
    public void visit(ModuleImport expression) throws XQueryException {
        super.visit(expression);
        
        String moduleURI = expression.getTargetNamespace().getCharacters();
        assert moduleURI != null && moduleURI.length() > 0;
        String importPrefix = expression.getPrefix();
        
        boolean cyclicImportDetected = false;
        // The first import of the query pushes the importing module without a cycle check; later
        // imports push and then scan the stack.
        if (moduleImportStack == null) {
            //  First module imported.
            moduleImportStack = new UnsynchronizedStack();
            moduleImportStack.push(analysisContext.moduleStaticContext);
        } else {
			moduleImportStack.push(analysisContext.moduleStaticContext);
			
            //  Check for cyclic import of modules.
            Iterator moduleImportStackIter = moduleImportStack.iterator();
            // Once an entry with the target URI has been seen, any later entry with a non-null URI
            // that differs fails with SA0061. Main-module entries have null URIs and are skipped.
            while (moduleImportStackIter.hasNext()) {
                ModuleStaticContext stackModule = (ModuleStaticContext)moduleImportStackIter.next();
                String stackModuleURI = stackModule.getModuleURI();
                if (stackModuleURI == null)
                    continue;   //  Main module.
                if (moduleURI.equals(stackModuleURI))
                    cyclicImportDetected = true;
                else if (cyclicImportDetected)
                    throw createStaticAnalysisException("SA0061", expression, moduleURI);
            }
        }
        
        ModuleStaticContext importedModule = null;
        
        // Expression-array form: each location hint must match the locationURI of one supplied
        // library module. That module is analyzed on first use and only linked afterwards.
        if (expressionsToAnalyze != null)
        {
            ExpressionList locationExpressionList = expression.getLocations();
            for (int locIx = 0; locIx < locationExpressionList.size(); locIx++) {
                Literal locationHint = (Literal)locationExpressionList.get(locIx); 
                assert locationHint.isString();
                String locationURI = locationHint.getCharacters();
                
                //  Has the module been imported?
                importedModule = staticContext.getModule(moduleURI, locationURI);
                if (importedModule == null) {
                    //  Obtain the imported module.
                    LocationLibraryModule module = null;
                    // The search starts at index 1, since index 0 is the main module.
                    for (int ix = 1; ix < expressionsToAnalyze.length; ix++) {
                        LocationLibraryModule candidate = (LocationLibraryModule)expressionsToAnalyze[ix];
                        
                        if (locationURI.equals(candidate.locationURI)) {
                            module = candidate;
                            break;
                        }
                    }
                    assert module != null;
                    // The recursive call uses the location as the library's base URI and returns
                    // its module context.
                    importedModule = analyze(module, locationURI);
                }
                addImportedModule(importPrefix, analysisContext.moduleStaticContext, importedModule);
            }
        }
        else
        {    
            // Importing the same module URI twice into one module fails with SA0048.
            if (analysisContext.moduleStaticContext.hasImportedModule(moduleURI))
                throw createStaticAnalysisException("SA0048", expression, moduleURI);
        
            try {
                String[] locationHints = null;
                if (expression.hasLocations()) {
                    ExpressionList locationExpressionList = expression.getLocations();
                    locationHints = new String[locationExpressionList.size()];
                    for (int locIx = 0; locIx < locationHints.length; locIx++) {
                        Literal locationHint = (Literal)locationExpressionList.get(locIx); 
                        assert locationHint.isString();
                        locationHints[locIx] = locationHint.getCharacters();
                    }
                }
                else
                    locationHints = EmptyStringArray;
                
                // Location hints are passed to the resolver with the importing module's base URI.
                String baseURI = analysisContext.moduleStaticContext.getBaseURI();
                StreamSource[] sources = staticContext.getModuleURIResolver().resolve(moduleURI, baseURI, locationHints);
                
                boolean usedDefaultResolver = false;
                // A resolver that returns null hands over to the default resolver. A resolver that
                // returns an empty array leaves nothing to import, and no error follows.
                if (sources == null) {
                    sources = ModuleURIResolverImpl.Singleton.resolve(moduleURI, baseURI, locationHints);
                    usedDefaultResolver = true;
                }
                
                //  Parse the returned module sources.
                LibraryModule module = null;
                Parser parser = getParser();
                for (int sourceIx = 0; sourceIx < sources.length; sourceIx++) {
                    StreamSource source = sources[sourceIx];
                    
                    String systemId = source.getSystemId();
                    // Every source needs a system identifier, because it becomes the module's
                    // location URI, which identifies repeated and cyclic imports.
                    if (systemId == null || systemId.length() == 0)
                        throw createStaticAnalysisException("SA0050", expression);
                    
                    String locationURI = systemId;
                    // Sources from a custom resolver are made absolute against the base URI. If
                    // that conversion fails, the system identifier is used as it is.
                    if (!usedDefaultResolver && baseURI != null) {
                        try {
                            locationURI = URIResolverImpl.toURL(locationURI, baseURI).toString();  //  Make absolute URI.
                        } catch (MalformedURLException e) {
                        } catch (URISyntaxException e) {
                        }
                    }
                    
                    //  Has the module been imported?
                    importedModule = staticContext.getModule(moduleURI, locationURI);
                    
                    //  Check for cyclic import of modules.
                    Iterator moduleImportStackIter = moduleImportStack.iterator();
                    // An import is cyclic when a module with the same URI and location is still on
                    // the stack. The source is closed before SA0062 is thrown.
                    while (moduleImportStackIter.hasNext()) {
                        ModuleStaticContext stackModule = (ModuleStaticContext)moduleImportStackIter.next();
                        String stackModuleURI = stackModule.getModuleURI();
                        String stackLocationURI = stackModule.getLocationURI();
                        if (moduleURI.equals(stackModuleURI) && locationURI.equals(stackLocationURI))
                        {
                            closeSourceQuietly(source);
                            throw createStaticAnalysisException("SA0062", expression);
                        }
                    }
                    //  Obtain the imported module.
                    if (importedModule == null) {
                        InputStream is = null;
                        Reader reader = null;
                        
                        boolean exceptionThrown = false;
                        // Parsing prefers the source's reader, then its input stream. Only when
                        // both are absent is the system identifier resolved again with the default
                        // resolver.
                        try {
                            //  Obtain module StreamSource.
                            reader = source.getReader();
                            if (reader != null) {
                                module = parser.parseLibraryModule(locationURI, reader);
                            } else {
                                is = source.getInputStream();
                                if (is != null) {
                                    module = parser.parseLibraryModule(locationURI, is);
                                } else {
                                    assert systemId != null;
                                    // The replacing source's reader or stream is assigned to
                                    // reader or is, so the finally block closes it too.
                                    source = ModuleURIResolverImpl.resolve(systemId, null);
                                    assert (source.getReader() != null || source.getInputStream() != null);
                                    reader = source.getReader();
                                    if (reader != null)
                                        module = parser.parseLibraryModule(locationURI, reader);
                                    else {
                                        is = source.getInputStream();    //  Use default module URI resolver.
                                        module = parser.parseLibraryModule(locationURI, is);
                                    }
                                }
                            }
                        }
                        catch (XQueryException e) {
                            // The flag keeps a close failure in the finally block from replacing
                            // the parse error.
                            exceptionThrown = true;
                            throw e;
                        }
                        finally {
                            // Streams opened here are closed whether or not parsing failed. A
                            // close error becomes SA0049 only when no parse error is pending.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    if (!exceptionThrown)
                                        throw createStaticAnalysisException("SA0049", expression, e.getMessage(), e);
                                }
                            }
                            
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    if (!exceptionThrown)
                                        throw createStaticAnalysisException("SA0049", expression, e.getMessage(), e);
                                }
                            }
                        }
                        
                        //  Verify module URI in Module Declaration matches the URI in the import statement.
                        Literal importedModuleURIExpr = module.getModuleDecl().getURI();
                        String importedModuleURI = importedModuleURIExpr.getCharacters();
                        // The parsed module must declare a non-empty namespace (SA0047), and it
                        // must equal the import's target URI (SA0051), which cites both URIs and
                        // the location.
                        if (importedModuleURI.length() == 0)
                            throw createStaticAnalysisException("SA0047", locationURI, importedModuleURIExpr);
                        if (!moduleURI.equals(importedModuleURI)) {
                            Object[] args = new Object[] {importedModuleURI, locationURI, moduleURI};
                            throw createStaticAnalysisException("SA0051", expression, args);
                        }
                        
                        // The importing module is on the stack during this analysis, so imports
                        // nested inside the library can detect cycles back to it.
                        importedModule = analyze(module, locationURI);
                    } else {
                        //  The module is already imported.
                        if (source.getInputStream() != null) {
                            //  Prevent possible leak.
                            try {
                                // For a module analyzed earlier, the fresh source is only closed;
                                // it is not parsed.
                                source.getInputStream().close();
                            } catch (IOException e) {
                                throw createStaticAnalysisException("SA0049", expression, e.getMessage(), e);
                            }
                        }
                        if (source.getReader() != null) {
                            //  Prevent possible leak.
                            try {
                                source.getReader().close();
                            } catch (IOException e) {
                                throw createStaticAnalysisException("SA0049", expression, e.getMessage(), e);
                            }
                        }
                    }
                    assert importedModule != null;
                    // Each source is recorded as a separate import entry under the same prefix.
                    addImportedModule(importPrefix, analysisContext.moduleStaticContext, importedModule);
                }
            }
            catch (TransformerException e) {
                // An XQueryException caught here is rethrown unchanged; other transformer failures
                // from resolving become SA0049.
                if (e instanceof XQueryException)
                    throw (XQueryException)e;
                throw createStaticAnalysisException("SA0049", expression, e.getMessage(), e);
            }
		}
	
        // Only imports made by a library module pop the stack. The main module's pushes stay, and
        // unknownVariable treats a non-empty stack as a reason to defer.
        if (analysisContext.moduleURI != null)
            //  Done with import of module, pop on the stack.
            moduleImportStack.pop();
    }
    
    /**
     * Closes whatever stream and reader the source holds. Close errors are ignored, so the error
     * thrown next is the one reported.
     */
    private static void closeSourceQuietly(StreamSource source) {
        try {
            if (source.getInputStream() != null)
                source.getInputStream().close();
        } catch (IOException e) {
        }
        try {
            if (source.getReader() != null)
                source.getReader().close();
        } catch (IOException e) {
        }
    }

    /**
     * Records the import on the importing module by the imported module's URI and location,
     * together with the prefix.
     */
    private void addImportedModule(String prefix, ModuleStaticContext importingModule, ModuleStaticContext importedModule) {
        assert importingModule != null;
        assert importedModule != null;
        String moduleURI = importedModule.getModuleURI();
        String locationURI = importedModule.getLocationURI();
        importingModule.addImportedModule(prefix,  moduleURI, locationURI);
    }

    /**
     * Passes the option to the static context, then checks it against same-named options from any
     * module. Two options with the same name must have equal typed values, else SA0059 cites the
     * position of the earlier one.
     */
    public void visit(OptionDecl expression) throws XQueryException {
        assert this.staticContext == analysisContext.moduleStaticContext.getStaticContext();
        this.staticContext.processOption(expression);
        
        //  Handle identical options.
        QName name = expression.getName();
        OptionDecl previous = null;
        ModuleStaticContext module = null;
        // allOptionDecls alternates option and module, so the loop steps by 2; the last matching
        // earlier option is the one compared.
        for (int ix = 0; ix < allOptionDecls.size(); ix += 2) {
            OptionDecl o = (OptionDecl)allOptionDecls.get(ix);
            if (name.equalsIgnorePrefix(o.getName())) {
                previous = o;
                module = (ModuleStaticContext)allOptionDecls.get(ix+1);
            }
        }
        
        // Values are equal when they are the same object, both null, or equal by equals; one null
        // and one non-null are unequal.
        if (previous != null) {
            Object t1 = expression.getTypedValue();
            Object t2 = previous.getTypedValue();
            boolean equal = true;
            if (t1 == t2)
                equal = true;
            else if (t1 == null || t2 == null)
                equal = false;
            else
                equal = t1.equals(t2);
            if (!equal) {
                String position = XQXMLMessage.getPositionMessage(previous, module);
                throw createStaticAnalysisException("SA0059", expression, new String[] {expression.getName().getLocalPart(), position});
            }
        }
        // Collections.EMPTY_LIST rejects add, so the first option replaces it with an ArrayList.
        if (allOptionDecls == EmptyList)
            allOptionDecls = new ArrayList();
        allOptionDecls.add(expression);
        allOptionDecls.add(analysisContext.moduleStaticContext);
        
        super.visit(expression);
    }

    /**
     * Only a path's first step is evaluated against the initial context; later steps use the
     * previous step's result. Example: in a/b only a depends on the initial context item.
     */
    public void visit(PathExpr expression) throws XQueryException {
        prePostFunction.fPre(expression);
        ExpressionList steps = expression.getSteps();
        int nrOfSteps = steps.size();
        if (nrOfSteps > 0) {
            steps.get(0).accept(this);

            // The flag is cleared for the later steps and restored afterwards, so an enclosing
            // path or predicate keeps its own state.
            boolean savedInitialContext = analysisContext.inInitialContext;
            analysisContext.inInitialContext = false;
            for (int ix = 1; ix < nrOfSteps; ix++) {
                steps.get(ix).accept(this);
            }
            analysisContext.inInitialContext = savedInitialContext;
        }
        prePostFunction.fPost(expression);
    }

    /**
     * The node test is flagged before traversal, so it records whether this step stands in the
     * initial context. A leading step inside a function body fails there with SA0018.
     */
    public void visit(AxisStep expression) throws XQueryException {
        Expression nodeTest = expression.getNodeTest();
        setDependantOnInitialContext(nodeTest);
        prePostFunction.fPre(expression);
        nodeTest.accept(this);
        
        if (expression.hasPredicates()) {
            // Predicates are evaluated against the step's own items, so they never count as
            // initial-context use.
            boolean savedInitialContext = analysisContext.inInitialContext;
            analysisContext.inInitialContext = false;
            expression.getPredicates().accept(this);
            analysisContext.inInitialContext = savedInitialContext;
        }
        
        // A full axis sets only its own flag; the reverse-axis flag is set only for steps without
        // a full axis.
        if (expression.hasFullAxis())
            staticContext.setFullAxis(true);
        else if (expression.hasReverseAxis())
            staticContext.setReverseAxis(true);
        
        prePostFunction.fPost(expression);
    }
    
    public void visit(ContextItemExpr expression) throws XQueryException {
        setDependantOnInitialContext(expression);
        super.visit(expression);
    }
    
    /**
     * The primary expression keeps the surrounding initial-context state; its predicates do not.
     */
    public void visit(FilterExpr expression) throws XQueryException {
        prePostFunction.fPre(expression);
        expression.getExpression().accept(this);
        // Saving and restoring the flag confines the change to the predicates of this filter.
        if (expression.hasPredicates()) {
            boolean savedInitialContext = analysisContext.inInitialContext;
            analysisContext.inInitialContext = false;
            expression.getPredicates().accept(this);
            analysisContext.inInitialContext = savedInitialContext;
        }
        prePostFunction.fPost(expression);
    }
    
    /**
     * Schema-aware tests are always rejected with SA0016, naming the expression kind.
     */
    public void visit(SchemaAttributeTest expression) throws XQueryException {
        unsupportedExpression(expression);
    }
    
    public void visit(SchemaElementTest expression) throws XQueryException {
        unsupportedExpression(expression);
    }
    
    /**
     * Validate expressions always fail with SA0033.
     */
    public void visit(ValidateExpr expression) throws XQueryException {
        throw createStaticAnalysisException("SA0033", expression);
    }
    
    /**
     * Called by the unique-variable walk for a reference without a visible declaration. Once any
     * import has been processed, the reference may name a variable from another module, so it is
     * deferred as a (reference, module) pair. Otherwise SA0008 is thrown at once.
     */
    public void unknownVariable(VarName expression) throws XQueryException {
        boolean candidateForwardReference = false;
        // The stack is non-empty from the first import of the query onward, because the main
        // module's entries are never popped.
        if (moduleImportStack != null && !moduleImportStack.empty())
            candidateForwardReference = true;
         
        if (candidateForwardReference) {
            //  Could be a reference to a variable declaration in the module.  Will resolve in finalizeQueryAnalysis.
            if (forwardReferences == null)
                forwardReferences = new ArrayList();
            
            forwardReferences.add(expression);
            forwardReferences.add(analysisContext.moduleStaticContext);
            return;
        }
        throw createUnknownVariableException(analysisContext.moduleStaticContext, expression);
    }
    
    /**
     * Called for each declaration the unique-variable walk renames. Every declaration joins the
     * current module's variables. Prolog variables are also indexed by original name, for
     * cross-module lookups and duplicate checks.
     */
    public final void rename(VarDecl varDecl) throws XQueryException {
        this.analysisContext.moduleStaticContext._addVariable(varDecl);
        if (varDecl.isProlog()) {
        	if (this.allGlobalVariables == EmptyMap) {
        		//  Replace EmptyMap with a writable map.
        		this.allGlobalVariables = new HashMap();
        	}
            // The key is the value key of the original name, the same key finalizeQueryAnalysis
            // and visit(VarDecl) use for lookups.
            this.allGlobalVariables.put(varDecl.getOriginalName().getValueKey(), varDecl);
        }
    }
    
    /**
     * Neither operand of a binary operator may be updating; each updating side records SA0081.
     */
    private void checkLeftRightHandSideExpression(LeftRightHandSideExpression expression) throws XQueryException {
        if (expression.getLeftHandSide().isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", expression.getLeftHandSide()));
        }
        if (expression.getRightHandSide().isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", expression.getRightHandSide()));
        }
    }
    
    /**
     * The same operand check applies to and, comparisons, intersect or except, or, and union.
     */
    public void visit(AndExpr expression) throws XQueryException {
        super.visit(expression);
        checkLeftRightHandSideExpression(expression);
    }

    public void visit(ComparisonExpr expression) throws XQueryException {
        super.visit(expression);
        checkLeftRightHandSideExpression(expression);
    }

    /**
     * After the target is checked, the delete itself becomes updating and the query is flagged as
     * using update expressions.
     */
    public void visit(DeleteExpr expression) throws XQueryException {
        super.visit(expression);
        Expression target = expression.getTargetExpression();
        if (target.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", target));
        }
        // Insert, rename and replace below follow the same pattern: check the operands, then mark
        // the node updating and set the static context flag.
        expression.setUpdating(true);
        staticContext.setXufUpdating(true);
    }

    public void visit(InsertExpr expression) throws XQueryException {
        super.visit(expression);
        Expression source = expression.getSourceExpression();
        Expression target = expression.getTargetExpression();
        if (source.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", source));
        }
        if (target.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", target));
        }
        expression.setUpdating(true);
        staticContext.setXufUpdating(true);
    }

    public void visit(IntersectExceptExpr expression) throws XQueryException {
        super.visit(expression);
        checkLeftRightHandSideExpression(expression);
    }

    public void visit(OrExpr expression) throws XQueryException {
        super.visit(expression);
        checkLeftRightHandSideExpression(expression);
    }

    public void visit(UnionExpr expression) throws XQueryException {
        super.visit(expression);
        checkLeftRightHandSideExpression(expression);
    }

    /**
     * Range operands are checked directly rather than through checkLeftRightHandSideExpression,
     * with the same SA0081 result.
     */
    public void visit(RangeExpr expression) throws XQueryException {
        super.visit(expression);
        Expression lhs = expression.getLeftHandSide();
        Expression rhs = expression.getRightHandSide();
        
        if (lhs.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", lhs));
        }
        if (rhs.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", rhs));
        }
    }

    /**
     * Neither the target nor the new name may be updating.
     */
    public void visit(RenameExpr expression) throws XQueryException {
        super.visit(expression);
        Expression target = expression.getTargetExpression();
        Expression newName = expression.getNewNameExpression();
        if (target.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", target));
        }
        if (newName.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", newName));
        }
        expression.setUpdating(true);
        staticContext.setXufUpdating(true);
    }

    public void visit(ReplaceExpr expression) throws XQueryException {
        super.visit(expression);
        Expression target = expression.getTargetExpression();
        Expression withExpr = expression.getNewValueExpression();
        if (target.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", target));
        }
        if (withExpr.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", withExpr));
        }
        
        expression.setUpdating(true);
        staticContext.setXufUpdating(true);
    }

    /**
     * The modify clause must be updating or vacuous (SA0082), and the return clause must not be
     * updating (SA0081). The transform node itself is not marked updating.
     */
    public void visit(TransformExpr expression) throws XQueryException {
        super.visit(expression);
        Expression modifyClause = expression.getModifyExpression();

        // A vacuous modify clause such as () passes, just as an insert or delete does.
        if (!isUpdatingOrVacuous(modifyClause)) {
            setInvalidUpdating(createStaticAnalysisException("SA0082", modifyClause));
        }
        
        Expression returnExpr = expression.getReturnExpression();
        if (returnExpr.isUpdating()) {
            setInvalidUpdating(createStaticAnalysisException("SA0081", returnExpr));
        }
        
        // Any transform marks the query as using update expressions, whether or not errors were
        // recorded.
        staticContext.setXufUpdating(true);
    }

    /**
     * A comma sequence is updating when any item is. Mixing updating items with items that are
     * neither updating nor vacuous records SA0076.
     */
    public void visit(Expr expression) throws XQueryException {
        super.visit(expression);
        ExpressionList list = expression.getSequence();
        boolean updating = isValidUpdating(list, "SA0076");
        expression.setUpdating(updating);
    }

    /**
     * An updating where clause records SA0075. The FLWOR's own updating flag is derived from its
     * return clause by CheckUnsupportedConstructs.
     */
    public void visit(FLWORExpr expression) throws XQueryException {
        super.visit(expression);

        if (expression.hasWhereClause()) {
            Expression where = expression.getWhereClause();
            if (where.isUpdating()) {
                String expressionDescr = XQXMLMessage.Messages.getMessageWithoutPrefix("E0101");
                setInvalidUpdating(createStaticAnalysisException("SA0075", expression, expressionDescr));
            }
        }
    }

    /**
     * When either branch is updating, both must be updating or vacuous. Example: if (c) then
     * delete node x else () is accepted, but else 1 records SA0073 at the updating branch.
     */
    public void visit(IfExpr expression) throws XQueryException {
        super.visit(expression);
        
        Expression thenExpr = expression.getThenExpression();
        Expression elseExpr = expression.getElseExpression();
        boolean updating = thenExpr.isUpdating() || elseExpr.isUpdating();
        // The error points at the then branch when that branch is updating, otherwise at the else
        // branch.
        if (updating && !(isUpdatingOrVacuous(thenExpr) && isUpdatingOrVacuous(elseExpr))) {
            setInvalidUpdating(createStaticAnalysisException("SA0073",
                                                             thenExpr.isUpdating()? thenExpr: elseExpr));
        }
        
        expression.setUpdating(updating);
    }
    
    /**
     * The condition of an if may not be updating; SA0074 is recorded with a description from
     * E0034.
     */
    public void processConditionalIfExpression(IfExpr expression) throws XQueryException {
        super.processConditionalIfExpression(expression);
        if (expression.getIfExpression().isUpdating()) {
            String expressionDescr = XQXMLMessage.Messages.getMessageWithoutPrefix("E0034");
            // The first letter of the description is upper-cased for the message.
            expressionDescr = expressionDescr.substring(0, 1).toUpperCase() + expressionDescr.substring(1);
            setInvalidUpdating(createStaticAnalysisException("SA0074",
                                                             expression.getIfExpression(), expressionDescr));
        }
    }

    /**
     * The case return expressions and the default return are gathered into one list and checked
     * together like a comma sequence, with SA0077.
     */
    public void visit(TypeswitchExpr expression) throws XQueryException {
        super.visit(expression);

        ExpressionList list1 = expression.getCaseClauses();
        ExpressionList list2 = new DefaultExpressionList();
        ExpressionIterator iter = list1.iterator();
        while (iter.hasNext()) {
            Expression expr = iter.next();
            list2.add(((CaseClause)expr).getReturnExpression());
        }
        list2.add(expression.getDefaultReturnExpression());

        // The typeswitch is updating when any of its return expressions is.
        boolean updating = isValidUpdating(list2, "SA0077");
        expression.setUpdating(updating);
    }

    /**
     * The operand of a typeswitch may not be updating; SA0074 uses the description from E0105.
     */
    public void processTypeswitchTypeswitchExpression(TypeswitchExpr expression) throws XQueryException {
        super.processTypeswitchTypeswitchExpression(expression);
        if (expression.getTypeswitchExpression().isUpdating()) {
            String expressionDescr = XQXMLMessage.Messages.getMessageWithoutPrefix("E0105");
            setInvalidUpdating(createStaticAnalysisException("SA0074",
                                                             expression.getTypeswitchExpression(), expressionDescr));
        }
    }

    /**
     * Walks the body with a plain visitor and returns the first call, in post-order, whose first
     * resolved declaration is an updating function. Returns null when no such call exists.
     */
    private Expression getFirstUpdatingFunction(Expression body) throws XQueryException {
        AllExpressionVisitor aev = new AllExpressionVisitor();
        final Expression[] firstUpdate = new Expression[1];

        aev.setPrePostFunction(new AllExpressionVisitor.Functor() {
            public void fPre(Expression expression) throws XQueryException { }

            public void fPost(Expression expression) throws XQueryException {
                if (expression instanceof FunctionCall) {
                    FunctionDecl[] decls = ((FunctionCall)expression).getFunctionDeclarations();
                    // Calls that are not yet resolved have null declarations and are skipped.
                    if (decls != null && decls[0].isUpdatingFunction() && firstUpdate[0] == null)
                        firstUpdate[0] = expression;
                }
            }
        });

        body.accept(aev);
        return firstUpdate[0];
    }

    /**
     * Returns whether any item is updating. When updating and non-vacuous items are mixed, in
     * either order, msgId is recorded at the first updating item. Example: (delete node x, 1) and
     * (1, delete node x) both record it; (delete node x, ()) does not.
     */
    private boolean isValidUpdating(ExpressionList list, String msgId) throws XQueryException {
        boolean updating = false;
        boolean errorOnUpdating = false;
        Expression firstUpdatingExpr = null;

        ExpressionIterator iter = list.iterator();
        while (iter.hasNext()) {
            Expression expr = iter.next();
            if (!updating && expr.isUpdating()) {
                updating = true;
                firstUpdatingExpr = expr;
            }
            // The non-vacuous flag is sticky, so a plain item seen before the first updating item
            // still triggers the error once an updating item appears.
            if (!errorOnUpdating && !isUpdatingOrVacuous(expr))
                errorOnUpdating = true;

            if (updating && errorOnUpdating)
                setInvalidUpdating(createStaticAnalysisException(msgId, firstUpdatingExpr));
        }
        return updating;
    }

    /**
     * True when the expression is updating, is a literal empty sequence, is a call to fn:error, or
     * has an empty declared type. The type comes from a variable declaration, from the declaration
     * behind a variable reference, or from the first declaration of a resolved call.
     */
    private boolean isUpdatingOrVacuous(Expression expression) {
        SequenceType type = null;
        if (expression instanceof VarDecl) {
            type = ((VarDecl)expression).getTypeDeclaration();
        } else if (expression instanceof VarName) {
            VarDecl decl = ((VarName)expression).getVariableDeclaration();
            if (decl != null) {
                type = decl.getTypeDeclaration();
                // A let bound to () without a type declaration is treated as empty-typed.
                if (type == null && decl.getExpression() instanceof Expr &&
                    ((Expr)decl.getExpression()).isEmpty())
                    type = new SequenceType(SequenceType.ZERO);
            }
        } else if (expression instanceof FunctionCall &&
                   ((FunctionCall)expression).getFunctionDeclarations() != null)
            type = ((FunctionCall)expression).getFunctionDeclarations()[0].getResultType();

        return expression.isUpdating() || (expression instanceof Expr && ((Expr)expression).isEmpty()) ||
               (expression instanceof FunctionCall &&
                ((FunctionCall)expression).getBuiltInFunction() == BuiltInFunctions.FN_ERROR) ||
               (type != null && type.isEmpty());
    }

    /**
     * Keeps only the first error; later calls are ignored, so the reported error is the earliest
     * one found in walk order.
     */
    private void setInvalidUpdating(XQueryException ex) {
        if (updateException_ == null) {
            updateException_ = ex;
        }
    }

    /**
     * Recognizes an axis step that is the argument of fn:root inside a treat-as with a document
     * test, all within an absolute path, and returns that path. createContextItemReference uses it
     * to print / in messages.
     */
    private PathExpr isExpandedSlash(Expression expr) {
        if (expr.getExpressionKind() == Expression.AXIS_STEP) {
            Expression parent = expr.getParent();
            if (parent.getExpressionKind() == Expression.FUNCTION_CALL &&
                ((FunctionCall)parent).getBuiltInFunction() == BuiltInFunctions.FN_ROOT) {
                parent = parent.getParent();
                if (parent.getExpressionKind() == Expression.TREAT_EXPR) {
                    SequenceType st = ((TreatExpr)parent).getSequenceType();
                    Expression it = st.getItemType();
                    if (it.getExpressionKind() == Expression.DOCUMENT_TEST) {
                        parent = parent.getParent();
                        if (parent.getExpressionKind() == Expression.PATH_EXPR &&
                            ((PathExpr)parent).isAbsolute())
                            return (PathExpr)parent;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Additionally requires the path's second step to be descendant-or-self with an any-kind test,
     * the shape printed as //.
     */
    private PathExpr isExpandedSlashSlash(Expression expr) {
        PathExpr parent = isExpandedSlash(expr);
        if (parent != null) {
            ExpressionList list = parent.getSteps();
            if (list.size() >= 2) {
                Expression child = list.get(1);
                if (child.getExpressionKind() == Expression.AXIS_STEP) {
                    AxisStep as = (AxisStep)child;
                    if (as.getAxis() == AxisStep.DESCENDANT_OR_SELF) {
                        Expression nodeTest = as.getNodeTest();
                        if (nodeTest != null && nodeTest.getExpressionKind() == Expression.ANY_KIND_TEST)
                            return parent;
                    }
                }
            }
        }
        return null;
    }

	/**
	 * item()*: zero or more items of any kind, the default for untyped parameters and non-updating
	 * function results.
	 */
	private SequenceType createDefaultParameterResultType() {
        AnyItemType anyItemType = new AnyItemType();
        SequenceType anyItemTypeStar = new SequenceType(SequenceType.ZERO_OR_MORE,  anyItemType);
        return anyItemTypeStar; 
    }
    
    /**
     * Binds a call to its declarations, or throws. Built-in calls are looked up in the built-in
     * library by name and arity. User-defined calls are looked up in the given module and then in
     * its imports.
     */
    private void verifyFunctionCall(FunctionCall expression, ModuleStaticContext moduleStaticContext) throws XQueryException {
        assert expression != null;
        assert moduleStaticContext != null;
        // Calls bound earlier return at once, which makes repeated verification from
        // finalizeQueryAnalysis cheap.
        if (expression.getFunctionDeclarations() != null)
            return;
        
        QName name = expression.getName();
        int arity = expression.hasArguments() ? expression.getArguments().size() : 0;
        
        //  Resolve FunctionCall to FunctionDecl.
        if (expression.isBuiltInFunction()) {
            //  Verify the function exists in the built-in function library.
            FunctionDecl[] decls = StaticContext.getBuiltInFunctions().getFunction(name, arity);
            // A built-in name with no declaration for this arity fails with SA0021.
            if (decls.length == 0)
                throw createStaticAnalysisException("SA0021", moduleStaticContext, expression, new Object[] {name});
            expression.setFunctionDeclarations(decls);
        } else {
            //  Verify the function exists in the current module or an imported module.
            FunctionDecl[] decls = moduleStaticContext.getFunction(name, arity);
             // Lookup order is the calling module first, then its imported modules in iteration
             // order; the first module with a match supplies the declarations.
             if (decls.length == 0) {
                Iterator iter = moduleStaticContext.getImportedModules();
                while (iter.hasNext()) {
                    ModuleStaticContext imported = (ModuleStaticContext)iter.next();
                    decls = imported.getFunction(name, arity);
                    if (decls.length > 0)
                        break;
                }
            }
             
            // When the name is in scope but not with this arity, the error is SA0021; when the
            // name is unknown everywhere, it is SA0005 with the arity. Example: declaring f with
            // one parameter and calling f(1, 2) gives SA0021.
            if (decls.length == 0) {
                boolean isDeclared = moduleStaticContext.isInScopeFunction(name);
                if (!isDeclared) {
                    Iterator iter = moduleStaticContext.getImportedModules();
                    while (iter.hasNext()) {
                        ModuleStaticContext imported = (ModuleStaticContext)iter.next();
                        isDeclared = imported.isInScopeFunction(name);
                        if (isDeclared)
                            break;
                    }
                }
                if (isDeclared)
                    throw createStaticAnalysisException("SA0021", moduleStaticContext, expression, new Object[] {name});
                throw createStaticAnalysisException("SA0005", moduleStaticContext, expression, new Object[] {Integer.toString(arity), name});
            }
            expression.setFunctionDeclarations(decls);
		}
    }
    
    /**
     * Checks a collation literal against the current module's base URI. The literal may be
     * rewritten in place to the absolute form.
     */
    private void verifyCollation(Literal expression, String xqueryErrorCode) throws XQueryException {
        assert expression != null && expression.isString();
        String uri = expression.getCharacters();
        String baseURI = analysisContext.moduleStaticContext.getBaseURI();
        verifyCollation(uri, baseURI, expression, xqueryErrorCode);
    }
    
    private void verifyCollation(String uri, String baseURI, Literal expression, String xqueryErrorCode) throws XQueryException {
        assert xqueryErrorCode != null;
        String defaultCollation = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
        Configuration config = ensureConfiguration();
        StandardCollationURIResolver cr = StandardCollationURIResolver.getInstance();
        StringCollator collator = cr.resolve(uri, baseURI, config);
        String expectedCollation = "http://www.datadirect.com/xquery/collation";
        if (collator == null) {
            assert "http://www.w3.org/2005/xpath-functions/collation/codepoint".startsWith("http://");
            // If the URL cannot be built, the URI is left unchanged and checked as it is.
            if (!uri.startsWith("http://")) {
                try {
                    URL url = URIResolverImpl.toURL(uri, baseURI);
                    uri = url.toString();
                } catch (MalformedURLException e) {
                } catch (URISyntaxException e2) {
                }
                // Without a literal, as when the collation comes from module defaults, nothing is
                // rewritten.
                if (expression != null)
                    expression.setCharacters(uri);
            }
            // The codepoint collation is the one URI accepted without a collator.
            if ("http://www.w3.org/2005/xpath-functions/collation/codepoint".equals(uri))
                return;
			
            // The static, position-less form is used when the collation did not come from query
            // text.
            Object[] args = new Object[] {xqueryErrorCode, uri, "http://www.w3.org/2005/xpath-functions/collation/codepoint", expectedCollation};
            if (expression == null)
                throw createStaticAnalysisException("SA0010", args);
            throw createStaticAnalysisException("SA0010", expression, args);
        }
    }
    
    /**
     * Depth-first search that returns true when decl is reachable from dependency through recorded
     * function dependencies, including dependency being decl itself.
     */
    private boolean searchFunctionDecl(FunctionDecl decl, FunctionDecl dependency, Set searchedDecls) {
        if (decl == dependency)
            return true;
        
        // The visited set keeps shared callees and cycles that do not include decl from being
        // searched twice.
        if (searchedDecls.contains(dependency))
            return false;
        
        searchedDecls.add(dependency);

        Set dependencies = dependency.getFunctionDependencies();
        if (dependencies == null)
            return false;   //  No dependent function declarations.
        
        //  Search each dependent declaration for recursion..
        Iterator iter = dependencies.iterator();
        while (iter.hasNext()) {
            dependency = (FunctionDecl)iter.next();
            if (searchFunctionDecl(decl, dependency, searchedDecls))
                return true;
        }
        return false;
    }
    
    /**
     * Records on the expression whether it is evaluated against the initial context item. Inside a
     * function body such an expression fails with SA0018. Any such use also sets the module flag
     * that later triggers ReplaceIntialContextItemVisitor.
     */
    private void setDependantOnInitialContext(Expression expression) throws XQueryException {
        assert expression != null;
        
        //  A function body cannot depend on the initial context item.
        if (analysisContext.inInitialContext && analysisContext.currentFunctionDecl != null)
            throw createStaticAnalysisException("SA0018", expression, expression);
        
        // The flag is written even when false, so an expression visited again outside initial
        // context is cleared.
        expression.setDependantOnInitialContext(analysisContext.inInitialContext);
        
        if (analysisContext.inInitialContext)
            analysisContext.dependingOnInitialContextItem = true;
    }
    
    /**
     * Fails with SA0016, naming the expression kind.
     */
    private void unsupportedExpression(Expression expression) throws XQueryException {
        throw createStaticAnalysisException("SA0016", expression, expression.getExpressionName());
    }

    /**
     * Checks run in this order: an empty prefix, a reserved prefix, a reserved URI, an
     * unredeclarable prefix, an unredeclarable URI for prefixed declarations, and finally a
     * non-empty URI for prefixed declarations. Without an expression the error has no position.
     * elementTypeDecl is not consulted.
     */
    private void verifyNamespaceDeclaration(boolean elementTypeDecl, String prefix, String namespaceURI, Expression expression) throws XQueryException {
        //  Cannot have a zero length prefix.
        if (prefix != null && prefix.length() == 0)
            throw createStaticAnalysisException("SA0052", prefix);
        if (Constants.isReservedPrefix(prefix))
            throw createStaticAnalysisException("SA0054", prefix);
        if (Constants.isReservedUri(namespaceURI))
            throw createStaticAnalysisException("SA0053", namespaceURI);
        if (prefix != null && Constants.isUnredeclarablePrefix(prefix)) {
            if (expression == null)
                throw createStaticAnalysisException("SA0030", prefix);
            throw createStaticAnalysisException("SA0030", expression, prefix);
        }
        if (prefix != null && namespaceURI != null && Constants.isUnredeclarableURI(namespaceURI)) {
            if (expression == null)
                throw createStaticAnalysisException("SA0032", namespaceURI);
            throw createStaticAnalysisException("SA0032", expression, namespaceURI);
        }
        // Only prefixed declarations must have a non-empty URI; a default namespace declaration
        // may be empty.
        if (prefix != null)
            verifyURI(namespaceURI, expression, false);
    }
    
    /**
     * A null URI counts as empty, and only emptiness is checked.
     */
    private void verifyURI(String uri, Expression expression, boolean allowZeroLength) throws XQueryException {
        uri = (uri == null) ? "" : uri;

        if (!allowZeroLength && uri.length() == 0) {
            if (expression == null)
                throw createStaticAnalysisException("SA0046");
            throw createStaticAnalysisException("SA0046", expression);
        }
    }
    
    /**
     * Namespace-scoping pass that runs first on each module. It binds each QName's namespace
     * according to its prefix and the kind of name, turns computed names given as string literals
     * or xs:QName calls into QNames, registers function declarations with the module, and checks
     * namespace declarations. resolveQNames resets its state for every module.
     */
    private class ResolveQNameVisitor extends NamespaceScopeVisitor {
        /**
         * Principal node kinds; NONE is the value outside any axis step.
         */
        private static final int PRINCIPAL_NODE_KIND_NONE = -1;
        private static final int PRINCIPAL_NODE_KIND_ELEMENT = 800;
        private static final int PRINCIPAL_NODE_KIND_ATTRIBUTE = 801;
        
        /**
         * Once-per-module flags for default namespace declarations, reset by resolveQNames.
         */
        private boolean defaultElementNamespaceDeclared;
        private boolean defaultFunctionNamespaceDeclared;
        /**
         * Set by visit(AxisStep) to the attribute or element kind while the step's node test is
         * resolved.
         */
        private int currentPrincipalNodeKind;
        /**
         * True only while convertOptionalXsQNameToQName revisits a call used as a computed name.
         */
        private boolean convertXsQNameToQName;
        
        public ResolveQNameVisitor() { super(true, StaticAnalyzer.this); }
        
        /**
         * The pass fills the current module's namespace context, which finalizeModuleAnalysis
         * later copies into the module.
         */
        public void resolveQNames(Expression expression, boolean saveNsContext) throws XQueryException {
            this.defaultElementNamespaceDeclared = false;
            this.defaultFunctionNamespaceDeclared = false;
            this.currentPrincipalNodeKind = PRINCIPAL_NODE_KIND_NONE;
            this.convertXsQNameToQName = false;
            super.scopeNamespaces(StaticAnalyzer.this.analysisContext.namespaces, expression, saveNsContext);
        }
        
        /**
         * A literal or xs:QName name is turned into a QName before resolution.
         */
        protected void subVisit(CompElemConstructor expression) throws XQueryException {
            Expression name = expression.getName();
            name = convertOptionalLiteralToQName(name);
            name = convertOptionalXsQNameToQName(name);
            // A changed name means it was computed, so an unbound prefix reports XQDY0074 instead
            // of XPST0081.
            boolean dynamicError = name != expression.getName();
            expression.setName(name);
            if (name.getExpressionKind() == Expression.QNAME)
                resolveElementName((QName)name, dynamicError);
            super.subVisit(expression);
        }
        
        /**
         * Attributes are checked for duplicates by expanded-name key before the element name is
         * resolved. Example: two attributes named a on one element give SA0022.
         */
        protected void subVisit(DirElemConstructor expression) throws XQueryException {
            if (expression.hasAttributes()) {
                Set attributeNames = new HashSet();
                ExpressionList attributes = expression.getAttributes();
                for (int attrIx = 0; attrIx < attributes.size(); attrIx++) {
                    Attribute attribute = (Attribute)attributes.get(attrIx);
                    // An attribute for which getDeclaredNamespacePrefix returns a prefix is put in
                    // the xmlns namespace instead of being resolved.
                    String prefix = getDeclaredNamespacePrefix(attribute.getName());
                    if (prefix == null)
                        resolveAttributeName(attribute.getName(), false, false);
                    else
                        attribute.getName().setNamespaceURI("http://www.w3.org/TR/REC-xml-names");
                    Object attributeNameKey = attribute.getName().getValueKey();
                    if (attributeNames.contains(attributeNameKey)) {
                        // SA0022 is used for ordinary attributes and SA0031 for those with a
                        // declared prefix.
                        String errorCode = (prefix == null) ? "SA0022" : "SA0031";
                        QName name = attribute.getName();
                        throw StaticAnalyzer.this.createStaticAnalysisException(errorCode, name, name);
                    }
                    attributeNames.add(attributeNameKey);
                }
            }
            resolveElementName(expression.getName(), false);
            super.subVisit(expression);
        }
        
        protected void subVisit(DefaultNamespaceDecl expression) throws XQueryException {
            // The function type uses one flag and every other type the other; each may be declared
            // once per module.
            int v = expression.getType();
            if (v == DefaultNamespaceDecl.FUNCTION) {
                if (defaultFunctionNamespaceDeclared)
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0026", expression);
                defaultFunctionNamespaceDeclared = true;
            } else {
                if (defaultElementNamespaceDeclared)
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0026", expression);
                defaultElementNamespaceDeclared = true;
            }
            super.subVisit(expression);
        }
        
        /**
         * The principal node kind is saved and restored, so steps nested in predicates do not
         * leave their kind behind.
         */
        public void visit(AxisStep expression) throws XQueryException {
            int savedPrincipalNodeKind = currentPrincipalNodeKind;
            
            //  Cannot resolve NodeTests without knowing principal node kind.
            currentPrincipalNodeKind = expression.getAxis() == AxisStep.ATTRIBUTE 
                        ? PRINCIPAL_NODE_KIND_ATTRIBUTE : PRINCIPAL_NODE_KIND_ELEMENT;
            super.visit(expression);
            
            //  Restore
            currentPrincipalNodeKind = savedPrincipalNodeKind;
        }
        
        public void visit(MainModule expression) throws XQueryException {
            super.visit(expression);
            visitModule(expression);
        }
        
        public void visit(LibraryModule expression) throws XQueryException {
            super.visit(expression);
            visitModule(expression);
        }
        
        private void visitModule(Module expression) throws XQueryException {
            if (expression.hasAllPragmas()) {
                ExpressionIterator iter = expression.getAllPragmas().iterator();
                while (iter.hasNext()) {
                    Pragma pragma = (Pragma)iter.next();
                    resolvePragmaName(pragma.getName());
                    
                    StaticAnalyzer.this.staticContext.processPragma(pragma);
                }
            }
        }
        
        /**
         * Atomic type names follow type-name rules: wildcards, the default element namespace and
         * the remapping of the older data-types namespace.
         */
        public void visit(AtomicType expression) throws XQueryException {
            resolveTypeName(expression.getName());
            super.visit(expression);
        }
        
        /**
         * The attribute name follows attribute rules (unprefixed means no namespace), while the
         * type name follows type rules.
         */
        public void visit(AttributeTest expression) throws XQueryException {
            resolveAttributeName(expression.getAttributeName(), false, false);
            resolveTypeName(expression.getTypeName());
            super.visit(expression);
        }
        
        /**
         * A cast of a string literal to xs:QName is replaced by an xs:QName call. Example: "  p:n
         * " cast as xs:QName becomes xs:QName("p:n"), provided p is bound; otherwise SA0001 with
         * FONS0004.
         */
        public void visit(CastExpr expression) throws XQueryException {
            super.visit(expression);
            
            //  Substitute a cast of a string literal to xs:QName with an xs:QName function call.
            QName name = expression.getSingleType().getAtomicType().getName();
            String uri = name.getNamespaceURI();
            // The test uses the resolved namespace, so any prefix bound to the XML Schema
            // namespace matches.
            if (uri != null && uri.equals("http://www.w3.org/2001/XMLSchema") && name.getLocalPart().equals("QName")) {
                Expression expr = expression.getExpression();
                
                if (Literal.isStringLiteral(expr)) {
                    Literal literal = (Literal)expr;
                    applyWhitespaceFacetCollapse(literal);
                    
                    // The collapsed text is parsed into a QName only to check its prefix; the call
                    // receives the literal itself.
                    QName qname = QName.valueOf(literal.getCharacters());
                    resolveXsQName(qname, literal);
                    
                    // The new call keeps the cast's line and column, so later messages point at
                    // the original text.
                    FunctionCall xsQName = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.XS_QNAME, DefaultExpressionList.create(literal));
                    xsQName.copyLineColumnNumbering(expression);
                    setSubstituteExpression(xsQName);
                }
            }
        }
        
        /**
         * Applies the collapse whitespace rule: runs of tab, newline, carriage return and space
         * become one space, and a leading or trailing space is dropped. Example: "  a \t b  "
         * becomes "a b". A literal without whitespace is left untouched.
         */
        private void applyWhitespaceFacetCollapse(Literal literal) {
            String orig = literal.getCharacters();
            String s = orig;
            StringBuffer buf = null;
            int len = s.length();
            for (int ix = 0; ix < len; ix++) {
                //  Collapse multiple whitespace characters into single space, trim surrounding whitespace.
                char c = s.charAt(ix);
                // The buffer is created lazily at the first whitespace and filled with the
                // characters before it.
                if (c == '\t' || c == '\n' || c == '\r' || c == ' ') {
                    if (buf == null) {
                        buf = new StringBuffer();
                        for (int iy = 0; iy < ix; iy++)
                            buf.append(s.charAt(iy));
                    }
                    buf.append(' ');
                    // Skips the rest of the run and appends the next non-whitespace character; a
                    // run that reaches the end leaves a trailing space to trim.
                    for (ix++; ix < len;) {
                        //  Skip to next literal character.
                        c = s.charAt(ix);
                        if (c != '\t' && c != '\n' && c != '\r' && c != ' ') {
                            buf.append(c);
                            break;
                        }
                        ix++;
                    }
                } else if (buf != null)
                    buf.append(c);
            }
            // At most one space can sit at each end after collapsing, so one deletion per end is
            // enough.
            if (buf != null) {
                len = buf.length();
                if (len > 0) {
                    if (buf.charAt(len - 1) == ' ')
                        buf.deleteCharAt(len - 1);
                    if (buf.length() > 0 && buf.charAt(0) == ' ')
                        buf.deleteCharAt(0);
                }
                s = buf.toString();
            }
            
            // Reference comparison: s differs from orig whenever any whitespace was found, so "a
            // b" is also rewritten even though its text is unchanged.
            if (s != orig) {
                literal.setCharacters(s);
                
                //  Whitespace collapsed, update unparsed characters to reflect new value.
                String unparsed = literal.getUnparsedCharacters();
                // The original quote character is reused, and the new text is escaped for it
                // through the serializer.
                char quot = unparsed.charAt(0);
                FastStringBuffer b = new FastStringBuffer();
                b.append(quot);
                SerializeExpressionVisitor.appendCharacterContent(b, s, quot);
                b.append(quot);
                literal.setUnparsedCharacters(b.toString());
            }
        }
        
        /**
         * A case clause's variable follows variable-name rules.
         */
        public void visit(CaseClause expression) throws XQueryException {
            if (expression.hasVarName()) {
                resolveVariableName(expression.getVarName().getName());
            }
            super.visit(expression);
        }
        
        /**
         * Resolves a computed attribute name given as a literal or an xs:QName call. The name may
         * not carry a declared namespace prefix and may not resolve to the xmlns namespace; either
         * case fails with SA0039.
         */
        protected void subVisit(CompAttrConstructor expression) throws XQueryException {
            Expression name = expression.getName();
            name = convertOptionalLiteralToQName(name);
            name = convertOptionalXsQNameToQName(name);
            boolean dynamicError = name != expression.getName();
            expression.setName(name);
            if (name.getExpressionKind() == Expression.QNAME) {
                QName qname = (QName)expression.getName();
                // Checked before resolution, since resolving would replace an xmlns prefix with
                // its namespace.
                if (getDeclaredNamespacePrefix(qname) != null)
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0039", expression, qname);
                resolveAttributeName(qname, dynamicError, true);
                String ns = qname.getNamespaceURI();
                // With resolveXmlns true, a name with prefix xmlns resolves to the xmlns namespace
                // and is rejected here.
                if (ns != null && "http://www.w3.org/TR/REC-xml-names".equals(ns))
                    //  Cannot be the QName "xmlns".
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0039", expression, qname);
            }
            super.subVisit(expression);
        }
        
        /**
         * A processing-instruction target given as a string literal is whitespace-collapsed, must
         * be a valid NCName (SA0040), and becomes a CompNCName. Example: " target " becomes
         * target, while a:b fails.
         */
        public void visit(CompPIConstructor expression) throws XQueryException {
            Expression piTarget = expression.getPITarget();
            int kind = piTarget.getExpressionKind();
            if (kind == Expression.LITERAL) {
                Literal literal = (Literal)piTarget;
                if (literal.isString()) {
                    //  QName used as pi target.
                    applyWhitespaceFacetCollapse(literal);
                    
                    String name = literal.getCharacters(); //  Cannot contain namespace prefix.
                    if (!Parser.isValidNCName(name))
                        throw StaticAnalyzer.this.createStaticAnalysisException("SA0040", piTarget, name);
                    
                    Expression old = piTarget;
                    piTarget = new CompNCName(name);
                    piTarget.copyLineColumnNumbering(old);
                    kind = Expression.COMP_NCNAME;
                    expression.setPITarget(piTarget);
                }
            }
            // A constant target equal to xml in any letter case fails with SA0041.
            if (kind == Expression.COMP_NCNAME) {
                CompNCName compNCName = (CompNCName)piTarget;
                String name = compNCName.getName();
                if ("xml".equalsIgnoreCase(name))
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0041", piTarget, name);
            }
            
            super.visit(expression);
        }
        
        /**
         * Both names go through type-name resolution, so wildcards and the default element
         * namespace apply to each.
         */
        public void visit(ElementTest expression) throws XQueryException {
            resolveTypeName(expression.getElementName());
            resolveTypeName(expression.getTypeName());
            super.visit(expression);
        }
        
        /**
         * Resolves a call's function name and rejects one left without a namespace (SA0025). It
         * also handles the xs:QName and javacast built-ins specially before the normal traversal.
         */
        protected void subVisit(FunctionCall expression) throws XQueryException {
            QName name = expression.getName();
            resolveFunctionName(name, expression.getExpressionKind());

            String uri = name.getNamespaceURI();
            assert uri != null;
            // resolveFunctionName turns a missing namespace into the empty string, so length zero
            // means unresolved.
            if (uri.length() == 0)
                throw StaticAnalyzer.this.createStaticAnalysisException("SA0025", name, name);
            
            expression.setName(name);
            
            int builtIn = expression.getBuiltInFunction();
            // For xs:QName with a string-literal argument, the literal is collapsed and parsed
            // into a QName using the FORG0001 code.
            if (builtIn == BuiltInFunctions.XS_QNAME) {
                StaticAnalyzer.this.verifyFunctionCall(expression, StaticAnalyzer.this.analysisContext.moduleStaticContext);
                
                //  Substitute xsQName(arg) with arg.
                assert expression.getArguments().size() == 1;
                Expression arg0 = expression.getArguments().get(0);
                if (Literal.isStringLiteral(arg0)) {
                    Literal literal = (Literal)arg0;
                    applyWhitespaceFacetCollapse(literal);
                    
                    QName qname = (QName)convertOptionalLiteralToQName(arg0, "FORG0001");
                    // When converting a computed constructor name, the QName replaces the whole
                    // call. Otherwise the call stays, and only its prefix is checked.
                    if (convertXsQNameToQName) {
                        //  Called while converting the name of a computed constructor.
                        setSubstituteExpression(qname);
                    } else {
                        resolveXsQName(qname, expression);
                    }
                }
            } else if (builtIn == BuiltInFunctions.ELLEFEN_JAVACAST) {
                // The javacast built-in takes two arguments, and the second must be a string
                // literal, else SA0007 naming argument 2.
                assert expression.getArguments().size() == 2;
                int argIx = 1;
                Expression arg1 = expression.getArguments().get(argIx);
                if (arg1.getExpressionKind() != Expression.LITERAL || !((Literal)arg1).isString()) {
                    Object[] args = new Object[] {Integer.toString(argIx + 1), expression.getName()};
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0007", expression, args);
                }
            }
            
            super.subVisit(expression);
        }
        
        /**
         * Resolves and registers a function declaration during the QName pass. Every function of a
         * module is therefore in the module before the analysis walk reaches any call to it.
         */
        public void visit(FunctionDecl expression) throws XQueryException {
            QName name = expression.getName();
            resolveFunctionName(name, expression.getExpressionKind());

            String uri = name.getNamespaceURI();
            assert uri != null;
            if (uri.length() == 0)
                throw StaticAnalyzer.this.createStaticAnalysisException("SA0024", name, name);
            
            //  Reserved namespace?
            if (XQueryFunctionReservedNamespaceURIs.contains(uri))
                throw StaticAnalyzer.this.createStaticAnalysisException("SA0014", name, new Object[] {name, uri});
            
            //  External function?
            boolean external = expression.isExternal();
            // Functions in the three reserved extension namespaces must be external (SA0063).
            // External functions outside those must use a namespace starting with the fixed scheme
            // prefix tested here (SA0060).
            boolean isReserved = ELLEFENFunctionReservedNamespaceURIs.contains(uri);
            if (!external && isReserved) 
                throw StaticAnalyzer.this.createStaticAnalysisException("SA0063", name, new Object[] {name, uri});
            // The scheme prefix appears in the message as the first argument.
            if (external && !isReserved && !uri.startsWith("ddtekjava:"))
                throw StaticAnalyzer.this.createStaticAnalysisException("SA0060", name, new Object[] {"ddtekjava:", uri});
            if (expression.isNative())
                StaticAnalyzer.this.staticContext.setNativeFunction(true);
            
            //  Verify function call of the given name and arity doesn't exist.
            FunctionDecl[] duplicateDecl = StaticAnalyzer.this.staticContext.getFunction(name, expression.nrOfParameters());
            // A declaration whose name and arity already exist in the static context fails: SA0064
            // when the clash is with a built-in, SA0015 with the earlier position otherwise.
            if (duplicateDecl.length > 0) {
                if (duplicateDecl[0].isBuiltIn()) {
                    String[] args = new String[] {duplicateDecl[0].getName().toString()};
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0064", name, args);
                } else {
                    ModuleStaticContext duplicateModule = StaticAnalyzer.this.staticContext.getModuleOfFunction(name, expression.nrOfParameters());
                    String[] args = new String[] {name.toString(), XQXMLMessage.getPositionMessage(duplicateDecl[0], duplicateModule)};
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0015", name, args);
                }
            }
            
            // In a library module a function must be in the module's namespace (SA0057). Unlike
            // prolog variables, there is no exemption for the expression-array form.
            if (StaticAnalyzer.this.analysisContext.moduleURI != null  &&
                    !StaticAnalyzer.this.equalsURI(StaticAnalyzer.this.analysisContext.moduleURI, name.getNamespaceURI())) {
                throw StaticAnalyzer.this.createStaticAnalysisException("SA0057", expression);
            }
            // Registration with the module happens here, during the QName pass.
            StaticAnalyzer.this.analysisContext.moduleStaticContext.addFunction(expression);
            
            super.visit(expression);
        }
        
        /**
         * Name tests depend on the principal node kind set by the enclosing axis step.
         */
        public void visit(NameTest expression) throws XQueryException {
            resolveNameTestName(expression.getName());
            super.visit(expression);
        }
        
        /**
         * Schema tests still get their names resolved here; the analyzer rejects the test
         * afterwards.
         */
        public void visit(SchemaAttributeTest expression) throws XQueryException {
            //  Attribute declaration.
            resolveTypeName(expression.getAttributeName());
            super.visit(expression);
        }
        
        public void visit(OptionDecl expression) throws XQueryException {
            resolveOptionName(expression.getName());
            super.visit(expression);
        }
        
        public void visit(SchemaElementTest expression) throws XQueryException {
            //  Element declaration.
            resolveTypeName(expression.getElementName());
            super.visit(expression);
        }
        
        /**
         * Schema imports always fail with SA0012.
         */
        public void visit(SchemaImport expression) throws XQueryException {
            throw StaticAnalyzer.this.createStaticAnalysisException("SA0012", expression);
        }
        
        /**
         * A typeswitch default variable follows variable-name rules.
         */
        public void visit(TypeswitchExpr expression) throws XQueryException {
            if (expression.hasDefaultVarName())
                resolveVariableName(expression.getDefaultVarName().getName());
            super.visit(expression);
        }
        
        /**
         * Declared and referenced variable names are resolved the same way.
         */
        public void visit(VarDecl expression) throws XQueryException {
            resolveVariableName(expression.getName());
            super.visit(expression);
        }
        
        public void visit(VarName expression) throws XQueryException {
            resolveVariableName(expression.getName());
            super.visit(expression);
        }

        /**
         * Every namespace declaration is checked before the base class records it.
         */
        protected void addNamespaceDeclaration(boolean elementTypeDecl, int scope, String prefix, String namespaceURI, Expression namespaceURIExpression) throws XQueryException {
            StaticAnalyzer.this.verifyNamespaceDeclaration(elementTypeDecl, prefix, namespaceURI, namespaceURIExpression);
            super.addNamespaceDeclaration(elementTypeDecl, scope, prefix, namespaceURI, namespaceURIExpression);
        }
        
        /**
         * Binds a function name: unprefixed names take the default function namespace, and
         * prefixed names must be bound, else SA0001 with XPST0081.
         */
        private void resolveFunctionName(QName name, int kind) throws XQueryException {
            if (name == null)
                return;
            assert kind == Expression.FUNCTION_CALL || kind == Expression.FUNCTION_DECL;
            
            //  Unprefixed function names use the default function namespace.
            String prefix = name.getPrefix();
            String uri = null;
            // Prefixed names are looked up in the current module's namespace context.
            if (prefix == null)
                uri = StaticAnalyzer.this.analysisContext.namespaces.getDefaultFunctionNamespace();
            else {
                uri = StaticAnalyzer.this.analysisContext.namespaces.getNamespaceURI(prefix);
                if (uri == null) {
                    String errorCode = "err:XPST0081";
                    Object[] args = new Object[] {errorCode, prefix};
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0001", name, args);
                }
            }
            
            // A null namespace becomes the empty string, which the callers report as an error.
            uri = (uri == null) ? "" : uri;
            name.setNamespaceURI(uri);
            
            // The five names in XdtTypeNames in the older data-types namespace are remapped to the
            // XML Schema namespace with a fixed prefix. Example: untypedAtomic in that namespace
            // becomes the XML Schema type.
            if (name != null &&
                StringUtility.equals("http://www.w3.org/2005/xpath-datatypes", name.getNamespaceURI()) &&
                XdtTypeNames.contains(name.getLocalPart())) {
                name.setPrefix("ellefen-xs");
                name.setNamespaceURI("http://www.w3.org/2001/XMLSchema");
            }
        }

        /**
         * Non-attribute, non-function, non-type name resolution (e.g. element).
         */
        private void resolveElementName(QName name, boolean dynamicError) throws XQueryException {
            // Unprefixed names take the default element/type namespace; prefixed names must be
            // bound, else SA0001 with XQDY0074 for computed names or XPST0081 otherwise.
            if (name == null)
                return; //  Wildcard.
            
            String prefix = name.getPrefix();
            if (prefix == null)
                name.setNamespaceURI(StaticAnalyzer.this.analysisContext.namespaces.getDefaultElementTypeNamespace());
            else {
                String uri = StaticAnalyzer.this.analysisContext.namespaces.getNamespaceURI(prefix);
                if (uri == null) {
                    String errorCode = dynamicError ? 
                                "err:XQDY0074" : "err:XPST0081";
                    Object[] args = new Object[] {errorCode, prefix};
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0001", name, args);
                }
                //  Cannot be null.
                name.setNamespaceURI(uri);
            }
        }

        /**
         * Binds an attribute name. Wildcards are handled first, unprefixed names get no namespace,
         * and xmlns maps to the xmlns namespace only when resolveXmlns is set. Other prefixes must
         * be bound, else SA0001.
         */
        private void resolveAttributeName(QName name, boolean dynamicError, boolean resolveXmlns) throws XQueryException {
            if (name == null)
                return; //  Wildcard.
            
            if (resolveWildcardQName(name))
                return;
            
            String prefix = name.getPrefix();
            // Unlike element names, unprefixed attribute names never take the default namespace.
            if (prefix == null)
                name.setNamespaceURI(null); //  No prefix.
            else if (resolveXmlns && "xmlns".equals(prefix))
                name.setNamespaceURI("http://www.w3.org/TR/REC-xml-names");
            else {
                String uri = StaticAnalyzer.this.analysisContext.namespaces.getNamespaceURI(prefix);
                if (uri == null) {
                    String errorCode = dynamicError ? 
                                "err:XQDY0074" : "err:XPST0081";
                    Object[] args = new Object[] {errorCode, prefix};
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0001", name, args);
                }
                //  Cannot be null.
                name.setNamespaceURI(uri);
            }
        }

        /**
         * Type names follow element rules after wildcard handling, plus the remapping of the five
         * older data-type names.
         */
        private void resolveTypeName(QName name) throws XQueryException {
            if (resolveWildcardQName(name))
                return;
            
            resolveElementName(name, false);
            if (name != null &&
                StringUtility.equals("http://www.w3.org/2005/xpath-datatypes", name.getNamespaceURI()) &&
                XdtTypeNames.contains(name.getLocalPart())) {
                name.setPrefix("ellefen-xs");
                name.setNamespaceURI("http://www.w3.org/2001/XMLSchema");
            }
        }

        private void resolvePragmaName(QName name) throws XQueryException {
            assert name != null;
            if (name.getPrefix() == null) {
                Object[] args = {Expression.getExpressionDescription(52, false)};
                throw StaticAnalyzer.this.createStaticAnalysisException("SA0020", name, args);
            }
            resolveElementName(name, false);
        }

        /**
         * Option names must be prefixed as well, else SA0020 with a description of the option
         * kind.
         */
        private void resolveOptionName(QName name) throws XQueryException {
            assert name != null;
            if (name.getPrefix() == null) {
                Object[] args = {Expression.getExpressionDescription(80, false)};
                throw StaticAnalyzer.this.createStaticAnalysisException("SA0020", name, args);
            }
            resolveElementName(name, false);
        }

        /**
         * Unprefixed variable names are in no namespace rather than the default element namespace;
         * prefixed ones must be bound.
         */
        private void resolveVariableName(QName name) throws XQueryException {
            assert name != null;
            if (name.getPrefix() == null)
                name.setNamespaceURI(null);
            else
                resolveElementName(name, false);
        }
        
        /**
         * Node-test names in an attribute step with no prefix get no namespace; in any other step
         * they follow element rules. The assert relies on visit(AxisStep) having set the kind.
         */
        private void resolveNameTestName(QName name) throws XQueryException {
            assert name != null;
            if (resolveWildcardQName(name))
                return;
            
            assert currentPrincipalNodeKind != PRINCIPAL_NODE_KIND_NONE;
            String prefix = name.getPrefix();
            // An unprefixed name under the attribute axis gets no namespace, matching
            // resolveAttributeName.
            if (prefix == null && currentPrincipalNodeKind == PRINCIPAL_NODE_KIND_ATTRIBUTE)
                name.setNamespaceURI(null); //  Lexical QName has no prefix.
            else
                resolveElementName(name, false);
        }

        /**
         * Only checks that a prefix is bound; it does not set the namespace. An xs:QName call
         * fails with SA0035, and a cast fails with SA0001 and FONS0004.
         */
        private void resolveXsQName(QName name, Expression expression) throws XQueryException {
            assert name != null;
            assert expression != null;
            String prefix = name.getPrefix();
            if (prefix != null) {
                String uri = StaticAnalyzer.this.analysisContext.namespaces.getNamespaceURI(prefix);
                if (uri == null) {
                    //  Simple QName converter?
                    if (expression.getExpressionKind() == Expression.FUNCTION_CALL) {
                        FunctionCall fc = (FunctionCall)expression;
                        Object[] args = new Object[] {prefix, fc.getName()};
                        throw StaticAnalyzer.this.createStaticAnalysisException("SA0035", expression, args);
                    }
                    //  Cast to xs:QName
                    Object[] args = new Object[] {"err:FONS0004", prefix};
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0001", expression, args);
                }
            }
        }

        /**
         * Returns true when the name is a wildcard. A bare * gets no namespace, and *:name gets
         * the namespace "*"; prefix:* is not treated as a wildcard here.
         */
        private boolean resolveWildcardQName(QName name) throws XQueryException {
            if (name == null)
                return false;
            
            String prefix = name.getPrefix();
            if (prefix == null && "*".equals(name.getLocalPart())) {
                name.setNamespaceURI(null); //  *
                return true;
            }

            if (prefix != null && "*".equals(prefix)) {
                name.setNamespaceURI("*");   //  *:NCName
                return true;
            }

            return false;
        }
        
        /**
         * Computed constructor names report an invalid part with XQDY0074.
         */
        private Expression convertOptionalLiteralToQName(Expression expression) throws XQueryException {
            return convertOptionalLiteralToQName(expression, "XQDY0074");
        }
        
        /**
         * A string literal is split into prefix and local part, each checked as an NCName: SA0038
         * for the prefix, SA0037 for the local part. Example: "p:item" becomes the QName p:item,
         * while "p:1a" fails on the local part. Other expressions are returned unchanged.
         */
        private Expression convertOptionalLiteralToQName(Expression expression, String xqueryErrorCode) throws XQueryException {
            assert expression != null;
            if (expression.getExpressionKind() == Expression.LITERAL) {
                Literal literal = (Literal)expression;
                if (literal.isString()) {
                    //  QName used as element or attribute.
                    String[] arr = QName.parse(literal.getCharacters());
                    String p = arr[0];
                    String lp = arr[1];
                    assert lp != null;
                    if (!Parser.isValidNCName(p)) {
                        String[] args = new String[] {xqueryErrorCode, p};
                        throw StaticAnalyzer.this.createStaticAnalysisException("SA0038", expression, args);
                    }
                    if (!Parser.isValidNCName(lp)) {
                        String[] args = new String[] {xqueryErrorCode, lp};
                        throw StaticAnalyzer.this.createStaticAnalysisException("SA0037", expression, args);
                    }
                    QName name = new QName(p, lp);
                    name.copyLineColumnNumbering(expression);
                    expression = name;
                }
            }
            return expression;
        }
        
        /**
         * A function call used as a computed name is revisited with convertXsQNameToQName set. If
         * it is an xs:QName over a literal, the substituted QName is returned; otherwise the call
         * is returned.
         */
        private Expression convertOptionalXsQNameToQName(Expression expression) throws XQueryException {
            assert expression != null;
            if (expression.getExpressionKind() == Expression.FUNCTION_CALL) {
                //  Substitute xsQName(arg) with the QName of arg.
                convertXsQNameToQName = true;
                expression.accept(this);
                if (isSubstitutionRegistered()) {
                    expression = getSubstituteExpression();
                    resetSubstitution();
                }
                convertXsQNameToQName = false;
            }
            return expression;
        }
    }

    /**
     * Rewrites each expression flagged as depending on the initial context item so that it reads
     * the context-item prolog variable instead. Each rewrite also marks the static context as
     * having an external variable.
     */
    private class ReplaceIntialContextItemVisitor extends SubstituteVisitor {
        public void visit(AxisStep expression) throws XQueryException {
            super.visit(expression);
            
            int axis = expression.getAxis();
            Expression nodeTest = expression.getNodeTest();

            // Substitution happens after the step's children are visited, so the new node wraps an
            // already processed step.
            if (nodeTest.isDependantOnInitialContext()) {
                assert !isSubstitutionRegistered();
                Expression contextItem = createContextItemReference(expression);
                contextItem.copyLineColumnNumbering(expression);
                
                // self::node() becomes just the variable reference; any other step becomes the
                // two-step path $ci/step.
                if (axis == AxisStep.SELF && nodeTest.getExpressionKind() == Expression.ANY_KIND_TEST) {
                    setSubstituteExpression(contextItem);
                } else {
                    PathExpr contextPathExpr = new PathExpr(DefaultExpressionList.create(contextItem, expression));
                    contextPathExpr.copyLineColumnNumbering(expression);
                    setSubstituteExpression(contextPathExpr);
                }

                StaticAnalyzer.this.staticContext.setExternalVariable(true);
            }
        }

        /**
         * A bare context item expression becomes the variable reference.
         */
        public void visit(ContextItemExpr expression) throws XQueryException {
            super.visit(expression);
            
            if (expression.isDependantOnInitialContext()) {
                assert !isSubstitutionRegistered();
                Expression contextItem = createContextItemReference(expression);
                contextItem.copyLineColumnNumbering(expression);
                setSubstituteExpression(contextItem);
                StaticAnalyzer.this.staticContext.setExternalVariable(true);
            }
        }

        /**
         * Context-dependent function calls have their implicit context argument replaced through
         * FunctionCall.substituteContextItemFunction, typed from the variable.
         */
        public void visit(FunctionCall expression) throws XQueryException {
            super.visit(expression);
            
            if (expression.isDependantOnInitialContext()) {
                assert !isSubstitutionRegistered();
                
                assert expression.isContextItemFunction();
                
                Expression contextItem = createContextItemReference(expression);
                contextItem.copyLineColumnNumbering(expression);
                
                Expression e = FunctionCall.substituteContextItemFunction(expression, contextItem, contextItem.getXQType());
                setSubstituteExpression(e);
                StaticAnalyzer.this.staticContext.setExternalVariable(true);
            }
        }
        
        /**
         * A path that starts from the initial context gets the variable reference inserted as a
         * new first step, so a/b becomes $ci/a/b. Its steps are not visited further in that case.
         */
        public void visit(PathExpr expression) throws XQueryException {
            boolean isDependantOnInitialContext = false;
            Expression step0 = expression.getSteps().get(0);
            if (step0.getExpressionKind() == Expression.AXIS_STEP) {
                AxisStep as = (AxisStep)step0;
                isDependantOnInitialContext = as.getNodeTest().isDependantOnInitialContext();
            } else
                isDependantOnInitialContext = expression.isDependantOnInitialContext();
            
            // The first step decides when it is an axis step; otherwise the path's own flag is
            // used.
            if (isDependantOnInitialContext) {
                Expression contextItem = createContextItemReference(step0);
                contextItem.copyLineColumnNumbering(step0);
                expression.getSteps().add(0, contextItem);
                StaticAnalyzer.this.staticContext.setExternalVariable(true);
            } else
                super.visit(expression);
        }
        
        /**
         * Returns a new reference to the context-item variable. The declaration is created once
         * per query and typed from the static context's context item type. Each call adds the
         * variable to the current module, and in the main module the reference counts as used, so
         * pruning keeps the variable.
         */
        private Expression createContextItemReference(Expression expression) throws XQueryException {
            assert expression != null;
            // Without a context item type, SA0034 quotes the offending expression as / or //, or
            // as its text truncated to 64 characters. Example: a 70-character expression becomes
            // its first 61 characters plus "...".
            if (StaticAnalyzer.this.contextItem == null) {
                StaticAnalyzer.this.contextItem = new VarDecl(VarDecl.PROLOG, new QName("ellefen-context-item"));
                XQType type = StaticAnalyzer.this.staticContext.getContextItemType();
                if (type == null) {
                    String str = null;
                    //  Print abbreviated form for initial context dependent errors.
                    if (isExpandedSlashSlash(expression) != null) {
                        str = "//";
                    } else if (isExpandedSlash(expression) != null) {
                        str = "/";
                    } else
                        str = expression.toString(false, true);
                    final int MAX_LENGTH = 64;
                    if (str.length() > MAX_LENGTH)
                        str = (String)str.subSequence(0, MAX_LENGTH - 3) + "...";
                    throw StaticAnalyzer.this.createStaticAnalysisException("SA0034", expression, str);
                }
                StaticAnalyzer.this.contextItem.setXQType(type);
                StaticAnalyzer.this.contextItem.setTypeDeclaration(type.toSequenceType());
                StaticAnalyzer.this.contextItem.setOriginalName(StaticAnalyzer.this.contextItem.getName().cloneQName());
                StaticAnalyzer.this.contextItem.setLineNumber(expression.getLineNumber());
                StaticAnalyzer.this.contextItem.setColumnNumber(expression.getColumnNumber());
            }
            // Added to whichever module is being analyzed, so every module that needs it can see
            // it.
            StaticAnalyzer.this.analysisContext.moduleStaticContext.addVariable(StaticAnalyzer.this.contextItem);
            VarName varName = StaticAnalyzer.this.contextItem.createVarName();
            
            // Main-module references are counted like ordinary variable references, so pruning
            // does not remove the variable.
            if (StaticAnalyzer.this.removeUnreferencedDeclarations && StaticAnalyzer.this.analysisContext.isMainModule()) {
                if (StaticAnalyzer.this.mainModuleReferences == null)
                    StaticAnalyzer.this.mainModuleReferences = new DefaultExpressionList();
                StaticAnalyzer.this.mainModuleReferences.add(varName);
            }
            
            return varName;
        }
    }

    /**
     * Functor registered in the constructor. After each node it derives a FLWOR's updating flag
     * from its return clause, and it records an error when an updating node sits under a parent
     * that does not allow one.
     */
    private class CheckUnsupportedConstructs implements AllExpressionVisitor.Functor {
        public CheckUnsupportedConstructs() { }
        
        public void fPre(Expression expression) throws XQueryException { }
        
        public void fPost(Expression expression) throws XQueryException { 
            switch (expression.getExpressionKind()) {
            // A FLWOR is updating exactly when its return clause is; visit(FLWORExpr) checks the
            // where clause separately.
            case Expression.FLWOR_EXPR:
                {
                    boolean updating = ((FLWORExpr)expression).getReturnExpression().isUpdating();
                    expression.setUpdating(updating);
                }
                break;
            }
            
            // The check looks only at the direct parent of the updating node.
            if (expression.isUpdating()) {
                Expression parent = expression.getParent();
                if (parent != null) {
                    switch (parent.getExpressionKind()) {
                    // These parents are accepted here; several of them have their own checks in
                    // the visit methods.
                    case Expression.CASE_CLAUSE:
                    case Expression.EXPR:
                    case Expression.FLWOR_EXPR:
                    case Expression.FUNCTION_CALL:
                    case Expression.FUNCTION_DECL:
                    case Expression.IF_EXPR:
                    case Expression.MAIN_MODULE:
                    case Expression.PROLOG:
                    case Expression.TYPESWITCH_EXPR:
                    case Expression.TRANSFORM_EXPR:
                        break;
                    // Under a for or let binding the node is accepted when allowUpdatingForLet is
                    // set, and otherwise records SA0078. Under any other variable declaration kind
                    // it records SA0074 with the E0104 description.
                    case Expression.VAR_DECL:
                        int parentType = ((VarDecl)parent).getType();
                        if ((parentType == VarDecl.LET || parentType == VarDecl.FOR) && allowUpdatingForLet)
                            break;
                        if (parentType == VarDecl.LET || parentType == VarDecl.FOR)
                            setInvalidUpdating(createStaticAnalysisException("SA0078", expression));
                        else {
                            String expressionDescr = XQXMLMessage.Messages.getMessageWithoutPrefix("E0104");
                            setInvalidUpdating(createStaticAnalysisException("SA0074", expression, expressionDescr));
                        }
                        break;
                    // Any other parent records SA0075, with the parent's description capitalized.
                    default:
                        {
                            String expressionDescr = parent.getExpressionDescription();
                            expressionDescr = expressionDescr.substring(0, 1).toUpperCase() + expressionDescr.substring(1);
                            setInvalidUpdating(createStaticAnalysisException("SA0075", expression, expressionDescr));
                        }
                    }
                }
            }
        }
    }
        
    /**
     * Per-module analysis state, created in analyze(Expression, String) and restored to the
     * caller's instance when the module is done. The boolean flags make each prolog setting
     * declarable once per module; the current declaration fields scope dependency tracking.
     */
    private final class AnalysisContext {
        public AnalysisContext(ModuleStaticContext moduleStaticContext) throws XQueryException {
            assert moduleStaticContext != null;
            this.moduleStaticContext = moduleStaticContext;
            moduleURI = moduleStaticContext.getModuleURI();
            locationURI = moduleStaticContext.getLocationURI();
            namespaces = new XQueryNamespaceContext(StaticAnalyzer.this.staticContext);
            variables = new XQueryVariableContext();
            baseURIDeclared = false;
            baseURIDeclared = false;
            defaultCollationDeclared = false;
            copyNamespacesDeclared = false;
            constructionDeclared = false;
            boundarySpaceDeclared = false;
            emptyOrderingDeclared = false;
            orderingModeDeclared = false;
            revalidationModeDeclared = false;
            currentFunctionDecl = null;
            currentPrologVarDecl = null;
            // A module's body starts in the initial context, and paths, predicates and filters
            // clear the flag beneath them.
            inInitialContext = true;
            dependingOnInitialContextItem = false;
        }
        
        /**
         * Only the main module has no module URI.
         */
        public boolean isMainModule() {
            return moduleURI == null;
        }
        
        public final String moduleURI;
        public final String locationURI;
        public final ModuleStaticContext moduleStaticContext;
        public final NamespaceContextImpl namespaces;
        public final XQueryVariableContext variables;
        public boolean baseURIDeclared;
        public boolean defaultCollationDeclared;
        public boolean copyNamespacesDeclared;
        public boolean constructionDeclared;
        public boolean boundarySpaceDeclared;
        public boolean emptyOrderingDeclared;
        public boolean orderingModeDeclared;
        public boolean inInitialContext;
        public boolean revalidationModeDeclared;
        public VarDecl currentPrologVarDecl;
        public FunctionDecl currentFunctionDecl;
        public List currentDependencies;    //  ModuleStaticContext followed by FunctionCall and VarName references
        public boolean dependingOnInitialContextItem;
    }
    
    /**
     * Variable scope used for each module's unique-variable walk.
     */
    private final class XQueryVariableContext extends VariableContext {
    }
    
    /**
     * Namespace context seeded from the static context's module defaults, or from the static
     * defaults when no static context is given.
     */
    public static final class XQueryNamespaceContext extends NamespaceContextImpl {
        public XQueryNamespaceContext() throws XQueryException {
            this(null);
        }
        
        XQueryNamespaceContext(StaticContext staticContext) throws XQueryException {
            super(false);
            this.staticContext = staticContext;
            restoreDefaults();
        }

        /**
         * The null-key entry is dropped from the in-scope map before the defaults are installed.
         */
        public void restoreDefaults() {
            NamespaceContext.NamespaceDeclaration defaultElementTypeNamespace = null;
            NamespaceContext.NamespaceDeclaration defaultFunctionNamespace = null;
            Map defaultNamespaces = null;
            
            if (this.staticContext == null) {
                defaultElementTypeNamespace = StaticContext.ModuleProperties.DefaultElementTypeNamespace;
                defaultFunctionNamespace = StaticContext.ModuleProperties.DefaultFunctionNamespace;
                defaultNamespaces = new HashMap(StaticContext.ModuleProperties.DefaultNamespaces);
            } else {
                StaticContext.ModuleProperties moduleProperties = this.staticContext.getModuleDefaults();
                defaultElementTypeNamespace = moduleProperties.getDefaultElementTypeNamespaceDeclaration();
                defaultFunctionNamespace = moduleProperties.getDefaultFunctionNamespaceDeclaration();
                defaultNamespaces = moduleProperties.getInScopeNamespaces(true, true, true);
                // Removes the entry stored under the null key from the returned map.
                defaultNamespaces.remove(null);
            }
            
            assert defaultElementTypeNamespace != null;
            assert defaultFunctionNamespace != null;
            assert defaultNamespaces != null;
            restoreDefaults(defaultElementTypeNamespace, defaultFunctionNamespace, defaultNamespaces);
        }
        
        private final StaticContext staticContext;
    }
        
    /**
     * Builds SA0008 for an unresolved variable, at the reference's line and column in the module's
     * location; the module may be null.
     */
    static XQueryException createUnknownVariableException(ModuleStaticContext module, VarName varName) {
        String errorCode = "SA0008";
        String uri = (module == null) ? null : module.getLocationURI();
        int l = varName.getLineNumber();
        int c = varName.getColumnNumber();
        int p = -1;
        return new StaticAnalysisException(errorCode, uri, l, c, p, new String[] {varName.toString()});
    }
    
    /**
     * The (Object[]) null cast selects the array constructor, so no toString is called on a null
     * argument.
     */
    static XQueryException createStaticAnalysisException(String errorCode) {
        return new StaticAnalysisException(errorCode, null, -1, -1, -1, (Object[])null);
    }
    
    /**
     * Creates a static analysis exception.
     */
    static XQueryException createStaticAnalysisException(String errorCode, Object arg) {
        // This constructor calls toString on the argument, so it must not be null.
        return new StaticAnalysisException(errorCode, null, -1, -1, -1, arg);
    }
    
    /**
     * Creates a static analysis exception.
     */
    static XQueryException createStaticAnalysisException(String errorCode, Object[] arg) {
        return new StaticAnalysisException(errorCode, null, -1, -1, -1, arg);
    }
    
    /**
     * Creates a static analysis exception.
     */
    static XQueryException createStaticAnalysisException(String errorCode, String xqueryErrorCode, Object arg) {
        // Also records the XQuery error code passed in.
        return new StaticAnalysisException(errorCode, xqueryErrorCode, null, -1, -1, -1, arg);
    }
    
    /**
     * Creates a static analysis exception.
     */
    XQueryException createStaticAnalysisException(String errorCode, Expression expression) {
        // Passes the module's location URI on to the three-argument overload, which takes it as
        // the message argument.
        ModuleStaticContext module = this.analysisContext.moduleStaticContext;
        String uri = (module == null) ? null : module.getLocationURI();
        return createStaticAnalysisException(errorCode, expression, uri);
    }
    
    /**
     * Creates a static analysis exception.
     */
    XQueryException createStaticAnalysisException(String errorCode, String locationURI, Expression expression) {
        // The given location replaces the module's; line and column come from the expression, and
        // there are no message arguments.
        String uri = locationURI;
        int l = expression.getLineNumber();
        int c = expression.getColumnNumber();
        int p = -1;
        return new StaticAnalysisException(errorCode, uri, l, c, p);
    }
    
    /**
     * Creates a static analysis exception.
     */
    XQueryException createStaticAnalysisException(String errorCode, Expression expression, Object arg) {
        return createStaticAnalysisException(errorCode, this.analysisContext.moduleStaticContext, expression, arg);
    }
    
    /**
     * Creates a static analysis exception.
     */
    XQueryException createStaticAnalysisException(String errorCode, ModuleStaticContext module, Expression expression, Object[] args) {
        // Position is always -1 here; only line and column locate the error.
        String uri = (module == null) ? null : module.getLocationURI();
        int l = expression.getLineNumber();
        int c = expression.getColumnNumber();
        int p = -1;
        return new StaticAnalysisException(errorCode, uri, l, c, p, args);
    }
    
    /**
     * Creates a static analysis exception.
     */
    XQueryException createStaticAnalysisException(String errorCode, ModuleStaticContext module, Expression expression, Object arg) {
        // A null argument becomes a null argument array rather than an array holding null.
        Object[] args = (arg == null) ? null : new Object[] {arg};
        return createStaticAnalysisException(errorCode, module, expression, args);
    }
    
    /**
     * Creates a static analysis exception.
     */
    XQueryException createStaticAnalysisException(String errorCode, Expression expression, Object args, Throwable cause) {
        // The single argument is wrapped in an array, and the cause is kept.
        ModuleStaticContext module = this.analysisContext.moduleStaticContext;
        String uri = (module == null) ? null : module.getLocationURI();
        int l = expression.getLineNumber();
        int c = expression.getColumnNumber();
        int p = -1;
        return new StaticAnalysisException(errorCode, uri, l, c, p, new Object[] {args}, cause);
    }

    /**
     * Creates a static analysis exception.
     */
    XQueryException createStaticAnalysisException(String errorCode, Expression expression, Object[] args) {
        ModuleStaticContext module = this.analysisContext.moduleStaticContext;
        String uri = (module == null) ? null : module.getLocationURI();
        int l = expression.getLineNumber();
        int c = expression.getColumnNumber();
        int p = -1;
        return new StaticAnalysisException(errorCode, uri, l, c, p, args);
    }
    
    /**
     * Creates a static analysis exception.
     */
    XQueryException createStaticAnalysisException(String errorCode, Expression expression, Object[] args, Throwable cause) {
        ModuleStaticContext module = this.analysisContext.moduleStaticContext;
        String uri = (module == null) ? null : module.getLocationURI();
        int l = expression.getLineNumber();
        int c = expression.getColumnNumber();
        int p = -1;
        return new StaticAnalysisException(errorCode, uri, l, c, p, args, cause);
    }
    
    /**
     * Creates a static analysis exception.
     */
    static XQueryException createStaticAnalysisException(String errorCode, Expression expression, Object[] args, ModuleStaticContext moduleStaticContext) {
        // Static form for callers that pass the module explicitly, as in the prolog-variable cycle
        // search.
        ModuleStaticContext module = moduleStaticContext;
        String uri = (module == null) ? null : module.getLocationURI();
        int l = expression.getLineNumber();
        int c = expression.getColumnNumber();
        int p = -1;
        return new StaticAnalysisException(errorCode, uri, l, c, p, args);
    }
    
    //  Exception thrown when a static error occurs.
    protected static class StaticAnalysisException extends XQueryException {
        protected StaticAnalysisException(String errorCode, String moduleURI, int lineNumber, int columnNumber, int position, Object arg) {
            // The single-argument constructors call toString on the argument.
            super(errorCode, XQXMLMessage.Messages, arg.toString());
            this.setModuleURI(moduleURI);
            this.setLineNumber(lineNumber);
            this.setColumnNumber(columnNumber);
            this.setPosition(position);
        }
        
        protected StaticAnalysisException(String errorCode, String xqueryErrorCode, String moduleURI, int lineNumber, int columnNumber, int position, Object arg) {
            super(errorCode, XQXMLMessage.Messages, arg.toString());
            this.setModuleURI(moduleURI);
            this.setLineNumber(lineNumber);
            this.setColumnNumber(columnNumber);
            this.setPosition(position);
            // Only this constructor sets an XQuery error code.
            this.setXQueryErrorCode(xqueryErrorCode);
        }

        protected StaticAnalysisException(String errorCode, String moduleURI, int lineNumber, int columnNumber, int position, Object[] args) {
            super(errorCode, XQXMLMessage.Messages, args);
            this.setModuleURI(moduleURI);
            this.setLineNumber(lineNumber);
            this.setColumnNumber(columnNumber);
            this.setPosition(position);
        }

        protected StaticAnalysisException(String errorCode, String moduleURI, int lineNumber, int columnNumber, int position, Object[] args, Throwable cause) {
            super(errorCode, XQXMLMessage.Messages, args, cause);
            this.setModuleURI(moduleURI);
            this.setLineNumber(lineNumber);
            this.setColumnNumber(columnNumber);
            this.setPosition(position);
        }

        protected StaticAnalysisException(String errorCode, String moduleURI, int lineNumber, int columnNumber, int position) {
            super(errorCode, XQXMLMessage.Messages);
            this.setModuleURI(moduleURI);
            this.setLineNumber(lineNumber);
            this.setColumnNumber(columnNumber);
            this.setPosition(position);
        }
    }

    /**
     * Library module tagged with the location it was loaded from, used by the expression-array
     * form of analyze to match import location hints.
     */
    public static class LocationLibraryModule extends LibraryModule {
        public LocationLibraryModule(ModuleDecl moduleDecl, Prolog prolog, String locationURI) {
            super(null, moduleDecl, prolog);
            this.locationURI = locationURI;
        }
        
        public Expression _cloneExpression(Expression.CloneContext cloneContext) throws XQueryException {
            // Around the clone, the unique-name context's pre and post visitors are notified, so
            // renamed variables stay consistent in the copy.
            if (cloneContext.uniqueVariableNameContext != null)
                cloneContext.uniqueVariableNameContext.preVisitor.visit(this);

            ModuleDecl md = (ModuleDecl)moduleDecl._cloneExpression(cloneContext);
            Prolog p = (prolog == null) ? null : (Prolog)prolog._cloneExpression(cloneContext);
            // The location is carried into the clone unchanged.
            LocationLibraryModule clone = new LocationLibraryModule(md, p, locationURI);
            cloneCommonExpressionProperties(cloneContext, this, clone);
            
            if (cloneContext.uniqueVariableNameContext != null)
                cloneContext.uniqueVariableNameContext.postVisitor.visit(clone);
            return clone;
        }
        
        public String getLocationURI() { return locationURI; }
        
        final String locationURI;
    }
        
    private Parser parser;
    /**
     * One resolver instance is reused for every module; resolveQNames resets its per-module flags.
     */
    private final ResolveQNameVisitor resolveQNameVisitor = new ResolveQNameVisitor();
    private StaticContext staticContext;
    /**
     * The context-item variable: either declared in a prolog or created by
     * createContextItemReference, and shared by every module of one query.
     */
    private VarDecl contextItem;
    private Configuration configuration;
    private boolean saveNsContext;
	private boolean removeUnreferencedDeclarations;

    private Expression[] expressionsToAnalyze;  //  Set by analyze(StaticContext, Expression[], boolean).
    private Map allGlobalVariables; //  Map<value key, VarDecl>
    private Map dependencies;   //  Map<Expression, List<ModuleStaticContext|FunctionCall|VarName>>
    /**
     * Appended by visit(FunctionCall) and unknownVariable, and consumed by finalizeQueryAnalysis.
     */
    private List forwardReferences; //  List<FunctionCall | VarName | ModuleStaticContext>
    
    private ExpressionList mainModuleReferences;    //  References made from the main module.
    /**
     * Pushed for every import; popped only when a library module finishes an import.
     */
    private UnsynchronizedStack moduleImportStack;      // Stack<ModuleStaticContext>
    private VarNameGenerator moduleImportPrefixGenerator;
    private List allOptionDecls;    //  OptionDecl followed by its ModuleStaticContext
    private AnalysisContext analysisContext;
    /**
     * Set by visit(VarName); gates the prolog-variable cycle search.
     */
    private boolean udfCallFromPrologVariable;
    private boolean allowUpdatingForLet;

    /**
     * First invalid-updating error of the walk, thrown after finalizeQueryAnalysis and reset by
     * cleanUp.
     */
    private XQueryException updateException_;
    
    public static final boolean SCHEMA_IMPORT = false;  //  No support for schemas.
    
    private static final String[] EmptyStringArray = new String[0];
    /**
     * These shared empty collections are immutable; code that writes replaces them first.
     */
    private static final Map EmptyMap = Collections.EMPTY_MAP;
    private static final List EmptyList = Collections.EMPTY_LIST;
    private static final Set EmptySet = Collections.EMPTY_SET;
    
    public static final String VariableNamePrefix = "var";
    
    /**
     * Four standard namespaces in which user functions may not be declared (SA0014).
     */
    private static final Set XQueryFunctionReservedNamespaceURIs = new HashSet(5);
    static {
        XQueryFunctionReservedNamespaceURIs.add("http://www.w3.org/XML/1998/namespace");
        XQueryFunctionReservedNamespaceURIs.add("http://www.w3.org/2001/XMLSchema");
        XQueryFunctionReservedNamespaceURIs.add("http://www.w3.org/2001/XMLSchema-instance");
        XQueryFunctionReservedNamespaceURIs.add("http://www.w3.org/2005/xpath-functions");
    }
    /**
     * Three further reserved namespaces: functions in them must be declared external, and external
     * functions must use them or the fixed scheme prefix.
     */
    private static final Set ELLEFENFunctionReservedNamespaceURIs = new HashSet(3);
    static {
        ELLEFENFunctionReservedNamespaceURIs.add("http://www.datadirect.com/xquery/sql-adaptor");
        ELLEFENFunctionReservedNamespaceURIs.add("http://www.datadirect.com/xquery/sql-function");
        ELLEFENFunctionReservedNamespaceURIs.add("http://www.datadirect.com/xquery/sql-jdbc-escape-function");
    }
    
	/**
	 * Local names whose older data-types namespace is remapped to the XML Schema namespace by
	 * resolveFunctionName and resolveTypeName.
	 */
	private static final Set XdtTypeNames = new HashSet();
	static {
        XdtTypeNames.add("untyped");
        XdtTypeNames.add("untypedAtomic");
        XdtTypeNames.add("anyAtomicType");
        XdtTypeNames.add("yearMonthDuration");
        XdtTypeNames.add("dayTimeDuration");
	}

    //  Configuration used for looking up collations.
    private static Configuration TheConfiguration = null;
    static {
        // Shared configuration used when none was set; ensureConfiguration hands it to the
        // collation resolver.
        TheConfiguration = new Configuration();
        // Errors and fatal errors are rethrown, while warnings are ignored.
        TheConfiguration.setErrorListener(new ErrorListener() {
            public void error(TransformerException exception) throws TransformerException { throw exception; }
            public void fatalError(TransformerException exception) throws TransformerException { throw exception; }
            public void warning(TransformerException exception) throws TransformerException { }
        });
    }
}

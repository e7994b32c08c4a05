package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.ModuleDecl;
import com.qualabex.xquery.expr.ModuleImport;
import com.qualabex.xquery.expr.NamespaceDecl;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SerializeExpressionVisitor;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.normalize.SaxonDenormalizeVisitor;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanContext;
import com.qualabex.xquery.mediator.plan.ExecutionPlanImpl;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.Controller;
import com.qualabex.xquery.saxon.expr.ExpressionTool;
import com.qualabex.xquery.saxon.expr.XPathContext;
import com.qualabex.xquery.saxon.functions.FunctionLibrary;
import com.qualabex.xquery.saxon.functions.FunctionLibraryList;
import com.qualabex.xquery.saxon.functions.JavaExtensionLibrary;
import com.qualabex.xquery.saxon.instruct.UserFunction;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.om.ValueRepresentation;
import com.qualabex.xquery.saxon.pull.UnconstructedParent;
import com.qualabex.xquery.saxon.query.ModuleURIResolver;
import com.qualabex.xquery.saxon.query.QueryModule;
import com.qualabex.xquery.saxon.query.StaticQueryContext;
import com.qualabex.xquery.saxon.query.XQueryExpression;
import com.qualabex.xquery.saxon.trans.UncheckedXPathException;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.Closure;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.DefaultErrorListener;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/**
 * Evaluates the expressions of the execution plans with Saxon.
 * <p>
 * While the plans are generated, every expression that is evaluated in memory is registered with
 * this evaluator, which returns the index used to evaluate it later. The expression is turned back
 * into XQuery that Saxon accepts and becomes the body of a function in the module it comes from;
 * the plan variables it reads become the parameters of that function. Once all plans exist,
 * doStaticAnalysis writes one XQuery module per module of the query (the prolog, the prolog
 * variables as external variables, the user-defined functions the expressions need and the
 * generated functions) and compiles them with Saxon as one query. Evaluating an expression calls
 * its compiled function with the current values of its parameters.
 * <p>
 * The prolog variables are computed by their own plans or supplied by the application; their
 * values reach Saxon through bindGlobalVariable, under the name "{module URI}local name", or the
 * local name alone for the main module.
 */
public class ExpressionEvaluator {

    /**
     * Local name prefix of the generated functions; the index of the expression follows it.
     */
    private static final String EXPRESSION_FUNCTION_NAME = "ddxq-expression-";

    /**
     * Prolog of the main module: its own module imports are replaced by the imports of all
     * library modules.
     */
    private static final StaticContext.Filter MainModulePrologFilter = new PrologFilter(false);

    private static final StaticContext.Filter LibraryModulePrologFilter = new PrologFilter(true);

    /** Maximum number of trees per builder of the object model factories. */
    private final int builderSize;

    /** An explained query is never run, so its expressions are not compiled. */
    private final boolean planExplain;

    private final Configuration configuration;

    /**
     * The one controller for all evaluations. It runs the compiled query once doStaticAnalysis
     * has compiled it; clear resets its per-run state.
     */
    private final Controller controller;

    private final DDXQExtensionLibrary extensionLibrary;

    /** The registered expressions, indexed by the number addExpression returned. */
    private final List functions = new ArrayList();

    /** Module key to the list of NamespaceDeclarations added with addNamespace. */
    private final Map namespaces = new HashMap();

    /** Module key to the list of QNames of the separator variables declared in that module. */
    private final Map separators = new HashMap();

    private final VarNameGenerator separatorNames = new VarNameGenerator("ddxq-separator");

    /** Binding name to the bound Sequence or Value, in the order of binding. */
    private final Map globalVariables = new LinkedHashMap();

    /** Binding names of the prolog variables whose values are computed by their plans. */
    private final Set computedGlobalVariables = new HashSet();

    /** Binding name to the expanded name under which the compiled query declares the variable. */
    private final Map globalVariableNames = new HashMap();

    /** Value keys of the names of the prolog variables the Saxon sources compute themselves. */
    private final Set foldedVariables = new HashSet();

    private XQueryExpression query;

    /** Set once the bindings are passed to the controller for the current run. */
    private boolean isControllerPrepared;

    private ExecutionContext executionContext;

    /**
     * Constructor.
     *
     * @param builderSize maximum number of trees per builder of the object model factories
     * @param saxonLazyConstruction whether Saxon constructs nodes lazily
     * @param planExplain whether the query is only explained
     * @param xufUpdating whether the query updates nodes, which then must be mutable
     */
    public ExpressionEvaluator(int builderSize, boolean saxonLazyConstruction, boolean planExplain, boolean xufUpdating) {
        this.builderSize = builderSize;
        this.planExplain = planExplain;

        // Updated trees are linked trees, the others tiny trees.
        configuration = ObjectModelFactory.MakeConfiguration(!xufUpdating);
        configuration.setHostLanguage(Configuration.XQUERY);
        configuration.setLazyConstructionMode(saxonLazyConstruction);
        // Errors are thrown to the engine rather than printed.
        configuration.setErrorListener(DefaultErrorListener.getInstance());
        controller = new Controller(configuration);

        // The built-in functions of the engine and the Java functions the query declares are bound
        // by the extension library; any other extension function by the standard binder.
        extensionLibrary = new DDXQExtensionLibrary(this, ObjectModelFactory.createObjectModelFactory(controller, builderSize));
        FunctionLibrary javaBinder = configuration.getExtensionBinder("java");
        if (javaBinder instanceof JavaExtensionLibrary) {
            // As Saxon sets it for XQuery, which it no longer can once the binder is in a list.
            ((JavaExtensionLibrary) javaBinder).setStrictJavaUriFormat(true);
        }
        FunctionLibraryList binders = new FunctionLibraryList();
        binders.addFunctionLibrary(extensionLibrary);
        binders.addFunctionLibrary(javaBinder);
        configuration.setExtensionBinder("java", binders);
    }

    /**
     * Registers an expression whose free variables are plan variables.
     *
     * @param plan the plan that evaluates the expression
     * @param moduleStaticContext the module of the expression
     * @param expression the expression; it is not changed
     * @return the index of the expression
     * @throws XQueryException on error
     */
    public int addExpression(ExecutionPlanImpl plan, ModuleStaticContext moduleStaticContext, Expression expression)
            throws XQueryException {
        assert plan != null;
        assert moduleStaticContext != null;
        assert expression != null;

        Expression body = denormalize(moduleStaticContext, expression, false);

        // A free variable without a slot in the plan is left to the prolog.
        List names = new ArrayList();
        List indices = new ArrayList();
        Iterator iter = getFreeVariables(body).iterator();
        while (iter.hasNext()) {
            QName name = (QName) iter.next();
            int index = plan.getIndexForVariable(name.getLocalPart());
            if (index != -1) {
                names.add(name);
                indices.add(new Integer(index));
            }
        }
        return addFunction(moduleStaticContext.getModuleURI(), moduleStaticContext.getLocationURI(), body, names,
                toArray(indices));
    }

    /**
     * Registers an expression with the given parameters.
     *
     * @param plan the plan that evaluates the expression
     * @param moduleStaticContext the module of the expression
     * @param expression the expression; it is not changed
     * @param parameters the VarNames that are the parameters, in the order of their values
     * @param isPlanParameters true if the values are the current values of the plan variables of
     *        the same names, false if the caller passes them to evaluateBooleanExpression
     * @return the index of the expression
     * @throws XQueryException on error
     */
    public int addExpression(ExecutionPlanImpl plan, ModuleStaticContext moduleStaticContext, Expression expression,
            List parameters, boolean isPlanParameters) throws XQueryException {
        assert plan != null;
        assert moduleStaticContext != null;
        assert expression != null;
        assert parameters != null;

        Expression body = denormalize(moduleStaticContext, expression, false);

        List names = new ArrayList(parameters.size());
        int[] indices = isPlanParameters ? new int[parameters.size()] : null;
        Set declared = new HashSet();
        for (int ix = 0; ix < parameters.size(); ix++) {
            QName name = ((VarName) parameters.get(ix)).getName();
            // A variable is passed once for each of its references; only the first declares its name.
            names.add(declared.add(name.getValueKey()) ? name : new QName(name.getLocalPart() + '-' + ix));
            if (isPlanParameters) {
                indices[ix] = plan.getIndexForVariable(name.getLocalPart());
                assert indices[ix] != -1;
            }
        }
        return addFunction(moduleStaticContext.getModuleURI(), moduleStaticContext.getLocationURI(), body, names,
                indices);
    }

    /**
     * Registers the FLWOR expression of a source evaluated by Saxon. The FLWOR is compiled in the
     * module of the query it comes from; the external variables of its own static context that are
     * plan variables become the parameters, the others are prolog variables of the query.
     *
     * @param plan the plan that evaluates the source
     * @param expression the FLWOR expression of the source; it is not changed
     * @param operatorStaticContext the static context of the source
     * @param operatorMainModule the main module of the source
     * @param globalStaticContext the static context of the query
     * @param isSepAdded whether the return clause delimits the variables with a separator
     * @param sepVar the separator variable, or null without one
     * @return the index of the expression
     * @throws XQueryException on error
     */
    public int addExpressionForSaxonSource(ExecutionPlanImpl plan, FLWORExpr expression,
            StaticContext operatorStaticContext, ModuleStaticContext operatorMainModule,
            StaticContext globalStaticContext, boolean isSepAdded, VarName sepVar) throws XQueryException {
        assert plan != null;
        assert expression != null;
        assert operatorStaticContext != null;
        assert (isSepAdded && sepVar != null) || (!isSepAdded && sepVar == null);

        ModuleStaticContext module =
                getModule(globalStaticContext, operatorMainModule.getModuleURI(), operatorMainModule.getLocationURI());
        assert module != null;

        // The root FLWOR is kept, its return clause delimits the values of the variables.
        // The source's own functions, such as its stream source, are declared in its main module.
        Expression body = denormalize(operatorMainModule, expression, true);

        // The prolog variables the source computes itself, such as the variables of the algebras
        // folded into it, have no plan of their own: they become lets ahead of its FLWOR. A
        // variable is declared after the variables it depends on.
        int position = 0;
        Iterator iter = ModuleStaticContext.sortPrologVariables(operatorStaticContext.getPrologVariables());
        while (iter.hasNext()) {
            VarDecl varDecl = (VarDecl) iter.next();
            if (!varDecl.isExternal()) {
                foldedVariables.add(varDecl.getName().getValueKey());
                ((FLWORExpr) body).getVariables().add(position++, new VarDecl(VarDecl.LET, varDecl.getName().cloneQName(), null,
                        denormalize(module, varDecl.getExpression(), false)));
            }
        }

        // The parameters are the plan variables the FLWOR reads, in the order of their first
        // reference, as for the other expressions; their values are built in that order, so a
        // streamed for item referenced first is built before a streamed let reads on past it.
        List names = new ArrayList();
        List indices = new ArrayList();
        iter = getFreeVariables(body).iterator();
        while (iter.hasNext()) {
            QName name = (QName) iter.next();
            VarDecl varDecl = operatorStaticContext.getVariable(name);
            int index = plan.getIndexForVariable(name.getLocalPart());
            if (varDecl != null && varDecl.isExternal() && index != -1) {
                names.add(name);
                indices.add(new Integer(index));
            }
        }

        String key = getModuleKey(module.getModuleURI(), module.getLocationURI());
        if (isSepAdded) {
            // Declared as an external variable of the module, bound with bindGlobalVariable.
            getList(separators, key).add(sepVar.getName());
        }
        return addFunction(module.getModuleURI(), module.getLocationURI(), body, names, toArray(indices));
    }

    /**
     * Declares a namespace in the prolog of a module.
     *
     * @param moduleURI the module URI, null for the main module
     * @param locationURI the location URI of the module
     * @param declaration the namespace declaration
     */
    public void addNamespace(String moduleURI, String locationURI, NamespaceContext.NamespaceDeclaration declaration) {
        assert declaration != null;
        getList(namespaces, getModuleKey(moduleURI, locationURI)).add(declaration);
    }

    /**
     * Returns a new local name for a separator variable.
     *
     * @return the name
     */
    public String newSeparatorName() {
        return separatorNames.newVarName();
    }

    /**
     * Writes the XQuery modules of all registered expressions and compiles them.
     *
     * @param staticContext the static context of the query
     * @throws XQueryException on error, including the static errors Saxon reports
     */
    public void doStaticAnalysis(StaticContext staticContext) throws XQueryException {
        assert staticContext != null;
        assert query == null;

        if (planExplain || functions.isEmpty()) {
            return;
        }

        ModuleStaticContext mainModule = staticContext.getMainModule();
        Map modules = new LinkedHashMap();
        Iterator iter = staticContext.getModules();
        while (iter.hasNext()) {
            ModuleStaticContext module = (ModuleStaticContext) iter.next();
            modules.put(getModuleKey(module.getModuleURI(), module.getLocationURI()), module);
        }

        // Module to its variable declarations and to its function declarations.
        Map variables = new HashMap();
        Map declarations = new HashMap();
        LinkedList pending = new LinkedList();

        for (int ix = 0; ix < functions.size(); ix++) {
            Function function = (Function) functions.get(ix);
            ModuleStaticContext module = (ModuleStaticContext) modules.get(function.moduleKey);
            if (module == null) {
                module = mainModule;
            }
            String prefix = module == mainModule ? Constants.LOCAL_PREFIX : module.getModulePrefix();
            function.namespace = module == mainModule ? Constants.LOCAL_URI : module.getModuleURI();
            function.localName = EXPRESSION_FUNCTION_NAME + ix;

            ExpressionList parameters = new DefaultExpressionList();
            for (int p = 0; p < function.parameters.length; p++) {
                parameters.add(new Param(new VarName(function.parameters[p].cloneQName())));
            }
            FunctionDecl decl = new FunctionDecl(new QName(prefix, function.localName, function.namespace), parameters,
                    null, function.body);
            getList(declarations, module).add(decl);
            pending.add(decl);
        }

        iter = separators.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            ModuleStaticContext module = (ModuleStaticContext) modules.get(entry.getKey());
            if (module == null) {
                module = mainModule;
            }
            Iterator names = ((List) entry.getValue()).iterator();
            while (names.hasNext()) {
                getList(variables, module).add(new VarDecl(VarDecl.PROLOG, ((QName) names.next()).cloneQName()));
            }
        }

        // Declare the user-defined functions and the prolog variables the generated functions
        // use, and in turn those the declared functions and variables use.
        Set declared = new HashSet();
        Map prologVariables = new LinkedHashMap();
        while (!pending.isEmpty()) {
            Expression declaration = (Expression) pending.removeFirst();
            References references = new References();
            Expression body;
            if (declaration instanceof FunctionDecl) {
                FunctionDecl decl = (FunctionDecl) declaration;
                if (decl.hasParameters()) {
                    ExpressionList parameters = decl.getParameters();
                    for (int ix = 0; ix < parameters.size(); ix++) {
                        references.bound.add(((Param) parameters.get(ix)).getName().getName().getValueKey());
                    }
                }
                body = decl.getBody();
            } else {
                body = ((VarDecl) declaration).getExpression();
            }
            body.accept(new AllExpressionVisitor(references));

            Iterator calls = references.calls.iterator();
            while (calls.hasNext()) {
                FunctionCall call = (FunctionCall) calls.next();
                if (call.isBuiltInFunction() || isJavaFunctionCall(call)) {
                    continue;
                }
                ModuleStaticContext owner = staticContext.getModuleOfFunction(call.getName(), call.nrOfArguments());
                if (owner == null) {
                    continue;
                }
                FunctionDecl called = getUserDefinedFunction(owner, call.getName(), call.nrOfArguments());
                if (called == null || called.isExternal() || !declared.add(called)) {
                    continue;
                }
                ExpressionList parameters = called.hasParameters() ? called.getParameters().cloneExpressionList() : null;
                SequenceType resultType =
                        called.hasResultType() ? (SequenceType) called.getResultType().cloneExpression() : null;
                FunctionDecl copy = new FunctionDecl(called.getName().cloneQName(), parameters, resultType,
                        denormalize(owner, called.getBody(), false));
                copy.setUpdatingFunction(called.isUpdatingFunction());
                getList(declarations, owner).add(copy);
                pending.add(copy);
            }

            Iterator names = references.variables.iterator();
            while (names.hasNext()) {
                VarName varName = (VarName) names.next();
                if (references.bound.contains(varName.getName().getValueKey())) {
                    continue;
                }
                ModuleStaticContext owner = staticContext.getModuleOfVariable(varName.getName());
                if (owner == null) {
                    continue;
                }
                VarDecl variable = owner.getVariable(varName.getName());
                String local = variable.getName().getLocalPart();
                // A variable of a library module is declared in the module namespace.
                QName name = owner.getModuleURI() == null ? variable.getName().cloneQName()
                        : new QName(owner.getModulePrefix(), local, owner.getModuleURI());
                varName.setName(name.cloneQName());
                if (!declared.add(variable)) {
                    continue;
                }
                SequenceType type =
                        variable.hasTypeDeclaration() ? (SequenceType) variable.getTypeDeclaration().cloneExpression() : null;
                if (foldedVariables.contains(variable.getName().getValueKey())) {
                    // The variables the Saxon sources compute themselves have no plan: Saxon
                    // computes them for the functions too.
                    VarDecl copy = new VarDecl(VarDecl.PROLOG, name, type, denormalize(owner, variable.getExpression(), false));
                    prologVariables.put(variable, copy);
                    pending.add(copy);
                } else {
                    // The other prolog variables are external: their plans compute them.
                    prologVariables.put(variable, new VarDecl(VarDecl.PROLOG, name, type));
                }

                String bindingName = owner.getModuleURI() == null ? local : '{' + owner.getModuleURI() + '}' + local;
                String namespace = name.getNamespaceURI();
                globalVariableNames.put(bindingName,
                        namespace == null || namespace.length() == 0 ? local : '{' + namespace + '}' + local);
            }
        }

        // A variable is declared after the variables it depends on.
        iter = ModuleStaticContext.sortPrologVariables(prologVariables.keySet().iterator());
        while (iter.hasNext()) {
            VarDecl variable = (VarDecl) iter.next();
            getList(variables, staticContext.getModuleOfVariable(variable.getName())).add(prologVariables.get(variable));
        }

        // The main module imports every library module.
        Map imports = new LinkedHashMap();
        iter = modules.values().iterator();
        while (iter.hasNext()) {
            ModuleStaticContext module = (ModuleStaticContext) iter.next();
            if (module != mainModule) {
                ExpressionList locations = (ExpressionList) imports.get(module.getModuleURI());
                if (locations == null) {
                    locations = new DefaultExpressionList();
                    imports.put(module.getModuleURI(), locations);
                }
                locations.add(new Literal(Literal.STRING, module.getLocationURI()));
            }
        }

        SaxonWriter writer = new SaxonWriter();
        GeneratedModules libraryModules = new GeneratedModules();
        String mainText = null;
        iter = modules.values().iterator();
        while (iter.hasNext()) {
            ModuleStaticContext module = (ModuleStaticContext) iter.next();
            boolean isMain = module == mainModule;
            FastStringBuffer text = new FastStringBuffer();

            if (!isMain) {
                writer.write(new ModuleDecl(module.getModulePrefix(), new Literal(Literal.STRING, module.getModuleURI())), text);
            }
            ExpressionList prolog =
                    module.createProlog(isMain ? MainModulePrologFilter : LibraryModulePrologFilter).getDeclarations();
            for (int ix = 0; ix < prolog.size(); ix++) {
                Expression declaration = prolog.get(ix);
                // The module declaration binds the module prefix.
                if (!isMain && declaration instanceof NamespaceDecl
                        && StringUtility.equals(((NamespaceDecl) declaration).getPrefix(), module.getModulePrefix())) {
                    continue;
                }
                writer.writeDeclaration(declaration, text);
            }
            List added = (List) namespaces.get(getModuleKey(module.getModuleURI(), module.getLocationURI()));
            if (added != null) {
                for (int ix = 0; ix < added.size(); ix++) {
                    NamespaceContext.NamespaceDeclaration declaration = (NamespaceContext.NamespaceDeclaration) added.get(ix);
                    // A namespace the module binds already is in its prolog.
                    if (!StringUtility.equals(declaration.uri, module.getNamespaceURI(declaration.prefix))) {
                        writer.writeDeclaration(new NamespaceDecl(declaration.prefix, new Literal(Literal.STRING, declaration.uri)),
                                text);
                    }
                }
            }
            if (isMain) {
                Iterator entries = imports.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    writer.writeDeclaration(new ModuleImport(null, new Literal(Literal.STRING, (String) entry.getKey()),
                            (ExpressionList) entry.getValue()), text);
                }
            }
            writer.writeDeclarations((List) variables.get(module), text);
            writer.writeDeclarations((List) declarations.get(module), text);

            if (isMain) {
                text.append("()");
                mainText = text.toString();
            } else {
                libraryModules.add(module.getModuleURI(), module.getLocationURI(), text.toString());
            }
        }

        StaticQueryContext staticQueryContext = new StaticQueryContext(configuration);
        staticQueryContext.setModuleURIResolver(libraryModules);
        if (mainModule.getBaseURI() != null) {
            staticQueryContext.setBaseURI(mainModule.getBaseURI());
        }
        StaticErrorListener errors = new StaticErrorListener();
        staticQueryContext.setErrorListener(errors);
        try {
            query = staticQueryContext.compileQuery(mainText);
        } catch (XPathException e) {
            throw errors.firstError != null ? errors.firstError : e;
        }

        QueryModule queryModule = query.getStaticContext();
        for (int ix = 0; ix < functions.size(); ix++) {
            Function function = (Function) functions.get(ix);
            function.function = queryModule.getUserDefinedFunction(function.namespace, function.localName,
                    function.parameters.length);
            assert function.function != null;
        }
        controller.setExecutable(query.getExecutable());
        isControllerPrepared = false;
    }

    /**
     * Binds a value to a prolog variable, or to a separator variable.
     *
     * @param name the binding name, "{module URI}local name" or the local name in the main module
     * @param value the value
     * @throws XQueryException on error
     */
    public void bindGlobalVariable(String name, Value value) throws XQueryException {
        assert name != null;
        assert value != null;
        computedGlobalVariables.remove(name);
        bind(name, value);
    }

    /**
     * Binds a value to a prolog variable.
     *
     * @param name the binding name, "{module URI}local name" or the local name in the main module
     * @param value the value
     * @param isExternal true for a value supplied by the application, false for the value of a
     *        variable its plan computes; that plan runs only when the query reads the variable
     * @throws XQueryException on error
     */
    public void bindGlobalVariable(String name, Sequence value, boolean isExternal) throws XQueryException {
        assert name != null;
        assert value != null;
        assert isExternal || value instanceof ExecutionPlanSequence;
        if (isExternal) {
            computedGlobalVariables.remove(name);
        } else {
            computedGlobalVariables.add(name);
        }
        bind(name, value);
    }

    /**
     * Sets the execution context: documents and collections are resolved through it, and the
     * extension functions use it.
     *
     * @param executionContext the execution context
     */
    public void setExecutionContext(ExecutionContext executionContext) {
        assert executionContext != null;
        this.executionContext = executionContext;

        // Set on the configuration too, from which the controller takes its resolvers again when
        // it is reset.
        DDXQCustomURIResolver resolver = executionContext.getDocumentURIResolver();
        resolver.setController(controller);
        configuration.setURIResolver(resolver);
        controller.setURIResolver(resolver);
        configuration.setCollectionURIResolver(new CollectionResolver());

        extensionLibrary.setExecutionContext(executionContext);
    }

    /**
     * Resets the state of a run: the values of the variables, the documents read and the current
     * date and time. The bindings are kept and apply again in the next run.
     */
    public void clear() {
        controller.reset();
        controller.clearDocumentPool();
        isControllerPrepared = false;
    }

    /**
     * Evaluates an expression to its effective boolean value.
     *
     * @param index the index of the expression
     * @param planContext the plan context holding the values of the parameters
     * @return the effective boolean value
     * @throws XQueryException on error
     */
    public boolean evaluateBooleanExpression(int index, ExecutionPlanContext planContext) throws XQueryException {
        return effectiveBooleanValue(evaluate(index, planContext));
    }

    /**
     * Evaluates an expression to its effective boolean value.
     *
     * @param index the index of the expression
     * @param params the values of the parameters; null stands for the empty sequence
     * @return the effective boolean value
     * @throws XQueryException on error
     */
    public boolean evaluateBooleanExpression(int index, ValueRepresentation[] params) throws XQueryException {
        ValueRepresentation[] arguments = new ValueRepresentation[params.length];
        for (int ix = 0; ix < params.length; ix++) {
            arguments[ix] = params[ix] == null ? EmptySequence.getInstance() : params[ix];
        }
        return effectiveBooleanValue(evaluate(index, arguments));
    }

    /**
     * Evaluates an expression.
     *
     * @param index the index of the expression
     * @param planContext the plan context holding the values of the parameters
     * @return the value
     * @throws XQueryException on error
     */
    public Sequence evaluateExpressionToSequence(int index, ExecutionPlanContext planContext) throws XQueryException {
        return evaluateExpressionToSequence(index, planContext, false);
    }

    /**
     * Evaluates an expression.
     *
     * @param index the index of the expression
     * @param planContext the plan context holding the values of the parameters
     * @param isReferencedOnce whether the value is read once only
     * @return the value
     * @throws XQueryException on error
     */
    public Sequence evaluateExpressionToSequence(int index, ExecutionPlanContext planContext, boolean isReferencedOnce)
            throws XQueryException {
        Value value = Value.asValue(evaluate(index, planContext));
        return new Sequence(convertValue(value, isReferencedOnce), isReferencedOnce);
    }

    /**
     * Evaluates an expression.
     *
     * @param index the index of the expression
     * @param planContext the plan context holding the values of the parameters
     * @return an iterator over the items of the value
     * @throws XQueryException on error
     */
    public SequenceIterator evaluateExpressionToSequenceIterator(int index, ExecutionPlanContext planContext)
            throws XQueryException {
        return Value.asIterator(evaluate(index, planContext));
    }

    /**
     * Evaluates an expression to a value that can be read several times.
     *
     * @param index the index of the expression
     * @param planContext the plan context holding the values of the parameters
     * @return the value
     * @throws XQueryException on error
     */
    public Value evaluateExpressionToValue(int index, ExecutionPlanContext planContext) throws XQueryException {
        return convertValue(Value.asValue(evaluate(index, planContext)), false);
    }

    /**
     * Makes a value ready to be kept. A value read once only is returned as it is; any other value
     * is evaluated if it is lazy, and its lazily constructed nodes are constructed.
     *
     * @param value the value
     * @param isReferencedOnce whether the value is read once only
     * @return the value to keep
     * @throws XQueryException on error
     */
    public static Value convertValue(Value value, boolean isReferencedOnce) throws XQueryException {
        if (isReferencedOnce) {
            return value;
        }
        try {
            if (value instanceof Closure) {
                value = value.reduce();
            }
            SequenceIterator iter = value.iterate();
            for (Item item = iter.next(); item != null; item = iter.next()) {
                if (item instanceof UnconstructedParent) {
                    ((UnconstructedParent) item).ensureConstructed();
                }
            }
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
        return value;
    }

    /**
     * Rebinds the references to prolog variables in the declarations of a static context to the
     * variables the static context declares itself.
     *
     * @param staticContext the static context
     * @throws XQueryException on error
     */
    public static void fixUpPrologVariableReferences(final StaticContext staticContext) throws XQueryException {
        assert staticContext != null;
        staticContext.visit(new StaticContext.DefaultVisitFunctor(new AllExpressionVisitor() {
            @Override
            public void visit(VarName expression) throws XQueryException {
                VarDecl varDecl = expression.getVariableDeclaration();
                if (varDecl != null && varDecl.isProlog()) {
                    VarDecl declared = staticContext.getVariable(expression.getName());
                    if (declared != null && declared != varDecl) {
                        expression.setVariableDeclaration(declared);
                    }
                }
                super.visit(expression);
            }
        }));
    }

    /**
     * Improves the message of a Saxon error that names a variable the engine generated: the
     * variable is replaced by the role it plays in the query, and the location in the query is
     * added.
     *
     * @param exception the exception
     * @param executionContext the execution context of the query, or null
     * @return the improved exception, or the exception itself
     */
    public static XQueryException improveException(XQueryException exception, ExecutionContext executionContext) {
        if (!(exception instanceof XPathException) || executionContext == null) {
            return exception;
        }
        Map mapping = executionContext.getExpressionLocationMapping();
        String message = exception.getMessage();
        if (mapping == null || mapping.isEmpty() || message == null) {
            return exception;
        }

        int start = message.indexOf('$');
        while (start != -1) {
            int end = start + 1;
            while (end < message.length() && isNameChar(message.charAt(end))) {
                end++;
            }
            // A sentence may end right after the name.
            while (end > start + 1 && message.charAt(end - 1) == '.') {
                end--;
            }
            String name = message.substring(start + 1, end);
            MappedExpressionLocation location =
                    (MappedExpressionLocation) mapping.get(name.substring(name.lastIndexOf(':') + 1));
            if (location != null) {
                int from = message.startsWith("variable ", start - 9) ? start - 9 : start;
                String improved = message.substring(0, from) + location.getRoleDescription() + message.substring(end);
                String position = XQXMLMessage.getErrorPositionMessage(location);
                if (position.length() != 0) {
                    improved = improved + ' ' + position;
                }

                XPathException original = (XPathException) exception;
                XPathException result = new XPathException(improved, original.getLocator(), original.getException());
                if (original.getErrorCodeLocalPart() != null) {
                    result.setErrorCode(original.getErrorCodeNamespace(), original.getErrorCodeLocalPart());
                }
                result.setErrorObject(original.getErrorObject());
                result.setIsTypeError(original.isTypeError());
                result.setIsStaticError(original.isStaticError());
                return result;
            }
            start = message.indexOf('$', end);
        }
        return exception;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Returns a new dynamic context for evaluating Saxon expressions in the current run.
     *
     * @return the context
     * @throws XPathException on error
     */
    public XPathContext getNewXPathContext() throws XPathException {
        prepareController();
        return controller.newXPathContext();
    }

    /**
     * Returns the static context of the compiled query, or a new one while nothing is compiled.
     *
     * @return the static context
     * @throws XQueryException on error
     */
    public QueryModule getSaxonStaticContext() throws XQueryException {
        return query != null ? query.getStaticContext() : makeSaxonStaticContext();
    }

    /**
     * Returns a new static context for Saxon expressions.
     *
     * @return the static context
     * @throws XQueryException on error
     */
    public QueryModule makeSaxonStaticContext() throws XQueryException {
        return new QueryModule(new StaticQueryContext(configuration));
    }

    public DDXQExtensionLibrary getExtensionLibrary() {
        return extensionLibrary;
    }

    /**
     * Returns a new object model factory for the tree model of the query.
     *
     * @param executionContext the execution context whose builder size applies, or null
     * @return the factory
     */
    public ObjectModelFactory makeNewObjectModelFactory(ExecutionContext executionContext) {
        return ObjectModelFactory.createObjectModelFactory(controller, getBuilderSize(executionContext));
    }

    /**
     * Returns a new object model factory for the values of a source.
     *
     * @param planContext the plan context of the source
     * @param needNodeIdentity whether the nodes keep the identities the source gives them
     * @param isXufUpdated whether the nodes are updated, which needs a linked tree
     * @param sourceName the name of the source, which identifies its trees
     * @param nodeIdGenerator the generator of the node identities of new nodes
     * @return the factory
     */
    public ObjectModelFactory makeNewObjectModelFactory(ExecutionPlanContext planContext, boolean needNodeIdentity,
            boolean isXufUpdated, String sourceName, VarNameGenerator nodeIdGenerator) {
        if (isXufUpdated) {
            return new LinkedTreeModelFactory(controller);
        }
        int size = getBuilderSize(planContext.getExecutionContext());
        if (needNodeIdentity) {
            return new ExtObjectModelFactory(size, controller, sourceName, nodeIdGenerator);
        }
        return ObjectModelFactory.createObjectModelFactory(controller, size);
    }

    /**
     * Returns a new object model factory that builds tiny trees.
     *
     * @param executionContext the execution context whose builder size applies, or null
     * @return the factory
     */
    public ObjectModelFactory makeTinyTreeModelFactory(ExecutionContext executionContext) {
        return new TinyTreeModelFactory(getBuilderSize(executionContext), controller);
    }

    private int getBuilderSize(ExecutionContext executionContext) {
        return executionContext != null ? executionContext.getBuilderSize() : builderSize;
    }

    private int addFunction(String moduleURI, String locationURI, Expression body, List names, int[] indices) {
        Function function = new Function(getModuleKey(moduleURI, locationURI), body,
                (QName[]) names.toArray(new QName[names.size()]), indices);
        functions.add(function);
        return functions.size() - 1;
    }

    private void bind(String name, Object value) throws XQueryException {
        globalVariables.put(name, value);
        // A variable the run has not read yet takes the new value.
        if (isControllerPrepared) {
            controller.setParameter(getSaxonName(name), getGlobalVariableValue(name));
            controller.defineGlobalParameters();
        }
    }

    /**
     * Passes the bindings to the controller, once per run.
     */
    private void prepareController() throws XPathException {
        if (isControllerPrepared) {
            return;
        }
        Iterator iter = globalVariables.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            controller.setParameter(getSaxonName(name), getGlobalVariableValue(name));
        }
        controller.initializeController();
        isControllerPrepared = true;
    }

    private String getSaxonName(String name) {
        String saxonName = (String) globalVariableNames.get(name);
        return saxonName != null ? saxonName : name;
    }

    private ValueRepresentation getGlobalVariableValue(String name) throws XPathException {
        Object value = globalVariables.get(name);
        if (!(value instanceof Sequence)) {
            return (Value) value;
        }
        try {
            if (computedGlobalVariables.contains(name)) {
                return ((ExecutionPlanSequence) value).getLazyValue();
            }
            return ((Sequence) value).getValue();
        } catch (XPathException e) {
            throw e;
        } catch (XQueryException e) {
            // Saxon asks for the context in places that only report its own exceptions.
            throw new XPathException(e);
        }
    }

    private ValueRepresentation evaluate(int index, ExecutionPlanContext planContext) throws XQueryException {
        Function function = (Function) functions.get(index);
        assert function.parameterIndices != null;
        ValueRepresentation[] arguments = new ValueRepresentation[function.parameterIndices.length];
        if (arguments.length != 0) {
            planContext.copyCurrentVariableValues(arguments, function.parameterIndices);
        }
        return evaluate(index, arguments);
    }

    private ValueRepresentation evaluate(int index, ValueRepresentation[] arguments) throws XQueryException {
        Function function = (Function) functions.get(index);
        assert function.function != null;
        assert arguments.length == function.parameters.length;
        prepareController();
        try {
            return function.function.call(arguments, controller.newXPathContext());
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
    }

    private static boolean effectiveBooleanValue(ValueRepresentation value) throws XQueryException {
        try {
            return ExpressionTool.effectiveBooleanValue(Value.asIterator(value));
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
    }

    /**
     * Returns a denormalized copy of an expression. An expression of a module outside any static
     * context, such as the where clause of a streamed FLWOR, is taken from an expression that is
     * denormalized already, and is only copied.
     */
    private static Expression denormalize(ModuleStaticContext module, Expression expression, boolean preserveRootFLWOR)
            throws XQueryException {
        if (module.getStaticContext() == null) {
            return expression.cloneExpression();
        }
        SaxonDenormalizeVisitor denormalizer = new SaxonDenormalizeVisitor(true, preserveRootFLWOR, false, true);
        return denormalizer.denormalize(module, expression.cloneExpression());
    }

    /**
     * Returns the names of the variables an expression reads but does not bind, in the order of
     * their first reference.
     */
    private static List getFreeVariables(Expression expression) throws XQueryException {
        References references = new References();
        expression.accept(new AllExpressionVisitor(references));

        List names = new ArrayList();
        Set found = new HashSet();
        Iterator iter = references.variables.iterator();
        while (iter.hasNext()) {
            VarName varName = (VarName) iter.next();
            Object key = varName.getName().getValueKey();
            if (references.bound.contains(key) || !found.add(key)) {
                continue;
            }
            // Prolog variables count too: those the plan computes are declared external.
            names.add(varName.getName());
        }
        return names;
    }

    private static boolean isJavaFunctionCall(FunctionCall call) {
        String uri = call.getName().getNamespaceURI();
        return uri != null && uri.startsWith(FunctionDecl.NATIVE_URI_PREFIX);
    }

    private static FunctionDecl getUserDefinedFunction(ModuleStaticContext module, QName name, int arity) {
        FunctionDecl[] decls = module.getUserDefinedFunction(name);
        if (decls != null) {
            for (int ix = 0; ix < decls.length; ix++) {
                if (decls[ix].nrOfParameters() == arity) {
                    return decls[ix];
                }
            }
        }
        return null;
    }

    /**
     * Finds a module of a static context. The main module is found whatever its location.
     */
    private static ModuleStaticContext getModule(StaticContext staticContext, String moduleURI, String locationURI) {
        if (moduleURI == null) {
            return staticContext.getMainModule();
        }
        return staticContext.getModule(moduleURI, locationURI);
    }

    /**
     * Identifies a module. Every main module has the same key; a library module is identified by
     * its module URI and its location.
     */
    private static String getModuleKey(String moduleURI, String locationURI) {
        return moduleURI == null ? "" : moduleURI + '\u0000' + locationURI;
    }

    private static List getList(Map map, Object key) {
        List list = (List) map.get(key);
        if (list == null) {
            list = new ArrayList();
            map.put(key, list);
        }
        return list;
    }

    private static int[] toArray(List integers) {
        int[] array = new int[integers.size()];
        for (int ix = 0; ix < array.length; ix++) {
            array[ix] = ((Integer) integers.get(ix)).intValue();
        }
        return array;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == ':';
    }

    /**
     * A registered expression and, once compiled, its function.
     */
    private static final class Function {
        final String moduleKey;
        final Expression body;
        final QName[] parameters;
        /** Plan indices of the parameters, null if the caller passes their values. */
        final int[] parameterIndices;
        String namespace;
        String localName;
        UserFunction function;

        Function(String moduleKey, Expression body, QName[] parameters, int[] parameterIndices) {
            this.moduleKey = moduleKey;
            this.body = body;
            this.parameters = parameters;
            this.parameterIndices = parameterIndices;
        }
    }

    /**
     * Collects the variables bound in an expression, the variable references and the function
     * calls.
     */
    private static final class References implements AllExpressionVisitor.Functor {
        /** Value keys of the names of the bound variables. */
        final Set bound = new HashSet();
        final List variables = new ArrayList();
        final List calls = new ArrayList();

        public void fPre(Expression expression) throws XQueryException {
            if (expression instanceof VarDecl) {
                bound.add(((VarDecl) expression).getName().getValueKey());
            } else if (expression instanceof VarName) {
                variables.add(expression);
            } else if (expression instanceof FunctionCall) {
                calls.add(expression);
            } else if (expression instanceof CaseClause) {
                if (((CaseClause) expression).hasVarName()) {
                    bound.add(((CaseClause) expression).getVarName().getName().getValueKey());
                }
            } else if (expression instanceof TypeswitchExpr) {
                if (((TypeswitchExpr) expression).hasDefaultVarName()) {
                    bound.add(((TypeswitchExpr) expression).getDefaultVarName().getName().getValueKey());
                }
            }
        }

        public void fPost(Expression expression) throws XQueryException {
        }
    }

    /**
     * The prolog declarations Saxon takes from a module. The predefined namespaces of XQuery are
     * predefined in Saxon too, the revalidation mode needs schema awareness, and the variables and
     * functions are written by the evaluator.
     */
    private static final class PrologFilter extends StaticContext.TrueFilter {
        private final boolean acceptImportedModules;

        PrologFilter(boolean acceptImportedModules) {
            this.acceptImportedModules = acceptImportedModules;
        }

        @Override
        public boolean acceptXQueryPredefinedNamespaces() {
            return false;
        }

        @Override
        public boolean acceptRevalidationMode() {
            return false;
        }

        @Override
        public boolean acceptVariables() {
            return false;
        }

        @Override
        public boolean acceptFunctions() {
            return false;
        }

        @Override
        public boolean acceptImportedModules() {
            return acceptImportedModules;
        }
    }

    /**
     * Writes declarations as XQuery for Saxon. Calls of the built-in functions of the engine and
     * of Java functions are renamed so that the extension library binds them.
     */
    private final class SaxonWriter extends SerializeExpressionVisitor {

        void write(Expression expression, FastStringBuffer text) throws XQueryException {
            toString(expression, false, false, false, text);
        }

        void writeDeclaration(Expression declaration, FastStringBuffer text) throws XQueryException {
            write(declaration, text);
            text.append(";\n");
        }

        void writeDeclarations(List declarations, FastStringBuffer text) throws XQueryException {
            if (declarations != null) {
                for (int ix = 0; ix < declarations.size(); ix++) {
                    writeDeclaration((Expression) declarations.get(ix), text);
                }
            }
        }

        @Override
        protected void appendFunctionCallName(FunctionCall expression) throws XQueryException {
            QName name = expression.getName();
            String uri = name.getNamespaceURI();
            String prefix = name.getPrefix();
            String localPrefix = null;
            if (!expression.isBuiltInFunction() && isJavaFunctionCall(expression)) {
                localPrefix = extensionLibrary.addJavaExternalFunction(expression);
            } else if (expression.isBuiltInFunction() && DDXQBuiltInFunctions.NamespaceUri1.equals(uri)) {
                localPrefix = extensionLibrary.addDDXQBuiltInFunction(expression);
                if (prefix == null || prefix.length() == 0) {
                    prefix = Constants.ELLEFEN_PREFIX;
                }
            } else if (expression.isBuiltInFunction() && DDXQBuiltInFunctions.NamespaceUri2.equals(uri)) {
                localPrefix = extensionLibrary.addDDXQBuiltInFunction(expression);
                if (prefix == null || prefix.length() == 0) {
                    prefix = Constants.ELLEFEN_ME_PREFIX;
                }
            }
            if (localPrefix == null) {
                super.appendFunctionCallName(expression);
                return;
            }
            if (prefix != null && prefix.length() != 0) {
                b.append(prefix).append(':');
            }
            b.append(localPrefix).append(name.getLocalPart());
        }
    }

    /**
     * Keeps the first static error Saxon reports while it compiles the generated query. Saxon
     * reports each error to the listener, goes on, and throws at the end an error that only says
     * that errors were reported.
     */
    private static final class StaticErrorListener implements ErrorListener {
        private XPathException firstError;

        public void warning(TransformerException exception) throws TransformerException {
            DefaultErrorListener.getInstance().warning(exception);
        }

        public void error(TransformerException exception) throws TransformerException {
            DefaultErrorListener.getInstance().error(exception);
        }

        public void fatalError(TransformerException exception) {
            if (firstError == null) {
                firstError = XPathException.makeXPathException(exception);
            }
        }
    }

    /**
     * Supplies the generated library modules to Saxon. All modules of a namespace are supplied
     * when it is first imported; later imports of it get none.
     */
    private static final class GeneratedModules implements ModuleURIResolver {
        /** Module URI to the list of {system id, text} of its modules not supplied yet. */
        private final Map pending = new HashMap();
        private final Set supplied = new HashSet();

        void add(String moduleURI, String locationURI, String text) {
            getList(pending, moduleURI).add(new String[] { locationURI != null ? locationURI : moduleURI, text });
        }

        public StreamSource[] resolve(String moduleURI, String baseURI, String[] locations) throws XPathException {
            List modules = (List) pending.remove(moduleURI);
            if (modules == null) {
                // Any other namespace is left to the standard resolver.
                return supplied.contains(moduleURI) ? new StreamSource[0] : null;
            }
            supplied.add(moduleURI);
            StreamSource[] sources = new StreamSource[modules.size()];
            for (int ix = 0; ix < sources.length; ix++) {
                String[] module = (String[]) modules.get(ix);
                sources[ix] = new StreamSource(new StringReader(module[1]), module[0]);
            }
            return sources;
        }
    }

    /**
     * Resolves the collections of fn:collection through the collection resolver of the execution
     * context, and their documents through its document resolver.
     */
    private final class CollectionResolver implements com.qualabex.xquery.saxon.CollectionURIResolver {

        public SequenceIterator resolve(String href, final String base, XPathContext context) throws XPathException {
            final Iterator listing;
            try {
                listing = DDXQCustomURIResolver.resolveCollection(href, base, executionContext);
            } catch (DDXQCustomURIResolver.CollectionNotFoundException e) {
                XPathException error = new XPathException(e);
                error.setErrorCode("FODC0004");
                throw error;
            }

            final DDXQCustomURIResolver resolver = executionContext.getDocumentURIResolver();
            Iterator sources = new Iterator() {
                public boolean hasNext() {
                    return listing.hasNext();
                }

                public Object next() {
                    Object entry = listing.next();
                    // A URI is resolved to the source of the document.
                    if (entry instanceof String) {
                        try {
                            return resolver.resolve((String) entry, base, true);
                        } catch (TransformerException e) {
                            throw new UncheckedXPathException(XPathException.makeXPathException(e));
                        }
                    }
                    return entry;
                }

                public void remove() {
                    listing.remove();
                }
            };
            SourceSequence sequence = new SourceSequence(sources, false);
            sequence.setExecutionContext(executionContext);
            return sequence.getLazyValue().iterate();
        }
    }
}

/*
 * Makes every XSource operator of an algebra self-contained by copying into its own static context
 * the user function and prolog variable declarations it references, plus everything those
 * declarations reach in turn. The rule's rewrite hands the algebra to a post-order visitor, which
 * first makes sure an XDeclare sits below the root and then walks the tree. For each XSource it
 * builds or renames the source's main module, walks the referenced declarations, and recurses
 * through algebra references, pass-through functions and external prolog variables. Variables that
 * a source receives only as external declarations are gathered and then added to the shared
 * XDeclare, which the XDeclare visit hands back as a substitute.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.PassThroughInfo;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Finalizes all {@link XSource}s: every function and variable declaration referenced by a {@link XSource} is added
 * to the static context of that {@link XSource}, together with the declarations those in turn depend on, so that
 * each {@link XSource} is self contained and contains all the function and variable declarations that it needs.
 */
public class RewriteFinalizeSources extends RewriteRule {

    @Override
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        // The context must hold at least one algebra, unless the query has pass-through function
        // declarations.
        assert algebra.getAlgebraPrepareContext().getNrOfAlgebras() > 0 || AlgebraUtil.isPassThroughFunctionDecl(algebra.getAlgebraPrepareContext());
        // Only algorithm 0 exists for this rule.
        assert algorithm == 0;

        AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
        RewriteFinalizeSourcesVisitor visitor = new RewriteFinalizeSourcesVisitor(algebraPrepareContext);
        visitor.rewrite(algebra);

        // The rule always reports a change and asks for statistics, because declarations may have
        // been added; quantifiers are not recalculated here.
        isChanged = true;
        isCalculateQuantifiersNeeded = false;
        isUpdateStatisticsNeeded = isChanged;
    }

    /**
     * Carries per-algebra state across the walk: module identity of the algebra, the XDeclare to
     * extend, and the variables still to be added to it.
     */
    private static class RewriteFinalizeSourcesVisitor extends AlgebraPostOrderSubstituteRemoveVisitor {

        private final AlgebraPrepareContext algebraPrepareContext;
        /**
         * Global static context used to find the module that owns each function or variable.
         */
        private final com.qualabex.xquery.StaticContext globalStaticContext;

        private XOperator root;

        private String algebraModuleURI;
        private String algebraLocationURI;
        private String algebraModulePrefix;

        private XDeclare xdeclare;
        /**
         * Full declarations of variables that sources receive only as externals or as copied
         * prolog externals; drained into xdeclare after each XSource.
         */
        private Set extraXDeclareVariables;  // Set<VarDecl>
        /**
         * Set once any XSource has added a variable to xdeclare, so the XDeclare visit returns it
         * as the substitute.
         */
        private boolean isAdded;

        /**
         * Fixed at construction: pass-through function declarations are only pushed when the
         * prepare context has them.
         */
        private boolean isPassThrough;

        private RewriteFinalizeSourcesVisitor(AlgebraPrepareContext algebraPrepareContext) {
            super();
            assert algebraPrepareContext != null;
            this.algebraPrepareContext = algebraPrepareContext;
            globalStaticContext = algebraPrepareContext.getStaticContext();
            // Fills the inherited name generator, used when new operators are created around the
            // root.
            varNameGenerator = algebraPrepareContext.getAlgebraVarNameGenerator();
            extraXDeclareVariables = new HashSet();
            isPassThrough = AlgebraUtil.isPassThroughFunctionDecl(algebraPrepareContext);
        }

        public void rewrite(Algebra algebra) throws XQueryException {
            assert algebra != null;

            // Sets the inherited algebra field, which the visit methods read as the algebra being
            // rewritten, as opposed to referenced algebras.
            this.algebra = algebra;
            algebraModuleURI = algebra.getModuleURI();
            algebraLocationURI = algebra.getLocationURI();
            // The algebra's module prefix is read here once so each XSource main module can be
            // renamed to this algebra's module.
            com.qualabex.xquery.ModuleStaticContext algebraModule = globalStaticContext.getModule(algebraModuleURI, algebraLocationURI);
            assert algebraModule != null;
            algebraModulePrefix = algebraModule.getModulePrefix();

            // Clears state left from earlier work so each call starts with no pending variables or
            // recalculation flags.
            extraXDeclareVariables.clear();
            recalculateVariablesFlags.clear();
            root = algebra.getRoot();

            calculateQuantifiers = true;
            isAdded = false;
            // The declarations added for sources must have an XDeclare to land in, so one is
            // searched for first.
            xdeclare = XDeclare.findXDeclare(root);
            if (xdeclare == null) {
                // Insert an empty XDeclare below the root so that declarations can be added to it later
                xdeclare = new XDeclare();
                xdeclare.calculateQuantifiers(this.algebra);
                // With an XReturn root, the new XDeclare is joined in between the return and its
                // old child, and the return's variables and quantifiers are recomputed for the new
                // child.
                if (root.getOperatorKind() == XOperator.XRETURN) {
                    XReturn xreturn = (XReturn) root;
                    XJoin xdjoin = AlgebraUtil.createXJoinVarQfyCal(xdeclare, xreturn.getChild(), this.algebra);
                    xreturn.setChild(xdjoin);
                    xreturn.calculateVariables();
                    xreturn.calculateQuantifiers(this.algebra);
                    root = xreturn;
                } else {
                    // Otherwise the root must declare exactly one variable; it becomes the target
                    // of a new XReturn over a join of the XDeclare and the old root.
                    assert root.getAllDeclaredVariables().size() == 1;
                    String targetVariable = (String) root.getAllDeclaredVariables().iterator().next();
                    XJoin xdjoin = AlgebraUtil.createXJoinVarQfyCal(xdeclare, root, this.algebra);
                    XReturn xreturn = AlgebraUtil.createXReturnVarQfyCal(targetVariable, xdjoin, this.algebra);
                    root = xreturn;
                }
                // The algebra must point at the new root, or the inserted XDeclare would be lost.
                algebra.setRoot(root);
            }
            assert xdeclare != null;
            root.accept(this);
        }

        // Replaces the XDeclare by the one extended with the variables added for the XSources
        @Override
        public void visit(XDeclare operator) throws XQueryException {
            // Children are visited first, so the sources below have already had their chance to
            // extend xdeclare.
            super.visit(operator);
            if (isAdded) {
                substitute = xdeclare;
                // All declared variables are marked for recalculation because the substituted
                // XDeclare may declare more variables than before.
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
            }
        }

        // Adds all declarations referenced by the XSource to the static context of the XSource, recursively
        // including the declarations referred to by those declarations
        @Override
        public void visit(XSource operator) throws XQueryException {
            // Add function/variable -- pushed-down references

            com.qualabex.xquery.StaticContext sourceStaticContext = operator.getStaticContext();
            com.qualabex.xquery.ModuleStaticContext sourceMainModule = operator.getMainModule();
            // A source without a static context gets a new one whose main module has this
            // algebra's URI, location and prefix; an existing main module is renamed to the same
            // identity instead.
            if (sourceStaticContext == null) {
                sourceStaticContext = new com.qualabex.xquery.StaticContext();
                sourceMainModule = new com.qualabex.xquery.ModuleStaticContext(algebraModuleURI, algebraLocationURI, algebraModulePrefix);
                sourceStaticContext.addModule(sourceMainModule);
                operator.setStaticContext(sourceStaticContext, sourceMainModule);
            } else {
                sourceMainModule.changeModule(algebraModuleURI, algebraLocationURI, algebraModulePrefix);
            }

            SourceId sourceId = operator.getSourceId();
            // Referenced user functions and prolog variables, which decide everything added below.
            Set pushedDecls = operator.collectReferencedUserDeclarations(algebraPrepareContext);  // Set<FunctionDecl or VarDecl>
            // Names of variables the source treats as external SQL-update inputs; a name is
            // dropped when the full declaration is pushed instead.
            Set allExternalVariablesSqlUpdate = operator.getAllExternalVariablesSqlUpdate();  // Set<String>
            assert allExternalVariablesSqlUpdate != null;

            // Add declarations from the modules of the referred functions/variables of this algebra
            Set visitedAlgebras = new HashSet();
            // Seeding with the algebra being rewritten keeps its own dependencies from being
            // walked as if it were a referenced algebra.
            visitedAlgebras.add(algebra);
            // Algebras already declared in this source, shared with the recursion so each is added
            // once.
            Set allReferencedAlgebras = new HashSet();
            // Pass-through function declarations already pushed into this source, so each is
            // pushed once.
            Set allPassThroughFunctionDeclPushed = new HashSet();
            Iterator iter = pushedDecls.iterator();
            while (iter.hasNext()) {
                Expression decl = (Expression) iter.next();
                String algebraName = null;  // can be either a function or a variable
                switch (decl.getExpressionKind()) {
                    case Expression.FUNCTION_DECL : {
                        FunctionDecl functionDecl = (FunctionDecl) decl;
                        algebraName = XFunction.getAlgebraName(functionDecl);
                        // A function from this same algebra is skipped once it is in scope;
                        // otherwise it goes on to be declared through its algebra like any other.
                        if (algebraName.equals(algebra.getName())) {
                            if (sourceStaticContext.isInScopeFunction(functionDecl.getName())) {
                                continue;  // function already declared
                            }
                        } else if (functionDecl.isExternal()) {
                            // Direct call to an external function
                            if (functionDecl.isUserDefined())
                                addDeclaration(functionDecl, operator, sourceMainModule, false);
                            // External functions have no algebra, so only user-defined ones are
                            // declared and no dependencies are followed.
                            continue;
                        } else if (functionDecl.isPassThrough()) {
                            // Direct call to a pass-through function
                            if (! allPassThroughFunctionDeclPushed.contains(functionDecl)) {
                                // Pass-through functions are pushed with their callees and
                                // external variables, then skipped, since they have no algebra
                                // either.
                                addPassThroughFunctionDecl(functionDecl, operator, sourceMainModule, allPassThroughFunctionDeclPushed);
                            }
                            continue;
                        }
                    break;}
                    case Expression.VAR_DECL : {
                        VarDecl varDecl = (VarDecl) decl;
                        // A variable's algebra is found by the local part of its name.
                        algebraName = varDecl.getName().getLocalPart();
                    break;}
                    default : assert false;
                }
                // This local algebra is the referenced one; this.algebra is still the one being
                // rewritten.
                Algebra algebra = algebraPrepareContext.getAlgebra(algebraName);
                assert algebra != null : algebraName;
                boolean addAlgebraDependencies = false;
                // First reference: the declaration is added and its dependencies walked.
                if (! allReferencedAlgebras.contains(algebra)) {
                    allReferencedAlgebras.add(algebra);
                    switch (algebra.getType()) {
                        case Algebra.TYPE_FUNCTION :
                            addDeclaration(algebraToFunctionDecl(algebra), operator, sourceMainModule, algebra.isSqlUpdate());
                            addAlgebraDependencies = true;
                        break;
                        case Algebra.TYPE_VARIABLE :
                            // A variable whose full declaration is not allowed gets nothing here,
                            // and its dependencies are not walked.
                            if (isAddVarDeclAllowed(sourceId, algebra, algebraPrepareContext)) {
                                addDeclaration(algebraToVarDecl(algebra), operator, sourceMainModule);
                                addAlgebraDependencies = true;
                                // The variable is now declared in full, so it is no longer an
                                // external SQL-update input of the source.
                                if (allExternalVariablesSqlUpdate.contains(algebraName)) {
                                    allExternalVariablesSqlUpdate.remove(algebraName);
                                }
                                if (isPassThrough && ! algebra.getAllPassThrough().isEmpty()) {
                                    addAllPassThroughFunctionDecl(algebra, operator, sourceMainModule, allPassThroughFunctionDeclPushed);
                                }
                                // Any added variable changes the source's variables, which
                                // triggers the recalculation after the loop.
                                recalculateVariablesFlags.setRecalculateAllVariables();
                            }
                        break;
                        default : throw new XQueryException();
                    }
                } else if (! visitedAlgebras.contains(algebra)) {
                    addAlgebraDependencies = true;
                }
                if (addAlgebraDependencies) {
                    addAlgebraDependencies(operator, algebra, visitedAlgebras, allReferencedAlgebras, allPassThroughFunctionDeclPushed);
                    // For file sources and the built-in XQuery source, pulling in declarations
                    // clears the rewritten algebra's supported-by-source flag.
                    if (sourceId.isFile() || sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
                        // reset the supported-by-source flag of this algebra
                        this.algebra.resetSupportedBySource();
                    }
                }
            }

            // Update the variables and the XDeclare for the declarations added to this XSOURCE
            if (recalculateVariablesFlags.isSet()) {
                // Variables are recomputed only when something added a variable; extra
                // declarations are then moved into xdeclare.
                operator.calculateVariables();
                if (! extraXDeclareVariables.isEmpty()) {
                    // Local flag for this source; the field of the same name is set only if
                    // xdeclare really grew.
                    boolean isAdded = false;
                    iter = extraXDeclareVariables.iterator();
                    while (iter.hasNext()) {
                        VarDecl varDecl = (VarDecl) iter.next();
                        String targetVariable = varDecl.getName().getLocalPart();
                        // A variable xdeclare already declares is not added twice.
                        if (xdeclare.getVariable(targetVariable) == null) {
                            xdeclare.addVariable(new XDeclare.Var(varDecl));
                            isAdded = true;
                        }
                    }
                    if (isAdded) {
                        xdeclare.calculateVariables();
                        this.isAdded = true;
                    }
                    // The pending list is emptied so the next XSource starts with none.
                    extraXDeclareVariables.clear();
                }
                AlgebraUtil.fixVarDecls(operator);
            }
            // Every source fills its static context, whether or not anything was added.
            operator.fillStaticContext(algebraPrepareContext);
        }

        /**
         * Recursively declares in the source everything the given algebra references, then copies
         * the external prolog variables of its XDeclare; visitedAlgebras stops repeated walks and
         * allReferencedAlgebras stops repeated declarations.
         */
        private void addAlgebraDependencies(XSource operator, Algebra algebra, Set visitedAlgebras, Set allReferencedAlgebras, Set allPassThroughFunctionDeclPushed) throws XQueryException {
            assert operator != null;
            assert operator.hasStaticContext();
            assert algebra != null;
            assert visitedAlgebras != null;
            assert allReferencedAlgebras != null && ! allReferencedAlgebras.isEmpty() && allReferencedAlgebras.contains(algebra);
            assert allPassThroughFunctionDeclPushed != null;

            if (visitedAlgebras.contains(algebra))
                return;

            visitedAlgebras.add(algebra);
            // Declarations reached from this algebra go into the source's module matching the
            // algebra's own module.
            com.qualabex.xquery.ModuleStaticContext referringContext = operator.getStaticContext().getModule(algebra.getModuleURI(), algebra.getLocationURI());
            assert referringContext != null;

            SourceId sourceId = operator.getSourceId();
            Iterator iter = algebra.getAllAlgebraReferences().iterator();
            while (iter.hasNext()) {
                Algebra reference = (Algebra) iter.next();
                // Already declared in this source, either at top level or deeper in the recursion.
                if (allReferencedAlgebras.contains(reference))
                    continue;

                allReferencedAlgebras.add(reference);
                switch (reference.getType()) {
                    case Algebra.TYPE_FUNCTION :
                        // A function is always declared in full and its dependencies followed
                        // depth-first.
                        addDeclaration(algebraToFunctionDecl(reference), operator, referringContext, reference.isSqlUpdate());
                        addAlgebraDependencies(operator, reference, visitedAlgebras, allReferencedAlgebras, allPassThroughFunctionDeclPushed);
                    break;
                    case Algebra.TYPE_VARIABLE :
                        if (isAddVarDeclAllowed(sourceId, reference, algebraPrepareContext)) {
                            addDeclaration(algebraToVarDecl(reference), operator, referringContext);
                            addAlgebraDependencies(operator, reference, visitedAlgebras, allReferencedAlgebras, allPassThroughFunctionDeclPushed);
                            if (isPassThrough && ! reference.getAllPassThrough().isEmpty()) {
                                addAllPassThroughFunctionDecl(reference, operator, referringContext, allPassThroughFunctionDeclPushed);
                            }
                            recalculateVariablesFlags.setRecalculateAllVariables();
                        } else {
                            String variable = reference.getName();  // the name of the algebra matches the name of the variable
                            boolean isRowType = operator.getAllExternalVariablesSqlUpdate().contains(variable);
                            VarDecl varDecl = algebraToExternalVarDecl(reference, sourceId.isSql(), isRowType);
                            addDeclaration(varDecl, operator, referringContext);
                            // the full declaration also goes into the XDeclare of this algebra
                            extraXDeclareVariables.add(algebraToVarDecl(reference));
                            recalculateVariablesFlags.setRecalculateAllVariables();
                        }
                    break;
                    default : throw new XQueryException();
                }
            }
            // Copy the external prolog variables declared by the XDeclare of the referenced algebra
            XDeclare xdeclare = XDeclare.findXDeclare(algebra.getRoot());
            if (xdeclare != null) {
                Iterator xdeclareIter = xdeclare.getVariables().values().iterator();
                while (xdeclareIter.hasNext()) {
                    XDeclare.Var var = (XDeclare.Var) xdeclareIter.next();
                    VarDecl varDecl = var.getVarDecl();
                    // Only external prolog variables are copied; declared ones came in through
                    // algebra references above.
                    if (varDecl.isProlog() && varDecl.isExternal()) {
                        // A variable already in scope in the module is not declared again.
                        if (! referringContext.isInScopeVariable(varDecl.getName())) {
                            // A clone is taken because the type may be set on it below.
                            varDecl = (VarDecl) varDecl.cloneExpression();
                            // The external variables of a source are typed, as AlgebraGenerator
                            // declares them, also when the query declares none.
                            if (! varDecl.hasTypeDeclaration()) {
                                varDecl.setTypeDeclaration(ExprUtil.createSequenceType(varDecl.getXQTypeOrNone(), sourceId.isSql()));
                            }
                            referringContext.addVariable(varDecl);
                            // Queued for xdeclare as well, so the rewritten algebra declares it
                            // too.
                            extraXDeclareVariables.add(varDecl);
                            recalculateVariablesFlags.setRecalculateAllVariables();
                        }
                    }
                }
            }
        }

        // Only user-defined functions!
        private void addDeclaration(FunctionDecl decl, XSource operator, com.qualabex.xquery.ModuleStaticContext referringModule, boolean isSqlUpdate) {
            assert decl != null && decl.isUserDefined();
            assert operator != null && operator.hasStaticContext();
            assert referringModule != null;

            // The owner is found by name and parameter count, so overloads with different arity
            // can live in different modules.
            com.qualabex.xquery.ModuleStaticContext owningOriginalModule = globalStaticContext.getModuleOfFunction(decl.getName(), decl.nrOfParameters());
            assert owningOriginalModule != null;
            String owningModuleURI = owningOriginalModule.getModuleURI();
            String owningLocationURI = owningOriginalModule.getLocationURI();

            com.qualabex.xquery.StaticContext operatorStaticContext = operator.getStaticContext();
            com.qualabex.xquery.ModuleStaticContext owningOperatorModule = operatorStaticContext.getModule(owningModuleURI, owningLocationURI);
            if (owningOperatorModule == null) {
                String owningModulePrefix = owningOriginalModule.getModulePrefix();
                owningOperatorModule = new com.qualabex.xquery.ModuleStaticContext(owningModuleURI, owningLocationURI, owningModulePrefix);
                operatorStaticContext.addModule(owningOperatorModule);
            } else {
                owningOperatorModule.getModulePrefix();
            }

            assert owningOperatorModule != null;
            owningOperatorModule.addFunction(decl);
            // An SQL-update function makes the whole source an SQL update; the flag is never
            // cleared here.
            if (isSqlUpdate && ! operator.isSqlUpdate()) {
                // the source becomes an sql-update
                operator.setSqlUpdate(true);
            }
        }

        /**
         * Declares a prolog variable in the source's copy of its owning module, created on demand
         * as for functions.
         */
        private void addDeclaration(VarDecl decl, XSource operator, com.qualabex.xquery.ModuleStaticContext referringModule) {
            assert decl != null && decl.isProlog();
            assert operator != null && operator.hasStaticContext();
            assert referringModule != null;

            com.qualabex.xquery.ModuleStaticContext owningOriginalModule = globalStaticContext.getModuleOfVariable(decl.getName());
            assert owningOriginalModule != null;
            String owningModuleURI = owningOriginalModule.getModuleURI();
            String owningLocationURI = owningOriginalModule.getLocationURI();

            com.qualabex.xquery.StaticContext operatorStaticContext = operator.getStaticContext();
            com.qualabex.xquery.ModuleStaticContext owningOperatorModule = operatorStaticContext.getModule(owningModuleURI, owningLocationURI);
            if (owningOperatorModule == null) {
                String owningModulePrefix = owningOriginalModule.getModulePrefix();
                owningOperatorModule = new com.qualabex.xquery.ModuleStaticContext(owningModuleURI, owningLocationURI, owningModulePrefix);
                operatorStaticContext.addModule(owningOperatorModule);
            } else {
                owningOperatorModule.getModulePrefix();
            }

            assert owningOperatorModule != null;
            // Removing the name from the main module first keeps one declaration per variable,
            // e.g. an external one added earlier is replaced by this one.
            operator.getMainModule().removeVariable(decl.getName());  // duplicate
            owningOperatorModule.addVariable(decl);
        }

        /**
         * Pushes one pass-through function, a clone, together with the external prolog variables
         * recorded for it, without following its callees.
         */
        private void addPassThroughFunctionDecl(FunctionDecl functionDecl, XSource operator, com.qualabex.xquery.ModuleStaticContext module) throws XQueryException {
            assert functionDecl != null;
            assert functionDecl.isPassThrough();  // in the algorithm below we assume this
            assert operator != null;
            assert module != null;

            // Declare a clone of the pass-through function
            addDeclaration((FunctionDecl) functionDecl.cloneExpression(), operator, module, false);
            // Add declarations for any external variables
            PassThroughInfo passThroughInfo = (PassThroughInfo) ((PrepareContextImpl) algebraPrepareContext).getAllPassThroughFunctionDecl().get(functionDecl);
            Set allPrologVarDecl = passThroughInfo.getAllPrologVarDecl();
            Iterator it = allPrologVarDecl.iterator();
            while (it.hasNext()) {
                VarDecl varDecl = (VarDecl) it.next();
                assert varDecl != null;
                assert varDecl.isProlog() && varDecl.isExternal();
                addDeclaration(varDecl, operator, module);
                // These variables are queued for xdeclare too and mark the source's variables for
                // recalculation.
                extraXDeclareVariables.add(varDecl);
                recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }

        // Adds the pass-through function declaration and all pass-through functions it calls, each only once
        private void addPassThroughFunctionDecl(FunctionDecl functionDecl, XSource operator, com.qualabex.xquery.ModuleStaticContext module, Set allPassThroughFunctionDeclAdded) throws XQueryException {
            assert functionDecl != null;
            assert functionDecl.isPassThrough();  // in the algorithm below we assume this
            assert operator != null;
            assert module != null;
            assert allPassThroughFunctionDeclAdded != null;
            assert ! allPassThroughFunctionDeclAdded.contains(functionDecl);

            // Marked before pushing so a call chain that returns to this function does not push it
            // again.
            allPassThroughFunctionDeclAdded.add(functionDecl);

            // Closure of pass-through function declarations: any function called by this function declaration needs
            // to have its function (and variable) declarations included as well
            addPassThroughFunctionDecl(functionDecl, operator, module);
            // The further pass-through functions are supplied by ExprUtil; each is pushed by the
            // non-recursive overload, once, and marked in the shared set.
            Set allPassThrough = ExprUtil.getAllPassThroughFunctionDecl(functionDecl, algebraPrepareContext);  // Set of FunctionDecl.isPassThrough
            Iterator it = allPassThrough.iterator();
            while (it.hasNext()) {
                FunctionDecl nextFunctionDecl = (FunctionDecl) it.next();
                assert nextFunctionDecl.isPassThrough();
                if (! allPassThroughFunctionDeclAdded.contains(nextFunctionDecl)) {
                    allPassThroughFunctionDeclAdded.add(nextFunctionDecl);
                    addPassThroughFunctionDecl(nextFunctionDecl, operator, module);
                }
            }
        }

        /**
         * Pushes every pass-through function a variable algebra uses, sharing the set so functions
         * already pushed for this source are skipped by the callee's precondition check.
         */
        private void addAllPassThroughFunctionDecl(Algebra algebra, XSource operator, com.qualabex.xquery.ModuleStaticContext module, Set allPassThroughFunctionDeclPushed) throws XQueryException {
            assert algebra != null && algebra.getType() == Algebra.TYPE_VARIABLE;
            assert ! algebra.getAllPassThrough().isEmpty();
            assert operator != null;
            assert module != null;
            assert allPassThroughFunctionDeclPushed != null;

            Set allPassThrough = algebra.getAllPassThrough();  // Set of FunctionDecl.isPassThrough()
            Iterator it = allPassThrough.iterator();
            while (it.hasNext()) {
                FunctionDecl functionDecl = (FunctionDecl) it.next();
                addPassThroughFunctionDecl(functionDecl, operator, module, allPassThroughFunctionDeclPushed);
            }
        }

        /**
         * Rebuilds the function declaration from cloned name, parameters and result type, with the
         * algebra's current body instead of the original one.
         */
        private FunctionDecl algebraToFunctionDecl(Algebra algebra) throws XQueryException {
            assert algebra != null && algebra.getType() == Algebra.TYPE_FUNCTION;
            FunctionDecl origDecl = (FunctionDecl) algebra.getOriginalExpression();
            assert origDecl != null;
            QName declName = origDecl.getName().cloneQName();
            ExpressionList declParameters = origDecl.getParameters().cloneExpressionList();
            SequenceType resultType = origDecl.hasResultType() ? (SequenceType) origDecl.getResultType().cloneExpression() : null;
            Expression declBody = AlgebraUtil.getAlgebraBody(algebraPrepareContext, algebra.getName());
            FunctionDecl decl = new FunctionDecl(declName, declParameters, resultType, declBody);
            decl.setXQType(origDecl.getXQType());
            // The updating flag follows the algebra's SQL-update flag, not the original
            // declaration.
            decl.setUpdatingFunction(algebra.isSqlUpdate());
            return decl;
        }

        /**
         * Rebuilds a non-external prolog variable declaration from its cloned name and type and
         * the algebra's current body.
         */
        private VarDecl algebraToVarDecl(Algebra algebra) throws XQueryException {
            assert algebra != null && algebra.getType() == Algebra.TYPE_VARIABLE;
            VarDecl origDecl = (VarDecl) algebra.getOriginalExpression();
            assert origDecl != null && origDecl.isProlog() && ! origDecl.isExternal();
            QName declName = origDecl.getName().cloneQName();
            SequenceType declType = origDecl.hasTypeDeclaration() ? (SequenceType) origDecl.getTypeDeclaration().cloneExpression() : null;
            Expression declBody = AlgebraUtil.getAlgebraBody(algebraPrepareContext, algebra.getName());
            VarDecl decl = new VarDecl(VarDecl.PROLOG, declName, declType, declBody);
            decl.setXQType(origDecl.getXQType());
            return decl;
        }

        // Creates the external declaration of the variable for a source that does not receive its full declaration
        private VarDecl algebraToExternalVarDecl(Algebra algebra, boolean isSql, boolean isRowType) throws XQueryException {
            assert algebra != null && algebra.getType() == Algebra.TYPE_VARIABLE;
            VarDecl origDecl = (VarDecl) algebra.getOriginalExpression();
            assert origDecl != null && origDecl.isProlog() && ! origDecl.isExternal();
            // Conversion to an external declaration is done by ExprUtil, given the SQL and
            // row-type choices.
            VarDecl decl = ExprUtil.createXSourceVarDeclFromXDeclareVarDecl(origDecl, isSql, isRowType);
            return decl;
        }

        /**
         * Allows a full variable declaration in a source only if the source supports the algebra,
         * is not a stream, and re-evaluating the variable there is harmless.
         */
        private static boolean isAddVarDeclAllowed(SourceId sourceId, Algebra algebra, AlgebraPrepareContext algebraPrepareContext) throws XQueryException {
            assert sourceId != null;
            assert algebra != null && algebra.getType() == Algebra.TYPE_VARIABLE;
            assert algebraPrepareContext != null;

            boolean isAddVarDeclAllowed = false;
            // E.g. a scope-sensitive variable called twice is refused, while one called once and
            // supported by a non-stream source is allowed.
            if ((! algebra.isScopeSensitive() || algebra.isCalledOnce())
                    && ! sourceId.isStream() && SourceId.supports(sourceId, algebra))
            {
                isAddVarDeclAllowed = true;
            }
            return isAddVarDeclAllowed;
        }

    }

}

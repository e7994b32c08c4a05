/*
 * Normalizes a whole query: the public entry normalizes the query body, and the private recursive
 * normalize first normalizes every declaration the given expression directly references,
 * depth-first, and then the expression itself, all with one shared NormalizeVisitor. Function
 * declarations judged pass-through are collected in a shared map and returned unnormalized. After
 * the body is done, the map is stored in the prepare context, declarations not referenced by the
 * new body are removed from every module, and ensureFLWOR runs on each remaining referenced
 * declaration and finally on the body.
 */
package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.algebra.AlgebraPrepareContext;
import com.qualabex.xquery.mediator.algebra.ExprGetAllReferencedDecl;
import com.qualabex.xquery.mediator.algebra.ExprIsPassThrough;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements the normalization for the whole query.  Normalization
 * takes places on all function and global variable declarations that are
 * referenced in the query and the query body.
 */
public class Normalize {
    private static Logger logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;
    /**
     * Platform line separator, used to put the printed expression on its own line in each log
     * message.
     */
    private static String eol = System.getProperty("line.separator");

    public static Expression normalize (AlgebraPrepareContext context, Expression queryBody)
        throws XQueryException
    {
        assert(context != null);
        assert(context.getStaticContext() != null);
        // The pass-through map must still be empty on entry, because this call is what fills it
        // and stores it in the context.
        assert(((PrepareContextImpl)context).getAllPassThroughFunctionDecl().isEmpty());
        assert(queryBody != null);
        assert(queryBody.getParent() != null);
        assert(queryBody.getParent().getExpressionKind() == Expression.MAIN_MODULE);

        // A single visitor is reused for the body and every declaration it reaches, so any state
        // it keeps spans the whole query.
        NormalizeVisitor normalizer = new NormalizeVisitor();

        // Inlining is only switched on when the context asks for it; otherwise the visitor keeps
        // its own default.
        boolean inlining = ((PrepareContextImpl)context).getInlineFunctions();
        if(inlining) {
            normalizer.setInlining(inlining);
        }

        // Keys are the FunctionDecl objects found to be pass-through; the recursive normalize
        // fills it through ExprIsPassThrough.
        Map passThrough = new HashMap();

        // call normalize on the query body
        Expression newQueryBody = normalize(context, normalizer, queryBody, queryBody, new ArrayList(), passThrough);
            // References are gathered from the normalized body, not the original one, so the
            // removal below works on what the rewritten query actually uses.
            List allReferencedDeclarations = ExprGetAllReferencedDecl.getAllReferencedDecl(newQueryBody);
            ((PrepareContextImpl)context).setAllPassThroughFunctionDecl(passThrough);
            log(passThrough);

            StaticContext staticContext = context.getStaticContext();
            // This must run before the ensureFLWOR loop; unreferenced non-external prolog
            // variables and unreferenced user-defined functions are dropped from their modules.
            removeAllUnreferencedDecl(staticContext, allReferencedDeclarations);
            for (Object o : allReferencedDeclarations) {
                Expression expr = (Expression)o;
                normalizer.ensureFLWOR(expr);

                log(expr);
            }

            // Only the body's ensureFLWOR result replaces the value returned to the caller.
            newQueryBody = normalizer.ensureFLWOR(newQueryBody);
            log(newQueryBody);
        return newQueryBody;
   }

    // normalize starting from an arbitrary expression,
    // i.e. either a function declaration or a variable
    // declaration or the main query body.
    private static Expression normalize (
        AlgebraPrepareContext context,
        NormalizeVisitor normalizer,
        Expression expr,
        Expression queryBody,
        List allNormalizedExpressions,
        Map allPassThroughFunctionDecl)
    throws XQueryException
    {
        assert(context.getStaticContext() != null);
        assert(normalizer != null);
        assert(expr != null);
        assert(queryBody != null);
        assert(queryBody.getParent() != null);
        assert(queryBody.getParent().getExpressionKind() == Expression.MAIN_MODULE);
        // Only a prolog variable declaration, a function declaration or the main body itself may
        // be normalized here.
        assert((expr.getExpressionKind() == Expression.VAR_DECL && expr != queryBody) ||
               expr.getExpressionKind() == Expression.FUNCTION_DECL && expr != queryBody ||
               expr == queryBody);
        assert(allNormalizedExpressions != null);
        // Each expression is normalized at most once; the list below is the record of what has
        // been visited.
        assert(! allNormalizedExpressions.contains(expr));
        assert(allPassThroughFunctionDecl != null);
        assert(!allPassThroughFunctionDecl.containsKey(expr));

        // Marking the expression before recursing is what ends cycles: for f calling g calling f,
        // normalize(f) adds f, recurses into g, and g's reference to f is skipped because f is
        // already in the list.
        boolean added = allNormalizedExpressions.add(expr);
        assert(added);

        // Only direct references are listed; deeper ones are reached by the recursion, so
        // dependencies are normalized before the expression that uses them.
        List allReferencedDecl = ExprGetAllReferencedDecl.getAllDirectlyReferencedDecl(expr);
        for (Object o : allReferencedDecl) {
            Expression referenced = (Expression)o;
            if (!allNormalizedExpressions.contains(referenced)) {
                // The referenced expression wasn't already normalized, so normalize it.
                normalize(context,
                          normalizer,
                          referenced,
                          queryBody,
                          allNormalizedExpressions,
                          allPassThroughFunctionDecl);
            }
        }

        // parentExpr stays null for declarations that live in a library module, since only
        // main-module declarations take the query body as their parent.
        ModuleStaticContext mctx = null;
        Expression parentExpr = null;

        StaticContext staticContext = context.getStaticContext();
        TypeVisitor typeVisitor = context.getTypeVisitor();
        boolean isPassThrough = false;

        switch(expr.getExpressionKind()) {
        case Expression.VAR_DECL:
            VarDecl varDecl = (VarDecl)expr;
            assert(varDecl.isProlog() && !varDecl.isExternal());

            mctx = staticContext.getModuleOfVariable(varDecl.getName());
            // A null module URI identifies the main module.
            if (mctx.getModuleURI() == null) {
                // if the declaration is in the main module
                // the parent of all expressions in the declaration is the query body
                parentExpr = queryBody;
            }
            break;
        case Expression.FUNCTION_DECL:
            FunctionDecl decl = (FunctionDecl)expr;
            assert(decl.isUserDefined());
            mctx = staticContext.getModuleOfFunction(decl.getName(), decl.nrOfParameters());

            if (mctx.getModuleURI() == null) {
                // if the declaration is in the main module
                // the parent of all expressions in the declaration is the query body
                parentExpr = queryBody;
            }

            // The pass-through test only runs when rewrite rules are enabled and the function is
            // not an SQL adaptor extension, not external and not updating.
            if ((! ((PrepareContextImpl)context).getNoRewriteRules()) && (decl.isUserDefined() && ! decl.isSQLAdaptorExtension() && ! decl.isExternal()) && !decl.isUpdatingFunction()) {
                isPassThrough = ExprIsPassThrough.isPassThrough(decl, allPassThroughFunctionDecl, context);
                // A true answer guarantees the declaration was also registered in the map.
                assert (isPassThrough && allPassThroughFunctionDecl.containsKey(decl)) || (! isPassThrough);

                if (isPassThrough) {
                    decl.setPassThrough(true);
                }
            }
            break;

        default:
            // Anything that is neither a variable nor a function declaration must be the body,
            // which belongs to the main module.
            assert(expr == queryBody);
            mctx = staticContext.getMainModule();
            parentExpr = queryBody;
        }

        assert(mctx != null);

        // a pass through function is returned as is, without normalization
        if (isPassThrough) {
            return expr;
        }

        // Detach the expression to be normalized from its old parent.
        expr.setParent(null);
        // The pass-through key set is handed to the visitor so it can tell which called functions
        // were left as they are.
        return normalizer.normalize(mctx, typeVisitor, parentExpr, expr, allPassThroughFunctionDecl.keySet());
    }

    /**
     * Two passes over all modules: prolog variables are removed through the iterator, with
     * external ones always kept even when unreferenced; user-defined functions are removed by name
     * and arity, with no exception for external ones.
     */
    private static void removeAllUnreferencedDecl(StaticContext staticContext, List allReferencedDeclarations) {

        assert(staticContext != null);
        assert(allReferencedDeclarations != null);

        Iterator moduleIter = null;
        Iterator declIter = null;
        moduleIter = staticContext.getModules();
        while(moduleIter.hasNext()){
                ModuleStaticContext msc = (ModuleStaticContext)moduleIter.next();
                declIter = msc.getPrologVariables();
                while(declIter.hasNext()){
                        VarDecl varDecl = (VarDecl)declIter.next();
                        assert(varDecl.isProlog());
                        // An external variable is never removed here, whether or not it is
                        // referenced.
                        if(!varDecl.isExternal() && !allReferencedDeclarations.contains(varDecl))
                                declIter.remove();
                }
        }

        moduleIter = staticContext.getModules();
        while(moduleIter.hasNext()){
                ModuleStaticContext msc = (ModuleStaticContext)moduleIter.next();
                declIter = msc.getUserDefinedFunctions();
                while(declIter.hasNext()){
                        FunctionDecl funcDecl = (FunctionDecl)declIter.next();
                        if(!allReferencedDeclarations.contains(funcDecl))
                                msc.removeUserDefinedFunction(funcDecl.getName(), funcDecl.nrOfParameters());
                }
        }
    }

    /**
     * Builds a label naming the function or variable by its current and original name, or the main
     * body, and logs it together with the printed expression; nothing is built unless the logger
     * is enabled.
     */
    private static void log(Expression expr) {

        assert(expr != null);

        if(logger.isLoggable()) {
            String objectType = null;
            switch(expr.getExpressionKind()) {
                case Expression.FUNCTION_DECL:
                    FunctionDecl funcDecl = (FunctionDecl)expr;
                    objectType = "function declaration " + funcDecl.getName().toString() + " (original name " + funcDecl.getOriginalName().toString() +")";
                    break;
                case Expression.VAR_DECL:
                    VarDecl varDecl = (VarDecl)expr;
                    objectType = "global variable " + varDecl.getName().toString() + " (original name " + varDecl.getOriginalName().toString() +")";
                    break;
                default:
                    objectType = "main query body";
            }
            logger.log("Normalized expression of " + objectType + eol + expr.toString(false, true, true));
        }
    }

    /**
     * Logs one line per pass-through function, and only when logging is enabled and at least one
     * function was found.
     */
    private static void log(Map passThroughFunctionDecl) {

        assert(passThroughFunctionDecl != null);

        if(logger.isLoggable() && !passThroughFunctionDecl.isEmpty()) {
            Iterator declIter = passThroughFunctionDecl.keySet().iterator();
            while (declIter.hasNext()) {
                FunctionDecl funcDecl = (FunctionDecl)declIter.next();
                logger.log("Passthrough user defined function -> " + funcDecl.toString());
            }
        }
    }
}

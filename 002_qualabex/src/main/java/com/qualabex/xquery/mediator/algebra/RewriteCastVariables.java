/*
 * Inserts cast steps into an algebra tree so that variables whose static type is a union or an
 * untyped atomic type are read through a freshly named variable bound to a cast of them. rewrite
 * runs up to two visitors. The first handles trees with SQL adapter extensions or SQL updates: it
 * casts function-call arguments to their declared atomic parameter types and holds the new XLet
 * operators until the enclosing XLet or XRename joins them in. The second handles non-builtin
 * sources with selects: it casts string-like union operands of comparisons to xs:string and joins
 * the XLets next to the XLet or XSelect that owns the comparison. Both rely on castVariable, which
 * renames the original VarName in place.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.TypingUtils;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * Rewrite rule whose only input is the algebra passed to rewrite; the two nested visitors do the
 * tree changes and report whether anything changed.
 */
public class RewriteCastVariables extends RewriteRule {
    
    
    public RewriteCastVariables() {
    }
    
    
    /**
     * Inserts casting XLet operators for variables whose type does not
     * match the type required by their consumer.
     */
    @Override
    public void rewrite(
            Algebra algebra,
            int algorithm)
    throws
            XQueryException {
        // The visitors and castVariable need the root, the prepare context and its variable name
        // generator; only algorithm 0 is accepted.
        assert(algebra != null);
        assert(algebra.getRoot() != null);
        assert(algebra.getAlgebraPrepareContext() != null);
        assert(algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
        assert(algebra.getAlgebraPrepareContext().getStaticContext() != null);
        assert(algebra.getAlgebraPrepareContext().getTypeVisitor() != null);
        assert(algorithm == 0);
        
        // initialise
        isChanged = false;
        // Quantifiers are not recalculated by this rule; the visitors instead set variable
        // recalculation flags on the nodes they change.
        isCalculateQuantifiersNeeded = false;
        
        // Each flag records whether one visitor changed the tree, and together they decide whether
        // statistics must be updated.
        boolean isChangedByVariables = false;
        boolean isChangedByExpressions = false;
        
        // rewrite to-be-castable variables
        if (algebra.getNrOfSqlAdapterExtension() > 0
                || algebra.getNrOfSqlUpdate() > 0) {
            // Runs only when the tree counts at least one SQL adapter extension or SQL update,
            // because those XFunction kinds are the only ones this visitor rewrites.
            RewriteCastVariablesVisitor visitor = new RewriteCastVariablesVisitor();
            isChangedByVariables = visitor.rewrite(algebra);
        }
        
        // rewrite comparisons with different (untyped) types of operands 
        if (algebra.getSourceId() != SourceId.SOURCEID_BUILTIN_XQUERY
                && algebra.getNrOfSelects() > 0) {
            // Runs only for sources other than the built-in XQuery source, and only when the tree
            // counts at least one select.
            RewriteCastExpressionVisitor visitor = new RewriteCastExpressionVisitor();
            isChangedByExpressions = visitor.rewrite(algebra);
        }
        
        // statistics
        isUpdateStatisticsNeeded = (isChangedByVariables || isChangedByExpressions);
    }
    
    
    /**
     * Casts variable arguments of SQL update and SQL adapter extension calls, then lets the next
     * XLet or XRename above the call add the casting XLets through an XDJoin substitution.
     */
    private static class RewriteCastVariablesVisitor extends AlgebraPreOrderSubstituteVisitor {
        
        private Algebra algebra;
        /**
         * Pending XLets created by castVariables while visiting an XFunction; the next visited
         * XLet or XRename parent consumes and clears them.
         */
        private ArrayList allXLet;
        private boolean isChanged;
        
        
        // constructors
        
        private RewriteCastVariablesVisitor() {
        }
        
        
        /**
         * Walks the whole tree from the root and returns true if at least one function argument
         * was cast.
         */
        private boolean rewrite(Algebra algebra) throws XQueryException {
            assert(algebra != null);
            assert(algebra.getRoot() != null);
            assert(algebra.getAlgebraPrepareContext() != null);
            assert(algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
            assert(algebra.getNrOfSqlAdapterExtension() > 0
                    || algebra.getNrOfSqlUpdate() > 0);
            
            // initialise
            this.algebra = algebra;
            this.allXLet = new ArrayList();
            this.isChanged = false;
            
            // rewrite to-be-castable variables
            XOperator root = this.algebra.getRoot();
            root.accept(this);
            
            // Every pending XLet must have been consumed by an XLet or XRename above its function;
            // anything left here would have been silently dropped.
            assert(allXLet.isEmpty());
            return isChanged;
        }
        
        
        // visit XFunction
        
        @Override
        public void visit(XFunction operator) throws XQueryException {
            // first rewrite children
            super.visit(operator);
            
            // Only SQL updates and SQL adapter extensions are rewritten; the expression is assumed
            // to be a FunctionCall.
            if (operator.isSqlUpdate()
                    || operator.isSqlAdapterExtension()) {
                Expression expression = operator.getExpression();
                // rewrite variables in arguments
                if (castVariables((FunctionCall) expression)) {
                    // castVariables changed VarName objects inside the same expression, so it is
                    // set back and the operator's variables are recomputed to reflect the renamed
                    // arguments.
                    operator.setExpression(expression);
                    operator.calculateVariables();
                    isChanged = true;
                    // External variables change, because the call now reads the new cast variables
                    // instead of the old ones.
                    recalculateVariablesFlags.setRecalculateAllExternalVariables();
                }
            }
        }
        
        
        // visit XLet
        
        @Override
        public void visit(XLet operator) throws XQueryException {
            // first rewrite children
            super.visit(operator);
            
            // append XLet branch with casting XDJoin
            if (!allXLet.isEmpty()) {
                // assert linear structure: do not support changing "let statement order"
                assert(operator.getChild().getOperatorKind() == XOperator.XFUNCTION);
                // join all operators
                XOperator joinAllXLet = joinAllXLet();
                // trigger substitution
                substitute = AlgebraUtil.createXDJoinVarQfyCal(joinAllXLet, operator, algebra);
                // The substitute places the joined cast XLets before this XLet in an XDJoin, so
                // the cast variables are bound where the function reads them; new bindings make
                // declared variables need recalculation.
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
            }
        }
        
        
        // visit XRename
        
        @Override
        public void visit(XRename operator) throws XQueryException {
            // first rewrite children
            super.visit(operator);
            
            // append XRename branch with casting XDJoin
            if (!allXLet.isEmpty()) {
                // Same handling as for XLet: the casts built for the XFunction child are joined in
                // front of this XRename.
                assert(operator.getChild().getOperatorKind() == XOperator.XFUNCTION);
                // join all operators
                XOperator joinAllXLet = joinAllXLet();
                // trigger substitution
                substitute = AlgebraUtil.createXDJoinVarQfyCal(joinAllXLet, operator, algebra);
                recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
            }
        }
        
        
        /**
         * For each argument i, the declared parameter type at index i must be atomic but not
         * xdt:untypedAtomic, the argument must be a plain variable reference, and its reduced type
         * must be a union or xdt:anyAtomicType; then the argument is cast to the parameter type.
         * Returns true if any argument was cast.
         */
        private boolean castVariables(FunctionCall expression) throws XQueryException {
            assert(expression != null);
            
            boolean isChanged = false;
            FunctionDecl functionDecl = ExprUtil.getFunctionDecl(expression);
            
            if (expression.hasArguments()) {
                // Assumes the declaration has at least as many parameters as the call has
                // arguments, since parameter i is read for each argument i.
                for (int i = 0; i < expression.getArguments().size(); i++) {
                    // check whether argument needs to be casted
                    XQType type = functionDecl.getParameters().get(i).getXQTypeOrNone();
                    if (type.isAtomicType()
                            && !type.isXdtUntypedAtomic()) {
                        // get argument
                        Expression argument = expression.getArguments().get(i);
                        if (argument.getExpressionKind() == Expression.VAR_NAME) {
                            XQType typeUntyped = argument.getXQType();
                            // Reduction is applied only for this check; the quantifier below is
                            // taken from the unreduced argument type.
                            XQType typeReduced = ExprUtil.reduce(typeUntyped);
                            // check whether argument is union or untyped
                            if (   typeReduced.isUnion()
                                    || typeReduced.getBuiltInAtomicTypeId() == BuiltInType.XDT_ANYATOMICTYPE) {
                                VarName varName = (VarName) argument;
                                // calculate occurrence
                                int quantifier = TypingUtils.calculateMaxMinQuantifier(
                                        type.quantifier(), typeUntyped.quantifier());
                                // calculate type and cast
                                XQType newType = (XQType) type.clone();
                                // The cast target is a clone of the parameter type whose
                                // occurrence is combined from the parameter and argument
                                // quantifiers by calculateMaxMinQuantifier.
                                newType.setOccurrence(quantifier);
                                // castVariable renames this VarName in place, so the FunctionCall
                                // now refers to the new variable without replacing the argument
                                // object.
                                XLet xlet = castVariable(varName, newType, algebra);
                                allXLet.add(xlet);
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            return isChanged;
        }
        
        
        /**
         * Combines all pending XLets into one operator and clears the list, so the next XLet or
         * XRename does not join them again.
         */
        private XOperator joinAllXLet() throws XQueryException {
            assert(!allXLet.isEmpty());
            
            XOperator joinAllXLet = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet, this.algebra);
            allXLet.clear();
            
            return joinAllXLet;
        }
    }
    
    
    /**
     * Casts variable operands of comparisons in XEvaluate children of XLet operators and in
     * XSelect predicates, joining the new XLets into the tree with an XJoin.
     */
    private static class RewriteCastExpressionVisitor extends AlgebraPreOrderSubstituteVisitor {
        
        private Algebra algebra;
        private boolean isChanged;
        
        
        // constructors
        
        private RewriteCastExpressionVisitor() {
        }
        
        
        /**
         * isChanged is not reset here; it starts false because each call to the outer rewrite
         * creates a new visitor.
         */
        private boolean rewrite(Algebra algebra) throws XQueryException {
            assert(algebra != null);
            assert(algebra.getRoot() != null);
            assert(algebra.getAlgebraPrepareContext() != null);
            assert(algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
            
            // initialise
            this.algebra = algebra;
            
            // rewrite to-be-castable variables
            XOperator root = algebra.getRoot();
            root.accept(this);
            
            return this.isChanged;
        }
        
        
        // visit XLet
        
        @Override
        public void visit(XLet operator) throws XQueryException {
            // first rewrite children
            super.visit(operator);
            
            // append XLet with XJoin
            XOperator child = operator.getChild();
            // Only an XEvaluate child is inspected; other children of an XLet are left untouched.
            if (child.getOperatorKind() == XOperator.XEVALUATE) {
                XEvaluate xevaluate = (XEvaluate) child;
                Expression expression = xevaluate.getExpression();
                ArrayList allXLet = cast(expression);
                
                if (!allXLet.isEmpty()) {
                    // join all operators when appending tree
                    XOperator joinAllXLet = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet, algebra);
                    // trigger XEvaluate
                    xevaluate.setExpression(expression);
                    // Operands were renamed in place inside the evaluated expression, so both the
                    // XEvaluate and the XLet recompute their variables before the join is built.
                    xevaluate.calculateVariables();
                    operator.calculateVariables();
                    // trigger substitution
                    XJoinOperator xjoinOperator = AlgebraUtil.createXJoinOperatorVarQfyCal(
                            joinAllXLet, operator, algebra);
                    // The XLet is replaced by an XJoin of the joined cast XLets and the XLet
                    // itself, so the casts sit next to the expression that reads them.
                    this.substitute = xjoinOperator;
                    this.isChanged = true;
                    this.recalculateVariablesFlags.setRecalculateAllVariables();
                }
            }
        }
        
        
        // visit XSelect
        
        @Override
        public void visit(XSelect operator) throws XQueryException {
            // first rewrite children
            super.visit(operator);
            
            // append XSelect with XJoin
            Expression expression = operator.getExpression();
            // Casts inside the select predicate rename its operands, so the cast XLets must be
            // joined below the select to bind the new names.
            ArrayList allXLet = cast(expression);
            
            if (!allXLet.isEmpty()) {
                // join all operators when appending tree
                XOperator joinAllXLet = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet, this.algebra);
                // join with child
                XJoinOperator xjoinOperator = AlgebraUtil.createXJoinOperatorVarQfyCal(
                        operator.getChild(), joinAllXLet, this.algebra);
                // trigger XSelect
                operator.setExpression(expression);
                // The select now reads from an XJoin of its old child and the cast XLets, which
                // provides both the original and the cast variables.
                operator.setChild(xjoinOperator);
                operator.calculateVariables();
                this.isChanged = true;
                this.recalculateVariablesFlags.setRecalculateAllVariables();
            }
        }
        
        
        /**
         * A new ExprCastVisitor per expression keeps each returned XLet list limited to that
         * expression.
         */
        private ArrayList cast(Expression expression) throws XQueryException {
            assert(expression != null);
            
            ExprCastVisitor visitor = new ExprCastVisitor();
            
            return visitor.cast(expression, this.algebra);
        }
    }
    
    
    /**
     * Walks an expression, casts variable operands of value and general comparisons in place, and
     * returns the XLets that bind the cast variables.
     */
    private static class ExprCastVisitor extends ExprAllVisitor {
        
        private Algebra algebra;
        private ArrayList allXLet;
        
        
        // constructors
        
        private ExprCastVisitor() {
        }
        
        
        private ArrayList cast(Expression expression, Algebra algebra) throws XQueryException {
            assert(expression != null);
            assert(algebra != null);
            
            this.algebra = algebra;
            this.allXLet = new ArrayList();
            
            expression.accept(this);
            
            return allXLet;
        }
        
        
        // visit ComparisonExpr
        
        @Override
        public void visit(ComparisonExpr expression) throws XQueryException {
            // cast variables in comparison expression
            if (expression.isValueComparison()
                    || expression.isGeneralComparison()) {
                // The left operand is checked against the right operand's type; that type only
                // matters for its occurrence in general comparisons.
                if (expression.getLeftHandSide().getExpressionKind() == Expression.VAR_NAME) {
                    VarName varName = (VarName) expression.getLeftHandSide();
                    XQType type = expression.getRightHandSide().getXQType();
                    expression.setLeftHandSide(cast(varName, type, expression.isValueComparison()));
                }
                if (expression.getRightHandSide().getExpressionKind() == Expression.VAR_NAME) {
                    VarName varName = (VarName) expression.getRightHandSide();
                    // The left side is read after it may have been renamed in place, so its type
                    // may already be xs:string.
                    XQType type = expression.getLeftHandSide().getXQType();
                    expression.setRightHandSide(cast(varName, type, expression.isValueComparison()));
                }
            }
        }
        
        
        /**
         * Returns the same VarName, renamed to a new xs:string variable when a cast is made.
         * Example: a variable of type union of xs:string and xdt:untypedAtomic in a value
         * comparison passes the string-like check, reduces to something other than xs:string, and
         * is cast; in a general comparison it is cast only if both occurrences are Quantifier.ONE.
         */
        private VarName cast(VarName varName, XQType xqtype, boolean isValueComparison)
        throws
                XQueryException {
            assert(varName != null);
            assert(xqtype != null);
            
            XQType xqtypeVarName = varName.getXQType();
            
            // cast variables whose atomic union type consists only of string-like types
            if (xqtypeVarName.isAtomicType()
                    && xqtypeVarName.isUnion()) {
                // Accepts only xs:string and xdt:untypedAtomic member types, so a union mixing in
                // any other type is not cast.
                XQType.BooleanFunction f = new XQType.BooleanFunction() {
                    @Override
                    public boolean f(XQType type) {
                        if (type.isXsString()) {
                            return true;
                        }
                        // xdt:untypedAtomic is cast as well
                        else if (type.isXdtUntypedAtomic()) {
                            return true;
                        }
                        // in all other cases, no string comparison, no cast
                        else {
                            return false;
                        }
                    }
                };
                if (xqtypeVarName.forEachR(f)) {
                    XQType reduceType = ExprUtil.reduce(xqtypeVarName);
                    // value comparisons always cast; general comparisons only if both occurrences are 0
                    if (!reduceType.isXsString() && (isValueComparison || (xqtypeVarName.getOccurrence() == Quantifier.ONE && xqtype.getOccurrence() == Quantifier.ONE))) {
                        // cast to xs:string
                        XLet xlet = castVariable(varName, XQType.createXsString(), algebra);
                        // The XLet is collected here; the calling XLet or XSelect visit joins it
                        // into the tree.
                        allXLet.add(xlet);
                    }
                }
            }
            
            return varName;
        }
    }
    
    
    /**
     * Binds a fresh variable to a cast of a clone of varName, then renames varName itself to that
     * fresh variable with the target type and a new LET declaration. The clone is made first so
     * the cast still reads the old variable after the rename. The returned XLet must be joined
     * into the tree by the caller, or the new name stays unbound.
     */
    private static XLet castVariable(
            VarName varName,
            XQType xqtype,
            Algebra algebra)
    throws
            XQueryException {
        assert(varName != null);
        assert(xqtype != null);
        assert(xqtype.isAtomic());
        assert(!xqtype.isUnion());
        assert(algebra != null);
        assert(algebra.getAlgebraPrepareContext() != null);
        assert(algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null);
        
        // clone variable to be casted
        VarName newVarName = (VarName) varName.cloneExpression();
        // create cast expression
        CastExpr castExpr = ExprUtil.createCastExpr(newVarName, xqtype.toSequenceType());
        // The cast carries the target type, which the new declaration below copies.
        castExpr.setXQType(xqtype);
        
        // get variable name
        VarNameGenerator varNameGenerator
                = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
        // The generator supplies a variable name; the same string is used for the XLet, the
        // renamed reference and the declaration.
        String newVariable = varNameGenerator.newVarName();
        // create XLet
        XLet xlet = AlgebraUtil.createXLetXEvaluateVarQfyCal(
                newVariable, castExpr, varNameGenerator, algebra);
        // rewrite variable to newly bounded variable
        QName qname = new QName(newVariable);
        // The rename happens in place, so every expression holding this VarName object now reads
        // the cast variable.
        varName.setName(qname);
        varName.setXQType(xqtype);
        
        // assign declaration
        VarDecl newVarDecl = new VarDecl(VarDecl.LET, new QName(newVariable), castExpr);
        newVarDecl.setXQType(castExpr.getXQType());
        // The reference points to a declaration bound to the cast expression, so its type and
        // origin stay consistent after the rename.
        varName.setVariableDeclaration(newVarDecl);
        
        return xlet;
    }
}

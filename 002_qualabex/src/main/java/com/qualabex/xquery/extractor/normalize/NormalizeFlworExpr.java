package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AbortException;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.algebra.XMLQuery;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.extractor.metadata.TableCollectionMetaData;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Rule set of FLWORExpr Normalization.
 */
public class NormalizeFlworExpr extends SubstituteVisitor {

    /**
     * normalizeVisitor.
     */
    private NormalizeVisitor normalizeVisitor = null;

    /**
     * original FLWOR.
     */
    private FLWORExpr currFlwor = null;

    /**
     * variables.
     */
    private ExpressionList variables = null;

    /**
     * predicate (WHERE clause).
     */
    private Expression predicate = null;

    /**
     * order by clause.
     */
    private OrderByClause orderBy = null;

    /**
     * return clause.
     */
    private Expression retClause = null;

    /**
     * Per-call map from a variable's local name to its FLWORVarInfo. initVarInfo rebuilds it and
     * reset() drops it, so it only matches the variables list right after initVarInfo has run.
     */
    private HashMap fviSet = null;

    /**
     * Try normalization for vars.
     */
    private boolean tryNormalizationForVars = false;

    /**
     * retry variable normalization.
     */
    private boolean retryVarNormalization = false;

    /**
     * inlined.
     */
    private boolean inlined = false;

    /**
     * normalized.
     */
    private boolean normalized = false;

    /**
     * order by has sort group.
     */
    private boolean obHasSortGroup = false;

    /**
     * normalized FLWOR.
     */
    private Expression normalizedFLWOR = null;

    /**
     * static context.
     */
    private StaticContext staticContext = null;

    /**
     * NormalizeFlworExpr.
     * @param nv NormalizeVisitor
     */
    NormalizeFlworExpr(NormalizeVisitor nv) {
        // The static context is read before reset() so function lookups work. The instance is
        // reused across FLWOR expressions, and every field except the visitor is per-call state.
        staticContext = nv.staticContext;
        reset();
        this.normalizeVisitor = nv;
    }

    /**
     * reset.
     */
    public void reset() {
        variables = null;
        predicate = null;
        orderBy = null;
        retClause = null;

        fviSet = null;
        normalizedFLWOR = null;
    }

    /**
     * The main FLWOR normalization rules engine.
     *
     * @param flwor The FLWORExpr to normalize.
     * @return The normalized FLWORExpr or 'null' if no normalization applies.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    Expression normalize(FLWORExpr flwor) throws XQueryException {
        // State from an earlier call must not leak into this one, because the working fields below
        // replace the FLWOR's own clauses until checkValidFLWOR writes them back.
        reset();

        inlined = false;
        normalized = false;
        tryNormalizationForVars = false;

        // From here on, variables, predicate, orderBy and retClause are the working state. The
        // FLWOR itself is only updated through checkValidFLWOR or the explicit setters below.
        currFlwor = flwor;
        variables = flwor.getVariables();
        predicate = flwor.getWhereClause();
        orderBy = flwor.getOrderByClause();
        retClause = flwor.getReturnExpression();

        // FLWOR rewrite rules that can be fully normalized by returning a new
        // expression to substitute the current FLWOR in the expression tree.

        Expression normExpr = simpleNormRules();
        // A simple rule replaces the whole FLWOR, so none of the remaining rules apply. reset()
        // runs before returning so the fields hold no stale references.
        if (normExpr != null) {
            reset();
            return normExpr;
        }

        // For variable organizing purposes, we do a initial normalization
        // of the predicate.  This is because we need to make sure the use
        // count of all variables is initialized before starting the
        // variable loops.

        pullUpFlworInReturn();
        moveXMLQueryReturnToFor();

        // initVarInfo computes the metadata quantifiers from the predicate as it is before
        // normalizePredicate rewrites it.
        initVarInfo();
        normalizePredicate();

        // If this is a flwor that is used purely for the predicate or order
        // by normalization we only execute the predicate and order by
        // normalization rule.
        if (isDummyFlwor()) {
            // The predicate result is saved because this.normalized is cleared next. That lets the
            // order-by rule's effect be detected on its own, and each clause is written back only
            // if its own rule changed it.
            boolean predicateNormalized = this.normalized;
            if (predicateNormalized) {
                flwor.setWhereClause(predicate);
            }
            this.normalized = false;
            normalizeOrderBy();
            if (this.normalized) {
                flwor.setOrderByClause(orderBy);
            }
            reset();
            // Returning null tells the caller nothing changed. Otherwise the same flwor object is
            // returned, modified in place.
            if (!predicateNormalized && !this.normalized) {
                return null;
            }
            return flwor;
        }

        /*------------------------------------------------------------------
          Variable bindings normalization, repeated while a rule asks for
          a retry.
        ------------------------------------------------------------------*/
        retryVarNormalization = false;
        // Each pass applies at most one restructuring rule, then breaks out. A rule that changes
        // the bindings sets retryVarNormalization so the next pass starts from refreshed variable
        // info.
        do {
            // The bindings changed in the last pass. The working state is written back to the
            // FLWOR first, then the use counts and quantifiers are rebuilt, because those were
            // computed for the old bindings.
            if (retryVarNormalization) {
                checkValidFLWOR();
                initVarInfo();
            }

            retryVarNormalization = false;
            inlined = false;
            tryNormalizationForVars = false;
            inlineVariables();

            // Runs on every pass because inlining and the rules below can reorder or add bindings.
            moveSaTableToFirstFors();

            // obHasSortGroup is only set inside normalizeOrderBy. It is cleared here so a sort
            // group that was removed in an earlier pass is not still reported to the empty-FLWOR
            // rule.
            obHasSortGroup = false;
            normalizeOrderBy();
            // all order specs may have been removed
            if (this.normalized && orderBy != null && orderBy.getOrderSpecList().size() == 0) {
                orderBy = null;
            }

            // Only set by inlineVariables when some binding has a shape one of the rules below can
            // handle.
            if (tryNormalizationForVars) {

                // Substituted expressions change types and use counts, so the info used by the
                // rules below must be rebuilt first.
                if (inlined) {
                    //
                    // In case we substituted a variable, we have to
                    // re-initialize due to rewritten types.
                    //
                    initVarInfo();
                }

                // The loop stops at the first rule that fires. varBoundToFlwor and varBoundToExpr
                // change the list or build normalizedFLWOR, so the indexes after them are no
                // longer valid.
                for (int i = 0; i < variables.size(); i++) {
                    VarDecl vd = (VarDecl) variables.get(i);
                    if (vd.getType() == VarDecl.FOR) {

                        /*-----------------------------------------------------
                          Variable Normalization rule: FOREACH.
                          "for $x in for $y in $z return $exprY return $exprX"
                           =>
                          "for $y in $z return for $x in $exprY return $exprX"
                        -----------------------------------------------------*/
                        if (vd.getExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
                            varBoundToFlwor(i);
                            break;
                        }

                        /*---------------------------------------------------------
                           Variable Normalization rule: FOREACH over a sequence.
                           for $i in (expr1, expr2) return exprVd2
                            is split into one FLWOR per item of the sequence.
                        *---------------------------------------------------------*/
                        else if (vd.getExpression().getExpressionKind() == Expression.EXPR) {
                            varBoundToExpr(i);
                            break;
                        }

                        // Must be tried before the xmlquery rules, because it rewrites a binding
                        // that is itself an xmlquery into a new binding plus a binding of type
                        // 2302.
                        if (handleVarBoundToFndataXqueryCombo(i)) {
                            retryVarNormalization = true;
                            break;
                        }

                        // Move the xmlquery predicates of the where clause into
                        // the XMLQUERY bound to this variable, or move the
                        // XMLQUERY into the next one that uses it.
                        if (this.normalizeVisitor.nvu.isXMLQuery
                            (vd.getExpression())) {
                            // Pushing where-clause parts into this xmlquery is tried before
                            // merging the xmlquery into a later binding. After a merge the
                            // variable no longer exists to receive them.
                            if (moveWherePredicateToXmlquery(i)) {
                                retryVarNormalization = true;
                                break;
                            }
                            if (moveForXMLQueryToNextForLoop(i)) {
                                retryVarNormalization = true;
                                break;
                            }
                        }
                    }
                }
            }
        } while (retryVarNormalization);

        /*-----------------------------------------------------
          Variable Normalization rule: EMPTY FLWRS
          A FLWOR that loops over zero variables is replaced by
          its return clause. If there is a sort group in the
          order by or a predicate, a dummy for variable is
          added instead.
        ----------------------------------------------------*/
        if (this.normalized) {
            // A null normalizedFLWOR means no rule built a replacement expression, so the
            // rewritten FLWOR itself is returned.
            if (this.normalizedFLWOR == null) {
                // With no bindings left, a binding over the integer literal 0 is added when a
                // predicate or a sort-group order by must still be applied. Otherwise the return
                // clause alone replaces the FLWOR.
                if (variables.size() == 0 ) {
                    if (obHasSortGroup || predicate != null) {
                        variables.add(newForVar(newLiteralInteger("0")));
                    } else {
                        normalizeVisitor.nvu.setTryNormUnIdentNodes(retClause);
                        Expression retval = retClause;
                        reset();
                        return retval;
                    }
                }
                // Writes the final working clauses into the FLWOR, which is then returned as the
                // result.
                checkValidFLWOR();
                normalizedFLWOR = flwor;
            }
        }

        // normalizedFLWOR may be a new expression built by the sequence rules. Its parent links
        // are verified only when assertions are enabled.
        if (normalizedFLWOR != null) {
            assert CheckParentsVisitor.checkExpression(normalizedFLWOR);
            normalizeVisitor.nvu.setTryNormUnIdentNodes(normalizedFLWOR);
        }

        // The result is taken before reset(), because reset() clears normalizedFLWOR.
        Expression retval = normalizedFLWOR;
        reset();
        return retval;
    }


    /*----------------------------------------------------------------
      SIMPLE NORMALIZATION RULES
      ----------------------------------------------------------------*/

    /**
     * Apply 'simple' normalization rules.
     *
     * These rules are implemented in a different manner because they can
     * be fully normalized by the replacement of the (entire) FLWOR with a
     * particular expression.
     *
     * @return A new expression of 'null' if no normalization applies.
     *
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private Expression simpleNormRules()
            throws XQueryException
    {
        // An empty return clause makes the whole FLWOR empty.
        if (isEmptySequence(retClause)) {
            // An Expr with no items replaces the whole FLWOR.
            return new Expr();
        }

        // Check for a for variable that is bound to the empty sequence
        int maxI = variables.size();
        for (int i = 0; i < maxI; i++) {
            VarDecl vd = (VarDecl)variables.get(i);
            if (vd.getType() == VarDecl.FOR &&
                isEmptySequence(vd.getExpression())) {
                // A binding of type 2301 over an empty sequence makes the FLWOR empty, whatever
                // the other bindings, predicate or order by are.
                return new Expr();
            }
        }

        // A single variable declaration that directly goes to the return
        // expression. NO WHERE. NO ORDER!
        if (orderBy == null &&
            predicate == null &&
            variables.size() == 1 &&
            retClause.getExpressionKind() == Expression.VAR_NAME) {

            VarDecl vd = (VarDecl)variables.get(0);

            // Applies only when the return clause refers to this exact declaration, not just to a
            // variable with the same name.
            if (((VarName)retClause).getVariableDeclaration() == vd) {
                Expression e = vd.getExpression();
                if (this.normalizeVisitor.nvu.isXMLQuery(e)) {
                    return vd.getExpression();
                } else if (this.normalizeVisitor.nvu.isXMLValue(e)) {
                    return vd.getExpression();
                } else {
                    int vdq = this.normalizeVisitor.nvu.exprQuantifier
                        (vd.getExpression());
                    // A binding of type 2302 is returned directly only without a type declaration,
                    // because the declaration would be lost along with the binding. Any binding
                    // whose expression has quantifier 0 or 1 is returned directly.
                    if ( ( (vd.getType() == VarDecl.LET) &&
                           (vd.getTypeDeclaration() == null) ) ||
                         (vdq == 0) ||
                         (vdq == 1)
                         ) {
                        return vd.getExpression();
                    }
                }
            }
        }

        // rules for data(column)

        if (orderBy == null &&
            retClause.getExpressionKind() == Expression.FUNCTION_CALL &&
            variables.size() == 1 &&
            ((VarDecl)variables.get(0)).getExpression().getExpressionKind() ==
                Expression.LITERAL &&
            ((Literal)((VarDecl)variables.get(0)).getExpression()).getType()
            == Literal.INTEGER) {

            // The extracted column gets its type cleared so it is retyped where it now sits in the
            // tree. The plain column rule is tried before the cast variant.
            Expression saCol =
                this.normalizeVisitor
                .extractNullableColFromData(variables, predicate, retClause);
            if (saCol != null) {
                this.normalizeVisitor.nvu.clearXQType(saCol);
                return saCol;
            }

            saCol =
                this.normalizeVisitor
                .extractNullableColCastFromData(variables, predicate,
                                                   retClause);
            if (saCol != null) {
                this.normalizeVisitor.nvu.clearXQType(saCol);
                return saCol;
            }
            Expression xmlquery =
                extractxmlqueryOnNullableXmlcol(variables,
                                                   predicate, retClause);
            if (xmlquery != null) {
                return xmlquery;
            }
        }

        // Check for false predicate
        if ( (predicate != null) &&
             (isEmptySequence(predicate) ||
              NormalizeVisitorUtil.isBuiltinFunctionCall(predicate, BuiltInFunctions.FN_FALSE)) ) {
            return new Expr();
        }

        // "let $a := e for $b in $a return $b" => e
        if ((predicate == null) && (orderBy == null) &&
            (retClause.getExpressionKind() == Expression.VAR_NAME) &&
            (variables.size() == 2) ) {

            VarName vn = (VarName)retClause;
            VarDecl firstVar = (VarDecl)variables.get(0);
            VarDecl secondVar = (VarDecl)variables.get(1);

            // The second binding must be of type 2301, must be the returned variable, and must be
            // bound directly to a reference to the first binding, which must be of type 2302.
            if ((secondVar.getType() == VarDecl.FOR) &&
                (secondVar == vn.getVariableDeclaration()) &&
                (secondVar.getExpression().getExpressionKind() == Expression.VAR_NAME) &&
                (firstVar.getType() == VarDecl.LET) &&
                (((VarName)secondVar.getExpression()).getVariableDeclaration()
                  == firstVar)) {
                return firstVar.getExpression();
            }
        }

        return null;
    }


    /**
     * Rule for an xmlquery on a nullable xml column; not implemented, no
     * normalization is applied.
     *
     * @param vars the vars list of the flwor.
     * @param predicate the predicate of the flwor.
     * @param returnClause the return clause of the flwor.
     * @return always 'null'.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private Expression extractxmlqueryOnNullableXmlcol(ExpressionList vars,
                                                      Expression predicate,
                                                      Expression returnClause)
        throws XQueryException {
        return null;
    }


    /**
     * Checks for a FLWOR with a single unused for variable bound to a
     * literal, used only for its predicate or order by.
     *
     * @return 'true' if the FLWOR is such a dummy FLWOR.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private boolean isDummyFlwor()
            throws XQueryException {

        if (variables.size() == 1) {
            // There is exactly one variable here, so the map has exactly one value.
            FLWORVarInfo lfvi = (FLWORVarInfo)(fviSet.values().toArray()[0]);
            // A single unused binding of type 2301 with quantifier 0 over a literal that carries
            // only a predicate or an order by. In that case only those two clauses are normalized.
            if (lfvi.varDecl.getType() == VarDecl.FOR &&
                lfvi.getQuantifier() == Quantifier.ONE &&
                lfvi.varDecl.getExpression().getExpressionKind() == Expression.LITERAL &&
                (predicate != null || orderBy != null) &&
                lfvi.getTotalUseCount() == 0) {
                // Called only for its effect. The returned type is discarded.
                this.normalizeVisitor.nvu.getExprType(lfvi.varDecl);
                return true;
            }
        }
        return false;
    }


    /**
     * Rules sorting predicate.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private void normalizePredicate()
            throws XQueryException {

        if (predicate == null) {
            return;
        }


        // Each rewrite clears the cached type and marks the predicate for renormalization, so the
        // next pass types the new expression rather than reusing the old type.
        Expression effBool =
           this.normalizeVisitor.effectiveBoolean(predicate, false, false);
        if (effBool != null) {
            predicate = effBool;
            this.normalized = true;
            predicate.setXQType(null);
            predicate.setTryNormalization(true);
        }

        // Runs on the output of the effective-boolean rewrite, so the two rules combine in a
        // single pass.
        Expression woOb =
            this.normalizeVisitor.nvu.removeOrderBy(predicate);
        if (woOb != null) {
            predicate = woOb;
            this.normalized = true;
            predicate.setXQType(null);
            predicate.setTryNormalization(true);
        }

        // where true() -> ()
        if (NormalizeVisitorUtil.isBuiltinFunctionCall
            (predicate, BuiltInFunctions.FN_TRUE)) {
            predicate = null;
            this.normalized = true;
        }
    }

    private Expression removeCasts(Expression expr)
            throws XQueryException {
        // Unwraps nested constructor-function calls through their first argument. For example,
        // xs:string(xs:integer(e)) yields e. A constructor call is expected to have at least one
        // argument.
        if (expr.getExpressionKind() == Expression.FUNCTION_CALL &&
            ((FunctionCall)expr).isConstructorFunction()) {
            return removeCasts(((FunctionCall)expr).getArguments().get(0));
        }
        return expr;
    }


    /**
     * Rules sorting order by.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private void normalizeOrderBy()
            throws XQueryException {

        if (orderBy == null)
            return;

        // Specs are removed through the iterator so the list can shrink during the loop.
        for (ExpressionListIterator eli =
                 orderBy.getOrderSpecList().listIterator(); eli.hasNext(); ) {
            OrderSpec os = (OrderSpec)eli.next();
            Expression ose = os.getExpression();
            boolean oseChanged = false;

            XQType type = this.normalizeVisitor.nvu.getExprType(ose);
            // A spec that is empty, a literal, or a QN_EXTVAR call (even under constructor casts)
            // is dropped. It gives the same key for every tuple.
            if (isEmptySequence(ose) ||
                (ose.getExpressionKind() == Expression.LITERAL) ||
                ((type != null) && type.isEmpty()) ||
                NormalizeVisitorUtil.isFunctionCall
                (removeCasts(ose), SqlConstants.QN_EXTVAR) ) {
                // 'empty', literal 'order by' expressions should be removed.
                eli.remove();
                this.normalized = true;
                continue;
            }


            // A sort-group spec is kept unchanged. It only sets the flag that the empty-FLWOR rule
            // uses to decide whether a binding must remain.
            if (NormalizeVisitorUtil.isFunctionCall
                   (ose, SqlConstants.QN_SORTGROUP)) {
                // this is not a normalization rule
                this.obHasSortGroup = true;
            } else if ( NormalizeVisitorUtil.isFunctionCall
                            (ose, SqlConstants.QN_KEYVAL)) {
                // The key-value spec is dropped only when every variable has metadata quantifier
                // 1. For example, with quantifiers {1, 1} it is dropped, and with {1, 3} it is
                // kept.
                boolean allzeroorone = true;
                Object[] objs = fviSet.values().toArray();
                for (int i = 0; i < objs.length; i++) {
                    FLWORVarInfo info = (FLWORVarInfo) objs[i];
                    allzeroorone =
                        (allzeroorone && info.quantifierFromDBMSMetadata == 1);
                }
                if (allzeroorone) {
                    // no need to order on the key value if every variable
                    // yields at most one row according to the metadata.
                    eli.remove();
                    this.normalized = true;
                    continue;
                }
            }

            // The three rewrites below are chained. Each one receives the expression produced by
            // the previous one, and each clears the cached types on both the new expression and
            // the spec.
            Expression woOb =
                this.normalizeVisitor.nvu.removeOrderBy(ose);
            if (woOb != null) {
                woOb.setXQType(null);
                woOb.setTryNormalization(true);
                os.setExpression(woOb);
                os.setXQType(null);
                os.setTryNormalization(true);
                this.normalized = true;
                ose = woOb;
                oseChanged = true;
            }

            Expression aob =
                this.normalizeVisitor.atomizeExpression(ose, false);
            if (aob != null) {
                aob.setXQType(null);
                aob.setTryNormalization(true);
                os.setExpression(aob);
                os.setXQType(null);
                os.setTryNormalization(true);
                this.normalized = true;
                ose = aob;
                oseChanged = true;
            }

            // Untyped atomic values in the key are cast to xs:string.
            Expression cua2s =
                this.normalizeVisitor.nvu.atomizeAllAndCastUntypedAtomic
                  (ose, new AtomicType
                    (new QName("xs", "string",
                      "http://www.w3.org/2001/XMLSchema")), false, false);
            if (cua2s != null) {
                cua2s.setXQType(null);
                cua2s.setTryNormalization(true);
                os.setExpression(cua2s);
                os.setXQType(null);
                os.setTryNormalization(true);
                this.normalized = true;
                ose = cua2s;
                oseChanged = true;
            }

            // Only touched when an empty order is set. A key whose quantifier is 0 has it reset to
            // -1.
            if (os.getEmptyOrder() != -1) {
                int oseQuantifier = this.normalizeVisitor.nvu.exprQuantifier(ose);
                if (oseQuantifier == Quantifier.ONE) {
                    // 'order by empty least/greatest' is not needed for
                    // this order by expression.
                    os.setEmptyOrder(-1);
                    this.normalized = true;
                }
            }

            if (oseChanged) {
                os.setExpression(ose);
            }
        }
    }

     /**
     * Inline the variables that can be inlined and remove their bindings.
     * For variables bound to an XML column or a SQL/XML query are wrapped
     * into an xmlquery call.
      *
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private void inlineVariables()
            throws XQueryException {

        // The iterator's position is used by inlineVariable to reach the bindings after the
        // current one, and it is also used to remove the current binding.
        for (ExpressionListIterator it = variables.listIterator();
             it.hasNext(); ) {

            VarDecl vd = (VarDecl) it.next();

            FLWORVarInfo vdi = (FLWORVarInfo)fviSet.get
                (vd.getName().getLocalPart());
            // Every binding must have an entry, which holds only if initVarInfo ran after the last
            // change to the list.
            assert (vdi != null);

            // On success the binding has already been substituted into every place that used it,
            // so it is removed here.
            if (inlineVariable(it, vdi)) {
                inlined = true;
                normalized = true;
                it.remove();
                continue;
            }

            if (vd.getType() != VarDecl.FOR) {
                continue;
            }

            // Wrapping into an xmlquery call is done only when the session supports it, and only
            // for bindings of type 2301 over an XML column or a SQL/XML query.
            if (XMLQuery.supportsXMLQuery(normalizeVisitor._extractorConnection.getSession()) &&
                (NormalizeVisitorUtil.isXMLCol(vd.getExpression()) ||
                 this.normalizeVisitor.nvu.isEllefenSqlXMLQuery(vd.getExpression()))) {

                FunctionDecl[] decl =
                    this.staticContext.getFunction(SqlConstants.QN_XMLQUERY);
                ExpressionList args =
                    DefaultExpressionList.create
                    (this.normalizeVisitor.nvu.CreateDummyLet(vd.getExpression()));
                FunctionCall xq = FunctionDecl.createFunctionCall(decl, args);


                // An XML column binding must carry a normalization context. That context is cloned
                // and marked as an xmlquery ExprId so the new call does not share it with the
                // original expression.
                assert  (!NormalizeVisitorUtil.isXMLCol(vd.getExpression()) ||
                         (vd.getExpression().getNormalizationContext()!=null));

                if (vd.getExpression().getNormalizationContext() != null) {
                    ExprId c = (ExprId)vd.getExpression().getNormalizationContext().
                        clone( new Expression.CloneContext());
                    c.setIsXmlqueryExprid();
                    xq.setNormalizationContext(c);
                }

                vd.setExpression(xq);
                // The binding changed shape, so the loop in normalize() must run again. The
                // working state is written back before the references to the variable are cleared.
                this.retryVarNormalization = true;
                this.normalized = true;
                checkValidFLWOR();
                this.normalizeVisitor.nvu.clearVarReferences
                    (vd, false, true);

            }
            // These shapes match the rules tried in normalize(): a FLWOR-kind binding (30), a
            // sequence (29), an xmlquery, and builtin 50098 for the fn:data/xmlquery rule.
            if (vd.getExpression().getExpressionKind() == Expression.FLWOR_EXPR ||
              vd.getExpression().getExpressionKind() == Expression.EXPR ||
              this.normalizeVisitor.nvu.isXMLQuery(vd.getExpression()) ||
              NormalizeVisitorUtil.isBuiltinFunctionCall(vd.getExpression(), BuiltInFunctions.FN_DATA) ) {
                this.tryNormalizationForVars = true;
            }

        }
    }

    private boolean inlineVariable (ExpressionListIterator it, FLWORVarInfo vdi)
            throws XQueryException {
        // Returns true when the binding can be removed. Before returning true, every use of the
        // variable has been replaced by its expression.
        boolean inlineable = inlineable(vdi);
        if (!inlineable) {
            return false;
        }

        // An unused binding is dropped with no substitution only when it is of type 2302, or of
        // type 2301 with quantifier 0.
        if (vdi.getTotalUseCount() == 0 &&
            (((vdi.varDecl.getType() == VarDecl.FOR) &&
              (vdi.getQuantifier() == Quantifier.ONE)) ||
             (vdi.varDecl.getType() == VarDecl.LET))) {
            return true;
        }


        // The same visitor is used for the later bindings, the predicate, the order by and the
        // return clause. Each area is visited only if its use count is non-zero.
        SubstituteVarNameVisitor svn =
            new SubstituteVarNameVisitor (vdi.varDecl.createVarName(),
                                          vdi.varDecl.getExpression(),
                                          this.normalizeVisitor);

        if (vdi.getNxtVarUseCount() != 0) {
            // substitute the variable in the following bindings.
            ExpressionListIterator itn = variables.listIterator(it.nextIndex());
            while (itn.hasNext()) {
                VarDecl vdn = (VarDecl) itn.next();

                vdn.setExpression(
                    svn.substitute(vdn.getExpression(),
                                   true));
            }

            this.inlined = true;
        }

        if (predicate != null && vdi.getPredicateUseCount() != 0) {
            // substitute the variable in the predicate.
            predicate = svn.substitute(predicate, true);
            this.inlined = true;
        }

        if (orderBy != null && vdi.getOrderByUseCount() != 0) {
            // substitute the variable in the order by.
            if (inlineable) {
                orderBy = (OrderByClause)svn.substitute
                    (orderBy, true);
                this.inlined = true;
            } else {
                assert(false);
                if (this.normalizeVisitor.nvu.isNormalized
                    (vdi.varDecl.getExpression(), true)) {
                    Expression ce =
                        this.normalizeVisitor.cloneExpression
                        (vdi.varDecl.getExpression());
                    ce.setParent(null);
                    int assignedMode =
                        this.normalizeVisitor.assignExprId
                        (ce, 0);
                    assert(assignedMode != -1);
                    SubstituteVarNameVisitor svn2 =
                        new SubstituteVarNameVisitor
                           (vdi.varDecl.createVarName(),
                            ce, this.normalizeVisitor);
                    orderBy = (OrderByClause)svn2.substitute
                        (orderBy, true);
                    this.normalized = true;
                }
            }
        }

        if (retClause != null && vdi.getRetClauseUseCount() != 0) {
            // substitute the variable in the return clause.
            retClause = svn.substitute(retClause, true);
            this.inlined = true;
        }

        // A binding of type 2301 with quantifier 1 may be empty. The fn:exists() test keeps the
        // tuple only when the expression yields an item, which is what the removed binding did.
        if (vdi.varDecl.getType() == VarDecl.FOR &&
            vdi.getQuantifier() == Quantifier.ZERO_OR_ONE) {

            // The parent is saved before the exists call is built and restored afterwards, so the
            // bound expression keeps its original parent.
            Expression origParent = vdi.varDecl.getExpression().getParent();
            Expression fnExists = newFnExists(vdi.varDecl.getExpression());
            boolean existsNecessary = true;
            // No test is added when the return clause is exactly the bound expression.
            if (retClause != null &&
                vdi.varDecl.getExpression().equalsExpression(retClause)) {
                existsNecessary = false;
            }

            if (existsNecessary &&
                !this.normalizeVisitor.predIncludesFnExistsOnCol
                (predicate, (FunctionCall)fnExists)) {
                // The predicate gets its own unique copy of the exists call, which is ANDed onto
                // any existing predicate.
                fnExists = this.normalizeVisitor.cloneAndMakeUnique(fnExists);
                if (predicate == null) {
                    predicate = fnExists;
                } else {
                    predicate = new AndExpr(predicate,fnExists);
                }
            }
            vdi.varDecl.getExpression().setParent(origParent);
            this.inlined = true;
        }
        return true;
    }

    private boolean inlineable(FLWORVarInfo vdi) throws XQueryException {
        VarDecl vd = vdi.varDecl;
        // These bindings are left to other rules. An xmlquery that is itself the returned
        // variable, a FLWOR-kind binding (varBoundToFlwor), and a table call are not inlined.
        if (vdi.varDecl.getType() == VarDecl.FOR &&
            this.normalizeVisitor.nvu.isXMLQuery(vdi.varDecl.getExpression()) &&
            retClause.getExpressionKind() == Expression.VAR_NAME &&
            ((VarName)retClause).getVariableDeclaration() == vd) {
            return false;
        } else if (vd.getType() == VarDecl.FOR &&
            vd.getExpression().getExpressionKind() == Expression.FLWOR_EXPR) {
            return false;
        } else if (vd.getType() == VarDecl.FOR &&
                   isSaTable(vd.getExpression())) {
            return false;
        } else if (((vd.getType() == VarDecl.FOR) &&
                    ((Quantifier.unbounded(vdi.getQuantifier()) == false)))
                    || ((vd.getType() == VarDecl.LET))) {
            if (this.normalizeVisitor.nvu.isAtomic(vd.getExpression())) {
                return true;
            }
            else if (vdi.hasExprId()) {
                return true;
            }
        }
        // A binding of type 2301 over a SQL update call is always inlined.
        if (vd.isFor() && vd.getExpression().getExpressionKind() == Expression.FUNCTION_CALL) {
            if ( ((FunctionCall)vd.getExpression()).isSQLUpdate()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Pull up a FLWOR in a RET clause.
     *
     * for $v1 return for $v2 return e -> for $v1, $v2 return e
     *
     * Applies when the outer FLWOR has an order by, or when each of its
     * for variables yields at most one item or, if the inner FLWOR has no
     * order by, is bound to a data-source call or an xmlquery.
     *
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private void pullUpFlworInReturn() throws XQueryException {

        if (retClause.getExpressionKind() == Expression.FLWOR_EXPR) {
            ExpressionList el2 = ((FLWORExpr)retClause).getVariables();
            Expression pr2 = ((FLWORExpr)retClause).getWhereClause();
            Expression ob2 = ((FLWORExpr)retClause).getOrderByClause();
            Expression re2 = ((FLWORExpr)retClause).getReturnExpression();

            boolean mayApply = true;

            // With an outer order by the pull-up always applies. Without one, every binding of
            // type 2301 must have quantifier 0 or 1, or, when the inner FLWOR has no order by, be
            // a data-source call or an xmlquery.
            if (orderBy == null) {
                int maxI = variables.size();
                for (int i = 0; i < maxI && mayApply; i++) {

                    VarDecl var = (VarDecl)variables.get(i);
                    Expression varExpr = var.getExpression();

                    if(var.getType() == VarDecl.FOR) {
                        int q = this.normalizeVisitor.nvu.exprQuantifier
                            (varExpr);
                        if (q == 0 ||
                            q == 1) {
                            continue;
                        }
                        if (ob2 == null) {
                            // data-source calls do not prevent the pull up
                            if (NormalizeVisitorUtil.isFunctionCall
                                (varExpr, SqlConstants.QN_TABLE) ||
                                NormalizeVisitorUtil.isFunctionCall
                                (varExpr, SqlConstants.QN_EXTVAR) ||
                                NormalizeVisitorUtil.isFunctionCall
                                (varExpr, SqlConstants.QN_EXTVARINSTANCES) ||
                                NormalizeVisitorUtil.isFunctionCall
                                (varExpr, SqlConstants.QN_EXTVARINSTANCE) ||
                                NormalizeVisitorUtil.isBuiltinFunctionCall
                                (varExpr, BuiltInFunctions.FN_DISTINCT_VALUES) ||
                                this.normalizeVisitor.nvu.isXMLQuery(varExpr)) {
                                continue;
                            }
                        }
                        mayApply = false;
                    }
                }
            }

            if (mayApply) {
                this.normalized = true;
                // Inner table bindings lose any occurrence-1 type before joining the outer list.
                clearUniqueId(el2);
                variables =
                    this.normalizeVisitor.MergeExpressionLists
                        (variables, el2);
                // Identical predicates are not ANDed twice.
                if (predicate != null && pr2 != null) {
                    if (!predicate.equalsExpression(pr2, true))
                        predicate = new AndExpr(predicate, pr2);
                } else if (pr2 != null) {
                    predicate = pr2;
                }
                // Outer order specs come first, so they take precedence over the inner ones.
                if (orderBy != null && ob2 != null) {
                    ExpressionList nobcl =
                        this.normalizeVisitor.MergeExpressionLists
                            (orderBy.getOrderSpecList(),
                            ((OrderByClause)ob2).getOrderSpecList());
                  orderBy.setOrderSpecList(nobcl);
                } else if (ob2 != null) {
                    orderBy = (OrderByClause)ob2;
                }
                retClause=re2;
            }
        }
    }


    /**
     * The variable at varIx is bound to a FLWOR: the bindings of that
     * FLWOR are pulled up and the variable is bound to its return clause.
     *
     * @param varIx index of the variable.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     *
     */
    private void varBoundToFlwor(int varIx) throws XQueryException {
        // Always counts as a normalization, whichever branch below applies.
        this.normalized = true;
        boolean o2HasSortGroups = false;
        FLWORExpr flwr2 = (FLWORExpr)((VarDecl)variables.get(varIx)).
            getExpression();
        OrderByClause ob2 = flwr2.getOrderByClause();
        if (ob2!=null) {
            ExpressionList el = ob2.getOrderSpecList();
            for (int i=0; i< el.size() && !o2HasSortGroups; i++) {
                Expression ose = ((OrderSpec)el.get(i)).getExpression();
                if (NormalizeVisitorUtil.isFunctionCall(ose, SqlConstants.QN_SORTGROUP))
                    o2HasSortGroups = true;
            }
        }

        // The inner order by, if it has no sort groups and the outer FLWOR has none, must stay
        // scoped to the inner bindings and the bindings after them. So those are kept together
        // rather than flattened into the outer list.
        if (orderBy == null && ob2 != null && !o2HasSortGroups) {
            /*------------------------------------------------------
              Variable Normalization rule: FOREACH.
              "for $i in (for $i2' in e2 return e2') return e3"
              =>
              for $i2' in e2 for $i in e2' return e3
            ------------------------------------------------------*/
            boolean p1Depv1orVD3 = false;
            // The outer predicate may stay outside only if no binding from varIx onward uses it.
            for (int i = varIx;
                 i < variables.size() && !p1Depv1orVD3; i++) {
                VarDecl vd = (VarDecl)variables.get(i);

                FLWORVarInfo vdi = (FLWORVarInfo)fviSet.get
                    (vd.getName().getLocalPart());
                assert ( vdi != null);

                if (vdi.getPredicateUseCount() != 0) {
                    p1Depv1orVD3 = true;
                }
            }

            ExpressionList vd2 = flwr2.getVariables();
            clearUniqueId(vd2);
            // the variable at varIx is bound to the return expression
            // of the inner FLWOR
            VarDecl origv1 =
                (VarDecl)variables.get(varIx);
            origv1.setExpression(flwr2.getReturnExpression());
            vd2.add(origv1);
            for (int i = varIx + 1; i < variables.size(); i++)
                vd2.add(variables.get(i));

            Expression p2 = flwr2.getWhereClause();
            Expression np1 = null;
            Expression np2 = null;
            // With varIx 0 there is no outer FLWOR left to hold the predicate, so it is ANDed into
            // the inner one.
            if (predicate != null && ! p1Depv1orVD3 && varIx > 0) {
                np1 = predicate;
                np2 = p2;
            } else {
                if (predicate != null && p2 != null) {
                    np2 = new AndExpr(predicate, p2);
                } else {
                    np2 = (predicate != null ? predicate : p2);
                }
            }
            clearUniqueId(vd2);
            if (varIx>0) {
                ExpressionList nl= new DefaultExpressionList();
                nl.addAll(variables.subList(0, varIx));
                clearUniqueId(nl);
                variables = nl;
                predicate = np1;
                assert(orderBy == null);
                retClause =
                    new FLWORExpr(vd2, np2, flwr2.getOrderByClause(),
                                  retClause);
            } else {
                // With no preceding bindings, this FLWOR becomes the inner one, including its
                // order by. A retry is requested to handle the new bindings.
                variables = vd2;
                predicate = np2;
                assert(orderBy == null);
                orderBy = ob2;
                retryVarNormalization = true;
            }
            checkValidFLWOR();
            this.normalizeVisitor.nvu.clearVarReferences(origv1, false, true);
            return;
        } else {
            /*------------------------------------------------------
              Variable Normalization rule: FOREACH.
              "for $i in (for $i2' in e2 return e2') return e3"
              =>
              for $i2' in e2 for $i in e2' return e3
            ------------------------------------------------------*/
            ExpressionList nfv = new DefaultExpressionList();

            for (int i = 0; i < varIx; i++)
                nfv.add(variables.get(i));

            nfv.addAll(flwr2.getVariables());

            VarDecl origv1 =
                (VarDecl)variables.get(varIx);
            origv1.setExpression(flwr2.getReturnExpression());
            nfv.add(origv1);

            for (int i = varIx+1; i < variables.size(); i++)
                nfv.add(variables.get(i));

            clearUniqueId(nfv);
            variables = nfv;

            Expression pred2=  flwr2.getWhereClause();
            // Both where clauses hold for every tuple, so they are ANDed.
            if (predicate != null && pred2 != null) {
                predicate = new AndExpr(predicate, pred2);
            } else {
                if (pred2 != null)
                    predicate = pred2;
            }

            // Outer order specs are kept ahead of the inner ones.
            if (orderBy != null && ob2 != null) {
                orderBy.setOrderSpecList
                    (this.normalizeVisitor.MergeExpressionLists
                        (orderBy.getOrderSpecList(),
                        ob2.getOrderSpecList()));
            }  else {
                if (ob2 != null)
                    orderBy = ob2;
            }
            retryVarNormalization = true;
            checkValidFLWOR();
            this.normalizeVisitor.nvu.clearVarReferences(origv1, false, true);
        }
    }

    // Rule: Don't propagate quantification for unique index optimization
     private void  clearUniqueId( ExpressionList varDeclList) {
        for (int i = 0;i < varDeclList.size(); i++ ) {
            VarDecl vd = (VarDecl)varDeclList.get(i);
            if (NormalizeVisitorUtil.isFunctionCall(vd.getExpression(),
                SqlConstants.QN_TABLE) && vd.getExpression().getXQType() != null
                && vd.getExpression().getXQType().getOccurrence() == Quantifier.ZERO_OR_ONE) {
                this.normalizeVisitor.logger.log("NormalizeFlwor",
                    "quantifyFromMetadata", "removing unique-index-optimization " +
                    vd.getName());
                 vd.getExpression().setXQType(XQType.createElement().setOccurrence(Quantifier.ZERO_OR_MORE));
            }
        }
    }


    private void varBoundToExpr(int varIx) throws XQueryException {
        boolean obDependsOnvOrVD2 = false;
        // The order by is checked for uses of this variable or any later one.
        if (orderBy != null) {
            for (int i = varIx;
                 i < variables.size() && !obDependsOnvOrVD2; i++) {
                FLWORVarInfo fvi = (FLWORVarInfo)fviSet.get
                    (((VarDecl)variables.get(i)).getName().getLocalPart());
                assert(fvi != null);
                if (fvi.getOrderByUseCount() > 0)
                    obDependsOnvOrVD2 = true;
            }
        }

        // If the order by depends on the sequence items, each item needs its own ordered copy
        // (Case1). Otherwise the items can be concatenated (Case2).
        if (obDependsOnvOrVD2)
            varBoundToExprCase1(varIx);
        else
            varBoundToExprCase2(varIx);
    }


    /**
     * The variable at varIx is bound to a sequence and the order by depends
     * on it or on a later variable: builds one FLWOR per item of the
     * sequence, with the order specs wrapped into sort-group calls, and
     * concatenates them.
     *
     * @param varIx index of the variable.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
     private void  varBoundToExprCase1(int varIx) throws XQueryException {

        FLWORVarInfo fvi = (FLWORVarInfo)fviSet.get
            (((VarDecl)variables.get(varIx)).getName().getLocalPart());
        assert(fvi != null);
        ExpressionList vExprs =
           ((Expr)fvi.varDecl.getExpression()).getSequence();
        // One sort-group name is shared by all item branches.
        String sgn = normalizeVisitor.vng.newVarName();
        ExpressionList el = new DefaultExpressionList();
        boolean isUpdating = false;
        // For example, "for $x in (e1, e2) order by k($x) return r($x)" becomes one FLWOR per
        // item, each with its own fresh variable bound to e1 or e2. The results are concatenated.
        for (int eix =0; eix < vExprs.size(); eix++) {
            VarDecl vi = newForVar(vExprs.get(eix));
            SubstituteVarNameVisitor svn =
                new SubstituteVarNameVisitor
               (fvi.varDecl.createVarName(),
                vi.createVarName(), this.normalizeVisitor);

            ExpressionList flwrVarBindings = new DefaultExpressionList();

            for (int i =0; i < variables.size(); i++) {
                // Earlier bindings are copied unchanged. Later bindings are copied with the
                // variable renamed to the item's fresh variable.
                if (i<varIx) {
                    Expression varExpr =
                        this.normalizeVisitor.cloneExpression(variables.get(i));
                    flwrVarBindings.add(varExpr);
                } else if (i==varIx) {
                    flwrVarBindings.add(vi);
                } else {
                    Expression varExpr =
                        this.normalizeVisitor.cloneExpression(variables.get(i));
                    varExpr = svn.substitute(varExpr);
                    flwrVarBindings.add(varExpr);
                }
            }

            Expression flwrPredicate = null;
            if (predicate != null) {
                flwrPredicate =
                    svn.substitute
                       (this.normalizeVisitor.cloneExpression(predicate));
                flwrPredicate.setXQType(null);
                flwrPredicate.setTryNormalization(true);
            }

            ExpressionList osl =  orderBy.getOrderSpecList();
            OrderByClause flwrOb =
                new OrderByClause(orderBy.isStable());
            ExpressionList flwrOsl = flwrOb.getOrderSpecList();
            for (int i =0; i< osl.size(); i++) {
                OrderSpec os = (OrderSpec)osl.get(i);
                OrderSpec flwrOs = null;
                Expression ose = svn.substitute
                    (this.normalizeVisitor.cloneExpression(os.getExpression()));
                // A spec that is already a sort-group call is kept as it is. Any other spec is
                // wrapped into a sort-group call with the shared name. Collation, order and empty
                // order are carried over.
                if(NormalizeVisitorUtil.isFunctionCall(ose, SqlConstants.QN_SORTGROUP))
                    flwrOs = new OrderSpec(ose);
                else {
                    FunctionCall sg =
                        FunctionDecl.createFunctionCall
                        (staticContext.getFunction(SqlConstants.QN_SORTGROUP),
                         DefaultExpressionList.create
                             (newLiteralString(sgn), ose));
                    flwrOs = new OrderSpec(sg);
                }
                if (os.hasCollation()) {
                    flwrOs.setCollation(os.getCollation());
                }
                flwrOs.setOrder(os.getOrder());
                flwrOs.setEmptyOrder(os.getEmptyOrder());
                flwrOsl.add(flwrOs);
            }

            Expression flwrRet =
                svn.substitute
                  (this.normalizeVisitor.cloneExpression(retClause));
            flwrRet.setXQType(null);
            flwrRet.setTryNormalization(true);
            FLWORExpr flwr =
                new FLWORExpr(flwrVarBindings,
                              flwrPredicate,flwrOb, flwrRet);
            el.add(flwr);
            // If any branch is updating, the concatenation is marked updating too.
            if (flwrRet.isUpdating()) {
                flwr.setUpdating(true);
                isUpdating = true;
            }

        }
        normalizedFLWOR = new Expr(el);
        normalizedFLWOR.setUpdating(isUpdating);
        VariableContext varctxt = new VariableContext();
        // The copies repeat the same variable names in every branch, so all names are made unique.
        UniqueVariableNameVisitor uvn =
            new UniqueVariableNameVisitor();
        uvn.makeUniqueVariables(normalizedFLWOR, varctxt,
                                this.normalizeVisitor.vng);
    }



     /**
     * The variable at varIx is bound to a sequence and the order by does
     * not depend on it. If it is the last variable, not used in the
     * predicate, and all items yield at most one item, the variable is
     * replaced in the return clause; otherwise the general rule applies.
     *
     * @param varIx index of the variable.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private void varBoundToExprCase2(int varIx)  throws XQueryException {
        FLWORVarInfo fvi = (FLWORVarInfo)fviSet.get
            (((VarDecl)variables.get(varIx)).getName().getLocalPart());
        assert(fvi != null);
        ExpressionList vExprs =
           ((Expr)fvi.varDecl.getExpression()).getSequence();

        // The shortcuts apply only when the variable is the last binding, the predicate does not
        // use it, and every item has quantifier 0 or 1. A FLWOR item disqualifies the shortcuts
        // unless it is a nullable-column extraction.
        if (varIx + 1 == variables.size()) {
            if (fvi.getPredicateUseCount() == 0) {
                boolean allEsHaveZeroOrOneQuantifier = true;
                boolean hasRealFlwor = false;
                for (int i = 0;
                     i < vExprs.size() && (allEsHaveZeroOrOneQuantifier
                                           && !hasRealFlwor); i++) {
                    int viQ =
                        this.normalizeVisitor.nvu.exprQuantifier
                        (vExprs.get(i));

                    if (viQ != 0 && viQ != 1) {
                        allEsHaveZeroOrOneQuantifier = false;
                    } else {
                        Expression ei = vExprs.get(i);
                        if (ei.getExpressionKind() == Expression.FLWOR_EXPR) {
                            hasRealFlwor =
                                (this.normalizeVisitor.extractNullableCol(ei) == null);
                        }
                    }
                }
                if (allEsHaveZeroOrOneQuantifier && !hasRealFlwor) {
                    // for $x in (e1, e2) return $x => (e1, e2)
                    if (retClause.getExpressionKind() == Expression.VAR_NAME &&
                        ((VarName)retClause).getName().equalsExpression
                        (fvi.varDecl.getName())) {
                        varBoundToExprCase21(varIx);
                        return;
                    }
                    // Without an ExprId, the substitution is done only when the return clause uses
                    // the variable exactly once. Otherwise the FLWOR is left unchanged and no
                    // retry is requested.
                    if (!fvi.hasExprId() &&
                        fvi.getRetClauseUseCount() != 1) {
                        return;
                    }
                    // the variable can be substituted in the return clause
                    varBoundToExprCase22(varIx);
                    return;
                }
            }
        }
        varBoundToExprCase2g(varIx);
    }


    /**
     * General rule for a variable at varIx bound to a sequence: builds one
     * nested FLWOR per item of the sequence with the following bindings,
     * the predicate and the return clause. The outer FLWOR keeps the
     * preceding bindings; the predicate moves there if it does not use the
     * variable or a later one, otherwise the independent AND-ed parts and,
     * if requested, an exists() test on the nested FLWORs move there.
     *
     * @param varIx index of the variable.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     *
     */
    private void  varBoundToExprCase2g(int varIx)  throws XQueryException {

        FLWORVarInfo fvi = (FLWORVarInfo)fviSet.get
            (((VarDecl)variables.get(varIx)).getName().getLocalPart());
        assert(fvi != null);
        ExpressionList vExprs =
           ((Expr)fvi.varDecl.getExpression()).getSequence();

        // the complete predicate can stay in the outer FLWOR
        boolean topPredicate = true;
        boolean buildExistsTopPredicate =
            false;
        Expression partOfPredForTop = null;
        Expression existsTopPredicate = null;

        // Without preceding bindings there is no outer FLWOR to hold a predicate.
        if (varIx == 0 || predicate == null) {
            topPredicate = false;
        }

        for (int i = varIx;
             i< variables.size() && topPredicate; i++) {
            FLWORVarInfo vi =
                (FLWORVarInfo)fviSet.get
               (((VarDecl)variables.get(i)).getName().getLocalPart());

            assert(vi != null);

            // If any binding from varIx onward uses the predicate, the predicate is copied into
            // every nested FLWOR. Only the AND-ed parts that are independent of those bindings
            // also go to the outer FLWOR.
            if (vi.getPredicateUseCount() > 0) {
                topPredicate = false;
                // only the AND-ed parts not using these variables can
                // stay in the outer FLWOR
                partOfPredForTop = getAndPredPartDependingOnVD1(varIx);
                buildExistsTopPredicate =
                    this.normalizeVisitor.buildExistsTopPredicate;
            }
        }

        ExpressionList el = new DefaultExpressionList(vExprs.size());
        for (int ei = 0; ei < vExprs.size(); ei++) {
            ExpressionList flwrVarBindings = new DefaultExpressionList();
            VarDecl vi = newForVar(vExprs.get(ei));
            flwrVarBindings.add(vi);
            SubstituteVarNameVisitor svn =
                 new SubstituteVarNameVisitor
                 (fvi.varDecl.createVarName(), vi.createVarName(),
                     this.normalizeVisitor);



            // The following bindings are renamed only if some of them use the variable.
            for (int i = varIx+1; i < variables.size(); i++) {
                Expression varExpr =
                    this.normalizeVisitor.cloneExpression(variables.get(i));
                if (fvi.getNxtVarUseCount()>0) {
                    varExpr = svn.substitute(varExpr);
                }
                flwrVarBindings.add(varExpr);
            }

            Expression flwrPredicate = null;
            if (predicate != null && ! topPredicate) {
                flwrPredicate =
                    svn.substitute
                      (this.normalizeVisitor.cloneExpression(predicate));
            }

            Expression flwrRetClause = svn.substitute
                (this.normalizeVisitor.cloneExpression(retClause));
            FLWORExpr nestedFlwor = new FLWORExpr(flwrVarBindings,
                flwrPredicate, null, flwrRetClause);
            el.add(nestedFlwor);
            // Each nested FLWOR's bindings and where clause are copied with return 1 and wrapped
            // in fn:exists(). The tests are ORed, so the outer tuple survives when at least one
            // item yields something.
            if (buildExistsTopPredicate) {
                Expression flworClone = new FLWORExpr
                    (this.normalizeVisitor.cloneExpressionList
                     (nestedFlwor.getVariables()),
                     this.normalizeVisitor.cloneExpression
                     (nestedFlwor.getWhereClause()),
                     null, newLiteralInteger("1"));
                FunctionCall tmpExists = newFnExists(flworClone);
                if (existsTopPredicate == null)
                    existsTopPredicate = tmpExists;
                else
                    existsTopPredicate = new OrExpr(tmpExists, existsTopPredicate);
            }
        }

        // Only built with preceding bindings. Without them, the exists tests computed above are
        // not used.
        if (varIx > 0) {
            ExpressionList nl = new DefaultExpressionList();
            nl.addAll(variables.subList(0, varIx));
            Expression pred = null;
            if (topPredicate) {
                // complete predicate can stay in the outer FLWOR.
                pred = predicate;
            } else if (partOfPredForTop != null && existsTopPredicate != null) {
                pred = new AndExpr(partOfPredForTop,
                                   existsTopPredicate);
            } else if (partOfPredForTop != null) {
               pred = partOfPredForTop;
            } else if (existsTopPredicate != null) {
               pred = existsTopPredicate;
            }
            normalizedFLWOR =
                new FLWORExpr(nl, pred, orderBy, new Expr(el));
            this.normalizeVisitor.nvu.renameSortGroups(normalizedFLWOR);
        } else if (orderBy != null) {
            normalizedFLWOR =
                new FLWORExpr(DefaultExpressionList.create
                       (newForVar(newLiteralInteger("0"))), null,
                       orderBy, new Expr(el));
        } else {
            normalizedFLWOR = new Expr(el);
            this.normalizeVisitor.nvu.renameSortGroups(normalizedFLWOR);
        }

        assert(normalizedFLWOR != null);
        VariableContext varctxt = new VariableContext();
        UniqueVariableNameVisitor uvn =
            new UniqueVariableNameVisitor();
        uvn.makeUniqueVariables(normalizedFLWOR, varctxt,
                                this.normalizeVisitor.vng);
    }


    /**
     * Collects the AND-ed parts of the predicate that use none of the
     * variables from varVIx on.
     *
    * @param varVIx variable index.
    * @return the conjunction of those parts, or null.
    * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private Expression getAndPredPartDependingOnVD1(int varVIx)
            throws XQueryException {
        /*
         * the variable at varVIx and the following ones
         */
        HashMap vAndVD2Vars = new HashMap();

        // Names are compared by local part only, the same key used by fviSet.
        for (int i = varVIx;
             i< variables.size();
             i++) {

            vAndVD2Vars.put
                (((VarDecl)variables.get(i)).getName().getLocalPart(),
                  variables.get(i));
        }

        /**
         * Collects the AND operands that don't use the given variables.
         */
        class CheckVarUseInAndExprArgsVisitor extends AllExpressionVisitor
            implements AllExpressionVisitor.Functor {

            private HashMap varsToCheckFor = null;
            private CheckVarUseVisitor cvuv;
            private Expression lastUseable;
            private NormalizeVisitor normalizeVisitor;

            public CheckVarUseInAndExprArgsVisitor(HashMap vtcf,
                                                   NormalizeVisitor nv) {
                this.varsToCheckFor = vtcf;
                this.normalizeVisitor = nv;
                setPrePostFunction(this);
                cvuv = new CheckVarUseVisitor(NormalizeFlworExpr.this, varsToCheckFor);
            }

            public Expression getResPred() {
                return this.lastUseable;
            }

            /**
             * AND nodes are skipped here because visit(AndExpr) judges each operand separately.
             * Any other node aborts as soon as its subtree refers to a checked variable.
             */
            public void fPre(Expression expression) throws XQueryException {
                if (expression.getExpressionKind() != Expression.AND_EXPR) {
                    expression.accept(cvuv);
                }
            }

            public void fPost(Expression expression) throws XQueryException {

            }


            public void visit(AndExpr ae) throws XQueryException {
                Expression lhs = ae.getLeftHandSide();
                boolean canUseLhs = false;
                boolean canUseRhs = false;

                try {
                    lhs.accept(this);
                    canUseLhs = true;
                }
                catch (AbortException e) {
                }

                Expression rhs = ae.getRightHandSide();
                try {
                    rhs.accept(this);
                    canUseRhs = true;
                }
                catch (AbortException e) {
                }

                // If both operands are free of the variables, this visitor returns normally, so an
                // enclosing AND keeps this whole subtree.
                if (canUseLhs && canUseRhs) {
                    // keep ae complete
                } else if (canUseLhs) {
                    if (lastUseable == null) {
                        lastUseable = lhs;
                    } else {
                        lastUseable = new AndExpr
                            (lastUseable,
                            this.normalizeVisitor.cloneExpression(lhs));
                    }
                    throw AbortException.Singleton;
                } else if (canUseRhs) {
                    if (lastUseable == null) {
                        lastUseable = rhs;
                    } else {
                        lastUseable = new AndExpr
                            (lastUseable,
                            this.normalizeVisitor.cloneExpression(rhs));
                    }
                    throw AbortException.Singleton;
                } else
                    throw AbortException.Singleton;
            }



        }

        CheckVarUseInAndExprArgsVisitor cvu =
            new CheckVarUseInAndExprArgsVisitor
                (vAndVD2Vars, this.normalizeVisitor);

        // The caller only gets here when the predicate uses one of the variables, so the walk
        // always ends with an abort. The result is null when no part is usable.
        try {
            predicate.accept(cvu);
            assert(false);
            return null;
        }
        catch (AbortException ae) {
            return  cvu.getResPred();
        }
    }


    /**
     * for $x in (e1, e2) return $x: the return clause becomes the sequence
     * and the variable is removed.
     */
    private void  varBoundToExprCase21(int varIx) throws XQueryException {

        // For example, "for $x in (e1, e2) return $x" becomes "(e1, e2)". If no binding remains, a
        // binding over the integer literal 0 keeps the FLWOR valid.
        Expr newRet = (Expr)(((VarDecl)variables.get(varIx)).getExpression());
        retClause = newRet;
        retClause.setXQType(null);
        retClause.setTryNormalization(true);
        variables.remove(varIx);
        if (variables.size() == 0) {
            VarDecl dfv = newForVar(newLiteralInteger("0"));
            variables.add(dfv);
        }
        this.normalizeVisitor.nvu.renameSortGroups(retClause);
        this.normalized = true;
    }


    private void  varBoundToExprCase22(int varIx) throws XQueryException {

        FLWORVarInfo fvi = (FLWORVarInfo)fviSet.get
            (((VarDecl)variables.get(varIx)).getName().getLocalPart());
        assert(fvi != null);
        ExpressionList vExprs =
            ((Expr)fvi.varDecl.getExpression()).getSequence();
        ExpressionList el = new DefaultExpressionList();

        for (int i =0; i< vExprs.size(); i ++) {
            Expression e = vExprs.get(i);
            SubstituteVarNameVisitor svn =
                new SubstituteVarNameVisitor
                (fvi.varDecl.createVarName(), e, this.normalizeVisitor);
            Expression ei;

            // All items except the last get a unique copy of the return clause. The last item uses
            // the original.
            if (i + 1 == vExprs.size()) {
                ei = svn.substitute(retClause);
            } else {
                ei = svn.substitute
                    (this.normalizeVisitor.cloneAndMakeUnique(retClause));
            }

            // An item with quantifier 1 is guarded by a FLWOR whose where is fn:exists(item), so
            // an empty item produces nothing. For example, (e1 with quantifier 0, e2 with
            // quantifier 1) gives "(r(e1), for $d in 0 where exists(e2) return r(e2))".
            int eq = this.normalizeVisitor.nvu.exprQuantifier(e);
            if (eq == Quantifier.ONE) {
                el.add(ei);
            } else if (eq == Quantifier.ZERO_OR_ONE) {
                el.add(new FLWORExpr(DefaultExpressionList.create
                                     (newForVar(newLiteralInteger("0"))),
                                       newFnExists
                                         (this.normalizeVisitor.cloneAndMakeUnique(e)),
                                     null, ei));
            } else assert(false);
        }
        retClause = new Expr(el);
        this.normalizeVisitor.nvu.renameSortGroups(retClause);
        retClause.setXQType(null);
        retClause.setTryNormalization(true);

        variables.remove(varIx);

        if (variables.size() == 0) {
            VarDecl dfv = newForVar(newLiteralInteger("0"));
            variables.add(dfv);
        }
        this.normalized = true;
    }


    /**
     * Move the for variables bound to table or external variable calls to
     * the front of the bindings. Stops at the first let variable or at a
     * for variable bound to something else than such a call or an
     * xmlquery.
     *
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private void moveSaTableToFirstFors() throws XQueryException
    {
        // A single binding has nothing to reorder.
        if (variables.size() == 1) {
            return;
        }

        int indexLastSaTable = -1;

        int maxI = variables.size();
        // Tables keep their relative order. For example, [xq, t1, xq2, t2] becomes [t1, t2, xq,
        // xq2]. The list size never changes, so maxI stays valid.
        for (int i = 0; i < maxI; i++) {

            VarDecl vd = (VarDecl)variables.get(i);
            // Stops at the first binding of type 2302, and at any binding whose shape it does not
            // know.
            if (vd.getType() == VarDecl.LET) {
                return;
            }

            if ( NormalizeVisitorUtil.isFunctionCall(vd.getExpression(),
                                                       SqlConstants.QN_TABLE) ||
                NormalizeVisitorUtil.isFunctionCall(vd.getExpression(),
                                                      SqlConstants.QN_EXTVAR)) {
                if (indexLastSaTable != i-1) {
                    variables.remove(i);
                    variables.add(indexLastSaTable + 1, vd);
                    indexLastSaTable++;
                } else {
                    indexLastSaTable = i;
                }
                continue;
            }

            if ( NormalizeVisitorUtil.isFunctionCall(vd.getExpression(),
                 SqlConstants.QN_XMLQUERY) ) {
                continue;
            }
            // we do not know.
            return;
        }
    }

    private boolean handleVarBoundToFndataXqueryCombo(int varIx) throws XQueryException {
        VarDecl v = (VarDecl)variables.get(varIx);

        Expression e = v.getExpression();
        if (!this.normalizeVisitor.nvu.isXMLQuery(e) &&
            !NormalizeVisitorUtil.isBuiltinFunctionCall(e, BuiltInFunctions.FN_DATA)) {
            return false;
        }
        // for $x in xmlquery(... return fn:data(e))
        //   => for $y in ..., let $x := fn:data($y)
        // for $x in fn:data(xmlquery(...))
        //   => for $y in xmlquery(...), let $x := fn:data($y)

        FunctionCall fn1 = (FunctionCall)e;
        // Both shapes need exactly one argument on the outer call.
        if (fn1.getArguments() == null || fn1.getArguments().size() != 1) {
            return false;
        }

        FunctionCall fn2 = null;
        if (fn1.getArguments().get(0).getExpressionKind() == Expression.FUNCTION_CALL) {
            fn2 = (FunctionCall)fn1.getArguments().get(0);
        } else if (fn1.getArguments().get(0).getExpressionKind() == Expression.FLWOR_EXPR) {
            Expression retval = ((FLWORExpr)fn1.getArguments().get(0)).getReturnExpression();
            if (retval.getExpressionKind() != Expression.FUNCTION_CALL) {
                return false;
            }
            fn2 = (FunctionCall)retval;
        }


        FLWORExpr f;
        Expression newfndata;
        // Shape one: the xmlquery argument's FLWOR returns fn:data(e). That FLWOR now returns e. A
        // new binding is bound to e's declared expression when e is a variable, or else to a fresh
        // xmlquery over the FLWOR. The original variable becomes a binding of type 2302 over
        // fn:data of the new binding.
        if (this.normalizeVisitor.nvu.isXMLQuery(fn1) &&
            NormalizeVisitorUtil.isBuiltinFunctionCall(fn2, BuiltInFunctions.FN_DATA)) {
            f = (FLWORExpr)fn2.getParent();
            f.setReturnExpression(fn2.getArguments().get(0) );
            Expression forVar = null;
            if (f.getReturnExpression().getExpressionKind() == Expression.VAR_NAME) {
                forVar = ((VarName)f.getReturnExpression()).getVariableDeclaration().getExpression();
            } else {
                forVar =
                    fn1.getFunctionDeclarations()[0].createFunctionCall(DefaultExpressionList.create(f), staticContext);
                f.setXQType(null); // clear the XQType
            }
            VarDecl vi = newForVar(forVar);
            // The new binding is inserted before the original one, which now refers to it.
            variables.add(varIx, vi);
            newfndata = fn2.getFunctionDeclarations()[0].createFunctionCall(DefaultExpressionList.create(vi.createVarName()), staticContext);
            v.setType(VarDecl.LET);
            v.setExpression(newfndata);
            this.normalized = true;
            this.retryVarNormalization = true;
            return true;
        } else if (this.normalizeVisitor.nvu.isXMLQuery(fn2) &&
            NormalizeVisitorUtil.isBuiltinFunctionCall(fn1, BuiltInFunctions.FN_DATA)) {
            Expression newxmlquery =  fn2.getFunctionDeclarations()[0].createFunctionCall(fn2.getArguments(), staticContext);
            VarDecl vi = newForVar(newxmlquery);
            variables.add(varIx, vi);
            newfndata = fn1.getFunctionDeclarations()[0].createFunctionCall(DefaultExpressionList.create(vi.createVarName()), staticContext);
            v.setType(VarDecl.LET);
            v.setExpression(newfndata);
            this.normalized = true;
            this.retryVarNormalization = true;
            return true;
        }
        return false;
    }

    private boolean moveWherePredicateToXmlquery2(int vdnoprocessed, FunctionCall p) throws XQueryException {

        FLWORExpr predicatexqargFlwor = getXMLQueryArg(p);

        VarDecl v = (VarDecl)variables.get(vdnoprocessed);
        FLWORExpr xqargFlwor = getXMLQueryArg(v.getExpression());
        // Ensures the xmlquery argument returns a FLWOR that returns a variable, so there is a
        // where clause to extend. Otherwise "return e" is wrapped as "return for $n in e return
        // $n".
        if (xqargFlwor.getReturnExpression().getExpressionKind() != Expression.FLWOR_EXPR
            || ((FLWORExpr)xqargFlwor.getReturnExpression()).getReturnExpression().getExpressionKind() !=
            Expression.VAR_NAME) {
            VarDecl newvd = newForVar(xqargFlwor.getReturnExpression());
            ExpressionList vars = DefaultExpressionList.create(newvd);
            FLWORExpr newf = new FLWORExpr(vars, null, newvd.createVarName());
            xqargFlwor.setReturnExpression(newf);
        }

        FLWORExpr newf = (FLWORExpr)xqargFlwor.getReturnExpression();

        VarDecl inputData =
                   ((VarName) newf.getReturnExpression()).getVariableDeclaration();

        // predicatexqargFlwor: xmlquery predicate that needs to be
        // pushed into the xmlquery function call.
        ExpressionList newlist = this.normalizeVisitor.nvu.mergeXmlqueryExternalVars(xqargFlwor,
            predicatexqargFlwor, v,  inputData, null);

        // If the external variables cannot be merged, nothing is moved. Any wrapping done above
        // stays in place.
        if (newlist == null) {
            return false;
        }

        // The part is taken out of the outer predicate only after the merge has succeeded.
        replacePredicateWithTrue(p);

        Expression predicateToPushInXmlquery =  predicatexqargFlwor.getReturnExpression();

        // The predicate's xmlquery return expression becomes, or is ANDed into, the where clause
        // inside the argument.
        if (newf.getWhereClause() == null) {
            newf.setWhereClause(predicateToPushInXmlquery);
        } else {
            Expression originalWhereclause = newf.getWhereClause();
            Expression newWhereClause = new AndExpr(originalWhereclause, predicateToPushInXmlquery);
            newf.setWhereClause(newWhereClause);
        }
        xqargFlwor.setVariables(newlist);
        return true;
    }

    private boolean handleExistsOfXmlcol(FunctionCall fc, int varno)
            throws XQueryException {

        assert (isVariableXMLQuery(varno));
        if (fc.getBuiltInFunction() != BuiltInFunctions.FN_EXISTS) {
            return false;
        }

        assert(fc.getArguments().size() == 1);
        Expression existsArg = fc.getArguments().get(0);

        if (!NormalizeVisitorUtil.isXMLCol(existsArg))
            return false;

        VarDecl v = (VarDecl) variables.get(varno);
        assert (v.getType() == VarDecl.FOR);
        FLWORExpr f = getXMLQueryArg(v.getExpression());
        ExpressionList el = f.getVariables();

        boolean found = false;
        // Only the leading let bindings of the xmlquery argument are searched. The loop stops at
        // the first binding that is not a let.
        for (int i = 0, maxI = el.size();
             i < maxI && !found && ((VarDecl)el.get(i)).isLet(); i++) {
            found = ((VarDecl)el.get(i)).getExpression().equalsExpression(existsArg);
        }
        if (!found) {
            return false;
        }
        // the column is already bound by a let of the xmlquery argument;
        // the exists() test is replaced by true.
        replacePredicateWithTrue(fc);

        this.normalized = true;
        return true;
    }

    private void  replacePredicateWithTrue(FunctionCall currPredicate)
            throws XQueryException {
        // There are three cases. The whole predicate is dropped; an AND operand is replaced by the
        // other operand; any other position gets builtin 50184 in its place.
        if (predicate == currPredicate) {
            predicate = null;
        }
        else if (currPredicate.getParent() != null &&
                 currPredicate.getParent().getExpressionKind() == Expression.AND_EXPR) {
            AndExpr ae = (AndExpr)currPredicate.getParent();
            Expression andreplacer = null;
            if (ae.getLeftHandSide() == currPredicate)
                andreplacer = ae.getRightHandSide();
            else {
                assert(ae.getRightHandSide() == currPredicate);
                andreplacer = ae.getLeftHandSide();
            }
            // If the AND is the top of the predicate, the working field is updated directly,
            // because the FLWOR still holds the old tree.
            if (ae == predicate)
                predicate = andreplacer;
            else
                NormalizeVisitorUtil.hookUpInParent(ae.getParent(), ae, andreplacer);
        } else {
            FunctionCall fnTrue =
                StaticContext.createBuiltInFunctionCall
                (BuiltInFunctions.FN_TRUE, new DefaultExpressionList());
         NormalizeVisitorUtil.hookUpInParent(currPredicate.getParent(),
                                       currPredicate, fnTrue);
        }
    }

    /**
     * Goes through the AND-ed parts of a predicate and tries to move each
     * of them into the xmlquery bound to the variable vdnobeingprocessed.
     * A part may not use a later variable.
     * @param vdnobeingprocessed variable number being tested.
     * @param e Expression to introspect.
     * @return true if the expression could be moved.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private boolean  moveWherePredicateToXmlquery(int vdnobeingprocessed,
            Expression e)
            throws XQueryException {
        assert (isVariableXMLQuery(vdnobeingprocessed));

        if (e == null) {
            return false;
        }

        switch (e.getExpressionKind()) {
        case Expression.AND_EXPR:
        {
            AndExpr ae = (AndExpr)e;
            boolean leftChanged =
                moveWherePredicateToXmlquery(vdnobeingprocessed, ae.getLeftHandSide());
            boolean rightChanged =
                moveWherePredicateToXmlquery(vdnobeingprocessed, ae.getRightHandSide());
            return leftChanged || rightChanged;
        }
        case Expression.FUNCTION_CALL:
            if (this.normalizeVisitor.nvu.isXMLQuery(e)) {
                // An xmlquery part moves only if it uses this variable and none of the later ones.
                if (!NormalizeVisitorUtil.exprContainsVarname
                        (e,(VarDecl)variables.get(vdnobeingprocessed))) {
                    return false;
                }
                for (int j=vdnobeingprocessed+1; j<variables.size(); j++) {
                    VarDecl v = (VarDecl)variables.get(j);
                    if (NormalizeVisitorUtil.exprContainsVarname(e,v)) {
                        return false;
                    }
                }
                return moveWherePredicateToXmlquery2(vdnobeingprocessed, (FunctionCall)e);
            }
            else if (((FunctionCall)e).isConstructorFunction()) {
                Expression arg = ((FunctionCall)e).getArguments().get(0);
                if (this.normalizeVisitor.nvu.isXMLQuery(arg)) {
                    // the cast wraps an xmlquery: push the cast into the
                    // xmlquery first.
                    for (int j=vdnobeingprocessed+1; j<variables.size(); j++) {
                        VarDecl v = (VarDecl)variables.get(j);
                        if (NormalizeVisitorUtil.exprContainsVarname(e,v)) {
                            return false;
                        }
                    }
                    Expression newExpr =
                        this.normalizeVisitor.nvu.pushInSaXmlQuery
                        ( (FunctionCall)e, false);
                    assert (newExpr != null);

                    return moveWherePredicateToXmlquery2(vdnobeingprocessed, (FunctionCall)newExpr);
                }
                return false;
            }
            else {
                return handleExistsOfXmlcol( (FunctionCall)e, vdnobeingprocessed);
            }
        default:
            return false;
        }
    }


    /**
     * Moves the parts of the where clause that can be moved into the
     * xmlquery bound to the variable at varIx.
     *
     * @param varIx index of the variable.
     * @return true if the predicate was changed.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private boolean moveWherePredicateToXmlquery(int varIx)
            throws XQueryException {

        VarDecl v = (VarDecl)variables.get(varIx);
        Expression e = v.getExpression();
        if (!this.normalizeVisitor.nvu.isXMLQuery(e)) {
            return false;
        }

        FLWORExpr xqueryargflwor = getXMLQueryArg(e);

        boolean changedPredicate =
           moveWherePredicateToXmlquery(varIx, predicate);
        if (!changedPredicate) {
            return false;
        }

        // refresh the types of the xmlquery and its argument
        xqueryargflwor.setXQType(null);
        v.getExpression().setXQType(null);
        checkValidFLWOR();
        this.normalizeVisitor.nvu.clearXQType(v);
        this.normalized = true;
        return true;
    }

    private void checkValidFLWOR() throws XQueryException {
        // The working fields are the only up-to-date copy of the clauses. This must run before
        // anything walks the FLWOR tree, such as initVarInfo or the clearing of variable
        // references.
        currFlwor.setVariables2(variables);
        currFlwor.setWhereClause(predicate);
        currFlwor.setOrderByClause(orderBy);
        currFlwor.setReturnExpression(retClause);
    }

    /**
     * Move the xquery RET CLAUSE to a 'for'- binding.
     *
     * @return true if the for expression could be moved.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private boolean  moveXMLQueryReturnToFor()
            throws XQueryException {

        if (!this.normalizeVisitor.nvu.isXMLQuery(retClause)) {
            return false;
        }

        // Only a non-atomic xmlquery return is moved into a new trailing binding, with the return
        // clause becoming a reference to it.
        if (this.normalizeVisitor.nvu.isAtomic(retClause))
            return false;

        Expression originalFlwor = retClause.getParent();
        VarDecl newvd = newForVar(retClause);
        retClause = newvd.createVarName();
        variables.add(newvd);
        // The parent is set directly because the variables list is written back to the FLWOR only
        // later.
        newvd.setParent(originalFlwor);
        this.normalized = true;
        return true;
    }

    /**
     * Move the xmlquery bound to the variable at varIx into the xmlquery of
     * the next variable that uses it, if that variable is its only user
     * and uses it only as external variables.
     *
     * @param varIx index of the variable.
     * @return true if succeeded.
     */
    private boolean moveForXMLQueryToNextForLoop(int varIx)
            throws XQueryException {

        if (varIx+1 == variables.size()) {
            return false;
        }

        VarDecl v = (VarDecl)variables.get(varIx);
        Expression e = v.getExpression();
        if (!this.normalizeVisitor.nvu.isXMLQuery(e)) {
            return false;
        }

        FLWORVarInfo info = (FLWORVarInfo) fviSet.get(v.getName().getLocalPart());
        // a following variable has to use the current one
        if (info.getNxtVarUseCount() == 0) {
            return false;
        }

        if (info.getTotalUseCount() > info.getNxtVarUseCount()) { // the current variable is used elsewhere.
            return false;
        }

        // first following variable using the current one
        int vardeclusing = -1;
        for (int i = varIx+1;
             i< variables.size() && vardeclusing == -1; i++) {

            if (info.getNxtVarUseCountPerVar(i) >0) {
                vardeclusing = i;
            }
        }
        assert (vardeclusing != 0);

        if (info.getTotalUseCount() > info.getNxtVarUseCountPerVar(vardeclusing)) {
            return false;
        }

        VarDecl nextv = (VarDecl)variables.get(vardeclusing);

        Expression nexte = nextv.getExpression();
        if (!this.normalizeVisitor.nvu.isXMLQuery(nexte)) {
            return false;
        }
        if (this.normalizeVisitor.nvu.isAtomic(nexte)) {
            return false;
        }

        FLWORExpr nextxqflwor = getXMLQueryArg(nexte);


        // all uses have to be external variables of the next xmlquery
        ExpressionList nextXQueryExtVars = nextxqflwor.getVariables();
        // Counts the external variables of the next xmlquery that are bound directly to a
        // reference to v. Every use must be one of these.
        int usedAsExtVar = 0;
        for (int i =0, maxI = nextXQueryExtVars.size(); i< maxI; i++) {
            VarDecl nextXQueryExtVar = (VarDecl)nextXQueryExtVars.get(i);
            if (nextXQueryExtVar.getExpression().getExpressionKind() == Expression.VAR_NAME &&
                ((VarName)nextXQueryExtVar.getExpression()).getVariableDeclaration() == v)
                usedAsExtVar++;
        }
        if (info.getTotalUseCount() != usedAsExtVar) {
            return false;
        }

        FLWORExpr mainxqflwor = getXMLQueryArg(e);

        // The merge must refer to the new binding, which is checked by the assertion below. It
        // becomes the single binding wrapped around the next xmlquery's return expression.
        VarDecl newvd = newForVar(newLiteralString("0"));
        ExpressionList newlist = this.normalizeVisitor.nvu.mergeXmlqueryExternalVars(mainxqflwor,
            nextxqflwor, v,  newvd, mainxqflwor.getReturnExpression());

        if (newlist == null) {
            return false;
        }

        assert(newvd.getReferenceCount() > 0);
        ExpressionList vars = DefaultExpressionList.create(newvd);
        FLWORExpr newf = new FLWORExpr(vars, null, nextxqflwor.getReturnExpression());
        FLWORExpr newxqueryarg = new FLWORExpr(newlist,
            null, newf);
        ((FunctionCall)nexte).getArguments().set(0, newxqueryarg);
        XQType type = this.normalizeVisitor.nvu.getExprType(newxqueryarg);

        // If the merged argument types as empty, the next binding becomes an empty Expr.
        if (type != null && type.isEmpty()) {
            nextv.setExpression(new Expr());
        }
        this.normalizeVisitor.nvu.clearXQType(nexte);
        this.normalizeVisitor.nvu.clearVarReferences
            (nextv, true, true);
        // v is removed last because all its uses now live inside the next xmlquery.
        variables.remove(varIx);
        this.normalized = true;
        return true;
    }


    /**
     * @param e an xmlquery function call.
     * @return the FLWOR argument of the xmlquery function call.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */

    private FLWORExpr getXMLQueryArg(Expression e)
            throws XQueryException {
        return (normalizeVisitor.nvu.getXMLQueryArg(e));
    }

    /**
     * @param index index to a variable.
     * @return whether this variable is bound by a xmlquery function.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private boolean isVariableXMLQuery(int index)
            throws XQueryException {
        return this.normalizeVisitor.nvu.isXMLQuery(
                   ((VarDecl)variables.get(index)).getExpression());
    }

    /**
     *
     * @param e Expression To be parsed.
     * @return is a function call to the table function.
     */
    private boolean isSaTable(Expression e) {
        return (NormalizeVisitorUtil.isFunctionCall(e, SqlConstants.QN_TABLE));
    }

    /**
     *
     * @param e Expression To be parsed.
     * @return is a function call to the column function.
     */
    private boolean isSaCol(Expression e) {
        return (NormalizeVisitorUtil.isFunctionCall(e, SqlConstants.QN_COL));
    }


    private boolean isEmptySequence(Expression expr)
            throws XQueryException {
        // Only an Expr-kind node with no items counts. A null expression is not empty.
        return expr != null && expr.getExpressionKind() == Expression.EXPR &&
                ((Expr)expr).isEmpty();
    }

    private FunctionCall newFnExists(Expression arg)
            throws XQueryException {
        return NormalizeVisitorUtil.newFc(BuiltInFunctions.FN_EXISTS, arg);
    }

    private Literal newLiteralInteger(String value)
            throws XQueryException {
        return new Literal(Literal.INTEGER, value);
    }

    private Literal newLiteralString(String value)
            throws XQueryException {
        return new Literal(Literal.STRING, value);
    }

    private VarDecl newForVar(Expression expr)
            throws XQueryException {
        return this.normalizeVisitor.nvu.newForVar(expr);
    }

    /**
     * Collects the names of the columns of vd that are compared for
     * equality with a loop-invariant expression in the AND-ed parts of
     * the where clause.
     *
     * @param vd A VarDecl.
     * @param e  Expression to introspect.
     * @param colnames Set
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private void extractUniqueFiltersFromWhereClause(VarDecl vd, Expression e,
            Set colnames)
            throws XQueryException {

        // Only the top-level chain of AND operands is examined. Comparisons under other operators
        // are ignored.
        if (e == null) {
            return;
        }

        switch (e.getExpressionKind()) {
        case Expression.AND_EXPR:
        {
            AndExpr ae = (AndExpr)e;
            extractUniqueFiltersFromWhereClause
                (vd, ae.getLeftHandSide(), colnames);
            extractUniqueFiltersFromWhereClause
                (vd, ae.getRightHandSide(), colnames);
            break;
        }

        case Expression.COMPARISON_EXPR:
        {
            ComparisonExpr ce = (ComparisonExpr)e;
            // Both operand orders are tried, so both "col = v" and "v = col" are recognized.
            if (ce.getOperator() == ComparisonExpr.EQ) {
                String colnametoadd = checkColumnEqLoopInvariant
                    (vd, ce.getLeftHandSide(), ce.getRightHandSide());
                if (colnametoadd == null) {
                    colnametoadd = checkColumnEqLoopInvariant
                        (vd, ce.getRightHandSide(), ce.getLeftHandSide());
                }
                if (colnametoadd != null) {
                    colnames.add(colnametoadd);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    private String checkColumnEqLoopInvariant(Expression vd, Expression column,
            Expression loopInvariant)
            throws XQueryException {
        // The column call's first argument must refer to vd itself, and its second argument is a
        // literal holding the column name.
        if (isSaCol(column)) {
            FunctionCall fc = (FunctionCall)column;
            Expression arg1 = fc.getArguments().get(0);
            assert(arg1.getExpressionKind() == Expression.VAR_NAME);
            VarName vn = (VarName)arg1;
            VarDecl colvardecl = vn.getVariableDeclaration();
            if (colvardecl == vd && isLoopInvariant(loopInvariant)) {
                Expression colnamearg = fc.getArguments().get(1);
                assert(colnamearg.getExpressionKind() == Expression.LITERAL);
                Literal l = (Literal)colnamearg;
                return l.getCharacters();
            }
        }
        return null;
    }

    /**
     * check if the given expression is loop invariant.
     * @param expr to be scanned
     * @return true if the given e is loop invariant.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private boolean isLoopInvariant(Expression expr) throws XQueryException {

        class CheckLoopInvariant extends AllExpressionVisitor {

            boolean check=true;

            public boolean isLoopInvariant(Expression expr)
                    throws XQueryException {
                check = true;
                expr.accept(this);
                return check;
            }

            public void visit(VarName vn) throws XQueryException
            {
                VarDecl varDecl = vn.getVariableDeclaration();
                // Only variables bound by the current FLWOR can vary per tuple, unless their
                // expression has occurrence 1. Variables from outer scopes count as invariant.
                if (varDecl.getParent() == currFlwor &&
                    (NormalizeFlworExpr.this.normalizeVisitor.nvu.getExprType
                           (varDecl.getExpression()).getOccurrence() != Quantifier.ZERO_OR_ONE)) {
                    check = false;
                }
            }
        }

        CheckLoopInvariant clv = new CheckLoopInvariant();
        return clv.isLoopInvariant(expr);
    }

    /**
     * Quantify according to the dbms metadata: a table variable whose where
     * clause compares a unique row identifier with loop-invariant values
     * yields at most one row.
     *
     * @param vd the variable declaration.
     * @param whereclause the where clause.
     * @return the quantifier of vd, 0 if vd is not bound to a table.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private int quantifyFromMetadata(VarDecl vd, Expression whereclause)
            throws XQueryException {

        // The result is 0 for a non-table binding, 1 when the binding yields at most one row, and
        // 3 otherwise.
        int retval = 3;

        Expression t = vd.getExpression();
        if (t.getExpressionKind() == Expression.FUNCTION_CALL &&
            ((FunctionCall)t).getName().equalsIgnorePrefix(SqlConstants.QN_TABLE)) {
            FunctionCall satable = (FunctionCall)t;
            // An occurrence of 1 set earlier is trusted, and not checked again against the where
            // clause.
            if (satable.getXQType() != null && satable.getXQType().getOccurrence() == Quantifier.ZERO_OR_ONE) {
                this.normalizeVisitor.logger.log("NormalizeFlwor",
                    "quantifyFromMetadata", "vd " + vd.getName() + " already quantifier ZERO_OR_ONE");
                return 1;
            }
            if (!this.normalizeVisitor.extractorPragma.enableUniqueIndexOptimization()) {
                if(this.normalizeVisitor.logger.isLoggable()) {
                    this.normalizeVisitor.logger.log("NormalizeFlwor", "quantifyFromMetadata", "enable-unique-index-optimization=no; skipping unique index optimization.");
                }
                return retval;
            }
            // For example, "where col($t, 'ID') eq $p" with ID a unique row identifier of the
            // table gives 1.
            Set pkeys = new HashSet();
            extractUniqueFiltersFromWhereClause(vd, whereclause, pkeys);
            if (pkeys.size() == 0) {
                return retval;
            }

            ExpressionList args = satable.getArguments();

            assert (args.size() == 3);

            // The three literals are passed as catalog, owner and table name. A missing literal is
            // passed as null.
            Literal tabdblit = (Literal)args.get(0);
            Literal tabownerlit = (Literal)args.get(1);
            Literal tabnamelit = (Literal)args.get(2);
            ExtractorMetaData emd = this.normalizeVisitor.extractorMetaData;
            TableCollectionMetaData tablecmd =
                emd.getDatabaseTable
                (tabdblit == null ? null : tabdblit.getCharacters(),
                 tabownerlit == null ? null : tabownerlit.getCharacters(),
                 tabnamelit == null ? null : tabnamelit.getCharacters());
            assert (tablecmd != null) : "we should find the metadata of the table";

            if (emd.IsUniqueRowIdentifier(tablecmd, pkeys)) {
                retval = 1;
                // The type is set and the cached types of the binding and its FLWOR are cleared
                // only when the occurrence actually changes, so normalized is not raised again on
                // each retry.
                if (satable.getXQType() == null ||
                    satable.getXQType().getOccurrence() != Quantifier.ZERO_OR_ONE) {
                    satable.setXQType(XQType.createElement().setOccurrence(Quantifier.ZERO_OR_ONE));

                    this.normalized = true;
                    this.normalizeVisitor.nvu.clearXQType(vd);
                    // parent is the flwor
                    this.normalizeVisitor.nvu.clearXQType(vd.getParent());

                    if (this.normalizeVisitor.logger.isLoggable()) {
                        this.normalizeVisitor.logger.log("NormalizeFlwor",
                            "quantifyFromMetadata", vd.getName() + ": " + pkeys +
                            " is unique index for table '" +
                            tablecmd.getName() + "'.");
                    }
                }
            } else {
                retval = 3;
            }

            return retval;
        }

        return 0;
    }

    /**
     * A let variable with a suitable type declaration bound to a FLWOR
     * over tables only: those tables are marked as yielding at most one row.
     *
     * @param vd the variable declaration.
     * @return the quantifier of vd.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    private int quantifyFromTypeDeclaration(VarDecl vd)
            throws XQueryException {

        int retval = 3;

        if (vd.getType() != VarDecl.LET) {
            return retval;
        }

        if (vd.getTypeDeclaration() == null) {
            return retval;
        }

        SequenceType st = vd.getTypeDeclaration();
        // Only occurrence indicators 103 and 100 qualify.
        if (st.getOccurrenceIndicator() != SequenceType.ONE &&
            st.getOccurrenceIndicator() != SequenceType.ZERO_OR_ONE) {
            return retval;
        }

        if (vd.getExpression().getExpressionKind() != Expression.FLWOR_EXPR) {
            return retval;
        }

        FLWORExpr f = (FLWORExpr)vd.getExpression();
        ExpressionList el = f.getVariables();

        // All bindings are checked before any is marked, so nothing changes unless every binding
        // is of type 2301 over a table call.
        for (int i = 0, maxI = el.size(); i < maxI; i++) {
            VarDecl vd1 = (VarDecl)el.get(i);

            if (vd1.getType() != VarDecl.FOR)
                return retval;

            Expression exp = vd1.getExpression();
            if (!NormalizeVisitorUtil.isFunctionCall(exp, SqlConstants.QN_TABLE))
                return retval;
        }

        for (int i = 0,  maxI = el.size(); i < maxI; i++) {
            VarDecl vd1 = (VarDecl)el.get(i);
            Expression exp = vd1.getExpression();
            if (exp.getXQType() == null ||
                exp.getXQType().getOccurrence() != Quantifier.ZERO_OR_ONE) {
                exp.setXQType(XQType.createElement().setOccurrence(Quantifier.ZERO_OR_ONE));
                this.normalized = true;
                this.normalizeVisitor.nvu.clearXQType(vd1);
            }
        }

        // clear the XQType at all levels.
        this.normalizeVisitor.nvu.clearXQType(f);
        this.normalizeVisitor.nvu.clearXQType(vd);
        this.normalizeVisitor.nvu.clearXQType(vd.getParent());
        return 1;
    }


    /**
     * Initializes the FLWORVarInfo Data structure. Clears all use of counts.
     *
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    void initVarInfo() throws XQueryException {

        // The tree must match the working fields before types and quantifiers are computed from
        // it.
        checkValidFLWOR();

        fviSet = new HashMap();
        for (int i = 0; i < variables.size(); i++) {
            VarDecl currVar = (VarDecl)variables.get(i);
            FLWORVarInfo cfvi =
                new FLWORVarInfo(this, variables.size(), currVar);
            cfvi.quantifierFromTypeDeclaration =
                quantifyFromTypeDeclaration(currVar);
            // Computed from the current predicate, so it must run again whenever the predicate
            // changes.
            cfvi.quantifierFromDBMSMetadata =
                quantifyFromMetadata(currVar, predicate);

            // Called only for its effect. The returned type is discarded.
            this.normalizeVisitor.nvu.getExprType(currVar);
            cfvi.setQuantifier
                (this.normalizeVisitor.nvu.exprQuantifier
                 (currVar.getExpression()));
            cfvi.removeVarUseCounts();
            fviSet.put(currVar.getName().getLocalPart(), cfvi);
        }
    }

    /**
     * Determines the number of times each variable is used.
     *
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    void getUseCounts() throws XQueryException {
        // The counts are reset first so that repeated calls do not accumulate.
        for (int i = 0; i < variables.size(); i++) {
            VarDecl currVar = (VarDecl)variables.get(i);
            FLWORVarInfo cfvi = (FLWORVarInfo) fviSet.get
                (currVar.getName().getLocalPart());
            cfvi.initVarUseCounts();
        }

        getVariablesUseCount();
        getPredicateUseCount();
        getOrderByUseCount();
        getRetClauseUseCount();
    }

    /**
     * Determines the number of times each variable is used in the associated
     * list of variable bindings.
     *
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    void getVariablesUseCount()
            throws XQueryException {
        for (int i = 0; i < variables.size(); i++) {
            // Area codes: 1 is the bindings (together with the index of the binding holding the
            // use), 2 the predicate, 3 the order by, 4 the return clause.
            getUseCount(1,
                        i,
                        ((VarDecl)(variables.get(i))).getExpression());
        }
    }

    /**
     * Determines the number of times each variable is used in the
     * associated predicate.
     *
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    void getPredicateUseCount()
            throws XQueryException {
        if (predicate != null) {
            getUseCount(2, -1, predicate);
        }
    }

    /**
     * Determines the number of times each variable is used in the
     * associated order by clause.
     *
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    void getOrderByUseCount()
            throws XQueryException {
        if (orderBy != null) {
            getUseCount(3, -1, orderBy);
        }
    }

    /**
     * Determines the number of times each variable is used in the
     * return clause.
     *
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    void getRetClauseUseCount()
            throws XQueryException {
        getUseCount(4, -1, retClause);
    }

    /**
     * Visitor for determining variable use counts.
     *
     * @param uct Use count type.
     * @param vardeclvisited The visited variable declaration
     * @param e  Expression to introspect.
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    void getUseCount(int uct, int vardeclvisited, Expression e)
            throws XQueryException {
        class UseCountVisitor extends AllExpressionVisitor {

            /**
             * FLWOR var bind map.
             */
            private final HashMap _fviSet;
            /***
             * use count type.
             */
            private final int useCountType;
            /**
             * Visisted Var declaration.
             */
            private final int _vdvisited;

            public UseCountVisitor(HashMap fviSet, int uct, int vdvisited) {
                _fviSet = fviSet;
                useCountType = uct;
                _vdvisited = vdvisited;
            }

            /**
             * vist.
             *
             * @param vn VarName.
             * @throws XQueryException Problem accessing or using the sqlTable metadata.
             */
            public void visit(VarName vn) throws XQueryException {
                FLWORVarInfo cfvi = (FLWORVarInfo)_fviSet.get
                    (vn.getName().getLocalPart());
                // Names not bound by this FLWOR, such as outer variables, are not counted.
                if (cfvi == null) {
                    return;
                }
                switch (useCountType) {

                case 1:
                    assert(_vdvisited >= 0);
                    cfvi.setNxtVarUseCount
                        (cfvi.getNxtVarUseCount() + 1);
                    cfvi.setNxtVarUseCountPerVarno
                         (_vdvisited, cfvi.getNxtVarUseCountPerVar(_vdvisited) +1);
                    break;

                case 2:
                    assert(_vdvisited == -1);
                    cfvi.setPredicateUseCount
                        (cfvi.getPredicateUseCount() + 1);
                    break;

                case 3:
                    assert(_vdvisited == -1);
                    cfvi.setOrderByUseCount
                        (cfvi.getOrderByUseCount() + 1);
                    break;

                case 4:
                    assert(_vdvisited == -1);
                    cfvi.setRetClauseUseCount
                        (cfvi.getRetClauseUseCount() + 1);
                    break;

                default:
                    assert(false);
                    break;
                }
            }
        }

        UseCountVisitor ucv = new UseCountVisitor(fviSet, uct, vardeclvisited);
        e.accept(ucv);
    }

    /**
     * Has expression ID.
     *
     * @param e Expression
     * @return boolean
     * @throws XQueryException Problem accessing or using the sqlTable metadata.
     */
    boolean hasExprId(Expression e) throws XQueryException {
        // Mode 1 is passed. The expression has an ExprId only when the call returns 1.
        return (this.normalizeVisitor.assignExprId(e, 1) == 1);
    }
}

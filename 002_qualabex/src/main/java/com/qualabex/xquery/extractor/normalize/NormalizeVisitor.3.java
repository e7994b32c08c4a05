package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DirCommentConstructor;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DirPIConstructor;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.Module;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.CheckSupportedAfterNormalization;
import com.qualabex.xquery.extractor.CheckSupportedBeforeNormalization;
import com.qualabex.xquery.extractor.ExtractorConnection;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The method to invoke on the object is substituteAll.<br/>
 * -- A rewriting of XQuery expressions produced by the XQuery parser,
 * using information from the static context.
 */
@SuppressWarnings("fallthrough")
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

    protected final Logger logger =
        LogManager.getInstance().comEllefenXqueryExtractorNormalize;
    protected final Logger extractorlogger =
        LogManager.getInstance().comEllefenXqueryExtractor;
    StaticContext staticContext = null;

    private PreNormalizeVisitor _preNormalizeVisitor = null;
    protected ExtractorConnection _extractorConnection = null;
    protected ExtractorMetaData extractorMetaData = null;

    private int fixedId;
    private Map inlinedCollectionMap;
    private Map inlinedCollectionMapBySchemaType;
    private boolean GCtoVCOccurred;

    // cached expressions keyed by Integer id
    HashMap treeExpressions; 		 
    /**
     * Recomputed from option 13 at the start of each query.
     */
    boolean generateNodeIds; // one time per tree
    
    protected AllExpressionVisitor resetXQTypeVisitor = null;
    protected AllExpressionVisitor setTryNormalizationVisitor = null;
    protected AllExpressionVisitor clearTryNormalizationVisitor = null;
    private NormalizeFlworExpr normalizeFlwor = null;
    private ReducePathExprVisitor reducePathExpr = null;
    private AssignExprId assignExprId = null;

    private boolean retypeNormalized;
    private boolean retryNormalized;
    private boolean localNormalizeOptimization;
    boolean buildExistsTopPredicate;
    boolean keepIfExpr;
    boolean doPrenormalizationStuff = true;
    private Expression.CloneContext cloneContext;
    protected boolean isUpdatingQuery;

    protected NormalizeVisitorUtil nvu;

    // counters reported in the log
    private int neCnt = 0;
    private int exprChangedCnt = 0;

    private ExpressionList _mainModuleDeclarations = null;

    // references the Tom slot accessors and constructors; never meant to run
    private final void dummyTomMakeFunctionLoader2() {
        // null instanceof is always false, so the block below never runs. If this were called with
        // assertions disabled, only the tom_make calls at the end would execute, with null
        // arguments.
        assert false;
        if (null instanceof Expression) {
            Expression tom_match3_1 = (Expression) null;
            if (tom_is_fun_sym_SaCol(tom_match3_1)) {
                tom_get_slot_SaCol_arg1(tom_match3_1);
                tom_get_slot_SaCol_arg2(tom_match3_1);
                tom_get_slot_SaCol_arg3(tom_match3_1);
                tom_get_slot_SaCol_arg4(tom_match3_1);
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaXmlCol(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaXmlCol_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaXmlCol_arg2(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaTable(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaTable_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaTable_arg2(tom_match3_1);
                Expression tom_match3_1_arg3 = tom_get_slot_SaTable_arg3(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                Expression tom_g = tom_match3_1_arg3;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaI2n(tom_match3_1)) {
                Expression tom_match3_1_arg = tom_get_slot_SaI2n_arg(tom_match3_1);
                Expression tom_e = tom_match3_1_arg;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaI2av(tom_match3_1)) {
                Expression tom_match3_1_arg = tom_get_slot_SaI2av_arg(tom_match3_1);
                Expression tom_e = tom_match3_1_arg;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaKeyVal(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaKeyVal_arg1(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaSortGroup(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaSortGroup_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaSortGroup_arg2(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaExtVar(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaExtVar_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaExtVar_arg2(tom_match3_1);
                Expression tom_match3_1_arg3 = tom_get_slot_SaExtVar_arg3(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                Expression tom_g = tom_match3_1_arg3;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaExtVarInstances(tom_match3_1)) {
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaExtVarInstance(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaExtVarInstance_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaExtVarInstance_arg2(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaIfNull(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaIfNull_arg1(tom_match3_1);
                Expression tom_match3_1_arg2 = tom_get_slot_SaIfNull_arg2(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                Expression tom_f = tom_match3_1_arg2;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
            if (tom_is_fun_sym_SaXmlQuery(tom_match3_1)) {
                Expression tom_match3_1_arg1 = tom_get_slot_SaXmlQuery_arg1(tom_match3_1);
                Expression tom_e = tom_match3_1_arg1;
                boolean tom_match3_tom_anti_constraints_status = true;
            }
        }
        tom_make_SaSortGroup(null, null);
        tom_make_SaIfNull(null, null);
        tom_make_SaI2n(null);
        tom_make_SaI2av(null);
        tom_make_SaKeyVal(null);
        tom_make_SaXmlQuery(null);
    }

    public NormalizeVisitor(StaticContext sc, ExtractorConnection conn,
                            NormalizeVisitorUtil nvu) throws XQueryException {
        super(sc);
        // conn is dereferenced two lines below, so a null conn throws there even when assertions
        // are disabled.
        assert (sc != null && conn != null);
        // The clone context shares this generator, so clones get fresh names with the same prefix
        // as the visitor's own variables.
        vng = new VarNameGenerator("nrm");
        cloneContext = new Expression.CloneContext(true, new VariableContext(), vng);
        staticContext = sc;
        _extractorConnection = conn;
        // The connection's metadata must be an ExtractorMetaData, or construction fails with a
        // ClassCastException.
        extractorMetaData = (ExtractorMetaData)_extractorConnection.getXQueryMetaData();

        // Types are cleared bottom-up over every node so a later retype starts from nothing.
        resetXQTypeVisitor = new AllExpressionVisitor( new AllExpressionVisitor.Functor() {
                @Override
			public void fPost(Expression expr) {
                    expr.setXQType(null);
                }
                @Override
			public void fPre(Expression expr) {
                }
            });
        // Every node except kind 79 is marked to be tried for normalization.
        setTryNormalizationVisitor = new AllExpressionVisitor( new AllExpressionVisitor.Functor() {
                @Override
			public void fPost(Expression expr) {
                    if (expr.getExpressionKind() == 79)
                        expr.setTryNormalization(false);
                    else
                        expr.setTryNormalization(true);
                }
                @Override
			public void fPre(Expression expr) {
                }
            });
        // Marks a whole subtree so the normalization rules leave it alone.
        clearTryNormalizationVisitor = new AllExpressionVisitor( new AllExpressionVisitor.Functor() {
                @Override
			public void fPost(Expression expr) {
                    expr.setTryNormalization(false);
                }
                @Override
			public void fPre(Expression expr) {
                }
            });

        assignExprId = new AssignExprId(this);
        fixedId = 0;
        treeExpressions = new HashMap();
        inlinedCollectionMap = new HashMap();
        inlinedCollectionMapBySchemaType = new HashMap();

        // Both helpers receive this before construction finishes; nvu must be non-null and is
        // linked back to this visitor.
        _preNormalizeVisitor = new PreNormalizeVisitor(this);
        this.nvu = nvu;
        nvu.setNormalizeVisitor(this);
    }

    /**
     * With nvIsCachedAtConnection false the three maps are dropped. The helper visitors are reset
     * in both cases.
     */
    public void reset(boolean nvIsCachedAtConnection) {
        if (! nvIsCachedAtConnection) {
            inlinedCollectionMap = null;
            inlinedCollectionMapBySchemaType = null;
            treeExpressions = null;
        }
        if (_preNormalizeVisitor != null)
            _preNormalizeVisitor.reset();
        if (normalizeFlwor != null)
            normalizeFlwor.reset();
        if (reducePathExpr != null)
            reducePathExpr.reset();
    }

    /**
     * Public method to call on this object.
     * Performs the normalization of a query.
     * @param expression - The raw query from the query analyzer.
     * @param extractorPragma - A class containing parsed 'extractor' pragma options.
     * @return A normalized query.
     */
    public Expression substituteAll(Expression expression, ExtractorPragma extractorPragma)
        throws XQueryException
    {
        Expression retval = substituteAll(new Expression[] {expression}, extractorPragma);
        return retval;
    }

    /**
     * Same as substituteAll(Expression ...), but uses multiple Expressions.
     * Used to normalize all modules at once and get a single MainModule.
     * @return A single normalized query, with the other modules' declarations of kind 70
     * added to the first module's prolog.
     */
    public Expression substituteAll(Expression[] expression, ExtractorPragma extractorPragma)
        throws XQueryException
    {
        // The first element must be a Module; it receives the kind 70 declarations of every later
        // module, in module order and then declaration order. An empty array fails on the index
        // before any work is done.
        assert(expression[0] instanceof Module);
        // collect the other modules' declarations of kind 70 in the main module's prolog
        Module mainModule = (Module)expression[0];
        for (int mc = 1; mc < expression.length; mc++) {
            assert(expression[mc] instanceof Module);
            Prolog cp = ((Module)expression[mc]).getProlog();
            ExpressionList decls = cp.getDeclarations();
            for (int dc = 0; dc < decls.size(); dc++) {
                Expression currDecl = decls.get(dc);
                if (currDecl.getExpressionKind() == 70) {
                    mainModule.getProlog().getDeclarations().add(currDecl);
                }
            }
        }
        // The full path is requested here, so pre-normalization is followed by the main traversal.
        Expression retval = substituteAll(expression[0], extractorPragma, false);
        // The updating flag found during normalization must agree with the static context; only a
        // true value is pushed onto the main module.
        assert(staticContext.isUpdating() == isUpdatingQuery);
        if (isUpdatingQuery) {
            mainModule.setUpdating(true);
        }
        // reset(true) keeps the maps so a visitor cached on the connection can be reused for the
        // next query.
        reset(true);
        return retval;
    }

    private Expression substituteAll(Expression expression, ExtractorPragma extractorPragma,
                                     boolean preNormalizeOnly)
            throws XQueryException {
        // Entries with negative keys survive from one call to the next; only non-negative ids are
        // purged. The map is null after reset(false), hence the guard.
        if (treeExpressions != null) {
            // drop the cached treeExpressions with non-negative ids
            Iterator keys = treeExpressions.keySet().iterator();
            while (keys.hasNext()) {
                Integer currKey = (Integer)keys.next();
                if (currKey.intValue() >= 0)
                    keys.remove();
            }
        }
        // initOptions reads from extractorPragma, so the field must be assigned first; it also
        // clears isUpdatingQuery for this query.
        this.extractorPragma = extractorPragma;
        initOptions();
        // if there is a statement option 'generateNodeIds' set to true generate nIds
        generateNodeIds = false;
        // A missing option 13 means no ids; the value is recomputed on every call rather than kept
        // from the previous query.
        if (staticContext.getOption(13) != null)
            generateNodeIds   = staticContext.getOption(13).getTypedValueAsBoolean();
        else
            generateNodeIds = false;

        nvu.doInitialTyping(expression);

        class CSBNF implements StaticContext.VisitFunctor {
            CheckSupportedBeforeNormalization csbn = null;
            public CSBNF(CheckSupportedBeforeNormalization csbn) {
                this.csbn = csbn;
            }
            @Override
            public void visit(Expression expression) throws XQueryException {
                expression.accept(csbn);
            }
        }
        // Supported-feature checking runs on the typed but unmodified tree, before the body is
        // reshaped below.
        staticContext.visit(new CSBNF(new CheckSupportedBeforeNormalization(_extractorConnection)),
                            expression);

        // if the main module body is a flwor with one variable declaration
        // whose return expression is just that variable,
        // replace the whole flwor with the expression of the variable declaration

        eatDummyMediatorFlwor(expression);

        if (doPrenormalizationStuff) {
            // prenormalize all user defined functions, then the query itself
            Iterator fdit = staticContext.getUserDefinedFunctions();
            // User defined functions are pre-normalized before the query body, in the order the
            // static context yields them.
            while (fdit.hasNext()) {
                _preNormalizeVisitor.preNormalize((Expression)fdit.next());
            }

            if (logger.isLoggable()) {
                logger.log(">P:"+expression);
            }
            _preNormalizeVisitor.preNormalize(expression);
            if (logger.isLoggable()) {
                logger.log("<P:"+expression);
            }
            // Pre-normalization must leave every child pointing at its correct parent before the
            // main traversal starts.
            assert(CheckParentsVisitor.checkExpression(expression));

            if (preNormalizeOnly)
                return expression;
        }

        // super.substituteAll iterates down into the parse tree, by calling the visit methods for
        // each type of node in the parse tree.
        GCtoVCOccurred = false;
        Expression returnExpression = super.substituteAll(expression);

        // Removing kind 70 declarations and the final retype happen only when the traversal
        // reported a change; an unchanged tree keeps its declarations and types.
        if (changed) {
            if (_mainModuleDeclarations != null) {
                // remove the main module declarations of kind 70
                ExpressionListIterator vi = _mainModuleDeclarations.listIterator();
                while (vi != null && vi.hasNext()) {
                    Expression currDecl = vi.next();
                    if (currDecl.getExpressionKind() == 70)
                        vi.remove();
                }
            }
            assert( NormalizeVisitorUtil.varNamesAreUnique(returnExpression));
            // retype the normalized tree
            nvu.finalRetype(returnExpression);
        }
        // The after-normalization check runs whether or not anything changed.
        new CheckSupportedAfterNormalization(staticContext).check(returnExpression);

        // Numbering starts at 1 over the final tree; the assertion expects a return value of 1.
        if (generateNodeIds) {
            int numIds = assignExprId(returnExpression, 1);
            assert(numIds == 1);
        }

        if (extractorlogger.isLoggable()) {
            extractorlogger.log("extractor normalization: rules invoked="+neCnt+"; normalized="+exprChangedCnt);
            assignExprId.logCounters(fixedId);
            nvu.logCounters();
        }

        return returnExpression;
    }
    /**
     * Stops after pre-normalization and returns the same tree. The main traversal, retype,
     * after-check and reset are all skipped.
     */
    protected Expression prenormalizeOnly(Expression expression, ExtractorPragma extractorPragma)
        throws XQueryException {
        return substituteAll(expression, extractorPragma, true);
    }

    private void initOptions() {
        retypeNormalized = extractorPragma.retypeNormalized();
        retryNormalized = extractorPragma.retryNormalized();
        localNormalizeOptimization = extractorPragma.localNormalizeOptimization();
        buildExistsTopPredicate = extractorPragma.buildExistsTopPredicate();
        keepIfExpr = extractorPragma.keepIfExpr();
        doPrenormalizationStuff = extractorPragma.doPrenormalizationStuff();
        isUpdatingQuery = false;
    }

    /**
     * The main module body is replaced by a variable's expression only when all of these hold. The
     * body is a FLWORExpr with no order by and no where clause. It binds exactly one variable. Its
     * return, after unwrapping a kind 29 with a single item, is a kind 71 naming that same
     * variable. The variable's expression is not a kind 32 call to built-in 50105. Otherwise the
     * tree is left as it is.
     */
    private void eatDummyMediatorFlwor(Expression e) throws XQueryException {
        if (e.getExpressionKind() == 39) {
            Expression mme = ((MainModule)e).getQueryBody();
            if (mme.getExpressionKind() == 30) {
                FLWORExpr fe = (FLWORExpr)mme;
                Expression re = fe.getReturnExpression();
                // A kind 29 return is unwrapped only when its sequence has exactly one item; with
                // zero or several items it stays as it is and the kind 71 test below fails.
                if (re.getExpressionKind() == 29 &&
                    ((Expr)re).getSequence().size() == 1)
                    re = ((Expr)re).getSequence().get(0);
                if ((! fe.hasOrderByClause()) && (! fe.hasWhereClause())) {
                    if (fe.getVariables().size() == 1) {
                        if (re.getExpressionKind() == 71) {
                            VarDecl vd = (VarDecl)fe.getVariables().get(0);
                            Expression vde = vd.getExpression();
                            nvu.exprQuantifier(vd.getExpression());
                            if (vd.getName().equalsExpression(((VarName)re).getName())) {
                                if (!(vde.getExpressionKind() == 32 &&
                                      ((FunctionCall)vde).getBuiltInFunction() == 50105 )) {
                                    ((MainModule)e).setQueryBody(vd.getExpression());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each visit simply hands the node to normalizeExpression; FunctionCall is the only kind with
     * its own handling.
     */
    @Override
	public void visit(FilterExpr expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(FLWORExpr expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(QuantifiedExpr expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(ComparisonExpr ce)
        throws XQueryException {
        normalizeExpression(ce);
        return;
    }

    @Override
	public void visit(DirElemConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(DirCommentConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(DirPIConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(CompElemConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(CompAttrConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(CompTextConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(CompPIConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(CompCommentConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(CompDocConstructor expression)
        throws XQueryException {
        normalizeExpression(expression);
        return;
    }

    @Override
	public void visit(Expr expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

    @Override
	public void visit(AdditiveExpr ae)
            throws XQueryException {
        normalizeExpression(ae);
    }

    @Override
	public void visit(UnaryExpr ue)
            throws XQueryException {
        normalizeExpression(ue);
    }

    @Override
	public void visit(MultiplicativeExpr me)
            throws XQueryException {
        normalizeExpression(me);
    }

    /**
     * For an XMLQUERY call only the bound variable expressions are visited. The call itself and
     * its return expression are marked so no rule rewrites them.
     */
    @Override
	public void visit(FunctionCall fc)
        throws XQueryException {
        if (! nvu.isXMLQuery(fc)) {
            normalizeExpression(fc);
        } else {
            FLWORExpr xmlqueryArg = nvu.getXMLQueryArg(fc);
            ExpressionList lets = xmlqueryArg.getVariables();
            int maxI = lets.size();
            for (int i = 0; i < maxI; i++) {
                VarDecl let = (VarDecl)lets.get(i);
                let.getExpression().accept(this);
            }
            fc.setTryNormalization(false);
            // the return expression of an XMLQUERY is not normalized
            xmlqueryArg.getReturnExpression().accept(clearTryNormalizationVisitor);
        }
    }

    @Override
	public void visit(TreatExpr te)
        throws XQueryException {
        normalizeExpression(te);
    }

    @Override
	public void visit(IfExpr ie)
        throws XQueryException {
        normalizeExpression(ie);
    }

    @Override
	public void visit(AndExpr ae)
        throws XQueryException {
        normalizeExpression(ae);
    }

    @Override
	public void visit(OrExpr oe)
        throws  XQueryException {
        normalizeExpression(oe);
    }

    @Override
	public void visit(MainModule mm)
        throws XQueryException {
        normalizeExpression(mm);
    }

    @Override
	public void visit(CastExpr ce)
        throws XQueryException {
        normalizeExpression(ce);
    }

    @Override
	public void visit(UnionExpr ue)
        throws XQueryException {
        normalizeExpression(ue);
    }

    @Override
	public void visit(IntersectExceptExpr iee)
            throws XQueryException {
        normalizeExpression(iee);
    }

    @Override
	public void visit(PathExpr expression)
        throws XQueryException {
        normalizeExpression(expression);
    }

}

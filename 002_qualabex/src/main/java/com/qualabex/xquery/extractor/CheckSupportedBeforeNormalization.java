/*
 * Walks a parsed XQuery expression tree and stops at the first construct the re-writer cannot
 * handle, throwing an XQueryException keyed by an EX message code, usually with the line and
 * column of the offending node. Most overridden visit methods pair a static supportsX predicate
 * with a throw, and call the parent AllExpressionVisitor to descend into children where the
 * construct itself passes. A functor installed in the constructor also checks the static atomic
 * type of each expression handed to its fPost hook. Function-call and comparison checks consult
 * the session's sqlProfile, so results depend on the connection the visitor was built from.
 * isExpressionSupported reuses the same static predicates to answer for one node as a boolean,
 * without walking children.
 */
package com.qualabex.xquery.extractor;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultCollationDecl;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.LibraryModule;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.ValidateExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.XQElemuteType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/*
 * This visitor verifies the compatibility of a parsed XQuery with the re-writer.
 * Unsupported constructs are reported with an XQueryException.
 */

public class CheckSupportedBeforeNormalization extends AllExpressionVisitor {
    /**
     * Session taken from the connection at construction; only the ComparisonExpr and FunctionCall
     * visits read it, for its sqlProfile.
     */
    final protected ExtractorSession _session;

    /**
     * Caches the session and installs the type-checking functor, so a visitor is ready for a walk
     * as soon as it is built.
     */
    public CheckSupportedBeforeNormalization(final ExtractorConnection connection) {
        _session = connection.getSession();
        // Only the post hook does work: each expression passed to fPost goes through
        // checkExprType, which throws EX0015 when its single atomic type is outside the accepted
        // list.
        Functor checkType = new Functor() {
            public void fPost(Expression expr) throws XQueryException {
                checkExprType(expr);
            }

            public void fPre(Expression expr) throws XQueryException {
                // do nothing
            }
        };

        // Without this registration the parent visitor would walk the tree but no per-expression
        // type check would run.
        setPrePostFunction(checkType);
    }

    /**
     * Accepts an expression when the id from getBuiltInAtomicTypeId is one of the listed built-in
     * atomic types or one of three negative ids; any other id, such as a duration type, makes it
     * unsupported.
     */
    private static boolean isTypeSupported(Expression expr) {
        boolean support = true;

        // getXQTypeOrNone is used so that the id lookup has a type object to call on.
        XQType type = expr.getXQTypeOrNone();
        int typeId = type.getBuiltInAtomicTypeId();
        // built-in atomic type ids accepted by the re-writer
        switch (typeId) {
            // These three negative ids are accepted as they stand, next to the named built-in
            // types below.
            case -3:
            case -2:
            case -1:
            case BuiltInType.XDT_ANYATOMICTYPE:
            case BuiltInType.XDT_UNTYPEDATOMIC:
            case BuiltInType.XS_STRING:
            case BuiltInType.XS_NORMALIZEDSTRING:
            case BuiltInType.XS_TOKEN:
            case BuiltInType.XS_LANGUAGE:
            case BuiltInType.XS_NMTOKEN:
            case BuiltInType.XS_NAME:
            case BuiltInType.XS_NCNAME:
            case BuiltInType.XS_ID:
            case BuiltInType.XS_IDREF:
            case BuiltInType.XS_ENTITY:
            case BuiltInType.XS_FLOAT:
            case BuiltInType.XS_DOUBLE:
            case BuiltInType.XS_DECIMAL:
            case BuiltInType.XS_INTEGER:
            case BuiltInType.XS_NONPOSITIVEINTEGER:
            case BuiltInType.XS_NEGATIVEINTEGER:
            case BuiltInType.XS_LONG:
            case BuiltInType.XS_INT:
            case BuiltInType.XS_SHORT:
            case BuiltInType.XS_BYTE:
            case BuiltInType.XS_NONNEGATIVEINTEGER:
            case BuiltInType.XS_UNSIGNEDLONG:
            case BuiltInType.XS_UNSIGNEDINT:
            case BuiltInType.XS_UNSIGNEDSHORT:
            case BuiltInType.XS_UNSIGNEDBYTE:
            case BuiltInType.XS_POSITIVEINTEGER:
            case BuiltInType.XS_DATETIME:
            case BuiltInType.XS_DATE:
            case BuiltInType.XS_TIME:
            case BuiltInType.XS_BOOLEAN:
            case BuiltInType.XS_HEXBINARY:
            case BuiltInType.XS_ANYURI:
            case BuiltInType.XS_QNAME: {
                break;
            }

            // Any id not listed falls here; a type such as xs:gYear is rejected by this default.
            default: {
                support = false;
            }
        }

        return support;
    }
    
    /**
     * A narrower, stand-alone type test than isTypeSupported: only ten primitive atomic types, the
     * empty type, or the one element type matched by QN_DUMMYXMLCOLELEMENT count as supported. The
     * caller must pass a non-null type.
     */
    public static boolean isXqTypeSupported(final XQType xqtype) {
        assert(xqtype != null);
        
        // Starts false so that any type not matched by one of the three branches below, for
        // example xs:integer-only checks or an arbitrary element, is reported unsupported.
        boolean support = false;
        
        // Only these primitive atomic type checks are consulted here; the derived string and
        // integer types accepted by isTypeSupported are not listed.
        if( xqtype.isXdtUntypedAtomic()     ||
            xqtype.isXsString()             ||
            xqtype.isXsBoolean()            ||
            xqtype.isXsDecimal()            ||
            xqtype.isXsFloat()              ||
            xqtype.isXsDouble()             ||
            xqtype.isXsDateTime()           ||
            xqtype.isXsDate()               ||
            xqtype.isXsTime()               ||
            xqtype.isXsHexBinary()
            )
        {
            support = true;
        }
        else if( xqtype.isEmpty() ) {
            support = true;
        }
        else if( xqtype instanceof XQElemuteType && xqtype.isElement() )
        {
            XQElemuteType et = (XQElemuteType)xqtype;
            if( et.getQName().equalsIgnorePrefix(SqlConstants.QN_DUMMYXMLCOLELEMENT) ) {
                support = true;
            }
        }
        
        return support;
    }    

    /**
     * Boolean counterpart of the visitor for a single node: it first rejects the node on its type,
     * then dispatches on getExpressionKind to the same supportsX helper the matching visit method
     * uses. Children are not examined, so a supported node may still contain unsupported
     * sub-expressions.
     */
    public static boolean isExpressionSupported(Expression expression, ExtractorSession session) throws XQueryException {
        assert(null!=expression);
        
        // The type gate runs before the kind check, so even a kind that would otherwise fall to
        // the default true is rejected when its atomic type id is not accepted.
        if (!isTypeSupported(expression)) {
            return false;
        }

        
        // Helpers that return a message code are mapped to booleans by comparing against null,
        // since null means supported.
        switch (expression.getExpressionKind()) {
            case Expression.AXIS_STEP:
                return supportsAxisStep((AxisStep) expression);
            case Expression.CAST_EXPR:
                return (supportsCastExpr((CastExpr) expression) == null);
            case Expression.CASTABLE_EXPR:
                return supportsCastableExpr((CastableExpr) expression);
            case Expression.COMPARISON_EXPR:
                return supportsComparisonExpr((ComparisonExpr) expression, session);
            case Expression.DEFAULT_COLLATION_DECL:
                return supportsDefaultCollationDecl((DefaultCollationDecl) expression);
            case Expression.FILTER_EXPR:
                return supportsFilterExpr((FilterExpr) expression);
            case Expression.FUNCTION_CALL:
                return (supportsFunctionCall((FunctionCall) expression, session) == null);
            case Expression.INSTANCEOF_EXPR:
                return supportsInstanceofExpr((InstanceofExpr) expression);
            case Expression.LIBRARY_MODULE:
                return supportsLibraryModule((LibraryModule) expression);
            case Expression.ORDER_BY_CLAUSE:
                return supportsOrderByClause((OrderByClause) expression);
            case Expression.ORDER_SPEC:
                return supportsOrderSpec((OrderSpec) expression);
            case Expression.RANGE_EXPR:
                return supportsRangeExpr((RangeExpr) expression);
            case Expression.TREAT_EXPR:
                return supportsTreatExpr((TreatExpr) expression);
            case Expression.TYPESWITCH_EXPR:
                return supportsTypeswitchExpr((TypeswitchExpr) expression);
            case Expression.VALIDATE_EXPR:
                return supportsValidateExpr((ValidateExpr) expression);
            case Expression.VAR_DECL:
                return (supportsVarDecl((VarDecl) expression) == null);
            case Expression.INSERT_EXPR:
            case Expression.DELETE_EXPR:
            case Expression.RENAME_EXPR:
            case Expression.REPLACE_EXPR:
                // All four update expressions share one helper, which rejects them
                // unconditionally.
                return supportsXUFExpr(expression);
            case Expression.WINDOW_CLAUSE:
                // Window clauses are rejected outright here, matching visit(WindowClause), which
                // always throws.
                return false;
            default:
                break;
        }
        // Any kind not listed in the switch is treated as supported once its type passed.
        return true;
    }

    /**
     * Returns false only when the expression's type is a single, non-union atomic type whose base
     * built-in id is outside the list; null types, types reporting isNone, sequences, nodes and
     * unions all pass. Example: an xs:duration value is single atomic, its base id is not listed,
     * so the result is false and checkExprType throws EX0015.
     */
    private static boolean checkExprTypeOk(Expression expr) {
        boolean retval = true;

        // The outer condition lets a null type through to the inner null check, which then leaves
        // retval true.
        XQType xqType = expr.getXQTypeOrNone();
        if ((xqType == null) || !xqType.isNone()) {
            if (xqType != null) {
                // Only a lone atomic value is type-checked; anything multi-valued or union-typed
                // skips the switch and stays accepted.
                if (xqType.isSingleAtomic() && !xqType.isUnion() && xqType.isAtomicType()) {
                    // Uses the base built-in id, so a user-derived atomic type is judged by the
                    // built-in type it restricts.
                    int typeId = xqType.getBaseBuiltInTypeId();
                    switch (typeId) {
                        case BuiltInType.XDT_ANYATOMICTYPE:
                        case BuiltInType.XDT_UNTYPEDATOMIC:
                        case BuiltInType.XS_STRING:
                        case BuiltInType.XS_NORMALIZEDSTRING:
                        case BuiltInType.XS_TOKEN:
                        case BuiltInType.XS_LANGUAGE:
                        case BuiltInType.XS_NMTOKEN:
                        case BuiltInType.XS_NAME:
                        case BuiltInType.XS_NCNAME:
                        case BuiltInType.XS_ID:
                        case BuiltInType.XS_IDREF:
                        case BuiltInType.XS_ENTITY:
                        case BuiltInType.XS_FLOAT:
                        case BuiltInType.XS_DOUBLE:
                        case BuiltInType.XS_DECIMAL:
                        case BuiltInType.XS_INTEGER:
                        case BuiltInType.XS_NONPOSITIVEINTEGER:
                        case BuiltInType.XS_NEGATIVEINTEGER:
                        case BuiltInType.XS_LONG:
                        case BuiltInType.XS_INT:
                        case BuiltInType.XS_SHORT:
                        case BuiltInType.XS_BYTE:
                        case BuiltInType.XS_NONNEGATIVEINTEGER:
                        case BuiltInType.XS_UNSIGNEDLONG:
                        case BuiltInType.XS_UNSIGNEDINT:
                        case BuiltInType.XS_UNSIGNEDSHORT:
                        case BuiltInType.XS_UNSIGNEDBYTE:
                        case BuiltInType.XS_POSITIVEINTEGER:
                        case BuiltInType.XS_DATETIME:
                        case BuiltInType.XS_DATE:
                        case BuiltInType.XS_TIME:
                        case BuiltInType.XS_BOOLEAN:
                        case BuiltInType.XS_HEXBINARY:
                        case BuiltInType.XS_ANYURI:
                        case BuiltInType.XS_QNAME: {
                            break;
                        }

                        default: {
                            retval = false;
                        }
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Turns a failed checkExprTypeOk into EX0015 with line, column and the type's text as message
     * arguments; called from the functor's fPost hook.
     */
    protected static void checkExprType(Expression expr) throws XQueryException {
        XQType xqType = expr.getXQTypeOrNone();
        if (!checkExprTypeOk(expr)) {
            throw new XQueryException("EX0015", ExtractorMessage.Messages, new Object[]{
                new Integer(expr.getLineNumber()),
                new Integer(expr.getColumnNumber()),
                new String(xqType.toString())});
        }
    }
    
    /**
     * Scans every predicate and returns the last one whose type is a single, non-node, non-union
     * numeric atomic value, the form XPath treats as a position test; returns null when none
     * qualifies or the list is null.
     */
    private static Expression checkPredicatesOk(ExpressionList predList) {
        Expression badpredicate = null;

        if (predList != null) {
            for (ExpressionIterator pli = predList.iterator(); pli.hasNext();) {
                Expression predExpr = pli.next();
                XQType xqType = predExpr.getXQTypeOrNone();
                // Predicates without a known type are skipped, so they are never reported here.
                if ((xqType != null) && !xqType.isNone()) {
                    if (xqType.isSingleAtomic() && !xqType.isNode() && !xqType.isUnion() && xqType.isNumeric()) {
                        badpredicate = predExpr;
                    }
                }
            }
        }
        
        // Because the loop does not stop early, with two numeric predicates the second one is the
        // one returned and reported.
        return badpredicate;
    }
    
    /**
     * Throwing form of checkPredicatesOk, reporting EX0019 at the position of the numeric
     * predicate it found.
     */
    private static void checkPredicates(ExpressionList predList) throws XQueryException {
        Expression badPredicate = checkPredicatesOk(predList);
        if (badPredicate != null) {
            throw new XQueryException("EX0019", ExtractorMessage.Messages, new Object[]{
                new Integer(badPredicate.getLineNumber()),
                new Integer(badPredicate.getColumnNumber())});
        }     
    }
    
    /**
     * An axis step is unsupported if hasFullAxis is set or if any of its predicates is numeric; a
     * step with neither is accepted.
     */
    private static boolean supportsAxisStep(AxisStep expression) {
        // This test runs before the predicate check, so such a step is rejected whatever its
        // predicates are.
        if (expression.hasFullAxis()) {
            return false;
        }
        
        if (expression.hasPredicates()) {
            return (checkPredicatesOk(expression.getPredicates()) == null);
        }

        return true;
    }

    /**
     * Children are visited first, so an unsupported construct inside a predicate is reported
     * before anything about this step.
     */
    public void visit(AxisStep expression) throws XQueryException {
        // Check the parent's implementation before we issue our sanction.
        super.visit(expression);

        // Predicates are checked separately before supportsAxisStep so that a numeric predicate
        // gives EX0019 with its own position rather than the generic EX0041 for the step.
        if (expression.hasPredicates()) {
            checkPredicates(expression.getPredicates());
        }

        // Reached with a numeric predicate only if checkPredicates did not throw, so in practice
        // EX0041 reports the hasFullAxis case, with the step's text as the third argument.
        if (!supportsAxisStep(expression)) {
            throw new XQueryException("EX0041", ExtractorMessage.Messages, new Object[]{
                new Integer(expression.getLineNumber()),
                new Integer(expression.getColumnNumber()),
                expression.toString()});
        }
    }
    
    /**
     * Case clauses are expected only inside a typeswitch, which visit(TypeswitchExpr) rejects
     * before reaching them; with assertions disabled this method does nothing and does not descend
     * into the clause.
     */
    public void visit(CaseClause expression) throws XQueryException {
        assert (false) : "CaseClause should have been found on TypeSwitch";
    }

    /**
     * Castable expressions are rejected in every case; the parameter is not consulted.
     */
    private static boolean supportsCastableExpr(CastableExpr expression) {
        return false;
    }

    /**
     * Throws without calling the parent, so the operand of a castable expression is never walked.
     */
    public void visit(CastableExpr expression) throws XQueryException {
        if (!supportsCastableExpr(expression)) {
            throw new XQueryException("EX0021", ExtractorMessage.Messages, new Object[]{
                new Integer(expression.getLineNumber()),
                new Integer(expression.getColumnNumber())});
        }
    }

    // Returns non-null on fail
    private static String supportsCastExpr(CastExpr expression) throws XQueryException {        
        // Maps the cast's target type name to the built-in constructor function id, so casts and
        // constructor calls share one rejection table: casting to xs:token yields XS_TOKEN, for
        // which supportsBuiltInConstructor returns EX0016.
        final int bif = FunctionCall.getBuiltInFunction(expression.getSingleType().getAtomicType().getName());

        return supportsBuiltInConstructor(bif);
    }

    /**
     * Whatever code supportsCastExpr returns, the exception uses EX0015, positioned at the single
     * type and naming the target type.
     */
    public void visit(CastExpr expression) throws XQueryException {
        String errmsg = supportsCastExpr(expression);

        if (errmsg != null) {
            throw new XQueryException("EX0015", ExtractorMessage.Messages, new Object[]{
                new Integer(expression.getSingleType().getLineNumber()),
                new Integer(expression.getSingleType().getColumnNumber()),
                new String(expression.getSingleType().getAtomicType().getName().toString())});
        }
        // The operand is walked only after the target type passed, so a bad target type is
        // reported ahead of problems in the operand.
        super.visit(expression);
    }

    /**
     * Declaring a default collation is always rejected, with EX0023.
     */
    private static boolean supportsDefaultCollationDecl(DefaultCollationDecl expression) {
        return false;
    }

    public void visit(DefaultCollationDecl expression) throws XQueryException {
        if (!supportsDefaultCollationDecl(expression)) {
            throw new XQueryException("EX0023", ExtractorMessage.Messages, new Object[]{
                new Integer(expression.getLineNumber()),
                new Integer(expression.getColumnNumber())});
        }
    }

    /**
     * Same numeric-predicate rule as for axis steps; a filter without predicates is accepted.
     */
    private static boolean supportsFilterExpr(FilterExpr expression) {
        if (expression.hasPredicates()) {
            return (checkPredicatesOk(expression.getPredicates()) == null);
        }
        return true;
    }

    /**
     * Children are walked first, then the predicates are checked; unlike axis steps there is no
     * further rejection after the predicate check.
     */
    public void visit(FilterExpr expression) throws XQueryException {
        super.visit(expression);

        if (expression.hasPredicates()) {
            checkPredicates(expression.getPredicates());
        }
    }

    /**
     * Returns EX0016 for the listed constructor ids and null for every other id, including
     * non-constructor functions, so callers can run it first on any function id.
     */
    private static String supportsBuiltInConstructor(int builtInFunction) throws XQueryException {
        // Will force most data types to fail with not_supported exception
        switch (builtInFunction) {
            case BuiltInFunctions.XS_ENTITY:
            case BuiltInFunctions.XS_ID:
            case BuiltInFunctions.XS_IDREF:
            case BuiltInFunctions.XS_NCNAME:
            case BuiltInFunctions.XS_NMTOKEN:
            case BuiltInFunctions.XS_NAME:
            case BuiltInFunctions.XS_ANYURI:
            case BuiltInFunctions.XS_DAYTIMEDURATION:
            case BuiltInFunctions.XS_DURATION:
            case BuiltInFunctions.XS_GDAY:
            case BuiltInFunctions.XS_GMONTH:
            case BuiltInFunctions.XS_GMONTHDAY:
            case BuiltInFunctions.XS_GYEAR:
            case BuiltInFunctions.XS_GYEARMONTH:
            case BuiltInFunctions.XS_LANGUAGE:
            case BuiltInFunctions.XS_NEGATIVEINTEGER:
            case BuiltInFunctions.XS_NONNEGATIVEINTEGER:
            case BuiltInFunctions.XS_NONPOSITIVEINTEGER:
            case BuiltInFunctions.XS_NORMALIZEDSTRING:
            case BuiltInFunctions.XS_POSITIVEINTEGER:
            case BuiltInFunctions.XS_TOKEN:
            case BuiltInFunctions.XS_UNSIGNEDBYTE:
            case BuiltInFunctions.XS_UNSIGNEDINT:
            case BuiltInFunctions.XS_UNSIGNEDLONG:
            case BuiltInFunctions.XS_UNSIGNEDSHORT:
            case BuiltInFunctions.XS_YEARMONTHDURATION: {
                return ("EX0016");
            }
        }
        // Null means the id is not one of the rejected constructors; it says nothing yet about
        // whether the function as a whole is supported.
        return null;
    }

    // Returns non-null on fail
    private static String supportsFunctionCall(FunctionCall expression, ExtractorSession session) throws XQueryException {
        // Result is a message key, null meaning supported; the constructor table is checked first
        // and short-circuits the switch below.
        String retval = null;

        int bif = expression.getBuiltInFunction();

        retval = supportsBuiltInConstructor(bif);

        if (retval != null) {
            return retval;
        }

        switch (bif) {
            // user-declared function: external ones are only allowed in the SQL namespaces
            case -1: {
                FunctionDecl[] fd = expression.getFunctionDeclarations();

                // Only the first declaration is inspected. An external function is rejected with
                // EX0062 unless its namespace is one of the three listed URIs; a non-external or
                // allowed one is then rejected with EX0025 if it is recursive.
                if (fd[0].isExternal() && !fd[0].getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function")
                    && !fd[0].getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-jdbc-escape-function")
                    && !fd[0].getName().getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-adaptor")
                ) {
                    retval = "EX0062";
                } else if (fd[0].isRecursive()) {
                    retval = "EX0025";
                }
                break;
            }
            // Functions in this group are accepted unconditionally, whatever the session profile
            // says.
            case BuiltInFunctions.ELLEFEN_DECIMAL:
            case BuiltInFunctions.ELLEFEN_SQL_DELETE:
            case BuiltInFunctions.XS_QNAME:
            case BuiltInFunctions.XS_BASE64BINARY:
            case BuiltInFunctions.XS_BOOLEAN:
            case BuiltInFunctions.XS_BYTE:
            case BuiltInFunctions.XS_DATE:
            case BuiltInFunctions.XS_DATETIME:
            case BuiltInFunctions.XS_DECIMAL:
            case BuiltInFunctions.XS_DOUBLE:
            case BuiltInFunctions.XS_FLOAT:
            case BuiltInFunctions.XS_HEXBINARY:
            case BuiltInFunctions.XS_INT:
            case BuiltInFunctions.XS_INTEGER:
            case BuiltInFunctions.XS_LONG:
            case BuiltInFunctions.XS_SHORT:
            case BuiltInFunctions.XS_STRING:
            case BuiltInFunctions.XS_TIME:
            case BuiltInFunctions.XS_UNTYPEDATOMIC:
            case BuiltInFunctions.FN_QNAME:
            case BuiltInFunctions.FN_AVG:
            case BuiltInFunctions.FN_BOOLEAN:
            case BuiltInFunctions.FN_COUNT:
            case BuiltInFunctions.FN_DATA:
            case BuiltInFunctions.FN_DOC:
            case BuiltInFunctions.FN_EMPTY:
            case BuiltInFunctions.FN_EXISTS:
            case BuiltInFunctions.FN_FALSE:
            case BuiltInFunctions.FN_NAME:
            case BuiltInFunctions.FN_NAMESPACE_URI:
            case BuiltInFunctions.FN_NAMESPACE_URI_FROM_QNAME:
            case BuiltInFunctions.FN_NODE_NAME:
            case BuiltInFunctions.FN_NOT:
            case BuiltInFunctions.FN_NUMBER:
            case BuiltInFunctions.FN_ROOT:
            case BuiltInFunctions.FN_STRING:
            case BuiltInFunctions.FN_SUM:
            case BuiltInFunctions.FN_TRUE:
                break;
            // These functions depend on the SQL profile: isSupportedXQueryFunction is given the
            // whole call, and a false answer gives EX0024.
            case BuiltInFunctions.ELLEFEN_LTRIM:
            case BuiltInFunctions.ELLEFEN_RTRIM:
            case BuiltInFunctions.ELLEFEN_TRIM:
            case BuiltInFunctions.FN_ABS:
            case BuiltInFunctions.FN_CEILING:
            case BuiltInFunctions.FN_CONCAT:
            case BuiltInFunctions.FN_CURRENT_DATE:
            case BuiltInFunctions.FN_CURRENT_DATETIME:
            case BuiltInFunctions.FN_CURRENT_TIME:
            case BuiltInFunctions.FN_DATETIME:
            case BuiltInFunctions.FN_DAY_FROM_DATE:
            case BuiltInFunctions.FN_DAY_FROM_DATETIME:
            case BuiltInFunctions.FN_FLOOR:
            case BuiltInFunctions.FN_HOURS_FROM_DATETIME:
            case BuiltInFunctions.FN_HOURS_FROM_TIME:
            case BuiltInFunctions.FN_LOWER_CASE:
            case BuiltInFunctions.FN_MINUTES_FROM_DATETIME:
            case BuiltInFunctions.FN_MINUTES_FROM_TIME:
            case BuiltInFunctions.FN_MONTH_FROM_DATE:
            case BuiltInFunctions.FN_MONTH_FROM_DATETIME:
            case BuiltInFunctions.FN_REPLACE:
            case BuiltInFunctions.FN_ROUND:
            case BuiltInFunctions.FN_SECONDS_FROM_DATETIME:
            case BuiltInFunctions.FN_SECONDS_FROM_TIME:
            case BuiltInFunctions.FN_STRING_LENGTH:
            case BuiltInFunctions.FN_SUBSTRING:
            case BuiltInFunctions.FN_TRANSLATE:
            case BuiltInFunctions.FN_UPPER_CASE:
            case BuiltInFunctions.FN_YEAR_FROM_DATE:
            case BuiltInFunctions.FN_YEAR_FROM_DATETIME:
                if (!session.sqlProfile.isSupportedXQueryFunction(expression)) retval = "EX0024";
                break;
            // Insert and update calls are accepted only when functionInsertUpdateSupported
            // approves their node-typed argument.
            case BuiltInFunctions.ELLEFEN_SQL_INSERT:
            case BuiltInFunctions.ELLEFEN_SQL_UPDATE:
                if (!functionInsertUpdateSupported(expression)) 
                    retval = "EX0024";
                break;
            // Functions in this group are always rejected with EX0024.
            case BuiltInFunctions.FN_ADJUST_DATE_TO_TIMEZONE:
            case BuiltInFunctions.FN_ADJUST_DATETIME_TO_TIMEZONE:
            case BuiltInFunctions.FN_ADJUST_TIME_TO_TIMEZONE:
            case BuiltInFunctions.FN_BASE_URI:
            case BuiltInFunctions.FN_CODEPOINT_EQUAL:
            case BuiltInFunctions.FN_CODEPOINTS_TO_STRING:
            case BuiltInFunctions.FN_DAYS_FROM_DURATION:
            case BuiltInFunctions.FN_DEEP_EQUAL:
            case BuiltInFunctions.FN_DEFAULT_COLLATION:
            case BuiltInFunctions.FN_DOC_AVAILABLE:
            case BuiltInFunctions.FN_DOCUMENT_URI:
            case BuiltInFunctions.FN_ENCODE_FOR_URI:
            case BuiltInFunctions.FN_ERROR:
            case BuiltInFunctions.FN_ESCAPE_HTML_URI:
            case BuiltInFunctions.FN_EXACTLY_ONE:
            case BuiltInFunctions.FN_HOURS_FROM_DURATION:
            case BuiltInFunctions.FN_ID:
            case BuiltInFunctions.FN_IDREF:
            case BuiltInFunctions.FN_IMPLICIT_TIMEZONE:
            case BuiltInFunctions.FN_IN_SCOPE_PREFIXES:
            case BuiltInFunctions.FN_INDEX_OF:
            case BuiltInFunctions.FN_INSERT_BEFORE:
            case BuiltInFunctions.FN_IRI_TO_URI:
            case BuiltInFunctions.FN_LANG:
            case BuiltInFunctions.FN_LAST:
            case BuiltInFunctions.FN_MATCHES:
            case BuiltInFunctions.FN_MINUTES_FROM_DURATION:
            case BuiltInFunctions.FN_MONTHS_FROM_DURATION:
            case BuiltInFunctions.FN_NAMESPACE_URI_FOR_PREFIX:
            case BuiltInFunctions.FN_NILLED:
            case BuiltInFunctions.FN_NORMALIZE_SPACE:
            case BuiltInFunctions.FN_NORMALIZE_UNICODE:
            case BuiltInFunctions.FN_ONE_OR_MORE:
            case BuiltInFunctions.FN_POSITION:
            case BuiltInFunctions.FN_PUT:
            case BuiltInFunctions.FN_REMOVE:
            case BuiltInFunctions.FN_RESOLVE_QNAME:
            case BuiltInFunctions.FN_RESOLVE_URI:
            case BuiltInFunctions.FN_REVERSE:
            case BuiltInFunctions.FN_ROUND_HALF_TO_EVEN:
            case BuiltInFunctions.FN_SECONDS_FROM_DURATION:
            case BuiltInFunctions.FN_STATIC_BASE_URI:
            case BuiltInFunctions.FN_STRING_JOIN:
            case BuiltInFunctions.FN_STRING_TO_CODEPOINTS:
            case BuiltInFunctions.FN_SUBSEQUENCE:
            case BuiltInFunctions.FN_TIMEZONE_FROM_DATE:
            case BuiltInFunctions.FN_TIMEZONE_FROM_DATETIME:
            case BuiltInFunctions.FN_TIMEZONE_FROM_TIME:
            case BuiltInFunctions.FN_TOKENIZE:
            case BuiltInFunctions.FN_TRACE:
            case BuiltInFunctions.FN_UNORDERED:
            case BuiltInFunctions.FN_YEARS_FROM_DURATION:
            case BuiltInFunctions.FN_ZERO_OR_ONE:
                retval = "EX0024";
                break;
            // fn:collection passes only when the call reports isDatabaseCollection; otherwise
            // EX0078.
            case BuiltInFunctions.FN_COLLECTION:
                if (!expression.isDatabaseCollection()) {
                	retval="EX0078";
                }
                break;
            case BuiltInFunctions.FN_COMPARE:
            case BuiltInFunctions.FN_CONTAINS:
            case BuiltInFunctions.FN_ENDS_WITH:
            case BuiltInFunctions.FN_STARTS_WITH:
            case BuiltInFunctions.FN_SUBSTRING_AFTER:
            case BuiltInFunctions.FN_SUBSTRING_BEFORE:
                // The three-argument forms of these string functions take a collation argument and
                // are rejected; the profile check below can also reject the two-argument form.
                if (expression.getArguments().size() == 3) {
                    retval = "EX0024";
                }
                if (!session.sqlProfile.isSupportedXQueryFunction(expression)) retval = "EX0024";
                break;
            case BuiltInFunctions.FN_DISTINCT_VALUES:
            case BuiltInFunctions.FN_MAX:
            case BuiltInFunctions.FN_MIN:
                // For these functions the two-argument form carries a collation and is rejected;
                // one-argument calls pass without a profile check.
                if (expression.getArguments().size() == 2) {
                    retval = "EX0024";
                }
                break;
            // If the single argument is typed as an element or attribute type with a non-wildcard
            // local name, the call is accepted here without any profile check; in every other
            // case, including no argument or a wildcard name, support depends on the profile.
            case BuiltInFunctions.FN_LOCAL_NAME: {
                // a named (non-wildcard) element argument needs no further support
                if (expression.hasArguments()) {
                    Expression arg0 = expression.getArguments().get(0);
                    if (arg0 != null) {
                        XQType arg0Type = arg0.getXQType();
                        if (arg0Type != null && arg0Type instanceof XQElemuteType) {
                            QName qname = ((XQElemuteType) arg0Type).getQName();
                            if (!qname.getLocalPart().equalsIgnoreCase("*")) {
                                break;
                            }
                        }
                    }
                }
                // Support is queried for the two-argument forms of substring-after and contains;
                // the asserts state that the profile answers for both.
                Boolean support1 = session.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_SUBSTRING_AFTER,2);
                Boolean support2 = session.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_CONTAINS,2);
                assert(support1 != null);
                assert(support2 != null);

                // Either answer being false is enough to reject the call with EX0024.
                if( !support1 || !support2 ) retval = "EX0024";
                break;
            }
            // Unlike fn:local-name there is no shortcut here; the profile must support both
            // two-argument functions.
            case BuiltInFunctions.FN_LOCAL_NAME_FROM_QNAME: {
                Boolean support1 = session.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_SUBSTRING_AFTER,2);
                Boolean support2 = session.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_CONTAINS,2);
                assert(support1 != null);
                assert(support2 != null);

                if( !support1 || !support2 ) retval = "EX0024";
                break;
            }
            // Same shortcut as fn:local-name for a non-wildcard named argument; otherwise only the
            // two-argument substring-before must be supported.
            case BuiltInFunctions.FN_PREFIX_FROM_QNAME: {
                // a named (non-wildcard) element argument needs no further support
                if (expression.hasArguments()) {
                    Expression arg0 = expression.getArguments().get(0);
                    if (arg0 != null) {
                        XQType arg0Type = arg0.getXQType();
                        if (arg0Type != null && arg0Type instanceof XQElemuteType) {
                            QName qname = ((XQElemuteType) arg0Type).getQName();
                            if (!qname.getLocalPart().equalsIgnoreCase("*")) {
                                break;
                            }
                        }
                    }
                }
                Boolean support = session.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_SUBSTRING_BEFORE,2);
                assert(support != null);

                if( !support ) retval = "EX0024";
                break;
            }

            // Any function id not listed above, and not caught by the constructor table, is
            // rejected with EX0062.
            default:
                retval = "EX0062";
        }

        return retval;
    }
    
    /**
     * Checks the insert or update call against its single declaration, whose parameter count is
     * odd and at least three; parameters 2, 4, 6 and so on are examined. The first one declared as
     * a node type decides the result: its actual argument must be the QN_DUMMYXMLCOLELEMENT
     * element or empty. With no node-typed parameter the call is accepted.
     */
    private static boolean functionInsertUpdateSupported(FunctionCall expression) {
        assert(expression.getFunctionDeclarations().length == 1);
        
        FunctionDecl decl = expression.getFunctionDeclarations()[0];
        ExpressionList formalParams = decl.getParameters();
        assert(formalParams.size() >= 3);
        assert((formalParams.size()%2) == 1);
        
        // Counts the parameter pairs after the first one: with five parameters, (5-1)/2 gives two
        // pairs.
        int columncount = (formalParams.size()-1)/2;
        
        for(int colno = 0; colno < columncount; ++colno)
        {
            // Maps pair number to parameter index: pair 0 is index 2 and pair 1 is index 4, so
            // with five parameters the last index checked is 4.
            int paramno = 2+2*colno;
            
            Expression formalparam = formalParams.get(paramno);
            XQType formalParamType = formalparam.getXQType();
            // Parameters whose declared type is not a node are skipped, so only a node-typed slot
            // can reject the call.
            if( formalParamType!=null && formalParamType.isNode() ) {
                Expression actualparam = expression.getArguments().get(paramno);
                XQType actualParamType = actualparam.getXQType();
                
                // The argument is matched by element QName with prefixes ignored, as in
                // isXqTypeSupported.
                if( actualParamType instanceof XQElemuteType && actualParamType.isElement()) {
                    XQElemuteType et = (XQElemuteType)actualParamType;
                    if( et.getQName().equalsIgnorePrefix(SqlConstants.QN_DUMMYXMLCOLELEMENT) ) {
                        return true;
                    }
                }
                else if( actualParamType.isEmpty() ) {
                    return true;
                }
                // Any other argument type in the first node-typed slot rejects the call, even if
                // later slots would pass.
                return false;
            }
        }
        
        // Reached only when no examined formal parameter is node-typed.
        return true;
    }

    /**
     * Comparisons are restricted only when the left operand is typed xs:QName; then the profile
     * must support the two-argument substring-after and contains, as for fn:local-name-from-QName.
     * The right operand's type is not consulted.
     */
    private static boolean supportsComparisonExpr(ComparisonExpr expression, ExtractorSession session) throws XQueryException {
        XQType type = expression.getLeftHandSide().getXQType();
        if( type != null  && type.isXsQName() ) {
            Boolean support1 = session.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_SUBSTRING_AFTER,2);
            Boolean support2 = session.sqlProfile.getSupportXQueryFunction(BuiltInFunctions.FN_CONTAINS,2);
            assert(support1 != null);
            assert(support2 != null);
            
            if( !support1 || !support2 ) return false;
        }
        return true;
    }
    
    public void visit(ComparisonExpr expression) throws XQueryException {
        if( !supportsComparisonExpr(expression, _session) ) {
            // Uses the constructor that takes line and column directly, with a null argument in
            // place of message parameters.
            throw new XQueryException("EX0042", ExtractorMessage.Messages, expression.getLineNumber(), expression.getColumnNumber(), null);
        }
        // Operands are walked only after the comparison itself passed.
        super.visit(expression);
    }
    
    /**
     * The function call is checked before its arguments are walked, so an unsupported function is
     * reported ahead of anything in its arguments.
     */
    public void visit(FunctionCall expression) throws XQueryException {
        String errmsg = supportsFunctionCall(expression, _session);
        if (errmsg != null) {
            // The code returned by supportsFunctionCall is used directly as the message key, with
            // the function's name as the third argument.
            throw new XQueryException(errmsg, ExtractorMessage.Messages,
                new Object[]{
                    new Integer(expression.getLineNumber()),
                    new Integer(expression.getColumnNumber()),
                    new String(expression.getName().toString())});
        }
        super.visit(expression);
    }

    /**
     * Instance-of expressions are always rejected, with EX0026, and their operand is not walked.
     */
    private static boolean supportsInstanceofExpr(InstanceofExpr expression) {
        return false;
    }

    public void visit(InstanceofExpr expression) throws XQueryException {
        if (!supportsInstanceofExpr(expression)) {
            throw new XQueryException("EX0026", ExtractorMessage.Messages, new Object[]{
                new Integer(expression.getLineNumber()),
                new Integer(expression.getColumnNumber())});
        }
    }

    private static boolean supportsLibraryModule(LibraryModule expression) {
        return false;
    }

    /**
     * Unlike the other rejections, this one passes a fixed text instead of a position.
     */
    public void visit(LibraryModule expression) throws XQueryException {
        if (!supportsLibraryModule(expression)) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages, "Library visit is not supported.");
        }
    }

    /**
     * Only stable ordering is rejected; a plain order by passes and its specs are walked, where
     * visit(OrderSpec) checks collations.
     */
    private static boolean supportsOrderByClause(OrderByClause expression) {
        if (expression.isStable()) {
            return false;
        }

        return true;
    }

    public void visit(OrderByClause expression) throws XQueryException {
        if (!supportsOrderByClause(expression)) {
            throw new XQueryException("EX0029", ExtractorMessage.Messages, new Object[]{
                new Integer(expression.getLineNumber()),
                new Integer(expression.getColumnNumber())});
        }
        super.visit(expression);
    }

    /**
     * An order spec that names a collation is rejected with EX0030.
     */
    private static boolean supportsOrderSpec(OrderSpec expression) {
        if (expression.hasCollation()) {
            return false;
        }
        return true;
    }

    public void visit(OrderSpec expression) throws XQueryException {
        if (!supportsOrderSpec(expression)) {
            throw new XQueryException("EX0030", ExtractorMessage.Messages, new Object[]{
                new Integer(expression.getLineNumber()),
                new Integer(expression.getColumnNumber())});
        }
        super.visit(expression);
    }

    /**
     * Range expressions are always rejected with EX0031, without walking their operands.
     */
    private static boolean supportsRangeExpr(RangeExpr expression) {
        return false;
    }

    public void visit(RangeExpr expression) throws XQueryException {
        if (!supportsRangeExpr(expression)) {
            throw new XQueryException("EX0031", ExtractorMessage.Messages, new Object[]{
                new Integer(expression.getLineNumber()),
                new Integer(expression.getColumnNumber())});
        }
    }

    /**
     * Adds no check of its own; sequence types are walked as the parent does.
     */
    public void visit(SequenceType expression) throws XQueryException {
        super.visit(expression);
    }

    /**
     * Always false, which isExpressionSupported uses; visit(TreatExpr) below does not consult it
     * and only delegates to the parent.
     */
    private static boolean supportsTreatExpr(TreatExpr expression) {
        return false;
    }

    public void visit(TreatExpr expression) throws XQueryException {
        super.visit(expression);
    }

    /**
     * Typeswitch is always rejected with EX0032, so its case clauses are never visited.
     */
    private static boolean supportsTypeswitchExpr(TypeswitchExpr expression) {
        return false;
    }

    public void visit(TypeswitchExpr expression) throws XQueryException {
        if (!supportsTypeswitchExpr(expression)) {
            throw new XQueryException("EX0032", ExtractorMessage.Messages, new Object[]{
                new Integer(expression.getLineNumber()),
                new Integer(expression.getColumnNumber())});
        }
    }

    /**
     * Validate expressions are always rejected with EX0034.
     */
    private static boolean supportsValidateExpr(ValidateExpr expression) {
        return false;
    }

    public void visit(ValidateExpr expression) throws XQueryException {
        if (!supportsValidateExpr(expression)) {
            throw new XQueryException("EX0034", ExtractorMessage.Messages, new Object[]{
                new Integer(expression.getLineNumber()),
                new Integer(expression.getColumnNumber())});
        }
    }

    // Returns non-null on fail
    private static String supportsVarDecl(VarDecl expression) {
        // Codes are overwritten in order: a positional variable sets EX0035, a TRANSFORM
        // declaration then replaces it with EX0057, and the external-variable checks may replace
        // either with EX0036 or return early.
        String retval = null;

        if (expression.hasPositionalVar()) {
            retval = "EX0035";
        }

        if (expression.getType() == VarDecl.TRANSFORM) {
            retval = "EX0057";
        }

        // An external variable must carry a type declaration; without one EX0036 is returned at
        // once.
        if (expression.isExternal()) {
            if (!expression.hasTypeDeclaration()) {
                return "EX0036";
            }
            SequenceType st = expression.getTypeDeclaration();
            // An empty sequence type returns null straight away, which also drops any code set by
            // the checks above.
            if (st.isEmpty()) {
                return null;
            } else {
                Expression it = st.getItemType();
                // An element test passes only when it names a type; element(name) without a type
                // name gives EX0036.
                if (it.getExpressionKind() == Expression.ELEMENT_TEST) {
                    QName typeName = ((ElementTest) it).getTypeName();
                    if (typeName == null) {
                        retval = "EX0036";
                    }
                } else if (it.getExpressionKind() == Expression.ATOMIC_TYPE) {
                    QName tn = ((AtomicType) it).getName();
                    String lp = tn.getLocalPart();
                    String uri = tn.getNamespaceURI();
                    // An atomic type outside the XML Schema namespace is rejected; the id lookup
                    // below still runs and can only set the same code.
                    if (uri == null || !uri.equals("http://www.w3.org/2001/XMLSchema")) {
                        retval = "EX0036";
                    }
                    // The looked-up id is rejected when it is -1 or -3; any other id, for a known
                    // XML Schema type name, leaves the result as it was.
                    int builtInTypeId = BuiltInType.fromString(lp, uri);
                    if(builtInTypeId == -1 || builtInTypeId == -3) {
                        retval = "EX0036";
                    }
                } else {
                    // Any other item type kind for an external variable is rejected.
                    retval = "EX0036";
                }
            }
        }

        return retval;
    }

    /**
     * Every update expression is rejected; the four visit methods below each throw EX0057 without
     * walking children.
     */
    private static boolean supportsXUFExpr(Expression expression) {
        return false;
    }

    public void visit(DeleteExpr expression) throws XQueryException {
        if (!supportsXUFExpr(expression)) {
            throw new XQueryException("EX0057", ExtractorMessage.Messages,
                new Object[]{
                    new Integer(expression.getLineNumber()),
                    new Integer(expression.getColumnNumber())});
        }
    }

    public void visit(InsertExpr expression) throws XQueryException {
        if (!supportsXUFExpr(expression)) {
            throw new XQueryException("EX0057", ExtractorMessage.Messages,
                new Object[]{
                    new Integer(expression.getLineNumber()),
                    new Integer(expression.getColumnNumber())});
        }
    }

    public void visit(ReplaceExpr expression) throws XQueryException {
        if (!supportsXUFExpr(expression)) {
            throw new XQueryException("EX0057", ExtractorMessage.Messages,
                new Object[]{
                    new Integer(expression.getLineNumber()),
                    new Integer(expression.getColumnNumber())});
        }
    }

    public void visit(RenameExpr expression) throws XQueryException {
        if (!supportsXUFExpr(expression)) {
            throw new XQueryException("EX0057", ExtractorMessage.Messages,
                new Object[]{
                    new Integer(expression.getLineNumber()),
                    new Integer(expression.getColumnNumber())});
        }
    }

    /**
     * Only EX0036 carries the variable's original name as a third message argument; EX0035 and
     * EX0057 report position only.
     */
    public void visit(VarDecl expression) throws XQueryException {
        String errmsg = supportsVarDecl(expression);

        if (errmsg != null) {
            if (errmsg.equals("EX0036")) {
                throw new XQueryException(errmsg, ExtractorMessage.Messages, new Object[]{
                    new Integer(expression.getLineNumber()),
                    new Integer(expression.getColumnNumber()),
                    expression.getOriginalName()});
            } else {
                throw new XQueryException(errmsg, ExtractorMessage.Messages, new Object[]{
                    new Integer(expression.getLineNumber()),
                    new Integer(expression.getColumnNumber())});
            }
        }
        // The declaration's children are walked only when no code was returned.
        super.visit(expression);
    }

    /**
     * Window clauses are rejected unconditionally, before any of their parts are visited.
     */
    public void visit(WindowClause expression) throws XQueryException {
        throw new XQueryException("EX0098", ExtractorMessage.Messages, new Object[] {
            new Integer(expression.getLineNumber()),
                    new Integer(expression.getColumnNumber()) });
    }

}

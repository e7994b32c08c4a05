package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.Constants;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AnyItemType;
import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CommentTest;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.PassThroughInfo;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.metadata.MediatorMetaData;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQNodeType;
import com.qualabex.xquery.typing.XQSchemaType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.typing.XQTypeOperation;
import com.qualabex.xquery.typing.XQTypeUnion;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Util class.
 */
public class ExprUtil
{
    // Value of the string literal that marks update values.
    public static final String sElleFenUpdate = "ellefen-update:";

    //------------------
    //
    //  Method:  isOneLetFLWOR
    //
    //  Description:
    //    Check if expression is a let/return expression.
    //
    //------------------

    public static boolean isOneLetFLWOR(Expression expression)
    {
        assert expression != null;
        // Unlike isLetReturnFLWOR, type declarations and where and order by clauses are not
        // checked here.
        if (expression.getExpressionKind() == Expression.FLWOR_EXPR)
        {
            FLWORExpr flwor = (FLWORExpr) expression;
            ExpressionList vars = flwor.getVariables();
            VarDecl var = (VarDecl) vars.iterator().next();
            // Names are compared by local part only, so prefixes and namespace URIs are ignored.
            if (vars.size() == 1
                    && var.getType() == VarDecl.LET
                    && flwor.getReturnExpression().getExpressionKind() == Expression.VAR_NAME
                    && ((VarName) flwor.getReturnExpression()).getName().getLocalPart().equals(var.getName().getLocalPart()))
                    return true;
        }
        return false;
    }

    //------------------
    //
    //  Method:  isLetReturnFLWOR
    //
    //  Description:
    //    Check if expression is a let/return expression without
    //    type declaration, where clause and order by clause.
    //
    //------------------

    public static boolean isLetReturnFLWOR( Expression expression )
        throws XQueryException
    {
        assert expression != null;
        if (expression.getExpressionKind() == Expression.FLWOR_EXPR)
        {
            FLWORExpr flwor = (FLWORExpr) expression;
            ExpressionList vars = flwor.getVariables();
            VarDecl var = (VarDecl) vars.iterator().next();
            // This matches only let $v := E return $v, with one variable, no type declaration, and
            // no where or order by clause.
            if (vars.size() == 1
                    && var.getType() == VarDecl.LET
                    && !var.hasTypeDeclaration()
                    && ! flwor.hasOrderByClause()
                    && ! flwor.hasWhereClause()
                    && flwor.getReturnExpression().getExpressionKind() == Expression.VAR_NAME
                    && ((VarName) flwor.getReturnExpression()).getName().getLocalPart().equals(var.getName().getLocalPart()))
                    return true;
        }
        return false;
    }

    //------------------
    //
    //  Method:  isForReturnFLWOR
    //
    //  Description:
    //    Check if expression is a simple for/return expression.
    //
    //------------------

    public static boolean isForReturnFLWOR( Expression expression )
        throws XQueryException
    {
        if (expression.getExpressionKind() == Expression.FLWOR_EXPR)
        {
            FLWORExpr flwor = (FLWORExpr) expression;
            ExpressionList vars = flwor.getVariables();
            VarDecl var = (VarDecl) vars.iterator().next();
            // This matches only for $v in E return $v, with no positional variable, type
            // declaration, where clause or order by clause.
            if (vars.size() == 1
                    && var.getType() == VarDecl.FOR
                    && !var.hasTypeDeclaration()
                    && !var.hasPositionalVar()
                    && ! flwor.hasOrderByClause()
                    && ! flwor.hasWhereClause()
                    && flwor.getReturnExpression().getExpressionKind() == Expression.VAR_NAME
                    && ((VarName) flwor.getReturnExpression()).getName().getLocalPart().equals(var.getName().getLocalPart()))
                    return true;
        }
        return false;
    }

    //------------------
    //
    //  Method:  isFilterAtomicType
    //
    //  Description:
    //    Check if expression is a atomic type.
    //
    //------------------

    public static boolean isFilterAtomicType(FilterExpr expression)
    {
        assert expression != null;
        boolean lIsAtomicType = false;

        // The base must be a variable of atomic type or a literal or literal sequence; any other
        // base, or a filter without predicates, gives false.
        if (expression.hasPredicates())
        {
            if (expression.getExpression().getExpressionKind() == Expression.VAR_NAME)
            {
                VarName lVarName = (VarName) expression.getExpression();
                if (lVarName.getXQTypeOrNone().isAtomicType())
                    lIsAtomicType = isAtomicPredicate(expression);
            }
            else if (isLiteralOrSequenceOfLiterals(expression.getExpression()))
                lIsAtomicType = isAtomicPredicate(expression);
        }
        return lIsAtomicType;
    }

    public static boolean isIntegerLiteral(Expression expression)
    {
        assert expression != null;
        boolean lIsIntegerLiteral = false;
        if (expression.getExpressionKind() == Expression.LITERAL)
        {
            Literal lLiteral = (Literal) expression;

            if (lLiteral.isInteger())
                lIsIntegerLiteral = true;
        }
        return lIsIntegerLiteral;
    }

    public static boolean isIntegerLiteralOne(Expression expression)
    {
        assert expression != null;
        boolean lIsIntegerLiteralOne = false;
        if (isIntegerLiteral(expression))
        {
            Literal lLiteral = (Literal) expression;
            // The comparison is on the literal's characters, so an integer literal written 01 does
            // not match even though its value is one.
            if (lLiteral.getCharacters().compareTo("1") == 0)
                lIsIntegerLiteralOne = true;
        }
        return lIsIntegerLiteralOne;
    }

    //  e.g.: fs1:person[position()=124]
    public static boolean isNumericPredicate(AxisStep expression )
    {
        assert expression != null;
        boolean lIsNumericPredicate = false;

        // This matches only a single value comparison with the position call on the left and an
        // integer literal on the right. With the operands swapped, as in 124 eq position(), the
        // result is false.
        if (expression.hasPredicates())
        {
            ExpressionList lPredicates = expression.getPredicates();
            if (lPredicates.size() == 1)
            {
                Expression lPredicate = lPredicates.get(0);
                if (lPredicate.getExpressionKind() == Expression.COMPARISON_EXPR)
                {
                    ComparisonExpr lComparisonExpr = (ComparisonExpr) lPredicate;
                    if (lComparisonExpr.isValueComparison())
                    {
                        Expression lLeftOperand  = lComparisonExpr.getLeftHandSide();
                        Expression lRightOperand = lComparisonExpr.getRightHandSide();
                        lIsNumericPredicate = (isFnPosition(lLeftOperand) && isIntegerLiteral(lRightOperand));
                    }
                }
            }
        }

        return lIsNumericPredicate;
    }

    //------------------
    //
    //  Method:  isAtomicPredicate ( Expression/FilterExpr )
    //
    //  Description:
    //    Check if expression is a atomic predicate.
    //
    //------------------

    private static boolean isAtomicPredicate(Expression predicate)
    {
        assert predicate != null;
        boolean lIsAtomicPredicate = false;

        // Literals and variables qualify directly; kinds 0 and 42 qualify only when both sides do,
        // checked recursively.
        if (predicate.getExpressionKind() == Expression.LITERAL)
        {
            lIsAtomicPredicate = true;
        }
        else if (predicate.getExpressionKind() == Expression.VAR_NAME)
        {
            lIsAtomicPredicate = true;
        }
        else if (predicate.getExpressionKind() == Expression.ADDITIVE_EXPR ||
                 predicate.getExpressionKind() == Expression.MULTIPLICATIVE_EXPR )
        {
            LeftRightHandSideExpression lAndExpr = (LeftRightHandSideExpression) predicate;
            lIsAtomicPredicate = (isAtomicPredicate(lAndExpr.getLeftHandSide()) &&
                                  isAtomicPredicate(lAndExpr.getRightHandSide()));
        }

        return lIsAtomicPredicate;
    }

    private static boolean isAtomicPredicate(FilterExpr expression)
    {
        assert expression != null;
        boolean lIsAtomicPredicate = false;

        // Exactly one predicate is allowed; a filter with two predicates gives false even if both
        // would qualify.
        if (expression.getPredicates().size() == 1)
        {
            Expression lPredicate = expression.getPredicates().get(0);
            if (isAtomicPredicate(lPredicate))
                lIsAtomicPredicate = true;
        }
        return lIsAtomicPredicate;
    }

    //------------------
    //
    //  Method:  removeRedundantFLWOR
    //
    //  Description:
    //    Returns the bound expression of a single let/for FLWOR.
    //
    //------------------

    public static Expression removeRedundantFLWOR(FLWORExpr lETRFLWOR)
        throws XQueryException
    {
        assert ExprUtil.isLetReturnFLWOR(lETRFLWOR) ||
               ExprUtil.isForReturnFLWOR(lETRFLWOR);
        // Only the bound expression is returned. The FLWOR is not modified, and the caller places
        // the result in the tree.
        ExpressionList vars = lETRFLWOR.getVariables();
        VarDecl var = (VarDecl) vars.iterator().next();
        return var.getExpression();
    }

    //------------------
    //
    //  Method:  isAtomicQuantifierMaxOne
    //
    //  Description:
    //    Returns true if the type is atomic type with quantifier
    //    ZERO or ONE.
    //
    //------------------

    public static boolean isAtomicQuantifierMaxOne(XQType xqtype)
    {
        assert xqtype != null;
        boolean lIsAtomicQuantifierMaxOne = false;

        // Both conditions are needed: an atomic type with a quantifier other than 0 or 1 gives
        // false, and so does a non-atomic type with quantifier 0 or 1.
        if (xqtype.isAtomicType()
                && ((xqtype.quantifier() == Quantifier.ONE) ||
                    (xqtype.quantifier() == Quantifier.ZERO_OR_ONE)))
            lIsAtomicQuantifierMaxOne = true;

        return lIsAtomicQuantifierMaxOne;
    }

    //------------------
    //
    //  Method:  isAllAtomicArgumentMaxOne
    //
    //  Description:
    //    Returns true if all arguments are atomic types with quantifier
    //    ZERO or ONE.
    //
    //------------------

    public static boolean isAllAtomicArgumentMaxOne(FunctionCall functionCall)
    {
        assert functionCall != null;
        assert functionCall.hasArguments();
        boolean lIsAllAtomicArgumentMaxOne = true;

        ExpressionIterator iter = functionCall.getArguments().iterator();
        // The loop stops at the first failing argument. Every argument must carry a non-null
        // XQType, which isAtomicQuantifierMaxOne asserts.
        while(iter.hasNext() && lIsAllAtomicArgumentMaxOne)
        {
            Expression arg = iter.next();
            XQType xqtype = arg.getXQType();
            if (!isAtomicQuantifierMaxOne(xqtype))
                lIsAllAtomicArgumentMaxOne = false;
        }
        return lIsAllAtomicArgumentMaxOne;
    }

    //------------------
    //
    //  Method:  isAllAtomicParamMaxOne
    //
    //  Description:
    //    Returns true if all parameters are atomic types with quantifier
    //    ZERO or ONE.
    //
    //------------------

    public static boolean isAllAtomicParamMaxOne(FunctionDecl functionDecl)
    {
        assert functionDecl != null;
        assert functionDecl.hasParameters();
        boolean lIsAllAtomicParam = true;

        ExpressionIterator iter = functionDecl.getParameters().iterator();
        // The loop stops at the first failing parameter; each Param must carry a non-null XQType.
        while(iter.hasNext() && lIsAllAtomicParam)
        {
            Param param = (Param) iter.next();
            XQType xqtype = param.getXQType();
            if (!isAtomicQuantifierMaxOne(xqtype))
                lIsAllAtomicParam = false;
        }
        return lIsAllAtomicParam;
    }

    //------------------
    //
    //  Method:  isAllAtomicParam
    //
    //  Description:
    //    Returns true if for every position either the parameter
    //    or the argument is atomic.
    //
    //------------------

    public static boolean isAllAtomicParam(FunctionCall functionCall,
                                           FunctionDecl functionDecl)
    {
        assert functionCall != null;
        assert functionDecl != null;
        assert ExprUtil.getFunctionDecl(functionCall) == functionDecl;
        assert functionCall.hasArguments();
        assert functionDecl.hasParameters();
        assert functionCall.nrOfArguments() == functionDecl.nrOfParameters();

        boolean lIsAllAtomicParam = true;

        int lNumberOfParam = functionDecl.nrOfParameters();

        // Arguments and parameters are paired by position, and one atomic side is enough; for
        // example, a node argument passed to an atomic parameter still counts.
        for (int i = 0; i < lNumberOfParam && lIsAllAtomicParam; ++i)
        {
            Expression lArg   = functionCall.getArguments().get(i);
            Param      lParam = (Param) functionDecl.getParameters().get(i);
            assert lArg.getXQType() != null;
            assert lParam.getXQType() != null;
            if (!(lParam.getXQType().isAtomicType() ||
                  lArg.getXQType().isAtomicType()))
                lIsAllAtomicParam = false;
        }

        return lIsAllAtomicParam;
    }

    //------------------
    //
    //  Method:  isAllAtomicParamMaxOne
    //
    //  Description:
    //    Returns true if for every position either the parameter
    //    or the argument is atomic with quantifier ZERO or ONE.
    //
    //------------------

    public static boolean isAllAtomicParamMaxOne(FunctionCall functionCall,
                                                 FunctionDecl functionDecl)
    {
        assert functionCall != null;
        assert functionDecl != null;
        assert ExprUtil.getFunctionDecl(functionCall) == functionDecl;
        assert functionCall.hasArguments();
        assert functionDecl.hasParameters();
        assert functionCall.nrOfArguments() == functionDecl.nrOfParameters();

        boolean lIsAllAtomicParam = true;
        int lNumberOfParam = functionDecl.nrOfParameters();
        for (int i = 0; i < lNumberOfParam && lIsAllAtomicParam; ++i)
        {
            Expression lArg   = functionCall.getArguments().get(i);
            Param      lParam = (Param) functionDecl.getParameters().get(i);
            assert lArg.getXQType() != null;
            assert lParam.getXQType() != null;
            // As in isAllAtomicParam, one side per position is enough, but that side must also
            // have at most one item.
            if (!(isAtomicQuantifierMaxOne(lParam.getXQType()) ||
                  isAtomicQuantifierMaxOne(lArg.getXQType())))
                lIsAllAtomicParam = false;
        }
        return lIsAllAtomicParam;
    }

    /**
     * Returns true if provided function call is a
     * call to the fn:collection function.
     */
    private static boolean isFnCollection( FunctionCall functionCall )
    {
        assert functionCall != null;
        return (functionCall.getBuiltInFunction() == BuiltInFunctions.FN_COLLECTION);
    }

    /**
     * Returns true if provided function call is a
     * call to the fn:doc function.
     */
    private static boolean isFnDoc( FunctionCall functionCall )
    {
        assert functionCall != null;
        return (functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DOC);
    }

    /**
     * Returns true if provided function call is a
     * call to the fn:doc function with a Literal argument.
     */
    private static boolean isFnDocWithLiteralArgument( FunctionCall functionCall )
    {
        assert functionCall != null;
        if (isFnDoc(functionCall))
        {
            // The doc call is expected to have exactly one argument, and only its kind is checked.
            assert functionCall.nrOfArguments() == 1;
            if (functionCall.getArguments().get(0).getExpressionKind() == Expression.LITERAL)
                return true;
        }
        return false;
    }

    /**
     * Returns true if provided function call is a
     * call to the fn:doc function with a VarName argument.
     */
    private static boolean isFnDocWithVarNameArgument( FunctionCall functionCall )
    {
        assert functionCall != null;
        if (isFnDoc(functionCall))
        {
            assert functionCall.nrOfArguments() == 1;
            if (functionCall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME)
                return true;
        }
        return false;
    }

    /**
     * Returns true if provided path expression
     * has a fn:collection function call as first step.
     */
    private static boolean isFnCollection( PathExpr expression )
    {
        assert expression != null;
        // Only the first step is examined, so the path must have at least one step.
        Expression firstStep = expression.getSteps().get(0);
        if (firstStep.getExpressionKind() == Expression.FUNCTION_CALL)
            return isFnCollection((FunctionCall)firstStep);
        return false;
    }

    /**
     * Returns true if provided path expression
     * has a database collection function call as first step.
     */
    private static boolean isDatabaseCollection( PathExpr expression )
    {
        assert expression != null;
        Expression firstStep = expression.getSteps().get(0);
        if (firstStep.getExpressionKind() == Expression.FUNCTION_CALL)
            return ((FunctionCall)firstStep).isDatabaseCollection();
        return false;
    }

    /**
     * Returns true if provided path expression
     * has a fn:doc function call as first step.
     */
    private static boolean isFnDoc( PathExpr expression )
    {
        assert expression != null;
        Expression firstStep = expression.getSteps().get(0);
        if (firstStep.getExpressionKind() == Expression.FUNCTION_CALL)
            return isFnDoc((FunctionCall)firstStep);
        return false;
    }

    /**
     * Returns true if provided path expression
     * has a fn:doc function call as first step
     * with a Literal argument.
     */
    private static boolean isFnDocWithLiteralArgument( PathExpr expression )
    {
        assert expression != null;
        Expression firstStep = expression.getSteps().get(0);
        if (firstStep.getExpressionKind() == Expression.FUNCTION_CALL)
            return isFnDocWithLiteralArgument((FunctionCall)firstStep);
        return false;
    }

    /**
     * Returns true if provided path expression
     * has a fn:doc function call as first step
     * with a VarName argument.
     */
    private static boolean isFnDocWithVarNameArgument( PathExpr expression )
    {
        assert expression != null;
        Expression firstStep = expression.getSteps().get(0);
        if (firstStep.getExpressionKind() == Expression.FUNCTION_CALL)
            return isFnDocWithVarNameArgument((FunctionCall)firstStep);
        return false;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:document-uri function.
     */
    public static boolean isFnDocumentUri( Expression expression )
    {
        assert expression != null;
        boolean isDocumentUri = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            isDocumentUri = isFnDocumentUri(fc);
        }
        return isDocumentUri;
    }

    /**
     * Returns true if provided function call is a
     * call to the fn:document-uri function.
     */
    public static boolean isFnDocumentUri( FunctionCall functionCall )
    {
        assert functionCall != null;
        boolean isDocumentUri = false;
        if (functionCall.isBuiltInFunction() &&
                functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DOCUMENT_URI)
        {
            isDocumentUri = true;
        }
        return isDocumentUri;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:document-uri function with a VarName argument.
     */
    public static boolean isFnDocumentUriWithVarNameArgument( FunctionCall functionCall )
    {
        assert functionCall != null;
        boolean lIsDocumentUriWithVarNameArgument = false;
        if (isFnDocumentUri(functionCall))
        {
            // Only the first argument is read, so a matching call must have at least one.
            lIsDocumentUriWithVarNameArgument =
                functionCall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME;
        }
        return lIsDocumentUriWithVarNameArgument;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:collection function.
     */
    public static boolean isFnCollection( Expression expression )
    {
        assert expression != null;
        switch (expression.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return isFnCollection((FunctionCall)expression);
            case Expression.PATH_EXPR:
                return isFnCollection((PathExpr)expression);
        }
        return false;
    }

    /**
     * Returns true if provided expression is a call to
     * to a database collection function.
     */
    public static boolean isDatabaseCollection( Expression expression )
    {
        assert expression != null;
        switch (expression.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return ((FunctionCall)expression).isDatabaseCollection();
            case Expression.PATH_EXPR:
                return isDatabaseCollection((PathExpr)expression);
        }

        return false;
    }

    public static boolean isFileCollection( FunctionCall expression ) {
        if(expression.isFileCollection())
            return true;
        else
            return false;
    }

    /**
     * Returns true if provided expression is a call to
     * to the file collection function.
     */
    public static boolean isFileCollection(Expression expression)
    {
        assert expression != null;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
              return isFileCollection((FunctionCall)expression);
        return false;
    }

    /**
     * Returns true if provided expression is a call to
     * to the file collection function with an VarName argument.
     */
    public static boolean isFileCollectionWithVarNameArgument(Expression expression)
    {
        assert expression != null;
        if (isFileCollection(expression))
        {
            FunctionCall lFileCollection = (FunctionCall) expression;
            assert !lFileCollection.hasArguments() ||
                    lFileCollection.getArguments().size() == 1;
            // A call without arguments gives false.
            if (lFileCollection.hasArguments() &&
                lFileCollection.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if provided expression is a call to
     * to the file collection function with an Literal argument.
     */
    public static boolean isFileCollectionWithLiteralArgument(Expression expression)
    {
        assert expression != null;
        if (isFileCollection(expression))
        {
            FunctionCall lFileCollection = (FunctionCall) expression;
            assert !lFileCollection.hasArguments() ||
                    lFileCollection.getArguments().size() == 1;
            if (lFileCollection.hasArguments() &&
                lFileCollection.getArguments().get(0).getExpressionKind() == Expression.LITERAL)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:doc function.
     */
    public static boolean isFnDoc( Expression expression )
    {
        assert expression != null;
        switch (expression.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return isFnDoc((FunctionCall)expression);
            case Expression.PATH_EXPR:
                return isFnDoc((PathExpr)expression);
        }
        return false;
    }

    /**
     * Returns true if provided expression is a FunctionCall object
     * representing a call to the fn:doc function.
     */
    public static boolean isFnDocFunctionCall( Expression expression )
    {
        assert expression != null;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            return isFnDoc((FunctionCall)expression);
        }
        return false;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:doc function with a Literal argument.
     */
    public static boolean isFnDocWithLiteralArgument( Expression expression )
    {
        assert expression != null;
        switch (expression.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return isFnDocWithLiteralArgument((FunctionCall)expression);
            case Expression.PATH_EXPR:
                return isFnDocWithLiteralArgument((PathExpr)expression);
        }
        return false;
    }

    /**
     * Returns true if provided expression is a call to
     * to the fn:doc function with a VarName argument.
     */
    public static boolean isFnDocWithVarNameArgument( Expression expression )
    {
        assert expression != null;
        switch (expression.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return isFnDocWithVarNameArgument((FunctionCall)expression);
            case Expression.PATH_EXPR:
                return isFnDocWithVarNameArgument((PathExpr)expression);
        }
        return false;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:data function.
     */
    public static boolean isFnData( Expression expression )
    {
        assert expression != null;
        boolean isData = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                    fc.getBuiltInFunction() == BuiltInFunctions.FN_DATA)
            {
                isData = true;
            }
        }
        return isData;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:data function with a VarName argument.
     */
    public static boolean isFnDataVarName( Expression expression )
    {

        assert expression != null;
        boolean isDataWithVarNameArgument = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                fc.getBuiltInFunction() == BuiltInFunctions.FN_DATA)
            {
                assert fc.nrOfArguments() == 1;
                Expression lArgument = fc.getArguments().get(0);
                if (lArgument.getExpressionKind() == Expression.VAR_NAME)
                {
                    isDataWithVarNameArgument = true;
                }
            }
        }
        return isDataWithVarNameArgument;
    }

    /**
     * Returns true if provided function call
     * is a call to the fn:data function with a VarName argument.
     */
    public static boolean isFnDataVarName( FunctionCall functionCall )
    {
        assert functionCall != null;
        boolean isDataWithVarNameArgument = false;

        if (functionCall.isBuiltInFunction() &&
            functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DATA)
        {
            assert functionCall.nrOfArguments() == 1;
            Expression lArgument = functionCall.getArguments().get(0);
            if (lArgument.getExpressionKind() == Expression.VAR_NAME)
            {
                isDataWithVarNameArgument = true;
            }
        }

        return isDataWithVarNameArgument;
    }

    public static boolean isFnDataPathExprWithVarName( Expression expression )
    {
        assert expression != null;
        boolean lIsPathExprWithVarName = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;
            if (functionCall.isBuiltInFunction() &&
                functionCall.getBuiltInFunction() == BuiltInFunctions.FN_DATA)
            {
                assert functionCall.nrOfArguments() == 1;
                Expression lArgument = functionCall.getArguments().get(0);
                if (isPathExprWithVarName(lArgument))
                    lIsPathExprWithVarName = true;
            }
        }
        return lIsPathExprWithVarName;
    }
    /**
     * Returns true if provided expression is a
     * call to the fn:boolean function.
     */
    public static boolean isFnBoolean( Expression expression )
    {
        assert expression != null;
        boolean isFnBoolean = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                fc.getBuiltInFunction() == BuiltInFunctions.FN_BOOLEAN)
            {
                isFnBoolean = true;
            }
        }
        return isFnBoolean;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:boolean function with a VarName argument.
     */
    public static boolean isFnBooleanVarName( Expression expression )
    {
        assert expression != null;
        boolean isFnBooleanWithVarNameArgument = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                fc.getBuiltInFunction() == BuiltInFunctions.FN_BOOLEAN)
            {
                assert fc.nrOfArguments() == 1;
                Expression lArgument = fc.getArguments().get(0);
                if (lArgument.getExpressionKind() == Expression.VAR_NAME)
                {
                    isFnBooleanWithVarNameArgument = true;
                }
            }
        }
        return isFnBooleanWithVarNameArgument;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:exists function.
     */
    public static boolean isFnExists( Expression expression )
    {
        boolean isFnExists = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                fc.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS)
            {
                isFnExists = true;
            }
        }
        return isFnExists;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:empty function.
     */
    public static boolean isFnEmpty( Expression expression )
    {
        boolean isFnEmpty = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                    fc.getBuiltInFunction() == BuiltInFunctions.FN_EMPTY)
            {
                isFnEmpty = true;
            }
        }
        return isFnEmpty;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:error function.
     */
    public static boolean isFnError( Expression expression )
    {
        boolean isFnError = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            isFnError = isFnError(fc);
        }
        return isFnError;
    }

    public static boolean isFnError( FunctionCall functionCall )
    {
        boolean isFnError = false;
        if (functionCall.isBuiltInFunction() &&
                functionCall.getBuiltInFunction() == BuiltInFunctions.FN_ERROR)
        {
            isFnError = true;
        }
        return isFnError;
    }

    /**
     * Returns true if provided expression is a
     * call to the put function.
     */
    public static boolean isFnPut( Expression expression )
    {
        assert expression != null;
        boolean isFnPut = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                    fc.getBuiltInFunction() == BuiltInFunctions.FN_PUT)
            {
                isFnPut = true;
            }
        }
        return isFnPut;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:position function.
     */
    public static boolean isFnPosition( Expression expression )
    {
        assert expression != null;
        boolean isFnPosition = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                    fc.getBuiltInFunction() == BuiltInFunctions.FN_POSITION)
            {
                isFnPosition = true;
            }
        }
        return isFnPosition;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:concat function.
     */
    public static boolean isFnConcat( Expression expression )
    {
        boolean lIsFnConcat = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                    fc.getBuiltInFunction() == BuiltInFunctions.FN_CONCAT)
            {
                lIsFnConcat = true;
            }
        }
        return lIsFnConcat;
    }

    /**
     * Returns true if provided expression is a
     * call to one of the serialize functions.
     */
    public static boolean isEllefenSerialize(Expression expression)
    {
        assert expression != null;
        boolean isEllefenSerialize = false;

        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE)
            {
                isEllefenSerialize = true;
            }
            else if (fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE_TO_URL)
            {
                isEllefenSerialize = true;
            }
            else if (fc.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SERIALIZE_TO_BASE64)
            {
                isEllefenSerialize = true;
            }
        }
        return isEllefenSerialize;
    }


    /**
     * Returns true if provided expression is a
     * call to the http mediator function
     */
    public static boolean isElleFenHttp(FunctionCall expression)
    {
        assert expression != null;
        boolean isHttp = false;

        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = expression;
            isHttp = fc.isHttp();
        }
        return isHttp;
    }

    /**
     * Returns true if provided path expression
     * has a call to the http mediator function as first step.
     */
    public static boolean isElleFenHttp(PathExpr expression)
    {
        assert expression != null;
        Expression firstStep = expression.getSteps().get(0);
        if (firstStep.getExpressionKind() == Expression.FUNCTION_CALL)
            return isElleFenHttp((FunctionCall)firstStep);
        return false;
    }

    /**
     * Returns true if provided expression is or starts with a
     * call to the http mediator function.
     */
    public static boolean isElleFenHttp(Expression expression)
    {
        assert expression != null;
        boolean isHttp = false;

        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            isHttp = isElleFenHttp((FunctionCall)expression);
        }
        else if (expression.getExpressionKind() == Expression.PATH_EXPR)
        {
            isHttp = isElleFenHttp((PathExpr)expression);
        }
        return isHttp;
    }


    /**
     * Returns true if provided expression is a
     * call to the fn:true function.
     */
    public static boolean isFnTrue( Expression expression )
    {
        assert expression != null;
        boolean isFnTrue = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                    fc.getBuiltInFunction() == BuiltInFunctions.FN_TRUE)
            {
                isFnTrue = true;
            }
        }
        return isFnTrue;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:false function.
     */
    public static boolean isFnFalse( Expression expression )
    {
        assert expression != null;
        boolean isFnFalse = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isBuiltInFunction() &&
                    fc.getBuiltInFunction() == BuiltInFunctions.FN_FALSE)
            {
                isFnFalse = true;
            }
        }
        return isFnFalse;
    }

    /**
     * Returns true if provided expression is a
     * call to the fn:concat function with 2 arguments:
     * Literal("ellefen-update:") and VarName
     */
    public static boolean isFnConcatWithElleFenUpdate( Expression expression )
    {
        assert expression != null;
        boolean isFnConcatWithElleFenUpdate = false;
        if (isFnConcat(expression))
        {
            FunctionCall fc = (FunctionCall) expression;
            // Every concat call that reaches this check must have exactly two arguments.
            assert fc.getArguments().size() == 2;
            Expression arg1 = fc.getArguments().get(0);
            Expression arg2 = fc.getArguments().get(1);
            // Order matters: the literal must be the first argument and the variable the second.
            if (isLiteralWithElleFenUpdate(arg1) &&
                arg2.getExpressionKind() == Expression.VAR_NAME)
            {
                isFnConcatWithElleFenUpdate = true;
            }
        }
        return isFnConcatWithElleFenUpdate;
    }

    /**
     * Returns true if provided expression is a
     * literal with value "ellefen-update:"
     */
    public static boolean isLiteralWithElleFenUpdate( Expression expression )
    {
        assert expression != null;
        boolean isLiteralWithElleFenUpdate = false;
        if (expression.getExpressionKind() == Expression.LITERAL)
        {
            Literal literal = (Literal) expression;
            String str = literal.getCharacters();
            // This requires an exact match with sElleFenUpdate; for example, "ellefen-update:price"
            // gives false.
            if (str.compareTo(sElleFenUpdate) == 0)
                isLiteralWithElleFenUpdate = true;
        }
        return isLiteralWithElleFenUpdate;
    }

    /**
     * Returns true if provided expression is a
     * call to the pknode(arg) function.
     */
    public static boolean isPkNode( Expression expression )
    {

        assert expression != null;
        boolean isPkNode = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if (fc.isPkNode())
            {
                isPkNode = true;
            }
        }
        return isPkNode;
    }

    /**
     * Returns true if provided PathExpr object
     * has a VarName for its first step.
     */
    public static boolean isPathExprWithVarName( PathExpr pathExpr )
    {
        assert pathExpr != null;
        return (pathExpr.getSteps().get(0).getExpressionKind() == Expression.VAR_NAME);
    }

    /**
     * Returns true if provided expression is a path expression
     * and the path expression has a VarName for its first step.
     */
    public static boolean isPathExprWithVarName( Expression expression )
    {
        assert expression != null;
        if (expression.getExpressionKind() == Expression.PATH_EXPR)
        {
            PathExpr pathExpr = (PathExpr)expression;
            return isPathExprWithVarName(pathExpr);
        }
        return false;
    }

    /**
     * Returns true if provided expression is
     * the test clause of an if expression.
     */
    public static boolean isTestClauseIfExpr( Expression expression )
    {
        assert expression != null;
        boolean testClause = false;
        // The parent is used without a null check, so the expression must be attached to a parent.
        Expression parent = expression.getParent();
        if (parent.getExpressionKind() == Expression.IF_EXPR)
        {
            IfExpr ifExpr = (IfExpr) parent;
            // The check is by identity, so an equal but distinct expression gives false.
            if (ifExpr.getIfExpression() == expression)
                testClause = true;
        }
        return testClause;
    }

    /**
     * Returns true if the expression is a And, Or or Comparison Expression
     */
    public static boolean isAndOrComparison(Expression expression)
    {
        assert expression != null;
        if ((expression.getExpressionKind() == Expression.AND_EXPR) ||
            (expression.getExpressionKind() == Expression.OR_EXPR) ||
            (expression.getExpressionKind() == Expression.COMPARISON_EXPR))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if provided FunctionCall object
     * represents a call to a function that can be passed
     * through by the Mediator.
     */
    public static boolean isPassThrough( FunctionCall functionCall )
    {
        assert functionCall != null;
        assert ExprUtil.getFunctionDecl(functionCall) != null;

        // getFunctionDecl returns the first declaration, so a call with several declarations uses
        // only that one.
        FunctionDecl lFunctionDecl = ExprUtil.getFunctionDecl(functionCall);
        boolean isPassThrough = lFunctionDecl.isPassThrough();
        return isPassThrough;
    }

    /**
     * Returns true if provided PathExpr object
     * has a Self Axis for its second step.
     */
    public static boolean isPathExprWithSelfAxis( PathExpr pathExpr )
    {
        assert pathExpr != null;
        // Exactly two steps are required: $x/self::a qualifies, but $x/a/self::b does not.
        if (pathExpr.getSteps().size() == 2 )
        {
            Expression lSecondStep = pathExpr.getSteps().get(1);
            if (lSecondStep.getExpressionKind() == Expression.AXIS_STEP)
            {
                AxisStep lAxisStep = (AxisStep) lSecondStep;
                if (lAxisStep.getAxis() == AxisStep.SELF)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true if provided PathExpr object
     * has a VarName for its first step and Self Axis for its second step.
     */
    public static boolean isPathExprWithVarNameSelfAxis( PathExpr pathExpr )
    {
        assert pathExpr != null;
        return (isPathExprWithVarName(pathExpr) && isPathExprWithSelfAxis(pathExpr));
    }

    /**
     * Returns true if provided expression is a path expression
     * with a VarName for its first step and Self Axis for its second step.
     */
    public static boolean isPathExprWithVarNameSelfAxis( Expression expression )
    {
        assert expression != null;
        if (expression.getExpressionKind() == Expression.PATH_EXPR)
        {
            return isPathExprWithVarNameSelfAxis((PathExpr)expression);
        }
        return false;
    }

    /**
     * Returns true is expression is part of a
     * general comparison expression.
     */
    public static boolean isChildOfGeneralComparsion(Expression expression)
    {
        assert expression != null;
        assert expression.getParent() != null;
        boolean lIsChildOfGeneralComparison = false;

        // Only the direct parent is examined, not further ancestors.
        Expression lParent = expression.getParent();

        if (lParent.getExpressionKind() == Expression.COMPARISON_EXPR )
        {
            ComparisonExpr lCompExpr = (ComparisonExpr) lParent;
            if (lCompExpr.isGeneralComparison())
            lIsChildOfGeneralComparison = true;
        }

        return lIsChildOfGeneralComparison;
    }

    /**
     * Returns true if provided expression
     * is a call to a function that returns items
     * corresponding to rows in a SQL table.
     */
    public static boolean isSqlTableFunction(Expression expression, AlgebraPrepareContext algebraPrepareContext)
    {
        assert expression != null;
        assert algebraPrepareContext != null;
        boolean isSqlTableFunction = false;
        boolean exprIsSqlTableFunction = false;
        SequenceType type = null;
        String name = null;

        int kind = expression.getExpressionKind();
        if (kind == Expression.FUNCTION_CALL)
        {
            FunctionCall fc = (FunctionCall)expression;
            if(fc.isSQLAdaptorExtension())
            {
                exprIsSqlTableFunction = true;
                // For a call, the result type of the first declaration is used.
                type = fc.getFunctionDeclarations()[0].getResultType();
                name = fc.getName().getLocalPart();
            }
        }
        else if (kind == Expression.FUNCTION_DECL)
        {
            FunctionDecl fd = (FunctionDecl)expression;
            if(fd.isSQLAdaptorExtension())
            {
                exprIsSqlTableFunction = true;
                type = fd.getResultType();
                name = fd.getName().getLocalPart();
            }
        }

        if (exprIsSqlTableFunction)
        {
            // Both conditions must hold: the result item type has kind 23, and the connection's
            // metadata has at least one entry under the function's local name.
            if (type.getItemType().getExpressionKind() == Expression.DOCUMENT_TEST)
            {
                MediatorMetaData metaData = algebraPrepareContext.getConnection().getMediatorMetaData();
                Collection funcmeta = metaData.getFunctionMetaData(name);
                if (!funcmeta.isEmpty())
                    isSqlTableFunction = true;
            }
        }

        return isSqlTableFunction;
    }

    /**
     * Returns true if provided expression
     * is a call to a function that inserts a row in a table.
     */
    public static boolean isSqlInsert( FunctionCall functionCall )
    {
        assert functionCall != null;
        return (functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT);
    }

    /**
     * Returns true if provided expression
     * is a call to a function that delete a row in a table.
     */
    public static boolean isSqlDelete( FunctionCall functionCall )
    {
        assert functionCall != null;
        return (functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE);
    }

    /**
     * Returns true if provided expression
     * is a call to a function that updates a row in a table.
     */
    public static boolean isSqlUpdate( FunctionCall functionCall )
    {
        assert functionCall != null;
        return (functionCall.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE);
    }

    /**
     * Returns true if provided expression contains
     * a call to a function that inserts, deletes or updates rows in a table.
     */
    public static boolean isSqlUpdate( Expression expression )
        throws XQueryException
    {
        assert expression != null;
        // A fresh visitor is made per call, so concurrent calls do not share the flag.
        ExpressionIsSqlUpdateVisitor lExpressionIsSqlUpdateVisitor = new ExpressionIsSqlUpdateVisitor();
        return lExpressionIsSqlUpdateVisitor.isSqlUpdate(expression);
    }

    /**
     * Returns true if provided expression
     * is a call to a function that an adaptor extension.
     */
    public static boolean isSqlAdapterExtension( FunctionCall functionCall )
    {
        assert functionCall != null;
        return functionCall.isSQLAdaptorExtension();
    }

    /**
     * Returns true if provided expression
     * is a call to a function that an adaptor extension.
     */
    public static boolean isSqlAdapterExtension( Expression expression )
    {
        assert expression != null;
        boolean lIsSqlAdapterExtension = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;
            lIsSqlAdapterExtension = isSqlAdapterExtension(functionCall);
        }
        return lIsSqlAdapterExtension;
    }

    /**
     * Returns true if provided expression
     * is a call to the str2xmlcol() sql-adaptor function.
     */
    public static boolean isStr2XmlCol( FunctionCall functionCall )
    {
        assert functionCall != null;
        QName qname = functionCall.getName();
        String localPart = qname.getLocalPart();
        // The variable named prefix holds the namespace URI, and the actual prefix is not
        // compared, so any prefix bound to that URI matches.
        String prefix = qname.getNamespaceURI();
        return (localPart.compareTo("str2xmlcol") == 0 &&
                    prefix != null &&
                    prefix.compareTo("http://www.datadirect.com/xquery/sql-adaptor") == 0);
    }

    /**
     * Returns true if provided expression
     * is a call to the serialize() mediator function.
     */
    public static boolean isSerialize( FunctionCall functionCall )
    {
        assert functionCall != null;
        QName qname = functionCall.getName();
        String localPart = qname.getLocalPart();
        // The variable named prefix holds the namespace URI, so the match is by local name and
        // namespace URI only.
        String prefix = qname.getNamespaceURI();
        return (localPart.compareTo("serialize") == 0 &&
                    prefix != null &&
                    prefix.compareTo("http://www.datadirect.com/xquery") == 0);
    }

    /**
     * Returns true if provided expression is a call to a
     * user-defined function that is neither external nor a SQL adaptor extension.
     */
    public static boolean isUserDefinedFunction( FunctionCall functionCall )
    {
        assert functionCall != null;
        FunctionDecl functionDecl = ExprUtil.getFunctionDecl(functionCall);
        assert functionDecl != null;
        // All three conditions must hold, so an external or SQL adaptor function never counts even
        // when user-defined.
        return (functionDecl.isUserDefined() &&
                !functionDecl.isSQLAdaptorExtension() &&
                !functionDecl.isExternal());
    }

    /**
     * Returns true if provided expression
     * is a constructor expression.
     */
    public static boolean isConstructor( Expression expression )
    {
        assert expression != null;
        switch (expression.getExpressionKind())
        {
            case Expression.COMP_ATTR_CONSTRUCTOR:
            case Expression.COMP_COMMENT_CONSTRUCTOR:
            case Expression.COMP_DOC_CONSTRUCTOR:
            case Expression.COMP_ELEM_CONSTRUCTOR:
            case Expression.COMP_TEXT_CONSTRUCTOR:
            case Expression.COMP_PI_CONSTRUCTOR:
            case Expression.DIR_COMMENT_CONSTRUCTOR:
            case Expression.DIR_ELEM_CONSTRUCTOR:
            case Expression.DIR_PI_CONSTRUCTOR:
                return true;
        }
        return false;
    }

    /**
     * Returns true if provided expression is the name clause of
     * a computed element or attribute constructor.
     */
    public static boolean isCompConstructorName( Expression expression )
    {
        assert expression != null;
        Expression parent = expression.getParent();
        if (parent != null)
        {
            // The check is by identity with the constructor's name, so an expression in the
            // content of the same constructor gives false.
            switch (parent.getExpressionKind())
            {
                case Expression.COMP_ATTR_CONSTRUCTOR:
                    CompAttrConstructor cac = (CompAttrConstructor)parent;
                    return (cac.getName() == expression);
                case Expression.COMP_ELEM_CONSTRUCTOR:
                    CompElemConstructor cec = (CompElemConstructor)parent;
                    return (cec.getName() == expression);
            }
        }
        return false;
    }

    /**
     * Returns true if provided expression is a value
     * comparison expression with the EQ operator.
     */
    public static boolean isComparisonExprEQ( Expression expression )
    {
        assert expression != null;
        boolean isEQ = false;
        if (expression.getExpressionKind() == Expression.COMPARISON_EXPR)
        {
            ComparisonExpr comparisonExpr = (ComparisonExpr) expression;
            if (comparisonExpr.getOperator() == ComparisonExpr.EQ)
                isEQ = true;
        }
        return isEQ;
    }

    /**
     * Returns true if provided VarName expression
     * references an external variable that is bound to a node.
     */
    public static boolean isExtVarNodeType(VarName varName)
    {
        assert varName != null;
        VarDecl lvarDecl = varName.getVariableDeclaration();

        assert lvarDecl != null;

        // Both conditions must hold, so a node-typed variable that is not external gives false.
        if (lvarDecl.isExternal() &&
            lvarDecl.getXQTypeOrNone().isNode())
            return true;

        return false;
    }

    /**
     * Returns true if provided path expression
     * has a VarName expression referencing an external variable
     * that is bound to a node.
     */
    public static boolean isExtVarNodeType( PathExpr pathExpr )
    {
        assert pathExpr != null;
        Expression firstStep = pathExpr.getSteps().get(0);
        if (firstStep.getExpressionKind() == Expression.VAR_NAME)
        {
            VarName varName = (VarName) firstStep;
            return isExtVarNodeType(varName);
        }
        return false;
    }


    public static boolean isExtVarNodeType( Expression expression )
    {
        assert expression != null;
        switch (expression.getExpressionKind())
        {
            case Expression.VAR_NAME:
                return isExtVarNodeType((VarName)expression);
            case Expression.PATH_EXPR:
                return isExtVarNodeType((PathExpr)expression);
        }
        return false;
    }

    /**
     * Returns true if provided VarName corresponds
     * to an implicitly declared context item.
     */
    public static boolean isElleFenContextItem(VarName varName)
    {
        assert varName != null;
        assert varName.getName() != null;
        QName qname = varName.getName();
        // Any prefix matches as long as the rest of the name equals the context item name.
        if (qname.equalsIgnorePrefix(Constants.CONTEXT_ITEM_QNAME))
            return true;
        return false;
    }

    /**
     * Returns true if provided path expression
     * has a VarName expression referencing an implicitly
     * declared context item.
     */
    public static boolean isElleFenContextItem(PathExpr pathExpr)
    {
        assert pathExpr != null;
        Expression firstStep = pathExpr.getSteps().get(0);
        if (firstStep.getExpressionKind() == Expression.VAR_NAME)
        {
            VarName varName = (VarName) firstStep;
            return isElleFenContextItem(varName);
        }
        return false;
    }

    public static boolean isElleFenContextItem(Expression expression)
    {
        assert expression != null;
        switch (expression.getExpressionKind())
        {
            case Expression.VAR_NAME:
                return isElleFenContextItem((VarName)expression);
            case Expression.PATH_EXPR:
                return isElleFenContextItem((PathExpr)expression);
        }
        return false;
    }

    /**
     * Returns true if provided expression is
     * a call to an external function.
     */
    public static boolean isEJF( Expression expression )
    {
        assert expression != null;
        boolean isEJF = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall)expression;
            if (functionCall.isNative())
                isEJF = true;
        }
        return isEJF;
    }

    /**
     * Returns true if provided expression is
     * a call to an external function that returns a node.
     */
    public static boolean isEJFNodeType( FunctionCall expression )
    {
        assert expression != null;
        if (expression.isNative())
        {
            FunctionDecl functionDecl = ExprUtil.getFunctionDecl(expression);
            SequenceType seq = functionDecl.getResultType();
            // With no declared result type, the call counts as not returning a node.
            if (seq != null)
            {
                XQType xqtype = seq.getXQTypeOrNone();
                if (xqtype.isNode())
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true if provided expression is or starts with
     * a FunctionCall referencing an external function
     * that returns a node.
     */
    public static boolean isEJFNodeType( Expression expression )
    {
        assert expression != null;
        switch (expression.getExpressionKind())
        {
            case Expression.FUNCTION_CALL:
                return isEJFNodeType(((FunctionCall)expression));
            case Expression.PATH_EXPR:
                return isEJFNodeType(((PathExpr)expression));
        }
        return false;
    }

    /**
     * Returns true if provided path expression
     * has a FunctionCall referencing an external function
     * that returns a node.
     */
    private static boolean isEJFNodeType( PathExpr expression )
    {
        assert expression != null;
        Expression firstStep = expression.getSteps().get(0);
        if (firstStep.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            return isEJFNodeType((FunctionCall)firstStep);
        }
        return false;
    }

    /**
     * Returns true if provided expression is a general
     * comparison expression with the = operator.
     */
    public static boolean isGeneralComparisonEQUAL( Expression expression )
    {
        assert expression != null;
        boolean lIsGeneralComparissonEqual = false;
        if (expression.getExpressionKind() == Expression.COMPARISON_EXPR)
        {
            ComparisonExpr ce = (ComparisonExpr) expression;
            int operator = ce.getOperator();
            lIsGeneralComparissonEqual = (operator == ComparisonExpr.EQUAL);
        }
        return lIsGeneralComparissonEqual;
    }

    /**
     * Returns true if provided expression is a value
     * comparison expression with the eq operator.
     */
    public static boolean isValueComparisonEQ( Expression expression )
    {
        assert expression != null;
        boolean lIsValueComparissonEQ = false;
        if (expression.getExpressionKind() == Expression.COMPARISON_EXPR)
        {
            ComparisonExpr ce = (ComparisonExpr) expression;
            int operator = ce.getOperator();
            lIsValueComparissonEQ = (operator == ComparisonExpr.EQ);
        }
        return lIsValueComparissonEQ;
    }

    /**
     * Returns true if expression is in the where clause
     * of a FLWOR expression.
     */
    public static boolean isDescendentOfWhereClause( Expression expression )
    {
        assert expression != null;
        boolean isDescendentOfWhereClause = false;
        Expression parent = expression.getParent();
        // A node without a parent gives false.
        if (parent != null)
        {
            // The walk climbs the parents and returns true as soon as the node being examined is
            // itself the where clause of its FLWOR parent. For example, in where $a = 1 and $b =
            // 2, the comparison $a = 1 reaches the and expression, which is the where clause, so
            // the result is true.
            if (parent.getExpressionKind() == Expression.FLWOR_EXPR &&
                ((FLWORExpr) parent).getWhereClause() == expression)
            {
                isDescendentOfWhereClause = true;
            }
            else
            {
                isDescendentOfWhereClause = isDescendentOfWhereClause(parent);
            }
        }
        return isDescendentOfWhereClause;
    }

    /**
     * Returns true if expression is the collation argument of
     * an aggregate function call.
     */
    public static boolean isCollationArgumentOfAggregateFunction( Expression expression )
    {
        assert expression != null;
        boolean isCollationArgumentOfAggregateFunction = false;
        Expression parent = expression.getParent();
        if (parent != null)
        {
            // The walk stops at the first aggregate-call ancestor. It gives true only when the
            // node directly below that call is its second argument, gives false for one-argument
            // calls, and never looks past that call.
            if (isAggregateFunction(parent))
            {
                FunctionCall fc = (FunctionCall) parent;
                if (fc.getArguments().size() == 2)
                {
                    Expression arg2 = fc.getArguments().get(1);
                    isCollationArgumentOfAggregateFunction = (arg2 == expression);
                }
            }
            else
            {
                isCollationArgumentOfAggregateFunction = isCollationArgumentOfAggregateFunction(parent);
            }
        }
        return isCollationArgumentOfAggregateFunction;
    }

    /**
     * Returns true if expression
     * is an axis step on the attribute axis.
     */
    public static boolean isAttributeAxisStep( Expression expression )
    {
        assert expression != null;
        boolean isAttributeAxisStep = false;
        if (expression.getExpressionKind() == Expression.AXIS_STEP)
        {
            AxisStep axisStep = (AxisStep) expression;
            if (axisStep.getAxis() == AxisStep.ATTRIBUTE)
                isAttributeAxisStep = true;
        }
        return isAttributeAxisStep;
    }

    /**
     * Returns true if expression
     * is an existential test.
     */
    public static boolean isExistentialTest( PathExpr pathExpr )
    {
        assert pathExpr != null;
        assert pathExpr.getParent() != null;
        boolean isExistentialTest = false;
        Expression parent = pathExpr.getParent();

        // For a path in a then or else branch, the nearest ancestor outside the chain of enclosing
        // then and else branches is used in place of the if itself.
        if (parent != null && parent.getExpressionKind() == Expression.IF_EXPR)
        {
            IfExpr ifExpr = (IfExpr) parent;
            if (ifExpr.getThenExpression() == pathExpr ||
                ifExpr.getElseExpression() == pathExpr)
            {
                parent = getParentForExistentialTest(ifExpr);
                assert parent != null;
            }
        }

        // A path counts as an existential test when that parent is an exists, empty or boolean
        // call, or has kind 1 or 45.
        if (isFnExists(parent) ||
            isFnEmpty(parent) ||
            isFnBoolean(parent) ||
            parent.getExpressionKind() == Expression.AND_EXPR ||
            parent.getExpressionKind() == Expression.OR_EXPR)
        {
            isExistentialTest = true;
        }

        return isExistentialTest;
    }

    /**
     * Returns true if the expression contains only Literals.
     * Such an expression can contain a Comma that generates a Sequence of
     * Literals (e.g. (1,2,3,4,"abc",...)).
     */
    public static boolean isSequenceOfLiterals( Expr expression )
    {
        assert expression != null;
        boolean lIsSequenceOfLiterals = false;

        // The flag starts true, so an empty sequence counts as a sequence of literals.
        lIsSequenceOfLiterals = true;

        Expr lExpr =  expression;
        ExpressionList expressionList = lExpr.getSequence();
        ExpressionIterator iter = expressionList.iterator();
        while (iter.hasNext() && lIsSequenceOfLiterals)
        {
            Expression expr = iter.next();
            // check for Literal or sequence of Literals (nested sequences).
            lIsSequenceOfLiterals = isLiteralOrSequenceOfLiterals(expr);
        }

        return lIsSequenceOfLiterals;
    }

    /**
     * Returns true if the expression is a Literal or a sequence of Literals.
     */
    public static boolean isLiteralOrSequenceOfLiterals(Expression expression )
    {
        assert expression != null;
        boolean lIsLiteralOrSequenceOfLiterals = false;

        // Nested sequences are checked recursively; for example, (1, (2, "a")) gives true and (1,
        // $x) gives false.
        if (expression.getExpressionKind() == Expression.EXPR)
        {
            lIsLiteralOrSequenceOfLiterals = isSequenceOfLiterals((Expr)expression);
        }
        else
        {
            lIsLiteralOrSequenceOfLiterals =
                expression.getExpressionKind() == Expression.LITERAL;
        }
        return lIsLiteralOrSequenceOfLiterals;
    }

     /**
     * Returns true if the expression is a VarName with Quantifier
     * ONE or ZERO.
     */
    public static boolean isVariableQuantifierMaxOne( Expression expression )
    {
        assert expression != null;
        boolean isVariableQuantifierMaxOne = false;

        // Only a variable reference qualifies; a single literal gives false.
        if (expression.getExpressionKind() == Expression.VAR_NAME)
        {
            XQType xqtype = expression.getXQType();
            assert xqtype != null;
            if ((xqtype.quantifier() == Quantifier.ZERO_OR_ONE) ||
                (xqtype.quantifier() == Quantifier.ONE))
                isVariableQuantifierMaxOne = true;
        }
        return isVariableQuantifierMaxOne;
    }

    /**
     * Returns true if the expression has side effects.
     */
    public static boolean isSideEffectExpression(Expression expression)
    {
        assert expression != null;

        // Only the id also tested by isFnPut counts; calls with the ids checked by isSqlInsert,
        // isSqlDelete or isSqlUpdate give false here.
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall) expression;
            if (functionCall.isBuiltInFunction() &&
                functionCall.getBuiltInFunction() == BuiltInFunctions.FN_PUT)
                return true;
        }
        return false;
    }

    public static boolean isIfExprWithLiterals(IfExpr expression)
        throws XQueryException
    {
        assert expression != null;
        boolean isIfExprWithLiterals = false;

        Expression thenExpression = expression.getThenExpression();
        Expression alsoExpression = expression.getElseExpression();

        if (isLiteralOrSequenceOfLiterals(thenExpression) &&
            isLiteralOrSequenceOfLiterals(alsoExpression))
            isIfExprWithLiterals = true;

        return isIfExprWithLiterals;
    }

    /**
     * Returns true if the if expression has
     * InstanceofExpr for test condition and Literals as result.
     */
    public static boolean isTypeSwitchWithLiterals(IfExpr expression)
        throws XQueryException
    {
        assert expression != null;

        boolean isTypeSwitchWithLiterals = false;

        Expression testExpression = expression.getIfExpression();
        Expression thenExpression = expression.getThenExpression();
        Expression alsoExpression = expression.getElseExpression();

        // Each level needs an instance-of test and a then branch that is a literal, a literal
        // sequence or a variable of at most one item.
        if ((testExpression.getExpressionKind() == Expression.INSTANCEOF_EXPR) &&
            (isLiteralOrSequenceOfLiterals(thenExpression) ||
             isVariableQuantifierMaxOne(thenExpression)))
        {
            if (isLiteralOrSequenceOfLiterals(alsoExpression) ||
                isVariableQuantifierMaxOne(alsoExpression))
            {
                isTypeSwitchWithLiterals = true;
            }
            else if (alsoExpression.getExpressionKind() == Expression.IF_EXPR)
            {
                // An else branch that is another if recurses. The chain qualifies only if each
                // level tests an expression equal, by equalsExpression, to the level below. For
                // example, if ($x instance of xs:int) then 1 else if ($x instance of xs:string)
                // then 2 else 3 gives true; testing $y at the inner level gives false.
                IfExpr exprWithLiterals = (IfExpr) alsoExpression;
                if (isTypeSwitchWithLiterals(exprWithLiterals))
                {
                    // These casts hold because the recursive call returns true only when the inner
                    // test has the same kind as the outer one.
                    InstanceofExpr instanceofThen = (InstanceofExpr) testExpression;
                    InstanceofExpr instanceofAlso = (InstanceofExpr) exprWithLiterals.getIfExpression();
                    if (instanceofThen.getExpression().equalsExpression(instanceofAlso.getExpression()))
                        isTypeSwitchWithLiterals = true;
                }
            }
        }

        return isTypeSwitchWithLiterals;
    }

    /**
     * Returns true if provided expression is a call to an aggregate function.
     */
    public static boolean isAggregateFunction( Expression expression )
    {
        assert expression != null;
        boolean isAggregateFunction = false;
        if (expression.getExpressionKind() == Expression.FUNCTION_CALL)
        {
            FunctionCall functionCall = (FunctionCall) expression;
            isAggregateFunction = isAggregateFunction(functionCall);
        }
        return isAggregateFunction;
    }

    /**
     * Returns true if provided function call is a call to an aggregate function.
     */
    public static boolean isAggregateFunction( FunctionCall functionCall )
    {
        assert functionCall != null;
        boolean isAggregateFunction = false;
        if (functionCall.isBuiltInFunction())
        {
            // These five ids are the only aggregates, and any of them matches regardless of
            // argument count.
            if (functionCall.getBuiltInFunction() == BuiltInFunctions.FN_COUNT ||
                functionCall.getBuiltInFunction() == BuiltInFunctions.FN_AVG ||
                functionCall.getBuiltInFunction() == BuiltInFunctions.FN_MIN ||
                functionCall.getBuiltInFunction() == BuiltInFunctions.FN_MAX ||
                functionCall.getBuiltInFunction() == BuiltInFunctions.FN_SUM)
                isAggregateFunction = true;
        }
        return isAggregateFunction;
    }

    /**
     * Returns true if the expression is an aggregate function
     * with a VarName as first argument.
     */
    public static boolean isAggregateFunctionWithVarNameArgument(FunctionCall functionCall)
    {
        assert functionCall != null;
        boolean isAggregateFunctionWithVarNameArgument = false;

        if (isAggregateFunction(functionCall))
        {
            // Only the first argument is checked, so the call must have at least one.
            isAggregateFunctionWithVarNameArgument =
                functionCall.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME;
        }
        return isAggregateFunctionWithVarNameArgument;
    }

    public static boolean isVarName( Expression expression, String variable )
    {
        assert expression != null;
        assert variable != null;
        boolean isVarName = false;
        if (expression.getExpressionKind() == Expression.VAR_NAME)
        {
            VarName varName = (VarName) expression;
            // Only the local part is compared, so the variable's namespace is ignored.
            isVarName = (varName.getName().getLocalPart().compareTo(variable) == 0);
        }
        return isVarName;
    }

    private static Expression getParentForExistentialTest(IfExpr expression)
    {
        assert expression != null;
        // The climb continues while the if sits in the then or else branch of another if and stops
        // at any other parent, including an if whose test clause holds it.
        Expression parent = expression.getParent();
        if (parent != null)
        {
            if (parent.getExpressionKind() == Expression.IF_EXPR &&
                (((IfExpr)parent).getThenExpression() == expression ||
                 ((IfExpr)parent).getElseExpression() == expression))
            {
                parent = getParentForExistentialTest((IfExpr)parent);
            }
            return parent;
        }
        // An if with no parent returns itself.
        return expression;
    }

    /**
     * Returns PassThrough information about provided function call.
     */
    public static PassThroughInfo getPassThroughInfo( FunctionCall functionCall,
                                                      AlgebraPrepareContext algebraPrepareContext )
    {
        assert functionCall != null;
        assert ExprUtil.getFunctionDecl(functionCall) != null;
        assert algebraPrepareContext != null;
        assert ExprUtil.isPassThrough(functionCall);

        FunctionDecl functionDecl = ExprUtil.getFunctionDecl(functionCall);
        return getPassThroughInfo(functionDecl, algebraPrepareContext);
    }

    /**
     * Returns PassThrough information about provided pass-through function.
     */
    public static PassThroughInfo getPassThroughInfo( FunctionDecl functionDecl,
                                                      AlgebraPrepareContext algebraPrepareContext )
    {
        assert functionDecl != null;
        assert algebraPrepareContext != null;
        assert functionDecl.isPassThrough();
        assert ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl() != null;

        // The map lives on PrepareContextImpl, so the context passed here must be that
        // implementation; for any other AlgebraPrepareContext the cast throws ClassCastException.
        Map allPassThroughFunctionDecl = ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl();
        PassThroughInfo passThroughInfo = (PassThroughInfo) allPassThroughFunctionDecl.get(functionDecl);
        assert passThroughInfo != null;
        return passThroughInfo;
    }

    /**
     * Returns recursively all functions called directly or indirectly
     * by this pass-through function.
     */
    public static Set getAllPassThroughFunctionDecl( FunctionDecl functionDecl,
                                                     AlgebraPrepareContext algebraPrepareContext )
    {
        assert functionDecl != null;
        assert functionDecl.isPassThrough();
        assert algebraPrepareContext != null;
        assert ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl() != null;
        assert ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl().get(functionDecl) != null;

        // This builds the transitive closure over the callees recorded in each PassThroughInfo. A
        // callee reached by several paths appears once because the results go into a Set. For
        // example, if A calls B and C and B calls C, the result for A is {B, C}.
        Set allPassThroughFunctionDecl = new HashSet();
        PassThroughInfo passThroughInfo =
            (PassThroughInfo) ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl().get(functionDecl);
        Iterator it = passThroughInfo.getAllPassThroughFunctionDecl().iterator();
        while (it.hasNext())
        {
            FunctionDecl nextFunctionDecl = (FunctionDecl) it.next();
            assert nextFunctionDecl.isPassThrough();
            // Each callee needs its own entry in the context map, which the recursive call
            // asserts; its closure is merged together with the callee itself.
            Set nextAllPassThroughFunctionDecl = getAllPassThroughFunctionDecl(nextFunctionDecl, algebraPrepareContext);
            allPassThroughFunctionDecl.add(nextFunctionDecl);
            allPassThroughFunctionDecl.addAll(nextAllPassThroughFunctionDecl);
        }

        return allPassThroughFunctionDecl;
    }

    /**
     * Constructs an ForReturnFLWOR expression given an expression and name for
     * the VarName in the FLWOR.
     */
    public static FLWORExpr createForReturnFLWOR( Expression expr, String varname )
    {
        assert expr != null;
        assert varname != null;
        // The result is built in the for/return shape that isForReturnFLWOR looks for, so
        // removeRedundantFLWOR on it yields expr again.
        VarName lVarName = createVarDeclVarName(expr, varname, VarDecl.FOR);
        DefaultExpressionList vars = new DefaultExpressionList(1);
        vars.add(lVarName.getVariableDeclaration());
        return new FLWORExpr(vars,lVarName);
    }

    /**
     * Constructs a VarName given an expression and name for
     * the VarName.
     */
    public static VarName createVarDeclVarName( Expression expr, String varname, int varType)
    {
        assert expr != null;
        assert varname != null;
        // Only the two variable types also used by the FLWOR checks are allowed: 2301 is what
        // isForReturnFLWOR expects, and 2302 is what the let checks expect.
        assert varType == VarDecl.LET || varType == VarDecl.FOR;
        QName qname = new QName(varname);
        VarDecl vdecl = new VarDecl(varType, qname, expr);
        // The reference gets a cloned QName, so later changes to the declaration's name object do
        // not reach the VarName.
        VarName vname = new VarName(qname.cloneQName());
        vname.setVariableDeclaration(vdecl);
        return vname;
    }

    /**
     * Constructs a VarName given an expression, name for
     * the VarName and XQTYPE
     */
    public static VarName createVarDeclVarName( Expression expr, String varname, int varType, XQType xqtype)
    {
        assert expr != null;
        assert varname != null;
        assert varType == VarDecl.LET || varType == VarDecl.FOR;
        QName qname = new QName(varname);
        VarDecl vdecl = new VarDecl(varType, qname, expr);
        // The declaration and the reference carry the same XQType object.
        vdecl.setXQType(xqtype);
        // Unlike the untyped variant, the declaration and reference share one QName object here,
        // so a prefix or namespace change on one is seen by the other.
        VarName vname = new VarName(qname);
        vname.setXQType(xqtype);
        vname.setVariableDeclaration(vdecl);

        return vname;
    }

    //------------------
    //
    //  Method:  createExternalVarDecl, createOptionalExternalVarDecl
    //
    //  Description:
    //    Returns an external variable declaration with given name
    //    type and optional or requested.
    //
    //------------------

    /**
     * Creates a new variable declaration with
     * a sequence type whose kind and occurrence is consistent with the
     * {@link XQType} instance. The variable is marked as external.
     */
    public static VarDecl createExternalVarDecl( String name, XQType xqtype, boolean isSql )
        throws XQueryException
    {
        assert name != null;
        assert xqtype != null;
        // External declarations use variable type 2300, separate from the 2301 and 2302 types the
        // FLWOR checks expect.
        VarDecl varDecl = new VarDecl(VarDecl.PROLOG, new QName(name));
        varDecl.setExternal(true);
        // The sequence type may be narrowed when isSql is true; no XQType is set on the
        // declaration here.
        SequenceType st = createSequenceType(xqtype, isSql);
        varDecl.setTypeDeclaration(st);
        return varDecl;
    }

    public static VarDecl createExternalVarDeclForRowType( String name, XQType xqtype )
        throws XQueryException
    {
        assert name != null;
        assert xqtype != null;
        assert xqtype.isElement();
        VarDecl varDecl = new VarDecl(VarDecl.PROLOG, new QName(name));
        varDecl.setExternal(true);
        SequenceType st = createSequenceTypeForRowType(xqtype);
        varDecl.setTypeDeclaration(st);
        return varDecl;
    }

    /**
     * Creates a new external variable declaration with
     * optional property. The caller must set the sequence type if needed.
     */
    public static VarDecl createOptionalExternalVarDecl( String name, QName originalName )
    {
        assert name != null;
        assert originalName != null;
        VarDecl varDecl = new VarDecl(VarDecl.PROLOG, new QName(name));
        varDecl.setExternal(true);
        varDecl.setOptional();
        // The original name is kept next to the new name, and the two may differ.
        varDecl.setOriginalName(originalName);
        return varDecl;
    }

    /**
     * Creates a new external variable declaration with given name,
     * type and optional property.
     */
    public static VarDecl createOptionalExternalVarDecl( String name, QName originalName,
                                                         SequenceType typeDeclaration )
    {
        assert name != null;
        assert originalName != null;
        assert typeDeclaration != null;
        VarDecl varDecl = createOptionalExternalVarDecl(name, originalName);
        varDecl.setTypeDeclaration(typeDeclaration);
        return varDecl;
    }

    //------------------
    //
    //  Method:  createFunctionCall
    //
    //  Description:
    //    Returns a function call for function with given id.
    //
    //------------------

    /**
     * Constructs a function call given an id for
     * this function and an expression for the argument.
     * Note that this function does not parse, hence
     * it does not update schema information.
     */
    public static FunctionCall createFunctionCall( int functionId, Expression arg )
    {
        // Only the two ids also tested by isFnBoolean and isFnData are accepted.
        assert functionId == BuiltInFunctions.FN_BOOLEAN ||
               functionId == BuiltInFunctions.FN_DATA;
        assert arg != null;
        FunctionCall functionCall =
            StaticContext.createBuiltInFunctionCall(functionId,
                                                    DefaultExpressionList.create(arg));
        // Only the prefix of the name changes; the namespace URI stays as StaticContext set it.
        functionCall.getName().setPrefix("ellefen-fn");
        return functionCall;
    }

    /**
     * Constructs a function call and sets its xquery type
     * to the fn:data type of 'argXQType'.
     * 'argXQType' is the XQType of arg.
     */
    public static FunctionCall createFunctionCall( int functionId, Expression arg,
                                                   XQType argXQType, TypeVisitor typeVisitor )
        throws XQueryException
    {
        assert functionId == BuiltInFunctions.FN_BOOLEAN ||
               functionId == BuiltInFunctions.FN_DATA;
        assert arg != null;
        assert argXQType != null;
        assert !argXQType.isAtomicType();
        assert typeVisitor != null;

        FunctionCall functionCall = createFunctionCall(functionId, arg);
        // The call is always typed with the fn:data type of argXQType, whichever of the two ids
        // was passed.
        XQType xqtypeFunctionCall = typeVisitor.fn_data(argXQType);
        functionCall.setXQType(xqtypeFunctionCall);

        return functionCall;
    }

    /**
     * Constructs a call to the pknode function with
     * an expression for the argument.
     * Note that this function does not parse, hence
     * it does not update schema information.
     */
    public static FunctionCall createFunctionCallPkNode( Expression arg )
    {
        assert arg != null;
        FunctionDecl[] functionDecls = StaticContext.getBuiltInFunction(
                              new QName(null, "pknode", "http://www.datadirect.com/xquery/sql-adaptor"));
        // Only the first declaration is kept, wrapped in a one-element array, so the new call has
        // exactly one declaration and getFunctionDecl's assertion holds for it.
        FunctionDecl functionDecl = functionDecls[0];

        ExpressionList args = new DefaultExpressionList();
        args.add(arg);

        functionDecls = new FunctionDecl[1];
        functionDecls[0] = functionDecl;
        return FunctionDecl.createFunctionCall(functionDecls, args);
    }

    /**
     * Constructs a call to the serialize function with
     * an expression and an option literal as arguments.
     * Note that this function does not parse, hence
     * it does not update schema information.
     */
    public static FunctionCall createFunctionCallSerialize( Expression arg1, Literal arg2 )
    {
        assert arg1 != null;
        FunctionDecl[] functionDecls = StaticContext.getBuiltInFunction(
                            new QName(null, "serialize", "http://www.datadirect.com/xquery"));
        // This uses the same single-declaration wrapping as createFunctionCallPkNode.
        FunctionDecl functionDecl = functionDecls[0];

        ExpressionList args = new DefaultExpressionList();
        args.add(arg1);
        args.add(arg2);

        functionDecls = new FunctionDecl[1];
        functionDecls[0] = functionDecl;
        return FunctionDecl.createFunctionCall(functionDecls, args);
    }

    public static FunctionCall createFunctionCallStr2XmlCol( Expression arg )
    {
        assert arg != null;
        FunctionDecl[] functionDecls = StaticContext.getBuiltInFunction(
                            new QName(null, "str2xmlcol", "http://www.datadirect.com/xquery/sql-adaptor"));
        // This uses the same single-declaration wrapping as createFunctionCallPkNode.
        FunctionDecl functionDecl = functionDecls[0];

        ExpressionList args = new DefaultExpressionList();
        args.add(arg);

        functionDecls = new FunctionDecl[1];
        functionDecls[0] = functionDecl;
        return FunctionDecl.createFunctionCall(functionDecls, args);
    }

    /**
     * Constructs a function call
     */
    public static FunctionCall createFunctionCallFnConcat( Expression arg1, Expression arg2 )
    {
        assert arg1 != null;
        assert arg2 != null;
        // The two arguments must be distinct node objects.
        assert arg1 != arg2;
        FunctionDecl[] functionDecls = StaticContext.getBuiltInFunction(
                                new QName(null, "concat", "http://www.w3.org/2005/xpath-functions"));
        // This uses the same single-declaration wrapping as createFunctionCallPkNode.
        FunctionDecl functionDecl = functionDecls[0];

        ExpressionList args = new DefaultExpressionList();
        args.add(arg1);
        args.add(arg2);

        functionDecls = new FunctionDecl[1];
        functionDecls[0] = functionDecl;
        return FunctionDecl.createFunctionCall(functionDecls, args);
    }

    /**
     * Constructs a function call with 2 arguments:
     * Literal("ellefen-update:") and VarName
     */
    public static FunctionCall createFunctionCallFnConcatWithElleFenUpdate( VarName arg2 )
    {
        assert arg2 != null;
        // The literal is first and the variable second, which is exactly the shape
        // isFnConcatWithElleFenUpdate recognizes.
        Literal arg1 = createLiteralWithElleFenUpdate();
        return createFunctionCallFnConcat(arg1, arg2);
    }

    /**
     * Constructs a call to the fn:position function.
     * Note that this function does not parse, hence
     * it does not update schema information.
     */
    public static FunctionCall createFunctionCallFnPosition()
    {
        FunctionDecl[] functionDecls = StaticContext.getBuiltInFunction(
                                new QName(null, "position", "http://www.w3.org/2005/xpath-functions"));
        // The call is created with no argument list, wrapped to a single declaration like the
        // other builders.
        FunctionDecl functionDecl = functionDecls[0];

        functionDecls = new FunctionDecl[1];
        functionDecls[0] = functionDecl;
        return FunctionDecl.createFunctionCall(functionDecls, null);
    }

    /**
     * Constructs a function call
     */
    public static FunctionCall createFunctionCallIsBound( String str )
    {
        assert str != null;
        // The string becomes a literal of the same kind used by createLiteralWithElleFenUpdate.
        Literal arg1 = new Literal(Literal.STRING, str);
        return createFunctionCallIsBound(arg1);
    }

    public static FunctionCall createFunctionCallIsBound( Expression arg1 )
    {
        assert arg1 != null;
        FunctionDecl[] functionDecls = StaticContext.getBuiltInFunction(
                                new QName(null, "is-bound", "http://www.datadirect.com/xquery/mediator"));
        FunctionDecl functionDecl = functionDecls[0];

        ExpressionList args = new DefaultExpressionList();
        args.add(arg1);

        functionDecls = new FunctionDecl[1];
        functionDecls[0] = functionDecl;
        return FunctionDecl.createFunctionCall(functionDecls, args);
    }

    private static SequenceType createSequenceTypeHelper( XQType xqtype )
    {
        SequenceType sequencetype;

        // Empty is tested before none, and both before getCommonBaseType, so each gets a fixed
        // sequence type without consulting a base type.
        if (xqtype.isEmpty())
            return new SequenceType(SequenceType.ZERO);

        if (xqtype.isNone())
            return new SequenceType(SequenceType.ZERO_OR_MORE, new AnyItemType());

        XQType commonBaseType = XQType.getCommonBaseType(xqtype);

        // With no common base type the result falls back to the same any-item sequence type used
        // for none.
        if( commonBaseType == null)
        {
            sequencetype = new SequenceType (SequenceType.ZERO_OR_MORE, new AnyItemType());
        }
        else if( commonBaseType instanceof XQSchemaType)
        {
            sequencetype = commonBaseType.toSequenceType();
            // sequencetype or null if type is anyType.
            if (sequencetype == null)
            {
                sequencetype = new SequenceType (SequenceType.ZERO_OR_MORE, new AnyItemType());
            }
        }
        else if( commonBaseType instanceof XQNodeType)
        {
            KindTest kindTest = null;
            // Only the listed node kinds get a specific kind test; any other kind gets
            // AnyKindTest, still with the occurrence computed below.
            int nodeKind = ((XQNodeType) commonBaseType).getNodeKind();
            switch( nodeKind )
            {
                case Constants.ITEMKIND_ELEMENT:
                    // Only the base built-in type of the element's schema type is kept, so an
                    // element of a user-defined type ends up as element(*, name of its built-in
                    // base).
                    XQSchemaType xqs = ((XQNodeType) commonBaseType).getSchemaType();
                    SchemaType s = xqs.getBaseBuiltInType().getType();

                    // we only have the schema type so we must create a node test that matches everything:
                    // element(*)
                    // It is nasty that we do this but it makes the serialization code simpler. 
                    // If anybody else needs the information then they should strip out the artifacts.
                    if (xqs.equals( XQType.createXsAnyType(), false) || (s.equals(SchemaManager.anyTypeType)))
                        kindTest = new ElementTest();
                    else
                        kindTest = new ElementTest(new QName("*"), XQType.create(s).getQName(), false /*nillable*/);
                    break;
                case Constants.ITEMKIND_ATTRIBUTE:
                    // Attributes likewise become attribute(*, base built-in type name); the
                    // attribute's own name is not kept.
                    kindTest = new AttributeTest( new QName( "*" ),
                                 ((XQNodeType) commonBaseType).getSchemaType().getBaseBuiltInType().getQName()
                            );
                    break;
                case Constants.ITEMKIND_TEXT:
                    kindTest = new TextTest();
                    break;
                case Constants.ITEMKIND_COMMENT:
                    kindTest = new CommentTest();
                    break;
                case Constants.ITEMKIND_PI:
                    kindTest = new PITest();
                    break;
                case Constants.ITEMKIND_DOCUMENT:
                    kindTest = new DocumentTest();
                    break;
                default:
                    kindTest = new AnyKindTest();
            }
            // The occurrence is taken from the common base type, not from the input type.
            int occur = Quantifier.toSequenceTypeConstants(commonBaseType.getOccurrence());
            sequencetype = new SequenceType (occur ,kindTest);
        }
        else
        {
            Expression item = null;
            // Types that are neither schema types nor node types become AnyKindTest when they are
            // nodes and AnyItemType otherwise.
            if (commonBaseType.isNode())
                item = new AnyKindTest();
            else
                item = new AnyItemType();
            int occur = Quantifier.toSequenceTypeConstants(commonBaseType.getOccurrence());
            sequencetype = new SequenceType( occur,item);
        }
        return sequencetype;
    }

    private static SequenceType createSequenceTypeHelper( XQType xqtype, boolean isSql )
        throws XQueryException
    {
        SequenceType st;

        XQType newXQType = xqtype;

        // SQL mode narrows derived types to xs:integer or xs:string. For example, xs:unsignedShort
        // becomes xs:integer and xs:NCName becomes xs:string. Types outside both lists, including
        // xs:integer and xs:string themselves, pass through unchanged.
        if (isSql)
        {
            if (xqtype.isXsPositiveInteger() ||
                    xqtype.isXsNegativeInteger() ||
                    xqtype.isXsNonPositiveInteger() ||
                    xqtype.isXsNonNegativeInteger() ||
                    xqtype.isXsUnsignedByte() ||
                    xqtype.isXsUnsignedInt() ||
                    xqtype.isXsUnsignedLong() ||
                    xqtype.isXsUnsignedShort())
            {
                // convert all subtype of integers to xs:integer
                newXQType = XQType.createXsInteger();
            }
            else if (xqtype.isXsNormalizedString() ||
                    xqtype.isXsNMTOKEN() ||
                    xqtype.isXsName() ||
                    xqtype.isXsNCName() ||
                    xqtype.isXsID() ||
                    xqtype.isXsIDREF() ||
                    xqtype.isXsENTITY() ||
                    xqtype.isXsToken() ||
                    xqtype.isXsLanguage())
            {
                // convert all these string to xs:string
                newXQType = XQType.createXsString();
            }
        }

        st = createSequenceTypeHelper(newXQType);
        // Prefixes are rewritten after construction in both modes, so every sequence type returned
        // by the public createSequenceType methods carries the rewritten prefixes.
        setPrefixAndUriQName(st);
        return st;
    }

    /**
     * Create a sequence type corresponding to an XQType
     * instance. The sequence type contains a quantified type
     * whose kind is either atomic or node.
     */
    public static SequenceType createSequenceType( XQType xqtype, boolean isSql )
        throws XQueryException
    {
        assert xqtype != null;
        return createSequenceTypeHelper( xqtype, isSql );
    }

    //------------------
    //
    //  Method:  createLiteral
    //
    //  Description:
    //    Returns a new string or integer literal.
    //
    //------------------

    /**
     * Constructs a string {@link Literal} with value "ellefen-update:".
     */
    public static Literal createLiteralWithElleFenUpdate()
    {
        return new Literal( Literal.STRING, sElleFenUpdate );
    }

    public static Literal createLiteralWithElleFenUpdate( String str )
    {
        assert str != null;
        // Appending str gives, for example, "ellefen-update:price", which isLiteralWithElleFenUpdate
        // does not match because it requires the bare marker.
        return new Literal( Literal.STRING, sElleFenUpdate + str );
    }

    public static Literal createIntegerLiteralOne()
    {
        // The characters are exactly "1", the text isIntegerLiteralOne compares against.
        Literal literal  = new Literal(Literal.INTEGER,"1");
        literal.setXQType(XQType.createXsInteger());
        return literal;
    }

    //------------------
    //
    //  Method:  createSequenceType
    //
    //  Description:
    //    Create a sequence type corresponding to an XQType
    //    instance. The sequence type contains a quantified type
    //    whose kind is either atomic or node.
    //
    //------------------

    /**
     * Create a sequence type corresponding to an XQType
     * instance. The sequence type contains a quantified type
     * whose kind is either atomic or node.
     */
    public static SequenceType createSequenceType( XQType xqtype )
        throws XQueryException
    {
        assert xqtype != null;
        return createSequenceTypeHelper( xqtype, false );
    }

    /**
     * Create a sequence type element(*, schema type) corresponding
     * to an element XQType instance, with the occurrence of that type.
     */
    public static SequenceType createSequenceTypeForRowType( XQType xqtype )
        throws XQueryException
    {
        assert xqtype != null;
        assert xqtype.isElement();
        SequenceType st;

        QName nameSchemaType = getNameSchemaType(xqtype);

        // This builds element(*, T), where T is the schema type name found by getNameSchemaType;
        // the occurrence is copied from xqtype.
        KindTest kindTest = new ElementTest();
        ((ElementTest) kindTest).setTypeName(nameSchemaType);
        ((ElementTest) kindTest).setElementName(new QName("*"));

        int occur = Quantifier.toSequenceTypeConstants(xqtype.getOccurrence());
        st = new SequenceType (occur ,kindTest);

        assert st != null;
        return st;
    }

    public static CastExpr createCastExpr(Expression expr, SequenceType st)
    {
        assert expr != null;
        assert st != null;

        // The sequence type's item type must be an AtomicType; any other item type throws
        // ClassCastException here.
        SingleType singleType = new SingleType( (AtomicType) st.getItemType());
        return new CastExpr(expr, singleType);
    }
    //------------------
    //
    //  Method:  getNameSchemaType
    //
    //  Description:
    //    Returns the Qname of schema type.
    //
    //------------------

    private static QName getNameSchemaType( XQType xqtype )
    {
        assert xqtype != null;
        assert xqtype.isElement();

        // For an operation type only the first operand is followed, recursively; the other
        // operands never affect the name.
        if (xqtype instanceof XQTypeOperation)
        {
            XQTypeOperation xqtypeOperation = (XQTypeOperation) xqtype;
            Iterator iterator = xqtypeOperation.getIterator();
            XQType xqtypeFirstItem = (XQType) iterator.next();
            return getNameSchemaType(xqtypeFirstItem);
        }
        else
        {
            XQSchemaType xqSchemaType = getSchemaType(xqtype);
            QName qnameSchemaType = xqSchemaType.getQName();
            return qnameSchemaType;
        }
    }

    //------------------
    //
    //  Method:  getSchemaType
    //
    //  Description:
    //    Returns the XQSchemaType of XQType.  For union type returns the
    //    XQschemeType of the first item.
    //
    //------------------

    private static XQSchemaType getSchemaType( XQType xqtype )
    {
        assert xqtype != null;
        assert xqtype.isElement();

        // Member order decides the result, and members after item 0 are ignored.
        if (xqtype.isUnion())
        {
            XQTypeUnion xqtypeUnion = (XQTypeUnion) xqtype;
            XQType xqtypeItem = xqtypeUnion.getItem(0);
            return xqtypeItem.getSchemaType();
        }
        else
            return xqtype.getSchemaType();
    }

    //------------------
    //
    //  Method:  setAllParamPassThroughFunctionDecl
    //
    //  Description:
    //    Change params of passThrough function that are not atomic
    //    with quantifier at most one to take their fn:data type.
    //
    //------------------

    public static boolean setAllParamPassThroughFunctionDecl( FunctionDecl functionDecl,
                                                              PassThroughInfo passThroughInfo,
                                                              TypeVisitor typeVisitor )
        throws XQueryException
    {
        assert functionDecl != null;
        assert functionDecl.hasParameters();
        assert passThroughInfo != null;
        // This must run at most once per PassThroughInfo before any reset, because the
        // saved-parameter map has to start empty and the reset asserts it is non-empty.
        assert passThroughInfo.getAllParam().isEmpty();
        assert typeVisitor != null;

        Map allParam = new HashMap();

        //check all param and update this param if false
        ExpressionIterator iter = functionDecl.getParameters().iterator();
        while(iter.hasNext())
        {
            Param param = (Param) iter.next();
            XQType xqtype =  param.getXQType();

            if(!isAtomicQuantifierMaxOne(xqtype))
            {
                // The original type declaration is saved per Param object before anything changes,
                // so resetAllParamPassThroughFunctionDecl can later find the same parameter and
                // read back its old occurrence.
                allParam.put(param, param.getTypeDeclaration());
                XQType xqtypeData = typeVisitor.fn_data(xqtype);
                // Each rewritten parameter takes the fn:data type of its old type. A quantifier of
                // 0 is kept; any other quantifier is replaced by occurrence 1.
                if(xqtypeData.quantifier() != Quantifier.ONE)
                    xqtypeData.setOccurrence(Quantifier.ZERO_OR_ONE);
                param.setXQType(xqtypeData);
                param.setTypeDeclaration(xqtypeData.toSequenceType());
            }
        }

        // The map is stored only when at least one parameter changed, so an untouched function
        // keeps an empty map and the context-wide reset skips it.
        if(!allParam.isEmpty())
        {
            passThroughInfo.setAllParam (allParam);
        }

        // The result is true exactly when at least one parameter was rewritten.
        return (!allParam.isEmpty());
    }

    //------------------
    //
    //  Method:  resetAllParamPassThroughFunctionDecl
    //
    //  Description:
    //    Restore original type of param of passThrough function
    //
    //------------------

    public static void resetAllParamPassThroughFunctionDecl( FunctionDecl functionDecl,
                                                             PassThroughInfo passThroughInfo )
    {
        assert functionDecl != null;
        assert functionDecl.isPassThrough();
        assert functionDecl.hasParameters();
        assert passThroughInfo != null;
        assert passThroughInfo.getAllParam() != null;
        assert !passThroughInfo.getAllParam().isEmpty();

        Map allParam = passThroughInfo.getAllParam();
        int nrOfChanges = 0;

        //check all param and reset setAllParamPassThroughFunctionDecl value
        ExpressionIterator iter = functionDecl.getParameters().iterator();
        while(iter.hasNext())
        {
            Param param = (Param) iter.next();
            // Only parameters saved by setAllParamPassThroughFunctionDecl are touched, looked up
            // by the Param object itself.
            if(allParam.containsKey(param))
            {
                SequenceType oldSequenceType = (SequenceType) allParam.get(param);
                // Only the occurrence comes from the saved declaration. The item type stays the
                // fn:data type set earlier, and the new type declaration is rebuilt from that
                // XQType.
                int occurenceIndicatorInt = oldSequenceType.getOccurrenceIndicator();
                int occurenceIndicator = Quantifier.fromSequenceTypeConstants(occurenceIndicatorInt);
                XQType xqtype = param.getXQType();
                xqtype.setOccurrence( occurenceIndicator );
                param.setTypeDeclaration(xqtype.toSequenceType());
                ++nrOfChanges;
            }
        }

        // Every saved parameter must still be a parameter of this declaration, or the count falls
        // short of the map size.
        assert nrOfChanges == passThroughInfo.getAllParam().size();
    }

    //------------------
    //
    //  Method:  resetAllParamPassThroughFunctionDecl (algebraPrepareContext)
    //
    //  Description:
    //    Restore original type of param of all passThrough function
    //
    //------------------

    public static void resetAllParamPassThroughFunctionDecl( AlgebraPrepareContext algebraPrepareContext )
    {
        assert algebraPrepareContext != null;
        assert AlgebraUtil.isPassThroughFunctionDecl(algebraPrepareContext);

        Map allPassThroughFunctionDecl = ((PrepareContextImpl)algebraPrepareContext).getAllPassThroughFunctionDecl();
        assert !allPassThroughFunctionDecl.isEmpty();
        Iterator it = allPassThroughFunctionDecl.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            FunctionDecl functionDecl = (FunctionDecl)entry.getKey();
            PassThroughInfo passThroughInfo = (PassThroughInfo)entry.getValue();

            // Functions whose parameters were never rewritten have an empty map and are skipped,
            // since the per-function reset asserts a non-empty map.
            if(!passThroughInfo.getAllParam().isEmpty() )
                ExprUtil.resetAllParamPassThroughFunctionDecl(functionDecl, passThroughInfo);
        }
    }

    //-------------------
    //
    // Method: setPrefixAndUriQName
    //
    // Description: sets prefix and namespace of the QNames in a sequencetype
    //
    //-----------------------------------------------------------------------

    private static void setPrefixAndUriQName(SequenceType sequenceType)
        throws XQueryException
    {
        assert sequenceType != null;
        ExpressionSetPrefixAndUriQNameVisitor expressionSetPrefixAndUriQNameVisitor =
                                new ExpressionSetPrefixAndUriQNameVisitor();
        sequenceType.accept(expressionSetPrefixAndUriQNameVisitor);
    }
    //-------------------
    //
    // Method: createXSourceVarDeclFromXDeclareVarDecl
    //
    // Description: create new external VarDecl with the name and type of a prolog VarDecl
    //
    //-----------------------------------------------------------------------
    public static VarDecl createXSourceVarDeclFromXDeclareVarDecl (VarDecl varDecl,
                                                                   boolean isSql,
                                                                   boolean isRowType)
        throws XQueryException
    {
        assert varDecl != null;
        assert varDecl.isProlog();
        // A row type is allowed only together with isSql.
        assert isRowType && isSql || ! isRowType;

        XQType xqType = varDecl.getXQTypeOrNone();

        VarDecl newVarDecl;

        if (! isRowType )
        {
            newVarDecl = ExprUtil.createExternalVarDecl(varDecl.getName().getLocalPart(),
                                                        xqType,
                                                        isSql);
        }
        else
        {
            newVarDecl = ExprUtil.createExternalVarDeclForRowType(varDecl.getName().getLocalPart(),
                                                         xqType);
        }
        // The new declaration keeps the prolog's XQType even when its sequence type was narrowed
        // for SQL or built as a row type.
        newVarDecl.setXQType(xqType);
        return newVarDecl;
    }

    //------------------
    //
    //  Method:  getFunctionDecl(FunctionCall)
    //
    //  Description:
    //    Returns the FunctionDecl for a FunctionCall with one function declaration.
    //
    //------------------

    public static FunctionDecl getFunctionDecl( FunctionCall expression )
    {
        assert expression != null;
        // some built-in functions may have several declarations
        assert expression.getFunctionDeclarations().length == 1 || 
            expression.getBuiltInFunction() == BuiltInFunctions.FN_ABS ||
            expression.getBuiltInFunction() == BuiltInFunctions.FN_CEILING ||
            expression.getBuiltInFunction() == BuiltInFunctions.FN_FLOOR ||
            expression.getBuiltInFunction() == BuiltInFunctions.FN_ROUND ||
            expression.getBuiltInFunction() == BuiltInFunctions.FN_ROUND_HALF_TO_EVEN ||
            expression.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_FORMAT_NUMBER;
        // For the listed built-ins that have several declarations, the first one is returned.
        return expression.getFunctionDeclarations()[0];
    }

    //------------------
    //
    //  Method:  getVarName(PathExpr)
    //
    //  Description:
    //    Returns the VarName in a path expr for a path beginning with a VarName.
    //
    //------------------

    public static VarName getVarName( PathExpr expression )
    {
        assert expression != null;
        assert isPathExprWithVarName(expression);
        VarName varName = (VarName) expression.getSteps().get(0);
        return varName;
    }

    //------------------
    //
    //  Method:  getVarName(Expression)
    //
    //  Description:
    //    Returns the VarName in a VarName or PathExpr
    //
    //------------------

    public static VarName getVarName( Expression expression )
    {
        assert expression != null;
        assert expression.getExpressionKind() == Expression.VAR_NAME ||
               isPathExprWithVarName(expression);
        // Any kind other than a path is cast straight to VarName, relying on the assertion above.
        if (expression.getExpressionKind() == Expression.PATH_EXPR)
            return getVarName((PathExpr)expression);
        else
            return (VarName) expression;
    }

    //------------------
    //
    //  Method:  getVariable
    //
    //  Description:
    //    Returns the variable name in VarName or PathExpr
    //
    //------------------

    public static String getVariable( Expression expression )
    {
        assert expression != null;
        // Paths pass this assertion, but getVarName further requires their first step to be a
        // VarName.
        assert expression.getExpressionKind() == Expression.VAR_NAME ||
               expression.getExpressionKind() == Expression.PATH_EXPR;
        VarName varName = getVarName(expression);
        String variable = varName.getName().getLocalPart();
        return variable;
    }

    //------------------
    //
    //  Method:  reduce
    //
    //  Description:
    //    Reduces a XQuery type to a canonical form.  Unions with a
    //    common base type are reduced through that base type.
    //
    //------------------

    public static XQType reduce(XQType xqType)
    {
        assert xqType != null;
        // For a union with a common base type, the base type's reduction is returned and the
        // members are dropped. Otherwise, including unions with no common base type, the type
        // reduces itself.
        if (xqType.isUnion())
        {
            XQType commonBase = XQType.getCommonBaseType(xqType);
            if (commonBase != null)
                return commonBase.reduce();
        }
        return xqType.reduce();
    }

    //-------------------
    //
    // Private Class:  ExpressionSetPrefixAndUriQNameVisitor
    //
    //-----------------------------------------------------------------------

    private static class ExpressionSetPrefixAndUriQNameVisitor
        extends ExprAllVisitor
    {
        @Override
        public void visit(QName qname)
            throws XQueryException
        {
            super.visit(qname);
            String prefix = qname.getPrefix();
            // Unprefixed names are left alone, except javaObject, which is moved into the ellefen
            // prefix and namespace.
            if (prefix == null)
            {
                if (qname.getLocalPart().equals("javaObject"))
                {
                    qname.setPrefix("ellefen");
                    qname.setNamespaceURI("http://www.datadirect.com/xquery");
                }
            }
            else
            {
                // Both xs and xdt map to the single ellefen-xs prefix with the XML Schema namespace.
                // Any other prefix trips the assertion, so a sequence type passed here may only
                // use these prefixes.
                if (prefix.equals("xs") || prefix.equals("xdt"))
                {
                    qname.setPrefix("ellefen-xs");
                    qname.setNamespaceURI("http://www.w3.org/2001/XMLSchema");
                }
                else
                    assert false;
            }
        }
    }

    //-------------------
    //
    // Private Class:  ExpressionIsSqlUpdateVisitor
    //
    //-----------------------------------------------------------------------

    private static class ExpressionIsSqlUpdateVisitor
        extends AllExpressionVisitor
    {
        private boolean isSqlUpdate;

        private boolean isSqlUpdate(Expression expression)
            throws XQueryException
        {
            assert expression != null;
            // The flag is reset on each call, so one visitor instance can be reused; during a walk
            // it only goes from false to true.
            isSqlUpdate = false;
            expression.accept(this);
            return isSqlUpdate;
        }

        @Override
        public void visit(FunctionCall expression)
            throws XQueryException
        {
            super.visit(expression);
            // These are the same three ids tested by isSqlDelete, isSqlInsert and
            // isSqlUpdate(FunctionCall); one matching call anywhere the walk reaches makes the
            // result true.
            if ((expression.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_DELETE) ||
                (expression.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_INSERT) ||
                (expression.getBuiltInFunction() == BuiltInFunctions.ELLEFEN_SQL_UPDATE))
                isSqlUpdate = true;
        }
    }

    public static Set getAllVariablesThenElseChildren(IfExpr expression)
        throws XQueryException
    {
        assert expression != null;
        ExprGetAllVariablesThenElseChildrenVisitor lExprGetAllVariablesThenElseChildrenVisitor =
                     new ExprGetAllVariablesThenElseChildrenVisitor();
        return lExprGetAllVariablesThenElseChildrenVisitor.getAllVariablesThenElseChildren(expression);
    }

    private static class ExprGetAllVariablesThenElseChildrenVisitor
        extends AllExpressionVisitor
    {
        private Set allVariablesThenElseChildren;

        private Set getAllVariablesThenElseChildren(IfExpr ifExpr)
          throws XQueryException
        {
            assert ifExpr != null;
            allVariablesThenElseChildren = new HashSet();
            ifExpr.accept(this);
            return allVariablesThenElseChildren;
        }

        @Override
        public void visit(IfExpr expression)
            throws XQueryException
        {
            // The test clause is not visited, so variables used only in a condition are missing;
            // this holds for nested if expressions too.
            expression.getThenExpression().accept(this);
            expression.getElseExpression().accept(this);
        }

        @Override
        public void visit(VarDecl expression)
            throws XQueryException
        {
            assert false; // variable declarations are not expected here
        }

        @Override
        public void visit(VarName expression)
            throws XQueryException
        {
            // Only local names are collected, so variables with the same local part in different
            // namespaces count once.
            String lVariable = expression.getName().getLocalPart();
            allVariablesThenElseChildren.add(lVariable);
        }
    }
}

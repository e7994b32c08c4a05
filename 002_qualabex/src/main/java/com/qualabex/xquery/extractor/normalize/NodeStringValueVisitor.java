/*
 * Walks an XQuery expression tree and builds one expression that computes its string value. Each
 * part that contributes is converted to an xs:string expression and appended to the accumulator in
 * stringValue through two-argument fn:concat calls. Any part it cannot convert throws the shared
 * AbortException singleton, which ends the whole walk. The nv field supplies the static context,
 * the nvu helper checks and the nullable-column extraction that the FLWOR case relies on. Visits
 * can rewrite the tree in place: FLWOR return expressions and xmlquery arguments are replaced, and
 * their types are cleared.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AbortException;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AttributeValue;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.BaseURIDecl;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.DefaultCollationDecl;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DefaultNamespaceDecl;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LibraryModule;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.ModuleDecl;
import com.qualabex.xquery.expr.ModuleImport;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.NamespaceDecl;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.SchemaImport;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.ValidateExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.VersionDecl;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

/**
 * Builds an expression for the string value of a node.
 * Each visited part is turned into a string expression and
 * the parts are joined with the concat function.
 * Parts that cannot be turned into a string abort the visit.
 */
class NodeStringValueVisitor extends AllExpressionVisitor {

	/**
	 * Expression representing the string value.
	 */
	private Expression stringValue = null;
	/**
	 * Normalize visitor that supplies the static context, the nvu helper, the nullable-column
	 * extractors and the session used by the xmlquery case.
	 */
	private NormalizeVisitor nv = null;
	
	public NodeStringValueVisitor(NormalizeVisitor nv){
		this.nv = nv;
	}

	
	/**
	 * The first part becomes the accumulator on its own; each later part nests on the left, so
	 * parts a, b and c give concat(concat(a, b), c), with each operand passed through
	 * castToString.
	 */
	private void concatExpr(Expression expr) throws XQueryException {
		if (stringValue == null)
			stringValue = castToString(expr);
		else 
			stringValue = concatExpressions(castToString(stringValue), 
                                            castToString(expr));
	}
	
	/**
	 * Looks up fn:concat by its namespace URI and an arity of 2 in nv's static context, then
	 * builds a call that keeps expr1 before expr2, so the order of parts is kept.
	 */
	private Expression concatExpressions(Expression expr1, Expression expr2) throws XQueryException{
		return FunctionDecl.createFunctionCall(nv.staticContext.getFunction(new QName("fn","concat","http://www.w3.org/2005/xpath-functions"),2),
				DefaultExpressionList.create(expr1, expr2));  
	}

	/**
	 * returns string value of element
	 * @return concatenation of strings, or an empty string literal if nothing was visited
	 */
	public Expression getStringValue() {
		// Yields "" when nothing contributed, for example an element constructor with null content
		// or one that holds only attributes.
		return stringValue == null ? new Literal(Literal.STRING, "") : stringValue;
	}

	/**
	 * Replaces the accumulator; later concatExpr calls append after this expression.
	 */
	public void setStringValue(Expression expression){
		stringValue = expression;
	}

	@Override
	public void visit(PathExpr pathExpr) throws XQueryException {
		// No string form is built for path expressions, so the walk stops here.
		throw AbortException.Singleton;
	}


	@Override
	public void visit(AdditiveExpr ae) throws XQueryException {
		// The arithmetic expression is appended whole; castToString wraps it in xs:string unless
		// nvu.isString already accepts it.
		concatExpr(ae);
	}
	
	
	@Override
	public void visit(MultiplicativeExpr me) throws XQueryException {
		concatExpr(me);
	}

	@Override
	public void visit(Literal lit) throws XQueryException{
		// A non-string literal such as 42 is appended as the string literal "42", built from the
		// same characters.
		concatExpr(lit);
	}
	
	@Override
	public void visit(AxisStep as) throws XQueryException{
	    throw AbortException.Singleton;
	}
	
	/**
	 * A text constructor contributes the string value of its content.
	 */
	@Override
	public void visit(CompTextConstructor ctc) throws XQueryException{
	    // The content is appended as one expression and is not visited, so its sub-parts are not
	    // checked or split.
	    concatExpr(ctc.getExpression());
	}
	
	/**
	 * Uses a nullable column if one can be extracted from the FLWOR;
	 * otherwise replaces its return expression by its string value.
	 * @param flworExpr
	 * @throws XQueryException
	 */
	@Override
	public void visit(FLWORExpr flworExpr) throws XQueryException{
	    // Tries the data-based extraction first and then the general nullable-column extraction;
	    // the first non-null column becomes the part for the whole FLWOR.
	    Expression saCol = nv.extractNullableColFromData(flworExpr);
	    saCol = saCol != null ? saCol : nv.extractNullableCol(flworExpr);
        if (saCol != null) {
            concatExpr(saCol);
            return;
        }

        // saCol is always null here, so this line simply calls extractNullableColFromText.
        saCol = saCol != null ? saCol : nv
                .extractNullableColFromText(flworExpr);
        if (saCol != null) {
            concatExpr(saCol);
            return;
        }

        // A separate visitor keeps the return expression's parts out of this accumulator. If that
        // visit aborts, the exception propagates before the FLWOR is changed.
        NodeStringValueVisitor nsvv4Ret = new NodeStringValueVisitor(nv);
        Expression ret = flworExpr.getReturnExpression();
        ret.accept(nsvv4Ret);
        // The FLWOR now returns the string value of its former return expression, or "" if that
        // visit added nothing.
        flworExpr.setReturnExpression(nsvv4Ret.getStringValue());
		// The stored type no longer matches the new string return, so it is cleared and the
		// try-normalization flag is set on the FLWOR.
		flworExpr.setXQType(null);
        flworExpr.setTryNormalization(true);
        concatExpr(flworExpr);
         
	}
	
	/**
	 * Atomic calls are used as they are; i2n, xmlquery and xmlcol calls
	 * are turned into string expressions; any other call aborts.
	 */
	@Override
	public void visit(FunctionCall fc) throws XQueryException {
	    // Order of the checks: atomic calls, then i2n, xmlquery and xmlcol by name with the prefix
	    // ignored; any other call aborts.
	    if (nv.nvu.isAtomic(fc)) {
            concatExpr(fc);
		} else
		if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_I2N)) {
			// A text first argument is visited by this same visitor, so its parts are appended
			// directly to the accumulator.
			if (nv.nvu.isText(fc.getArguments().get(0))) {
				fc.getArguments().get(0).accept(this);
            } else {
                if (!nv.nvu.isNormalized(fc, true))
                    throw AbortException.Singleton;
                // Only a normalized i2n call whose evaluation returns a non-null expression goes
                // on; that expression is then visited like any other part.
                Expression ei2n = nv.nvu.evali2n(fc, true);
                if (ei2n == null)
                    throw AbortException.Singleton;

                ei2n.accept(this);
            }
        } else if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY)) {
            // Only when the session's database type is 3 and the call's quantifier is unbounded is
            // the xmlquery argument FLWOR's return rewritten in place.
            if (nv._extractorConnection.getSession().databaseType == 3
                    && Quantifier.unbounded(nv.nvu.exprQuantifier(fc))) {
                // for this database type, an unbounded xmlquery result is
                // wrapped in a text constructor and its types are reset
                FLWORExpr xmlqueryArgFlwor = nv.nvu.getXMLQueryArg(fc);
                Expression newReturnExpr = new CompTextConstructor(xmlqueryArgFlwor
                        .getReturnExpression());
                xmlqueryArgFlwor.setReturnExpression(newReturnExpr);
                xmlqueryArgFlwor.setXQType(null);
                // Both the rewritten FLWOR and the call have their types cleared, because the text
                // constructor changes what they return.
                fc.setXQType(null);
            }
            concatExpr(castToString(fc));
        } else if (fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLCOL)) {
            // wrap the xml column in an xmlquery over a dummy let
            FunctionDecl[] decl = nv.staticContext.getFunction(SqlConstants.QN_XMLQUERY);
            // The xmlcol call is wrapped by CreateDummyLet and passed as the single argument of a
            // new xmlquery call. The declarations are looked up by name only, and
            // createFunctionCall chooses among them.
            Expression e = nv.nvu.CreateDummyLet(fc);
            Expression xmlquery = FunctionDecl.createFunctionCall(decl,
                    DefaultExpressionList.create(e));
            concatExpr(xmlquery);
        } else {
            throw AbortException.Singleton;
        }
    }

    /**
     * A variable is used as it is if it is bound to an xmlquery; otherwise the visit aborts.
     */
    @Override
    public void visit(VarName vn) throws XQueryException {
        // Only a variable whose declaration expression is an xmlquery call is appended as it is.
        // The declaration must exist, or getExpression is called on null and throws
        // NullPointerException.
        if (nv.nvu.isXMLQuery(vn.getVariableDeclaration().getExpression())) {
            concatExpr(vn);
            return;
        }
        throw AbortException.Singleton;
    }
	
	/**
	 * Turns an expression into an xs:string expression.
	 * @param expr expression to convert
	 * @return the expression itself if it is a string, a string literal for
	 * other literals, otherwise an xs:string call.
	 * @throws XQueryException
	 */
	private Expression castToString(Expression expr) throws XQueryException{
	    // Checks are tried in order: an expression nvu.isString accepts is returned unchanged, and
	    // a non-string literal becomes a string literal with the same characters.
	    if (nv.nvu.isString(expr)){
	        return expr;
	    } else 
        if (expr.getExpressionKind() == Expression.LITERAL
                && !((Literal)expr).isString()) {
            return new Literal(Literal.STRING, ((Literal)expr).getCharacters());
        }
	    // an xs: constructor call is replaced by xs:string over its arguments
        if (expr.getExpressionKind() == Expression.FUNCTION_CALL &&  
                ((FunctionCall)expr).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
            // An XML Schema namespace call such as xs:integer($x) becomes xs:string($x). The
            // constructor is dropped and the same argument list is passed on.
            return StaticContext.createBuiltInFunctionCall(BuiltInFunctions.XS_STRING,((FunctionCall)expr).getArguments());
        }
        // Anything else is wrapped as xs:string(expr).
        return StaticContext.createBuiltInFunctionCall(BuiltInFunctions.XS_STRING,
                DefaultExpressionList.create(expr));
	}



    

	@Override
	public void visit(AndExpr expression) throws XQueryException {
		// Logical and boolean expressions have no string form built, so the walk aborts.
		throw AbortException.Singleton;
	}


	@Override
	public void visit(AtomicType expression) throws XQueryException {
		// Several kinds, such as this one and the test, document, list and Expr kinds below, use
		// the base visitor's handling unchanged.
		super.visit(expression);
	}


	@Override
	public void visit(Attribute expression) throws XQueryException {
		// Attribute expressions abort here, while computed attribute constructors are ignored.
		throw AbortException.Singleton;
	}


	@Override
	public void visit(AttributeTest expression) throws XQueryException {
		super.visit(expression);
	}


	@Override
	public void visit(CompDocConstructor expression) throws XQueryException {
		super.visit(expression);
	}


	@Override
	public void visit(CompElemConstructor expression) throws XQueryException {
		// A computed element contributes only the string value of its content; its attribute
		// constructors add nothing.
		Expression content = expression.getExpression();
		if (content != null) //not empty element
			content.accept(this);
	}


	@Override
	public void visit(Expr expression) throws XQueryException {
		super.visit(expression);
	}


	@Override
	public void visit(ExpressionList list) throws XQueryException {
		super.visit(list);
	}


	@Override
	public void visit(CompAttrConstructor cat) {
		//attributes do not contribute to the string value
	}


	@Override
	public void visit(CompCommentConstructor expression) throws XQueryException {
		//do not care.
	}


	@Override
	public void visit(CompPIConstructor expression) throws XQueryException {
		//do not care.
	}


	/**
	 * Ordering does not change which text the value holds, so order-by parts are skipped.
	 */
	@Override
	public void visit(OrderByClause expression) throws XQueryException {
		//do not care
	}


	@Override
	public void visit(OrderSpec expression) throws XQueryException {
		//do not care
	}

	@Override
	public void visit(AttributeValue expression) throws XQueryException {
		// Attribute values abort instead of contributing text.
		throw AbortException.Singleton;
	}


	@Override
	public void visit(CastExpr expression) throws XQueryException {
		// Cast expressions abort, even though castToString builds xs:string calls itself.
		throw AbortException.Singleton;
	}


	@Override
	public void visit(ComparisonExpr expression) throws XQueryException {
		throw AbortException.Singleton;
	}


	@Override
	public void visit(DirElemConstructor expression) throws XQueryException {
		// Direct element constructors abort, unlike computed ones, whose content is visited.
		throw AbortException.Singleton;
	}


	@Override
	public void visit(FilterExpr expression) throws XQueryException {
		throw AbortException.Singleton;
	}


	@Override
	public void visit(IfExpr expression) throws XQueryException {
		// Conditionals abort because the branch to take is not known when the expression is built.
		throw AbortException.Singleton;
	}


	@Override
	public void visit(OrExpr expression) throws XQueryException {
		throw AbortException.Singleton;
	}


	@Override
	public void visit(QuantifiedExpr expression) throws XQueryException {
		throw AbortException.Singleton;
	}


	@Override
	public void visit(UnaryExpr expression) throws XQueryException {
		// Unary expressions abort, while additive and multiplicative ones are accepted.
		throw AbortException.Singleton;
	}


	@Override
	public void visit(UnionExpr expression) throws XQueryException {
		throw AbortException.Singleton;
	}
	/**
	 * We cannot do anything since it depends on the dynamic context.
	 */
	@Override
    public void visit(ContextItemExpr ci) throws XQueryException {
        throw AbortException.Singleton;
    }  

	@Override
	public void visit(BaseURIDecl expression) throws XQueryException {
		// assert(false) fails only when assertions are enabled; otherwise these kinds are passed
		// over and add nothing.
		assert(false);
	}


	@Override
	public void visit(CaseClause expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(CastableExpr expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(DefaultCollationDecl expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(DefaultNamespaceDecl expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(DocumentTest expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(ElementTest expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(FunctionDecl expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(InstanceofExpr expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(IntersectExceptExpr expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(LibraryModule expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(MainModule expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(ModuleDecl expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(ModuleImport expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(NamespaceDecl expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(NameTest expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(Param expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(Prolog expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(RangeExpr expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(SchemaImport expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(SequenceType expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(SingleType expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(TreatExpr expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(TypeswitchExpr expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(ValidateExpr expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(VarDecl expression) throws XQueryException {
		assert(false);
	}


	@Override
	public void visit(VersionDecl expression) throws XQueryException {
		assert(false);
	}
}

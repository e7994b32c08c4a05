package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Rewrites expressions during normalization; the helpers below build value comparisons and QName
 * tests from tom_make_* nodes.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor  {

	StaticContext staticContext = null;
	protected NormalizeVisitorUtil nvu;
	
	// True if the parent of the expression only uses its effective boolean value,
	// judged by the parent's expression kind.
	private boolean onlyEffectiveBooleanNeeded(Expression e) {
		// The parent must exist; calling this on an expression with no parent throws a
		// NullPointerException.
		Expression p = e.getParent();
		
		switch (p.getExpressionKind()) {
		case 1:
			return true;
			
		case 6:
			// True only when e is one of the step's predicates, not when it appears elsewhere in
			// the step.
			return ((AxisStep) p).getPredicates().contains(e);
			
		case 30:
			// Compared by identity: e must be the where clause itself, not some other clause of
			// the FLWOR.
			return ((FLWORExpr) p).getWhereClause() == e;
			
		case 29:
			// Kind 29 defers to its own parent, so the answer can depend on several ancestors.
			return onlyEffectiveBooleanNeeded(p);
		
		case 45:
			return true;
			
		default:
			return false;
		}
	}
	
	// Builds an expression that is true when the two QNames, given as URI and name
	// expressions, are equal. URIs match if equal, both empty, or one empty and the
	// other the empty string; names are compared on the part after any ":".
	private Expression genericQNameCompare(Expression uri1, Expression name1, 
			Expression uri2, Expression name2) throws XQueryException {
		// value comparison "eq"
		int eq = 200;
		
		// uri1 and uri2 are placed in the tree as they are only here; every other use, and every
		// use of the names, goes through cloneAndMakeUnique.
		Expression uriEq1 = new ComparisonExpr(uri1, eq, uri2);
		// both URIs are empty
		Expression uriEq2 = tom_make_AndExpr(
  		  tom_make_FnEmpty(cloneAndMakeUnique(uri1)),
          tom_make_FnEmpty(cloneAndMakeUnique(uri2)));
		// first URI is empty, the second is the empty string
		Expression uriEq3 = tom_make_AndExpr( 
		  tom_make_FnEmpty(cloneAndMakeUnique(uri1)),
		  tom_make_ComparisonExpr(cloneAndMakeUnique(uri2),
				eq, tom_make_LiteralString("")));
		// second URI is empty, the first is the empty string
		Expression uriEq4 = tom_make_AndExpr(
          tom_make_FnEmpty(cloneAndMakeUnique(uri2)),
          tom_make_ComparisonExpr(cloneAndMakeUnique(uri1),
        		eq, tom_make_LiteralString("")));
		
		Expression uriEq = tom_make_OrExpr(uriEq1,
				tom_make_OrExpr(uriEq2,
						 tom_make_OrExpr(uriEq3, uriEq4)));
		
		// case 1 name1 contains : and name two contains :
		Expression nameEq1 = tom_make_AndExpr(
				tom_make_AndExpr(tom_make_FnContains(cloneAndMakeUnique(name1), 
				    tom_make_LiteralString(":")), tom_make_FnContains(cloneAndMakeUnique(name2), tom_make_LiteralString(":"))),
				    tom_make_ComparisonExpr(
						    tom_make_FnSubStringAfter(cloneAndMakeUnique(name1),tom_make_LiteralString(":")), // $name1
						    eq, 
						    tom_make_FnSubStringAfter(cloneAndMakeUnique(name2),tom_make_LiteralString(":")))); // $name2
		
		// case 2 name1 contains : and name two does not contains :
		Expression nameEq2 = tom_make_AndExpr(
				tom_make_AndExpr(tom_make_FnContains(cloneAndMakeUnique(name1),tom_make_LiteralString(":")), 
				tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(name2),(tom_make_LiteralString(":"))))),
				tom_make_ComparisonExpr(tom_make_FnSubStringAfter(cloneAndMakeUnique(name1),tom_make_LiteralString(":")), eq, cloneAndMakeUnique(name2)));
		
		// case 3 name1 does not contain : and name two does contain :
		Expression nameEq3 = tom_make_AndExpr(tom_make_AndExpr(tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(name1),(tom_make_LiteralString(":")))), 
                  tom_make_FnContains(cloneAndMakeUnique(name2),tom_make_LiteralString(":"))),
                   tom_make_ComparisonExpr(cloneAndMakeUnique(name1),
		                   eq, 
		                   tom_make_FnSubStringAfter(cloneAndMakeUnique(name2),tom_make_LiteralString(":"))));
		
		// case 4 name1 doesnt contain :, and name two doesn't contain a :
		Expression nameEq4 = tom_make_AndExpr(tom_make_AndExpr(tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(name1),(tom_make_LiteralString(":")))), 
		               tom_make_FnNot(tom_make_FnContains(cloneAndMakeUnique(name2),(tom_make_LiteralString(":"))))),
                tom_make_ComparisonExpr(cloneAndMakeUnique(name1),
		               		eq, cloneAndMakeUnique(name2)));
		// The contains tests make the four cases mutually exclusive, so at most one applies.
		// Prefixes are ignored: "a:x" matches "x" (case 2) and also "b:x" (case 1).
		Expression nameEq = tom_make_OrExpr(nameEq1,
				tom_make_OrExpr(nameEq2, tom_make_OrExpr(nameEq3, nameEq4)));
		
		Expression eqExpr = tom_make_AndExpr(uriEq, nameEq);
		
		return eqExpr;
	}
	
	private Expression createValueCompFromGeneralComp(ComparisonExpr ce,
			Expression lhs, boolean lhsIsUntyped, int valueCompOp,
			Expression rhs, boolean rhsIsUntyped) throws XQueryException {
		// ce is changed in place and returned, so the caller's node is reused rather than
		// replaced.
		ce.setTryNormalization(true);
		ce.setOperator(valueCompOp);
		ce.setLeftHandSide(lhs);
		ce.setRightHandSide(rhs);
		
		if (!lhsIsUntyped && !rhsIsUntyped) {
			return ce;
		} else if (lhsIsUntyped && rhsIsUntyped) {
			// When both sides are untyped, both become xs:string and are compared as strings.
			ce.setLeftHandSide(tom_make_XsString(lhs));
			ce.setRightHandSide(tom_make_XsString(rhs));			
			return ce;						
		} else if (lhsIsUntyped) {
			ce.setLeftHandSide(castUntypedGeneralComparisonArg(lhs, rhs));
			return ce;
		} else if (rhsIsUntyped) {
			ce.setRightHandSide(castUntypedGeneralComparisonArg(rhs, lhs));
			return ce;
		}
		
		// Unreachable: the four branches above cover every combination of the two flags.
		assert(false);
		return null;
	}
		
	private Expression castUntypedGeneralComparisonArg(Expression untyped,
			Expression typed) throws XQueryException {
		// String or untypedAtomic is checked before numeric. Against a numeric side the untyped
		// value becomes xs:double, so untyped "10" against an integer 9 is compared as doubles.
		if (nvu.isStringOrUntypedAtomic(typed)) {
			return tom_make_XsString(untyped);
		} else if (nvu.isNumeric(typed)) {
			return tom_make_XsDouble(untyped);
		}
		
		XQType typedType = nvu.getExprType(typed);
		int biat = nvu.getBaseBuiltInTypeId(typedType);
		
		// Types that are not simple atomic get no cast, and the untyped argument is returned
		// unchanged.
		if (!nvu.isSimpleAtomic(biat)) {
			return untyped;
		}
		
		String xsTypeStr = BuiltInType.asString(biat, null, null);
		
		// cast via the xs: constructor function of the typed side's built-in type
		return FunctionDecl.createFunctionCall(
				staticContext.getFunction(
						new QName("xs", xsTypeStr, "http://www.w3.org/2001/XMLSchema")),
				DefaultExpressionList.create(untyped));		
	}
		
	// Maps a general comparison operator (=, !=, >, >=, <, <=) to its value comparison counterpart.
	protected int generalToValueCompOp(int generalOp) {
		// For example, 300 becomes 200, which genericQNameCompare uses as "eq".
		switch(generalOp) {
			case 300:
				return 200;
			case 301:
				return 201;
			case 302:
				return 202;
			case 303:
				return 203;	
			case 304:
				return 204;
			case 305:
				return 205;
			default:
				// With assertions disabled, an unknown operator yields -1.
				assert(false);
				return -1;
		}
	}

}

package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Substitution visitor that rewrites XQuery expressions into normalized forms. The eval and
 * normalize helpers return null when they leave an expression unchanged, and exprWasNormalized
 * hooks each result back into the tree.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

  StaticContext staticContext = null;

  protected AllExpressionVisitor resetXQTypeVisitor = null;
  protected AllExpressionVisitor setTryNormalizationVisitor = null;


  private AssignExprId assignExprId = null;
  private boolean retypeNormalized;
  private boolean retryNormalized;
  private boolean localNormalizeOptimization;
  protected boolean isUpdatingQuery;
  protected NormalizeVisitorUtil nvu;


  /*
   * Checks whether expr yields only strings or untyped atomic values,
   * looking through FLWOR return clauses and sequence items.
   */
  boolean isStringOrUntypedFromExpr(Expression expr) {
    // Recurses into a FLWOR return clause and into every item of a sequence. A sequence with no
    // items counts as true. A null expr falls through to the assert below and returns false when
    // assertions are off.
    if ( expr instanceof Expression ) {
      Expression tom_is_fun_sym_var_expr = expr;
      if ( tom_is_fun_sym_FLWORExpr(tom_is_fun_sym_var_expr) ) {
	Expression retExpr = tom_get_slot_FLWORExpr_returnExpr(tom_is_fun_sym_var_expr);
	if (  true ) {
	  return isStringOrUntypedFromExpr(retExpr);
	}
      }
      if ( tom_is_fun_sym_Expr(tom_is_fun_sym_var_expr) ) {
	ExpressionList sequence = tom_get_slot_Expr_sequence(tom_is_fun_sym_var_expr);
	ExpressionList el = sequence;
	if (  true ) {
	  if ( el instanceof ExpressionList ) {
	    ExpressionList tom_is_fun_sym_var_el = el;
	    if ( tom_is_fun_sym_ExpressionList(tom_is_fun_sym_var_el) ) {
	      // A single item that fails the check makes the whole sequence fail.
	      for ( ExpressionList tmp = tom_is_fun_sym_var_el; !tom_is_empty_ExpressionList_jtExpressionList(tmp); tmp = tom_get_tail_ExpressionList_jtExpressionList(tmp) ) {
		Expression curr = tom_get_head_ExpressionList_jtExpressionList(tmp);
		if ( !isStringOrUntypedFromExpr(curr) ) {
		  return false;
		}
	      }
	    }
	  }
	  return true;
	}
      }
      if (  true ) {
	return isStringFromExpr(expr) || isXdtUntypedAtomicFromExpr(expr);
      }
    }

    assert false;
    return false;

  }

  /**
   * Returns null when nothing is rewritten. When the first argument is taken as a FLWOR, a second
   * argument must exist, because it is read without a size check.
   */
  private Expression evalExtVarInstance(FunctionCall fc) throws XQueryException {
    Expression retval = null;

    if ( fc.getArguments() != null && // may be uninstantiated arguments
        fc.getArguments().get(0).getExpressionKind() == 30 ) {
      FLWORExpr f = (FLWORExpr) fc.getArguments().get(0);
      Expression extvarinstanceparam2 = fc.getArguments().get(1);
      Expression w = f.getWhereClause();
      if ( w != null && w.getExpressionKind() == 18 ) {
        ComparisonExpr comp = (ComparisonExpr) w;
        if ( comp.getOperator() == 200
            ) {
          // The left side is checked first, so only one side of the comparison is ever rewritten.
          // The replaced side becomes extvarinstance(extKeyVal call, second argument), and the
          // FLWOR is returned instead of the call.
          if ( comp.getLeftHandSide().getExpressionKind() == 32 &&
              ((FunctionCall) comp.getLeftHandSide()).getName().getLocalPart().equals("extKeyVal") ) {
            // check for extKeyVal()
            ExpressionList extvarinstanceparams = DefaultExpressionList.create( comp.getLeftHandSide(), extvarinstanceparam2);
            FunctionCall extVarInstanceCall = FunctionDecl.createFunctionCall(
                staticContext.getFunction(SqlConstants.QN_EXTVARINSTANCE), extvarinstanceparams);
            comp.setLeftHandSide(extVarInstanceCall);
            retval = f;
          } else if  (comp.getRightHandSide().getExpressionKind() == 32 &&
              ((FunctionCall) comp.getRightHandSide()).getName().getLocalPart().equals("extKeyVal") ) {
            // check for extKeyVal()
            ExpressionList extvarinstanceparams = DefaultExpressionList.create( comp.getRightHandSide(), extvarinstanceparam2);
            FunctionCall extVarInstanceCall = FunctionDecl.createFunctionCall(
                staticContext.getFunction(SqlConstants.QN_EXTVARINSTANCE), extvarinstanceparams);
            comp.setRightHandSide(extVarInstanceCall);
            retval = f;
          }
        }
      }
    }
    if ( retval == null ) {
      // wrap the call in a for-FLWOR unless it is already bound by a for clause
      // or used inside an exists check

      int quant = nvu.exprQuantifier(fc);

      // Only quantifier values 2 and 3 lead to wrapping. Any other value leaves retval null.
      if ( quant == 3 || quant == 2 ) {

        Expression fcP1 = fc.getParent();
        Expression fcP2 = fcP1!=null?fcP1.getParent():null;
        // Wrapping is skipped when the call is already bound by a for clause of a FLWOR, or when
        // its grandparent has kind 56. A missing parent or grandparent always leads to wrapping.
        if ( fcP1 == null || fcP2 == null ||
            ! ( fcP1.getExpressionKind() == 70 &&
                ( (fcP2.getExpressionKind() == 30 && ((VarDecl)fcP1).isFor() ) ||
                    (fcP2.getExpressionKind() == 56 ) )))
        {

          // A fresh name keeps the new variable from clashing with names already in the query. The
          // call is rewritten as "for $v in call return $v".
          String vn = vng.newVarName();
          int forVar = 2301;
          VarDecl flworVar = (VarDecl) tom_make_VarDecl(forVar,tom_make_QName( null, vn,null), null, fc);
          VarName flworRet = flworVar.createVarName();

          retval = tom_make_FLWORExpr(tom_cons_list_ExpressionList(flworVar,tom_empty_list_ExpressionList()) , null, null, flworRet);
        }
      }
    }
    return retval;
  }

  /**
   * Pushes pknode() down through sequences, FLWOR returns and both if branches. Returns null for
   * other calls and for unsupported argument shapes. Exactly one argument is expected.
   */
  private Expression evalPknode(FunctionCall fc) throws XQueryException {
    Expression retval = null;

    if (! fc.getName().equalsIgnorePrefix(SqlConstants.QN_PKNODE)) {
      return retval;
    }
    ExpressionList args = fc.getArguments();
    assert args.size() == 1;
    Expression arg1 = args.get(0);
    switch (arg1.getExpressionKind() ) {
      case 15: {

        CompElemConstructor cec = (CompElemConstructor) arg1;
        ExprId ef = (ExprId) cec.getNormalizationContext();
        assert ef != null && ef.isCollectionRowNodeId()
          : "argument of ellefen-sql:pknode() must be row node element with nodeid";
        // The element constructor itself is kept, and its content is cleared.
        cec.setExpression(null); // drop the element content
        retval = cec;
        break;
      }
      case 29: {
        ExpressionList arg1list = ((Expr)arg1).getSequence(); // wrap each item
        // of the sequence in its own pknode() call

        ExpressionList fclist = new DefaultExpressionList();

        // Each item gets its own call, so (a, b) becomes (pknode(a), pknode(b)).
        ExpressionIterator i = arg1list.iterator();
        while (i.hasNext()) {
          Expression item = i.next();
          ExpressionList params = new DefaultExpressionList();
          Expression addit = FunctionDecl.createFunctionCall(
              staticContext.getFunction(SqlConstants.QN_PKNODE), params);
          params.add(item);
          fclist.add(addit);
        }
        retval = new Expr(fclist);
        break;
      }
      case 30: {
        FLWORExpr f = (FLWORExpr) arg1;
        ExpressionList params = new DefaultExpressionList();
        Expression newretclause = FunctionDecl.createFunctionCall(
            staticContext.getFunction(SqlConstants.QN_PKNODE), params);
        params.add(f.getReturnExpression());
        f.setReturnExpression(newretclause);
        retval = f;
        break;
      }
      case 34: {
        IfExpr ie = (IfExpr) arg1;
        ExpressionList paramz = new DefaultExpressionList();
        Expression newthenclause = FunctionDecl.createFunctionCall(
            staticContext.getFunction(SqlConstants.QN_PKNODE), paramz);
        paramz.add(ie.getThenExpression());
        ie.setThenExpression(newthenclause);
        // The else branch needs a new list, because paramz already belongs to the then call.
        paramz = new DefaultExpressionList();
        Expression newelseclause = FunctionDecl.createFunctionCall(
            staticContext.getFunction(SqlConstants.QN_PKNODE), paramz);
        paramz.add(ie.getElseExpression());
        ie.setElseExpression(newelseclause);
        retval = ie;
        break;
      }
      default:
        retval = null; // do nothing
        break;
    }

    return retval;
  }

  private Expression evalDistinctDocOrder(FunctionCall fc) throws XQueryException {
    Expression ddoArg = fc.getArguments().get(0);
    // Returning the argument itself removes the ddo call entirely.
    if (nvu.isAtomic(ddoArg) || isEmpty(ddoArg) ) {
      // ddo on an atomic or empty argument is not needed
      return ddoArg;
    }

    int assignedMode = assignExprId(ddoArg, 1);

    // A result of -1 makes the method give up, and the caller keeps the original call.
    if (assignedMode == -1) {
      // no expression id could be assigned
      return null;
    }
    NormalizeDistinctDocOrder ndo = new NormalizeDistinctDocOrder(this);
    Expression ddoRes = ndo.normalizeDdo(fc);

    return ddoRes;
  }


  /**
   * Rewrites a cast as a one-argument constructor call, so that "$x cast as xs:integer" becomes
   * xs:integer($x).
   */
  private Expression normalizeCastExpr(CastExpr ce) {
    //cast as xs:something->xs:something(...)

    FunctionCall constructor = FunctionDecl.createFunctionCall(
        staticContext.getFunction(
            ce.getSingleType().getAtomicType().getName(),
            1),
            DefaultExpressionList.create(ce.getExpression()));
    return constructor;
  }


  /**
   * Returns null when the sides cannot get expression ids. The both-empty test must come first,
   * otherwise the rhs-empty branch would build ddo() around an empty left side.
   */
  private Expression normalizeUnionExpr(UnionExpr ue) throws XQueryException {
    FunctionDecl[] ddoDecl = staticContext.getFunction(SqlConstants.QN_DDO);

    assert ddoDecl != null;
    {
      {
        if ( ue instanceof Expression ) {
          Expression tom_is_fun_sym_var_ue = ue;
          if ( tom_is_fun_sym_UnionExpr(tom_is_fun_sym_var_ue) ) {
            Expression leftHandSide = tom_get_slot_UnionExpr_leftHandSide(tom_is_fun_sym_var_ue);
            Expression rightHandSide = tom_get_slot_UnionExpr_rightHandSide(tom_is_fun_sym_var_ue);
            Expression tom_lhs = leftHandSide;
            Expression tom_rhs = rightHandSide;
            if (  true ) {
              if ( tom_lhs instanceof Expression ) {
                Expression tom_is_fun_sym_var_tom_lhs = tom_lhs;
                {
                  if ( tom_rhs instanceof Expression ) {
                    Expression tom_is_fun_sym_var_tom_rhs = tom_rhs;
                    if ( tom_is_fun_sym_EmptyExpr(tom_is_fun_sym_var_tom_lhs) && tom_is_fun_sym_EmptyExpr(tom_is_fun_sym_var_tom_rhs) ) {
                      {
                        if (  true ) {
                          return tom_make_EmptyExpr();
                        }
                      }
                    }
                    if ( tom_is_fun_sym_EmptyExpr(tom_is_fun_sym_var_tom_rhs) ) {
                      {
                        if (  true ) {
                          FunctionCall ddoFc = FunctionDecl.createFunctionCall(ddoDecl, tom_cons_list_ExpressionList(tom_make_Expr(tom_cons_list_ExpressionList(tom_lhs,tom_empty_list_ExpressionList())), tom_empty_list_ExpressionList()));
                          return ddoFc;
                        }
                      }
                    }
                    if ( tom_is_fun_sym_EmptyExpr(tom_is_fun_sym_var_tom_lhs) ) {
                      {
                        if (  true ) {
                          FunctionCall ddoFc = FunctionDecl.createFunctionCall(ddoDecl, tom_cons_list_ExpressionList(tom_make_Expr(tom_cons_list_ExpressionList(tom_rhs,tom_empty_list_ExpressionList())), tom_empty_list_ExpressionList()));
                          return ddoFc;
                        }
                      }
                    }
                    if (  true ) {
                      // both sides need expression ids before the union becomes a ddo call
                      int lh = assignExprId(tom_lhs, 1);
                      int rh = assignExprId(tom_rhs, 1);
                      // Continues only when both sides were assigned mode 1.
                      if ( !( lh != 1 || rh != 1 ) )  {
                        FunctionCall ddoFc = null;
                        ddoFc = FunctionDecl.createFunctionCall(ddoDecl,tom_cons_list_ExpressionList(tom_make_Expr(tom_cons_list_ExpressionList(tom_lhs,tom_cons_list_ExpressionList(tom_rhs,tom_empty_list_ExpressionList()))), tom_empty_list_ExpressionList()));
                        Expression ddoRes = evalDistinctDocOrder(ddoFc);
                        return ddoRes;
                      }
                      return null;
                    }
                  }
                }
              }
            }
          }
        }
        {
          if (  true ) {
            assert false;
          }
        }
      }
    }
    assert false;
    return null;
  }

  /**
   * Rewrites "L op R" as ddo(for $a in L where P return $a). P tests for $b in R where $a compares
   * to $b by operator 400. Each side gets its own fresh variable.
   */
  private Expression normalizeIntersectExceptExpr(IntersectExceptExpr iee) throws XQueryException  {

    String vn1 = vng.newVarName();
    String vn2 = vng.newVarName();

    int forVar = 2301;

    VarDecl fv1 = (VarDecl) tom_make_VarDecl(forVar,tom_make_QName( null, vn1, null), null, iee.getLeftHandSide());
    VarDecl fv2 = (VarDecl) tom_make_VarDecl(forVar,tom_make_QName( null, vn2, null), null, iee.getRightHandSide());
    Expression comparison = tom_make_ComparisonExpr(fv1.createVarName(), 400, fv2.createVarName());
    // Line and column are copied so that errors raised on the comparison point at the original
    // expression.
    comparison.copyLineColumnNumbering(iee);
    FLWORExpr flwr4pred = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(fv2,tom_empty_list_ExpressionList()), comparison, null, fv2.createVarName());
    Expression pred = null;
    // Operator 900 keeps only left nodes that have a match. Every other operator is handled as
    // except.
    if ( iee.getOperator() ==  900) {

      pred = tom_make_FnExists(flwr4pred);

    } else { // except
      // keep only nodes not found on the right-hand side
      pred = tom_make_FnNot(tom_make_FnExists(flwr4pred));    }
    FLWORExpr flwr = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(fv1,tom_empty_list_ExpressionList()), pred, null, fv1.createVarName());
    FunctionDecl[] ddoDecl = staticContext.getFunction(SqlConstants.QN_DDO);
    FunctionCall ddoRes = FunctionDecl.createFunctionCall(ddoDecl,
        tom_cons_list_ExpressionList(flwr,tom_empty_list_ExpressionList()) );
    return ddoRes;
  }


  /**
   * origExpr was just normalized into newExpr. This function hooks newExpr
   * into origParent in place of origExpr and resets normalization and
   * typing state on the new expression.
   *
   * @param origParent  parent of the normalized expression, may be null
   * @param origExpr    Expression normalized
   * @param origXQType  type of the normalized expression
   * @param newExpr     Expression normalized result
   */
  void exprWasNormalized(
      Expression origParent, Expression origExpr, XQType origXQType, 
      Expression newExpr) throws XQueryException {
    // A null parent means newExpr is not hooked anywhere, and the updating flag is not propagated.
    if ( origParent != null ) {
      nvu.hookUpInParent(origParent, origExpr, newExpr);
      // An updating result marks its parent and the whole query as updating.
      if ( newExpr.isUpdating() ) {
        origParent.setUpdating(true);
        this.isUpdatingQuery = true;
      }
    }
    // without local normalization optimization the new expression is
    // reported through setSubstituteExpression
    if ( ! localNormalizeOptimization ) {
      setSubstituteExpression(newExpr);
    }
    // Stale normalization and type state is reset first. The retry and retype passes below run
    // only after this reset.
    nvu.resetTryNormAndXQType(null, origParent, origExpr, origXQType, newExpr);

    if ( retryNormalized ) {
      newExpr.accept(setTryNormalizationVisitor);
    }
    if ( retypeNormalized ) {
      newExpr.accept(resetXQTypeVisitor);
    }
  }
}

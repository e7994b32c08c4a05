package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor
{

  /**
   * Reports whether pred being true implies that fnExists is true. A null predicate implies
   * nothing, and a null fnExists reaches the assert at the end. For example, "A and fn:exists($c)"
   * implies fn:exists($c), but "A or fn:exists($c)" does not.
   */
  boolean predIncludesFnExistsOnCol(Expression pred, FunctionCall fnExists) throws XQueryException
  {
    if (pred == null)
     return false; // no predicate, so no

    Expression fnMatch=fnExists;
    // instanceof is false only for null, so a null fnExists skips every case and falls to the
    // assert.
    if (fnMatch instanceof Expression) { 
      {
        Expression predMatch=pred;
        if (predMatch instanceof Expression) { 
          // With a conjunction, proving either side is enough, because both sides must hold.
          if (tom_is_fun_sym_AndExpr(predMatch)) {
            Expression predLhs=tom_get_slot_AndExpr_lhs(predMatch);
            Expression predRhs=tom_get_slot_AndExpr_rhs(predMatch);
            return predIncludesFnExistsOnCol(predLhs,fnExists) || 
            predIncludesFnExistsOnCol(predRhs,fnExists);
          }
        }
      }

      {
        Expression predMatch=pred;
        if (predMatch instanceof Expression) { 
          // With a disjunction, both branches must imply the exists test, because either branch
          // alone can make pred true.
          if (tom_is_fun_sym_OrExpr(predMatch)) {
            Expression predLhs=tom_get_slot_OrExpr_leftHandSide(predMatch);
            Expression predRhs=tom_get_slot_OrExpr_rightHandSide(predMatch);
            return predIncludesFnExistsOnCol(predLhs,fnExists) && 
            predIncludesFnExistsOnCol(predRhs,fnExists);
          }
        }

      }

      {
        // both sides test the existence of a column: compare variable, name and type
        Expression predMatch=pred;
        // This case must stay ahead of the general fn:exists case below. When both arguments are
        // SaCol, the result is decided here by comparing the string forms of slots 1, 2 and 4.
        // Slot 3 is ignored, so columns that differ only there count as equal. If fnExists is not
        // on an SaCol, control falls through to the structural comparison.
        if (predMatch instanceof Expression) { 
          if (tom_is_fun_sym_FnExists(predMatch)) {
            Expression predCol=tom_get_slot_FnExists_arg(predMatch);
            if (tom_is_fun_sym_SaCol(predCol)) {
              Expression var1=tom_get_slot_SaCol_arg1(predCol);
              Expression name1=tom_get_slot_SaCol_arg2(predCol);
              tom_get_slot_SaCol_arg3(predCol);
              Expression type1=tom_get_slot_SaCol_arg4(predCol);
              if (tom_is_fun_sym_FnExists(fnMatch)) {
                Expression fnCol=tom_get_slot_FnExists_arg(fnMatch);
                if (tom_is_fun_sym_SaCol(fnCol)) {
                  Expression var2=tom_get_slot_SaCol_arg1(fnCol);
                  Expression name2=tom_get_slot_SaCol_arg2(fnCol);
                  tom_get_slot_SaCol_arg3(fnCol);
                  Expression type2=tom_get_slot_SaCol_arg4(fnCol);
                  return var1.toString().equals(var2.toString())
                  && name1.toString().equals(name2.toString())
                  && type1.toString().equals(type2.toString());
                }
              }
            }
          }
        }

      }

      {
        Expression predMatch=pred;
        if (predMatch instanceof Expression) { 
          if (tom_is_fun_sym_FnExists(predMatch)) {
            Expression e1=tom_get_slot_FnExists_arg(predMatch);
            if (fnMatch instanceof Expression) { 
              if (tom_is_fun_sym_FnExists(fnMatch)) {
                Expression e2=tom_get_slot_FnExists_arg(fnMatch);
                // The second argument of equalsExpression is true here, as in every other call in
                // this method.
                return e1.equalsExpression(e2, true);
              }
            }

          }
        }

      }

      {
        Expression predMatch=pred;
        if (predMatch instanceof Expression) { 
          // A comparison can only prove that its operand exists when it is used as a condition.
          // The loop below climbs the parents to check that.
          if (tom_is_fun_sym_ComparisonExpr(predMatch)) {
            Expression lhs=tom_get_slot_ComparisonExpr_leftHandSide(predMatch);
            tom_get_slot_ComparisonExpr_operator(predMatch);
            Expression rhs=tom_get_slot_ComparisonExpr_rightHandSide(predMatch);
            if (fnMatch instanceof Expression) { 
              if (tom_is_fun_sym_FnExists(fnMatch)) {
                Expression existsArg=tom_get_slot_FnExists_arg(fnMatch);
                // find predicates 
                boolean foundPred = false;
                // prev trails curr by one level. The "continue" statements go to the update step,
                // so the climb keeps going only through and, or and fn:not. The first other
                // ancestor ends it with foundPred still false.
                for(Expression prev=pred,curr=pred.getParent();
                curr != null && !foundPred;
                prev=curr,curr=prev.getParent()) {
                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FLWORExpr(currMatch)) {
                        tom_get_slot_FLWORExpr_vars(currMatch);
                        Expression currPred=tom_get_slot_FLWORExpr_whereExpr(currMatch);
                        tom_get_slot_FLWORExpr_orderby(currMatch);
                        tom_get_slot_FLWORExpr_returnExpr(currMatch);
                        // Identity (==), not structural equality: the chain must be the where
                        // clause itself, not an equal copy of it.
                        if (currPred == prev)
                        {
                          foundPred = true;
                          break;
                        }
                      }
                    }
                  }

                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_IfExpr(currMatch)) {
                        // Only the condition of an if counts. Reaching the then or else branch
                        // does not.
                        Expression currPred=tom_get_slot_IfExpr_ifExpression(currMatch);
                        tom_get_slot_IfExpr_thenExpression(currMatch);
                        tom_get_slot_IfExpr_elseExpression(currMatch);
                        if (currPred == prev)
                        {
                          foundPred = true;
                          break;
                        }
                      }
                    }

                  }

                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_QuantifiedExpr(currMatch)) {
                        tom_get_slot_QuantifiedExpr_type(currMatch);
                        tom_get_slot_QuantifiedExpr_variables(currMatch);
                        // Only the satisfies clause counts. The range bindings of the quantifier
                        // do not.
                        Expression currPred=tom_get_slot_QuantifiedExpr_satisfiesExpression(currMatch);
                        if (currPred == prev)
                        {
                          foundPred = true;
                          break;
                        }
                      }
                    }

                  }

                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_OrExpr(currMatch)) {
                        tom_get_slot_OrExpr_leftHandSide(currMatch);
                        tom_get_slot_OrExpr_rightHandSide(currMatch);
                        continue;
                      }
                    }

                  }

                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_AndExpr(currMatch)) {
                        tom_get_slot_AndExpr_lhs(currMatch);
                        tom_get_slot_AndExpr_rhs(currMatch);
                        continue;
                      }
                    }

                  }

                  {
                    Expression currMatch=curr;
                    if (currMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnNot(currMatch)) {
                        tom_get_slot_FnNot_arg(currMatch);
                        continue;
                      }
                    }

                  }

                  break;
                }

                // we can only do comparison only in predicates
                if (!foundPred)
                  return false;

                // A comparison that holds with the tested expression directly as one operand
                // implies that the expression is non-empty.
                if (lhs.equalsExpression(existsArg, true) ||
                rhs.equalsExpression(existsArg, true)) {
                  return true;
                }

                // Each side is unwrapped once before a second comparison. fn:min, fn:max and
                // fn:avg give their argument. A constructor in the XML Schema namespace gives its
                // first argument, or the inner argument when that argument is an untypedAtomic
                // cast.
                Expression leftHs = lhs;
                Expression rghtHs = rhs;
                if (foundPred) {
                  matchLhs: {
                    Expression lhsMatch=lhs;
                    if (lhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnMin(lhsMatch)) {
                        Expression lhsArg=tom_get_slot_FnMin_arg(lhsMatch);
                        leftHs = lhsArg; // for min, max and avg
                        break matchLhs;
                      }
                    }

                    if (lhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnMax(lhsMatch)) {
                        Expression lhsArg=tom_get_slot_FnMax_arg(lhsMatch);
                        leftHs = lhsArg; // for min, max and avg
                        break matchLhs;
                      }
                    }

                    if (lhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnAvg(lhsMatch)) {
                        Expression lhsArg=tom_get_slot_FnAvg_arg(lhsMatch);
                        leftHs = lhsArg; // for min, max and avg
                        break matchLhs;
                      }
                    }

                    if (lhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FunctionCall(lhsMatch)) {
                        Expression fcName=tom_get_slot_FunctionCall_name(lhsMatch);
                        tom_get_slot_FunctionCall_args(lhsMatch);
                        // This cast assumes every FunctionCall name is a QName. The call to get(0)
                        // assumes that the constructor has at least one argument.
                        if (((QName)fcName).getNamespaceURI().
                          equals("http://www.w3.org/2001/XMLSchema")) {
                          Expression arg=((FunctionCall)lhs).getArguments().get(0);
                          if (arg instanceof Expression) { 
                            if (tom_is_fun_sym_XsUntypedAtomic(arg)) {
                              Expression lhsArg=tom_get_slot_XsUntypedAtomic_arg(arg);
                              leftHs = lhsArg; // case type casting, string is type
                              break matchLhs;
                            }

                            // Other XML Schema constructors are unwrapped only one level.
                            leftHs = arg;
                          }
                        }
                      }
                    }

                  }

                  matchRhs: {
                    Expression rhsMatch=rhs;
                    if (rhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnMin(rhsMatch)) {
                        Expression rhsArg=tom_get_slot_FnMin_arg(rhsMatch);
                        rghtHs = rhsArg; // for min, max and avg
                        break matchRhs;
                      }
                    }

                    if (rhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnMax(rhsMatch)) {
                        Expression rhsArg=tom_get_slot_FnMax_arg(rhsMatch);
                        rghtHs = rhsArg; // for min, max and avg
                        break matchRhs;
                      }
                    }

                    if (rhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FnAvg(rhsMatch)) {
                        Expression rhsArg=tom_get_slot_FnAvg_arg(rhsMatch);
                        rghtHs = rhsArg; // for min, max and avg
                        break matchRhs;
                      }
                    }

                    if (rhsMatch instanceof Expression) { 
                      if (tom_is_fun_sym_FunctionCall(rhsMatch)) {
                        Expression fcName=tom_get_slot_FunctionCall_name(rhsMatch);
                        tom_get_slot_FunctionCall_args(rhsMatch);
                        if (((QName)fcName).getNamespaceURI().
                          equals("http://www.w3.org/2001/XMLSchema")) {
                          Expression arg=((FunctionCall)rhs).getArguments().get(0);
                          if (arg instanceof Expression) { 
                            if (tom_is_fun_sym_XsUntypedAtomic(arg)) {
                              Expression rhsArg=tom_get_slot_XsUntypedAtomic_arg(arg);
                              rghtHs = rhsArg; // case type casting, string is type
                              break matchRhs;
                            }

                            rghtHs = arg;
                          }
                        }
                      }
                    }

                  }

                  // find matching predicates
                  if (leftHs.equalsExpression(existsArg, true) ||
                  rghtHs.equalsExpression(existsArg, true)) {
                    return true;
                  }

                  // This case covers a FLWOR on one side and an existsArg that is a FLWOR
                  // returning the literal 0. When nvu reports quantifier 0 for the side's return
                  // expression, the two are compared as if that return were also 0. For example, a
                  // FLWOR that returns a column value is compared with the same for/where clauses
                  // that return 0.
                  if (leftHs instanceof Expression) { 
                    Expression leftMatch=leftHs;
                    if (existsArg instanceof Expression) { 
                      Expression eMatch=existsArg;
                      if (tom_is_fun_sym_FLWORExpr(leftMatch)) {
                        tom_get_slot_FLWORExpr_vars(leftMatch);
                        tom_get_slot_FLWORExpr_whereExpr(leftMatch);
                        tom_get_slot_FLWORExpr_orderby(leftMatch);
                        Expression leftReturn=tom_get_slot_FLWORExpr_returnExpr(leftMatch);
                        if (tom_is_fun_sym_FLWORExpr(eMatch)) {
                          tom_get_slot_FLWORExpr_vars(eMatch);
                          tom_get_slot_FLWORExpr_whereExpr(eMatch);
                          tom_get_slot_FLWORExpr_orderby(eMatch);
                          Expression eReturnExpr=tom_get_slot_FLWORExpr_returnExpr(eMatch);
                          if (tom_is_fun_sym_LiteralInteger(eReturnExpr)) {
                            String eReturnValue=tom_get_slot_LiteralInteger_value(eReturnExpr);
                            if (tom_terms_equal_String(("0"),eReturnValue)) {
                              int rq=nvu.exprQuantifier(leftReturn);
                              if (rq==0) {
                                Expression tmpR1=leftReturn;
                                ((FLWORExpr)leftHs).setReturnExpression(tom_make_LiteralInteger(("0")));
                                boolean ee=leftHs.equalsExpression(existsArg, true);
                                ((FLWORExpr)leftHs).setReturnExpression(tmpR1);
                                return ee;
                              }
                            }
                          }
                        }
                      }
                    }
                  }

                  // This mirrors the left-hand case for the right operand. It is reached only when
                  // the left side did not return.
                  if (rghtHs instanceof Expression) { 
                    Expression rightMatch=rghtHs;
                    if (existsArg instanceof Expression) { 
                      Expression eMatch=existsArg;
                      if (tom_is_fun_sym_FLWORExpr(rightMatch)) {
                        tom_get_slot_FLWORExpr_vars(rightMatch);
                        tom_get_slot_FLWORExpr_whereExpr(rightMatch);
                        tom_get_slot_FLWORExpr_orderby(rightMatch);
                        Expression rightReturn=tom_get_slot_FLWORExpr_returnExpr(rightMatch);
                        if (tom_is_fun_sym_FLWORExpr(eMatch)) {
                          tom_get_slot_FLWORExpr_vars(eMatch);
                          tom_get_slot_FLWORExpr_whereExpr(eMatch);
                          tom_get_slot_FLWORExpr_orderby(eMatch);
                          Expression eReturnExpr=tom_get_slot_FLWORExpr_returnExpr(eMatch);
                          if (tom_is_fun_sym_LiteralInteger(eReturnExpr)) {
                            String eReturnValue=tom_get_slot_LiteralInteger_value(eReturnExpr);
                            if (tom_terms_equal_String(("0"),eReturnValue)) {
                              int rq=nvu.exprQuantifier(rightReturn);
                              if (rq==0) {
                                Expression tmpR1=rightReturn;
                                ((FLWORExpr)rghtHs).setReturnExpression(tom_make_LiteralInteger(("0")));
                                boolean ee=rghtHs.equalsExpression(existsArg, true);
                                // we need to restore the updates.
                                ((FLWORExpr)rghtHs).setReturnExpression(tmpR1);
                                return ee;
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }

      }

      // Any other predicate shape is not recognised as implying existence.
      return false;
    }

    assert false;
    return false;
  }


  private int fixedId;
  private AssignExprId assignExprId=null;

  /**
   * Numbers the subexpressions of expr starting at fixedId, and returns the mode that assignExprId
   * settled on, or -1. assignExprId starts as null, so it must be set before the first non-atomic
   * call.
   */
  int assignExprId(Expression expr, int mode) throws XQueryException {
    // optmization: if one expr, we
    // do nothing and return mode
    if (nvu.isAtomic(expr))
    {
      // An atomic expression takes no ids, so fixedId stays where it is and the incoming mode is
      // returned unchanged.
      return mode;
    }

    int res = assignExprId.assignExprIds(expr, fixedId, mode);
    // On failure, fixedId is not advanced, so the next call reuses the same starting id.
    if (res == -1) {
      assert(assignExprId.getAssignedMode() == -1);
      return -1;
    }

    // res is the number of ids that were consumed. With fixedId 10 and res 3, the next expression
    // starts at 13, so ids never overlap between calls.
    fixedId += res;

    assert (!nvu.dependsOnContext(expr, true));
    return assignExprId.getAssignedMode();
  }

  protected NormalizeVisitorUtil nvu;
  /**
   * A null input gives null. Otherwise the expression's own cloneExpression is called with true.
   */
  Expression cloneExpression(Expression e2) throws XQueryException
  {
    if (e2 != null)
      return e2.cloneExpression(true);
    return null;
  }

}

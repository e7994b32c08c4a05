package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xml.schema.Declaration;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.typing.XQElemuteType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
    StaticContext staticContext = null;
    private AssignExprId assignExprId = null;
    protected NormalizeVisitorUtil nvu;
    private ExpressionList _mainModuleDeclarations = null;
    /**
     * Mirrors the class's assertion status, so the assertion checks below throw only when
     * assertions are enabled for this class; otherwise execution continues past them to the
     * fallback return.
     */
    private static final boolean $assertionsOff = !NormalizeVisitor.class.desiredAssertionStatus();

    /**
     * Tries the rewrite rules in order, and the first one that matches returns. "true or x" and "x
     * or true" become true. "x or false" and "false or x" reduce to x. Absorption turns "a or (a
     * and b)" into a and "a or (a or b)" into the inner or. Any other or has its sides reduced to
     * their effective boolean form, or collapses when both sides are equal.
     */
    private Expression normalizeOrExpr(OrExpr oe) throws XQueryException {
        {
            if (oe instanceof Expression) {
                Expression orNode = (Expression) ((Object) oe);
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    tom_get_slot_OrExpr_rightHandSide(orNode);
                    if (tom_is_fun_sym_FnTrue(leftHandSide) ) {
                        boolean tomMatch296_1= true ;
                        if(tomMatch296_1) {
                            {
                                return tom_make_FnTrue();
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    tom_get_slot_OrExpr_leftHandSide(orNode);
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    if (tom_is_fun_sym_FnTrue(rightHandSide) ) {
                        boolean tomMatch297_1= true ;
                        if(tomMatch297_1) {
                            {
                                return tom_make_FnTrue();
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    Expression  operand  = leftHandSide;
                    if (tom_is_fun_sym_FnFalse(rightHandSide) ) {
                        boolean tomMatch298_1= true ;
                        if(tomMatch298_1) {
                            {
                                // An XML query operand is returned unchanged, without being
                                // wrapped as an effective boolean.
                                if (nvu.isXMLQuery(operand)) {
                                    return operand;
                                }
                                // Whether an empty result counts is decided from the enclosing or
                                // expression, not from the operand.
                                boolean treatEmpty = isNullSensitiveFnBoolean(oe);
                                Expression effBool = effectiveBoolean(operand, false, treatEmpty);
                                // A null result means effectiveBoolean made no rewrite, so the
                                // operand is kept.
                                return (effBool != null) ? effBool : operand;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    if (tom_is_fun_sym_FnFalse(leftHandSide) ) {
                        Expression  operand  = rightHandSide;
                        boolean tomMatch299_1= true ;
                        if(tomMatch299_1) {
                            {
                                if (nvu.isXMLQuery(operand)) {
                                    return operand;
                                }
                                boolean treatEmpty = isNullSensitiveFnBoolean(oe);
                                Expression effBool = effectiveBoolean(operand, false, treatEmpty);
                                return (effBool != null) ? effBool : operand;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    Expression  arg1  = leftHandSide;
                    if (tom_is_fun_sym_AndExpr(rightHandSide) ) {
                        Expression  rightHandSideLhs  = tom_get_slot_AndExpr_lhs(rightHandSide) ;
                        Expression  rightHandSideRhs  = tom_get_slot_AndExpr_rhs(rightHandSide) ;
                        Expression  arg2  = rightHandSideLhs;
                        Expression  arg3  = rightHandSideRhs;
                        boolean tomMatch300_3= true ;
                        // Absorption rule, for example "$a or ($a and $b)" becomes "$a". It
                        // applies whichever side of the and repeats the left operand.
                        if(tomMatch300_3) if(!((arg1.equalsExpression(arg2) || arg1.equalsExpression(arg3))==true)) tomMatch300_3= false;
                        if(tomMatch300_3) {
                            {
                                return arg1;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    if (tom_is_fun_sym_AndExpr(leftHandSide) ) {
                        Expression  leftHandSideLhs  = tom_get_slot_AndExpr_lhs(leftHandSide) ;
                        Expression  leftHandSideRhs  = tom_get_slot_AndExpr_rhs(leftHandSide) ;
                        Expression  arg2  = leftHandSideLhs;
                        Expression  arg3  = leftHandSideRhs;
                        Expression  arg1  = rightHandSide;
                        boolean tomMatch301_3= true ;
                        if(tomMatch301_3) if(!((arg1.equalsExpression(arg2) || arg1.equalsExpression(arg3))==true)) tomMatch301_3= false;
                        if(tomMatch301_3) {
                            {
                                return arg1;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    Expression  arg1  = leftHandSide;
                    if (tom_is_fun_sym_OrExpr(rightHandSide) ) {
                        Expression  rightHandSideLeftHandSide  = tom_get_slot_OrExpr_leftHandSide(rightHandSide) ;
                        Expression  rightHandSideRightHandSide  = tom_get_slot_OrExpr_rightHandSide(rightHandSide) ;
                        Expression  arg2  = rightHandSideLeftHandSide;
                        Expression  arg3  = rightHandSideRightHandSide;
                        // In "$a or ($a or $b)" the outer $a is redundant, so the inner or is
                        // returned.
                        Expression  innerBoolOp  = rightHandSide;
                        boolean tomMatch302_3= true ;
                        if(tomMatch302_3) if(!((arg1.equalsExpression(arg2) || arg1.equalsExpression(arg3))==true)) tomMatch302_3= false;
                        if(tomMatch302_3) {
                            {
                                return innerBoolOp;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    if (tom_is_fun_sym_OrExpr(leftHandSide) ) {
                        Expression  leftHandSideLeftHandSide  = tom_get_slot_OrExpr_leftHandSide(leftHandSide) ;
                        Expression  leftHandSideRightHandSide  = tom_get_slot_OrExpr_rightHandSide(leftHandSide) ;
                        Expression  arg2  = leftHandSideLeftHandSide;
                        Expression  arg3  = leftHandSideRightHandSide;
                        Expression  innerBoolOp  = leftHandSide;
                        Expression  arg1  = rightHandSide;
                        boolean tomMatch303_3= true ;
                        if(tomMatch303_3) if(!((arg1.equalsExpression(arg2) || arg1.equalsExpression(arg3))==true)) tomMatch303_3= false;
                        if(tomMatch303_3) {
                            {
                                return innerBoolOp;
                            }
                        }
                    }
                }
                if (tom_is_fun_sym_OrExpr(orNode)) {
                    Expression  leftHandSide  = tom_get_slot_OrExpr_leftHandSide(orNode) ;
                    Expression  rightHandSide  = tom_get_slot_OrExpr_rightHandSide(orNode) ;
                    Expression  lhs  = leftHandSide;
                    Expression  rhs  = rightHandSide;
                    boolean tomMatch304_1= true ;
                    // This is the fallback for any or expression that the rules above did not
                    // match.
                    if(tomMatch304_1) { {
                        Expression effBoolLhs = effectiveBoolean(lhs, false, false);
                        Expression effBoolRhs = effectiveBoolean(rhs, false, false);
                        // The matching sides are rewritten in place, and the same OrExpr is
                        // returned. Because of this early return, the equal-sides check below is
                        // reached only when neither side could be rewritten.
                        if (effBoolLhs != null  || effBoolRhs  != null ) {
                            oe.setLeftHandSide(effBoolLhs != null ? effBoolLhs : lhs);
                            oe.setRightHandSide(effBoolRhs != null ? effBoolRhs : rhs);
                            return oe;
                        }
                        // "x or x" reduces to x, or to its effective boolean form when one exists.
                        if (lhs.equalsExpression(rhs)) {
                            boolean treatEmpty = isNullSensitiveFnBoolean(oe);
                            Expression effBool = effectiveBoolean(lhs, false, treatEmpty);
                            return (effBool != null) ? effBool : lhs;
                        } // if
                    }}
                }
            }
        }
        // Reached only when no rule above returned.
        return nvu.mergeXmlQueries(oe);
    }
    /**
     * Substitutes every prolog variable declaration into e and returns true if any occurrence was
     * replaced. Returns false when no declarations were recorded, and also when an external
     * variable has no type declaration, even if earlier declarations were already substituted.
     */
    private boolean inlineGlobalVars(Expression e) throws XQueryException {
        boolean changed = false;
        ExpressionListIterator vi = null;
        if (_mainModuleDeclarations == null) {
            return false;
        } // if
        vi = _mainModuleDeclarations.listIterator();
        while (vi != null && vi.hasNext() ) {
            Expression currDecl = (Expression) vi.next();
            // Only declarations of kind 70 are handled, and they are cast to VarDecl. All other
            // declarations are passed over.
            if (currDecl.getExpressionKind() != 70) {
               continue;
            } // if
            VarDecl vd = (VarDecl) currDecl;
            if (! $assertionsOff && ! vd.isProlog()) throw new AssertionError();
            // An external variable is replaced by a value fetched at run time. Its declared type
            // decides whether it becomes an element row lookup or an extvar call.
            if (vd.isExternal()) {
                if (! vd.hasTypeDeclaration()) {
                    if (! $assertionsOff) throw new AssertionError();
                    return false;
                } // if
                int literalString = 1703;
                int literalInteger = 1702;
                Expression arg1 = tom_make_Literal (literalString, vd.getOriginalName().toString());
                vd.setXQType(null);
                XQType xqt = nvu.getExprType(vd);
                Expression extVarFn = null;
                Expression extVarRes = null;
                // An element-typed external variable becomes a copy of the FLWOR expression of the
                // collection already inlined under the schema type's display name. Its order by is
                // dropped, and a where clause compares each row's key value with the external key
                // value. If no such collection was inlined earlier, the assertion fails.
                if (xqt.isElement()) {
                    XQElemuteType elemtype = (XQElemuteType) xqt;
                    Declaration d = elemtype.getDeclaration();
                    SchemaType s = d.getSchemaType();
                    String name = s.getDisplayName();
                    InlinedCollection coll = inLineCollections (name);
                    if (! $assertionsOff && coll == null) 
                        throw new AssertionError("extvar was typed as element(*, " + name + "), but found no earlier reference to " +
                                "collection(\"" + d.getQName().getLocalPart() + "\") in this connection.");
                    // Works on a cloned copy, so the FLWOR expression held by the inlined
                    // collection is left untouched.
                    FLWORExpr f = (FLWORExpr) cloneAndMakeUnique (coll.getFlowerExpression());
                    nvu.clearXQType(f);
                    ExpressionList el = f.getVariables();
                    // The copied FLWOR expression must have exactly one variable binding and must
                    // return the node cast to CompElemConstructor below.
                    if (! $assertionsOff && el.size()!=1) throw new AssertionError();
                    Expression vde = (Expression) el.get(0);
                    if (  ! $assertionsOff && vde.getExpressionKind() != 70 ) throw new AssertionError();
                    VarDecl forvardecl = (VarDecl) vde;
                    nvu.clearXQType(forvardecl);
                    f.setOrderByClause(null);
                    Expression rownodecandidate = f.getReturnExpression();
                    if (  ! $assertionsOff && rownodecandidate.getExpressionKind() != 15 ) throw new AssertionError();
                    CompElemConstructor rownode = (CompElemConstructor) rownodecandidate;
                    FunctionCall saKeyVal = FunctionDecl.createFunctionCall( staticContext.getFunction (SqlConstants.QN_KEYVAL), 
                            DefaultExpressionList.create(forvardecl.createVarName()));
                    // The tree id and fixed id of the row element's normalization context are
                    // passed to the external key call as integer literals, together with the
                    // variable name and the occurrence.
                    ExprId  denid  = (ExprId) rownode.getNormalizationContext();
                    Expression extKeyValArg1 = forvardecl.createVarName();
                    Expression extKeyValArg2 = arg1;
                    Expression extKeyValArg3 = tom_make_Literal(literalInteger, Integer.toString(denid.getTreeId()));
                    Expression extKeyValArg4 = tom_make_Literal(literalInteger, Integer.toString(denid.getFixedId()));
                    Expression extKeyValArg5 = tom_make_Literal(literalInteger, Integer.toString(xqt.getOccurrence()));
                    ExpressionList elist = DefaultExpressionList.create(extKeyValArg1, extKeyValArg2, extKeyValArg3, extKeyValArg4);
                    elist.add(extKeyValArg5);
                    FunctionCall saextVarKey = FunctionDecl.createFunctionCall( staticContext.getFunction(SqlConstants.QN_EXTKEYVAL), elist);
                    ComparisonExpr ce = new ComparisonExpr(saKeyVal, 200, saextVarKey);
                    f.setWhereClause(ce);
                    nvu.getExprType(f, true);
                    extVarRes = f;
                } // if
                else {
                    Expression arg2 = tom_make_Literal (literalInteger, Integer.toString(xqt.getBaseBuiltInTypeId()));
                    int quant = xqt.getOccurrence();
                    Expression arg3 = tom_make_Literal (literalInteger, Integer.toString(quant));
                    extVarFn = FunctionDecl.createFunctionCall( staticContext.getFunction (SqlConstants.QN_EXTVAR), 
                            DefaultExpressionList.create(arg1, arg2, arg3));
                    // With occurrence 0 or 1 the call is used as the value directly. Any other
                    // occurrence wraps it as "for $v in call return $v", using a fresh variable
                    // name, so that each item of the sequence is bound in turn.
                    if (quant == 0 || quant ==1) {
                        extVarRes = extVarFn;
                    } // if
                    else {
                        final String varName = vng.newVarName();
                        final VarDecl flwrVd = (VarDecl) tom_make_ForVar (tom_make_QName (null, varName, null), extVarFn);
                        extVarRes = tom_make_FLWORExpr(tom_cons_list_ExpressionList(flwrVd,
                                tom_empty_list_ExpressionList()),
                                null,null,flwrVd.createVarName());
                    } // else
                } // else
                SubstituteVarNameVisitor svn = new SubstituteVarNameVisitor(vd.createVarName(), extVarRes, this);
                // The counter starts at 1, and changed is set only when substitute has raised it
                // above that value.
                svn.setSubstCounter(1);
                e = svn.substitute(e);
                if (svn.getSubstCounter() > 1) {
                   changed = true;
                } // if
                continue;
            } // if
            // A non-atomic initializer is inlined only when assignExprId returns 1 for it.
            // Otherwise this declaration is skipped.
            if (nvu.isAtomic(vd.getExpression()) == false) { 
                final int exprId = assignExprId (vd.getExpression(),1);
                if (exprId != 1) {
                    continue;
                } // if
            } // if
            SubstituteVarNameVisitor svn = new SubstituteVarNameVisitor(vd.createVarName(), vd.getExpression(), this);
            svn.setSubstCounter(1);
            e = svn.substitute(e);
            if (svn.getSubstCounter() > 1) {
               changed = true;
            } // if
        } // while
        return changed;
    }
    /**
     * Returns mm when at least one global variable was inlined. Otherwise it returns null, which
     * also happens when there is no static context and assertions are disabled. The stored
     * declarations are replaced only when this module's prolog has some, so otherwise the
     * previously stored list is used.
     */
    private Expression normalizeMainModule(MainModule mm) throws XQueryException {
        if (staticContext == null) {
            if (! $assertionsOff) throw new AssertionError();
            return null;
        }
        boolean changed = false;
        if (mm.getProlog() != null && mm.getProlog().getDeclarations() != null) {
            _mainModuleDeclarations = mm.getProlog().getDeclarations();
        } // if
        changed = inlineGlobalVars(mm);
        if (changed) {
            return (Expression)mm;
        }
        return null;
    }

    /**
     * Delegates to isEmptyFromExpr.
     */
    public boolean isEmpty(Expression expr) {
        boolean isEmptyfromExpr;
        isEmptyfromExpr = isEmptyFromExpr(expr);
        return isEmptyfromExpr;
    }

    /**
     * Decides statically whether expr always yields the empty sequence. A result of false only
     * means it is not known to be empty.
     */
    public boolean isEmptyFromExpr(Expression expr) {
    	  {
              if (expr instanceof Expression) {
                  Expression node = (Expression) ((Object) expr);
                  if (tom_is_fun_sym_EmptyExpr(node)) {
                      boolean tomMatch305_1= true ;
                      if(tomMatch305_1) {
                          {
                              return true;
                          }
                      }
                  }
                  if (tom_is_fun_sym_Expr(node)) {
                      ExpressionList sequence = tom_get_slot_Expr_sequence(node) ;
                      ExpressionList el = sequence;
                      boolean tomMatch306_1= true ;
                      // A sequence is empty only if every member is empty, and a sequence with no
                      // members counts as empty.
                      if(tomMatch306_1) { { { if (el instanceof ExpressionList) {
                          ExpressionList elementList = el;
                          if (tom_is_fun_sym_ExpressionList(elementList)) {
                              for (ExpressionList  tom___el = elementList ; !tom_is_empty_ExpressionList_jtExpressionList(tom___el) ;
                                      tom___el = tom_get_tail_ExpressionList_jtExpressionList(tom___el)) {
                                  {
                                      Expression i = tom_get_head_ExpressionList_jtExpressionList(tom___el) ;
                                      boolean tomMatch307_7= true ;
                                      if(tomMatch307_7) {
                                          {
                                              if (!isEmptyFromExpr(i)) {
                                                  return false;
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }}}
                          return true;
                      }
                  }
                  if (tom_is_fun_sym_FLWORExpr(node)) {
                      // The bindings, the where clause and the order by are not examined.
                      // Emptiness depends on the return expression alone.
                      tom_get_slot_FLWORExpr_vars(node);
                      tom_get_slot_FLWORExpr_whereExpr(node);
                      tom_get_slot_FLWORExpr_orderby(node);
                      Expression returnExpr = tom_get_slot_FLWORExpr_returnExpr(node) ;
                      Expression retExpr = returnExpr;
                      boolean tomMatch308_1= true ;
                      if(tomMatch308_1) {
                          {
                              return isEmptyFromExpr(retExpr);
                          }
                      }
                  }
                  if (tom_is_fun_sym_VarName(node)) {
                      tom_get_slot_VarName_name(node);
                      boolean tomMatch309_1= true ;
                      if(tomMatch309_1) {
                          {
                              // An external variable is never treated as empty. Any other variable
                              // follows its declaration's initializer, and a variable with no
                              // declaration or no initializer falls through to false.
                              VarDecl vd = ((VarName) expr).getVariableDeclaration();
                              if (vd != null) {
                                  if (vd.isExternal()) {
                                      return false;
                                  } // if
                                  //empty if expression associated to vardecl is empty 
                                  if(vd.getExpression() != null)
                                      return isEmptyFromExpr(vd.getExpression());
                              }
                          }
                      }
                  }
                  boolean tomMatch310_1= true ;
                  if(tomMatch310_1) {
                      {
                          return false;
                      }
                  }
              }
          }
          // Reached only when expr is null, because any non-null expr passes the instanceof test
          // and returns above.
          if (! $assertionsOff) throw new AssertionError();
          return false;
        }

}

package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.util.SqlConstants;

/**
 * Classifies query expressions by the atomic type they yield: numeric, string or untypedAtomic.
 * Each test returns at the first branch that matches, so the order of branches decides the result.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor
{
  /**
   * Must be set before any of the tests meets a function call, or getFunction is invoked on null.
   */
  StaticContext staticContext = null;
  /**
   * Tells whether expr counts as numeric. Any expression no branch recognizes gives false.
   */
  boolean isNumericFromExpr( Expression expr )
  {
    {
      {
        // Arithmetic, range and unary expressions count as numeric without looking at their
        // operands, so (2 + 3) gives true at once.
        if ( expr instanceof Expression ) {
          Expression tomMatch11_1= (Expression)expr;
          if ( tom_is_fun_sym_AdditiveExpr(tomMatch11_1) ) {
            tom_get_slot_AdditiveExpr_leftHandSide(tomMatch11_1);
            tom_get_slot_AdditiveExpr_operator(tomMatch11_1);
            tom_get_slot_AdditiveExpr_rightHandSide(tomMatch11_1);
            boolean tomMatch11_2= true;
            if ( tomMatch11_2 ) {
              return true;
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch11_8= (Expression)expr;
          if ( tom_is_fun_sym_MultiplicativeExpr(tomMatch11_8) ) {
            tom_get_slot_MultiplicativeExpr_leftHandSide(tomMatch11_8);
            tom_get_slot_MultiplicativeExpr_operator(tomMatch11_8);
            tom_get_slot_MultiplicativeExpr_rightHandSide(tomMatch11_8);
            boolean tomMatch11_9= true;
            if ( tomMatch11_9 ) {
              return true;
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch11_15= (Expression)expr;
          if ( tom_is_fun_sym_RangeExpr(tomMatch11_15) ) {
            tom_get_slot_RangeExpr_leftHandSide(tomMatch11_15);
            tom_get_slot_RangeExpr_rightHandSide(tomMatch11_15);
            boolean tomMatch11_16= true;
            if ( tomMatch11_16 ) {
              return true;
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch11_22= (Expression)expr;
          if ( tom_is_fun_sym_UnaryExpr(tomMatch11_22) ) {
            tom_get_slot_UnaryExpr_operator(tomMatch11_22);
            tom_get_slot_UnaryExpr_expression(tomMatch11_22);
            boolean tomMatch11_23= true;
            if ( tomMatch11_23 ) {
              return true;
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch13_1= (Expression)expr;
          // Only arg1 decides the result; the query wrapper itself carries no type here.
          if ( tom_is_fun_sym_SaXmlQuery(tomMatch13_1) ) {
            Expression tomMatch13_3= tom_get_slot_SaXmlQuery_arg1(tomMatch13_1);
            boolean tomMatch13_2= true;
            if ( tomMatch13_2 ) {
              Expression arg= tomMatch13_3;
              return isNumericFromExpr(arg);
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch13_9= (Expression)expr;
          if ( tom_is_fun_sym_Literal(tomMatch13_9) ) {
            int tomMatch13_12= tom_get_slot_Literal_type(tomMatch13_9);
            tom_get_slot_Literal_characters(tomMatch13_9);
            int tomMatch13_10= tomMatch13_12;
            boolean tomMatch13_11= true;
            // Every literal whose type code differs from the string one counts as numeric.
            if ( tomMatch13_11 ) {
              {
                // 1703 is the literal type code of string literals
                if (tomMatch13_10 == 1703) {
                  return false;
                }
              }
              return true;
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch15_1= (Expression)expr;
          // A cast is judged by its target type alone and returns here, so the operand is never
          // examined. The singleType slot must hold a SingleType or the cast below throws
          // ClassCastException.
          if ( tom_is_fun_sym_CastExpr(tomMatch15_1) ) {
            tom_get_slot_CastExpr_expression(tomMatch15_1);
            Expression tomMatch15_4= tom_get_slot_CastExpr_singleType(tomMatch15_1);
            boolean tomMatch15_2= true;
            if ( tomMatch15_2 ) {
              Expression _st= tomMatch15_4;
              {
                QName tn=((SingleType) _st).getAtomicType().getName();
                // A target outside the XML Schema namespace always gives false.
                if(tn.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))
                {
                  String lp=tn.getLocalPart();
                  if(lp.equals("string")
                  || lp.equals("decimal")
                  ||lp.equals("float")
                  ||lp.equals("double")
                  ||lp.equals("integer")
                  ||lp.equals("long")
                  ||lp.equals("int")
                  ||lp.equals("short")
                  ||lp.equals("byte") )
                  {
                    return true;
                  }
                }
                return false;
              }
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch15_16= (Expression)expr;
          if ( tom_is_fun_sym_FunctionCall(tomMatch15_16) ) {
            tom_get_slot_FunctionCall_name(tomMatch15_16);
            tom_get_slot_FunctionCall_args(tomMatch15_16);
            boolean tomMatch15_17= true;
            Expression _call= tomMatch15_16;
            if ( tomMatch15_17 ) {
              // getFunction returns null when the name is unknown. Only the first declaration in
              // the array is looked at, so an empty array would throw.
              FunctionDecl[] fds=staticContext.getFunction(((FunctionCall)_call).getName());
              if(fds!=null)
              {
                FunctionDecl fd=fds[0];
                assert( fd!=null );
                SequenceType rt=fd.getResultType();
                // A declaration with no result type returns false here, before the column test
                // below is reached.
                if(rt==null) return false;
                // The item type must be non-null, since it is dereferenced without a check.
                Expression it=rt.getItemType();
                // expression kind 3 is an atomic type
                if(
                  it.getExpressionKind()==3
                 &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                )
                {
                  String lp=((AtomicType)it).getName().getLocalPart();
                  if(lp.equals("decimal")
                  ||lp.equals("float")
                  ||lp.equals("double")
                  ||lp.equals("integer")
                  ||lp.equals("long")
                  ||lp.equals("int")
                  ||lp.equals("short")
                  ||lp.equals("byte") )
                  {
                    return true;
                  }
                }
              }
              // A declared function whose result is not one of the numeric types still reaches
              // this test. Argument index 3 must be a Literal holding a decimal integer, or this
              // throws ClassCastException, IndexOutOfBoundsException or NumberFormatException.
              if(((FunctionCall)_call).getName().equalsIgnorePrefix(SqlConstants.QN_COL))
              {
                // column type codes that count as numeric
                int bit=Integer.parseInt(((Literal)((FunctionCall)_call).getArguments().get(3)).getCharacters());
                if(bit==14
                ||bit==12
                ||bit==13
                ||bit==15
                ||bit==18
                ||bit==19
                ||bit==20
                ||bit==21
                )
                {
                  return true;
                }
                return false;
              }
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch18_1= (Expression)expr;
          // Only the return clause decides. The bindings, where clause and order by do not change
          // the result.
          if ( tom_is_fun_sym_FLWORExpr(tomMatch18_1) ) {
            tom_get_slot_FLWORExpr_vars(tomMatch18_1);
            tom_get_slot_FLWORExpr_whereExpr(tomMatch18_1);
            tom_get_slot_FLWORExpr_orderby(tomMatch18_1);
            Expression tomMatch18_13= tom_get_slot_FLWORExpr_returnExpr(tomMatch18_1);
            boolean tomMatch18_11= true;
            if ( tomMatch18_11 ) {
              Expression retExpr= tomMatch18_13;
              return isNumericFromExpr(retExpr);
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch18_19= (Expression)expr;
          // The empty sequence is never numeric.
          if ( tom_is_fun_sym_EmptyExpr(tomMatch18_19) ) {
            boolean tomMatch18_20= true;
            if ( tomMatch18_20 ) {
              return false;
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch18_25= (Expression)expr;
          if ( tom_is_fun_sym_Expr(tomMatch18_25) ) {
            ExpressionList tomMatch18_28= tom_get_slot_Expr_sequence(tomMatch18_25);
            boolean tomMatch18_26= true;
            if ( tomMatch18_26 ) {
              {{
                  if ( tomMatch18_28 instanceof ExpressionList ) {
                    ExpressionList tomMatch18_29= (ExpressionList)tomMatch18_28;
                    // A sequence is numeric only if every member is. An empty list gives true. For
                    // (1, "a") the second literal has the string code, so the whole sequence gives
                    // false.
                    if ( tom_is_fun_sym_ExpressionList(tomMatch18_29) ) {
                      {
                        ExpressionList tomMatch18_31=tomMatch18_29;
                        ExpressionList tom_begin_kMon=tomMatch18_31;
                        // The outer loop runs once and ends at the break. Restoring the list
                        // afterwards has no effect on the result.
                        while(true) {
                          ExpressionList tom__end_kMon=tomMatch18_31;
                          while (!(tom_is_empty_ExpressionList_jtExpressionList(tom__end_kMon))) {
                            tomMatch18_31= tom__end_kMon;
                            Expression tom_expr= tom_get_head_ExpressionList_jtExpressionList(tomMatch18_31);
                            tomMatch18_31= tom_get_tail_ExpressionList_jtExpressionList(tomMatch18_31);
                            boolean tomMatch18_33= true;
                            if ( tomMatch18_33 ) {
                              if (!(isNumericFromExpr(tom_expr))) {
                                return false;
                              }
                            }
                            tom__end_kMon=tomMatch18_31;
                          }
                          break;
                        }
                        tomMatch18_31=tom_begin_kMon;
                      }
                    }
                  }
                }
                // Also reached when the sequence slot does not match ExpressionList.
                return true;
              }
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch18_39= (Expression)expr;
          if ( tom_is_fun_sym_VarName(tomMatch18_39) ) {
            tom_get_slot_VarName_name(tomMatch18_39);
            boolean tomMatch18_40= true;
            if ( tomMatch18_40 ) {
              // An external variable is judged by its declared type. Otherwise the initializing
              // expression is tested recursively. A variable with neither, or an external one of
              // another type, falls through to false.
              VarDecl vd=((VarName) expr).getVariableDeclaration();
              if(vd!=null&&vd.isExternal())
              {
                SequenceType st=vd.getTypeDeclaration();
                // The type declaration of an external variable must be non-null here.
                Expression it=st.getItemType();
                if(
                  it.getExpressionKind()==3
                 &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                )
                {
                  String lp=((AtomicType)it).getName().getLocalPart();
                  if(lp.equals("decimal")
                  ||lp.equals("float")
                  ||lp.equals("double")
                  ||lp.equals("integer")
                  ||lp.equals("long")
                  ||lp.equals("int")
                  ||lp.equals("short")
                  ||lp.equals("byte") )
                  {
                    return true;
                  }
                }
              } else if(vd!=null&&vd.getExpression()!=null)return isNumericFromExpr(vd.getExpression());
            }
          }
        }
      }
      {
        // Catch-all for every expression not decided above, including function calls that are
        // neither numeric declarations nor columns.
        if ( expr instanceof Expression ) {
          boolean tomMatch18_60= true;
          if ( tomMatch18_60 ) {
            return false;
          }
        }
      }
    }
    // Reached only when expr is null, since null fails every instanceof test. This fails with
    // assertions enabled and returns false without them.
    assert(false);
    return false;
  }

  /**
   * Tells whether expr counts as a string, mirroring isNumericFromExpr but without the arithmetic
   * branches.
   */
  boolean isStringFromExpr( Expression expr )
  {
    {
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch23_1= (Expression)expr;
          if ( tom_is_fun_sym_Literal(tomMatch23_1) ) {
            int tomMatch23_4= tom_get_slot_Literal_type(tomMatch23_1);
            tom_get_slot_Literal_characters(tomMatch23_1);
            int tomMatch23_2= tomMatch23_4;
            boolean tomMatch23_3= true;
            if ( tomMatch23_3 ) {
              {
                // Only literals with the string type code are strings. Every other literal returns
                // false here.
                if (tomMatch23_2 == 1703) {
                  return true;
                }
              }
              return false;
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch25_1= (Expression)expr;
          if ( tom_is_fun_sym_SaXmlQuery(tomMatch25_1) ) {
            Expression tomMatch25_3= tom_get_slot_SaXmlQuery_arg1(tomMatch25_1);
            boolean tomMatch25_2= true;
            if ( tomMatch25_2 ) {
              Expression arg= tomMatch25_3;
              return isStringFromExpr(arg);
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch26_1= (Expression)expr;
          // Only a cast to xs:string counts. Any other target, or one outside the XML Schema
          // namespace, returns false without looking at the operand.
          if ( tom_is_fun_sym_CastExpr(tomMatch26_1) ) {
            tom_get_slot_CastExpr_expression(tomMatch26_1);
            Expression tomMatch26_4= tom_get_slot_CastExpr_singleType(tomMatch26_1);
            boolean tomMatch26_2= true;
            if ( tomMatch26_2 ) {
              Expression _st= tomMatch26_4;
              {
                QName tn=((SingleType) _st).getAtomicType().getName();
                if(tn.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))
                {
                  String lp=tn.getLocalPart();
                  if(lp.equals("string")
                   )
                  {
                    return true;
                  }
                }
                return false;
              }
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch26_14= (Expression)expr;
          if ( tom_is_fun_sym_FunctionCall(tomMatch26_14) ) {
            tom_get_slot_FunctionCall_name(tomMatch26_14);
            tom_get_slot_FunctionCall_args(tomMatch26_14);
            boolean tomMatch26_15= true;
            Expression _call= tomMatch26_14;
            if ( tomMatch26_15 ) {
              // Only the first declaration is consulted. A declaration without a result type
              // returns false before the column test.
              FunctionDecl[] fds=staticContext.getFunction(((FunctionCall)_call).getName());
              if(fds!=null)
              {
                FunctionDecl fd=fds[0];
                assert( fd!=null );
                SequenceType rt=fd.getResultType();
                if(rt==null) return false;
                Expression it=rt.getItemType();
                if(
                  it.getExpressionKind()==3
                 &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                )
                {
                  String lp=((AtomicType)it).getName().getLocalPart();
                  if(lp.equals("string") )
                  {
                    return true;
                  }
                }
              }
              // Argument index 3 must be a Literal holding an integer string, as in the numeric
              // test.
              if(((FunctionCall)_call).getName().equalsIgnorePrefix(SqlConstants.QN_COL))
              {
                // column type code that counts as string
                int bit=Integer.parseInt(((Literal)((FunctionCall)_call).getArguments().get(3)).getCharacters());
                if(bit==2)
                {
                  return true;
                }
                return false;
              }
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch29_1= (Expression)expr;
          if ( tom_is_fun_sym_FLWORExpr(tomMatch29_1) ) {
            tom_get_slot_FLWORExpr_vars(tomMatch29_1);
            tom_get_slot_FLWORExpr_whereExpr(tomMatch29_1);
            tom_get_slot_FLWORExpr_orderby(tomMatch29_1);
            Expression tomMatch29_13= tom_get_slot_FLWORExpr_returnExpr(tomMatch29_1);
            boolean tomMatch29_11= true;
            if ( tomMatch29_11 ) {
              Expression retExpr= tomMatch29_13;
              return isStringFromExpr(retExpr);
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch29_19= (Expression)expr;
          if ( tom_is_fun_sym_EmptyExpr(tomMatch29_19) ) {
            boolean tomMatch29_20= true;
            if ( tomMatch29_20 ) {
              return false;
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch29_25= (Expression)expr;
          if ( tom_is_fun_sym_Expr(tomMatch29_25) ) {
            ExpressionList tomMatch29_28= tom_get_slot_Expr_sequence(tomMatch29_25);
            boolean tomMatch29_26= true;
            if ( tomMatch29_26 ) {
              {{
                  // Every member must be a string. An empty sequence, or one whose slot does not
                  // match ExpressionList, gives true.
                  if ( tomMatch29_28 instanceof ExpressionList ) {
                    ExpressionList tomMatch29_29= (ExpressionList)tomMatch29_28;
                    if ( tom_is_fun_sym_ExpressionList(tomMatch29_29) ) {
                      {
                        ExpressionList tomMatch29_31=tomMatch29_29;
                        ExpressionList tom_begin_kMon=tomMatch29_31;
                        while(true) {
                          ExpressionList tom__end_kMon=tomMatch29_31;
                          while (!(tom_is_empty_ExpressionList_jtExpressionList(tom__end_kMon))) {
                            tomMatch29_31= tom__end_kMon;
                            Expression tom_expr= tom_get_head_ExpressionList_jtExpressionList(tomMatch29_31);
                            tomMatch29_31= tom_get_tail_ExpressionList_jtExpressionList(tomMatch29_31);
                            boolean tomMatch29_33= true;
                            if ( tomMatch29_33 ) {
                              if (!(isStringFromExpr(tom_expr))) {
                                return false;
                              }
                            }
                            tom__end_kMon=tomMatch29_31;
                          }
                          break;
                        }
                        tomMatch29_31=tom_begin_kMon;
                      }
                    }
                  }
                }
                return true;
              }
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch29_39= (Expression)expr;
          if ( tom_is_fun_sym_VarName(tomMatch29_39) ) {
            tom_get_slot_VarName_name(tomMatch29_39);
            boolean tomMatch29_40= true;
            if ( tomMatch29_40 ) {
              // Same rules as the numeric test: an external variable goes by its declared item
              // type, any other by its initializer.
              VarDecl vd=((VarName) expr).getVariableDeclaration();
              if(vd!=null&&vd.isExternal())
              {
                SequenceType st=vd.getTypeDeclaration();
                Expression it=st.getItemType();
                if(
                  it.getExpressionKind()==3
                 &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                )
                {
                  String lp=((AtomicType)it).getName().getLocalPart();
                  if(lp.equals("string") )
                  {
                    return true;
                  }
                }
              } else if(vd!=null&&vd.getExpression()!=null) return isStringFromExpr(vd.getExpression());
            }
          }
        }
      }
      {
        // Catch-all for unrecognized expressions, including literals and casts that did not match
        // above.
        if ( expr instanceof Expression ) {
          boolean tomMatch29_50= true;
          if ( tomMatch29_50 ) {
            return false;
          }
        }
      }
    }
    // Reached only for a null expr.
    assert(false);
    return false;
  }

  /**
   * Tells whether expr yields xs:untypedAtomic. Literals, casts, arithmetic and sequences always
   * give false.
   */
  boolean isXdtUntypedAtomicFromExpr( Expression expr )
  {
    {
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch31_1= (Expression)expr;
          if ( tom_is_fun_sym_SaXmlQuery(tomMatch31_1) ) {
            Expression tomMatch31_3= tom_get_slot_SaXmlQuery_arg1(tomMatch31_1);
            boolean tomMatch31_2= true;
            if ( tomMatch31_2 ) {
              Expression arg= tomMatch31_3;
              return isXdtUntypedAtomicFromExpr(arg);
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch31_10= (Expression)expr;
          if ( tom_is_fun_sym_FunctionCall(tomMatch31_10) ) {
            tom_get_slot_FunctionCall_name(tomMatch31_10);
            tom_get_slot_FunctionCall_args(tomMatch31_10);
            boolean tomMatch31_11= true;
            Expression _call= tomMatch31_10;
            if ( tomMatch31_11 ) {
              // Unlike the other two tests, function calls have no column fallback. Only the
              // declaration decides.
              FunctionDecl[] fds=staticContext.getFunction(((FunctionCall)_call).getName());
              if(fds!=null)
              {
                FunctionDecl fd=fds[0];
                assert( fd!=null );
                // A declaration named QN_I2AV gives true whatever its declared result type.
                if(fd.getName().equalsIgnorePrefix(SqlConstants.QN_I2AV))
                {
                  return true;
                }

                else if(!fd.getName().getNamespaceURI().equals(sa_uri))
                {

                  SequenceType rt=fd.getResultType();
                  if(rt==null)return false;
                  Expression it=rt.getItemType();
                  // Only this test checks the item type for null before using it.
                  if(
                    it!=null
                   &&it.getExpressionKind()==3
                   &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                  )
                  {
                    String lp=((AtomicType)it).getName().getLocalPart();
                    if(lp.equals("untypedAtomic") )
                    {
                      return true;
                    }
                  }
                }
              }
            }
          }
        }
        if ( expr instanceof Expression ) {
          Expression tomMatch31_34= (Expression)expr;
          if ( tom_is_fun_sym_VarName(tomMatch31_34) ) {
            tom_get_slot_VarName_name(tomMatch31_34);
            boolean tomMatch31_35= true;
            if ( tomMatch31_35 ) {
              VarDecl vd=((VarName) expr).getVariableDeclaration();
              // The item type of an external variable is dereferenced without a null check.
              if(vd!=null&&vd.isExternal())
              {
                SequenceType st=vd.getTypeDeclaration();
                Expression it=st.getItemType();
                if(
                  it.getExpressionKind()==3
                 &&((AtomicType)it).getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")
                )
                {
                  String lp=((AtomicType)it).getName().getLocalPart();
                  if(lp.equals("untypedAtomic") )
                  {
                    return true;
                  }
                }
              } else if(vd!=null&&vd.getExpression()!=null) return isXdtUntypedAtomicFromExpr(vd.getExpression());
            }
          }
        }
      }
      {
        if ( expr instanceof Expression ) {
          Expression tomMatch33_1= (Expression)expr;
          // As in the other tests, only the return clause decides.
          if ( tom_is_fun_sym_FLWORExpr(tomMatch33_1) ) {
            tom_get_slot_FLWORExpr_vars(tomMatch33_1);
            tom_get_slot_FLWORExpr_whereExpr(tomMatch33_1);
            tom_get_slot_FLWORExpr_orderby(tomMatch33_1);
            Expression tomMatch33_13= tom_get_slot_FLWORExpr_returnExpr(tomMatch33_1);
            boolean tomMatch33_11= true;
            if ( tomMatch33_11 ) {
              Expression returnValue= tomMatch33_13;
              return isXdtUntypedAtomicFromExpr(returnValue);
            }
          }
        }
      }
      {
        // Catch-all: every other expression, including calls that matched no rule above, gives
        // false.
        if ( expr instanceof Expression ) {
          boolean tomMatch33_18= true;
          if ( tomMatch33_18 ) {
            return false;
          }
        }
      }
    }
    // Reached only for a null expr.
    assert(false);
    return false;
  }

}

package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionListIterator;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

/**
 * Normalizes expressions one at a time. Each method returns the expression that replaces its
 * input, or null to leave the input in place.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

  /**
   * Visitor that marks an expression for another normalization attempt. It is used on the
   * grandparent of an unnormalized distinct-values call.
   */
  protected AllExpressionVisitor setTryNormalizationVisitor = null;

  /**
   * Used for every clone of shared arguments when one SQL call is split into several.
   */
  private Expression.CloneContext cloneContext;

  /**
   * Returns a replacement for expr, or null when expr stays as it is. The same null convention
   * holds for every normalize method below.
   */
  private Expression normalizeExpr(Expr expr) throws XQueryException {

    ExpressionList exprList = expr.getSequence();

    DefaultExpressionList newExprList = new DefaultExpressionList();

    boolean changed = false;

    if (exprList instanceof ExpressionList) {
      ExpressionList seq = exprList;
      // This first pass checks only whether the sequence has exactly one item. That item is
      // returned as it is, even when it is itself a sequence, so it is not flattened here.
      if (tom_is_fun_sym_ExpressionList(seq)) {
        ExpressionList seqList = seq;
        if (!(tom_is_empty_ExpressionList_jtExpressionList(seqList))) {
          Expression singleSub = tom_get_head_ExpressionList_jtExpressionList(seqList);
          seqList = tom_get_tail_ExpressionList_jtExpressionList(seqList);
          if (tom_is_empty_ExpressionList_jtExpressionList(seqList)) {
            // a sequence of one item is replaced by that item
            return singleSub;
          }
        }
      }
      // Second pass flattens nested sequences one level deep. For example, (x, ()) becomes [x] and
      // returns x, and ((), ()) becomes an empty list and returns EmptyExpr.
      if (tom_is_fun_sym_ExpressionList(seq)) {
        ExpressionList seqList = seq;
        while (!(tom_is_empty_ExpressionList_jtExpressionList(seqList))) {
          Expression sub = tom_get_head_ExpressionList_jtExpressionList(seqList);
          seqList = tom_get_tail_ExpressionList_jtExpressionList(seqList);
          if (sub instanceof Expression) {
            if (tom_is_fun_sym_Expr(sub)) {
              // nested sequences are flattened into this one
              ExpressionList el = tom_get_slot_Expr_sequence(sub);
              newExprList.addAll(el);
              changed = true;

              continue;
            }

            newExprList.add(sub);
          }
        }
      }
    }
    // Null tells the caller that nothing changed. A sequence with no nested sequence is left as it
    // is.
    if (!changed) {
      assert CheckParentsVisitor.checkExpression(expr);
      return null;
    } else {
      // A flattened list of two or more items replaces the sequence in place. Exactly one item is
      // returned on its own without the sequence wrapper.
      if (newExprList.size() > 1) {
        expr.setSequence(newExprList);
        assert CheckParentsVisitor.checkExpression(expr);
        return expr;

      } else if (newExprList.size() == 1) {
        return newExprList.get(0);
      } else {
        return  (Expression) ((Object)(tom_make_EmptyExpr()));
      }
    }

  }

  protected NormalizeVisitorUtil nvu;

  /**
   * Each side that atomizeExpression leaves unchanged but that is a node is wrapped in fn:data, so
   * a node operand is never passed on as is. Returns lre itself, changed in place, or null when
   * neither side needed atomizing.
   */
  private Expression normalizeLRExpr(LeftRightHandSideExpression lre, boolean supportSequence)
    throws XQueryException {
    LeftRightHandSideExpression normExpr = null;

    Expression lhs = lre.getLeftHandSide();
    Expression rhs = lre.getRightHandSide();

    Expression atomLhs = atomizeExpression(lhs, supportSequence);
    if (atomLhs == null && nvu.isNode(lhs)) {
      atomLhs =  (Expression) ((Object)(tom_make_FnData(lhs)));
    }
    Expression atomRhs = atomizeExpression(rhs, supportSequence);
    if (atomRhs == null && nvu.isNode(rhs)) {
      atomRhs =  (Expression) ((Object)(tom_make_FnData(rhs)));
    }

    if (atomLhs != null || atomRhs != null) {
      normExpr = lre;
      normExpr.setLeftHandSide((atomLhs == null) ? lre.getLeftHandSide() : atomLhs);
      normExpr.setRightHandSide((atomRhs == null) ? lre.getRightHandSide() : atomRhs);
    }

    return normExpr;
  }

  /**
   * An empty operand makes the whole arithmetic expression empty, as XQuery arithmetic requires.
   * Otherwise each side is atomized, and untyped atomic values are cast to xs:double. Returns ae
   * changed in place, or null when neither side changed.
   */
  private Expression normalizeAdditiveExpr(AdditiveExpr ae)
      throws XQueryException {

    Expression origLhs = ae.getLeftHandSide();
    Expression origRhs = ae.getRightHandSide();

    Expression lhs,rhs;
    if (origLhs instanceof Expression) {
      Expression first = origLhs;
      if (origRhs instanceof Expression) {
        Expression second = origRhs;
        if (tom_is_fun_sym_EmptyExpr(first)) {
          return  (Expression) ((Object)(tom_make_EmptyExpr()));
        }
        if (tom_is_fun_sym_EmptyExpr(second)) {
          return  (Expression) ((Object)(tom_make_EmptyExpr()));
        }
      }
    }

    lhs = nvu.atomizeAllAndCastUntypedAtomic(
      origLhs,
      new AtomicType(
        new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
      false,
      false);

    rhs = nvu.atomizeAllAndCastUntypedAtomic(
      origRhs,
      new AtomicType(
        new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
      false,
      false);

    if (lhs != null) {
      ae.setLeftHandSide(lhs);
    }
    if (rhs != null) {
      ae.setRightHandSide(rhs);
    }

    if (lhs == null && rhs == null) {
      return null;
    } else {
      return ae;
    }
  }

  /**
   * Same rules as addition: an empty operand yields empty, and otherwise each side is atomized
   * with untyped values cast to xs:double. The result is me changed in place, or null.
   */
  private Expression normalizeMultiplicativeExpr(MultiplicativeExpr me)
      throws XQueryException {


    Expression origLhs = me.getLeftHandSide();
    Expression origRhs = me.getRightHandSide();

    Expression lhs,rhs;
    if (origLhs instanceof Expression) {
      Expression first = origLhs;
      if (origRhs instanceof Expression) {
        Expression second = origRhs;
        if (tom_is_fun_sym_EmptyExpr(first)) {
          return  (Expression) ((Object)(tom_make_EmptyExpr()));
        }
        if (tom_is_fun_sym_EmptyExpr(second)) {
          return  (Expression) ((Object)(tom_make_EmptyExpr()));
        }
      }
    }

    boolean changed = false;
    int op = me.getOperator();

    lhs = rhs = null;



    lhs = nvu.atomizeAllAndCastUntypedAtomic(
      origLhs,
      new AtomicType(
        new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
      false,
      false);
    if (lhs != null) {
      me.setLeftHandSide(lhs);
      changed = true;
    }

    rhs = nvu.atomizeAllAndCastUntypedAtomic(
      origRhs,
      new AtomicType(
        new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
      false,
      false);

    if (rhs != null) {
      me.setRightHandSide(rhs);
      changed = true;
    }


    return (changed ? me : null);
  }

  /**
   * An empty operand yields empty. Atomizing runs first and the xs:double cast runs on its result,
   * so the cast sees the atomized operand. Null means neither step changed anything.
   */
  private Expression normalizeUnaryExpr(UnaryExpr ue) throws XQueryException {
    UnaryExpr normExpr = null;
    Expression curr = ue.getExpression();
    if (curr instanceof Expression) {
      Expression operand = curr;
      if (tom_is_fun_sym_EmptyExpr(operand)) {
        return  (Expression) ((Object)(tom_make_EmptyExpr()));
      }
    }
    Expression atomExpr = atomizeExpression(curr, false);
    if (atomExpr != null) {
      curr = atomExpr;
    }

    Expression castAtomExpr = nvu.atomizeAllAndCastUntypedAtomic(
      curr,
      new AtomicType(
        new QName("xs", "double", "http://www.w3.org/2001/XMLSchema")),
      false,
      false);

    if (castAtomExpr != null) {
      curr = castAtomExpr;
    }
    if (atomExpr != null || castAtomExpr != null) {
      normExpr = ue;
      normExpr.setExpression(curr);
    }
    return normExpr;
  }

  // function call helper methods
   private Expression normalizeFunctionCall(FunctionCall fc)
    throws XQueryException {

    int bif = fc.getBuiltInFunction();

    // The order of checks matters: a built-in function id wins over the namespace checks, and
    // anything that matches no namespace is treated as user-defined.
    if (bif != -1) {
      return normalizeBuiltInFunctionCall(fc);
    }

    QName fcName = fc.getName();
    if (fcName.getNamespaceURI().equals(sa_uri)) {
      return normalizeSaFunctionCall(fc);
    }

    if (fcName.getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-function") ||
        fcName.getNamespaceURI().equals("http://www.datadirect.com/xquery/sql-jdbc-escape-function")) {
      return normalizeSqlFunctionCall(fc);
    }


    return normalizeUserDefFunctionCall(fc);
  }

  private Expression normalizeBuiltInFunctionCall(FunctionCall fc)
    throws XQueryException {
    Expression e;
    // A non-null result from the null-parameter handling replaces the call before any per-function
    // handling.
    e = normalizeNullParameteredFunctionCalls(fc);
    if (e != null) return e;

    switch (fc.getBuiltInFunction()) {
      case 50004:
      case 50050:
        return evalConstructorCall(fc, 14);
      // built-in functions that need no special treatment
      case 50021:
      case 50024:
      case 50036:
      case 50037:
      case 50038:
      case 50039:
      case 50040:
      case 50041:
      case 50042:
      case 50043:
      case 50044:
      case 50049:
      case 50052:
      case 50054:
      case 50055:
      case 50056:
      case 50057:
      case 50058:
      case 50062:
      case 50067:
      case 50072:
      case 50078:
      case 50080:
      case 50081:
      case 50082:
      case 50083:
      case 50085:
      case 50087:
      case 50089:
      case 50092:
      case 50093:
      case 50095:
      case 50096:
      case 50097:
      case 50099:
      case 50100:
      case 50101:
      case 50102:
      case 50103:
      case 50104:
      case 50108:
      case 50110:
      case 50111:
      case 50112:
      case 50113:
      case 50114:
      case 50116:
      case 50117:
      case 50118:
      case 50119:
      case 50120:
      case 50121:
      case 50122:
      case 50123:
      case 50124:
      case 50125:
      case 50126:
      case 50127:
      case 50128:
      case 50129:
      case 50132:
      case 50133:
      case 50136:
      case 50137:
      case 50138:
      case 50139:
      case 50140:
      case 50141:
      case 50144:
      case 50146:
      case 50148:
      case 50149:
      case 50152:
      case 50153:
      case 50156:
      case 50157:
      case 50158:
      case 50159:
      case 50160:
      case 50162:
      case 50163:
      case 50164:
      case 50165:
      case 50166:
      case 50167:
      case 50171:
      case 50172:
      case 50173:
      case 50174:
      case 50175:
      case 50176:
      case 50178:
      case 50179:
      case 50180:
      case 50181:
      case 50182:
      case 50183:
      case 50184:
      case 50185:
      case 50186:
      case 50187:
      case 50188:
      case 50189:
      case 50190: {
        return evalFunctionCall(fc);
      }
      // SQL functions
      case 50028:
      case 50029:
      case 50030: {
        return normalizeSqlFunctionCall(fc);
      }
      case 50031: {
        return evalTrim(fc);
      }

      // constructor functions
      case 50045: {
        return evalConstructorCall(fc, 39);
      }
      case 50046: {
        return evalConstructorCall(fc, 21);
      }
      case 50047: {
        return evalConstructorCall(fc, 32);
      }
      case 50048: {
        return evalConstructorCall(fc, 31);
      }
      case 50051: {
        return evalConstructorCall(fc, 13);
      }
      case 50053: {
        return evalConstructorCall(fc, 12);
      }
      case 50059: {
        return evalConstructorCall(fc, 41);
      }
      case 50060: {
        return evalConstructorCall(fc, 19);
      }
      case 50061: {
        return evalConstructorCall(fc, 15);
      }
      case 50063: {
        return evalConstructorCall(fc, 18);
      }
      case 50064: {
        return evalConstructorCall(fc, 17);
      }
      case 50065: {
        return evalConstructorCall(fc, 22);
      }
      case 50066: {
        return evalConstructorCall(fc, 16);
      }
      case 50068: {
        return evalConstructorCall(fc, 27);
      }
      case 50069: {
        return evalConstructorCall(fc, 20);
      }
      case 50070: {
        return evalConstructorCall(fc, 2);
      }
      case 50071: {
        return evalConstructorCall(fc, 33);
      }
      case 50073: {
        return evalConstructorCall(fc, 26);
      }
      case 50074: {
        return evalConstructorCall(fc, 24);
      }
      case 50075: {
        return evalConstructorCall(fc, 23);
      }
      case 50076: {
        return evalConstructorCall(fc, 25);
      }
      case 50077: {
        return evalConstructorCall(fc, 1);
      }

      // special case built-in functions
      case 50079: {
        return evalQName(fc);
      }
      case 50084: {
        return evalAvg(fc);
      }
      case 50086: {
        return evalBoolean(fc);
      }
      case 50090: {
        return evalCollection(fc);
      }
      case 50091: {
        return evalCompare(fc);
      }
      case 50094: {
        return evalCount(fc);
      }
      case 50098: {
        return evalData(fc, true);
      }
      // When distinct-values stays unnormalized and the call is marked for another try, the
      // grandparent is visited with setTryNormalizationVisitor. This happens only when the parent
      // is of kind 70 and the grandparent is of kind 30, the kind that is cast to FLWORExpr
      // further down.
      case 50105: {
        Expression edv = evalDistinctValues(fc);
        // when distinct-values could not be normalized, mark the grandparent
        // expression for another normalization attempt
        if (edv == null &&
          fc.getTryNormalization()) {
          if (fc.getParent() != null &&
            fc.getParent().getExpressionKind() == 70) {
            if (fc.getParent().getParent() != null &&
              fc.getParent().getParent().getExpressionKind() == 30) {
              fc.getParent().getParent().accept(setTryNormalizationVisitor);
            }

          }
        }

        return edv;
      }
      case 50106: {
        return evalDoc(fc);
      }
      case 50109: {
        return evalEmpty(fc);
      }
      case 50115: {
        return evalExists(fc);
      }
      case 50130: {
        return evalLocalName(fc);
      }
      case 50131: {
        return evalLocalNameFromQName(fc);
      }
      case 50134: {
        return evalMax(fc);
      }
      case 50135: {
        return evalMin(fc);
      }
      case 50142: {
        return evalName(fc);
      }
      case 50143: {
        return evalNamespaceURI(fc);
      }
      case 50145: {
        return evalNamespaceURIFromQName(fc);
      }
      case 50147: {
        return evalNodeName(fc);
      }
      case 50150: {
        return evalNot(fc);
      }
      case 50151: {
        return evalNumber(fc);
      }
      case 50154: {
        return evalPrefixFromQName(fc);
      }
      case 50161: {
        return evalRoot(fc);
      }
      case 50169: {
        return evalString(fc);
      }
      case 50170: {
        return evalStringJoin(fc);
      }
      case 50177: {
        return evalSum(fc);
      }
      // With assertions disabled, an unknown id returns null and the call is left unchanged.
      default: {
        // every built-in function is handled by one of the cases above
        assert (false);
        return null;
      }
    }
  }





  private Expression normalizeSaFunctionCall(FunctionCall fc) throws XQueryException {
    QName fcName = fc.getName();

    // These calls are never normalized here.
    if (fcName.getLocalPart().equals("col")       ||
        fcName.getLocalPart().equals("table")     ||
        fcName.getLocalPart().equals("xmlcol")) {
      return null;
    }

    if (fcName.getLocalPart().equals("i2n")) {
      return nvu.evali2n(fc,false);
    }

    if (fcName.getLocalPart().equals("i2av")) {
      return nvu.evali2av(fc,false);
    }

    if (fcName.getLocalPart().equals("sortGroup")) {
      return evalFunctionCall(fc);
    }

    if (fcName.getLocalPart().equals("extVarInstance") ||
        fcName.getLocalPart().equals("extVarInstances")) {
      return evalExtVarInstance(fc);
    }

    if (fcName.getLocalPart().equals("ddo")) {
      return evalDistinctDocOrder(fc);
    }

    if (fcName.getLocalPart().equals("pknode")) {
      return evalPknode(fc);
    }

    // For calls whose type equals the SQL row type, ignoring occurrence, order-by is removed from
    // each argument in place. The call is returned only if some argument changed.
    XQType fct = nvu.getExprType(fc);
    if (fct != null &&
      fc.hasArguments() &&
      XQType.createSQlRowType().equalsIgnoreOccurrence(fct)) {
      ExpressionListIterator eli = fc.getArguments().listIterator();

      boolean changed = false;

      while (eli.hasNext()) {
        Expression arg = eli.next();
        Expression remOb = nvu.removeOrderBy(arg);
        if (remOb != null) {
          eli.set(remOb);
          changed = true;
        }
      }
      if (changed) {
        return fc;
      }
    }

    return null;
  }



  /**
   * Set to true once any SQL insert or update call is seen. It is never reset here.
   */
  protected boolean isUpdatingQuery;

  /**
   * Acts only on built-in 50030. It marks the call and the query as updating and always returns
   * null, so the tree itself is left as it is.
   */
  private Expression normalizeSqlInsertFunctionCall(FunctionCall fc) throws XQueryException {
    int bif = fc.getBuiltInFunction();
    if (bif != 50030) return null;

    fc.setUpdating(true);
    isUpdatingQuery = true;

    return null;
  }

  /**
   * Acts only on built-in 50030. The call and the query are marked updating before the first
   * argument is looked at, so the flag stays set even when the first argument's kind matches no
   * case and null is returned.
   */
  private Expression normalizeSqlUpdateFunctionCall(FunctionCall fc) throws XQueryException {
    Expression retval = null;
    int bif = fc.getBuiltInFunction();
    if (bif != 50030) return null;

    fc.setUpdating(true);
    isUpdatingQuery = true;

    ExpressionList args = fc.getArguments();
    // The first argument is split off and the other arguments go along with it. At least three
    // arguments are asserted.
    assert args.size() >= 3;
    Expression arg1 = args.get(0);
    ExpressionList otherargs = args.subList(1,args.size());

    switch (arg1.getExpressionKind()) {

      // a sequence: one call per item
      case 29 : {
                                                ExpressionList arg1list = ((Expr) arg1).getSequence();
                                                ExpressionList fclist = new DefaultExpressionList();
                                                ExpressionIterator i = arg1list.iterator();
                                                while (i.hasNext()) {
                                                   Expression item = i.next();
                                                   ExpressionList params = new DefaultExpressionList();
                                                   params.add(item);
                                                   params.addAll(otherargs.cloneExpressionList(cloneContext));
                                                   Expression addit = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(),params);
                                                   addit.copyLineColumnNumbering(fc);
                                                   fclist.add(addit);
                                                }
                                                retval = new Expr(fclist);
                                                retval.setUpdating(true);
                                                break;
      }

      // The constructor's expression is cleared only when its ExprId has a negative tree id and a
      // fixed id of 1. retval stays null, so the caller sees no replacement even though cec may
      // have been changed.
      case 15 : {
                             CompElemConstructor cec = (CompElemConstructor) arg1;
                             ExprId exprId = (ExprId) cec.getNormalizationContext();
                             if (exprId != null && exprId.getTreeId() < 0 && exprId.getFixedId() == 1) {
                               cec.setExpression(null);
                             }
                             break;
      }

      // a FLWOR expression: the call moves into the return clause
      case 30 : {
                                              FLWORExpr f = (FLWORExpr) arg1;

                                              ExpressionList params = new DefaultExpressionList();
                                              params.add(f.getReturnExpression());
                                              params.addAll(otherargs);
                                              Expression newretclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(),params);
                                              newretclause.copyLineColumnNumbering(fc);
                                              f.setReturnExpression(newretclause);
                                              retval = f;
                                              retval.setUpdating(true);
                                              nvu.clearXQType(retval);
                     break;
      }


      // an if expression: the call moves into both the then and the else branch
      case 34 : {
                                              IfExpr ie = (IfExpr) arg1;

                                              ExpressionList paramz = new DefaultExpressionList();
                                              paramz.add(ie.getThenExpression());
                                              paramz.addAll(otherargs.cloneExpressionList(cloneContext));
                                              Expression newthenclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(),paramz);
                                              newthenclause.copyLineColumnNumbering(fc);
                                              ie.setThenExpression(newthenclause);

                                              paramz = new DefaultExpressionList();
                                              paramz.add(ie.getElseExpression());
                                              paramz.addAll(otherargs.cloneExpressionList(cloneContext));
                                              Expression newelseclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(),paramz);
                                              newelseclause.copyLineColumnNumbering(fc);
                                              ie.setElseExpression(newelseclause);

                                              retval = ie;
                                              retval.setUpdating(true);
                     nvu.clearXQType(retval);
                     break;
      }

      default :
                     break;
    }

    return retval;
  }
}

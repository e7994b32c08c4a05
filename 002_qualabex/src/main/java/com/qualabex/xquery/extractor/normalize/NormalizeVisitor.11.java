package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.extractor.metadata.Attribute;
import com.qualabex.xquery.extractor.metadata.ExtractorMetaData;
import com.qualabex.xquery.extractor.metadata.FunctionMetaData;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Rewrites function calls during normalization. Each normalize method returns the replacement
 * expression, or null when the call is left as it is.
 */
public class NormalizeVisitor extends TomBaseSubstitutionVisitor {

	StaticContext staticContext = null;
	protected ExtractorMetaData extractorMetaData = null;
	protected boolean isUpdatingQuery;
	protected NormalizeVisitorUtil nvu;

	/**
	 * Handles only built-in 50028 and returns null for any other call. The call and the query are
	 * flagged as updating before the argument kind is checked, so an argument of an unhandled kind
	 * still leaves both flags set, although the result is null.
	 */
	private Expression normalizeSqlDeleteFunctionCall(FunctionCall fc) throws XQueryException {
		Expression retval = null;
		if (fc.getBuiltInFunction() != 50028) {
			return null;
		}
		fc.setUpdating(true);
		this.isUpdatingQuery = true;
		ExpressionList args = fc.getArguments();
		assert args.size() == 1;
		Expression arg1 = args.get(0);
		switch (arg1.getExpressionKind()) {
		case 15: {
			CompElemConstructor cec = (CompElemConstructor) arg1;
			ExprId exprId = (ExprId) cec.getNormalizationContext();
			if((exprId!=null) && (exprId.getTreeId()<0) && (exprId.getFixedId()==1)) {
				//we've constructed it and it does not have to be marked for deletion
				cec.setExpression(null);
			}
			break;
		}
		// Each new call reuses the declarations of the original call and its line and column
		// numbers, e.g. a sequence (a, b) becomes (call(a), call(b)).
		case 29: {
			// push the delete call down onto each item of the sequence
			ExpressionList arg1list = ((Expr) arg1).getSequence();
			ExpressionList fclist = new DefaultExpressionList();
			for (ExpressionIterator iter = arg1list.iterator(); iter.hasNext();) {
				Expression item = iter.next();
				ExpressionList params = new DefaultExpressionList();
				params.add(item);
				Expression addit = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(), params);
				addit.copyLineColumnNumbering(fc);
				fclist.add(addit);
			}
			retval = new Expr(fclist);
			retval.setUpdating(true);
			break;
		}
		// The return clause now holds a new call, so the cached type of the FLWOR is cleared.
		case 30: {
			FLWORExpr f = (FLWORExpr) arg1;
			ExpressionList params = new DefaultExpressionList();
			params.add(f.getReturnExpression());
			Expression newretclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(), params);
			newretclause.copyLineColumnNumbering(fc);
			f.setReturnExpression(newretclause);
			retval = f;
			retval.setUpdating(true);
			nvu.clearXQType(retval);
			break;
		}
		// Both branches are wrapped, so the condition is evaluated once and only the chosen branch
		// is passed to the call.
		case 34: {
			IfExpr ie = (IfExpr) arg1;
			ExpressionList paramz = new DefaultExpressionList();
			paramz.add(ie.getThenExpression());
			Expression newthenclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(), paramz);
			newthenclause.copyLineColumnNumbering(fc);
			ie.setThenExpression(newthenclause);

			paramz = new DefaultExpressionList();
			paramz.add(ie.getElseExpression());
			Expression newelseclause = FunctionDecl.createFunctionCall(fc.getFunctionDeclarations(), paramz);
			newelseclause.copyLineColumnNumbering(fc);
			ie.setElseExpression(newelseclause);

			retval = ie;
			retval.setUpdating(true);
			nvu.clearXQType(retval);
			break;
		}
		default:
			break;
		}
		return retval;
	}

	/**
	 * Tries insert, then update, then delete. The first non-null result wins, so the order decides
	 * which handler sees a call.
	 */
	private Expression normalizeSqlUpdateFunctionCalls(FunctionCall fc) throws XQueryException {
		Expression retval = null;
		retval = normalizeSqlInsertFunctionCall(fc);
		if (retval != null) {
			return retval;
		}
		retval = normalizeSqlUpdateFunctionCall(fc);
		if (retval != null) {
			return retval;
		}
		retval = normalizeSqlDeleteFunctionCall(fc);
		return retval;
	}

	/**
	 * Returns null when the call has no arguments or no rule applies. The rules fire only when an
	 * argument's static type is known to be empty.
	 */
	private Expression normalizeNullParameteredFunctionCalls(FunctionCall fc) throws XQueryException {
		Expression retval = null;
		ExpressionList argList = fc.getArguments();
		if ((argList != null) && (argList.size() >= 1)) {
			switch (fc.getBuiltInFunction()) {
			case 50021:
			case 50024:
			case 50080:
			case 50087:
			case 50117:
			case 50162:
			case 50163:
				// an empty first argument gives the empty sequence
				if ((argList.get(0).getXQType() != null) && (argList.get(0).getXQType().isEmpty())) {
					retval = tom_make_EmptyExpr();
				}
				break;
			case 50089:
			case 50132:
			case 50148:
			case 50149:
			case 50157:
			case 50170:
			case 50174:
			case 50175:
			case 50176:
			case 50181:
			case 50183:
			case 50186:
				// an empty first argument gives the empty string
				if ((argList.get(0).getXQType() != null) && (argList.get(0).getXQType().isEmpty())) {
					retval = tom_make_LiteralString("");
				}
				break;
			case 50092: {
				// drop empty arguments; with none left the result is "", with one left it is that argument as a string
				int argNo = 0;
				// The index advances only when nothing is removed, because removal shifts the next
				// argument into the current slot.
				while (argNo < argList.size()) {
					if ((argList.get(argNo) != null) && (argList.get(argNo).getXQType() != null)
							&& (argList.get(argNo).getXQType().isEmpty())) {
						argList.remove(argNo);
						retval = fc;
					} else {
						argNo++;
					}
				}
				if (argList.size() == 0) {
					retval = tom_make_LiteralString("");
				} else if (argList.size() == 1) {
					retval = argList.get(0);
					// The quantifier is read from the argument before atomization.
					int argQuantifier = nvu.exprQuantifier(retval);
					retval = nvu.atomizeAllAndCastUntypedAtomic(argList.get(0), new AtomicType(new QName("xs", "string", "http://www.w3.org/2001/XMLSchema")), false, true);
					if (retval == null)
						retval = argList.get(0);
					// For quantifiers 1 and 3 an empty value must still give "". The argument is
					// cloned for the test because the same node cannot appear twice in the tree.
					if ((argQuantifier == 1) || (argQuantifier == 3)) {
						retval = tom_make_IfExpr(tom_make_FnEmpty(cloneAndMakeUnique(retval)), tom_make_LiteralString(""), retval);
					}
				} else {
					// With two or more arguments left after a removal, the declaration is looked
					// up again for the new arity, e.g. (a, (), b) becomes a 2-argument call.
					if (retval != null) {
						fc.setFunctionDeclarations(staticContext.getFunction(fc.getName(), argList.size()));
					}
				}
				break;
			}
			case 50171:
				// an empty first argument gives 0
				if ((argList.get(0).getXQType() != null) && (argList.get(0).getXQType().isEmpty())) {
					retval = tom_make_LiteralInteger("0");
				}
				break;
			default:
				break;
			}
		} else {
			return null;
		}
		return retval;
	}

	/**
	 * Update handling comes first, then the empty-argument rules, then conversion of each
	 * argument. Table inlining is tried after the arguments are converted, and it takes precedence
	 * over rebuilding the call.
	 */
	private Expression normalizeSqlFunctionCall(FunctionCall fc) throws XQueryException {
		boolean changed = false;
		FunctionDecl[] fd = fc.getFunctionDeclarations();
		assert fd.length == 1;

		Expression e = null;

		e = normalizeSqlUpdateFunctionCalls(fc);
		if (e != null) {
			return e;
		}

		e = normalizeNullParameteredFunctionCalls(fc);
		if (e != null) {
			return e;
		}

		LinkedList newArgs = new LinkedList();

		if (fd[0].hasParameters()) {
			ExpressionList params = fd[0].getParameters();
			ExpressionList args = fc.getArguments();
			assert params.size() == args.size();
			for (int i = 0; i < params.size(); i++) {
				Expression arg = args.get(i);
				Expression newArg = null;
				Expression param = params.get(i);

				Expression removedOrderBy = nvu.removeOrderBy(arg);

				SequenceType sq = ((Param) param).getTypeDeclaration();
				// Occurrence indicators 101 and 102 mean the parameter takes a sequence, so the
				// argument is converted item by item and FLWOR arguments may be expanded.
				boolean isSequence = ((sq.getOccurrenceIndicator() == 101) || (sq.getOccurrenceIndicator() == 102));
				Expression convertedArg = convertFunctionCallExpr((removedOrderBy == null) ? arg : removedOrderBy, sq.getItemType(), isSequence);
				if ((removedOrderBy != null) || (convertedArg != null)) {
					newArg = (convertedArg != null) ? convertedArg : removedOrderBy;
					changed = true;
				}
				if ((sq.getOccurrenceIndicator() == 101) || (sq.getOccurrenceIndicator() == 102)) {
					ExpressionList expArgs = new DefaultExpressionList();
					if (expandFLWORExpr((newArg == null) ? arg : newArg, expArgs, false)) {
						newArg = new Expr(expArgs);
						changed = true;
					}
				}
				newArgs.add((newArg != null) ? newArg : arg);
			}
		}

		Expression inlinedSqlTableFc = inlineSqlTableFc(fc, newArgs);
		if (inlinedSqlTableFc != null) {
			return inlinedSqlTableFc;
		}

		// A new call is built rather than editing the arguments in place, and every attribute is
		// copied except the arguments. Null means no change.
		if (changed) {
			FunctionCall fc2 = new FunctionCall(fc.getName());
			fc2.copyLineColumnNumbering(fc);
			fc2.setFunctionDeclarations(fc.getFunctionDeclarations());
			fc2.setDependantOnInitialContext(fc.isDependantOnInitialContext());
			fc2.setNormalizationContext(fc.getNormalizationContext());
			fc2.setNsContext(fc.getNsContext());
			fc2.setXQType(fc.getXQType());
			fc2.setPragmas(fc.getPragmas());
			fc2.setArguments(new DefaultExpressionList());
			fc2.getArguments().addAll(newArgs);
			assert (CheckParentsVisitor.checkExpression(fc2));
			return fc2;
		} else {
			assert (CheckParentsVisitor.checkExpression(fc));
		}
		return null;
	}

	/**
	 * Inlines a call whose type is a document and whose local name has table function metadata. It
	 * returns null for any other call. The call is changed in place: it is renamed into the
	 * ellefen-sa namespace, returns ellefen:sqlrow items, and becomes the for binding of a FLWOR that
	 * builds one element per row.
	 */
	private Expression inlineSqlTableFc(FunctionCall fc, LinkedList fcArgs) throws XQueryException {
		// only calls typed as document and backed by table function metadata are inlined
		XQType xqt = nvu.getExprType(fc);
		if ((xqt == null) || !nvu.getExprType(fc).isDocument()) {
			return null;
		}

		Collection fmdCollection = extractorMetaData.getFunctionMetaData(fc.getName().getLocalPart());
		if ((fmdCollection == null) || (fmdCollection.size() == 0)) {
			return null;
		}
		assert fmdCollection.size() == 1;

		// turn the call into a ellefen-sa call returning sqlrow items and wrap it in a document
		// holding one element per row, with one element per column built from ellefen-sa:col calls

		Iterator it = fmdCollection.iterator();
		FunctionMetaData fmd = (FunctionMetaData) it.next();

		String fnRowVarName = vng.newVarName();
		String fnNSURI = fmd.getTargetNamespace();
		if (fnNSURI == null) {
			fnNSURI = "";
		}
		String typesNSURI = fnNSURI; // presently identical
		String colNSURI = fnNSURI; // presently identical
		boolean forest = extractorMetaData.getOptionMapSQL2Forest();

		// The declaration is cloned so the change of name and result type does not reach the
		// declaration shared with other calls. A further clone is added to the main module.
		FunctionDecl fd2 = (FunctionDecl) cloneExpression(fc.getFunctionDeclarations()[0]);
		fd2.setResultType(new SequenceType(101, new AtomicType(new QName("ellefen", "sqlrow", "http://www.datadirect.com/xquery"))));
		QName fdqn = fc.getName();
		fdqn.setNamespaceURI("http://www.datadirect.com/xquery/sql-adaptor");
		fdqn.setPrefix("ellefen-sa");
		fd2.setName(fdqn);
		fd2.setXQType((XQType.createSQlRowType()).setOccurrence(3));
		assert staticContext.getMainModule() != null;
		staticContext.getMainModule().addFunction((FunctionDecl) cloneExpression(fd2));
		fc.setFunctionDeclarations(new FunctionDecl[] { fd2 });
		fc.setXQType((XQType.createSQlRowType()).setOccurrence(3));
		QName fcqn = fc.getName();
		fcqn.setNamespaceURI("http://www.datadirect.com/xquery/sql-adaptor");
		fcqn.setPrefix("ellefen-sa");
		fc.setName(fcqn);
		if (fcArgs != null)
			fc.setArguments2(new DefaultExpressionList(fcArgs));

		VarDecl forVar = (VarDecl) tom_make_ForVar(tom_make_QName(null, fnRowVarName, null), fc);
		DefaultExpressionList colExprList = new DefaultExpressionList();

		for (int ix = 0; ix < fmd.getAttributeCount(); ix++) {
			Attribute currCol = fmd.getAttribute(ix);
			// generate col element-cons for each col

			int nullableFlag;
			if (currCol.getType().getNullable())
				nullableFlag = 1;
			else
				nullableFlag = 0;

			JdbcType colJdbcType = currCol.getType();
			String xsAttrValue = null;
			FunctionCall fnCol = null;
			Expression fnColNode = null;
			// Columns whose JDBC code is 4000 take their node from the xmlcol call as is. Every
			// other column wraps a col call in a text node, passing the nullable flag (1 or 0) and
			// the mapped atomic type code.
			if (colJdbcType.getCode() != 4000) {
				xsAttrValue = Integer.toString(SqlUtil.MapJDBC2AtomicType(currCol.getType().getCode()));
				fnCol = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_COL),
						tom_cons_list_ExpressionList(tom_make_DeclVarName(forVar), tom_cons_list_ExpressionList(tom_make_LiteralString(currCol.getName()), tom_cons_list_ExpressionList(
								tom_make_LiteralInteger(Integer.toString(nullableFlag)), tom_cons_list_ExpressionList(tom_make_LiteralInteger(xsAttrValue), tom_empty_list_ExpressionList())))));
				fnColNode = tom_make_CompTextConstructor(fnCol);
			} else {
				fnCol = FunctionDecl.createFunctionCall(staticContext.getFunction(SqlConstants.QN_XMLCOL), tom_cons_list_ExpressionList(tom_make_DeclVarName(forVar),
						tom_cons_list_ExpressionList(tom_make_LiteralString(currCol.getName()), tom_empty_list_ExpressionList())));
				fnColNode = fnCol;
			}

			StringBuffer schemaTypeAttr = new StringBuffer();
			// The schema type value is the namespace, a comma and the type name, e.g. "urn:t" and
			// "EmpType" give "urn:t,EmpType". An unset namespace gives ",EmpType".
			schemaTypeAttr.append(typesNSURI).append(",").append(currCol.getXmlTypeName());
			Expression typeAttr = tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(schemaTypeAttr.toString()));

			Expression currColElemCons = null;
			currColElemCons = tom_make_CompElemConstructor(tom_make_QName(null, currCol.getXmlName(), colNSURI), tom_make_Expr(tom_cons_list_ExpressionList(typeAttr, tom_cons_list_ExpressionList(
					fnColNode, tom_empty_list_ExpressionList()))));
			((CompElemConstructor) currColElemCons).setNsContext(new HashMap());
			colExprList.add(currColElemCons);
		}

		StringBuffer schemaTypeAttr = new StringBuffer();
		schemaTypeAttr.append(typesNSURI).append(",").append(fmd.getXMLRowTypeName());
		// Inserted at index 0 so the row's type attribute comes before the column elements that
		// were already added.
		colExprList.add(0, tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(schemaTypeAttr.toString())));

		Expression rowWrapper = null;
		// In forest mode each row element is named after the table and the rows go straight into
		// the document. Otherwise rows are named "row" and are wrapped in one table-named element
		// that carries its own type attribute.
		if (forest) {
			rowWrapper = tom_make_CompElemConstructor(tom_make_QName(null, fmd.getXMLName(), fnNSURI), tom_make_Expr(colExprList));
		} else {
			rowWrapper = tom_make_CompElemConstructor(tom_make_QName(null, "row", fnNSURI), tom_make_Expr(colExprList));
		}
		((CompElemConstructor) rowWrapper).setNsContext(new HashMap());

		FLWORExpr flwor = (FLWORExpr) tom_make_FLWORExpr(tom_cons_list_ExpressionList(forVar, tom_empty_list_ExpressionList()), null, null, rowWrapper);

		int ascending = 1400;
		int emptyOrder = -1;

		// in ordered mode the rows are ordered by the row key
		if ((staticContext.getMainModule() != null) && staticContext.getMainModule().getOrderingMode() == 2210) {
			OrderByClause obc = (OrderByClause) tom_make_OrderByClause(0, tom_cons_list_ExpressionList(tom_make_OrderSpec(tom_make_SaKeyVal(forVar.createVarName()), ascending, emptyOrder,
					null), tom_empty_list_ExpressionList()));
			flwor.setOrderByClause(obc);
		}

		Expression docContent = null;

		if (forest) {
			docContent = flwor;
		} else {
			schemaTypeAttr = new StringBuffer();
			schemaTypeAttr.append(typesNSURI).append(",").append(fmd.getXMLTypeName());
			Expression typeAttr = tom_make_CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(), tom_make_LiteralString(schemaTypeAttr.toString()));

			docContent = tom_make_CompElemConstructor(tom_make_QName(null, fmd.getXMLName(), fnNSURI), tom_make_Expr(tom_cons_list_ExpressionList(typeAttr, tom_cons_list_ExpressionList(flwor,
					tom_empty_list_ExpressionList()))));
			((CompElemConstructor) docContent).setNsContext(new HashMap());
		}

		Expression inlinedFc = tom_make_CompDocConstructor(docContent);

		return inlinedFc;
	}

	private Expression normalizeUserDefFunctionCall(FunctionCall fc) throws XQueryException {
		return evalFunctionCall(fc);
	}

	/**
	 * Arguments are rewritten in place in the list of the original call. result is set to fc only
	 * to report that something changed.
	 */
	private Expression evalFunctionCall(FunctionCall fc) throws XQueryException {
		Expression result = null;
		ExpressionList args = fc.getArguments();
		boolean builtIn = (fc.getBuiltInFunction() != -1);
		FunctionDecl[] fd = fc.getFunctionDeclarations();
		assert (fd != null) && (fd.length > 0);
		Expression body = null;
		ExpressionList params = null;
		Expression resultType = null;
		boolean resultIsSequence = false;

		// With several declarations, the one whose arity matches the arguments is used.
		if (fd.length != 1) {
			for (int fdIx = 0; fdIx < fd.length; fdIx++) {
				if (fd[fdIx].getParameters().size() == args.size()) {
					params = fd[fdIx].getParameters();
					if (fd[fdIx].getResultType() != null) {
						resultType = fd[fdIx].getResultType().getItemType();
						resultIsSequence = (fd[fdIx].getResultType().getOccurrenceIndicator() == 101)
								|| (fd[fdIx].getResultType().getOccurrenceIndicator() == 102);
					}
					body = fd[fdIx].getBody();

					break;
				} else {
					if (params == null) {
						return null;
					}
				}
			}
		} else {
			params = fd[0].getParameters();

			if (fd[0].getResultType() != null) {
				resultType = fd[0].getResultType().getItemType();
				resultIsSequence = (fd[0].getResultType().getOccurrenceIndicator() == 101)
						|| (fd[0].getResultType().getOccurrenceIndicator() == 102);
			}
			body = fd[0].getBody();
		}

		if (args != null) {
			assert args.size() == params.size();
			ExpressionIterator paramIt = params.listIterator();
			int paramIx = 0;
			while (paramIt.hasNext()) {
				Param currParam = (Param) paramIt.next();
				boolean isSequence = ((currParam.getTypeDeclaration().getOccurrenceIndicator() == 101) || (currParam.getTypeDeclaration()
						.getOccurrenceIndicator() == 102));
				Expression itemType = currParam.getTypeDeclaration().getItemType();
				switch (fc.getBuiltInFunction()) {
				case 50080:
				case 50087:
				case 50117:
				case 50162:
				case 50163:
					// the first argument of these functions is converted to xs:double
					if (paramIx == 0)
						itemType = new AtomicType(new QName("xs", "double", "http://www.w3.org/2001/XMLSchema"));
					break;
				default:
					break;
				}
				Expression arg = args.get(paramIx);
				Expression removedOrderBy = null;
				if (builtIn) { // only remove orderby from builtin function arguments
					removedOrderBy = nvu.removeOrderBy(arg);
				}

				Expression convertedArg = convertFunctionCallExpr((removedOrderBy == null) ? arg : removedOrderBy, itemType, isSequence);
				if ((removedOrderBy != null) || (convertedArg != null)) {
					args.set(paramIx, (convertedArg != null) ? convertedArg : removedOrderBy);
					result = fc;
				}
				paramIx++;
			}
		}

		if (body != null) {
			Expression inlinedFc = inlineFunctionCall(fc);

			if (inlinedFc != null) {
				Expression convertedRetExpr = convertFunctionCallExpr(inlinedFc, resultType, resultIsSequence);
				result = (convertedRetExpr != null) ? convertedRetExpr : inlinedFc;

				// A single result is bound by a let variable typed with the declared result type,
				// so that type is applied to the inlined body.
				if (!resultIsSequence) {
					// bind the single result in a let clause typed with the declared result type
					String varName = vng.newVarName();
					VarDecl flwrVd = (VarDecl) tom_make_LetVar(tom_make_QName(null, varName, null), result);
					flwrVd.setTypeDeclaration((SequenceType) fd[0].getResultType().cloneExpression());
					Expression funcBodyFlwor = tom_make_FLWORExpr(tom_cons_list_ExpressionList(flwrVd, tom_empty_list_ExpressionList()), null, null, flwrVd.createVarName());

					result = funcBodyFlwor;
				}
			}
		}

		return result;
	}

	/**
	 * Converts only to atomic types other than xs:untypedAtomic and ellefen:sqlrow. It returns null
	 * when no conversion is made.
	 */
	private Expression convertFunctionCallExpr(Expression src, Expression trgtType, boolean isSequence) throws XQueryException {
		Expression convertedExpr = null;
		if ((trgtType != null) && (trgtType.getExpressionKind() == 3)) {
			AtomicType t = (AtomicType) trgtType;
			if (!((t.getName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) && (t.getName().getLocalPart().equals("untypedAtomic")))) {
				if (!((t.getName().getNamespaceURI().equals("http://www.datadirect.com/xquery")) && (t.getName().getLocalPart().equals("sqlrow")))) {
					convertedExpr = nvu.atomizeAllAndCastUntypedAtomic(src, (AtomicType) trgtType, isSequence, true);
				}
			}
		}

		return convertedExpr;
	}

}

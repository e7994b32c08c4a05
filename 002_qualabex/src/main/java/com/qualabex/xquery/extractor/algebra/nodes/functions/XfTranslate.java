/*
 * Algebra node for an fn:translate call under FN_TRANSLATE; the accept overloads hand it to the
 * SQL-generating visitor or to the algebra visitor.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * Algebra node for fn:translate. The expression constructor passes source, map and then trans;
 * the list constructor keeps the caller's argument order.
 */
public final class XfTranslate extends XFunction {

	/**
	 * Under fn:translate, each character of source found in map is replaced by the character at
	 * the same position in trans, or dropped when trans is shorter; e.g. translate("abc", "ab",
	 * "X") gives "Xc".
	 */
	public XfTranslate(Expression source, Expression map, Expression trans) {
		super(BuiltInFunctions.FN_TRANSLATE, source, map, trans);
	}

	public XfTranslate(List argList) {
		super(BuiltInFunctions.FN_TRANSLATE, argList);
	}

	public int getExpressionKind() {
		return 139;
	}

	public String getFunctionName() {
		return "fn:translate";
	}

	public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
		visitor.visit(sql, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

}

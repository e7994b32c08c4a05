/*
 * Algebra node for an fn:substring-after call, keeping the source string and the search string
 * through XFunction under FN_SUBSTRING_AFTER; the accept overloads pass this node to the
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

public final class XfSubstringAfter extends XFunction {

	/**
	 * Order matters: source comes first, then the string whose first occurrence marks where the
	 * result begins.
	 */
	public XfSubstringAfter(Expression source, Expression after) {
		super(BuiltInFunctions.FN_SUBSTRING_AFTER, source, after);
	}

	public XfSubstringAfter(List argList) {
		super(BuiltInFunctions.FN_SUBSTRING_AFTER, argList);
	}

	public int getExpressionKind() {
		return 130;
	}

	public String getFunctionName() {
		return "fn:substring-after";
	}

	public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
		visitor.visit(sql, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

}

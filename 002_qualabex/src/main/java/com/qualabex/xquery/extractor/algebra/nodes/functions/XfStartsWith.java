/*
 * Algebra node for an fn:starts-with call. XFunction stores the arguments under the FN_STARTS_WITH
 * built-in, and each accept overload hands this exact type to the SQL-generating visitor or to the
 * algebra visitor, so that visitor's starts-with overload is chosen.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfStartsWith extends XFunction {

	/**
	 * Arguments go in as source first, then prefix.
	 */
	public XfStartsWith(Expression source, Expression prefix) {
		super(BuiltInFunctions.FN_STARTS_WITH, source, prefix);
	}

	public XfStartsWith(List argList) {
		super(BuiltInFunctions.FN_STARTS_WITH, argList);
	}

	public int getExpressionKind() {
		return 108;
	}

	public String getFunctionName() {
		return "fn:starts-with";
	}

	public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
		visitor.visit(sql, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

}

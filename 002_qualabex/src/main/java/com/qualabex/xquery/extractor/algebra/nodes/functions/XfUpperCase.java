/*
 * Algebra node for a one-argument fn:upper-case call, stored through XFunction under
 * FN_UPPER_CASE; each accept overload passes this node to the SQL-generating visitor or to the
 * algebra visitor, so that visitor's upper-case handling runs.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfUpperCase extends XFunction {
	
	public XfUpperCase(Expression source) {
		super(BuiltInFunctions.FN_UPPER_CASE, source);
	}

	/**
	 * The list form keeps the caller's list as passed; no count check is made here.
	 */
	public XfUpperCase(List argList) {
		super(BuiltInFunctions.FN_UPPER_CASE, argList);
	}

	public int getExpressionKind() {
		return 122;
	}

	public String getFunctionName() {
		return "fn:upper-case";
	}

	public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
		visitor.visit(sql, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

}

/*
 * Algebra node for an fn:substring call, storing source, start and an optional length through
 * XFunction under FN_SUBSTRING; the accept overloads send this node to the SQL-generating visitor
 * or to the algebra visitor.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfSubString extends XFunction {

	/**
	 * The list form takes the arguments as given, with no count check here.
	 */
	public XfSubString(List arguments) {
		super(BuiltInFunctions.FN_SUBSTRING, arguments);
	}

	/**
	 * Two-argument form with no length, so fn:substring takes everything from start to the end of
	 * source.
	 */
	public XfSubString(Expression source, Expression start) {
		super(BuiltInFunctions.FN_SUBSTRING, source, start);
	}

	public XfSubString(Expression source, Expression start, Expression length) {
		super(BuiltInFunctions.FN_SUBSTRING, source, start, length);
	}

	public int getExpressionKind() {
		return 121;
	}

	public String getFunctionName() {
		return "fn:substring";
	}

	public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
		visitor.visit(sql, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

}

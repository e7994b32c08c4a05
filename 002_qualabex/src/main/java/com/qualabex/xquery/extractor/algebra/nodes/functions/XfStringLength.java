/*
 * Algebra node for a one-argument fn:string-length call, stored through XFunction under
 * FN_STRING_LENGTH; the accept overloads pass this node to the SQL-generating visitor or to the
 * algebra visitor.
 */
package com.qualabex.xquery.extractor.algebra.nodes.functions;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

public final class XfStringLength extends XFunction {

	public XfStringLength(List argList) {
		super(BuiltInFunctions.FN_STRING_LENGTH, argList);
		// Runs only with assertions enabled, and only after super has already taken the list; it
		// requires a non-null list holding exactly one argument.
		assert (argList != null && argList.size() == NR_OF_ARGUMENTS);
	}

    public XfStringLength(Expression arg) {
		super(BuiltInFunctions.FN_STRING_LENGTH, arg);
	}

	public int getExpressionKind() {
		return 117;
	}

	public String getFunctionName() {
		return "fn:string-length";
	}

	public void accept(SqlFragment sql, GenerateSqlVisitor visitor) throws XQueryException {
		visitor.visit(sql, this);
	}

	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

	private static final int NR_OF_ARGUMENTS = 1;

}

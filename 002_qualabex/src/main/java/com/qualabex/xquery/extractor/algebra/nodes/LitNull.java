package com.qualabex.xquery.extractor.algebra.nodes;

import com.qualabex.xquery.extractor.algebra.AlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.GenerateSqlVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.util.XQueryException;

/**
 * An Expression type "LitNull" used for representing a Null
 * value in SQL.
 */
public final class LitNull extends Literal {


	/**
	 * Interface method
	 * @return int the node's expression kind
	 */
	public int getExpressionKind() {
		// Kind code 23 identifies the SQL null literal; it holds no value, so only its kind and
		// the visitors tell it apart.
		return 23;
	}

	/**
	 * Interface method
	 * @param sql SQLFragment object passed in that is populated with
	 *            the sql represenation of this tree
	 * @param visitor the GenerateSqlVisitor that visits passed object.
	 */
	public void accept(SqlFragment sql, GenerateSqlVisitor visitor)
			throws XQueryException {
		visitor.visit(sql, this);
	}

	/**
	 * @see Expression#accept(AlgebraVisitor)
	 */
	public void accept(AlgebraVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

}

/*
 * Holds an expression plus up to two types, three names and an argument number describing a typing
 * error; clone returns a shallow field copy.
 */
package com.qualabex.xquery.typing;

import com.qualabex.xquery.expr.Expression;

class ErrorContext implements Cloneable {
	public Expression expr_;
	public Object     type1_;
	public Object     type2_;
	public String     name1_;
	public String     name2_;
	public String     name3_;
	public int        argNr_;

	@Override
	public Object clone() {
		try {
			return (ErrorContext) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException("Internal Error please contact Acme Help Desk.", ex);
		}
	}

}

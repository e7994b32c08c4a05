/*
 * Groups an expression, an extractor prepared statement and a Qdb into one holder whose public
 * fields can be reassigned; the constructor only stores the three references.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.extractor.ExtractorPreparedStatement;
import com.qualabex.xquery.extractor.normalize.Qdb;

/**
 * Helper class to manage query-memoization.
 */
class QMemInfo {
	public Expression qmem;
	public ExtractorPreparedStatement stmt;
	public Qdb qdb;
	
	public QMemInfo(Expression qmem, 
					ExtractorPreparedStatement stmt, 
					Qdb qdb) {
		this.qmem= qmem;
		this.stmt= stmt;
		this.qdb= qdb;
	}
}

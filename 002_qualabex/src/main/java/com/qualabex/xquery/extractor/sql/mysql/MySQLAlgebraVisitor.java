/*
 * Adjusts the generic algebra pass for MySQL. Change operators of type 1 are first rewritten so
 * that no sub-select sits in a VALUES clause. Merges get casts on character and null columns, and
 * sorts get extra null-sort columns, each added after the generic visit.
 */
package com.qualabex.xquery.extractor.sql.mysql;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.util.XQueryException;

public class MySQLAlgebraVisitor extends GenericAlgebraVisitor {
	// ===================================================
	// Constructors
	// ===================================================
	public MySQLAlgebraVisitor(ExtractorSession session) {
		super(session);
	}
	
	// ===================================================
	// Overridable processing methods
	// ===================================================
	@Override
	public void visit(UnOpChange unOp) throws XQueryException {
		if (unOp.getType() == 1) { 
			// MySQL does not permit sub-selects in Values clauses
			upOpChangeNoSubselectInValues(unOp);
		}
		super.visit(unOp);
	}
	
	@Override
	public void visit(BinOpMerge merge) throws XQueryException {
		// The generic visit runs first, so the cast helpers work on the merge as the generic pass
		// left it; character casts are added before null casts.
		super.visit(merge);
		addCastsForCharColumns(merge);
		addCastsForNullColumns(merge);
	}
	
	@Override
	public void visit(UnOpSort unOpSort) throws XQueryException {
		super.visit(unOpSort);
		addNullSortColumnsToUnOpSort(unOpSort);
	}
}

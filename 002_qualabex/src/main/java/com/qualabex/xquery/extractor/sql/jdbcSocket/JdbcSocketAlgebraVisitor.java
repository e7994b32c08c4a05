package com.qualabex.xquery.extractor.sql.jdbcSocket;

import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.util.XQueryException;

/**
 * This operator tree visitor is specific for databases accessed via JDBC socket.
 */

public class JdbcSocketAlgebraVisitor extends GenericAlgebraVisitor {

	/** Constructor. */
	public JdbcSocketAlgebraVisitor(ExtractorSession session) {
		super(session);
	}


	/** add Cast for char types if necessary */
	public void visit(BinOpMerge arg) throws XQueryException {
		// The generic rewrite runs first. Casts are then added to the merged result only when
		// profile flag 1051 or 1052 is set.
		super.visit(arg);
		if ( _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION) ||
				 _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION))
					addCastsForCharColumns(arg);
	}

	/** check trailing spaces of empty string literal */
	public void visit(RenameRelation arg) throws XQueryException {
		super.visit (arg);
		checkStringTrailingSpaces(arg);
	}


	/**
	 *	to add order-by-columns for null order and string length
	 */
	public void visit(UnOpSort sort) throws XQueryException {
		super.visit(sort);
		addNullSortColumnsToUnOpSort(sort);
		addStringLengthVarCharColsToUnOpSort(sort);
	}

	/*--------------------------------------------------------------------
	 * Helper methods
	 *--------------------------------------------------------------------*/

        protected boolean needCastForBinOpMergeItem(RenameItem item, int infoOfItem) throws XQueryException {
			// Only items with no original QName and bit 0x10 set in their info can need a cast.
			// Flag 1052 casts string literals, including ones reached through a projection. Flag
			// 1051 casts fixed-length character types.
			if ( item.getOriginalIdQName() == null &&
						 (infoOfItem & 0x10) == 0x10) {
							Expression realItem = item.getOperand();
							if(_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION)
								 && isLiteralStringOrSelectLiteral(realItem))
									return true;
							if(_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION)
								 && realItem.getJdbcType().isFixedCharacterLength())
									return true;
			}
			return false;
		}

	/**
	 * add Cast for char types if necessary
	 */
	public void visit(IfThenElse arg) throws XQueryException {
		super.visit(arg);
		if ( _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION) ||
				 _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION)) {
					addCastsForCharColumns(arg);
		}
	}

	private boolean isLiteralStringOrSelectLiteral(Expression expr) {
			// Kind 18 is handled as a LitGeneric, and its literal type must be 4. Kind 35 is a
			// projection, so the check recurses into the operand of its first item. Any other kind
			// is not counted as a literal.
			switch (expr.getExpressionKind()) {
			  case Expression.LIT_GENERIC: {
					return (((LitGeneric) expr).getLiteralType() == LitGeneric.STRING);
				}
				case Expression.UN_OP_PROJECT: {
					return isLiteralStringOrSelectLiteral(((UnOpProject) expr).getItem(0).getOperand());
				}
				default: return false;
			}
	}


	// Decide whether an IfThenElse branch must be cast to varchar
	// depending on the type of the expression it is unioned with
	protected boolean needCastToVarchartIfThenElse(Expression exprToCast, Expression unionedWithExpr)
	throws XQueryException {
			if (_session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_STRING_LITERAL_TO_VARCHAR_IN_UNION)
						 && isLiteralStringOrSelectLiteral(exprToCast) ) {
				return true;
			}
			JdbcType exprToCastType = exprToCast.getJdbcType();
			JdbcType unionedWithExprType  = unionedWithExpr.getJdbcType();
			boolean castFixedChar = _session.sqlProfile.getBoolean(SqlProfileConfig.OPTION_CAST_FIXED_CHAR_TO_VARCHAR_IN_UNION);
			// the character lengths can be described in bytes or in characters
			// just check for different lengths
			if ( castFixedChar &&
				// this expression has fixed length
				 exprToCastType.isFixedCharacterLength() &&
				 // the unionedWithExpr also fixed length
				 unionedWithExprType.isFixedCharacterLength() &&
				 // the expressions have different length
				 (exprToCastType.getPrecision() <= 0 ||
							exprToCastType.getPrecision() != unionedWithExprType.getPrecision()) ) {
				return true;
			}
			// Need to cast fixed char to varchar if the unionedWithExpr is varchar
			if ( castFixedChar &&
				 // this expression has fixed length
				 exprToCastType.isFixedCharacterLength() &&
				 // the unionedWithExpr has variable length
				 unionedWithExprType.isVariableCharacterLength()
				 ) {
				return true;
			}
			return false;
		}

}

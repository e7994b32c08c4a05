package com.qualabex.xquery.extractor.normalize;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

public class NormalizeVisitor extends TomBaseSubstitutionVisitor {
	private Expression.CloneContext cloneContext;

	/**
	 * Returns null for null input; otherwise clones each element, keeping order and size.
	 */
	ExpressionList cloneExpressionList(ExpressionList el) throws XQueryException {
		if (el != null) {
			ExpressionList cloneList = new DefaultExpressionList(el.size());
			for (int ix=0; ix < el.size(); ix++) {
				cloneList.add(cloneExpression(el.get(ix)));
			}
			return cloneList;
		} else
			return null;
	}

	/**
	 * Clones the expression using the shared clone context.
	 * @param e the expression to clone, may be null
	 * @return the clone, or null if e is null
	 * @throws XQueryException
	 */
	Expression cloneAndMakeUnique(Expression e) throws XQueryException {
		if (e != null) {
			Expression e2 = e.cloneExpression(cloneContext);
			return e2;
		} else
			return null;
	}



	class F2 extends XQType.UnaryFunctor {
		private XQType[] prev_;
		private boolean[] result_;

		public F2(XQType[] prev, boolean[] result) {
			prev_ = prev;
			result_ = result;
		}

		@Override
		public XQType f(XQType type) throws XQueryException {
			if (type.isSequence())
				return type.forEachInSequence(new F1(prev_, result_));
			assert !type.isUnion();
			assert !type.isSequence();
			if (type.isText())
				return type.forEachInSequence(new F1(prev_, result_));
			return null;
		}
	}

	/**
	 * F1 and F2 pass the same one-element arrays to each other, so prev_ and result_ persist
	 * across nested union and sequence walks.
	 */
	class F1 extends XQType.UnaryFunctor {
		private XQType[] prev_;
		private boolean[] result_;

		public F1(XQType[] prev, boolean[] result) {
			prev_ = prev;
			result_ = result;
		}

		@Override
		public XQType f(XQType type) throws XQueryException {
			if (type.isUnion())
				return type.forEachInUnion(new F2(prev_, result_));
			assert !type.isUnion();
			assert !type.isSequence();
			if (type.isText()) {
				if (type.getOccurrence() == 3 || type.getOccurrence() == 2 || (prev_[0] != null && prev_[0].isText())) {
					// The flag is set before throwing because the exception only ends the
					// traversal; callers learn the outcome from result_[0].
					result_[0] = true;
					// exit this traversal
					throw new XQueryException("break");
				}
				prev_[0] = type;
				prev_[0] = type;
			}
			// A non-nillable type also becomes the previous type, even if it is not text.
			if (!type.isNillable())
				prev_[0] = type;
			return null;
		}
	}

}

/*
 * Reports whether the main query contains updating operations. Only when the static context is
 * marked updating is the ":main:" algebra walked, by a pre-order visitor that raises a flag at any
 * update operator or updating function.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.XQueryException;

public class AlgebraIsXufUpdating
{

	public static boolean isXufUpdating(AlgebraPrepareContext algebraPrepareContext) throws XQueryException
	{
		assert(algebraPrepareContext != null);

		if(algebraPrepareContext.getStaticContext().isXufUpdating())
		{
			// The visitor asserts that this algebra is of the main type and has a root.
			Algebra algebra = algebraPrepareContext.getAlgebra(":main:");
			AlgebraIsXufUpdatingVisitor visitor = new AlgebraIsXufUpdatingVisitor();
			
			return(visitor.isXufUpdating(algebra));
		}
		else
		{
			return(false);
		}
	}



	private static class AlgebraIsXufUpdatingVisitor extends AlgebraPreOrderVisitor
	{

		private boolean isXufUpdating;
		
		public AlgebraIsXufUpdatingVisitor()
		{
			isXufUpdating = false;
		}


		private boolean isXufUpdating(Algebra algebra) throws XQueryException
		{
			assert(algebra != null);
			assert(algebra.getType() == Algebra.TYPE_MAIN);
			assert(algebra.getRoot() != null);
			assert(algebra.getAlgebraPrepareContext().getStaticContext().isXufUpdating());

			XOperator root = algebra.getRoot();

			root.accept(this);

			return(isXufUpdating);
		}


		/**
		 * Only the function's own updating flag counts; this override does not visit the
		 * function's children.
		 */
		public void visit(XFunction operator) throws XQueryException
		{
			if(operator.isUpdating())
			{
				isXufUpdating = true;
			}
		}


		/**
		 * The empty body skips the transform's subtree, so updates nested inside a transform are
		 * not counted.
		 */
		public void visit(XTransform operator) throws XQueryException
		{
		}


		public void visit(XUpdate operator) throws XQueryException
		{
			isXufUpdating = true;
		}

		
	}

}

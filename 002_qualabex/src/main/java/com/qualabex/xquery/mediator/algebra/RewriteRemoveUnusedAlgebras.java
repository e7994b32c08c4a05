/*
 * Prunes algebras from the prepare context that cannot be reached from the ":main:" algebra. A
 * nested pre-order visitor starts at ":main:" and walks each algebra's operator tree. It records
 * names reached through function calls and through prolog variable declarations that name a known
 * algebra, and it recurses into each such algebra once. The static rewrite then subtracts this
 * referenced set from all registered names, removes the remaining algebras, and logs them.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Remove unused algebra's.
 */
public class RewriteRemoveUnusedAlgebras
{
	private static final Logger logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;
	
	private RewriteRemoveUnusedAlgebras()
	{
		super();
	}
	
	public static void rewrite( AlgebraPrepareContext algebraPrepareContext ) throws XQueryException
	{
		assert algebraPrepareContext != null;

		Set referencedAlgebras;
		referencedAlgebras = RewriteRemoveUnusedAlgebrasVisitor.collectReferencesAlgebras( algebraPrepareContext );
		assert referencedAlgebras != null;

		Set unreferencedAlgebras;		
		unreferencedAlgebras = new HashSet();
		for ( Iterator iter = algebraPrepareContext.getAlgebras(); iter.hasNext(); )
		{
			unreferencedAlgebras.add( (String)iter.next() );
		}
		
		// The set difference leaves only dead algebras. For example, with algebras {":main:", "f",
		// "g"} and main calling only f, just "g" is removed.
		unreferencedAlgebras.removeAll( referencedAlgebras );
		for ( Iterator iter = unreferencedAlgebras.iterator(); iter.hasNext(); )
		{
			String name;
			
			name = (String)iter.next();
			algebraPrepareContext.removeAlgebra( name );
		}
		
		if ( logger.isLoggable() )
		{
			logger.log( "Removed unused algebra's: " + unreferencedAlgebras.toString() );
		}		
	}
	
	/**
	 * Collects the names of all algebras referenced, directly or indirectly, from the main algebra.
	 */
	private static class RewriteRemoveUnusedAlgebrasVisitor extends AlgebraPreOrderVisitor
	{
		private AlgebraPrepareContext algebraPrepareContext;
		private Set referencedAlgebras;
		private Set visitedAlgebras;
		
		public static Set collectReferencesAlgebras( AlgebraPrepareContext algebraPrepareContext ) throws XQueryException
		{
			assert algebraPrepareContext != null;
			
			RewriteRemoveUnusedAlgebrasVisitor visitor;
			visitor = new RewriteRemoveUnusedAlgebrasVisitor( algebraPrepareContext );
			// ":main:" is added by hand because the visit methods only record names of called or
			// declared algebras; without this line the entry algebra itself would be removed.
			visitor.referencedAlgebras.add( ":main:" );
			
			String main;
			main = ":main:";
			visitor.collectReferences( main );
			
			return visitor.referencedAlgebras;
		}

		private RewriteRemoveUnusedAlgebrasVisitor( AlgebraPrepareContext algebraPrepareContext )
		{
			super();
			assert algebraPrepareContext != null;
			this.algebraPrepareContext = algebraPrepareContext;
			this.referencedAlgebras = new HashSet(); 
			this.visitedAlgebras = new HashSet();
		}
		
		/**
		 * Collect referenced algebras recursively.
		 * 
		 * @param algebraName the name of the algebra to visit
		 * @exception XQueryException In case an error occurred, an exception is thrown.
		 */
		public void collectReferences( String algebraName ) throws XQueryException
		{
			assert algebraName != null;
			
			// Stops endless recursion when algebras reference each other, for example when f calls
			// g and g calls f.
			if ( visitedAlgebras.contains( algebraName ) )
			{
				return;
			}
			visitedAlgebras.add( algebraName );
			
			// Precondition: the name must be registered in the context, since its root is
			// dereferenced directly.
			algebraPrepareContext.getAlgebra( algebraName ).getRoot().accept( this );
		}
		
		@Override
		public void visit( XDeclare operator ) throws XQueryException
		{
			for ( Iterator iter = operator.getVariables().values().iterator(); iter.hasNext(); )
			{
				XDeclare.Var var;
				String algebraName;
				
				var = (XDeclare.Var)iter.next();
				algebraName = var.getTargetVariable();
				// A declared variable counts as a reference only if it is a prolog variable whose
				// target name is also a registered algebra.
				if ( var.isProlog() &&
					 algebraPrepareContext.getAlgebra( algebraName ) != null )
				{
					referencedAlgebras.add( algebraName );
					collectReferences( algebraName );
				}
			}
			super.visit( operator );
		}
		
		@Override
		public void visit( XFunction operator ) throws XQueryException
		{
			String algebraName;

			algebraName = operator.getName();
			referencedAlgebras.add( algebraName );
			// External functions are recorded as referenced but are not descended into.
			if ( ! operator.isExternal() )
			{
				collectReferences( algebraName );
			}
			// Continuing the pre-order walk into the children finds calls nested below this
			// function operator.
			super.visit( operator );
		}		
	}
}

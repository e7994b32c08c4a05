package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Calculate for every algebra all its variables that are marked for update.<br>
 * UC: This is done for a complete algebra prepare context.
 * <ul>
 * <li> Postconditions: every algebra involved in an update has set its own list of
 * variables that must be marked for update.</li>
 * </ul>
 *
 * @see AlgebraGetStatistics
 */
public class AlgebraCalculateAllVariablesXuf {
	/**
	 * Calculate for every algebra all its variables that are marked for update.
	 * <p>
	 * Preconditions:
	 * <ul>
	 * <li> algebraPrepareContext != null; </li>
	 * </ul>
	 * 
	 * @param algebraPrepareContext The complete algebra prepare context.
	 * @param setElleFenUpdate		<i>true</i>  Also mark all fn:doc and collection calls
	 *											 whose data may be changed by an update.
	 *							      	  		 <i>false</i> Only calculate the marked variables.
	 * @exception XQueryException on failure while visiting the algebras.
	 * 
	 * @see AlgebraSetElleFenUpdateVisitor
	 */
	public static void calculateAllVariablesXuf (AlgebraPrepareContext algebraPrepareContext,
												 boolean setElleFenUpdate)
	throws XQueryException {
		assert algebraPrepareContext != null;
		// ---------------------------------------------------------------------------------
		// STAGE 0: Calculate for every algebra with an update expression its marked
		// variables.
		//
		// Set of all algebras whose return variable must be marked for update as well.
		Set allAlgebraWithXufReturn = new HashSet();
		// Boolean which indicates if at least one algebra needs xpath update.
		// When this value is false do nothing.
		boolean isXUpdate = false;
		// Loop through all algebras.
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			// Only algebras containing update expressions seed the marking. If there are none,
			// stages 1 and 2 are skipped entirely.
			if (algebra.getNrOfUpdate() > 0) {
				isXUpdate = true;
				Set allAlgebraToAdd = getAllVariablesXuf(algebra);
				allAlgebraWithXufReturn.addAll(allAlgebraToAdd);
			}
		}
		// ---------------------------------------------------------------------------------
		// STAGE 1: Propagate the marks to all algebras that are reached through
		// return variables and function parameters.
		if (isXUpdate) {
			// Set of all function algebras with at least one marked parameter.
			Set allAlgebraWithXufParam = getAllAlgebraWithXufParams(algebraPrepareContext); 
			// Call recursively.
			if (!allAlgebraWithXufReturn.isEmpty() ||
				!allAlgebraWithXufParam.isEmpty()) {
				// Each call propagates one more level of marks across algebras. Marks only ever
				// grow, so the recursion ends once a pass marks nothing new and finds no further
				// algebras.
				calculateAllVariablesXuf (algebraPrepareContext,
								 		  allAlgebraWithXufReturn,
										  allAlgebraWithXufParam);
			}
			// ---------------------------------------------------------------------------------
			// STAGE 2: Mark all fn:doc and collection calls whose data
			// may be changed by an update.
			if (setElleFenUpdate) {
				// Stage 2 runs only after propagation, so documents and directories are collected
				// from the final set of marked variables.
				ArrayList sets = getAllDocDirToUpdate(algebraPrepareContext);
				// Index 0 holds document names and index 1 holds directory names.
				// getAllDocDirToUpdate builds the list in that order.
				Set allDocToUpdate = (Set) sets.get(0);
				Set allDirToUpdate = (Set) sets.get(1);
				setElleFenUpdate(algebraPrepareContext, 
							   allDocToUpdate, allDirToUpdate);
			}
		}
	}
	
	/**
	 * Calculate for every algebra all its variables that are marked for update.
	 * <p>
	 * Preconditions:
	 * <ul>
	 * <li> algebraPrepareContext != null; </li>
	 * <li> allAlgebraWithXufReturn != null; </li>
	 * <li> allAlgebraWithXufParam != null; </li>
	 * <li> (  !allAlgebraWithXufReturn.isEmpty() || 
	 * 			!allAlgebraWithXufParam.isEmpty()  ). </li>
	 * </ul>
	 * 
	 * @param algebraPrepareContext The complete algebra prepare context.
	 * @param allAlgebraWithXufReturn  Set of all algebras whose return variable 
	 * 								   must be marked for update.
	 * @param allAlgebraWithXufParam   Set of all function algebras with at least 
	 * 								   one marked parameter.
	 * @exception XQueryException on failure while visiting the algebras.
	 * 
	 */
	private static void calculateAllVariablesXuf (AlgebraPrepareContext algebraPrepareContext,										   												
										  		  Set allAlgebraWithXufReturn,
										  		  Set allAlgebraWithXufParam)
	throws XQueryException {
		assert algebraPrepareContext != null;
		assert allAlgebraWithXufReturn != null;
		assert allAlgebraWithXufParam != null;
		assert !allAlgebraWithXufReturn.isEmpty() || 
			   !allAlgebraWithXufParam.isEmpty();
		// Set of all algebras found in this pass whose return variable
		// must be marked for update.
		Set allNewAlgebraWithXufReturn = new HashSet();
		// Control variable which indicates if the algorithm is stable already.
		boolean isChanged = false;
		// Loop through all algebras.
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			// For these algebras the single return variable is marked, and the mark spreads inward
			// from there.
			if (allAlgebraWithXufReturn.contains(algebra)) {
				XOperator root = algebra.getRoot();
				// Return variable (there is only one).
				Set allDeclaredVariables = root.getAllDeclaredVariables();
				// The root must declare exactly one variable, the algebra's return variable.
				// Otherwise the iterator below would pick an arbitrary one.
				assert allDeclaredVariables.size() == 1;
				String variable = (String) allDeclaredVariables.iterator().next();
				// Check if the return var. of this algebra is marked!
				// If this is not the case, mark it.
				Set allVariablesXuf = algebra.getAllVariablesXuf();
				// Return variable is not marked yet,
				// so determine all marked variables of this algebra.
				if (allVariablesXuf == null || 
				   !allVariablesXuf.contains(variable)) {
					// The parameter set is passed along so that function calls inside this algebra
					// also pick up marks from marked parameters in the same visit.
					Set allAlgebraToAdd = getAllVariablesXuf(algebra, variable,  
															 allAlgebraWithXufParam);
					allNewAlgebraWithXufReturn.addAll(allAlgebraToAdd);
					// A newly marked return variable always forces another round.
					isChanged = true;
				}	
			}
			else
			if (!allAlgebraWithXufParam.isEmpty() &&
				algebra.getNrOfFunctionCalls() > 0) {
				// Check if the algebra has more variables marked, because of functions
				// with a marked parameter.
				Set allVariablesXufBefore = algebra.getAllVariablesXuf() == null ? null : new HashSet(algebra.getAllVariablesXuf());
				// A null variable means this pass only spreads marks coming from function
				// parameters. There is no return variable to seed it.
				Set allAlgebraToAdd = getAllVariablesXuf(algebra, null,
														 allAlgebraWithXufParam);
				allNewAlgebraWithXufReturn.addAll(allAlgebraToAdd);
				Set allVariablesXufAfter = algebra.getAllVariablesXuf();
				// Check isEqual.
				isChanged = isChanged ? isChanged : !isEqual(allVariablesXufBefore, 
														     allVariablesXufAfter);
			}
		}
		// If not all algebras are detected yet.
		// Recursively proceed in a similar way.
		if (isChanged) {
			// Remove the algebras that are already handled.
			allNewAlgebraWithXufReturn.removeAll(allAlgebraWithXufReturn);
			// Set of all function algebras with at least one marked parameter.
			Set allNewAlgebraWithXufParam = getAllAlgebraWithXufParams(algebraPrepareContext); 
			// Call recursively.
			if (!allNewAlgebraWithXufReturn.isEmpty() ||
				!allNewAlgebraWithXufParam.isEmpty()) {
				// This recursion continues the fixed point. Algebras already handled at this level
				// are removed from the return set, so a return variable is not marked twice. The
				// parameter set is recomputed from scratch because new marks may have reached more
				// function parameters.
				calculateAllVariablesXuf (algebraPrepareContext,
								 		  allNewAlgebraWithXufReturn,
										  allNewAlgebraWithXufParam);
			}
		}
	}

	/**
	 * Determine all function algebras of which at least one declared variable 
	 * is marked for update.
	 * 
	 * @param algebraPrepareContext The context which contains all algebras.
	 * @return The set of all function algebras with a marked declared variable.
	 */
	private static Set getAllAlgebraWithXufParams (AlgebraPrepareContext algebraPrepareContext) {
		assert algebraPrepareContext != null;
		Set allAlgebra = new HashSet();
		// Loop through all algebras.
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			// Function algebra.
			if (algebra.getType() == Algebra.TYPE_FUNCTION) {
				Set allVariablesXuf = algebra.getAllVariablesXuf();
				// No marked variables, skip.
				if (allVariablesXuf == null || 
					allVariablesXuf.isEmpty()) {
					continue;
				}				
				XOperator root = algebra.getRoot();
				// Function parameters are the variables declared by the XDeclare under the root.
				// An algebra without one never counts as having marked parameters.
				XDeclare xdeclare = XDeclare.findXDeclare(root);
				if (xdeclare != null &&
				   !SetUtility.intersectIsEmpty(allVariablesXuf,
												xdeclare.getAllDeclaredVariables())) {
					allAlgebra.add(algebra);
				}
			}	
		}
		return allAlgebra;
	}

	/**
	 * Calculate all variables of an algebra that are marked for update, 
	 * starting from its update expressions.
	 * <p>
	 * Precondition:
	 * <ul>
	 * <li> algebra != null;
	 * <li> algebra.getRoot() != null;
	 * <li> algebra.getAlgebraPrepareContext() != null; 
	 * </ul>
	 * <p> 
	 * This method uses <i> AlgebraGetAllVariablesXufVisitor</i>.
	 * 
	 * @param algebra The algebra context.
	 * @return The {@link Set} of {@link Algebra} whose return variable 
	 * 		   must be marked for update as well.
	 * @throws XQueryException on failure while visiting the algebra.
	 * 
	 * @see AlgebraGetAllVariablesXufVisitor
	 */
	private static Set getAllVariablesXuf(Algebra algebra) 
	throws XQueryException {
		AlgebraGetAllVariablesXufVisitor visitor =
			new AlgebraGetAllVariablesXufVisitor();
		// Make a complete list of all variables with xpath update.
		Set allAlgebraXufReturn = visitor.getAllVariablesXuf(algebra);
		return allAlgebraXufReturn;
	}
	
	/**
	 * Calculate all variables of an algebra that are marked for update, 
	 * starting from a marked variable and the marked function parameters.
	 * <p>
	 * Precondition:
	 * <ul>
	 * <li> algebra != null;
	 * <li> algebra.getRoot() != null;
	 * <li> algebra.getAlgebraPrepareContext() != null; 
	 * <li> allAlgebraWithXufParam != null;
	 * <li> variable != null || !allAlgebraWithXufParam.isEmpty();
	 * </ul>
	 * <p> 
	 * This method uses <i> AlgebraGetAllVariablesXufVisitor</i>.
	 * 
	 * @param algebra 	   The algebra context.
	 * @param variable 	   The return variable of the algebra that must be marked,
	 * 					   or null.
	 * @param allAlgebraWithXufParam The set of all function algebras 
	 * 		  						 with at least one marked parameter.
	 * 		  						 
	 * @return The {@link Set} of {@link Algebra} whose return variable 
	 * 		   must be marked for update as well.
	 * @throws XQueryException on failure while visiting the algebra.
	 * 
	 * @see AlgebraGetAllVariablesXufVisitor
	 */
	private static Set getAllVariablesXuf (Algebra algebra,
							   			   String variable,
							   			   Set allAlgebraWithXufParam)
	throws XQueryException {
		AlgebraGetAllVariablesXufVisitor visitor =
			new AlgebraGetAllVariablesXufVisitor();
		// Make a complete list of all variables with xpath update.
		Set allAlgebraXufReturn = visitor.getAllVariablesXuf(algebra,
															 variable,
															 allAlgebraWithXufParam);
		return allAlgebraXufReturn;
	}
	
	/**
	 * Calculate all documents and directories, given by a literal argument, 
	 * whose data are potentially changed by an update in this algebra.
	 * <p>
	 * Precondition:
	 * <ul>
	 * <li> algebra != null;
	 * <li> algebra.getAllVariablesXuf() != null;
	 * <li> !algebra.getAllVariablesXuf().isEmpty();
	 * </ul>
	 * 
	 * @param algebra The algebra context.
	 * @return A list of sets:
	 * 				<ol>
	 * 				<li> set of all documents that have changed data.
	 * 				<li> set of all directories that have changed data.
	 * 			    </ol>
	 * @throws XQueryException on failure while visiting the algebra.
	 * 		   			 
	 * @see AlgebraGetAllDocDirToUpdateVisitor
	 */
	private static ArrayList getAllDocDirToUpdate (Algebra algebra)
	throws XQueryException {
		// ------------------
		// Pre-condition.
		// ------------------
		assert algebra != null;
		assert algebra.getAllVariablesXuf() != null;
		assert !algebra.getAllVariablesXuf().isEmpty();
		AlgebraGetAllDocDirToUpdateVisitor visitor =
			new AlgebraGetAllDocDirToUpdateVisitor();
		ArrayList sets = visitor.getAllDocDirToUpdate(algebra);
		return sets;
	}
	
	/**
	 * Calculate all documents and directories, given by a literal argument, 
	 * whose data are potentially changed by an update in any algebra of the context.
	 * 
	 * @param algebraPrepareContext The algebra context.
	 * @return A list of sets:
	 * 				<ol>
	 * 				<li> set of all documents that have changed data.
	 * 				<li> set of all directories that have changed data.
	 * 			    </ol>
	 * @throws XQueryException on failure while visiting the algebras.
	 * 		   			 
	 * @see AlgebraGetAllDocDirToUpdateVisitor
	 */
	private static ArrayList getAllDocDirToUpdate (AlgebraPrepareContext algebraPrepareContext)
	throws XQueryException {
		// ------------------
		// Pre-condition.
		// ------------------
		assert algebraPrepareContext != null;
		// Set that contains all docs which are potentially changed.
		Set allDocToUpdate = new HashSet();
		// Set that contains all dir which are potentially changed.
		Set allDirToUpdate = new HashSet();
		// Collect the sets of every algebra with marked variables.
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			// Algebras with a null or empty set are skipped. That is the precondition of the
			// per-algebra overload.
			if (algebra.getAllVariablesXuf() != null &&
			    !algebra.getAllVariablesXuf().isEmpty()) {
				ArrayList nextSets = getAllDocDirToUpdate(algebra);
				// Merge the sets.
				Set nextAllDocToUpdate = (Set) nextSets.get(0);
				Set nextAllDirToUpdate = (Set) nextSets.get(1);
				allDocToUpdate.addAll(nextAllDocToUpdate);
				allDirToUpdate.addAll(nextAllDirToUpdate);
			}
		}
		ArrayList sets = new ArrayList(2);
		// The position matters: callers read documents at index 0 and directories at index 1.
		sets.add(0, allDocToUpdate);
		sets.add(1, allDirToUpdate);
		return sets;
	}

	/**
	 * Mark the fn:doc and collection calls of one algebra for update.
	 * <p>
	 * Precondition:
	 * <ul>
	 * <li> algebra != null; 
	 * </ul>
	 * <p>
	 * This method uses {@link AlgebraSetElleFenUpdateVisitor}.
	 *
	 * @param allDocToUpdate  Set that contains all docs which are potentially changed.
	 * @param allDirToUpdate  Set that contains all dir which are potentially changed.
	 * @return <i>true</i>  Some calls are marked for update.
	 *         <i>false</i> No call is marked for update.
	 * @exception XQueryException on failure while visiting the algebra.
	 * 
	 * @see AlgebraSetElleFenUpdateVisitor
	 */
	private static boolean setElleFenUpdate (Algebra algebra, 
							      		   Set allDocToUpdate, 
							      		   Set allDirToUpdate)
	throws XQueryException {
		// ------------------
		// Pre-condition.
		// ------------------
		assert algebra != null;
		AlgebraSetElleFenUpdateVisitor visitor =
			new AlgebraSetElleFenUpdateVisitor();
		boolean isChanged = visitor.setElleFenUpdate(algebra,
												   allDocToUpdate,
												   allDirToUpdate);
		return isChanged;
	}
	
	/**
	 * Mark the fn:doc and collection calls of all algebras of the context for update.
	 * <p>
	 * Precondition:
	 * <ul>
	 * <li> algebraPrepareContext != null; 
	 * <li> allDocToUpdate != null; 
	 * <li> allDirToUpdate != null; 
	 * </ul>
	 * <p>
	 * This method uses {@link AlgebraSetElleFenUpdateVisitor}.
	 *
	 * @param allDocToUpdate  Set that contains all docs which are potentially changed.
	 * @param allDirToUpdate  Set that contains all dir which are potentially changed.
	 * @return <i>true</i>  Some calls are marked for update.
	 *         <i>false</i> No call is marked for update.
	 * @exception XQueryException on failure while visiting the algebras.
	 * 
	 * @see AlgebraSetElleFenUpdateVisitor
	 */
	private static boolean setElleFenUpdate (AlgebraPrepareContext algebraPrepareContext, 
							      		   Set allDocToUpdate, 
							      		   Set allDirToUpdate)
	throws XQueryException {
		// ------------------
		// Pre-condition.
		// ------------------
		assert algebraPrepareContext != null;
		assert allDocToUpdate != null;
		assert allDirToUpdate != null;
		boolean isChanged = false;
		Iterator it = algebraPrepareContext.getAlgebras();
		while (it.hasNext()) {
			String name = (String) it.next();
			Algebra algebra = algebraPrepareContext.getAlgebra(name);
			// Every algebra is visited, even after a change has already been seen. The result only
			// records whether any call at all was marked.
			boolean nextIsChanged = setElleFenUpdate(algebra, allDocToUpdate, allDirToUpdate);
			// Set new boolean with changed data.
			isChanged = isChanged ? isChanged : nextIsChanged;
		}
		return isChanged;
	}

	/**
	 * Checks if two sets are equal, where two null sets are equal as well.
	 * 
	 * @param set1 The first set.
	 * @param set2 The second set.
	 * @return <i>true</i> if both are null or both contain the same entries.
	 */
	private static boolean isEqual (Set set1, Set set2) {
		// Two nulls are equal, but null and an empty set are not, so a fresh empty set counts as a
		// change.
		boolean isEqual = true;
		// Only one of them is null.
		if (set1 == null && 
			set2 != null) {
			isEqual = false;
		}
		else
		if (set1 != null &&
			set2 == null) {
			isEqual = false;
		}
		else
		if (set1 != null &&
			set2 != null &&
			!set1.equals(set2)) {
			isEqual = false;
		}
		return isEqual;
	}

	/**
	 * Internal class which collects the variables of an algebra that are marked for update. 
	 */
	private static class AlgebraGetAllVariablesXufVisitor 
	extends AlgebraPostOrderVisitor {
		private AlgebraPrepareContext algebraPrepareContext;
		private Algebra algebra;
		private Set allVariablesXuf;
		private Set allAlgebraWithXufReturn;
		private Set allAlgebraWithXufParam;
		private boolean isHandleUpdateNeeded;
		
		private Set getAllVariablesXuf (Algebra algebra)
		throws XQueryException {
			// ---------------
			// Pre-conditions
			// ---------------
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getAlgebraPrepareContext() != null;
			this.algebra = algebra;
			this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
			// Contains all variables (by name) 
			// that uses expressions which needs a xpath update.
			this.allVariablesXuf = new HashSet();
			// Set of all algebras whose return variable must be marked as well.
			this.allAlgebraWithXufReturn = new HashSet();
			// Update expressions are handled on this first pass only.
			this.isHandleUpdateNeeded = true;
			XOperator root = algebra.getRoot();
			root.accept(this);
			// The first pass replaces any set the algebra held. It runs once per algebra with
			// updates, in stage 0, before any merging pass.
			algebra.setAllVariablesXuf(allVariablesXuf);
			return allAlgebraWithXufReturn;
		}

		private Set getAllVariablesXuf (Algebra algebra,
				   		  				String variable,
				   		  				Set allAlgebraWithXufParam)
		throws XQueryException {
			// ---------------
			// Pre-conditions
			// ---------------
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getAlgebraPrepareContext() != null;
			assert allAlgebraWithXufParam != null;
			assert variable != null || 
				   !allAlgebraWithXufParam.isEmpty();
			this.algebra = algebra;
			this.algebraPrepareContext = algebra.getAlgebraPrepareContext();
			// Contains all variables (by name) 
			// that uses expressions which needs a xpath update.
			this.allVariablesXuf = new HashSet();
			// Start with the marked return variable, if any.
			if (variable != null) {
				allVariablesXuf.add(variable);
			}
			// Set of all algebras whose return variable must be marked as well.
			this.allAlgebraWithXufReturn = new HashSet();
			// Set of all function algebras with at least one marked parameter.
			this.allAlgebraWithXufParam = allAlgebraWithXufParam;
			// Update expressions were already handled on the first pass.
			this.isHandleUpdateNeeded = false;
			XOperator root = algebra.getRoot();
			root.accept(this);
			// Merge with the variables marked before.
			Set allCurrentVariablesXuf = algebra.getAllVariablesXuf();
			// The second pass merges into the set the algebra already holds, so marks from earlier
			// passes are kept. Only an algebra that had no set yet receives the new one as its
			// own.
			if (allCurrentVariablesXuf != null)  {
				allCurrentVariablesXuf.addAll(allVariablesXuf);
			}
			else {
				algebra.setAllVariablesXuf(allVariablesXuf);
			}
			return allAlgebraWithXufReturn;
		}
		
		/**
		 * Visit the declare-operator.
		 * <p>
		 * If a declared variable is marked for update and it is a prolog
		 * variable that is not external, then the algebra of that variable
		 * must be marked as well.
		 * 
		 * @param operator The specified operator (XDeclare).
		 */
		@Override
		public void visit(XDeclare operator)
		throws XQueryException {
			Iterator it = operator.getAllDeclaredVariables().iterator();
			while (it.hasNext()) {
				String variable = (String) it.next();
				if (allVariablesXuf.contains(variable)) {
					XDeclare.Var var = operator.getVariable(variable);
					// Skip external variables.
					if (!var.isExternal() && var.isProlog()) {
						// Prolog variables that are not external have their own algebra,
						// registered under the variable name.
						Algebra algebra = algebraPrepareContext.getAlgebra(variable);
						assert algebra != null;
						// Prolog variable declaration.
						assert algebra.getType() == Algebra.TYPE_VARIABLE;
						allAlgebraWithXufReturn.add(algebra);
					}
				}
			}
		}

		/**
		 * Visit the evaluate-operator.
		 * <p>
		 * If the target variable is marked, all external variables are marked.
		 *  
		 * @param operator The specified operator (XEvaluate).
		 */
		@Override
		public void visit(XEvaluate operator)
		throws XQueryException {
			// A marked evaluate target marks all of its external variables, because any of them
			// may supply the updated nodes.
			if (allVariablesXuf.contains(operator.getTargetVariable())) {
				Set allExternalVariables = operator.getAllExternalVariables();
				allVariablesXuf.addAll(allExternalVariables);
			}
		}

		/**
		 * Visit a function call.
		 * <p>
		 * If the target variable is marked, the algebra of the called function
		 * must be marked as well.
		 * If the called function has marked parameters, every argument that is
		 * a variable and belongs to a marked parameter is marked.
		 *  
		 * @param operator The specified operator (XFunction).
		 */
		@Override
		public void visit(XFunction operator)
		throws XQueryException {
			// Internal function call.
			if (!operator.isExternal() &&
				!operator.isPassThrough()) { 
				String name = operator.getName();
				// Find the algebra of the function in the algebra context.
				Algebra algebra  = algebraPrepareContext.getAlgebra(name);
				assert algebra != null;
				// The call's result is marked, so the return variable of the called function's
				// algebra must be marked in the next pass.
				if (allVariablesXuf.contains(operator.getTargetVariable())) {
					allAlgebraWithXufReturn.add(algebra);
				}		
				// Function with marked parameters.
				if (allAlgebraWithXufParam != null && 
					allAlgebraWithXufParam.contains(algebra)) {
					FunctionDecl functionDecl = operator.getFunctionDeclaration();
					ExpressionIterator it = functionDecl.getParameters().iterator();
					// The index counts parameters by position so that each one lines up with the
					// argument at the same position in the call.
					int index = 0;
					while (it.hasNext()) {
						Param param = (Param) it.next();
						// Parameters are matched to marked variables by local name only. The same
						// local-part rule is used in addVariable.
						String variable = param.getName().getName().getLocalPart();
						// Check if the corresponding parameter variable is marked
						// in the function algebra.
						if (algebra.getAllVariablesXuf().contains(variable)) {
							// If the argument is a variable.
							if (operator.isVariable(index)) {
								// Mark the argument variable itself.
								String arg = (String) operator.getArguments().get(index);
								allVariablesXuf.add(arg);
							}
						}
						// Next
						index++;
					}				
				}
			}
		}

		/**
		 * Visit the if-operator.
		 * <p>
		 * If the target variable is marked, the target variables of the 
		 * then and else child are marked.
		 * 
		 * @param operator The specified operator (XIf).
		 */
		@Override
		public void visit (XIf operator)
		throws XQueryException {
			XOperator child = null;
			if (allVariablesXuf.contains(operator.getTargetVariable())) {
				// Handle the then child.
				child = operator.getThenChild();
				// When a conditional's result is marked, both branches are marked, because either
				// one may supply the updated nodes.
				allVariablesXuf.add(AlgebraGetTargetVariable.getTargetVariable(child));								
				// Handle the else child.
				child = operator.getElseChild();
				allVariablesXuf.add(AlgebraGetTargetVariable.getTargetVariable(child));
			}
			// The marks are added before super.visit(operator), so whatever that call visits
			// already sees them.
			super.visit(operator);
		}

		/**
		 * Visit the let-operator.
		 * <p>
		 * If it is no copy and the target variable is marked, 
		 * the source variable is marked.
		 * 
		 * @param operator The specified operator (XLet).
		 */
		@Override
		public void visit(XLet operator)
		throws XQueryException {
			// A copying let binds a new copy, so updates through the target cannot reach the
			// source. The mark is therefore not passed back.
			if (!operator.isCopy() &&
				allVariablesXuf.contains(operator.getTargetVariable())) {
				allVariablesXuf.add(operator.getSourceVariable());
			}
			super.visit(operator);
		}

		/**
		 * Visit the rename-operator.
		 * <p>
		 * If the target variable is marked, the source variable is marked.
		 * 
		 * @param operator The specified operator (XRename).
		 */
		@Override
		public void visit(XRename operator)
		throws XQueryException {
			if (allVariablesXuf.contains(operator.getTargetVariable())) {
				allVariablesXuf.add(operator.getSourceVariable());
			}
			super.visit(operator);
		}

		/**
		 * Visit the sequence-operator.
		 * <p>
		 * If the target variable is marked, the target variables of all 
		 * children are marked.
		 * 
		 * @param operator The specified operator (XSequence).
		 */
		@Override
		public void visit(XSequence operator)
		throws XQueryException {
			
			// Every member of a marked sequence may supply updated nodes, so all children's
			// targets are marked.
			if (allVariablesXuf.contains(operator.getTargetVariable())) {
				Iterator it = operator.iterator();
				while (it.hasNext()) {
					XOperator child = (XOperator) it.next();
					allVariablesXuf.add(AlgebraGetTargetVariable.getTargetVariable(child));
				}
			}
			super.visit(operator);
		}

		/**
		 * Visit the source-operator.
		 * <p>
		 * If the expression is an external variable of node type and the
		 * target variable is marked, the external variable is marked.
		 * 
		 * @param operator The specified operator (XSource).
		 */
		@Override
		public void visit(XSource operator)
		throws XQueryException {
			Expression expression = operator.getExpression(); 
			if (ExprUtil.isExtVarNodeType(expression)) { 
				if (allVariablesXuf.contains(operator.getTargetVariable()) &&
					!operator.getAllExternalVariables().isEmpty()) {
					// An external variable of node type is the only external variable the source
					// refers to.
					assert operator.getAllExternalVariables().size() == 1;
					String variable = (String) operator.getAllExternalVariables().iterator().next();
					allVariablesXuf.add(variable);
				}
			}
		}
		
		/**
		 * Visit the ungroup-operator.
		 * <p>
		 * If the target variable is marked, the source variable is marked.
		 * 
		 * @param operator The specified operator (XUngroup).
		 */
		@Override
		public void visit (XUngroup operator)
		throws XQueryException {
			if (allVariablesXuf.contains(operator.getTargetVariable())) {
				allVariablesXuf.add(operator.getSourceVariable());
			}		
		}

		/**
		 * Visit the update-operator.
		 * <p>
		 * On the first pass the target variable of the insert, delete, 
		 * rename or replace expression is marked.
		 * 
		 * @param operator The specified operator (XUpdate).
		 */
		@Override
		public void visit (XUpdate operator)
		throws XQueryException {
			assert operator.getExpression() != null;
			// Update expressions seed marks only on the first pass.
			if (isHandleUpdateNeeded) {
				Expression expression = operator.getExpression();
				switch (expression.getExpressionKind()) {
					// insert
					case Expression.INSERT_EXPR : {
						handle ((InsertExpr) expression);
						break;
					}
					// delete
					case Expression.DELETE_EXPR : {
						handle ((DeleteExpr) expression);
						break;
					}
					// rename
					case Expression.RENAME_EXPR : {
						handle ((RenameExpr) expression);
						break;
					}
					// replace
					case Expression.REPLACE_EXPR : {
						handle ((ReplaceExpr) expression);
						break;
					}
					default : {
						// Only kinds 81 to 84 (insert, delete, rename, replace, as the case
						// comments state) are expected under an XUpdate.
						assert false;
					}
				}
			}
		}

		/**
		 * Visit the window-operator.
		 * <p>
		 * If the target variable is marked, the source variable is marked.
		 * 
		 * @param operator The specified operator (XWindow).
		 */
		@Override
		public void visit (XWindow operator)
		throws XQueryException {
			if (allVariablesXuf.contains(operator.getTargetVariable())) {
				allVariablesXuf.add(operator.getSourceVariable());
			}		
			super.visit(operator);
		}

		// The target expression of an update expression is a variable reference (kind 71).
		private void handle (DeleteExpr expression) {
			assert expression != null;
			Expression targetExpression = expression.getTargetExpression();
			assert targetExpression != null;
			// The target must be a variable reference (kind 71). With assertions disabled, any
			// other target makes the cast below throw ClassCastException.
			assert targetExpression.getExpressionKind() == Expression.VAR_NAME;
			VarName varName = (VarName) targetExpression;
			addVariable(varName);
		}
		
		private void handle (InsertExpr expression) {
			assert expression != null;
			Expression targetExpression = expression.getTargetExpression();
			assert targetExpression != null;
			assert targetExpression.getExpressionKind() == Expression.VAR_NAME;
			VarName varName = (VarName) targetExpression;
			addVariable(varName);
		}

		private void handle (ReplaceExpr expression) {
			assert expression != null;
			Expression targetExpression = expression.getTargetExpression();
			assert targetExpression != null;
			assert targetExpression.getExpressionKind() == Expression.VAR_NAME;
			VarName varName = (VarName) targetExpression;
			addVariable(varName);
		}

		private void handle (RenameExpr expression) {
			assert expression != null;
			Expression targetExpression = expression.getTargetExpression();
			assert targetExpression != null;
			assert targetExpression.getExpressionKind() == Expression.VAR_NAME;
			VarName varName = (VarName) targetExpression;
			addVariable(varName);
		}

		private void addVariable (VarName varName) {
			assert varName != null;
			// Only the local part of the QName is stored, so variables that differ only by
			// namespace share one mark.
			String variable = varName.getName().getLocalPart();
			allVariablesXuf.add(variable);
		}
	}
	
	/**
	 * Internal class which collects the documents and directories, given by a 
	 * literal argument, that are bound to a marked variable. 
	 */
	private static class AlgebraGetAllDocDirToUpdateVisitor
	extends AlgebraPreOrderVisitor {
		private Set allVariablesXuf;
		private Set allDocToUpdate;
		private Set allDirToUpdate;
		
		private ArrayList getAllDocDirToUpdate (Algebra algebra)
		throws XQueryException {
			// ---------------
			// Pre-conditions
			// ---------------
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert algebra.getAllVariablesXuf() != null;
			assert !algebra.getAllVariablesXuf().isEmpty();
			this.allDocToUpdate = new HashSet();
			this.allDirToUpdate = new HashSet();
			// The visitor reads the algebra's own marked set. Precondition: the set is non-empty.
			this.allVariablesXuf = algebra.getAllVariablesXuf();
			XOperator root = algebra.getRoot();
			root.accept(this);
			ArrayList sets = new ArrayList(2);
			sets.add(allDocToUpdate);
			sets.add(allDirToUpdate);
			return sets;
		}

		/**
		 * Visit the source-operator.
		 * <p>
		 * If the target variable is marked, the name of a document or 
		 * directory given by a literal argument is collected.
		 * 
		 * @param operator The specified operator (XSource).
		 */
		@Override
		public void visit(XSource operator)
		throws XQueryException {
			// ---------------
			// Pre-conditions
			// ---------------
			assert operator.getTargetVariable() != null;
			String targetVariable = operator.getTargetVariable();
			// Only sources bound to marked variables add names. Only fn:doc or collection calls
			// with a literal argument contribute, because only these have a fixed name.
			if (allVariablesXuf.contains(targetVariable)) {
				Expression expression = operator.getExpression(); 
				// Find all document expressions.
				if (ExprUtil.isFnDocWithLiteralArgument(expression)) {
					String docName = ExprGetDocName.getDocName(expression);
					assert docName != null;
					allDocToUpdate.add(docName);
				}
				else
				if (ExprUtil.isFileCollectionWithLiteralArgument(expression)) {
					String dirName = ExprGetDirName.getDirName(expression);
					assert dirName != null;
					allDirToUpdate.add(dirName);					
				}
			}
		}
	}

	
	/**
	 * Internal class which marks the first argument of an fn:doc or 
	 * collection call for update. 
	 * 
	 * @see AlgebraSetElleFenUpdateVisitor
	 */
	private static class ExprSetElleFenUpdateVisitor
	extends ExprAllVisitor {
		private boolean isChanged;
		
		private boolean setElleFenUpdate (Expression expression)
		throws XQueryException {
			assert expression != null;
			assert ExprUtil.isFnDoc(expression) ||
				   ExprUtil.isFileCollection(expression) || 
				   ExprUtil.isElleFenHttp(expression);
			// Reset so that each scan reports only its own change.
			isChanged = false;
			// Start the scan.
			expression.accept(this);
			return isChanged;
		}
		
		/**
		 * Replace the first argument of the function call by one that is 
		 * marked for update.
		 * 
		 * @param expression The function call.
		 */
		@Override
		public void visit(FunctionCall expression)
		throws XQueryException {				
			// Function call must be fn:doc (50106), a collection or an http call. 
			assert expression.getBuiltInFunction() == BuiltInFunctions.FN_DOC ||
				   ExprUtil.isFileCollection(expression) || ExprUtil.isElleFenHttp(expression);
			
			assert expression.getArguments().size() >= 1;
			
			// One visitor instance marks exactly one call. A second FunctionCall reached in the
			// same scan would trip this assertion.
			assert !isChanged;
			// If the argument is a variable reference.
			if (expression.getArguments().get(0).getExpressionKind() == Expression.VAR_NAME) {
				VarName argument = (VarName) expression.getArguments().get(0);
				FunctionCall functionCall = ExprUtil.createFunctionCallFnConcatWithElleFenUpdate(argument);
				expression.getArguments().set(0, functionCall);
			}
			else {
				// Literal argument.
				Literal literal = (Literal) expression.getArguments().get(0);
				String value = literal.getCharacters();
				Literal newLiteral = ExprUtil.createLiteralWithElleFenUpdate(value);
				expression.getArguments().set(0, newLiteral); 
			}
			isChanged = true;
		}
	}

	/**
	 * Internal class which marks the fn:doc and collection calls of an 
	 * algebra for update. 
	 */
	private static class AlgebraSetElleFenUpdateVisitor
	extends AlgebraPostOrderVisitor {
		private Set allVariablesXuf;
		private boolean isChanged;
		private int nrOfDocCallsByVar;
		private int nrOfDirCallsByVar;
		private Set allDocToUpdate;
		private Set allDirToUpdate;
		
		private boolean setElleFenUpdate (Algebra algebra,
									 	Set allDocToUpdate,
									 	Set allDirToUpdate)
		throws XQueryException {
			// ------------------
			// Pre-condition.
			// ------------------
			assert algebra != null;
			assert algebra.getRoot() != null;
			assert allDocToUpdate != null;
			assert allDirToUpdate != null;
			// Top node.
			XOperator root = algebra.getRoot();
			this.allVariablesXuf = algebra.getAllVariablesXuf();
			this.isChanged = false;
			this.allDocToUpdate = allDocToUpdate;
			this.allDirToUpdate = allDirToUpdate;
			int nrOfDocSources = algebra.getNrOfDocSources(); 
			// Without document sources both counts are zero, so the statistics pass is skipped.
			// The directory count is gated on document sources as well.
			this.nrOfDocCallsByVar = nrOfDocSources > 0 ? AlgebraGetStatistics.get(algebra, 1) : 0;
			this.nrOfDirCallsByVar = nrOfDocSources > 0 ? AlgebraGetStatistics.get(algebra, 2) : 0;
			// Start the scan.
			root.accept(this);
			return isChanged;
		}
		
		/**
		 * Mark an fn:doc or collection expression for update, if its target
		 * variable is marked, if such calls by variable are present, or if its
		 * literal argument names a document or directory that is updated.
		 * 
		 * @param operator The specified operator (XSource).
		 */
		@Override
		public void visit (XSource operator) 
		throws XQueryException {
			// ---------------
			// Pre-conditions
			// ---------------
			assert operator.getTargetVariable() != null;
			Expression expression = operator.getExpression();
			String targetVariable = operator.getTargetVariable();
			// The target variable is marked for update.
			if (allVariablesXuf != null &&
				allVariablesXuf.contains(targetVariable)) {
				// A source bound to a marked variable is marked, whatever its argument.
				if (ExprUtil.isFnDoc(expression) ||
					ExprUtil.isFileCollection(expression) || 
					ExprUtil.isElleFenHttp(expression)) {
					// isChanged only ever becomes true here. A later source that needs no mark
					// leaves it as it is.
					isChanged = setElleFenUpdate(expression);
					assert isChanged;
				}
			}
			else
			// Doc calls by variable are present.
			if (nrOfDocCallsByVar > 0 &&
				ExprUtil.isFnDoc(expression)) {
				// When any fn:doc call takes its argument from a variable, the affected document
				// cannot be known. Every fn:doc source in the algebra is therefore marked.
				isChanged = setElleFenUpdate(expression);
				assert isChanged;
			}
			else
			// Dir calls by variable are present.
			if (nrOfDirCallsByVar > 0 &&
				ExprUtil.isFileCollection(expression)) {
				// The same rule applies to collection calls with a variable argument.
				isChanged = setElleFenUpdate(expression);
				assert isChanged;
			}
			else
			if (ExprUtil.isFnDocWithLiteralArgument(expression)) {
				String docName = ExprGetDocName.getDocName(expression);
				// A literal fn:doc is marked only when the same document name is updated somewhere
				// in the context. Names are compared as plain strings.
				if (allDocToUpdate.contains(docName)) {
					isChanged = setElleFenUpdate(expression);
					assert isChanged;
				}
			} 
			else
			if (ExprUtil.isFileCollectionWithLiteralArgument(expression)) {
				String dirName = ExprGetDirName.getDirName(expression);
				if (allDirToUpdate.contains(dirName)) {
					isChanged = setElleFenUpdate(expression);
					assert isChanged;
				}
			}
		}
		
		private boolean setElleFenUpdate (Expression expression) 
		throws XQueryException {
			assert expression != null;
			ExprSetElleFenUpdateVisitor visitor = new ExprSetElleFenUpdateVisitor();
			return visitor.setElleFenUpdate(expression);
		}
	}
}

package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpOuterJoin;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.Relation;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.Table;
import com.qualabex.xquery.extractor.algebra.nodes.TableFunction;
import com.qualabex.xquery.extractor.algebra.nodes.TempTable;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryOperator;
import com.qualabex.xquery.extractor.algebra.nodes.XMLQueryTable;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * SimplifyOuterJoinVisitor: Walks through the expressions to find BinOpOuterJoin, then replaces the operand sub-trees 
 * used by BinOpOuterJoin with a RenameRelation, to hide the complexity of nesting FLWOR inside SQL query.
 */
public class SimplifyOuterJoinVisitor extends DefaultCompleteVisitor {

	// returns whether the operand needs simplification
	private boolean oprndNeedsSimplification(Expression oprnd) {

		// Operands of the two kinds below are used as they are; all other
		// operands are hidden behind a RenameRelation
		boolean bOprndTobeSimplyfied = true;
		// Kinds 13 and 33 are kept as they are, and any other kind is wrapped.
		switch (oprnd.getExpressionKind()) {
		case Expression.BIN_OP_OUTERJOIN:
		case Expression.RENAME_RELATION:
			bOprndTobeSimplyfied = false;
			break;
		default:
			break;
		}
		return bOprndTobeSimplyfied;
	}

	/**
	 * @see com.qualabex.xquery.extractor.algebra.DefaultCompleteVisitor#visit(com.qualabex.xquery.extractor.algebra.nodes.BinOpOuterJoin)
	 */
	@Override
	public void visit(BinOpOuterJoin arg) throws XQueryException {
		// The default visit runs first, on the operands as they were before replacement.
		super.visit(arg);
		BinOpOuterJoin binOpOuterJoin = arg;
		Expression lOprnd = binOpOuterJoin.getLeftOperand();
		boolean lOprndTobeSimplyfied = oprndNeedsSimplification(lOprnd);
		Expression rOprnd = binOpOuterJoin.getRightOperand();
		boolean rOprndTobeSimplyfied = oprndNeedsSimplification(rOprnd);

		if (lOprndTobeSimplyfied || rOprndTobeSimplyfied) {
			// Create nested outer join columns
			Map replaceMap = new HashMap();
			RenameRelation renameRelation = null;

			if (lOprndTobeSimplyfied) {
				// AnalyzePredicateVisitor._useNew picks the builder. Both fill replaceMap with the
				// old attribute mapped to an attribute of the new RenameRelation.
				renameRelation = 
					(AnalyzePredicateVisitor._useNew) ? 
							createRenameRelationProject(lOprnd,replaceMap) :
							createRenameRelationProject2(lOprnd,replaceMap);
				binOpOuterJoin.replaceChild(lOprnd, renameRelation);
			}

			if (rOprndTobeSimplyfied) {
				Map rReplaceMap = new HashMap();
				renameRelation = 
					(AnalyzePredicateVisitor._useNew) ? 
							createRenameRelationProject(rOprnd,rReplaceMap) :
							createRenameRelationProject2(rOprnd,rReplaceMap);
				replaceMap.putAll(rReplaceMap);
				binOpOuterJoin.replaceChild(rOprnd, renameRelation);
			}

			// Replace logical columns with new columns created
			TopDownReplacer topDownR = new TopDownReplacer(replaceMap);
			BottomUpTractor tractor = new BottomUpTractor(topDownR);

			// A wrapped left side leaves the right side referring to its old columns, so that side
			// is rewritten, and the same holds the other way round. The tractor then rewrites the
			// join itself.
			if (lOprndTobeSimplyfied) {
				rOprnd.accept(topDownR);
			}
			if (rOprndTobeSimplyfied) {
				lOprnd.accept(topDownR);
			}
			arg.accept(tractor);
		}
	}
	// Created new RenameRelation for Relation, and replaceMap which contains
	// key/value population AttributeExpression (relation) -> newAttributeExpression (renameRelation)
	private RenameRelation createRenameRelationProject(Expression relation,
			Map replaceMap) throws XQueryException {
		
		// Find the Restriction items
		List restrictItems = new ArrayList();
		// relation must be a Relation, or the cast throws.
		Set providedTables = ((Relation) relation).visibleTableInstances();
		relation.accept(new FindRestrictItems(providedTables, restrictItems));
		
		// Now find all the attributes exposed aka:AttributeExpressions, then
		// buildup the replaceMap
		FindAttributeExpressions findReferencedAttrs = new FindAttributeExpressions(
				providedTables, replaceMap);
		relation.accept(new BottomUpTractor(findReferencedAttrs));

		GenerationContext generationContext = Expression.GetMapper(
				relation.getRoot()).getGenerationContext();

		// Find the restriction, and added it into relation if exists
		if (!restrictItems.isEmpty()) {
			// The restrictions found are pushed into the operand before it is wrapped. A kind 16
			// node takes them as a Join and kind 37 as an UnOpRestrict, and any other kind gets a
			// new UnOpRestrict on top.
			switch (relation.getExpressionKind()) {
			case Expression.JOIN:
				((Join) relation).addPredicateList(restrictItems);
				break;
			case Expression.UN_OP_RESTRICT:
				((UnOpRestrict) relation).addPredicateList(restrictItems);
				break;
			default:
				relation = new UnOpRestrict(relation, restrictItems);
			}
		}
		// Add project
		UnOpProject project = new UnOpProject(relation, generationContext);
		// Add renameRelation
		RenameRelation retVal = new RenameRelation(project, generationContext
				.getRelationName());
		
		// finally create replaceMap KEY/VALUE. KEY is AttributeExpression (relation) 
		// VALUE is AttributeExpression(renameRelation)
		Set attributeList = replaceMap.keySet();
		// With no referenced attributes the project still gets one literal column, so it is never
		// empty.
		if (attributeList.isEmpty()) {
			project.addItemForceRename(new LitGeneric(1));
		} else {
			// put only replaces values of keys already present, which is not a structural change,
			// so iterating keySet stays valid.
			for (Iterator iter = attributeList.iterator(); iter.hasNext();) {
				AttributeExpression attrExpr = (AttributeExpression) iter.next();

				Expression newExpr = project.addItemForceRename(attrExpr);

				replaceMap.put(attrExpr, new AttributeExpression(retVal,
						newExpr));
			}
		}
		return retVal;
	}

	// Created new RenameRelation for Relation, add all the visible attributes 
	// to the project, and put InputExpr -> outputExpr into replaceMap.
	private RenameRelation createRenameRelationProject2(Expression relation,
			Map replaceMap) throws XQueryException {
		GenerationContext generationContext = Expression.GetMapper(
				relation.getRoot()).getGenerationContext();

		// Add project
		UnOpProject project = new UnOpProject(relation, generationContext);
		// Add renameRelation
		RenameRelation retVal = new RenameRelation(project, generationContext
				.getRelationName());
	
		// Now add all the visible attributes (AttributeExpression) to project
		List attributeList = AlgebraTools.CreateList();
		VisibleAttributesVisitor visibleAttrVisitor = new VisibleAttributesVisitor(attributeList); 
		relation.accept(visibleAttrVisitor);
		
		
		if (attributeList.isEmpty()) {
			// Only a kind 14 operand is expected to expose no attributes.
			assert(relation.getExpressionKind() == Expression.DUMMY_TABLE);
			project.addItemForceRename(new LitGeneric(1));
		} else {
			int maxI = attributeList.size();
			for (int i=0; i < maxI; i++) {
				AttributeExpression attrExpr = (AttributeExpression) attributeList.get(i);
				Expression newExpr = project.addItemForceRename(attrExpr);
				replaceMap.put(attrExpr, new AttributeExpression(retVal,newExpr));
			}
		}
		return retVal;	
	}
	
	/**
	 * Visitor class to find all explicit attribute expression. 
	 */
	class VisibleAttributesVisitor extends DefaultSimpleVisitor {
		
		/**
		 * Collects as AttributeExpressions the columns each visited node exposes, qualified by the
		 * enclosing RenameRelation when inside one.
		 */
		private List _attributeList = null;
		private RenameRelation _curTI = null;

		public VisibleAttributesVisitor(List list) {
			_attributeList = list;
		}
		
		/**
		 * Visit method for TempTable.
		 * 
		 * @param arg
		 *            TempTable.
		 */
		@Override
		public void visit(TempTable arg) {
			addAttributeExpressions(arg.getAllAttributes());
		}

		@Override
		public void visit(BinOpMerge arg) throws XQueryException {
			// Only the first project's items are taken as the merge's columns.
			arg.getFirstUnOpProject().accept(this);
		}
		/**
		 * Visit method for UnOpProject.
		 * 
		 * @param arg
		 *            UnOpProject.
		 */
		@Override
		public void visit(UnOpProject arg) {
			List itemList = arg.getItemList();
			addAttributeExpressions(itemList);
		}

		/**
		 * Visit method for TableFunction.
		 * 
		 * @param arg
		 *            TableFunction.
		 */
		@Override
		public void visit(TableFunction arg) throws XQueryException {
			// A set is used so keys also listed among the attributes are added once.
			Set attributeSet = new HashSet();
			attributeSet.addAll(arg.getAllAttributes());
			if (null != arg.getKeys()) {
				attributeSet.addAll(arg.getKeys());
			}
			addAttributeExpressions(attributeSet);
		}
		
		/**
		 * Visit method for XMLQueryTable.
		 * 
		 * @param arg
		 *            XMLQueryTable.
		 */
		@Override
		public void visit(XMLQueryTable arg) throws XQueryException {
			Set attributeSet = new HashSet();
			attributeSet.addAll(arg.getAllAttributes());
			addAttributeExpressions(attributeSet);
		}

		/**
		 * Visit method for Table.
		 * 
		 * @param arg
		 *            Table.
		 */
		@Override
		public void visit(Table arg) throws XQueryException {
			Set attributeSet = new HashSet();
			attributeSet.addAll(arg.getAllAttributes());
			if (null != arg.getKeys()) {
				attributeSet.addAll(arg.getKeys());
			}
			addAttributeExpressions(attributeSet);
		}

		/**
		 * Visit method for RenameRelation.
		 * 
		 * @param arg
		 *            RenameRelation.
		 */
		@Override
		public void visit(RenameRelation arg) throws XQueryException {
			// Attributes found under this node are qualified with it. Afterwards the field is
			// reset to null, not to an outer RenameRelation.
			_curTI = arg;
			super.visit((UnaryOperator) arg);
			_curTI = null;
		}

		private void addAttributeExpressions(Collection attributeSet) {
			if (attributeSet != null) {
				Iterator iter = attributeSet.iterator();
				while (iter.hasNext()) {
					Expression attribute = (Expression) iter.next();
					_attributeList.add(new AttributeExpression(_curTI, attribute));
				}
			}
		}
	}
}

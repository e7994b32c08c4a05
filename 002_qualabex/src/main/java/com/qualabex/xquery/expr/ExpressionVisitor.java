/*
 * Declares one visit overload per kind of XQuery parse-tree node, so an algorithm over the tree
 * can be written as a single class that implements them all. Nodes call back through accept with
 * visitor.visit(this), as FLWORExpr, FilterExpr and FunctionDecl do. The compiler picks the
 * overload from the static type of this, so dispatch depends on both the visitor and the node
 * class. Every concrete implementer must supply each overload, so adding a node kind here means
 * updating all of them. Any visit may throw XQueryException to abort the algorithm.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * The Visitor in the tree based visitor pattern.  The visitor pattern essentially implements an algorithm for expressions by
 * introducing a seperate base for the algorithm (the class implementing the interface) that is different from the base
 * for the algorithm.  This allows us to let the class that is part of the XQuery parse tree contain the information within
 * but have a convenient place to put the methods that are used to perform analysis on these trees (analysis performed by
 * class implementing this visitor interface).
 */
public interface ExpressionVisitor
{
   /**
	 * Visit for Expr expressions (terminals)
	 * @param expr The Expr that is to be visited by the visitor 
	 * @throws XQueryException if it cannot complete the algorithm with the given information
	 */
   public void visit(Expr expr)
      throws XQueryException;

   /**
    * The accept methods shown only call visit(this) and never descend, so any traversal of a
    * node's children has to happen inside these visit implementations.
    */
   public void visit(OrExpr expression)
      throws XQueryException;

   public void visit(AndExpr expression)
      throws XQueryException;

   public void visit(InstanceofExpr expression)
      throws XQueryException;

   /**
    * Type descriptions such as SequenceType and SingleType have their own overloads, so a visitor
    * reaches them as ordinary nodes.
    */
   public void visit(SequenceType expression)
      throws XQueryException;

   public void visit(TreatExpr expression)
      throws XQueryException;

   public void visit(CastableExpr expression)
      throws XQueryException;

   public void visit(SingleType expression)
      throws XQueryException;

   public void visit(CastExpr expression)
      throws XQueryException;

   public void visit(ComparisonExpr expression)
      throws XQueryException;

   public void visit(RangeExpr expression)
      throws XQueryException;

   public void visit(AdditiveExpr expression)
      throws XQueryException;

   public void visit(MultiplicativeExpr expression)
      throws XQueryException;

   public void visit(UnaryExpr expression)
      throws XQueryException;

   public void visit(UnionExpr expression)
      throws XQueryException;

   public void visit(IntersectExceptExpr expression)
      throws XQueryException;

   public void visit(ValidateExpr expression)
      throws XQueryException;

   public void visit(SchemaAttributeTest expression)
      throws XQueryException;

   public void visit(SchemaElementTest expression)
      throws XQueryException;

   public void visit(PathExpr expression)
      throws XQueryException;

   public void visit(AxisStep expression)
      throws XQueryException;

   /**
    * FilterExpr keeps its predicates in its inherited expression list, so a visitor reaches them
    * through that list rather than through a separate property.
    */
   public void visit(FilterExpr expression)
      throws XQueryException;

   public void visit(Literal expression)
      throws XQueryException;

   public void visit(FunctionCall expression)
      throws XQueryException;

   public void visit(ContextItemExpr expression)
      throws XQueryException;

   public void visit(VarName expression)
      throws XQueryException;

   public void visit(IfExpr expression)
      throws XQueryException;

   public void visit(CaseClause expression)
      throws XQueryException;

   public void visit(TypeswitchExpr expression)
      throws XQueryException;

   public void visit(OrderSpec expression)
      throws XQueryException;

   public void visit(OrderByClause expression)
      throws XQueryException;

   /**
    * Besides normal traversal, cloning a FLWORExpr calls this overload on the unique-variable-name
    * visitors twice: first with a null argument, cast to select this overload, before cloning
    * begins, then with the finished clone. Implementations used there must therefore accept null.
    */
   public void visit(FLWORExpr expression)
      throws XQueryException;

   public void visit(QuantifiedExpr expression)
      throws XQueryException;

   public void visit(Attribute expression)
      throws XQueryException;

   public void visit(AttributeValue expression)
      throws XQueryException;

   public void visit(AttrCharContent expression)
      throws XQueryException;

   public void visit(DirCommentConstructor expression)
      throws XQueryException;

   public void visit(DirPIConstructor expression)
      throws XQueryException;

   /**
    * Computed constructors get one overload for each kind of node they build.
    */
   public void visit(CompDocConstructor expression)
      throws XQueryException;

   public void visit(CompElemConstructor expression)
      throws XQueryException;

   public void visit(CompAttrConstructor expression)
      throws XQueryException;

   public void visit(CompTextConstructor expression)
      throws XQueryException;

   public void visit(CompPIConstructor expression)
      throws XQueryException;

   public void visit(CompCommentConstructor expression)
      throws XQueryException;

   public void visit(QName expression)
      throws XQueryException;

   public void visit(CompNCName expression)
      throws XQueryException;

   public void visit(DirElemConstructor expression)
      throws XQueryException;

   public void visit(ElementCharContent expression)
      throws XQueryException;

   /**
    * Prolog and the declarations it contains, from the version and namespace settings through the
    * imports, each have their own overload.
    */
   public void visit(Prolog expression)
      throws XQueryException;

   public void visit(VersionDecl expression)
      throws XQueryException;

   public void visit(NamespaceDecl expression)
      throws XQueryException;

   public void visit(BoundarySpaceDecl expression)
      throws XQueryException;

   public void visit(DefaultNamespaceDecl expression)
      throws XQueryException;

   public void visit(DefaultCollationDecl expression)
      throws XQueryException;

   public void visit(BaseURIDecl expression)
      throws XQueryException;

   public void visit(SchemaImport expression)
      throws XQueryException;

   public void visit(ModuleImport expression)
      throws XQueryException;

   public void visit(VarDecl expression)
      throws XQueryException;

   /**
    * FunctionDecl cloning follows the same protocol as FLWORExpr, with a null FunctionDecl before
    * cloning and the clone after it. An external declaration may arrive with a null body.
    */
   public void visit(FunctionDecl expression)
      throws XQueryException;

   /**
    * A FunctionDecl keeps its parameters in its inherited expression list, so each Param is
    * reached as an element of that list.
    */
   public void visit(Param expression)
      throws XQueryException;

   public void visit(ModuleDecl expression)
      throws XQueryException;

   public void visit(MainModule expression)
      throws XQueryException;

   public void visit(LibraryModule expression)
      throws XQueryException;

   public void visit(AttributeTest expression)
      throws XQueryException;

   public void visit(ElementTest expression)
      throws XQueryException;

   public void visit(AtomicType expression)
      throws XQueryException;

   public void visit(AnyItemType expression)
      throws XQueryException;

   public void visit(DocumentTest expression)
      throws XQueryException;

   public void visit(PITest expression)
      throws XQueryException;

   public void visit(CommentTest expression)
      throws XQueryException;

   public void visit(TextTest expression)
      throws XQueryException;

   public void visit(AnyKindTest expression)
      throws XQueryException;

   public void visit(NameTest expression)
      throws XQueryException;

   /**
    * Expression lists, including range views of other lists, are visited as nodes of their own.
    */
   public void visit(ExpressionList expression)
      throws XQueryException;

   public void visit(Pragma expression)
      throws XQueryException;

   public void visit(ConstructionDecl expression)
      throws XQueryException;

   public void visit(EmptyOrderDecl expression)
      throws XQueryException;

   public void visit(CopyNamespacesDecl expression)
      throws XQueryException;

   public void visit(OptionDecl expression)
      throws XQueryException;

   public void visit(OrderingModeDecl expression)
      throws XQueryException;

   /* Update */
   public void visit(RevalidationDecl revalidationDecl) 
			throws XQueryException;

   /**
    * Update nodes, RevalidationDecl included; an implementer that ignores updates still has to
    * provide these overloads.
    */
   public void visit(InsertExpr insertExpr) 
            throws XQueryException;

   public void visit(DeleteExpr deleteExpr) 
            throws XQueryException;
    
   public void visit(RenameExpr renameExpr) 
            throws XQueryException;
   
   public void visit(ReplaceExpr replaceExpr) 
            throws XQueryException;

   public void visit(TransformExpr transformExpr) 
            throws XQueryException;

   /**
    * Window clauses have an overload separate from visit(FLWORExpr).
    */
   public void visit(WindowClause windowClause)
            throws XQueryException;
}

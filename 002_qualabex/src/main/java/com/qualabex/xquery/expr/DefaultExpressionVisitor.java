/*
 * Gives a visitor in which every visit overload does nothing and returns normally, so a subclass
 * overrides only the node kinds it needs. For the node classes shown, accept calls
 * visitor.visit(this), and Java picks the overload from the exact class declaring accept, so each
 * node reaches only its own method. No method here descends into child nodes; a subclass that
 * wants a whole tree walk must call accept on the children itself.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.XQueryException;

/**
 * <p>A ExpressionVisitor class with empty visit methods. 
 *    Subclasses override only the visit methods they need.</p>
 */
public class DefaultExpressionVisitor 
		implements ExpressionVisitor
{
    
	/**
	 * Expr's accept lands here. DeleteExpr, ElementTest and the other classes shown dispatch to
	 * their own overloads, so overriding this method does not catch every node.
	 */
	public void visit(Expr expression) throws XQueryException 
	{
	}

    
	public void visit(OrExpr expression) throws XQueryException 
	{
	}

    
	public void visit(AndExpr expression) throws XQueryException 
	{
	}

    
	public void visit(InstanceofExpr expression) throws XQueryException 
	{
	}

    
	public void visit(SequenceType expression) throws XQueryException 
	{
	}

    
	public void visit(TreatExpr expression) throws XQueryException 
	{
	}

    
	public void visit(CastableExpr expression) throws XQueryException 
	{
	}

    
	public void visit(SingleType expression) throws XQueryException 
	{
	}

    
	public void visit(CastExpr expression) throws XQueryException 
	{
	}

    
	public void visit(ComparisonExpr expression) throws XQueryException 
	{
	}

    
	public void visit(RangeExpr expression) throws XQueryException 
	{
	}

    
	public void visit(AdditiveExpr expression) throws XQueryException 
	{
	}

    
	public void visit(MultiplicativeExpr expression) throws XQueryException 
	{
	}

    
	public void visit(UnaryExpr expression) throws XQueryException 
	{
	}

    
	public void visit(UnionExpr expression) throws XQueryException 
	{
	}

    
	public void visit(IntersectExceptExpr expression) throws XQueryException 
	{
	}

    
	public void visit(ValidateExpr expression) throws XQueryException 
	{
	}

    
	public void visit(SchemaAttributeTest expression) throws XQueryException 
	{
	}

    
	public void visit(SchemaElementTest expression) throws XQueryException 
	{
	}

    
	public void visit(PathExpr expression) throws XQueryException 
	{
	}

    
	public void visit(AxisStep expression) throws XQueryException 
	{
	}

    
	public void visit(FilterExpr expression) throws XQueryException 
	{
	}

    
	public void visit(Literal expression) throws XQueryException 
	{
	}

    
	public void visit(FunctionCall expression) throws XQueryException 
	{
	}

    
	public void visit(ConstructionDecl expression) throws XQueryException 
	{
	}

    
	public void visit(ContextItemExpr expression) throws XQueryException 
	{
	}

    
	public void visit(VarName expression) throws XQueryException 
	{
	}

    
	public void visit(IfExpr expression) throws XQueryException 
	{
	}

    
	public void visit(CaseClause expression) throws XQueryException 
	{
	}

    
	public void visit(TypeswitchExpr expression) throws XQueryException 
	{
	}

    
	public void visit(OrderSpec expression) throws XQueryException 
	{
	}

    
	public void visit(OrderByClause expression) throws XQueryException 
	{
	}

    
	/**
	 * A subclass that overrides only a few overloads, such as this one, still silently skips every
	 * other kind; no error marks a node it does not handle.
	 */
	public void visit(FLWORExpr expression) throws XQueryException 
	{
	}

    
	public void visit(QuantifiedExpr expression) throws XQueryException 
	{
	}

    
	public void visit(Attribute expression) throws XQueryException 
	{
	}

    
	public void visit(AttributeValue expression) throws XQueryException 
	{
	}

    
	public void visit(AttrCharContent expression) throws XQueryException 
	{
	}

    
	/**
	 * The comment node holds only a character string and no child nodes, so an override here sees
	 * the whole node.
	 */
	public void visit(DirCommentConstructor expression) throws XQueryException 
	{
	}

    
	/**
	 * The target and the content are plain strings, read through getTarget and getCharacters; no
	 * child node is visited.
	 */
	public void visit(DirPIConstructor expression) throws XQueryException 
	{
	}

    
	public void visit(CompDocConstructor expression) throws XQueryException 
	{
	}

    
	public void visit(CompElemConstructor expression) throws XQueryException 
	{
	}

    
	public void visit(CompAttrConstructor expression) throws XQueryException 
	{
	}

    
	public void visit(CompTextConstructor expression) throws XQueryException 
	{
	}

    
	public void visit(CompPIConstructor expression) throws XQueryException 
	{
	}

    
	public void visit(CompCommentConstructor expression) throws XQueryException 
	{
	}

    
	public void visit(QName expression) throws XQueryException 
	{
	}

    
	public void visit(CompNCName expression) throws XQueryException 
	{
	}

    
	/**
	 * The attributes and content lists are not visited, and either may be null. An override that
	 * needs them must check hasAttributes and hasContent, then walk getAttributes and getContent
	 * itself.
	 */
	public void visit(DirElemConstructor expression) throws XQueryException 
	{
	}

    
	/**
	 * Besides getCharacters, the node carries the unparsed text from getUnparsedCharacters, which
	 * may be null when the one-argument constructor was used.
	 */
	public void visit(ElementCharContent expression) throws XQueryException 
	{
	}

    
	public void visit(Prolog expression) throws XQueryException 
	{
	}

    
	public void visit(VersionDecl expression) throws XQueryException 
	{
	}

    
	public void visit(NamespaceDecl expression) throws XQueryException 
	{
	}

    
	public void visit(BoundarySpaceDecl expression) throws XQueryException 
	{
	}

    
	/**
	 * The URI Literal is a child that is not visited; getType returns ELEMENT or FUNCTION, and
	 * getTypeAsString maps these to "element" or "function".
	 */
	public void visit(DefaultNamespaceDecl expression) throws XQueryException 
	{
	}

    
	public void visit(DefaultCollationDecl expression) throws XQueryException 
	{
	}

    
	public void visit(BaseURIDecl expression) throws XQueryException 
	{
	}

    
	public void visit(SchemaImport expression) throws XQueryException 
	{
	}

    
	public void visit(ModuleImport expression) throws XQueryException 
	{
	}

    
	public void visit(VarDecl expression) throws XQueryException 
	{
	}

    
	public void visit(FunctionDecl expression) throws XQueryException 
	{
	}

    
	public void visit(Param expression) throws XQueryException 
	{
	}

    
	public void visit(ModuleDecl expression) throws XQueryException 
	{
	}

    
	public void visit(MainModule expression) throws XQueryException 
	{
	}

    
	public void visit(LibraryModule expression) throws XQueryException 
	{
	}

    
	public void visit(AttributeTest expression) throws XQueryException 
	{
	}

    
	/**
	 * The element and type names are QNames that may each be null; visit(QName) runs for them only
	 * if an override passes them on.
	 */
	public void visit(ElementTest expression) throws XQueryException 
	{
	}

    
	public void visit(AtomicType expression) throws XQueryException 
	{
	}

    
	public void visit(AnyItemType expression) throws XQueryException 
	{ 
	}

    
	/**
	 * The element test may be null, so an override should check hasElementTest before descending
	 * into it.
	 */
	public void visit(DocumentTest expression) throws XQueryException 
	{
	}

    
	public void visit(PITest expression) throws XQueryException 
	{
	}

    
	public void visit(CommentTest expression) throws XQueryException 
	{
	}

    
	public void visit(TextTest expression) throws XQueryException 
	{
	}

    
	public void visit(AnyKindTest expression) throws XQueryException 
	{
	}

    
	public void visit(NameTest expression) throws XQueryException 
	{
	}

    
	/**
	 * Overriding this method does not reach the lists held inside DirElemConstructor or Expr,
	 * because no method here visits them.
	 */
	public void visit(ExpressionList expression) throws XQueryException 
	{
	}

    
	public void visit(Pragma expression) throws XQueryException 
	{
	}

    
	/**
	 * The order value has already passed the assertion against OrderSpec.isValidEmptyOrder when
	 * the node was built.
	 */
	public void visit(EmptyOrderDecl expression) throws XQueryException 
	{
	}

    
	public void visit(CopyNamespacesDecl expression) throws XQueryException 
	{
	}

    
	public void visit(OptionDecl expression) throws XQueryException 
	{
	}

    
	public void visit(OrderingModeDecl expression) throws XQueryException 
	{ 
	}

    
	public void visit(InsertExpr expression) throws XQueryException 
	{
	}

    
	/**
	 * DeleteExpr's accept lands here; its target expression is not visited unless an override
	 * calls accept on getTargetExpression.
	 */
	public void visit(DeleteExpr expression) throws XQueryException 
	{
	}

    
	public void visit(RenameExpr expression) throws XQueryException 
	{
	}

    
	public void visit(ReplaceExpr expression) throws XQueryException 
	{
	}

    
	public void visit(TransformExpr expression) throws XQueryException
	{	
	}
	
    
    public void visit(RevalidationDecl expression) throws XQueryException
    {
    }

	
	/**
	 * Like every overload here, this returns without throwing; the declared XQueryException lets
	 * overriding methods throw it.
	 */
	public void visit(WindowClause expression) throws XQueryException 
	{
	}

}

/*
 * Supplies a fallback visitor over the expression tree in which every visit method ends by
 * throwing XQueryException, so a subclass only has to override the expression kinds it can
 * translate. Each visit delegates to one of two helpers. illegalExpression handles kinds whose log
 * text marks them as not expected at this stage: path steps, node tests, element, attribute,
 * document and text constructors, casts, and function, module and namespace declarations.
 * notSupported handles the rest. Both helpers write a log entry through the shared logger and then
 * throw with message code EX0006, differing only in label and text.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.expr.AnyItemType;
import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.AttrCharContent;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AttributeValue;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.BaseURIDecl;
import com.qualabex.xquery.expr.BoundarySpaceDecl;
import com.qualabex.xquery.expr.CaseClause;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CastableExpr;
import com.qualabex.xquery.expr.CommentTest;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompNCName;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.ConstructionDecl;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.CopyNamespacesDecl;
import com.qualabex.xquery.expr.DefaultCollationDecl;
import com.qualabex.xquery.expr.DefaultNamespaceDecl;
import com.qualabex.xquery.expr.DeleteExpr;
import com.qualabex.xquery.expr.DirCommentConstructor;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.DirPIConstructor;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.ElementCharContent;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.EmptyOrderDecl;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionVisitor;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LibraryModule;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.ModuleDecl;
import com.qualabex.xquery.expr.ModuleImport;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.NamespaceDecl;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Pragma;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.RevalidationDecl;
import com.qualabex.xquery.expr.SchemaAttributeTest;
import com.qualabex.xquery.expr.SchemaElementTest;
import com.qualabex.xquery.expr.SchemaImport;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.expr.TransformExpr;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.ValidateExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VersionDecl;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;

/**
 * Base implementation of the ExpressionVisitor interface. Throws an XQueryException for every
 * Expression.
 */
abstract class NotSupportedExpressions implements ExpressionVisitor {

    /** The class name used in log messages. */
    protected static final String THIS_CLASS_NAME = "GenerateAlgebraVisitor";  // NOI18N

    /** The Logger. */
    protected final Logger _logger = LogManager.getInstance().comEllefenXqueryExtractor; 



    /**
     * Logs the expression under the method label "notSupported" and then throws, so this method
     * never returns normally and any visit that calls it aborts processing of the current
     * expression. The expression name and its string form appear in both the log entry and the
     * exception text. A null expression would instead fail with a NullPointerException at
     * getExpressionName, before anything is logged.
     */
    protected void notSupported(Expression xExpr) throws XQueryException {
        _logger.log(THIS_CLASS_NAME, "notSupported", "TODO: not yet implemented translation: (" + xExpr.getExpressionName() + "): " + xExpr);
        // Uses the same message code EX0006 as illegalExpression. Only the text, starting "Not
        // supported expression", tells the two failures apart, so code that inspects just the code
        // cannot distinguish them.
        throw new XQueryException("EX0006", ExtractorMessage.Messages, "Not supported expression (" + xExpr.getExpressionName() + "): " + xExpr);
    }



    /**
     * Follows the same log-then-throw pattern as notSupported, but logs under the label
     * "illegalExpression" with wording saying the expression should not have reached this stage.
     * Logging comes before the throw, so the entry is written even when a caller catches the
     * exception and carries on.
     */
    protected void illegalExpression(Expression xExpr) throws XQueryException {
        _logger.log(THIS_CLASS_NAME, "illegalExpression", "Unexpected expression (should not reach extractor-algebra): (" + xExpr.getExpressionName() + "): " + xExpr);
        // The text begins "Illegal expression" rather than "Not supported expression", while the
        // message code stays EX0006.
        throw new XQueryException("EX0006", ExtractorMessage.Messages, "Illegal expression: (should not reach extractor-algebra): (" + xExpr.getExpressionName() + "): " + xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.PathExpr)
     */
    @Override
    public void visit(PathExpr xExpr) throws XQueryException {
        // Path expressions go to illegalExpression rather than notSupported, so any path
        // expression dispatched to a subclass that does not override this method fails here. The
        // axis step, context item and node-test kinds that follow are routed the same way.
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.AxisStep)
     */
    @Override
    public void visit(AxisStep xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.ContextItemExpr)
     */
    @Override
    public void visit(ContextItemExpr xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.AnyKindTest)
     */
    @Override
    public void visit(AnyKindTest xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.NameTest)
     */
    @Override
    public void visit(NameTest xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.DocumentTest)
     */
    @Override
    public void visit(DocumentTest xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.ElementTest)
     */
    @Override
    public void visit(ElementTest xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.AttributeTest)
     */
    @Override
    public void visit(AttributeTest xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.TextTest)
     */
    @Override
    public void visit(TextTest xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CommentTest)
     */
    @Override
    public void visit(CommentTest xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.PITest)
     */
    @Override
    public void visit(PITest xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.Attribute)
     */
    @Override
    public void visit(Attribute xExpr) throws XQueryException {
        // Attribute and AttributeValue are treated as illegal, and so is the direct element
        // constructor below. The character content kinds AttrCharContent and ElementCharContent
        // further down are only reported as not supported.
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.AttributeValue)
     */
    @Override
    public void visit(AttributeValue xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.DirElemConstructor)
     */
    @Override
    public void visit(DirElemConstructor xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CompAttrConstructor)
     */
    @Override
    public void visit(CompAttrConstructor xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CompDocConstructor)
     */
    @Override
    public void visit(CompDocConstructor xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CompTextConstructor)
     */
    @Override
    public void visit(CompTextConstructor xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CompNCName)
     */
    @Override
    public void visit(CompNCName xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CastExpr)
     */
    @Override
    public void visit(CastExpr xExpr) throws XQueryException {
        // CastExpr is treated as illegal, whereas CastableExpr, InstanceofExpr and TreatExpr below
        // go through notSupported. Moving a kind between the two groups changes only the log label
        // and exception text, not the error code.
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.FunctionDecl)
     */
    @Override
    public void visit(FunctionDecl xExpr) throws XQueryException {
        // Function declarations and their parameters are illegal here, as are the default
        // namespace declaration, both module kinds, module declarations and imports, and namespace
        // declarations up to NamespaceDecl.
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.Param)
     */
    @Override
    public void visit(Param xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.DefaultNamespaceDecl)
     */
    @Override
    public void visit(DefaultNamespaceDecl xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.LibraryModule)
     */
    @Override
    public void visit(LibraryModule xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.MainModule)
     */
    @Override
    public void visit(MainModule xExpr) throws XQueryException {
        // Visiting a MainModule through this class alone always throws. A subclass has to override
        // this method for a module to be processed at all.
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.ModuleDecl)
     */
    @Override
    public void visit(ModuleDecl xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.ModuleImport)
     */
    @Override
    public void visit(ModuleImport xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.NamespaceDecl)
     */
    @Override
    public void visit(NamespaceDecl xExpr) throws XQueryException {
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.BaseURIDecl)
     */
    @Override
    public void visit(BaseURIDecl xExpr) throws XQueryException {
        // From here on most kinds go through notSupported instead. These include prolog settings,
        // ordering, type tests, and the constructors for comments and processing instructions.
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CaseClause)
     */
    @Override
    public void visit(CaseClause xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CastableExpr)
     */
    @Override
    public void visit(CastableExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.DefaultCollationDecl)
     */
    @Override
    public void visit(DefaultCollationDecl xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.Pragma)
     */
    @Override
    public void visit(Pragma xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.InstanceofExpr)
     */
    @Override
    public void visit(InstanceofExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.IntersectExceptExpr)
     */
    @Override
    public void visit(IntersectExceptExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.OrderSpec)
     */
    @Override
    public void visit(OrderSpec xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.OrderByClause)
     */
    @Override
    public void visit(OrderByClause xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.QName)
     */
    @Override
    public void visit(QName xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.RangeExpr)
     */
    @Override
    public void visit(RangeExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.SchemaImport)
     */
    @Override
    public void visit(SchemaImport xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.SequenceType)
     */
    @Override
    public void visit(SequenceType xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.SingleType)
     */
    @Override
    public void visit(SingleType xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.TreatExpr)
     */
    @Override
    public void visit(TreatExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.TypeswitchExpr)
     */
    @Override
    public void visit(TypeswitchExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.UnionExpr)
     */
    @Override
    public void visit(UnionExpr xExpr) throws XQueryException {
        // Union, like intersect and except handled above, is only reported as not supported. A set
        // operation anywhere in a visited tree stops the visit unless a subclass overrides these.
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.ValidateExpr)
     */
    @Override
    public void visit(ValidateExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.VarDecl)
     */
    @Override
    public void visit(VarDecl xExpr) throws XQueryException {
        // Variable declarations raise notSupported, as do the version, base URI and default
        // collation declarations.
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.VersionDecl)
     */
    @Override
    public void visit(VersionDecl xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.AnyItemType)
     */
    @Override
    public void visit(AnyItemType xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.AtomicType)
     */
    @Override
    public void visit(AtomicType xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.AttrCharContent)
     */
    @Override
    public void visit(AttrCharContent xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.ElementCharContent)
     */
    @Override
    public void visit(ElementCharContent xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.Prolog)
     */
    @Override
    public void visit(Prolog xExpr) throws XQueryException {
        // Prolog itself is not supported. The same holds for each prolog declaration kind listed
        // around it: boundary-space, copy-namespaces, empty order, option, ordering mode,
        // construction and revalidation. A visitor built on this class therefore rejects a prolog
        // unless it overrides these.
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.BoundarySpaceDecl)
     */
    @Override
    public void visit(BoundarySpaceDecl xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CopyNamespacesDecl)
     */
    @Override
    public void visit(CopyNamespacesDecl xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.EmptyOrderDecl)
     */
    @Override
    public void visit(EmptyOrderDecl xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.OptionDecl)
     */
    @Override
    public void visit(OptionDecl xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.OrderingModeDecl)
     */
    @Override
    public void visit(OrderingModeDecl xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CompPIConstructor)
     */
    @Override
    public void visit(CompPIConstructor xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.DirPIConstructor)
     */
    @Override
    public void visit(DirPIConstructor xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.FilterExpr)
     */
    @Override
    public void visit(FilterExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CompCommentConstructor)
     */
    @Override
    public void visit(CompCommentConstructor xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.DirCommentConstructor)
     */
    @Override
    public void visit(DirCommentConstructor xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.CompElemConstructor)
     */
    @Override
    public void visit(CompElemConstructor xExpr) throws XQueryException {
        // Computed element constructors join the computed attribute, document and text
        // constructors as illegal. The computed PI and comment constructors just above only raise
        // notSupported.
        illegalExpression(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.ConstructionDecl)
     */
    @Override
    public void visit(ConstructionDecl xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.SchemaAttributeTest)
     */
    @Override
    public void visit(SchemaAttributeTest xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.SchemaElementTest)
     */
    @Override
    public void visit(SchemaElementTest xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.InsertExpr)
     */
    @Override
    public void visit(InsertExpr xExpr) throws XQueryException {
        // The update expressions InsertExpr, DeleteExpr, RenameExpr, ReplaceExpr and TransformExpr
        // all raise notSupported. None has a translation in this class.
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.DeleteExpr)
     */
    @Override
    public void visit(DeleteExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.RenameExpr)
     */
    @Override
    public void visit(RenameExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.ReplaceExpr)
     */
    @Override
    public void visit(ReplaceExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.TransformExpr)
     */
    @Override
    public void visit(TransformExpr xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.RevalidationDecl)
     */
    @Override
    public void visit(RevalidationDecl xExpr) throws XQueryException {
        notSupported(xExpr);
    }



    /* (non-Javadoc)
     * @see com.qualabex.xquery.expr.ExpressionVisitor#visit(com.qualabex.xquery.expr.WindowClause)
     */
    @Override
    public void visit(WindowClause xExpr) throws XQueryException {
        // Window clauses, like order-by clauses and order specs, only raise notSupported. A
        // subclass that accepts them has to override this method.
        notSupported(xExpr);
    }



}

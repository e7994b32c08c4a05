/*
 * Renders an XQuery expression tree as text by walking it with the visitor pattern and writing one
 * serializer node per expression, plus labelled group nodes such as Name, Content or Predicates.
 * logToString is the entry point: it opens a tree, lets the root expression accept this visitor,
 * and returns the serializer's string. Each visit method first stages node-specific attributes in
 * the shared attributes map, then begins a node, which adds common attributes, hands the map to
 * the serializer and clears it. Children are then visited explicitly or through super.visit, and
 * endExpression closes the node, so begin and end calls must stay paired. The two fields are
 * reused across calls, so one instance should produce one log at a time.
 */
package com.qualabex.xquery.expr;

import com.qualabex.xquery.util.ExceptionUtility;
import com.qualabex.xquery.util.TreeSerializer;
import com.qualabex.xquery.util.XQueryException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A utility visitor that dumps the expression tree to string.
 */
class ExpressionLoggerVisitor extends AllExpressionVisitor
{
    /**
     * Shared output target; every begin and end call in this visitor writes into it, and
     * logToString reads the finished text back from it.
     */
    private TreeSerializer treeSerializer;
    /**
     * Staging area for the attributes of the next node to be begun. Callers put entries here
     * before beginExpression, which passes them on and clears the map. An entry put after a node
     * has begun therefore lands on the next node instead, usually a child. LinkedHashMap keeps
     * insertion order, so iteration yields node-specific entries before the common ones.
     */
    private Map attributes;


    /**
     * Builds the serializer and an empty attribute map once; logToString reuses both for every
     * tree it renders.
     */
    public ExpressionLoggerVisitor()
    {
        treeSerializer = new TreeSerializer();
        attributes = new LinkedHashMap();
    }


    /**
     * Produces the full text for one expression tree under the given title. An XQueryException
     * thrown anywhere during traversal is not rethrown: its stack trace becomes an extra node, and
     * the partial tree built so far is still returned.
     */
    public String logToString (Expression expression, String title)
    {
        assert (expression != null);
        // Drops any entries left behind by an earlier call that stopped after a put but before its
        // beginExpression, so they cannot attach to this tree's root.
        attributes.clear();
        treeSerializer.beginTree (title);
        try
        {
            // Double dispatch: the expression picks the matching visit overload below, and that
            // method recurses into the children.
            expression.accept (this);
        }
        catch (XQueryException e)
        {
            // Nodes already begun are not ended when accept throws, so this message node is placed
            // at whatever depth the traversal had reached.
            String msg = ExceptionUtility.getStackTrace (e);
            // A null attribute map here, unlike the shared map used elsewhere, means the error
            // node carries no attributes.
            treeSerializer.beginNode (msg, null);
            treeSerializer.endNode();
        }
        finally
        {
            // In finally so the tree is closed on every path, including an unchecked exception,
            // which still propagates and skips the return.
            treeSerializer.endTree();
        }
        return treeSerializer.getString();
    }


    
    public void visit (AdditiveExpr expression) throws XQueryException
    {
        // Staged before beginExpression so the operator ends up on this node rather than on its
        // first child.
        attributes.put ("operator", expression.getOperatorAsString());
        beginExpression (expression);
        // Nodes produced while the base visitor handles the children are nested under this one
        // because they fall between begin and end. Most visit methods below use this same wrapping
        // pattern.
        super.visit (expression);
        endExpression();
    }


    public void visit (AndExpr expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (Attribute expression) throws XQueryException
    {
        // The node's children are wrapped in labelled group nodes so the output shows which role
        // each child plays.
        beginExpression (expression);
        
        beginExpression ("Name");
        expression.getName().accept (this);
        endExpression();
        
        beginExpression ("Value");
        expression.getValue().accept (this);
        endExpression();
        
        endExpression();
    }


    public void visit (AttributeTest expression) throws XQueryException
    {
        beginExpression (expression);
        // The AttribName group appears only when a name exists, and TypeName is checked only
        // inside that branch, so a type name without an attribute name is never logged.
        if (expression.hasAttributeName())
        {
            beginExpression ("AttribName");
            expression.getAttributeName().accept (this);
            endExpression();
        
            if (expression.hasTypeName())
            {
                beginExpression ("TypeName");
                expression.getTypeName().accept (this);
                endExpression();
            }
        }
        endExpression();
    }


    public void visit (AttributeValue expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (AxisStep expression) throws XQueryException
    {
        // The axis is recorded on this step's own node; the node test and predicates follow as
        // children.
        attributes.put ("axis", expression.getAxisAsString());
        beginExpression (expression);        
        
        expression.getNodeTest().accept (this);
        // Predicates come after the node test so they appear as the last child group of this step.
        logPredicates (expression);
        
        endExpression();
    }


    public void visit (BaseURIDecl expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (CaseClause expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (CastableExpr expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (CastExpr expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (ComparisonExpr expression) throws XQueryException
    {
        attributes.put ("operator", expression.getOperatorAsString());
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (CompAttrConstructor expression) throws XQueryException
    {
        beginExpression (expression);
        
        beginExpression ("Name");
        expression.getName().accept (this);
        endExpression();
        
        // The Content group is always emitted, even when the constructor has no content, so the
        // output shape stays the same; an empty group then means there is no content.
        beginExpression ("Content");
        Expression content = expression.getExpression();
        if (content != null)
        {
            content.accept (this);
        }
        endExpression();
        
        // The namespace context becomes the last child of this node, after the Name and Content
        // groups have been closed.
        logNsContext (expression.getNsContext());
        
        endExpression();
    }


    public void visit (CompDocConstructor expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (CompElemConstructor expression) throws XQueryException
    {
        beginExpression (expression);
        
        beginExpression ("Name");
        expression.getName().accept (this);
        endExpression();
        
        beginExpression ("Content");
        Expression content = expression.getExpression();
        if (content != null)
        {
            content.accept (this);
        }
        endExpression();
        
        logNsContext (expression.getNsContext());
        
        endExpression();
    }


    public void visit (CompTextConstructor expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (CompCommentConstructor expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (CompPIConstructor expression) throws XQueryException
    {
        beginExpression (expression);
        
        // The target is always visited; the Characters group is always written but stays empty
        // when hasCharacters is false.
        beginExpression ("PITarget");
        expression.getPITarget().accept (this);
        endExpression();
        
        beginExpression ("Characters");
        if (expression.hasCharacters())
        {
            expression.getCharacters().accept (this);
        }
        endExpression();
        
        endExpression();
    }


    public void visit (DefaultCollationDecl expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (DefaultNamespaceDecl expression) throws XQueryException
    {
        attributes.put ("type", expression.getTypeAsString());
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (DocumentTest expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (DirElemConstructor expression) throws XQueryException
    {
        beginExpression (expression);
        
        beginExpression ("Name");
        expression.getName().accept (this);
        endExpression();
        
        // Attributes and Content groups are always opened and left empty when absent, which keeps
        // the child layout fixed at Name, Attributes, Content and an optional namespace context.
        beginExpression ("Attributes");
        if (expression.hasAttributes())
        {
            expression.getAttributes().accept (this);
        }
        endExpression();
        
        beginExpression ("Content");
        if (expression.hasContent())
        {
            expression.getContent().accept (this);
        }
        endExpression();
        
        logNsContext (expression.getNsContext());
        
        endExpression();
    }


    public void visit (DirCommentConstructor expression) throws XQueryException
    {
        // Direct comments carry their text only as an attribute and have no children, so begin is
        // followed directly by end.
        attributes.put ("characters", expression.getCharacters());
        beginExpression (expression);        
        endExpression();
    }


    public void visit (DirPIConstructor expression) throws XQueryException
    {
        attributes.put ("target", expression.getTarget());
        attributes.put ("characters", expression.getCharacters());
        beginExpression (expression);
        endExpression();
    }


    public void visit (ElementTest expression) throws XQueryException
    {
        // nilled is always recorded, as "true" or "false", before the optional ElementName and
        // TypeName groups.
        attributes.put ("nilled", Boolean.toString (expression.isNilled()));
        beginExpression (expression);
        if (expression.hasElementName())
        {
            beginExpression ("ElementName");
            expression.getElementName().accept (this);
            endExpression();
        
            if (expression.hasTypeName())
            {
                beginExpression ("TypeName");
                expression.getTypeName().accept (this);
                endExpression();
            }
        }
        endExpression();
    }


    public void visit (Expr expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (FilterExpr expression) throws XQueryException
    {
        beginExpression (expression);
        // The filtered primary expression is written first, then any predicates, so the predicates
        // read as applying to it.
        expression.getExpression().accept (this);
        logPredicates (expression);       
        endExpression();
    }


    public void visit (FLWORExpr expression) throws XQueryException
    {
        beginExpression (expression);
        
        // Variables and Return are always visited. WhereClause and OrderByClause groups are always
        // written but stay empty when the clause is null.
        beginExpression ("Variables");
        expression.getVariables().accept (this);
        endExpression();
        
        beginExpression ("WhereClause");
        Expression whereClause = expression.getWhereClause();
        if (whereClause != null)
        {
            whereClause.accept (this);
        }
        endExpression();
        
        beginExpression ("OrderByClause");
        Expression orderByClause = expression.getOrderByClause();
        if (orderByClause != null)
        {
            orderByClause.accept (this);
        }
        endExpression();
        
        beginExpression ("Return");
        expression.getReturnExpression().accept (this);
        endExpression();
        
        endExpression();
    }


    public void visit (FunctionCall expression) throws XQueryException
    {
        beginExpression (expression);
        
        beginExpression ("Name");
        expression.getName().accept (this);
        endExpression();
        
        beginExpression ("Arguments");
        if (expression.hasArguments())
        {
            expression.getArguments().accept (this);
        }
        endExpression();
        
        logNsContext (expression.getNsContext());
        
        endExpression();
    }


    public void visit (FunctionDecl expression) throws XQueryException
    {
        attributes.put ("type", expression.getTypeAsString());
        attributes.put ("external", Boolean.toString (expression.isExternal()));
        // updatingFunction is added only when true, so its absence means a non-updating function,
        // while external is always written.
        if (expression.isUpdatingFunction())
        {
            attributes.put ("updatingFunction", Boolean.toString (true));
        }
        
        beginExpression (expression);
        
        beginExpression ("Name");
        expression.getName().accept (this);
        endExpression();
        
        beginExpression ("Parameters");
        if (expression.hasParameters())
        {
            expression.getParameters().accept (this);
        }
        endExpression();

        // ResultType is an empty group when no result type was declared.
        beginExpression ("ResultType");
        SequenceType resultType = expression.getResultType();
        if (resultType != null)
        {
            resultType.accept (this);
        }
        endExpression();
        
        // External functions are logged without a Body group; getBody is only called for
        // non-external declarations.
        if (!expression.isExternal())
        {
            beginExpression ("Body");
            expression.getBody().accept (this);
            endExpression();
        }
        
        endExpression();
    }


    public void visit (IfExpr expression) throws XQueryException
    {
        beginExpression (expression);
        
        beginExpression ("IfExpression");
        expression.getIfExpression().accept (this);
        endExpression();
        
        beginExpression ("ThenExpression");
        expression.getThenExpression().accept (this);
        endExpression();
        
        // All three branches are visited unconditionally, so an IfExpr is expected to always have
        // an else expression here.
        beginExpression ("ElseExpression");
        expression.getElseExpression().accept (this);
        endExpression();
        
        endExpression();
    }


    public void visit (InstanceofExpr expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (IntersectExceptExpr expression) throws XQueryException
    {
        attributes.put ("operator", expression.getOperatorAsString());
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (LibraryModule expression) throws XQueryException
    {
        beginExpression (expression);
        
        // Optional parts are omitted entirely rather than written as empty groups; only ModuleDecl
        // is required for a library module.
        if (expression.hasAllPragmas())
        {
            beginExpression ("AllPragmas");
            expression.getAllPragmas().accept (this);
            endExpression();
        }
        if (expression.hasVersionDecl())
        {
            beginExpression ("VersionDecl");
            expression.getVersionDecl().accept (this);
            endExpression();
        }
        
        beginExpression ("ModuleDecl");
        expression.getModuleDecl().accept (this);
        endExpression();
        
        if (expression.hasProlog())
        {
            beginExpression ("Prolog");
            expression.getProlog().accept (this);
            endExpression();
        }
        
        endExpression();
    }


    public void visit (MainModule expression) throws XQueryException
    {
        beginExpression (expression);
        
        if (expression.hasAllPragmas())
        {
            beginExpression ("AllPragmas");
            expression.getAllPragmas().accept (this);
            endExpression();
        }
        if (expression.hasVersionDecl())
        {
            beginExpression ("VersionDecl");
            expression.getVersionDecl().accept (this);
            endExpression();
        }
        // For a main module Prolog is optional, while the query body is always visited under Body.
        if (expression.hasProlog())
        {
            beginExpression ("Prolog");
            expression.getProlog().accept (this);
            endExpression();
        }
        
        beginExpression ("Body");
        expression.getQueryBody().accept (this);
        endExpression();
        
        endExpression();
    }


    public void visit (ModuleDecl expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (ModuleImport expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (MultiplicativeExpr expression) throws XQueryException
    {
        attributes.put ("operator", expression.getOperatorAsString());
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (NamespaceDecl expression) throws XQueryException
    {
        attributes.put ("prefix", expression.getPrefix());
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (OptionDecl expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (OrderByClause expression) throws XQueryException
    {
        // The boolean is stored as a boxed value, unlike most flags here, which are converted with
        // Boolean.toString first.
        attributes.put ("stable", expression.isStable());
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (OrderingModeDecl expression) throws XQueryException
    {
        // Ordering mode declarations have no children, so only the mode attribute is logged.
        attributes.put ("mode", expression.getModeAsString());
        beginExpression (expression);
        endExpression();
    }


    public void visit (OrderSpec expression) throws XQueryException
    {
        attributes.put ("order", expression.getOrderAsString());
        attributes.put ("emptyOrder", expression.getEmptyOrderAsString());
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (OrExpr expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (Param expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (PathExpr expression) throws XQueryException
    {
        // absolute is written only when true; a relative path has no such attribute.
        if (expression.isAbsolute())
        {
            attributes.put ("absolute", Boolean.toString (true));
        }
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (Pragma expression) throws XQueryException
    {
        attributes.put ("content", expression.getContent());
        beginExpression (expression);
        
        beginExpression ("Name");
        expression.getName().accept (this);
        endExpression();
        
        endExpression();
    }


    public void visit (Prolog expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (QuantifiedExpr expression) throws XQueryException
    {
        // type holds the quantifier text; the variable bindings come before the Satisfies test in
        // the output.
        attributes.put ("type", expression.getTypeAsString());
        beginExpression (expression);
        
        beginExpression ("Variables");
        expression.getVariables().accept (this);
        endExpression();
        
        beginExpression ("Satisfies");
        expression.getSatisfiesExpression().accept (this);
        endExpression();
        
        endExpression();
    }


    public void visit (RangeExpr expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (SchemaAttributeTest expression) throws XQueryException
    {
        beginExpression (expression);
        
        beginExpression ("AttributeName");
        expression.getAttributeName().accept (this);
        endExpression();

        endExpression();
    }


    public void visit (SchemaElementTest expression) throws XQueryException
    {
        beginExpression (expression);
        
        beginExpression ("ElementName");
        expression.getElementName().accept (this);
        endExpression();

        endExpression();
    }


    public void visit (SchemaImport expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (SequenceType expression) throws XQueryException
    {
        // Both the occurrence indicator and the empty flag are staged before the node begins, so
        // they belong to this SequenceType and not to its item type.
        attributes.put ("occurrenceIndicator", expression.getOccurrenceIndicatorAsString());
        attributes.put ("isEmpty", Boolean.toString (expression.isEmpty()));
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (SingleType expression) throws XQueryException
    {
        attributes.put ("isZeroOrOne", Boolean.toString (expression.isZeroOrOne()));
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (TreatExpr expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (TypeswitchExpr expression) throws XQueryException
    {
        beginExpression (expression);
        
        beginExpression ("Operand");
        expression.getTypeswitchExpression().accept (this);
        endExpression();
        
        beginExpression ("CaseClauses");
        expression.getCaseClauses().accept (this);
        endExpression();
        
        // The Default group holds the optional variable name followed by the default return
        // expression, which is always visited.
        beginExpression ("Default");
        VarName defaultVarName = expression.getDefaultVarName();
        if (defaultVarName != null)
        {
            defaultVarName.accept (this);
        }
        expression.getDefaultReturnExpression().accept (this);
        endExpression();
        
        endExpression();
    }


    public void visit (UnaryExpr expression) throws XQueryException
    {
        attributes.put ("operator", expression.getOperatorAsString());
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (UnionExpr expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (ValidateExpr expression) throws XQueryException
    {
        attributes.put ("validationMode", expression.getValidationModeAsString());
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (VarDecl expression) throws XQueryException
    {
        // type, isExternal and refCount are always written; refCount is converted to a string with
        // Integer.toString.
        attributes.put ("type", expression.getTypeAsString());
        attributes.put ("isExternal", Boolean.toString (expression.isExternal()));
        attributes.put ("refCount", Integer.toString (expression.getReferenceCount()));
        // The cast is guarded by this type check, and onlyEnd is staged before beginExpression so
        // it lands on the declaration's own node.
        if (expression.getType() == 88)
        {
            attributes.put ("onlyEnd", Boolean.toString (((WindowClause)expression).isOnlyEnd()));
        }
        beginExpression (expression);
        
        beginExpression ("Name");
        expression.getName().accept (this);
        endExpression();
        
        // OriginalName is shown only when one is present.
        if (expression.getOriginalName() != null)
        {
            beginExpression ("OriginalName");
            expression.getOriginalName().accept (this);
            endExpression();
        }
        
        // A positional variable is logged only for a for-binding that actually has one.
        if (expression.isFor() && expression.hasPositionalVar())
        {
            beginExpression ("PositionalVar");
            expression.getPositionalVar().accept (this);
            endExpression();
        }
        
        if (expression.hasTypeDeclaration())
        {
            beginExpression ("TypeDeclaration");
            expression.getTypeDeclaration().accept (this);
            endExpression();
        }
        
        // The bound expression is visited only for ordinary bindings. External, positional,
        // parameter and window-condition declarations skip it, so their getExpression is never
        // called here.
        if (!expression.isExternal() && !expression.isPositional()
                && !expression.isParam() && !expression.isWindowCondition())
        {
            beginExpression ("Expression");
            expression.getExpression().accept (this);
            endExpression();
        }
        
        // Window-specific parts are appended last, inside the declaration's node, after its name,
        // type and bound expression.
        if (expression.getType() == VarDecl.WINDOW)
        {
            log ((WindowClause)expression);
        }
        
        
        endExpression();
    }


    /**
     * Writes the start and end parts of a window clause as labelled groups under the enclosing
     * VarDecl node. Every item variable is optional and omitted when absent. The start condition
     * is always visited, while the end condition appears only when hasEndCondition is true.
     */
    private void log (WindowClause expression) throws XQueryException
    {
        if (expression.hasStartItem())
        {
            beginExpression ("Start-item");
            expression.getStartItem().accept (this);
            endExpression();
        }
        
        if (expression.hasStartItemPosition())
        {
            beginExpression ("Start-item-position");
            expression.getStartItemPosition().accept (this);
            endExpression();
        }
        
        if (expression.hasStartPreviousItem())
        {
            beginExpression ("Start-previous-item");
            expression.getStartPreviousItem().accept (this);
            endExpression();
        }
        
        if (expression.hasStartNextItem())
        {
            beginExpression ("Start-next-item");
            expression.getStartNextItem().accept (this);
            endExpression();
        }
        
        // Unlike the other window parts, the start condition is not guarded, so a window clause is
        // expected to always carry one.
        beginExpression ("Start-condition");
        expression.getStartCondition().accept (this);
        endExpression();
        
        if (expression.hasEndItem())
        {
            beginExpression ("End-item");
            expression.getEndItem().accept (this);
            endExpression();
        }
        
        if (expression.hasEndItemPosition())
        {
            beginExpression ("End-item-position");
            expression.getEndItemPosition().accept (this);
            endExpression();
        }
        
        if (expression.hasEndPreviousItem())
        {
            beginExpression ("End-previous-item");
            expression.getEndPreviousItem().accept (this);
            endExpression();
        }
        
        if (expression.hasEndNextItem())
        {
            beginExpression ("End-next-item");
            expression.getEndNextItem().accept (this);
            endExpression();
        }
        
        if (expression.hasEndCondition())
        {
            beginExpression ("End-condition");
            expression.getEndCondition().accept (this);
            endExpression();
        }
        
        
    }


    public void visit (VersionDecl expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (AnyItemType expression) throws XQueryException
    {
        beginExpression (expression);
        super.visit (expression);
        endExpression();
    }


    public void visit (AnyKindTest expression) throws XQueryException
    {
        beginExpression (expression);
        endExpression();
    }


    /**
     * The atomic type's name becomes a direct child, with no Name group around it.
     */
    public void visit (AtomicType expression) throws XQueryException
    {
        beginExpression (expression);
        expression.getName().accept (this);
        endExpression();
    }


    public void visit (AttrCharContent expression) throws XQueryException
    {
        String characters = expression.getCharacters();
        String unparsedCharacters = expression.getUnparsedCharacters();
        attributes.put ("characters", characters);
        // The unparsed form is added only when it is non-null and is not the same String object as
        // characters. The comparison is by reference, not by content.
        if (characters != unparsedCharacters && unparsedCharacters != null)
        {
            attributes.put ("unparsedCharacters", expression.getUnparsedCharacters());
        }
        beginExpression (expression);
        endExpression();
    }


    public void visit (CommentTest expression) throws XQueryException
    {
        beginExpression (expression);
        endExpression();
    }


    public void visit (CompNCName expression) throws XQueryException
    {
        // Computed NCNames are leaves; the name text travels as an attribute.
        attributes.put ("name", expression.getName());
        beginExpression (expression);
        endExpression();
    }


    public void visit (QName expression) throws XQueryException
    {
        // All three parts of the QName are recorded, whatever values the getters return, including
        // null.
        attributes.put ("localPart", expression.getLocalPart());
        attributes.put ("prefix", expression.getPrefix());
        attributes.put ("namespaceURI", expression.getNamespaceURI());
        beginExpression (expression);
        endExpression();
    }


    public void visit (ConstructionDecl expression) throws XQueryException
    {
        attributes.put ("mode", expression.getModeAsString());
        beginExpression (expression);
        endExpression();
    }


    public void visit (ContextItemExpr expression) throws XQueryException
    {
        beginExpression (expression);
        endExpression();
    }


    public void visit (ElementCharContent expression) throws XQueryException
    {
        String characters = expression.getCharacters();
        String unparsedCharacters = expression.getUnparsedCharacters();
        attributes.put ("characters", characters);
        if (characters != unparsedCharacters && unparsedCharacters != null)
        {
            attributes.put ("unparsedCharacters", expression.getUnparsedCharacters());
        }
        beginExpression (expression);
        endExpression();
    }


    public void visit (EmptyOrderDecl expression) throws XQueryException
    {
        attributes.put ("emptyOrder", expression.getEmptyOrderAsString());
        beginExpression (expression);
        endExpression();
    }


    public void visit (CopyNamespacesDecl expression) throws XQueryException
    {
        attributes.put ("preserveMode", expression.isPreserveModeEnabledAsString());
        attributes.put ("inheritMode", expression.isInheritModeEnabledAsString());
        beginExpression (expression);
        endExpression();
    }


    public void visit (Literal expression) throws XQueryException
    {
        String characters = expression.getCharacters();
        String unparsedCharacters = expression.getUnparsedCharacters();
        attributes.put ("characters", characters);
        if (characters != unparsedCharacters && unparsedCharacters != null)
        {
            attributes.put ("unparsedCharacters", expression.getUnparsedCharacters());
        }
        // Literals are the one node named by their literal type instead of the expression name, so
        // the node label shows what kind of literal it is.
        beginExpression (expression, expression.getTypeAsString());
        endExpression();
    }


    public void visit (NameTest expression) throws XQueryException
    {
        beginExpression (expression);
        
        // The tested name is written as a direct child of the NameTest node.
        expression.getName().accept (this);
        
        endExpression();
    }


    public void visit (PITest expression) throws XQueryException
    {
        attributes.put ("PITarget", expression.getPITarget());
        beginExpression (expression);
        endExpression();
    }


    public void visit (TextTest expression) throws XQueryException
    {
        beginExpression (expression);
        endExpression();
    }


    public void visit (VarName expression) throws XQueryException
    {
        VarDecl varDecl = expression.getVariableDeclaration();
        // Links a variable reference to its declaration as "(type)name". An unbound name stores a
        // null value under the key instead of leaving the key out.
        attributes.put ("varDecl", varDecl != null ? '(' + varDecl.getTypeAsString() + ')'
                + varDecl.getName() : null);
        beginExpression (expression);
        expression.getName().accept (this);
        endExpression();        
    }

    
    public void visit (BoundarySpaceDecl expression) throws XQueryException
    {
        attributes.put ("policy", expression.getPolicyAsString());
        beginExpression (expression);
        endExpression();
    }



    /**
     * Shared by AxisStep and FilterExpr. A Predicates group is written only when predicates exist,
     * so steps without them get no empty group.
     */
    private void logPredicates (StepExpr expression) throws XQueryException
    {
        if (expression.hasPredicates())
        {
            beginExpression ("Predicates");
            expression.getPredicates().accept (this);
            endExpression();
        }
    }

    
    /**
     * Default path for a typed node: the label comes from the expression's own name.
     */
    private void beginExpression (Expression expression)
    {
        beginExpression (expression, getName (expression));
    }
    
    
    /**
     * Common attributes are added after the caller's specific ones, so they follow them in the
     * map's insertion order.
     */
    private void beginExpression (Expression expression, String name)
    {
        addCommonExpressionAttributes (expression);
        beginExpression (name);
    }
    
    
    /**
     * The only place nodes are begun. Every node, group or typed, passes through here, so the map
     * is handed over and then emptied. Anything beginNode needs from it must be taken during that
     * call, because the clear follows immediately. Group labels such as "Name" reach here without
     * common attributes.
     */
    private void beginExpression (String name)
    {
        assert (name != null);
        treeSerializer.beginNode (name, attributes);
        attributes.clear();
    }


    /**
     * Closes the most recently begun node; every beginExpression call must be matched by exactly
     * one of these for the nesting to stay correct.
     */
    private void endExpression()
    {
        treeSerializer.endNode();
    }


    private String getName (Expression expression)
    {
        assert (expression != null);
        // Supplies the node label used by the one-argument beginExpression.
        return expression.getExpressionName();
    }
    

    /**
     * Writes a namespace context as a leaf node whose attributes are the map's entries. A null map
     * writes nothing. The map is raw, so its entries are copied into the attribute map as they
     * are.
     */
    private void logNsContext (Map nsContext)
    {
        if (nsContext == null)
        {
            return;
        }
        
        // At this point the attribute map is empty, because the previous beginNode cleared it, so
        // the node carries only the namespace entries.
        attributes.putAll (nsContext);        
        beginExpression ("Namespace context");
        endExpression();
    }

    
    private void addCommonExpressionAttributes (Expression expression)
    {
        assert (expression != null);

        // xqType, tryNorm and depInitCntxt are stored as returned, without string conversion,
        // unlike line and column.
        attributes.put ("xqType", expression.getXQType());
        attributes.put ("tryNorm", expression.getTryNormalization());
        attributes.put ("depInitCntxt", expression.isDependantOnInitialContext());
        
        if (expression.hasPragmas())
        {
            StringBuffer b = new StringBuffer();
            b.append ("[");
            ExpressionIterator iter = expression.getPragmas().iterator();
            while (iter.hasNext())
            {
                Expression pragma = iter.next();
                b.append (pragma.toString());
                if (iter.hasNext())
                {
                    b.append (",");
                }
            }
            b.append ("]");
            attributes.put ("pragmas", b.toString());
        }
        
        // The ordering attribute appears only for unordered expressions; ordered ones have none.
        if (expression.isUnordered())
        {
            attributes.put ("ordering", "unordered");
        }
    
        // Every typed node gets its source position, so any logged node can be traced back to the
        // query text.
        attributes.put ("lineNumber", Integer.toString (expression.getLineNumber()));
        attributes.put ("columnNumber", Integer.toString (expression.getColumnNumber()));
    }


    public void visit (InsertExpr expression) throws XQueryException
    {
        assert (expression != null);
        // The insert target choice is staged first so it lands on the insert node and not on the
        // SourceExpression group.
        attributes.put ("targetChoice", expression.getInsertExprTargetChoiceAsString());
        beginExpression (expression);
        
        beginExpression ("SourceExpression");
        expression.getSourceExpression().accept (this);
        endExpression();
        
        beginExpression ("TargetExpression");
        expression.getTargetExpression().accept (this);
        endExpression();
                
        endExpression();
    }


    public void visit (DeleteExpr expression) throws XQueryException
    {
        assert (expression != null);
        beginExpression (expression);
        
        beginExpression ("TargetExpression");
        expression.getTargetExpression().accept (this);
        endExpression();

        endExpression();
    }


    public void visit (RenameExpr expression) throws XQueryException
    {
        assert (expression != null);
        beginExpression (expression);
        
        beginExpression ("TargetExpression");
        expression.getTargetExpression().accept (this);
        endExpression();

        beginExpression ("NewNameExpression");
        expression.getNewNameExpression().accept (this);
        endExpression();
        
        endExpression();
    }


    public void visit (ReplaceExpr expression) throws XQueryException
    {
        assert (expression != null);
        // isValueOf is stored as a boxed boolean, distinguishing a value replacement from a node
        // replacement on the node itself.
        attributes.put ("isValueOf", expression.isValueOf());
        beginExpression (expression);

        beginExpression ("TargetExpression");
        expression.getTargetExpression().accept (this);
        endExpression();

        beginExpression ("NewValueExpression");
        expression.getNewValueExpression().accept (this);
        endExpression();
        
        endExpression();
    }


    public void visit (TransformExpr expression) throws XQueryException
    {
        assert (expression != null);
        beginExpression (expression);

        // The copy variables, modify expression and return expression are always visited, each in
        // its own group, in that order.
        beginExpression ("Variables");
        expression.getVariables().accept (this);
        endExpression();

        beginExpression ("ModifyExpression");
        expression.getModifyExpression().accept (this);
        endExpression();

        beginExpression ("ReturnExpression");
        expression.getReturnExpression().accept (this);
        endExpression();
        
        endExpression();
    }


    public void visit (RevalidationDecl expression) throws XQueryException
    {
        assert (expression != null);
        // Revalidation declarations have no children; only their mode is logged.
        attributes.put ("mode", expression.getModeAsString());
        beginExpression (expression);
        endExpression();
    }


    public void visit (WindowClause expression) throws XQueryException
    {
        assert (expression != null);
        // The cast makes the compiler pick the VarDecl overload, so this call reaches the shared
        // declaration logging instead of recursing into this method; the window parts are added
        // there by the type check.
        visit ((VarDecl)expression);
    }


}

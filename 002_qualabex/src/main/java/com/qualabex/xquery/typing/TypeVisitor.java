package com.qualabex.xquery.typing;

import com.qualabex.xml.schema.SchemaConstants;
import com.qualabex.xml.schema.SchemaElementDeclaration;
import com.qualabex.xml.schema.SchemaManager;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AndExpr;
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
import com.qualabex.xquery.expr.ComparisonExpr;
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
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionIterator;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.ExpressionVisitor;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InsertExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.KindTest;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.LibraryModule;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.ModuleDecl;
import com.qualabex.xquery.expr.ModuleImport;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.NamespaceDecl;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Pragma;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.RenameExpr;
import com.qualabex.xquery.expr.ReplaceExpr;
import com.qualabex.xquery.expr.RevalidationDecl;
import com.qualabex.xquery.expr.SchemaAttributeTest;
import com.qualabex.xquery.expr.SchemaElementTest;
import com.qualabex.xquery.expr.SchemaImport;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.StepExpr;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.expr.TransformExpr;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.TypeswitchExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.ValidateExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.expr.VersionDecl;
import com.qualabex.xquery.expr.WindowClause;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.metadata.XQueryMetaData;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.type.ComplexType;
import com.qualabex.xquery.saxon.type.SchemaType;
import com.qualabex.xquery.saxonica.schema.ElementDecl;
import com.qualabex.xquery.saxonica.schema.PreparedSchema;
import com.qualabex.xquery.util.XQueryException;

import java.lang.reflect.AccessibleObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The static typing visitor of the XQuery engine.
 * <p>
 * Every expression it visits gets its static {@link XQType} through
 * {@link Expression#setXQType(XQType)}: literals and operators by the operator rules, paths by the
 * {@link PathResolver} over the type-path trees, FLWOR and quantified expressions by the types of
 * their bindings, constructors by the types of the nodes they build, function calls by the
 * signatures of the static context, and type expressions by their sequence types. Variable
 * declarations carry the type a reference to the variable has (the item type for a for binding),
 * and every reference gets the type of its declaration.
 * <p>
 * The focus (the static type of the context item) is kept while the visitor walks into path steps
 * and predicates. An expression typed on its own inside such a scope is typed through the
 * enclosing path or step that sets its focus.
 * <p>
 * Calls of user-defined functions may be typed by inlining: the body is typed with the types of the
 * arguments. Subclasses hook into this through {@link #typeFunctionCallInlined},
 * {@link #postVisitFunctionCall} and the inlining predicates.
 */
public class TypeVisitor implements ExpressionVisitor {

    /**
     * When set, an element declared with the XML column type of a relational source is typed as an
     * XML column, whose subtree is untyped (see {@link XTreeBuilder}).
     */
    public static boolean barbaraFlag = true;

    /**
     * Metadata of the data sources; row types are looked up here.
     */
    private final XQueryMetaData metaData_;

    /**
     * The static context of the query.
     */
    private final StaticContext staticContext_;

    /**
     * Resolves the axis steps over the type-path trees.
     */
    private final PathResolver pathResolver_;

    /**
     * When set, a new type of a variable declaration is not passed on to its references outside
     * the expression being typed.
     */
    private boolean noRetypeFlag_ = false;

    /**
     * When set, expressions that already have a type are not typed again.
     */
    private boolean stopIfTypedFlag_ = false;

    /**
     * When set, a path step whose static type is empty raises XPST0005.
     */
    private boolean xp0005Flag_ = true;

    /**
     * When set, the sequence types may name the row types of relational sources.
     */
    private boolean allowRowtypes_ = false;

    /**
     * When set, typing runs for the SQL adapter, which can only query known collections.
     */
    private boolean extractorFlag_ = false;

    /**
     * When set, the static checks of the XQuery Update Facility are skipped.
     */
    private boolean skipXufAnalysis_ = false;

    /**
     * The static type of the context item, or <code>null</code> when it is undefined.
     */
    private XQType focus_ = null;

    /**
     * Expressions on the way from an expression typed on its own up to the expression that sets its
     * focus; they are typed again even if they have a type already.
     */
    private final Map forcedPath_ = new IdentityHashMap();

    /**
     * Root of the expression being typed by {@link #typeExpression(Expression)}.
     */
    private Expression typingRoot_ = null;

    /**
     * Function declarations whose bodies are being typed by inlining.
     */
    private final Set busyInlining_ = new HashSet();

    /**
     * Variable declarations being typed; guards the typing of a prolog variable on demand.
     */
    private final Set busyVarDecls_ = new HashSet();

    /**
     * Function declarations whose signatures and bodies are being typed.
     */
    private final Set busyFunctionDecls_ = new HashSet();

    /**
     * Creates a type visitor.
     *
     * @param metaData      the metadata of the data sources
     * @param staticContext the static context of the query
     */
    public TypeVisitor(XQueryMetaData metaData, StaticContext staticContext) {
        assert staticContext != null;
        metaData_ = metaData;
        staticContext_ = staticContext;
        SchemaManager schemaManager = staticContext.getSchemaManager();
        pathResolver_ = new PathResolver(schemaManager != null ? schemaManager : SchemaManager.predefined);
    }

    //
    // Settings
    //
    public StaticContext getStaticContext() {
        return staticContext_;
    }

    public void setNoRetypeFlag(boolean noRetype) {
        noRetypeFlag_ = noRetype;
    }

    public void setStopIfTypedFlag(boolean stopIfTyped) {
        stopIfTypedFlag_ = stopIfTyped;
    }

    public void setXP0005Flag(boolean detect) {
        xp0005Flag_ = detect;
    }

    /**
     * A <code>null</code> value leaves the setting as it is.
     */
    public void setXP0005Flag(Boolean detect) {
        if (detect != null) {
            xp0005Flag_ = detect.booleanValue();
        }
    }

    public void setAllowRowtypes(boolean allow) {
        allowRowtypes_ = allow;
    }

    public void setExtractorFlag(boolean extractor) {
        extractorFlag_ = extractor;
    }

    /**
     * The checks of the update expressions are made on the first typing only; later passes type
     * rewritten trees whose update targets are no longer in their original form.
     */
    public void skipXufAnalysis() {
        skipXufAnalysis_ = true;
    }

    //
    // Entry points
    //
    /**
     * Types an expression and everything below it. An expression inside a path step or a predicate
     * is typed through the enclosing expression that sets its focus.
     *
     * @param expression the expression to type
     * @throws XQueryException for a static type error
     */
    public void typeExpression(Expression expression) throws XQueryException {
        assert expression != null;
        Expression target = expression;
        boolean inFunction = false;
        ArrayList path = new ArrayList();
        path.add(expression);
        Expression child = expression;
        for (Expression parent = expression.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.getExpressionKind() == Expression.FUNCTION_DECL) {
                inFunction = true;
                break;
            }
            path.add(parent);
            if (setsFocusOf(parent, child)) {
                target = parent;
            }
            child = parent;
        }
        XQType savedFocus = focus_;
        Expression savedRoot = typingRoot_;
        Map savedPath = new IdentityHashMap(forcedPath_);
        try {
            forcedPath_.clear();
            if (target != expression) {
                for (int ix = 0; ix < path.size(); ix++) {
                    Expression e = (Expression)path.get(ix);
                    forcedPath_.put(e, e);
                    if (e == target) {
                        break;
                    }
                }
            }
            focus_ = inFunction ? null : staticContext_.getContextItemType();
            typingRoot_ = target;
            target.accept(this);
        } finally {
            focus_ = savedFocus;
            typingRoot_ = savedRoot;
            forcedPath_.clear();
            forcedPath_.putAll(savedPath);
        }
    }

    /**
     * Types the prolog variables and the user-defined functions of the static context.
     *
     * @throws XQueryException for a static type error
     */
    public void typeStaticContext() throws XQueryException {
        Iterator iter = staticContext_.getPrologVariables();
        while (iter.hasNext()) {
            VarDecl decl = (VarDecl)iter.next();
            typeExpression(decl);
        }
        iter = staticContext_.getUserDefinedFunctions(true);
        while (iter.hasNext()) {
            FunctionDecl decl = (FunctionDecl)iter.next();
            typeExpression(decl);
        }
    }

    /**
     * Types a collection of a relational source that was inlined as a document constructor. The
     * whole constructor is typed again, whatever the types it has.
     *
     * @param collection the document constructor standing for the collection
     * @throws XQueryException for a static type error
     */
    public void typeCollection(CompDocConstructor collection) throws XQueryException {
        boolean stopIfTyped = stopIfTypedFlag_;
        stopIfTypedFlag_ = false;
        try {
            typeExpression(collection);
        } finally {
            stopIfTypedFlag_ = stopIfTyped;
        }
    }

    //
    // Functions on types
    //
    /**
     * The static type of <code>fn:data</code> applied to a value of the given type: each node type
     * is replaced by the type of its typed value; atomic types stay. The result is a new type.
     *
     * @param type the type of the argument
     * @return the type of the atomized value
     * @throws XQueryException for a node whose typed value is undefined
     */
    public XQType fn_data(XQType type) throws XQueryException {
        assert type != null;
        if (type.isEmpty() || type.isNone()) {
            return XQType.createEmpty();
        }
        XQType result = type.forEachR(new XQType.UnaryFunctor() {
            public XQType f(XQType item) throws XQueryException {
                return atomize(item);
            }
        });
        return result == null ? XQType.createEmpty() : result;
    }

    /**
     * The static type of <code>fn:boolean</code>, the effective boolean value.
     *
     * @param type the type of the argument
     * @return a new <code>xs:boolean</code> type
     */
    public XQType fn_boolean(XQType type) {
        assert type != null;
        return XQType.createXsBoolean();
    }

    /**
     * The typed value of a single item type, with the occurrence of the item.
     */
    private static XQType atomize(XQType item) {
        XQType result;
        int occurrence = item.getOccurrence();
        if (item.isAtomicType() || item.isJavaObject()) {
            return (XQType)item.clone();
        }
        if (item instanceof XQElemuteType) {
            XQElemuteType elemute = (XQElemuteType)item;
            XQSchemaType schemaType = elemute.getSchemaType();
            if (schemaType == null || elemute.isUntyped() || elemute.isPreserve() || schemaType instanceof XQXsAnyType
                    || schemaType.isXdtUntypedAtomic()) {
                result = XQType.createXdtUntypedAtomic();
            } else if (schemaType.isAtomicType()) {
                result = XQType.create(schemaType.getType());
            } else if (schemaType.isSimpleType()) {
                // lists and unions of atomic types
                result = XQType.createXdtAnyAtomicType();
                occurrence = Quantifier.product(occurrence, Quantifier.ZERO_OR_MORE);
            } else if (schemaType.isComplexOfSimpleContent()) {
                SchemaType content = ((ComplexType)schemaType.getType()).getSimpleContentType();
                result = XQType.create(content);
                if (!result.isAtomicType()) {
                    result = XQType.createXdtAnyAtomicType();
                    occurrence = Quantifier.product(occurrence, Quantifier.ZERO_OR_MORE);
                }
            } else if (schemaType.isComplexOfMixedContent()) {
                result = XQType.createXdtUntypedAtomic();
            } else {
                // element-only content has no typed value; what reaches fn:data at run time is
                // unknown statically
                result = XQType.createXdtAnyAtomicType();
            }
        } else if (item.isComment() || item.isPI()) {
            result = XQType.createXsString();
        } else if (item.isNode()) {
            // document and text nodes
            result = XQType.createXdtUntypedAtomic();
        } else {
            result = XQType.createXdtAnyAtomicType();
        }
        result.setOccurrence(occurrence);
        return result;
    }

    //
    // Static helpers used by the algebra
    //
    /**
     * Tells whether expressions of the given kind carry a static type after typing.
     *
     * @param exprKind an expression kind code
     * @return <code>true</code> if the type visitor gives expressions of the kind a type
     */
    public static boolean exprHasXQType(int exprKind) {
        switch (exprKind) {
        case 0:     // additive
        case 1:     // and
        case 5:     // attribute value
        case 6:     // axis step
        case 9:     // cast
        case 10:    // castable
        case 12:    // computed constructors
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:    // comparison
        case 20:    // context item
        case 24:    // direct constructors
        case 25:
        case 26:
        case 29:    // sequence
        case 30:    // FLWOR
        case 31:    // filter
        case 32:    // function call
        case 34:    // if
        case 36:    // instance of
        case 37:    // intersect, except
        case 42:    // multiplicative
        case 45:    // or
        case 51:    // parameter
        case 53:    // path
        case 56:    // quantified
        case 57:    // range
        case 61:    // sequence type
        case 64:    // treat
        case 65:    // typeswitch
        case 66:    // unary
        case 67:    // union
        case 69:    // validate
        case 70:    // variable declaration
        case 71:    // variable reference
        case 75:    // attribute content
        case 76:    // direct attribute
        case 78:    // element content
        case 79:    // literal
        case 81:    // update expressions
        case 82:
        case 83:
        case 84:
        case 85:
        case 88:    // window clause
            return true;
        default:
            return false;
        }
    }

    /**
     * Tells whether a FLWOR expression has exactly one for or window clause: only then does a
     * positional filter in its where clause keep at most one tuple.
     */
    public static boolean hasSingleForClause(FLWORExpr expression) {
        int forCount = 0;
        for (ExpressionIterator it = expression.getVariables().iterator(); it.hasNext(); ) {
            VarDecl decl = (VarDecl) it.next();
            if (decl.isFor() || decl.getType() == VarDecl.WINDOW) {
                forCount++;
            }
        }
        return forCount == 1;
    }

    /**
     * Tells whether a where clause keeps at most one binding of its FLWOR expression: it compares a
     * positional variable for equality with a number that does not change from binding to binding.
     *
     * @param whereClause the where clause
     * @return <code>true</code> for a positional filter
     */
    public static boolean isPositionalFilterInWhere(Expression whereClause) {
        if (whereClause == null || whereClause.getExpressionKind() != Expression.COMPARISON_EXPR) {
            return false;
        }
        ComparisonExpr comparison = (ComparisonExpr)whereClause;
        int operator = comparison.getOperator();
        if (operator != ComparisonExpr.EQ && operator != ComparisonExpr.EQUAL) {
            return false;
        }
        Expression lhs = comparison.getLeftHandSide();
        Expression rhs = comparison.getRightHandSide();
        return (isPositionalVariable(lhs) && isFixedNumber(rhs)) || (isPositionalVariable(rhs) && isFixedNumber(lhs));
    }

    private static boolean isPositionalVariable(Expression expression) {
        if (expression.getExpressionKind() != Expression.VAR_NAME) {
            return false;
        }
        VarDecl decl = ((VarName)expression).getVariableDeclaration();
        return decl != null && decl.isPositional();
    }

    private static boolean isFixedNumber(Expression expression) {
        if (expression.getExpressionKind() == Expression.LITERAL) {
            return ((Literal)expression).isNumeric();
        }
        if (expression.getExpressionKind() == Expression.VAR_NAME) {
            VarDecl decl = ((VarName)expression).getVariableDeclaration();
            XQType type = expression.getXQType();
            return decl != null && (decl.isProlog() || decl.isParam()) && type != null && type.quantifier() == Quantifier.ONE
                    && type.isNumeric();
        }
        return false;
    }

    /**
     * The type of the nodes a transform expression copies: atomic values become text nodes and the
     * nodes are taken out of the trees they come from.
     *
     * @param type the type of the copied value
     * @return the type of the copies
     */
    public static XQType fs_item_sequence_to_node_sequence_for_transform(XQType type) {
        return itemSequenceToNodeSequence(type, false);
    }

    /**
     * The first element type of a type, looking into sequences and unions.
     *
     * @param type a type
     * @return the first element type, or <code>null</code> if there is none
     */
    public static XQElemuteType getFirstElementType(XQType type) {
        if (type instanceof XQElemuteType && type.isElement()) {
            return (XQElemuteType)type;
        }
        if (type instanceof XQTypeOperation) {
            Iterator iter = ((XQTypeOperation)type).getIterator();
            while (iter.hasNext()) {
                XQElemuteType element = getFirstElementType((XQType)iter.next());
                if (element != null) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Converts the items of a content sequence to nodes: atomic values become text nodes and the
     * node types are copied out of their trees. With <code>unwrapDocuments</code> set, a document
     * node stands for its children, as in the content of an element.
     */
    private static XQType itemSequenceToNodeSequence(XQType type, final boolean unwrapDocuments) {
        if (type.isEmpty() || type.isNone()) {
            return type;
        }
        try {
            XQType result = type.forEachR(new XQType.UnaryFunctor() {
                public XQType f(XQType item) {
                    XQType node;
                    if (item.isAtomicType() || item.isJavaObject() || !item.isNode()) {
                        node = XQType.createText();
                    } else if (unwrapDocuments && item.isDocument()) {
                        XQType content = ((XQDocumentType)item).getContentSequence();
                        if (content == null) {
                            content = XQType.createNode().setOccurrence(Quantifier.ZERO_OR_MORE);
                        }
                        node = detach(content);
                        node = XQType.copyMultiplyOccurrence(node, Quantifier.ZERO_OR_MORE);
                        return XQType.copyMultiplyOccurrence(node, item.getOccurrence());
                    } else {
                        node = (XQType)item.clone();
                        ((XQSingleType)node).setTreeNode(null);
                    }
                    node.setOccurrence(item.getOccurrence());
                    return node;
                }
            });
            return result == null ? XQType.createEmpty() : result;
        } catch (XQueryException ex) {
            assert false; // the functor throws no exception
            return type;
        }
    }

    /**
     * A copy of a type whose node types belong to no tree.
     */
    private static XQType detach(XQType type) {
        if (type.isEmpty() || type.isNone()) {
            return type;
        }
        try {
            XQType result = type.forEachR(new XQType.UnaryFunctor() {
                public XQType f(XQType item) {
                    if (item instanceof XQSingleType && ((XQSingleType)item).getTreeNode() != null) {
                        XQType copy = (XQType)item.clone();
                        ((XQSingleType)copy).setTreeNode(null);
                        return copy;
                    }
                    return (XQType)item.clone();
                }
            });
            return result == null ? XQType.createEmpty() : result;
        } catch (XQueryException ex) {
            assert false; // the functor throws no exception
            return type;
        }
    }

    //
    // Function inlining
    //
    /**
     * Called after a function call has been typed, before the visitor leaves it. The base visitor
     * has nothing more to do there; subclasses record the calls.
     *
     * @param expression the typed function call
     * @throws XQueryException for an error of the subclass
     */
    public void postVisitFunctionCall(FunctionCall expression) throws XQueryException {
        assert expression.getXQType() != null;
    }

    /**
     * Types a call of a user-defined function by typing the function body with the types of the
     * arguments. The parameters whose types are inlined take the types of their arguments where
     * these fit the declared types; the other parameters keep their declared types.
     *
     * @param expression the function call
     * @param decl       the declaration of the called function
     * @param types      the types of the arguments, in order
     * @return the type of the call
     * @throws XQueryException for a static type error in the body
     */
    protected XQType typeFunctionCallInlined(FunctionCall expression, FunctionDecl decl, ArrayList types)
            throws XQueryException {
        assert decl.getBody() != null;
        busyInlining_.add(decl);
        XQType savedFocus = focus_;
        boolean savedStopIfTyped = stopIfTypedFlag_;
        try {
            if (decl.hasParameters()) {
                ExpressionList parameters = decl.getParameters();
                for (int ix = 0; ix < parameters.size(); ix++) {
                    Param param = (Param)parameters.get(ix);
                    XQType pt = param.getXQTypeOrNone();
                    XQType at = (ix < types.size()) ? (XQType)types.get(ix) : pt;
                    XQType type = pt;
                    if (isParameterInlined(param)) {
                        type = effectiveParameterType(pt, at);
                    }
                    VarDecl paramDecl = param.getName().getVariableDeclaration();
                    if (paramDecl != null) {
                        paramDecl.setXQType(type);
                    }
                    param.getName().setXQType(type);
                }
            }
            // the body is typed for this call: nothing in it is stale
            focus_ = null;
            stopIfTypedFlag_ = false;
            Expression body = decl.getBody();
            body.accept(this);
            XQType type = body.getXQTypeOrNone();
            if (decl.hasResultType()) {
                type = checkResultType(decl, type);
            }
            return type;
        } finally {
            focus_ = savedFocus;
            stopIfTypedFlag_ = savedStopIfTyped;
            busyInlining_.remove(decl);
        }
    }

    /**
     * Tells whether the function of a call is being inlined already, so that a recursive call is
     * typed by the declaration.
     */
    protected boolean isBusyInliningFunction(FunctionCall expression) {
        FunctionDecl[] decls = expression.getFunctionDeclarations();
        return decls != null && decls.length == 1 && busyInlining_.contains(decls[0]);
    }

    /**
     * Tells whether calls of a function are typed by inlining its body: the function is
     * user-defined, has a body of its own and does not call itself.
     */
    protected boolean isFunctionInlined(FunctionDecl decl) {
        return decl.isUserDefined() && !decl.isExternal() && !decl.isRecursive() && decl.getBody() != null;
    }

    /**
     * Tells whether a parameter takes the type of its argument, which holds for the parameters of
     * inlined functions.
     */
    protected boolean isParameterInlined(Param param) {
        Expression parent = param.getParent();
        return parent != null && parent.getExpressionKind() == Expression.FUNCTION_DECL && isFunctionInlined((FunctionDecl)parent);
    }

    /**
     * The argument type replaces the parameter type when it fits it; an atomic parameter type
     * takes the atomized argument type.
     */
    private XQType effectiveParameterType(XQType pt, XQType at) throws XQueryException {
        if (pt.isAtomicType()) {
            at = fn_data(at);
        }
        if (at.isEmpty() || at.isNone()) {
            return pt;
        }
        return XQType.typeMatch(at, pt) ? at : pt;
    }

    //
    // Declarations
    //
    public void visit(FunctionDecl expression) throws XQueryException {
        // cloning passes null here
        if (expression == null) {
            return;
        }
        if (busyFunctionDecls_.contains(expression)) {
            return;
        }
        busyFunctionDecls_.add(expression);
        XQType savedFocus = focus_;
        try {
            typeSignature(expression);
            Expression body = expression.getBody();
            if (body != null && !expression.isExternal() && !skip(body)) {
                focus_ = null;
                body.accept(this);
                if (expression.hasResultType()) {
                    checkResultType(expression, body.getXQTypeOrNone());
                }
            }
        } finally {
            focus_ = savedFocus;
            busyFunctionDecls_.remove(expression);
        }
    }

    /**
     * Types the parameters and the result type of a function declaration. The declaration gets the
     * declared result type.
     */
    private void typeSignature(FunctionDecl decl) throws XQueryException {
        if (decl.hasParameters()) {
            ExpressionIterator iter = decl.getParameters().iterator();
            while (iter.hasNext()) {
                iter.next().accept(this);
            }
        }
        XQType resultType;
        if (decl.hasResultType()) {
            SequenceType st = decl.getResultType();
            st.accept(this);
            resultType = st.getXQType();
        } else {
            resultType = XQType.createItem().setOccurrence(Quantifier.ZERO_OR_MORE);
        }
        decl.setXQType(resultType);
    }

    /**
     * A function declaration whose signature has not been typed yet is typed first.
     */
    private void ensureSignature(FunctionDecl decl) throws XQueryException {
        if (decl.getXQType() == null || (decl.hasResultType() && decl.getResultType().getXQType() == null)) {
            typeSignature(decl);
        }
    }

    /**
     * Checks the type of a function body against the declared result type; the result is the type
     * the call has.
     */
    private XQType checkResultType(FunctionDecl decl, XQType bodyType) throws XQueryException {
        SequenceType st = decl.getResultType();
        XQType rt = st.getXQType();
        if (rt == null) {
            st.accept(this);
            rt = st.getXQType();
        }
        MappedExpressionLocation loc = new MappedExpressionLocation(decl.getBody(), getLocationUri(decl),
                MappedExpressionLocation.FUNCTION, decl.getName().toString(), 0);
        return checkSequenceType(bodyType, rt, loc, decl.getBody());
    }

    public void visit(Param expression) throws XQueryException {
        if (expression == null) {
            return;
        }
        XQType type;
        if (expression.hasTypeDeclaration()) {
            SequenceType st = expression.getTypeDeclaration();
            st.accept(this);
            type = st.getXQType();
        } else {
            type = XQType.createItem().setOccurrence(Quantifier.ZERO_OR_MORE);
        }
        expression.setXQType(type);
        VarName name = expression.getName();
        VarDecl decl = name.getVariableDeclaration();
        if (decl != null && !busyInlining_.contains(expression.getParent())) {
            decl.setXQType(type);
        }
        name.setXQType(decl != null && decl.getXQType() != null ? decl.getXQType() : type);
    }

    public void visit(VarDecl expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        XQType type;
        switch (expression.getType()) {
        case VarDecl.PROLOG: // prolog
            type = typePrologVariable(expression);
            break;
        case VarDecl.FOR: // for
        case VarDecl.QUANTIFIED: // some, every
            type = typeForVariable(expression);
            break;
        case VarDecl.LET: // let
            type = typeLetVariable(expression);
            break;
        case VarDecl.POSITIONAL: // at
            type = XQType.createXsInteger();
            break;
        case VarDecl.TRANSFORM: // copy
            {
                Expression e = expression.getExpression();
                e.accept(this);
                XQType et = e.getXQTypeOrNone();
                if (!skipXufAnalysis_ && (et.isEmpty() || et.isTwoOrMore() || !hasNode(et))) {
                    throw createException(MediatorMessage.Messages, "XUTY0013", e, null);
                }
                type = fs_item_sequence_to_node_sequence_for_transform(et);
            }
            break;
        case VarDecl.TYPESWITCH: // typeswitch case or default variable
        case VarDecl.PARAM: // parameter
        case VarDecl.WINDOW_CONDITION: // window condition variables
        default:
            {
                // typed by the expression that binds them
                type = expression.getXQType();
                if (type == null && expression.getExpression() != null) {
                    expression.getExpression().accept(this);
                    type = expression.getExpression().getXQTypeOrNone();
                }
                if (type == null && expression.hasTypeDeclaration()) {
                    expression.getTypeDeclaration().accept(this);
                    type = expression.getTypeDeclaration().getXQType();
                }
                if (type == null) {
                    type = XQType.createItem().setOccurrence(Quantifier.ZERO_OR_MORE);
                }
            }
            break;
        }
        setVariableType(expression, type);
    }

    /**
     * External variables have their declared type, or the type they were given already; the others
     * the type of their initializing expression where it fits the declared type.
     */
    private XQType typePrologVariable(VarDecl expression) throws XQueryException {
        busyVarDecls_.add(expression);
        XQType savedFocus = focus_;
        try {
            XQType declared = null;
            if (expression.hasTypeDeclaration()) {
                SequenceType st = expression.getTypeDeclaration();
                st.accept(this);
                declared = st.getXQType();
            }
            if (expression.isExternal()) {
                XQType type = expression.getXQType();
                if (type != null) {
                    return type;
                }
                return declared != null ? declared : XQType.createItem().setOccurrence(Quantifier.ZERO_OR_MORE);
            }
            Expression e = expression.getExpression();
            focus_ = staticContext_.getContextItemType();
            e.accept(this);
            XQType type = e.getXQTypeOrNone();
            if (declared != null) {
                MappedExpressionLocation loc = new MappedExpressionLocation(e, getLocationUri(expression),
                        MappedExpressionLocation.VARIABLE, expression.getName().toString(), 0);
                type = checkSequenceType(type, declared, loc, e);
            }
            return type;
        } finally {
            focus_ = savedFocus;
            busyVarDecls_.remove(expression);
        }
    }

    /**
     * A for variable stands for one item of the bound sequence at a time.
     */
    private XQType typeForVariable(VarDecl expression) throws XQueryException {
        Expression e = expression.getExpression();
        e.accept(this);
        XQType et = e.getXQTypeOrNone();
        XQType type = et.isEmpty() ? XQType.createEmpty() : itemType(et);
        if (expression.hasTypeDeclaration()) {
            SequenceType st = expression.getTypeDeclaration();
            st.accept(this);
            XQType declared = itemType(st.getXQType());
            if (!type.isEmpty()) {
                MappedExpressionLocation loc = new MappedExpressionLocation(e, getLocationUri(expression),
                        MappedExpressionLocation.VARIABLE, expression.getName().toString(), 0);
                type = checkSequenceType(type, declared, loc, e);
            }
        }
        if (expression.hasPositionalVar()) {
            VarDecl positional = expression.getPositionalVar();
            setVariableType(positional, XQType.createXsInteger());
        }
        return type;
    }

    private XQType typeLetVariable(VarDecl expression) throws XQueryException {
        Expression e = expression.getExpression();
        e.accept(this);
        XQType type = e.getXQTypeOrNone();
        if (expression.hasTypeDeclaration()) {
            SequenceType st = expression.getTypeDeclaration();
            st.accept(this);
            MappedExpressionLocation loc = new MappedExpressionLocation(e, getLocationUri(expression),
                    MappedExpressionLocation.VARIABLE, expression.getName().toString(), 0);
            type = checkSequenceType(type, st.getXQType(), loc, e);
        }
        return type;
    }

    /**
     * Sets the type of a variable declaration and, unless retyping is off, passes a changed type on
     * to the references outside the expression being typed.
     */
    private void setVariableType(VarDecl decl, XQType type) {
        XQType old = decl.getXQType();
        decl.setXQType(type);
        if (noRetypeFlag_ || (old != null && old.equals(type))) {
            return;
        }
        ExpressionIterator iter = decl.getReferences();
        while (iter.hasNext()) {
            Expression reference = iter.next();
            if (typingRoot_ == null || (reference != typingRoot_ && !reference.hasAncestor(typingRoot_))) {
                reference.setXQType(type);
            }
        }
    }

    public void visit(VarName expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        VarDecl decl = expression.getVariableDeclaration();
        XQType type = null;
        if (decl != null) {
            type = decl.getXQType();
            if (type == null && !busyVarDecls_.contains(decl)) {
                // a declaration not typed yet is typed in its own focus
                if (decl.isProlog()) {
                    decl.accept(this);
                } else if (decl.getParent() != null && !decl.isParam()) {
                    busyVarDecls_.add(decl);
                    try {
                        typeExpression(decl);
                    } finally {
                        busyVarDecls_.remove(decl);
                    }
                }
                type = decl.getXQType();
            }
            if (type == null && decl.hasTypeDeclaration()) {
                SequenceType st = decl.getTypeDeclaration();
                st.accept(this);
                type = st.getXQType();
            }
        }
        if (type == null) {
            type = expression.getXQType();
        }
        if (type == null) {
            type = XQType.createItem().setOccurrence(Quantifier.ZERO_OR_MORE);
        }
        expression.setXQType(type);
    }

    public void visit(WindowClause expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression e = expression.getExpression();
        e.accept(this);
        XQType et = e.getXQTypeOrNone();
        XQType item = et.isEmpty() ? XQType.createEmpty() : itemType(et);
        if (expression.hasTypeDeclaration()) {
            SequenceType st = expression.getTypeDeclaration();
            st.accept(this);
        }
        XQType optionalItem = item.isEmpty() ? item : XQType.copyChangeOccurrence(item, Quantifier.ZERO_OR_ONE);
        XQType integer = XQType.createXsInteger();
        if (expression.hasStartItem()) {
            setVariableType(expression.getStartItem(), item);
        }
        if (expression.hasStartItemPosition()) {
            setVariableType(expression.getStartItemPosition(), integer);
        }
        if (expression.hasStartPreviousItem()) {
            setVariableType(expression.getStartPreviousItem(), optionalItem);
        }
        if (expression.hasStartNextItem()) {
            setVariableType(expression.getStartNextItem(), optionalItem);
        }
        if (expression.hasEndItem()) {
            setVariableType(expression.getEndItem(), item);
        }
        if (expression.hasEndItemPosition()) {
            setVariableType(expression.getEndItemPosition(), integer);
        }
        if (expression.hasEndPreviousItem()) {
            setVariableType(expression.getEndPreviousItem(), optionalItem);
        }
        if (expression.hasEndNextItem()) {
            setVariableType(expression.getEndNextItem(), optionalItem);
        }
        XQType savedFocus = focus_;
        try {
            expression.getStartCondition().accept(this);
            if (expression.hasEndCondition()) {
                expression.getEndCondition().accept(this);
            }
        } finally {
            focus_ = savedFocus;
        }
        // the window variable holds one window: one or more items of the sequence
        XQType type = item.isEmpty() ? item : XQType.copyChangeOccurrence(item, Quantifier.ONE_OR_MORE);
        setVariableType(expression, type);
    }

    //
    // Modules and prolog
    //
    public void visit(MainModule expression) throws XQueryException {
        if (expression.hasProlog()) {
            expression.getProlog().accept(this);
        }
        XQType savedFocus = focus_;
        try {
            focus_ = staticContext_.getContextItemType();
            Expression body = expression.getQueryBody();
            if (!skip(body)) {
                body.accept(this);
            }
        } finally {
            focus_ = savedFocus;
        }
    }

    public void visit(LibraryModule expression) throws XQueryException {
        if (expression.hasProlog()) {
            expression.getProlog().accept(this);
        }
    }

    /**
     * The variables of a prolog are typed before its functions.
     */
    public void visit(Prolog expression) throws XQueryException {
        if (!expression.hasDeclarations()) {
            return;
        }
        ExpressionIterator iter = expression.getDeclarations().iterator();
        while (iter.hasNext()) {
            Expression declaration = iter.next();
            if (declaration.getExpressionKind() == Expression.VAR_DECL) {
                declaration.accept(this);
            }
        }
        iter = expression.getDeclarations().iterator();
        while (iter.hasNext()) {
            Expression declaration = iter.next();
            if (declaration.getExpressionKind() == Expression.FUNCTION_DECL) {
                declaration.accept(this);
            }
        }
    }

    // Declarations without a type
    public void visit(VersionDecl expression) throws XQueryException {
    }

    public void visit(NamespaceDecl expression) throws XQueryException {
    }

    public void visit(BoundarySpaceDecl expression) throws XQueryException {
    }

    public void visit(DefaultNamespaceDecl expression) throws XQueryException {
    }

    public void visit(DefaultCollationDecl expression) throws XQueryException {
    }

    public void visit(BaseURIDecl expression) throws XQueryException {
    }

    public void visit(SchemaImport expression) throws XQueryException {
    }

    public void visit(ModuleImport expression) throws XQueryException {
    }

    public void visit(ModuleDecl expression) throws XQueryException {
    }

    public void visit(ConstructionDecl expression) throws XQueryException {
    }

    public void visit(EmptyOrderDecl expression) throws XQueryException {
    }

    public void visit(CopyNamespacesDecl expression) throws XQueryException {
    }

    public void visit(OptionDecl expression) throws XQueryException {
    }

    public void visit(OrderingModeDecl expression) throws XQueryException {
    }

    public void visit(RevalidationDecl expression) throws XQueryException {
    }

    public void visit(Pragma expression) throws XQueryException {
    }

    /**
     * A list is typed item by item; it has no type of its own.
     */
    public void visit(ExpressionList expression) throws XQueryException {
        ExpressionIterator iter = expression.iterator();
        while (iter.hasNext()) {
            iter.next().accept(this);
        }
    }

    //
    // Primary expressions
    //
    public void visit(Literal expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        XQType type;
        switch (expression.getType()) {
        case Literal.DECIMAL:
            type = XQType.createXsDecimal();
            break;
        case Literal.DOUBLE:
            type = XQType.createXsDouble();
            break;
        case Literal.INTEGER:
            type = XQType.createXsInteger();
            break;
        default:
            type = XQType.createXsString();
            break;
        }
        expression.setXQType(type);
    }

    /**
     * The comma operator; the empty sequence <code>()</code> has the empty type.
     */
    public void visit(Expr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        ArrayList types = new ArrayList();
        ExpressionIterator iter = expression.getSequence().iterator();
        while (iter.hasNext()) {
            Expression item = iter.next();
            item.accept(this);
            XQType type = item.getXQTypeOrNone();
            if (!type.isEmpty()) {
                types.add(type);
            }
        }
        XQType type;
        if (types.size() == 0) {
            type = XQType.createEmpty();
        } else if (types.size() == 1) {
            type = (XQType)types.get(0);
        } else {
            type = XQType.createSequence(types);
        }
        expression.setXQType(type);
    }

    public void visit(ContextItemExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        if (focus_ == null) {
            throw createContextItemException(expression);
        }
        expression.setXQType(itemType(focus_));
    }

    //
    // Operators
    //
    public void visit(OrExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getLeftHandSide().accept(this);
        expression.getRightHandSide().accept(this);
        expression.setXQType(XQType.createXsBoolean());
    }

    public void visit(AndExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getLeftHandSide().accept(this);
        expression.getRightHandSide().accept(this);
        expression.setXQType(XQType.createXsBoolean());
    }

    /**
     * Value and node comparisons give an optional boolean when an operand may be empty, general
     * comparisons always give a boolean. A value comparison of operands that can never be compared
     * raises XPTY0004.
     */
    public void visit(ComparisonExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression lhs = expression.getLeftHandSide();
        Expression rhs = expression.getRightHandSide();
        lhs.accept(this);
        rhs.accept(this);
        XQType t1 = lhs.getXQTypeOrNone();
        XQType t2 = rhs.getXQTypeOrNone();
        XQType type = XQType.createXsBoolean();
        if (expression.isGeneralComparison()) {
            XQType a1 = fn_data(t1);
            XQType a2 = fn_data(t2);
            if (!a1.isEmpty() && !a2.isEmpty() && !anyPair(a1, a2, COMPARABLE_GENERAL)) {
                throw createOperatorException(expression, a1, a2);
            }
        } else {
            XQType a1 = expression.isNodeComparison() ? t1 : fn_data(t1);
            XQType a2 = expression.isNodeComparison() ? t2 : fn_data(t2);
            if (a1.isEmpty() || a2.isEmpty()) {
                type = XQType.createEmpty();
            } else {
                if (expression.isValueComparison()) {
                    checkSingleOperand(lhs, a1);
                    checkSingleOperand(rhs, a2);
                    if (!anyPair(a1, a2, COMPARABLE_VALUE)) {
                        throw createOperatorException(expression, a1, a2);
                    }
                }
                if (a1.isNillable() || a2.isNillable()) {
                    type.setOccurrence(Quantifier.ZERO_OR_ONE);
                }
            }
        }
        expression.setXQType(type);
    }

    public void visit(RangeExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getLeftHandSide().accept(this);
        expression.getRightHandSide().accept(this);
        XQType t1 = fn_data(expression.getLeftHandSide().getXQTypeOrNone());
        XQType t2 = fn_data(expression.getRightHandSide().getXQTypeOrNone());
        XQType type;
        if (t1.isEmpty() || t2.isEmpty()) {
            type = XQType.createEmpty();
        } else {
            type = XQType.createXsInteger().setOccurrence(Quantifier.ZERO_OR_MORE);
        }
        expression.setXQType(type);
    }

    public void visit(AdditiveExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getLeftHandSide().accept(this);
        expression.getRightHandSide().accept(this);
        int op = expression.getOperator() == AdditiveExpr.PLUS ? OP_PLUS : OP_MINUS;
        expression.setXQType(typeArithmetic(expression, op, expression.getLeftHandSide().getXQTypeOrNone(),
                expression.getRightHandSide().getXQTypeOrNone()));
    }

    public void visit(MultiplicativeExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getLeftHandSide().accept(this);
        expression.getRightHandSide().accept(this);
        int op;
        switch (expression.getOperator()) {
        case MultiplicativeExpr.MULTIPLY:
            op = OP_MULTIPLY;
            break;
        case MultiplicativeExpr.DIV:
            op = OP_DIV;
            break;
        case MultiplicativeExpr.IDIV:
            op = OP_IDIV;
            break;
        default:
            op = OP_MOD;
            break;
        }
        expression.setXQType(typeArithmetic(expression, op, expression.getLeftHandSide().getXQTypeOrNone(),
                expression.getRightHandSide().getXQTypeOrNone()));
    }

    /**
     * Unary plus and minus keep the numeric type of the operand.
     */
    public void visit(UnaryExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression operand = expression.getExpression();
        operand.accept(this);
        XQType t = fn_data(operand.getXQTypeOrNone());
        if (t.isEmpty()) {
            expression.setXQType(XQType.createEmpty());
            return;
        }
        final ArrayList results = new ArrayList();
        Iterator iter = members(t).iterator();
        while (iter.hasNext()) {
            XQType item = (XQType)iter.next();
            if (item.isXdtUntypedAtomic()) {
                results.add(XQType.createXsDouble());
            } else if (item.isNumeric() || (item instanceof XQXdtAnyAtomicType)) {
                results.add(item.prime());
            }
        }
        if (results.isEmpty()) {
            throw createOperatorException(expression, t, null);
        }
        XQType type = XQType.createUnion(results);
        type = XQType.copyChangeOccurrence(type, t.isNillable() ? Quantifier.ZERO_OR_ONE : Quantifier.ONE);
        expression.setXQType(type);
    }

    public void visit(UnionExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression lhs = expression.getLeftHandSide();
        Expression rhs = expression.getRightHandSide();
        lhs.accept(this);
        rhs.accept(this);
        XQType t1 = lhs.getXQTypeOrNone();
        XQType t2 = rhs.getXQTypeOrNone();
        checkNodes(expression, t1);
        checkNodes(expression, t2);
        XQType type;
        if (t1.isEmpty()) {
            type = t2;
        } else if (t2.isEmpty()) {
            type = t1;
        } else {
            type = XQType.union(itemType(t1), itemType(t2));
            type = XQType.copyChangeOccurrence(type, Quantifier.sequence(t1.quantifier(), t2.quantifier()));
        }
        expression.setXQType(type);
    }

    /**
     * The result of intersect and except has the node types of the left operand; it may be empty,
     * and it is at most as long as that operand.
     */
    public void visit(IntersectExceptExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression lhs = expression.getLeftHandSide();
        Expression rhs = expression.getRightHandSide();
        lhs.accept(this);
        rhs.accept(this);
        XQType t1 = lhs.getXQTypeOrNone();
        XQType t2 = rhs.getXQTypeOrNone();
        checkNodes(expression, t1);
        checkNodes(expression, t2);
        XQType type;
        if (t1.isEmpty() || (expression.getOperator() == IntersectExceptExpr.INTERSECT && t2.isEmpty())) {
            type = XQType.createEmpty();
        } else {
            type = XQType.copyChangeOccurrence(itemType(t1), Quantifier.product(t1.quantifier(), Quantifier.ZERO_OR_ONE));
        }
        expression.setXQType(type);
    }

    //
    // Paths
    //
    /**
     * Each step is typed with the items of the step before it as its focus; an absolute path starts
     * at the root of the focus.
     */
    public void visit(PathExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        XQType savedFocus = focus_;
        try {
            if (expression.isAbsolute()) {
                if (focus_ == null) {
                    throw createContextItemException(expression);
                }
                focus_ = rootType(focus_);
            }
            XQType type = focus_;
            ExpressionList steps = expression.getSteps();
            for (int ix = 0; ix < steps.size(); ix++) {
                Expression step = steps.get(ix);
                if (ix > 0) {
                    checkNodes(step, type);
                    focus_ = type;
                }
                if (!skip(step)) {
                    step.accept(this);
                }
                XQType stepType = step.getXQTypeOrNone();
                if (ix == 0 || step.getExpressionKind() == Expression.AXIS_STEP || type.isEmpty()) {
                    // an axis step is typed over the whole focus
                    type = stepType;
                } else {
                    type = XQType.copyMultiplyOccurrence(stepType, type.quantifier());
                }
                if (type.isEmpty()) {
                    type = XQType.createEmpty();
                }
            }
            if (steps.size() == 0) {
                type = focus_;
            }
            expression.setXQType(type);
        } finally {
            focus_ = savedFocus;
        }
    }

    /**
     * The step is resolved for every node type of the focus through the path resolver; then the
     * predicates are applied.
     */
    public void visit(AxisStep expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        if (focus_ == null) {
            throw createContextItemException(expression);
        }
        XQType focus = focus_;
        XQType type = XQType.createEmpty();
        if (!focus.isEmpty() && !focus.isNone()) {
            checkNodes(expression, focus);
            XQType result = null;
            Iterator iter = members(focus).iterator();
            while (iter.hasNext()) {
                XQType member = (XQType)iter.next();
                if (!(member instanceof XQNodeType)) {
                    continue;
                }
                XQNodeType node = (XQNodeType)member;
                if (node.getTreeNode() == null && (node.isElement() || node.isDocument())) {
                    PathResolver.xQType2XTree(node);
                }
                XQType r = pathResolver_.resolveStep(node, expression);
                if (r == null) {
                    r = XQType.createEmpty();
                }
                if (!r.isEmpty()) {
                    r = XQType.copyMultiplyOccurrence(r, node.getOccurrence());
                }
                result = (result == null) ? r : XQType.union(result, r);
            }
            if (result != null) {
                type = result;
            }
            if (type.isEmpty() && xp0005Flag_) {
                ErrorContext context = new ErrorContext();
                context.expr_ = expression;
                context.name1_ = expression.toString(false, true);
                throw createTypeException("TY0001", context);
            }
            if (!type.isEmpty()) {
                type = XQType.copyMultiplyOccurrence(type, focus.quantifier());
            }
        }
        if (expression.hasPredicates()) {
            type = typePredicates(expression, type);
        }
        expression.setXQType(type);
    }

    public void visit(FilterExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression primary = expression.getExpression();
        primary.accept(this);
        XQType type = primary.getXQTypeOrNone();
        if (expression.hasPredicates()) {
            type = typePredicates(expression, type);
        }
        expression.setXQType(type);
    }

    /**
     * Types the predicates of a step with the items of the step as focus. A numeric predicate keeps
     * at most one item, for an axis step one per context node; any other may drop items.
     */
    private XQType typePredicates(StepExpr expression, XQType type) throws XQueryException {
        XQType savedFocus = focus_;
        try {
            ExpressionIterator iter = expression.getPredicates().iterator();
            while (iter.hasNext()) {
                Expression predicate = iter.next();
                focus_ = type;
                if (!skip(predicate)) {
                    predicate.accept(this);
                }
                if (type.isEmpty()) {
                    continue;
                }
                XQType pt = predicate.getXQTypeOrNone();
                int occurrence;
                if (!pt.isEmpty() && pt.quantifier() == Quantifier.ONE && pt.isNumeric()) {
                    occurrence = expression.getExpressionKind() == Expression.AXIS_STEP
                            ? Quantifier.product(savedFocus.quantifier(), Quantifier.ZERO_OR_ONE) : Quantifier.ZERO_OR_ONE;
                } else {
                    occurrence = Quantifier.product(type.quantifier(), Quantifier.ZERO_OR_ONE);
                }
                type = XQType.copyChangeOccurrence(itemType(type), occurrence);
            }
        } finally {
            focus_ = savedFocus;
        }
        return type;
    }

    /**
     * The document node at the root of the trees of a focus, as an absolute path starts there.
     */
    private static XQType rootType(XQType focus) {
        XQType root = null;
        Iterator iter = members(focus).iterator();
        while (iter.hasNext()) {
            XQType member = (XQType)iter.next();
            XQType type = null;
            if (member instanceof XQSingleType && ((XQSingleType)member).getTreeNode() != null) {
                XQNodeType rootNode = ((XQSingleType)member).getTreeNode().getTree().getRoot().getXQType();
                if (rootNode.isDocument()) {
                    type = XQType.copyChangeOccurrence(rootNode, Quantifier.ONE);
                }
            }
            if (type == null) {
                type = XQType.createDocument();
            }
            root = (root == null) ? type : XQType.union(root, type);
        }
        return root == null ? XQType.createDocument() : root;
    }

    //
    // FLWOR, quantified, conditional expressions
    //
    /**
     * The return expression is evaluated once for each tuple of the for clauses: its type is repeated
     * by their quantifier. A where clause may drop tuples; a positional filter keeps at most one
     * when there is a single for clause.
     */
    public void visit(FLWORExpr expression) throws XQueryException {
        // cloning passes null here
        if (expression == null || skip(expression)) {
            return;
        }
        int quantifier = Quantifier.ONE;
        boolean empty = false;
        ExpressionIterator iter = expression.getVariables().iterator();
        while (iter.hasNext()) {
            VarDecl decl = (VarDecl)iter.next();
            decl.accept(this);
            if (decl.isFor() || decl.getType() == VarDecl.WINDOW) {
                XQType bound = decl.getExpression().getXQTypeOrNone();
                if (bound.isEmpty()) {
                    empty = true;
                } else if (decl.getType() == VarDecl.WINDOW) {
                    quantifier = Quantifier.product(quantifier, Quantifier.ZERO_OR_MORE);
                } else {
                    quantifier = Quantifier.product(quantifier, bound.quantifier());
                }
            }
        }
        if (expression.hasWhereClause()) {
            Expression where = expression.getWhereClause();
            where.accept(this);
            if (hasSingleForClause(expression) && isPositionalFilterInWhere(where)) {
                quantifier = Quantifier.ZERO_OR_ONE;
            } else {
                quantifier = Quantifier.product(quantifier, Quantifier.ZERO_OR_ONE);
            }
        }
        if (expression.hasOrderByClause()) {
            expression.getOrderByClause().accept(this);
        }
        Expression returnExpression = expression.getReturnExpression();
        returnExpression.accept(this);
        XQType type = returnExpression.getXQTypeOrNone();
        if (empty || type.isEmpty()) {
            type = XQType.createEmpty();
        } else if (quantifier != Quantifier.ONE) {
            type = XQType.copyChangeOccurrence(type, Quantifier.product(type.getOccurrence(), quantifier));
        }
        expression.setXQType(type);
    }

    public void visit(OrderByClause expression) throws XQueryException {
        ExpressionIterator iter = expression.getOrderSpecList().iterator();
        while (iter.hasNext()) {
            iter.next().accept(this);
        }
    }

    /**
     * An ordering key is a single atomic value, or empty.
     */
    public void visit(OrderSpec expression) throws XQueryException {
        Expression key = expression.getExpression();
        key.accept(this);
        XQType type = fn_data(key.getXQTypeOrNone());
        if (type.isTwoOrMore()) {
            MappedExpressionLocation loc = new MappedExpressionLocation(key, getLocationUri(key),
                    MappedExpressionLocation.EXPRESSION, key.getExpressionDescription(), 0);
            throw MediatorMessage.createMoreThanOneQuantifierException("xs:anyAtomicType?", loc);
        }
    }

    public void visit(QuantifiedExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        ExpressionIterator iter = expression.getVariables().iterator();
        while (iter.hasNext()) {
            iter.next().accept(this);
        }
        expression.getSatisfiesExpression().accept(this);
        expression.setXQType(XQType.createXsBoolean());
    }

    public void visit(IfExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getIfExpression().accept(this);
        Expression thenExpression = expression.getThenExpression();
        Expression elseExpression = expression.getElseExpression();
        thenExpression.accept(this);
        elseExpression.accept(this);
        expression.setXQType(choice(thenExpression.getXQTypeOrNone(), elseExpression.getXQTypeOrNone()));
    }

    /**
     * The type of a typeswitch is the choice of the types of its branches. Each case variable has
     * the type of its case; the default variable the type of the operand.
     */
    public void visit(TypeswitchExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression operand = expression.getTypeswitchExpression();
        operand.accept(this);
        XQType operandType = operand.getXQTypeOrNone();
        XQType type = null;
        ExpressionIterator iter = expression.getCaseClauses().iterator();
        while (iter.hasNext()) {
            CaseClause clause = (CaseClause)iter.next();
            SequenceType st = clause.getSequenceType();
            st.accept(this);
            if (clause.hasVarName()) {
                VarName name = clause.getVarName();
                if (name.getVariableDeclaration() != null) {
                    setVariableType(name.getVariableDeclaration(), st.getXQType());
                }
                name.setXQType(st.getXQType());
            }
            Expression returnExpression = clause.getReturnExpression();
            returnExpression.accept(this);
            XQType rt = returnExpression.getXQTypeOrNone();
            type = (type == null) ? rt : choice(type, rt);
        }
        if (expression.hasDefaultVarName()) {
            VarName name = expression.getDefaultVarName();
            if (name.getVariableDeclaration() != null) {
                setVariableType(name.getVariableDeclaration(), operandType);
            }
            name.setXQType(operandType);
        }
        Expression defaultExpression = expression.getDefaultReturnExpression();
        defaultExpression.accept(this);
        XQType rt = defaultExpression.getXQTypeOrNone();
        type = (type == null) ? rt : choice(type, rt);
        expression.setXQType(type);
    }

    /**
     * Case clauses are typed by their typeswitch expression.
     */
    public void visit(CaseClause expression) throws XQueryException {
        expression.getSequenceType().accept(this);
        expression.getReturnExpression().accept(this);
    }

    /**
     * The type of an expression that returns the value of one of two branches.
     */
    private static XQType choice(XQType t1, XQType t2) {
        if (t1.isNone()) {
            return t2;
        }
        if (t2.isNone()) {
            return t1;
        }
        if (t1.isEmpty() && t2.isEmpty()) {
            return XQType.createEmpty();
        }
        return XQType.union(t1, t2);
    }

    //
    // Types
    //
    public void visit(InstanceofExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getExpression().accept(this);
        expression.getSequenceType().accept(this);
        expression.setXQType(XQType.createXsBoolean());
    }

    /**
     * The value of a treat expression has the treated type.
     */
    public void visit(TreatExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression operand = expression.getExpression();
        operand.accept(this);
        SequenceType st = expression.getSequenceType();
        st.accept(this);
        expression.setXQType(st.getXQType());
    }

    public void visit(CastableExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getExpression().accept(this);
        expression.getSingleType().accept(this);
        expression.setXQType(XQType.createXsBoolean());
    }

    /**
     * A cast gives a value of the target type. The operand must be a single atomic value, or empty
     * when the target type allows it.
     */
    public void visit(CastExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression operand = expression.getExpression();
        operand.accept(this);
        SingleType singleType = expression.getSingleType();
        singleType.accept(this);
        XQType target = singleType.getXQType();
        XQType data = fn_data(operand.getXQTypeOrNone());
        MappedExpressionLocation loc = new MappedExpressionLocation(operand, getLocationUri(operand),
                MappedExpressionLocation.EXPRESSION, operand.getExpressionDescription(), 0);
        String expected = target.toString();
        if (data.isEmpty()) {
            if (!singleType.isZeroOrOne()) {
                throw MediatorMessage.createZeroQuantifierException(expected, loc);
            }
            expression.setXQType(XQType.createEmpty());
            return;
        }
        if (data.isTwoOrMore()) {
            throw MediatorMessage.createMoreThanOneQuantifierException(expected, loc);
        }
        XQType type = (XQType)target.clone();
        type.setOccurrence(data.isNillable() ? Quantifier.ZERO_OR_ONE : Quantifier.ONE);
        expression.setXQType(type);
    }

    /**
     * A single type has the atomic type it names, optional when marked so.
     */
    public void visit(SingleType expression) throws XQueryException {
        AtomicType atomicType = expression.getAtomicType();
        atomicType.accept(this);
        XQType type = (XQType)atomicType.getXQType().clone();
        type.setOccurrence(expression.isZeroOrOne() ? Quantifier.ZERO_OR_ONE : Quantifier.ONE);
        expression.setXQType(type);
    }

    /**
     * A sequence type has the type of its item type with its occurrence indicator.
     */
    public void visit(SequenceType expression) throws XQueryException {
        if (expression.isEmpty()) {
            expression.setXQType(XQType.createEmpty());
            return;
        }
        Expression itemType = expression.getItemType();
        itemType.accept(this);
        XQType type = (XQType)itemType.getXQType().clone();
        type.setOccurrence(Quantifier.fromSequenceTypeConstants(expression.getOccurrenceIndicator()));
        expression.setXQType(type);
    }

    /**
     * An atomic type names a built-in or schema type; it must be atomic, and neither
     * <code>xs:NOTATION</code> nor <code>xs:anyAtomicType</code> may be the target of a cast.
     */
    public void visit(AtomicType expression) throws XQueryException {
        QName name = expression.getName();
        SchemaType schemaType = lookupType(name);
        if (schemaType == null || !(schemaType.equals(SchemaManager.javaObjectType)
                || XQType.create(schemaType).isAtomicType())) {
            ErrorContext context = new ErrorContext();
            context.expr_ = expression;
            context.name1_ = name.toString();
            throw createTypeException("TY0005", context);
        }
        if (expression.getParent() != null && expression.getParent().getExpressionKind() == Expression.SINGLE_TYPE) {
            if (schemaType.equals(SchemaManager.notationType) || schemaType.equals(SchemaManager.anyAtomicTypeType)) {
                ErrorContext context = new ErrorContext();
                context.expr_ = expression;
                context.name1_ = name.toString();
                throw createTypeException("TY0005", context);
            }
        }
        XQType type;
        if (schemaType.equals(SchemaManager.javaObjectType)) {
            type = XQType.createJavaObjectType();
        } else {
            type = XQType.create(schemaType);
        }
        expression.setXQType(type);
    }

    public void visit(AnyItemType expression) throws XQueryException {
        expression.setXQType(XQType.createItem());
    }

    public void visit(AnyKindTest expression) throws XQueryException {
        expression.setXQType(XQType.createNode());
    }

    public void visit(TextTest expression) throws XQueryException {
        expression.setXQType(XQType.createText());
    }

    public void visit(CommentTest expression) throws XQueryException {
        expression.setXQType(XQType.createComment());
    }

    public void visit(PITest expression) throws XQueryException {
        String target = expression.getPITarget();
        expression.setXQType(target == null ? XQType.createPI() : XQType.createPI(target));
    }

    /**
     * <code>element(N, T)</code>; with row types allowed, T may name the row type of a relational
     * source.
     */
    public void visit(ElementTest expression) throws XQueryException {
        QName name = expression.hasElementName() && !expression.isElementNameWildcard()
                ? expression.getElementName() : new QName("*");
        XQType type;
        if (expression.hasTypeName()) {
            SchemaType schemaType = lookupType(expression.getTypeName());
            if (schemaType == null && allowRowtypes_) {
                schemaType = lookupRowType(expression.getTypeName());
            }
            if (schemaType == null) {
                ErrorContext context = new ErrorContext();
                context.expr_ = expression;
                context.name1_ = expression.getTypeName().toString();
                throw createTypeException("TY0005", context);
            }
            type = XQType.createElement(name, schemaType);
        } else {
            type = XQType.createElement(name);
        }
        expression.setXQType(type);
    }

    public void visit(AttributeTest expression) throws XQueryException {
        QName name = expression.hasAttributeName() && !expression.isAttributeNameWildcard()
                ? expression.getAttributeName() : new QName("*");
        XQType type;
        if (expression.hasTypeName()) {
            SchemaType schemaType = lookupType(expression.getTypeName());
            if (schemaType == null) {
                ErrorContext context = new ErrorContext();
                context.expr_ = expression;
                context.name1_ = expression.getTypeName().toString();
                throw createTypeException("TY0005", context);
            }
            type = XQType.createAttribute(name, schemaType);
        } else {
            type = XQType.createAttribute(name);
        }
        expression.setXQType(type);
    }

    public void visit(DocumentTest expression) throws XQueryException {
        XQType type;
        if (expression.hasElementTest()) {
            KindTest elementTest = expression.getElementTest();
            elementTest.accept(this);
            type = XQType.createDocument(elementTest.getXQType());
            if (type == null) {
                type = XQType.createDocument();
            }
        } else {
            type = XQType.createDocument();
        }
        expression.setXQType(type);
    }

    /**
     * The element must be declared in an imported schema.
     */
    public void visit(SchemaElementTest expression) throws XQueryException {
        QName name = expression.getElementName();
        ElementDecl decl = null;
        SchemaManager schemaManager = staticContext_.getSchemaManager();
        if (schemaManager != null) {
            decl = schemaManager.getElementDecl(SchemaManager.ellefen2saxonNamespace(name.getNamespaceURI()),
                    name.getLocalPart());
        }
        if (decl == null) {
            ErrorContext context = new ErrorContext();
            context.expr_ = expression;
            context.name1_ = name.toString();
            throw createTypeException("TY0005", context);
        }
        expression.setXQType(XQType.createElement(new SchemaElementDeclaration(decl)));
    }

    public void visit(SchemaAttributeTest expression) throws XQueryException {
        expression.setXQType(XQType.createAttribute(expression.getAttributeName()));
    }

    /**
     * A name test has no type of its own; its step is resolved by the path resolver.
     */
    public void visit(NameTest expression) throws XQueryException {
    }

    public void visit(QName expression) throws XQueryException {
    }

    /**
     * Looks a type up by name in the schemas of the query, then among the predefined types. The
     * Java object type is named <code>ellefen:javaObject</code>, or by its own name, the Java class,
     * as in the sequence types built from the type.
     */
    private SchemaType lookupType(QName name) {
        String ns = SchemaManager.ellefen2saxonNamespace(name.getNamespaceURI());
        String lp = name.getLocalPart();
        if (SchemaConstants.ELLEFEN_XQUERY.equals(ns) && "javaObject".equals(lp)
                || SchemaManager.javaObjectType.getTargetNamespace().equals(ns)
                && SchemaManager.javaObjectType.getName().equals(lp)) {
            return SchemaManager.javaObjectType;
        }
        SchemaType schemaType = null;
        SchemaManager schemaManager = staticContext_.getSchemaManager();
        if (schemaManager != null) {
            schemaType = schemaManager.getType(ns, lp);
        }
        if (schemaType == null && SchemaManager.predefined != null) {
            schemaType = SchemaManager.predefined.getType(ns, lp);
        }
        return schemaType;
    }

    /**
     * Looks up the row type of a relational source in the metadata.
     */
    private SchemaType lookupRowType(QName name) throws XQueryException {
        if (metaData_ == null) {
            return null;
        }
        PreparedSchema schema = metaData_.getSchemaByRowTypeName(name.getLocalPart());
        if (schema == null) {
            return null;
        }
        int fp = NamePool.getDefaultNamePool().getFingerprint(
                SchemaManager.ellefen2saxonNamespace(name.getNamespaceURI()), name.getLocalPart());
        return fp == -1 ? null : schema.getType(fp);
    }

    /**
     * Checks a type against a required sequence type. The occurrence must be possible and the item
     * types must have something in common (atomic types after atomization and promotion); then the
     * type is narrowed to the required one where it is less precise.
     */
    private XQType checkSequenceType(XQType type, XQType required, MappedExpressionLocation loc, Expression expression)
            throws XQueryException {
        if (type.isNone() || required == null) {
            return type;
        }
        String expected = required.toString();
        int rq = required.isEmpty() ? Quantifier.ZERO_OR_ONE : required.quantifier();
        if (required.isEmpty()) {
            if (!type.isEmpty() && !type.isNillable()) {
                throw MediatorMessage.createMoreThanOneQuantifierException(expected, loc);
            }
            return required;
        }
        if (type.isEmpty()) {
            if (!Quantifier.nillable(rq)) {
                if (rq == Quantifier.ONE_OR_MORE) {
                    throw MediatorMessage.createOneOrMoreQuantifierException(expected, loc);
                }
                throw MediatorMessage.createZeroQuantifierException(expected, loc);
            }
            return type;
        }
        if (type.isTwoOrMore() && !Quantifier.unbounded(rq)) {
            throw MediatorMessage.createMoreThanOneQuantifierException(expected, loc);
        }
        XQType actual = type;
        if (required.isAtomicType() && !type.isAtomicType()) {
            actual = fn_data(type);
            if (actual.isEmpty()) {
                return required;
            }
        }
        if (!anyPair(actual, required, MATCHES)) {
            ErrorContext context = new ErrorContext();
            context.expr_ = expression;
            context.name1_ = loc.getRoleDescription();
            context.type1_ = type;
            context.type2_ = required;
            throw createTypeException("TY0002", context);
        }
        if (!actual.isSequence() && XQType.typeMatch(actual, required)) {
            // the actual type is the more precise one; the occurrence is what both allow
            XQType result = actual.prime();
            result.setOccurrence(Quantifier.intersect(actual.quantifier(), rq));
            return result;
        }
        return required;
    }

    //
    // Constructors
    //
    /**
     * A direct element keeps the types of its content and attributes, so that paths into it can be
     * resolved.
     */
    public void visit(DirElemConstructor expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        ArrayList attributes = new ArrayList();
        if (expression.hasAttributes()) {
            ExpressionIterator iter = expression.getAttributes().iterator();
            while (iter.hasNext()) {
                Expression attribute = iter.next();
                attribute.accept(this);
                attributes.add(attribute.getXQTypeOrNone());
            }
        }
        ArrayList content = new ArrayList();
        if (expression.hasContent()) {
            ExpressionIterator iter = expression.getContent().iterator();
            while (iter.hasNext()) {
                Expression item = iter.next();
                item.accept(this);
                XQType type = item.getXQTypeOrNone();
                if (!type.isEmpty()) {
                    content.add(type);
                }
            }
        }
        expression.setXQType(createElementType(expression.getName(), content, attributes));
    }

    /**
     * Builds the type of a constructed element from the types of its content; attribute nodes in
     * the content become attributes of the element.
     */
    private static XQType createElementType(QName name, ArrayList contentTypes, ArrayList attributeTypes) {
        final ArrayList nodes = new ArrayList();
        final ArrayList attributes = new ArrayList(attributeTypes);
        Iterator iter = contentTypes.iterator();
        while (iter.hasNext()) {
            XQType type = itemSequenceToNodeSequence((XQType)iter.next(), true);
            if (type.isEmpty()) {
                continue;
            }
            if (type.isAttribute()) {
                attributes.add(type);
            } else if (type.forSomeR(new XQType.BooleanFunction() {
                        public boolean f(XQType item) {
                            return item.isAttribute();
                        }
                    })) {
                // a mix of attributes and other nodes: the attributes go to the element
                Iterator members = members(type).iterator();
                while (members.hasNext()) {
                    XQType member = (XQType)members.next();
                    if (member.isAttribute()) {
                        attributes.add(XQType.copyMultiplyOccurrence(member, Quantifier.ZERO_OR_ONE));
                    } else {
                        nodes.add(XQType.copyMultiplyOccurrence(member, Quantifier.ZERO_OR_ONE));
                    }
                }
            } else {
                nodes.add(type);
            }
        }
        XQType contentSequence = nodes.isEmpty() ? (XQType)XQType.createEmpty() : XQType.createSequence(nodes);
        XQType attributeSequence = attributes.isEmpty() ? null : XQType.createSequence(attributes);
        XQType element = XQType.createElement(name, contentSequence, attributeSequence);
        return element;
    }

    /**
     * A direct attribute has the untyped value of its content.
     */
    public void visit(Attribute expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getValue().accept(this);
        expression.setXQType(XQType.createAttributeUntyped(expression.getName()));
    }

    public void visit(AttributeValue expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        if (expression.hasContent()) {
            ExpressionIterator iter = expression.getContent().iterator();
            while (iter.hasNext()) {
                iter.next().accept(this);
            }
        }
        expression.setXQType(XQType.createXsString());
    }

    public void visit(AttrCharContent expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.setXQType(XQType.createXsString());
    }

    public void visit(ElementCharContent expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.setXQType(XQType.createText());
    }

    public void visit(DirCommentConstructor expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.setXQType(XQType.createComment());
    }

    public void visit(DirPIConstructor expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.setXQType(XQType.createPI(expression.getTarget()));
    }

    /**
     * A document node is built from the content; a content that is not valid document content
     * leaves the document without content type.
     */
    public void visit(CompDocConstructor expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression content = expression.getExpression();
        content.accept(this);
        XQType nodes = itemSequenceToNodeSequence(content.getXQTypeOrNone(), true);
        XQType type = null;
        if (!nodes.isEmpty() && !nodes.isAttribute()) {
            type = XQType.createDocument(nodes);
        }
        if (type == null) {
            type = XQType.createDocument();
        }
        expression.setXQType(type);
    }

    public void visit(CompElemConstructor expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        QName name = typeConstructorName(expression.getName());
        ArrayList content = new ArrayList();
        if (expression.hasExpression()) {
            Expression e = expression.getExpression();
            e.accept(this);
            XQType type = e.getXQTypeOrNone();
            if (!type.isEmpty()) {
                content.add(type);
            }
        }
        expression.setXQType(createElementType(name, content, new ArrayList()));
    }

    public void visit(CompAttrConstructor expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        QName name = typeConstructorName(expression.getName());
        if (expression.hasExpression()) {
            expression.getExpression().accept(this);
        }
        expression.setXQType(XQType.createAttributeUntyped(name));
    }

    /**
     * A text node is built unless the content is empty.
     */
    public void visit(CompTextConstructor expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression content = expression.getExpression();
        content.accept(this);
        XQType type = content.getXQTypeOrNone();
        if (type.isEmpty()) {
            expression.setXQType(XQType.createEmpty());
        } else {
            expression.setXQType(XQType.createText().setOccurrence(
                    type.isNillable() ? Quantifier.ZERO_OR_ONE : Quantifier.ONE));
        }
    }

    public void visit(CompCommentConstructor expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getExpression().accept(this);
        expression.setXQType(XQType.createComment());
    }

    public void visit(CompPIConstructor expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression target = expression.getPITarget();
        String name = null;
        if (target.getExpressionKind() == Expression.COMP_NCNAME) {
            name = ((CompNCName)target).getName();
        } else {
            typeConstructorName(target);
        }
        if (expression.hasCharacters()) {
            expression.getCharacters().accept(this);
        }
        expression.setXQType(name != null ? XQType.createPI(name) : XQType.createPI());
    }

    public void visit(CompNCName expression) throws XQueryException {
    }

    /**
     * Types the name of a computed constructor. A name known statically is returned; a computed
     * name must be of type <code>xs:QName</code>, <code>xs:string</code> or
     * <code>xs:untypedAtomic</code>, and gives the wildcard name. That it is a single value is
     * checked at run time.
     */
    private QName typeConstructorName(Expression name) throws XQueryException {
        if (name.getExpressionKind() == Expression.QNAME) {
            return (QName)name;
        }
        if (name.getExpressionKind() == Expression.COMP_NCNAME) {
            return new QName(((CompNCName)name).getName());
        }
        name.accept(this);
        XQType type = fn_data(name.getXQTypeOrNone());
        boolean valid = !type.isEmpty() && !type.isTwoOrMore();
        if (valid) {
            Iterator iter = members(type).iterator();
            while (valid && iter.hasNext()) {
                XQType item = (XQType)iter.next();
                valid = item.isXsQName() || item.isXsString() || item.isXdtUntypedAtomic() || (item instanceof XQXdtAnyAtomicType)
                        || (item instanceof XQSchemaType && ((XQSchemaType)item).isDerivedFrom(XQType.string));
            }
        }
        if (!valid) {
            throw createException(MediatorMessage.Messages, "ME1101", name, null);
        }
        return new QName("*");
    }

    /**
     * Validation gives a typed element or document.
     */
    public void visit(ValidateExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        Expression operand = expression.getExpression();
        operand.accept(this);
        XQType type = operand.getXQTypeOrNone();
        if (type.isDocument()) {
            expression.setXQType(XQType.createDocument());
        } else {
            expression.setXQType(XQType.createElement());
        }
    }

    //
    // Update expressions, all of them return the empty sequence
    //
    public void visit(InsertExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getSourceExpression().accept(this);
        Expression target = expression.getTargetExpression();
        target.accept(this);
        int choice = expression.getInsertExprTargetChoice();
        if (!skipXufAnalysis_ && (choice == InsertExpr.AFTER || choice == InsertExpr.BEFORE)) {
            // insert before or after: one element, text, comment or processing-instruction node
            XQType type = target.getXQTypeOrNone();
            boolean valid = !type.isEmpty() && !type.isTwoOrMore() && type.forSomeR(new XQType.BooleanFunction() {
                public boolean f(XQType item) {
                    return item.isElement() || item.isText() || item.isComment() || item.isPI();
                }
            });
            if (!valid) {
                throw createException(MediatorMessage.Messages, "XUTY0006", target, null);
            }
        }
        expression.setXQType(XQType.createEmpty());
    }

    public void visit(DeleteExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getTargetExpression().accept(this);
        expression.setXQType(XQType.createEmpty());
    }

    public void visit(RenameExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getTargetExpression().accept(this);
        expression.getNewNameExpression().accept(this);
        expression.setXQType(XQType.createEmpty());
    }

    public void visit(ReplaceExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        expression.getTargetExpression().accept(this);
        expression.getNewValueExpression().accept(this);
        expression.setXQType(XQType.createEmpty());
    }

    /**
     * The copies are bound to the variables; the value is that of the return expression.
     */
    public void visit(TransformExpr expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        ExpressionIterator iter = expression.getVariables().iterator();
        while (iter.hasNext()) {
            iter.next().accept(this);
        }
        expression.getModifyExpression().accept(this);
        Expression returnExpression = expression.getReturnExpression();
        returnExpression.accept(this);
        expression.setXQType(returnExpression.getXQTypeOrNone());
    }

    //
    // Function calls
    //
    /**
     * The arguments are typed and checked against the parameters. A built-in function has the type
     * its signature and the rules of the function give; a user-defined function is typed by
     * inlining where it can, else it has its declared result type.
     */
    public void visit(FunctionCall expression) throws XQueryException {
        if (skip(expression)) {
            return;
        }
        ArrayList types = new ArrayList();
        if (expression.hasArguments()) {
            ExpressionIterator iter = expression.getArguments().iterator();
            while (iter.hasNext()) {
                Expression argument = iter.next();
                argument.accept(this);
                types.add(argument.getXQTypeOrNone());
            }
        }
        FunctionDecl[] decls = expression.getFunctionDeclarations();
        XQType type;
        if (decls == null || decls.length == 0) {
            // an unresolved call: nothing is known of its result
            type = XQType.createItem().setOccurrence(Quantifier.ZERO_OR_MORE);
        } else if (expression.isBuiltInFunction() || decls[0].isBuiltIn()) {
            FunctionDecl decl = selectDeclaration(decls, types);
            if (!expression.isNative()) {
                checkArguments(expression, decl, types);
            }
            type = typeBuiltInFunctionCall(expression, decl, types);
        } else {
            FunctionDecl decl = decls[0];
            ensureSignature(decl);
            if (!expression.isNative()) {
                checkArguments(expression, decl, types);
            }
            if (isFunctionInlined(decl) && !isBusyInliningFunction(expression)) {
                type = typeFunctionCallInlined(expression, decl, types);
            } else {
                type = decl.getXQType();
            }
            if (expression.isNative()) {
                type = resolveJavaFunction(expression, decl, types, type);
            }
        }
        expression.setXQType(type);
        postVisitFunctionCall(expression);
    }

    /**
     * Resolves the Java constructor or method that a call of an external Java function stands for:
     * the class is named by the namespace URI after <code>ddtekjava:</code>, the local name
     * <code>new</code> calls a constructor and any other local name the methods of that name. The
     * parameters are matched with the declared parameter types; a Java object parameter takes the
     * argument type where this fits it, so that the argument carries its class. The call keeps the
     * type given; a Java object result takes the class the constructor or method returns. Where no
     * single constructor or method matches, the call stays unresolved.
     */
    private XQType resolveJavaFunction(FunctionCall expression, FunctionDecl decl, ArrayList types, XQType type)
            throws XQueryException {
        QName name = expression.getName();
        Class clazz;
        try {
            clazz = Class.forName(name.getNamespaceURI().substring(FunctionDecl.NATIVE_URI_PREFIX.length()));
        } catch (ClassNotFoundException ex) {
            return type;
        }
        ArrayList argumentTypes = new ArrayList();
        if (decl.hasParameters()) {
            ExpressionList parameters = decl.getParameters();
            for (int ix = 0; ix < parameters.size(); ix++) {
                XQType pt = parameters.get(ix).getXQTypeOrNone();
                argumentTypes.add(ix < types.size() && pt.isJavaObject()
                        ? effectiveParameterType(pt, (XQType)types.get(ix)) : pt);
            }
        }
        ArrayList candidates = "new".equals(name.getLocalPart())
                ? EJFResolver.resolveConstructor(clazz, argumentTypes)
                : EJFResolver.resolveMethod(clazz, name.getLocalPart(), argumentTypes);
        if (candidates == null || candidates.size() != 1) {
            return type;
        }
        AccessibleObject function = (AccessibleObject)candidates.get(0);
        expression.setJavaFunction(clazz, function);
        if (type.isJavaObject()) {
            type = (XQType)type.clone();
            ((XQJavaObjectType)type).setJavaClass(EJFResolver.getFunctionResult(function));
        }
        return type;
    }

    /**
     * Of the declarations of a function with several signatures of one arity, the first whose
     * parameters accept the argument types is taken; without any, the first one.
     */
    private FunctionDecl selectDeclaration(FunctionDecl[] decls, ArrayList types) throws XQueryException {
        for (int ix = 0; ix < decls.length; ix++) {
            ensureSignature(decls[ix]);
        }
        if (decls.length == 1) {
            return decls[0];
        }
        for (int ix = 0; ix < decls.length; ix++) {
            FunctionDecl decl = decls[ix];
            boolean match = true;
            if (decl.hasParameters()) {
                ExpressionList parameters = decl.getParameters();
                for (int argIx = 0; match && argIx < parameters.size() && argIx < types.size(); argIx++) {
                    XQType pt = parameters.get(argIx).getXQTypeOrNone();
                    XQType at = (XQType)types.get(argIx);
                    if (pt.isAtomicType()) {
                        at = fn_data(at);
                    }
                    if (!at.isEmpty() && !pt.isEmpty()) {
                        match = XQType.typeMatch(promote(at, pt), itemType(pt));
                    }
                }
            }
            if (match) {
                return decl;
            }
        }
        return decls[0];
    }

    /**
     * Untyped atomic arguments of an atomic parameter are cast to it, numeric arguments promoted
     * to it and <code>xs:anyURI</code> to <code>xs:string</code>.
     */
    private XQType promote(XQType at, XQType pt) throws XQueryException {
        final XQType target = itemType(pt);
        XQType result = at.forEachR(new XQType.UnaryFunctor() {
            public XQType f(XQType item) {
                if (item.isXdtUntypedAtomic()
                        || (item.isNumeric() && target.isNumeric() && !XQType.typeMatch(item, target)
                                && isPromotable(item, target))
                        || (item.isXsAnyURI() && target.isXsString())) {
                    XQType promoted = (XQType)target.clone();
                    promoted.setOccurrence(item.getOccurrence());
                    return promoted;
                }
                return (XQType)item.clone();
            }
        });
        return result == null ? at : result;
    }

    /**
     * Numeric promotion goes to xs:double, or to xs:float from a type other than xs:double.
     */
    private static boolean isPromotable(XQType item, XQType target) {
        if (!(item instanceof XQSchemaType) || !(target instanceof XQSchemaType)) {
            return true;
        }
        XQSchemaType t = (XQSchemaType)target;
        return t.isDerivedFrom(XQType.dobble)
                || (t.isDerivedFrom(XQType.flaot) && !((XQSchemaType)item).isDerivedFrom(XQType.dobble));
    }

    /**
     * Checks each argument against the type of its parameter.
     */
    private void checkArguments(FunctionCall expression, FunctionDecl decl, ArrayList types) throws XQueryException {
        if (!decl.hasParameters()) {
            return;
        }
        ExpressionList parameters = decl.getParameters();
        ExpressionList arguments = expression.getArguments();
        for (int ix = 0; ix < parameters.size() && ix < types.size(); ix++) {
            XQType pt = parameters.get(ix).getXQType();
            if (pt == null) {
                continue;
            }
            XQType at = (XQType)types.get(ix);
            Expression argument = arguments.get(ix);
            MappedExpressionLocation loc = new MappedExpressionLocation(argument, getLocationUri(argument),
                    MappedExpressionLocation.FUNCTION, expression.getName().toString(), ix + 1);
            if (pt.isAtomicType() && !at.isEmpty()) {
                at = promote(fn_data(at), pt);
            }
            checkSequenceType(at, pt, loc, argument);
        }
    }

    /**
     * The type of a call of a built-in function: the declared result type, made more precise
     * where the function passes on the items of an argument.
     */
    private XQType typeBuiltInFunctionCall(FunctionCall expression, FunctionDecl decl, ArrayList types)
            throws XQueryException {
        XQType declared = decl.getXQType();
        XQType arg0 = types.size() > 0 ? (XQType)types.get(0) : null;
        switch (expression.getBuiltInFunction()) {
        case BuiltInFunctions.FN_DATA: // fn:data
            return fn_data(arg0);
        case BuiltInFunctions.FN_BOOLEAN: // fn:boolean
            return fn_boolean(arg0);
        case BuiltInFunctions.FN_COLLECTION: // fn:collection
            return typeCollectionCall(expression, declared);
        case BuiltInFunctions.FN_DOC: // fn:doc
            return XQType.createDocumentUntyped().setOccurrence(Quantifier.ZERO_OR_ONE);
        case BuiltInFunctions.FN_ONE_OR_MORE: // fn:one-or-more
            return changeQuantifier(arg0, Quantifier.intersect(arg0.quantifier(), Quantifier.ONE_OR_MORE));
        case BuiltInFunctions.FN_ZERO_OR_ONE: // fn:zero-or-one
            return changeQuantifier(arg0, Quantifier.intersect(arg0.quantifier(), Quantifier.ZERO_OR_ONE));
        case BuiltInFunctions.FN_EXACTLY_ONE: // fn:exactly-one
            return changeQuantifier(arg0, Quantifier.ONE);
        case BuiltInFunctions.FN_REVERSE: // fn:reverse
        case BuiltInFunctions.FN_UNORDERED: // fn:unordered
        case BuiltInFunctions.FN_TRACE: // fn:trace
            return arg0;
        case BuiltInFunctions.FN_REMOVE: // fn:remove
        case BuiltInFunctions.FN_SUBSEQUENCE: // fn:subsequence
            return changeQuantifier(arg0, Quantifier.product(arg0.quantifier(), Quantifier.ZERO_OR_ONE));
        case BuiltInFunctions.FN_INSERT_BEFORE: // fn:insert-before
            {
                XQType inserts = (XQType)types.get(2);
                if (arg0.isEmpty()) {
                    return inserts;
                }
                if (inserts.isEmpty()) {
                    return arg0;
                }
                return XQType.sequence(arg0, inserts);
            }
        case BuiltInFunctions.FN_DISTINCT_VALUES: // fn:distinct-values
            {
                XQType data = fn_data(arg0);
                return data.isEmpty() ? data : changeQuantifier(untypedToString(data), data.quantifier());
            }
        case BuiltInFunctions.FN_MAX: // fn:max
        case BuiltInFunctions.FN_MIN: // fn:min
            {
                XQType data = fn_data(arg0);
                if (data.isEmpty()) {
                    return data;
                }
                return changeQuantifier(untypedToDouble(data), Quantifier.aggregate_quantifier(data.quantifier()));
            }
        case BuiltInFunctions.FN_AVG: // fn:avg
            {
                XQType data = fn_data(arg0);
                if (data.isEmpty()) {
                    return data;
                }
                XQType type = untypedToDouble(data).forEachR(new XQType.UnaryFunctor() {
                    public XQType f(XQType item) {
                        if (item instanceof XQSchemaType && ((XQSchemaType)item).isDerivedFrom(XQType.decimal)) {
                            return XQType.createXsDecimal().setOccurrence(item.getOccurrence());
                        }
                        return (XQType)item.clone();
                    }
                });
                return changeQuantifier(type, Quantifier.aggregate_quantifier(data.quantifier()));
            }
        case BuiltInFunctions.FN_SUM: // fn:sum
            {
                XQType data = fn_data(arg0);
                XQType zero = types.size() > 1 ? fn_data((XQType)types.get(1)) : XQType.createXsInteger();
                if (data.isEmpty()) {
                    return zero;
                }
                XQType type = changeQuantifier(untypedToDouble(data), Quantifier.ONE);
                if (data.isNillable()) {
                    type = zero.isEmpty() ? changeQuantifier(type, Quantifier.ZERO_OR_ONE) : choice(type, zero);
                }
                return type;
            }
        case BuiltInFunctions.FN_ABS: // fn:abs
        case BuiltInFunctions.FN_CEILING: // fn:ceiling
        case BuiltInFunctions.FN_FLOOR: // fn:floor
        case BuiltInFunctions.FN_ROUND: // fn:round
        case BuiltInFunctions.FN_ROUND_HALF_TO_EVEN: // fn:round-half-to-even
            {
                XQType data = fn_data(arg0);
                if (data.isEmpty()) {
                    return data;
                }
                return changeQuantifier(untypedToDouble(data), Quantifier.aggregate_quantifier(data.quantifier()));
            }
        case BuiltInFunctions.FN_ROOT: // fn:root
            {
                XQType nodes = arg0 != null ? arg0 : focus_;
                if (nodes == null) {
                    throw createContextItemException(expression);
                }
                if (nodes.isEmpty()) {
                    return nodes;
                }
                XQType type = rootOf(nodes);
                return changeQuantifier(type, arg0 != null ? nodes.quantifier() : Quantifier.ONE);
            }
        case BuiltInFunctions.ELLEFEN_JAVACAST: // ellefen:javaCast: a Java object of the class its literal names
            try {
                Class clazz = Class.forName(((Literal)expression.getArguments().get(1)).getCharacters());
                return changeQuantifier(XQType.createJavaObjectType(clazz), declared.quantifier());
            } catch (ClassNotFoundException ex) {
                return declared;
            }
        case BuiltInFunctions.FN_POSITION: // fn:position
        case BuiltInFunctions.FN_LAST: // fn:last
            if (focus_ == null) {
                throw createContextItemException(expression);
            }
            return declared;
        default:
            break;
        }
        if (expression.getBuiltInFunction() == -1 && expression.isSQLAdaptorExtension()) {
            XQType table = staticContext_.getTableFunctionType(expression.getName().getLocalPart());
            if (table != null) {
                return table;
            }
        }
        return declared;
    }

    /**
     * A collection registered with the static context has its registered type; the SQL adapter
     * knows no other collection of its source. Other collections hold untyped documents.
     */
    private XQType typeCollectionCall(FunctionCall expression, XQType declared) throws XQueryException {
        if (expression.nrOfArguments() == 1) {
            Expression argument = expression.getArguments().get(0);
            if (Literal.isStringLiteral(argument)) {
                String uri = ((Literal)argument).getCharacters();
                XQType type = staticContext_.getCollection(uri);
                if (type != null) {
                    return type;
                }
                if (extractorFlag_ && expression.isDatabaseCollection()) {
                    throw createException(MediatorMessage.Messages, "ME0018", argument, new Object[] { uri, "" });
                }
            }
        }
        if (expression.isFileCollection()) {
            return XQType.createDocumentUntyped().setOccurrence(Quantifier.ZERO_OR_MORE);
        }
        return declared;
    }

    /**
     * The root nodes of the trees of a node type.
     */
    private static XQType rootOf(XQType nodes) {
        XQType root = null;
        Iterator iter = members(nodes).iterator();
        while (iter.hasNext()) {
            XQType member = (XQType)iter.next();
            XQType type;
            if (member instanceof XQSingleType && ((XQSingleType)member).getTreeNode() != null) {
                type = XQType.copyChangeOccurrence(((XQSingleType)member).getTreeNode().getTree().getRoot().getXQType(),
                        Quantifier.ONE);
            } else if (member.isDocument()) {
                type = XQType.copyChangeOccurrence(member, Quantifier.ONE);
            } else {
                type = XQType.createNode();
            }
            root = (root == null) ? type : XQType.union(root, type);
        }
        return root == null ? XQType.createNode() : root;
    }

    private static XQType changeQuantifier(XQType type, int quantifier) {
        if (type.isEmpty() || type.isNone()) {
            return type;
        }
        XQType result = itemType(type);
        result.setOccurrence(quantifier);
        return result;
    }

    private static XQType untypedToDouble(XQType type) throws XQueryException {
        return replaceUntyped(type, XQType.dobble);
    }

    private static XQType untypedToString(XQType type) throws XQueryException {
        return replaceUntyped(type, XQType.string);
    }

    private static XQType replaceUntyped(XQType type, final XQType replacement) throws XQueryException {
        XQType result = type.forEachR(new XQType.UnaryFunctor() {
            public XQType f(XQType item) {
                XQType copy = (XQType)(item.isXdtUntypedAtomic() ? replacement : item).clone();
                copy.setOccurrence(item.getOccurrence());
                return copy;
            }
        });
        return result == null ? type : result;
    }

    //
    // Arithmetic
    //
    private static final int OP_PLUS = 0;
    private static final int OP_MINUS = 1;
    private static final int OP_MULTIPLY = 2;
    private static final int OP_DIV = 3;
    private static final int OP_IDIV = 4;
    private static final int OP_MOD = 5;

    /**
     * The type of an arithmetic expression: the operands are atomized, an empty operand gives the
     * empty sequence, and each pair of operand types gives the type the operator has for it.
     * Operands with no pair the operator applies to raise XPTY0004.
     */
    private XQType typeArithmetic(LeftRightHandSideExpression expression, int op, XQType t1, XQType t2)
            throws XQueryException {
        XQType a1 = fn_data(t1);
        XQType a2 = fn_data(t2);
        if (a1.isEmpty() || a2.isEmpty()) {
            return XQType.createEmpty();
        }
        checkSingleOperand(expression.getLeftHandSide(), a1);
        checkSingleOperand(expression.getRightHandSide(), a2);
        ArrayList results = new ArrayList();
        Iterator iter1 = members(a1).iterator();
        while (iter1.hasNext()) {
            XQType m1 = (XQType)iter1.next();
            Iterator iter2 = members(a2).iterator();
            while (iter2.hasNext()) {
                XQType m2 = (XQType)iter2.next();
                XQType result = arithmeticResult(op, m1, m2);
                if (result != null) {
                    results.add(result);
                }
            }
        }
        if (results.isEmpty()) {
            throw createOperatorException(expression, a1, a2);
        }
        XQType type = XQType.createUnion(results);
        type = XQType.copyChangeOccurrence(type,
                (a1.isNillable() || a2.isNillable()) ? Quantifier.ZERO_OR_ONE : Quantifier.ONE);
        return type;
    }

    /**
     * An operand of a value comparison or an arithmetic operator is at most one atomic value.
     */
    private void checkSingleOperand(Expression operand, XQType type) throws XQueryException {
        if (type.isTwoOrMore()) {
            MappedExpressionLocation loc = new MappedExpressionLocation(operand, getLocationUri(operand),
                    MappedExpressionLocation.EXPRESSION, operand.getExpressionDescription(), 0);
            throw MediatorMessage.createMoreThanOneQuantifierException("xs:anyAtomicType?", loc);
        }
    }

    /**
     * The result type of an operator for two atomic operand types, or <code>null</code> if the
     * operator does not apply to them.
     */
    private static XQType arithmeticResult(int op, XQType m1, XQType m2) {
        if (m1.isXdtUntypedAtomic()) {
            m1 = XQType.dobble;
        }
        if (m2.isXdtUntypedAtomic()) {
            m2 = XQType.dobble;
        }
        if ((m1 instanceof XQXdtAnyAtomicType) || (m2 instanceof XQXdtAnyAtomicType)) {
            return op == OP_IDIV ? XQType.createXsInteger() : XQType.createXdtAnyAtomicType();
        }
        if (!(m1 instanceof XQSchemaType) || !(m2 instanceof XQSchemaType)) {
            return null;
        }
        XQSchemaType s1 = (XQSchemaType)m1;
        XQSchemaType s2 = (XQSchemaType)m2;
        if (s1.isNumeric() && s2.isNumeric()) {
            if (op == OP_IDIV) {
                return XQType.createXsInteger();
            }
            if (s1.isDerivedFrom(XQType.dobble) || s2.isDerivedFrom(XQType.dobble)) {
                return XQType.createXsDouble();
            }
            if (s1.isDerivedFrom(XQType.flaot) || s2.isDerivedFrom(XQType.flaot)) {
                return XQType.createXsFloat();
            }
            if (s1.isDerivedFrom(XQType.integer) && s2.isDerivedFrom(XQType.integer) && op != OP_DIV) {
                return XQType.createXsInteger();
            }
            return XQType.createXsDecimal();
        }
        boolean ymd1 = s1.isDerivedFrom(XQType.ymD);
        boolean ymd2 = s2.isDerivedFrom(XQType.ymD);
        boolean dtd1 = s1.isDerivedFrom(XQType.dtD);
        boolean dtd2 = s2.isDerivedFrom(XQType.dtD);
        boolean duration1 = ymd1 || dtd1;
        boolean duration2 = ymd2 || dtd2;
        switch (op) {
        case OP_PLUS:
        case OP_MINUS:
            if ((ymd1 && ymd2) || (dtd1 && dtd2)) {
                return XQType.create(ymd1 ? SchemaManager.yearMonthDurationType : SchemaManager.dayTimeDurationType);
            }
            if (s1.isDerivedFrom(XQType.date) || s1.isDerivedFrom(XQType.dateTime) || s1.isDerivedFrom(XQType.time)) {
                if (op == OP_MINUS && s1.getPrimitiveType().equals(s2.getPrimitiveType())) {
                    return XQType.createXdtDayTimeDuration();
                }
                if (dtd2 || (ymd2 && !s1.isDerivedFrom(XQType.time))) {
                    return XQType.create(s1.getPrimitiveType());
                }
                return null;
            }
            if (op == OP_PLUS && duration1
                    && (s2.isDerivedFrom(XQType.date) || s2.isDerivedFrom(XQType.dateTime) || s2.isDerivedFrom(XQType.time))) {
                if (dtd1 || !s2.isDerivedFrom(XQType.time)) {
                    return XQType.create(s2.getPrimitiveType());
                }
            }
            return null;
        case OP_MULTIPLY:
            if (duration1 && s2.isNumeric()) {
                return XQType.create(s1.getPrimitiveType().equals(SchemaManager.durationType) ? s1.getType()
                        : (ymd1 ? SchemaManager.yearMonthDurationType : SchemaManager.dayTimeDurationType));
            }
            if (duration2 && s1.isNumeric()) {
                return XQType.create(ymd2 ? SchemaManager.yearMonthDurationType : SchemaManager.dayTimeDurationType);
            }
            return null;
        case OP_DIV:
            if (duration1 && s2.isNumeric()) {
                return XQType.create(ymd1 ? SchemaManager.yearMonthDurationType : SchemaManager.dayTimeDurationType);
            }
            if ((ymd1 && ymd2) || (dtd1 && dtd2)) {
                return XQType.createXsDecimal();
            }
            return null;
        default:
            return null;
        }
    }

    //
    // Pairs of types
    //
    /**
     * A relation of two single item types.
     */
    private interface Relation {
        boolean f(XQType t1, XQType t2);
    }

    /**
     * Value comparisons compare atomic values of one primitive type, after numeric promotion and
     * with untyped values taken as strings.
     */
    private static final Relation COMPARABLE_VALUE = new Relation() {
        public boolean f(XQType t1, XQType t2) {
            return comparable(t1.isXdtUntypedAtomic() ? XQType.string : t1, t2.isXdtUntypedAtomic() ? XQType.string : t2);
        }
    };

    /**
     * General comparisons cast an untyped value to the type of the other operand.
     */
    private static final Relation COMPARABLE_GENERAL = new Relation() {
        public boolean f(XQType t1, XQType t2) {
            if (t1.isXdtUntypedAtomic() || t2.isXdtUntypedAtomic()) {
                return true;
            }
            return comparable(t1, t2);
        }
    };

    /**
     * An item of the first type may be an item of the second: the node kinds agree, or one atomic
     * type is derived from the other, or it is promoted to the other.
     */
    private static final Relation MATCHES = new Relation() {
        public boolean f(XQType t1, XQType t2) {
            if (t1.isJavaObject() || t2.isJavaObject()) {
                return true;
            }
            if (t1.isNode() || t2.isNode()) {
                return t1 instanceof XQNodeType && t2 instanceof XQNodeType
                        && ((XQNodeType)t1).getNodeKind() == ((XQNodeType)t2).getNodeKind();
            }
            if ((t1 instanceof XQXdtAnyAtomicType) || (t2 instanceof XQXdtAnyAtomicType) || t1.isXdtUntypedAtomic()) {
                return true;
            }
            if (!(t1 instanceof XQSchemaType) || !(t2 instanceof XQSchemaType)) {
                return true;
            }
            XQSchemaType s1 = (XQSchemaType)t1;
            XQSchemaType s2 = (XQSchemaType)t2;
            if (s1.isDerivedFrom(s2) || s2.isDerivedFrom(s1)) {
                return true;
            }
            if (s1.isNumeric() && s2.isNumeric()) {
                return s2.isDerivedFrom(XQType.flaot) || s2.isDerivedFrom(XQType.dobble)
                        || (s1.isDerivedFrom(XQType.decimal) && s2.isDerivedFrom(XQType.decimal));
            }
            return s1.isDerivedFrom(createAnyURI()) && s2.isDerivedFrom(XQType.string);
        }
    };

    private static boolean hasNode(XQType type) {
        return type.forSomeR(new XQType.BooleanFunction() {
            public boolean f(XQType item) {
                return item.isNode();
            }
        });
    }

    private static XQSchemaType createAnyURI() {
        return XQType.createXsAnyURI();
    }

    /**
     * Atomic values of the two types can be compared: they have one primitive type, or both are
     * numeric, durations, or strings and URIs.
     */
    private static boolean comparable(XQType t1, XQType t2) {
        if ((t1 instanceof XQXdtAnyAtomicType) || (t2 instanceof XQXdtAnyAtomicType) || t1.isJavaObject() || t2.isJavaObject()) {
            return true;
        }
        if (!(t1 instanceof XQSchemaType) || !(t2 instanceof XQSchemaType) || !t1.isAtomicType() || !t2.isAtomicType()) {
            return true;
        }
        XQSchemaType s1 = (XQSchemaType)t1;
        XQSchemaType s2 = (XQSchemaType)t2;
        if (s1.isNumeric() && s2.isNumeric()) {
            return true;
        }
        if (s1.isDerivedFrom(XQType.createXsDuration()) && s2.isDerivedFrom(XQType.createXsDuration())) {
            return true;
        }
        boolean string1 = s1.isDerivedFrom(XQType.string) || s1.isDerivedFrom(createAnyURI());
        boolean string2 = s2.isDerivedFrom(XQType.string) || s2.isDerivedFrom(createAnyURI());
        if (string1 || string2) {
            return string1 && string2;
        }
        return s1.getPrimitiveType().equals(s2.getPrimitiveType());
    }

    /**
     * Tells whether some member of the first type and some member of the second are in the relation.
     */
    private static boolean anyPair(XQType t1, XQType t2, Relation relation) {
        List members1 = members(t1);
        List members2 = members(t2);
        if (members1.isEmpty() || members2.isEmpty()) {
            return true;
        }
        Iterator iter1 = members1.iterator();
        while (iter1.hasNext()) {
            XQType m1 = (XQType)iter1.next();
            Iterator iter2 = members2.iterator();
            while (iter2.hasNext()) {
                if (relation.f(m1, (XQType)iter2.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    //
    // Helpers
    //
    /**
     * The single item types a type is made of, each with its own occurrence.
     */
    private static List members(XQType type) {
        final ArrayList list = new ArrayList();
        if (type == null || type.isEmpty() || type.isNone()) {
            return list;
        }
        type.forEachR(new XQType.BooleanFunction() {
            public boolean f(XQType item) {
                list.add(item);
                return true;
            }
        });
        return list;
    }

    /**
     * The type of one item of a type: the choice of its item types, exactly once. The empty type
     * stays empty.
     */
    private static XQType itemType(XQType type) {
        if (type.isEmpty() || type.isNone()) {
            return type;
        }
        if (type.isSingle() && !type.isUnion()) {
            return XQType.copyChangeOccurrence(type, Quantifier.ONE);
        }
        List list = members(type);
        ArrayList items = new ArrayList(list.size());
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            items.add(XQType.copyChangeOccurrence((XQType)iter.next(), Quantifier.ONE));
        }
        return XQType.createUnionUnchecked(items, Quantifier.ONE);
    }

    /**
     * An expression already typed is skipped when the visitor stops at typed expressions, unless it
     * leads to the expression typed on its own.
     */
    private boolean skip(Expression expression) {
        return stopIfTypedFlag_ && expression.getXQType() != null && !forcedPath_.containsKey(expression);
    }

    /**
     * Tells whether an expression sets the focus of one of its children: the steps of a path after
     * the first, all steps of an absolute path, and the predicates of a step.
     */
    private static boolean setsFocusOf(Expression parent, Expression child) {
        switch (parent.getExpressionKind()) {
        case Expression.PATH_EXPR:
            {
                PathExpr path = (PathExpr)parent;
                int ix = path.getSteps().indexOf(child);
                return ix > 0 || (ix == 0 && path.isAbsolute());
            }
        case Expression.AXIS_STEP:
        case Expression.FILTER_EXPR:
            {
                StepExpr step = (StepExpr)parent;
                return step.hasPredicates() && step.getPredicates().indexOf(child) != -1;
            }
        default:
            return false;
        }
    }

    /**
     * Path steps and the set operators work on nodes: a type that has only atomic items raises
     * XPTY0019 (path steps) or XPTY0004.
     */
    private void checkNodes(Expression expression, XQType type) throws XQueryException {
        if (type == null || type.isEmpty() || type.isNone()) {
            return;
        }
        boolean hasNode = type.forSomeR(new XQType.BooleanFunction() {
            public boolean f(XQType item) {
                return item.isNode() || item.isJavaObject() || (item instanceof XQXdtAnyAtomicType);
            }
        });
        if (!hasNode) {
            ErrorContext context = new ErrorContext();
            context.expr_ = expression;
            context.name1_ = expression.getExpressionDescription();
            context.type1_ = type;
            int kind = expression.getExpressionKind();
            throw createTypeException(kind == Expression.INTERSECT_EXCEPT_EXPR || kind == Expression.UNION_EXPR ? "TY0006" : "TY0003", context);
        }
    }

    //
    // Errors
    //
    private String getLocationUri(Expression expression) {
        return expression.getLocationUri(staticContext_);
    }

    /**
     * A type error with a message of the engine. The arguments come from the error context: the
     * first name, then the first and the second type, then the second and third name.
     */
    private XQueryException createTypeException(String code, ErrorContext context) {
        ArrayList args = new ArrayList();
        args.add(context.name1_ != null ? context.name1_ : context.expr_.getExpressionDescription());
        if (context.type1_ != null) {
            args.add(typeToString(context.type1_));
        }
        if (context.type2_ != null) {
            args.add(typeToString(context.type2_));
        }
        if (context.name2_ != null) {
            args.add(context.name2_);
        }
        if (context.name3_ != null) {
            args.add(context.name3_);
        }
        Expression expression = context.expr_;
        return new XQueryException(code, XQXMLMessage.Messages, args.toArray(), expression.getLineNumber(),
                expression.getColumnNumber(), getLocationUri(expression));
    }

    private XQueryException createOperatorException(Expression expression, XQType t1, XQType t2) {
        ErrorContext context = new ErrorContext();
        context.expr_ = expression;
        context.name1_ = expression.getExpressionDescription();
        context.type1_ = t1;
        context.type2_ = t2 != null ? t2 : XQType.createEmpty();
        return createTypeException("TY0004", context);
    }

    private XQueryException createException(com.qualabex.xquery.util.Message messages, String code,
            Expression expression, Object[] args) {
        return new XQueryException(code, messages, args, expression.getLineNumber(), expression.getColumnNumber(),
                getLocationUri(expression));
    }

    /**
     * XPDY0002: the context item is undefined, in a function body or at the top of a query.
     */
    private XQueryException createContextItemException(Expression expression) {
        String text = expression.toString(false, true);
        if (expression.getAncestor(Expression.FUNCTION_DECL) != null) {
            return createException(XQXMLMessage.Messages, "SA0018", expression, new Object[] { text });
        }
        return createException(XQXMLMessage.Messages, "SA0034", expression, new Object[] { text });
    }

    private static String typeToString(Object type) {
        if (type instanceof XQType) {
            return String.valueOf(((XQType)type).toDisplayType());
        }
        return String.valueOf(type);
    }
}

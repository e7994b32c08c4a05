package com.qualabex.xquery.mediator.algebra;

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
import com.qualabex.xquery.expr.CopyNamespacesDecl;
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
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.InstanceofExpr;
import com.qualabex.xquery.expr.IntersectExceptExpr;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Pragma;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.RangeExpr;
import com.qualabex.xquery.expr.SchemaAttributeTest;
import com.qualabex.xquery.expr.SchemaElementTest;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.expr.TreatExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.UnionExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.util.XQueryException;

/**
 * A visitor which checks whether all expression that have a type also have
 * that type.
 */
public class ExprCheckXQTypesVisitor extends ExprAllVisitor {

    /**
     * Checks whether all expressions have a type that must have a type.
     *
     * @param expr        the root expression
     * @param typeVisitor the type visitor
     * @return true always
     * @throws XQueryException if the checking fails
     */
    public static boolean checkXQTypes(Expression expr, TypeVisitor typeVisitor) throws XQueryException {
        // Both arguments must be non-null. The returned value is always true, so callers cannot
        // use it to detect a missing type.
        assert expr != null;
        assert typeVisitor != null;
        ExprCheckXQTypesVisitor visitor = new ExprCheckXQTypesVisitor();
        visitor.typeVisitor = typeVisitor;
        // The walk starts untyped, so the root is never required to carry an XQType. The
        // requirement only switches on below the first node that has one.
        visitor.isTyped = false;
        // A missing type surfaces only as an AssertionError, and only when the JVM runs with
        // assertions enabled (-ea). Without them the walk changes nothing and reports nothing.
        expr.accept(visitor);
        return true;
    }

    /**
     * Visits an additive expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(AdditiveExpr expr) throws XQueryException {
        // Both operands are visited through the left/right overload, which checks this node once
        // before either side is visited.
        handle(expr);
    }

    /**
     * Visits an and expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(AndExpr expr) throws XQueryException {
        handle(expr);
    }

    /**
     * Visits an atomic type.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(AtomicType expr) throws XQueryException {
        // The name node is walked like any other child, so this node is checked against the flag
        // inherited from its ancestors.
        handle(expr, expr.getName());
    }

    /**
     * Visits an attribute.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(Attribute expr) throws XQueryException {
        handle(expr, expr.getValue());
    }

    /**
     * Visits an attribute test.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(AttributeTest expr) throws XQueryException {
        // With neither a name nor a type name, handle is never called, so this node itself is
        // never checked.
        if (expr.hasAttributeName()) {
            handle(expr, expr.getAttributeName());
        }
        if (expr.hasTypeName()) {
            handle(expr, expr.getTypeName());
        }
    }

    /**
     * Visits an attribute value.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(AttributeValue expr) throws XQueryException {
        // Attribute values without content make no handle call and so are never checked.
        if (expr.hasContent()) {
            handle(expr, expr.getContent());
        }
    }

    /**
     * Visits an axis step.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(AxisStep expr) throws XQueryException {
        // Each handle call checks the step again and restores the flag afterwards. The predicates
        // therefore see the same flag as the node test, whatever the node test's subtree
        // contained.
        handle(expr, expr.getNodeTest());
        if (expr.hasPredicates()) {
            handle(expr, expr.getPredicates());
        }
    }

    /**
     * Visits a castable expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CastableExpr expr) throws XQueryException {
        handle(expr, expr.getExpression());
        handle(expr, expr.getSingleType());
    }

    /**
     * Visits a cast expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CastExpr expr) throws XQueryException {
        handle(expr, expr.getExpression());
        handle(expr, expr.getSingleType());
    }

    /**
     * Visits a comparison expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(ComparisonExpr expr) throws XQueryException {
        handle(expr);
    }

    /**
     * Visits a computed attribute constructor.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CompAttrConstructor expr) throws XQueryException {
        handle(expr, expr.getName());
        if (expr.hasExpression()) {
            handle(expr, expr.getExpression());
        }
    }

    /**
     * Visits a computed document constructor.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CompDocConstructor expr) throws XQueryException {
        handle(expr, expr.getExpression());
    }

    /**
     * Visits a computed element constructor.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CompElemConstructor expr) throws XQueryException {
        handle(expr, expr.getName());
        if (expr.hasExpression()) {
            handle(expr, expr.getExpression());
        }
    }

    /**
     * Visits a computed text constructor.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CompTextConstructor expr) throws XQueryException {
        handle(expr, expr.getExpression());
    }

    /**
     * Visits a computed comment constructor.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CompCommentConstructor expr) throws XQueryException {
        handle(expr, expr.getExpression());
    }

    /**
     * Visits a computed PI constructor.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CompPIConstructor expr) throws XQueryException {
        // A PI constructor without characters makes no handle call and is never checked.
        if (expr.hasCharacters()) {
            handle(expr, expr.getCharacters());
        }
    }

    /**
     * Visits a document test.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(DocumentTest expr) throws XQueryException {
        // A document test without an element test is never checked.
        if (expr.hasElementTest()) {
            handle(expr, expr.getElementTest());
        }
    }

    /**
     * Visits a direct element constructor.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(DirElemConstructor expr) throws XQueryException {
        handle(expr, expr.getName());
        if (expr.hasAttributes()) {
            handle(expr, expr.getAttributes());
        }
        if (expr.hasContent()) {
            handle(expr, expr.getContent());
        }
    }

    /**
     * Visits an element test.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(ElementTest expr) throws XQueryException {
        if (expr.hasElementName()) {
            handle(expr, expr.getElementName());
        }
        if (expr.hasTypeName()) {
            handle(expr, expr.getTypeName());
        }
    }

    /**
     * Visits an expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(Expr expr) throws XQueryException {
        handle(expr, expr.getSequence());
    }

    /**
     * Visits an expression list.
     *
     * @param exprList the expression list
     * @throws XQueryException if the visiting fails
     */
    public void visit(ExpressionList exprList) throws XQueryException {
        int len = exprList.size();
        for (int ix = 0; ix < len; ix++) {
            // The list node itself is not checked. Saving the flag before each element and
            // restoring it after stops one element's subtree from passing its state to the next
            // sibling.
            boolean isTyped = this.isTyped;
            Expression expr = exprList.get(ix);
            expr.accept(this);
            this.isTyped = isTyped;
        }
    }

    /**
     * Visits a filter expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(FilterExpr expr) throws XQueryException {
        handle(expr, expr.getExpression());
        if (expr.hasPredicates()) {
            handle(expr, expr.getPredicates());
        }
    }

    /**
     * Visits a FLWOR expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(FLWORExpr expr) throws XQueryException {
        handle(expr, expr.getVariables());
        if (expr.hasWhereClause()) {
            handle(expr, expr.getWhereClause());
        }
        if (expr.hasOrderByClause()) {
            handle(expr, expr.getOrderByClause());
        }
        handle(expr, expr.getReturnExpression());
    }

    /**
     * Visits a function call.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(FunctionCall expr) throws XQueryException {
        handle(expr, expr.getName());
        if (expr.hasArguments()) {
            handle(expr, expr.getArguments());
        }
    }

    /**
     * Visits a function declaration.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(FunctionDecl expr) throws XQueryException {
        handle(expr, expr.getName());
        if (expr.hasParameters()) {
            handle(expr, expr.getParameters());
        }
        if (expr.hasResultType()) {
            handle(expr, expr.getResultType());
        }
        // External functions have no body, so only the name, parameters and result type are walked
        // for them.
        if (!expr.isExternal()) {
            handle(expr, expr.getBody());
        }
    }

    /**
     * Visits a if expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(IfExpr expr) throws XQueryException {
        handle(expr, expr.getIfExpression());
        handle(expr, expr.getThenExpression());
        handle(expr, expr.getElseExpression());
    }

    /**
     * Visits an instance of expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(InstanceofExpr expr) throws XQueryException {
        handle(expr, expr.getExpression());
        handle(expr, expr.getSequenceType());
    }

    /**
     * Visits an intersect or except expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(IntersectExceptExpr expr) throws XQueryException {
        handle(expr);
    }

    /**
     * Visits a main module.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(MainModule expr) throws XQueryException {
        // The query body is always visited. The version declaration and prolog are visited only
        // when present.
        if (expr.hasVersionDecl()) {
            handle(expr, expr.getVersionDecl());
        }
        if (expr.hasProlog()) {
            handle(expr, expr.getProlog());
        }
        handle(expr, expr.getQueryBody());
    }

    /**
     * Visits a multiplicative expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(MultiplicativeExpr expr) throws XQueryException {
        handle(expr);
    }

    /**
     * Visits a name test.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(NameTest expr) throws XQueryException {
        handle(expr, expr.getName());
    }

    /**
     * Visits an option declaration.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(OptionDecl expr) throws XQueryException {
        handle(expr, expr.getName());
    }

    /**
     * Visits an order by clause.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(OrderByClause expr) throws XQueryException {
        handle(expr, expr.getOrderSpecList());
    }

    /**
     * Visits an order spec.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(OrderSpec expr) throws XQueryException {
        handle(expr, expr.getExpression());
        if (expr.hasCollation()) {
            handle(expr, expr.getCollation());
        }
    }

    /**
     * Visits an or expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(OrExpr expr) throws XQueryException {
        handle(expr);
    }

    /**
     * Visits a path expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(PathExpr expr) throws XQueryException {
        handle(expr, expr.getSteps());
    }

    /**
     * Visits a pragma.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(Pragma expr) throws XQueryException {
        handle(expr, expr.getName());
    }

    /**
     * Visits a quantified expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(QuantifiedExpr expr) throws XQueryException {
        handle(expr, expr.getVariables());
        handle(expr, expr.getSatisfiesExpression());
    }

    /**
     * Visits a range expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(RangeExpr expr) throws XQueryException {
        handle(expr);
    }

    /**
     * Visits a schema attribute test.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(SchemaAttributeTest expr) throws XQueryException {
        handle(expr, expr.getAttributeName());
    }

    /**
     * Visits a schema element test.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(SchemaElementTest expr) throws XQueryException {
        handle(expr, expr.getElementName());
    }

    /**
     * Visits a sequence type.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(SequenceType expr) throws XQueryException {
        // Only the occurrence indicator values listed here are accepted, and any other value trips
        // the assertion. For 104 no handle call is made, so the sequence type is neither checked
        // nor descended into.
        switch (expr.getOccurrenceIndicator()) {
            case SequenceType.ZERO_OR_ONE:
            case SequenceType.ZERO_OR_MORE:
            case SequenceType.ONE_OR_MORE:
            case SequenceType.ONE:
                handle(expr, expr.getItemType());
                break;
            case SequenceType.ZERO:
                break;
            default:
                assert false;
                break;
        }
    }

    /**
     * Visits a single type.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(SingleType expr) throws XQueryException {
        handle(expr, expr.getAtomicType());
    }

    /**
     * Visits a treat expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(TreatExpr expr) throws XQueryException {
        handle(expr, expr.getExpression());
        handle(expr, expr.getSequenceType());
    }

    /**
     * Visits a unary expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(UnaryExpr expr) throws XQueryException {
        handle(expr, expr.getExpression());
    }

    /**
     * Visits a union expr.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(UnionExpr expr) throws XQueryException {
        handle(expr);
    }

    /**
     * Visits a variable declaration.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(VarDecl expr) throws XQueryException {
        handle(expr, expr.getName());
        // The name is always visited first. Each case then visits its own set of children. 2305
        // visits nothing more, and 2304 or any unlisted value trips the assertion. 2300 is the
        // only case whose expression may be skipped, and 2301 is the only one with a positional
        // variable.
        switch (expr.getType()) {
            case VarDecl.POSITIONAL:
                break;
            case VarDecl.PROLOG:
                if (expr.hasTypeDeclaration()) {
                    handle(expr, expr.getTypeDeclaration());
                }
                // An external declaration has no expression to walk.
                if (!expr.isExternal()) {
                    handle(expr, expr.getExpression());
                }
                break;
            case VarDecl.FOR:
                if (expr.hasPositionalVar()) {
                    handle(expr, expr.getPositionalVar());
                }
                if (expr.hasTypeDeclaration()) {
                    handle(expr, expr.getTypeDeclaration());
                }
                handle(expr, expr.getExpression());
                break;
            case VarDecl.TYPESWITCH:
                assert false;
                break;
            case VarDecl.QUANTIFIED:
                if (expr.hasTypeDeclaration()) {
                    handle(expr, expr.getTypeDeclaration());
                }
                handle(expr, expr.getExpression());
                break;
            case VarDecl.LET:
                if (expr.hasTypeDeclaration()) {
                    handle(expr, expr.getTypeDeclaration());
                }
                handle(expr, expr.getExpression());
                break;
            default:
                assert false;
                break;
        }
    }

    /**
     * Visits a var name.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(VarName expr) throws XQueryException {
        handle(expr, expr.getName());
    }

    /**
     * Visits an any item type.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(AnyItemType expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits an any kind test.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(AnyKindTest expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits an attribute character content.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(AttrCharContent expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits a comment test.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CommentTest expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits a computed NCName.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CompNCName expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits a construction declaration.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(ConstructionDecl expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits a copy namespace declaration.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(CopyNamespacesDecl expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits a direct comment constructor.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(DirCommentConstructor expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits a direct PI constructor.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(DirPIConstructor expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits an element character content.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(ElementCharContent expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits an empty order declaration.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(EmptyOrderDecl expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits a literal.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(Literal expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits an ordering mode declaration.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(OrderingModeDecl expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits a PI test.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(PITest expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits a QName.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(QName expr) throws XQueryException {
        // Nothing
    }

    /**
     * Visits a text test.
     *
     * @param expr the expression
     * @throws XQueryException if the visiting fails
     */
    public void visit(TextTest expr) throws XQueryException {
        // Nothing
    }

    /**
     * This is the rule being enforced. Once an ancestor has an XQType, every node whose kind
     * TypeVisitor.exprHasXQType reports must also have a non-null XQType. Kinds it does not report
     * pass even when untyped. Only nodes passed as a parent to handle reach this method. Kinds
     * whose visit never calls handle, such as Literal, QName or PITest, are never checked.
     */
    private void check(Expression expr) {
        if (isTyped) {
            if (TypeVisitor.exprHasXQType(expr.getExpressionKind())) {
                // A failure raises AssertionError, not XQueryException, so callers catching
                // XQueryException will not see it.
                if (expr.getXQType() == null) {
                    assert expr.getXQType() != null;
                }
            }
        }
    }

    private void handle(Expression parent, Expression child) throws XQueryException {
        // The flag is saved on entry and restored on exit. A flag switched on for this subtree
        // therefore never reaches the parent's later siblings.
        boolean isTyped = this.isTyped;
        // The check comes before the flag update, so the parent is judged by its ancestors' state
        // and not by its own type. Example: MainModule (no type) holds a typed FLWORExpr, which
        // holds a ComparisonExpr with no type. MainModule and the FLWOR pass because the flag is
        // still false. The FLWOR then turns the flag on, so the ComparisonExpr fails if its kind
        // is one exprHasXQType reports.
        check(parent);
        // The flag only ever turns on going down the tree. An untyped node below a typed one keeps
        // it on for its own children.
        this.isTyped = this.isTyped || (parent.getXQType() != null);
        child.accept(this);
        this.isTyped = isTyped;
    }

    private void handle(LeftRightHandSideExpression parent) throws XQueryException {
        boolean isTyped = this.isTyped;
        // The parent is checked once here, before both operands, with the state inherited from
        // above.
        check(parent);
        // The flag is recomputed from the saved value before each side. The right-hand side
        // therefore starts from the same state as the left, whatever the left's visit left behind.
        this.isTyped = isTyped || (parent.getXQType() != null);
        parent.getLeftHandSide().accept(this);
        this.isTyped = isTyped || (parent.getXQType() != null);
        parent.getRightHandSide().accept(this);
        // Restoring here stops either operand's state from leaking to this node's siblings.
        this.isTyped = isTyped;
    }

    private void handle(Expression parent, ExpressionList children) throws XQueryException {
        boolean isTyped = this.isTyped;
        // The parent is checked even when the list is empty. With zero elements no child is
        // visited and the flag is unchanged.
        check(parent);
        for (ExpressionIterator i = children.iterator(); i.hasNext();) {
            Expression child = i.next();
            // The flag is recomputed for every element and restored after it, so each element
            // starts from the same state regardless of list order.
            this.isTyped = isTyped || (parent.getXQType() != null);
            child.accept(this);
            this.isTyped = isTyped;
        }
    }

    private TypeVisitor typeVisitor;
    private boolean isTyped;
}

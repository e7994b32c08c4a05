/*
 * Runs only when the algebra holds SQL insert or update calls. A pre-order substitute visitor
 * finds each XLet whose child is an XFunction calling one of them. For every node-typed parameter
 * whose argument is a plain variable, it builds two XLet/XEvaluate pairs: one serializes the
 * variable, the next applies str2xmlcol to the result. It then rewrites the call to use the last
 * pair's variable and puts an XDJoin of the new lets above the original XLet. The algebra, name
 * generator and type visitor are set by rewrite before traversal and shared by the helpers.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;

/**
 * Rewrite rule that serializes node valued arguments of SQL insert and
 * update function calls.
 */
public class RewriteAddSerialize extends RewriteRule {

    @Override
    public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
        assert algebra != null;
        assert algebra.getRoot() != null;
        assert algebra.getAlgebraPrepareContext() != null;
        assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
        assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
        assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
        assert algorithm == 0;
        // Without any SQL insert or update there is nothing to rewrite, so the traversal is
        // skipped and the change flags are left as they were.
        if (algebra.getNrOfSqlInsert() > 0 || algebra.getNrOfSqlUpdate() > 0) {
            XOperator root = algebra.getRoot();
            assert root != null;
            RewriteAddSerializeVisitor visitor = new RewriteAddSerializeVisitor();
            isChanged = visitor.rewrite(algebra);
            // Quantifiers and statistics are recomputed only when new operators were actually
            // inserted.
            isCalculateQuantifiersNeeded = isChanged;
            isUpdateStatisticsNeeded = isChanged;
        }
    }


    /**
     * RewriteAddSerializeVisitor.
     */
    private static class RewriteAddSerializeVisitor extends AlgebraPreOrderSubstituteVisitor {

        /** The algebra being rewritten (this visitor can only handle one algebra at a time) */
        private Algebra algebra;

        /** The variable name generator */
        private VarNameGenerator varNameGenerator;

        /** Is algebra changed */
        private boolean isChanged;

        /** Type visitor used to type the created expressions */
        private TypeVisitor typeVisitor;


        /**
         * Rewrite the given algebra, only one algebra at the time.
         */
        private boolean rewrite(Algebra algebra) throws XQueryException {
            assert algebra != null;
            assert algebra.getRoot() != null;
            assert algebra.getAlgebraPrepareContext() != null;
            assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
            assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
            this.algebra = algebra;
            this.varNameGenerator = algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator();
            this.typeVisitor = algebra.getAlgebraPrepareContext().getTypeVisitor();
            isChanged = false;
            XOperator root = algebra.getRoot();
            // Substitutions are handed up through the inherited substitute field; the root itself
            // must never be replaced, which the following assert checks.
            root.accept(this);
            assert substitute == null;
            return isChanged;
        }


        @Override
        public void visit(XLet operator) throws XQueryException {
            // The base visitor runs first, so this let is examined only after it has done its
            // part.
            super.visit(operator);
            XOperator child = operator.getChild();
            if (AlgebraUtil.isXFunctionWithSqlUpdate(child)) {
                // update/insert/delete
                XFunction xfunction = (XFunction)child;
                FunctionCall functionCall = (FunctionCall)xfunction.getExpression();
                // Delete calls are left untouched; only insert and update arguments are
                // serialized.
                if (!ExprUtil.isSqlDelete(functionCall)) {
                    assert ExprUtil.isSqlInsert(functionCall) || ExprUtil.isSqlUpdate(functionCall);
                    assert functionCall.nrOfArguments() >= 1; // sqlInsert or sqlUpdate has at least 1 argument
                    ArrayList allXLet = new ArrayList();
                    // Only the first declaration is consulted for parameter types.
                    FunctionDecl functionDecl = functionCall.getFunctionDeclarations()[0];
                    assert functionDecl != null;
                    ExpressionList parameters = functionDecl.getParameters();
                    assert parameters != null;
                    ExpressionList arguments = functionCall.getArguments();
                    assert arguments != null;
                    int nrOfParameters = parameters.size();
                    assert nrOfParameters >= 3;
                    // Only even positions from 2 are examined. With 5 parameters, i takes 2 and 4;
                    // positions 0, 1 and all odd ones are skipped.
                    for(int i = 2; i < nrOfParameters; i += 2) {
                        Expression parameter = parameters.get(i);
                        assert parameter != null;
                        Expression argument = arguments.get(i);
                        assert argument != null;
                        // Only bare variable references are rewritten; any other argument
                        // expression is left as it is.
                        if (argument.getExpressionKind() == Expression.VAR_NAME) {
                            // The declared parameter type decides, not the argument's type.
                            if (parameter.getXQType().isNode()) {
                                VarName varName = (VarName)argument;
                                String variable = varName.getName().getLocalPart();
                                // create new serialize fn for argument
                                XLet xlet1 = createXLetXEvaluateSerialize(varName);
                                allXLet.add(xlet1); // serialize function
                                // create new str2xmlcol fn for argument
                                XLet xlet2 = createXLetXEvaluateStr2XmlCol(xlet1.getTargetVariable()); // str2xmlcol function
                                allXLet.add(xlet2); // str2xmlcol function
                                // The variable is matched by local name only, and the call is
                                // changed in place; the assert requires that at least one
                                // occurrence was replaced.
                                boolean isReplaced = ExprReplaceVarName.replace(functionCall, variable, xlet2.getTargetVariable());
                                assert isReplaced;
                            }
                        }
                    }
                    // If no argument qualified, the let and its function stay unchanged and no
                    // substitute is set.
                    if (!allXLet.isEmpty()) {
                        // create xdjoin all and replace xfunction
                        XOperator left = AlgebraUtil.getJoinAllOperatorsVarQfyCal(allXLet, algebra);
                        // A fresh XFunction is built from the rewritten call, keeping the old
                        // target variable and source id so operators above still refer to the same
                        // name.
                        XFunction newXFunction = AlgebraUtil.createXFunctionVarQfyCal(xfunction.getTargetVariable(), functionCall, xfunction.getSourceId(), algebra);
                        operator.setChild(newXFunction);
                        // The let's variables must be recalculated because its child was just
                        // replaced.
                        operator.calculateVariables();
                        // The joined lets become the left side and the let the right side; the
                        // XDJoin replaces the let in its parent through substitute.
                        XDJoin xdjoin = AlgebraUtil.createXDJoinVarQfyCal(left, operator, algebra);
                        substitute = xdjoin;
                        isChanged = true;
                        // Ancestors must recompute their declared variables because new variables
                        // now flow through them.
                        recalculateVariablesFlags.setRecalculateAllDeclaredVariables();
                    }
                }
            }
        }


        private XEvaluate createXEvaluateSerialize(VarName argument) throws XQueryException {
            assert argument != null;
            // Serialization options are passed to the serialize call as a single string literal.
            Literal literal = new Literal(Literal.STRING, "method=xml,indent=no,omit-xml-declaration=yes,standalone=omit,encoding=UTF-8,cdata-section-elements=");
            FunctionCall fcSerialize = ExprUtil.createFunctionCallSerialize(argument.cloneExpression(), literal);
            // The new call is typed right away so the XEvaluate is created from a typed
            // expression.
            typeVisitor.typeExpression(fcSerialize);
            String variable = varNameGenerator.newVarName();
            XEvaluate xevaluate = AlgebraUtil.createXEvaluateVarQfyCal(variable, fcSerialize, algebra);
            return xevaluate;
        }

        private XLet createXLetXEvaluateSerialize(VarName argument) throws XQueryException {
            assert argument != null;
            XEvaluate xevaluate = createXEvaluateSerialize(argument);
            // Each let takes a fresh name separate from its evaluate's, so one node argument uses
            // four new names in all.
            String variable = varNameGenerator.newVarName();
            // The let binds the evaluate's target variable to the new name, with the evaluate as
            // its child.
            XLet xlet = AlgebraUtil.createXLetVarQfyCal(xevaluate.getTargetVariable(), variable, xevaluate, algebra);
            return xlet;
        }


        private XEvaluate createXEvaluateStr2XmlCol(VarName argument) throws XQueryException {
            assert argument != null;
            FunctionCall fcSerialize = ExprUtil.createFunctionCallStr2XmlCol(argument.cloneExpression());
            typeVisitor.typeExpression(fcSerialize);
            String variable = varNameGenerator.newVarName();
            XEvaluate xevaluate = AlgebraUtil.createXEvaluateVarQfyCal(variable, fcSerialize, algebra);
            return xevaluate;
        }

        private XLet createXLetXEvaluateStr2XmlCol(VarName argument) throws XQueryException {
            assert argument != null;
            XEvaluate xevaluate = createXEvaluateStr2XmlCol(argument);
            String variable = varNameGenerator.newVarName();
            XLet xlet = AlgebraUtil.createXLetVarQfyCal(xevaluate.getTargetVariable(), variable, xevaluate, algebra);
            // Only the str2xmlcol let is marked scope sensitive; the serialize let is not.
            xlet.setScopeSensitive(true);
            return xlet;
        }

        private XLet createXLetXEvaluateStr2XmlCol(String argument) throws XQueryException {
            assert argument != null;
            // The string becomes the QName of a new VarName, so a String target can be passed like
            // any variable reference.
            QName qname = new QName(argument);
            VarName varName = new VarName(qname);
            assert varName != null;
            return createXLetXEvaluateStr2XmlCol(varName);
        }
    }

}

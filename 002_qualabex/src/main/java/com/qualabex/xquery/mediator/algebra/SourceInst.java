package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Identifies where a variable's value comes from: nowhere shared (SOURCEINST_NONE), built-in
 * XQuery (SOURCEINST_BUILTIN_XQUERY), or one particular XSource or XFunction operator.
 */
public class SourceInst {
    private static final int INTERNAL_NONE              = 1;
    private static final int INTERNAL_BUILTIN_XQUERY    = 2;
    private static final int INTERNAL_EXTERNAL          = 3;

    /**
     * The two kind constants are shared singletons, and getCommonSourceInst tests them by
     * reference, so a new instance of either kind must never be created.
     */
    public static final SourceInst SOURCEINST_NONE         = new SourceInst(INTERNAL_NONE);
    public static final SourceInst SOURCEINST_BUILTIN_XQUERY = new SourceInst(INTERNAL_BUILTIN_XQUERY);

    private int  internalInst;
    private XOperator externalInst;

    private SourceInst(int sourceInst) {
        this.internalInst = sourceInst;
    }

    public SourceInst(XSource sourceInst) {
        assert sourceInst != null;
        this.internalInst = INTERNAL_EXTERNAL;
        this.externalInst = sourceInst;
    }

    public SourceInst(XFunction sourceInst) {
        assert sourceInst != null;
        this.internalInst = INTERNAL_EXTERNAL;
        this.externalInst = sourceInst;
    }

    /**
     * Overrides equals methods.
     * <p>
     * Uses reference equality on the external instance.
     * 
     * @param anObject
     *            The object to be compared with this SourceInst.
     * @return true if the given object is equal to this SourceInst otherwise false.
     */
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        // Only the two singletons have a non-external kind, and each equals only itself, which the
        // identity check above has already handled.
        if (internalInst != INTERNAL_EXTERNAL) {
            return false;
        }
        if (anObject instanceof SourceInst) {
            SourceInst anotherSourceInst = (SourceInst)anObject;
            // Two external instances are equal only when they wrap the very same operator object,
            // even if they are separate SourceInst wrappers.
            return (internalInst == anotherSourceInst.internalInst &&
                    externalInst == anotherSourceInst.externalInst);
        }
        return false;
    }

    /**
     * Returns the external instance of the source. It might be null, for example, if the instance id is a 
     * built-in XQuery source.
     * 
     * @return the external instance of the source.
     */
    public XOperator getXOperator() {
        return externalInst;
    }

    /**
     * Returns the common source id of two input source ids.
     * <p>
     * If one of the source ids is <code>SOURCEINST_NONE</code> then the result is <code>SOURCEINST_NONE</code>.
     * <p>
     * If one of the source ids is <code>SOURCEINST_BUILTIN_XQUERY</code> then the result is the other.
     * <p>
     * If both are equal the result is the first one, otherwise <code>SOURCEINST_NONE</code>.
     * 
     * @param source1 the first source id.
     * @param source2 the second source id.
     * @return the common source id of the two input source ids.
     */
    public static SourceInst getCommonSourceInst(SourceInst source1, SourceInst source2) {
        // NONE absorbs every other value and BUILTIN_XQUERY is neutral. For example, (BUILTIN, S)
        // gives S, (S, S) gives S, (S, T) gives NONE, and (BUILTIN, BUILTIN) gives BUILTIN.
        if (source1 == SOURCEINST_NONE || source2 == SOURCEINST_NONE) {
            return SOURCEINST_NONE;
        }

        if (source1 == SOURCEINST_BUILTIN_XQUERY) {
            return source2;
        }

        if (source2 == SOURCEINST_BUILTIN_XQUERY) {
            return source1;
        }

        if (source1.equals(source2)) {
            return source1;
        }

        return SOURCEINST_NONE;
    }

    /**
     * Returns the common source id for a list of source ids.
     * <p>
     * If the list is empty then the result is <code>SOURCEINST_BUILTIN_XQUERY</code>.
     *  <p>
     * If there is no common source id then the result is <code>SOURCEINST_NONE</code>.
     * 
     * @param sourceInsts the list all the source ids.
     * @return a common source id for a list of source ids.
     */
    public static SourceInst getCommonSourceInst(List sourceInsts) {
        if (sourceInsts.isEmpty()) {
            return SOURCEINST_BUILTIN_XQUERY;
        }

        // Folds the pairwise rule over the list. For example, [BUILTIN, S, S] gives S and [S,
        // BUILTIN, T] gives NONE.
        Iterator i = sourceInsts.iterator();
        SourceInst commonSourceInst = (SourceInst)i.next();

        while (i.hasNext()) {
            commonSourceInst = getCommonSourceInst(commonSourceInst, (SourceInst)i.next());
            // NONE can never change back, so the remaining entries need not be looked at.
            if (commonSourceInst == SOURCEINST_NONE) {
                return commonSourceInst;
            }
        }

        return commonSourceInst;
    }

    /**
     * Returns the common source id for a set of variables.
     * <p>
     * If the set is empty then the result is <code>SOURCEINST_BUILTIN_XQUERY</code>.
     * <p>
     * If there is no common source id then the result is <code>SOURCEINST_NONE</code>.
     * 
     * @param map the mapping from variables to source ids.
     * @param variables the set of all the variables.
     * @return a common source id for all the set of variables.
     */
    public static SourceInst getCommonSourceInst(Map map, Set variables) {
        if (variables.isEmpty()) {
            return SOURCEINST_BUILTIN_XQUERY;
        }

        Iterator i = variables.iterator();
        // Every variable is expected to have an entry already. The visitor records an operator's
        // children before the operator that reads them.
        SourceInst commonSourceInst = (SourceInst)map.get((String)i.next());

        while (i.hasNext()) {
            commonSourceInst = getCommonSourceInst(commonSourceInst,
                    (SourceInst)map.get((String)i.next()));
            if (commonSourceInst == SOURCEINST_NONE) {
                return commonSourceInst;
            }
        }

        return commonSourceInst;
    }

    /**
     * Walks the operator tree and returns a map from variable name to the SourceInst its value
     * comes from.
     */
    public static Map getVariableToSourceInstMapping(XOperator operator, AlgebraPrepareContext algebraPrepareContex)
            throws XQueryException {
        VariableToSourceInstMappingVisitor visitor = new VariableToSourceInstMappingVisitor(algebraPrepareContex);
        operator.accept(visitor);
        return visitor.variablesToSourceInstMap;
    }

    /**
     * Each visit lets the children record their variables first, then records the operator's own
     * target variable, so lookups of child variables find entries.
     */
    private static class VariableToSourceInstMappingVisitor extends AlgebraPreOrderVisitor {
        private AlgebraPrepareContext algebraPrepareContext;

        private Map variablesToSourceInstMap = new HashMap();

        public VariableToSourceInstMappingVisitor(AlgebraPrepareContext algebraPrepareContext) {
            assert algebraPrepareContext != null;

            this.algebraPrepareContext = algebraPrepareContext;
        }

        public void visit(XDeclare operator) throws XQueryException {
            // must forward the request to the children
            super.visit(operator);

            // add all declared variables with unknown (none) source id
            Iterator variables = operator.getVariables().values().iterator();
            while(variables.hasNext()) {
                XDeclare.Var var = (XDeclare.Var)variables.next();
                // Externally declared variables have no known source, so anything combined with
                // them also becomes NONE.
                variablesToSourceInstMap.put(var.getTargetVariable(), SourceInst.SOURCEINST_NONE);
            }
        }

        public void visit(XEvaluate operator) throws XQueryException {
            // must forward the request to the children
            super.visit(operator);

            Expression expression = operator.getExpression();

            // 34 is the expression kind of an if expression
            if (expression.getExpressionKind() != Expression.IF_EXPR) {
                // A non-if expression takes the common source of the variables it reads.
                SourceInst sourceInst = 
                    SourceInst.getCommonSourceInst(variablesToSourceInstMap, operator.getExpressionVariables());
                variablesToSourceInstMap.put(operator.getTargetVariable(), sourceInst);
            } else {
                // collect the variables of the then/else branches
                Set allVariablesThenElseChildren = ExprUtil.getAllVariablesThenElseChildren((IfExpr)expression);
                SourceInst sourceInst =
                    SourceInst.getCommonSourceInst(variablesToSourceInstMap, allVariablesThenElseChildren);
                variablesToSourceInstMap.put(operator.getTargetVariable(), sourceInst);
            }
        }

        /**
         * Quantifiers combine the sources of the variables declared by all of their children.
         */
        public void visit(XEvery operator) throws XQueryException {
            super.visit(operator);

            visitXQuantify(operator);
        }

        public void visit(XFunction operator) throws XQueryException {
            // must forward the request to the children
            super.visit(operator);

            // find source id for function (xquery function or external)
            SourceId sourceId = AlgebraUtil.getSourceId(operator, algebraPrepareContext);
            // A function with an external source id gets a wrapper around this operator, so two
            // different function operators never count as the same source.
            if (sourceId == SourceId.SOURCEID_NONE) {
                variablesToSourceInstMap.put(operator.getTargetVariable(), SourceInst.SOURCEINST_NONE);
            } else if (sourceId == SourceId.SOURCEID_BUILTIN_XQUERY) {
                variablesToSourceInstMap.put(operator.getTargetVariable(), SourceInst.SOURCEINST_BUILTIN_XQUERY);
            } else {
                variablesToSourceInstMap.put(operator.getTargetVariable(), new SourceInst(operator));
            }
        }

        public void visit(XIf operator) throws XQueryException {
            // must forward the request to the children
            super.visit(operator);

            // The set removes variables declared in both branches, and the result is the common
            // source of both branches.
            Set allChildVariables = new HashSet();
            allChildVariables.addAll(operator.getThenChild().getAllDeclaredVariables());
            allChildVariables.addAll(operator.getElseChild().getAllDeclaredVariables());

            SourceInst sourceInst = SourceInst.getCommonSourceInst(variablesToSourceInstMap, allChildVariables);
            variablesToSourceInstMap.put(operator.getTargetVariable(), sourceInst);            
        }

        public void visit(XLet operator) throws XQueryException {
            super.visit(operator);

            variablesToSourceInstMap.put(operator.getTargetVariable(),
                    variablesToSourceInstMap.get(operator.getSourceVariable()));
        }

        public void visit(XRename operator) throws XQueryException {
            super.visit(operator);

            Object sourceInst = variablesToSourceInstMap.get(operator.getSourceVariable());
            variablesToSourceInstMap.put(operator.getTargetVariable(), sourceInst);
            // The positional variable comes from the same input, so it shares the source of the
            // renamed variable.
            if (operator.hasPositionalVariable()) {
                variablesToSourceInstMap.put(operator.getPositionalVariable(), sourceInst);
            }
        }

        public void visit(XSequence operator) throws XQueryException {
            super.visit(operator);

            Set allChildVariables = new HashSet();

            int size = operator.size();
            for(int i=0; i<size; i++) {
                allChildVariables.addAll(operator.getChild(i).getAllDeclaredVariables());
            }

            SourceInst sourceInst = SourceInst.getCommonSourceInst(variablesToSourceInstMap, allChildVariables);
            variablesToSourceInstMap.put(operator.getTargetVariable(), sourceInst);
        }

        public void visit(XSome operator) throws XQueryException {
            super.visit(operator);

            visitXQuantify(operator);
        }

        public void visit(XSource operator) throws XQueryException {
            // Does not forward to children. Separate wrappers for each variable still compare
            // equal, because equals compares the wrapped operator.
            Iterator it = operator.getAllDeclaredVariables().iterator();
            while(it.hasNext()) {
                // all source have the same source id (the same instance)
                variablesToSourceInstMap.put(it.next(), new SourceInst(operator));
            }
        }

        public void visit(XTag operator) throws XQueryException {
            super.visit(operator);

            SourceInst sourceInst = 
                SourceInst.getCommonSourceInst(variablesToSourceInstMap, operator.getExpressionVariables());
            variablesToSourceInstMap.put(operator.getTargetVariable(), sourceInst);
        }

        public void visit(XTransform operator) throws XQueryException {
            super.visit(operator);

            Set allChildVariables = new HashSet();
            allChildVariables.addAll(operator.getVariablesChild().getAllDeclaredVariables());
            allChildVariables.addAll(operator.getModifyChild().getAllDeclaredVariables());
            allChildVariables.addAll(operator.getReturnChild().getAllDeclaredVariables());

            SourceInst sourceInst = SourceInst.getCommonSourceInst(variablesToSourceInstMap, allChildVariables);
            variablesToSourceInstMap.put(operator.getTargetVariable(), sourceInst);
        }

        public void visit(XUngroup operator) throws XQueryException {
            super.visit(operator);

            variablesToSourceInstMap.put(operator.getTargetVariable(),
                    variablesToSourceInstMap.get(operator.getSourceVariable()));
        }

        public void visit(XUpdate operator) throws XQueryException {
            super.visit(operator);
            
            SourceInst sourceInst = 
                SourceInst.getCommonSourceInst(variablesToSourceInstMap, operator.getExpressionVariables());
            variablesToSourceInstMap.put(operator.getTargetVariable(), sourceInst);
        }

        public void visit(XWindow operator) throws XQueryException {
             // The input child is visited first so the source variable is mapped before the window
             // variables copy its value. The conditions are visited last so they can see the
             // window variables.
             operator.getChild().accept(this);

             Object sourceInst = variablesToSourceInstMap.get(operator.getSourceVariable());
             Iterator it = operator.getAllDeclaredVariables().iterator();
             while(it.hasNext()) {
                 String variable = (String)it.next();
                 variablesToSourceInstMap.put(variable, sourceInst);
             }

             operator.getStartConditionChild().accept(this);
             if (operator.hasEndConditionChild()) {
                 operator.getEndConditionChild().accept(this);
             }
        }

        /**
         * Shared by XEvery and XSome: the target takes the common source of all variables declared
         * by the children.
         */
        private void visitXQuantify(XQuantify operator) {
            Set allChildVariables = new HashSet();

            int size = operator.size();
            for(int i=0; i<size; i++) {
                allChildVariables.addAll(operator.getChild(i).getAllDeclaredVariables());
            }

            SourceInst sourceInst = SourceInst.getCommonSourceInst(variablesToSourceInstMap, allChildVariables);
            variablesToSourceInstMap.put(operator.getTargetVariable(), sourceInst);
        }
    }
} // end class SourceInst

/*
 * Renders XQuery algebra operator trees as text for logging, in two forms: a dump with attributes
 * on each node, and an XQuery-like outline of clauses. getString and getXQueryString each create a
 * fresh visitor, give it a new TreeSerializer, open the tree with the title, let the root operator
 * accept the visitor, then close the tree and read the text. Most visit methods open a node, let
 * the AlgebraPreOrderVisitor base walk on from the operator, and close the node; a few visit their
 * children directly so they can place clause labels between them. The static helpers fill a
 * per-node TreeMap with short keys for variables, expression, source id and quantifier codes.
 * log(Algebra, String) stores the last rendering on the Algebra and logs the full tree again only
 * when that rendering changes.
 */
package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.TreeSerializer;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Serializes algebra trees into a human-readable textual representation.
 */
public class AlgebraSerializer
{
    /**
     * Every member is static, so the class is used only through its static methods and is never
     * instantiated.
     */
    private AlgebraSerializer()
    {
    }

    /**
     * Logs an XQuery Algebra tree
     *
     * @param operator of the root node of the algebra tree
     * @throws XQueryException
     * @see Logger
     */
    public static void log(XOperator operator, String title) throws XQueryException
    {
        // Rendering the whole tree is the costly step, so it happens only inside the isLoggable
        // check below and not when the logger would discard the text.
        Logger logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;

        if (logger.isLoggable()) {
            logger.log(getString(operator, title));
        }
    }

    /**
     * Logs an XQuery Algebra tree if it has changed from the previous invocation of this routine;
     * otherwise only the title is logged.
     *
     * @param algebra XQuery Algebra to be logged
     * @throws XQueryException
     * @see #log(XOperator, String)
     */
    public static void log(Algebra algebra, String title) throws XQueryException
    {
        Logger logger = LogManager.getInstance().comEllefenXqueryMediatorAlgebra;

        // Callers must check isLoggable before calling. This overload does no check of its own, so
        // with assertions disabled it renders and logs whatever the logger's state.
        assert logger.isLoggable();

        // getLog returns whatever the previous call stored through setLog. Null means no earlier
        // call, and that case falls through to the full-log branch.
        String previousLog = algebra.getLog();

        // The comparison copy is rendered with an empty title so that only the tree counts. The
        // same plan logged under two different titles is treated as unchanged and logs just the
        // new title.
        String nextLog = getString(algebra.getRoot(), "");

        // compareTo returning 0 means the strings are equal. This only detects real changes if
        // rendering is deterministic, which is why the helpers copy variable sets into TreeSets
        // before printing them.
        if (previousLog != null && previousLog.compareTo(nextLog) == 0) {
            // no changes
            logger.log("\n" + title + "\n");
        } else {
            // changes detected -- log the plan
            logger.log(getString(algebra.getRoot(), title));
            // Stores the title-less rendering, not the text that was logged, so the next call
            // compares like with like. On this branch the tree is rendered twice, once with the
            // title and once without.
            algebra.setLog(nextLog);
        }
    }

    /*
     * Returns a string representation of the XQuery Algebra tree with root node <code>operator</code>. 
     */
    public static String getString(XOperator operator, String title) throws XQueryException
    {
        // A new visitor per call means no serializer state carries over from an earlier rendering.
        AlgebraStringSerializerVisitor algebraLogger = new AlgebraStringSerializerVisitor();

        // The visitor's treeSerializer field is private to the nested class but reachable from the
        // enclosing class. It must be set before accept, because every visit method writes to it
        // and it is null until then.
        algebraLogger.treeSerializer = new TreeSerializer();
        // beginTree, accept and endTree must run in this order so that every node emitted during
        // the walk falls inside the tree opened with the title.
        algebraLogger.treeSerializer.beginTree(title);

        operator.accept(algebraLogger);

        algebraLogger.treeSerializer.endTree();
        // The text is read only after endTree, so it includes the closing of the tree.
        return algebraLogger.treeSerializer.getString();
    }

    /**
     * Returns the XQuery-like string representation of the XQuery Algebra tree with root node <code>operator</code>.
     *
     * @param operator root node of the XQuery Algebra tree
     */
    public static String getXQueryString(XOperator operator, String title) throws XQueryException
    {
        // Same sequence as getString, but with the XQuery-like visitor, whose node labels are
        // clause text rather than operator names.
        AlgebraXQuerySerializerVisitor algebraLogger = new AlgebraXQuerySerializerVisitor();

        algebraLogger.treeSerializer = new TreeSerializer("");
        algebraLogger.treeSerializer.beginTree(title);

        operator.accept(algebraLogger);

        algebraLogger.treeSerializer.endTree();
        return algebraLogger.treeSerializer.getString();
    }

    /**
     * Generates a textual representation of the data flow of its input XQuery Algebra.
     */
    private static class AlgebraStringSerializerVisitor extends AlgebraPreOrderVisitor
    {
        /**
         * Assigned by getString before the walk starts. No visit method creates it, so this
         * visitor only works through that method.
         */
        private TreeSerializer treeSerializer;

        /**
         * XDeclare node: TV lists the declared names, plus QF and ADVQ once quantifiers have been
         * computed.
         */
        public void visit(XDeclare operator) throws XQueryException
        {
            // A fresh map per node. TreeMap keeps its keys sorted, so iterating over the
            // attributes gives the same order whatever order the helpers put them in.
            TreeMap map = new TreeMap();

            // The key set of getVariables is copied into a TreeSet so TV prints the declared names
            // sorted; names b and a print as [a, b]. A null source set is passed, so no SV key is
            // written.
            logVariables(map, operator, null,
                new TreeSet(operator.getVariables().keySet()));
            // The XDeclare overload of logQuantifiers writes QF for the operator and ADVQ, which
            // holds one quantifier string per declared variable.
            if (operator.quantifierIsSet()) {
                // XDeclare operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator);
            }
            // Only operators that carry a SourceInfo get an SRC entry; the null check also keeps
            // getSourceId from being called on a missing SourceInfo.
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            // Whatever the AlgebraPreOrderVisitor base emits from super.visit lands between this
            // beginNode and endNode, so it nests under the XDeclare node.
            treeSerializer.beginNode("XDeclare", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XDJoin operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            // logExpression writes XQ even when the join has no expression, using an empty string,
            // so every node built through it carries an XQ key.
            logExpression(map, operator.getExpression());
            // The two-argument logVariables writes only ADV and AEV. Joins pass no single source
            // or target variable, so SV and TV are absent.
            logVariables(map, operator);
            if (operator.quantifierIsSet()) {
                // XDJoin operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XDJoin", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XEvaluate operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logExpression(map, operator.getExpression());
            // TV here is the target variable as a bare string, not in set form. SV is omitted
            // because null is passed for the source variable.
            logVariables(map, operator, null, operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XEvaluate operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XEvaluate", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XEvery operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logExpression(map, operator.getExpression());
            logVariables(map, operator, null, operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XEvery operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XEvery", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XFunction operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logExpression(map, operator.getExpression());
            logVariables(map, operator, null, operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XFunction operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            // N holds the function's name. In a TreeMap the insertion order does not matter, so
            // putting it last changes nothing about how the map iterates.
            map.put("N", operator.getName());

            treeSerializer.beginNode("XFunction", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XIf operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logExpression(map, operator.getExpression());
            logVariables(map, operator, null, operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XIf operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XIf", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XJoin operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logExpression(map, operator.getExpression());
            logVariables(map, operator);
            if (operator.quantifierIsSet()) {
                // XJoin operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XJoin", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XLet operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            // XLet passes both its source and target variables, so SV and TV each appear when
            // their value is non-null.
            logVariables(map, operator, operator.getSourceVariable(), operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XLet operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }
            // TD, SCS and CPY are written only when their condition holds, so a missing SCS or CPY
            // key means the flag is false.
            if (operator.hasTypeDeclaration()) {
                map.put("TD", operator.getTypeDeclaration().toString());
            }
            if (operator.isScopeSensitive()) {
                // XLet is scope sensitive
                map.put("SCS", "true");
            }
            if (operator.isCopy()) {
                map.put("CPY", "true");
            }

            treeSerializer.beginNode("XLet", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XOuterJoin operator) throws XQueryException
        {
            // XOuterJoin writes only ADV, AEV and, once computed, QF; it has no XQ or SRC entries.
            TreeMap map = new TreeMap();

            logVariables(map, operator);
            if (operator.quantifierIsSet()) {
                // XOuterJoin operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier());
            }

            treeSerializer.beginNode("XOuterJoin", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XProject operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logVariables(map, operator);
            if (operator.quantifierIsSet()) {
                // XProject operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                SourceInfo sourceInfo = operator.getSourceInfo();
                // XProject's SCS flag is read from its SourceInfo, not from the operator, so it
                // can only appear when the projection has a SourceInfo.
                logSource(map, sourceInfo.getSourceId().toString());
                if (sourceInfo.isScopeSensitive()) {
                    // XProject pushed to a source is scope sensitive
                    map.put("SCS", "true");
                }
            }

            treeSerializer.beginNode("XProject", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XRename operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logVariables(map, operator, operator.getSourceVariable(), operator.getTargetVariable());
            // PV is present only when the rename has a positional variable; otherwise the key is
            // left out rather than written empty.
            if (operator.hasPositionalVariable()) {
                map.put("PV", operator.getPositionalVariable());
            }
            if (operator.quantifierIsSet()) {
                // XRename operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.hasTypeDeclaration()) {
                map.put("TD", operator.getTypeDeclaration().toString());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }
            if (operator.isScopeSensitive()) {
                // XRename is scope sensitive
                map.put("SCS", "true");
            }

            treeSerializer.beginNode("XRename", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XReturn operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            // The single target variable is wrapped in a set so TV prints in set form; a target x
            // gives [x], like XDeclare's TV, rather than the bare name that XEvaluate writes.
            Set s = new TreeSet();
            s.add(operator.getTargetVariable());
            logVariables(map, operator, null, s);
            if (operator.quantifierIsSet()) {
                // XReturn operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XReturn", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XSelect operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logExpression(map, operator.getExpression());
            logVariables(map, operator);
            if (operator.quantifierIsSet()) {
                // XSelect operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XSelect", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XSequence operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logVariables(map, operator, null, operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XSequence operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XSequence", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XSome operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logExpression(map, operator.getExpression());
            logVariables(map, operator, null, operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XSome operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XSome", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XSort operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logExpression(map, operator.getExpression());
            logVariables(map, operator);
            if (operator.quantifierIsSet()) {
                // XSort operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XSort", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XSource operator) throws XQueryException
        {
            // XSource's XQ entry is built by hand: the main module's variable strings come first,
            // then the source expression.
            TreeMap map = new TreeMap();

            // log the entire XQuery expression associated with the XSource
            // operator.
            Iterator i = null;

            // collect the variables of the main module; they are printed
            // ahead of the expression.
            TreeSet set = new TreeSet();
            // Without a static context no variables are read, and XQ holds only the expression
            // text.
            if (operator.hasStaticContext()) {
                i = operator.getMainModule().getVariables();

                while (i.hasNext()) {
                    // The variables are stored as strings in a TreeSet, so they come out sorted
                    // and exact duplicates collapse to one entry.
                    set.add(i.next().toString());
                }
            }

            StringBuffer expression = new StringBuffer();
            i = set.iterator();
            // Each variable string is followed by "; ". Variable strings v2 and v1 with expression
            // E produce "v1; v2; E".
            while (i.hasNext()) {
                expression.append(i.next());
                expression.append("; ");
            }

            expression.append(operator.getExpression());

            // The String overload is used because the text is already built; it puts the text
            // under XQ as is.
            logExpression(map, expression.toString());

            // XSource holds its source id directly, while the other operators reach theirs through
            // getSourceInfo.
            logSource(map, operator.getSourceId().toString());
            logVariables(map, operator);
            if (operator.quantifierIsSet()) {
                // XSource operator's quantifier annotation is set (i.e. it has been
                // computed)
                if (operator.getExpression() instanceof FLWORExpr) {
                    // FLWOR expression: log the quantifier for each variable
                    // declared within this source.
                    logQuantifiers(map, operator);
                } else {
                    // any other expression: log the quantifier associated with
                    // the XSource's target variable.
                    logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
                }
            }

            // The pushed algebras are turned into strings, sorted through a TreeSet, and each is
            // followed by "; ". Two algebras printing as A and B give "A; B; ", including the
            // trailing separator.
            Set algebras = operator.collectPushedAlgebras();
            // When nothing has been pushed, the PA key is left out entirely.
            if (algebras.size() > 0) {
                i = algebras.iterator();

                set = new TreeSet();
                while (i.hasNext()) {
                    set.add(i.next().toString());
                }

                StringBuffer buf = new StringBuffer();

                i = set.iterator();
                while (i.hasNext()) {
                    buf.append(i.next());
                    buf.append("; ");
                }

                map.put("PA", buf.toString());  // pushed algebras
            }

            // getCapabilities may return null; then no SCAP key is written.
            Map sourceCapabilities = operator.getCapabilities();
            if (sourceCapabilities != null) {

                StringBuffer buf = new StringBuffer();
   
                Iterator iter = sourceCapabilities.entrySet().iterator();
                while(iter.hasNext()) {

                    // The map is raw, so its key and value are cast to String and
                    // XSource.SourceCapabilities. An entry of any other type would throw
                    // ClassCastException here.
                    Map.Entry me = (Map.Entry) iter.next();
                    
                    String var = (String)me.getKey();
                    XSource.SourceCapabilities capabilities = (XSource.SourceCapabilities)me.getValue();
                    // Only capabilities with properties set are listed, each as var=text followed
                    // by ';' with no space. With x set and y unset, only x appears.
                    if (capabilities.hasPropertiesSet()) {
                        buf.append(var);
                        buf.append("=");
                        buf.append(capabilities.toString());
                        buf.append(';');
                    }
                }

                // If no entry qualifies, the buffer stays empty and SCAP is omitted, the same
                // outcome as a null capability map.
                if (buf.length()>0) {
                    map.put("SCAP", buf.toString());  // source capabilities
                }
            }

            // Unlike XProject, here the scope flag comes from the operator itself.
            if (operator.isScopeSensitive()) {
                // XSource is scope sensitive
                map.put("SCS", "true");
            }

            treeSerializer.beginNode("XSource", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XTag operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logExpression(map, operator.getExpression());
            logVariables(map, operator, null, operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XTag operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XTag", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XTransform operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            // XTransform has no expression, so no XQ key; only TV, ADV and AEV, plus the
            // quantifiers once computed.
            logVariables(map, operator, null, operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XTransform operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XTransform", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XUngroup operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            // XUngroup passes both its source and target variables, so SV and TV both appear when
            // non-null.
            logVariables(map, operator, operator.getSourceVariable(), operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XUngroup operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XUngroup", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XUpdate operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            logExpression(map, operator.getExpression());
            logVariables(map, operator, null, operator.getTargetVariable());
            if (operator.quantifierIsSet()) {
                // XUpdate operator's quantifier annotation is set (i.e. it has been
                // computed)
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            treeSerializer.beginNode("XUpdate", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XWindow operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            // what are all the variables ...
            logVariables(map, operator);

            // Unlike the join operators, XWindow writes TVQ as well as QF.
            if (operator.quantifierIsSet()) {
                // XWindow operator's quantifier annotation is set (i.e. it has been
                // computed)	
                logQuantifiers(map, operator.getQuantifier(), operator.getQuantifierTargetVariable());
            }
            if (operator.getSourceInfo() != null) {
                // Log its source id.
                logSource(map, operator.getSourceInfo().getSourceId().toString());
            }

            //log the type of XWindow ...
            if (operator.hasTypeDeclaration()) {
                // TD holds the toString of the type declaration and appears only when one is
                // present.
                map.put("TD", operator.getTypeDeclaration().toString());
            }

            treeSerializer.beginNode("XWindow", map);
            super.visit(operator);
            treeSerializer.endNode();
        }
    }

    /**
     * Generates an XQuery-like textual representation of its input XQuery Algebra.
     */
    private static class AlgebraXQuerySerializerVisitor extends AlgebraPreOrderVisitor
    {
        /**
         * Assigned by getXQueryString before the walk; every visit method here writes to it.
         */
        private TreeSerializer treeSerializer;

        /**
         * The declarations are concatenated with no separator, in the iteration order of
         * getVariables().values(), and the node gets a null map instead of an attribute map.
         */
        public void visit(XDeclare operator) throws XQueryException
        {
            StringBuffer buf = new StringBuffer();

            Iterator variables = operator.getVariables().values().iterator();
            while (variables.hasNext()) {
                XDeclare.Var var = (XDeclare.Var) variables.next();
                buf.append(var.getVarDecl().toString());
            }
            treeSerializer.beginNode(buf.toString(), null);
            super.visit(operator);
            treeSerializer.endNode();
        }

        /**
         * super.visit runs before the where node, so the condition is printed after the joined
         * inputs, as a FLWOR where follows its for and let clauses. With a null expression no
         * where node is emitted at all.
         */
        public void visit(XDJoin operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            super.visit(operator);
            if (operator.getExpression() != null) {
                treeSerializer.beginNode("where " + operator.getExpression().toString(), map);
                treeSerializer.endNode();
            }
        }

        public void visit(XEvaluate operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            // The operator's expression text is the node label, and whatever the base emits nests
            // under it.
            treeSerializer.beginNode(operator.getExpression().toString(), map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XEvery operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            // For two children the steps are: open "every", child 0, endNode (closing "every"),
            // open ",", child 1, endNode (closing ","). Each label node therefore wraps one
            // child's output, and it is the loop that closes "every".
            int size = operator.size();
            treeSerializer.beginNode("every", map);
            for (int i = 0; i < size; i++) {
                operator.getChild(i).accept(this);
                treeSerializer.endNode();
                if (i != size - 1) {
                    treeSerializer.beginNode(",", map);
                }
            }
            // "satisfies" is opened and closed on its own, so it becomes a sibling after the last
            // comma node and not a child of any of them.
            treeSerializer.beginNode("satisfies " + operator.getExpression().toString(), map);
            treeSerializer.endNode();
        }

        public void visit(XFunction operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            treeSerializer.beginNode(operator.getExpression().toString(), map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XIf operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            // The then and else children are visited directly rather than through super.visit, so
            // each lands under its own label. Both labels nest inside the if node, which is closed
            // last.
            treeSerializer.beginNode("if " + operator.getExpression().toString(), map);
            treeSerializer.beginNode("then", map);
            operator.getThenChild().accept(this);
            treeSerializer.endNode();
            treeSerializer.beginNode("else", map);
            operator.getElseChild().accept(this);
            treeSerializer.endNode();
            treeSerializer.endNode();
        }

        public void visit(XJoin operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            super.visit(operator);
            if (operator.getExpression() != null) {
                treeSerializer.beginNode("where " + operator.getExpression().toString(), map);
                treeSerializer.endNode();
            }
        }

        public void visit(XLet operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            // The label reads let $name :=, and the bound expression, emitted by the base walk,
            // nests under it.
            treeSerializer.beginNode("let $" + operator.getTargetVariable() + " :=", map);
            super.visit(operator);
            treeSerializer.endNode();

        }

        public void visit(XRename operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            // The positional check comes first, so a positional variable yields a for clause with
            // "at" even when the rename sits under a quantifier.
            if (operator.hasPositionalVariable()) {
                treeSerializer.beginNode("for $" + operator.getTargetVariable() + " at $" + operator.getPositionalVariable() + " in", map);
            } else if (operator.isChildOfXQuantify()) {
                // An XRename that has an XQuantify as its ancestor does not have "for" keyword.
                treeSerializer.beginNode("$" + operator.getTargetVariable() + " in", map);
            } else {
                treeSerializer.beginNode("for $" + operator.getTargetVariable() + " in", map);
            }
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XReturn operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            // The inputs are printed first, then the return line as a leaf after them.
            super.visit(operator);
            treeSerializer.beginNode("return " + operator.getTargetVariable(), map);
            treeSerializer.endNode();
        }

        public void visit(XSelect operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            super.visit(operator);
            // The children are printed first, then the where line as a leaf after them.
            treeSerializer.beginNode("where " + operator.getExpression().toString(), map);
            treeSerializer.endNode();
        }

        public void visit(XSequence operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            int size = operator.size();
            if (size == 0) {
                treeSerializer.beginNode("()", map);
                treeSerializer.endNode();
            } else {
                treeSerializer.beginNode("(", map);
                for (int i = 0; i < size; i++) {
                    operator.getChild(i).accept(this);
                    treeSerializer.endNode();
                    if (i != size - 1) {
                        treeSerializer.beginNode(",", map);
                    }
                }
                treeSerializer.beginNode(")", map);
                treeSerializer.endNode();
            }
        }

        public void visit(XSome operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            int size = operator.size();
            treeSerializer.beginNode("some", map);
            for (int i = 0; i < size; i++) {
                operator.getChild(i).accept(this);
                treeSerializer.endNode();
                if (i != size - 1) {
                    treeSerializer.beginNode(",", map);
                }
            }
            treeSerializer.beginNode("satisfies " + operator.getExpression().toString(), map);
            treeSerializer.endNode();
        }

        public void visit(XSort operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            // The order by clause follows the printed children, matching its place after the for
            // and let clauses.
            super.visit(operator);
            treeSerializer.beginNode("order by " + operator.getExpression().toString(), map);
            treeSerializer.endNode();
        }

        public void visit(XSource operator) throws XQueryException
        {
            // This node is labelled with the fixed text XSource, and its details go into the
            // attribute map as SRC, ADV and AEV, through the same helpers as the attribute
            // visitor.
            TreeMap map = new TreeMap();

            // build the entire XQuery expression associated with the XSource
            // operator.
            Iterator i = null;

            // collect the external variables of the static context.
            TreeSet set = new TreeSet();
            // The variables are taken from the static context's external variables, not from the
            // main module as in the attribute visitor, and are sorted through the TreeSet.
            if (operator.hasStaticContext()) {
                i = operator.getStaticContext().getExternalVariables();
                while (i.hasNext()) {
                    set.add(i.next().toString());
                }
            }

            StringBuffer expression = new StringBuffer();
            i = set.iterator();
            while (i.hasNext()) {
                expression.append(i.next());
                expression.append("; ");
            }

            expression.append(operator.getExpression());

            logSource(map, operator.getSourceId().toString());
            logVariables(map, operator);
            treeSerializer.beginNode("XSource", map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XTag operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            treeSerializer.beginNode(operator.getExpression().toString(), map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XTransform operator) throws XQueryException
        {
            TreeMap map = new TreeMap();

            // Each of copy, modify and return wraps exactly one child, and the children are
            // visited in that fixed order rather than through super.visit.
            treeSerializer.beginNode("copy", map);
            operator.getVariablesChild().accept(this);
            treeSerializer.endNode();

            treeSerializer.beginNode("modify", map);
            operator.getModifyChild().accept(this);
            treeSerializer.endNode();

            treeSerializer.beginNode("return", map);
            operator.getReturnChild().accept(this);
            treeSerializer.endNode();
        }

        public void visit(XUngroup operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            // The label is the ungrouped source variable with a $ prefix; the base walk nests
            // under it.
            treeSerializer.beginNode("$" + operator.getSourceVariable(), map);
            super.visit(operator);
            treeSerializer.endNode();

        }

        public void visit(XUpdate operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            treeSerializer.beginNode(operator.getExpression().toString(), map);
            super.visit(operator);
            treeSerializer.endNode();
        }

        public void visit(XWindow operator) throws XQueryException
        {
            TreeMap map = new TreeMap();
            StringBuffer buffer = new StringBuffer();

            // A type of 1 prints a sliding window, and any other value prints a tumbling window.
            int type = operator.getType();
            if (type == 1) {
                buffer.append("for sliding window");
            } else {
                buffer.append("for tumbling window");
            }
            buffer.append(" $" + operator.getTargetVariable() + " in");
            // The window's input child nests under the for line, which is closed before the start
            // clause, so the start and end clauses become its siblings.
            treeSerializer.beginNode(buffer.toString(), map);
            operator.getChild().accept(this);
            treeSerializer.endNode();

            // Optional parts are appended in the fixed order item, at, previous, next. With start
            // item s and position p, the label is "start $s at $p when ", and the condition child
            // nests under it.
            StringBuffer start = new StringBuffer();
            start.append("start");
            if (operator.hasStartItem()) {
                start.append(" $" + operator.getStartItem());
            }
            if (operator.hasStartItemPosition()) {
                start.append(" at $" + operator.getStartItemPosition());
            }
            if (operator.hasStartPreviousItem()) {
                start.append(" previous $" + operator.getStartPreviousItem());
            }
            if (operator.hasStartNextItem()) {
                start.append(" next $" + operator.getStartNextItem());
            }
            start.append(" when ");
            treeSerializer.beginNode(start.toString(), map);
            operator.getStartConditionChild().accept(this);
            treeSerializer.endNode();

            // The end clause is emitted only when an end condition child exists, and its optional
            // parts follow the same order as in the start clause.
            if (operator.hasEndConditionChild()) {
                StringBuffer end = new StringBuffer();
                end.append("end");
                if (operator.hasEndItem()) {
                    end.append(" $" + operator.getEndItem());
                }
                if (operator.hasEndItemPosition()) {
                    end.append(" at $" + operator.getEndItemPosition());
                }
                if (operator.hasEndPreviousItem()) {
                    end.append(" previous $" + operator.getEndPreviousItem());
                }
                if (operator.hasEndNextItem()) {
                    end.append(" next $" + operator.getEndNextItem());
                }
                end.append(" when ");
                treeSerializer.beginNode(end.toString(), map);
                operator.getEndConditionChild().accept(this);
                treeSerializer.endNode();
            }
        }


    }

    /**
     * Both sets are copied into TreeSets before toString, so the printed lists are sorted and the
     * output does not depend on the iteration order of the operator's own collections.
     */
    private static void logVariables(TreeMap map, XOperator operator)
    {
        map.put("ADV", new TreeSet(operator.getAllDeclaredVariables()).toString());
        map.put("AEV", new TreeSet(operator.getAllExternalVariables()).toString());
    }

    /**
     * Only non-null variables are written, so passing null suppresses SV or TV; ADV and AEV are
     * always added afterwards.
     */
    private static void logVariables(TreeMap map, XOperator operator, String sourceVar, String targetVar)
    {
        if (sourceVar != null) {
            map.put("SV", sourceVar);
        }
        if (targetVar != null) {
            map.put("TV", targetVar);
        }
        logVariables(map, operator);
    }

    /**
     * Sets are printed through their own toString, which for TreeSet gives a sorted bracketed list
     * such as [a, b].
     */
    private static void logVariables(TreeMap map, XOperator operator, Set sourceVars, Set targetVars)
    {
        if (sourceVars != null) {
            map.put("SV", sourceVars.toString());
        }
        if (targetVars != null) {
            map.put("TV", targetVars.toString());
        }
        logVariables(map, operator);
    }

    /**
     * A null expression is logged as an empty string, so XQ is always present on nodes that call
     * this method.
     */
    private static void logExpression(TreeMap map, Expression expression)
    {
        if (expression != null) {
            logExpression(map, expression.toString());
        } else {
            logExpression(map, "");
        }
    }

    private static void logExpression(TreeMap map, String expression)
    {
        // Callers must pass a non-null string; the Expression overload ensures this by mapping
        // null to an empty string.
        assert expression != null;
        map.put("XQ", expression);
    }

    private static void logSource(TreeMap map, String source)
    {
        map.put("SRC", source);
    }

    private static void logQuantifiers(TreeMap map, int quantifier)
    {
        map.put("QF", quantifierToString(quantifier));
    }

    /**
     * QF holds the operator's quantifier, and TVQ holds the quantifier of its target variable.
     */
    private static void logQuantifiers(TreeMap map, int quantifier, int quantifierTargetVariable)
    {
        logQuantifiers(map, quantifier);
        map.put("TVQ", quantifierToString(quantifierTargetVariable));
    }

    /**
     * The XSource variant pairs QF with ADVQ, the per-variable list built by getQuantifiers.
     */
    private static void logQuantifiers(TreeMap map, XSource operator) throws XQueryException
    {
        int quantifier = operator.getQuantifier();

        logQuantifiers(map, quantifier);
        map.put("ADVQ", getQuantifiers(operator));
    }

    private static void logQuantifiers(TreeMap map, XDeclare operator) throws XQueryException
    {
        int quantifier = operator.getQuantifier();

        logQuantifiers(map, quantifier);
        map.put("ADVQ", getQuantifiers(operator));
    }

    /**
     * The declared variables are sorted the same way as in ADV, so ADVQ lines up with ADV index by
     * index. With a as ONE and b as ZERO_OR_MORE, ADV prints [a, b] and ADVQ prints [1, 0-N].
     */
    private static ArrayList getQuantifiers(XSource operator) throws XQueryException
    {
        TreeSet allDeclaredVariables = new TreeSet(operator.getAllDeclaredVariables());
        ArrayList quantifiers = new ArrayList(allDeclaredVariables.size());
        for (Iterator it = allDeclaredVariables.iterator(); it.hasNext();) {
            String variable = (String) it.next();
            // The XSource asks for each variable's quantifier by name through
            // getQuantifierVariable.
            int quantifier = operator.getQuantifierVariable(variable);
            // Quantifier.debugCheck runs only inside the assert, so with assertions disabled an
            // unknown code is not caught here and goes straight to quantifierToString.
            assert Quantifier.debugCheck(quantifier);
            quantifiers.add(quantifierToString(quantifier));
        }
        return quantifiers;
    }

    private static ArrayList getQuantifiers(XDeclare operator) throws XQueryException
    {
        TreeSet allDeclaredVariables = new TreeSet(operator.getAllDeclaredVariables());
        ArrayList quantifiers = new ArrayList(allDeclaredVariables.size());
        for (Iterator it = allDeclaredVariables.iterator(); it.hasNext();) {
            String variable = (String) it.next();
            // For XDeclare each name is looked up with getVariable, and the quantifier of that
            // Var's target variable is used; the name comes from getAllDeclaredVariables.
            int quantifier = operator.getVariable(variable).getQuantifierTargetVariable();
            assert Quantifier.debugCheck(quantifier);
            quantifiers.add(quantifierToString(quantifier));
        }
        return quantifiers;
    }

    /**
     * Renders a quantifier code (0 to 3) as its cardinality string.
     */
    public static String quantifierToString(int quantifier)
    {
        // The code is compared against the four Quantifier constants in turn, and the first match
        // gives its cardinality string, for example ONE_OR_MORE gives "1-N".
        if (quantifier == Quantifier.ONE)
            return "1";
        else if (quantifier == Quantifier.ZERO_OR_ONE)
            return "0-1";
        else if (quantifier == Quantifier.ONE_OR_MORE)
            return "1-N";
        else if (quantifier == Quantifier.ZERO_OR_MORE)
            return "0-N";
        else {
            // Any other code fails the assertion when assertions are enabled; otherwise the method
            // returns an empty string and the caller logs that.
            assert false;
            return "";
        }
    }
}

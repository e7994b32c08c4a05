/*
 * Walks a physical execution plan as a visitor and reports its description as SAX events to the
 * content handler, with the CDATA boundaries going to the lexical handler. explain opens the
 * document, explains the given plan under the main plan's name, and then explains the function
 * plans whose names the FunctionPhysOpImpl visits collect along the way. Each visit opens an
 * operator element with begin, reports properties, text or child operators, and closes it with
 * end. All elements share one attribute buffer, so each attribute call must come just before the
 * startElement it belongs to.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.extractor.ExtractorStatement;
import com.qualabex.xquery.extractor.normalize.Qdb;
import com.qualabex.xquery.extractor.sql.generic.SqlFragment;
import com.qualabex.xquery.mediator.MediatorConnection;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.StringUtility;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Describes an execution plan as an XML document, reported as SAX events. The plan.xquery
 * resource turns this document into XHTML.
 * <pre>
 * &lt;explain&gt;
 *   &lt;plan name="..."&gt;
 *     &lt;operator type="ReturnPhysOpImpl"&gt;
 *       &lt;variable index="0" name="..."/&gt;
 *       &lt;property name="..." value="..."/&gt;
 *       &lt;query&gt;XQuery sent to a data source&lt;/query&gt;
 *       &lt;sql&gt;SQL statement run for it&lt;/sql&gt;
 *       &lt;stream-plan&gt;streaming plan&lt;/stream-plan&gt;
 *       &lt;operator ...&gt;...&lt;/operator&gt;
 *     &lt;/operator&gt;
 *   &lt;/plan&gt;
 *   ...
 * &lt;/explain&gt;
 * </pre>
 * The main plan comes first, then the plans of the functions it calls, each once.
 */
public class ExplainPlanVisitor implements ExecutionPlanVisitor {

    /**
     * Element names whose content text() reports as CDATA; getElementsWithTextContent builds its
     * QNames from this same array, so an element name passed to text() must also appear here for
     * consumers to treat it as code.
     */
    private static final String[] TEXT_CONTENT_ELEMENTS = { "query", "sql", "stream-plan" };

    private final ContentHandler contentHandler;
    private final LexicalHandler lexicalHandler;
    private final ExecutionContext executionContext;
    private final ExecutionPlanImpl mainPlan;

    /**
     * Names of the function plans to explain after the main plan, in order of first call.
     */
    private final List functionPlans = new ArrayList();

    /**
     * Attribute buffer shared by every element: attribute() appends to it and startElement() hands
     * it over and then clears it, so any attribute added without a following startElement would
     * end up on the next element.
     */
    private final AttributesImpl attributes = new AttributesImpl();

    /**
     * @param contentHandler receives the document
     * @param lexicalHandler receives the CDATA boundaries of the text content
     * @param executionContext the context holding the plans of the functions
     * @param mainPlan the plan explained, which names the main plan
     * @param connection the connection the plan runs on
     */
    public ExplainPlanVisitor(ContentHandler contentHandler, LexicalHandler lexicalHandler,
            ExecutionContext executionContext, ExecutionPlanImpl mainPlan, MediatorConnection connection) {
        // These checks run only when assertions are enabled; otherwise a null handler fails at the
        // first SAX call in explain.
        assert contentHandler != null;
        assert lexicalHandler != null;
        assert executionContext != null;
        assert mainPlan != null;
        this.contentHandler = contentHandler;
        this.lexicalHandler = lexicalHandler;
        this.executionContext = executionContext;
        this.mainPlan = mainPlan;
    }

    /**
     * The elements of the explain document whose content is code (queries, SQL), for example to
     * serialize them as CDATA sections.
     */
    public static QName[] getElementsWithTextContent() {
        // A new array is built on each call, so a caller may change it without affecting later
        // calls.
        QName[] names = new QName[TEXT_CONTENT_ELEMENTS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = new QName(TEXT_CONTENT_ELEMENTS[i]);
        }
        return names;
    }

    /**
     * Reports the explain document of the plan and of the function plans it calls.
     *
     * @param plan the plan whose operators are explained under the name of the main plan
     */
    public void explain(ExecutionPlanImpl plan) throws XQueryException {
        try {
            contentHandler.startDocument();
            startElement("explain");

            // The operators come from the plan argument, while the plan element's name always
            // comes from mainPlan.
            explainPlan(mainPlan.getName(), plan);
            // Function plans found while explaining are added to the list, so it may grow here.
            for (int i = 0; i < functionPlans.size(); i++) {
                String name = (String) functionPlans.get(i);
                ExecutionPlanImpl functionPlan = executionContext.getPlan(name);
                // A name with no plan in the execution context is skipped without any plan
                // element.
                if (functionPlan != null) {
                    explainPlan(name, functionPlan);
                }
            }

            endElement("explain");
            contentHandler.endDocument();
        } catch (SAXException e) {
            throw new XQueryException(e);
        }
    }

    private void explainPlan(String name, ExecutionPlanImpl plan) throws SAXException, XQueryException {
        attribute("name", name);
        startElement("plan");
        // accept dispatches to the matching visit overload, which nests the root's operator
        // element, and through it the whole tree, inside this plan element.
        plan.getRoot().accept(this);
        endElement("plan");
    }

    // ---------------------------------------------------------------- visitor

    public void visit(PhysicalOperatorImpl o) throws XQueryException {
        // Fallback for operators without a dedicated overload: the type is the fully qualified
        // runtime class name, while the other overloads use fixed short names.
        leaf(o, o.getClass().getName());
    }

    public void visit(ApplyUpdatesPhysOpImpl o) throws XQueryException {
        begin(o, "ApplyUpdatesPhysOpImpl");
        o.getChild().accept(this);
        end();
    }

    public void visit(BatchJoinPhysOpImpl o) throws XQueryException {
        begin(o, "BatchJoinPhysOpImpl");
        // The property is reported before the children, so in the document it comes ahead of the
        // left and right child operators.
        property("batchSize", Integer.toString(o.getBatchSize()));
        twoChildren(o);
        end();
    }

    public void visit(BatchSourcePhysOpImpl o) throws XQueryException {
        begin(o, "BatchSourcePhysOpImpl");
        source(o);
        end();
    }

    public void visit(CachePhysOpImpl o) throws XQueryException {
        oneChild(o, "CachePhysOpImpl");
    }

    public void visit(EvaluateExpressionPhysOpImpl o) throws XQueryException {
        leaf(o, "EvaluateExpressionPhysOpImpl");
    }

    public void visit(EveryQuantifiedExpressionPhysOpImpl o) throws XQueryException {
        begin(o, "EveryQuantifiedExpressionPhysOpImpl");
        o.getChild().accept(this);
        end();
    }

    public void visit(FunctionPhysOpImpl o) throws XQueryException {
        begin(o, "FunctionPhysOpImpl");
        String name = o.getTargetExecutionPlanName();
        property("function", name);
        // Each function name is queued once, and the main plan's own name is never queued, so a
        // recursive call back into the main plan does not explain it a second time; a null name
        // neither queues a plan nor, because property skips null values, reports a property.
        if (name != null && !functionPlans.contains(name) && !name.equals(mainPlan.getName())) {
            functionPlans.add(name);
        }
        end();
    }

    public void visit(IfPhysOpImpl o) throws XQueryException {
        begin(o, "IfPhysOpImpl");
        twoChildren(o);
        end();
    }

    public void visit(JoinLetEvaluateExpressionPhysOpImpl o) throws XQueryException {
        oneChild(o, "JoinLetEvaluateExpressionPhysOpImpl");
    }

    public void visit(JoinSaxonSourcePhysOpImpl o) throws XQueryException {
        begin(o, "JoinSaxonSourcePhysOpImpl");
        // The join reports the source of its inner Saxon source operator; only the join's child is
        // visited as an operator.
        property("source", o.getSaxonSourcePhysOpImpl().getSource());
        o.getChild().accept(this);
        end();
    }

    public void visit(JoinLetTagPhysOpImpl o) throws XQueryException {
        oneChild(o, "JoinLetTagPhysOpImpl");
    }

    public void visit(JoinPhysOpImpl o) throws XQueryException {
        begin(o, "JoinPhysOpImpl");
        twoChildren(o);
        end();
    }

    public void visit(LeftOuterJoinPhysOpImpl o) throws XQueryException {
        begin(o, "LeftOuterJoinPhysOpImpl");
        twoChildren(o);
        end();
    }

    public void visit(LetEvaluateExpressionPhysOpImpl o) throws XQueryException {
        leaf(o, "LetEvaluateExpressionPhysOpImpl");
    }

    public void visit(LetPhysOpImpl o) throws XQueryException {
        oneChild(o, "LetPhysOpImpl");
    }

    public void visit(LetReturnPhysOpImpl o) throws XQueryException {
        oneChild(o, "LetReturnPhysOpImpl");
    }

    public void visit(PositionPhysOpImpl o) throws XQueryException {
        oneChild(o, "PositionPhysOpImpl");
    }

    public void visit(ProductPhysOpImpl o) throws XQueryException {
        begin(o, "ProductPhysOpImpl");
        twoChildren(o);
        end();
    }

    public void visit(ProjectPhysOpImpl o) throws XQueryException {
        oneChild(o, "ProjectPhysOpImpl");
    }

    public void visit(BuiltInFunctionPhysOpImpl o) throws XQueryException {
        begin(o, "BuiltInFunctionPhysOpImpl");
        property("function", o.getName());
        end();
    }

    public void visit(PutExecPhysOpImpl o) throws XQueryException {
        begin(o, "PutExecPhysOpImpl");
        o.getChild().accept(this);
        end();
    }

    public void visit(RenamePhysOpImpl o) throws XQueryException {
        oneChild(o, "RenamePhysOpImpl");
    }

    public void visit(ReturnPhysOpImpl o) throws XQueryException {
        oneChild(o, "ReturnPhysOpImpl");
    }

    public void visit(SaxonSourcePhysOpImpl o) throws XQueryException {
        begin(o, "SaxonSourcePhysOpImpl");
        property("source", o.getSource());
        end();
    }

    public void visit(SelectPhysOpImpl o) throws XQueryException {
        oneChild(o, "SelectPhysOpImpl");
    }

    public void visit(SequencePhysOpImpl o) throws XQueryException {
        begin(o, "SequencePhysOpImpl");
        PhysicalOperator[] children = o.getChildren();
        for (int i = 0; i < children.length; i++) {
            children[i].accept(this);
        }
        end();
    }

    public void visit(SomeQuantifiedExpressionPhysOpImpl o) throws XQueryException {
        begin(o, "SomeQuantifiedExpressionPhysOpImpl");
        o.getChild().accept(this);
        end();
    }

    public void visit(SortPhysOpImpl o) throws XQueryException {
        begin(o, "SortPhysOpImpl");
        property("orderBy", o.getOrderByClauseString());
        o.getChild().accept(this);
        end();
    }

    public void visit(SourcePhysOpImpl o) throws XQueryException {
        begin(o, "SourcePhysOpImpl");
        source(o);
        end();
    }

    public void visit(StreamingSourcePhysOpImpl o) throws XQueryException {
        begin(o, "StreamingSourcePhysOpImpl");
        externalVariables(o.getExternalVars());
        // Both texts go out as CDATA elements, and each is left out when it is null.
        text("query", o.getQueryForLogging());
        text("stream-plan", o.getExplain());
        end();
    }

    public void visit(TagPhysOpImpl o) throws XQueryException {
        leaf(o, "TagPhysOpImpl");
    }

    public void visit(TransformPhysOpImpl o) throws XQueryException {
        begin(o, "TransformPhysOpImpl");
        // The three operators are reported in the order copy, modify, return, as sibling operator
        // elements inside the transform.
        o.getCopyOperator().accept(this);
        o.getModifyOperator().accept(this);
        o.getReturnOperator().accept(this);
        end();
    }

    public void visit(UngroupPhysOpImpl o) throws XQueryException {
        leaf(o, "UngroupPhysOpImpl");
    }

    public void visit(UpdatePhysOpImpl o) throws XQueryException {
        begin(o, "UpdatePhysOpImpl");
        // The update primitive is reported as its integer code.
        property("primitive", Integer.toString(o.getPrimitive()));
        property("target", o.getTargetVarName());
        property("content", o.getContentVarName());
        end();
    }

    public void visit(WindowPhysOpImpl o) throws XQueryException {
        begin(o, "WindowPhysOpImpl");
        // A start condition is either an operator, visited as a child, or a fixed result reported
        // with toString; for the end, a window with neither a condition nor a fixed result reports
        // nothing.
        if (o.hasStartCondition()) {
            o.getStartCondition().accept(this);
        } else {
            property("start", o.getFixedStartConditionResult().toString());
        }
        if (o.hasEndCondition()) {
            o.getEndCondition().accept(this);
        } else if (o.hasFixedEndConditionResult()) {
            property("end", o.getFixedEndConditionResult().toString());
        }
        end();
    }

    // ---------------------------------------------------------------- operators

    private void leaf(PhysicalOperator o, String type) throws XQueryException {
        // An operator element holding only its variable elements, with no properties or children.
        begin(o, type);
        end();
    }

    private void oneChild(OneChildPhysOp o, String type) throws XQueryException {
        begin(o, type);
        o.getChild().accept(this);
        end();
    }

    /**
     * Opens no element of its own; callers wrap it in begin and end, and the left child is always
     * reported before the right.
     */
    private void twoChildren(TwoChildrenPhysOp o) throws XQueryException {
        o.getLeftChild().accept(this);
        o.getRightChild().accept(this);
    }

    /**
     * Opens the operator element and reports the variables of its tuples, by index.
     */
    private void begin(PhysicalOperator o, String type) throws XQueryException {
        try {
            attribute("type", type);
            // The type attribute goes onto the operator element because it is added just before
            // startElement; the variable attributes are added after that, so they go onto the
            // variable elements.
            startElement("operator");
            Map indexToVariableNames = o.getIndexToVariableNames();
            if (indexToVariableNames != null) {
                // Copying into a TreeMap orders the variables by index; for example {2=b, 0=a}
                // gives index 0 then index 2. The keys must therefore be mutually comparable.
                Iterator iter = new TreeMap(indexToVariableNames).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    attribute("index", entry.getKey().toString());
                    // String.valueOf writes a null variable name as the text "null" rather than
                    // failing.
                    attribute("name", String.valueOf(entry.getValue()));
                    startElement("variable");
                    endElement("variable");
                }
            }
        } catch (SAXException e) {
            throw new XQueryException(e);
        }
    }

    private void end() throws XQueryException {
        try {
            endElement("operator");
        } catch (SAXException e) {
            throw new XQueryException(e);
        }
    }

    /**
     * A data source operator: the source, the external variables passed to it, the XQuery it
     * receives and the SQL statements it runs.
     */
    private void source(SourcePhysOpImpl o) throws XQueryException {
        // Each of these reports nothing when its value is null, so a source without a query or
        // external variables still produces a well-formed operator element.
        property("source", o.getSource());
        externalVariables(o.getExternalVars());
        text("query", StringUtility.toString(o.getQuery()));
        XMLStatement statement = o.getExplain();
        // SQL is reported only for extractor statements; any other statement adds nothing beyond
        // the query.
        if (statement instanceof ExtractorStatement) {
            ExtractorStatement extractorStatement = (ExtractorStatement) statement;
            // Temporary table statements come before the SQL of the query blocks, in array order.
            String[] tempTableStatements = extractorStatement.explainGetTempTableStmts();
            if (tempTableStatements != null) {
                for (int i = 0; i < tempTableStatements.length; i++) {
                    text("sql", tempTableStatements[i]);
                }
            }
            sql(extractorStatement.getQdbList());
        }
    }

    /**
     * The SQL of the query blocks, each before the blocks nested in it.
     */
    private void sql(List qdbs) throws XQueryException {
        // Recursive pre-order walk: a block's SQL comes before the SQL of its children, and those
        // come before its next sibling; for blocks A (with child B) and C, the order is A, B, C.
        if (qdbs == null) {
            return;
        }
        for (int i = 0; i < qdbs.size(); i++) {
            Qdb qdb = (Qdb) qdbs.get(i);
            SqlFragment[] fragments = qdb.getSqlFragments();
            if (fragments != null) {
                for (int j = 0; j < fragments.length; j++) {
                    FastStringBuffer sql = fragments[j].getSqlStmt();
                    // Fragments without a statement buffer are skipped, so a block can contribute
                    // fewer sql elements than it has fragments.
                    if (sql != null) {
                        text("sql", sql.toString());
                    }
                }
            }
            sql(qdb.getChildren());
        }
    }

    private void externalVariables(String[] names) throws XQueryException {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                property("externalVariable", names[i]);
            }
        }
    }

    // ---------------------------------------------------------------- SAX

    private void property(String name, String value) throws XQueryException {
        // A null value produces no element at all, so an absent property disappears from the
        // document instead of appearing empty.
        if (value == null) {
            return;
        }
        try {
            attribute("name", name);
            attribute("value", value);
            startElement("property");
            endElement("property");
        } catch (SAXException e) {
            throw new XQueryException(e);
        }
    }

    private void text(String element, String text) throws XQueryException {
        if (text == null) {
            return;
        }
        try {
            startElement(element);
            // The whole text is passed in a single characters call between the CDATA start and end
            // events, so no line is split across several calls.
            lexicalHandler.startCDATA();
            char[] chars = text.toCharArray();
            contentHandler.characters(chars, 0, chars.length);
            lexicalHandler.endCDATA();
            endElement(element);
        } catch (SAXException e) {
            throw new XQueryException(e);
        }
    }

    private void attribute(String name, String value) {
        // Attributes have no namespace, the same local and qualified name, and the type CDATA.
        attributes.addAttribute("", name, name, "CDATA", value);
    }

    /**
     * Starts the element with the attributes collected since the last element.
     */
    private void startElement(String name) throws SAXException {
        // The buffer is cleared right after the call, so a content handler that keeps the
        // attributes object beyond startElement would see it empty or refilled; SAX only promises
        // attributes for the length of the callback.
        contentHandler.startElement("", name, name, attributes);
        attributes.clear();
    }

    private void endElement(String name) throws SAXException {
        contentHandler.endElement("", name, name);
    }

    // ---------------------------------------------------------------- list

    /**
     * Entry of a LinkedList.
     */
    static final class ListEntry {
        /**
         * The event held by this entry; prev and next are null at the ends of the list.
         */
        final SAXEvent data;
        ListEntry prev;
        ListEntry next;

        ListEntry(SAXEvent data) {
            this.data = data;
        }
    }

    /**
     * Doubly linked list of SAX events, read forwards with iterator() (which returns the
     * entries) or backwards from last() along the prev links.
     */
    static final class LinkedList {
        /**
         * Both are null while the list is empty; add keeps first pointing at the oldest entry and
         * last at the newest.
         */
        private ListEntry first;
        private ListEntry last;

        /**
         * @param data the first event of the list, or null for an empty list
         */
        LinkedList(SAXEvent data) {
            // A null argument leaves the list empty, since no entry is made for it.
            if (data != null) {
                add(data);
            }
        }

        void add(SAXEvent data) {
            ListEntry entry = new ListEntry(data);
            // The new entry always becomes the tail; first is set only when the list was empty, so
            // later additions never replace it.
            entry.prev = last;
            if (last == null) {
                first = entry;
            } else {
                last.next = entry;
            }
            last = entry;
        }

        ListEntry last() {
            return last;
        }

        Iterator iterator() {
            return new Iterator() {
                // The cursor starts at the first entry as it is when iterator() is called; an
                // iterator made on an empty list stays empty even if events are added afterwards.
                private ListEntry cursor = first;

                public boolean hasNext() {
                    return cursor != null;
                }

                public Object next() {
                    if (cursor == null) {
                        throw new NoSuchElementException();
                    }
                    ListEntry entry = cursor;
                    cursor = cursor.next;
                    // Returns the ListEntry itself, not the event, so a caller can follow its prev
                    // and next links.
                    return entry;
                }

                public void remove() {
                    // Entries cannot be removed through the iterator.
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}

package com.qualabex.xquery.extractor.resultset;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.expr.AllExpressionVisitor;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompCommentConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompPIConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.normalize.ExprId;
import com.qualabex.xquery.extractor.normalize.Qdb;
import com.qualabex.xquery.extractor.resultset.events.AtomicValueEventObject;
import com.qualabex.xquery.extractor.resultset.events.AttributeEventObject;
import com.qualabex.xquery.extractor.resultset.events.CharactersEventObject;
import com.qualabex.xquery.extractor.resultset.events.CommentEventObject;
import com.qualabex.xquery.extractor.resultset.events.EndElementEventObject;
import com.qualabex.xquery.extractor.resultset.events.EndIfDummyEventObject;
import com.qualabex.xquery.extractor.resultset.events.EventObject;
import com.qualabex.xquery.extractor.resultset.events.EventValue;
import com.qualabex.xquery.extractor.resultset.events.EventValueImpl;
import com.qualabex.xquery.extractor.resultset.events.IfDummyEventObject;
import com.qualabex.xquery.extractor.resultset.events.NamespaceResolver;
import com.qualabex.xquery.extractor.resultset.events.NodeId;
import com.qualabex.xquery.extractor.resultset.events.PIEventObject;
import com.qualabex.xquery.extractor.resultset.events.QdbEndDummyEventObject;
import com.qualabex.xquery.extractor.resultset.events.QdbStartDummyEventObject;
import com.qualabex.xquery.extractor.resultset.events.RTComputedStringVarnameSegment;
import com.qualabex.xquery.extractor.resultset.events.StartElementEventObject;
import com.qualabex.xquery.extractor.resultset.events.XMLTypeEventObject;
import com.qualabex.xquery.extractor.resultset.events.XMLTypeEventObjectUnWrap;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.XQElemuteType;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the event chain for the qdb expressions of an event chain.
 *
 * Every visited expression that is the root of a qdb gets a qdb-start event before
 * and a qdb-end event after its events. Inside an element constructor these are
 * also mirrored into the attribute chain of the enclosing start element.
 *
 * Element, attribute, text, document, comment and PI constructors, literals,
 * variables, if-expressions and the supported function calls are translated into
 * the corresponding event objects.
 */

public class EventChainBuilderVisitor extends AllExpressionVisitor implements AllExpressionVisitor.Functor {
    private EventChain _ec;

    private static final boolean IS_I2N_SEGMENT = true;

    // last event of the chain currently being built;
    // new events are appended after it
    private EventObject _lastEvent;

    private UnsynchronizedStack _startElementEventObjectStack;
    // stack of the start element events of all enclosing element
    // constructors, used to decide whether a characters event or an
    // atomic value event is built. this will be non-empty if we are inside
    // an element constructor

    private UnsynchronizedStack _textNodeStack;
    // this will contain an element if we are inside a compTextConstructor
    private int _docnodelevel;

    /**
     * Parallel lists with one entry per enclosing i2n call, outermost first.
     */
    private ArrayList _i2nExprList = new ArrayList();
    private ArrayList _i2nUniqueCounterList = new ArrayList();

    private Map currentNSContext;

    /**
     * Set by buildEventChain before any visit, because the XMLUNWRAP case reads the database type
     * from it.
     */
    private ExtractorSession _session;

    public EventChainBuilderVisitor(EventChain ecParam) {
        _ec = ecParam;

        // the pre/post functions are only registered when assertions are enabled
        assert registerprePostFunctions();
    }

    // register the prefunction and postfunction with the visitor
    private boolean registerprePostFunctions() {
        // Returns true so the call can sit inside an assert. With assertions off, the registration
        // never happens.
        super.setPrePostFunction(this);
        return true;
    }

    // this function is called by the expression accept method
    // before calling the accept visitations method
    public void fPre(com.qualabex.xquery.expr.Expression e) {
        // never expected to be called
        assert false;
    }

    // this function is called by the expression accept method
    // after calling the accept visitations method
    public void fPost(com.qualabex.xquery.expr.Expression e) {
        // never expected to be called
        assert false;
    }

    // appends a new event to the current append position
    private void appendToChain(EventObject e) {
        _lastEvent = _lastEvent.setNext(e);
        // The level is the number of enclosing text constructors when the event is appended, 0
        // outside any.
        e.setTextNodeLevel(_textNodeStack.size());
    }

    // add nodeid info into the specified event object
    private void addNodeIdToEventObject(EventObject eo, Expression e) throws XQueryException {
        addNodeIdToEventObject(eo, e, _i2nExprList, _i2nUniqueCounterList);
    }

    // add nodeid info into the last event object
    private void addNodeIdInfoToLastEvent(com.qualabex.xquery.expr.Expression e) throws XQueryException {
        addNodeIdToEventObject(_lastEvent, e, _i2nExprList, _i2nUniqueCounterList);
    }

    // add nodeid info into the last textnode, if any
    private void possiblyAddNodeIdInfoToLastTextnode(int level) throws XQueryException {
        if (level > 0 || _lastEvent instanceof XMLTypeEventObject) {
            addNodeIdToEventObject(_lastEvent, getTopExpression(_textNodeStack));
        }
    }

    // checks if the specified expression ( by-identity ) is the root
    // of a qdb whose qdb-start is not yet appended to the chain
    // if so, appends those qdb-starts to the chain and, inside an
    // element constructor, also to its attribute chain
    private void addQdbStartDummyEventObjects(Expression e) throws XQueryException {
        // check for a qdb-start for this frag
        // if yes, add a qdb-start event
        for (int i = 0; i < _ec.qdbarray.length; i++) {
            // A qdb root must not be visited twice, or its qdb-start would be added twice.
            assert e != _ec.qdbarray[i].getQmem() || _ec.qdbStartEventObjects[i] == null : "already a qdb-start??";

            // Roots are matched by identity, so an equal but distinct expression does not start
            // the qdb.
            if (e == _ec.qdbarray[i].getQmem() && _ec.qdbStartEventObjects[i] == null) {
                QdbStartDummyEventObject s = new QdbStartDummyEventObject(i);
                appendToChain(s);
                _ec.qdbStartEventObjects[i] = s;
            }
        }

        // Qdb-starts are mirrored into an attribute chain only inside an element constructor.
        if (_startElementEventObjectStack == null || _startElementEventObjectStack.size() == 0) {
            return;
        }

        StartElementEventObject startElement = (StartElementEventObject) _startElementEventObjectStack.peek();

        for (int i = 0; i < _ec.qdbarray.length; i++) {
            if (e == _ec.qdbarray[i].getQmem() && _ec.qdbStartEventObjectsInAttrList[i] == null) {
                QdbStartDummyEventObject s = new QdbStartDummyEventObject(i);
                startElement.addToAttributeChain(s);
                _ec.qdbStartEventObjectsInAttrList[i] = s;
            }
        }

        return;
    }

    // checks if there are any qdb-ends in the specified
    // expression ( by-identity ) that are not yet appended to
    // the chain
    // if so, appends those qdb-ends to the event chain
    private void addQdbEndDummyEventObjects(Expression e) {
        StartElementEventObject startElement = null;

        if (_startElementEventObjectStack != null && _startElementEventObjectStack.size() > 0) {
            startElement = (StartElementEventObject) _startElementEventObjectStack.peek();
        }

        // check for a qdb-end for this frag
        // if yes, add a qdb-end event
        // qdb-ends are appended from last to first
        for (int i = _ec.qdbarray.length - 1; i >= 0; i--) {
            assert e != _ec.qdbarray[i].getQmem() || _ec.qdbEndEventObjects[i] == null : "already a qdb-end??";

            if (e == _ec.qdbarray[i].getQmem() && _ec.qdbEndEventObjects[i] == null) {
                // The qdb-start is still the last event, so visiting the root appended nothing to
                // the main chain. The start is unlinked and its slot cleared, so no qdb-end is
                // created there and linkQdbStartAndQdbEndEventObjects leaves this qdb unpaired in
                // the main chain.
                if (_lastEvent == _ec.qdbStartEventObjects[i]) {
                    // the qdb produced no events in the chain:
                    // drop its qdb-start again

                    _lastEvent = _lastEvent.getPrevious();
                    _lastEvent.removeNext();

                    _ec.qdbStartEventObjects[i] = null;

                    // Even with an empty main chain, the root may have added attributes, so the
                    // attribute chain of the enclosing start element is still closed with a
                    // qdb-end.
                    if (startElement != null) {
                        QdbEndDummyEventObject s = new QdbEndDummyEventObject(i);

                        startElement.addToAttributeChain(s);
                        _ec.qdbEndEventObjectsInAttrList[i] = s;
                    }
                }

                else {
                    QdbEndDummyEventObject s = new QdbEndDummyEventObject(i);

                    // Appended by hand instead of through appendToChain, so the text node level is
                    // not set on the qdb-end.
                    _lastEvent.setNext(s);
                    _lastEvent = s;

                    _ec.qdbEndEventObjects[i] = s;

                    if (startElement != null) {
                        EventObject lastAttrEventObject = startElement.getLastAttributeInAttrChain();
                        // The attribute-chain start is still the last entry, so no attribute was
                        // added inside this qdb. It is removed rather than closed with an empty
                        // pair.
                        if (lastAttrEventObject != null && _ec.qdbStartEventObjectsInAttrList[i] == lastAttrEventObject) {
                            startElement.removeLastAttributeInAttrChain();
                            _ec.qdbStartEventObjectsInAttrList[i] = null;
                        }

                        else {
                            s = new QdbEndDummyEventObject(i);

                            // Reaching this branch means the qdb left events in both the main
                            // chain and the attribute chain. Both starts are flagged so the two
                            // copies can be told apart.
                            _ec.qdbStartEventObjects[i].setDuplicateQdbStart();
                            _ec.qdbStartEventObjectsInAttrList[i].setHasDuplicateQdbStart();

                            startElement.addToAttributeChain(s);
                            _ec.qdbEndEventObjectsInAttrList[i] = s;
                        }
                    }
                }
            }
        }
    }

    /**
     * Visits the root expression of every qdb in the list and builds the event chain
     * from it. The chain is closed by an end event pointing to itself, and the
     * corresponding qdb-start and qdb-end events are linked.
     */
    public EventObject buildEventChain(
            ExtractorSession session, List qdbList) throws XQueryException {
        _session = session;
        // The header is returned; the first real event is its next.
        EventObject eventchain = new EventObject(EventObject.HEADER_DUMMY_EVENT);

        _lastEvent = eventchain;

        _startElementEventObjectStack = new UnsynchronizedStack();
        _textNodeStack = new UnsynchronizedStack();

        for (int i = 0; i < qdbList.size(); i++) {
            // Every element of qdbList must be a Qdb, or the cast throws.
            Expression firstExp = ((com.qualabex.xquery.extractor.normalize.Qdb) (qdbList.get(i))).getQmem();
            firstExp.accept(this);
        }

        appendToChain(new EventObject(0));

        // circularize the chain for easy iteration
        _lastEvent.setNext(_lastEvent);

        // Runs after all roots are visited, because qdb-ends are only known then. Only pairs where
        // both events survived are linked.
        linkQdbStartAndQdbEndEventObjects();

        return eventchain;
    }

    /**
     Builds separate then and else chains for the if expression <code>ie</code>
     and attaches them to an if event. Inside an element constructor the same is
     done for the attribute chain. An if event whose chains are both empty is removed.
     */
    public void visit(IfExpr ie) throws XQueryException {
        addQdbStartDummyEventObjects(ie);

        StartElementEventObject startElement = null;

        Expression condition = ie.getIfExpression();
        // The if event stays in the main chain, while the events of both branches are hung off it.
        IfDummyEventObject ieo = new IfDummyEventObject(_ec, condition);
        appendToChain(ieo);

        EndIfDummyEventObject eieo2 = null;
        IfDummyEventObject ieo2 = null;

        if (_startElementEventObjectStack != null && _startElementEventObjectStack.size() > 0) {
            startElement = (StartElementEventObject) _startElementEventObjectStack.peek();

            // A parallel if event in the attribute chain makes attributes built in either branch
            // conditional too.
            ieo2 = new IfDummyEventObject(_ec, condition);
            startElement.addToAttributeChain(ieo2);

            eieo2 = new EndIfDummyEventObject(ieo2);
        }

        // This single end-if object is appended as the last event of both the then chain and the
        // else chain.
        EndIfDummyEventObject eieo = new EndIfDummyEventObject(ieo);

        {
            // handle the then-branch

            EventObject thenChainHeader = new EventObject(0);

            EventObject attributeThenChainHeader = null;
            EventObject attributeElseChainHeader = null;

            // Appending is redirected to a private header, so events of the then branch hang off
            // the if event instead of the main chain. The header itself is skipped by getNext.
            _lastEvent = thenChainHeader;

            EventObject originalAttributeChainHeader = null;
            EventObject originalAttributeChainTail = null;

            // initialize attribute chains
            if (startElement != null) {
                // The current attribute chain is saved and replaced by an empty one (head equals
                // tail). Attributes produced inside each branch then end up in that branch's chain
                // only.
                originalAttributeChainHeader = startElement.getAttributeChainHead();
                originalAttributeChainTail = startElement.getAttributeChainTail();

                attributeThenChainHeader = new EventObject(0);
                startElement.setAttributeChain(attributeThenChainHeader, attributeThenChainHeader);
            }

            ie.getThenExpression().accept(this);

            appendToChain(eieo);

            if (startElement != null) {
                startElement.addToAttributeChain(eieo2);
            }

            ieo.setThenChain(thenChainHeader.getNext());

            if (startElement != null) {
                ieo2.setThenChain(attributeThenChainHeader.getNext());
            }

            // handle the else-branch

            EventObject elseChainHeader = new EventObject(0);

            _lastEvent = elseChainHeader;

            // initialize attribute chain to else-chain
            if (startElement != null) {
                attributeElseChainHeader = new EventObject(0);
                startElement.setAttributeChain(attributeElseChainHeader, attributeElseChainHeader);
            }

            ie.getElseExpression().accept(this);

            appendToChain(eieo);

            if (startElement != null) {
                startElement.addToAttributeChain(eieo2);
            }

            ieo.setElseChain(elseChainHeader.getNext());

            if (startElement != null) {
                ieo2.setElseChain(attributeElseChainHeader.getNext());

                // ieo2 was the last entry added to the attribute chain before the branches were
                // visited, so it must be the saved tail.
                assert originalAttributeChainTail == ieo2;

                // restore the original attribute chain
                // i.e. before the chain of the if
                startElement.setAttributeChain(originalAttributeChainHeader, originalAttributeChainTail);

                // if both chains are empty, just cut of the attribute chain at the if-ieo
                if (ieo2.ThenAndElseChainsAreEmpty()) {
                    // Removes ieo2 by making its predecessor the tail and cutting the link after
                    // it.
                    startElement.setAttributeChain(originalAttributeChainHeader, ieo2.getPrevious());
                    ieo2.getPrevious().setNext(null); // cut-off
                    ieo2 = null;
                }
            }

            // _lastEvent still points into the else chain, so the main chain must resume right
            // after the if event.
            _lastEvent = ieo;

            // if both chains are empty, just cut of the chain at the if-ieo
            if (ieo.ThenAndElseChainsAreEmpty()) {
                // If the if event is dropped and it directly followed this expression's own
                // qdb-start, the qdb-start becomes the last event again.
                // addQdbEndDummyEventObjects below then drops that start as well.
                _lastEvent = ieo.getPrevious();
                _lastEvent.setNext(null); // cut-off
                ieo = null;
            }
        }

        addQdbEndDummyEventObjects(ie);
    }

    ///////////////////////////////////////////////////////////////
    // Expression
    ///////////////////////////////////////////////////////////////

    /**
     Visits the sequence of the expression.
     */
    public void visit(Expr expression) throws XQueryException {
        addQdbStartDummyEventObjects(expression);

        expression.getSequence().accept(this);

        addQdbEndDummyEventObjects(expression);
    }

    /**
     Appends start and end document events around the content of the
     outermost document constructor.
     */
    public void visit(CompDocConstructor expression) throws XQueryException {
        addQdbStartDummyEventObjects(expression);

        // Only the outermost document constructor appends the document start and end events.
        // Nested ones contribute their content only.
        if (_docnodelevel == 0) {
            appendToChain(new EventObject(7));
            addNodeIdInfoToLastEvent(expression);
        }
        _docnodelevel++;

        expression.getExpression().accept(this);

        _docnodelevel--;
        if (_docnodelevel == 0) {
            appendToChain(new EventObject(8));
        }

        addQdbEndDummyEventObjects(expression);
    }

    /**
     * Visits the content expression of the text constructor while the constructor
     * is on the text node stack.
     */
    public void visit(CompTextConstructor expression) throws XQueryException {
        addQdbStartDummyEventObjects(expression);

        // While pushed, events appended below get a text node level above 0, and values take their
        // node id from this constructor.
        _textNodeStack.push(expression);

        assert expression.getExpression() != null;

        expression.getExpression().accept(this);
        _textNodeStack.pop();

        addQdbEndDummyEventObjects(expression);
    }

    /**
     A literal will be emitted as Characters, as Atomic or as an i2n segment.
     */
    public void visit(Literal expression) throws XQueryException {
        addQdbStartDummyEventObjects(expression);

        addValueToChain(expression, null);

        addQdbEndDummyEventObjects(expression);
    }

    /**
     Creates an event value for the content expression and appends
     a comment event with it to the chain.
     */
    public void visit(CompCommentConstructor expression) throws XQueryException {
        addQdbStartDummyEventObjects(expression);

        EventValue rtcs = EventValueImpl.newEventValue(_ec, expression.getExpression(), null);

        appendToChain(new CommentEventObject(rtcs));
        addNodeIdInfoToLastEvent(expression);

        addQdbEndDummyEventObjects(expression);
    }

    /**
     Creates event values for the target and the contents and appends
     a PI event with them to the chain.
     */
    public void visit(CompPIConstructor expression) throws XQueryException {
        addQdbStartDummyEventObjects(expression);

        EventValue PITarget = EventValueImpl.newEventValue(_ec, expression.getPITarget(), null);
        EventValue PIcharacters = EventValueImpl.newEventValue(_ec, expression.getCharacters(), null);

        appendToChain(new PIEventObject(PITarget, PIcharacters));
        addNodeIdInfoToLastEvent(expression);

        addQdbEndDummyEventObjects(expression);
    }

    /**
     If the variable is of a node type, an XML type event is appended to the chain.
     Otherwise its value is appended.
     */
    public void visit(VarName expression) throws XQueryException {
        addQdbStartDummyEventObjects(expression);

        // A variable without a type is handled like an atomic value.
        if (expression.getXQType() != null && expression.getXQType().isNode()) {
            XMLTypeEventObject xeo = new XMLTypeEventObject(_ec, expression.getName().getLocalPart());

            // check if elem constr exist and they contain
            // namespace declarations
            if (currentNSContext != null) {
                NamespaceContext.NamespaceDeclaration decl = (NamespaceContext.NamespaceDeclaration)
                        (currentNSContext.get(null));
                // The entry under the null key is read as the declaration for no prefix.
                String uriAccordingTonsContext = (decl == null ? null : decl.uri);

                if (uriAccordingTonsContext != null && // we actually have a namespace for no-prefix
                        !uriAccordingTonsContext.isEmpty() && // this namespace has a non-empty URI
                        (_startElementEventObjectStack.size() == 0 ||
                                !(
                                        ((StartElementEventObject) (_startElementEventObjectStack.peek())).isColumnElement()
                                )
                        )
                ) {
                    // assure that we undeclare the default-namespace if we construct a node
                    // inside a constructor that is not wrapping this node
                    // if the node is still wrapped in its own constructor, there is no need
                    // to undeclare
                    xeo.assureDefaultNamespace("");
                }
            }

            xeo.isI2nArgument = isI2NArgument(expression);

            appendToChain(xeo);

            // The enclosing start element keeps a reference to the embedded node event.
            if (_startElementEventObjectStack.size() > 0) {
                ((StartElementEventObject) (_startElementEventObjectStack.peek())).
                        setEmbeddedEventObject(_lastEvent);
            }

            addNodeIdInfoToLastEvent(expression);
        }

        else {
            addValueToChain(expression, null);
        }

        addQdbEndDummyEventObjects(expression);
    }

    /**
     A schema type attribute sets the atomic type and the nullable behaviour
     of the enclosing start element.
     Any other attribute is appended to the attribute chain of the enclosing
     start element, if any, otherwise it is appended to the chain.
     */
    public void visit(CompAttrConstructor expression) throws XQueryException {
        addQdbStartDummyEventObjects(expression);

        // A schema type attribute produces no attribute event; it only sets type and nullability
        // on the enclosing start element.
        if (IsSaSchemaTypeAttribute(expression)) {
            // special case for nullability and type info
            assert _startElementEventObjectStack.size() > 0;

            StartElementEventObject seo = (StartElementEventObject)
                    (_startElementEventObjectStack.peek());

            // type of the enclosing element constructor
            CompElemConstructor cec = (CompElemConstructor) expression.getAncestor(Expression.COMP_ELEM_CONSTRUCTOR);

            assert cec != null;

            XQType xqt = cec.getXQType();

            assert xqt != null;
            assert xqt instanceof XQElemuteType;

            // base built-in type of the element
            seo.setObjectAtomicType(xqt.getSchemaType().getBaseBuiltInTypeId());

            // the nullable behaviour is always forced
            seo.setNullableBehaviour(1);
        }

        else {
            AttributeEventObject aeo = new AttributeEventObject(
                    _ec, EventValueImpl.newEventValue(_ec, expression.getName(),
                    expression.getNsContext()),
                    EventValueImpl.newEventValue(_ec, expression.getExpression(), null));

            // Inside an if branch the start element's attribute chain is the branch chain, so the
            // attribute becomes conditional.
            if (_startElementEventObjectStack.size() > 0) {
                // in the context of an element
                // add this attribute start event to the
                // start element events attribute chain

                StartElementEventObject seo = (StartElementEventObject)
                        (_startElementEventObjectStack.peek());

                seo.addToAttributeChain(aeo);
            }

            else {
                // seamlessly integrate this stand-alone attribute
                // with our event chain

                appendToChain(aeo);
            }

            // The node id is set after the attribute is placed, whichever chain holds it.
            addNodeIdToEventObject(aeo, expression);
        }

        addQdbEndDummyEventObjects(expression);
    }

    /**
     Appends the start element event, visits the content expression with the
     start element on the stack and then appends the end element event.
     */
    public void visit(CompElemConstructor expression) throws XQueryException {
        // Qdb-starts are added before the start element is pushed, and qdb-ends after it is
        // popped. Any attribute-chain mirrors of both therefore go to the same enclosing start
        // element.
        addQdbStartDummyEventObjects(expression);

        // update the current namespace context from
        // which uses of variables in the element inherit
        currentNSContext = expression.getNsContext();

        StartElementEventObject parentSeo =
                _startElementEventObjectStack.size() == 0 ?
                        null :
                        (StartElementEventObject) _startElementEventObjectStack.peek();

        // The new element's resolver is created from its parent's resolver, or from null at the
        // outermost element.
        NamespaceResolver parentNSResolver =
                (parentSeo == null ? null : parentSeo.getNamespaceResolver());

        StartElementEventObject seo = new StartElementEventObject(expression, parentNSResolver);

        // Appended before the push, so the start element itself takes the text node level and
        // attribute context of its enclosing constructor.
        appendToChain(seo);
        addNodeIdInfoToLastEvent(expression);

        _startElementEventObjectStack.push(seo);

        seo.setQName(
                EventValueImpl.newEventValue(_ec, expression.getName(), expression.getNsContext()));

        if (expression.hasExpression()) {
            // note that we only run the visitor, if we have an expression
            expression.getExpression().accept(this);
        }

        // the attribute chain is complete once the content has been visited
        seo.checkAttributeChain(_ec);

        // Popped before the end element is appended, so the end element and the qdb-ends belong to
        // the enclosing context again.
        _startElementEventObjectStack.pop();

        EndElementEventObject eeo = new EndElementEventObject(seo);

        appendToChain(eeo);
        seo.setCorrespondingEndElementEventObject(eeo);

        // Validation runs once the start element is linked to its end element.
        seo.doStaticValidation();

        addQdbEndDummyEventObjects(expression);
    }

    /**
     Handles the supported built-in functions, I2AV, I2N and XMLUNWRAP calls.
     Any other function call is rejected.
     */

    public void visit(FunctionCall expression) throws XQueryException {
        addQdbStartDummyEventObjects(expression);

        QName fnname = expression.getName();
        // check if this function is built-in
        if (expression.isBuiltInFunction()) {
            handleBuiltInFunctionCall(expression);
        }

        else if (fnname.equalsIgnorePrefix(SqlConstants.QN_I2AV)) {
            // the call itself is added as a value
            addValueToChain(expression, null);
        }

        else if (fnname.equalsIgnorePrefix(SqlConstants.QN_I2N)) {
            // visit the arguments of the i2n call
            I2NFnCallVisitor(expression.getArguments());
        }

        // the second argument selects the kind of unwrapping
        else if (fnname.equalsIgnorePrefix(SqlConstants.QN_XMLUNWRAP)) {
            // The second argument must be a Literal whose characters parse as an int. Otherwise
            // the cast or Integer.valueOf throws.
            int type = Integer.valueOf(((Literal) expression.getArguments().get(1)).getCharacters()).intValue();

            // A type other than 1 to 4 appends nothing, leaving only the qdb markers of the call.
            switch (type) {
                case 1:
                    VarName vn = (VarName) expression.getArguments().get(0);

                    XMLTypeEventObject eo =
                            XMLTypeEventObjectUnWrap.createXMLTypeUnWrapEventAttributes(_ec, vn.getName().getLocalPart());

                    if (_session.databaseType == 2 && _session.databaseMajor == 10) {
                        // for database type 2, major version 10
                        // text events are skipped
                        eo.setSkipTextEvents();
                    }

                    // Inside an element constructor the unwrapped attributes belong to the
                    // enclosing start element's attribute chain, not the event chain.
                    if (_startElementEventObjectStack.size() > 0) {
                        StartElementEventObject seo = (StartElementEventObject) (
                                _startElementEventObjectStack.peek());

                        seo.addToAttributeChain(eo);
                    }

                    else {
                        // not within an element constructor
                        // just append it

                        appendToChain(eo);
                    }

                    break;

                case 2:
                case 3:
                    // Only type 3 reads a third Literal argument as the built-in type; type 2
                    // passes -1.
                    boolean atomic = (type == 3);
                    int builtInType = !atomic ?
                            -1 :
                            Integer.valueOf(((Literal) expression.getArguments().get(2)).getCharacters()).intValue();

                    // vn is declared in case 1 and stays in scope here under Java switch rules. It
                    // is not initialized on this path, so it must be assigned before use.
                    vn = (VarName) expression.getArguments().get(0);

                    eo =
                            XMLTypeEventObjectUnWrap.createXMLTypeUnWrapEventText(_ec, vn.getName().getLocalPart(), atomic, builtInType);

                    eo.isI2nArgument = isI2NArgument(expression);

                    appendToChain(eo);
                    break;

                case 4:
                    addValueToChain(expression, null);
                    break;
            }
        }

        else {
            // unsupported function
            throw new XQueryException("EX0012", ExtractorMessage.Messages);
        }

        addQdbEndDummyEventObjects(expression);
    }

    // links every qdb-start with its corresponding qdb-end,
    // both in the event chain and in the attribute chains

    private void linkQdbStartAndQdbEndEventObjects() {
        for (int i = 0; i < _ec.qdbarray.length; i++) {
            if (_ec.qdbStartEventObjects[i] != null && _ec.qdbEndEventObjects[i] != null) {
                _ec.qdbStartEventObjects[i].SetCorrespondingQdbEndEventObject(_ec.qdbEndEventObjects[i]);
                _ec.qdbEndEventObjects[i].SetCorrespondingQdbStartEventObject(_ec.qdbStartEventObjects[i]);
            }
            if (_ec.qdbStartEventObjectsInAttrList[i] != null && _ec.qdbEndEventObjectsInAttrList[i] != null) {
                _ec.qdbStartEventObjectsInAttrList[i].SetCorrespondingQdbEndEventObject(_ec.qdbEndEventObjectsInAttrList[i]);
                _ec.qdbEndEventObjectsInAttrList[i].SetCorrespondingQdbStartEventObject(_ec.qdbStartEventObjectsInAttrList[i]);
            }
        }
    }

    /**
     * Decides between an atomic value event and a characters event in addValueToChain.
     */
    private boolean isTopLevel() {
        // top level means: not inside an element constructor,
        // a document constructor or a text constructor
        return _startElementEventObjectStack.size() == 0 &&
                _docnodelevel == 0 &&
                _textNodeStack.size() == 0;
    }

    private boolean IsSaSchemaTypeAttribute(CompAttrConstructor cac) {
        Expression thename = cac.getName();

        // The cast to QName is reached only when the kind check passes.
        return (thename != null &&
                thename.getExpressionKind() == Expression.QNAME &&
                SqlConstants.QN_SCHEMATYPE.equalsIgnorePrefix((com.qualabex.xquery.expr.QName) thename));
    }

    private Expression getTopExpression(UnsynchronizedStack stack) {
        Expression retVal = null;
        if (stack.size() > 0) {
            retVal = (Expression) stack.peek();
        }

        return retVal;
    }

    private void addNodeIdToEventObject(EventObject currEvent,
                                        Expression currExpr,
                                        List currI2nExprList,
                                        List i2nPartList) throws XQueryException {
        // Both lists grow and shrink together in I2NFnCallVisitor, so they always have equal size.
        assert currI2nExprList != null && i2nPartList != null;
        assert currI2nExprList.size() == i2nPartList.size();

        ExprId currExprId = (
                currExpr != null ?
                        (ExprId) (currExpr.getNormalizationContext()) :
                        null
        );

        // Index 0 is the outermost i2n call, because calls are added to the list in nesting order.
        ExprId currI2nExprId = (
                currI2nExprList.size() > 0 ?
                        (ExprId) (((Expression) (currI2nExprList.get(0))).getNormalizationContext()) :
                        null
        );

        // With neither an ExprId on the expression nor an outermost i2n call, the event keeps no
        // node id.
        if (currExprId != null || currI2nExprId != null) {
            NodeId nodeId = new NodeId(_session, currExprId, currI2nExprList, i2nPartList, _ec);

            currEvent.setNodeId(nodeId);
        }
    }

    private void handleBuiltInFunctionCall(
            FunctionCall expression) throws XQueryException {
        switch (expression.getBuiltInFunction()) {
            // Only these two built-in functions are accepted; any other gets the same error as an
            // unsupported function.
            case BuiltInFunctions.XS_QNAME:
            case BuiltInFunctions.FN_QNAME:
                addValueToChain(expression, expression.getNsContext());
                break;
            default:
                throw new XQueryException("EX0012", ExtractorMessage.Messages);
        }
    }

    // create a new eventvalue for what is specified in expression
    // and based on the data and current state, create the correct
    // type of event
    private void addValueToChain(Expression expression, Map nsContext) throws XQueryException {
        // The namespace context is non-null only for the accepted built-in functions.
        EventValue eventValue = EventValueImpl.newEventValue(_ec, expression, nsContext);

        // An i2n argument becomes a segment even at top level or inside a text constructor. This
        // check takes precedence over the other two.
        if (isI2NArgument(expression)) {
            appendToChain(new RTComputedStringVarnameSegment(eventValue, IS_I2N_SEGMENT));

            addNodeIdToEventObject(_lastEvent, getTopExpression(_textNodeStack));

            if (_startElementEventObjectStack.size() > 0) {
                ((StartElementEventObject)
                        (_startElementEventObjectStack.peek())).setEmbeddedEventObject(_lastEvent);
            }
        }

        else if (isTopLevel()) {
            appendToChain(new AtomicValueEventObject(_ec, eventValue));
        }

        else {
            appendToChain(new CharactersEventObject(_ec, eventValue));

            if (_startElementEventObjectStack.size() > 0) {
                ((StartElementEventObject)
                        (_startElementEventObjectStack.peek())).setEmbeddedEventObject(_lastEvent);
            }
            else {
                ((CharactersEventObject) _lastEvent).setIsTopLevel(true);
            }

            addNodeIdToEventObject(_lastEvent, getTopExpression(
                    _textNodeStack), _i2nExprList, _i2nUniqueCounterList);
        }
    }

    /**
     Visits the arguments of an i2n call while the owning expression and
     a new counter are registered on the i2n lists.
     */
    private void I2NFnCallVisitor(ExpressionList i2nArguments) throws XQueryException {
        // The owning expression and a counter starting at 0 are pushed as a pair, so nested i2n
        // calls stack up. Both are popped again after the arguments are visited.
        _i2nExprList.add(i2nArguments.getOwningExpression());
        _i2nUniqueCounterList.add(new Integer(0));

        i2nArguments.accept(this);

        _i2nExprList.remove(_i2nExprList.size() - 1);
        _i2nUniqueCounterList.remove(_i2nUniqueCounterList.size() - 1);
    }

    private boolean isI2NArgument(Expression expr) throws XQueryException {
        if (expr.getParent() == null) {
            return false;
        }
        // The walk climbs through parents of kinds 16, 29 and 34 only. Any other parent kind ends
        // it with false.
        switch (expr.getParent().getExpressionKind()) {
            case Expression.COMP_TEXT_CONSTRUCTOR:
            case Expression.EXPR:
            case Expression.IF_EXPR:
                return isI2NArgument(expr.getParent());
            case Expression.FUNCTION_CALL:
                // A non-i2n call of kind 32 falls through to default and yields false.
                if (((FunctionCall) (expr.getParent())).getName().equalsIgnorePrefix(SqlConstants.QN_I2N)) {
                    return true;
                }
            default:
                ;
        }

        return false;
    }
}

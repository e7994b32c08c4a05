/*
 * Holds the external variable values set through the XQJ API and checks them against the variable
 * declarations of an XQuery expression. Each add method wraps the value in a Variable subclass and
 * stores it in the inherited bindings map under the variable's value key. If a prepared
 * expression's execution context was given, types are checked when a value is added; otherwise
 * they are checked only when bindToExecutionContext runs. The binding mode in the static context
 * decides whether sequences and sources are read at once (mode 0) or streamed during execution
 * (mode 1). bindToExecutionContext walks the expression's declarations, calls bind on each
 * matching Variable and passes its Sequence to the execution context; postExecution drops deferred
 * bindings and close releases all of them.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.StAXSource;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.mediator.conversion.ExternalVariableBindings;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.projection.ProjectionFactory;
import com.qualabex.xquery.mediator.xtuple.ObjectModelFactory;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SourceSequence;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItem;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQSequence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.transform.Source;

/**
 * External variables bindings
 *
 */
class DDXQBindings extends ExternalVariableBindings {
    /**
     * Supplies the object model factory for materializing items, and copies a caller's XQSequence
     * when the mode is not deferred and no prepared context exists.
     */
    private DDXQConnection _parentConnection;
    /**
     * The binding mode is read from here on every isImmediate or isDeferred call, so a mode change
     * affects later calls, not values already bound.
     */
    private DDXQStaticContext _staticContext;

    /*
     * Either the execution context of a prepared expression, containing
     * XQuery expression type information, or null
     */
    private ExecutionContext _executionContext;


    /**
     * A bound external variable
     */
    private abstract class Variable {
        /**
         * The lookup key in bindings is this name's value key.
         */
        protected QName _variableName;
        /**
         * Null until a prepared execution context is known, either at construction or in bind.
         */
        protected XQType _declaredType;
        /**
         * Set by the subclass constructors, by materialize or by bind; bindToExecutionContext
         * reads it only after calling bind.
         */
        protected Sequence _sequence;

        /**
         * When prepared, the declaration is resolved here, so adding a variable the expression
         * does not declare fails at once with XQJ0036.
         */
        Variable(final QName variableName)
            throws XQException {
            _variableName = variableName;

            if (_executionContext != null) {
                _declaredType = getDeclaredTypeForExecutionContext(_executionContext);
            }
        }


        /**
         * For a SequenceVariable with no prepared context this is still null until bind has run,
         * so bind must come first.
         */
        Sequence getSequence() {
            assert _sequence != null;

            return _sequence;
        }


        /**
         * Replaces any type found at construction with the declaration from the context actually
         * being executed.
         */
        void bind(final ExecutionContext ec)
            throws XQException {
            _declaredType = getDeclaredTypeForExecutionContext(ec);
        }


        /**
         * Looks up the declaration by the variable's value key and returns its declared XQType;
         * throws XQJ0036 with the variable name when the expression has no such declaration.
         */
        private XQType getDeclaredTypeForExecutionContext(
            final ExecutionContext ec)
            throws XQException {
            Map varDecls = ec.getVariableDeclarations();
            VarDecl varDecl =
                (VarDecl) varDecls.get(_variableName.getValueKey());

            if (varDecl == null) {
                throw Util.createXQException("XQJ0036",
                                             new Object[] {  _variableName.toString() });
            }

            return varDecl.getXQType();
        }


        /**
         * Dropping the sequence makes a later getSequence fail its assertion, so a closed Variable
         * must not be bound again.
         */
        void close() {
            _variableName = null;
            _declaredType = null;
            _sequence = null;
        }
    }

    /**
     * Adds the instance type taken from the XQItemType the caller passed with a single item or
     * source.
     */
    private abstract class ItemVariable extends Variable {
        protected XQType _instanceType;

        ItemVariable(final QName variableName, final XQType itemType)
            throws XQException {
            super(variableName);
            _instanceType = itemType;
        }


        void close() {
            super.close();
            _instanceType = null;
        }


        /**
         * Raises XQJ0089 carrying the variable name, the declared type and the instance type when
         * matchTypeOfItem rejects the pair.
         */
        protected void matchVariableDeclaration(
            final QName variableName, final XQType declaredType,
            final XQType instanceType)
            throws XQException {
            if (!matchTypeOfItem(declaredType, instanceType)) {
                throw Util.createXQException("XQJ0089",
                                             new Object[] {
                                                 KeyValue2VarName((String) variableName
                                                         .getValueKey()),
                                                     declaredType.toString(),
                                                     instanceType.toString() });
            }
        }
    }

    /**
     * Binds one item, wrapped as a Value inside a non-streaming Sequence.
     */
    private class SaxonVariable extends ItemVariable {
        SaxonVariable(final QName variableName, final Item item,
                      final XQType instanceType)
            throws XQException {
            super(variableName, instanceType);

            // With a prepared context the type is checked at once; without one _declaredType is
            // still null, so the check waits for bind.
            if (isPrepared()) {
                matchVariableDeclaration(_variableName, _declaredType,
                                         _instanceType);
            }

            Value value = Value.asValue(item);
            _sequence = new Sequence(value, false);
        }


        /**
         * Checks again against the declaration of the context being executed.
         */
        void bind(final ExecutionContext ec)
            throws XQException {
            super.bind(ec);
            matchVariableDeclaration(_variableName, _declaredType,
                                     _instanceType);
        }
    }

    /**
     * Binds a whole XQSequence, either read into memory by materialize or streamed by
     * SequenceIterator.
     */
    private class SequenceVariable extends Variable {
        /**
         * Number of items read and checked so far; -1 means reading has not begun.
         */
        private int _count = -1;
        private XQSequence _xqSequence = null;

        /**
         * Pulls items one by one from the XQSequence, as StAXSource objects, and checks each
         * item's type and the count as it goes, so errors can surface mid-execution.
         */
        private class SequenceIterator implements Iterator {
            private boolean _atEnd = false;
            private int _position = 0;
            private StAXSource _current = null;

            /**
             * Starts counting at zero and fetches the first item ahead: the one the cursor already
             * sits on, or else the next. An empty sequence runs the final cardinality check here,
             * so binding it to a variable declared as exactly one item fails while bind builds the
             * iterator.
             */
            public SequenceIterator()
                throws XQException {
                _count = 0;

                if ((_xqSequence.isOnItem()) ||
                        (_xqSequence.next())) {
                    nextInSequence(_xqSequence.getItemType());
                    _current = new StAXSource(_xqSequence.getItemAsStream());
                }
                else {
                    _atEnd = true;
                    finalQuantifierCheck(_xqSequence);
                }
            }


            public boolean hasNext() {
                // An item was fetched but not yet returned. Fetching happens only when _position
                // equals _count, so the gap is at most one; right after the constructor _count is
                // 1 and _position 0, and this returns true without moving the cursor.
                if (_position < _count) {
                    assert (_count - _position == 1) :
                    "Difference between position and count should not be greater then 1";

                    return true;
                }
                else if (_atEnd) {
                    return false;
                }
                else {
                    // Iterator.hasNext cannot throw checked exceptions, so XQJ errors, including
                    // type and cardinality failures, are rethrown unchecked with the original as
                    // cause.
                    try {
                        if (_xqSequence.next()) {
                            nextInSequence(_xqSequence.getItemType());
                            _current = new StAXSource(_xqSequence
                                                      .getItemAsStream());

                            return true;
                        }
                        else {
                            _atEnd = true;
                            finalQuantifierCheck(_xqSequence);

                            return false;
                        }
                    }
                    catch (XQException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            }


            /**
             * hasNext fetches the item if needed; raising _position makes the following hasNext
             * fetch a new one instead of reporting the same item again.
             */
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }

                _position++;

                return _current;
            }


            public void remove() {
                throw new UnsupportedOperationException();
            }
        }


        /**
         * Runs once the sequence is exhausted: with no items counted and a declared type that is
         * not the empty sequence, quantifier ONE or ONE_OR_MORE raises XQJ0088. HINT0001 is
         * appended when the sequence reports a length above zero even though zero items were
         * counted.
         */
        private void finalQuantifierCheck(XQSequence referenceSequence)
            throws XQException {
            if ((_count == 0) && (!_declaredType.isEmpty())) {
                switch (_declaredType.quantifier()) {

                // quantifiers that do not allow an empty sequence
                case Quantifier.ONE:
                case Quantifier.ONE_OR_MORE:

                    String hint = "";

                    if (referenceSequence instanceof DDXQAbstractSequence) {
                        DDXQAbstractSequence ddxqSequence =
                            (DDXQAbstractSequence) referenceSequence;
                        assert (ddxqSequence.getLength() != -1) :
                        "Length should be known at this point";

                        if (ddxqSequence.getLength() > 0) {
                            hint = " " + Util.getHint("HINT0001");
                        }
                    }

                    throw Util.createXQException("XQJ0088",
                                                 new Object[] {
                                                     _variableName
                                                     .toString(),
                                                         _declaredType
                                                         .toString(),
                                                         hint });
                // Other quantifiers accept an empty sequence.
                default:
                }
            }
        }


        /**
         * Counts the item and converts its XQItemType to an XQType. A type that cannot be
         * converted gives null, which matchTypeOfItem always rejects, so XQJ0085 then reports the
         * raw item type.
         */
        void nextInSequence(final XQItemType itemType)
            throws XQException {
            _count++;

            DDXQItemType ddxqItemType =
                DDXQItemType.createDDXQItemType(itemType);

            XQType xqType = null;

            if (ddxqItemType != null) {
                xqType = ddxqItemType.getXQType();
            }

            if (!matchTypeOfItem(_declaredType, xqType)) {
                throw Util.createXQException("XQJ0085",
                                             new Object[] {
                                                 _variableName.toString(),
                                                     _declaredType.toString(),
                                                     (ddxqItemType != null)
                                                     ? ddxqItemType.toString()
                                                     : String.valueOf(itemType) });
            }
            else {
                // The second item is the first point at which a single-item quantifier is
                // exceeded. For example, with a declared xs:integer? and items 1 and 2, item 1
                // passes and item 2 throws XQJ0086; later items never get here because the error
                // ends reading.
                if (_count == 2) {
                    switch (_declaredType.quantifier()) {

                    // quantifiers that allow at most one item
                    case Quantifier.ONE:
                    case Quantifier.ZERO_OR_ONE:
                        throw Util.createXQException("XQJ0086",
                                                     new Object[] {
                                                         _variableName
                                                         .toString(),
                                                             _declaredType
                                                             .toString() });
                    default:
                    }
                }
                else if ((_count == 1) && (_declaredType.isEmpty())) {
                    // A declared empty sequence rejects the very first item.
                    throw Util.createXQException("XQJ0087",
                                                 new Object[] {
                                                     _variableName
                                                     .toString(),
                                                         _declaredType
                                                         .toString() });
                }
            }
        }


        /**
         * Copies every remaining item into a SequenceExtent through DDXQDataFactory. If _sequence
         * is already set, only the cardinality check runs again, using the count from the earlier
         * pass.
         */
        private void materialize()
            throws XQException {
            try {
                if (_sequence == null) {
                    ArrayList arrayList = new ArrayList();
                    XQItem item;
                    // Resets the count so the cardinality checks in nextInSequence start from the
                    // first item.
                    _count = 0;

                    // The item under the cursor has to be taken first, because next() would move
                    // past it.
                    if (_xqSequence.isOnItem()) {
                        nextInSequence(_xqSequence.getItemType());
                        item = _xqSequence.getItem();
                        arrayList.add(DDXQDataFactory.createItemFromXQItem(getOMFactory(),
                                                                           item));
                    }

                    while (_xqSequence.next()) {
                        nextInSequence(_xqSequence.getItemType());
                        item = _xqSequence.getItem();
                        arrayList.add(DDXQDataFactory.createItemFromXQItem(getOMFactory(),
                                                                           item));
                    }

                    Item[] sequenceContents = new Item[0];
                    sequenceContents = (Item[]) arrayList.toArray(sequenceContents);
                    SequenceExtent extent = new SequenceExtent(sequenceContents);
                    _sequence = new Sequence(extent, false);
                }

                finalQuantifierCheck(_xqSequence);
            }
            finally {
                // The XQSequence is consumed here, so the reference is dropped even when a check
                // throws; later calls rely only on _sequence.
                _xqSequence = null;
            }
        }


        /**
         * Streams the value only when the mode is deferred and the declared type is a document;
         * every other case is materialized now. In deferred mode this is the first time the
         * caller's sequence is read.
         */
        void bind(final ExecutionContext ec)
            throws XQException {
            super.bind(ec);

            if (isDeferred() && _declaredType.isDocument()) {
                _sequence = new SourceSequence(new SequenceIterator(), false);

                // Gives the stream the execution context and a projection identifier derived from
                // the variable name, so the SourceSequence can be projected for this variable.
                if (ec != null) {
                    ((SourceSequence) _sequence).setExecutionContext(ec);
                    ((SourceSequence) _sequence)
                    .setProjectionIdentifier(ProjectionFactory
                                             .identifierFor(_variableName));
                }
            }
            else {
                materialize();
            }
        }


        /**
         * Deferred mode keeps the caller's sequence untouched until bind. With a prepared context
         * the sequence is read now so type errors come back from the add call. Otherwise the
         * connection makes a copy, which bind later materializes.
         */
        SequenceVariable(final QName varQname, final XQSequence sequence)
            throws XQException {
            super(varQname);
            _xqSequence = sequence;

            if (!isDeferred()) {
                if (isPrepared()) {
                    materialize();
                }
                else {
                    _xqSequence = _parentConnection.createSequence(sequence);
                }
            }
        }
    }

    /**
     * Binds a javax.xml.transform.Source through a SourceSequence.
     */
    private class SourceVariable extends ItemVariable {
        void bind(final ExecutionContext ec)
            throws XQException {
            super.bind(ec);
            matchVariableDeclaration(_variableName, _declaredType,
                                     _instanceType);

            // In deferred mode the context and projection are attached only now; in immediate mode
            // the source was already read at construction.
            if (isDeferred()) {
                ((SourceSequence) _sequence).setExecutionContext(ec);
                ((SourceSequence) _sequence)
                .setProjectionIdentifier(ProjectionFactory
                                         .identifierFor(_variableName));
            }
        }


        SourceVariable(final QName variableName, final Source source,
                       final XQType sourceType)
            throws XQException {
            super(variableName, sourceType);

            // Errors from the source layer are converted into XQException, using the prepared
            // context when one exists.
            try {
                if (isPrepared()) {
                    matchVariableDeclaration(_variableName, _declaredType,
                                             _instanceType);
                }

                SourceSequence sequence = new SourceSequence(source, false);

                // Immediate mode reads the source now. Projection is set up only with a prepared
                // context, because without one it is not yet known which expression will use the
                // source.
                if (isImmediate()) {
                    if (_executionContext != null) {
                        sequence.setExecutionContext(_executionContext);
                        sequence.setProjectionIdentifier(ProjectionFactory
                                                         .identifierFor(variableName));
                    }

                    sequence.materialize();
                }

                _sequence = sequence;
            }
            catch (XQueryException e) {
                throw Util.createXQException(e, _executionContext);
            }
        }
    }


    /**
     * Binding mode 0 is immediate, binding mode 1 is deferred.
     */
    protected boolean isImmediate() {
        return (_staticContext.getBindingMode() == 0);
    }


    /**
     * Mode 1; any mode other than 0 and 1 is neither immediate nor deferred.
     */
    protected boolean isDeferred() {
        return (_staticContext.getBindingMode() == 1);
    }


    /**
     * True only when a prepared expression's execution context was given to the constructor.
     */
    protected boolean isPrepared() {
        return (_executionContext != null);
    }


    /**
     * @param staticContext
     * @param parentConnection
     * @param execContext the execution context of a prepared expression,
     * against which bound variables are checked immediately; otherwise null
     */
    DDXQBindings(final DDXQStaticContext staticContext,
                 final DDXQConnection parentConnection,
                 final ExecutionContext execContext) {
        _staticContext = staticContext;
        _parentConnection = parentConnection;
        _executionContext = execContext;
    }

    /**
     * Without a prepared context all type and cardinality checks are postponed to
     * bindToExecutionContext.
     */
    DDXQBindings(final DDXQStaticContext staticContext,
                 final DDXQConnection parentConnection) {
        _staticContext = staticContext;
        _parentConnection = parentConnection;
        _executionContext = null;
    }


    /**
     * Deferred values are streams that one execution reads, so they are dropped and must be bound
     * again; _previousBound lets the next bindToExecutionContext explain a missing value.
     */
    void postExecution() {
        if (isDeferred()) {
            bindings.clear();
        }
    }


    /**
     * Replaces any earlier binding stored under the same value key.
     */
    void addItem(final QName varName, final Item item, final XQItemType itemType)
        throws XQException {
        XQType instanceType =
            DDXQItemType.getXQTypeFromXQItemType(itemType);

        bindings.put(varName.getValueKey(),
                     new SaxonVariable(varName, item, instanceType));
    }


    void addSequence(QName varName, XQSequence sequence)
        throws XQException {
        bindings.put(varName.getValueKey(),
                     new SequenceVariable(varName, sequence));
    }


    void addSource(QName varName, Source source, XQItemType contextItemType)
        throws XQException {
        assert (varName != null);
        assert (source != null);
        assert (contextItemType != null);

        // A source without a system id is named "$" plus the variable name, so it can be
        // identified by the variable it is bound to.
        if (source.getSystemId() == null) {
            source.setSystemId("$" + varName.toString());
        }

        XQType sourceType = DDXQItemType.getXQTypeFromXQItemType(contextItemType);
        bindings.put(varName.getValueKey(),
                     new SourceVariable(varName, source, sourceType));
    }


    /**
     * A name counts as bound only while its entry is in bindings, so in deferred mode this turns
     * false after postExecution.
     */
    boolean isBound(QName varName) {
        return (bindings.get(varName.getValueKey()) != null);
    }


    /**
     * Closes every Variable before clearing, so their sequences and types are released as well.
     */
    void close() {
        Iterator iterator = bindings.values().iterator();

        while (iterator.hasNext()) {
            Variable var = (Variable) iterator.next();
            var.close();
        }

        bindings.clear();
    }


    /**
     * Checks and passes the bindings for each declaration of the expression; bound names that the
     * expression does not declare are ignored. The context must be the prepared one or none was
     * given. A missing value for a required variable raises XQJ0090 for the context item,
     * otherwise XQJ0091.
     */
    void bindToExecutionContext(final ExecutionContext executionContext)
        throws XQueryException, XQException {
        assert ((_executionContext == executionContext) ||
                (_executionContext == null));

        HashSet currentVariables = null;

        if (isDeferred()) {
            currentVariables = new HashSet();
        }

        try {
            // Clears bindings left from an earlier run, so only values bound now reach the
            // expression.
            executionContext.clearExternalVariableBindings();

            Iterator iterator =
                executionContext.getVariableDeclarations().entrySet()
                .iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String keyValue = (String) entry.getKey();

                VarDecl varDecl = (VarDecl) entry.getValue();
                Object binding = bindings.get(keyValue);

                if (binding != null) {
                    Variable var = (Variable) binding;
                    var.bind(executionContext);
                    Sequence sequence = var.getSequence();
                    executionContext.bindExternalVariable(keyValue, sequence);

                    if (isDeferred()) {
                        // Remembers which names were supplied this run, to explain a missing value
                        // after postExecution has cleared them.
                        currentVariables.add(varDecl.getOriginalName().toString());
                    }
                }
                else if (!varDecl.isOptional()) {
                    QName qname = varDecl.getOriginalName();
                    String hint = "";

                    // HINT0002 is added when the variable was bound in the previous deferred run,
                    // which points to the cleared deferred binding.
                    if (isDeferred() && (_previousBound != null) &&
                            (_previousBound.contains(qname.toString()))) {
                        hint = " " + Util.getHint("HINT0002");
                    }

                    // The context item is recognised by its name, ignoring any prefix.
                    if (Constants.CONTEXT_ITEM_QNAME.equalsIgnorePrefix(qname)) {
                        throw Util.createXQueryException("XQJ0090",
                                                         new Object[] {
                                                             hint });
                    }
                    else {
                        throw Util.createXQueryException("XQJ0091",
                                                         new Object[] {
                                                             qname
                                                             .toString(),
                                                                 hint });
                    }
                }
            }
        }
        finally {
            // Always updated, even when binding fails; outside deferred mode it becomes null, so
            // no hint is given later.
            _previousBound = currentVariables;
        }
    }


    /**
     * Returns false when either type is null. Two types of the same kind (empty, document,
     * element, attribute or processing instruction) match here regardless of any names; only other
     * pairs go to XQType.typeMatch. For example, any element instance passes a declared element
     * type at this point.
     */
    protected boolean matchTypeOfItem(final XQType expectedType,
                                      final XQType actualType) {
        if ((actualType == null) || (expectedType == null)) {
            return false;
        }

        if (actualType.isEmpty() && expectedType.isEmpty()) {
            return true;
        }

        if (actualType.isDocument() && expectedType.isDocument()) {
            return true;
        }

        if (actualType.isElement() && expectedType.isElement()) {
            // TODO: We might need to limit this, as in case of element there
            // might be a name
            return true;
        }

        if (actualType.isAttribute() && expectedType.isAttribute()) {
            // TODO: We might need to limit this, as in case of attribute there
            // might be a name
            return true;
        }

        if (actualType.isPI() && expectedType.isPI()) {
            return true;
        }

        if (XQType.typeMatch(actualType, expectedType)) {
            return true;
        }

        return false;
    }


    /**
     * Items are created with the connection's object model factory, so materialized values fit
     * that connection.
     */
    protected ObjectModelFactory getOMFactory() {
        return _parentConnection.getOMFactory();
    }


    /**
     * Original names of the variables bound in the previous deferred run; null when the mode is
     * not deferred or nothing has run yet.
     */
    private HashSet _previousBound = null;
}

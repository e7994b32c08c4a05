package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Set;

/**
 * Window operator over the tuple stream of its single child. Each optional start and end binding
 * is absent while its name is null. The XQType fields are filled in by calculateQuantifiers.
 */
public class XWindow extends XUnaryOperator {
    /*
     * Attribute indicating a tumbling window ranges over adjacent values.
     */
    public static final int TUMBLING = 0;

    /*
     * Attribute indicating a sliding value range may contain overlapping
     * values.
     */
    public static final int SLIDING = 1;

    // ----------------------------------------------------------------------
    // members
    // ----------------------------------------------------------------------

    /*
     * Variable that groups participates in the window fn/seq-window.
     */
    private String sourceVariable;

    /*
     * Name of the target variable $w that way point to groups $g or to member
     * sequences $g/s.
     */
    private String targetVariable;

    /*
     * Quantifier and type of resulting column of this operator.
     */
    private XQType xqtypeTargetVariable = null;

    /*
     * Type declaration for TargetVarible.
     */
    private SequenceType typeDeclaration = null;
    /**
     * True exactly when typeDeclaration is non-null. Both are set together by setTypeDeclaration
     * and never cleared.
     */
    private boolean hasTypeDeclaration;

    /*
     * Type of this operator, either tumbling or sliding.
     */
    private int type;

    /*
     * Name of variables that bind for one group the first item.
     */
    private String startItem;
    /**
     * Each XQType field stays null until calculateQuantifiers runs, and it is assigned only when
     * the matching binding name is non-null.
     */
    private XQType xqtypeStartItem;

    /*
     * Name of a variable that stores the current position of a tuple in the
     * underlying stream.
     */
    private String startItemPosition;
    private XQType xqtypeStartItemPosition;

    /*
     * The start condition of the window may contain references to previous and
     * next items in the start variable stream.
     */
    private String startPreviousItem;
    private XQType xqtypeStartPreviousItem;
    private String startNextItem;
    private XQType xqtypeStartNextItem;

    /*
     * Start condition of the window expression, boolean expressions that depend
     * on the input stream starting with the tuple that qualifies as first
     * window item.
     */
    private XOperator startConditionChild;

    /*
     * Indicated that the end condition of tumbling is omitted, window ends with
     * the last window item matching the start condition.
     */
    private boolean onlyEnd;

    /*
     * Names of variables that bind for one group the last item.
     */
    private String endItem;
    private XQType xqtypeEndItem;

    /*
     * Name of a variable that stores the current position a tuple of the
     * underlying stream relative to the tuple with the endItem binding.
     */
    private String endItemPosition;
    private XQType xqtypeEndItemPosition;

    /*
     * The end condition of the window may contain references to previous and
     * next items in the variable stream.
     */
    private String endPreviousItem;
    private XQType xqtypeEndPreviousItem;
    private String endNextItem;
    private XQType xqtypeEndNextItem;

    /*
     * End condition of the window expression, boolean expressions that depend
     * on the input stream starting with the tuple that qualifies as last window
     * item.
     */
    private XOperator endConditionChild;

    // ----------------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------------

    /*
     * Constructs an unary window expression algebra operator.
     * 
     * @param type one of the values TUMBLING or SLIDING
     * 
     * @param sourceVariable source variable for constructing the windows
     * 
     * @param targetVariable target variable for referencing the windows
     * 
     * @param child child expression
     */
    XWindow(int type, String sourceVariable, String targetVariable,
            XOperator child) {
        // Java requires the super call first, so the child is handed to the superclass before its
        // null assertion runs.
        super(child);
        assert((type == TUMBLING) || (type == SLIDING));
        assert(sourceVariable != null);
        assert(targetVariable != null);
        assert(child != null);

        this.sourceVariable = sourceVariable;
        this.targetVariable = targetVariable;
        this.type = type;
    }

    /*
     * Returns the source variable.
     * 
     * @return source variable name
     */
    public String getSourceVariable() {
        return this.sourceVariable;
    }

    /*
     * Sets the source variable.
     * 
     * @param sourceVariable source variable name
     */
    public void setSourceVariable(String sourceVariable) {
        assert(sourceVariable != null);
        this.sourceVariable = sourceVariable;
    }

    /*
     * Returns the target variable.
     * 
     * @return target variable name
     */
    public String getTargetVariable() {
        return this.targetVariable;
    }

    /*
     * Sets the target variable.
     * 
     * @param targetVariable target variable name
     */
    public void setTargetVariable(String targetVariable) {
        assert(targetVariable != null);
        this.targetVariable = targetVariable;
    }

    /*
     * Returns quantifier of TargetVariable.
     * 
     * @return quantifier of TargetVariable
     */
    public int getQuantifierTargetVariable() {
        // Valid only after calculateQuantifiers has set the target type; before that, the
        // assertion fails.
        assert(this.xqtypeTargetVariable != null);
        return xqtypeTargetVariable.quantifier();
    }

    /*
     * Returns XQType of TargetVariable.
     * 
     * @return XQType of TargetVariable.
     */
    public XQType getXQTypeTargetVariable() {
        assert(this.xqtypeTargetVariable != null);
        return this.xqtypeTargetVariable;
    }

    /*
     * Sets a type declaration. Has to be called before method
     * calculateQuantifiers is called.
     * 
     * @param sequenceType type to be declared
     */
    public void setTypeDeclaration(SequenceType sequenceType) {
        assert(sequenceType != null);
        // The declaration can be set only once, and only before calculateQuantifiers, which is the
        // step that makes the target type non-null.
        assert(this.xqtypeTargetVariable == null);
        assert(this.typeDeclaration == null);
        assert(!this.hasTypeDeclaration);
        this.typeDeclaration = sequenceType;
        this.hasTypeDeclaration = true;
    }

    /*
     * Get a type declaration.
     * 
     * @return type declaration sequence type
     */

    public SequenceType getTypeDeclaration() {
        assert(this.hasTypeDeclaration);
        assert(this.typeDeclaration != null);
        return this.typeDeclaration;
    }

    /*
     * Returns true if a type declaration exists, false otherwise.
     * 
     * @return true if a type declaration exists, false otherwise
     */
    public boolean hasTypeDeclaration() {
        return this.hasTypeDeclaration;
    }

    /*
     * Returns type of this operator.
     * 
     * @return type of this operator, either TUMBLING or SLIDING
     */
    public int getType() {
        return type;
    }

    /*
     * Returns true if a start item binding exists, false otherwise.
     * 
     * @return true if a start item binding exists, false otherwise
     */
    public boolean hasStartItem() {
        return (startItem != null);
    }

    /*
     * Returns the start item.
     * 
     * @return start item
     */
    public String getStartItem() {
        return startItem;
    }

    /*
     * Sets the start item.
     * 
     * @param startItem start item name
     */
    public void setStartItem(String startItem) {
        // Passing null removes the binding. Every has method reports presence only by comparing
        // its name field with null.
        this.startItem = startItem;
    }

    /*
     * Returns true if an update position exists, false otherwise.
     * 
     * @return true if a update position exists, false otherwise
     */
    public boolean hasStartItemPosition() {
        return (startItemPosition != null);
    }

    /*
     * Returns the update position \start.
     * 
     * @return update position \start
     */
    public String getStartItemPosition() {
        return startItemPosition;
    }

    /*
     * Sets the update position \start.
     * 
     * @param updatePos update position \start
     */
    public void setStartItemPosition(String updatePos) {
        this.startItemPosition = updatePos;
    }

    /*
     * Returns true if a update previous binding exists, false otherwise.
     * 
     * @return true if a update previous binding exists, false otherwise
     */
    public boolean hasStartPreviousItem() {
        return (startPreviousItem != null);
    }

    /*
     * Returns the update-previous binding $previous.
     * 
     * @return update-previous binding $previous
     */
    public String getStartPreviousItem() {
        return startPreviousItem;
    }

    /*
     * Sets the update-previous binding $previous.
     * 
     * @param updatePrevious update-previous binding $previous
     */
    public void setStartPreviousItem(String updatePrevious) {
        this.startPreviousItem = updatePrevious;
    }

    /*
     * Returns true if a update next binding exists, false otherwise.
     * 
     * @return true if a update next binding exists, false otherwise
     */
    public boolean hasStartNextItem() {
        return (startNextItem != null);
    }

    /*
     * Returns the update-next binding $next.
     * 
     * @return update-next binding $next.
     */
    public String getStartNextItem() {
        return startNextItem;
    }

    /*
     * Sets the update-next binding $next.
     * 
     * @param updateNext update-next binding $next
     */
    public void setStartNextItem(String updateNext) {
        startNextItem = updateNext;
    }

    /*
     * Returns the start condition child. There must exist a start condition
     * child.
     * 
     * @return start condition child
     */
    public XOperator getStartConditionChild() {
        // There is no assertion here, so this returns null if no start condition was set.
        return this.startConditionChild;
    }

    /*
     * Sets the start condition child.
     * 
     * @param startCondition start condition child
     */
    public void setStartConditionChild(XOperator startCondition) {
        assert(startCondition != null);
        this.startConditionChild = startCondition;
    }

    /*
     * Returns true if the when only end flag is set, otherwise false.
     * 
     * @return true if the when only end flag is set, otherwise false.
     */
    public boolean isOnlyEnd() {
        return onlyEnd;
    }

    /*
     * Sets the when only end flag.
     * 
     * @param onlyEnd only end flag
     */
    public void setOnlyEnd(boolean onlyEnd) {
        // The flag is stored independently of the end condition; nothing in this class checks one
        // against the other.
        this.onlyEnd = onlyEnd;
    }

    /*
     * Returns true if a end item exists, otherwise false.
     * 
     * @return true if a end item exists, otherwise false.
     */
    public boolean hasEndItem() {
        return (endItem != null);
    }

    /*
     * Returns the end item.
     * 
     * @return end item
     */
    public String getEndItem() {
        return endItem;
    }

    /*
     * Sets the end item.
     * 
     * @param endItem end item
     */
    public void setEndItem(String endItem) {
        this.endItem = endItem;
    }

    /*
     * Returns true if an update position exists, false otherwise.
     * 
     * @return true if a update position exists, false otherwise
     */
    public boolean hasEndItemPosition() {
        return (endItemPosition != null);
    }

    /*
     * Returns the update position \end
     * .
     * @return update position \end
     */
    public String getEndItemPosition() {
        return endItemPosition;
    }

    /*
     * Sets the update position \end
     * .
     * @param updatePos update position \end
     */
    public void setEndItemPosition(String updatePos) {
        this.endItemPosition = updatePos;
    }

    /*
     * Returns true if a update previous binding exists, false otherwise.
     * 
     * @return true if a update previous binding exists, false otherwise
     */
    public boolean hasEndPreviousItem() {
        return (endPreviousItem != null);
    }

    /*
     * Returns the update-previous binding $previous
     * .
     * @return update-previous binding $previous
     */
    public String getEndPreviousItem() {
        return endPreviousItem;
    }

    /*
     * Sets the update-previous binding $previous
     * .
     * @param updatePrevious update-previous binding $previous
     */
    public void setEndPreviousItem(String updatePrevious) {
        this.endPreviousItem = updatePrevious;
    }

    /*
     * Returns true if a update next binding exists, false otherwise.
     * 
     * @return true if a update next binding exists, false otherwise
     */
    public boolean hasEndNextItem() {
        return (endNextItem != null);
    }

    /*
     * Returns the update-next binding $next
     * .
     * @return update-next binding $next
     * .
     */
    public String getEndNextItem() {
        return endNextItem;
    }

    /*
     * Sets the update-next binding $next
     * .
     * @param updateNext update-next binding $next
     */
    public void setEndNextItem(String updateNext) {
        this.endNextItem = updateNext;
    }

    /*
     * Returns true if a end condition child exists, otherwise false
     * 
     * @return true if a end condition child exists, otherwise false.
     */
    public boolean hasEndConditionChild() {
        return (endConditionChild != null);
    }

    /*
     * Returns the end condition child.
     * 
     * @return end condition child
     */
    public XOperator getEndConditionChild() {
        return endConditionChild;
    }

    /*
     * Sets the end condition child.
     * 
     * @param endCondition end condition child
     */
    public void setEndConditionChild(XOperator endCondition) {
        // Null is accepted and leaves the window without an end condition, which
        // hasEndConditionChild then reports.
        this.endConditionChild = endCondition;
    }

    /*
     * Returns the XQType of a start item, only after calling
     * calculateQuantifiers a valid result is returned.
     * 
     * @return XQType of the start item
     */

    public XQType getXQTypeStartItem() {
        assert(this.hasStartItem());
        assert(this.xqtypeStartItem != null);
        return this.xqtypeStartItem;
    }

    /*
     * Returns the XQType of a start item position, only after calling
     * calculateQuantifiers a valid result is returned.
     * 
     * @return XQType of the start item position
     */

    public XQType getXQTypeStartItemPosition() {
        assert(this.hasStartItemPosition());
        assert(this.xqtypeStartItemPosition != null);
        return this.xqtypeStartItemPosition;
    }

    /*
     * Returns the XQType of a start item next, only after calling
     * calculateQuantifiers a valid result is returned.
     * 
     * @return XQType of the start next item
     */

    public XQType getXQTypeStartNextItem() {
        assert(this.hasStartNextItem());
        assert(this.xqtypeStartNextItem != null);
        return this.xqtypeStartNextItem;
    }

    /*
     * Returns the XQType of a start item previous, only after calling
     * calculateQuantifiers a valid result is returned.
     * 
     * @return XQType of the start previous item
     */

    public XQType getXQTypeStartPreviousItem() {
        assert(this.hasStartPreviousItem());
        assert(this.xqtypeStartPreviousItem != null);
        return this.xqtypeStartPreviousItem;
    }

    /*
     * Returns the XQType of a end item, only after calling calculateQuantifiers
     * a valid result is returned.
     * 
     * @return XQType of the end item
     */

    public XQType getXQTypeEndItem() {
        assert(this.hasEndItem());
        assert(this.xqtypeEndItem != null);
        return this.xqtypeEndItem;
    }

    /*
     * Returns the XQType of a end item position, only after calling
     * calculateQuantifiers a valid result is returned.
     * 
     * @return XQType of the end item position
     */

    public XQType getXQTypeEndItemPosition() {
        assert(this.hasEndItemPosition());
        assert(this.xqtypeEndItemPosition != null);
        return this.xqtypeEndItemPosition;
    }

    /*
     * Returns the XQType of a end item next, only after calling
     * calculateQuantifiers a valid result is returned.
     * 
     * @return XQType of the end next item
     */

    public XQType getXQTypeEndNextItem() {
        assert(this.hasEndNextItem());
        assert(this.xqtypeEndNextItem != null);
        return this.xqtypeEndNextItem;
    }

    /*
     * Returns the XQType of a end item previous, only after calling
     * calculateQuantifiers a valid result is returned.
     * 
     * @return XQType of the end previous item
     */

    public XQType getXQTypeEndPreviousItem() {
        assert(this.hasEndPreviousItem());
        assert(this.xqtypeEndPreviousItem != null);
        return this.xqtypeEndPreviousItem;
    }

    /*
     * Returns the set of variables declared in start condition.
     * 
     * @return set of variables declared in start condition
     */
    public Set getAllDeclaredStartVariables() {
        // A new set is built on every call from whichever start bindings are present, so callers
        // may modify the result.
        Set allDeclaredStartVariables = new HashSet();
        if (this.hasStartItem()) {
            // The add must succeed, so the four start binding names have to differ from each
            // other. With no start bindings the result is an empty set.
            boolean isAdded = allDeclaredStartVariables.add(this.startItem);
            assert(isAdded);
        }
        if (this.hasStartItemPosition()) {
            boolean isAdded =
                    allDeclaredStartVariables.add(this.startItemPosition);
            assert(isAdded);
        }
        if (this.hasStartNextItem()) {
            boolean isAdded = allDeclaredStartVariables.add(this.startNextItem);
            assert(isAdded);
        }
        if (this.hasStartPreviousItem()) {
            boolean isAdded =
                    allDeclaredStartVariables.add(this.startPreviousItem);
            assert(isAdded);
        }
        return allDeclaredStartVariables;
    }

    /*
     * Returns the set of variables declared in end condition.
     * 
     * @return set of variables declared in end condition
     */
    public Set getAllDeclaredEndVariables() {
        Set allDeclaredEndVariables = new HashSet();
        // The end bindings follow the same rule: names must be distinct, and the set is empty if
        // none are bound.
        if (this.hasEndItem()) {
            boolean isAdded = allDeclaredEndVariables.add(this.endItem);
            assert(isAdded);
        }
        if (this.hasEndItemPosition()) {
            boolean isAdded =
                    allDeclaredEndVariables.add(this.endItemPosition);
            assert(isAdded);
        }
        if (this.hasEndNextItem()) {
            boolean isAdded = allDeclaredEndVariables.add(this.endNextItem);
            assert(isAdded);
        }
        if (this.hasEndPreviousItem()) {
            boolean isAdded = allDeclaredEndVariables.add(this.endPreviousItem);
            assert(isAdded);
        }
        return allDeclaredEndVariables;
    }

    /*
     * Creates the set of all declared variables and the set of all external
     * variables. Requires that the child operators calculated both sets
     * before.
     * 
     * @exception XQueryException
     */
    @Override
    void calculateVariables() throws XQueryException {
        this.calculateAllDeclaredVariables();
        this.calculateAllExternalVariables();
    }

    /*
     * Recalculates necessary variable sets due to an algebra tree modification.
     * This operator modifies the variable set only if the modifier changed the
     * variable sets inside this operator (e.g. the predicate expression). This
     * can be checked using the passed flags.
     * 
     * @param recalculateVariablesFlags flags indicate that allDeclaredvariables
     *            or allExternalVariables has to be recalculated.
     * @exception XQueryException
     */
    @Override
    public void calculateVariables(RecalculateVariablesFlags
            recalculateVariablesFlags) throws XQueryException {
        assert(recalculateVariablesFlags != null);
        // Callers must set at least one flag; with neither flag set there would be nothing to
        // recalculate.
        assert(recalculateVariablesFlags.isSet());

        if (recalculateVariablesFlags.isAllDeclaredVariablesFlagSet()) {
            this.calculateAllDeclaredVariables();
        }
        if (recalculateVariablesFlags.isAllExternalVariablesFlagSet()) {
            this.calculateAllExternalVariables();
        }
    }

    /*
     * Calculates all declared variables of this operator.
     * 
     * @exception XQueryException
     */
    private void calculateAllDeclaredVariables() throws XQueryException {
        // The existing set is cleared and reused rather than replaced, so anyone holding a
        // reference to it sees the recalculated contents.
        if (this.allDeclaredVariables == null) {
            this.allDeclaredVariables = new VarSet();
        } else {
            this.allDeclaredVariables.clear();
        }

        // Each add is asserted to succeed. With assertions enabled, the target name and all
        // present start and end binding names must be pairwise distinct, and a duplicate stops
        // here.
        boolean isAdded = this.allDeclaredVariables.add(this.getTargetVariable());
        assert(isAdded);

        if (this.hasStartItem()) {
            isAdded = this.allDeclaredVariables.add(this.startItem);
            assert(isAdded);
        }
        if (this.hasStartItemPosition()) {
            isAdded = this.allDeclaredVariables.add(this.startItemPosition);
            assert(isAdded);
        }
        if (this.hasStartNextItem()) {
            isAdded = this.allDeclaredVariables.add(this.startNextItem);
            assert(isAdded);
        }
        if (this.hasStartPreviousItem()) {
            isAdded = this.allDeclaredVariables.add(this.startPreviousItem);
            assert(isAdded);
        }
        if (this.hasEndItem()) {
            isAdded = this.allDeclaredVariables.add(this.endItem);
            assert(isAdded);
        }
        if (this.hasEndItemPosition()) {
            isAdded = this.allDeclaredVariables.add(this.endItemPosition);
            assert(isAdded);
        }
        if (this.hasEndNextItem()) {
            isAdded = this.allDeclaredVariables.add(this.endNextItem);
            assert(isAdded);
        }
        if (this.hasEndPreviousItem()) {
            isAdded = this.allDeclaredVariables.add(this.endPreviousItem);
            assert(isAdded);
        }
    }

    /*
     * Calculates all external variables of this operator. Has to be
     * recalculated if the algebra tree changes.
     * 
     * @exception XQueryException
     */
    private void calculateAllExternalVariables() throws XQueryException {
        // child sets must have been calculated already
        assert(this.getChild().getAllExternalVariables()
                != null);
        assert(this.startConditionChild.
                getAllExternalVariables() != null);
        assert(this.endConditionChild == null ||
                this.endConditionChild.getAllExternalVariables() != null);

        // Unlike the declared set, this is a new set on every call, so references taken earlier
        // keep the old contents.
        this.allExternalVariables = new HashSet();
        this.allExternalVariables.addAll(this.getChild().
                getAllExternalVariables());
        // The start condition is dereferenced here without a guard, so it must be set before
        // variables are calculated. The end condition is optional.
        this.allExternalVariables.addAll(this.startConditionChild.
                getAllExternalVariables());
        if (this.hasEndConditionChild()) {
            this.allExternalVariables.addAll(this.endConditionChild.
                    getAllExternalVariables());
        }
        
        // remove declared binding from external variables set
        this.allExternalVariables.removeAll(this.getAllDeclaredStartVariables());
        this.allExternalVariables.removeAll(this.getAllDeclaredEndVariables());
    }

    /*
     * Calculates the quantifiers of the bindings of the window expression.
     * 
     * @param algebra algebra root operator with valid schema information of its
     *            children
     * @exception XQueryException
     */
    @Override
    void calculateQuantifiers(Algebra algebra) throws XQueryException {
        // The quantifier and void flag are taken over unchanged from the child, so the child's
        // quantifiers must have been calculated first.
        this.quantifier = this.getChild().getQuantifier();
        assert(Quantifier.debugCheck(quantifier));

        this.isVoid = this.getChild().isVoid();

        // get source variable's type and quantifier
        XQType xqtypeItem = AlgebraGetXQTypeVariable.getXQTypeVariable(this.getChild(), this.sourceVariable);
        // The child's type is cloned before any occurrence is set, so the setOccurrence calls in
        // this method never alter the type the child reports.
        xqtypeItem = (XQType)xqtypeItem.clone();
        // Precondition on the child's schema: the source variable's type either has quantifier 0
        // or is empty.
        assert(xqtypeItem.quantifier() == Quantifier.ONE || xqtypeItem.isEmpty());
        
        // one instance of item type and previous/next quantifiers with ONE
        XQType xqtypeNextPreviousItem = (XQType)xqtypeItem.clone();
        xqtypeNextPreviousItem.setOccurrence(Quantifier.ZERO_OR_ONE);

        // set the types and quantifiers of all Start/End variables
        if (hasStartItem()) {
            // Start item and end item share the object xqtypeItem. The target variable gets its
            // own clone below, so the occurrence change made for it does not reach these bindings.
            this.xqtypeStartItem = xqtypeItem;
        }
        if (hasStartItemPosition()) {
            // Position bindings are always typed as integers, whatever the type of the source
            // item.
            this.xqtypeStartItemPosition = XQType.createXsInteger();
        }
        if (hasStartNextItem()) {
            this.xqtypeStartNextItem = xqtypeNextPreviousItem;
        }
        if (hasStartPreviousItem()) {
            this.xqtypeStartPreviousItem = xqtypeNextPreviousItem;
        }
        if (hasEndItem()) {
            this.xqtypeEndItem = xqtypeItem;
        }
        if (hasEndItemPosition()) {
            this.xqtypeEndItemPosition = XQType.createXsInteger();
        }
        if (hasEndNextItem()) {
            this.xqtypeEndNextItem = xqtypeNextPreviousItem;
        }
        if (hasEndPreviousItem()) {
            this.xqtypeEndPreviousItem = xqtypeNextPreviousItem;
        }

        // create quantifier and type for target variable
        this.xqtypeTargetVariable = (XQType)xqtypeItem.clone();
        if (!this.isVoid) {
            // Only a non-void child changes the target type's occurrence; for a void child the
            // target keeps the occurrence of the source item type.
            this.xqtypeTargetVariable.setOccurrence(Quantifier.ZERO_OR_MORE);
        }
    }

    /*
     * Performs a type dependent action on an algebra visitor.
     * 
     * @param algebraVisitor algebra visitor
     */
    @Override
    public void accept(AlgebraVisitor algebraVisitor) throws XQueryException {
        algebraVisitor.visit(this);
    }

    /*
     * Gets the algebra operator kind of this operator.
     * 
     * @return algebra operator kind
     */
    @Override
    public int getOperatorKind() {
        return XOperator.XWINDOW;
    }

    /*
     * Gets the algebra operator name of this operator.
     * 
     * @return name of this algebra operator
     */
    @Override
    public String toString() {
        return "XWindow" + " ("
                + sourceVariable + " -> " + targetVariable + ")";
    }

    /*
     * Makes a copy of this operator with cloned child and condition
     * operators.
     * 
     * @return up to now compiled and resolved compiled copy of this tree
     * @exception XQueryException
     */
    @Override
    public XOperator cloneOperator() throws XQueryException {
        // clone child operator
        XOperator clonedChild = this.getChild().cloneOperator();

        // copy the essential members
        int type = this.type;
        String sourceVariable = this.sourceVariable;
        String targetVariable = this.targetVariable;

        // make (shallow) copy
        XWindow xwindow = new XWindow(type, sourceVariable, targetVariable, clonedChild);

        // type declaration
        if (hasTypeDeclaration) {
            SequenceType sequenceType =
                (SequenceType)this.typeDeclaration.cloneExpression();
            // This must run before the clone's target type is assigned below, because
            // setTypeDeclaration asserts that the target type is still null at that point.
            xwindow.setTypeDeclaration(sequenceType);
        }
        
        // The clone shares this XQType object and all binding types below by reference. Only the
        // child, the condition operators and the type declaration are deep-copied.
        xwindow.xqtypeTargetVariable = this.xqtypeTargetVariable;

        // clone start condition
        XOperator startConditionCopy = this.startConditionChild.cloneOperator();
        // Assigned directly, skipping the setter's null assertion. cloneOperator requires a start
        // condition, because it calls cloneOperator on it without a check.
        xwindow.startConditionChild = startConditionCopy;

        xwindow.startItem = this.startItem;
        xwindow.startItemPosition = this.startItemPosition;
        xwindow.startPreviousItem = this.startPreviousItem;
        xwindow.startNextItem = this.startNextItem;

        // flag onlyEnd
        xwindow.onlyEnd = this.onlyEnd;

        // clone end condition
        if (this.endConditionChild != null) {
            XOperator endConditionCopy = this.endConditionChild.cloneOperator();
            // The end condition is optional, so a window without one is cloned without one.
            xwindow.setEndConditionChild(endConditionCopy);
        }

        // end input data fields
        xwindow.endItem = this.endItem;
        xwindow.endItemPosition = this.endItemPosition;
        xwindow.endPreviousItem = this.endPreviousItem;
        xwindow.endNextItem = this.endNextItem;

        // begin output data fields
        xwindow.xqtypeStartItem = this.xqtypeStartItem;
        xwindow.xqtypeStartItemPosition = this.xqtypeStartItemPosition;
        xwindow.xqtypeStartNextItem = this.xqtypeStartNextItem;
        xwindow.xqtypeStartPreviousItem = this.xqtypeStartPreviousItem;
        xwindow.xqtypeEndItem = this.xqtypeEndItem;
        xwindow.xqtypeEndItemPosition = this.xqtypeEndItemPosition;
        xwindow.xqtypeEndNextItem = this.xqtypeEndNextItem;
        xwindow.xqtypeEndPreviousItem = this.xqtypeEndPreviousItem;

        // copies other parameters and returns cloned operator
        this.cloneCommonProperaties(xwindow);
        return xwindow;
    }
}

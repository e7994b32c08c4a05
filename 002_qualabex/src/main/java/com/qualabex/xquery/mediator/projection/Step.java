/*
 * Models one node of a projection tree: a Step pairs an axis bitmask with a NodeTest, owns an
 * array of next steps forming its subtree, and carries optional StepListeners and a positional
 * flag. Static helpers turn AxisStep axis codes into these bitmasks, combine two axes, and prune a
 * set of steps. The visit method walks a subtree depth-first, handing each step to a VisitFunctor
 * before its children while keeping an optional stack of ancestors; listener checks,
 * descendant-axis checks and parent lookup all run on this walk. Adding or removing single entries
 * in nextSteps or listeners builds a new array instead of resizing the old one.
 */
package com.qualabex.xquery.mediator.projection;

import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.util.ArrayIterator;
import com.qualabex.xquery.util.EmptyIterator;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.TreeSerializer;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.ListIterator;
import java.util.Map;

public final class Step {

    // ---------------------------------------------------------
    // Static fields
    // ---------------------------------------------------------

    static final Step[] EMPTY_ARRAY = new Step[0];

    // ---------------------------------------------------------
    // Bitmasks for axes
    // ---------------------------------------------------------

    /** The bitmask for the XPath SELF axis. */
    static final short BITMASK_SELF = 0x0001;

    /** The bitmask for the XPath CHILD axis. */
    static final short BITMASK_CHILD = 0x0002;

    /** The bitmask for the XPath ATTRIBUTE axis. */
    static final short BITMASK_ATTRIBUTE = 0x0004;

    /** The bitmask for the XPath DESCENDANT axis. */
    static final short BITMASK_DESCENDANT = 0x0008;

    /** The bitmask for the XPath DESCENDANT_OR_SELF axis. */
    static final short BITMASK_DESCENDANT_OR_SELF =
        BITMASK_SELF | BITMASK_DESCENDANT;

    /** The bitmask for the XPath PARENT axis. */
    static final short BITMASK_PARENT = 0x0010;

    /** The bitmask for the XPath ANCESTOR axis. */
    static final short BITMASK_ANCESTOR = 0x0020;

    /** The bitmask for the XPath ANCESTOR_OR_SELF axis. */
    static final short BITMASK_ANCESTOR_OR_SELF =
        BITMASK_SELF | BITMASK_ANCESTOR;

    /** The bitmask for the XPath FOLLOWING axis. */
    static final short BITMASK_FOLLOWING = 0x0040;

    /** The bitmask for the XPath FOLLOWING_SIBLING axis. */
    static final short BITMASK_FOLLOWING_SIBLING = 0x0080;

    /** The bitmask for the XPath PRECEDING axis. */
    static final short BITMASK_PRECEDING = 0x0100;

    /** The bitmask for the XPath PRECEDING_SIBLING axis. */
    static final short BITMASK_PRECEDING_SIBLING = 0x0200;

    // ---------------------------------------------------------
    // Static methods
    // ---------------------------------------------------------

    /**
     * Converts an XPath axis into a Step axis.
     *
     * @param expressionAxis The axis to convert.
     * @return The converted axis.
     */
    static short convertExpressionAxisToStepAxis(int expressionAxis) {
        // Zero matches no axis mask, so the assert below catches an axis code the switch does not
        // map when assertions are on; with assertions off such a code comes back as 0.
        short stepAxis = 0;
        // Compound axes map to OR-ed bits, e.g. AxisStep.DESCENDANT_OR_SELF becomes 0x0001 |
        // 0x0008 = 0x0009.
        switch (expressionAxis) {
            case AxisStep.CHILD:
                stepAxis = BITMASK_CHILD;
                break;
            case AxisStep.DESCENDANT:
                stepAxis = BITMASK_DESCENDANT;
                break;
            case AxisStep.ATTRIBUTE:
                stepAxis = BITMASK_ATTRIBUTE;
                break;
            case AxisStep.SELF:
                stepAxis = BITMASK_SELF;
                break;
            case AxisStep.DESCENDANT_OR_SELF:
                stepAxis = BITMASK_DESCENDANT_OR_SELF;
                break;
            case AxisStep.FOLLOWING_SIBLING:
                stepAxis = BITMASK_FOLLOWING_SIBLING;
                break;
            case AxisStep.FOLLOWING:
                stepAxis = BITMASK_FOLLOWING;
                break;
            case AxisStep.PARENT:
                stepAxis = BITMASK_PARENT;
                break;
            case AxisStep.ANCESTOR:
                stepAxis = BITMASK_ANCESTOR;
                break;
            case AxisStep.PRECEDING_SIBLING:
                stepAxis = BITMASK_PRECEDING_SIBLING;
                break;
            case AxisStep.PRECEDING:
                stepAxis = BITMASK_PRECEDING;
                break;
            case AxisStep.ANCESTOR_OR_SELF:
                stepAxis = BITMASK_ANCESTOR_OR_SELF;
                break;
            default:
                assert false;
        }

        assert stepAxis != 0;
        
        return stepAxis;
    }

    /**
     * Returns a union bitmask of two axes.
     *
     * @param axis1 The first axis.
     * @param axis2 The second axis.
     * @return The unioned axis.
     */
    static short unionAxis(short axis1, short axis2) {
        // Parent axes are excluded by assertion only; ancestor, following and the other axes not
        // listed below fall through to the default branches.
        assert axis1 != BITMASK_PARENT  && axis2 != BITMASK_PARENT;
        // A result of 0 means this table has no single mask covering both axes, e.g. self with
        // child, or attribute with anything but attribute.
        switch (axis1) {
            // With self first, any second axis other than child, attribute or self (descendant,
            // but also e.g. following) yields descendant-or-self, 0x0009.
            case BITMASK_SELF:
                switch (axis2) {
                    case BITMASK_CHILD:
                        return 0;
                    case BITMASK_ATTRIBUTE:
                        return 0;
                    case BITMASK_SELF:
                        return BITMASK_SELF;
                    default:
                        return BITMASK_DESCENDANT_OR_SELF;
                }
            // Child with descendant returns descendant, child with child returns child; the
            // default hands back axis2 unchanged, so child with following returns following.
            case BITMASK_CHILD:
                switch (axis2) {
                    case BITMASK_SELF:
                        return 0;
                    case BITMASK_ATTRIBUTE:
                        return 0;
                    default:
                        return axis2;
                }
            // Example: descendant with self gives 0x0008 | 0x0001 = 0x0009, descendant-or-self.
            case BITMASK_DESCENDANT:
                switch (axis2) {
                    case BITMASK_ATTRIBUTE:
                        return 0;
                    case BITMASK_SELF:
                        return BITMASK_DESCENDANT_OR_SELF;
                    case BITMASK_CHILD:
                        return BITMASK_DESCENDANT;
                    case BITMASK_DESCENDANT:
                        return BITMASK_DESCENDANT;
                    default:
                        return BITMASK_DESCENDANT_OR_SELF;
                }
            // Attribute only combines with itself.
            case BITMASK_ATTRIBUTE:
                switch (axis2) {
                    case BITMASK_ATTRIBUTE:
                        return BITMASK_ATTRIBUTE;
                    default:
                        return 0;
                }
            // Descendant-or-self absorbs every second axis except attribute.
            case BITMASK_DESCENDANT_OR_SELF:
                switch (axis2) {
                    case BITMASK_ATTRIBUTE:
                        return 0;
                    default:
                        return BITMASK_DESCENDANT_OR_SELF;
                }
            // A first axis outside these five, e.g. following or ancestor, always yields 0.
            default:
                return 0;
        }
    }

    /**
     * Reduces a set of steps to the most specific set.
     *
     * The set of steps is reduced to the most specific set, which means that
     * all steps are kept that match nodes that not also match other steps too.
     * Since this method cannot always decide whether all nodes that match one
     * step also match other steps, not all irrelevant steps may be reduced.
     *
     * @param steps The set of steps.
     * @return The reduced set.
     */
    public static Step[] reduceToMostSpecific(Step[] steps) {
        // A null array or an array of at most one step is returned as the same object, not a copy.
        if(steps != null && steps.length > 1) {
            // Kept steps start with the first input step; each later step either replaces one kept
            // step or is appended.
            Step[] ret = new Step[] { steps[0] };

            for(int ix = 1; ix < steps.length; ix++) {
                Step step1 = steps[ix];
                for(int iy = 0; iy < ret.length; iy++) {
                    Step step2 = ret[iy];

                    // Only steps with exactly equal axis masks are compared, so child and
                    // descendant steps are never merged here.
                    if (step1.axis == step2.axis) {
                        // The union is tested by object identity below: only a result that is
                        // step1's own NodeTest instance counts as step1 being the more specific
                        // step.
                        NodeTest union =
                            step1.nodeTest.union(
                                step2.nodeTest,
                                NodeTest.UNION_MOST_SPECIFIC
                            );
                        
                        // Step1 takes over the slot of the kept step and is not appended. Example:
                        // [a, b] with equal axes where the union returns b.nodeTest gives [b]; any
                        // other union result gives [a, b].
                        if(union == step1.nodeTest) {
                            ret[iy] = step1;
                            step1 = null;
                            break;
                        }
                    }
                }

                // Step1 is still set when no kept step was replaced; the array then grows by one
                // copy, so n inputs can cost n array copies.
                if(step1 != null) {
                    Step[] tmp = ret;
                    ret = new Step[tmp.length + 1];
                    System.arraycopy(tmp, 0, ret, 0, tmp.length);
                    ret[tmp.length] = step1;
                }
            }

            // A new array is returned and the input array is left unchanged.
            return ret;
        } else {
            return steps;
        }
    }
    

    // ---------------------------------------------------------
    // Fields
    // ---------------------------------------------------------

    /** The axis of this <code>Step</code>. */
    short axis;

    /** The <code>NodeTest</code> of this <code>Step</code>. */
    NodeTest nodeTest;

    /** The next <code>Step</code>s. */
    Step[] nextSteps;

    /** The <code>StepListener</code>s for this <code>Step</code>. */
    StepListener[] listeners;

    /** Whether this step has a position filter or not. */
    boolean positional;

    // ---------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------

    Step(short axis, NodeTest nodeTest) {
        // Only the twelve single masks are accepted, so an unmapped union result of 0 cannot
        // become a step while assertions are on.
        assert
            axis == BITMASK_SELF ||
            axis == BITMASK_CHILD ||
            axis == BITMASK_ATTRIBUTE ||
            axis == BITMASK_DESCENDANT ||
            axis == BITMASK_DESCENDANT_OR_SELF ||
            axis == BITMASK_PARENT ||
            axis == BITMASK_ANCESTOR ||
            axis == BITMASK_ANCESTOR_OR_SELF ||
            axis == BITMASK_FOLLOWING ||
            axis == BITMASK_FOLLOWING_SIBLING ||
            axis == BITMASK_PRECEDING ||
            axis == BITMASK_PRECEDING_SIBLING;
        assert nodeTest != null;

        this.axis = axis;
        this.nodeTest = nodeTest;
        // NextSteps is never null, letting loops skip a null check, while listeners stays null
        // until the first listener is added.
        this.nextSteps = EMPTY_ARRAY;
        this.listeners = null;
        this.positional = false;
    }

    /**
     * Used by toString and log; each of the twelve masks has its own XPath axis name.
     */
    private String getAxisAsString() {
        switch(axis) {
            case(BITMASK_SELF): return "self";
            case(BITMASK_CHILD): return "child";
            case(BITMASK_DESCENDANT): return "descendant";
            case(BITMASK_DESCENDANT_OR_SELF): return "descendant-or-self";
            case(BITMASK_ATTRIBUTE): return "attribute";
            case(BITMASK_PARENT): return "parent";
            case(BITMASK_ANCESTOR): return "ancestor";
            case(BITMASK_ANCESTOR_OR_SELF): return "ancestor-or-self";
            case(BITMASK_FOLLOWING): return "following";
            case(BITMASK_FOLLOWING_SIBLING): return "following-sibling";
            case(BITMASK_PRECEDING): return "preceding";
            case(BITMASK_PRECEDING_SIBLING): return "preceding-sibling";
            default: assert false; return "UnknownAxis";
        }
    }

    // ---------------------------------------------------------
    // Methods for adding and removing next Steps
    // ---------------------------------------------------------

    Step addNextStep(Step nextStep) {
        assert nextStep != null;

        // Duplicates are not checked; the same step can be added twice.
        Step[] tmp = nextSteps;
        nextSteps = new Step[tmp.length + 1];
        System.arraycopy(tmp, 0, nextSteps, 0, tmp.length);
        nextSteps[tmp.length] = nextStep;

        // Returns the added step, not this one.
        return nextStep;
    }

    void addNextSteps(Step[] nextStepsToAdd) {
        assert nextStepsToAdd != null;
        // Empty input keeps the current array, which may be the shared EMPTY_ARRAY.
        if(nextStepsToAdd.length == 0) {
            return;
        }

        Step[] tmp = nextSteps;
        nextSteps = new Step[tmp.length + nextStepsToAdd.length];
        System.arraycopy(tmp, 0, nextSteps, 0, tmp.length);
        System.arraycopy(nextStepsToAdd, 0, nextSteps, tmp.length, nextStepsToAdd.length);
    }

    public Step removeNextStep(Step nextStep) {
        assert nextStep != null;
        // Matches by identity and removes only the first occurrence among direct children; deeper
        // steps are not searched.
        for (int stepIx = 0; stepIx < nextSteps.length; stepIx++) {
            if(nextSteps[stepIx] == nextStep) {
                Step[] tmp = nextSteps;
                nextSteps = new Step[tmp.length - 1];
                System.arraycopy(tmp, 0, nextSteps, 0, stepIx);
                // Example: [a, b, c] removing b at stepIx 1 copies a, then copies the 1 entry
                // after b to index 1, giving [a, c].
                System.arraycopy(
                    tmp, stepIx + 1, nextSteps, stepIx, nextSteps.length - stepIx);
                return nextStep;
            }
        }

        // Null means the step was not a direct child.
        return null;
    }

    void clearNextSteps() {
        // Children are dropped without being visited or changed.
        nextSteps = EMPTY_ARRAY;
    }

    // ---------------------------------------------------------
    // Methods for adding and removing listeners
    // ---------------------------------------------------------

    public void addListener(StepListener listener) {
        // A null listener is ignored; duplicates are kept.
        if(listener == null) {
            return;
        }
        if(this.listeners == null) {
            listeners = new StepListener[] { listener };
        } else {
            StepListener[] tmp = listeners;
            listeners = new StepListener[tmp.length + 1];
            System.arraycopy(tmp, 0, listeners, 0, tmp.length);
            listeners[tmp.length] = listener;
        }
    }

    public void clearListeners() {
        listeners = null;
    }

    public ListIterator iterateListeners() {
        // An empty but non-null array is possible, e.g. on a clone, and is treated like no
        // listeners.
        if(listeners != null && listeners.length != 0) {
            // The iterator edits this step's listeners field directly through the overrides in
            // ListenerIterator.
            return new ListenerIterator();
        } else {
            return EmptyIterator.Instance;
        }
    }

    public boolean hasListeners() throws XQueryException {
        return hasListeners(false);
    }

    public boolean hasListeners(boolean onlyThis) throws XQueryException {
        if(onlyThis) {
            // Tests only this step; a non-null array counts even if empty.
            return listeners != null;
        } else {
            HasStepListenerFunctor functor = new HasStepListenerFunctor();
            // Walks this step and its whole subtree with no tree and no ancestor stack, since the
            // functor only reads each step's listeners.
            visit(null, null, functor);
            return functor.found;
        }
    }

    // ---------------------------------------------------------
    // Some private classes used during visiting
    // ---------------------------------------------------------
    private static class HasStepListenerFunctor implements VisitFunctor {
        /**
         * Stays true once set; the walk still visits the remaining steps but each call returns at
         * once.
         */
        public boolean found = false;
        public void visit(
            Tree tree,
            UnsynchronizedStack ancestors,
            Step step
        ) throws XQueryException {
            if (found) {
                return;
            }
            if(step.listeners != null) {
                found = true;
            }
        }
    }

    // ---------------------------------------------------------
    // Clone methods
    // ---------------------------------------------------------

    Step cloneStep() {
        return cloneStep(false);
    }

    Step cloneStep(boolean shareRuntimeResource) {
        // The sharing flag goes to the NodeTest clone and, below, to every cloned child.
        Step clonedStep = new Step(axis, nodeTest.cloneNodeTest(shareRuntimeResource));
        clonedStep.positional = positional;

        // The listener array is copied but the listener objects are shared between clone and
        // original.
        if(listeners != null) {
            if(listeners.length == 0) {
                clonedStep.listeners = listeners;
            } else {
                clonedStep.listeners = new StepListener[listeners.length];
                System.arraycopy(listeners, 0, clonedStep.listeners, 0, listeners.length);
            }
        }

        // Children are cloned recursively, giving a deep copy of the subtree; a leaf keeps
        // EMPTY_ARRAY from the constructor.
        if(nextSteps.length > 0) {
            clonedStep.nextSteps = new Step[nextSteps.length];
            for (int stepIx = 0; stepIx < nextSteps.length; stepIx++) {
                clonedStep.nextSteps[stepIx] = nextSteps[stepIx].cloneStep(shareRuntimeResource);
            }
        }

        return clonedStep;
    }

    // ---------------------------------------------------------
    // Methods for discovering Tree properties.
    // ---------------------------------------------------------

    /**
     * Returns whether this <code>Step</code> has an attribute axis or not.
     *
     * @return Whether this <code>Step</code> has an attribute axis or not.
     */
    public boolean hasAttributeAxis() {
        // Only the attribute mask, 0x0004, has this bit set.
        return (axis & BITMASK_ATTRIBUTE) != 0;
    }

    /**
     * Returns whether this <code>Step</code> has an self node or not.
     *
     * @return Whether this <code>Step</code> has an self node or not.
     */
    public boolean hasSelfAxis() {
        // True for self, descendant-or-self and ancestor-or-self, since each includes bit 0x0001.
        return (axis & BITMASK_SELF) != 0;
    }

    /**
     * Returns whether this or any subsequent step has a descendant axis or not.
     *
     * @return Whether this or any subsequent step has a descendant axis or not.
     */
    public boolean hasDescendantAxis() throws XQueryException {
        // Covers this step and every step below it, not only this one.
        HasDescendantAxisFunctor functor = new HasDescendantAxisFunctor();
        visit(null, null, functor);
        return functor.found;
    }

    private static class HasDescendantAxisFunctor implements VisitFunctor {
        public boolean found = false;

        public void visit(
            Tree tree,
            UnsynchronizedStack ancestors,
            Step step
        ) throws XQueryException {
            if (found) {
                return;
            }
            // Matches descendant and descendant-or-self, the two masks carrying bit 0x0008.
            if((step.axis & BITMASK_DESCENDANT) != 0) {
                found = true;
            }
        }
    }

    // ---------------------------------------------------------
    // Methods for modifying this Step.
    // ---------------------------------------------------------

    public void projectAllDescendantNodes() {
        // Text tests get no extra step because text nodes have no descendants; otherwise each call
        // appends one more descendant step with an any-kind test.
        if(nodeTest.isTextTest()) {
            // Text nodes are leafs of the XML document
        } else {
            addNextStep(
                new Step(
                    BITMASK_DESCENDANT,
                    NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND)));
        }
    }

    public void makeSelfNode() {
        // Only axis and test change; next steps, listeners and the positional flag stay as they
        // were.
        this.axis = BITMASK_SELF;
        this.nodeTest = NodeTestFactory.createAnyTest(NodeTest.BITMASK_ANY_KIND);
    }

    // ---------------------------------------------------------
    // Visitor methods
    // ---------------------------------------------------------

    public Step getParent(Tree tree) throws XQueryException {
        assert tree != null;

        GetParentFunctor functor = new GetParentFunctor();
        // The whole tree is walked with a fresh stack, so this step must be reachable from the
        // tree's first steps.
        tree.visit(new UnsynchronizedStack(), functor);
        return functor.parent;
    }

    private class GetParentFunctor implements VisitFunctor {
        public Step parent = null;
        public void visit(
            Tree tree,
            UnsynchronizedStack ancestors,
            Step step
        ) throws XQueryException {
            // Visit calls the functor before pushing the step, so the stack top is the parent; for
            // a first step the stack is empty and parent stays null.
            if(step == Step.this && !ancestors.empty()) {
                // The assertion requires this step to appear once in the tree.
                assert parent == null;
                parent = (Step) ancestors.peek();
            }
        }
    }

    public interface VisitFunctor {
        public void visit(
            Tree tree,
            UnsynchronizedStack ancestors,
            Step step
        ) throws XQueryException;
    }

    public void visit(
        Tree tree,
        UnsynchronizedStack ancestors,
        VisitFunctor functor
    ) throws XQueryException {
        assert functor != null;
        // The functor runs before this step is pushed, so the ancestors it sees exclude the step
        // itself.
        functor.visit(tree, ancestors, this);
        // Callers pass null when they need no ancestors.
        if(ancestors != null) {
            ancestors.push(this);
        }
        for(int ix = 0; ix < nextSteps.length; ix++) {
            nextSteps[ix].visit(tree, ancestors, functor);
        }
        // Popping after the children restores the stack for the next sibling.
        if(ancestors != null) {
            assert ancestors.peek() == this;
            ancestors.pop();
        }
    }

    // ---------------------------------------------------------
    // Debugging
    // ---------------------------------------------------------

    void log(TreeSerializer treeSerializer, Map attributes){
        // The attributes map is filled for this step only and cleared after beginNode, so children
        // reuse it without inheriting these entries.
        attributes.put("axis", getAxisAsString());
        attributes.put("test", nodeTest.toString());
        if (positional) {
            // Written only when true; absent means false.
            attributes.put("positional", Boolean.toString(positional));
        }
        if(this.listeners != null) {
            FastStringBuffer buf = new FastStringBuffer();
            buf.append("[");
            for (int ix = 0; ix < this.listeners.length; ix++) {
                if(ix > 0) {
                    buf.append(", ");
                }
                buf.append(listeners[ix].toString());
            }
            buf.append("]");
            attributes.put("listeners", buf.toString());
        }

        treeSerializer.beginNode("step", attributes);
        attributes.clear();

        for (int ix = 0; ix < nextSteps.length; ix++) {
            nextSteps[ix].log(treeSerializer, attributes);
        }

        treeSerializer.endNode();
    }

    public String toString() {
        // Example: a child step prints as "child::" followed by its test's text.
        return getAxisAsString() + "::" + nodeTest.toString();
    }

    // ---------------------------------------------------------
    // Private inner classes
    // ---------------------------------------------------------
    private class ListenerIterator extends ArrayIterator {
        ListenerIterator() {
            // Wraps the array held by this step at construction.
            super(listeners);
        }
        protected Object[] addToArray(Object[] arr, int arrIx, Object o) {
            // Insert o at arrIx, shifting later entries right, and store the new array back into
            // the step. Example: [x, y] with arrIx 1 becomes [x, o, y].
            assert arr == listeners;
            if(arr.length == 0) {
                arr = listeners = new StepListener[] { (StepListener) o };
            } else {
                StepListener[] tmp = new StepListener[arr.length + 1];
                System.arraycopy(arr, 0, tmp, 0, arrIx);
                System.arraycopy(arr, arrIx, tmp, arrIx + 1, arr.length - arrIx);
                tmp[arrIx] = (StepListener) o;
                listeners = tmp;
                arr = tmp;
            }
            return arr;
        }
        protected Object[] removeFromArray(Object[] arr, int arrIx) {
            assert arr == listeners;
            // Removing the last listener sets the field back to null, the same state as a step
            // that never had one.
            if(arr.length == 1) {
                assert arrIx == 0;
                arr = EMPTY_ARRAY;
                listeners = null;
            } else {
                StepListener[] tmp = new StepListener[arr.length - 1];
                System.arraycopy(arr, 0, tmp, 0, arrIx);
                // Example: [x, y, z] with arrIx 1 copies x, then the single entry z to index 1,
                // giving [x, z].
                System.arraycopy(arr, arrIx + 1, tmp, arrIx, arr.length - arrIx - 1);
                listeners = tmp;
                arr = tmp;
            }
            return arr;
        }
        protected Object[] setInArray(Object[] arr, int arrIx, Object o) {
            assert arr == listeners;
            // Replacement writes into the array the step also holds, so no copy is needed.
            arr[arrIx] = (StepListener) o;
            return arr;
        }
    }
}

package com.qualabex.xquery.mediator.projection;

import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.TreeSerializer;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.Map;

/**
 * A projection tree, a forest of steps under a non-null projection ID. firstSteps is never null
 * and is replaced, not changed in place, by the add and remove methods.
 */
public final class Tree {

    // ---------------------------------------------------------
    // Read-only fields
    // ---------------------------------------------------------

    /**
     * The ID of the projection that the nodes belong to.  The ID must uniquely
     * identify the set of projected trees within the streams that you
     * are planning to use (e.g. as filenames, URIs or in another representation).
     */
    final String projectionId;

    // ---------------------------------------------------------
    // Read-write fields
    // ---------------------------------------------------------

    /** The first steps in this Tree. */
    Step[] firstSteps;

    /** The number of steps in this Tree. (May be zero.) */
    int nrOfSteps;

    /**
     * The source from which this tree is read
     */
    ProjectingXMLReader xmlReader;

    // ---------------------------------------------------------
    // Other fields
    // ---------------------------------------------------------

    /**
     * Set to true if everything in the XML document is projected.
     */
    boolean everythingProjected = false;

    // ---------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------

    Tree(String projectionId) {
        this(projectionId, Step.EMPTY_ARRAY);
    }

    Tree(String projectionId, Step firstStep) {
        this(projectionId, new Step[] { firstStep });
        // Java requires this() to come first, so the check runs after the step is stored.
        assert firstStep != null;
    }

    Tree(String projectionId, Step[] firstSteps) {
        assert projectionId != null;
        assert firstSteps != null;

        this.projectionId = projectionId;
        this.firstSteps = firstSteps;
    }

    public Tree cloneTree() {
        return cloneTree(false);
    }
    
    public Tree cloneTree(boolean shareRuntimeResource) {
        // Deep copy: every first step is cloned along with its whole subtree. The copy starts from
        // the plain constructor, so xmlReader and everythingProjected keep their defaults.
        Tree tree = new Tree(projectionId);
        tree.firstSteps = new Step[firstSteps.length];
        for (int ix = 0; ix < firstSteps.length; ix++) {
            tree.firstSteps[ix] = firstSteps[ix].cloneStep(shareRuntimeResource);
        }
        tree.nrOfSteps = nrOfSteps;
        return tree;
    }

    /**
     * Removes all listeners in this tree.
     */
    public void clearAllListeners() {
        try {
            // The functor never throws, so this catch is not expected to run.
            visit(null, new ClearAllListenersFunctor());
        } catch (XQueryException ex) {
            assert false;
        }
    }

    public static Tree cloneStepsAsSubtree(Step[] steps, String projectionId, boolean shareRuntimeResource) {
        assert steps != null;
        // The given steps are not changed; the new tree owns only clones.
        Step[] clonedSteps = new Step[steps.length];
        for (int ix = 0; ix < steps.length; ix++) {
            clonedSteps[ix] = steps[ix].cloneStep(shareRuntimeResource);
        }
        return new Tree(projectionId, clonedSteps);
    }

    private static class ClearAllListenersFunctor implements Step.VisitFunctor {
        public void visit(
            Tree tree,
            UnsynchronizedStack ancestors,
            Step step
        ) throws XQueryException {
            step.clearListeners();
        }
    }

    // ---------------------------------------------------------
    // Visitor methods
    // ---------------------------------------------------------

    public void visit(
        UnsynchronizedStack ancestors,
        Step.VisitFunctor functor
    ) throws XQueryException {
        // Visits each first step's subtree in array order, passing this tree to the functor.
        for(int ix = 0; ix < firstSteps.length; ix++) {
            firstSteps[ix].visit(this, ancestors, functor);
        }
    }

    // ---------------------------------------------------------
    // Methods for discovering Tree properties.
    // ---------------------------------------------------------

    /**
     * Returns whether everything in this document is projected or not.
     *
     * @return whether everything in this document is projected or not.
     */

    public boolean isEverythingProjected() {
        return ProjectionCompiler.isEverythingProjected(this);
    }

    /**
     * Returns whether this <code>Tree</code> has a descendant axis or not.
     *
     * @return Whether this <code>Tree</code> has a descendant axis or not.
     */
    boolean hasDescendantAxis() throws XQueryException {
        // Stops at the first first step whose subtree has a descendant axis.
        for(int ix = 0; ix < firstSteps.length; ix++) {
            if (firstSteps[ix].hasDescendantAxis()) {
                return true;
            }
        }

        return false;
    }

    // ---------------------------------------------------------
    // Methods for modifying this Tree.
    // ---------------------------------------------------------

    public void merge(Tree tree) {
        assert tree != null;
        // The other tree's steps are shared, not cloned, so later changes to a step show in both
        // trees.
        addFirstSteps(tree.firstSteps);
    }

    public void reset() throws XQueryException {
        for(int stepIx = 0; stepIx < firstSteps.length; stepIx++) {
            // Resets every node test in every subtree. No path is needed, so ancestors is null.
            firstSteps[stepIx].visit(
                this,
                null,
                new Step.VisitFunctor() {
                    public void visit(
                        Tree tree,
                        UnsynchronizedStack ancestors,
                        Step step
                    ) throws XQueryException {
                        step.nodeTest.reset();
                    }
                });
        }
    }

    Step addFirstStep(Step firstStep) {
        assert firstStep != null;

        // The old array is copied so arrays returned earlier by getFirstSteps keep their old
        // contents.
        Step[] tmp = firstSteps;
        firstSteps = new Step[tmp.length + 1];
        System.arraycopy(tmp, 0, firstSteps, 0, tmp.length);
        firstSteps[tmp.length] = firstStep;

        return firstStep;
    }

    void addFirstSteps(Step[] firstStepsToAdd) {
        assert firstStepsToAdd != null;

        if(firstStepsToAdd.length == 0) {
            return;
        }

        Step[] tmp = firstSteps;
        firstSteps = new Step[tmp.length + firstStepsToAdd.length];
        System.arraycopy(tmp, 0, firstSteps, 0, tmp.length);
        System.arraycopy(
            firstStepsToAdd,
            0,
            firstSteps,
            tmp.length,
            firstStepsToAdd.length);
    }

    public Step[] getFirstSteps() {
        // Returns the internal array, not a copy; callers must not write into it.
        return firstSteps;
    }

    Step removeFirstStep(Step firstStep) {
        assert firstStep != null;

        for (int stepIx = 0; stepIx < firstSteps.length; stepIx++) {
            // Matches by identity and removes only the first occurrence. Returns null if the step
            // is not present.
            if(firstSteps[stepIx] == firstStep) {
                Step[] tmp = firstSteps;
                firstSteps = new Step[tmp.length - 1];
                System.arraycopy(tmp, 0, firstSteps, 0, stepIx);
                System.arraycopy(
                    tmp,
                    stepIx + 1,
                    firstSteps,
                    stepIx,
                    firstSteps.length - stepIx);

                return firstStep;
            }
        }

        return null;
    }

    // ---------------------------------------------------------
    // Debugging
    // ---------------------------------------------------------

    public String logToString(String title) {
        // A null title adds no prefix; "x" yields "x Projected tree for <id>".
        title = (title == null ? "" : title + ' ');

        Map attributes = new HashMap();
        TreeSerializer treeSerializer = new TreeSerializer();
        treeSerializer.beginTree(title + "Projected tree for " + projectionId);
        treeSerializer.beginNode("First steps", attributes);
        for (int ix = 0; ix < firstSteps.length; ix++) {
            Step step = firstSteps[ix];
            step.log(treeSerializer, attributes);
        }
        treeSerializer.endNode();
        treeSerializer.endTree();
        return treeSerializer.getString();
    }

    /**
     * Logs the state of this <code>Tree</code>.
     *
     * @param logger The logger.
     * @param title The title to identify this <code>Tree</code> with.
     */
    public void log(Logger logger, String title) {
        logger.log(logToString(title));
    }

    public void logToTreeSerializer(TreeSerializer treeSerializer) {
        assert treeSerializer != null;

        // One map is shared by all steps; each step clears it after use.
        Map attributes = new HashMap();
        for (int ix = 0; ix < firstSteps.length; ix++) {
            Step step = firstSteps[ix];
            step.log(treeSerializer, attributes);
        }
    }
    
    public String toString(){
        return "Tree[" + projectionId + "]";
    }
}

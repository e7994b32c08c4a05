package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.algebra.XSource;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Information related to batching the children of a XSource. */
class BatchInfo {
    /** The variables on which to batch. */
	Set batchVars;

    /**
     * The list of positions in the original xtuple of the batch XSources.
     */
    List variableOrder;

    /** The XSources below which we will batch. */
	Set xSources;

    /**
     * Constructor.
     * 
     * @param comp the comparator to use for the set of variables.
     */
    BatchInfo(Comparator comp) {
		// With no comparator, a HashSet is used and iteration order is undefined. With a
		// comparator, the TreeSet orders the variables and treats any that compare equal as
		// duplicates.
		if (comp != null)
		    batchVars = new TreeSet(comp);
		else
		    batchVars = new HashSet();
	
		// Each XSource is recorded only once, even if it is added again.
		xSources = new HashSet();
    }

    /**
     * Add some batch variables.
     * 
     * @param vars the variables to add to <code>batchVars</code>.
     */
    void addBatchVars(Set vars) {
		batchVars.addAll(vars);
    }

    /**
     * Add an <code>XSource</code> to the list of <code>XSource</code>s.
     * 
     * @param source the <code>XSource</code> to add.
     */
    void addXSource(XSource source) {
		xSources.add(source);
    }
}

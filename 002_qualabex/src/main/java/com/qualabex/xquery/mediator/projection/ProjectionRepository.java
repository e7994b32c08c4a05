/*
 * Stores compiled projection Trees in a plain array and finds them by each tree's projectionId
 * with a linear scan, so the first tree with a matching id wins. Adding or removing through the
 * repository or its iterator builds a new array and stores it back into the field. treeOf finds
 * which tree holds a given Step by visiting each tree's first steps with an identity-matching
 * functor.
 */
package com.qualabex.xquery.mediator.projection;

import com.qualabex.xquery.util.ArrayIterator;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.ListIterator;

/**
 * A collection of <code>Tree</code> objects corresponding
 * to compiled projections.<br>
 * These <code>Tree</code>s are used in conjunction with
 * a <code>ProjectingXMLReader</code> to do the actual
 * projection of XML input documents during parsing.<br>
 * This is what we call XML projection, a process to reduce
 * the size of documents by eliminating nodes which are provably
 * not used during evaluation.
 */
public final class ProjectionRepository {
  private static final Tree[] EMPTY_ARRAY = new Tree[0];
  
  /**
   * Starts as the shared zero-length array; at most one tree per add or removal is added or
   * dropped.
   */
  private Tree[] trees;
  private long modCount;
  
  public ProjectionRepository() {
    trees = EMPTY_ARRAY;
  }
  
  public ProjectionRepository(Tree tree) {
    assert tree != null;
    trees = new Tree[] {tree};
  }
  
  /**
   * Appends with no duplicate check; if two trees share an id, get and remove see only the earlier
   * one.
   */
  Tree add(Tree tree) {
    assert tree != null;
    
    final Tree[] tmp = trees;
    trees = new Tree[tmp.length+1];
    System.arraycopy(tmp, 0, trees, 0, tmp.length);
    trees[tmp.length] = tree;
    return tree;
  }
  
  Tree remove(String projectionId) {
    assert projectionId != null;
    
    // Removes only the first match. For [A,B,C], removing B's id copies A, then C, into a new
    // array of length 2; an unknown id returns null and leaves the array unchanged.
    for (int ix = 0; ix < trees.length; ix++) {
      final Tree tree = trees[ix];
      if (tree.projectionId.equals(projectionId)) {
        final Tree[] tmp = trees;
        trees = new Tree[tmp.length-1];
        System.arraycopy(tmp, 0, trees, 0, ix);
        System.arraycopy(tmp, ix+1, trees, ix, trees.length-ix);
        return tree;
      }
    }
    return null;
  }
  
  public boolean hasTree(String projectionId) {
    assert projectionId != null;
    return (get(projectionId) != null);
  }
  
  public Tree get(String projectionId) {
    assert projectionId != null;
    
    for (int ix = 0; ix < trees.length; ix++) {
      final Tree tree = trees[ix];
      if (tree.projectionId.equals(projectionId)) {
        return tree;
      }
    }
    return null;
  }
  
  Tree get(int index) {
    assert index >= 0 && index < trees.length;
    return trees[index];
  }
  
  ListIterator iterator() {
    return new TreeIter();
  }
  
  Tree treeOf(Step stepToFind) throws XQueryException {
    assert stepToFind != null;
    
    // One functor serves every tree; once it finds the step its flag stays set, so the loop
    // returns at the first tree holding it.
    final TreeOfFunctor functor = new TreeOfFunctor(stepToFind);
    
    for (int treeIx = 0; treeIx < trees.length; treeIx++) {
      final Tree tree = trees[treeIx];
      for (int firstStepIx = 0; firstStepIx < tree.firstSteps.length; firstStepIx++) {
        final Step firstStep = tree.firstSteps[firstStepIx];
        // Each first step is visited with no ancestor stack.
        firstStep.visit(tree, null, functor);
        if (functor.stepFound)
          return tree;
      }
    }
    return null;
  }
  
  int size() {
    return trees.length;
  }
  
  boolean isEmpty() {
    return trees.length == 0;
  }
  
  public void log(Logger logger, String title) {
    assert logger != null;
    if (!logger.isLoggable()) {
      return;
    }
    for (int ix = 0; ix < trees.length; ix++) {
      final Tree tree = trees[ix];
      tree.log(logger, title);
    }
  }
  
  /**
   * Iterator that reallocates the <code>Tree</code> array
   * on add/removal.
   */
  private class TreeIter extends ArrayIterator {
    
    public TreeIter() {
      super(trees);
    }
    
    protected Object[] addToArray(Object[] arr, int arrIx, Object o) {
      assert arr == trees;
      
      if (arr.length == 0) {
        arr = trees = new Tree[] {(Tree)o};
      } else {
        Tree[] tmp = new Tree[arr.length+1];
        // Inserting at arrIx shifts the later trees up by one; for [A,C] with B at index 1, the
        // result is [A,B,C].
        System.arraycopy(arr, 0, tmp, 0, arrIx);
        System.arraycopy(arr, arrIx, tmp, arrIx+1, arr.length-arrIx);
        tmp[arrIx] = (Tree)o;
        arr = trees = tmp;
      }
      
      return arr;
    } // addToArray
    
    protected Object[] removeFromArray(Object[] arr, int arrIx) {
      assert arr == trees;
      
      // Removing the only tree restores the shared empty array instead of building a new
      // zero-length one.
      if (arr.length == 1) {
        assert arrIx == 0;
        arr = trees = EMPTY_ARRAY;
      } else {
        Tree[] tmp = new Tree[arr.length-1];
        System.arraycopy(arr, 0, tmp, 0, arrIx);
        System.arraycopy(arr, arrIx+1, tmp, arrIx, arr.length-arrIx-1);
        arr = trees = tmp;
      }
      
      return arr;
    }
    
    protected Object[] setInArray(Object[] arr, int arrIx, Object o) {
      assert arr == trees;
      arr[arrIx] = (Tree)o;
      return arr;
    }
  } // TreeIter
  
  /**
   * Matches by reference (==), not equality; after the first match, later steps are ignored.
   */
  private static class TreeOfFunctor implements Step.VisitFunctor {
    public boolean stepFound = false;
    private final Step stepToFind;
    
    public TreeOfFunctor(Step stepToFind) {
      this.stepToFind = stepToFind;
    }
    
    public void visit(Tree tree, UnsynchronizedStack ancestors, Step step) throws XQueryException {
      if (stepFound)
        return;
      if (step == stepToFind) {
        stepFound = true;
      }
    }
  } // TreeOfFunctor
  
} // ProjectionRepository

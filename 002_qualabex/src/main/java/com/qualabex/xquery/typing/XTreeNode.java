/*
 * Node of the type tree that links an XQNodeType to its owning tree, its parent and its ordered
 * children. The constructor registers the node with its type and appends it to the parent's child
 * list, so child order is creation order. Each node also carries a multiplier, a child multiplier
 * and a model group code (0 sequence, 1 choice, 2 all) that toString renders.
 */
package com.qualabex.xquery.typing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Node that goes in the type-path tree.
 */
public class XTreeNode {

  public XTreeNode(XTree owner, XTreeNode parent, XQNodeType type) {
    assert type != null;
    // A document type may only be created without a parent.
    assert !type.isDocument() || parent == null;
    tree_ = owner;
    type_ = type;
    // Back link so the type can reach its node in the tree.
    type_.setTreeNode(this);
    parent_ = parent;
    if (parent_ != null) {
      parent.children_.add(this);
    }
  }

  public List getChildren() { return children_;  }

  /**
   * Returns this node followed by every later sibling: for children [a, b, c], calling it on b
   * gives [b, c]. A root returns an empty list.
   */
  public ArrayList getFollowingSiblings() {
    ArrayList result = new ArrayList();
    if (parent_ != null) {
      boolean found = false;
      for (int i = 0; i < parent_.children_.size(); i++) {
        XTreeNode child = (XTreeNode) parent_.children_.get(i);
        if (found) {
          result.add(child);
        } if (child == this) {
          found = true;
          result.add(child);
        }
      }
    }
    return result;
  }

  public int getNodeKind() { return type_.getNodeKind(); }

  public XTreeNode getParent() {  return parent_; }

  /**
   * Returns the earlier siblings followed by this node: for children [a, b, c], calling it on b
   * gives [a, b]. A root returns an empty list.
   */
  public ArrayList getPrecedingSiblings() {
    ArrayList result = new ArrayList();
    if (parent_ != null) {
      for (int i = 0; i < parent_.children_.size(); i++) {
        XTreeNode child = (XTreeNode) parent_.children_.get(i);
        result.add(child);
        if (child == this) {
          return result;
        }
      }
    }
    return result;
  }

  public XTree getTree() {  return tree_; }

  public XQNodeType getXQType() {
    return type_;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(type_.toString());
    sb.append(Quantifier.toString(multiplier_));
    sb.append(" ");
    // Codes outside 0 to 2 append nothing after the space.
    switch(modelGroup_) {
      case 0: sb.append("SEQUENCE"); break;
      case 1: sb.append("CHOICE");   break;
      case 2: sb.append("ALL");      break;
    }
    return sb.toString();
  }


  public int getMultiplier() {  return multiplier_; }

  public void setMultiplier(int occurrence) {
    Quantifier.debugCheck(occurrence);
    multiplier_ = occurrence;
  }

  public int getChildMultiplier() {
    return childMultiplier_;
  }

  public void setChildMultiplier(int occurrence) {
    Quantifier.debugCheck(occurrence);
    childMultiplier_ = occurrence;
  }

  public int getModelGroup() {  return modelGroup_; }

  public void setModelGroup(int modelGroup) {  modelGroup_ = modelGroup; }

  // fields
  private XTree tree_;
  private XTreeNode parent_;
  /**
   * Iterators over this list see a snapshot, so children added during a traversal do not disturb
   * an iteration already under way.
   */
  private List children_ = new CopyOnWriteArrayList();
  private XQNodeType type_;
  private int multiplier_;
  private int childMultiplier_;
  /**
   * A new node defaults to the sequence code.
   */
  private int modelGroup_ = 0;

}

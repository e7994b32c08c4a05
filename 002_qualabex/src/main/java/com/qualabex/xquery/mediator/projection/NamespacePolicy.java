package com.qualabex.xquery.mediator.projection;

/**
 * Namespace policy for namespace nodes during projection.
 */
public final class NamespacePolicy {
  
  /**
   * Indicate whether projected nodes have to report namespace nodes in scope for them.
   */
  public boolean preserveProjectedNodes;
  
  /**
   * Indicate whether namespace nodes of non-projected nodes have to be reported.
   */
  public boolean preserveNonProjectedNodes;
  
  /**
   * Create a NamespacePolicy that preserves neither.
   */
  public NamespacePolicy() {
  	// Default: namespace nodes are reported neither for projected nor for non-projected nodes.
  	this(false, false);
  }

  /**
   * Create a NamespacePolicy.
   */
  public NamespacePolicy(boolean preserveProjectedNodes, boolean preserveNonProjectedNodes) {
	// The fields are public and mutable, so a policy can still change after construction.
	this.preserveProjectedNodes = preserveProjectedNodes;
	this.preserveNonProjectedNodes = preserveNonProjectedNodes;
  }

}

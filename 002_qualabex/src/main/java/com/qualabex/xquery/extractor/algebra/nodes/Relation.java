package com.qualabex.xquery.extractor.algebra.nodes;

import java.util.List;
import java.util.Set;

/**
 * An expression that is a relation.
 */
public interface Relation {
	
    /**
     * Method that returns the set of visible table instances
     * 
     * @return the Set object of visible table instances.
     */
    public Set visibleTableInstances();
    
    /** 
     * Retrieves the first attribute of a relation.
     * @return first Attribute element 
     */
    public Expression getFirstAttribute();
    
    
    /** 
     * Returns all attributes for a relation.
     * @return expressions returns all attributes of a relation in a list
     */
    public List getAllAttributes();
    
    /**  
     * Returns the attribute of a relation with the given name.
     */
    public Expression getAttribute(String Name);
}

/*
 * Set helpers that each walk the first set and test membership in the second, so their cost
 * follows the size of the first set.
 */
package com.qualabex.xquery.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class SetUtility {
        
    public static ArrayList intersect(Set s1,Set s2){
        // The result keeps the iteration order of s1 and holds each common element once, since s1
        // is a set.
        ArrayList intersection = new ArrayList();
        Iterator iter = s1.iterator();
        while(iter.hasNext()){
            Object var = iter.next();
            if (s2.contains(var))
                intersection.add(var);
        }
        return intersection;
    }    

    public static boolean intersectIsEmpty(Set set1, Set set2) {
        boolean isEmpty = true;
        Iterator it = set1.iterator();
        // The loop stops at the first common element.
        while (it.hasNext() && isEmpty) {
            if (set2.contains(it.next()))
                isEmpty = false;
        }
        return isEmpty;
    }    
    
    public static int getNrOfCommonElements(Set set1, Set set2) {
        int nrOfCommonObjects = 0;
        Iterator it = set1.iterator();
        while (it.hasNext() ) {
            if (set2.contains(it.next())) 
                nrOfCommonObjects++;
        }
        return nrOfCommonObjects;
    }

}

package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The class that collects all updates on the Pending Update List
 * prior to application.
 */
class PUL
{
    /**
     * Default constructor for the PUL.
     */
    public PUL()
    {
        // Empty PUL
    }

    // PUL management methods
    /**
     * Add an entry to the PUL.
     * @param newPul The entry to add to the PUL.
     * @throws XQueryException
     */
    public void add(PULEntry newPul)
        throws XQueryException
    {
        // Primitive codes route entries into five collections. The iterator visits them from
        // collection1_ to collection5_, so this routing fixes the order in which entries come
        // back.
        switch (newPul.primitive)
        {
        // Entries with these codes are stored with no duplicate check.
        case 0:
        case 1:
        case 3:
        case 4:
            //Note: checkMerge is not required for the above primitives
            collection2_.add(newPul);
            break;
        case 2:
        case 5:
            collection1_.add(newPul);
            break;
        case 6:
            collection5_.add(newPul);
            break;
        // A second entry with the same code and the same target node is rejected.
        case 7:
            //Checks for conflict
            if(checkMerge(collection3_, newPul))
                collection3_.add(newPul);
            else
                throw MediatorMessage.createException("XUDY0016");
            break;
        // Codes 8 and 10 are checked against collection1_, which also holds codes 2 and 5. Only an
        // entry of the same code can conflict.
        case 8:
            //Checks for conflict
            if(checkMerge(collection1_, newPul))
                collection1_.add(newPul);
            else
                throw MediatorMessage.createException("XUDY0017");

            break;
        case 9:
            //Checks for conflict
            if(checkMerge(collection4_, newPul))
                collection4_.add(newPul);
            else
                throw MediatorMessage.createException("XUDY0017");
            break;
        case 10:
            //Checks for conflict
            if(checkMerge(collection1_, newPul))
                collection1_.add(newPul);
            else
                throw MediatorMessage.createException("XUDY0015");
            break;
        default:
            // An unknown code is silently ignored when assertions are disabled.
            assert false;
            break;
        }
    }


    /**
     * Check whether the PUL is empty?
     * @return true if the PUL is empty.
     */
    public boolean isEmpty()
    {
        // The PUL is empty only when all five collections are empty.
        return collection1_.isEmpty() && collection2_.isEmpty() &&
               collection3_.isEmpty() && collection4_.isEmpty() &&
               collection5_.isEmpty();
    }

    /**
     * Retrieve a normal iterator over the PUL.
     * @return An iterator over the PUL.
     */
    public Iterator iterator()
    {
        return new PULIterator();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        // Entries are printed in the same collection order the iterator uses.
        ArrayList[] coll = new ArrayList[] {  collection1_, collection2_, collection3_, collection4_, collection5_ };
        for (int i = 0; i < coll.length; i++)
        {
            ArrayList current = coll[i];
            for (int j = 0; j < current.size(); j++)
            {
                if (!first)
                    sb.append(", \n");
                first = false;
                sb.append(current.get(j).toString());
            }
        }
        return sb.toString();
    }
    // Private repository management methods
    /**
     * Check if the new PULEntry can be merged with a similar entry
     * @param pul The collection to which the new entry needs to be merged
     * @param pe  The new unmerged PULEntry
     * @return True if no conflict occurs, false otherwise
     */
    private static boolean checkMerge(ArrayList pul, PULEntry pe)
    {
        Iterator iter = pul.iterator();
        while(iter.hasNext())
        {
            PULEntry pe2 = (PULEntry)iter.next();
            // A conflict needs both the same code and the same node identity.
            if(pe.primitive == pe2.primitive && pe.targetId.isSameNodeInfo(pe2.targetId))
                return false;
        }
        return true;
    }

    // Private member variables
    /**
     * The collections for storing the different entries in PUL
     */
    private ArrayList collection1_ = new ArrayList();
    private ArrayList collection2_ = new ArrayList();
    private ArrayList collection3_ = new ArrayList();
    private ArrayList collection4_ = new ArrayList();

    private ArrayList collection5_ = new ArrayList();

    /**
     * Private class implementing the iterator for the PUL
     */
    private class PULIterator
        implements Iterator
    {
        /**
         * Constructor for the PULIterator class.
         */
        public PULIterator()
        {
            // The sizes are fixed when the iterator is made, so entries added afterwards are not
            // visited.
            index = 0;
            // These are cumulative end offsets: collection sizes 2, 0, 3, 0, 1 give 2, 2, 5, 5, 6.
            sizes[0] = collection1_.size(); //Collection1
            sizes[1] = sizes[0] + collection2_.size(); //Collection2
            sizes[2] = sizes[1] + collection3_.size(); //Collection3
            sizes[3] = sizes[2] + collection4_.size(); //Collection4
            sizes[4] = sizes[3] + collection5_.size(); //Collection5
        }
        /**
         * @return True if there is another element in the PUL that has not been evaluated on.
         */
        public boolean hasNext()
        {
            return index < sizes[4];
        }
        /**
         * @return The next element in the PUL.
         */
        public Object next()
        {
            // Find the collection where to read
            int i;
            // This finds the first collection whose end exceeds index; empty ones are skipped.
            // With ends 2, 2, 5, index 4 gives i=2 and local offset 4-2=2. Call next() only while
            // hasNext() is true.
            for (i=0;i<sizes.length;i++)
            {
                if (index < sizes[i])
                    break;
            }
            // read from the appropriate collection
            Object ret = new ArrayList[]
                          { collection1_, collection2_, collection3_, collection4_, collection5_ }[i].get(index - (i > 0 ? sizes[i-1]: 0));
            index += 1;
            return ret;
        }
        /**
         * Stub for the remove call. No removal supported.
         */
        public void remove()
        {
            // Removal is not supported, and this does nothing when assertions are off.
            assert false;
        }

        // member variables
        private int index = 0;
        private int[] sizes = new int[5];
    }

}

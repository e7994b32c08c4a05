package com.qualabex.xquery.mediator.algebra;

import java.util.HashMap;
import java.util.Map;

/**
 * The class to compute/store different statistics of the input algebra.
 */
public class
Statistics {

    /**
     * The number of doc function calls in the algebra.
     */
    public int          nrOfDoc;

    /**
     * The number of doc functions calls bases on a variable.
     */
    public int          nrOfDocByVar;
    public int          nrOfDirByVar;

    /**
     * The number of dir function calls in the algebra.
     */
    public int          nrOfDir;
    public int          nrOfDefDir;

    /**
     * The number of EJF function calls in the algebra.
     */
    public int          nrOfEJFNodeType;
    public int          nrOfHttp;

    /** The bindings <code>doc</code> argument to the number of calls. */
    public Map      docToCounterMapping;
    public Map      dirToCounterMapping;

    /**
     * The default constructor.
     */
    public
    Statistics() {
        // All counters start at zero, and the maps start empty and writable so callers can add
        // counts.
        nrOfDoc         =    0;
        nrOfDirByVar  =   0;
        nrOfDefDir    =   0;
        nrOfDocByVar  =    0;
        nrOfDir         =    0;
        nrOfEJFNodeType =    0;
        nrOfHttp        =    0;
        docToCounterMapping     = new HashMap();
        dirToCounterMapping     = new HashMap();
    }

    /**
     * The number of doc arguments that have been called only once.
     *
     * @return the number of doc arguments that have been called only once.
     */
    public
    int
    getNrOfDocCalledOnce() {
        assert docToCounterMapping != null;

        int nrOfDocCalledOnce = 0;
        // Counter is not consulted for an empty map, and the result is then 0.
        if (!docToCounterMapping.isEmpty()) {
            nrOfDocCalledOnce = Counter.getNrOfKeyWithCounterOne(docToCounterMapping);
        }

        return nrOfDocCalledOnce;
    }

} // end class Statistics

package com.qualabex.xquery.mediator.algebra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The class to keep information about stream streamInfo.
 * 
 */
public class 
StreamInfo {
    /** Used for the type of physical operator. */
    public static final int DOC                    = 1;
    /**
     * The constructor accepts exactly these seven codes and no others.
     */
    public static final int EXTVAR                 = 2;
    public static final int EJF                    = 3;
    public static final int DIR                    = 4;
    public static final int DOCVAR                 = 5;
    public static final int DIRVAR                 = 6;
    public static final int HTTP                   = 7;

    /** The type of the physical operator. */
    private int type;

    /** The projection namespace. */
    private String projectionId;

    /** The name. */
    private String name;
    
    /** The arity of the physical operator. For example, the arity of an EJF function can be greater than 1 but 
     * the arity of the Doc function is 1. */
    private int arity;

    private boolean isIntermediate;

    private StreamInfo previous;

    private List allNext;

    private Object nextPlanContext;

    /**
     * The constructor.
     */
    public
    StreamInfo(int type, String projectionId, String name) {
        assert type == DOC ||
        type == EXTVAR  ||
        type == EJF ||
        type == DIR ||
        type == DOCVAR ||
        type == DIRVAR ||
        type == HTTP;
        assert projectionId != null;

        this.type = type;

        this.name  = name;

        // Only the single-argument kinds start with arity 1. For example, DOC gives 1, while EJF,
        // HTTP and EXTVAR give 0 until setArity is called for EJF or HTTP.
        this.arity = (type == DOC || type == DIR ||type == DOCVAR  || type == DIRVAR ) ?  1 : 0;

        this.projectionId = projectionId;

        this.previous = null;

        // Starts as the shared immutable empty list, and addNext replaces it on the first add. The
        // list returned by getAllNext must not be modified while it is still empty.
        this.allNext = Collections.EMPTY_LIST;  
    }


    public
    void
    setArity(int arity) {
        assert arity >= 0;
        // Arity can be set only for EJF and HTTP, the same kinds getArity accepts.
        assert type == EJF || type ==  HTTP;

        this.arity = arity;
    }

    /**
     * Returns the name of the projection namespace available for this physical operator.
     *
     * @return the name of the projection namespace available for this physical operator.
     */
    public
    String
    getProjectionId() {
        assert projectionId != null;

        return projectionId;
    }

    public
    String
    getName() {
        return name;
    }

    public void 
    setName(String name) {
        assert name != null;

        this.name = name;
    }

    /**
     * Returns the number of arguments of physical operator. For example, an EJF(XQuery function) can have
     * several arguments in the functio call while the DOC(doc) function call has only one argument.
     *
     * @return the number of arguments of physical operator.
     */
    public
    int
    getArity() {
        assert type == EJF ||
        type == HTTP;

        return arity;
    }

    public
    boolean
    isIntermediate() {
        return isIntermediate;
    }

    public
    void
    setIntermediate(boolean isIntermediate) {
        this.isIntermediate = isIntermediate;
    }

    /**
     * Checks if the physical operator is the Doc function.
     *
     * @return <code>true</code> if the physical operator is the Doc function, otherwise <code>false</code>.
     */
    public
    boolean
    isDoc() {
        return type == DOC;
    }

    public
    boolean
    isExtVar() {
        return type == EXTVAR;
    }

    /**
     * Checks if the physical operator is the XQuery function.
     *
     * @return <code>true</code> if the physical operator is the XQuery function, otherwise <code>false</code>.
     */
    public
    boolean
    isEJF() {
        return type == EJF;
    }

    public
    boolean
    isDir() {
        return type == DIR;
    }

    public
    boolean
    isDocByVar() {
        return type == DOCVAR;
    }

    public
    boolean
    isDirByVar() {
        return type == DIRVAR;
    }

    public
    boolean
    isHttp() {
        return type == HTTP;
    }

    public
    void
    setType(int type) {
        // The only allowed type change turns an intermediate stream into EXTVAR.
        assert type == EXTVAR;
        assert isIntermediate;

        this.type = type;
    }

    public
    void
    setPrevious(StreamInfo previous) {
        assert previous != null;
        // Only intermediate streams are linked to a previous stream.
        assert isIntermediate;

        this.previous = previous;
    }

    public
    StreamInfo
    getPrevious() {
        return previous;
    }

    public
    void
    addNext(StreamInfo next) {
        assert next != null;
        // Successors must be intermediate and must not be added twice.
        assert next.isIntermediate();
        assert !allNext.contains(next);

        // The first add swaps the shared immutable empty list for a private ArrayList.
        if (allNext.size() == 0) {
            allNext = new ArrayList();
            boolean isAdded = allNext.add(next);
            assert isAdded;
        } else {
            boolean isAdded = allNext.add(next);
            assert isAdded;
        }
    }

    public
    List
    getAllNext() {
        return allNext;
    }

    public
    void
    resetAllNext() {
        // Returns to the shared empty list, so the next addNext allocates a fresh list.
        allNext = Collections.EMPTY_LIST;
    }

    public
    void
    setNextPlanContext(Object obj) {
        // Stored and returned without inspection.
        nextPlanContext = obj;
    }

    public
    Object
    getNextPlanContext() {
        return nextPlanContext;
    }
} // end class StreamInfo

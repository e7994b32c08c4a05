package com.qualabex.xquery.mediator.plan;

/**
 * Temporary structure to hold individual pieces of a FLWOR expression so that
 * they can be visited by the appropriate visitor.
 * 
 */
class FLWOR {
    /** The FLWor expression (excluding return, orderby and rtvalue)**/
    public SAXContext flworB;
    /** The return value part of the FLWOR expression **/
    public SAXContext returnValueB;
    /** The order by clause **/
    public SAXContext orderbyB;
    /** The FLW part of the FLWOR **/
    public SAXContext flwB;

}

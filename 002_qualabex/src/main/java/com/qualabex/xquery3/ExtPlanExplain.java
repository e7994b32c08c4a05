package com.qualabex.xquery3;

import java.io.InputStream;
import java.io.Reader;

/**
 * Extension that explains a query's plan instead of running it. The plan comes back as a result
 * sequence, in the format set through setPlanFormat.
 */
public interface ExtPlanExplain {
	/**
	 * Explain the plan for the provided expression.
	 * @param query	query for which the plan has to be explained.
	 * @return XQResultSequence
	 */
	XQResultSequence explain(String query)			throws XQException;

	/**
	 * Explain the plan for the provided expression.
	 * @param query	query for which the plan has to be explained.
	 * @return XQResultSequence
	 */
	XQResultSequence explain(Reader query) 			throws XQException;

	/**
	 * Explain the plan for the provided expression.
	 * @param query	query for which the plan has to be explained.
	 * @return XQResultSequence
	 */
	XQResultSequence explain(InputStream query)		throws XQException;

	/**
	 * Sets the resource location to be used by the base query.
	 * @param resourceLocation				location of the base query.
	 * @exception XQException				if error occurs in setting the location.
	 */
	void  setResourceLocation(String resourceLocation) throws XQException;

	/**
	 * Sets the format in which the plan is required to be returned.
	 * @param format						format of the plan.
	 * @exception XQException				if error occurs in setting the format.
	 */
	void  setPlanFormat(String format) throws XQException;

	

}

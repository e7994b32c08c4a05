/*
 * Callback interface receiving a StepListenerContext; implementations may throw XQueryException.
 */
package com.qualabex.xquery.mediator.projection;

import com.qualabex.xquery.util.XQueryException;

public interface StepListener {

	public void match(StepListenerContext context) throws XQueryException;

}

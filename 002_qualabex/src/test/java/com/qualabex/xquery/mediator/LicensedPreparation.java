package com.qualabex.xquery.mediator;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.util.XQueryException;

/**
 * Lets tests in other packages begin right behind the licence check, as the tests of this package
 * do: the preparation that ContextFactory.prepareQuery runs once the licence is validated.
 */
public final class LicensedPreparation {

	private LicensedPreparation() {
	}

	public static ExecutionContext prepare(MediatorConnection connection, String query, StaticContext staticContext)
			throws XQueryException {
		synchronized (connection) {
			return ContextFactory.prepareLicensedQuery(connection, query, false, staticContext);
		}
	}
}

package com.qualabex.xquery.mediator;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.plan.PlanIterator;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.util.XQueryException;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Runs a query as the XQJ expressions run it once the licence is checked: the connection is built
 * from a MediatorConfig snapshot, the query prepared on the default static context (with a base URI
 * when one is given), the plan executed and the whole result sequence serialized.
 */
final class Queries {

	private static MediatorConnection connection;

	private Queries() {
	}

	private static synchronized MediatorConnection connection() throws XQueryException {
		if (connection == null) {
			connection = new MediatorConnection(new MediatorConfig(new MediatorConfig(), new ArrayList(), null, null));
			connection.connect();
		}
		return connection;
	}

	/** The file: URI of a file or folder under src/test/resources/mediator. */
	static String uri(String name) throws Exception {
		return new File(Queries.class.getResource("/mediator/" + name).toURI()).toURI().toString();
	}

	static String run(String query) throws XQueryException {
		return run(null, query);
	}

	/** Runs the query with the folder store/ (items.xml, orders.xml) as base URI. */
	static String store(String query) throws Exception {
		return run(uri("store/"), query);
	}

	/** Runs the query with the given base URI (null keeps the default). */
	static String run(String baseUri, String query) throws XQueryException {
		MediatorConnection connection = connection();
		StaticContext staticContext = ContextFactory.getDefaultStaticConext(connection);
		if (baseUri != null) {
			staticContext.getModuleDefaults().setBaseURI(baseUri);
		}
		ExecutionContext executionContext;
		synchronized (connection) {
			executionContext = ContextFactory.prepareLicensedQuery(connection, query, false, staticContext);
		}
		connection.initQueryExecution();
		PlanIterator pi = executionContext.executeQuery();
		try {
			Properties props = new Properties();
			props.setProperty("omit-xml-declaration", "yes");
			return Serializer.serialize(pi.getAsXQueryStreamReader(), props);
		} finally {
			pi.close();
			executionContext.close();
		}
	}
}

/*
 * Checks ellefen:wscall end to end against a local HTTP endpoint that echoes each SOAP request and
 * records it, with queries run through Queries.run. startEcho sets up the endpoint. It passes the
 * captured SOAPAction header and request body to the test through AtomicReferences: the server's
 * handler thread writes them and the test thread reads them after the call.
 */
package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.ExtensionFunctionQueryTest.answer;
import static com.qualabex.xquery.mediator.ExtensionFunctionQueryTest.readAll;
import static com.qualabex.xquery.mediator.ExtensionFunctionQueryTest.server;
import static com.qualabex.xquery.mediator.ExtensionFunctionQueryTest.url;
import static com.qualabex.xquery.mediator.Queries.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * ellefen:wscall against a SOAP echo on 127.0.0.1, run behind the licence check (see {@link Queries}).
 */
class WebServiceQueryTest {

	/**
	 * Starts a SOAP echo on 127.0.0.1 and a free port, keeping the last request's SOAPAction and body.
	 */
	private static HttpServer startEcho(AtomicReference<String> soapAction, AtomicReference<String> request)
			throws Exception {
		HttpServer server = server();
		// The handler returns the request bytes as the reply, so the service answers with the
		// envelope it was sent.
		answer(server, "/soap", "text/xml; charset=utf-8", exchange -> {
			// Only the last request is kept, because each call overwrites both references.
			soapAction.set(exchange.getRequestHeaders().getFirst("SOAPAction"));
			byte[] body = readAll(exchange.getRequestBody());
			request.set(new String(body, StandardCharsets.UTF_8));
			return body;
		});
		return server;
	}

	@Test
	void callsASoapServiceAndReturnsItsBody() throws Exception {
		AtomicReference<String> soapAction = new AtomicReference<>();
		HttpServer server = startEcho(soapAction, new AtomicReference<>());
		try {
			String address = url(server, "/soap");
			// The echoed envelope comes back, yet the expected result is only the payload element,
			// so wscall yields the reply body's content and not the whole envelope.
			assertEquals("<p:ping xmlns:p=\"urn:p\"><v>1</v></p:ping>",
					run("declare namespace ellefen = 'http://www.datadirect.com/xquery';\n"
							+ "ellefen:wscall(<ellefen:location address='" + address + "' soapaction='urn:ping'/>,\n"
							+ "  <p:ping xmlns:p='urn:p'><v>1</v></p:ping>)"));
			// The soapaction attribute's value arrives in the header wrapped in double quotes.
			assertEquals("\"urn:ping\"", soapAction.get());
		} finally {
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	void sendsTheSoapHeaderBesideThePayload() throws Exception {
		AtomicReference<String> request = new AtomicReference<>();
		HttpServer server = startEcho(new AtomicReference<>(), request);
		try {
			String address = url(server, "/soap");
			// With three arguments, the middle one is sent as the SOAP header and the last one as
			// the payload.
			assertEquals("<p:ping xmlns:p=\"urn:p\">1</p:ping>",
					run("declare namespace ellefen = 'http://www.datadirect.com/xquery';\n"
							+ "ellefen:wscall(<ellefen:location address='" + address + "'/>,\n"
							+ "  <h:auth xmlns:h='urn:h'>x</h:auth>, <p:ping xmlns:p='urn:p'>1</p:ping>)"));
			// The captured request must hold the header element inside soapenv:Header, in the same
			// envelope as the payload.
			assertTrue(request.get().contains("<soapenv:Header><h:auth xmlns:h=\"urn:h\">x</h:auth></soapenv:Header>"),
					request.get());
		} finally {
			server.stop(0);
		}
	}
}

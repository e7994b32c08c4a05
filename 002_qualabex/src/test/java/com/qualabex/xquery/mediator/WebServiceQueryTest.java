package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/soap", exchange -> {
			soapAction.set(exchange.getRequestHeaders().getFirst("SOAPAction"));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			}
			request.set(body.toString("UTF-8"));
			byte[] response = body.toByteArray();
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, response.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(response);
			}
		});
		server.start();
		return server;
	}

	@Test
	void callsASoapServiceAndReturnsItsBody() throws Exception {
		AtomicReference<String> soapAction = new AtomicReference<>();
		HttpServer server = startEcho(soapAction, new AtomicReference<>());
		try {
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/soap";
			assertEquals("<p:ping xmlns:p=\"urn:p\"><v>1</v></p:ping>",
					run("declare namespace ellefen = 'http://www.datadirect.com/xquery';\n"
							+ "ellefen:wscall(<ellefen:location address='" + address + "' soapaction='urn:ping'/>,\n"
							+ "  <p:ping xmlns:p='urn:p'><v>1</v></p:ping>)"));
			assertEquals("\"urn:ping\"", soapAction.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void sendsTheSoapHeaderBesideThePayload() throws Exception {
		AtomicReference<String> request = new AtomicReference<>();
		HttpServer server = startEcho(new AtomicReference<>(), request);
		try {
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/soap";
			assertEquals("<p:ping xmlns:p=\"urn:p\">1</p:ping>",
					run("declare namespace ellefen = 'http://www.datadirect.com/xquery';\n"
							+ "ellefen:wscall(<ellefen:location address='" + address + "'/>,\n"
							+ "  <h:auth xmlns:h='urn:h'>x</h:auth>, <p:ping xmlns:p='urn:p'>1</p:ping>)"));
			assertTrue(request.get().contains("<soapenv:Header><h:auth xmlns:h=\"urn:h\">x</h:auth></soapenv:Header>"),
					request.get());
		} finally {
			server.stop(0);
		}
	}
}

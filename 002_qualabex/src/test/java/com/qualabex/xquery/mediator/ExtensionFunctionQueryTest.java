/*
 * Calls the engine's ellefen extension functions from queries run through Queries.run. The tests
 * cover HTTP requests and replies, serialization to base64, to a string and to a file, date and
 * time formatting on empty arguments, and a function bound to a Java class. The HTTP tests start a
 * JDK HttpServer on the loopback address, register handlers through answer and build request URLs
 * with url. Each of them stops its server in finally. The driver test captures System.out while a
 * JDBC connection opens, then checks that a data source with a bad spy attribute fails to connect.
 */
package com.qualabex.xquery.mediator;

import static com.qualabex.xquery.mediator.Queries.run;
import static com.qualabex.xquery.mediator.Queries.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xqj.DDXQDataSource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Properties;

import javax.xml.xquery.XQException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine's extension functions (http-*, serialize-to-base64, format-*) run as the XQJ
 * expressions run them once the licence is checked (see {@link Queries}), against an HTTP server
 * the test starts on 127.0.0.1 and a free port; and the resources the JDBC and XQJ layers name.
 */
class ExtensionFunctionQueryTest {

	/**
	 * Binds the ellefen prefix to the namespace of the extension functions; the queries begin with
	 * this declaration.
	 */
	private static final String NS = "declare namespace ellefen = 'http://www.datadirect.com/xquery';\n";

	/**
	 * Builds a reply body from the request, so a handler can echo back the query string or the
	 * request body.
	 */
	interface Body {
		byte[] of(HttpExchange exchange) throws IOException;
	}

	static HttpServer server() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 leaves the queue length to the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.start();
		return server;
	}

	/** Answers requests to path with the content type and body given. */
	static void answer(HttpServer server, String path, String contentType, Body body) {
		// Every reply has status 200 and a fixed length taken from the body; close ends the
		// exchange so the client sees a complete response.
		server.createContext(path, exchange -> {
			byte[] bytes = body.of(exchange);
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	static String url(HttpServer server, String path) {
		// The port is read back from the server because the system chose it when the server was
		// bound.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies until read returns -1 at end of stream; the buffer is never empty, so a read
		// cannot return 0 here.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	void returnsAResponseBodyAsXmlTextOrBase64ByItsContentType() throws Exception {
		HttpServer server = server();
		try {
			answer(server, "/xml", "application/xml", x -> "<r><v>1</v></r>".getBytes(StandardCharsets.UTF_8));
			answer(server, "/text", "text/plain", x -> "a<b".getBytes(StandardCharsets.UTF_8));
			// These four bytes carry a binary content type, so their body comes back as base64,
			// iVBORw==.
			answer(server, "/png", "image/png", x -> new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			// Each reply is wrapped in a response-body element: XML is parsed into elements, plain
			// text is escaped, and binary is encoded as base64.
			assertEquals("<response-body><r><v>1</v></r></response-body>"
					+ "<response-body>a&lt;b</response-body>"
					+ "<response-body>iVBORw==</response-body>",
					run(NS + "(ellefen:http-get('" + url(server, "/xml") + "')/response/response-body,\n"
							+ " ellefen:http-get('" + url(server, "/text") + "')/response/response-body,\n"
							+ " ellefen:http-get('" + url(server, "/png") + "')/response/response-body)"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void sendsAnEscapedUrlAsGivenAndReadsTheCharsetAmongOtherParameters() throws Exception {
		HttpServer server = server();
		try {
			// Echoes the raw query, so the expected q=a%20b shows that the URL was sent without
			// being decoded or escaped again.
			answer(server, "/echo", "text/plain", x -> x.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8));
			// The charset is surrounded by spaces and followed by another parameter, and the latin
			// reply quotes its charset; both must decode é correctly.
			answer(server, "/utf", "text/xml; charset=utf-8 ; x=1", x -> "<r>\u00e9</r>".getBytes(StandardCharsets.UTF_8));
			answer(server, "/latin", "text/xml; charset=\"iso-8859-1\"", x -> "<r>\u00e9</r>".getBytes(StandardCharsets.ISO_8859_1));
			// the JDK server sends the header as "Content-type"
			assertEquals("q=a%20b|\u00e9|\u00e9",
					run(NS + "string-join((string(ellefen:http-get('" + url(server, "/echo?q=a%20b") + "')//response-body),\n"
							+ " string(ellefen:http-get('" + url(server, "/utf") + "')//response-body/r),\n"
							+ " string(ellefen:http-get('" + url(server, "/latin") + "')//response-body/r)), '|')"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void serializesToBase64WithTheDefaultOptions() throws Exception {
		// With no options, the output starts with an XML declaration that names UTF-8.
		String base64 = run(NS + "ellefen:serialize-to-base64(<a x='1'><b/></a>)");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a x=\"1\"><b/></a>",
				new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
	}

	@Test
	void serializesThroughAConverterToAStringAndToAUrl(@TempDir Path dir) throws Exception {
		String table = "<table><row><a>1</a><b>2</b></row></table>";
		// the result string is serialized as XML, which writes its carriage return as a reference
		assertEquals("1,2&#xD;\n", run(NS + "ellefen:serialize(" + table + ", 'method=converter:CSV')"));
		Path csv = dir.resolve("t.csv");
		// serialize-to-url returns an empty result, hence the empty string, and writes the CSV to
		// the file with a raw CRLF.
		assertEquals("", run(NS + "ellefen:serialize-to-url(" + table + ", '" + csv.toUri() + "', 'method=converter:CSV')"));
		assertEquals("1,2\r\n", new String(Files.readAllBytes(csv), StandardCharsets.UTF_8));
	}

	@Test
	void formatsAnEmptyDateOrTimeAsTheEmptySequence() throws Exception {
		// Only the first call has a date, which gives 05; the six calls on (), in short and
		// five-argument forms, all yield the empty sequence, so the count is 0.
		assertEquals("05 0",
				run(NS + "string-join((ellefen:format-date(xs:date('2024-03-05'), '[D01]'),\n"
						+ " string(count((ellefen:format-date((), '[D01]'), ellefen:format-date((), '[D01]', 'en', (), ()),\n"
						+ "  ellefen:format-dateTime((), '[D01]'), ellefen:format-dateTime((), '[D01]', (), (), ()),\n"
						+ "  ellefen:format-time((), '[H01]'), ellefen:format-time((), '[H01]', (), (), ()))))), ' ')"));
	}

	@Test
	void postsAndPutsOneNodeAsPayload() throws Exception {
		HttpServer server = server();
		try {
			// Echoes the request body with got in front, so the reply shows the payload that was
			// sent.
			answer(server, "/echo", "text/plain", x -> ("got " + new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8));
			String u = url(server, "/echo");
			// The serialize attribute of the request element drops the XML declaration from the
			// payload; the escaped markup in the expected text comes from serializing the string
			// result.
			assertEquals("got &lt;a/&gt;|got &lt;p&gt;1&lt;/p&gt;",
					run(NS + "string-join((string(ellefen:http-post('" + u + "', <a/>, <request serialize='omit-xml-declaration=yes'/>)//response-body),\n"
							+ " string(ellefen:http-put('" + u + "', <p>1</p>, <request serialize='omit-xml-declaration=yes'/>)//response-body)), '|')"));
			// A string payload is refused as a static type error, because argument 2 must be a
			// node or empty.
			XQueryException e = assertThrows(XQueryException.class, () -> run(NS + "ellefen:http-post('" + u + "', 'abc')"));
			assertTrue(e.getMessage().endsWith("The static type xs:string of argument 2 of function ellefen:http-post does not match the required type node()?."),
					e.getMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void handsAJavaCastValueToAJavaFunction() throws Exception {
		// The ddtekjava: namespaces bind external functions to a Java constructor and method; a
		// new ArrayList cast to List reports size 0.
		assertEquals("0", run(NS + "declare namespace al = 'ddtekjava:java.util.ArrayList';\n"
				+ "declare namespace li = 'ddtekjava:java.util.List';\n"
				+ "declare function al:new() as ellefen:javaObject external;\n"
				+ "declare function li:size($l as ellefen:javaObject) as xs:int external;\n"
				+ "li:size(ellefen:javaCast(al:new(), 'java.util.List'))"));
	}

	@Test
	void shipsTheDraftDriverLoggingAndTheSpyConnectionMessage() throws Exception {
		// Keeps the real stream so that finally can restore it even if the connection fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush on the capture stream leaves nothing buffered when it is read below.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Class.forName("com.qualabex.xquery3.jdbc.XQueryDriver");
			Properties info = new Properties();
			info.setProperty("password", "secret");
			// The password and the pool option go to the draft driver; the empty capture checked
			// below shows that opening and closing printed nothing.
			try (Connection c = DriverManager.getConnection("jdbc:datadirect:xquery3://maxPooledQueries=5", info)) {
				// debug output stays off
			}
		} finally {
			System.setOut(out);
		}
		assertEquals("", printed.toString("UTF-8"));

		DDXQDataSource ds = new DDXQDataSource();
		// A non-numeric lineLimit makes getConnection throw an XQException instead of connecting.
		ds.setSpyAttributes("lineLimit=abc");
		XQException e = assertThrows(XQException.class, ds::getConnection);
		assertEquals("UNEXPRECTED", e.getVendorCode());
		assertTrue(e.getMessage().endsWith("]Unexpected error while creating the spy connection."), e.getMessage());
	}

	@Test
	void sortsTheTuplesAnInnerPositionalFilterKeeps() throws Exception {
		// The where keeps the first line of each order, a and b, and ordering by sku descending
		// gives b a.
		assertEquals("b a", store("for $o in doc('orders.xml')//order for $l at $i in $o/line where $i = 1\n"
				+ " order by $l/@sku descending return string($l/@sku)"));
	}
}

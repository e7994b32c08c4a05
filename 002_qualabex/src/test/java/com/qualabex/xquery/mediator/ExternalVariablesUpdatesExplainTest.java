/*
 * Prepares queries the way the XQJ connection does, then binds, runs and serializes them directly
 * through the mediator classes. prepare builds a configuration from option pairs, connects, takes
 * the default static context, optionally sets an explain option and prepares the query. bind then
 * finds an external variable by its local name, and execute runs the plan and serializes the
 * result without an XML declaration. The connection and the execution context are kept in fields
 * so the AfterEach method closes whatever a test opened.
 */
package com.qualabex.xquery.mediator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.MediatorConfig;
import com.qualabex.xquery.config.MediatorConfigBuilder;
import com.qualabex.xquery.expr.OptionDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.plan.ExecutionContext;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.SourceSequence;
import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.serialize.Serializer;
import com.qualabex.xquery.util.XQueryException;

/**
 * Queries run through the preparation behind the licence check and the plan's execution, the way
 * the XQJ connection and its expressions do: external variables, an update written back to its
 * file, and a plan explain.
 */
class ExternalVariablesUpdatesExplainTest {

	/**
	 * A fresh directory per test holds the documents the tests write.
	 */
	@TempDir
	Path dir;

	private MediatorConnection connection;

	private ExecutionContext context;

	@AfterEach
	void close() throws Exception {
		// The context is closed before its connection, and each is skipped when the test never
		// created it.
		if (context != null) {
			context.close();
		}
		if (connection != null) {
			connection.close();
		}
	}

	/** Connects with the given data source options (name, value pairs) and prepares the query. */
	private void prepare(String query, Properties explain, String... options) throws Exception {
		MediatorConfig config = new MediatorConfig();
		MediatorConfigBuilder builder = new MediatorConfigBuilder(config);
		// Options come as name, value pairs; an odd count would index past the end of the array.
		for (int i = 0; i < options.length; i += 2) {
			builder.addOption(options[i], options[i + 1]);
		}
		connection = new MediatorConnection(new MediatorConfig(config, new ArrayList()));
		connection.connect();
		// Takes the connection's default static context; the explain option below is added to it
		// before preparation.
		StaticContext staticContext = ContextFactory.getDefaultStaticConext(connection);
		if (explain != null) {
			// The option's name is looked up from the same index it is stored under, in the
			// ellefen namespace, with the explain properties as its value.
			staticContext.setOption(28, new OptionDecl(1, new QName("ellefen",
					StaticContext.getOptionNameFromIndex(28), "http://www.datadirect.com/xquery"), "", explain));
		}
		synchronized (connection) {
			// Prepared while holding the connection's lock; the connection field is already set,
			// so close still finds it if preparation throws.
			context = ContextFactory.prepareLicensedQuery(connection, query, false, staticContext);
		}
	}

	/** Binds the declared external variable of the given local name. */
	private void bind(String name, Sequence value) throws Exception {
		// Declared names carry a prefix, so keys are matched on ':' plus the local name, and the
		// first match is bound.
		for (Iterator it = context.getVariableDeclarations().keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.endsWith(":" + name)) {
				context.bindExternalVariable(key, value);
				return;
			}
		}
		// Fails the test when the query declares no variable of that name.
		throw new AssertionError("no external variable $" + name);
	}

	private String execute() throws Exception {
		// Readies the connection for a run before the plan executes.
		connection.initQueryExecution();
		Properties props = new Properties();
		// Leaving out the XML declaration lets the results be compared with bare markup.
		props.setProperty("omit-xml-declaration", "yes");
		return Serializer.serialize(context.executeQuery().getAsXQueryStreamReader(), props);
	}

	@Test
	void externalVariableInArithmeticBesideLiterals() throws Exception {
		prepare("declare variable $x external; ($x * 2, $x, 3.5, <a/>)", null);
		// 5 doubled gives 10, followed by 5 itself, the decimal 3.5 and the element.
		bind("x", new Sequence(Int64Value.makeIntegerValue(5), false));
		assertEquals("10 5 3.5<a/>", execute());
	}

	@Test
	void externalDocumentInAPath() throws Exception {
		Path doc = Files.write(dir.resolve("d.xml"),
				"<r><b>1</b><b>2</b><c/></r>".getBytes(StandardCharsets.UTF_8));
		prepare("declare variable $d external; count($d//b), $d/r/b/string(), $d//b[. = '2']/name()", null);
		SourceSequence value = new SourceSequence(new StreamSource(doc.toFile()), false);
		// The source sequence is given the execution context before binding, so the plan can read
		// it when it runs.
		value.setExecutionContext(context);
		bind("d", value);
		// Two b elements give the count 2 and the strings 1 and 2, and the one equal to '2' gives
		// its name, b.
		assertEquals("2 1 2 b", execute());
	}

	@Test
	void updateIsWrittenBackToTheDocument() throws Exception {
		Path doc = Files.write(dir.resolve("u.xml"), "<r><a/></r>".getBytes(StandardCharsets.UTF_8));
		String uri = doc.toUri().toString();
		// With automatic-update set to yes, the insert is written back to the file that the URI
		// names.
		prepare("insert node <b>new</b> into doc('" + uri + "')/r", null, "automatic-update", "yes");
		execute();
		String updated = new String(Files.readAllBytes(doc), StandardCharsets.UTF_8);
		// The new element is placed after a, as the last child of r.
		assertTrue(updated.contains("<a/><b>new</b></r>"), updated);
	}

	@Test
	void mixedUpdatingSequenceAndTypeswitchAreReported() throws Exception {
		String items = "doc('" + Queries.uri("store/items.xml") + "')/items";
		// A comma joining an insert with the number 1 mixes updating and non-updating operands,
		// and preparation rejects it.
		XQueryException e = assertThrows(XQueryException.class,
				() -> prepare("insert node <x/> into " + items + ", 1", null, "automatic-update", "yes"));
		assertEquals("SA0076", e.getMessageID());
		assertEquals("XUST0001", e.getXQueryErrorCode().getLocalPart());
		assertTrue(e.getMessage().endsWith(
				"[err:XUST0001] The operands of a comma expression must be all updating or all non-updating."), e.getMessage());
		// The failed prepare already opened a connection; it is closed here because the next
		// prepare replaces the field.
		connection.close();
		// A typeswitch with an updating case and a plain default fails with the same error code
		// under a different message ID.
		e = assertThrows(XQueryException.class,
				() -> prepare("typeswitch (1) case xs:integer return insert node <x/> into " + items
						+ " default return 2", null, "automatic-update", "yes"));
		assertEquals("SA0077", e.getMessageID());
		assertEquals("XUST0001", e.getXQueryErrorCode().getLocalPart());
		assertTrue(e.getMessage().endsWith(
				"[err:XUST0001] The branches of a typeswitch expression must be all updating or all non-updating."), e.getMessage());
	}

	@Test
	void explainGivesTheXhtmlPlan() throws Exception {
		Properties explain = new Properties();
		// Asks for the plan as XHTML; execute then returns a page that holds the plan.
		explain.put("format", "xhtml");
		prepare("for $i in 1 to 3 return <n>{$i}</n>", explain);
		String plan = execute();
		assertTrue(plan.contains("<html") && plan.contains("</html>"), plan);
	}
}

/*
 * Starts an in-memory directory with two users under ou=users, loads LDAPURIResolver by class
 * name, and reads the Source it returns for ldap: URLs as a DOM so the tests can check entries and
 * attributes. The directory is started once for all tests and shut down at the end, and every test
 * builds its href from the shared url by appending the password and, where needed, a search
 * filter. A wrong password must surface as a TransformerException caused by an
 * AuthenticationException, and other schemes must give null.
 */
package com.qualabex.xquery.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.StAXSource;
import com.qualabex.xquery.stream.XMLStreamReaderToXMLReader;
import com.qualabex.xquery.util.ClassLoader;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.OperationType;

import java.util.Map;
import java.util.TreeMap;

import javax.naming.AuthenticationException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * doc() of an ldap: URL through LDAPURIResolver set as the document resolver (documentUriResolver,
 * -r), against an in-memory directory that lets only a bound user search.
 */
class LDAPURIResolverTest {

	private static InMemoryDirectoryServer server;
	private static String url;

	@BeforeAll
	static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=reader", "secret");
		// Searches fail without a successful bind, so a URL without the right pwd cannot return
		// entries.
		config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
		// Keeps the server from adding attributes such as creation timestamps, so each entry holds
		// only the attributes added below.
		config.setGenerateOperationalAttributes(false);
		server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		server.add("dn: ou=users,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: users");
		server.add("dn: uid=ann,ou=users,dc=example,dc=com", "objectClass: top", "objectClass: person",
				"objectClass: organizationalPerson", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann Lee", "sn: Lee");
		server.add("dn: uid=bob,ou=users,dc=example,dc=com", "objectClass: top", "objectClass: person",
				"objectClass: organizationalPerson", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob Ray", "sn: Ray");
		server.startListening();
		// The port is chosen when the server starts listening, so the URL can only be built after
		// startListening; pwd and filter are left out for each test to append.
		url = "ldap://localhost:" + server.getListenPort() + "?auth=simple&principal=cn=reader&name=ou=users,dc=example,dc=com";
	}

	@AfterAll
	static void stopDirectory() {
		// true also closes open client connections, so a connection the resolver left open does
		// not stop the shutdown.
		server.shutDown(true);
	}

	/** The resolver is loaded by its class name and asked first, as DDXQCustomURIResolver does with the user's resolver. */
	private static Source resolve(String href) throws Exception {
		// A fresh instance for every call, so no state is shared between tests.
		URIResolver resolver = (URIResolver) ClassLoader.loadExternalClass("com.qualabex.xquery.ldap.LDAPURIResolver").newInstance();
		return resolver.resolve(href, null);
	}

	/** The StAXSource read as SAX events, as DDXQCustomURIResolver hands it to Saxon's doc(). */
	private static Element parse(Source source) throws Exception {
		XMLStreamReader reader = ((StAXSource) source).getXMLStreamReader();
		// The system id comes from the reader's location, so the DOM is built against the same
		// href the resolver was given.
		SAXSource sax = new SAXSource(new XMLStreamReaderToXMLReader(reader), new InputSource(reader.getLocation().getSystemId()));
		DOMResult result = new DOMResult();
		// An identity transformer copies the SAX events into the DOMResult unchanged.
		TransformerFactory.newInstance().newTransformer().transform(sax, result);
		return ((Document) result.getNode()).getDocumentElement();
	}

	/** uid to cn of each item. */
	private static Map<String, String> items(Element ldap) {
		// Sorted by uid, so toString gives a fixed order such as {ann=..., bob=...} whatever order
		// the server returns.
		Map<String, String> items = new TreeMap<String, String>();
		NodeList list = ldap.getElementsByTagName("item");
		for (int i = 0; i < list.getLength(); i++) {
			Element item = (Element) list.item(i);
			// Each item must have a uid and a cn element, otherwise item(0) is null and this
			// throws.
			items.put(item.getElementsByTagName("uid").item(0).getTextContent(), item.getElementsByTagName("cn").item(0).getTextContent());
		}
		return items;
	}

	@Test
	void givesTheEntriesTheSearchFindsAsXml() throws Exception {
		// uid=* has no parentheses while the filter further down has them; the test expects both
		// forms to match.
		String href = url + "&pwd=secret&filter=uid=*";
		Source source = resolve(href);
		// The system id and the url attribute repeat the exact href passed in, query included.
		assertEquals(href, source.getSystemId());
		Element ldap = parse(source);
		assertEquals("ldap", ldap.getTagName());
		assertEquals(href, ldap.getAttribute("url"));
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("ann", "Ann Lee");
		expected.put("bob", "Bob Ray");
		assertEquals(expected, items(ldap));
		Element bob = parse(resolve(url + "&pwd=secret&filter=(sn=Ray)"));
		assertEquals("{bob=Bob Ray}", items(bob).toString());
		assertEquals("Ray", bob.getElementsByTagName("sn").item(0).getTextContent());
	}

	@Test
	void givesEveryValueOfAnAttribute() throws Exception {
		Element bob = parse(resolve(url + "&pwd=secret&filter=(uid=bob)"));
		NodeList classes = bob.getElementsByTagName("objectClass");
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < classes.getLength(); i++) {
			values.append(classes.item(i).getTextContent()).append(' ');
		}
		// Values come in the order they were added to the entry, with a trailing space from the
		// loop.
		assertEquals("top person organizationalPerson inetOrgPerson ", values.toString());
	}

	@Test
	void reportsARefusedBind() {
		// No filter is given, so the refused bind alone must raise the error.
		TransformerException e = assertThrows(TransformerException.class, () -> resolve(url + "&pwd=wrong"));
		assertTrue(e.getCause() instanceof AuthenticationException, String.valueOf(e.getCause()));
	}

	@Test
	void leavesOtherSchemesToTheOtherResolvers() throws Exception {
		// null leaves the href to the next resolver in the chain.
		assertNull(resolve("file:/orders.xml"));
	}
}

/*
 * Checks how CollectionURIResolverImpl.Singleton turns a collection URI into the URIs of its
 * members, for a resource folder, for zip archives built in a temporary folder and for a
 * converter: prefix. The helpers are shared by the tests: members lists a collection and strips a
 * common prefix so results compare as short names, read fetches one member's text through the
 * platform's resolver, and assertMessage expects a TransformerException with an exact message. The
 * tests use sort options in the query string to get a predictable order.
 */
package com.qualabex.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.stream.XMLStreamReaderToXMLReader;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.XMLConverters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * fn:collection as the engine resolves it (DDXQCustomURIResolver.resolveCollection): the default
 * collection resolver lists the members' URIs, and the document resolver reads each member.
 */
class CollectionURIResolverImplTest {

	/** The folder of test resources collection/: a.xml, b.xml, notes.txt, orders.csv, sub/c.xml. */
	private static String folder() throws Exception {
		return CollectionURIResolverImplTest.class.getResource("collection/").toURI().toString();
	}

	/** The members of a collection, each without the given prefix; the listing is closed after, as the execution context does. */
	private static List<String> members(String href, String base, String prefix) throws Exception {
		// A null base leaves href to be taken as it stands; a base only matters for a relative
		// href such as "?select=...".
		Iterator iter = CollectionURIResolverImpl.Singleton.resolve(href, base);
		List<String> names = new ArrayList<String>();
		while (iter.hasNext()) {
			String uri = (String) iter.next();
			// Every member must carry the prefix, or the substring below would cut the wrong
			// characters; the failing URI is shown in the message.
			assertTrue(uri.startsWith(prefix), uri);
			names.add(uri.substring(prefix.length()));
		}
		// Not every listing is closable, so it is closed only when it is one.
		if (iter instanceof ClosableResource) {
			((ClosableResource) iter).close();
		}
		return names;
	}

	/** A plain member is read by the platform's resolver. */
	private static String read(String uri) throws Exception {
		// A fresh Configuration each time, so no state carries over between reads; the cast holds
		// for the file: and jar: URIs read here.
		StreamSource source = (StreamSource) Constants.PlatformFactory.newPlatform(new Configuration()).getURIResolver().resolve(uri, null);
		try (InputStream in = source.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			// Trimmed so a trailing line end in a resource file does not break the comparison.
			return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
		}
	}

	private static void assertMessage(String message, String href) {
		TransformerException e = assertThrows(TransformerException.class, () -> CollectionURIResolverImpl.Singleton.resolve(href, null));
		assertEquals(message, e.getMessage());
	}

	@Test
	void listsTheFilesOfAFolderBySelectSortAndRecurse() throws Exception {
		String folder = folder();
		// Without recurse the sub folder is neither listed nor entered, so only the four top-level
		// files appear.
		assertEquals(Arrays.asList("a.xml", "b.xml", "notes.txt", "orders.csv"), members(folder + "?sort=a", null, folder));
		// relative to the query's base URI; the glob *.xml, names in reverse order
		assertEquals(Arrays.asList("b.xml", "a.xml"), members("?select=*.xml;sort=ar", folder + "query.xq", folder));
		// With recurse=yes a member in a subfolder keeps its path relative to the collection, so
		// it is listed as "sub/c.xml".
		assertEquals(Arrays.asList("a.xml", "b.xml", "sub/c.xml"), members(folder + "?select=*.xml;recurse=yes;sort=a", null, folder));
		// xquery-regex=yes takes select as a regular expression instead of a glob
		assertEquals(Arrays.asList("notes.txt", "orders.csv"), members(folder + "?select=.*s.*;xquery-regex=yes;sort=a", null, folder));
		// Without xquery-regex the same pattern is read as a glob, and it matches none of the
		// members.
		assertEquals(Arrays.asList(), members(folder + "?select=.*s.*;sort=a", null, folder));
		assertEquals("<order id=\"3\"/>", read(folder + "sub/c.xml"));
	}

	@Test
	void listsTheEntriesOfAZip(@TempDir Path dir) throws Exception {
		File zip = dir.resolve("orders.zip").toFile();
		// Turns the file: URI of the resource folder back into a path so its files can be copied
		// into the archive.
		File folder = new File(new URI(folder()));
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "a.xml", "b.xml", "notes.txt", "orders.csv", "sub/", "sub/c.xml" }) {
				out.putNextEntry(new ZipEntry(name));
				// An entry ending in "/" is a directory entry and has no content to copy.
				if (!name.endsWith("/")) {
					out.write(Files.readAllBytes(new File(folder, name).toPath()));
				}
			}
		}
		String uri = zip.toURI().toString();
		// Members of a zip: collection come back as jar: URIs that point inside the archive after
		// "!/".
		String prefix = "jar:" + uri + "!/";
		// The "sub/" directory entry is not a member, and without recurse its file is left out as
		// well.
		assertEquals(Arrays.asList("a.xml", "b.xml", "notes.txt", "orders.csv"), members("zip:" + uri, null, prefix));
		// sort=ar orders the names descending, so "sub/c.xml" comes before "b.xml" and "a.xml".
		assertEquals(Arrays.asList("sub/c.xml", "b.xml", "a.xml"), members("zip:" + uri + "?select=*.xml;recurse=yes;sort=ar", null, prefix));
		// a folder inside the archive, after '!'
		assertEquals(Arrays.asList("sub/c.xml"), members("jar:" + uri + "!/sub", null, prefix));
		assertEquals("<order id=\"3\"/>", read(prefix + "sub/c.xml"));
		// The message gives the archive's file path, not its URI.
		assertMessage("The entry 'nope' is not found in the zip file '" + zip.getPath() + "'.", "zip:" + uri + "!/nope");
		assertMessage("The entry 'a.xml' in the zip file '" + zip.getPath() + "' is not a directory.", "zip:" + uri + "!/a.xml");
	}

	@Test
	void readsAZipEntryWithANonAsciiName(@TempDir Path dir) throws Exception {
		File zip = dir.resolve("notes.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("caf\u00e9.xml"));
			out.write("<order id=\"4\"/>".getBytes(StandardCharsets.UTF_8));
		}
		String prefix = "jar:" + zip.toURI() + "!/";
		// The entry name is taken from the listing instead of being spelled out, so the test does
		// not depend on how the resolver writes a non-ASCII name in the URI.
		List<String> names = members("zip:" + zip.toURI(), null, prefix);
		assertEquals(1, names.size());
		assertEquals("<order id=\"4\"/>", read(prefix + names.get(0)));
	}

	@Test
	void readsEachMemberOfAConverterCollectionThroughTheConverters() throws Exception {
		String folder = folder();
		String converter = "converter:csv:first=yes?";
		// Members keep the converter prefix in front of their file URI; stripping that prefix
		// leaves the plain file URI.
		assertEquals(Arrays.asList(folder + "orders.csv"), members(converter + folder + "?select=*.csv", null, converter));
		// DDXQCustomURIResolver reads a converter: URI through the converters, as a stream reader
		XMLStreamReader reader = XMLConverters.invokeGetXMLStreamReader(XMLConverters.getConverterResolver(), converter + folder + "orders.csv", null);
		Transformer identity = TransformerFactory.newInstance().newTransformer();
		identity.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter xml = new StringWriter();
		// The stream reader is wrapped as a SAX reader so an identity transform can write the
		// converted document as text.
		identity.transform(new SAXSource(new XMLStreamReaderToXMLReader(reader), new InputSource()), new StreamResult(xml));
		assertEquals("<table><row><name>ann</name><qty>3</qty></row></table>", xml.toString());
	}

	@Test
	void reportsWhatIsNoCollectionAndLeavesOtherSchemesToOtherResolvers() throws Exception {
		String folder = folder();
		assertMessage("The collection URI '" + folder + "a.xml' is not a directory.", folder + "a.xml");
		assertMessage("Unsupported collection query keyword 'depth'.", folder + "?depth=2");
		assertMessage("Unsupported collection sort option 'x'.", folder + "?sort=x");
		// A null result, with no exception, lets the engine try another resolver for the http
		// scheme.
		assertNull(CollectionURIResolverImpl.Singleton.resolve("http://localhost/orders/", null));
	}
}

/*
 * Runs the converters' command-line class in a child JVM that uses this test's class path, then
 * checks the exit status and what the child printed, with stdout and stderr merged. A test sets
 * jvmOptions and stdin first, then calls run, which fills output with the child's text. Files are
 * made under the per-test temporary directory.
 */
package com.ellefen.xmlconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The converters command line, run as its own process. */
class CmdLineTest {

	@TempDir
	Path dir;

	/**
	 * Holds what the last run printed, decoded as UTF-8; each run replaces it.
	 */
	private String output;

	/**
	 * Holds JVM options for the child, such as a system property. run puts them right after the
	 * java executable, ahead of -cp and the class name, so that java reads them as its own
	 * options.
	 */
	private final List<String> jvmOptions = new ArrayList<String>();

	/**
	 * When set, names the file the child gets as its standard input; an input of "-" on the
	 * command line reads it.
	 */
	private Path stdin;

	private int run(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), CmdLine.class.getName()));
		command.addAll(1, jvmOptions);
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (stdin != null) {
			builder.redirectInput(stdin.toFile());
		}
		Process process = builder.start();
		// The output is read to end of stream before waitFor is called. A child that prints more
		// than the pipe holds therefore never waits for a reader.
		byte[] out = readAll(process);
		int status = process.waitFor();
		output = new String(out, StandardCharsets.UTF_8);
		return status;
	}

	private static byte[] readAll(Process process) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at end of stream. It returns 0 only for an empty buffer, which this
		// 8192-byte buffer is not.
		while ((n = process.getInputStream().read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	@Test
	void versionAndUsage() throws Exception {
		assertEquals(0, run("/version"));
		assertTrue(output.matches("(?s).*XML Converters \\d+\\.\\d+.*"), output);
		// An unknown option exits with status 1 and prints the usage text.
		assertEquals(1, run("/nosuchoption"));
		assertTrue(output.contains("Usage:"), output);
	}

	@Test
	void analyzeWithoutToEndsInUsageAndLeavesNoTemporaryFile() throws Exception {
		Path tmp = Files.createDirectory(dir.resolve("tmp"));
		Path xml = Files.write(dir.resolve("f.xml"), "<table/>".getBytes(StandardCharsets.UTF_8));
		// The child gets its own empty temporary directory. Any file the converter leaves behind
		// after the failing run shows up in the count below.
		jvmOptions.add("-Djava.io.tmpdir=" + tmp);
		assertEquals(1, run("/from", "/analyze", "/converter", "csv", "/in", xml.toString()), output);
		assertTrue(output.contains("The /analyze option may only be used with the /to option"), output);
		assertEquals(0, tmp.toFile().list().length);
	}

	@Test
	void analyzeAndTimesReadTheStandardInputForEveryPass() throws Exception {
		stdin = Files.write(dir.resolve("f.csv"), "id\r\n7\r\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, run("/to", "/analyze", "/converter", "csv", "/in", "-"), output);
		assertTrue(output.contains("<field>7</field>"), output);
		assertEquals(0, run("/to", "/times", "2", "/converter", "csv", "/in", "-"), output);
		// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
		// the number of matches. Two matches for /times 2 show that the standard input was read on
		// each pass.
		assertEquals(2, output.split("<field>7</field>", -1).length - 1, output);
	}

	@Test
	void licensedConverterEndsInTheNoLicenceMessage() throws Exception {
		Path json = Files.write(dir.resolve("f.json"), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
		// The exit status is not checked here; only the message counts.
		run("/to", "/converter", "JSON", "/in", json.toString());
		assertTrue(output.contains("There is no license"), output);
	}

	@Test
	void ediIsSniffedAndEndsInTheDialectsNoLicenceMessage() throws Exception {
		String edi = new File("src/test/resources/edi").getAbsolutePath() + File.separator;
		run("/to", "/converter", "EDI", "/in", edi + "x12-850.edi");
		assertTrue(output.contains("There is no license for X12"), output);
		run("/to", "/converter", "EDI", "/in", edi + "edifact-orders.edi");
		assertTrue(output.contains("There is no license for EDIFACT"), output);
		// Here the dialect is named in the converter string instead of being sniffed from a file,
		// and the licence message is the same.
		run("/schema", "/converter", "EDI:dialect=X12:version=004010:message=850");
		assertTrue(output.contains("There is no license for X12"), output);
	}

	@Test
	void csvToXmlAndBack() throws Exception {
		String csv = "id,name\r\n1,\"Smith, J\"\r\n2,Lee\r\n";
		Path in = Files.write(dir.resolve("f.csv"), csv.getBytes(StandardCharsets.UTF_8));
		Path xml = dir.resolve("f.xml");
		Path back = dir.resolve("back.csv");
		assertEquals(0, run("/to", "/converter", "csv:first=yes", "/in", in.toString(), "/out", xml.toString()), output);
		assertTrue(new String(Files.readAllBytes(xml), StandardCharsets.UTF_8).contains("<id>2</id>"));
		assertEquals(0, run("/from", "/converter", "csv:first=yes", "/in", xml.toString(), "/out", back.toString()), output);
		// The CSV must come back byte for byte, including the CRLF line ends and the quotes around
		// the value that holds a comma.
		assertEquals(csv, new String(Files.readAllBytes(back), StandardCharsets.UTF_8));
		// Without first=yes, the header line is not used for element names, so each value is
		// written as a field element.
		assertEquals(0, run("/to", "/converter", "CSV", "/in", in.toString()), output);
		assertTrue(output.contains("<field>Smith, J</field>"), output);
	}
}

package com.qualabex.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XQuery command line, run as its own process. */
class QueryCommandLineTest {

	@TempDir
	Path dir;

	private String output;

	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Query.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		int status = process.waitFor();
		output = new String(out.toByteArray(), StandardCharsets.UTF_8);
		return status;
	}

	@Test
	void usageAndBadOption() throws Exception {
		assertEquals(0, run("-?"));
		assertTrue(output.contains("Usage:"), output);
		assertEquals(2, run("-nosuchoption"));
		assertTrue(output.contains("Unknown option -nosuchoption") && output.contains("Usage:"), output);
	}

	@Test
	void queryEndsInTheLicenceMessage() throws Exception {
		Path query = Files.write(dir.resolve("q.xq"), "for $i in 1 to 3 return <n>{$i}</n>".getBytes(StandardCharsets.UTF_8));
		assertEquals(2, run(query.toString()));
		assertTrue(output.contains("EX0072"), output);
	}
}

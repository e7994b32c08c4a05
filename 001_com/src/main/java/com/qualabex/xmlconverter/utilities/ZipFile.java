package com.qualabex.xmlconverter.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Gives random access to one entry of a zip (jar) file, as PdsFile reads it: open the file, seek
 * to an entry by name, then take the entry's RandomAccess.
 */
public class ZipFile {

	//////////
	// Fields
	//////////

	private File m_file;
	private java.util.zip.ZipFile m_zip;
	private ZipEntry m_entry;

	/////////
	// Ctors
	/////////

	public ZipFile(File file) throws IOException {
		m_file = file;
		m_zip = new java.util.zip.ZipFile(file);
	}

	/*
	 * Operations
	 */

	/**
	 * Selects the entry with exactly this name.
	 * @throws IOException if the file holds no such entry; its message says so.
	 */
	public void seekToExistingEntry(String name) throws IOException {
		ZipEntry entry = m_zip.getEntry(name);
		if (entry == null || entry.isDirectory())
			throw new IOException("Unable to find " + name + " in \"" + m_file.getPath() + "\"");
		m_entry = entry;
	}

	/**
	 * Returns random access to the selected entry. The entry is read into memory, and the zip file
	 * is closed, so closing the returned RandomAccess is all that is left to do.
	 */
	public PdsFile.RandomAccess getRamac() throws IOException {
		InputStream in = m_zip.getInputStream(m_entry);
		try {
			return new PdsFile.BufferedRandomAccess(in);
		} finally {
			in.close();
			close();
		}
	}

	/**
	 * Closes the zip file, ignoring any error.
	 */
	public void close() {
		FileHelpers.closeQuietly(m_zip);
	}

} // end class ZipFile

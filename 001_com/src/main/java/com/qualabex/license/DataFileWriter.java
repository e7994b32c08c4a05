/*
 * Stores the shared LicenseManager.properties into the file at LicenseManager.dataFilePath as a
 * privileged action, ignoring write errors and returning that same object.
 */
package com.qualabex.license;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;

/**
 * A writer to write the properties into the data file.
 */
final class DataFileWriter implements PrivilegedExceptionAction {
	@Override
	public final Object run() {
		OutputStream fo = null;
		try {
			fo = new FileOutputStream(LicenseManager.dataFilePath);
			// With a null comment, store writes only its timestamp line before the entries.
			LicenseManager.properties.store(fo, null);
		} catch (IOException e) {
		} finally {
			try {
				if (fo != null) {
					fo.close();
				}
			}catch (Exception e){
			}
		}

		return LicenseManager.properties;
	}
}

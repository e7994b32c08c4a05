/*
 * Loads the key/value pairs in the file at LicenseManager.dataFilePath as a privileged action;
 * read errors are swallowed, so an empty or partly filled Properties comes back.
 */
package com.qualabex.license;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

/**
 * A reader to read the properties from the data file.
 */
final class DataFileReader implements PrivilegedExceptionAction {
	@Override
	public final Object run() {
		Properties properties = new Properties();
		InputStream fi = null;
		try
		{
			// LicenseManager.dataFilePath must already be set, which getDataFilePath does.
			fi = new FileInputStream(LicenseManager.dataFilePath);
			properties.load(fi);
		} catch (IOException e){
		}
		finally
		{
			try {
				if (fi != null) {
					fi.close();
				}
			} catch (Exception e) {
			}
		}
		return properties;
	}
}

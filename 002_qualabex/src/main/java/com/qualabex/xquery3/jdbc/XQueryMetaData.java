/*
 * Holds one process-wide debug flag, read once at class load from logging.properties in
 * XQueryDriver's package; getDebug reports it.
 */
package com.qualabex.xquery3.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public  class XQueryMetaData {
    private static boolean _debug;

    static {
        _debug = false;

        Properties Logging = new Properties();
        InputStream inStream = XQueryDriver.class.getResourceAsStream("logging.properties");

        try {
            Logging.load(inStream);
            // Only a default value of exactly false turns debugging off; a missing file or missing
            // default key throws here, and the catch turns debugging on.
            _debug = !Logging.get("default").equals("false");
        } catch (Exception ex) {
            _debug = true;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean getDebug() {
        return _debug;
    }
}

// Small stand-in for a class of the schema-aware part of the XQuery library, which no registry
// serves; it holds only the members that the project's files use.
package com.qualabex.xquery.saxonica.validate;

import java.io.BufferedReader;

/**
 * The license verifier. No license for schema-aware processing can be installed or supplied,
 * so it refuses every time and the configuration runs in non-schema-aware mode.
 */

public class JavaVerifier extends PlatformVerifier {

    public void loadLicense() {
        throw new RuntimeException("No license for schema-aware processing is installed");
    }

    public void supplyLicenseKey(BufferedReader reader) {
        throw new RuntimeException("No license key for schema-aware processing is accepted");
    }

}

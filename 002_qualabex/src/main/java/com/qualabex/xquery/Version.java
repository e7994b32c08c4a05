package com.qualabex.xquery;

import com.qualabex.xquery.util.ClassLoader;
import com.qualabex.xquery.util.XQueryException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version information of the XQuery engine: name, version, build and build date. It is read once
 * from the resource com/qualabex/xquery/version.properties (keys name, version, build, date), which
 * the build fills in. If the resource is missing or incomplete, or its version does not start with
 * major.minor numbers, getInstance and getFullProductName throw U0006.
 */
public class Version
{
    private static final String RESOURCE = "com/qualabex/xquery/version.properties";

    /**
     *  Loaded by the first successful getInstance and shared afterwards.
     */
    private static Version instance = null;

    private final String name;
    private final String version;
    private final String majorVersion;
    private final String minorVersion;
    private final String build;
    private final String buildDate;

    private Version(String name, String version, String majorVersion, String minorVersion,
                    String build, String buildDate)
    {
        this.name = name;
        this.version = version;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.build = build;
        this.buildDate = buildDate;
    }

    /**
     *  Returns the version information, loading it on the first call. A failed load is retried on
     *  the next call.
     */
    public static synchronized Version getInstance() throws XQueryException
    {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /**
     *  Returns the name, a space, the version, a dot and the build, for example "name 1.0.12".
     */
    public static String getFullProductName() throws XQueryException
    {
        Version v = getInstance();
        return v.getName() + " " + v.getVersion() + "." + v.getBuild();
    }

    private static Version load() throws XQueryException
    {
        Properties properties = new Properties();
        InputStream in = ClassLoader.getResourceAsStream(Version.class, RESOURCE);
        if (in == null) {
            throw new XQueryException(XQXMLMessage.ERROR_LOADING_VERSION, XQXMLMessage.Messages);
        }
        try {
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new XQueryException(XQXMLMessage.ERROR_LOADING_VERSION, XQXMLMessage.Messages, e);
        }
        String name = properties.getProperty("name");
        String version = properties.getProperty("version");
        String build = properties.getProperty("build");
        String buildDate = properties.getProperty("date");
        if (name == null || version == null || build == null || buildDate == null) {
            throw new XQueryException(XQXMLMessage.ERROR_LOADING_VERSION, XQXMLMessage.Messages);
        }
        // The major and minor versions are the leading digits of the first two dot-separated
        // parts: "6.2.0" gives 6 and 2, "1.0-SNAPSHOT" gives 1 and 0.
        int dot = version.indexOf('.');
        String majorVersion = leadingDigits(dot < 0 ? version : version.substring(0, dot));
        String minorVersion = dot < 0 ? "" : leadingDigits(version.substring(dot + 1));
        if (majorVersion.length() == 0 || minorVersion.length() == 0) {
            throw new XQueryException(XQXMLMessage.ERROR_LOADING_VERSION, XQXMLMessage.Messages);
        }
        return new Version(name, version, majorVersion, minorVersion, build, buildDate);
    }

    private static String leadingDigits(String s)
    {
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return s.substring(0, end);
    }

    public String getName()
    {
        return name;
    }

    /**
     *  Returns the whole version text, as given in the resource.
     */
    public String getVersion()
    {
        return version;
    }

    public String getMajorVersion()
    {
        return majorVersion;
    }

    public String getMinorVersion()
    {
        return minorVersion;
    }

    /**
     *  The load checked that the major version is a number, so this cannot fail.
     */
    public int getMajorVersionAsNumber()
    {
        return Integer.parseInt(majorVersion);
    }

    public int getMinorVersionAsNumber()
    {
        return Integer.parseInt(minorVersion);
    }

    public String getBuild()
    {
        return build;
    }

    public String getBuildDate()
    {
        return buildDate;
    }
}

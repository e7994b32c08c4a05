/*
 * Holds an EDIFACT version as six strings: syntax version and release, header version and its
 * code-list version, and body version and its code-list version. It converts between the forms
 * that messages carry, such as «D96A», «4.1» or «S3», and the internal forms. Five-digit internal
 * codes put the syntax in the first character and the release in the third, so «40100» means
 * syntax 4, release 1. setExternalVersion is the main entry point: it picks the syntax through
 * service-message rules or a short list, then fills the header and body values through extToInt,
 * extToHeaderVersion and getSystemFromSyntaxAndVersion. The static tables do3To4,
 * getSubReleaseFromVersion and getSystemFromSyntaxAndVersion map directory releases such as «11A»
 * or «D11A» to those five-digit codes.
 */
package com.qualabex.xmlconverter.adapter.edi.edifact;

import com.qualabex.xmlconverter.adapter.edi.VersionBase;
import com.qualabex.xmlconverter.utilities.Is;
import com.qualabex.xmlconverter.utilities.Numbers;
import com.qualabex.xmlconverter.utilities.Str;
import com.qualabex.xmlconverter.utilities.StrBuilder;

/**
 * Representation of a Edifact version consisting of syntax, header and body version strings
 */
public class EdifactVersion extends VersionBase {
    /** Syntax */
    protected String /* syntax version */ m_syntaxVersion;
    /**
     * Single-character release taken from the third character of a dotted or five-digit form, e.g.
     * «1» from «4.1» or «40100».
     */
    protected String /* release version */ m_syntaxRelease;
    /** Header version */
    protected String /* Internal version */ m_headerVersion;
    /**
     * Either a three-character directory such as «96A» (syntax 1–3) or a five-digit code such as
     * «40110» (syntax 4), as produced by getSystemFromSyntaxAndVersion; it can be null when that
     * table has no entry.
     */
    protected String /* Code list version */ m_headerCodelists;
    /**
     * Set only through hasIntHeadCodeListVersion(boolean); setExternalVersion does not touch it,
     * and it is not part of the version key or of equals.
     */
    protected boolean m_headerCodelistsExplicit;
    /** Body version */
    protected String /* Internal version */ m_bodyVersion;
    /**
     * Either the directory version itself, e.g. «D96A», or a five-digit code such as «40221» when
     * the version is a bare syntax level.
     */
    protected String /* Code list version */ m_bodyCodelists;
    /**
     * Code-list directory used for syntax level 3.0, returned by getSystemFromSyntaxAndVersion for
     * «30000».
     */
    public static final String NEWEST3 = "22A";
    /**
     * The three NEWEST4x codes are the latest five-digit code lists within syntax 4 releases 0, 1
     * and 2; setExternalVersion and getSystemFromSyntaxAndVersion select them from the first three
     * digits of a syntax-level code.
     */
    public static final String NEWEST40 = "40007";
    public static final String NEWEST41 = "40110";
    public static final String NEWEST42 = "40221";
    public static final String NEWEST4HDRSEGS = "40200";
    /**
     * Version assumed by setExternalVersion when no external version is given.
     */
    public static final String NEWEST = "D22A";

    /**
     * Appends all six fields in a fixed order, each prefixed by '*'; e.g. after
     * setExternalVersion("D96A", "ORDERS") the key is «*3*0*30000*96A*D96A*D96A».
     */
    @Override
    public void getVersionKey(StrBuilder buf) {
        buf.append('*').append(m_syntaxVersion);
        buf.append('*').append(m_syntaxRelease);
        buf.append('*').append(m_headerVersion);
        buf.append('*').append(m_headerCodelists);
        buf.append('*').append(m_bodyVersion);
        buf.append('*').append(m_bodyCodelists);
    }

    /**
     * Two EdifactVersions are the same if all fields are the same
     */
    @Override
    public boolean equals(Object o) {
        // Compares through the getters rather than the fields, so a subclass that overrides
        // getters is compared on what it reports; the explicit-code-list flag is not compared.
        if (!(o instanceof EdifactVersion)) {
            return false;
        }
        EdifactVersion other = (EdifactVersion) o;
        return Str.eq(getSyntaxVersion(), other.getSyntaxVersion())
                && Str.eq(getSyntaxRelease(), other.getSyntaxRelease())
                && Str.eq(getIntHeadVersion(), other.getIntHeadVersion()) 
                && Str.eq(getIntHeadCodeListVersion(), other.getIntHeadCodeListVersion())
                && Str.eq(getIntBodyVersion(), other.getIntBodyVersion())
                && Str.eq(getIntBodyCodeListVersion(), other.getIntBodyCodeListVersion());
    }

    /**
     * Only syntax «4» counts; «3» or an unset (null) syntax gives false.
     */
    @Override
    public boolean supportsInteractive() {
        return "4".equals(m_syntaxVersion);
    }

    @Override
    public void reset() {
        m_syntaxVersion = null;
        m_syntaxRelease = null;
        m_headerVersion = null;
        m_headerCodelists = null;
        m_bodyVersion = null;
        m_bodyCodelists = null;
    }

    /**
     * Sets the Syntax version component eg. «3», «4», .. Should NOT really be set directly.
     */
    public void setSyntaxVersion(final String v) {
        // setExternalVersion overwrites this, except for non-service versions outside its short
        // list, where a non-empty value set here is kept.
        m_syntaxVersion = v;
    }

    @Override
    public String getSyntaxVersion() {
        return m_syntaxVersion;
    }

    /**
     * Sets the Syntax release component eg. «0», «1», .. Should NOT really be set directly.
     */
    public void setSyntaxRelease(final String v) {
        m_syntaxRelease = v;
    }

    @Override
    public String getSyntaxRelease() {
        return m_syntaxRelease;
    }

    public void setIntHeadVersion(final String v) {
        m_headerVersion = v;
    }
    @Override
    public String getIntHeadVersion() {
        return m_headerVersion;
    }

    public void setIntHeadCodeListVersion(String v) {
        m_headerCodelists = v;
    }
    @Override
    public String getIntHeadCodeListVersion() {
        return m_headerCodelists;
    }

    /**
     * Overload pair used as setter and getter for the explicit flag, separate from the code-list
     * value itself.
     */
    public void hasIntHeadCodeListVersion(boolean has) {
        this.m_headerCodelistsExplicit = has;
    }
    public boolean hasIntHeadCodeListVersion() {
        return m_headerCodelistsExplicit;
    }

    public void setIntBodyVersion(final String v) {
        m_bodyVersion = v;
    }
    @Override
    public String getIntBodyVersion() {
        return m_bodyVersion;
    }

    public void setIntBodyCodeListVersion(final String vl) {
        m_bodyCodelists = vl;
    }
    @Override
    public String getIntBodyCodeListVersion() {
        return m_bodyCodelists;
    }

    /**
     * Set all the version variables
     */
    @Override
    public void setExternalVersion(String extVersion, final String message) {
        // Service messages carry the syntax version itself: 3.0, 4.0, 4.1 or 4.2 (default)
        if ("CONTRL".equals(message) || "AUTACK".equals(message) || "KEYMAN".equals(message)) {
            // CONTRL, AUTACK and KEYMAN versions name the syntax directly. «S3», «D3» or «3.0»
            // give syntax 3.0 now, and extVersion is rewritten to «3.0» so it later becomes
            // «30000».
            if (Str.lookup("S3,D3,3.0", extVersion, ',') >= 0) { /* Handle 3.0 */
                setSyntaxVersion("3");
                setSyntaxRelease("0");
                extVersion = "3.0";
            } else {
                // «40»/«4.0» become «4.0» and «41»/«4.1» become «4.1». Any other value not found
                // by the lookups, e.g. «42», falls to «4.2».
                if (Str.lookup("40,4.0", extVersion, ',') >= 0) { /* Handle 4.0 */
                    extVersion = "4.0";
                } else if (Str.lookup("41,4.1", extVersion, ',') >= 0) { /*Handle 4.1 */
                    extVersion = "4.1";
                } else {            /* 4.2 assumed as the default */
                    extVersion = "4.2";
                }
                // Characters 0 and 2 of the dotted form give syntax and release: «4.1» gives «4»
                // and «1».
                setSyntaxVersion(extVersion.substring(0, 1));
                setSyntaxRelease(extVersion.substring(2, 3));
            }
        } else {
            /*
             * Handle short versions for versions with same syntax level
             */
            if (extVersion != null
                    && "881,901,902,911,912,921,932,S93A,D94A,D94B,D95B,D96A,D96B,D97A".indexOf(extVersion) > -1) {
                // The check is an indexOf on the comma string, so a value found inside it, e.g.
                // «D96A», fixes syntax 3.0 here. Other versions keep whatever syntax the instance
                // already holds until the empty-syntax check further down.
                setSyntaxVersion("3");
                setSyntaxRelease("0");
            }
        }
        
        /*
         * Now handle actual version
         */
        String raw;
        if (extVersion == null) {
            // With no version, «D22A» is used and goes through the four-character branch below.
            raw = EdifactVersion.NEWEST;    // Default is newest available
        } else {
            // extToInt rewrites only the four dotted syntax forms; directory versions such as
            // «D11A» come back unchanged.
            raw = extToInt(extVersion);     // Convert from external version to internal version
        }
        /*
         * Map dotted syntax versions to their 5-digit internal form
         */
        if (raw.equals("3.0")) {
            raw = "30000";
        } else if (raw.equals("4.0")) {
            raw = "40000";
        } else if (raw.equals("4.1")) {
            raw = "40100";
        } else if (raw.equals("4.2")) {
            raw = "40200";
        }
        // Syntax-level branch. Worked example for CONTRL «41»: extVersion «4.1» gives raw «40100»,
        // so syntax is «4» and release «1», header «40100», header code list NEWEST41 «40110» and
        // body code list «40110». The body version is not assigned here and keeps any earlier
        // value.
        if (raw.length() == 5) {
            setSyntaxVersion(raw.substring(0, 1));
            setSyntaxRelease(raw.substring(2, 3));
        
            // Both header and body uses the same code list version
            setIntHeadVersion(raw);
            // charAt(0) is safe here because the syntax was just assigned from raw. For «30000»
            // this yields NEWEST3, «22A».
            setIntHeadCodeListVersion(getSystemFromSyntaxAndVersion(getSyntaxVersion().charAt(0), raw));
            // The first three digits pick the release. Anything not starting with «400» or «401»,
            // including «30000», gets NEWEST42.
            if (raw.startsWith("400")) {
                setIntBodyCodeListVersion(EdifactVersion.NEWEST40);
            } else if  (raw.startsWith("401")) {
                setIntBodyCodeListVersion(EdifactVersion.NEWEST41);
            } else {
                setIntBodyCodeListVersion(EdifactVersion.NEWEST42);
            }
        } else {
            // Directory-version branch. For «D11A» the header is «40100». If no syntax was set, it
            // becomes «4» with release «1»; body version and body code list are both «D11A`, and
            // the header code list is getSystemFromSyntaxAndVersion('4', "D11A"), which is
            // «40110».
            setIntHeadVersion(extToHeaderVersion(extVersion));
            // Only an empty syntax is filled in, so one fixed by the short list above (e.g. 3.0
            // for «D96A») or left from earlier is kept; reset clears it.
            if (Is.isEmpty(getSyntaxVersion())) {
                setSyntaxVersion(getIntHeadVersion().substring(0, 1));
                setSyntaxRelease(getIntHeadVersion().substring(2, 3));
            }
            setIntBodyVersion(raw);
            setIntBodyCodeListVersion(raw);
            // With syntax 3 and «D96A» this gives «96A». The result is null when the table has no
            // entry for the syntax and version pair.
            setIntHeadCodeListVersion(getSystemFromSyntaxAndVersion(getSyntaxVersion().charAt(0), raw));
        }
    }

    /**
     * Combine a version and release into a single internal version string
     */
    public String combineVerRel(String version, String release) {
        // The fixed cases cover the old two-digit releases: ("1", "89") gives «891» and ("2",
        // "90") gives «902». A release already given as «891»…«932» is returned as is, whatever
        // the version.
        if ("88".equals(release)) {
            return "881";
        } else if ("89".equals(release) && "1".equals(version)) {
            return "891";
        } else if ("891".equals(release)) {
            return "891";
        } else if ("89".equals(release) && "2".equals(version)) {
            return "892";
        } else if ("892".equals(release)) {
            return "892";
        } else if ("90".equals(release) && "1".equals(version)) {
            return "901";
        } else if ("901".equals(release)) {
            return "901";
        } else if ("90".equals((release)) && "2".equals(version)) {
            return "902";
        } else if ("902".equals(release)) {
            return "902";
        } else if ("911".equals(release)) {
            return "911";
        } else if ("912".equals(release)) {
            return "912";
        } else if ("921".equals(release)) {
            return "921";
        } else if ("932".equals(release)) {
            return "932";
        } else {
            // Null parts become empty so the checks below cannot fail on them: ("D", null) ends as
            // «D».
            if (release == null) {
                release = "";
            }
            if (version == null) {
                version = "";
            }
            // A single-character version of 1, 2 or 3 gives «30000» whatever the release.
            if (version.length() == 1 && "123".indexOf(version) >= 0) {
                return "30000";
            } else if (version.equals("4")) {
                // A multi-character release is reduced to its sub-release digit. («4», «11A»)
                // gives 1, so «40100»; («4», «22A») gives «40200»; («4», «02») is all digits, so
                // it gives 2 and then «40200».
                if (release.length() > 1) {
                    release = "" + EdifactVersion.getSubReleaseFromVersion(release);
                }
                if (release.equals("2")) {
                    return "40200";
                } else if (release.equals("1")) {
                    return "40100";
                } else {
                    // Any release other than «2» or «1», including an empty one, selects release
                    // 0.
                    return "40000";
                }
            } else {
                // just return combined
                return version + release;
            }
        }
    }

    /**
     * Split VerRel into 2 strings: version and release
     *
     * @param vr VerRel to be split
     * @return String[2] array with version and release
     */
    public String[] splitVerRel(String vr) {
        // Splits an internal version into the version and release pair that combineVerRel accepts.
        if ("881".equals(vr)) {
            return new String[] { "88", "1" };
        } else if ("891".equals(vr)) {
            return new String[] { "89", "1" };
        } else if ("892".equals(vr)) {
            return new String[] { "89", "2" };
        } else if ("901".equals(vr)) {
            return new String[] { "90", "1" };
        } else if ("902".equals(vr)) {
            return new String[] { "90", "2" };
        } else if ("911".equals(vr)) {
            // For 911–932 the release slot holds the whole three-character code, which
            // combineVerRel returns unchanged.
            return new String[] { "1", "911" };
        } else if ("912".equals(vr)) {
            return new String[] { "2", "912" };
        } else if ("921".equals(vr)) {
            return new String[] { "1", "921" };
        } else if ("932".equals(vr)) {
            return new String[] { "2", "932" };
        } else if ("30000".equals(vr)) {
            // The syntax-4 pairs map back through combineVerRel: {«4», «11A»} gives sub-release 1
            // and so «40100»; {«4», «02A»} gives «40000».
            return new String[] { "D", "3" };
        } else if ("40000".equals(vr)) {
            return new String[] { "4", "02A" };
        } else if ("40100".equals(vr)) {
            return new String[] { "4", "11A" };
        } else if ("40200".equals(vr)) {
            return new String[] { "4", "22A" };
        } else {
            // just split into first character and the rest
            return new String[] { vr.substring(0, 1), vr.substring(1) };
        }
    }

    /**
     * Convert internal version to external version eg. «30000» to «3.0», «40200» to «4.2» ..
     * 
     * 
     * @param version Internal version to be converted
     * @return External version converted from Internal version
     */
    @Override
    public String intToExt(String version) {
        // Null passes through. «D3» gives «3.0»; any two-character code is dotted, e.g. «41» gives
        // «4.1». A five-digit code keeps only syntax and release, e.g. «40221» gives «4.2».
        // Anything else, such as «D96A», is returned unchanged.
        if (version == null) {
            return null;
        }
        if ("D3".equals(version)) {
            return "3.0";
        } else if (version.length() == 2) {
            return version.charAt(0) + "." + version.charAt(1);
        } else if (version.length() == 5) {
            if (version.startsWith("30")) {
                return "3.0";
            } else if (version.startsWith("400")) {
                return "4.0";
            } else if (version.startsWith("401")) {
                return "4.1";
            } else if (version.startsWith("402")) {
                return "4.2";
            }
        }
        return version;
    }

    /**
     * Convert external version to internal version eg. «3.0» to «30000» or «4.2» to «40200»; an unknown version
     * is returned unchanged
     * 
     * @param version EXternal version to be converted
     * @return Converted internal version
     */
    @Override
    public String extToInt(String version) {
        // Inverse of the five-digit cases of intToExt for the four dotted syntax forms; null
        // passes through.
        if (version == null) {
            return null;
        }
        if (version.equals("3.0")) {
            return "30000";
        } else if (version.equals("4.0")) {
            return "40000";
        } else if (version.equals("4.1")) {
            return "40100";
        } else if (version.equals("4.2")) {
            return "40200";
        }
        // Unknown. Just return it unchanged
        return version;
    }

    /**
     * Converts a 3-char subrelease to a 5-char subrelease
     * 
     * 
     * @param x Sybrelease to be converted
     * @return Converted subrelease
     */
    public static String do3To4(String x) {
        // x must be non-null because equals is called on it. Several releases share one code:
        // «03B» through «05B» all give «40102», and «07A» and «07B» both give «40105».
        if (x.equals("99A")) {
            return "40000";
        } else if (x.equals("99B")) {
            return "40001";
        } else if (x.equals("00A")) {
            return "40002";
        } else if (x.equals("00B")) {
            return "40003";
        } else if (x.equals("01A")) {
            return "40004";
        } else if (x.equals("01B")) {
            return "40005";
        } else if (x.equals("01C")) {
            return "40006";
        } else if (x.equals("02A")) {
            return "40007";
        } else if (x.equals("02B")) {
            return "40100";
        } else if (x.equals("03A")) {
            return "40101";
        } else if (x.equals("03B")) {
            return "40102";
        } else if (x.equals("04A")) {
            return "40102";
        } else if (x.equals("04B")) {
            return "40102";
        } else if (x.equals("05A")) {
            return "40102";
        } else if (x.equals("05B")) {
            return "40102";
        } else if (x.equals("06A")) {
            return "40103";
        } else if (x.equals("06B")) {
            return "40104";
        } else if (x.equals("07A")) {
            return "40105";
        } else if (x.equals("07B")) {
            return "40105";
        } else if (x.equals("08A")) {
            return "40106";
        } else if (x.equals("08B")) {
            return "40106";
        } else if (x.equals("09A")) {
            return "40107";
        } else if (x.equals("09B")) {
            return "40107";
        } else if (x.equals("10A")) {
            return "40108";
        } else if (x.equals("10B")) {
            return "40109";
        } else if (x.equals("11A")) {
            return "40110";
        } else if (x.equals("11B")) {
            return "40200";
        } else if (x.equals("12A")) {
            return "40201";
        } else if (x.equals("12B")) {
            return "40202";
        } else if (x.equals("13A")) {
            return "40203";
        } else if (x.equals("13B")) {
            return "40204";
        } else if (x.equals("14A")) {
            return "40205";
        } else if (x.equals("14B")) {
            return "40206";
        } else if (x.equals("15A")) {
            return "40207";
        } else if (x.equals("15B")) {
            return "40208";
        } else if (x.equals("16A")) {
            return "40209";
        } else if (x.equals("16B")) {
            return "40210";
        } else if (x.equals("17A")) {
            return "40211";
        } else if (x.equals("17B")) {
            return "40212";
        } else if (x.equals("18A")) {
            return "40213";
        } else if (x.equals("18B")) {
            return "40214";
        } else if (x.equals("19A")) {
            return "40215";
        } else if (x.equals("19B")) {
            return "40216";
        } else if (x.equals("20A")) {
            return "40217";
        } else if (x.equals("20B")) {
            return "40218";
        } else if (x.equals("21A")) {
            return "40219";
        } else if (x.equals("21B")) {
            return "40220";
        } else if (x.equals("22A")) {
            return "40221";
        } else {
            // Assumption
            if (Numbers.toInteger(x) >= 90) {
                return "40000";
            } else {
                return "40221";
            }
        }
    }

    /**
     * Returns subrelease of a 5 digit internal version. Returns an interger 0-2 identifying the subrelease eg «95A» ->
     * 0, «11A» -> 1, «22A» -> 2
     */
    static public int getSubReleaseFromVersion(String version) {
        // A five-digit code from «40000» to «40299» yields its third digit: «40221» gives '2' −
        // '0' = 2.
        if (version.matches("40[012][0-9][0-9]")) { // 40000,40110,402**
            return ((int) version.charAt(2)) - ((int) '0');
        } else if (Str.in("99A|99B|00A|00B|01A|01B|01C|02A", version, '|')) {
            return 0;
        } else if (Str.in("02B|03A|03B|04A|04B|05A|05B|06A|06B|07A|07B|08A|08B|09A|09B|10A|10B|11A", version, '|')) {
            return 1;
        } else if (version.equals("11B") || version.matches("1[2-9][A-C]") || version.matches("[2-8][0-9][A-C]")) {
            return 2;
        } else if (Is.isDigits(version)) {
            // A digits-only value is used as its own number, e.g. «2» gives 2.
            return Numbers.toInteger(version);
        } else {
            return 0;
        }
    }

    /**
     * Get EDIFACT/EDIFICA code list system from syntax version and release
     */
    static public String /* System */ getSystemFromSyntaxAndVersion(char syntax /* '1' - '4' */,
            final String /* 3 char version and subrelease */ version) {
        // Syntax 1–3 maps to a three-character code-list directory. Each check runs only if the
        // earlier ones failed, so «D93A» is caught by the first test.
        if (syntax == '1' || syntax == '2' || syntax == '3') {
            // Any three-character version, «S93A» or «D93A» gives «93A».
            if (version.length() == 3 || version.equals("S93A") || version.equals("D93A")) {
                // Version and subrelease or plain «D» version
                return "93A";
            } else if (version.equals("D95A")) {
                return "94B";
            } else if (version.equals("D97B") || version.equals("D98A") || version.equals("D98B")) {
                return "99A";
            } else if (version.length() == 4 && version.charAt(0) == 'D') {
                // Other four-character «D» versions drop the «D»: «D96A» gives «96A».
                return version.substring(1);
            } else if (version.equals("30000")) {
                // 3.0 uses the newest syntax 3 code lists
                return NEWEST3;
            } else {
                return null;
            }
        } else if (syntax == '4') {
            // All «D90A»–«D98B» share the first syntax-4 code list.
            if (version.matches("D9[0-8][AB]")) {
                return "40000";
            } else if (version.equals("D99A")) {
                return "40000";
            } else if (version.equals("D99B")) {
                return "40001";
            } else if (version.equals("D00A")) {
                return "40002";
            } else if (version.equals("D00B")) {
                return "40003";
            } else if (version.equals("D01A")) {
                return "40004";
            } else if (version.equals("D01B")) {
                return "40005";
            } else if (version.equals("D01C")) {
                return "40006";
            } else if (version.equals("D02A")) {
                return "40007";
            } else if (version.equals("D02B")) {
                return "40100";
            } else if (version.equals("D03A")) {
                return "40101";
            } else if (version.equals("D03B")) {
                return "40102";
            } else if (version.equals("D04A")) {
                return "40103";
            } else if (version.equals("D04B")) {
                return "40103";
            } else if (version.equals("D05A")) {
                return "40103";
            } else if (version.equals("D05B")) {
                return "40103";
            } else if (version.equals("D06A")) {
                return "40103";
            } else if (version.equals("D06B")) {
                return "40104";
            } else if (version.equals("D07A")) {
                return "40105";
            } else if (version.equals("D07B")) {
                return "40105";
            } else if (version.equals("D08A")) {
                return "40106";
            } else if (version.equals("D08B")) {
                return "40106";
            } else if (version.equals("D09A")) {
                return "40107";
            } else if (version.equals("D09B")) {
                return "40107";
            } else if (version.equals("D10A")) {
                return "40108";
            } else if (version.equals("D10B")) {
                return "40109";
            } else if (version.equals("D11A")) {
                return "40110";
            } else if (version.equals("D11B")) {
                return "40200";
            } else if (version.equals("D12A")) {
                return "40201";
            } else if (version.equals("D12B")) {
                return "40202";
            } else if (version.equals("D13A")) {
                return "40203";
            } else if (version.equals("D13B")) {
                return "40204";
            } else if (version.equals("D14A")) {
                return "40205";
            } else if (version.equals("D14B")) {
                return "40206";
            } else if (version.equals("D15A")) {
                return "40207";
            } else if (version.equals("D15B")) {
                return "40208";
            } else if (version.equals("D16A")) {
                return "40209";
            } else if (version.equals("D16B")) {
                return "40210";
            } else if (version.equals("D17A")) {
                return "40211";
            } else if (version.equals("D17B")) {
                return "40212";
            } else if (version.equals("D18A")) {
                return "40213";
            } else if (version.equals("D18B")) {
                return "40214";
            } else if (version.equals("D19A")) {
                return "40215";
            } else if (version.equals("D19B")) {
                return "40216";
            } else if (version.equals("D20A")) {
                return "40217";
            } else if (version.equals("D20B")) {
                return "40218";
            } else if (version.equals("D21A")) {
                return "40219";
            } else if (version.equals("D21B")) {
                return "40220";
            } else if (version.equals("D22A")) {
                return "40221";
            } else if (version.equals("40000")) {
                return EdifactVersion.NEWEST40;
            } else if (version.equals("40100")) {
                return EdifactVersion.NEWEST41;
            } else if (version.equals("40200")) {
                return EdifactVersion.NEWEST42;
            } else {
                return null;
            }
        } else {
            // Any syntax character outside '1'–'4' has no code list system.
            return null;
        }
    }

    /**
     * Return the version with which a separate header is sent.
     */
    public static String extToHeaderVersion(final String ver) {
        // Null and values shorter than three characters, e.g. «41», default to the syntax 3 header
        // «30000».
        if (ver == null || ver.length() < 3) {
            return "30000";
        } else if ("4.0,D99A,D99B,D00A,D00B,D01A,D01B,D01C,D02A".indexOf(ver) != -1 || ver.matches("400[0-9][0-9]")) {
            return "40000";
        } else if ("3.0,30000,881,891,892,901,902,911,912,921,932,S93A".indexOf(ver) != -1 || ver.charAt(1) == '9'
                || ver.matches("30[0-9][0-9][0-9]")) {
            return "30000";
        } else if (ver.matches("D(02B|0[3-9][AB]|10[AB]|11A)") || ver.matches("4\\.1|401[0-9][0-9]")) {
            return "40100";
        } else {
            // Everything else, e.g. «D22A», «4.2» or «40221», uses the release 2 header.
            return "40200";
        }
    }

}

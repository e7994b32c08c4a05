package com.qualabex.license;

import com.qualabex.xmlconverter.ConverterFactory;
import com.qualabex.xmlconverter.LicenseCallback;
import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.exception.ConverterLicenseException;
import com.qualabex.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * A manager of licenses.
 */
public final class LicenseManager {

	// A possible state of a feature, meaning that the feature is allowed.
	static final int STATE_OK = 1;

	// A possible state of a feature, meaning that the feature has expired.
	static final int STATE_EXPIRED = 2;

	// A possible state of a feature, meaning that the feature is CPU limited.
	static final int STATE_CPU = 3;

	// A possible state of a feature, meaning that the license file entry of the feature is invalid.
	static final int STATE_INVALID_FILE = 4;

	// A possible state of a feature, meaning that the feature key does not match.
	private static final int STATE_LIC_ERROR = 5;

	// A possible state of a feature, meaning that a registered key has an invalid IpeKey.
	private static final int STATE_INVALID_IPEKEY = 6;

	// A possible state of a feature, meaning that the feature still has to be authorized by the callback.
	private static final int STATE_UNAUTHORIZED = 7;

	// A possible state of a feature, meaning that the callback refused the feature.
	private static final int STATE_REFUSED = 8;

	// A possible state of a feature, meaning that the feature is locked.
	static final int STATE_LOCKED = 9;

	// A list of states for all features.
	private static int[] states = new int[11];

	// A list of CPU counts for all features.
	private static int[] cpuCounts = new int[11];

	// A list of feature keys for all features.
	private static String[] featureKeys = new String[11];
	private static boolean initialized;
	private static LicenseCallback callback;
	static String dataFilePath = null;
	static Properties properties = null;

	static {
		// Unused table.
		String[] values = {"fbfoakbeaeebbcaebobkbnblacfieofaedfcepebbhbhalaoaa",
				"aiacaoejfgdjdbckemffeaenbcagbiagafafanadahbbejeobm",
				"ajbcepfnfdgleobfabacabapbpamfeagbjalbiaiaaahfaedag",
				"albnaeegebaaaabhbbacbgajaefaeadnbdbnbobkaebhbcemdk",
				"blbcbibcanbdaieaenaeakajabbdbncfanbnbbejeofhfmfife",
				"epfnfefpejfledeeaebkaibiabanbbafaoadfpepbfaaamaned",
				"eeafajbkbnbdacbbafamaifpepahbdbfblaeegebapabbbbhah",
				"bgbjamfaeacmfedgeadkbadabcalfkdmedcoaiadaeclblchda",
				"dpdifmfaelanfifefgekggefemebenfoabaibbbmagbcabaeci",
				"amahbhboambmbfaeanadfpckdeceebchaoacbpbbagbiaabobc",
				"enahblaaboamajbfanaoacejbibnapaaacbcaifoecanblbkan",
				"apbhaeajcnbbahapbhafbbbjalacapemhdeiebeeebfabjagbl",
				"aibaapbfenbeaibdabbaahapfjedfpehamfkbeehembbbpanaj",
				"bebbanffedcncoeoejbbbaafbbafaoadfpepcebmananbdbebd",
				"afbkbbfecjabafbfaeanadedfnehgcfnelanafakbbbkbpaafc", "gl"};
	}

	private static String getKeyMessage(final int feature) {
		return Translate.format("Manager.KEY" + feature);
	}

	/**
	 * Given a set of license keys, verify whether the specified product is allowed or not.
	 *
	 * @param feature the specific product that needs to verify licensing
	 * @throws ConverterLicenseException The ConverterLicenseException that is thrown when the license is invalid
	 */
	public static synchronized void checkFeature(final int feature) throws ConverterLicenseException {
		// Feature 101 skips all checks; any other value must be 0 to 10, since it indexes the
		// 11-slot state arrays directly.
		if (feature == 101) {
			/* Feature 101 needs no license check. */
			return;
		}

		/* Initialize.*/
		loadLicenseFile();

		// The callback is asked only once per feature; its answer replaces the state so later
		// checks reuse it.
		if (states[feature] == STATE_UNAUTHORIZED) {
			if (callback.isAuthorized(feature)) {
				states[feature] = LicenseManager.STATE_OK;
			} else {
				states[feature] = LicenseManager.STATE_REFUSED;
			}
		}

		/* Validate based on the feature states. */
		switch (states[feature]) {
			case STATE_OK:
				break;
			case STATE_INVALID_FILE:
				throw new ConverterLicenseException(Translate.format("Manager.InvalidFile"));
			case STATE_INVALID_IPEKEY:
				throw new ConverterLicenseException(Translate.format("Manager.InvalidIpekey"));
			case STATE_LIC_ERROR:
				throw new ConverterLicenseException(Translate.format("Manager.InvalidPswd", getKeyMessage(feature)));
			case STATE_EXPIRED:
				throw new ConverterLicenseException(Translate.format("Manager.expired", getKeyMessage(feature)));
			case STATE_LOCKED:
				throw new ConverterLicenseException(Translate.format("Manager.locked", getKeyMessage(feature)));
			case STATE_CPU: {
				// A callback that returns true accepts the CPU overrun outright, with no grace
				// period.
				if (callback != null && callback.cpuViolation(feature, cpuCounts[feature], Runtime.getRuntime().availableProcessors())) {
					break;
				}

				// 0 is an entry that did not decode and -1 is a missing entry; only a decoded
				// positive count gets the grace period.
				if (cpuCounts[feature] == 0) {
					throw new ConverterLicenseException(Translate.format("Manager.CpuInvalid"));
				} else if (cpuCounts[feature] == -1) {
					throw new ConverterLicenseException(Translate.format("Manager.CpuMissing", getKeyMessage(feature)));
				} else {
					// This sets dataFilePath, which DataFileReader and DataFileWriter read
					// directly.
					getDataFilePath();
					/* Read the stored warning state. */
					properties = readStateProperties();

					String saveFirstRun = properties.getProperty("xmlconverter.wdbgn");
					String saveLastWarn = properties.getProperty("xmlconverter.dlw");
					String tempDuration = properties.getProperty("xmlconverter.wdur");
					Date date = new Date();
					// The default grace period is 15 days, which is 1,296,000,000 ms.
					long enddate = (tempDuration != null ? Long.parseLong(tempDuration) : 15L * 24L * 60L * 60L * 1000L);

					// The start time is set before showCpuWarning so that its save writes both
					// values together.
					if (saveFirstRun == null || saveLastWarn == null) {
						/* Use the system current date. */
						properties.setProperty("xmlconverter.wdbgn", String.valueOf(date.getTime()));

						/* Show CPU warning. */
						showCpuWarning(feature, date, new Date(date.getTime() + enddate));
						break;
					}

					/*
					 * The end of the grace period.
					 */
					Date firstRun = new Date(Long.parseLong(saveFirstRun) + enddate);

					/* The grace period for the CPU violation is over. */
					if (date.after(firstRun)) {
						throw new ConverterLicenseException(Translate.format("Manager.CpuError", cpuCounts[feature] + "", Runtime.getRuntime().availableProcessors() + ""));
					}

					// In the last 5 days the warning repeats at most hourly; before that it
					// repeats at most daily.
					if (date.after(new Date(firstRun.getTime() - 5L * 24L * 60L * 60L * 1000L)) && date.after(new Date(Long.parseLong(saveLastWarn) + 60L * 60L * 1000L))) {
						/* Show CPU warning. */
						showCpuWarning(feature, date, firstRun);
					} else if (date.after(new Date(Long.parseLong(saveLastWarn) + 24L * 60L * 60L * 1000L))) {
						showCpuWarning(feature, date, firstRun);
					}
				}
				break;
			}
			default:
				throw new ConverterLicenseException(Translate.format("Manager.nolicense", getKeyMessage(feature)));
		}
	}

	/**
	 * Use the 'checkFeature' method to verify whether the given product is valid.
	 *
	 * @param feature Requested product code to be verified.
	 * @return 'true' if the license is allowed; otherwise 'false'.
	 */
	public static synchronized boolean isAllowed(final int feature) {
		// ConverterLicenseException must stay caught first; as a subtype it would otherwise reach
		// the general handler and be rethrown instead of giving false.
		try {
			checkFeature(feature);
			return true;
		} catch (ConverterLicenseException e) {
			return false;
		} catch (ConverterException e) {
			throw ConverterException.wrapAsRuntimeException(e);
		}
	}

	/**
	 * With a callback, the feature waits for checkFeature to ask that callback; without one, it is
	 * allowed at once.
	 */
	private static void markFeature(final int feature) {
		if (callback == null) {
			states[feature] = STATE_OK;
		} else {
			states[feature] = STATE_UNAUTHORIZED;
		}
	}

	/**
	 * Register a license with the XML Converters.
	 *
	 * @param oem      String representation of the OEM key.
	 * @param featur   Feature keys for all XML Converter modules.
	 * @param callback Callback used to authorize features, or null.
	 * @return true, if every feature key was accepted for the OEM key.
	 */
	public static synchronized boolean registerKeys(final String oem, final String[] featur, final LicenseCallback callback) {
		boolean foundMaster = true;

		// States are cleared even for a null OEM key, so every feature then fails as unlicensed.
		// loadLicenseFile runs only once, so it does not refill them.
		Arrays.fill(states, 0);

		if (oem == null) {
			return false;
		}

		LicenseManager.callback = callback;

		// With no feature keys, the OEM key is checked as a master key against every feature.
		if (featur == null || featur.length == 0) {
			return checkMasterKey(oem);
		}

		loadLicenseFile();

		/* Validate the license.*/
		for (int i = 0; i < featur.length; i++) {
			String key = featur[i];
			LicenseEntry licenseKey = new LicenseEntry();
			licenseKey.blocked = false;
			// Keys must be decimal integers; anything else throws NumberFormatException.
			int licenseNumber = Integer.parseInt(key);

			Runtime r = Runtime.getRuntime();
			int cpuCount = r.availableProcessors();

			// Bit fields: bits 15-19 version, bit 11 multicore, bits 23-25 core code, bits 0-5
			// product. For example, 25329666 gives version 5, core code 3 (4 cores) and product 2
			// (feature 0).
			int version = (licenseNumber >> 15) & 31;
			if (version != 5) {
				licenseKey.blocked = true;
			}

			int multicore = (licenseNumber >> 11) & 1;
			int coreCount = (licenseNumber >> 23) & 7;
			// Core code 0 stands for 2048, which counts as unlimited below; codes 1 and 2 are used
			// as is.
			if (coreCount == 0) {
				coreCount = 2048;
			} else if (coreCount == 3) {
				coreCount = 4;
			} else if (coreCount == 4) {
				coreCount = 8;
			} else if (coreCount == 5) {
				coreCount = 16;
			} else if (coreCount == 6) {
				coreCount = 32;
			} else if (coreCount == 7) {
				coreCount = 64;
			}

			// Any multicore key on more than 4 CPUs blocks registration.
			if (multicore == 1) {
				if (cpuCount > 4) {
					licenseKey.multiCore = true;
					licenseKey.blocked = true;
				} else {
					licenseKey.cpuCount = 4;
				}
			} else if (coreCount < cpuCount && coreCount != 2048) {
				licenseKey.cpuLimited = true;
			}

			licenseKey.cpuCount = coreCount;
			int product = licenseNumber & 63;

			switch (product) {
				case 1:
					licenseKey.featureIndex = 100;
					break;
				case 2:
					licenseKey.featureIndex = 0;
					break;
				case 3:
					licenseKey.featureIndex = 1;
					break;
				case 4:
					licenseKey.featureIndex = 2;
					break;
				case 5:
					licenseKey.featureIndex = 3;
					break;
				case 6:
					licenseKey.featureIndex = 4;
					break;
				case 7:
					licenseKey.featureIndex = 6;
					break;
				case 8:
					licenseKey.featureIndex = 7;
					break;
				case 9:
					licenseKey.featureIndex = 8;
					break;
				case 10:
					licenseKey.featureIndex = 9;
					break;
				case 11:
					licenseKey.featureIndex = 10;
					break;
			}

			// Check the ipekey.
			if (licenseKey.blocked) {
				Arrays.fill(states, LicenseManager.STATE_INVALID_IPEKEY);
				return false;
			} else if (licenseKey.featureIndex == 100) {
				// The key applies to every feature.
				for (int feature = 0; feature < 11; feature++) {
					if (featureKeys[feature] != null) {
						if (!oem.equals(featureKeys[feature])) {
							states[feature] = LicenseManager.STATE_LIC_ERROR;
							// Any mismatching key makes the whole call return false, though
							// matching features stay registered.
							foundMaster = false;
						} else if (licenseKey.cpuLimited || licenseKey.multiCore) {
							states[feature] = LicenseManager.STATE_CPU;
							cpuCounts[feature] = licenseKey.cpuCount;
						} else {
							markFeature(feature);
						}
					}
				}
			} else if (!oem.equals(featureKeys[licenseKey.featureIndex])) {
				states[licenseKey.featureIndex] = LicenseManager.STATE_LIC_ERROR;
				foundMaster = false;
			} else if (licenseKey.cpuLimited || licenseKey.multiCore) {
				states[licenseKey.featureIndex] = LicenseManager.STATE_CPU;
				cpuCounts[licenseKey.featureIndex] = licenseKey.cpuCount;
			} else {
				markFeature(licenseKey.featureIndex);
			}
		}

		return foundMaster;
	}

	/**
	 * Verify that the master key is valid.
	 * 
	 * @param masterKey Master key used to verify.
	 * 
	 * @return true if 'masterKey' is valid; otherwise return false.
	 */
	public static synchronized boolean checkMasterKey(final String masterKey) {
		boolean foundEntry = false;

		// Every feature ends up either registered or STATE_LIC_ERROR; features with no stored key
		// count as mismatches.
		Arrays.fill(states, 0);

		// Check if the master key is null.
		if (masterKey == null) {
			return foundEntry;
		}

		// Initialize.
		loadLicenseFile();

		for (int feature = 0; feature < 11; feature++) {
			if (masterKey.equals(featureKeys[feature])) {
				markFeature(feature);
				foundEntry = true;
			} else {
				states[feature] = LicenseManager.STATE_LIC_ERROR;
			}
		}

		return foundEntry;
	}

	/**
	 * Obtain the path of the data file that keeps the CPU warning state.
	 *
	 * @return the path of the data file.
	 */
	public static synchronized String getDataFilePath() {
		if (dataFilePath == null) {
			URL configUrl = ConverterFactory.class.getResource("/com/qualabex/xmlconverter/license.properties");
			// A '!' means the resource is inside a jar, whose path looks like
			// "file:/C:/dir/XMLConverters.jar!/...". Dropping "file:/" keeps the Windows drive
			// letter, and dropping "file:" keeps the leading slash elsewhere.
			if (configUrl.getPath().indexOf("!") != -1) {
				if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
					dataFilePath = configUrl.getPath().substring(6, configUrl.getPath().lastIndexOf("XMLConverters.jar!")) + "xmlconverter.dat";
				} else {
					dataFilePath = configUrl.getPath().substring(5, configUrl.getPath().lastIndexOf("XMLConverters.jar!")) + "xmlconverter.dat";
				}
			} else {
				if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
					// Outside a jar only the leading slash before a Windows drive letter is
					// dropped; the data file sits beside license.properties.
					dataFilePath = configUrl.getPath().substring(1, configUrl.getPath().lastIndexOf("/") + 1) + "xmlconverter.dat";
				} else {
					dataFilePath = configUrl.getPath().substring(0, configUrl.getPath().lastIndexOf("/") + 1) + "xmlconverter.dat";
				}
			}
		}

		return dataFilePath;
	}

	/**
	 * Show the CPU warning message.
	 *
	 * @param feature     the product code.
	 * @param currentDate the date when perform the check.
	 * @param firstDate   the end of the grace period.
	 */
	private static void showCpuWarning(final int feature, final Date currentDate, final Date firstDate) {
		properties.setProperty("xmlconverter.dlw", String.valueOf(new Date().getTime()));
		saveStateProperties();

		// Integer division truncates, so 36 hours left shows as 1 day.
		long leftDays = (firstDate.getTime() - currentDate.getTime()) / 1000L / 60L / 60L / 24L;
		String message = Translate.format("Manager.CpuWarning", cpuCounts[feature] + "", Runtime.getRuntime().availableProcessors() + "", String.valueOf(leftDays));
		System.out.println(message);
		System.err.println(message);

	}

	/**
	 * Obtain the properties that were used when performing license check.
	 *
	 * @return the properties.
	 */
	private static Properties readStateProperties() {
		Object reuslt = null;

		try {
			reuslt = AccessController.doPrivileged(new DataFileReader());
		} catch (PrivilegedActionException e) {
			reuslt = null;
		}

		return (Properties) reuslt;
	}

	/**
	 * Save local properties used for CPU checking.
	 */
	private static void saveStateProperties() {
		try {
			/* Write the 'properties' and keep the returned ones. */
			Object result = AccessController.doPrivileged(new DataFileWriter());
			properties = (Properties) result;
		} catch (PrivilegedActionException e) {
		}
	}

	/**
	 * Load the license file.
	 */
	private static synchronized void loadLicenseFile() {

		// The file is read only once per class load, so later registrations work on the states it
		// left.
		if (initialized) {
			return;
		}

		initialized = true;
		// Feature 9 starts allowed unless a file entry for it says otherwise.
		markFeature(9);

		Properties props = loadProperties("license.properties");
		Properties licProps = null;
		int javaCpuCount = 0;

		// Validate the locally stored licensing information.
		for (Object name : props.entrySet()) {
			// Keys are one letter followed by a feature index: 'e' is expiry millis, 'f' is
			// enabled with a CPU entry, and 'p' is a feature key. Properties iterate in no fixed
			// order, so when one feature has several entries, the final state depends on that
			// order.
			Map.Entry<String, String> prop = (Map.Entry<String, String>) name;
			String key = prop.getKey();
			String value = prop.getValue();
			int feature;

			try {
				feature = Integer.parseInt(key.substring(1));
			} catch (NumberFormatException e) {
				continue;
			}

			if (feature < 0 || feature >= 11) {
				continue;
			}

			switch (key.charAt(0)) {
				case 'e':
					try {
						Date expDate = new Date(Long.parseLong(value));
						Date now = new Date();

						if (now.after(expDate)) /* Expired. */ {
							states[feature] = STATE_EXPIRED;
						} else {
							markFeature(feature);
						}
					} catch (Exception e) {
						states[feature] = STATE_INVALID_FILE;
					}
					break;
				case 'f':

					if (!value.equalsIgnoreCase("enabled")) {
						states[feature] = STATE_INVALID_FILE;
						break;
					}

					// xmlconverter.lic and the CPU count are fetched only on the first 'f' entry.
					if (licProps == null) {
						javaCpuCount = Runtime.getRuntime().availableProcessors();
						licProps = loadProperties("xmlconverter.lic");
					}

					long cpu;
					try {
						// A missing CPU entry reads as -1.
						cpu = Long.parseLong(licProps.getProperty("c" + key.substring(1), "-1"));
					} catch (Exception e) {
						// An unreadable CPU entry makes the license file invalid.
						states[feature] = STATE_INVALID_FILE;
						break;
					}

					// A CPU value of -1 means that the CPU entry is missing; a value that does not decode means an invalid entry.
					if (cpu == -1) {
						cpuCounts[feature] = -1;
					} else if ((cpu % 2708154135240077L) % 270815413524L == 0) {
						cpuCounts[feature] = (int) ((cpu % 2708154135240077L) / 270815413524L);
					} else {
						cpuCounts[feature] = 0;
					}

					// Counts of -1 and 0 are always below the real CPU count, so those entries
					// land in STATE_CPU.
					if (javaCpuCount > cpuCounts[feature]) {
						states[feature] = STATE_CPU;
						break;
					}

					markFeature(feature);
					break;
				case 'p':
					featureKeys[feature] = value;
					// A stored key locks its feature until registerKeys or checkMasterKey matches
					// it.
					states[feature] = LicenseManager.STATE_LOCKED;
					break;
			}
		}
	}

	/**
	 * Read the properties information from the licensing file.
	 *
	 * @param paramName the license file name.
	 * @return the retrieved properties information from the licensing file.
	 */
	private static Properties loadProperties(final String paramName) {
		Properties result = new Properties();
		// The resource is resolved relative to ConverterFactory's package. A missing resource or
		// read error yields empty properties.
		InputStream license = ConverterFactory.class.getResourceAsStream(paramName);

		try {
			if (license != null) {
				result.load(license);
			}
		} catch (IOException ignored) {
		} finally {
			try {
				if (license != null) {
					license.close();
				}
			} catch (IOException ignored) {
			}
		}

		return result;
	}
}

/*
 * Static facade that passes license work straight to LicenseManager: checking a master key,
 * registering keys with a callback, checking a feature by exception or by boolean, and reporting
 * the data file path. Used as a LicenseCallback instance, it answers false to both isAuthorized
 * and cpuViolation for every feature.
 */
package com.qualabex.xmlconverter;

import com.qualabex.license.LicenseManager;
import com.qualabex.xmlconverter.exception.ConverterLicenseException;

public class Manager implements LicenseCallback
{
    public static boolean setStatus(String masterKey)
    {
        return LicenseManager.checkMasterKey(masterKey);
    }

    public static boolean setStatus(String masterKey, String[] keyVector, LicenseCallback callback)
    {
        return LicenseManager.registerKeys(masterKey, keyVector, callback);
    }

    /**
     * Throws ConverterLicenseException through LicenseManager.checkFeature when the feature is not
     * allowed; checkStatusQuiet is the boolean form.
     */
    public static void checkStatus(int feature)
            throws ConverterLicenseException
    {
        LicenseManager.checkFeature(feature);
    }

    public static boolean checkStatusQuiet(int feature)
    {
        if (!LicenseManager.isAllowed(feature))
            return false;

        return true;
    }

    public static String getDatFileLocation()
    {
        return LicenseManager.getDataFilePath();
    }

    public boolean isAuthorized(int feature)
    {
        return false;
    }

    public boolean cpuViolation(int feature, int detected, int max)
    {
        return false;
    }
}

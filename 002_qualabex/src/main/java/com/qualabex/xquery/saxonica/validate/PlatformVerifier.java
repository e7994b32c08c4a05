package com.qualabex.xquery.saxonica.validate;

import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.value.DateValue;

import java.io.BufferedReader;
import java.io.Serializable;
import java.util.Properties;

/**
* This class contains methods needed to validate the Saxon-SA software
 */

public abstract class PlatformVerifier implements Serializable {

    /**
     * Milliseconds in one day, 86,400,000, which fits in an int.
     */
    private static final int MS_A_DAY = 1000*60*60*24;

    protected Properties features;

    /**
    * Load the license
     */

    public abstract void loadLicense();

    /**
    * Supply the license key
    * @param reader BufferedReader used to read the key
     */

    public abstract void supplyLicenseKey(BufferedReader reader);

    /**
    * Get the number of days left on the license, or -1 if there is no
    * expiry date property, or 0 if the expiry date is blank or contains "never"
     */

    protected int daysLeft() {
        // Everything below reads features directly, so loadLicense must leave it non-null.
        if (features == null) {
            loadLicense();
        }



        String expiration = features.getProperty("Expiration");
        if (expiration == null) {
            return -1;
        } else if (expiration.trim().length()==0 || expiration.indexOf("never")!=-1) {
            return 0;
        }

        try {
            DateValue expiryDate = new DateValue(expiration);
            long expiryTimeMillis = expiryDate.getCalendar().getTime().getTime();

            // Integer division truncates toward zero. 2.5 days left gives 1 + 2 = 3, 0.5 days past
            // expiry gives 1 + 0 = 1, and 1.5 days past gives 0.
            long time = expiryTimeMillis - System.currentTimeMillis();
            return 1 + (int)(time / MS_A_DAY);

        } catch (XPathException err) {
            // An unparseable date surfaces as an unchecked exception, so callers never see
            // XPathException.
            throw new RuntimeException("Invalid expiry date found in license");
        }
    }



    /**
    * Get a feature of the license.
    * @param name the name of the required feature, for example "Expiration"
    * @return the value of the required feature, or null if the feature is not known
     */

    public String getFeature(String name) {
        if (features == null) {
            loadLicense();
        }
        return features.getProperty(name);
    }

    public void displayLicenseMessage() {
        if (features == null) {
            loadLicense();
        }

        int left = daysLeft();
        // A result of 0 (never expires, or expired) or -1 (no expiry property) prints nothing.
        if (left == 1) {
            System.err.println("****** Saxon-SA evaluation license expires tomorrow! ******");
        } else if (left > 0) {
            System.err.println("Saxon-SA evaluation license expires in "+daysLeft()+" days");
        }

    }

}

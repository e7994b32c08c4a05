package com.qualabex.xquery.extractor;

import com.qualabex.xquery.util.XQueryException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Extractor licensing class.  Reads the license resources, prints warnings to the user,
 *  and restricts queries if the license does not allow them.
 */

public class ExtractorLicense {


    // license status values
    private static final int NOLICENSE = 0;
    private static final int VALID = 1;
    private static final int EXPIREDDEMO = 2;
    private static final int CPUVIOLATION = 3;
    private static final int UNKNOWN = -1;

    // database types
    private static final int XML = 0;
    private static final int CJDBC_DB2 = 1;
    private static final int CJDBC_Oracle = 2;
    private static final int CJDBC_SQLServer = 3;
    private static final int CJDBC_Sybase = 4;
    private static final int CJDBC_MySQL = 5;
    private static final int CJDBC_Informix = 6;
    private static final int CJDBC_PostgreSQL = 7;
    private static final int CJDBC_JDBCSocket = 8;
    private static final int CJDBC_LAST = 8;

	// the type of connection being made
	private int connectionType;
    
    // current license status
    private int currLicStatus;
    
    // password license value
    private String pwdLicVal;
    
    // resource for license
    private static final String licResName = "com.qualabex.xquery.license";
    private ResourceBundle licResource;
    
    // cpu resource name & info
    private static final String cpuResName = "com.qualabex.xquery.ddxq.lic";
    private Properties cpuProperties;
	private int detectedCPUs = 0;
	private long licensedCPUs = 0;
    
    // .dat file stuff
    private String datFileLocation = null;
    private Properties datFileProperties = null;
    
    // important durations
    private final static long oneDay = 1000L * 60L * 60L * 24L;
    private final static long oneHour = 1000L * 60L * 60L;
    
	// multiplier for encrypting & decrypting number of licensed CPUs
	private final static long multiplier   = 270815413524L;
	private final static long largePrime  = 2708154135240077L;
	  
    // important property names for the .dat file
	private final static String whineDateBeginPropertyName = "ddxq.wdbgn";
	private final static String dateOfLastWhinePropertyName = "ddxq.dlw";
	private final static String whineDurationPropertyName = "ddxq.wdur";

    /**
     * Constructor for connection-based license events.
     * @param con The connection being used for the query.
    */
    ExtractorLicense(Connection con) throws XQueryException {
        try {
            // initialize fields
            connectionType = UNKNOWN;
            currLicStatus = NOLICENSE;
            pwdLicVal = null;
            licResource = null;
            
            // get connection type
            getConnectionType(con);
            
            // load resources
            loadLicenseResources();
        
        } catch (SQLException e) {
			// this should never happen
			assert (false);
            throw new XQueryException("EX0044", ExtractorMessage.Messages);
        }
    }
    
    /**
     * Constructor for instance of this class - no connection.
    */
    public ExtractorLicense() throws XQueryException {
        // initialize fields
        connectionType = UNKNOWN;
        currLicStatus = NOLICENSE;
        pwdLicVal = null;
        licResource = null;        
        
        // get any valid license, if present
        assert (connectionType == UNKNOWN);
        loadAnyLicenseResources();
    }
    
    /**
     * Determines whether or not the current license allows the connection being used.
    */
    public void validateLicense() throws XQueryException {
    
        // a set password license is valid
        if (currLicStatus == VALID) {
            return;
        }
        
        // an expired demo license throws exception
        // a tripped CPU license gets a warning, or an exception once the grace period is over
        if (currLicStatus == EXPIREDDEMO) {
        	throw new XQueryException("EX0073", ExtractorMessage.Messages);
        }
        if (currLicStatus == CPUVIOLATION) {
        	whine();
			return;
        }

        // if password license is not already set, it is now not valid
        if (pwdLicVal != null) {
            throw new XQueryException("EX0074", ExtractorMessage.Messages);
        }
        
        // otherwise, no license known
        throw new XQueryException("EX0072", ExtractorMessage.Messages);
    }
    
    /**
     * Sends out our whine messages, every hour during the last five days!
     */
	private void whine() throws XQueryException {
		
		// if there are 0 licensed CPUs, we should bark immediately!
		if (licensedCPUs == 0) {
			String[] errParams = {
					String.valueOf(licensedCPUs),
					String.valueOf(detectedCPUs)
				};
			throw new XQueryException("EX0075", ExtractorMessage.Messages, errParams);
		}
		
		// figure out where our miracle properties are, should only do this once per instance
		if (datFileLocation == null) {
			URL location = this.getClass().getResource("/com/qualabex/xquery/license.properties");
			
			if (location.getPath().indexOf("!") != -1) { // if we're in a jar
	        	if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) { //if windows
	        		datFileLocation = location.getPath().substring(6,location.getPath().lastIndexOf("ddxq.jar!")) + "ddxq.dat";
	        	} else { //every other OS
	        		datFileLocation = location.getPath().substring(5,location.getPath().lastIndexOf("ddxq.jar!")) + "ddxq.dat";
	        	}
	        } else { //not in jar
	        	if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) { //if windows
	        		datFileLocation = location.getPath().substring(1,location.getPath().lastIndexOf("/")+1) + "ddxq.dat";
	        	} else { //everybody else
	        		datFileLocation = location.getPath().substring(0,location.getPath().lastIndexOf("/")+1) + "ddxq.dat";
	        	}
	        }
		}
		
		// get properties
		datFileProperties = getDatProperties();
		String whineDateBeginString = datFileProperties.getProperty(whineDateBeginPropertyName);
		String dateOfLastWhineString = datFileProperties.getProperty(dateOfLastWhinePropertyName);
		String whineDurationString = datFileProperties.getProperty(whineDurationPropertyName);
			
		// need to set the current date
		Date currentDate = new Date();
		long whineDuration;
		
		// if they supply a duration, use it
		if (whineDurationString != null) {
			whineDuration = Long.parseLong(whineDurationString);
		} else {
			whineDuration = 15L * oneDay;
		}
		
		// start the countdown on first exceeding
		if (whineDateBeginString == null || dateOfLastWhineString == null) {
			datFileProperties.setProperty(whineDateBeginPropertyName, String.valueOf(currentDate.getTime()));
			reallyWhine(currentDate, new Date(currentDate.getTime() + whineDuration));
			return;
		}
		
		Date endWhineDate = new Date(Long.parseLong(whineDateBeginString) + whineDuration);
		
		// if there are no licensed CPUs, or time has expired, throw nasty message
		if (currentDate.after(endWhineDate) || licensedCPUs == 0) {
			String[] errParams = {
					String.valueOf(licensedCPUs),
					String.valueOf(detectedCPUs)
				};
			throw new XQueryException("EX0075", ExtractorMessage.Messages, errParams);
		}
		
		// in the last 5 days, a message every hour
		Date hourlyWhineDate = new Date(endWhineDate.getTime() - (5L * oneDay));
		if (currentDate.after(hourlyWhineDate) && (currentDate.after(new Date(Long.parseLong(dateOfLastWhineString) + oneHour)))) {
			reallyWhine(currentDate, endWhineDate);
		} else if (currentDate.after(new Date(Long.parseLong(dateOfLastWhineString) + oneDay))) { //otherwise they still get every day
			reallyWhine(currentDate, endWhineDate);
		}
	}
	
	// Complains about improper CPU licensing!
	private void reallyWhine(Date currentDate, Date endWhineDate) {
		
		// first, record this whine
		datFileProperties.setProperty(dateOfLastWhinePropertyName, String.valueOf(new Date().getTime()));
		storeDatProperties();			
		
		// construct and print out message
		long daysLeftMillis = endWhineDate.getTime() - currentDate.getTime();
		String daysLeft = String.valueOf(daysLeftMillis / 1000L / 60L / 60L / 24L);
		String[] warningParams = {
				String.valueOf(licensedCPUs),
				String.valueOf(detectedCPUs),
				daysLeft
			};
		String warning = ExtractorMessage.Messages.getMessage("EX0076", warningParams);
		
		System.out.println(warning);
		System.err.println(warning);
	}
	
	// returns the current properties of the ddxq.dat file.
	private Properties getDatProperties() {
		Properties p = null;
		try {
			p = (Properties) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws SQLException {
					Properties p = new Properties();
					try {
						p.load(new FileInputStream(datFileLocation));
					} catch (java.io.IOException e) { // doesn't exist, or can't read, just use empty
					}
					return p;
				}
			});
		} catch (PrivilegedActionException e){
		};
		return p;
	}
	
	// updates the current properties of the ddxq.dat file
	private void storeDatProperties() {
		try {
			datFileProperties = (Properties) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws SQLException {
					try {
						datFileProperties.store(new FileOutputStream(datFileLocation), null);
					} catch (java.io.IOException e) {} // if we can't write the file, the whine is just not recorded
					return datFileProperties;
				}
			});
		} catch (PrivilegedActionException e){};
	}
	
    /**
     * Flip the switch to valid if the provided password is a match.
     * @param licPwd The key provided to use Extractor
     * @return True if there is a match, false otherwise.
    */    
    public boolean setPassword(String licPwd) {
        
        // already valid is fine
        if (currLicStatus == VALID) {
            return true;
        }
        
        // password set - check for match
        if ((pwdLicVal != null) && (licPwd != null) &&
            (pwdLicVal.compareTo(licPwd) == 0))
        {
            currLicStatus = VALID;
            return true;
        }
        
        // is it the master password?
        if (licPwd.hashCode() == -1688967605) {
            currLicStatus = VALID;
        	return true;
        }
        	
        
        // must not be valid
        return false;
    }
    
    /**
     * Get a value that represents the type of database being used.
     * @param con The connection being used.
    */ 
    private void getConnectionType(Connection con) throws SQLException {

        DatabaseMetaData dbmd = con.getMetaData();
        String driverName = dbmd.getDriverName();

        // set integer type based on driver name
        if (driverName.compareTo("DB2") == 0) {
            connectionType = CJDBC_DB2;
        } else if (driverName.compareTo("Oracle") == 0) {
            connectionType = CJDBC_Oracle;
        } else if (driverName.compareTo("SQLServer") == 0) {
            connectionType = CJDBC_SQLServer;
        } else if (driverName.compareTo("Sybase") == 0) {
            connectionType = CJDBC_Sybase;
        } else if (driverName.indexOf("MySQL") != -1) {
            connectionType = CJDBC_MySQL;
        } else if (driverName.compareTo("Informix") == 0) {
            connectionType = CJDBC_Informix;
        } else if (driverName.indexOf("PostgreSQL") != -1) {
            connectionType = CJDBC_PostgreSQL;
        } else {
        	connectionType = CJDBC_JDBCSocket;
		}
    }

    /**
     * Read the license information from the appropriate resources.
    */     
    private void loadLicenseResources() {

		String fullLicKey, evalLicKey, pwdLicKey;
		String fullLicVal, evalLicVal;
		Date currentDate, expirationDate ;
        
        // get the license resources if not already set
        loadLicResourceBundle();
        
        // still unable to load resources - not a valid license
        if (licResource == null) {
            return;
        }
        
        // create key strings
        fullLicKey = "f" + connectionType;
        evalLicKey = "e" + connectionType;
        pwdLicKey = "p" + connectionType;
        
        // full license
        fullLicVal = stringFromResource(fullLicKey);
        if ((fullLicVal != null) && (fullLicVal.compareToIgnoreCase("enabled") == 0)) {
        	Runtime runtime = Runtime.getRuntime();
        	detectedCPUs = runtime.availableProcessors();
            long encryptedCPUs = Long.parseLong(cpuProperties.getProperty("c"+connectionType, "0"));
            licensedCPUs = (encryptedCPUs % largePrime) / multiplier;
            long leftOver = (encryptedCPUs % largePrime) % multiplier;
            if (leftOver != 0) { //defaults back to a value of 0 if they mess with the properties file
            	licensedCPUs = 0;
            }
            if (detectedCPUs > licensedCPUs) {
            	currLicStatus = CPUVIOLATION;
            } else {
            	currLicStatus = VALID;
            }
            return;
        }
        
        // expiring license
        evalLicVal = stringFromResource(evalLicKey);
        if (evalLicVal != null) {
			// get current date and license expiration date
            currentDate = new Date();
            expirationDate = new Date(Long.parseLong(evalLicVal));
            if (currentDate.after(expirationDate)) {
				currLicStatus = EXPIREDDEMO;
			} else {
				currLicStatus = VALID;
            }
            return;
        }
        
        // if we get here, set the password license value (if any)
        pwdLicVal = stringFromResource(pwdLicKey);
    }
    
    /**
	 * Get any valid license values from all resources - there should only be one!
	*/     
    private void loadAnyLicenseResources() {
		
		int tmp_currLicStatus = NOLICENSE;
		String tmp_pwdLicVal = pwdLicVal;
        
        // loop through all available license types
        for (int i = 0; i <= CJDBC_LAST; i++) {
			
            connectionType = i;
            currLicStatus = NOLICENSE;
            loadLicenseResources();
			
			// a valid license is the one we want
            if (currLicStatus == VALID) {
                return;
            }
			// a CPU-violating license is the now the one we want
            else if (currLicStatus == CPUVIOLATION) {
                tmp_currLicStatus = CPUVIOLATION;
            }
            // an expired demo is only one we want if no CPU-violating license has been found
            else if (currLicStatus == EXPIREDDEMO) {
                if (tmp_currLicStatus != CPUVIOLATION) {
					tmp_currLicStatus = EXPIREDDEMO;
				}
            }
			// no license means no license
            else {
                assert (currLicStatus == NOLICENSE);
				// password, however, is what we want!
                if (pwdLicVal != null) {
					return;
				}
            }
        }
	    
        // keep the CPU-violating or expired demo status, if present
        currLicStatus = tmp_currLicStatus;
    }
    
    /**
     * Loads the license resource bundle and the licensed CPU properties.
    */ 
    private void loadLicResourceBundle() {
        if (licResource == null) {
            // attempt to load the license resources
            try {
                licResource = ResourceBundle.getBundle(licResName);
                cpuProperties = new Properties();
                
                InputStream is = this.getClass().getResourceAsStream("/com/qualabex/xquery/ddxq.lic");
                if (is != null) {
                	cpuProperties.load(is);
                }
            } catch (MissingResourceException | ClassFormatError | IOException mre) {}
        }
        
        return;
    }
    
    /**
     * Returns the value of the requested resource.
    */ 
    private String stringFromResource(String key) {
        try {
            String value = licResource.getString(key);
            return value;
        } catch (MissingResourceException mre) {}
        
        return null;
    }
}

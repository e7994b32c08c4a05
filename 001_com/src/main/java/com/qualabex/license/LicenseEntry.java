package com.qualabex.license;

/**
 * A decoded feature license key.
 */
public class LicenseEntry {
	
	// Whether the license key has been blocked.
	public boolean blocked;
	
	// Whether a multicore key is used on more than four CPUs.
	public boolean multiCore;
	
	// Whether there are more CPUs than the key licenses.
	public boolean cpuLimited;
	
	// Licensed CPU count.
	public int cpuCount;
	
	// Index of the feature, or 100 for all features.
	public int featureIndex;
}

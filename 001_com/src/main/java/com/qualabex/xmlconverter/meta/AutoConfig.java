package com.qualabex.xmlconverter.meta;

import com.qualabex.xmlconverter.adapter.edi.al3.AL3AutoConfig;
import com.qualabex.xmlconverter.adapter.edi.generic.GenericAutoConfig;
import com.qualabex.xmlconverter.exception.ConverterException;

import java.io.PrintWriter;

/**
 * A scratchpad for temporary facts and practices to be learned through a limited
 * examination of an input stream, for the purpose of building and then using a
 * Converter.
 *
 */
public abstract class AutoConfig {
	/**
	 * Factory method to give an AutoConfig that matches the desired
	 * dialect.
	 * @param dialect Dialect code.
	 * @return AutoConfig facility or null if dialect is unknown.
	 */
	public static AutoConfig newAutoConfig(String dialect) {
		// Dialect names match regardless of case, so "al3" and "Al3" both give AL3AutoConfig. A
		// null dialect matches neither test.
		if ("AL3".equalsIgnoreCase(dialect))
			return new AL3AutoConfig();
		else if ("GENERIC".equalsIgnoreCase(dialect))
			return new GenericAutoConfig();
		// Callers must check for null: any other dialect, including null, yields no AutoConfig.
		return null;
	}
	
	/**
	 * Inspect a sample and collect informative information.
	 * @param input Sample data.
	 * @return True if examination is done, false if more data is wanted.
	 */
	public abstract boolean examine(byte[] input) throws ConverterException;
	
	/**
	 * Report a Schema Emulation File (SEF) format given the information or data
	 * inspected by examine().
	 * @param sink Output destination.
	 */
	public abstract void getSEF(PrintWriter sink);
	
	/**
	 * Get the sample size desired.
	 * @return Recommended sample size as bytes.
	 */
	public abstract int getSampleSize();
	
	/**
	 * Get the configuration-desired output converter options.
	 * @param asName Name of option.
	 * @return Option or null.
	 */
	public Object getOption(String asName) { return null; }

	/** Intended UTF-8 output detected, or false if unknown. */
	protected boolean m_forceUTF8 = false;

} // end public abstract class AutoConfig

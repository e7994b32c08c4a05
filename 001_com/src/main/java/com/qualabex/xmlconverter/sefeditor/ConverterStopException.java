/*
 * Unchecked exception that listener callbacks throw to unwind a cancelled conversion.
 */
package com.qualabex.xmlconverter.sefeditor;

public class ConverterStopException extends RuntimeException 
{
	private static final long serialVersionUID = 3047717404984425399L;

	public ConverterStopException() 
	{
		super();
	}
}

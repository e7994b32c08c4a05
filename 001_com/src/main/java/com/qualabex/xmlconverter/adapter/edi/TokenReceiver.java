/*
 * Callback interface through which converted EDI tokens are handed to a consumer, one token per
 * call.
 */
package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.ConverterException;
import com.qualabex.xmlconverter.meta.Token;

public interface TokenReceiver
{
	boolean newEDIToken( Token token ) throws ConverterException;
	boolean needsTopLevelEmptyTokens();
}

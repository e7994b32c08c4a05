/*
 * Supplies an EDIContext; ExceptionManager accepts implementations through setContextProvider.
 */
package com.qualabex.xmlconverter.interfaces;

import com.qualabex.xmlconverter.adapter.edi.EDIContext;

public interface IContextProvider {
    EDIContext getContext();
}

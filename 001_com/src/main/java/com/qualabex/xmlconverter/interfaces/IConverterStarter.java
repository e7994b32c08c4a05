/*
 * Single hook that prepares a given AdapterBase and may throw any Exception.
 */
package com.qualabex.xmlconverter.interfaces;

import com.qualabex.xmlconverter.adapter.AdapterBase;

public interface IConverterStarter {
   public void initTo(AdapterBase adapter) throws Exception;
}

/*
 * Holds one shared constant: the NUL character, named as a separator.
 */
package com.qualabex.xmlconverter.adapter.edi.generic;

public interface GenericComposite
{
  public static final char SEPARATOR = '\0';
}

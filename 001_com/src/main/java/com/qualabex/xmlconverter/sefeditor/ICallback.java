package com.qualabex.xmlconverter.sefeditor;

/**
 * Callback through which a parser hands parsed tokens back to an editor control.
 */
public interface ICallback
{
  /*
   * ID of this editor control.
   */
  long getID();
  
  /*
   * Called by the parser with a token type and its characters.
   */
  void parserCallback(long tokenType, char[] chars, int nchars /*number of chars used*/);
}

/*
 * Adapts an ObjectInput to an InputStream by forwarding single-byte reads; bulk reads use
 * InputStream's defaults, which call read().
 */
package com.qualabex.xquery3.xqj;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

class InputStreamOnObjectInput extends InputStream
{

  ObjectInput oin;

  InputStreamOnObjectInput(ObjectInput oin)
  {
    this.oin = oin;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.InputStream#read()
   */
  public int read() throws IOException
  {
    return oin.read();
  }

}

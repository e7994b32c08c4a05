/*
 * Adapts an ObjectInput to an InputStream by forwarding single-byte reads; the other InputStream
 * methods use the base class defaults, which are built on read().
 */
package com.qualabex.xquery.xqj;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

class InputStreamOnObjectInput extends InputStream {
	ObjectInput oin;
	
	InputStreamOnObjectInput(ObjectInput oin) {
		this.oin = oin;
	}
	
	public int read() throws IOException {
		return oin.read();
	}
}

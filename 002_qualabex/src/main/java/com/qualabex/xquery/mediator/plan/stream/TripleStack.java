/*
 * Keeps a stack of triples of local name, prefix and URI in three parallel arrays that share one
 * size counter, so the entries at the same index belong together. Push grows all three arrays at
 * once, while pop and clear only move the counter.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.util.FastStringBuffer;

/**
 * Utility for matching correct start- and end-elements in the stream.
 */
class TripleStack {
	public int size = 0;
	public String[] localName = new String[ 10 ];
	public String[] prefix = new String[ 10 ];
	public String[] uri = new String[ 10 ];
	
	public void clear() {
		size = 0;
	}
	public void push( String localName, String prefix, String uri ) {
		// All three arrays always have the same length, so checking one is enough; each growth
		// gives 2n+1 slots, e.g. 10 becomes 21 and then 43.
		if( this.localName.length == size ) {
			String[] tmp = null;
			tmp = this.localName;
			this.localName = new String[ tmp.length * 2 + 1 ];
			System.arraycopy(tmp, 0, this.localName, 0, tmp.length);
			
			tmp = this.prefix;
			this.prefix = new String[ tmp.length * 2 + 1 ];
			System.arraycopy(tmp, 0, this.prefix, 0, tmp.length);
			
			tmp = this.uri;
			this.uri = new String[ tmp.length * 2 + 1 ];
			System.arraycopy(tmp, 0, this.uri, 0, tmp.length);
		}
		this.localName[ size ] = localName;
		this.prefix[ size ] = prefix;
		this.uri[ size ] = uri;
		size++;
	}
	public void pop() {
		assert size >= 0;
		// Only the counter moves; the popped strings stay in the arrays until a later push
		// overwrites them.
		size--;
	}
	public String toString() {
		String nl = System.getProperty("line.separator");
		return toString(localName,size) + nl + toString(prefix,size) + nl + toString(uri,size);
	}
	/**
	 * Formats only the first size entries, e.g. "[a, null, b]"; slots above size are ignored even
	 * if they still hold values.
	 */
	private static String toString( Object[] arr, int size ) {
		FastStringBuffer buf = new FastStringBuffer();
		buf.append('[');
		for( int ix = 0; ix < size; ix++) {
			if( ix > 0 ) {
				buf.append(", ");
			}
			buf.append( (arr[ix] == null ? "null" : arr[ix].toString()) );
		}
		buf.append(']');
		return buf.toString();
	}
}

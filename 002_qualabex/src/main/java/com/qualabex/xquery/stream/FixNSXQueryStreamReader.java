package com.qualabex.xquery.stream;

import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * An XQueryStreamReader wrapper for XQueryStreamReader that fixes some of the problems with the current implementation
 * of XQueryStreamReader namespace mappings like redundent mappings.
 * <p>
 * It also drop the duplicate mappings for each xml element so the user can safely assume that we do not have duplicates.
 * Unless the redundent mappings that have the same prefix with differnet URIs again mapping URI must be unique,
 * so it is not an error but redundent mappings should not exist.
 * <p>
 * This class can be used as a wrapper around any XQueryStreamReader implementation as it does not depend on any
 * implementation specific methods.
 */
public class FixNSXQueryStreamReader extends DelegateXQueryStreamReader {
	boolean init = false;
	UnsynchronizedStack allStack;
	UnsynchronizedStack elementStack;
	List currentNS;

	int[] nsCounts = new int[10];
	int level = 0;

	public FixNSXQueryStreamReader(XQueryStreamReader pXqsr) {
		super(pXqsr);
	}

	/**
	 * Answers from the filtered list built in _next, not from the delegate; valid only on a start
	 * element.
	 */
	public int getNamespaceCount() {
		assert getEventType() == 1;
		return currentNS.size();
	}

	public String getNamespacePrefix(int index) {
		assert getEventType() == 1;
		String prefix = ((NamespaceData)currentNS.get(index)).prefix;
		// The default namespace is reported with a null prefix, whichever form the delegate used.
		return (prefix != null && prefix.length() == 0) ? null : prefix;
	}

	public String getNamespaceURI(int index) {
		assert getEventType() == 1;
		return ((NamespaceData)currentNS.get(index)).uri;
	}

	protected int _next() throws XQueryException {
		for(;;){
			int eventType = super._next();

			switch(eventType){
			case 1:
				final int nsCnt = super.getNamespaceCount();//Namespaces on this level

				if(nsCnt != 0){
					// Scopes are built on the first element that declares namespaces; the empty
					// root map keeps peek() valid.
					if(!init){
						init = true;
						allStack = new UnsynchronizedStack();
						elementStack = new UnsynchronizedStack();
						allStack.push(new java.util.HashMap());
					}

					final HashMap m = (HashMap)((HashMap)allStack.peek()).clone();//allStack's size is always greater than 0.
					currentNS = new java.util.ArrayList();

					for(int i=0; i<nsCnt; i++){
						String p = super.getNamespacePrefix(i);
						String p_key = p == null ? "" : p;
						// A declaration of the xml prefix is skipped; later declarations on the
						// same element are still read.
						if(p_key.equals("xml"))
							continue;
						String uri = super.getNamespaceURI(i);
						String parenturi = (String)m.get(p_key);

						// Undeclaring a prefix that is not in scope produces nothing.
						if(parenturi == null){
							if(uri != null && uri.length() != 0){
								m.put(p_key, uri);
								currentNS.add(new NamespaceData(p, uri));
							}
						} else{
							if(uri == null || uri.length() == 0){
								// Only the default namespace is undeclared here; an empty URI for
								// a bound named prefix is dropped.
								if(p_key.length() == 0){
									m.remove(p_key);
									for(ListIterator li = currentNS.listIterator(); li.hasNext();){
										NamespaceData nsd = (NamespaceData)li.next();
										if(nsd.prefix != null && nsd.prefix.equals(p_key)){
											li.remove();
											break;
										}
									}

									currentNS.add(new NamespaceData(p, uri));
								}
							} else if(!uri.equals(parenturi)){
								m.put(p_key, uri);
								currentNS.add(new NamespaceData(p, uri));
							}
						}
					}

					allStack.push(m);
					elementStack.push(currentNS);
				} else
					currentNS = java.util.Collections.EMPTY_LIST;

				// Grows by doubling, e.g. from 10 to 20 slots at depth 10.
				if(level == nsCounts.length){
					int[] newCounts = new int[nsCounts.length * 2];
					System.arraycopy(nsCounts, 0, newCounts, 0, nsCounts.length);
					nsCounts = newCounts;
				}

				// The raw count decides on the end tag whether scopes were pushed, since a push
				// happens whenever it is non-zero.
				nsCounts[level++] = nsCnt;//Where is closed this level by well-formedness.

				break;

			case 2:
				// Leaving the element restores its own list and drops its scope.
				if(nsCounts[--level] == 0)
					currentNS = java.util.Collections.EMPTY_LIST;
				else{
					currentNS = (java.util.ArrayList)elementStack.pop();
					allStack.pop();
				}

				break;
			case 13:
				// Continue reading from the replacement stream
				xqsr = getStream();
				continue;
			case 0:
				break;
			}

			return eventType;
		}
	}

	private class NamespaceData{
		private String prefix;
		private String uri;
		private NamespaceData(String prefix, String uri){
			this.prefix = prefix;
			this.uri = uri;
		}
	}
}

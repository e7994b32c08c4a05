/*
 * Immutable record of one pending put: the item to store, the target URI, and the source location
 * used when reporting errors about the entry.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.saxon.om.Item;

/**
 * Entry for the put list.
 */
class PutEntry {
	public final Item item;
	public final String uri;
	public final ExpressionLocation location;
	
	public PutEntry(Item item, String uri, ExpressionLocation location) {
		assert(item != null);
		assert(uri != null);
		this.item = item;
		this.uri = uri;
		this.location = location;		
	}
	
	@Override
	public String toString() {
		// The item is shown only by its hash code, so the text identifies the entry without
		// serializing the item.
		StringBuffer sb = new StringBuffer();
		sb.append("fn:put: (");
		sb.append(item!=null?Integer.toString(item.hashCode()):"null");
		sb.append(", ");
		sb.append(uri);
		sb.append(")");
		return sb.toString();				
	}
}

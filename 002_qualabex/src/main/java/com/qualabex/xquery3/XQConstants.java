package com.qualabex.xquery3;

import javax.xml.namespace.QName;

/**
 * The constants of the draft API.
 */
public final class XQConstants {

	private XQConstants() {
	}

	/** The name under which the context item is bound like an external variable. */
	public static final QName CONTEXT_ITEM = new QName("http://xqj.jcp.org", "context-item", "xqj");
}

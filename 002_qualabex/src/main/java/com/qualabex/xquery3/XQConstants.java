package com.qualabex.xquery3;

import javax.xml.namespace.QName;

/**
 * The constants of the static context: the values its setters accept and its getters report.
 */
public final class XQConstants {

	private XQConstants() {
	}

	/** Cursors stay open over a commit. */
	public static final int HOLDTYPE_HOLD_CURSORS_OVER_COMMIT = 1;
	/** Cursors close on a commit. */
	public static final int HOLDTYPE_CLOSE_CURSORS_AT_COMMIT = 2;

	/** Result sequences can only be read; the one updatability there is. */
	public static final int RESULTTYPE_READ_ONLY = 1;

	/** Result sequences move forward only. */
	public static final int SCROLLTYPE_FORWARD_ONLY = 1;
	/** Result sequences can be positioned freely. */
	public static final int SCROLLTYPE_SCROLLABLE = 2;

	/** Queries are written in XQuery. */
	public static final int LANGTYPE_XQUERY = 1;
	/** Queries are written in XQueryX. */
	public static final int LANGTYPE_XQUERYX = 2;

	public static final int BOUNDARY_SPACE_PRESERVE = 1;
	public static final int BOUNDARY_SPACE_STRIP = 2;

	public static final int CONSTRUCTION_MODE_PRESERVE = 1;
	public static final int CONSTRUCTION_MODE_STRIP = 2;

	public static final int ORDERING_MODE_ORDERED = 1;
	public static final int ORDERING_MODE_UNORDERED = 2;

	public static final int DEFAULT_ORDER_FOR_EMPTY_SEQUENCES_GREATEST = 1;
	public static final int DEFAULT_ORDER_FOR_EMPTY_SEQUENCES_LEAST = 2;

	public static final int COPY_NAMESPACES_MODE_PRESERVE = 1;
	public static final int COPY_NAMESPACES_MODE_NO_PRESERVE = 2;

	public static final int COPY_NAMESPACES_MODE_INHERIT = 1;
	public static final int COPY_NAMESPACES_MODE_NO_INHERIT = 2;

	/** External variables are bound as soon as a bind method is called. */
	public static final int BINDING_MODE_IMMEDIATE = 0;
	/** External variables are bound when the query runs, so their values can be read lazily. */
	public static final int BINDING_MODE_DEFERRED = 1;

	/** The name under which the context item is bound like an external variable. */
	public static final QName CONTEXT_ITEM = new QName("http://xqj.jcp.org", "context-item", "xqj");
}

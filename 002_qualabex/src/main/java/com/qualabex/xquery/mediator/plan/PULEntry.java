package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;

/**
 * Entry of the pending update list: one update primitive on one target node.
 * <p>
 * Primitives and their content:
 * <ul>
 * <li>0 insert before, 1 insert after, 2 insert into, 3 insert into as first, 4 insert into as
 * last: the nodes to insert</li>
 * <li>5 insert attributes: the attribute nodes</li>
 * <li>6 delete: no content (empty array)</li>
 * <li>7 replace node: the replacement nodes, possibly none</li>
 * <li>8 replace value (attribute, text, comment, processing instruction), 9 replace element
 * content: one StringValue</li>
 * <li>10 rename: one QNameValue</li>
 * </ul>
 */
class PULEntry {
	public final int primitive;
	public final NodeInfo targetId;
	public final Item[] content;
	/**
	 * Location of the update expression, used in error reports.
	 */
	public final ExpressionLocation location;

	public PULEntry(int primitive, NodeInfo targetId, Item[] content, ExpressionLocation location) {
		assert primitive >= 0 && primitive <= 10;
		assert targetId != null;
		assert content != null;
		this.primitive = primitive;
		this.targetId = targetId;
		this.content = content;
		this.location = location;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(PRIMITIVE_NAMES[primitive]);
		sb.append(": (");
		// Nodes are printed by their display name only, not their content.
		sb.append(targetId.getDisplayName());
		sb.append(", ");
		sb.append(content.length);
		sb.append(" item(s))");
		return sb.toString();
	}

	private static final String[] PRIMITIVE_NAMES = {
		"upd:insertBefore",
		"upd:insertAfter",
		"upd:insertInto",
		"upd:insertIntoAsFirst",
		"upd:insertIntoAsLast",
		"upd:insertAttributes",
		"upd:delete",
		"upd:replaceNode",
		"upd:replaceValue",
		"upd:replaceElementContent",
		"upd:rename"
	};
}

/*
 * Reader with no events: _next() always returns 0, so next() returns 0 when no resume stream is
 * set. With a resume stream set, the first call returns 13 and later calls return 0. Since no
 * event ever places the reader on a node, the accessors assert false and return -1 or null. The
 * one exception is getNodeId.
 */
package com.qualabex.xquery.stream;

import com.qualabex.xquery.saxon.tinytree.CharSlice;
import com.qualabex.xquery.util.XQueryException;

/**
 * An implemntation of Empty XQuery Stream Reader.
 *
 */
public class EmptyXQueryStreamReader extends AbstractXQueryStreamReader {

	protected int _next() throws XQueryException {
		return 0;
	}

	/**
	 * Each accessor like this one asserts false and then returns -1 for int results or null for
	 * object results.
	 */
	public int getAttributeAtomicType(int index) {
		assert false;
		return -1;
	}

	public int getAttributeCount() {
		assert false;
		return -1;
	}

	public String getAttributeLocalName(int index) {
		assert false;
		return null;
	}

	public String getAttributeNamespace(int index) {
		assert false;
		return null;
	}

	public Object getAttributeObject(int index) {
		assert false;
		return null;
	}

	public String getAttributePrefix(int index) {
		assert false;
		return null;
	}

	public String getAttributeValue(int index) {
		assert false;
		return null;
	}

	public String getLocalName() {
		assert false;
		return null;
	}

	public int getNamespaceCount() {
		assert false;
		return -1;
	}

	public String getNamespacePrefix(int index) {
		assert false;
		return null;
	}

	public String getNamespaceURI() {
		assert false;
		return null;
	}

	public String getNamespaceURI(int index) {
		assert false;
		return null;
	}

	public Object getObject() {
		assert false;
		return null;
	}

	public int getObjectAtomicType() {
		assert false;
		return -1;
	}

	public String getPIData() {
		assert false;
		return null;
	}

	public String getPITarget() {
		assert false;
		return null;
	}

	public String getPrefix() {
		assert false;
		return null;
	}

	public String getText() {
		assert false;
		return null;
	}

	public CharSlice getCharactersArray() {
		assert false;
		return null;
	}

	public Comparable getAttributeNodeId(int index) {
		assert false;
		return null;
	}

	/**
	 * Unlike the other accessors, this returns null without asserting, so it does not fail even
	 * with assertions enabled.
	 */
	public Comparable getNodeId() {
		return null;
	}
}

/*
 * Converts an internal type into an XQJ sequence type made of an item type and an occurrence
 * indicator, and prints it back in XQuery notation.
 */
package com.qualabex.xquery.xqj;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequenceType;

class DDXQSequenceType implements XQSequenceType {
	private final XQItemType _itemType;
	private       final int  _occurrence;

	/**
	 * An empty or none type gives a null item type and OCC_EMPTY. Otherwise the quantifier is
	 * mapped to the XQJ occurrence constant, and the item type is the built-in type forced to
	 * exactly one. For example, xs:integer* becomes the item type xs:integer with
	 * OCC_ZERO_OR_MORE.
	 */
	DDXQSequenceType(XQType xqType) {
		int occurrence;
		if (xqType.isEmpty() ||
			xqType.isNone()) {
			_itemType = null;
			occurrence = XQSequenceType.OCC_EMPTY;
		} else {
			// map the internal occurrence indicator to the XQJ one
			switch (xqType.getOccurrence()) {
			case Quantifier.ONE:
				occurrence = XQSequenceType.OCC_EXACTLY_ONE;
				break;
			case Quantifier.ZERO_OR_ONE:
				occurrence = XQSequenceType.OCC_ZERO_OR_ONE;
				break;
			case Quantifier.ONE_OR_MORE:
				occurrence = XQSequenceType.OCC_ONE_OR_MORE;
				break;
			case Quantifier.ZERO_OR_MORE:
				occurrence = XQSequenceType.OCC_ZERO_OR_MORE;
				break;
			default:
				assert false;
				// Reached only for an unmapped quantifier, which fails the assertion when
				// assertions are enabled.
				occurrence = -1;
				break;
			}

			XQType itemType =(XQType) xqType.toBuiltInType().clone();
			itemType = itemType.setOccurrence(Quantifier.ONE);
			_itemType = new DDXQItemType(itemType);
		}
		_occurrence = occurrence;
	}

	private DDXQSequenceType() {
		_itemType = null;
		_occurrence = XQSequenceType.OCC_EMPTY;
	}

	private DDXQSequenceType(XQItemType itemType, int occurrence) {
		assert occurrence == XQSequenceType.OCC_EMPTY ||
		       occurrence == XQSequenceType.OCC_EXACTLY_ONE ||
		       occurrence == XQSequenceType.OCC_ONE_OR_MORE ||
		       occurrence == XQSequenceType.OCC_ZERO_OR_MORE ||
		       occurrence == XQSequenceType.OCC_ZERO_OR_ONE;
		_itemType = itemType;
		_occurrence = occurrence;
	}

	static XQSequenceType createSequenceType(XQItemType itemType, int occurence) throws XQException {
		DDXQItemType type = DDXQItemType.createDDXQItemType(itemType);
		return new DDXQSequenceType(type, occurence);
	}

	static XQSequenceType createEmptySequenceType() {
		return new DDXQSequenceType();
	}

	public XQItemType getItemType() {
		return _itemType;
	}

	public int getItemOccurrence() {
		return _occurrence;
	}

	/**
	 * Appends the occurrence indicator to the item type's text. OCC_EXACTLY_ONE falls to the
	 * default and gets no suffix, and the empty case prints the internal empty type, since its
	 * item type is null.
	 */
	public String toString() {
		switch (_occurrence) {
		case XQSequenceType.OCC_ZERO_OR_ONE:
			return _itemType.toString() + '?';

		case XQSequenceType.OCC_ZERO_OR_MORE:
			return _itemType.toString() + '*';

		case XQSequenceType.OCC_ONE_OR_MORE:
			return _itemType.toString() + '+';

		case XQSequenceType.OCC_EMPTY:
			return XQType.empty.toString();

		default:
			return _itemType.toString();
		}
	}
}

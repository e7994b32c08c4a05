/*
 * Adapts engine sequence types to the XQJ sequence-type interface by storing an item type and an
 * integer occurrence code. The XQType constructor maps each Quantifier to a code: 1 for
 * zero-or-one, 2 for exactly one, 3 for zero-or-more, 4 for one-or-more and 5 for empty. It then
 * strips the occurrence from a clone of the built-in type to form the item type. The static
 * factories build instances directly from an item type and code, and toString() appends the
 * matching occurrence indicator.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery3.XQException;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQSequenceType;

class DDXQSequenceType implements XQSequenceType {

    private final XQItemType _itemType;
    private final int _occurrence;
    
    // convert an internal XQType into an XQJ SequenceType
    DDXQSequenceType(XQType xqType) {
        // the built-in type is cloned before its occurrence is stripped so the
        // type returned by toBuiltInType() is left untouched
        int occurrence;
        // Empty and none types have no item type, so getItemType() returns null and toString()
        // uses the empty type's text instead.
        if (xqType.isEmpty() || xqType.isNone()) {
            _itemType = null;
            occurrence = 5; // empty
        } else {
            switch (xqType.getOccurrence()) {
              case Quantifier.ONE: // exactly one
                occurrence = 2;
                break;
              case Quantifier.ONE_OR_MORE: // one or more
                occurrence = 4;
                break;
              case Quantifier.ZERO_OR_MORE: // zero or more
                occurrence = 3;
                break;
              case Quantifier.ZERO_OR_ONE: // zero or one
                occurrence = 1;
                break;
              default:
                // With assertions enabled an unknown quantifier stops here; otherwise -1 is
                // stored, and toString() then prints only the item type.
                assert false;
                occurrence = -1;
                break;
            }
            XQType itemType = (XQType) xqType.toBuiltInType().clone();
            // Forcing ONE makes the item type describe a single item; a one-or-more integer type,
            // for example, yields an integer item type with occurrence 4.
            itemType = itemType.setOccurrence(Quantifier.ONE);

            _itemType = new DDXQItemType(itemType);
        }

        _occurrence = occurrence;
    }
    
    private DDXQSequenceType() {
        _itemType = null;
        _occurrence = 5;
    }

    private DDXQSequenceType(XQItemType itemType, int occurrence) {
        // Only the five known codes are accepted, and only while assertions are enabled.
        assert occurrence == 5 ||
               occurrence == 2 ||
               occurrence == 4 ||
               occurrence == 3 ||
               occurrence == 1;
        _itemType = itemType;
        _occurrence = occurrence;
    }
    
    static XQSequenceType createSequenceType(XQItemType itemType, int occurence) throws XQException {
        // The given item type is first converted to a DDXQItemType; the occurrence is checked only
        // by the constructor's assertion.
        DDXQItemType type = DDXQItemType.createDDXQItemType(itemType);
        return new DDXQSequenceType(type, occurence);
    }
    
    static XQSequenceType createEmptySequenceType() {
        return new DDXQSequenceType();
    }
    
    /* (non-Javadoc)
     * @see com.qualabex.xquery3.XQSequenceType#getItemType()
     */
    public XQItemType getItemType() {
        return _itemType;
    }

    /* (non-Javadoc)
     * @see com.qualabex.xquery3.XQSequenceType#getItemOccurrence()
     */
    public int getItemOccurrence() {
        return _occurrence;
    }

    public String toString() {
        switch (_occurrence) {
            case 2: // exactly one
                // An exactly-one type prints as the bare item type, with no indicator.
                return _itemType.toString();                
            case 4: // one or more
                return _itemType.toString() + '+';
            case 1: // zero or one
                return _itemType.toString() + '?';
            case 3: // zero or more
                return _itemType.toString() + '*';
            case 5: // empty
                // The empty sequence has no item type, so it prints through the engine's empty
                // type.
                return XQType.empty.toString();
            default:
                return _itemType.toString();                
        }
    }

}

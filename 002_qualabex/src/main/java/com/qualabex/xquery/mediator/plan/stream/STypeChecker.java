/*
 * Builds stream type descriptors from XQuery sequence types and checks item counts against them
 * while a plan streams. createStreamingType maps a SequenceType's item type to an event code, with
 * an optional name and namespace, and maps its occurrence indicator to a quantifier. The resulting
 * SType keeps the sequence type's text as displayName and the expression location, both used in
 * error reports. Operators implementing STypeChecking receive an SType through setTypeCheck.
 * checkQuantifier raises the mediator's quantifier errors when the observed count of zero, one or
 * more than one items breaks the declared quantifier.
 */
package com.qualabex.xquery.mediator.plan.stream;

import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.DocumentTest;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.XQueryException;

@SuppressWarnings({"AssertWithSideEffects"})
final class STypeChecker {
    STypeChecker() {
    }

    // Both sentinels sit at the bottom of the int range, far from the small positive event codes
    // used for node kinds below, so item() and node() never collide with a node kind.
    public static final int ANY_ITEM = Integer.MIN_VALUE;
    public static final int ANY_NODE = Integer.MIN_VALUE + 1;

    /**
     * Stream type checking capable plan operators must implement this interface to enable stream type checking.
     */
    interface STypeChecking {
        void setTypeCheck(SType check);

        boolean hasTypeCheck();

        /**
         * Called when the type check is known to always fail.
         */
        void notifyFixedResultFalse(SExecutionContext scontext);
    }

    static class SType {
        /**
         * Kind code as set by createStreamingType: ANY_ITEM, ANY_NODE, or one of the codes
         * itemTypeToString renders, e.g. 1 for element().
         */
        protected final int et;
        protected final int quantifier;
        /**
         * A <code>null</code> <code>name</code> or <code>namespaceURI</code> stands for a wildcard.
         */
        protected final String name, namespaceURI;
        protected final String displayName;
        protected final MappedExpressionLocation loc;

        public static final int ZERO = 0;
        public static final int ONE = 1;
        /**
         * Integer.MAX_VALUE is the same value SValueRepresentation.getQuantifier returns for an
         * indeterminate number of items, so a value's quantifier fits directly into
         * checkQuantifier.
         */
        public static final int MORE_THAN_ONE = Integer.MAX_VALUE;

        /**
         * Name-free form: name and namespaceURI are both null, so the type matches any name.
         */
        SType(int et, int quantifier, String displayName, MappedExpressionLocation loc) {
            this.et = et;
            this.quantifier = quantifier;
            this.name = this.namespaceURI = null;
            assert displayName != null;
            this.displayName = displayName;
            assert loc != null;
            this.loc = loc;
        }

        SType(int et, int quantifier, String name, String namespaceURI, String displayName, MappedExpressionLocation loc) {
            this.et = et;
            this.quantifier = quantifier;
            this.name = name;
            this.namespaceURI = namespaceURI;
            assert displayName != null;
            this.displayName = displayName;
            assert loc != null;
            this.loc = loc;
        }

        public boolean atMostOne() {
            // True when the declared quantifier equals ZERO or ONE, the two SType constants that
            // bound the count at one item.
            return (quantifier == ONE || quantifier == ZERO);
        }

        // quantifiers 2 and 3 allow more than one item
        public boolean moreThanOne() {
            return (quantifier == Quantifier.ZERO_OR_MORE || quantifier == Quantifier.ONE_OR_MORE);
        }

        /**
         * @throws XQueryException if <code>currentQuantifier</code> violates the declared quantifier
         */
        public void checkQuantifier(SExecutionContext.PlanExceptionFactory planExceptionFactory,
                                    int currentQuantifier) throws XQueryException {
            assert planExceptionFactory != null;
            assert currentQuantifier == ZERO || currentQuantifier == ONE || currentQuantifier == MORE_THAN_ONE;
            // ZERO_OR_MORE accepts every count. Otherwise a count of zero fails only for a
            // declared ZERO or ONE_OR_MORE, and a count above one fails only for a declared ZERO
            // or ONE. For example, declared ONE with MORE_THAN_ONE throws at the second test,
            // while ONE_OR_MORE with MORE_THAN_ONE passes both tests.
            if (quantifier == Quantifier.ZERO_OR_MORE) return;
            if ((quantifier == ZERO || quantifier == Quantifier.ONE_OR_MORE) && currentQuantifier == ZERO) {
                throw MediatorMessage.createZeroQuantifierException(displayName, loc);
            }
            if ((quantifier == ZERO || quantifier == ONE) && currentQuantifier == MORE_THAN_ONE) {
                throw MediatorMessage.createMoreThanOneQuantifierException(displayName, loc);
            }
        }

        @Override
        public String toString() {
            return displayName;
        }

        /**
         * Uses its parameters, not the fields. The name part is '{uri}local', leaving out
         * whichever piece is null, and is then wrapped by kind; e.g. et 1, namespace 'u', name 'a'
         * gives element({u}a). Codes 4 and 12 both give text(), and codes with no case give
         * 'unknown event (n)'.
         */
        protected String itemTypeToString(int et, String name, String namespaceURI) {
            String s = "";
            s += (namespaceURI != null ? "{" + namespaceURI + "}" : "");
            s += (name != null ? name : "");
            switch (et) {
                case ANY_ITEM:
                    return "item()";
                case ANY_NODE:
                    return "node()";
                case 1:
                    return "element(" + s + ")";
                case 7:
                    return "document-node(" + s + ")";
                case 10:
                    return "attribute(" + s + ")";
                case 4:
                case 12:
                    return "text()";
                case 5:
                    return "comment()";
                case 3:
                    return "processing-instruction(" + s + ")";
                default:
                    return "unknown event (" + et + ")";
            }
        }
    }

    public static SType createStreamingType(SequenceType sequenceType, MappedExpressionLocation loc) {
        // The occurrence indicator is converted first; an empty-sequence type has no item type to
        // stream and is rejected.
        int quantifier = Quantifier.fromSequenceTypeConstants(sequenceType.getOccurrenceIndicator());
        if (sequenceType.isEmpty())
            throw new UnsupportedOperationException();
        // Name and namespaceURI stay null (wildcard) unless a test below supplies them.
        int eventType = 0;
        String name = null;
        String namespaceURI = null;
        Expression itemType = sequenceType.getItemType();
        switch (itemType.getExpressionKind()) {
            case Expression.ANY_ITEM_TYPE: // item()
                eventType = STypeChecker.ANY_ITEM;
                break;
            case Expression.ANY_KIND_TEST: // node()
                eventType = STypeChecker.ANY_NODE;
                break;
            case Expression.ELEMENT_TEST: {
                ElementTest et = (ElementTest) itemType;
                QName en = et.getElementName();
                // A missing QName leaves both parts as wildcards. A '*' in either part is also
                // turned into null, so that part then matches any value.
                if (en != null) {
                    name = en.getLocalPart();
                    if ("*".equals(name)) name = null;
                    namespaceURI = en.getNamespaceURI();
                    if ("*".equals(namespaceURI)) namespaceURI = null;
                }
                eventType = 1;
                break;
            }
            case Expression.ATTRIBUTE_TEST: {
                AttributeTest at = (AttributeTest) itemType;
                QName an = at.getAttributeName();
                if (an != null) {
                    name = an.getLocalPart();
                    if ("*".equals(name)) name = null;
                    namespaceURI = an.getNamespaceURI();
                    if ("*".equals(namespaceURI)) namespaceURI = null;
                }
                eventType = 10;
                break;
            }
            // Only the kind is recorded; nothing inside document-node() is carried into the SType.
            case Expression.DOCUMENT_TEST: {
                DocumentTest dt = (DocumentTest) itemType;
                eventType = 7;
                break;
            }
            case Expression.COMMENT_TEST: // comment()
                eventType = 5;
                break;
            case Expression.TEXT_TEST: // text()
                eventType = 4;
                break;
            case Expression.PI_TEST: {
                PITest pt = (PITest) itemType;
                // The processing-instruction target becomes the name; namespaceURI stays null.
                name = pt.getPITarget();
                eventType = 3;
                break;
            }
            // Item types with no case above have no stream event mapping here.
            default:
                throw new UnsupportedOperationException();
        }
        // displayName is the sequence type's own text, which the quantifier errors and toString
        // show.
        return new SType(eventType, quantifier, name, namespaceURI, sequenceType.toString(), loc);
    }
}

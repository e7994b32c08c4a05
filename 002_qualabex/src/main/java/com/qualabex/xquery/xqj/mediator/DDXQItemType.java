package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.Constants;
import com.qualabex.xquery.XQException;
import com.qualabex.xquery.XQItemType;
import com.qualabex.xquery.XQSequenceType;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.mediator.conversion.StaticFromSaxon;
import com.qualabex.xquery.mediator.conversion.Utils;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.typing.XQType;

/**
 * The type of an item, built from the item. It keeps the engine's item kind (0 node, 1 document,
 * 2 comment, 3 text, 4 processing instruction, 5 attribute, 6 element, 7 atomic value, 8 other
 * item) and built-in type id, which the bindings use, and the engine type that the type tests
 * compare.
 */
class DDXQItemType implements XQItemType
{
    private final XQType type;
    private final int kind;
    /** The built-in type of an atomic value or of node content; negative when there is none. */
    private final int builtInType;

    private DDXQItemType(XQType type, int kind, int builtInType)
    {
        this.type = type;
        this.kind = kind;
        this.builtInType = builtInType;
    }

    /**
     * Describes the item. An attribute or element keeps its name and the built-in type of its
     * type annotation (-2 untyped, -3 no content type).
     */
    static DDXQItemType create(Item item)
    {
        int kind = StaticFromSaxon.getItemKind(item);
        switch (kind) {
            case Constants.ITEMKIND_NODE:
                return new DDXQItemType(XQType.createNode(), kind, -1);
            case Constants.ITEMKIND_DOCUMENT:
                return new DDXQItemType(XQType.createDocument(), kind, -1);
            case Constants.ITEMKIND_COMMENT:
                return new DDXQItemType(XQType.createComment(), kind, -1);
            case Constants.ITEMKIND_TEXT:
                return new DDXQItemType(XQType.createText(), kind, -1);
            case Constants.ITEMKIND_PI:
                return new DDXQItemType(XQType.createPI(((NodeInfo) item).getLocalPart()), kind, -1);
            case Constants.ITEMKIND_ATTRIBUTE: {
                NodeInfo node = (NodeInfo) item;
                int bt = Utils.convertSaxonTypeAnnotation2BuildInType(node.getTypeAnnotation());
                XQType t;
                if (bt == -2) {
                    t = XQType.createAttributeUntyped(nodeName(node));
                } else if (bt < 0) {
                    t = XQType.createAttribute(nodeName(node));
                } else {
                    t = XQType.createAttribute(nodeName(node), XQType.createBuiltInAtomic(bt));
                }
                return new DDXQItemType(t, kind, bt);
            }
            case Constants.ITEMKIND_ELEMENT: {
                NodeInfo node = (NodeInfo) item;
                int bt = Utils.convertSaxonTypeAnnotation2BuildInType(node.getTypeAnnotation());
                XQType t;
                if (bt == -2) {
                    t = XQType.createElementUntyped(nodeName(node));
                } else if (bt < 0) {
                    t = XQType.createElement(nodeName(node));
                } else {
                    t = XQType.createElement(nodeName(node), XQType.createBuiltInAtomic(bt));
                }
                return new DDXQItemType(t, kind, bt);
            }
            case Constants.ITEMKIND_ATOMIC: {
                int bt = Utils.convertSaxonAtomicType2BuildInType((AtomicValue) item);
                return new DDXQItemType(XQType.createBuiltInAtomic(bt), kind, bt);
            }
            default:
                return new DDXQItemType(XQType.createItem(), Constants.ITEMKIND_ITEM, -1);
        }
    }

    /**
     * Empty prefix and namespace are passed as null, as names without them are built elsewhere.
     */
    private static QName nodeName(NodeInfo node)
    {
        String prefix = node.getPrefix();
        String uri = node.getURI();
        return new QName((prefix == null || prefix.length() == 0) ? null : prefix,
                         node.getLocalPart(),
                         (uri == null || uri.length() == 0) ? null : uri);
    }

    int getKind()
    {
        return kind;
    }

    int getBuiltInType()
    {
        return builtInType;
    }

    public boolean exactlyMatches(XQItemType other)
    {
        return (other instanceof DDXQItemType) && type.equals(((DDXQItemType) other).type);
    }

    /**
     * Only item types are made by this implementation, so any other sequence type does not match.
     */
    public boolean exactlyMatches(XQSequenceType other)
    {
        return (other instanceof XQItemType) && exactlyMatches((XQItemType) other);
    }

    public int getBaseItemType()
    {
        return builtInType;
    }

    /**
     * Only item types are made by this implementation, and their occurrence is exactly one (2).
     */
    public int getItemOccurence(XQSequenceType other)
    {
        return 2;
    }

    public XQItemType getItemType()
    {
        return this;
    }

    public String getString() throws XQException
    {
        return type.toString();
    }

    public boolean isOfType(XQItemType other)
    {
        return (other instanceof DDXQItemType)
            && XQType.typeMatch(type, ((DDXQItemType) other).type);
    }

    public boolean isOfType(XQSequenceType other)
    {
        return (other instanceof XQItemType) && isOfType((XQItemType) other);
    }
}

/*
 * Abstract base for projection node tests, each pairing a bitmask of accepted node kinds with a
 * matcher reached through a shared, mutable container. Subclasses define reset, finalize against a
 * Tree, cloning, equality, union and the kind queries. Static helpers map schema type names to
 * integer codes, folding generic types into a sentinel, and turn kinds and types into strings.
 * MatchContext carries a node's kind, name, target and schema type for Matcher.matches, with
 * shared constant contexts for unnamed comment, document, text and any-kind nodes.
 */
package com.qualabex.xquery.mediator.projection;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.expr.QName;

abstract class NodeTest {
    static final NodeTest[] EMPTY_ARRAY = {};

    /**
     * Sentinel for "no type constraint", returned by toSchemaType and used as the starting
     * schemaType of every MatchContext.
     */
    public static int NO_SCHEMA_TYPE = Integer.MIN_VALUE;

    /**
     * Each kind is a distinct power of two so masks can be combined; element|attribute is 2|4 = 6,
     * and BITMASK_ANY_KIND (255) sets all eight low bits, covering every kind below.
     */
    public static final int BITMASK_DOCUMENT = 1;

    public static final int BITMASK_ELEMENT = 2;

    public static final int BITMASK_ATTRIBUTE = 4;

    public static final int BITMASK_TEXT = 8;

    public static final int BITMASK_PI = 16;

    public static final int BITMASK_COMMENT = 32;

    public static final int BITMASK_ANY_KIND = 255;

    /**
     * Mode flags passed as unionMode to union.
     */
    public static final short UNION_MOST_GENERAL = 0;

    public static final short UNION_MOST_SPECIFIC = 1;

    int nodeTypeMask;
    /**
     * Held through a container whose public field can be reassigned, so every holder of the same
     * container sees a replacement matcher.
     */
    MatcherContainer matcher;

    public static class MatcherContainer {
        public Matcher matcher;
        public MatcherContainer(Matcher matcher) {
            assert matcher != null;
            this.matcher = matcher;
        }
    }

    public static int toSchemaType(QName typeName) {
        // A null name, or one equal to "*", puts no constraint on the type.
        if (typeName == null || typeName.equals("*")) return NO_SCHEMA_TYPE;
        int schemaType = BuiltInType.fromString(
            typeName.getLocalPart(), typeName.getNamespaceURI());        
        // anyType, anySimpleType and untyped accept any content, so they are treated the same as
        // no type.
        if (schemaType == BuiltInType.XS_ANYTYPE ||
            schemaType == BuiltInType.XS_ANYSIMPLETYPE ||
            schemaType == BuiltInType.XDT_UNTYPED) {
            schemaType = NO_SCHEMA_TYPE;
        }
        return schemaType;
    }

    public static String toSchemaTypeString(int schemaType) {
        return schemaType == NO_SCHEMA_TYPE
                ? "NO_SCHEMA_TYPE"
                : BuiltInType.asString(schemaType, "ellefen-xs", "ellefen-xs");       
    }

    /**
     * Takes a single kind bit or the full any-kind mask; a combined mask such as 6 falls to the
     * default branch.
     */
    public static String nodeTypeToString(int nodeType) {
        switch (nodeType) {
            case BITMASK_DOCUMENT:
                return "document-node";
            case BITMASK_ELEMENT:
                return "element";
            case BITMASK_ATTRIBUTE:
                return "attribute";
            case BITMASK_TEXT:
                return "text";
            case BITMASK_PI:
                return "processing-instruction";
            case BITMASK_COMMENT:
                return "comment";
            case BITMASK_ANY_KIND:
                return "node";
            default:
                assert false;
                return "UnknownNodeType";
        }
    }

    public static interface Matcher {
        boolean matches(MatchContext ctx);
    }

    protected NodeTest(int nodeTypeMask, MatcherContainer matcher) {
        this.nodeTypeMask = nodeTypeMask;
        this.matcher = matcher;
    }

    public abstract void reset();

    public abstract void finalize(Tree tree);

    /**
     * Defaults to a non-predicate clone.
     */
    public final NodeTest cloneNodeTest() {
        return cloneNodeTest(false);
    }

    public abstract NodeTest cloneNodeTest(boolean isPredicate);

    public abstract boolean equals(NodeTest test);

    public abstract NodeTest union(NodeTest test, short unionMode);

    public abstract boolean isAnyKindTest();

    public abstract boolean isNodeKindTest();

    public abstract boolean isDocumentTest();

    public abstract boolean isTextTest();

    public abstract boolean isAnElementTest();

    /**
     * Holds the properties of one node that a Matcher inspects; nodeType is fixed when it is
     * built, while the other fields can be reset and refilled.
     */
    static class MatchContext {
        final int nodeType;
        boolean filled;
        String localPart;
        String namespaceURI;
        String target;
        int schemaType;

        MatchContext(int nodeType) {
            this.nodeType = nodeType;
            reset();
        }

        /**
         * Clears name, target and type back to their defaults; nodeType is final and keeps its
         * value.
         */
        void reset() {
            filled = true;
            localPart = null;
            namespaceURI = null;
            target = null;
            schemaType = NO_SCHEMA_TYPE;
        }

        void fill() {
            throw new UnsupportedOperationException();
        }

        public String toString() {
            return "{nodeType=" + nodeTypeToString(nodeType) +
                   ",localPart=" + localPart +
                   ",namespaceURI=" + namespaceURI +
                   ",target=" + target +
                   ",schemaType=" + toSchemaTypeString(schemaType) + "}";
        }

        static final MatchContext AnyCommentContext = new MatchContext(
            BITMASK_COMMENT
        );
        static final MatchContext AnyDocumentContext = new MatchContext(
            BITMASK_DOCUMENT
        );
        static final MatchContext AnyTextContext = new MatchContext(
            BITMASK_TEXT
        );
        static final MatchContext AnyKindContext = new MatchContext(
            BITMASK_ANY_KIND
        );
        static {
            // These kinds have no name, so their local part and namespace are set to the empty
            // string in place of the null that reset leaves.
            AnyCommentContext.localPart =
            AnyCommentContext.namespaceURI =
            AnyDocumentContext.localPart =
            AnyDocumentContext.namespaceURI =
            AnyTextContext.localPart =
            AnyTextContext.namespaceURI =
            AnyKindContext.localPart =
            AnyKindContext.namespaceURI = "";
        }
    }
}

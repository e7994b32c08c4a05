package com.qualabex.xquery.mediator.projection;

/**
 * Creates the node tests of projection steps.
 * <p>
 * A kind test (createAnyTest) has no matcher: its node type mask decides alone. A name test of
 * elements or attributes and a target test of processing instructions also match through a
 * NodeTest.MatcherContainer, which clones share when they share the runtime resources.
 * <p>
 * In name tests "*" stands for any local part or any namespace; "" is no namespace.
 */
final class NodeTestFactory {

    /** The wildcard of a name test. */
    static final String ANY_NAME = "*";

    /**
     * @param nodeTypeMask the BITMASK_* kinds the test accepts, 255 for any node
     */
    static NodeTest createAnyTest(int nodeTypeMask) {
        return new AnyTest(nodeTypeMask);
    }

    /**
     * @param nodeTypeMask  2 (element) or 4 (attribute)
     * @param localPart     the local part, "*" for any
     * @param namespaceURI  the namespace, "*" for any, "" or null for no namespace
     * @param interning     intern the names, so that names from an interning parser are
     *                      recognized by identity first
     * @param schemaType    the required type annotation, NodeTest.NO_SCHEMA_TYPE for any
     */
    static NodeTest createNameTest(int nodeTypeMask, String localPart, String namespaceURI,
            boolean interning, int schemaType) {
        assert nodeTypeMask == NodeTest.BITMASK_ELEMENT || nodeTypeMask == NodeTest.BITMASK_ATTRIBUTE;
        assert localPart != null;

        if (namespaceURI == null) {
            namespaceURI = "";
        }
        // element(*) and attribute(*) are kind tests
        if (localPart.equals(ANY_NAME) && namespaceURI.equals(ANY_NAME)
                && schemaType == NodeTest.NO_SCHEMA_TYPE) {
            return new AnyTest(nodeTypeMask);
        }
        if (interning) {
            localPart = localPart.intern();
            namespaceURI = namespaceURI.intern();
        }
        return new NameTest(nodeTypeMask, localPart, namespaceURI, schemaType, null);
    }

    /**
     * @param target the target, null for any processing instruction
     */
    static NodeTest createPITest(String target) {
        if (target == null) {
            return new AnyTest(NodeTest.BITMASK_PI);
        }
        return new PITest(target, null);
    }

    /**
     * The tests made here; union() relies on every node test being one of them.
     */
    private abstract static class FactoryNodeTest extends NodeTest {

        FactoryNodeTest(int nodeTypeMask, MatcherContainer matcher) {
            super(nodeTypeMask, matcher);
        }

        /**
         * @return <code>true</code> if every node matched by test is matched by this test.
         */
        abstract boolean covers(NodeTest test);

        /**
         * UNION_MOST_SPECIFIC gives the test matching the nodes that both tests match,
         * UNION_MOST_GENERAL the test matching the nodes that either test matches. Only a test
         * covering the other one can be that result: otherwise null.
         */
        public final NodeTest union(NodeTest test, short unionMode) {
            assert test != null;
            boolean thisCovers = covers(test);
            boolean testCovers = ((FactoryNodeTest) test).covers(this);

            switch (unionMode) {
                case UNION_MOST_SPECIFIC:
                    if (testCovers) {
                        return this;
                    }
                    return thisCovers ? test : null;
                case UNION_MOST_GENERAL:
                    if (thisCovers) {
                        return this;
                    }
                    return testCovers ? test : null;
                default:
                    assert false;
                    return null;
            }
        }

        public final boolean isAnyKindTest() {
            return isNodeKindTest() && nodeTypeMask == BITMASK_ANY_KIND;
        }

        public final boolean isDocumentTest() {
            return isNodeKindTest() && nodeTypeMask == BITMASK_DOCUMENT;
        }

        public final boolean isTextTest() {
            return isNodeKindTest() && nodeTypeMask == BITMASK_TEXT;
        }

        public final boolean isAnElementTest() {
            return nodeTypeMask == BITMASK_ELEMENT;
        }

        /**
         * The runtime state starts clean once the tree is ready for evaluation.
         */
        public final void finalize(Tree tree) {
            reset();
        }
    }

    /**
     * A kind test: node(), document-node(), element(), attribute(), text(), comment(),
     * processing-instruction(). It keeps no runtime state.
     */
    private static final class AnyTest extends FactoryNodeTest {

        AnyTest(int nodeTypeMask) {
            super(nodeTypeMask, null);
            assert nodeTypeMask != 0;
        }

        public void reset() {
        }

        public NodeTest cloneNodeTest(boolean shareRuntimeResource) {
            return new AnyTest(nodeTypeMask);
        }

        public boolean equals(NodeTest test) {
            return test instanceof AnyTest && test.nodeTypeMask == nodeTypeMask;
        }

        boolean covers(NodeTest test) {
            return (test.nodeTypeMask & ~nodeTypeMask) == 0;
        }

        public boolean isNodeKindTest() {
            return true;
        }

        public String toString() {
            return nodeTypeToString(nodeTypeMask) + "()";
        }
    }

    /**
     * An element or attribute name test, possibly with a wildcard part or a type annotation.
     */
    private static final class NameTest extends FactoryNodeTest {
        final String localPart;
        final String namespaceURI;
        final int schemaType;

        NameTest(int nodeTypeMask, String localPart, String namespaceURI, int schemaType,
                MatcherContainer matcher) {
            super(nodeTypeMask, matcher);
            this.localPart = localPart;
            this.namespaceURI = namespaceURI;
            this.schemaType = schemaType;
            if (this.matcher == null) {
                this.matcher = new MatcherContainer(new NameMatcher(localPart, namespaceURI, schemaType));
            }
        }

        public void reset() {
            ((NameMatcher) matcher.matcher).reset();
        }

        public NodeTest cloneNodeTest(boolean shareRuntimeResource) {
            return new NameTest(nodeTypeMask, localPart, namespaceURI, schemaType,
                    shareRuntimeResource ? matcher : null);
        }

        public boolean equals(NodeTest test) {
            if (!(test instanceof NameTest)) {
                return false;
            }
            NameTest nameTest = (NameTest) test;
            return nameTest.nodeTypeMask == nodeTypeMask
                    && nameTest.localPart.equals(localPart)
                    && nameTest.namespaceURI.equals(namespaceURI)
                    && nameTest.schemaType == schemaType;
        }

        boolean covers(NodeTest test) {
            if (!(test instanceof NameTest)) {
                return false;
            }
            NameTest nameTest = (NameTest) test;
            return nameTest.nodeTypeMask == nodeTypeMask
                    && (localPart.equals(ANY_NAME) || localPart.equals(nameTest.localPart))
                    && (namespaceURI.equals(ANY_NAME) || namespaceURI.equals(nameTest.namespaceURI))
                    && (schemaType == NO_SCHEMA_TYPE || schemaType == nameTest.schemaType);
        }

        public boolean isNodeKindTest() {
            return false;
        }

        public String toString() {
            StringBuffer buf = new StringBuffer(nodeTypeToString(nodeTypeMask));
            buf.append('(');
            if (namespaceURI.equals(ANY_NAME)) {
                buf.append("*:");
            } else if (namespaceURI.length() != 0) {
                buf.append('{').append(namespaceURI).append('}');
            }
            buf.append(localPart);
            if (schemaType != NO_SCHEMA_TYPE) {
                buf.append(", ").append(toSchemaTypeString(schemaType));
            }
            return buf.append(')').toString();
        }
    }

    /**
     * Matches the name and type annotation of an element or attribute. A context without a
     * type annotation (NO_SCHEMA_TYPE, as from untyped input) matches any required type.
     * The outcome for the last names seen is kept until reset: names read from one source
     * repeat as the same String objects.
     */
    private static final class NameMatcher implements NodeTest.Matcher {
        private final String localPart;
        private final String namespaceURI;
        private final int schemaType;
        private final boolean anyLocalPart;
        private final boolean anyNamespace;

        /**
         * Replaced as a whole, so that a matcher shared between readers never mixes the names of
         * one outcome with the result of another.
         */
        private Outcome last;

        NameMatcher(String localPart, String namespaceURI, int schemaType) {
            this.localPart = localPart;
            this.namespaceURI = namespaceURI;
            this.schemaType = schemaType;
            this.anyLocalPart = localPart.equals(ANY_NAME);
            this.anyNamespace = namespaceURI.equals(ANY_NAME);
        }

        void reset() {
            last = null;
        }

        public boolean matches(NodeTest.MatchContext ctx) {
            if (!ctx.filled) {
                ctx.fill();
            }
            String lp = ctx.localPart;
            String ns = ctx.namespaceURI;
            int st = ctx.schemaType;
            Outcome outcome = last;
            if (outcome != null && lp == outcome.localPart && ns == outcome.namespaceURI
                    && st == outcome.schemaType) {
                return outcome.match;
            }

            boolean match = (anyLocalPart || localPart == lp || localPart.equals(lp))
                    && (anyNamespace || namespaceURI == ns || namespaceURI.equals(ns))
                    && (schemaType == NodeTest.NO_SCHEMA_TYPE || st == NodeTest.NO_SCHEMA_TYPE
                        || st == schemaType);

            if (lp != null) {
                last = new Outcome(lp, ns, st, match);
            }
            return match;
        }
    }

    private static final class Outcome {
        final String localPart;
        final String namespaceURI;
        final int schemaType;
        final boolean match;

        Outcome(String localPart, String namespaceURI, int schemaType, boolean match) {
            this.localPart = localPart;
            this.namespaceURI = namespaceURI;
            this.schemaType = schemaType;
            this.match = match;
        }
    }

    /**
     * processing-instruction(target).
     */
    private static final class PITest extends FactoryNodeTest {
        final String target;

        PITest(String target, MatcherContainer matcher) {
            super(BITMASK_PI, matcher);
            this.target = target;
            if (this.matcher == null) {
                this.matcher = new MatcherContainer(new PIMatcher(target));
            }
        }

        public void reset() {
            // the target matcher keeps no state
        }

        public NodeTest cloneNodeTest(boolean shareRuntimeResource) {
            return new PITest(target, shareRuntimeResource ? matcher : null);
        }

        public boolean equals(NodeTest test) {
            return test instanceof PITest && ((PITest) test).target.equals(target);
        }

        boolean covers(NodeTest test) {
            return equals(test);
        }

        public boolean isNodeKindTest() {
            return false;
        }

        public String toString() {
            return "processing-instruction(" + target + ")";
        }
    }

    /**
     * Matches the target of a processing instruction; a context without a target stands for
     * any processing instruction.
     */
    private static final class PIMatcher implements NodeTest.Matcher {
        private final String target;

        PIMatcher(String target) {
            this.target = target;
        }

        public boolean matches(NodeTest.MatchContext ctx) {
            if (!ctx.filled) {
                ctx.fill();
            }
            return ctx.target == null || target.equals(ctx.target);
        }
    }

    // Only static factory methods.
    private NodeTestFactory() {
    }
}

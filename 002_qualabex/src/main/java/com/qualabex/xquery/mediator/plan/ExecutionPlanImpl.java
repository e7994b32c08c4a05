package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.XQXMLMessage;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.PrepareContextImpl;
import com.qualabex.xquery.mediator.UpdateBatchContext;
import com.qualabex.xquery.mediator.algebra.Algebra;
import com.qualabex.xquery.mediator.algebra.AlgebraSerializer;
import com.qualabex.xquery.mediator.algebra.Counter;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.mediator.algebra.XDeclare;
import com.qualabex.xquery.mediator.algebra.XOperator;
import com.qualabex.xquery.mediator.conversion.StaticToSaxon;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.event.PipelineConfiguration;
import com.qualabex.xquery.saxon.om.Axis;
import com.qualabex.xquery.saxon.om.AxisIterator;
import com.qualabex.xquery.saxon.om.FastStringBuffer;
import com.qualabex.xquery.saxon.om.Item;
import com.qualabex.xquery.saxon.om.MutableNodeInfo;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxon.om.NodeInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.pull.UnconstructedParent;
import com.qualabex.xquery.saxon.trans.UncheckedXPathException;
import com.qualabex.xquery.saxon.trans.XPathException;
import com.qualabex.xquery.saxon.tree.DocumentImpl;
import com.qualabex.xquery.saxon.tree.NodeImpl;
import com.qualabex.xquery.saxon.tree.TreeBuilder;
import com.qualabex.xquery.saxon.type.Type;
import com.qualabex.xquery.saxon.value.AtomicValue;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.Int64Value;
import com.qualabex.xquery.saxon.value.QNameValue;
import com.qualabex.xquery.saxon.value.SequenceExtent;
import com.qualabex.xquery.saxon.value.StringValue;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.util.LogManager;
import com.qualabex.xquery.util.Logger;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLUpdateBatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the interface to the execution plan of the XQuery expression.
 * 
 */
public class ExecutionPlanImpl implements ExecutionPlan {
    /**
     * Passed as the inherit flag to every namespace and node insertion made by this class.
     */
    public static final boolean inherit = true;
    
    // Helper sequences to bind the empty sequence and xs:integer to
    public static final Sequence UnboundEmptySequence =
        new Sequence(EmptySequence.getInstance(), false);
    public static final Sequence UnboundOneSequence =
        new Sequence(new Int64Value(1L), false);

    /**
     * Name for this evaluation plan.
     */
    private String name;

    /**
     * Type for this evaluation plan. Same as XOperator.getType().
     */
    private int type;

    /**
     * The location URI of this execution plan. This is used for error reporting
     * at runtime.
     */
    private String locationURI;

    /**
     * The root of all operators.
     */
    private PhysicalOperator root;

    /**
     * Map containing the mapping from the variable name to the index.
     */
    private Map variableToIndexMap;

    /**
     * Map containing the number of references per variable.
     */
    private Map variableReferenceCount;

    /**
     * the order in which the variables are generated.
     */
    private List variableOrder;

    /**
     * Global and library module variables and there binding values. The index
     * relates to the index used internally by the ExecutionPlanImpl, not to the
     * index used in the plan tree! This is set to null if there are no global
     * variables.
     */
    private Map globalVariablesBindings;

    /**
     * Set of external variables that 'must' be bound before execution. This is
     * set to null if there are no external variables required.
     */
    private Set requiredExternalVariables;

    /**
     * Subset of requiredExternalVariables that are still unbound. 
     * This is set to null if there are no required external variables.
     */
    private Set unboundExternalVariables;
    
    /**
     * Indices of the function parameters, may be null.
     */
    private int[] functionParameterIndices;

    /**
     * Map between the QName of all variable declarations and the optional
     * expression used to get a default value for external variables.
     * The key is the variable QName, the expression is a literal or
     * one of the functions fn:true() or fn:false().
     */
    private Map allDefaultVariableDeclaration;
    /**
     * CONSTRUCTOR, generates an unparsed execution plan with the name.
     * 
     * @param name Name of the execution plan.
     */
    public ExecutionPlanImpl(String name) {
        super();

        // The name is required; getName() returns it unchanged.
        assert name != null;
        this.name = name;
    }

    /**
     * Generates the plan.
     * <P>
     * The static tree is translated into a tree of iterators.
     * <P>
     * 
     * @param planPrepareContext Context for preparing the execution plan.
     * @param logicalAlgebra Algebra tree (logical or static) describing the
     *            plan.
     * @param execOnce Specifies whether the plan is to be executed once.
     * @throws XQueryException When an exception was thrown generating the plan.
     */
    public void generate(
        PlanPrepareContext planPrepareContext,
        Algebra logicalAlgebra,
        boolean execOnce) throws XQueryException {
        assert planPrepareContext != null;
        assert logicalAlgebra != null;
        
        Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlan;
        
        if (logger.isLoggable()) {
            logger.log(AlgebraSerializer.getString(logicalAlgebra.getRoot(),
                "FINAL ALGEBRA"));
        }

        type = logicalAlgebra.getType();
        locationURI = logicalAlgebra.getLocationURI();

        // Default expressions of the variable declarations.
        allDefaultVariableDeclaration =
        	((PrepareContextImpl)planPrepareContext).
        		getAllDefaultVariableDeclaration();
        
        // Construct map with mapping from variable name to variable index.
        CurrentVariablesVisitor varVisitor = new CurrentVariablesVisitor();
        // The variable map, reference counts and variable order are all filled before the
        // generator is handed this plan. The global and parameter preparation runs after
        // generation and relies on the same variable map.
        XOperator logicalRoot = logicalAlgebra.getRoot();
        variableToIndexMap = varVisitor.process(logicalRoot);

        // Construct map with the number of references per variable.
        VariableReferenceCountVisitor countVisitor = new VariableReferenceCountVisitor();
        variableReferenceCount = countVisitor.process(logicalRoot, planPrepareContext);

        // For any plan type other than 0, the root must declare exactly one variable. Its count is
        // forced to 2 so that isReferencedOnce() returns false for it.
        if (logicalAlgebra.getType() != Algebra.TYPE_MAIN) {
            Set vars = logicalRoot.getAllDeclaredVariables();
            assert vars.size() == 1;
            String rootVar = (String) vars.iterator().next();
            // A count of 2 is enough: isReferencedOnce() only tests for exactly 1.
            variableReferenceCount.put(rootVar, new Integer(2));
        }

        // Construct a list with the variable order in which they are
        // generated.
        VariableOrderVisitor orderVisitor = new VariableOrderVisitor();
        variableOrder = orderVisitor.process(logicalRoot);

        // Generate a plan.
        ExecutionPlanGeneratorVisitor visitor = new ExecutionPlanGeneratorVisitor();
        root = visitor.generate(planPrepareContext, logicalAlgebra, this, execOnce);

        // Do final preparations related to global and library module variables.
        prepareForGlobalVariables(logicalRoot);

        // Do final preparations related to parameters, if present
        generateFunctionParameterIndices(logicalRoot);

    }

    /**
     * Executes the plan and return an iterator over the values.
     * 
     * @param executionContext Context that contains additional information
     *            required for the execution.
     * @throws XQueryException When the initialization of the PLAN fails.
     * @return the first iterator pipeline.
     */
    public PlanIterator executeQuery(ExecutionContext executionContext) throws XQueryException {
        // The SQL update flag is tested first, so a context flagged both as SQL update and as XUF
        // updating body takes the SQL path.
        if (executionContext.isSqlUpdate()) {
            // SQL update query.
            return executeSqlUpdateQuery(executionContext);
        } else if (executionContext.isXufUpdatingBody()) {
            // XUF updating body
            return executeXufQuery(executionContext);
        } else {
            // Read only query.
            return executeFetchQuery(executionContext);
        }
    }

    /**
     * Executes the plan for read queries, and return an iterator over the values.
     * 
     * @param executionContext Context that contains additional information
     *            required for the execution.
     * @throws XQueryException When the initialization of the PLAN fails.
     * @return the first iterator pipeline.
     */
    private PlanIterator executeFetchQuery(ExecutionContext executionContext) throws XQueryException {
        assert executionContext != null;
        assert !executionContext.isSqlUpdate() && !executionContext.isXufUpdatingBody();

        ExecutionPlanContext planContext = execute(executionContext);

        PlanIterator planIterator = null;
        if (root instanceof PlanIteratorProducer) {
            // Get the iterator related to the (optimized) physical operator.
            planIterator = ((PlanIteratorProducer) root).getPlanIterator(planContext);
        } else {
            // Default to use the standard PlanIterator which uses next() to navigate
            // through the list.
            planIterator = new DefaultPlanIterator(planContext);
        }

        return planIterator;
    }

    /**
     * Executes the plan for updates using XUF and return an iterator over the values. This will fetch all to update the
     * target(s).
     * 
     * <P>
     * 
     * @param executionContext Context that contains additional information required for the execution.
     * @throws XQueryException When the initialization of the PLAN fails.
     * @return the first iterator pipeline.
     */
    private PlanIterator executeXufQuery(ExecutionContext executionContext) throws XQueryException {
        assert executionContext != null;
        assert executionContext.isXufUpdatingBody();

        ExecutionPlanContext planContext = execute(executionContext);

        PlanIterator planIterator = null;
        if (root instanceof PlanIteratorProducer) {
            // Get the iterator related to the (optimized) physical operator.
            planIterator = ((PlanIteratorProducer) root).getPlanIterator(planContext);
        } else {
            // Default to use the standard PlanIterator which uses next() to navigate
            // through the list.
            planIterator = new DefaultPlanIterator(planContext);
        }

        // Fetch all the records so the update(s) will be done.
        fetchAllForUpdate(planIterator);

        return planIterator;
    }

    /**
     * Executes the plan for SQL updates and return an iterator over the values. This will fetch all to get the
     * affected row counts.
     * 
     * @param executionContext Context that contains additional information required for the execution.
     * @throws XQueryException When the initialization of the PLAN fails.
     * @return the first iterator pipeline.
     */
    private PlanIterator executeSqlUpdateQuery(ExecutionContext executionContext) throws XQueryException {
        assert executionContext != null;
        assert executionContext.isSqlUpdate();
        assert executionContext.getUpdateBatchContext() != null;

        // SQL update query.

        // Must be updates with UpdateBatchContext.
        UpdateBatchContext updateBatchContext = executionContext.getUpdateBatchContext();

        // Start the batches before the execution context is created.
        startExecutionUpdates(updateBatchContext);

        PlanIterator planIterator = null;

        try {
            ExecutionPlanContext planContext = execute(executionContext);

            if (root instanceof PlanIteratorProducer) {
                // Get the iterator related to the (optimized) physical operator.
                planIterator = ((PlanIteratorProducer) root).getPlanIterator(planContext);
            } else {
                // Default to use the standard PlanIterator which uses next()
                // to navigate through the list.
                planIterator = new DefaultPlanIterator(planContext);
            }

            // Fetch all the records so the update affected count can be gathered.
            fetchAllForUpdate(planIterator);
            //
            // Execute the batches that have been filled.
            //
            executeDeferredUpdates(updateBatchContext);
        } catch (Throwable exception) {
            // Clean up the updatebatch statements.
            try {
                // A failure while cancelling is swallowed, so the caller sees the original
                // exception. Anything that is not an XQueryException, Errors included, is wrapped
                // in one.
                cancelExecutionUpdates(updateBatchContext);
            } catch (Throwable e) {
            }

            if (exception instanceof XQueryException) {
                throw (XQueryException) exception;
            }
            throw new XQueryException(exception);
        }

        return planIterator;
    }

    /**
     * Applies the added sequence of update primitives onto the tree(s).
     * 
     * @param context the execution plan context.
     * @param pul all updates at that current moment. The PUL contains:
     *            <ul>
     *            <li>insert into/before/after/as first/as last</li>
     *            <li>insert attributes</li>
     *            <li>deletion/replacement/rename of node</li>
     *            <li>replacement of value or element content of a node</li>
     *            </ul>
     * @throws XQueryException Updating could not be applied.
     */
    public void updApplyUpdates(
        ExecutionPlanContext context,
        PUL pul) throws XQueryException {
        Logger logger = LogManager.getInstance().comEllefenXqueryMediatorPlan;
        FastStringBuffer sb = null;
        if (logger.isLoggable()) {
            sb = new FastStringBuffer(128);
            sb.append("APPLYING UPDATES\r\n");
        }

        // A null or empty PUL applies nothing. Entries are applied in the PUL's iteration order,
        // and a primitive value not listed here is skipped silently.
        if (pul != null && !pul.isEmpty()) {
            Iterator iter = pul.iterator();
            while (iter.hasNext()) {
                PULEntry pe = (PULEntry) iter.next();
                switch (pe.primitive) {
                    case 0 : // insert before
                    case 1 : // insert after
                        // Not allowed on document (9) and attribute (2) nodes.
                        if (!checkNodeKindNegative(pe.targetId.getNodeKind(), 
                                new int[] { Type.DOCUMENT, Type.ATTRIBUTE })) {
                            throw MediatorMessage.createException("XUTY0006",
                                pe.location);
                        }
                        updInsertBeforeOrAfter(construct(pe.targetId),
                            item2MutableNodeInfo(pe.content),
                            (pe.primitive == 0));
                        break;

                    // Primitives 2 and 4 are both applied as an insert into with asFirst false,
                    // i.e. after the existing children.
                    case 2 :
                    case 4 :
                        updInsertInto(construct(pe.targetId),
                            item2MutableNodeInfo(pe.content),
                            false);
                        break;

                    case 3 : // insert as first child
                        updInsertInto(construct(pe.targetId),
                            item2MutableNodeInfo(pe.content),
                            true);
                        break;

                    case 5 : // insert attributes
                        // Check for XUDY0024
                        for (int i = 0; i < pe.content.length; i++) {
                            NodeInfo attr = (NodeInfo) pe.content[i];
                            String prefix = attr.getPrefix();
                            String uri = attr.getURI();
                            UpdatePhysOpImpl.checkXUDY0024(pe.targetId, prefix,
                                uri, context);
                        }

                        updInsertAttributes(construct(pe.targetId),
                            item2MutableNodeInfo(pe.content));
                        break;

                    case 6 : // delete
                        updDelete(context, construct(pe.targetId));
                        break;

                    case 7 : // replace node
                        updReplaceNode(context,
                            construct(pe.targetId),
                            item2MutableNodeInfo(pe.content));
                        break;

                    case 8 : // replace value
                        assert pe.content.length == 1;

                        updReplaceValue(construct(pe.targetId),
                            (StringValue) pe.content[0]);
                        break;

                    case 9 : // replace element content
                        assert pe.content.length == 1;

                        updReplaceElementContent(construct(pe.targetId),
                            (StringValue) pe.content[0]);
                        break;

                    case 10 : // rename
                        assert pe.content.length == 1;

                        updRename(construct(pe.targetId),
                            (QNameValue) pe.content[0]);
                        break;

                    default :
                        break;
                }
            }
        }

        if (logger.isLoggable()) {
            logger.log(sb.toString());
        }
    }

    /**
     * Applies an update delete.
     * 
     * @param context the execution plan context.
     * @param target the target of the update.
     * @throws XQueryException in case of any exception.
     */
    public void updDelete(ExecutionPlanContext context, MutableNodeInfo target)
            throws XQueryException {
        assert context != null;
        assert target != null;

        // The parent is read before delete(), so the former parent's namespace declarations can
        // still be copied onto the detached node. Entries whose low 16 bits are zero are skipped;
        // isNamespaceUndeclared treats those as undeclarations.
        NodeInfo parent = target.getParent();
        target.delete();
        // Re-add all namespaces
        if (parent != null) {
            int[] nsCodes = parent.getDeclaredNamespaces(null);
            if (nsCodes != null) {
                for (int i = 0; i < nsCodes.length; i++) {
                    int nsCode = nsCodes[i];
                    if ((nsCode & 0xffff) != 0) {
                        target.addNamespace(nsCode, inherit);
                    }
                }
            }
        }
        // Wrap the deleted node in a new document.
        Configuration config = context.getExecutionContext().getExpressionEvaluator().getConfiguration();
        // The detached node is placed into a fresh imaginary document, which wrap() builds.
        wrap(config, target);
    }

    /**
     * Applies an update insert-before/after.
     * 
     * @param target the target of the update.
     * @param source the content of the update.
     * @param before boolean determines if the content must be inserted before or after.
     */
    public void updInsertBeforeOrAfter(
        MutableNodeInfo target,
        NodeInfo[] source,
        boolean before) {
        target.insertSiblings(source, before, inherit);
    }

    /**
     * Applies an update insert-into/first/last.
     * 
     * @param target the target of the update.
     * @param source the content of the update.
     * @param asFirst boolean determines if the content must be inserted as first or as last.
     */
    public void updInsertInto(
        MutableNodeInfo target,
        NodeInfo[] source,
        boolean asFirst) {
        // With assertions off, any other array type is copied into a NodeImpl[] first.
        // System.arraycopy throws ArrayStoreException if an element is not a NodeImpl.
        assert source instanceof NodeImpl[];
        if (!(source instanceof NodeImpl[])) {
            // Convert to a NodeImpl[] as required by insertChildren
            NodeImpl[] fix = new NodeImpl[source.length];
            System.arraycopy(source, 0, fix, 0, source.length);
            source = fix;
        }
        target.insertChildren(source, asFirst, inherit);
    }

    /**
     * Applies an update insert-attributes.
     * 
     * @param target the target of the update.
     * @param source the content of the update.
     * @throws XQueryException in case of any exception.
     */
    public void updInsertAttributes(
        MutableNodeInfo target,
        NodeInfo[] source) throws XQueryException {

        for (int i = 0; i < source.length; i++) {
            int nameCode = source[i].getNameCode();

            // Check for XUDY0021
            if (target.getAttributeValue(source[i].getFingerprint()) != null) {
                throw MediatorMessage.createException("XUDY002101", source[i].getLocalPart());
            }

            //
            // If the namespace still needs to be added, add it...
            //
            int nsCode =
                source[i].getNamePool().getNamespaceCode(nameCode);
            // An nsCode of 0 counts as declared, so an unprefixed name in no namespace never adds
            // a declaration.
            if (!isNamespaceDeclared(nsCode, target)) {
                target.addNamespace(nsCode, inherit);
            }

            // Put a copy of the string value of the attribute on the target
            target.putAttribute(nameCode, 631,
                source[i].getStringValueCS(), 0);
        }
    }

    /**
     * Applies the rename update, declaring the namespace of the new name if needed.
     * 
     * @param target the target of the update.
     * @param newName the new name.
     * @throws XQueryException in case of any exception.
     */
    public void updRename(MutableNodeInfo target, QNameValue newName)
        throws XQueryException {
        // Verify namespace declaration
        int newNameCode =
            target.getNamePool().allocate(
                newName.getPrefix(),
                newName.getNamespaceURI(),
                newName.getLocalName());
        int nsCode = target.getNamePool().getNamespaceCode(newNameCode);
        // A return of -1 means the pool has no namespace code for this name yet. It is allocated
        // and then read back.
        if (nsCode == -1) {
            // Added but not declared so declare it
            target.getNamePool().allocateNamespaceCode(newNameCode);
            nsCode = target.getNamePool().getNamespaceCode(newNameCode);
        }

        if ((nsCode & 0xffff) != 0) { // declares a prefix
            // Add namespace on the parent
            MutableNodeInfo nsTarget = target;
            // An attribute cannot carry namespace declarations itself, so the declaration goes on
            // its parent element. A parentless attribute gets none.
            if (nsTarget.getNodeKind() == Type.ATTRIBUTE) {
                // For an attribute, use the parent
                nsTarget = (MutableNodeInfo) nsTarget.getParent();
            }
            if (nsTarget != null
                && !isNamespaceDeclaredByAncestor(nsCode, nsTarget)) {
                nsTarget.addNamespace(nsCode, inherit);
            }
        }

        // Rename the target
        target.rename(newNameCode);
    }

    /**
     * Applies the replace-element-content update.
     * 
     * @param target the target of the update.
     * @param text the new content; nothing is done if null.
     */
    public void updReplaceElementContent(
        MutableNodeInfo target,
        StringValue text) {
        // A null text leaves the target unchanged.
        if (text != null) {
            target.replaceStringValue(text.getStringValueCS());
        }
    }

    /**
     * gets the duplicate attribute of the array (as attribute target but only those who are in conflict with another
     * one). Linear search as there will never be that many child attributes.
     * 
     * @param attributes the attributes.
     * @return the first one that is in conflict.
     */
    private NodeInfo getDuplicateAttribute(NodeInfo[] attributes) {
        assert attributes != null;
        assert attributes.length > 1;

        // Brute force search (n*n) for duplicate attributes of the replacement.
        NodeInfo attribute = null;
        // Both loops stop at the first match, and the result is attributes[i] for the smallest i
        // that has a partner. With fingerprints [x, y, x], index 0 is returned. The caller must
        // pass at least two attributes.
        for (int i = 0; i < attributes.length && attribute == null; i++) {
            for (int j = 0; j < attributes.length && attribute == null; j++) {
                assert attributes[i].getNodeKind() == Type.ATTRIBUTE;

                if (i == j) {
                    continue;
                }

                if (attributes[i].getFingerprint() == attributes[j]
                    .getFingerprint()) {
                    attribute = attributes[i];
                }
            }
        }
        return attribute;
    }

    /**
     * gets (an) attribute of the replacement set of nodes that is already in place (as another attribute in the
     * element).
     * 
     * @param element the target element
     * @param attribute the target attribute (part of the element).
     * @param replacement the replacement nodes.
     * @return null if no duplicate is found otherwise the first in conflict.
     */
    private NodeInfo getDuplicateAttribute(
        NodeInfo element,
        NodeInfo attribute,
        NodeInfo[] replacement) {
        assert element != null;
        assert element.getNodeKind() == Type.ELEMENT;

        assert attribute != null;
        assert attribute.getNodeKind() == Type.ATTRIBUTE;
        assert attribute.getParent() == element;

        assert replacement != null;
        assert replacement.length > 0;

        // Search the element for attributes of the replacement.
        NodeInfo duplicate = null;
        for (int i = 0; i < replacement.length && duplicate == null; i++) {
            assert replacement[i].getNodeKind() == Type.ATTRIBUTE;

            int fingerPrint = replacement[i].getFingerprint();
            // A replacement with the same fingerprint as the attribute being replaced is not a
            // conflict, because that attribute is the one being removed. With element attributes
            // {a, b}, replacing a with [a, c] finds nothing, while [b] returns b.
            if (fingerPrint != attribute.getFingerprint()
                && element.getAttributeValue(fingerPrint) != null) {
                duplicate = replacement[i];
            }
        }

        return duplicate;
    }

    /**
     * Applies the replace-node update.
     * 
     * @param context the execution plan context.
     * @param target the target of the update.
     * @param replacement the replacement nodes.
     * @throws XQueryException in case of any exception.
     */
    public void updReplaceNode(
        ExecutionPlanContext context,
        MutableNodeInfo target,
        NodeInfo[] replacement) throws XQueryException {
        assert context != null;
        assert target != null;
        assert replacement != null;

        //
        // Check if this involves delete.
        //
        if (replacement.length == 0) {
            updDelete(context, target);
            return;
        }

        //
        // Check that no duplicate attributes will be added.
        //
        if (target.getNodeKind() == Type.ATTRIBUTE) {
            if (replacement.length > 1) {
                NodeInfo duplicate = getDuplicateAttribute(replacement);
                if (duplicate != null) {
                    // Duplicate attributes within the replacement
                    throw MediatorMessage.createException("XUDY002101", duplicate.getLocalPart());
                }
            }
            NodeInfo duplicate =
                getDuplicateAttribute(
                    target.getParent(),
                    target,
                    replacement);
            if (duplicate != null) {
                // Check for XUDY0021
                throw MediatorMessage.createException("XUDY002101", duplicate.getLocalPart());
            }
        }

        //
        // Protect namespace declarations
        //
        for (int i = 0; i < replacement.length; i++) {
            NodeInfo nodeInfo = replacement[i];

            // attribute (2) or processing instruction (7)
            if ((nodeInfo.getNodeKind() == Type.ATTRIBUTE)
                || (nodeInfo.getNodeKind() == Type.PROCESSING_INSTRUCTION)) {
                // Handle the prefix
                int nameCode = nodeInfo.getNameCode();
                int nsCode =
                    target.getParent().getNamePool().getNamespaceCode(
                        nameCode);
                if ((nsCode & 0xffff) != 0) {
                    ((MutableNodeInfo) target.getParent()).addNamespace(
                        nsCode,
                        inherit);
                }
            }
        }

        // All pre-checks done, do the actual replace.
        target.replace(replacement, true);
    }

    /**
     * Applies the replace-value update.
     * 
     * @param target the target of the update.
     * @param value the new value.
     * @throws XQueryException in case of any exception.
     */
    public void updReplaceValue(
        MutableNodeInfo target,
        StringValue value) throws XQueryException {
        // attribute, text, comment or processing instruction
        assert target.getNodeKind() == Type.ATTRIBUTE
            || target.getNodeKind() == Type.TEXT
            || target.getNodeKind() == Type.COMMENT
            || target.getNodeKind() == Type.PROCESSING_INSTRUCTION;

        // The value must be non-null.
        target.replaceStringValue(value.getStringValueCS());
    }

    /**
     * Checks if the kind of this node is allowed to be applied onto.
     * 
     * @param nodeKind the node kind of the node.
     * @param allowedKinds the allowed kinds (OR).
     * @return true if at least one of the kinds match.
     */
    public boolean checkNodeKind(int nodeKind, int[] allowedKinds) {
        // An empty allowedKinds array yields false.
        boolean correct = false;
        for (int i = 0; i < allowedKinds.length; i++) {
            if (nodeKind == allowedKinds[i]) {
                correct = true;
                break;
            }
        }
        return correct;
    }

    /**
     * Checks if the kind of this node is NOT allowed to be applied onto.
     * 
     * @param nodeKind the node kind of the node.
     * @param notAllowedKinds the not allowed kinds (AND).
     * @return true if not ONE of the kinds match.
     */
    public boolean checkNodeKindNegative(int nodeKind, int[] notAllowedKinds) {
        // An empty notAllowedKinds array yields true, so every kind passes.
        boolean correct = true;
        for (int i = 0; i < notAllowedKinds.length; i++) {
            if (nodeKind == notAllowedKinds[i]) {
                correct = false;
                break;
            }
        }
        return correct;
    }

    /**
     * Verifies if a namespace is declared within a target node.
     * 
     * @param nsCode the namespace code.
     * @param target the target of the verification.
     * @return true if declared.
     */
    public boolean isNamespaceDeclared(int nsCode, NodeInfo target) {
        assert target != null;

        // Code 0 always counts as declared. Any other code must match a declaration exactly, in
        // both prefix and URI.
        if (nsCode == 0) {
            return true;
        }

        // Loop through all declared namespaces
        boolean found = false;
        int[] nsCodes = target.getDeclaredNamespaces(null);
        for (int j = 0; j < nsCodes.length; j++) {
            if (nsCodes[j] == nsCode) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Verifies if a prefix is undeclared within a target node.
     * 
     * @param nsCode the namespace code.
     * @param target the target of the verification.
     * @return true if undeclared.
     */
    public boolean isNamespaceUndeclared(int nsCode, NodeInfo target) {
        assert target != null;

        // Code 0 is never treated as undeclared.
        if (nsCode == 0) {
            return false;
        }

        // Loop through all declared namespaces
        boolean found = false;
        int[] nsCodes = target.getDeclaredNamespaces(null);
        for (int j = 0; j < nsCodes.length; j++) {
            // An entry whose low 16 bits are zero, with the same prefix index as nsCode, counts as
            // undeclaring that prefix.
            if ((nsCodes[j] & 0xffff) == 0
                && NamePool
                    .getPrefixIndex(nsCodes[j]) == NamePool
                    .getPrefixIndex(nsCode)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Verifies if a prefix is declared by an ancestor.
     * 
     * @param nsCode the namespace code.
     * @param target the target of the verification.
     * @return true if declared by an ancestor element.
     */
    public boolean isNamespaceDeclaredByAncestor(int nsCode, NodeInfo target) {
        assert target != null;

        if (nsCode == 0) {
            return true;
        }

        // The walk goes up through element parents only. The first element that declares the
        // namespace gives true, the first that undeclares the prefix gives false, and reaching a
        // non-element parent, such as a document, gives false.
        NodeInfo parent = target.getParent();
        if (parent != null && parent.getNodeKind() == Type.ELEMENT) {
            if (isNamespaceDeclared(nsCode, parent)) {
                return true;
            }
            if (isNamespaceUndeclared(nsCode, parent)) {
                return false;
            }
            return isNamespaceDeclaredByAncestor(nsCode, parent);
        }
        return false;
    }

    /**
     * Takes all the contents of the nodes and transforms it to a NodeInfo[].
     * 
     * @param in The collection of the building blocks to be contained in the transformed node.
     * @return an instance of the NodeInfo object.
     * @throws XPathException in case of any exception.
     */
    public static MutableNodeInfo[] item2MutableNodeInfo(Item[] in)
        throws XPathException {
        // The array is allocated as NodeImpl[], so updInsertInto accepts the result without
        // copying. Every item must be a node that construct() accepts; other items fail in the
        // cast.
        NodeImpl[] out = new NodeImpl[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (NodeImpl) construct((NodeInfo) in[i]);
        }
        return out;
    }

    /**
     * Joins the string values of the atomic values with single spaces and returns them as one text
     * node. For the values 1, "a" and 2.5 the text is "1 a 2.5". Every element of the list must be
     * an AtomicValue.
     */
    public static NodeInfo atomic2Text(Configuration config, ArrayList in)
        throws XQueryException {
        FastStringBuffer sb = new FastStringBuffer(16);
        Iterator iter = in.iterator();
        while (iter.hasNext()) {
            AtomicValue av = (AtomicValue) iter.next();
            sb.append(av.getStringValue());
            if (iter.hasNext()) {
                sb.append(" ");
            }
        }
        return atomic2Text(config, sb.toString());
    }

    public static NodeInfo atomic2Text(Configuration config, String in)
        throws XQueryException {
        NodeInfo out;
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TreeBuilder tb = new TreeBuilder();
        tb.setPipelineConfiguration(pipe);
        tb.open();
        tb.startDocument(0);
        tb.characters(in, 0, 0);
        tb.endDocument();
        tb.close();
        DocumentImpl doc = (DocumentImpl) (tb).getCurrentRoot();
        // The holding document is marked imaginary, and the caller gets only the text node under
        // it.
        doc.setImaginary(true);
        out = doc.getFirstChild();
        return out;
    }

    /**
     * Converts an atomic value to a text node; nodes are returned unchanged.
     * 
     * @param in the item to convert.
     * @return a text node for an atomic value, otherwise the node itself.
     * @throws XQueryException in case of any exception.
     */

    public static NodeInfo item2NodeInfo(Configuration config, Item in)
        throws XQueryException {
        // This builds the text node the same way as atomic2Text(String), but without marking the
        // document imaginary. Non-atomic items are returned as they are, cast to NodeInfo.
        if (in instanceof AtomicValue) {
            NodeInfo out;
            PipelineConfiguration pipe = config.makePipelineConfiguration();
            TreeBuilder tb = new TreeBuilder();
            tb.setPipelineConfiguration(pipe);
            tb.open();
            tb.startDocument(0);
            tb.characters(in.getStringValueCS(), 0, 0);
            tb.endDocument();
            tb.close();
            DocumentImpl doc =
                (DocumentImpl) (tb).getCurrentRoot();
            out = doc.getFirstChild();
            return out;
        } else {
            return (NodeInfo) in;
        }
    }

    /**
     * This (deep)copies a list of nodes/values into a Value.
     * 
     * @param in Sequence of iterator [node or value]
     * @return SequenceExtent
     * @throws XQueryException 
     */
    public static Sequence  copy(Configuration config, Sequence in) throws XQueryException {
        // The result is wrapped in a new Sequence with false as its second argument, the same flag
        // used for the static helper sequences.
        Value value = in.getValue();
        Value copy = copy(config, value);
        return new Sequence(copy, false);
    }

    /**
     * This (deep)copies a list of nodes/values into a Value.
     * 
     * @param in ValueExtent contains a list of values some are SingletonNode.
     * @return SequenceExtent containing all the same as {@link Value} argument with some Nodes converted to
     *         MutableNodeInfo.
     * @throws XQueryException in case of any exception. i.e. not copied
     */
    public static Value copy(Configuration config, Value in)
        throws XQueryException {
        Value out;
        int i = 0;
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TreeBuilder tb = new TreeBuilder();
        tb.setPipelineConfiguration(pipe);
        // The array is sized from getLength(), so the iteration must not yield more items than
        // that. Atomic values are copied with their own type label.
        Item[] list = new Item[in.getLength()];
        SequenceIterator iterator = in.iterate();
        for (Item current = iterator.next(); current != null; current = iterator.next()) {
            tb.open();
            if (current instanceof UnconstructedParent) {
                // An UnconstructedParent is materialized through construct() first, so that copy()
                // runs on a MutableNodeInfo. The builder is opened and closed once per item, so
                // each copied node gets its own root, taken from getCurrentRoot() straight after
                // the copy.
                construct((NodeInfo) current).copy(tb, 2, true, 0);
                NodeInfo copy = tb.getCurrentRoot();
                list[i++] = copy;
            } else if (current instanceof AtomicValue) {
                list[i++] =
                    ((AtomicValue) current).copyAsSubType(
                        ((AtomicValue) current).getTypeLabel());
            } else {
                ((NodeInfo) current).copy(tb, 2, true, 0);
                NodeInfo copy = tb.getCurrentRoot();
                list[i++] = copy;
            }
            tb.close();
        }
        out = new SequenceExtent(list);
        return out;
    }

    /**
     * This (deep)copies a node.
     * 
     * @param in the node to be copied.
     * @return a copy of the node (within a Document, or a dummy Element for other kinds).
     * @throws XQueryException in case of any exception. i.e. not copied
     */
    public static MutableNodeInfo copy(Configuration config, NodeInfo in)
        throws XQueryException {
        MutableNodeInfo out;
        // An UnconstructedParent is copied as it is: constructing it makes a tiny tree, which is
        // not mutable, and copy() below reads any node.

        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TreeBuilder tb = new TreeBuilder();
        tb.setPipelineConfiguration(pipe);

        tb.open();
        
		// A node that is not a document is built inside a dummy element within a new document,
		// because an attribute cannot stand on its own. For an attribute, startContent() is
		// delayed until after the copy, so the attribute lands on the dummy element and does not
		// become content. Every other kind starts content first.
		if (in.getNodeKind() != Type.DOCUMENT) {
			// not a document
			tb.startDocument(0);
			// need dummy "parent" element because the source can be an
			// attribute node
			NamePool n = in.getNamePool();
			// The dummy element lives in no namespace and uses the node's own name pool. It is
			// only scaffolding and never reaches the caller.
			short nsCode = (short) n.allocateNamespaceCode("", "");
			int nameCode = n.allocate("", nsCode, "dummy");
			tb.startElement(nameCode, -1, 0, 0);
			if (in.getNodeKind() != Type.ATTRIBUTE) {
				tb.startContent();
			}
		}

		in.copy(tb, 2, true, 0);
		
		if (in.getNodeKind() == Type.ATTRIBUTE) {
			tb.startContent();
		}
		if (in.getNodeKind() != Type.DOCUMENT) {
			tb.endElement();
			tb.endDocument();
		}
		tb.close();

        DocumentImpl doc =
            (DocumentImpl) (tb).getCurrentRoot();

        // The copy is pulled back out of the scaffold. For an attribute, it is the first item on
        // the dummy element's attribute axis. For a document, it is the document itself, which is
        // not marked imaginary. For any other kind, it is the dummy element's first child.
        switch (in.getNodeKind()) {
            case Type.ATTRIBUTE : // attribute
                {
                    doc.setImaginary(true);
                    NodeInfo parent = doc.getFirstChild();
                    AxisIterator ai = parent.iterateAxis(Axis.ATTRIBUTE); // attribute axis
                    out = (MutableNodeInfo) ai.next();
                    break;
                }
            case Type.DOCUMENT : // document
                out = doc;
                break;
            default :
                {
                    doc.setImaginary(true);
                    NodeInfo parent = doc.getFirstChild();
                    AxisIterator ai = parent.iterateAxis(Axis.CHILD); // child axis
                    out = (MutableNodeInfo) ai.next();
                    break;
                }
        }
        return out;
    }

    /**
     * This wraps within a new document/element to allow influencing (as in a previous delete or rename. Just to be sure
     * it's not linked to the original.
     * 
     * @param in the node to be wrapped.
     * @return the new document containing the node (directly or within a dummy Element).
     * @throws XQueryException in case of any exception.
     */

    public static DocumentImpl wrap(Configuration config, NodeInfo in)
        throws XQueryException {
        DocumentImpl out;
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TreeBuilder tb = new TreeBuilder();
        tb.setPipelineConfiguration(pipe);

        tb.open();
        tb.startDocument(0);

        // need dummy parent for attribute node
        if (in.getNodeKind() == Type.ATTRIBUTE) {
            // The dummy parent is created in the default name pool and left empty. The attribute
            // is added to it after the document is closed.
            NamePool n = NamePool.getDefaultNamePool();
            short nsCode = (short) n.allocateNamespaceCode("", "");
            int nameCode = n.allocate("", nsCode, "dummy");
            tb.startElement(nameCode, -1, 0, 0);
            tb.startContent();
            tb.endElement();
        }
        tb.endDocument();
        tb.close();
        out = (DocumentImpl) tb.getCurrentRoot();
        out.setImaginary(true);
        NodeImpl pos = out;
        if (in.getNodeKind() == Type.ATTRIBUTE) {
            pos = (NodeImpl) out.getFirstChild();
        }
        // The node is inserted only after the scaffold document is closed. It goes directly under
        // the document, or under the empty dummy element when it is an attribute. The caller gets
        // the document, not the node.
        pos.insertChildren(new NodeInfo[] { in }, true, false);
        return out;
    }

    /**
     * This constructs the target if is of a special instance (as of attribute type)
     * 
     * @param in The NodeInfo to be transformed in an instance that can hold updates.
     * @return an instance of the NodeInfo object.
     * @throws XPathException 
     */
    public static MutableNodeInfo construct(NodeInfo in) throws XPathException {
        MutableNodeInfo out;
        // An UnconstructedParent is materialized through its self axis. The unchecked exception
        // thrown by the iterator is turned back into the checked XPathException it carries.
        if (in instanceof UnconstructedParent) {
            AxisIterator ai;
            try {
                ai = ((UnconstructedParent) in).iterateAxis(Axis.SELF /* self axis */);
                out = (MutableNodeInfo) ai.next();
            } catch (UncheckedXPathException uxpe) {
                throw uxpe.getXPathException();
            }
        } else if (in instanceof MutableNodeInfo) {
            out = (MutableNodeInfo) in;
        } else {
            throw new RuntimeException(XQXMLMessage.Messages.getMessage("XQ0000"));
        }
        return out;
    }

    /**
     * Executes the plan, but take the first context from the ExecutionContext.
     * 
     * @param executionContext Context that contains additional information
     *            required for the execution.
     * @throws XQueryException When the initialization of the PLAN fails.
     * @return the execution context that belongs to the first operator.
     */
    public ExecutionPlanContext execute(ExecutionContext executionContext)
        throws XQueryException {
        return execute(executionContext, null, null);
    }

    /**
     * Executes the plan, but take the first context from the ExecutionContext.
     * Use specified initial current values to be used in the first fetch on the iterator.
     * 
     * @param executionContext Context that contains additional information
     *            required for the execution.
     * @param initialValues the data in XML format.
     * @param initialCurrentsIndices the indices of the yet unassigned current streams.
     * @throws XQueryException When the initialization of the PLAN fails.
     * @return the execution context that belongs to the first operator.
     */
    public ExecutionPlanContext execute(
        ExecutionContext executionContext,
        Sequence[] initialValues,
        int[] initialCurrentsIndices) throws XQueryException {
        int nrOfCurrentVariables = variableToIndexMap.size();
        ExecutionPlanContext evaluationPlanContext =
            new ExecutionPlanContextImpl(executionContext, this, nrOfCurrentVariables, nrOfStreamTrees);

        // Set the data for the initial currents.
        if (initialCurrentsIndices != null) {
            assert initialCurrentsIndices.length == initialValues.length;

            for (int ix = 0; ix < initialCurrentsIndices.length; ix++) {
                evaluationPlanContext.setCurrentVariable(
                		initialCurrentsIndices[ix],
                		initialValues[ix]);
            }
        }
        try {
            //
            // Bind the default variable declarations and then global and external
            // variables.
            //
            bindDefaultVariableDeclarations(evaluationPlanContext);
            bindGlobalVariables(evaluationPlanContext);

            //
            // Create the first execution plan context for the first operator.
            //
            PhysicalOperatorContext rootContext = root.execute(evaluationPlanContext, null);

            // Set the root context.
            evaluationPlanContext.setRootContext(rootContext);
        } catch (XQueryException pe) {
            // The plan context is closed before the exception is rethrown, so a failed
            // root.execute() never hands back a half-built context. Only XQueryException is caught
            // here.
            evaluationPlanContext.close();
            throw pe;
        }

        return evaluationPlanContext;
    }

    /**
     * Returns the next tuple from the execution plan. <BR>
     * <B>Pre-conditions:</B>
     * <UL>
     * <LI>Execution plan is already prepared.</LI>
     * <LI>Has Next == true.</LI>
     * </UL>
     * <B>Post-conditions:</B>
     * <UL>
     * <LI>Returns next tuple.</LI>
     * </UL>
     * 
     * @param planContext Context containing the temporary storage of backtracking
     *            iterations.
     * @return next tuple.
     * @throws XQueryException
     */
    public XTuple next(ExecutionPlanContext planContext) throws XQueryException {
        assert planContext.getExecutionPlan() == this;

        // Requires a context created by execute() on this same plan, so that its root context is
        // set.
        return root.next(planContext, planContext.getRootContext());
    }

    /**
     * Gets the indices of current for zero or more variable names.
     * 
     * @param vars Names of the variables for which the indices are requested.
     * @return indices for the variables.
     */
    public int[] getIndicesOfVariables(String[] vars) {
        int[] indices = new int[vars.length];
        for (int i = 0; i < indices.length; i++) {
            // An unknown name yields -1 at its position.
            indices[i] = getIndexForVariable(vars[i]);
        }
        return indices;
    }

    /**
     * Gets the indices of current for zero or more variable names.
     * 
     * @param vars Names (String) of the variables for which the indices are
     *            requested.
     * @return indices for the variables.
     */
    public int[] getIndicesOfVariables(Collection vars) {
        int[] indices = new int[vars.size()];
        int i = 0;
        Iterator iter = vars.iterator();
        while (iter.hasNext()) {
            String var = (String) iter.next();
            indices[i++] = getIndexForVariable(var);
        }
        return indices;
    }

    /**
     * Returns the location URI. Needed for error reporting.
     * 
     * @return
     */
    public String getLocationURI() {
        return locationURI;
    }

    /**
     * returns the name of the Plan.
     * 
     * @return name of plan.
     */
    public String getName() {
        return name;
    }

    /**
     * returns the type of the Plan.
     * 
     * @return type of Expression.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the function parameter indices.
     * Indices can be used to set( Sequence) a value
     * on a plan through planContext.
     * 
     * @return array of integers. May be null.
     */
    public int[] getFunctionParameterIndices()
    {
        return functionParameterIndices;
    }

    /**
     * Not supported on the plan itself.
     * 
     * @throws XQueryException
     */
    public void close() throws XQueryException {
        // The plan itself is not closed; execution state belongs to the ExecutionPlanContext that
        // execute() returns.
        assert false;
    }

    // ///////////////////////////////////////////////
    // Non interface methods and operators
    // ///////////////////////////////////////////////

    /**
     * Returns the index used to reference a variable when the plan is active.
     * 
     * @param name Name of the variable.
     * @return the index, or -1 if the variable is unknown.
     */
    public int getIndexForVariable(String name) {
        Integer index = (Integer) variableToIndexMap.get(name);
        if (index != null) {
            return index.intValue();
        } else {
            return -1;
        }
    }

    /**
     * Determines if variable is referenced once.
     * 
     * @param name Name of the variable.
     * @return True if referenced once or unknown. False otherwise.
     */
    public boolean isReferencedOnce(String name) {
        return isReferencedOnce((Integer) variableReferenceCount.get(name));
    }

    /**
     * Helper method for external classes that share the same logic.
     * 
     * @param referenceCount
     * @return
     */
    public static boolean isReferencedOnce(Integer referenceCount) {
        // A null count means the variable has no entry and is treated as referenced once. Only an
        // exact count of 1 gives true otherwise.
        return referenceCount == null ? true : referenceCount.intValue() == 1;
    }

    Comparator comp = new Comparator() {
        public int compare(Object first, Object second) {
            String varName1 = getName(first);
            String varName2 = getName(second);

            return variableOrder.indexOf(varName1)
                - variableOrder.indexOf(varName2);
        }

        private String getName(Object var) {
            if (var instanceof String) {
                return (String) var;
            } else {
                assert var instanceof VarName;
                // A VarName is compared by the local part of its QName only, so two names that
                // differ only in namespace get the same position.
                return ((VarName) var).getName().getLocalPart();
            }
        }
    };

    /**
     * get the comparator that is used to sort the list (i.e. the order of the
     * variables)
     * 
     * @return the comparator
     */
    Comparator getVariableOrderComparator() {
        return comp;
    }

    /**
     * Returns the root operator.
     * 
     * @return
     */
    PhysicalOperator getRoot() {
        return root;
    }

    String getVariable(int index) {
        // This is a reverse lookup by linear scan over an unordered map. It returns null when no
        // variable has the index.
        Iterator it = variableToIndexMap.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Integer val = (Integer) variableToIndexMap.get(key);
            if (val.intValue() == index)
                return key;
        }
        return null;
    }

    /**
     * @return variableToIndexMap
     */
    protected Map getVariableToIndexMap() {
        return this.variableToIndexMap;
    }

    /**
     * @return the variableReferenceCount
     */
    protected Map getVariableReferenceCount() {
        return this.variableReferenceCount;
    }

    /**
     * @return the variableOrder
     */
    protected List getVariableOrder() {
        return this.variableOrder;
    
    }

    short nrOfStreamTrees = 0;
    Map streamTreeToOperatorCounter;

    public int getNrOfStreamingPlans(int streamTreeId) {
        // The streamTreeId must already have a Counter registered. The key is boxed so that it
        // matches the Integer keys of the map.
        assert streamTreeToOperatorCounter.containsKey(new Integer(streamTreeId));
        return 
            ((Counter) streamTreeToOperatorCounter.get(new Integer(streamTreeId)))
            .counter;
    }

    //
    // Support Methods for Logging.
    //
    // helper for log
    String getVariableMapToString() {
        Map variableToIndexMap = getVariableToIndexMap();
        Iterator it = variableToIndexMap.keySet().iterator();
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        while (it.hasNext()) {
            Object key = it.next();
            buffer.append("[");
            buffer.append((String) key);
            buffer.append(",");
            buffer.append(((Integer) variableToIndexMap.get(key)).toString());
            buffer.append("]");
        }
        buffer.append("]");
        return buffer.toString();
    }

    // helper for log
    String getVariableReferenceCountToString() {
        Map variableReferenceCount = getVariableReferenceCount();
        Iterator it = variableReferenceCount.keySet().iterator();
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        while (it.hasNext()) {
            Object key = it.next();
            buffer.append("[");
            buffer.append((String) key);
            buffer.append(",");
            buffer.append(((Integer) variableReferenceCount.get(key)).toString());
            buffer.append("]");
        }
        buffer.append("]");
        return buffer.toString();
    }

    // helper for log
    String getVariableOrderToString() {
        List variableOrder = getVariableOrder();
        Iterator it = variableOrder.iterator();
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        while (it.hasNext()) {
            String var = (String) it.next();
            buffer.append(var);
            buffer.append(", ");
        }
        // Trims the trailing ", ", so the output looks like "[a, b]". For an empty list the result
        // is "[]".
        if (buffer.length() > 2)
            buffer.setLength(buffer.length() - 2);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Get and store the details of any global and library module variables. The
     * details are minimal at this point and must be extended
     * (bindGlobalVariables) with the values during execution.
     * 
     * @param logicalRoot
     */
    public void prepareForGlobalVariables(XOperator logicalRoot) {
        assert logicalRoot != null;

        // Find the abstraction of global and library module variables.
        XDeclare xdeclare = XDeclare.findXDeclare(logicalRoot);
        if (xdeclare == null) {
            return;
        }

        Iterator iter = xdeclare.getAllDeclaredVariables().iterator();
        while (iter.hasNext()) {
            String targetVariable = (String) iter.next();
            XDeclare.Var var = xdeclare.getVariable(targetVariable);

            // Only prolog variables (OMIT function parameter declarations!)
            if (var.isProlog()) {
                // Only create binding map when needed.
                if (globalVariablesBindings == null) {
                    // The map exists as soon as one prolog variable exists, even when none is
                    // external. From then on bindGlobalVariables and
                    // bindDefaultVariableDeclarations do their work.
                    globalVariablesBindings = new HashMap();
                }

                // Check if external.
                if (var.isExternal()) {
                    if (requiredExternalVariables == null) {
                        requiredExternalVariables = new HashSet();
                    }
                    requiredExternalVariables.add(targetVariable);
                }
            }
        }

        // Create a copy of the required external variables that remain
        // unbound.
        if (requiredExternalVariables != null) {
            // A separate copy is kept, so the required set stays complete while bindings remove
            // names from the unbound set. clearExternalVariableBindings rebuilds from that full
            // set.
            unboundExternalVariables = new HashSet(requiredExternalVariables);
        }
    }

    /**
     * Bind a global or library module variable to a value.
     * 
     * @param name
     * @param value
     */
    public void bindGlobalVariable(String name, Sequence value) {
        assert name != null;
        assert value != null;

        int index = getIndexForVariable(name);
        // Ignore unused variables and dummy variables.
        if (index == -1) {
            return;
        }

        // Store the value.
        assert globalVariablesBindings != null;
        globalVariablesBindings.put(new Integer(index), value);

        // Remove name of the set of unbound external variables.
        if (unboundExternalVariables != null) {
            unboundExternalVariables.remove(name);
        }
    }

    /**
     * Used when an execution plan is reused multiple times. The external
     * variables need to be unbound and the need to be bound again before use.
     */
    public void clearExternalVariableBindings() {
        if (requiredExternalVariables == null) {
            return;
        }

        Iterator iter = requiredExternalVariables.iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Integer index = (Integer) this.variableToIndexMap.get(key);
            assert index != null; // Required external needs to be used.
            // The key is kept with a null value, so the next execute binds the current slot to
            // null rather than leaving an earlier value.
            this.globalVariablesBindings.put(index, null);
        }

        // After clearing the values no external variables are bound.
        unboundExternalVariables.addAll(requiredExternalVariables);
    }

    /**
     * Bind the global and library module variables using the values that is
     * stored.
     * 
     * @param planContext
     * @throws XQueryException
     */
    private void bindGlobalVariables(ExecutionPlanContext planContext)
        throws XQueryException {

        if (globalVariablesBindings == null) {
            return;
        }
        assert planContext != null;

        // Check if there are still unbound external variables.
        if (unboundExternalVariables != null
            && !unboundExternalVariables.isEmpty()) {

            // Only one unbound name is reported, whichever the set yields first. It is looked up
            // by local name among the execution context's declarations.
            String name = (String) unboundExternalVariables.iterator().next();
            Map decls =
                planContext.getExecutionContext().getVariableDeclarations();
            Iterator iter = decls.values().iterator();
            while (iter.hasNext()) {
                VarDecl decl = (VarDecl) iter.next();
                if (name.equals(decl.getName().getLocalPart())) {
                    // A declaration with this original local name gets ME0013 with its source
                    // position. Any other gets ME0014 with the original name. If no declaration
                    // matches, a bare XQueryException is thrown.
                    if (decl.getOriginalName().getLocalPart().equals("ellefen-context-item")) {
                        throw MediatorMessage.createException(
                             "ME0013",
                                decl.getLineNumber(),
                                decl.getColumnNumber(),
                                locationURI);
                    } else {
                        Object[] args = new Object[1];
                        args[0] = decl.getOriginalName().toString();
                        throw MediatorMessage.createException(
                               "ME0014", args);
                    }
                }
            }
            throw new XQueryException();
        }

        // Bind all values.
        Iterator iter = globalVariablesBindings.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Integer index = (Integer) entry.getKey();
            Sequence value = (Sequence) entry.getValue();

            // Value can be null if no default.
            planContext.setCurrentVariable(index.intValue(), value);
        }
    }

    /**
     * Bind the default values of the optional external variables that are
     * not already bound.
     * 
     * All Expressions are
     * 
     * <ul>
     * <li>via "declare variable $var := value" : Literal</li>
     * <li>via "declare variable $var := fn:true()" : function</li>
     * <li>via "declare variable $var := fn:false()" : function</li>
     * </ul>
     * 
     * 
     * @param planContext
     * @throws XQueryException
     */
    private void bindDefaultVariableDeclarations(
        ExecutionPlanContext planContext) throws XQueryException {

        if (globalVariablesBindings == null) {
            return;
        }

        // Defaults are only considered while some required external variable is still unbound, and
        // only for the declarations that are optional.
        if ( unboundExternalVariables == null
          || unboundExternalVariables.isEmpty()) {
        	return;
        }

        List allOptionalVarDecl = getAllOptionalVarDecl(planContext);

        for (
        	Iterator it = allOptionalVarDecl.iterator();
        	it.hasNext();) {

            VarDecl varDecl = (VarDecl) it.next();
            assert (varDecl.isOptional());
            QName originalName = varDecl.getOriginalName();
            // The key given to bindExternalVariable is the original QName's value key, not the
            // local name used in the unbound set.
            String qname = (String) originalName.getValueKey();

            Expression expression =
                (Expression) allDefaultVariableDeclaration.get(
                    originalName);
            // 79 is the literal expression kind
            assert expression == null
                || expression.getExpressionKind() == Expression.LITERAL
                || ExprUtil.isFnTrue(expression)
                || ExprUtil.isFnFalse(expression);

            if (expression == null) {
                // there is no default expression:
                // bind empty sequence or xs:integer
                int quantifier = varDecl.getXQType().quantifier();
                Sequence sequence = null;
                // Quantifiers 0 and 2 get the single xs:integer 1; every other quantifier gets the
                // empty sequence.
                if (quantifier != Quantifier.ONE
                    && quantifier != Quantifier.ONE_OR_MORE) {
                    sequence = ExecutionPlanImpl.UnboundEmptySequence;
                } else {
                	sequence = ExecutionPlanImpl.UnboundOneSequence;
                }
                planContext.getExecutionContext().bindExternalVariable(
                    qname,
                    sequence);
            } else if (expression.getExpressionKind() == Expression.LITERAL) {
                Literal literal = (Literal)expression;
                Value value = Value.asValue(StaticToSaxon.convertLiteral(literal));
                Sequence sequence = new Sequence(value, false);

                planContext.getExecutionContext().bindExternalVariable(
                    qname,
                    sequence);
            } else if (ExprUtil.isFnTrue(expression)) {
                Value value = Value.asValue(StaticToSaxon.convertBoolean(true, null));
                Sequence sequence = new Sequence(value, false);
                planContext.getExecutionContext().bindExternalVariable(
                    qname,
                    sequence);
            } else {
                Value value = Value.asValue(StaticToSaxon.convertBoolean(false, null));
                Sequence sequence = new Sequence(value, false);
                planContext.getExecutionContext().bindExternalVariable(
                    qname,
                    sequence);
            }
        }
    }

    /**
     * Finds the variable declaration with the given local name.
     */
    private VarDecl getVarDecl(String name, ExecutionPlanContext planContext) {
        assert name != null;
        assert planContext != null;

        boolean isFound = false;
        VarDecl varDecl = null;
        Map decls =
            planContext.getExecutionContext().getVariableDeclarations();
        Iterator iter = decls.values().iterator();
        // The first declaration whose local part equals name wins. Its namespace is not compared.
        while (iter.hasNext() && !isFound) {
            varDecl = (VarDecl) iter.next();
            if (name.equals(varDecl.getName().getLocalPart())) {
                isFound = true;
            }
        }

        assert isFound;
        assert varDecl != null;
        return varDecl;
    }

    private List getAllOptionalVarDecl(ExecutionPlanContext planContext) {
        assert unboundExternalVariables != null
            && !unboundExternalVariables.isEmpty();

        List allOptionalVarDecl = new ArrayList();

        for (Iterator it = unboundExternalVariables.iterator(); it.hasNext();) {
            String name = (String) it.next();
            VarDecl varDecl = getVarDecl(name, planContext);
            if (varDecl.isOptional()) {
            	allOptionalVarDecl.add(varDecl);
            }
        }
        
        return allOptionalVarDecl;
    }


    /**
     * Create the indices of the function parameters.
     * 
     * @param logicalAlgebra
     */
    private void generateFunctionParameterIndices(XOperator logicalAlgebra) {
        assert logicalAlgebra != null;
        // Find the abstraction of global and library module variables.
        XDeclare xDeclare = XDeclare.findXDeclare(logicalAlgebra);
        if (xDeclare == null) {
            return;
        }

        // Gather the parameters.
        List tmpList = null;
        // Parameter indices follow the key order of getVariables(). Positions in
        // functionParameterIndices line up with that order, not with declaration order.
        Iterator iter = xDeclare.getVariables().keySet().iterator();
        while (iter.hasNext()) {
            String targetVariable = (String) iter.next();
            XDeclare.Var var = xDeclare.getVariable(targetVariable);

            VarDecl varDecl = var.getVarDecl();
            if (varDecl.isParam()) {
                if (tmpList == null) {
                    tmpList = new LinkedList();
                }
                tmpList.add(targetVariable);
            }
        }

        // Store the indices if there is at least 1 parameter.
        if (tmpList != null) {
            functionParameterIndices = new int[tmpList.size()];
            int count = 0;
            iter = tmpList.iterator();
            while (iter.hasNext()) {
                String parameter = (String) iter.next();
                int index = this.getIndexForVariable(parameter);
                assert index != -1;
                functionParameterIndices[count++] = index;
            }
        }
    }

    /**
     * Execute all updates.
     * 
     * @param planIterator
     * @throws XQueryException
     */
    private void fetchAllForUpdate(PlanIterator planIterator)
        throws XQueryException {
        assert planIterator != null;

        // The loop ends only when next() returns false. The iterator is exhausted afterwards, and
        // an exception from next() propagates.
        while (planIterator.next()) {
            // NOP
        }
    }

    /**
     * Prepare updates.
     * 
     * @param updateBatchContext
     * @throws XQueryException
     */
    private void startExecutionUpdates(
        UpdateBatchContext updateBatchContext ) throws XQueryException {

        assert updateBatchContext != null;

        Iterator it = updateBatchContext.getAllSqlUpdateSource().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();

            XMLUpdateBatch xmlUpdateBatch =
                updateBatchContext.getXMLUpdateBatch(name);

            xmlUpdateBatch.startExecution();
        }
    }

    /**
     * Clean updates.
     * 
     * @param updateBatchContext
     * @throws XQueryException
     */
    private void cancelExecutionUpdates(
        UpdateBatchContext updateBatchContext ) throws XQueryException {

        assert updateBatchContext != null;

        Iterator it = updateBatchContext.getAllSqlUpdateSource().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();

            XMLUpdateBatch xmlUpdateBatch =
                updateBatchContext.getXMLUpdateBatch(name);

            xmlUpdateBatch.cancelExecution();
        }
    }

    /**
     * Execute updates.
     * 
     * @param updateBatchContext
     * @throws XQueryException
     */
    private void executeDeferredUpdates(
        UpdateBatchContext updateBatchContext ) throws XQueryException {

        assert updateBatchContext != null;

        Iterator it = updateBatchContext.getAllSqlUpdateSource().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();

            XMLUpdateBatch xmlUpdateBatch =
                updateBatchContext.getXMLUpdateBatch(name);

            xmlUpdateBatch.executeDeferredUpdates();
        }
    }

    private void logThis(String title) {
        ExecutionPlanSerializer.Log(this, title);
    }
}

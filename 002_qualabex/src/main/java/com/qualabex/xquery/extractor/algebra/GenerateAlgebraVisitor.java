package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.Constants;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AndExpr;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.IfExpr;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.OrExpr;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.QuantifiedExpr;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorPragma;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.Attribute;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpArithmetic;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompare;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.DummyTable;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.ExpressionList;
import com.qualabex.xquery.extractor.algebra.nodes.ExternalVariable;
import com.qualabex.xquery.extractor.algebra.nodes.FunAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.LitBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.LitNull;
import com.qualabex.xquery.extractor.algebra.nodes.Relation;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.SortSpecification;
import com.qualabex.xquery.extractor.algebra.nodes.Table;
import com.qualabex.xquery.extractor.algebra.nodes.TempTable;
import com.qualabex.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.TupleExpression;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTable;
import com.qualabex.xquery.extractor.algebra.nodes.UTempTableRef;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpDelete;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpExists;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpMinus;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpNot;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.algebra.nodes.UnaryAlgebra;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfDecimal;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfLTrim;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfRTrim;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.JdbcEscape;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfAbs;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCeiling;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCompare;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfConcat;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfContains;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentDate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCurrentTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfDateTime;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfEndsWith;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfExtractPartFromDate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfFloor;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfLowerCase;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfReplace;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfRound;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfStartsWith;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfStringLength;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubString;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubstringAfter;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfSubstringBefore;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfTranslate;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfUpperCase;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.metadata.TableCollectionMetaData;
import com.qualabex.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.qualabex.xquery.extractor.normalize.Qdb;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Translates the query data blocks (Qdb) that CanonizeVisitor cut out of a normalized query into
 * the relational algebra, one algebra tree per block that needs a SQL statement of its own.
 * <p>
 * The FLWOR of a block binds its for variables to tables (sa:table), its let variables to
 * expressions over their columns, and returns the let variables the query in memory needs. Its
 * tree is
 * <pre>
 *   UnOpSort( UnOpProject( UnOpRestrict( RenameRelation ) | Join( RenameRelation, ... ) ) )
 * </pre>
 * with a Mapper on the projection that ties the items to the variables (value columns) and to
 * the keys of the for variables (identifier columns). How nested blocks are joined to their
 * father depends on the rewrite algorithm:
 * <ul>
 * <li>0, merge join: a nested block repeats the relations, predicates, order and keys of its
 * father, so the two results can be merged on the keys;</li>
 * <li>1, sorted outer union: all blocks of a tree are one union, sorted so that the rows of a
 * nested block follow the row of their father;</li>
 * <li>3, nested loop: a nested block is run again for each row of its father, the values it
 * takes from there are bind markers.</li>
 * </ul>
 * The outer join algorithm (2) is done as a merge join. An update block (sql-insert,
 * sql-update, sql-delete) becomes an UnOpChange or UnOpDelete over the rows its father iterates.
 * <p>
 * Each visit method pushes the translation of its expression on the return stack.
 */
public class GenerateAlgebraVisitor extends NotSupportedExpressions {

    /**
     * The id name of the items an outer query adds for a nested loop query. Their values are
     * bound to the bind markers (variable type 3) of the nested query; the id parts tell them
     * apart.
     */
    public static final QName UNIQUE_ID_NESTED_LOOP = new QName("nestedLoopUniqueId");

    /** Number of the last update temporary table name handed out. */
    private static int _uTempTableCounter = 0;

    private final ExtractorSession _session;

    /** The rewrite algorithm used for the blocks being translated. */
    private int _rewrite = 0;

    /** Names the relations and columns of the trees. */
    private GenerationContext _generationContext = null;

    /** The translations of the visited expressions. */
    private final Stack _returnStack = new Stack();

    /** The variables in scope. */
    private VariableTable _varTable = null;

    /** The information of the block being translated. */
    private FlworInfo _flworInfo = null;

    /** The query the expressions being translated belong to. */
    private QueryScope _scope = null;

    private final AddKeysVisitor _addKeysVisitor = new AddKeysVisitor();

    /**
     * Per table instance of an outer query the items added to it for nested loop queries, by
     * column name.
     */
    private Map _nestedLoopItems = null;

    /** The return expression of each subquery built from a FLWOR, before it became an item. */
    private Map _subQueryReturns = null;

    /** Number of the last sort column of a sorted outer union. */
    private int _sortColumnCounter = 0;



    /**
     * A query within one SQL statement: its relations and predicates, and the query it is a
     * subquery of.
     */
    private static final class QueryScope {
        final QueryScope _outer;
        final List _operands;
        final List _predicates = new ArrayList();

        QueryScope(QueryScope outer, List operands) {
            _outer = outer;
            _operands = operands;
        }

        /**
         * True if the table instance is a relation of this query or of a query it is nested in.
         */
        boolean isVisible(RenameRelation tableInstance) {
            for (QueryScope scope = this; scope != null; scope = scope._outer) {
                if (scope._operands.contains(tableInstance)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The keys of a for variable, each carrying the variable name as id name.
     */
    private static final class KeyInfo {
        final RenameRelation _relation;
        final QName _name;
        final List _keys;
        final Table _fakeKeyTable;

        KeyInfo(RenameRelation relation, QName name, List keys, Table fakeKeyTable) {
            _relation = relation;
            _name = name;
            _keys = keys;
            _fakeKeyTable = fakeKeyTable;
        }
    }

    /**
     * One query of a sorted outer union.
     */
    private static final class UnionBranch {
        UnOpProject _project;
        Mapper _mapper;
        /** The own sort columns, in sort order. */
        final List _sortColumns = new ArrayList();
        /** Their sort specifications, giving direction, null position and sort group. */
        final List _sortSpecs = new ArrayList();
    }

    /**
     * Collects the attribute expressions and the table instances of a tree.
     */
    private static final class ReferenceCollector extends DefaultCompleteVisitor {
        final List _attributeExpressions = new ArrayList();
        final Set _tableInstances = new HashSet();

        public void visit(AttributeExpression arg) throws XQueryException {
            _attributeExpressions.add(arg);
            super.visit(arg);
        }

        public void visit(RenameRelation arg) throws XQueryException {
            _tableInstances.add(arg);
            super.visit(arg);
        }
    }



    public GenerateAlgebraVisitor(ExtractorSession session) {
        _session = session;
    }



    /**
     * Creates the algebra of the given query data blocks and of their nested blocks, and stores
     * it in each block that gets a SQL statement of its own, together with the rewrite algorithm
     * used.
     *
     * @param pragmas  the pragmas of the query
     * @param qdbs     the top level query data blocks
     * @param rewrite  the rewrite algorithm asked for
     * @param isUpdate true for an updating query
     */
    public void createAlgebra(ExtractorPragma pragmas, List qdbs, int rewrite, boolean isUpdate) throws XQueryException {
        assert qdbs != null;

        // An update runs once over all rows its father iterates, so it needs the relations of its
        // father in its own statement: updates always use the merge join form.
        _rewrite = isUpdate ? 0 : rewrite;
        if (_rewrite != 1 && _rewrite != 3) {
            if (_rewrite == 2) {
                _logger.log(THIS_CLASS_NAME, "createAlgebra", "The outer join rewrite is done as merge join");
            }
            _rewrite = 0;
        }
        _generationContext = new GenerationContext();
        _nestedLoopItems = new IdentityHashMap();
        _subQueryReturns = new IdentityHashMap();
        _sortColumnCounter = 0;

        try {
            for (int i = 0, maxI = qdbs.size(); i < maxI; i++) {
                createAlgebra((Qdb) qdbs.get(i), null, null);
            }
        } finally {
            _returnStack.clear();
            _varTable = null;
            _flworInfo = null;
            _scope = null;
            _nestedLoopItems = null;
            _subQueryReturns = null;
        }
    }



    /**
     * Translates an expression of the block being translated.
     */
    public Expression translate(com.qualabex.xquery.expr.Expression xExpr) throws XQueryException {
        int depth = _returnStack.size();
        xExpr.accept(this);
        assert _returnStack.size() == depth + 1 : "No translation for " + xExpr;
        return (Expression) _returnStack.pop();
    }



    /**
     * Adds an expression as item to the projection of a query (below its sort, if any) and to
     * the mapper of the query, and returns the item. The item carries the original names of the
     * expression.
     */
    public static Expression AddExpression(Expression query, Expression expr) throws XQueryException {
        Expression project = query;
        if (project.getExpressionKind() == Expression.UN_OP_SORT) {
            project = ((UnOpSort) project).getOperand();
        }
        if (project.getExpressionKind() != Expression.UN_OP_PROJECT && project.getExpressionKind() != Expression.UN_OP_AGGREGATE) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages, "Cannot add an item to " + query);
        }
        Expression item = ((UnOpProject) project).addItem(expr);
        item.copyQdbInfo(expr);

        Mapper mapper = Expression.GetMapper(query);
        if (mapper != null) {
            mapper.createIdMapItem(item);
        }
        return item;
    }



    /**
     * Gives the items of every projection of a union the names of the items of the first
     * projection, so the columns of the union can be referred to by those names.
     */
    public static void checkNamesUnion(BinOpMerge merge) {
        List projects = merge.getAllUnOpProjects();
        List firstItems = ((UnOpProject) projects.get(0)).getItemList();
        for (int i = 1, maxI = projects.size(); i < maxI; i++) {
            List items = ((UnOpProject) projects.get(i)).getItemList();
            assert items.size() == firstItems.size() : "Union of projections of different size " + merge;
            for (int j = 0, maxJ = items.size(); j < maxJ; j++) {
                String name = ((Expression) firstItems.get(j)).getName();
                RenameItem item = (RenameItem) items.get(j);
                if (!name.equals(item.getName())) {
                    item.setName(name);
                }
            }
        }
    }



    /**
     * Returns the logical negation of a boolean expression. Negations, existence and null tests
     * and boolean literals are turned around; anything else gets a NOT.
     */
    public static Expression createUnOpNot(Expression expr) {
        switch (expr.getExpressionKind()) {
            case Expression.UN_OP_NOT:
                return ((UnOpNot) expr).getOperand();
            case Expression.UN_OP_EXISTS:
                return new UnOpExists(((UnOpExists) expr).getOperand(), !((UnOpExists) expr).getNot());
            case Expression.UN_OP_IS_NULL:
                return new UnOpIsNull(((UnOpIsNull) expr).getOperand(), !((UnOpIsNull) expr).getNot());
            case Expression.LIT_BOOLEAN:
                return new LitBoolean(!((LitBoolean) expr).getValue());
            default:
                return new UnOpNot(expr);
        }
    }



    /**
     * Returns the test whether an expression has a value: "expr IS NOT NULL", or "expr IS NULL"
     * when isNull is set. The test is folded to a boolean literal for literals, and, when
     * useType is set, for typed expressions that cannot be null.
     *
     * @param expr    the tested expression
     * @param useType true if the JDBC type of the expression may decide the test
     * @param isNull  true for the test whether the expression has no value
     */
    public static Expression getNotNullPred(Expression expr, boolean useType, boolean isNull) {
        switch (expr.getExpressionKind()) {
            case Expression.LIT_NULL:
                return new LitBoolean(isNull);
            case Expression.LIT_BOOLEAN:
            case Expression.LIT_GENERIC:
                return new LitBoolean(!isNull);
            default:
                break;
        }
        if (useType && expr.getJdbcType() != null && !expr.getJdbcType().getNullable()) {
            return new LitBoolean(!isNull);
        }
        return new UnOpIsNull(expr, !isNull);
    }



    // ------------------------------------------------------------------------------------------
    // query data blocks
    // ------------------------------------------------------------------------------------------

    private void createAlgebra(Qdb qdb, FlworInfo parentFlworInfo, VariableTable parentVarTable) throws XQueryException {
        if (qdb.getFlwor() == null) {
            // A block without a FLWOR of its own has no query; its nested blocks are queries of
            // their own.
            List children = qdb.getChildren();
            for (int i = 0, maxI = children.size(); i < maxI; i++) {
                createAlgebra((Qdb) children.get(i), null, null);
            }
        } else if (qdb.isUpdate()) {
            createUpdateAlgebra(qdb, parentFlworInfo, parentVarTable);
        } else if (_rewrite == 1) {
            assert parentFlworInfo == null;
            createSortedOuterUnion(qdb);
        } else {
            createQueryAlgebra(qdb, parentFlworInfo, parentVarTable);
        }
    }



    /**
     * Creates the query of a block for the merge join or the nested loop algorithm, then the
     * algebra of its nested blocks.
     */
    private void createQueryAlgebra(Qdb qdb, FlworInfo parentFlworInfo, VariableTable parentVarTable) throws XQueryException {
        boolean nestedLoop = parentFlworInfo != null && _rewrite == 3;
        FlworInfo flworInfo = parentFlworInfo == null ?
                new FlworInfo(_rewrite, false) :
                parentFlworInfo.newFlwor(_rewrite, nestedLoop);
        VariableTable varTable = new VariableTable(parentVarTable, flworInfo, (HashMap) flworInfo.getCloneMap());
        FLWORExpr flwor = (FLWORExpr) qdb.getFlwor();

        FlworInfo outerFlworInfo = _flworInfo;
        VariableTable outerVarTable = _varTable;
        QueryScope outerScope = _scope;
        _flworInfo = flworInfo;
        _varTable = varTable;
        _scope = new QueryScope(null, flworInfo.getOperandList());
        try {
            List forRelations = new ArrayList();
            List forNames = new ArrayList();
            List sortSpecs = new ArrayList();
            translateClauses(flwor, forRelations, forNames, sortSpecs);

            List keyInfos = createKeyInfos(forRelations, forNames);
            List ownSortList = createSortList(sortSpecs, keyInfos);
            List ownIds = new ArrayList();
            for (int i = 0, maxI = keyInfos.size(); i < maxI; i++) {
                ownIds.addAll(((KeyInfo) keyInfos.get(i))._keys);
            }

            List predicates;
            List sortList;
            List ids;
            if (_rewrite == 3) {
                // A nested loop query takes what it needs from its father through bind markers.
                predicates = _scope._predicates;
                sortList = ownSortList;
                ids = ownIds;
            } else {
                // The first call of each adds the (cloned) lists of the father in front.
                flworInfo.setPredicateList(_scope._predicates);
                flworInfo.setOrderByList(ownSortList);
                flworInfo.addProjectItemList(ownIds);
                predicates = flworInfo.getPredicateList();
                sortList = flworInfo.getOrderByList();
                ids = flworInfo.getProjectItemList();
            }

            UnOpProject project = new UnOpProject(buildRelation(_scope._operands, predicates), _generationContext);
            List valueItems = addReturnItems(project, flwor.getReturnExpression());
            List idItems = new ArrayList(ids.size());
            for (int i = 0, maxI = ids.size(); i < maxI; i++) {
                Expression id = (Expression) ids.get(i);
                Expression item = project.addItem(id);
                item.copyQdbInfo(id);
                idItems.add(item);
            }
            if (project.getItemList().isEmpty()) {
                project.addItem(new LitGeneric(1));
            }

            Mapper mapper = createMapper(qdb);
            mapper.createMap(valueItems);
            addIdentifiers(mapper, idItems, keyInfos);
            project.setMapper(mapper);

            Expression top = project;
            if (!sortList.isEmpty()) {
                top = new UnOpSort(project, new ArrayList(sortList));
            }

            flworInfo.setExpression(top);
            qdb.setSQLAlgebra(top);
            qdb.setRewriteAlgorithm(_rewrite);
            qdb.setNestedLoop(nestedLoop);
        } finally {
            _flworInfo = outerFlworInfo;
            _varTable = outerVarTable;
            _scope = outerScope;
        }

        List children = qdb.getChildren();
        for (int i = 0, maxI = children.size(); i < maxI; i++) {
            createAlgebra((Qdb) children.get(i), flworInfo, varTable);
        }
    }



    /**
     * Translates the for, let, where and order by clauses of a FLWOR into the current query.
     *
     * @param forRelations gets the table instance of each for variable
     * @param forNames     gets the name of the for variable of each of them
     * @param sortSpecs    gets the sort specifications; null to leave out the order by
     */
    private void translateClauses(FLWORExpr flwor, List forRelations, List forNames, List sortSpecs) throws XQueryException {
        com.qualabex.xquery.expr.ExpressionList variables = flwor.getVariables();
        for (int i = 0, maxI = variables.size(); i < maxI; i++) {
            VarDecl varDecl = (VarDecl) variables.get(i);
            if (varDecl.hasPositionalVar()) {
                notSupported(varDecl);
            }
            if (varDecl.isFor()) {
                bindForVariable(varDecl, forRelations, forNames);
            } else if (varDecl.isLet()) {
                _varTable.put(varDecl.getName(), translate(varDecl.getExpression()));
            } else {
                illegalExpression(varDecl);
            }
        }

        if (flwor.getWhereClause() != null) {
            addPredicates(_scope._predicates, translateBoolean(flwor.getWhereClause()));
        }

        OrderByClause orderBy = flwor.getOrderByClause();
        if (orderBy != null && sortSpecs != null) {
            translateOrderBy(orderBy, sortSpecs);
        }
    }



    /**
     * Binds a for (or quantified) variable: a table becomes a relation of the current query, a
     * subquery is merged into it, a sequence external variable becomes the temp table holding
     * its values, and a single value is bound as it is.
     */
    private void bindForVariable(VarDecl varDecl, List forRelations, List forNames) throws XQueryException {
        com.qualabex.xquery.expr.Expression xExpr = varDecl.getExpression();
        QName name = varDecl.getName();

        if (NormalizeVisitorUtil.isFunctionCall(xExpr, SqlConstants.QN_TABLE)) {
            RenameRelation relation = createTableRelation((FunctionCall) xExpr);
            _scope._operands.add(relation);
            forRelations.add(relation);
            forNames.add(name);
            _varTable.put(name, new TupleExpression(relation));
            return;
        }

        if (NormalizeVisitorUtil.isFunctionCall(xExpr, SqlConstants.QN_EXTVAR)) {
            FunctionCall fc = (FunctionCall) xExpr;
            int quantifier = IntLiteral(fc.getArguments().get(2));
            if (quantifier == 2 || quantifier == 3) {
                TempTable tempTable = new TempTable(LiteralString(fc.getArguments().get(0)), 0,
                        IntLiteral(fc.getArguments().get(1)), quantifier, 1);
                RenameRelation relation = new RenameRelation(tempTable, _generationContext.getRelationName());
                _scope._operands.add(relation);
                // The temp table holds the values of all variables; the rows of this one are
                // those with its key value.
                _scope._predicates.add(new BinOpCompare(com.qualabex.xquery.extractor.algebra.nodes.Constants.EQ_COMPOP,
                        new AttributeExpression(relation, new TempTableAttribute(tempTable, TempTableAttribute.VAR_COLUMN)),
                        new AttributeExpression(relation, new TempTableAttribute(tempTable, TempTableAttribute.VARNAME_CONST))));
                forRelations.add(relation);
                forNames.add(name);
                _varTable.put(name, new AttributeExpression(relation, new TempTableAttribute(tempTable, TempTableAttribute.VALUE_COLUMN)));
                return;
            }
        }

        Expression value = translate(xExpr);
        if (value.getExpressionKind() == Expression.UN_OP_PROJECT && !((UnOpProject) value).getDistinct()) {
            // The variable iterates the rows of a subquery: its relations and predicates become
            // those of this query.
            List operands = new ArrayList();
            List predicates = new ArrayList();
            if (Decompose(((UnOpProject) value).getOperand(), operands, predicates)) {
                for (int i = 0, maxI = operands.size(); i < maxI; i++) {
                    RenameRelation relation = (RenameRelation) operands.get(i);
                    _scope._operands.add(relation);
                    forRelations.add(relation);
                    forNames.add(i == 0 ? name : new QName(name.getLocalPart() + "_" + i));
                }
                _scope._predicates.addAll(predicates);
                _varTable.put(name, subQueryReturn((UnOpProject) value));
                return;
            }
        }
        if (Expression.IsRelation(value) && !Expression.IsOneRowSubquery(value)) {
            // Any other sequence is iterated as derived table.
            RenameRelation relation = new RenameRelation(value, _generationContext.getRelationName());
            _scope._operands.add(relation);
            if (value.getExpressionKind() == Expression.UN_OP_PROJECT && ((UnOpProject) value).getDistinct()) {
                forRelations.add(relation);
                forNames.add(name);
            }
            _varTable.put(name, new AttributeExpression(relation, relation.getFirstAttribute()));
            return;
        }
        // a single item
        _varTable.put(name, value);
    }



    /**
     * Translates an order by into sort specifications; a sa:sortGroup call gives the sort group
     * of its specification. Constant sort expressions are left out.
     */
    private void translateOrderBy(OrderByClause orderBy, List sortSpecs) throws XQueryException {
        com.qualabex.xquery.expr.ExpressionList orderSpecs = orderBy.getOrderSpecList();
        for (int i = 0, maxI = orderSpecs.size(); i < maxI; i++) {
            OrderSpec orderSpec = (OrderSpec) orderSpecs.get(i);
            com.qualabex.xquery.expr.Expression xExpr = orderSpec.getExpression();
            String sortGroup = null;
            if (NormalizeVisitorUtil.isFunctionCall(xExpr, SqlConstants.QN_SORTGROUP)) {
                sortGroup = LiteralString(((FunctionCall) xExpr).getArguments().get(0));
                xExpr = ((FunctionCall) xExpr).getArguments().get(1);
            }
            int direction = HelperConstants.TranslateOrderByOrder(orderSpec.getOrder());
            int nullsPosition = HelperConstants.TranslateOrderByEmptyPos(orderSpec.getEmptyOrder());

            Expression value = translate(xExpr);
            List values = value.getExpressionKind() == Expression.EXPRESSION_LIST ?
                    ((ExpressionList) value).getExprList() : AlgebraTools.CreateList(value);
            for (int j = 0, maxJ = values.size(); j < maxJ; j++) {
                Expression sortExpr = (Expression) values.get(j);
                switch (sortExpr.getExpressionKind()) {
                    case Expression.LIT_BOOLEAN:
                    case Expression.LIT_GENERIC:
                    case Expression.LIT_NULL:
                    case Expression.TUPLE_EXPRESSION:
                    case Expression.BIND_MARKER:
                        // the same for every row
                        continue;
                    default:
                        break;
                }
                SortSpecification sortSpec = new SortSpecification(toItem(sortExpr), direction, nullsPosition);
                sortSpec.setOriginalSortGroup(sortGroup);
                sortSpecs.add(sortSpec);
            }
        }
    }



    /**
     * Returns the keys of the relations of the for variables, each key carrying the variable
     * name as id name and its position as id part.
     */
    private List createKeyInfos(List relations, List names) throws XQueryException {
        List keyInfos = new ArrayList(relations.size());
        for (int i = 0, maxI = relations.size(); i < maxI; i++) {
            RenameRelation relation = (RenameRelation) relations.get(i);
            QName name = (QName) names.get(i);
            List keys = keysOf(relation);
            Table fakeKeyTable = HasKeys(relation) ? _addKeysVisitor.addedFakeKey() : null;
            for (int j = 0, maxJ = keys.size(); j < maxJ; j++) {
                ((Expression) keys.get(j)).setOriginalIdQName(name, j);
            }
            keyInfos.add(new KeyInfo(relation, name, keys, fakeKeyTable));
        }
        return keyInfos;
    }



    /**
     * Returns the keys of a table instance as attribute expressions: those of its table, temp
     * table or table function, or the first column of a distinct subquery. A table without keys
     * is keyed by its sortable columns. Other relations have none.
     */
    private List keysOf(RenameRelation relation) throws XQueryException {
        return HasKeys(relation) ? _addKeysVisitor.getKeys(relation) : new ArrayList();
    }

    private static boolean HasKeys(RenameRelation relation) {
        Expression operand = relation.getOperand();
        switch (operand.getExpressionKind()) {
            case Expression.TABLE:
            case Expression.TEMP_TABLE:
            case Expression.TABLE_FUNCTION:
                return true;
            case Expression.BIN_OP_MERGE:
                return ((BinOpMerge) operand).getDistinct();
            case Expression.UN_OP_PROJECT:
                return ((UnOpProject) operand).getDistinct();
            default:
                return false;
        }
    }



    /**
     * Returns the sort specifications of a query: those of its order by, then the keys of its
     * for variables, so that the rows of each tuple come together. When a sort group ends, the
     * keys of the relations it sorts follow it, so a later group sorts within their rows.
     */
    private List createSortList(List sortSpecs, List keyInfos) throws XQueryException {
        List sortList = new ArrayList();
        boolean[] keysAdded = new boolean[keyInfos.size()];
        Set groupRelations = new HashSet();

        for (int i = 0, maxI = sortSpecs.size(); i < maxI; i++) {
            SortSpecification sortSpec = (SortSpecification) sortSpecs.get(i);
            sortList.add(sortSpec);

            String sortGroup = sortSpec.getOriginalSortGroup();
            if (sortGroup != null) {
                ReferenceCollector collector = new ReferenceCollector();
                sortSpec.getSortExpression().accept(collector);
                for (int j = 0, maxJ = collector._attributeExpressions.size(); j < maxJ; j++) {
                    RenameRelation relation = ((AttributeExpression) collector._attributeExpressions.get(j)).getTableInstance();
                    if (relation != null) {
                        groupRelations.add(relation);
                    }
                }
                String nextSortGroup = (i + 1 < maxI) ?
                        ((SortSpecification) sortSpecs.get(i + 1)).getOriginalSortGroup() : null;
                if (!sortGroup.equals(nextSortGroup)) {
                    for (int k = 0, maxK = keyInfos.size(); k < maxK; k++) {
                        KeyInfo keyInfo = (KeyInfo) keyInfos.get(k);
                        if (!keysAdded[k] && groupRelations.contains(keyInfo._relation)) {
                            addKeySortSpecs(sortList, keyInfo);
                            keysAdded[k] = true;
                        }
                    }
                    groupRelations.clear();
                }
            }
        }
        for (int k = 0, maxK = keyInfos.size(); k < maxK; k++) {
            if (!keysAdded[k]) {
                addKeySortSpecs(sortList, (KeyInfo) keyInfos.get(k));
            }
        }
        return sortList;
    }

    private void addKeySortSpecs(List sortList, KeyInfo keyInfo) throws XQueryException {
        for (int i = 0, maxI = keyInfo._keys.size(); i < maxI; i++) {
            sortList.add(new SortSpecification(((Expression) keyInfo._keys.get(i)).cloneExpression(), com.qualabex.xquery.extractor.algebra.nodes.Constants.ASCENDING_ORDER));
        }
    }



    /**
     * Adds an item for each variable the return clause of a block lists, named by the variable.
     * A variable holding several values (the keys of a row) gets an item per value, told apart
     * by the part of the name.
     *
     * @return the items added
     */
    private List addReturnItems(UnOpProject project, com.qualabex.xquery.expr.Expression returnExpr) throws XQueryException {
        List items = new ArrayList();
        if (returnExpr.getExpressionKind() != com.qualabex.xquery.expr.Expression.EXPR) {
            illegalExpression(returnExpr);
        }
        com.qualabex.xquery.expr.ExpressionList sequence = ((Expr) returnExpr).getSequence();
        for (int i = 0, maxI = sequence.size(); i < maxI; i++) {
            VarName varName = (VarName) sequence.get(i);
            QName name = varName.getVariableDeclaration().getName();
            Expression value = translate(varName);
            if (value.getExpressionKind() == Expression.EXPRESSION_LIST) {
                List values = ((ExpressionList) value).getExprList();
                for (int j = 0, maxJ = values.size(); j < maxJ; j++) {
                    Expression item = project.addItem(toItem((Expression) values.get(j)));
                    item.setOriginalQName(name, j);
                    items.add(item);
                }
            } else {
                Expression item = project.addItem(toItem(value));
                item.setOriginalQName(name, 0);
                items.add(item);
            }
        }
        return items;
    }



    private Mapper createMapper(Qdb qdb) {
        Mapper mapper = new Mapper(qdb.getDepthFirstCount());
        mapper.setGenerationContext(_generationContext);
        mapper.setExpressionLocation(new ExpressionLocation(qdb.getFlwor(), null));
        return mapper;
    }

    /**
     * Makes the identifier items of a query the identifiers of the mapper, per variable. The
     * tables that have no keys of their own are given with the own variables.
     */
    private void addIdentifiers(Mapper mapper, List idItems, List ownKeyInfos) {
        Map groups = new LinkedHashMap();
        Map names = new HashMap();
        for (int i = 0, maxI = idItems.size(); i < maxI; i++) {
            Expression item = (Expression) idItems.get(i);
            String name = item.getOriginalIdQName().getLocalPart();
            List group = (List) groups.get(name);
            if (group == null) {
                group = new ArrayList();
                groups.put(name, group);
                names.put(name, item.getOriginalIdQName());
            }
            group.add(item);
        }
        for (Iterator iter = groups.keySet().iterator(); iter.hasNext(); ) {
            String name = (String) iter.next();
            Table fakeKeyTable = null;
            for (int i = 0, maxI = ownKeyInfos.size(); i < maxI; i++) {
                KeyInfo keyInfo = (KeyInfo) ownKeyInfos.get(i);
                if (keyInfo._name.getLocalPart().equals(name)) {
                    fakeKeyTable = keyInfo._fakeKeyTable;
                }
            }
            mapper.addIdentifier((QName) names.get(name), (List) groups.get(name), fakeKeyTable);
        }
    }



    // ------------------------------------------------------------------------------------------
    // sorted outer union
    // ------------------------------------------------------------------------------------------

    /**
     * Creates the sorted outer union of a block and its nested blocks: each block is a
     * projection onto the columns of all of them, with the query number in the part attribute
     * and its position in the block tree in the number columns. Each block projects the sort
     * values of its fathers too, so sorting the union puts the rows of a block after the row of
     * its father.
     */
    private void createSortedOuterUnion(Qdb root) throws XQueryException {
        List branches = new ArrayList();
        collectUnionBranches(root, null, null, branches);

        int nrOfQueries = branches.size();
        List mapperList = new ArrayList(nrOfQueries);
        for (int i = 0; i < nrOfQueries; i++) {
            mapperList.add(((UnionBranch) branches.get(i))._mapper);
        }
        CombinedMapper mapper = new CombinedMapper(mapperList, 2);
        mapper.setGenerationContext(_generationContext);
        mapper.setExpressionLocation(new ExpressionLocation(root.getFlwor(), null));

        NumberingSOU numbering = new NumberingSOU(nrOfQueries, root);
        int[] firstNumbers = numbering.getNumbersForQuery(0);
        int nrOfNumberColumns = firstNumbers.length - 1;

        // The part attribute and the number columns follow the merged items.
        RenameItem partItem = new RenameItem(new LitGeneric(1), _generationContext.getColumnAliasName());
        mapper.addPartAttribute(partItem);
        RenameItem[] numberItems = new RenameItem[nrOfNumberColumns];
        for (int c = 0; c < nrOfNumberColumns; c++) {
            numberItems[c] = new RenameItem(new LitGeneric(firstNumbers[c]), _generationContext.getColumnAliasName());
            mapper.createMapItem(numberItems[c]);
        }
        int partListPos = mapper.getPartAttributeListPos();

        // Each query projects all columns, in the order of the merged mapper.
        List mapItemList = mapper.getMapItemList();
        for (int j = 0; j < nrOfQueries; j++) {
            UnionBranch branch = (UnionBranch) branches.get(j);
            int[] numbers = numbering.getNumbersForQuery(j);
            List items = new ArrayList(mapItemList.size());
            for (int k = 0, maxK = mapItemList.size(); k < maxK; k++) {
                Expression item;
                if (k == partListPos) {
                    item = (j == 0) ? partItem : new RenameItem(new LitGeneric(j + 1), partItem.getName());
                } else if (k > partListPos && k <= partListPos + nrOfNumberColumns) {
                    int c = k - partListPos - 1;
                    item = (j == 0) ? numberItems[c] : new RenameItem(new LitGeneric(numbers[c]), numberItems[c].getName());
                } else {
                    MapItem localMapItem = branch._mapper.findMapItem((MapItem) mapItemList.get(k));
                    item = (localMapItem != null) ?
                            localMapItem.getRelatedExpression() :
                            new RenameItem(new LitNull(), _generationContext.getColumnAliasName());
                }
                items.add(item);
            }
            branch._project.getItemList().clear();
            for (int k = 0, maxK = items.size(); k < maxK; k++) {
                branch._project.addItemWithoutRename((Expression) items.get(k));
            }
        }

        Expression union = ((UnionBranch) branches.get(0))._project;
        for (int j = 1; j < nrOfQueries; j++) {
            union = new BinOpMerge(union, ((UnionBranch) branches.get(j))._project);
        }
        if (union.getExpressionKind() == Expression.BIN_OP_MERGE) {
            ((BinOpMerge) union).setMapper(mapper);
            checkNamesUnion((BinOpMerge) union);
        } else {
            ((UnOpProject) union).setMapper(mapper);
        }

        // The own sort specifications of each query, on the columns of the union.
        List sortParameterListList = new ArrayList(nrOfQueries);
        for (int j = 0; j < nrOfQueries; j++) {
            UnionBranch branch = (UnionBranch) branches.get(j);
            List sortParameters = new ArrayList(branch._sortColumns.size());
            for (int i = 0, maxI = branch._sortColumns.size(); i < maxI; i++) {
                SortSpecification ownSortSpec = (SortSpecification) branch._sortSpecs.get(i);
                MapItem column = mapper.findXQName(((QName) branch._sortColumns.get(i)).getLocalPart(), 0);
                assert column != null;
                SortSpecification sortSpec = new SortSpecification(
                        new AttributeExpression(null, column.getRelatedExpression()),
                        ownSortSpec.getSortDirection(), ownSortSpec.getNullsPosition());
                sortSpec.setOriginalSortGroup(ownSortSpec.getOriginalSortGroup());
                sortParameters.add(sortSpec);
            }
            sortParameterListList.add(sortParameters);
        }
        List sortList = numbering.createSortBy(sortParameterListList, mapper);
        Expression top = union;
        if (!sortList.isEmpty()) {
            top = new UnOpSort(union, sortList);
            ((UnOpSort) top).setMapper(mapper);
        }

        root.setSQLAlgebra(top);
    }



    /**
     * Creates the query of a block of a sorted outer union, and those of its nested blocks,
     * depth first.
     */
    private void collectUnionBranches(Qdb qdb, FlworInfo parentFlworInfo, VariableTable parentVarTable, List branches)
            throws XQueryException {
        FlworInfo flworInfo = parentFlworInfo == null ?
                new FlworInfo(1, false) : parentFlworInfo.newFlwor(1, false);
        VariableTable varTable = new VariableTable(parentVarTable, flworInfo, (HashMap) flworInfo.getCloneMap());
        FLWORExpr flwor = (FLWORExpr) qdb.getFlwor();

        FlworInfo outerFlworInfo = _flworInfo;
        VariableTable outerVarTable = _varTable;
        QueryScope outerScope = _scope;
        _flworInfo = flworInfo;
        _varTable = varTable;
        _scope = new QueryScope(null, flworInfo.getOperandList());
        try {
            List forRelations = new ArrayList();
            List forNames = new ArrayList();
            List sortSpecs = new ArrayList();
            translateClauses(flwor, forRelations, forNames, sortSpecs);
            List keyInfos = createKeyInfos(forRelations, forNames);
            List ownSortList = createSortList(sortSpecs, keyInfos);

            flworInfo.setPredicateList(_scope._predicates);
            List predicates = flworInfo.getPredicateList();

            // The own sort values become columns the nested blocks project as well.
            UnionBranch branch = new UnionBranch();
            List ownColumns = new ArrayList(ownSortList.size());
            for (int i = 0, maxI = ownSortList.size(); i < maxI; i++) {
                SortSpecification sortSpec = (SortSpecification) ownSortList.get(i);
                Expression column = sortSpec.getSortExpression();
                QName columnName = new QName("sou" + (++_sortColumnCounter));
                column.setOriginalQName(columnName, 0);
                ownColumns.add(column);
                branch._sortColumns.add(columnName);
                branch._sortSpecs.add(sortSpec);
            }
            flworInfo.addProjectItemList(ownColumns);
            List columns = flworInfo.getProjectItemList();

            UnOpProject project = new UnOpProject(buildRelation(_scope._operands, predicates), _generationContext);
            List items = addReturnItems(project, flwor.getReturnExpression());
            for (int i = 0, maxI = columns.size(); i < maxI; i++) {
                Expression column = (Expression) columns.get(i);
                Expression item = project.addItem(column);
                item.copyQdbInfo(column);
                items.add(item);
            }
            Mapper mapper = createMapper(qdb);
            mapper.createMap(items);

            branch._project = project;
            branch._mapper = mapper;
            branches.add(branch);

            flworInfo.setExpression(project);
            qdb.setRewriteAlgorithm(1);
        } finally {
            _flworInfo = outerFlworInfo;
            _varTable = outerVarTable;
            _scope = outerScope;
        }

        List children = qdb.getChildren();
        for (int i = 0, maxI = children.size(); i < maxI; i++) {
            collectUnionBranches((Qdb) children.get(i), flworInfo, varTable, branches);
        }
    }



    // ------------------------------------------------------------------------------------------
    // updates
    // ------------------------------------------------------------------------------------------

    /**
     * Creates the update of an update block. It changes the rows its father iterates, so it
     * works on the relations and predicates of its father.
     * <p>
     * A deferred update first collects what it changes: with the temp table algorithm (2) into
     * an update temporary table the update reads, with the JDBC batch algorithm (3) by a query
     * whose rows are bound to the bind markers of the update. The tree of that is set as
     * temporary table of the update. The global temp table algorithm (1) is done as JDBC batch.
     */
    private void createUpdateAlgebra(Qdb qdb, FlworInfo parentFlworInfo, VariableTable parentVarTable) throws XQueryException {
        FlworInfo flworInfo = parentFlworInfo == null ?
                new FlworInfo(0, false) : parentFlworInfo.newFlwor(0, false);
        VariableTable varTable = new VariableTable(parentVarTable, flworInfo, (HashMap) flworInfo.getCloneMap());

        FlworInfo outerFlworInfo = _flworInfo;
        VariableTable outerVarTable = _varTable;
        QueryScope outerScope = _scope;
        _flworInfo = flworInfo;
        _varTable = varTable;
        _scope = new QueryScope(null, flworInfo.getOperandList());
        try {
            com.qualabex.xquery.expr.Expression update = qdb.getFlwor();
            if (update.getExpressionKind() == com.qualabex.xquery.expr.Expression.FLWOR_EXPR) {
                // the values of the update are bound by let clauses
                translateClauses((FLWORExpr) update, new ArrayList(), new ArrayList(), null);
                update = ((FLWORExpr) update).getReturnExpression();
            }
            flworInfo.setPredicateList(_scope._predicates);
            List predicates = flworInfo.getPredicateList();

            if (update.getExpressionKind() != com.qualabex.xquery.expr.Expression.FUNCTION_CALL) {
                illegalExpression(update);
            }
            FunctionCall fc = (FunctionCall) update;

            int algorithm = qdb.getUpdateAlgorithm();
            if (algorithm == 1) {
                _logger.log(THIS_CLASS_NAME, "createUpdateAlgebra", "The global temp table update is deferred by JDBC batch");
                algorithm = 3;
                qdb.setUpdateAlgorithm(3);
            }

            UnaryAlgebra tree = null;
            switch (fc.getBuiltInFunction()) {
                case BuiltInFunctions.ELLEFEN_SQL_DELETE:
                    tree = createDelete(fc, predicates, algorithm);
                    break;
                case BuiltInFunctions.ELLEFEN_SQL_INSERT:
                    tree = createInsert(fc, predicates, algorithm);
                    break;
                case BuiltInFunctions.ELLEFEN_SQL_UPDATE:
                    tree = createUpdate(fc, predicates, algorithm);
                    break;
                default:
                    illegalExpression(fc);
                    break;
            }

            tree.setMapper(createMapper(qdb));
            Expression uTempTable = (tree.getExpressionKind() == Expression.UN_OP_CHANGE) ?
                    ((UnOpChange) tree).getUTempTable() : ((UnOpDelete) tree).getUTempTable();
            if (uTempTable != null) {
                Mapper mapper = createMapper(qdb);
                if (uTempTable.getExpressionKind() == Expression.UN_OP_PROJECT) {
                    // the items whose values are bound to the bind markers of the update
                    List items = ((UnOpProject) uTempTable).getItemList();
                    for (int i = 0, maxI = items.size(); i < maxI; i++) {
                        if (((Expression) items.get(i)).getOriginalQName() != null) {
                            mapper.createMapItem((Expression) items.get(i));
                        }
                    }
                }
                ((UnaryAlgebra) uTempTable).setMapper(mapper);
            }

            flworInfo.setExpression(tree);
            qdb.setSQLAlgebra(tree);
            qdb.setRewriteAlgorithm(4);
        } finally {
            _flworInfo = outerFlworInfo;
            _varTable = outerVarTable;
            _scope = outerScope;
        }
    }



    /**
     * sql-delete(sa:keyVal($row)): deletes the rows $row iterates.
     */
    private UnaryAlgebra createDelete(FunctionCall fc, List predicates, int algorithm) throws XQueryException {
        RenameRelation relation = updateRelation(fc);
        UnOpDelete delete;
        switch (algorithm) {
            case 2:
            case 3: {
                UnOpProject keys = new UnOpProject(buildRelation(_scope._operands, predicates), _generationContext);
                keys.setDistinct(true);
                List keyItems = addItems(keys, _addKeysVisitor.getKeys(relation));
                RenameRelation target = updateTarget(relation, BuiltInFunctions.ELLEFEN_SQL_DELETE);
                if (algorithm == 3) {
                    nameItems(keyItems);
                    delete = new UnOpDelete(target, new UnOpRestrict(target, keyBindMarkerPredicates(target, keyItems)));
                    delete.setUTempTable(keys);
                } else {
                    UTempTable uTempTable = new UTempTable(keys, createUTempTableName());
                    delete = new UnOpDelete(target, new UnOpRestrict(target,
                            AlgebraTools.CreateList(new UnOpExists(
                                    uTempTableRows(uTempTable, target, keyItems, new LitGeneric(1)), false))));
                    delete.setUTempTable(uTempTable);
                }
                break;
            }
            default:
                relation.setIsOperandOfUpdate(BuiltInFunctions.ELLEFEN_SQL_DELETE);
                delete = new UnOpDelete(relation, updateOperand(relation, predicates, 1014));
                break;
        }
        return delete;
    }



    /**
     * sql-insert(collection, column, value, ...): inserts a row into the table of the
     * collection for each tuple its father iterates, or one row when there is none.
     */
    private UnaryAlgebra createInsert(FunctionCall fc, List predicates, int algorithm) throws XQueryException {
        com.qualabex.xquery.expr.ExpressionList args = fc.getArguments();
        String collection = LiteralString(args.get(0));
        Collection tables = _session.metadata.getCollectionMetaData(collection);
        if (tables == null || tables.isEmpty()) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages, "Unknown collection " + collection);
        }
        RenameRelation relation = new RenameRelation(new Table((TableCollectionMetaData) tables.iterator().next()),
                _generationContext.getRelationName());
        relation.setIsOperandOfUpdate(BuiltInFunctions.ELLEFEN_SQL_INSERT);

        List targets = new ArrayList();
        List values = new ArrayList();
        for (int i = 1, maxI = args.size(); i + 1 < maxI; i += 2) {
            targets.add(new AttributeExpression(relation, findColumn(relation, LiteralString(args.get(i)))));
            values.add(toItem(translate(args.get(i + 1))));
        }

        UnOpChange insert = new UnOpChange(1, relation, relation);
        List operands = _scope._operands;
        switch (algorithm) {
            case 2: {
                UnOpProject rows = new UnOpProject(buildRelation(operands, predicates), _generationContext);
                List valueItems = addItems(rows, values);
                UTempTable uTempTable = new UTempTable(rows, createUTempTableName());
                RenameRelation tempRelation = new RenameRelation(new UTempTableRef(uTempTable), _generationContext.getRelationName());
                UnOpProject tempValues = new UnOpProject(tempRelation, _generationContext);
                for (int i = 0, maxI = valueItems.size(); i < maxI; i++) {
                    tempValues.addItem(new AttributeExpression(tempRelation,
                            tempRelation.getAttribute(((Expression) valueItems.get(i)).getName())));
                }
                insert.addValuePair(new ExpressionList(targets), tempValues);
                insert.setUTempTable(uTempTable);
                break;
            }
            case 3: {
                UnOpProject rows = new UnOpProject(buildRelation(operands, predicates), _generationContext);
                List valueItems = addItems(rows, values);
                nameItems(valueItems);
                for (int i = 0, maxI = targets.size(); i < maxI; i++) {
                    insert.addValuePair((Expression) targets.get(i),
                            BindMarker.CreateKeyBindMarker((Expression) valueItems.get(i), ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE));
                }
                insert.setUTempTable(rows);
                break;
            }
            default:
                if (operands.isEmpty() && predicates.isEmpty()) {
                    for (int i = 0, maxI = targets.size(); i < maxI; i++) {
                        insert.addValuePair((Expression) targets.get(i), (Expression) values.get(i));
                    }
                } else {
                    // a row for each tuple
                    insert.addValuePair(new ExpressionList(targets),
                            new UnOpProject(buildRelation(operands, predicates), values, _generationContext, false));
                }
                break;
        }
        return insert;
    }



    /**
     * sql-update(sa:keyVal($row), column, value, ...): changes the rows $row iterates.
     */
    private UnaryAlgebra createUpdate(FunctionCall fc, List predicates, int algorithm) throws XQueryException {
        com.qualabex.xquery.expr.ExpressionList args = fc.getArguments();
        RenameRelation relation = updateRelation(fc);

        List columns = new ArrayList();
        List values = new ArrayList();
        for (int i = 1, maxI = args.size(); i + 1 < maxI; i += 2) {
            columns.add(findColumn(relation, LiteralString(args.get(i))));
            values.add(toItem(translate(args.get(i + 1))));
        }

        UnOpChange update;
        switch (algorithm) {
            case 2:
            case 3: {
                UnOpProject rows = new UnOpProject(buildRelation(_scope._operands, predicates), _generationContext);
                List keyItems = addItems(rows, _addKeysVisitor.getKeys(relation));
                List valueItems = addItems(rows, values);
                RenameRelation target = updateTarget(relation, BuiltInFunctions.ELLEFEN_SQL_UPDATE);
                if (algorithm == 3) {
                    nameItems(keyItems);
                    nameItems(valueItems);
                    update = new UnOpChange(2, target, new UnOpRestrict(target, keyBindMarkerPredicates(target, keyItems)));
                    for (int i = 0, maxI = columns.size(); i < maxI; i++) {
                        update.addValuePair(new AttributeExpression(target, (Expression) columns.get(i)),
                                BindMarker.CreateKeyBindMarker((Expression) valueItems.get(i), ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE));
                    }
                    update.setUTempTable(rows);
                } else {
                    UTempTable uTempTable = new UTempTable(rows, createUTempTableName());
                    update = new UnOpChange(2, target, new UnOpRestrict(target,
                            AlgebraTools.CreateList(new UnOpExists(
                                    uTempTableRows(uTempTable, target, keyItems, new LitGeneric(1)), false))));
                    for (int i = 0, maxI = columns.size(); i < maxI; i++) {
                        Expression valueItem = (Expression) valueItems.get(i);
                        update.addValuePair(new AttributeExpression(target, (Expression) columns.get(i)),
                                uTempTableRows(uTempTable, target, keyItems, valueItem));
                    }
                    update.setUTempTable(uTempTable);
                }
                break;
            }
            default: {
                relation.setIsOperandOfUpdate(BuiltInFunctions.ELLEFEN_SQL_UPDATE);
                Expression operand = updateOperand(relation, predicates, 1015);
                update = new UnOpChange(2, relation, operand);
                for (int i = 0, maxI = columns.size(); i < maxI; i++) {
                    update.addValuePair(new AttributeExpression(relation, (Expression) columns.get(i)),
                            updateValue(relation, operand, predicates, (Expression) values.get(i)));
                }
                break;
            }
        }
        return update;
    }



    /**
     * Returns the table instance the row variable of sa:keyVal, the first argument of a delete
     * or update, iterates.
     */
    private RenameRelation updateRelation(FunctionCall fc) throws XQueryException {
        com.qualabex.xquery.expr.Expression keyVal = fc.getArguments().get(0);
        if (!NormalizeVisitorUtil.isFunctionCall(keyVal, SqlConstants.QN_KEYVAL)) {
            illegalExpression(fc);
        }
        Expression row = translate(((FunctionCall) keyVal).getArguments().get(0));
        if (row.getExpressionKind() != Expression.TUPLE_EXPRESSION
                || !_scope._operands.contains(((TupleExpression) row).getTableInstance())) {
            illegalExpression(fc);
        }
        return ((TupleExpression) row).getTableInstance();
    }

    /**
     * Returns a new instance of the updated table for a deferred update, whose rows are chosen
     * by the collected keys.
     */
    private RenameRelation updateTarget(RenameRelation relation, int updateKind) throws XQueryException {
        RenameRelation target = new RenameRelation(relation.getOperand().cloneExpression(), _generationContext.getRelationName());
        target.setIsOperandOfUpdate(updateKind);
        return target;
    }

    /**
     * Returns the operand of a direct delete or update: the updated relation with the
     * predicates. When the rows are chosen with other relations, these are joined if the
     * database can delete or update a join (option 1014 or 1015), else they are tested in an
     * EXISTS subquery.
     */
    private Expression updateOperand(RenameRelation relation, List predicates, int multiOperandOption) throws XQueryException {
        List others = otherRelations(relation);
        if (others.isEmpty()) {
            return predicates.isEmpty() ? (Expression) relation : new UnOpRestrict(relation, new ArrayList(predicates));
        }
        int multiOperand = _session.sqlProfile.getIntOption(multiOperandOption);
        if (multiOperand != 2 && multiOperand != 19) {
            return new Join(new ArrayList(_scope._operands), predicates.isEmpty() ? null : new ArrayList(predicates));
        }

        List local = new ArrayList();
        List correlated = new ArrayList();
        splitPredicates(relation, predicates, local, correlated);
        local.add(new UnOpExists(new UnOpProject(buildRelation(others, correlated), new LitGeneric(1), _generationContext), false));
        return new UnOpRestrict(relation, local);
    }

    /**
     * Returns the value a direct update sets. A value of other relations than the updated one
     * is read by a subquery when the operand is not a join.
     */
    private Expression updateValue(RenameRelation relation, Expression operand, List predicates, Expression value)
            throws XQueryException {
        if (operand.getExpressionKind() == Expression.JOIN || ReferencesOnly(relation, value)) {
            return value;
        }
        List local = new ArrayList();
        List correlated = new ArrayList();
        splitPredicates(relation, predicates, local, correlated);
        Map clonedExprs = new HashMap();
        List others = AlgebraTools.cloneExprList(new ArrayList(otherRelations(relation)), clonedExprs);
        List otherPredicates = AlgebraTools.cloneExprList(correlated, clonedExprs);
        return new UnOpProject(buildRelation(others, otherPredicates), value.cloneExpression(clonedExprs), _generationContext);
    }

    private List otherRelations(RenameRelation relation) {
        List others = new ArrayList();
        for (int i = 0, maxI = _scope._operands.size(); i < maxI; i++) {
            if (_scope._operands.get(i) != relation) {
                others.add(_scope._operands.get(i));
            }
        }
        return others;
    }

    /**
     * Splits predicates into those only on the given relation and those on others too.
     */
    private void splitPredicates(RenameRelation relation, List predicates, List local, List correlated) throws XQueryException {
        for (int i = 0, maxI = predicates.size(); i < maxI; i++) {
            Expression predicate = (Expression) predicates.get(i);
            if (ReferencesOnly(relation, predicate)) {
                local.add(predicate);
            } else {
                correlated.add(predicate);
            }
        }
    }

    private static boolean ReferencesOnly(RenameRelation relation, Expression expr) throws XQueryException {
        Set allowed = new HashSet();
        allowed.add(relation);
        return new FindTableInstances().exprReferencesOnlyTableInstances(allowed, expr);
    }

    /**
     * Adds the expressions as items and returns the items.
     */
    private static List addItems(UnOpProject project, List exprs) {
        List items = new ArrayList(exprs.size());
        for (int i = 0, maxI = exprs.size(); i < maxI; i++) {
            items.add(project.addItem((Expression) exprs.get(i)));
        }
        return items;
    }

    /**
     * Names the items of a query collecting the values of a JDBC batch update by their own
     * names, which are the names of the bind markers they are bound to.
     */
    private static void nameItems(List items) {
        for (int i = 0, maxI = items.size(); i < maxI; i++) {
            Expression item = (Expression) items.get(i);
            item.setOriginalQName(new QName(item.getName()), 0);
        }
    }

    /**
     * key = bind marker of the collected key, for each key of the target.
     */
    private List keyBindMarkerPredicates(RenameRelation target, List keyItems) throws XQueryException {
        List keys = _addKeysVisitor.getKeys(target);
        List predicates = new ArrayList(keys.size());
        for (int i = 0, maxI = keys.size(); i < maxI; i++) {
            predicates.add(new BinOpCompare(com.qualabex.xquery.extractor.algebra.nodes.Constants.EQ_COMPOP, (Expression) keys.get(i),
                    BindMarker.CreateKeyBindMarker((Expression) keyItems.get(i), ExternalVariable.INTERNAL_BINDMARKER_UTEMPTABLE)));
        }
        return predicates;
    }

    /**
     * SELECT item FROM uTempTable WHERE its keys are the keys of the target.
     */
    private Expression uTempTableRows(UTempTable uTempTable, RenameRelation target, List keyItems, Expression item)
            throws XQueryException {
        RenameRelation tempRelation = new RenameRelation(new UTempTableRef(uTempTable), _generationContext.getRelationName());
        List keys = _addKeysVisitor.getKeys(target);
        List predicates = new ArrayList(keys.size());
        for (int i = 0, maxI = keys.size(); i < maxI; i++) {
            predicates.add(new BinOpCompare(com.qualabex.xquery.extractor.algebra.nodes.Constants.EQ_COMPOP,
                    new AttributeExpression(tempRelation, tempRelation.getAttribute(((Expression) keyItems.get(i)).getName())),
                    (Expression) keys.get(i)));
        }
        if (item.getExpressionKind() == Expression.RENAME_ITEM) {
            item = new AttributeExpression(tempRelation, tempRelation.getAttribute(item.getName()));
        }
        return new UnOpProject(new UnOpRestrict(tempRelation, predicates), item, _generationContext);
    }

    private String createUTempTableName() {
        synchronized (GenerateAlgebraVisitor.class) {
            _uTempTableCounter++;
            return "XQUTMP" + Integer.toHexString(System.identityHashCode(_session)).toUpperCase() + "_" + _uTempTableCounter;
        }
    }



    // ------------------------------------------------------------------------------------------
    // expressions
    // ------------------------------------------------------------------------------------------

    @Override
    public void visit(Literal xExpr) throws XQueryException {
        int type;
        switch (xExpr.getType()) {
            case Literal.DECIMAL:
                type = LitGeneric.DECIMAL;
                break;
            case Literal.DOUBLE:
                type = LitGeneric.DOUBLE;
                break;
            case Literal.INTEGER:
                type = LitGeneric.INTEGER;
                break;
            default:
                type = LitGeneric.STRING;
                break;
        }
        _returnStack.push(new LitGeneric(xExpr.getCharacters(), type));
    }

    @Override
    public void visit(VarName xExpr) throws XQueryException {
        Expression value = _varTable.getClone(xExpr.getName());
        if (value == null) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages, "Variable not bound: " + xExpr);
        }
        if (_flworInfo != null && _flworInfo.isNestedLoop()) {
            value = bindOuterReferences(value);
        }
        _returnStack.push(value);
    }

    @Override
    public void visit(Expr xExpr) throws XQueryException {
        com.qualabex.xquery.expr.ExpressionList sequence = xExpr.getSequence();
        if (sequence == null || sequence.size() == 0) {
            _returnStack.push(new LitNull());
        } else if (sequence.size() == 1) {
            _returnStack.push(translate(sequence.get(0)));
        } else {
            notSupported(xExpr);
        }
    }

    @Override
    public void visit(com.qualabex.xquery.expr.ExpressionList xExpr) throws XQueryException {
        _logger.log(THIS_CLASS_NAME, "visit", "Unexpected expression list: " + xExpr);
        throw new XQueryException("EX0006", ExtractorMessage.Messages, "Illegal expression: expression list");
    }

    @Override
    public void visit(AdditiveExpr xExpr) throws XQueryException {
        Expression left = translate(xExpr.getLeftHandSide());
        Expression right = translate(xExpr.getRightHandSide());
        if (left.getExpressionKind() == Expression.LIT_NULL || right.getExpressionKind() == Expression.LIT_NULL) {
            _returnStack.push(new LitNull());
        } else {
            _returnStack.push(new BinOpArithmetic(HelperConstants.TranslateAdditiveOperator(xExpr.getOperator()),
                    toItem(left), toItem(right)));
        }
    }

    @Override
    public void visit(MultiplicativeExpr xExpr) throws XQueryException {
        Expression left = translate(xExpr.getLeftHandSide());
        Expression right = translate(xExpr.getRightHandSide());
        if (left.getExpressionKind() == Expression.LIT_NULL || right.getExpressionKind() == Expression.LIT_NULL) {
            _returnStack.push(new LitNull());
        } else {
            _returnStack.push(new BinOpArithmetic(HelperConstants.TranslateMultiplicativeOperator(xExpr.getOperator()),
                    toItem(left), toItem(right)));
        }
    }

    @Override
    public void visit(UnaryExpr xExpr) throws XQueryException {
        Expression operand = translate(xExpr.getExpression());
        if (xExpr.getOperator() == UnaryExpr.UNARY_MINUS && operand.getExpressionKind() != Expression.LIT_NULL) {
            operand = new UnOpMinus(toItem(operand));
        }
        _returnStack.push(operand);
    }

    @Override
    public void visit(AndExpr xExpr) throws XQueryException {
        _returnStack.push(new BinOpBoolean(com.qualabex.xquery.extractor.algebra.nodes.Constants.AND, translateBoolean(xExpr.getLeftHandSide()),
                translateBoolean(xExpr.getRightHandSide())));
    }

    @Override
    public void visit(OrExpr xExpr) throws XQueryException {
        _returnStack.push(new BinOpBoolean(com.qualabex.xquery.extractor.algebra.nodes.Constants.OR, translateBoolean(xExpr.getLeftHandSide()),
                translateBoolean(xExpr.getRightHandSide())));
    }

    @Override
    public void visit(IfExpr xExpr) throws XQueryException {
        Expression condition = translateBoolean(xExpr.getIfExpression());
        Expression thenExpr = toItem(translate(xExpr.getThenExpression()));
        Expression elseExpr = toItem(translate(xExpr.getElseExpression()));
        _returnStack.push(new IfThenElse(condition, thenExpr, elseExpr));
    }

    @Override
    public void visit(ComparisonExpr xExpr) throws XQueryException {
        if (xExpr.isNodeComparison()) {
            notSupported(xExpr);
        }
        int operator = HelperConstants.TranslateComparisonOperator(xExpr.getOperator());
        Expression left = translate(xExpr.getLeftHandSide());
        Expression right = translate(xExpr.getRightHandSide());

        // A comparison with the empty sequence is false.
        if (left.getExpressionKind() == Expression.LIT_NULL || right.getExpressionKind() == Expression.LIT_NULL) {
            _returnStack.push(new LitBoolean(false));
            return;
        }

        // Row keys are compared key by key.
        if (left.getExpressionKind() == Expression.EXPRESSION_LIST || right.getExpressionKind() == Expression.EXPRESSION_LIST) {
            List leftKeys = left.getExpressionKind() == Expression.EXPRESSION_LIST ? ((ExpressionList) left).getExprList() : AlgebraTools.CreateList(left);
            List rightKeys = right.getExpressionKind() == Expression.EXPRESSION_LIST ? ((ExpressionList) right).getExprList() : AlgebraTools.CreateList(right);
            if (leftKeys.size() != rightKeys.size() || leftKeys.isEmpty() || (operator != com.qualabex.xquery.extractor.algebra.nodes.Constants.EQ_COMPOP && operator != com.qualabex.xquery.extractor.algebra.nodes.Constants.NEQ_COMPOP)) {
                notSupported(xExpr);
            }
            List compares = new ArrayList(leftKeys.size());
            for (int i = 0, maxI = leftKeys.size(); i < maxI; i++) {
                compares.add(new BinOpCompare(operator, toItem((Expression) leftKeys.get(i)), toItem((Expression) rightKeys.get(i))));
            }
            Expression result = (Expression) compares.get(0);
            for (int i = 1, maxI = compares.size(); i < maxI; i++) {
                result = new BinOpBoolean(operator == com.qualabex.xquery.extractor.algebra.nodes.Constants.EQ_COMPOP ? com.qualabex.xquery.extractor.algebra.nodes.Constants.AND : com.qualabex.xquery.extractor.algebra.nodes.Constants.OR, result, (Expression) compares.get(i));
            }
            _returnStack.push(result);
            return;
        }

        boolean leftSequence = isSequence(left, xExpr.getLeftHandSide());
        boolean rightSequence = isSequence(right, xExpr.getRightHandSide());
        if (leftSequence || rightSequence) {
            // General comparison with a sequence: some pair of items satisfies it.
            List operands = new ArrayList();
            List predicates = new ArrayList();
            Expression leftItem = leftSequence ? decomposeSubQuery((UnOpProject) left, operands, predicates) : toItem(left);
            Expression rightItem = rightSequence ? decomposeSubQuery((UnOpProject) right, operands, predicates) : toItem(right);
            predicates.add(new BinOpCompare(operator, leftItem, rightItem));
            _returnStack.push(new UnOpExists(
                    new UnOpProject(buildRelation(operands, predicates), new LitGeneric(1), _generationContext), false));
            return;
        }

        _returnStack.push(new BinOpCompare(operator, toItem(left), toItem(right)));
    }

    @Override
    public void visit(QuantifiedExpr xExpr) throws XQueryException {
        QueryScope outerScope = _scope;
        VariableTable outerVarTable = _varTable;
        _scope = new QueryScope(outerScope, new ArrayList());
        _varTable = new VariableTable(outerVarTable, new FlworInfo(_rewrite, false));
        try {
            com.qualabex.xquery.expr.ExpressionList variables = xExpr.getVariables();
            for (int i = 0, maxI = variables.size(); i < maxI; i++) {
                bindForVariable((VarDecl) variables.get(i), new ArrayList(), new ArrayList());
            }
            Expression satisfies = translateBoolean(xExpr.getSatisfiesExpression());
            boolean every = xExpr.getType() == QuantifiedExpr.EVERY;
            addPredicates(_scope._predicates, every ? negate(satisfies) : satisfies);
            Expression rows = new UnOpProject(buildRelation(_scope._operands, _scope._predicates),
                    new LitGeneric(1), _generationContext);
            // some: a row satisfies it, every: no row does not
            _returnStack.push(new UnOpExists(rows, every));
        } finally {
            _scope = outerScope;
            _varTable = outerVarTable;
        }
    }

    @Override
    public void visit(FLWORExpr xExpr) throws XQueryException {
        _returnStack.push(translateSubQuery(xExpr));
    }

    @Override
    public void visit(FunctionCall xExpr) throws XQueryException {
        Expression result;
        if (xExpr.getBuiltInFunction() == -1) {
            result = translateExtensionFunction(xExpr);
        } else if (xExpr.isConstructorFunction()) {
            result = translateConstructorFunction(xExpr);
        } else {
            result = translateBuiltInFunction(xExpr);
        }
        _returnStack.push(result);
    }



    // ------------------------------------------------------------------------------------------
    // functions
    // ------------------------------------------------------------------------------------------

    /**
     * The sa: functions of the normalized query and the SQL functions.
     */
    private Expression translateExtensionFunction(FunctionCall fc) throws XQueryException {
        QName name = fc.getName();
        com.qualabex.xquery.expr.ExpressionList args = fc.getArguments();

        if (fc.isSQLAdaptorExtension()) {
            boolean jdbcEscape = Constants.ELLEFEN_SQL_JDBC_ESCAPE_FUNCTIONS_URI.equalsIgnoreCase(name.getNamespaceURI());
            DfSqlGenericFunction function = new DfSqlGenericFunction(name.getLocalPart(), translateItems(args), jdbcEscape);
            function.setXExpression(fc);
            return function;
        }
        if (name.equalsIgnorePrefix(SqlConstants.QN_COL) || name.equalsIgnorePrefix(SqlConstants.QN_XMLCOL)) {
            Expression row = translate(args.get(0));
            if (row.getExpressionKind() != Expression.TUPLE_EXPRESSION) {
                notSupported(fc);
            }
            RenameRelation relation = ((TupleExpression) row).getTableInstance();
            return visibleOrBound(new AttributeExpression(relation, findColumn(relation, LiteralString(args.get(1)))));
        }
        if (name.equalsIgnorePrefix(SqlConstants.QN_KEYVAL)) {
            Expression row = translate(args.get(0));
            if (row.getExpressionKind() != Expression.TUPLE_EXPRESSION) {
                notSupported(fc);
            }
            List keys = keysOf(((TupleExpression) row).getTableInstance());
            List values = new ArrayList(keys.size());
            for (int i = 0, maxI = keys.size(); i < maxI; i++) {
                values.add(visibleOrBound((AttributeExpression) keys.get(i)));
            }
            return new ExpressionList(values);
        }
        if (name.equalsIgnorePrefix(SqlConstants.QN_EXTKEYVAL)) {
            return translateExtKeyVal(fc);
        }
        if (name.equalsIgnorePrefix(SqlConstants.QN_EXTVAR)) {
            int quantifier = IntLiteral(args.get(2));
            if (quantifier != 0 && quantifier != 1) {
                // a sequence is only iterated by a for clause
                notSupported(fc);
            }
            return BindMarker.CreateExternalBindMarker(LiteralString(args.get(0)), IntLiteral(args.get(1)), quantifier);
        }
        if (name.equalsIgnorePrefix(SqlConstants.QN_IFNULL)) {
            Expression arg = translate(args.get(0));
            Expression defaultValue = translate(args.get(1));
            if (arg.getExpressionKind() == Expression.LIT_NULL) {
                return defaultValue;
            }
            return ifNull(toItem(arg), toItem(defaultValue));
        }
        if (name.equalsIgnorePrefix(SqlConstants.QN_XMLQUERY)) {
            return new XMLQuery(_session, this).run(fc, false);
        }
        if (name.equalsIgnorePrefix(SqlConstants.QN_SORTGROUP)) {
            return translate(args.get(1));
        }
        if (name.equalsIgnorePrefix(SqlConstants.QN_STR2XMLCOL)) {
            return translate(args.get(0));
        }
        notSupported(fc);
        return null;
    }

    /**
     * sa:extKeyVal($row, variable, treeId, fixedId, occurrence): the keys of the row element
     * bound to an external variable, one bind marker per key of the table of $row.
     */
    private Expression translateExtKeyVal(FunctionCall fc) throws XQueryException {
        com.qualabex.xquery.expr.ExpressionList args = fc.getArguments();
        int occurrence = IntLiteral(args.get(4));
        Expression row = translate(args.get(0));
        if (row.getExpressionKind() != Expression.TUPLE_EXPRESSION || (occurrence != 0 && occurrence != 1)) {
            notSupported(fc);
        }
        String variable = LiteralString(args.get(1));
        int treeId = IntLiteral(args.get(2));
        List keys = keysOf(((TupleExpression) row).getTableInstance());
        List markers = new ArrayList(keys.size());
        for (int i = 0, maxI = keys.size(); i < maxI; i++) {
            Expression key = (Expression) keys.get(i);
            key.setOriginalQName(new QName(variable), i);
            markers.add(BindMarker.CreateKeyBindMarker(key, ExternalVariable.EXTERNAL_BINDMARKER_ROWELEMENT, treeId));
        }
        return new ExpressionList(markers);
    }

    /**
     * xs:type(value): a cast to the JDBC type of the atomic type.
     */
    private Expression translateConstructorFunction(FunctionCall fc) throws XQueryException {
        if (fc.nrOfArguments() != 1) {
            notSupported(fc);
        }
        Expression arg = translate(fc.getArguments().get(0));
        if (arg.getExpressionKind() == Expression.LIT_NULL) {
            return arg;
        }
        XQType type = fc.getXQType();
        int atomicType = (type != null) ? type.getBuiltInAtomicTypeId() : -1;
        if (atomicType == -1) {
            notSupported(fc);
        }
        return _session._algebraTools.createCast(toItem(arg), SqlUtil.MapAtomic2JDBCType(atomicType));
    }

    private Expression translateBuiltInFunction(FunctionCall fc) throws XQueryException {
        int function = fc.getBuiltInFunction();
        com.qualabex.xquery.expr.ExpressionList args = fc.getArguments();
        int nrOfArgs = fc.nrOfArguments();

        switch (function) {
            case BuiltInFunctions.FN_DATA: // fn:data
            case BuiltInFunctions.FN_EXACTLY_ONE: // fn:exactly-one
            case BuiltInFunctions.FN_ONE_OR_MORE: // fn:one-or-more
            case BuiltInFunctions.FN_UNORDERED: // fn:unordered
            case BuiltInFunctions.FN_ZERO_OR_ONE: // fn:zero-or-one
                return translate(args.get(0));

            case BuiltInFunctions.FN_BOOLEAN: // fn:boolean
                return translateBoolean(args.get(0));
            case BuiltInFunctions.FN_NOT: // fn:not
                return negate(translateBoolean(args.get(0)));
            case BuiltInFunctions.FN_TRUE: // fn:true
                return new LitBoolean(true);
            case BuiltInFunctions.FN_FALSE: // fn:false
                return new LitBoolean(false);

            case BuiltInFunctions.FN_EXISTS: // fn:exists
            case BuiltInFunctions.FN_EMPTY: // fn:empty
                return existence(translate(args.get(0)), function == BuiltInFunctions.FN_EMPTY);

            case BuiltInFunctions.FN_COUNT: { // fn:count
                Expression arg = translate(args.get(0));
                if (Expression.IsRelation(arg) && !Expression.IsOneRowSubquery(arg)) {
                    return aggregate(com.qualabex.xquery.extractor.algebra.nodes.Constants.COUNT, (UnOpProject) arg, null);
                }
                if (arg.getExpressionKind() == Expression.LIT_NULL) {
                    return new LitGeneric(0);
                }
                return new IfThenElse(toBoolean(existence(arg, false), null), new LitGeneric(1), new LitGeneric(0));
            }
            case BuiltInFunctions.FN_SUM: // fn:sum
            case BuiltInFunctions.FN_AVG: // fn:avg
            case BuiltInFunctions.FN_MAX: // fn:max
            case BuiltInFunctions.FN_MIN: { // fn:min
                int operator = (function == BuiltInFunctions.FN_SUM) ? com.qualabex.xquery.extractor.algebra.nodes.Constants.SUM : (function == BuiltInFunctions.FN_AVG) ? com.qualabex.xquery.extractor.algebra.nodes.Constants.AVG : (function == BuiltInFunctions.FN_MAX) ? com.qualabex.xquery.extractor.algebra.nodes.Constants.MAX : com.qualabex.xquery.extractor.algebra.nodes.Constants.MIN;
                Expression zero = null;
                if (function == BuiltInFunctions.FN_SUM) {
                    zero = (nrOfArgs > 1) ? toItem(translate(args.get(1))) : new LitGeneric(0);
                } else if (nrOfArgs > 1) {
                    // collation
                    notSupported(fc);
                }
                Expression arg = translate(args.get(0));
                if (Expression.IsRelation(arg) && !Expression.IsOneRowSubquery(arg)) {
                    return aggregate(operator, (UnOpProject) arg, zero);
                }
                if (zero != null) {
                    return arg.getExpressionKind() == Expression.LIT_NULL ? zero : ifNull(toItem(arg), zero);
                }
                return arg;
            }
            case BuiltInFunctions.FN_DISTINCT_VALUES: { // fn:distinct-values
                if (nrOfArgs > 1) {
                    notSupported(fc);
                }
                Expression arg = translate(args.get(0));
                if (arg.getExpressionKind() == Expression.UN_OP_PROJECT) {
                    ((UnOpProject) arg).setDistinct(true);
                }
                return arg;
            }

            case BuiltInFunctions.FN_STRING: { // fn:string
                if (nrOfArgs != 1) {
                    notSupported(fc);
                }
                Expression arg = translate(args.get(0));
                XQType type = args.get(0).getXQType();
                if (arg.getExpressionKind() == Expression.LIT_NULL || (type != null && type.isXsString())) {
                    return arg;
                }
                return _session._algebraTools.createCast(toItem(arg), 12);
            }
            case BuiltInFunctions.FN_NUMBER: // fn:number
                if (nrOfArgs != 1) {
                    notSupported(fc);
                }
                return _session._algebraTools.createCast(toItem(translate(args.get(0))), 8);

            case BuiltInFunctions.FN_CONCAT: // fn:concat
                return new XfConcat(translateItems(args));
            case BuiltInFunctions.FN_CONTAINS: // fn:contains
                checkArgs(fc, 2, 2);
                return new XfContains(translateItems(args));
            case BuiltInFunctions.FN_STARTS_WITH: // fn:starts-with
                checkArgs(fc, 2, 2);
                return new XfStartsWith(translateItems(args));
            case BuiltInFunctions.FN_ENDS_WITH: // fn:ends-with
                checkArgs(fc, 2, 2);
                return new XfEndsWith(translateItems(args));
            case BuiltInFunctions.FN_LOWER_CASE: // fn:lower-case
                checkArgs(fc, 1, 1);
                return new XfLowerCase(translateItems(args));
            case BuiltInFunctions.FN_UPPER_CASE: // fn:upper-case
                checkArgs(fc, 1, 1);
                return new XfUpperCase(translateItems(args));
            case BuiltInFunctions.FN_STRING_LENGTH: // fn:string-length
                checkArgs(fc, 1, 1);
                return new XfStringLength(translateItems(args));
            case BuiltInFunctions.FN_SUBSTRING: // fn:substring
                checkArgs(fc, 2, 3);
                return new XfSubString(translateItems(args));
            case BuiltInFunctions.FN_SUBSTRING_BEFORE: // fn:substring-before
                checkArgs(fc, 2, 2);
                return new XfSubstringBefore(translateItems(args));
            case BuiltInFunctions.FN_SUBSTRING_AFTER: // fn:substring-after
                checkArgs(fc, 2, 2);
                return new XfSubstringAfter(translateItems(args));
            case BuiltInFunctions.FN_REPLACE: // fn:replace
                checkArgs(fc, 3, 3);
                return new XfReplace(translateItems(args));
            case BuiltInFunctions.FN_TRANSLATE: // fn:translate
                checkArgs(fc, 3, 3);
                return new XfTranslate(translateItems(args));
            case BuiltInFunctions.FN_COMPARE: // fn:compare
                checkArgs(fc, 2, 2);
                return new XfCompare(translateItems(args));
            case BuiltInFunctions.FN_ABS: // fn:abs
                checkArgs(fc, 1, 1);
                return new XfAbs(translateItems(args));
            case BuiltInFunctions.FN_CEILING: // fn:ceiling
                checkArgs(fc, 1, 1);
                return new XfCeiling(translateItems(args));
            case BuiltInFunctions.FN_FLOOR: // fn:floor
                checkArgs(fc, 1, 1);
                return new XfFloor(translateItems(args));
            case BuiltInFunctions.FN_ROUND: // fn:round
                checkArgs(fc, 1, 1);
                return new XfRound(translateItems(args));
            case BuiltInFunctions.FN_CURRENT_DATE: // fn:current-date
                return new XfCurrentDate();
            case BuiltInFunctions.FN_CURRENT_DATETIME: // fn:current-dateTime
                return new XfCurrentDateTime();
            case BuiltInFunctions.FN_CURRENT_TIME: // fn:current-time
                return new XfCurrentTime();
            case BuiltInFunctions.FN_DATETIME: // fn:dateTime
                checkArgs(fc, 2, 2);
                return new XfDateTime(translateItems(args));

            case BuiltInFunctions.FN_DAY_FROM_DATE: // fn:day-from-date
            case BuiltInFunctions.FN_DAY_FROM_DATETIME: // fn:day-from-dateTime
            case BuiltInFunctions.FN_HOURS_FROM_DATETIME: // fn:hours-from-dateTime
            case BuiltInFunctions.FN_HOURS_FROM_TIME: // fn:hours-from-time
            case BuiltInFunctions.FN_MINUTES_FROM_DATETIME: // fn:minutes-from-dateTime
            case BuiltInFunctions.FN_MINUTES_FROM_TIME: // fn:minutes-from-time
            case BuiltInFunctions.FN_MONTH_FROM_DATE: // fn:month-from-date
            case BuiltInFunctions.FN_MONTH_FROM_DATETIME: // fn:month-from-dateTime
            case BuiltInFunctions.FN_SECONDS_FROM_DATETIME: // fn:seconds-from-dateTime
            case BuiltInFunctions.FN_SECONDS_FROM_TIME: // fn:seconds-from-time
            case BuiltInFunctions.FN_YEAR_FROM_DATE: // fn:year-from-date
            case BuiltInFunctions.FN_YEAR_FROM_DATETIME: // fn:year-from-dateTime
                checkArgs(fc, 1, 1);
                return new XfExtractPartFromDate(function, toItem(translate(args.get(0))));

            case BuiltInFunctions.ELLEFEN_DECIMAL: // ellefen:decimal
                checkArgs(fc, 3, 3);
                return new DfDecimal(translateItems(args));
            case BuiltInFunctions.ELLEFEN_LTRIM: // ellefen:ltrim
                checkArgs(fc, 1, 1);
                return new DfLTrim(translateItems(args));
            case BuiltInFunctions.ELLEFEN_RTRIM: // ellefen:rtrim
                checkArgs(fc, 1, 1);
                return new DfRTrim(translateItems(args));
            case BuiltInFunctions.ELLEFEN_TRIM: // ellefen:trim
                checkArgs(fc, 1, 1);
                return new DfLTrim(new DfRTrim(toItem(translate(args.get(0)))));

            case BuiltInFunctions.ELLEFEN_SQL_DELETE:
            case BuiltInFunctions.ELLEFEN_SQL_INSERT:
            case BuiltInFunctions.ELLEFEN_SQL_UPDATE:
                // updates are query data blocks of their own
                illegalExpression(fc);
                return null;

            default:
                notSupported(fc);
                return null;
        }
    }

    /**
     * The value, or the default value when it has none: the JDBC function IFNULL where the
     * database has it, else a CASE.
     */
    private Expression ifNull(Expression value, Expression defaultValue) throws XQueryException {
        if (_session.sqlProfile.isSupportedJdbcFunction(1, 2)) {
            return JdbcEscape.IFNULL(value, defaultValue);
        }
        return new IfThenElse(getNotNullPred(value, false, false), value.cloneExpression(), defaultValue);
    }

    private void checkArgs(FunctionCall fc, int min, int max) throws XQueryException {
        int nrOfArgs = fc.nrOfArguments();
        if (nrOfArgs < min || nrOfArgs > max) {
            notSupported(fc);
        }
    }

    private List translateItems(com.qualabex.xquery.expr.ExpressionList args) throws XQueryException {
        int size = (args == null) ? 0 : args.size();
        List items = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            items.add(toItem(translate(args.get(i))));
        }
        return items;
    }

    /**
     * fn:exists or fn:empty of a translated sequence.
     */
    private Expression existence(Expression value, boolean empty) throws XQueryException {
        switch (value.getExpressionKind()) {
            case Expression.LIT_NULL:
                return new LitBoolean(empty);
            case Expression.TUPLE_EXPRESSION:
            case Expression.LIT_BOOLEAN:
            case Expression.LIT_GENERIC:
                return new LitBoolean(!empty);
            case Expression.EXPRESSION_LIST:
                return existence((Expression) ((ExpressionList) value).getExprList().get(0), empty);
            default:
                break;
        }
        if (Expression.IsRelation(value) && !Expression.IsOneRowSubquery(value)) {
            UnOpProject subQuery = (UnOpProject) value;
            Expression item = UnOpProject.GetRealExpression(subQuery.getItem(0));
            if (MayBeNull(item)) {
                // an empty value is no item
                List operands = new ArrayList();
                List predicates = new ArrayList();
                Expression realItem = decomposeSubQuery(subQuery, operands, predicates);
                predicates.add(new UnOpIsNull(realItem, true));
                subQuery = new UnOpProject(buildRelation(operands, predicates), new LitGeneric(1), _generationContext);
            }
            return new UnOpExists(subQuery, empty);
        }
        return getNotNullPred(toItem(value), false, empty);
    }

    /**
     * An aggregate over the items of a subquery.
     *
     * @param zero the value for no items, null for none
     */
    private Expression aggregate(int operator, UnOpProject subQuery, Expression zero) throws XQueryException {
        boolean distinct = subQuery.getDistinct();
        Expression item = subQueryReturn(subQuery);
        if (item.getExpressionKind() == Expression.TUPLE_EXPRESSION || item.getExpressionKind() == Expression.EXPRESSION_LIST || Expression.IsRelation(item)) {
            if (operator != com.qualabex.xquery.extractor.algebra.nodes.Constants.COUNT) {
                throw new XQueryException("EX0006", ExtractorMessage.Messages, "Not supported aggregate of rows: " + subQuery);
            }
            item = new LitGeneric(1);
        } else {
            item = UnOpProject.GetRealExpression(subQuery.getItem(0));
        }
        Expression relation = subQuery.getOperand();
        UnOpAggregate result = new UnOpAggregate(relation, _generationContext);
        Expression function = new FunAggregate(operator, item, distinct);
        if (zero != null) {
            function = ifNull(function, zero);
        }
        result.addItem(function);
        return result;
    }



    // ------------------------------------------------------------------------------------------
    // subqueries
    // ------------------------------------------------------------------------------------------

    /**
     * Translates a FLWOR into a subquery of the current query: a projection of its return value
     * over its relations. The order by is left out.
     */
    private UnOpProject translateSubQuery(FLWORExpr flwor) throws XQueryException {
        QueryScope outerScope = _scope;
        VariableTable outerVarTable = _varTable;
        _scope = new QueryScope(outerScope, new ArrayList());
        _varTable = new VariableTable(outerVarTable, new FlworInfo(_rewrite, false));
        try {
            translateClauses(flwor, new ArrayList(), new ArrayList(), null);
            Expression value = translate(flwor.getReturnExpression());
            if (value.getExpressionKind() == Expression.UN_OP_PROJECT && !((UnOpProject) value).getDistinct()) {
                // for ... return (for ... return e) iterates both
                List operands = new ArrayList();
                List predicates = new ArrayList();
                if (Decompose(((UnOpProject) value).getOperand(), operands, predicates)) {
                    Expression innerValue = subQueryReturn((UnOpProject) value);
                    _scope._operands.addAll(operands);
                    _scope._predicates.addAll(predicates);
                    value = innerValue;
                }
            }
            if (value.getExpressionKind() == Expression.LIT_NULL) {
                // returns nothing
                _scope._predicates.add(BooleanConstant(false));
            }
            Expression item;
            switch (value.getExpressionKind()) {
                case Expression.TUPLE_EXPRESSION:
                case Expression.EXPRESSION_LIST:
                    item = new LitGeneric(1);
                    break;
                default:
                    item = toItem(value);
                    break;
            }
            UnOpProject subQuery = new UnOpProject(buildRelation(_scope._operands, _scope._predicates), item, _generationContext);
            subQuery.setXExpression(flwor);
            _subQueryReturns.put(subQuery, value);
            return subQuery;
        } finally {
            _scope = outerScope;
            _varTable = outerVarTable;
        }
    }

    /**
     * The return value of a subquery: a row, the keys of a row, or the expression of its item.
     */
    private Expression subQueryReturn(UnOpProject subQuery) {
        Expression value = (Expression) _subQueryReturns.get(subQuery);
        if (value != null && (value.getExpressionKind() == Expression.TUPLE_EXPRESSION || value.getExpressionKind() == Expression.EXPRESSION_LIST)) {
            return value;
        }
        return UnOpProject.GetRealExpression(subQuery.getItem(0));
    }

    /**
     * Adds the relations and predicates of a subquery to the lists and returns its item.
     */
    private Expression decomposeSubQuery(UnOpProject subQuery, List operands, List predicates) throws XQueryException {
        Expression item = UnOpProject.GetRealExpression(subQuery.getItem(0));
        if (!subQuery.getDistinct() && Decompose(subQuery.getOperand(), operands, predicates)) {
            return item;
        }
        // iterate it as derived table
        RenameRelation relation = new RenameRelation(subQuery, _generationContext.getRelationName());
        operands.add(relation);
        return new AttributeExpression(relation, relation.getFirstAttribute());
    }

    /**
     * Adds the relations and predicates of a relation built by this class to the lists; false
     * if it is of another kind.
     */
    private static boolean Decompose(Expression relation, List operands, List predicates) {
        switch (relation.getExpressionKind()) {
            case Expression.DUMMY_TABLE:
                return true;
            case Expression.RENAME_RELATION:
                operands.add(relation);
                return true;
            case Expression.JOIN: {
                operands.addAll(((Join) relation).getOperandList());
                List joinPredicates = ((Join) relation).getPredicateList();
                if (joinPredicates != null) {
                    predicates.addAll(joinPredicates);
                }
                return true;
            }
            case Expression.UN_OP_RESTRICT: {
                List operandList = new ArrayList();
                if (!Decompose(((UnOpRestrict) relation).getOperand(), operandList, predicates)) {
                    return false;
                }
                operands.addAll(operandList);
                List restrictPredicates = ((UnOpRestrict) relation).getPredicateList();
                if (restrictPredicates != null) {
                    predicates.addAll(restrictPredicates);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * The relation of a query: its only relation, or the join of its relations, restricted by
     * the predicates. A query without relations reads the dummy table.
     */
    private static Expression buildRelation(List operands, List predicates) {
        List predicateList = new ArrayList(predicates);
        if (operands.size() > 1) {
            return new Join(new ArrayList(operands), predicateList.isEmpty() ? null : predicateList);
        }
        Expression relation = operands.isEmpty() ? new DummyTable() : (Expression) operands.get(0);
        if (!predicateList.isEmpty()) {
            relation = new UnOpRestrict(relation, predicateList);
        }
        return relation;
    }

    /**
     * True for a translation that is a sequence of items rather than a single one.
     */
    private static boolean isSequence(Expression value, com.qualabex.xquery.expr.Expression xExpr) {
        if (value.getExpressionKind() != Expression.UN_OP_PROJECT) {
            return false;
        }
        XQType type = xExpr.getXQType();
        return type == null || Quantifier.unbounded(type.quantifier());
    }



    // ------------------------------------------------------------------------------------------
    // booleans and items
    // ------------------------------------------------------------------------------------------

    /**
     * Translates an expression used as condition into a boolean expression.
     */
    private Expression translateBoolean(com.qualabex.xquery.expr.Expression xExpr) throws XQueryException {
        if (NormalizeVisitorUtil.isFunctionCall(xExpr, SqlConstants.QN_XMLQUERY)) {
            return new XMLQuery(_session, this).run((FunctionCall) xExpr, true);
        }
        return toBoolean(translate(xExpr), xExpr.getXQType());
    }

    /**
     * The effective boolean value of a translation.
     *
     * @param type the type of the translated expression, null if not known
     */
    private Expression toBoolean(Expression value, XQType type) throws XQueryException {
        if (Expression.IsBooleanExpression(value)) {
            return value;
        }
        switch (value.getExpressionKind()) {
            case Expression.LIT_BOOLEAN:
                return BooleanConstant(((LitBoolean) value).getValue());
            case Expression.LIT_NULL:
                return BooleanConstant(false);
            case Expression.TUPLE_EXPRESSION:
                return BooleanConstant(true);
            case Expression.EXPRESSION_LIST:
                return existence(value, false);
            default:
                break;
        }
        if (Expression.IsRelation(value) && !Expression.IsOneRowSubquery(value)) {
            return existence(value, false);
        }
        if (type != null && !type.isXsBoolean()) {
            if (type.isNode()) {
                return getNotNullPred(value, false, false);
            }
            if (type.isNumeric()) {
                return new BinOpBoolean(com.qualabex.xquery.extractor.algebra.nodes.Constants.AND, getNotNullPred(value, false, false),
                        new BinOpCompare(com.qualabex.xquery.extractor.algebra.nodes.Constants.NEQ_COMPOP, value.cloneExpression(), new LitGeneric(0)));
            }
            if (type.isXsString()) {
                return new BinOpBoolean(com.qualabex.xquery.extractor.algebra.nodes.Constants.AND, getNotNullPred(value, false, false),
                        new BinOpCompare(com.qualabex.xquery.extractor.algebra.nodes.Constants.NEQ_COMPOP, value.cloneExpression(), new LitGeneric("")));
            }
        }
        XfCast cast = new XfCast(value, new JdbcType(-7));
        cast.setCastToBooleanExpression(true);
        return cast;
    }

    /**
     * A translation used as value: a boolean expression becomes a boolean value.
     */
    private Expression toItem(Expression value) throws XQueryException {
        switch (value.getExpressionKind()) {
            case Expression.TUPLE_EXPRESSION:
                throw new XQueryException("EX0006", ExtractorMessage.Messages, "A row is used as value: " + value);
            case Expression.EXPRESSION_LIST: {
                List values = ((ExpressionList) value).getExprList();
                if (values.size() != 1) {
                    throw new XQueryException("EX0006", ExtractorMessage.Messages, "Several keys are used as value: " + value);
                }
                return toItem((Expression) values.get(0));
            }
            default:
                break;
        }
        if (Expression.IsBooleanExpression(value)) {
            return _session._algebraTools.createCast(value, -7);
        }
        if (Expression.IsRelation(value) && !Expression.IsOneColumnQuery(value)) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages, "A relation is used as value: " + value);
        }
        return value;
    }

    /**
     * The negation of a condition as in XQuery: a comparison with an empty operand is false, so
     * its negation is true.
     */
    private Expression negate(Expression condition) throws XQueryException {
        switch (condition.getExpressionKind()) {
            case Expression.BIN_OP_BOOLEAN: {
                BinOpBoolean bool = (BinOpBoolean) condition;
                return new BinOpBoolean(bool.getOperator() == com.qualabex.xquery.extractor.algebra.nodes.Constants.AND ? com.qualabex.xquery.extractor.algebra.nodes.Constants.OR : com.qualabex.xquery.extractor.algebra.nodes.Constants.AND,
                        negate(bool.getLeftOperand()), negate(bool.getRightOperand()));
            }
            case Expression.BIN_OP_COMPARE: {
                BinOpCompare compare = (BinOpCompare) condition;
                Expression left = compare.getLeftOperand();
                Expression right = compare.getRightOperand();
                Expression result = new BinOpCompare(InvertComparison(compare.getOperator()), left, right);
                if (MayBeNull(left)) {
                    result = new BinOpBoolean(com.qualabex.xquery.extractor.algebra.nodes.Constants.OR, result, new UnOpIsNull(left.cloneExpression(), false));
                }
                if (MayBeNull(right)) {
                    result = new BinOpBoolean(com.qualabex.xquery.extractor.algebra.nodes.Constants.OR, result, new UnOpIsNull(right.cloneExpression(), false));
                }
                return result;
            }
            case Expression.UN_OP_EXISTS:
            case Expression.UN_OP_IS_NULL:
            case Expression.UN_OP_NOT:
                return createUnOpNot(condition);
            case Expression.XF_CAST: {
                Expression operand = ((XfCast) condition).getExpression();
                Expression result = new UnOpNot(condition);
                if (MayBeNull(operand)) {
                    result = new BinOpBoolean(com.qualabex.xquery.extractor.algebra.nodes.Constants.OR, result, new UnOpIsNull(operand.cloneExpression(), false));
                }
                return result;
            }
            default:
                return new UnOpNot(condition);
        }
    }

    private static int InvertComparison(int operator) {
        switch (operator) {
            case com.qualabex.xquery.extractor.algebra.nodes.Constants.EQ_COMPOP:
                return com.qualabex.xquery.extractor.algebra.nodes.Constants.NEQ_COMPOP;
            case com.qualabex.xquery.extractor.algebra.nodes.Constants.NEQ_COMPOP:
                return com.qualabex.xquery.extractor.algebra.nodes.Constants.EQ_COMPOP;
            case com.qualabex.xquery.extractor.algebra.nodes.Constants.GT_COMPOP:
                return com.qualabex.xquery.extractor.algebra.nodes.Constants.LEQ_COMPOP;
            case com.qualabex.xquery.extractor.algebra.nodes.Constants.LEQ_COMPOP:
                return com.qualabex.xquery.extractor.algebra.nodes.Constants.GT_COMPOP;
            case com.qualabex.xquery.extractor.algebra.nodes.Constants.GEQ_COMPOP:
                return com.qualabex.xquery.extractor.algebra.nodes.Constants.LT_COMPOP;
            default:
                return com.qualabex.xquery.extractor.algebra.nodes.Constants.GEQ_COMPOP;
        }
    }

    /**
     * False only for values known to have a value: literals and columns that are not nullable.
     */
    private static boolean MayBeNull(Expression expr) {
        switch (expr.getExpressionKind()) {
            case Expression.LIT_BOOLEAN:
            case Expression.LIT_GENERIC:
                return false;
            case Expression.ATTRIBUTE_EXPRESSION: {
                Expression underlying = ((AttributeExpression) expr).getUnderlyingExpr();
                if (underlying.getExpressionKind() == Expression.ATTRIBUTE) {
                    return ((Attribute) underlying).getAttributeMetaData().getType().getNullable();
                }
                return true;
            }
            default:
                return true;
        }
    }

    /**
     * A condition that is always true or always false.
     */
    private static Expression BooleanConstant(boolean value) {
        return new BinOpCompare(com.qualabex.xquery.extractor.algebra.nodes.Constants.EQ_COMPOP, new LitGeneric(1), new LitGeneric(value ? 1 : 0));
    }

    /**
     * Adds a condition to the predicates, a conjunction as its parts. An always true condition
     * adds nothing.
     */
    private static void addPredicates(List predicates, Expression condition) {
        if (condition.getExpressionKind() == Expression.BIN_OP_BOOLEAN && ((BinOpBoolean) condition).getOperator() == com.qualabex.xquery.extractor.algebra.nodes.Constants.AND) {
            addPredicates(predicates, ((BinOpBoolean) condition).getLeftOperand());
            addPredicates(predicates, ((BinOpBoolean) condition).getRightOperand());
        } else if (condition.getExpressionKind() == Expression.BIN_OP_COMPARE
                && ((BinOpCompare) condition).getLeftOperand().getExpressionKind() == Expression.LIT_GENERIC
                && ((BinOpCompare) condition).getRightOperand().getExpressionKind() == Expression.LIT_GENERIC
                && ((BinOpCompare) condition).getOperator() == com.qualabex.xquery.extractor.algebra.nodes.Constants.EQ_COMPOP
                && ((LitGeneric) ((BinOpCompare) condition).getLeftOperand()).getValue().equals(
                        ((LitGeneric) ((BinOpCompare) condition).getRightOperand()).getValue())) {
            // always true
        } else {
            predicates.add(condition);
        }
    }



    // ------------------------------------------------------------------------------------------
    // relations and columns
    // ------------------------------------------------------------------------------------------

    /**
     * sa:table(catalog, schema, table): a new instance of the table.
     */
    private RenameRelation createTableRelation(FunctionCall fc) throws XQueryException {
        com.qualabex.xquery.expr.ExpressionList args = fc.getArguments();
        String tableName = LiteralString(args.get(2));
        TableCollectionMetaData table = _session.metadata.getDatabaseTable(
                LiteralString(args.get(0)), LiteralString(args.get(1)), tableName);
        if (table == null) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages, "Unknown table " + tableName);
        }
        return new RenameRelation(new Table(table), _generationContext.getRelationName());
    }

    /**
     * The column of a table instance with the given name.
     */
    private static Expression findColumn(RenameRelation relation, String name) throws XQueryException {
        Expression operand = relation.getOperand();
        Expression column = null;
        if (operand.getExpressionKind() == Expression.TABLE) {
            // the attributes the table holds, so every reference has the same one
            List attributes = ((Table) operand).getAllAttributes();
            for (int i = 0, maxI = attributes.size(); i < maxI && column == null; i++) {
                if (((Expression) attributes.get(i)).getName().equals(name)) {
                    column = (Expression) attributes.get(i);
                }
            }
        } else {
            column = ((Relation) operand).getAttribute(name);
        }
        if (column == null) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages, "Unknown column " + name + " of " + relation.getName());
        }
        return column;
    }

    /**
     * A column of a relation of the current query, or, in a nested loop query, the bind marker
     * of a column of an outer query.
     */
    private Expression visibleOrBound(AttributeExpression attribute) throws XQueryException {
        RenameRelation relation = attribute.getTableInstance();
        if (relation == null || _scope == null || _scope.isVisible(relation)
                || _flworInfo == null || !_flworInfo.isNestedLoop()) {
            return attribute;
        }
        return nestedLoopBindMarker(attribute);
    }

    /**
     * Replaces the columns of outer queries in a translation taken from an outer block by bind
     * markers.
     */
    private Expression bindOuterReferences(Expression value) throws XQueryException {
        if (value.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION) {
            return visibleOrBound((AttributeExpression) value);
        }
        ReferenceCollector collector = new ReferenceCollector();
        value.accept(collector);
        for (int i = 0, maxI = collector._attributeExpressions.size(); i < maxI; i++) {
            AttributeExpression attribute = (AttributeExpression) collector._attributeExpressions.get(i);
            RenameRelation relation = attribute.getTableInstance();
            if (relation != null && !collector._tableInstances.contains(relation) && !_scope.isVisible(relation)) {
                Expression father = attribute.getFather();
                boolean replaced = father.replaceChild(attribute, nestedLoopBindMarker(attribute));
                assert replaced : "Cannot bind " + attribute;
            }
        }
        return value;
    }

    /**
     * The bind marker of a column of an outer query of a nested loop. The column is added to
     * the outer query as item with a unique id, whose values are bound to the marker.
     */
    private Expression nestedLoopBindMarker(AttributeExpression attribute) throws XQueryException {
        RenameRelation relation = attribute.getTableInstance();
        for (FlworInfo outer = _flworInfo.getParent(); outer != null; outer = outer.getParent()) {
            if (outer.getExpression() != null && outer.getOperandList().contains(relation)) {
                Map items = (Map) _nestedLoopItems.get(relation);
                if (items == null) {
                    items = new HashMap();
                    _nestedLoopItems.put(relation, items);
                }
                Expression item = (Expression) items.get(attribute.getName());
                if (item == null) {
                    attribute.setOriginalIdQName(UNIQUE_ID_NESTED_LOOP, _flworInfo.getUniqueNestedLoopCounter());
                    item = AddExpression(outer.getExpression(), attribute);
                    items.put(attribute.getName(), item);
                }
                Expression bindMarker = BindMarker.CreateKeyBindMarker(item, ExternalVariable.INTERNAL_BINDMARKER_NL);
                bindMarker.copyQdbInfo(item);
                return bindMarker;
            }
        }
        throw new XQueryException("EX0006", ExtractorMessage.Messages, "Column of a relation outside of the query: " + attribute);
    }



    // ------------------------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------------------------

    /**
     * The value of a string literal; null for the empty sequence.
     */
    private static String LiteralString(com.qualabex.xquery.expr.Expression xExpr) throws XQueryException {
        if (xExpr.getExpressionKind() == com.qualabex.xquery.expr.Expression.LITERAL) {
            return ((Literal) xExpr).getCharacters();
        }
        if (xExpr.getExpressionKind() == com.qualabex.xquery.expr.Expression.EXPR && ((Expr) xExpr).isEmpty()) {
            return null;
        }
        throw new XQueryException("EX0006", ExtractorMessage.Messages, "Literal expected: " + xExpr);
    }

    private static int IntLiteral(com.qualabex.xquery.expr.Expression xExpr) throws XQueryException {
        String value = LiteralString(xExpr);
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new XQueryException("EX0006", ExtractorMessage.Messages, "Integer literal expected: " + xExpr);
        }
    }
}

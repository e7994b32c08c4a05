package com.qualabex.xquery.extractor.sql.oracle;

import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.MapItem;
import com.qualabex.xquery.extractor.algebra.Mapper;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpBoolean;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpMerge;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.IfThenElse;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.Switch;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpChange;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpSort;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfCast;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.util.XQueryException;

import java.util.List;

/**
 * Oracle-specific rewrites of the algebra tree: predicate order, national-character casts where
 * string branches differ, ROWID casts and function argument checks.
 */
public class OracleAlgebraVisitor extends GenericAlgebraVisitor {

    public OracleAlgebraVisitor(ExtractorSession session) {
        super(session);
    }

    @Override
    public void visit(Join arg) throws XQueryException {
        super.visit(arg);
        // The reordering runs after the generic visit, so it applies to the predicate list as the
        // generic pass leaves it. A null list is skipped.
        reorderXMLQueryPredicates(arg.getPredicateList());
    }

    @Override
    public void visit(UnOpRestrict arg) throws XQueryException {
        super.visit(arg);
        reorderXMLQueryPredicates(arg.getPredicateList());
    }


    // moves the is-null(ora-xmlquery) predicates to the front of the list, keeping their order
    private void reorderXMLQueryPredicates(List predList) throws XQueryException {
        if (predList != null) {
            int lastXMLQueryPredicate = -1;
            int maxI = predList.size();
            // The list keeps its size. Each match is removed at i and put back at or before i, so
            // the element now at i was already checked and none is skipped. Example: [A, X1, B,
            // X2] becomes [X1, A, B, X2] at i=1, then [X1, X2, A, B] at i=3.
            for (int i = 0; i < maxI; i++) {
                Expression predicate = (Expression) predList.get(i);
                boolean isXMLQueryPredicate = false;
                //check for is null(ora-xmlquery)
                if (predicate.getExpressionKind() == Expression.UN_OP_IS_NULL) {
                    // Kind 42 is cast to UnOpIsNull, so any node reporting that kind must be one.
                    Expression operand = ((UnOpIsNull) predicate).getOperand();
                    if (operand.getExpressionKind() == Expression.DF_XMLQUERY)
                        isXMLQueryPredicate = true;
                }
                if (isXMLQueryPredicate) {
                    lastXMLQueryPredicate++;
                    predList.remove(i);
                    predList.add(lastXMLQueryPredicate, predicate);
                }
            }
        }
    }

    @Override
    public void visit(BinOpBoolean arg) throws XQueryException {
        super.visit(arg);
    }

    @Override
    public void visit(IfThenElse arg) throws XQueryException {
        super.visit(arg);
        // Only major version 9 and later get national-character casts; older versions leave both
        // branches as they are.
        if (_session.databaseMajor >= 9)
            addCastsForCharColumnsToNChar(arg);
    }

    @Override
    public void visit(UnOpChange arg) throws XQueryException {
        // The type-2 rewrite runs before super.visit, so the generic visit sees the node after the
        // rewrite.
        if (arg.getType() == 2)
            upOpChangeNoSubselectInValues(arg);

        super.visit(arg);
    }

    @Override
    public void visit(BinOpMerge arg) throws XQueryException {
        super.visit(arg);
        // No casts are added when the father has kind 7. Otherwise version 9 and later get
        // national-character casts and earlier versions get null-column casts, never both.
        if (arg.getFather() == null
                || arg.getFather().getExpressionKind() != Expression.BIN_OP_MERGE) {

            if (_session.databaseMajor >= 9)
                addCastsForCharColumnsToNChar(arg);

            //Oracle 8i specific checks
            if (_session.databaseMajor < 9)
                addCastsForNullColumns(arg);
        }
    }

    @Override
    public void visit(XFunction function) throws XQueryException {
        // The listed kinds are checked with 2 or 3 before the generic visit; every other kind goes
        // straight to super.visit.
        switch (function.getExpressionKind()) {

            case Expression.XF_CONTAINS:
            case Expression.XF_STARTS_WITH:
            case Expression.XF_STRING_LENGTH:
            case Expression.XF_LOWER_CASE:
            case Expression.XF_SUB_STRING:
            case Expression.XF_UPPER_CASE:
                checkArgumentsSupported(function, 2);
                break;

            case Expression.XF_ENDS_WITH:
            case Expression.XF_CONCAT:
            case Expression.XF_SUBSTRING_BEFORE:
            case Expression.XF_SUBSTRING_AFTER:
            case Expression.XF_REPLACE:
            case Expression.XF_TRANSLATE:
                checkArgumentsSupported(function, 3);
                break;
        }

        super.visit(function);
    }


    //for 8i

    @Override
    protected JdbcType needCastForNullColumn(Expression nonNullItem) {
        // ROWID items get a new type built from JDBC_TYPE_ROWID; any other item's type is returned
        // as the item reports it.
        JdbcType jdbcType = nonNullItem.getJdbcType();

        // if rowid just use ROWID i.e. /null(rowid)/ will become /ROWID/
        if (OracleTypeMapper.IsRowId(jdbcType))
            return new JdbcType(OracleTypeMapper.JDBC_TYPE_ROWID);

        return jdbcType;
    }

    //only IF..THEN..ELSE
    protected void addCastsForCharColumnsToNChar(IfThenElse arg) throws XQueryException {
        // if 'string'
        if (arg.getJdbcType().isString()) {
            //get then..else of if
            Expression thenExpr = arg.getThen();
            // At most one branch is cast: the one without the national character set when the
            // other has it. If both branches match, nothing changes, and non-string nodes are
            // skipped.
            Expression elseExpr = arg.getElse();
            // if then '?N?'
            if (thenExpr.getJdbcType().isNCharacterSet()) {
                // if else is NOT '?N?', cast it to national characters
                if (!elseExpr.getJdbcType().isNCharacterSet()) {
                    Expression newElseExpr = new XfCast(elseExpr, new JdbcType(3001));
                    _algebraTypeVisitor.typeTreeNewExpressionsOnly(newElseExpr);
                    arg.setElse(newElseExpr);
                    // change the column type as well
                    arg.setJdbcType(null);
                    // The node type was cleared just before this call, so retyping derives it
                    // again from the cast branch.
                    _algebraTypeVisitor.typeTreeNewExpressionsOnly(arg);
                }
            }
            //if './.'
            else {
                // if else '?N?', then cast then to national characters
                if (elseExpr.getJdbcType().isNCharacterSet()) {
                    Expression newThenExpr = new XfCast(thenExpr, new JdbcType(3001));
                    _algebraTypeVisitor.typeTreeNewExpressionsOnly(newThenExpr);
                    arg.setThen(newThenExpr);
                    // change the column type as well
                    arg.setJdbcType(null);
                    _algebraTypeVisitor.typeTreeNewExpressionsOnly(arg);
                }
            }
        }
    }

    @Override
    public void visit(Switch arg) throws XQueryException {
        // Values sit at odd indices (1, 3, 5, ...); even indices are never read here. The national
        // scan runs before the ROWID casts, so when a national value exists, a ROWID value cast to
        // type 1 is wrapped again in a type 3001 cast.
        if (arg.getJdbcType().isString()) {
            List values = arg.getValues();

            // find out if any are '?N?'
            boolean foundNationalString = false;
            int maxI = values.size();
            for (int i = 1; i < maxI && !foundNationalString; i += 2) {
                Expression value = (Expression) values.get(i);
                if (value.getJdbcType().isNCharacterSet())
                    foundNationalString = true;
            }

            maxI = values.size();
            // cast all ROWID values to character
            for (int i = 1; i < maxI; i = i + 2) {
                Expression value = (Expression) values.get(i);
                if (OracleTypeMapper.IsRowId(value.getJdbcType())) {
                    // cast it as char
                    value = new XfCast(value, new JdbcType(1));
                    _algebraTypeVisitor.typeTreeNewExpressionsOnly(value);
                    values.set(i, value);
                    // Each new cast gets the switch as its father, so parent links match the list.
                    value.setFather(arg);
                }
            }

            if (foundNationalString) {
                // if not '?N?' then cast to national characters
                maxI = values.size();
                for (int i = 1; i < maxI; i = i + 2) {
                    Expression value = (Expression) values.get(i);
                    if (!value.getJdbcType().isNCharacterSet()) {
                        // cast it to ?N?
                        value = new XfCast(value, new JdbcType(3001));
                        _algebraTypeVisitor.typeTreeNewExpressionsOnly(value);
                        values.set(i, value);
                        value.setFather(arg);
                        // change the column type as well
                        arg.setJdbcType(null);
                        // The switch type is reset and retyped after every national cast, not
                        // once. ROWID casts alone leave it unchanged.
                        _algebraTypeVisitor.typeTreeNewExpressionsOnly(arg);
                    }
                }
            }
        }
    }

    /**
     * This method looks at all the project lists and tries to determine if they should be (CHAR, VARCHAR) or (NCHAR, NVARCHAR)
     *
     * @param unOpProjectList being a list of projection lists
     * @return an array of int flags. 0=unknown 1=(NCHAR,NVARCHAR) 2=(CHAR,VARCHAR) -1=mixed types
     */
    protected int[] getInNrOfProjectLists2(List unOpProjectList) {
        // The list must not be empty. The column count comes from the first projection, and every
        // projection must have at least that many items. A -1 flag is final, and non-string or
        // kind-23 items leave a flag unchanged. Example: a column that is NCHAR in one branch and
        // VARCHAR in another goes 0, 1, -1.
        int[] inNrOfProjectList;
        //how many items in the projection list
        int nrOfItems = ((UnOpProject) unOpProjectList.get(0)).getItemList().size();
        inNrOfProjectList = new int[nrOfItems];

        // look at each item of each project
        int maxI = unOpProjectList.size();
        for (int i = 0; i < maxI; i++) {
            UnOpProject unOpProject = (UnOpProject) unOpProjectList.get(i);
            List itemList = unOpProject.getItemList();
            //set flag for each item if string
            for (int j = 0; j < nrOfItems; j++) {
                if (inNrOfProjectList[j] != -1) {
                    Expression item = (Expression) itemList.get(j);
                    item = getRealItem(item);
                    //if item is '()' type then skip
                    int ek = item.getExpressionKind();
                    if (ek != Expression.LIT_NULL) {
                        JdbcType jdbcType = item.getJdbcType();
                        if (jdbcType.isString()) {
                            int type = jdbcType.isNCharacterSet() ? 1 : 2;
                            if (inNrOfProjectList[j] == 0)
                                inNrOfProjectList[j] = type;//first time
                            else {
                                if (inNrOfProjectList[j] != type)
                                    inNrOfProjectList[j] = -1;//bad
                            }
                        }
                    }
                }
            }
        }
        return inNrOfProjectList;
    }


    /**
     * This method is used by addCastsForCharColumnsToNChar(BinOpMerge) to determine if the item list in the UnOpProject
     * should be cast. It checks the flags in inNrOfProjectsList array generated from running through all project lists earlier
     *
     * @param project the projection whose items may be cast
     * @param inNrOfProjectsList @see getInNrOfProjectLists2()
     * @param mapItemList map items of an enclosing sort, or null
     * @throws XQueryException
     */
    private void addCastsForCharColumnsToNChar(UnOpProject project, int[] inNrOfProjectsList, List mapItemList)
            throws XQueryException {
        //for list of all columns
        List itemlist = project.getItemList();
        if (null != itemlist) {
            int maxI = itemlist.size();
            for (int i = 0; i < maxI; i++) {
                // Items must be RenameItems, and mapItemList, when present, must be indexed like
                // the item list. Only mixed (-1) string columns are cast; ROWID columns and those
                // whose map item carries an XId QName are not.
                RenameItem origExpr = (RenameItem) itemlist.get(i);
                //check for union type of xid
                if ((mapItemList == null || ((MapItem) mapItemList.get(i)).getXIdQName() == null)
                        && inNrOfProjectsList[i] == -1 //if mixed
                        && origExpr.getJdbcType().isString())    //if text type
                {
                    // At this point we have a RenameItem.
                    // We create a new XfCast() and set it as the operand of the item
                    // e.g. RenameItem(c->PRODUCT.VALUE) becomes
                    // RenameItem(c->XfCast(PRODUCT.VALUE))

                    if (!OracleTypeMapper.IsRowId(origExpr.getJdbcType())) {
                        // cast it as ?N?
                        Expression expr = origExpr.getOperand();

                        expr = new XfCast(expr, new JdbcType(3001));
                        origExpr.setOperand(expr);

                        // change the renameitem column type as well
                        origExpr.setJdbcType(null);

                        // type it
                        _algebraTypeVisitor.typeTreeNewExpressionsOnly(expr);
                    }
                }
            }
        }
    }

    protected void addCastsForCharColumnsToNChar(BinOpMerge arg) throws XQueryException {
        // Flags are computed over every projection before any cast. All branches therefore get the
        // same decision, even though casting changes item types.
        List unOpProjectList = arg.getAllUnOpProjects();
        //first must check over all item lists to see if were to apply casts
        int[] inNrOfProjectList = getInNrOfProjectLists2(unOpProjectList);
        // this is necessary to implement a work around when we have xid on the map of this sort
        List mapItemList = null;
        // Kind 38 is cast to UnOpSort; its map items decide which columns stay uncast.
        if (arg.getFather() != null
                && arg.getFather().getExpressionKind() == Expression.UN_OP_SORT) {
            Mapper mapper = ((UnOpSort) arg.getFather()).getMapper();
            mapItemList = mapper.getMapItemList();
        }

        //cast
        int maxI = unOpProjectList.size();
        for (int i = 0; i < maxI; i++) {
            UnOpProject unOpProject = (UnOpProject) unOpProjectList.get(i);
            addCastsForCharColumnsToNChar(unOpProject, inNrOfProjectList, mapItemList);
        }
    }
}

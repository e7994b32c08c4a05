/*
 * Builds and caches an XQuery expression tree that presents one relational table as an XML
 * document, and answers lookups into that tree. Construction resolves the table's metadata, then
 * inLineCollection builds a document constructor over a FLWOR that iterates the rows returned by
 * the QN_TABLE function and returns one element per row. Each column becomes an element holding a
 * schema-type attribute and a QN_COL or QN_XMLCOL call. Every node gets an ExprId, the tree is
 * registered in the visitor's treeExpressions, and the accessors walk back down the fixed shape
 * that the current forest option produced.
 */
package com.qualabex.xquery.extractor.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.CompAttrConstructor;
import com.qualabex.xquery.expr.CompDocConstructor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.CompTextConstructor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.OrderByClause;
import com.qualabex.xquery.expr.OrderSpec;
import com.qualabex.xquery.expr.OrderingModeDecl;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.extractor.metadata.Attribute;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.metadata.TableCollectionMetaData;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.metadata.CollectionMetaData;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Holds one inlined table tree; the accessors below cast and assert against the exact nesting
 * built in inLineCollection, so changing that shape means changing them too.
 */
public class InlinedCollection{
    /**
     * Root of the inlined tree, always a CompDocConstructor once a constructor returns.
     */
    private Expression _inlinedTable = null;
    /**
     * Source of metadata, options, static context, variable names and the treeExpressions registry
     * shared with the rest of normalization.
     */
    private NormalizeVisitor _nv = null;
    /**
     * Filled only by inLineCollection, keyed by each column element QName's getValueKey(); values
     * are either the column element or its nullable FLWOR wrapper.
     */
    private HashMap _colName2colExpMapper = null; //column name vs column expresion
    /**
     * Read and written only through its accessors here; both constructors reset it to true.
     */
    private boolean _mainFLWORVarCloneNecessary = true;
    /**
     * Set when at least one column takes the QN_XMLCOL branch.
     */
    private boolean _hasXMLTypeColumns = false;
    /**
     * Row type name for the resolved metadata; stays null when the FunctionCall constructor is
     * used.
     */
    private String _mdtn = null;

    public String getMetadataTypeName() {
        return _mdtn;
    }

    /**
     * Resolves a collection by name, falling back to a row type name lookup, then inlines and
     * types it.
     */
    public InlinedCollection(String collectionname, NormalizeVisitor nv) throws XQueryException {
        _nv = nv;
        _mainFLWORVarCloneNecessary = true;
        CollectionMetaData cmd = null;
        // Exactly one match is treated as the collection; zero, several or a null result fall
        // through to the row-type lookup.
        Collection allCollectionMetaData = _nv.extractorMetaData.getCollectionMetaData(collectionname);
        if((allCollectionMetaData != null) && (allCollectionMetaData.size() == 1)) {
            cmd = (TableCollectionMetaData) allCollectionMetaData.iterator().next();
            _mdtn = ((TableCollectionMetaData)cmd).getXMLRowTypeName();
        }
        else {
            //try collection type name
            cmd = _nv.extractorMetaData.getCollectionByRowTypeName(collectionname);
            // In the fallback the given name itself is the row type name.
            _mdtn = collectionname;
        }

        assert cmd != null;

        // Must exist before inLineCollection, which fills it.
        _colName2colExpMapper = new HashMap();
        inLineCollection(cmd);
        // Typing runs only after _inlinedTable has been built, because it is passed the finished
        // root.
        _nv.nvu.typeVisitor.typeCollection((CompDocConstructor)_inlinedTable);
    }
    
    /**
     * Inlines the table named by the single string-literal argument of a collection call; the
     * argument shape is checked only by asserts.
     */
    public InlinedCollection(FunctionCall fncollectionCall, NormalizeVisitor nv) throws XQueryException {
        _nv = nv;
        _mainFLWORVarCloneNecessary = true;
        assert fncollectionCall.getArguments().size() == 1;
        Expression collectionArg = fncollectionCall.getArguments().get(0);
        assert collectionArg.getExpressionKind() == Expression.LITERAL;
        assert ((Literal)collectionArg).isString();
        String collection = ((Literal)collectionArg).getCharacters();

        //get metadata for collection
        Collection allCollectionMetaData = _nv.extractorMetaData.getCollectionMetaData(collection);
        // Unlike the name constructor there is no fallback, so the name must map to exactly one
        // metadata entry.
        assert allCollectionMetaData.size() == 1;

        //inline the collection
        _colName2colExpMapper = new HashMap();
        inLineCollection((CollectionMetaData)allCollectionMetaData.iterator().next());
        _nv.nvu.typeVisitor.typeCollection((CompDocConstructor)_inlinedTable);
    }

    public void setMainFLWORVarCloneNecessary(boolean necessary) {
        _mainFLWORVarCloneNecessary = necessary;
    }

    public boolean isMainFLWVarCloneNecessary() {
        return _mainFLWORVarCloneNecessary;
    }

    /**
     * True as soon as inLineCollection has met a column whose type code is 4000.
     */
    public boolean hasXMLTypeColumns() {
        return _hasXMLTypeColumns;
    }
    
    /**
     * Returns null for an unknown name; the two methods below dereference the result without a
     * check.
     */
    public Expression getColumnExpression(String colname) {
        return (Expression)_colName2colExpMapper.get(colname);
    }
    
    /**
     * Digs the column-value function call out of the stored column expression, unwrapping the
     * nullable FLWOR and any text constructor.
     */
    public FunctionCall getSaColExpression(String colname) throws XQueryException {
        return extractSaCol(getColumnExpression(colname));
    }

    /**
     * Gives callers their own copy so that edits do not alter the cached column expression.
     */
    public Expression getColumnExpressionClone(String colname) throws XQueryException {
        return getColumnExpression(colname).cloneExpression();
    }

    public Expression getInlinedCollection() {
        return _inlinedTable;
    }

    /**
     * Finds the row-iterating FLWOR: the document's direct child in forest mode, otherwise the
     * second item of the table element's content.
     */
    public FLWORExpr getFlowerExpression() {
        FLWORExpr f = null;
        if(_nv.extractorMetaData.getOptionMapSQL2Forest()) {
            f = (FLWORExpr)((CompDocConstructor)_inlinedTable).getExpression();
        } else {
            //we should have XX[FLWORExpr(varname)]
            assert ((CompDocConstructor)_inlinedTable).getExpression().getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR;
            CompElemConstructor cec = (CompElemConstructor)((CompDocConstructor)_inlinedTable).getExpression();
            // should be xx[sequence ( xx, flower)]
            assert cec.getExpression().getExpressionKind() == Expression.EXPR;
            // The table element's content sequence is (schema-type attribute, FLWOR), so index 1
            // is the FLWOR.
            Expr e = (Expr)cec.getExpression();
            ExpressionList el = e.getSequence();
            assert el.size() == 2;
            assert el.get(1).getExpressionKind() == Expression.FLWOR_EXPR;
            f = (FLWORExpr) el.get(1);
        }
        return f;
    }

    /**
     * Row element name in table mode only; in that mode inLineCollection always names it "row".
     */
    public QName getRowElementName() {
        assert !_nv.extractorMetaData.getOptionMapSQL2Forest();
        FLWORExpr f = getFlowerExpression();
        assert f.getReturnExpression().getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR;
        CompElemConstructor cec = (CompElemConstructor) f.getReturnExpression();
        assert cec.getName().getExpressionKind() == Expression.QNAME;
        return (QName) cec.getName();
    }

    /**
     * Works in either mode, since both build the FLWOR return expression as the row element.
     */
    public CompElemConstructor getRowNode() {
        FLWORExpr f = getFlowerExpression();
        assert f.getReturnExpression().getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR;
        CompElemConstructor cec = (CompElemConstructor) f.getReturnExpression();
        return cec;
    }
    //return qname of table element; in forest mode the row element stands in for the table.
    public QName getTableElementName() {
        // Forest mode has no table element, so the FLWOR's return element is used instead.
        assert _inlinedTable != null;
        assert _inlinedTable.getExpressionKind() == Expression.COMP_DOC_CONSTRUCTOR;
        CompElemConstructor cec = null;
        if(_nv.extractorMetaData.getOptionMapSQL2Forest()) {
            FLWORExpr f = (FLWORExpr)((CompDocConstructor)_inlinedTable).getExpression();
            assert f.getReturnExpression().getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR;
            cec = (CompElemConstructor) f.getReturnExpression();
        } else {
            cec = (CompElemConstructor)((CompDocConstructor)_inlinedTable).getExpression();
        }
        assert cec.getName().getExpressionKind() == Expression.QNAME;
        return (QName) cec.getName();
    }


    /**
     * Recurses at most once: a FLWOR is a nullable column wrapper whose return is the column
     * element, and any other kind trips the default assert.
     */
    private FunctionCall extractSaCol(Expression originalTree) throws XQueryException{
        Expression sacol = originalTree;
        switch(originalTree.getExpressionKind()) {
            case Expression.FLWOR_EXPR: {
                Expression e = ((FLWORExpr)originalTree).getReturnExpression();
                assert e.getExpressionKind() == Expression.COMP_ELEM_CONSTRUCTOR;
                return extractSaCol(e);
            }
            // Column content is (schema-type attribute, value), so the value sits at index 1.
            case Expression.COMP_ELEM_CONSTRUCTOR: {
                ///<column><sa:col></column> --one possibility
                ///<column>?<sa:col></column> ---other common possibility
                //could be in both cases, element of 'Expr' kind. should also expect FLOWER kind (from view expansion)
                CompElemConstructor cec = (CompElemConstructor) originalTree;
                assert cec.getExpression().getExpressionKind() == Expression.EXPR;
                ExpressionList el = ((Expr)cec.getExpression()).getSequence();
                assert el.size() == 2;
                sacol = el.get(1);
                // Atomic columns wrap the call in a text constructor; XML columns store the call
                // directly.
                if(sacol.getExpressionKind() == Expression.COMP_TEXT_CONSTRUCTOR) sacol=((CompTextConstructor)sacol).getExpression();
                assert sacol.getExpressionKind() == Expression.FUNCTION_CALL;
                break;
            }
                default: assert false;
        }

        assert sacol.getExpressionKind() == Expression.FUNCTION_CALL;
        return (FunctionCall) sacol;

    }

    /**
     * Builds the whole tree for one table: the row variable, per-column elements with ExprIds, the
     * row wrapper, optional ordering, then the document root with its table element in non-forest
     * mode.
     */
    private void inLineCollection(CollectionMetaData cmd) throws XQueryException {
        TableCollectionMetaData tmd = (TableCollectionMetaData)cmd;
        boolean forest = _nv.extractorMetaData.getOptionMapSQL2Forest();
        boolean nillable = false;
        // Fresh variable name for the row iteration; every key and column call below refers to it
        // through fv.createVarName().
        String tabRowVarName = _nv.getVarNameGenerator().newVarName();
        String tabNSURI = tmd.getTargetNamespace();
        // A missing namespace becomes the empty string, so the later string concatenations never
        // contain the text "null".
        if (tabNSURI == null) {
            tabNSURI = "";
        }
        String typesNSURI = tabNSURI;
        String colNSURI = null;
        colNSURI = tabNSURI;        
        String tableRef = tmd.getTableName();
        String tableSchema = tmd.getSchemaName();
        String tableCatalog = tmd.getCatalogName();
        // Arguments are catalog, schema and table name, in that order.
        ExpressionList saTableParams = DefaultExpressionList.create(new Literal(Literal.STRING, tableCatalog), new Literal(Literal.STRING, tableSchema) , new Literal(Literal.STRING, tableRef));
        FunctionCall saTable =  FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(SqlConstants.QN_TABLE), saTableParams);
        VarDecl fv = new VarDecl(VarDecl.FOR, new QName(null,tabRowVarName,null),saTable);

       //create context expression id
       int treeId = -tmd.getID(); // reuse collection ids
       //assign ids
       int fxdId = 0;
       // treeId is the negated metadata ID; fxdId hands out node IDs in build order. Non-forest
       // gives doc 0, table 1, row 2 and columns from 3; forest has no table node, so row is 1 and
       // columns start at 2.
       int docId = fxdId++;
       int docLevel = 0;
       int tabId = -1;
       int tabLevel = -1;
       int rowId = -1;
       int rowLevel = -1;
       int colLevel = -1;
       int txtLevel = -1;

       // Levels follow the nesting depth: forest rows sit at level 1 directly under the document,
       // one level higher than in table mode.
       if(forest) {
            rowId = fxdId++;
            rowLevel = 1;
            colLevel = 2;
            txtLevel = 3;
       } else {
            tabId = fxdId++;
            tabLevel = 1;
            rowId = fxdId++;
            rowLevel = 2;
            colLevel = 3;
            txtLevel = 4;
       }

        DefaultExpressionList colExprList = new DefaultExpressionList();
        
        for(int ix=0; ix<tmd.getAttributeCount(); ix++) {
            Attribute currCol = tmd.getAttribute(ix);

            int quantifierArg;
            // nillable stays false here, so the quantifier argument is 1 exactly when the column
            // type is nullable.
            if(currCol.getType().getNullable() && !nillable)
                quantifierArg = 1;
            else
                quantifierArg = 0;

            JdbcType colJdbcType = currCol.getType();
            String xsAttrValue = null;

            FunctionCall fnCol = null;
            FunctionCall fnColForExists = null;
            Expression fnColNode = null;

            // type code 4000 marks an XML column
            if(colJdbcType.getCode() != 4000) {
                // The mapped atomic type code is passed as a string literal, the last argument of
                // QN_COL.
                xsAttrValue = Integer.toString(SqlUtil.MapJDBC2AtomicType(currCol.getType().getCode()));

                // QN_COL arguments are row variable, column name, quantifier and atomic type code.
                ExpressionList fncolParams = DefaultExpressionList.create(fv.createVarName(), new Literal(Literal.STRING, currCol.getName()), new Literal(Literal.INTEGER, Integer.toString(quantifierArg)), new Literal(Literal.INTEGER, xsAttrValue));
                fnCol = FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(SqlConstants.QN_COL), fncolParams);
                // Atomic values are wrapped in a text node; the XML branch places the call
                // directly instead.
                fnColNode = new CompTextConstructor(fnCol);

                // A separate but identical call is built because the existence test in the
                // nullable wrapper needs its own expression node, not one shared with the element
                // content.
                if(currCol.getType().getNullable() && !nillable) {//create a diff fn col function for type checking
                    ExpressionList fncolForExistsParams = DefaultExpressionList.create(fv.createVarName(), new Literal(Literal.STRING, currCol.getName()), new Literal(Literal.INTEGER, Integer.toString(quantifierArg)), new Literal(Literal.INTEGER, xsAttrValue));
                    fnColForExists = FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(SqlConstants.QN_COL), fncolForExistsParams);
                }
            } else {
                 _hasXMLTypeColumns = true;
                //<sa:xmlcol(###)>
                ExpressionList xmlcolParams = DefaultExpressionList.create(fv.createVarName(), new Literal(Literal.STRING, currCol.getName()));
                fnCol = FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(SqlConstants.QN_XMLCOL), xmlcolParams);
                fnColNode = fnCol; //we don't add text constructor around SA function(s) returning XML
                if(currCol.getType().getNullable() && !nillable) {//create a diff fn col function for type checking
                    ExpressionList xmlcolForExistsParams = DefaultExpressionList.create(fv.createVarName(), new Literal(Literal.STRING, currCol.getName()));
                    fnColForExists = FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(SqlConstants.QN_XMLCOL), xmlcolForExistsParams);
                }
            }

            StringBuffer schemaTypeAttr = new StringBuffer();
            // Schema-type value is "<namespace>,<type name>"; with an empty namespace and type T
            // it becomes ",T".
            schemaTypeAttr.append(typesNSURI).append(",").append(currCol.getXmlTypeName());
            Expression typeAttr = new CompAttrConstructor( SqlConstants.QN_SCHEMATYPE.cloneExpression(),
                                      new Literal(Literal.STRING,schemaTypeAttr.toString()));
            //build column expression for its xmlname with datatype information

            Expression currColElemCons = null;
            // Content order (attribute, value) is what extractSaCol and the index-1 lookup below
            // rely on.
            currColElemCons = new CompElemConstructor(new QName(null,currCol.getXmlName(),colNSURI),
                                                           new Expr(DefaultExpressionList.create(typeAttr,fnColNode)));
            ((CompElemConstructor)currColElemCons).setNsContext(new HashMap());

            //make column keyval node, for column node and add keyval to list of column keys for child nodes
            //treeId as context to treeexpression
            LinkedList colKeys = new LinkedList();                
            // Each node's key list holds one QN_KEYVAL call on the row variable.
            colKeys.add(FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(SqlConstants.QN_KEYVAL), DefaultExpressionList.create(fv.createVarName())));
            // Each column takes two consecutive IDs: in table mode the first column gets 3 for its
            // element and 4 for its value, the second gets 5 and 6.
            ExprId colExprId = new ExprId(treeId, fxdId++, colLevel, currColElemCons, colKeys);
            currColElemCons.setNormalizationContext(colExprId);
            
            if(colJdbcType.getCode() != 4000) {
                //atomic value, annotate text node
                LinkedList txtKeys = new LinkedList();
                txtKeys.add(FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(SqlConstants.QN_KEYVAL), DefaultExpressionList.create(fv.createVarName())));
                // Index 1 is the text constructor created above, so the ID annotates the text
                // node, not the bare call.
                Expression txtNode = ((Expr)((CompElemConstructor)currColElemCons).getExpression()).getSequence().get(1);
                ExprId txtExprId = new ExprId(treeId, fxdId++, txtLevel, txtNode, txtKeys);
                txtNode.setNormalizationContext(txtExprId);
            } else {
                // For XML columns the second ID goes on the call itself and shares colKeys with
                // the element's ExprId.
                ExprId xmlColExprId = new ExprId(treeId, fxdId++, txtLevel, fnCol, colKeys);
                fnCol.setNormalizationContext(xmlColExprId);
                //for nillable col, do exprid for fncolfortype exprs, notice use of clonecontext below
                if(fnColForExists != null)
                    fnColForExists.setNormalizationContext(xmlColExprId.clone(new Expression.CloneContext()));
            }

            //check if nillable.  if so, wrap the column in a flower guarded by the existence check
            Expression currColElemExp = currColElemCons;
            // Nullable columns become a FLWOR over a dummy variable bound to the literal 0, with
            // fn:exists of the duplicate call as its where clause, so the column element is
            // produced only when a value exists.
            if (fnColForExists != null) {
                //create a dummy var
                String varName = _nv.getVarNameGenerator().newVarName();
                VarDecl vd = new VarDecl(VarDecl.FOR, new QName(null, varName, null),new Literal(Literal.INTEGER,"0"));
                currColElemExp = new FLWORExpr(DefaultExpressionList.create(vd),StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_EXISTS,DefaultExpressionList.create(fnColForExists)),null,currColElemCons);
            }
            colExprList.add(currColElemExp);
            //add colexp to metadata list for rl rewrite
            Object key = ((CompElemConstructor)currColElemCons).getName().getValueKey();
            _colName2colExpMapper.put(key, currColElemExp);
        }

        Expression rowWrapper = null;
        if(forest) {
            // add schema type
            StringBuffer schemaTypeAttr = new StringBuffer();
            schemaTypeAttr.append(typesNSURI).append(",").append(tmd.getXMLRowTypeName());
            QName qn = (QName)SqlConstants.QN_SCHEMATYPE.cloneExpression();
            CompAttrConstructor ca = new CompAttrConstructor(qn,
                    new Literal(Literal.STRING, schemaTypeAttr.toString()));
            // The schema-type attribute is put at the front, since attributes must come before
            // child element content in an XQuery element constructor.
            colExprList.add(0, ca);
            rowWrapper = new CompElemConstructor(new QName(null,tmd.getXMLName(),tabNSURI),new Expr(colExprList));
        } else {
            // add schema type
            StringBuffer schemaTypeAttr = new StringBuffer();
            schemaTypeAttr.append(typesNSURI).append(",").append(tmd.getXMLRowTypeName());
            QName qn = (QName)SqlConstants.QN_SCHEMATYPE.cloneExpression();
            CompAttrConstructor ca = new CompAttrConstructor(qn,
                    new Literal(Literal.STRING, schemaTypeAttr.toString()));

            colExprList.add(0, ca);
            // In table mode every row element is named "row" in the column namespace; forest mode
            // uses the table's XML name instead.
            rowWrapper = new CompElemConstructor(new QName(null,"row",colNSURI),new Expr(colExprList));
        }
        ((CompElemConstructor)rowWrapper).setNsContext(new HashMap());

        //update normalization id of rowconst
        LinkedList rowKeys = new LinkedList();
        // The row ID was reserved before the column loop, so the row keeps the low ID even though
        // it is built after its columns.
        rowKeys.add(FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(SqlConstants.QN_KEYVAL), DefaultExpressionList.create(fv.createVarName())));
        ExprId rowExprId = new ExprId(treeId, rowId, rowLevel, rowWrapper, rowKeys);
        rowWrapper.setNormalizationContext(rowExprId);
        
        FLWORExpr flwor =  new FLWORExpr(DefaultExpressionList.create(fv),null,null,rowWrapper);


        //if ordered mode
        int asc = OrderSpec.ASCENDING;
        int defeo = -1;
        // Only ORDERED mode sorts rows, ascending by the row variable's key value; otherwise no
        // order by clause is set.
        if(_nv.staticContext.getMainModule().getOrderingMode() == OrderingModeDecl.ORDERED) {
            //order rows by their key value
            FunctionCall saKeyVal = FunctionDecl.createFunctionCall(_nv.staticContext.getFunction(SqlConstants.QN_KEYVAL), DefaultExpressionList.create(fv.createVarName()));
            OrderSpec os = new OrderSpec(saKeyVal,asc,defeo,null);
            OrderByClause obc = new OrderByClause(false, DefaultExpressionList.create(os));
            flwor.setOrderByClause(obc);
        }
        // Forest mode puts the FLWOR straight under the document; table mode adds a table element
        // typed with getXMLTypeName().
        if(forest) {
            _inlinedTable = new CompDocConstructor(flwor);
            //annotate
            ExprId docExprId = new ExprId(treeId, docId, docLevel, _inlinedTable, new LinkedList());
            _inlinedTable.setNormalizationContext(docExprId);
        } else {
            StringBuffer schemaTypeAttr = new StringBuffer();
            schemaTypeAttr.append(typesNSURI).append(",").append(tmd.getXMLTypeName());
            Expression typeAttr = new CompAttrConstructor(SqlConstants.QN_SCHEMATYPE.cloneExpression(),
                    new Literal(Literal.STRING, schemaTypeAttr.toString()));        
            Expression tabWrapper = new CompElemConstructor( new QName(null,tmd.getXMLName(),tabNSURI),
                                                             new Expr(DefaultExpressionList.create(typeAttr,flwor)));
            ((CompElemConstructor) tabWrapper).setNsContext(new HashMap());
            _inlinedTable = new CompDocConstructor(tabWrapper);
            //annotate
            ExprId docExprId = new ExprId(treeId, docId, docLevel, _inlinedTable, new LinkedList());
            _inlinedTable.setNormalizationContext(docExprId);
            // The table element gets the ID reserved earlier and an empty key list, like the
            // document node.
            ExprId tabExprId = new ExprId(treeId, tabId, tabLevel, ((CompDocConstructor)_inlinedTable).getExpression(), new LinkedList());
            ((CompDocConstructor)_inlinedTable).getExpression().setNormalizationContext(tabExprId);
        }

        // The visitor runs on the finished tree, after every ExprId is set and before
        // registration.
        _inlinedTable.accept(_nv.clearTryNormalizationVisitor);
        // The tree is stored under treeId, the same value placed in each of its ExprIds.
        _nv.treeExpressions.put(new Integer(treeId), _inlinedTable);
    }
}

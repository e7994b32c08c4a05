/*
 * Turns the FLWOR argument of an XMLQUERY call into an algebra expression: each let-bound
 * parameter is translated to algebra through GenerateAlgebraVisitor, and a per-variable
 * replacement expression is recorded for it. Visiting the return expression then replaces free
 * variable references with those replacements and rewrites node tests, names, function calls and
 * cardinalities to suit the session's database type and version. The result is wrapped in a
 * MainModule whose prolog declares the collected prefixes, and becomes a DfXMLQuery over the
 * parameter list, or the lone parameter itself, optionally followed by a null test or a cast. All
 * per-call state lives in fields that run creates in reset() and drops in clear(), so the visit
 * methods only work while run is active.
 */
package com.qualabex.xquery.extractor.algebra;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.NamespaceContext;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.expr.AdditiveExpr;
import com.qualabex.xquery.expr.AnyKindTest;
import com.qualabex.xquery.expr.AttributeTest;
import com.qualabex.xquery.expr.AxisStep;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.CompElemConstructor;
import com.qualabex.xquery.expr.ComparisonExpr;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.ElementTest;
import com.qualabex.xquery.expr.Expr;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FilterExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.LeftRightHandSideExpression;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.expr.MainModule;
import com.qualabex.xquery.expr.MultiplicativeExpr;
import com.qualabex.xquery.expr.NameTest;
import com.qualabex.xquery.expr.NamespaceDecl;
import com.qualabex.xquery.expr.PITest;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.PathExpr;
import com.qualabex.xquery.expr.Prolog;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.TextTest;
import com.qualabex.xquery.expr.UnaryExpr;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.extractor.ExtractorMessage;
import com.qualabex.xquery.extractor.ExtractorSession;
import com.qualabex.xquery.extractor.algebra.nodes.Attribute;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BindMarker;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.ExternalVariable;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.RenameItem;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpIsNull;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfSqlGenericFunction;
import com.qualabex.xquery.extractor.algebra.nodes.functions.DfXMLQuery;
import com.qualabex.xquery.extractor.normalize.NormalizeVisitorUtil;
import com.qualabex.xquery.extractor.util.SqlConstants;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites the XQuery argument of an XMLQUERY call into a DfXMLQuery algebra expression
 * with its parameters.
 */
public class XMLQuery extends SubstituteVisitor
{
  /**
   * Only the session and the translating visitor are kept for the object's lifetime; the maps,
   * sets and generators are left for reset() to create at the start of each run, so the visit
   * methods are not usable before run.
   */
  public XMLQuery(ExtractorSession session, GenerateAlgebraVisitor genVisitor)
  {
    _session = session;
    _genVisitor = genVisitor;
  }
  
  /**
   * Creates fresh per-run state; the "xq" generator supplies names for for-variables added by the
   * fn:exists rewrite.
   */
  private void reset()
  {
    _vng = new VarNameGenerator("xq");
    _prefixGenerator = null;
    _curVarDecls = new HashSet();
    _prefixNSMap = new HashMap();
    _nsPrefixMap = new HashMap();
    _hmNameToXQuery = new HashMap();
    // Some namespaces prefixes are hardcoded - we make sure that they map correctly.
    registerNamespacePrefix("fn", "http://www.w3.org/2005/xpath-functions");
    // Registering these prefixes means a QName written with one of them and its standard URI keeps
    // its prefix in checkQNamePrefix, while the same prefix bound to another URI gets a generated
    // one.
    registerNamespacePrefix("xs", "http://www.w3.org/2001/XMLSchema");
    registerNamespacePrefix("xml", "http://www.w3.org/XML/1998/namespace");
  }

  /**
   * Drops all per-run state after a translation; the object can be reused because the next run
   * calls reset() again.
   */
  private void clear()
  {
    _curVarDecls = null;
    _paramList = null;
    _prefixGenerator = null;
    _vng = null;
    _prefixNSMap = null;
    _nsPrefixMap = null;
    _hmNameToXQuery = null;
  }
  
  /**
   * Expects an XMLQUERY call whose first argument is a FLWOR with one let clause per parameter and
   * the real query as its return expression. When booleanExpression is set, the caller receives a
   * null test of the result instead of the result.
   */
  public Expression run(FunctionCall fc, boolean booleanExpression) throws XQueryException
  {
    reset();
    assert fc != null && fc.getName().equalsIgnorePrefix(SqlConstants.QN_XMLQUERY);
    assert _curVarDecls.isEmpty();
    // Filled by createExtVarRef with pairs of algebra value and LitGeneric name, except a
    // context-item parameter, which goes first without a name.
    _paramList = AlgebraTools.CreateList();
    // The numeric type id picks the final string wrapping and the cast applied after the
    // DfXMLQuery is built.
    int builtInType = fc.getXQType().getBuiltInAtomicTypeId();
    // When either flag is set, the finished body is wrapped below as "for $d in body return
    // element unwrap {$d}", so attributes or text nodes are returned as children of a constructed
    // element.
    boolean topLevelAttributesWrap =
      _session.databaseType == 2 && fc.getXQType().isAttribute();
    // versions before 11 get standalone text nodes wrapped in an element
    boolean topLevelTextWrap =
      (_session.databaseType == 2 && _session.databaseMajor < 11 && fc.getXQType().isText());

    // The casts to FLWORExpr rely on the caller's shape; any other argument kind fails with a
    // ClassCastException.
    com.qualabex.xquery.expr.Expression xquery = fc.getArguments().get(0);

    // transform the xquery to use external variables and add the mapping to the querystr
    createExtVarRef(((FLWORExpr)xquery).getVariables());
    ((FLWORExpr)xquery).getReturnExpression().accept(this);
    // A substitute registered for the top node (for example a one-step path or a bare parameter
    // reference) replaces the whole body. The let clauses are never kept, because their values
    // travel as parameters.
    xquery = isSubstitutionRegistered() ? getSubstituteExpression() : ((FLWORExpr)xquery).getReturnExpression();

    xquery.accept(new CheckParentsVisitor());
    
    if (booleanExpression)
    {
      // The null test added at the end already expresses existence, so a top-level fn:exists is
      // unwrapped to its argument.
      if (xquery.getExpressionKind() == com.qualabex.xquery.expr.Expression.FUNCTION_CALL &&
          ((FunctionCall)xquery).getBuiltInFunction() == BuiltInFunctions.FN_EXISTS)
      {
        xquery = ((FunctionCall)xquery).getArguments().get(0);
      }
      else
      {
        // Otherwise the body is placed inside "for $d in 0 ... return 1", so the boolean check
        // works on whether this one-iteration FLWOR yields an item, not on the body's own value.
        com.qualabex.xquery.expr.Expression returnClause = new Literal(Literal.INTEGER, "1");
        // For type 2 major 10 the constant return becomes an empty element d.
        if (_session.databaseType == 2 &&
            _session.databaseMajor == 10)
        {
          // this version always constructs an element
          returnClause = new DirElemConstructor(new QName("d"));
        }
        xquery = new FLWORExpr(DefaultExpressionList.create(new VarDecl(
                                 VarDecl.FOR, new QName("d"), new Literal(Literal.INTEGER, "0"))),
                               xquery, returnClause);
      }
    }
    if (topLevelAttributesWrap || topLevelTextWrap)
    {
      // The body becomes the binding sequence of $d, so each item is returned inside its own
      // unwrap element.
      VarDecl vd = new VarDecl(VarDecl.FOR, new QName("d"), xquery);
      xquery = new FLWORExpr(DefaultExpressionList.create(vd), null,
                             new CompElemConstructor(new QName("unwrap"), vd.createVarName()));
    }
    // add the namespace prefixes' declarations to the query
    xquery = addNSPrefixDefinitions(xquery);
    // For type id 43 the body is wrapped in xs:string, restricted to one item first when the
    // database type is 1.
    if (builtInType == 43)
    {
       CheckQueryBuiltInFunction(_session, xquery, BuiltInFunctions.XS_STRING);
    }
    Expression aExpr = null;
    // When the whole query has been reduced to a reference to its only parameter, that parameter's
    // algebra expression is returned directly and no DfXMLQuery is built.
    if (((MainModule)xquery).getQueryBody().getExpressionKind() == com.qualabex.xquery.expr.Expression.VAR_NAME && _paramList.size() == 2)
    {
      // A size of 2 means exactly one name/value pair. Example: "return $a" with only parameter a
      // leaves the list as [algebra(a), "a"], and algebra(a) is returned directly.
      aExpr = (Expression)_paramList.get(0);
    }
    else
      aExpr = new DfXMLQuery(xquery, _paramList);
    // Links the algebra node back to the original call; the cast nodes below get the same link.
    aExpr.setXExpression(fc);
    
    if (booleanExpression)
    {
      // In boolean context every result, cast or not, is replaced by this null test.
      aExpr = new UnOpIsNull(aExpr, true);
    }
    else if (builtInType == 39)
    {
      aExpr = new AlgebraTools(_session).createCast(aExpr, -7);
      aExpr.setXExpression(fc);
    }
    else if ((builtInType == 1) &&
              (fc.getParent() != null) &&
             (fc.getParent().getExpressionKind() != com.qualabex.xquery.expr.Expression.FUNCTION_CALL ||
              !((FunctionCall)fc.getParent()).isConstructorFunction()))
    {
        // The cast is skipped when the call is the argument of a constructor function, and also
        // when the call has no parent.
        aExpr = new AlgebraTools(_session).createCast(aExpr, 12);
        aExpr.setXExpression(fc);
    }

    // Runs only on normal completion; an exception thrown earlier leaves the state for the next
    // reset() to replace.
    clear();
    return aExpr;
  }

  
  /**
   * Wraps the query in a main module whose prolog declares the namespace prefixes
   * used in the query.
   */
  private com.qualabex.xquery.expr.Expression addNSPrefixDefinitions(com.qualabex.xquery.expr.Expression xquery)
  {
    // Remove the standard namespace definitions
    _prefixNSMap.remove("fn");
    // fn, xs and xml are removed so the prolog never declares them; function names are normalised
    // to fn and xs in visit(FunctionCall).
    _prefixNSMap.remove("xs");
    _prefixNSMap.remove("xml");

    Prolog prolog = null;

    if (!_prefixNSMap.isEmpty())
    {
      // Declarations follow HashMap iteration order, which is unspecified; each prefix appears
      // once because the map keys are unique.
      Set keys = _prefixNSMap.keySet();
      DefaultExpressionList list = new DefaultExpressionList(keys.size());
      for (Iterator iter = keys.iterator(); iter.hasNext(); )
      {
        String prefix = (String)iter.next();
        String ns = (String)_prefixNSMap.get(prefix);
        list.add(new NamespaceDecl(prefix, new Literal(Literal.STRING, ns)));
      }
      prolog = new Prolog(list);
    }

    // A MainModule is built even without a prolog, because run and CheckQueryBuiltInFunction cast
    // the result to MainModule.
    return new MainModule(null, prolog, xquery);
  }

  // register the namespaces declared on constructed elements
  @Override
  public void visit(CompElemConstructor elementConstructor) throws XQueryException
  {
    // Children are visited first, then each prefix declared on the constructor is registered
    // unless the map already binds it; an existing binding wins over the constructor's URI.
    super.visit(elementConstructor);
    assert elementConstructor.getName().getExpressionKind() != com.qualabex.xquery.expr.Expression.LITERAL;
    Map nsContext = elementConstructor.getNsContext();
    if (nsContext != null && !nsContext.isEmpty())
    {
      for (Iterator iter = nsContext.keySet().iterator(); iter.hasNext(); )
      {
        String key = (String)iter.next();
        NamespaceContext.NamespaceDeclaration nsDecl = (NamespaceContext.NamespaceDeclaration)nsContext.get(key);
        // Entries with neither prefix nor URI carry nothing to declare.
        if (nsDecl.prefix == null && nsDecl.uri == null)
          continue;
        if (_prefixNSMap.get(key) == null)
          registerNamespacePrefix(key, nsDecl.uri);
      }
    }
  }
  
  @Override
  public void visit(ElementTest elementTest) throws XQueryException
  {
    // The renamed clone is set before descending, so the prolog and the tested name agree.
    QName newQName = checkQNamePrefix(elementTest.getElementName());
    if (newQName != null)
      elementTest.setElementName(newQName);
    super.visit(elementTest);
  }


  @Override
  public void visit(AttributeTest attributeTest) throws XQueryException
  {
    QName newQName = checkQNamePrefix(attributeTest.getAttributeName());
    if (newQName != null)
      attributeTest.setAttributeName(newQName);
    super.visit(attributeTest);
  }

  /**
   * Handles plain names and names with a fixed prefix alike.
   */
  @Override
  public void visit(NameTest nameTest) throws XQueryException
  {
    // prefix wildcards (*:name) need no prefix check
    if (!nameTest.isAnyPrefix())
    {
      QName qname = nameTest.getName();
      QName newQName = checkQNamePrefix(qname);
      if (newQName != null)
        nameTest.setName(newQName);
    }
    super.visit(nameTest);
  }

  @Override
  public void visit(AxisStep axisStep) throws XQueryException
  {
    // Children are rewritten first; the node test is then adapted to the database type, and steps
    // without a node test are left alone.
    super.visit(axisStep);
    if (axisStep.getNodeTest() == null)
      return;
    
    switch (axisStep.getNodeTest().getExpressionKind())
    {
      case com.qualabex.xquery.expr.Expression.ATTRIBUTE_TEST:
      {
        assert axisStep.getAxis() == AxisStep.ATTRIBUTE;
        AttributeTest at = (AttributeTest)axisStep.getNodeTest();
        // For types 3 and 1 a named untyped attribute test becomes attribute() plus a name
        // predicate inserted at position 0, so it applies before existing predicates such as a
        // positional [1]. Example: attribute(p:x) with URI u becomes attribute()[node-name(.) eq
        // fn:QName("u", "x")].
        if (at.getTypeName() == null && at.getAttributeName() != null &&
            (_session.databaseType == 3 ||
             _session.databaseType == 1))
        {
          // the attribute name is tested in a predicate instead
          if (axisStep.getPredicates() == null)
            axisStep.setPredicates(new DefaultExpressionList());
          // compare the node name with the attribute's QName:
          FunctionCall nodeName = createBuiltInFunction(BuiltInFunctions.FN_NODE_NAME, new ContextItemExpr());
          com.qualabex.xquery.expr.Expression uri = null;
          if (at.getAttributeName().getNamespaceURI() != null)
          {
            uri = new Literal(Literal.STRING, at.getAttributeName().getNamespaceURI());
          }
          else
          {
            // no namespace: empty expression as URI
            uri = new com.qualabex.xquery.expr.Expr();
          }
          FunctionCall nameTestValue = createBuiltInFunction(BuiltInFunctions.FN_QNAME,
                                                             uri, new Literal(Literal.STRING,
                                                                            at.getAttributeName().getLocalPart()));
          axisStep.getPredicates().add(0, new ComparisonExpr(nodeName, ComparisonExpr.EQ, nameTestValue ));
          at.setAttributeName(null);
        }
        // For type 1 this also catches tests unnamed by the block above, so attribute(p:x) ends as
        // @*[node-name(.) eq fn:QName("u", "x")].
        if (_session.databaseType == 1 &&
            axisStep.getAxis() == AxisStep.ATTRIBUTE &&
            at.getTypeName() == null &&
            at.getAttributeName() == null)
        {
            // attribute() step is rewritten as *
            axisStep.setNodeTest(new NameTest(new QName("*")));
        }
      }
      break;
      case com.qualabex.xquery.expr.Expression.ELEMENT_TEST:
      {
        assert axisStep.getAxis() != AxisStep.ATTRIBUTE;
        ElementTest elementTest = (ElementTest)axisStep.getNodeTest();
        // An untyped named element test is rewritten as a plain name test for types 3 and 1 and
        // for type 2 major 10.
        if ((_session.databaseType == 3 || _session.databaseType == 1 ||
             (_session.databaseType == 2 && _session.databaseMajor == 10)) &&
            elementTest.getTypeName() == null && elementTest.getElementName() != null )
        {
          // rewrite element(name) as name test
          axisStep.setNodeTest(new NameTest(elementTest.getElementName()));
        }
        // This reads the original element test, so a named test already replaced above does not
        // match here, because its name is non-null.
        if (_session.databaseType == 1 &&
            elementTest.getTypeName() == null && elementTest.getElementName() == null)
        {
          // element() step is rewritten as *
          axisStep.setNodeTest(new NameTest(new QName("*")));
        }
      }
      break;
      
      case com.qualabex.xquery.expr.Expression.PI_TEST:
      {
        PITest piTest = (PITest)axisStep.getNodeTest();
        // For types 3 and 1 processing-instruction("t") becomes
        // processing-instruction()[local-name(.) eq "t"], with the predicate added first.
        if (piTest.getPITarget() != null &&
            (_session.databaseType == 3 ||
             _session.databaseType == 1))
        {
            if (axisStep.getPredicates() == null)
            axisStep.setPredicates(new DefaultExpressionList());
            // compare the target of the node with the PI target:
            FunctionCall fc = createBuiltInFunction(BuiltInFunctions.FN_LOCAL_NAME, new ContextItemExpr());
            axisStep.getPredicates().add(0, new ComparisonExpr(fc, ComparisonExpr.EQ, new Literal(Literal.STRING, piTest.getPITarget()) ));
            piTest.setPITarget(null);
        }
      }
      default:
      break;
    }
  }

  // returns a QName with a changed prefix, or null if the name can stay as it is
  private QName checkQNamePrefix(QName qname) throws XQueryException
  {
    // Returns null, meaning keep the name, when it has no URI, when its prefix is new (the prefix
    // is then registered), or when its prefix is already bound to the same URI, ignoring case.
    if (qname == null)
      return qname;
    String namespace = qname.getNamespaceURI();
    if (namespace != null)
    {
      // Example: a:x in ns1 registers a for ns1. A later a:y in ns2 clashes: ns2 has no prefix
      // yet, so a generated prefix not already bound is registered for ns2, and a clone of a:y
      // carrying it is returned.
      String prefix = qname.getPrefix();
      if (prefix != null && _prefixNSMap.get(prefix) == null)
      {
        // remember namespace of a prefix seen the first time
          registerNamespacePrefix(prefix, namespace);
      }
      else if (prefix == null || !((String)_prefixNSMap.get(prefix)).equalsIgnoreCase(namespace))
      {
        // we already have a prefix with this namespace -- we use that one
        // otherwise -- we create a new prefix
        
        String newPrefix = (String)_nsPrefixMap.get(namespace);
        // A name without a prefix but with a URI also lands here and receives the prefix known for
        // its URI, or a new one.
        if (newPrefix == null)
        {
          // we create a new prefix not using the one given
          // because it is not unique !!
          do
          {
            newPrefix = getNewNamespacePrefix();
          } while (_prefixNSMap.get(newPrefix) != null);
          registerNamespacePrefix(newPrefix, namespace);
        }
        QName newQName = qname.cloneQName();
        newQName.setPrefix(newPrefix);
        return newQName;
      }
    }
    return null;
  }

  private String getNewNamespacePrefix()
  {
    // The generator is created on first use in each run, because reset() clears it.
    if (_prefixGenerator == null)
      _prefixGenerator = new VarNameGenerator("ellefen-ns");
    return _prefixGenerator.newVarName();
  }

  private void registerNamespacePrefix(String prefix, String namespace)
  {
    // Keeps both directions in step; a URI registered again under a second prefix points to the
    // newer prefix in the inverse map.
    assert _prefixNSMap.get(prefix) == null;
    _prefixNSMap.put(prefix, namespace);
    _nsPrefixMap.put(namespace, prefix);
  }

  @Override
  public void visit(VarName varName) throws XQueryException
  {
    // Names bound by for clauses seen so far keep their reference; any other name is a parameter
    // and is replaced. The check uses local names only, and names stay recorded for the rest of
    // the run.
    if (!_curVarDecls.contains(varName.getName().getLocalPart()))
    {
      replaceWithVarRef(varName);
    }
    super.visit(varName);
  }

  // check operands and if not cardinality ONE, replace with cardinality one
  private void atomicLeftRightHandSideExpression(LeftRightHandSideExpression expr) throws XQueryException
  {
    // Each operand that is not statically single-valued is replaced by its [1] filter; with
    // checkIsOne this only happens for database type 1.
    com.qualabex.xquery.expr.Expression newOprnd = checkIsOne(expr.getLeftHandSide());
    if (newOprnd != null)
      expr.setLeftHandSide(newOprnd);
    newOprnd = checkIsOne(expr.getRightHandSide());
    if (newOprnd != null)
      expr.setRightHandSide(newOprnd);
  }


  @Override
  public void visit(ComparisonExpr expr) throws XQueryException
  {
    super.visit(expr);
    // General comparisons accept sequences, so only value comparisons have their operands
    // restricted.
    if (!expr.isGeneralComparison())
      atomicLeftRightHandSideExpression(expr);

    // Example: for type 2, "$v/a ne ''" is replaced by fn:boolean($v/a).
    if (_session.databaseType == 2 && expr.getOperator() == ComparisonExpr.NE &&
        expr.getRightHandSide().getExpressionKind() == com.qualabex.xquery.expr.Expression.LITERAL &&
        ((Literal)expr.getRightHandSide()).getCharacters().equals(""))
    {
      // comparison with the empty string: replace by a function call on the left operand
      setSubstituteExpression(NormalizeVisitorUtil.newFc(BuiltInFunctions.FN_BOOLEAN,
                                                         expr.getLeftHandSide()));
    }
    
  }

  @Override
  public void visit(AdditiveExpr expr) throws XQueryException
  {
    super.visit(expr);
    atomicLeftRightHandSideExpression(expr);
  }

  @Override
  public void visit(MultiplicativeExpr expr) throws XQueryException
  {
    super.visit(expr);
    atomicLeftRightHandSideExpression(expr);
  }

  // Examples: -$parameter , + /subpath/bla/@par
  @Override
  public void visit(UnaryExpr expr) throws XQueryException
  {
    super.visit(expr);
    // Example: -$parameter becomes -($parameter)[1] when the operand may hold several items and
    // the database type is 1.
    com.qualabex.xquery.expr.Expression newOprnd = checkIsOne(expr.getExpression());
    if (newOprnd != null)
    {
        expr.setExpression(newOprnd);
    }
  }

  @Override
  public void visit(VarDecl varDecl) throws XQueryException
  {
    // Only for clauses are expected inside the return expression; the name is recorded before
    // children are visited, so uses inside the binding are kept too.
    assert varDecl.getType() == VarDecl.FOR;
    _curVarDecls.add(varDecl.getName().getLocalPart());
    super.visit(varDecl);
  }

  /**
   * Adjusts function calls for the target database: cardinality of arguments,
   * the fn:exists() call, string() calls and function prefixes.
   */
  @Override
  public void visit(FunctionCall fc) throws XQueryException
  {    
    // These SQL-level pseudo functions must not occur in the query body at this stage; the asserts
    // check this.
    QName functionName = fc.getName();
    assert !functionName.equalsIgnorePrefix(SqlConstants.QN_COL);
    assert !functionName.equalsIgnorePrefix(SqlConstants.QN_EXTVAR);
    assert !functionName.equalsIgnorePrefix(SqlConstants.QN_EXTVARINSTANCE);
    assert !functionName.equalsIgnorePrefix(SqlConstants.QN_TABLE);
    assert !functionName.equalsIgnorePrefix(SqlConstants.QN_XMLQUERY);
    // Arguments are rewritten first, so the cardinality check sees the replaced parameter
    // expressions.
    super.visit(fc);
    // arguments with these occurrence indicators are restricted to one item
    if (dbNeedsStaticUnboundedValue() && fc.getArguments() != null)
    {
      // Parameters of the first declaration are used for all overloads.
      FunctionDecl[] fd = fc.getFunctionDeclarations();
      // we assume all overloaded defs have the same arity
      for (int i = 0, maxI = fc.getArguments().size(); i < maxI; i++)
      {
        Param param = (Param)fd[0].getParameters().get(i);
        int occurenceIndicator = param.getTypeDeclaration().getOccurrenceIndicator();
        switch (occurenceIndicator)
        {
          case SequenceType.ZERO_OR_ONE:
          case SequenceType.ONE:
          case SequenceType.ZERO:
          {
            // Example: for type 1, fn:string($x/a) with an unbounded argument becomes
            // fn:string(($x/a)[1]).
            com.qualabex.xquery.expr.Expression newArg = checkIsOne(fc.getArguments().get(i));
            if (newArg != null)
              fc.getArguments().set(i, newArg);
          }
          break;
          default:
          break;
        }
      }
    }
    if (fc.getBuiltInFunction() == BuiltInFunctions.FN_EXISTS)
    {
      // For type 3 the FLWOR argument of fn:exists is made to return the literal 1, since only
      // whether an item exists matters. When the return expression is a for variable bound in that
      // same FLWOR it is simply replaced. Otherwise the return expression is bound to a new for
      // variable: exists(for $a in X return $a/b) becomes exists(for $a in X, for $n in $a/b
      // return 1).
      if (_session.databaseType == 3)
      {
        com.qualabex.xquery.expr.Expression arg = fc.getArguments().get(0);
        if (arg.getExpressionKind() == com.qualabex.xquery.expr.Expression.FLWOR_EXPR && 
            ((FLWORExpr)arg).getReturnExpression().getExpressionKind() != com.qualabex.xquery.expr.Expression.LITERAL)
        {
          if (((FLWORExpr)arg).getReturnExpression().getExpressionKind() == com.qualabex.xquery.expr.Expression.VAR_NAME &&
              ((VarName)((FLWORExpr)arg).getReturnExpression()).getVariableDeclaration().getParent() == arg && // only used in this part
              ((VarName)((FLWORExpr)arg).getReturnExpression()).getVariableDeclaration().getType() == VarDecl.FOR)// simple for
          {
            // the returned variable is bound here: return 1 instead
            ((FLWORExpr)arg).setReturnExpression(new Literal(Literal.INTEGER, "1"));
          }
          else
          {
            // bind the return expression to a new variable and return 1
            VarDecl newForVar = new VarDecl(VarDecl.FOR,
                                            new QName(_vng.newVarName()),
                                            ((FLWORExpr)arg).getReturnExpression());
            ((FLWORExpr)arg).getVariables().add(newForVar);
            ((FLWORExpr)arg).setReturnExpression(new Literal(Literal.INTEGER, "1"));
          }
        }
      }
      // The new fn:empty call takes the original argument list, and fn:not replaces the exists
      // call.
      if (_session.databaseType == 1)
      {
        // exists(x) becomes not(empty(x))
        FunctionCall empty = StaticContext
          .createBuiltInFunctionCall(BuiltInFunctions.FN_EMPTY, fc.getArguments());
        FunctionCall not = createBuiltInFunction(BuiltInFunctions.FN_NOT, empty);
        setSubstituteExpression(not);
        return;
      }
    }
    else if (fc.getBuiltInFunction() == BuiltInFunctions.FN_DATA &&
             NormalizeVisitorUtil.willBeAtomized(fc, false))
    {
      // string() is dropped where the result is atomized anyway
      setSubstituteExpression((fc).getArguments().get(0));
      return;
    }
    else if (functionName.getNamespaceURI().equalsIgnoreCase("http://www.w3.org/2005/xpath-functions"))
    {
      // Forcing the fn and xs prefixes matches the prolog, which never declares these two; exists
      // and data calls skip this branch.
      if (functionName.getPrefix() == null || !functionName.getPrefix().equalsIgnoreCase("fn"))
      {
        functionName.setPrefix("fn");
      }
    }
    else if (functionName.getNamespaceURI().equalsIgnoreCase("http://www.w3.org/2001/XMLSchema"))
    {
      if (functionName.getPrefix() == null || !functionName.getPrefix().equalsIgnoreCase("xs"))
      {
        functionName.setPrefix("xs");
      }
    }
    
    // For types 3 and 1, and type 2 before major 11, the untyped-atomic constructor is renamed to
    // the xdt prefix.
    if ((_session.databaseType == 3 ||
         _session.databaseType == 1 ||
         (_session.databaseType == 2 && _session.databaseMajor < 11)) &&
        fc.getBuiltInFunction() == BuiltInFunctions.XS_UNTYPEDATOMIC)
    {
      // these databases expect the xdt prefix for this function
      functionName.setPrefix("xdt");
    }
  }

  /**
   * Removes '.' steps and flattens nested path expressions.
   */
  @Override
  public void visit(PathExpr pathExpr) throws XQueryException
  {
    // Children are visited first, which can place whole path expressions into steps through
    // variable replacement.
    super.visit(pathExpr);
    ExpressionList steps = pathExpr.getSteps();
    // cleanup "." contexts first
    for (int i = steps.size() - 1; i >= 0; i--)
    {
      com.qualabex.xquery.expr.Expression step = steps.get(i);
      if (step.getExpressionKind() == com.qualabex.xquery.expr.Expression.CONTEXT_ITEM_EXPR)
        steps.remove(i);
    }
    if (steps.size() == 1)
    {
      // A path left with one step is replaced by that step.
      setSubstituteExpression(steps.get(0));
    }
    else
    {
      // if path step has a pathstep again, compress the tree !
      ExpressionList newSteps = null;
      // Nested paths are spliced in place, and the copy list is only created on the first nested
      // step. Example: [[$v, node()], a] becomes [$v, node(), a].
      for (int i = 0, maxI = steps.size(); i < maxI; i++)
      {
        if (steps.get(i).getExpressionKind() == com.qualabex.xquery.expr.Expression.PATH_EXPR)
        {
          if (newSteps == null)
          {
            newSteps = new DefaultExpressionList();
            for (int j = 0; j < i; j++)
              newSteps.add(steps.get(j));
          }
          newSteps.addAll(((PathExpr)steps.get(i)).getSteps());
        }
        else if (newSteps != null)
          newSteps.add(steps.get(i));
      }
      if (newSteps != null)
      {
        pathExpr.setSteps(newSteps);
      }
    }
  }

  // simplify return $xq_1
  @Override
  public void visit(FLWORExpr expr) throws XQueryException
  {
    super.visit(expr);
    // "for $x in E return $x" with no where or order by is replaced by E. The parent check makes
    // sure $x is bound by this FLWOR and not by an outer one.
    if (expr.getVariables().size() == 1 && expr.getWhereClause() == null && expr.getOrderByClause() == null &&
        expr.getReturnExpression().getExpressionKind() == com.qualabex.xquery.expr.Expression.VAR_NAME
        && ((VarName)expr.getReturnExpression()).getVariableDeclaration().getParent() == expr)
    {
      setSubstituteExpression(
        ((VarName)expr.getReturnExpression()).getVariableDeclaration().getExpression());
    }
  }

  public static boolean supportsXMLQuery(ExtractorSession session)
  {
    // Version thresholds: type 1 or 3 need a major version above 8; type 2 needs major 11 or
    // later, or 10 with minor 2 or more. Example: type 2 version 10.1 gives false, and any other
    // type gives false.
    boolean xmlTypeSupported = false;
    switch (session.databaseType)
    {
      case 1:
        if (session.databaseMajor > 8)
          xmlTypeSupported = true;
        break;
      case 2:
        if (session.databaseMajor > 10 ||
            (session.databaseMajor == 10 && session.databaseMinor >= 2))
          xmlTypeSupported = true;
        break;
      case 3:
        if (session.databaseMajor > 8)
          xmlTypeSupported = true;
        break;
      default:
        break;
    }
    return xmlTypeSupported;
  }

  // returns whether a node parameter needs an additional child step
  private boolean checkIsDummyDocument(com.qualabex.xquery.expr.Expression expr, Expression aExpression) throws XQueryException
  {
    // When the XML type is not supported, a column parameter (after peeling attribute-expression
    // wrappers) fails with EX0097, whose message names one of two storage kinds chosen by the
    // column's type name, and a generic SQL function parameter fails with EX0100.
    boolean xmlTypeSupported = supportsXMLQuery( _session );
    
    if (xmlTypeSupported == false)
    {
      Expression testExpr = aExpression;
      
      while( testExpr.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION)
      {
        testExpr  = ((AttributeExpression)testExpr).getUnderlyingExpr();
      }
      
      if( testExpr.getExpressionKind() == Expression.ATTRIBUTE )
      {
        String type = "XMLType";
        if( ((Attribute)testExpr).getAttributeMetaData().getType().getTypeName().indexOf("DB2XML") != -1)
          type = "DB2 XML Extender";
        
        throw new XQueryException(
                                 "EX0097",
                                 ExtractorMessage.Messages, new Object[] { type, testExpr.getName() },
                                 expr.getLineNumber(), expr.getColumnNumber(), null);
        
      }
      else if( testExpr.getExpressionKind() == Expression.DF_SQL_GENERIC_FUNCTION )
      {
        throw new XQueryException(
                                 "EX0100",
                                 ExtractorMessage.Messages, new Object[] { ((DfSqlGenericFunction)testExpr).getFunctionName() },
                                 expr.getLineNumber(), expr.getColumnNumber(), null);
        
      }
    }
    
    // binary values get no additional step
    boolean retVal = true;
    // Types 1, 3 and 6 share one block through fall-through: a table-attribute value gets no child
    // step, and a column of the marked type is rejected. Every other case returns true.
    switch ( _session.databaseType )
    {
      case 1:

      case 3:

      case 6:
      {
        Expression testExpr = aExpression;
        
        while( testExpr.getExpressionKind() == Expression.ATTRIBUTE_EXPRESSION)
        {
          testExpr  = ((AttributeExpression)testExpr).getUnderlyingExpr();
        }
        
        if( testExpr.getExpressionKind() == Expression.XMLQUERYTABLE_ATTRIBUTE)
        {
          retVal = false;
        }
        
        if( testExpr.getExpressionKind() == Expression.ATTRIBUTE )
        {
          if( ((Attribute)testExpr).getAttributeMetaData().getType().getTypeName().indexOf("DB2XML") != -1)
          {
              throw new XQueryException(
                                        "EX0097",
                                        ExtractorMessage.Messages, new Object[] { "DB2 XML Extender", testExpr.getName() },
                                        expr.getLineNumber(), expr.getColumnNumber(), null);
          }
          
        }
      }
      break;
      default:
      break;
    }
    return retVal;
  }
  
  
  /**
   * Translates the external variables declared in the xquery into the list of
   * parameters of the new DfXMLQuery, and records for each variable the expression
   * that stands for it in the resulting xquery.
   */
  private void createExtVarRef(ExpressionList varList) throws XQueryException
  {
    // Used only for the first node parameter of database type 1, which becomes the context item.
    boolean foundXmlCol = false;
    
    for (int i = 0; i < varList.size(); i++)
    {
      VarDecl vd = (VarDecl)varList.get(i);
      // Each variable must be a let whose expression is the SQL value passed in.
      assert vd.getType() == VarDecl.LET;
      
      com.qualabex.xquery.expr.Expression expr = vd.getExpression();
      XQType exprType = expr.getXQType();
      
      boolean isNode = exprType.isNode();
      // The algebra value is computed up front; it is stored in the parameter list and consulted
      // by the checks below.
      Expression aExpression = _genVisitor.translate(expr);
      
      
      com.qualabex.xquery.expr.Expression xqueryExpr = null; // expr as
                                                             // translated in XQuery
      boolean isContextItem = false;

      if (isNode)
      {
        // Only the first node parameter becomes ".". It is inserted at the front of the parameter
        // list with no name, and a second node parameter is not allowed for this type, as the
        // assert below states.
        if (foundXmlCol == false && _session.databaseType == 1)
        {
          // the first node parameter becomes the context item
          foundXmlCol = true;
          isContextItem = true;
          xqueryExpr = new ContextItemExpr();
        }
        else
        {
          // other node parameters are referenced as variables

          assert (_session.databaseType != 1) : "Two xml-nodes as parameters for sqlserver xmlquery: is not allowed";
        
          xqueryExpr = vd.createVarName();
        }

        // add a child step if required
        if(checkIsDummyDocument(expr, aExpression))
        {
          ExpressionList steps = new DefaultExpressionList(2);
          steps.add(xqueryExpr);
          steps.add(new AxisStep(AxisStep.CHILD, new AnyKindTest()));
          xqueryExpr = new PathExpr(steps);
        }
      }
      else if ((_session.databaseType == 2) &&
               (_session.databaseMajor == 10) &&
               (!isNode))
      {
        // call the constructor function of the parameter's built-in type
        int    bbi        = expr.getXQType().getBaseBuiltInTypeId();
        String xsTypeStr  = BuiltInType.asString(bbi, null, null);
        QName  fcName     = new QName( "xs",
                                       xsTypeStr,
                                       "http://www.w3.org/2001/XMLSchema" );
        FunctionDecl[] fd = StaticContext.getBuiltInFunction( fcName );
        xqueryExpr = FunctionDecl.createFunctionCall( fd, DefaultExpressionList.create( vd.createVarName() ));
        xqueryExpr.accept(this);
      }
      
      // Get extra steps if required
      if (_session.databaseType == 2 && exprType.isAttribute())
      {
        assert xqueryExpr != null;
        if (xqueryExpr.getExpressionKind() != com.qualabex.xquery.expr.Expression.PATH_EXPR)
        {
          ExpressionList steps = new DefaultExpressionList(2);
          steps.add(xqueryExpr);
          xqueryExpr = new PathExpr(steps);
        }
        ((PathExpr)xqueryExpr).getSteps().add(
          new AxisStep(AxisStep.ATTRIBUTE, new NameTest(new QName("*"))));
      }
      else if (_session.databaseType == 2 &&
               _session.databaseMajor == 10 &&
               exprType.isText())
      {
        assert xqueryExpr != null;
        if (xqueryExpr.getExpressionKind() != com.qualabex.xquery.expr.Expression.PATH_EXPR)
        {
          ExpressionList steps = new DefaultExpressionList(2);
          steps.add(xqueryExpr);
          xqueryExpr = new PathExpr(steps);
        }
        ((PathExpr)xqueryExpr).getSteps().add(new AxisStep(AxisStep.CHILD, new TextTest()));
      }
      // attribute or text values passed through a bind marker: wrap the value
      // in an element and add the step that selects it again
      else if ((exprType.isAttribute() || exprType.isText()) &&
               (aExpression.getExpressionKind() == Expression.BIND_MARKER) &&
               ( ((BindMarker)aExpression).getExternalVariable().getVarType() == ExternalVariable.INTERNAL_BINDMARKER_NL)
        )
      {
        // The bind marker's operand is replaced by a DfXMLQuery that wraps the value in a wrap
        // element. Type 1 passes the value as the context item; other types pass it as the
        // variable extVar. The added @* or text() step then selects the original attribute or text
        // again.
        boolean isAtrribute = exprType.isAttribute();
        Expression keyReference = ((BindMarker)aExpression).getKeyReference();
        Expression value = ((RenameItem)keyReference).getOperand();        
        if (_session.databaseType == 1)
        {
          VarDecl newFor = new VarDecl(VarDecl.FOR, new QName("nrm"), new ContextItemExpr());
          FLWORExpr newFLWOR = new FLWORExpr(DefaultExpressionList.create(newFor), null, null,
                                             new CompElemConstructor(new QName("wrap"),newFor.createVarName()));
          Expression wrapped = new DfXMLQuery(new MainModule(null, null, newFLWOR), AlgebraTools.CreateList(value));
          ((RenameItem)keyReference).setOperand(wrapped);
        }
        else
        {
          VarDecl extVarDecl = new VarDecl(VarDecl.LET, new QName("extVar"), new ContextItemExpr());
          VarDecl newFor = new VarDecl(VarDecl.FOR, new QName("nrm"), extVarDecl.createVarName());
          FLWORExpr newFLWOR = new FLWORExpr(DefaultExpressionList.create(newFor), null, null,
                                             new CompElemConstructor(new QName("wrap"),newFor.createVarName()));
          Expression wrapped = new DfXMLQuery(new MainModule(null, null, newFLWOR), AlgebraTools.CreateList(value, new LitGeneric("extVar")));
          ((RenameItem)keyReference).setOperand(wrapped);   
        }
        
        assert xqueryExpr != null;
        if (xqueryExpr.getExpressionKind() != com.qualabex.xquery.expr.Expression.PATH_EXPR)
        {
          ExpressionList steps = new DefaultExpressionList(2);
          steps.add(xqueryExpr);
          xqueryExpr = new PathExpr(steps);
        }
        AxisStep extraStep;
        if (isAtrribute)
          extraStep = new AxisStep(AxisStep.ATTRIBUTE, new NameTest(new QName("*")));
        else 
          extraStep = new AxisStep(AxisStep.CHILD, new TextTest());
          
        ((PathExpr)xqueryExpr).getSteps().add(extraStep);
      }
      
      // Boolean values are passed as xs:boolean($v) for type 3 and for type 2 except major 10;
      // this replaces any expression chosen above.
      if (
          // wrap boolean parameters in a function call
          (_session.databaseType == 3 || (_session.databaseType == 2 && _session.databaseMajor != 10)) &&
          !isNode && exprType.isXsBoolean())
      {
        {
          xqueryExpr = NormalizeVisitorUtil.newFc(BuiltInFunctions.XS_BOOLEAN, vd.createVarName());
        }
      }
      
      // add the new translated expression to the paramList
      if (isContextItem)
      {
          // The unnamed context item goes first; every other parameter adds a value followed by
          // its variable name.
          _paramList.add(0, aExpression);
      }
      else
      {
          _paramList.add(aExpression);
          _paramList.add(new LitGeneric(vd.getName().getLocalPart()));
      }

      // add the new translated expression to the querystr
      if (xqueryExpr != null)
      {
        assert _hmNameToXQuery.get(vd.getName().getLocalPart()) == null;
        _hmNameToXQuery.put(vd.getName().getLocalPart(), xqueryExpr);
      }
    }
  }

  void replaceWithVarRef(VarName expr) throws XQueryException
  {
    // When the replacement is a path with an added step and the reference is followed by a
    // suitable axis step, that step's axis takes over the added step. Example: $v/self::a becomes
    // $v/child::a, and $v/descendant-or-self::b becomes $v/descendant::b; a node() test after
    // descendant-or-self is left unchanged.
    com.qualabex.xquery.expr.Expression xqueryExpr =
      (com.qualabex.xquery.expr.Expression)_hmNameToXQuery.get(expr.getName().getLocalPart());
    if (xqueryExpr != null)
    {
      boolean fixed = false;
      if (xqueryExpr.getExpressionKind() == com.qualabex.xquery.expr.Expression.PATH_EXPR &&
          expr.getParent().getExpressionKind() == com.qualabex.xquery.expr.Expression.PATH_EXPR)
      {
        ExpressionList steps = ((PathExpr)expr.getParent()).getSteps();
        int ix = steps.indexOf(expr);
        if (ix < steps.size() - 1)
        {
          // the axis of the next step takes over the added step
          com.qualabex.xquery.expr.Expression nextStep = steps.get(ix + 1);
          if (nextStep.getExpressionKind() == com.qualabex.xquery.expr.Expression.AXIS_STEP &&
              ((AxisStep)nextStep).getAxis() == AxisStep.SELF)
          {
            ((AxisStep)nextStep).setAxis(AxisStep.CHILD);
            fixed = true;
          }
          else if (nextStep.getExpressionKind() == com.qualabex.xquery.expr.Expression.AXIS_STEP &&
                   ((AxisStep)nextStep).getAxis() == AxisStep.DESCENDANT_OR_SELF
                   && ((AxisStep)nextStep).getNodeTest().getExpressionKind() != com.qualabex.xquery.expr.Expression.ANY_KIND_TEST)
          {
            ((AxisStep)nextStep).setAxis(AxisStep.DESCENDANT);
            fixed = true;
          }
        }
      }
      if (!fixed)
      {
        // The stored expression is cloned so that each reference gets its own node in the tree.
        setSubstituteExpression(xqueryExpr.cloneExpression());
      }
      else
      {
        // use the variable without the added step
        setSubstituteExpression(((PathExpr)xqueryExpr).getSteps().get(0).cloneExpression());
      }
    }
  }

  /**
   * Restricts an expression to its first item when the database needs a single value.
   * @param expr  expression that is checked for cardinality 1 and optionally changed if not
   * @return the restricted expression, or null if no change is needed
   */
  private com.qualabex.xquery.expr.Expression checkIsOne(com.qualabex.xquery.expr.Expression expr) throws XQueryException
  {
    // Only database type 1 restricts values; a missing static type counts as unbounded. Text
    // constructors are returned unchanged. Example: $v/a becomes ($v/a)[1].
    if ((dbNeedsStaticUnboundedValue()) &&
        (expr.getXQType() == null || Quantifier.unbounded(expr.getXQType().quantifier())))
    {
      if (expr.getExpressionKind() == com.qualabex.xquery.expr.Expression.COMP_TEXT_CONSTRUCTOR)
      {
        return null;
      }
      return new FilterExpr(expr, DefaultExpressionList.create(new Literal(Literal.INTEGER, "1")));
    }
    return null;
  }

  public static void CheckQueryReturnsOne(com.qualabex.xquery.expr.Expression xquery) throws XQueryException
  {
    // Bodies that are already filters, text constructors, comparisons or constructor-function
    // calls are left as they are; any other body gets a [1] filter.
    assert xquery.getExpressionKind() == com.qualabex.xquery.expr.Expression.MAIN_MODULE;
    com.qualabex.xquery.expr.Expression body = ((MainModule)xquery).getQueryBody();
    if (body.getExpressionKind() != com.qualabex.xquery.expr.Expression.FILTER_EXPR &&
        body.getExpressionKind() != com.qualabex.xquery.expr.Expression.COMP_TEXT_CONSTRUCTOR &&
        body.getExpressionKind() != com.qualabex.xquery.expr.Expression.COMPARISON_EXPR &&
        !(body.getExpressionKind() == com.qualabex.xquery.expr.Expression.FUNCTION_CALL &&
          ((FunctionCall)body).isConstructorFunction()))
    {
      body = new FilterExpr(body, DefaultExpressionList.create(new Literal(Literal.INTEGER, "1")));
      ((MainModule)xquery).setQueryBody(body);
    }
  }

  /**
   * Ensures that the given built-in function is applied to the query body.
   */
  public static void CheckQueryBuiltInFunction(ExtractorSession session, com.qualabex.xquery.expr.Expression xquery,
                                         int    builtInFunction) throws XQueryException
  {
    assert xquery.getExpressionKind() == com.qualabex.xquery.expr.Expression.MAIN_MODULE;
    com.qualabex.xquery.expr.Expression body = ((MainModule)xquery).getQueryBody();
    // Nothing changes when the body already calls the wanted function. Example for type 1 with
    // xs:string: $v/a becomes xs:string(($v/a)[1]).
    if (body.getExpressionKind() != com.qualabex.xquery.expr.Expression.FUNCTION_CALL ||
        ((FunctionCall)body).getBuiltInFunction() != builtInFunction)
    {
      if (session.databaseType == 1)
      {
        // restrict the body to one item
        CheckQueryReturnsOne(xquery);
        body = ((MainModule)xquery).getQueryBody();
      }
      body = createBuiltInFunction(builtInFunction, body);
      ((MainModule)xquery).setQueryBody(body);
    }
  }

  private static FunctionCall createBuiltInFunction(int builtInFunctionId, com.qualabex.xquery.expr.Expression arg) throws XQueryException
  {
    // Creates a one-argument call through StaticContext, which resolves the built-in id.
    return StaticContext
      .createBuiltInFunctionCall(builtInFunctionId, DefaultExpressionList.create(arg));
  }

  private static FunctionCall createBuiltInFunction(int builtInFunctionId, com.qualabex.xquery.expr.Expression arg1,
                                                    com.qualabex.xquery.expr.Expression arg2)
    throws XQueryException
  {
    return StaticContext.createBuiltInFunctionCall(builtInFunctionId, DefaultExpressionList
      .create(arg1, arg2));
  }

  private static boolean isFunction(com.qualabex.xquery.expr.Expression arg, QName fcName) throws XQueryException
  {
    // Names are compared ignoring their prefixes.
    return arg.getExpressionKind() == com.qualabex.xquery.expr.Expression.FUNCTION_CALL &&
          fcName.equalsIgnorePrefix(((FunctionCall)arg).getName());
  }
  
  // whether values must be statically restricted to a single item
  private boolean dbNeedsStaticUnboundedValue() throws XQueryException
  {
    // The single condition used by checkIsOne and by the argument cardinality check.
    return _session.databaseType == 1;
  }

  private final GenerateAlgebraVisitor _genVisitor;
  private final ExtractorSession _session;
  /**
   * Names for for-variables added by the fn:exists rewrite; recreated by each reset().
   */
  private VarNameGenerator _vng;
  private VarNameGenerator _prefixGenerator;
  // algebra parameters passed to the DfXMLQuery
  private List _paramList = null;
  // map prefix -> namespaces as found in the query
  private Map _prefixNSMap = null;
  // inverse of _prefixNSMap: for each uri, the prefix
  private Map _nsPrefixMap = null;
  /**
   * Local names of for variables seen during the visit; references to these are never replaced.
   */
  private Set _curVarDecls;
  /**
   * Filled by createExtVarRef and read by replaceWithVarRef; keyed by local name, so each variable
   * is recorded at most once per run.
   */
  private HashMap _hmNameToXQuery = new HashMap(); // variable name to
                                                   // representation in the
                                                   // generated xquery.

}

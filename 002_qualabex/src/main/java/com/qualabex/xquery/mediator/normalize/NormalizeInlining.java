/*
 * Replaces a call to a user-defined function with a copy of that function's body, rewritten so the
 * call still yields the same result. inline first returns the call unchanged when any check fails:
 * built-in or pass-through function, a namespace-declaring element constructor around the call,
 * static-context conflicts with the declaring module, or argument and result types that cannot be
 * bound. Otherwise it clones the body and renames its variables. Each literal argument is
 * substituted directly; every other argument is bound by a fresh let clause whose name replaces
 * the parameter in the body. Conversion rules add fn:data or a cast where an atomic type is
 * expected, and a typed let may wrap the result. Finally the result is typed, the enclosing
 * function's dependencies are updated, and the declaring module's static context is merged in.
 */
package com.qualabex.xquery.mediator.normalize;

import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.ModuleStaticContext;
import com.qualabex.xquery.NamespaceScopeVisitor;
import com.qualabex.xquery.ReplaceVariableNameVisitor;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.UniqueVariableNameVisitor;
import com.qualabex.xquery.VariableContext;
import com.qualabex.xquery.expr.AtomicType;
import com.qualabex.xquery.expr.Attribute;
import com.qualabex.xquery.expr.CastExpr;
import com.qualabex.xquery.expr.CheckParentsVisitor;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.DirElemConstructor;
import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.expr.ExpressionList;
import com.qualabex.xquery.expr.FLWORExpr;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.FunctionDecl;
import com.qualabex.xquery.expr.MappedExpressionLocation;
import com.qualabex.xquery.expr.Param;
import com.qualabex.xquery.expr.QName;
import com.qualabex.xquery.expr.SequenceType;
import com.qualabex.xquery.expr.SingleType;
import com.qualabex.xquery.expr.SubstituteVisitor;
import com.qualabex.xquery.expr.VarDecl;
import com.qualabex.xquery.expr.VarName;
import com.qualabex.xquery.mediator.MediatorUtil;
import com.qualabex.xquery.mediator.algebra.ExprUtil;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Inlining refers to the substitution of a function call with the evaluation
 * expression. In order to define a function call, a local let variable and a
 * variable-substitution must be performed.
 * 
 * <code>
 *  declare function df:f($var as item()) { 10 };
 *  <a>{df:f(1)}</a>
 * </code>
 * 
 * After inlining of the function, the following is produced.
 * 
 * <code>
 *  declare function df:f($var as item()) { 10 };
 *  <a>{ let $var as #1 := 1 return  10 }</a>
 * </code>
 * 
 * After simplification of non-referenced variable, the simplified result looks
 * like this:
 * 
 * <code>
 *  declare function df:f($var as item()) { 10 };
 *  <a>10</a>
 * </code>
 * 
 * A function is only inlined if:
 * <ul>
 * <li>the function is user defined
 * <li>the function is not recursive
 * <li>the function is not external
 * <li>the call is not inside an element constructor declaring a namespace
 * <li>the function has no base-uri conflict
 * <li>the function has no namespace conflict
 * <li>the default collation is identical
 * <li>the ordering mode is identical
 * </ul>
 */
final class NormalizeInlining {
  /**
   * Shared immutable sentinel; varNameMapping starts as this and is replaced by a HashMap on the
   * first call with parameters, so an identity test against it tells whether a real map exists
   * yet.
   */
  private static final Map EmptyMap = Collections.EMPTY_MAP;
  private final NormalizeVisitor visitor;
  private final VarNameGenerator vng;
  /**
   * Maps a parameter's value key to the let declaration that now binds its argument; it is filled
   * during one inline call and cleared afterwards, so each call starts with an empty map.
   */
  private Map varNameMapping = EmptyMap;

  public NormalizeInlining(NormalizeVisitor visitor) {
    assert visitor != null;
    this.visitor = visitor;
    // The name generator is taken from the visitor once, so every fresh let and for variable made
    // here comes from the visitor's generator.
    this.vng = visitor.getVarNameGenerator();
  }

  public Expression inline(FunctionCall expression) throws XQueryException {
    if (expression.isBuiltInFunction()) {
      return expression;
    }

    // A user-defined call is expected to resolve to exactly one declaration; only the first entry
    // is used.
    assert expression.getFunctionDeclarations().length == 1;
    FunctionDecl decl = expression.getFunctionDeclarations()[0];

    // Declarations the visitor has collected as pass-through are never inlined.
    if (visitor.allPassThroughFunctionDecl.contains(decl)) {
      return expression;
    }

    if (isInNameSpaceDeclaration(expression)) {
      return expression;
    }

    if (!canInlineFunction(decl)) {
      return expression;
    }

    if (!canBindReturnValue(decl)) {
      return expression;
    }

    // For each variable the visitor renames, the listener registers the new local name as an alias
    // of the original local name in the static context's expression location mapping.
    UniqueVariableNameVisitor uniqueVariableNameVisitor = new UniqueVariableNameVisitor(
          new UniqueVariableNameVisitor.UniqueVariableNameContext.RenameListener() {
            public void rename(VarDecl varDecl) throws XQueryException {
              String key = varDecl.getOriginalName().getLocalPart();
              String aliasKey = varDecl.getName().getLocalPart();

              visitor.moduleStaticContext.getStaticContext()
                                         .addExpressionLocationMappingAlias(
                                               key,
                                               aliasKey);
            }
          });

    // The declaration's body is cloned, so the declaration itself is left untouched for other
    // calls. Variables in the copy are then given unique names with a fresh variable context, so
    // copies inlined at different call sites do not share names.
    Expression body = decl.getBody().cloneExpression();
    uniqueVariableNameVisitor.makeUniqueVariables(body, new VariableContext(), vng);
    // Stays null for parameterless functions; otherwise it collects the let clauses for arguments
    // that could not be substituted directly.
    ExpressionList inlinedArguments = null;

    if (decl.hasParameters()) {
      ExpressionList parameters = decl.getParameters();
      ExpressionList arguments = expression.getArguments();

      // If any argument type cannot be bound, the call is returned as is and the renamed clone is
      // discarded.
      if (!canBindParameters(parameters, arguments)) {
        return expression;
      }

      inlinedArguments = new DefaultExpressionList(decl.nrOfParameters());

      // The map is allocated lazily once and then reused, since it is cleared after each
      // replacement pass.
      if (varNameMapping == EmptyMap) {
        varNameMapping = new HashMap();
      }
      assert parameters.size() == arguments.size();
      int len = parameters.size();

      for (int ix = 0; ix < len; ix++) {
        Param parameter = (Param) parameters.get(ix);
        Expression argument = arguments.get(ix);

        // Only a literal or a sequence of literals is a candidate for direct substitution into the
        // body.
        boolean isConstant = ExprUtil.isLiteralOrSequenceOfLiterals(argument);

        // The parameter's declared type is turned into a SequenceType node and cloned, so a later
        // let or cast never shares that node with the declaration.
        SequenceType typeDeclaration = parameter.getXQType().toSequenceType();
        typeDeclaration.setXQType(parameter.getXQType());

        // pt is the parameter type and at is the argument type taken before conversion rules run;
        // at later decides whether the let needs a type declaration.
        XQType pt = parameter.getXQTypeOrNone();
        XQType at = argument.getXQTypeOrNone();

        typeDeclaration = (SequenceType) typeDeclaration.cloneExpression();
        assert typeDeclaration != null;

        // When the parameter expects an atomic type the argument does not match, the argument is
        // wrapped in fn:data or a cast; this converted form is what gets substituted or bound.
        argument = applyFunctionConversionRules(pt, argument, typeDeclaration);

        boolean isAllReplaced = true;
        boolean isReplaced = false;
        if (isConstant) {
          String argumentName = parameter.getName().getName().getLocalPart();

          if (body.getExpressionKind() != Expression.VAR_NAME) {
            // replace returns true only if at least one reference was substituted and none had to
            // be kept. A parameter that is unused in the body, or is passed to fn:doc or
            // fn:collection, or names a computed constructor, therefore still gets a let clause.
            isAllReplaced = replace(argumentName, argument, body);
            isReplaced = true;
          } else {
            VarName varName = (VarName) body;

            // When the whole body is just a variable reference to this parameter, the converted
            // argument becomes the body. compareTo == 0 is string equality of the two local names.
            if (varName.getName().getLocalPart().compareTo(argumentName) == 0) {
              body = argument;
              isReplaced = true;
            }
          }
        }

        // A let is made unless a constant argument was fully substituted. Example: for df:f($x) {
        // $x + 1 }, the call df:f(2) puts 2 in place of $x and creates no let. The call df:f($y)
        // has a non-constant argument, so a let with a generated name binds $y, and $x is renamed
        // to that name below.
        if (!isConstant || !isAllReplaced || !isReplaced) {
          VarDecl let = createVarDecl(at, pt, argument, typeDeclaration);
          inlinedArguments.add(let);
          // Keyed by the parameter's value key, so the replacement pass below renames every body
          // reference to this parameter to the let variable.
          varNameMapping.put(parameter.getName().getValueKey(), let);

          // Records the call expression and module location URI for the let variable, with ix + 1
          // as the one-based argument position; position 0 is used further down for the result
          // binding.
          visitor.moduleStaticContext.getStaticContext()
                                     .addExpressionLocationMapping(
                                           let.getName().getLocalPart(),
                                           new MappedExpressionLocation(
                                                 expression,
                                                 visitor.moduleStaticContext.getLocationURI(),
                                                 1,
                                                 expression.getName().toString(),
                                                 ix + 1));
        }
      }
    }

    // Renames the remaining parameter references in the body in one pass, then clears the map for
    // the next call. For parameterless functions the sentinel is empty, so this is skipped.
    if (!varNameMapping.isEmpty()) {
      ReplaceVariableNameVisitor replaceVariableNameVisitor = new ReplaceVariableNameVisitor();
      replaceVariableNameVisitor.replaceAllVariableNames(body, varNameMapping);
      varNameMapping.clear();
    }

    // hasResultType is false when there is no result type or it is item()*; rt falls back to a
    // none type when the declaration has no typed result.
    boolean hasResultType = hasResultType(decl);
    XQType rt = decl.hasResultType()
                && decl.getResultType().getXQType() != null ? decl.getResultType()
                                                                  .getXQType()
                                                           : XQType.createNone();
    // bt is read before conversion and before the FLWOR wrapping, so the quantifier test below
    // compares the body's own type with the declared one.
    XQType bt = body.getXQTypeOrNone();
    if (decl.getResultType() != null) {
      body = applyFunctionConversionRules(rt, body, decl.getResultType());
    }

    // The argument let clauses wrap the converted body as a FLWOR; when every argument was
    // substituted, no FLWOR is added.
    if (inlinedArguments != null && !inlinedArguments.isEmpty()) {
      body = new FLWORExpr(inlinedArguments, null, null, body);
    }

    // A typed let is added around the result when the declared type is not atomic or its
    // quantifier differs from the body's, and the body's type is known. Example: a declared
    // element()* turns the body into let $r as element()* := body return $r, so the declared type
    // still applies after inlining.
    if (hasResultType) {
      if (!rt.isAtomicType() || bt.quantifier() != rt.quantifier()) {
        if (!bt.isNone()) {
          SequenceType typeDeclaration = (SequenceType) decl.getResultType()
                                                            .cloneExpression();
          VarDecl let = new VarDecl(VarDecl.LET,
                                    new QName(vng.newVarName()),
                                    typeDeclaration,
                                    body);

          // A new VarName linked to the let declaration becomes the FLWOR's return expression.
          QName qname = new QName(let.getName().getLocalPart());
          VarName varName = new VarName(qname);
          varName.setVariableDeclaration(let);

          body = new FLWORExpr(DefaultExpressionList.create(let), varName);

          // Argument position 0 marks this mapping as the result binding rather than a parameter.
          visitor.moduleStaticContext.getStaticContext()
                                     .addExpressionLocationMapping(
                                           let.getName().getLocalPart(),
                                           new MappedExpressionLocation(
                                                 expression,
                                                 visitor.moduleStaticContext.getLocationURI(),
                                                 1,
                                                 expression.getName().toString(),
                                                 0));
        }
      }
    }

    // The rebuilt expression is typed before it is returned; the assertion checks the parent links
    // of the new tree.
    visitor.typeExpression(body, true);
    assert CheckParentsVisitor.checkExpression(body);

    // When the call sits inside another function declaration, that function no longer depends on
    // the inlined function but takes over all of that function's dependencies.
    FunctionDecl ancestorDecl = (FunctionDecl) expression.getAncestor(Expression.FUNCTION_DECL);

    if (ancestorDecl != null) {
      Set ancestorDependencies = ancestorDecl.getFunctionDependencies();

      ancestorDependencies.remove(decl);

      Set declDependencies = decl.getFunctionDependencies();

      if (declDependencies != null) {
        ancestorDependencies.addAll(declDependencies);
      }
    }

    /*
     * The function has been inlined: merge the static context of the module
     * declaring the function into the current module static context.
     */
    ModuleStaticContext moduleStaticContext = getModuleStaticContext(decl);

    if (moduleStaticContext != null) {
      // No merge happens when the function is declared in the current module or its module is not
      // found.
      if (visitor.moduleStaticContext != moduleStaticContext) {
        MediatorUtil.merge(visitor.moduleStaticContext, moduleStaticContext);
      }
    }

    return body;
  }

  /**
   * Only atomic expected types trigger conversion; a matching expression or a non-atomic
   * expectation comes back unchanged. With a non-zero quantifier, a for clause binds each item and
   * converts it separately; with quantifier zero, the expression is wrapped directly. An expected
   * xs:anyAtomicType uses fn:data; any other atomic type uses a cast to the declared item type.
   */
  private Expression applyFunctionConversionRules(XQType expectedType,
      Expression expression, SequenceType typeDeclaration)
      throws XQueryException {
    assert expectedType != null;
    assert expression != null;
    assert typeDeclaration != null;

    XQType t = expression.getXQTypeOrNone();

    if (expectedType.isAtomicType()) {
      if (!XQType.typeMatch(t, expectedType)) {
        int q = t.quantifier();
        // Cloned so the created cast does not share the type node with the caller's declaration.
        SequenceType sequenceType = (SequenceType) typeDeclaration.cloneExpression();

        if (q != 0) {
          VarDecl varDecl = new VarDecl(VarDecl.FOR,
                                        new QName(vng.newVarName()),
                                        expression);
          if (isAnyAtomicType(sequenceType)) {
            FunctionCall functionCall = createFnData(varDecl.createVarName());
            FLWORExpr flwor = new FLWORExpr(DefaultExpressionList.create(varDecl),
                                            functionCall);
            return flwor;
          } else {
            CastExpr castExpr = createCast(varDecl.createVarName(),
                                           sequenceType);
            FLWORExpr flwor = new FLWORExpr(DefaultExpressionList.create(varDecl),
                                            castExpr);
            return flwor;
          }
        } else if (isAnyAtomicType(sequenceType)) {
          return createFnData(expression);
        } else {
          return createCast(expression, sequenceType);
        }
      }
    }

    return expression;
  }

  /**
   * Occurrence is ignored, so xs:anyAtomicType with ?, + or * also counts.
   */
  private boolean isAnyAtomicType(SequenceType sequenceType) {
    assert sequenceType != null;
    XQType xqtype = sequenceType.getXQTypeOrNone();

    return xqtype.equalsIgnoreOccurrence(XQType.anyAtomicType);
  }

  private CastExpr createCast(Expression expression,
                              SequenceType sequenceType) {
    assert expression != null;
    assert sequenceType != null;

    // The item type is cast to AtomicType; callers reach this only when the expected type is
    // atomic.
    SingleType castType = new SingleType((AtomicType) sequenceType.getItemType());
    CastExpr castExpr = new CastExpr(expression, castType);

    return castExpr;
  }

  private FunctionCall createFnData(Expression expression) {
    // Builds an fn:data call with the expression as its only argument, then sets the prefix of the
    // call's name explicitly.
    FunctionCall fc = StaticContext.createBuiltInFunctionCall(BuiltInFunctions.FN_DATA,
                                                              DefaultExpressionList.create(expression));
    fc.getName().setPrefix("ellefen-fn");
    return fc;
  }

  /**
   * Predicate for XQType.forEach in canBind; xqtype holds the expected type and must be set before
   * use.
   */
  private static class TypeMatch implements XQType.BooleanFunction {
    public XQType xqtype;

    public boolean f(XQType object) {
      return XQType.typeMatch(object, xqtype);
    }
  }

  /**
   * Negated counterpart of TypeMatch, used with the same expected type in canBind.
   */
  private static class NoTypeMatch implements XQType.BooleanFunction {
    public XQType xqtype;

    public boolean f(XQType object) {
      return !XQType.typeMatch(object, xqtype);
    }
  }

  /**
   * Returns true if the function call is nested in a direct element
   * constructor with an attribute that declares a namespace prefix; such a
   * function must not be inlined.
   */
  private static boolean isInNameSpaceDeclaration(FunctionCall call) {
    assert call != null;
    Expression ancestor = call.getParent();

    // Walks all the way to the root, so a namespace-declaring attribute on any enclosing
    // constructor blocks inlining, not just one on the nearest.
    while (ancestor != null) {
      if (ancestor.getExpressionKind() == Expression.DIR_ELEM_CONSTRUCTOR) {
        DirElemConstructor elem = (DirElemConstructor) ancestor;

        if (elem.hasAttributes()) {
          ExpressionList attributes = elem.getAttributes();

          for (int attrIx = 0; attrIx < attributes.size(); attrIx++) {
            Attribute attribute = (Attribute) attributes.get(attrIx);
            String prefix = NamespaceScopeVisitor.getDeclaredNamespacePrefix(attribute.getName());
            if (prefix != null) {
              return true;
            }
          }
        }
      }
      ancestor = ancestor.getParent();
    }

    return false;
  }

  /**
   * Finds the module declaring the function by name and arity. A null result makes every conflict
   * check report no conflict and skips the merge in inline.
   */
  private ModuleStaticContext getModuleStaticContext(FunctionDecl decl) {
    assert decl != null;

    return visitor.moduleStaticContext.getStaticContext()
                                      .getModuleOfFunction(decl.getName(),
                                                           decl.nrOfParameters());
  }

  /**
   * It is only possible to inline the function if the same namespace will be
   * used: the NamespaceDeclarations must be the same. This would otherwise
   * create a namespace conflict or it could result in code that produces the
   * incorrect result.
   */
  private boolean isNamespaceConflict(FunctionDecl decl) {
    assert decl != null;
    boolean isNamespaceConflict = false;
    ModuleStaticContext moduleStaticContext = getModuleStaticContext(decl);

    // No conflict is reported when the declaring module is unknown or is the current module;
    // otherwise any one of the three namespace tests is enough.
    if (moduleStaticContext != null) {
      if (visitor.moduleStaticContext != moduleStaticContext) {
        isNamespaceConflict = MediatorUtil.isDefaultElementTypeNamespaceConflict(visitor.moduleStaticContext,
                                                                                 moduleStaticContext)
                              || MediatorUtil.isDefaultFunctionNamespaceConflict(visitor.moduleStaticContext,
                                                                                 moduleStaticContext)
                              || MediatorUtil.isNamespaceConflict(visitor.moduleStaticContext,
                                                                  moduleStaticContext);
      }
    }

    return isNamespaceConflict;
  }

  /**
   * It is only possible to inline the function if the same base-uri will be
   * used: the base-uri must be the same.
   */
  private boolean isBaseUriConflict(FunctionDecl decl) {
    assert decl != null;
    boolean isBaseUriConflict = false;
    ModuleStaticContext moduleStaticContext = getModuleStaticContext(decl);

    if (moduleStaticContext != null) {
      if (visitor.moduleStaticContext != moduleStaticContext) {
        isBaseUriConflict = MediatorUtil.isBaseUriConflict(visitor.moduleStaticContext,
                                                           moduleStaticContext);
      }
    }

    return isBaseUriConflict;
  }

  /**
   * It is only possible to inline the function if the same collation will be
   * used: the collation must be the same.
   */
  private boolean isDefaultCollationConflict(FunctionDecl decl) {
    assert decl != null;
    boolean isDefaultCollationConflict = false;
    ModuleStaticContext moduleStaticContext = getModuleStaticContext(decl);

    if (moduleStaticContext != null) {
      if (visitor.moduleStaticContext != moduleStaticContext) {
        isDefaultCollationConflict = MediatorUtil.isDefaultCollationConflict(visitor.moduleStaticContext,
                                                                             moduleStaticContext);
      }
    }

    return isDefaultCollationConflict;
  }

  /**
   * It is only possible to inline the function if the same ordering-mode is
   * used: the ordering mode must be the same.
   */
  private boolean isOrderingModeConflict(FunctionDecl decl) {
    assert decl != null;
    boolean isOrderingModeConflict = false;
    ModuleStaticContext moduleStaticContext = getModuleStaticContext(decl);

    if (moduleStaticContext != null) {
      if (visitor.moduleStaticContext != moduleStaticContext) {
        isOrderingModeConflict = MediatorUtil.isOrderingModeConflict(visitor.moduleStaticContext,
                                                                     moduleStaticContext);
      }
    }

    return isOrderingModeConflict;
  }

  private boolean canInlineFunction(FunctionDecl decl) {
    // The && chain stops at the first failure, so the module lookups in the conflict checks run
    // only for user-defined, non-recursive, non-external functions.
    return decl.isUserDefined() && !decl.isRecursive()
           && !decl.isExternal()
           && !isBaseUriConflict(decl)
           && !isNamespaceConflict(decl)
           && !isDefaultCollationConflict(decl)
           && !isOrderingModeConflict(decl);
  }

  /**
   * Tests if each argument's static type can be bound to the static type of
   * the corresponding parameter.
   */
  private static boolean canBindParameters(ExpressionList parameters,
      ExpressionList arguments) {
    assert parameters != null;
    assert arguments != null;
    assert parameters.size() == arguments.size();

    int len = parameters.size();

    // Returns false at the first argument whose type cannot be bound to its parameter.
    for (int ix = 0; ix < len; ix++) {
      Param parameter = (Param) parameters.get(ix);
      XQType pt = parameter.getXQTypeOrNone();
      Expression argument = arguments.get(ix);
      XQType at = argument.getXQTypeOrNone();

      if (!canBind(pt, at)) {
        return false;
      }
    }

    return true;
  }

  /**
   * When the declaration has no result type other than item()*, the return value is always
   * considered bindable.
   */
  private static boolean canBindReturnValue(FunctionDecl decl) {
    assert decl != null;

    boolean hasResultType = hasResultType(decl);

    if (hasResultType) {
      if (!canBind(decl.getResultType().getXQType(),
                   decl.getBody().getXQTypeOrNone())) {
        return false;
      }
    }
    return true;
  }

  /**
   * A sequence or union type can only be bound if all of its members match
   * the expected type, or none of them do.
   */
  private static boolean canBind(XQType expectedXQType, XQType xqtype) {
    assert expectedXQType != null;
    assert xqtype != null;

    // Returns false only when the type is a sequence or union and both forEach passes return
    // false; the expected type is passed to both predicates. Every other type binds.
    if (xqtype.isSequence() || xqtype.isUnion()) {
      TypeMatch typeMatch = new TypeMatch();
      typeMatch.xqtype = expectedXQType;
      NoTypeMatch noTypeMatch = new NoTypeMatch();
      noTypeMatch.xqtype = expectedXQType;

      if (!xqtype.forEach(typeMatch) && !xqtype.forEach(noTypeMatch)) {
        return false;
      }
    }
    return true;
  }

  private static boolean hasResultType(FunctionDecl decl) {
    assert decl != null;
    SequenceType seq = decl.getResultType();

    // item()* is treated as having no result type, since any value matches it.
    return (seq != null)
           && (seq.getXQType() != null)
           && !seq.getXQType().equals(XQType.itemStar);
  }

  /**
   * Creates a let clause binding the argument to a fresh variable. The
   * parameter's type declaration is added when the quantifiers of argument and
   * parameter type differ in a way that requires a check.
   */
  private VarDecl createVarDecl(XQType at, XQType pt, Expression argument,
      SequenceType typeDeclaration) {
    assert at != null;
    assert pt != null;
    assert argument != null;
    assert typeDeclaration != null;

    boolean addTypeDeclaration = false;

    // A type declaration is added only when the quantifiers differ and either pt is ONE, or pt is
    // ZERO_OR_ONE or ONE_OR_MORE while at is not ONE. Example: parameter xs:integer+ with argument
    // xs:integer gives an untyped let; argument xs:integer* gives a typed let. Any other pt
    // quantifier never gets one.
    if (at.quantifier() != pt.quantifier()) {
      switch (pt.quantifier()) {
      case Quantifier.ONE:
        addTypeDeclaration = true;
        break;

      case Quantifier.ZERO_OR_ONE:
      case Quantifier.ONE_OR_MORE:
        if (at.quantifier() != Quantifier.ONE) {
          addTypeDeclaration = true;
        }
        break;
      }
    }

    if (addTypeDeclaration) {
      return new VarDecl(VarDecl.LET,
                         new QName(vng.newVarName()),
                         typeDeclaration,
                         argument);
    }

    return new VarDecl(VarDecl.LET, new QName(vng.newVarName()), argument);
  }

  private boolean replace(String argumentName, Expression substitute,
      Expression body) throws XQueryException {
    assert argumentName != null;
    assert substitute != null;
    assert body != null;
    assert body.getExpressionKind() != Expression.VAR_NAME;

    // A new visitor is created for each call, so its flags and substitute never carry over between
    // parameters.
    ExprReplaceArgumentVisitor visitor = new ExprReplaceArgumentVisitor();
    return visitor.replace(argumentName, substitute, body);
  }

  /**
   * Substitutes every reference to one parameter name with the argument. It tracks whether at
   * least one reference was replaced and whether every reference could be replaced.
   */
  private static class ExprReplaceArgumentVisitor extends SubstituteVisitor {
    private String argumentName;
    private Expression substitute;
    private boolean isReplaced;
    private boolean isAllReplaced;

    private boolean replace(String argumentName, Expression substitute,
        Expression body) throws XQueryException {
      assert argumentName != null;
      assert substitute != null;
      assert body != null;
      assert body.getExpressionKind() != Expression.VAR_NAME;

      this.argumentName = argumentName;
      this.substitute = substitute;
      isReplaced = false;
      isAllReplaced = true;
      body.accept(this);
      // True only when at least one reference was replaced and none had to be left in place.
      return (isReplaced && isAllReplaced);
    }

    public void visit(FunctionCall expression) throws XQueryException {
      // A parameter passed directly to fn:collection or fn:doc stays a variable and marks the
      // replacement as incomplete. Returning before super.visit also skips the call's children.
      if (ExprUtil.isFnCollection(expression)
          || ExprUtil.isFnDoc(expression)) {
        assert expression.nrOfArguments() == 1;
        ExpressionList arguments = expression.getArguments();
        Expression argument = arguments.get(0);

        if (argument.getExpressionKind() == Expression.VAR_NAME) {
          VarName varName = (VarName) argument;

          if (varName.getName().getLocalPart().equals(argumentName)) {
            isAllReplaced = false;
            return;
          }
        }
      }
      super.visit(expression);
    }

    public void visit(VarName expression) throws XQueryException {
      super.visit(expression);

      if (expression.getName().getLocalPart().equals(argumentName)) {
        if (ExprUtil.isCompConstructorName(expression)) {
          /*
           * A variable used as the name of a computed constructor is not
           * replaced, so the let clause for the argument has to be kept.
           */
          isAllReplaced = false;
        } else {
          // The first reference receives the substitute itself and later ones get clones, so the
          // same node is never placed in the tree twice.
          if (isReplaced) {
            setSubstituteExpression(substitute.cloneExpression());
          } else {
            setSubstituteExpression(substitute);
            isReplaced = true;
          }
        }
      }
    }
  }
}

package com.qualabex.xquery.mediator.algebra;

import com.qualabex.xquery.expr.Expression;
import com.qualabex.xquery.typing.Quantifier;
import com.qualabex.xquery.typing.TypeVisitor;
import com.qualabex.xquery.typing.XQType;
import com.qualabex.xquery.util.SetUtility;
import com.qualabex.xquery.util.VarNameGenerator;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * 重写最终源投影(RewriteFinalSourceProjections)实现删除不需要的源变量
 */
public class RewriteFinalSourceProjections extends RewriteRule {

  /* (non-Javadoc)
   * @see com.qualabex.xquery.mediator.algebra.RewriteRule#rewrite(com.qualabex.xquery.mediator.algebra.Algebra, int)
   */
  @Override
  public void rewrite(Algebra algebra, int algorithm) throws XQueryException {
    // 确定没有不恰当的对象
    assert algebra != null;
    // The traversal starts from this root, so a null root would fail in visitor.rewrite.
    assert algebra.getRoot() != null;
    // All the later helpers come from this prepare context.
    assert algebra.getAlgebraPrepareContext() != null;
    // The name generator is handed to the visitor, which needs it to name the dummy variable it
    // may create.
    assert algebra.getAlgebraPrepareContext().getAlgebraVarNameGenerator() != null;
    // The static context is required to be present, although this rule only reads the name
    // generator and type visitor from the context.
    assert algebra.getAlgebraPrepareContext().getStaticContext() != null;
    // The type visitor is passed through to the visitor's rewrite, which asserts it is non-null.
    assert algebra.getAlgebraPrepareContext().getTypeVisitor() != null;
    // 确定算法开关是正确的, 也就是没有用到
    assert algorithm == 0;
    // 得到上下文
    AlgebraPrepareContext algebraPrepareContext = algebra.getAlgebraPrepareContext();
    // 得到代数的根操作符
    XOperator root = algebra.getRoot();
    // 初始化改变的标志为假
    isChanged = false; 
    // 初始化计算量词需要标志为假
    isCalculateQuantifiersNeeded = false;
    // 只有至少访问了一个源或者函数, 否则没有必要
    if ((algebra.getNrOfSources() > 0) || (algebra.getNrOfFunctionCalls() > 0)) {
      // 使用的访问器
      RewriteFinalSourceProjectionsVisitor visitor = new RewriteFinalSourceProjectionsVisitor();
      // 重写获得新的根操作符
      root = visitor.rewrite(algebra, algebraPrepareContext.getTypeVisitor(),algebraPrepareContext.getAlgebraVarNameGenerator());
      // 设置根操作符
      algebra.setRoot(root);
      // 设置算法标志
      isChanged = visitor.isChanged;
      // Quantifiers and statistics are recomputed only when the visitor substituted at least one
      // projection. When the branch above is skipped, isChanged and isCalculateQuantifiersNeeded
      // keep the false set at the top of the method.
      isCalculateQuantifiersNeeded = visitor.isChanged;
      // The statistics flag is assigned only inside this branch. When there are no sources and no
      // function calls, it is left as it was.
      isUpdateStatisticsNeeded = visitor.isChanged;
    } // end if
  } // end method rewrite

  /**
   * 
   * 得到所有虚拟XLet操作符
   * 
   * @param operator
   * @return Set
   * @throws XQueryException
   */
  private static Set getAllDummyXLet(XProject operator) throws XQueryException {
    // 确定没有不恰当的对象
    assert operator != null;
    // The same source-info check is repeated inside the visitor's getAllDummyXLet. The only
    // caller, visit(XProject), has already asserted it.
    assert operator.getSourceInfo() != null;
    // 创建访问器
    AlgebraGetAllDummyXLetVisitor visitor = new AlgebraGetAllDummyXLetVisitor();
    // 得到所有虚拟XLet操作符
    return visitor.getAllDummyXLet(operator);
  } // end method getAllDummyXLet

  //
  // RewriteFinalSourceProjectionsVisitor
  // 重写最终变量投影访问器
  //
  private static class RewriteFinalSourceProjectionsVisitor extends AlgebraPostOrderSubstituteRemoveVisitor{
    // 使用的变量名
    private Set usedVariables;
    // 是否改变的标志
    private boolean isChanged;
    // 操作符需要不改变
    private Set allXProjectNotToChange;

    /**
     * 
     * 默认的构造函数
     */
    public RewriteFinalSourceProjectionsVisitor() {
      // 使用的变量名
      usedVariables = new HashSet();
      // 操作符需要不改变
      allXProjectNotToChange = new HashSet();
    } // end constuctor

    /**
     * 
     * 重写
     * 
     * @param algebra
     * @param typeVisitor 类型访问器
     * @param varNameGenerator 变量名产生器
     * @return XOperator
     * @throws XQueryException
     */
    public XOperator rewrite(Algebra algebra, TypeVisitor typeVisitor, VarNameGenerator varNameGenerator) throws XQueryException {
      // 确定参阅没有问题
      assert algebra != null;
      // The root is both the starting point of the traversal and the value returned.
      assert algebra.getRoot() != null;
      assert typeVisitor != null;
      // The generator and the algebra are stored in inherited fields, not in locals. The dummy
      // XLet and the new XJoin and XProject built in visit(XProject) draw their names and their
      // registration from them.
      assert varNameGenerator != null;
      // 初始化变量的生成器
      this.varNameGenerator = varNameGenerator;
      // 默认没有改变
      isChanged = false;
      // 保存当前的algebra
      this.algebra =algebra;
      // 根操作符
      XOperator root = algebra.getRoot();
      // 访问开始访问根操作符
      root.accept(this);
      // 返回根操作符
      return root;
    } // end of method rewrite

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XDJoin)
     */
    @Override
    public void visit(XDJoin operator) throws XQueryException {
      // 表达式
      if (operator.getExpression() != null) {
        // 所有表达式使用的变量
        usedVariables.addAll(operator.getExpressionVariables());
      } // end if
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XEvaluate)
     */
    @Override
    public void visit(XEvaluate operator) throws XQueryException {
      // 所有外部变量
      usedVariables.addAll(operator.getAllExternalVariables());
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XEvery)
     */
    @Override
    public void visit(XEvery operator) throws XQueryException {
      // 所有使用的变量
      usedVariables.addAll(operator.getExpressionVariables());
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XFunction)
     */
    @Override
    public void visit(XFunction operator) throws XQueryException {
      // 所有外部变量
      usedVariables.addAll(operator.getAllExternalVariables());
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XIf)
     */
    @Override
    public void visit(XIf operator) throws XQueryException {
      // 确定直接的XProject不能改变
      if (operator.getThenChild().getOperatorKind() == XOperator.XPROJECT) {
        // 加入操作符
        boolean isAdded = allXProjectNotToChange.add(operator.getThenChild());
        // The mark has to be in place before super.visit descends, because visit(XProject) only
        // leaves a projection alone if it is already in allXProjectNotToChange. A projection that
        // is the direct then branch must keep its variables as they are. The add must return true:
        // a second add of the same object would mean one operator hangs under two parents.
        assert isAdded;
      } // end if
      // 确定直接的XProject不能改变
      if (operator.getElseChild().getOperatorKind() == XOperator.XPROJECT) {
        // 加入操作符
        boolean isAdded = allXProjectNotToChange.add(operator.getElseChild());
        // The same guard applies to the else branch. The then and else children must be distinct
        // objects, or this second add returns false.
        assert isAdded;
      } // end if
      // 所有使用的变量
      usedVariables.addAll(operator.getExpressionVariables());
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XJoin)
     */
    @Override
    public void visit(XJoin operator) throws XQueryException {
      // 表达式
      if (operator.getExpression() != null) {
        // 所有使用的变量
        usedVariables.addAll(operator.getExpressionVariables());
      } // end if
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XLet)
     */
    @Override
    public void visit(XLet operator) throws XQueryException {
      // 使用的源变量
      usedVariables.add(operator.getSourceVariable());
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XOuterJoin)
     */
    @Override
    public void visit(XOuterJoin operator) throws XQueryException {
      // 不应访问到此操作符
      assert false;
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XProject)
     */
    @Override
    public void visit(XProject operator) throws XQueryException {
      // 确定操作符有正确的来源信息
      assert operator.getSourceInfo() != null;
      // 确定操作符不需要改变
      if (!allXProjectNotToChange.contains(operator)) {
        // 确定是不是可以投影
        if (isProjectionPossible(operator)) {
          // 来源信息
          SourceInfo sourceInfo = operator.getSourceInfo();
          // 得到所有变量
          Set variables = operator.getVariables();
          // 得到相同变量的数量
          int size = SetUtility.getNrOfCommonElements(variables, usedVariables);
          // 如果一个都没有出现且不在流中
          if ((size == 0) && !sourceInfo.getSourceId().isStream()) {
            // 得到所有的虚拟XLet
            Set allDummyXLet = getAllDummyXLet(operator);
            // 投影变量中没有虚拟变量
            if (SetUtility.intersectIsEmpty(variables, allDummyXLet)) {
              // 创建虚拟变量
              XLet xlet = AlgebraUtil.createDummyXLetXEvaluateVarQfyCal(varNameGenerator, algebra);
              // 设置源信息
              xlet.setSourceInfo(sourceInfo);
              // 设置源信息
              xlet.getChild().setSourceInfo(sourceInfo);
              // 子操作符
              XOperator child = operator.getChild();
              // 如果是XReturn
              if (child.getOperatorKind() == XOperator.XRETURN) {
                // 得到XReturn的孩子
                child = ((XReturn)child).getChild();
              } // end if
              // 创建新的X联接
              XJoin xjoin = AlgebraUtil.createXJoinVarQfyCal(child, xlet, algebra);
              // 设置源信息
              xjoin.setSourceInfo(sourceInfo);
              // 新的投影变量集合
              Set newVariables = AlgebraUtil.getVarSet(1);
              // 添加虚拟变量
              newVariables.add(xlet.getTargetVariable());
              // 创建新的投影
              XProject xproject = AlgebraUtil.createXProjectVarQfyCal(newVariables, xjoin, algebra);
              // 设置源信息
              xproject.setSourceInfo(sourceInfo);
              // 设置新的操作符
              substitute = xproject;
              // 改变设为真
              isChanged = true;
              // 需要重新计算所有变量
              recalculateVariablesFlags.setRecalculateAllVariables();
            } // end if
            // 如果不止一个
            else if (variables.size() > 1) {
              // 投影中虚拟变量名
              Set newVariables = AlgebraUtil.getVarSet(1);
              // 得到虚拟变量名
              newVariables.add((String)allDummyXLet.iterator().next());
              // 创建新的投影
              XProject xproject = AlgebraUtil.createXProjectVarQfyCal(newVariables, operator.getChild(), algebra);
              // 设置新信息   
              xproject.setSourceInfo(sourceInfo);
              // 设置替代对象
              substitute = xproject;
              // 改变设为真
              isChanged = true;
              // 需要重新计算所有变量
              recalculateVariablesFlags.setRecalculateAllVariables();
            } // end else if
          } // end if
          // 如果一个都没有出现
          else if ((size == 0) && sourceInfo.getSourceId().isStream()) {
            // 目标变量LastXLetXRename
            AlgebraGetTargetVariableLastXLetXRenameVisitor visitor = new AlgebraGetTargetVariableLastXLetXRenameVisitor();
            // 目标变量
            String targetVariable = visitor.getTargetVariableLastXLetXRename(operator);
            // 得到包含一个元素的集合
            Set newVariables = AlgebraUtil.getVarSet(1);
            // 添加有用的变量
            newVariables.add(targetVariable);
            // 创建新的投影
            XProject xproject = AlgebraUtil.createXProjectVarQfyCal(newVariables, operator.getChild(), algebra);
            // 设置新信息   
            xproject.setSourceInfo(sourceInfo);
            // 设置替代对象
            substitute = xproject;
            // 改变设为真
            isChanged = true;
            // 需要重新计算所有变量
            recalculateVariablesFlags.setRecalculateAllVariables();
          } // end if
          // 如果只是一部分被使用
          else if ((size != variables.size()) && (size > 0)) {
            // 产生一个新的变量集合
            Set newVariables = AlgebraUtil.getVarSet(size);
            // 所有变量
            Iterator it = variables.iterator();
            // 遍历所有变量
            while (it.hasNext()) {
              // 得到使用的变量名
              String variable = (String)it.next();
              // 确定包含它
              if (usedVariables.contains(variable)) {
                // 为结果集合添加变量
                newVariables.add(variable);
              } // end if
            } // end while
            // 创建新的投影结果
            XProject xproject = AlgebraUtil.createXProjectVarQfyCal(newVariables, operator.getChild(), algebra);
            // 设置新信息   
            xproject.setSourceInfo(sourceInfo);
            // 设置替代
            substitute = xproject;
            // 改变设为真
            isChanged = true;
            // 需要重新计算所有变量
            recalculateVariablesFlags.setRecalculateAllVariables();
          } // end else if
        } // end if
      } // end if
      // 所有外部变量
      usedVariables.addAll(operator.getAllExternalVariables());
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XRename)
     */
    @Override
    public void visit(XRename operator) throws XQueryException {
      // 源变量
      usedVariables.add(operator.getSourceVariable());
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XReturn)
     */
    @Override
    public void visit(XReturn operator) throws XQueryException {
      // 结果变量
      usedVariables.add(operator.getTargetVariable());
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XSelect)
     */
    @Override
    public void visit(XSelect operator) throws XQueryException {
      // 所有使用变量
      usedVariables.addAll(operator.getExpressionVariables());
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XSequence)
     */
    @Override
    public void visit(XSequence operator) throws XQueryException {
      // 孩子的数量
      int size = operator.size();
      // 遍历
      for (int i = 0; i < size; i++) {
        // 得到操作符
        XOperator child = operator.getChild(i);
        // 确定是XProject
        if (child.getOperatorKind() == XOperator.XPROJECT) {
          // 添加
          boolean isAdded = allXProjectNotToChange.add(child);
          // Every direct child of the sequence with kind 19 is kept unchanged, whatever its
          // variables. Each child object may be registered only once, so a false return here means
          // the same operator appears twice in the sequence or under another guarded parent.
          assert isAdded;
        } // end if
      } // end for
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XSome)
     */
    @Override
    public void visit(XSome operator) throws XQueryException {
      // 所有使用的变量
      usedVariables.addAll(operator.getExpressionVariables());
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XSort)
     */
    @Override
    public void visit(XSort operator) throws XQueryException {
      // 所有使用的变量
      usedVariables.addAll(operator.getExpressionVariables());
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XSource)
     */
    @Override
    public void visit(XSource operator) throws XQueryException {
      // 表达式类型
      assert operator.getExpression().getExpressionKind() != Expression.FLWOR_EXPR;
      // 所有外部变量
      usedVariables.addAll(operator.getAllExternalVariables());
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XTag)
     */
    @Override
    public void visit(XTag operator) throws XQueryException {
      // 所有外部变量
      usedVariables.addAll(operator.getAllExternalVariables());
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XTransform)
     */
    @Override
    public void visit(XTransform operator) throws XQueryException {
      // 确定直接的XProject不能改变
      XOperator variablesChild = operator.getVariablesChild();
      // 如果是XProject
      if (variablesChild.getOperatorKind() == XOperator.XPROJECT) {
        // 加入操作符
        boolean isAdded = allXProjectNotToChange.add(variablesChild);
        // The variables child of a transform is guarded from pruning. The add must succeed, so
        // this object must not also be the modify or return child.
        assert isAdded;
      } // end if
      // 确定直接的XProject不能改变
      XOperator modifyChild = operator.getModifyChild();
      // 如果是XProject
      if (modifyChild.getOperatorKind() == XOperator.XPROJECT) {
        // 加入操作符
        boolean isAdded = allXProjectNotToChange.add(modifyChild);
        // The modify child is guarded the same way and must differ from the other two transform
        // children.
        assert isAdded;
      } // end if
      // 确定直接的XProject不能改变
      XOperator returnChild= operator.getReturnChild();
      // 如果是XProject
      if (returnChild.getOperatorKind() == XOperator.XPROJECT) {
        // 加入操作符
        boolean isAdded = allXProjectNotToChange.add(returnChild);
        // The return child is guarded the same way. All three children are registered before
        // super.visit, so none of them is pruned during the descent.
        assert isAdded;
      } // end if
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XUngroup)
     */
    @Override
    public void visit(XUngroup operator) throws XQueryException {
      // 所有外部变量
      usedVariables.addAll(operator.getAllExternalVariables());
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XUpdate)
     */
    @Override
    public void visit(XUpdate operator) throws XQueryException {
      // 所有外部变量
      usedVariables.addAll(operator.getAllExternalVariables());
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XWindow)
     */
    @Override
    public void visit(XWindow operator) throws XQueryException {
      // 源变量
      usedVariables.add(operator.getSourceVariable());
      // 确定直接的XProject不能改变
      XOperator startConditionChild = operator.getStartConditionChild();
      // 如果是XProject
      if (startConditionChild.getOperatorKind() == XOperator.XPROJECT) {
        // 加入操作符
        boolean isAdded = allXProjectNotToChange.add(startConditionChild);
        // Only the start condition child is guarded here; the window's source variable was already
        // added to usedVariables above, before any descent.
        assert isAdded;
      } // end if
      // 有结束条件孩子
      if (operator.hasEndConditionChild()) {
        // 得到结束条件孩子
        XOperator endConditionChild = operator.getEndConditionChild();
        // 如果是XProject
        if (endConditionChild.getOperatorKind() == XOperator.XPROJECT) {
          // 加入操作符
          boolean isAdded = allXProjectNotToChange.add(endConditionChild);
          // The end condition child is optional. It is read and guarded only when
          // hasEndConditionChild says it exists, so a window without one never reaches
          // getEndConditionChild.
          assert isAdded;
        } // end if
      } // end if
      // 调用基类方法
      super.visit(operator);
    } // end method visit

    /**
     * 
     * 确定是否可以投影: 如果只声明了一个变量, 且其类型是整数或空序列并且出现次数为0, 则不能投影
     * 
     * @param operator
     * @return boolean
     * @throws XQueryException
     */
    private boolean isProjectionPossible(XProject operator) throws XQueryException {
      // 确定没有问题
      assert operator != null;
      // 期望的结果
      boolean isProjectionPossible = true;
      // 如果只有一个变量
      if (operator.getAllDeclaredVariables().size() == 1) {
        // 得到唯一的一个变量
        String variable = (String)operator.getAllDeclaredVariables().iterator().next();
        // 得到变量的类型
        XQType xqtype = operator.getXQTypeVariable(variable);
        // 整数类型
        if (xqtype.isXsInteger() && (xqtype.getOccurrence() == Quantifier.ONE)) {
          // 不能投影
          isProjectionPossible = false;
        } // end if
        // 如果是空序列和发生
        if (xqtype.isEmpty() && (xqtype.getOccurrence() == Quantifier.ONE)) {
          // 不能投影
          isProjectionPossible = false;
        } // end if
      } // end if
      // 返回期望结果
      return isProjectionPossible;
    } // end method isProjectionPossible
  }
  // 所有虚拟XLet访问器
  private static class AlgebraGetAllDummyXLetVisitor extends AlgebraPostOrderVisitor {
    
    // 所有虚拟XLet
    private Set allDummyXLet;

    /**
     * 
     * 得到所有虚拟XLet操作符
     * 
     * @param operator
     * @return Set
     * @throws XQueryException
     */
    private Set getAllDummyXLet(XProject operator) throws XQueryException {
      // 确定参数没有问题
      assert operator != null;
      // allDummyXLet is replaced on every call, so names found under an earlier projection never
      // carry over. It collects the target variables of every XLet in this subtree whose child is
      // an XEvaluate with a dummy expression.
      assert operator.getSourceInfo() != null;
      // 初始化
      allDummyXLet = new HashSet();
      // 从操作符开始访问
      operator.accept(this);
      // 返回所有虚拟变量
      return allDummyXLet;
    } // end method getAllDummyXLet

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XLet)
     */
    @Override
    public void visit(XLet operator) throws XQueryException {
      // 子操作符
      XOperator child = operator.getChild();
      // 如果是虚拟变量
      if (AlgebraUtil.isXEvaluateWithDummyExpression(child)) {
        // 添加
        allDummyXLet.add(operator.getTargetVariable());
      } // end if
      // 调用基类方法
      super.visit(operator);
    } // end method visit
  }
  // 得到XLet或XRename目标变量的访问器
  private static class AlgebraGetTargetVariableLastXLetXRenameVisitor extends AlgebraPostOrderVisitor {
   
    // 目标变量名
    private String targetVariable;

    /**
     * 
     * 必须是流, 并得到最后一个XLet或者XRename的目标变量作为结果
     * 
     * @param operator
     * @return String
     * @throws XQueryException
     */
    private String getTargetVariableLastXLetXRename(XProject operator) throws XQueryException {
      // 确定没有问题
      assert operator != null;
      // The subtree of a stream projection must hold an XLet or XRename, or the assert after
      // accept fails. Only the first one the traversal reaches is kept, because later visits see a
      // non-null targetVariable and leave it alone.
      assert operator.getSourceInfo() != null;
      // 确定在流中
      assert operator.getSourceInfo().getSourceId().isStream();
      // 初始化
      targetVariable = null;
      // 从操作符开始访问
      operator.accept(this);
      // 目标变量
      assert targetVariable != null;
      // 返回目标变量名
      return targetVariable;
    } // end method getTargetVariableLastXLetXRename

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XLet)
     */
    @Override
    public void visit(XLet operator) throws XQueryException {
      // 目标变量空
      if (targetVariable == null) {
        // 添加目标变量
        targetVariable = operator.getTargetVariable();
      } // end if
    } // end method visit

    /* (non-Javadoc)
     * @see com.qualabex.xquery.mediator.algebra.AlgebraPostOrderVisitor#visit(com.qualabex.xquery.mediator.algebra.XRename)
     */
    @Override
    public void visit(XRename operator) throws XQueryException {
      // 目标变量空
      if (targetVariable == null) {
        // 添加目标变量
        targetVariable = operator.getTargetVariable();
      } // end if
    } // end method visit
  }
}

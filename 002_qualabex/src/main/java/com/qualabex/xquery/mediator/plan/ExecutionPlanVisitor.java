/*
 * Declares one visit method per physical operator class, so code can walk an execution plan and
 * act on each operator type without type checks. ExecutionPlanSerializer in this document
 * implements it to turn a plan into a logged tree.
 */
package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.util.XQueryException;

/**
 * The overload is chosen by the argument's static type, so a call whose argument is typed as
 * PhysicalOperatorImpl reaches the generic method even when the object belongs to a subclass.
 * Adding an operator class means adding a method here, and every implementing class must then
 * implement it to compile.
 */
public interface ExecutionPlanVisitor {

    /**
     * Generic entry for the base operator type, reached when no more specific overload matches the
     * argument's declared type.
     */
    public void visit(PhysicalOperatorImpl o) throws XQueryException;

    public void visit(ApplyUpdatesPhysOpImpl o) throws XQueryException;

    public void visit(BatchJoinPhysOpImpl o) throws XQueryException;

    public void visit(BatchSourcePhysOpImpl o) throws XQueryException;

    public void visit(CachePhysOpImpl o) throws XQueryException;

    public void visit(EvaluateExpressionPhysOpImpl o) throws XQueryException;

    public void visit(EveryQuantifiedExpressionPhysOpImpl o) throws XQueryException;

    public void visit(FunctionPhysOpImpl o) throws XQueryException;

    public void visit(IfPhysOpImpl o) throws XQueryException;

    public void visit(JoinLetEvaluateExpressionPhysOpImpl o) throws XQueryException;

    public void visit(JoinSaxonSourcePhysOpImpl o) throws XQueryException;

    public void visit(JoinLetTagPhysOpImpl o) throws XQueryException;

    public void visit(JoinPhysOpImpl o) throws XQueryException;

    public void visit(LeftOuterJoinPhysOpImpl o) throws XQueryException;

    public void visit(LetEvaluateExpressionPhysOpImpl o) throws XQueryException;

    public void visit(LetPhysOpImpl o) throws XQueryException;

    public void visit(LetReturnPhysOpImpl o) throws XQueryException;

    public void visit(PositionPhysOpImpl o) throws XQueryException;

    public void visit(ProductPhysOpImpl o) throws XQueryException;

    public void visit(ProjectPhysOpImpl o) throws XQueryException;

    public void visit(BuiltInFunctionPhysOpImpl o) throws XQueryException;

    public void visit(PutExecPhysOpImpl o) throws XQueryException;

    public void visit(RenamePhysOpImpl o) throws XQueryException;

    public void visit(ReturnPhysOpImpl o) throws XQueryException;

    public void visit(SaxonSourcePhysOpImpl o) throws XQueryException;

    public void visit(SelectPhysOpImpl o) throws XQueryException;

    public void visit(SequencePhysOpImpl o) throws XQueryException;

    public void visit(SomeQuantifiedExpressionPhysOpImpl o) throws XQueryException;

    public void visit(SortPhysOpImpl o) throws XQueryException;

    public void visit(SourcePhysOpImpl o) throws XQueryException;

    public void visit(StreamingSourcePhysOpImpl o) throws XQueryException;

    public void visit(TagPhysOpImpl o) throws XQueryException;

    public void visit(TransformPhysOpImpl o) throws XQueryException;

    public void visit(UngroupPhysOpImpl o) throws XQueryException;

    public void visit(UpdatePhysOpImpl o) throws XQueryException;

    public void visit(WindowPhysOpImpl o) throws XQueryException;

}

package com.qualabex.xquery.mediator.plan;

import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.mediator.MediatorMessage;
import com.qualabex.xquery.mediator.xtuple.Sequence;
import com.qualabex.xquery.mediator.xtuple.XTuple;
import com.qualabex.xquery.saxon.value.EmptySequence;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.util.XQueryException;

import java.util.HashSet;

/**
 * PhysicalOperator that handles a 'transform' expression in the algebraic plan-tree.
 *
 * This PhysicalOperator performs the following steps
 * <OL>
 * <LI>Enter copy mode in the ExecutionContext.
 * <LI>Fetch the next XTuple from the copy operator, check that each copy source is a singleton
 *     and bind the copied variables.
 * <LI>Execute the modify operator and call next. This performs the updates.
 * <LI>Leave copy mode.
 * <LI>Execute the return operator.
 * <LI>Call next and return the result until the operator returns EOS.
 * </OL>
 */
public class TransformPhysOpImpl
  extends PhysicalOperatorImpl
{

   /**
     * Constructs a new PhysOp.
     * @param quantifier the quantifier of this PhysicalOperator
     * @param location location of expression in xquery
     * @param copy top physicalOperator for the copy section
     * @param modify top physicalOperator for the modify section
     * @param retrun top physicalOperator for the return section
     * @param copySourceIndices variable indices for the names in the copy
     *                          section
     * @param copyTargetIndices The index in the xtuple for the variables
     *                          declarted in this operator's copy section
     * @param copyDeclVarIndices The index for the variables declarted in this 
     *                           operator's copy section
     * @param definedVarName the name of the variable defined by this transform operator. Used for navigation
     */
    public TransformPhysOpImpl(int quantifier, ExpressionLocation location,
                               PhysicalOperator copy, PhysicalOperator modify, PhysicalOperator retrun,
                               int[] copySourceIndices, int[] copyTargetIndices, int[] copyDeclVarIndices, 
                               String definedVarName)
    {
      // A transform always yields a single column.
      super(quantifier, 1);

      assert(location != null);
      assert(copy != null);
      assert(modify != null);
      assert(retrun != null);
      assert(copySourceIndices != null);
      assert(copyTargetIndices != null);
      assert(copyDeclVarIndices != null);
      this.location_         = location;
      this.copy_             = copy;
      // The modify tree is wrapped so that its updates are applied. allowedVariables_ is already
      // non-null here because field initializers run before the constructor body, and the wrapper
      // gets the same set object.
      this.modify_           = new ApplyUpdatesPhysOpImpl(modify, allowedVariables_);
      this.return_           = retrun;
      this.copySourceIndices_= copySourceIndices;
      this.copyTargetIndices_= copyTargetIndices;
      this.copyDeclVarIndices_ = copyDeclVarIndices;
      this.definedVarName_   = definedVarName;
    }

   /**
    * Get the operator that needs to be executed first.
    *
    * @return The first operator tree to execute.
    */
    public PhysicalOperator getCopyOperator()
    {
      return copy_;
    }

    public PhysicalOperator getModifyOperator()
    {
      return modify_;
    }

    public PhysicalOperator getReturnOperator()
    {
      return return_;
    }


    /**
     * Get the copied variable indices.
     * @return the indices of the variables that are declared and
     *         copied by this operatr
     */
    public int[] getCopyIndices()
    {
      return copyTargetIndices_;
    }

   /**
    * Get variable name defined by this Operator.
    *
    * @return the name of the defined variable
    */    
    public String getTargetVarName() {
        return definedVarName_;
    }

    /**
     * {@inheritDoc}
     */
    public void accept(ExecutionPlanVisitor visitor)
        throws XQueryException
    {
        visitor.visit(this);
    }

   /**
    * {@inheritDoc}
    */
    public PhysicalOperatorContext execute(ExecutionPlanContext planContext,
                                           PhysicalOperatorContext operatorContext)
        throws XQueryException
    {
        // A null context means this is the first execution. On reuse, the child contexts stored in
        // it are passed back to each child's execute.
        TransformContext transformContext = 
          (operatorContext == null) ? new TransformContext() : (TransformContext)operatorContext;
        // see comments in the class description.

        //pre loop copy
        planContext.getExecutionContext().startCopy();
        // startCopy is paired with endCopy in the finally block, so copy mode is left even when
        // the copy or modify phase throws.
        try {
            // ---- COPY PHASE (1) ----
            // Execute the copy part 
            transformContext.copyContext = copy_.execute(planContext, transformContext.copyContext);
            // Only the first tuple of the copy operator is used, so each copied variable is bound
            // once.
            XTuple nextCopy = copy_.next(planContext, transformContext.copyContext);
            // check that there is a singleton on the copy
            for (int i = 0; i < copySourceIndices_.length; ++i) {
                // Each copy source must hold exactly one item. An empty or multi-item source
                // raises XUTY0013 at the transform's location.
                Sequence sourceSequence = planContext.getCurrentVariable(copySourceIndices_[i]);
                Value sourceValue       = sourceSequence.getValue();
                if (sourceValue.getLength() != 1) {
                    throw MediatorMessage.createException("XUTY0013", location_.lineNumber, location_.columnNumber, location_.locationUri);
                }
            }
            // Bind the copied variables
            if (nextCopy != null) {
                // The copied values go into the columns given by copyDeclVarIndices_, which the
                // modify and return phases then read.
                planContext.addXTupleBindings(nextCopy, copyDeclVarIndices_);
            }

            // ---- MODIFY PHASE  (1)----
            // Execute the modify part
            transformContext.modifyContext = modify_.execute(planContext, transformContext.modifyContext);
            // A single next call performs the updates. The modify phase yields no data: at most
            // one tuple whose first column is the empty sequence.
            XTuple nextModify = modify_.next(planContext, transformContext.modifyContext);
            assert       nextModify == null || nextModify.getSequenceAtIndex(0).getValue() instanceof EmptySequence;
        }
        finally 
        {
          // Copy mode ends before the return phase starts, so the return operator runs outside
          // copy mode.
          planContext.getExecutionContext().endCopy();
       }

               
        // ---- RETURN PHASE -----  (Is streamable) 
        transformContext.returnContext       = return_.execute(planContext, transformContext.returnContext);
        // All updating work is finished in execute, so next only iterates the return operator.
        return transformContext;
    }
   /**
    * {@inheritDoc}
    */
    public XTuple next(ExecutionPlanContext planContext,
                         PhysicalOperatorContext operatorContext)
        throws XQueryException
    {
      TransformContext transformContext = (TransformContext)operatorContext;
      // The return operator's tuples are passed through unchanged, and null marks end of stream.
      XTuple nextReturn = return_.next(planContext, transformContext.returnContext);
      return nextReturn; // EOS or next
    }
    

   /**
    * Context for this PhysicalOperator
    */
    static class TransformContext
      implements PhysicalOperatorContext {
     public PhysicalOperatorContext copyContext;
     public PhysicalOperatorContext modifyContext;
     public PhysicalOperatorContext returnContext;
   }


    private ExpressionLocation location_;
    private PhysicalOperator copy_;
    private PhysicalOperator modify_;
    private PhysicalOperator return_;
    private int[]            copySourceIndices_;
    private int[]            copyTargetIndices_;
    private int[]            copyDeclVarIndices_;

    private HashSet          allowedVariables_ = new HashSet();

    private String          definedVarName_;
}

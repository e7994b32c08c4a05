package com.qualabex.xquery.mediator.xtuple;

import com.qualabex.xquery.mediator.plan.BatchJoinPhysOpImpl;
import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.om.DocumentInfo;
import com.qualabex.xquery.saxon.om.SequenceIterator;
import com.qualabex.xquery.saxon.query.QueryResult;
import com.qualabex.xquery.saxon.value.Value;
import com.qualabex.xquery.stream.XQueryStreamReader;
import com.qualabex.xquery.util.ExceptionUtility;
import com.qualabex.xquery.util.XQueryException;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

/**
 * The sequence for a variable in 'batch join'. It delegates to the sequence
 * the operator holds for the var at the current position in the batch.
 */
public class BatchJoinSequence extends Sequence {
    
    private BatchJoinPhysOpImpl.BatchJoinContext context;
    private int varIndex;
    private BatchJoinPhysOpImpl operator;
    private long batchNr;
    private int nrXTuplesInBatch;//=size of list of BatchJoinTuple in xtuple

    /**
     * Instantiates a new batch join sequence.
     * @param op the batch join operator holding the sequences
     * @param context the batch join context
     * @param varIndex index of the sequence for a single var in 'batch join'
     * @param size number of xtuples in the batch
     */
    public BatchJoinSequence(BatchJoinPhysOpImpl op, BatchJoinPhysOpImpl.BatchJoinContext context, int varIndex, int size) {
        super(null, false);
        operator = op;
        this.context = context;
        this.varIndex = varIndex;
        nrXTuplesInBatch = size;
        // The batch number is captured when the sequence is created. Later changes to the context
        // do not affect getBatchNr.
        batchNr = context.getBatchNr();
    }

    /**
     * Gets the batch join number this sequence belongs to
     * @return the batch number
     */
    public long getBatchNr() {
        return batchNr;
    }
    
    /**
     * Gets the value for an item in this sequence. 
     * @param position the item position
     * @return Value the value to get
     * @throws XQueryException 
     */

    public Value getValue(int position) throws XQueryException {        
        // Positions are zero-based within the batch. For a batch of 3 xtuples, the valid positions
        // are 0 to 2.
        assert position < nrXTuplesInBatch;
        return operator.getSequence(context, varIndex, position).getValue();
    }

    /**
     * Gets the 'batch join' pozition of this sequence. 
     * This position is used for the selection in the 'batch join' frames
     */
    public int getBjPosition() {
        return context.getPosition();
    }
    
    /**
     * There is nothing to build. Every accessor forwards to the operator's sequence for this var,
     * so this object never holds a value of its own.
     */
    protected void _materialize() throws XQueryException { 
    }

    protected void checkReleased() throws XQueryException {
        // The context's current position is read on every call. Results therefore follow the
        // context as it moves through the batch, not the position at construction.
        operator.getSequence(context, varIndex, context.getPosition()).checkReleased();
    }

    public SequenceUngrouper getSequenceUngrouper() throws XQueryException {
        return operator.getSequence(context, varIndex, context.getPosition()).getSequenceUngrouper();
    }

    public XQueryStreamReader getStreamReader() throws XQueryException {
        return operator.getSequence(context, varIndex, context.getPosition()).getStreamReader();
    }

    public Value getValue() throws XQueryException {
        return operator.getSequence(context, varIndex, context.getPosition()).getValue();
    }

    public boolean isMaterialized() throws XQueryException {
        // Always true, because the value is always taken from the operator's sequence and never
        // produced here.
        return true;//see _materialize()
    }
    public String toString() {
        StringWriter sw = new StringWriter();
        try{
            // All positions of the batch are serialized one after another into the same writer. If
            // any position fails, the stack trace is appended in place of the rest of the output.
            for(int pos = 0;pos<nrXTuplesInBatch;pos++){
                value = (operator.getSequence(context, varIndex, pos).getValue());
                SequenceIterator siter = value.iterate();
                Configuration config = new Configuration();
                DocumentInfo resultDoc = QueryResult.wrap(siter, config);
                QueryResult.serialize(resultDoc, new StreamResult(sw), new Properties());
            }
        }catch (XQueryException e){
            sw.write(ExceptionUtility.getStackTrace(e));
        }
        return sw.toString();
    }
    public int getNrXTuplesInBatch (){
        return nrXTuplesInBatch;
    }

    public boolean stripSequenceForExtVarOptimization() throws XQueryException {
        return context.stripSequenceForExtVarOptimization(varIndex);
    }
}

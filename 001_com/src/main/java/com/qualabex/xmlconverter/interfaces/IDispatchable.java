package com.qualabex.xmlconverter.interfaces;

/**
 * A job that can be run step by step or to its end.
 */
public interface IDispatchable {

    /**
     * Executes the current step and advances to the next one.
     * @return whether the job should continue
     * @throws Exception if something goes wrong.
     */
    public boolean next() throws Exception;

    /**
     * Runs the job until the end has been reached, or an problem occurs.
     * @throws Exception if anything goes wrong.
     */
    public void runToEnd() throws Exception;

}

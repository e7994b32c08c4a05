/*
 * Holds one conversion's state, which starts as RUNNING and moves to FINISHED or FAILED. Each
 * accessor locks the instance, and Job locks the same object around its check-then-change steps.
 */
package com.qualabex.xmlconverter.impl;

import com.qualabex.xmlconverter.ConversionStatus;

public class JobStatus extends ConversionStatus {
    private Throwable m_exception;
    private int m_status = RUNNING;
    public Throwable getException() {
        synchronized (this) {
            return m_exception;
        }
    }
    public int getStatus() {
        synchronized (this) {
            return m_status;
        }
    }
    /**
     * Only the first exception is kept, but every call sets FAILED, even after FINISHED.
     */
    public void setException(Throwable t) {
        synchronized (this) {
            if (m_exception == null) {
                m_exception = t;
            }
            m_status = FAILED;
        }
    }
    public void setFinished() {
        synchronized (this) {
            // A failed job never turns into FINISHED.
            if (m_status == RUNNING) {
                m_status = FINISHED;
            }
        }
    }
}

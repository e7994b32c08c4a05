package com.qualabex.xquery;

/**
 *  A class/interface that can be implemented by the embedded
 *  driver to control logging at the data source connection level.
 *
 */
public interface ExtLogControl {
    /**
     *  Turns logging on/off.
     */
    void setEnableLogging(boolean enabled) throws XQException;

    /**
     *  Reports current setting.
     */
    boolean getEnableLogging() throws XQException;
}

package com.qualabex.xquery;

/**
 *  A class that can/must be implemented by the embedded driver
 *  to unlock mutexes that protect xquery statement close
 *  operations.
 *
 */
public interface ExtEmbeddedConnection
{
    /**
     *  Unlocks a previously locked connection.
     *
     *  @param methodName the name of the unlocking method, used for unlock errors.
     *
     */
    void unlock(String methodName);
}

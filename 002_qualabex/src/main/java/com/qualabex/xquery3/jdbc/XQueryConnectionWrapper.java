package com.qualabex.xquery3.jdbc;

import com.qualabex.xquery3.XQConnection;

/**
 * Lets callers reach the underlying XQConnection through any JDBC connection wrapper.
 */
public  interface XQueryConnectionWrapper {

    //  Get the XQConnection that is actually doing the work
    XQConnection getXQConnection();

}

package com.ellefen.jdbc.extensions;

/**
 * Stand-in for the driver vendor's extension interface of its embedded JDBC drivers, which no
 * registry serves. A connection of such a driver implements it and stays locked until the host
 * unlocks it with the key it was given. No driver available here implements this stand-in, so
 * ExtractorDataSource never finds a connection to unlock.
 */
public interface ExtEmbeddedConnection
{
    /**
     * Unlocks the connection.
     *
     * @param key the unlock key
     */
    void unlock(String key);
}

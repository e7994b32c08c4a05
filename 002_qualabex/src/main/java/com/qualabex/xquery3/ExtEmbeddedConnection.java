package com.qualabex.xquery3;

/**
 * Extension for an embedded connection that lets a caller release a locked resource.
 */
public interface ExtEmbeddedConnection {
	/**
	 * Release the resource locked.
	 * @param resourcePath
	 */
	public void unlock(String resourcePath);

}

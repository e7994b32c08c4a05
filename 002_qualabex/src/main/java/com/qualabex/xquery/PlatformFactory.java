package com.qualabex.xquery;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.util.XQueryException;

/**
 * Interface to get a platform associated with a Configuration object.
 */
public interface PlatformFactory {
  /**
   * Returns a platform object associated with the configuration argument.
   * @param configuration the configuration to associate with the platform object.
   * @return a Platform object.
   * @throws XQueryException if the platform object cannot be created.
   */
  Platform newPlatform( Configuration configuration) throws XQueryException;
}

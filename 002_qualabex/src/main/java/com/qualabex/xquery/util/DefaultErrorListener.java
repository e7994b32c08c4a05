package com.qualabex.xquery.util;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * An ErrorListener that ignores warnings and reports errors and fatal errors by throwing them,
 * so they stop the processing instead of being printed. It keeps no state, so one shared
 * instance serves everyone.
 */
public class DefaultErrorListener implements ErrorListener {

  public static DefaultErrorListener getInstance() {
    return instance;
  }

  private DefaultErrorListener() { }

  /**
   * @see javax.xml.transform.ErrorListener#warning(TransformerException)
   */
  public void warning(TransformerException exception) throws TransformerException {
  }

  /**
   * @see javax.xml.transform.ErrorListener#error(TransformerException)
   */
  public void error(TransformerException exception) throws TransformerException {
    throw exception;
  }

  /**
   * @see javax.xml.transform.ErrorListener#fatalError(TransformerException)
   */
  public void fatalError(TransformerException exception) throws TransformerException {
    throw exception;
  }

  private static final DefaultErrorListener instance = new DefaultErrorListener();
}

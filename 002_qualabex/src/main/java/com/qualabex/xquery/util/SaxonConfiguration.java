package com.qualabex.xquery.util;

import com.qualabex.xquery.saxon.Configuration;
import com.qualabex.xquery.saxon.om.NamePool;
import com.qualabex.xquery.saxonica.validate.SchemaAwareConfiguration;

/**
 * Creates the Saxon configurations the engine works with. Every call returns a new configuration,
 * but all of them use the default name pool: the engine keeps name codes and fingerprints of
 * that pool (ObjectModelFactory, xml.schema, typing), while a Saxon configuration would otherwise
 * make a pool of its own.
 */
public class SaxonConfiguration {

  private SaxonConfiguration() { }

  /**
   * Returns a new schema-aware configuration. Without a schema-aware licence it works in
   * non-schema-aware mode: its isSchemaAware reports false and schema loading is refused.
   */
  public static SchemaAwareConfiguration createSaxonConfiguration() {
    SchemaAwareConfiguration configuration = new SchemaAwareConfiguration();
    configuration.setNamePool(NamePool.getDefaultNamePool());
    return configuration;
  }

  /**
   * Returns a new configuration of the basic, non-schema-aware processor.
   */
  public static Configuration createSaxonBConfiguration() {
    Configuration configuration = new Configuration();
    configuration.setNamePool(NamePool.getDefaultNamePool());
    return configuration;
  }
}

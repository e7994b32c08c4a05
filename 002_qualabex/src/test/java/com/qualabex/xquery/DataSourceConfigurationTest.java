package com.qualabex.xquery;

import com.qualabex.xquery.xqj.DDXQDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * writeConfiguration writes the XML configuration, and the InputStream constructor reads it back
 * (which the schema-aware licence refuses, as the validation needs it).
 */
class DataSourceConfigurationTest {

  @Test
  void writeConfigurationWritesXml() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataSourceSerializationTest.configured().writeConfiguration(bos);
    DataSourceSerializationTest.assertConfigurationXml(new String(bos.toByteArray(), StandardCharsets.UTF_8));
  }

  @Test
  void configurationReadBackIsRefused() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataSourceSerializationTest.configured().writeConfiguration(bos);
    DataSourceSerializationTest.assertReadBackRefused(() ->
        new DDXQDataSource(new ByteArrayInputStream(bos.toByteArray())));
  }
}

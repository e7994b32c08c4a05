package com.qualabex.xquery;

import com.qualabex.xquery.xqj.DDXQDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * writeConfiguration writes the XML configuration, and the InputStream constructor reads it back
 * (skipped when the schema-aware licence refuses the validation).
 */
class DataSourceConfigurationTest {

  @Test
  void writeConfigurationWritesXml() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataSourceSerializationTest.configured().writeConfiguration(bos);
    DataSourceSerializationTest.assertConfigurationXml(new String(bos.toByteArray(), StandardCharsets.UTF_8));
  }

  @Test
  void configurationReadsBack() throws Exception {
    DDXQDataSource ds = DataSourceSerializationTest.configured();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ds.writeConfiguration(bos);
    DDXQDataSource copy = DataSourceSerializationTest.readBack(() ->
        new DDXQDataSource(new ByteArrayInputStream(bos.toByteArray())));
    DataSourceSerializationTest.assertSameProperties(ds, copy);
  }
}

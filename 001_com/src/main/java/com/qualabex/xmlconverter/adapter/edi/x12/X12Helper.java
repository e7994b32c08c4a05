package com.qualabex.xmlconverter.adapter.edi.x12;

import com.qualabex.xmlconverter.adapter.edi.DialectHelper;
import com.qualabex.xmlconverter.adapter.edi.StandardAddress;
import com.qualabex.xmlconverter.adapter.edi.repos.RepositoryConnection;
import com.qualabex.xmlconverter.meta.Address;
import com.qualabex.xmlconverter.meta.DataType;

import java.io.IOException;

/**
 * The helper class for the pre-parser analysis of EDI flat-files.
 */
public class X12Helper extends DialectHelper {

  private static final X12Helper INSTANCE = new X12Helper();

  /**
   * Use getInstance instead.
   * @see #getInstance
   */
  protected X12Helper() {
  }
  
  /**
   * Get an instance of this dialect helper.
   * @return the singleton instance.
   */
  public static X12Helper getInstance() {
    return INSTANCE;
  }

  @Override
  protected char getCode() {
    // HIPAA and UCS helpers inherit this code and override only the name.
    return 'X';
  }

  @Override
  protected String getName() {
    return "X12";
  }

  @Override
  public Address createAddress(int pos, int rep1, int sub, int rep2, int tri) {
    // rep2 and tri are dropped. Note that the StandardAddress argument order (pos, sub, rep1)
    // differs from the parameter order.
    return new StandardAddress(pos, sub, rep1);
  }

  @Override
  public DataType[] getDataTypes() {
    return X12DataType.values();
  }

  @Override
  public Object decodeValue(String code, String raw, RepositoryConnection repoConn) throws IOException {
    // A null raw value returns null without a repository lookup.
    if (raw == null) return null;

    if ("103".equals(code)) {
      /*
       * 103 is a special-case.
       * A five-character value is decoded as its first three and last two characters,
       * and the two translations are joined.
       */
      if (raw.length() == 5) {
        Object p1 = super.decodeValue(code, raw.substring(0,3), repoConn);
        Object p2 = super.decodeValue(code, raw.substring(3), repoConn);
        // If either half has no String translation, the whole five-character value is decoded as
        // usual. Example: "ABCDE" looks up "ABC" and "DE" and joins them as "p1 - p2".
        if (p1 instanceof String && p2 instanceof String) {
          return (String)p1+" - "+(String)p2;
        }
      }
    }
    return super.decodeValue(code, raw, repoConn);
  }
}

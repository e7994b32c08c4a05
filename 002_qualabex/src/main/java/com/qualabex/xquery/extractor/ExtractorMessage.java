package com.qualabex.xquery.extractor;

import com.qualabex.xquery.util.Message;

/**
 * Holds the messages of the relational part of the engine. The texts are read from
 * message.properties in this package and are looked up by their code, "EX0006" and so on, which
 * callers pass as literals.
 */
public class ExtractorMessage
{
  public static final Message Messages = new Message(ExtractorMessage.class,
      "message.properties");
}

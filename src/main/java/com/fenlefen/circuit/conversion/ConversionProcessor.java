package com.fenlefen.circuit.conversion;

import com.fenlefen.mime.ContentType;

import java.text.ParseException;

/**
 * Content type conversion.
 */
public class ConversionProcessor {
  /**
   * Parses a Content-Type value such as "text/plain; charset=utf-8".
   */
  public static ContentType getContentType(String contentType) throws ParseException {
    return (ContentType) ContentType.PARSER.parse(contentType);
  }
}

/*
 * Static helpers that serialise an XMLBody to bytes and coerce arbitrary values to a boolean.
 */
package com.fenlefen.circuit;

import com.fenlefen.mime.XMLBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.BooleanUtils;

public class Util
{
  public static byte[] xmlBody2ByteArray(XMLBody xmlBody) throws IOException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    xmlBody.writeContent(os, 0);
    return os.toByteArray();
  }

  /**
   * A null value gives false, and a Boolean is unboxed. Any other value goes by its string form:
   * "0" gives false, "1" gives true, and anything else follows commons-lang rules, so "yes" and
   * "on" give true while "2" gives false.
   */
  public static boolean toBoolean(Object o)
  {
    if (o == null)
    {
      return false;
    }

    if (o instanceof Boolean)
    {
      return BooleanUtils.toBoolean((Boolean) o);
    }

    String s = String.valueOf(o);

    switch (s) // Fast path for common cases
    {
      case "0":
        return false;
      case "1":
        return true;
      default:
        return BooleanUtils.toBoolean(s);
    }
  }
}

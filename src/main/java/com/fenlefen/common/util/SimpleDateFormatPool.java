package com.fenlefen.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Formats dates with one SimpleDateFormat per pattern and thread, as SimpleDateFormat is not
 * thread safe. A null pattern means the default below.
 */
public class SimpleDateFormatPool {
  public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
  private static final ThreadLocal<Map<String, SimpleDateFormat>> pool = new ThreadLocal<Map<String, SimpleDateFormat>>() {
    @Override
    protected Map<String, SimpleDateFormat> initialValue() {
      return new HashMap<String, SimpleDateFormat>();
    }
  };

  public static String format(String pattern, Date date) {
    String p = pattern == null ? DEFAULT_PATTERN : pattern;
    Map<String, SimpleDateFormat> formats = pool.get();
    SimpleDateFormat f = formats.get(p);
    if (f == null) {
      f = new SimpleDateFormat(p);
      formats.put(p, f);
    }
    return f.format(date);
  }
}

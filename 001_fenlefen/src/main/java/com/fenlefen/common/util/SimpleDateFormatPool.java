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
  private static final ThreadLocal<Map<String, SimpleDateFormat>> pool = ThreadLocal.withInitial(HashMap::new);

  public static String format(String pattern, Date date) {
    String p = pattern == null ? DEFAULT_PATTERN : pattern;
    return pool.get().computeIfAbsent(p, SimpleDateFormat::new).format(date);
  }
}

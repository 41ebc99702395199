/*
 * Writes timestamped trace lines to standard error, each prefixed by the level name, the thread
 * name and that thread's indentation. Every helper goes through output, which drops a message
 * whose level exceeds the fixed trace level. indentEnter and indentLeave change only the current
 * thread's indent and are meant to be called in pairs.
 */
package com.fenlefen.trace;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Diagnostic trace written to standard error. A higher level lets more through: FATAL 1, ERROR 2,
 * INFO 3, DEBUG 5, DATA 6 (verbose). Each thread keeps its own indentation.
 */
public class Trace {
  public static final int FATAL = 1;
  public static final int ERROR = 2;
  public static final int INFO = 3;
  public static final int DEBUG = 5;
  public static final int DATA = 6;
  /**
   * Indexed by level. Entries for 0 and the unused level 4 give every index up to DATA a name, and
   * output clamps higher levels to the last entry.
   */
  private static final String[] NAMES = {"NONE", "FATAL", "ERROR", "INFO", "INFO", "DEBUG", "DATA"};

  /**
   * Fixed at INFO, so debug and verbose messages are never written and isDebugEnabled returns
   * false.
   */
  private static final int level = INFO;
  private static final ThreadLocal<StringBuilder> indent = new ThreadLocal<StringBuilder>() {
    @Override
    protected StringBuilder initialValue() {
      return new StringBuilder();
    }
  };

  public static int getLevel() {
    return level;
  }

  public static boolean isDebugEnabled() {
    return level >= DEBUG;
  }

  public static boolean isVerboseEnabled() {
    return level >= DATA;
  }

  public static void indentEnter() {
    indent.get().append("    ");
  }

  public static void indentLeave() {
    StringBuilder b = indent.get();
    // Removes four spaces, stopping at zero so an unpaired leave cannot make the length negative.
    b.setLength(Math.max(0, b.length() - 4));
  }

  /**
   * Writes the text when the trace level is at least the given level; a throwable, if any, follows
   * with its stack trace.
   */
  public static void output(int lvl, String text, Throwable t) {
    if (level < lvl) {
      return;
    }
    // A new formatter on each call, since SimpleDateFormat instances are not thread-safe.
    String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date());
    // Holding the class lock keeps a line and its stack trace together when several threads trace
    // at once.
    synchronized (Trace.class) {
      System.err.println(NAMES[Math.min(lvl, NAMES.length - 1)] + " " + time + " [" + Thread.currentThread().getName() + "] " + indent.get() + text);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }

  public static void fatal(String text, Exception e) {
    output(FATAL, text, e);
  }

  public static void error(String text) {
    output(ERROR, text, null);
  }

  public static void error(Throwable t) {
    output(ERROR, String.valueOf(t), t);
  }

  public static void error(String text, Throwable t) {
    output(ERROR, text, t);
  }

  public static void info(String text) {
    output(INFO, text, null);
  }

  public static void info(String text, Exception e) {
    output(INFO, text, e);
  }

  public static void debug(String text) {
    output(DEBUG, text, null);
  }

  public static void debug(Throwable t) {
    output(DEBUG, String.valueOf(t), t);
  }

  public static void debug(String text, Exception e) {
    output(DEBUG, text, e);
  }

  public static void verbose(String text) {
    output(DATA, text, null);
  }
}

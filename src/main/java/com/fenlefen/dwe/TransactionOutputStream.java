/*
 * Servlet output stream whose writes, prints, flush and close are all native methods working
 * through the cookie it was given. Only code in this package can create one, because the
 * constructor is package-private.
 */
package com.fenlefen.dwe;

import com.fenlefen.jaxprovider.Document;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class TransactionOutputStream extends ServletOutputStream {
  /**
   * Holds the value passed to the constructor; the native methods work through it, and the Java
   * code never reads it.
   */
  long cookie;

  TransactionOutputStream(long cookie) {
    this.cookie = cookie;
  }

  // public data API

  public native void close() throws IOException;
  public native void flush() throws IOException;
  public native void write(byte[] raw) throws IOException;
  public native void write(byte[] raw, int offset, int length) throws IOException;
  public native void write(int c) throws IOException;
  /**
   * Writes a whole Document using the given character set, in addition to the usual servlet stream
   * methods.
   */
  public native void write(Document body, String charset) throws IOException;

  public native void print(boolean x) throws IOException;
  public native void print(char x) throws IOException;
  public native void print(double x) throws IOException;
  public native void print(float x) throws IOException;
  public native void print(int x) throws IOException;
  public native void print(long x) throws IOException;
  public native void print(String x) throws IOException;
  public native void println() throws IOException;
  public native void println(boolean x) throws IOException;
  public native void println(char x) throws IOException;
  public native void println(double x) throws IOException;
  public native void println(float x) throws IOException;
  public native void println(int x) throws IOException;
  public native void println(long x) throws IOException;
  public native void println(String x) throws IOException;
}

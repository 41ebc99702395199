/*
 * A checked exception for store failures such as unreadable XML, unknown keys, unknown field types
 * and bad base64.
 */
package com.fenlefen.es;

public class EntityStoreException extends Exception {
  private static final long serialVersionUID = 1L;

  public EntityStoreException(String msg) {
    super(msg);
  }

  public EntityStoreException(String msg, Throwable cause) {
    super(msg, cause);
  }
}

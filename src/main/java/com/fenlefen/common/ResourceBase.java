package com.fenlefen.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of a package, from the resources.properties file beside its classes. A key without a
 * text reads as the key itself.
 */
public class ResourceBase {
  private ResourceBundle bundle;

  public ResourceBase(Class<?> owner) {
    try {
      bundle = ResourceBundle.getBundle(owner.getPackage().getName() + ".resources");
    } catch (MissingResourceException e) {
      bundle = null;
    }
  }

  public String getResourceString(String key) {
    return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
  }

  public String getResourceString(String key, Object[] args) {
    return MessageFormat.format(getResourceString(key), args);
  }
}

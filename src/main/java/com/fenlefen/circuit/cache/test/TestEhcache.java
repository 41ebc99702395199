/*
 * Shared base for console test programs that load Ehcache settings from ehcache.xml in the user
 * configuration directory and print cache contents. Subclasses construct it, fetch a cache by name
 * with getCache, and call the static addItem and listItems helpers from timer tasks.
 */
package com.fenlefen.circuit.cache.test;

import com.fenlefen.common.Config;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public abstract class TestEhcache
{
  public TestEhcache()
    throws CacheException, FileNotFoundException
  {
    File file = Config.getUserConf();
    file = new File(file, "ehcache.xml");
    
    // A missing ehcache.xml surfaces as FileNotFoundException from the constructor, and the stream
    // is closed quietly whether or not the manager was built.
    FileInputStream in = new FileInputStream(file);
    try {
      manager = new CacheManager(in);
    } finally {
      Closeables.closeQuietly(in);
    }
  }
  
  public Cache getCache(String name)
  {
    return manager.getCache(name);
  }
  
  /**
   * The key is built from the number, so item 3 uses key3. An absent key is stored with the value
   * Sam, and a present one has its value printed twice.
   */
  public static void addItem(int item, Cache cache) {
    String key = "key" + Integer.toString(item);
    
    Element element = cache.get(key);
    
    if (element == null) {
      System.out.println("The item is not in the cache");
      cache.put(new Element(key, "Sam"));
    }
    else {
      Serializable value = (Serializable)element.getObjectValue();
      System.out.println("1. found the object: " + value);
      Object v = element.getObjectValue();
      System.out.println("2. found the object: " + v);
    }
  }
  
  public static void listItems(String name, Cache cache) {
    System.out.println("Listing " + name + " with cache size: " + cache.getSize());
    List<?> keys = cache.getKeys();
    // The counter only numbers the printed lines, and entries appear in the order getKeys returns
    // them.
    int i = 0;
    for (Iterator<?> k = keys.iterator(); k.hasNext();) {
      Object key = k.next();
      Element element = cache.get(key);
      Object v = element.getObjectValue();
      System.out.println(name + " " + i + ". found the object: " + v + " at key " + key);
      i++;
    }
  }
  
  /**
   * This initializer runs before the constructor body, so the manager assigned there is not reset
   * to null.
   */
  CacheManager manager = null;
}

/*
 * Console program that lists the contents of sampleDistributedCache1 once at start and then every
 * five seconds, to show how the cache changes over time.
 */
package com.fenlefen.circuit.cache.test;

import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.CacheException;

public class TestEhcacheList
  extends TestEhcache
{
  public TestEhcacheList()
    throws CacheException, FileNotFoundException
  {
    // The timer also has a zero delay, so the contents are printed twice at start.
    listItems("Listener", getCache("sampleDistributedCache1"));
    
    Timer timer = new Timer();
    
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        TestEhcache.listItems("Listener", getCache("sampleDistributedCache1"));
      }
    }, 0L, 5000L);
  }
  
  public static void main(String[] args)
  {
    try
    {
      new TestEhcacheList();
    } catch (Throwable t) {
      System.out.println("TestEhacheAdd: " + t.getMessage());
      t.printStackTrace();
    }
  }
}

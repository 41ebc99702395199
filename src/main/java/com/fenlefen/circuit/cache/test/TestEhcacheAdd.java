/*
 * Console program that, every ten seconds starting at once, adds the next numbered item to
 * sampleDistributedCache1 and then lists that cache's contents.
 */
package com.fenlefen.circuit.cache.test;

import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.CacheException;

public class TestEhcacheAdd
  extends TestEhcache
{
  public TestEhcacheAdd()
    throws CacheException, FileNotFoundException
  {
    // The timer runs on a non-daemon thread, so the program keeps running after main returns.
    Timer timer = new Timer();
    
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        TestEhcache.addItem(count, getCache("sampleDistributedCache1"));
        // The count changes only on the timer thread, so each run tries a new key: key0, key1, and
        // so on.
        count += 1;
        TestEhcache.listItems("Added", getCache("sampleDistributedCache1"));
      }
    }, 0L, 10000L);
  }
  
  int count = 0;
  
  public static void main(String[] args) {
    try {
      new TestEhcacheAdd();
    } catch (Throwable t) {
      System.out.println("TestEhacheAdd: " + t.getMessage());
      t.printStackTrace();
    }
  }
}

/*
 * Console program that lists the programmatically built replicated cache at start and then every
 * five seconds.
 */
package com.fenlefen.circuit.cache.test;

import java.util.Timer;
import java.util.TimerTask;

public class TestEhcacheProgramaticallyList
  extends TestEhcacheProgramatically
{
  public TestEhcacheProgramaticallyList()
  {
    TestEhcache.listItems("Listener", getCache(cacheName));
    
    // The timer thread is not a daemon, so listing continues until the process is stopped.
    Timer timer = new Timer();
    
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        TestEhcache.listItems("Listener", getCache(cacheName));
      }
    }, 0L, 5000L);
  }
  
  public static void main(String[] args)
  {
    try
    {
      new TestEhcacheProgramaticallyList();
    } catch (Throwable t) {
      System.out.println("TestEhcacheProgramaticallyAdd: " + t.getMessage());
      t.printStackTrace();
    }
  }
}

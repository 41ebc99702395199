/*
 * Console program that puts ten numbered items into the programmatically built replicated cache,
 * then adds another every thirty seconds, listing the cache after each addition.
 */
package com.fenlefen.circuit.cache.test;

import java.util.Timer;
import java.util.TimerTask;

public class TestEhcacheProgramaticallyAdd
  extends TestEhcacheProgramatically
{
  public TestEhcacheProgramaticallyAdd()
  {
    for (int i = 0; i < 10; i++)
    {
      // These first ten additions run on the constructing thread before the timer starts, so count
      // reaches 10 and the first timed run uses key10.
      addItem();
    }
    Timer timer = new Timer();
    
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        addItem();
      }
    }, 0L, 30000L);
  }
  
  private void addItem() {
    TestEhcache.addItem(count, getCache(cacheName));
    count += 1;
    TestEhcache.listItems("Added", getCache(cacheName));
  }
  
  int count = 0;
  
  public static void main(String[] args) {
    try {
      new TestEhcacheProgramaticallyAdd();
    } catch (Throwable t) {
      System.out.println("TestEhcacheProgramaticallyAdd: " + t.getMessage());
      t.printStackTrace();
    }
  }
}

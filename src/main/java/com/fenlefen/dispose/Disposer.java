package com.fenlefen.dispose;

import com.fenlefen.trace.Trace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Per-thread frames of disposables. Objects added while a frame is open are disposed when it is
 * popped; with no frame open, nothing is tracked.
 */
public class Disposer {
  private static final ThreadLocal<Deque<List<Disposable>>> frames = new ThreadLocal<Deque<List<Disposable>>>() {
    @Override
    protected Deque<List<Disposable>> initialValue() {
      return new ArrayDeque<List<Disposable>>();
    }
  };

  public static void pushForThread() {
    frames.get().push(new ArrayList<Disposable>());
  }

  /**
   * Disposes the top frame's objects, newest first.
   */
  public static void popForThread() {
    List<Disposable> frame = frames.get().pop();
    for (int i = frame.size() - 1; i >= 0; i--) {
      try {
        frame.get(i).dispose();
      } catch (Throwable t) {
        Trace.error("failed to dispose " + frame.get(i), t);
      }
    }
  }

  public static void addDisposableForThread(Disposable d) {
    List<Disposable> frame = frames.get().peek();
    if (frame != null) {
      frame.add(d);
    }
  }
}

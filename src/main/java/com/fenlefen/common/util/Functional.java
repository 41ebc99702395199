package com.fenlefen.common.util;

import java.util.Iterator;

public class Functional {
  /**
   * A function from one value to another.
   */
  public interface Apply<F, T> {
    T apply(F from);
  }

  /**
   * A view that applies the function to each element as it is iterated.
   */
  public static <F, T> Iterable<T> map(final Iterable<F> from, final Apply<F, T> fn) {
    return new Iterable<T>() {
      @Override
      public Iterator<T> iterator() {
        final Iterator<F> it = from.iterator();
        return new Iterator<T>() {
          @Override
          public boolean hasNext() {
            return it.hasNext();
          }

          @Override
          public T next() {
            return fn.apply(it.next());
          }
        };
      }
    };
  }
}

package com.fenlefen.dispose;

/**
 * Something that holds resources to release when its Disposer frame ends.
 */
public interface Disposable {
  void dispose();
}

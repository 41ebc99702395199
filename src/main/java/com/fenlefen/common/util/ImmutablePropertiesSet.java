package com.fenlefen.common.util;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of property names that cannot be changed.
 */
public class ImmutablePropertiesSet extends AbstractSet<String> {
  private final Set<String> items;

  public ImmutablePropertiesSet(String... names) {
    // Duplicate names collapse into one element: ("a", "b", "a") gives size 2. The copy is wrapped
    // read-only, so the set never changes after construction.
    this.items = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(names)));
  }

  @Override
  public Iterator<String> iterator() {
    return items.iterator();
  }

  @Override
  public boolean contains(Object o) {
    return items.contains(o);
  }

  @Override
  public int size() {
    return items.size();
  }
}

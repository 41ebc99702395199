package com.fenlefen.common.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of property definitions that cannot be changed.
 */
public class ImmutablePropDefSet extends AbstractSet<PropDef> {
  private final Set<PropDef> items;

  public ImmutablePropDefSet(HashSet<PropDef> items) {
    // The given set is copied before wrapping, so later changes to the caller's set do not show
    // here.
    this.items = Collections.unmodifiableSet(new HashSet<PropDef>(items));
  }

  /**
   * Membership follows PropDef.equals, so two definitions with the same name and different classes
   * count as one.
   */
  @Override
  public Iterator<PropDef> iterator() {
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

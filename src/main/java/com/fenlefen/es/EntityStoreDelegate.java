package com.fenlefen.es;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers over an entity store.
 */
public class EntityStoreDelegate {
  /**
   * A new entity of the named type, outside the store; its fields read as the type's defaults
   * until set.
   */
  public static Entity createDefaultedEntity(EntityStore es, String typeName) {
    return new Entity(es.getTypeForName(typeName));
  }

  /**
   * The children of the given type, sorted by the named fields in turn; whole numbers compare by
   * value, other text as text.
   */
  public static Iterable<Entity> getSortedChildEntities(EntityStore es, ESPK parent, EntityType type, final String[] fields) throws EntityStoreException {
    List<Entity> list = new ArrayList<Entity>();
    for (ESPK pk : es.listChildren(parent, type)) {
      list.add(es.getEntity(pk));
    }
    list.sort(new Comparator<Entity>() {
      @Override
      public int compare(Entity a, Entity b) {
        for (String f : fields) {
          String x = a.getStringValue(f);
          String y = b.getStringValue(f);
          int c;
          try {
            c = Long.compare(Long.parseLong(x), Long.parseLong(y));
          } catch (NumberFormatException e) {
            c = String.valueOf(x).compareTo(String.valueOf(y));
          }
          if (c != 0) {
            return c;
          }
        }
        return 0;
      }
    });
    return list;
  }
}

/*
 * Parses the XML file, registers every type and its declared fields and defaults, then loads the
 * single root entity depth first through load and add. Each entity gets a shorthand key built from
 * its parent's key and goes into the entities and children maps. After loading, every reference
 * must resolve to a loaded entity. addEntity, updateEntity and deleteEntity change the maps while
 * holding the instance lock, then call the listeners registered on the parent's key.
 */
package com.fenlefen.es;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An entity store read from one XML file. The root element holds type declarations and one root
 * entity; entities nest, and each is keyed by its shorthand key (/[Type]name=A/[Type]name=B).
 * <pre>
 * &lt;entityStore&gt;
 *   &lt;type name="StringProperty" extends="Property"&gt;&lt;field name="value" type="string"/&gt;&lt;/type&gt;
 *   &lt;entity type="NetService"&gt;
 *     &lt;field name="name"&gt;Gateway&lt;/field&gt;
 *     &lt;entity type="FilterCircuit"&gt; ... &lt;/entity&gt;
 *   &lt;/entity&gt;
 * &lt;/entityStore&gt;
 * </pre>
 */
public class EntityStore {
  /**
   * The key of an unset reference.
   */
  public static final ESPK ES_NULL_PK = new ESPK("<null>");

  /**
   * Filled by getTypeForName, so a type named only by an extends attribute or an entity still gets
   * one shared instance.
   */
  private final Map<String, EntityType> types = new HashMap<String, EntityType>();
  private final Map<ESPK, Entity> entities = new HashMap<ESPK, Entity>();
  /**
   * Every loaded or added entity has a list here, possibly empty, holding its children in store
   * order.
   */
  private final Map<ESPK, List<ESPK>> children = new HashMap<ESPK, List<ESPK>>();
  /**
   * Keyed by the parent whose direct children the listener watches.
   */
  private final Map<ESPK, List<ESChangeListenerAdapter>> listeners = new HashMap<ESPK, List<ESChangeListenerAdapter>>();
  private ESPK rootPK;

  public EntityStore(File file) throws EntityStoreException {
    Element root;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setExpandEntityReferences(false);
      Document doc = f.newDocumentBuilder().parse(file);
      root = doc.getDocumentElement();
    } catch (Exception e) {
      throw new EntityStoreException("cannot read entity store " + file, e);
    }
    // Types are read before entities so that load finds declared field types and defaults.
    // Declaring the same type twice merges the two sets of fields, with a later field of the same
    // name replacing the earlier one.
    for (Element t : elements(root, "type")) {
      EntityType type = getTypeForName(t.getAttribute("name"));
      if (t.hasAttribute("extends")) {
        type.parent = getTypeForName(t.getAttribute("extends"));
      }
      for (Element f : elements(t, "field")) {
        FieldType ft = new FieldType(f.hasAttribute("type") ? f.getAttribute("type") : "string");
        // Without a default attribute, the declared field has no values, so an entity lacking that
        // field reads it as absent.
        Value[] def = f.hasAttribute("default") ? new Value[] {value(ft, f.getAttribute("default"))} : new Value[0];
        type.declared.put(f.getAttribute("name"), new Field(f.getAttribute("name"), ft, def));
      }
    }
    List<Element> top = elements(root, "entity");
    // No top-level entity, or more than one, is rejected.
    if (top.size() != 1) {
      throw new EntityStoreException("an entity store holds one root entity");
    }
    rootPK = load(top.get(0), null);
    // This check runs only after everything is loaded, so a reference to an entity later in the
    // file passes. ES_NULL_PK and ${...} selectors are skipped; the identity test works because
    // value() hands out that one constant.
    for (Entity e : entities.values()) {
      for (Field f : e.getAllFields()) {
        for (Value v : f.getValues()) {
          ESPK ref = v.getRef();
          if (ref != null && ref != ES_NULL_PK && !ref.toString().startsWith("${") && !entities.containsKey(ref)) {
            throw new EntityStoreException("field " + f.getName() + " of " + e + " refers to no entity: " + ref);
          }
        }
      }
    }
  }

  private static List<Element> elements(Element parent, String tag) {
    List<Element> list = new ArrayList<Element>();
    // Only direct children are matched, so the field elements of nested entities never reach their
    // parent.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
        list.add((Element) n);
      }
    }
    return list;
  }

  /**
   * References hold shorthand keys; an empty one is ES_NULL_PK.
   */
  private static Value value(FieldType type, String text) {
    if (type.isRefType()) {
      // Reference text is trimmed: "  /[A]name=x " becomes the key /[A]name=x, and blank text
      // becomes ES_NULL_PK. Other types keep their text untrimmed.
      return new Value(null, text.trim().isEmpty() ? ES_NULL_PK : new ESPK(text.trim()));
    }
    return new Value(text, null);
  }

  private ESPK load(Element el, Entity parent) throws EntityStoreException {
    Entity e = new Entity(getTypeForName(el.getAttribute("type")));
    for (Element f : elements(el, "field")) {
      String name = f.getAttribute("name");
      Field declared = e.getType().getDeclaredField(name);
      // The field's own type attribute wins, then the type's declaration, then string. An unknown
      // type name throws from FieldType.
      FieldType ft = f.hasAttribute("type") ? new FieldType(f.getAttribute("type")) : declared != null ? declared.getType() : new FieldType("string");
      List<Element> vals = elements(f, "value");
      List<Value> values = new ArrayList<Value>();
      // A field without value elements becomes one value from its whole text, so an empty field
      // element gives one empty value, not none.
      if (vals.isEmpty()) {
        values.add(value(ft, f.getTextContent()));
      }
      for (Element v : vals) {
        values.add(value(ft, v.getTextContent()));
      }
      e.setField(new Field(name, ft, values.toArray(new Value[values.size()])));
    }
    // The entity is added before its children so that their keys can extend its key and its
    // children list exists for them.
    add(parent == null ? null : parent.getPK(), e);
    for (Element c : elements(el, "entity")) {
      load(c, e);
    }
    return e.getPK();
  }

  private void add(ESPK parentPK, Entity e) throws EntityStoreException {
    String name = e.getStringValue("name");
    // The root always gets "/". A NetService named Gateway under it gets
    // /[NetService]name=Gateway, and a FilterCircuit named Main under that gets
    // /[NetService]name=Gateway/[FilterCircuit]name=Main. An unnamed entity's step is just
    // /[Type], so two unnamed siblings of one type collide.
    String step = "/[" + e.getType().getName() + "]" + (name == null ? "" : "name=" + name);
    ESPK pk = new ESPK(parentPK == null ? "/" : parentPK.toString().equals("/") ? step : parentPK + step);
    // A duplicate is rejected before any map or key changes.
    if (entities.containsKey(pk)) {
      throw new EntityStoreException("two entities have the key " + pk);
    }
    e.setKeys(pk, parentPK);
    entities.put(pk, e);
    children.put(pk, new ArrayList<ESPK>());
    if (parentPK != null) {
      // The parent's list already exists, because load adds parents first and addEntity checks the
      // parent before calling here.
      children.get(parentPK).add(pk);
    }
  }

  /**
   * The type of that name; a name no declaration or entity uses gets a new type of its own.
   */
  public EntityType getTypeForName(String name) {
    EntityType t = types.get(name);
    if (t == null) {
      t = new EntityType(name);
      types.put(name, t);
    }
    return t;
  }

  public ESPK getRootPK() {
    return rootPK;
  }

  public Entity getEntity(ESPK pk) throws EntityStoreException {
    Entity e = entities.get(pk);
    if (e == null) {
      throw new EntityStoreException("no entity for key " + pk);
    }
    return e;
  }

  /**
   * The children in store order, only those of the given type (or a type derived from it) unless
   * the type is null.
   */
  public Collection<ESPK> listChildren(ESPK pk, EntityType type) {
    List<ESPK> list = new ArrayList<ESPK>();
    // An unknown key yields an empty list. isA walks the type's parent chain.
    for (ESPK c : children.getOrDefault(pk, new ArrayList<ESPK>())) {
      if (type == null || entities.get(c).getType().isA(type)) {
        list.add(c);
      }
    }
    return list;
  }

  public synchronized void addEntity(ESPK parentPK, Entity e) throws EntityStoreException {
    // This throws if the parent is absent, before anything changes.
    getEntity(parentPK);
    add(parentPK, e);
    for (ESChangeListenerAdapter l : listeners.getOrDefault(parentPK, new ArrayList<ESChangeListenerAdapter>())) {
      l.childAdded(e);
    }
  }

  public synchronized void updateEntity(Entity e) throws EntityStoreException {
    // Only the key's existence is checked; the key is not rebuilt, so changing the name field
    // leaves the old key in place.
    getEntity(e.getPK());
    for (ESChangeListenerAdapter l : listeners.getOrDefault(e.getParentPK(), new ArrayList<ESChangeListenerAdapter>())) {
      l.childUpdated(e);
    }
  }

  public synchronized void deleteEntity(ESPK pk) throws EntityStoreException {
    Entity e = getEntity(pk);
    // The loop runs over a copy because each recursive call removes itself from this list.
    // Descendants are deleted, and reported, before their ancestors.
    for (ESPK c : new ArrayList<ESPK>(children.get(pk))) {
      deleteEntity(c);
    }
    entities.remove(pk);
    children.remove(pk);
    children.get(e.getParentPK()).remove(pk);
    for (ESChangeListenerAdapter l : listeners.getOrDefault(e.getParentPK(), new ArrayList<ESChangeListenerAdapter>())) {
      l.childDeleted(e.getParentPK(), pk);
    }
  }

  /**
   * A listener registered twice is called twice.
   */
  public synchronized void registerChangeListener(ESPK pk, ESChangeListenerAdapter l) {
    List<ESChangeListenerAdapter> list = listeners.get(pk);
    if (list == null) {
      list = new ArrayList<ESChangeListenerAdapter>();
      listeners.put(pk, list);
    }
    list.add(l);
  }

  public synchronized void deregisterChangeListener(ESPK pk, ESChangeListenerAdapter l) {
    // One occurrence is removed; an unknown key or listener changes nothing.
    listeners.getOrDefault(pk, new ArrayList<ESChangeListenerAdapter>()).remove(l);
  }
}

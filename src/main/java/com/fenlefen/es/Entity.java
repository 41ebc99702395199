/*
 * Holds one entity's type, its key and parent key, and its own fields in the order they were set.
 * Every read goes through getField, which falls back to a default declared on the type or its
 * parents. The typed getters parse the text of the first value. The keys stay null until
 * EntityStore assigns them through setKeys.
 */
package com.fenlefen.es;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity of the store: its type, its key, its parent's key and its fields. A field the entity
 * lacks reads as its type's declared default, if any.
 */
public class Entity {
  private final EntityType type;
  private ESPK pk;
  private ESPK parentPK;
  /**
   * Setting a field whose name is already present replaces it but keeps its first position.
   */
  private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

  public Entity(EntityType type) {
    this.type = type;
  }

  public EntityType getType() {
    return type;
  }

  public ESPK getPK() {
    return pk;
  }

  public ESPK getParentPK() {
    return parentPK;
  }

  /**
   * EntityStore calls this when the entity is added, after it has built the key from the type and
   * name.
   */
  void setKeys(ESPK pk, ESPK parentPK) {
    this.pk = pk;
    this.parentPK = parentPK;
  }

  public void setField(Field f) {
    fields.put(f.getName(), f);
  }

  /**
   * The entity's own field, or the declared field when it holds a default.
   */
  public Field getField(String name) {
    Field f = fields.get(name);
    // A declared field with no default reads as absent, so containsKey is false for it and the
    // getters return null, 0 or false.
    if (f == null) {
      f = type.getDeclaredField(name);
      return f != null && f.getValues().length > 0 ? f : null;
    }
    return f;
  }

  public Field[] getAllFields() {
    return fields.values().toArray(new Field[fields.size()]);
  }

  public boolean containsKey(String name) {
    return getField(name) != null;
  }

  private Value first(String name) {
    Field f = getField(name);
    return f == null || f.getValues().length == 0 ? null : f.getValues()[0];
  }

  public String getStringValue(String name) {
    Value v = first(name);
    return v == null ? null : v.getData();
  }

  public Collection<String> getStringValues(String name) {
    List<String> values = new ArrayList<String>();
    Field f = getField(name);
    if (f != null) {
      for (Value v : f.getValues()) {
        values.add(v.getData());
      }
    }
    return values;
  }

  public int getIntegerValue(String name) {
    String s = getStringValue(name);
    // An absent field reads as 0. Surrounding spaces are trimmed, so " 42 " gives 42, while text
    // such as "4x" throws NumberFormatException.
    return s == null ? 0 : Integer.parseInt(s.trim());
  }

  public long getLongValue(String name) {
    String s = getStringValue(name);
    return s == null ? 0 : Long.parseLong(s.trim());
  }

  public boolean getBooleanValue(String name) {
    String s = getStringValue(name);
    // Only 1 or true, in any case, count as true; yes, 0 or an absent field give false.
    return s != null && (s.trim().equals("1") || s.trim().equalsIgnoreCase("true"));
  }

  /**
   * Binary and encrypted fields hold their bytes in base64.
   */
  public byte[] getBinaryValue(String name) throws EntityStoreException {
    String s = getStringValue(name);
    try {
      // The MIME decoder skips line breaks, so base64 wrapped over several lines still decodes.
      return s == null ? null : Base64.getMimeDecoder().decode(s);
    } catch (IllegalArgumentException e) {
      throw new EntityStoreException("field " + name + " is not base64", e);
    }
  }

  public byte[] getEncryptedValue(String name) throws EntityStoreException {
    // No decryption happens here; the caller decrypts the returned bytes.
    return getBinaryValue(name);
  }

  /**
   * An absent or empty reference is ES_NULL_PK.
   */
  public ESPK getReferenceValue(String name) {
    Value v = first(name);
    // A value that holds text rather than a key also reads as ES_NULL_PK.
    return v == null || v.getRef() == null ? EntityStore.ES_NULL_PK : v.getRef();
  }

  public Collection<ESPK> getReferences(String name) {
    List<ESPK> refs = new ArrayList<ESPK>();
    Field f = getField(name);
    if (f != null) {
      for (Value v : f.getValues()) {
        refs.add(v.getRef() == null ? EntityStore.ES_NULL_PK : v.getRef());
      }
    }
    return refs;
  }

  public void setStringField(String name, String value) throws EntityStoreException {
    Field d = type.getDeclaredField(name);
    setField(new Field(name, d != null ? d.getType() : new FieldType("string"), new Value(value, null)));
  }

  public void setReferenceField(String name, ESPK value) throws EntityStoreException {
    Field d = type.getDeclaredField(name);
    // A declared non-reference type is not kept; the field gets the reference type instead.
    setField(new Field(name, d != null && d.getType().isRefType() ? d.getType() : new FieldType("reference"), new Value(null, value)));
  }

  @Override
  public String toString() {
    // Before the entity has a key, it is named by its name field.
    return "[" + type.getName() + "] " + (pk != null ? pk : getStringValue("name"));
  }
}

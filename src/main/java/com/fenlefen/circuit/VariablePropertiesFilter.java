package com.fenlefen.circuit;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * The root for all API gateway filters that need dynamic properties from the property map.
 * Properties are loaded from entity field values

 */
public abstract class VariablePropertiesFilter extends Filter
{
  /**
   * Names in this set are skipped both as entity fields to scan and as wildcard references found
   * in values.
   */
  private static final HashSet<String> ignoredFieldNames = new HashSet<String>();
  static{
    ignoredFieldNames.add("logFatal");
    ignoredFieldNames.add("logFailure");
    ignoredFieldNames.add("logSuccess");
    ignoredFieldNames.add("successNode");
    ignoredFieldNames.add("failureNode");
    ignoredFieldNames.add("category");
    ignoredFieldNames.add("id");
    ignoredFieldNames.add("VINSTDIR");
      ignoredFieldNames.add("key");
  }
  private static final HashSet<String> ignoredTypes        = new HashSet<String>();

  static{
    /* Certificate objects have various PEM strings with patterns that match the
     * property substitution function. When loading properties from a Certificate object, we will choke if the
     * PEM contains the string $PROP{...}. So we ignore the entire type.*/
    ignoredTypes.add("Certificate");
    // Checked only before following an entity's references. The string fields of an entity of
    // these types are still scanned.
    ignoredTypes.add("Schema");
    ignoredTypes.add("Stylesheet");
    ignoredTypes.add("WebService");
  }

  /**
   * Format: user.[letters].[digits]
   */
  protected static String USER_ATTRIBUTE_FORMAT_REGEX = "user.[a-zA-Z]*.[0-9]+";
  /**
   * The dots match any character, and find() accepts a match anywhere in the name. For example,
   * both "user.name.1" and "a.user.x.12.b" count as user attributes.
   */
  public static Pattern userAttributePattern = Pattern.compile(USER_ATTRIBUTE_FORMAT_REGEX);

  @Override
  public void configure (ConfigContext context, Entity entity) throws EntityStoreException {
      super.configure(context, entity);
      // Starts with an empty stack, which holds the path of entities being visited so that
      // reference cycles are cut.
      Collection<String> props = getRequiredPropertiesFromEntity(context.getStore(), entity, context.getCipher(), new Stack<ESPK>());
      for (String s : props) {
         // Every name found becomes a required property of type Object.
         reqProps.add(new PropDef(s, Object.class));
      }
  }

  /**
   * Add expression sets, including wildcards (but excluding filtered wildcard lists
   * such as system properties and user attributes) to PropDef sets.
   *
   * @param props The set to add to.
   * @param selectors Expressions that can be compiled as selectors.
   */
  protected final void selectorProps(Set<PropDef> props, String ... selectors)
  {
     for (String selector : selectors)
     {
         Selector<Object> wild = new Selector(selector, Object.class);
         // A wildcarded expression contributes its references minus the ignored names. A plain
         // expression is added as it is, without the ignore check.
         if (wild.containsWildcards())
         {
             for (String key : wild.getWildcardRefs())
             {
                 if (!ignoreField(key))
                 {
                     props.add(new PropDef (key, Object.class));
                 }
             }
         }
         else
         {
             props.add(new PropDef (selector, Object.class));
         }
     }
  }
  
  
  /**
   * Returns a list of required property names for the entity.
   *
   * The entity's string and encrypted fields are retrieved and the wildcard references contained in them
   * are added to the return set.
   *
   * @param es The entity store where the entity resides.
   * @param entity The entity whose string fields we are searching.
   * @param passwordCipher The password cipher.
   * @param stack a stack of visited entities built along the way to avoid infinite recursion in this process.
   * @return A Collection containing the names of the properties required by the entity
   */
  public Collection<String> getRequiredPropertiesFromEntity(EntityStore es, Entity entity, PasswordCipher passwordCipher, Stack<ESPK> stack)
  {
    HashSet<String> set = new HashSet<String>();

    if (entity != null)
    {
      // Logging wildcards are collected first. Because they are added into the same set passed in,
      // the addAll adds nothing new.
      set.addAll(getLoggingWildcards(entity, set));
      for (Field field : entity.getAllFields())
      {
        FieldType type = field.getType();
          
        // Only string and encrypted fields can hold property references. Other field types are not
        // scanned.
        if (type.getType().equals("string") || type.getType().equals("encrypted"))
        {
           String fname = field.getName();
           if (!ignoreField(fname))
           {
              String value = "";
              // If decryption fails, the error is logged and the value stays "", so the field adds
              // nothing and scanning continues. An empty or absent binary value also leaves "".
              if (type.getType().equals("encrypted"))
              {
                    try
                    {
                        byte[] data = entity.getBinaryValue(fname);
                        if (data != null && data.length > 0)
                            value = new String(passwordCipher.decrypt(data), "utf-8");
                    }
                    catch (EntityStoreException exp)
                    {
                        Trace.error(exp);
                    }
                    catch (GeneralSecurityException exp)
                    {
                        Trace.error(exp);
                    }
                    catch (UnsupportedEncodingException uex)
                    {
                        Trace.error(uex);
                    }
              }
              else
                value = entity.getStringValue(field.getName());
              
              // A string field with no value is skipped.
              if (value != null)
              {
                 // A value that cannot be parsed is logged and skipped, and the remaining fields
                 // are still scanned.
                 try{
                    Selector<Object> wild = new Selector(value, Object.class);
                    for (String key: wild.getWildcardRefs()){
                       if (!ignoreField(key)){
                          set.add(key);
                       }
                    }
                 }catch(Throwable t){
                    Trace.error("Problem getting wildcards for filter '"+PortableESPK.toPortableKey(es, entity.getPK()).toShorthandString()+"'", t);
                 }
              }
           }
        }
      }
      // References are followed only after this entity's own fields have been scanned.
      set.addAll(getRequiredPropertiesFromReferences(es, entity, passwordCipher, stack));
    }
    return set;
  }
  /**
   * Iterate through the entity fields that are references.
   * Of those references, pick up the entities that are referenced and run {@link #getRequiredPropertiesFromEntity(EntityStore, Entity, PasswordCipher, Stack)} on them.
   *
   * @param es The entity store where the entity resides.
   * @param entity The entity whose string fields we are searching.
   * @param passwordCipher The password cipher.
   * @param stack a stack of visited entities built along the way to avoid infinite recursion in this process.
   * @return A Collection containing the names of the properties required by the entity
   */
   public Collection<String> getRequiredPropertiesFromReferences(EntityStore es, Entity entity, PasswordCipher passwordCipher, Stack<ESPK> stack)
   {
      HashSet<String> set = new HashSet<String>();
      //first, ensure that we should in fact iterate through the fields.
      if(entity != null && es != null && !ignoreType(entity.getType().getName()))
      {
         // Pushed here and popped after the loop, so the stack holds only the current path. An
         // entity reachable by two paths is scanned each time; only cycles and self references are
         // cut.
         stack.push(entity.getPK());
         for (Field field : entity.getAllFields())
         {
            if(!ignoreField(field.getName()))
            {
               FieldType type = field.getType();
               if( type.isRefType() )
               {
                  for (ESPK key: entity.getReferences(field.getName()))
                  {
                     // Unset references are skipped without a lookup.
                     if(EntityStore.ES_NULL_PK.equals(key))
                        continue;
                     
                     try{
                        Entity refEntity = es.getEntity(key);
                        // The key is looked up before the cycle check. A lookup failure falls
                        // through to the catch below.
                        if(stack.contains(refEntity.getPK()))
                           continue; //we have been here before or it points to self, don't iterate again!
                        set.addAll(getRequiredPropertiesFromEntity(es, refEntity, passwordCipher, stack));
                     }
                     catch(EntityStoreException exp)
                     {
                         //the key may be a selector expression; collect its wildcard references
                         Selector<String> sel = new Selector(key.toString(), String.class);
                         // If the key cannot yield wildcards, the error is logged and the
                         // reference adds nothing.
                         try
                         {
                             set.addAll(sel.getWildcardRefs());
                         }
                         catch(Exception e)
                         {
                             Trace.error(e);
                         }
                     }
                  }
               }
            }

         }
         // Must balance the push above. An unchecked exception in the loop would leave this key on
         // the stack.
         stack.pop();
      }
      return set;
   }

  /**
   * Builds a set of the non-null, non-empty strings in the given array.
   */
  public static HashSet<String> createHashSet(String[] props)
  {
    HashSet<String> set = new HashSet<String>();
    // A null array gives an empty set. Null and empty elements are dropped.
    if (props == null)
      return set;
    for (int i=0; i< props.length; i++)
    {
      if (props[i] != null && props[i].length() > 0)
        set.add(props[i]);
    }

    return set;
  }

  /**
   * Returns any logging wildcards in the entity provided.
   * @param entity The entity for which we need the logging wildcards.
   * @param props Whatever previous wildcards have been discovered.
   * @return The wildcards, if any were discovered.
   */
  public Collection<String> getLoggingWildcards(Entity entity, Set<String> props)
  {
    // An entity without a log mask adds nothing and returns props unchanged.
    if (!entity.containsKey("logMask"))
      return props;

    int logMask = entity.getIntegerValue("logMask");
    // Uses the same bits as MessageProcessor: 1 fatal, 2 failure, 4 success. For example, mask 5
    // collects wildcards from logFatal and logSuccess.
    if ((logMask & 1) == 1)
    {
      Collection<String> fatalProps = getWildcardAttributes(entity, "logFatal");
      // Remove the circuit.exception property from the fatal log wildcards.
      if (fatalProps.contains("circuit.exception")) fatalProps.remove("circuit.exception");
      props.addAll(fatalProps);
    }
    if ((logMask & 2) == 2)
      props.addAll(getWildcardAttributes(entity, "logFailure"));
    if ((logMask & 4) == 4)
      props.addAll(getWildcardAttributes(entity, "logSuccess"));
    return props;
  }

  /**
   * Generate a set containing all wildcard (${...}) selectors
   * in the provided field.
   * @param entity The entity to extract the wildcards from.
   * @param name The name of the entity's field.
   * @return The `wildcards` found in the entity's field.
   */
  public Collection<String> getWildcardAttributes(Entity entity, String name)
  {
    // The same EMPTY_STRING_SET is returned for every absent or empty field, so a change to it
    // would be seen by all callers.
    if (!entity.containsKey(name))
      return EMPTY_STRING_SET;

    String value = entity.getStringValue(name);
    if ((value != null) && (value.length() > 0))
    {
      HashSet<String> set = new HashSet<String>();
      Selector<Object> wild = new Selector(value, Object.class);

      for (String key: wild.getWildcardRefs())
      {
        if (ignoreField(key))
        {
          continue;
        }
        set.add(key);
      }
      return set;
    }

    return EMPTY_STRING_SET;
  }

  /**
   * Retrieve if a particular field is to be ignored, based on  certain conditions.
   * A field with the name provided in the field.getName() will be ignored, if any of the following conditions
   * are true:
   * <ul>
   * <li> The field name is a member of ignoredFieldNames </li>
   * <li> The field name starts with the text "env." </li>
   * <li> The field name is matches the format for a user attribute. </li>
   * </ul>
   * @param name The name of the field, which is usually field.getName().
   * @return true if the field is to be ignored, false otherwise.
   */
  public boolean ignoreField(String name)
  {
    // The name must not be null, because startsWith would throw.
    if (ignoredFieldNames.contains(name))
      return true;
    if (name.startsWith("env."))
         return true;
    if (isUserAttribute(name))
         return true;
    return false;
  }
  
  private boolean isUserAttribute(String name)
  {
    return userAttributePattern.matcher(name).find();
  }
  
  public boolean ignoreType(String name)
  {
    return ignoredTypes.contains(name);
  }
  
  /**
   * Sort through each of the input collections and retain whatever properties haven't been resolved
   * from or consumed by the prior filters.
   * 
   * @param requires the entity field wildcards required.
   * @param generates the shallow fields which are generated by the filter.
   * @param consumes the shallow fields which need to be removed from the pipeline.
   */
  public void syncProps(Set<PropDef> requires, Set<PropDef> generates, Set<PropDef> consumes)
  {
     // We need to require all properties that aren't generated by prior filters
     for (PropDef req : requires)
     {
         if (!genProps.contains(req))
         {
            reqProps.add(req);
         }
     }
     
     // We need to consume and remove from the gen list any properties that are marked as consumed
     for (PropDef cons : consumes)
     {
         // Consuming a property generated by an earlier filter removes it from genProps. Otherwise
         // it is recorded as consumed from upstream.
         if (!genProps.contains(cons))
         {
             consProps.add(cons);
         }
         else
         {
             // This runs before this filter's own generated properties are added, so a property
             // both consumed and generated here stays in genProps.
             genProps.remove(cons);
         }
     }
     
     // We need to add all the properties generated by this filter into the gen list
     genProps.addAll(generates);
  }
}

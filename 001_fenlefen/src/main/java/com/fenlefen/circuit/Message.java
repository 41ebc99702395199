package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.IntegerField;
import com.fenlefen.vary.StringField;
import com.fenlefen.vary.VariantObject;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attributes live in a stack of maps. Writes go to the top map. get() searches from top to bottom,
 * then the generators, then global properties. Index 0 is the base map pushed by the constructor.
 */
public class Message implements MessageMap {
  ArrayList<Map<String, Object>> stack = new ArrayList<Map<String, Object>>();

  public final CorrelationID correlationId;
  
  public final long creationTime;

  public void push(Map<String, Object> map) {
      stack.add(map);
  }

  public Map<String, Object> pop() {
      return stack.remove(stack.size()-1);
  }
  
  private Map<String, Object> tos() {
      return stack.get(stack.size()-1);
  }
  
  /**
   * The value lives only in the top map and goes away when that map is popped. putGlobal writes to
   * the base map instead.
   */
  public Object put(String key, Object value) {
      fireAttrChange(key, value);
      return tos().put(key, value);
  }
  public Object putGlobal(String key, Object value) {
      fireAttrChange(key, value);
      return stack.get(0).put(key, value);
  }

  /**
   *  Firing changes should be done before the object is written in the map
   */
  private void fireAttrChange(String key, Object value) {
    // Firing attribute change event
    if ( (null != attributeListeners) && attributeListeners.hasListeners(key) ) {
      final Object oldValue = get(key, false);
      attributeListeners.firePropertyChange(key, oldValue, value);
    }
  }
  public Object get(String key) {
    return get(key, true);
  }

  private Object get(String key, boolean lookthrough) {
    Object content = null;
    
    // stop at the first block in the stack, from the top, which defines the key
    int i = stack.size();
    // A key mapped to null in a higher map hides values below it, since containsKey ends the
    // search.
    while (i-- != 0) {
      final Map<String, Object> map = stack.get(i);
      content = stack.get(i).get(key);
      if (null != content || map.containsKey(key))
        return content;
    }
    
    final MessagePropertyGenerator generator = generators.get(key);
    if (null != generator) {
      content = generator.generate(this);
        
      // lazily put the generated value at the global properties level.
      stack.get(0).put(key, content);
      return content;
    }
    
    final GlobalProperties gp = GlobalProperties.getInstance();
    if (gp != null)
      return gp.get(key);
    else
      return null;
  }
  
    /**
     * Static, so these listeners are shared by every message.
     */
    protected static final List<MessageCreationListener> creationCallbacks = new ArrayList<MessageCreationListener>();

    final ArrayList<MessageListener> exeCallbacks = new ArrayList<MessageListener>();

    private PropertyChangeSupport attributeListeners;

    private int logMask;

    private int payloadMask;

    private MessageProcessor payloadProcessor;

    private static Map<String, MessagePropertyGenerator> generators = new HashMap<String, MessagePropertyGenerator>();

    static {
        registerGenerator("id", new MessagePropertyGenerator() {
            public Object generate(Message m) {
                return m.getIDBase().getBaseID();
            }
        });
        registerGenerator("message.reception_time", new MessagePropertyGenerator() {
          public Object generate(Message m) {
            return m.creationTime;
          }
        });
        final MessagePropertyGenerator falseGen = new MessagePropertyGenerator() {
          public Object generate(Message m) {
            return Boolean.FALSE;
          }
        };
        registerGenerator("monitoring.enabled", falseGen);
        registerGenerator("message.reception_date", new MessagePropertyGenerator() {
          public Object generate(Message m) {
            return new Date(m.creationTime);
          }
        });
    }

    public CorrelationID getIDBase() {
        return correlationId;
    }
    
    public String allocID() {
        return getIDBase().newID();
    }
    
    private static int localStorageCount = 0;
    
    private static long localStorageSlots = 0;

    /**
     * The array length is the highest slot registered when this message is created, plus one.
     */
    private Object[] localStorage = new Object[64 - Long.numberOfLeadingZeros(localStorageSlots)];
    
    /**
     * Reserves a free message local storage slot and returns its index.
     * Not thread safe.
     */
    public static final int registerMessageLocalStorage() {
      // Takes the lowest clear bit of the 64-bit slot mask. For example, mask 0b1011 gives slot 2
      // and becomes 0b1111. After bit 63 the mask shifts to 0 and the loop ends, so at most 64
      // slots exist.
      long mask = 1;
      int slot = 0;
      
      while (mask != 0) {
        if ((localStorageSlots & mask) == 0) {
          // The bit is known to be clear, so adding the mask sets it.
          localStorageSlots += mask;
          localStorageCount++;

          Trace.debug("New slot '" + slot + "' created. Slot count: " + localStorageCount + " mask:" + bitmask(localStorageSlots));
          
          return slot;
        }
        slot++;
        mask = mask << 1;
      }
      
      throw new RuntimeException("No more available slots");
    }
    
    
    private static String bitmask(long l) {
      return String.format("%64s", Long.toBinaryString(l)).replace(" ", "0");
    }
    
    public static final void deregisterMessageLocalStorage(int slot) {
      // A negative slot, or one whose bit is already clear, changes nothing.
      if (slot > -1) {
        final long mask = 1L << slot; 
        if ((mask & localStorageSlots) != 0) {
          localStorageSlots -= mask; 
          localStorageCount--;
        }
      }
      
      Trace.debug("Slot '" + slot + "' released. Slot count: " + localStorageCount + " mask:" + bitmask(localStorageSlots));
    }
    
    /**
     * Stores an object in this message's local storage at the given slot,
     * as obtained from registerMessageLocalStorage().
     * 
     * @param slot the index where the value is positioned in the local storage array
     */
    public void setMessageLocalStorage(int slot, Object o) {        
      // Throws ArrayIndexOutOfBoundsException if the slot is outside this message's array.
      localStorage[slot] = o;
    }
    
    public Object getMessageLocalStorage(int slot) {
      return localStorage[slot];
    }

    /**
     * Notifies the registered message listeners, last registered first,
     * that the message is complete.
     */
    public void complete() {
      // Each listener's throwable is logged and does not stop the remaining ones.
      for (int i = exeCallbacks.size() - 1; i > -1; i--) {
        final MessageListener ml = exeCallbacks.get(i);
        try {
          if (Trace.isDebugEnabled()) {
            Trace.debug("Invoke MessageListener on message completion: " + ml);
          }
          ml.onMessageCompletion(this);
        } catch (Throwable t) {
          Trace.error("MessageListener.onMessageCompletion()", t);
        }
      }
    }
    
    /**
     * Registers a MessageCreationListener. Each registered listener
     * will be notified upon message creation.
     */
    public static final void addCreationListener(MessageCreationListener mcl) {
      Trace.debug("Adding MessageCreationListener: " + mcl);
      creationCallbacks.add(mcl);
    }
    
    /**
     * Removes a registered creation listener.
     */
    public static final boolean removeCreationListener(MessageCreationListener mcl) {
      Trace.debug("Removing MessageCreationListener: " + mcl);
      return creationCallbacks.remove(mcl);
    }
    
    /**
     * Registers an execution listener for this message.
     */
    public final void addMessageListener(MessageListener listener) {
      if (Trace.isDebugEnabled()) {
        Trace.debug("Adding MessageListener: " + listener);
      }
      exeCallbacks.add(listener);
    }
    
    /**
     * Removes every registration of an execution listener.
     * 
     * @param listener the listener to remove.
     */
    public final void removeMessageListener(MessageListener listener) {
      if (Trace.isDebugEnabled()) {
        Trace.debug("Removing MessageListener: " + listener);
      }
      while (exeCallbacks.remove(listener));
    }
    
    /**
     * Specifies what defines the way the payload is logged.
     * 
     * @param logMask the mask
     */
    public void setLogMask(int logMask) {
      this.logMask = logMask;
    }
    
    /**
     * Retrieves the log processing mask, as specified by {@link #setLogMask(int)}.
     * 
     * @return the log mask
     */
    public int getLogMask() {
      return logMask;
    }

    /**
     * Specifies what defines the way the payload is processed.
     * 
     * @param payloadMask the mask
     */
    public void setPayloadMask(int payloadMask) {
      this.payloadMask = payloadMask;
    }
    
    /**
     * Retrieves the payload processing mask, as specified by {@link #setPayloadMask(int)}.
     * 
     * @return the payload processing mask
     */
    public int getPayloadMask() {
      return payloadMask;
    }
    
    /**
     * Specifies what defines the way the payload is processed.
     * 
     * @param payloadProcessor the processor
     */
    public void setPayloadProcessor(MessageProcessor payloadProcessor) {
      this.payloadProcessor = payloadProcessor;
    }
    
    /**
     * Retrieves the payload processor, as specified by 
     * {@link #setPayloadProcessor(com.fenlefen.circuit.MessageProcessor)}.
     * 
     * @return the payload processor
     */
    public MessageProcessor getPayloadProcessor() {
      return payloadProcessor;
    }
    /**
     * Registers a listener. Each registered listener
     * will be notified upon every Message data change
     */

    public final void addPropertiesListener(PropertyChangeListener listener) {
      // Created lazily. Until then put, remove and firePropertyChange send no notification.
      if (null == attributeListeners)
        attributeListeners = new PropertyChangeSupport(this);
      
      attributeListeners.addPropertyChangeListener(listener);
    }
    
    public final void addPropertiesListener(String propertyName, PropertyChangeListener listener) {
      if (null == attributeListeners)
        attributeListeners = new PropertyChangeSupport(this);
      
      attributeListeners.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes a registered change listener. 
     */
    public final void removePropertiesListener(PropertyChangeListener listener) {
      attributeListeners.removePropertyChangeListener(listener);
    }
    
    public final void removePropertiesListener(String propertyName, PropertyChangeListener listener) {
      attributeListeners.removePropertyChangeListener(propertyName, listener);
    }
    
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
      // Notify attribute listeners if any change has occurred
      if ( null != attributeListeners && attributeListeners.hasListeners(propertyName) )
        attributeListeners.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    public Object remove(String key) {
      final Object oldValue = tos().remove(key);
      
      // Firing attribute removal event
      if ( null != attributeListeners && attributeListeners.hasListeners(key) )
        attributeListeners.firePropertyChange(key, oldValue, null);
      
      return oldValue;
    }
    
    public static void registerGenerator(String property, MessagePropertyGenerator generator) {
      generators.put(property, generator);
    }
    
    /**
     * Reading each generated key caches its value in the base map. A failure is logged for that
     * key only.
     */
    public void forceGenerateAttributes() {
      for (Map.Entry<String, MessagePropertyGenerator> entry: generators.entrySet()) {
        try {
          get(entry.getKey());
        } catch (Throwable t) {
          Trace.error("Error caught while initializing attribute '" + entry.getKey() + "'", t);
        }
      }
    }
    
    /**
     * Creates a Message with an empty initial attribute map.
     * 
     * @param id a correlation ID, or null to create a new one
     */
    public Message(final CorrelationID id, Object it) {
      this(id, it, new HashMap<String, Object>());
    }
    
  /**
   * Runs the payload processor when every bit of <code>maskItem</code>
   * is set in the payload mask.
   */
    public void logPayload(Circuit c, int maskItem, MessageProcessor caller) {
      int logMask = getPayloadMask();

      // Every bit of maskItem must be set. With payload mask 0b0110, maskItem 0b0100 runs and
      // 0b0101 does not; maskItem 0 always runs. An abort is logged, not propagated.
      if ((logMask & maskItem) == maskItem) {
        try {
          Trace.debug("Logging payload. Step: " + Integer.toString(maskItem));
          InvocationEngine.invokeFilter(c, getPayloadProcessor(), this, caller, null);
        } catch (CircuitAbortException ex) {
          Trace.error(ex);
        }
      }
    }
  
    /**
     * A null id gets a new correlation ID and a null map gets an empty HashMap. A given map is
     * pushed as is and becomes the base level. Creation listeners run after the base map is in
     * place.
     */
    public Message(CorrelationID id, Object source, Map<String, Object> initialMap) {
      correlationId = (null == id) ? new CorrelationID() : id;
      creationTime = System.currentTimeMillis();
      push((null == initialMap) ? new HashMap<String, Object>() : initialMap);
      
      for (MessageCreationListener mcl : creationCallbacks) {
        mcl.messageCreated(this, source);
      }
    }
    
    public void storeOpsField(VariantObject object, String msgField, StringField opsDBField) {
      final Object o = get(msgField);
      if (null != o)
        opsDBField.set(object, o.toString());
    }
    
    public void storeOpsField(VariantObject object, String msgField, IntegerField opsDBField) {
      final Object o = get(msgField);
      // The stored value must be an Integer, otherwise a ClassCastException is thrown.
      if (null != o)
        opsDBField.set(object, ((Integer) o).intValue());
    }
    

  /**
   * size, isEmpty, containsKey, keySet and the other map views see only the top map. get searches
   * every level, the generators and global properties.
   */
  public int size() {
      return tos().size();
  }

  public boolean isEmpty() {
      return tos().isEmpty();
  }

  public boolean containsKey(Object key) {
      return tos().containsKey(key);
  }

  public boolean containsValue(Object value) {
      return tos().containsValue(value);
  }

  /**
   * A null key throws NullPointerException from toString().
   */
  public Object get(Object key) {
      return get(key.toString());
  }

  public Object remove(Object key) {
      return remove(key.toString());
  }

  public void putAll(Map<? extends String, ? extends Object> m) {
      tos().putAll(m);
  }

  public void clear() {
      tos().clear();
  }

  public Set<String> keySet() {
      return tos().keySet();
  }

  public Collection<Object> values() {
      return tos().values();
  }

  public Set<java.util.Map.Entry<String, Object>> entrySet() {
      return tos().entrySet();
  }  
}

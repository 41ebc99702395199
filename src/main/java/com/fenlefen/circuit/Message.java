/*
 * Holds a message's attributes as a stack of maps and notifies registered listeners about it. get
 * searches from the top map down to the bottom map, then tries a per-key generator, then the
 * global properties. put writes to the top map and putGlobal to the bottom one, and both fire
 * property-change events to listeners for that key. Static registries hold attribute generators,
 * creation listeners and a 64-bit map of local storage slots. Per-message listener lists are read
 * by InvocationEngine. The constructor pushes the first map, so the stack is never empty unless
 * pop removes it.
 */
package com.fenlefen.circuit;

import com.fenlefen.circuit.log.LogMessagePayloadProcessor;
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
 * A convenience class for MessageMaps.
 */
public class Message implements MessageMap {

    /**
     * Index 0 is the bottom, or global, map, and the last index is the top. pop, tos and every
     * method that reads the top map throw on an empty stack.
     */
    ArrayList<Map<String, Object>> stack = new ArrayList<Map<String, Object>>();

    public void push(Map<String, Object> map) {
        stack.add(map);
    }

    /**
     * Removes and returns the top map. Attributes written there with put disappear from later
     * lookups.
     */
    public Map<String, Object> pop() {
        return stack.remove(stack.size() - 1);
    }

    private Map<String, Object> tos() {
        return stack.get(stack.size() - 1);
    }

    public Object put(String key, Object value) {
        fireAttrChange(key, value);

        return tos().put(key, value);
    }

    public Object putGlobal(String key, Object value) {
        fireAttrChange(key, value);

        return stack.get(0).put(key, value);
    }

    /**
     * The old value comes from the full lookup, including generators and global properties. It is
     * read before the write so listeners see the before and after values.
     */
    private void fireAttrChange(String key, Object value) {
        if (attributeListeners != null && attributeListeners.hasListeners(key)) {
            Object oldValue = get(key, false);
            attributeListeners.firePropertyChange(key, oldValue, value);
        }
    }

    public Object get(String key) {
        return get(key, true);
    }

    /**
     * A key present with a null value stops the search and returns null, so a higher map can hide
     * a lower value. For example, top {a=null} over bottom {a=1} gives null. The lookthrough
     * argument does not change the search.
     */
    private Object get(String key, boolean lookthrough) {
        Object content = null;

        for (int i = stack.size(); i-- != 0; ) {
            Map<String, Object> map = stack.get(i);

            content = stack.get(i).get(key);
            if (content != null || map.containsKey(key)) {
                return content;
            }
        }

        // No value found on stack, look for callback

        MessagePropertyGenerator generator = generators.get(key);
        // If we find a generator for this property
        // then generate the content, set it to the
        // local message and return the value.
        if (generator != null) {
            // The generated value is cached in the bottom map, so the generator runs once per
            // message per key, even when it returns null.
            content = generator.generate(this);
            stack.get(0).put(key, content);
            return content;
        }

        // Check the global properties for the value
        GlobalProperties gp = GlobalProperties.getInstance();
        // Global properties are read each time and never cached.
        if (gp != null) return gp.get(key);

        // No generator, no value
        return null;
    }


    /**
     * Static and shared by all messages. Listeners run in registration order at the end of each
     * constructor.
     */
    protected static final List<MessageCreationListener> creationCallbacks = new ArrayList<MessageCreationListener>();
    /**
     * The same listener may be added twice and is then called twice. InvocationEngine reads this
     * list directly.
     */
    final ArrayList<MessageListener> exeCallbacks = new ArrayList<MessageListener>();

    public final void addMessageListener(MessageListener listener) {
        Trace.debug("Adding MessageListener: " + listener);
        exeCallbacks.add(listener);
    }

    /**
     * The correlation ID of this message, used to derive IDs for it.
     */
    public final CorrelationID correlationId;

    public CorrelationID getIDBase() {
        return correlationId;
    }

    public String allocID() {
        return getIDBase().newID();
    }

    public static final void addCreationListener(MessageCreationListener mcl) {
        Trace.debug("Adding MessageCreationListener: " + mcl);
        creationCallbacks.add(mcl);
    }

    public static final boolean removeCreationListener(MessageCreationListener mcl) {
        Trace.debug("Removing MessageCreationListener: " + mcl);
        return creationCallbacks.remove(mcl);
    }

    /**
     * Loops until every duplicate registration is removed.
     */
    public final void removeMessageListener(MessageListener listener) {
        Trace.debug("Removing MessageListener: " + listener);
        while (exeCallbacks.remove(listener)) ;
    }

    /**
     * The time at which this Message was created.
     */
    public final long creationTime;
    private PropertyChangeSupport attributeListeners;
    private int logMask;
    private int payloadMask;
    private LogMessagePayloadProcessor payloadProcessor;

    /**
     * Static, so a registration affects every message. Registering the same key again replaces the
     * earlier generator.
     */
    private static Map<String, MessagePropertyGenerator> generators = new HashMap<String, MessagePropertyGenerator>();

    public final void addPropertiesListener(PropertyChangeListener listener) {
        if (attributeListeners == null) {
            attributeListeners = new PropertyChangeSupport(this);
        }
        attributeListeners.addPropertyChangeListener(listener);
    }

    public final void addPropertiesListener(String propertyName, PropertyChangeListener listener) {
        if (attributeListeners == null) {
            attributeListeners = new PropertyChangeSupport(this);
        }
        attributeListeners.addPropertyChangeListener(propertyName, listener);
    }

    public final void removePropertiesListener(PropertyChangeListener listener) {
        attributeListeners.removePropertyChangeListener(listener);
    }

    public final void removePropertiesListener(String propertyName, PropertyChangeListener listener) {
        attributeListeners.removePropertyChangeListener(propertyName, listener);
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (attributeListeners != null && attributeListeners.hasListeners(propertyName)) {
            attributeListeners.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * Remove a property from the top map and notify its listeners.
     */
    public Object remove(String key) {
        // Only the top map is changed, so a lower map's value for the key becomes visible again
        // through get.
        Object oldValue = tos().remove(key);

        if (attributeListeners != null && attributeListeners.hasListeners(key)) {
            attributeListeners.firePropertyChange(key, oldValue, null);
        }
        return oldValue;
    }

    public static void registerGenerator(String property, MessagePropertyGenerator generator) {
        generators.put(property, generator);
    }

    /**
     * Caches every generated attribute in the bottom map now rather than on first access.
     */
    public void forceGenerateAttributes() {
        for (Map.Entry<String, MessagePropertyGenerator> entry : generators.entrySet()) {
            get(entry.getKey());
        }
    }

    private static int localStorageCount;
    /**
     * Bit n set means slot n is taken, which allows at most 64 slots.
     */
    private static long localStorageSlots;
    /**
     * The length is the highest slot registered at the time this message was constructed, plus one.
     */
    private Object[] localStorage = new Object[64 - Long.numberOfLeadingZeros(localStorageSlots)];

    /**
     * Claims the lowest clear bit. For example, taken slots 0b1011 give slot 2 and leave 0b1111.
     * After 64 shifts mask becomes zero and the method throws. Adding the mask equals setting the
     * bit because the bit was clear.
     */
    public final static int registerMessageLocalStorage() {
        long mask = 0x1;
        int slot = 0;
        for (; mask != 0; mask <<= 1) {
            if ((localStorageSlots & mask) == 0) {
                localStorageSlots += mask;
                break;
            }
            slot++;
        }
        if (mask == 0) throw new RuntimeException("No more available slots");

        localStorageCount++;
        Trace.debug("New slot '" + slot + "' created. Slot count: " + localStorageCount + " mask:" + bitmask(localStorageSlots));
        return slot;
    }

    /**
     * Pads the binary form to 64 digits so every bit position shows in the trace.
     */
    private static String bitmask(long l) {
        return String.format("%64s", Long.toBinaryString(l)).replace(" ", "0");
    }

    /**
     * Only a slot whose bit is set is released, so releasing twice does not lower the count twice.
     */
    public final static void deregisterMessageLocalStorage(int slot) {
        if (slot > -1) {
            long mask = 0x1L << slot;
            if ((mask & localStorageSlots) != 0) {
                localStorageSlots -= mask;
                localStorageCount--;
            }
        }
        Trace.debug("Slot '" + slot + "' released. Slot count: " + localStorageCount + " mask:" + bitmask(localStorageSlots));

    }

    /**
     * The array is sized from the slots taken when the message was built, for example 0b101 gives
     * length 3. A slot registered later is beyond this array, so using it throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setMessageLocalStorage(int slot, Object o) {
        localStorage[slot] = o;
    }

    public Object getMessageLocalStorage(int slot) {
        return localStorage[slot];
    }

    /**
     * Listeners are notified in reverse registration order by index, and one listener's Throwable
     * does not stop the rest.
     */
    public void complete() {
        for (int i = exeCallbacks.size() - 1; i > -1; i--) {
            MessageListener ml = exeCallbacks.get(i);
            try {
                ml.onMessageCompletion(this);
            } catch (Throwable t) {
                Trace.error("MessageListener.onMessageCompletion()", t);
            }
        }
    }

    static {
        // These generators fill attributes on first read. The reception time and date come from
        // creationTime rather than the time of the read.
        registerGenerator("id", new MessagePropertyGenerator() {
            @Override
            public Object generate(Message m) {
                return m.getIDBase().getBaseID();
            }
        });

        registerGenerator("message.reception_time", new MessagePropertyGenerator() {
            @Override
            public Object generate(Message m) {
                return m.creationTime;
            }
        });

        MessagePropertyGenerator falseGen = new MessagePropertyGenerator() {
            @Override
            public Object generate(Message m) {
                return Boolean.FALSE;
            }
        };

        registerGenerator("monitoring.enabled", falseGen);

        registerGenerator("message.reception_date", new MessagePropertyGenerator() {
            @Override
            public Object generate(Message m) {
                return new Date(m.creationTime);
            }
        });

        localStorageCount = 0;
    }

    public void setLogMask(int logMask) {
        this.logMask = logMask;
    }

    public int getLogMask() {
        return logMask;
    }

    public void setPayloadMask(int payloadMask) {
        this.payloadMask = payloadMask;
    }

    public int getPayloadMask() {
        return payloadMask;
    }

    public void setPayloadProcessor(LogMessagePayloadProcessor payloadProcessor) {
        this.payloadProcessor = payloadProcessor;
    }

    public LogMessagePayloadProcessor getPayloadProcessor() {
        return payloadProcessor;
    }


    @SuppressWarnings("unchecked")
    public Message(CorrelationID correlationId, Object source) {
        this(correlationId, source, new HashMap());
    }


    /**
     * Create the message to be processed by the Circuit invocation logic.
     *
     * @param correlationId The correlation ID for the message. If null then one is generated.
     * @param source        The source of the message
     */
    public Message(CorrelationID correlationId, Object source, Map<String, Object> context) {

        // The supplied context map itself becomes the bottom map, so writes through put and
        // putGlobal go into the caller's map.
        this.correlationId = correlationId == null ? new CorrelationID() : correlationId;

        creationTime = System.currentTimeMillis();

        if (context == null) {
            context = new HashMap<String, Object>();
        }
        push(context);

        // Creation listeners run last, after the ID, time and first map exist, so they can read
        // and write attributes.
        for (MessageCreationListener mcl : creationCallbacks) {
            mcl.messageCreated(this, source);
        }
    }


    public void logPayload(Circuit c, int maskItem, MessageProcessor caller) {
        // Logs only when every bit of maskItem is set in the payload mask. For example, mask
        // 0b0110 logs item 0b0100 but not item 0b1100.
        if ((getPayloadMask() & maskItem) == maskItem) {
            try {
                Trace.debug("Logging payload. Step: " + Integer.toString(maskItem));
                // Running the processor through invokeFilter lets listeners see the logging step.
                // An abort from it is logged and does not stop the caller.
                InvocationEngine.invokeFilter(c, getPayloadProcessor(), this, caller, null);
            } catch (CircuitAbortException ex) {
                Trace.error(ex);
            }
        }
    }

    // Copy a message field into the given database field if the message has it.

    public void storeOpsField(VariantObject object, String msgField, StringField opsDBField) {
        Object o = get(msgField);
        if (o != null) {
            opsDBField.set(object, o.toString());
        }
    }

    public void storeOpsField(VariantObject object, String msgField, IntegerField opsDBField) {
        Object o = get(msgField);
        if (o != null) {
            // The attribute must be an Integer, or the cast throws ClassCastException.
            opsDBField.set(object, ((Integer) o).intValue());
        }
    }

    /**
     * The Map view methods here see only the top map, unlike get, which searches the whole stack.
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
     * The key is converted with toString, so a null key throws NullPointerException.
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

    public Set<Map.Entry<String, Object>> entrySet() {
        return tos().entrySet();
    }
}

package com.fenlefen.circuit;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.FilterContainer;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.trace.Trace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 *  Holds the in memory representation of a circuit as a chain of FilterContainerImpl objects
 *  connected via success and error branches.
 */
public class CircuitImpl implements Circuit {
  /**
   * Keyed by filter entity key. A filter reached by several branches, or by a loop back, shares
   * one container.
   */
  private Map<ESPK, FilterContainerImpl> allFilters = new HashMap<ESPK, FilterContainerImpl>();
  protected FilterContainerImpl start;
  private FilterContainerImpl faultHandler;
  private String errorStatus = null;
  protected String name;
  private String description;
  private EntityType filterType;
  private Entity entity;
  private HashSet<PropDef> required;
  
  /** {@inheritDoc} */
  @Override
  public String getErrorStatus() {
    return errorStatus;
  }

  /** {@inheritDoc} */
  @Override
  public FilterContainer getFaultHandler() {
    return faultHandler;
  }

  /**
   * @param faultHandler the faultHandler to set
   */
  public void setFaultHandler(FilterContainerImpl faultHandler) {
    this.faultHandler = faultHandler;
  }
  
  public Entity getEntity() {
    return entity;
  }
  
  /**
   * True when any filter on the path from start down to the current filter generates the item.
   */
  private static boolean available(Stack<Set<PropDef>> avail, PropDef item)
  {
    for( Set<PropDef> set : avail )
    {
      if( set.contains(item) )
        return true;
    }
    return false;
  }

  /**
   * Depth-first walk. The stack holds only the generated sets of filters on the current path, so a
   * property generated on one branch does not satisfy a filter on its sibling branch. path holds
   * those filters; a branch looping back to one of them finds nothing new there.
   */
  private static void getRequiredPropertiesFrom(FilterContainerImpl start, Set<PropDef> required, Stack<Set<PropDef>> avail, Stack<FilterContainerImpl> path)
  {
    if( start == null || path.contains(start) )
      return;

    Filter f = start.getFilter();
    for (PropDef def : f.getReqProps() )
    {
      // Only properties that no earlier filter on this path generates are collected, and each only
      // once.
      if( !required.contains(def) && !available(avail, def) )
      {
        required.add(def.clone());
      }
    }
    avail.push(f.getGenProps());
    path.push(start);
    getRequiredPropertiesFrom(f.getSuccessNode(), required, avail, path);
    getRequiredPropertiesFrom(f.getFailureNode(), required, avail, path);
    path.pop();
    avail.pop();
  }

  /**
   * Computed on the first call after each configuration and cached. A shallow copy is returned so
   * callers cannot change the cache.
   */
  public Set<PropDef> getRequiredProperties() {
    if( required == null )
    {
      required = new HashSet<>();
      Stack<Set<PropDef>> avail = new Stack<Set<PropDef>>();
      getRequiredPropertiesFrom(start, required, avail, new Stack<FilterContainerImpl>());
    }
    return (Set) required.clone();
  }

  /**
   * Union of generated properties over every loaded filter, whatever branch it sits on.
   */
  public Set<PropDef> getGeneratedProperties() {
    Set<PropDef> genPropDefs = new HashSet<PropDef>();
    for (FilterContainerImpl fc : getFilterContainers()) {
      if (fc.getFilter().getEntity().getType().getName().equals("CircuitDelegateFilter")) {
        Trace.debug("Found a Circuit Delegate - recursing ... ");
      }
      Set<PropDef> props = fc.getFilter().getGenProps();
      
      Iterator<PropDef> propsIt = props.iterator();
      while (propsIt.hasNext()) {
        PropDef pd = propsIt.next();
        if (!genPropDefs.contains(pd)) {
          genPropDefs.add(pd);
        }
      }
    }
    return genPropDefs;
  }
  /**
   * Configures the filter chain for this circuit based on the entity nodes retrieved from the data store.
   * 
   * @param factory The configuration context for the system
   * @param circuitEntity The entity to configure the filter from
   */
  public void configure(ConfigContext factory, Entity circuitEntity) throws EntityStoreException {
    // Failures are not thrown. Any exception is logged and recorded in errorStatus with its
    // message and stack trace; an earlier configuration's error is cleared first.
    errorStatus = null;
    try {
      // The filter type is looked up once and reused on later configurations.
      if (filterType == null) {
        filterType =  factory.getStore().getTypeForName("Filter");
      }
      
      // Set the circuit entity
      this.entity = circuitEntity;
      
      // Obtain name and description.
      
      name = circuitEntity.getStringValue("name");
      description = circuitEntity.getStringValue("description");
      if (description == null) {
        description = "";
      }
      
      // Detaches and drops containers from any earlier configuration, with its start, fault
      // handler and required properties, so the filters are loaded afresh.
      flushCache();
      start = null;
      faultHandler = null;
      required = null;
  
  
      if (Trace.isDebugEnabled()) {
        StringBuffer buf = new StringBuffer();
        buf.append("Circuit '");
        buf.append(name);
        buf.append("'");
        buf.append(" {");
        Trace.debug(buf.toString());
      }
      
      // The matching indentLeave is in the finally block, so indentation stays balanced when
      // loading throws.
      Trace.indentEnter();
      
      try {
        ESPK startKey = circuitEntity.getReferenceValue("start");
        Trace.debug("Starting filter: " + startKey.toString());
        ESPK faultKey = circuitEntity.getReferenceValue("fault");
        
        Trace.debug("Fault handler: " + faultKey.toString());
        // A missing start filter is only logged, not recorded in errorStatus, and start stays null.
        if (startKey.equals(EntityStore.ES_NULL_PK)) {
          Trace.error("There is no starting filter configured for the circuit: " +
                      PortableESPK.toPortableKey(factory.getStore(), circuitEntity.getPK()).terse());
        }
        else {
          start = loadFilter(factory, startKey);
        }
  
        // Without a fault key, faultHandler stays null.
        if (faultKey.equals(EntityStore.ES_NULL_PK)) {
          Trace.debug("There is no fault handler filter configured for the circuit: " + name + ", using default fault handler");
        }
        else {
          faultHandler = loadFilter(factory, faultKey);
        }
      }
      finally {
        Trace.indentLeave();
        Trace.debug("}");
      }
    }
    catch (Exception exp) {
      Trace.error("Error in circuit \"" + name + "\"", exp);
      StringBuffer buf = new StringBuffer();
      // An exception without a message contributes "Error".
      buf.append(exp.getMessage() == null ? "Error" : exp.getMessage());
      
      StringWriter sw = new StringWriter();
      exp.printStackTrace(new PrintWriter(sw));
      buf.append(" Stack trace:");
      buf.append(sw.toString());
      errorStatus = buf.toString();
    }
  }
  
  /**
   * The container is cached in createContainer before its branches are followed. A branch leading
   * back to an earlier filter therefore returns the cached one instead of recursing again.
   */
  private FilterContainerImpl loadFilter(ConfigContext factory, ESPK key) throws EntityStoreException {
    FilterContainerImpl filterContainer = allFilters.get(key);
    if (filterContainer != null) {
      return filterContainer;
    }

    filterContainer = createContainer(factory, key);

    Filter filter = filterContainer.getFilter();

    // follow the success flow of the filter
    ESPK success = filter.getSuccessNodePK();
    // Both null and the store's null key mean there is no branch.
    if (success != null && !success.equals(EntityStore.ES_NULL_PK)) {
      FilterContainerImpl successContainer = loadFilter(factory, success);
      filter.setSuccessNode(successContainer);
    }
    
    // follow the failure flow of the filter
    ESPK failure = filter.getFailureNodePK();
    if (failure != null && !failure.equals(EntityStore.ES_NULL_PK)) {
      FilterContainerImpl failureContainer = loadFilter(factory, failure);
      filter.setFailureNode(failureContainer);
    }
    
    return filterContainer;
  }
  
  public Map<ESPK, FilterContainerImpl> getFilterContainersMap() {
    return allFilters;
  }
  
   public Collection<FilterContainerImpl> getFilterContainers() {
     return allFilters.values();
   }

  //Constructs a container for a given filter entity key.
  private FilterContainerImpl createContainer(ConfigContext factory, ESPK key) throws EntityStoreException {
    FilterContainerImpl container = null;
    Entity entity = factory.getEntity(key);
    final String className = entity.getStringValue("class");

    try {

      container = (FilterContainerImpl)factory.createFilterContainer(entity);
      Filter filter = container.getFilter();
      // The back-link is set before configureFilter, so configure and attach can reach this
      // circuit.
      filter.circuit = this;
      if (Trace.isDebugEnabled()) {
        Trace.debug(TraceEntity.describeEntity(entity));
      }
      
      container.setFilter(filter);
      container.configureFilter(factory, entity);
      // Cached only after configuration succeeds, so a failing filter is never stored.
      allFilters.put(key, container);
    } catch (EntityStoreException e) {
      // Store errors pass through unchanged. Any other failure is wrapped with the filter's class
      // name.
      throw e;
    } catch (Exception e) {
      throw new EntityStoreException("cannot create filter from class " + className, e);
    }

    return container;
  }
  

  /** {@inheritDoc} */
  @Override
  public MessageProcessor getStartProcessor() {
    // Null when no start filter was loaded.
    return (MessageProcessor) start;
  }



  /** {@inheritDoc} */
  @Override
  public String getName() {
    return name;
  }
  

  /**
   * This will detach all the filters from the configuration cache.
   */
  public void flushCache() {
    // Every cached container gets filterDetached before the map is cleared.
    for (FilterContainerImpl container : allFilters.values()) {
      container.filterDetached();
    }
    allFilters.clear();
  }

  public String getDescription() {
    return description;
  }
  
}

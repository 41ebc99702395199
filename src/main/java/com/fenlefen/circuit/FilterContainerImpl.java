package com.fenlefen.circuit;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.FilterContainer;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.trace.Trace;

public class FilterContainerImpl implements FilterContainer{
  private Filter filter;
  private int attachCount;
  
  /**
   * Also sets the filter's circuit key. The container class needs an accessible no-argument
   * constructor.
   */
  public static FilterContainerImpl createFilterContainer(Class<? extends FilterContainerImpl> clazz, Filter filter, ESPK circuitPK) throws InstantiationException, IllegalAccessException {
    FilterContainerImpl container = clazz.newInstance();
    container.setFilter(filter);
    filter.setCircuitPK(circuitPK);
    return container;
  }
  
  public final Filter getFilter() {
    return filter;
  }

  public final void setFilter(Filter f) {
    filter = f;
  }

  public final void configureFilter(ConfigContext ctx, Entity entity) throws EntityStoreException {
    // Counters are reset so that each configuration is checked on its own.
    attachCount = 0;
    filter.configureCalledCount = 0;
    try {
      filter.configure(ctx, entity);
      filterAttached(ctx, entity);
    }
    catch (Throwable t) {
      throw new EntityStoreException("Failed to configure filter: " + (entity.getPK() == null ? entity.toString() :
                                                                       PortableESPK.toPortableKey(ctx.getStore(), entity.getPK()).toShorthandString()),
                                     t);
    }
    // Overrides of configure and filterAttached must each chain to super exactly once. Otherwise
    // configuration fails here even though no exception was thrown.
    if (attachCount != 1) {
      throw new RuntimeException("filter for entity " + entity + " did not call filterAttached chain");
    }
    if (filter.configureCalledCount != 1) {
      throw new RuntimeException("filter for entity " + entity + " did not call configure chain");
    }
  }
  
  /**
   * When this filter is attached. This is called after the filter has been configured, when it is put into
   * service.
   * 
   * @param ctx The configuration context
   * @param entity The entity to configure the filter from
   * @exception EntityStoreException If a configuration problem occurs
   */
  public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException  {
    // Subclass overrides must call super so configureFilter sees exactly one attach.
    attachCount++;
  }
  
  /**
   * When this filter is detached. This is called when a filter is no longer in service. The filter can release some
   * resources.
   * 
   */
  public void filterDetached() {
    if (Trace.isDebugEnabled()) {
      Trace.debug("Detaching filter: " + filter.getName());
    }
  }

}

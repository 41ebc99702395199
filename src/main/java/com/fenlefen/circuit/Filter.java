package com.fenlefen.circuit;

import com.fenlefen.common.util.ImmutablePropDefSet;
import com.fenlefen.common.util.ImmutablePropertiesSet;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base of every filter. It holds the property sets and the success and failure branch links.
 */
public abstract class Filter {
  /**
   * Empty set of property definitions.
   */
  public static Set<PropDef> EMPTY_PROP_DEF_SET = new ImmutablePropDefSet(new HashSet<PropDef>());

  /**
   * Empty set of property names.
   */
  public static Set<String> EMPTY_STRING_SET = new ImmutablePropertiesSet(new String[0]);

  /**
   * The filter <b>can</b> succeed.
   */
  public static final int CAN_SUCCEED = 1;

  /**
   * The filter <b>can</b> fail.
   */
  public static final int CAN_FAIL = 2;

  // the circuit this filter is part of.
  public CircuitImpl circuit;

  // Set of property definitions that this filter requires to operate.
  protected Set<PropDef> reqProps = new HashSet<PropDef>();

  // Set of property definitions that this filter defines as output.
  protected Set<PropDef> genProps = new HashSet<PropDef>();

  // Set of property definitions that this filter consumes
  protected Set<PropDef> consProps = new HashSet<PropDef>();

  protected String name;

  /**
   * Whether or not we should abort processing on a log failure.
   */
  private boolean abortProcessingOnLogError;

  private Entity entity;
  private ESPK circuitPK;
  private ESPK successNodePK;
  private ESPK failureNodePK;
  private FilterContainerImpl successNode;
  private FilterContainerImpl failureNode;
  /**
   * Counts configure calls. FilterContainerImpl resets it and requires exactly one, so subclass
   * overrides must call super.configure once.
   */
  int configureCalledCount;
  public ClassLoader contextLoader;

  /**
   * the set of properties that this filter might read.
   */
  public Set<PropDef> getReqProps() {
    // Returns the live set, not a copy, so changes made by callers affect this filter.
    return this.reqProps;
  }

  /**
   * The set of properties that this filter might generate.
   */
  public Set<PropDef> getGenProps() {
    return this.genProps;
  }

  /**
   * The set of properties that this filter might consume, i.e. not pass forwards.
   */
  public Set<PropDef> getConsProps() {
    return this.consProps;
  }

  /**
   * Each name is added with type Object.
   */
  public void addPropDefs(Set<PropDef> propDefs, Collection<String> props) {
    Iterator<String> it = props.iterator();
    while (it.hasNext()) {
      propDefs.add(new PropDef(it.next(), Object.class));
    }
  }

  /**
   * Bit flags. By default both outcomes are possible: 1 | 2 = 3.
   */
  public int getPossibleOutcomes() {
    return CAN_SUCCEED | CAN_FAIL;
  }

  public abstract Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException;

  public abstract Class<? extends FilterContainerImpl> getConfigPanelClass() throws ClassNotFoundException;

  public FilterContainerImpl getSuccessNode() {
    return successNode;

  }

  public FilterContainerImpl getFailureNode() {
    return failureNode;
  }

  public Entity getEntity() {
    return entity;
  }

  public String getName() {
    return (name);
  }

  public void setName(String name) {
    this.name = name;
  }
  protected ESPK getSuccessNodePK() {
    return successNodePK;
  }

  /**
   * Retrieves whether or not we should abort message processing on a log error.
   */
  public boolean shouldAbortProcessingOnLogError() {
    return abortProcessingOnLogError;
  }

  /**
   * Sets the abort processing on log failure property.
   */
  public void setShouldAbortProcessingOnLogError(boolean _abort) {
    abortProcessingOnLogError = _abort;
  }

  protected ESPK getFailureNodePK() {
    return failureNodePK;
  }

  protected void setSuccessNode(FilterContainerImpl fc) {
    this.successNode = fc;
  }

  protected void setFailureNode(FilterContainerImpl fc) {
    this.failureNode = fc;
  }

  /**
   * Base configuration: counts the call and applies the entity's common fields.
   */
  protected void configure(ConfigContext context, Entity entity) throws EntityStoreException {
    configureCalledCount++;
    setEntity(entity);
  }

  /**
   * The sets are cleared and the defaults restored before configure, so they reflect only the new
   * entity.
   */
  public void reconfigure(ConfigContext ctx, Entity entity) throws EntityStoreException {
    // we might have a new list of properties
    this.reqProps.clear();
    this.genProps.clear();
    this.consProps.clear();
    setDefaultPropertyDefs();


    this.configure(ctx, entity);
  }

  /**
   * Hook for subclasses to fill the property sets. It runs from this constructor, so an override
   * runs before the subclass's own field initialisers.
   */
  protected void setDefaultPropertyDefs() {
  }

  /**
   * The name falls back to "<anonymous>". The branch keys are read from the successNode and
   * failureNode fields.
   */
  public void setEntity(Entity entity) {
    this.entity = entity;
    this.name = entity.getStringValue("name");
    if (this.name == null) {
      this.name = "<anonymous>";
    }
    this.successNodePK = entity.getReferenceValue("successNode");
    this.failureNodePK = entity.getReferenceValue("failureNode");
    this.abortProcessingOnLogError = entity.getBooleanValue("abortProcessingOnLogError");
  }

  public ESPK getCircuitPK() {
    return circuitPK;
  }

  public void setCircuitPK(ESPK circuitPK) {
    this.circuitPK = circuitPK;
  }

  public Filter() {
    setDefaultPropertyDefs();
  }
}

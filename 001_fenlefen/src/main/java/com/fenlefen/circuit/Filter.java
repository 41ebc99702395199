/*
 * Base for configured message filters. setEntity copies the name, the success and failure node PKs
 * and the abort-on-log-error flag from a store entity, and each subclass names the
 * MessageProcessor class that does the work. Every filter keeps sets of required, generated and
 * consumed properties. setDefaultPropertyDefs seeds these sets from the constructor, and seeds
 * them again on reconfigure after the sets are cleared.
 */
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

public abstract class Filter
{
  public static Set<PropDef> EMPTY_PROP_DEF_SET = new ImmutablePropDefSet(new HashSet<PropDef>());
  public static Set<String> EMPTY_STRING_SET = new ImmutablePropertiesSet(new String[0]);

  /**
   * The outcome flags are bits: CAN_SUCCEED | CAN_FAIL is 3, which getPossibleOutcomes returns by
   * default.
   */
  public static final int CAN_SUCCEED = 1;
  public static final int CAN_FAIL = 2;
  public CircuitImpl circuit;
  protected Set<PropDef> reqProps = new HashSet<PropDef>();
  protected Set<PropDef> genProps = new HashSet<PropDef>();
  protected Set<PropDef> consProps = new HashSet<PropDef>();
  protected String name;
  private boolean abortProcessingOnLogError;
  private Entity entity;
  private ESPK successNodePK;
  private ESPK failureNodePK;
  private FilterContainerImpl successNode;
  private FilterContainerImpl failureNode;
  /**
   * Counts the configure calls on this instance; each reconfigure adds one through configure.
   */
  int configureCalledCount;

  public ClassLoader contextLoader;

  public Set<PropDef> getReqProps()
  {
    return this.reqProps;
  }

  public Set<PropDef> getGenProps()
  {
    return this.genProps;
  }

  public Set<PropDef> getConsProps()
  {
    return this.consProps;
  }

  /**
   * Each name becomes a PropDef of type Object, so no specific value type is recorded.
   */
  public void addPropDefs(Set<PropDef> propDefs, Collection<String> props)
  {
    Iterator<String> i = props.iterator();
    while (i.hasNext())
    {
      String propDef = i.next();
      propDefs.add(new PropDef(propDef, Object.class));
    }
  }

  public int getPossibleOutcomes()
  {
    return 3;
  }

  public abstract Class<? extends MessageProcessor> getMessageProcessorClass()
    throws ClassNotFoundException;

  public FilterContainerImpl getSuccessNode()
  {
    return this.successNode;
  }

  public FilterContainerImpl getFailureNode()
  {
    return this.failureNode;
  }

  public Entity getEntity() {
    return this.entity;
  }

  public String getName() {
    return this.name;
  }



  public void setName(String name) {
    this.name = name;
  }

  protected ESPK getSuccessNodePK()
  {
    return this.successNodePK;
  }

  public boolean shouldAbortProcessingOnLogError() {
    return this.abortProcessingOnLogError;
  }

  public void setShouldAbortProcessingOnLogError(boolean _abort) {
    this.abortProcessingOnLogError = _abort;
  }

  protected ESPK getFailureNodePK()
  {
    return this.failureNodePK;
  }

  protected void setSuccessNode(FilterContainerImpl fc) {
    this.successNode = fc;
  }

  protected void setFailureNode(FilterContainerImpl fc) {
    this.failureNode = fc;
  }

  protected void configure(ConfigContext context, Entity entity)
    throws EntityStoreException
  {
    // A subclass that overrides configure keeps this count and the entity fields only if it calls
    // super.configure.
    this.configureCalledCount += 1;

    setEntity(entity);
  }

  public void reconfigure(ConfigContext ctx, Entity entity)
    throws EntityStoreException
  {
    // The sets are emptied before the defaults are added back, which drops the properties of the
    // earlier configuration.
    this.reqProps.clear();
    this.genProps.clear();
    this.consProps.clear();
    setDefaultPropertyDefs();
    configure(ctx, entity);
  }

  public void setEntity(Entity entity) {
    this.entity = entity;
    this.name = entity.getStringValue("name");
    // A missing name becomes "<anonymous>".
    if (this.name == null) this.name = "<anonymous>";
    this.successNodePK = entity.getReferenceValue("successNode");
    this.failureNodePK = entity.getReferenceValue("failureNode");
    this.abortProcessingOnLogError = entity.getBooleanValue("abortProcessingOnLogError");
  }

  private ESPK circuitPK;

  public ESPK getCircuitPK() {
    return this.circuitPK;
  }

  public void setCircuitPK(ESPK circuitPK) {
    this.circuitPK = circuitPK;
  }

  public Filter() {
    // This runs before any subclass field initializers, so an override can rely only on fields
    // declared in Filter, such as reqProps.
    setDefaultPropertyDefs();
  }
  protected void setDefaultPropertyDefs() {
  }
}

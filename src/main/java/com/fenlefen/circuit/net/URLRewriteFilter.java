/*
 * Configures a URL rewrite step: the entity's "url" expression becomes a Selector yielding a URI,
 * which URLRewriteProcessor evaluates per message to replace the request URI. The GUI panel and
 * processor classes are loaded by name when asked for, and the step reports success as its only
 * outcome.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.circuit.VariablePropertiesFilter;
import com.fenlefen.common.util.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.net.URI;
import java.net.URISyntaxException;

public class URLRewriteFilter extends VariablePropertiesFilter {  
  private static String GUI_CLASSNAME = "com.fenlefen.client.manager.filter.net.URLRewriteGUIFilter";
  private static String PROC_CLASSNAME = "com.fenlefen.circuit.net.URLRewriteProcessor";
  public Selector<URI> urlSelector;

  protected void setDefaultPropertyDefs(){
    // Declares http.request.uri, typed as URI, as the property this step generates.
    genProps.add(new PropDef("http.request.uri", URI.class));
  }

  public void configure(ConfigContext cfgContext, Entity entity) throws EntityStoreException {
    super.configure(cfgContext,entity);
    try {
      configure(entity.getStringValue("url"));
    } catch (URISyntaxException urlse) {
      throw new EntityStoreException("cannot parse URI",urlse);
    }
  }

  /**
   * @param url the URL expression
   * @throws URISyntaxException if the selector cannot be created from the expression
   */
  public void configure(String url) throws URISyntaxException {
    // Any RuntimeException from building the selector is rethrown as URISyntaxException carrying
    // the expression, which the entity-based configure then wraps in EntityStoreException.
    try {
      urlSelector = new Selector<>(url,URI.class);
    }
    catch (RuntimeException re){
      throw new URISyntaxException(url,re.getMessage());
    }
  }

  /**
   * Throws ClassNotFoundException if the named class cannot be loaded, and ClassCastException if
   * it is not a FilterContainerImpl.
   */
  public Class<? extends FilterContainerImpl> getConfigPanelClass() throws ClassNotFoundException {
    return Class.forName(GUI_CLASSNAME).asSubclass(FilterContainerImpl.class);
  }

  public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException {
    return Class.forName(PROC_CLASSNAME).asSubclass(MessageProcessor.class);
  }

  public int getPossibleOutcomes() {
    return CAN_SUCCEED;
  }
}

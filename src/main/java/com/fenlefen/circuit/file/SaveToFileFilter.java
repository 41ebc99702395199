package com.fenlefen.circuit.file;

import com.fenlefen.circuit.DefaultFilter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * Saves the message's content to a file: "directory" and "fileName" (default ${id}.out), both
 * of which may hold ${...} selectors.
 */
public class SaveToFileFilter extends DefaultFilter {
  @Override
  public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
    super.configure(ctx, entity);
  }

  @Override
  public Class<? extends MessageProcessor> getMessageProcessorClass() {
    return SaveToFileProcessor.class;
  }

  /**
   * It has no configuration panel.
   */
  @Override
  public Class<? extends FilterContainerImpl> getConfigPanelClass() {
    return null;
  }
}

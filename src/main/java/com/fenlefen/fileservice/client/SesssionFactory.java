package com.fenlefen.fileservice.client;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.io.IOException;

/**
 * Opens sessions to the server that a filter entity names.
 */
public interface SesssionFactory {
  /**
   * Reads the server settings (host, port, username, password, ...) from the filter's entity.
   */
  void configure(ConfigContext ctx, Entity entity) throws EntityStoreException;

  /**
   * Connects and logs in with the settings resolved against the message.
   */
  Session connect(Message m) throws IOException, MissingPropertyException;
}

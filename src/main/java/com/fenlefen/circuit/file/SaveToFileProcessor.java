/*
 * Writes a message's body to a file whose directory and name are resolved for each message.
 * filterAttached builds both selectors once, and invoke relies on them to substitute the message's
 * values before it writes. A write failure aborts the policy.
 */
package com.fenlefen.circuit.file;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the message's content.body (nothing if it has none) to the configured file, creating
 * its directory and replacing a file of that name.
 */
public class SaveToFileProcessor extends MessageProcessor {
  private Selector<String> directory;
  private Selector<String> fileName;

  @Override
  public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
    super.filterAttached(ctx, entity);
    directory = new Selector<String>(entity.getStringValue("directory"), String.class);
    String name = entity.getStringValue("fileName");
    // Without a configured name, each message is saved as its id followed by ".out".
    fileName = new Selector<String>(name == null ? "${id}.out" : name, String.class);
  }

  @Override
  public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
    File dir = new File(directory.substitute(m));
    File file = new File(dir, fileName.substitute(m));
    Body body = (Body) m.get("content.body");
    try {
      // The result of mkdirs is not checked. A directory that cannot be made surfaces as an
      // IOException when the stream is opened.
      dir.mkdirs();
      // FileOutputStream truncates an existing file. try-with-resources closes it even when the
      // write fails.
      try (OutputStream out = new FileOutputStream(file)) {
        if (body != null) {
          body.write(out, 0);
        }
      }
    } catch (IOException e) {
      // Wrapping the IOException in CircuitAbortException aborts the policy rather than letting
      // the filter fail quietly.
      throw new CircuitAbortException("cannot save the message to " + file, e);
    }
    Trace.info("message saved to " + file);
    return true;
  }
}

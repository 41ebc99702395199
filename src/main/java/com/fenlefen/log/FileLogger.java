package com.fenlefen.log;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Appends each log message, as one LogFormatter line, to the file its entity names ("file", which
 * may hold ${env.*} settings). A payload follows its line.
 */
public class FileLogger implements Logger {
  private final LogFormatter formatter = new LogFormatter();
  private OutputStream out;

  @Override
  public void configure(EntityStore es, PasswordCipher cipher, Entity loggerToConfigure) throws EntityStoreException {
    File file = new File(new Selector<String>(loggerToConfigure.getStringValue("file"), String.class).substitute(Dictionary.empty));
    try {
      if (file.getAbsoluteFile().getParentFile() != null) {
        file.getAbsoluteFile().getParentFile().mkdirs();
      }
      out = new FileOutputStream(file, true);
    } catch (IOException e) {
      throw new EntityStoreException("cannot open log file " + file, e);
    }
  }

  @Override
  public void writeLog(LogMessage logMessage, Message m) throws LoggingException {
    write(formatter.formatLog(logMessage), null);
  }

  @Override
  public void logMessagePayload(LogMessage logMessage, Message m, LogFormatter logFormatter) throws LoggingException {
    write(logFormatter.formatLog(logMessage), logMessage.getPayload());
  }

  private synchronized void write(String line, byte[] payload) throws LoggingException {
    try {
      out.write(line.getBytes(StandardCharsets.UTF_8));
      if (payload != null) {
        out.write(payload);
        out.write('\n');
      }
      out.flush();
    } catch (IOException e) {
      throw new LoggingException("cannot write to the log file", e);
    }
  }

  @Override
  public synchronized void flush() {
    try {
      out.flush();
    } catch (IOException e) {
      // nothing is buffered here
    }
  }

  @Override
  public synchronized void close() {
    try {
      out.close();
    } catch (IOException e) {
      // already closed
    }
  }
}

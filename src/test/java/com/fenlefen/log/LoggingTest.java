/*
 * Starts the example store's gateway, sends requests whose filters log, and reads the store's log
 * file to compare level, text, filter type and filter name of each line. Each id or payload is
 * made unique with System.nanoTime, so lines left in the same file by earlier runs never match.
 * The last test drives LogManager directly with two ListLogger instances and needs no gateway.
 */
package com.fenlefen.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.dwe.Gateway;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

import java.net.http.HttpRequest.BodyPublishers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example store's logger: filter results as their log masks ask, and payloads.
 */
class LoggingTest {
  /**
   * The file the tests read, relative to the working directory.
   */
  private static final Path LOG = Path.of("target/logs/gateway.log");
  /**
   * Groups: the first word (level), the text in single quotes, then one word (filter type) and the
   * rest (filter name).
   */
  private static final Pattern LINE = Pattern.compile("(\\w+) .* '(.*)' (\\S+) (.*)");
  private static Gateway gw;

  @BeforeAll
  static void start() throws Exception {
    gw = new Gateway("conf/gateway.xml");
  }

  @AfterAll
  static void stop() throws Exception {
    gw.service.stop();
  }

  /**
   * Level, text, filter type and name of each log line that mentions the text.
   */
  static List<String> logged(String text) throws Exception {
    return Files.readAllLines(LOG).stream().filter(l -> l.contains(text)).map(l -> {
      Matcher m = LINE.matcher(l);
      // Lines the pattern does not fit are kept whole, so an unexpected format shows up in the
      // assertion message.
      return m.matches() ? m.group(1) + " " + m.group(2) + " " + m.group(3) + " " + m.group(4) : l;
    }).toList();
  }

  @Test
  void logsTheResultsTheMasksAskFor() throws Exception {
    String id = String.valueOf(System.nanoTime());
    assertEquals(200, gw.send(gw.request("/log/result/" + id)).statusCode());
    assertEquals(404, gw.send(gw.request("/log/result/x" + id)).statusCode());
    assertEquals(503, gw.send(gw.request("/log/fatal/" + id)).statusCode());
    // The 404 request logs two lines, the path filter's failure and then the success of the status
    // filter its mask asks for; the list keeps the file's order.
    assertEquals(List.of("SUCCESS id found in /log/result/" + id + " PathParameterFilter Numeric id",
                         "FAILURE no id in /log/result/x" + id + " PathParameterFilter Numeric id",
                         "SUCCESS status set by the path's mask for /log/result/x" + id + " SetHTTPStatusFilter Not found",
                         "FATAL routing aborted for /log/fatal/" + id + " DynamicRouterFilter Route"),
                 logged(id));
  }

  @Test
  void logsTheReceivedRequestAndTheSentResponse() throws Exception {
    String body = "payload " + System.nanoTime();
    assertEquals(body, gw.send(gw.request("/log/payload").POST(BodyPublishers.ofString(body)).header("Content-Type", "text/plain")).body());
    Pattern entry = Pattern.compile("SUCCESS [^\n]* 'Message payload logged by Log Message Payload Filter' Unknown Log Message Payload Filter\n"
        + "POST /log/payload HTTP/1.1\r\n[^\n]*\r\n(.+\r\n)*Content-Type: text/plain\r\n\r\n" + body + "\n");
    // the sent response is logged once it is sent
    for (int i = 0; i < 50 && count(entry) < 2; i++) {
      Thread.sleep(100);
    }
    assertEquals(2, count(entry));
  }

  /** A logger that fails does not keep the entry from the loggers after it. */
  @Test
  void aFailingLoggerDoesNotStopTheLaterOnes() throws Exception {
    List<String> written = new ArrayList<String>();
    LogManager manager = new LogManager();
    // This logger's list is null, so each write throws LoggingException ahead of the second
    // logger.
    manager.addLogger(new ListLogger(null));
    manager.addLogger(new ListLogger(written));
    // The Message argument is null; neither ListLogger reads it.
    manager.writeLog(new LogMessage(1, System.currentTimeMillis(), "entry", "Filter", "id"), null);
    assertEquals(List.of("entry"), written);
  }

  /** Adds each entry's text to its list; fails each write when it has none. */
  static class ListLogger implements Logger {
    private final List<String> lines;

    ListLogger(List<String> lines) {
      this.lines = lines;
    }

    public void writeLog(LogMessage logMessage, Message m) throws LoggingException {
      if (lines == null) {
        throw new LoggingException("log unavailable");
      }
      lines.add(logMessage.getLogText());
    }

    public void logMessagePayload(LogMessage logMessage, Message m, LogFormatter logFormatter) {}

    public void close() {}

    public void configure(EntityStore es, PasswordCipher cipher, Entity entity) {}

    public void flush() {}
  }

  /**
   * Rereads the whole log on every call and counts non-overlapping matches.
   */
  private static long count(Pattern p) throws Exception {
    return p.matcher(Files.readString(LOG)).results().count();
  }
}

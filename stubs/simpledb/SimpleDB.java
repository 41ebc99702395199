/*
 * A stand-in for Amazon SimpleDB on loopback, for the gateway's tests and its example store: one
 * Java file on the JDK's HttpServer, no dependencies. It answers SimpleDB's query API (form POSTs
 * to /, API version 2009-04-15) from domains and items kept in memory: CreateDomain, PutAttributes
 * and Select (select * or a list of attribute names from a domain, its name backquoted or not,
 * optionally where conditions name = 'value' joined by and). Reads are always consistent;
 * request signatures are not checked. Run: java stubs/simpledb/SimpleDB.java [port] (9330 unless
 * given); it listens on 127.0.0.1.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleDB {
  /** A where condition: an attribute name and a quoted value. */
  private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'");
  private static final Pattern SELECT = Pattern.compile("select\\s+(.+?)\\s+from\\s+`?([^`\\s]+)`?(?:\\s+where\\s+("
      + CONDITION + "(?:\\s+and\\s+" + CONDITION + ")*))?", Pattern.CASE_INSENSITIVE);

  /** domain -> item name -> attribute name -> values; requests run one at a time on the server's thread */
  private static final Map<String, Map<String, Map<String, Set<String>>>> domains = new TreeMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9330;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange x) throws IOException {
        SimpleDB.handle(x);
      }
    });
    server.start();
    System.out.println("SimpleDB stand-in listening on 127.0.0.1:" + port);
  }

  static class SdbError extends Exception {
    final String code;

    SdbError(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  private static void handle(HttpExchange x) throws IOException {
    ByteArrayOutputStream form = new ByteArrayOutputStream();
    InputStream in = x.getRequestBody();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1;) {
      form.write(buffer, 0, n);
    }
    Map<String, String> p = new HashMap<>();
    for (String part : form.toString("UTF-8").split("&")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
      }
    }
    String action = p.get("Action");
    int status = 200;
    String body;
    try {
      // Every answer reports the same fixed BoxUsage, whereas SimpleDB reports the machine usage
      // of each request.
      body = "<" + action + "Response xmlns=\"http://sdb.amazonaws.com/doc/2009-04-15/\">" + run(action, p)
          + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId><BoxUsage>0.0000219907</BoxUsage></ResponseMetadata></"
          + action + "Response>";
    } catch (SdbError e) {
      status = 400;
      body = "<Response><Errors><Error><Code>" + e.code + "</Code><Message>" + xml(e.getMessage())
          + "</Message><BoxUsage>0.0000219907</BoxUsage></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>";
    }
    byte[] bytes = ("<?xml version=\"1.0\"?>\n" + body).getBytes("UTF-8");
    x.getResponseHeaders().set("Content-Type", "text/xml");
    x.sendResponseHeaders(status, bytes.length);
    OutputStream out = x.getResponseBody();
    out.write(bytes);
    out.close();
  }

  private static String run(String action, Map<String, String> p) throws SdbError {
    if ("CreateDomain".equals(action)) {
      domains.putIfAbsent(p.get("DomainName"), new TreeMap<>());
      return "";
    }
    if ("PutAttributes".equals(action)) {
      Map<String, Map<String, Set<String>>> d = domain(p.get("DomainName"));
      Map<String, Set<String>> item = d.get(p.get("ItemName"));
      if (item == null) {
        item = new LinkedHashMap<>();
        d.put(p.get("ItemName"), item);
      }
      // Expected.* conditions of a conditional put are ignored in this stub, unlike SimpleDB,
      // which checks them before writing.
      for (int i = 1; p.containsKey("Attribute." + i + ".Name"); i++) {
        if ("true".equals(p.get("Attribute." + i + ".Replace"))) {
          item.remove(p.get("Attribute." + i + ".Name"));
        }
      }
      for (int i = 1; p.containsKey("Attribute." + i + ".Name"); i++) {
        String name = p.get("Attribute." + i + ".Name");
        Set<String> values = item.get(name);
        if (values == null) {
          values = new LinkedHashSet<>();
          item.put(name, values);
        }
        values.add(p.getOrDefault("Attribute." + i + ".Value", ""));
      }
      return "";
    }
    if ("Select".equals(action)) {
      return "<SelectResult>" + select(p.get("SelectExpression")) + "</SelectResult>";
    }
    throw new SdbError("InvalidAction", "The action " + action + " is not valid for this web service.");
  }

  private static Map<String, Map<String, Set<String>>> domain(String name) throws SdbError {
    Map<String, Map<String, Set<String>>> d = domains.get(name);
    if (d == null) {
      throw new SdbError("NoSuchDomain", "The specified domain does not exist.");
    }
    return d;
  }

  /** The items of the select expression, each with the selected attributes (all for *). */
  private static String select(String expression) throws SdbError {
    Matcher m = SELECT.matcher(expression);
    if (!m.matches()) {
      throw new SdbError("InvalidQueryExpression", "The specified query expression syntax is not valid.");
    }
    List<String> output = m.group(1).equals("*") ? null : Arrays.asList(m.group(1).split("\\s*,\\s*"));
    Map<String, Map<String, Set<String>>> d = domain(m.group(2));
    String where = m.group(3) == null ? "" : m.group(3);
    StringBuilder sb = new StringBuilder();
    // All matching items come back in one answer, sorted by item name, with no NextToken, unlike
    // SimpleDB, which pages Select results and returns a NextToken for the rest.
    items:
    for (Map.Entry<String, Map<String, Set<String>>> e : d.entrySet()) {
      for (Matcher c = CONDITION.matcher(where); c.find();) {
        Set<String> values = e.getValue().get(c.group(1));
        if (values == null || !values.contains(c.group(2))) {
          continue items;
        }
      }
      sb.append("<Item><Name>").append(xml(e.getKey())).append("</Name>");
      for (Map.Entry<String, Set<String>> a : e.getValue().entrySet()) {
        if (output == null || output.contains(a.getKey())) {
          for (String v : a.getValue()) {
            sb.append("<Attribute><Name>").append(xml(a.getKey())).append("</Name><Value>").append(xml(v)).append("</Value></Attribute>");
          }
        }
      }
      sb.append("</Item>");
    }
    return sb.toString();
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;");
  }
}

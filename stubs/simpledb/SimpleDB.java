/*
 * A stand-in for Amazon SimpleDB on loopback, for the gateway's tests and its example store: one
 * Java file on the JDK's HttpServer, no dependencies. It answers SimpleDB's query API (form POSTs
 * or GETs to /, API version 2009-04-15) from domains and items kept in memory: CreateDomain,
 * PutAttributes and Select (output *, itemName(), count(*) or attribute names; where with =, !=,
 * <, <=, >, >=, like, not like, between, in, is [not] null, every(), itemName(), and, or, not,
 * parentheses; order by; limit).
 * Request signatures are not checked. Run: java stubs/simpledb/SimpleDB.java [port] (9330 unless
 * given); it listens on 127.0.0.1.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class SimpleDB {
  /** domain -> item name -> attribute name -> values */
  private final Map<String, Map<String, Map<String, Set<String>>>> domains = new TreeMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9330;
    SimpleDB db = new SimpleDB();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", db::handle);
    server.start();
    System.out.println("SimpleDB stand-in listening on 127.0.0.1:" + port);
  }

  static class SdbError extends RuntimeException {
    final String code;

    SdbError(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  private void handle(HttpExchange x) throws IOException {
    String query = x.getRequestURI().getRawQuery();
    String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> p = new LinkedHashMap<>();
    for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String action = p.getOrDefault("Action", "");
    int status = 200;
    String body;
    try {
      String result;
      synchronized (this) {
        result = run(action, p);
      }
      body = "<" + action + "Response xmlns=\"http://sdb.amazonaws.com/doc/2009-04-15/\">" + result
          + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId><BoxUsage>0.0000219907</BoxUsage></ResponseMetadata></"
          + action + "Response>";
    } catch (SdbError e) {
      status = 400;
      body = "<Response><Errors><Error><Code>" + e.code + "</Code><Message>" + xml(e.getMessage())
          + "</Message><BoxUsage>0.0000219907</BoxUsage></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>";
    }
    byte[] bytes = ("<?xml version=\"1.0\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "text/xml");
    x.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String run(String action, Map<String, String> p) {
    switch (action) {
      case "CreateDomain":
        domains.putIfAbsent(required(p, "DomainName"), new TreeMap<>());
        return "";
      case "PutAttributes": {
        Map<String, Set<String>> item = domain(p).computeIfAbsent(required(p, "ItemName"), k -> new LinkedHashMap<>());
        for (int i = 1; p.containsKey("Attribute." + i + ".Name"); i++) {
          String name = p.get("Attribute." + i + ".Name");
          if ("true".equals(p.get("Attribute." + i + ".Replace"))) {
            item.remove(name);
          }
        }
        for (int i = 1; p.containsKey("Attribute." + i + ".Name"); i++) {
          item.computeIfAbsent(p.get("Attribute." + i + ".Name"), k -> new LinkedHashSet<>()).add(p.getOrDefault("Attribute." + i + ".Value", ""));
        }
        return "";
      }
      case "Select":
        return "<SelectResult>" + new Select(required(p, "SelectExpression")).run() + "</SelectResult>";
      default:
        throw new SdbError("InvalidAction", "The action " + action + " is not valid for this web service.");
    }
  }

  private Map<String, Map<String, Set<String>>> domain(Map<String, String> p) {
    return domain(required(p, "DomainName"));
  }

  private Map<String, Map<String, Set<String>>> domain(String name) {
    Map<String, Map<String, Set<String>>> d = domains.get(name);
    if (d == null) {
      throw new SdbError("NoSuchDomain", "The specified domain does not exist.");
    }
    return d;
  }

  private static String required(Map<String, String> p, String name) {
    String v = p.get(name);
    if (v == null || v.isEmpty()) {
      throw new SdbError("MissingParameter", "The request must contain the parameter " + name);
    }
    return v;
  }

  private static String attributes(Map<String, Set<String>> item, List<String> only) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Set<String>> a : item.entrySet()) {
      if (only == null || only.contains(a.getKey())) {
        for (String v : a.getValue()) {
          sb.append("<Attribute><Name>").append(xml(a.getKey())).append("</Name><Value>").append(xml(v)).append("</Value></Attribute>");
        }
      }
    }
    return sb.toString();
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * One select expression: parsed on construction, run against the domains.
   */
  private class Select {
    private final List<String[]> tokens = new ArrayList<>();
    private int pos;

    Select(String expression) {
      tokenize(expression);
    }

    /**
     * Each token is {kind, text}: kind v (quoted value), q (backquoted name), n (word), o (operator
     * or punctuation).
     */
    private void tokenize(String s) {
      int i = 0;
      while (i < s.length()) {
        char c = s.charAt(i);
        if (Character.isWhitespace(c)) {
          i++;
        } else if (c == '\'' || c == '"' || c == '`') {
          StringBuilder sb = new StringBuilder();
          int j = i + 1;
          for (; j < s.length(); j++) {
            if (s.charAt(j) == c) {
              if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                sb.append(c);
                j++;
              } else {
                break;
              }
            } else {
              sb.append(s.charAt(j));
            }
          }
          if (j >= s.length()) {
            throw invalid("unterminated quote");
          }
          tokens.add(new String[] {c == '`' ? "q" : "v", sb.toString()});
          i = j + 1;
        } else if ("(),*".indexOf(c) >= 0) {
          tokens.add(new String[] {"o", String.valueOf(c)});
          i++;
        } else if ("=!<>".indexOf(c) >= 0) {
          int j = i + 1;
          while (j < s.length() && "=<>".indexOf(s.charAt(j)) >= 0) {
            j++;
          }
          tokens.add(new String[] {"o", s.substring(i, j)});
          i = j;
        } else {
          int j = i;
          while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_$.-".indexOf(s.charAt(j)) >= 0)) {
            j++;
          }
          if (j == i) {
            throw invalid("unexpected character " + c);
          }
          tokens.add(new String[] {"n", s.substring(i, j)});
          i = j;
        }
      }
    }

    private SdbError invalid(String why) {
      return new SdbError("InvalidQueryExpression", "The specified query expression syntax is not valid: " + why);
    }

    private String[] peek() {
      return pos < tokens.size() ? tokens.get(pos) : new String[] {"", ""};
    }

    /** Whether the next token is the (unquoted) word or operator, which is then taken. */
    private boolean accept(String word) {
      String[] t = peek();
      if ((t[0].equals("n") || t[0].equals("o")) && t[1].equalsIgnoreCase(word)) {
        pos++;
        return true;
      }
      return false;
    }

    private void expect(String word) {
      if (!accept(word)) {
        throw invalid("expected " + word + " at " + peek()[1]);
      }
    }

    private String name() {
      String[] t = peek();
      if (!t[0].equals("n") && !t[0].equals("q")) {
        throw invalid("expected a name at " + t[1]);
      }
      pos++;
      return t[1];
    }

    private String value() {
      String[] t = peek();
      if (!t[0].equals("v")) {
        throw invalid("expected a quoted value at " + t[1]);
      }
      pos++;
      return t[1];
    }

    String run() {
      expect("select");
      List<String> output = new ArrayList<>();
      boolean count = false;
      boolean namesOnly = false;
      if (accept("*")) {
        output = null;
      } else if (accept("count")) {
        expect("(");
        expect("*");
        expect(")");
        count = true;
      } else if (accept("itemName")) {
        expect("(");
        expect(")");
        namesOnly = true;
      } else {
        do {
          output.add(name());
        } while (accept(","));
      }
      expect("from");
      Map<String, Map<String, Set<String>>> d = domain(name());
      Predicate<Map.Entry<String, Map<String, Set<String>>>> where = e -> true;
      if (accept("where")) {
        where = or();
      }
      Comparator<Map.Entry<String, Map<String, Set<String>>>> order = null;
      if (accept("order")) {
        expect("by");
        Function<Map.Entry<String, Map<String, Set<String>>>, Set<String>> sortKey = attribute();
        order = Comparator.comparing(e -> sortKey.apply(e).stream().min(String::compareTo).orElse(null),
            Comparator.nullsLast(Comparator.naturalOrder()));
        if (accept("desc")) {
          order = order.reversed();
        } else {
          accept("asc");
        }
      }
      int limit = 100;
      if (accept("limit")) {
        try {
          limit = Integer.parseInt(name());
        } catch (NumberFormatException e) {
          throw invalid("limit is not a number");
        }
      }
      if (pos < tokens.size()) {
        throw invalid("unexpected " + peek()[1]);
      }
      List<Map.Entry<String, Map<String, Set<String>>>> items = new ArrayList<>();
      for (Map.Entry<String, Map<String, Set<String>>> e : d.entrySet()) {
        if (where.test(e)) {
          items.add(e);
        }
      }
      if (order != null) {
        items.sort(order);
      }
      StringBuilder sb = new StringBuilder();
      if (count) {
        return "<Item><Name>Domain</Name><Attribute><Name>Count</Name><Value>" + items.size() + "</Value></Attribute></Item>";
      }
      for (Map.Entry<String, Map<String, Set<String>>> e : items.subList(0, Math.min(limit, items.size()))) {
        sb.append("<Item><Name>").append(xml(e.getKey())).append("</Name>");
        if (!namesOnly) {
          sb.append(attributes(e.getValue(), output));
        }
        sb.append("</Item>");
      }
      return sb.toString();
    }

    private Predicate<Map.Entry<String, Map<String, Set<String>>>> or() {
      Predicate<Map.Entry<String, Map<String, Set<String>>>> p = and();
      while (accept("or")) {
        p = p.or(and());
      }
      return p;
    }

    private Predicate<Map.Entry<String, Map<String, Set<String>>>> and() {
      Predicate<Map.Entry<String, Map<String, Set<String>>>> p = not();
      while (accept("and")) {
        p = p.and(not());
      }
      return p;
    }

    private Predicate<Map.Entry<String, Map<String, Set<String>>>> not() {
      if (accept("not")) {
        return not().negate();
      }
      if (accept("(")) {
        Predicate<Map.Entry<String, Map<String, Set<String>>>> p = or();
        expect(")");
        return p;
      }
      return comparison();
    }

    /** The values that a comparison reads: itemName(), every(name) or a name. */
    private Function<Map.Entry<String, Map<String, Set<String>>>, Set<String>> attribute() {
      if (accept("itemName")) {
        expect("(");
        expect(")");
        return e -> Set.of(e.getKey());
      }
      String name = name();
      return e -> e.getValue().getOrDefault(name, Set.of());
    }

    private Predicate<Map.Entry<String, Map<String, Set<String>>>> comparison() {
      boolean every = accept("every");
      if (every) {
        expect("(");
      }
      Function<Map.Entry<String, Map<String, Set<String>>>, Set<String>> values = attribute();
      if (every) {
        expect(")");
      }
      Predicate<String> test;
      if (accept("is")) {
        boolean negated = accept("not");
        expect("null");
        return e -> values.apply(e).isEmpty() != negated;
      } else if (accept("between")) {
        String low = value();
        expect("and");
        String high = value();
        test = v -> v.compareTo(low) >= 0 && v.compareTo(high) <= 0;
      } else if (accept("in")) {
        expect("(");
        List<String> in = new ArrayList<>();
        do {
          in.add(value());
        } while (accept(","));
        expect(")");
        test = in::contains;
      } else {
        boolean negated = accept("not");
        if (negated || accept("like")) {
          if (negated) {
            expect("like");
          }
          Pattern like = Pattern.compile(("\\Q" + value() + "\\E").replace("%", "\\E.*\\Q"), Pattern.DOTALL);
          test = v -> like.matcher(v).matches() != negated;
        } else {
          String op = peek()[0].equals("o") ? tokens.get(pos++)[1] : "";
          String operand = value();
          switch (op) {
            case "=": test = v -> v.equals(operand); break;
            case "!=": test = v -> !v.equals(operand); break;
            case "<": test = v -> v.compareTo(operand) < 0; break;
            case "<=": test = v -> v.compareTo(operand) <= 0; break;
            case ">": test = v -> v.compareTo(operand) > 0; break;
            case ">=": test = v -> v.compareTo(operand) >= 0; break;
            default: throw invalid("unknown operator " + op);
          }
        }
      }
      Predicate<String> t = test;
      return e -> {
        Set<String> vs = values.apply(e);
        return every ? !vs.isEmpty() && vs.stream().allMatch(t) : vs.stream().anyMatch(t);
      };
    }
  }
}

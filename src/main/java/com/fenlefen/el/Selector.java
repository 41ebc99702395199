package com.fenlefen.el;

import com.fenlefen.common.Dictionary;
import com.fenlefen.mime.Body;
import com.fenlefen.system.Util;

import java.beans.FeatureDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.el.ValueExpression;

/**
 * A text with ${...} expressions, evaluated against a Dictionary (such as a Message) and converted
 * to the requested class. A dotted name such as http.request.uri is looked up whole; where a
 * shorter name holds a value, the rest of the name reads that value's properties. A name the
 * dictionary lacks is null, or empty inside a longer text; env.* names the dictionary lacks are
 * read from the Java system properties.
 */
public class Selector<T> {
  private static final ExpressionFactory factory = ExpressionFactory.newInstance();
  private static final Pattern NAME = Pattern.compile("(?<![\\w.\\]$])[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)*");
  private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("true", "false", "null", "empty", "not", "and", "or", "eq", "ne", "lt", "gt", "le", "ge", "div", "mod", "instanceof"));

  private final String literal;
  private final Class<T> type;
  private final ValueExpression expression;

  public Selector(String literal, Class<T> type) {
    this.literal = literal;
    this.type = type;
    this.expression = literal == null ? null
        : factory.createValueExpression(new StandardELContext(factory), literal.replace("#{", "\\#{"), Object.class);
  }

  public String getLiteral() {
    return literal;
  }

  public boolean containsWildcards() {
    return literal != null && literal.contains("${");
  }

  /**
   * The dictionary names that the expressions read.
   */
  public Collection<? extends String> getWildcardRefs() {
    Set<String> refs = new LinkedHashSet<String>();
    if (literal == null) {
      return refs;
    }
    for (int start = literal.indexOf("${"); start >= 0; start = literal.indexOf("${", start + 2)) {
      if (start > 0 && literal.charAt(start - 1) == '\\') {
        continue;
      }
      int end = literal.indexOf('}', start);
      String expr = literal.substring(start + 2, end < 0 ? literal.length() : end).replaceAll("\"[^\"]*\"|'[^']*'", " ");
      Matcher m = NAME.matcher(expr);
      while (m.find()) {
        if (!KEYWORDS.contains(m.group())) {
          refs.add(m.group());
        }
      }
    }
    return refs;
  }

  @SuppressWarnings("unchecked")
  public T substitute(Dictionary d) {
    Object v = null;
    if (expression != null) {
      StandardELContext ctx = new StandardELContext(factory);
      ctx.addELResolver(new DictionaryResolver(d));
      v = expression.getValue(ctx);
    }
    if (v instanceof Name) {
      v = null;
    }
    if (v == null || type.isInstance(v)) {
      return (T) v;
    }
    if (type == String.class) {
      return (T) (v instanceof Body ? bodyText((Body) v) : v.toString());
    }
    try {
      return (T) factory.coerceToType(v, type);
    } catch (ELException e) {
      // a class EL has no conversion for, built from the value's text (ESPK, URI, ...)
      try {
        return type.getConstructor(String.class).newInstance(v.toString());
      } catch (ReflectiveOperationException r) {
        throw e;
      }
    }
  }

  /**
   * The decoded content, in the charset of its content type (UTF-8 by default).
   */
  private static String bodyText(Body b) {
    try (InputStream in = b.getInputStream(0)) {
      String charset = (String) b.getContentType().get("charset");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      Util.relay(in, bytes);
      return new String(bytes.toByteArray(), charset == null ? "UTF-8" : charset);
    } catch (IOException e) {
      throw new ELException("cannot read body", e);
    }
  }

  @Override
  public String toString() {
    return literal;
  }

  /**
   * A dotted name not found yet; reads as empty text.
   */
  private static class Name {
    final String name;

    Name(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return "";
    }
  }

  private static class DictionaryResolver extends ELResolver {
    private final Dictionary dict;

    DictionaryResolver(Dictionary dict) {
      this.dict = dict;
    }

    @Override
    public Object getValue(ELContext ctx, Object base, Object property) {
      if (base != null && !(base instanceof Name)) {
        return null;
      }
      ctx.setPropertyResolved(true);
      String name = base == null ? String.valueOf(property) : ((Name) base).name + "." + property;
      Object v = dict.get(name);
      if (v == null && name.startsWith("env.")) {
        v = System.getProperty(name);
      }
      return v != null ? v : new Name(name);
    }

    @Override
    public Class<?> getType(ELContext ctx, Object base, Object property) {
      return null;
    }

    @Override
    public void setValue(ELContext ctx, Object base, Object property, Object value) {
    }

    @Override
    public boolean isReadOnly(ELContext ctx, Object base, Object property) {
      return true;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext ctx, Object base) {
      return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext ctx, Object base) {
      return String.class;
    }
  }
}

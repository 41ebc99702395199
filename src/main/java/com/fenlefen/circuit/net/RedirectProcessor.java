/*
 * Builds a redirect reply inside the message and then hands over to ReflectProcessor, which sets
 * the status and reflects the message back. It resolves the configured URL, content type and body
 * text against the message, stores a new content.body and sets one Location header in
 * http.headers. The three selectors are created in filterAttached, so invoke needs that to have
 * run first.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.conversion.ConversionProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.trace.Trace;

import java.text.ParseException;

public class RedirectProcessor extends ReflectProcessor {

  Selector<String> url;
  Selector<String> outputContentType;
  Selector<String> body;

  @Override
  public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
    super.filterAttached(ctx, entity);
    url = new Selector(entity.getStringValue("url"), String.class);
    outputContentType = new Selector(entity.getStringValue("outputContentType"), String.class);
    body = new Selector(entity.getStringValue("content"), String.class);
  }

  @Override
  public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
    // An empty configured type, or one that fails to parse, falls back to Body.CT_DEFAULT; a parse
    // error is only logged.
    ContentType ct = Body.CT_DEFAULT;
    String configuredCT = outputContentType.substitute(m);
    if (configuredCT != null && configuredCT.length() > 0) {
      try {
        ct = ConversionProcessor.getContentType(configuredCT);
      } catch (ParseException e) {
        Trace.error(e);
        ct = Body.CT_DEFAULT;
      }
    }

    String redirectURL = url.substitute(m);
    HeaderSet responseHeaders = new HeaderSet();
    responseHeaders.setHeader("Content-Type", ct);

    String content = this.body.substitute(m);
    // With no body text an empty body is sent; getBytes() encodes with the platform default
    // charset.
    if (content == null) {
      content = new String();
    }

    Body body = Body.create(responseHeaders, ct, new ByteArrayContentSource(content.getBytes()));
    m.put("content.body", body);

    HeaderSet headers = (HeaderSet) m.get("http.headers");
    // The header set is created and stored when missing, so the Location added below always
    // reaches the message.
    if (headers == null) {
      headers = new HeaderSet();
      m.put("http.headers", headers);
    }
    // Any earlier Location is dropped before the new one is added, so the old target is not
    // carried along.
    if (headers.hasHeader("Location")) {
      headers.remove("Location");
    }

    headers.addHeader("Location", redirectURL);

    return super.invoke(c, m);
  }
}

/*
 * Makes one outbound HTTP call per message to a URL given as an expression. filterAttached
 * compiles selectors from the filter entity for the URL, method, optional body and optional
 * headers. invoke evaluates them against the message and records the target URI, path, host, port
 * and protocol as message attributes. It then hands off to ConnectionProcessor.invoke and stores
 * the elapsed time.
 */
package com.fenlefen.circuit.net;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class ConnectToURLProcessor extends ConnectionProcessor {
   private Selector<URI> uri = null;
   private Selector<String> verb = null;
   private Selector<Body> body = null;
   private Selector<HeaderSet> protoHeaders = null;

   @Override
   public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
      super.filterAttached(ctx, entity);
      
      this.uri = new Selector<URI>(entity.getStringValue("url"),URI.class);
      this.verb = new Selector<String>(entity.getStringValue("method"),String.class);
      // Body and headers are optional: any failure building these selectors leaves them null,
      // which later means no body and an empty header set.
      try {
         this.body = new Selector<Body>(entity.getStringValue("body"),Body.class);
      } catch(Throwable t) {
         this.body = null;
      }

      try {
         this.protoHeaders = new Selector<HeaderSet>(entity.getStringValue("protoHeaders"),HeaderSet.class);
      } catch(Throwable t) {
         this.protoHeaders = null;
      }
   }

   @Override
   public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
      try {
         // A non-absolute URI makes toURL throw IllegalArgumentException, which propagates; an
         // unknown protocol becomes a circuit abort through MalformedURLException.
         URI conuri = uri.substitute(m);
         URL conurl = conuri.toURL();
         String portStr = getPortAsString(conurl);
         String method = evalHttpMethod(m);
         HeaderSet headers = evalHeaders(m);
         Body msgBody = evalBody(m, method);
         m.get("http.request.url");

         // Written before the super call because authentication states read them, such as
         // http.destination.host for Host and http.request.uri for signing.
         m.put("http.request.uri", conuri);
         m.put("http.request.path", conurl.getPath());
         m.put("http.destination.host", conurl.getHost());
         m.put("http.destination.port", portStr);
         m.put("http.destination.protocol", conurl.getProtocol());

         long startTime = System.currentTimeMillis();
         boolean retValue = super.invoke(c, m, headers, method, msgBody);
         // Wall-clock time around super.invoke; 250 elapsed ms is stored as "250ms".
         long elapsedTime = System.currentTimeMillis() - startTime;
         m.put("http.response.time", Long.toString(elapsedTime) + "ms");
         return retValue;
      } catch (MalformedURLException mue) {
         throw new CircuitAbortException(mue);
      }
   }

   private Body evalBody(Message m, String method) {
      // A null method or exactly "GET" sends no body even if one is configured.
      if((null==method) || ("GET".equals(method))) {
         return null; 
      }

      if (this.body != null) {
         return  body.substitute(m);
      }
     
      return null;
   }

   private HeaderSet evalHeaders(Message m) {
      return (null==protoHeaders)?new HeaderSet():protoHeaders.substitute(m);
   }

   /**
    * Evaluates the configured HTTP method against the message.
    * @param m The message to evaluate against
    * @return The HTTP method
    */
   private String evalHttpMethod(Message m) {
      return verb.substitute(m);
   }

   private String getPortAsString(URL conurl) {
      int port = conurl.getPort();
      return Integer.toString(-1==port?conurl.getDefaultPort():port);
   }
}

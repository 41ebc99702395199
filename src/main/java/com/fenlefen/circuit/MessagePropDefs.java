/*
 * Holds the default property definitions, each a name paired with an expected Java type, for HTTP
 * messages and for the dirScan and jms sets. The static initializer fills all three sets once,
 * when the class loads. They are public, mutable statics, so every caller sees and can change the
 * same set objects. getPropDefNames turns any such set into a sorted set of just the names.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.util.PropDef;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class MessagePropDefs implements MessageProperties
{
  
  /**
   * Filled by the static block below. Field initializers and static blocks run in textual order,
   * so this set already exists when the block adds to it.
   */
  public static Set<PropDef> httpDefaultPropDefs = new HashSet<>();
  
  /**
   * Unlike httpDefaultPropDefs, these two stay null until the static block assigns them.
   */
  public static Set<PropDef> dirScanDefaultProps;
  public static Set<PropDef> jmsDefaultProps;
  
  
  static
  {
    httpDefaultPropDefs.add(new PropDef("content.body", Body.class));
    httpDefaultPropDefs.add(new PropDef("http.content.headers", HeaderSet.class));
    httpDefaultPropDefs.add(new PropDef("http.headers", HeaderSet.class));
    httpDefaultPropDefs.add(new PropDef("http.querystring", HeaderSet.class));
    
    // The request properties cover the client certificate, cipher, addresses, protocol, URI, path
    // and verb. Each is typed as far as its value class is fixed here, and Object is used where it
    // is not.
    httpDefaultPropDefs.add(new PropDef("http.request.clientcert", X509Certificate.class));
    httpDefaultPropDefs.add(new PropDef("http.request.cipher", Object.class));
    httpDefaultPropDefs.add(new PropDef("http.request.hostname", String.class));
    httpDefaultPropDefs.add(new PropDef("http.request.ip", String.class));
    httpDefaultPropDefs.add(new PropDef("http.request.localaddr", InetSocketAddress.class));
    httpDefaultPropDefs.add(new PropDef("http.request.protocol", String.class));
    httpDefaultPropDefs.add(new PropDef("http.request.uri", URI.class));
    httpDefaultPropDefs.add(new PropDef("http.request.path", String.class));
    
    httpDefaultPropDefs.add(new PropDef("http.request.sni", Object.class));
    
    httpDefaultPropDefs.add(new PropDef("http.request.verb", String.class));
    httpDefaultPropDefs.add(new PropDef("http.request.version", String.class));
    httpDefaultPropDefs.add(new PropDef("http.request.clientaddr", InetSocketAddress.class));
    
    httpDefaultPropDefs.add(new PropDef("http.client", Object.class));
    httpDefaultPropDefs.add(new PropDef("id", String.class));
    
    // The dirScan set declares only the body, so content.body is the one default it shares with
    // the HTTP set.
    dirScanDefaultProps = new HashSet<>();
    dirScanDefaultProps.add(new PropDef("content.body", Body.class));
    
    jmsDefaultProps = new HashSet<>();
    jmsDefaultProps.add(new PropDef("content.body", Body.class));
    jmsDefaultProps.add(new PropDef("jms.destination", Object.class));
    jmsDefaultProps.add(new PropDef("jms.message", Object.class));
    jmsDefaultProps.add(new PropDef("jms.session", Object.class));
    jmsDefaultProps.add(new PropDef("jms.properties", Object.class));
    // The bare prefix "jms.header." and each specific JMS header name are listed as separate
    // definitions.
    jmsDefaultProps.add(new PropDef("jms.header.", Object.class));
    jmsDefaultProps.add(new PropDef("jms.header.JMSCorrelationID", Object.class));
    jmsDefaultProps.add(new PropDef("jms.header.JMSDeliveryMode", Object.class));
    jmsDefaultProps.add(new PropDef("jms.header.JMSDestination", Object.class));
    jmsDefaultProps.add(new PropDef("jms.header.JMSExpiration", Object.class));
    jmsDefaultProps.add(new PropDef("jms.header.JMSMessageID", Object.class));
    jmsDefaultProps.add(new PropDef("jms.header.JMSPriority", Object.class));
    jmsDefaultProps.add(new PropDef("jms.header.JMSRedelivered", Object.class));
    jmsDefaultProps.add(new PropDef("jms.header.JMSReplyTo", Object.class));
    jmsDefaultProps.add(new PropDef("jms.header.JMSTimestamp", Object.class));
    jmsDefaultProps.add(new PropDef("jms.header.JMSType", Object.class));
  }
  

  
  
  /**
   * Because a TreeSet is used, the result is sorted and holds each name once. For example, the
   * dirScan set yields just ["content.body"]. An empty input gives an empty set.
   */
  public static Set<String> getPropDefNames(Set<PropDef> propDefs)
  {
    Set<String> props = new TreeSet<>();
    for (PropDef propDef : propDefs)
      props.add(propDef.getName());
    return props;
  }
  
}

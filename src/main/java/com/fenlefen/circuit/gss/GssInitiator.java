package com.fenlefen.circuit.gss;

import com.fenlefen.circuit.Message;
import com.fenlefen.trace.Trace;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The client side of Kerberos through the JDK's JGSS: logs in to the KDC named by the krb5
 * configuration (java.security.krb5.conf) with the principal's password, and builds SPNEGO
 * contexts to service principals. A delegated initiator uses the credentials a caller delegated.
 */
@SuppressWarnings("removal")
public class GssInitiator {
  /**
   * Where the ticket-granting ticket comes from.
   */
  public enum TGTLocation {
    /** A login with the configured principal and password. */
    usePassword,
    /** The credentials the client delegated to the gateway (message attributes). */
    useDelegatedTicket
  }

  static final Oid SPNEGO = GssPrincipal.oid("1.3.6.1.5.5.2");
  static final Oid KRB5 = GssPrincipal.oid("1.2.840.113554.1.2.2");
  private static final GSSManager manager = GSSManager.getInstance();

  private final TGTLocation tgtLocation;
  private final String principal;
  private final char[] password;
  private Subject subject;
  private GSSCredential credential;

  GssInitiator(TGTLocation tgtLocation, String principal, char[] password) {
    this.tgtLocation = tgtLocation;
    this.principal = principal;
    this.password = password;
  }

  public TGTLocation getTGTLocation() {
    return tgtLocation;
  }

  /**
   * This initiator, logged in to the KDC first if it has no valid credentials yet.
   */
  public synchronized Object checkAvailable(Message m) throws GSSException {
    if (tgtLocation != TGTLocation.useDelegatedTicket && (credential == null || credential.getRemainingLifetime() <= 0)) {
      login();
    }
    return this;
  }

  private void login() throws GSSException {
    Map<String, String> options = new HashMap<String, String>();
    options.put("principal", principal);
    options.put("useTicketCache", "false");
    options.put("refreshKrb5Config", "true");
    final AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
    Configuration conf = new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {entry};
      }
    };
    try {
      Subject s = new Subject();
      LoginContext lc = new LoginContext("GssInitiator", s, new CallbackHandler() {
        @Override
        public void handle(Callback[] callbacks) {
          for (Callback c : callbacks) {
            if (c instanceof NameCallback) {
              ((NameCallback) c).setName(principal);
            } else if (c instanceof PasswordCallback) {
              ((PasswordCallback) c).setPassword(password);
            }
          }
        }
      }, conf);
      lc.login();
      credential = Subject.doAs(s, new PrivilegedExceptionAction<GSSCredential>() {
        @Override
        public GSSCredential run() throws GSSException {
          return manager.createCredential(
              manager.createName(principal, GssPrincipal.KRB5_PRINCIPAL_NAME), GSSCredential.DEFAULT_LIFETIME,
              new Oid[] {KRB5, SPNEGO}, GSSCredential.INITIATE_ONLY);
        }
      });
      subject = s;
      Trace.debug("AUTH_NEGOTIATE logged in as " + principal);
    } catch (LoginException e) {
      GSSException g = new GSSException(GSSException.NO_CRED, 0, "Kerberos login of " + principal + " failed: " + e.getMessage());
      g.initCause(e);
      throw g;
    } catch (PrivilegedActionException e) {
      throw (GSSException) e.getException();
    }
  }

  /**
   * An initiator that uses the credentials a client delegated.
   */
  public GssInitiator createDelegatedInitiator(GSSName clientName, GSSCredential delegated) {
    GssInitiator g = new GssInitiator(TGTLocation.useDelegatedTicket, clientName.toString(), null);
    g.credential = delegated;
    return g;
  }

  /**
   * A new SPNEGO context from this initiator's credentials to the service principal.
   */
  public GSSContext getInitiatorContext(GssPrincipal service, Message m) throws GSSException {
    GSSContext ctx = manager.createContext(service.getGSSName(manager), SPNEGO, credential, GSSContext.DEFAULT_LIFETIME);
    ctx.requestMutualAuth(true);
    return ctx;
  }

  /**
   * One step of the context: the acceptor's token in, the token to send out (null or empty when
   * there is none). Runs as the logged-in subject, so service tickets are obtained with its TGT.
   */
  public byte[] negotiate(final GSSContext ctx, final byte[] token, Message m) throws GSSException {
    if (subject == null) {
      return ctx.initSecContext(token, 0, token.length);
    }
    try {
      return Subject.doAs(subject, new PrivilegedExceptionAction<byte[]>() {
        @Override
        public byte[] run() throws GSSException {
          return ctx.initSecContext(token, 0, token.length);
        }
      });
    } catch (PrivilegedActionException e) {
      throw (GSSException) e.getException();
    }
  }

  @Override
  public String toString() {
    return principal + " (" + tgtLocation + ")";
  }
}

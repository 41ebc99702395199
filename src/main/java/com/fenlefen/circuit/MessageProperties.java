/*
 * Key names for the entries a message carries, grouped by protocol and feature, plus a few sets
 * that bundle related keys and two Boolean result values. Every plain String here is implicitly
 * public static final and a compile-time constant, so classes compiled against it hold their own
 * copy of the literal and see a changed value only after they are recompiled. The sets and
 * Booleans are not constants; they are created when the interface is initialized and are read
 * through the field. Dotted prefixes group keys by topic, and nothing in this interface gives the
 * dots any further meaning.
 */
package com.fenlefen.circuit;

import com.fenlefen.common.util.ImmutablePropertiesSet;

import java.util.Set;

public interface MessageProperties {
	// General and HTTP
	String HTTP_RSP_TIME              = "http.response.time" ;
	String MESSAGE_RECEPTION_TIME     = "message.reception_time" ;
	String MESSAGE_RECEPTION_DATE     = "message.reception_date" ; 
	String MESSAGE_SOURCE             = "message.source" ;
	String PROTOCOL_TYPE              = "message.protocol.type" ;

	String CLIENT_NAME				  = "message.client.name";
	String LOCAL_ADDRESS              = "message.local.address" ;
	String METRICS_TRANSACTION        = "message.metrics.transaction";
	String MESSAGE_URI = "message.uri";
	String MONITORING_ENABLED = "monitoring.enabled";
	
	/**
	 * Request headers, content headers, response headers and outgoing headers each have their own
	 * key, so writing one of them leaves the others as they were.
	 */
	String HTTP_HEADERS               = "http.headers" ;
	String HTTP_CONTENT_HEADERS       = "http.content.headers" ;
	String HTTP_REQ_CLIENTCERT        = "http.request.clientcert" ;
	String HTTP_REQ_HOSTNAME          = "http.request.hostname";
	String HTTP_REQ_IP                = "http.request.ip";
	String HTTP_REQ_LOCALADDR         = "http.request.localaddr" ;
	/**
	 * uri, url, rawURI, rawURI.path, path and incoming.path are separate keys, as is the shorter
	 * http.path below. The raw keys use mixed case, which has to match exactly.
	 */
	String HTTP_REQ_URI               = "http.request.uri" ;
	String HTTP_REQ_URL		          = "http.request.url";
	String HTTP_REQ_RAW_URI           = "http.request.rawURI";
	String HTTP_REQ_RAW_URI_PATH      = "http.request.rawURI.path";
	String HTTP_REQ_PATH              = "http.request.path" ;
	String HTTP_REQ_INCOMING_PATH	  = "http.request.incoming.path" ;
	String HTTP_REQ_SNI		          = "http.request.sni" ;
	String HTTP_REQ_CIPHER		      = "http.request.cipher";
	String HTTP_REQ_VERB              = "http.request.verb" ;
	String HTTP_REQ_PROTOCOL          = "http.request.protocol" ;
	String HTTP_REQ_VERSION           = "http.request.version" ;
	String HTTP_REQ_CLIENTADDR        = "http.request.clientaddr" ;
	String HTTP_PATH                  = "http.path" ;
	String HTTP_QUERYSTRING           = "http.querystring" ;
	/**
	 * The raw query string has its own key, separate from http.querystring above.
	 */
	String HTTP_RAW_QUERYSTRING       = "http.raw.querystring" ;
	String HTTP_CLIENT 			      = "http.client";
	/**
	 * These two keys start with filter. rather than http., so a search for http. keys will not
	 * find them.
	 */
	String HTTP_CLIENT_CONN_RESULT	  = "filter.connect.to.url.result" ;
	String HTTP_CLIENT_CONN_FAILURE_DESC  = "filter.connect.to.url.failure.description" ;

	String HTTP_RSP_INFO              = "http.response.info" ;
	String HTTP_RSP_STATUS            = "http.response.status" ;
	String HTTP_RSP_VERSION           = "http.response.version" ;
	String HTTP_RSP_HEADERS           = "http.response.headers" ;
	String HTTP_SESSION_COOKIE_NAME   = "http.session.cookie.name" ;
	String HTTP_SESSION_COOKIE_DOMAIN   = "http.session.cookie.domain" ;
	String HTTP_SESSION_COOKIE_PATH   = "http.session.cookie.path" ;
	String HTTP_SESSION_COOKIE_SECURE   = "http.session.cookie.secure" ;
	String HTTP_SESSION_COOKIE_HTTPONLY   = "http.session.cookie.httponly" ;
	String CONTENT_BODY               = "content.body" ;
	/**
	 * The outgoing body and outgoing headers are kept under their own keys, apart from
	 * content.body and http.headers.
	 */
	String OUTGOING_CONTENT_BODY      = "outgoing.content.body";
	String OUTGOING_HTTP_HEADERS = "outgoing.http.headers";

	String HTTP_DEST_HOST             = "http.destination.host" ;
	String HTTP_DEST_PORT             = "http.destination.port" ;
	String HTTP_DEST_PROTOCOL         = "http.destination.protocol" ;
	
	// Authentication
	String AUTHN_SUBJECT_ID           = "authentication.subject.id" ;
	String AUTHN_PASSWORD             = "authentication.subject.password" ;
	String AUTHN_PASSWORD_EXPIRATION_TIME = "authentication.subject.passwordExpirationTime";
	String AUTHN_PUBLIC_KEY           = "authentication.subject.public.key" ;
	String AUTHN_SUBJECT_ROLE         = "authentication.subject.role" ;
	String AUTHN_SUBJECT_ROLE_DELIMITER = "authentication.subject.role.delimiter";
	String AUTHN_SUBJECT_FORMAT       = "authentication.subject.format" ;
	String AUTHN_APP_NAME             = "authentication.application.name" ;
	String AUTHN_ORG_NAME             = "authentication.organization.name" ;
	String AUTHN_ORG_ID               = "authentication.organization.id" ;
	
	// Circuit evaluation
	String CIRCUIT_FAILED             = "circuit.failed" ;
	String CIRCUIT_FAILURE_REASON     = "circuit.failure.reason" ;
	/**
	 * Because these are built with new Boolean, they are separate instances from Boolean.FALSE and
	 * Boolean.TRUE. Compare them with equals, since == against a Boolean.valueOf result gives
	 * false.
	 */
	public final static Boolean CIRCUIT_RESULT_FAIL = new Boolean(false);
	public final static Boolean CIRCUIT_RESULT_SUCCESS = new Boolean(true);
	/**
	 * Started and finished markers use paired keys for forwarding and for the response, four
	 * entries in all.
	 */
	String HTTP_FORWARDING_STARTED    = "http.forwarding.started" ;
	String HTTP_FORWARDING_FINISHED   = "http.forwarding.finished" ;
	String HTTP_RESPONSE_STARTED 	  = "http.response.started";
	String HTTP_RESPONSE_FINISHED 	  = "http.response.finished";
	
	// soap request info
	String SOAP_REQUEST_ACTION = "soap.request.action";
	String SOAP_REQUEST_METHOD = "soap.request.method";
	String SOAP_REQUEST_METHOD_NS = "soap.request.method.namespace";
	String SOAP_REQUEST_METHOD_QNAME = "soap.request.method.QName";
	String SOAP_VERSION = "soap.version";
	
	// REST API broker
	String RESTAPI_REQUEST_METHOD = "soap.request.method";
	/**
	 * The REST HTTP method key is http.request.method, a different entry from http.request.verb
	 * held by HTTP_REQ_VERB.
	 */
	String RESTAPI_REQUEST_HTTPMETHOD = "http.request.method";
	
	/**
	 * The REST keys from here on have no prefix or a short params. or api. prefix, unlike most
	 * keys above.
	 */
	String RESTAPI_CLIENT = "rest" ;
	String RESTAPI_DESTINATION_QUERY_PARAMS = "destinationQueryParams" ;
	String RESTAPI_DESTINATION_URL = "destinationURL" ;
	/**
	 * Each params. key is its own entry, one per parameter group: outbound profile, outbound
	 * handler, query, form, path, request header and incoming header.
	 */
	String RESTAPI_OUTBOUND_AUTHN_PROFILE_PARAMS = "params.out" ;
	String RESTAPI_OUTBOUND_AUTHN_HANDLER_PARAMS = "params.authn" ;
	String RESTAPI_REQUEST_QUERY_PARAMS = "params.query" ;
	String RESTAPI_REQUEST_FORM_PARAMS = "params.form" ;
	String RESTAPI_REQUEST_PATH_PARAMS = "params.path" ;
	String RESTAPI_REQUEST_HEADER_PARAMS = "params.header" ;
	String RESTAPI_IN_HEADER_PARAMS = "params.in.header" ;
	String RESTAPI_PATH = "api.path" ;
	String RESTAPI_ID = "api.id" ;
	String RESTAPI_NAME = "api.name" ;
	String RESTAPI_METHOD_PATH = "api.method.path" ;
	String RESTAPI_METHOD_NAME = "api.method.name" ;
	String RESTAPI_METHOD_ID = "api.method.id" ;
	
	String RESTAPI_PROMOTION = "api.promotion" ;
	/**
	 * Warning percentages for the system quota and the application quota are kept under two
	 * separate keys.
	 */
	String RESTAPI_SYSQUOTA_WARN_PERCENT = "api.system.quota.warn.percent" ;
	String RESTAPI_APPQUOTA_WARN_PERCENT = "api.application.quota.warn.percent" ;
	String RESTAPI_CUSTOM_PROPERTIES = "api.custom.properties" ;
	String RESTAPI_ERROR_SOURCE = "api.error.source";
	String RESTAPI_ERROR_REASON = "api.error.reason";
	//======================================
	//Definition for the SMTP message
	//======================================
	String MAIL_SMTP_TO = "mail.smtp.to";
	/**
	 * After mail.smtp., each key ends in a lowercase, hyphenated mail header name such as reply-to
	 * or return-path.
	 */
	String MAIL_SMTP_FROM = "mail.smtp.from";
	String MAIL_SMTP_DATE = "mail.smtp.date";
	String MAIL_SMTP_CC = "mail.smtp.cc";
	String MAIL_SMTP_BCC = "mail.smtp.bcc";
	String MAIL_SMTP_RECEIVED = "mail.smtp.received";
	String MAIL_SMTP_RETURN_RECEIPT_TO = "mail.smtp.return-receipt-to";
	String MAIL_SMTP_REPLY_TO = "mail.smtp.reply-to";
	String MAIL_SMTP_ENVEPOLE_TO = "mail.smtp.envelope-to";
	String MAIL_SMTP_DELIVERY_DATE = "mail.smtp.delivery-date";
	String MAIL_SMTP_RETURN_PATH = "mail.smtp.return-path";
	String MAIL_SMTP_MESSAGE_ID = "mail.smtp.message-id";
	String MAIL_SMTP_SUBJECT = "mail.smtp.subject";
	String MAIL_SMTP_DELIVERED_TO = "mail.smtp.delivered-to";
	String MAIL_MIME_VERSION = "mail.mime.version";
	/**
	 * The mail.javax. and send-as-attachment keys do not follow the header-name pattern of the
	 * keys above them.
	 */
	String MAIL_JAVAX_MESSAGE = "mail.javax.message";
	String MAIL_SMTP_SEND_AS_ATTACHMENT = "mail.smtp.send-as-attachment";
	
	
	//LDAP attributes
	String USER_EMAIL = "user.email"; 
	String USER_TELEPHONE_NUM = "user.telephone.number";
	String USER_DEPARTMENT = "user.department";
	String USER_DESCRIPTION = "user.description";
	String USER_USERFULLNAME = "user.userfullname";
	
	//file server properties
	String FILE_SRC_PATH = "file.src.path";
	String FILE_SRC_NAME = "file.src.name";
	String FTP_FILE_NAME = "ftp.file.name";
	/**
	 * FTP client address, host, port and user are separate entries from the file.src. keys above.
	 */
	String FTP_CLIENT_ADDRESS = "ftp.client.ipaddress";
	String FTP_HOST = "ftp.host";
	String FTP_PORT = "ftp.port";
	String FTP_USER = "ftp.user";
	

	/**
	 * Message key under protocol handler circuits under which the message must be stored in property ATTR_DWE_MESSAGE (below)
	 */
	String ATTR_DWE_MESSAGE = "dwe.message" ;

	/**
	 * Message key under protocol handler circuits under which the original request message must be stored for internal (localhost) loopbacks.
	 */
	String MSG_DWE_PROTOCOL_LOOPBACK_MESSAGE = "dwe.protocol.loopback.message" ; 
	
	String MSG_DWE_SERVLET_PROTOCOL = "dwe.servlet.protocol" ;
	String MSG_DWE_SERVLET_TRANSACTION = "dwe.servlet.transaction" ;
	String MSG_DWE_SERVLET_CORRELATION_ID = "dwe.servlet.correlation.id" ;

	/**
	 * The servlet loopback message has its own key, separate from
	 * MSG_DWE_PROTOCOL_LOOPBACK_MESSAGE, so the two never share an entry.
	 */
	String MSG_DWE_SERVLET_LOOPBACK_MESSAGE = "dwe.servlet.loopback.message" ;
	

	/**
	 * Eleven request keys gathered into one set when the interface is initialized. Every constant
	 * it lists is declared above it, as Java requires, because an initializer may not name a later
	 * field of the same interface by its simple name.
	 */
	Set<String> HTTP_DEFAULT_PROPS = new ImmutablePropertiesSet(
		CONTENT_BODY, HTTP_HEADERS, HTTP_REQ_CLIENTCERT,
		HTTP_REQ_LOCALADDR, HTTP_REQ_PROTOCOL, HTTP_REQ_URI,
		HTTP_REQ_PATH, HTTP_REQ_VERB, HTTP_REQ_VERSION,
		HTTP_REQ_CLIENTADDR, HTTP_CLIENT
	);
	
	
	/**
	 * Declared before WEB_SERVICE_PLUGIN_PROPS for that same ordering rule. That set holds the
	 * eleven keys of HTTP_DEFAULT_PROPS plus this one, twelve in all.
	 */
	String WEBSERVICE_CONTEXT_PROP = "webservice.context";
	// Will be read by the Web Service Plugin for WS.
	Set<String> WEB_SERVICE_PLUGIN_PROPS = new ImmutablePropertiesSet(
		CONTENT_BODY, HTTP_HEADERS, HTTP_REQ_CLIENTCERT,
		HTTP_REQ_LOCALADDR, HTTP_REQ_PROTOCOL, HTTP_REQ_URI,
		HTTP_REQ_PATH, HTTP_REQ_VERB, HTTP_REQ_VERSION,
		HTTP_REQ_CLIENTADDR, HTTP_CLIENT, WEBSERVICE_CONTEXT_PROP
	);


	public static final String ID = "id";
		
	// Statistics
	public final static String STATISTICS = "statistics" ;
	/**
	 * circuit.exception is a separate key from circuit.failed and circuit.failure.reason.
	 */
	String CIRCUIT_EXCEPTION = "circuit.exception" ;
	
	// SMTP
	public static final String TO = "to";
	/**
	 * TO and FROM are bare keys, distinct from mail.smtp.to and mail.smtp.from above and from
	 * smtp.mail.from below.
	 */
	public static final String FROM = "from";
	public static final String SMTP_RESPONSE_CODE = "smtp.response_code";
	
	// HELO handler
	public static final String SMTP_HELO_DOMAIN = "smtp.helo.domain" ;
	public static final String SMTP_HELO_GREETING = "smtp.helo.greeting" ;
	/**
	 * This set is constructed with no keys listed, so neither SMTP_HELO_DOMAIN nor
	 * SMTP_HELO_GREETING is in it.
	 */
	public static final Set<String> SMTP_HELO_PROPS = new ImmutablePropertiesSet() ;
	
	// AUTH handler
	public static final Set<String> SMTP_AUTH_PROPS = new ImmutablePropertiesSet(
		AUTHN_SUBJECT_ID, AUTHN_PASSWORD
	);

	// MAIL handler
	public static final String SMTP_MAIL_FROM = "smtp.mail.from" ;
	/**
	 * Lists only the one key declared just above it.
	 */
	public static final Set<String> SMTP_MAIL_PROPS = new ImmutablePropertiesSet(
		SMTP_MAIL_FROM
	)  ;
	
	// RCPT handler
	public static final String SMTP_RCPT_TO = "smtp.rcpt.to" ;
	public static final String SMTP_RCPT_RECIPIENTS = "smtp.rcpt.recipients" ;
	/**
	 * Lists SMTP_RCPT_TO only; SMTP_RCPT_RECIPIENTS is not part of this set.
	 */
	public static final Set<String> SMTP_RCPT_PROPS = new ImmutablePropertiesSet(
		SMTP_RCPT_TO
	) ;
	
	// DATA handler
	public static final Set<String> SMTP_DATA_PROPS = new ImmutablePropertiesSet(
		CONTENT_BODY
	) ;
	
	public static final String ICAP_HOST = "icap.host" ;
	public static final String ICAP_PORT = "icap.port" ;
						
	// McAfee 
	public static final String MCAFEE_STATUS = "mcafee.status";
	
	// general security context and jgss
	public static final String GSS_DELEGATED_CREDS = "kerberos.delegated.credentials" ;
	/**
	 * The client name key repeats the text of the credentials key with more added, but it is a
	 * separate entry.
	 */
	public static final String GSS_DELEGATED_CREDS_CLIENT_NAME = "kerberos.delegated.credentials.client.name" ;
	
	public static final String GSS_AP_REQ_SHA1 = "kerberos.profile.ap.req.sha1" ;
	/**
	 * The two session key constants use different prefixes, kerberos. and security.context., so
	 * they name separate entries.
	 */
	public static final String GSS_KERBEROS_SESSION_KEYS = "kerberos.session.key" ;
	public static final String GSS_SESSION_KEYS = "security.context.session.key" ;
	public static final String GSS_AP_REQ_BST_ID = "kerberos.profile.ap.req.bst.id" ;
	public static final String GSS_AP_REQ_BST_ELEMENT = "kerberos.profile.ap.req.bst.element" ;

	public static final String GSS_SERVICE_SUBJECT_ID = "kerberos.service.subject.id" ;
	public static final String GSS_MECHANISM_OID = "kerberos.mechanism.oid" ;
	public static final String GSS_SERVICE_TICKET_REALM = "kerberos.service.ticket.realm" ;
	public static final String GSS_SERVICE_TICKET_PRINCIPAL = "kerberos.service.ticket.principal" ;
	public static final String GSS_SERVICE_AUTHENTICATOR_TIME = "kerberos.service.authenticator.time" ;
	public static final String GSS_SERVICE_AUTHENTICATOR_REALM = "kerberos.service.authenticator.realm" ;
	public static final String GSS_SERVICE_AUTHENTICATOR_PRINCIPAL = "kerberos.service.authenticator.principal" ;
	
	/**
	 * The initiator and acceptor each have their own established flag, and the context itself is
	 * kept under a third key.
	 */
	public static final String GSS_INITIATOR_CONTEXT_ESTABLISHED = "kerberos.client.context.established" ;
	public static final String GSS_ACCEPTOR_CONTEXT_ESTABLISHED = "kerberos.service.context.established" ;
	public static final String GSS_CONTEXT = "kerberos.context" ;
	/**
	 * This key shares the authentication. prefix of the AUTHN_ keys near the top, though it is
	 * declared here.
	 */
	public static final String AUTHN_WSS_HEADER_BLOCK = "authentication.ws.wsblockinfo" ;
	public static final String WSS_TIMESTAMP = "wss.timestamp";
	public static final String WSS_USERNAME_TOKEN = "wss.usernameToken";

	/**
	 * resolved.to.path is separate from http.request.path and http.path.
	 */
	public static final String RESOLVED_TO_PATH = "resolved.to.path";

	
}

/*
 * Shared string constants: the FIELD_ group holds field names and the TYPE_ group holds entity
 * type names. As interface fields each one is implicitly public static final, and each is a
 * compile-time String constant. Classes compiled against them therefore hold their own copy of the
 * literal, so a changed value reaches those classes only after they are recompiled too.
 */
package com.fenlefen.circuit;

public interface CircuitConstants {
	// filter fields
	String FIELD_NAME = "name" ;
	String FIELD_START = "start" ;
	String FIELD_SUCCESS = "successNode" ;
	String FIELD_FAILURE = "failureNode" ;
	String FIELD_CLASS = "class" ;
	String FIELD_CIRCUIT_REF = "circuitPK" ;
	String FIELD_FILTER_CIRCUIT = "filterCircuit" ;
	String FIELD_FAULT_PROCESSOR = "fault" ;
	String FIELD_ADDRESS = "address" ;
	String FIELD_LOGMASK = "logMask" ;
	String FIELD_LOGFATAL = "logFatal" ;
	String FIELD_LOGSUCCESS = "logSuccess" ;
	String FIELD_LOGFAILURE = "logFailure" ;
	
	// entity types
	String TYPE_CIRCUIT_CONTAINER = "CircuitContainer";
	String TYPE_CIRCUIT = "FilterCircuit" ;
	String TYPE_BOUND_CIRCUIT = "BoundCircuit" ;
	String TYPE_FILTER = "Filter" ;
	String TYPE_DELEGATE = "CircuitDelegateFilter" ;
	String TYPE_FIREWALL = "XMLFirewall" ;
	String TYPE_WEBSOCKET = "Websocket" ;
	String TYPE_VIRTUAL_HOST = "VirtualHost" ;
	
	String TYPE_API_BROKER = "CoreAPIBroker" ;
	String TYPE_API_METHOD = "CoreAPIMethod" ;
	String TYPE_STATIC_CONTENT = "StaticContent" ;
	String TYPE_STATIC_FILE = "StaticFile" ;
	String TYPE_SERVLET_APPLICATION = "ServletApplication" ;
	String TYPE_SERVLET = "Servlet" ;
	
	/**
	 * A value can differ from its constant's name: TYPE_CIRCUIT holds FilterCircuit and
	 * TYPE_DELEGATE holds CircuitDelegateFilter. Search by the string as well as the name when
	 * tracing where a type is matched.
	 */
	String TYPE_INET_INTERFACE = "InetInterface" ;
	String TYPE_SSL_INTERFACE = "SSLInterface" ;
	String TYPE_PACKET_SNIFFER = "PacketSniffer" ;
	String TYPE_NET_SERVICE = "NetService" ;
	String TYPE_HTTP = "HTTP" ;
	String TYPE_OUTPUT_PROPERTY_DEFINITION = "OutputPropertyDefinition";
	
	String TYPE_SMTP = "SMTP" ;
	String TYPE_SMTP_HELO_HANDLER = "HELOHandler" ;
	String TYPE_SMTP_AUTH_HANDLER = "AUTHHandler" ;
	String TYPE_SMTP_MAIL_HANDLER = "MAILHandler" ;
	String TYPE_SMTP_RCPT_HANDLER = "RCPTHandler" ;
	String TYPE_SMTP_DATA_HANDLER = "DATAHandler" ;
}

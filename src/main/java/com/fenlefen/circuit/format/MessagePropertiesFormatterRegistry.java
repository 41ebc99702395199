package com.fenlefen.circuit.format;

import com.fenlefen.circuit.MessageProperties;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The formatters of the message properties whose values' own text is not fit to show: the
 * reception date (ISO 8601, in UTC, whatever the JVM's time zone) and the client certificate (its
 * subject's name).
 */
public class MessagePropertiesFormatterRegistry
{
	private static final Map<String, MessagePropertiesFormatter> formatters = new HashMap<String, MessagePropertiesFormatter>();

	static {
		formatters.put(MessageProperties.MESSAGE_RECEPTION_DATE, new MessagePropertiesFormatter() {
			public String displayFormat(Object value) {
				return ((Date) value).toInstant().toString();
			}
		});
		formatters.put(MessageProperties.HTTP_REQ_CLIENTCERT, new MessagePropertiesFormatter() {
			public String displayFormat(Object value) {
				return ((X509Certificate) value).getSubjectX500Principal().getName();
			}
		});
	}

	/**
	 * The formatter for that property name, or null when the value's own text is shown.
	 */
	public static MessagePropertiesFormatter get(String name)
	{
		return formatters.get(name);
	}
}

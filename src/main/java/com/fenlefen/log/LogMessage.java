/*
 * Holds one audit entry, which is written to XML as AuditEntry with level, timeStamp and messageID
 * attributes. The processor constructor takes the filter, its category and its message text from
 * the processor; the other constructor takes plain values and has no filter or message. The filter
 * name and type getters prefer the attached filter and fall back to the stored names, which start
 * as Unknown. The message ID and client address are read from the message on first use and kept.
 */
package com.fenlefen.log;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.ResourceBase;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.util.SimpleDateFormatPool;
import com.fenlefen.dwe.SystemSettings;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Represents a LogMessage belonging to a filter instance
 */
@XmlRootElement(name = "AuditEntry")
public class LogMessage implements LogMsg {
	static ResourceBase resourceBase = new ResourceBase(LogMessage.class);
	/**
	 * Level texts come from resources once, when the class initializes, and getLevelText returns
	 * them.
	 */
	private static final String FATAL = resourceBase.getResourceString("FATAL_LEVEL");
	private static final String FAILURE = resourceBase.getResourceString("FAILURE_LEVEL");
	private static final String SUCCESS = resourceBase.getResourceString("SUCCESS_LEVEL");

	private int level = Log.FAILURE_LEVEL;
	private long timeStamp = 0;
	protected Message m = null;
	private Filter filter = null;
	private String logText = null;
	private String messageID = null;
	private String clientIPAddr = null;
	private String circuitName = null;
	private String category = null;
	//Used when no filter is attached
	private String filterName = "Unknown";
	private String filterType = "Unknown";

	/**
	 * Default constructor
	 */
	public LogMessage() {
	}

	/**
	 * Creates a new instance of the LogMessage
	 */
	public LogMessage (int level, Message m, MessageProcessor proc,String circuitName) throws FenlefenException {
		this.timeStamp = System.currentTimeMillis();
		this.level = level;
		this.m = m;
		this.filter = proc.getFilter();
		this.category = proc.getCategory();
		this.circuitName = circuitName;
		this.logText = proc.getFilterMessage(m, level);
		// An empty or null filter message becomes "Log point".
		if(null == logText || logText.length() <=0) {
			this.logText = "Log point";
		}
	}

	/**
	 * There is no filter here, so getFilterType stays Unknown unless setFilterType is called, and
	 * shouldAbortProcessing is false.
	 */
	public LogMessage (int level, long milliSecond, String message, String filter, String id) {
		this.timeStamp = milliSecond;
		this.level = level;
		this.logText = message;
		this.filterName = filter;
		this.messageID = id;
	}

	@Override
	public String getLogText() {
		return logText;
	}

	@Override
	public void setLogText(String log) {
		logText = log;
	}

	@Override
	@XmlTransient
	public int getLevel() {
		return level;
	}

	@Override
	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	@XmlAttribute(name = "level")
	public String getLevelText() {
		int level = getLevel();
		// Any level other than the three known ones, such as 5, reads as the success text.
		switch (level) {
			case Log.FATAL_LEVEL:
				return FATAL;
			case Log.SUCCESS_LEVEL:
				return SUCCESS;
			case Log.FAILURE_LEVEL:
				return FAILURE;
			default:
				return SUCCESS;
		}
	}

	@Override
	public String getFilterType() {
		// Uses the filter entity's type name when there is one; the setter's value is used only
		// without a filter entity.
		if(null != filter && null != filter.getEntity()) {
			return filter.getEntity().getType().getName();
		} else {
			return filterType;
		}
	}

	/*
	* Asks the filter whether a logging error should abort processing;
	* returns false when there is no filter.
	*/
	public boolean shouldAbortProcessing() {
		if(null != filter) {
			return filter.shouldAbortProcessingOnLogError();
		} else {
			return false;
		}
	}

	@Override
	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	@Override
	public String getFilterName() {
		// With a filter attached, setFilterName has no effect on what this returns.
		if(null != filter) {
			return filter.getName();
		} else {
			return filterName;
		}
	}

	@Override
	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	@Override
	public long getTimeStamp() {
		return timeStamp;
	}

	@Override
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	@XmlAttribute(name = "timeStamp")
	public String getTimeStampFormat() {
		// Depends on SystemSettings having been configured, and formats the time with its
		// dateFormat setting.
		return SimpleDateFormatPool.format(SystemSettings.getInstance().getSetting("dateFormat"), new Date(getTimeStamp()));
	}

	public Message getMessage() {
		return m;
	}

	@Override
	@XmlAttribute(name = "messageID")
	public String getMessageID() {
		//Initialise if not previously set
		if (messageID == null) {
			// Read lazily from the message's id entry, so a value set through setMessageID takes
			// precedence.
			messageID = (String) m.get("id");
		}

		return messageID;
	}

	/**
	 * Sets an identifier for the message
	 */
	@Override
	public void setMessageID(String messageId) {
		this.messageID = messageId;
	}

	@Override
	public String getClientIPAddr() {
		// A missing client address returns an empty string without being cached, so a later call
		// reads the message again.
		if (clientIPAddr == null) {
			InetSocketAddress inetAddr = (java.net.InetSocketAddress) m.get("http.request.clientaddr");
			if (inetAddr == null) {
				return "";
			} else {
				clientIPAddr = inetAddr.getAddress().getHostAddress();
			}
		}

		return clientIPAddr;
	}

	@Override
	public void setClientIPAddr(String clientIP) {
		this.clientIPAddr = clientIP;
	}

	public String getCircuitName() {
		return circuitName;
	}

	/**
	 * Gives the filter name, message ID and log text separated by spaces.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getFilterName());
		buf.append(" ");
		buf.append(getMessageID());
		buf.append(" ");
		buf.append(getLogText());
		return buf.toString();
	}

	//Raw message contents, not serialized to XML
	@XmlTransient
	public byte[] getPayload() {
		try {
			// Returns null if the contents cannot be read, after tracing the error.
			return LogMessagePayload.getMessageContents(m);
		} catch (IOException exp) {
			Trace.error(exp);
			return null;
		}
	}

	public void setPayload(byte[] payload) {
		//Do nothing
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}
}

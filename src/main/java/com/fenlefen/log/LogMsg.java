package com.fenlefen.log;

/**
 * 
 * This interface abstracts information both about the message that is being logged and the net log message being constructed
 *
 */
public interface LogMsg
   {
   /**
   * @return the log message 
   */
   public String getLogText();

   /**
   * @param text the log message 
   */
   public void setLogText(String text);

   /**
   * @return the level of the log message 
   */
   public int getLevel();

   /**
   * @param level of the log message 
   */
   public void setLevel(int level);

   /**
   * @return the level of the log message 
   */
   public String getLevelText();

   /**
   * @return the type of the filter with which the log message is associated 
   */
   public String getFilterType();

   /**
   * @param type of the filter with which the log message is associated 
   */
   public void setFilterType(String type);

   /**
   * @return the name of the filter with which the log message is associated 
   */
   public String getFilterName();

   /**
   * @param name of the filter with which the log message is associated 
   */
   public void setFilterName(String name);

   /**
   * @return the time at which the log message was created 
   */
   public long getTimeStamp();
   
   /**
   * @param time the time at which the log message was created 
   */
   public void setTimeStamp(long time);
   
   /**
   * @return the format in which the time of the log message is printed
   */   
   public String getTimeStampFormat();
   
   /**
   * @return the message (object) identifier associated with the log message
   */
   public String getMessageID();

   /**
   * @param messageID the message (object) identifier associated with the log message
   */
   public void setMessageID(String messageID);

   /**
   * @return the IP address of the client (information part of the log message)
   */

   public String getClientIPAddr();
 
   /**
   * @param clientIPAddr the IP address of the client (information part of the log message)
   */
   public void setClientIPAddr(String clientIPAddr);
 
   /**
    * @return the log message payload
    */
  public byte[] getPayload();

  /**
   * @param payload The log message payload
   */
 public void setPayload(byte[] payload);
 
  /**
   * Retrieves the message Category
   * @return message Category
   */
 public String getCategory();
}

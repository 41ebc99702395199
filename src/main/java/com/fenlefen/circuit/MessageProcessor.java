package com.fenlefen.circuit;

import com.fenlefen.common.util.StringUtil;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.log.Log;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LoggingException;
import com.fenlefen.trace.Trace;

import java.io.IOException;

/*          MessageProcessor is the base class of the hierarchy that allows 
 * extensions to produce a runtime module executable.
 * <p>
 * It extends <code>FilterContainerImpl</code>; each instance encapsulates an
 * <code>Entity</code> and a <code>Filter</code>, and handles the logging of
 * filter results according to its log mask.</p>
 */
 
public abstract class MessageProcessor extends FilterContainerImpl
{
  private String category = "<unspecified>";
  private String LOG_MASK_TYPE_SERVICE = "SERVICE";
  
  protected int logMask;
  protected String logMaskType = LOG_MASK_TYPE_SERVICE;
  
  private Selector<String> successText = null;
  private Selector<String> failText = null;
  private Selector<String> abortText = null;
  
  /**
   * The filterAttached method is the hook to initialize and configure some of
   * the members of the <code>MessageProcessor</code> from its entity.
   *
   * @param ctx - The configuration context, giving access to the EntityStore and other objects
   * @param entity - The entity describing this <code>Filter</code> instance
   */
  @Override public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException
  {
    super.filterAttached(ctx, entity);
    // The log mask is a bit set: 1 enables fatal logging, 2 failure and 4 success. For example, a
    // mask of 6 logs failures and successes but not fatal results.
    this.logMask = entity.getIntegerValue("logMask");
    // May be null. Only the exact value "SERVICE" makes the message's own log mask override the
    // configured one.
    this.logMaskType = entity.getStringValue("logMaskType");
    
    // Resolve the category name from the referenced category entity
    ESPK catPK = entity.getReferenceValue("category");
    // Any failure to resolve the category, including an unset reference, sets the category to an
    // empty string instead of "<unspecified>". Configuration then continues.
    try {
      Entity e = ctx.getStore().getEntity(catPK);
      category = e.getStringValue("name");
    } catch (Throwable t) {
      category = "";
    }
    
    // Escape the log strings and compile them as selectors at config time.
    successText = new Selector<String>(StringUtil.alphabeticEscape(entity.getStringValue ("logSuccess")),String.class);
    failText    = new Selector<String>(StringUtil.alphabeticEscape(entity.getStringValue ("logFailure")),String.class);
    abortText   = new Selector<String>(StringUtil.alphabeticEscape(entity.getStringValue ("logFatal")),String.class);
  }
  
  @Override public void filterDetached()  {}
  
  /**
   * The invoke method becomes the delegate for dispatching the processing of 
   * the <code>Message</code>.
   *
   * @param m Message to be processed 
   */
  public abstract boolean invoke (Circuit cir, final Message m) throws CircuitAbortException;
  
  public String getCategory()
  {
    return category;
  }
  
  public void logFatal(final Message m, String circuitName) throws CircuitAbortException
  {
    int logMask = this.logMask;
    // The mask from a "SERVICE" type message replaces the configured mask. A null type or any
    // other type keeps the entity's mask.
    if ((null != logMaskType) && logMaskType.equals(LOG_MASK_TYPE_SERVICE))
    {
      logMask = m.getLogMask();
    }
    
    // Bit 1 gates fatal logging. A processor with no attached filter never logs.
    if (((logMask & 1) == 1) && (null != this.getFilter()))
      Log.fatal(m, this, circuitName);
  }
  
  public void logFailure(final Message m, String circuitName) throws CircuitAbortException
  {
    int logMask = this.logMask;
    if ((null != logMaskType) && logMaskType.equals(LOG_MASK_TYPE_SERVICE))
    {
      logMask = m.getLogMask();
    }
    
    // Bit 2 gates failure logging. This uses the same mask selection as logFatal.
    if (((logMask & 2) == 2) && (null != this.getFilter()))
      Log.failure(m, this, circuitName);
  }
  
  public void logSuccess(final Message m, String circuitName) throws CircuitAbortException
  {
    int logMask = this.logMask;
    if ((null != logMaskType) && logMaskType.equals(LOG_MASK_TYPE_SERVICE))
    {
      logMask = m.getLogMask();
    }
    
    // Bit 4 gates success logging. This uses the same mask selection as logFatal.
    if (((logMask & 4) == 4) && (null != this.getFilter()))
      Log.success(m, this, circuitName);
  }
  
  public void logMessagePayload(final Message m, String circuitName, final LogFormatter formatter) throws IOException, LoggingException
  {
    Log.logMessagePayload(m, this, circuitName, formatter);
  }

  public String toString() {
    Filter f = getFilter();
    return f == null ? super.toString() : f.getName();
  }

  /**
   * Requires an attached filter that has an entity, so report() must not be called before the
   * filter is attached.
   */
  private String getPrefix() {
     return getFilter().getEntity().getType() + "(" + getFilter().getName() + ")" + "[" + getFilter().getEntity().getPK() + "] ";
  }

  protected final void report(String msg, Throwable t) {
     if (t == null) {
        Trace.error(getPrefix() + msg);
     } else {
        Trace.error(getPrefix() + msg, t);
     }
  }

  protected final void report(String msg) {
      report(msg, null);
  }
  
  /**
   * Uses the same mask selection as the log methods. With a "SERVICE" type, the per-message mask
   * wins.
   */
  public int getLogMask(final Message message)
  {
    if ((null != logMaskType) && logMaskType.equals(LOG_MASK_TYPE_SERVICE))
    {
      return message.getLogMask();
    }
    return this.logMask;
  }
  
  public String getFilterMessage(final Message message, int resultType)
  {
    // Without a filter there is no log message, so return an empty string.
    if (null == getFilter())
      return "";
    
    // Returns null when the result type is not 0, 1 or 2, when the matching mask bit is clear, or
    // when the text is unset. With no filter, the result is "" instead.
    return this.evaluateFilterLogMessage(message, resultType);
  }
  
  /*
   * This allows us to dynamically log different fixed values
   * based on the Filter result.
   */
  private String evaluateFilterLogMessage(final Message message, int resultType)
  {
    int logMask = getLogMask(message);

    // Result 2 (abort) maps to bit 1, result 0 (failure) to bit 2, and result 1 (success) to bit
    // 4. For example, mask 6 with result 2 yields null.
    switch (resultType)
    {
      case FilterInvocation.RESULT_EXCEPTION:

        if ((null != abortText) && ((logMask & 1) == 1))
        {
          return abortText.substitute(message);
        }

        break;

      case FilterInvocation.RESULT_FAILURE:
        if ((null != failText) && ((logMask & 2) == 2))
        {
          return failText.substitute(message);
        }

        break;

      case FilterInvocation.RESULT_SUCCESS:
        if ((null != successText) && ((logMask & 4) == 4))
        {
          return successText.substitute(message);
        }

        break;

      default:
        break;
    }

    return null;
  }
}

/*
 * Builds a LogMessagePayloadProcessor by wrapping a new LogMessagePayloadFilter in a filter
 * container and naming that filter. Any failure along the way is turned into an
 * EntityStoreException.
 */
package com.fenlefen.circuit;

import com.fenlefen.circuit.log.LogMessagePayloadFilter;
import com.fenlefen.circuit.log.LogMessagePayloadProcessor;
import com.fenlefen.es.EntityStoreException;

/**
 * Provides creation and configuration of a payload processor.
 */
public class PayloadProcessorFactory
{
  /**
   * Name set on the created filter, so code that shows the filter's name prints this label.
   */
  private static final String LABEL_LOG_MESSAGE_PAYLOAD_FILTER = "Log Message Payload Filter";

  /**
   * Creates a logging payload processor
   *
   * @return the LogMessagePayloadProcessor.
   * @throws EntityStoreException for configuration issues.
   */
  public static LogMessagePayloadProcessor createPayloadProcessor() throws EntityStoreException
  {
    try
    {
      // The third argument to createFilterContainer is null. The result is cast, so a container of
      // another class fails here and is wrapped below.
      LogMessagePayloadProcessor payloadProcessor =
          (LogMessagePayloadProcessor)FilterContainerImpl.createFilterContainer(
              LogMessagePayloadProcessor.class,
              new LogMessagePayloadFilter(),
              null);

      payloadProcessor.getFilter().setName(LABEL_LOG_MESSAGE_PAYLOAD_FILTER);

      return payloadProcessor;
    }
    catch (Throwable t)
    {
      // Catching Throwable means errors as well as exceptions, including a failed cast, surface as
      // EntityStoreException with the cause kept.
      throw new EntityStoreException("Unable to configure LogMessagePayload filter.", t);
    }
  }
}

package com.fenlefen.apiportal.api.connector.spi;

/**
 * A connector to an outside API, as licence checks name it.
 */
public abstract class ApiConnector {
}

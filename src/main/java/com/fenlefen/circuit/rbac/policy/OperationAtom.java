package com.fenlefen.circuit.rbac.policy;

import java.util.Map;

import org.glassfish.jersey.uri.UriTemplate;

/**
 * An operation of a policy, named, with the URI template of the HTTP paths it covers, such as
 * /id/{id} or /id/{id:[0-9]+}.
 */
public class OperationAtom {
  private final String name;
  private UriTemplate httpPath;

  public OperationAtom(String name) {
    this.name = name;
  }

  public void setHttpPath(String template) {
    httpPath = new UriTemplate(template);
  }

  /**
   * True when the whole path matches the template; the template's variables are then put in the
   * map with the values they took.
   */
  public boolean matchHttpPath(String path, Map<String, String> variables) {
    return httpPath.match(path, variables);
  }

  @Override
  public String toString() {
    return name + " " + httpPath;
  }
}

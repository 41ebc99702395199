package com.fenlefen.runtime.interfaces;

import java.util.Map;

import org.glassfish.jersey.uri.UriTemplate;

/**
 * Class storing a result when http paths get matched to templates
 *
 */
public interface HttpPathMatchResult {

    /**
     * Maps each template variable name to the value taken from the path.
     */
    Map<String, String> getTemplateVariableToValue();
    UriTemplate getPathTemplate();
    boolean matchesTemplate();
    
}

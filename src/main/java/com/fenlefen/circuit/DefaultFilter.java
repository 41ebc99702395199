/*
 * Abstract VariablePropertiesFilter subclass that declares no members of its own.
 */
package com.fenlefen.circuit;

public abstract class DefaultFilter extends VariablePropertiesFilter {
    
}

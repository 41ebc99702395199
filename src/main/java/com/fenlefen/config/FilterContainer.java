package com.fenlefen.config;

/**
 * A filter as it stands in a configured policy.
 */
public interface FilterContainer {
}

/*
 * Contract for filters that point at other circuits: own key, referenced circuit keys, reference
 * updates.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;

import java.util.Set;

public interface DelegatingFilter {

  ESPK getPK();

  Set<ESPK> getReferencedCircuitPKs(GlobalProperties globals);

  void updateRefs(ConfigContext ctx);

}

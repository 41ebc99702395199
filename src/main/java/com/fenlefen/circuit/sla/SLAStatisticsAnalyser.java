/*
 * Finds the store's SLAs by walking its entity tree from the root and keeps one shared analyser.
 * getInstance compares the cached analyser's store with the service's current store and builds a
 * new analyser when they differ. The constructor's walk fills the SLA list before the instance is
 * handed out, and the list is not changed afterwards.
 */
package com.fenlefen.circuit.sla;

import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.util.ArrayList;
import java.util.List;

/**
 * The SLAs of the running gateway's store: entities of type "SLA" (a "sampleSize") with
 * "SLARequirement" children (a "type" and a "limit").
 */
public class SLAStatisticsAnalyser {
  private static SLAStatisticsAnalyser instance;
  private final EntityStore store;
  private final List<SLA> slas = new ArrayList<SLA>();

  private SLAStatisticsAnalyser(EntityStore store) throws EntityStoreException {
    this.store = store;
    collect(store.getRootPK());
  }

  private void collect(ESPK pk) throws EntityStoreException {
    // Entities that are not SLAs are descended into, so SLAs at any depth are found; the children
    // of an SLA are read only as its requirements.
    for (ESPK child : store.listChildren(pk, null)) {
      Entity e = store.getEntity(child);
      if (e.getType().getName().equals("SLA")) {
        List<SLARequirement> requirements = new ArrayList<SLARequirement>();
        // A requirement whose type is not "responseTime" makes SLARequirement throw
        // IllegalArgumentException out of the walk.
        for (ESPK r : store.listChildren(child, store.getTypeForName("SLARequirement"))) {
          Entity req = store.getEntity(r);
          requirements.add(new SLARequirement(req.getStringValue("type"), req.getLongValue("limit")));
        }
        // The sample size is raised to at least 1, so a stored 0 or -5 becomes 1 and each
        // requirement averages at least the last call.
        slas.add(new SLA(e.getStringValue("name"), Math.max(1, e.getIntegerValue("sampleSize")), requirements));
      } else {
        collect(child);
      }
    }
  }

  /**
   * The analyser of the store the running gateway was started on.
   */
  public static synchronized SLAStatisticsAnalyser getInstance() {
    Service service = Service.getInstance();
    // The stores are compared by identity, so the same store object keeps the SLA list read at
    // first use.
    if (instance == null || instance.store != service.getStore()) {
      try {
        instance = new SLAStatisticsAnalyser(service.getStore());
      } catch (EntityStoreException e) {
        // Store errors are wrapped in an unchecked exception, so callers need not declare
        // EntityStoreException.
        throw new IllegalStateException("cannot read the SLAs of the store", e);
      }
    }
    return instance;
  }

  public Iterable<SLA> allSLAs() {
    return slas;
  }
}

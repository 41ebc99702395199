package com.fenlefen.circuit.sla;

import java.util.List;

/**
 * A service level agreement of the store: requirements on the gateway's last calls to back ends,
 * as many as the sample size.
 */
public class SLA {
  private final String name;
  private final int sampleSize;
  private final List<SLARequirement> requirements;

  SLA(String name, int sampleSize, List<SLARequirement> requirements) {
    this.name = name;
    this.sampleSize = sampleSize;
    this.requirements = requirements;
  }

  public Iterable<SLARequirement> getRequirements() {
    return requirements;
  }

  public int getSampleSize() {
    return sampleSize;
  }

  @Override
  public String toString() {
    return name;
  }
}

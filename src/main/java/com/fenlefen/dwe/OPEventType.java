package com.fenlefen.dwe;

import com.fenlefen.vary.LongField;
import com.fenlefen.vary.StringField;
import com.fenlefen.vary.VariantType;

/**
 * The fields of an operation event, the record kept for each outbound call: when it started, how
 * long it took, and the service, operation and subject it was made for.
 */
public class OPEventType extends VariantType {
  private static final OPEventType instance = new OPEventType();

  public final LongField timestamp = new LongField("timestamp");
  public final LongField duration = new LongField("duration");
  public final StringField serviceName = new StringField("serviceName");
  public final StringField operation = new StringField("operation");
  public final StringField subject = new StringField("subject");

  private OPEventType() {
    super("OPEvent");
  }

  public static OPEventType instance() {
    return instance;
  }
}

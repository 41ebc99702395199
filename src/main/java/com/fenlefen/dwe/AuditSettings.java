/*
 * Holds the audit flags that decide which transaction data gets recorded, read from a
 * configuration entity or set all false for a given usage string; every field is final, so an
 * instance never changes after construction.
 */
package com.fenlefen.dwe;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

public class AuditSettings {
	/**
	 * Shared instance with usage "OVERRIDE" and every flag false; CorrelationID.getSettings falls
	 * back to it when no settings are attached.
	 */
	public static final   AuditSettings          AUDIT_DISABLED = new AuditSettings("OVERRIDE");
	private final String                         opsSettingsUsage;
	private final boolean                        recordInboundTxns;
	private final boolean                        recordOutboundTxns;
	private final boolean                        recordCircuitPath;
	private final boolean    				     recordTrace;
	private final boolean                        recordSent;
	private final boolean                        recordReceived;

	public String getOpsSettingsUsage() {
		return opsSettingsUsage;
	}

	public boolean isRecordInboundTxns() {
		return recordInboundTxns;
	}

	public boolean isRecordOutboundTxns() {
		return recordOutboundTxns;
	}

	public boolean isRecordCircuitPath() {
		return recordCircuitPath;
	}

	public boolean isRecordSentPayloads() {
		return recordSent;
	}

	public boolean isRecordReceivedPayloads() {
		return recordReceived;
	}

	public AuditSettings(EntityStore store, Entity entity) {
		// Each flag is read from the entity field of the same name.
		opsSettingsUsage   = entity.getStringValue("opsSettingsUsage");
		recordInboundTxns  = entity.getBooleanValue("recordInboundTxns");
		recordOutboundTxns = entity.getBooleanValue("recordOutboundTxns");
		recordCircuitPath  = entity.getBooleanValue("recordCircuitPath");
		recordTrace        = entity.getBooleanValue("recordTrace");
		recordSent         = entity.getBooleanValue("recordSent");
		recordReceived     = entity.getBooleanValue("recordReceived");
	}

	/**
	 * Every flag is false here, so instances built this way differ only in their usage string.
	 */
	public AuditSettings(String usage) {
		opsSettingsUsage   = usage;
		recordReceived     = false;
		recordSent         = false;
		recordTrace        = false;
		recordCircuitPath  = false;
		recordOutboundTxns = false;
		recordInboundTxns  = false;	
	}
}

/*
 * Wraps a native correlation record, named by a cookie, that issues IDs, opens and closes legs and
 * writes audit event logs. Each constructor registers the object with the current thread's
 * Disposer, and dispose frees the native side. Audit settings come from the caller or are read
 * back through the native getAuditSettings.
 */
package com.fenlefen.dwe;

import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.vary.VariantType;

import java.io.IOException;

public class CorrelationID implements Disposable{
    static {
	System.loadLibrary("NetService");
    }

    private long cookie;
	private AuditSettings settings;
    
    public CorrelationID(long cookie)
    {
        this.cookie = cookie;
        // For a wrapped record, the settings are read through the native call once the cookie is
        // set.
        this.settings = getAuditSettings();
        Disposer.addDisposableForThread(this);
    }
    private static native long nativeConstruct0();
	public CorrelationID()
    {
        this.cookie = nativeConstruct0();
        this.settings = getAuditSettings();
        Disposer.addDisposableForThread(this);
    }
    
    private static native long nativeConstruct1(AuditSettings auditSettings);
	public CorrelationID(AuditSettings aSettings)
    {
        this.cookie = nativeConstruct1(aSettings);
        this.settings = aSettings;
        Disposer.addDisposableForThread(this);
    }    
    
	private native AuditSettings getAuditSettings();
    public native String toString();
    public void dispose() { disposeN(); }
    private native void disposeN();
    
    public native String getBaseID();
    public native String newID();
    public native void eventLog(Leg leg, String jsonUTF8, byte[] binary, int offset, int length) throws IOException;
    public native Leg newLeg(VariantType legName, boolean server);
    public native void closeLeg(Leg leg);

	public AuditSettings getSettings() {
		// A null from either source means auditing is off, reported through the shared disabled
		// instance.
		return null != settings ? settings : AuditSettings.AUDIT_DISABLED;
	}
		
	public final long getCookie() {
		return cookie;
	}
	
	public native void holdAudit();
	public native void resumeAudit();

	public native void active();
	public native void activeInThread();
	public native void inactive();
	public static native CorrelationID getForThread();
    
}

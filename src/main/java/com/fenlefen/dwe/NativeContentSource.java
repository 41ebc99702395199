/*
 * Content held in native storage named by a cookie, with buffering, length, streams and purge done
 * in the native library. relay takes a native path when the target is a TransactionOutputStream
 * and the base copy otherwise; willwrite forwards non-null streams to native code.
 */
package com.fenlefen.dwe;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.OutputStream;

public class NativeContentSource extends ContentSource {
    static {
    	System.loadLibrary("NetService");
		Trace.info("loaded netservice library");
    }
    
    protected boolean deleteOnPurge;
    protected long cookie;
    
    public native void buffer();
    public native long getLength();
    private native long getInputStreamN();
    public java.io.InputStream getInputStream() throws IOException {
        
        // Each call wraps a new native stream handle in this package's InputStream class.
        return new InputStream((getInputStreamN()));
    }
    
    public native void purgeN();
    @Override
    public void purge() {
        // A zero cookie means there is no native content, so purgeN is not called.
        if(0 != cookie)
            purgeN();
    }
    
    public NativeContentSource(long cookie) {
        this.cookie = cookie;
    }
    
    public native void relayN(TransactionOutputStream out, boolean close) throws IOException;
    @Override
    public void relay(OutputStream out, boolean close) throws IOException
    {
        if(out instanceof TransactionOutputStream) {
            relayN((TransactionOutputStream) out, close);
        } else {
            super.relay(out, close);
        }
    }
    
    @Override
    public void willwrite(OutputStream os) {
        if(null != os)
            willwriteN(os);
    }
    
    private native void willwriteN(OutputStream os);
}

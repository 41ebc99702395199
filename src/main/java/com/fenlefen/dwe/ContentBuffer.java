/*
 * An output stream whose bytes go to native storage named by a cookie, readable later as a
 * NativeContentSource through asSource. Each instance registers with the current thread's Disposer
 * when built, and dispose releases the native side once.
 */
package com.fenlefen.dwe;

import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;

import java.io.IOException;
import java.io.OutputStream;

public class ContentBuffer extends OutputStream implements Disposable {
	static {
		System.loadLibrary("NetService");
	}
	
	private static native long initN();
	private long cookie = initN();
	private byte[] onebyte;

	@Override
	public native void write(byte[] data, int offset, int length) throws IOException;

	public ContentBuffer() {
		Disposer.addDisposableForThread(this);
	}

	@Override
	public void write(int b) throws IOException {
		// The one-byte array is allocated on first use and reused, so single-byte writes also end
		// in the native array write.
		if(null == onebyte) {
			onebyte = new byte[1];
		}
		onebyte[0] = (byte) b;
		write(onebyte);
	}

	@Override
	public void write(byte[] data) throws IOException {
		write(data,0,data.length);
	}
	
	public native NativeContentSource asSource();
	public native void disposeN();
	
	/**
	 * The finalize() method will not necessarily be called during process exit!
	 * So we need some way to say fine-I-don't-need-this-any-more-release-them.
	 **/
	public void dispose() {
		// Zeroing the cookie makes later calls, including the one from finalize, skip disposeN.
		if(cookie != 0) {
			disposeN();
			cookie = 0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		dispose();
	}

}

package com.fenlefen.dwe;

import java.io.IOException;

/**
 * Stream over native content, reading through a native cursor held by cookie. Close releases the
 * cursor.
 */
public class InputStream extends java.io.InputStream {
    static {
        System.loadLibrary("NetService");
    }

    private long cookie;

    public InputStream(long cookie) {
        this.cookie = cookie;
    }

    @Override
    public native int read() throws IOException;

    @Override
    public native int read(byte[] b, int off, int len) throws IOException;

    @Override
    public native int available() throws IOException;

    @Override
    public native void close() throws IOException;
}

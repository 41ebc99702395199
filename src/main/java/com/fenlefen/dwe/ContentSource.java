/*
 * Base for message content that can be read as a stream, buffered, measured and purged; relay
 * copies the stream to an output, and subclasses may replace relay or the willwrite hook.
 */
package com.fenlefen.dwe;

import com.fenlefen.common.util.IOUtil;
import com.fenlefen.system.Util;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ContentSource {
    
    public abstract java.io.InputStream getInputStream() throws IOException;
    public abstract void buffer() throws IOException;
    public abstract long getLength() throws IOException;
    public abstract void purge();

    public void willwrite(OutputStream os) {}

    public void relay(OutputStream out, boolean close) throws IOException
    {
        // The input stream is closed in finally even when copying fails.
        java.io.InputStream is = null;
        try {
            is = getInputStream();
            Util.relay(is, out);
        } finally {
            IOUtil.closeQuietly(is);
        }
    }
    
    
}

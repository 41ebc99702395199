/*
 * Content from a stream that can be read once, unless buffer first copies it into native storage
 * that can be read again.
 */
package com.fenlefen.dwe;

import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public class InputStreamContentSource extends ContentSource {
    private java.io.InputStream source;
    private NativeContentSource buffer;
    
    @Override
    public void buffer() throws IOException {
        // Copies the stream into a ContentBuffer, closes both and keeps the resulting native
        // source; after success source is null, so later calls do nothing.
        if(null == buffer && null != source) {
            ContentBuffer os = new ContentBuffer();
            Util.relay(source, os);
            os.close();
            source.close();
            source = null;
            buffer = os.asSource();
        }
    }

    @Override
    public java.io.InputStream getInputStream() throws IOException {
        if(null != buffer) {
            return buffer.getInputStream();
        } else {
            // Without a buffer the stream is handed over and the field cleared, so a second call
            // returns null; call buffer first to read the content more than once.
            java.io.InputStream is = source;
            source = null;
            return is;
        }
    }

    @Override
    public long getLength() throws IOException {
        // Buffering first turns the stream into native content whose size can be measured.
        buffer();
        if(null == buffer)
            throw new IOException("No content available to get length");
        return buffer.getLength();
    }
    
    public InputStreamContentSource(java.io.InputStream stream) {
        this.source = stream;
    }

    @Override
    public void purge() {
        if(null != buffer)
            buffer.purge();
        if(null != source) {
            try {
                source.close();
            } catch (Exception e) {
                Trace.error("failed to close content source", e);
            }
        }
        
    }
}

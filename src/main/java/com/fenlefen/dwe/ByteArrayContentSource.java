/*
 * Serves content from a region of a byte array, given by a start offset and length, holding the
 * caller's array rather than a copy.
 */
package com.fenlefen.dwe;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ByteArrayContentSource extends ContentSource {
    private byte[] content;
    private int start;
    private int length;

    @Override
    public void buffer() {}

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public void purge() {
        // Drops the array; getInputStream and slice need it, so call them before purge or close.
        content = null;
    }

    /**
     * The new start is relative to this one and shares the array: with start 10, slice(5, 3)
     * covers bytes 15 to 17.
     */
    public ContentSource slice(int start, int length) {
        return new ByteArrayContentSource(content, this.start + start, length);
    }

    public void close() {
        content = null;
    }

    @Override
    public java.io.InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(content, start, length);
    }

    public ByteArrayContentSource(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public ByteArrayContentSource(byte[] content, int start, int length) {
        this.content = content;
        this.start = start;
        this.length = length;
    }
}

/*
 * Content backed by a file: every getInputStream opens a new stream, the length is the file's
 * current size, and buffer and purge do nothing.
 */
package com.fenlefen.dwe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileContentSource extends ContentSource {
    File file;
    
    public FileContentSource(File f) {
        this.file = f;
    }
    
    @Override
    public void buffer() {}

    @Override
    public java.io.InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public long getLength() {
        return file.length();
    }

    @Override
    public void purge() {}
}

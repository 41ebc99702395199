package com.fenlefen.system;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Encodes to base64 in MIME form (lines of 76 characters, CRLF between them). close() writes the
 * final bytes and padding but leaves the wrapped stream open.
 */
public class Base64EncodingOutputStream extends FilterOutputStream
{
    public Base64EncodingOutputStream(final OutputStream os)
    {
        super(Base64.getMimeEncoder().wrap(new FilterOutputStream(os) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException
            {
                flush();
            }
        }));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }
}

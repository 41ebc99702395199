package com.fenlefen.system;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Decodes base64 content (MIME form: line breaks and other characters outside the alphabet are
 * skipped). Closing it closes the wrapped stream.
 */
public class Base64DecodingInputStream extends FilterInputStream
{
    public Base64DecodingInputStream(InputStream in)
    {
        super(Base64.getMimeDecoder().wrap(in));
    }
}

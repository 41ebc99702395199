package com.fenlefen.system;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util
{
    /**
     * Copies in to out until the end of in. Neither stream is closed.
     */
    public static void relay(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
    }
}

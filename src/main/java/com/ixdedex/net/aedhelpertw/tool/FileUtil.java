/*
 * Reads a stream fully in 1 KB chunks, closes it and decodes the bytes as UTF-8.
 */
package com.ixdedex.net.aedhelpertw.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        is.close();
        // Decoding once at the end keeps multi-byte characters split across chunks intact.
        return out.toString("UTF-8");
    }
}

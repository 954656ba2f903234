/*
 * Uploads one local file as a single multipart/form-data part in a POST request and returns the
 * response body, read through FileUtil, as a string. The connection is disconnected in the finally
 * block, even when writing the body or reading the answer throws.
 */
package com.ixdedex.net.aedhelpertw.tool;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class UploadPictureUtil {
    /**
     * Sent in the Content-Type header, then written before the part and, with two trailing dashes,
     * after it to close the body.
     */
    private static final String BOUNDARY = "----AEDHelperUpload";

    /** Posts the file as multipart form data to url and returns the server's answer. */
    public String uploadPicture(String url, String filePath) throws Exception {
        File file = new File(filePath);
        // Guessed from the file name's extension only; an unknown extension gives null, which
        // falls back to application/octet-stream below.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // try-with-resources closes the request stream and the file before getInputStream is
            // called, so the body is complete when the response is read.
            try (DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    InputStream in = new FileInputStream(file)) {
                out.writeBytes("--" + BOUNDARY + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
                out.writeBytes("Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + "\r\n\r\n");
                byte[] buf = new byte[4096];
                int len;
                // Copies in 4096-byte chunks, so the file is never held in memory whole.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            }
            return FileUtil.convertStreamToString(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }
}

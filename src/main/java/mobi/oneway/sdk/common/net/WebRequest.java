/*
 * Fetches one URL with a plain HTTP GET. The body comes back either as text decoded as UTF-8 or
 * streamed into a new temporary file in the SDK cache folder. Both public methods go through
 * fetch. It throws an IOException on any status other than 200, and when connecting or reading
 * stalls longer than ten seconds.
 */
package mobi.oneway.sdk.common.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.oneway.sdk.core.CacheDir;

/**
 * A GET request to one URL.
 */
public class WebRequest {
    private final String url;

    public WebRequest(String url) {
        this.url = url;
    }

    /**
     * The response body as text.
     */
    public String makeRequest() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fetch(out);
        return out.toString("UTF-8");
    }

    /**
     * Downloads the response body into a new file in the SDK's cache folder.
     *
     * @return the file's path
     */
    public String download() throws IOException {
        // createTempFile picks a name no other file in the folder has, such as download123.tmp, so
        // parallel downloads cannot overwrite each other.
        File file = File.createTempFile("download", ".tmp", CacheDir.getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            fetch(out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    private void fetch(OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // disconnect runs both after a full copy and when the status check throws.
            conn.disconnect();
        }
    }
}

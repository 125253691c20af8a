/*
 * Fetches a URL over HttpURLConnection, either into memory as UTF-8 text or into a file with
 * progress reports. Both go through one private loop that rejects non-2xx answers, copies the body
 * in buffer-sized chunks and always disconnects.
 */
package net.telvira.pojavlaunch.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** HTTP downloads that throw on any failure. */
public final class DownloadUtils {
    private DownloadUtils() {}

    public interface DownloadMonitor {
        void updateProgress(long downloaded, long total);
    }

    public static String downloadString(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No monitor is passed, so the string version reports no progress.
        download(url, out, new byte[8192], null);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Writes the body to {@code file}; the monitor hears of each chunk (total is -1 if unknown). */
    public static void downloadFileMonitored(String url, File file, byte[] buffer, DownloadMonitor monitor)
            throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            download(url, out, buffer, monitor);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
    }

    private static void download(String url, OutputStream out, byte[] buffer, DownloadMonitor monitor)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 10 seconds: one for connecting and one for each wait on a read, not for
        // the whole download.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int code = conn.getResponseCode();
            // e.g. a 404 ends here, before any body is read.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " em " + url);
            long total = conn.getContentLengthLong();
            long done = 0;
            try (InputStream in = conn.getInputStream()) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // done grows by each read; e.g. a 20000-byte body read in full 8192-byte
                    // chunks reports 8192, 16384 and then 20000, each against total.
                    if (monitor != null) monitor.updateProgress(done, total);
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}

/*
 * Downloads a disc image over HTTPS into a file, following redirects itself so each hop passes the
 * same check in url. fetch checks the status and the declared length, then copy streams the body
 * while enforcing the size cap, cancellation and completeness. Both poll the same cancellation
 * supplier and report to the same Progress. The destination is deleted unless copy finished.
 */
package org.quarivo.t3k;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Small HTTPS downloader with a strict size cap and redirect re-validation. */
final class DiscDownload {
    /**
     * 8 GiB (8,589,934,592 bytes), checked against both the declared length and the running byte
     * count.
     */
    private static final long LIMIT = 8L * 1024L * 1024L * 1024L;
    interface Progress { void update(long transferred, long total); }

    static URL url(String text) throws IOException {
        URL url = new URL(text.trim());
        // The scheme match ignores case; an empty host or any user info is refused.
        if(!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty()
           || url.getUserInfo() != null) throw new IOException("Enter an HTTPS download URL");
        return url;
    }

    static void copy(InputStream input, OutputStream output, long total, BooleanSupplier cancelled,
                     Progress progress) throws IOException {
        byte[] bytes = new byte[64 * 1024]; long transferred = 0;
        // Cancellation is checked after each read but before writing, so a cancelled chunk is
        // never written.
        for(int n; (n = input.read(bytes)) != -1;) {
            if(cancelled.getAsBoolean()) throw new IOException("Download cancelled");
            transferred += n;
            if(transferred > LIMIT) throw new IOException("Image exceeds 8 GiB limit");
            output.write(bytes, 0, n);
            progress.update(transferred, total);
        }
        if(cancelled.getAsBoolean()) throw new IOException("Download cancelled");
        // An empty body always fails; an unknown total of -1 skips the length match, otherwise 900
        // bytes against a total of 1000 fails.
        if(transferred == 0 || (total >= 0 && transferred != total))
            throw new IOException("Incomplete download");
    }

    static void fetch(String text, File destination, BooleanSupplier cancelled, Progress progress)
            throws IOException {
        URL url = url(text);
        boolean committed = false;
        try {
            // At most nine requests: the first plus eight redirects.
            for(int redirects = 0; redirects <= 8; redirects++) {
                if(cancelled.getAsBoolean()) throw new IOException("Download cancelled");
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                // Redirects are followed below rather than by the connection.
                http.setInstanceFollowRedirects(false);
                http.setConnectTimeout(15000); http.setReadTimeout(15000);
                // Uncompressed bytes keep Content-Length comparable with the count that copy
                // checks.
                http.setRequestProperty("Accept-Encoding", "identity");
                try {
                    int code = http.getResponseCode();
                    if(code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        String location = http.getHeaderField("Location");
                        if(location == null) throw new IOException("Redirect has no destination");
                        // A relative Location resolves against the current URL and goes back
                        // through url, so a hop to plain HTTP is refused.
                        url = url(new URL(url, location).toExternalForm());
                        continue;
                    }
                    if(code != 200) throw new IOException("Download server returned HTTP " + code);
                    long total = http.getContentLengthLong();
                    if(total > LIMIT) throw new IOException("Image exceeds 8 GiB limit");
                    progress.update(0, total);
                    try(InputStream input = http.getInputStream();
                        OutputStream output = new FileOutputStream(destination)) {
                        copy(input, output, total, cancelled, progress);
                    }
                    committed = true;
                    return;
                } finally {
                    http.disconnect();
                }
            }
            throw new IOException("Too many download redirects");
        } finally {
            // Runs on every exit, including cancellation, so no partial file remains.
            if(!committed) destination.delete();
        }
    }
}

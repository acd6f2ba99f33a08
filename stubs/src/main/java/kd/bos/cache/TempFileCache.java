// Stand-in of the platform's TempFileCache: files kept in memory for a while under a download URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes for timeout seconds; gives the URL to download them from. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name="
            + URLEncoder.encode(name, StandardCharsets.UTF_8);
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        expiry.put(url, System.currentTimeMillis() + timeout * 1000L);
        return url;
    }

    /** The file behind a URL saveAsUrl gave, or null when unknown or expired. */
    public InputStream getInputStream(String url) {
        Long until = expiry.get(url);
        if (until == null || until < System.currentTimeMillis()) {
            files.remove(url);
            return null;
        }
        return new ByteArrayInputStream(files.get(url));
    }
}

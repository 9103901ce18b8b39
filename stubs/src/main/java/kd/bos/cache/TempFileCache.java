// Stand-in of the Kingdee platform (kd.bos): the temporary file cache, files kept in memory under a url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import kd.bos.exception.KDException;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the content and returns its url (the timeout is not applied here). */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "/tempfile/" + UUID.randomUUID() + "/" + name;
        try {
            files.put(url, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        if (content == null) {
            throw new KDException("temporary file not found: " + url);
        }
        return new ByteArrayInputStream(content);
    }
}

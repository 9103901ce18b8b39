// Stand-in of the Kingdee platform (kd.bos): the file service, files kept in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps a file under a path (used by the attachment stand-in). */
    public void save(String path, byte[] content) {
        files.put(path, content);
    }

    public void delete(String path) {
        files.remove(path);
    }

    public InputStream getInputStream(String path) {
        byte[] content = files.get(path);
        if (content == null) {
            throw new KDException("file not found: " + path);
        }
        return new ByteArrayInputStream(content);
    }
}

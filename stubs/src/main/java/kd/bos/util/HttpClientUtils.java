// Stand-in of the Kingdee platform (kd.bos): HTTP calls, made for real with java.net.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    /** POSTs a JSON body and returns the answer's body. */
    public static String postjson(String url, Map<String, String> header, String json, int connectionTimeout, int readTimeout) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (header != null) {
                header.forEach(conn::setRequestProperty);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                String body = in == null ? "" : read(in);
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " from " + url + ": " + body);
                }
                return body;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}

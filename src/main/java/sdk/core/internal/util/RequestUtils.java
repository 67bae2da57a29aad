package sdk.core.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * HTTP requests to the SDK's cloud, at the base URL held by the system property {@link #SERVER_PROPERTY}.
 */
public class RequestUtils {
    public static final String SERVER_PROPERTY = "qn.sdk.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

    /**
     * The current data file for appId (encrypted text).
     */
    public static String requestFileData(String appId) throws IOException {
        return post("/sdk/file", "appId=" + encode(appId));
    }

    /**
     * Registers a WiFi scale; the answer is JSON with "code" ("20000" accepted).
     */
    public static String registerDevice(String appId, String mac, String modelId) throws IOException {
        return post("/device/register", "appId=" + encode(appId) + "&mac=" + encode(mac) + "&modelId=" + encode(modelId));
    }

    private static String encode(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Posts a form and returns the answer body; throws on a network error or a non-200 answer.
     */
    private static String post(String path, String form) throws IOException {
        URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}

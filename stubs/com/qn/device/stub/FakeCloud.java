// Stand-in for the vendor's cloud, which is not had: the licence answer always refuses, and WiFi scale
// registrations are really recorded. Point the SDK at it with System.setProperty(RequestUtils.SERVER_PROPERTY, cloud.start()).
package com.qn.device.stub;

import com.kitnew.ble.utils.EncryptUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 (ephemeral port) answering the SDK's cloud requests.
 */
public class FakeCloud {
    private final List<String[]> registrations = new ArrayList<>();
    private HttpServer server;

    /**
     * Starts the server and returns its base URL.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // "50000" is the answer QNBleApi treats as a refused appId.
        server.createContext("/sdk/file", ex -> answer(ex, 200, EncryptUtils.encrypt("{\"code\":\"50000\"}")));
        server.createContext("/device/register", this::register);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every accepted registration in order, each {appId, mac, modelId}.
     */
    public synchronized List<String[]> registrations() {
        return new ArrayList<>(registrations);
    }

    private void register(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String appId = form.get("appId");
        String mac = form.get("mac");
        String model = form.get("modelId");
        if (appId == null || appId.isEmpty() || model == null || model.isEmpty()
                || mac == null || !mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            answer(ex, 400, "{\"code\":\"40001\",\"msg\":\"malformed registration\"}");
            return;
        }
        int held = 0;
        synchronized (this) {
            registrations.add(new String[]{appId, mac, model});
            for (String[] r : registrations) {
                held += r[0].equals(appId) ? 1 : 0;
            }
        }
        answer(ex, 200, "{\"code\":\"20000\",\"devices\":" + held + "}");
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

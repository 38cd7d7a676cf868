/*
 * Stand-in for the office's presence server, which can't be had here: a small working replacement
 * for what the app uses of it. It serves the page that the app's WebView opens and the active
 * announcement that the app polls. Run: java stubs/PresenceServer.java PORT (127.0.0.1 only).
 *
 *   GET    /                             a short HTML page
 *   GET    /api/active-page-information  {"status":"success","data":{"id":..,"judul":..,"pesan":..,"sound_type":..}}
 *                                        with data null when no announcement is active
 *   POST   /api/active-page-information  body {"judul":..,"pesan":..,"sound_type":..}: the new active
 *                                        announcement, under a new id
 *   DELETE /api/active-page-information  clears it
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PresenceServer {
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Presensi</title></head>"
            + "<body><h1>Presensi Kantor</h1><p>Silakan lakukan presensi masuk dan pulang.</p></body></html>";

    private int lastId = 0;
    /** The active announcement's data object as JSON, or null when none is active. */
    private String activeData = null;

    public static HttpServer start(int port) throws IOException {
        PresenceServer state = new PresenceServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/active-page-information", state::handleAnnouncement);
        server.createContext("/", exchange -> {
            if (!"/".equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "text/plain", "Not found");
            } else {
                send(exchange, 200, "text/html; charset=utf-8", PAGE);
            }
        });
        server.start();
        return server;
    }

    private synchronized void handleAnnouncement(HttpExchange exchange) throws IOException {
        switch (exchange.getRequestMethod()) {
            case "GET":
                send(exchange, 200, "application/json", "{\"status\":\"success\",\"data\":" + activeData + "}");
                break;
            case "POST":
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                StringBuilder data = new StringBuilder("{\"id\":").append(++lastId);
                for (String key : new String[]{"judul", "pesan", "sound_type"}) {
                    // Each string value is kept as its JSON literal, escapes and all.
                    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(body);
                    if (m.find()) data.append(",\"").append(key).append("\":").append(m.group(1));
                }
                activeData = data.append('}').toString();
                send(exchange, 201, "application/json", "{\"status\":\"success\",\"data\":" + activeData + "}");
                break;
            case "DELETE":
                activeData = null;
                send(exchange, 200, "application/json", "{\"status\":\"success\",\"data\":null}");
                break;
            default:
                send(exchange, 405, "text/plain", "Method not allowed");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("Presence server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}

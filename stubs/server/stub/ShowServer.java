/*
 * Stand-in for the show's server, which can't be had here: from the show in stubs/server/show.json
 * it answers the app's sync and linkBadge requests, and serves stubs/server/files/, on 127.0.0.1.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowServer {
    private static final Path DIR = Paths.get("stubs", "server");

    public static HttpServer start(int port) throws IOException, JSONException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The data names files by path; they go out as URLs on this server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONObject show = new JSONObject(Files.readString(DIR.resolve("show.json")).replace("\"/files/", "\"" + base + "/files/"));
        String prefix = "/" + show.getString("abbreviation") + "/android/";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            try {
                JSONObject attendee = attendee(show, param(query, "badge"), param(query, "lastname"));
                if (path.equals(prefix + "linkBadge")) {
                    send(exchange, 200, new JSONObject().put("error", attendee == null).toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.equals(prefix + "sync")) {
                    JSONObject answer = new JSONObject();
                    for (String key : new String[] {"show", "strings", "exhibitors", "objectAttributes", "alerts"})
                        answer.put(key, show.get(key));
                    if (attendee != null) {
                        answer.put("userAssets", attendee.get("assets"));
                        answer.put("quickCheckinImage", attendee.get("quickCheckinImage"));
                    }
                    send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/files/") && Files.isRegularFile(DIR.resolve(path.substring(1)))) {
                    send(exchange, 200, Files.readAllBytes(DIR.resolve(path.substring(1))));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } catch (JSONException e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static String param(String query, String name) throws IOException {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query == null ? "" : query);
        return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
    }

    /** The attendee with the badge and, when a last name is given, that last name; else null. */
    private static JSONObject attendee(JSONObject show, String badge, String lastName) throws JSONException {
        JSONArray attendees = show.getJSONArray("attendees");
        for (int i = 0; i < attendees.length(); i++) {
            JSONObject attendee = attendees.getJSONObject(i);
            if (attendee.getString("badge").equals(badge) && (lastName == null || attendee.getString("lastName").equalsIgnoreCase(lastName)))
                return attendee;
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Replacement for OpenWeather's current-weather endpoint (GET /data/2.5/weather?lat=&lon=&APPID=),
// which these machines can't reach. It answers with the observation of observations.csv, beside
// this file, nearest to the asked coordinates. It listens on 127.0.0.1; the app reaches it through
// the JVM's http.proxyHost and http.proxyPort, with the OpenWeather URL unchanged.
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherServer {
    private static final String DATA = "stubs/device/openweather/observations.csv";

    private final HttpServer server;
    private final List<String[]> observations = new ArrayList<>();

    private OpenWeatherServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                observations.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
    }

    /** Starts the replacement and points this JVM's plain-HTTP requests at it. */
    public static OpenWeatherServer start() throws IOException {
        OpenWeatherServer replacement = new OpenWeatherServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(replacement.server.getAddress().getPort()));
        return replacement;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String key = query.get("APPID");
        if (key == null || key.isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] observation : observations) {
            double distance = distanceKm(lat, lon, Double.parseDouble(observation[1]), Double.parseDouble(observation[2]));
            if (distance < nearestDistance) {
                nearest = observation;
                nearestDistance = distance;
            }
        }
        send(exchange, 200, String.format(Locale.US,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%s,\"humidity\":%s},\"name\":\"%s\"}",
                lon, lat, nearest[5], nearest[3], nearest[4], nearest[0]));
    }

    /** Great-circle distance, in km. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

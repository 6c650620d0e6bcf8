// Replacement for OpenWeather's current-weather endpoint (GET /data/2.5/weather?lat=&lon=&APPID=),
// which these machines can't reach. It answers with the observation of observations.csv, beside
// this file, nearest to the asked coordinates. It serves HTTPS on 127.0.0.1 behind a small CONNECT
// proxy: the app reaches it through the JVM's https.proxyHost and https.proxyPort, with the
// OpenWeather URL unchanged, and trusts its certificate for api.openweathermap.org, which keytool
// makes once into target/openweather.p12, as a phone trusts an installed certificate.
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class OpenWeatherServer {
    private static final String DATA = "stubs/device/openweather/observations.csv";
    private static final String HOST = "api.openweathermap.org";
    private static final String KEYSTORE = "target/openweather.p12";
    private static final String PASSWORD = "openweather";

    /** The HTTPS server; a test may give its context another handler. */
    public final HttpsServer server;
    private final ServerSocket proxy;
    private final List<String[]> observations = new ArrayList<>();

    private OpenWeatherServer() throws IOException, GeneralSecurityException, InterruptedException {
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                observations.add(line.split(","));
            }
        }
        SSLContext tls = tls();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
        proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(this::acceptTunnels, "openweather-proxy");
        accepting.setDaemon(true);
        accepting.start();
    }

    /** Starts the replacement and points this JVM's HTTPS requests at it. */
    public static OpenWeatherServer start() throws IOException, GeneralSecurityException, InterruptedException {
        OpenWeatherServer replacement = new OpenWeatherServer();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(replacement.proxy.getLocalPort()));
        return replacement;
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
    }

    /** The server's key and certificate, made by keytool on first use, and trust in that certificate. */
    private static SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        if (!Files.exists(Paths.get(KEYSTORE))) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", HOST,
                    "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + KEYSTORE);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(HOST, keys.getCertificate(HOST));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers a CONNECT request, whatever host it names, and joins the client to the HTTPS server. */
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            // The request ends with an empty line.
            for (int matched = 0; matched < 4; ) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            // Unlike a real proxy, this ignores the host named in CONNECT, and every tunnel goes
            // to this server. Any HTTPS request of the JVM therefore lands here while the proxy
            // properties point at it.
            Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> copy(target, client)).start();
            copy(client, target);
        } catch (IOException ended) {
        }
    }

    /** Copies until one side ends, then closes the other. */
    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException ended) {
        } finally {
            try {
                to.close();
            } catch (IOException ignored) {
            }
        }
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
        // Any non-empty APPID is accepted here, whereas OpenWeather also answers 401 for a key
        // that is not registered.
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
        // The values are not live weather: they come from the CSV row nearest to the asked point
        // by great-circle distance, whatever the time.
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] observation : observations) {
            double distance = distanceKm(lat, lon, Double.parseDouble(observation[1]), Double.parseDouble(observation[2]));
            if (distance < nearestDistance) {
                nearest = observation;
                nearestDistance = distance;
            }
        }
        // The reply carries only coord, a weather entry with just icon, main with temp and
        // humidity, and name. OpenWeather's reply also holds wind, clouds, sys and more.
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

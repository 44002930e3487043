// Stand-in for the route API that TravelTimePlugin and TravelRefresh post to: an HTTPS server
// that takes {from: {lat, lon}, to, mode}, finds "to" in a data file of places (case and
// spacing aside) and answers {seconds, meters} computed from the great-circle distance, a
// detour factor and the mode's speed; an unknown place gives 404.
// Usage: RouteServer <address> <port> <places.json> <server.p12>  (its password: stand-in)
package cz.zaldetia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class RouteServer {
    /** Roads are longer than the straight line. */
    private static final double DETOUR = 1.3;
    /** Metres a second: 5 km/h on foot, 40 km/h by car. */
    private static final double WALK = 5 / 3.6, CAR = 40 / 3.6;

    private RouteServer() {}

    public static void main(String[] args) throws Exception {
        JSONObject known = new JSONObject(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[3])) {
            ks.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/route", exchange -> answer(exchange, known));
        server.start();
        System.out.println("route stand-in on " + args[0] + ":" + args[1]);
    }

    private static void answer(HttpExchange exchange, JSONObject known) throws IOException {
        int status;
        String body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject from = request.getJSONObject("from");
            JSONObject to = find(known, request.getString("to"));
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "{}";
            } else if (to == null) {
                status = 404;
                body = "{\"error\":\"unknown place\"}";
            } else {
                double meters = DETOUR * distance(from.getDouble("lat"), from.getDouble("lon"), to.getDouble("lat"), to.getDouble("lon"));
                double speed = "walk".equals(request.optString("mode")) ? WALK : CAR;
                status = 200;
                body = new JSONObject().put("meters", Math.round(meters)).put("seconds", Math.round(meters / speed)).toString();
            }
        } catch (Exception bad) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String key(String name) {
        return name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static JSONObject find(JSONObject known, String place) {
        for (Iterator<String> names = known.keys(); names.hasNext(); ) {
            String name = names.next();
            if (key(name).equals(key(place))) return known.optJSONObject(name);
        }
        return null;
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

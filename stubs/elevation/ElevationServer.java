/*
 * Stand-in for the elevation web service that LocationListener queries, which can't be reached
 * here: a small HTTP server on loopback. It answers /elevation/v1/profile?...&latLngCollection=
 * lat,lng with the <height> of the nearest point in heights.csv, the table that ships beside it.
 * start() sets the system property elevation.port and has the app's https queries for the
 * service's host sent to this machine at that port.
 */
package elevation;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ElevationServer {
    static final String HOST = "open.mapquestapi.com";

    private final HttpServer server;
    private final List<double[]> table = new ArrayList<>();

    private ElevationServer() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ElevationServer.class.getResourceAsStream("heights.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    String[] cells = line.split(",");
                    table.add(new double[] {Double.parseDouble(cells[0]), Double.parseDouble(cells[1]),
                            Double.parseDouble(cells[2])});
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/elevation/v1/profile", exchange -> {
            String reply;
            int status = 200;
            try {
                String[] point = parameter(exchange.getRequestURI().getRawQuery(), "latLngCollection").split(",");
                reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><elevationProfile><distance>0</distance>"
                        + "<height>" + heightAt(Double.parseDouble(point[0]), Double.parseDouble(point[1]))
                        + "</height></elevationProfile></response>";
            } catch (RuntimeException ex) {
                status = 400;
                reply = "<response><info><statuscode>400</statuscode></info></response>";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        throw new IllegalArgumentException("no " + name);
    }

    /** The height of the table's point nearest to the given one. */
    double heightAt(double latitude, double longitude) {
        double[] nearest = null;
        double best = Double.MAX_VALUE;
        for (double[] row : table) {
            double dLat = row[0] - latitude;
            double dLng = (row[1] - longitude) * Math.cos(Math.toRadians(latitude));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < best) {
                best = distance;
                nearest = row;
            }
        }
        return nearest[2];
    }

    public static ElevationServer start() throws IOException {
        ElevationServer elevation = new ElevationServer();
        elevation.server.start();
        System.setProperty("elevation.port", String.valueOf(elevation.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Redirect() : null);
        } catch (Error alreadySet) {
            // Set by an earlier start in this process; it reads the port property on each query.
        }
        return elevation;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("elevation.port");
    }

    /** Sends https queries for the service's host to the stand-in; there is no other network here. */
    private static final class Redirect extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String port = System.getProperty("elevation.port");
            if (!HOST.equals(url.getHost()) || port == null) {
                throw new IOException("no route to " + url.getHost());
            }
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                    Integer.parseInt(port), url.getFile()).openConnection();
        }
    }
}

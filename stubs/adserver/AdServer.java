/*
 * Stand-in for the ad server that AdstirInterstitial asks for a spot's distribution: a small HTTP
 * server on this machine's loopback address. A GET with ?media=KEY&spot=NO is answered with the
 * distribution (JSON) that the run gave for that media key and spot, anything else with 404.
 * It keeps each request's path and query in requests.
 *
 * Alone: java -cp target/classes adserver.AdServer PORT FILE, where each line of FILE is
 * "mediaKey TAB spotNo TAB distribution"; then point the system property
 * jalreza.interstitial.server at the address it prints.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

    private final HttpServer server;
    private final Map<String, String> spots = new ConcurrentHashMap<String, String>();
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void put(String mediaKey, int spotNo, String distribution) {
        spots.put(mediaKey + "\t" + spotNo, distribution);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestURI().getPath() + "?" + query);
        String media = null;
        String spot = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8");
            if (kv[0].equals("media")) {
                media = value;
            } else if (kv[0].equals("spot")) {
                spot = value;
            }
        }
        String distribution = spots.get(media + "\t" + spot);
        byte[] body = (distribution == null ? "not found" : distribution).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(distribution == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Integer.parseInt(args[0]));
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", 3);
            if (fields.length == 3) {
                server.put(fields[0], Integer.parseInt(fields[1].trim()), fields[2]);
            }
        }
        System.out.println("ad server at " + server.url());
    }
}

/*
 * Stand-in for the WALS web service, for tests and the example: an HTTP server on a free port of
 * 127.0.0.1 that answers ap/ from the access points of a text file (bssid lon lat height fixed) and
 * stores what upload/ receives in a folder.
 */
package cat.rokubun.wals;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalsServer {
    private final HttpServer server;
    private final List<String[]> accessPoints = new ArrayList<>();
    private final String epoch = String.valueOf(System.currentTimeMillis());

    public WalsServer(File accessPointFile, File uploadFolder) throws IOException {
        for (String line : Files.readAllLines(accessPointFile.toPath())) {
            accessPoints.add(line.trim().split("\\s+"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ap/", exchange -> answer(exchange, 200, accessPoints(query(exchange))));
        server.createContext("/upload/", exchange -> {
            Files.write(new File(uploadFolder, query(exchange).get("name")).toPath(),
                    exchange.getRequestBody().readAllBytes());
            answer(exchange, 201, "");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String accessPoints(Map<String, String> query) {
        String[] bbox = query.get("bbox").split(",");
        double north = Double.parseDouble(bbox[0]), west = Double.parseDouble(bbox[1]);
        double south = Double.parseDouble(bbox[2]), east = Double.parseDouble(bbox[3]);
        boolean fixedOnly = Boolean.parseBoolean(query.get("fixed"));
        int samples = Integer.parseInt(query.get("n_samples"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (String[] ap : accessPoints) {
            double lon = Double.parseDouble(ap[1]), lat = Double.parseDouble(ap[2]);
            if (found.size() < samples
                    && lat <= north && lat >= south && lon >= west && lon <= east
                    && (!fixedOnly || Boolean.parseBoolean(ap[4]))) {
                Map<String, Object> geometry = new HashMap<>();
                geometry.put("type", "Point");
                geometry.put("coordinates", List.of(lon, lat, Double.parseDouble(ap[3])));
                Map<String, Object> item = new HashMap<>();
                item.put("type", "Feature");
                item.put("properties", Map.of("fixed", ap[4]));
                item.put("geometry", geometry);
                item.put("bssid", ap[0]);
                item.put("epoch", epoch);
                found.add(item);
            }
        }
        return new Gson().toJson(found);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

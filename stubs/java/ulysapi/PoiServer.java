// Stand-in for the Ulys POI API server, which can't be had here: a small HTTP server on this machine
// that answers the routes UlysAutoApiService calls, from a POI data file (stubs/poi-data.json).
//   GET /api/car/around/{lat}/{lng}/{bearing}/{count}/{areas|chargings|parkings}
//       the POIs of that kind, each with its distance in km from (lat, lng), nearest first, at most count
//   GET /api/car/area/{id}, /api/car/charging/{id}, /api/car/parking/{layerId}/{id}
//       the POI's values with its detail values
// A request it can't read is answered 400, an unknown route or POI 404.
package ulysapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PoiServer {
    private static final Set<String> KINDS = Set.of("areas", "chargings", "parkings");

    private final JsonObject data;
    private final HttpServer server;

    private PoiServer(JsonObject data, HttpServer server) {
        this.data = data;
        this.server = server;
    }

    /** Serves the data file on 127.0.0.1, on a free port. */
    public static PoiServer start(Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        PoiServer poiServer = new PoiServer(data, http);
        http.createContext("/api/car/", poiServer::handle);
        http.start();
        return poiServer;
    }

    /** The base URL of the API, for UlysAutoApiService.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/car";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String[] path = exchange.getRequestURI().getPath().substring("/api/car/".length()).split("/");
            JsonElement answer = "GET".equals(exchange.getRequestMethod()) ? answer(path) : null;
            if (answer == null) {
                status = 404;
                body = "{\"error\":\"not found\"}";
            } else {
                body = answer.toString();
            }
        } catch (NumberFormatException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(String[] path) {
        if (path.length == 6 && path[0].equals("around") && KINDS.contains(path[5])) {
            return around(path[5], Double.parseDouble(path[1]), Double.parseDouble(path[2]),
                Double.parseDouble(path[3]), Integer.parseInt(path[4]));
        }
        if (path.length == 2 && path[0].equals("area")) {
            return detail("areas", path[1], null);
        }
        if (path.length == 2 && path[0].equals("charging")) {
            return detail("chargings", path[1], null);
        }
        if (path.length == 3 && path[0].equals("parking")) {
            return detail("parkings", path[2], path[1]);
        }
        return null;
    }

    /** The POIs of a kind around a point, nearest first; the bearing is read but does not narrow them. */
    private JsonArray around(String kind, double latitude, double longitude, double bearing, int count) {
        if (Double.isNaN(bearing) || count < 0) {
            throw new NumberFormatException("bearing or count");
        }
        List<JsonObject> pois = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(kind)) {
            JsonObject poi = element.getAsJsonObject().deepCopy();
            poi.remove("detail");
            double km = distanceKm(latitude, longitude,
                poi.get("latitude").getAsDouble(), poi.get("longitude").getAsDouble());
            poi.addProperty("distanceKm", Math.round(km * 1000) / 1000.0);
            pois.add(poi);
        }
        pois.sort(Comparator.comparingDouble(poi -> poi.get("distanceKm").getAsDouble()));
        JsonArray answer = new JsonArray();
        pois.stream().limit(count).forEach(answer::add);
        return answer;
    }

    /** A POI's values, its detail values over them; null for an unknown POI. */
    private JsonObject detail(String kind, String id, String layerId) {
        for (JsonElement element : data.getAsJsonArray(kind)) {
            JsonObject poi = element.getAsJsonObject();
            if (poi.get("id").getAsString().equals(id)
                && (layerId == null || poi.get("layerId").getAsString().equals(layerId))) {
                JsonObject answer = poi.deepCopy();
                answer.remove("detail");
                for (Map.Entry<String, JsonElement> entry : poi.getAsJsonObject("detail").entrySet()) {
                    answer.add(entry.getKey(), entry.getValue());
                }
                return answer;
            }
        }
        return null;
    }

    /** Great-circle distance (haversine, mean Earth radius). */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

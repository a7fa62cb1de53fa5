/*
 * Stand-in for the servers the app's requests reach and that cannot be had here: the data API
 * (api.sensorhub.example: uploads, nearest reading, VOC cells), the firmware/calibration API
 * (mf.sensorhub.example: constants, firmware check, stats, firmware files), the map stations feed
 * (map.sensorhub.example), the account backend (backend.example/api/v2/: profile, feel, news) and
 * the weather API (weather-api.example). Everything is served under one root as
 * http://127.0.0.1:PORT/<host>/<path>, which is how ApiRequest.serverUrl ("http://127.0.0.1:PORT")
 * rewrites "https://<host>/<path>". Answers are worked out from what the server holds (uploads,
 * stats, profiles, news, the firmware catalogue), kept in memory.
 *
 * Start: java -cp target/classes:<gson jar> com.lorlavia.stubs.server.BackendServer PORT [DATA_DIR]
 * DATA_DIR may hold firmware.json (object: key -> firmware version as fwcheck returns it, "url" and
 * "url_boot" naming files in DATA_DIR), news.json (array of news items, optional "lang") and the
 * firmware files.
 */
package com.lorlavia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlavia.app.utils.Sha1Hasher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendServer {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final double NO_VALUE = -1000;
    /** Readings within this distance of a weather request are used for it. */
    private static final double WEATHER_RADIUS_KM = 50;

    /** Envelope error codes (ServerResponse.error); the app reports them with category 12. */
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_UNAUTHORIZED = 401;
    public static final int ERROR_BAD_HASH = 403;
    public static final int ERROR_NOT_FOUND = 404;

    /** One uploaded row of DataUploadRequest: ExtendedUpdateDataHolder.getJSONArray order. */
    private static class Reading {
        String mac;
        long time;
        double voc, temp, hum, lat, lon, pressure, alt, pm1, pm25, pm10, prob;
        int type;

        boolean located() {
            return lat != NO_VALUE && lon != NO_VALUE;
        }
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final List<Reading> readings = new ArrayList<>();
    private final Map<String, JsonObject> statsByMac = new HashMap<>();
    private final Map<String, String> constByMac = new HashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final Map<String, List<JsonObject>> feels = new HashMap<>();
    private final List<JsonObject> news = new ArrayList<>();
    private final Map<String, Set<Long>> newsRead = new HashMap<>();
    private final Map<String, JsonObject> firmwares = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); stop() ends it. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a news item (NewsData JSON, optionally with "lang"). */
    public synchronized void addNews(JsonObject item) {
        news.add(item);
    }

    /** Adds a firmware catalogue entry; "url"/"url_boot" name files added with addFile. */
    public synchronized void addFirmware(String key, JsonObject version) {
        firmwares.put(key, version);
    }

    /** The stats body the device (MAC without colons) sent last, or null. */
    public synchronized JsonObject getStats(String mac) {
        return statsByMac.get(mac);
    }

    public synchronized void addFile(String name, byte[] content) {
        files.put(name, content);
    }

    /** Loads firmware.json, news.json and the firmware files of a data directory. */
    public synchronized void loadDir(File dir) throws IOException {
        for (File f : dir.listFiles()) {
            if (!f.isFile()) {
                continue;
            }
            String text = f.getName().endsWith(".json") ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
            if (f.getName().equals("firmware.json")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    addFirmware(e.getKey(), e.getValue().getAsJsonObject());
                }
            } else if (f.getName().equals("news.json")) {
                for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
                    addNews(e.getAsJsonObject());
                }
            } else {
                addFile(f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            server.loadDir(new File(args[1]));
        }
        System.out.println("Serving on http://127.0.0.1:" + server.getPort() + "/<host>/<path>");
    }

    // ---- dispatch ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parseQuery(rawQuery);
            String method = ex.getRequestMethod();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            int slash = path.indexOf('/');
            String host = slash < 0 ? path : path.substring(0, slash);
            String route = slash < 0 ? "" : path.substring(slash + 1);

            if (host.equals("mf.sensorhub.example") && route.startsWith("fw/") && method.equals("GET")) {
                serveFile(ex, route.substring(3));
                return;
            }
            if (host.equals("map.sensorhub.example") && route.equals("data") && method.equals("GET")) {
                // Bare JSON array, no envelope: a bad hash is an HTTP error
                if (!hashOk(ex, path, rawQuery, body)) {
                    send(ex, 403, "{\"message\":\"Bad X-Hash\"}");
                    return;
                }
                send(ex, 200, gson.toJson(stations()));
                return;
            }
            if (host.equals("weather-api.example") && route.equals("weather") && method.equals("GET")) {
                // WeatherRequest sends the library codec followed by the signing key
                String hash = ex.getRequestHeaders().getFirst("X-Hash");
                if (hash == null || !hash.endsWith(Sha1Hasher.signKey)) {
                    send(ex, 401, "{\"cod\":401,\"message\":\"Invalid X-Hash\"}");
                    return;
                }
                send(ex, 200, gson.toJson(weather(q)));
                return;
            }

            JsonElement data;
            try {
                if (host.equals("backend.example") && route.startsWith("api/v2/")) {
                    data = backend(method + " " + route.substring(7), token(ex), q, body);
                } else {
                    data = sensorApi(method + " " + host + "/" + route, hashOk(ex, path, rawQuery, body), q, body);
                }
            } catch (ApiError e) {
                JsonObject envelope = new JsonObject();
                envelope.addProperty("error", e.code);
                envelope.addProperty("message", e.getMessage());
                send(ex, 200, gson.toJson(envelope));
                return;
            }
            JsonObject envelope = new JsonObject();
            envelope.addProperty("error", 0);
            if (data != null) {
                envelope.add("data", data);
            }
            send(ex, 200, gson.toJson(envelope));
        } catch (NotFound e) {
            send(ex, 404, "{\"message\":\"Not found\"}");
        } catch (RuntimeException e) {
            send(ex, 500, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static class NotFound extends RuntimeException {
    }

    /**
     * X-Hash as HttpRequest.addHashHeader computes it: sha1Hex(StringUtils.defaultString(data) +
     * signKey), where data is the request's own URL with its query for GET and the body otherwise.
     */
    private static boolean hashOk(HttpExchange ex, String path, String rawQuery, String body) {
        String data = ex.getRequestMethod().equals("GET") ? "https://" + path + (rawQuery != null ? "?" + rawQuery : "") : body;
        return Sha1Hasher.sha1Hex(data + Sha1Hasher.signKey).equals(ex.getRequestHeaders().getFirst("X-Hash"));
    }

    /**
     * BaseRequest sends "Authorization: Bearer: <token>"; a null token arrives as "null". The sign-in
     * stand-in's tokens read "<uid>.<nonce>", so a user's data outlives a token refresh.
     */
    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer")) {
            return null;
        }
        String token = auth.substring(6).replaceFirst("^:", "").trim();
        return token.isEmpty() || token.equals("null") ? null : token.split("\\.")[0];
    }

    private JsonElement sensorApi(String key, boolean hashOk, Map<String, String> q, String body) throws ApiError {
        if (!key.matches("POST api.sensorhub.example/api/v1/data|GET api.sensorhub.example/api/v1/(nearest|databbox)"
                + "|POST mf.sensorhub.example/api/v2/stats|GET mf.sensorhub.example/api/v2/get_const"
                + "|GET mf.sensorhub.example/api/v4/fwcheck")) {
            throw new NotFound();
        }
        if (!hashOk) {
            throw new ApiError(ERROR_BAD_HASH, "Request signature (X-Hash) does not match");
        }
        switch (key) {
            case "POST api.sensorhub.example/api/v1/data":
                return upload(body);
            case "GET api.sensorhub.example/api/v1/nearest":
                return nearest(num(q, "lat"), num(q, "lon"));
            case "GET api.sensorhub.example/api/v1/databbox":
                return bbox(num(q, "minlat"), num(q, "minlon"), num(q, "maxlat"), num(q, "maxlon"), (int) num(q, "precision"));
            case "POST mf.sensorhub.example/api/v2/stats":
                return stats(body);
            case "GET mf.sensorhub.example/api/v2/get_const":
                return constData(q.get("mac"));
            case "GET mf.sensorhub.example/api/v4/fwcheck":
                return fwcheck(q.get("ver"), q.containsKey("list"));
            default:
                throw new NotFound();
        }
    }

    /** key is "METHOD route" under backend.example/api/v2/; every call needs a Bearer token. */
    private JsonElement backend(String key, String token, Map<String, String> q, String body) throws ApiError {
        if (!key.matches("(GET|POST) profile|POST feel|GET news|POST news/read")) {
            throw new NotFound();
        }
        if (token == null) {
            throw new ApiError(ERROR_UNAUTHORIZED, "Not signed in");
        }
        switch (key) {
            case "GET profile": {
                JsonObject profile = profiles.get(token);
                if (profile == null) {
                    profile = new JsonObject();
                    profile.add("devices", new JsonArray());
                }
                return profile;
            }
            case "POST profile":
                profiles.put(token, object(body));
                return null;
            case "POST feel": {
                JsonObject feel = object(body);
                feel.addProperty("received", System.currentTimeMillis() / 1000);
                feels.computeIfAbsent(token, k -> new ArrayList<>()).add(feel);
                return null;
            }
            case "GET news":
                return newsFor(token, q.get("lang"));
            case "POST news/read": {
                JsonObject read = object(body);
                Set<Long> marks = newsRead.computeIfAbsent(token, k -> new HashSet<>());
                if (read.has("id")) {
                    marks.add(read.get("id").getAsLong());
                }
                if (read.has("ids")) {
                    for (JsonElement id : read.getAsJsonArray("ids")) {
                        marks.add(id.getAsLong());
                    }
                }
                return null;
            }
            default:
                throw new NotFound();
        }
    }

    // ---- data API ----

    private JsonElement upload(String body) throws ApiError {
        JsonObject o = object(body);
        String mac = o.has("mac") ? o.get("mac").getAsString() : null;
        if (!o.has("data") || !o.get("data").isJsonArray()) {
            throw new ApiError(ERROR_BAD_REQUEST, "data missing");
        }
        List<Reading> rows = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("data")) {
            JsonArray a = e.getAsJsonArray();
            if (a.size() < 13) {
                throw new ApiError(ERROR_BAD_REQUEST, "Bad data row: " + a);
            }
            Reading r = new Reading();
            r.mac = mac;
            r.time = a.get(0).getAsLong();
            r.voc = a.get(1).getAsDouble();
            r.temp = a.get(2).getAsDouble();
            r.hum = a.get(3).getAsDouble();
            r.lat = a.get(4).getAsDouble();
            r.lon = a.get(5).getAsDouble();
            r.pressure = a.get(6).getAsDouble();
            r.alt = a.get(7).getAsDouble();
            r.pm1 = a.get(8).getAsDouble();
            r.pm25 = a.get(9).getAsDouble();
            r.pm10 = a.get(10).getAsDouble();
            r.type = a.get(11).getAsInt();
            r.prob = a.get(12).getAsDouble();
            rows.add(r);
        }
        readings.addAll(rows);
        return null;
    }

    /** The nearest held reading with particulate values, as NearestData; null when none. */
    private JsonElement nearest(double lat, double lon) {
        Reading best = null;
        double bestKm = 0;
        for (Reading r : readings) {
            if (!r.located() || r.pm1 + r.pm25 + r.pm10 <= 0) {
                continue;
            }
            double km = distanceKm(lat, lon, r.lat, r.lon);
            if (best == null || km < bestKm || (km == bestKm && r.time > best.time)) {
                best = r;
                bestKm = km;
            }
        }
        if (best == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ts", best.time);
        o.addProperty("pm1", Math.round(best.pm1));
        o.addProperty("pm25", Math.round(best.pm25));
        o.addProperty("pm10", Math.round(best.pm10));
        o.addProperty("distance", bestKm);
        o.addProperty("place_type", best.type);
        o.addProperty("place_type_probability", best.prob);
        return o;
    }

    /** Mean VOC of held readings in the box, one entry per cell of the given id length. */
    private JsonElement bbox(double lat1, double lon1, double lat2, double lon2, int precision) {
        double minLat = Math.min(lat1, lat2), maxLat = Math.max(lat1, lat2);
        double minLon = Math.min(lon1, lon2), maxLon = Math.max(lon1, lon2);
        int length = Math.max(1, Math.min(12, precision));
        Map<String, double[]> cells = new LinkedHashMap<>();
        for (Reading r : readings) {
            if (r.located() && r.voc >= 0 && r.lat >= minLat && r.lat <= maxLat && r.lon >= minLon && r.lon <= maxLon) {
                double[] sum = cells.computeIfAbsent(cellId(r.lat, r.lon, length), k -> new double[2]);
                sum[0] += r.voc;
                sum[1]++;
            }
        }
        JsonArray result = new JsonArray();
        for (Map.Entry<String, double[]> e : cells.entrySet()) {
            JsonObject cell = new JsonObject();
            cell.addProperty("_id", e.getKey());
            cell.addProperty("avg", e.getValue()[0] / e.getValue()[1]);
            result.add(cell);
        }
        return result;
    }

    /**
     * One station per uploading device, from its latest located reading, as the flat array
     * MapStationsRequest reads: lat, lon, name, id (both the MAC), country, UTC offset in minutes,
     * time, PM2.5, PM10, NO2, O3, SO2. No gases are held, so those are 0 (no value).
     */
    private JsonArray stations() {
        Map<String, Reading> latestByMac = new LinkedHashMap<>();
        for (Reading r : readings) {
            Reading latest = latestByMac.get(r.mac);
            if (r.mac != null && r.located() && (latest == null || r.time >= latest.time)) {
                latestByMac.put(r.mac, r);
            }
        }
        JsonArray result = new JsonArray();
        for (Map.Entry<String, Reading> e : latestByMac.entrySet()) {
            Reading latest = e.getValue();
            JsonArray s = new JsonArray();
            s.add(latest.lat);
            s.add(latest.lon);
            s.add(e.getKey());
            s.add(e.getKey());
            s.add("");
            s.add(0);
            s.add(latest.time);
            s.add(latest.pm25);
            s.add(latest.pm10);
            s.add(0);
            s.add(0);
            s.add(0);
            result.add(s);
        }
        return result;
    }

    // ---- firmware / calibration API ----

    private JsonElement stats(String body) throws ApiError {
        JsonObject o = object(body);
        if (!o.has("mac")) {
            throw new ApiError(ERROR_BAD_REQUEST, "mac missing");
        }
        String mac = o.get("mac").getAsString();
        statsByMac.put(mac, o);
        if (o.has("const")) {
            constByMac.put(mac, o.get("const").getAsString());
        }
        return null;
    }

    /** The constant the device last reported in its stats, to be written back to it. */
    private JsonElement constData(String mac) throws ApiError {
        if (mac == null) {
            throw new ApiError(ERROR_BAD_REQUEST, "mac missing");
        }
        String c = constByMac.get(mac);
        if (c == null) {
            throw new ApiError(ERROR_NOT_FOUND, "No calibration constant known for this device");
        }
        JsonObject o = new JsonObject();
        o.addProperty("const", c);
        return o;
    }

    /**
     * current_fw is the catalogue entry of the device's version, available_fw the newest non-recovery
     * entry when it is newer (by ver_int); fw_dict lists the whole catalogue when asked for.
     */
    private JsonElement fwcheck(String ver, boolean list) {
        JsonObject current = null;
        JsonObject newest = null;
        for (Map.Entry<String, JsonObject> e : firmwares.entrySet()) {
            if (e.getKey().startsWith("recovery_")) {
                continue;
            }
            JsonObject v = e.getValue();
            if (ver != null && v.has("ver") && v.get("ver").getAsString().equalsIgnoreCase(ver)) {
                current = v;
            }
            if (newest == null || verInt(v) > verInt(newest)) {
                newest = v;
            }
        }
        JsonObject o = new JsonObject();
        if (current != null) {
            o.add("current_fw", withUrls(current));
        }
        if (newest != null && (current == null || verInt(newest) > verInt(current))) {
            o.add("available_fw", withUrls(newest));
        }
        if (list) {
            JsonObject dict = new JsonObject();
            for (Map.Entry<String, JsonObject> e : firmwares.entrySet()) {
                dict.add(e.getKey(), withUrls(e.getValue()));
            }
            o.add("fw_dict", dict);
        }
        o.addProperty("can_recalibrate", current != null && current.has("calibrate") && current.get("calibrate").getAsBoolean());
        o.addProperty("color", current != null && current.has("color") ? current.get("color").getAsString() : "unknown");
        return o;
    }

    private static int verInt(JsonObject v) {
        return v.has("ver_int") ? v.get("ver_int").getAsInt() : 0;
    }

    /** File names in "url"/"url_boot" become this server's download address. */
    private JsonObject withUrls(JsonObject v) {
        JsonObject copy = v.deepCopy();
        for (String field : new String[]{"url", "url_boot"}) {
            if (copy.has(field) && !copy.get(field).getAsString().contains("://")) {
                copy.addProperty(field, "http://127.0.0.1:" + getPort() + "/mf.sensorhub.example/fw/" + copy.get(field).getAsString());
            }
        }
        return copy;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] content = files.get(name);
        if (content == null) {
            send(ex, 404, "{\"message\":\"Not found\"}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, content.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(content);
        }
    }

    // ---- backend ----

    /** Unread items in the language (or without one), newest first. */
    private JsonElement newsFor(String token, String lang) {
        Set<Long> read = newsRead.getOrDefault(token, Collections.emptySet());
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : news) {
            boolean langOk = !item.has("lang") || lang == null || item.get("lang").getAsString().equalsIgnoreCase(lang);
            if (langOk && !read.contains(item.get("id").getAsLong())) {
                items.add(item);
            }
        }
        items.sort((a, b) -> Long.compare(created(b), created(a)));
        JsonArray result = new JsonArray();
        for (JsonObject item : items) {
            result.add(item);
        }
        return result;
    }

    private static long created(JsonObject item) {
        return item.has("date_created") ? item.get("date_created").getAsLong() : 0;
    }

    // ---- weather ----

    /**
     * Current weather at a point from the held readings within WEATHER_RADIUS_KM: the latest one
     * gives temperature (K), humidity, ground pressure and elevation, sea-level pressure follows
     * from them; with no readings near, "main" is left out.
     */
    private JsonObject weather(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        Reading latest = null;
        double minT = Double.MAX_VALUE, maxT = -Double.MAX_VALUE;
        for (Reading r : readings) {
            if (r.located() && r.temp != NO_VALUE && distanceKm(lat, lon, r.lat, r.lon) <= WEATHER_RADIUS_KM) {
                minT = Math.min(minT, r.temp);
                maxT = Math.max(maxT, r.temp);
                if (latest == null || r.time > latest.time) {
                    latest = r;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("dt", System.currentTimeMillis() / 1000);
        if (latest == null) {
            return o;
        }
        JsonObject main = new JsonObject();
        double tK = latest.temp + 273.15;
        main.addProperty("temp", tK);
        main.addProperty("temp_min", minT + 273.15);
        main.addProperty("temp_max", maxT + 273.15);
        main.addProperty("humidity", Math.round(latest.hum));
        boolean hasAlt = latest.alt != NO_VALUE && latest.pressure > 0;
        if (latest.pressure > 0) {
            main.addProperty("pressure", latest.pressure);
            main.addProperty("grnd_level", latest.pressure);
            double h = hasAlt ? latest.alt : 0;
            main.addProperty("sea_level", latest.pressure * Math.pow(1 - 0.0065 * h / (tK + 0.0065 * h), -5.257));
        }
        o.add("main", main);
        o.addProperty("elevation", hasAlt ? latest.alt : 0);
        return o;
    }

    // ---- helpers ----

    /** Cell id: base32 of interleaved bits, longitude first (CellBounds.decode reads it back). */
    private static String cellId(double lat, double lon, int length) {
        double[] latR = {-90, 90};
        double[] lonR = {-180, 180};
        StringBuilder sb = new StringBuilder();
        boolean lonBit = true;
        int bits = 0, ch = 0;
        while (sb.length() < length) {
            double[] range = lonBit ? lonR : latR;
            double value = lonBit ? lon : lat;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            lonBit = !lonBit;
            if (++bits == 5) {
                sb.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return sb.toString();
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject object(String body) throws ApiError {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(ERROR_BAD_REQUEST, "Body is not a JSON object");
        }
    }

    private static double num(Map<String, String> q, String name) throws ApiError {
        try {
            return Double.parseDouble(q.get(name));
        } catch (RuntimeException e) {
            throw new ApiError(ERROR_BAD_REQUEST, "Bad or missing parameter " + name);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the servers the app calls (defib-service.example, service.example, tw-aed.mohw.gov.tw,
// maps.googleapis.com), which can't be reached here. The app reaches it through its own proxy setting.
// Run: java stubs/server/com/ixdedex/stubserver/StubServer.java <port> [dataDir]   (dataDir: stubs/server/data)
// As a proxy it gets absolute URLs in the request line, so it answers by path whatever the host.
package com.ixdedex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
    static final List<String> AED_FIELDS = List.of("id", "aedId", "placeName", "placeLat", "placeLng",
        "placeAddress", "placeCategory", "website", "placeDesc", "placePicUrl", "locationName", "locationLat",
        "locationLng", "locationDesc", "locationOpen", "locationTime", "locationPicUrl", "source", "verify",
        "modifyDate", "isActive", "placePhone");
    static final List<String> NEWS_FIELDS = List.of("aedNewsId", "title", "url", "source", "postDate",
        "modifyNewsDate", "sort");
    static final List<String> REQUIRED = List.of("placeName", "placeLat", "placeLng", "placeAddress", "placeDesc",
        "name", "email");
    static final String JSON = "application/json; charset=UTF-8";
    static final String TEXT = "text/plain; charset=UTF-8";
    static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    static final Pattern PART_TYPE = Pattern.compile("(?im)^Content-Type:\\s*(.+?)\\s*$");
    static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
    static final Pattern TOKEN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s,:\\[\\]{}\"]+|[{}]");

    record Upload(byte[] data, String type) { }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final File dataDir;
    private final List<Map<String, Object>> registrations = new CopyOnWriteArrayList<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private int uploadCount;

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, dir);
        System.out.println("StubServer on port " + s.port() + ", data in " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String call = ex.getRequestMethod() + " " + path;
            String query = Objects.toString(ex.getRequestURI().getRawQuery(), "");
            switch (call) {
                case "POST /api/DownloadAedData" -> download(ex, "aed.json", "modifyDate", AED_FIELDS);
                case "POST /api/DownloadAedNews" -> download(ex, "news.json", "modifyNewsDate", NEWS_FIELDS);
                case "POST /api/UploadFiles" -> upload(ex);
                case "POST /api/RegisterAed" -> send(ex, 200, TEXT, register(form(body(ex))) ? "1" : "0");
                case "GET /maps/api/geocode/json" -> send(ex, 200, JSON, geocode(form(query).get("latlng")));
                default -> {
                    if (call.startsWith("GET ")) {
                        file(ex, path.replaceFirst("^/", ""));
                    } else {
                        send(ex, call.startsWith("POST ") ? 404 : 405, TEXT, "");
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, TEXT, "bad request: " + e.getMessage());
        } catch (Exception e) {
            send(ex, 500, TEXT, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The rows of the data file (and, for AEDs, the registrations) changed after lastModifyDate. */
    private void download(HttpExchange ex, String file, String dateField, List<String> fields) throws IOException {
        Map<String, String> form = form(body(ex));
        if (form.getOrDefault("Token", "").isEmpty()) {
            send(ex, 401, TEXT, "");
            return;
        }
        String since = form.getOrDefault("lastModifyDate", "").trim();
        boolean all = !since.matches("\\d{14}");
        List<Map<String, Object>> rows = file.equals("aed.json") ? allAeds() : readRows(file);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String date = String.valueOf(row.get(dateField)).replaceAll("\\D", "");
            if (all || date.substring(0, Math.min(14, date.length())).compareTo(since) > 0) {
                Map<String, Object> o = new LinkedHashMap<>();
                fields.forEach(f -> o.put(f, row.get(f)));
                out.add(o);
            }
        }
        send(ex, 200, JSON, json(out));
    }

    /** Keeps the first file part of a multipart/form-data body under Upload/Register/n_name. */
    private void upload(HttpExchange ex) throws IOException {
        String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher b = BOUNDARY.matcher(ct);
        if (!ct.startsWith("multipart/form-data") || !b.find()) {
            throw new IllegalArgumentException("not multipart/form-data");
        }
        String delim = Pattern.quote("--" + b.group(1));
        String raw = body(ex); // ISO-8859-1: one char per byte
        Matcher part = Pattern.compile("(?s)" + delim + "\r\n(.*?)\r\n\r\n(.*?)(?=\r\n" + delim + ")").matcher(raw);
        while (part.find()) {
            Matcher fn = FILENAME.matcher(part.group(1));
            if (fn.find()) {
                Matcher pt = PART_TYPE.matcher(part.group(1));
                String type = pt.find() ? pt.group(1) : "application/octet-stream";
                String name = new String(fn.group(1).getBytes(ISO_8859_1), UTF_8).replaceAll(".*[/\\\\]", "");
                String picUrl;
                synchronized (this) {
                    picUrl = "Upload/Register/" + (++uploadCount) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
                }
                uploads.put(picUrl, new Upload(part.group(2).getBytes(ISO_8859_1), type));
                send(ex, 200, JSON, json(List.of(ordered("Message", "OK", "ContentType", type, "PicUrl", picUrl))));
                return;
            }
        }
        throw new IllegalArgumentException("no complete file part");
    }

    /** Keeps a complete registration as a folk (source 2), unverified AED row. */
    private synchronized boolean register(Map<String, String> f) throws IOException {
        if (REQUIRED.stream().anyMatch(k -> f.getOrDefault(k, "").isBlank())) {
            return false;
        }
        double[] at = latLng(f.get("placeLat") + "," + f.get("placeLng"));
        if (at == null) {
            return false;
        }
        List<Map<String, Object>> all = allAeds();
        long id = all.stream().mapToLong(r -> ((Number) r.get("id")).longValue()).max().orElse(0);
        long aedId = all.stream().mapToLong(r -> ((Number) r.get("aedId")).longValue()).max().orElse(0);
        String name = f.get("placeName");
        String desc = f.get("placeDesc");
        String now = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        Object[] values = {id + 1, aedId + 1, name, at[0], at[1], f.get("placeAddress"), "", "", desc,
            f.getOrDefault("placePicUrl", ""), name, at[0], at[1], desc, true, f.getOrDefault("locationTime", ""), "",
            2, false, now, true, f.getOrDefault("telphone", "")};
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            row.put(AED_FIELDS.get(i), values[i]);
        }
        registrations.add(row);
        return true;
    }

    /** Reverse geocoding: the address of the known AED nearest to "lat,lng". */
    private String geocode(String latlng) throws IOException {
        double[] at = latLng(latlng);
        if (at == null) {
            return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        // Unlike the Google Geocoding API, which finds addresses at the point in Google's own map
        // data, this returns the placeAddress of the AED row nearest by squared degree difference,
        // shipped or registered. That address is the result's only field, formatted_address.
        Optional<Map<String, Object>> best = allAeds().stream().min(Comparator.comparingDouble(r ->
            Math.pow(((Number) r.get("placeLat")).doubleValue() - at[0], 2)
                + Math.pow(((Number) r.get("placeLng")).doubleValue() - at[1], 2)));
        // Here ZERO_RESULTS comes only when there are no AED rows at all.
        return best.isEmpty() ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}" : json(ordered("results",
            List.of(ordered("formatted_address", best.get().get("placeAddress"))), "status", "OK"));
    }

    /** "lat,lng" as two finite numbers, else null. */
    private static double[] latLng(String text) {
        try {
            double[] p = Arrays.stream(text.split(",", -1)).mapToDouble(x -> Double.parseDouble(x.trim())).toArray();
            return p.length == 2 && Double.isFinite(p[0]) && Double.isFinite(p[1]) ? p : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Photos: an uploaded one, else a file under dataDir. */
    private void file(HttpExchange ex, String path) throws IOException {
        Upload up = uploads.get(path);
        File f = new File(dataDir, path);
        if (path.contains("..")) {
            send(ex, 403, TEXT, "");
        } else if (up != null) {
            send(ex, 200, up.type(), up.data());
        } else if (!path.isEmpty() && f.isFile()) {
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
            send(ex, 200, Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "json", JSON).getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(f.toPath()));
        } else {
            send(ex, 404, TEXT, "not found: " + path);
        }
    }

    private List<Map<String, Object>> allAeds() throws IOException {
        List<Map<String, Object>> rows = readRows("aed.json");
        rows.addAll(registrations);
        return rows;
    }

    private List<Map<String, Object>> readRows(String name) throws IOException {
        return parseRows(Files.readString(new File(dataDir, name).toPath(), UTF_8));
    }

    private static Map<String, Object> ordered(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
    }

    /** Decodes application/x-www-form-urlencoded (UTF-8) text. */
    private static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) {
                m.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (body.length > 0) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Reads a flat JSON array of flat objects whose values are strings, numbers, booleans or null. */
    static List<Map<String, Object>> parseRows(String text) {
        Matcher m = TOKEN.matcher(text);
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> row = null;
        String key = null;
        while (m.find()) {
            String t = m.group();
            if (t.equals("{")) {
                rows.add(row = new LinkedHashMap<>());
            } else if (t.equals("}")) {
                row = null;
            } else if (row != null && key == null) {
                key = (String) literal(t);
            } else if (row != null) {
                row.put(key, literal(t));
                key = null;
            }
        }
        return rows;
    }

    private static Object literal(String t) {
        if (!t.startsWith("\"")) {
            return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null
                : t.matches("-?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
        }
        return ESCAPE.matcher(t.substring(1, t.length() - 1)).replaceAll(r -> Matcher.quoteReplacement(
            r.group(1).length() == 5 ? String.valueOf((char) Integer.parseInt(r.group(1).substring(1), 16))
                : Map.of("n", "\n", "t", "\t", "r", "\r", "b", "\b", "f", "\f").getOrDefault(r.group(1), r.group(1))));
    }

    /** Writes strings, numbers, booleans, null, maps and lists as JSON. */
    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof String s) {
            s.chars().forEach(c -> b.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\"
                : c < 0x20 ? String.format("\\u%04x", c) : String.valueOf((char) c)));
            return '"' + b.toString() + '"';
        } else if (v instanceof Map<?, ?> m) {
            m.forEach((k, x) -> b.append(b.length() == 0 ? "{" : ",").append(json(k)).append(':').append(json(x)));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        } else if (v instanceof List<?> l) {
            l.forEach(x -> b.append(b.length() == 0 ? "[" : ",").append(json(x)));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        return String.valueOf(v);
    }
}

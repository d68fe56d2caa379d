/*
 * Stands in for the servers the app talks to and which cannot be reached here: the app maker's
 * JSON API and file host (ApiClient: apiBaseUrl = <base>/tamilApiV1, tamilBaseUrl = <base>/tamil),
 * its promo server (MainActivity's bannerService.php and getadsdatarecom.php, under <base>/www/) and
 * the transliteration service (TransliterationManager, <base>/request). One local HTTP server serves
 * all of them from the seed data in stubs/server/data and keeps what the app sends while it runs.
 * Tests start it with StubServer.start() and point the app's base URLs at baseUrl().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final File filesDir;
    private final File dataDir;
    private volatile StubApi api;
    private final List<String> failingPaths = new CopyOnWriteArrayList<>();

    private StubServer(int port, File dataDir) throws IOException, JSONException {
        filesDir = new File(dataDir, "files");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        this.dataDir = dataDir;
        api = new StubApi(dataDir);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
    }

    /** Starts the server on 127.0.0.1 and a free port, with the data in stubs/server/data. */
    public static StubServer start() {
        return start(0);
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port, findDataDir());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    /** For example http://127.0.0.1:43127; the app's base URLs are this plus /tamil, /tamilApiV1, ... */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Manual runs: java stubserver.StubServer [port] (the data folder is found from the working directory). */
    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server at " + server.baseUrl());
    }

    /**
     * Error path for tests: every request whose path starts with {@code pathPrefix} fails, an API
     * endpoint (/tamilApiV1/...) with the error envelope, anything else with 404.
     */
    public void failPath(String pathPrefix) {
        failingPaths.add(pathPrefix);
    }

    public void clearFailures() {
        failingPaths.clear();
    }

    /**
     * Back to the seed data (catalogues, works, posts, uploads, toggles), keeping the registered
     * devices, so each test sees the same content whatever ran before it.
     */
    public void reset() {
        try {
            StubApi fresh = new StubApi(dataDir);
            fresh.keepDevices(api);
            api = fresh;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub server data did not load: " + e, e);
        }
        failingPaths.clear();
    }

    /** The last request an endpoint got (its config, or the text parts of a multipart body), or null. */
    public JSONObject lastRequest(String endpoint) {
        return api.lastRequest(endpoint);
    }

    /** What the server kept: "devices", "crashReports" or "watermarkRemovals". */
    public List<JSONObject> records(String kind) {
        return api.records(kind);
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        for (String failing : failingPaths) {
            if (path.startsWith(failing)) {
                if (path.startsWith("/tamilApiV1/")) {
                    sendJson(exchange, StubApi.error("Stub failure for " + path));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String origin = host != null ? "http://" + host : baseUrl;
        if (path.startsWith("/tamilApiV1/")) {
            String endpoint = path.substring("/tamilApiV1/".length());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject config = new JSONObject();
            Map<String, byte[]> files = new HashMap<>();
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, config, files);
            } else {
                Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                try {
                    JSONObject source = new JSONObject(form.containsKey("source") ? form.get("source") : "{}");
                    if (source.optJSONObject("config") != null) {
                        config = source.getJSONObject("config");
                    }
                } catch (JSONException e) {
                    sendJson(exchange, StubApi.error("The source field is not JSON: " + e.getMessage()));
                    return;
                }
            }
            JSONObject reply = api.handle(endpoint, config, files, origin);
            if (reply == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(exchange, reply);
            }
        } else if (path.startsWith("/tamil/")) {
            String file = path.substring("/tamil".length());
            byte[] bytes = api.file(file);
            if (bytes == null) {
                bytes = staticFile(file);
            }
            if (bytes == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, contentType(file), bytes);
            }
        } else if (path.equals("/www/CustomBannerService/bannerService.php")) {
            sendJson(exchange, api.banners(origin + "/tamil"));
        } else if (path.equals("/www/serverdata/getadsdatarecom.php")) {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            sendJson(exchange, api.ads(form.get("pkg_id"), origin + "/tamil"));
        } else if (path.equals("/request")) {
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            send(exchange, 200, "application/json; charset=utf-8", ascii(transliterate(form).toString()));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Input-tools reply: ["SUCCESS",[[word,[candidates],[],{}]]], or a failure status without candidates. */
    private static JSONArray transliterate(Map<String, String> form) {
        // Only the text and num fields are read, so the language code that the real input-tools
        // service takes from the request is ignored here, and Tamil candidates from
        // TamilTransliterator come back whatever language was asked for.
        String text = form.get("text");
        JSONArray reply = new JSONArray();
        if (text == null || text.isEmpty()) {
            return reply.put("FAILED_TO_PARSE_REQUEST_BODY");
        }
        int num = 3;
        try {
            num = Math.max(1, Integer.parseInt(form.get("num")));
        } catch (NumberFormatException ignored) {
            // "num" missing or not a number: keep the default
        }
        JSONArray entry = new JSONArray().put(text)
                .put(new JSONArray(TamilTransliterator.candidates(text, num)))
                .put(new JSONArray()).put(new JSONObject());
        return reply.put("SUCCESS").put(new JSONArray().put(entry));
    }

    private byte[] staticFile(String relative) throws IOException {
        File file = new File(filesDir, relative);
        if (!file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".ttf")) return "font/ttf";
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange exchange, JSONObject reply) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", ascii(reply.toString()));
    }

    /**
     * JSON with every non-ASCII character written as a backslash-u escape: the app reads replies with the
     * platform's default charset, which is not UTF-8 on every JVM that runs the tests.
     */
    private static byte[] ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char ch : json.toCharArray()) {
            if (ch < 0x80) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Always with Content-Length: the app's downloads divide by it. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (body == null || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    /** Text parts go into {@code fields}, parts with a filename into {@code files}. */
    private static void parseMultipart(byte[] body, String type, JSONObject fields, Map<String, byte[]> files)
            throws JSONException {
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break; // closing delimiter
            }
            headersStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = headerParam(headers, "name");
            if (name != null) {
                if (headerParam(headers, "filename") != null) {
                    files.put(name, content);
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(param + "=")) {
                    return piece.substring(param.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** System property stubserver.data, else stubs/server/data in the working directory or a parent. */
    private static File findDataDir() {
        String configured = System.getProperty("stubserver.data");
        if (configured != null) {
            return new File(configured);
        }
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/server/data");
            if (data.isDirectory()) {
                return data;
            }
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dstubserver.data");
    }
}

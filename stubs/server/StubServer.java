/*
 * Stand-in for the app's cloud server and for the IP-geolocation service, for this machine only.
 *
 * The real service (app.config.ServerUrls) cannot be had, so this small server does the work that
 * the app's requests imply, from what the app sends and reads back, and keeps everything in files
 * under its data folder:
 *   POST /request             multipart upload (part "data_header" = JSON, then the named files):
 *                             stores the recording and its profile under requests/<id>/ and answers
 *                             with the cloud record the app reads (requestId, clientid, cost, ...);
 *                             the price, the purchase id and the promo codes come from tariff.json.
 *   POST /payment_notify      records the purchase in payments.json; "paid" when it is a purchase of
 *                             the stored request's product that was not used before, else "unpaid".
 *   POST /measurement_notify  stores the measurement notice under measurements/<id>.json.
 *   POST /information         the messages kept in messages.json ({"messages":[{id,title,body,
 *                             priority,link}]}), read again on every call.
 *   POST /push_token, /push_token_changed   keeps push tokens (and their client ids) in push_tokens.json.
 *   GET  /geoip/[address]     the geolocation of the caller's (or the given) address, looked up in
 *                             geoip.json, in the form of the public IP lookup service the app uses.
 * Missing data files are created at start: tariff.json, messages.json (no messages) and geoip.json
 * (the loopback addresses); edit them to change the answers.
 *
 * Run:  java stubs/server/StubServer.java [port, default 8080; 0 = any free port] [data folder,
 *       default stub-server-data] [--exit-on-stdin-eof]
 * It listens on 127.0.0.1 and prints "StubServer listening on <base url>" once it accepts calls.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {
    private final Path dir;
    private final HttpServer http;

    public StubServer(int port, Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("requests"));
        Files.createDirectories(dir.resolve("measurements"));
        writeIfMissing("tariff.json", "{\"currency\": \"RUB\", \"amount\": 150, \"in_app_purchase\": \"ecg_analyze_10mins\",\n"
                + " \"processing_center\": \"RU\", \"promocodes\": {\"1111-2222-3333-4444\": 0}}\n");
        writeIfMissing("messages.json", "{\"messages\": []}\n");
        writeIfMissing("geoip.json", "{\"addresses\": [\n"
                + " {\"ip\": \"127.0.0.1\", \"country\": \"Russia\", \"country_code\": \"RU\", \"latitude\": 55.7558, \"longitude\": 37.6173},\n"
                + " {\"ip\": \"0:0:0:0:0:0:0:1\", \"country\": \"Russia\", \"country_code\": \"RU\", \"latitude\": 55.7558, \"longitude\": 37.6173}]}\n");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One dispatcher thread: the calls are handled one after another, so the files need no locks.
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stub-server-data");
        StubServer server = new StubServer(port, dir);
        server.start();
        System.out.println("StubServer listening on " + server.baseUrl() + " data " + dir.toAbsolutePath());
        System.out.flush();
        if (args.length > 2 && "--exit-on-stdin-eof".equals(args[2])) {
            // Started by a test: ends with the process that holds its input.
            while (System.in.read() >= 0) {
            }
            server.stop();
            System.exit(0);
        }
    }

    // ---- dispatch

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        Object reply;
        try {
            if (path.startsWith("/geoip") && "GET".equals(ex.getRequestMethod())) {
                String addr = path.length() > "/geoip/".length() ? path.substring("/geoip/".length())
                        : ex.getRemoteAddress().getAddress().getHostAddress();
                reply = geoip(addr);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                reply = map("error", "method not allowed");
            } else {
                byte[] body = readAll(ex.getRequestBody());
                String command = path.startsWith("/") ? path.substring(1) : path;
                if (command.equals("request")) {
                    reply = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
                } else {
                    Map<String, Object> json = asMap(Json.parse(new String(body, StandardCharsets.UTF_8)));
                    switch (command) {
                        case "payment_notify": reply = paymentNotify(json); break;
                        case "measurement_notify": reply = measurementNotify(json); break;
                        case "information": reply = information(json); break;
                        case "push_token": reply = pushToken(json); break;
                        case "push_token_changed": reply = pushTokenChanged(json); break;
                        default: status = 404; reply = map("error", "unknown command " + command);
                    }
                }
            }
        } catch (BadRequest e) {
            status = 400;
            reply = map("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = map("error", String.valueOf(e));
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + status + " " + Json.write(reply));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    // ---- request: the multipart upload of a recording

    private Object upload(String contentType, byte[] body) throws IOException {
        Map<String, Part> parts = Multipart.parse(contentType, body);
        Part headerPart = parts.get("data_header");
        if (headerPart == null) throw new BadRequest("no data_header part");
        Map<String, Object> header = asMap(Json.parse(new String(headerPart.data, StandardCharsets.UTF_8)));
        List<Object> files = asList(header.get("files"));
        if (files == null || files.isEmpty()) throw new BadRequest("no files listed");
        for (Object f : files) {
            String name = str(asMap(f).get("filename"));
            if (name == null || !parts.containsKey(name) || parts.get(name).filename == null)
                throw new BadRequest("file not uploaded: " + name);
        }
        Map<String, Object> tariff = asMap(readJson("tariff.json"));
        Map<String, Object> personal = asMap(header.get("personal"));

        String requestId = nextId("request");
        Path folder = dir.resolve("requests").resolve(requestId);
        Files.createDirectories(folder);
        for (Object f : files) {
            Part p = parts.get(str(asMap(f).get("filename")));
            Files.write(folder.resolve(Paths.get(p.filename).getFileName()), p.data);
        }
        Files.write(folder.resolve("header.json"), Json.write(header).getBytes(StandardCharsets.UTF_8));

        String clientId = str(header.get("clientid"));
        if (clientId == null || clientId.isEmpty()) clientId = UUID.randomUUID().toString();

        Object amount = tariff.get("amount");
        boolean invalidPromo = false;
        String promo = str(header.get("promocode"));
        if (promo != null) {
            Map<String, Object> codes = asMap(tariff.get("promocodes"));
            if (codes != null && codes.containsKey(promo)) amount = codes.get(promo);
            else invalidPromo = true;
        }
        Map<String, Object> cost = map("currency", tariff.get("currency"), "amount", amount,
                "in_app_purchase", tariff.get("in_app_purchase"));
        String center = personal == null ? null : str(asMap(personal.get("preferences")) == null ? null
                : asMap(personal.get("preferences")).get("processing_center"));
        if (center == null) center = str(tariff.get("processing_center"));

        Map<String, Object> record = map("requestId", requestId, "clientid", clientId, "cost", cost,
                "invalidPromocode", invalidPromo);
        if (center != null) record.put("processing_center", center);
        String doctor = str(header.get("doctorid"));
        if (doctor != null) record.put("doctorid", doctor);
        if (header.get("measurementId") != null) record.put("measurementId", header.get("measurementId"));
        record.put("status", ((Number) amount).doubleValue() == 0 ? "free" : "unpaid");
        Files.write(folder.resolve("record.json"), Json.write(record).getBytes(StandardCharsets.UTF_8));

        Map<String, Object> reply = new LinkedHashMap<>(record);
        reply.remove("status");
        reply.remove("measurementId");
        return reply;
    }

    // ---- payment_notify

    private Object paymentNotify(Map<String, Object> json) throws IOException {
        String requestId = str(json.get("requestId"));
        Map<String, Object> purchase = asMap(json.get("purchase"));
        if (purchase == null) throw new BadRequest("no purchase");
        String token = str(purchase.get("purchase_token"));
        Map<String, Object> payments = asMap(readJson("payments.json"));
        List<Object> list = asList(payments.get("payments"));

        String result = "paid";
        String reason = null;
        Path recordFile = requestId == null ? null : dir.resolve("requests").resolve(requestId).resolve("record.json");
        Map<String, Object> record = recordFile != null && Files.exists(recordFile)
                ? asMap(Json.parse(Files.readString(recordFile))) : null;
        if (record == null) {
            result = "unpaid";
            reason = "unknown request";
        } else if (token == null || token.isEmpty()) {
            result = "unpaid";
            reason = "no purchase token";
        } else if (!String.valueOf(asMap(record.get("cost")).get("in_app_purchase")).equals(str(purchase.get("in_app_purchase")))) {
            result = "unpaid";
            reason = "product does not match the request";
        } else {
            for (Object o : list) {
                Map<String, Object> p = asMap(o);
                if (token.equals(p.get("purchase_token")) && "paid".equals(p.get("result"))
                        && !requestId.equals(p.get("requestId"))) {
                    result = "unpaid";
                    reason = "purchase already used for request " + p.get("requestId");
                }
            }
        }
        Map<String, Object> entry = map("requestId", requestId, "clientid", json.get("clientid"),
                "order_id", purchase.get("order_id"), "product", purchase.get("in_app_purchase"),
                "purchase_token", token, "device", json.get("device"), "result", result,
                "time", System.currentTimeMillis());
        if (reason != null) entry.put("reason", reason);
        list.add(entry);
        writeJson("payments.json", payments);
        if (record != null && "paid".equals(result)) {
            record.put("status", "paid");
            Files.write(recordFile, Json.write(record).getBytes(StandardCharsets.UTF_8));
        }
        Map<String, Object> reply = map("result", result);
        if (reason != null) reply.put("reason", reason);
        return reply;
    }

    // ---- measurement_notify

    private Object measurementNotify(Map<String, Object> json) throws IOException {
        if (!(json.get("device") instanceof Map)) return map("errorCode", 2, "error", "no device");
        List<Object> devices = asList(json.get("devices"));
        if (devices == null || devices.isEmpty()) return map("errorCode", 3, "error", "no source devices");
        String id = nextId("measurement");
        Map<String, Object> stored = new LinkedHashMap<>(json);
        stored.put("measurementId", id);
        stored.put("time", System.currentTimeMillis());
        Files.write(dir.resolve("measurements").resolve(id + ".json"), Json.write(stored).getBytes(StandardCharsets.UTF_8));
        return map("errorCode", 0, "measurementId", id);
    }

    // ---- information

    private Object information(Map<String, Object> json) throws IOException {
        if (!(json.get("device") instanceof Map)) throw new BadRequest("no device");
        List<Object> messages = asList(asMap(readJson("messages.json")).get("messages"));
        List<Object> out = new ArrayList<>();
        for (Object o : messages) {
            Map<String, Object> m = asMap(o);
            out.add(map("id", String.valueOf(m.get("id")), "title", m.get("title"), "body", m.get("body"),
                    "priority", m.get("priority") == null ? 0 : m.get("priority"), "link", m.get("link")));
        }
        return map("messages", out);
    }

    // ---- push tokens

    private Object pushToken(Map<String, Object> json) throws IOException {
        String token = str(json.get("push_token"));
        if (token == null || token.isEmpty()) return map("result", "no push_token");
        Map<String, Object> tokens = asMap(readJson("push_tokens.json"));
        Map<String, Object> byToken = asMap(tokens.get("tokens"));
        Map<String, Object> entry = new LinkedHashMap<>(json);
        Map<String, Object> old = asMap(byToken.get(token));
        if (old != null && old.get("clientid") != null) entry.put("clientid", old.get("clientid"));
        byToken.put(token, entry);
        writeJson("push_tokens.json", tokens);
        return map("result", "ok");
    }

    private Object pushTokenChanged(Map<String, Object> json) throws IOException {
        Map<String, Object> tokens = asMap(readJson("push_tokens.json"));
        Map<String, Object> byToken = asMap(tokens.get("tokens"));
        if (json.containsKey("push_token_new")) {
            String newToken = str(json.get("push_token_new"));
            if (newToken == null || newToken.isEmpty()) return map("result", "no push_token_new");
            Object old = byToken.remove(str(json.get("push_token_old")));
            Map<String, Object> entry = old == null ? new LinkedHashMap<>() : asMap(old);
            entry.put("push_token", newToken);
            entry.put("store_services", json.get("store_services"));
            byToken.put(newToken, entry);
        } else {
            String requestId = str(json.get("requestId"));
            if (requestId == null || !Files.exists(dir.resolve("requests").resolve(requestId)))
                return map("result", "unknown request");
            Map<String, Object> device = asMap(json.get("device"));
            String token = device == null ? null : str(device.get("push_token"));
            if (token == null || token.isEmpty()) return map("result", "no push_token");
            Map<String, Object> entry = asMap(byToken.get(token));
            if (entry == null) entry = new LinkedHashMap<>(device);
            entry.put("clientid", json.get("clientid"));
            entry.put("requestId", requestId);
            byToken.put(token, entry);
        }
        writeJson("push_tokens.json", tokens);
        return map("result", "ok");
    }

    // ---- IP geolocation

    private Object geoip(String address) throws IOException {
        List<Object> entries = asList(asMap(readJson("geoip.json")).get("addresses"));
        for (Object o : entries) {
            Map<String, Object> e = asMap(o);
            boolean match = address.equals(e.get("ip"))
                    || (e.get("prefix") != null && address.startsWith(str(e.get("prefix"))));
            if (match) {
                Map<String, Object> reply = map("ip", address, "success", true);
                for (String key : new String[]{"country", "country_code", "region", "city", "latitude", "longitude"}) {
                    if (e.containsKey(key)) reply.put(key, e.get(key));
                }
                return reply;
            }
        }
        return map("ip", address, "success", false, "message", "address not in geoip.json");
    }

    // ---- storage helpers

    private void writeIfMissing(String name, String content) throws IOException {
        Path p = dir.resolve(name);
        if (!Files.exists(p)) Files.write(p, content.getBytes(StandardCharsets.UTF_8));
    }

    private Object readJson(String name) throws IOException {
        Path p = dir.resolve(name);
        if (!Files.exists(p)) {
            // The lists that the server grows itself start empty.
            return map(name.startsWith("payments") ? "payments" : "tokens",
                    name.startsWith("payments") ? new ArrayList<>() : new LinkedHashMap<>());
        }
        return Json.parse(Files.readString(p));
    }

    private void writeJson(String name, Object value) throws IOException {
        Path tmp = dir.resolve(name + ".tmp");
        Files.write(tmp, Json.write(value).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, dir.resolve(name), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Ids count up from 1001 per kind; the counters live in counters.json. */
    private String nextId(String kind) throws IOException {
        Path p = dir.resolve("counters.json");
        Map<String, Object> counters = Files.exists(p) ? asMap(Json.parse(Files.readString(p))) : new LinkedHashMap<>();
        long next = counters.containsKey(kind) ? ((Number) counters.get(kind)).longValue() + 1 : 1001;
        counters.put(kind, next);
        writeJson("counters.json", counters);
        return String.valueOf(next);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : null;
    }

    static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- multipart/form-data

    static class Part {
        String name;
        String filename;
        byte[] data;
    }

    static class Multipart {
        static Map<String, Part> parse(String contentType, byte[] body) {
            if (contentType == null || !contentType.startsWith("multipart/form-data"))
                throw new BadRequest("not a multipart/form-data body");
            String boundary = null;
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.startsWith("boundary=")) boundary = param.substring(9).replace("\"", "");
            }
            if (boundary == null) throw new BadRequest("no boundary");
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Part> parts = new LinkedHashMap<>();
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headerEnd < 0 || next < 0) throw new BadRequest("truncated multipart body");
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                Part part = new Part();
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-disposition:")) {
                        part.name = param(line, "name");
                        part.filename = param(line, "filename");
                    }
                }
                int dataEnd = next - 2; // CRLF before the next delimiter
                part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
                if (part.name != null) parts.put(part.name, part);
                pos = next;
            }
            return parts;
        }

        private static String param(String line, String key) {
            for (String item : line.split(";")) {
                item = item.trim();
                if (item.startsWith(key + "=")) {
                    String v = item.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    // ---- JSON (objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double)

    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw new BadRequest("bad json: trailing text");
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            if (i >= s.length()) throw new BadRequest("bad json: unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    ws();
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    ws();
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new BadRequest("bad json at " + start);
            if (num.contains(".") || num.contains("e") || num.contains("E")) return Double.parseDouble(num);
            return Long.parseLong(num);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new BadRequest("bad json: expected " + c + " at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new BadRequest("bad json: open string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}

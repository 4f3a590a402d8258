package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stands in for the app's own server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers every request the app sends, in the formats the app reads. Its data are files in one directory:
 * clients.json {"next":id,"installs":{IMEI:client id},"phones":{phone:text-me code},"users":{fb id:user id}};
 * held data, where "{base}" stands for this server's address: config.json (the config reply
 * without status, message and configID), calendar.json ({"entries":[...]}), tips.json
 * ({"version":n,"tips":{...}}, version 0: none), pubtrans.json ({iid:[{"startTimeTS":ms,"tripType":n}]}),
 * commands.json ({iid:{"msg":{"cid":n},"ts":s}}), scores.json ({fb id:[score entries]}),
 * market_version.txt, cars.json ({"make/year":{model:[engines]}}, the cars DB), sdk.json ({driver GUID or carrier id:
 * setting 0-3}, 1 when none); records/ROUTE.jsonl (every accepted request, one JSON line each; the requests answered
 * from held data, GETs and the directions, go to records/get.jsonl as {"path","query"}) and files/ (uploaded data
 * files and trip reports).
 * Held data can be changed while it runs: PUT /admin/data/NAME with the new content.
 * Stored data is listed back with GET /files, /files/NAME (a NAME.png as the image), /records and /records/ROUTE.
 * Run: java stubs/server/AppServer.java [port (8080)] [data dir (server-data)]
 */
public class AppServer implements HttpHandler {

    private static final String[] UPLOADS = {"gps_session_data", "sensors_session_data", "ex_sensors_session_data",
            "driving_events_data", "error", "session", "ping", "feedback"};
    private static final List<String> HELD = Arrays.asList("config.json", "calendar.json", "tips.json",
            "pubtrans.json", "commands.json", "scores.json", "market_version.txt", "cars.json", "sdk.json");

    private final File dir;
    private final HttpServer server;
    private final Random random = new Random();

    public AppServer(int port, File dir) throws IOException {
        this.dir = dir;
        new File(dir, "files").mkdirs();
        new File(dir, "records").mkdirs();
        hold("config.json", "{\"configVer\":1,\"auth_token\":\"local\",\"auth_token_expired\":\"2099-12-31\",\"data\":{"
                + "\"urls\":{\"trip_tips\":\"{base}drv_upload/trip_tips\",\"calendar\":\"{base}drv_upload/calendar\","
                + "\"server_trip_types\":\"{base}drv_upload/server_trip_types\",\"car_info\":\"{base}drv_upload/update_car_info\"},"
                + "\"features\":{\"gps_trail\":\"3600\",\"ping_frequency\":\"3600\",\"polling_frequency\":\"120\"},"
                + "\"LegoFeatures\":{\"apps_info\":\"0\",\"raw_data\":\"0\"},\"StreamingDataFreqPerHour\":0}}");
        hold("calendar.json", "{\"entries\":[]}");
        hold("tips.json", "{\"version\":0}");
        hold("pubtrans.json", "{}");
        hold("commands.json", "{}");
        hold("scores.json", "{}");
        hold("cars.json", "{\"Ford/2014\":{\"Focus\":[\"2.0L I4\",\"1.0L I3 Turbo\"],\"Fusion\":[\"2.5L I4\",\"1.5L I4 Turbo\",\"2.0L I4 Turbo\"]},"
                + "\"Honda/2013\":{\"Accord\":[\"2.4L I4\",\"3.5L V6\"],\"Civic\":[\"1.8L I4\",\"2.4L I4\"]},"
                + "\"Toyota/2012\":{\"Camry\":[\"2.5L I4\",\"3.5L V6\"],\"Corolla\":[\"1.8L I4\"]},"
                + "\"Chevrolet/2010\":{\"Malibu\":[\"2.4L I4\",\"3.6L V6\"],\"Impala\":[\"3.5L V6\",\"3.9L V6\"]},"
                + "\"BMW/2011\":{\"328i\":[\"3.0L I6\"],\"335i\":[\"3.0L I6 Turbo\"]}}");
        hold("sdk.json", "{}");
        hold("market_version.txt", "1.0");
        hold("clients.json", "{\"next\":1,\"installs\":{},\"phones\":{},\"users\":{}}");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        AppServer s = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "server-data"));
        s.start();
        System.out.println("App server on http://127.0.0.1:" + s.server.getAddress().getPort() + "/ data in " + s.dir);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public File getDir() {
        return dir;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String reply;
        int code = 200;
        try {
            synchronized (this) {
                reply = route(ex, ex.getRequestURI().getPath().substring(1), readAll(ex.getRequestBody()));
            }
            if (reply == null) {
                code = 404;
                reply = "{\"status\":0,\"message\":\"not found\"}";
            }
        } catch (Exception e) {
            code = 500;
            reply = "{\"status\":0,\"message\":\"" + e + "\"}";
        }
        // A stored picture (files/NAME.png, e.g. a profile picture) goes out as it is.
        File picture = new File(dir, ex.getRequestURI().getPath());
        boolean png = code == 200 && picture.getName().endsWith(".png") && picture.getParentFile().getName().equals("files");
        byte[] out = png ? readAll(new FileInputStream(picture)) : reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", png ? "image/png" : reply.startsWith("<") ? "text/html" : "application/json");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private String route(HttpExchange ex, String path, byte[] body) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String method = ex.getRequestMethod();
        Map<String, Object> clients = Json.object(read("clients.json"));
        if (path.startsWith("admin/data/") && method.equals("PUT") && HELD.contains(path.substring(11))) {
            write(path.substring(11), new String(body, StandardCharsets.UTF_8));
            return ok();
        }
        if (path.equals("files") || path.equals("records")) {
            String[] names = new File(dir, path).list();
            Arrays.sort(names);
            return Json.write(Arrays.asList(names));
        }
        if (path.startsWith("files/") || path.startsWith("records/")) {
            File f = new File(dir, path.startsWith("files/") ? path : path + ".jsonl");
            return f.getParentFile().getName().equals(path.startsWith("files/") ? "files" : "records") && f.isFile()
                    ? new String(readAll(new FileInputStream(f)), StandardCharsets.UTF_8) : null;
        }
        if (method.equals("GET") || path.equals("maps/api/directions/json")) {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            record("get", "{\"path\":" + Json.write(path) + ",\"query\":" + Json.write(query) + "}");
            return get(path, query, base);
        }
        if (path.startsWith("end_point/command_ack/")) {
            String[] ack = path.substring(22).split("/");
            Map<String, Object> commands = Json.object(read("commands.json"));
            commands.remove(ack[0]);
            write("commands.json", Json.write(commands));
            record("command_ack", Json.write(Arrays.asList(ack)));
            return ok();
        }
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> req;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            Map<String, Object> parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            if (!parts.containsKey("stub")) {
                return upload(path, parts, clients);
            }
            req = Json.object((String) parts.get("stub"));
        } else {
            req = Json.object(new String(body, StandardCharsets.UTF_8));
        }
        record(path.substring(path.lastIndexOf('/') + 1), Json.write(req));
        return post(path, req, clients, base);
    }

    private String get(String path, Map<String, String> query, String base) throws IOException {
        if (path.equals("")) {
            return ok();
        }
        if (path.equals("drv_upload/calendar")) {
            return read("calendar.json").replace("{base}", base);
        }
        if (path.startsWith("end_point/get_command/")) {
            Object command = Json.object(read("commands.json")).get(path.substring(22));
            return command != null ? Json.write(command) : "{\"msg\":{\"cid\":0},\"ts\":" + System.currentTimeMillis() / 1000 + "}";
        }
        if (path.equals("store/apps/details")) {
            return "<html><body><div itemprop=\"softwareVersion\"> " + read("market_version.txt").trim() + " </div></body></html>";
        }
        if (path.equals("query/user_daily_scores")) {
            Map<String, Object> scores = Json.object(read("scores.json"));
            List<Object> results = new ArrayList<Object>();
            for (String id : query.get("fb_id").split(",")) {
                if (scores.get(id) instanceof List) {
                    results.addAll((List<?>) scores.get(id));
                }
            }
            return "{\"results\":" + Json.write(results) + "}";
        }
        if (path.startsWith("carsdb/")) {
            Object models = Json.object(read("cars.json")).get(path.substring(7));
            return models != null ? Json.write(models) : "{}";
        }
        if (path.equals("maps/api/directions/json")) {
            return directions(query.get("origin").split(","), query.get("destination").split(","));
        }
        return null;
    }

    private String post(String path, Map<String, Object> req, Map<String, Object> clients, String base) throws IOException {
        Map<String, Object> installs = map(clients, "installs");
        if (path.equals("drv_upload/register")) {
            String imei = String.valueOf(map(req, "phoneData").get("IMEI"));
            Object id = installs.get(imei);
            if (id == null) {
                id = ((Number) clients.get("next")).intValue();
                clients.put("next", ((Integer) id) + 1);
                installs.put(imei, id);
                write("clients.json", Json.write(clients));
            }
            return "{\"status\":1,\"id\":\"" + id + "\",\"configID\":" + id + "}";
        }
        if (path.equals("drv_upload/config")) {
            Object id = req.get("configID");
            if (!installs.containsValue(id)) {
                return reject("unknown client " + id);
            }
            Map<String, Object> config = Json.object(read("config.json").replace("{base}", base));
            config.put("status", 1);
            config.put("message", "ok");
            config.put("configID", id);
            return Json.write(config);
        }
        if (path.equals("lego/textme")) {
            String phone = (String) req.get("phoneNumber");
            if (phone == null || !phone.matches("[0-9]{10}")) {
                return reject("Please enter a valid phone number");
            }
            String code = String.valueOf(1000 + random.nextInt(9000));
            map(clients, "phones").put(phone, code);
            write("clients.json", Json.write(clients));
            return "{\"status\":1,\"message\":\"A code was sent to " + phone + "\"}";
        }
        if (path.equals("drv_upload/lego_login")) {
            Object code = map(clients, "phones").get(req.get("phoneNumber"));
            if (code == null || !code.equals(req.get("code"))) {
                return reject("Wrong phone number or code");
            }
            return "{\"status\":1,\"driverGUID\":\"drv-" + req.get("phoneNumber") + "\",\"carrierID\":\"local\"}";
        }
        if (path.equals("drv_upload/facebook")) {
            Map<String, Object> users = map(clients, "users");
            Object fbId = map(req, "facebook_info").get("id");
            if (fbId == null) {
                return reject("no facebook id");
            }
            if (!users.containsKey(String.valueOf(fbId))) {
                users.put(String.valueOf(fbId), users.size() + 1);
                write("clients.json", Json.write(clients));
            }
            return "{\"status\":1,\"id\":\"" + users.get(String.valueOf(fbId)) + "\"}";
        }
        if (path.equals("drv_upload/trip_tips")) {
            Map<String, Object> tips = Json.object(read("tips.json"));
            int held = ((Number) tips.get("version")).intValue();
            if (held == 0) {
                return "{\"status\":3}";
            }
            Object version = req.get("tripTipsVersion");
            if (version != null && ((Number) version).intValue() == held) {
                return "{\"status\":2}";
            }
            tips.put("status", 1);
            return Json.write(tips);
        }
        if (path.equals("drv_upload/server_trip_types")) {
            Object trips = Json.object(read("pubtrans.json")).get(String.valueOf(req.get("iid")));
            if (trips == null || ((List<?>) trips).isEmpty()) {
                return "{\"status\":2}";
            }
            return "{\"status\":1,\"trips\":" + Json.write(trips) + "}";
        }
        if (path.startsWith("v1/")) {
            Object setting = Json.object(read("sdk.json")).get(String.valueOf(req.get("hash")));
            return "{\"status\":" + (setting != null ? setting : 1) + "}";
        }
        if (path.startsWith("drv_upload/") || path.startsWith("lego/") || path.equals("device_token_update")) {
            return ok();
        }
        return null;
    }

    /**
     * A straight route from origin to destination, driven at 50 km/h.
     */
    private static String directions(String[] from, String[] to) {
        double lat1 = Double.parseDouble(from[0]), lon1 = Double.parseDouble(from[1]);
        double lat2 = Double.parseDouble(to[0]), lon2 = Double.parseDouble(to[1]);
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        long meters = Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
        StringBuilder points = new StringBuilder();
        long lat = Math.round(lat1 * 1e5), lon = Math.round(lon1 * 1e5);
        polyline(points, lat);
        polyline(points, lon);
        polyline(points, Math.round(lat2 * 1e5) - lat);
        polyline(points, Math.round(lon2 * 1e5) - lon);
        return "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":" + Json.write(points.toString())
                + "},\"legs\":[{\"distance\":{\"value\":" + meters + "},\"duration\":{\"value\":" + meters * 72 / 1000 + "}}]}]}";
    }

    private static void polyline(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private String upload(String path, Map<String, Object> parts, Map<String, Object> clients) throws IOException {
        if (!Arrays.asList(UPLOADS).contains(path.substring(path.lastIndexOf('/') + 1))) {
            return null;
        }
        Object iid = parts.get("iid");
        if (iid != null && !map(clients, "installs").containsValue(Integer.valueOf((String) iid))) {
            return reject("unknown client " + iid);
        }
        for (Map.Entry<String, Object> part : parts.entrySet()) {
            if (part.getValue() instanceof byte[]) {
                String name = new File(part.getKey()).getName();
                OutputStream os = new FileOutputStream(new File(dir, "files/" + name));
                os.write((byte[]) part.getValue());
                os.close();
                Map<String, Object> fields = new LinkedHashMap<String, Object>(parts);
                fields.put(part.getKey(), name);
                record(path.substring(path.lastIndexOf('/') + 1), Json.write(fields));
            }
        }
        return ok();
    }

    /**
     * Text fields map to their value; file parts map their file name to the bytes. The part named
     * "stub" holds the JSON of the app's requests.
     */
    private static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> parts = new LinkedHashMap<String, Object>();
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2;
            int next = indexOf(body, sep, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name");
            String file = attribute(head, "filename");
            if (file != null && !file.equals("stub")) {
                parts.put(file, content);
            } else {
                parts.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return parts;
    }

    private static String attribute(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        return i < 0 ? null : head.substring(i + key.length() + 4, head.indexOf('"', i + key.length() + 4));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> from, String key) {
        Object value = from.get(key);
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    private static String ok() {
        return "{\"status\":1}";
    }

    private static String reject(String message) {
        return "{\"status\":0,\"message\":" + Json.write(message) + "}";
    }

    private void record(String route, String line) throws IOException {
        OutputStream os = new FileOutputStream(new File(dir, "records/" + route + ".jsonl"), true);
        os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        os.close();
    }

    private void hold(String name, String initial) throws IOException {
        if (!new File(dir, name).exists()) {
            write(name, initial);
        }
    }

    private String read(String name) throws IOException {
        return new String(readAll(new FileInputStream(new File(dir, name))), StandardCharsets.UTF_8);
    }

    private void write(String name, String text) throws IOException {
        OutputStream os = new FileOutputStream(new File(dir, name));
        os.write(text.getBytes(StandardCharsets.UTF_8));
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Reads JSON into maps, lists, strings, numbers (Integer, Long or Double), booleans and null,
     * and writes them back.
     */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Object value = text == null || text.trim().isEmpty() ? null : new Json(text).value();
            return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    i++;
                    m.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (c == 'n') {
                            c = '\n';
                        } else if (c == 't') {
                            c = '\t';
                        } else if (c == 'r') {
                            c = '\r';
                        } else if (c == 'b') {
                            c = '\b';
                        } else if (c == 'f') {
                            c = '\f';
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            if (word.equals("null")) {
                return null;
            }
            if (word.contains(".") || word.contains("e") || word.contains("E")) {
                return Double.valueOf(word);
            }
            long n = Long.parseLong(word);
            return n == (int) n ? (Object) Integer.valueOf((int) n) : (Object) Long.valueOf(n);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        static String write(Object v) {
            if (v == null || v instanceof Number || v instanceof Boolean) {
                return String.valueOf(v);
            }
            StringBuilder b = new StringBuilder();
            if (v instanceof Map) {
                b.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(b.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':')
                            .append(write(e.getValue() instanceof byte[] ? null : e.getValue()));
                }
                return b.append('}').toString();
            }
            if (v instanceof List) {
                b.append('[');
                for (Object o : (List<?>) v) {
                    b.append(b.length() > 1 ? "," : "").append(write(o));
                }
                return b.append(']').toString();
            }
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            return b.append('"').toString();
        }
    }
}

// A stand-in for the Presidence app's backend server, for runs and tests here. It keeps the
// condominium's state in memory, seeded at start from stubs/seed.json, and computes every reply to
// the app's list calls (GET ?q=mobile_api2&widget=...), actions (POST ?q=mobile_api2) and table
// syncs (POST ?f=mobile_api / ?f=mobile_api2) from that state and the request.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    static final String WORKFLOW = "10";
    /** RecyclerViewAdapter3 shows the bank spinner only for rows carrying exactly this URL. */
    static final String UNPAID_IMG = "http://portal.example/images/mym_paidunpaid1.png";
    static final DateTimeFormatter PICKER = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.US);
    static final String[] VISITOR_STATES = {"expected", "arrived", "gone", "cancelled"};   // is_arrived 0..3
    static final String INVALID_SESSION = "Your session is invalid, please log in again";

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Map<String, List<JSONObject>> db = new HashMap<>();          // seed collections
    private final Map<String, String> sessions = new HashMap<>();              // token -> user_name
    private final Map<String, Map<String, List<JSONObject>>> tables = new HashMap<>(); // AsyncProcess rows per user
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();     // image name -> uploaded bytes
    private final Map<String, byte[]> placeholders = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Each request's form (POST) or query (GET) fields, in the order received, for tests to read. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    /** Thrown by a handler to refuse a request: the reply gets status "false" and this message. */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Refused(String message) { super(message); }
    }

    // ---------------------------------------------------------------- start, stop, port

    /** Starts on 127.0.0.1:port (0 picks a free port), seeded from stubs/seed.json in the working directory. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port, new String(Files.readAllBytes(Paths.get("stubs", "seed.json")), UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BackendServer(int port, String seed) throws IOException {
        load(seed);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The server's base URL, e.g. "http://127.0.0.1:8765/" (what the app's base_url holds). */
    public String base() { return base; }

    /** The port of the app's setting: string resource base_url in src/main/res/values/strings.xml. */
    public static int port() {
        try {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), UTF_8);
            Matcher m = Pattern.compile("name=\"base_url\"[^>]*>\\s*([^<\\s]+)").matcher(xml);
            if (m.find()) {
                int p = URI.create(m.group(1)).getPort();
                return p > 0 ? p : 80;
            }
        } catch (IOException | IllegalArgumentException e) {
            // fall through to the app's usual port
        }
        return 8765;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(port());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in listening on " + server.base());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- seed and state helpers

    private void load(String text) {
        JSONObject seed = parseObject(text);
        LocalDate today = LocalDate.now();
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray a = seed.optJSONArray(name);
            if (a == null) continue;
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) o = obj("id", a.optString(i));
                List<String> keys = new ArrayList<>();
                for (Iterator<String> k = o.keys(); k.hasNext(); ) keys.add(k.next());
                for (String k : keys) {   // "day": -3 -> "date": today - 3; "event_day" -> "event_date"
                    if ((k.equals("day") || k.endsWith("_day")) && o.opt(k) instanceof Number) {
                        set(o, k.substring(0, k.length() - 3) + "date", today.plusDays(o.optInt(k)).toString());
                        o.remove(k);
                    }
                }
                rows.add(o);
            }
            db.put(name, rows);
        }
    }

    private List<JSONObject> t(String name) { return db.computeIfAbsent(name, k -> new ArrayList<>()); }

    private JSONObject find(String name, String id) {
        for (JSONObject o : t(name)) if (o.optString("id").equals(id)) return o;
        return null;
    }

    private List<JSONObject> where(String name, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : t(name)) if (o.optString(key).equals(value)) out.add(o);
        return out;
    }

    private String nextId(String name) {
        int max = 0;
        for (JSONObject o : t(name)) max = Math.max(max, o.optInt("id"));
        return String.valueOf(max + 1);
    }

    /** Sort key: date, time, then numeric id. */
    private static String when(JSONObject o) {
        return o.optString("date") + " " + o.optString("time") + String.format(" %08d", o.optInt("id"));
    }

    private static List<JSONObject> sorted(List<JSONObject> rows, boolean newestFirst) {
        Comparator<JSONObject> c = Comparator.comparing(BackendServer::when);
        rows.sort(newestFirst ? c.reversed() : c);
        return rows;
    }

    private String img(String name) { return name == null || name.isEmpty() ? "" : base + "img/" + name + ".png"; }

    private static String show(String date, String time) {
        return LocalDate.parse(date).format(SHOW) + (time.isEmpty() ? "" : ", " + time);
    }

    static JSONObject set(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** obj("k1", v1, "k2", v2, ...); a null value becomes JSON null. */
    static JSONObject obj(Object... kv) { return with(new JSONObject(), kv); }

    static JSONObject with(JSONObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /** A reply row with src's fields as strings: "out=src" renames a field, a bare name keeps it. */
    static JSONObject copy(JSONObject src, String... fields) {
        JSONObject o = new JSONObject();
        for (String f : fields) set(o, f.replaceAll("=.*", ""), src.optString(f.replaceAll(".*=", "")));
        return o;
    }

    static JSONObject parseObject(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONArray parseArray(String s) {
        try {
            return new JSONArray(s == null ? "[]" : s);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static JSONObject ok(String message, Object... kv) {
        JSONObject o = obj(kv);
        set(o, "status", "true");
        return set(o, "message", message);
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void alert(String user, String title, String html, String code, String id2) {
        LocalDateTime now = LocalDateTime.now();
        t("alerts").add(obj("id", nextId("alerts"), "user", user, "title", title, "html", html, "date", now.toLocalDate().toString(),
                "time", now.format(DateTimeFormatter.ofPattern("HH:mm")), "code", code, "id2", id2, "read", "0"));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.startsWith("/img/")) {   // uploaded photos as sent, anything else a solid placeholder PNG
                String name = path.substring(5).replaceAll("\\.[A-Za-z]+$", "");
                byte[] up = uploads.get(name);
                String type = up == null ? null : imageType(up);
                send(ex, 200, type == null ? "image/png" : type, type == null ? placeholder(name) : up);
                return;
            }
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery(), "&");
            Map<String, String> form = parse(method.equals("POST") ? new String(ex.getRequestBody().readAllBytes(), UTF_8) : null, "&");
            Map<String, String> cookies = new HashMap<>(q);   // lists send the session in the query, actions in a Cookie header
            cookies.putAll(parse(ex.getRequestHeaders().getFirst("Cookie"), ";"));
            String widget = method.equals("GET") ? q.getOrDefault("widget", "") : form.getOrDefault("widget", ""), f = q.getOrDefault("f", "");
            Object reply = null;
            requests.add(method.equals("GET") ? q : form);
            synchronized (this) {
                JSONObject user = session(cookies);
                if ("mobile_api2".equals(q.get("q"))) reply = method.equals("GET") ? list(widget, q, user) : action(widget, form, user);
                else if (method.equals("POST") && f.matches("mobile_api2?")) reply = sync(widget, form.get("data"), f.equals("mobile_api2"), user);
            }
            send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8", String.valueOf(reply == null ? obj("error", "not found") : reply).getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8", obj("error", String.valueOf(e)).toString().getBytes(UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** "k=v&k=v" (URL-encoded) or a Cookie header "k=v; k=v". */
    private static Map<String, String> parse(String s, String separator) {
        Map<String, String> out = new HashMap<>();
        for (String part : s == null ? new String[0] : s.split(separator)) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String k = part.substring(0, eq).trim(), v = part.substring(eq + 1).trim();
            try {
                out.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
            } catch (IllegalArgumentException e) {
                out.put(k, v);
            }
        }
        return out;
    }

    /** The user of a valid session: user_tmp_auth is a token issued by login and user_tmp_id its md5. */
    private JSONObject session(Map<String, String> cookies) {
        String token = cookies.get("user_tmp_auth");
        String name = token == null ? null : sessions.get(token);
        if (name == null || !md5(token).equals(cookies.get("user_tmp_id"))) return null;
        return where("users", "user_name", name).stream().findFirst().orElse(null);
    }

    /** A 64x64 PNG of one colour picked from the name. */
    private byte[] placeholder(String name) {
        return placeholders.computeIfAbsent(name, n -> {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((n.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** The type of uploaded bytes that are a real image, else null (served as a placeholder). */
    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        return null;
    }

    /** Decodes a Base64 photo as Android sends it (DEFAULT flag: wrapped lines); null when empty. */
    private static byte[] photo(String base64, String what) {
        if (base64 == null || base64.trim().isEmpty()) return null;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64.trim());
            if (bytes.length == 0) throw new IllegalArgumentException();
            return bytes;
        } catch (IllegalArgumentException e) {
            throw new Refused(what + " is not a valid image");
        }
    }

    // ---------------------------------------------------------------- lists (GET)

    private JSONArray list(String widget, Map<String, String> q, JSONObject user) {
        JSONArray out = new JSONArray();
        if (user == null) return out;
        String me = user.optString("user_name"), unit = user.optString("lot_number");
        LocalDate today = LocalDate.now();
        switch (widget) {
            case "mynotification" -> {
                for (JSONObject a : sorted(where("alerts", "user", me), true)) {
                    out.put(with(copy(a, "id", "title", "html", "id_workflow_eng=code", "read", "id2"), "created", a.optString("date") + " " + a.optString("time")));
                    set(a, "read", "1");   // seen now; get_alert counts the rest
                }
            }
            case "mycircular" -> {
                JSONObject next = null;   // the next upcoming event drives the banner (alert "1")
                for (JSONObject c : t("circulars")) {
                    String d = c.optString("event_date");
                    if (!d.isEmpty() && !LocalDate.parse(d).isBefore(today)
                            && (next == null || (d + c.optString("event_time")).compareTo(next.optString("event_date") + next.optString("event_time")) < 0)) next = c;
                }
                for (JSONObject c : sorted(new ArrayList<>(t("circulars")), true)) {
                    JSONObject attendance = c.optJSONObject("attendance");
                    out.put(with(copy(c, "id", "image_title=title", "image_person=person", "image_text=text", "title"),
                            "image_url", img(c.optString("image")), "image_url1", img(c.optString("image2")), "alert", c == next ? "1" : "0",
                            "showdate", c.has("event_date") ? show(c.optString("event_date"), c.optString("event_time")) : show(c.optString("date"), ""),
                            "attend", attendance == null ? "0" : attendance.optString(me, "0")));   // "0": not answered yet
                }
            }
            case "myservices", "myfacilities" -> {   // every item, then the user's bookings from today on (they drive the banner)
                boolean services = widget.equals("myservices");
                String items = services ? "services" : "facilities", key = services ? "service" : "facility";
                for (JSONObject s : t(items)) out.put(bookableRow(s, null, services));
                for (JSONObject b : sorted(where(key + "_bookings", "user", me), false)) {
                    JSONObject s = find(items, b.optString(key));
                    if (s != null && !LocalDate.parse(b.optString("date")).isBefore(today)) out.put(bookableRow(s, b, services));
                }
            }
            case "myvisitors" -> {
                for (JSONObject v : sorted(where("visitors", "unit", unit), true)) {
                    out.put(with(copy(v, "id", "visitor_vehicle_no=vehicle_no", "visitor_ic=ic", "image_pax=pax", "image_time=time"),
                            "image_url", img("arrival_status" + v.optInt("is_arrived")), "image_date", show(v.optString("date"), "")));
                }
            }
            case "mycommunity" -> {
                for (JSONObject c : sorted(new ArrayList<>(t("community")), false)) {
                    if (LocalDate.parse(c.optString("date")).isBefore(today)) continue;
                    JSONObject b = activeCommunityBooking(c.optString("id"), me);
                    JSONObject row = copy(c, "id", "image_title=title", "image_price=price", "image_contact=contact", "image_unit=unit", "image_phone=phone");
                    out.put(images(with(row, "id_community", b == null ? null : b.optString("id"),
                            "showdate", show(c.optString("date"), c.optString("time")) + (b == null ? "" : " (" + b.optString("pax") + " pax)")), c));
                }
            }
            case "myfeedback_photo" -> {
                JSONObject f = find("feedback", q.getOrDefault("id_myfeedback", ""));
                JSONArray photos = f == null || !f.optString("user").equals(me) ? null : f.optJSONArray("photos");
                for (int i = 0; photos != null && i < photos.length(); i++) out.put(obj("media_url", img(photos.optString(i))));
            }
            case "myfeedback_history" -> {
                for (JSONObject f : sorted(where("feedback", "user", me), true)) {
                    JSONArray photos = f.optJSONArray("photos");
                    String status = f.optString("status").equals("1") ? "CLOSED" : f.optString("response").isEmpty() ? "PENDING" : "REPLIED";
                    JSONObject row = with(copy(f, "id", "subject", "date_feedback=date", "unit_no", "feedback"), "status2", status,
                            "images", img(photos != null && photos.length() > 0 ? photos.optString(0) : "feedback_none"));
                    for (int i = 1; i < 4; i++) set(row, "images" + i, photos != null && photos.length() > i ? img(photos.optString(i)) : "");
                    out.put(row);
                }
            }
            case "emergency_number" -> {
                for (JSONObject e : t("emergency_numbers")) out.put(with(copy(e, "image_title=title", "image_phone=phone"), "image_url", img(e.optString("image"))));
            }
            case "mysafety" -> {
                for (JSONObject s : t("safety")) {
                    JSONObject row = copy(s, "id", "image_title=title", "image_days=days", "image_time=hours", "information", "active");
                    out.put(images(with(row, "information_picture", img(s.optString("information_picture"))), s));
                }
            }
            case "myfees" -> {
                List<JSONObject> fees = sorted(where("fees", "unit", unit), true);
                double balance = 0;
                for (JSONObject f : fees) if (!f.optBoolean("paid")) balance += f.optDouble("amount", 0);
                for (JSONObject f : fees) {   // the first row carries the balance for the banner, the rest JSON null
                    out.put(with(copy(f, "id", "image_title=title", "pdf"), "image_url", f.optBoolean("paid") ? img("mym_paidunpaid0") : UNPAID_IMG,
                            "image_days", "Due " + show(f.optString("date"), ""), "image_fee", String.format(Locale.US, "RM %.2f", f.optDouble("amount", 0)),
                            "bal", f == fees.get(0) ? String.format(Locale.US, "%.2f", balance) : null));
                }
            }
            default -> { }
        }
        return out;
    }

    /** Puts image_url and image_url1..3 from the item's list of image names ("" when there are fewer). */
    private JSONObject images(JSONObject row, JSONObject item) {
        JSONArray names = item.optJSONArray("images");
        for (int i = 0; i <= 3; i++) set(row, i == 0 ? "image_url" : "image_url" + i, img(names == null ? "" : names.optString(i)));
        return row;
    }

    /** A service or facility row; with a booking b it also carries id_services/id_facilities, showdate and status. */
    private JSONObject bookableRow(JSONObject s, JSONObject b, boolean service) {
        JSONObject row = copy(s, "id", "image_title=title", "image_days=days", "image_time=hours");
        String when = b == null ? "" : show(b.optString("date"), b.optString("time")) + (service ? "" : " (" + b.optString("pax") + " pax)");
        with(row, service ? "id_services" : "id_facilities", b == null ? null : b.optString("id"), "showdate", when, "status", b == null ? "" : b.optString("status"));
        if (service) return with(row, "image_url", img(s.optString("image")), "image_jobscope", s.optString("jobscope"), "image_price", s.optString("price"));
        return images(with(row, "image_status", s.optString("state"), "image_charge", s.optString("charge"), "information", s.optString("information"),
                "display_option", s.optString("display_option"), "information_picture", img(s.optString("information_picture"))), s);
    }

    private JSONObject activeCommunityBooking(String item, String user) {
        for (JSONObject b : where("community_bookings", "item", item))
            if (b.optString("user").equals(user) && !b.optString("status").equals("3")) return b;
        return null;
    }

    // ---------------------------------------------------------------- actions (POST ?q=mobile_api2)

    private JSONObject action(String widget, Map<String, String> form, JSONObject user) {
        JSONObject d = parseArray(form.get("data")).optJSONObject(0);
        if (d == null) d = new JSONObject();
        Object r;
        try {
            if (user == null && !widget.equals("login") && !widget.equals("add_user")) throw new Refused(INVALID_SESSION);
            String me = user == null ? "" : user.optString("user_name");
            r = switch (widget) {
                case "login" -> login(d);
                case "add_user" -> addUser(d, form);
                case "update_token" -> {
                    set(user, "token", d.optString("token"));
                    yield ok(d.optString("token").isEmpty() ? "Logged out" : "Token updated");
                }
                case "get_alert" -> {
                    int unread = 0;
                    for (JSONObject a : where("alerts", "user", me)) if (!a.optString("read").equals("1")) unread++;
                    yield ok(unread + " unread alerts", "count", String.valueOf(unread));
                }
                case "remove_alert" -> {
                    JSONObject a = find("alerts", d.optString("id"));
                    if (a == null || !a.optString("user").equals(me)) throw new Refused("Alert not found");
                    t("alerts").remove(a);
                    yield ok("Alert removed");
                }
                case "add_attend" -> addAttend(d, me);
                case "available_date2" -> dates(offered(find("services", d.optString("id")), "service_bookings", "service", me, "Unknown service"));
                case "available_date" -> dates(offered(facility(d.optString("id")), "facility_bookings", "facility", me, "Unknown facility"));
                case "add_service" -> addService(d, me);
                case "add_facilities" -> addFacility(d, me);
                case "add_community" -> addCommunity(d, me);
                case "update_service" -> cancel("service_bookings", d, me);
                case "update_facilities" -> cancel("facility_bookings", d, me);
                case "update_community" -> cancel("community_bookings", d, me);
                case "update_visitor" -> updateVisitor(d, user.optString("lot_number"));
                case "get_feedback" -> getFeedback(user);
                case "add_feedback" -> addFeedback(d, form, user);
                case "update_feedback" -> updateFeedback(d, form, me);
                case "update_profile" -> {
                    String pwd = d.optString("pwd");
                    if (pwd.trim().isEmpty()) throw new Refused("Please enter a new password");
                    if (pwd.length() < 4) throw new Refused("The password needs at least 4 characters");
                    set(user, "password", pwd);
                    yield ok("Password changed");
                }
                case "update_photo" -> {
                    byte[] bytes = photo(form.get("image"), "The photo");
                    if (bytes == null) throw new Refused("Please choose a photo");
                    uploads.put("user_" + me, bytes);
                    set(user, "photo", "user_" + me);
                    yield ok("Photo updated");
                }
                default -> throw new Refused("Unknown widget " + widget);
            };
        } catch (Refused e) {
            r = obj("status", "false", "message", e.getMessage());
        }
        return obj("data", r instanceof JSONArray ? r : new JSONArray().put(r));
    }

    private JSONObject login(JSONObject d) {
        String name = d.optString("user_name").trim(), pwd = d.optString("password");
        if (name.isEmpty() || pwd.isEmpty()) throw new Refused("Please enter your user name and password");
        JSONObject u = where("users", "user_name", name).stream().findFirst().orElse(null);
        if (u == null || !u.optString("password").equals(pwd)) throw new Refused("Invalid user name or password");
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        String token = HexFormat.of().formatHex(raw);   // a new random session token per login
        sessions.put(token, name);
        return ok("Welcome " + u.optString("fullname"), "id_workflow_account", WORKFLOW, "user_name", u.optString("fullname"),
                "lot_number", u.optString("lot_number"), "user_id", name, "auth", token, "md5_auth", md5(token));
    }

    private JSONObject addUser(JSONObject d, Map<String, String> form) {
        String[][] required = {{"fullname", "your full name"}, {"email", "your email"}, {"contact_number", "your contact number"},
                {"user_name", "a user name"}, {"password1", "a password"}, {"password2", "the password again"}, {"lot_number", "your unit number"}};
        for (String[] f : required) if (d.optString(f[0]).trim().isEmpty()) throw new Refused("Please enter " + f[1]);
        String account = form.getOrDefault("id_workflow_account", WORKFLOW);
        if (!account.isEmpty() && !account.equals(WORKFLOW)) throw new Refused("Unknown condominium account " + account);
        if (!d.optString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refused("Please enter a valid email");
        if (!d.optString("password1").equals(d.optString("password2"))) throw new Refused("The passwords do not match");
        if (d.optString("password1").length() < 4) throw new Refused("The password needs at least 4 characters");
        String name = d.optString("user_name").trim(), lot = d.optString("lot_number").trim().toUpperCase(Locale.US);
        if (!where("users", "user_name", name).isEmpty()) throw new Refused("The user name " + name + " is already taken");
        if (find("units", lot) == null) throw new Refused("Unit " + lot + " is not in this condominium");
        String ownerTenant = d.optString("owner_tenant", "0");
        if (!ownerTenant.equals("0") && !ownerTenant.equals("1")) throw new Refused("Please choose owner or tenant");
        t("users").add(with(copy(d, "fullname", "email", "contact_number", "password=password1"),
                "id", nextId("users"), "user_name", name, "lot_number", lot, "owner_tenant", ownerTenant, "token", ""));
        alert(name, "Welcome", "Welcome to the residents' app, " + d.optString("fullname") + ".", "0", "0");
        return ok("Registration successful, you can now log in");
    }

    private JSONObject addAttend(JSONObject d, String me) {
        JSONObject c = find("circulars", d.optString("id"));
        if (c == null || c.optString("event_date").isEmpty()) throw new Refused("This circular has no event");
        if (LocalDate.parse(c.optString("event_date")).isBefore(LocalDate.now())) throw new Refused("This event is over");
        String attend = d.optString("attend");
        if (!attend.equals("0") && !attend.equals("1")) throw new Refused("Please answer yes or no");
        JSONObject attendance = c.optJSONObject("attendance");
        if (attendance == null) set(c, "attendance", attendance = new JSONObject());
        set(attendance, me, attend.equals("1") ? "1" : "2");   // "0" in the list means "not answered yet"
        return ok(attend.equals("1") ? "Thank you, see you at " + c.optString("title") : "Noted, you will not attend " + c.optString("title"));
    }

    private JSONObject facility(String id) {
        JSONObject f = find("facilities", id);
        if (f != null && f.optString("display_option").equals("1")) throw new Refused(f.optString("title") + " cannot be booked");
        return f;
    }

    /** Bookable days: the next 14 days from tomorrow on the item's weekdays, not full, not already booked by this user. */
    private List<LocalDate> offered(JSONObject item, String bookings, String key, String me, String unknown) {
        if (item == null) throw new Refused(unknown);
        List<LocalDate> out = new ArrayList<>();
        JSONArray weekdays = item.optJSONArray("weekdays");
        for (int i = 1; i <= 14; i++) {
            LocalDate day = LocalDate.now().plusDays(i);
            boolean open = false;
            for (int w = 0; weekdays != null && w < weekdays.length(); w++) open |= weekdays.optInt(w) == day.getDayOfWeek().getValue();
            int taken = 0;
            boolean mine = false;
            for (JSONObject b : where(bookings, key, item.optString("id"))) {
                if (b.optString("date").equals(day.toString()) && !b.optString("status").equals("3")) {
                    taken++;
                    mine |= b.optString("user").equals(me);
                }
            }
            if (open && taken < item.optInt("slots", 1) && !mine) out.add(day);
        }
        return out;
    }

    private static JSONArray dates(List<LocalDate> days) {
        if (days.isEmpty()) throw new Refused("No dates are available for booking");
        JSONArray out = new JSONArray();
        for (LocalDate day : days) {
            out.put(out.length() == 0 ? ok(days.size() + " dates available", "date", day.format(PICKER)) : obj("date", day.format(PICKER)));
        }
        return out;
    }

    /** The yyyy-MM-dd date the user picked, refused unless it is offered. */
    private static LocalDate pickedDate(String date, List<LocalDate> offered) {
        if (date.trim().isEmpty()) throw new Refused("Please choose a date");
        try {
            LocalDate day = LocalDate.parse(date.trim());
            if (offered.contains(day)) return day;
        } catch (RuntimeException e) {
            // not a date: refused below
        }
        throw new Refused("Booking is not allowed on " + date.trim());
    }

    private static String pickedTime(String time) {
        if (!time.trim().matches("([01]\\d|2[0-3]):[0-5]\\d")) throw new Refused("Please choose a time");
        return time.trim();
    }

    private JSONObject addService(JSONObject d, String me) {
        JSONObject s = find("services", d.optString("id"));
        List<LocalDate> offered = offered(s, "service_bookings", "service", me, "Unknown service");
        return book("service_bookings", obj("service", s.optString("id")), s, d, offered, me, "220", "Service");
    }

    private JSONObject addFacility(JSONObject d, String me) {
        JSONObject f = facility(d.optString("id"));
        List<LocalDate> offered = offered(f, "facility_bookings", "facility", me, "Unknown facility");
        String pax = d.optString("no_of_pax").trim();
        if (pax.isEmpty()) throw new Refused("Please enter the number of people");
        if (!pax.matches("\\d{1,4}") || Integer.parseInt(pax) < 1 || Integer.parseInt(pax) > f.optInt("max_pax"))
            throw new Refused("From 1 to " + f.optInt("max_pax") + " people may book " + f.optString("title"));
        JSONObject b = obj("facility", f.optString("id"), "pax", String.valueOf(Integer.parseInt(pax)), "purpose", d.optString("purpose").trim());
        return book("facility_bookings", b, f, d, offered, me, "221", "Facility");
    }

    /** Adds a pending booking of item on the picked (offered) date and time, with an alert for the user. */
    private JSONObject book(String bookings, JSONObject b, JSONObject item, JSONObject d, List<LocalDate> offered, String me, String code, String kind) {
        LocalDate day = pickedDate(d.optString("date"), offered);
        String time = pickedTime(d.optString("time"));
        set(set(set(set(set(b, "id", nextId(bookings)), "user", me), "date", day.toString()), "time", time), "status", "0");
        t(bookings).add(b);
        String what = item.optString("title") + " on " + show(day.toString(), time);
        alert(me, kind + " booking received", "Your booking of " + what + " is pending approval.", code, "0");
        return ok("Your booking of " + what + " is pending approval");
    }

    private JSONObject addCommunity(JSONObject d, String me) {
        JSONObject c = find("community", d.optString("id"));
        if (c == null) throw new Refused("Unknown activity");
        if (LocalDate.parse(c.optString("date")).isBefore(LocalDate.now())) throw new Refused(c.optString("title") + " is over");
        if (activeCommunityBooking(c.optString("id"), me) != null) throw new Refused("You have already booked " + c.optString("title"));
        String paxText = d.optString("no_of_pax").trim();
        int pax = paxText.matches("\\d{1,4}") ? Integer.parseInt(paxText) : 0, left = c.optInt("capacity");
        if (pax < 1) throw new Refused("Please enter the number of people");
        for (JSONObject b : where("community_bookings", "item", c.optString("id"))) if (!b.optString("status").equals("3")) left -= b.optInt("pax");
        if (pax > left) throw new Refused("Only " + Math.max(left, 0) + " places are left for " + c.optString("title"));
        t("community_bookings").add(obj("id", nextId("community_bookings"), "item", c.optString("id"), "user", me, "pax", String.valueOf(pax), "status", "0"));
        return ok("You have booked " + c.optString("title") + " for " + pax + (pax == 1 ? " person" : " people"));
    }

    /** update_service / update_facilities / update_community: the user cancels one of their bookings (status "3"). */
    private JSONObject cancel(String bookings, JSONObject d, String me) {
        JSONObject b = find(bookings, d.optString("id"));
        if (b == null || !b.optString("user").equals(me)) throw new Refused("Booking not found");
        if (!d.optString("status").equals("3")) throw new Refused("A booking can only be cancelled here");
        if (b.optString("status").equals("3")) throw new Refused("This booking is already cancelled");
        if (b.optString("status").equals("2")) throw new Refused("This booking is already closed");
        set(b, "status", "3");
        return ok("Booking cancelled");
    }

    private JSONObject updateVisitor(JSONObject d, String unit) {
        JSONObject v = find("visitors", d.optString("id"));
        if (v == null || !v.optString("unit").equals(unit)) throw new Refused("Visitor not found");
        String to = d.optString("is_arrived");
        int now = v.optInt("is_arrived");
        if (!to.matches("[123]")) throw new Refused("Unknown visitor status " + to);
        if (now == 0 && to.equals("2")) throw new Refused("This visitor has not arrived yet");
        boolean allowed = now == 0 || (now == 1 && to.equals("2"));   // expected -> arrived/cancelled, arrived -> gone
        if (!allowed) throw new Refused("This visitor is already marked " + VISITOR_STATES[now]);
        set(v, "is_arrived", Integer.parseInt(to));
        return ok(to.equals("1") ? "Visitor marked as arrived" : to.equals("2") ? "Visitor marked as gone" : "Visit cancelled");
    }

    private JSONObject latestFeedback(String me) {
        List<JSONObject> mine = sorted(where("feedback", "user", me), true);
        return mine.isEmpty() ? null : mine.get(0);
    }

    /** The user's latest entry; status "1" (closed, or none yet) lets the app submit a new one, "0" (open) does not. */
    private JSONObject getFeedback(JSONObject user) {
        JSONObject f = latestFeedback(user.optString("user_name"));
        if (f == null) {
            return obj("status", "1", "message", "No feedback yet", "id", "0", "subject", "", "feedback", "",
                    "unit_no", user.optString("lot_number"), "date_feedback", LocalDate.now().toString());
        }
        JSONObject out = with(copy(f, "status", "id", "subject", "feedback", "unit_no", "date_feedback=date"),
                "message", f.optString("status").equals("1") ? "Closed" : "Open");
        if (!f.optString("response").isEmpty()) set(out, "response", f.optString("response"));   // shown under the form
        return out;
    }

    /** Checks and normalises the fields MyFeedback sends for add_feedback and update_feedback. */
    private static String[] feedbackFields(JSONObject d, JSONObject user) {
        String subject = d.optString("subject").trim(), text = d.optString("feedback").trim(), date = d.optString("date_feedback").trim();
        if (subject.isEmpty()) throw new Refused("Please enter a subject");
        if (text.isEmpty()) throw new Refused("Please enter your feedback");
        if (date.isEmpty()) date = LocalDate.now().toString();
        try {
            if (LocalDate.parse(date).isAfter(LocalDate.now())) throw new Refused("The feedback date cannot be in the future");
        } catch (java.time.format.DateTimeParseException e) {
            throw new Refused("Please choose the date as yyyy-MM-dd");
        }
        String unit = d.optString("unit_no").trim(), name = d.optString("name").trim();
        return new String[] {subject, text, date, unit.isEmpty() ? user.optString("lot_number") : unit, name.isEmpty() ? user.optString("fullname") : name};
    }

    private JSONObject addFeedback(JSONObject d, Map<String, String> form, JSONObject user) {
        String me = user.optString("user_name");
        JSONObject last = latestFeedback(me);
        if (last != null && !last.optString("status").equals("1")) throw new Refused("Your last feedback is still open");
        String[] f = feedbackFields(d, user);
        String id = nextId("feedback");
        JSONArray photos = new JSONArray();
        for (int i = 1; i <= 5; i++) {
            byte[] bytes = photo(form.getOrDefault("image" + i, form.get("upload_photo" + i)), "Photo " + i);
            if (bytes == null) continue;
            String name = "feedback_" + id + "_" + i;
            uploads.put(name, bytes);
            photos.put(name);
        }
        t("feedback").add(obj("id", id, "user", me, "name", f[4], "unit_no", f[3], "subject", f[0], "feedback", f[1], "date", f[2],
                "status", "0", "response", "", "photos", photos));
        return ok("Feedback submitted with " + photos.length() + (photos.length() == 1 ? " photo" : " photos"), "id", id);
    }

    private JSONObject updateFeedback(JSONObject d, Map<String, String> form, String me) {
        JSONObject entry = find("feedback", d.optString("id_myfeedback"));
        if (entry == null || !entry.optString("user").equals(me)) throw new Refused("Feedback not found");
        if (entry.optString("status").equals("1")) throw new Refused("This feedback is closed");
        String[] f = feedbackFields(d, where("users", "user_name", me).get(0));
        with(entry, "subject", f[0], "feedback", f[1], "date", f[2], "unit_no", f[3]);
        byte[] bytes = photo(form.get("image"), "The photo");
        JSONArray photos = entry.optJSONArray("photos");
        if (bytes != null && photos != null) {
            String name = "feedback_" + entry.optString("id") + "_u" + (photos.length() + 1);   // "_u": never one of add_feedback's slot names
            uploads.put(name, bytes);
            photos.put(name);
        }
        return ok("Feedback updated");
    }

    // ---------------------------------------------------------------- AsyncProcess table sync (POST ?f=...)

    /** Keeps the user's rows of one table (keyed by pid when positive, else id) and answers processResultFromJSON's shape. */
    private JSONObject sync(String table, String data, boolean single, JSONObject user) {
        if (user == null || !table.matches("[A-Za-z_][A-Za-z0-9_]*")) return obj("status", new JSONArray().put(obj("id", "0")));
        List<JSONObject> rows = tables.computeIfAbsent(user.optString("user_name"), k -> new HashMap<>()).computeIfAbsent(table, k -> new ArrayList<>());
        JSONArray in = parseArray(data);
        for (int i = 0; i < (single ? Math.min(1, in.length()) : in.length()); i++) {
            JSONObject o = in.optJSONObject(i);
            if (o == null) continue;
            JSONObject row = parseObject(o.toString());
            String key = row.optInt("pid") > 0 ? row.optString("pid") : row.optString("id");
            row.remove("pid");   // the app's createTables adds pid itself; a second pid column would fail
            if (key.isEmpty()) key = String.valueOf(rows.stream().mapToInt(r -> r.optInt("id")).max().orElse(0) + 1);
            set(row, "id", key);
            int at = -1;
            for (int j = 0; j < rows.size(); j++) if (rows.get(j).optString("id").equals(key)) at = j;
            if (at < 0) rows.add(row); else rows.set(at, row);   // replaced in place
        }
        return obj("status", new JSONArray().put(obj("id", "1")), table, new JSONArray(rows), "fields", new JSONArray());
    }
}

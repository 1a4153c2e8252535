/*
 * Stand-in for the restaurant's server that the waiter app talks to: every path in
 * com.pelrozo.android.backend.Configs (company, operators, catalogue, tables, orders and bills),
 * the APK download, and the e-mail/password sign-in that FirebaseAuthManager posts to. It is not
 * the real server: a small in-memory model, loaded at start from a JSON data file
 * (stubs/data.json), that answers on 127.0.0.1 at the port it is given (0 = any free port).
 *
 * From a test:   RestaurantServer s = new RestaurantServer("stubs/data.json").start(0);
 *                prefs "serverRoot" = s.url(); ... s.tableItems("5"); s.stop();
 * As a program:  java -cp <android-all.jar>:<classes> stubs.RestaurantServer [port] [data file]
 *
 * JSON is org.json (from android-all on the test class path); nothing else outside the JDK.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RestaurantServer {

    /** Status the app treats as "already ordered" (greyed, not deletable); sent "New" rows get it. */
    public static final String SENT = "Locked";

    private static final String[] GROUP_COLS = {"grupa", "prvi", "drugi", "treci", "color"};
    private static final String[] ITEM_COLS = {"grupa", "artsifra", "prvi", "drugi", "treci", "naziv", "cijena", "color"};

    private final JSONObject data;
    private final Set<String> knownTables = new LinkedHashSet<>();
    private final Map<Integer, JSONObject> articles = new HashMap<>();
    /** Tables that hold items now: name -> {"operater": id, "stavke": [rows]}. */
    private final Map<String, JSONObject> tables = new LinkedHashMap<>();
    private final List<String> contRequests = new ArrayList<>();
    private final List<JSONObject> sentOrders = new ArrayList<>();
    private final List<JSONObject> bills = new ArrayList<>();
    private final List<String> idTokens = new ArrayList<>();
    private int apkDownloads;
    private HttpServer server;

    private record Reply(int status, String type, byte[] body) { }

    /** Loads the data file (company, operators, groups, items, tables, fixedTables, orders). */
    public RestaurantServer(String dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
            JSONArray items = data.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
                articles.put(items.getJSONObject(i).getInt("artsifra"), items.getJSONObject(i));
            JSONArray names = data.getJSONArray("tables");
            for (int i = 0; i < names.length(); i++) knownTables.add(names.getString(i));
            JSONArray fixed = data.getJSONArray("fixedTables");
            for (int i = 0; i < fixed.length(); i++) knownTables.add(fixed.getJSONObject(i).getString("stol"));
            JSONArray orders = data.optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject o = orders.getJSONObject(i);
                putTable(o.getString("stol"), o.getString("operater"), o.getJSONArray("stavke"));
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    /** Uses stubs/data.json relative to the working directory (the project root). */
    public RestaurantServer() throws IOException {
        this(Paths.get("stubs", "data.json").toString());
    }

    // ---------------------------------------------------------------- life cycle

    public RestaurantServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's serverRoot setting, e.g. http://127.0.0.1:43210 */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        RestaurantServer s = new RestaurantServer(args.length > 1 ? args[1] : "stubs/data.json").start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("RestaurantServer listening on " + s.url());
    }

    // ---------------------------------------------------------------- state, for tests

    /** The rows a table holds now (ArtSifra, Naziv, Cijena, Kolicina, Status, Slijed); empty if free. */
    public synchronized JSONArray tableItems(String table) {
        JSONObject t = tables.get(table);
        try {
            return t == null ? new JSONArray() : new JSONArray(t.getJSONArray("stavke").toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The operator id that holds the table, or null when it is free. */
    public synchronized String tableOwner(String table) {
        JSONObject t = tables.get(table);
        return t == null ? null : t.optString("operater");
    }

    public synchronized List<String> busyTables() { return new ArrayList<>(tables.keySet()); }

    /** The table parameter of each /api/cont request, in order. */
    public synchronized List<String> contRequests() { return new ArrayList<>(contRequests); }

    /** Every /api/sendtable body received, parsed, in order. */
    public synchronized List<JSONObject> sentOrders() { return new ArrayList<>(sentOrders); }

    /** One entry per bill: number, table, operator, total, tip, payment, items, head (the answer). */
    public synchronized List<JSONObject> bills() { return new ArrayList<>(bills); }

    /** The idTokens handed out by the sign-in, in order. */
    public synchronized List<String> idTokens() { return new ArrayList<>(idTokens); }

    public synchronized int apkDownloads() { return apkDownloads; }

    /** Puts rows on a table (as /api/sendtable would); an empty array frees it. */
    public synchronized void putTable(String table, String operater, JSONArray stavke) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < stavke.length(); i++) rows.put(row(stavke.getJSONObject(i)));
        if (rows.length() == 0) tables.remove(table);
        else tables.put(table, new JSONObject().put("operater", operater).put("stavke", rows));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            URI uri = ex.getRequestURI();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            synchronized (this) {
                r = route(uri.getPath(), query(uri.getRawQuery()), body, post);
            }
        } catch (JSONException e) {
            r = error(400, "Bad JSON: " + e.getMessage());
        } catch (Exception e) {
            r = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body());
        }
    }

    private Reply route(String path, Map<String, String> q, String body, boolean post) throws Exception {
        switch (path) {
            case "/api/company":
                return json(new JSONObject().put("company", data.getString("company")));
            case "/api/users":
                return json(user(q.getOrDefault("id", "")));
            case "/api/grupets":
                return json(columns(data.getJSONArray("groups"), GROUP_COLS));
            case "/api/artikliFull":
                return json(columns(data.getJSONArray("items"), ITEM_COLS));
            case "/api/table":
                return json(table(q.getOrDefault("id", ""), q.getOrDefault("operater", "")));
            case "/api/fixedTables": {
                // The layout: each fixed table with its colour, in the data file's order.
                JSONArray fixed = data.getJSONArray("fixedTables"), out = new JSONArray();
                for (int i = 0; i < fixed.length(); i++) {
                    JSONObject f = fixed.getJSONObject(i);
                    out.put(new JSONObject().put("stol", f.getString("stol")).put("color", f.optString("color")));
                }
                return json(new JSONObject().put("fixedTables", out));
            }
            case "/api/fixedTablesBusy": {
                JSONArray out = new JSONArray();
                for (String t : tables.keySet()) out.put(new JSONObject().put("stol", t));
                return json(new JSONObject().put("fixedTablesBusy", out));
            }
            case "/api/openTables":
                return json(openTables(q.getOrDefault("operater", "")));
            case "/api/deleteTable":
                return json(new JSONObject().put("Result", tables.remove(q.getOrDefault("table", "")) != null ? "true" : "false"));
            case "/api/sendtable":
                return post ? sendTable(new JSONObject(body)) : error(405, "POST only");
            case "/api/cont":
                contRequests.add(q.getOrDefault("table", ""));
                return json(new JSONObject().put("done", "TRUE"));
            case "/api/apk":
                apkDownloads++;
                return new Reply(200, "application/vnd.android.package-archive", apk());
            case "/v1/accounts:signInWithPassword":
                return post ? signIn(new JSONObject(body)) : error(405, "POST only");
            default:
                return error(404, "No such path: " + path);
        }
    }

    // ---------------------------------------------------------------- answers

    private JSONObject user(String id) throws JSONException {
        JSONObject op = operator(id);
        return new JSONObject()
                .put("id", op == null ? 0 : op.getInt("id"))
                .put("name", op == null ? "" : op.getString("name"))
                .put("tableDelete", op != null && op.optBoolean("tableDelete") ? "TRUE" : "FALSE")
                .put("allowGotovina", op != null && op.optBoolean("allowGotovina") ? "TRUE" : "FALSE");
    }

    private JSONObject table(String id, String operater) throws JSONException {
        boolean exists = id.equals("0") || knownTables.contains(id) || tables.containsKey(id);
        JSONObject t = tables.get(id);
        boolean mine = t == null || t.optString("operater").equals(operater.trim());
        return new JSONObject()
                .put("Stol", id)
                .put("StolPostoji", exists ? "TRUE" : "FALSE")
                .put("Operater", exists && mine ? "TRUE" : "FALSE")
                .put("Stavke", tableItems(id));
    }

    /** The operator's tables with items (all such tables when no operator is given). */
    private JSONObject openTables(String operater) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONObject> e : tables.entrySet()) {
            if (!operater.isEmpty() && !e.getValue().optString("operater").equals(operater)) continue;
            out.put(new JSONObject().put("stol", e.getKey()).put("iznos", money(sum(e.getValue().getJSONArray("stavke")))));
        }
        return new JSONObject().put("otvoreniStolovi", out);
    }

    /** The table now holds exactly the sent rows; with "Racun" it is billed and closed instead. */
    private Reply sendTable(JSONObject order) throws JSONException {
        sentOrders.add(order);
        String stol = order.optString("Stol", "");
        if (stol.isEmpty()) return error(400, "Stol missing");
        String operater = order.optString("Operater", "");
        JSONArray sent = order.optJSONArray("Stavke");
        if (sent == null) sent = new JSONArray();
        if (!order.has("Racun")) {
            putTable(stol, operater, sent);
            return json(new JSONObject().put("Result", "true"));
        }
        JSONArray rows = new JSONArray();
        for (int i = 0; i < sent.length(); i++) rows.put(row(sent.getJSONObject(i)));
        tables.remove(stol);
        return json(bill(order, stol, operater, rows));
    }

    /** The bill head PrintingActivity2 reads: Head1..N, Total (label), Currency, Foot1..N with "<QR>". */
    private JSONObject bill(JSONObject order, String stol, String operater, JSONArray rows) throws JSONException {
        int number = bills.size() + 1;
        double total = sum(rows);
        double tip = parse(order.optString("IznosNapojnice", "0"));
        LocalDateTime now = LocalDateTime.now();
        JSONObject op = operator(operater);
        String payment = order.optString("NacinPlacanja", "CASH");
        String oib = data.getString("company"), currency = data.optString("currency", "EUR");
        List<String> head = List.of(data.optString("companyName"), data.optString("address"), "OIB: " + oib,
                "<empty>", "Račun br. " + number + "/1/1", "Stol: " + stol,
                "Konobar: " + (op == null ? operater : op.getString("name")),
                "Datum: " + now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));
        List<String> foot = new ArrayList<>(List.of("<empty>",
                "Način plaćanja: " + ("CARD".equalsIgnoreCase(payment) ? "Kartica" : "Gotovina")));
        if (tip > 0) foot.add("Napojnica: " + money(tip) + " " + currency);
        if (order.has("rrn")) foot.add("RRN: " + order.optString("rrn"));
        foot.add("Hvala na posjeti!");
        foot.add("<QR>");
        foot.add("OIB=" + oib + ";RN=" + number + ";STOL=" + stol
                + ";DAT=" + now.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmm")) + ";IZN=" + money(total));
        JSONObject answer = new JSONObject();
        for (int i = 0; i < head.size(); i++) answer.put("Head" + (i + 1), head.get(i));
        answer.put("Total", "UKUPNO:").put("Currency", currency).put("Iznos", money(total));
        for (int i = 0; i < foot.size(); i++) answer.put("Foot" + (i + 1), foot.get(i));
        bills.add(new JSONObject().put("number", number).put("table", stol).put("operator", operater)
                .put("total", money(total)).put("tip", money(tip)).put("payment", payment)
                .put("racun", order.optString("Racun")).put("items", rows).put("head", answer));
        return answer;
    }

    /**
     * Any non-empty email and password signs in here and gets fresh random tokens; the Firebase
     * service this mimics checks the password against a registered account and rejects a wrong
     * one.
     */
    private Reply signIn(JSONObject req) throws JSONException {
        if (req.optString("email").isEmpty() || req.optString("password").isEmpty())
            return error(400, "INVALID_LOGIN_CREDENTIALS");
        String idToken = UUID.randomUUID().toString();
        idTokens.add(idToken);
        return json(new JSONObject()
                .put("kind", "identitytoolkit#VerifyPasswordResponse")
                .put("localId", UUID.nameUUIDFromBytes(req.getString("email").getBytes(StandardCharsets.UTF_8)).toString())
                .put("email", req.getString("email"))
                .put("idToken", idToken)
                .put("refreshToken", UUID.randomUUID().toString())
                .put("expiresIn", "3600")
                .put("registered", true));
    }

    /** A small zip (an APK is one) made from the state: a text entry naming the company and catalogue. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/stand-in.txt"));
            zip.write(("Stand-in APK from RestaurantServer for " + data.optString("companyName")
                    + ", " + articles.size() + " articles\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    /** One stored row; a missing name or price comes from the catalogue, a "New" row becomes sent. */
    private JSONObject row(JSONObject s) throws JSONException {
        int art = s.getInt("ArtSifra");
        JSONObject a = articles.get(art);
        String status = s.optString("Status", SENT);
        return new JSONObject()
                .put("ArtSifra", art)
                .put("Naziv", s.has("Naziv") ? s.getString("Naziv") : a == null ? "" : a.getString("naziv"))
                .put("Cijena", s.has("Cijena") ? s.getDouble("Cijena") : a == null ? 0 : a.getDouble("cijena"))
                .put("Kolicina", s.getDouble("Kolicina"))
                .put("Status", status.equalsIgnoreCase("New") ? SENT : status)
                .put("Slijed", s.optInt("Slijed", 1));
    }

    private JSONObject operator(String id) throws JSONException {
        JSONArray ops = data.getJSONArray("operators");
        for (int i = 0; i < ops.length(); i++)
            if (ops.getJSONObject(i).optString("id").equals(id.trim())) return ops.getJSONObject(i);
        return null;
    }

    private static JSONArray columns(JSONArray rows, String[] cols) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = new JSONObject();
            for (String c : cols) o.put(c, rows.getJSONObject(i).has(c) ? rows.getJSONObject(i).get(c) : "");
            out.put(o);
        }
        return out;
    }

    private static double sum(JSONArray rows) throws JSONException {
        double total = 0;
        for (int i = 0; i < rows.length(); i++)
            total += rows.getJSONObject(i).getDouble("Cijena") * rows.getJSONObject(i).getDouble("Kolicina");
        return total;
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        String body = "{\"error\":{\"code\":" + status + ",\"message\":" + JSONObject.quote(message) + "}}";
        return new Reply(status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
